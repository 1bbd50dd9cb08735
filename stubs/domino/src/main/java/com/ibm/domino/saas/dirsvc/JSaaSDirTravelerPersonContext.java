/*
 * Stand-in for the Domino server's SaaS directory service: a subscriber's sync server and
 * provisioning mode (see SaasDirectory for the data, saasdir.nsf). It works in a server session
 * of its own.
 */
package com.ibm.domino.saas.dirsvc;

import java.util.List;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public class JSaaSDirTravelerPersonContext {

    private Session session;

    public void SetTravelerServer(String subscriberId, String clusterName, String provisionMode) throws NotesException {
        if (null == session) {
            session = NotesFactory.createSession();
        }
        List<Document> found = SaasDirectory.find(session, "Subscriber", "SubscriberID", subscriberId);
        Document doc;
        if (found.isEmpty()) {
            doc = SaasDirectory.open(session).createDocument();
            doc.replaceItemValue("Form", "Subscriber");
            doc.replaceItemValue("SubscriberID", subscriberId);
        } else {
            doc = found.get(0);
        }
        doc.replaceItemValue("TravelerServer", clusterName);
        doc.replaceItemValue("TravelerProvisionMode", provisionMode);
        doc.save(true);
    }

    public void recycle() {
        session = null;
    }
}
