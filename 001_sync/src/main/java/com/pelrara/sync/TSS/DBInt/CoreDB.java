package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.TSS.Action.ActionFolderTypeMap;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.CoreEngine.DuplicateChecker;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.CoreEngine.SpecificFieldCache;
import com.pelrara.sync.TSS.CoreEngine.UpdateRecord;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.RecordCorruptedException;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.DuplicateRecordExceptionFilter;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletesForGudRecordID;
import com.pelrara.sync.db.queries.ClearRecordMappingForGUDId;
import com.pelrara.sync.db.queries.CountTaggedRecords;
import com.pelrara.sync.db.queries.CountTaggedRecords3;
import com.pelrara.sync.db.queries.DeleteGudRecordExById;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordIDAndDevice;
import com.pelrara.sync.db.queries.DeleteRecordMappingGudRecordIdIfFake;
import com.pelrara.sync.db.queries.InsertFieldName;
import com.pelrara.sync.db.queries.InsertGudRecordEx;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.RowLockLogicalDeletedTaggedEmailRecords;
import com.pelrara.sync.db.queries.RowLockLogicalDeletedTaggedPIMRecords;
import com.pelrara.sync.db.queries.SelectChangeDataFolderGudRecordId;
import com.pelrara.sync.db.queries.SelectDevInfAndAnchorsGudRecord;
import com.pelrara.sync.db.queries.SelectDevInfData;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectDeviceSyncTimestampByGUDRecordID;
import com.pelrara.sync.db.queries.SelectDuplicateKeyRecByStr;
import com.pelrara.sync.db.queries.SelectFullItemRecordInfo;
import com.pelrara.sync.db.queries.SelectGUDbyIDAccount;
import com.pelrara.sync.db.queries.SelectGUIDFromLGUID;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.SelectOtherRecordMappings;
import com.pelrara.sync.db.queries.SelectServerSyncTimestampByGUDRecordID;
import com.pelrara.sync.db.queries.SelectTaggedEmailRecords;
import com.pelrara.sync.db.queries.SelectTaggedPIMRecords;
import com.pelrara.sync.db.queries.SelectTypeFolderForDeviceRecord;
import com.pelrara.sync.db.queries.SelectVerifyRecordMapOOD;
import com.pelrara.sync.db.queries.UpdateAndTagRecordMapping;
import com.pelrara.sync.db.queries.UpdateDeviceRecordIDsOldtoNewAndOOD;
import com.pelrara.sync.db.queries.UpdateDeviceRecordIDsOldtoNewByTypeID;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingClearTag;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOOD;
import com.pelrara.sync.db.queries.UpdateFolderNameForEmails;
import com.pelrara.sync.db.queries.UpdateGudTimestamp;
import com.pelrara.sync.db.queries.UpdateGudTimestampFolderId;
import com.pelrara.sync.db.queries.UpdateGudTimestampForDelete;
import com.pelrara.sync.db.queries.UpdateGudTimestampShortValue;
import com.pelrara.sync.db.queries.UpdateRecordMapping;
import com.pelrara.sync.db.queries.UpdateRecordMappingClearTag;
import com.pelrara.sync.db.queries.UpdateRecordMappingDeviceTimeSync;
import com.pelrara.sync.db.queries.UpdateRecordMappingDeviceTimeSyncForEmail;
import com.pelrara.sync.db.queries.UpdateRecordMappingDeviceTimeSyncForFilteredRecord;
import com.pelrara.sync.db.queries.UpdateRecordMappingDeviceTimeSyncForRejectedRecord;
import com.pelrara.sync.db.queries.UpdateRecordMappingForOODAndFolderGudRecForAllDevices;
import com.pelrara.sync.db.queries.UpdateRecordMappingForOODLeaveChangeFlags;
import com.pelrara.sync.db.queries.UpdateRecordMappingForOutofDate;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetOOD;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetTaggedOOD;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetTaggedOODAndClearMap;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetTaggedOODEmail;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetTime;
import com.pelrara.sync.db.queries.UpdateRecordMappingSetTimeForEmail;
import com.pelrara.sync.db.queries.UpdateRecordMappingTagRecordClearMapping;
import com.pelrara.sync.db.queries.UpdateRecordMappingTagRecordClearMapping_10;
import com.pelrara.sync.db.queries.UpdateRecordMappingTagRecordClearMapping_100;
import com.pelrara.sync.db.queries.UpdateRecordMappingTagRecordClearMapping_25;
import com.pelrara.sync.db.queries.UpdateRecordMappingWithBitSetTaggedOOD;
import com.pelrara.sync.db.queries.UpdateRecordMappingWithBitSetTaggedOODAndClearMap;
import com.pelrara.sync.db.queries.UpdateSyncTimestampGudSyncTime;
import com.pelrara.sync.db.queries.UpdateTimeSyncChangeDataInDevice;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply record retrieval, the out-of-date record set, folder moves, commit, alert sync
 * polling, meeting responses and fake deletes; both factory methods below build a CafDB.
 */
public abstract class CoreDB {

	// tsShortValue max length for ts_gud_timestamp table.  Must match column definition.
	public static final int SHORT_VALUE_MAX = 2000; 

	/**
	 * Any exception from the CafDB constructor is passed to Assertion.except, and the method then
	 * returns null, so a caller has to cope with a null result.
	 */
	public static CoreDB getCoreDB() {
		try {
			return new CafDB();
		} catch (Exception e) {
			Assertion.except(e);
			return null;
		}
	}

	/**
	 * Same as the no-argument factory, but the CafDB is bound to the given session id; a
	 * constructor failure also leads to a null return.
	 */
	public static CoreDB getCoreDB(String sessionId) {
		try {
			return new CafDB(sessionId);
		} catch (Exception e) {
			Assertion.except(e);
			return null;
		}
	}

	/**
	 * The base class reports no extra blank fields for any type and returns the shared immutable
	 * empty set; a subclass may override this to supply fields per type id.
	 */
	public Set<FieldID> getExtraBlankFields(int typeID) throws PersistenceException {
		return Collections.emptySet();
	}

	/**
	 * Appends one UserRecord to dupV for each stored record of the account whose type, folder and
	 * hashcode match; dupV is not cleared first, so earlier entries stay in it.
	 */
	public final static void getDuplicateKeyRec(List<UserRecord> dupV, TSSAccountID accountID, FieldID infoTypeID, FieldID folderID, int hashcode)
        throws RecordCorruptedException, PersistenceException
    {
		// The hashcode is the duplicate-check hash (see makeHashcode), so a match only narrows the
		// search; callers still have to compare the record contents.
		SelectDuplicateKeyRecByStr q = new SelectDuplicateKeyRecByStr(accountID.getValue(), infoTypeID.getValue(), folderID.getValue(), hashcode);
		q.execute();
		
		SelectDuplicateKeyRecByStr.ResultRow r;
		// nextRow returns null once the result set is exhausted, which ends the loop; if no record
		// matches, dupV is left unchanged.
		while (null != (r = q.nextRow())) {
			// Each candidate is built as not logically deleted with a zero device sync time, and
			// the gud record id is reused as its device record id; the value bytes come from
			// OreDB.getBinaryRecord, which reads either the short value or the overflow data.
			UserRecord rec = new UserRecord(new GUDRecordID(r.tsGudRecordId),new TSSDate(r.tsModTimeInDevice),new TSSDate( r.tsModTimeInGud),false,
		              TSSDate.TSSDATE0, new DeviceRecordID(r.tsGudRecordId), OreDB.getBinaryRecord(accountID.getValue(),r.shortValue, r.tsGudRecordId), folderID,
		              infoTypeID, accountID, null, null);
			dupV.add(rec);
		}
	}

	public final UserRecord getUserRec(TSSAccountID accountID, DeviceID deviceID, DeviceRecordID deviceRecID, FieldID infoTypeID,
            FieldID folderID, SessionInfo sessionInfo) throws PersistenceException
    {
		// Convenience form with no luid device record id.
		return getUserRec(accountID,deviceID,deviceRecID,infoTypeID,folderID,sessionInfo,null);
    }
 
	/**
	 * Looks up one record by its device record id through the abstract retrieveRecords, with a
	 * VectorRo collecting the results into a local list.
	 */
	public final UserRecord getUserRec(TSSAccountID accountID, DeviceID deviceID, DeviceRecordID deviceRecID, FieldID infoTypeID,
            FieldID folderID, SessionInfo sessionInfo, DeviceRecordID luidDeviceRecID)
            throws PersistenceException
    {
		List<UserRecord> v = new ArrayList<UserRecord>();
		// The folder id is turned back into a folder name because retrieveRecords takes the name;
		// the flags ask for no sync-time filter, backups and deletes included, and no ordering by
		// modification time.
		retrieveRecords(accountID,deviceID,OreDB.fieldIDToFieldName(folderID),
				 infoTypeID,deviceRecID,new VectorRo(v),false,true,null,true,null,false,sessionInfo,luidDeviceRecID);
		// If several records match, only the first one collected is returned; if none match, the
		// result is null.
		return v.isEmpty() ? null : v.get(0);
	}
	
	/**
	 * Main retrieval entry point that every overload below ends in; matching records are handed to
	 * rO one at a time.
	 */
	public abstract void retrieveRecords(TSSAccountID _accountId,
			  DeviceID deviceId,   String _folder,  FieldID _type,
			  DeviceRecordID searchDeviceRecordId,
			 RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup,
			 String searchLogin, boolean retrieveDeletes, RecordIdentification[] searchRecords, boolean returnOrderByMod,
			 SessionInfo sessionInfo, DeviceRecordID luidDeviceRecID)
			 throws PersistenceException;

	/** 
	 * Delete a user record.
	 * 
	 * @param depth  depth in the recursive folder delete
	 */
	private final static void deleteUserRec(TSSAccountID accountId, GUDRecordID gudID,
            TSSDate modTimeInDevice, TSSDate modTimeInGud, FieldID typeFieldID,
            FieldID folderFieldID, String oldFolderName, DeviceID deviceID,
            SessionInfo sessionInfo, int depth)
        throws PersistenceException
    {
        // The FINEST check keeps the message string from being built when that level is off.
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","deleteUserRec",354,0,"updating delete modTimeInGud timestamp=" + modTimeInGud.getTime());
        // The conflict check only runs when a device issued the delete; a delete with a null
        // device skips to the cleanup steps below.
        if(deviceID != null) {
        	// r1 is the server's gud timestamp row; if it is missing or already logically deleted,
        	// there is nothing for the device delete to conflict with.
        	SelectServerSyncTimestampByGUDRecordID.ResultRow r1 = SelectServerSyncTimestampByGUDRecordID.getOneRow(accountId.getValue(), gudID.getValue());
        	if ( null != r1 && !isLogicalDel(r1.tsLogicalDel) ) {
                // r2 is this device's mapping for the record, which holds the time the device last
                // synced it and its change data.
                SelectDeviceSyncTimestampByGUDRecordID.ResultRow r2 = SelectDeviceSyncTimestampByGUDRecordID.getOneRow(accountId.getValue(), gudID.getValue(), deviceID.getValue());
                if ( null != r2 ) {
	        		if (XLog.isLoggable(XLog.FINEST)) {
	                	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","deleteUserRec",370,0,"r.timeSyncInDevice=" +r2.timeSyncInDevice + " and r.modTimeInGud=" + r1.modTimeInGud);
	        		}
	        		// the server changed the record after the device last synced it
	        		if(r2.timeSyncInDevice < r1.modTimeInGud) {
                	// An email counts only when its change data is 0; an email with change data
                	// set falls through to the final branch and its delete is refused like any
                	// other type.
                	if(r2.tsChangeData == 0 && typeFieldID.equals(OreDB.fieldNameToFieldID("EMail") )){
                		// email without pending change data: the device delete wins
                		if (XLog.isLoggable(XLog.FINEST)) {
                        	// Nothing is written here; control falls out of the nested ifs and the
                        	// delete goes ahead.
                        	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","deleteUserRec",375,0,"Device delete conflicts with Server Move/Read; Delete wins");
            			}
                	}else if (typeFieldID.equals(OreDB.fieldNameToFieldID("Event") )){
                		// events: the device delete wins
                		if (XLog.isLoggable(XLog.FINE)) {
                        	// Events always let the device delete go ahead, whatever their change
                        	// data.
                        	XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB","deleteUserRec",388,0,"Device delete of event conflicts with Server Change; Delete wins");
            			}
                	}else{	
	                	// other types: refuse the delete and clear the mapping
	                	ClearRecordMappingForGUDId.execute(accountId.getValue(), gudID.getValue(), deviceID.getValue());
	                    // ClearRecordMappingForGUDId has already run for this device just above.
	                    if (XLog.isLoggable(XLog.FINEST)) {
		                	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","deleteUserRec",394,0,"refused to delete a record because it is out of date r.timeSyncInDevice=" +
		                		new TSSDate(r2.timeSyncInDevice) +";r.modTimeInGud=" + new TSSDate(r1.modTimeInGud) + ";recid=" + gudID.getValue());
	                    }
	                    // Returning here skips every later step, so the gud timestamp is not
	                    // stamped as deleted and its overflow chunks stay in place.
	                    return;
                	}
        		}
            }
        }
        }
        // Runs before the timestamp is stamped, so a fake delete mapping for this record is
        // already gone when the out-of-date check below runs.
        DeleteRecordMappingGudRecordIdIfFake.execute(accountId.getValue(), gudID.getValue());
        // Called through the session's CoreDB so a subclass override takes part; update is true,
        // so the base version stamps the delete times from modTimeInDevice and modTimeInGud.
        sessionInfo.getCoreDB().updateGudTimestampForDelete(accountId, gudID, modTimeInDevice, modTimeInGud, typeFieldID, folderFieldID,true, sessionInfo, true);

        // A fake delete record mapping has already been removed by this point
        if (sessionInfo.getCoreDB().isGudRecordIDOutOfDate(gudID))
        	UpdateRecordMappingForOutofDate.execute(sessionInfo.getAccountIDLong(), gudID.getValue(), sessionInfo.getDeviceID().getValue());
        else
            {
	        // Reached only when the record is not in the out-of-date set; an out-of-date record
	        // instead has the session device's mapping set out of date and keeps its overflow
	        // chunks.
	        DeleteGudRecordExById.execute(accountId.getValue(), gudID.getValue() );
	    
	        // Only a device-issued delete touches that device's mappings; a null device goes to
	        // the final else.
	        if (null != deviceID) {
	    		int cnt;
	    		// When a folder is deleted as part of a recursive delete (depth above 0) its
	    		// mapping is set out of date instead of being removed; the top-level record, and
	    		// any non-folder record, has its mapping removed.
	    		if (0 < depth && typeFieldID.equals(OreDB.fieldNameToFieldID( "Folder" ))) {
	    			cnt = UpdateEmailRecordMappingSetOOD.execute( accountId.getValue(), gudID.getValue(), deviceID.getValue());
	    		} else {
	    			cnt = DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), gudID.getValue(), deviceID.getValue());	
	    		} 

