/*
 * Keeps the relational administration tables for users, devices and system default settings in
 * step with what the sync server does. At startup, initialize seeds or backfills the default
 * settings map and, when the users table is empty, builds user and device rows from the account
 * table; otherwise it runs a one-time organization ID migration. At run time an inner worker
 * drains a shared queue of TravelerDBRecord requests and turns each into static query calls,
 * setting listener change flags so devices resend configuration when their rows lack data. The
 * deletion_state column moves between 0, 1 and 2 through these handlers, and cleanupDB reconciles
 * rows against the user cache, the listener store and pending binds.
 */
package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SecurityDeviceRecordsResultSet;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.AddCompleteDeviceRecord;
import com.pelrara.sync.db.queries.AddNewDeviceAccounts;
import com.pelrara.sync.db.queries.AddNewDeviceRecord;
import com.pelrara.sync.db.queries.AddNewUserAccounts;
import com.pelrara.sync.db.queries.ClearDeviceSecurityInfo;
import com.pelrara.sync.db.queries.DeleteDeviceWithDeviceIdandUsername;
import com.pelrara.sync.db.queries.DeleteUsersWithUserName;
import com.pelrara.sync.db.queries.SelectAllAccountIdsFromAccount;
import com.pelrara.sync.db.queries.SelectAllDeviceFieldsByAccountAndDevice;
import com.pelrara.sync.db.queries.SelectAllDevicesRecord;
import com.pelrara.sync.db.queries.SelectAllDevicesRegTimeNull;
import com.pelrara.sync.db.queries.SelectAllDevicesWithNoEmail;
import com.pelrara.sync.db.queries.SelectAllUsers;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectDeletionState;
import com.pelrara.sync.db.queries.SelectDeviceSecurityDetailRecord;
import com.pelrara.sync.db.queries.SelectDeviceSecurityDetailRecordAll;
import com.pelrara.sync.db.queries.SelectDeviceWithAccountIdZeroandUserId;
import com.pelrara.sync.db.queries.SelectDeviceWithUserName;
import com.pelrara.sync.db.queries.SelectDeviceWithUserNameandDeviceId;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.db.queries.SelectDevicesOlder;
import com.pelrara.sync.db.queries.SelectDevicesWithAccountIDZero;
import com.pelrara.sync.db.queries.SelectUserWithUserName;
import com.pelrara.sync.db.queries.SelectUsersWithAccountIDZero;
import com.pelrara.sync.db.queries.UpdateCompleteDeviceRecord;
import com.pelrara.sync.db.queries.UpdateDeviceDeletionState;
import com.pelrara.sync.db.queries.UpdateDevicePolicyCompliance;
import com.pelrara.sync.db.queries.UpdateDevicePolicySettings;
import com.pelrara.sync.db.queries.UpdateDeviceSecurityInfo;
import com.pelrara.sync.db.queries.UpdateDeviceWipeOptions;
import com.pelrara.sync.db.queries.UpdateDeviceWithAccessandWipeStatus;
import com.pelrara.sync.db.queries.UpdateDeviceWithAccountID;
import com.pelrara.sync.db.queries.UpdateDeviceWithApplPwSupport;
import com.pelrara.sync.db.queries.UpdateDeviceWithApprovalInfo;
import com.pelrara.sync.db.queries.UpdateDeviceWithAutoWipe;
import com.pelrara.sync.db.queries.UpdateDeviceWithExtEmailSupport;
import com.pelrara.sync.db.queries.UpdateDeviceWithLevel;
import com.pelrara.sync.db.queries.UpdateDeviceWithNotificationType;
import com.pelrara.sync.db.queries.UpdateDeviceWithOrgID;
import com.pelrara.sync.db.queries.UpdateDeviceWithProvider;
import com.pelrara.sync.db.queries.UpdateDeviceWithRegTime;
import com.pelrara.sync.db.queries.UpdateDeviceWithSecPolicy;
import com.pelrara.sync.db.queries.UpdateDeviceWithSmsAddress;
import com.pelrara.sync.db.queries.UpdateDeviceWithSyncTime;
import com.pelrara.sync.db.queries.UpdateDeviceWithType;
import com.pelrara.sync.db.queries.UpdateDeviceWithUsername;
import com.pelrara.sync.db.queries.UpdateDeviceWithWipeConfirmed;
import com.pelrara.sync.db.queries.UpdateDeviceWithWipeRequested;
import com.pelrara.sync.db.queries.UpdateDeviceWithWipeSupport;
import com.pelrara.sync.db.queries.UpdateUserDevicesWithEmail;
import com.pelrara.sync.db.queries.UpdateUserNameWithAccountId;
import com.pelrara.sync.db.queries.UpdateUserWithAccountID;
import com.pelrara.sync.db.queries.UpdateUserWithMailInfo;
import com.pelrara.sync.db.queries.UpdateUserWithOrgID;
import com.pelrara.sync.db.queries.UpdateUserWithUserState;
import com.pelrara.sync.db.schemamake.DBSchemaMigrator;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DefaultSettingDBObj;
import com.pelrara.sync.util.DevProfileConstants;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lotus.domino.Database;
import lotus.domino.Document;

/**
 * Subclass of UpdateTravelerDB that reads and writes administration data through the static
 * getArrayList, getOneRow and execute methods of the db.queries classes. The queue, the running
 * flag, userTable, default_settings_NoteID and helpers such as getOrgId, getOrgIdForDevice,
 * devDescriptionParts and securityLevelClient come from the parent and are used here as given.
 */
public class UpdateTravelerDB2 extends UpdateTravelerDB {

	/**
	 * Runs the startup steps in a fixed order: template migration, default settings, user and
	 * device rebuild or organization migration, then approved applications. Every step sits in one
	 * try block, so the first exception is logged at SEVERE and all later steps, including
	 * migrateApprovedApplications, are skipped for this startup.
	 */
	public void initialize() {
		try {

			DispatchThreadData temp_dtData = Dispatch.getDispatchThreadData();
			
	    	// The template migration receives the calling thread's dispatch data and runs before
	    	// any settings are read, so the settings below see the migrated template.
	    	migrateTemplate(temp_dtData);

			DefaultSettingDBObj defaultSettingsObj = new DefaultSettingDBObj();

			Map<String, Object> adminSettings = defaultSettingsObj.getSystemDefaultSettings();

			// An empty map means no default settings are stored yet; createDefaultSettings then
			// migrates or inserts a full set, and none of the backfill steps in the else branch
			// run.
			if (adminSettings.isEmpty()) {

				createDefaultSettings();


			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 134,
          				0, "Updating existing default settings");
      			}

				// The Nokia security value is always replaced with the current configuration
				// value, so configuration wins over whatever was stored before.
				adminSettings.put("nokiaSecurity", Configuration.NTS_NOKIA_SECURITY.getString());

				// The slot-6 application keys are added as a group only when the slot-6 password
				// key is missing; createAppleApplicationSettings puts every slot-6 key it knows,
				// replacing any that are present.
				if ( null == adminSettings.get(DevProfileConstants.ApplLevelPW_Keys[6]))
				{
					createAppleApplicationSettings(adminSettings);
				}

				// Each check below adds one key with its default only when the stored map has no
				// value for it, so values an administrator has already set are kept.
				if( null == adminSettings.get(DevProfileConstants.BanUntrustedCerts_Keys[3]))
					adminSettings.put(DevProfileConstants.BanUntrustedCerts_Keys[3], "0");

				if( null == adminSettings.get(DevProfileConstants.MamRequired_Keys[3]))
					adminSettings.put(DevProfileConstants.MamRequired_Keys[3], "0");

				if( null == adminSettings.get(DevProfileConstants.MamSignature_Keys[3]))
					adminSettings.put(DevProfileConstants.MamSignature_Keys[3], "");

				// The slot-6 MAM keys are checked on their own as well, because a map can already
				// hold the slot-6 password key, which skips the group above, and still lack these.
				if( null == adminSettings.get(DevProfileConstants.MamRequired_Keys[6]))
					adminSettings.put(DevProfileConstants.MamRequired_Keys[6], "0");

				if( null == adminSettings.get(DevProfileConstants.MamSignature_Keys[6]))
					adminSettings.put(DevProfileConstants.MamSignature_Keys[6], "");

				if ( null == adminSettings.get(DevProfileConstants.LoadRemoteImages_Keys[3]) )
					adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[3], "0");

