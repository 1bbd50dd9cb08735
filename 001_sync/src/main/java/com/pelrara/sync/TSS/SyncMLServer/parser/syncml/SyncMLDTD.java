/*
 * Describes SyncML messages for a generic XML/WBXML layer: DTD_INFO gives each element's namespace
 * and child order, and two WBXML code pages give the byte tokens for the syncml and metinf
 * namespaces. Three WBXML instances, one each for SyncML 1.0, 1.1 and 1.2, share the same code
 * page objects, encoder and decoder and differ only in public ID and FPI. When encoding, each
 * element's namespace picks its page, or the DTD does when the element has none. Binary item data
 * travels as opaque bytes on the wire but as base64 text in the DOM: the decoder renames such Data
 * to OpaqueData, and the encoder turns it back into Data with opaque content.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.WBXMLCodePage;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DTD and WBXML code pages of SyncML messages (SyncML representation 1.0, 1.1 and 1.2, with the
 * meta information elements on code page 1).
 */
public class SyncMLDTD {

	/**
	 * Namespace of the core SyncML elements; DTD rows and the encoder's code page choice both
	 * compare against it, so it must equal CP_SyncML.NAMESPACE_URN.
	 */
	public static final String URN_SYNCML = "syncml:syncml";
	/**
	 * Namespace of meta information elements; any element resolving to it is encoded on code page
	 * 1.
	 */
	public static final String URN_METINF = "syncml:metinf";

	/**
	 * WBXML public identifiers for each SyncML version.
	 */
	public static final int PUBLICID         = 0x0FD1; // SyncML 1.0
	/**
	 * The numeric IDs pair one to one with the FPI strings below, and each WBXML subclass returns
	 * one of each.
	 */
	public static final int PUBLICID11       = 0x0FD3; // SyncML 1.1
	public static final int PUBLICID12       = 0x1201; // SyncML 1.2

	/**
	 * Formal public identifiers returned by publicIdentifier(), paired with the numeric public IDs
	 * above.
	 */
	public static final String FPI10 = "-//SYNCML//DTD SyncML 1.0//EN";
	public static final String FPI11 = "-//SYNCML//DTD SyncML 1.1//EN";
	public static final String FPI12 = "-//SYNCML//DTD SyncML 1.2//EN";

	/**
	 * Meta Format of an item whose Data is raw binary. In WBXML that Data travels as opaque bytes;
	 * in the DOM it is held as base64 text.
	 */
	private static final String FORMAT_BIN = "bin";

	/**
	 * Element names used in SyncML documents.
	 */
	public static final class Tags {
		/**
		 * Each constant is the exact local name compared by the DTD table and by the opaque-data
		 * encoder and decoder. The suffix of each ELEMENT_ constant in the code pages spells the
		 * same name.
		 */
		public static final String ADD = "Add";
		public static final String ALERT = "Alert";
		public static final String ARCHIVE = "Archive";
		public static final String ATOMIC = "Atomic";
		public static final String CHAL = "Chal";
		public static final String CMD = "Cmd";
		public static final String CMDID = "CmdID";
		public static final String CMDREF = "CmdRef";
		public static final String COPY = "Copy";
		public static final String CORRELATOR = "Correlator";
		public static final String CRED = "Cred";
		public static final String DATA = "Data";
		public static final String DELETE = "Delete";
		public static final String EXEC = "Exec";
		public static final String FIELD = "Field";
		public static final String FILTER = "Filter";
		public static final String FILTERTYPE = "FilterType";
		public static final String FINAL = "Final";
		public static final String GET = "Get";
		public static final String ITEM = "Item";
		public static final String LANG = "Lang";
		public static final String LOCNAME = "LocName";
		public static final String LOCURI = "LocURI";
		public static final String MAP = "Map";
		public static final String MAPITEM = "MapItem";
		public static final String META = "Meta";
		public static final String MOREDATA = "MoreData";
		public static final String MOVE = "Move";
		public static final String MSGID = "MsgID";
		public static final String MSGREF = "MsgRef";
		public static final String NORESP = "NoResp";
		public static final String NORESULTS = "NoResults";
		public static final String NUMBEROFCHANGES = "NumberOfChanges";
		public static final String PUT = "Put";
		public static final String RECORD = "Record";
		public static final String REPLACE = "Replace";
		public static final String RESPURI = "RespURI";
		public static final String RESULTS = "Results";
		public static final String SEARCH = "Search";
		public static final String SEQUENCE = "Sequence";
		public static final String SESSIONID = "SessionID";
		public static final String SFTDEL = "SftDel";
		public static final String SOURCE = "Source";
		public static final String SOURCEPARENT = "SourceParent";
		public static final String SOURCEREF = "SourceRef";
		public static final String STATUS = "Status";
		public static final String SYNC = "Sync";
		public static final String SYNCBODY = "SyncBody";
		public static final String SYNCHDR = "SyncHdr";
		public static final String SYNCML = "SyncML";
		public static final String TARGET = "Target";
		public static final String TARGETPARENT = "TargetParent";
		public static final String TARGETREF = "TargetRef";
		public static final String VERDTD = "VerDTD";
		public static final String VERPROTO = "VerProto";
		/**
		 * A Data element whose content came as WBXML opaque bytes. The decoder gives it this
		 * name and base64 text; the encoder writes it back as Data with opaque content.
		 */
		public static final String OPAQUEDATA = "OpaqueData";

