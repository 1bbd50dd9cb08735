/*
 * Keeps LotusTraveler.nsf, the Domino admin database of User, Device, ClientVersions and
 * PolicyTraveler documents, in step with the account table, the security record store and the push
 * listeners. initialize upgrades the default settings document, then purges, seeds or migrates
 * user and device documents depending on how many accounts and user documents exist. cleanupDB,
 * driven by an addin command, repairs account ids, removes or marks orphan records, and purges
 * device documents held in deletion_state 1 past an expiration time. TravelerNSFRunnable takes
 * queued TravelerDBRecord requests from m_queue; its handlers find or create documents, preferring
 * note IDs cached in listeners over formula searches. A NotesException in a handler sets
 * isAttemptRecovery, and the next poll closes and reopens the database.
 */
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
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ClientVersionSelectAllExceptFileImage;
import lotus.domino.NotesException;
import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.caf.UserCacheManager;
import java.util.Iterator;
import java.util.Set;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import com.pelrara.sync.db.queries.SelectSecurityRecordsForUserDevice;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepares the LotusTraveler Domino database: updates the default settings
 * document, fills in missing policy items, and builds user and device records
 * from the account table.
 */
final public class UpdateTravelerNSF extends UpdateTravelerDB {

	/**
	 * Name of an item that initialize deletes from the saved default settings document whenever it
	 * is present; it is never written by this class.
	 */
	private static final String PRE854 = "pre854"; //$NON-NLS-1$
	