				if ( null == adminSettings.get(DevProfileConstants.LoadRemoteImages_Keys[6]) )
					adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[6], "0");

				// The truncation size must be stored as an Integer; the cast and unboxing throw if
				// it is absent, which ends initialize through the outer catch. A stored 5000 is
				// raised to 100000, the value createDefaultSettings writes; any other value is
				// left as it is.
				int truncSize = (Integer) adminSettings.get(DevProfileConstants.TruncationSize[0]);
				if ( truncSize == 5000)
				{
					adminSettings.put(DevProfileConstants.TruncationSize[0], new Integer(100000));
				}    
				
				// Derives the slot-3 PWAndroid10 value only when it is missing: "1" unless
				// passwords are enabled ("1") and strength is not "1", in which case the length
				// decides. Example: enabled "1", strength "2", length 6 gives "5"; length 4 gives
				// "4"; enabled "0" gives "1" whatever the length.
				if( null == adminSettings.get(DevProfileConstants.PWAndroid10_Keys[3]))
				{
					String android10pwTemp = "1";

					if ( "1".equals( adminSettings.get(DevProfileConstants.EnablePW_Keys[3])))
					{
						if ( ! "1".equals( adminSettings.get(DevProfileConstants.PWStrength_Keys[3])))
						{
							// The password length is read as an Integer, the type
							// createDefaultSettings stores it with; a String value here would
							// throw a ClassCastException.
							Integer pwLength = (Integer) adminSettings.get(DevProfileConstants.PWLength_Keys[3]);

							if (pwLength.intValue() >= 5){
								android10pwTemp = "5";
							}
							else{
								android10pwTemp = "4";
							}
						}
					}
					adminSettings.put(DevProfileConstants.PWAndroid10_Keys[3], android10pwTemp);
				}

				// The whole map, including keys that were not touched, is written back in a single
				// update.
				defaultSettingsObj.updateSystemDefaultSettings(adminSettings);

			}

			// The account table drives the rebuild of the users and device tables; with no account
			// rows this part only logs and moves on.
			List<SelectAllAccountIdsFromAccount.ResultRow> accounts = SelectAllAccountIdsFromAccount.getArrayList();
			if (accounts.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 214,
       							0, "NTSDB account table has no users");
       			}
			} else {
				List<SelectAllUsers.ResultRow> users = SelectAllUsers.getArrayList();
				int matches = users.size();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 223,
       							0, matches + " users found in USERS table");
       			}
				// The users table is rebuilt only when it has no rows at all; a table with any row
				// goes to the organization ID migration instead, so a partly filled table is never
				// rebuilt here.
				if (matches == 0) {

					int iLoopCount = 0;
					Iterator<SelectAllAccountIdsFromAccount.ResultRow> iAccounts = accounts.iterator();
					while (iAccounts.hasNext()) {
						SelectAllAccountIdsFromAccount.ResultRow account = iAccounts.next();

						// The login named "admin" never gets a users row or device rows from this
						// loop.
						if (!"admin".equals(account.loginName)) {

						List<SelectDevicesByAccountID.ResultRow> devices = SelectDevicesByAccountID.getArrayList(account.accountid);
						
						// Accounts without device rows are skipped, so a users row is created only
						// for accounts that own at least one device.
						if (!devices.isEmpty()) {
							AddNewUserAccounts.execute(account.loginName, account.accountid,	getOrgId(account.loginName));
							if (XLog.isLoggable(XLog.FINEST)) {
          							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 246,
          										   0, "Added user to Admin USER table with account =  " + account.loginName);
	   						}
							if (XLog.isLoggable(XLog.FINEST)) {
          							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 249,
          										   0, devices.size() + " devices found , to be created in DEVICE Table for account id = " + account.accountid);
	   						}
              
           							  for(SelectDevicesByAccountID.ResultRow device : devices) {

           								  String device_id = device.deviceName;
		   				      
           								  // Device names that are null, "Intera" or "primesync"
           								  // are not copied into the device table; the loop moves
           								  // to the next device.
           								  if ((null == device_id) || ("Intera".equals(device_id)) || ("primesync".equals(device_id)) ) {
		             		    				continue;
		   						  }

           								  // The stored description is split by
           								  // devDescriptionParts; index 0 is taken as provider, 1
           								  // as type and 2 as level, and securityLevelClient
           								  // derives the policy level from the same array.
           								  String[] description = devDescriptionParts(device.deviceDescription);
           								  String device_provider = description[0];
           								  String device_type = description[1];
           								  String device_level = description[2];

           								  String secpolicy_level = securityLevelClient(description);

          								  long account_id = account.accountid;
           								  String user_name = account.loginName;
           								  String wipe_supported = null;
           								  // Wipe support is "1" unless the level starts with "8.0"
           								  // or the type starts with "Nokia"; in those cases null
           								  // is passed. Example: level "8.0.1" gives null, level
           								  // "9.1" with type "X200" gives "1".
           								  if ((!description[2].startsWith("8.0")) && (!description[1].startsWith("Nokia"))) {
           									  wipe_supported = "1";
           								  }

           								  // The account's timeSyncInGud value is stored as the
           								  // device's last sync time.
           								  long lastsync_time = device.timeSyncInGud;
           								  if (XLog.isLoggable(XLog.FINEST)) {
              									XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 272,
               											   0, "last synctime for device" + device.deviceName + "= " + lastsync_time);
	   								  }
         
           								  AddNewDeviceAccounts.execute(device_id, device_provider, device_type, device_level, secpolicy_level, wipe_supported, account_id, user_name, lastsync_time, getOrgIdForDevice(user_name));

           								  // When the security store holds a record for this user
           								  // and device, updateSecurity copies its flags, wipe
           								  // times and approval data onto the row; the row must
           								  // already exist, which is why this follows
           								  // AddNewDeviceAccounts.
           								  SecurityRecordStore securityRS = SecurityRecordStore.getInstance();
           								  SecurityRecord secRecord = securityRS.getRecord(account.loginName, device_id);
           								  if (secRecord != null) {
           									  updateSecurity(secRecord);   
           								  }

           								  if (XLog.isLoggable(XLog.FINEST)) {
           									  XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 285,
           											  0, "Added device " + device.toString() + " for account id = " + account.accountid);
           								  }
           							  }
						}
						
						// Progress is logged when the running count plus one is a multiple of 100;
						// with iLoopCount 99 the message reads "Processed 100 of N accounts.". The
						// check runs only for accounts other than "admin".
						if ((iLoopCount + 1) % 100 == 0) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 292,
										0, "Processed " + (iLoopCount + 1) + " of " + accounts.size() + " accounts.");
							}
						}
						}
						
						if (XLog.isLoggable(XLog.INFO)) {
        						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 295,
        								0, "Processed " + accounts.size() + " accounts.");
           				}
						
						// The counter advances once for every account row, including the "admin"
						// login.
						iLoopCount++;
					}
				} else {
					// The migration runs only while the configuration flag set at the end of
					// migrateCompanyId is false; a run that throws before setting it leaves the
					// flag false, so the next startup repeats it.
					if (Configuration.NTS_ORGANIZATION_ID_MIGRATED.getBoolean() == false) {
						migrateCompanyId();
					}
				}
			}

			// Runs on every startup, whichever branch was taken above, provided no earlier step
			// threw.
			migrateApprovedApplications();

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "initialize", 317,
          								0, e);
			}
		}
	}

	/**
	 * Puts default values for every slot-6 application key into the map, replacing any that are
	 * present. Flag-like keys get the String "0" (strength gets "1", the MAM signature ""), while
	 * counts and limits are Integers: length 4, wipe count 7, timeout 30 and the rest 0. Keep each
	 * key's String or Integer type, since readers such as initialize cast values by type.
	 */
	private void createAppleApplicationSettings(
			Map<String, Object> adminSettings) {
		
		adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[6], "0");
		adminSettings.put(DevProfileConstants.ApplLevelPWStrength_Keys[6], "1");
		adminSettings.put(DevProfileConstants.ApplLevelPWLength_Keys[6], 4);
		adminSettings.put(DevProfileConstants.ApplWipe_Keys[6], "0");
		adminSettings.put(DevProfileConstants.ApplWipeCount_Keys[6], 7);
		adminSettings.put(DevProfileConstants.ApplLevelPWTO_Keys[6], 30);

		adminSettings.put(DevProfileConstants.ApplLevelPwMinLetters_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPWExpire_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPWHistory_Keys[6], 0);
		adminSettings.put(DevProfileConstants.ApplLevelPWComplex_Keys[6], "0");
		adminSettings.put(DevProfileConstants.CopyToClipboard_Keys[6], "0");
		adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[6], "0");

		adminSettings.put(DevProfileConstants.MamRequired_Keys[6], "0");
		adminSettings.put(DevProfileConstants.MamSignature_Keys[6], "");

		adminSettings.put(DevProfileConstants.BanExportContacts_Keys[6], "0");

		adminSettings.put(DevProfileConstants.ExportAttachments_Keys[6], "0");
		adminSettings.put(DevProfileConstants.NoAttachments_Keys[6], "0");
		adminSettings.put(DevProfileConstants.EnableTouchID_Keys[6], "0");

		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2", "createAppleApplicationSettings", 346,
					0, "added apple application settings");
		}										
	}

	/**
	 * Public cleanup entry point with four passes: give device rows at account 0 their cached
	 * account ID, mark or remove device rows without an account or listener plus expired ones,
	 * give user rows at account 0 their account ID, then remove user rows without an account or
	 * devices. Returns 0 when done, 9 when addinCmd asks to abort between rows and 5 when any
	 * exception escapes. With showOnly true nothing is written and messages use "would be".
	 */
	public int cleanupDB(AbstractAddinCommand addinCmd,
			long expirationTime, boolean showOnly) {
		String commandName = "Cleanup Admin: ";

		try {

			int cleanupcount = 0;
			int fixedcount = 0;
			// First pass: device rows whose account_id is 0 receive the account ID the user cache
			// now holds for their user.
			List<SelectDevicesWithAccountIDZero.ResultRow> zeroDevices = SelectDevicesWithAccountIDZero.getArrayList();
			Iterator<SelectDevicesWithAccountIDZero.ResultRow> iaccdeviceid = zeroDevices.iterator();
			
			while (iaccdeviceid.hasNext()) {
				
				// 9: command aborted
				if (addinCmd.needToAbort()) {
					return 9;
				}
				SelectDevicesWithAccountIDZero.ResultRow device = iaccdeviceid.next();
				
				// A cached account ID of -1 is treated as no account, and such rows are left at
				// account 0 without being counted.
				long accountId = UserCacheManager.getInstance().getAccountId(device.user_name);
				
				if (-1L != accountId ) {
					
					// A non-null bind time is treated as a bind that has not completed; the row is
					// skipped without counting, so a later run picks it up again.
					BindManager.BindTime bindTime = BindManager.getInstance().getBindTime(device.user_name);
					if (null != bindTime) {

						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 373,
									0, "Skipping user=" + device.user_name
									+ " because Bind has not completed yet.");
						}
						continue;
					}

					if (!showOnly) {
						UpdateDeviceWithAccountID.execute(accountId,
								device.user_name, device.device_id);
						addinCmd.printMessage(commandName
								+ " account id for device "
								+ device.user_name + " : "
								+ device.device_id + " fixed.");
					} else {
						String message = commandName
						+ "account id for device "
						+ device.user_name + " : "
						+ device.device_id + " would be fixed.";
						addinCmd.printMessage(message);
						
						if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
								&& XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 390,
									0, message);
						}
					}
					// fixedcount counts rows updated or, in show-only mode, rows that would be
					// updated, and feeds the summary message below.
					fixedcount++;
				}
			}
			if (fixedcount > 0) {
				if (showOnly) {
					addinCmd.printMessage(commandName + fixedcount
							+ " device admin record(s) would be fixed.");
				} else {
					addinCmd.printMessage(commandName + fixedcount
							+ " device admin record(s) fixed.");
				}
			}

			// The reaper setting is read once before the loop, so every device row in this pass
			// follows the same branch.
			boolean isAdminReaperEnabled = AdminReaper.getInstance()
			.isEnabled();

			// Second pass over every device row, deciding whether the row still has both an
			// account and a live listener.
			List<SelectAllDevicesRecord.ResultRow> devices = SelectAllDevicesRecord.getArrayList();
			Iterator<SelectAllDevicesRecord.ResultRow> alldeviceidrecords = devices.iterator();

			while (alldeviceidrecords.hasNext()) {

				if (addinCmd.needToAbort()) {
					return 9;
				}

				SelectAllDevicesRecord.ResultRow deviceDetails = alldeviceidrecords.next();

				// Here any cached ID other than -1, including 0, counts as having an account; the
				// last user pass below also treats 0 as no account.
				boolean hasAccount;
				long acctId = UserCacheManager.getInstance()
				.getAccountId(deviceDetails.username);
				if (-1L == acctId) {
					hasAccount = false;
				} else {
					hasAccount = true;
				}

				if (hasAccount) {
					// The bind check runs only for users with an account, and the continue comes
					// before startTransaction, so a skipped row never opens a transaction.
					BindManager.BindTime bindTime = BindManager.getInstance().getBindTime(deviceDetails.username);
					if (null != bindTime) {

						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 422,
									0, "Skipping user=" + deviceDetails.username
									+ ", device=" + deviceDetails.deviceId
									+ " because Bind has not completed yet.");
						}
						continue;
					}
				}

				boolean isDeviceFound;
				// A device counts as found if a listener exists for the user and device on any
				// server, not only on this one.
				Listener listener = ListenerStore.getInstance().getRecordAnyServer(deviceDetails.username, deviceDetails.deviceId, false);
				if (null == listener) {
					isDeviceFound = false;
				} else {
					isDeviceFound = true;
				}

				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 428,
							0, "user=" + deviceDetails.username
							+ ", device=" + deviceDetails.deviceId + ", hasAccount="
							+ hasAccount + ", isDeviceFound=" + isDeviceFound);
				}

				// Each device row gets its own transaction, so the deletion-state mark and the
				// delete for one row commit together, and rows already handled stay committed if a
				// later row throws.
				TransactionManager.startTransaction();

				if (!hasAccount || !isDeviceFound) {
					// A device lacking an account or a listener is marked with deletion state 1
					// unless it already has it; show-only mode skips the write.
					if (deviceDetails.deletion_state != 1) {
						if (!showOnly) {
							UpdateDeviceDeletionState.execute(1, deviceDetails.deviceId,
									deviceDetails.username);
						}
					}
				}

				// Without the admin reaper such rows are removed at once, security record first
				// and then the device row; with the reaper enabled the row keeps its mark and only
				// the report below is made.
				if (!isAdminReaperEnabled) {
					if ((!hasAccount || !isDeviceFound)) {
						cleanupcount++;
						if (!showOnly) {
							SecurityRecordStore.getInstance().deleteRecord(deviceDetails.username, deviceDetails.deviceId);
							DeleteDeviceWithDeviceIdandUsername.execute(deviceDetails.deviceId, deviceDetails.username);
							addinCmd.printMessage(commandName + "Orphan device admin record for device " + deviceDetails.deviceId + " and user " + deviceDetails.username + " removed.");
						} else {
							// In show-only mode the row has already been counted above, but the
							// message is printed only when its account_id is nonzero.
							if (deviceDetails.account_id != 0) {
								String message = commandName
								+ "Orphan device admin record for device "
								+ deviceDetails.deviceId
								+ " and user "
								+ deviceDetails.username
								+ " would be removed.";
								addinCmd.printMessage(message);
								if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
										&& XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 463,
											0, message);
								}
							}
						}
					}
				} else {
					// With the reaper enabled, rows are counted and reported only when mod_time is
					// null; rows with a mod_time are left to the reaper without a message.
					if (null == deviceDetails.mod_time) {
						if (!hasAccount || !isDeviceFound) {
							cleanupcount++;
							
							// The "would be set" text needs both show-only mode and a nonzero
							// account_id; every other case, show-only rows with account 0
							// included, prints the "set for auto removal" text.
							if (showOnly && deviceDetails.account_id != 0) {
								String message = commandName
								+ "Orphan device admin record for device "
								+ deviceDetails.deviceId
								+ " and user "
								+ deviceDetails.username
								+ " would be set for auto removal after "
								+ Configuration.NTS_ADMIN_CLEANUP_TIMEOUT
								.getInt() + " days.";
								addinCmd.printMessage(message);
								if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
										&& XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 483,
											0, message);
								}
							} else {
								addinCmd.printMessage(commandName
										+ "Orphan device admin record for device "
										+ deviceDetails.deviceId
										+ " and user "
										+ deviceDetails.username
										+ " set for auto removal after "
										+ Configuration.NTS_ADMIN_CLEANUP_TIMEOUT
										.getInt() + " days.");
							}
						}
					}
				}
				TransactionManager.commitTransaction();
			}
			// The private overload removes device rows older than expirationTime, and its count is
			// added so the summary covers both kinds of removal.
			cleanupcount += cleanupDB(addinCmd, commandName, expirationTime,
					showOnly);
			if (cleanupcount == 0) {
				addinCmd.printMessage(commandName
						+ "No orphan device admin record cleanup required.");
			} else {
				if (showOnly) {
					addinCmd.printMessage(commandName + cleanupcount
							+ " orphan device admin record(s) would be removed.");
				} else {
					addinCmd.printMessage(commandName + cleanupcount
							+ " orphan device admin record(s) removed.");
				}
			}

			// Counters are reset so the user passes report their own totals.
			cleanupcount = 0;
			fixedcount = 0;
			// Third pass: user rows whose account_id is 0 receive the account ID the user cache
			// holds, with the same -1 and bind rules as the first pass.
			List<SelectUsersWithAccountIDZero.ResultRow> zeroUsersList = SelectUsersWithAccountIDZero.getArrayList();
			Iterator<SelectUsersWithAccountIDZero.ResultRow> iaccuserrecords = zeroUsersList.iterator();
			while (iaccuserrecords.hasNext()) {

				if (addinCmd.needToAbort()) {
					return 9;
				}

				SelectUsersWithAccountIDZero.ResultRow users = iaccuserrecords.next();
				long accountId = UserCacheManager.getInstance().getAccountId(users.user_name);

				if (-1L != accountId) {
					BindManager.BindTime bindTime = BindManager.getInstance().getBindTime(users.user_name);
					if (null != bindTime) {
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 532,
									0, "Skipping user=" + users.user_name
									+ " because Bind has not completed yet.");
						}
						continue;
					}
					if (!showOnly) {
						UpdateUserWithAccountID.execute(accountId, users.user_name);
						addinCmd.printMessage(commandName
								+ " account id for user admin record for "
								+ users.user_name + " fixed.");
					} else {
						String message = commandName
						+ "account id for user admin record "
						+ users.user_name
						+ " would be fixed.";
						addinCmd.printMessage(message);
						if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
								&& XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 549,
									0, message);
						}
					}
					fixedcount++;
				}
			}
			if (fixedcount > 0) {
				if (showOnly) {
					addinCmd.printMessage(commandName + fixedcount
							+ " user admin record(s) would be fixed.");
				} else {
					addinCmd.printMessage(commandName + fixedcount
							+ " user admin record(s) fixed.");
				}
			}

			// Fourth pass over every users row, removing rows for users without an account or
			// without any device row.
			List<SelectAllUsers.ResultRow> userrecord = SelectAllUsers.getArrayList();
			Iterator<SelectAllUsers.ResultRow> userIt = userrecord.iterator();
			
			while (userIt.hasNext()) {

				if (addinCmd.needToAbort()) {
					return 9;
				}
				SelectAllUsers.ResultRow user = userIt.next();
				// The "%" pattern lists every device row of the user.
				List<SelectDeviceWithUserName.ResultRow> userdevrecords = SelectDeviceWithUserName.getArrayList(user.user_name, "%");
				boolean noDevices = null == userdevrecords || userdevrecords.isEmpty();
				long accountId = UserCacheManager.getInstance().getAccountId(user.user_name);
				// In this pass both 0 and -1 count as no account, and the bind check below runs
				// only for users that have one.
				boolean noAccount = accountId == 0 || accountId == -1;

				if (!noAccount) {
					BindManager.BindTime bindTime = BindManager.getInstance().getBindTime(user.user_name);
					if (null != bindTime) {
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 584,
									0, "Skipping user=" + user.user_name
									+ " because Bind has not completed yet.");
						}
						continue;
					}
				}
				// A row with no account or no devices is deleted in live mode and always counted;
				// in show-only mode it is counted and reported only when its stored account_id is
				// nonzero.
				if (noAccount || noDevices) {
					if (!showOnly) {
						DeleteUsersWithUserName.execute(user.user_name);
						addinCmd.printMessage(commandName + "Orphan user admin record for user " + user.user_name + " removed.");
						cleanupcount++;
					} else {
						if (user.account_id != 0) {
							String message = commandName
							+ "Orphan user admin record for user "
							+ user.user_name + " would be removed.";
							addinCmd.printMessage(message);
							if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
									&& XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 606,
										0, message);
							}
							cleanupcount++;
						}
					}
				}
			}
			if (cleanupcount == 0) {
				addinCmd.printMessage(commandName
						+ "No orphan user admin record cleanup required.");
			} else {
				if (showOnly) {
					addinCmd.printMessage(commandName + cleanupcount
							+ " orphan user admin record(s) would be removed.");
				} else {
					addinCmd.printMessage(commandName + cleanupcount
							+ " orphan user admin record(s) removed.");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 631,
						0, "Error trying to cleanup admin database", e);
			}
			// Any exception ends cleanup with 5; messages printed and rows committed before it
			// stay as they are.
			return 5;
		}

		return 0;

	}

	/**
	 * Sets the organization ID on every users row and then on every device row, using getOrgId for
	 * users and getOrgIdForDevice for devices. populateUserCache records each user's ID in the
	 * inherited userTable during the first loop; the table is cleared only after both loops. The
	 * configuration flag is set last, so a PersistenceException in either loop leaves it false and
	 * the migration runs again on the next startup.
	 */
	private void migrateCompanyId() throws PersistenceException {

		List<SelectAllUsers.ResultRow> users = SelectAllUsers.getArrayList();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "migrateCompanyId", 640,
					0, users.size() + " users records found to be migrated with organization id ");
		}

		Iterator<SelectAllUsers.ResultRow> iUser = users.iterator();
		while (iUser.hasNext()) {
			SelectAllUsers.ResultRow user = iUser.next();
			String username = user.user_name;
			long orgid = getOrgId(username);
			populateUserCache(username, orgid);
			UpdateUserWithOrgID.execute(orgid, username);
		}


		List<SelectAllDevicesRecord.ResultRow> devices = SelectAllDevicesRecord.getArrayList();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "migrateCompanyId", 650,
					0, devices.size() + " devices records found to be migrated with organization id ");
		}

		Iterator<SelectAllDevicesRecord.ResultRow> iDevices = devices.iterator();
		while (iDevices.hasNext()) {
			SelectAllDevicesRecord.ResultRow device = iDevices.next();
			String username = device.username;
			long orgid = getOrgIdForDevice(username);
			UpdateDeviceWithOrgID.execute(orgid, username, device.deviceId);
		}
		userTable.clear();
		// Once this flag is true, initialize no longer calls this method.
		Configuration.NTS_ORGANIZATION_ID_MIGRATED.setValue(Boolean.valueOf(true), true);
	}
	/**
	 * Inserts a device row carrying the user's internet address from AddressCacheManager and the
	 * organization ID. A PersistenceException on insert is handled as a row that already exists,
	 * created by another thread per the log, so the code sets the account ID through
	 * updateDeviceDoc instead. Any other exception is only logged, leaving the row absent.
	 */
	protected void createDeviceDoc(String userID, String deviceID, long accountID) {

		String internetAddress = AddressCacheManager.getInstance()
		.getInternetAddress(userID, false, false, true, false,"UserEmail");
		try {
			AddNewDeviceRecord.execute(userID, deviceID, accountID, getOrgIdForDevice(userID), internetAddress);
		} 	 catch (PersistenceException pe){
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "createDeviceDoc", 680,
						0, "PersistenceException adding userID=" + userID + ", deviceID=" + deviceID  + " to device table.  Most likely the device was created by another thread.  Attempt to update this record with the proper Account ID since userID and deviceID likely already exist.");
			}			

			// SQLState and error code are only logged when the cause is an SQLException; they do
			// not change the fallback to an update.
			Throwable cause = pe.getCause();
			if (cause != null){
				if (cause instanceof SQLException){
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "createDeviceDoc", 685,
								0, "SQLState = " + ((SQLException)cause).getSQLState() + ", ErrorCode = " + ((SQLException)cause).getErrorCode());
					}			}
			}
			updateDeviceDoc(userID, deviceID, accountID);
		}
		catch(Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "createDeviceDoc", 692,
						0, "Failed to create user:" + userID + " in DEVICE TABLE:" + deviceID + ":" + accountID, ne);
			}
		}
	}

	/**
	 * Sets the account ID on the existing device row for this user and device. Failures are logged
	 * at SEVERE and not rethrown, so callers cannot tell whether the row changed.
	 */
	void updateDeviceDoc(String userID, String deviceID, long accountID){
		try {
			UpdateDeviceWithAccountID.execute(accountID, userID, deviceID);
		}
		catch (PersistenceException pe){
				
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateDeviceDoc", 704,
						0, "PersistenceException updating userID=" + userID + ", deviceID=" + deviceID  + " in device table.");
			}			

			Throwable cause = pe.getCause();
			if (cause != null) {
				if (cause instanceof SQLException){
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateDeviceDoc", 708,
								0, "SQLState = " + ((SQLException)cause).getSQLState() + ", ErrorCode = " + ((SQLException)cause).getErrorCode());
					}			}
			}
		}
		catch(Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateDeviceDoc", 714,
						0, "Failed to update user:" + userID + " in DEVICE TABLE:" + deviceID + ":" + accountID, ne);
		}
	}

	/**
	 * Returns 2 when the security store holds a record for the user and device, otherwise 0; it
	 * never returns 1. Callers compare the result with the stored state to decide whether a write
	 * is needed.
	 */
	protected int getNextDeletionState(String deviceId, String username) throws PersistenceException{

		boolean hasSecRec = SecurityRecordStore.getInstance().hasRecordFor(username, deviceId);

		if (!hasSecRec) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "getNextDeletionState", 733,
						0, "unable to obtain security record for device: " + deviceId + " and user: " + username + ". setting deletion state to 0");
			}
			return 0;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "getNextDeletionState", 739,
					0, "setting deletion state to 2 for device: " + deviceId + " and user: " + username);
		}

		return 2; 

	}

	/**
	 * Writes the state from getNextDeletionState; addDevice calls this after an account change or
	 * after creating a row.
	 */
	protected void setDeletionState(String deviceId, String username) throws PersistenceException{ 
		UpdateDeviceDeletionState.execute(getNextDeletionState(deviceId, username), deviceId, username);
	}

	/**
	 * Runs only when migrateSettingsFromNSF returns false, building a full default map and
	 * inserting it. Keys are grouped by the array index of each DevProfileConstants key set, 0
	 * through 6, and a few keys are plain strings. A DefaultsettingsDaoException is logged and not
	 * rethrown, so initialize carries on even when nothing was stored.
	 */
	private void createDefaultSettings() throws PersistenceException {

		if (migrateSettingsFromNSF() == false ) {

			DefaultSettingDBObj settingObj = new DefaultSettingDBObj();

			Map<String, Object> adminSettings  =  new HashMap<String, Object>(); 

			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[3],"0");
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[3],"3");
			adminSettings.put(DevProfileConstants.Inactivity_Keys[3],30);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[3],"1");
			adminSettings.put(DevProfileConstants.EnablePW_Keys[3],"0");
			adminSettings.put(DevProfileConstants.PWLength_Keys[3],4);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[3],"0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[3],"0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[3],7);

			adminSettings.put(DevProfileConstants.ExtDomain_Keys[3],"0");
			// A HashMap keeps null values, so these two keys are present in the map but read back
			// as null.
			adminSettings.put(DevProfileConstants.ExtDomainMsg_Keys[3],null);
			adminSettings.put(DevProfileConstants.ExtDomainValidation_Keys[3],null);

			adminSettings.put(DevProfileConstants.BanCamera_Keys[2],"0");
			adminSettings.put(DevProfileConstants.BanCameraAction_Keys[2],"3");
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[2],"0");
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[2],"3");
			adminSettings.put(DevProfileConstants.EncryptDevice_Keys[2],"0");
			adminSettings.put(DevProfileConstants.Inactivity_Keys[2],30);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[2],"3");
			adminSettings.put(DevProfileConstants.PWComplex_Keys[2],"0");
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[2],0);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[2],"0");
			adminSettings.put(DevProfileConstants.PWExpire_Keys[2],90);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[2],0);
			adminSettings.put(DevProfileConstants.PWLength_Keys[2],4);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[2],"0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[2],"0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[2],7);

			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[1],"0");
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[1],"3");
			adminSettings.put(DevProfileConstants.Inactivity_Keys[1],30);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[1],"1");
			adminSettings.put(DevProfileConstants.PWConsec_Keys[1],"0");
			adminSettings.put(DevProfileConstants.EnablePW_Keys[1],"0");
			adminSettings.put(DevProfileConstants.PWExpire_Keys[1],0);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[1],0);
			adminSettings.put(DevProfileConstants.PWLength_Keys[1],4);
			adminSettings.put(DevProfileConstants.PWRepeatChar_Keys[1],0);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[1],"0");
			adminSettings.put(DevProfileConstants.PWUpperLower_Keys[1],"0");
			adminSettings.put(DevProfileConstants.SCEAction_Keys[1],"1");
			adminSettings.put(DevProfileConstants.SCE_Keys[1],"0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[1],"0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[1],7);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[1],"0");


			adminSettings.put(DevProfileConstants.ApplsToSync[0],"1:2:3:4:5");
			adminSettings.put(DevProfileConstants.EnableAttachments[0],"1");
			adminSettings.put(DevProfileConstants.DeviceAttachSize[0],500);

			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[0],"0");
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[0],"3");

			// Stored as an Integer because initialize casts this key to Integer and compares it
			// with 5000.
			adminSettings.put(DevProfileConstants.TruncationSize[0],new Integer(100000));
			adminSettings.put(DevProfileConstants.EnableTrunc[0],"0");

			adminSettings.put(DevProfileConstants.CalFilterFutureDays[0],90);
			adminSettings.put(DevProfileConstants.EnableCalFuture[0],"1");

			adminSettings.put(DevProfileConstants.EmailFilter[0],5);
			adminSettings.put(DevProfileConstants.CalFilterPrevDays[0],7);
			adminSettings.put(DevProfileConstants.EnableCalPrevious[0],"1");
			adminSettings.put(DevProfileConstants.EnableEmailFilter[0],"1");

			adminSettings.put(DevProfileConstants.EmailPriorityFilter[0],"1");
			adminSettings.put(DevProfileConstants.Inactivity_Keys[0],30);

			adminSettings.put(DevProfileConstants.NotesFilter[0],7);

			adminSettings.put(DevProfileConstants.EnableNotesFilter[0],"1");

			adminSettings.put(DevProfileConstants.DeviceLoggingLevel[0],"1");
			adminSettings.put(DevProfileConstants.DeviceLogFileSize[0],2000);
			adminSettings.put(DevProfileConstants.MaxAttachSize[0],4000);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[0],"1");
			adminSettings.put(DevProfileConstants.EnablePW_Keys[0],"0");
			adminSettings.put(DevProfileConstants.MaxInactivityToAction[0],"1");

			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[4],"0");
			adminSettings.put("devPpwStren","2");

			adminSettings.put("FullName","Default");
			adminSettings.put("PlcyDescr","Traveler Device Settings");

			adminSettings.put("nokiaSecurity", Configuration.NTS_NOKIA_SECURITY.getString());

			adminSettings.put(DevProfileConstants.PasswordStrengthAction[0],"1");
			adminSettings.put(DevProfileConstants.PWStrength_Keys[0],"1");

			adminSettings.put(DevProfileConstants.SCEAction_Keys[0],"1");
			adminSettings.put(DevProfileConstants.SCE_Keys[0],"0");


			adminSettings.put(DevProfileConstants.TasksFilter[0],"2");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[0],"0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[0],7);

			adminSettings.put(DevProfileConstants.APPROVALNUMBER[0],1);
			adminSettings.put(DevProfileConstants.APPROVALENABLED[0],"0");

			adminSettings.put(DevProfileConstants.PEAKSCHEDULE[0],1);
			adminSettings.put(DevProfileConstants.OFFPEAKSCHEDULE[0],1);
			adminSettings.put(DevProfileConstants.PEAKDAYS[0],31);
			adminSettings.put(DevProfileConstants.PEAKENDTIME[0],1020);
			adminSettings.put(DevProfileConstants.PEAKSTARTTIME[0],480);
			adminSettings.put(DevProfileConstants.ROAMING[0],0);
			adminSettings.put(DevProfileConstants.LOWBATTERYDISABLE[0],1);

			adminSettings.put("applsHA","0");
			adminSettings.put("PeakOperationTypeHA","0");
			adminSettings.put("OffPeakOperationTypeHA","0");
			adminSettings.put("PeakDaysHA","0");
			adminSettings.put("PeakStartTimeHA","0");
			adminSettings.put("PeakEndTimeHA","0");
			adminSettings.put("DisableSyncWhenLowBatteryHA","0");
			adminSettings.put("AllowRoamingHA","0");
			adminSettings.put("bTruncEnableHA","0");
			adminSettings.put("attachHA","0");
			adminSettings.put("attachSHA","0");
			adminSettings.put("EmailFEnableHA","0");
			adminSettings.put("importanceHA","0");
			adminSettings.put("calPEnableHA","0");
			adminSettings.put("calFEnableHA","0");
			adminSettings.put("JournFEnableHA","0");
			adminSettings.put("ToDoFHA","0");
			adminSettings.put("logLHA","0");
			adminSettings.put("logSHA","0");
			adminSettings.put("devPcalFLimit","0");
			adminSettings.put("devPcalPLimit","0");
			adminSettings.put("devPEmailFLimit","0");
			adminSettings.put("devPJournalLimit","0");

			adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[3], "0");
			adminSettings.put(DevProfileConstants.ApplLevelPWTO_Keys[3], 30);
			adminSettings.put(DevProfileConstants.ApplWipeCount_Keys[3], 7);

			adminSettings.put(DevProfileConstants.PwMinLetters_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PWMinLowerC_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PwMinNonLetter_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PwMinNumeric_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PwMinSymbols_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PWMinUpperC_Keys[3], 0);

			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[3], "0"); 

			adminSettings.put(DevProfileConstants.DeviceEncryptAction_Keys[3], "3");

			adminSettings.put(DevProfileConstants.PWStrength_Keys[3], "1");
			adminSettings.put(DevProfileConstants.PWAndroid10_Keys[3], "1");
			adminSettings.put(DevProfileConstants.PWHistory_Keys[3], 0);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[3], 0);

			adminSettings.put(DevProfileConstants.BanCamera_Keys[3], "0");
			adminSettings.put(DevProfileConstants.PwLocalStore_Keys[3], "0");
			adminSettings.put(DevProfileConstants.CopyToClipboard_Keys[3], "0");
			adminSettings.put(DevProfileConstants.ExportAttachments_Keys[3], "0");
			adminSettings.put(DevProfileConstants.ApplWipe_Keys[3], "0");
			adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[3], "0");
			adminSettings.put(DevProfileConstants.MamRequired_Keys[3], "0");
			adminSettings.put(DevProfileConstants.MamSignature_Keys[3], "");

			adminSettings.put(DevProfileConstants.Inactivity_Keys[4], 30); 

			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[4], "3");
			adminSettings.put(DevProfileConstants.PWComplex_Keys[4], "0");	
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[4], 2);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[4], "0");
			adminSettings.put(DevProfileConstants.PWExpire_Keys[4], 90);	
			adminSettings.put(DevProfileConstants.PWHistory_Keys[4], 0);
			adminSettings.put(DevProfileConstants.PWLength_Keys[4], 4);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[4], "0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[4], "0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[4], 7);

			adminSettings.put(DevProfileConstants.Inactivity_Keys[5], 30);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[5], "3");
			adminSettings.put(DevProfileConstants.PWComplex_Keys[5], "0");	
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[5], 2);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[5], "0");
			adminSettings.put(DevProfileConstants.PWExpire_Keys[5], 90);	
			adminSettings.put(DevProfileConstants.PWHistory_Keys[5], 0);
			adminSettings.put(DevProfileConstants.PWLength_Keys[5], 4);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[5], "0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[5], "0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[5], 7);

			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[5], "0"); 
			adminSettings.put(DevProfileConstants.ManualRoaming_Keys[5], "0");

			adminSettings.put(DevProfileConstants.NoAttachments_Keys[0], "0");
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[1], "0");
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[2], "0");
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[3], "0");
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[4], "0");
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[5], "0");


			// List-valued settings start as empty String arrays rather than null.
			adminSettings.put("includenames", new String[0]);
			adminSettings.put("excludenames", new String[0]);

			adminSettings.put(DevProfileConstants.APPROVALNOTIFY[0], new String[0]);
			adminSettings.put(DevProfileConstants.ExtDomainExclude_Keys[3], new String[0]);

			adminSettings.put(DevProfileConstants.BanExportCalendar_Keys[3], "1");
			adminSettings.put(DevProfileConstants.BanExportContacts_Keys[3], "0");

			// Added last, so every slot-6 key gets the same defaults that initialize supplies when
			// it backfills a stored map.
			createAppleApplicationSettings(adminSettings);


			try {
				settingObj.insertSystemDefaultSettings(adminSettings);
			} catch (DefaultsettingsDaoException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "createDefaultSettings", 945,
							0, "Default settings creation failed ", e);
				}
			}
		}

	}

	/**
	 * Returns the inherited default_settings_NoteID field unchanged.
	 */
	public String getDefaultSettingsNoteID() {
		return default_settings_NoteID;
	}

	/**
	 * Copies one security record onto device rows. A device name of "*" selects every device row
	 * of the user, otherwise only the named one, and each row gets the same banned flag, app
	 * flags, SMS address, wipe times and approval data. A DeviceDBDetails built from the row is
	 * updated next to each write so wipe options and access and wipe status are derived from the
	 * new values. Errors are logged only.
	 */
	protected void updateSecurity(SecurityRecord secRecord) {

      String device_id = secRecord.getDeviceName();
      String user_id = secRecord.getUserID();
      
      List<SecurityDeviceRecordsResultSet> rrs = new ArrayList<SecurityDeviceRecordsResultSet>();

      try {
            if (!"*".equals(device_id)) {
                  rrs.addAll(SelectDeviceSecurityDetailRecord.getArrayList(device_id, user_id));
            } else {
                  rrs.addAll(SelectDeviceSecurityDetailRecordAll.getArrayList(user_id));
            }

            Iterator<SecurityDeviceRecordsResultSet> iterUsers = rrs.iterator();

            while (iterUsers.hasNext()) {
                  SecurityDeviceRecordsResultSet rr = iterUsers.next();
                  // The device ID is taken from each row, so with "*" every write targets that
                  // row's own device, and the error log then names the last device handled.
                  device_id = rr.deviceid;
                  DeviceDBDetails details = DominoUtil.convertDeviceSecurityRowToDBDetail(rr);

                  byte appFlags = secRecord.getAppFlags();
                  byte appFlagsFailed = secRecord.getAppFlagsFailed();
                  byte reasonCode = secRecord.getReasonCode();
                  String banned = "0";

                  // app flag 0x20 marks the device as banned; it is stored separately and cleared from the flags
                  if (0 != (appFlags & PushConstants.APP_FLAG_BANNED)) {
                        banned = "1";
                        // Worked example: app flags 0x25 with the banned bit set give 0x25 ^ (0x25
                        // & 0x20) = 0x05, and banned becomes "1".
                        appFlags = (byte) (appFlags ^ (appFlags & PushConstants.APP_FLAG_BANNED));
                  }
                  
                  if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 993,
      									   0, "updating appFlags, banned and reason code for device : "
      											  + device_id + " and user: " + user_id);
      			}

            details.setBanned(banned);
            // Byte values are kept in details as decimal text from Byte.toString; a byte of -128
            // becomes "-128".
            details.setAppflags(Byte.toString(appFlags));
            details.setAppflagsfailed(Byte.toString(appFlagsFailed));
            details.setFailedreasoncode(Byte.toString(reasonCode));

            UpdateDeviceSecurityInfo.execute(banned, appFlags, appFlagsFailed, reasonCode, device_id,user_id);

            String smsAddress = secRecord.getSmsAddress();

            if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 1003,
      									   0, "updating smsaddress with " + smsAddress + " for device : "
      											  + device_id + " and user: " + user_id);
      			}

            details.setSmsaddress(smsAddress);

            UpdateDeviceWithSmsAddress.execute(smsAddress, device_id, user_id);

            long timeWipeRequested = secRecord.getTimeRequested();
            // A time of 0 or less counts as none: details gets null, but the query still receives
            // the raw value, so the column is written either way.
            if (timeWipeRequested > 0) {
                  if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 1012,
      									   0, "updating wipeRequested with " + timeWipeRequested 
      											  + " for device : " + device_id + " and user: "
      											  + user_id);
      			}

                  details.setWiperequested(Long.toString(timeWipeRequested));
            } 
            else {
                 details.setWiperequested(null);
            }

            UpdateDeviceWithWipeRequested.execute(timeWipeRequested, device_id, user_id);
            long timeWipeConfirmed = secRecord.getTimeExecuted();

            if (timeWipeConfirmed > 0) {
                  if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 1028,
      									   0, "updating wipeConfirmed with " + timeWipeConfirmed 
      											  + " for device : " + device_id + " and user: "
      											  + user_id);
      			}

                  details.setWipeconfirmed(Long.toString(timeWipeConfirmed));
            } else {
                  details.setWipeconfirmed(null);
            }

            UpdateDeviceWithWipeConfirmed.execute(timeWipeConfirmed, device_id, user_id);

            if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 1040,
      									   0, "updating approval info for device : "
      											  + device_id + " and user: " + user_id);
      			}

            // The approval flag byte becomes decimal text; an approval time of 0 or less leaves
            // the approval date in details null, as with the wipe times.
            long approvalTime = secRecord.getApprovalTime();
            String approval_flag = Byte.toString(secRecord.getApprovalFlag());

            details.setApprovalFlag(approval_flag);
            details.setApproverID(secRecord.getApproverID());

            if (secRecord.getApprovalTime() > 0) {
            	details.setApprovalDate(Long.toString(approvalTime));
            } else {
                 details.setApprovalDate(null);
            }

            UpdateDeviceWithApprovalInfo.execute(approval_flag, secRecord.getApproverID(), approvalTime, device_id, user_id);

            // Wipe options are derived only after every setter above has run; deriving them
            // earlier would use the values the row held before this record.
            String wipe_options = DominoUtil.getWipeOptions(details);
            UpdateDeviceWipeOptions.execute(wipe_options, device_id, user_id);

            String access_status = DominoUtil.getAccessStatus(details);
            String wipe_status = DominoUtil.getWipeStatus(details);
            // Access and wipe status are written only when both are non-null and not both empty,
            // and the access status must parse as an int.
            if (access_status != null && wipe_status != null) {
            	boolean emptyString = "".equals(access_status) && "".equals(wipe_status);
            	if (!emptyString) {
            		UpdateDeviceWithAccessandWipeStatus.execute(Integer.parseInt(access_status), wipe_status, device_id, user_id);
            	}
            }
		}
	} catch (Exception e) {
		if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "updateSecurity", 1077,
        								0, "Error updating security for device " + device_id
        										+ " with user " + user_id, e);
		}
	}
}