		// meta information (syncml:metinf)
		public static final String ANCHOR = "Anchor";
		public static final String EMI = "EMI";
		public static final String FIELDLEVEL = "FieldLevel";
		public static final String FORMAT = "Format";
		public static final String FREEID = "FreeID";
		public static final String FREEMEM = "FreeMem";
		public static final String LAST = "Last";
		public static final String MARK = "Mark";
		public static final String MAXMSGSIZE = "MaxMsgSize";
		public static final String MAXOBJSIZE = "MaxObjSize";
		public static final String MEM = "Mem";
		public static final String METINF = "MetInf";
		public static final String NEXT = "Next";
		public static final String NEXTNONCE = "NextNonce";
		public static final String SHAREDMEM = "SharedMem";
		public static final String SIZE = "Size";
		public static final String TYPE = "Type";
		public static final String VERSION = "Version";
		/**
		 * Follow-up flag of a mail item, carried in the item's Meta. It has no token, so WBXML
		 * writes these names through the string table.
		 */
		public static final String FLAG = "Flag";
		public static final String FLAGSTATUS = "FlagStatus";
		public static final String FLAGDATE = "FlagDate";
		public static final String FLAGTEXT = "FlagText";
	}

	/**
	 * Each row is an element name, then its namespace, then the child element names allowed under
	 * it in the order they must appear. A null entry stands for a choice of commands (or any
	 * content) kept in the order they are made; a row with only two entries is a leaf element.
	 */
	private static final String [][] DTD_INFO = {

		// name,                  namespace,   children ...
		{Tags.SYNCML,             URN_SYNCML,  Tags.SYNCHDR, Tags.SYNCBODY},
		{Tags.SYNCHDR,            URN_SYNCML,  Tags.VERDTD, Tags.VERPROTO, Tags.SESSIONID, Tags.MSGID, Tags.TARGET, Tags.SOURCE,
		                                       Tags.RESPURI, Tags.NORESP, Tags.CRED, Tags.META},
		{Tags.SYNCBODY,           URN_SYNCML,  null, Tags.FINAL},

		{Tags.ADD,                URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.ALERT,              URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.DATA, Tags.CORRELATOR, Tags.ITEM},
		{Tags.ATOMIC,             URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.META, null},
		{Tags.COPY,               URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.DELETE,             URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.ARCHIVE, Tags.SFTDEL, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.EXEC,               URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.META, Tags.CORRELATOR, Tags.ITEM},
		{Tags.GET,                URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.LANG, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.MAP,                URN_SYNCML,  Tags.CMDID, Tags.TARGET, Tags.SOURCE, Tags.CRED, Tags.META, Tags.MAPITEM},
		{Tags.MAPITEM,            URN_SYNCML,  Tags.TARGET, Tags.SOURCE},
		{Tags.MOVE,               URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.PUT,                URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.LANG, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.REPLACE,            URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.META, Tags.ITEM},
		{Tags.RESULTS,            URN_SYNCML,  Tags.CMDID, Tags.MSGREF, Tags.CMDREF, Tags.META, Tags.TARGETREF, Tags.SOURCEREF, Tags.ITEM},
		{Tags.SEARCH,             URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.NORESULTS, Tags.CRED, Tags.TARGET, Tags.SOURCE, Tags.LANG,
		                                       Tags.META, Tags.DATA},
		{Tags.SEQUENCE,           URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.META, null},
		{Tags.STATUS,             URN_SYNCML,  Tags.CMDID, Tags.MSGREF, Tags.CMDREF, Tags.CMD, Tags.TARGETREF, Tags.SOURCEREF, Tags.CRED,
		                                       Tags.CHAL, Tags.DATA, Tags.ITEM},
		{Tags.SYNC,               URN_SYNCML,  Tags.CMDID, Tags.NORESP, Tags.CRED, Tags.TARGET, Tags.SOURCE, Tags.META,
		                                       Tags.NUMBEROFCHANGES, null},

		{Tags.CRED,               URN_SYNCML,  Tags.META, Tags.DATA},
		{Tags.CHAL,               URN_SYNCML,  Tags.META},
		{Tags.ITEM,               URN_SYNCML,  Tags.TARGET, Tags.SOURCE, Tags.SOURCEPARENT, Tags.TARGETPARENT, Tags.META, Tags.DATA,
		                                       Tags.MOREDATA},
		{Tags.TARGET,             URN_SYNCML,  Tags.LOCURI, Tags.LOCNAME, Tags.FILTER},
		{Tags.SOURCE,             URN_SYNCML,  Tags.LOCURI, Tags.LOCNAME},
		{Tags.SOURCEPARENT,       URN_SYNCML,  Tags.LOCURI},
		{Tags.TARGETPARENT,       URN_SYNCML,  Tags.LOCURI},
		{Tags.FILTER,             URN_SYNCML,  Tags.META, Tags.FIELD, Tags.RECORD, Tags.FILTERTYPE},
		{Tags.FIELD,              URN_SYNCML,  Tags.ITEM},
		{Tags.RECORD,             URN_SYNCML,  Tags.ITEM},
		// Meta holds meta information elements (syncml:metinf) directly.
		{Tags.META,               URN_SYNCML,  Tags.FORMAT, Tags.TYPE, Tags.MARK, Tags.SIZE, Tags.ANCHOR, Tags.VERSION, Tags.NEXTNONCE,
		                                       Tags.MAXMSGSIZE, Tags.MAXOBJSIZE, Tags.FLAG, Tags.EMI, Tags.MEM, Tags.FIELDLEVEL},
		// Data may hold text or any element, for example an Anchor in the Status of an Alert.
		{Tags.DATA,               URN_SYNCML,  null},
		{Tags.OPAQUEDATA,         URN_SYNCML},

		{Tags.ARCHIVE,            URN_SYNCML},
		{Tags.CMD,                URN_SYNCML},
		{Tags.CMDID,              URN_SYNCML},
		{Tags.CMDREF,             URN_SYNCML},
		{Tags.CORRELATOR,         URN_SYNCML},
		{Tags.FILTERTYPE,         URN_SYNCML},
		{Tags.FINAL,              URN_SYNCML},
		{Tags.LANG,               URN_SYNCML},
		{Tags.LOCNAME,            URN_SYNCML},
		{Tags.LOCURI,             URN_SYNCML},
		{Tags.MOREDATA,           URN_SYNCML},
		{Tags.MSGID,              URN_SYNCML},
		{Tags.MSGREF,             URN_SYNCML},
		{Tags.NORESP,             URN_SYNCML},
		{Tags.NORESULTS,          URN_SYNCML},
		{Tags.NUMBEROFCHANGES,    URN_SYNCML},
		{Tags.RESPURI,            URN_SYNCML},
		{Tags.SESSIONID,          URN_SYNCML},
		{Tags.SFTDEL,             URN_SYNCML},
		{Tags.SOURCEREF,          URN_SYNCML},
		{Tags.TARGETREF,          URN_SYNCML},
		{Tags.VERDTD,             URN_SYNCML},
		{Tags.VERPROTO,           URN_SYNCML},

		{Tags.METINF,             URN_METINF,  Tags.FORMAT, Tags.TYPE, Tags.MARK, Tags.SIZE, Tags.ANCHOR, Tags.VERSION, Tags.NEXTNONCE,
		                                       Tags.MAXMSGSIZE, Tags.MAXOBJSIZE, Tags.EMI, Tags.MEM, Tags.FIELDLEVEL},
		{Tags.ANCHOR,             URN_METINF,  Tags.LAST, Tags.NEXT},
		{Tags.MEM,                URN_METINF,  Tags.SHAREDMEM, Tags.FREEMEM, Tags.FREEID},
		{Tags.FLAG,               URN_METINF,  Tags.FLAGSTATUS, Tags.FLAGDATE, Tags.FLAGTEXT},
		{Tags.EMI,                URN_METINF},
		{Tags.FIELDLEVEL,         URN_METINF},
		{Tags.FORMAT,             URN_METINF},
		{Tags.FREEID,             URN_METINF},
		{Tags.FREEMEM,            URN_METINF},
		{Tags.LAST,               URN_METINF},
		{Tags.MARK,               URN_METINF},
		{Tags.MAXMSGSIZE,         URN_METINF},
		{Tags.MAXOBJSIZE,         URN_METINF},
		{Tags.NEXT,               URN_METINF},
		{Tags.NEXTNONCE,          URN_METINF},
		{Tags.SHAREDMEM,          URN_METINF},
		{Tags.SIZE,               URN_METINF},
		{Tags.TYPE,               URN_METINF},
		{Tags.VERSION,            URN_METINF},
		{Tags.FLAGSTATUS,         URN_METINF},
		{Tags.FLAGDATE,           URN_METINF},
		{Tags.FLAGTEXT,           URN_METINF},
	};

