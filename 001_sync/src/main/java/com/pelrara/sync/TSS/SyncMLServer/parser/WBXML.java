package com.pelrara.sync.TSS.SyncMLServer.parser;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wireless Based XML Representation.
 * <p>A codec for converting back and forth between
 * w3c.dom.Document objects and the WBXML binary representation
 * of XML documents.</p>
 * <p>Subclasses provide the code pages for specific document types.</p>
 */
public abstract class WBXML {
	
	/** WBXML Version 2 */
	public static final byte VERSION = 0x02;
	/** WBXML Version 2 */
	public static final byte VERSION1_2 = 0x02;
	/** WBXML Version 3 */
	public static final byte VERSION1_3 = 0x03;

	/** switch page (codepage) */
	public static final byte TOKEN_SWITCH_PAGE = 0;
	/** end tag token */
	public static final byte TOKEN_END = 1;
	public static final byte TOKEN_ENTITY = 2;
	/** inline string */
	public static final byte TOKEN_STR_I = 3;
	/** element in string table */
	public static final byte TOKEN_LITERAL = 4;
	public static final byte TOKEN_EXT_I_0 = 0x40;
	public static final byte TOKEN_EXT_I_1 = 0x41;
	public static final byte TOKEN_EXT_I_2 = 0x42;
	public static final byte TOKEN_PI = 0x43;
	/** obsolete literal */
	public static final byte TOKEN_LITERAL_C = 0x44;
	public static final byte TOKEN_EXT_T_0 = (byte)0x80;
	public static final byte TOKEN_EXT_T_1 = (byte)0x81;
	public static final byte TOKEN_EXT_T_2 = (byte)0x82;
	/** string table entry */
	public static final byte TOKEN_STR_T = (byte)0x83;
	/** obsolete literal */
	public static final byte TOKEN_LITERAL_A = (byte)0x84;
	public static final byte TOKEN_EXT_0 = (byte)0xc0;
	public static final byte TOKEN_EXT_1 = (byte)0xc1;
	public static final byte TOKEN_EXT_2 = (byte)0xc2;
	/** opaque data */
	public static final byte TOKEN_OPAQUE = (byte)0xc3;
	public static final byte TOKEN_LITERAL_AC = (byte)0xc4;	
	/** has attributes */
	public static final byte FLAG_ATTRIBUTES = (byte)0x80;
	/** has children */
	public static final byte FLAG_CONTENT    = (byte)0x40;
	/** bit mask to isolate just the flags bits */
	public static final byte FLAG_MASK       = (byte)(FLAG_CONTENT | FLAG_ATTRIBUTES);

	private static final Map<Comparable<?>,WBXML> documentTypes = new HashMap<Comparable<?>,WBXML>();

	/**
	 * register the receiver as the codec for its
	 * public ID and public identifiers.
	 */
	protected void init () throws Exception {
		int publicID = publicID();
		// IDs 0 and 1 are not registered: 0 means the identifier is in the string table and 1
		// means unknown, so neither names a single document type. A later registration for the
		// same key replaces the earlier one.
		if (publicID > WBXML.TOKEN_END) {
			// The ID is autoboxed to an Integer, matching the Integer key built in decode.
			WBXML.documentTypes.put (publicID(), this);
		}
		String [] publicIdentifiers = publicIdentifiers();
		// Each accepted identifier is registered, so a document naming any of them maps to this
		// codec.
		for (int i=0; i<publicIdentifiers.length; ++i) {
			WBXML.documentTypes.put (publicIdentifiers [i], this);
		}
	}

	/**
	 * integer code point registered with the OMA
	 * @return 0x01 for unknown, or 0 to encode
	 * publicIdentifier() through the string table
	 */
	abstract public int publicID ();
	
	/**
	 * formal public identifier (FPI) of the document type.
	 */
	abstract public String publicIdentifier ();
	
	/**
	 * all formal public identifiers (FPI) accepted for the document type.
	 */
	public String [] publicIdentifiers () {
		return new String [] {publicIdentifier()};
	}
	
	/**
	 * @param codePage code page number
	 * @return the named code page, or null if no such code page
	 */
	abstract protected WBXMLCodePage getCodePage (byte codePage);
	
	/**
	 * @param element element name, without prefix
	 * @param namespaceURI namespace URI for the element name
	 * @param currentNameSpaces namespace URI's represented by currentCode Page
	 * @param preferredNameSpaces preferred namespace URI's
	 * @return the code page holding the named element or null if no such page.
	 */
	abstract protected WBXMLCodePage getCodePage(
		String element,
		String namespaceURI,
		List<String> currentNameSpaces,
		List<String> preferredNameSpaces);

	/**
	 * figure out the IANA encoding name of a MIBenum value.
	 * @param MIBenum a mibenum value from the IANA MIBenum registry
	 * @return the IANA MIME encoding name of the mibenum
	 * @throws UnsupportedEncodingException if the MIBenum is unrecognized or not supported
	 */
	public static String getEncoding (int MIBenum) throws UnsupportedEncodingException {
		String encoding = MIBEnum.name (MIBenum);
		if (null != encoding) {
			return encoding;
		}
		throw new UnsupportedEncodingException ("Unknown MIBenum: "+MIBenum);
	}

