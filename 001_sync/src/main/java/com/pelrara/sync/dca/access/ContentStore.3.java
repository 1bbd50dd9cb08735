package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.BackEndManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Stats;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import lotus.domino.Base;
import lotus.domino.DateTime;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;

public class ContentStore implements IDominoConstants {
    private String databaseKey = null;

    private String databaseName = null;

    private String serverName = null;

    static final String crlf = ISyncConstants.CRLF;
    private CAFSession cafSession = null;

    public void getAttachment(DCADocument dcaDocument) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                    1549, 0, "dcaDocument=" + dcaDocument);

        long sTime = System.currentTimeMillis();
        try {
            NativeAccess nAccess = Dispatch.getNativeAccess();

            if (dcaDocument.hasRetrievedAttachments()) {
                List<AttachmentObj> removeAttList = new ArrayList<AttachmentObj>();
                List<AttachmentObj> atts = dcaDocument.getAttachments();
                if (null != atts && !atts.isEmpty()) {
                    long sizeAlreadyIncluded = 0;
                    long maxAdminSize = dcaDocument.getMaxSizeAttachmentAdmin();
                    long maxUserSize = cafSession.getAttachmentFilterSize();
                    long maxSingleSize = dcaDocument.getMaxSingleInlineAttachmentSize();

                    for(AttachmentObj att : atts) {

                        // Attachments that already hold data are left as they are and do not count
                        // toward sizeAlreadyIncluded.
                        if (!att.hasData()) {
                            // attachments do not have data set yet

                            long fileSize = att.getSize();

                            // Data is pulled inline only while the running total stays under both
                            // the user filter size and the admin maximum, the single file is under
                            // its own cap, and the whole MIME message is not being streamed. For
                            // example, with a 100000-byte user limit and 60000 bytes already
                            // included, a 50000-byte file is skipped, but a later 30000-byte file
                            // still fits.
                            if (((sizeAlreadyIncluded + fileSize) <= maxUserSize) &&
                                    ((sizeAlreadyIncluded + fileSize) <= maxAdminSize) &&
                                    fileSize <= maxSingleSize &&
                                    !dcaDocument.isStreamFullMime()) {
                                if (this.getCafSession().getTssDeviceType().isAppleSyncMLDevice()) {
                                    // Apple SyncML devices get the attachment data streamed later
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest(
                                                "com.pelrara.sync.dca.access",
                                                "ContentStore",
                                                "getAttachment",
                                                1579,
                                                0,
                                                "Attachment data will be streamed later b/c the " + fileSize +
                                                        " size is under the limits (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att);
                                } else {
                                    // stream the attachment data into the attachment object now
                                    AttachmentStreamConnector attConnector = new AttachmentStreamConnector(Dispatch.getDispatchThreadData().getDbInfo(), att.getReferenceId());
                                    // The attachment is streamed into memory, so the whole file is
                                    // held as a byte array on the attachment object.
                                    attConnector.setAction(0);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    BufferedOutputStream bos = new BufferedOutputStream(baos);
                                    attConnector.setOutputStream(bos);

                                    int rc = Dispatch.getNativeAccess().streamAttachment(attConnector);

                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest(
                                                "com.pelrara.sync.dca.access",
                                                "ContentStore",
                                                "getAttachment",
                                                1593,
                                                0,
                                                "Streamed attachment data into the attachment object b/c the " + fileSize +
                                                        " size is under the limits and the device does not support streaming" +
                                                        " (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att +
                                                ".  Streaming rc=" + Integer.toHexString(rc) +
                                                " RefId=" +att.getReferenceId()+
                                                " baos.size="+baos.size()+
                                                " elapsed time="+(System.currentTimeMillis()-sTime)+"ms");

                                    // The data is read from baos without flushing bos, and
                                    // streamAttachment's return code is only logged, so a failed
                                    // stream still stores whatever bytes reached baos.
                                    att.setData(baos.toByteArray());
                                    // Once the data is inline the attachment is marked not
                                    // streamable.
                                    att.setStreamable(false);
                                }
                                // The running total grows on both branches, so on Apple SyncML
                                // devices an attachment left for later streaming still uses up the
                                // inline budget of the attachments after it.
                                sizeAlreadyIncluded += fileSize;
                            } else {
                                if (dcaDocument.isStreamFullMime()) {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                                                1610, 0, "Skipping attachment b/c the entire MIME message is being streamed later");
                                } else {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                                                1614, 0, "Skipping attachment b/c the " + fileSize +
                                                        " size is over a limit (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att);

                                    // Only embedded attachments on SyncML devices lose
                                    // streamability; other attachments over a limit keep their
                                    // current streamable setting.
                                    if (this.getCafSession().getTssDeviceType().isSyncMLDevice() && att.getIsEmbedded())
                                    {
                                        // embedded attachments over a limit are not streamable for SyncML devices
                                        att.setStreamable(false);
                                    }
                                }
                            }
                        }
                    }
                }

                // removeAttList is never added to in this method, so this removal has no effect as
                // written.
                if (!removeAttList.isEmpty() && null != atts)
                    atts.removeAll(removeAttList);
            } else if (!dcaDocument.hasRetrievedAttachments()) {
                // When attachments have not been retrieved yet, native access loads them onto the
                // document; no size limits are applied here.
                nAccess.getAttachment(dcaDocument);
            } else {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                            1642, 0, "Have already retrieved the attachments");
            }
        // in case of canceled, then re-throw, so we can stop the sync
        } catch (CanceledSyncException canceledSyncEx) {
            // A canceled sync is rethrown so the whole sync stops. Any other exception is only
            // logged, and the method returns normally.
            throw(canceledSyncEx);
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                        1651, 0, "serverName=" + serverName + ", databaseName=" + databaseName +
                                ", and dcaDocument=" + dcaDocument, ex);
        }

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                    1655, 0, "Took " + (System.currentTimeMillis() - sTime) + " mSecs", "dcaDocument=" + dcaDocument);
    }

    public CAFSession getCafSession() {
        return cafSession;
    }

    public String getCanonicalName(String abbreviatedName) {
        // Null and empty names come back unchanged without creating a Notes Name.
        if (null == abbreviatedName ||
                abbreviatedName.isEmpty())
            return abbreviatedName;

        String canonicalName = null;
        try {
            Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(abbreviatedName);
            canonicalName = name.getCanonical();

            // The Name is recycled here only when getCanonical succeeds; on a NotesException it is
            // not recycled.
            recycleDominoObject(name);
        } catch (NotesException notesEx) {
            // If the name cannot be parsed, the input is returned as given rather than failing.
            canonicalName = abbreviatedName;
        }

        return canonicalName;
    }

    public java.util.Date getCreated(lotus.domino.Document document) throws CAException
    {
        java.util.Date created = null;

        try {
            // Null or invalid documents are rejected with code 108/2 before any Notes call.
            if ((document == null) || (!document.isValid())) {
                String debugInfo = "Invalid DOC=" + document + crlf + this.toString();
                throw new CAException((short) 108, (short) 2, "", debugInfo);
            }

            DateTime mod = document.getCreated();
            if (mod != null) {
                created = safeToJavaDate(mod);

                recycleDominoObject(mod);
            }

            // A created date that is missing or cannot be converted is an error (108/11), so
            // callers never get null.
            if (null == created) {
                String debugInfo = "Invalid Modification Date of DOC=" + document + crlf + this.toString();
                throw new CAException((short) 108, (short) 11, "", debugInfo);
            }

            return created;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 from the Domino status map turns into a CanceledSyncException. All
            // other codes become a CAException. The same rule is followed in every catch block
            // below.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getCreated", 1753, 0, debugInfo, notesEx);

                throw new CAException((short) 108, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public lotus.domino.Database getDatabase() {
        lotus.domino.Database database = null;
        // A database handle cached by key is used first; the key is cleared when it no longer
        // resolves.
        if (null != databaseKey)
            database = Dispatch.getDispatchThreadData().getDatabaseByKey(databaseKey);

        if (null == database) {
            databaseKey = null;
            // Configuration decides whether the database is opened with or without failover to
            // another server.
            if (Configuration.isMailServersAlgorithmRequiresLocal())
                database = Dispatch.getDispatchThreadData().getDatabaseNoFailover(serverName, databaseName, false, NativeAccess.useUserSession(this.getActingUserName()));
            else
                database = Dispatch.getDispatchThreadData().getDatabaseWithFailover(serverName, databaseName, false, NativeAccess.useUserSession(this.getActingUserName()));

            if (null == database) {
                String userName = this.getActingUserName();
                // When the open fails, the user's DB usable time is reset to 0.
                if (null != userName &&
                        !userName.isEmpty())
                    UserCacheManager.getInstance().setDBUsableTime(userName, 0L);
            } else {
                // The key is stored only after a successful open, so the next call can reuse the
                // handle.
                databaseKey = Dispatch.getDispatchThreadData().getDatabaseKey(database);
            }
        }

        return database;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public java.lang.String getDesignTemplateName()throws CAException {

        // A default template name set on BackEndManager takes priority over the database's own
        // design template.
        java.lang.String templateName = BackEndManager.getInstance().getDefaultTemplateName();
        if (null == templateName) {
            try {
                // If getDatabase returns null, this throws a NullPointerException rather than a
                // CAException.
                templateName = this.getDatabase().getDesignTemplateName();
            } catch (NotesException notesEx) {
                String debugInfo = "Notes Exception, TemplateName=" + templateName + crlf + this.toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDesignTemplateName",
                                1842, 0, debugInfo, notesEx);

                    throw new CAException((short) 109, errcode, notesEx.text, debugInfo, notesEx);
                }
            }
        }
        return templateName;
    }

    public String getDocFormTypeName(lotus.domino.Document document) throws CAException
    {
        String docFormTypeName = null;
        docFormTypeName = this.getFieldAsString(document,  "Form");
        // Documents with no Form field fall back to $TITLE, and the result may still be null.
        if(docFormTypeName == null) {
            docFormTypeName = this.getFieldAsString(document,  "$TITLE");
        }

        return docFormTypeName;
    }

    public lotus.domino.Document getDocumentByGUID(String itemGUID)throws CAException {
        lotus.domino.Document document = null;

        // A null or empty GUID returns null without opening the database.
        if (null == itemGUID ||
                0 == itemGUID.length())
            return document;

        // The GUID is passed through getDominoFolderGUID before the UNID lookup.
        itemGUID = getDominoFolderGUID(itemGUID);
        try {
            // Error 4091 returns null only when Domino can still be reached; otherwise it is
            // reported as an error. Error 4434 always returns null.
            document = this.getDatabase().getDocumentByUNID(itemGUID);
        } catch (NotesException notesEx) {
            // the document could not be opened although the server is reachable
            if (notesEx.id == 4091 && this.canConnectToDomino())
                return null;

            // ignore notfound error (4434)
            if (notesEx.id==4434)
                return null;

            String debugInfo = "Notes Exception, DOC=" + document + ", GUID=" + itemGUID + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                // This path logs at FINEST, unlike the other getters, which log at SEVERE before
                // throwing.
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByGUID", 1927,
                            0, debugInfo, notesEx);

                throw new CAException((short) 111, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

        if (null != document) {
            Stats.inc("DCA.DOCUMENT_OPEN.Unid");

            // Opened documents are registered through addDominoObject.
            ContentStore.addDominoObject(document);
        }

        return document;
    }

    public lotus.domino.Document getDocumentByID(String itemNoteID) throws CAException {

        lotus.domino.Document document = null;

        try {
            // The open counter is bumped even when no document is found.
            document = this.getDatabase().getDocumentByID(itemNoteID);

            Stats.inc("DCA.DOCUMENT_OPEN.NoteId");

            if (document != null) {
                if (!document.isValid()) {
                    String debugInfo = "Invalid DOC=" + document + ", Note ID=" + itemNoteID + crlf + this.toString();
                    throw new CAException((short) 111, (short) 2, "", debugInfo);
                }
            }

        } catch (NotesException notesEx) {

            //ignore notfound error
            if (notesEx.id!=4091) {
                String debugInfo = "Notes Exception, DOC=" + document + ", Note ID=" + itemNoteID + crlf + this.toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByID",
                                1982, 0, debugInfo, notesEx);

                    throw new CAException((short) 111, errcode, notesEx.text, debugInfo, notesEx);
                }
            }
        }
        // The document is passed to addDominoObject even when it is null.
        ContentStore.addDominoObject(document);
        return document;
    }

    public lotus.domino.Document getDocumentByKey(String searchKey, String viewName) throws CAException {

        lotus.domino.Document document = null;
        lotus.domino.View view = null;
        try {
            view = this.getDatabase().getView(viewName);
            if (view == null) {
                String debugInfo = "Invalid view=" + view + ", DOC=" + document + ", View=" + viewName + crlf + this.toString();
                throw new CAException((short) 112, (short) 2, "", debugInfo);
            }

            document = view.getDocumentByKey(searchKey);

            Stats.inc("DCA.DOCUMENT_OPEN.Key");

            // The view is recycled once the lookup is done. If getDocumentByKey throws, the view
            // is not recycled.
            recycleDominoObject(view);
            view = null;

            if (document != null) {
                if (!document.isValid()) {
                    String debugInfo = "Invalid DOC=" + document + ", View=" + viewName + crlf + this.toString();
                    throw new CAException((short) 112, (short) 2, "", debugInfo);
                }
            }

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", View=" + viewName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByKey", 2049, 0, debugInfo, notesEx);

                throw new CAException((short) 112, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
        ContentStore.addDominoObject(document);

        return document;
    }

    public lotus.domino.ViewEntryCollection getDocumentsInView(String viewname) throws CAException {

        lotus.domino.ViewEntryCollection collection = null;

        try {

            // A missing view returns a null collection, unlike getDocumentByKey, which throws.
            lotus.domino.View v = this.getDatabase().getView(viewname);
            if (v != null) {
                collection = v.getAllEntries();
            }

        } catch (NotesException notesEx) {

            String debugInfo = "Notes Exception, ViewName=" + viewname + ", DOC COLLECTION=" + collection + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentsInView",
                            2088, 0, debugInfo, notesEx);

                throw new CAException((short) 107, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

        return collection;
    }

    public Value getField(lotus.domino.Document document, String fieldName)
            throws CAException {

        return getField(document, fieldName, false);
    }

    public Value getField(lotus.domino.Document document, String fieldName,
                          boolean isAnniversary) throws CAException {
        Value val = null;
        try {
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + this.toString();
                throw new CAException((short) 114, (short) 2, "", debugInfo);
            }

            // The first item with this name is used. Whether a missing item gives null or an empty
            // Value depends on getValue.
            Item it = document.getFirstItem(fieldName);
            val = getValue(it, fieldName, isAnniversary);

            recycleDominoObject(it);

            return val;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getField", 2160, 0, debugInfo, notesEx);

                throw new CAException((short) 114, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public java.util.Date getFieldAsDate(lotus.domino.Document document, String fieldName)
            throws CAException {

        return getFieldAsDate(document, fieldName, false);
    }

    public java.util.Date getFieldAsDate(lotus.domino.Document document, String fieldName,
                                         boolean isAnniversary) throws CAException {

        java.util.Date value = null;
        try {

            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + ", Date=" + value + crlf + this.toString();
                throw new CAException((short) 115, (short) 2, "", debugInfo);
            }

            Item item = document.getFirstItem(fieldName);
            if (item != null) {
                // Only DATETIMES items are read, and only the first value; any other type gives
                // null.
                if (item.getType() == Item.DATETIMES) {
                    List<Base> allValues = item.getValues();
                    DateTime dateTime = (DateTime) allValues.get(0);
                    if (dateTime != null) {
                        if (!isAnniversary) {
                            value = safeToJavaDate(dateTime);
                        } else {
                            // Anniversary fields are converted by safeToJavaDateAnniversaryStart
                            // instead of safeToJavaDate.
                            value = safeToJavaDateAnniversaryStart(dateTime);
                        }
                    }
                    // Every value returned by getValues is recycled, not just the one that was
                    // read.
                    recycleDominoObjects(allValues);
                }

                recycleDominoObject(item);
            }
            return value;

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ", Date=" + value + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFieldAsDate",
                            2254, 0, debugInfo, notesEx);

                throw new CAException((short) 115, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public int getFieldAsInteger(lotus.domino.Document document, String fieldName)
            throws CAException {
        int value = 0;
        try {
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + ", int=" + value + crlf + this.toString();
                throw new CAException((short) 116, (short) 2, "", debugInfo);
            }

            // A missing field gives 0 rather than an error, so 0 cannot be told apart from an
            // absent field.
            if (document.hasItem(fieldName))
                value = document.getItemValueInteger(fieldName);

            return value;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ", int=" + value + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFieldAsInteger",
                            2309, 0, debugInfo, notesEx);

                throw new CAException((short) 116, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

}
