package com.pelrara.sync.TSS.DBInt;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeDataDeviceSyncTimestamp;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.UpdateChangeDataInDevice;
import com.pelrara.sync.db.queries.UpdateRecordMappingForUpToDate;
import com.pelrara.sync.db.queries.UpdateTimeSyncChangeDataInDevice;
import com.pelrara.sync.db.queries.UpdateTimeSyncChangeDataRecordMappingInDevice;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteData;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteRead;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove;
import com.pelrara.sync.db.queries.UpdateTimeSyncRecordMappingInDevice;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.alerts.AlertData;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.SessionInfo;

public class CafDB extends CoreDB {

	/**
	 * Builds one push alert for a changed SyncObj, plus a second for the source folder when the
	 * change is a move. The sync must never fail because of this method, so every problem is
	 * logged and swallowed.
	 */
	private static void sendPushAlerts(final SessionInfo sessionInfo, final DeviceType devType, final String deviceName, final long deviceId,final SyncObj so,final String deviceRecordId) {
		if(null == sessionInfo){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4399, 0, "sessionInfo is null and never should be.", new Exception("check the caller"));
			return;
		}
		if(null == deviceName){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4405, 0, "deviceName is null and never should be.", new Exception("check the caller"));
			return;
		}
		if(null == so){
			if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4411, 0, "SyncObj is null and never should be.", new Exception("check the caller"));
			return;
		}
		try {
			String userName = sessionInfo.getLoginName();
			if(!AlertManager.getInstance().isDeviceSendingAnyAlerts(userName, deviceName, devType)) return;
			AlertData ad = new AlertData();
			AlertData adSource = null; //second alert for the source folder

			if(1 == so.getActionType()){
				ad.setChangeAdd(true);

			} else if(4 == so.getActionType()) {
				ad.setChangeDelete(true);

			} else if(4 == (4 & so.getTypeOfChange())) {
				ad.setChangeAdd(true);
				adSource = new AlertData();
				adSource.setChangeDelete(true);

			} else {	//every other change is treated as an update
				ad.setChangeUpdate(true);
			}

			//map the SyncObj data to the digest fields
			ad.setUnid(so.getGUID());
			if(null != adSource) adSource.setUnid(ad.getUnid());

			//lguid - prefer the device record ID over the server LGUID
			String lguidStr = null == deviceRecordId ? Long.toString(so.getLGUID()) : deviceRecordId;
			// The device's own record ID is looked up only for non-adds, since an add has no
			// mapping row yet. If that lookup fails, the server LGUID is kept.
			if(null == deviceRecordId && 1 != so.getActionType()) {
				try {
					SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(sessionInfo.getAccountIDLong(), so.getLGUID(), deviceId);
					if(null != rr){
						lguidStr = rr.deviceRecId;
					}
				} catch(Exception e) {
					if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4481, 0, "Exception trying to get the device LGUID for server LGUID " + (lguidStr) + ".  The server LGUID will be used.", e);
				}
			}
			ad.setLguid(lguidStr);
			if(null != adSource) adSource.setLguid(ad.getLguid());

			ad.setSummary(so.getNameField());
			if(null != adSource) adSource.setSummary(ad.getSummary());

			ActionDataObj ado = so.getData();
			if(null != ado){
				RawValue rvAbstract = ado.getFieldValue(-306);
				if(null != rvAbstract){
					RawValue rv = ado.getFieldValue(-288);
					// The abstract is left out when field -288 is "1".
					if(null == rv || !"1".equals(rv.toString())){
						ad.setAbstract(rvAbstract.toString());
						if(null != adSource) adSource.setAbstract(ad.getAbstract());
					}
				}
			}

			//app ID and other artifacts specific to the app type
			if(-27 == so.getInformationType()){
				ad.setApplicationId(1);

			} else if(-26 == so.getInformationType()){
				// These mail forms get application ID 8, and all other -26 items get 2.
				if("Appointment".equalsIgnoreCase(so.getForm()) || "Notice".equalsIgnoreCase(so.getForm()) || "ILNT_Appointment".equalsIgnoreCase(so.getForm())
						){
					ad.setApplicationId(8);
				} else {
					ad.setApplicationId(2);
				}
				if(null != adSource) adSource.setApplicationId(ad.getApplicationId());
				if(null != ado){

					//sender
					ad.setSender(AddressCacheManager.decodeInternetAddressForIDN(ado.getFieldValueAsString(-240),true));
					if(null != adSource) adSource.setSender(ad.getSender());

					//conversation
					ad.setConversation(ado.getFieldValueAsString(-287));
					if(null != adSource) adSource.setConversation(ad.getConversation());
				}

				AlertManager.FolderInfo fi = AlertManager.getInstance().getFolderInfoByUNID(userName, so.getParentFolderGuid());
				if(null == fi){
					fi = AlertManager.getInstance().lookupFolderInfoByIDs(sessionInfo.getAccountIDLong(), userName, so.getParentFolderGuid(), so.getParentFolderLguid());
					if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4565, 0, "Full folder hierarchy for sync obj guid " + so.getParentFolderGuid() + " and lguid " + so.getParentFolderLguid() + " is " + (null == fi ? "null" : fi.getName()));
				}
				String folderName = null;
				int folderRole = 0;
				if(null != fi){
					folderName = fi.getName();
					folderRole = fi.getRole();
				}
				ad.setFolderName(folderName);
				ad.setFolderRole(folderRole);
				if(null != adSource){
					long srcFolderLguid = 0L;
					//add the "source" folder information as well
					fi = AlertManager.getInstance().getFolderInfoByUNID(userName, so.getSourceFolderName());
					if(null == fi){
						srcFolderLguid = so.getSourceFolderLguid();
						// A source folder LGUID of 0 means it is unknown, so it is resolved from
						// the GUID. If it is still 0, no folder info is used.
						if(0L == srcFolderLguid){
							//lookup the lguid for this guid
							SelectLGUIDFromGUID.ResultRow rr = SelectLGUIDFromGUID.getOneRow(sessionInfo.getAccountIDLong(), so.getSourceFolderName(), -27);
							if(null != rr){
								srcFolderLguid = rr.lguid;
							}
						}
						if(0L != srcFolderLguid){
							fi = AlertManager.getInstance().lookupFolderInfoByIDs(sessionInfo.getAccountIDLong(),userName, so.getSourceFolderName(), srcFolderLguid);
						}
						if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4607, 0, "Full folder hierarchy for sync obj source folder guid " + so.getSourceFolderName() + " and lguid " + so.getSourceFolderLguid() + " (looked up and found to be " + srcFolderLguid + ") is " + (null == fi ? "null" : fi.getName()));
					}
					folderName = null;
					folderRole = 0;
					if(null != fi){
						folderName = fi.getName();
						folderRole = fi.getRole();
					}
					adSource.setFolderName(folderName);
					adSource.setFolderRole(folderRole);
				}


				//importance
				if(null != ado){

					String priority = ado.getFieldValueAsString(-251);
					// The priority values map in reverse: "3" becomes importance 1, "1" becomes 3,
					// and anything else, including null, becomes 2.
					if("3".equals(priority)){
						ad.setImportance(1);
					} else if("1".equals(priority)){
						ad.setImportance(3);
					} else {
						ad.setImportance(2);
					}
					if(null != adSource) adSource.setImportance(ad.getImportance());

					//read mark
					RawValue rw = ado.getFieldValue(-247);
					ad.setRead(null != rw && "1".equals(rw.toString()));
					if(null != adSource) adSource.setRead(ad.isRead());
				}

			} else if(-3 == so.getInformationType()){
				ad.setApplicationId(4);
			} else if(-2 == so.getInformationType()){
				ad.setApplicationId(16);
			} else if(-4 == so.getInformationType()){
				ad.setApplicationId(32);
				if(null != ado){
					RawValue value = ado.getFieldValue(-62);
					if(null != value && value.isByteArray()){
						// A bad event value leaves the completion state unset instead of stopping
						// the alert.
						try{
							TSSEvent myEvent = value.getTSSEvent(null);
							if(null != myEvent){
								ad.setComplete(myEvent.hasCompletedDate());
							}
						} catch(Exception e) {
							//the completion state is optional for the alert
						}

					}
				}
			} else if(-5 == so.getInformationType()){
				ad.setApplicationId(64);
			} else if(-28 == so.getInformationType()){
				//Do Nothing as we don't want to send out alerts for this item change
				if (!XLog.isLoggable(XLog.FINEST)) {
					return;
				}
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4691, 0, "Profile information type changes are not eligible for push alerts");
				return;

			} else {
				//unknown information type - don't send any alerts
				if (!XLog.isLoggable(XLog.FINE)){
					return;
				}
				XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4696, 0, "Unknown information type "+so.getInformationType()+" is not eligible for push alerts");
				return;

			}

			//ready to send the actual alert
			AlertManager.getInstance().sendAlert(userName, deviceName, devType, ad);
			if(null != adSource){
				//send the additional alert for the source folder
				AlertManager.getInstance().sendAlert(userName, deviceName, devType, adSource);
			}

		} catch (Exception e) {
			//never stop the sync progress for a failure in sending the push alert
			if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "sendPushAlerts", 4708, 0, "Exception trying to build an AlertData object and send a push alert, so no alert will be sent", e);
		}

	}

	/**
	 * This marks a record's device mapping as out of date, or inserts one, and then bumps the
	 * session's insert or update counters. gudCaches[0] holds the folder role and must exist.
	 */
	private static void updateRecordMappingSetOOD(
			final short actionType,
			final String infoType,
			final GUDRecordID recordID,
			final String folder,
			final SessionInfo sessionInfo,

			final boolean readFlag,
			final boolean moveFlag,
			final boolean dataFlag,

			final DeviceID deviceID, 
			final String deviceName, 
			final boolean folderSyncing, 

			final long[] gudCaches,

			final String deviceRecordID,
			final long folderLguid,
			final boolean forceDelete,
			final long typeFieldId,
			final long modTimeInGud) throws PersistenceException {
		int cnt=0;
		DeviceType devType = null;
		if("Folder".equals(infoType)){
			try {
				devType = UserCacheManager.getInstance().getDeviceTypeCached(sessionInfo.getLoginName(), sessionInfo.getAccountIDLong(), deviceName);
			} catch (PersistenceException pe) {
				if(XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4756, 0, "Unable to get the DeviceType from the DB", pe);
			}
			if(null == devType || devType.isUnrecognizedDevice()){
				DeviceFilters devFilters = sessionInfo.getDeviceFilterMap();
				devType = new DeviceType(null, null, null, deviceName, null, null != devFilters && devFilters.isActiveSyncDevice(deviceName) ? 2 : 1);
			}
		}
		if("Folder".equals(infoType)){
			int tsChangeData = folderSyncing ? 3 : 0;

			//system folders on ActiveSync devices keep the mod time
			if(((1L == gudCaches[0]) || (2L == gudCaches[0])|| (5L == gudCaches[0]) || (3L == gudCaches[0])) && null != devType && devType.isActiveSyncDevice()){
				if(1 == actionType){
					// An add also writes the server LGUID as the device record ID, so the device
					// is treated as already holding the folder.
					cnt = UpdateTimeSyncChangeDataRecordMappingInDevice.execute(modTimeInGud, tsChangeData, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				}else{
					cnt = UpdateTimeSyncChangeDataInDevice.execute(modTimeInGud,tsChangeData , sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				}
			}else{
				cnt = UpdateTimeSyncChangeDataInDevice.execute(0L,tsChangeData , sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
			}
		}else if(!folderSyncing && deviceRecordID == null){
			cnt = UpdateRecordMappingForUpToDate.execute(modTimeInGud,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
		}else if(actionType != 1){
			if(dataFlag){
				if(moveFlag){
					if(readFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove.execute(1,1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}else{
					if(readFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteData.execute(1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}
			}else{
				if(readFlag){
					if(moveFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove.execute(1,1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						// Only the read change leaves the folder LGUID untouched, because the item
						// has not moved.
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteRead.execute(1,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}else{
					if(moveFlag){
						cnt = UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1,folderLguid,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}else{
						if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4857, 0, "No flags were set for:" + recordID.getValue());
					}
				}
			}
		}
		// tsChange is 3 for a folder on an ActiveSync or Outlook SyncML device, and also for any
		// info type whose role in gudCaches[0] is 1, 2 or 5, because the && binds only the device
		// test. It is computed after the update so it is known whether a row was touched.
		int tsChange = ("Folder".equals(infoType) && (null != devType && (devType.isActiveSyncDevice() || devType.isOutlookSyncMLDevice()) || (gudCaches[0]==1L) || (gudCaches[0]==2L) || (gudCaches[0]==5L))) ? 3 : 0;

		// A count of zero means no mapping row exists yet for this record and device, so a null
		// mapping is inserted unless the item was force deleted.
		if(cnt <= 0 ){
			if(forceDelete){
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4892, 0, "Item was force deleted, but does not exist on this device.  Therefore no need to add mapping, since was deleted");
			}else{
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4897, 0, "Item does not exist in the TS_RECORD_MAPPING.  Let's add a null-mapping for this device: ("+deviceID.getValue()+")");
				if("Folder".equals(infoType) && 5L == gudCaches[0] && null != devType && devType.isActiveSyncDevice()){
					if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4903, 0, "Adding EAS Trash folder as if the folder has already synced as the device already has a Trash folder");
					// The role 5 folder on an ActiveSync device is inserted as already synced: its
					// device record ID is the server LGUID and both timestamps are modTimeInGud.
					InsertRecordMapping.execute(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue(), Long.toString(recordID.getValue()), modTimeInGud, modTimeInGud, null, tsChange, typeFieldId, folderLguid);
				} else {
					// A non-folder record outside folder sync gets modTimeInGud as its sync time,
					// so it counts as already up to date on the device. Folders and records seen
					// during folder sync get 0.
					InsertRecordMapping.execute(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue(),null, !"Folder".equals(infoType) && !folderSyncing ? modTimeInGud : 0L,0L, null, tsChange, typeFieldId, folderLguid);

				}
			}
			if(folderSyncing){
				// E-mail inserts are counted by folder LGUID, and other types by folder name.
				sessionInfo.incInsertCnt(deviceName, infoType, "EMail".equals(infoType) ? Long.toString(folderLguid) : folder, (int)gudCaches[0], 1);
			}
		}else if(folderSyncing || null != deviceRecordID || 3 == tsChange){
			//system folders are only updated on migration, so make their mapping match an insert
			if("Folder".equals(infoType) && (1L == gudCaches[0] || 2L == gudCaches[0] || 5L == gudCaches[0] || 3L == gudCaches[0])){
				if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "updateRecordMappingSetOOD", 4940, 0, "System folders shouldn't be updated except in the case of migration, but this appears to be a migration, so we want to make sure the " +
						"folder settings are correct as they would be if this was an Insert instead of an update.   Checking the existing folder with lguid " + recordID.getValue() + " and role " + gudCaches[0] + " (" + ActionConversion.folderRoleIdtoFolderRoleString((int)gudCaches[0]) + ") " +
						"for proper DeviceRecordId and changeData (" + tsChange + ") values");

				SelectDeviceRecordIDChangeDataDeviceSyncTimestamp.ResultRow rr = SelectDeviceRecordIDChangeDataDeviceSyncTimestamp.getOneRow(sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
				if(null != rr){
					// The change data is rewritten only when it disagrees with tsChange. For
					// example, tsChange 3 with a stored value of 0 triggers an update, and a
					// stored 3 does not.
					boolean isUpdateChangeData = (3 == tsChange && 3L != rr.mChangeData) || (0 == tsChange && 0L != rr.mChangeData);
					// A missing device record ID is filled in only when the stored device sync
					// time is non-zero and equals modTimeInGud, and only on an ActiveSync device.
					boolean isUpdateDeviceRecordId = null == rr.deviceRecId && 0L != rr.timeSyncInDevice && modTimeInGud == rr.timeSyncInDevice && null != devType && devType.isActiveSyncDevice();
					// When both values need fixing, a single statement sets the sync time, change
					// data and record ID together.
					if(isUpdateChangeData && isUpdateDeviceRecordId){
						UpdateTimeSyncChangeDataRecordMappingInDevice.execute(modTimeInGud, tsChange, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					} else if(isUpdateChangeData){
						UpdateChangeDataInDevice.execute(tsChange,sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					} else if(isUpdateDeviceRecordId){
						UpdateTimeSyncRecordMappingInDevice.execute(modTimeInGud, Long.toString(recordID.getValue()), sessionInfo.getAccountIDLong(), recordID.getValue(), deviceID.getValue());
					}
				}
			}

			// The update is logged as read-only when only the read flag changed, with no data or
			// move change.
			sessionInfo.incUpdateCnt(deviceName, infoType, "EMail".equals(infoType) ? Long.toString(folderLguid) : folder, (int)gudCaches[0], 1, (readFlag && !dataFlag && !moveFlag));
		}

	}

}
