package com.pelrara.sync.admin;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.db.queries.SelectAllAccountIdsFromAccount;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import java.util.Date;
import java.util.List;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

/**
 * Prepares the LotusTraveler Domino database: updates the default settings
 * document, fills in missing policy items, and builds user and device records
 * from the account table.
 */
final public class UpdateTravelerNSF extends UpdateTravelerDB {

	private static final String PRE854 = "pre854"; //$NON-NLS-1$
	




	/**
	 * Initialize the LotusTraveler NSF database.
	 * 
	 */
	@Override
	public void initialize()
	{
		String methodName = "initialize"; //$NON-NLS-1$
		DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
		Database travelerDB = null;
		
		try
		{
			// The template migration runs before the database is opened, so the searches below see
			// the migrated design.
			migrateTemplate(_dtData);
			// A null database skips all work. The finally block then has nothing to release.
			travelerDB = _dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
			if (null != travelerDB) {
			    ContentStore.addDominoObject(travelerDB);
				DocumentCollection settingsDC = NsfUtils.search(travelerDB, "Form = \"PolicyTraveler\""); //$NON-NLS-1$
				Document settingsDoc = null;
				// With no PolicyTraveler document, a fresh default is created and none of the
				// migration steps below run. Only an existing document is upgraded.
				if (settingsDC.getCount() == 0)
				{
					createDefaultSettings(travelerDB);
				}
				else
				{
					// always set this in the default settings doc to keep 
					// in sync with the configuration.
					String nokia_security = 
						Configuration.NTS_NOKIA_SECURITY.getString();
					settingsDoc = settingsDC.getFirstDocument();
					ContentStore.addDominoObject(settingsDoc);
					ContentStore.recycleDominoObject(
						settingsDoc.replaceItemValue("NokiaSecurity", 
							nokia_security));
					
					// one time update if the saved default settings doc lacks this item
					if (!settingsDoc.hasItem(DevProfileConstants.ApplLevelPW_Keys[3]))
					{ 
						settingsDoc.computeWithForm(false, false);
						
						// grant [Administrator] role to manager-level persons and person groups
						
						ACL acl = travelerDB.getACL();
						ACLEntry aclEntry = acl.getFirstEntry();
						while (aclEntry != null)
						{
							if ((aclEntry.getUserType() == ACLEntry.TYPE_PERSON || aclEntry.getUserType() == ACLEntry.TYPE_PERSON_GROUP) && aclEntry.getLevel() == ACL.LEVEL_MANAGER)
							{	
								aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$ 
								// Saving inside the loop writes the ACL once for each matching
								// entry, so every role grant is stored as soon as it is enabled.
								acl.save();	
							}
							// Keep the current entry until the next one has been fetched.
							// Recycling it first would break getNextEntry.
							ACLEntry temp = aclEntry;
							aclEntry = acl.getNextEntry();
							ContentStore.recycleDominoObject(temp);
						}
						ContentStore.recycleDominoObject(acl);	
					}	
					
					if (Configuration.NTS_USER_LIMITS_MIGRATE.getBoolean()) {
						// migrate user limit settings into default user
						// settings in LotusTraveler database
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 129, 0,
									"Migrate user limits");
						// Each limit is written twice, as an input item and a devP item, so both
						// stay equal to the configured value. For example, an email limit of 500
						// sets both mailLimitInput and devPEmailFLimit to "500".
						try {
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("mailLimitInput", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_EMAIL_LIMIT
											.getInt())));
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("devPEmailFLimit", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_EMAIL_LIMIT
											.getInt())));
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("calPLimitInput", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_EVENTS_LIMIT
											.getInt())));
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("devPcalPLimit", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_EVENTS_LIMIT
											.getInt())));
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("journalLimitInput", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_NOTES_LIMIT
											.getInt())));
							ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("devPJournalLimit", //$NON-NLS-1$
									String.valueOf(Configuration.NTS_USER_NOTES_LIMIT
											.getInt())));
						} catch (ClassCastException ex) {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 150, 0,
								"Unable to migrate user limit settings", ex); //$NON-NLS-1$
						}
					}


					// Delete ItemValue for a PRE854
					if(settingsDoc.hasItem(PRE854))
						settingsDoc.removeItem(PRE854);
					
					
					// migrate extended policy settings into default settings
					// document
					if (!settingsDoc.hasItem(DevProfileConstants.EnablePW_Keys[5]))
					{
						// These values are written as strings, except the inactivity value (30),
						// the password length (4) and the wipe count (7), which are stored as
						// numbers.
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EnablePW_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EnablePWAction_Keys[5], "3"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.Inactivity_Keys[5], 30));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWComplex_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWComplexCount_Keys[5], "2"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWExpire_Keys[5], "90"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWHistory_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWLength_Keys[5], 4));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.PWAlphanumeric_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EnableWipe_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.WipeCount_Keys[5], 7));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.ManualRoaming_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.NoAttachments_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EncryptOtherDevice_Keys[5], "0"));
					}
					
					//add require-approved-apps keys if missing.
					//if the saved settings doc already has the keys don't flip them.
					if (!settingsDoc.hasItem(DevProfileConstants.RequireApprovedapps_Keys[2]))
					{
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[2], "0"));
					}		
					
					if (!settingsDoc.hasItem(DevProfileConstants.RequireApprovedapps_Keys[3]))
					{
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[3], "0"));
					}
									
					if (!settingsDoc.hasItem(DevProfileConstants.ApprovedAppsTimestamp_Keys[2]))
					{
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[2], "0"));
					}
					
					if (!settingsDoc.hasItem(DevProfileConstants.ApprovedAppsTimestamp_Keys[3]))
					{
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[3], "0"));
					}	
					
					// add the Bcc-myself items if missing
					if (!settingsDoc.hasItem(DevProfileConstants.DeviceMailAlwaysBccMyself[0]))
					{
						// The Bcc item is stored as a number 0, but mailAlwaysBccMyselfHA is
						// stored as the string "0". Both are added only when the first one is
						// missing.
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.DeviceMailAlwaysBccMyself[0], 0));
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue("mailAlwaysBccMyselfHA", "0")); //$NON-NLS-1$ //$NON-NLS-2$						
					}
					

					// Unlike the other added defaults, this one starts as "1".
					if (!settingsDoc.hasItem(DevProfileConstants.BanExportCalendar_Keys[3]))
					{
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.BanExportCalendar_Keys[3], "1"));
					}
					

					if (!settingsDoc.hasItem(DevProfileConstants.BanExportContacts_Keys[3]))
					{
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.BanExportContacts_Keys[3], "0"));
					}
					
					if(settingsDoc.hasItem(DevProfileConstants.DeviceAutoSync[0])){
						//Remove old AutoSync Param, save the value to the configuration
						String oldAutoSync = settingsDoc.getItemValueString(DevProfileConstants.DeviceAutoSync[0]);
						// Only "0" and "1" are carried into the configuration. Any other value is
						// dropped, but the item is still removed.
						if("1".equals(oldAutoSync) || "0".equals(oldAutoSync))
						{
							Configuration.NTS_DEVP_DEVICEAUTOSYNC.setValue(oldAutoSync);
							
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 246, 0,
									"AutoSync value migrated to " + oldAutoSync); //$NON-NLS-1$
						}
						
						settingsDoc.removeItem(DevProfileConstants.DeviceAutoSync[0]);
						
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 250, 0,
							"Removed DeviceAutoSync(devPdPType) from default settings document."); //$NON-NLS-1$
					}
					
					// add Apple application settings if missing
					if (!settingsDoc.hasItem(DevProfileConstants.ApplLevelPW_Keys[6])){
						createAppleApplicationSettings(settingsDoc);
					}

					//add untrusted certificates policy if missing
					if (!settingsDoc.hasItem(DevProfileConstants.BanUntrustedCerts_Keys[3])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.BanUntrustedCerts_Keys[3], "0"));
					}
					
					// add mam params if they are missing in default setting docs
					if (!settingsDoc.hasItem(DevProfileConstants.MamRequired_Keys[3])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.MamRequired_Keys[3], "0"));
					}
					if (!settingsDoc.hasItem(DevProfileConstants.MamSignature_Keys[3])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.MamSignature_Keys[3], "")); //$NON-NLS-1$
					}
					
					if (!settingsDoc.hasItem(DevProfileConstants.MamRequired_Keys[6])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.MamRequired_Keys[6], "0"));
					}
					if (!settingsDoc.hasItem(DevProfileConstants.MamSignature_Keys[6])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.MamSignature_Keys[6], "")); //$NON-NLS-1$
					}
					
					if( !settingsDoc.hasItem(DevProfileConstants.LoadRemoteImages_Keys[3])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.LoadRemoteImages_Keys[3], "0"));
					}
					if( !settingsDoc.hasItem(DevProfileConstants.LoadRemoteImages_Keys[6])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.LoadRemoteImages_Keys[6], "0"));
					}
					// getItemValueInteger returns 0 when the item is missing, so only a stored
					// value of exactly 5000 is raised to 100000. The number and its text twin
					// devPbTruncInpt are updated together.
					int truncSize = settingsDoc.getItemValueInteger(DevProfileConstants.TruncationSize[0]);
					if(truncSize == 5000){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.TruncationSize[0], 100000)); 
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue("devPbTruncInpt", "100000"));
					}
							
					//add new policy for android 10
					if (!settingsDoc.hasItem(DevProfileConstants.PWAndroid10_Keys[3])){
						// The default for the new Android 10 item depends on the settings already
						// in the document, so this runs after the earlier items have been filled
						// in.
						String pwAndroid10Default = determineAndroid10PWDefault(settingsDoc);
						ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.PWAndroid10_Keys[3], pwAndroid10Default));
					}
					
					// Every change above, including removed items, is kept only by this save. If
					// an exception is thrown earlier, none of it is written and the note ID below
					// is not cached.
					settingsDoc.save();
					//Cache the default_settings_NoteID
					default_settings_NoteID = settingsDoc.getNoteID();
					//Recycle settings documents
					Document tempDoc = settingsDoc;
					// Recycle every matched settings document, not only the first, so that handles
					// for duplicate PolicyTraveler documents are released. getNextDocument is
					// called before recycling, because a recycled document can no longer be used
					// to step the collection.
					while(null != tempDoc){
						settingsDoc = settingsDC.getNextDocument();
						ContentStore.recycleDominoObject(tempDoc);
						tempDoc = settingsDoc;
					}					
				}

				ContentStore.recycleDominoObject(settingsDC);

				// If the NSF has no user documents yet, add the users and devices
				// from the NTSDB account table.
				List<SelectAllAccountIdsFromAccount.ResultRow> accounts = SelectAllAccountIdsFromAccount
						.getArrayList();
				// An empty or null account list means that every User and Device document is
				// deleted.
				if (null == accounts || accounts.isEmpty()) {
					// No accounts: remove all user and device documents
					// from this NSF.

					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 
							333, 0, "NTSDB account table has no users"); //$NON-NLS-1$
					DocumentCollection dcAll = NsfUtils.search(travelerDB, "Form = \"Device\" | Form = \"User\""); //$NON-NLS-1$
					if (dcAll.getCount() > 0) {
						Document doc = dcAll.getFirstDocument();
						// This walk only adds and recycles handles so each document is released;
						// the documents stay in the collection and are deleted by removeAll below.
						Document tempDoc = doc;
						while (null != tempDoc) {
							ContentStore.addDominoObject(tempDoc);
							doc = dcAll.getNextDocument();
							ContentStore.recycleDominoObject(tempDoc);
							tempDoc = doc;
						}

						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 
								349, 0,
								"Removing " + dcAll.getCount() + " documents."); //$NON-NLS-1$ //$NON-NLS-2$
						// removeAll(true) forces deletion even if a document was modified by
						// someone else since it was read. dcAll is still valid here because only
						// the documents, not the collection, were recycled.
						dcAll.removeAll(true);

					}
					ContentStore.recycleDominoObject(dcAll);

				}
				else
				{
					DocumentCollection dc = NsfUtils.search(travelerDB, "Form = \"User\""); //$NON-NLS-1$
					// Only the count is needed. The loop just releases the handles of the
					// documents it found.
					int matches = dc.getCount();
					Document doc = dc.getFirstDocument();
					// Recycle all found docs
					Document tempDoc = doc;
					while (null != tempDoc) {
						doc = dc.getNextDocument();
						ContentStore.recycleDominoObject(tempDoc);
						tempDoc = doc;
					}
					tempDoc = null;
					ContentStore.recycleDominoObject(dc);

					if (XLog.isLoggable(XLog.FINEST))
						XLog
								.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 
									372, 0, matches
										+ " users found in LotusTraveler Domino database"); //$NON-NLS-1$
					// Users and devices are rebuilt only when the NSF has no User documents at
					// all. Otherwise only the flag-controlled migrations run, so existing
					// documents are never duplicated.
					if (matches == 0) {
						// add users from NTSDB
						for (SelectAllAccountIdsFromAccount.ResultRow account : accounts) {
							// The admin login is skipped, and an account with no devices gets no
							// User document.
							if ("admin".equals(account.loginName)) { //$NON-NLS-1$
							} else {
								List<SelectDevicesByAccountID.ResultRow> devices = SelectDevicesByAccountID
										.getArrayList(account.accountid);
								if (!devices.isEmpty()) {
									Document userDoc = travelerDB
											.createDocument();
									ContentStore.addDominoObject(userDoc);
									ContentStore.recycleDominoObject(userDoc
											.replaceItemValue("Form", "User")); //$NON-NLS-1$ //$NON-NLS-2$
									ContentStore
											.recycleDominoObject(userDoc.replaceItemValue(
													"username", //$NON-NLS-1$
													account.loginName));
									ContentStore.recycleDominoObject(userDoc
											.replaceItemValue("accountID", //$NON-NLS-1$
													Long.toString(account.accountid)));
									ContentStore.recycleDominoObject(userDoc
											.replaceItemValue("orgID", getOrgId(account.loginName))); //$NON-NLS-1$
									
									// computeWithForm runs before save so that computed items from
									// the form are stored with the document.
									userDoc.computeWithForm(false, false);
									userDoc.save();
									
									ContentStore.recycleDominoObject(userDoc);
									userDoc = null;

									if (XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
												methodName, 406, 0, "Added user " //$NON-NLS-1$
														+ account.loginName);
									for (SelectDevicesByAccountID.ResultRow device : devices) {
										
										// skip Windows Intera and any 
										//  'primesync' devices
										if ( null == device.deviceName ||
										     "Intera".equals(device.deviceName) ||  //$NON-NLS-1$
										     "primesync".equals(device.deviceName) ) //$NON-NLS-1$
											continue;
											
										// create device doc
										Document deviceDoc = travelerDB
												.createDocument();
										ContentStore.addDominoObject(deviceDoc);
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("Form", //$NON-NLS-1$
														"Device")); //$NON-NLS-1$
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue(
														"deviceid", device.deviceName)); //$NON-NLS-1$
										// set device provider, type, and version
										String[] description = devDescriptionParts(device.deviceDescription);
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue(
														"device_provider", //$NON-NLS-1$
														description[0]));
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("device_type", //$NON-NLS-1$
														description[1]));
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("device_level", //$NON-NLS-1$
														description[2]));

										// security policy level derived from the device description
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue(
														"secPolicyLevel", //$NON-NLS-1$
														securityLevelClient(description)));
										// wipeSupported is set only when the level does not start
										// with "8.0" and the type does not start with "Nokia".
										// Otherwise the item is left unset.
										if (!description[2].startsWith("8.0") && //$NON-NLS-1$
										    !description[1].startsWith("Nokia")	//$NON-NLS-1$
										    
										) {
											ContentStore
													.recycleDominoObject(deviceDoc
															.replaceItemValue(
																	"wipeSupported", //$NON-NLS-1$
																	"1")); //$NON-NLS-1$
										}
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("accountID", //$NON-NLS-1$
														Long.toString(account.accountid)));
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("username", account.loginName)); //$NON-NLS-1$
										
										// copy the stored security record into the device doc
										SecurityRecordStore securityRS = SecurityRecordStore.getInstance();
										SecurityRecord secRecord = securityRS.getRecord(account.loginName, device.deviceName);
										updateSecurity(secRecord, deviceDoc, null);
										
										long syncTime = device.timeSyncInGud;
										if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
													methodName, 445, 0, "synctime=" //$NON-NLS-1$
															+ syncTime);
										// timeSyncInGud is taken as seconds, hence the
										// multiplication by 1000. For example, 1000000000 becomes
										// 1000000000000 ms. A value of zero or less leaves
										// lastSyncTime unset.
										if (syncTime > 0) {
											DateTime st = _dtData
													.getNotesSessionEither()
													.createDateTime(
															new Date(syncTime * 1000));
											ContentStore.recycleDominoObject(deviceDoc
													.replaceItemValue("lastSyncTime", st)); //$NON-NLS-1$
											ContentStore.recycleDominoObject(st);
										}
										
										// orgId in device
										String orgId = getOrgIdForDevice(account.loginName);
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("orgID", orgId)); //$NON-NLS-1$

										if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
													methodName, 456, 0, "Added device " //$NON-NLS-1$
															+ device.toString());
										
										deviceDoc.computeWithForm(false, false);
										deviceDoc.save();
										
										ContentStore.recycleDominoObject(deviceDoc);
										deviceDoc = null;
									}
								}
							}
						}
					}
					else {
						// migrate SecurityKey to new security fields device, phone, vault, and notes

						if (!Configuration.NTS_DEVICE_SECURITY_CHECK_FINISHED.getBoolean()) {
							migrateSecurityFields(travelerDB);
						}
						
						// migrate orgId
						if (!Configuration.NTS_ORGANIZATION_ID_MIGRATED.getBoolean()) {
							migrateCompanyId(travelerDB);
						}
					}
					
					// populate Client Versions document if it is missing
					DocumentCollection dcs = NsfUtils.search(travelerDB, "Form = \"ClientVersions\""); //$NON-NLS-1$
					// The ClientVersions document is filled from the account database only when
					// none exists. An existing one is left unchanged and its handles are released.
					if (dcs.getCount() == 0) {
						populateClientVerionsFromDerby(travelerDB);						
					}
					else
					{
						doc = dcs.getFirstDocument();
						// Recycle all found docs
						tempDoc = doc;
						while (null != tempDoc) {
							doc = dcs.getNextDocument();
							ContentStore.recycleDominoObject(tempDoc);
							tempDoc = doc;
						}	
					}
					ContentStore.recycleDominoObject(dcs);
					
				}
			}
		}
		catch (Exception ne)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 508, 0, "Error trying to initialize LotusTraveler Domino database", ne);//$NON-NLS-1$
		}
		finally {
		    // The database is released even after an exception, but only if it was opened.
		    if (null != travelerDB) {
		        _dtData.recycleDatabase("", "LotusTraveler.nsf");
		    }
		}
	}


}
