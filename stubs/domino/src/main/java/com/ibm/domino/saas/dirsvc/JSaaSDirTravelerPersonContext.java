package com.ibm.domino.saas.dirsvc;

import lotus.domino.NotesException;

public class JSaaSDirTravelerPersonContext {
    public void SetTravelerServer(String subscriberId, String clusterName, String provisionMode) throws NotesException { throw new NotesException(4000, "x"); }
    public void recycle() { }
}