	/**
	 * encode a document.
	 * @param doc document to encode
	 * @param wbxmlVersion WBXML version number to encode
	 * @param charset character set for any text data
	 * @param preferredNameSpaces preferred namespace URI's
	 * @return WBXML encoding of the document
	 */
	public byte [] encode (Document doc, byte wbxmlVersion, int charset, List<String> preferredNameSpaces) {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		try {
			encode (doc, out, wbxmlVersion, charset, preferredNameSpaces);
		} catch (IOException ex) {
			// ByteArrayOutputStream does not throw, so this mostly carries an
			// UnsupportedEncodingException from an unrecognized charset MIBenum.
			throw new RuntimeException (ex);
		}
		return out.toByteArray ();
	}
	
	/**
	 * encode a document as WBXML.
	 * @param doc document to encode
	 * @param out where to write the encoded document
	 */
	public void encode (Document doc, OutputStream out) throws IOException {
		encode (doc, out, WBXML.VERSION1_2);
	}
	
	/**
	 * encode a document as WBXML, with UTF-8 (MIBenum 106) text.
	 * @param doc document to encode
	 * @param out where to write the encoded document
	 * @param wbxmlVersion WBXML version number to encode
	 */
	public void encode (Document doc, OutputStream out, byte wbxmlVersion) throws IOException {
		encode (doc, out, wbxmlVersion, 106, null);
	}
	
	/**
	 * encode a document as WBXML, with UTF-8 (MIBenum 106) text.
	 * @param doc document to encode
	 * @param out where to write the encoded document
	 * @param wbxmlVersion WBXML version number to encode
	 * @param preferredNameSpaces preferred namespace URI's
	 */
	public void encode (
		Document doc,
		OutputStream out,
		byte wbxmlVersion,
		List<String> preferredNameSpaces) throws IOException {
		encode (doc, out, wbxmlVersion, 106, preferredNameSpaces);
	}
	
	/**
	 * encode a document as WBXML.
	 * @param doc document to encode
	 * @param out where to write the encoded document
	 * @param wbxmlVersion WBXML version number to encode
	 * @param charset character set for any text data
	 * @param preferredNameSpaces preferred namespace URI's
	 */
	public void encode (Document doc, OutputStream out, byte wbxmlVersion, int charset, List<String> preferredNameSpaces) throws IOException {
		Encoder encoder = makeEncoder (out, wbxmlVersion, charset, preferredNameSpaces);
		encoder.encodeDocument (doc);
	}
	
	/**
	 * Subclasses override this to supply an Encoder with their own text or element handling.
	 */
	protected Encoder makeEncoder (OutputStream out, byte wbxmlVersion, int charset, List<String> preferredNameSpaces) {
		return new Encoder (out, wbxmlVersion, charset, preferredNameSpaces);
	}
		
	/**
	 * WBXML encoder.
	 * Encodes an XML DOM Document using the encoding rules
	 * of the enclosing class.
	 */
	protected class Encoder {
		private OutputStream out;
		private final byte wbxmlVersion;
	    private final int mibEnum;
		private byte currentCodePage;
		private final List<String> currentNameSpaces = new ArrayList<String>();
		private final List<String> preferredNameSpaces;
		private WBXMLCodePage codePage;
		private ByteArrayOutputStream stringTable;
		private Map<String,Integer> stringTableIndexes;
		
        /**
         * create an encoder
         * @param out where to encode the document
         * @param wbxmlVersion WBXML version number to encode
         * @param charset character set for any text data
         * @param _preferredNameSpace preferred namespace URI's
         */
		protected Encoder (OutputStream out, byte wbxmlVersion, int charset, List<String> _preferredNameSpace) {
			if (wbxmlVersion != VERSION1_2 && wbxmlVersion != VERSION1_3) {
				throw new IllegalArgumentException ("Unknown WBXML version:"+wbxmlVersion);
			}
			this.out = out;
			this.wbxmlVersion = wbxmlVersion;
			this.mibEnum = charset;
			this.currentCodePage = 0;
			// Encoding always starts on code page 0, whose namespace forms the base of the
			// namespace stack. getCodePage(0) must not return null.
			this.codePage = getCodePage (currentCodePage);
			this.currentNameSpaces.add (codePage.getNamespaceURI());
			this.preferredNameSpaces = _preferredNameSpace;
		}
		
        /**
         * @return the encoding charset mibenum for the encoded document.
         * This method is provided so that subclasses can choose an
         * encoding style dynamically based on the document being encoded.
         */
        protected int encodingCharsetMIBenum () {
			return this.mibEnum;
		}

        /**
         * @return the encoding charset for the encoded document.
         */
		private String getEncodingCharset () throws UnsupportedEncodingException {
			return getEncoding (encodingCharsetMIBenum());
		}