	/**
	 * WBXML code page 0: SyncML.
	 */
	public static final class CP_SyncML extends WBXMLCodePage {

		/**
		 * Must match the case labels in WBXML_SyncML.getCodePage(byte), which hands this page back
		 * for byte 0.
		 */
		public static final byte CODEPAGE = 0;
		public static final String NAMESPACE_URN = URN_SYNCML;

		/**
		 * Element tokens of this page; their suffixes repeat the element names in Tags letter for
		 * letter.
		 */
		public static final byte ELEMENT_Add                        = (byte)0x05;
		public static final byte ELEMENT_Alert                      = (byte)0x06;
		public static final byte ELEMENT_Archive                    = (byte)0x07;
		public static final byte ELEMENT_Atomic                     = (byte)0x08;
		public static final byte ELEMENT_Chal                       = (byte)0x09;
		public static final byte ELEMENT_Cmd                        = (byte)0x0A;
		public static final byte ELEMENT_CmdID                      = (byte)0x0B;
		public static final byte ELEMENT_CmdRef                     = (byte)0x0C;
		public static final byte ELEMENT_Copy                       = (byte)0x0D;
		public static final byte ELEMENT_Cred                       = (byte)0x0E;
		public static final byte ELEMENT_Data                       = (byte)0x0F;
		public static final byte ELEMENT_Delete                     = (byte)0x10;
		public static final byte ELEMENT_Exec                       = (byte)0x11;
		public static final byte ELEMENT_Final                      = (byte)0x12;
		public static final byte ELEMENT_Get                        = (byte)0x13;
		public static final byte ELEMENT_Item                       = (byte)0x14;
		public static final byte ELEMENT_Lang                       = (byte)0x15;
		public static final byte ELEMENT_LocName                    = (byte)0x16;
		public static final byte ELEMENT_LocURI                     = (byte)0x17;
		public static final byte ELEMENT_Map                        = (byte)0x18;
		public static final byte ELEMENT_MapItem                    = (byte)0x19;
		public static final byte ELEMENT_Meta                       = (byte)0x1A;
		public static final byte ELEMENT_MsgID                      = (byte)0x1B;
		public static final byte ELEMENT_MsgRef                     = (byte)0x1C;
		public static final byte ELEMENT_NoResp                     = (byte)0x1D;
		public static final byte ELEMENT_NoResults                  = (byte)0x1E;
		public static final byte ELEMENT_Put                        = (byte)0x1F;
		public static final byte ELEMENT_Replace                    = (byte)0x20;
		public static final byte ELEMENT_RespURI                    = (byte)0x21;
		public static final byte ELEMENT_Results                    = (byte)0x22;
		public static final byte ELEMENT_Search                     = (byte)0x23;
		public static final byte ELEMENT_Sequence                   = (byte)0x24;
		public static final byte ELEMENT_SessionID                  = (byte)0x25;
		public static final byte ELEMENT_SftDel                     = (byte)0x26;
		public static final byte ELEMENT_Source                     = (byte)0x27;
		public static final byte ELEMENT_SourceRef                  = (byte)0x28;
		public static final byte ELEMENT_Status                     = (byte)0x29;
		public static final byte ELEMENT_Sync                       = (byte)0x2A;
		public static final byte ELEMENT_SyncBody                   = (byte)0x2B;
		public static final byte ELEMENT_SyncHdr                    = (byte)0x2C;
		public static final byte ELEMENT_SyncML                     = (byte)0x2D;
		public static final byte ELEMENT_Target                     = (byte)0x2E;
		public static final byte ELEMENT_TargetRef                  = (byte)0x2F;
		// 0x30 is reserved
		public static final byte ELEMENT_VerDTD                     = (byte)0x31;
		public static final byte ELEMENT_VerProto                   = (byte)0x32;
		public static final byte ELEMENT_NumberOfChanges            = (byte)0x33;
		public static final byte ELEMENT_MoreData                   = (byte)0x34;
		// SyncML 1.2
		public static final byte ELEMENT_Field                      = (byte)0x35;
		public static final byte ELEMENT_Filter                     = (byte)0x36;
		public static final byte ELEMENT_Record                     = (byte)0x37;
		public static final byte ELEMENT_FilterType                 = (byte)0x38;
		public static final byte ELEMENT_SourceParent               = (byte)0x39;
		public static final byte ELEMENT_TargetParent               = (byte)0x3A;
		public static final byte ELEMENT_Move                       = (byte)0x3B;
		public static final byte ELEMENT_Correlator                 = (byte)0x3C;

