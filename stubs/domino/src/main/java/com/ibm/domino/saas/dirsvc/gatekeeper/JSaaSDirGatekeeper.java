/*
 * Stand-in for the Domino server's SaaS directory service: the feature gatekeeper, which tells
 * whether a feature is on for a customer. Its data is in saasdir.nsf of the data directory (see
 * dominostub's SaasDirectory): "Gatekeeper" documents (Feature: the feature's name; CustomerID:
 * the customers it is on for, none: every customer). A feature without a document is off.
 */
package com.ibm.domino.saas.dirsvc.gatekeeper;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;

public class JSaaSDirGatekeeper {

    public static boolean IsFeatureEnabled(String feature, String customerId, String personId) throws NotesException {
        Database db = NotesFactory.createSession().getDatabase("", "saasdir.nsf");
        if (null == db || !db.isOpen()) {
            throw new NotesException(4060, "The SaaS directory saasdir.nsf is not available");
        }
        DocumentCollection all = db.getAllDocuments();
        for (Document d = all.getFirstDocument(); null != d; d = all.getNextDocument()) {
            if ("Gatekeeper".equalsIgnoreCase(d.getItemValueString("Form")) && feature.equalsIgnoreCase(d.getItemValueString("Feature"))) {
                boolean limited = false;
                for (Object c : d.getItemValue("CustomerID")) {
                    String id = c.toString().trim();
                    if (!id.isEmpty()) {
                        limited = true;
                        if (id.equals(customerId)) {
                            return true;
                        }
                    }
                }
                if (!limited) {
                    return true;
                }
            }
        }
        return false;
    }
}