/**
 * Inserts a users row with the organization ID and the schema migrator's standard ignore filter.
 * accountID must be decimal text, else the NumberFormatException is logged and no row is made.
 * Always returns null; callers only rely on the insert.
 */
protected Document createUserDoc(String userID, String accountID) {


	try {
		AddNewUserAccounts.execute(userID, Long.parseLong(accountID), getOrgId(userID), DBSchemaMigrator.getStandardIgnoreFilter());
	} catch(Exception ne) {
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "createUserDoc", 1099,
      							0, "Failed to create user " + userID + " in USERS TABLE", ne);
		}

	}
	return null;
}

/**
 * Worker body over the inherited request queue. Each protected handler serves one
 * TravelerDBRecord, and nearly all catch and log their own exceptions so one bad record does not
 * stop the worker.
 */
private final class TravelerDB2Runnable extends TravelerDBRunnable {

	public TravelerDB2Runnable(LinkedBlockingQueue<TravelerDBRecord> q) {
		super(q);
	}

	/**
	 * Only marks the outer instance as running; nothing is opened here.
	 */
	protected void getDB() {

		UpdateTravelerDB2.this.running = true;
	}

	/**
	 * Reconciles the users row with the record's account ID. No row: create one and give the
	 * user's devices at account 0 the ID. Stored 0: set the ID and attach devices. Same ID as
	 * decimal text: nothing. Different ID: overwrite and attach. The account ID is parsed before
	 * the try, so a non-numeric value throws to the caller.
	 */
	protected void addUser(TravelerDBRecord record) {

		long actualAccountID = Long.parseLong(record.getAccountID());
		String userName = record.getUserID();

		try {  
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1121,
      								   0, "Searching USERS table for user = " + userName);
      		}