		/**
		 * Package-private, so only this class builds pages. A failing init() is rethrown
		 * unchecked, and because the pages are built in a static initializer, such a failure stops
		 * WBXML_SyncML from loading at all.
		 */
		CP_SyncML () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * WBXML code page 1: MetInf.
	 */
	public static final class CP_MetInf extends WBXMLCodePage {

		/**
		 * Returned by getCodePage(byte) for byte 1.
		 */
		public static final byte CODEPAGE = 1;
		public static final String NAMESPACE_URN = URN_METINF;

		/**
		 * Flag, FlagStatus, FlagDate and FlagText have no token on this page, so the encoder has
		 * to write their names as strings.
		 */
		public static final byte ELEMENT_Anchor                     = (byte)0x05;
		public static final byte ELEMENT_EMI                        = (byte)0x06;
		public static final byte ELEMENT_Format                     = (byte)0x07;
		public static final byte ELEMENT_FreeID                     = (byte)0x08;
		public static final byte ELEMENT_FreeMem                    = (byte)0x09;
		public static final byte ELEMENT_Last                       = (byte)0x0A;
		public static final byte ELEMENT_Mark                       = (byte)0x0B;
		public static final byte ELEMENT_MaxMsgSize                 = (byte)0x0C;
		public static final byte ELEMENT_Mem                        = (byte)0x0D;
		public static final byte ELEMENT_MetInf                     = (byte)0x0E;
		public static final byte ELEMENT_Next                       = (byte)0x0F;
		public static final byte ELEMENT_NextNonce                  = (byte)0x10;
		public static final byte ELEMENT_SharedMem                  = (byte)0x11;
		public static final byte ELEMENT_Size                       = (byte)0x12;
		public static final byte ELEMENT_Type                       = (byte)0x13;
		public static final byte ELEMENT_Version                    = (byte)0x14;
		public static final byte ELEMENT_MaxObjSize                 = (byte)0x15;
		public static final byte ELEMENT_FieldLevel                 = (byte)0x16;

