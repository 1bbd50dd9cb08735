/*
 * Stand-in for the Domino server's Java API: lotus.domino.AdministrationProcess. A request is an
 * "AdminRequest" document in the server's admin4.nsf (ProxyAction, ProxyAuthor, ProxyServer and
 * the request's values), as the administration process reads them; it returns the request's note id.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class AdministrationProcess implements lotus.domino.AdministrationProcess {

    /** The request that sets a server's Outlook client support. */
    static final String ENABLE_OUTLOOK_SUPPORT = "187";

    private final Session session;
    private final String server;

    AdministrationProcess(Session session, String server) {
        this.session = session;
        this.server = server;
    }

    @Override
    public String setEnableOutlookSupport(String serverName, boolean flag) throws NotesException {
        lotus.domino.Database admin = session.getDatabase(server, "admin4.nsf");
        admin.open();
        lotus.domino.Document request = admin.createDocument();
        request.replaceItemValue("Form", "AdminRequest");
        request.replaceItemValue("ProxyAction", ENABLE_OUTLOOK_SUPPORT);
        request.replaceItemValue("ProxyAuthor", session.getUserName());
        request.replaceItemValue("ProxyServer", new Name(serverName).getCanonical());
        request.replaceItemValue("ProxyTextItem1", flag ? "1" : "0");
        request.save(true);
        return request.getNoteID();
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