			// With add false the lookup never creates a row; it also returns null for duplicate
			// rows or a database error, and those cases take the create branch too.
			SelectUserWithUserName.ResultRow user = findUserDocument(record.getUserID(), false);

			if (null == user) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1126,
      									 0, "Creating a new user record in USERS for " + record.getUserID());
      			}
				createUserDoc(record.getUserID(), record.getAccountID());
				fixUpDeviceRecords(record.getUserID(), actualAccountID);
			} else if (user.account_id == 0) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1137,
      									 0, "updating user " + userName + " record with account id " + actualAccountID);
      			}
				UpdateUserWithAccountID.execute(actualAccountID,
						record.getUserID());
				fixUpDeviceRecords(record.getUserID(), actualAccountID);
      			
			} else if (record.getAccountID().equals(Long.toString(user.account_id))) {
				// The stored ID is compared as decimal text, so "0042" in the record does not
				// match 42 and goes to the update branch, which writes the same number.
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1143,
      									   0, "User document already exists with an accountID of " + record.getAccountID() );
      			}
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1151,
      									 0, "Updating user " + userName + " record with account id " + actualAccountID);
      			}
				UpdateUserWithAccountID.execute(actualAccountID,
						record.getUserID());
				fixUpDeviceRecords(record.getUserID(), actualAccountID);
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addUser", 1159,
      								0, "Error updating DB2 USERS table for user" + record.getUserID(), ne);
      		}
		}
	}
	/**
	 * Makes sure a device row for the record's user and device carries the record's account ID,
	 * creating the row when none is found.
	 */
	protected void addDevice(TravelerDBRecord record) {  

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addDevice", 1166,
						   0, record.getDeviceID(), record.getUserID(),
								 record.getUserEmail(), record.getAccountID());
      	}
		long actualAccountID = Long.parseLong(record.getAccountID());
		String actualDeviceID = record.getDeviceID();
		String actualUserID = record.getUserID();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addDevice", 1172,
      							   0, "Searching DEVICE table for device "+ actualDeviceID + " with user id " + actualUserID);
      	}
		
		SelectDeviceWithUserNameandDeviceId.ResultRow actualDevice = null;
		
		try {
			// A lookup failure leaves actualDevice null, so the code goes on to the create path;
			// createDeviceDoc then falls back to an update if the insert fails.
			actualDevice = SelectDeviceWithUserNameandDeviceId.getOneRow(actualUserID, actualDeviceID);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
									  "addDevice", 1180, 0, "Database error searching for device " 
										  + actualDeviceID + " for user " + actualUserID, e);
			}
		}

		if (null != actualDevice) {
			try {
				// Writes happen only when the stored account ID differs; a matching row is left
				// untouched, registration time included.
				if (actualDevice.account_id != actualAccountID) {
					if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
          											  "addDevice", 1190,
                                                 0, "Replacing oldAccountID=" + actualDevice.account_id
                                                         + " with newAccountID=" + actualAccountID
                                                         + " for user=" + actualUserID
                                                         + "; device=" + actualDeviceID);
          			}
					UpdateDeviceWithAccountID.execute(actualAccountID,
							actualUserID, actualDeviceID);
	
					setDeletionState(actualDeviceID, actualUserID);
					
					// The registration time is reset to the database server's current time: the
					// date from SelectCheckPrimary in milliseconds is formatted as UTC text and
					// parsed by Timestamp.valueOf, which needs the JDBC "yyyy-mm-dd hh:mm:ss"
					// form.
					long currentDBTime = SelectCheckPrimary.getOneRow().date.getTime();
					String UTCDateTime = DominoUtil.getUTCDateTime(currentDBTime);
					Timestamp ts = Timestamp.valueOf(UTCDateTime);						
					UpdateDeviceWithRegTime.execute(ts, actualDeviceID, actualUserID); 
					
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
										"addDevice", 1200, 0, "Registration time " + UTCDateTime
										+ " set for user=" + actualUserID + " ;device=" + actualDeviceID);
					}
				}
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
									  "addDevice", 1206, 0, "Error updating DEVICE Table for device " 
										  + actualDeviceID + ":" + actualAccountID
										  + ":" + actualUserID, ne);
				}
			}
		} else {
			try {   
				// The new row's user name comes from the user cache by account ID, while
				// setDeletionState below uses the record's user ID, so both must name the same
				// user for the state to land on the new row.
				String userName = UserCacheManager.getInstance().getUserName(actualAccountID);

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addDevice", 1216,
      									 0, "Creating a new device with account id  " + actualAccountID
													+ " for device " + actualDeviceID + " for user " + actualUserID );
      			}

				createDeviceDoc(userName, actualDeviceID, actualAccountID);
				setDeletionState(actualDeviceID, actualUserID);
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "addDevice", 1223,
      								   0, "Error creating device in DEVICE table" + actualDeviceID + ":" 
											   + actualAccountID + ":" + actualUserID, ne);
      			}
			} 
		}
	}

	/**
	 * Returns the users row only when exactly one matches. With no match and add true it creates a
	 * row, using getAccountId for the ID, yet still returns null; with more than one match it
	 * returns null. Database errors are logged and also give null.
	 */
	private SelectUserWithUserName.ResultRow findUserDocument(String userID, boolean add) {

		try {
			List<SelectUserWithUserName.ResultRow> users = SelectUserWithUserName.getArrayList(userID);
			int matches = users.size();
			if (matches == 1) {

				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findUserDocument", 1244,
      									 0, "Returning user record from USERS with userid = " + userID);
      			}
				return users.get(0);
			} else if ((matches == 0) && add) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findUserDocument", 1251,
      									 0, "Creating a new user record in USERS for " + userID);
      			}
				createUserDoc(userID, Long.toString(getAccountId(userID))); 

			}
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findUserDocument", 1257,
      								 0, e);
      		}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findUserDocument", 1261,
      								 0, e);
      		}
		}
		return null;   
	}

	/**
	 * Makes sure a device row exists when add is true, fills in a missing registration time and
	 * email on an existing row, then once per listener stores "1" as its device doc ID and may
	 * request configuration. Returns true only if this call created the row. With add false and no
	 * row it returns false at once, doing no listener work.
	 */
	private boolean findDeviceDocument(TravelerDBRecord record, boolean add) {
		String userID = record.getUserID();
		String deviceID = record.getDeviceID();
		boolean deviceCreated = false;
		Listener listener = null;
		ChangeFlags cfExisting = null;
		String dummyDocID = "";

		try {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1287,
      								   0, "Searching for devices with deviceid = " + deviceID + " and username = "+ userID); 
      		}
			SelectDeviceWithUserNameandDeviceId.ResultRow device = SelectDeviceWithUserNameandDeviceId.getOneRow(userID, deviceID);

			if (null == device) {
				if (!add) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1302,
      										 0, "No device found for user "+ userID + " and device " + deviceID );
      				}
					return deviceCreated;
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1294,
      									 0, "Creating administration record for device " + deviceID + " and user "+ userID);
      				}

					createDeviceDoc(userID, deviceID,getAccountId(userID));
					deviceCreated = true;

					// The row is read again after creation so the provider and deletion state used
					// below come from the stored row.
					device = SelectDeviceWithUserNameandDeviceId.getOneRow(userID,deviceID);
				}
			}

			// Registration time and email are filled in only for rows that existed before; a new
			// row gets its fields from createDeviceDoc.
			if (!deviceCreated) {

				if (null == device.registration_time) {
					fixRegistrationTime(userID, deviceID, null);
				}			
				// A null or empty email triggers fixUserEmail with no address, which looks it up
				// and writes it to every device row of the user.
				if ((null == device.email) || (device.email.isEmpty())) {
					fixUserEmail (userID, null); 
				}
			}

			// A RuntimeException here is treated as the listener store not running yet; the
			// listener stays null and the whole configuration step is skipped.
			try {
				listener = ListenerStore.getInstance().getRecord(
						userID, deviceID);

				if (null != listener) {
					dummyDocID = listener.getDeviceDocID();
					cfExisting = listener.getChangeFlags();
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1332,
      										   0, "Couldn't get listener from listener store. Config get/set will not happen");
      				}
				}
			} catch (RuntimeException runEx) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1337,
      									   0, "ListenerStore not running yet.");
      			}
			}

			// A device doc ID of "1" marks a listener already handled, so this block runs once per
			// listener; with an ID of "" it runs, sets "1" and later calls skip it.
			if( null != listener && !dummyDocID.equals("1")) {


				// Dirty bits are read before the change so the third setListener argument is true
				// only when setting the ID changed them.
				int existingDirtyBits = listener.getDirtyBits();
				listener.setDeviceDocID("1");

				PushServer.getInstance().setListener(listener,"storing the dummy note ID in the listener", existingDirtyBits != listener.getDirtyBits());


				String provider = device.device_provider;
				String pwAction = device.devPpwAction;
				// A configuration set is wanted when the provider is empty or the deletion state
				// is 0; a configuration get is wanted when the password action is empty.
				boolean bRequestConfigSet = null == provider || provider.isEmpty() ||
				device.deletion_state == 0;
				boolean bRequestConfigGet = null == pwAction || pwAction.isEmpty();
				ChangeFlags cfNew = null;

				if( bRequestConfigSet || bRequestConfigGet) {

					// request 11 already is a config set, request 9 a config get
					if( TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION == record.request)
						bRequestConfigSet = false;
					else
						if( TravelerDBRecord.UPDATE_SECURITY_POLICY == record.request )
							bRequestConfigGet = false;

					// The pending queue is scanned while holding its monitor: a queued
					// UPDATE_DEVICE_DESCRIPTION for the same user and device cancels the set, an
					// UPDATE_SECURITY_POLICY cancels the get, and the scan stops once both are
					// cancelled.
					synchronized( m_queue )
					{
						Iterator<TravelerDBRecord> iter = m_queue.iterator();
						while( (bRequestConfigSet || bRequestConfigGet) && iter.hasNext() )
						{
							TravelerDBRecord tdbrec = iter.next();
							if( userID.equals(tdbrec.getUserID()) &&
									deviceID.equals(tdbrec.getDeviceID()) )
							{
								if( TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION == tdbrec.request )
									bRequestConfigSet = false;
								else
									if( TravelerDBRecord.UPDATE_SECURITY_POLICY == tdbrec.request )
										bRequestConfigGet = false;
							}
						}
					}

					// Worked numbers for the flags below: notification type 8 gives 0x20 for set
					// and 0x10 for get, so 0x30; type 9 also passes the != 8 test, giving 0x22 |
					// 0x11 = 0x33; type 1 gives 0x2 | 0x1 = 0x3.
					cfNew = new ChangeFlags();

					// config set: 0x20 for notification type 8, 0x2 otherwise; config get: 0x10 and 0x1
					if( bRequestConfigSet ) {
						if( 8 == (8
								& record.getNotificationType())){
							cfNew.serviceability |= 0x20;
						}
						if(8 != record.getNotificationType()) {
							cfNew.serviceability |= 2;
						}
					}

					if( bRequestConfigGet ) {
						if( 8 == (8
								& record.getNotificationType())){
							cfNew.serviceability |= 0x10;
						}
						if(8 != record.getNotificationType()) {
							cfNew.serviceability |= 1;
						}
					}


				}

				if( null != cfNew ) {
					if( !cfNew.isClear() ) {
						// Flags already pending on the listener are removed from the new set so an
						// operation already requested is not asked for twice; only the remainder
						// goes to PushServer.updateFlags.
						if( null != cfExisting && 0 != cfExisting.serviceability ) {
							if( XLog.isLoggable( XLog.FINEST ) ) {
								XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1429,
      													   0, "Removing the existing flags (" +
      														   cfExisting + ") from the new flags (" +
      														   cfNew + ") based on notification type " +
      														   record.getNotificationType() +
      														   " that will be used to request a configuration " +
      														   "operation that will repopulate the device document.  "
      														   + "This is done to handle the case where one of the operations " +
      														   "needed is the current operation." );
      						}
							cfNew.remove( cfExisting );
						}
						if( !cfNew.isClear() ) {
							if( XLog.isLoggable( XLog.FINEST ) ) {
								XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1437,
      													   0, "Setting serviceability flags (" + cfNew +
      														   ") based on notification type " + record.getNotificationType() +
      														   " to request a configuration operation that will repopulate the device document" );
      						}
							PushServer.getInstance().updateFlags(listener, cfNew,true,true, false);
						}


					}        }
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "findDeviceDocument", 1448,
      								0, "Error searching in device table for user " + userID + ", deviceID " + deviceID, ne);
      		}
		}
		return deviceCreated;
	}

	/**
	 * Gives every device row of the user that still has account 0 the new account ID through
	 * updateDeviceDoc; rows with another account ID are not touched. Errors are logged only.
	 */
	private void fixUpDeviceRecords(String userID, long accountID) {

		try {
			List<SelectDeviceWithAccountIdZeroandUserId.ResultRow> devices = 
					SelectDeviceWithAccountIdZeroandUserId.getArrayList(userID); 
			Iterator<SelectDeviceWithAccountIdZeroandUserId.ResultRow> iterDevices = devices.iterator();

			while (iterDevices.hasNext()) {
				SelectDeviceWithAccountIdZeroandUserId.ResultRow deviceRecord = iterDevices.next();

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUpDeviceRecords", 1464,
      									   0, "Associating device table account id " + accountID
      											  + " with user= " + userID + " and device=" + deviceRecord.device_id);
				}
				updateDeviceDoc(userID,deviceRecord.device_id, accountID);
			}
		} catch (Exception ne) {

			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUpDeviceRecords", 1471,
      									0, "Error doing deviceDoc fixup", ne);
      		}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
      		XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUpDeviceRecords", 1474,
      							  0);
      	}
	
	}

	/**
	 * Writes a registration time only when the passed time is null, which both callers here pass.
	 * The device creation time from the security store is used, and 0 means no record, so nothing
	 * is written and false comes back. Returns true only when the write succeeded; database errors
	 * return false, which setAdminDBData counts as failed.
	 */
	private boolean fixRegistrationTime(
			String userID, String deviceID,
			Timestamp registration_time) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixRegistrationTime", 1479,
      							   0, userID, deviceID, registration_time);
      	}
		boolean fixed = false;
		if (null == registration_time) {
			long reg_time = SecurityRecordStore.getInstance().getDeviceCreationTime(userID, deviceID);

			if (reg_time != 0) {
				String UTCDateTime;
				try {
					// The creation time in epoch milliseconds is turned into UTC text and parsed
					// into a Timestamp, the form UpdateDeviceWithRegTime takes.
					UTCDateTime = DominoUtil.getUTCDateTime(reg_time);
					Timestamp ts = Timestamp.valueOf(UTCDateTime);						
					UpdateDeviceWithRegTime.execute(ts, deviceID, userID);
					
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
										"fixRegistrationTime", 1492, 0, "Registration time " + UTCDateTime
										+ " set for user" + userID + " ; device " + deviceID);
					}
					fixed = true;
				} catch (DBConnectionsAllUsedException e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
										"fixRegistrationTime", 1497, 0, e);
					}
					return false;
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable",
										"fixRegistrationTime", 1502, 0, e);
					}
					return false;
				}
								
			} else {	
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixRegistrationTime", 1509,
      									 0, "Security record not found. Registration time not set for user " + userID + " ; device " + deviceID);
      			}
			}
		}
		return fixed;
	}

	/**
	 * Writes the mail server and database for the user; when the update changes anything other
	 * than exactly one row, the users row is created if missing and the update is tried once more.
	 * The result of the retry is not checked.
	 */
	protected void updateUserDBInfo(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateUserDBInfo", 1525,
      							   0, record.getUserServer(), record.getUserDatabase());
      	}
		try {
			int c = UpdateUserWithMailInfo.execute(record.getUserServer(),
					record.getUserDatabase(), record.getUserID());
			if (c != 1) {
				findUserDocument(record.getUserID(), true);
				UpdateUserWithMailInfo.execute(record.getUserServer(),
						record.getUserDatabase(), record.getUserID());
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateUserDBInfo", 1540,
      								0, "Error updating with current mail server information for user " + record.getUserID(), ne);
      		}
		}
	}

	/**
	 * Passes the record's email on; a null or empty value makes fixUserEmail look the address up.
	 */
	protected void updateUserEmail(TravelerDBRecord record) {
		fixUserEmail (record.getUserID(), record.getUserEmail ());
	}

	/**
	 * Writes an internet address to every device row of the user. A null or empty address is
	 * looked up in AddressCacheManager, using the part after "!!" when present: "abc!!def" looks
	 * up "def" but still writes under "abc!!def". Returns false only when the lookup comes back
	 * empty.
	 */
	private boolean fixUserEmail (String username, String internetAddress)	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUserEmail", 1552,
      							   0, username, internetAddress);
      	}
		try {
			if ((null == internetAddress) || (internetAddress.isEmpty())) {
				String user = username;
				if (username != null && username.contains("!!")) {
					String[] s = username.split("!!");
					user = s[1];
				}
				internetAddress = AddressCacheManager.getInstance().getInternetAddress(user, false, false, true, false, "UserEmail");
				if (internetAddress.isEmpty()) {
					if (XLog.isLoggable(XLog.INFO)) {
		          		XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUserEmail", 1568,
                               0, "Internet address not updated for " + username + " as user was not found");
					}
                    return false;
                }
			}
			UpdateUserDevicesWithEmail.execute(internetAddress, username);

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUserEmail", 1575,
      								 0, "updated " + username + " devices data with internet address " + internetAddress);
      		}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "fixUserEmail", 1579,
      								0, "Error updating internet address (Email) for user " + username, ne);
      		}
		}
		return true;
	}

	protected void updateUserState(TravelerDBRecord record) {

		byte user_state = record.getUserState();
		String user_id = record.getUserID();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateUserState", 1595,
      							   0, "updating user state: " + user_state + " for user: " + user_id);
      	}
		try {
			// The users row is created first when missing, so the state update has a row to
			// change.
			findUserDocument(user_id, true);
			// The upper four bits of the state byte are stored. The byte is masked to its unsigned
			// value before the shift, so a negative byte such as 0xF0 (-16) becomes 0x0F.
			int shifted = (record.getUserState() & 0xFF) >>> 4;
			UpdateUserWithUserState.execute(shifted, user_id);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateUserState", 1604,
      								   0, "user state " + user_state + " for "
      										  + user_id + " changed to " + shifted);
      		}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateUserState", 1608,
      								0, "Error updating with user state information  for user " + record.getUserID(), ne);
      		}
		}
	}

	/**
	 * Makes sure a device row exists, possibly creating it, writes the sync time, and then, when
	 * the cached account ID is not 0, moves deletion state 1 to 2. The check also passes for a
	 * cached -1.
	 */
	protected void updateLastSyncTime(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateLastSyncTime", 1621,
      							   0, record.getUserID(),
                                       record.getDeviceID(),record.getLastSyncTime());
      	}

		long synctime = record.getLastSyncTime();
		String device_id = record.getDeviceID();
		String user_id = record.getUserID();

		try {
			findDeviceDocument(record, true);
			UpdateDeviceWithSyncTime.execute(synctime, device_id, user_id);

			if( 0 != UserCacheManager.getInstance().getAccountId(user_id) )
			{
				SelectDeletionState.ResultRow device = 
					SelectDeletionState.getOneRow(device_id, user_id);  

				int deletion_state = device.deletion_state;

				if (deletion_state == 1){
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateLastSyncTime", 1639,
      											   0, "Deletion_state change to 2 for Device " + record.getDeviceID() + " and user " + record.getUserID());
      				}
					UpdateDeviceDeletionState.execute(2, device_id, user_id);
				}
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateLastSyncTime", 1647,
      								0, "Error updating lastSyncTime for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
      		}
		}
	}

	/**
	 * Writes the provider, type and level only when non-empty, so empty parts keep their stored
	 * values; the security policy level is always written. A value of "-1" for wipe, external
	 * email or application password support leaves that column unchanged.
	 */
	protected void updateDevDescription(TravelerDBRecord record) {

		String[] description = devDescriptionParts(record.getDevDescription());
		
		String device_id = record.getDeviceID();
		String user_id = record.getUserID();
		String wipeSupported = record.getDevWipeSupport();
		String devExtEmailSupport = record.getDevExtEmailSupport(); 
		String devApplLevelPwSupport = record.getDevApplLevelPwSupport();
		if (XLog.isLoggable(XLog.FINEST)) {
      		XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateDevDescription", 1668,
      							   0, "Update device description for deviceid " + device_id +
      							   ", device_provider=" + description[0] + ", device_type=" 
      							   + description[1] + ", device_level=" + description[2] +
      							   ", wipeSupported=" + wipeSupported + ", devExtEmailSupport="
      							   + devExtEmailSupport + ", devApplLevelPwSupport=" + devApplLevelPwSupport);
      	}
		
		try {
			findDeviceDocument(record, true);

			if ((null != description[0]) && (!description[0].isEmpty()))
			{
				UpdateDeviceWithProvider.execute(description[0], device_id, user_id);
			}
			if ((null != description[1]) && (!description[1].isEmpty()))
			{
				UpdateDeviceWithType.execute(description[1], device_id, user_id);
			}
			if ((null != description[2]) && (!description[2].isEmpty()))
			{
				UpdateDeviceWithLevel.execute(description[2], device_id, user_id);
			}

			UpdateDeviceWithSecPolicy.execute(securityLevelClient(description), device_id, user_id);

			if (!"-1".equals(wipeSupported))
			{
				UpdateDeviceWithWipeSupport.execute(wipeSupported, device_id, user_id);	

				// After wipe support is written, the row is read again so wipe options are derived
				// from the new value.
				SelectDeviceSecurityDetailRecord.ResultRow device = SelectDeviceSecurityDetailRecord.getOneRow(device_id, user_id);
				DeviceDBDetails details = DominoUtil.convertDeviceSecurityRowToDBDetail(device);
				String wipe_options = DominoUtil.getWipeOptions(details);
				UpdateDeviceWipeOptions.execute(wipe_options, device_id, user_id);
					
			}
			if (!"-1".equals(devExtEmailSupport))
			{
				UpdateDeviceWithExtEmailSupport.execute(devExtEmailSupport, device_id, user_id);		   
			}
			if (!"-1".equals(devApplLevelPwSupport))
			{
				UpdateDeviceWithApplPwSupport.execute(devApplLevelPwSupport, device_id, user_id);
			}

		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateDevDescription", 1712,
      								0, "Error updating  with device description information for user "
      										 + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
      		}
		}
	}

	protected void setNotificatonType(TravelerDBRecord record) {

		String device_id = record.getDeviceID();
		String user_id = record.getUserID();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setNotificatonType", 1728,
      							   0, "updating notification type to " +
      							   record.getNotificationType() + " for device " + device_id + " for user " + user_id);
      	}

		try {
			findDeviceDocument(record, true);
			// The notification type is stored as decimal text, so 8 becomes "8".
			UpdateDeviceWithNotificationType.execute(String.valueOf(record
					.getNotificationType()), device_id, user_id);
		}  catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setNotificatonType", 1738,
      								0, "Error updating device notification type information for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
      		}
		}
	}

	/**
	 * Resets the security columns to zeros and empty text and sets deletion state 0 in one
	 * transaction. findDeviceDocument is called with add false, so a missing row is not created
	 * and the updates then match no row.
	 */
	protected void clearSecurityInfo(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "clearSecurityInfo", 1752,
      							   0, record.getDeviceID(), record.getUserID());
      	}
		String device_id = record.getDeviceID();
		String user_id = record.getUserID();
		int defaultValue = 0;

		try {
			TransactionManager.startTransaction();

			findDeviceDocument(record, false);
			ClearDeviceSecurityInfo.execute(defaultValue, defaultValue, defaultValue, "", 0L, 0L, device_id,user_id);
			UpdateDeviceDeletionState.execute(0, 
					device_id, user_id);

			TransactionManager.commitTransaction();
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "clearSecurityInfo", 1768,
      								0, "Error clearing security information for user"
      										 + record.getSecurityRecord().getUserID(), ne);
      		}
		}
	}

	/**
	 * First copies the record's security data onto the rows through updateSecurity, then sets
	 * deletion state by nonce. SECURITY_RECORD_DELETE moves state 2 to 0 on the matched devices;
	 * SECURITY_PRE_APPROVE sets 1 on a row this call created, or moves 0 to 2 on an existing row
	 * after making sure the users row exists; any other nonce sets 2 unless the state is 1.
	 * Returns the record, or null after a database error.
	 */
	protected TravelerDBRecord updateSecurityInfo(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1780,
      							   0, "user=" + record.getUserID(),
                                       "device=" + record.getDeviceID(),
                                       "nonce=" + record.getSecurityRecord().getNonce());
      	}
		UpdateTravelerDB2.this.updateSecurity(record.getSecurityRecord());

		SecurityRecord secRecord = record.getSecurityRecord();
		String username = record.getUserID();
		String deviceid = record.getDeviceID();

		try {
			if (null != secRecord) {
				if (UpdateTravelerDB.SECURITY_RECORD_DELETE
						.equalsIgnoreCase(secRecord.getNonce())) {

					// "*" becomes the LIKE pattern "%%", which matches every device of the user
					// just as "%" would.
					if ("*".equals(deviceid.trim())) {
						deviceid = "%%";
					}

					
					List<SelectDeletionState.ResultRow> devices = SelectDeletionState.getArrayList(deviceid,username);

					Iterator<SelectDeletionState.ResultRow> allDevices = devices.iterator();
					while (allDevices.hasNext()) {
						SelectDeletionState.ResultRow device = allDevices.next();
						int deletion_state = device.deletion_state;
						String device_id = device.device_id;
						
						if (deletion_state == 2){
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1806,
      											   0, "updating deletion state for device " + device_id + " and user " + username + "to 0");
      						}
							UpdateDeviceDeletionState.execute(0, device_id, username);
						}
					}

				} else {
					
					
					boolean deviceCreated = findDeviceDocument(record, true);
					
					// The state is read after findDeviceDocument, so it covers a row created in
					// that call.
					SelectDeletionState.ResultRow device = 
						SelectDeletionState.getOneRow(deviceid,
								username);
					
					int deletion_state = device.deletion_state;
					
					if (SECURITY_PRE_APPROVE.equalsIgnoreCase( secRecord.getNonce() ) ){					
						if (deviceCreated){
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1824,
      											   0, "setting deletion state to 1 for preapproved device " + deviceid
      													  + " for user: " + username);
      						}
							UpdateDeviceDeletionState.execute(1, deviceid, username);
						}
						else {
						
						findUserDocument(record.getUserID(), true);
						if (0 == deletion_state)
							UpdateDeviceDeletionState.execute(2, deviceid, username);									
						}									
					} else {							
						
						if (deletion_state != 1) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1848,
      											   0, "setting deletion state to 2 for device: " + deviceid
      													  + " and user: " + username);
      						}
							UpdateDeviceDeletionState.execute(2,deviceid ,username);
							
						} 						
					}
				}
				
			}
			
			return record;

		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1859,
      								 0, e);
      		}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updateSecurityInfo", 1864,
      								 0, e);
      		}
		}
		return null;
	}

	/**
	 * Deletes every users row with this name; device rows are not touched here.
	 */
	protected void deleteUser(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteUser", 1878,
      							   0, record.getUserID());
      	}

		String user_id = record.getUserID();

		try {
			DeleteUsersWithUserName.execute(user_id);
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteUser", 1883,
      								 0, "Deleted user administration data for " + user_id);
      		}

		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteUser", 1887,
      								0, "Error deleteing user " + user_id, ne);
      		}
		}

	}

	protected void deleteDevice(TravelerDBRecord record) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteDevice", 1900,
      							   0, "user=" + record.getUserID(),
                                       "device=" + record.getDeviceID(),
                                       "forcedelete=" + record.isForceDelete());
      	}

		String user_id = record.getUserID();
		String device_id = record.getDeviceID();

		// "*" becomes the LIKE pattern "%", selecting every device row of the user.
		if ("*".equals(device_id)) {
			device_id = "%";
		}

		try {

			List<SelectDeviceWithUserName.ResultRow> devices =
				SelectDeviceWithUserName.getArrayList(user_id,device_id);

			boolean isAdminReaperEnabled = AdminReaper.getInstance()
					.isEnabled();

			Iterator<SelectDeviceWithUserName.ResultRow> alldevices = devices.iterator();
			while (alldevices.hasNext()) {
				SelectDeviceWithUserName.ResultRow device = alldevices.next();
				// With the reaper disabled or a forced delete, the row and its security record are
				// removed now; otherwise the row gets deletion state 1, if not already set, and is
				// left for the reaper.
				if (!isAdminReaperEnabled || record.isForceDelete()) {
					DeleteDeviceWithDeviceIdandUsername.execute(device.device_id, user_id);
					SecurityRecordStore.getInstance().deleteRecord(
							user_id, device.device_id);
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteDevice", 1930,
      											 0, "Deleted device administration data for " + device.device_id + " for user " + user_id);      
      				}  
				} else {
					if (device.deletion_state != 1 ) {
						UpdateDeviceDeletionState.execute(1, device.device_id, user_id);
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteDevice", 1921,
													 0, "Device " + device.device_id + " for user " + user_id + " is marked for removal after " 
													 + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " days of inactivity.");
							
							}
						}
					}
				}

		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "deleteDevice", 1936,
      								0, "Error deleting device " + device_id + " for user " + user_id, ne);
      		}
		}
	}

	/**
	 * Overlays the reported compliance values on the stored security details and writes them back.
	 * Only the first element of each value array is used, and unknown keys are ignored. The write
	 * happens when any value changed or the stored deletion state differs from
	 * getNextDeletionState; for example, no changed value but a stored 0 with a security record
	 * present still writes, with state 2.
	 */
	protected void updatePolicyCompliance(TravelerDBRecord record) {

		String device_id = record.getDeviceID();
		String user_id = record.getUserID();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updatePolicyCompliance", 1951,
      							   0, "updating policy compliance for device: " +
      									   device_id,
                                       " and username = " + user_id);
      	}

		try {
			findDeviceDocument(record, true);

			SelectDeviceSecurityDetailRecord.ResultRow device = SelectDeviceSecurityDetailRecord.getOneRow(device_id, user_id);
			DeviceDBDetails details = DominoUtil.convertDeviceSecurityRowToDBDetail(device);
			Set<?> theKeys =  record.getSecurityCompliance().keySet();
			Iterator<?> keys = theKeys.iterator();
			boolean updated = false;

			while( keys.hasNext() ) {

				String key = (String)keys.next();
				// Each branch applies a value only when StringUtil.equalsOrNull reports it differs
				// from the stored one, and only then sets updated.
				String value = record.getSecurityCompliance().get(key)[0];

				if( DevProfileConstants.EnablePW_Keys[0] .equals(key)){
					if(!StringUtil.equalsOrNull(details.getDevppwenable( ), value)){
						details.setDevppwenable( value );
						updated = true;
					}
				} else 
					if( DevProfileConstants.SCE_Keys[0] .equals(key)){
						if(!StringUtil.equalsOrNull(details.getDevpscencrypt(), value)){
							details.setDevpscencrypt( value );
							updated = true;
						}
					} else
						if (DevProfileConstants.BanCamera[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPbanCamera(), value)){
								details.setDevPbanCamera(value);
								updated = true;
							}
						} else               		
							if( "devCpwEnable".equals(key) ){
								if(!StringUtil.equalsOrNull(details.getDevcpwenable( ), value)){
									details.setDevcpwenable( value );
									updated = true;
								}
							} else                   		
								if( "devCSCEncrypt".equals(key) ){
									if(!StringUtil.equalsOrNull(details.getDevcscencrypt( ) , value)){
										details.setDevcscencrypt( value );
										updated = true;
									}
								} else
									if( "devCerrCode".equals(key) ){
										if(!StringUtil.equalsOrNull(details.getDevcerrcode( ), value)){
											details.setDevcerrcode( value );
											updated = true;
										}
									} else
										if( "devCpwStren".equals(key) ){
											if(!StringUtil.equalsOrNull(details.getDevcpwstren() ,value)){
												details.setDevcpwstren(value);
												updated = true;
											}
										} else
											if ("devCinactivity".equals(key)){
												if(!StringUtil.equalsOrNull(details.getDevcinactivity( ), value)){
													details.setDevcinactivity(value );
													updated = true;
												}
											} else
												if (DevProfileConstants.EncryptOtherDevice[0].equals(key)){
													if(!StringUtil.equalsOrNull(details.getDevPencryption( ), value)){
														details.setDevPencryption(value);
														updated = true;
													}
												} else                    	
													if( "securityPending".equals(key) ) {
														if(!StringUtil.equalsOrNull(details.getSecuritypending( ), value)){
															details.setSecuritypending(value);
															updated = true;
														}
													} else
														if( "secPolicyLevel".equals(key) ) {
															if(!StringUtil.equalsOrNull(details.getSecpolicylevel( ), value)){
																details.setSecpolicylevel(value);
																updated = true;
															}
														} else
															if( "asLimited".equals(key) ) {
																if(!StringUtil.equalsOrNull(details.getAslimited( ), value)){
																	details.setAslimited(value);
																	updated = true;
																}
															}
															else if( DevProfileConstants.BanCameraSupported[0].equals(key))
															{
																if(!StringUtil.equalsOrNull(details.getDevCBanCameraSupport(), value))
																{
																	details.setDevCBanCameraSupport(value);
																	updated = true;
																}
															}
															else if( DevProfileConstants.ComplexPwSupported[0].equals(key))
															{
																if(!StringUtil.equalsOrNull(details.getDevCcomplexPwSupport(), value))
																{
																	details.setDevCcomplexPwSupport(value);
																	updated = true;
																}
															} 
															else if ( "devCdeviceEncrypted".equals(key) ){
																if(!StringUtil.equalsOrNull(details.getDevCdeviceEncrypted( ) , value)){
																	details.setDevCdeviceEncrypted( value );
																	updated = true;
																}
															}
															else if ( "devCdeviceEncryptionSupport".equals(key) ){
																if(!StringUtil.equalsOrNull(details.getDevCdeviceEncryptionSupport( ) , value)){
																	details.setDevCdeviceEncryptionSupport( value );
																	updated = true;
																}
															}
															else if ( "devCencryption".equals(key) ){
																if(!StringUtil.equalsOrNull(details.getDevCencryption( ) , value)){
																	details.setDevCencryption( value );
																	updated = true;
																}
															}
															else if ( "devCwipeLocal".equals(key) ){
																if(!StringUtil.equalsOrNull(details.getDevcwipelocal() , value)){
																	details.setDevcwipelocal( value );
																	updated = true;
																}
															}


			}

			int nextDeletionState = getNextDeletionState(device_id, user_id);	
			
			if (updated == true || (device.deletion_state != nextDeletionState)) {
							

			// Every column is written from details, unchanged ones included, and the policy level
			// from DominoUtil.getSecurityPolicy must be numeric text for Integer.parseInt.
			UpdateDevicePolicyCompliance.execute(details.getDevppwenable(),
					details.getDevpscencrypt(),
					details.getDevPbanCamera(),
					details.getDevcpwenable(),
					details.getDevcscencrypt(),
					details.getDevcerrcode(),
					details.getDevcpwstren(),
					details.getDevcinactivity(),
					details.getDevPencryption(),
					details.getSecuritypending(),
					details.getAslimited(),
					details.getSecpolicylevel(),
					details.getExtEmailSupported(),
					details.getDevPExternalDomain(),
					details.getDevcwipelocal(),
					details.getDevCdeviceEncrypted(),
					details.getDevCcomplexPwSupport(),
					details.getDevCdeviceEncryptionSupport(),
					details.getDevCencryption(),
					details.getDevCBanCameraSupport(),
					Integer.parseInt(DominoUtil.getSecurityPolicy(details)),
					nextDeletionState,
					device_id, user_id);
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updatePolicyCompliance", 2092,
      								0, "Error updating with security policy compliance information for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
      		}
		}
	}

	/**
	 * Same pattern as updatePolicyCompliance, with values from a Properties object; propertyNames
	 * also yields keys held only in its defaults. Unknown keys are ignored, and the row is written
	 * when a value changed or the deletion state differs.
	 */
	protected void updatePolicySettings(TravelerDBRecord record) {

		String device_id = record.getDeviceID();
		String user_id = record.getUserID();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updatePolicySettings", 2109,
      							   0, "updating policy settings for device: " +
      									   device_id,
                                       " and username = " + user_id);
      	}

		try {

			findDeviceDocument(record, true);

			SelectDeviceSecurityDetailRecord.ResultRow device = SelectDeviceSecurityDetailRecord.getOneRow(device_id, user_id);
			DeviceDBDetails details = DominoUtil.convertDeviceSecurityRowToDBDetail(device);

			Enumeration<?> theKeys = record.getSecPolicySettings().propertyNames();
			boolean updated = false;

			while( theKeys.hasMoreElements() ) {

				String key = (String)theKeys.nextElement();
				String value = record.getSecPolicySettings().getProperty(key);
				
				if( DevProfileConstants.PasswordLength[0].equals(key) )	{
					if(!StringUtil.equalsOrNull(details.getDevppwlen( ),value)){
						details.setDevppwlen( value );
						updated = true;
					}
				}  
				else if(DevProfileConstants.BanCameraAction[0].equals(key) ){
					if(!StringUtil.equalsOrNull(details.getDevPbanCameraAction() , value)){
						details.setDevPbanCameraAction( value );
						updated = true;
					}
					}
					
					else if( DevProfileConstants.PWExpireDays[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevppwexpiration(), value)){
								details.setDevppwexpiration( value );
								updated = true;
							}
						}  
					else if( DevProfileConstants.BanCamera[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPbanCamera( ), value)){
								details.setDevPbanCamera( value );
								updated = true;
							}
						}										
						else if( DevProfileConstants.PWUseUpperLower[0].equals(key)){
							if (!StringUtil.equalsOrNull(details.getDevppwrequpperlower( ), value)){
								details.setDevppwrequpperlower( value );
								updated = true;
							}
						}								
						else if (DevProfileConstants.MaxAttachSize[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpmaxatt( ), value)){
								details.setDevpmaxatt( value );
								updated = true;
							}
									}									
						else if (DevProfileConstants.PWUseAlphanumeric[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevppwreqalphanumeric( ), value)){
								details.setDevppwreqalphanumeric( value );
								updated = true;
							}
									}								
						else if (DevProfileConstants.PWComplexCount[0] .equals(key)){
							  if(!StringUtil.equalsOrNull(details.getDevPpwComplexNum( ), value)){
								  details.setDevPpwComplexNum(value);
								  updated = true;
							  }
						}						
						else if (DevProfileConstants.APPROVALENABLED[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPApprovalEnable( ), value)){
								details.setDevPApprovalEnable(value );
								updated = true;
							}
						}
						else if (DevProfileConstants.APPROVALNUMBER[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPApprovalNumber() , value)){
								details.setDevPApprovalNumber( value );
								updated = true;
							}
								   }								
						else if (DevProfileConstants.Inactivity_Keys[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpinactivity( ), value)){
									  details.setDevpinactivity( value );
									  updated = true;
								  }
							
								   }								
						else if (DevProfileConstants.PWComplex[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPpwComplex( ), value)){
								details.setDevPpwComplex(value);
								updated = true;
							}
								   }								
						else if (DevProfileConstants.WipeCount_Keys[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpwipelocal( ), value)){
								details.setDevpwipelocal(value );
								updated = true;

							}
									}								
						else if (DevProfileConstants.EnablePW_Keys[0] .equals(key)){
							  if(!StringUtil.equalsOrNull(details.getDevppwenable( ) ,value)){
								  details.setDevppwenable(value);
								  updated = true;
							  }
							  
						}						
						else if (DevProfileConstants.BanUnsecureAction_Keys[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpbanunsecureaction( ), value)){
								details.setDevpbanunsecureaction(value);
								updated = true;
							}
									}								
						else if (DevProfileConstants.BanUnsecure_Keys[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpbanunsecure( ), value)){
								details.setDevpbanunsecure(value);
								updated = true;
							}
									}								
						else if (DevProfileConstants.PWHistory[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevppwhistory() , value)){
									  details.setDevppwhistory( value );
									  updated = true;
								   }
						}						
						else if (DevProfileConstants.EnablePWAction_Keys[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevppwaction( ), value)){
									  details.setDevppwaction(value);
									  updated = true;
								  }
								   }								
						else if (DevProfileConstants.EncryptDevice_Keys[2] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPapplEncryption() , value)){
									  details.setDevPapplEncryption( value );
									  updated = true;
								   }
									}							
						else if (DevProfileConstants.EnableWipe_Keys[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevpwipeenable( ), value)){
								details.setDevpwipeenable( value );
								updated = true;
							}
									}								
						else if( "extEmailSupported".equals(key) ){
							if(!StringUtil.equalsOrNull(details.getExtEmailSupported( ) ,value)){
								details.setExtEmailSupported(value);
								updated = true;
							}
						}  
						else if( DevProfileConstants.ExtDomain[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPExternalDomain( ) , value)){
								details.setDevPExternalDomain(value);
								updated = true;
							}
								}			
						else if( DevProfileConstants.ApplLevelPW[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPAppLevelPw(), value)){
								details.setDevPAppLevelPw( value );
								updated = true;							
							}
								}	
						else if (DevProfileConstants.PwLocalStore[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPdisableLocalPwStorage( ), value)){
								details.setDevPdisableLocalPwStorage(value );
								updated = true;
							}
								
						}		
						else if (DevProfileConstants.CopyToClipboard[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPdisableCopyToClipboard(), value)){
								details.setDevPdisableCopyToClipboard( value );
								updated = true;
							}
								}			
						else if (DevProfileConstants.ExportAttachments[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPdisableExportAttachments(), value)){
								details.setDevPdisableExportAttachments(value);
								updated = true;
							}
						}									
						else if (DevProfileConstants.ApplPwSupported[0] .equals(key)){
							if(!StringUtil.equalsOrNull(details.getApplLevelPwSupport( ), value)){
								details.setApplLevelPwSupport( value );
								updated = true;
							}
						}
						else if (DevProfileConstants.EncryptOtherDevice[0].equals(key)){
							if(!StringUtil.equalsOrNull(details.getDevPencryption(), value)){
								details.setDevPencryption(value);
								updated = true;
							}
						}										
						else if (DevProfileConstants.PasswordStrength[0] .equals(key) && null != value )
						{	
							// A null or empty password strength is ignored, so the stored password
							// type is kept.
							if (!value.isEmpty()) {
								if(!StringUtil.equalsOrNull(details.getDevppwtype() , value)){
									details.setDevppwtype(value);
									updated = true;
								}
								}
						}			
					else if (DevProfileConstants.ApplLevelPWTO[0] .equals(key)){
						if(!StringUtil.equalsOrNull(details.getDevPAppLevelPwTimeout( ), value)){
							details.setDevPAppLevelPwTimeout( value );
							updated = true;
						}								
					}														
					else if (DevProfileConstants.ApplWipe[0] .equals(key)){
						if(!StringUtil.equalsOrNull(details.getDevPappLevelPwWipeEnable( ), value)){
							details.setDevPappLevelPwWipeEnable(value);
							updated = true;
						}
					}							
				else if (DevProfileConstants.ApplWipeCount[0] .equals(key)){
					if(!StringUtil.equalsOrNull(details.getDevPappLevelPwWipeCount( ), value)){
						details.setDevPappLevelPwWipeCount(value);
						updated = true;

					}
									}									
				else if (DevProfileConstants.StorageCardEncrypt[0] .equals(key)){
					if(!StringUtil.equalsOrNull(details.getDevpscencrypt( ), value)){
						details.setDevpscencrypt(value);
						updated = true;

						}
					
				}											
				
				else if( DevProfileConstants.ApplLevelPasswordLength[0].equalsIgnoreCase(key) )	{
					// This key and the three after it are matched ignoring case; every other key
					// must match exactly.
					if(!StringUtil.equalsOrNull(details.getDevPAppLevelPwLen( ),value)){
						details.setDevPAppLevelPwLen( value );
						updated = true;
					}				
				}						
				else if( DevProfileConstants.ApplLevelPasswordStrength[0].equalsIgnoreCase(key) )	{
					if(!StringUtil.equalsOrNull(details.getDevPAppLevelPwType( ),value)){
						details.setDevPAppLevelPwType( value );
						updated = true;
					}
				}						
				else if( DevProfileConstants.ApplLevelPWExpireDays[0].equalsIgnoreCase(key) )	{
					if(!StringUtil.equalsOrNull(details.getDevPAppLevelPwExpiration( ),value)){
						details.setDevPAppLevelPwExpiration( value );
						updated = true;
					}
				}		
				else if( DevProfileConstants.ApplLevelPWHistory[0].equalsIgnoreCase(key) )	{
					if(!StringUtil.equalsOrNull(details.getDevPAppLevelPwHistory( ),value)){
						details.setDevPAppLevelPwHistory( value );
						updated = true;
					}
				}		
			}

			int nextDeletionState = getNextDeletionState(device_id, user_id);	
			
			if (updated == true || (device.deletion_state != nextDeletionState)) {

			UpdateDevicePolicySettings.execute(details.getDevppwlen( ), 
					details.getDevPbanCameraAction()  ,
					details.getDevppwexpiration(), 
					details.getDevPbanCamera(), 
					details.getDevppwrequpperlower(), 
					details.getDevpmaxatt(), 
					details.getDevppwreqalphanumeric(), 
					details.getDevPpwComplexNum(), 
					details.getDevPApprovalEnable(), 
					details.getDevPApprovalNumber(), 
					details.getDevpinactivity(), 
					details.getDevPpwComplex(), 
					details.getDevpwipelocal(), 
					details.getDevppwenable(), 
					details.getDevpbanunsecureaction(), 
					details.getDevpbanunsecure(), 
					details.getDevppwhistory(), 
					details.getDevppwaction(), 
					details.getDevPapplEncryption(), 
					details.getDevpwipeenable(),
					details.getExtEmailSupported(), 
					details.getDevPExternalDomain() , 
					details.getDevPAppLevelPw(), 
					details.getDevPdisableLocalPwStorage(), 
					details.getDevPdisableCopyToClipboard(),
					details.getDevPdisableExportAttachments(), 
					details.getDevppwtype(), 
					details.getDevPencryption(), 
					details.getApplLevelPwSupport(),
					details.getDevPAppLevelPwTimeout(), 
					details.getDevPappLevelPwWipeEnable(), 
					details.getDevPappLevelPwWipeCount(), 
					details.getDevpscencrypt(), 
					Integer.parseInt(DominoUtil.getSecurityPolicy(details)), 
					details.getDevPAppLevelPwLen(), 
					details.getDevPAppLevelPwType(), 
					details.getDevPAppLevelPwExpiration(), 
					details.getDevPAppLevelPwHistory(), nextDeletionState, 
							device_id, user_id);

				}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "updatePolicySettings", 2370,
      								0, "Error updating with security policy settings for user " + user_id + ", deviceID " + device_id, ne);
      		}
		}
	}

	/**
	 * Works in two modes. With device and user IDs, the value is comma-separated "key=value" pairs
	 * for one existing device; only autoAppWipe, in any case, is applied, then wipe options are
	 * recomputed from the re-read row. Example: "autoAppWipe=1,x=2" applies the first and logs "x"
	 * as unsupported. Without both IDs, the value names a bulk job, "registration_time" or
	 * "email_internet", over every device row missing that field.
	 */
	protected void setAdminDBData(TravelerDBRecord record) throws PersistenceException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2385,
      							   0, record.getUserID(), record.getDeviceID(),
                                       record.getValuePairs());
      	}

		String fieldToUpdate = record.getValuePairs();

		if (null != fieldToUpdate) {

			String device_id = record.getDeviceID();
			String user_id = record.getUserID();

			if (null != device_id && null != user_id)
			{
				try
				{
					SelectDeviceWithUserNameandDeviceId.ResultRow device = 
						SelectDeviceWithUserNameandDeviceId.getOneRow(user_id, device_id);   		
					if( null != device )
						{	
						String[] pairs = fieldToUpdate.split(",");

						for (int i = 0; null == pairs ? false
								: i < pairs.length; i++) {
							// A pair such as "a=b=c" splits into three parts and is logged as
							// unsupported, as is "a" alone.
							String[] pair = pairs[i].split("=");
							if (null != pair && pair.length == 2 && "autoAppWipe".equalsIgnoreCase(pair[0])){			                  
								String autoAppWipe = pair[1];
								UpdateDeviceWithAutoWipe.execute(autoAppWipe, device_id, user_id);

								SelectDeviceSecurityDetailRecord.ResultRow deviceSec = SelectDeviceSecurityDetailRecord.getOneRow(device_id, user_id);
								DeviceDBDetails details = DominoUtil.convertDeviceSecurityRowToDBDetail(deviceSec);
								String wipe_options = DominoUtil.getWipeOptions(details);                      
								UpdateDeviceWipeOptions.execute(wipe_options, device_id, user_id);
							} else {
								if(pair != null && XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2420,
															0, "Updating "+pair[0]+" is not supported.");
								}
							}
						}
						
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
          						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2426,
                                               0, "Error updating admin db data for user "
                                               +user_id+ ", deviceID " + device_id +". No such device found for the user.");
                    			}
					}
				}
				catch (Exception ne)
				{
                    if (XLog.isLoggable(XLog.SEVERE)) {
          					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2432,
                                               0, "Error updating fieldvalue pairs "+record.getValuePairs()
                                               +" for user "+record.getUserID() + ", deviceID "
                                               + record.getDeviceID(), ne);
                    }
				}
			} else {
				// Successes and failures come from the boolean results of fixRegistrationTime and
				// fixUserEmail and are only logged.
				int updated = 0;
				int failed = 0;
				if (fieldToUpdate.equalsIgnoreCase("registration_time")) 
				{
					List<SelectAllDevicesRegTimeNull.ResultRow> devices = SelectAllDevicesRegTimeNull.getArrayList();

					if (devices.isEmpty()) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2449,
      											0, "All devices are updated for " + fieldToUpdate);
							}
					} else {
						if (XLog.isLoggable(XLog.INFO)) {
      							XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2453,
      										0, devices.size() + " records needs to be updated for " + fieldToUpdate);
								}
							Iterator<SelectAllDevicesRegTimeNull.ResultRow> idevice = devices.iterator();
							while (idevice.hasNext()) {
								SelectAllDevicesRegTimeNull.ResultRow device = idevice.next();
								boolean success = fixRegistrationTime(device.username, device.deviceid, null);
								if (success) {
									updated++;
								} else {
									failed++;
								}
							}
						} 
					}
				 	else if (fieldToUpdate.equalsIgnoreCase("email_internet")) 
				 	{
						List<SelectAllDevicesWithNoEmail.ResultRow> devices = SelectAllDevicesWithNoEmail.getArrayList();

						if (devices.isEmpty()) 
						{
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2474,
      											0, "All devices are updated for " + fieldToUpdate);
							}
						}
						else {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2478,
      										0, devices.size() + " records needs to be updated for " + fieldToUpdate);
							}
							Iterator<SelectAllDevicesWithNoEmail.ResultRow> idevice = devices.iterator();
							while (idevice.hasNext()) 
							{
								SelectAllDevicesWithNoEmail.ResultRow device = idevice.next();
								boolean success = fixUserEmail (device.username, null);
								if (success) {
									updated++;
								} else {
									failed++;
								}
							}
						} 
					}
				 	else 
				 	{
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2496,
      									0, "Updating "+fieldToUpdate+" is not supported.");
						}
					}
				 	
                    if (XLog.isLoggable(XLog.INFO)) {
      						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "setAdminDBData", 2498,
                                               0, fieldToUpdate + " update is complete. updated = " + updated + " ; failed = " + failed);
                    }
					
				}
			}
		}

	/**
	 * Ignores its argument and waits up to 30 seconds for the next record from the queue; a
	 * timeout returns without doing anything. The serviced count rises in a finally block, so a
	 * request that throws is still counted.
	 */
	protected void pollAndServiceRequest(TravelerDBRecord record)
	throws Exception {

		record = m_queue.poll(30, TimeUnit.SECONDS);

		if (null != record) {
			try {
				delegateRequest(record);
			} finally {
				requestsServiced++;
			}
		}
	}

	protected long requestsServiced() {

		return requestsServiced;   
	}

	/**
	 * The three client-version requests are accepted and ignored; nothing is stored for them here.
	 */
	protected void addClientVersion(TravelerDBRecord record) {

	}

	protected void updateClientVersion(TravelerDBRecord record) {

	}

	protected void deleteClientVersion(TravelerDBRecord record) {

	}

	/**
	 * Looks up the users row under the old user ID, with the exactly-one rule of findUserDocument,
	 * and when found renames both users and device rows matched by account ID. The account ID is
	 * parsed before the try, so a non-numeric value throws to the caller.
	 */
	protected void renameUser(TravelerDBRecord record) {

		long actualAccountID = Long.parseLong(record.getAccountID());
		String userName = record.getUserID();
		try {  
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "renameUser", 2566,
      								   0, "Searching USERS table for user = " + record.getOldUserID());
      		}

			SelectUserWithUserName.ResultRow user = findUserDocument(record.getOldUserID(), false);

			if (null != user) {
				UpdateUserNameWithAccountId.execute(userName,actualAccountID);
				UpdateDeviceWithUsername.execute(userName,actualAccountID);
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "renameUser", 2575,
      									 0, "User renamed from " + record.getOldUserID()
      											+ " to " + userName);
      			}
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "renameUser", 2585,
      								0, "Error updating DB2 USERS table for user" + record.getUserID(), ne);
      		}
		}
	}

	/**
	 * Copies every column of the source device row, found by account ID and source device ID, to
	 * the destination device ID under the same user name: an update first, then an insert when the
	 * update matched no row. destDeviceId and username sit at different positions in the two
	 * parameter lists, so a new column must be placed in each list by that query's own order.
	 */
	protected void copyDevice(TravelerDBRecord record) {
		String srcDeviceId = record.getDeviceID();
		String destDeviceId = record.getDestinationDeviceID();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "copyDevice", 2594,
					0, "Copy device " + srcDeviceId + " to a new device " + destDeviceId + " for user "
					+ record.getUserID());
		}
		try {
			long accountId = Long.parseLong(record.getAccountID());
			SelectAllDeviceFieldsByAccountAndDevice.ResultRow rr = SelectAllDeviceFieldsByAccountAndDevice.getOneRow(accountId, srcDeviceId);
			if (rr != null) {
				int count = UpdateCompleteDeviceRecord.execute(accountId, rr.appFlags, rr.appFlagsFailed, rr.approvalFlag, rr.approverID, 
						rr.asLimited, rr.autoAppWipe, rr.banned, rr.devCSCEncrypt, rr.devCencryption, rr.devCerrCode, rr.devCinactivity, 
						rr.devCinactivityV, rr.devCpwEnable, rr.devCpwLen, rr.devCpwLenV, rr.devCpwSternV, rr.devCpwStren, rr.devCwipeLocal, 
						rr.devPApprovalEnable, rr.devPApprovalNumber, rr.devPSCEAction, rr.devPSCEncrypt, rr.devPapplEncryption, rr.devPbanCamera, 
						rr.devPbanCameraAction, rr.devPbanUnsecure, rr.devPbanUnsecureAction, rr.devPencryption, rr.devPinactivity, rr.devPmaxAtt, 
						rr.devPpwAction, rr.devPpwComplex, rr.devPpwComplexNum, rr.devPpwConsecNum, rr.devPpwEnable, rr.devPpwExpiration, 
						rr.devPpwHistory, rr.devPpwInaction, rr.devPpwLen, rr.devPpwMaxRepeatedChar, rr.devPpwReqAlphanumeric, 
						rr.devPpwReqUpperLower, rr.devPpwType, rr.devPpwTaction, rr.devPwipeEnable, rr.devPwipeLocal, rr.device_level, 
						rr.device_provider, rr.device_type, rr.failedReasonCode, rr.notificationType, rr.secPolicyLevel, rr.securityPending, 
						rr.smsAddress, rr.wipeSupported, rr.devPExternalDomain, rr.extEmailSupported, rr.policy_compliance, 
						rr.access_status, rr.device_wipe_options, rr.wipe_request_status, rr.devCdeviceEncrypted, rr.devCcomplexPwSupport, 
						rr.devCdeviceEncryptionSupport, rr.devCBanCameraSupport, rr.devPAppLevelPw, rr.devPdisableLocalPwStorage, 
						rr.devPdisableCopyToClipboard, rr.devPdisableExportAttachments, rr.applLevelPwSupport, rr.devPAppLevelPwTimeout, 
						rr.devPappLevelPwWipeEnable, rr.devPappLevelPwWipeCount, rr.deletion_state, rr.orgid, rr.devPAppLevelPwStrength, 
						rr.devPAppLevelPwLen, rr.devPAppLevelPwExpiration, rr.devPAppLevelPwHistory, rr.devPAppLevelPwComplex, 
						rr.approvalDate, rr.device_conn_time, rr.lastSyncTime, rr.registration_time, rr.wipeConfirmed, rr.wipeRequested, 
						rr.email_internet, destDeviceId, rr.username);
				if (count == 0) {
					AddCompleteDeviceRecord.execute(accountId, rr.appFlags, rr.appFlagsFailed, rr.approvalFlag, rr.approverID, 
							rr.asLimited, rr.autoAppWipe, rr.banned, rr.devCSCEncrypt, rr.devCencryption, rr.devCerrCode, rr.devCinactivity, 
							rr.devCinactivityV, rr.devCpwEnable, rr.devCpwLen, rr.devCpwLenV, rr.devCpwSternV, rr.devCpwStren, rr.devCwipeLocal, 
							rr.devPApprovalEnable, rr.devPApprovalNumber, rr.devPSCEAction, rr.devPSCEncrypt, rr.devPapplEncryption, rr.devPbanCamera, 
							rr.devPbanCameraAction, rr.devPbanUnsecure, rr.devPbanUnsecureAction, rr.devPencryption, rr.devPinactivity, rr.devPmaxAtt, 
							rr.devPpwAction, rr.devPpwComplex, rr.devPpwComplexNum, rr.devPpwConsecNum, rr.devPpwEnable, rr.devPpwExpiration, 
							rr.devPpwHistory, rr.devPpwInaction, rr.devPpwLen, rr.devPpwMaxRepeatedChar, rr.devPpwReqAlphanumeric, 
							rr.devPpwReqUpperLower, rr.devPpwType, rr.devPpwTaction, rr.devPwipeEnable, rr.devPwipeLocal, rr.device_level, 
							rr.device_provider, rr.device_type, destDeviceId, rr.failedReasonCode, rr.notificationType, rr.secPolicyLevel, 
							rr.securityPending, rr.smsAddress, rr.username, rr.wipeSupported, rr.devPExternalDomain, rr.extEmailSupported, 
							rr.policy_compliance, rr.access_status, rr.device_wipe_options, rr.wipe_request_status, rr.devCdeviceEncrypted, 
							rr.devCcomplexPwSupport, rr.devCdeviceEncryptionSupport, rr.devCBanCameraSupport, rr.devPAppLevelPw, 
							rr.devPdisableLocalPwStorage, rr.devPdisableCopyToClipboard, rr.devPdisableExportAttachments, rr.applLevelPwSupport, 
							rr.devPAppLevelPwTimeout, rr.devPappLevelPwWipeEnable, rr.devPappLevelPwWipeCount, rr.deletion_state, rr.orgid, 
							rr.devPAppLevelPwStrength, rr.devPAppLevelPwLen, rr.devPAppLevelPwExpiration, rr.devPAppLevelPwHistory, 
							rr.devPAppLevelPwComplex, rr.approvalDate, rr.device_conn_time, rr.lastSyncTime, rr.registration_time, rr.wipeConfirmed, 
							rr.wipeRequested, rr.email_internet);
				}
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "copyDevice", 2656,
							0, "Cannot copy device record since device " + srcDeviceId + " for account id " + accountId + " cannot be found");
        		}
			}
		} catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "copyDevice", 2662,							
						0, "Error copying device " + srcDeviceId + " for user "
						+ record.getUserID(), ne);
      		}
		}
	}

	/**
	 * Returns the registration time as UTC epoch milliseconds through setRetVal_long, or 0 when
	 * there is no row, no time or a lookup error; callers cannot tell these cases apart.
	 */
	protected void getRegistrationTime(TravelerDBRecord record) {
		try {
			SelectDeviceWithUserNameandDeviceId.ResultRow rr = SelectDeviceWithUserNameandDeviceId.getOneRow(record.getUserID(), record.getDeviceID());
			if (rr != null && rr.registration_time != null) {

				record.setRetVal_long(DominoUtil.getUTCEpochTime(rr.registration_time));
				return;
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "getRegistrationTime", 2690,							
						0, "Failed to retrieve device registration_time for user "
						+ record.getUserID() + " and device " + record.getDeviceID(), ex );
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "getRegistrationTime", 2694,							
					0, "Unable to retrieve device registration_time for user " 
					+ record.getUserID() + " and device " + record.getDeviceID() + ". Returning 0.");
		}
		record.setRetVal_long(0);
	}

	/**
	 * Always returns an empty string.
	 */
	protected void getDeviceDocNoteID(TravelerDBRecord record) {
		record.setRetVal_String("");
	}

	/**
	 * With "*" the result is true when the user has any device row; otherwise only the exact user
	 * and device row counts. A database error gives false.
	 */
	protected void hasAdminData(TravelerDBRecord record) {
		String userId = record.getUserID();
		String deviceId = record.getDeviceID();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "hasAdminData", 2713,							
					0, "user=" + userId, "device=" + deviceId);
		}
		boolean found = false;

		if ("*".equalsIgnoreCase(deviceId)) {
			List<SelectDeviceWithUserName.ResultRow> devices = null;
			
			try {
				devices = SelectDeviceWithUserName.getArrayList(userId,"%");
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "hasAdminData", 2724,
							0, "unable to get devices for user " + userId, e);
				}
			}
			
			if (null != devices && !devices.isEmpty()) {
				found = true;
			}

		} else {
			SelectDeviceWithUserNameandDeviceId.ResultRow device = null;
			
			try {
				device = SelectDeviceWithUserNameandDeviceId.getOneRow(userId,deviceId);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "hasAdminData", 2741,
							0, "unable to get device " + deviceId + " for user " + userId, e);
				}
			}
			
			if (null != device) {
				found = true;
			}
		}

		record.setRetVal_boolean(found);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB2$TravelerDB2Runnable", "hasAdminData", 2750,							
					0, "user=" + userId, "device=" + deviceId, "found=" + found);
		}
	}
}