		/**
		 * Same pattern as CP_SyncML: any init() failure becomes an unchecked exception at class
		 * load.
		 */
		CP_MetInf () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Shared base of the three SyncML WBXML codecs. It supplies the code pages and the opaque-data
	 * encoder and decoder; the subclasses override only the identifiers.
	 */
	private static class WBXML_SyncML extends WBXML {

		/**
		 * A failing init() becomes an unchecked exception here, so the static WBXML fields at the
		 * end of the outer class would fail to initialize.
		 */
		public WBXML_SyncML () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * This base class encodes as SyncML 1.0. The 1.1 and 1.2 subclasses change only the public
		 * ID and FPI, and they share the code pages, encoder and decoder.
		 */
		public int publicID() {return SyncMLDTD.PUBLICID;}
		public String publicIdentifier() {return SyncMLDTD.FPI10;}

		/**
		 * Static, so one instance of each page is shared by WBXML, WBXML11 and WBXML12 and by
		 * every encode or decode call.
		 */
		private static final WBXMLCodePage CP_SYNCML = new CP_SyncML();
		private static final WBXMLCodePage CP_METINF = new CP_MetInf();

		/**
		 * Maps a page number read from the stream to its page; any number other than 0 or 1 yields
		 * null.
		 */
		protected WBXMLCodePage getCodePage(byte codepage) {
			switch (codepage) {
				case 0:  return CP_SYNCML;
				case 1:  return CP_METINF;
				default: return null;
			}
		}

