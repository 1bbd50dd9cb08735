/*
 * Implements an admin add-in command whose subcommands show, remove, add or dump the per-account
 * document records kept by BannedDocManager. process reads the subcommand and dispatches to a
 * helper. show and remove go through getBannedDocs, which fills three shared list fields (all,
 * banned-only, candidate-only); processBannedDocs then renders those lists as XML or text. The
 * fields rc, msg, docId and userId carry state between helpers: msg is printed once in process's
 * finally block, and rc 1 makes process print usage. A configured NTS_BANNED_DOC_LIMIT of zero or
 * less stops the listing and makes dump report the feature as disabled.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.w3c.dom.Element;

public class BannedDoc extends AbstractAddinCommand {
    
    private static final String indent    = "  ";
    /**
     * Text row layout used by processToText: info type padded to 8, UNID padded to 32, then user
     * name and failure count, all after a two-space indent.
     */
    private static final String docFormat = indent + "%-8s  %-32s  %s %s";
    
    /**
     * Set from command parameters; userId is replaced by the normalized traveler user once
     * normalizeUser has run.
     */
    String docId;
    String userId;

    /**
     * Final message for the command, printed by process in its finally block; a later assignment
     * overwrites an earlier one, so only the last one set is shown.
     */
    String msg;

    /**
     * The getAllDocuments calls replace this list, while the two final lists are passed to
     * BannedDocManager.getAllDocuments or, in the single-document path, filled here and split by
     * isBanned.
     */
    List<BannedDocObject> allBannedDocList   = new ArrayList<BannedDocObject>();
    final  List<BannedDocObject> onlyBannedDocs = new ArrayList<BannedDocObject>();
    final  List<BannedDocObject> onlyCandidatesDocs = new ArrayList<BannedDocObject>();

    /**
     * Shared return code: 0 success, 1 bad syntax (process then prints usage), 2 bad user, 4
     * database or document failure, or whatever DumpDoc returns.
     */
    int rc = 0;
    
    private static final String UNKNOWN_USER_FOR_ACCT_ID      = "Unknown User for Account ID ";

    public BannedDoc() {
        super("BannedDoc", "NTS_HELP_BANNEDDOC", "NTS_USAGE_BANNEDDOC");
    }

    @Override
    public int process() {
        try {

            if (hasMoreParameters()) {
                // Subcommands match case-insensitively; an unknown subcommand or no parameters at
                // all yields rc 1.
                String subCommand = nextParameter();

                if ("dump".equalsIgnoreCase(subCommand)) {
                    dumpBannedDocs();
                    rc = 0;
                }

                else if ("add".equalsIgnoreCase(subCommand)) {
                    rc = addBannedDoc();
                }

                else if ("remove".equalsIgnoreCase(subCommand)) {
                    rc = processBannedDocs(true);
                }
                
                else if ("show".equalsIgnoreCase(subCommand)) {
                    rc = processBannedDocs(false);
                }

                else {
                    rc = 1;
                }
            }
            else {
                rc = 1;
            }

            // Usage
            if (rc == 1) {
                // This replaces any message a helper set, so a syntax error reports NTS_ADMN_509
                // followed by usage.
                msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                usage();
            }

        }
        catch (NTSBadUserException bux)   {
            // A bad user maps to rc 2 without extra output here; a message set before the throw is
            // still printed by the finally block.
            rc = 2;
        }
        catch (NotesException notesEx) {
            rc = printException(notesEx);
        }
        catch (Exception ex)  {
            rc = printException(ex);
        }
        finally {
            if (null != msg)
                printMessage(msg);
        }
        return rc;
    }
    
    /**
     * Dumps every banned entry whose failure count has reached the configured limit by running a
     * DumpDoc command as "DumpDoc <guid> <userName>". Entries whose account ID has no cached user
     * name are skipped with a FINE log. The success message reports the size of onlyBannedDocs,
     * not the number dumped: with three banned entries, one for an unknown account, it still
     * reports 3.
     */
    private void dumpBannedDocs() {
        int bannedDocLimit = Configuration.NTS_BANNED_DOC_LIMIT.getInt();
        if (bannedDocLimit <= 0) {
            msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_DISABLED");
            return;
        }
        int bannedDocCount = 0;
        try {
            // The return value is ignored; getBannedDocs resets rc to 0 and stores its outcome
            // there.
            this.getBannedDocs();

            if (!onlyBannedDocs.isEmpty()) {
                bannedDocCount = onlyBannedDocs.size();
                for (BannedDocObject bannedDoc : onlyBannedDocs) {
                    if (bannedDoc.fcount >= bannedDocLimit) {
                        String userName = UserCacheManager.getInstance().getUserName(bannedDoc.tsAccountID);
                        if (null == userName || userName.isEmpty()) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "BannedDoc", "dumpBannedDocs", 149, 0, "Cannont DumpDoc " + bannedDoc.guid + " because account ID " + bannedDoc.tsAccountID + " is unknown");
                            }
                            continue;
                        }
                        StringBuilder sbDumpDocCommand = new StringBuilder("DumpDoc " + bannedDoc.guid + " " + userName);
                        DumpDoc dumpDoc = new DumpDoc();
                        dumpDoc.disableAudit();
                        // rc takes each DumpDoc's return code, so the last dump decides which
                        // final message follows.
                        rc = dumpDoc.execute(sbDumpDocCommand, locale, getOutputStream(), this.getFormat());
                    }
                }
            }
            
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "BannedDoc", "dumpBannedDocs", 166, 0, e);
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "BannedDoc", "dumpBannedDocs", 170, 0, e);
            }
            rc = 4;
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "BannedDoc", "dumpBannedDocs", 174, 0, notesEx.toString(), notesEx);
            }
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        } catch (NTSBadUserException badUserEx) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "BannedDoc", "dumpBannedDocs", 179, 0, badUserEx.toString(), badUserEx);
            }
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        }
        // rc 0 gives the count message; any other code gives NTS_ADMN_500 with the return-code
        // text, plus usage when rc is 1.
        if (0 == rc) {
            msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_DUMPED_DOCUMENTS_1", Integer.toString(bannedDocCount));
        }
        else {
            msg = MsgResource.getMessage("NTS_ADMN_500", 
                    getInputCommand(), getReturnCodeString(rc));
            if (1 == rc)
                usage();
        }
    }

    /**
     * Normalizes userId into dbInfo, opens the user's mail database with failover under the user's
     * session, and looks up docId there. Each failure sets rc 4 and msg. When the database cannot
     * be opened doc stays null, so the second check overwrites the message with the document-open
     * error. Callers must test both rc and the returned document.
     */
    private Document getDocument() throws NTSBadUserException {
        Document doc = null;

        // Get database & document
        normalizeUser(userId, null, dbInfo, false, false);
        XLog.setLoggingContext(dbInfo.getTravelerUser());
        userId = dbInfo.getTravelerUser();

        Database mailDB = Dispatch.getDispatchThreadData().getDatabaseWithFailover(dbInfo.getServer(),
            dbInfo.getPath(), false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
        if (null != mailDB) {
            doc = GetDocumentFromDocID(mailDB, docId);
        }
        else {
            msg = MsgResource.getMessage("NTS_ADMN_500", 
                getInputCommand(), 
                MsgResource.getMessage("NTS_ADMN_519_UNABLE_OPEN", 
                    dbInfo.getServer() + dbInfo.getPath()));
            rc = 4;
        }
        if (doc == null)
        {
            msg = MsgResource.getMessage("NTS_ADMN_500",
                getInputCommand(), MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_OPEN", docId));
            rc = 4;
        }
        return doc;
    }
    
    private int addBannedDoc() throws NTSBadUserException, NotesException, PersistenceException {
        // Needs a document ID plus a user name, and the name may span several tokens: for "add
        // <docId> John Q Smith" the user is "John Q Smith".
        if (getRemainingParameterCount() < 2) {
            rc = 1;
        }
        else {
            docId  = nextParameter();
            userId = getAllRemainingParameters();
            Document doc = getDocument();
            if (rc == 0 && null != doc)
            {
                Stats.inc("DCA.DOCUMENT_OPEN");

                // Get Account from userId
                SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userId);

                // The UNID and info type are read before recycle releases the native Notes handle,
                // after which the document cannot be used; the open and close stats are kept
                // paired.
                String unid = doc.getUniversalID();
                int infoType = ContentStore.getInfoTypeFromDocument(doc);
                doc.recycle();
                doc = null;
                Stats.inc("DCA.DOCUMENT_CLOSE");
                
                int cnt = 0;
                
                // Set the Document UNID as banned
                if (null != rr) {
                    cnt = BannedDocManager.getInstance().setDocumentAsBanned(rr.tsAccountID, unid, infoType );
                    
                    DumpDoc.performBanDocDump(unid, rr.tsAccountID);
                }
                
                // A nonzero count from setDocumentAsBanned is taken as success.
                String msgKey = (cnt == 0) ? "NTS_ADDIN_BANNEDDOC_ADD_FAILURE_2" : "NTS_ADDIN_BANNEDDOC_ADD_SUCCESS_2";
                msg = MsgResource.getMessage(msgKey, docId, userId);
            }
        }
        return rc;
    }
    
    /**
     * Parameter forms: none or a lone "*" selects every account; "<doc> <user...>" selects one
     * user; a doc of "*" selects all of that user's entries. A single token other than "*" gives
     * rc 1, so "show abc" prints usage.
     */
    private int getBannedDocs() 
            throws NTSBadUserException, NotesException, PersistenceException {

        rc = 0;

        int bannedDocLimit = Configuration.NTS_BANNED_DOC_LIMIT.getInt();
        if (bannedDocLimit <= 0) {
            return rc;
        }

        int tokenCount = getRemainingParameterCount();
        
        // No Parameters or just single parameter "*"
        if ((0 == tokenCount) || ((1 == tokenCount) && ("*".equals(nextParameter())))) {
            allBannedDocList = BannedDocManager.getInstance().getAllDocuments(onlyBannedDocs, onlyCandidatesDocs);
        }
        else if (tokenCount >= 2) {
            docId  = nextParameter();
            userId = getAllRemainingParameters();

            // Get the account Id
            // Get the user ID back from the addin helper to do the mapping to tsAccountID
            normalizeUser(userId, null, dbInfo, false, false);
            XLog.setLoggingContext(dbInfo.getTravelerUser());
            userId = dbInfo.getTravelerUser();

            // Increment the banned-doc counter for this user
            BannedDocManager.getInstance().incrementBannedDocs(userId);
            SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userId);

            // With no account row the lists stay empty and rc stays 0, so the caller reports that
            // the user has none.
            if (null != rr)
            {
                boolean isWildCard = "*".equals(docId);
                
                if (isWildCard) {
                    if (bannedDocLimit > 0) {
                        allBannedDocList = BannedDocManager.getInstance().getAllDocuments(rr.tsAccountID, onlyBannedDocs, onlyCandidatesDocs);
                    }
                }
                else {
                    // A 32-character value is used directly as a UNID; any other length is treated
                    // as a document ID and opened through getDocument to obtain its UNID.
                    if (docId.length() != 32) {

                        Document doc = getDocument();
                        if (rc == 0 && null != doc)
                        {
                            Stats.inc("DCA.DOCUMENT_OPEN");
                            // Now get the UniversalID
                            docId = doc.getUniversalID();
                            doc.recycle();
                            doc = null;
                            Stats.inc("DCA.DOCUMENT_CLOSE");
                        }
                    }
                    // Skipped when getDocument set rc 4, leaving the lists empty.
                    if (rc == 0) {
                        BannedDocObject bannedDoc = BannedDocManager.getInstance().getDocumentByUnid(rr.tsAccountID, docId);
                        if (null != bannedDoc) {
                            allBannedDocList.add(bannedDoc);
                            if (bannedDoc.isBanned())
                                onlyBannedDocs.add(bannedDoc);
                            else
                                onlyCandidatesDocs.add(bannedDoc);
                        }
                    }
                }
            }
        }
        else {
            rc = 1;
        }
        
        return rc;
    }
    
    public static final void processToXML(XMLBuilder xmlBuilder, Element rootElement, BannedDocObject[] bannedDocs) {
        // A null array writes nothing, not even the BannedDocuments element; otherwise the list
        // form runs without removal.
        if (null != bannedDocs) {
            processToXML(xmlBuilder, rootElement, Arrays.asList(bannedDocs), false);
        }
    }
    
    /**
     * Writes a BannedDocuments element carrying the limit and count, with one BannedDocument child
     * per entry. The user name is looked up only when the account ID differs from the previous
     * entry, so accounts 5, 5, 7 cost two lookups. If a lookup throws, the previous name (or null
     * for the first entry) is reused. With doRemove each entry is deleted and Removed is true only
     * when exactly one row was deleted.
     */
    public static final void processToXML(XMLBuilder xmlBuilder, Element rootElement, List<BannedDocObject> bannedDocs, boolean doRemove) {
        Element bannedDocsElement = xmlBuilder.createElement(rootElement, "BannedDocuments");
        xmlBuilder.setAttribute(bannedDocsElement, "NTS_BAN_DOC_LIMIT", Integer.toString(Configuration.NTS_BANNED_DOC_LIMIT.getInt()));
        xmlBuilder.setAttribute(bannedDocsElement, "Count", Integer.toString((bannedDocs == null) ? 0 : bannedDocs.size()));
        // For each User
        String currUserId = null;
        // Starting at 0 with currUserId null forces a lookup for the first entry even when its
        // account ID is 0.
        long   tsAccountId = 0;
        if (bannedDocs != null) {
            for (BannedDocObject bannedDoc : bannedDocs) 
            {
                if ( (currUserId == null) || (tsAccountId != bannedDoc.tsAccountID)) {
                    try {
                        tsAccountId = bannedDoc.tsAccountID;
                        currUserId = UserCacheManager.getInstance().getUserName(tsAccountId);
                        if (null == currUserId || currUserId.isEmpty()) {
                            currUserId = UNKNOWN_USER_FOR_ACCT_ID+tsAccountId;
                        }
                    }
                    catch (DBConnectionsAllUsedException e) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "BannedDoc", "processToXML", 383, 0, e);
                        }
                    }
                    catch (PersistenceException e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "BannedDoc", "processToXML", 387, 0, e);
                        }
                    }
                }
                Element bannedDocElement = xmlBuilder.createElement(bannedDocsElement, "BannedDocument");
                xmlBuilder.addValue(bannedDocElement, "BannedDocument", "UNID",       bannedDoc.guid);
                xmlBuilder.addValue(bannedDocElement, "BannedDocument", "UserId",     currUserId);
                xmlBuilder.addValue(bannedDocElement, "BannedDocument", "InfoType",  ActionConversion.newToOldType(bannedDoc.infotype));
                xmlBuilder.addValue(bannedDocElement, "BannedDocument", "FCount",     Integer.toString(bannedDoc.fcount));
                xmlBuilder.addValue(bannedDocElement, "BannedDocument", "LastUpdated", bannedDoc.lastUpdated.toString());
                
                if (doRemove) {
                    int cnt = BannedDocManager.getInstance().deleteDocument(bannedDoc);
                    xmlBuilder.addValue(bannedDocElement, "BannedDocument", "Removed",  (1 == cnt));
                }
            }
        }
    }

    /**
     * Uses the same name caching as processToXML. cnt starts at 1 so show prints every row, while
     * remove prints the row only when exactly one record was deleted and a failure line otherwise.
     * A persistence exception ends the loop, so the remaining entries are neither printed nor
     * deleted.
     */
    private final void processToText(PrintStream ps, List<BannedDocObject> docList, boolean doRemove) {
        String currUserId = null;
        long   tsAccountId = 0;
        
        try {
            for (BannedDocObject bannedDoc : docList) 
            {
                if ( (currUserId == null) || (tsAccountId != bannedDoc.tsAccountID)) {
                    tsAccountId = bannedDoc.tsAccountID;
                    currUserId = UserCacheManager.getInstance().getUserName(tsAccountId);
                    if (null == currUserId || currUserId.isEmpty()) {
                        currUserId = UNKNOWN_USER_FOR_ACCT_ID+tsAccountId;
                    }
                }

                String docOutput = null;
                // Initialize cnt to 1 if delete was not requested
                int cnt = 1;
                // Delete
                if (doRemove) {
                    cnt = BannedDocManager.getInstance().deleteDocument(bannedDoc);
                }

                // Check cnt result
                if (cnt == 1) {
                    docOutput = String.format(docFormat,
                            ActionConversion.newToOldType(bannedDoc.infotype),
                            bannedDoc.guid,
                            currUserId,
                            bannedDoc.getFailureCountAsString());
                }
                else {
                    docOutput = indent + MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_DOCUMENT_FAILURE_1", bannedDoc.guid);
                }
                ps.println(docOutput);
            }
        }
        catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "BannedDoc", "processToText", 452, 0, e);
            }
            ps.println("Unable to print document due to DBConnectionsAllUsedException.");
        }
        catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "BannedDoc", "processToText", 457, 0, e);
            }
            ps.println("Unable to print document due to PersistenceException.");
        }
    }
    
    private int processBannedDocs(boolean doRemove) 
        throws NTSBadUserException, NotesException, PersistenceException
    {
        // Bare "remove" is rejected: with no parameters getBannedDocs would select every account's
        // entries. "remove *" is still accepted.
        if (doRemove && 0 == this.getRemainingParameterCount()) {
            rc = 1;
            return rc;
        }
        
        rc = getBannedDocs();
        if ( rc == 0 ) {
            // The XML and text checks are independent. XML renders allBannedDocList, while text
            // renders the two split lists.
            if (this.isFormatXml()) {
                processToXML(getXMLBuilder(), null, this.allBannedDocList, doRemove);
            }
            if (this.isFormatText() ) {
                if (onlyBannedDocs.isEmpty() && onlyCandidatesDocs.isEmpty()) {
                    // No user, an empty user or "*" gives the general message; otherwise the
                    // message names the normalized user.
                    if (this.userId == null || this.userId.length() == 0 || "*".equals(this.userId)) {
                        msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_NONE_1", getInputCommand());
                    }
                    else {
                        msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_NONE_FOR_USER_2", getInputCommand(), this.userId);
                    }
                }
                else {

                    // The banned section, or a none line, always precedes the candidate header so
                    // the two groups stay separate in the output.
                    if (onlyBannedDocs.isEmpty()) {
                        getOutputStream().println(MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_NONE"));
                    }
                    else {
                        processToText(getOutputStream(), onlyBannedDocs, doRemove);
                    }

                    if (!onlyCandidatesDocs.isEmpty()) {
                        getOutputStream().println(MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_CANDIDATE_HEADER"));
                        processToText(getOutputStream(), onlyCandidatesDocs, doRemove);
                    }

                    if (this.userId == null || this.userId.length() == 0 || "*".equals(this.userId)) {
                        msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_DONE", onlyBannedDocs.size(), onlyCandidatesDocs.size(), this.getInputCommand());
                    }
                    else {
                        msg = MsgResource.getMessage("NTS_ADDIN_BANNEDDOC_DONE_FOR_USER", onlyBannedDocs.size(), onlyCandidatesDocs.size(), this.getInputCommand(), this.userId);
                    }
                }
            }
        }
        return rc;
    } 

    @Override
    protected Remoteability getRemoteability() {
        // Runs only on the local server; the command is not offered for remote execution.
        return Remoteability.LocalOnly;
    }

}