		/**
		 * encode a document.
		 */
		public void encodeDocument (Document document) throws IOException {
			// The string table must be written, with its length, before the body, but it is only
			// complete once the body is encoded. So header and body go to separate buffers and are
			// joined at the end.
			final OutputStream realOut = this.out;
			final ByteArrayOutputStream documentHeader = new ByteArrayOutputStream ();
			this.stringTable = new ByteArrayOutputStream ();
			this.stringTableIndexes = new HashMap<String,Integer> ();
			final ByteArrayOutputStream documentBody = new ByteArrayOutputStream ();

			/*
			 * encode the document to get the string table;
			 * we'll add it to the document at the end.
			 */
			this.out = documentHeader;
            out.write (this.wbxmlVersion);
			final int publicID = WBXML.this.publicID();
            // With publicID 0 the identifier is written as 0 followed by its string table offset.
            // The table was just reset, so that offset is 0.
            if (publicID > 0) {
	            encodeMultibyteInt (WBXML.this.publicID(), this.out);
            } else {
            	/*
            	 * if the document handler doesn't have an agreed upon
            	 * index then we need to use one big string
                 */
                out.write (0);
                encodeMultibyteInt (addToStringTable (WBXML.this.publicIdentifier()), this.out);
            }

			encodeMultibyteInt (encodingCharsetMIBenum(), out);
			this.out = documentBody;
			encode (document);
			/*
			 * Now write out the real document
			 */
			this.out = realOut;
			documentHeader.writeTo (this.out);
			encodeMultibyteInt (this.stringTable.size(), this.out);
			this.stringTable.writeTo (this.out);
			documentBody.writeTo (this.out);
		}

        /**
         * encode a node of a document.
         * This method recursively decends the node
         * structure of the document.
         * This method is provided so that subclasses may
         * choose to override encoding of specific points within
         * a document DOM.
         */
		public void encode (Node node) throws IOException {
			if (node == null) return;

			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
				{
					NamedNodeMap attributes;
          			NodeList     children;
          			boolean      hasAttributes, hasChildren;

					// Nodes created without namespace support have no local name, so the node name
					// is used instead.
					final String nodeName = node.getLocalName();
					String element = nodeName == null ? node.getNodeName() : nodeName;
					final WBXMLCodePage cp = codePage;
					// When no page holds the element, it stays on the enclosing element's page.
					codePage = getCodePage (element, node.getNamespaceURI(), currentNameSpaces, preferredNameSpaces);
					if (null == codePage) {
						codePage = cp;
					}
					
					/*
					 * if the code page changes
					 * then switch it out
					 */
					if (null != codePage && this.currentCodePage != codePage.getCodePage()) {
						this.currentCodePage = codePage.getCodePage();
						int nsSize = currentNameSpaces.size();
						if (1 < nsSize) {
							if (codePage.getNamespaceURI ().equals (currentNameSpaces.get (nsSize-2))) {
								currentNameSpaces.remove (nsSize-1);
							} else {
								currentNameSpaces.add (codePage.getNamespaceURI ());
							}
						} else {
							currentNameSpaces.add (codePage.getNamespaceURI ());
						}
						this.out.write (WBXML.TOKEN_SWITCH_PAGE);
						this.out.write (this.currentCodePage);
					}
					attributes    = node.getAttributes();
          			hasAttributes = attributes != null && attributes.getLength () > 0;
          			// A lone xmlns attribute is dropped by the attribute case below. It must not
          			// set FLAG_ATTRIBUTES, or an empty attribute list closed by END would be
          			// written.
          			hasAttributes = null == attributes || attributes.getLength () != 1 || !attributes.item (0).getNodeName ().equals ("xmlns") ? hasAttributes : false;
          			children      = node.getChildNodes ();
          			hasChildren   = children != null && children.getLength() > 0;

					// unknown tag codes are written as LITERAL with the name in the string table
					byte tag = null == codePage ? 0 : codePage.getEncoding(element);
					// Codes 0 to 4 are the global tokens (SWITCH_PAGE, END, ENTITY, STR_I,
					// LITERAL), and codes above 63 would clash with the flag bits, so such tags
					// fall back to LITERAL.
					if (tag < 5 || tag > 63) {
						tag = WBXML.TOKEN_LITERAL;
					}
					if (hasAttributes) {
						tag |= WBXML.FLAG_ATTRIBUTES;
					}
					if (hasChildren) {
						tag |= WBXML.FLAG_CONTENT;
					}
					this.out.write (tag);
					// This is tested after the flags are set, so the flag bits are masked off. For
					// example, LITERAL with content is written as 0x44 and still gets its string
					// table index.
					if ((tag & 0x3f) == WBXML.TOKEN_LITERAL) {
						encodeLiteralElement (element);
					}
					if (hasAttributes && null != attributes) {
						for (int i=0; i<attributes.getLength(); ++i) {
							encode (attributes.item (i));
						}
						// The attribute list is closed with END before any content.
						this.out.write (WBXML.TOKEN_END);
					}
					if (hasChildren) {
						encodeElementChildren (element, (Element)node, children);
						this.out.write (WBXML.TOKEN_END);
					}
					// Only the element's page is restored. currentCodePage keeps the last page
					// written to the stream, which is the page the decoder will still be on, so
					// the next element switches only if it needs a different page.
					codePage = cp;
					return;
				} /* end case ELEMENT_NODE */
	
				case Node.ATTRIBUTE_NODE:
					String nodeName = node.getNodeName ();
					if (nodeName.equals ("xmlns")) {
						return;
					}
					throw new RuntimeException ("FIXME: attributes not implemented");
	
				case Node.TEXT_NODE: /* deliberately overlap with Node.CDATA_SECTION_NODE */
				case Node.CDATA_SECTION_NODE:
					encodeText (node);
					return;
	
				case Node.ENTITY_REFERENCE_NODE:
					throw new RuntimeException ("FIXME: ENTITY_REFERENCE_NODE not implemented");
	
				case Node.ENTITY_NODE:
					throw new RuntimeException ("FIXME: ENTITY_NODE not implemented");
	
				case Node.PROCESSING_INSTRUCTION_NODE:
					throw new RuntimeException ("FIXME: PROCESSING_INSTRUCTION_NODE not implemented");
		
				case Node.COMMENT_NODE:
					/* ignore */
					return;
				
				case Node.DOCUMENT_NODE:
				NodeList children = node.getChildNodes();
				for (int i=0; i<children.getLength(); ++i) {
					encode (children.item (i));
				}
				return;
	
				case Node.DOCUMENT_TYPE_NODE:
					/* ignore */
					return;
	
				case Node.DOCUMENT_FRAGMENT_NODE:
					throw new RuntimeException ("DOCUMENT_FRAGMENT_NODE not handled");
	
				case Node.NOTATION_NODE:
					/* ignore */
					return;	
			}
		}
		
