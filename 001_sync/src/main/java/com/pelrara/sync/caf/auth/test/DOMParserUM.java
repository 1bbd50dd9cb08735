/*
 * Turns a user configuration XML file into a UserMap. parseXMLdata reads the file into a DOM
 * Document, and getUsers walks the USER and DEFAULT children of the USERS element. For each of
 * these, findElement locates the URIMAPS and USER_PREFERENCE sections. getUriMapping turns URIMAP
 * attributes into SyncURIMapping entries keyed by device, readPreference collects KEY/VALUE pairs,
 * and getAllDevicePreferences groups DEVICE_PREFERENCE sections by their devID. Element names are
 * matched case-insensitively. getUsers and parseXMLdata catch exceptions and log them through
 * XLog, returning partial or null results instead.
 */
package com.pelrara.sync.caf.auth.test;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.logging.XLog;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * This class parses the XML file using an DOM parser
 *
 */
public class DOMParserUM implements ErrorHandler {
    /**
     * Preference KEY whose VALUE names the device a DEVICE_PREFERENCE section belongs to;
     * getAllDevicePreferences uses that value as its map key.
     */
    public static final String DEVICE_ID_PROPERTY = "devID";

    public DOMParserUM() {}

    // overridable
    public void warning(SAXParseException ex) {
        // SAX ErrorHandler callback; it logs the warning at SEVERE and returns without rethrowing.
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "warning", 74,
                    0, ex);
        }
    }

    // overridable
    public void error(SAXParseException ex) {
        // Logs the recoverable parse error and returns without rethrowing.
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "error", 87,
                    0, ex);
        }
    }

    // overridable
    public void errorHandler(Exception ex) {
        // Shared sink for exceptions caught in getUriMapping, readPreference and parseXMLdata; it
        // only logs, so those callers carry on with a partial or null result.
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "errorHandler", 98,
                    0, ex);
        }
    }

    // overridable
    public void fatalError(SAXParseException ex) {
        // Logs the fatal parse error and returns without rethrowing.
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "fatalError", 111,
                    0, ex);
        }
    }

    /**
     * This method finds the element by name: the parent itself or one of its children
     * @param parent node to search from
     * @param elementName element to find out
     * @return the matching node, or null if none matches
     */
    protected Node findElement(Node parent, String elementName) {
        // A null parent yields null, so callers can pass the result straight to getUriMapping or
        // readPreference, which also return null for a null node.
        if (parent == null) {
            return null;
        }
        String name = parent.getNodeName();
        // The parent itself is checked first, so asking for the name of the node passed in returns
        // that node.
        if (name != null && name.equalsIgnoreCase(elementName)) {
            return parent;
        }

        // Only direct children are searched, not deeper descendants; the first match in document
        // order wins, so of two URIMAPS children only the first is used.
        NodeList list = parent.getChildNodes(); // all possible types
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeName = node.getNodeName();
            if (nodeName != null && nodeName.equalsIgnoreCase(elementName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * This method gets the value for an attribute name
     * @param elementNode Node
     * @param attributeName String
     * @return String
     */
    protected String getAttributeValue(Node elementNode, String attributeName) {
        String retValue = null;
        // getAttributes returns null for non-element nodes such as text, so those yield null;
        // attribute lookup by name is exact, unlike the case-insensitive element matching
        // elsewhere.
        NamedNodeMap attrs = elementNode.getAttributes();
        if (attrs != null) {
            Node att = attrs.getNamedItem(attributeName);
            if (att != null) {
                retValue = att.getNodeValue();
            }
        }
        return retValue;
    }

    /**
     * This method parses the data for attributes into a map of sync URI mapping objects
     * @param parent Node
     * @return Map
     */
    protected Map<String, SyncURIMapping> getUriMapping(Node parent) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getChildNodes(); // all possible types
        // Any non-null parent gets a new map, which is empty if it has no URIMAP children.
        Map<String, SyncURIMapping> map = new HashMap<String, SyncURIMapping>();
        Node node = null;
        String nodeName = null;
        for (int i = 0; i < list.getLength(); i++) {
            node = list.item(i);
            nodeName = node.getNodeName();
            if (nodeName != null && "URIMAP".equalsIgnoreCase(nodeName)) {
                String device = getAttributeValue(node, "DEVICE");
                String server = getAttributeValue(node, "SERVER");
                String userid = getAttributeValue(node, "USER_ID");
                String password = getAttributeValue(node, "PASSWORD");
                String sDoLookup = getAttributeValue(node, "DOLOOKUP");
                // Entries lacking DEVICE or SERVER are skipped silently, while USER_ID and
                // PASSWORD may be null.
                if (device != null && server != null) {
                    // DOLOOKUP is true only for "true" in any case or "1", after trimming; e.g. "
                    // TRUE " gives true, while "yes" or a missing attribute gives false.
                    boolean bDoLookup = (sDoLookup != null
                            && (sDoLookup.trim().equalsIgnoreCase("true") || sDoLookup.trim().equals("1")));
                    try {
                        // A later URIMAP with the same DEVICE replaces the earlier one; if
                        // building the URI or mapping throws, only this entry is dropped and the
                        // loop goes on.
                        map.put(device, new SyncURIMapping(new URI(server), userid, password, bDoLookup));
                    } catch (Exception e) {
                        errorHandler(e);
                    }
                }
            }
        }
        return map;
    }

    /**
     * converts String to Integer
     * @param value String
     * @return Object
     */
    protected Object toObject(String value) {
        // Integer.valueOf("42") returns Integer 42, while "4x" or null throws
        // NumberFormatException and the original string (or null) is returned.
        Object obj = value;
        try {
            obj = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // not a number, keep the string
        }
        return obj;
    }
    /**
     * This method parses the data for preferences  into a map
     * @param parent Node
     * @return Map
     */
    protected Map<String, Object> readPreference(Node parent) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getChildNodes(); // all possible types
        Map<String, Object> map = new HashMap<String, Object>();
        Node node = null;
        String nodeName = null;
        for (int i = 0; i < list.getLength(); i++) {
            node = list.item(i);
            nodeName = node.getNodeName();
            // Values are kept as strings; a PREFERENCE missing KEY or VALUE is skipped, and a
            // repeated KEY keeps the last value.
            if (nodeName != null && "PREFERENCE".equalsIgnoreCase(nodeName)) {
                String key = getAttributeValue(node, "KEY");
                String value = getAttributeValue(node, "VALUE");
                if (key != null && value != null) {
                    try {
                        map.put(key, value);
                    } catch (Exception e) {
                        errorHandler(e);
                    }
                }
            }
        }
        return map;
    }

    /**
     * This method returns a Map of user ids to Map of Sync URI Mappings
     * @param document Node
     * @return UserMap
     */
    public UserMap getUsers(Node document) {
        UserMap retList = new UserMap();
        try {
            // Anything other than a Document node, including the null returned by a failed
            // parseXMLdata, yields an empty UserMap.
            if (document == null || document.getNodeType() != Node.DOCUMENT_NODE) {
                return retList;
            }
            Node rootUser = ((Document) document).getDocumentElement();
            // If neither the root nor one of its direct children is named USERS, elemUsers is null
            // and the next line throws; the catch below logs it and returns the empty map.
            Node elemUsers = findElement(rootUser, "USERS");

            NodeList list = elemUsers.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                String name = node.getNodeName();
                if (name != null && "USER".equalsIgnoreCase(name)) {
                    String userID = getAttributeValue(node, "USER_ID");
                    String password = getAttributeValue(node, "PASSWORD");
                    Node childNode = findElement(node, "URIMAPS");
                    // Without a URIMAPS section childNode is null and uriMapping becomes null; the
                    // same holds for userPreference when USER_PREFERENCE is absent.
                    Map<String, SyncURIMapping> uriMapping = getUriMapping(childNode);

                    // device preferences
                    Map<String, Object> devicePreferences = getAllDevicePreferences(node);

                    // user preferences
                    childNode = findElement(node, "USER_PREFERENCE");
                    Map<String, Object> userPreference = readPreference(childNode);

                    retList.put(userID, password, uriMapping, devicePreferences, userPreference);
                } else if (name != null && "DEFAULT".equalsIgnoreCase(name)) {
                    String userID = "default";
                    String password = "";
                    Node childNode = findElement(node, "URIMAPS");
                    Map<String, SyncURIMapping> uriMapping = getUriMapping(childNode);

                    // device preferences
                    Map<String, Object> devicePreferences = getAllDevicePreferences(node);

                    // user preferences
                    childNode = findElement(node, "USER_PREFERENCE");
                    Map<String, Object> userPreference = readPreference(childNode);

                    retList.put("default", "", uriMapping, devicePreferences, userPreference);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop early; users put before it stay in the returned map.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "getUsers", 360,
                        0, ex);
            }
        }
        return retList;
    }

    // collects all Device preferences into map
    private Map<String, Object> getAllDevicePreferences(Node node) {
        // Always non-null, and empty when there are no DEVICE_PREFERENCE children; sections with
        // the same devID, or several without one (all keyed "DEFAULT"), overwrite each other, so
        // the last wins.
        HashMap<String, Object> retVal = new HashMap<String, Object>();
        NodeList childrens = node.getChildNodes();
        for (int i = 0; i < childrens.getLength(); i++) {
            if (childrens.item(i).getNodeName().equalsIgnoreCase("DEVICE_PREFERENCE")) {
                Map<String, Object> devProps = readPreference(childrens.item(i));
                // The cast holds because readPreference stores only String values.
                String val = (String) devProps.get(DEVICE_ID_PROPERTY);
                retVal.put(val == null ? "DEFAULT" : val, devProps);
            }
        }
        return retVal;
    }

    /**
     * This method creates the XML DOM parsing for the data file
     * @param filename filname of XML data
     * @return Document
     */
    public Document parseXMLdata(String filename) {
        Document returnValue = null;
        FileReader fileReader = null;
        try {
            // FileReader decodes the file with the platform default charset.
            fileReader = new FileReader(filename);
            returnValue = XML.decode(fileReader);
        }
        catch (Exception ex) {
            // On any failure, including a missing file, the error is logged and null is returned.
            errorHandler(ex);
        } finally {
            // Closing in finally releases the reader whether decode succeeds or throws.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM", "parseXMLdata", 423,
                                0, e);
                    }
                }
            }
        }
        return returnValue;
    }

}
