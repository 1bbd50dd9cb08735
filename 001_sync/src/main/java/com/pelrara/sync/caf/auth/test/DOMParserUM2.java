/*
 * Builds a UserMap like its superclass but with inheritance. A DEFAULTPREF element under USERS
 * supplies starting URI mappings, device preferences and user preferences, and each USER then
 * replaces only the sections it declares. The three values live in local variables across the loop
 * over USERS children, so whatever one USER sets also carries on to every later USER and DEFAULT
 * in document order. Individual sections are parsed with the superclass helpers.
 */
package com.pelrara.sync.caf.auth.test;

import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOMParser that applies default preferences (DEFAULTPREF) to users
 *
 */
public final class DOMParserUM2 extends DOMParserUM {
    public DOMParserUM2() {
        super();
    }

    /**
     * This method returns a Map of user ids to Map of Sync URI Mappings
     * @param document Node
     * @return UserMap
     */
    public UserMap getUsers(Node document) {
        UserMap retList = new UserMap();
        try {
            if (document == null || document.getNodeType() != Node.DOCUMENT_NODE) {
                return retList;
            }
            Node rootUser = ((Document) document).getDocumentElement();
                    Node elemUsers = findElement(rootUser, "USERS");

            // As in the superclass, a missing USERS element makes this line throw, and the catch
            // below returns an empty map.
            NodeList list = elemUsers.getChildNodes();
                Map<String, SyncURIMapping> uriMapping = null;

                // device preferences
            Map<String, Object> devicePreferences = null;

                // user preferences
            Map<String, Object> userPreference = null;

            // Only a DEFAULTPREF that is a direct child of USERS is seen; without one, the three
            // values start as null.
            Node prefNode = findElement(elemUsers, "DEFAULTPREF");
            if (prefNode != null) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.auth.test", "DOMParserUM2", "getUsers", 86,
                            0, "processing default preferences");
                }
                        Node childNode = findElement(prefNode, "URIMAPS");
                        uriMapping = getUriMapping(childNode);

                        // device preferences
                        devicePreferences = getAllDevicePreferences(prefNode);

                        // user preferences
                        childNode = findElement(prefNode, "USER_PREFERENCE");
                        userPreference = readPreference(childNode);
                    }
                    // Example: DEFAULTPREF has URIMAPS A, user1 has URIMAPS B and user2 has none;
                    // user1 gets B, and user2 also gets B rather than A.
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        String name = node.getNodeName();
                        if (name != null && "USER".equalsIgnoreCase(name)) {
                            String userID = getAttributeValue(node, "USER_ID");
                            String password = getAttributeValue(node, "PASSWORD");
                            Node childNode = findElement(node, "URIMAPS");
                            // Replacing a value only when its section exists is what lets earlier
                            // values flow through to later users.
                            if (childNode != null) {
                                uriMapping = getUriMapping(childNode);
                            }

                            // device preferences
                            childNode = findElement(node, "DEVICE_PREFERENCE");
                            // Presence is tested on the first DEVICE_PREFERENCE child, but
                            // getAllDevicePreferences then gathers every one of them from the USER
                            // node.
                            if (childNode != null) {
                                devicePreferences = getAllDevicePreferences(node);
                            }

                            // user preferences
                            childNode = findElement(node, "USER_PREFERENCE");
                            if (childNode != null) {
                                userPreference = readPreference(childNode);
                            }

                            // Only userPreference is copied; it stays null when neither DEFAULTPREF
                            // nor an earlier user gave one. The URI
                            // and device maps are shared between users.
                            retList.put(userID, password, uriMapping, devicePreferences,
                                    userPreference == null ? null : new HashMap(userPreference));
                        } else if (name != null && "DEFAULT".equalsIgnoreCase(name)) {
                            String userID = "default";
                            String password = "";
                            // DEFAULT stores the carried values uncopied and reads none of its own
                            // child sections, so its result depends on where it appears among the
                            // USER elements.
                            retList.put(userID, password, uriMapping, devicePreferences, userPreference);
                        }
                    }
                } catch (Exception ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.caf.auth.test", "DOMParserUM2", "getUsers", 142,
                                0, ex);
                    }
                }
                return retList;
            }

            // collects all Device preferences into map
            private Map<String, Object> getAllDevicePreferences(Node node) {
                // The superclass method is private, so this class repeats it: sections are keyed
                // by devID, or by "DEFAULT" when that preference is absent.
                HashMap<String, Object> retVal = new HashMap<String, Object>();
                NodeList childrens = node.getChildNodes();
                for (int i = 0; i < childrens.getLength(); i++) {
                    if (childrens.item(i).getNodeName().equalsIgnoreCase("DEVICE_PREFERENCE")) {
                        Map<String, Object> devProps = readPreference(childrens.item(i));
                        String val = (String) devProps.get(DEVICE_ID_PROPERTY);
                retVal.put(val == null ? "DEFAULT" : val, devProps);
            }
        }
        return retVal;
    }
}