	    		// deleteItemsInFolder returns at once for non-folder types, so recursion only
	    		// happens for folders; depth grows by one per level.
	    		deleteItemsInFolder( accountId, gudID, modTimeInDevice, modTimeInGud, typeFieldID, folderFieldID, oldFolderName, deviceID, sessionInfo, depth+1);
                // With one device and a removed mapping no other device can still need the record,
                // so the gud timestamp row is deleted outright; for example cnt=1 with one device
                // deletes the row.
                if (cnt > 0 && sessionInfo.getDeviceFilterMap().getNumberOfDevices()==1) {	
                    DeleteGudTimestampByID.execute(accountId.getValue(), gudID.getValue() );
                }
                else {
	    	    	// Otherwise the cleanup query handles the timestamp row; when it reports zero
	    	    	// rows, every other device of the session has the record set out of date.
	    	    	int deletes = CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountId.getValue(), gudID.getValue());
	    	    	if(0 >= deletes){
	    	    		setOtherDevicesOOD(accountId.getValue(),gudID.getValue(), sessionInfo,deviceID);
	    	    	}
		        }
	        }
	        else {
	            // A delete with no device only runs the cleanup query; no mapping is touched and
	            // no other device is set out of date.
	            CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountId.getValue(), gudID.getValue());
                }
            }
}	    
    
	/**
	 * Marks the record out of date for every device of the session except exceptDevice.
	 */
	private static void setOtherDevicesOOD( long owner, long gudid, SessionInfo sessionInfo, DeviceID exceptDevice) throws PersistenceException
	{
		// The set of devices comes from the session's device filter map, so only devices known to
		// this session are marked.
		DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();
		
		Iterator<DeviceID> it = devFilters.deviceIterator();
		while( it.hasNext() ) {
			DeviceID deviceID = it.next();
			// A null exceptDevice marks every device; otherwise the matching device is skipped,
			// which keeps the device that issued the change from being told about it again.
			if (exceptDevice == null || !exceptDevice.equals(deviceID))
				UpdateEmailRecordMappingSetOOD.execute(owner, gudid, deviceID.getValue() );
			else if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","setOtherDevicesOOD",516,0,"Skipping setOtherDevicesOOD for Except Device (" + exceptDevice + ")");
			}
		}
	}
    
    /**
     * Mark a backend item as Out Of Date
     * @return number of records set OOD
    */
    public static int setItemOOD(String userName, String backendGuid, int itemType) throws PersistenceException {
	int numUpdates = 0;
	// The account id is looked up from the user cache; -1 means the user is not known.
	long accountId = UserCacheManager.getInstance().getAccountId(userName);
	if (accountId != -1) {
	    // For an unknown user nothing is marked and 0 is returned after the warning.
	    numUpdates = setItemOOD(accountId,backendGuid,itemType);
	} else if (XLog.isLoggable(XLog.WARNING)) {
	    // The FINE/WARNING checks only skip building log strings.
	    XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt","CoreDB","setItemOOD",535,0,"unable to lookup user " + userName);
	}
	// The count is the number of mappings the update query changed, across all devices of the
	// record.
	return numUpdates;
    }

    /**
     * Mark a backend item as Out Of Date
     * @return number of records set OOD
    */
    public static int setItemOOD(long accountId, String backendGuid, int itemType) throws PersistenceException {
	int numUpdates = 0;
	// Guards against the -1 that the name lookup returns for an unknown user.
	if (accountId != -1) {
	    // Maps the backend guid and item type to the server's gud record id (the lguid column); no
	    // row means the item was never stored for this account.
	    SelectLGUIDFromGUID.ResultRow rr = SelectLGUIDFromGUID.getOneRow(accountId,backendGuid,itemType);
	    if (rr != null) {
		long gudrecid = rr.lguid;
		// Sets every mapping of that gud record out of date; the number of rows changed is
		// returned.
		numUpdates = UpdateRecordMappingSetOOD.execute(accountId,gudrecid);
            } else {
            	// A missing backend item is not an error: it is only logged at FINE and 0 is
            	// returned.
            	if(XLog.isLoggable(XLog.FINE))
            		XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt","CoreDB","setItemOOD",557,0, String.format("Backend item not found for user %d unid:%s type:%d",accountId,backendGuid,itemType));
	    }
	} else if (XLog.isLoggable(XLog.WARNING)) {
	    XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt","CoreDB","setItemOOD",563,0,"Invalid account id " + accountId);
	}
	return numUpdates;
    }

    /**
     * For a folder record, recursively deletes its subfolders and marks its emails out of date for all devices.
     */
	protected static void deleteItemsInFolder(TSSAccountID accountId, GUDRecordID gudID,
			                          TSSDate modTimeInDevice, TSSDate modTimeInGud, FieldID  typeFieldID,
			                          FieldID typeFolderID, String oldFolderName, DeviceID deviceID, 
			                          SessionInfo sessionInfo, int depth)
    throws PersistenceException
 	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt","CoreDB","deleteItemsInFolder",590,0,gudID,oldFolderName);
        
		// Only folder records have contents to handle; any other type returns at once.
		if(ValuePair.gudFieldIDToSCAIDforType(typeFieldID) != ActionConstants.FIELD_TYPE_FOLDER_ID){
			return;
		}
	    // Selects the gud rows of this account, mapped to this device, whose folder gud record is
	    // the folder being deleted; the select argument picks the column set.
	    GudSelect q = new GudSelect();
		q.select(493566L);
		q.whereAccountId(accountId.getValue());
		q.whereMDeviceId(deviceID.getValue());
		q.whereEqualsTsFolderGudRecordID(gudID.getValue());
		q.execute();
		
		// The all-device updates cover the whole folder, so they run for the first email found and
		// are skipped for later ones.
		boolean isAllDeviceOperationsDone = false;
		GudSelect.ResultRow r;
		while ((r = q.nextRow()) != null) {
			// The row's type decides the handling: subfolders recurse, emails are moved, and any
			// other type is left as it is.
			FieldID fieldType = new FieldID(r.tsTypeFieldId);
			int infoType = OreDB.fieldIdToScaType(fieldType);
			if(ActionConstants.FIELD_TYPE_FOLDER_ID == infoType){//recursively delete if a folder is found.
				// A subfolder goes through the full delete, including its own conflict check; the
				// parent's type and folder ids are passed, no old folder name is given, and depth
				// grows by one.
				deleteInteraUserRec(accountId, new GUDRecordID(r.tsGudRecordId), modTimeInDevice, modTimeInGud, typeFieldID, typeFolderID, null, deviceID, sessionInfo, depth+1);
			}
			else if(ActionConstants.FIELD_TYPE_EMAIL_ID == infoType){
				if(!isAllDeviceOperationsDone){
					// Sets the mappings of all devices for records in this folder out of date and
					// writes the value -100 as their folder gud record.
					UpdateRecordMappingForOODAndFolderGudRecForAllDevices.execute(-100L, accountId.getValue(), gudID.getValue());
	                // On SQL Server each email's timestamp row is rewritten with its own values
	                // and only the folder gud record changed to -100; on other databases one
	                // statement changes the folder id for the whole folder.
	                if(TransactionManager.isSqlServer()){
						UpdateGudTimestamp.execute(r.tsModTimeInGud,
								r.tsModTimeInDevice,
								r.tsModTimeInBe,
								r.tsLogicalDel,
								r.tsHashcode,
								r.tsShortValue,
								r.tsCache1,
								r.tsCache2,
								r.tsCache3,
								-100L,
								accountId.getValue(),
								r.tsGudRecordId);
	                }else{
	                	// Keyed on the folder's gud record id, so this single statement covers
	                	// every email in the folder and later emails need no further update.
	                	UpdateGudTimestampFolderId.execute(-100L, accountId.getValue(), gudID.getValue());
	                }
	                
	                // The caller's folder name is used when given; subfolders are called with
	                // null, so their name is looked up here.
	                String _oldFolderName = oldFolderName;
	                // An empty name is treated like a missing one.
	                if(null == oldFolderName || oldFolderName.isEmpty()){
	                	// look up the folder name
						List<SelectGUIDFromLGUID.ResultRow> rrs = SelectGUIDFromLGUID.getArrayList(accountId.getValue(),r.tsFolderGudRecordId,ActionConstants.FIELD_TYPE_FOLDER_ID);
						
						// The first row's guid is taken as the folder name; with no row the name
						// stays empty and the rename step is skipped.
						if(null != rrs && !rrs.isEmpty()){
							_oldFolderName = rrs.get(0).guid;
						}
	                }
	                
	                if(null != _oldFolderName && !_oldFolderName.isEmpty()){
	                	// Emails stored under the old folder name have their folder name set to
	                	// the string "-100".
	                	UpdateFolderNameForEmails.execute(String.valueOf(-100), accountId.getValue(),_oldFolderName);
	                }
	                
	                // Set only after the rename, so any exception above leaves the flag false for
	                // a retry within this call.
	                isAllDeviceOperationsDone = true;
				}else if(TransactionManager.isSqlServer()){
					// Later emails still need their own timestamp update on SQL Server because the
					// first update there only covered one row.
					UpdateGudTimestamp.execute(r.tsModTimeInGud,
							r.tsModTimeInDevice,
							r.tsModTimeInBe,
							r.tsLogicalDel,
							r.tsHashcode,
							r.tsShortValue,
							r.tsCache1,
							r.tsCache2,
							r.tsCache3,
							-100L,
							accountId.getValue(),
							r.tsGudRecordId);
                }
			}
		}
		
	}

	/**
	 * Base behavior stamps the delete times only; the type, folder, session and doPutUpdates
	 * arguments are for subclass overrides and are not read here.
	 */
	protected void updateGudTimestampForDelete(TSSAccountID accountId, GUDRecordID gudID, TSSDate modTimeInDevice,
			TSSDate modTimeInGud, FieldID type, FieldID folder, boolean update, SessionInfo sessionInfo,
			boolean doPutUpdates) throws PersistenceException
	{
		// deleteUserRec always passes true, so the stamp is written on that path.
		if (update) {
			UpdateGudTimestampForDelete.execute(modTimeInGud.getTime(), modTimeInDevice.getTime(), accountId.getValue(), gudID.getValue());
		}
	}

	/**
	 * Returns the number of timestamp rows updated; saveToGud reads 0 as no row existing and
	 * inserts instead.
	 */
	protected int updateGudTimestamp(TSSAccountID accountId, FieldID typeFieldID, FieldID folderFieldID,
			TSSDate modTimeInGud, TSSDate modTimeInDevice, long modTimeinBE, int logicalDel, int hashcode,
			byte[] shortValue, long gudRecordId, List<ValuePair> values, List<String[]> optionValues,
			SessionInfo sessionInfo, boolean deleteFlag, UserRecord oldRecord, long[] gudCaches, long folderGudRecordId)
			throws PersistenceException
	{
		// device meta info records only update their times and short value
		if (getFieldID("Devicemetainfo").equals(typeFieldID)) {
			// getFieldID may insert the field name on first use, so this comparison can write to
			// the database once.
			return UpdateGudTimestampShortValue.execute(modTimeInGud.getTime(), modTimeInDevice.getTime(), shortValue, accountId.getValue(), gudRecordId);
		}
		// gudCaches must hold at least three values, which fill the three cache columns;
		// shortValue is null when the value is stored in overflow chunks.
		return UpdateGudTimestamp.execute(modTimeInGud.getTime(), modTimeInDevice.getTime(), modTimeinBE, logicalDel,
				hashcode, shortValue, gudCaches[0], gudCaches[1], gudCaches[2], folderGudRecordId, accountId.getValue(),
				gudRecordId);
	}

	/**
	 * Adds a mapping to aftm for each gud record that this device's record id maps to and whose
	 * type is in infoTypes; aftm is changed in place and returned.
	 */
	public static final ActionFolderTypeMap fetchRecordsForVirtualTypes(TSSAccountID accountId,
			List<RawValue> infoTypes, DeviceRecordID searchDeviceRecordId, SessionInfo sessionInfo,
			ActionFolderTypeMap aftm) throws PersistenceException
	{
		// The device comes from the session, not from a parameter, so this only looks up the
		// session's own device.
		DeviceID deviceId = sessionInfo.getDeviceID();
		SelectTypeFolderForDeviceRecord q = new SelectTypeFolderForDeviceRecord(accountId.getValue(), deviceId.getValue(), searchDeviceRecordId.getValue());
		q.execute();
		SelectTypeFolderForDeviceRecord.ResultRow r;
		while ((r = q.nextRow()) != null) {
			// Type and folder ids are turned into names so they can be compared with the names in
			// infoTypes.
			String recInfoType = OreDB.fieldIDToFieldName(new FieldID(r.tsTypeFieldId));
			String recFolder = OreDB.fieldIDToFieldName(new FieldID(r.tsFolderFieldId));
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "fetchRecordsForVirtualTypes", 817, 0,
						"deviceRecordID=" + searchDeviceRecordId + ", recFolder=" + recFolder + " and recInfoType=" + recInfoType);
			}
			// Every entry is checked, so a type listed twice in infoTypes adds the same mapping
			// twice.
			for (int i = 0; i < infoTypes.size(); i++) {
				String infoType = infoTypes.get(i).toString();
				if (recInfoType.equals(infoType)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "fetchRecordsForVirtualTypes", 824, 0, "adding ActionFolderTypeMap record");
					}
					// The mapping stored is the searched device record id with the row's folder
					// and type names.
					aftm.addRecordMapping(searchDeviceRecordId, recFolder, recInfoType);
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "fetchRecordsForVirtualTypes", 829, 0, "infoType " + infoType + " does not match");
				}
			}
		}
		return aftm;
	}

	/** Store a value in chunks of at most 2000 bytes in ts_gud_record_ex. */
	public static void insertGudEx(long gudId, long accountId, byte[] buf) throws PersistenceException
	{
		// Chunks are numbered from 1. Example: a 4500-byte value gives chunks of 2000, 2000 and
		// 500 bytes with sequence numbers 1, 2 and 3; an empty buffer inserts nothing.
		int seq = 1;
		for (int offset = 0; buf.length > offset; offset += 2000) {
			// The last chunk takes whatever is left, so only it can be shorter than 2000 bytes.
			int len = buf.length - offset >= 2000 ? 2000 : buf.length - offset;
			// Each chunk is copied into its own array because the insert takes a whole array.
			byte[] value = new byte[len];
			System.arraycopy(buf, offset, value, 0, len);
			InsertGudRecordEx.execute(accountId, gudId, seq++, value);
		}
	}

	public static final GUDRecordID addUserRec(long seq, TSSAccountID accountID, DeviceID deviceID,
			boolean createPreferences, DeviceRecordID deviceRecID, TSSDate modTimeInDevice, TSSDate modTimeInGud,
			TSSDate mappingTime, int hashcode, List<ValuePair> values, List<String[]> optionValues, FieldID typeFieldID,
			FieldID folderFieldID, SessionInfo sessionInfo, GUDRecordID folderGudRecID, long[] gudCaches,
			boolean[] forceDelete, ActionRecord ao) throws DBConnectionsAllUsedException, PersistenceException
	{
		// Email, folder, contact, note, task and event records store only a one-byte placeholder,
		// so their value is always short; other types store the serialized values.
		byte[] buf = getSerializeForGud(values, typeFieldID);
		// A value up to SHORT_VALUE_MAX bytes goes into the timestamp row; a longer one is stored
		// later as overflow chunks.
		boolean short_value = buf.length <= SHORT_VALUE_MAX;
		// A missing folder gud record is stored as 0 rather than null.
		if (folderGudRecID == null) {
			folderGudRecID = new GUDRecordID(0L);
		}
		try {
			// seq is the gud record id chosen by the caller; the insert returns the id actually
			// used, which the base version leaves unchanged.
			seq = sessionInfo.getCoreDB().insertGudTimestamp(accountID, seq, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice, 0L,
					short_value, buf, hashcode, sessionInfo, values, optionValues, gudCaches, folderGudRecID.getValue(), forceDelete);
			// When the device gave no record id and an action record is present, the new gud
			// record id becomes the device record id, so the mapping written below has one.
			if ((deviceRecID == null || deviceRecID.toString().isEmpty()) && ao != null) {
				ao.getActionObject().setDeviceRecordID(new DeviceRecordID(seq));
				// Reads the id back from the action record after setting it on its action object.
				deviceRecID = ao.getDeviceRecordID();
			}
		} catch (DBConnectionsAllUsedException e) {
			// Connection exhaustion is logged at INFO only and rethrown, unlike the SEVERE log for
			// other persistence failures.
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "addUserRec", 925, 0, e);
			throw e;
		} catch (PersistenceException ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "addUserRec", 930, 0,
						"account id = " + accountID.getValue() + "; typeField Id = " + typeFieldID.getValue()
						+ "; folderField Id = " + folderFieldID.getValue() + "; create time in gud = "
						+ modTimeInGud.getTime() + "; mod time in gud = " + modTimeInGud.getTime()
						+ "; mod time in device = " + modTimeInDevice.getTime() + "; folderGudRecID = "
						+ folderGudRecID.getValue(), ex);
			// The timestamp row insert failed, so no overflow chunks or mapping are written.
			throw ex;
		} catch (UpdateException ex) {
			// An UpdateException is logged as a skipped record and rethrown to the caller.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "addUserRec", 938, 0,
						"An error occurred. This record will be skipped.", ex);
			throw ex;
		}
		// When the session says the gud insert should be skipped for this type and folder, neither
		// overflow chunks nor the mapping are written, but the gud record id is still returned.
		if (!sessionInfo.shouldGudInsertBeSkipped(OreDB.fieldIdToScaType(typeFieldID), OreDB.fieldIDToFieldName(folderFieldID))) {
			if (!short_value) {
				// A long value is written as chunks only after its timestamp row exists.
				insertGudEx(seq, accountID.getValue(), buf);
			}
			// With createPreferences set, no mapping is written for the device.
			if (!createPreferences) {
				// Non-folder records start with change data 1.
				int changeData = 1;
				// folders take their change data from the !Folder_Selected value
				if (OreDB.fieldIdToScaType(typeFieldID) == ActionConstants.FIELD_TYPE_FOLDER_ID) {
					// Folders start at 0 and take the value of their first !Folder_Selected field
					// if there is one.
					changeData = 0;
					for (ValuePair vp : values) {
						if ("!Folder_Selected".equals(vp.getSCAFieldValue())) {
							changeData = vp.getValue().toInt();
							break;
						}
					}
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "addUserRec", 979, 0,
							"Updating map for " + seq + ", time sync in device=" + mappingTime + ", and mod time in GUD=" + modTimeInGud);
				// The mapping records mappingTime as the device sync time and the folder gud
				// record, which is 0 when none was given.
				updateMap(new GUDRecordID(seq), deviceID, deviceRecID, mappingTime, accountID, sessionInfo, changeData,
						typeFieldID.getValue(), folderGudRecID.getValue());
			}
		}
		if (typeFieldID.equals(SpecificFieldCache.getGroupInfoType())) {
			return new GUDRecordID(seq);
		}
		return new GUDRecordID(seq);
	}

    /** Add a deleted gud record and its mapping for a device record that is a duplicate */
	public final void insertDeleteRecord( TSSAccountID _accountId, DeviceID _deviceID, FieldID _typeFieldID,
			FieldID _folderFieldID, DeviceRecordID _deviceRecordID, long folderGudRecordId)
			        throws PersistenceException
	{
		// Times come from the database clock in seconds, so the new row's times agree with times
		// written elsewhere from the same clock.
		long now = Heartbeat.getInstance().databaseTimeSecs();
		long gudRecordID = ServerUIDManager.getUID();

		// The logical-delete value 3 is nonzero, so isLogicalDel reports this row as deleted; it
		// has no short value, a zero hashcode and -1 in all three cache columns.
		InsertGudTimestamp.execute(_accountId.getValue(), gudRecordID, _typeFieldID.getValue(), _folderFieldID.getValue(), now, now, 0L, 3, null, 0, -1L, -1L, -1L,
				0L);
		
		// The mapping has a zero device sync time and zero change data, and links the device's
		// record id to the deleted row.
		InsertRecordMapping.execute(_accountId.getValue(), gudRecordID, _deviceID.getValue(), _deviceRecordID.getValue(), 0L, 0L, null, 0, _typeFieldID.getValue(),folderGudRecordId);
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB","insertDeleteRecord",1020,0,"Creating deleted record for duplicates gudRecordID=" + gudRecordID + 
					";deviceRecordID=" + _deviceRecordID + ";accountID=" + _accountId 
					+ ";deviceID=" + _deviceID);
		}
	}
	
	/**
	 * Insert an entry into the ts_gud_timestamp table, updating it instead if it already exists.
	 *
	 * @return gudRecordID of the record.
	 */
	protected long insertGudTimestamp( 
			TSSAccountID accountID, long seq, FieldID typeFieldID, FieldID folderFieldID, 
			TSSDate modTimeInGud, TSSDate modTimeInDevice, long modTimeInBE,
			boolean short_value, byte[] buf, int hashcode, SessionInfo sessioninfo,
			List<ValuePair> values, List<String[]> optionValues,
			long[] gudCaches, long folderGudRecID, boolean[] forceDelete)
	                throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			// The hex dump of buf is only built when FINEST logging is on.
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CoreDB", "insertGudTimestamp",1055,0,"seq=" + seq, "modTimeInGud=" + modTimeInGud.getTime(), "modTimeInDevice=" + modTimeInDevice.getTime(), "buf=" + StringUtil.bytesToHexDump( buf ));
		}
		try {
			// The short value column gets buf only for short values; long values get null here and
			// are chunked by the caller.
			InsertGudTimestamp.execute( accountID.getValue(), seq, 
					typeFieldID.getValue(), folderFieldID.getValue(), 
					modTimeInGud.getTime(), modTimeInDevice.getTime(), modTimeInBE, 0, 
					short_value ? buf : null, hashcode, gudCaches[0], gudCaches[1], gudCaches[2], folderGudRecID );
		} catch (PersistenceException pe) {
			// Only an integrity constraint violation, meaning a row with this key already exists,
			// turns into an update; every other failure is rethrown.
			Throwable cause = pe.getCause();
			if (cause instanceof SQLIntegrityConstraintViolationException) {
				// do updates instead of inserts
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB", "insertGudTimestamp",1070,0,"gud timestamp already exists, so updating instead of inserting");
				}
				// The update writes only the times and the short value; type, folder, hashcode,
				// caches and folder gud record of the existing row stay as they were.
				UpdateGudTimestampShortValue.execute( modTimeInGud.getTime(), modTimeInDevice.getTime(), short_value ? buf : null, accountID.getValue(), seq);
			} else {
				throw pe;
			}
		}
		// The base version returns seq unchanged on both the insert and the update path.
		return seq;
	}

	/** 
	 * @return the gud row of the given record for the account
	 */
	public final static SelectGUDbyIDAccount.ResultRow fetchTypeFolderByRecordID(TSSAccountID accountID, GUDRecordID gudRecordID) throws PersistenceException
	{
		// Returns the gud row keyed by account and gud record id, which carries the record's type
		// and folder.
		return SelectGUDbyIDAccount.getOneRow(accountID.getValue(), gudRecordID.getValue());
	}
	
	/**
	 * Updates the record mapping of a gud record for a device, inserting it if none exists.
	 * 
	 * @return number of mappings updated or inserted
	 * @throws PersistenceException 
	 */
    public static int updateMap(GUDRecordID gudRecordID, DeviceID deviceID,DeviceRecordID deviceRecID, TSSDate updateTime,
                                TSSAccountID accountID, SessionInfo sessionInfo, int changeData, long typeFieldId, long folderGudRecordId)
            throws PersistenceException {
        int count; // number of updates
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateMap",1123,0,"updateTime=" + updateTime.getTime() + " (" + updateTime + ")", "gudRecordID=" + gudRecordID, "deviceRecID=" + deviceRecID, "deviceID=" + deviceID, "account=" + accountID);
		// The out-of-date state is read once, before any write, so the branch and the insert below
		// agree.
		boolean serverRecordOOD =  sessionInfo.getCoreDB().isGudRecordIDOutOfDate(gudRecordID);
		if (serverRecordOOD) {
			// An out-of-date record keeps its change flags and gets only the device record id and
			// folder gud record written; its device sync time is not written.
			count = UpdateRecordMappingForOODLeaveChangeFlags.execute(deviceRecID != null ? deviceRecID.toString() : null, folderGudRecordId, accountID.getValue(),
	        		gudRecordID.getValue(), deviceID.getValue() );
        } else {
			// Folders get a narrower update when only their sync selection has changed.
			if(OreDB.fieldIdToScaType(new FieldID(typeFieldId)) == ActionConstants.FIELD_TYPE_FOLDER_ID){
				SelectChangeDataFolderGudRecordId.ResultRow rr = SelectChangeDataFolderGudRecordId.getOneRow(sessionInfo.getAccountIDLong(), gudRecordID.getValue(),deviceID.getValue());
				// Example: stored change data 0, new change data 3, same parent folder gud record,
				// so only the sync time and change data are written; a changed parent folder takes
				// the full update.
				if (null != rr && rr.tsChangeData != changeData && rr.tsFolderGudRecordId == folderGudRecordId) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateMap",1146,0,"Folder marking for sync is the only change");
					}
					count = UpdateTimeSyncChangeDataInDevice.execute(updateTime.getTime(), changeData, accountID.getValue(), gudRecordID.getValue(),deviceID.getValue());
				} else {
					// The full update also writes the device record id and zeroes the two middle
					// columns.
					count = UpdateRecordMapping.execute(updateTime.getTime(), (deviceRecID != null ? deviceRecID.toString() : null), 0, 0, changeData, folderGudRecordId,
							accountID.getValue(), gudRecordID.getValue(), deviceID.getValue() );
				}
			}else{
	            count = UpdateRecordMapping.execute(updateTime.getTime(), (deviceRecID != null ? deviceRecID.toString() : null), 0, 0, changeData, folderGudRecordId,
	                                                accountID.getValue(), gudRecordID.getValue(), deviceID.getValue());
			}
		}
        // A record has at most one mapping per device, so more than one updated row trips the
        // assertion.
        Assertion.t( count <= 1, "UpdateRecordMapping updated " + count );
        // No existing mapping, so one is inserted instead.
        if (0 == count) {
        	if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateMap",1168,0,"inserting map for " + gudRecordID);	
        	}
        	if (serverRecordOOD) {
        		// For an out-of-date record the new mapping gets a zero sync time rather than
        		// updateTime.
        		count = InsertRecordMapping.execute(accountID.getValue(), gudRecordID.getValue(), deviceID.getValue(), deviceRecID != null ? deviceRecID.toString() : null, 0, 0, null, changeData, typeFieldId,folderGudRecordId);
        	} else {
        		count = InsertRecordMapping.execute(accountID.getValue(), gudRecordID.getValue(), deviceID.getValue(), deviceRecID != null ? deviceRecID.toString() : null, updateTime.getTime(), 0, null, changeData, typeFieldId,folderGudRecordId);
        	}
        }
        // The record leaves the out-of-date set after its mapping is written, whether the update
        // or the insert wrote it.
        if (serverRecordOOD) {
			sessionInfo.getCoreDB().removeGudRecordIDOutOfDate(gudRecordID);
		}
        // A zero count here means the insert wrote nothing either; it is only logged and 0 is
        // returned.
        if (0 == count ) {
        	if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateMap",1190,0,"Updatemap Failed:" + gudRecordID + "," + deviceRecID);
        	}
        }

        return count;
    }

    /**
     * Remove an entry from OutOfDateMap of CoreDB (and in the case of cafDb, removes it from the DB if present)
     * @param gudRecordID
     */
    protected abstract boolean removeGudRecordIDOutOfDate(GUDRecordID gudRecordID);

     /**
	 * Sets the time sync in device of a record mapping to the time sent, after removing other mappings
	 * of the same device record that belong to the same type and folder.
	 */
	public int updateTimeSyncWithTimeSent( GUDRecordID tsGudRecordId, DeviceID deviceID, DeviceRecordID drid, 
			TSSAccountID accountID, FieldID type, FieldID folder )
	        throws PersistenceException
	{
		// A null id, a null value or an empty string all count as no device record id.
		String deviceRecordID = ( null != drid && null != drid.getValue() && !drid.getValue().isEmpty() ) ? drid.getValue() : null;
				
		int count = 0;
		
		// Before the time is set, other mappings of the same device record id to a different gud
		// record of the same type and folder are removed, so one device record id maps to one
		// record per type and folder.
		if( null != deviceRecordID ){
			// Lists this device's mappings with the same device record id but a different gud
			// record id.
			SelectOtherRecordMappings r = new SelectOtherRecordMappings(accountID.getValue(), deviceID.getValue(), deviceRecordID, tsGudRecordId.getValue() );
			r.execute();
			List<SelectOtherRecordMappings.ResultRow> results = r.getResults();

			if( results != null && !results.isEmpty() ){
				Iterator<SelectOtherRecordMappings.ResultRow> it = results.iterator();

				while( it.hasNext() ){
					SelectOtherRecordMappings.ResultRow rr = it.next();
					GudSelect gs = new GudSelect();
					gs.select( 2L );
					gs.whereAccountId(accountID.getValue());
					// The gud row is looked up with the type and folder given; a row of another
					// type or folder keeps its mapping.
					gs.whereGudRecord(rr.tsGudRecordId,type.getValue(),folder.getValue());
					gs.execute();

					GudSelect.ResultRow gsrr = gs.nextRow();
					// The id check confirms the row returned is the one being examined.
					if( gsrr != null && gsrr.tsGudRecordId == rr.tsGudRecordId ){
						DeleteRecordMappingByGUDRecordIDAndDevice.execute( accountID.getValue(), rr.tsGudRecordId, deviceID.getValue() );
					}
				}
			}
		}else{
			if( XLog.isLoggable( XLog.FINE) ){
        		XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt","CoreDB","updateTimeSyncWithTimeSent",1263,0,"deviceRecordId is null for accountID=" + accountID + 
        				", deviceID=" + deviceID + ", gudRecordID=" + tsGudRecordId + " type=" + type + ", and folder=" + folder + 
        				".  The normal situation where this arises is if the item is larger than the MaxObjSize.  This item will be marked as if it is filtered out for this device so that we don't try to include it on every sync." );
        	}
		}
		
		// Emails use their own set-time statement; the device record id may be null here, for the
		// case the log above describes.
		if( OreDB.fieldIdToScaType( type ) == ActionConstants.FIELD_TYPE_EMAIL_ID )
			count = UpdateRecordMappingSetTimeForEmail.execute( deviceRecordID, accountID.getValue(), tsGudRecordId.getValue(), deviceID.getValue() );
		else
			count = UpdateRecordMappingSetTime.execute( deviceRecordID, accountID.getValue(), tsGudRecordId.getValue(), deviceID.getValue() );
		// Right after the sync time is set, the record is checked again, and a row found by
		// SelectVerifyRecordMapOOD sets the mapping out of date once more.
		if (count > 0) {
			SelectVerifyRecordMapOOD.ResultRow r = SelectVerifyRecordMapOOD.getOneRow(accountID.getValue(), tsGudRecordId.getValue(), deviceID.getValue());
			if (null != r ) UpdateRecordMappingForOutofDate.execute(accountID.getValue(), tsGudRecordId.getValue(), deviceID.getValue() );
		}
		
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","updateTimeSyncWithTimeSent",1290, 0, "accountID=" + accountID,"devid=" + deviceID,"gudRecordID=" + tsGudRecordId,"drid=" + drid,"type=" + type,"folder=" + folder, "count=" + count);
		
		// The count is the number of mappings the set-time statement changed.
		return count;
		
	}

	public static final long deleteTaggedRecordMappingsWithBitForSyncML(TSSAccountID accountID, DeviceID deviceID,
			int infoTypeID, int bit) throws PersistenceException
	{
		// First counts this device's mappings tagged with the add bit derived from bit, so the
		// update below only runs when there is something to change.
		long count = 0;
		try {
			CountTaggedRecords.ResultRow r = CountTaggedRecords.getOneRow(accountID.getValue(), deviceID.getValue(),
					ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
			if (r != null)
				count = r.count;
		} catch (PersistenceException e) {
			// These two SQL states are the ones the log treats as a deadlock; the count is retried
			// once, and a second failure propagates.
			if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForSyncML", 1332, 0, 
							"Deadlock detected when executing CountTaggedRecords with accountID=" + accountID.getValue() + 
							" deviceID=" + deviceID.getValue() + " eHighBit=" + ActiveSyncConstants.eHighBit.BitToAddBit( bit ) + ", retrying transaction.");
				// Try again...
				CountTaggedRecords.ResultRow r = CountTaggedRecords.getOneRow(accountID.getValue(), deviceID.getValue(),
						ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
				if (r != null)
					count = r.count;
			} else {
				// Rethrow exception if it's not a deadlock...
				throw e;
			}
		}
		// With nothing tagged, 0 is returned and no update runs.
		if (0 < count) {
			// Emails use their own statement; infoTypeID is an SCA type id, not a field id.
			if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeID) {
				try {
					// count becomes the number of mappings updated, replacing the tagged count.
					count = UpdateRecordMappingSetTaggedOODEmail.execute(accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
				} catch (PersistenceException e) {
					if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForSyncML", 1362, 0, 
									"Deadlock detected when executing UpdateRecordMappingSetTaggedOODEmail with accountID=" + accountID.getValue() + 
									" deviceID=" + deviceID.getValue() + " eHighBit=" + ActiveSyncConstants.eHighBit.BitToAddBit( bit ) + ", retrying transaction.");
						// Try again...
						count = UpdateRecordMappingSetTaggedOODEmail.execute(accountID.getValue(), deviceID.getValue(),
								ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
					} else {
						// Rethrow exception if it's not a deadlock...
						throw e;
					}
				}
			} else {
				try {
					// Same single deadlock retry as for emails, with the non-email statement.
					count = UpdateRecordMappingSetTaggedOOD.execute(accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
				} catch (PersistenceException e) {
					if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForSyncML", 1385, 0, 
									"Deadlock detected when executing UpdateRecordMappingSetTaggedOOD with accountID=" + accountID.getValue() + 
									" deviceID=" + deviceID.getValue() + " eHighBit=" + ActiveSyncConstants.eHighBit.BitToAddBit( bit ) + ", retrying transaction.");
						// Try again...
						count = UpdateRecordMappingSetTaggedOOD.execute(accountID.getValue(), deviceID.getValue(),
								ActiveSyncConstants.eHighBit.BitToAddBit( bit ));
					} else {
						// Rethrow exception if it's not a deadlock...
						throw e;
					}
				}
			}
		}
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","deleteTaggedRecordMappingsWithBitForSyncML",1399, 0,
				"accountID=" + accountID,"devid=" + deviceID,"infoTypeID=" + infoTypeID, "count=" + count);
		// Returns 0 when nothing was tagged, otherwise the update's row count.
		return count;
	}

	public boolean updateSyncTime( TSSAccountID accountId, DeviceRecordID deviceRecordID, DeviceID deviceID,
			int rejectedByDeviceFilter , long typeID, boolean noAssert,
			boolean onlyOneDevice, boolean successfulDelete)
        throws PersistenceException
    {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1429,0,accountId,deviceID,deviceRecordID,rejectedByDeviceFilter);
		
        // Both ids are read once and reused by every statement below.
        long accId = accountId.getValue(), devId = deviceID.getValue();

        // A device record id may map to several gud records, for example one per type.
        SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accId,devId,deviceRecordID.getValue());
        
        // No mapping at all: nothing is written and false is returned.
        if (0 == rrs.length) {
        	if (XLog.isLoggable(XLog.FINEST))
        		XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1436,0,"DeviceRecordID does not map to Gud_Timestamp", deviceRecordID);
        	return false;
        }
        
        // find the gud timestamp that matches the requested type; a device record can map to records of several types
        long tsGudRecordID = 0;
        long logDel = 0;
                    
        // Picks the first mapped gud record whose type equals typeID; later matches are ignored.
        for(int i=0; i < rrs.length; i++) {
            SelectGUDbyIDAccount.ResultRow rr = SelectGUDbyIDAccount.getOneRow(accId,rrs[i].gudRecId);
		    if (rr != null && rr.tsTypeFieldId == typeID) {
                tsGudRecordID = rrs[i].gudRecId;
                logDel = rr.tsLogicalDel;
                break;
            }
        }
        
        // Mappings exist, but none of this type: false with nothing written.
        if (0 == tsGudRecordID) {
        if (XLog.isLoggable(XLog.FINE))
        	XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt","CoreDB","updateSyncTime",1456,0, "No mapping for device recordid=" + deviceRecordID+ ", type=" + typeID);

		return false;
	 } else 
		if(0 != logDel && successfulDelete){
			long count = DeleteRecordMappingByGUDRecordIDAndDevice.execute(accId, tsGudRecordID, devId );
			// With one device and a removed mapping the timestamp row is deleted too. Example: one
			// row deleted gives false; zero rows deleted gives true.
			if( onlyOneDevice && count > 0 ){
				return DeleteGudTimestampByID.execute(accId, tsGudRecordID) == 0;
			}else{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1471,0);
					
				// With other devices, or no mapping removed, the row stays for the other devices
				// and true is returned.
				return true;
			}
		}
		
        long count;
        
		// A record rejected by the device filter gets its own statement, and the count assertion
		// below is not applied to it.
		if (rejectedByDeviceFilter == 1) {		
			count = UpdateRecordMappingDeviceTimeSyncForRejectedRecord.execute(accId, tsGudRecordID, devId);
		} else {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1481,0,"updating mapping device time recid=" + deviceRecordID.getValue() + ";type=" + typeID);
			
			// A zero type id would not resolve to an SCA type in the check below.
			Assertion.t(typeID != 0, "typeID is 0");
			
			// Emails use their own sync-time statement.
			if (OreDB.fieldIdToScaType( new FieldID(typeID) ) == ActionConstants.FIELD_TYPE_EMAIL_ID)
				count = UpdateRecordMappingDeviceTimeSyncForEmail.execute( accId, tsGudRecordID, devId);
			else
				count = UpdateRecordMappingDeviceTimeSync.execute(accId, tsGudRecordID, devId);

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1491,0, "UpdateRecordMappingDeviceTimeSync:count=" + count);
			}
			
		    // When no mapping matched, the statement for filtered records is tried as a fallback.
		    if (0 == count) {
				count = UpdateRecordMappingDeviceTimeSyncForFilteredRecord.execute(accId, tsGudRecordID, devId);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1495,0,
							"UpdateRecordMappingDeviceTimeSyncForFilteredRecord:count=" + count );
				}
		    }		

			// A record changed again meanwhile is found by SelectVerifyRecordMapOOD and set out of
			// date after its sync time is written.
			if (0 != count) {
		        SelectVerifyRecordMapOOD.ResultRow r = SelectVerifyRecordMapOOD.getOneRow(accId,tsGudRecordID,devId);
				if (null != r ) UpdateRecordMappingForOutofDate.execute( accId, tsGudRecordID, devId );
		    }

			// With noAssert, zero updated rows is reported as false instead of failing the
			// assertion below.
			if (0 == count && noAssert) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1511, 0,
							"updateSyncTimestamp() had nothing to update  (accountid=" + accountId + ",deviceid=" + deviceID + ",recordid=" + deviceRecordID + ")");
				}
				return false;
			}
		
			// Outside the noAssert case exactly one mapping is expected.
			Assertion.t(count == 1, "update time sync count=" + count + " (accountid=" + accountId + ",deviceid=" + deviceID + ",recordid=" + deviceRecordID + ")" );
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateSyncTime",1519,0, "final count=" + count);
		}
		// Every path after the delete branch returns false; only the delete branch can return
		// true.
		return false;
	}

	public static void moveRecordFolder(ActionServerMgr actionMgr, SessionInfo sessionInfo, TSSAccountID acctId, String info, 
			FieldID infoID, String dstFolderLGUID, DeviceRecordID dstFolderDevRecordID, DeviceRecordID recordID, TSSDate date) throws Exception{
		// Routes through the session's CoreDB so the subclass implementation performs the move.
		sessionInfo.getCoreDB().moveRecordFolder2(actionMgr, sessionInfo, acctId, info, infoID, dstFolderLGUID, dstFolderDevRecordID, recordID, date);
	}

	abstract protected void moveRecordFolder2(ActionServerMgr actionMgr, SessionInfo sessionInfo,
		                           TSSAccountID acctId, String info, FieldID infoID, String dstFolderLGUID,DeviceRecordID dstFolderDevRecordID, DeviceRecordID recordID,
                TSSDate date) throws Exception;

	public static void updateDeviceSynchronizationTime( TSSAccountID accountID, DeviceID deviceID, String loginName, String devName ) throws PersistenceException
	{
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt","CoreDB","updateDeviceSynchronizationTime",1595,0,"accountID=" + accountID.getValue(),"deviceID=" + deviceID.getValue());
		// The sync time is taken in seconds from the database clock.
		long syncTime = Heartbeat.getInstance().databaseTimeSecs(); 
		// Returns the number of sync-timestamp rows updated; the assertion at the end expects
		// exactly one.
		int count =  UpdateSyncTimestampGudSyncTime.execute(syncTime, accountID.getValue(), deviceID.getValue());
		// The push listener is looked up by login and device name; without a listener only the
		// database rows are updated.
		Listener listener = ListenerStore.getInstance().getRecord( loginName, devName );
		if( null != listener ) {
			// The dirty bits are read before the sync time is set so the change can be detected.
			int existingDirtyBits = 	listener.getDirtyBits();
			// The listener takes milliseconds, so the seconds are scaled. Example: 1,700,000
			// seconds becomes 1,700,000,000 ms.
			listener.setLastSyncTime( syncTime * 1000 );
			// The last argument is true only when setting the sync time changed the listener's
			// dirty bits.
			PushServer.getInstance().setListener( listener, "updating last sync time", (existingDirtyBits != listener.getDirtyBits() ) );
		}
		// The admin database receives the time in seconds.
		UpdateTravelerDB.getInstance().updateLastSyncTime( loginName, devName, syncTime);
		// The message states that a count other than one comes from a user delete running while a
		// prime sync occurs.
		Assertion.t(count==1, "Deleteuser performed while PrimeSync occuring");
	}

    /**
     * Adapts a caller's list to the RetrieveObject interface so retrieval results land straight in
     * that list.
     */
    public static final class VectorRo extends RetrieveObject
    {
    	List<UserRecord> v;
    	
        /**
         * No other state is passed to the superclass; the caller's list itself is kept, not a copy
         * of it.
         */
        public VectorRo(List<UserRecord> _v) { super(null, null); v = _v; }
        
        /**
         * Accepts every record and always returns true.
         */
        public boolean addUserRec(UserRecord _userRec)
        {
			v.add(_userRec);
        	return true;
        }
        
        /**
         * The count is the size of the whole list, including entries the caller put there earlier.
         */
        public int getCount()
        { return v.size(); }
    }
    
    public final void retrieveRecords(TSSAccountID accountId,
			  DeviceID deviceId,   String _folder,   String _type,
			  DeviceRecordID searchDeviceRecordId,
			  RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup,
			  String searchLogin, boolean returnOrderByMod, SessionInfo sessionInfo)
    throws PersistenceException
	{
    	// The type name is resolved with getFieldID, which inserts a new field name the first time
    	// an unknown type is seen.
    	retrieveRecords(accountId, deviceId, _folder, CoreDB.getFieldID(_type), 
    			searchDeviceRecordId, rO, useSyncTime,retrieveBackup,searchLogin,returnOrderByMod, sessionInfo);
	}

	public final void retrieveRecords(TSSAccountID accountId,
			  DeviceID deviceId,   String _folder,  FieldID _type,
			  DeviceRecordID searchDeviceRecordId,
			  RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup,
			  String searchLogin, boolean returnOrderByMod, SessionInfo sessionInfo)
    throws PersistenceException
	{
    	// Retrieves without deletes and without a search list.
    	retrieveRecords(accountId,deviceId, _folder, _type, 
    			searchDeviceRecordId, rO, useSyncTime, retrieveBackup,
    			searchLogin,false, null,returnOrderByMod, sessionInfo);
	}

	/**
	 * Names a record by type id, folder id and device record id; handleSearchRecords runs one
	 * retrieval for each instance.
	 */
	public final static class RecordIdentification
	{
		/**
		 * Position of the record in the caller's request; it is carried along and not read in this
		 * class.
		 */
		public final int index;
		public final long typeId;
		public final long folderId;
		public final String recId;
		public RecordIdentification(long aTypeId, long aFolderId, String aRecId, int aIndex)
		{
			typeId = aTypeId;
			folderId = aFolderId;
			recId = aRecId;
			index = aIndex;
		}
	}	
	public void retrieveRecords(TSSAccountID accountId,
			  DeviceID deviceId,   String folder,  FieldID type,
			  DeviceRecordID searchDeviceRecordId,
			  RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup,
			  String searchLogin, boolean retrieveDeletes, RecordIdentification[] searchRecords, boolean returnOrderByMod,
			  SessionInfo sessionInfo)
    throws PersistenceException
    {
    	// Calls the abstract form with retrieveDeletes false, no search records and no luid device
    	// record id.
    	retrieveRecords(accountId,deviceId, folder, type, 
    			 searchDeviceRecordId, rO, useSyncTime, retrieveBackup,
    			 searchLogin, false, null, returnOrderByMod, sessionInfo, null);
    }

	/**
	 * Retrieves the device meta info record, logging any failure.
	 */
	public final void retrieveRecordsForDeviceMetaInfo(String user,
			TSSAccountID accountId, DeviceID deviceId, String folder, FieldID type,
			DeviceRecordID searchDeviceRecordId, RetrieveObject rO)
	 {
		// Every exception is logged at SEVERE and swallowed, so on failure rO simply receives
		// nothing.
		try {
			retrieveDeviceMetaInfo(user, accountId, deviceId, 
								   folder, type, searchDeviceRecordId, rO);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB",
					"retrieveRecordsForDeviceMetaInfo",1811,0,"CoreDB.retrieveRecords retrieving record for " + accountId.getValue()
							+ ";searchDeviceRecordId=" + searchDeviceRecordId, e);
		}
	}

	/**
	 * Used for anchor and devinf data
	 */
	private final void retrieveDeviceMetaInfo(String user, TSSAccountID accountId,
                                DeviceID deviceId, String folder, FieldID type,
                                DeviceRecordID searchDeviceRecordId, RetrieveObject rO)
        throws IOException, PersistenceException
    {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveDeviceMetaInfo",1828,0,"folder="+folder+",type="+type+",searchDeviceRecordId="+
							 searchDeviceRecordId+",deviceId="+deviceId);

		// Both ids are needed to find the anchor mapping.
		Assertion.isNotNull(deviceId);
		Assertion.isNotNull(searchDeviceRecordId);
		
		// The anchor record is the base; devinf data is attached to it below.
		UserRecord ur = retrieveAnchorsFromDB(accountId, deviceId, type, searchDeviceRecordId);
		
		// With no anchor record nothing is added to rO, even if devinf data exists.
		if (ur != null) {
			// Need to add DevInf data to the user record.
			ValuePair vpDevInf = UserCacheManager.getInstance().getDevInfRecord(user, deviceId);
			// A cached devinf value avoids the database lookup.
			if (vpDevInf != null) {
				ur.addValuePairs(vpDevInf);
			}
			else {
				// A cache miss reads the database, and a value found there is cached for the next
				// call.
				vpDevInf = retrieveDevInfFromDB(accountId, deviceId, type);
				if (vpDevInf != null) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveDeviceMetaInfo",1849,0, vpDevInf);
					}
					ur.addValuePairs(vpDevInf);
					UserCacheManager.getInstance().cacheDevInfRecord(user, deviceId, vpDevInf);					
				}
			}
		
			// rO receives at most one record per call.
			rO.addUserRec(ur);
		}
	}

	/** 
	 * Retrieve DevInf ValuePair from the DB.
	*/
	private ValuePair retrieveDevInfFromDB(TSSAccountID accountId, DeviceID deviceId,
			FieldID type) throws PersistenceException
	{

		// The devinf data always sits under the fixed device record id "SyncMLdevInf".
		SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accountId.getValue(), deviceId.getValue(), "SyncMLdevInf");

		if (rrs == null || rrs.length == 0) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveDevInfFromDB",1877,0,"No Records for Device Inf.");
			return null;
		}
                    
		// Mappings are tried in order until one yields usable data.
		for(SelectDeviceRecordToGudMapping.ResultRow rr : rrs) {
			List<SelectDevInfData.ResultRow> gs = SelectDevInfData.getArrayList(accountId.getValue(), rr.gudRecId, type.getValue());
			
			// A mapping with no gud data is an orphan; it is removed for this device and the next
			// mapping is tried.
			if (gs.isEmpty()) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveDevInfFromDB",1892,0,"Orphaned DevInf Record, remove this one, and continue with next");
				DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), rr.gudRecId, deviceId.getValue());
			} else {
				for(SelectDevInfData.ResultRow r : gs) {
					try {
						// Value layout: one version byte, an encoded int size, then the value pair
						// itself.
						byte[] value = OreDB.getBinaryRecord(accountId.getValue(),r.tsShortValue, rr.gudRecId);
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(value,0, value.length));
						byte version = in.readByte();
						int size = new SCAUtil.EncodedValue(in).intValue();
						// A size of 0 means no value pair, and the next row is tried.
						if (0 < size) 
							return new ValuePair(in,version);
					} catch (IOException e) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveDevInfFromDB",1914,0,e);
					}
				}
			}
		}
			                                                
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","retrieveDevInfFromDB",1919,0);
		// No mapping gave a usable value, so null is returned.
		return null;
	}

	private UserRecord retrieveAnchorsFromDB(TSSAccountID accountId, DeviceID deviceId,
			FieldID type, DeviceRecordID searchDeviceRecordId) 
	                throws PersistenceException 
	{
		SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accountId.getValue(),deviceId.getValue(),searchDeviceRecordId.getValue());

		// A null array and an empty array both mean there is no anchor record.
		if (rrs == null || (rrs != null && rrs.length == 0)) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveAnchorsFromDB",1946,0,"No Records for Device Inf.");
			return null;
		}
                    
		UserRecord ur = null;
		// i is advanced before each mapping is processed, so after the break it points just past
		// the mapping that was used.
		int i=0;
		while (i < rrs.length) {
			SelectDeviceRecordToGudMapping.ResultRow rr = rrs[i];
			i++;
			List<SelectDevInfAndAnchorsGudRecord.ResultRow> gs = SelectDevInfAndAnchorsGudRecord.getArrayList(accountId.getValue(), rr.gudRecId, type.getValue());
			
			// An orphan mapping is removed for this device and the next mapping is tried; the rows
			// already passed are not touched again by the loop below.
			if (gs.isEmpty()) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveAnchorsFromDB",1967,0,"Orphaned DevInf Record, remove this one, and continue with next");
				DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), rr.gudRecId, deviceId.getValue());
				continue;
			}
			// The first row that builds without error wins; a corrupted row is logged and the next
			// row is tried.
			for(SelectDevInfAndAnchorsGudRecord.ResultRow r : gs) {
				try {
					GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
					FieldID rFolder = new FieldID(r.tsFolderFieldId);
					byte[] value = null;
					// A logically deleted record is returned with a null value.
					if (!isLogicalDel(r.tsLogicalDel))
						value = OreDB.getBinaryRecord(accountId.getValue(),r.tsShortValue, r.tsGudRecordId);
					TSSDate modTimeInDevice = new TSSDate(r.tsModTimeInDevice);
					TSSDate modTimeInGud = new TSSDate(r.tsModTimeInGud);
					// The anchor record is returned with a zero device sync time.
					TSSDate timeSyncInDevice = new TSSDate(0);
					DeviceRecordID did = new DeviceRecordID(searchDeviceRecordId.getValue());
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveAnchorsFromDB",1987,0,"gid="+gid+", did="+
							did);
					}
					GUDRecordID folderGudRecordID = new GUDRecordID(r.tsFolderGudRecordId);
					ur = new UserRecord(gid, modTimeInDevice, 
								modTimeInGud, isLogicalDel(r.tsLogicalDel), timeSyncInDevice, 
						        did, 
						        value, rFolder, type, accountId, folderGudRecordID, null);
					break;
				} catch (RecordCorruptedException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveAnchorsFromDB",1997,0,e);
				}
			}
			// The outer loop ends after the first mapping that has gud rows, even if every row
			// failed to build and ur is still null.
			break;
		}
		
		// remove the remaining duplicate mappings
		for(int j=i; j < rrs.length; j++) {
			long gudRecId = rrs[j].gudRecId;
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB", "retrieveAnchorsFromDB",2010,0,"Removing dup:" + gudRecId);
			DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId.getValue(), gudRecId, deviceId.getValue());
			DeleteGudTimestampByID.execute(accountId.getValue(), gudRecId);
			DeleteGudRecordExById.execute(accountId.getValue(), gudRecId);							
		}
		return ur;
	}
	
	protected void handleSearchRecords(TSSAccountID accountId, DeviceID deviceId,
			RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup,
			String searchLogin, boolean retrieveDeletes,
			RecordIdentification[] searchRecords, SessionInfo pinfo)
			throws PersistenceException 
	{
		// One retrieval per identification, all feeding the same rO; the folder id is turned back
		// into a name, and no nested search list is passed.
		for (RecordIdentification ri : searchRecords) {
			retrieveRecords(accountId,deviceId, OreDB.fieldIDToFieldName(new FieldID(ri.folderId)), new FieldID(ri.typeId),
					new DeviceRecordID(ri.recId), rO, useSyncTime, retrieveBackup, searchLogin,
					retrieveDeletes, null, false, pinfo);
		}
	}
	
	/** Get the byte[] result needed by addUserRec, saveToGud */ 
	static protected final byte[] getSerializeForGud(List<ValuePair> values, FieldID f)
	{
		// The type is classified by its SCA type, not by its field id.
		int scatype = OreDB.fieldIdToScaType( f );
		// For these types the server keeps no value of its own, so a single space is stored, which
		// always fits in the short value column.
		if (scatype == ActionConstants.FIELD_TYPE_EMAIL_ID || scatype == ActionConstants.FIELD_TYPE_FOLDER_ID || scatype == ActionConstants.FIELD_TYPE_CONTACT_ID || scatype == ActionConstants.FIELD_TYPE_NOTE_ID ||
		    scatype == ActionConstants.FIELD_TYPE_TASK_ID || scatype == ActionConstants.FIELD_TYPE_EVENT_ID)
			return " ".getBytes();
		return UserRecord.serializeForGUD(values);
	}
    
    private static void updateUserRec(TSSAccountID accountID, DeviceID deviceID,
            GUDRecordID gudRecID, DeviceRecordID deviceRecID,
            TSSDate modTimeInDevice, TSSDate modTimeInGud, TSSDate mappingTime,
            int hashcode, List<ValuePair> values,
            List<String[]>optionValues, FieldID typeFieldID, FieldID folderFieldID,
            SessionInfo sessionInfo, boolean anythingChanged, 
            boolean deleteFlag, UserRecord oldRecord,long[] gudCaches, GUDRecordID folderGUDRecordID)
        throws PersistenceException
    {
		// Starts true so that when nothing changed, the device meta info check below still lets
		// updateMap run.
		boolean inserted=true;

        // Unchanged records skip the database write and only have their mapping refreshed.
        if (anythingChanged)
			inserted = saveMetaInfoToDatabase(sessionInfo.getLoginName(), accountID,deviceID,gudRecID,modTimeInDevice,modTimeInGud,hashcode,
							values,optionValues,typeFieldID,folderFieldID,sessionInfo, deleteFlag, oldRecord, gudCaches, 
							folderGUDRecordID);
        // Non-folder records always write change data 0.
        int changeData = 0;
        // Update change data to mark that this folder has changed for sync
        if(OreDB.fieldIdToScaType(typeFieldID) == ActionConstants.FIELD_TYPE_FOLDER_ID){
        	// -1 stands for no role field; the last matching field in the list wins for both
        	// values, because the loop does not stop early.
        	int role = -1;
        	for( Iterator<ValuePair> it =  values.iterator(); it.hasNext(); ) {
        		ValuePair vp = it.next();
        		if("!Folder_Selected".equals(vp.getSCAFieldValue())){
        			changeData = vp.getValue().toInt();
        		}else if("!Folder_Role".equals(vp.getSCAFieldValue())) {
        			role=vp.getValue().toInt(); 
        		}

        	}
        	// selected folders, except those with role 4, 1 or 2, get their emails re-evaluated against the filter
        	if(changeData == 3 &&  role != 4 && role!=1 && role!=2){
	    		// Runs the email filter over every email in this folder for this device.
	    		FilterNode filterNode = sessionInfo.getFilterNode("EMail", true);
	    		FieldID emailFieldID  =  CoreDB.getFieldID("EMail");
	    		CoreEngine.iterateThroughAllRecordsInFolderForFilter(deviceID,sessionInfo,emailFieldID,filterNode,gudRecID.getValue());
        	}
        }
        // updateMap is skipped only for a device meta info record whose save updated an existing
        // row rather than inserting one.
        if(!(OreDB.fieldIdToScaType( typeFieldID ) == ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID && !inserted))
        	updateMap(gudRecID, deviceID, deviceRecID, mappingTime, accountID, 
			  		  sessionInfo, changeData, typeFieldID.getValue(), folderGUDRecordID.getValue());
        else if(XLog.isLoggable(XLog.FINEST)){
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateUserRec",2183,0,"skip updateMap for dev inf update.");
        }

    }

	private static boolean saveMetaInfoToDatabase(String user, TSSAccountID accountID, DeviceID deviceID,
			GUDRecordID gudRecID, TSSDate modTimeInDevice, TSSDate modTimeInGud, int hashcode,
			List<ValuePair> myValues, List<String[]> options, FieldID typeFieldID, FieldID folderFieldID,
			SessionInfo sessionInfo, boolean deleteFlag, UserRecord oldRecord, long[] gudCaches, 
			GUDRecordID folderGUDRecordID) throws PersistenceException
	{
		// True when either save inserted a new timestamp row rather than updating one.
		boolean dbUpdated = false;
		try {
			for( Iterator<ValuePair> it =  myValues.iterator(); it.hasNext(); ) {
				ValuePair devInf = it.next();
				// Only the first devinf value is split off; it is cached and saved alone under the
				// device's devinf gud record.
				if (devInf.getSCAFieldValue().equals("!syncml-devinf10")) {
					UserCacheManager.getInstance().cacheDevInfRecord(user, deviceID, devInf);
					List<ValuePair> onlydevinf = new LinkedList<ValuePair>();
					onlydevinf.add(devInf);
					GUDRecordID devInfGudRec = getDevInfGudRec(accountID, deviceID);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveMetaInfoToDatabase",2243,0,"Saving DeviceInfo separately: " + devInfGudRec);
					}
					dbUpdated |= saveToGud(accountID, devInfGudRec, modTimeInDevice, modTimeInGud, hashcode, onlydevinf, options, typeFieldID, folderFieldID, sessionInfo, deleteFlag, oldRecord, gudCaches, folderGUDRecordID);
					// The value is removed from the caller's list, so the caller sees the list
					// without it afterward.
					it.remove();
					break;
				}
			}
			// When the devinf value was the only entry, no second save runs.
			if (!myValues.isEmpty()) {
				dbUpdated |= saveToGud(accountID, gudRecID, modTimeInDevice, modTimeInGud, hashcode, myValues, options, typeFieldID, folderFieldID, sessionInfo, deleteFlag, oldRecord, gudCaches, folderGUDRecordID);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveMetaInfoToDatabase",2258,0,dbUpdated,myValues);
			return dbUpdated;
		} catch (DBConnectionsAllUsedException ex) {
			// Connection exhaustion is logged at INFO only and rethrown; other persistence
			// failures are logged at SEVERE and rethrown.
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveMetaInfoToDatabase",2263,0,ex);
			throw ex;
		} catch (PersistenceException ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveMetaInfoToDatabase",2268,0,ex);
			throw ex;
		}
	}
	
	private static GUDRecordID getDevInfGudRec(TSSAccountID accountId,
			DeviceID deviceId) throws PersistenceException 
			{
		SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accountId.getValue(), deviceId.getValue(), "SyncMLdevInf");

		long gudRecordId;
		
		// An existing devinf mapping is reused, the first one if there are several.
		if(rrs != null && rrs.length > 0) {
			gudRecordId = rrs[0].gudRecId;                                     
		} else {
			gudRecordId = ServerUIDManager.getUID(); // no devinf record, create a new ts_record_mapping entry
			// Only the mapping is created, with type and folder 0; saveToGud finds no timestamp
			// row to update and inserts one.
			InsertRecordMapping.execute(accountId.getValue(), 
  		 		gudRecordId, 
   		 		deviceId.getValue(), 
			    "SyncMLdevInf", 
   		 		0L,
   		 		0L,
                           null,
			    0,
			    0L,
			    0L);
		}                                                     
		return new GUDRecordID(gudRecordId);
	}
		
	private static boolean saveToGud(TSSAccountID accountID, GUDRecordID gudRecID, TSSDate modTimeInDevice,
					TSSDate modTimeInGud, int hashcode, List<ValuePair> values,
					List<String[]> options, FieldID typeFieldID, FieldID folderFieldID,
					SessionInfo sessionInfo, boolean deleteFlag, UserRecord oldRecord, 
					long[] gudCaches, GUDRecordID folderGUDRecordID) 
			throws PersistenceException 
			{
		// The serialized length decides between the short value column and overflow chunks.
		byte[] value = getSerializeForGud(values,typeFieldID );
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveToGud",2329,0,"Saving value with length " + value.length + " based on " +
					(null == values ? -1 : values.size()) + " values.  gudRecID=" +gudRecID.getValue()
					+ ", gudTime=" + modTimeInGud.getTime() + ", and deviceTime=" + modTimeInDevice.getTime());
		}
		// An update is tried first, through the session's CoreDB so a subclass override applies;
		// long values pass null for the short value.
		int up = sessionInfo.getCoreDB().updateGudTimestamp(accountID, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice, 0L, 0, hashcode, value.length <= SHORT_VALUE_MAX ? value : null, gudRecID.getValue(), values, options, sessionInfo, deleteFlag, oldRecord, gudCaches, folderGUDRecordID.getValue());
		boolean inserted;
		// No row updated means no row exists yet, so one is inserted with zero caches and a
		// throwaway forceDelete array.
		if (up <= 0) {
			sessionInfo.getCoreDB().insertGudTimestamp(accountID, gudRecID.getValue(), typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice, 0, value.length<=SHORT_VALUE_MAX, value, hashcode, sessionInfo, values, options, new long[]{0,0,0}, folderGUDRecordID.getValue(), new boolean[1]);
			inserted = true;
		} else {
			inserted = false;
		}
		// A long value has its old chunks removed before the new chunks are written, so stale
		// chunks cannot remain when the value shrinks.
		if (value.length > SHORT_VALUE_MAX) {
			DeleteGudRecordExById.execute(accountID.getValue(), gudRecID.getValue());
			insertGudEx(gudRecID.getValue(), accountID.getValue(), value);
		} else if (value.length == 0) {
			DeleteGudRecordExById.execute(accountID.getValue(), gudRecID.getValue());
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CoreDB", "saveToGud",2365,0,"inserted=" + inserted);
		// True only when a new timestamp row was inserted.
		return inserted;
	}    

	public final void updateInteraUserRec(TSSAccountID owner, GUDRecordID gudRecID, DeviceID deviceID,
			DeviceRecordID deviceRecID, TSSDate modTimeInDevice, TSSDate modTimeInGud, TSSDate mappingTime, 
			int hashcode, List<ValuePair> myValues,
			List<String[]> options, FieldID typeFieldID, FieldID folderFieldID,
			boolean deleteFlag, SessionInfo sessionInfo, boolean anythingChanged, 
			UserRecord oldRecord, long[] gudCaches, GUDRecordID folderGudRecID) throws PersistenceException
	{
		// Device preference records keep only the fields stickDevicePreference allows before
		// anything is saved.
		if (OreDB.fieldIdToScaType(typeFieldID) == ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateInteraUserRec",2418,0,"deviceRecID=" + deviceRecID);
			}
			myValues = stickDevicePreference( myValues );
		}
		
		updateUserRec(owner,deviceID,gudRecID,deviceRecID, modTimeInDevice, modTimeInGud, mappingTime,
							   hashcode,myValues,options,typeFieldID, folderFieldID,
							   sessionInfo, anythingChanged, deleteFlag, oldRecord, gudCaches, folderGudRecID);
	}

	public final GUDRecordID insertInteraUserRec(TSSAccountID accountID, DeviceID deviceID, DeviceRecordID deviceRecID, 
			TSSDate modTimeInDevice, TSSDate modTimeInGud, TSSDate mappingTime, 
			int hashcode, List<ValuePair> myValues,
			List<String[]> options, FieldID typeFieldID, FieldID folderFieldID,
			SessionInfo sessionInfo, GUDRecordID folderGudRecordID, long[] gudCaches, ActionRecord ao, boolean[] forceDelete)
			throws PersistenceException
	{
        // Same filtering as on update, so inserted and updated preferences hold the same fields.
        if(OreDB.fieldIdToScaType(typeFieldID) == ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID){
        	if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "insertInteraUserRec",2467,0,"deviceRecID=" + deviceRecID);	
        	}
        	myValues = stickDevicePreference( myValues );
        }
        
        long gudId;
        
        // device preference records use the device id as their gud record id
        if(OreDB.fieldIdToScaType(typeFieldID) == ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID)
        	gudId = deviceID.getValue();
        else
        	gudId = ServerUIDManager.getUID();
       
        // createPreferences is false, so addUserRec writes the device mapping unless the session
        // skips the insert.
        return addUserRec(gudId, accountID, deviceID, false, deviceRecID, modTimeInDevice, modTimeInGud, mappingTime, 
						   hashcode, myValues, options, typeFieldID, folderFieldID, sessionInfo,folderGudRecordID,
						   gudCaches, forceDelete, ao);
	}  
	

    /** Keep only the !syncml fields, the fields ending in "Old" and !DEVNAME of a device preference. */
    private List<ValuePair> stickDevicePreference( List<ValuePair> values ) {
        // The filtered values go into a new list in their original order; the caller's list is not
        // changed.
        List<ValuePair> out = new ArrayList<ValuePair>();
        Iterator<ValuePair> i = values.iterator();
        while (i.hasNext()) {
        	ValuePair vp = i.next();
        	String field = vp.getSCAFieldValue();
        	// Example: "!syncmlDevId", "NameOld" and "!DEVNAME" are kept, while "Name" is dropped.
        	if (field.startsWith("!syncml") ||
        	    field.endsWith("Old") ||
        		field.equals("!DEVNAME"))
        		{
        		if (XLog.isLoggable(XLog.FINEST))
        			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "stickDevicePreference",2505,0,"1 adding !syncml field " + field + " maps to " + vp.getValue());
        		out.add(vp);
        	}
        }
        return out;
    }


    /**
     * Delete a user record.
     * @throws PersistenceException 
     */
    public final static void deleteInteraUserRec(TSSAccountID accountID, GUDRecordID gudID,
                                   TSSDate modTimeInDevice, TSSDate modTimeInGud,
                                   FieldID typeFieldID, FieldID folderFieldID, String oldFolderName, DeviceID deviceID, SessionInfo sessionInfo,int depth)
        throws PersistenceException
	{
        // Public entry point for the private delete, passing every argument unchanged.
        deleteUserRec(accountID, gudID, modTimeInDevice, modTimeInGud, typeFieldID,  folderFieldID, oldFolderName, deviceID, sessionInfo, depth);
    }

	/**
	 * Tags the record mappings of all records of a type for a device: logically deleted records lose their
	 * mapping, the others are tagged according to the filter result.
	 */
    public static final int tagRecordMappings(TSSAccountID accountID,DeviceID deviceID, FieldID typeFieldID,
			   SessionInfo sessionInfo, String infoTypeString, int highBit)
        throws PersistenceException
    {   
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt","CoreDB","tagRecordMappings",2549,0,"acct=" + accountID,"deviceID=" + deviceID, "typeFieldID=" + typeFieldID);
		// The start time is used only for the elapsed time in the exit log.
		long timeStart = System.currentTimeMillis();
		// The filter and the bit lookups use the SCA type id, not the field id.
		int infoTypeSCAID = OreDB.fieldIdToScaType(typeFieldID);
		// select all records of the desired type
		GudSelect gs = new GudSelect();
		// Selects every gud row of this type for the account, whatever device or folder it belongs
		// to.
		gs.select(491842L);
		gs.whereAccountId(accountID.getValue());
		gs.whereTypeFieldId(typeFieldID.getValue());
		// Index hint for the Derby database.
		gs.useIndexForTable(0, "@derbyconstraintgs(PK_TS_GUD_TSTAMP)");
		gs.execute();
		Calendar cal = sessionInfo.getCalendar();
		
		int count = 0;
		// The filter node is cleaned before each evaluation, since one node is reused for all
		// rows.
		FilterNode filterNode = sessionInfo.getFilterNode(infoTypeString, true);
		
		// Holds the gud record ids waiting to be tagged, keyed by bit value; each list is flushed
		// every 100 ids and the rest at the end.
		Map<Integer, List<Long>> mapForUpdateRecordMappingTagRecordClearMapping = new HashMap<Integer, List<Long>>();

		try {
		BEGIN_TRANS:
		{
		// Work is committed in batches, with a new transaction started after each commit.
		TransactionManager.startTransaction();
		
		long recCount = 0;
		GudSelect.ResultRow rr;
		int itCount=0;
		// The device name is used by the filter evaluation.
		String deviceName = UserCacheManager.getInstance().getDeviceNameCached (sessionInfo.getLoginName(),sessionInfo.getAccountIDLong(), deviceID.getValue());
		while( (rr = gs.nextRow() ) != null) {
			// Every N rows, where N comes from configuration, the thread is checked; an unbound
			// thread stops the loop, and the flush below is skipped, but what was done is still
			// committed.
			if( ++recCount % Configuration.NTS_DB_ITEM_DS_UNBOUND_CHECK.getLong() == 0 ){
				if( ThreadPool.getInstance().isThreadUnbound() )//CHECK FOR THREAD UNBOUND ERROR
					break;
			}

			// A logically deleted record loses this device's mapping, and the timestamp cleanup
			// runs only when a mapping was removed.
			if (rr.tsLogicalDel != 0) {
				// itCount counts statements issued, so the commit interval below follows database
				// work rather than rows read.
				itCount++;
				int clearCount = DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountID.getValue(),
						rr.tsGudRecordId, deviceID.getValue());
				if (clearCount > 0) {
					itCount++;
					CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountID.getValue(), rr.tsGudRecordId);
				}
			} else {
				// Resets state left from the previous row's evaluation.
				if (filterNode != null) filterNode.clean();
				EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo,deviceName,infoTypeSCAID, filterNode, rr, cal);
				// With a positive highBit, records the filter answers without isResp get their
				// mapping rewritten directly, and all others are queued to be tagged with highBit.
				if(highBit > 0){
					if (val != null && !val.isResp()) {
						itCount++;
						// The mapping's sync time becomes the record's device modification time,
						// its device record id is cleared, and change data is 1 for email and 0
						// for other types.
						count += UpdateRecordMapping.execute(rr.tsModTimeInDevice, null, 0, 0,( ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeSCAID ) ? 1 : 0, rr.tsFolderGudRecordId,
		                        accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
					} else { // item is not needed on the phone
						List<Long> listPerBit = mapForUpdateRecordMappingTagRecordClearMapping.get(highBit);
						if(null == listPerBit){
							listPerBit = new ArrayList<Long>();
							mapForUpdateRecordMappingTagRecordClearMapping.put(highBit, listPerBit);
						}
						listPerBit.add(Long.valueOf(rr.tsGudRecordId));
						// Exactly 100 ids flush through the 100-argument statement and the list
						// starts over, so a list never holds 100 ids at the end.
						if( 100 == listPerBit.size() ) {
							int index = 0;
							itCount++;
							count += UpdateRecordMappingTagRecordClearMapping_100.execute( highBit, accountID.getValue(), deviceID.getValue(), 
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
									 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++)
							);
							listPerBit.clear();
						}
					}
				} else {
					// With no positive highBit the bit comes from the type: its add bit, or its
					// change bit for records the filter answers without isResp.
					int addBit = ActiveSyncConstants.eHighBit.infoIDToAddHighBit( infoTypeSCAID ).toInt();
					int bitKey = ( (val != null && !val.isResp()) ? ActiveSyncConstants.eHighBit.BitToChangeBit( addBit ) : addBit );
					
					List<Long> listPerBit = mapForUpdateRecordMappingTagRecordClearMapping.get(bitKey);
					if(null == listPerBit){
						listPerBit = new ArrayList<Long>();
						mapForUpdateRecordMappingTagRecordClearMapping.put(bitKey, listPerBit);
					}
					
					listPerBit.add(Long.valueOf(rr.tsGudRecordId));
					// Same 100-id flush as above, under the chosen bit.
					if ( 100 == listPerBit.size() ) {
						int index = 0;
						itCount++;
						count += UpdateRecordMappingTagRecordClearMapping_100.execute( bitKey, accountID.getValue(), deviceID.getValue(), 
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
								 listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++)
						);
						listPerBit.clear();
					}
				}
			}
			// Commits every DB_ITEM_BATCH statements while more rows remain; itCount can grow by
			// two for one row, so some multiples are passed over.
			if ( gs.hasNext() && (itCount % CoreEngine.DB_ITEM_BATCH) == 0) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
		
		// flush the remaining tagged records in batches of 25, 10 and single records
		if ( !ThreadPool.getInstance().isThreadUnbound() ) {
			Iterator<Map.Entry<Integer, List<Long>>> iter = mapForUpdateRecordMappingTagRecordClearMapping.entrySet().iterator();
			for ( ; iter.hasNext(); ) {
				Map.Entry<Integer, List<Long>> entry = iter.next();
				int bit = entry.getKey();
				List<Long> listPerBit = entry.getValue();
				int indexOffset;
				int index;
				// Leftovers are flushed in groups of 25, then 10, then one by one. Example: 37 ids
				// give one 25-group (offset 25), one 10-group (offset 35) and two single updates.
				for ( indexOffset = 0; (indexOffset + 25) <= listPerBit.size(); indexOffset += 25 ){
					index = indexOffset;
					count += UpdateRecordMappingTagRecordClearMapping_25.execute(bit, accountID.getValue(), deviceID.getValue(), 
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++)
							);
				}
				for ( ; (indexOffset + 10) <= listPerBit.size(); indexOffset += 10 ){
					index = indexOffset;
					count += UpdateRecordMappingTagRecordClearMapping_10.execute(bit, accountID.getValue(), deviceID.getValue(),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++), listPerBit.get(index++),
							listPerBit.get(index++), listPerBit.get(index++)
							);
				}
				// Singles start where the 10-groups stopped.
				for (int i = indexOffset; i < listPerBit.size(); i++){
					count += UpdateRecordMappingTagRecordClearMapping.execute(bit, accountID.getValue(), deviceID.getValue(), listPerBit.get(i));
				}
			}
		}
		
		// Final commit, which also covers an early stop for an unbound thread.
		TransactionManager.commitTransaction();
		} // BEGIN_TRANS
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "tagRecordMappings",2794,0,e);
		} finally {
			// Runs on every exit, including after the final commit.
			TransactionManager.rollbackTransaction();
		}

		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","tagRecordMappings",2801, 0, "acct=" + accountID,"deviceID=" + deviceID, "typeFieldID=" + typeFieldID, "count=" + count,  "Elapsed time: "+ (System.currentTimeMillis() - timeStart) +"ms");


		return count;
	}    

	/**
	 * Remaps the device record ids of a device from oldDeviceRecordID to newDeviceRecordID; an empty new id
	 * is stored as null.
	 */
    public static int remapDeviceRecordIDs(TSSAccountID accountID,
                                    DeviceID deviceID,
                                    DeviceRecordID newDeviceRecordID,
                                    DeviceRecordID oldDeviceRecordID,
                                    FieldID infoTypeID, boolean setOOD)
        throws PersistenceException
    {
        // With setOOD, the remap covers all of the device's records with the old id and sets them
        // out of date; without it, only records of infoTypeID are remapped.
        if (setOOD) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt","CoreDB","remapDeviceRecordIDs",2832, 0, String.format("remapping device records from %s to %s and setting OOD", oldDeviceRecordID, newDeviceRecordID));
            // An empty new id is stored as null rather than as an empty string.
            if (newDeviceRecordID.toString().length() > 0)
                return UpdateDeviceRecordIDsOldtoNewAndOOD.execute(newDeviceRecordID.toString(), accountID.getValue(), deviceID.getValue(), oldDeviceRecordID.toString());
            return UpdateDeviceRecordIDsOldtoNewAndOOD.execute(null, accountID.getValue(), deviceID.getValue(), oldDeviceRecordID.toString());
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt","CoreDB","remapDeviceRecordIDs",2844, 0, String.format("remapping device records from %s to %s and setting OOD", oldDeviceRecordID, newDeviceRecordID));
        // Same null rule for the remap by type.
        if (newDeviceRecordID.toString().length() > 0)
            return UpdateDeviceRecordIDsOldtoNewByTypeID.execute(newDeviceRecordID.toString(), accountID.getValue(), deviceID.getValue(), oldDeviceRecordID.toString(), infoTypeID.getValue());
        return UpdateDeviceRecordIDsOldtoNewByTypeID.execute(null, accountID.getValue(), deviceID.getValue(), oldDeviceRecordID.toString(), infoTypeID.getValue());
    }

    /**
     * If no entry already exists in the DB for the field type, this functions attempts to write it. Regardless
     * of write success the OreDB caches are updated.
     * 
     * @return FieldID
     * @throws PersistenceException
     */
    public static FieldID getFieldID( final String fieldName ) throws PersistenceException {
        // A name already in the OreDB cache is returned without touching the database.
        FieldID fieldId = OreDB.fieldNameToFieldID(fieldName);
        if ( fieldId != null ) {
			return fieldId;
		}

        // A null or empty name is rejected before an id is reserved.
        Assertion.t(fieldName != null && fieldName.length() > 0, "empty field name not allowed");

    	// The id is reserved before the insert; if the insert does not succeed, the id is not
    	// used.
    	long id = ServerUIDManager.getUID();
    	TransactionManager.runInTransaction( new Runnable() {
			public void run() {
    			try {
    				// The insert runs in its own transaction with a duplicate-record filter; the
    				// cache is updated only when exactly one row was inserted.
    				int value = InsertFieldName.execute( id, fieldName, new DuplicateRecordExceptionFilter() );
    				if (1 == value)
    					OreDB.updateFieldCache( new FieldID(id),fieldName );
    			} catch (DBConnectionsAllUsedException e) {
    				// Failures are logged and not rethrown; the cache lookup below decides the
    				// result.
    				if (XLog.isLoggable(XLog.INFO))
    					XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "run",2894,0,e);
    			} catch (PersistenceException e) {
    				if (XLog.isLoggable(XLog.SEVERE))
    					XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "run",2898,0,e);
    			}
    			
			} },false); 
   			// The name is read back from the cache, so a name added to the cache elsewhere is
   			// still found; a name not in the cache fails the assertion.
   			fieldId = OreDB.fieldNameToFieldID( fieldName );
        	Assertion.isNotNull(fieldId, fieldName );
        	return fieldId;
    }


	/**
	 * Construct a user record from a gud row for duplicate checking.
	*/
    public UserRecord getDuplicateCandidate(GudSelect.ResultRow r, FieldID type, FieldID folder, TSSAccountID effectiveAccountID, 
   		 SessionInfo sessionInfo)
   	throws RecordCorruptedException, PersistenceException
    {
		// Builds the same shape of candidate as getDuplicateKeyRec, but from an existing row and
		// with the folder gud record filled in.
		TSSDate modTimeInDevice = new TSSDate( r.tsModTimeInDevice );
		TSSDate modTimeInGud = new TSSDate( r.tsModTimeInGud );
		GUDRecordID gudRecordID = new GUDRecordID(r.tsGudRecordId);
		// The gud record id doubles as the device record id, and the record is marked not deleted
		// with a zero sync time.
		UserRecord ur = 
			new UserRecord(gudRecordID,modTimeInDevice,modTimeInGud,
			              false, TSSDate.TSSDATE0,
			              new DeviceRecordID(r.tsGudRecordId), 
			              OreDB.getBinaryRecord(effectiveAccountID.getValue(),r.tsShortValue, r.tsGudRecordId),
			              folder, type, effectiveAccountID,
			              new GUDRecordID(r.tsFolderGudRecordId),null) ;

		return ur;
    }

	public boolean handleRetrievePreference(ActionMgr actionMgr,SessionInfo sessionInfo,
			String type) 
    {
        ActionObject ao;
        // Only the two preference type names are handled; any other type returns false and nothing
        // is queued.
        if (type.equals("Preference"))
        {
        	ao = sessionInfo.getPreferenceForExternalAccountsOtherwiseNull().getActionObject();
        }
        else if (type.equals("Devicepreference"))
        {
        	ao = sessionInfo.getUpdateDevicePreference().getActionObject();
        }
        else {
        	return false;
        }
        // The type change below is made on the result of copy(); the assertion requires the stored
        // action to be an update.
        ao = ao.copy();
        Assertion.t(ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD, "actionType is not update");
        // The preference is sent to the device as an insert.
        ao.setActionType(ActionConstants.ACTION_INSERT_RECORD);
		actionMgr.add(ao);
        // The preference action is followed by an ActionLastRecordSent in the queue.
        actionMgr.add(new ActionLastRecordSent());
        return true;
    }

    /**
    * Return the hashcode for a record for use in duplicate checking.
    */
	protected static int makeHashcode(UserRecord ur) {
		// The hash covers the record's values mapped by SCA attribute, for the record's SCA type.
		int type = ValuePair.gudFieldIDToSCAIDforType( ur.getInfoTypeID());
		Map<String /*SCA Attribute*/, RawValue /*Value*/>map = UpdateRecord.userRecordToMap(ur);
		try {
			return DuplicateChecker.makeHashcode(type, map);
		} catch (DuplicateChecker.NoDuplicateMergingException e) {
			// A type excluded from duplicate merging gets hashcode 0.
			return 0;
		}
	}

	public static final void commit(SessionInfo sessionInfo)
    {
	    // Runs the commit of the session's CoreDB.
	    sessionInfo.getCoreDB().commit();
    }

	protected abstract void commit();

	public static void rollback(SessionInfo sessionInfo)
    {
	    sessionInfo.getCoreDB().commit();
    }

	public abstract void retrieveFullRecords(Collection<SelectFullItemRecordInfo.ResultRow> collection,
				RetrieveObject rO, FieldID _type,
				FieldID _folderID, SessionInfo sessionInfo) throws PersistenceException;
	
	/**
	 * Read by deleteUserRec and updateMap; updateMap takes a record out of the set with
	 * removeGudRecordIDOutOfDate once its mapping is written.
	 */
	protected abstract boolean isGudRecordIDOutOfDate(GUDRecordID gudRecordID);
	
	public abstract boolean alertSync( String userName,String deviceName, SessionInfo sessionInfo) throws PersistenceException;
	public abstract boolean pollAlertedSync( String userName,String deviceName, int shift, SessionInfo sessionInfo );

	// Any value other than 0 means logically deleted.
	public static boolean isLogicalDel( int aTsLogicalDel) {
		return ( 0 != aTsLogicalDel );
	}

	protected boolean getDoGetUpdates(SessionInfo pinfo) {
		// Updates are fetched on every prime sync, and on other syncs only when the configuration
		// flag is set.
		return pinfo.isPrimeSync() || Configuration.NTS_TSS_GETUPDATES_ON_SYNC.getBoolean();
	}

	protected static boolean isChangeTrue(int mChange) {
		// Only the value 1 counts as a change; any other value, including 2, is false.
		return (1 == mChange);
	}
	
	/**
	 * Resolves the tagged record mappings of a type for a device after a sync: deleted records lose their mapping,
	 * records changed again are set out of date and the add/change tags are cleared.
	 */
	public static int clearTaggedRecordMappings(TSSAccountID accountID, DeviceID deviceID,
												int infoTypeID, int highBit, SessionInfo sessionInfo)
        throws PersistenceException
    {		
		// infoTypeID is an SCA type id, converted here to the field id the queries use.
		FieldID typeID = OreDB.scaTypeToFieldId(infoTypeID);
		int deleteCount = 0;
		int insertCount   = 0;
		int changeCount  = 0;
		int otherCount = 0;
		// If more than one device, lock rows for other devices to prevent deadlock
		if (sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1)
			RowLockLogicalDeletedTaggedPIMRecords.execute(accountID.getValue(), typeID.getValue(), deviceID.getValue(),
				ActiveSyncConstants.eHighBit.BitToChangeBit(highBit));

		// Selects the mappings of this type for the device that carry the tag bits derived from
		// the change bit of highBit.
		SelectTaggedPIMRecords gs = new SelectTaggedPIMRecords(accountID.getValue(), deviceID.getValue(), ActiveSyncConstants.eHighBit.BitToChangeBit(highBit), typeID.getValue() );
		gs.execute();
		
		for ( SelectTaggedPIMRecords.ResultRow rr = gs.nextRow(); rr != null; rr = gs.nextRow() ) {
			// A deleted record loses its mapping when the device has synced past its last server
			// change, or when it carries the soft delete bit. Example: mod time 100, sync time 120
			// removes the mapping.
			if (rr.tsLogicalDel != 0 && (rr.tsModTimeInGud <= rr.mTimeSyncInDevice || ActiveSyncConstants.eHighBit.isSoftDeleteBit( rr.tsTaggedForSS ) ) ) {
				deleteCount++;
				DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountID.getValue(),rr.tsGudRecordId,deviceID.getValue());
				CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountID.getValue(), rr.tsGudRecordId);
			} else if (ActiveSyncConstants.eHighBit.isSoftDeleteBit( rr.tsTaggedForSS )){
				UpdateRecordMapping.execute(rr.mTimeSyncInDevice, null, 0, 0, 0, 0, accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
			} else if (ActiveSyncConstants.eHighBit.isChangeBit( rr.tsTaggedForSS )){
				// Example: mod time 150 after sync time 120 means the record changed again, so it
				// is set out of date rather than counted as a completed change.
				if(rr.tsModTimeInGud > rr.mTimeSyncInDevice)
				{
					// the record changed again after it was synced to the device
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "clearTaggedRecordMappings",3161,0,"The mod time in Gud (" + rr.tsModTimeInGud + ") is greater than the time sync in device ("+ rr.mTimeSyncInDevice + ") for " + rr.tsGudRecordId + " indicating that " + rr.tsGudRecordId + " has been modified again, so mark it as OOD");	
					}
					UpdateRecordMappingForOutofDate.execute(accountID.getValue(), rr.tsGudRecordId, deviceID.getValue() );
					otherCount++;
				}else{
					changeCount++;
				}
				
			} else if(rr.tsModTimeInGud > rr.mTimeSyncInDevice){
				// the record changed again after it was tagged for add
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "clearTaggedRecordMappings",3177,0,"The mod time in Gud (" + rr.tsModTimeInGud + ") is greater than the time sync in device ("+ rr.mTimeSyncInDevice + ") for " + rr.tsGudRecordId + " indicating that " + rr.tsGudRecordId + " has been modified again, so mark it as OOD");	
				}
				UpdateRecordMappingForOutofDate.execute(accountID.getValue(), rr.tsGudRecordId, deviceID.getValue() );
				otherCount++;
				
			}else{
				// Added records that have not changed since count as inserts, and their tags are
				// cleared below.
				insertCount++;
			}
		}
		
		// The add tag is cleared only when some added record completed, with one retry on a
		// deadlock.
		if ( insertCount > 0 ) {
			try {
				UpdateRecordMappingClearTag.execute(accountID.getValue(),deviceID.getValue(),
						ActiveSyncConstants.eHighBit.BitToAddBit( highBit ));
			} catch (PersistenceException e) {
				if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "clearTaggedRecordMappings", 3203, 0, 
								"Deadlock detected when executing UpdateRecordMappingClearTag with accountID=" + accountID.getValue() + 
								" deviceID=" + deviceID.getValue() + " eHighBit=" + ActiveSyncConstants.eHighBit.BitToAddBit( highBit ) + ", retrying transaction.");
					// Try again...
					UpdateRecordMappingClearTag.execute(accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToAddBit( highBit ));
				} else {
					// Rethrow exception if it's not a deadlock...
					throw e;
				}
			}
		}
		// Same for the change tag, with one retry on a deadlock.
		if ( changeCount > 0 ) {
			try {
				UpdateRecordMappingClearTag.execute(accountID.getValue(),deviceID.getValue(),
						ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ));
			} catch (PersistenceException e) {
				if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "clearTaggedRecordMappings", 3227, 0, 
								"Deadlock detected when executing UpdateRecordMappingClearTag with accountID=" + accountID.getValue() + 
								" deviceID=" + deviceID.getValue() + " eHighBit=" + ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ) + ", retrying transaction.");
					// Try again...
					UpdateRecordMappingClearTag.execute(accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ));
				} else {
					// Rethrow exception if it's not a deadlock...
					throw e;
				}
			}
		}
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","clearTaggedRecordMappings",3240, 0,"accountID=" + accountID,"devid=" + deviceID,"insertCount="+ insertCount,"changeCount="+changeCount, "deleteCount="+deleteCount,"otherCount="+otherCount);

		// The total counts every row except the soft-deleted records that were not deleted.
		return insertCount + changeCount + deleteCount + otherCount;
	}
	
	public int updateAndTagRecordMap(GUDRecordID recordID, String deviceRecordID, String oldDeviceRecordID,
									  DeviceID deviceID, TSSAccountID accountID, int highBit, SessionInfo sessionInfo)
		throws PersistenceException
	{
		int recordsUpdated = 0;

		// if we didn't see the recordID in the request, lets try to use the deviceRecordID to find the record
		if (recordID.getValue() <= 0) {			
			String deviceRecID = deviceRecordID;
			// In a remap the old device record id still names the stored mapping, so it is used
			// for the search.
			if (!oldDeviceRecordID.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateAndTagRecordMap", 3272, 0, "Using the old record ID for search, remap scenario - " + oldDeviceRecordID);
				}
				deviceRecID = oldDeviceRecordID;
			}
	
			// Without a gud record id, the mappings are found through the device record id.
			SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accountID.getValue(), deviceID.getValue(), deviceRecID);
			if (rrs == null || rrs.length == 0) {
				// If we can't find this gudRecordId using the deviceRecordID, we have to skip
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateAndTagRecordMap", 3281, 0, "Failed to find ts_record_mapping record for accountID " + 
						accountID.getValue() + ", deviceID " + deviceID.getValue() + " and deviceRecID " + deviceRecID + " (deviceRecID based on deviceRecordID " +
						deviceRecordID + " and oldDeviceRecordID " + oldDeviceRecordID + ")");
				}
				// Nothing can be tagged, so 0 is returned after the error log.
				return recordsUpdated;
			}

			StringBuilder errorMappings = null;
			for(SelectDeviceRecordToGudMapping.ResultRow rr : rrs) {
				// The warning text is built only when several mappings share the id, and each gud
				// record id is appended to it.
				if (rrs.length > 1) {
					if (errorMappings == null) {
						errorMappings = new StringBuilder(256);								
						errorMappings.append("Multiple device record mappings detected for ").append("TS_ACCOUNT_ID").append('=').append(accountID.getValue());
						errorMappings.append(", ").append("TS_DEVICE_ID").append('=').append(deviceID.getValue());
						errorMappings.append(", ").append("TS_DEVICE_RECORD_ID").append('=').append(deviceRecID);
						errorMappings.append(", ").append("TS_GUD_RECORD_ID").append(" list=");
					}
					errorMappings.append(' ').append(Long.valueOf(rr.gudRecId));
				}
				// Every matching mapping is tagged with highBit and given the new device record
				// id.
				recordsUpdated += UpdateAndTagRecordMapping.execute(highBit, deviceRecordID, accountID.getValue(), rr.gudRecId, deviceID.getValue() );						
			}
			if (errorMappings != null) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CoreDB", "updateAndTagRecordMap", 3317, 0, errorMappings.toString() + ".  To resolve the issue, you need to run \"tell traveler reset " + sessionInfo.getDeviceName() + " " + sessionInfo.getLoginName() + "\".");
				}
			}
		}
		else {
		    // With a known gud record id, only that record's mapping is tagged.
		    recordsUpdated = UpdateAndTagRecordMapping.execute(highBit, deviceRecordID, accountID.getValue(), recordID.getValue(), deviceID.getValue() );
		}
		return recordsUpdated;
	}


	/**
	 * Sets the tagged email record mappings of a folder out of date for a device.
	 */
	public static int deleteTaggedEmailRecordMappings(TSSAccountID accountID,DeviceID deviceID, long collectionId)
		throws PersistenceException
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt","CoreDB","deleteTaggedEmailRecordMappings",3345,0,"accountID=" + accountID + ",devid=" + deviceID);
		}
		// Emails are identified by the field id of the email SCA type.
		FieldID emailId = OreDB.scaTypeToFieldId(ActionConstants.FIELD_TYPE_EMAIL_ID);
		// Selects the email mappings in this folder for the device that carry tags at the email
		// change high bit.
		SelectTaggedEmailRecords gs = new SelectTaggedEmailRecords(accountID.getValue(), deviceID.getValue(), ActiveSyncConstants.eHighBit.EMAIL_CHANGE_HIGH_BIT.toInt(),
			emailId.getValue(), collectionId  );
		gs.execute();
		int itCount=0;
		try {
		BEGIN_TRANS:
		{
		TransactionManager.startTransaction();

		for ( SelectTaggedEmailRecords.ResultRow rr = gs.nextRow(); rr != null; rr = gs.nextRow()) {
			// Tags at or above the email add high bit are set out of date with their mapping
			// cleared; lower tags are only set out of date.
			if(rr.tsTaggedForSS >= ActiveSyncConstants.eHighBit.EMAIL_ADD_HIGH_BIT.toInt())
				UpdateRecordMappingSetTaggedOODAndClearMap.execute(accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
			else 
				UpdateEmailRecordMappingSetOOD.execute(accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
			itCount++;
			// Commits every DB_ITEM_BATCH rows; exceptions are not caught here and propagate after
			// the rollback in finally.
			if ( (itCount % CoreEngine.DB_ITEM_BATCH ) == 0) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
		TransactionManager.commitTransaction();
		} // BEGIN_TRANS
		} finally {
			TransactionManager.rollbackTransaction();
		}
		// Returns the number of mappings processed.
		return itCount;
	}
	
	
	/**
	 * Tags the email record mappings of a folder for a device according to the email filter; logically deleted
	 * emails lose their mapping.
	 * @throws PersistenceException 
	 */
	public static int tagAndClearEmailRecordMappings(TSSAccountID accountID,DeviceID deviceID, SessionInfo sessionInfo, 
			long parentId) throws PersistenceException {
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt","CoreDB","tagAndClearEmailRecordMappings",3407, 0, "acct=" + accountID + ", deviceID=" + deviceID + ", parentId="+parentId );
		
		// The email type's field id limits the select to emails.
		FieldID infotypeId = OreDB.scaTypeToFieldId(ActionConstants.FIELD_TYPE_EMAIL_ID);

		GudSelect gs = new GudSelect();
		// Selects every email row of the account in folder parentId, using an index hint for the
		// Derby database.
		gs.select(229698L);
		gs.whereAccountId(accountID.getValue());
		gs.whereTypeFieldId(infotypeId.getValue());
		gs.whereEqualsTsFolderGudRecordID(parentId);
		gs.useIndexForTable(0, "@derbyindexgs(IDX_TS_GUD_TSTAMP_7)" );
		gs.execute();
		Calendar cal = sessionInfo.getCalendar();
		int count =0;
		int itCount=0;
		FilterNode filterNode = sessionInfo.getFilterNode("EMail", true);
		try {
		BEGIN_TRANS:
		{
		TransactionManager.startTransaction();

		String deviceName = UserCacheManager.getInstance().getDeviceNameCached (sessionInfo.getLoginName(),sessionInfo.getAccountIDLong(), deviceID.getValue());

		for ( GudSelect.ResultRow rr; (rr = gs.nextRow() ) != null; ) {
			// Deleted emails lose this device's mapping, and the timestamp cleanup runs only when
			// a mapping was removed.
			if (rr.tsLogicalDel != 0) {
				int clearCount = DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountID.getValue(),rr.tsGudRecordId,deviceID.getValue());
				if (clearCount > 0) {
					CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountID.getValue(), rr.tsGudRecordId);
				}
			} else {
				if (filterNode != null) filterNode.clean();
				EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, ActionConstants.FIELD_TYPE_EMAIL_ID, filterNode, rr, cal);

				// An email the filter answers without isResp has its mapping rewritten with its
				// device modification time, zero change data, a cleared device record id and
				// parentId as its folder.
				if (val != null && !val.isResp()) {
					count += UpdateRecordMapping.execute(rr.tsModTimeInDevice, null, 0, 0, 0, parentId,
	                        accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
				} else { // item is not needed on the phone
					// Otherwise the mapping is set out of date and cleared.
					count += UpdateRecordMappingSetTaggedOODAndClearMap.execute(accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
				}
			}
			// Every row counts toward the batch, and a commit happens only while more rows remain.
			itCount++;
			if ( (itCount % CoreEngine.DB_ITEM_BATCH ) == 0 && gs.hasNext() ) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
		TransactionManager.commitTransaction();
		} // BEGIN_TRANS
		} catch( DBConnectionsAllUsedException e ) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "tagAndClearEmailRecordMappings",3483,0,e);
		} finally {
			TransactionManager.rollbackTransaction();
		}
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CoreDB", "tagAndClearEmailRecordMappings",3489,0,"TagRecordsForSlowSync count = " + count );

		// The count covers rewritten and cleared mappings, not deleted ones.
		return count;
	}
	
	public static int clearTaggedEmailRecordMappings(TSSAccountID accountID,DeviceID deviceID, long folderGudId,
			SessionInfo sessionInfo)
		throws PersistenceException
	{		
		FieldID emailId = OreDB.scaTypeToFieldId(ActionConstants.FIELD_TYPE_EMAIL_ID);

		int deleteCount = 0;
		int updateCount = 0;

		// The select runs before the row lock below is taken.
		SelectTaggedEmailRecords gs = new SelectTaggedEmailRecords(accountID.getValue(), deviceID.getValue(), ActiveSyncConstants.eHighBit.EMAIL_CHANGE_HIGH_BIT.toInt(), emailId.getValue(), folderGudId);
		gs.execute();

		// If more than one device, need to lock rows for other devices to get deterministic order for row locks.
		if (sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1)
			RowLockLogicalDeletedTaggedEmailRecords.execute(accountID.getValue(), emailId.getValue(), folderGudId, deviceID.getValue(),
				ActiveSyncConstants.eHighBit.EMAIL_CHANGE_HIGH_BIT.toInt());

		SelectTaggedEmailRecords.ResultRow rr;
		for ( rr = gs.nextRow(); rr != null; rr = gs.nextRow()) {
			// Same delete rule as clearTaggedRecordMappings: the device has synced past the last
			// change, or the soft delete bit is set.
			if (rr.tsLogicalDel != 0 && (rr.tsModTimeInGud <= rr.mTimeSyncInDevice || ActiveSyncConstants.eHighBit.isSoftDeleteBit( rr.tsTaggedForSS ) ) ) {
				deleteCount++;

				DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountID.getValue(),rr.tsGudRecordId,deviceID.getValue());
				CleanupGudTimestampCompletedDeletesForGudRecordID.execute(accountID.getValue(), rr.tsGudRecordId);
			} else if (ActiveSyncConstants.eHighBit.isSoftDeleteBit( rr.tsTaggedForSS )){
				// A soft-deleted email that is not deleted keeps its folder, unlike the PIM
				// variant, which writes 0.
				UpdateRecordMapping.execute(rr.mTimeSyncInDevice, null, 0, 0, 0, folderGudId, accountID.getValue(), rr.tsGudRecordId, deviceID.getValue());
			} else {
				updateCount++;

				// Any other tagged email has its tag cleared.
				UpdateEmailRecordMappingClearTag.execute(accountID.getValue(),rr.tsGudRecordId,deviceID.getValue());
			}
		}
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","clearTaggedEmailRecordMappings",3559, 0, "accountID=" + accountID + ",devid=" + deviceID);

		// Soft-deleted emails that were not deleted are not counted.
		return updateCount + deleteCount;
	}
	
	public static long deleteTaggedRecordMappingsWithBitForActiveSync(TSSAccountID accountID,DeviceID deviceID,
																	  int highBit)
		throws PersistenceException
    {		
		long count = 0;
		try {
			// Counts mappings tagged with the change, soft delete or add bit derived from highBit;
			// a deadlock is retried once.
			CountTaggedRecords3.ResultRow r = CountTaggedRecords3.getOneRow(accountID.getValue(), deviceID.getValue(), 
					ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ),
					ActiveSyncConstants.eHighBit.BitToSoftDelBit( highBit ),
					ActiveSyncConstants.eHighBit.BitToAddBit( highBit ));
			if (r != null)
				count = r.count;
		} catch (PersistenceException e) {
			if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForActiveSync", 3599, 0, 
							"Deadlock detected when executing CountTaggedRecords3 with accountID=" + accountID.getValue() + 
							" deviceID=" + deviceID.getValue() + 
							" eHighBit=" + ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ) + " or " +
								ActiveSyncConstants.eHighBit.BitToSoftDelBit( highBit ) + " or " +
								ActiveSyncConstants.eHighBit.BitToAddBit( highBit ) + 
							", retrying transaction.");
				// Try again...
				CountTaggedRecords3.ResultRow r = CountTaggedRecords3.getOneRow(accountID.getValue(), deviceID.getValue(), 
						ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ),
						ActiveSyncConstants.eHighBit.BitToSoftDelBit( highBit ),
						ActiveSyncConstants.eHighBit.BitToAddBit( highBit ));
				if (r != null)
					count = r.count;
			} else {
				// Rethrow exception if it's not a deadlock...
				throw e;
			}
		}
		// Only when something is tagged are change and soft delete tags set out of date, and add
		// tags set out of date with their mapping cleared.
		if (0 < count) {
			try {
				count = UpdateRecordMappingWithBitSetTaggedOOD.execute(accountID.getValue(), deviceID.getValue(),
																   ActiveSyncConstants.eHighBit.BitToChangeBit(highBit),
																   ActiveSyncConstants.eHighBit.BitToSoftDelBit(highBit));
			} catch (PersistenceException e) {
				if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForActiveSync", 3629, 0, 
								"Deadlock detected when executing UpdateRecordMappingWithBitSetTaggedOOD with accountID=" + accountID.getValue() + 
								" deviceID=" + deviceID.getValue() + 
								" eHighBit=" + ActiveSyncConstants.eHighBit.BitToChangeBit( highBit ) + " or " +
									ActiveSyncConstants.eHighBit.BitToSoftDelBit( highBit ) + 
								", retrying transaction.");
					// Try again...
					count = UpdateRecordMappingWithBitSetTaggedOOD.execute(accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToChangeBit(highBit),
							ActiveSyncConstants.eHighBit.BitToSoftDelBit(highBit));
				} else {
					// Rethrow exception if it's not a deadlock...
					throw e;
				}
			}
			try {
				// The two row counts are added together, so the result is the total number of
				// mappings changed.
				count += UpdateRecordMappingWithBitSetTaggedOODAndClearMap.execute( accountID.getValue(), deviceID.getValue(),
																 ActiveSyncConstants.eHighBit.BitToAddBit(highBit) );
			} catch (PersistenceException e) {
				if ("40001".equalsIgnoreCase(e.getSQLState()) || "40XL1".equals(e.getSQLState())) { 
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CoreDB", "deleteTaggedRecordMappingsWithBitForActiveSync", 3652, 0, 
								"Deadlock detected when executing UpdateRecordMappingWithBitSetTaggedOODAndClearMap with accountID=" + accountID.getValue() + 
								" deviceID=" + deviceID.getValue() + 
								" eHighBit=" + ActiveSyncConstants.eHighBit.BitToAddBit( highBit ) +
								", retrying transaction.");
					// Try again...
					count += UpdateRecordMappingWithBitSetTaggedOODAndClearMap.execute( accountID.getValue(), deviceID.getValue(),
							ActiveSyncConstants.eHighBit.BitToAddBit(highBit) );
				} else {
					// Rethrow exception if it's not a deadlock...
					throw e;
				}
			}
		}
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt","CoreDB","deleteTaggedRecordMappingsWithBitForActiveSync",3666, 0,
				"accountID=" + accountID,"devid=" + deviceID,"highBit=" + highBit, "count=" + count);

        // Returns 0 when nothing was tagged.
        return count;
	}
	

	/**
	 * @param targetAccount
	 * @param devId
	 * @param folder
	 * @return number of mappings of the folder to the device; 0 if it is not mapped
     * @throws PersistenceException 
	 */
	public static int doesFolderExist(TSSAccountID targetAccount, DeviceID devId, String folder) throws PersistenceException{
		// The folder string is matched as a device record id for this device.
		SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(targetAccount.getValue(), devId.getValue(), folder );
    	return rrs.length;
	}

	public abstract Status handleMeetingResponse(SessionInfo sessionInfo, long dbAcctId, long meetinGudRecId, String returnCalendarInviteInMimeFormatVer, String userAcctName, String response, String folder, String realFolderName, String deviceId);
	public abstract void createFakeDelete(ActionCreateFakeDelete action, SessionInfo sessionInfo) throws PersistenceException;
	
}
