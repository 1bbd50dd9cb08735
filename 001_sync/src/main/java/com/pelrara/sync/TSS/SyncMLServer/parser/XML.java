package com.pelrara.sync.TSS.SyncMLServer.parser;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Some common utilities for working with XML.  This class provides methods for parsing and generating XML
 * documents.
 */

public class XML {

    /**
     * DocumentBuilder used to parse XML <br/>
     */
    private static final DocumentBuilder DOCUMENT_BUILDER = newDocumentBuilder(Configuration.NTS_XML_PARSER_DOCTYPE_ALLOWED.getBoolean(), 
                                                                               false);

    private XML() { }

    /**
     * This method creates a new document builder from new documen builder factory. <br/>
     *
     * @param isDocTypeAllowed  boolean to represent whether doc type is allowed or not
     * @param isProtectAgainstXXEAttacks  boolean to represent whether protected against XXE attacks or not
     *
     * @return document builder
     */
    private static DocumentBuilder newDocumentBuilder(boolean isDocTypeAllowed, boolean isProtectAgainstXXEAttacks)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and getNamespaceURI to return values.
        // getXMLElement, the DTD class and estimatedSerializedSize all depend on them.
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);

        // When doctypes are not allowed, a parser that does not recognise the feature throws
        // ParserConfigurationException. That is rethrown unchecked, so building the shared builder
        // in the static initializer would then fail class loading.
        if (!isDocTypeAllowed)
        {
            try
            {
                /*
                 * The parser throws a fatal error if <!DOCTYPE is encountered rather than
                 * processing the contents.
                 * 
                 * A non-Apache parser probably will not support it
                 */
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException pce)
            {
                throw new RuntimeException(pce);
            }
        }

        // Any one of these features being unsupported aborts builder creation with a
        // RuntimeException. No attempt is made to fall back to fewer settings.
        if (isProtectAgainstXXEAttacks)
        {
            try
            {
                /*
                 * The following features can be used to protect the application against XXE attacks
                 */
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException pce)
            {
                throw new RuntimeException(pce);
            }
        }

        try
        {
            return dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the document in encoded XML to a stream.
     * @param document the document to encode
     * @param out the stream to write it to
     * @throws UnsupportedEncodingException only if the JVM does not support UTF8, since that is the
     *     encoding used (this should never be thrown)
     * @see #encode(Document, Writer) #encode(Document, Writer)
     */
    public static void encode(Document document, OutputStream out)
    throws UnsupportedEncodingException
    {
        encode(document, out, "UTF8");
    }

    /**
     * Writes the document in encoded XML to a stream using the specified encoding.
     * @param document the document to encode
     * @param out the stream to write it to
     * @param encoding name of any installed encoding supported by the JRE
     * @throws UnsupportedEncodingException only if the JVM does not support the requested
     * encoding
     * @see #encode(Document, Writer) #encode(Document, Writer)
     */
    public static void encode(Document document, OutputStream out, String encoding)
    throws UnsupportedEncodingException
    {
        encode(document, new OutputStreamWriter(out, encoding));
    }

    /**
     * Writes the document in encoded XML to a stream.
     * @param document the document to encode
     * @param writer the writer to write to
     * @see #encode(Document, Writer, boolean) #encode(Document, Writer, boolean)
     */
    public static void encode(Document document, Writer writer) {
        encode(document, writer, false);
    }

    /**
     * Writes the document in encoded XML to a stream.
     * @param document the document to encode
     * @param writer the writer to write to
     * @param isIncludeDocumentNameSpace when {@code true}, document's namespace is added to output,
     * when {@code false}, the namespace is set to null
     */
    public static void encode(Document document, Writer writer, boolean isIncludeDocumentNameSpace) {
        // The flush ensures the PrintWriter's buffer reaches the underlying writer. The writer
        // itself is not closed, so the caller still owns it.
        PrintWriter out = new PrintWriter(writer);
        writeNode(document, out, null, isIncludeDocumentNameSpace);
        out.flush();
    }

    /**
     * Writes and element in encoded XML to a stream.
     * @param element the element to encode
     * @param writer the writer to write to
     * @see #encode(Document, Writer, boolean) #encode(Document, Writer, boolean)
     */
    public static void encode(Element element, Writer writer) {
        PrintWriter out = new PrintWriter(writer);
        // The element's own namespace is treated as already declared. As a result, the top-level
        // element of the output never carries an xmlns attribute.
        writeNode(element, out, element.getNamespaceURI(), false);
        out.flush();
    }

    /**
     * Converts the document into encoded XML.
     * @param document the document to encode
     * @return an encoded XML representation for the given document
     * @see #encode(Document, Writer) #encode(Document, Writer)
     */
    public static String encode(Document document) {
        StringWriter sw = new StringWriter();
        encode(document, sw);
        return sw.toString();
    }

    /**
     * Converts the element into encoded XML.
     * @param element the element to encode
     * @return an encoded XML representation for the given startElement
     * @see #encode(Document, Writer) #encode(Document, Writer)
     */
    public static String encode(Element element) {
        StringWriter sw = new StringWriter();
        encode(element, sw);
        return sw.toString();
    }

    /**
     * Converts the document into encoded XML for dumping to diagnostics.
     * @param document the document to encode
     * @return an encoded XML representation for the given document
     */
    public static String encodeForDump(Document document) {
        // Serialisation failures, such as an unknown node type, produce a fixed message rather
        // than an exception, because this output is only for diagnostics.
        try {
            return encode(document);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.parser",  //$NON-NLS-1$
                                  "XML",  //$NON-NLS-1$
                                  "encodeForDump",  //$NON-NLS-1$
                                  175,
                                  0,
                                  "Invalid XML document", //$NON-NLS-1$
                                  e);
            }
            return "Invalid XML document";  //$NON-NLS-1$
        }
    }

    /**
     * Converts the element into encoded XML for dumping to diagnostics.
     * @param element the element to encode
     * @return an encoded XML representation for the given startElement
     */
    public static String encodeForDump(Element element) {
        try {
            return encode(element);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.parser",  //$NON-NLS-1$
                                  "XML",  //$NON-NLS-1$
                                  "encodeForDump",  //$NON-NLS-1$
                                  188,
                                  0,
                                  "Invalid XML element", //$NON-NLS-1$
                                  e);
            }
            return "Invalid XML element";  //$NON-NLS-1$
        }
    }

    /**
     * Writes a node as encoded XML.
     * @param node the node to be encoded
     * @param out the writer to write it to
     * @param namespace the current namespace, or null if there is no encapsulating element with
     * a namespace declaration
     * @param isIncludeDocumentNameSpace when {@code true}, document's namespace is added to output,
     * when {@code false}, the namespace is set to null
     */
    private static void writeNode(Node node, PrintWriter out, String namespace, boolean isIncludeDocumentNameSpace) {
        if (node == null)
            return;

        String _namespace = namespace;
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                /*
                 * Tag names are written as they appear in the DOM; a default namespace
                 * declaration is added only when the namespace differs from the enclosing one.
                 */
                out.print('<');
                out.print(node.getNodeName());

                // A default xmlns is written only when the namespace differs from the one passed
                // down from the parent. This means each change of namespace is declared once, on
                // the outermost element that uses it.
                String ns = node.getNamespaceURI();
                if (ns != null && !ns.equals(_namespace))
                {
                    out.print(" xmlns=\""); //$NON-NLS-1$
                    out.print(ns);
                    out.print('"');
                    _namespace = ns;
                }

                NamedNodeMap attr = node.getAttributes();
                if (attr != null) {
                    for (int i = 0; i < attr.getLength(); ++i) {
                        // Existing xmlns attributes are skipped because the declaration is
                        // produced from getNamespaceURI above. Copying it as well would emit it
                        // twice. Prefixed declarations such as xmlns:x are not skipped.
                        if (!attr.item(i).getNodeName().equals("xmlns")) { //$NON-NLS-1$
                            out.print(' ');
                            out.print(attr.item(i).getNodeName());
                            out.print("=\""); //$NON-NLS-1$
                            xmlout(attr.item(i).getNodeValue(), out);
                            out.print('"');
                        }
                    }
                }

                boolean empty = true;
                NodeList children = node.getChildNodes();
                if (children != null) {
                    for (int i = 0; i < children.getLength(); ++i) {
                        // The start tag is closed lazily on the first child, so an element with no
                        // children is written in the self-closing form <a/>.
                        if (empty) {
                            empty = false;
                            out.print('>');
                        }
                        // The namespace passed down is the one now in effect for this element,
                        // whether declared here or inherited from the parent.
                        writeNode(children.item(i), out, _namespace, isIncludeDocumentNameSpace);
                    }
                }
                if (empty) {
                    out.print("/>"); //$NON-NLS-1$
                } else {
                    out.print("</"); //$NON-NLS-1$
                    out.print(node.getNodeName());
                    out.print('>');
                }
                break;

            case Node.TEXT_NODE:
                xmlout(node.getNodeValue(), out);
                break;

            case Node.CDATA_SECTION_NODE:
                out.print("<![CDATA["); //$NON-NLS-1$
                // The sequence "]]>" inside CDATA would end the section early. It is written as
                // "]]&gt;" instead, so the parsed text will not round-trip exactly.
                out.print(node.getNodeValue().replaceAll("]]>", "]]&gt;"));
                out.print("]]>");  //$NON-NLS-1$
                break;

            case Node.DOCUMENT_NODE:
                Node element = ((Document)node).getDocumentElement();
                // When isIncludeDocumentNameSpace is false, the root's own namespace is passed as
                // the current one, so the root gets no xmlns declaration. When true, null is
                // passed and the declaration is written.
                writeNode(element, out, isIncludeDocumentNameSpace ? null : element.getNamespaceURI(), isIncludeDocumentNameSpace);
                break;

            case Node.COMMENT_NODE:
                // Comments are dropped from the output
                break;

            // Processing instructions, entity references and other node types are logged along
            // with their parent, then rejected. Any partial output already printed stays in the
            // writer.
            default:
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning(
                        "com.pelrara.sync.TSS.SyncMLServer.parser", //$NON-NLS-1$
                        "XML", //$NON-NLS-1$
                        "writeNode", //$NON-NLS-1$
                        275,
                        0,
                        "Unknown node with type " + node.getNodeType() //$NON-NLS-1$
                        + ", name " + node.getNodeName()               //$NON-NLS-1$
                        + " and value " + node.getNodeValue()          //$NON-NLS-1$
                        + ": " + node);                                //$NON-NLS-1$
                }
                Node parentNode = node.getParentNode();
                if (null != parentNode && XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning(
                        "com.pelrara.sync.TSS.SyncMLServer.parser", //$NON-NLS-1$
                        "XML", //$NON-NLS-1$
                        "writeNode", //$NON-NLS-1$
                        280,
                        0,
                        "Parent of unknown node " + node   //$NON-NLS-1$
                        + " has parent with type " + parentNode.getNodeType() //$NON-NLS-1$
                        + ", name " + parentNode.getNodeName()                //$NON-NLS-1$
                        + " and value " + parentNode.getNodeValue()           //$NON-NLS-1$
                        + ": " + parentNode);                                 //$NON-NLS-1$
                }
                // throw an exception for this unimplemented node
                throw new IllegalArgumentException("FIXME: unimplemented node: " + node);
        }
    }

    /**
     * Prints the value of the given string as XML.  Any special characters (&,<,>") are escaped.
     * @param value the string;  a null string is ignored.
     * @param out the output writer
     */
    public static void xmlout(String value, PrintWriter out) {
        if (value == null)
            return;
        int last = 0;
        int i;
        for (i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only these four characters are escaped. The apostrophe and control characters pass
            // through unchanged. The text between escapes is copied in slices, not character by
            // character.
            if (c == '<' || c == '>' || c == '&' || c == '"') {
                if (i > last)
                    out.print(value.substring(last, i));
                last = i + 1;
                switch (c) {
                    case '"':
                        out.print("&quot;"); //$NON-NLS-1$
                        break;
                    case '&':
                        out.print("&amp;"); //$NON-NLS-1$
                        break;
                    case '<':
                        out.print("&lt;"); //$NON-NLS-1$
                        break;
                    case '>':
                        out.print("&gt;"); //$NON-NLS-1$
                        break;
                }
            }
        }
        // This flushes the trailing run after the last escaped character. For example, "a<bc"
        // prints "a", then "&lt;", then "bc".
        if (i > last)
            out.print(value.substring(last, i));
    }

    /**
     * Creates a new DOM document.
     * @return a new document object
     */
    public static Document newDocument() {
        return DOCUMENT_BUILDER.newDocument();
    }

    /**
    * Decodes encoded XML from a string, replacing \r with a marker, but otherwise literal use
    *
    * @param input the XML text to decode
    * @return the document
    * @throws SAXException for any parsing errors
    * @throws IOException
    */
    public static Document decodePreserveBSR(String input) throws SAXException, IOException
    {
        
       //Replace the \r characters with a unique replaceable marker
       String backslashRMarker = "ILNTMarker_BSR_"+System.currentTimeMillis();
       // Every \r becomes the marker before parsing, since XML parsing would otherwise turn each
       // \r or \r\n pair into \n. The marker ends in the current time so it is unlikely to match
       // text already in the input.
       String inputModified = input.replaceAll("\\r", backslashRMarker);
       
       // The marker string goes through parsing as ordinary characters. Only the first child of
       // each Data element gets the \r back; a \r anywhere else in the document stays as the
       // marker text.
       Document d = decode(new ByteArrayInputStream(inputModified.getBytes("UTF-8")));
        
       // Parse the data field in the sync request and replace all occurrences of the marker
       NodeList nlData = d.getDocumentElement().getElementsByTagName("Data");
       for (int i =0; i< nlData.getLength(); i++)
       {
           Element elData = (Element) nlData.item(i);
           NodeList nlDataChildren = elData.getChildNodes();
           // Only the first child of each Data element is examined. If it is an element or a
           // comment, that Data element keeps the marker text.
           if (1 <= nlDataChildren.getLength())
           {
               Node n = nlDataChildren.item(0);
               short nNodeType = n.getNodeType();
               if (Node.CDATA_SECTION_NODE == nNodeType)
               {
                   String tc = n.getNodeValue();
                   if (null != tc && !tc.isEmpty())
                   {
                       //Replace the data marker with \r
                       n.setNodeValue(tc.replaceAll(backslashRMarker, "\r"));
                   }
               }
               // shouldn't get here, but support it here just in case
               else if (Node.TEXT_NODE == nNodeType)
               {
                   String tc = n.getTextContent();
                   if (null != tc && !tc.isEmpty())
                   {
                       //Replace the data marker with \r
                       n.setTextContent(tc.replaceAll(backslashRMarker, "\r"));
                   }
               }
           }
       }
        
       return d;
    }

    /**
     * Decodes encoded XML from a stream.
     *
     * @param in stream to read XML from
     * @return the document
     * @throws SAXException for any parsing errors
     * @throws IOException
     */
    public static Document decode(InputStream in) throws SAXException, IOException {
        // Note: even though we do no validation, the XML parser will still 'validate' the doc
        // to be xml 1.0 compliant, not just XML well formed
        // p.s. we're not validating xml doctype declaration; ie DTD/schema
        return decode(in, Configuration.NTS_XML_PARSER_DOCTYPE_ALLOWED.getBoolean(), true);
    }

    /**
     * Decodes encoded XML from a reader.
     *
     * @param in the reader to read from
     * @return the document
     * @throws SAXException for any parsing errors
     * @throws IOException
     */
    public static Document decode(Reader in) throws SAXException, IOException {
        return decode(in, Configuration.NTS_XML_PARSER_DOCTYPE_ALLOWED.getBoolean(), true);
    }

    /**
     * This method decodes encoded XML from a stream. <br/>
     *
     * @param in stream to read XML from
     * @param isDocTypeAllowed a boolean to represent whether doc type is allowed or not
     * @param isProtectAgainstXXEAttacks  a boolean to represent whether protected against XXE attacks or not
     *
     * @return the document
     *
     * @throws SAXException for any parsing errors
     * @throws IOException
     *
     */
    public static Document decode(InputStream in, boolean isDocTypeAllowed, boolean isProtectAgainstXXEAttacks) throws SAXException, IOException {
        // Note: even though we do no validation, the XML parser will still 'validate' the doc
        // to be xml 1.0 compliant, not just XML well formed
        // p.s. we're not validating xml doctype declaration; ie DTD/schema
        return newDocumentBuilder(isDocTypeAllowed, isProtectAgainstXXEAttacks).parse(in);
    }
    
    /**
     * This method decodes encoded XML from a reader. <br/>
     *
     * @param in the reader to read from
     * @param isDocTypeAllowed a boolean to represent whether doc type is allowed or not
     * @param isProtectAgainstXXEAttacks  a boolean to represent whether protected against XXE attacks or not
     * @return the document
     *
     * @throws SAXException for any parsing errors
     * @throws IOException
     *
     */
    public static Document decode(Reader in, boolean isDocTypeAllowed, boolean isProtectAgainstXXEAttacks) throws SAXException, IOException {
        return newDocumentBuilder(isDocTypeAllowed, isProtectAgainstXXEAttacks).parse(new InputSource(in));
    }

    /**
     * Returns the contents of a leaf XML element, which is the value of the first contained
     * text or CDATA node.
     * @param element the element to return the contents of
     * @return the element's contents
     */
    public static String getXMLContents(Element element) {
        if (element == null)
            return null;

        // The normalize call merges adjacent text nodes, so split text comes back as a single
        // value. It changes the caller's tree.
        element.normalize();
        // The first text or CDATA child is returned even when it is only whitespace before a child
        // element.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                return n.getNodeValue();
        return null;
    }

    /**
     * Returns a named child of a parent element.
     * @param parent the parent element whose child is sought
     * @param element the name of the child element
     * @return the element corresponding to the name, or null if no such child is found
     */
    public static Element getXMLElement(Element parent, String element) {
        if (parent == null)
            return null;

        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Matching is done on the local name, so prefixed elements are matched without
                // their prefix. The node name is used only for nodes created without namespace
                // support.
                String name = n.getLocalName();
                if (name == null)
                    name = n.getNodeName();
                if (name != null && name.equals(element))
                    return (Element)n;
            }
        return null;
    }

    /**
    * Returns a grand-child of a given parent element.
    * @param parent the parent element that contains a parent
    * @param element the name of the parent
    * @param subelement the name of the child
    * @return the subelement corresponding to the set of names, or null if no such child is found
    */
    public static Element getXMLElement(Element parent, String element, String subelement) {
        Element elt = getXMLElement(parent, element);
        if (elt == null)
            return null;
        else
            return getXMLElement(elt, subelement);
    }

    /**
     * Returns the content of a named, first contained sibling element.
     * @param parent the parent element that contains the sibling element
     * @param element the name of the element to retrieve
     * @return the content of the named sibling element, or null if no such child is found
     * @see #getXMLContents(Element) #getXMLContents(Element)
     */
    public static String getXMLContents(Element parent, String element) {
        Element e = getXMLElement(parent, element);
        if (e != null)
            return getXMLContents(e);
        else
            return null;
    }

    /**
     * Returns the content of a named, first contained sibling element.
     * @param parent the parent element that contains the sibling element
     * @param element the name of the element to retrieve
     * @param returnEmptyIfPresentButNoValue if true and an empty element is found, return
     * "" rather than null
     * @return the content of the named sibling element, or null if no such child is found
     * @see #getXMLContents(Element) #getXMLContents(Element)
     */
    public static String getXMLContents(Element parent, String element, boolean returnEmptyIfPresentButNoValue) {
        Element e = getXMLElement(parent, element);
        if (e != null) {
            String result = getXMLContents(e);
            // An element with no text or CDATA child gives null from getXMLContents, and that null
            // is turned into "" here only on request.
            if (result == null && returnEmptyIfPresentButNoValue)
                return ""; //$NON-NLS-1$
            else
                return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the content of a given first contained grand-child element.
     * @param parent the parent element that contains the parent element
     * @param element the name of the parent
     * @param subelement the name of the element to retrieve
     * @return the content of the named grand-child element, or null if no such grand-child is found
     * @see #getXMLContents(Element) #getXMLContents(Element)
     */
    public static String getXMLContents(Element parent, String element, String subelement) {
        Element e = getXMLElement(parent, element, subelement);
        if (e != null)
            return getXMLContents(e);
        else
            return null;
    }

    /**
     * This class provides methods for managing an XML document by maintaining the DTD for the
     * document, obviating the need to carefully check callers whenever a new element is
     * created.
     *
     * @see #DTD(String[][]) #DTD(String[][])
     */
    public static class DTD {
        /**
         * Used to map element tags to arrays of arrays containing allowable subelements for each
         * element.  The first element of each of the values is the tag name of the parent
         * element, followed by its namespace and the list of allowed children in order.
         *
         */
        private final Map<String, List<String[]>> elements = new HashMap<String, List<String[]>>();

        /**
         * The first element's DTD information (which corresponds to the root element of
         * any document, and whose children are top level tags)
         */
        private final String[] rootElement;

        /**
         * Creates a DTD object based on the given DTD info array.
         * @param dtdInfo The array of DTD information, structured as:<ul>
         * <li/> [0][0] - tag name of root element
         * <li/> [0][1] - namespace
         * <li/> [0][2] - first allowed child
         * <li/> [0][3] - second allowed child
         * <li/> ...
         * <li/> [1][0] - tag name of first child root element ...
         * </ul>
         */
        public DTD(String[][] dtdInfo) {
            // A tag may appear in several rows, one for each namespace. All of them are kept in
            // order under the tag name, and namespace() chooses between them.
            for (int i = 0; i < dtdInfo.length; ++i) {
                List<String[]> existingList = elements.get(dtdInfo[i][0]);
                if ( null == existingList ) {
                    existingList = new ArrayList<String[]>();
                    elements.put(dtdInfo[i][0], existingList);
                }

                existingList.add(dtdInfo[i]);
            }
            // The first row defines the root. An empty dtdInfo array throws
            // ArrayIndexOutOfBoundsException here.
            rootElement = dtdInfo[0];
        }

        /**
         * Returns the namespace for the tag.  The namespace is based upon the code pages
         * defined.  If the namespace is ambiguous, the namespace from the currentNameSpaces
         * lit of namespaces will be used.
         */
        public String namespace(String tag, List<String> currentNameSpaces, List<String> preferredNameSpaces)
        {
            // return null if the tag is null or not found
            List<String[]> infoList = elements.get(tag);
            // An unknown tag is logged and null is returned. makeSubelement then fails on
            // nsTag.equals, catches that, and returns null.
            if ( null == infoList || infoList.isEmpty() )
            {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser",  //$NON-NLS-1$
                                    "XML$DTD",  //$NON-NLS-1$
                                    "namespace",  //$NON-NLS-1$
                                    563,
                                    0,
                                    "tag " + tag + " could not be found");     //$NON-NLS-1$ //$NON-NLS-2$
                }
                return null;
            }
            
            // Return the first elements name space if there is only 1; no sense
            // looking for anything else
            else if ( 1 == infoList.size() )
            {
                return infoList.get(0)[1];
            }

            // If we have more than 1 possible match, than look for the namespace
            // This is a common case, each unique tag, can be part of many contexts, so
            // we need to pick the correct one based on a hierarchy of best guesses:
            // first, if the preferredNameSpaces has the namespace use that one
            // second, use the first one where it is found in the currentNameSpaces list
            // third, use the first one that was found but log an error
            
            // a place holder for our return data
            String retVal = null;
            
            // first, look for a preferred namespace
            String preferredNameSpace = null;
            // handle a null list
            if ( null != preferredNameSpaces )
            {
                
                // loop through each element in our list
                for ( int n = 0; n < preferredNameSpaces.size(); n++ )
                {
                    // A null entry in preferredNameSpaces throws NullPointerException. The
                    // preferred list is searched in its own order before any current namespace is
                    // considered.
                    preferredNameSpace = preferredNameSpaces.get(n);
                    // and for each preferredNameSpace, loop through each existing info element
                    // to find out if there is a match
                    for ( int i = 0; i < infoList.size(); i++ )
                    {
                        // grab our potential string
                        String[] info = infoList.get(i);
                        // grab the namespace associated with this string
                        retVal = info[1];
                        
                        // if they match, we're done
                        if ( preferredNameSpace.equals(retVal) ) 
                        {
                            return retVal;
                        }
                    }
                }
            }

            // no luck, let's look at the currentNameSpaces
            String currentNameSpace = null;
            
            // loop backwards thru the the namespace list, to hit the nested elements first
            for ( int n = currentNameSpaces.size()-1; n > -1; n-- )
            {
                currentNameSpace = currentNameSpaces.get(n);
                // loop through each element in our list
                for ( int i = 0; i < infoList.size(); i++ )
                {
                    // grab our potential string
                    String[] info = infoList.get(i);
                    // grab the namespace associated with this string
                    retVal = info[1];
            
                    // if they match, we're done
                    if ( currentNameSpace.equals(retVal) ) 
                    {
                        return retVal;
                    }
                }
            }
            
            // No luck, we will use the first one we find, but we must log an error
            // listing all the name spaces the tag is defined in.
            retVal = infoList.get(0)[1];
            StringBuilder sbFoundNameSpaces = new StringBuilder(128);
            sbFoundNameSpaces.append(tag);
            // the "is defined in the following" text + the namespace(s) + the ", " separator
            sbFoundNameSpaces.append(" is defined in the following ");
            sbFoundNameSpaces.append(infoList.size());
            sbFoundNameSpaces.append(" name spaces: ");
            sbFoundNameSpaces.append(infoList.get(0)[1]);
            
            // add on to our string
            for ( int i = 1; i < infoList.size(); i++ )
            {
                sbFoundNameSpaces.append(", ");
                sbFoundNameSpaces.append(infoList.get(i)[1]);
            }
            sbFoundNameSpaces.append('.');
            
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser",  //$NON-NLS-1$
                    "XML$DTD",  //$NON-NLS-1$
                    "namespace",  //$NON-NLS-1$
                    629,
                    0,
                    "Could not find tag "             //$NON-NLS-1$
                        + tag                         //$NON-NLS-1$
                        + " in any preferred ("       //$NON-NLS-1$
                        + preferredNameSpaces         //$NON-NLS-1$
                        + ") or specified ("        //$NON-NLS-1$
                        + currentNameSpaces         //$NON-NLS-1$
                        + ").  This probably means you did not specify a code page or specified the wrong code page for the tag.  The first name space (" //$NON-NLS-1$
                        + retVal + ") where the tag was found will be used.  " //$NON-NLS-1$
                        + sbFoundNameSpaces.toString());           //$NON-NLS-1$
            }
            return retVal;
        }

        /**
         * Sets the contents of an element.
         * @param element the element to add to
         * @param contents the (unencoded) text to add
         */
        public void setContents(Element element, String contents) {
            // Only the first text or CDATA node is overwritten, since CDATA extends Text. Any
            // other text nodes and child elements stay in place.
            element.normalize();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Text) {
                    ((Text)n).setData(contents);
                    return;
                }
            element.appendChild(element.getOwnerDocument().createTextNode(contents));
        }

        /**
         * Replaces the children of an element with a single CDATA section.
         * @param element the element to set
         * @param contents the CDATA text
         */
        public void setCDATA(Element element, String contents) {
            element.normalize();
            Node n;
            // Every child is removed, including child elements, so that the CDATA section is the
            // only content left.
            while ((n = element.getFirstChild()) != null)
                element.removeChild(n);
            element.appendChild(element.getOwnerDocument().createCDATASection(contents));
        }

        /**
         * Adds a subelement to an existing element.
         * @param element the element to add to
         * @param tag name of the tag to add
         * @param tagNS namespace of the tag to add
         * @param dtdInfo the allowable contents
         * @param infoIndex position of the tag in the allowable contents
         * @param followsStar does this tag follow a * in the DTD?
         * @return the newly created element
         */
        private Element insertSubelement(Element element, String tag, String tagNS, String[] dtdInfo, int infoIndex, boolean followsStar) {
            Element newElt = element.getOwnerDocument().createElementNS(tagNS, tag);
            // If the tag is the last allowed child, no sibling can follow it, so appending keeps
            // the order.
            if (infoIndex == dtdInfo.length - 1) {
                // This is the easy condition, when the tag being inserted follows the last
                // tag in the dtdInfo array, so it can just be appended to element's list of children
                element.appendChild(newElt);
                return newElt;
            }

            if (followsStar) {
                // Walk back from the last child past any siblings that must follow the new tag,
                // then insert after the first one that does not
                Node n = element.getLastChild();
                // A sibling is skipped while its name appears after infoIndex in the allowed list,
                // because such siblings must stay after the new tag. A sibling with no local name
                // would throw NullPointerException here.
                search: while (n != null) {
                    String sib = n.getLocalName();
                    for (int i = infoIndex + 1; i < dtdInfo.length; ++i)
                        if (sib.equals(dtdInfo[i])) {
                            n = n.getPreviousSibling();
                            continue search;
                        }

                    // The walk stops at the first sibling that may precede the new tag, and the
                    // new element is placed right after it. If every sibling was skipped, n ends
                    // as null and the code falls through to insert at the front.
                    n = n.getNextSibling();
                    if (n == null)
                        element.appendChild(newElt);
                    else
                        element.insertBefore(newElt, n);
                    return newElt;
                }
            } else {
                for (Node n = element.getLastChild(); n != null; n = n.getPreviousSibling()) {
                    String sib = n.getLocalName();
                    // Without a star, the new element is placed after the last existing sibling
                    // whose name is listed at positions 2 up to and including infoIndex. Position
                    // 0 is the tag and position 1 the namespace.
                    for (int i = 2; i < infoIndex + 1; ++i)
                        if (sib.equals(dtdInfo[i])) {
                            n = n.getNextSibling();
                            if (n == null)
                                element.appendChild(newElt);
                            else
                                element.insertBefore(newElt, n);
                            return newElt;
                        }
                }
            }

            // No sibling found that the new element must follow, so it goes first
            Node n = element.getFirstChild();
            if (n == null)
                element.appendChild(newElt);
            else
                element.insertBefore(newElt, n);
            return newElt;
        }

        /**
         * Creates a subelement of an existing element, taking care of insertion according to
         * the DTD, namespaces, and namespace header.
         * @param element the parent element to add to
         * @param tag name of the tag to add
         * @param currentNameSpace the current namespace
         */
        public Element makeSubelement(Element element, String tag, String currentNameSpace) {
            List<String> list = new ArrayList<String>();
            list.add(currentNameSpace);
            return makeSubelement(element, tag, list, null);
        }

        /**
         * Creates a subelement of an existing element, taking care of insertion according to
         * the DTD, namespaces, and namespace header.
         * @param element the parent element to add to
         * @param tag name of the tag to add
         * @param currentNameSpace the current namespace
         * @param contents the text contents to add
         */
        public Element makeSubelement(Element element, String tag, String currentNameSpace, String contents) {
            List<String> list = new ArrayList<String>();
            list.add(currentNameSpace);
            return makeSubelement(element, tag, list, null, contents);
        }

        /**
         * Creates a subelement of an existing element, taking care of insertion according to
         * the DTD, namespaces, and namespace header.
         * @param element the parent element to add to
         * @param tag the tag name to add
         * @param currentNameSpace the current namespace stack
         * @param contents the text contents to add
         */
        public Element makeSubelement(Element element, String tag, List<String> currentNameSpace, List<String> preferredNameSpaces, String contents) {
            Element subelement = makeSubelement(element, tag, currentNameSpace, preferredNameSpaces);
            setContents(subelement, contents);
            return subelement;
        }

        /**
         * Creates a subelement of an existing element, taking care of insertion according to
         * the DTD.
         * @param element the parent element to add to
         * @param tag the tag name to add
         * @param currentNameSpaces the current namespace stack
         */
        public Element makeSubelement(Element element, String tag, List<String> currentNameSpaces, List<String> preferredNameSpaces) {
            try {
                List<String[]> infoListTag = elements.get(tag);
                String nsTag = namespace(tag, currentNameSpaces, preferredNameSpaces);
                String[] infoTag = infoListTag.get(0);
                for (int i = 0; i < infoListTag.size(); ++i)
                {
                    infoTag = infoListTag.get(i);
                    if (nsTag.equals(infoTag[1])) break;
                }
                List<String[]> infoListElement = elements.get(element.getLocalName());
                // The parent row is looked up using the parent's own namespace. When no row
                // matches, the last row checked is used.
                String nsElement = element.getNamespaceURI();
                String[] infoElement = infoListElement.get(0);
                for (int i = 0; i < infoListElement.size(); ++i)
                {
                    infoElement = infoListElement.get(i);
                    if (nsElement == null ? infoElement[1] == null : nsElement.equals(infoElement[1])) break;
                }

                // Search the DTD info element's list of allowed children to see if there's
                // a list of tags in dtdInfo (starting at entry index 2) that includes the tag
                // to be added, before any "*".  followsStar will be set to true if the
                // tag needs to be added to the end of the list.
                boolean followsStar = false;
                // A null entry marks a "*" wildcard. Any explicit match after a null is inserted
                // using the star ordering rules.
                for (int i = 2; i < infoElement.length; ++i) {
                    // if an entry in dtdInfo matches tag, then we can insert the new element
                    // here
                    if (tag.equals(infoElement[i]))
                        return insertSubelement(element, tag, nsTag, infoElement, i, followsStar);
                    else if (infoElement[i] == null) // encountered a "*" in dtdInfo
                        followsStar = true;
                }
                // The tag is not listed explicitly, so use the first "*" position instead.
                for (int i = 2; i < infoElement.length; ++i)
                    if (infoElement[i] == null)
                        return insertSubelement(element, tag, nsTag, infoElement, i, true);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser", //$NON-NLS-1$
                                    "XML$DTD", //$NON-NLS-1$
                                    "makeSubelement", //$NON-NLS-1$
                                    815,
                                    0,
                                    "element=" + element //$NON-NLS-1$
                                    + ", tag=" + tag //$NON-NLS-1$
                                    + ", currentNameSpaces=" + currentNameSpaces //$NON-NLS-1$
                                    + ", preferredNameSpaces=" + preferredNameSpaces //$NON-NLS-1$
                                    + ", and elements=" + elements, //$NON-NLS-1$
                                    e);
                }
                return null;
            }
            // If it can't be added, that's bad.
            throw new IllegalArgumentException(
                "DTD violation: "    //$NON-NLS-1$
                + element.getLocalName()    //$NON-NLS-1$
                + " cannot contain "    //$NON-NLS-1$
                + tag);    //$NON-NLS-1$
        }

        /**
         * Creates a new DTD-conformant document.
         * @return a new document, with a root element matching the DTD's root element tag
         */
        public Document newDocument() {
            Document doc = XML.newDocument();
            doc.appendChild(doc.createElementNS(rootElement[1], rootElement[0]));
            return doc;
        }

        /**
         * Creates a new document with the given root element.
         * @param namespaceUri namespace of the root element
         * @param qualifiedName name of the root element
         * @return a new document with the given root element
         */
        public Document newDocument(String namespaceUri, String qualifiedName) {
            Document doc = XML.newDocument();
            doc.appendChild(doc.createElementNS(namespaceUri, qualifiedName));
            return doc;
        }

        /**
         * Creates a new DTD-conformant document with the provided root Node.
         * @param root element to copy into a new document.
         * @return a new document copied from root, with a root element matching the DTD's root element tag.
         * @throws IllegalArgumentException if root is not an ELEMENT_NODE or does not match the DTD's root tag.
         */
        public Document newDocument(Node root) {

            if (root.getNodeType() != Node.ELEMENT_NODE) {
                throw new IllegalArgumentException("root needs to be an Element");
            }

            // A root without namespace support has a null local name and throws
            // NullPointerException here. A deep import copies the whole subtree, leaving the
            // source node unchanged.
            if (!root.getLocalName().equals(rootElement[0])) {
                throw new IllegalArgumentException("root element must be " + rootElement[0] + ", got " + root.getLocalName());      //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            Document doc = XML.newDocument();
            doc.appendChild(doc.importNode(root, true));
            return doc;

        }
    }

    /**
     * Computes the size of a DOM tree serialized in XML.
     * When overEstimate is true, gives a maximum size assuming all text and CDATA nodes are
     * really the encoded form (4/3*length) of a binary blob.
     * @param node DOM node tree to measure
     * @param overEstimate turn all ok Text and CDATA node lengths from length to 4/3*length
     * @return the size of the serialization of this XML fragment
     * @see #writeNode(Node, PrintWriter, String, boolean) #writeNode(Node, PrintWriter, String, boolean)
     */
    public static int estimatedSerializedSize(Node node, boolean overEstimate)
    {
        if (node == null)
        {
            return 0;
        }
        int size;

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                // This counts the name plus "<" and ">". A childless element adds one for the "/",
                // giving <a/> as 4. Otherwise the count doubles and adds one for "</a>", giving
                // <a></a> as 7.
                size = node.getLocalName().length() + 2;

                Node child = node.getFirstChild();
                if (child == null)
                    ++size;
                else
                    size = size * 2 + 1;

                String ns = node.getNamespaceURI();
                if (ns != null)
                {
                    Node parent = node.getParentNode();
                    // The 9 covers ` xmlns=""`, matching the declaration writeNode prints when the
                    // namespace changes. This estimate uses the parent's namespace, and attributes
                    // are not counted at all.
                    if (parent != null && !ns.equals(parent.getNamespaceURI()))
                        size += 9 + ns.length();
                }

                for (; child != null; child = child.getNextSibling())
                    size += estimatedSerializedSize(child, overEstimate);
                break;

            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                if (overEstimate) {
                    // Multiplying by 4/3 allows for base64 growth, computed in int, so 10
                    // characters count as 13. Entity escaping is not counted, and the product can
                    // overflow for values near a third of Integer.MAX_VALUE.
                    return 4*node.getNodeValue().length()/3;
                } else {
                    return node.getNodeValue().length();
                }

            default:
                return 0;
        }

        return size;
    }

}