        /**
         * @param elementName tag name of the DOM element being encoded
         * @param element element being encoded
         * @param children child nodes of the element being encoded
         */
		protected void encodeElementChildren (String elementName, Element element, NodeList children) throws IOException {
			for (int i=0; i<children.getLength(); ++i) {
				encode (children.item (i));
			}
		}
		
		/**
		 * encode a text node.
		 * This method is provided so subclasses can
		 * choose to encode element data as OPAQUE based
		 * on context or content.
		 */
		protected void encodeText (Node text) throws IOException {
			encodeText (text.getNodeValue(), text.getParentNode());
		}
		
		/**
		 * encode an element's text content.
		 * This method is provided so subclasses can
		 * choose to encode element data as OPAQUE based
		 * on context or content.
		 */
		protected void encodeText (String text, Node parent) throws IOException {
			if (text == null) return;
			encodeInlineString (text);
		}
		
		protected int getStringTableIndex (String string) {
			Integer answer = this.stringTableIndexes.get (string);
			if (null == answer) {
				// -1 marks a string not yet in the table; valid indexes are byte offsets of 0 or
				// more.
				return -1;
			}
			return answer.intValue();
		}
		
		protected int addToStringTable (String string) throws IOException {
			
			// string table entries must be 0-terminated
			String string0 = string;
			// A terminator is appended only if none is present. The index is stored under the
			// unterminated string, so lookups use the plain name.
			if (string0.indexOf('\0') < 0) {
				string0 += '\0';
			}

			int index = addToStringTable (string0.getBytes (getEncodingCharset()));
			this.stringTableIndexes.put (string, index);
			return index;
		}
		
		protected int addToStringTable (byte [] bytes) throws IOException {
			// Indexes are byte offsets into the table, which is what string table references
			// carry.
			int index = this.stringTable.size ();
			this.stringTable.write (bytes);
			return index;
		}
		
