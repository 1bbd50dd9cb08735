package com.ibm.domino.saas.dirsvc;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class JSaaSDirInventoryContext {

    public enum InventoryComponent { DIRECTORYSERVER }

    public String[] getDirectoryServerValues(Session session, InventoryComponent component) throws NotesException { throw new NotesException(4000, "x"); }
    public int getSite(Session session) throws NotesException { throw new NotesException(4000, "x"); }
    public String getServiceManagerPoolURL(Session session, int site) throws NotesException { throw new NotesException(4000, "x"); }
    public int getDataCenterScheduleOffset(Session session, int site) throws NotesException { throw new NotesException(4000, "x"); }
}
