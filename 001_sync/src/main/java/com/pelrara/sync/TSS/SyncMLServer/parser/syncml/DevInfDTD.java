/*
 * Defines the SyncML DevInf vocabulary and turns a DevInf DOM element into nested maps. Constants
 * give the MIME types, public identifiers, LocURIs, sync-capability codes and element tags.
 * DTD_INFO feeds an XML.DTD, and one shared WBXML code page backs three WBXML codecs that differ
 * only in the public id and identifier they report. parseDevInf walks the DevInf children and
 * hands DataStore, CTCap and Ext to helpers that fill maps it creates first. CTCaps found inside a
 * DataStore land in the same top-level CTCap map, and the LocURI helpers reduce a URI to its last
 * segment before comparing.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.WBXMLCodePage;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DevInfDTD {

	public static final String MIMETYPE_XML = "application/vnd.syncml-devinf+xml";
	public static final String MIMETYPE_WBXML = "application/vnd.syncml-devinf+wbxml";
	/**
	 * Namespace that DTD_INFO gives to every DevInf element and that CP_DevInf reports as its
	 * NAMESPACE_URN.
	 */
	public static final String URN_DEVINF = "syncml:devinf";

	public static final int PUBLICID         = 0x0FD2; // DevInf 1.0
	public static final int PUBLICID11       = 0x0FD4; // DevInf 1.1
	public static final int PUBLICID12       = 0x1203; // DevInf 1.2

	/**
	 * Results of getVer; VER11 is also what getVer returns for any URI that matches none of the
	 * three LocURIs.
	 */
	public static final int VER10 = 0;
	public static final int VER11 = 1;
	public static final int VER12 = 2;

	public static final String FPI10 = "-//SYNCML//DTD DevInf 1.0//EN";
	public static final String FPI11 = "-//SYNCML//DTD DevInf 1.1//EN";
	public static final String FPI12 = "-//SYNCML//DTD DevInf 1.2//EN";

	public static final String VERDTD10 = "1.0";
	public static final String VERDTD11 = "1.1";
	public static final String VERDTD12 = "1.2";

	/**
	 * Canonical LocURIs. The is*LocURI checks reduce a URI to this "./name" shape before
	 * comparing, while getVer compares its argument as given.
	 */
	public static final String LOCURI10 = "./devinf10";
	public static final String LOCURI11 = "./devinf11";
	public static final String LOCURI12 = "./devinf12";

	/**
	 * SyncType codes kept as strings because parseDataStore stores each SyncType's text unchanged
	 * in a DataStore's SyncCap set, so a caller can test that set with contains(SYNCCAP_SLOW_SYNC)
	 * and similar.
	 */
	public static final String SYNCCAP_SYNC                    = "1";
	public static final String SYNCCAP_SLOW_SYNC               = "2";
	public static final String SYNCCAP_1WAY_FROM_CLIENT        = "3";
	public static final String SYNCCAP_REFRESH_FROM_CLIENT     = "4";
	public static final String SYNCCAP_1WAY_FROM_SERVER        = "5";
	public static final String SYNCCAP_REFRESH_FROM_SERVER     = "6";
	public static final String SYNCCAP_SERVER_ALERTED          = "7";

	/**
	 * Element names used in DevInf documents.
	 */
	public static final class Tags {
		public static final String CTCAP = "CTCap";
		public static final String CTTYPE = "CTType";
		public static final String DATASTORE = "DataStore";
		public static final String DATATYPE = "DataType";
		public static final String DEVID = "DevID";
		public static final String DEVINF = "DevInf";
		public static final String DEVTYP = "DevTyp";
		public static final String DISPLAYNAME = "DisplayName";
		public static final String DSMEM = "DSMem";
		public static final String EXT = "Ext";
		public static final String FIELDLEVEL = "FieldLevel";
		public static final String FWV = "FwV";
		public static final String HWV = "HwV";
		public static final String MAN = "Man";
		public static final String MAXGUIDSIZE = "MaxGUIDSize";
		public static final String MAXID = "MaxID";
		public static final String MAXOCCUR = "MaxOccur";
		public static final String MAXMEM = "MaxMem";
		public static final String MAXSIZE = "MaxSize";
		public static final String MOD = "Mod";
		public static final String OEM = "OEM";
		public static final String NOTRUNCATE = "NoTruncate";
		public static final String PROPERTY = "Property";
		public static final String PROPPARAM = "PropParam";
		public static final String PARAMNAME = "ParamName";
		public static final String PROPNAME = "PropName";
		public static final String RX = "Rx";
		public static final String RXPREF = "Rx-Pref";
		public static final String SHAREDMEM = "SharedMem";
		public static final String SIZE = "Size";
		public static final String SOURCEREF = "SourceRef";
		public static final String SWV = "SwV";
		public static final String SYNCCAP = "SyncCap";
		public static final String SYNCTYPE = "SyncType";
		public static final String TX = "Tx";
		public static final String TXPREF = "Tx-Pref";
		public static final String VALENUM = "ValEnum";
		public static final String VERCT = "VerCT";
		public static final String VERDTD = "VerDTD";
		public static final String XNAM = "XNam";
		public static final String XVAL = "XVal";
		public static final String UTC = "UTC";
		public static final String SUPPORTNUMBEROFCHANGES = "SupportNumberOfChanges";
		public static final String SUPPORTLARGEOBJS = "SupportLargeObjs";
		public static final String SUPPORTHIERARCHICALSYNC= "SupportHierarchicalSync";
	}

	/**
	 * One row per element: its name, the namespace it belongs to and, after those two, the names
	 * listed as its children; the table is handed to XML.DTD when the DTD field is built.
	 */
	private static final String [][] DTD_INFO = {

		// name,                  namespace,               children ...
		{Tags.DEVINF,            DevInfDTD.URN_DEVINF,
		                         Tags.VERDTD,
		                         Tags.MAN,
		                         Tags.MOD,
		                         Tags.OEM,
		                         Tags.FWV,
		                         Tags.SWV,
		                         Tags.HWV,
		                         Tags.DEVID,
		                         Tags.DEVTYP,
		                         Tags.UTC,
		                         Tags.SUPPORTLARGEOBJS,
		                         Tags.SUPPORTNUMBEROFCHANGES,
		                         Tags.DATASTORE,
		                         Tags.CTCAP,
		                         Tags.EXT},

		{Tags.MAN,                DevInfDTD.URN_DEVINF},
		{Tags.MOD,                DevInfDTD.URN_DEVINF},
		{Tags.OEM,                DevInfDTD.URN_DEVINF},
		{Tags.FWV,                DevInfDTD.URN_DEVINF},
		{Tags.SWV,                DevInfDTD.URN_DEVINF},
		{Tags.HWV,                DevInfDTD.URN_DEVINF},
		{Tags.DEVID,              DevInfDTD.URN_DEVINF},
		{Tags.DEVTYP,             DevInfDTD.URN_DEVINF},
		{Tags.DATASTORE,          DevInfDTD.URN_DEVINF,
		                         Tags.SOURCEREF,
		                         Tags.DISPLAYNAME,
		                         Tags.MAXGUIDSIZE,
		                         Tags.RXPREF,
		                         Tags.RX,
		                         Tags.TXPREF,
		                         Tags.TX,
		                         Tags.CTCAP,
		                         Tags.DSMEM,
		                         Tags.SUPPORTHIERARCHICALSYNC,
		                         Tags.SYNCCAP},

		{Tags.MAXGUIDSIZE,        DevInfDTD.URN_DEVINF},
		{Tags.RXPREF,             DevInfDTD.URN_DEVINF,
		                         Tags.CTTYPE,
		                         Tags.VERCT},
		{Tags.RX,                 DevInfDTD.URN_DEVINF,
		                         Tags.CTTYPE,
		                         Tags.VERCT},
		{Tags.TXPREF,             DevInfDTD.URN_DEVINF,
		                         Tags.CTTYPE,
		                         Tags.VERCT},
		{Tags.TX,                 DevInfDTD.URN_DEVINF,
		                         Tags.CTTYPE,
		                         Tags.VERCT},
		{Tags.DSMEM,              DevInfDTD.URN_DEVINF,
		                         Tags.SHAREDMEM,
		                         Tags.MAXMEM,
		                         Tags.MAXID},

		{Tags.SHAREDMEM,          DevInfDTD.URN_DEVINF},
		{Tags.SOURCEREF,          DevInfDTD.URN_DEVINF},
		{Tags.DISPLAYNAME,        DevInfDTD.URN_DEVINF},
		{Tags.CTCAP,              DevInfDTD.URN_DEVINF, null},

		{Tags.CTTYPE,             DevInfDTD.URN_DEVINF},
		{Tags.DATATYPE,           DevInfDTD.URN_DEVINF},
		{Tags.SIZE,               DevInfDTD.URN_DEVINF},
		{Tags.PROPNAME,           DevInfDTD.URN_DEVINF},
		{Tags.VALENUM,            DevInfDTD.URN_DEVINF},
		{Tags.PARAMNAME,          DevInfDTD.URN_DEVINF},

		{Tags.SYNCCAP,            DevInfDTD.URN_DEVINF,
		                         Tags.SYNCTYPE},
		{Tags.SYNCTYPE,           DevInfDTD.URN_DEVINF},
		{Tags.VALENUM,            DevInfDTD.URN_DEVINF,
		                         Tags.XNAM,
		                         Tags.XVAL},
		{Tags.XNAM,               DevInfDTD.URN_DEVINF},
		{Tags.XVAL,               DevInfDTD.URN_DEVINF},
		{Tags.MAXMEM,             DevInfDTD.URN_DEVINF},
		{Tags.MAXID,              DevInfDTD.URN_DEVINF},
		{Tags.VERCT,              DevInfDTD.URN_DEVINF},
		{Tags.VERDTD,             DevInfDTD.URN_DEVINF},
		{Tags.UTC,                DevInfDTD.URN_DEVINF},
		{Tags.SUPPORTLARGEOBJS,   DevInfDTD.URN_DEVINF},
		{Tags.SUPPORTNUMBEROFCHANGES,DevInfDTD.URN_DEVINF},
		{Tags.FIELDLEVEL,         DevInfDTD.URN_DEVINF},
		{Tags.PROPPARAM,          DevInfDTD.URN_DEVINF,
		                         Tags.PARAMNAME,
		                         Tags.DATATYPE,
		                         Tags.VALENUM,
		                         Tags.DISPLAYNAME},
		{Tags.PROPERTY,           DevInfDTD.URN_DEVINF,
		                         Tags.PROPNAME,
		                         Tags.DATATYPE,
		                         Tags.MAXOCCUR,
		                         Tags.MAXSIZE,
		                         Tags.NOTRUNCATE,
		                         Tags.VALENUM,
		                         Tags.DISPLAYNAME,
		                         Tags.PROPPARAM},
		{Tags.SUPPORTHIERARCHICALSYNC,  DevInfDTD.URN_DEVINF},
	};

	/**
	 * WBXML code page used to encode and decode DevInfs.
	 */
	public static final class CP_DevInf extends WBXMLCodePage {

		/**
		 * Page number of the only page this DTD defines; WBXML_DevInf returns this page for every
		 * lookup.
		 */
		public static final byte CODEPAGE = 0;
		public static final String PUBLIC_IDENTIFIER = FPI11;
		public static final String NAMESPACE_URN = URN_DEVINF;

		public static final byte ELEMENT_CTCap                      = (byte)0x05;
		public static final byte ELEMENT_CTType                     = (byte)0x06;
		public static final byte ELEMENT_DataStore                  = (byte)0x07;
		public static final byte ELEMENT_DataType                   = (byte)0x08;
		public static final byte ELEMENT_DevID                      = (byte)0x09;
		public static final byte ELEMENT_DevInf                     = (byte)0x0A;
		public static final byte ELEMENT_DevTyp                     = (byte)0x0B;
		public static final byte ELEMENT_DisplayName                = (byte)0x0C;
		public static final byte ELEMENT_DSMem                      = (byte)0x0D;
		public static final byte ELEMENT_Ext                        = (byte)0x0E;
		public static final byte ELEMENT_FwV                        = (byte)0x0F;
		public static final byte ELEMENT_HwV                        = (byte)0x10;
		public static final byte ELEMENT_Man                        = (byte)0x11;
		public static final byte ELEMENT_MaxGUIDSize                = (byte)0x12;
		public static final byte ELEMENT_MaxID                      = (byte)0x13;
		public static final byte ELEMENT_MaxMem                     = (byte)0x14;
		public static final byte ELEMENT_Mod                        = (byte)0x15;
		public static final byte ELEMENT_OEM                        = (byte)0x16;
		public static final byte ELEMENT_ParamName                  = (byte)0x17;
		public static final byte ELEMENT_PropName                   = (byte)0x18;
		public static final byte ELEMENT_Rx                         = (byte)0x19;
		public static final byte ELEMENT_Rx_Pref                    = (byte)0x1A;
		public static final byte ELEMENT_SharedMem                  = (byte)0x1B;
		public static final byte ELEMENT_MaxSize                    = (byte)0x1C;
		public static final byte ELEMENT_SourceRef                  = (byte)0x1D;
		public static final byte ELEMENT_SwV                        = (byte)0x1E;
		public static final byte ELEMENT_SyncCap                    = (byte)0x1F;
		public static final byte ELEMENT_SyncType                   = (byte)0x20;
		public static final byte ELEMENT_Tx                         = (byte)0x21;
		public static final byte ELEMENT_Tx_Pref                    = (byte)0x22;
		public static final byte ELEMENT_ValEnum                    = (byte)0x23;
		public static final byte ELEMENT_VerCT                      = (byte)0x24;
		public static final byte ELEMENT_VerDTD                     = (byte)0x25;
		public static final byte ELEMENT_XNam                       = (byte)0x26;
		public static final byte ELEMENT_XVal                       = (byte)0x27;

		public static final byte ELEMENT_UTC                                  = (byte)0x28;
		public static final byte ELEMENT_SupportNumberOfChanges               = (byte)0x29;
		public static final byte ELEMENT_SupportLargeObjs                     = (byte)0x2a;
		public static final byte ELEMENT_Property                   = (byte)0x2b;
		public static final byte ELEMENT_PropParam                  = (byte)0x2c;
		public static final byte ELEMENT_MaxOccur                   = (byte)0x2d;
		public static final byte ELEMENT_NoTruncate                 = (byte)0x2e;
		public static final byte ELEMENT_FilteRx                    = (byte)0x30;
		public static final byte ELEMENT_FilterCap                  = (byte)0x31;
		public static final byte ELEMENT_FilterKeyword              = (byte)0x32;
		public static final byte ELEMENT_FieldLevel                 = (byte)0x33;
		public static final byte ELEMENT_SupportHierarchicalSync    = (byte)0x34;

		@Override
		protected String generateElementName(String fieldName){
			// Turns underscores in the base class's generated name into hyphens, which lines names
			// such as Rx_Pref and Tx_Pref up with the Tags values Rx-Pref and Tx-Pref.
			return super.generateElementName(fieldName).replace('_', '-');
		}

		/**
		 * init failures are rethrown unchecked; the page is built in a static initializer, so a
		 * failure there surfaces as an error while initializing the enclosing class.
		 */
		CP_DevInf () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Codec that reports the DevInf 1.0 public id and identifier; the 1.1 and 1.2 subclasses
	 * override only those two methods, so all three share the code page and the decoder below.
	 */
	private static class WBXML_DevInf extends WBXML {

		/**
		 * Checked exceptions from init are wrapped, because instances are created in static field
		 * initializers where checked exceptions cannot propagate.
		 */
		public WBXML_DevInf () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public int publicID() {return DevInfDTD.PUBLICID;}
		public String publicIdentifier() {return DevInfDTD.FPI10;}

		/**
		 * Static, so one page instance is built once and shared by WBXML, WBXML11 and WBXML12.
		 */
		private static final WBXMLCodePage CP_DEVINF = new CP_DevInf();

		/**
		 * Both lookups ignore their arguments and return CP_DEVINF, so every page switch while
		 * decoding and every element name while encoding resolve to the DevInf page.
		 */
		protected WBXMLCodePage getCodePage(byte codepage) {return CP_DEVINF;}
		protected WBXMLCodePage getCodePage(String elementname,String s,
		                                    List<String>pfxs,
		                                    List<String>uris){return CP_DEVINF;}

		/**
		 * Replaces the default decoder so that opaque payloads inside DevInf come out as text.
		 */
		protected WBXML.Decoder makeDecoder(InputStream in,
		                                    DOMImplementation dom,
		                                    int encoding,
		                                    byte[] stringTable) {
			return new DecoderToWorkAroundOpaqueDataAbuse(in,dom,encoding,stringTable);
		}

		private class DecoderToWorkAroundOpaqueDataAbuse extends WBXML.Decoder {
			protected DecoderToWorkAroundOpaqueDataAbuse(InputStream in, DOMImplementation dom,
			                                             int encoding, byte[] stringTable) {
				super(in, dom, encoding, stringTable);
			}
			/**
			 * The bytes are decoded with the charset named by getEncoding() and appended as a text
			 * node, so XML.getXMLContents and the parse methods below read them like ordinary
			 * string content.
			 */
			protected void opaque(Document document, Node parent, byte[] data) throws Exception {
				// work around the bogus client encoding of strings as opaque
				parent.appendChild(document.createTextNode(new String(data,getEncoding())));
			}
		}
	}

	/**
	 * Same codec and code page, reporting the DevInf 1.1 public id and FPI.
	 */
	protected static final class WBXML_DevInf11 extends WBXML_DevInf {
		public WBXML_DevInf11 () {super();}
		public int publicID() {return DevInfDTD.PUBLICID11;}
		public String publicIdentifier() {return DevInfDTD.FPI11;}
	}

	/**
	 * Same codec and code page, reporting the DevInf 1.2 public id and FPI.
	 */
	protected static final class WBXML_DevInf12 extends WBXML_DevInf {
		public WBXML_DevInf12 () {super();}
		public int publicID() {return DevInfDTD.PUBLICID12;}
		public String publicIdentifier() {return DevInfDTD.FPI12;}
	}

	/**
	 * Shared instances built at class initialization: WBXML carries the 1.0 identifiers, WBXML11
	 * and WBXML12 the 1.1 and 1.2 ones.
	 */
	public static final XML.DTD       DTD       = new XML.DTD      (DevInfDTD.DTD_INFO);
	public static final WBXML         WBXML     = new WBXML_DevInf();
	public static final WBXML         WBXML11   = new WBXML_DevInf11();
	public static final WBXML         WBXML12   = new WBXML_DevInf12();

    /**
     * Parse a DevInf into a Map.
     *
     * @param devinfElt  the Device Information element from a SyncML document.
     *
     * @return A Map representation of the device information.
     */
	public static Map<String, Object> parseDevInf (Element devinfElt) {
		// A null element gives null, not an empty map, so callers must check the result.
		if (devinfElt == null)
			return null;

		// Keys of the result: version strings and Boolean flags from putVersionInfo, DataStore as
		// SourceRef to datastore map, CTCap as CTType to capability map, Ext only when present,
		// plus any other top-level text element.
		Map<String, Object> devinf = new HashMap<>();

		// Empty prefix, so version keys are the bare tag names; UTC, SupportLargeObjs and
		// SupportNumberOfChanges are always present as Boolean values.
		putVersionInfo(devinfElt,devinf,"");

		// initialize datastores and ctcaps to fill them in later
		Map datastores = new HashMap();
		// Both maps are stored before the loop and filled in place, so DataStore and CTCap are
		// present in every result, even when empty.
		devinf.put(Tags.DATASTORE,datastores);

		Map ctcaps = new HashMap();
		devinf.put(Tags.CTCAP,ctcaps);

		// keep this separate so we don't create it unless there is Ext data
		Map exts = null;

		// for each of the sub elements
		Element e;
		String tag;
		// Only direct children are examined; text and other non-element nodes between them are
		// skipped.
		for (Node n = devinfElt.getFirstChild();n != null;n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				e = (Element)n;
				tag = e.getLocalName();

				// create a datastore as a Map entry in datastores
				if (tag.equals(Tags.DATASTORE)) {
					// Datastores are keyed by their SourceRef, and their nested CTCaps go into the
					// shared ctcaps map rather than into the datastore.
					parseDataStore(e,datastores,ctcaps,devinfElt);
				}
				// put properties into ctcaps
				else if (tag.equals(Tags.CTCAP)) {
					// A top-level CTCap starts with no CTType or property in context; its own
					// CTType child sets them.
					parseCTCap(e,ctcaps,devinfElt,null,null);
				}
				// create an ext in exts
				else if (tag.equals(Tags.EXT)) {
					// Created on the first Ext only, so the Ext key is absent when the element has
					// no Ext children.
					if (exts == null) {
						exts = new HashMap();
						devinf.put(Tags.EXT,exts);
					}
					parseExt(e,exts);
				}
				// put any top level text elements into devinf as tag -> contents
				else if (e.getFirstChild() != null &&
				         e.getFirstChild().getNodeType() == Node.TEXT_NODE) {
					// Runs after putVersionInfo, so a tag such as Man is written again here with
					// its own contents; elements whose first child is not text, such as empty flag
					// elements, add nothing at this step.
					devinf.put(tag,XML.getXMLContents(e));
				}
			}
		}

		return devinf;
	}

	/**
	 * Get the version information elements.
	 */
	private static void putVersionInfo (Element devinfElt, Map devinfData, String prefix) {

		// Each name's contents are stored under prefix plus the name, and only when found; a
		// missing FwV, for example, leaves no FwV key at all.
		String [] info =
			{Tags.VERDTD, Tags.MAN, Tags.MOD, Tags.OEM, Tags.FWV, Tags.SWV, Tags.HWV, Tags.DEVID, Tags.DEVTYP};

		String value;
		for (int i=0;i < info.length;++i) {
			value = XML.getXMLContents(devinfElt,info[i]);
			// With prefix "DevInf/", as parseCTCap passes, a Man value is stored under the key
			// "DevInf/Man".
			if (value != null)
				devinfData.put(prefix + info[i],value);
		}

		String [] flags = {Tags.UTC, Tags.SUPPORTLARGEOBJS, Tags.SUPPORTNUMBEROFCHANGES};

		// Flags are presence tests and always written, so a flag key is never missing: TRUE when
		// the element exists, FALSE otherwise.
		for (int i=0;i < flags.length;++i) {
			if (XML.getXMLElement(devinfElt,flags[i]) != null)
				devinfData.put(prefix + flags[i],Boolean.TRUE);
			else
				devinfData.put(prefix + flags[i],Boolean.FALSE);
		}
	}

	/**
	 * Parse a DataStore.
	 */
	private static void parseDataStore (Element dsElt, Map datastores, Map ctcaps, Element devinfElt) {
		// A DataStore without SourceRef text is dropped. A later DataStore with the same SourceRef
		// replaces the earlier map in datastores.
		String sourceref = XML.getXMLContents(dsElt,Tags.SOURCEREF);
		if (sourceref == null)
			return;

		Map ds = new HashMap();
		datastores.put(sourceref,ds);

		ds.put(Tags.SOURCEREF,sourceref);
		String value;
		value = XML.getXMLContents(dsElt,Tags.DISPLAYNAME);
		if (value != null)
			ds.put(Tags.DISPLAYNAME,value);

		value = XML.getXMLContents(dsElt,Tags.MAXGUIDSIZE);
		if (value != null)
			ds.put(Tags.MAXGUIDSIZE,value);

		Map<String, String> mapRxPref = new HashMap<>();
		// RxPref and TxPref maps are always stored with both keys, whose values are null when the
		// element or its child is missing.
		mapRxPref.put (Tags.CTTYPE, XML.getXMLContents(dsElt,Tags.RXPREF,Tags.CTTYPE));
		mapRxPref.put (Tags.VERCT,  XML.getXMLContents(dsElt,Tags.RXPREF,Tags.VERCT));
		ds.put(Tags.RXPREF, mapRxPref);

		Map<String, String> mapTxPref = new HashMap<>();
		mapTxPref.put (Tags.CTTYPE, XML.getXMLContents(dsElt,Tags.TXPREF,Tags.CTTYPE));
		mapTxPref.put (Tags.VERCT,  XML.getXMLContents(dsElt,Tags.TXPREF,Tags.VERCT));
		ds.put(Tags.TXPREF, mapTxPref);

		// Rx and Tx hold CTType/VerCT maps in sets; HashMap equality compares contents, so two Rx
		// elements with the same pair collapse into one entry. Both sets are stored even when
		// empty.
		Set<Map<String, String>> rx = new HashSet<>();
		Set<Map<String, String>> tx = new HashSet<>();
		Element e;
		String tag;
		ds.put(Tags.RX, rx);
		ds.put(Tags.TX, tx);

		for (Node n = dsElt.getFirstChild();n != null;n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				e = (Element)n;
				tag = e.getLocalName();
				if (tag.equals(Tags.RX)) {
					Map<String, String> mapRx = new HashMap<>();
					mapRx.put (Tags.CTTYPE, XML.getXMLContents(e,Tags.CTTYPE));
					mapRx.put (Tags.VERCT,  XML.getXMLContents(e,Tags.VERCT));
					rx.add(mapRx);
				}
				else if (tag.equals(Tags.TX)) {
					Map<String, String> mapTx = new HashMap<>();
					mapTx.put (Tags.CTTYPE, XML.getXMLContents(e,Tags.CTTYPE));
					mapTx.put (Tags.VERCT,  XML.getXMLContents(e,Tags.VERCT));
					tx.add(mapTx);
				}

				else if (tag.equals(Tags.CTCAP)) {
					// Merged into the shared ctcaps map by CTType, so the capability is not tied
					// to this datastore; a CTType already seen elsewhere is extended rather than
					// replaced.
					parseCTCap(e,ctcaps,devinfElt,null,null);
				}
			}
		}

		// SharedMem, MaxMem and MaxID keys appear only when DSMem exists; within it SharedMem is a
		// presence flag and the other two are strings.
		Element dsmem = XML.getXMLElement(dsElt,Tags.DSMEM);
		if (dsmem != null) {
			if (XML.getXMLElement(dsmem,Tags.SHAREDMEM) != null)
				ds.put(Tags.SHAREDMEM,Boolean.TRUE);
			else
				ds.put(Tags.SHAREDMEM,Boolean.FALSE);

			value = XML.getXMLContents(dsmem,Tags.MAXMEM);
			if (value != null)
				ds.put(Tags.MAXMEM,value);

			value = XML.getXMLContents(dsmem,Tags.MAXID);
			if (value != null)
				ds.put(Tags.MAXID,value);
		}

		// The SyncCap set exists only when the element does, so a missing key and an empty set
		// mean different things. Each SyncType's text, such as "2", is added once.
		Element synccap = XML.getXMLElement(dsElt,Tags.SYNCCAP);
		if (synccap != null) {
			String synctype;

			Set synccaps = new HashSet();
			ds.put(Tags.SYNCCAP,synccaps);
			for (Node n = synccap.getFirstChild();n != null;n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					e = (Element)n;
					tag = e.getLocalName();

					if (tag.equals(Tags.SYNCTYPE)) {
						synctype = XML.getXMLContents(e);
						if (synctype != null)
							synccaps.add(synctype);
					}
				}
			}
		}

		// Always written, as a presence flag.
		if (XML.getXMLElement(dsElt,Tags.SUPPORTHIERARCHICALSYNC) != null)
			ds.put(Tags.SUPPORTHIERARCHICALSYNC,Boolean.TRUE);
		else
			ds.put(Tags.SUPPORTHIERARCHICALSYNC,Boolean.FALSE);
	}

    /**
     * Fills ctcaps as CTType to a map holding "DevInf/"-prefixed version info, a FieldLevel flag
     * and PropName to a property map. A property map holds a ValEnum set, DataType, MaxSize, Size
     * and DisplayName strings, and ParamName to parameter maps of the same shape. currentCTType
     * and currentPropName carry the context: in a flat layout they change as siblings are read,
     * while Property and PropParam recurse with the current context, and changes made inside a
     * recursion do not come back to the caller. Tags not handled below are ignored.
     */
    private static void parseCTCap(Element ctcapElt, Map ctcaps, Element devinfElt, Map currentCTType,
                                   Map currentPropName) {
        Map currentParamName = null;
        Element e;
        String tag;

        for (Node n = ctcapElt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
                tag = e.getLocalName();

                // Elements with no local name are skipped, which keeps the equals calls below from
                // failing on them.
                if (tag == null) {
                    continue;
                }

                if (tag.equals(Tags.CTTYPE)) {
                    String cttype = XML.getXMLContents(e);
                    if (cttype == null)
                        continue;
                    // An existing entry is reused, so a CTType that appears again merges its
                    // properties into the same map.
                    currentCTType = (Map) ctcaps.get(cttype);
                    if (currentCTType == null) {
                        currentCTType = new HashMap();
                        ctcaps.put(cttype, currentCTType);
                    }
                    // A new CTType clears property and parameter context, so values that come
                    // before the next PropName are skipped.
                    currentPropName = currentParamName = null;
                    // Version info is copied under the "DevInf/" prefix each time the CTType
                    // appears, keeping it apart from property names in the same map.
                    putVersionInfo(devinfElt, currentCTType, "DevInf/");
                    currentPropName = null;

                } else if (tag.equals(Tags.PROPNAME)) {
                    // A PropName with no CTType before it is ignored.
                    if (currentCTType == null)
                        continue;
                    String propname = XML.getXMLContents(e);
                    if (propname == null)
                        continue;
                    currentPropName = (Map) currentCTType.get(propname);
                    if (currentPropName == null) {
                        currentPropName = new HashMap();
                        currentCTType.put(propname, currentPropName);
                    }
                    // A new property resets the parameter, so the ValEnum and value tags that
                    // follow attach to the property until a ParamName appears.
                    currentParamName = null;

                } else if (tag.equals(Tags.PARAMNAME)) {
                    if (currentCTType == null || currentPropName == null)
                        continue;
                    String paramname = XML.getXMLContents(e);
                    if (paramname == null)
                        continue;
                    // Parameters sit in a nested map under the ParamName key of their property,
                    // one map per parameter name, reused if the name repeats.
                    Map paramnames = (Map) currentPropName.get(Tags.PARAMNAME);
                    if (paramnames == null) {
                        paramnames = new HashMap();
                        currentPropName.put(Tags.PARAMNAME, paramnames);
                    }
                    currentParamName = (Map) paramnames.get(paramname);
                    if (currentParamName == null) {
                        currentParamName = new HashMap();
                        paramnames.put(paramname, currentParamName);
                    }

                } else if (tag.equals(Tags.VALENUM)) {
                    if (currentCTType == null || currentPropName == null)
                        continue;
                    // Values go to the current parameter if one exists, else to the property. For
                    // the flat sequence CTType text/vcard, PropName TEL, ValEnum HOME, ParamName
                    // TYPE, ValEnum WORK, HOME lands in TEL's set and WORK in TYPE's set.
                    Map current = currentParamName;
                    if (current == null)
                        current = currentPropName;
                    String valenum = XML.getXMLContents(e);
                    if (valenum == null)
                        continue;
                    Set valenums = (Set) current.get(Tags.VALENUM);
                    if (valenums == null) {
                        valenums = new HashSet();
                        current.put(Tags.VALENUM, valenums);
                    }
                    // A set, so a repeated ValEnum is kept once.
                    valenums.add(valenum);

                } else if (tag.equals(Tags.DATATYPE) ||
                        tag.equals(Tags.MAXSIZE) ||
                        tag.equals(Tags.SIZE) ||
                        tag.equals(Tags.DISPLAYNAME)) {

                    if (currentCTType == null || currentPropName == null)
                        continue;
                    Map current = currentParamName;
                    if (current == null)
                        current = currentPropName;
                    String value = XML.getXMLContents(e);
                    if (value == null)
                        continue;
                    // Stored under the tag name itself; if the same tag repeats for one target,
                    // the last value wins.
                    current.put(tag, value);

                } else if (tag.equals(Tags.PROPERTY)) {
                    // Recurses into the Property's children with the current CTType; the PropName
                    // found inside sets the property only for that Property's own children.
                    parseCTCap(e, ctcaps, devinfElt, currentCTType, currentPropName);

                } else if (tag.equals(Tags.PROPPARAM)) {
                    // Recurses with the property set by the enclosing PropName, so for
                    // Property{PropName TEL, PropParam{ParamName TYPE, ValEnum WORK}} WORK ends in
                    // TEL's ParamName map under TYPE. This relies on PropName coming before
                    // PropParam.
                    parseCTCap(e, ctcaps, devinfElt, currentCTType, currentPropName);

                } else if (tag.equals(Tags.FIELDLEVEL)) {
                    // Marks the CTType in context as supporting field-level changes.
                    currentCTType.put(Tags.FIELDLEVEL, Boolean.TRUE);

                }
            }
        }
    }

	/**
	 * Parse an Ext.
	 */
	private static void parseExt (Element extElt, Map exts) {
		// An Ext without XNam text is dropped; a later Ext with the same XNam replaces the earlier
		// value set.
		String xnam = XML.getXMLContents(extElt,Tags.XNAM);
		if (xnam == null)
			return;

		// XVal strings are gathered in a set, so repeated values are kept once and an Ext without
		// XVal maps to an empty set.
		Set xvals = new HashSet();
		exts.put(xnam,xvals);

		Element e;
		String tag;

		for (Node n = extElt.getFirstChild();n != null;n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				e = (Element)n;
				tag = e.getLocalName();
				if (tag.equals(Tags.XVAL)) {
					String xval = XML.getXMLContents(e);
					if (xval != null)
						xvals.add(xval);
				}
			}
		}
	}

	/**
	 * Reduce a URI to its last path segment, prefixed with "./".
	 *
	 * @param uri the LocURI to canonicalize, may be null
	 *
	 * @return constructed URI, or null if uri is null.
	 */
	private static String canonicalizeDevInfLocURI(String uri){
		// Null passes through, which makes every is*LocURI check below return false because
		// equals(null) is false.
		if (uri == null)
			return null;

		int lastSlash = uri.lastIndexOf('/');
		// Only a slash past index 0 cuts the URI. For example "a/b/devinf12" gives "./devinf12",
		// "./devinf11" stays "./devinf11", "devinf10" has no slash and becomes "./devinf10", and
		// "/devinf11" keeps its leading slash and becomes ".//devinf11".
		if (lastSlash > 0) {
			uri = uri.substring(lastSlash+1);
		}
		uri = "./" + uri;
		return uri;
	}

	/**
	 * Test if a LocURI is a DevInf LocURI.
	 */
	public static boolean isDevInfLocURI(String uri) {
		// Matches any of the three versions after the same reduction, so a full path ending in
		// devinf11 counts.
		String canonicalUri = canonicalizeDevInfLocURI(uri);
		return (LOCURI10.equals(canonicalUri) ||
		 		LOCURI11.equals(canonicalUri) ||
		 		LOCURI12.equals(canonicalUri));
	}

	/**
	 * Each version check applies the same reduction and then matches exactly one LocURI.
	 */
	public static boolean isDevInf10LocURI(String uri){
		return (LOCURI10.equals(canonicalizeDevInfLocURI(uri)));
	}

	public static boolean isDevInf11LocURI(String uri) {
		uri = canonicalizeDevInfLocURI(uri);
		return LOCURI11.equals(uri);
	}

	public static boolean isDevInf12LocURI(String uri) {
		uri = canonicalizeDevInfLocURI(uri);
		return LOCURI12.equals(uri);
	}

	/**
	 * Compares the raw URI with no reduction. For example "./devinf12" gives VER12, but "devinf12"
	 * or "a/devinf12" falls through to VER11.
	 */
	public static int getVer(String uri) {
		if (LOCURI10.equals(uri)) { return VER10; }
		if (LOCURI11.equals(uri)) { return VER11; }
		if (LOCURI12.equals(uri)) { return VER12; }
		return VER11; // default to DevInf 1.1
	}

	/**
	 * Builds a Property element under the given CTCap in the DevInf namespace and gives it a
	 * PropName child holding propName. The Property is returned so callers can add DataType,
	 * ValEnum or other children.
	 */
	public static Element makeProperty(Element ctcapElt, String propName){
		Element eProperty = DTD.makeSubelement(ctcapElt, DevInfDTD.Tags.PROPERTY, DevInfDTD.URN_DEVINF);
		DTD.makeSubelement(eProperty, DevInfDTD.Tags.PROPNAME, DevInfDTD.URN_DEVINF, propName);
		return eProperty;
	}
}