/**
 * Factory the parent uses to build the worker over its shared queue.
 */
protected TravelerDBRunnable newTravelerDBThread(LinkedBlockingQueue<TravelerDBRecord> q) {
	return new TravelerDB2Runnable(q);
}

/**
 * Handles listener startup for users rows. A null or empty user ID returns at once. When more than
 * one row has the name, all of them are deleted, not only the extras; a later call to
 * findUserDocument with add true creates a single row again. With one row or none nothing changes.
 */
public void onStartupSetUserDocumentID(Listener listener, Database db) {

	String userID = listener.getUserID();
	try {

		if ( null == userID || userID.equals(""))
			return;

		List<SelectUserWithUserName.ResultRow> users = SelectUserWithUserName.getArrayList(userID);
		int matches = users.size();

		if (matches > 1) {
			DeleteUsersWithUserName.execute(userID);

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetUserDocumentID", 2774,
									   0, "Removing " + matches + " duplicate records.");
     		}
			matches = 0;
		}


	} catch (Exception serr) {
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetUserDocumentID", 2786,
   								0, "Error processing user startup for user: " + listener.getUserID(), serr);
  		}
	}
}

/**
 * Handles listener startup for device rows. Only when exactly one row exists is the notification
 * type written and, if provider or password action is empty, change flags added to the listener to
 * request a configuration set or get. The bits follow findDeviceDocument, without its
 * deletion-state condition or queue scan, and go straight to the listener. With zero or several
 * rows nothing is written.
 */