		protected void encodeLiteralElement (String element) throws IOException {
			int index = this.getStringTableIndex(element);
			if (index < 0) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.parser", "WBXML$Encoder", "encodeLiteralElement", 441, 
									0, "adding element " + element + " to the string literal table - possible WBXML error");
				}
				index = addToStringTable (element);
			}
			encodeMultibyteInt (index, this.out);
	     }
	
       /**
        * write an inline string, dropping any embedded 0 bytes.
        */
       protected void encodeInlineString (byte [] bytes) throws IOException {
           this.out.write (WBXML.TOKEN_STR_I);
		   int j = 0;
		   for (int i=0; i<bytes.length; ++i) {
			   // A 0 byte would end the inline string early, so embedded 0 bytes are skipped. For
			   // example, 'a',0,'b' is written as STR_I 'a' 'b' 0.
			   if (0 == bytes[i]) {
				   if (j < i) {
					   this.out.write (bytes, j, i-j);
				   }
				   j = i+1;
			   }
		   }
		   if (j < bytes.length) {
			   this.out.write (bytes, j, bytes.length-j);
		   }
           this.out.write (0);
        }
        
        protected void encodeInlineString (String string) throws IOException {
			byte [] bytes = string.getBytes (getEncodingCharset());
			encodeInlineString (bytes);
		}
    
        protected void encodeOpaqueData (byte [] bytes) throws IOException {
            this.out.write (WBXML.TOKEN_OPAQUE);
            encodeMultibyteInt (bytes.length, this.out);
            this.out.write (bytes);
        }
    }
    
    /**
     * WBXML Document
     */
    public static class WBXMLDocument {
        /** XML Document */
        public Document document;
        /** WBXML version code */
        public byte wbxmlVersion;
        /** public identifier code, if any */
        public int publicIDcode;
        /** public identifier code or string */
        public Object publicID;
        /** character set encoding */     
        public int mibenum;
    }

    /**
     * decode a stream of bytes into an XML document.
     * @param in stream of bytes to decode
     * @return decoded XML document
     */
    public Document decode (InputStream in) throws Exception {
        return decode (in, null, this).document;
    }

    /**
     * decode an array of bytes into an XML document.
     * @param bytes array of bytes to decode
     * @return decoded XML document
     */
    public Document decode (byte [] bytes) throws Exception {
        return decode (new ByteArrayInputStream (bytes), null, this).document;
    }

    public Document decode (byte [] bytes, int offset, int length) throws Exception {
        return decode (new ByteArrayInputStream (bytes, offset, length), null, this).document;
    }

    /**
     * decode a stream of bytes into an XML document.
     * @param in stream of bytes to decode
     * @param defaultWBXML decoder to use if one can't be otherwise figured
     * @return decoded document and metadata
     */
    public static WBXMLDocument decode (InputStream in, WBXML defaultWBXML) throws Exception {
        return decode (in, null, defaultWBXML);
    }

    /**
     * decode a stream of bytes into an XML document.
     * @param in stream of bytes to decode
     * @param dom dom implementation used to create the decoded document
     * @param defaultWBXML decoder to use if one can't be otherwise figured
     * @return decoded document and metadata
     */
    public static WBXMLDocument decode (InputStream in, DOMImplementation dom, WBXML defaultWBXML) throws Exception {
        WBXMLDocument document = new WBXMLDocument ();
        byte wbxmlVersion = (byte) in.read();
        // End of stream reads -1, which casts to 0xFF and is rejected here.
        if (wbxmlVersion != WBXML.VERSION && wbxmlVersion != WBXML.VERSION1_2 && wbxmlVersion != WBXML.VERSION1_3) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.parser", "WBXML", "decode", 529,
								 0, "Unrecognized WBXML version:"+wbxmlVersion);
			}
            throw new Exception("Unrecognized WBXML version:"+wbxmlVersion);
        }
        
		int publicID               = decodeMultibyteInt (in);
		int publicIdentifierIndex  = 0;
		
		// public ID 0 means the identifier is a string table reference
		if (publicID == 0) publicIdentifierIndex  = decodeMultibyteInt (in);

        int MIBenum = decodeMultibyteInt (in);
        int stringTableLength = decodeMultibyteInt (in);
        if (stringTableLength < 0) {
            throw new Exception ("invalid string table length:"+stringTableLength);
        }
        byte[] stringTable = readBytes (in, stringTableLength);
        // readBytes returns fewer bytes when the stream ends early.
        if (stringTableLength != stringTable.length) {
            throw new Exception ("unexpected end of stream in string table");
        }
        String publicIdentifier = null;
        if (publicID == 0)
        publicIdentifier = lookupStringTable (publicIdentifierIndex, stringTable, MIBenum);

        // The given codec is dropped when the stream's numeric ID differs from its own (except ID
        // 1, unknown), or when the string identifier matches none of its identifiers.
        WBXML wbxml = defaultWBXML;
		if (wbxml !=null) {		//	drop the given decoder if it doesn't match the document
    		if (publicIdentifier == null && publicID != 1 && publicID != wbxml.publicID()) {
				wbxml = null;
	    	} else
            if (publicIdentifier != null) { // can't check this for 0x01 aka UNKNOWN publicIDs
                String [] publicIdentifiers = wbxml.publicIdentifiers();
                boolean matchFound = false;
                for (int i=0; i<publicIdentifiers.length; ++i) {
                    if (publicIdentifier.equals (publicIdentifiers[i])) {
                        matchFound = true;
                    }
                }
                if (!matchFound) wbxml = null;
            }
        }

		// The key type matches init: an Integer for a numeric ID, the identifier String for ID 0.
		Object documentType = publicID == 0 ? publicIdentifier : Integer.valueOf(publicID);
	
		if (wbxml == null) {
			wbxml = WBXML.documentTypes.get (documentType);
			if (wbxml == null) {
        		// If the registry has no codec, the given codec is used, even if it was dropped as
        		// a mismatch above.
        		wbxml = defaultWBXML;
            }
            if (wbxml == null) {
                throw new Exception ("Unrecognized document public identifier:"+documentType);
            }
        }

        document.wbxmlVersion = wbxmlVersion;
        document.mibenum      = MIBenum;
        document.publicID     = documentType;        
        // This code comes from the chosen codec, not the stream, so it can differ from the
        // stream's ID 0 or 1.
        document.publicIDcode = wbxml.publicID();
        document.document     = wbxml.makeDecoder (in, dom, MIBenum, stringTable).decode ();
        return document;
    }

    /**
     * Subclasses override this to supply a Decoder that handles extensions, opaque data or text
     * differently.
     */
    protected Decoder makeDecoder (InputStream in, DOMImplementation dom, int mibenum, byte [] stringTable) {
        return new Decoder (in, dom, mibenum, stringTable);
    }

    /**
     * Decoder.
     * Decodes WBXML into XML DOM
     * Document objects.
     */
    protected class Decoder {
        private final InputStream in;
        private final DOMImplementation dom;
        private final int mibenum;
        private final byte [] stringTable;
        private WBXMLCodePage codePage;
        private String namespace;
        private Document document;

        /**
         * @param _in stream of bytes to decode
         * @param _dom dom implementation used to create the document, or null
         * @param _mibenum character set of the text data
         * @param _stringTable string table for the stream
         */
        protected Decoder (InputStream _in, DOMImplementation _dom, int _mibenum, byte [] _stringTable) {
            this.in = _in;
            this.dom = _dom;
            this.mibenum = _mibenum;
            this.stringTable = _stringTable;
        }

        /**
         * decode the document
         */
        public Document decode () throws Exception {
            // Each decode starts on page 0, regardless of switches in any earlier document.
            this.codePage = getCodePage ((byte)0);
            this.namespace = this.codePage.getNamespaceURI();
            this.document = null;
            decodeNode (null);
            return this.document;
        }

        protected String getEncoding () throws UnsupportedEncodingException {
            return WBXML.getEncoding (this.mibenum);
        }

        /**
         * decode a node
         * @return false at an END token
         */
        private boolean decodeNode (Node parent) throws Exception {
        	// Each call consumes exactly one node. SWITCH_PAGE is the only token that loops on, so
        	// a page switch applies to the following token and stays in effect for later ones.
        	for (;;) {	
	            int b = read();
	            // The cast back to byte makes values 0x80 to 0xFF compare equal to the negative
	            // byte constants.
	            switch ((byte)b) {
	                case TOKEN_EXT_I_0:
	                	extension0 (this.document, parent, this.codePage, readInline());
	                	return true;
	                case TOKEN_EXT_T_0:
	                	extension0 (this.document, parent, this.codePage, decodeMultibyteInt(this.in));
	                	return true;
	                case TOKEN_EXT_0:
	                	extension0 (this.document, parent, this.codePage);
	                	return true;
	
	                case TOKEN_EXT_I_1:
	                	extension1 (this.document, parent, this.codePage, readInline());
	                	return true;
	                case TOKEN_EXT_T_1:
	                	extension1 (this.document, parent, this.codePage, decodeMultibyteInt(this.in));
	                	return true;
	                case TOKEN_EXT_1:
	                	extension1 (this.document, parent, this.codePage);
	                	return true;
	
	                case TOKEN_EXT_I_2:
	                	extension2 (this.document, parent, this.codePage, readInline());
	                	return true;
	                case TOKEN_EXT_T_2:
	                	extension2 (this.document, parent, this.codePage, decodeMultibyteInt(this.in));
	                	return true;
	                case TOKEN_EXT_2:
	                	extension2 (this.document, parent, this.codePage);
	                	return true;
	
	                case TOKEN_OPAQUE:
	                    int opaqueLength = decodeMultibyteInt (this.in);
	                    if (opaqueLength < 0) {
	                        throw new IOException ("invalid OPAQUE length:"+opaqueLength);
	                    }
	                    byte [] bytes = readBytes (this.in, opaqueLength);
	                    if (bytes.length != opaqueLength) {
	                        throw new IOException ("unexpected end of stream in OPAQUE");
	                    }
						opaque (this.document, parent, bytes);
	                	return true;
	
	                case TOKEN_SWITCH_PAGE:
	                    int nextPage = read();
	                    this.codePage = getCodePage ((byte)nextPage);
	                    continue;
	
	                case TOKEN_ENTITY:
	                    throw new Exception ("FIXME: entity not implemented");
	
	                case TOKEN_PI:
	                    throw new Exception ("FIXME: processing instruction not implemented");
	
	                case TOKEN_STR_I:
	                	inlineString (parent, readInline());
	            		return true;
	
	                case TOKEN_STR_T:
	                	parent.appendChild (this.document.createTextNode (readStringTableReference()));
	            		return true;
	
	                // Returning false ends the caller's child loop in element().
	                case TOKEN_END:
	                	return false;
	
	                default:
	            		element (parent, (byte)b);
	            		return true;
	            } /* end switch */
        	} /* end for */
        }

        private String readInline () throws IOException, UnsupportedEncodingException {
        	int b;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
            while ((b = read()) != 0) {
                bytes.write (b);
            }
            return new String (bytes.toByteArray (), getEncoding ());
        }

        protected String readStringTableReference () throws IOException, UnsupportedEncodingException {
            return lookupStringTable (decodeMultibyteInt (this.in));
        }

        /**
         * Reads an element and its content, creating the
         * document on the first element.
         */
        protected void element (Node parent, byte code) throws Exception {
            String ns = this.namespace;
            // The element's namespace comes from the code page in effect when its token is read.
            // The enclosing value is restored at the end.
            this.namespace = this.codePage == null ? null : this.codePage.getNamespaceURI();
            String tag = null;
            try {
	            if(null == this.codePage) {
	             	// With no code page for the current page number, a placeholder name is used
	             	// rather than failing.
	             	tag = "UnknownCodePageTag_0x"+Integer.toHexString(code&0xFF);   
	            } else if ((code&0x3f) == WBXML.TOKEN_LITERAL) {
	                tag = readStringTableReference();
	            } else {
	            	// Flag bits are stripped to get the tag code within the page.
	            	tag = this.codePage.getElement ((byte)(code&(~FLAG_MASK)));
	                if (tag == null) {
	                    throw new Exception ("undefined code="+code+", code page="+ (null == this.codePage ? "null" : String.valueOf(this.codePage.getCodePage ()))+", and namespace="+this.namespace);
	                }
	            }
            } catch (Exception e) {
            	if (XLog.isLoggable(XLog.SEVERE)) {
            		XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser", "WBXML$Decoder", "element", 771, 
            						0, "code="+code+", code page="+this.codePage+", code page getcodepage="+ (null == this.codePage ? "null" : String.valueOf(this.codePage.getCodePage ()))+
            							", and namespace="+this.namespace, e);
            	}
            	throw e;
            }
            // Children in the same namespace as their enclosing element are created with a null
            // namespace; only a namespace change carries the URI.
            String ens = ns.equals (this.namespace) ? null : this.namespace;
           	Element element;
            if (this.document == null) {
                if (this.dom != null) {
                    this.document = this.dom.createDocument (this.namespace, tag, null);
                } else {
                    this.document = XML.newDocument ();
                }
                // Depending on the DOM, the created document may already hold a root element, so
                // one is created only if absent.
                element = this.document.getDocumentElement ();
                if (element == null) {
                    element = this.document.createElementNS (this.namespace, tag);
                    this.document.appendChild (element);
                }
            } else {
            	element = this.document.createElementNS (ens, tag);
            	parent.appendChild (element);
            }
            // Children are read only when FLAG_CONTENT is set; otherwise the element is empty and
            // no END follows.
            if ((code&WBXML.FLAG_CONTENT) != 0) {
            	while (decodeNode (element)) {
            	}
            }            
            this.namespace = ns;
            return;
        }
        
        protected void inlineString (Node parent, String string) throws Exception {
        	parent.appendChild (this.document.createTextNode (string));
        }
        
        // extensions are rejected unless a subclass handles them
        protected void extension0 (Document document, Node parent, WBXMLCodePage codePage, String data) throws Exception {
        	throw new Exception ("unrecognized EXT_I_0");
        }
        protected void extension1 (Document document, Node parent, WBXMLCodePage codePage, String data) throws Exception {
        	throw new Exception ("unrecognized EXT_I_1");
        }
        protected void extension2 (Document document, Node parent, WBXMLCodePage codePage, String data) throws Exception {
        	throw new Exception ("unrecognized EXT_I_2");
        }
        protected void extension0 (Document document, Node parent, WBXMLCodePage codePage, int data) throws Exception {
        	throw new Exception ("unrecognized EXT_T_0");
        }
        protected void extension1 (Document document, Node parent, WBXMLCodePage codePage, int data) throws Exception {
        	throw new Exception ("unrecognized EXT_T_1");
        }
        protected void extension2 (Document document, Node parent, WBXMLCodePage codePage, int data) throws Exception {
        	throw new Exception ("unrecognized EXT_T_2");
        }
        protected void extension0 (Document document, Node parent, WBXMLCodePage codePage) throws Exception {
        	throw new Exception ("unrecognized EXT_0");
        }
        protected void extension1 (Document document, Node parent, WBXMLCodePage codePage) throws Exception {
        	throw new Exception ("unrecognized EXT_1");
        }
        protected void extension2 (Document document, Node parent, WBXMLCodePage codePage) throws Exception {
        	throw new Exception ("unrecognized EXT_2");
        }

        // opaque data becomes base64 text
        protected void opaque (Document document, Node parent, byte [] bytes) throws Exception {
        	// Opaque bytes come back as Base64 text, so re-encoding the document writes them as an
        	// inline string unless a subclass encodes them as OPAQUE.
        	parent.appendChild (this.document.createTextNode (Base64.encode (bytes)));
        }
        protected String lookupStringTable (int index) throws UnsupportedEncodingException {
			return WBXML.lookupStringTable (index, this.stringTable, this.mibenum);
        }
        private int read () throws IOException {
            int b = this.in.read ();
            if (b < 0) {
                throw new IOException ("unexpected end of stream with b="+b);
            }
            return b;
        }
    } /* end decoder class */

    /**
     * WBXML multi-byte integer encoder.
     * Writes 7 bits per byte, most significant group first;
     * every byte except the last has the high bit set.
     */
    public static void encodeMultibyteInt (int integer, OutputStream out) throws IOException {

		// Values 0 to 127 fit in one byte. Otherwise 7-bit groups are gathered least significant
		// first and written in reverse, e.g. 300 becomes 0x82 0x2C.
		if (integer == (integer & 0x7F)) {
		    out.write (integer);
		    return;
        }
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		bytes.write (integer & 0x7F);
		while (integer != (integer & 0x7F)) {
			// The unsigned shift makes negative values end after five groups, e.g. -1 becomes 0x8F
			// 0xFF 0xFF 0xFF 0x7F.
			integer >>>= 7;
		    bytes.write (0x80 | (integer & 0x7F));
		}
		byte [] b = bytes.toByteArray ();
		for (int i=b.length-1; i>=0; --i) {
    		out.write (b [i]);
    	}
    }

    /**
     * WBXML multi-byte integer decoder.
     * Reads 7 bits per byte until a byte without the high bit set
     * or the end of the stream.
     */
    public static int decodeMultibyteInt (InputStream in) throws IOException {
		// At end of stream the value built so far is returned, so an empty stream reads as 0. The
		// bytes 0x82 0x2C read back as 300. Five bytes can set the sign bit, which is why callers
		// reject negative lengths.
		int b    = in.read ();
		int number = 0;
		while (b >= 0) {
			number = number << 7 | (b & 0x7F);
			if ((b & 0x80) == 0) {
				break;
			}
			b = in.read ();
		}
		return number;
    }

    /**
     * Read up to length bytes, growing the result only as data arrives.
     * @return the bytes read; shorter than length at the end of the stream
     */
    private static byte [] readBytes (InputStream in, int length) throws IOException {
        // The initial capacity is capped at 4096, so a large declared length allocates only as
        // data actually arrives.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream (Math.min (length, 4096));
        byte [] buffer = new byte [4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read (buffer, 0, Math.min (buffer.length, remaining));
            if (n < 0) {
                break;
            }
            bytes.write (buffer, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray ();
    }

    /**
     * Get a string from the string table
     */
    public static String lookupStringTable (int index, byte [] stringTable, int mibenum) throws UnsupportedEncodingException {
    	// cut at the terminating zero
        String string = new String (stringTable, index, stringTable.length-index, getEncoding (mibenum));
        // This decodes from index to the end of the table, then cuts at the first NUL. For
        // example, with the table "abc\0de\0", index 4 gives "de". An index outside the table
        // makes the String constructor throw.
        int indexOfNull = string.indexOf (0);
        if (indexOfNull < 0) return string;
        return string.substring (0, indexOfNull);
    }

    /**
     * @param tree node/subtree to estimate the WBXML serialized size of
     * @param charlevel if true, overestimate
     */
    public static int estimatedSerializedSize (Node tree, boolean charlevel) {
    	int answer = 0;
    	if (tree == null) return answer;
    	switch (tree.getNodeType()) {
    		case Node.DOCUMENT_NODE:
    		default:
    			return answer;
    		case Node.COMMENT_NODE:
    		case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.DOCUMENT_TYPE_NODE:
    		case Node.ENTITY_NODE:
    		case Node.ENTITY_REFERENCE_NODE:
    			break;
    		case Node.TEXT_NODE:
    		case Node.CDATA_SECTION_NODE:
    			if (tree.getNodeValue() == null) return 0;
	    		// Text counts one byte per char when overestimating, otherwise three quarters; 8
	    		// chars estimate 6.
	    		return charlevel ? tree.getNodeValue().length() : 3*tree.getNodeValue().length()/4;
    		case Node.ELEMENT_NODE:
    			answer = 0;
				NodeList list = tree.getChildNodes();
				// a namespace change from the parent costs a code page switch
				String nsURI = tree.getNamespaceURI();
				if (null != nsURI) {
					Node parent = tree.getParentNode();
					if (null != parent) {
						if (!nsURI.equals (parent.getNamespaceURI())) {
							// This adds two bytes for SWITCH_PAGE and the page number, or four
							// when overestimating.
							answer += charlevel ? 4 : 2;        
						}
					}
				}
				if (list.getLength() == 0) {
					// an empty element is a single token
					return ++answer;
	  			}
				for (int child=0; child<list.getLength(); ++child) {
					answer += estimatedSerializedSize (list.item(child), charlevel);
				}
				answer += 2; // for the begin and end tags
    	} /* end switch */
    	return answer;
    } /* end method estimatedSerializedSize */
}
