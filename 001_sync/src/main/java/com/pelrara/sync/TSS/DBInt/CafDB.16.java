package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.UpdateAndTagRecordMapping;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.SessionInfo;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class CafDB extends CoreDB {

    private static final com.pelrara.sync.caf.ContentManager m_CM = new com.pelrara.sync.caf.ContentManager();

    protected final com.pelrara.sync.caf.CAFSessionToken cafToken;

    private void fieldLevelChangeIntoRetrieveObject(RetrieveObject ro, java.util.List<GudSelect.ResultRow> results,
            TSSAccountID account, FieldID type, FieldID folder, DeviceID deviceId, SessionInfo sessionInfo) {
        try {
            java.util.Map<Long, SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails = new java.util.HashMap<Long, SelectDeviceRecordIDChangeData.ResultRow>();

            Iterator iterator = results.iterator();
            // The check for a quit request runs only after a row is added, so at least one row is
            // processed before a quit is noticed; an empty list returns at once.
            do {
                if(!iterator.hasNext())
                    return;

                GudSelect.ResultRow r = (GudSelect.ResultRow) iterator.next();

                GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);
                DeviceRecordID folderDeviceRecordId = null;
                boolean bFolderIsSyncing = true;
                
                // Folder ids 0 and -100 have no folder mapping to look up, so the folder device
                // record id stays null and the folder counts as syncing.
                if((0 != r.tsFolderGudRecordId) && (-100 != r.tsFolderGudRecordId))
                {
                	// The map is passed in so each folder id is looked up once per call and reused
                	// for later rows in the same folder.
                	final com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData.ResultRow rr = getDeviceFolderRecordIDAndChangeData(mapFolderGudRecId2TsRecordMappingDetails, 
                			                                                                                                             account, 
                			                                                                                                             deviceId, 
                			                                                                                                             r.tsFolderGudRecordId);
                    if(null != rr)
                    {
                    	if(null != rr.deviceRecId)
                    		folderDeviceRecordId = new DeviceRecordID(rr.deviceRecId);
                    	// Only a change-data value of 3 counts as a syncing folder; any other
                    	// value makes a move into this folder a soft delete below.
                    	bFolderIsSyncing = (3 == rr.tsChangeData);
                    }
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7154, 0, 
                                "gudRecordID=" + gid.getValue() + ", deviceRecordID=" + r.mDeviceRecordId 
                                + ", folderGudRecordID=" + r.tsFolderGudRecordId + ", folderDeviceRecordID=" + folderDeviceRecordId);
                }
                else
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7160, 0, 
                                "gudRecordID=" + gid.getValue() + ", deviceRecordID=" + r.mDeviceRecordId);
                }

                UserRecord ur = new UserRecord(gid, new TSSDate(r.tsModTimeInGud), new TSSDate(r.tsModTimeInGud), false, new TSSDate(r.mTimeSyncInDevice), drid, folder, type, account, r.mRemember, new GUDRecordID(r.tsFolderGudRecordId), folderDeviceRecordId);

                // Operator precedence: && binds tighter than ||, so -100 alone always
                // soft-deletes, while the trash folder soft-deletes only when the session lacks
                // trash sync or the cached account has not migrated its trash folder.
                if(r.tsFolderGudRecordId == -100
                        || r.tsFolderGudRecordId == getTrashFolderGudRecordId(account, sessionInfo)
                        && (!sessionInfo.supportsTrashSync()
                        || !com.pelrara.sync.caf.UserCacheManager.getInstance().getAccountIdCached(sessionInfo.getLoginName()).hasMigratedTrashFolder()))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7173, 0, 
                        		"soft-deleting email, resides in a folder not supported for current client");

                    // Items in folders the client does not support (e.g. trash) are soft-deleted.
                    ur.setShortValue(new byte[1]);
                }
                else if(isChangeTrue(r.mChangeMove) && !bFolderIsSyncing)
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7180, 0, 
                        		"soft-deleting email it's being moved to a folder that's not syncing.");

                    ur.setShortValue(new byte[1]);
                }
                else if(isChangeTrue(r.mChangeRead))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7189, 0, 
                                "read change only, read mark = " + r.tsCache2);

                    // Add the field changes explicitly so they are processed along with the record.
                    ValuePair pair = new ValuePair(new RawValue(r.tsCache2), TSSDate.TSSDATE0, 
                            getFieldID(ActionConversion.newToOldFieldID(-247)), deviceId, (byte) 0);
                    ur.addValuePairs(pair);

                    pair = new ValuePair(new RawValue(true), TSSDate.TSSDATE0, 
                            getFieldID(ActionConversion.newToOldFieldID(-268)), deviceId, (byte) 0);
                    ur.addValuePairs(pair);

                    ur.setMoved(false);
                }
                else if(isChangeTrue(r.mChangeMove))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7204, 0, 
                        		"change type is a move");
                    ur.setMoved(true);
                }
                // A refused record ends the whole loop, leaving the later rows unadded.
                if(!ro.addUserRec(ur))
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7211, 0, 
                        		"failed to add user record to retrieve object");
                    return;
                }

                // Once the thread is unbound the rest of the rows are dropped, not queued.
                if(com.pelrara.sync.util.ThreadPool.getInstance().isThreadUnbound())
                {
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7217, 0, "DS thread unbound");
                    return;
                }
            } while(!com.pelrara.sync.dca.dispatch.Dispatch.isQuitRequested(false));

            if(XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7223, 0, "Quit requested");
        } catch(Exception e) {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "fieldLevelChangeIntoRetrieveObject", 7230, 0, e);
        }
    }


	@Override
	public Status handleMeetingResponse(SessionInfo sessionInfo, 
			long accountID, 
			long deviceID, 
			String requestID, 
			String userResponse,
			String instanceID, 
			String comments, 
			String propStart, 
			String propEnd) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7242, 0, 
					requestID,
					userResponse,
					instanceID);

		long noticeGudRecId = -1;
		
		try {
			// First, map the request ID to a GUD record ID.

			SelectDeviceRecordToGudMapping.ResultRow rr =
				SelectDeviceRecordToGudMapping.getOneRow(accountID, deviceID, requestID);
			if (rr == null)
			{
				// If no mapping, take the part after ':' as the GUD record ID.
				
				int offset = requestID.indexOf(':');
				// A colon at the last position leaves nothing to parse, so it is treated the same
				// as having no colon. For "abc:42" the GUD record id is 42.
				if (offset == -1 || offset >= (requestID.length() - 1))
				{
					// Nope. Exit now.
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7280, 0, 
								"Unrecognized requestID=" + requestID);
					return new Status((short)1, (short)1);
				}

				// Split the requestID to get the second part (gudRecordID)

				String tempStr = requestID.substring(offset+1);
				try
				{
					noticeGudRecId = Long.parseLong(tempStr);
				}
				catch (NumberFormatException ex)
				{
					// A non-numeric suffix leaves the id at -1, which the check below turns into
					// the error status.
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7268, 0, 
								"MeetingResonse RequestID not a number: " + tempStr);
				}
			}
			else
			{
				noticeGudRecId = rr.gudRecId;
			}

			// -1 doubles as the "not found" marker, so a mapping or parsed value of -1 is also
			// rejected.
			if (noticeGudRecId == -1)
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7280, 0, 
							"Unrecognized requestID=" + requestID);
				return new Status((short)1, (short)1);
			}

			String noticeGuid = null;
			SelectGUIDFromAccountIdLGUID.ResultRow rr1 =
				SyncDataStore.getInstance().getGUIDFromLGuid(accountID, noticeGudRecId);
			// The GUID is optional; a null GUID is still passed to the content manager.
			if (rr1 != null)
				noticeGuid = rr1.guid;

			MappedURI uri = startSession(new TSSAccountID(accountID), OreDB.getFieldID("EMail"), OreDB.getFieldID("*"), getDoGetUpdates(sessionInfo), false, sessionInfo);
			ActionConstants.MeetingResponse mr = ActionConstants.MeetingResponse.stringToMeetingResponse(userResponse);

			Status stat = m_CM.handleMeetingResponse(uri, cafToken, noticeGudRecId, noticeGuid, mr, 
					instanceID, comments, propStart, propEnd);
			// Error code 102 marks the item out of date for the effective dispatch user; the
			// status is returned unchanged either way.
			if(stat.getErrorCode() == 102) {
				// Mark the item as out of date.
				setItemOOD(Dispatch.getDispatchThreadData().getEffectiveUserName(), stat.getGUID(), -3);
			}
			return stat;
		} catch (CanceledSyncException cancelSyncEx) {
			throw cancelSyncEx;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "handleMeetingResponse", 7316, 0,
						userResponse, e);
			return new Status((short)2, (short) 28);
		}		
	}

	/**
	 * Create a fake delete in our own database.
	 * A new LGUID is created for each device record and mapped to it, so the delete
	 * can be processed normally although the item is not on the server.
	 *
	 * We do this without talking to CAF.
	 */
	@Override
	public void createFakeDelete(ActionCreateFakeDelete ao, SessionInfo sInfo) throws PersistenceException
	{
		for (int i = 0; i < ao.getRecordCount(); ++i)
		{
			// These values do not depend on i, so every record gets the same info type, folder and
			// flag; only the device record id and the new LGUID differ.
			boolean deleteWasSent = ao.getDeleteWasSent();
	    	long newLguid = ServerUIDManager.getUID();
            String devRecordID = ao.getDeviceRecordID(i);
            FieldID info = OreDB.scaTypeToFieldId(ao.getInfoTypeID());
            FieldID folder = OreDB.scaTypeToFieldId(ao.getFolderID());

        	long accountId = sInfo.getAccountIDLong();
            // The same fixed timestamp is used here and as the sent time in the mapping, so both
            // rows agree.
            InsertGudTimestamp.execute(accountId, newLguid, info.getValue(), folder.getValue(), 64060617599L, 0, 64060617599L, 3, null, 0, 0, 0, 0, 0);
            InsertRecordMapping.execute(sInfo.getAccountIDLong(), newLguid, sInfo.getDeviceID().getValue(), devRecordID, 0, (deleteWasSent ? 64060617599L : 0), null, 1, info.getValue(), 0);
			// Only a delete already sent gets tagged with its high bit; otherwise the mapping
			// keeps sent time 0.
			if (deleteWasSent)
	            UpdateAndTagRecordMapping.execute(ao.getHighBit(i), devRecordID, sInfo.getAccountIDLong(), newLguid, sInfo.getDeviceID().getValue());
	    }
	}

    //---------------------------------------------------------------------
    private final class FolderOrderer
    {
	    private final Map<Long, java.util.List<GudSelect.ResultRow>> map = new java.util.concurrent.ConcurrentHashMap<Long, java.util.List<GudSelect.ResultRow>>();
	    private final Set<Long> blocked = Collections.synchronizedSet(new HashSet<Long>());
	    private final Map<Long, Long> parents = new HashMap<Long, Long>();
	    
	    /** Constructor */
	    public FolderOrderer() {	    }
	    
	    /** Used to check if should wait */
	    public boolean shouldWait(long parentLguid) { return blocked.contains(parentLguid);   }
	    
	    /** Add a struct to the folder wait list */
	    public void addWait(GudSelect.ResultRow r) {
	        // The row blocks its own id, so any row whose parent is this row waits until this
	        // row's group is removed.
	        blocked.add (r.tsGudRecordId);
	        parents.put (r.tsGudRecordId, r.tsFolderGudRecordId);
	        // The get-then-put must be atomic, or two rows for the same new parent could each
	        // create a list and one would be lost.
	        synchronized (map)	          
	        {
		        final java.util.List<GudSelect.ResultRow> existing = map.get(r.tsFolderGudRecordId);
		        if(existing == null) {
		            java.util.List<GudSelect.ResultRow> l = new LinkedList<GudSelect.ResultRow>();
		        	l.add(r);
		            map.put(r.tsFolderGudRecordId, l);
		        }  else
		        	existing.add(r);
	        }
	    }
	    
	    /** This folder has now been processed, so remove this and all the items from the blocked array */
	    public java.util.List<GudSelect.ResultRow> remove(long parentLguid)	    {
	        // Unblocks only the rows in the removed group; their own children stay queued until
	        // they are removed by id.
	        final java.util.List<GudSelect.ResultRow> rrs = map.remove(parentLguid);
	        if(rrs != null) {
	        	for(GudSelect.ResultRow r: rrs)
	        		blocked.remove(r.tsGudRecordId );
	        }
	        return rrs;
	    }

	    /** are we all done yet? */
	    public boolean isEmpty() {	    return map.isEmpty();	    }
	    
	    /**
	      * Removes the entries waiting on the top-most known parent of the first waiting folder.
	      */
	    public java.util.List<GudSelect.ResultRow> removeMostParent() {            
            int maxIterCountRemaining = parents.size(); // this is done so we don't spin through this forever
            Long firstone = map.keySet().iterator().next();            
            Long parent, original = firstone;
            while(true) {
                parent = parents.get(firstone);
                if(parent != null) { // get most parent
                    firstone = parent;
                    --maxIterCountRemaining;
                    // Stop at the root, on a cycle, or when the iteration budget is used up
                    if(0 == firstone || firstone.equals(original) || 0 >= maxIterCountRemaining)
                      break;
                } else {
                	break;
                }
            }
            return remove(firstone); 
	    }
	    
	    /** How many entries do we have */
	    public int size() {	    	    return blocked.size();	   }
    }
     
    /**
     * Reads the enumeration in batches of up to 15 objects and serves them one at a time.
     */
    public static final class EnumIterator implements Iterator<Object>    {
        final com.pelrara.sync.caf.util.IEnumObject iEnumObject;
        final Object[] buffer;
        int position, size;

        /** Constructor */
        public EnumIterator(com.pelrara.sync.caf.util.IEnumObject ieo)
        {
            this.iEnumObject = ieo;
            buffer = new Object[15];
        }

        /** Get the next set of objects */
        private void fill()
        {
            // A refill happens only after the buffer is used up. If Next returns 0, hasNext is
            // false for good. With a null enumeration size stays 0, so the iterator is empty.
            if (position == size && iEnumObject != null) {
               try {
                   size = iEnumObject.Next(buffer);
               } catch (com.pelrara.sync.caf.CAFException e) {
                   // CAF failures are rethrown as unchecked session errors, because Iterator
                   // methods cannot throw checked exceptions.
                   throw new SessionNotFoundException(e.getMessage(), e);
               } catch (CanceledSyncException e) {
                   throw e;
               }
               position = 0;
            }
        }

        /** Does this list have another item */
        public boolean hasNext()
        {
            fill();
            return position < size;
        }

        /** get the next item from the list */
        public Object next()
        {
            fill();
            if (position >= size)
                throw new NoSuchElementException();
            return buffer[position++];
        }

        /** remove item, not implemented */
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /** We do this to ensure the enumeration gets called until fill returns 0 */
        public void flush()
        {
            while (hasNext()) next();
        }

        /**
         * Drains the enumeration completely. The old cache is cleared first, and only SyncObj
         * entries are kept in it; everything else is thrown away.
         */
        public void cacheRemaining(SessionInfo sInfo)
        {
            sInfo.clearCachedSyncObj();
            while (hasNext())
            {
                final Object next = next();
                if (next instanceof SyncObj)
                    sInfo.cachedSyncObj((SyncObj)next);
            }
        }
    } 
}