		/**
		 * The page follows the element's namespace; an element without one gets the namespace
		 * its tag has in the DTD. Other namespaces have no page here, so the current page is kept.
		 */
		protected WBXMLCodePage getCodePage(String elementname, String namespaceURI,
		                                    List<String> currentNameSpaces,
		                                    List<String> preferredNameSpaces) {
			// Example: an Anchor element created without a namespace gets URN_METINF from its DTD
			// row, so it is written on code page 1, not 0.
			if (namespaceURI == null)
				namespaceURI = DTD.namespace(elementname, currentNameSpaces, preferredNameSpaces);
			if (URN_SYNCML.equals(namespaceURI))
				return CP_SYNCML;
			if (URN_METINF.equals(namespaceURI))
				return CP_METINF;
			return null;
		}

		/**
		 * Makes a fresh encoder for each output, so the opaqueData field below is never shared
		 * between two encodings.
		 */
		protected WBXML.Encoder makeEncoder(OutputStream out, byte wbxmlVersion, int charset,
		                                    List<String> preferredNameSpaces) {
			return new OpaqueDataEncoder(out, wbxmlVersion, charset, preferredNameSpaces);
		}

		/**
		 * Makes a fresh decoder for each input, whose only change from the base is the handling of
		 * opaque bytes.
		 */
		protected WBXML.Decoder makeDecoder(InputStream in, DOMImplementation dom, int encoding,
		                                    byte[] stringTable) {
			return new OpaqueDataDecoder(in, dom, encoding, stringTable);
		}

		/**
		 * Writes binary item data as opaque bytes: the Data of an element whose Meta Format is
		 * "bin" (held as base64 text, as SyncItem makes it), and any OpaqueData element, which is
		 * written under the Data token.
		 */
		private class OpaqueDataEncoder extends WBXML.Encoder {
			/** The Data element that stands in for the OpaqueData element being written. */
			private Element opaqueData;

			/**
			 * Passes every argument through unchanged; the subclass only overrides the element and
			 * text hooks.
			 */
			protected OpaqueDataEncoder(OutputStream out, byte wbxmlVersion, int charset,
			                            List<String> preferredNameSpaces) {
				super(out, wbxmlVersion, charset, preferredNameSpaces);
			}

			/**
			 * Entry point for each node. An OpaqueData element is swapped for a Data copy before
			 * the base encoder sees it; every other node goes through unchanged.
			 */
			public void encode(Node node) throws IOException {
				// Matches on the local name only, so an element built without namespace support
				// (local name null) is not treated as OpaqueData.
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE && Tags.OPAQUEDATA.equals(node.getLocalName())) {
					// A detached copy named Data is written, so the caller's document is left as it is.
					Document doc = node.getOwnerDocument();
					// The copy keeps the original's namespace URI. If that is URN_SYNCML, or null
					// and then resolved through the DTD's Data row, it is written with the Data
					// token of page 0.
					Element data = doc.createElementNS(node.getNamespaceURI(), Tags.DATA);
					// getTextContent joins all text below the OpaqueData element into one string,
					// and that whole string is later decoded as base64.
					data.appendChild(doc.createTextNode(node.getTextContent()));
					// Remembered by identity so encodeText can tell that text belongs to this
					// copy, even though the copy has no Meta Format sibling.
					opaqueData = data;
					super.encode(data);
					// Return here so the OpaqueData element itself is never written.
					return;
				}
				super.encode(node);
			}

