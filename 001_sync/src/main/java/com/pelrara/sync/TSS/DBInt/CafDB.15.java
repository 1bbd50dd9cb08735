package com.pelrara.sync.TSS.DBInt;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.EnumOnEnumerator;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData;
import com.pelrara.sync.db.queries.SelectFullItemRecordInfo;
import com.pelrara.sync.db.queries.SelectTsGudTimestampByRole;
import com.pelrara.sync.db.queries.UpdateGudTimestampForDelete;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.RequeueSyncException;
import com.pelrara.sync.util.SessionInfo;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CafDB extends CoreDB
{
	
	
	private static final ContentManager m_CM = new ContentManager();

	protected final CAFSessionToken cafToken;

	final Map<String, Object> asynchronousStartSessionFlags = new HashMap<String, Object>();
	
	final LinkedList<Runnable> waitingStartSessionRunnables = new LinkedList<Runnable>();
	
	
	/**
	 * when this flag is set to true, check again for outbox folder to see, if it needs force refresh
	 */
	private boolean hadUpdateOnOutbox = false;
	
	/*
	 * folder to forced folder refresh
	 */
	private final Map <String, Boolean> /* < folderType , isReady > */ 
									needToForceFolderRetrieveOnOutboxSync = 
													Collections.synchronizedMap(new HashMap<String, Boolean> (3));	
	

	// Cached gudRecordId of the Trash folder (looked up by role 5); 0 until it has been found.
	private long gudRecordIdTrash = 0; 
	

	@Override
	public final void retrieveFullRecords(
		Collection<SelectFullItemRecordInfo.ResultRow> gidsForMapped,
		RetrieveObject roForMapped,
		FieldID folderID, 
		FieldID infoTypeID,
		SessionInfo sessionInfo)
	throws PersistenceException
	{
		URI uri = startSession(sessionInfo.getAccountID(), infoTypeID,
			folderID, false, false, sessionInfo);
		try
		{
			if (! gidsForMapped.isEmpty())
			{
				// Rows are keyed by gudRecordID so each returned SyncObj can be matched back by
				// its LGUID; duplicate ids keep only the last row.
				Map<Object, SelectFullItemRecordInfo.ResultRow> map = new HashMap<Object, SelectFullItemRecordInfo.ResultRow>();
				Iterator<SelectFullItemRecordInfo.ResultRow> i = gidsForMapped.iterator();
				while (i.hasNext())
				{
					SelectFullItemRecordInfo.ResultRow rec = i.next();
					map.put(rec.gudRecordID, rec);
				}
				
				IEnumObject eo = m_CM.getFullDataItems(cafToken, uri, new EnumOnEnumerator(map.keySet().iterator()));
				for (Iterator<?> i1 = new EnumIterator(eo); i1.hasNext(); )
				{
					// Checked per item so a session that has ended stops the loop instead of
					// processing the rest of the batch.
					SIServer.sessionMgr.checkSessionExistence(sessionInfo.getSessionID());
					SyncObj so = (SyncObj)i1.next();
					// A null item is skipped rather than failing the batch; the record stays
					// unprocessed for a later retry.
					if (so == null)
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6744, 0, "Null item returned from GetDataItems.  Ignoring for now, but will retry later.");}
						continue;
					}
					if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6747, 0, "Processing SyncObj Unid="+so.getGUID()+", LGUID="+so.getLGUID()+" and Name="+so.getNameField());}
					SelectFullItemRecordInfo.ResultRow r = map
					.get(so.getLGUID());
					if (r == null)
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6752, 0, "Item returned from GetDataItems whose LGUID ("+so.getLGUID()+") is different from asked one.");}
						continue;
					}
					DeviceRecordID drid = null;
					// An absent or empty device record id is passed on as null.
					if ((r.deviceRecId != null) && (! r.deviceRecId.isEmpty()))
						drid = new DeviceRecordID(r.deviceRecId);
					// Action type 4 is a delete: the gud timestamp is updated from the database
					// clock in seconds and the item's own timestamp, and no user record is built.
					if (so.getActionType() == 4) // Delete
					{
						if (XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6765, 0, "Delete SyncObj returned for getDataItems.  Marking this item with LGUID "+so.getLGUID()+" to be deleted.");}
						UpdateGudTimestampForDelete.execute(Heartbeat.getInstance().databaseTimeMillis()/1000L, 
							toTSSDate(so.getTimestamp()).getTime(), 
							sessionInfo.getAccountID().getValue(),
							so.getLGUID());
						continue;
					}
					UserRecord ur = makeUserRecord(sessionInfo.getAccountID(),
						so,
						drid,
						new FieldID(r.typeFieldID),
						new FieldID(r.folderFieldID),
						new TSSDate(r.timeSyncInDevice),
						new TSSDate(r.modTimeInGud),
						new GUDRecordID(r.folderGudRecordId),
						null);
					ur.setShortValue(null);
					// A false return stops the whole retrieval early; remaining items are not
					// read.
					if (! roForMapped.addUserRec(ur))
						return;
				}
			}
		}
		catch (ComponentStoppedException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.INFO)) {XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6786, 0, "ComponentStoppedException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
		catch (CanceledSyncException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.INFO)) {XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6793, 0, "CanceledSyncException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
		catch (CAFException e)
		{
			final String msg = MsgResource.getMessage("BACKEND_FAILURE");
			if (XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveFullRecords", 6800, 0, "CAFException will be rethrown as a SendActionExceptionException with the message \""+msg+"\".", e);}
			throw new SendActionExceptionException(msg, e);
		}
	}


    /**
     * For Changed or Relative filter this method needs to get invoked in Retrieve DEVICE
     * for evaluation, recording of Original Hash Filter and setting of updatePrefs flag
     * and associated actions needed
     */
	void updatePreferencesForChangedOrRelativeFilter(SessionInfo sessionInfo, FieldID infoTypeID, String typeName, String folderName)
    {

		final UpdateDevicePreference devPref = sessionInfo.getUpdateDevicePreference();
		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();

        // Without preferences there is nothing to update
    	if(devPref == null)
    	{
    		if(XLog.isLoggable(XLog.FINEST))
    			{XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6823, 0, "Null preferences");}
    		return;
    	}

        //After all the records are retrieved, check to see if we're using
        //changed since or relative filter, and if so, update the preferences
        //record accordingly.
        final Calendar localTimeZoneCalendar = sessionInfo.getCalendar();
        final Iterator<DeviceID> devices = deviceFilters.deviceIterator();
        boolean needToUpdatePrefs = false;
        while (devices.hasNext())
        {
            DeviceID devID = devices.next();
            String deviceName = deviceFilters.getDeviceNameFromDeviceID(devID);

            String oldFilter = deviceFilters.getOldFilter(deviceName, typeName, false);
            String newFilter = deviceFilters.getFilterString(deviceName, typeName, false);
            FilterNode newFilterNode = deviceFilters.getFilterNode(deviceName, typeName, false);
            // Only devices whose filter differs from the stored old filter are reprocessed and
            // have their old filter replaced.
            boolean filterChanged = FilterCacheEngine.isFilterChanged(newFilter, newFilterNode,
            									oldFilter, localTimeZoneCalendar,
            									OreDB.fieldIdToScaType(infoTypeID),sessionInfo);

            if (filterChanged)
            {
                if(XLog.isLoggable(XLog.FINER))
        			{XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6844, 0, "Filters have changed for type "+typeName+" for folder "+folderName+" for device "+deviceName);}

                deviceFilters.setOldFilter(deviceName, typeName,
                    FilterCacheEngine.generateOldFilterString(newFilter, localTimeZoneCalendar), false);
                needToUpdatePrefs = true;

                // Don't process filters if this is the first sync.  We'll be sending all
                // the records anyway, so we must update the originalHash filter in the
                // database but don't do anything else.
                if (!sessionInfo.isFirstSync())
                {
	                //We need to process the filters before going to the next folder retrieve,
	                //so just iterate through all records of this type of this device
	                long timeStart = System.currentTimeMillis();
	
	                try{
	                	
	                	CoreEngine.iterateThroughAllRecordsForFilter(devID, deviceName, sessionInfo,
	                			newFilter, newFilterNode, folderName, typeName);

	                }catch(Exception e){

	    		        if(XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6859, 0, "Filter Process Failure, preferences will not be saved so that this record type will be processed again.  Record type="+typeName+", folder="+folderName, e);}

	    		        // Mark the sync as fatal so that it ends and the filter is evaluated again in the next sync.
	    		        sessionInfo.setFatalOperation(new Throwable("Filter Process Failure"));

	    		        // Make needToUpdatePrefs false so that the oldFilter info is not stored,
	    				// thereby the above filter processing will happen again in the next sync.
	    		        needToUpdatePrefs = false;
	
	                }
	
	                if (XLog.isLoggable(XLog.FINEST))
	                    {XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updatePreferencesForChangedOrRelativeFilter", 6870, 0, "Done evaluating filters for device "+deviceName+" after "+(System.currentTimeMillis()-timeStart)+"ms");}
                }
            }
        }
        // Old filters are saved only when at least one device changed and none of the filter runs
        // failed after it; a failure resets the flag, so nothing is saved and the work repeats
        // next sync.
        if (needToUpdatePrefs)
        {
        	deviceFilters.saveOldFilters();
        }
    }

	@Override
    public boolean alertSync(String infoType, String folder, final SessionInfo sessionInfo)
    	throws PersistenceException
    {
    	final FieldID infoTypeID, folderID;
        infoTypeID = getFieldID(infoType);
        folderID = getFieldID(folder);

        // The key joins type and folder names, so one pending start is tracked per type/folder
        // pair; a later alert for the same pair replaces the stored flag.
        final String key = infoType+"/"+folder;
        final Object flag = new Object();
        synchronized (asynchronousStartSessionFlags)
        {
        	asynchronousStartSessionFlags.put(key, flag);
        }
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				
				// Session starts on this instance are serialized by locking the whole object, so
				// only one queued start touches the backend at a time.
				synchronized (CafDB.this)
				{
					if (XLog.isLoggable(XLog.FINEST))
						{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6920, 0, "Start ASYNC DINKY SYNC on "+sessionInfo.getSessionID());}
					// Retrieve the info at the server
					try
					{
						startSession(sessionInfo.getAccountID(), infoTypeID, folderID, true, false, sessionInfo);
						updatePreferencesForChangedOrRelativeFilter(sessionInfo, infoTypeID, infoType, folder);
					} 
					catch (RequeueSyncException e)
					{
						if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6929, 0, "Sync was canceled to be requeued: "+e.toString());}
			    		sessionInfo.setSyncCanceledForRequeue(true);
					}
					catch (CanceledSyncException e)
					{
						if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6934, 0, "Sync was canceled: "+e.toString());}
			    		sessionInfo.setSyncCanceled(true);		
					}
					catch (Exception e)
					{
						if (XLog.isLoggable(XLog.WARNING)) {XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6939, 0, "Sync exception being treated as a backend failure.", e);}
			            // mark this sync as fatal so that no more operations will proceed on this session
			            sessionInfo.setFatalOperation(new Throwable("Backend failure."));
					}
	   
				}
				// The key is removed and the next waiter dispatched before waking pollers, so a
				// woken poller already sees the key gone and reports the start finished.
				synchronized (asynchronousStartSessionFlags)
				{
					asynchronousStartSessionFlags.remove(key);
			        // if there are more waiting dinky syncs, then schedule execution.
					if (! waitingStartSessionRunnables.isEmpty())
					{
						Runnable nextRunnable = waitingStartSessionRunnables.removeFirst();
						SIServer.queueThreadPoolWork(nextRunnable);
					}
				}
				// Waiters in pollAlertedSync block on this same flag object; notifyAll wakes every
				// poller for this infoType/folder key.
				synchronized (flag)
				{
					flag.notifyAll();
				}
				if (XLog.isLoggable(XLog.FINEST))
					{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "run", 6958, 0, "Completing ASYNC DINKY SYNC on "+sessionInfo.getSessionID());}
			}
		};
		boolean result;
        synchronized (asynchronousStartSessionFlags)
        {
        	// A second pending key means another session start is already queued or running, so
        	// this one waits its turn; the finishing runnable hands the next waiting one to the
        	// thread pool, keeping at most one start in flight from here.
        	if (asynchronousStartSessionFlags.size() > 1)
        	{
        		waitingStartSessionRunnables.add(r);
        	}
        	else
        	{
        		SIServer.queueThreadPoolWork(r);
        	}
        	// Normally false, since the key was just added; true only if the runnable already ran
        	// and removed its key before this check, meaning the start finished at once.
        	result = ! asynchronousStartSessionFlags.containsKey(key);
        }
    	return result;
    }


	@Override
    public final boolean pollAlertedSync(String infoType, String folder, int timeout, SessionInfo sessionInfo)
    {
		if (XLog.isLoggable(XLog.FINEST))
			{XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 6997, 0, sessionInfo.getSessionID());}
    	String key = infoType+"/"+folder;
    	Object flag;
        synchronized (asynchronousStartSessionFlags)
        {
        	flag = asynchronousStartSessionFlags.get(key);
        }
    	// No flag means no start is pending for this key, either never alerted or already
    	// completed.
    	if (flag == null)
    		return true;
    	synchronized (flag)
    	{
    		try
    		{
    			// Waits up to timeout seconds plus one millisecond; the extra millisecond keeps a
    			// zero timeout from becoming wait(0), which would block until notified. Example:
    			// timeout 0 waits 1 ms, timeout 5 waits 5001 ms.
    			flag.wait(timeout*1000L+1L);
    		} catch (InterruptedException e)
    		{
				{if (XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 7016, 0, e);}}
            }
    	}
		if (XLog.isLoggable(XLog.FINEST))
			{XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pollAlertedSync", 7019, 0, "Finished alerted sync : "+sessionInfo.getSessionID());}
    	// The result comes from the map, not from the wait, so a timeout, an early wakeup or an
    	// interrupt still yields the real finished state.
    	boolean finished;
        synchronized (asynchronousStartSessionFlags)
        {
        	finished = ! asynchronousStartSessionFlags.containsKey(key);
        }
    	return finished;
    }
    

    /**
     * Check and update folder type flag which was marked to be forced refreshed
     * @param folder
     * @return true if the folder's flag was set by this call
     */
    private boolean checkAndUpdateFolderState( String folder )
    {    	
    	// Nothing is marked until an outbox update has been seen.
    	if ( hadUpdateOnOutbox )
    	{    	
	    	synchronized (needToForceFolderRetrieveOnOutboxSync) {
	    		Boolean b = needToForceFolderRetrieveOnOutboxSync.get( folder );
	    		// Only folders already present with FALSE are switched; unknown folders or folders
	    		// already TRUE report false, so each folder is granted once.
	    		if ( null == b  || b.booleanValue() )
	    			return false;
	    		
	    		needToForceFolderRetrieveOnOutboxSync.put( folder, Boolean.TRUE );		// subsequent attempts to be blocked..
	    		return true;
			}
    	}
    	return false;
    }
    

    /**
     * Get the gudRecordId for Trash Folder
     * @return the cached gudRecordId, or 0 if none was found
     * @throws PersistenceException
     */
    private long getTrashFolderGudRecordId( TSSAccountID account, SessionInfo sessionInfo ) throws PersistenceException
    {    
    	
    	// Zero means not yet found, so the lookup by role 5 repeats on each call until a Trash
    	// folder exists, then the cached id is returned.
    	if ( 0 == gudRecordIdTrash )
    	{
            List<SelectTsGudTimestampByRole.ResultRow> rrList = 
            			SelectTsGudTimestampByRole.getArrayList(account.getValue(), OreDB.getFieldID("Folder").getValue(), 5L);
            // When more than one folder has the Trash role, checkFoldersForOneOnly is run first
            // and the first row left is taken.
            if( !rrList.isEmpty() )
            	CoreEngine.checkFoldersForOneOnly(rrList,sessionInfo, 5);

            if ( !rrList.isEmpty() )
            	gudRecordIdTrash = rrList.get(0).gudRecordId;
    	}    	    	
    	
    	return gudRecordIdTrash;
    }

    /**
     * Get Device Folder record id
     * @param mapFolderGudRecId2TsRecordMappingDetails a map containing DrId and ChangeData of folder records
     * @param account
     * @param deviceId
     * @param folderGudRecordId
     * @return the folder's mapping row, or null if none was found
     */
	private SelectDeviceRecordIDChangeData.ResultRow getDeviceFolderRecordIDAndChangeData( Map < Long, 
					com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails, 
						TSSAccountID account, DeviceID deviceId, long folderGudRecordId )
	{		
		SelectDeviceRecordIDChangeData.ResultRow rr = null;
		try {
			rr = mapFolderGudRecId2TsRecordMappingDetails.get( folderGudRecordId );
			if ( null == rr )
				{
					rr = SelectDeviceRecordIDChangeData.getOneRow( account.getValue(), folderGudRecordId, deviceId.getValue() );
					// Only rows with a device record id are cached; null results are looked up
					// again next time.
					if ( null != rr && null != rr.deviceRecId )
						mapFolderGudRecId2TsRecordMappingDetails.put(folderGudRecordId, rr);
					
				}
			
		} catch( Exception e )
		{
			if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getDeviceFolderRecordIDAndChangeData", 7110, 0, e);}
		}
		
		return rr;
	}
}