public void onStartupSetDeviceDocumentID(Listener listener, Database db, byte notificationType) {

	String userID = listener.getUserID();
	String deviceID = listener.getDeviceName();

	try {

		List<SelectDeviceWithUserNameandDeviceId.ResultRow> devices = SelectDeviceWithUserNameandDeviceId.getArrayList(userID,deviceID);

		int matches = devices.size();
		if (matches > 1) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetDeviceDocumentID", 2807,
      									0, "Duplicate devices found for device "
      											   + deviceID + " : " + userID
      											   + " . Loading the first found entry from DB. ");
      		}
		}
		if (matches == 1) {
			UpdateDeviceWithNotificationType.execute(String.valueOf(notificationType), deviceID, userID);  

			String provider = devices.get(0).device_provider;
			String pwAction = devices.get(0).devPpwAction;

			boolean bRequestConfigSet = null == provider || provider.isEmpty();
			boolean bRequestConfigGet = null == pwAction || pwAction.isEmpty();

			ChangeFlags cfNew = new ChangeFlags();
			ChangeFlags cfExisting = listener.getChangeFlags();

			// config set: 0x20 for notification type 8, 0x2 otherwise; config get: 0x10 and 0x1
			if( bRequestConfigSet ) {
				if( 8 ==
					(8 & notificationType)){
					cfNew.serviceability |= 0x20;
				}
				if(8 != notificationType)
				{
					cfNew.serviceability |= 2;
				}
			}

			if( bRequestConfigGet ) {
				if( 8 == (8 & notificationType)) {
					cfNew.serviceability |= 0x10;
				}
				if(8 != notificationType) {
					cfNew.serviceability |= 1;
				}
			}

			// Flags already pending on the listener are removed from the new ones, so only
			// operations not yet requested are added.
			if( !cfNew.isClear() ) {
				if( null != cfExisting && 0 != cfExisting.serviceability ) {
					if( XLog.isLoggable( XLog.FINEST ) ) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetDeviceDocumentID", 2852,
      											   0, "Removing the existing flags (" +
      												   cfExisting + ") from the new flags (" +
      												   cfNew + ") based on notification type " +
      												   notificationType +
      												   " that will be used to request a configuration " +
      												   "operation that will repopulate the device document.  "
      												   + "This is done to handle the case where one of the operations " +
      												   "needed is the current operation." );
      				}
					cfNew.remove( cfExisting );
				}
				if( !cfNew.isClear() ) {
					if( XLog.isLoggable( XLog.FINEST ) ) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetDeviceDocumentID", 2860,
      											   0, "Setting serviceability flags (" + cfNew +
      												   ") based on notification type " + notificationType +
      												   " to request a configuration operation that will repopulate the device document" );
      				}
					listener.addChangeFlags( cfNew,"adding flags to repopulate the device document" );
				}
			}

		} else {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetDeviceDocumentID", 2869,
      								 0, "No device record found for user " + listener.getUserID() + " and deviceID " + listener.getDeviceName());
      		}
		}
	} catch (Exception serr) {
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "onStartupSetDeviceDocumentID", 2876,
      								0, "Error processing device startup for user " + listener.getUserID() + ", deviceID " + listener.getDeviceName(), serr);
      	}
	}
}

