/*
 * Stand-in for the Domino server's SaaS directory service: the servers and their sites (see
 * SaasDirectory for the data, saasdir.nsf).
 */
package com.ibm.domino.saas.dirsvc;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class JSaaSDirServerCtx {

    public int getServerSite(Session session, String serverName) throws NotesException {
        return SaasDirectory.site(session, serverName);
    }
}
