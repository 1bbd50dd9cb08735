package com.pelrara.sync.admin;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ClientVersionSelectAllExceptFileImage;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import java.util.List;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public final class UpdateTravelerNSF extends UpdateTravelerDB {

	/**
	 * Walks every Device document and fills in missing security fields and deletion_state, then
	 * marks the security check finished in configuration.
	 */
	private void migrateSecurityFields(Database travelerDB) throws NotesException {
		DocumentCollection dcs = NsfUtils.search(travelerDB, "Form = \"Device\"");
		if (dcs.getCount() > 0) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF","migrateSecurityFields", 526,0, dcs.getCount()
						+ " device records found to be checked for security fields");
			}
			Document doc = dcs.getFirstDocument();
			Document docTemp = null;
			while (null != doc) {
				String access_status = doc.getItemValueString("access_status");
				// Only devices with a missing or empty access_status get security fields, so
				// running this again leaves already migrated devices as they are.
				if(null == access_status || access_status.isEmpty()) {
					addSecurityFields(doc);
				}
				// deletion_state is checked separately from access_status, so a device can get one
				// field without the other.
				if(!doc.hasItem("deletion_state")) {
					setDeletionState(doc);
				}
				// Every device document is saved even when neither field was added, so untouched
				// records are rewritten too.
				doc.save();
				// Fetch the next document before recycling the current one; getNextDocument(doc)
				// needs doc still live, and recycling first would end the walk.
				docTemp = dcs.getNextDocument(doc);
				doc.recycle();
				doc = docTemp;
				docTemp = null;
			}
		}
		ContentStore.recycleDominoObject(dcs);
		// The completion flag is set even when no device documents matched, so the scan is not
		// repeated after a run that found nothing.
		Configuration.NTS_DEVICE_SECURITY_CHECK_FINISHED.setValue(Boolean.valueOf(true), true);
		return;
	}


	private void migrateCompanyId(Database travelerDB) throws NotesException {
		DocumentCollection dcs = NsfUtils.search(travelerDB, "Form = \"User\"");
		// User documents must be processed before devices, because this pass fills the user cache
		// that the device pass and the later userTable.clear() depend on.
		addOrganizationId(dcs, "user(s)");
		if(dcs.getCount() > 0) {
			Document doc = dcs.getFirstDocument();
			Document tempDoc = doc;
			// This loop only recycles the handles of the user collection after addOrganizationId
			// has already walked it; no document is changed here.
			while(null != tempDoc) {
				doc = dcs.getNextDocument();
				ContentStore.recycleDominoObject(tempDoc);
				tempDoc = doc;
			}
		}
		ContentStore.recycleDominoObject(dcs);
		dcs = NsfUtils.search(travelerDB, "Form = \"Device\"");
		// recordName only has to start with "user" or not; any other text takes the device branch
		// in addOrganizationId.
		addOrganizationId(dcs, "device(s}");
		ContentStore.recycleDominoObject(dcs);
		// The user cache is only needed while migrating, so it is emptied before the completion
		// flag is set.
		userTable.clear();
		Configuration.NTS_ORGANIZATION_ID_MIGRATED.setValue(Boolean.valueOf(true), true);
	}

	/**
	 * Writes orgID on every document in the collection; user records resolve it by username and
	 * cache it, all other records resolve it as devices.
	 */
	private void addOrganizationId(DocumentCollection dcs, String recordName) throws 	NotesException {
		if(dcs.getCount() > 0) {
			if( XLog.isLoggable( XLog.FINEST ) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "addOrganizationId", 585, 0,
						dcs.getCount() + " " + recordName + "  records found to be migrated with organization id" );
			}
			Document doc = dcs.getFirstDocument();
			Document docTemp = null;
			while(null != doc) {
				String username = doc.getItemValueString("username");
				// orgid stays 0 until a lookup assigns it; the value written comes from getOrgId
				// or getOrgIdForDevice.
				long orgid = 0;
				if(recordName.startsWith("user")) {
					orgid = getOrgId(username);
					populateUserCache(username, orgid);
				}	else {
					orgid = getOrgIdForDevice(username);
				}
				ContentStore.recycleDominoObject(doc.replaceItemValue("orgID", orgid));
				doc.save();
				// The next document is read before the current one is recycled, for the same
				// reason as in migrateSecurityFields.
				docTemp = dcs.getNextDocument(doc);
				ContentStore.recycleDominoObject(doc);
				doc = docTemp;
				docTemp = null;
			}
		}
	}

	/**
	 * Derives the four security items from the device's DB details and writes them to deviceDoc;
	 * the caller saves it.
	 */
	private void addSecurityFields(Document deviceDoc) throws NotesException {
		String deviceId = deviceDoc.getItemValueString("deviceid");
		String username = deviceDoc.getItemValueString("username");
		DeviceDBDetails details  = new DeviceDBDetails();
		try {
			details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
		} catch (DeviceDaoException dae) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "addSecurityFields", 625,0,
						"failed converting device document to DB details  for deviceid: " +deviceId + " and user: "+username);
			}
			// If conversion fails, no security fields are written, but the caller still saves the
			// document and may set deletion_state.
			return;
		}
		String wipe_options = DominoUtil.getWipeOptions(details);
		String access_status = DominoUtil.getAccessStatus(details);
		String wipe_status = DominoUtil.getWipeStatus(details);
		String security_policy = DominoUtil.getSecurityPolicy(details);
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "addSecurityFields", 634,0, "Adding security fields,  "
					+ "security policy = " +security_policy + " ,wipe options = " + wipe_options + " ,access status = " + access_status
					+ " ,wipe status = " + wipe_status +  " for deviceid: " +deviceId + " and user: "+username);
		}
		ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("security_policy", security_policy));
		ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options));
		ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("access_status", access_status));
		ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_status", wipe_status));
	}

	/**
	 * Sets deletion_state to 2 when a security record exists for the username and device id,
	 * otherwise to 0; the caller saves the document.
	 */
	protected void setDeletionState(Document deviceDoc) throws NotesException {
		String deviceId = deviceDoc.getItemValueString("deviceid");
		String username = deviceDoc.getItemValueString("username");
		boolean hasSecRec = SecurityRecordStore.getInstance().hasRecordFor(username, deviceId);
		if(!hasSecRec) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "setDeletionState", 656,0,
						"unable to obtain security record for device: " +deviceId +
						" and user: "+username + ". setting deletion state to 0");
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 0));
		} else {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "setDeletionState", 663,0,
						"setting deletion state to 2 for device: " +deviceId +
				" and user: "+username);
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
		}
		return;
	}

	/**
	 * Creates the PolicyTraveler settings document and keeps its note id in
	 * default_settings_NoteID; any exception is only logged, leaving the id unset.
	 */
	private void createDefaultSettings(Database travelerDB) {
		try {
			Document settingsDoc = travelerDB.createDocument();
			ContentStore.addDominoObject(settingsDoc);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("Form","PolicyTraveler"));
			// computeWithForm runs before the explicit defaults are set, so the values written
			// below take priority over the form's computed values.
			settingsDoc.computeWithForm(false, false);
			String nokia_security = Configuration.NTS_NOKIA_SECURITY.getString();
			// Unlike the other items, this returned item is not passed to recycleDominoObject.
			settingsDoc.replaceItemValue("NokiaSecurity", nokia_security);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[2],"0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[3],"0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[2], "0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[3], "0"));
			createAppleApplicationSettings(settingsDoc);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamRequired_Keys[3], "0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamSignature_Keys[3], ""));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.LoadRemoteImages_Keys[3], "0"));
			// The truncation size is written as a number here and again as the string "100000" in
			// devPbTruncInpt.
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.TruncationSize[0], 100000));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("devPbTruncInpt", "100000"));
			settingsDoc.save();
			// The note id is read after save so that it refers to the stored document.
			default_settings_NoteID = settingsDoc.getNoteID();
			ContentStore.recycleDominoObject(settingsDoc);
		} catch (Exception notes) {
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDefaultSettings", 712, 0,  notes);
			}
		}
	}

	/**
	 * Writes the fixed application-level defaults at index 6 of each key array; the caller saves
	 * the document.
	 */
	private void createAppleApplicationSettings(Document settingsDoc) throws NotesException {
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPW_Keys[6],"0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWStrength_Keys[6],"1"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWLength_Keys[6], 4));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplWipe_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplWipeCount_Keys[6], 7));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWTO_Keys[6], 30));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPwMinLetters_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWExpire_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWHistory_Keys[6], 0));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApplLevelPWComplex_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.CopyToClipboard_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.LoadRemoteImages_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamRequired_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamSignature_Keys[6], ""));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.BanExportContacts_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ExportAttachments_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.NoAttachments_Keys[6], "0"));
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.EnableTouchID_Keys[6], "0"));
		if(XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "createAppleApplicationSettings", 751, 0,
					"added apple application settings");
		}
	}

	/**
	 * Copies every client version row, without file images, into a new ClientVersions document; a
	 * failed row is logged and skipped, so the rest still get copied.
	 */
	private void populateClientVerionsFromDerby(Database travelerDB)
	throws PersistenceException {

		List<ClientVersionSelectAllExceptFileImage.ResultRow>
		rrs = ClientVersionSelectAllExceptFileImage.getArrayList();

		for( ClientVersionSelectAllExceptFileImage.ResultRow result: rrs	) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "populateClientVerionsFromDerby", 766, 0, result.version, result.clientType);
			}
			Document clientVersionDoc = null;
			try {
				clientVersionDoc = travelerDB.createDocument();
				ContentStore.addDominoObject(clientVersionDoc);
				ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("Form","ClientVersions"));
				ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("clienttype",result.clientType));
				ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("version",result.version));
				ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("assignmentlist",result.assignmentList));
				ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("defaultstate",result.defaultState));
				clientVersionDoc.computeWithForm(false, false);
				// The universal id is read before save and then used to reopen the document after
				// its handle is recycled.
				String unid = clientVersionDoc.getUniversalID();
				clientVersionDoc.save();
				ContentStore.recycleDominoObject(clientVersionDoc);
				// reopen the saved document by its universal id
				clientVersionDoc = travelerDB.getDocumentByUNID(unid);
				// The reopened document is registered with ContentStore and is not recycled in
				// this loop.
				ContentStore.addDominoObject(clientVersionDoc);
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning( "com.pelrara.sync.admin", "UpdateTravelerNSF", "populateClientVerionsFromDerby", 793, 0,
					"Failed to create clientVersion doc in LotusTraveler.nsf for clientType = " + result.clientType
					+ " and version = " + result.version, ne);
				}
			}
		}
	}

	@Override
	public String getDefaultSettingsNoteID() {
		// A null id means createDefaultSettings did not complete; under JUnit this is logged at
		// FINE level, otherwise as an error, and null is still returned.
		if(default_settings_NoteID == null) {
			if(MainTaskUtil.runningJunit) {
				if(XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "getDefaultSettingsNoteID", 808, 0,
						"Default settings entry in LotusTraveler.nsf is missing.  Please restart Traveler to have the default settings recreated.");
				}
			} else {
	      if(XLog.isLoggable(XLog.SEVERE)) {
	        XLog.zIMPLerror( "com.pelrara.sync.admin", "UpdateTravelerNSF", "getDefaultSettingsNoteID", 813, 0,
						"Default settings entry in LotusTraveler.nsf is missing.  Please restart Traveler to have the default settings recreated.");
	      }
			}
		}
		return default_settings_NoteID;
	}

}
