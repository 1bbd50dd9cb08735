package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterCachedObject;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ClearRecordMappingTaggedForSlowSync;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordIDAndDevice;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectDevicesWithGudRecord;
import com.pelrara.sync.db.queries.UpdateGudTimestampForDelete;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CafDB extends CoreDB {
    /**
     * Removes a deleted item's record mappings for every device that no longer holds it, and keeps
     * those for devices that still do. It then drops or updates the GUD timestamp, and for a
     * folder also cleans up the items inside it. Session counts and push alerts change only for
     * devices that still hold the item.
     */
    private void dinkySyncDeleteItem(	TSSAccountID accountId,
                                      SyncObj so,
                                      Collection<Object[]> deletes,
                                      String typeString,
                                      FieldID icID,
                                      String folder,
                                      FieldID fID,
                                      SessionInfo sessionInfo,
                                      URI uri,
                                      long modTimeInGud,
                                      long modTimeInDevice)	throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 3990, 0, "LGUID="+so.getLGUID());
		}

		// SCA type -27 is the folder type
		boolean isFolderDelete = ((null != icID) && icID.equals(OreDB.scaTypeToFieldId(-27)));

		// Stays true while no device still holds the record
		boolean bAllDeleted = true;
  
		// Record the delete for the caller
    	if(deletes != null)
    		  deletes.add(new Object[]{new GUDRecordID(so.getLGUID()), uri, icID, fID});

    	// Walk every device that has a record mapping for this item
    	List<SelectDevicesWithGudRecord.ResultRow> results = SelectDevicesWithGudRecord.getArrayList(accountId.getValue(), so.getLGUID());
    	for (Iterator<SelectDevicesWithGudRecord.ResultRow> it = results.iterator();it.hasNext(); ) {
			SelectDevicesWithGudRecord.ResultRow element = it.next();
			// A device counts as no longer holding the item when its device record ID is null or
			// empty, or when the soft-delete bit is set in tsTaggedForSS. Only then is the mapping
			// removed.
			if ((null == element.deviceRecordId) ||
				element.deviceRecordId.isEmpty() ||
				ActiveSyncConstants.eHighBit.isSoftDeleteBit(element.tsTaggedForSS)){

				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4010, 0, "Removing record mapping for item with LGUID "+so.getLGUID()+
						" that was deleted and is not on device "+element.deviceID+
						" based on DeviceRecordId="+element.deviceRecordId+
						" and tsTaggedForSS bit="+element.tsTaggedForSS+
						" (isSoftDeleteBit="+ActiveSyncConstants.eHighBit.isSoftDeleteBit(element.tsTaggedForSS)+
						").");
				}
				
    			DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), so.getLGUID(), element.deviceID);

			}else{
				// One device still holding the item is enough to keep the GUD timestamp row. See
				// the branch after the loop.
				bAllDeleted = false;
								
				// Get the device name for this device ID
				String deviceName = sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(new DeviceID(element.deviceID));
				
				// The item is still on the device, so clear its tsTaggedForSS flag in the RecordMapping table
				if (element.tsTaggedForSS != 0){
					// This clear runs only when a tag is set, which avoids an update that would
					// change nothing.
					ClearRecordMappingTaggedForSlowSync.execute(accountId.getValue(), so.getLGUID(), element.deviceID);
				}
				
				// Reset the device sync time to 0
				if (element.tsTimeSyncInDevice != 0){
					// This runs only when the device sync time is non-zero, for the same reason.
					UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1, so.getParentFolderLguid(), accountId.getValue(), so.getLGUID(), element.deviceID);
				}
				
				// The device name must be valid for the session to be updated, so check that first
				if((null != deviceName) && !deviceName.isEmpty()){
					// Send push alerts
					if ("primesync".equals(sessionInfo.getDeviceName()) && (null != so)){
						// No device type is passed here, unlike the alerts sent from
						// evaluateItemForEachFilterExcept.
						sendPushAlerts(sessionInfo, null, deviceName, element.deviceID, so, element.deviceRecordId);
					}

					// Increment delete counters
					String _typeString = typeString;
					// A caller's type string wins. Only a null or empty one falls back to the
					// field name of icID, and with a null icID it stays unset.
					if (((null == _typeString) || _typeString.isEmpty()) && (null != icID)){
						_typeString = OreDB.fieldIDToFieldName(icID);
					}

					// The _typeString must be valid for the session to be updated, so check that now
					if((null != _typeString) && !_typeString.isEmpty()){
						// Mail deletes are counted per parent folder LGUID, for example "12345".
						// Other types are counted under the folder argument.
						sessionInfo.incDeleteCnt(deviceName, _typeString, 
													("EMail".equals(_typeString)?Long.toString(so.getParentFolderLguid()):folder), 
													1);						
					}else{
						if (XLog.isLoggable(XLog.FINEST)){
							XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4063, 0, 
								"typeString is null and could not be calculated from type "+icID+" for deviceID "+element.deviceID+", so the session delete counts cannot be incremented");
						}							
					}
				}else{
					if (XLog.isLoggable(XLog.FINEST)){
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4076, 0, 
							"deviceName ("+deviceName+") is null or empty for deviceID "+element.deviceID+", so the session delete counts cannot be incremented and no push alerts were sent.");
					}							

				}
			}
		}
    	// The timestamp row is deleted only if every mapping was removed in the loop, including
    	// when there were none. Otherwise it keeps the delete's GUD and device modification times.
    	if (bAllDeleted) {
    		DeleteGudTimestampByID.execute(accountId.getValue(), so.getLGUID());
    	} else {
    		UpdateGudTimestampForDelete.execute(modTimeInGud, modTimeInDevice, accountId.getValue(), so.getLGUID());
    	}
    	// The folder cleanup runs after the timestamp step. Even a single device is enough, but
    	// with no devices in the filter map the folder's items are not touched here.
    	if (isFolderDelete) {
    		// Any device ID will do here: deleteItemsInFolder cleans up the folder's items for all devices.
    		Iterator<DeviceID> it = sessionInfo.getDeviceFilterMap().deviceIterator();
    		if (it.hasNext()) {
	    		DeviceID devID = it.next();
				if (XLog.isLoggable(XLog.FINER)){
					XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "dinkySyncDeleteItem", 4101, 0, 
		    			"Folder "+so.getLGUID()+" deleted, so calling deleteItemsInFolder() for device "+devID+" (but all devices will be done) to clean up the mails in the folder.");
				}
				// The argument order differs from this method: the device time comes before the
				// GUD time.
				deleteItemsInFolder(accountId, new GUDRecordID(so.getLGUID()), new TSSDate(modTimeInDevice), new TSSDate(modTimeInGud), icID, fID, so.getGUID(), devID, sessionInfo, 0);
    		}
    	}
	}
	
	
	/**
	 * Evaluates the item against the filter of every device except exceptDevice and updates its
	 * record mapping, session counts and push alerts to match.
	 */
    public static void evaluateItemForEachFilterExcept(FieldID infoTypeID, String infoType, FieldID folderID, GUDRecordID recordID, SessionInfo sessionInfo, long[] gudCaches, long modTimeInGud, short actionType, short typeOfChange, DeviceID exceptDevice, long lguidFolderParent, long lguidFolderSelf, DeviceRecordID deviceRecordID, boolean serverToDeviceFlow, boolean forceDelete, SyncObj so) {
		// Runs for each device in the filter map except exceptDevice, which may be null to include
		// all. Devices whose database work fails are logged and skipped, so the remaining devices
		// are still processed.
		DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();

    	Iterator<DeviceID> it = devFilters.deviceIterator();
    	
    	//create FilterCachedObject for this item.
    	 
    	FilterCachedObject fco = new FilterCachedObject(gudCaches);
    	// modTimeInGud holds seconds and Date wants milliseconds. For example, 1700 becomes
    	// 1,700,000 ms.
    	Date modtime = new Date(1000*modTimeInGud); 
    	
    	String folder = OreDB.fieldIDToFieldName(folderID);
    	
        // Find out if this is a read type of change
        boolean readFlag = ( (typeOfChange & 1) == 1 );
        // Find out if this is a Move/Folder Change type of Change
        boolean moveFlag = ( (typeOfChange & 4) == 4 );
        // Find out if this is a Data type of Change
        boolean dataFlag = ( (typeOfChange & 2) == 2 );
        
        // The flags above are bits of typeOfChange: 1 is read, 2 is data and 4 is move. For
        // example, 5 means a read plus a move, and 1 alone means a read-only change.
        // isAlertSentToBoxer spans all devices in this call.
        boolean isAlertSentToBoxer = false;

    	// For every device apply filterNode.
    	while (it.hasNext()) {
    		DeviceID deviceID = it.next();
            // This is usually the device the change came from, so it needs no evaluation.
            if ((exceptDevice != null) && exceptDevice.equals(deviceID)) {  // Skip the excepted device
				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4173, 0, "Skipping evaluateForEach for Except Device ("+exceptDevice+")");
                }
                continue;
            }
    		String deviceName = devFilters.getDeviceNameFromDeviceID(deviceID);
    		FilterNode fn = devFilters.getFilterNode(deviceName, infoType, true);

			// The delay is a debug aid. It applies only when the time is above zero and both regex
			// settings are non-empty. A missing user ID or device name counts as a match.
			long testDelay = Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getLong();
			if (	(testDelay > 0) && 
					!"".equals(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX.getString()) && 
					!"".equals(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX.getString())){

				String userId = null;
				if (null != sessionInfo){
					userId = sessionInfo.getLoginName();
				}
				
				Pattern userIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX, true);
				Pattern deviceIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX, true);
				if (((null == userId) || userId.isEmpty() || ((null != userIdRegExPattern) && userIdRegExPattern.matcher(userId).find())) && 
					((null == deviceName) || deviceName.isEmpty() || ((null != deviceIdRegExPattern) && deviceIdRegExPattern.matcher(deviceName).find()))){

					if (XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4201, 0, "Sleeping for "+testDelay+"ms based on "+Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getNotesIniName()+" for session "+sessionInfo.getSessionID()+" for user "+userId+" and device "+deviceName+"...");
					}
					
					// An interrupted sleep is logged, and evaluation goes on for this device.
					try{
						Thread.sleep(testDelay);
					}catch(InterruptedException e){
						if (XLog.isLoggable(XLog.SEVERE)){
							XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4211, 0, e);
						}
					}finally{
						if (XLog.isLoggable(XLog.FINE)){
							XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4215, 0, "Finished sleeping "+testDelay+"ms based on "+Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_TIME.getNotesIniName()+" for session "+sessionInfo.getSessionID()+" for user "+userId+" and device "+deviceName+".");
						}						
					}
				}
			}

    		// Each device's work has its own try, so a failure on one device does not stop the
    		// others.
    		try{
    			if (evaluateFilterForDeviceWithCaches(sessionInfo, deviceName, OreDB.fieldIdToScaType(infoTypeID), fco, fn, sessionInfo.getCalendar(), modtime)) {
    				// ActiveSync devices always count as folder syncing.
    				boolean folderSyncing;
    				// The folder-syncing result decides how updateRecordMappingSetOOD treats the
    				// item for this device.
    				if (devFilters.isActiveSyncDevice(deviceName)){
    					folderSyncing = true;
    				// Items under the virtual folder -100 are not folder syncing.
    				}else if (-100L == lguidFolderParent){
    					folderSyncing = false;
    				}else{
    					long lguidFolder = lguidFolderParent;
    					if ("Folder".equals(infoType)){
    						if (null != so){
            					// For a folder, use the LGUID of the folder itself, from the SyncObj when it is available.
        						lguidFolder = so.getLGUID();
    						}else if (0 != lguidFolderSelf){
            					// Otherwise fall back to the lguidFolderSelf parameter.
    							lguidFolder = lguidFolderSelf;
    						}else{
    	        				// Neither is given: log a warning and keep the LGUID of the parent folder.
    	    	                if (XLog.isLoggable(XLog.WARNING)){
    	    	                    XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4260, 0, 
    	    	                    	"For the folder, we need the LGUID of the folder itself and not the parent folder, "+
    	    	                    	"but we don't have the LGUID for the folder itself from the SyncObj or lguidFolderSelf parameter.",
    	    	                    	new Exception("Who called with a null SyncObj and zero lguidFolderSelf?"));
    	    	                }
    						}
    					}
    					// Only mail and folders consult the cached folder-syncing state, and every
    					// other type counts as syncing. A folder whose SyncObj has action type 1
    					// always counts as syncing, without the cache lookup.
    					folderSyncing = (("EMail".equals(infoType)||"Folder".equals(infoType))?
    										(("Folder".equals(infoType) && (null != so) && (1 == so.getActionType()))?true:UserCacheManager.getInstance().getCachedFolderSyncing(lguidFolder, deviceID, sessionInfo, gudCaches[0])):
    										true);
    				}
    				
			    	if (XLog.isLoggable(XLog.FINEST)){
			    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4273, 0, "Passed filter.  Device ID:"+deviceID+" Device Name:"+deviceName+" FilterNode:"+fn+" FilterCachedObject:"+fco+" readFlag:"+readFlag+" moveFlag:"+moveFlag+" dataFlag:"+dataFlag+". folderSyncing="+folderSyncing+" and deviceRecordID="+deviceRecordID);
			    	}
					// Get the deviceRecordID for the current object if it exists
    				SelectDeviceRecordID.ResultRow rr =
    					SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(),
    					deviceID.getValue());
    				// A moved mail whose folder is not syncing but that is still on the device needs a soft-delete,
    				// so treat its folder as syncing.
    				if (moveFlag && !folderSyncing && "EMail".equals(infoType) && serverToDeviceFlow && (rr != null) && (rr.deviceRecId != null)) {
	    					folderSyncing = true;
	    					if (XLog.isLoggable(XLog.FINEST)){
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4286, 0, "Folder is not syncing, however it exists on the device, so a soft-delete needs to be sent");
	    					}
					}
    				// A null device record ID tells the update that the item is not on this device
    				// yet.
    				updateRecordMappingSetOOD(actionType, infoType, recordID, folder, sessionInfo, readFlag, moveFlag, dataFlag, deviceID, deviceName, folderSyncing, gudCaches, (rr == null) ? null : rr.deviceRecId, lguidFolderParent, forceDelete, infoTypeID.getValue(), modTimeInGud);

    				// Send push alerts for changes made through primesync; without a SyncObj no alert is sent.
    				if ("primesync".equals(sessionInfo.getDeviceName()) && (null != so)){
                    	// A failed lookup of the device type is logged, and the fallback below is
                    	// used instead.
                    	DeviceType devType = null;
                    	try{
                    		devType = UserCacheManager.getInstance().getDeviceTypeCached(sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceName);
                    	}catch(PersistenceException e){
            	        	if (XLog.isLoggable(XLog.INFO)){
            	        		XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4304, 0, "Unable to get the DeviceType from the DB", e);
            	        	}
                    	}

                    	// Fall back when the device type is missing or unrecognized.
                		if ((null == devType) ||
                			devType.isUnrecognizedDevice()){
                			// Build a device type from the filter device map: 2 for ActiveSync devices, 1 otherwise.
                			devType = new DeviceType(null, null, null, deviceName, null,
                										((((null != devFilters) &&
                										  devFilters.isActiveSyncDevice(deviceName))
                										 ? 2 
                										 : 1)));
                		}
	
                    	// devType is never null at this point, because of the fallback above.
                    	if (null != devType){
	                    	// The first boxer device alerted in this call is marked as such.
		                    if (!isAlertSentToBoxer &&
		                    	devType.isBoxerDevice()){
		                    	isAlertSentToBoxer = true;
		                    	
		                    	// Pass the DeviceRecordID, or the LGUID if the DeviceRecordID is missing.
		                        sendPushAlerts(sessionInfo, devType, deviceName, deviceID.getValue(), so, 
		                                       ((null != rr) && (null != rr.deviceRecId))
		                                       ? rr.deviceRecId
		                                       : Long.toString(so.getLGUID()));	                    		
		                    }else{
								// Send an alert to all of the other mobile clients as well
								sendPushAlerts(sessionInfo, devType, deviceName, deviceID.getValue(), so,
								  			   ((null != rr) && (null != rr.deviceRecId))
								               ? rr.deviceRecId
								               : Long.toString(so.getLGUID()));
							}
						}
					}
    			} else {
			    	if (XLog.isLoggable(XLog.FINEST)){
			    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4339, 0, "Did not pass filter.  Device ID:"+deviceID+" Device Name:"+deviceName+" FilterNode:"+fn+" FilterCachedObject:"+fco+" readFlag:"+readFlag+" moveFlag:"+moveFlag+" dataFlag:"+dataFlag);
			    	}

					//
					// If this is not first sync and the item is still on the device, it still goes down,
					// so increase the update count.  Otherwise set the mapping up to date with no device record ID.
					//
					if(!sessionInfo.isFirstSync()){
						SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());

					    // An item that already reached the device stays there even when it no
					    // longer passes the filter, so it is counted as an update. Its device sync
					    // time is also reset.
					    if ((null != rr) && (null != rr.deviceRecId)) {
					    	if (XLog.isLoggable(XLog.FINEST)){
					    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4350, 0, 
					    			"Item that doesn't pass filter is still on the device.  " +
					    			"Therefore increment the updateCount to reflect that this item will still go down");
					    	}

							// The last argument marks a change that is only a read. With
							// typeOfChange 1 it is true, and with 3 it is false. Mail is keyed by
							// the parent folder LGUID, as in the delete counts.
							sessionInfo.incUpdateCnt(deviceName, infoType, ("EMail".equals(infoType)?Long.toString(lguidFolderParent):folder), (int)gudCaches[0], 1, (readFlag && !dataFlag && !moveFlag));
							UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1, lguidFolderParent, sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());

						}else{
					    	if (XLog.isLoggable(XLog.FINEST)){
					    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4361, 0, "Item that doesn't pass filter is not on device; set up to date and null");
					    	}

							// Not on the device and filtered out, so nothing goes down and the
							// mapping is marked up to date.
							updateRecordMappingSetUpToDate(actionType, modTimeInGud, recordID, sessionInfo.getAccountIDLong(), deviceID, null, infoTypeID.getValue(), lguidFolderParent);
						}
					}else{
				    	if (XLog.isLoggable(XLog.FINEST)){
				    		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4368, 0, "First Sync and doesn't pass filter; set up to date and null");
				    	}
						updateRecordMappingSetUpToDate(actionType, modTimeInGud, recordID, sessionInfo.getAccountIDLong(), deviceID, null, infoTypeID.getValue(), lguidFolderParent);
					}
    			}
    		}catch(DBConnectionsAllUsedException e) {
	    		// Running out of database connections is logged only at INFO, and evaluation goes
	    		// on with the next device.
	    		if (XLog.isLoggable(XLog.INFO)){
	    			XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4376, 0, e);
    			}
    		}catch(PersistenceException e){
	    		if (XLog.isLoggable(XLog.SEVERE)){
	    			XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "evaluateItemForEachFilterExcept", 4380, 0, e);
    			}
    		}
		}
	}
}
