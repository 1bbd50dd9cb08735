package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.util.AddressCacheManager;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class UpdateTravelerNSF extends com.pelrara.sync.admin.UpdateTravelerDB
{

	/**
	 * Runs Traveler database lookups against LotusTraveler.nsf.
	 */
	private final class TravelerNSFRunnable extends com.pelrara.sync.admin.UpdateTravelerDB.TravelerDBRunnable{
		
		private Database ltDB = null;
		boolean isAttemptRecovery = false;

		// Escapes backslashes and quotes so the value stays inside a formula string literal
		private String escapeFormulaValue(String value)
		{
			// String.valueOf turns a null id into the text "null", so the formula gets a literal
			// that matches nothing rather than throwing. Backslashes are escaped before quotes,
			// otherwise the backslash added in front of each quote would itself be doubled.
			return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
		}
		
		@Override
		protected void getRegistrationTime(TravelerDBRecord record)
		{
			final String userId = record.getUserID();
			final String deviceId = record.getDeviceID();
			long registration_time = 0;
			
			try
			{
				DocumentCollection dc = null;
				if((null != ltDB) && ltDB.isOpen()) {
					dc = NsfUtils.search(ltDB, 
							"username = \"" + escapeFormulaValue(userId) + "\" & " +
							"Form = \"Device\" & " +
							"deviceid = \"" + escapeFormulaValue(deviceId) + "\"");

					// When several documents match, only the first one in the collection is used.
					// Which device document wins is therefore not fixed.
					if (dc.getCount() > 0) {
						if(XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getRegistrationTime", 2902, 0,
									("Found at least 1 match for user " + userId + " and device "
											+ deviceId));
						}
						if(dc.getCount() > 1){
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getRegistrationTime", 2907, 0,
										("Found more than 1 match for user " + userId + " and device "
												+ deviceId));
							}
						}
						Document deviceDoc = dc.getFirstDocument();
						if (deviceDoc.hasItem("registration_time")) {  
							final Vector<?> regValues = deviceDoc.getItemValue("registration_time");
							// This guards against an item that exists but is empty or holds
							// nothing in its first slot. In that case registration_time stays 0.
							if(!regValues.isEmpty() && regValues.firstElement() != null){
								DateTime regDateTime = (DateTime)regValues.firstElement(); 
								final java.util.Date dt = regDateTime.toJavaDate();
								registration_time = dt.getTime();
							}
						}else{
							if(XLog.isLoggable(XLog.FINE))
							{
								XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getRegistrationTime", 2924, 0,
										("No registration_time for user " + userId + " and device "
												+ deviceId + " found in Traveler database."));
							}
						}
						ContentStore.recycleDominoObject(deviceDoc);
					}
					ContentStore.recycleDominoObject(dc);
					// Reaching this point means the lookup succeeded, so 0 here means "no matching
					// document or no time stored", not an error.
					record.setRetVal_long(registration_time);
					return;
				}
			} catch (Exception ex) {
				if(XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getRegistrationTime", 2936, 0,
							("Error retrieving device registration_time for user " + userId + " and device "
									+ deviceId), ex);
				}
			}
			// Reached when the database is not open or the lookup failed.
			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getRegistrationTime", 2940, 0,
						("Unable to retrieve device registration_time for user " + userId + " and device "
								+ deviceId + ". Returning 0."));
			}
			// Callers cannot tell a closed database or a thrown lookup error apart from a missing
			// registration time, because all of them return 0.
			record.setRetVal_long(0L);
		}

		@Override
		protected void getDeviceDocNoteID(TravelerDBRecord record)
		{
			final String accountId = record.getAccountID();
			final String deviceId = record.getDeviceID();
			String deviceDocID = "";

			DocumentCollection dc = null;

			try {
				if((null != ltDB) && ltDB.isOpen()) {
					dc = NsfUtils.search(ltDB, 
							"accountID = \"" + escapeFormulaValue(accountId) + "\" & " +
							"Form = \"Device\" & " +
							"deviceid = \"" + escapeFormulaValue(deviceId) + "\"");

					if (dc.getCount() > 0) {
						if (dc.getCount() > 1) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getDeviceDocNoteID", 2976, 0,
										("Found more than 1 admin match for account " + accountId + " and device "
												+ deviceId));
							}
						}
						Document doc = null;
						doc = dc.getFirstDocument();

						deviceDocID = doc.getNoteID();

						ContentStore.recycleDominoObject(doc);
					}
					ContentStore.recycleDominoObject(dc);
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getDeviceDocNoteID", 2991, 0,
							("Error retrieving device document note id from LotusTraveler.nsf for account "
									+ accountId + " and device " + deviceId), ex);
				}
			}
			// An empty string means the database was not open, nothing matched, or the search
			// failed.
			record.setRetVal_String(deviceDocID);
		}

		@Override
		protected void hasAdminData(TravelerDBRecord record)
		{

			final String userId = record.getUserID();
			final String deviceId = record.getDeviceID();
			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "hasAdminData", 3002, 0,
						"user=" + userId, "device=" + deviceId);
			}
			boolean isFound = false;
			String searchFormula = null;
			try{
				// This reads LotusTraveler.nsf through the thread's dispatch data rather than
				// through ltDB, so it does not depend on ltDB having been opened.
				Database adminDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
				StringBuilder sbSearchFormula = new StringBuilder(256).
						append("username").
						append(" = \"").
						append(escapeFormulaValue(userId)).
						append("\" & ").
						append("Form").
						append(" = \"").
						append("Device");
				// "*" matches all devices of the user
				if (!"*".equalsIgnoreCase(deviceId)) {
					sbSearchFormula.append("\" & ").
							append("deviceid").
							append(" = \"").
							append(escapeFormulaValue(deviceId));
				}
				// The closing quote ends whichever literal came last, the Device form name or the
				// device id.
				searchFormula = sbSearchFormula.append('"').toString();
				Set<String> setUNIDs = NsfUtils.multiSearchForUNIDs(adminDB, searchFormula);
				// A null set from the search is treated the same as no match.
				isFound = (null != setUNIDs && !setUNIDs.isEmpty());
			}catch(NotesException ne){
				if(XLog.isLoggable(XLog.FINE)){
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "hasAdminData", 3039, 0,
							new StringBuilder().append("Error searching for ").append(searchFormula).append(" in ").append("LotusTraveler.nsf").toString(), ne);
				}
				// Only a NotesException sets this flag. It is never cleared here, so once set it
				// stays true for the rest of this runnable's life.
				isAttemptRecovery = true;
			}finally{
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "hasAdminData", 3044, 0,
							"user=" + userId, "device=" + deviceId, "isFound=" + isFound);
				}
			}
			// After a NotesException this is false, so "not found" and "search failed" look the
			// same to the caller; only isAttemptRecovery tells them apart.
			record.setRetVal_boolean(isFound);
		}
	}

	protected Document createDeviceDoc(String userID, String deviceID,
			String accountID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3053, 0,
					"user=" + userID, "device=" + deviceID, "account=" + accountID);
		}
		Document deviceDoc = null;

		DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
		Database ltDB = _dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
		try {
			if (ltDB != null) {
				deviceDoc = ltDB.createDocument();
				// add toRecycle to corresponding doc
				ContentStore.addDominoObject(deviceDoc);

				// Each replaceItemValue returns an Item handle, which is recycled right away. Only
				// the document handle is kept, and it is tracked through addDominoObject.
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("Form", "Device"));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deviceid", deviceID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", accountID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("username", userID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("orgID", getOrgIdForDevice(userID)));
				DateTime dt = _dtData.getNotesSessionEither()
						.createDateTime(new Date(System.currentTimeMillis()));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("registration_time", dt));
				
				String userOwner = userID;
				// Only the part between the first and second "!!" is used as the owner. A userID
				// that ends in "!!" leaves split with one element, and index 1 then throws; the
				// catch below logs that and returns the unsaved document.
				if(userID != null && userID.contains("!!")){
					// For a concatenated user id, use the owner part after "!!".
					userOwner = userID.split("!!")[1];
				}
				String internetAddress = AddressCacheManager.getInstance().getInternetAddress(userOwner, false, false, true, false, "UserEmail");
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("email_internet", internetAddress));
				
				// computeWithForm runs before the UNID is read and before the save. This is so the
				// Device form's defaults and computed fields are part of the saved document.
				deviceDoc.computeWithForm(false, false);
				String unid = deviceDoc.getUniversalID();

				deviceDoc.save();
				if(XLog.isLoggable(XLog.FINE)){
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3083, 0,
							"Document created. user="+userID+",device="+deviceID+",account="+accountID);
				}
				// This is called after the save, so the deletion state applies to a document that
				// already exists in the database.
				setDeletionState(deviceDoc);

				// Refetch the deviceDoc by its UNID and return it
				ContentStore.recycleDominoObject(dt);
				ContentStore.recycleDominoObject(deviceDoc);
				// The document is fetched again by UNID so the caller gets a fresh handle that is
				// registered for recycling. The handle used for the save is already recycled at
				// this point.
				deviceDoc = ltDB.getDocumentByUNID(unid);
				// add toRecycle to corresponding doc
				ContentStore.addDominoObject(deviceDoc);
			}else{
				if(XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3093, 0,
							"Cannot get to LotusTraveler.nsf Failed to create deviceDoc for user"+userID+" and device "+deviceID);
				}
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3100, 0,
						"Failed to create deviceDoc in LotusTraveler.nsf for user"+userID+" and device "+deviceID, ne);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3104, 0,
					"user=" + userID, "device=" + deviceID, "account=" + accountID);
		}

		// This returns null if the database was unavailable. If a step failed before the refetch,
		// it may return the unsaved or already-recycled handle.
		return deviceDoc;
	}
	
	@Override
	protected Document createUserDoc(String userID, String accountID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "createUserDoc", 3111, 0,
					"user=" + userID, "account=" + accountID);
		}
		Document userDoc = null;

		DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
		Database ltDB = _dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
		try {
			if (ltDB != null) {
				userDoc = ltDB.createDocument();
				// add toRecycle to corresponding doc
				ContentStore.addDominoObject(userDoc);

				ContentStore.recycleDominoObject(userDoc.replaceItemValue("Form", "User"));
				ContentStore.recycleDominoObject(userDoc.replaceItemValue("username", userID));
				ContentStore.recycleDominoObject(userDoc.replaceItemValue("accountID", accountID));
				ContentStore.recycleDominoObject(userDoc.replaceItemValue("orgID", getOrgId(userID)));
				
				userDoc.computeWithForm(false, false);
				String unid = userDoc.getUniversalID();

				userDoc.save();
				if(XLog.isLoggable(XLog.FINE)){
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "createUserDoc", 3130, 0,
							"Document created.user="+userID+",account="+accountID);
				}

				// Refetch the userDoc by its UNID and return it
				ContentStore.recycleDominoObject(userDoc);
				// As in createDeviceDoc, the caller receives a freshly fetched document tracked
				// for recycling. The handle that did the save is not returned.
				userDoc = ltDB.getDocumentByUNID(unid);
				// add toRecycle to corresponding doc
				ContentStore.addDominoObject(userDoc);
			}else{
				if(XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF", "createUserDoc", 3137, 0,
							"Cannot get to LotusTraveler.nsf Failed to create deviceDoc for user"+userID+" and account "+accountID);
				}
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "createUserDoc", 3143, 0,
						"Failed to create userDoc in LotusTraveler.nsf for user"+userID, ne);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF", "createUserDoc", 3145, 0,
					"user=" + userID, "account=" + accountID);
		}

		return userDoc;
	}

	protected void updateSecurity(SecurityRecord secRecord, Document deviceDoc,
			DispatchThreadData _dtData) throws NotesException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "updateSecurity", 3159, 0,
					secRecord);
		}
		if (null != secRecord) {
			if (null == _dtData) {
				_dtData = Dispatch.getDispatchThreadData();
			}

			byte appFlags = secRecord.getAppFlags();
			byte appFlagsFailed = secRecord.getAppFlagsFailed();
			byte reasonCode = secRecord.getReasonCode();

			String banned = "0";
			// Bit 0x20 of the app flags is moved out into the separate "banned" item and cleared.
			// For example, 0x25 stores banned "1" and appFlags 0x05, while 0x05 stores banned "0"
			// and leaves the flags as they are.
			if (0 != (appFlags & 0x20)) {
				banned = "1";
				appFlags ^= (appFlags & 0x20); // Remove from Flags
			}

			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("banned", banned));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlags", appFlags));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlagsFailed",
					appFlagsFailed));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("failedReasonCode",
					reasonCode));

			String smsAddress = secRecord.getSmsAddress();
			// A null SMS address is written as an empty string, so the item is always present on
			// the document.
			if (null != smsAddress) {
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", smsAddress));
			}
			else {
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", ""));
			}

			long timeWipeRequested = secRecord.getTimeRequested();
			DateTime date = null;
			// A time of zero or less stores a null DateTime. That lets the item record "no wipe
			// requested" instead of the 1970 epoch.
			if (timeWipeRequested > 0) {
				date = _dtData.getNotesSessionEither()
						.createDateTime(new Date(timeWipeRequested));
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeRequested", date));

			long timeWipeConfirmed = secRecord.getTimeExecuted();
			// Each DateTime is recycled only after replaceItemValue has copied it into the item.
			// The variable is then reset so a later branch never recycles it twice.
			if(date != null){
				ContentStore.recycleDominoObject(date);
			}
			date = null;
			if (timeWipeConfirmed > 0) {
				date = _dtData.getNotesSessionEither()
						.createDateTime(new Date(timeWipeConfirmed));
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeConfirmed", date));
			if(date != null){
				ContentStore.recycleDominoObject(date);
			}

			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("approvalFlag",
					secRecord.getApprovalFlag()));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("approverID",
					secRecord.getApproverID()));

			date = null;
			if (secRecord.getApprovalTime() > 0) {
				date = _dtData.getNotesSessionEither().createDateTime(
						new Date(secRecord.getApprovalTime()));
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("approvalDate", date));
			if(date != null){
				ContentStore.recycleDominoObject(date);
			}
			
			// Build device details from the document's current fields and use them to
			// determine wipe options, access status, and wipe status
			DeviceDBDetails details = new DeviceDBDetails();
			try {
				// The details are derived from the document as it is now, so every item written
				// above must already be set before this call. If conversion fails, the method
				// returns with those items changed but the three status items left stale.
				details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
			} catch (DeviceDaoException dae) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
							"com.pelrara.sync.admin",
							"UpdateTravelerNSF",
							"updateSecurity",
							3232,
							0,
							"failed converting device document to DB details.");
				}
				return;
			}
			
			final String wipe_options = DominoUtil.getWipeOptions(details);
			final String access_status = DominoUtil.getAccessStatus(details);
			final String wipe_status = DominoUtil.getWipeStatus(details);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "updateSecurity",
						3238, 0,
						"Storing calculated values for " +
								"wipe options: " + wipe_options +
								" ,access status: " + access_status +
								" ,wipe status: " + wipe_status +
								" into " + "LotusTraveler.nsf");
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("access_status", access_status));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_status", wipe_status));
		}
	}
}
