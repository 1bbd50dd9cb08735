/*
 * Stand-in for the Domino server's SaaS directory service: the inventory of deployed components
 * (see SaasDirectory for the data, saasdir.nsf).
 */
package com.ibm.domino.saas.dirsvc;

import java.util.List;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class JSaaSDirInventoryContext {

    public enum InventoryComponent { DIRECTORYSERVER }

    /** The values of a component over all sites. */
    public String[] getDirectoryServerValues(Session session, InventoryComponent component) throws NotesException {
        List<String> l = SaasDirectory.inventory(session, component.name(), -1);
        return l.toArray(new String[0]);
    }

    /** The site of this server. */
    public int getSite(Session session) throws NotesException {
        return SaasDirectory.site(session, session.getServerName());
    }

    public String getServiceManagerPoolURL(Session session, int site) throws NotesException {
        List<String> l = SaasDirectory.inventory(session, "SERVICEMANAGERPOOL", site);
        if (l.isEmpty()) {
            throw new NotesException(4091, "No service manager pool at site " + site);
        }
        return l.get(0);
    }

    public int getDataCenterScheduleOffset(Session session, int site) throws NotesException {
        List<String> l = SaasDirectory.inventory(session, "DATACENTERSCHEDULEOFFSET", site);
        if (l.isEmpty()) {
            throw new NotesException(4091, "No data center schedule offset at site " + site);
        }
        try {
            return Integer.parseInt(l.get(0).trim());
        } catch (NumberFormatException e) {
            throw new NotesException(4000, "Invalid data center schedule offset " + l.get(0));
        }
    }
}
