package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.SyncTypeNotConfiguredException;
import com.pelrara.sync.caf.SyncTypeNotSupportedException;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolder;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.UpdateRecordMapping;
import com.pelrara.sync.db.queries.UpdateSyncTimestampFolder;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.RequeueSyncException;
import com.pelrara.sync.util.SessionInfo;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ORE Database Access
 */
public class CafDB extends CoreDB {

    private static final ContentManager m_CM = new ContentManager();
    protected final CAFSessionToken cafToken;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> startedSessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> uncommittedSessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> getUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> uncommittedGetUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Cache the updates for a session.
     * @param accountID account being synced
     * @param typeId type
     * @param folderId sub-folder under specified type location
     * @param doGetUpdates whether to doGetUpdates or not
     * @param forceGetUpdatesOn1stRetr whether to force getUpdates on the first retrieval
     * @param sessionInfo current session
     * @return session URI or null if sync type not supported by host
     * @exception SendActionExceptionException
     * @exception CanceledSyncException
     */
    protected synchronized MappedURI startSession(TSSAccountID accountID, FieldID typeId, FieldID folderId, boolean doGetUpdates, boolean forceGetUpdatesOn1stRetr, SessionInfo sessionInfo) throws CanceledSyncException {
        MappedURI uri = null;
        String folder = OreDB.fieldIDToFieldName(folderId);
        String type = OreDB.fieldIDToFieldName(typeId);
        int oldType = ActionConversion.oldToNewType(type);
        String url = "./" + type + '/' + folder;
        try {
            uri = new MappedURI(url, folder, oldType, cafToken);
        } catch (SyncTypeNotSupportedException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5058, 0, "Caf Sync Type Not support for " + url);
            } 
            return uri;
        } catch (SyncTypeNotConfiguredException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5066, 0, "Caf Sync Type Not Configured for " + url);
            } 
            throw new SendActionExceptionException("Caf sync type not configured for " + url, e);
        }

        // The session key joins the mapped URI's string form with the relative URL, so the same
        // type and folder under a different mapping count as a separate session in every tracking
        // set below.
        String urips = uri + url;
        // Proceed when this key has neither a committed nor an uncommitted session, or when a
        // forced first-retrieval getUpdates is requested and has not yet been recorded for this
        // key in either set. Otherwise the call only returns the URI.
        if (!sessions.contains(urips) && !uncommittedSessions.contains(urips) || 
            (forceGetUpdatesOn1stRetr && (!getUpdatesForcedOn1stRetr.contains(urips) &&
                                          !uncommittedGetUpdatesForcedOn1stRetr.contains(urips)))) {
            // The content manager session is opened once per key, but it is reopened whenever a
            // forced first retrieval is requested, even if it was started before.
            if (!startedSessions.contains(urips) || (forceGetUpdatesOn1stRetr)) {
                try {
                    // Any non-null status from startSession is treated as a failure, whatever its
                    // value.
                    Object status = m_CM.startSession(uri, null, cafToken);
                    if (null != status) {
                        throw new SendActionExceptionException("Caf startSession returned " + status);
                    }
                } catch (ComponentStoppedException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5090, 0, e);
                    }
                }
                startedSessions.add(urips);
            }
            if (doGetUpdates) {
                // The key is recorded as uncommitted before any work is done. It stays in that set
                // even if the block below fails and only logs, so later calls with the same key
                // skip getUpdates unless the force flag is newly set.
                uncommittedSessions.add(urips);
                if (forceGetUpdatesOn1stRetr) {
                    uncommittedGetUpdatesForcedOn1stRetr.add(urips);
                }
                List<Object[]> deletes = new ArrayList<Object[]>();

                try {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5111, 0, "Do Dinky Sync (sessionID=" + sessionInfo.getSessionID() + "){");
                    }
                    SelectSyncTimestampFolder.ResultRow sync = SelectSyncTimestampFolder.getOneRow(accountID.getValue(), typeId.getValue());
                    
                    boolean syncTimestampFolderRowExistsInDB =  (null != sync);
                    // With no timestamp row for this account and type, the sync is a first sync.
                    // The empty row has a zero last-sync time, so getUpdates starts from the
                    // epoch.
                    if (null == sync) {
                    	sync = new SelectSyncTimestampFolder.ResultRow();
                    	sessionInfo.setFirstSync(true);
                    	if (XLog.isLoggable(XLog.FINEST)){
                    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5121, 0, "This is a first sync");
                    	}
                    }
                    
                    /* 
                     * Update the profile sync anchors if they're not already set.
                     */
                    if (0 != sync.tsLastSyncTime) {
                        // This runs only when a previous sync time exists. For a first sync the
                        // anchor is written after the timestamp is saved instead.
                        updateProfileSyncAnchorIfNotSet(sessionInfo, oldType);
                    }
                    
                    IEnumObject updates = null;
                    // The timestamp starts at zero and is passed to getUpdates, which is expected
                    // to fill in the server time. The save timestamp below is derived from it.
                    Timestamp setTimestampNow = new Timestamp(0);

                    Timestamp earliestDateInterested = calculateEarliestDateInterested(accountID, typeId, oldType, type,sessionInfo, uri, sync, syncTimestampFolderRowExistsInDB);
                    
                    //if the first sync was started by getUpdates, ChangeProcessor.finishFirstSync
                    //must be called at the end of this block, even if there is an exception.
                    AtomicBoolean isFirstSyncStarted = new AtomicBoolean(false);
                    try {
                        try {
                            // Each handler first checks the session still exists, passing the
                            // cause, so a removed session surfaces as SessionNotFoundException
                            // before the original exception is rethrown. Unexpected exceptions are
                            // wrapped with code 206.
                            updates = m_CM.getUpdates(cafToken, uri, new Timestamp(sync.tsLastSyncTime), setTimestampNow, earliestDateInterested, isFirstSyncStarted);
                        } catch (SyncTypeNotConfiguredException niEx) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5149, 0, "SyncTypeNotConfiguredException thrown. " + url + " will be dropped.");
                            }
                            throw niEx;
                        } catch(RequeueSyncException rqunEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), rqunEx);
                            throw rqunEx;
                        } catch (ComponentStoppedException stopEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), stopEx);
                            throw stopEx;
                        } catch (CanceledSyncException canEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), canEx);
                            throw canEx;
                        } catch (DBConnectionsAllUsedException dupEx) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), dupEx);
                            throw dupEx;
                        } catch (Exception excp) {
                            SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID(), excp);
                            throw new SendActionExceptionException(206, excp);
                        }
        
                        // The save timestamp is computed immediately after getUpdates, before the
                        // loops, so changes made while the loops run fall after it and are picked
                        // up on the next sync.
                        Timestamp endTimestampToSave = sessionInfo.calculateSaveTimestamp(setTimestampNow);
                        
                        SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                        Iterator<?> evc = new EnumIterator(updates);
                        int count = 0;
                        // Every 100 processed items, counted across both loops, the session's last
                        // access time is refreshed so a long sync is not treated as idle.
                        final int UPDATE_SESSION_ACTIVE = 100;
                        
                        /* Perform Dinky Sync */
                        if (XLog.isLoggable(XLog.FINEST)) {
                        	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5187, 0, "start dinky sync loop");
                        }
                        while (evc.hasNext()) {
                        	// Checking on every item stops the loop as soon as the session is
                        	// removed, before any further item is applied.
                        	SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                        	
                            SyncObj so = (SyncObj) evc.next();
                            dinkySync(accountID, so, deletes, type, typeId, folder, folderId, sessionInfo);
                            count++;
                            if (count % UPDATE_SESSION_ACTIVE == 0) {
                            	sessionInfo.setLastAccessTime();
                            }
                        }
                        /*
                         * Data reaper.
                        */
                        int atDeviceTypeId = ActionConversion.oldToNewType(type);
                        // Items returned by the data reaper go through the same dinkySync path.
                        // Their deletes collect in the same list, and they share the counter for
                        // access-time refreshes.
                        IEnumObject existingItems = generateDataReapDeletes(typeId.getValue(), atDeviceTypeId, folder, sessionInfo);
                        
                        // A null result means there is nothing to reap.
                        if (null != existingItems) {
                            evc = new EnumIterator(existingItems);
                            
                            /* Perform Dinky Sync for Data Reaper */
                            if (XLog.isLoggable(XLog.FINEST)) {
                            	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5207, 0, "start data reaper loop");
                            }
                            while (evc.hasNext()) {
                            	SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
                            	
                                SyncObj so = (SyncObj) evc.next();
                                dinkySync(accountID, so, deletes, type, typeId, folder, folderId, sessionInfo);
                                count++;
                                if (count % UPDATE_SESSION_ACTIVE == 0) {
                                	sessionInfo.setLastAccessTime();
                                }
                            }
                        }
                        
                        promoteForAFS(sessionInfo, folder, type);
                        
                        // Do the actual CAP deletion only after the sync timestamp has been saved.
                        if(!m_CM.doesSessionExist(cafToken)){ //don't update timestamp if the session is lost
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5230, 0, "session has been lost: not updating dinkysync timestamp: " + cafToken);
                            }
                        }
                        else {
                            /* Save session timestamp into the dinky sync table; update it if the row already exists. */
                            if(!syncTimestampFolderRowExistsInDB){
                            	// The second value is the time in milliseconds divided by 2^24.
                            	// For example, 33554432 ms gives 2.
                            	InsertSyncTimestampFolder.execute(endTimestampToSave.getTime(), endTimestampToSave.getTime()/16777216L, accountID.getValue(), typeId.getValue());
                            } else{
                            	UpdateSyncTimestampFolder.execute(endTimestampToSave.getTime(), endTimestampToSave.getTime()/16777216L, accountID.getValue(), typeId.getValue());
                            }
                            
                            // Deletes are applied only after the timestamp row is written. This
                            // follows the rule noted above, that CAP deletion waits until the
                            // timestamp is saved.
                            doDelete(deletes.toArray(new Object[deletes.size()][]), uri, true, sessionInfo);
                            // This uses the zero last-sync time read before this run, so the
                            // anchor is set only once, on the very first successful sync.
                            if (0 == sync.tsLastSyncTime) {
                            	//this is the very first time we synced this
                            	updateProfileSyncAnchor(sessionInfo, oldType, earliestDateInterested.getTime());
                            }
                        }
                    } finally {
                        if (isFirstSyncStarted.get()) {
                            ChangeProcessor.getInstance().finishFirstSync(sessionInfo.getLoginName());
                        }
                    }
                }  catch (DBConnectionsAllUsedException ex) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5264, 0, ex);
                    }
                } catch (PersistenceException ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5268, 0, ex);
                    }
                } catch (SyncTypeNotConfiguredException niEx) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5272, 0, "SyncTypeNotConfiguredException. Sync anchors for " +
                            url + " not updated."); 
                    }
                } catch (ComponentStoppedException sCXep){
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5276, 0, sCXep);
                    }
                } catch (SessionNotFoundException snfe) {
                    // A removal caused by component shutdown is logged as a warning, and any other
                    // removal as an error. Both cases are rethrown with code 10.
                    if (snfe.getCause() instanceof ComponentStoppedException) {
                    	if (XLog.isLoggable(XLog.WARNING)) { 
                    		XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5282,0, "Session has been removed most probably because server is coming down." , snfe);
                    	}
                    } else {
                    	if (XLog.isLoggable(XLog.SEVERE)) {
                    		XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5286,0, "Session has been removed most probably with etherealize", snfe);
                    	}
                    }
                    throw new SendActionExceptionException(10, snfe);                    
                } finally { 
                    // Rolling back on every exit discards any work left uncommitted in this
                    // thread's transaction, including after the writes above. Whether those writes
                    // persist depends on how the query classes commit.
                    TransactionManager.rollbackTransaction();
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5293, 0, "}Done Dinky Sync");
                    }
                }

            } 
            else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5098, 0, "doGetUpdates=" + doGetUpdates);
                }
            }
        }
        else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "startSession", 5074, 0, "urips=" + urips);
            }
        }
        return uri;
    }
    
    /**
     * Marks an item as up to date for a device. The mapping row is updated in place when one
     * exists; otherwise a null mapping is inserted, with both timestamps set to the maximum
     * changed time.
     */
    private static void updateRecordMappingSetUpToDate(short action, long tsRecordMappingMaxChanged, GUDRecordID recordID, long tsAccountId,
            DeviceID deviceID, String deviceUniqueKey, long itemTypeId, long folderId)
            throws PersistenceException {
        int rows = 0;
        // For action 1, rows stays 0, so the code always inserts and never attempts the update.
        if (1 != action) { 
            /* Action type 1 skips the update and goes straight to the insert below */
            rows = UpdateRecordMapping.execute(tsRecordMappingMaxChanged, deviceUniqueKey, 0, 0, 1, folderId, tsAccountId, recordID.getValue(), deviceID.getValue());
        }
        // Zero rows updated means no mapping exists for this record and device.
        if (rows <= 0) {
            //No mapping entry exists for this item and device: add a null-mapping.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetUpToDate", 5020, 0, "Item does not exist in the TS_RECORD_MAPPING.  Let's add a null-mapping for this device: (" + deviceID.getValue() + ")");
            }
            InsertRecordMapping.execute(tsAccountId, recordID.getValue(), deviceID.getValue(), null, tsRecordMappingMaxChanged, tsRecordMappingMaxChanged, null, 1, itemTypeId, folderId);
        }
    }

}