			/**
			 * Text under the current OpaqueData copy, or under a Data element marked "bin", is
			 * written as opaque bytes; any other text is written as normal text by the base
			 * encoder.
			 */
			protected void encodeText(String text, Node parent) throws IOException {
				// Null text always goes to the base encoder, so neither Base64.decode nor the Meta
				// lookup ever sees null.
				if (text != null && (parent == opaqueData || isBinaryData(parent))) {
					// Example: Data text "AQID" under an Item whose Meta Format is "bin" becomes
					// the three opaque bytes 01 02 03.
					encodeOpaqueData(Base64.decode(text));
					return;
				}
				super.encodeText(text, parent);
			}

			/**
			 * True only for a Data element whose parent element (for example an Item) has a Meta
			 * Format value equal to "bin". The format is looked up on the parent, not on Data
			 * itself.
			 */
			private boolean isBinaryData(Node parent) {
				// Any other element name, or no parent at all, means plain text.
				if (parent == null || !Tags.DATA.equals(parent.getLocalName()))
					return false;
				// A Data node with no parent, or whose parent is not an Element, fails the
				// instanceof test and stays text.
				Node owner = parent.getParentNode();
				// The comparison is exact and case-sensitive: "bin" matches, "BIN" or " bin" does
				// not.
				return owner instanceof Element
					&& FORMAT_BIN.equals(XML.getXMLContents((Element) owner, Tags.META, Tags.FORMAT));
			}
		}

		/**
		 * Opaque bytes in a Data element (binary data such as a WBXML DevInf, or credentials) turn
		 * the element into an OpaqueData element holding the bytes as base64 text, which SyncItem
		 * and SyncAuth read. Opaque bytes elsewhere become base64 text.
		 */
		private class OpaqueDataDecoder extends WBXML.Decoder {
			/**
			 * Passes the stream, DOM factory, encoding and string table through to the base
			 * decoder unchanged.
			 */
			protected OpaqueDataDecoder(InputStream in, DOMImplementation dom, int encoding,
			                            byte[] stringTable) {
				super(in, dom, encoding, stringTable);
			}

			/**
			 * Called for each opaque chunk. Only the node the bytes are attached to can change;
			 * storing them is left to the base decoder.
			 */
			protected void opaque(Document document, Node parent, byte[] data) throws Exception {
				// After the first rename the parent's local name is OpaqueData, so a second opaque
				// chunk in the same element is not renamed again.
				if (parent != null && Tags.DATA.equals(parent.getLocalName()))
					parent = document.renameNode(parent, parent.getNamespaceURI(), Tags.OPAQUEDATA);
				// With a null or non-Data parent, the bytes go to the base decoder as they came.
				super.opaque(document, parent, data);
			}
		}
	}

	/**
	 * SyncML 1.1 codec: same pages, encoder and decoder as 1.0, with the 1.1 public ID and FPI.
	 */
	protected static final class WBXML_SyncML11 extends WBXML_SyncML {
		public WBXML_SyncML11 () {super();}
		public int publicID() {return SyncMLDTD.PUBLICID11;}
		public String publicIdentifier() {return SyncMLDTD.FPI11;}
	}

	/**
	 * SyncML 1.2 codec: same pages, encoder and decoder as 1.0, with the 1.2 public ID and FPI.
	 */
	protected static final class WBXML_SyncML12 extends WBXML_SyncML {
		public WBXML_SyncML12 () {super();}
		public int publicID() {return SyncMLDTD.PUBLICID12;}
		public String publicIdentifier() {return SyncMLDTD.FPI12;}
	}

	/**
	 * Built from DTD_INFO, which is declared earlier in the class and so already set here.
	 * getCodePage reads this field whenever an element has no namespace.
	 */
	public static final XML.DTD       DTD       = new XML.DTD      (SyncMLDTD.DTD_INFO);
	/**
	 * The SyncML 1.0 codec. All three codec fields share the two static code page instances.
	 */
	public static final WBXML         WBXML     = new WBXML_SyncML();
	public static final WBXML         WBXML11   = new WBXML_SyncML11();
	public static final WBXML         WBXML12   = new WBXML_SyncML12();

	/**
	 * Private and empty, so the class only holds its static definitions and is never instantiated.
	 */
	private SyncMLDTD() {
	}
}
