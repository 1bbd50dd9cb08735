package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import java.util.Iterator;
import java.util.Set;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

public final class UpdateTravelerNSF extends UpdateTravelerDB {
    private final class TravelerNSFRunnable extends TravelerDBRunnable {
        private Database ltDB = null;

        // Escapes a value for use inside a quoted string of a search formula; null stays null.
        private String escapeFormulaValue(String value) {
            if (null == value) {
                return null;
            }
            return value.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        @Override
        protected void addUser(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1677, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "account=" + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Document userDoc = null;
            String accountID = ""; //$NON-NLS-1$
            try {
                userDoc = findUserDocument(record.getUserID(), false);
                if (null == userDoc) {
                    userDoc = UpdateTravelerNSF.this.createUserDoc(record.getUserID(), record.getAccountID());
                    userDoc.save();
                    // Device documents are brought in line with the user after each create or
                    // correction of the user document, so they keep pointing at the current
                    // account.
                    fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                } else {
                    accountID = userDoc.getItemValueString("accountID"); //$NON-NLS-1$
                    String userID = userDoc.getItemValueString("username"); //$NON-NLS-1$
                    // An account id of "0" is a placeholder: the existing document is kept and
                    // just stamped with the real id, while a different real id causes the document
                    // to be deleted and rebuilt.
                    if ("0".equals(accountID)) { //$NON-NLS-1$
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1700, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "Found user document for user " + userID + " with account id 0, correcting it to " + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        ContentStore.recycleDominoObject(userDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                        userDoc.save();
                        fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                    } else if (record.getAccountID().equals(accountID)) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1708, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "User document already exists with an accountID " + record.getAccountID() + //$NON-NLS-1$
                                    " for user " + userID); //$NON-NLS-1$
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1716, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "User exists with different accountid=" + accountID + ",deleting existing accountid records"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // deletingDominoItem is called before remove(true) so that ContentStore is
                        // told about the document before it is gone from the database.
                        ContentStore.deletingDominoItem(userDoc);
                        userDoc.remove(true);
                        userDoc = UpdateTravelerNSF.this.createUserDoc(record.getUserID(), record.getAccountID());
                        userDoc.save();
                        fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                    }
                }
                // Recycling at the end of the try covers every branch; if an exception is thrown,
                // the handle is not recycled here.
                ContentStore.recycleDominoObject(userDoc);
                userDoc = null;
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1730, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for user" + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1732, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "account=" + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        @Override
        protected void renameUser(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1738, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "old user=" + record.getOldUserID(), "new user=" + record.getUserID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "accountid=" + record.getAccountID()); //$NON-NLS-1$
            }
            Document userDoc = null;
            try {
                userDoc = findUserDocument(record.getOldUserID(), false);
                if (null == userDoc) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1747, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "There is no user record for " + record.getOldUserID() + //$NON-NLS-1$
                                " new user name=" + record.getUserID()); //$NON-NLS-1$
                    }

                } else {
                    // Only the username item is rewritten, and the account id stays as it was;
                    // fixUpDeviceUserName then carries the new name over to the device documents.
                    ContentStore.recycleDominoObject(userDoc.replaceItemValue("username", record.getUserID())); //$NON-NLS-1$
                    userDoc.save();
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1754, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Renamed user, old user=" + record.getOldUserID() + ", new user=" //$NON-NLS-1$ //$NON-NLS-2$
                                + record.getUserID() + ", accountid=" + record.getAccountID()); //$NON-NLS-1$
                    }
                    // Called after the save, so the user document already holds the new name when
                    // device records are updated.
                    fixUpDeviceUserName(record.getUserID(), record.getAccountID());
                }
                if (null != userDoc) {
                    ContentStore.recycleDominoObject(userDoc);
                    userDoc = null;
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1766, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for user" + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
        }

        @Override
        protected void addDevice(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1773, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "account=" + record.getAccountID()); //$NON-NLS-1$
            }
            Document deviceDoc = null;
            try {
                // Every value placed inside a quoted formula string goes through
                // escapeFormulaValue, so a quote inside a user or device id cannot end the string
                // early.
                DocumentCollection dc = NsfUtils.search(ltDB, "accountID = \"" + escapeFormulaValue(record.getAccountID()) //$NON-NLS-1$
                        + "\" & Form = \"Device\" & deviceid = \"" + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                int matches = dc.getCount();
                ContentStore.recycleDominoObject(dc);
                dc = null;
                // Device lookup runs in three stages: first by the record's account id, then among
                // documents still carrying the placeholder account id 0, then by username. Each
                // stage runs only when the one before found nothing, and a single hit in a later
                // stage is adopted by stamping the real account id on it.
                if (matches == 0) { // Search for the "black" sheep devices
                    // The earlier collection was recycled and nulled above, so dc can be reused
                    // here; the final null check releases whichever search ran last.
                    dc = NsfUtils.search(ltDB, "accountID = \"0\" & Form = \"Device\" & deviceid = \"" //$NON-NLS-1$
                            + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$
                    matches = dc.getCount();
                    if (matches == 1) {
                        deviceDoc = dc.getFirstDocument();
                        ContentStore.addDominoObject(deviceDoc);
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                        // Adopting an orphaned document also passes it through setDeletionState,
                        // so its deletion state is refreshed along with the new account id.
                        UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                        deviceDoc.save();
                        ContentStore.recycleDominoObject(deviceDoc);
                        deviceDoc = null;
                    } else if (matches == 0) { // If we dont have an accountid then search for blacksheep by username
                        // This reassigns dc without recycling the account-id-0 collection from the
                        // search above, so that handle is not released here.
                        dc = NsfUtils.search(ltDB, "username = \"" + escapeFormulaValue(record.getUserID()) //$NON-NLS-1$
                                + "\" & Form = \"Device\" & deviceid = \"" + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                        matches = dc.getCount();
                        if (matches == 1) {
                            deviceDoc = dc.getFirstDocument();
                            ContentStore.addDominoObject(deviceDoc);
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                            UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        } else { // no "black" or "white" sheep, lets create one.
                            // Long.parseLong throws NumberFormatException for a non-numeric
                            // account id; it is caught by the outer handler, so no device document
                            // is created and only an error is logged.
                            String userName = UserCacheManager.getInstance().getUserName(Long.parseLong(record.getAccountID()));
                            // Without a user name known for the account there is nothing to attach
                            // the device to, so the document is not created and only a warning is
                            // logged.
                            if (userName == null || userName.isEmpty()) {
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1826, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                            "Cannot create device document. No user account found to exist with account id " + record.getAccountID()); //$NON-NLS-1$
                                }
                            } else {
                                // The returned document is recycled at once; createDeviceDoc is
                                // expected to have saved it already, as nothing here calls save on
                                // it.
                                ContentStore.recycleDominoObject(UpdateTravelerNSF.this.createDeviceDoc(userName, record.getDeviceID(), record.getAccountID()));
                            }
                        }
                    } else {
                        Document doc = dc.getFirstDocument();
                        Document tempDoc = doc;
                        while (null != tempDoc) {
                            // Advance before recycling: the next document is read from the
                            // collection while the current one is still live, so the walk never
                            // reads from a recycled handle.
                            doc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                            tempDoc = doc;
                        }
                        // Removes every duplicate device document with account id 0 together; none
                        // of them is adopted, so a later addDevice for this device finds no match
                        // and falls through to the username search or to creating a fresh
                        // document.
                        dc.removeAll(true);
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1851, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "Multiple device documents(" + dc.getCount() + ") exist with accountID = 0 for deviceID=" + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                } else if (matches == 1) {
                    // we are OK, we found one already
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1858, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Device document already exists with accountID " + record.getAccountID()); //$NON-NLS-1$
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1863, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Multiple device documents exist with accountID=" + record.getAccountID() + //$NON-NLS-1$
                                " for deviceID=" + record.getDeviceID()); //$NON-NLS-1$
                    }

                }
                if (null != dc) {
                    ContentStore.recycleDominoObject(dc);
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1873, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for device " + record.getDeviceID(), ne); //$NON-NLS-1$
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1875, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "account=" + record.getAccountID()); //$NON-NLS-1$
            }
        }

        @Override
        protected void deleteDevice(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1882, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "forcedelete=" + record.isForceDelete()); //$NON-NLS-1$
            }
            try {
                DocumentCollection dc = findDevices(record);
                if (null != dc) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1889, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                dc.getCount() + " matches found to delete for user " + record.getUserID() + //$NON-NLS-1$
                                ", device " + record.getDeviceID()); //$NON-NLS-1$
                    }
                    Document doc = dc.getFirstDocument();
                    if (null != doc) {
                        String deviceid = doc.getItemValueString("deviceid"); //$NON-NLS-1$
                        String username = doc.getItemValueString("username"); //$NON-NLS-1$
                        // deviceid, username and deletion_state are read once from the first match
                        // and reused for every document in the loop, so all matches are treated as
                        // one device and user.
                        int deletion_state = doc.getItemValueInteger("deletion_state"); //$NON-NLS-1$
                        boolean isAdminReaperEnabled = AdminReaper.getInstance().isEnabled();
                        while (null != doc) {
                            ContentStore.addDominoObject(doc);
                            // Deleting from the collection first is what ends the loop:
                            // getFirstDocument below returns the next remaining match, and an
                            // empty collection returns null.
                            dc.deleteDocument(doc);
                            // Documents are removed outright, together with their security record,
                            // only when admin reaping is off or the record forces deletion;
                            // otherwise they are only marked with deletion_state 1 and left for
                            // the reaper.
                            if (!isAdminReaperEnabled || record.isForceDelete()) {
                                doc.remove(true);
                                SecurityRecordStore.getInstance().deleteRecord(username, deviceid);
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1921, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                            "Deleted device administration data for " + deviceid + " and user " + username); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                            } else { // admin reaping is enabled and not a force delete
                                // Skipping documents already at state 1 avoids rewriting them and
                                // moving their modification time on every repeated delete request.
                                if (deletion_state != 1) {
                                    ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state", 1)); //$NON-NLS-1$
                                    UpdateTravelerNSF.this.updateModTime(doc);
                                    doc.save();
                                    if (XLog.isLoggable(XLog.INFO)) {
                                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1912, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                "Device " + deviceid + " for user " + username + " is marked for removal after " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " days of inactivity."); //$NON-NLS-1$
                                    }
                                }
                            }
                            ContentStore.recycleDominoObject(doc);
                            doc = dc.getFirstDocument();
                        }
                    }
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1932, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error deleting device " + record.getDeviceID() + //$NON-NLS-1$
                            " for user " + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
        }

        @Override
        protected void updateDevDescription(TravelerDBRecord record) {
            String[] description = UpdateTravelerNSF.this.devDescriptionParts(record.getDevDescription());
            String device_id = record.getDeviceID();
            String user_id = record.getUserID();
            String wipeSupported = record.getDevWipeSupport();
            String devExtEmailSupport = record.getDevExtEmailSupport();
            String devApplLevelPwSupport = record.getDevApplLevelPwSupport();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 1945, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "Update device description for deviceid " + device_id + ", " + //$NON-NLS-1$ //$NON-NLS-2$
                        "device_provider=" + description[0] + ", device_type=" + description[1] + ", device_level=" + description[2] + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        ", wipeSupported=" + wipeSupported + ", devExtEmailSupport=" + devExtEmailSupport + ", devApplLevelPwSupport=" + devApplLevelPwSupport);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            try {
                Document deviceDoc = findDeviceDocument(record, true);
                if (null != deviceDoc) {
                    // Empty or missing description parts leave the stored fields as they are, so a
                    // partial description never wipes values saved earlier.
                    if (null != description[0] && description[0].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_provider", description[0])); //$NON-NLS-1$
                    }
                    if (null != description[1] && description[1].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_type", description[1])); //$NON-NLS-1$
                    }
                    if (null != description[2] && description[2].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_level", description[2])); //$NON-NLS-1$
                        // android10_security is rewritten only when a device level is present;
                        // otherwise the earlier flag stays in place.
                        if (UpdateTravelerNSF.this.isAndroid10SecurityLevel(description)) {
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("android10_security", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("android10_security", "0")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // secPolicyLevel is written on every update, even when every description part
                    // is empty.
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("secPolicyLevel", UpdateTravelerNSF.this.securityLevelClient(description))); //$NON-NLS-1$
                    // "-1" marks a capability the client did not report, so the stored value is
                    // left as it was.
                    if (!"-1".equals(wipeSupported)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeSupported", wipeSupported)); //$NON-NLS-1$
                        // The detail is built after wipeSupported is written, so the derived
                        // wipe_options already reflect the new value.
                        DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
                        String wipe_options = DominoUtil.getWipeOptions(details);
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options)); //$NON-NLS-1$
                    }
                    if (!"-1".equals(devExtEmailSupport)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("extEmailSupported", devExtEmailSupport)); //$NON-NLS-1$
                    }
                    if (!"-1".equals(devApplLevelPwSupport)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("devPAppLevelPwSupport", devApplLevelPwSupport)); //$NON-NLS-1$
                    }
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 2003, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Error updating LotusTraveler.nsf with device " + //$NON-NLS-1$
                                "description information for user " + user_id + ", deviceID " + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 2009, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf with device " + //$NON-NLS-1$
                            "description information for user " + user_id + ", deviceID " + record.getDeviceID(), ne); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        @Override
        protected void updatePolicyCompliance(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2018, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            try {
                Document deviceDoc = findDeviceDocument(record, true);
                if (null != deviceDoc) {
                    Set<String> theKeys = record.getSecurityCompliance().keySet();
                    Iterator<String> keys = theKeys.iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Only the first element of each compliance value array is stored; the
                        // entries are cast to String[] and an empty array would throw, which ends
                        // in the catch block's log.
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(key, ((String[]) record.getSecurityCompliance().get(key))[0]));
                    }
                    // The details are converted only after every compliance item is written, so
                    // the derived security_policy summary uses the new values.
                    DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
                    String security_policy = DominoUtil.getSecurityPolicy(details);
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("security_policy", security_policy)); //$NON-NLS-1$
                    UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2047, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Error updating LotusTraveler.nsf with security policy compliance " + //$NON-NLS-1$
                                "information for user " + record.getUserID() + ", deviceID " + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2054, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf with security policy compliance " + //$NON-NLS-1$
                            "information for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

    }//end of inner class

}
