package com.ibm.domino.saas.dirsvc;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class JSaaSDirServerCtx {
    public int getServerSite(Session session, String serverName) throws NotesException { throw new NotesException(4000, "x"); }
}