/**
 * Removes device rows that SelectDevicesOlder returns for the expiration time, deleting each
 * security record before its row. Returns the number of rows handled; a PersistenceException ends
 * the loop and the count so far is returned. Abort requests are not checked here.
 */
private int cleanupDB(AbstractAddinCommand addinCmd, String commandName,
		long expirationTime, boolean showOnly) {
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 2884,
      						   0, "expirationTime=" + expirationTime,
                                   "showOnly=" + showOnly);
      	}
	int count = 0;
	// The expiration time in epoch milliseconds becomes UTC text and then a Timestamp, which the
	// query compares against.
	String UTCDateTime = DominoUtil.getUTCDateTime(expirationTime);
	Timestamp ts = Timestamp.valueOf(UTCDateTime);
	
	try {
		addinCmd.printMessage(commandName
				+ "Searching administration data to remove devices deleted "
				+ Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() + " day(s) ago...");
		List<SelectDevicesOlder.ResultRow> devices = SelectDevicesOlder.getArrayList(ts);
		Iterator<SelectDevicesOlder.ResultRow> allDevices = devices.iterator();
		while (allDevices.hasNext()) {
			SelectDevicesOlder.ResultRow device = allDevices.next();

			if (!showOnly) {
				SecurityRecordStore.getInstance().deleteRecord(device.username, device.deviceid);

				DeleteDeviceWithDeviceIdandUsername.execute(device.deviceid, device.username);
				addinCmd
				.printMessage(commandName + "Admin data for Device "
						+ device.deviceid + " and user " 
						+ device.username +  " was removed");
			} else {
				addinCmd.printMessage(commandName
						+ "Admin data for Device " 
						+ device.deviceid + " and user "
						+ device.username + " would be removed");
			}
			// Counted in both modes, so show-only reports the same total a live run would remove.
			count++;
		}
	} catch (PersistenceException e) {
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 2913,
      								0, "Error cleaning up deleted devices before " + ts + " GMT", e);
      		}
	}       
	if (XLog.isLoggable(XLog.FINEST)) {
		XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB2", "cleanupDB", 2916,
      							  0, "expirationTime=" + expirationTime,
                                        "showOnly=" + showOnly, "count=" + count);
      	}
	return count;
}

}
