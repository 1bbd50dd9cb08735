package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.dca.BackEndMonitorFilter;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ISyncConstants;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import lotus.domino.DateTime;
import lotus.domino.Item;
import lotus.domino.NotesException;

public class ContentStore implements IDominoConstants {

    private boolean isOpen = false;
    static final String crlf = ISyncConstants.CRLF;

    public boolean isFieldRichText(lotus.domino.Document document, String fieldName) throws CAException {

        boolean result = false;

        try {

            // Validate parameters
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + toString();
                // Throw an DCA IF CAFException
                throw new CAException((short) 142, (short) 2, "", debugInfo);
            } // endif

            if (document.hasItem(fieldName)) {

                Item tempItem = document.getFirstItem(fieldName);
                // The item is recycled right after its type is read to free its native handle.
                result = (tempItem.getType() == Item.RICHTEXT);
                // Recycle the item object
                recycleDominoObject(tempItem);
            }

            return result;

        } catch (NotesException notesEx) {

            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was canceled; it is rethrown unchecked instead of
            // wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isFieldRichText", 3706, 0, debugInfo,
                        notesEx);
            } // Return an ICSync CAFException
            throw new CAException((short) 142, errcode, notesEx.text, debugInfo, notesEx);
        }
    }

    public static boolean isFieldMime(lotus.domino.Document document, String fieldName) {

        boolean isMime = false;
        // A null document or field name returns false without calling Notes; Notes errors other
        // than 36 are logged and also give false.
        if (null != document && null != fieldName) {
            try {
                Item docItem = document.getFirstItem(fieldName);
                if (null != docItem) {
                    isMime = (docItem.getType() == Item.MIME_PART);
                    docItem.recycle();
                }
            } catch (NotesException notesEx) {
                String debugInfo = "Document=" + document + " fieldName=" + fieldName;
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                }
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isFieldMime", 3743, 0, debugInfo,
                            notesEx);
                }
            }
        }// endif
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "isFieldMime", 3746, 0, document, fieldName,
                    isMime);
        }
        return (isMime);
    }// end isFieldMime()

    public boolean isDeleted(lotus.domino.Document document) throws CAException {

        if (document == null) {
            String debugInfo = "Invalid DOC=NULL" + crlf + toString();
            throw new CAException((short) 126,
                    (short) 2,
                    "",
                    debugInfo);
        }
        // Starts as true so that any exception from the Notes calls reports the document as
        // deleted.
        boolean deleted = true;
        try {
            deleted = document.isDeleted();
            if (!deleted) {
                // A document not flagged as deleted but with size zero is also treated as deleted.
                int s = document.getSize();
                // when document is deleted the size is zero.
                // If the size is greater than zero the document is not deleted.
                deleted = (s == 0);
            }
        // NOTE: We do not throw out the ICS Error. We only want to check if it
        // is deleted. If this call throws, that implies it does not exist in
        // the database, and this method will still return true.
        } catch (Exception e) {
            deleted = true;
        }
        return deleted;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isDocReadOnly(lotus.domino.Document doc) {
        boolean isReadOnlyDoc = false;
        if (null != doc) {
            String docForm = null;
            try {
                docForm = getDocFormTypeName(doc);
                // Only appointments carrying a SourceName item count as read-only; any failure is
                // logged and reports writable.
                if ("Appointment".equalsIgnoreCase(docForm) && doc.hasItem("SourceName")) {
                    isReadOnlyDoc = true;
                }
            } catch (CAException caEx) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDocReadOnly", 3822, 0,
                            "Problem processing document=" + doc, caEx);
                }
            } catch (NotesException notesEx) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDocReadOnly", 3826, 0,
                            "Problem processing document=" + doc, notesEx);
                }
            }// catch
        }// endif doc NULL

        return isReadOnlyDoc;
    }// end isDocReadOnly()

    public void linkDocuments(lotus.domino.Document masterDoc, lotus.domino.Document slaveDoc) throws CAException {

        // Both documents are needed; either one null throws a CAException with code 2.
        if (masterDoc != null && slaveDoc != null) {
            try {
                // The slave document becomes a response to the master document.
                slaveDoc.makeResponse(masterDoc);
            } catch (NotesException notesEx) {

                String debugInfo = "Notes Exception, MasterDoc=" + masterDoc + ", SlaveDoc=" + slaveDoc + crlf
                        + toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                }

                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "linkDocuments", 3862, 0, debugInfo,
                            notesEx);
                } // Return an ICSync CAFException
                throw new CAException((short) 128, errcode, notesEx.text, debugInfo, notesEx);
            }

        } else {
            String debugInfo =
                    "Invalid Parameter, MasterDoc=" + masterDoc + ", SlaveDoc=" + slaveDoc + crlf + toString();
            // Throw an DCA IF CAFException
            throw new CAException((short) 128, (short) 2, "", debugInfo);
        } // endif
    }

    private int getFolderType(String folder_name) {
        // Names not listed here, including user folders, stay type 1; matching ignores case.
        int type = 1; // Allow to be put in user defined folders by default

        if (folder_name.compareToIgnoreCase("($Inbox)") == 0) {
            type = 1;
        } else if (folder_name.compareToIgnoreCase("($Sent)") == 0) {
            type = 2;
        } else if (folder_name.compareToIgnoreCase("Outbox") == 0) { // "Outbox" is treated like the inbox here
            type = 1;
        }

        else if (folder_name.compareToIgnoreCase("($Drafts)") == 0) {
            type = 3;
        } else if (folder_name.compareToIgnoreCase("($SoftDeletions)") == 0) {
            type = 5;
        }

        return (type);
    }

    public static String deviceFolderToCAFFolder(String folderName) {
        String result = folderName;
        String folder, subfolder = "";
        // Only the part before the first '/' is mapped; the '/' and the rest are kept, e.g.
        // "draft/Old" becomes "Drafts/Old". A leading '/' (index 0) leaves the whole name as the
        // folder.
        int i = folderName.indexOf('/');
        if (i > 0) {
            subfolder = folderName.substring(i, folderName.length());
            folder = folderName.substring(0, i);
        } else {
            folder = folderName;
        }
        // Names that match none of these come back unchanged.
        if (folder.compareToIgnoreCase("Inbox") == 0) {
            result = "Inbox" + subfolder;
        } else if (folder.compareToIgnoreCase("Drafts") == 0) {
            result = "Drafts" + subfolder;
        } else if (folder.compareToIgnoreCase("Draft") == 0) {
            result = "Drafts" + subfolder;
        } else if (folder.compareToIgnoreCase("Sent") == 0) {
            result = "Sent Items" + subfolder;
        } else if (folder.compareToIgnoreCase("Sent Items") == 0) {
            result = "Sent Items" + subfolder;
        }
        return result;
    }

    private void includeInView(ContentStore cs, lotus.domino.Document document, String viewType) {
        // Remove this view from 'ExcludeFromView'
        try {
            if (cs.hasField(document, "ExcludeFromView")) {
                Value exview = cs.getField(document, "ExcludeFromView");
                int loc = exview.findValueIndex(viewType);
                // The view code is removed only when present; an empty list deletes the item
                // instead of storing an empty value.
                if (loc >= 0) {
                    exview.removeValueAt(loc);
                    if (exview.size() > 0) {
                        cs.setField(document, "ExcludeFromView", exview);
                    } else {
                        cs.removeField(document, "ExcludeFromView");
                    }
                }
            }
        } catch (CAException ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "includeInView", 3987, 0,
                        "Exception setting excludeFromView value. doc=" + document + " Exception=" + ex.toString(), ex);
            }
        }
    }

    private void excludeFromView(ContentStore cs, lotus.domino.Document document, String viewType) {
        // Add this view to 'ExcludeFromView'
        try {
            if (cs.hasField(document, "ExcludeFromView")) {
                Value exview = getField(document, "ExcludeFromView");
                int loc = exview.findValueIndex(viewType);
                // The code is appended only if absent, so the list holds no duplicates.
                if (loc < 0) {
                    exview.appendValue(viewType);
                    setField(document, "ExcludeFromView", exview);
                }
            } else {
                // With no item yet, a single-value item is created holding only this view code.
                setField(document, "ExcludeFromView", viewType);
            }
        } catch (CAException ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "excludeFromView", 4021, 0,
                        "Exception setting excludeFromView value. doc=" + document + " Exception=" + ex.toString(), ex);
            }
        }
    }

    // Description - Move a mail document between the folders named in the sync object
    // Parameters - the content store, the sync object and the backend database
    // Returns - a Status object defining whether the operation worked.
    // /////////////////////////////////////////////////////////////////////////////////////////
    public Status moveDocumentToFolder(ContentStore cs, SyncObj syncObj, MappedURI backendDB) throws CAException {

        // Starts as a failure; only branches that finish their work set type and code to 1, so
        // unmatched folder pairs return failure.
        Status status = new Status((short) 2, (short) 2);
        status.setActionType(syncObj.getActionType());
        status.setLGUID(syncObj.getLGUID());
        status.setGUID(syncObj.getGUID(), backendDB);

        // The last-modified time is read before the move, so the status holds the time from before
        // this change.
        Entry currentEntry = new Entry(syncObj.getGUID(), cs);
        Date lastModifiedDate = currentEntry.getLastModified();
        Timestamp ts = new Timestamp(lastModifiedDate.getTime());
        status.setLastModifiedTime(ts);

        // With a missing source or destination nothing is moved and the failure status is
        // returned.
        if ((syncObj.getSourceFolderName() != null) && (syncObj.getDestinationFolderName() != null)) {

            lotus.domino.Document document = null;
            String form = null;
            // Folder names arrive as UNIDs; each is resolved to a name, then mapped from a device
            // spelling to a CAF spelling, e.g. "sent/Work" becomes "Sent Items/Work".
            String sourceFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(syncObj.getSourceFolderName()));
            String targetFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(syncObj.getDestinationFolderName()));

            try {

                document = cs.getDocumentByGUID(syncObj.getGUID());

                // Verify the document is not deleted, unless trash sync is supported
                if ((document != null) && ((!document.isDeleted()) || getCafSession().supportsTrashSync())) {

                    // Names starting with '@' are CAF folder names;
                    // translate them to Domino folder names.
                    if ((null != sourceFolder) && (0 < sourceFolder.length()) && ('@' == sourceFolder.charAt(0))) {
                        sourceFolder = BackEndMonitorFilter.caf2domFolderName(sourceFolder);
                    }
                    if ((null != targetFolder) && (0 < targetFolder.length()) && ('@' == targetFolder.charAt(0))) {
                        targetFolder = BackEndMonitorFilter.caf2domFolderName(targetFolder);
                    }

                    int source_folder_type = 0;
                    int target_folder_type = 0;
                    form = document.getItemValueString("Form");
                    // Journal entries are typed 4 whatever their folder names, so they always take
                    // the "Categories" branch and never the folder branches below.
                    if (form != null && form.compareToIgnoreCase("JournalEntry") == 0) {
                        source_folder_type = 4;
                        target_folder_type = 4;
                    } else {

                        // Type 1 covers the inbox, "Outbox" and every user-defined folder, so most
                        // moves fall into the type 1 branches.
                        source_folder_type = this.getFolderType(sourceFolder);
                        target_folder_type = this.getFolderType(targetFolder);
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4095, 0,
                                "Domino Folder names for UNID=" + syncObj.getGUID() + " Destination Folder=('"
                                        + targetFolder + "'," + syncObj.getDestinationFolderName() + ", type="
                                        + target_folder_type + ") Source Folder=('" + sourceFolder + "',"
                                        + syncObj.getSourceFolderName() + ", type=" + source_folder_type + ")");
                    }
                    boolean hasPostedDate = document.hasItem("PostedDate");

                    // Journal entries keep their folder in the "Categories" item, so only the
                    // first category equal to the source folder (case-insensitive) is renamed, and
                    // the document is saved once before the loop stops.
                    if (source_folder_type == 4) {
                        List<String> cats = document.getItemValue("Categories");
                        if (null != cats) {
                            for (int i = 0; i < cats.size(); i++) {
                                if (cats.get(i).compareToIgnoreCase(sourceFolder) == 0) {
                                    cats.set(i, targetFolder);
                                    document.replaceItemValue("Categories", cats);
                                    updateDocument(document);
                                    status.setType((short) 1);
                                    status.setErrorCode((short) 1);
                                    break;
                                }// endif
                            }// end for
                        }// endif cats

                    } else if (source_folder_type == 1 & target_folder_type == 1) {
                        // moving item between "user-defined" folders
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }

                        if (false == "Outbox".equalsIgnoreCase(sourceFolder)) {
                            document.removeFromFolder(sourceFolder);
                        }

                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 2 & target_folder_type == 1) {
                        // change of folder from Sent to user-defined:
                        // place the object in the specified folder

                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 3 & target_folder_type == 1) {
                        // moving a draft to a user defined folder
                        // add the draft view to ExcludeFromView
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            // The draft view is hidden by adding "D" to ExcludeFromView and saving
                            // before the folder placement.
                            excludeFromView(cs, document, "D");
                            updateDocument(document);

                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 3 & target_folder_type == 2) {
                        // moving a draft to Sent
                        // set the posted date if there is none

                        if (false == hasPostedDate) {

                            // The literal date only seeds the DateTime object; setNow() then
                            // replaces it with the current time.
                            DateTime datetime = Dispatch.getDispatchThreadData().getNotesSessionEither()
                                    .createDateTime("01/01/1970");
                            datetime.setNow();

                            document.replaceItemValue("PostedDate", datetime);
                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);

                            // Recycled only after replaceItemValue and the save, so the document
                            // no longer needs the native object.
                            recycleDominoObject(datetime);
                        }

                    } else if (source_folder_type == 1 & target_folder_type == 2) {
                        // moving an entry from the user-defined folder to Sent
                        // set the posted date field to current date if there is none
                        // remove the Delivered date field
                        // remove the sent view from ExcludeFromView

                        if (removeDocumentFromFolder(document, sourceFolder)) {

                            // An existing PostedDate is kept; only a missing one is stamped with
                            // the current time.
                            if (false == hasPostedDate) {

                                DateTime datetime = Dispatch.getDispatchThreadData().getNotesSessionEither()
                                        .createDateTime("01/01/1970");
                                datetime.setNow();
                                document.replaceItemValue("PostedDate", datetime);
                                recycleDominoObject(datetime);
                            }

                            if (document.hasItem("DeliveredDate")) {
                                document.removeItem("DeliveredDate");
                            }
                            // Removing "S" from ExcludeFromView lets the document show in the sent
                            // view.
                            includeInView(cs, document, "S");

                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }

                    }

                    else if (source_folder_type == 1 & target_folder_type == 3) {
                        // moving an entry to Drafts
                        // remove the posted and delivered dates
                        // remove the ExcludeFromView to the draft (both drafts and appointments)

                        if (removeDocumentFromFolder(document, sourceFolder)) {

                            if (hasPostedDate) {
                                document.removeItem("PostedDate");
                            }

                            if (document.hasItem("DeliveredDate")) {
                                document.removeItem("DeliveredDate");
                            }

                            // Both the draft ("D") and appointment ("A") exclusions are cleared,
                            // so the entry shows in both views.
                            includeInView(cs, document, "D");
                            includeInView(cs, document, "A");

                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }

                    }

                    else if (source_folder_type == 2 & target_folder_type == 3) {
                        // moving an entry from Sent to Drafts
                        // remove the posted and delivered dates
                        // remove the ExcludeFromView to the draft

                        if (hasPostedDate) {
                            document.removeItem("PostedDate");
                        }

                        if (document.hasItem("DeliveredDate")) {
                            document.removeItem("DeliveredDate");
                        }

                        includeInView(cs, document, "D");

                        updateDocument(document);

                        status.setType((short) 1);
                        status.setErrorCode((short) 1);
                    }

                    else if ((source_folder_type == 1 | source_folder_type == 3 | source_folder_type == 2) & target_folder_type == 5) {
                        // moving an entry to trash
                        // delete the document
                        if (emailDeleteAllowed(syncObj, currentEntry)) {
                            document.remove(true);
                        } else {
                            // remove from the source folder
                            removeDocumentFromFolder(currentEntry.getMasterDoc(), sourceFolder);
                        }// endif
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);
                    }

                    else if (source_folder_type == 5
                            & (target_folder_type == 1 | target_folder_type == 3 | target_folder_type == 2)) {
                        // moving an entry from trash, then replace as necessary

                        // restore the document
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {

                            // The formula is run against this document before any view or folder
                            // change, so the later steps act on a restored document.
                            Dispatch.getDispatchThreadData().getNotesSessionEither().evaluate("@UndeleteDocument",
                                    document);

                            // Sent and draft targets are views driven by ExcludeFromView, not
                            // folders, so only the user-defined target calls putInFolder.
                            if (target_folder_type == 2) {
                                includeInView(cs, document, "S");
                                updateDocument(document);
                            } else if (target_folder_type == 3) {
                                includeInView(cs, document, "D");
                                updateDocument(document);
                            } else {

                                if (null != targetFolder && targetFolder.length() > 0) {
                                    document.putInFolder(targetFolder);
                                }
                            }
                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }// endif
                    } // end else if
                }
                // The GUID is set again after the move so that the status carries it even when the
                // document was missing or skipped.
                status.setGUID(syncObj.getGUID(), backendDB);

            } catch (NotesException notesEx) {

                status.setType((short) 2);
                status.setErrorCode(Status.getErrorCodeBasedOffDominoStatus(notesEx.id));

                // If Id is 4091, report a force delete status.
                if ((notesEx.id == 4091)) {

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4342, 0,
                                "NotesException:" + notesEx, notesEx);
                    }
                    status = new ForceDeleteStatus(status);
                } else {
                    // Error code 36 is not reported in the status; it is rethrown as a
                    // CanceledSyncException so the sync stops.
                    if (36 == status.getErrorCode()) {
                        throw new CanceledSyncException(
                                "Exception on folder move doc=" + document + " sourceFolder=" + sourceFolder
                                        + " targetFolder=" + targetFolder, notesEx);
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4352, 0,
                                "Exception on folder move doc=" + document + " sourceFolder=" + sourceFolder
                                        + " targetFolder=" + targetFolder + " Exception=" + notesEx.toString(),
                                notesEx);
                    }
                }// else not the cancel excep
                status.setGUID(syncObj.getGUID(), backendDB);
            } finally {

                // Recycle the document object
                recycleDominoObject(document);
            } // outer finally
        }// end if

        else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4055, 0,
                        syncObj.getSourceFolderName(), syncObj.getDestinationFolderName());
            }
        }// end else
        return status;

    }// end moveDocumentToFolder()

    /*
     * Decides whether an e-mail item may be deleted from the database. Notices and appointments are
     * instead removed from their folder or marked for resync, and false is returned.
     */
    public boolean emailDeleteAllowed(SyncObj syncObj, Entry currentEntry) {
        boolean rc = true; // default return value
        // Only information type -26 is checked; for any other type deletion is always allowed.
        if (-26 == syncObj.getInformationType()) {
            try {
                String form = getFieldAsString(currentEntry.getMasterDoc(), "Form");
                if ("Notice".equalsIgnoreCase(form) || "Appointment".equalsIgnoreCase(form)
                        || "ILNT_Appointment".equalsIgnoreCase(form)) {
                    // A Notice on a Windows Mail device is not deleted; the entry is flagged for
                    // resync instead.
                    if ("Notice".equalsIgnoreCase(form)
                            && getCafSession().getTssDeviceType().isWindowsMailDevice()) {
                        // Windows Mail devices: send a resync back to the device instead of deleting
                        currentEntry.setResync();
                        rc = false;
                    } else {
                        // Without trash sync, or on a BlackBerry device with action type 4, the
                        // item is taken out of its recorded folder instead of deleted.
                        if (false == getCafSession().supportsTrashSync()
                                || (getCafSession().getTssDeviceType().isBBDevice()
                                && syncObj.getActionType() == 4)) {
                            String sourceFolder = "";
                            SelectFolderTypeforGuid.ResultRow r2 =
                                    SyncDataStore.getInstance().getFolderTypeForSyncObj(null,
                                    getCafSession().getAccountID(), getGUID(currentEntry.getMasterDoc()));
                            if (null != r2 && null != r2.folder && !r2.folder.isEmpty()) {
                                sourceFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(r2.folder));
                                // Safe only because the row's folder was checked as non-empty
                                // above; an empty mapped name would throw here and be caught
                                // below.
                                if ('@' == sourceFolder.charAt(0)) {
                                    sourceFolder = BackEndMonitorFilter.caf2domFolderName(sourceFolder);
                                }
                            }// endif valid folder folder unid
                            // With no folder found from the data store, the inbox is used as the
                            // folder to remove from.
                            if (null == sourceFolder || true == sourceFolder.isEmpty()) {
                                // We were unable to locate the original folder name of the notice from the folder
                                // unid. We'll just delete it from the Inbox.
                                sourceFolder = "($Inbox)";
                            }// endif no sourceFolder
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "emailDeleteAllowed", 4436, 0,
                                        "remove notice from folder(folderunid) " + sourceFolder + "("
                                        + (null != r2 ? r2.folder : "") + ")");
                            }// endif finest
                            // Remove the item from its source folder
                            if (removeDocumentFromFolder(currentEntry.getMasterDoc(), sourceFolder)) {
                                updateDocument(currentEntry.getMasterDoc());
                            }// endif
                        }
                        // False is returned for every Notice or appointment reaching this branch,
                        // even when trash sync is on and nothing was removed.
                        rc = false;
                    }// endelse notice item
                }// endif email notice/appointment item
            } catch (Exception error) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "emailDeleteAllowed", 4449, 0,
                            "emailDeleteAllowed: Exception caught: should not occur, but no harmful results ", error);
                }// endif
            }// catch
        }// endif email
        return rc;
    }// end emailDeleteAllowed

}
