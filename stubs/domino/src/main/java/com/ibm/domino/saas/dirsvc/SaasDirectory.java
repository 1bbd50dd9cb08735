/*
 * Stand-in for the Domino server's SaaS directory service: its data is the database saasdir.nsf
 * of the data directory: "Inventory" documents (Component, Site, Value: the deployed components
 * of each site, e.g. DIRECTORYSERVER, SERVICEMANAGERPOOL, DATACENTERSCHEDULEOFFSET), "Server"
 * documents (ServerName, Site) and "Subscriber" documents (SubscriberID, TravelerServer,
 * TravelerProvisionMode).
 */
package com.ibm.domino.saas.dirsvc;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

final class SaasDirectory {

    static final String FILE = "saasdir.nsf";

    private SaasDirectory() {
    }

    static Database open(Session session) throws NotesException {
        Database db = session.getDatabase("", FILE);
        if (null == db || !db.isOpen()) {
            throw new NotesException(4060, "The SaaS directory " + FILE + " is not available");
        }
        return db;
    }

    /** The documents of a form whose item has the value (ignoring case). */
    static List<Document> find(Session session, String form, String item, String value) throws NotesException {
        List<Document> found = new ArrayList<Document>();
        DocumentCollection all = open(session).getAllDocuments();
        for (Document d = all.getFirstDocument(); null != d; d = all.getNextDocument()) {
            if (form.equalsIgnoreCase(d.getItemValueString("Form")) && (null == item || value.equalsIgnoreCase(d.getItemValueString(item)))) {
                found.add(d);
            }
        }
        return found;
    }

    static int site(Session session, String serverName) throws NotesException {
        String canonical = session.createName(serverName).getCanonical();
        for (Document d : find(session, "Server", null, null)) {
            if (session.createName(d.getItemValueString("ServerName")).getCanonical().equalsIgnoreCase(canonical)) {
                return d.getItemValueInteger("Site");
            }
        }
        throw new NotesException(4091, "Server " + serverName + " is not in the SaaS directory");
    }

    /** The values of a component's inventory documents at a site (any site when site is negative). */
    static List<String> inventory(Session session, String component, int site) throws NotesException {
        List<String> values = new ArrayList<String>();
        for (Document d : find(session, "Inventory", "Component", component)) {
            if (site < 0 || d.getItemValueInteger("Site") == site) {
                for (Object o : d.getItemValue("Value")) {
                    values.add(o.toString());
                }
            }
        }
        return values;
    }
}
