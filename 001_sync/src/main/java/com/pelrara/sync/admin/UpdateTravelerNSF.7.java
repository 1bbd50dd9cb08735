package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecordStore;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class UpdateTravelerNSF extends UpdateTravelerDB {
    /**
     * Runnable to perform updates against the LotusTraveler.nsf repository asynchronously.  This
     * runnable will receive TravelerDBRecord entries off a queue managed by the enclosing class.
     */
    private final class TravelerNSFRunnable extends TravelerDBRunnable {

        private Database ltDB = null;
        boolean isAttemptRecovery = false;

        /**
         * Find the Device documents corresponding to the device and user associated with this database record.
         * A device ID of "*" matches all devices of the user.
         * 
         * @param record
         * @return DocumentCollection containing all device records matching the query
         */
        private DocumentCollection findDevices(TravelerDBRecord record) {
            String userID = record.getUserID();
            String deviceID = record.getDeviceID();
            DocumentCollection dc = null;

            try {
                // Any device ID other than "*" adds a deviceid clause to the search, so only that
                // one device of the user matches; "*" drops the clause and every Device document
                // of the user matches.
                if (!("*".equals(deviceID))) {
                    dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                            + "Form" + " = \"" + "Device" + "\"" + " & " + "deviceid" + " = \""
                            + formulaString(deviceID) + "\"");
                } else {
                    dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                            + "Form" + " = \"" + "Device" + "\"");
                }
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "findDevices", 2531, 0, "Error searching LotusTraveler.nsf for user "
                                    + userID + ", deviceID " + deviceID, ne);
                }
                // A failed search returns null rather than throwing, so callers must check the
                // result for null; the flag lets the runnable know the database handle may need
                // recovering.
                isAttemptRecovery = true;
            }
            return dc;
        }

        /**
         * Escapes a value for use inside a quoted string literal of a Notes formula.
         * 
         * @param value
         * @return the escaped value
         */
        private String formulaString(String value) {
            // A null value is passed through unchanged, so the caller's formula will contain the
            // text "null" inside the quotes.
            if (null == value) {
                return value;
            }
            // Backslashes are doubled before quotes are escaped; doing it the other way round
            // would double the backslash just added for each quote. For example, a\"b becomes
            // a\\\"b.
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        /**
         * This creates a new Client Version doc in the LotusTraveler.nsf.
         * 
         * @param clientVersion
         * @param clientType
         * @param assignmentList
         * @param defaultState
         * @return the new ClientVersion document
         */
        private Document createClientVersionDoc(String clientVersion, int clientType, String assignmentList,
                int defaultState) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "createClientVersionDoc", 2541, 0, clientVersion, clientType);
            }

            Document clientVersionDoc = null;

            try {
                clientVersionDoc = ltDB.createDocument();
                // The new document is registered for cleanup as soon as it exists, so it is still
                // released if a later step throws.
                ContentStore.addDominoObject(clientVersionDoc);
                // Each replaceItemValue returns an Item handle that is not used again, so it is
                // recycled at once to free the native object.
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("Form", "ClientVersions"));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("clienttype", clientType));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("version", clientVersion));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("assignmentlist", assignmentList));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("defaultstate", defaultState));
                // Runs the form's field formulas so computed items are filled in before the save;
                // the two false flags mean validation errors neither stop the call nor raise an
                // exception.
                clientVersionDoc.computeWithForm(false, false);

                // The UNID is read before the save and recycle, because the handle cannot be used
                // once it has been recycled.
                String unid = clientVersionDoc.getUniversalID();

                // save this document and reload it by its UNID
                clientVersionDoc.save();
                // The in-memory handle is released and the document fetched again from the
                // database, so the caller gets the stored copy, including anything the save
                // changed.
                ContentStore.recycleDominoObject(clientVersionDoc);
                clientVersionDoc = ltDB.getDocumentByUNID(unid);
                ContentStore.addDominoObject(clientVersionDoc);

            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "createClientVersionDoc", 2567, 0,
                            "Failed to create clientVersion doc in LotusTraveler.nsf for clientType = "
                                    + clientType + " and version = " + clientVersion, ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "createClientVersionDoc", 2570, 0);
            }
            return clientVersionDoc;
        }

        /**
         * Retroactively fix up any device documents affected by a username change
         * 
         * @param userID
         * @param accountID
         */
        private void fixUpDeviceUserName(String userID, String accountID) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixUpDeviceUserName", 2587, 0, "new user=" + userID, "accountid=" + accountID);
            }

            // perform a multi-search of devices with this accid
            try {
                // Matches on accountID only, not on username, so every device of the account is
                // found, whatever user name it is stored under now.
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "Form" + " = \"" + "Device" + "\"" + " & "
                        + "accountID" + " = \"" + formulaString(accountID) + "\"");
                // The count is only used for the trace message; the loop walks the collection
                // itself.
                int matches = dc.getCount();

                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceUserName", 2594, 0, matches + " found to fixup");

                Document deviceDoc = dc.getFirstDocument();
                Document tempDoc;
                while (null != deviceDoc) {
                    // The old user name and device ID are read before the item is replaced, so the
                    // info log can show both the old and the new name.
                    String oldUser = deviceDoc.getItemValueString("username");
                    String device = deviceDoc.getItemValueString("deviceid");
                    ContentStore.addDominoObject(deviceDoc);
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("username", userID));
                    // The modification time is updated so that readers comparing timestamps see
                    // the rename.
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();

                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                "com.pelrara.sync.admin",
                                "UpdateTravelerNSF$TravelerNSFRunnable",
                                "fixUpDeviceUserName",
                                2604,
                                0,
                                "Renamed user for device, old user=" + oldUser + ", new user=" + userID + ", device="
                                        + device + ", account=" + accountID);
                    }
                    // The next document is fetched before the current one is recycled, because
                    // getNextDocument needs a live handle to the current document as its position.
                    tempDoc = deviceDoc;
                    deviceDoc = dc.getNextDocument();
                    ContentStore.recycleDominoObject(tempDoc);
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceUserName", 2614, 0, "Error doing deviceDoc fixup", ne);
                }
            }
        }

        /**
         * Retroactively fix up any device documents of the user that did not receive an account id at the time of
         * creation
         * 
         * @param userID
         * @param accountID
         */
        private void fixUpDeviceRecords(String userID, String accountID) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixUpDeviceRecords", 2622, 0, userID, accountID);
            }

            // search the devices for this user where acccountid is not populated
            try {
                // Unlike the other lookups this one uses NsfUtils.search, not multiSearch. The
                // accountID is compared with the literal "0 " including its trailing space, so
                // only documents whose stored value is exactly that string are fixed up.
                DocumentCollection dc = NsfUtils.search(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                        + "Form" + " = \"" + "Device" + "\"" + " & " + "accountID" + " = \"0 \"");
                int matches = dc.getCount();

                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceRecords", 2629, 0, matches + " found to fixup");

                Document deviceDoc = dc.getFirstDocument();
                Document tempDoc;
                while (null != deviceDoc) {
                    ContentStore.addDominoObject(deviceDoc);
                    // The account ID is written as a string item, matching how the search above
                    // compares it.
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", accountID));
                    deviceDoc.save();
                    // Same order as in fixUpDeviceUserName: advance first, then recycle the
                    // previous handle.
                    tempDoc = deviceDoc;
                    deviceDoc = dc.getNextDocument();
                    ContentStore.recycleDominoObject(tempDoc);
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceRecords", 2644, 0, "Error doing deviceDoc fixup", ne);
                }
            }
        }

        /**
         * Check that registration_time for a specified device is set in Traveler DB.
         * If not, retrieve this item from security store and set properly in the NSF
         * 
         * @param userID user ID
         * @param deviceID device ID
         * @param deviceDoc device document
         * @return false if no security record was found to take the registration time from
         */
        private boolean fixRegistrationTime(String userID, String deviceID, Document deviceDoc) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixRegistrationTime", 2650, 0, userID, deviceID);
            }
            // Starts as true, so the method also returns true when the time was already present or
            // when writing it failed with a NotesException; only a missing security record gives
            // false.
            boolean fixed = true;
            try {
                Vector<?> v = null;
                // getItemValue is only called when the item exists, so v stays null for documents
                // that never had a registration time.
                if (deviceDoc.hasItem("registration_time"))
                    v = deviceDoc.getItemValue("registration_time");

                // An item that exists but is empty, or whose first value is null, is treated the
                // same as a missing item.
                if (null == v || v.isEmpty() || null == v.firstElement()) { // No registration time
                    SecurityRecordStore store = SecurityRecordStore.getInstance();
                    long reg_time = store.getDeviceCreationTime(userID, deviceID);
                    // A creation time of 0 means the security store has no record for this user
                    // and device, so there is no value to copy.
                    if (0 != reg_time) {
                        DateTime dt = null;
                        try {
                            // The DateTime is created from the Java Date in milliseconds through
                            // whichever Notes session is available.
                            dt = dtData.getNotesSessionEither().createDateTime(new Date(reg_time));
                            // The item is only replaced here, not saved; the caller must save
                            // deviceDoc for the new registration time to be stored.
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("registration_time", dt));
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                        "fixRegistrationTime", 2674, 0, "Registration time set for device "
                                                + deviceID + ";user " + userID + ";registration_time "
                                                + dt.toString());
                            }
                            // The DateTime is recycled after it has been logged, because
                            // dt.toString() needs a live handle.
                            ContentStore.recycleDominoObject(dt);
                        } catch (NotesException e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                        "fixRegistrationTime", 2680, 0, "Failed to update registration time for "
                                                + userID + ";" + deviceID, e);
                            }
                            isAttemptRecovery = true;
                        }
                    } else {
                        fixed = false;
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "fixRegistrationTime", 2688, 0,
                                    "Security record not found. Registration time is not set for " + userID + ";"
                                            + deviceID);
                        }
                    }
                }
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixRegistrationTime", 2694, 0, "Failed to retrieve registration time for " + userID
                                    + ";" + deviceID, ne);
                }
                isAttemptRecovery = true;
            }
            return fixed;
        }

        public TravelerNSFRunnable(LinkedBlockingQueue<TravelerDBRecord> q) {
            super(q);
        }

        @Override
        protected void addClientVersion(TravelerDBRecord record) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "addClientVersion", 2709, 0, record.getClientType(), record.getClientVersion());
            }

            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();
            String assignmentList = record.getAssignmentList();
            int defaultState = record.getDefaultState();
            Document clientVersionDoc = null;
            try {
                // The document handle returned is not used here, so it is recycled straight away;
                // a null return is passed to recycleDominoObject as well.
                clientVersionDoc = findClientVersionDocument(clientVersion, clientType, assignmentList, defaultState,
                        true);
                ContentStore.recycleDominoObject(clientVersionDoc);
                clientVersionDoc = null;
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "addClientVersion", 2724, 0,
                            "Error adding client version document in LotusTraveler.nsf for clientType"
                                    + record.getClientType() + " and version " + record.getClientVersion(), ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "addClientVersion", 2727, 0, record.getClientType(), record.getClientVersion());
            }
        }

        @Override
        protected void updateClientVersion(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "updateClientVersion", 2733, 0, record.getClientType(), record.getClientVersion());
            }

            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();
            String assignmentList = record.getAssignmentList();
            int defaultState = record.getDefaultState();

            try {
                Document clientVersionDoc = findClientVersionDocument(clientVersion, clientType, assignmentList,
                        defaultState, false);
                if (null != clientVersionDoc) {
                    // A null assignment list means "leave it unchanged", so only a non-null value
                    // overwrites the stored item.
                    if (null != assignmentList) {
                        if (XLog.isLoggable(XLog.FINEST))
                         {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "updateClientVersion", 2747, 0, "updating assignmentList " + assignmentList
                                            + " for client version " + clientVersion + ", type " + clientType);
                        }
                        ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("assignmentlist",
                                assignmentList));
                    }
                    // -1 means "leave the default state unchanged"; any other value, including 0,
                    // is written.
                    if (defaultState != -1) {
                        if (XLog.isLoggable(XLog.FINEST))
                         {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "updateClientVersion", 2754, 0, "updating defaultState " + defaultState
                                            + " for client version " + clientVersion + ", type " + clientType);
                        }
                        ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("defaultstate", defaultState));
                    }
                    // save this document
                    clientVersionDoc.save();
                    ContentStore.recycleDominoObject(clientVersionDoc);
                    clientVersionDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "updateClientVersion", 2766, 0,
                                "Cannot find a matching record to update LotusTraveler.nsf for client type "
                                        + record.getClientType() + ", clientVersion " + record.getClientVersion());
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "updateClientVersion", 2772, 0,
                            "Error updating LotusTraveler.nsf for client type " + record.getClientType()
                                    + ", clientVersion " + record.getClientVersion(), ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "updateClientVersion", 2775, 0, record.getClientType(), record.getClientVersion());
            }
        }

        @Override
        protected void deleteClientVersion(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "deleteClientVersion", 2781, 0, record.getClientType(), record.getClientVersion());
            }

            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();

            try {
                // Matches on client type and escaped version; the client type is an int, so it is
                // written without quotes.
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "clienttype" + " =" + clientType + " & "
                        + "Form" + " = \"" + "ClientVersions" + "\" & " + "version" + " = \""
                        + formulaString(clientVersion) + "\"");
                Document clientVersionDoc = dc.getFirstDocument();
                if (null != clientVersionDoc) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "deleteClientVersion", 2796, 0, "Deleting record for client version " + clientVersion
                                        + ", clienttype " + clientType);
                    }
                    // The first document is registered for cleanup before it is removed, so the
                    // handle is released even if the removal throws.
                    ContentStore.addDominoObject(clientVersionDoc);
                    // The document is taken out of the collection first and then deleted from the
                    // database with force set to true, so it is deleted even if someone else has
                    // changed it since it was read.
                    dc.deleteDocument(clientVersionDoc);
                    ContentStore.deletingDominoItem(clientVersionDoc);
                    clientVersionDoc.remove(true);
                    // Only the first match is deleted. When there are further matches the loop
                    // just walks over them and recycles each handle without deleting it.
                    if (dc.getCount() > 1) {
                        // getCount is read after deleteDocument, so it reflects the collection
                        // without the deleted document.
                        Document tempDoc = clientVersionDoc;
                        while (null != tempDoc) {
                            // The next document is fetched before the previous handle is recycled,
                            // so the collection keeps its position.
                            clientVersionDoc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                            tempDoc = clientVersionDoc;
                            if (null != tempDoc) {
                                ContentStore.addDominoObject(tempDoc);
                            }
                        }
                    } else {
                        ContentStore.recycleDominoObject(clientVersionDoc);
                        clientVersionDoc = null;
                    }

                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "deleteClientVersion", 2824, 0, "No record to delete for client version "
                                        + clientVersion + ", clienttype " + clientType);
                    }
                }
                // The collection is recycled in both branches, whether or not a document was
                // found.
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "deleteClientVersion", 2830, 0,
                            "Error deleting LotusTraveler.nsf  client version record for clienttype"
                                    + record.getClientType() + ", client version " + clientVersion, ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "deleteClientVersion", 2833, 0, record.getClientType(), record.getClientVersion());
            }
        }

        /**
         * Copy a device from one ID to another.
         * 
         * @param record
         */
        @Override
        protected void copyDevice(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "copyDevice",
                        2839, 0);
            }

            Document oldDeviceDoc = null;
            Document newDeviceDoc = null;
            try {
                // Both lookups pass true, and both documents are only used if they come back
                // non-null.
                oldDeviceDoc = findDeviceDocument(record, true);
                if (null != oldDeviceDoc) {
                    // A temporary record addresses the destination device: same user and account,
                    // destination device ID, request code 21.
                    TravelerDBRecord newRecord = new TravelerDBRecord();
                    newRecord.setAccountID(Long.valueOf(record.getAccountID()));
                    newRecord.request = 21;
                    newRecord.setDeviceID(record.getDestinationDeviceID());
                    newRecord.setUserID(record.getUserID());
                    newDeviceDoc = findDeviceDocument(newRecord, true);
                    if (null != newDeviceDoc) {
                        // copy all items, replacing those already present
                        oldDeviceDoc.copyAllItems(newDeviceDoc, true);
                        // change the deviceid to the new device id
                        ContentStore.recycleDominoObject(newDeviceDoc.replaceItemValue("deviceid",
                                record.getDestinationDeviceID()));
                        // force the save
                        newDeviceDoc.save(true);
                    }
                }

            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "copyDevice",
                            2867, 0, "Error copying device document " + record.getDeviceID() + " to device "
                                    + record.getDestinationDeviceID() + " for user " + record.getUserID(), ne);
                }
            } finally {
                // Both handles are recycled in finally so they are released on success, on a
                // skipped copy, and after an exception; either may be null here.
                ContentStore.recycleDominoObject(oldDeviceDoc);
                ContentStore.recycleDominoObject(newDeviceDoc);
            }
        }
    }
}
