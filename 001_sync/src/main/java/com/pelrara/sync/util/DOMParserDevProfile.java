/*
 * Reads device-profile XML and turns it into settings. parseXMLdata and parseXMLdataFile build a
 * DOM Document through XML.decode and return null on any failure; getDeviceProfileProperties then
 * maps each matching item under the root to a value and a type code. fixupXMLDoc works on the raw
 * text beforehand: it renames some item names, wraps the value of listed items in a textlist
 * element and re-serializes if anything changed. The class is also a SAX ErrorHandler whose
 * callbacks only log.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.logging.XLog;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class DOMParserDevProfile implements ErrorHandler {
    /**
     * None of these fields is final. DEVICE_ID_PROPERTY is not read in this class, and the other
     * three are read only by fixupXMLDoc; findItems and getDeviceProfileProperties use their own
     * literals, so changing these fields affects fixupXMLDoc alone.
     */
    public static String DEVICE_ID_PROPERTY = "devID";
    public static String ITEMNODE = "item";
    public static String ITEMNAMEATTR = "name";
    public static String TEXTLISTNODE = "textlist";

    public DOMParserDevProfile() {
    }

    /**
     * Each of the three callbacks logs at SEVERE and returns normally instead of throwing.
     */
    public void warning(SAXParseException ex) {
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "warning", 100, 0, ex);
        }

    }

    public void error(SAXParseException ex) {
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "error", 113, 0, ex);
        }

    }

    public void fatalError(SAXParseException ex) {
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "fatalError", 126, 0, ex);
        }

    }

    /**
     * Looks only at direct children of parent and matches the element name item without regard to
     * case; a null parent gives an empty list. Example with key devP: devPMaxAtt and $dplX are
     * kept, devXYZ is dropped, and devP itself is skipped because it is only four characters long.
     */
    protected List<Node> findItems(Node parent, String key) {
        List<Node> itemList = new ArrayList<>();
        String elementName = "item";
        if (parent == null) {
            return itemList;
        } else {
            NodeList list = parent.getChildNodes();

            for(int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                String nodeName = node.getNodeName();
                if (nodeName != null && nodeName.equalsIgnoreCase("item")) {
                    String itemname = this.getAttributeValue(node, "name");
                    // Names of four characters or fewer are skipped, as are nodes without a name
                    // attribute. A key longer than the name makes the substring below throw.
                    if (itemname != null && itemname.length() > 4) {
                        boolean add = false;
                        if (itemname.substring(0, key.length()).equalsIgnoreCase(key)) {
                            add = true;
                        }

                        if (itemname.substring(0, 4).equalsIgnoreCase("$DPL")) {
                            add = true;
                        }

                        if (add) {
                            itemList.add(node);
                        }
                    }
                }
            }

            return itemList;
        }
    }

    /**
     * Returns the value of the first attribute whose name matches ignoring case, or null when none
     * matches or the node has no attribute map, which DOM gives for non-element nodes such as
     * text.
     */
    protected String getAttributeValue(Node elementNode, String attributeName) {
        String retValue = null;
        NamedNodeMap attrs = elementNode.getAttributes();
        if (null != attrs) {
            for(int i = 0; i < attrs.getLength(); ++i) {
                Node att = attrs.item(i);
                if (null != att && att.getNodeName().equalsIgnoreCase(attributeName)) {
                    retValue = att.getNodeValue();
                    break;
                }
            }
        }

        return retValue;
    }

    /**
     * Null or empty input returns null at once. Parse exceptions are caught and logged, so null
     * also means the XML could not be decoded. The reader is closed in finally whatever the
     * outcome.
     */
    public Document parseXMLdata(String data) {
        Document returnValue = null;
        if (null != data && data.length() >= 1) {
            StringReader stringReader = null;

            try {
                stringReader = new StringReader(data);
                returnValue = XML.decode(stringReader, true, true);
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "parseXMLdata", 227, 0, ex);
                }
            } finally {
                if (null != stringReader) {
                    try {
                        stringReader.close();
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "parseXMLdata", 239, 0, e);
                        }
                    }
                }

            }

            return returnValue;
        } else {
            return null;
        }
    }

    /**
     * Like parseXMLdata but reads the named file through FileReader, which uses the platform
     * default charset. A missing file is logged and gives null; fileReader then stays null, so
     * close is skipped.
     */
    public Document parseXMLdataFile(String filename) {
        Document returnValue = null;
        FileReader fileReader = null;

        try {
            fileReader = new FileReader(filename);
            returnValue = XML.decode(fileReader, true, true);
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "parseXMLdataFile", 260, 0, ex);
            }
        } finally {
            if (null != fileReader) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "parseXMLdataFile", 272, 0, e);
                    }
                }
            }

        }

        return returnValue;
    }

    public Map<String, String[]> getDeviceProfileProperties(Document document) {
        return this.getDeviceProfileProperties(document, "devP");
    }

    /**
     * Maps each item name to {value, type code}, with S for text, N for number and L for textlist.
     * Each item has its own try, so a malformed one, such as an item with no children, is logged
     * at FINEST and the loop goes on. findItems runs outside that try, so its exceptions and a
     * null document reach the caller. A repeated name keeps the later entry.
     */
    public Map<String, String[]> getDeviceProfileProperties(Document document, String key) {
        Map<String, String[]> fromDevice = new HashMap<>();
        String[] entry = new String[2];
        Node rootElem = document.getDocumentElement();
        List<Node> items = this.findItems(rootElem, key);
        Node elemItem = null;
        String itemName = null;
        NodeList list = null;
        Node itemDataType = null;
        NodeList values = null;
        int valuesLength = 0;

        for(int i = 0; i < items.size(); ++i) {
            try {
                elemItem = items.get(i);
                itemName = this.getAttributeValue(elemItem, "name");
                // The item named DevProfileConstants.MaxAttachSize[0], compared without case, is
                // never put in the map.
                if (!DevProfileConstants.MaxAttachSize[0].equalsIgnoreCase(itemName)) {
                    list = elemItem.getChildNodes();
                    // The first child is taken as the data-type element. If it lacks exactly one
                    // child, as with a leading whitespace text node, the loop below takes the
                    // first child whose DOM name does not start with #, which excludes text and
                    // comment nodes; if none qualifies, the first child stays in use.
                    itemDataType = list.item(0);
                    values = itemDataType.getChildNodes();
                    valuesLength = values.getLength();
                    if (1 != valuesLength) {
                        for(int k = 0; k < list.getLength(); ++k) {
                            if (!list.item(k).getNodeName().startsWith("#")) {
                                itemDataType = list.item(k);
                                values = list.item(k).getChildNodes();
                                valuesLength = values.getLength();
                                break;
                            }
                        }
                    }

                    // A new array for every item, so map values never share storage and a missing
                    // value stays an empty string.
                    entry = new String[]{"", ""};
                    if ("text".equalsIgnoreCase(itemDataType.getNodeName())) {
                        entry[1] = "S";
                        if (valuesLength > 0) {
                            entry[0] = values.item(0).getNodeValue();
                            fromDevice.put(itemName, entry);
                        } else {
                            fromDevice.put(itemName, entry);
                        }
                    } else if ("number".equalsIgnoreCase(itemDataType.getNodeName())) {
                        // The value must pass Integer.parseInt: 42 and -7 are stored as strings,
                        // while 4.5 or a value beyond int range is logged and left out, as is a
                        // number element with no value.
                        entry[1] = "N";
                        if (valuesLength > 0) {
                            entry[0] = values.item(0).getNodeValue();

                            try {
                                Integer.parseInt(entry[0]);
                                fromDevice.put(itemName, entry);
                            } catch (Exception notNum) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", "DOMParserDevProfile", "getDeviceProfileProperties", 386, 0, "Value " + entry[0] + " for setting " + itemName + " is not an integer, skipping");
                                }
                            }
                        } else if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", "DOMParserDevProfile", "getDeviceProfileProperties", 391, 0, "Setting " + itemName + " has no value specified, skipping. Value required for number datatype");
                        }
                    } else if ("textlist".equalsIgnoreCase(itemDataType.getNodeName())) {
                        // Text children are joined with colons in order:
                        // <text>a</text><text/><text>b</text> gives a:b because a later empty text
                        // is ignored, while an empty first text sets the value to empty, so
                        // <text/><text>b</text> gives :b. Other child nodes, whitespace text
                        // included, are only logged.
                        entry[1] = "L";
                        if (valuesLength > 0) {
                            boolean firstText = true;
                            for(int y = 0; y < valuesLength; ++y) {
                                Node listItem = values.item(y);
                                if ("text".equalsIgnoreCase(listItem.getNodeName())) {
                                    NodeList listValues = listItem.getChildNodes();
                                    if (listValues.getLength() > 0) {
                                        if (!firstText) {
                                            entry[0] = entry[0] + ":" + listValues.item(0).getNodeValue();
                                        } else {
                                            entry[0] = listValues.item(0).getNodeValue();
                                        }
                                    } else if (firstText) {
                                        entry[0] = "";
                                    }
                                    firstText = false;
                                } else if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", "DOMParserDevProfile", "getDeviceProfileProperties", 428, 0, "Unknown datatype in textlist for setting " + itemName + " is " + itemDataType.getNodeName());
                                }
                            }

                            fromDevice.put(itemName, entry);
                        } else {
                            fromDevice.put(itemName, entry);
                        }
                    } else if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DOMParserDevProfile", "getDeviceProfileProperties", 441, 0, "Invalid config data for item " + itemName + ". Unknown datatype=" + itemDataType.getNodeName());
                    }
                }
            } catch (Exception err) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DOMParserDevProfile", "getDeviceProfileProperties", 447, 0, "Exception parsing config setting " + itemName + ". Exception is " + err.getMessage());
                }
            }
        }

        return fromDevice;
    }

    /**
     * The renaming is plain text replacement over the whole document, so matching text outside
     * name attributes changes too. A null input returns null.
     */
    public String fixupXMLDoc(String xmldata) {
        String _xmldata = xmldata;
        if (null != xmldata) {
            _xmldata = xmldata.replaceAll("devPMaxAtt", DevProfileConstants.MaxAttachSize[0]);
            _xmldata = _xmldata.replaceAll("devPCalFEnable", DevProfileConstants.EnableCalFuture[0]);
            if (_xmldata.contains("devpappls")) {
                _xmldata = _xmldata.replaceAll("devpappls", DevProfileConstants.ApplsToSync[0]);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DOMParserDevProfile", "fixupXMLDoc", 484, 0, "replaced devpappls with devPappls");
                }
            }
        }

        Document domdoc = this.parseXMLdata(_xmldata);
        boolean domDocUpdated = false;
        // Empty text or unparsable XML ends here with only the renaming applied.
        if (domdoc == null) {
            return _xmldata;
        } else {
            // getElementsByTagName finds item elements at any depth and matches the tag
            // case-sensitively, unlike findItems, which checks only the root's direct children and
            // ignores case.
            NodeList items = domdoc.getElementsByTagName(ITEMNODE);
            // A working copy of the names to fix: each name is removed when first met, so only its
            // first item in document order is handled, and the scan stops once all names have been
            // seen.
            ArrayList<String> listOfTextlistItems = new ArrayList<>(DevProfileConstants.textlistTable);
            String itemname = null;

            for(int i = 0; i < items.getLength(); ++i) {
                Node item = items.item(i);
                itemname = this.getAttributeValue(item, ITEMNAMEATTR);
                if (listOfTextlistItems.contains(itemname)) {
                    listOfTextlistItems.remove(itemname);
                    Node child = item.getFirstChild();
                    // Skips leading non-element children; the loop stops at the first element or
                    // at the last child, even if that is still text.
                    while (child != null && child.getNodeType() != Node.ELEMENT_NODE && child.getNextSibling() != null) {
                        child = child.getNextSibling();
                    }
                    // An item whose first element is already textlist is left alone. An empty
                    // value element is replaced in place by an empty textlist; one with content is
                    // deep-copied into a new textlist appended as the item's last child, then
                    // removed, so <item name=X><text>a</text></item> becomes <item
                    // name=X><textlist><text>a</text></textlist></item>.
                    if (!TEXTLISTNODE.equals(child.getNodeName())) {
                        domDocUpdated = true;
                        Node valueNode = child.getFirstChild();
                        Node newChild;
                        if (null == valueNode) {
                            newChild = domdoc.createElement(TEXTLISTNODE);
                            item.replaceChild(newChild, child);
                        } else {
                            newChild = child.cloneNode(true);
                            Node addChild = domdoc.createElement(TEXTLISTNODE);
                            item.appendChild(addChild);
                            addChild.appendChild(newChild);
                            item.removeChild(child);
                        }
                    }

                    if (listOfTextlistItems.isEmpty()) {
                        break;
                    }
                }
            }

            // Serializing only on change keeps unchanged input in its original formatting. The
            // identity transform writes an XML declaration first, which is cut off below. If the
            // transform fails, the renamed but structurally unchanged text is returned.
            if (domDocUpdated) {
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    StreamResult result = new StreamResult(new StringWriter());
                    transformer.transform(new DOMSource(domdoc), result);
                    _xmldata = result.getWriter().toString();
                    // strip the XML declaration up to its closing '>'
                    if (_xmldata.startsWith("<?xml")) {
                        int endIndex = _xmldata.indexOf(62);
                        _xmldata = _xmldata.substring(endIndex + 1);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DOMParserDevProfile", "fixupXMLDoc", 552, 0, "DOMParserDevProfile:UpdateTextListNodes Warning - xml transform failed", e);
                    }
                }
            }

            return _xmldata;
        }
    }
}
