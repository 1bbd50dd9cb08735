package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.util.AddressCacheManager;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class UpdateTravelerNSF extends UpdateTravelerDB {
    private final class TravelerNSFRunnable extends TravelerDBRunnable {

        private Database ltDB = null;
        boolean isAttemptRecovery = false;

        @Override
        protected void updateUserEmail(TravelerDBRecord record) {
            // The device ID is replaced with "*" so that findDevices matches every device of this
            // user, not a single one; this changes the caller's record.
            record.setDeviceID("*");
            String userName = record.getUserID();
            String userEmail = record.getUserEmail();
            try
            {
                DocumentCollection dc = findDevices(record);
                
                if (null != dc && dc.getCount() > 0)
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1323, 0, (dc.getCount() + " devices for user " + userName + " needs to be updated for email"));
                    Document deviceDoc = null;
                    // The loop always re-reads the first document because each one is removed from
                    // the collection before the next pass; calling getNextDocument on a document
                    // already taken out of the collection would not work, so the removal on the
                    // next line must stay inside the loop.
                    for (deviceDoc = dc.getFirstDocument(); null != deviceDoc; deviceDoc = dc.getFirstDocument())
                    {
                        String deviceId = deviceDoc.getItemValueString("deviceid");
                        ContentStore.addDominoObject(deviceDoc);
                        dc.deleteDocument(deviceDoc);
                        // fixUserEmail takes the values from the record; when the record has no
                        // email, the address is looked up for each device in turn.
                        fixUserEmail(record.getUserID(), record.getUserEmail(), deviceDoc);
                        deviceDoc.save();
                        
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1332, 0, "updated " + userName + " and " + deviceId + " with internet address " + userEmail);
                        ContentStore.recycleDominoObject(deviceDoc);
                        deviceDoc = null;
                    }
                    ContentStore.recycleDominoObject(dc);
                    dc = null;
                }
            }
            catch (NotesException ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1341, 0, "Failed to update internet address for user " + userName, ne);

                // Any Notes failure ends the loop and marks the runnable for recovery; devices
                // handled before the failure have already been saved.
                isAttemptRecovery = true;
            }
        }
        
        private boolean fixUserEmail(String username, String internetAddress, Document deviceDoc)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1348, 0, username, internetAddress);
            
            boolean fixed = false;
            
            try {

                // without an internet address, look it up by the actual username
                // (the part after "!!" for prefixed names such as iNotes!!user)
                if (null == internetAddress || internetAddress.isEmpty())
                {
                    String user = username;
                    // Only the text between the first and second "!!" is used, for example
                    // "iNotes!!jdoe" gives "jdoe". A name that is just "!!" gives an empty array
                    // and throws, since only NotesException is caught here.
                    if (null != username && username.contains("!!"))
                        user = username.split("!!")[1];
                    
                    internetAddress = AddressCacheManager.getInstance().getInternetAddress(user, false, false, true, false, "UserEmail");
                    // An empty result counts as "user not found"; the device document is left
                    // unchanged and false is returned.
                    if (internetAddress.isEmpty())
                    {
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1365, 0, ("Internet address not updated for user " + username + " as user was not found"));
                        
                        return fixed;
                    }
                }
                
                String deviceId = deviceDoc.getItemValueString("deviceid");
                ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("email_internet", internetAddress));
                
                if (XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1372, 0, ("Internet address " + internetAddress + " set for user " + username + " and device " + deviceId));
                
                // The modification time is updated only after the address is written, and the
                // caller must save the document for either change to last.
                UpdateTravelerNSF.this.updateModTime(deviceDoc);
                fixed = true;
            }
            catch (NotesException ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1378, 0, ("Failed to update email for " + username), ne);
                
                // Setting the recovery flag does not stop the caller's loop, which goes on to the
                // next document.
                isAttemptRecovery = true;
            }
            
            return fixed;
        }

        @Override
        protected void deleteUser(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1387, 0, record.getUserID());

            String userID = record.getUserID();
            try
            {
                // escape the user ID for use inside a quoted formula string
                String safeUserID = (null == userID) ? null : userID.replace("\\", "\\\\").replace("\"", "\\\"");
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" +
                        safeUserID + "\" & " + "Form" + " = \"" + "User" + "\"");
                Document userDoc = null;
                // Same drain pattern as the device loops: every pass takes the first document and
                // removes it from the collection, so the loop ends only when the collection is
                // empty.
                for (userDoc = dc.getFirstDocument(); null != userDoc; userDoc = dc.getFirstDocument())
                {
                    ContentStore.addDominoObject(userDoc);
                    dc.deleteDocument(userDoc);
                    // Each matching user document is removed from the database for good; a user
                    // with several documents under the same name and form has all of them removed.
                    userDoc.remove(true);
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1400, 0, ("Deleted user document for " + userID));
                    ContentStore.recycleDominoObject(userDoc);
                    userDoc = null;
                }
                ContentStore.recycleDominoObject(dc);
                dc = null;
            }
            catch (Exception ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1409, 0, ("Error deleting user" + userID + " from  " + "LotusTraveler.nsf"), ne);
            }
        }
        
        @Override
        protected TravelerDBRecord updateSecurityInfo(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1416, 0, "user=" + record.getUserID(), "device=" + record.getDeviceID(), "nonce=" + record.getSecurityRecord().getNonce());

            try
            {
                Document deviceDoc = null;
                SecurityRecord secRecord = record.getSecurityRecord();
                if (null != secRecord)
                {
                    if (UpdateTravelerDB.SECURITY_RECORD_DELETE.equalsIgnoreCase(secRecord.getNonce()))
                    {
                        DocumentCollection dc = findDevices(record);
                        if (null != dc)
                        {
                            if (XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1430, 0, (dc.getCount() + " records found for delete security"));
                            // Drains the collection from the front, removing each document before
                            // it is changed, so the loop ends when every matching device has been
                            // handled.
                            for (deviceDoc = dc.getFirstDocument(); null != deviceDoc; deviceDoc = dc.getFirstDocument())
                            {
                                dc.deleteDocument(deviceDoc);
                                ContentStore.addDominoObject(deviceDoc);

                                UpdateTravelerNSF.this.updateSecurity(record.getSecurityRecord(), deviceDoc, dtData);

                                // A device at deletion state 2 is set back to 0 when its security
                                // record is deleted; states 0 and 1 are left as they are.
                                int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
                                if(deletion_state == 2)
                                {
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 0));
                                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                                }

                                deviceDoc.save();
                                ContentStore.recycleDominoObject(deviceDoc);
                                deviceDoc = null;
                            }
                            ContentStore.recycleDominoObject(dc);
                            dc = null;
                        }
                    }
                    else {
                        boolean deviceCreated = false;
                        // With no device document found, one is created under the record's user
                        // and device IDs with the account ID as text, so pre-approving a device
                        // the server has not yet seen still gets a document.
                        deviceDoc = findDeviceDocument(record, false);
                        if (null == deviceDoc)
                        {
                            deviceDoc = UpdateTravelerNSF.this.createDeviceDoc(record.getUserID(), record.getDeviceID(), String.valueOf(UpdateTravelerNSF.this.getAccountId(record.getUserID())));
                            deviceCreated = true;
                        } 

                        if (null != deviceDoc)
                        {
                            UpdateTravelerNSF.this.updateSecurity(secRecord, deviceDoc, dtData);
                            int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
                            // Pre-approving a newly created device puts it at deletion state 1;
                            // for an existing device it only moves state 0 to 2, so a device
                            // already at 1 or 2 keeps its state.
                            if (UpdateTravelerDB.SECURITY_PRE_APPROVE.equalsIgnoreCase(secRecord.getNonce()))
                            {
                                if (deviceCreated) // preapprove a newly created device
                                {
                                    if (XLog.isLoggable(XLog.FINE))
                                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1473, 0, ("setting deletion state to 1 for preapproved device " + record.getDeviceID() + " for user " + record.getUserID()));
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 1));
                                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                                }
                                else {
                                    // Called only for its effect of finding, or with the true flag
                                    // possibly creating, the user document; the returned handle is
                                    // recycled at once.
                                    ContentStore.recycleDominoObject(findUserDocument(record.getUserID(), true));
                                    if (0 == deletion_state)
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1487, 0, ("setting deletion state to 2 for device: " + record.getDeviceID() + " and user: " + record.getUserID()));
                                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
                                    }
                                }
                            }
                            else if(deletion_state != 1)
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1500, 0, ("setting deletion state to 2 for device: " + record.getDeviceID() + " and user: " + record.getUserID()));
                                ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
                            }
                            UpdateTravelerNSF.this.updateModTime(deviceDoc);
                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        }
                        else if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1513, 0, ("A Device document was not found in LotusTraveler.nsf for user" + record.getSecurityRecord().getUserID()));
                    }
                }
            }
            catch (Exception ne) {
                // A security record that is null makes both this log message and the entry trace
                // above throw outside the try block.
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1522, 0, ("Error updating LotusTraveler.nsf with security information for user" + record.getSecurityRecord().getUserID()), ne);
            }
            return record;
        }

        @Override
        /**
         * Sets top-level fields in one or more device documents.
         * The field names and values are passed in as name-value pairs, for example:
         * 
         * fieldname1=value1,fieldname2=value2
         * 
         * All values are written as strings.
         */
        protected void setAdminDBData(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1531, 0, record.getUserID(), record.getDeviceID(), record.getValuePairs());

            String fieldToUpdate = record.getValuePairs();
            if (null != fieldToUpdate )
            {
                // this is a call to set the field for one device
                if (null != record.getDeviceID() && null != record.getUserID())
                {
                    try
                    {
                        Document deviceDoc = findDeviceDocument(record, false);
                        if (null != deviceDoc)
                        {
                            // Pairs are split on "," and then on "=", so a value holding either
                            // character is skipped because its pair no longer has exactly two
                            // parts; for example "a=1,b=x=y" writes only a=1.
                            String[] pairs = fieldToUpdate.split(","); 
                            for (int i=0; null != pairs && i<pairs.length; i++)
                            {
                                String[] pair = pairs[i].split("=");
                                if (null != pair && pair.length == 2)
                                {
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(pair[0], pair[1]));
                                }
                            }
                            
                            // wipe_options is rebuilt from the document after the new values are
                            // written, so it follows any field the pairs just changed.
                            DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);

                            String wipe_options = DominoUtil.getWipeOptions(details);
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options));

                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        }
                    }
                    catch (Exception ne)
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1566, 0, ("Error updating valuepairs"), ne);
                    }
                }
                else // if user or device is missing, this is a call to set the field for ALL device documents
                {
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1573, 0, ("field to update in LotusTraveler.nsf: " + fieldToUpdate));

                    int updated = 0, failed = 0;
                    try {
                        // Unlike the single-device path, here fieldToUpdate is a field name and
                        // not name=value pairs; only registration_time and email_internet are
                        // filled in, and only on documents that do not already have the field.
                        DocumentCollection dc = NsfUtils.search(this.ltDB, "Form = \"Device\"");
                        Document doc = dc.getFirstDocument();
                        Document docTemp = null;
                        
                        while (null != doc) {

                            String userID = doc.getItemValueString("username");
                            String deviceID = doc.getItemValueString("deviceid");

                            // this call needs updating if/when any other fields need to be reset
                            if (fieldToUpdate.equalsIgnoreCase("registration_time") && !doc.hasItem("registration_time")) {
                                boolean fixed = fixRegistrationTime(userID, deviceID, doc);
                                if (fixed)
                                    updated++;
                                else 
                                    failed++;
                            }
                            
                            if (fieldToUpdate.equalsIgnoreCase("email_internet") && !doc.hasItem("email_internet")) {

                                // passing "null" makes fixUserEmail look up the internet address
                                boolean fixed = fixUserEmail(userID, null, doc);
                                if (fixed)
                                    updated++;
                                else 
                                    failed++;
                            }
                           
                            // Every device document is saved, including ones neither branch
                            // changed.
                            doc.save();
                            
                            // The next document is fetched before the current one is recycled,
                            // because getNextDocument needs the current document as its position.
                            docTemp = dc.getNextDocument(doc);
                            ContentStore.recycleDominoObject(doc);
                            doc = docTemp;
                            docTemp = null;
                        }

                        // The count is of successful fixes only, so documents that failed still
                        // lead to the "no device documents" message when none succeeded.
                        if (0 == updated) {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1620, 0, ("No device documents found to be updated for " + fieldToUpdate));
                        }
                        else {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1624, 0, (updated + " device documents updated for " + fieldToUpdate));
                        }
                        ContentStore.recycleDominoObject(dc);
                        dc = null;
                    }
                    catch (NotesException ne) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1630, 0, ("error updating device documents for " + fieldToUpdate), ne);

                        // Failures here are caught with NotesException and mark the runnable for
                        // recovery, whereas the single-device path catches any Exception and only
                        // logs it.
                        isAttemptRecovery = true;
                    }
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1633, 0, (fieldToUpdate + " update complete. Updated = " + updated + " : Failed = " + failed));
                }
            }
        }

        @Override
        protected void clearSecurityInfo(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "clearSecurityInfo", 1641, 0, record.getUserID(), record.getDeviceID());

            try
            {
                Document deviceDoc = findDeviceDocument(record, false);
                if (null != deviceDoc)
                {
                    // The flag fields are written as single bytes set to zero, and the wipe dates
                    // are cleared by writing a null DateTime, so the device goes back to having no
                    // security state and deletion state 0.
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlags", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlagsFailed", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("failedReasonCode", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", ""));
                    DateTime date = null;
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeRequested", date));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeConfirmed", date));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 0));
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                }
            }
            catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "clearSecurityInfo", 1668, 0, ("Error clearing LotusTraveler.nsf security information for user" + record.getSecurityRecord().getUserID()), ne);
            }
        }
    }


}
