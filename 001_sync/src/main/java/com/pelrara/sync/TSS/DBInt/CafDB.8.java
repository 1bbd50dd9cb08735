package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletesForGudRecordID;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordIDAndDevice;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectDevicesOOD;
import com.pelrara.sync.db.queries.SelectModTimeInBE;
import com.pelrara.sync.db.queries.UpdateGudTimestamp;
import com.pelrara.sync.db.queries.UpdateRecordMapping;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteMove;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class CafDB extends CoreDB
{
    
	//syncs a single item: deletes, ignores, updates or inserts it and evaluates it against the filters
    protected void dinkySync(TSSAccountID accountId, SyncObj so, 
    		Collection<Object[]> deletes,
    		String typeString, FieldID type,
    		String folderString, FieldID folder, SessionInfo sessionInfo) throws PersistenceException
    {
    	// The item must already have a positive GUD id, because every later query uses it as the
    	// key.
    	Assertion.t(so.getLGUID() > 0, "Internal error");
    	
           // When this option is on, the type and folder passed in are replaced by the ones
           // carried in the SyncObj.
           if (Configuration.NTS_INTERNAL_CAFDB_GETS_TYPE_AND_FOLDER_FROM_SYNC_OBJ.getBoolean()) 
           {
               type = OreDB.scaTypeToFieldId(so.getInformationType());
               folder = getFieldID(so.getParentFolderName());
           }
           
           URI uri = so.getDatabaseURI();
           // The GUD mod time is in seconds taken from the database clock, while soTimeInBe
           // further down stays in milliseconds.
           long modTimeInGud = Heartbeat.getInstance().databaseTimeMillis() / 1000;
           long modTimeInDevice = toTSSDate(so.getTimestamp()).getTime();
           if (XLog.isLoggable(XLog.FINEST))
           {
        	   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3482, 0,
        			   "SyncObject ActionType=" + so.getActionTypeString());
           }
           //action type 4 is a delete
           if (so.getActionType() == 4)           
           {
        	   // The delete runs in its own transaction and returns early, so no user record or
        	   // filter evaluation is built for it.
        	   TransactionManager.startTransaction();
           	
        	   try {
        		   dinkySyncDeleteItem(accountId,so,deletes,typeString,type,folderString,folder,sessionInfo,uri,modTimeInGud,modTimeInDevice);
        		   TransactionManager.commitTransaction();
        	   } catch (PersistenceException pe) {
        		   TransactionManager.rollbackTransaction();
        		   throw pe;
        	   }
        	   return;
           }
           UserRecord ur = makeUserRecord(accountId,so,null,type,
        		   folder, new TSSDate(modTimeInDevice), new TSSDate(modTimeInGud), new GUDRecordID(so.getParentFolderLguid()), null);
           int hashcode = makeHashcode(ur);
           long[] gudCaches = FilterCacheEngine.calculateGudCacheValues(so.getInformationType(), ur.getValuePairs().values(), so.getTimestamp(), sessionInfo, so.getForm());
           long reaperValue = sessionInfo.getDeviceFilterMap().getReaperValue(so.getInformationType(), sessionInfo, sessionInfo.getCalendar(), true);
           switch (so.getInformationType()) {
           	case -26:
           	case -5:
           	case -3:
           		// Items of these types older than the data-reaper cutoff are deleted instead of
           		// stored, so they never reach the devices. gudCaches[2] and the reaper value are
           		// in seconds, as the multiplication by 1000 in the log shows.
           		if (FilterCacheEngine.itemOlderThanReaper(gudCaches, reaperValue)) {
           			if (XLog.isLoggable(XLog.FINER))
           			{
           				XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3520, 0,
           						"Ignoring item "+ so.getLGUID() + " by doing a delete because the item (" + gudCaches[2] + " (" + new Date(gudCaches[2] * 1000) + 
         				")) is older than DataReaper value of " + reaperValue + " (" + new Date(reaperValue * 1000) + "." );
           			}
                   	TransactionManager.startTransaction();
                	try {
                		dinkySyncDeleteItem(accountId,so,deletes,typeString,type,folderString,folder,sessionInfo,uri,modTimeInGud,modTimeInDevice);
                		TransactionManager.commitTransaction();
                	} catch (PersistenceException pe) {
                		TransactionManager.rollbackTransaction();
                		throw pe;
                	}
               		//return so that it is not processed as a regular item
                   	return;
           		}
        		
        		break;
           }
           SelectModTimeInBE.ResultRow rr;
           //action type 1 is an add, which has no stored row yet
           if (so.getActionType() == 1) {
        	   // Adds skip the lookup and always take the insert branch.
        	   rr = null;
           } else {
        	   rr = SelectModTimeInBE.getOneRow(accountId.getValue(), so.getLGUID());
           }
           // The single commit is at the end, after filter evaluation. Early returns inside this
           // block happen before any transaction has started.
           try {
        	   long soTimeInBe = so.getTimestamp().getTime();
               if (rr != null)
               {
                   long modTimeFromDB = rr.tsModTimeInBe;
                   if (XLog.isLoggable(XLog.FINEST))
                   {
                       XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3565, 0,
                           "LGUID=" + so.getLGUID() + ".  ModTimes so BE=" + soTimeInBe +
                               (0 ==  soTimeInBe ? "" : " (" + new Date(soTimeInBe) + ")") + " and db=" + modTimeFromDB +
                               (0 == modTimeFromDB ? "" : " (" + new Date(modTimeFromDB) + ")"));
                   }
                   
                   String folderRole = so.getData().getFieldValueAsString(-303);
                   int folderRoleId = ActionConversion.folderRoleStringtoFolderRoleId(folderRole);
                   // An update is treated as an echo of the previous sync when the stored back-end
                   // mod time is zero or, with the configured window added, is not older than the
                   // incoming timestamp. For example, a stored 10,000 ms with a 2,000 ms window
                   // absorbs any incoming time up to 12,000 ms. For type -26 this only holds when
                   // the change is not read-only and the folder has not changed or the action is
                   // not a move.
                   if (!so.isDelete() && (modTimeFromDB == 0 || modTimeFromDB + Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getLong() >= soTimeInBe) &&
                       (so.getInformationType() != -26 || !so.isReadOnlyChange() && (rr.tsFolderGudRecordID == so.getParentFolderLguid() || !so.isMove())))
                   {
                       //the update comes from the previous sync: only push to the other devices,
                       //and store the mod time if the GUD has none yet
                       if (XLog.isLoggable(XLog.FINER))
                       {
                           XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3587, 0,
                               "Ignoring item "+ so.getLGUID() + " because it is putUpdates from the previous sync.  " +
                                   "Action type=" + so.getActionTypeString() +
                                   ", ModTime SyncObj BE=" + soTimeInBe + (0 == soTimeInBe ? "" : " (" + new Date(soTimeInBe) + ")") +
                                   ", ModTime DB=" + modTimeFromDB + (0 == modTimeFromDB ? "" : " (" + new Date(modTimeFromDB) + ")") + " and " +
                                   Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getNotesIniName() + "=" +
                                   Configuration.NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC.getLong() + "ms.");
                       }
                       pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                               "EMail".equals(typeString)?
                             		    Long.toString(so.getParentFolderLguid()) : folderString, rr.tsModTimeInGud, folderRoleId);
                       // The mod time is stored only when the GUD row has none yet, so later
                       // updates can be measured against it. Otherwise the row stays as it is.
                       if(modTimeFromDB==0)
                       {
                		   UpdateGudTimestamp.execute(modTimeInGud, modTimeInDevice, soTimeInBe, 0, hashcode, null,
                				   gudCaches[0], gudCaches[1],
                				   gudCaches[2], so.getParentFolderLguid(), accountId.getValue(),
                				   so.getLGUID());
                       }
                       return;
                   }
                   else
                   if ((so.isMoveOnly() || so.isMoveReadOnly()) && rr.tsFolderGudRecordID == so.getParentFolderLguid())
                   {
                       //skip, since the item is already in this folder
                       //might contain a move + readchange
                       if (XLog.isLoggable(XLog.FINER))
                       {
                           XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3610, 0,
                               "Ignoring item "+ so.getLGUID() + " - item was moved to the same folder as previous sync with or without an unread change.");
                       }
                       pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                              "EMail".equals(typeString)?
                            		    Long.toString(so.getParentFolderLguid()) : folderString, rr.tsModTimeInGud, folderRoleId);
                       return;
                   }
                   else
                   if (so.isReadOnlyChange())
                   {
                	   //Read Only Change
                       //only do a put update if the readCache value has changed
                       RawValue rw = so.getData().getFieldValue(-247);
                       // When the read mark in the SyncObj equals the stored cache, the change is
                       // a no-op and nothing is written. A null field value falls through to the
                       // normal update path.
                       if (rw != null && rw.toLong() == rr.tsCache2) {
                           if (XLog.isLoggable(XLog.FINER))
                           {
                               XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3625, 0,
                                   "Ignoring item "+ so.getLGUID() + " - read change only detected, but read mark is the same as previous sync (" +
                                   (0L == rr.tsCache2 ? "unread" : "read") + ").");
                           }
                                                              
                           if (Configuration.NTS_PUSH_READ_CHANGES_IMMEDIATELY.getBoolean())
                           {
                               pushToOtherDevicesIfNeeded(sessionInfo, accountId.getValue(), so.getLGUID(), typeString,
                                       "EMail".equals(typeString)?
                               		    Long.toString(so.getParentFolderLguid()) : folderString , rr.tsModTimeInGud, folderRoleId);
                           }
                           return;
                       }
                   } 
                   else {
                	   //for a move only, keep the read status stored in the DB cache
                	   if (so.isMoveOnly()) {
                		   if (XLog.isLoggable(XLog.FINEST))
                		   {
                			   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB","dinkySync", 3642, 0,
                					   "Move only, using DB cache for read status:" + rr.tsCache2);
                		   }
                		   // A move alone carries no reliable read mark, so the read cache stored
                		   // in the DB replaces the computed one before the row is updated.
                		   gudCaches[1] = rr.tsCache2;
                		   
                	   }
                   }
              	   //in a transaction
            	   TransactionManager.startTransaction();
            	   // This has to run before UpdateGudTimestamp, because it compares rr's old
            	   // folder with the SyncObj's parent folder. It also writes inside the same
            	   // transaction, so a failure rolls back the moves together with the update.
            	   handleActiveSyncMoves(so, rr, gudCaches, type, folder, modTimeInGud, modTimeInDevice, sessionInfo);
                   int count = UpdateGudTimestamp.execute(modTimeInGud, modTimeInDevice, soTimeInBe, 0, hashcode, null,
                           gudCaches[0], gudCaches[1],
                           gudCaches[2], so.getParentFolderLguid(), accountId.getValue(), so.getLGUID());

                   if (XLog.isLoggable(XLog.FINEST))
                   {
                       XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3659, 0,
                           "Dinky Update " + so.getLGUID() + " count=" + count);
                   }
               }
               else
               {                	   
            	   //in a transaction
            	   TransactionManager.startTransaction();
            	   if (XLog.isLoggable(XLog.FINEST))
            	   {
            		   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3668, 0,
            				   "Dinky Insert " + so.getLGUID() + " modTimeInGud= " + modTimeInGud + " modTimeInDevice= " + modTimeInDevice);
            	   }
            	   try {
                       InsertGudTimestamp.execute(accountId.getValue(), so.getLGUID(), type.getValue(), folder.getValue(),
                           modTimeInGud, modTimeInDevice, soTimeInBe, 0, null, hashcode,
                           gudCaches[0],
                           gudCaches[1],
                           gudCaches[2], so.getParentFolderLguid());
                   } catch (PersistenceException pe) {
                       // A duplicate key means a row for this lguid already exists, for example
                       // from a concurrent insert. It is ignored so that filter evaluation still
                       // runs.
                       if (pe.isDuplicateKeyException()) {
                           //not a problem
                       } else {
                           throw pe;
                       }
                   }
               }

               if (XLog.isLoggable(XLog.FINEST))
               {
                   XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySync", 3687, 0,
                       "Key = " + ur.getFolder() + ur.getInfoType() + ".  Is in device " + ur.getRecordID() + " : " + ur.isInDevice());
               }
               evaluateItemForEachFilterExcept(ur.getInfoTypeID(), ur.getInfoType(), ur.getFolderID(), ur.getRecordID(),sessionInfo,
            		   gudCaches,modTimeInGud,so.getActionType(),so.getTypeOfChange(), null, so.getParentFolderLguid(),
            		   so.getLGUID(),ur.getDeviceRecordID(),true,false,so);
               TransactionManager.commitTransaction();
           } catch (PersistenceException pe) {
        	   TransactionManager.rollbackTransaction();
        	   throw pe;
           }
    }
    /**
     * When the item's folder has changed, creates fake deletes in the previous folder
     * for the ActiveSync devices that need them.
     */
    private void handleActiveSyncMoves(SyncObj so, SelectModTimeInBE.ResultRow rr, long[] gudCaches, FieldID type, FieldID folder, long modTimeInGud, 
    		long modTimeInDevice, SessionInfo sessionInfo) throws PersistenceException {
    	if (XLog.isLoggable(XLog.FINEST))
    	{
    		XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3734, 0,
    				"so.getParentFolderLguid()=" + so.getParentFolderLguid(), "rr.tsFolderGudRecordID=" +rr.tsFolderGudRecordID);
    	}
    	// Nothing needs to happen when the folder is unchanged. Only ActiveSync devices need fake
    	// deletes for a move.
    	if (so.getParentFolderLguid() != rr.tsFolderGudRecordID)
    	{
    		for (Iterator<DeviceID> it = sessionInfo.getDeviceFilterMap().deviceIterator(); it.hasNext();) 
    		{            	
    			DeviceID next = it.next();
    			boolean gudTimestampExists = false;
    			String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(next);
    			if (sessionInfo.getDeviceFilterMap().isActiveSyncDevice(deviceName)){
    				//If the infoType for the SyncObj is -27, only handle devices whose name is not null and starts with Appl.
    				if (so.getInformationType() == -27 && !(null !=deviceName && deviceName.startsWith("Appl"))) {
    					continue;
    				}
    				if (XLog.isLoggable(XLog.FINEST))
    	    			{
    	    				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3764, 0,
    	    						"For device " + deviceName + ", creating the fake delete if needed");
    	    			}
    				//active sync items
    				long soTimeInBe = so.getTimestamp().getTime();
    				// The same gudTimestampExists value, still false, is passed for every device,
    				// because the result is stored but never fed back in. Each device that needs a
    				// fake delete therefore inserts its own GUD row under a fresh id.
    				gudTimestampExists = createFakeDeleteIfNeeded(so.getLGUID(), so.getParentFolderLguid(),soTimeInBe, next, deviceName, rr.tsFolderGudRecordID, gudCaches, type, 
    						folder, modTimeInGud, modTimeInDevice,gudTimestampExists,sessionInfo);
    			}
    		}
    		if (XLog.isLoggable(XLog.FINEST)) {
    			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "handleActiveSyncMoves", 3772, 0,
    					"so.getParentFolderLguid()=" + so.getParentFolderLguid(), "rr.tsFolderGudRecordID=" +rr.tsFolderGudRecordID);
    		}
    	}
    }
	/**
	 * Moved item is faked as a delete in its previous folder for an ActiveSync device requiring the delete
	 * @param sourceFolderLguid -representing previous folder value for this item
	 * @return true if a fake delete was created, otherwise the passed gudTimestampExists
	 * @throws PersistenceException
	 */
	private boolean createFakeDeleteIfNeeded(long lguid, long destinationFolderLguid,long modTimeInBE, DeviceID devID, String deviceName, 
			long sourceFolderLguid, long[] gudCaches,  FieldID type,
			FieldID folder, long modTimeInGud, long modTimeInDevice, boolean gudTimestampExists,
			SessionInfo sInfo) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3816, 0, 
					lguid, sourceFolderLguid, destinationFolderLguid);
		}
		boolean retval = gudTimestampExists;
		
		// we need to know if we have an entry in the record mapping table for this device.
		// if there is, then we will insert the GUD entry only if it is not already present.
		GudSelect gs = new GudSelect();
		gs.select(2048L);
		gs.whereMAccountId(sInfo.getAccountIDLong());
		gs.whereMDeviceId(devID.getValue());
		gs.whereMGudRecordId(lguid);
		gs.execute();
		GudSelect.ResultRow gsResult = gs.nextRow();
		// A non-empty device record id means the device already holds the item. Only then is a
		// delete faked in the source folder, because a device that never received the item has
		// nothing to remove.
		if (gsResult != null && gsResult.mDeviceRecordId != null  && gsResult.mDeviceRecordId.length() > 0)
		{			
			retval = true;
			sInfo.incDeleteCnt(deviceName, "EMail", Long.toString(sourceFolderLguid), 1);
			// The fake delete gets a new server UID, so the original lguid keeps its row and
			// mapping and moves to the destination folder.
			long newLguid = ServerUIDManager.getUID();
			if (!gudTimestampExists) {
				InsertGudTimestamp.execute(sInfo.getAccountIDLong(), newLguid, type.getValue(), folder.getValue(), 
						  modTimeInGud, modTimeInDevice, modTimeInBE, 3, null, 0, 
						  gudCaches[0],
						  gudCaches[1],
						  gudCaches[2],
						  sourceFolderLguid);
			}
			// The device's existing record id is moved onto the fake-delete lguid. The original
			// mapping is then reset to zero fields in the destination folder, so the device is
			// expected to receive the item again as new there.
			InsertRecordMapping.execute(sInfo.getAccountIDLong(), newLguid, devID.getValue(), 
					gsResult.mDeviceRecordId, 0L, modTimeInGud, null, 1, 
					type.getValue(), sourceFolderLguid);
			UpdateRecordMapping.execute(0L, 
					null, 0, 0,  0, 
					destinationFolderLguid, sInfo.getAccountIDLong(), lguid, devID.getValue());
		} else {
			//no need to do a move if item has not yet been communicated to the device
			if (gsResult != null)
			{
				//Update REC_MAP table to show that item has moved to another folder.
				UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1, destinationFolderLguid, sInfo.getAccountIDLong(), lguid, devID.getValue());
				
				//remove old fake deletes mapped to the same device record id
				String deviceRecordID = destinationFolderLguid +":" + lguid;
				// A device record id in the form "destinationFolder:lguid" may already be mapped
				// to fake deletes from an earlier move back to this folder. Those mappings are
				// removed so the same device record is not deleted after the item returns.
				SelectDeviceRecordToGudMapping.ResultRow[] rows = SelectDeviceRecordToGudMapping.getArray(sInfo.getAccountIDLong(),devID.getValue(), deviceRecordID);
				for (int i = 0; i < rows.length; i++) {
					//Must check because since relation is devicerecordID->gudId, we might find ourself.
					if (rows[i].gudRecId != lguid) {
						if (XLog.isLoggable(XLog.FINEST))
		    			{
		    				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3864, 0,
		    						"Remove old fake delete");
		    			}
						cleanupDelete(devID, sInfo, rows[i].gudRecId);
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "createFakeDeleteIfNeeded", 3870, 0, retval);
		}
		return retval;
	}
	private int cleanupDelete(DeviceID devID, SessionInfo sInfo, long gudRecId) throws PersistenceException {
		int cnt = DeleteRecordMappingByGUDRecordIDAndDevice.execute(sInfo.getAccountIDLong(), gudRecId, devID.getValue());
		// The whole GUD timestamp row is dropped only when a mapping was really deleted and the
		// account has exactly one device. With several devices the row may still be pending for
		// the others, so only completed deletes are cleaned up.
		if (cnt > 0 && sInfo.getDeviceFilterMap().getNumberOfDevices() == 1) {
			// The phone knows about the item as it has a record mapping so remove the gud time stamp as well,
			// if we only have one device.
			DeleteGudTimestampByID.execute(sInfo.getAccountIDLong(), gudRecId);
		} else {
			// Otherwise only clean up the completed deletes for this record.
			CleanupGudTimestampCompletedDeletesForGudRecordID.execute(sInfo.getAccountIDLong(), gudRecId);
		}
		return cnt;
	}
	/**
	 * Counts the item as an insert or update for each other device that is out of date with it.
	 * @throws PersistenceException
	 */
	protected void pushToOtherDevicesIfNeeded(SessionInfo sessionInfo, long accountId, long gudId, String infoType, String folder, long tsModTimeInGud, int folderRoleId)
	  throws PersistenceException
	  {
		    // With a single device there is no other device to update, so the out-of-date query is
		    // skipped.
		    if (sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1)
		    {
		    	SelectDevicesOOD sd = new SelectDevicesOOD(accountId, gudId, tsModTimeInGud);
		    	sd.execute();
		    	
		    	SelectDevicesOOD.ResultRow rr;
		    	for (rr = sd.nextRow(); null != rr; rr = sd.nextRow())
		    	{
		    		 String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(new DeviceID(rr.tsDeviceId));
		    		
		    		if (XLog.isLoggable(XLog.FINEST))
		    		{
		    			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pushToOtherDevicesIfNeeded", 3936, 0,	
		    					String.format("Push to device %s[%d] b/c TS_TIME_SYNC_IN_DEVICE<%d", deviceName, rr.tsDeviceId, tsModTimeInGud));
		    		}
		    		// Device ids whose name cannot be resolved are skipped without any counting.
		    		if (null != deviceName)
		    		{
		    			// A device with no device record id has never received the item, so it
		    			// counts as an insert. Otherwise it counts as an update.
		    			if (rr.tsDeviceRecId == null)
		    				sessionInfo.incInsertCnt(deviceName, infoType, folder, folderRoleId, 1);
		    			else
		    				sessionInfo.incUpdateCnt(deviceName, infoType, folder, folderRoleId, 1, false);
		    		}
		    	}
		
		    }
		    else
		    {
		    	if (XLog.isLoggable(XLog.FINEST))
		    	{
		    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "pushToOtherDevicesIfNeeded", 3956, 0, "User only has one device");
		    	}
		    }
	  }
}
