package com.pelrara.sync.admin;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectSecurityRecordsForUserDevice;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class UpdateTravelerNSF extends UpdateTravelerDB {
    
    /**
     * Binds the listener to its single user document. Zero matches, or more than one, leave the ID
     * unset.
     */
    @Override public void onStartupSetUserDocumentID(Listener listener, Database db) {
        Document userDoc = null; 
        DocumentCollection dc = null;
       try {
            if (null != db && db.isOpen())
            {
                // values are escaped so that quotes in them cannot alter the search formula
                String query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                + " & " + "Form"
                                + " = \"" + "User" + "\"";
                dc = NsfUtils.search(db, query);
                int matches = dc.getCount();
                
                // Duplicates are all deleted, none is kept. With dc set to null below, the
                // listener gets no user document ID and the freeing loop is skipped.
                if (matches > 1)
                {
                    /*
                     * Multiple records exist for this username.  This is not valid and we have to
                     * remove duplicates.  Records that cannot be removed are marked as deleted.
                     */
                    deleteDocsNotLocked(dc);
                    ContentStore.recycleDominoObject(dc);
                    dc = null;
                    
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3275, 0,
                                "Removing " + matches + " duplicate records.");
                        
                    //treat the duplicates as no match
                    matches = 0;
                }
                
                // dc is checked because the duplicate branch has already freed it and set it to
                // null.
                if (null != dc && 1 == matches)
                {
                    userDoc = dc.getFirstDocument();
                    ContentStore.addDominoObject(userDoc);
                    listener.setUserDocID(userDoc.getNoteID());
                    
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3284, 0,
                                "Listener userDocID set to " + userDoc.getNoteID());

                    ContentStore.recycleDominoObject(userDoc);
                }
                
                // The loop reads the next document before freeing the current one, so the
                // collection walk is never broken by recycling.
                if (null != dc)
                {
                    Document doc = null;
                    try {
                        doc = dc.getFirstDocument();
                        while (null != doc)
                        {
                            Document tempDoc = doc;
                            doc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                        }
                    } catch (NotesException notesEx) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3305, 0, "Exception freeing document " + doc, notesEx);
                    }
                    ContentStore.recycleDominoObject(dc);
                }
            }
        } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3313, 0, "Error searching LotusTraveler.nsf for user " + listener.getUserID(), ne);
            
        } catch (Exception serr) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3317, 0,
                        "Error processing LotusTraveler.nsf for user " + listener.getUserID(), serr);
        }
    }
    
    /**
     * Binds the listener to its single device document, removing duplicates first. It stores the
     * notification type on that document and requests configuration operations when configuration
     * values are missing.
     */
    @Override 
    public void onStartupSetDeviceDocumentID(Listener listener, Database db, byte notificationType ) {       
        Document deviceDoc = null;
        DocumentCollection dc = null;
                try {
                    if (null != db && db.isOpen()) {
                        // values are escaped so that quotes in them cannot alter the search formula
                        String query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                        + " & " + "Form"
                                        + " = \"" + "Device" + "\""
                                        + " & " + "deviceid"
                                        + " = \"" + String.valueOf(listener.getDeviceName()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";    
                        
                        dc = NsfUtils.search(db, query);
                        int matches = dc.getCount();
                        if (matches > 1) {
                            /*
                             * Multiple records exist for this user and device.  This is not valid and we have to
                             * remove duplicates.  Records that cannot be removed are marked as deleted and
                             * counted as locked.
                             */
                            
                            int count = deleteDocsNotLocked(dc);
                            if (XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3347, 0,
                                        "Removing duplicate records. Duplicates=" + matches + ". Locked=" + count);
                            
                            //after attempting to delete records, we may have no records to deal with
                            matches = 0;
                            
                            //If any records were locked, repeat the query and remove the extra ones
                            if (count > 0)
                            {
                                // The old collection still refers to deleted documents, so it is
                                // freed before searching again.
                                ContentStore.recycleDominoObject(dc);
                                // The query is the same as above, so the new search covers the
                                // same user and device.
                                query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                + " & " + "Form"
                                + " = \"" + "Device" + "\""
                                + " & " + "deviceid"
                                + " = \"" + String.valueOf(listener.getDeviceName()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";    
                
                                dc = NsfUtils.search(db, query);
                                
                                // The re-queried set holds only documents that could not be
                                // deleted. Removing the first one each pass until one is left
                                // means matches ends at 1, or at 0 if the search found nothing,
                                // and the 1 == matches branch then binds to the survivor.
                                for (matches = dc.getCount();  matches > 1; matches--)
                                {
                                    deviceDoc = dc.getFirstDocument();
                                    ContentStore.addDominoObject(deviceDoc);
                                    // The document must leave the collection before it is removed,
                                    // otherwise the next getFirstDocument would return it again.
                                    dc.deleteDocument(deviceDoc);
                                    
                                    ContentStore.deletingDominoItem(deviceDoc);
                                    
                                    deviceDoc.remove(true);
                                    
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3366, 0,
                                                "removed duplicate locked device record");
                                }
                            }
                        }
                        
                        if (1 == matches)
                        {
                            deviceDoc = dc.getFirstDocument();
                            ContentStore.addDominoObject(deviceDoc);
                            listener.setDeviceDocID(deviceDoc.getNoteID());
                            // The notification type is stored as its decimal string, for example
                            // "9".
                            deviceDoc.replaceItemValue("notificationType",
                                    String.valueOf(notificationType));
                            deviceDoc.save();
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3379, 0,
                                        "Storing noteid " + deviceDoc.getNoteID() + " in the listener");
                            
                            //if the configuration values are missing from the device document, request a
                            //set and/or get configuration based on the notification type
                            String provider = deviceDoc.getItemValueString("device_provider");
                            String pwAction = deviceDoc.getItemValueString(DevProfileConstants.DevPasswordAction[0]);
                            // Both item values are read before the document is recycled, since the
                            // handle cannot be used afterwards.
                            ContentStore.recycleDominoObject(deviceDoc);
                            
                            // An empty device_provider or password action means the configuration
                            // values are missing from the document.
                            boolean bRequestConfigSet = (null == provider || provider.isEmpty());
                            boolean bRequestConfigGet = (null == pwAction || pwAction.isEmpty());
                            ChangeFlags cfNew = new ChangeFlags ();
                            ChangeFlags cfExisting = listener.getChangeFlags();
                
                            if (bRequestConfigSet) 
                            {
                                // When bit 8 is set, the 0x20 set request is added. When the type
                                // is anything other than exactly 8, flag 2 is added. For example,
                                // type 8 gives only 0x20, type 9 gives 0x20 and 2, and type 1
                                // gives only 2.
                                if (8 == (8 & notificationType))
                                    cfNew.serviceability |= 0x20;

                                if (8 != notificationType)
                                    cfNew.serviceability |= 2;
                            }
                
                            if (bRequestConfigGet) 
                            {
                                // The same rule applies for the get request, using 0x10 and 1. For
                                // example, type 9 gives 0x10 and 1.
                                if (8 == (8 & notificationType))
                                    cfNew.serviceability |= 0x10;

                                if (8 != notificationType)
                                    cfNew.serviceability |= 1;
                            }
                            
                            if (!cfNew.isClear())
                            {
                                // Flags the listener already carries are taken out so that an
                                // operation already in progress is not requested a second time.
                                if (null != cfExisting && 0 != cfExisting.serviceability)
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3417, 0,
                                                "Removing the existing flags (" + cfExisting + ") from the new flags (" + cfNew +
                                                ") based on notification type " + notificationType +
                                                " that will be used to request a configuration operation that will repopulate the device document.  " +
                                                "This is done to handle the case where one of the operations needed is the current operation.");

                                    cfNew.remove(cfExisting);
                                }
                                
                                // Removing the existing flags can leave nothing to add, which is
                                // why this is checked again.
                                if (!cfNew.isClear())
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3425, 0,
                                                "Setting serviceability flags (" + cfNew + ") based on notification type " + notificationType +
                                                " to request a configuration operation that will repopulate the device document");
                                    
                                    listener.addChangeFlags(cfNew, "adding flags to repopulate the device document");
                                }
                            }
                            
                            ContentStore.recycleDominoObject(deviceDoc);
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3435, 0,
                                        matches + " device document matches found for user " + listener.getUserID() + " and deviceID " + listener.getDeviceName());
                        }
                        ContentStore.recycleDominoObject(dc);
                    }
                } catch (NotesException ne) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3443, 0, "Error searching LotusTraveler.nsf for user " + listener.getUserID()
                                + ", deviceID " + listener.getDeviceName(), ne);  
                } catch (Exception serr) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3448, 0,
                                "Error processing LotusTraveler.nsf for user " + listener.getUserID()
                                + ", deviceID " + listener.getDeviceName(), serr);
                }
    }
    
    /**
     * Deletes every document in the collection unless it is locked, and returns how many locked
     * ones were kept but marked with deletion_state 1. An empty collection returns 0.
     */
    protected int deleteDocsNotLocked(DocumentCollection dc) throws NotesException, PersistenceException
    {
        int count = 0;

        if (dc.getCount() > 0)
        {
            Document doc = dc.getFirstDocument();
            while (null != doc)
            {
                ContentStore.addDominoObject(doc);
                // Taking the document out of the collection first means getFirstDocument below
                // returns the next one. The loop ends only when the collection is empty, so every
                // branch must reach that call.
                dc.deleteDocument(doc);
                
                // A document that cannot be removed stays in the database, so it is flagged rather
                // than left looking active.
                if (!deleteDocNotLocked(doc))
                {
                    //the document could not be removed, so mark it as logically deleted
                    ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state",
                                                                          1));
                    // The mod_time is refreshed so that cleanupDB measures its expiry from the
                    // moment it was marked.
                    this.updateModTime(doc);
                    doc.save(true);
                    
                    count++;
                }

                ContentStore.recycleDominoObject(doc);
                // The current document has already been removed from the collection, so this
                // fetches the next one rather than the same one again.
                doc = dc.getFirstDocument();
            }
        }

        return count;
    }
    
    //removes a user document always; a device document only when no wipe is requested and it has no security record
    private boolean deleteDocNotLocked(Document doc) throws NotesException, PersistenceException
    {
    	boolean deleted = false;
        String deviceid = doc.getItemValueString("deviceid");
        String username =  doc.getItemValueString("username");
        
        //a user document is identified as having no value for deviceID
        boolean isUserDoc = (null == deviceid || deviceid.isEmpty());
        if (isUserDoc)
        {
            if ( XLog.isLoggable(XLog.INFO) )
            {
            	XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3488, 0,
            			"delete doc for user " + username + " with docid " + doc.getNoteID() + ": and UNID = "+ doc);
            }

        	// The content store is told about the removal before the document goes away.
        	ContentStore.deletingDominoItem(doc);
           	doc.remove(true);
           	deleted = true;
        }
        else
        {
        	// A wipe request counts only when the item exists and has a value.
        	boolean wipeRequested = doc.hasItem("wipeRequested") && !doc.getItemValue("wipeRequested").isEmpty();
        	List<SelectSecurityRecordsForUserDevice.ResultRow> secRecds = SelectSecurityRecordsForUserDevice.getArrayList(username, deviceid);
        	int deletion_state = doc.getItemValueInteger("deletion_state");
        	// A device counts as having no security record when it was never marked deleted
        	// (deletion_state 0) or when the store has no row for this user and device. Only
        	// marked devices that still have a record are kept.
        	boolean hasNoSecRecord = (deletion_state == 0 || secRecds.isEmpty());
        	
        	// The same message is logged whether the device is kept because of a wipe request or
        	// because of a security record.
        	if (wipeRequested || !hasNoSecRecord)	//if a wipe is requested or there IS a security record, we do not delete
        	{
            	if ( XLog.isLoggable(XLog.INFO) )
            	{
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3516, 0,
                    		"Device " + doc.getItemValueString("deviceid") 
                    		+ " not deleted for user " + doc.getItemValueString("username") 
                    		+ " because the device is locked due to a wipe request");
            	}
        	}
        	else
        	{
            	if ( XLog.isLoggable(XLog.INFO) )
            	{
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3508, 0,
                    		"delete doc for device " + deviceid + " and user " + username + " with docid " 
                    				+ doc.getNoteID() + ": and UNID = "+ doc);
            	}
            	
            	ContentStore.deletingDominoItem(doc);
            	doc.remove(true);
            	deleted = true;
        	}
        }

        return deleted;
    }
    
    /**
     * Update the <code>mod_time</code> field to the current time
     * @param deviceDoc the device document we need to update
     */
    protected void updateModTime (Document deviceDoc) throws NotesException
    {
        // The DateTime is created from this thread's Notes session, so the call relies on dispatch
        // thread data being present.
        DispatchThreadData _dtData = Dispatch.getDispatchThreadData ();
        DateTime dt = _dtData.getNotesSessionEither ().createDateTime (new Date(System.currentTimeMillis ()));
        // The item returned by replaceItemValue and the DateTime are both recycled, so no native
        // handles are left behind.
        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue ("mod_time", dt));
        ContentStore.recycleDominoObject(dt);        
    }
    
    @Override
    protected UpdateTravelerDB.TravelerDBRunnable newTravelerDBThread(LinkedBlockingQueue<TravelerDBRecord> q) {
    	return new TravelerNSFRunnable(q);
    }
    
    /**
     * Returns the number of device documents removed, or in preview mode the number that would be
     * removed. It returns 0 when the database is null or closed.
     */
    private int cleanupDB (Database adminDB, AbstractAddinCommand addinCmd, String commandName, long expirationTime, boolean showOnly){
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3541, 0, "expirationTime=" + expirationTime, "showOnly=" + showOnly);
        Document doc = null;     
        DocumentCollection dc = null;
        int count = 0;
        
        try {
            if (null != adminDB && adminDB.isOpen()) {
                Calendar fromcal = Calendar.getInstance();
                fromcal.setTimeInMillis(expirationTime);
                // Calendar months start at 0, so 1 is added. For example, a time in March produces
                // a month value of 3 in the formula. The other fields are taken in local time.
                String searchByTime = "mod_time < @Date(" + fromcal.get(Calendar.YEAR) + ";" + (fromcal.get(Calendar.MONTH)+1) + ";" + fromcal.get(Calendar.DATE) + ";" + fromcal.get(Calendar.HOUR_OF_DAY) + ";" + fromcal.get(Calendar.MINUTE) + ";" + fromcal.get(Calendar.SECOND) + ")";//Calendar's month is 0 based
                // Only device documents that were marked as logically deleted and not touched
                // since the expiration time are selected.
                String query = "Form = \"Device\" & " 
                				+ searchByTime + "& " 
                				+ "deletion_state" + "= 1";
                addinCmd.printMessage(commandName + "Searching administration data to remove devices deleted " + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " day(s) ago...");
                dc = NsfUtils.search(adminDB, query);
                if (dc.getCount() > 0) {
                	doc = dc.getFirstDocument();
                	Document docTemp = null;
                	while(null != doc){
                		// The next document is fetched while the current one is still valid,
                		// because it is removed and recycled below.
                		docTemp = dc.getNextDocument(doc); //fetch the next document before the current one is removed and recycled
						String username = doc.getItemValueString("username");
	                    String deviceId = doc.getItemValueString("deviceid");
	                    // The document leaves the collection in preview mode as well, so the count
	                    // includes devices that would be removed.
	                    dc.deleteDocument(doc);
                    	
                    	if (!showOnly){
                            doc.removePermanently(true);
                            addinCmd.printMessage(commandName + "Admin data for Device " + deviceId + " and user " + username + " was removed");
                        }
                        else addinCmd.printMessage(commandName + "Admin data for Device " + deviceId + " and user " + username + " would be removed");
                    	count ++;
              			doc.recycle();
              			doc = null;
          				doc = docTemp;
          				docTemp = null;
                    	
                    	// The security record is deleted only after the document itself has been
                    	// removed, and never in preview mode.
                    	if (!showOnly) SecurityRecordStore.getInstance().deleteRecord(username,deviceId);
                    }
                	// The summary is printed only when documents were actually removed. In preview
                	// mode, only the per-device lines appear.
                	if (!showOnly) addinCmd.printMessage(commandName + "Administration data for " + count + " device(s) deleted from traveler before " + new Timestamp (expirationTime) + " were cleaned from " + "LotusTraveler.nsf");
                } 
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3606, 0, "Error cleaning up deleted documents from LotusTraveler.nsf", ne);
        } finally {
        	// The collection is freed even when the search or a removal fails. The return value
        	// then counts only the documents handled before the failure.
        	ContentStore.recycleDominoObject(dc);
        	dc = null;
        }
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3613, 0, "expirationTime=" + expirationTime, "showOnly=" + showOnly, "count=" + count);
        return count;
    }
}
