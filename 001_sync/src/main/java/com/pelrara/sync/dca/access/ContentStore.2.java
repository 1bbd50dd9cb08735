package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;

/**
 * Wraps Domino database access for one sync thread: name conversion, document and folder creation,
 * copying and deletion. Domino objects handed out are registered with addDominoObject or recycled
 * with recycleDominoObject once they are no longer needed.
 */
public class ContentStore implements IDominoConstants {

	private String actingUserName = null;

    static final String crlf = ISyncConstants.CRLF;

    // add canonical, abbreviated and RFC 822 representations of the names
    /**
     * @param names Value
     * @return Value
     */
    public Value convertName(Value names) throws CAException {
        // get name objects to give us the canonical and abbreviated forms
        List<String> vnames = names.getValues();
        Iterator<String> nameIterator = vnames.iterator();
        List<Object> canonical = new ArrayList<>(vnames.size());
        List<Object> abbreviated = new ArrayList<>(vnames.size());
        List<Object> rfc822 = new ArrayList<>(vnames.size());
        try {
            StringBuilder tempSB = new StringBuilder();
            StringBuilder rfcBuilder = new StringBuilder();
            while (nameIterator.hasNext()) {
                String name = nameIterator.next();
                name = name.trim();

                // An entry with both '<' and '"' is stored unchanged in all three lists, so the
                // three lists always stay the same length as the input and index-aligned with it.
                if ((name.indexOf('<') >= 0) && (name.indexOf('"') >= 0)) {
                    // entries that already hold a quoted phrase and an address are kept as they are
                    canonical.add(name);
                    abbreviated.add(name);
                    rfc822.add(name);
                    continue;
                }

                // A name may carry a domain, e.g.:
                // CN=Jane Sample/OU=Unit/O=Org@mail.example
                // So we strip the domain part out before letting Notes try to determine the canonical and abbreviated names
                String domain = null;
                // The domain is split off only when the entry holds "CN=" and an '@' after the
                // first character, so a plain address such as "user@host" still goes to createName
                // whole. Everything after the first '@' becomes the domain and is appended again
                // to each of the three forms.
                if ((name.indexOf("CN=") >= 0) && (name.indexOf('@') > 0)) {
                    int loc = name.indexOf('@');
                    domain = name.substring(loc + 1);
                    name = name.substring(0, loc);
                }
                Name dominoname = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(name);
                String canon = dominoname.getCanonical();
                if (domain == null) {
                    canonical.add(canon);
                } else {
                    // One builder is reused for every name; resetting its length first keeps text
                    // from the previous name out of the result.
                    tempSB.setLength(0);
                    canonical.add(tempSB.append(canon).append('@').append(domain).toString());
                }
                String abb = dominoname.getAbbreviated();
                if (domain == null) {
                    abbreviated.add(abb);
                } else {
                    tempSB.setLength(0);
                    abbreviated.add(tempSB.append(abb).append('@').append(domain).toString());
                }
                String addr822 = dominoname.getAddr821();
                // build the RFC 822 form, with the quoted phrase when there is one
                rfcBuilder.setLength(0);
                boolean hasQuotedName = false;
                // With no RFC 821 address, the RFC 822 form comes from the abbreviated name
                // without the domain; the domain is appended afterwards by the else-branch below.
                if ((addr822 == null) || (addr822.length() == 0)) {
                    addr822 = names.nameToRfc822(abb);
                } else {
                    String phrase = dominoname.getAddr822Phrase();
                    hasQuotedName = (phrase != null) && (phrase.length() > 0);
                    if (hasQuotedName) {
                        rfcBuilder.append('"').append(phrase);
                        if (domain != null) {
                            rfcBuilder.append('@').append(domain);
                        }
                        rfcBuilder.append("\" <");
                    }
                }
                rfcBuilder.append(addr822);
                if (hasQuotedName) {
                    rfcBuilder.append('>');
                } else if (domain != null) {
                    rfcBuilder.append('@').append(domain);
                }
                rfc822.add(rfcBuilder.toString());
                // Each Name is recycled inside the loop, so a long list does not hold many native
                // handles at once. An exception before this line skips the recycle for that name.
                recycleDominoObject(dominoname);
            }
            // Each list is stored under its own key: canonical under 8, abbreviated under 7 and
            // RFC 822 under 9. The two-argument convertName relies on this mapping.
            names.addAlternateRepresentation(canonical, 8);
            names.addAlternateRepresentation(abbreviated, 7);
            names.addAlternateRepresentation(rfc822, 9);
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception in convertName, name="+names;
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 becomes a CanceledSyncException instead of a CAException. Every Notes
            // error handler in this class checks for it first, ahead of logging.
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "convertName", 1016, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 114, (short) 7, notesEx.text, debugInfo, notesEx);
        }
        return names;
    }

    /**
     * Maps convertto to a stored representation: 0 selects canonical (8), 3 selects RFC 822 (9),
     * and any other value selects abbreviated (7). The full conversion runs only when that
     * representation is not yet stored, so repeated calls reuse the first result.
     */
    public Value convertName(Value names, int convertto) throws CAException {
        int convertdata = 7;
        if (convertto == 0) {
            convertdata = 8;
        } else if (convertto == 3) {
            convertdata = 9;
        }

        if (names.getAlternateRepresentation(convertdata) == null) {
            convertName(names);
        }
        names.convertData(convertdata);
        return names;
    }

    // copy a document
    public lotus.domino.Document copyDocument(lotus.domino.Document doc) throws CAException {
    	lotus.domino.Document retdoc = null;
        try {
            retdoc = doc.copyToDatabase(getDatabase());
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+doc+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "copyDocument", 1083, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        }
        // The copy is registered only on success. When copyToDatabase throws, the method leaves
        // through the exception and nothing is registered.
        addDominoObject(retdoc);
        return retdoc;
    }

    /**
     * @param fromDoc
     * @param toDoc
     * @param fromField
     * @param toField
     *            when null, the item is copied under its own name.
     */
    public void copyField(lotus.domino.Document fromDoc, lotus.domino.Document toDoc, String fromField, String toField) throws CAException {
        try {
            Item item = fromDoc.getFirstItem(fromField);
            // Items of type 1084 or 1085 are never copied. A missing item is skipped without an
            // error, so copying an absent field does nothing.
            if (null != item && (item.getType() != 1084 && item.getType() != 1085)) {
                if (toField == null) {
                    toDoc.copyItem(item);
                } else {
                    toDoc.copyItem(item, toField);
                }
                recycleDominoObject(item);
            }
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception: ";
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "copyField", 1132, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 305, errcode, notesEx.text, debugInfo, notesEx);
        }

        return;
    }

    public lotus.domino.Document createDocument() throws CAException {
        lotus.domino.Document document = null;
        try {
            document = getDatabase().createDocument();
            // The CAException thrown here is not a NotesException, so it passes the catch below
            // unchanged and is not logged.
            if (document == null || !document.isValid()) {
                String debugInfo = "Doc could not be create, DOC="+document+crlf+toString();
                throw new CAException((short) 104, (short) 2, "", debugInfo);
            }
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+document+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createDocument", 1172, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        }
        addDominoObject(document);
        return document;
    }

    public String createFolder(String requestedParentUNID, String requestedFolderName) throws CAException {
        long sTime = System.currentTimeMillis();
        String newFolderUNID = "";
        StringBuilder newFolderName = new StringBuilder();
        try {
            // A null or empty parent UNID creates a top-level folder. Otherwise the parent's
            // $TITLE is prefixed with a backslash, e.g. parent "Work" plus "Q1" gives "Work\Q1". A
            // parent with an empty title also yields a top-level name.
            if (null != requestedParentUNID && !"".equals(requestedParentUNID)) {
                lotus.domino.Document doc = getDocumentByGUID(requestedParentUNID);
                if (null == doc) {
                    String errorText = "Error creating folder '"+requestedFolderName+"', requestedParentUNID="+requestedParentUNID+" not found";
                    throw new CAException((short) 104, (short) 2, errorText, "");
                }

                String parentFolderName = doc.getItemValueString("$TITLE");
                recycleDominoObject(doc);
                if (null != parentFolderName && 0 < parentFolderName.length()) {
                    newFolderName.append(parentFolderName);
                    newFolderName.append('\\');
                }
            }
            newFolderName.append(requestedFolderName);
            getDatabase().enableFolder(newFolderName.toString());
            newFolderUNID = getFolderUnid(newFolderName.toString());
        } catch (CAException caEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1223, 0, caEx.getLocalizedMessage(), caEx);
            }
            throw caEx;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception: requestedParentUNID="+requestedParentUNID+" requestedFolderName="+requestedFolderName+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1237, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1242, 0, "Creating folder "+newFolderName.toString()+" UNID="+newFolderUNID+" took "+(System.currentTimeMillis() - sTime)+" mSecs");
            }
        }
        return newFolderUNID;
    }

	public void deleteDocument(List<lotus.domino.Document> documents) throws CAException {
        deleteDocument(documents, false, true);
    }

	public void deleteDocument(List<lotus.domino.Document> documents, boolean bPermanentlyDelete, boolean checkUserACL) throws CAException {
        // Each non-null document is recycled right after its delete attempt, so the caller must
        // not use the list's documents afterwards. Null entries are skipped; a null list throws.
        if (null != documents) {
            Iterator<lotus.domino.Document> iterator = documents.iterator();
            while (iterator.hasNext()) {
                lotus.domino.Document aDoc = iterator.next();
                if (null != aDoc) {
                    deleteDocument(aDoc, bPermanentlyDelete, checkUserACL);
                    recycleDominoObject(aDoc);
                }
            }
        } else {
            String debugInfo = "Invalid Doc List, DOC LIST="+documents+crlf+toString();
            throw new CAException((short) 106, (short) 2, "", debugInfo);
        }
    }

	public void deleteDocument(lotus.domino.Document document) throws CAException {
        deleteDocument(document, false, true);
    }

	public void deleteDocument(lotus.domino.Document document, boolean bPermanentlyDelete, boolean checkUserACL) throws CAException {
        try {
            // A document already in the trash is removed again only when a permanent delete is
            // requested or the session syncs the trash. Otherwise nothing is done, and no log
            // entry is written.
            if (document != null && document.isValid() && (bPermanentlyDelete || (!isDeleted(document)) || getCafSession().supportsTrashSync())) {
                String docUnid = document.getUniversalID();
                Database docDb = document.getParentDatabase();
                ACLMgr aclMgr = null;
                if (checkUserACL) {
                    // The ACL manager is cached per Traveler user and built once from this store's
                    // database. If no DB info is on the thread, no ACL check takes place even when
                    // checkUserACL is true.
                    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                    if (null != dbInfo) {
                        aclMgr = UserCacheManager.getInstance().getDbAcl(dbInfo.getTravelerUser());
                        if (null == aclMgr) {
                            aclMgr = new ACLMgr(getDatabase(), dbInfo.getLoginUserCN(), true);
                            UserCacheManager.getInstance().setDbAcl(dbInfo.getTravelerUser(), aclMgr);
                        }
                    }
                }
                if (null != aclMgr && !aclMgr.hasDeleteAccess()) {
                    String debugInfo = "Access violation, DOC="+document+crlf+toString();
                    throw new CAException((short) 106, (short) 6, "", debugInfo);
                }

                boolean success = false;
                // This is called before the removal is attempted, so it has already run even when
                // the removal then fails.
                deletingDominoItem(document);
                // The document's own trash flag decides between permanent removal and moving it to
                // the trash. The argument true forces the removal.
                if (bPermanentlyDelete || document.isDeleted()) {
                	// document is being permanently deleted or is already in the trash
                    success = document.removePermanently(true);
                } else {
                	// move the document to the trash
                    success = document.remove(true);
                }
                if (!success) {
                    String debugInfo = "Doc could not be removed, DOC="+document+crlf+toString();
                    throw new CAException((short) 106, (short) 23, "", debugInfo);
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "deleteDocument", 1378, 0, "Document deleted, UNID="+docUnid+" on "+docDb+" PermanentlyDelete="+bPermanentlyDelete);
                }
            } else if (document == null || !isDeleted(document)) {
                String debugInfo = "Invalid DOC="+document+crlf+toString();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "deleteDocument", 1388, 0, debugInfo);
                }
            }
        } catch (NotesException notesEx) {
            // Notes errors are ignored; the document is left in place
        }

    }

    public void changeToAbbreviatedNames(Value value) {

        if (value != null && value.getValues() != null) {

            List<Object> data = value.getValues();

            // Entries are replaced in place in the value's own list. Any entry that fails,
            // including a non-String element, is logged and left unchanged, and the loop goes on
            // with the next entry.
            for (int i = 0; i < data.size(); i++) {
                try {
                    String name = (String) data.get(i);
                    String abbreviatedName = getAbbreviatedName(name);
                    if (!name.equals(abbreviatedName)) {
                        data.set(i, abbreviatedName);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "changeToAbbreviatedNames", 1420, 0, e);
                    }
                }
            }
        }
    }

    /**
     * Resolves a canonical name to its abbreviated form
     *
     * @param canonicalName
     * @return abbreviatedName, or canonicalName if it can't be resolved
     */
    public String getAbbreviatedName(String canonicalName) {

        // Null and empty input is returned as given, without creating a Notes Name.
        if (canonicalName != null && !canonicalName.isEmpty()) {
            String abbreviatedName = null;
            Name name;
            try {
                name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(canonicalName);
                abbreviatedName = name.getAbbreviated();
                recycleDominoObject(name);
            } catch (NotesException notesEx) {
                // if we failed to resolve then we just return the canonicalName
                abbreviatedName = canonicalName;
            }
            return abbreviatedName;
        } else {
            return canonicalName;
        }
    }

    public String getActingUserName() {
        return actingUserName;
    }

    public int getDocumentSize(lotus.domino.Document doc) {
        // Returns 0 for a null document or on a Notes error, so 0 does not always mean an empty
        // document.
        int size = 0;

        if (null != doc) {
            try {
                size = doc.getSize();
            } catch (NotesException ex) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "getDocumentSize", 1490, 0, "Error getting document size. NotesException: id=" + ex.id + " text=" + ex.text + " Exception=" + ex);
                }
            }
        }
        return size;
    }

    public DocumentCollection getAllDocuments() throws CAException {
        DocumentCollection collection = null;

        try {
            // The returned collection is not registered with addDominoObject here, unlike the
            // documents from copyDocument and createDocument.
            collection = getDatabase().getAllDocuments();
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC COLLECTION="+collection+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getAllDocuments", 1522, 0, debugInfo, notesEx);
            }

            throw new CAException((short) 107, errcode, notesEx.text, debugInfo, notesEx);
        }

        return collection;
    }

}