	/**
	 * Initialize the LotusTraveler NSF database.
	 * 
	 */
	@Override
	public void initialize()
	{
		// Brings the database in line with configuration and the account table in four steps:
		// migrateTemplate, then creating or upgrading the PolicyTraveler settings document, then
		// purging, seeding or migrating User and Device documents, and finally seeding
		// ClientVersions documents. Every exception is logged and swallowed at the end, so a
		// failure partway leaves the steps already saved in place and skips the rest.
		String methodName = "initialize"; //$NON-NLS-1$
		DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
		// Stays null until the database is opened, which tells the finally block whether there is
		// a handle to release.
		Database travelerDB = null;
		
		try
		{
			// Runs before the database is fetched; if it throws, control jumps to the catch with
			// travelerDB still null, so nothing else here runs and nothing is released.
			migrateTemplate(_dtData);
			// Uses the same server and file name pair that the finally block passes to
			// recycleDatabase. A null result skips all remaining work without a log entry.
			travelerDB = _dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
			if (null != travelerDB) {
			    ContentStore.addDominoObject(travelerDB);
				// Several PolicyTraveler documents may match; only the first is upgraded, but the
				// loop after the save walks all of them to release their handles.
				DocumentCollection settingsDC = NsfUtils.search(travelerDB, "Form = \"PolicyTraveler\""); //$NON-NLS-1$
				Document settingsDoc = null;
				// With no settings document, createDefaultSettings builds and saves one and caches
				// its note ID; the whole upgrade branch below is skipped on this run.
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
					// The first document in collection order becomes the one that is upgraded and
					// whose note ID is cached.
					settingsDoc = settingsDC.getFirstDocument();
					ContentStore.addDominoObject(settingsDoc);
					// replaceItemValue returns the new Item, which is handed straight to
					// ContentStore for release; every item write in this class wraps the call the
					// same way.
					ContentStore.recycleDominoObject(
						settingsDoc.replaceItemValue("NokiaSecurity", 
							nokia_security));
					
					// one time update if the saved default settings doc lacks this item
					if (!settingsDoc.hasItem(DevProfileConstants.ApplLevelPW_Keys[3]))
					{ 
						// Runs the form's formulas over the stored document without raising
						// errors, so items the form defines get values before the role grant
						// below; this whole block runs only while ApplLevelPW_Keys[3] is absent,
						// so it happens once.
						settingsDoc.computeWithForm(false, false);
						
						// grant [Administrator] role to manager-level persons and person groups
						
						ACL acl = travelerDB.getACL();
						// The next entry is fetched before the current one is released so the ACL
						// walk keeps its place.
						ACLEntry aclEntry = acl.getFirstEntry();
						while (aclEntry != null)
						{
							// Only entries of person or person-group type that hold exactly
							// Manager level qualify; servers and entries at other levels are left
							// unchanged.
							if ((aclEntry.getUserType() == ACLEntry.TYPE_PERSON || aclEntry.getUserType() == ACLEntry.TYPE_PERSON_GROUP) && aclEntry.getLevel() == ACL.LEVEL_MANAGER)
							{	
								aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$ 
								// The ACL is saved after each role grant, so grants made before a
								// later failure are already stored.
								acl.save();	
							}
							ACLEntry temp = aclEntry;
							aclEntry = acl.getNextEntry();
							ContentStore.recycleDominoObject(temp);
						}
						ContentStore.recycleDominoObject(acl);	
					}	
					
					// When the migrate switch is on, each of the three configured limits is
					// written as text into two items; for example an email limit of 500 puts "500"
					// into both mailLimitInput and devPEmailFLimit.
					if (Configuration.NTS_USER_LIMITS_MIGRATE.getBoolean()) {
						// migrate user limit settings into default user
						// settings in LotusTraveler database
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 129, 0,
									"Migrate user limits");
						// Only a ClassCastException is handled here; limit items written before it
						// stay written and the upgrade continues, while any other exception ends
						// initialize through the outer catch.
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
						// EnablePW_Keys[5] acts as the marker for this whole group: when it is
						// missing, all fourteen index-5 items are written together, replacing any
						// of them that already exist.
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EnablePW_Keys[5], "0"));
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.EnablePWAction_Keys[5], "3"));
						// Inactivity, PWLength and WipeCount are written as numbers; the other
						// items of this group are written as text.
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
						// Each of these four items is checked on its own, so a document holding
						// some of them keeps those values and receives only the missing ones.
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[2], "0"));
					}		
					
					if (!settingsDoc.hasItem(DevProfileConstants.RequireApprovedapps_Keys[3]))
					{
						ContentStore.recycleDominoObject(
								settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[3], "0"));
					}
									
					// The timestamp items start at the text "0", the same value
					// createDefaultSettings writes for a new document.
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
						// Both items are added only when DeviceMailAlwaysBccMyself[0] is missing;
						// the first is written as the number 0 and mailAlwaysBccMyselfHA as the
						// text "0".
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.DeviceMailAlwaysBccMyself[0], 0));
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue("mailAlwaysBccMyselfHA", "0")); //$NON-NLS-1$ //$NON-NLS-2$						
					}
					

					// Unlike the neighbouring defaults, this item starts at "1".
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
					
					// The old AutoSync item is moved out of the document: its value goes to
					// configuration only when it is exactly "1" or "0", and the item is removed in
					// every case, so a value such as "2" is dropped without being copied.
					if(settingsDoc.hasItem(DevProfileConstants.DeviceAutoSync[0])){
						//Remove old AutoSync Param, save the value to the configuration
						String oldAutoSync = settingsDoc.getItemValueString(DevProfileConstants.DeviceAutoSync[0]);
						if("1".equals(oldAutoSync) || "0".equals(oldAutoSync))
						{
							// Written to configuration immediately, independent of whether the
							// settings document save below succeeds.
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
						// createAppleApplicationSettings writes the full index-6 set, including
						// LoadRemoteImages, MamRequired and MamSignature at index 6, so the later
						// per-item checks for those keys then find them present.
						createAppleApplicationSettings(settingsDoc);
					}

					//add untrusted certificates policy if missing
					if (!settingsDoc.hasItem(DevProfileConstants.BanUntrustedCerts_Keys[3])){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.BanUntrustedCerts_Keys[3], "0"));
					}
					
					// add mam params if they are missing in default setting docs
					if (!settingsDoc.hasItem(DevProfileConstants.MamRequired_Keys[3])){
						// MamRequired and MamSignature are checked at index 3 and index 6
						// independently; signatures default to an empty string, the required flags
						// to "0".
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
					// getItemValueInteger reads a missing item as 0, so only a stored value of
					// exactly 5000 is raised to 100000, in both the numeric item and the
					// devPbTruncInpt text item; any other value is kept.
					int truncSize = settingsDoc.getItemValueInteger(DevProfileConstants.TruncationSize[0]);
					if(truncSize == 5000){
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue(DevProfileConstants.TruncationSize[0], 100000)); 
						ContentStore.recycleDominoObject(settingsDoc
								.replaceItemValue("devPbTruncInpt", "100000"));
					}
							
					//add new policy for android 10
					if (!settingsDoc.hasItem(DevProfileConstants.PWAndroid10_Keys[3])){
						// Computed from the document after the defaults above were written, so
						// this run's additions are part of its input.
						String pwAndroid10Default = determineAndroid10PWDefault(settingsDoc);
						ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.PWAndroid10_Keys[3], pwAndroid10Default));
					}
					
					// All upgrade edits above live only in memory until this save; an exception
					// before it loses them, although ACL role grants and the AutoSync
					// configuration value are already stored by then.
					settingsDoc.save();
					//Cache the default_settings_NoteID
					default_settings_NoteID = settingsDoc.getNoteID();
					//Recycle settings documents
					Document tempDoc = settingsDoc;
					// The collection's cursor sits on the first document, so getNextDocument walks
					// the remaining settings documents; each handle is released only after the
					// next one is fetched.
					while(null != tempDoc){
						settingsDoc = settingsDC.getNextDocument();
						ContentStore.recycleDominoObject(tempDoc);
						tempDoc = settingsDoc;
					}					
				}

				// Released in both the create and upgrade branches before the user phase starts.
				ContentStore.recycleDominoObject(settingsDC);

				// If the NSF has no user documents yet, add the users and devices
				// from the NTSDB account table.
				List<SelectAllAccountIdsFromAccount.ResultRow> accounts = SelectAllAccountIdsFromAccount
						.getArrayList();
				// An empty or null account list means no user should have admin records, so every
				// User and Device document is deleted rather than seeded.
				if (null == accounts || accounts.isEmpty()) {
					// No accounts: remove all user and device documents
					// from this NSF.

					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 
							333, 0, "NTSDB account table has no users"); //$NON-NLS-1$
					// One search covers both forms so a single removeAll clears them together.
					DocumentCollection dcAll = NsfUtils.search(travelerDB, "Form = \"Device\" | Form = \"User\""); //$NON-NLS-1$
					if (dcAll.getCount() > 0) {
						// Each document is registered and released so no document handle remains
						// open when removeAll deletes the collection's documents from the
						// database.
						Document doc = dcAll.getFirstDocument();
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
						// The true argument forces removal even for documents changed since they
						// were read.
						dcAll.removeAll(true);

					}
					ContentStore.recycleDominoObject(dcAll);

				}
				else
				{
					// The User documents are only counted; their handles are released straight
					// away.
					DocumentCollection dc = NsfUtils.search(travelerDB, "Form = \"User\""); //$NON-NLS-1$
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
					// Seeding from the account table happens only when the database has no User
					// document at all; otherwise the one-time migrations run instead.
					if (matches == 0) {
						// add users from NTSDB
						for (SelectAllAccountIdsFromAccount.ResultRow account : accounts) {
							// The account whose login name is exactly "admin" is skipped; the
							// empty branch is deliberate and no document is made for it.
							if ("admin".equals(account.loginName)) { //$NON-NLS-1$
							} else {
								List<SelectDevicesByAccountID.ResultRow> devices = SelectDevicesByAccountID
										.getArrayList(account.accountid);
								// An account without device rows gets no User document, but an
								// account whose devices are all filtered out below still gets one.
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
									
									// Form formulas run before the save so the stored document
									// carries the form's computed items.
									userDoc.computeWithForm(false, false);
									userDoc.save();
									
									ContentStore.recycleDominoObject(userDoc);
									userDoc = null;

									if (XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
												methodName, 406, 0, "Added user " //$NON-NLS-1$
														+ account.loginName);
									// Device rows with a null name or either of the two listed
									// names are skipped before any document is created.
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
										// wipeSupported is set to "1" unless the level starts with
										// "8.0" or the type starts with the literal checked here;
										// for example a level of "8.0.2" leaves the item unset,
										// while "9.1" with any other type sets it.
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
										// A device without a stored record gets null, and
										// updateSecurity then writes nothing; passing null thread
										// data makes updateSecurity fetch the current thread's
										// data itself.
										SecurityRecord secRecord = securityRS.getRecord(account.loginName, device.deviceName);
										updateSecurity(secRecord, deviceDoc, null);
										
										// The account table holds seconds, so the value is
										// multiplied by 1000 for Date; for example 3600 becomes
										// 3,600,000 milliseconds.
										long syncTime = device.timeSyncInGud;
										if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
													methodName, 445, 0, "synctime=" //$NON-NLS-1$
															+ syncTime);
										// A zero or negative sync time leaves the document without
										// a lastSyncTime item.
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
										long orgId = getOrgIdForDevice(account.loginName);
										ContentStore.recycleDominoObject(deviceDoc
												.replaceItemValue("orgID", orgId)); //$NON-NLS-1$

										if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF",
													methodName, 456, 0, "Added device " //$NON-NLS-1$
															+ device.toString());
										
										// Same order as for the user document: form formulas
										// first, then the save, then release.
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
							// migrateSecurityFields sets this configuration flag when it
							// completes, so the pass runs on one startup only; if it throws, the
							// flag stays unset and the pass repeats next time.
							migrateSecurityFields(travelerDB);
						}
						
						// migrate orgId
						if (!Configuration.NTS_ORGANIZATION_ID_MIGRATED.getBoolean()) {
							// Guarded the same way: migrateCompanyId sets
							// NTS_ORGANIZATION_ID_MIGRATED at its end, so it runs once unless it
							// fails.
							migrateCompanyId(travelerDB);
						}
					}
					
					// populate Client Versions document if it is missing
					DocumentCollection dcs = NsfUtils.search(travelerDB, "Form = \"ClientVersions\""); //$NON-NLS-1$
					// ClientVersions documents are copied from the relational table only when none
					// exist at all; if even one exists nothing is added, and this step is skipped
					// entirely when the account table is empty.
					if (dcs.getCount() == 0) {
						populateClientVerionsFromDerby(travelerDB);						
					}
					else
					{
						// Reuses the doc and tempDoc locals from the user search, only to release
						// each existing ClientVersions document.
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
			// Errors from any step, including migrateTemplate and the one-time migrations, end up
			// here and are only logged.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", methodName, 508, 0, "Error trying to initialize LotusTraveler Domino database", ne);//$NON-NLS-1$
		}
		finally {
		    // Released only when the open succeeded, using the same name pair as the open.
		    if (null != travelerDB) {
		        _dtData.recycleDatabase("", "LotusTraveler.nsf");
		    }
		}
	}

	/**
	 * Walks each Device document once, filling the four derived security items when access_status
	 * is empty and adding deletion_state when the item is absent, then saving. Afterwards the
	 * configuration flag that initialize checks is set. A NotesException propagates to initialize
	 * before the flag is set, so the pass repeats on the next startup.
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
				// getItemValueString gives an empty string for a missing item, so both a missing
				// and an empty access_status trigger the fill.
				if(null == access_status || access_status.isEmpty()) {
					addSecurityFields(doc);
				}
				// Only a missing item triggers setDeletionState; a stored value, including 0 or 1,
				// is kept as is.
				if(!doc.hasItem("deletion_state")) {
					setDeletionState(doc);
				}
				// Saved whether or not either block changed anything.
				doc.save();
				// The next document is taken relative to the current one before the current handle
				// is released.
				docTemp = dcs.getNextDocument(doc);
				doc.recycle();
				doc = docTemp;
				docTemp = null;
			}
		}
		ContentStore.recycleDominoObject(dcs);
		Configuration.NTS_DEVICE_SECURITY_CHECK_FINISHED.setValue(Boolean.valueOf(true), true);
		return;
	}


	/**
	 * Runs two passes, User documents first and then Device documents, writing orgID into each,
	 * then clears userTable and sets the configuration flag that stops initialize from running
	 * this again.
	 */
	private void migrateCompanyId(Database travelerDB) throws NotesException {
		DocumentCollection dcs = NsfUtils.search(travelerDB, "Form = \"User\"");
		// The label starts with "user", which makes addOrganizationId use getOrgId and
		// populateUserCache for this pass.
		addOrganizationId(dcs, "user(s)");
		if(dcs.getCount() > 0) {
			// The user collection is walked once more, releasing each document through
			// ContentStore before the collection itself is released.
			Document doc = dcs.getFirstDocument();
			Document tempDoc = doc;
			while(null != tempDoc) {
				doc = dcs.getNextDocument();
				ContentStore.recycleDominoObject(tempDoc);
				tempDoc = doc;
			}
		}
		ContentStore.recycleDominoObject(dcs);
		dcs = NsfUtils.search(travelerDB, "Form = \"Device\"");
		// Any label that does not start with "user" selects the getOrgIdForDevice path.
		addOrganizationId(dcs, "device(s}");
		ContentStore.recycleDominoObject(dcs);
		// Cleared only after both passes; an exception in either pass skips this and the flag
		// below.
		userTable.clear();
		Configuration.NTS_ORGANIZATION_ID_MIGRATED.setValue(Boolean.valueOf(true), true);
	}

	/**
	 * Writes orgID into each document of the collection and saves it, choosing the lookup by the
	 * label: a label starting with "user" uses getOrgId and also calls populateUserCache, any
	 * other label uses getOrgIdForDevice. The label appears in the log line as well.
	 */
	private void addOrganizationId(DocumentCollection dcs, String recordName) throws 	NotesException {
		if(dcs.getCount() > 0) {
			if( XLog.isLoggable( XLog.FINEST ) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "addOrganizationId", 585, 0,
						dcs.getCount() + " " + recordName + "  records found to be migrated with organization id" );
			}
			Document doc = dcs.getFirstDocument();
			Document docTemp = null;
			// Walks with getNextDocument(doc) taken before the current handle is released, so
			// release does not disturb the walk.
			while(null != doc) {
				String username = doc.getItemValueString("username");
				long orgid = 0;
				if(recordName.startsWith("user")) {
					orgid = getOrgId(username);
					populateUserCache(username, orgid);
				}	else {
					orgid = getOrgIdForDevice(username);
				}
				// orgID is stored as a number, the same item type that initialize writes for new
				// device documents.
				ContentStore.recycleDominoObject(doc.replaceItemValue("orgID", orgid));
				doc.save();
				docTemp = dcs.getNextDocument(doc);
				ContentStore.recycleDominoObject(doc);
				doc = docTemp;
				docTemp = null;
			}
		}
	}

	/**
	 * Derives wipe_options, access_status, wipe_status and security_policy from the document's own
	 * items through DeviceDBDetails and writes them back. When conversion throws
	 * DeviceDaoException the document is left unchanged and the method returns; it never saves, so
	 * the caller's save stores the result.
	 */
	private void addSecurityFields(Document deviceDoc) throws NotesException {
		String deviceId = deviceDoc.getItemValueString("deviceid");
		String username = deviceDoc.getItemValueString("username");
		// The empty object is replaced on success; on failure the method returns before using it.
		DeviceDBDetails details  = new DeviceDBDetails();
		try {
			details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
		} catch (DeviceDaoException dae) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "addSecurityFields", 625,0,
						"failed converting device document to DB details  for deviceid: " +deviceId + " and user: "+username);
			}
			return;
		}
		String wipe_options = DominoUtil.getWipeOptions(details);
		// All four values are computed from the same details object, so they reflect the document
		// as it was before any of them is written.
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
	 * Writes deletion_state 2 when the security record store has a record for this user and
	 * device, and 0 when it has none, replacing whatever value was there, including 1. Only the
	 * in-memory document is changed; callers save it.
	 */
	protected void setDeletionState(Document deviceDoc) throws NotesException {
		String deviceId = deviceDoc.getItemValueString("deviceid");
		String username = deviceDoc.getItemValueString("username");
		// The store is queried by user name first, then device id, both read from the document's
		// own items.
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
	 * Builds a new PolicyTraveler document: form formulas run right after the Form item is set,
	 * then explicit defaults override them. Items not written here are added by the upgrade branch
	 * of a later initialize whenever hasItem reports them missing. Errors are logged and
	 * swallowed, leaving default_settings_NoteID as it was.
	 */
	private void createDefaultSettings(Database travelerDB) {
		try {
			Document settingsDoc = travelerDB.createDocument();
			ContentStore.addDominoObject(settingsDoc);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("Form","PolicyTraveler"));
			// Form formulas run before the explicit items below, so the explicit values win over
			// anything the form computes for the same names.
			settingsDoc.computeWithForm(false, false);
			String nokia_security = Configuration.NTS_NOKIA_SECURITY.getString();
			settingsDoc.replaceItemValue("NokiaSecurity", nokia_security);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[2],"0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.RequireApprovedapps_Keys[3],"0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[2], "0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.ApprovedAppsTimestamp_Keys[3], "0"));
			// Writes the full index-6 group, which also covers the index-6 MAM and remote-image
			// items that the upgrade path checks separately.
			createAppleApplicationSettings(settingsDoc);
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamRequired_Keys[3], "0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.MamSignature_Keys[3], ""));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.LoadRemoteImages_Keys[3], "0"));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(DevProfileConstants.TruncationSize[0], 100000));
			ContentStore.recycleDominoObject(settingsDoc.replaceItemValue("devPbTruncInpt", "100000"));
			settingsDoc.save();
			// Cached so getDefaultSettingsNoteID can answer without a search; it stays unset if
			// the save above throws.
			default_settings_NoteID = settingsDoc.getNoteID();
			ContentStore.recycleDominoObject(settingsDoc);
		} catch (Exception notes) {
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDefaultSettings", 712, 0,  notes);
			}
		}
	}

	/**
	 * Writes twenty-three index-6 defaults into the given document, replacing existing values, and
	 * leaves saving to the caller. Numeric settings such as length 4, wipe count 7 and timeout 30
	 * are stored as numbers; switches are stored as the text "0" or "1".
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
	 * Creates one ClientVersions document for each row of the relational client version table,
	 * leaving the file image out. Each row has its own try block, so a failing row is logged as a
	 * warning and the remaining rows are still copied; a failure of the query itself propagates as
	 * PersistenceException.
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
				// The universal id exists as soon as the document is created, so it is read before
				// the save and used to load the stored copy afterwards.
				String unid = clientVersionDoc.getUniversalID();
				clientVersionDoc.save();
				ContentStore.recycleDominoObject(clientVersionDoc);
				// reopen the saved document by its universal id
				clientVersionDoc = travelerDB.getDocumentByUNID(unid);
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
		// Null means initialize never reached the save of a settings document on this run; the
		// message goes to FINE when MainTaskUtil.runningJunit is set and to SEVERE otherwise, and
		// null is still returned.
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

    @Override
    public int cleanupDB(AbstractAddinCommand addinCmd, long expirationTime,
            boolean showOnly) {
        // Fixes account ids, handles orphan User and Device documents, then runs the timed purge.
        // Returns 0 on completion, 9 when the addin asks to abort, and 5 after an exception. With
        // showOnly set, every change is reported but not made. The finally block destroys this
        // thread's dispatch data on every exit, including the abort return.
        DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
        Database adminDB = null;
        String commandName = "Cleanup Admin: ";
        Document doc = null;
        DocumentCollection dc = null;
        try {
            adminDB = _dtData.getDatabaseNoFailover("",
                    "LotusTraveler.nsf", true);
            // Login names map to account ids; rows with id 0 are left out, so those users count as
            // having no account, and a repeated login name keeps the last id seen.
            HashMap<String, Long> accountSet = new HashMap<String, Long>();
            List<SelectAllAccountIdsFromAccount.ResultRow> accounts = SelectAllAccountIdsFromAccount.getArrayList();
            for (SelectAllAccountIdsFromAccount.ResultRow account : accounts)
            {
                if (account.accountid != 0)
                    accountSet.put(account.loginName, account.accountid);
            }
            // Read once; it decides below whether orphans are removed now or only marked for the
            // timed purge.
            boolean isAdminReaperEnabled = AdminReaper.getInstance()
                    .isEnabled();
            // A missing or closed database skips all work and prints nothing, and the method still
            // returns 0.
            if (null != adminDB && adminDB.isOpen()) {
                dc = NsfUtils.search(adminDB, "Form = \"Device\" | Form = \"User\"");
                doc = dc.getFirstDocument();
                Document docTemp = null;
                int fixedcount = 0;
                int cleanupcount = 0;
                while (null != doc) {
                    // Take the next document first, then detach the current one from the collection.
                    docTemp = dc.getNextDocument(doc);
                    // Removing the document from the collection, not from the database, keeps
                    // later removal or release of it from disturbing the walk started above.
                    dc.deleteDocument(doc);
                    Long deviceAccountId = 0L;
                    String username = doc.getItemValueString("username");
                    String deviceId = doc.getItemValueString("deviceid");
                    Vector<?> v = null;
                    if (doc.hasItem("mod_time"))
                        v = doc.getItemValue("mod_time");
                    // No mod_time means the item is absent, has no values, or its first value is
                    // null.
                    boolean noModTime = null == v || v.isEmpty()
                            || null == v.firstElement();
                    // A document with an empty deviceid is a User document; getItemValueString
                    // returns an empty string for a missing item.
                    boolean isUserDoc = null == deviceId || deviceId.isEmpty();
                    boolean hasAccount = accountSet.containsKey(username);
                    boolean isDeviceFound = PushServer.getInstance().hasDevice(
                            username, deviceId);
                    try
                    {
                        // A missing or non-numeric accountID, for example an empty string, throws
                        // NumberFormatException and is treated as 0.
                        deviceAccountId = Long.parseLong(doc
                                .getItemValueString("accountID"));
                    }
                    catch (Exception e) {
                        deviceAccountId = 0L;
                    }

                    // Records with account id 0 whose user now has an account get the actual id.
                    if (deviceAccountId == 0 && hasAccount) {
                        // Both User and Device documents get the id from accountSet; in showOnly
                        // mode only the message is produced.
                        if (!showOnly)
                        {
                            String actualAccountId = Long.toString(accountSet
                                    .get(username));
                            doc.replaceItemValue("accountID", actualAccountId);
                            doc.save();
                            if (isUserDoc)
                            {
                                addinCmd.printMessage("Account id is fixed for user " + username);
                            }
                            else
                            {
                                addinCmd.printMessage("Account id is fixed for device " + deviceId + " and user " + username);
                            }
                        }
                        else 
                        {
                            String message = "Account id needs to be fixed for device " + deviceId + " and user " + username;
                            if (isUserDoc)
                            {
                                message = "Account id needs to be fixed for user " + username;
                            }
                            addinCmd.printMessage(message);
                            if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean() &&
                                    XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF",
                                        "cleanupDB", 921, 0,
                                        message);
                        }
                        // Counted in both modes, so the summary reports fixes that were made or
                        // that would be made.
                        fixedcount++;
                         
                    }

                    if (XLog.isLoggable(XLog.FINER))
                        XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 926, 0,
                            "user=" + username
                            + " ,device=" + deviceId + ", isDeviceFound="
                            + isDeviceFound + ", hasAccount=" + hasAccount);
                    
                    // Orphan device records are marked with deletion state 1.
                    if ((!hasAccount || !isDeviceFound) && !isUserDoc)
                    {
                        // This runs before the reaper branch, so with the reaper disabled an
                        // orphan device document is marked and saved just before being removed
                        // below.
                        if (!showOnly)
                        {
                            ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state", 1));
                            doc.save();
                        }
                    }
                    // With the reaper disabled, each orphan, User document or Device document, is
                    // counted and removed at once.
                    if (!isAdminReaperEnabled)
                    {
                        if (!hasAccount || !isDeviceFound) {
                            cleanupcount++;
                            if (!showOnly) {
                                // Removal bypasses soft deletion; doc is then nulled so the
                                // release at the end of the loop is skipped.
                                doc.removePermanently(true);
                                ContentStore.recycleDominoObject(doc);
                                doc = null;
                                String message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " and device " + deviceId
                                        + " removed.";
                                if (isUserDoc)
                                {
                                    message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " removed.";
                                }
                                addinCmd.printMessage(message);
                               
                            } else {
                                String message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " and device " + deviceId
                                        + " would be removed.";
                                addinCmd.printMessage(message);
                                if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
                                        && XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.admin",
                                            "UpdateTravelerNSF", "cleanupDB",
                                            964,
                                            0,
                                            message);
                            }
                        }
                    }
                    else if (!isUserDoc && noModTime && (!hasAccount || !isDeviceFound)) {

                        // With the reaper enabled, only orphan Device documents that have no
                        // mod_time are counted; stamping mod_time starts their timeout, and
                        // together with the deletion_state 1 set above they later match the
                        // private cleanupDB's timed query.
                        cleanupcount++;
                        if (showOnly) {
                            String message = commandName
                                    + "Orphan device admin record for device "
                                    + deviceId + " and user " + username
                                    + " would be set for auto removal after "
                                    + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt()
                                    + " days.";
                            addinCmd.printMessage(message);
                            if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
                                    && XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF",
                                        "cleanupDB", 983, 0,
                                        message);
                        }
                        else
                        {
                            // The stamp and save happen only outside showOnly mode; in showOnly
                            // mode the document keeps its missing mod_time.
                            updateModTime(doc);
                            doc.save();
                            addinCmd.printMessage(commandName
                                    + "Orphan device admin record for device "
                                    + deviceId + " and user " + username
                                    + " set for auto removal after "
                                    + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt()
                                    + " days.");                            
                        }
                    }

                    // Checked after each document; an abort skips the timed purge and the summary,
                    // and the finally block still runs.
                    if (addinCmd.needToAbort())
                        return 9;
                    if (null != doc) {
                        ContentStore.recycleDominoObject(doc);
                    }
                    doc = docTemp;
                    docTemp = null;
                }
                // The timed purge runs after the orphan pass, so documents marked in this pass are
                // purged only once their new mod_time is older than expirationTime.
                cleanupcount += cleanupDB(adminDB, addinCmd, commandName,
                        expirationTime, showOnly);
                if (fixedcount > 0) {
                    if (showOnly) {
                        addinCmd.printMessage(commandName + fixedcount
                                + " device admin record(s) would be fixed.");
                    } else {
                        addinCmd.printMessage(commandName + fixedcount
                                + " device admin record(s) fixed.");
                    }
                }
                // Orphan and timed-purge counts are reported as one total.
                if (cleanupcount == 0)
                    addinCmd.printMessage(commandName + "No orphan records found.");
                else if (!showOnly)
                    addinCmd.printMessage(commandName + cleanupcount + " orphan admin records have been removed");
                else
                    addinCmd.printMessage(commandName + cleanupcount + " orphan admin records found.");
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 1043,
                        0,
                        "Error trying to cleanup LotusTraveler.nsf.", ne);
            // Any exception ends the command with 5; counts gathered so far are not printed.
            return 5;
        } finally {
            if (null != dc) {
                ContentStore.recycleDominoObject(dc);
            }
            if (null != adminDB) {
                _dtData.recycleDatabase("", "LotusTraveler.nsf");
            }
            // Destroyed unconditionally, so any later Domino work on this thread must fetch new
            // dispatch thread data.
            Dispatch.destroyDispatchThreadData();
        }

        return 0;
    }

	/**
	 * Services queued admin requests against LotusTraveler.nsf.
	 */
	private final class TravelerNSFRunnable extends TravelerDBRunnable {
		/**
		 * The runnable's own handle on the database; pollAndServiceRequest replaces it when
		 * recovery is attempted.
		 */
		private Database ltDB = null;
		/**
		 * Set by handlers after a NotesException and consumed at the end of the next
		 * pollAndServiceRequest call.
		 */
		boolean isAttemptRecovery = false;

		@Override
        protected void getDB()
        {
            // The running flag is raised only when the database opened and the outer object is not
            // stopping; a failed open only logs.
            ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
            if (null != ltDB) {
            	if (!UpdateTravelerNSF.this.stopping)
            		UpdateTravelerNSF.this.running = true;
            }
            else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getDB", 
                    		1090, 0, 
                    		"Unable to open LotusTraveler.nsf database");
            }                     	
        }
		
		@Override
		protected void pollAndServiceRequest(TravelerDBRecord requestToProcess) throws Exception {
	        // When the database is closed no request is taken from the queue, and only a pending
	        // recovery can change that.
	        if (ltDB.isOpen()) {
	            // Waits up to 30 seconds for a request; a timeout returns null and the method
	            // moves straight to the recovery check.
	            requestToProcess = m_queue.poll(30, TimeUnit.SECONDS);
				if (null != requestToProcess) {
					try {
			            // Process the user update request
						long startTime = System.currentTimeMillis();
						delegateRequest(requestToProcess);
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
									"pollAndServiceRequest", 1110,
									0, "Admin processing for " +
									requestToProcess + " took " + (System.currentTimeMillis()-startTime) + "ms");
						}
					} finally {
						// Counted in finally, so requests whose handler throws are counted too;
						// the exception still propagates to the caller.
						++requestsServiced;
					}
				}
			}
			// Close and reopen the database when recovery was requested.
			if (isAttemptRecovery) {
				// Cleared before the reopen, so a failed reopen is not retried by this flag alone.
				isAttemptRecovery = false;
				if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
							"pollAndServiceRequest", 1124,
							0, "Attempting recovery by closing " +
							"and reopening LotusTraveler.nsf");
				}
				if (null != ltDB) {
				    dtData.recycleDatabase("", "LotusTraveler.nsf");
				}
				ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
				// A failed reopen marks the outer object as not running and drops every queued
				// request, clearing the queue under its own lock.
				if (null == ltDB) {
					UpdateTravelerNSF.this.running = false;
					synchronized (m_queue) {
						m_queue.clear();
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"pollAndServiceRequest", 1137,
								0, "Recovery by closing " +
								"and reopening LotusTraveler.nsf failed");
					}
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"pollAndServiceRequest", 1141,
								0, "Recovery by closing " +
								"and reopening LotusTraveler.nsf succeeded");
					}
				}
			}
		}
		
		@Override
		protected long requestsServiced() {
			return requestsServiced;
		}
		
		@Override
		protected void updateUserState( TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", 
						"updateUserState", 1155, 0, 
						"user=" + record.getUserID(), "state=" + record.getUserState());
				}
				try {
					// With add true, findUserDocument already creates a document when none
					// matches, so the lazy account path below runs only when that lookup or
					// creation returns null.
					Document userDoc = findUserDocument(record.getUserID(), true);
					if ( null == userDoc) { 	
						// No user document yet: create a default account and add the user
						long accountId = CreateDefaultUser.createDefaultLazyAccount(record.getUserID());
						TravelerDBRecord addUserRecord = new TravelerDBRecord(); 
						addUserRecord.request = TravelerDBRecord.ADD_USER;
						addUserRecord.setAccountID(accountId);
						addUserRecord.setUserID(record.getUserID());
						addUser(addUserRecord);
					}
					userDoc = findUserDocument(record.getUserID(), true);
					if (null != userDoc) {
						// drop the low four bits
						int shifted = (record.getUserState() & 0xFF) >>> 4;
						userDoc.replaceItemValue("ustate", String.valueOf(shifted));
						if ( XLog.isLoggable(XLog.FINEST) )
						{
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState",
								1178, 0, "user state set to " + shifted);
						}
						userDoc.save();
						ContentStore.recycleDominoObject(userDoc);
						userDoc = null;
					} else {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState", 
								1185, 0, 
								"Error updating LotusTraveler.nsf with user state information for user" 
								+ record.getUserID());					
					}
				} catch (Exception ne) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState", 
							1191, 0, 
							"Error updating LotusTraveler.nsf with user state information for user" 
							+ record.getUserID(), ne);
				}
		}		
		
		@Override
		protected void updateLastSyncTime(TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime", 
						1200, 0, "user=" + record.getUserID(), 
						"device=" + record.getDeviceID(), "lastsynctime=" + record.getLastSyncTime());
				}
				// Passed to Date unchanged, so the record carries milliseconds; the seeding in
				// initialize instead multiplies seconds by 1000.
				long synctime = record.getLastSyncTime();
				
				Document deviceDoc = null;
				try {
					// add true creates a Device document when none matches, so a sync from an
					// unknown device still gets a record.
					deviceDoc = findDeviceDocument(record, true);
					if (null != deviceDoc) {
						DateTime	dt = dtData.getNotesSessionEither().createDateTime(new Date(synctime));
						ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("lastSyncTime", dt));
						// Documents whose accountID is the text "0" keep their deletion state; a
						// missing accountID reads as an empty string and is treated as a normal
						// account.
						if (!deviceDoc.getItemValueString("accountID").equalsIgnoreCase("0")) { //normal account
							int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
							// Only state 1 moves to 2; states 0 and 2 are left alone.
							if (deletion_state == 1) {
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime",
	                                        1218, 0, "Deletion_state " +
	                                        		"change to 2 for Device " + record.getDeviceID() +
	                                        		" and user " + record.getUserID());
								}
								// The device synced again: move its deletion state from 1 to 2
								ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
							}
						}
						// Missing registration_time and email_internet items are filled in here,
						// and both are stored by the same save below.
						if (!deviceDoc.hasItem("registration_time")) {
                            fixRegistrationTime(record.getUserID(), record.getDeviceID(),
                                deviceDoc);
                        }
                        if (!deviceDoc.hasItem("email_internet")) {
                            fixUserEmail(record.getUserID(), null, deviceDoc);
                        }
						deviceDoc.save();
						// The DateTime is released only after the save, since the document item
						// was built from it.
						ContentStore.recycleDominoObject(dt);
						ContentStore.recycleDominoObject(deviceDoc);
						deviceDoc = null;
					} else {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"updateLastSyncTime", 1241,
								0, "Device document not  found. " +
								"lastSyncTime not updated for user " + record.getUserID() + 
								", deviceID " + record.getDeviceID());					
                        }
					}
				} catch (Exception ne) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime", 
							1247, 0, 
							"Error updating LotusTraveler.nsf with lastSyncTime for user " + 
							record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
				}
		}
		
		@Override
		protected void setNotificatonType(TravelerDBRecord record) {
			if ( XLog.isLoggable(XLog.FINEST) ){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
						1255, 0, record.getNotificationType());
			}
			try {
				// add true means a notification type for an unknown device creates its Device
				// document; the type is stored as text.
				Document deviceDoc = findDeviceDocument(record, true);
				if (null != deviceDoc) {
					deviceDoc.replaceItemValue("notificationType", String.valueOf(record.getNotificationType()));
					deviceDoc.save();
					ContentStore.recycleDominoObject(deviceDoc);
					deviceDoc = null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
							1269, 0, 
							"Error updating LotusTraveler.nsf with device notification type information for user" 
							+ record.getUserID());					
				}
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
						1275, 0, 
						"Error updating LotusTraveler.nsf with device notification type information for user " + 
						record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
			}
		}

		@Override
		protected void updateUserDBInfo( TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", 
						"updateUserDBInfo", 1283, 0, 
						"user=" + record.getUserID(), "server=" + record.getUserServer(), 
						"database=" + record.getUserDatabase());
			}
			try {
				// add true creates a User document when none exists; the mail server and file are
				// then written into it.
				Document userDoc = findUserDocument(record.getUserID(), true);
				if (null != userDoc) {
					ContentStore.recycleDominoObject(userDoc.replaceItemValue("fmailserver", record.getUserServer()));
					ContentStore.recycleDominoObject(userDoc.replaceItemValue("fmailfile", record.getUserDatabase()));
					userDoc.save();
					ContentStore.recycleDominoObject(userDoc);
					userDoc = null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserDBInfo", 
							1301, 0, 
							"Error updating LotusTraveler.nsf with current mail server information for user" 
							+ record.getUserID());					
				}
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserDBInfo", 
						1307, 0, 
						"Error updating LotusTraveler.nsf with current mail server information for user" 
						+ record.getUserID(), ne);
			}
		}

        @Override
        protected void updateUserEmail(TravelerDBRecord record) {
            // Setting "*" on the record itself makes findDevices match all of the user's Device
            // documents, and the caller's record keeps that value afterwards.
            record.setDeviceID("*");
            String userName = record.getUserID();
            String userEmail = record.getUserEmail();
            try
            {
                DocumentCollection dc = findDevices(record);
                
                if (null != dc && dc.getCount() > 0)
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1323, 0, (dc.getCount() + " devices for user " + userName + " needs to be updated for email"));
                    Document deviceDoc = null;
                    // Each document is removed from the collection before the next
                    // getFirstDocument, so the loop ends once the collection is empty.
                    for (deviceDoc = dc.getFirstDocument(); null != deviceDoc; deviceDoc = dc.getFirstDocument())
                    {
                        String deviceId = deviceDoc.getItemValueString("deviceid");
                        ContentStore.addDominoObject(deviceDoc);
                        dc.deleteDocument(deviceDoc);
                        // The record's email is passed through; when it is null or empty,
                        // fixUserEmail looks the address up itself.
                        fixUserEmail(record.getUserID(), record.getUserEmail(), deviceDoc);
                        deviceDoc.save();
                        
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1332, 0, "updated " + userName + " and " + deviceId + " with internet address " + userEmail);
                        ContentStore.recycleDominoObject(deviceDoc);
                        deviceDoc = null;
                    }
                    ContentStore.recycleDominoObject(dc);
                    dc = null;
                }
            }
            catch (NotesException ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserEmail", 1341, 0, "Failed to update internet address for user " + userName, ne);

                // Only NotesException is caught here; it requests a database reopen on the next
                // poll.
                isAttemptRecovery = true;
            }
        }
        
        /**
         * Writes email_internet and a fresh mod_time into the document without saving it. An empty
         * address is looked up in the address cache by the owner part of the user name; for
         * example "abc!!owner" is looked up as "owner". Returns false when the lookup finds
         * nothing or a NotesException occurs, which also requests recovery.
         */
        private boolean fixUserEmail(String username, String internetAddress, Document deviceDoc)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1348, 0, username, internetAddress);
            
            boolean fixed = false;
            
            try {

                // without an internet address, look it up by the actual username
                // (the part after "!!" for prefixed names such as iNotes!!user)
                if (null == internetAddress || internetAddress.isEmpty())
                {
                    String user = username;
                    if (null != username && username.contains("!!"))
                        user = username.split("!!")[1];
                    
                    internetAddress = AddressCacheManager.getInstance().getInternetAddress(user, false, false, true, false, "UserEmail");
                    // An empty lookup result leaves the document untouched and returns false.
                    if (internetAddress.isEmpty())
                    {
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1365, 0, ("Internet address not updated for user " + username + " as user was not found"));
                        
                        return fixed;
                    }
                }
                
                String deviceId = deviceDoc.getItemValueString("deviceid");
                ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("email_internet", internetAddress));
                
                if (XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1372, 0, ("Internet address " + internetAddress + " set for user " + username + " and device " + deviceId));
                
                // mod_time is refreshed with the address, so the change is visible to time-based
                // processing.
                UpdateTravelerNSF.this.updateModTime(deviceDoc);
                fixed = true;
            }
            catch (NotesException ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "fixUserEmail", 1378, 0, ("Failed to update email for " + username), ne);
                
                isAttemptRecovery = true;
            }
            
            return fixed;
        }

        @Override
        protected void deleteUser(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1387, 0, record.getUserID());

            // Removes only User documents for this name; the user's Device documents are not
            // touched here.
            String userID = record.getUserID();
            try
            {
                // escape the user ID for use inside a quoted formula string
                String safeUserID = (null == userID) ? null : userID.replace("\\", "\\\\").replace("\"", "\\\"");
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled.
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" +
                        safeUserID + "\" & " + "Form" + " = \"" + "User" + "\"");
                Document userDoc = null;
                // Each document leaves the collection before it is deleted, so getFirstDocument
                // returns the next one and the loop ends when none remain.
                for (userDoc = dc.getFirstDocument(); null != userDoc; userDoc = dc.getFirstDocument())
                {
                    ContentStore.addDominoObject(userDoc);
                    dc.deleteDocument(userDoc);
                    userDoc.remove(true);
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1400, 0, ("Deleted user document for " + userID));
                    ContentStore.recycleDominoObject(userDoc);
                    userDoc = null;
                }
                ContentStore.recycleDominoObject(dc);
                dc = null;
            }
            catch (Exception ne)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteUser", 1409, 0, ("Error deleting user" + userID + " from  " + "LotusTraveler.nsf"), ne);
            }
        }
        
        @Override
        protected TravelerDBRecord updateSecurityInfo(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1416, 0, "user=" + record.getUserID(), "device=" + record.getDeviceID(), "nonce=" + record.getSecurityRecord().getNonce());

            try
            {
                Document deviceDoc = null;
                SecurityRecord secRecord = record.getSecurityRecord();
                if (null != secRecord)
                {
                    // The delete nonce applies to every matching Device document, with "*"
                    // covering all of the user's devices, and writes the record's values into each
                    // one.
                    if (UpdateTravelerDB.SECURITY_RECORD_DELETE.equalsIgnoreCase(secRecord.getNonce()))
                    {
                        DocumentCollection dc = findDevices(record);
                        if (null != dc)
                        {
                            if (XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1430, 0, (dc.getCount() + " records found for delete security"));
                            for (deviceDoc = dc.getFirstDocument(); null != deviceDoc; deviceDoc = dc.getFirstDocument())
                            {
                                dc.deleteDocument(deviceDoc);
                                ContentStore.addDominoObject(deviceDoc);

                                UpdateTravelerNSF.this.updateSecurity(record.getSecurityRecord(), deviceDoc, dtData);

                                // Only state 2 is reset to 0, with a fresh mod_time; documents at
                                // 0 or 1 keep their state.
                                int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
                                if(deletion_state == 2)
                                {
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 0));
                                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                                }

                                deviceDoc.save();
                                ContentStore.recycleDominoObject(deviceDoc);
                                deviceDoc = null;
                            }
                            ContentStore.recycleDominoObject(dc);
                            dc = null;
                        }
                    }
                    else {
                        // Remembers whether the document was made here, which decides the
                        // pre-approval outcome below.
                        boolean deviceCreated = false;
                        // add false so that creation goes through createDeviceDoc here, with the
                        // account id from getAccountId, and deviceCreated can be set.
                        deviceDoc = findDeviceDocument(record, false);
                        if (null == deviceDoc)
                        {
                            deviceDoc = UpdateTravelerNSF.this.createDeviceDoc(record.getUserID(), record.getDeviceID(), String.valueOf(UpdateTravelerNSF.this.getAccountId(record.getUserID())));
                            deviceCreated = true;
                        } 

                        if (null != deviceDoc)
                        {
                            UpdateTravelerNSF.this.updateSecurity(secRecord, deviceDoc, dtData);
                            int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
                            // Outcomes: pre-approve on a new document gives state 1; pre-approve
                            // on an existing document moves 0 to 2 and keeps 1 or 2; any other
                            // nonce gives 2 unless the state is already 1.
                            if (UpdateTravelerDB.SECURITY_PRE_APPROVE.equalsIgnoreCase(secRecord.getNonce()))
                            {
                                if (deviceCreated) // preapprove a newly created device
                                {
                                    if (XLog.isLoggable(XLog.FINE))
                                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1473, 0, ("setting deletion state to 1 for preapproved device " + record.getDeviceID() + " for user " + record.getUserID()));
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 1));
                                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                                }
                                else {
                                    // Ensures a User document exists for the user, creating one if
                                    // needed; the returned handle is released at once.
                                    ContentStore.recycleDominoObject(findUserDocument(record.getUserID(), true));
                                    if (0 == deletion_state)
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1487, 0, ("setting deletion state to 2 for device: " + record.getDeviceID() + " and user: " + record.getUserID()));
                                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
                                    }
                                }
                            }
                            else if(deletion_state != 1)
                            {
                                // A document already at state 1 keeps it, so any other nonce does
                                // not move it to 2.
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1500, 0, ("setting deletion state to 2 for device: " + record.getDeviceID() + " and user: " + record.getUserID()));
                                ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
                            }
                            // mod_time is stamped on every path of the non-delete branch, then the
                            // document is saved once.
                            UpdateTravelerNSF.this.updateModTime(deviceDoc);
                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        }
                        else if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1513, 0, ("A Device document was not found in LotusTraveler.nsf for user" + record.getSecurityRecord().getUserID()));
                    }
                }
            }
            catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateSecurityInfo", 1522, 0, ("Error updating LotusTraveler.nsf with security information for user" + record.getSecurityRecord().getUserID()), ne);
            }
            // The record is returned unchanged; results are written only to the database.
            return record;
        }

        @Override
        /**
         * Sets top-level fields in one or more device documents.
         * The field names and values are passed in as name-value pairs, for example:
         * 
         * fieldname1=value1,fieldname2=value2
         * 
         * All values are written as strings.
         */
        protected void setAdminDBData(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1531, 0, record.getUserID(), record.getDeviceID(), record.getValuePairs());

            // With a user and a device, the text holds name=value pairs; without one of them, it
            // names one field to backfill across all Device documents.
            String fieldToUpdate = record.getValuePairs();
            if (null != fieldToUpdate )
            {
                // this is a call to set the field for one device
                if (null != record.getDeviceID() && null != record.getUserID())
                {
                    try
                    {
                        Document deviceDoc = findDeviceDocument(record, false);
                        if (null != deviceDoc)
                        {
                            // Only pairs that split into exactly two parts are written, as text;
                            // for "a=1,b=x=y,c" only a is set, because b splits into three parts
                            // and c into one.
                            String[] pairs = fieldToUpdate.split(","); 
                            for (int i=0; null != pairs && i<pairs.length; i++)
                            {
                                String[] pair = pairs[i].split("=");
                                if (null != pair && pair.length == 2)
                                {
                                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(pair[0], pair[1]));
                                }
                            }
                            
                            // wipe_options is recomputed from the document after the new values,
                            // so it reflects them; a conversion failure skips the save.
                            DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);

                            String wipe_options = DominoUtil.getWipeOptions(details);
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options));

                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        }
                    }
                    catch (Exception ne)
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1566, 0, ("Error updating valuepairs"), ne);
                    }
                }
                else // if user or device is missing, this is a call to set the field for ALL device documents
                {
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1573, 0, ("field to update in LotusTraveler.nsf: " + fieldToUpdate));

                    // Counts only the documents that lacked the field: updated when the backfill
                    // reports success, failed when it reports none.
                    int updated = 0, failed = 0;
                    try {
                        DocumentCollection dc = NsfUtils.search(this.ltDB, "Form = \"Device\"");
                        Document doc = dc.getFirstDocument();
                        Document docTemp = null;
                        
                        while (null != doc) {

                            String userID = doc.getItemValueString("username");
                            String deviceID = doc.getItemValueString("deviceid");

                            // this call needs updating if/when any other fields need to be reset
                            if (fieldToUpdate.equalsIgnoreCase("registration_time") && !doc.hasItem("registration_time")) {
                                boolean fixed = fixRegistrationTime(userID, deviceID, doc);
                                if (fixed)
                                    updated++;
                                else 
                                    failed++;
                            }
                            
                            if (fieldToUpdate.equalsIgnoreCase("email_internet") && !doc.hasItem("email_internet")) {

                                // passing "null" makes fixUserEmail look up the internet address
                                boolean fixed = fixUserEmail(userID, null, doc);
                                if (fixed)
                                    updated++;
                                else 
                                    failed++;
                            }
                           
                            // Every Device document is saved, whether or not a field was filled.
                            doc.save();
                            
                            docTemp = dc.getNextDocument(doc);
                            ContentStore.recycleDominoObject(doc);
                            doc = docTemp;
                            docTemp = null;
                        }

                        if (0 == updated) {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1620, 0, ("No device documents found to be updated for " + fieldToUpdate));
                        }
                        else {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1624, 0, (updated + " device documents updated for " + fieldToUpdate));
                        }
                        ContentStore.recycleDominoObject(dc);
                        dc = null;
                    }
                    catch (NotesException ne) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1630, 0, ("error updating device documents for " + fieldToUpdate), ne);

                        // Only a NotesException requests recovery; the final log line still
                        // reports the counts reached so far.
                        isAttemptRecovery = true;
                    }
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setAdminDBData", 1633, 0, (fieldToUpdate + " update complete. Updated = " + updated + " : Failed = " + failed));
                }
            }
        }

        @Override
        protected void clearSecurityInfo(TravelerDBRecord record)
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "clearSecurityInfo", 1641, 0, record.getUserID(), record.getDeviceID());

            try
            {
                // add false, so a device without a document is silently skipped.
                Document deviceDoc = findDeviceDocument(record, false);
                if (null != deviceDoc)
                {
                    // The security items are reset to byte 0 or an empty string, the wipe dates
                    // get a null value, and deletion_state returns to 0; the security record store
                    // is not touched here.
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlags", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlagsFailed", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("failedReasonCode", (byte)0));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", ""));
                    DateTime date = null;
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeRequested", date));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeConfirmed", date));
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 0));
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                }
            }
            catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "clearSecurityInfo", 1668, 0, ("Error clearing LotusTraveler.nsf security information for user" + record.getSecurityRecord().getUserID()), ne);
            }
        }

        // Escapes a value for use inside a quoted string of a search formula; null stays null.
        private String escapeFormulaValue(String value) {
            if (null == value) {
                return null;
            }
            // Backslashes are doubled before quotes are escaped, so x"y becomes x\"y; in the
            // opposite order the added backslash would be doubled too and the quote would end the
            // literal.
            return value.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        @Override
        protected void addUser(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1677, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "account=" + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Stays empty until an existing User document is read, then holds its stored account
            // id for the comparison below.
            Document userDoc = null;
            String accountID = ""; //$NON-NLS-1$
            try {
                // Four outcomes: no document creates one; a stored "0" is corrected in place; the
                // same id changes nothing; a different id deletes and recreates the document. Each
                // outcome that writes also moves the user's placeholder device documents to the
                // new id.
                userDoc = findUserDocument(record.getUserID(), false);
                if (null == userDoc) {
                    userDoc = UpdateTravelerNSF.this.createUserDoc(record.getUserID(), record.getAccountID());
                    userDoc.save();
                    // Devices created before the account existed carry accountID "0";
                    // fixUpDeviceRecords gives them this id.
                    fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                } else {
                    accountID = userDoc.getItemValueString("accountID"); //$NON-NLS-1$
                    String userID = userDoc.getItemValueString("username"); //$NON-NLS-1$
                    if ("0".equals(accountID)) { //$NON-NLS-1$
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1700, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "Found user document for user " + userID + " with account id 0, correcting it to " + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        ContentStore.recycleDominoObject(userDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                        userDoc.save();
                        fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                    } else if (record.getAccountID().equals(accountID)) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1708, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "User document already exists with an accountID " + record.getAccountID() + //$NON-NLS-1$
                                    " for user " + userID); //$NON-NLS-1$
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1716, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "User exists with different accountid=" + accountID + ",deleting existing accountid records"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // ContentStore is told of the deletion before remove so it does not later
                        // release the removed document.
                        ContentStore.deletingDominoItem(userDoc);
                        userDoc.remove(true);
                        userDoc = UpdateTravelerNSF.this.createUserDoc(record.getUserID(), record.getAccountID());
                        userDoc.save();
                        fixUpDeviceRecords(record.getUserID(), record.getAccountID());
                    }
                }
                ContentStore.recycleDominoObject(userDoc);
                userDoc = null;
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1730, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for user" + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addUser", 1732, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "account=" + record.getAccountID()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        @Override
        protected void renameUser(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1738, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "old user=" + record.getOldUserID(), "new user=" + record.getUserID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "accountid=" + record.getAccountID()); //$NON-NLS-1$
            }
            Document userDoc = null;
            try {
                // Looks up the old name without creating, so a rename of an unknown user only
                // logs.
                userDoc = findUserDocument(record.getOldUserID(), false);
                if (null == userDoc) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1747, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "There is no user record for " + record.getOldUserID() + //$NON-NLS-1$
                                " new user name=" + record.getUserID()); //$NON-NLS-1$
                    }

                } else {
                    ContentStore.recycleDominoObject(userDoc.replaceItemValue("username", record.getUserID())); //$NON-NLS-1$
                    userDoc.save();
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1754, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Renamed user, old user=" + record.getOldUserID() + ", new user=" //$NON-NLS-1$ //$NON-NLS-2$
                                + record.getUserID() + ", accountid=" + record.getAccountID()); //$NON-NLS-1$
                    }
                    // Device documents are found by account id, not by the old name, and all of
                    // them get the new name.
                    fixUpDeviceUserName(record.getUserID(), record.getAccountID());
                }
                if (null != userDoc) {
                    ContentStore.recycleDominoObject(userDoc);
                    userDoc = null;
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "renameUser", 1766, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for user" + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
        }

        @Override
        protected void addDevice(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1773, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "account=" + record.getAccountID()); //$NON-NLS-1$
            }
            Document deviceDoc = null;
            try {
                // First looks for a document already holding this account and device; a single
                // match needs no change.
                DocumentCollection dc = NsfUtils.search(ltDB, "accountID = \"" + escapeFormulaValue(record.getAccountID()) //$NON-NLS-1$
                        + "\" & Form = \"Device\" & deviceid = \"" + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                int matches = dc.getCount();
                ContentStore.recycleDominoObject(dc);
                dc = null;
                if (matches == 0) { // Search for the "black" sheep devices
                    // Next looks for placeholder documents with accountID "0" and this device id,
                    // belonging to any user name; a single match is adopted by writing the account
                    // id and recomputing deletion_state.
                    dc = NsfUtils.search(ltDB, "accountID = \"0\" & Form = \"Device\" & deviceid = \"" //$NON-NLS-1$
                            + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$
                    matches = dc.getCount();
                    if (matches == 1) {
                        deviceDoc = dc.getFirstDocument();
                        ContentStore.addDominoObject(deviceDoc);
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                        UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                        deviceDoc.save();
                        ContentStore.recycleDominoObject(deviceDoc);
                        deviceDoc = null;
                    } else if (matches == 0) { // If we dont have an accountid then search for blacksheep by username
                        // With no placeholder, the search falls back to this user name and device
                        // id; a single match is adopted the same way, otherwise a new document is
                        // created.
                        dc = NsfUtils.search(ltDB, "username = \"" + escapeFormulaValue(record.getUserID()) //$NON-NLS-1$
                                + "\" & Form = \"Device\" & deviceid = \"" + escapeFormulaValue(record.getDeviceID()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                        matches = dc.getCount();
                        if (matches == 1) {
                            deviceDoc = dc.getFirstDocument();
                            ContentStore.addDominoObject(deviceDoc);
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", record.getAccountID())); //$NON-NLS-1$
                            UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                            deviceDoc.save();
                            ContentStore.recycleDominoObject(deviceDoc);
                            deviceDoc = null;
                        } else { // no "black" or "white" sheep, lets create one.
                            // The owner name comes from the user cache by account id; a
                            // non-numeric account id throws NumberFormatException, which the outer
                            // catch logs.
                            String userName = UserCacheManager.getInstance().getUserName(Long.parseLong(record.getAccountID()));
                            if (userName == null || userName.isEmpty()) {
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1826, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                            "Cannot create device document. No user account found to exist with account id " + record.getAccountID()); //$NON-NLS-1$
                                }
                            } else {
                                // createDeviceDoc saves the document itself, so the returned
                                // handle is only released.
                                ContentStore.recycleDominoObject(UpdateTravelerNSF.this.createDeviceDoc(userName, record.getDeviceID(), record.getAccountID()));
                            }
                        }
                    } else {
                        // With several placeholder documents for this device, none is adopted:
                        // each handle is released and then all of them are deleted.
                        Document doc = dc.getFirstDocument();
                        Document tempDoc = doc;
                        while (null != tempDoc) {
                            doc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                            tempDoc = doc;
                        }
                        dc.removeAll(true);
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1851, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    "Multiple device documents(" + dc.getCount() + ") exist with accountID = 0 for deviceID=" + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                } else if (matches == 1) {
                    // we are OK, we found one already
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1858, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Device document already exists with accountID " + record.getAccountID()); //$NON-NLS-1$
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1863, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Multiple device documents exist with accountID=" + record.getAccountID() + //$NON-NLS-1$
                                " for deviceID=" + record.getDeviceID()); //$NON-NLS-1$
                    }

                }
                // dc holds the last collection searched; earlier collections were released when
                // their count was read.
                if (null != dc) {
                    ContentStore.recycleDominoObject(dc);
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1873, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf for device " + record.getDeviceID(), ne); //$NON-NLS-1$
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "addDevice", 1875, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "account=" + record.getAccountID()); //$NON-NLS-1$
            }
        }

        @Override
        protected void deleteDevice(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1882, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "user=" + record.getUserID(), "device=" + record.getDeviceID(), //$NON-NLS-1$ //$NON-NLS-2$
                        "forcedelete=" + record.isForceDelete()); //$NON-NLS-1$
            }
            try {
                // Takes the device id from the record, where "*" selects all of the user's
                // devices.
                DocumentCollection dc = findDevices(record);
                if (null != dc) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1889, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                dc.getCount() + " matches found to delete for user " + record.getUserID() + //$NON-NLS-1$
                                ", device " + record.getDeviceID()); //$NON-NLS-1$
                    }
                    Document doc = dc.getFirstDocument();
                    if (null != doc) {
                        // deviceid, username and deletion_state are read once from the first
                        // document and used for every document in the loop.
                        String deviceid = doc.getItemValueString("deviceid"); //$NON-NLS-1$
                        String username = doc.getItemValueString("username"); //$NON-NLS-1$
                        int deletion_state = doc.getItemValueInteger("deletion_state"); //$NON-NLS-1$
                        boolean isAdminReaperEnabled = AdminReaper.getInstance().isEnabled();
                        while (null != doc) {
                            ContentStore.addDominoObject(doc);
                            dc.deleteDocument(doc);
                            // Without the reaper, or on a forced delete, the document and its
                            // security record are removed at once; otherwise the document is
                            // marked with state 1 and a fresh mod_time for the timed purge.
                            if (!isAdminReaperEnabled || record.isForceDelete()) {
                                doc.remove(true);
                                SecurityRecordStore.getInstance().deleteRecord(username, deviceid);
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1921, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                            "Deleted device administration data for " + deviceid + " and user " + username); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                            } else { // admin reaping is enabled and not a force delete
                                // A document already at state 1 is not touched, so its mod_time
                                // and the timeout counted from it are not restarted.
                                if (deletion_state != 1) {
                                    ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state", 1)); //$NON-NLS-1$
                                    UpdateTravelerNSF.this.updateModTime(doc);
                                    doc.save();
                                    if (XLog.isLoggable(XLog.INFO)) {
                                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1912, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                "Device " + deviceid + " for user " + username + " is marked for removal after " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " days of inactivity."); //$NON-NLS-1$
                                    }
                                }
                            }
                            ContentStore.recycleDominoObject(doc);
                            // Each document was removed from the collection above, so
                            // getFirstDocument yields the next one.
                            doc = dc.getFirstDocument();
                        }
                    }
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "deleteDevice", 1932, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error deleting device " + record.getDeviceID() + //$NON-NLS-1$
                            " for user " + record.getUserID(), ne); //$NON-NLS-1$
                }
            }
        }

        @Override
        protected void updateDevDescription(TravelerDBRecord record) {
            // Entries 0, 1 and 2 are the provider, type and level; empty entries leave the stored
            // items as they are.
            String[] description = UpdateTravelerNSF.this.devDescriptionParts(record.getDevDescription());
            String device_id = record.getDeviceID();
            String user_id = record.getUserID();
            String wipeSupported = record.getDevWipeSupport();
            String devExtEmailSupport = record.getDevExtEmailSupport();
            String devApplLevelPwSupport = record.getDevApplLevelPwSupport();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 1945, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "Update device description for deviceid " + device_id + ", " + //$NON-NLS-1$ //$NON-NLS-2$
                        "device_provider=" + description[0] + ", device_type=" + description[1] + ", device_level=" + description[2] + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        ", wipeSupported=" + wipeSupported + ", devExtEmailSupport=" + devExtEmailSupport + ", devApplLevelPwSupport=" + devApplLevelPwSupport);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            try {
                Document deviceDoc = findDeviceDocument(record, true);
                if (null != deviceDoc) {
                    if (null != description[0] && description[0].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_provider", description[0])); //$NON-NLS-1$
                    }
                    if (null != description[1] && description[1].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_type", description[1])); //$NON-NLS-1$
                    }
                    // android10_security is recomputed only when a level is supplied; otherwise
                    // the stored flag stays.
                    if (null != description[2] && description[2].length() > 0) {
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("device_level", description[2])); //$NON-NLS-1$
                        if (UpdateTravelerNSF.this.isAndroid10SecurityLevel(description)) {
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("android10_security", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("android10_security", "0")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // secPolicyLevel is recomputed on every call from whatever description parts
                    // were supplied.
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("secPolicyLevel", UpdateTravelerNSF.this.securityLevelClient(description))); //$NON-NLS-1$
                    // "-1" means no value was reported, so the item is left as is; any other value
                    // is written and wipe_options is recomputed from it.
                    if (!"-1".equals(wipeSupported)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeSupported", wipeSupported)); //$NON-NLS-1$
                        DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
                        String wipe_options = DominoUtil.getWipeOptions(details);
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipe_options", wipe_options)); //$NON-NLS-1$
                    }
                    // The same "-1" rule applies to extended email support and application-level
                    // password support.
                    if (!"-1".equals(devExtEmailSupport)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("extEmailSupported", devExtEmailSupport)); //$NON-NLS-1$
                    }
                    if (!"-1".equals(devApplLevelPwSupport)) { //$NON-NLS-1$
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("devPAppLevelPwSupport", devApplLevelPwSupport)); //$NON-NLS-1$
                    }
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 2003, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Error updating LotusTraveler.nsf with device " + //$NON-NLS-1$
                                "description information for user " + user_id + ", deviceID " + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateDevDescription", 2009, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf with device " + //$NON-NLS-1$
                            "description information for user " + user_id + ", deviceID " + record.getDeviceID(), ne); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        @Override
        protected void updatePolicyCompliance(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2018, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            try {
                Document deviceDoc = findDeviceDocument(record, true);
                if (null != deviceDoc) {
                    // Every key of the compliance map is written as its own item, replacing any
                    // earlier value under that name.
                    Set<String> theKeys = record.getSecurityCompliance().keySet();
                    Iterator<String> keys = theKeys.iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Only the first element of each compliance value array is stored; an
                        // empty array would throw, which ends in the catch block's log.
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(key, record.getSecurityCompliance().get(key)[0]));
                    }
                    // security_policy is recomputed after the compliance items are written, so it
                    // reflects them.
                    DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
                    String security_policy = DominoUtil.getSecurityPolicy(details);
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("security_policy", security_policy)); //$NON-NLS-1$
                    // setDeletionState replaces the stored state with 0 or 2 from the security
                    // record store, so a device at state 1 leaves it here.
                    UpdateTravelerNSF.this.setDeletionState(deviceDoc);
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();
                    ContentStore.recycleDominoObject(deviceDoc);
                    deviceDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2047, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                "Error updating LotusTraveler.nsf with security policy compliance " + //$NON-NLS-1$
                                "information for user " + record.getUserID() + ", deviceID " + record.getDeviceID()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updatePolicyCompliance", 2054, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "Error updating LotusTraveler.nsf with security policy compliance " + //$NON-NLS-1$
                            "information for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    	
    	@Override
    	protected void updatePolicySettings( TravelerDBRecord record) {
    		final String METHOD = "updatePolicySettings";
    		final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";

            if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLentering("com.pelrara.sync.admin", CLASS, METHOD, 2063, 0);
            }

    	    try {
        		Document deviceDoc = findDeviceDocument(record, true);  // true-->create the device document if it is missing
    	    	
    	    	if ( null != deviceDoc )
    	    	{
    	    		
    	    		
    	    		// propertyNames also returns names that exist only in the defaults of the
    	    		// Properties object, and each value is written as text.
    	    		Enumeration<?> theKeys = record.getSecPolicySettings().propertyNames(); 
    		  	    while ( theKeys.hasMoreElements() ) { 
    		  	    	final String key = (String)theKeys.nextElement();
    		  	    	ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(key, record.getSecPolicySettings().getProperty(key)));
    		  	    } 
    	    		
    		  	    
    		  	   // Recomputed after the new settings are written, matching
    		  	   // updatePolicyCompliance.
    		  	   DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
      		  	   String security_policy = DominoUtil.getSecurityPolicy(details);
      		  	   
      		  	   ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("security_policy", security_policy));
    		  	   
     	    		// As in updatePolicyCompliance, the stored state is replaced with 0 or 2 and
     	    		// any state 1 is overwritten.
     	    		setDeletionState(deviceDoc);
     	    		
    	    		updateModTime(deviceDoc);
 	
    	    		deviceDoc.save();
    	    		ContentStore.recycleDominoObject(deviceDoc);
    	    		deviceDoc = null;
    	    		
       	    	} else {
	    		    if (XLog.isLoggable(XLog.SEVERE)) {
	       		        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2091, 0,
      			        "Error updating LotusTraveler.nsf with security policy settings for user " + record.getUserID() + ", deviceID " + record.getDeviceID());
       	            }
       	    	}
               
       	    } catch (Exception ne) {
	        	if (XLog.isLoggable(XLog.SEVERE)) {
	            	XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2097, 0,
    			    "Error updating LotusTraveler.nsf with security policy settings for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
	        	}
	        }


    	}// updatePolicySettings
 
    	
    	/**
    	 * Gets a Document from NSF given a user
    	 * 
    	 * @param userID
    	 * @param add -- add the user if it is not already present
    	 * @return the user document, or null if none was found or created
    	 */
    	private Document findUserDocument(String userID, boolean add) throws PersistenceException {
    		// Tries the note ID cached in the user's listeners first, and falls back to a formula
    		// search when none is cached or the fetch fails. Duplicate matches are all deleted and
    		// treated as no match, so with add true a single fresh document replaces them. After a
    		// search, the found note ID is stored back in each listener. A NotesException requests
    		// recovery and returns what was found so far.
    		final String METHOD = "findUserDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin",CLASS,METHOD, 2104, 0,
	    				"user=" + userID, "adduser=" + add);
	    	}
	        Document userDoc = null; // the user document we are trying to find
	        DocumentCollection dc = null; // used for search results and cleanup
	        try {
	        	Set<Listener> listeners = null;
	        	String docID="";
		        try {
                    listeners = ListenerStore.getInstance().getRecords(userID);
                    if ( null != listeners && !listeners.isEmpty() ) {
                    	// The first listener in the set's iteration order supplies the note ID.
                    	docID = (listeners.iterator().next()).getUserDocID();
                    }
                    // An empty note ID means nothing is cached, so the search below runs.
                    if ( ! "".equals(docID) ) {
				        if (XLog.isLoggable(XLog.FINEST)) {
						    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2122,0, "Using noteid " + docID + " from listener");
					    }
                        userDoc = ltDB.getDocumentByID(docID);
                        ContentStore.addDominoObject(userDoc);
                    }
            		
		        } catch ( RuntimeException runEx ) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                       	XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2129,0, "ListenerStore not running yet, doing DB search");
			        }
		        } catch ( Exception ex ) {
			        if (XLog.isLoggable(XLog.FINEST)) {
			    	    XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD, 2133,0,
			    		"Error getting document with noteid " + docID, ex);
			        }
		        }
	        	
	        	
	        	if ( null == userDoc ) {
	                // form the search string
	                String s = "username = \"" + formulaString(userID) + "\" & Form = \"User\"";
	                // search the view for a matching document--only check top-level (first matching column)
	                dc = NsfUtils.multiSearch( ltDB, s);
	                // For example three matches with add true: all three are deleted, the count
	                // becomes 0, and one new document is created; with add false the method
	                // returns null.
	                int matches = dc.getCount();
	                // it is possible to have more than one hit (user document)--delete all of them
	                if ( matches > 1 ) {
		                // Get first document
		                Document doc = dc.getFirstDocument();
		                Document tempDoc = doc;
		                while (null != tempDoc) {
			                ContentStore.addDominoObject(tempDoc);
			                doc = dc.getNextDocument();
		                    ContentStore.recycleDominoObject(tempDoc);
		                    tempDoc = doc;
		                 }
		                 // now delete the documents of the collection
		                 dc.removeAll(true);
		                 if (XLog.isLoggable(XLog.FINE)) {
   						     XLog.zIMPLfine("com.pelrara.sync.admin", CLASS, METHOD, 2154,0,	"Removing " + matches + " duplicate records.");
   					     }
		                 matches = 0;
	                } //end of if..duplicate user docs.
	                if ( matches == 1 ) {
		                // get the single match
		                userDoc = dc.getFirstDocument();
		                ContentStore.addDominoObject(userDoc);
	                }
	                else if ( matches == 0 && add ) {
		                //	create new doc for user
						userDoc = createUserDoc( userID, Long.toString(getAccountId(userID)));
	                }
	                else if ( matches > 1 ) {
	                  if (XLog.isLoggable(XLog.SEVERE)) {
   				          XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2170,0,
   						  matches + " user document matches found for user " + userID);
   					  }
				        // leave doc == null and let caller deal with the error
				    }
	           	    // Runs only on the search path, so listeners are updated only when they lacked
	           	    // a usable note ID.
	           	    if ( null != userDoc && null != listeners) {
	                	// save the note ID of the user document in each of its listeners, if any
	        			for ( Listener listener : listeners ) {
		       			    // The dirty bits are compared before and after setUserDocID, and
		       			    // setListener is told whether they changed.
		       			    int existingDirtyBits = listener.getDirtyBits();
						    listener.setUserDocID(userDoc.getNoteID());
						    PushServer.getInstance().setListener(listener, "storing the Traveler DB user document note ID in the listener", existingDirtyBits != listener.getDirtyBits());
					    }
	        	        if (XLog.isLoggable(XLog.FINEST)) {
	                       	XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2183,0, "Storing noteid " + userDoc.getNoteID() + " in the listeners");
				        }
	                }
	           	    ContentStore.recycleDominoObject(dc);
	        	}	        	
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
   			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2191,0,
   					"Error searching LotusTraveler.nsf for user " + userID, ne);
   				}
   				isAttemptRecovery = true;
	    	}
	        return userDoc;
    	} // end of findUserDocument
    	
    	/**
    	 * Gets a Document from NSF given a client version
    	 * 
    	 * @param clientVersion
    	 * @return the client version document, or null if none was found or created
    	 */
    	private Document findClientVersionDocument(
    				String clientVersion, int clientType, 
                    String userGroupList, int defaultState,
                    boolean add) {
	        // Returns the single ClientVersions document matching clienttype and version, creates
	        // one when none exists and add is true, and otherwise returns null after releasing any
	        // matches. Unlike the user lookup, several matches are left in the database.
	        final String METHOD = "findClientVersionDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
	        DocumentCollection dc = null; // document collection of search results
	        Document clientVersionDoc = null; // the document we are trying to find
	        try {
		        // form the search string
		        String s = "clienttype =" + clientType + " & "
		        					+ "Form = \"ClientVersions"
		        					+ "\" & version = \"" + formulaString(clientVersion)
	                    			+ "\"";
		        // search the view for a matching document--only check top-level (first matching column)
		        dc = NsfUtils.multiSearch(ltDB, s);
		        // clienttype is compared as a number and version as a quoted string, so the type's
		        // text form must be numeric.
		        int matches = dc.getCount();
		        if ( matches == 1 ) {
			        clientVersionDoc = dc.getFirstDocument();
			        ContentStore.addDominoObject(clientVersionDoc);
		        }
		        else if ( matches == 0 && add ) {
		            // create new doc for this client version
		        	if (XLog.isLoggable(XLog.FINEST)) {
		        		XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2221,0,
		        		    "Creating New record for client version " + clientVersion + ", clienttype " + clientType + ", usergrouplist " + userGroupList + ", autopromote " + defaultState);
		        	}
		        	// The assignment list and default state are used only when a document is
		        	// created.
		        	clientVersionDoc = createClientVersionDoc(clientVersion, clientType, userGroupList, defaultState);
		        }
		        else {
		        	if (XLog.isLoggable(XLog.FINEST)) {
				        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2227,0,
				        matches + " client version document matches found for clientversion " + clientVersion + " and clienttype " + clientType);
		        	}
		        	Document doc = dc.getFirstDocument();
		        	Document tempDoc = doc;
    		        while (null != tempDoc) {
	    		        ContentStore.addDominoObject(tempDoc);
	    		        doc = dc.getNextDocument();
	    		        ContentStore.recycleDominoObject(tempDoc);
	                    tempDoc = doc;
    		        }
			       // leave doc == null and let caller deal with the error
		        } // end of no single match found
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2243,0,
			        "Error searching LotusTraveler.nsf for clientversion " + clientVersion + " and clienttype " + clientType, ne);
		        }
		        isAttemptRecovery = true;
	        }
	       return clientVersionDoc;
    	} // end of findClientVersionDocument

    	/**
    	 * Gets a Document from LotusTraveler.nsf given a username and a deviceID
    	 * 
    	 * @param record -- the record holding the user and device IDs
    	 * @param add -- create the device document if it is not found
    	 * @return the device document, or null if none was found or created
    	 */
    	private Document findDeviceDocument(TravelerDBRecord record, boolean add) {
	        // Tries the device note ID cached in the listener, then a formula search. Duplicates
	        // go through deleteDocsNotLocked; if any could not be deleted, the search is repeated
	        // and removal continues until one document remains, which is returned. A single match
	        // found by search may queue configuration requests through the listener's change
	        // flags. A NotesException requests recovery.
	        final String METHOD = "findDeviceDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
	        DocumentCollection dc = null; // document collection of search results
	        String userID = record.getUserID();
	        String deviceID = record.getDeviceID();
	         
	        Document deviceDoc = null; // the document we are trying to find
	        try {
	    	    Listener listener = null;
	    	    ChangeFlags cfExisting = null;
		        String docID="";
			    try {
				    listener = ListenerStore.getInstance().getRecord(userID,deviceID);
                    if ( null != listener ) {
                    	docID = listener.getDeviceDocID();
                        cfExisting = listener.getChangeFlags();
                    }
					if ( ! "".equals(docID) ) {
                        deviceDoc = ltDB.getDocumentByID(docID);
                        // On the fast path the orgID item is refreshed and the document saved each
                        // time it is fetched by note ID.
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("orgID", getOrgIdForDevice(userID)));
                        deviceDoc.save();
                        ContentStore.addDominoObject(deviceDoc);
		   	            if (XLog.isLoggable(XLog.FINEST)) {
	        			    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2282,0, "Using noteid " + docID + " from listener");
		                }
                    }
			    } catch ( RuntimeException runEx ) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                	    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2287,0, "ListenerStore not running yet, doing DB search");
                    }
			    } catch ( Exception Ex ) {
			    	if (XLog.isLoggable(XLog.FINEST)) {
	                    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2291,0, "Error getting document with noteid " + docID,Ex);
			    	}
			    }
			    
			    
			    if ( null == deviceDoc ) {
		            // form the search string
		            String s = "username = \"" + formulaString(userID) + "\" & Form = \"Device"
		                        + "\" & deviceid = \"" + formulaString(deviceID) + "\"";
		            // search the view for a matching document--only check top-level (first matching column)
				
		            dc = NsfUtils.multiSearch(ltDB, s);
		            int matches = dc.getCount();
			
			        // it is possible to have more than one hit (device document)--delete the duplicates
		            if ( matches > 1 ) {
		        	    // The returned count is the number of locked documents kept and marked
		        	    // with state 1; unlocked duplicates are already removed.
		        	    int count = deleteDocsNotLocked(dc);
		        	    if (XLog.isLoggable(XLog.FINE)) {
			        	    XLog.zIMPLfine("com.pelrara.sync.admin", CLASS, METHOD, 2304, 0, "Removing duplicate records. Duplicates="+matches+". Locked="+count);
		        	    }
		        	    // With no locked document left, the count becomes 0 so that add true
		        	    // creates a new document.
		        	    matches = 0;
		        	
		        	    //more locked devices. Lets keep the first one and delete the rest.
		        	    if( count > 0 ) {
				   
				
		        		    Document doc = dc.getFirstDocument();
		        		    Document tempDoc = doc;
    		                while (null != tempDoc) {
	    		                ContentStore.addDominoObject(tempDoc);
	    		                doc = dc.getNextDocument();
	                            if (!tempDoc.equals(deviceDoc)) {
	                                ContentStore.recycleDominoObject(tempDoc);
	                            }
	                            tempDoc = doc;
    		                }
    		                ContentStore.recycleDominoObject(dc);
    		                // form the search string
    		                s = "username = \"" + formulaString(userID) + "\" & Form = \"Device"
    		                    + "\" & deviceid = \"" + formulaString(deviceID) + "\"";
    		                // search the view for a matching document--only check top-level (first matching column)
					
    		                dc = NsfUtils.multiSearch(ltDB, s);
    		                // For example two locked documents remain: the loop removes one, and
    		                // the survivor, marked with state 1, becomes the returned document.
    		                for ( matches = dc.getCount(); matches > 1; --matches ) {
				   
    		                	doc = dc.getFirstDocument();
    		                	ContentStore.addDominoObject(doc);
    		                	dc.deleteDocument(doc);
    		                	ContentStore.deletingDominoItem(doc);
    		                	doc.remove(true);
    		                	if (XLog.isLoggable(XLog.FINEST)) {
    		                		XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2337, 0, "removed duplicate locked device record");
    		                	}
				       
    		                }//end of for
    		            }//end of if( count > 0 ) handling locked duplicate document.
    		        } //end of dup removal.
		
    		        if ( matches == 1) {
    		        	deviceDoc = dc.getFirstDocument();
    			        ContentStore.addDominoObject(deviceDoc);
    		        } else if ( matches == 0 && add ) {
    		            // create a device doc for this user and device
       		        	if (XLog.isLoggable(XLog.FINEST)) {
      					    XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD,2351,0,
      				        "No device record found with deviceid = " + deviceID + " for a user = " + userID + ". Creating one with account id 0");
      				    }
       		            deviceDoc = createDeviceDoc( userID, deviceID, String.valueOf(getAccountId(userID)));
       		        } else {
       			        if (XLog.isLoggable(XLog.FINEST)) {
       				        XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD,2357,0,
       				        matches + " device document matches found for user " + userID + " and deviceID " + deviceID);
       			        }
       			        // leave doc == null and let caller deal with the error
       		        }
		
		            // Runs only when a document was found by search and the device has a listener.
		            if ( null != deviceDoc && null!=listener) {
       		        	// save the note ID of the device document in its listener
       	        		int existingDirtyBits = listener.getDirtyBits();
       			        listener.setDeviceDocID(deviceDoc.getNoteID());
		        	    if (XLog.isLoggable(XLog.FINEST)) {
					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2365,0, "Storing noteid " + deviceDoc.getNoteID() + " in the listener");
				        }

       			        PushServer.getInstance().setListener(listener, "storing the Traveler DB device document note ID in the listener",  existingDirtyBits != listener.getDirtyBits());

                        // If there is no device_provider item or its empty, or if the password policy has never been set, request for new config set and config get operations
                        String provider = deviceDoc.getItemValueString("device_provider");
                        String pwAction = deviceDoc.getItemValueString(DevProfileConstants.DevPasswordAction[0]);
                        int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
			            // A set is requested when device_provider is empty or deletion_state is 0;
			            // a get is requested when the password action item is empty.
			            boolean bRequestConfigSet = (null == provider || provider.isEmpty()
                                                        || deletion_state == 0);
                        boolean bRequestConfigGet = (null == pwAction || pwAction.isEmpty());
                        ChangeFlags cfNew = null;
                        
                        // If we are processing a confcmd from a device then don't request configsets and configgets
                        // as redundant
                        if (bRequestConfigSet || bRequestConfigGet) {
                          // The request being handled cancels its own kind: a description update
                          // cancels the set, a security policy update cancels the get.
                          if (TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION == record.request) {
                              bRequestConfigSet = false;
                          } else if (TravelerDBRecord.UPDATE_SECURITY_POLICY == record.request) {
                              bRequestConfigGet = false;
                          }
                        }
                        // If there is a request already pending, then dont request a config operaton that is already pending
                        if (bRequestConfigSet || bRequestConfigGet) {
                        	// A pending request of either kind for the same user and device also
                        	// cancels that kind; the queue is scanned under its lock and the scan
                        	// stops once both are cancelled.
                        	synchronized (m_queue) {
                        		Iterator<TravelerDBRecord> iter = m_queue.iterator();
                        		while ((bRequestConfigSet || bRequestConfigGet) && iter.hasNext()) {
                        			TravelerDBRecord tdbrec = iter.next();
                        			if (!(userID.equals(tdbrec.getUserID()) &&
                        					deviceID.equals(tdbrec.getDeviceID())))
                        				continue;
                        			if (TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION == tdbrec.request) {
                        				bRequestConfigSet = false;
                        			}                        				
                        			else if (TravelerDBRecord.UPDATE_SECURITY_POLICY == tdbrec.request) {
                        				bRequestConfigGet = false;
                        			}
                        		}
                        	}
                        	// Bits depend on the notification type: 8 gives 0x20 for a set and
                        	// 0x10 for a get; 9 contains bit 8 and differs from 8, so it gives
                        	// 0x20 and 2 for a set; 1 gives only 2 for a set and only 1 for a get.
                        	cfNew = new ChangeFlags();
                            if ( bRequestConfigSet ) {
                            	if (8 == (8 & record.getNotificationType())) {
           						    cfNew.serviceability |= 0x20;
      					        }
                            	if (8 != record.getNotificationType()) {
                                    cfNew.serviceability |= 2;
                            	}
                            }
                            if ( bRequestConfigGet ) {
                        	    if (8 == (8 & record.getNotificationType())) {
           						    cfNew.serviceability |= 0x10;
      					        }
                        	    if (8 != record.getNotificationType()) {
                                    cfNew.serviceability |= 1;
                        	    }
                            }
                        }    
                        // Bits already set on the listener are removed first, so only new bits are
                        // pushed and an empty result pushes nothing.
                        if ( null != cfNew && !cfNew.isClear() ) {
                        	if ( null != cfExisting && 0 != cfExisting.serviceability) {
            	        	    if (XLog.isLoggable(XLog.FINEST)) {
     					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2451,0, "Removing the existing flags (" + cfExisting + ") " +
    							    "from the new flags (" + cfNew + ") based on notification type " + record.getNotificationType() +
    							    " that will be used to request a configuration operation " +
    							    "that will repopulate the device document.  This is done to handle the case where one of the operations needed is the current operation." );
                            	}
                        	    cfNew.remove(cfExisting);
                        	}
                        	if ( !cfNew.isClear() ) {
            	                if (XLog.isLoggable(XLog.FINEST)) {
    					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2459,0, "Setting serviceability flags (" + cfNew + ") based on notification type " + record.getNotificationType() +
    							    " to request a configuration operation " +
    							    "that will repopulate the device document" );
                                }
                        	    // Set serviceability flags in changeflags that will initiate the operation(s) to populate the device doc
                        	    PushServer.getInstance().updateFlags(listener, cfNew, true, true, false);
                        	}
                        }
		            }
		
       		        // The collection may still hold documents when nothing is returned, for
       		        // example several matches with add false, so each is released.
       		        if ( 0 < dc.getCount() ) {
	    		        Document doc = dc.getFirstDocument();
	    		        Document tempDoc = doc;
	                    while (null != tempDoc) {
	    		            ContentStore.addDominoObject(doc);
	    		            doc = dc.getNextDocument();
	                        // recycle every document except the one returned
	                        if (!tempDoc.equals(deviceDoc))
	                            ContentStore.recycleDominoObject(tempDoc);
	                        tempDoc = doc;
	       		        }
       		        }
	          	    ContentStore.recycleDominoObject(dc);
			    } //end of if document
	        } catch (DBConnectionsAllUsedException e) {
	        	if (XLog.isLoggable(XLog.INFO)) {
	        		XLog.zIMPLinfo("com.pelrara.sync.admin", CLASS, METHOD, 2487, 0, e);
	        	}
	        } catch (PersistenceException e) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
	        		XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2491, 0, e);
	        	}
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2495,0,
			        "Error searching LotusTraveler.nsf for user " + userID + ", deviceID " + deviceID, ne);
		        }
		        // Only a NotesException requests recovery; connection-pool and persistence
		        // failures are logged and return null.
		        isAttemptRecovery = true;
	        }
	       
	       return deviceDoc;
    	} // end of findDeviceDocument

    	/**
    	 * Escapes a value for use inside a quoted string literal of a Notes formula.
    	 */
    	private String formulaString(String value) {
    		// String.valueOf turns null into the text "null"; backslashes are escaped before
    		// quotes, so a\"b becomes a\\\"b.
    		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    	}

        /**
         * Find the Device documents corresponding to the device and user associated with this database record.
         * A device ID of "*" matches all devices of the user.
         * 
         * @param record
         * @return DocumentCollection containing all device records matching the query
         */
        private DocumentCollection findDevices(TravelerDBRecord record) {
            // Returns null after a NotesException, which also requests recovery; callers test for
            // null before iterating.
            String userID = record.getUserID();
            String deviceID = record.getDeviceID();
            DocumentCollection dc = null;

            try {
                if (!("*".equals(deviceID))) {
                    dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                            + "Form" + " = \"" + "Device" + "\"" + " & " + "deviceid" + " = \""
                            + formulaString(deviceID) + "\"");
                } else {
                    dc = NsfUtils.multiSearch(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                            + "Form" + " = \"" + "Device" + "\"");
                }
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "findDevices", 2531, 0, "Error searching LotusTraveler.nsf for user "
                                    + userID + ", deviceID " + deviceID, ne);
                }
                isAttemptRecovery = true;
            }
            return dc;
        }

        /**
         * This creates a new Client Version doc in the LotusTraveler.nsf.
         * 
         * @param clientVersion
         * @param clientType
         * @param assignmentList
         * @param defaultState
         * @return the new ClientVersion document
         */
        private Document createClientVersionDoc(String clientVersion, int clientType, String assignmentList,
                int defaultState) {
            // Built like populateClientVerionsFromDerby's documents: items set, form formulas run,
            // saved, then reloaded by universal id so the caller gets the stored copy.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "createClientVersionDoc", 2541, 0, clientVersion, clientType);
            }

            Document clientVersionDoc = null;

            try {
                clientVersionDoc = ltDB.createDocument();
                ContentStore.addDominoObject(clientVersionDoc);
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("Form", "ClientVersions"));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("clienttype", clientType));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("version", clientVersion));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("assignmentlist", assignmentList));
                ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("defaultstate", defaultState));
                clientVersionDoc.computeWithForm(false, false);

                String unid = clientVersionDoc.getUniversalID();

                // save this document and reload it by its UNID
                clientVersionDoc.save();
                ContentStore.recycleDominoObject(clientVersionDoc);
                clientVersionDoc = ltDB.getDocumentByUNID(unid);
                ContentStore.addDominoObject(clientVersionDoc);

            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "createClientVersionDoc", 2567, 0,
                            "Failed to create clientVersion doc in LotusTraveler.nsf for clientType = "
                                    + clientType + " and version = " + clientVersion, ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "createClientVersionDoc", 2570, 0);
            }
            return clientVersionDoc;
        }

        /**
         * Retroactively fix up any device documents affected by a username change
         * 
         * @param userID
         * @param accountID
         */
        private void fixUpDeviceUserName(String userID, String accountID) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixUpDeviceUserName", 2587, 0, "new user=" + userID, "accountid=" + accountID);
            }

            // perform a multi-search of devices with this accid
            try {
                // Every Device document holding this account id is renamed, whatever user name it
                // had before; mod_time is stamped on each.
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "Form" + " = \"" + "Device" + "\"" + " & "
                        + "accountID" + " = \"" + formulaString(accountID) + "\"");
                int matches = dc.getCount();

                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceUserName", 2594, 0, matches + " found to fixup");

                Document deviceDoc = dc.getFirstDocument();
                Document tempDoc;
                while (null != deviceDoc) {
                    String oldUser = deviceDoc.getItemValueString("username");
                    String device = deviceDoc.getItemValueString("deviceid");
                    ContentStore.addDominoObject(deviceDoc);
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("username", userID));
                    UpdateTravelerNSF.this.updateModTime(deviceDoc);
                    deviceDoc.save();

                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                "com.pelrara.sync.admin",
                                "UpdateTravelerNSF$TravelerNSFRunnable",
                                "fixUpDeviceUserName",
                                2604,
                                0,
                                "Renamed user for device, old user=" + oldUser + ", new user=" + userID + ", device="
                                        + device + ", account=" + accountID);
                    }
                    tempDoc = deviceDoc;
                    deviceDoc = dc.getNextDocument();
                    ContentStore.recycleDominoObject(tempDoc);
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceUserName", 2614, 0, "Error doing deviceDoc fixup", ne);
                }
            }
        }

        /**
         * Retroactively fix up any device documents of the user that did not receive an account id at the time of
         * creation
         * 
         * @param userID
         * @param accountID
         */
        private void fixUpDeviceRecords(String userID, String accountID) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixUpDeviceRecords", 2622, 0, userID, accountID);
            }

            // search the devices for this user where acccountid is not populated
            try {
                // Unlike the other lookups this one uses NsfUtils.search, not multiSearch. The
                // accountID is compared with the literal "0", so only documents still holding the
                // placeholder account id are fixed up.
                DocumentCollection dc = NsfUtils.search(ltDB, "username" + " = \"" + formulaString(userID) + "\"" + " & "
                        + "Form" + " = \"" + "Device" + "\"" + " & " + "accountID" + " = \"0\"");
                // Only this user's placeholder documents match, so devices already carrying some
                // other account id are left unchanged.
                int matches = dc.getCount();

                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceRecords", 2629, 0, matches + " found to fixup");

                Document deviceDoc = dc.getFirstDocument();
                Document tempDoc;
                while (null != deviceDoc) {
                    ContentStore.addDominoObject(deviceDoc);
                    ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", accountID));
                    deviceDoc.save();
                    tempDoc = deviceDoc;
                    deviceDoc = dc.getNextDocument();
                    ContentStore.recycleDominoObject(tempDoc);
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixUpDeviceRecords", 2644, 0, "Error doing deviceDoc fixup", ne);
                }
            }
        }

        /**
         * Check that registration_time for a specified device is set in Traveler DB.
         * If not, retrieve this item from security store and set properly in the NSF
         * 
         * @param userID user ID
         * @param deviceID device ID
         * @param deviceDoc device document
         * @return false if no security record was found to take the registration time from
         */
        private boolean fixRegistrationTime(String userID, String deviceID, Document deviceDoc) {
            // Backfills registration_time from the security record store's device creation time,
            // used as milliseconds, without saving the document. Returns false only when the item
            // lacks a value and the store has no creation time; a document that already has a
            // value returns true unchanged.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "fixRegistrationTime", 2650, 0, userID, deviceID);
            }
            boolean fixed = true;
            try {
                Vector<?> v = null;
                if (deviceDoc.hasItem("registration_time"))
                    v = deviceDoc.getItemValue("registration_time");

                // Missing, empty and null-first-value items all count as having no registration
                // time.
                if (null == v || v.isEmpty() || null == v.firstElement()) { // No registration time
                    SecurityRecordStore store = SecurityRecordStore.getInstance();
                    long reg_time = store.getDeviceCreationTime(userID, deviceID);
                    // A creation time of 0 means the store knows no such device, so nothing is
                    // written and false is returned.
                    if (0 != reg_time) {
                        DateTime dt = null;
                        try {
                            dt = dtData.getNotesSessionEither().createDateTime(new Date(reg_time));
                            ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("registration_time", dt));
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                        "fixRegistrationTime", 2674, 0, "Registration time set for device "
                                                + deviceID + ";user " + userID + ";registration_time "
                                                + dt.toString());
                            }
                            ContentStore.recycleDominoObject(dt);
                        } catch (NotesException e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                        "fixRegistrationTime", 2680, 0, "Failed to update registration time for "
                                                + userID + ";" + deviceID, e);
                            }
                            isAttemptRecovery = true;
                        }
                    } else {
                        fixed = false;
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "fixRegistrationTime", 2688, 0,
                                    "Security record not found. Registration time is not set for " + userID + ";"
                                            + deviceID);
                        }
                    }
                }
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "fixRegistrationTime", 2694, 0, "Failed to retrieve registration time for " + userID
                                    + ";" + deviceID, ne);
                }
                isAttemptRecovery = true;
            }
            return fixed;
        }

        /**
         * Hands the request queue to the TravelerDBRunnable constructor.
         */
        public TravelerNSFRunnable(LinkedBlockingQueue<TravelerDBRecord> q) {
            super(q);
        }

        @Override
        protected void addClientVersion(TravelerDBRecord record) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "addClientVersion", 2709, 0, record.getClientType(), record.getClientVersion());
            }

            // Uses the find-or-create lookup with add true, so an existing document with this type
            // and version is left exactly as it is.
            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();
            String assignmentList = record.getAssignmentList();
            int defaultState = record.getDefaultState();
            Document clientVersionDoc = null;
            try {
                clientVersionDoc = findClientVersionDocument(clientVersion, clientType, assignmentList, defaultState,
                        true);
                ContentStore.recycleDominoObject(clientVersionDoc);
                clientVersionDoc = null;
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "addClientVersion", 2724, 0,
                            "Error adding client version document in LotusTraveler.nsf for clientType"
                                    + record.getClientType() + " and version " + record.getClientVersion(), ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "addClientVersion", 2727, 0, record.getClientType(), record.getClientVersion());
            }
        }

        @Override
        protected void updateClientVersion(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "updateClientVersion", 2733, 0, record.getClientType(), record.getClientVersion());
            }

            // A null assignment list and a default state of -1 mean "leave unchanged"; for example
            // -1 with list "a,b" writes only the list.
            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();
            String assignmentList = record.getAssignmentList();
            int defaultState = record.getDefaultState();

            try {
                // add false, so updating an unknown version only logs.
                Document clientVersionDoc = findClientVersionDocument(clientVersion, clientType, assignmentList,
                        defaultState, false);
                if (null != clientVersionDoc) {
                    if (null != assignmentList) {
                        if (XLog.isLoggable(XLog.FINEST))
                         {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "updateClientVersion", 2747, 0, "updating assignmentList " + assignmentList
                                            + " for client version " + clientVersion + ", type " + clientType);
                        }
                        ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("assignmentlist",
                                assignmentList));
                    }
                    if (defaultState != -1) {
                        if (XLog.isLoggable(XLog.FINEST))
                         {
                            XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                    "updateClientVersion", 2754, 0, "updating defaultState " + defaultState
                                            + " for client version " + clientVersion + ", type " + clientType);
                        }
                        ContentStore.recycleDominoObject(clientVersionDoc.replaceItemValue("defaultstate", defaultState));
                    }
                    // save this document
                    clientVersionDoc.save();
                    ContentStore.recycleDominoObject(clientVersionDoc);
                    clientVersionDoc = null;
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "updateClientVersion", 2766, 0,
                                "Cannot find a matching record to update LotusTraveler.nsf for client type "
                                        + record.getClientType() + ", clientVersion " + record.getClientVersion());
                    }
                }
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "updateClientVersion", 2772, 0,
                            "Error updating LotusTraveler.nsf for client type " + record.getClientType()
                                    + ", clientVersion " + record.getClientVersion(), ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "updateClientVersion", 2775, 0, record.getClientType(), record.getClientVersion());
            }
        }

        @Override
        protected void deleteClientVersion(TravelerDBRecord record) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "deleteClientVersion", 2781, 0, record.getClientType(), record.getClientVersion());
            }

            String clientVersion = record.getClientVersion();
            int clientType = record.getClientType();

            try {
                DocumentCollection dc = NsfUtils.multiSearch(ltDB, "clienttype" + " =" + clientType + " & "
                        + "Form" + " = \"" + "ClientVersions" + "\" & " + "version" + " = \""
                        + formulaString(clientVersion) + "\"");
                // Only the first matching document is removed; any other matches are released and
                // stay in the database.
                Document clientVersionDoc = dc.getFirstDocument();
                if (null != clientVersionDoc) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "deleteClientVersion", 2796, 0, "Deleting record for client version " + clientVersion
                                        + ", clienttype " + clientType);
                    }
                    ContentStore.addDominoObject(clientVersionDoc);
                    dc.deleteDocument(clientVersionDoc);
                    ContentStore.deletingDominoItem(clientVersionDoc);
                    clientVersionDoc.remove(true);
                    if (dc.getCount() > 1) {
                        Document tempDoc = clientVersionDoc;
                        while (null != tempDoc) {
                            clientVersionDoc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                            tempDoc = clientVersionDoc;
                            if (null != tempDoc) {
                                ContentStore.addDominoObject(tempDoc);
                            }
                        }
                    } else {
                        ContentStore.recycleDominoObject(clientVersionDoc);
                        clientVersionDoc = null;
                    }

                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                                "deleteClientVersion", 2824, 0, "No record to delete for client version "
                                        + clientVersion + ", clienttype " + clientType);
                    }
                }
                ContentStore.recycleDominoObject(dc);
            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                            "deleteClientVersion", 2830, 0,
                            "Error deleting LotusTraveler.nsf  client version record for clienttype"
                                    + record.getClientType() + ", client version " + clientVersion, ne);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
                        "deleteClientVersion", 2833, 0, record.getClientType(), record.getClientVersion());
            }
        }

        /**
         * Copy a device from one ID to another.
         * 
         * @param record
         */
        @Override
        protected void copyDevice(TravelerDBRecord record) {
            // Copies every item of the source Device document into the destination document, which
            // is found or created for the same user, then restores the destination's own deviceid.
            // Both lookups use add true, so a missing source is created first and then copied.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "copyDevice",
                        2839, 0);
            }

            Document oldDeviceDoc = null;
            Document newDeviceDoc = null;
            try {
                oldDeviceDoc = findDeviceDocument(record, true);
                if (null != oldDeviceDoc) {
                    TravelerDBRecord newRecord = new TravelerDBRecord();
                    // The account id is parsed as a long, so a non-numeric id throws and the catch
                    // logs it.
                    newRecord.setAccountID(Long.valueOf(record.getAccountID()));
                    // COPY_DEVICE matches neither request type that findDeviceDocument checks, so
                    // neither configuration request is cancelled by the current request.
                    newRecord.request = TravelerDBRecord.COPY_DEVICE;
                    newRecord.setDeviceID(record.getDestinationDeviceID());
                    newRecord.setUserID(record.getUserID());
                    newDeviceDoc = findDeviceDocument(newRecord, true);
                    if (null != newDeviceDoc) {
                        // copy all items, replacing those already present
                        oldDeviceDoc.copyAllItems(newDeviceDoc, true);
                        // change the deviceid to the new device id
                        ContentStore.recycleDominoObject(newDeviceDoc.replaceItemValue("deviceid",
                                record.getDestinationDeviceID()));
                        // force the save
                        newDeviceDoc.save(true);
                    }
                }

            } catch (Exception ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "copyDevice",
                            2867, 0, "Error copying device document " + record.getDeviceID() + " to device "
                                    + record.getDestinationDeviceID() + " for user " + record.getUserID(), ne);
                }
            } finally {
                ContentStore.recycleDominoObject(oldDeviceDoc);
                ContentStore.recycleDominoObject(newDeviceDoc);
            }
        }
		
		@Override
		protected void getRegistrationTime(TravelerDBRecord record)
		{
			// The result goes back through setRetVal_long: the first matching document's
			// registration_time in milliseconds, or 0 when the item is missing, the database is
			// closed or the lookup fails.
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
						// With several matches, only the first one in collection order supplies
						// the time.
						Document deviceDoc = dc.getFirstDocument();
						if (deviceDoc.hasItem("registration_time")) {  
							final Vector<?> regValues = deviceDoc.getItemValue("registration_time");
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
					record.setRetVal_long(registration_time);
					// Returns here only after a successful lookup; a closed database or an
					// exception falls through to the zero result below.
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
			record.setRetVal_long(0L);
		}

		@Override
		protected void getDeviceDocNoteID(TravelerDBRecord record)
		{
			// Looks up by account id rather than user name, returning the first match's note ID or
			// an empty string.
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
			record.setRetVal_String(deviceDocID);
		}

		@Override
		protected void hasAdminData(TravelerDBRecord record)
		{

			// Answers through setRetVal_boolean whether any Device document exists for the user,
			// and for one device unless the device id is "*". The search uses a database handle
			// from the current thread's dispatch data rather than ltDB, and a NotesException
			// requests recovery and answers false.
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
				Database adminDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
				// For user u and device d the formula becomes username = "u" & Form = "Device" &
				// deviceid = "d"; with "*" it stops after "Device", and the closing quote is
				// appended last in both cases.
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
				searchFormula = sbSearchFormula.append('"').toString();
				Set<String> setUNIDs = NsfUtils.multiSearchForUNIDs(adminDB, searchFormula);
				isFound = (null != setUNIDs && !setUNIDs.isEmpty());
			}catch(NotesException ne){
				if(XLog.isLoggable(XLog.FINE)){
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "hasAdminData", 3039, 0,
							new StringBuilder().append("Error searching for ").append(searchFormula).append(" in ").append("LotusTraveler.nsf").toString(), ne);
				}
				isAttemptRecovery = true;
			}finally{
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "hasAdminData", 3044, 0,
							"user=" + userId, "device=" + deviceId, "isFound=" + isFound);
				}
			}
			record.setRetVal_boolean(isFound);
		}
	}

	/**
	 * Creates and saves a Device document with the given ids, the device's orgID, the current time
	 * as registration_time and the owner's internet address, then returns a copy reloaded by
	 * universal id. Returns null when the database cannot be opened; errors are logged and the
	 * current handle is returned.
	 */
	protected Document createDeviceDoc(String userID, String deviceID,
			String accountID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3053, 0,
					"user=" + userID, "device=" + deviceID, "account=" + accountID);
		}
		Document deviceDoc = null;

		// Fetched from the current thread, so this works from both the runnable and the outer
		// object.
		DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
		Database ltDB = _dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
		try {
			if (ltDB != null) {
				deviceDoc = ltDB.createDocument();
				// add toRecycle to corresponding doc
				ContentStore.addDominoObject(deviceDoc);

				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("Form", "Device"));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deviceid", deviceID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("accountID", accountID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("username", userID));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("orgID", getOrgIdForDevice(userID)));
				DateTime dt = _dtData.getNotesSessionEither()
						.createDateTime(new Date(System.currentTimeMillis()));
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("registration_time", dt));
				
				String userOwner = userID;
				// A concatenated user id is looked up by its part after "!!", as in fixUserEmail.
				if(userID != null && userID.contains("!!")){
					// For a concatenated user id, use the owner part after "!!".
					userOwner = userID.split("!!")[1];
				}
				String internetAddress = AddressCacheManager.getInstance().getInternetAddress(userOwner, false, false, true, false, "UserEmail");
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("email_internet", internetAddress));
				
				// Form formulas run before the universal id is read and the document saved.
				deviceDoc.computeWithForm(false, false);
				String unid = deviceDoc.getUniversalID();

				deviceDoc.save();
				if(XLog.isLoggable(XLog.FINE)){
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "createDeviceDoc", 3083, 0,
							"Document created. user="+userID+",device="+deviceID+",account="+accountID);
				}
				setDeletionState(deviceDoc);

				// Refetch the deviceDoc by its UNID and return it
				ContentStore.recycleDominoObject(dt);
				ContentStore.recycleDominoObject(deviceDoc);
				// The caller receives the document as stored, reloaded by its universal id.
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

		return deviceDoc;
	}
	
	/**
	 * Creates and saves a User document with the user name, account id and orgID from getOrgId,
	 * then returns a copy reloaded by universal id; returns null when the database cannot be
	 * opened.
	 */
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

	/**
	 * Copies a security record into a Device document: the banned flag, application flags, reason
	 * code, SMS address, wipe and approval dates and approver. Then wipe_options, access_status
	 * and wipe_status are recomputed from the updated document. A null record changes nothing, and
	 * nothing is saved here.
	 */
	protected void updateSecurity(SecurityRecord secRecord, Document deviceDoc,
			DispatchThreadData _dtData) throws NotesException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "updateSecurity", 3159, 0,
					secRecord);
		}
		if (null != secRecord) {
			// Callers outside the runnable pass null and get the current thread's dispatch data.
			if (null == _dtData) {
				_dtData = Dispatch.getDispatchThreadData();
			}

			byte appFlags = secRecord.getAppFlags();
			byte appFlagsFailed = secRecord.getAppFlagsFailed();
			byte reasonCode = secRecord.getReasonCode();

			String banned = "0";
			// The banned bit moves out of appFlags into its own item: with flags B plus X, where B
			// is the banned bit, appFlags & B equals B and the XOR leaves only X.
			if (0 != (appFlags & PushConstants.APP_FLAG_BANNED)) {
				banned = "1";
				appFlags ^= (appFlags & PushConstants.APP_FLAG_BANNED); // Remove from Flags
			}

			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("banned", banned));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlags", appFlags));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("appFlagsFailed",
					appFlagsFailed));
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("failedReasonCode",
					reasonCode));

			String smsAddress = secRecord.getSmsAddress();
			if (null != smsAddress) {
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", smsAddress));
			}
			else {
				ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("smsAddress", ""));
			}

			long timeWipeRequested = secRecord.getTimeRequested();
			DateTime date = null;
			// A zero or negative time writes a null date, which clears any earlier value.
			if (timeWipeRequested > 0) {
				date = _dtData.getNotesSessionEither()
						.createDateTime(new Date(timeWipeRequested));
			}
			ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("wipeRequested", date));

			long timeWipeConfirmed = secRecord.getTimeExecuted();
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
    
    /**
     * Searches User documents by the listener's user name at startup. A single match stores its
     * note ID in the listener. Duplicates go through deleteDocsNotLocked, which deletes User
     * documents outright, so afterwards no note ID is stored. Handles are released before
     * returning, and errors are only logged.
     */
    @Override public void onStartupSetUserDocumentID(Listener listener, Database db) {
        Document userDoc = null; 
        DocumentCollection dc = null;
       try {
            if (null != db && db.isOpen())
            {
                // values are escaped so that quotes in them cannot alter the search formula
                String query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                + " & " + "Form"
                                + " = \"" + "User" + "\"";
                dc = NsfUtils.search(db, query);
                int matches = dc.getCount();
                
                if (matches > 1)
                {
                    /*
                     * Multiple records exist for this username.  This is not valid and we have to
                     * remove duplicates.  Records that cannot be removed are marked as deleted.
                     */
                    deleteDocsNotLocked(dc);
                    // The collection is released and nulled so the single-match and release blocks
                    // below are skipped.
                    ContentStore.recycleDominoObject(dc);
                    dc = null;
                    
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3275, 0,
                                "Removing " + matches + " duplicate records.");
                        
                    //treat the duplicates as no match
                    matches = 0;
                }
                
                if (null != dc && 1 == matches)
                {
                    userDoc = dc.getFirstDocument();
                    ContentStore.addDominoObject(userDoc);
                    listener.setUserDocID(userDoc.getNoteID());
                    
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3284, 0,
                                "Listener userDocID set to " + userDoc.getNoteID());

                    ContentStore.recycleDominoObject(userDoc);
                }
                
                if (null != dc)
                {
                    Document doc = null;
                    try {
                        doc = dc.getFirstDocument();
                        while (null != doc)
                        {
                            Document tempDoc = doc;
                            doc = dc.getNextDocument();
                            ContentStore.recycleDominoObject(tempDoc);
                        }
                    } catch (NotesException notesEx) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3305, 0, "Exception freeing document " + doc, notesEx);
                    }
                    ContentStore.recycleDominoObject(dc);
                }
            }
        } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3313, 0, "Error searching LotusTraveler.nsf for user " + listener.getUserID(), ne);
            
        } catch (Exception serr) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetUserDocumentID", 3317, 0,
                        "Error processing LotusTraveler.nsf for user " + listener.getUserID(), serr);
        }
    }
    
    /**
     * Searches the listener's Device documents at startup, removes duplicates as
     * findDeviceDocument does, and for a single match stores its note ID in the listener, writes
     * the notification type and saves. When configuration items are missing, the needed change
     * flags are added to the listener. Other counts only log, and errors are only logged.
     */
    @Override 
    public void onStartupSetDeviceDocumentID(Listener listener, Database db, byte notificationType ) {       
        Document deviceDoc = null;
        DocumentCollection dc = null;
                try {
                    if (null != db && db.isOpen()) {
                        // values are escaped so that quotes in them cannot alter the search formula
                        String query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                        + " & " + "Form"
                                        + " = \"" + "Device" + "\""
                                        + " & " + "deviceid"
                                        + " = \"" + String.valueOf(listener.getDeviceName()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";    
                        
                        dc = NsfUtils.search(db, query);
                        int matches = dc.getCount();
                        if (matches > 1) {
                            /*
                             * Multiple records exist for this user and device.  This is not valid and we have to
                             * remove duplicates.  Records that cannot be removed are marked as deleted and
                             * counted as locked.
                             */
                            
                            int count = deleteDocsNotLocked(dc);
                            if (XLog.isLoggable(XLog.FINE))
                                XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3347, 0,
                                        "Removing duplicate records. Duplicates=" + matches + ". Locked=" + count);
                            
                            //after attempting to delete records, we may have no records to deal with
                            matches = 0;
                            
                            //If any records were locked, repeat the query and remove the extra ones
                            if (count > 0)
                            {
                                ContentStore.recycleDominoObject(dc);
                                query = "username = \"" + String.valueOf(listener.getUserID()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                                + " & " + "Form"
                                + " = \"" + "Device" + "\""
                                + " & " + "deviceid"
                                + " = \"" + String.valueOf(listener.getDeviceName()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";    
                
                                dc = NsfUtils.search(db, query);
                                
                                for (matches = dc.getCount();  matches > 1; matches--)
                                {
                                    deviceDoc = dc.getFirstDocument();
                                    ContentStore.addDominoObject(deviceDoc);
                                    dc.deleteDocument(deviceDoc);
                                    
                                    ContentStore.deletingDominoItem(deviceDoc);
                                    
                                    deviceDoc.remove(true);
                                    
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3366, 0,
                                                "removed duplicate locked device record");
                                }
                            }
                        }
                        
                        if (1 == matches)
                        {
                            deviceDoc = dc.getFirstDocument();
                            ContentStore.addDominoObject(deviceDoc);
                            listener.setDeviceDocID(deviceDoc.getNoteID());
                            deviceDoc.replaceItemValue("notificationType",
                                    String.valueOf(notificationType));
                            deviceDoc.save();
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3379, 0,
                                        "Storing noteid " + deviceDoc.getNoteID() + " in the listener");
                            
                            //if the configuration values are missing from the device document, request a
                            //set and/or get configuration based on the notification type
                            String provider = deviceDoc.getItemValueString("device_provider");
                            String pwAction = deviceDoc.getItemValueString(DevProfileConstants.DevPasswordAction[0]);
                            ContentStore.recycleDominoObject(deviceDoc);
                            
                            // Unlike findDeviceDocument, only an empty device_provider requests a
                            // set; deletion_state plays no part here.
                            boolean bRequestConfigSet = (null == provider || provider.isEmpty());
                            boolean bRequestConfigGet = (null == pwAction || pwAction.isEmpty());
                            ChangeFlags cfNew = new ChangeFlags ();
                            ChangeFlags cfExisting = listener.getChangeFlags();
                
                            if (bRequestConfigSet) 
                            {
                                // Same bit choice as findDeviceDocument: type 8 gives 0x20, type 9
                                // gives 0x20 and 2, and any type without bit 8 gives only 2; the
                                // get uses 0x10 and 1.
                                if (8 == (8 & notificationType))
                                    cfNew.serviceability |= 0x20;

                                if (8 != notificationType)
                                    cfNew.serviceability |= 2;
                            }
                
                            if (bRequestConfigGet) 
                            {
                                if (8 == (8 & notificationType))
                                    cfNew.serviceability |= 0x10;

                                if (8 != notificationType)
                                    cfNew.serviceability |= 1;
                            }
                            
                            if (!cfNew.isClear())
                            {
                                if (null != cfExisting && 0 != cfExisting.serviceability)
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3417, 0,
                                                "Removing the existing flags (" + cfExisting + ") from the new flags (" + cfNew +
                                                ") based on notification type " + notificationType +
                                                " that will be used to request a configuration operation that will repopulate the device document.  " +
                                                "This is done to handle the case where one of the operations needed is the current operation.");

                                    cfNew.remove(cfExisting);
                                }
                                
                                if (!cfNew.isClear())
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3425, 0,
                                                "Setting serviceability flags (" + cfNew + ") based on notification type " + notificationType +
                                                " to request a configuration operation that will repopulate the device document");
                                    
                                    // Flags are added to the listener directly rather than pushed
                                    // through the push server.
                                    listener.addChangeFlags(cfNew, "adding flags to repopulate the device document");
                                }
                            }
                            
                            ContentStore.recycleDominoObject(deviceDoc);
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3435, 0,
                                        matches + " device document matches found for user " + listener.getUserID() + " and deviceID " + listener.getDeviceName());
                        }
                        ContentStore.recycleDominoObject(dc);
                    }
                } catch (NotesException ne) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3443, 0, "Error searching LotusTraveler.nsf for user " + listener.getUserID()
                                + ", deviceID " + listener.getDeviceName(), ne);  
                } catch (Exception serr) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "onStartupSetDeviceDocumentID", 3448, 0,
                                "Error processing LotusTraveler.nsf for user " + listener.getUserID()
                                + ", deviceID " + listener.getDeviceName(), serr);
                }
    }
    
    /**
     * Tries to delete every document of the collection and returns how many were kept. Each kept
     * document is marked with deletion_state 1 and a fresh mod_time and saved with force, so the
     * timed purge can remove it later. The collection ends empty, because each document is taken
     * out of it before the delete is attempted.
     */
    protected int deleteDocsNotLocked(DocumentCollection dc) throws NotesException, PersistenceException
    {
        int count = 0;

        if (dc.getCount() > 0)
        {
            Document doc = dc.getFirstDocument();
            while (null != doc)
            {
                ContentStore.addDominoObject(doc);
                dc.deleteDocument(doc);
                
                if (!deleteDocNotLocked(doc))
                {
                    //the document could not be removed, so mark it as logically deleted
                    ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state",
                                                                          1));
                    this.updateModTime(doc);
                    doc.save(true);
                    
                    count++;
                }

                ContentStore.recycleDominoObject(doc);
                // Each document was taken out of the collection above, so getFirstDocument returns
                // the next one and the loop ends when none remain.
                doc = dc.getFirstDocument();
            }
        }

        return count;
    }
    
    //removes a user document always; a device document only when no wipe is requested and it has no security record
    private boolean deleteDocNotLocked(Document doc) throws NotesException, PersistenceException
    {
    	boolean deleted = false;
        String deviceid = doc.getItemValueString("deviceid");
        String username =  doc.getItemValueString("username");
        
        //a user document is identified as having no value for deviceID
        boolean isUserDoc = (null == deviceid || deviceid.isEmpty());
        if (isUserDoc)
        {
            if ( XLog.isLoggable(XLog.INFO) )
            {
            	XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3488, 0,
            			"delete doc for user " + username + " with docid " + doc.getNoteID() + ": and UNID = "+ doc);
            }

        	ContentStore.deletingDominoItem(doc);
           	doc.remove(true);
           	deleted = true;
        }
        else
        {
        	// A wipe counts as requested when the item exists and holds at least one value.
        	boolean wipeRequested = doc.hasItem("wipeRequested") && !doc.getItemValue("wipeRequested").isEmpty();
        	List<SelectSecurityRecordsForUserDevice.ResultRow> secRecds = SelectSecurityRecordsForUserDevice.getArrayList(username, deviceid);
        	int deletion_state = doc.getItemValueInteger("deletion_state");
        	// A document at state 0 counts as having no record even if rows exist; for example
        	// state 2 with one row is kept, while state 0 with rows is removed unless a wipe was
        	// requested.
        	boolean hasNoSecRecord = (deletion_state == 0 || secRecds.isEmpty());
        	
        	if (wipeRequested || !hasNoSecRecord)	//if a wipe is requested or there IS a security record, we do not delete
        	{
            	if ( XLog.isLoggable(XLog.INFO) )
            	{
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3516, 0,
                    		"Device " + doc.getItemValueString("deviceid") 
                    		+ " not deleted for user " + doc.getItemValueString("username") 
                    		+ " because the device is locked due to a wipe request");
            	}
        	}
        	else
        	{
            	if ( XLog.isLoggable(XLog.INFO) )
            	{
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF", "deleteDocNotLocked", 3508, 0,
                    		"delete doc for device " + deviceid + " and user " + username + " with docid " 
                    				+ doc.getNoteID() + ": and UNID = "+ doc);
            	}
            	
            	ContentStore.deletingDominoItem(doc);
            	doc.remove(true);
            	deleted = true;
        	}
        }

        return deleted;
    }
    
    /**
     * Update the <code>mod_time</code> field to the current time
     * @param deviceDoc the device document we need to update
     */
    protected void updateModTime (Document deviceDoc) throws NotesException
    {
        DispatchThreadData _dtData = Dispatch.getDispatchThreadData ();
        DateTime dt = _dtData.getNotesSessionEither ().createDateTime (new Date(System.currentTimeMillis ()));
        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue ("mod_time", dt));
        ContentStore.recycleDominoObject(dt);        
    }
    
    @Override
    protected UpdateTravelerDB.TravelerDBRunnable newTravelerDBThread(LinkedBlockingQueue<TravelerDBRecord> q) {
    	return new TravelerNSFRunnable(q);
    }
    
    /**
     * Permanently removes Device documents at deletion_state 1 whose mod_time is before
     * expirationTime, and deletes each one's security record. In showOnly mode it only reports.
     * Returns how many documents matched, in both modes; exceptions are logged and leave the count
     * reached so far.
     */
    private int cleanupDB (Database adminDB, AbstractAddinCommand addinCmd, String commandName, long expirationTime, boolean showOnly){
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3541, 0, "expirationTime=" + expirationTime, "showOnly=" + showOnly);
        Document doc = null;     
        DocumentCollection dc = null;
        int count = 0;
        
        try {
            if (null != adminDB && adminDB.isOpen()) {
                Calendar fromcal = Calendar.getInstance();
                fromcal.setTimeInMillis(expirationTime);
                // The expiration time is split into local calendar fields for an @Date formula;
                // MONTH is zero-based, so month index 4 at 7:05:09 on day 3 of year Y becomes
                // @Date(Y;5;3;7;5;9).
                String searchByTime = "mod_time < @Date(" + fromcal.get(Calendar.YEAR) + ";" + (fromcal.get(Calendar.MONTH)+1) + ";" + fromcal.get(Calendar.DATE) + ";" + fromcal.get(Calendar.HOUR_OF_DAY) + ";" + fromcal.get(Calendar.MINUTE) + ";" + fromcal.get(Calendar.SECOND) + ")";//Calendar's month is 0 based
                String query = "Form = \"Device\" & " 
                				+ searchByTime + "& " 
                				+ "deletion_state" + "= 1";
                addinCmd.printMessage(commandName + "Searching administration data to remove devices deleted " + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " day(s) ago...");
                dc = NsfUtils.search(adminDB, query);
                if (dc.getCount() > 0) {
                	doc = dc.getFirstDocument();
                	Document docTemp = null;
                	while(null != doc){
                		docTemp = dc.getNextDocument(doc); //fetch the next document before the current one is removed and recycled
						String username = doc.getItemValueString("username");
	                    String deviceId = doc.getItemValueString("deviceid");
	                    // Taken out of the collection before its permanent removal, so the walk
	                    // continues from the document fetched above.
	                    dc.deleteDocument(doc);
                    	
                    	if (!showOnly){
                            doc.removePermanently(true);
                            addinCmd.printMessage(commandName + "Admin data for Device " + deviceId + " and user " + username + " was removed");
                        }
                        else addinCmd.printMessage(commandName + "Admin data for Device " + deviceId + " and user " + username + " would be removed");
                    	count ++;
              			doc.recycle();
              			doc = null;
          				doc = docTemp;
          				docTemp = null;
                    	
                    	// The security record is deleted after the document, and only outside
                    	// showOnly mode.
                    	if (!showOnly) SecurityRecordStore.getInstance().deleteRecord(username,deviceId);
                    }
                	// The summary naming the cutoff timestamp is printed only when documents were
                	// actually removed.
                	if (!showOnly) addinCmd.printMessage(commandName + "Administration data for " + count + " device(s) deleted from traveler before " + new Timestamp (expirationTime) + " were cleaned from " + "LotusTraveler.nsf");
                } 
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3606, 0, "Error cleaning up deleted documents from LotusTraveler.nsf", ne);
        } finally {
        	ContentStore.recycleDominoObject(dc);
        	dc = null;
        }
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 3613, 0, "expirationTime=" + expirationTime, "showOnly=" + showOnly, "count=" + count);
        return count;
    }


}
