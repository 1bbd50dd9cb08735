/*
 * Moves Traveler user, device, default-settings and approved-application records out of the
 * LotusTraveler.nsf Domino database into enterprise database tables through the query classes, and
 * removes each NSF document once its data is stored. Every public migration method except
 * nsfSettingsAvailable opens the NSF lazily through initialize, which shares the database handle
 * and the init flag across calls. cleanup releases the handle and clears the flag, so the next
 * call reopens it. Device rows get derived columns from helpers that feed DeviceDBDetails to
 * DominoUtil, while default settings pass from document items into Properties and then into a
 * settings map.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.db.queries.DeleteDeviceWithDeviceIdandUsername;
import com.pelrara.sync.db.queries.InsertApprovedApp;
import com.pelrara.sync.db.queries.MigrateDeviceRecord;
import com.pelrara.sync.db.queries.MigrateNewUserAccounts;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.db.queries.SelectDeviceWithUserNameandDeviceId;
import com.pelrara.sync.db.queries.SelectSecurityRecordsForUserDevice;
import com.pelrara.sync.db.queries.SelectUserWithUserName;
import com.pelrara.sync.db.queries.UpdateDeviceWithApprovalInfo;
import com.pelrara.sync.db.queries.UpdateDeviceWithRegTime;
import com.pelrara.sync.db.queries.UpdateDeviceWithSyncTime;
import com.pelrara.sync.db.queries.UpdateDeviceWithWipeConfirmed;
import com.pelrara.sync.db.queries.UpdateDeviceWithWipeRequested;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DefaultSettingDBObj;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDeviceProfileAccess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

public class NSFtoEnterpriseMigration {
	/**
	 * Per-thread dispatch data fetched in initialize; it supplies the NSF handle and is used again
	 * by cleanup to recycle that handle. Stays null until initialize has run.
	 */
	private DispatchThreadData dtData;
	/**
	 * Handle to LotusTraveler.nsf that every search in this class runs against. It is set only by
	 * initialize and is null when the open failed; nsfSettingsAvailable reads it without opening
	 * it, so a migration method must have run on this instance first.
	 */
	private Database ltDB;
	/**
	 * True only after initialize opened the NSF. Each migration method checks it to open the
	 * database once, and cleanup sets it back to false so the following call opens a fresh handle.
	 */
	private boolean init = false;
	
	/**
	 * Opens the NSF through the thread's dispatch data without failover. When the open returns
	 * null the error is logged and init stays false, so every later public call tries the open
	 * again instead of remembering the failure.
	 */
	private void initialize() {
		dtData = Dispatch.getDispatchThreadData();
		ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
		if (ltDB != null) {
			init = true;
		} else {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "initialize", 77, 0,
						"Unable to open LotusTraveler.nsf database, so no NSF migration performed");
			}
		}
	}

	/**
	 * Migrates one user: finds the User document for userID whose accountID matches oldAccId,
	 * inserts an account row under newAccId with the document's mail server, mail file, state and
	 * organization when the admin table has no row for the user, and then removes the document
	 * from the NSF. Any exception is logged at SEVERE and rethrown to the caller.
	 */
	public void migrateUser(String userID, long newAccId, long oldAccId) throws Exception {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateUser", 91, 0, 
					userID, newAccId, oldAccId);
		}
		
		try {
			// Opens the NSF on first use, or again after cleanup cleared the flag.
			if (!init) {
				initialize();
			}
			Document userDoc = null;
			ContentStore cs = new ContentStore();
			
			//find the user doc in the NSF that belongs to the old accountID
			DocumentCollection dc = NsfUtils.search(ltDB, "username" 
					+ " = \"" + userID + "\" & " + "Form" + " = \"" + "User" + "\"");
			// Counts down from the collection size, one pass per candidate. Example: three
			// documents with accountIDs 5, blank and 9 and oldAccId 9; the first is compared and
			// recycled, the blank one is skipped and recycled, the third matches and the loop
			// breaks with userDoc still pointing at it.
			for (int matches = dc.getCount(); matches > 0; matches--) {
				userDoc = dc.getFirstDocument();
				ContentStore.addDominoObject(userDoc);
				// Removes the document only from the collection, not from the database, so the
				// next getFirstDocument call returns the next candidate and the countdown ends
				// after each match has been seen once.
				dc.deleteDocument(userDoc);
				String accountID = cs.getFieldAsString(userDoc, "accountID");
				if (accountID != null && !accountID.isEmpty()) {
					// A non-numeric accountID makes Long.parseLong throw NumberFormatException,
					// which ends the search and reaches the outer catch, so the user is not
					// migrated. A blank or missing accountID is skipped instead.
					if (oldAccId == Long.parseLong(accountID)) {
						break;
					}
				}
				
				// Non-matching documents are recycled and userDoc is nulled, so after the loop a
				// non-null userDoc always means a document with the old account ID was found.
				ContentStore.recycleDominoObject(userDoc);
				userDoc = null;
			}
			ContentStore.recycleDominoObject(dc);
			
			if (userDoc != null) {
				String mailServer = cs.getFieldAsString(userDoc, "fmailserver");
				String mailFile = cs.getFieldAsString(userDoc, "fmailfile");
				String userState = cs.getFieldAsString(userDoc, "ustate");
				// A missing or blank state becomes 0 so Integer.parseInt below succeeds; any other
				// non-numeric state still throws and aborts the migration of this user.
				if (null==userState || userState.isEmpty()) { 
					userState = String.valueOf(0); 
				}
				// Only users without an admin row get a new account row; an existing row is kept
				// as it is and only logged at FINE. getOrgId supplies 0 when the document has no
				// orgID.
				SelectUserWithUserName.ResultRow user = SelectUserWithUserName.getOneRow(userID);
				if (user == null) {
					MigrateNewUserAccounts.execute(userID, newAccId, mailServer, mailFile, Integer.parseInt(userState), getOrgId(userDoc));
				} else {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateUser", 143, 0, 
								userID + " already exists in admin table, not migrated.");				
					}					
				}
					
				
				// The document is removed whether or not a row was inserted, so a user who already
				// existed also loses the NSF copy. The force flag true deletes it even if the
				// document was changed after it was read.
				userDoc.removePermanently(true);
				ContentStore.recycleDominoObject(userDoc);
			} else {
				// Reached when no User document carries oldAccId, including when the search found
				// none at all; nothing is written or removed.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateUser", 150, 0, 
							"No user documents found to migrate for " + userID + " without accountID " + oldAccId);				
				}
				
			}
			
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateUser", 155, 0, 
						"Unable to migrate NSF admin device record for user " + userID + "." , ex);
			}
			// Rethrown after logging so the caller sees the failure; because removal is the last
			// step, a failure before it leaves the NSF document in place.
			throw ex;
		}
	}
	
	/**
	 * Migrates one device of a user: finds the Device document for userID and deviceID whose
	 * accountID matches oldAccId, replaces any existing device rows for that pair with a full
	 * record under newAccId, applies the stored dates through separate updates and removes the
	 * document. Returns true whenever it returns normally, also when no document matched; every
	 * failure is logged and rethrown.
	 */
	public boolean migrateDevice(String userID, long newAccId, long oldAccId, String deviceID) throws Exception {
		boolean rc = true;
		
		try {
			if (!init) {
				initialize();
			}
			Document deviceDoc = null;
			ContentStore cs = new ContentStore();
			
			//find the device doc in the NSF that belongs to the old accountID
			DocumentCollection dc = NsfUtils.search(ltDB, "username" 
					+ " = \"" + userID + "\" & " + "Form" + " = \"" + "Device" 
					+ "\" & " + "deviceid" + " = \"" + deviceID + "\"");
			// Same countdown search as migrateUser: each pass takes the first document, drops it
			// from the collection and stops on the one whose accountID equals oldAccId; after the
			// loop deviceDoc is non-null only for that match.
			for (int nsfMatches = dc.getCount(); nsfMatches > 0; nsfMatches--) {
				deviceDoc = dc.getFirstDocument();
				ContentStore.addDominoObject(deviceDoc);
				dc.deleteDocument(deviceDoc);
				String accountID = cs.getFieldAsString(deviceDoc, "accountID");
				if (accountID != null && !accountID.isEmpty()) {
					if (oldAccId == Long.parseLong(accountID)) {
						break;
					}
				}
				
				ContentStore.recycleDominoObject(deviceDoc);
				deviceDoc = null;
			}
			ContentStore.recycleDominoObject(dc);
			
			if (deviceDoc != null) {
				SelectDeviceWithUserNameandDeviceId.ResultRow[] devices = 
						SelectDeviceWithUserNameandDeviceId.getArray(userID, deviceID);
				// Existing rows for the same user and device are deleted first, so the insert
				// below replaces them rather than adding a second row for the pair.
				if(devices.length > 0) {
					DeleteDeviceWithDeviceIdandUsername.execute(userID, deviceID);
				}
				// Arguments are positional and must follow the parameter order of
				// MigrateDeviceRecord. String fields go through getStringValue, so a missing or
				// blank item becomes the given default; a blank banned item is stored as 0 and a
				// blank secPolicyLevel as 1. The calculate and get helpers catch their own errors
				// and fall back to 0, an empty string or 8, while getDeletionState, getOrgId and
				// getStringValue can throw and abort the device migration.
				MigrateDeviceRecord.execute(
						newAccId,
						cs.getFieldAsInteger(deviceDoc, "appFlags"),
						cs.getFieldAsInteger(deviceDoc, "appFlagsFailed"),
						String.valueOf(cs.getFieldAsInteger(deviceDoc, "approvalFlag")), 
						getStringValue(deviceDoc, "approverID", cs, ""),
						/////// common device profile ///////						
						getStringValue(deviceDoc, "asLimited", cs, ""),
						getStringValue(deviceDoc, "autoAppWipe", cs, ""),
						getStringValue(deviceDoc, "banned" , cs, "0"),		
						getStringValue(deviceDoc, "devCSCEncrypt", cs, ""),
						getStringValue(deviceDoc, "devCencryption", cs, ""),
						getStringValue(deviceDoc, "devCerrCode", cs, "0"),
						getStringValue(deviceDoc, "devCinactivity", cs, ""),
						getStringValue(deviceDoc, "devCinactivityV", cs, ""),
						getStringValue(deviceDoc, "devCpwEnable", cs, ""),
						getStringValue(deviceDoc, "devCpwLen", cs, ""),
						getStringValue(deviceDoc, "devCpwLenV", cs, ""),
						getStringValue(deviceDoc, "devCpwStrenV", cs, ""),
						getStringValue(deviceDoc, "devCpwStren", cs, ""),
						getStringValue(deviceDoc,"devCwipeLocal", cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.APPROVALENABLED[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.APPROVALNUMBER[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.StorageCardEncryptAction[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.StorageCardEncrypt[0], cs, "0"),
						getStringValue(deviceDoc,DevProfileConstants.EncryptDevice[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.BanCamera[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.BanCameraAction[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.BanUnsecure[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.BanUnsecureAction[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.EncryptOtherDevice[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.MaxInactivityTimeout[0], cs, ""),
						
						getStringValue(deviceDoc,DevProfileConstants.MaxAttachSize[0], cs, ""),						
						getStringValue(deviceDoc,DevProfileConstants.DevPasswordAction[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWComplex[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWComplexCount[0], cs, ""),		
						getStringValue(deviceDoc,DevProfileConstants.PWConsecNumbers[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.EnableDevPassword[0], cs, "0"),
						getStringValue(deviceDoc,DevProfileConstants.PWExpireDays[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWHistory[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.MaxInactivityToAction[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PasswordLength[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWMaxRepeatChar[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWUseAlphanumeric[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PWUseUpperLower[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PasswordStrength[0], cs, ""),
						getStringValue(deviceDoc,DevProfileConstants.PasswordStrengthAction[0], cs, ""),				
						getStringValue(deviceDoc,DevProfileConstants.EnableLocalWipe[0], cs, "0"),
						getStringValue(deviceDoc,DevProfileConstants.LocalWipePwCount[0], cs, ""),						
						
						//////// non-device profile stuff ////
						getStringValue(deviceDoc,"device_level", cs, ""),								
						getStringValue(deviceDoc,"device_provider", cs, ""),							
						getStringValue(deviceDoc,"device_type", cs, ""),
						deviceID, 
						cs.getFieldAsInteger(deviceDoc, "failedReasonCode"), 
						getStringValue(deviceDoc, "notificationType", cs, "0"),
						getStringValue(deviceDoc, "secPolicyLevel", cs, "1"), 
						getStringValue(deviceDoc,"securityPending", cs, ""),								
						getStringValue(deviceDoc,"smsAddress", cs, ""),
						userID,
						getStringValue(deviceDoc, "wipeSupported", cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ExtDomain[0], cs, ""), 
						getStringValue(deviceDoc, "extEmailSupported", cs, ""),
						calculatePolicyCompliance(deviceDoc),
						getAccessStatus(deviceDoc),
						getWipeOptions(deviceDoc),
						getWipeStatus(deviceDoc),
						getStringValue(deviceDoc, "devCdeviceEncrypted", cs, "0"),
						getStringValue(deviceDoc, "devCcomplexPwSupport", cs, "0"),
						getStringValue(deviceDoc, "devCdeviceEncryptionSupport", cs, "0"),
						getStringValue(deviceDoc, "devCBanCameraSupport", cs, "0"),
						getStringValue(deviceDoc, "devPAppLevelPw", cs, "0"),
						getStringValue(deviceDoc, "devPdisableLocalPwStorage", cs, "0"),
						getStringValue(deviceDoc, "devPdisableCopyToClipboard", cs, "0"),
						getStringValue(deviceDoc, "devPdisableExportAttachments", cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplPwSupported[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPWTO[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplWipe[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplWipeCount[0], cs, "0"),
						getDeletionState(deviceDoc),
						getOrgId(deviceDoc),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPasswordStrength[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPasswordLength[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPWHistory[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPWExpireDays[0], cs, "0"),
						getStringValue(deviceDoc, DevProfileConstants.ApplLevelPWComplex[0], cs, "0"),
						getStringValue(deviceDoc, "email_internet", cs, ""));
				
				//
				// Migrate the time based values
				//
				Date sync_time = cs.getFieldAsDate(deviceDoc,"lastSyncTime", false);
				// Date fields are applied after the insert by separate updates, each only when the
				// item holds a date after the epoch; a missing date leaves whatever the insert
				// stored.
				long lastsync_time = 0;
				if(sync_time != null)
					lastsync_time = sync_time.getTime();			
				
				if (lastsync_time > 0)
					UpdateDeviceWithSyncTime.execute(
							lastsync_time,
							deviceID,
							userID);
				
                // Registration time goes through a UTC string instead of raw milliseconds:
                // DominoUtil formats it and Timestamp.valueOf parses it, which throws
                // IllegalArgumentException unless the string has the yyyy-mm-dd hh:mm:ss form;
                // that exception reaches the outer catch and aborts the device.
                Date registration_time = cs.getFieldAsDate(deviceDoc, "registration_time", false);
                long reg_time = 0;
				if (registration_time != null) reg_time = registration_time.getTime();         			
				if (reg_time > 0){
					String UTCDateTime = DominoUtil.getUTCDateTime(reg_time);
					Timestamp ts = Timestamp.valueOf(UTCDateTime);
					UpdateDeviceWithRegTime.execute(
							ts,
							deviceID,
							userID);
				}
					
				// Approval flag and approver are written again together with the approval time, so
				// these columns are set from the document twice, once by the insert and once here.
				Date approvalDate = cs.getFieldAsDate(deviceDoc,"approvalDate", false);
				long approvalTime = 0;
				if (approvalDate != null) approvalTime = approvalDate.getTime();							
				if (approvalTime > 0)
					UpdateDeviceWithApprovalInfo.execute(
							String.valueOf(cs.getFieldAsInteger(deviceDoc, "approvalFlag")), 
							getStringValue(deviceDoc, "approverID", cs, ""),
							approvalTime, 
							deviceID, 
							userID);
					
				// Wipe confirmation and wipe request times follow the same rule: an update only
				// when the item holds a positive time.
				Date confirmDate = cs.getFieldAsDate(deviceDoc,"wipeConfirmed", false);
				long confirmTime = 0;					
				if (confirmDate != null) confirmTime = confirmDate.getTime();
				if (confirmTime > 0)
					UpdateDeviceWithWipeConfirmed.execute(
							confirmTime,
							deviceID,
							userID);
					
					
				Date wipeDate = cs.getFieldAsDate(deviceDoc,"wipeRequested", false);					
				long wipeTime = 0;
				if (wipeDate != null) wipeTime = wipeDate.getTime();
				if (wipeTime > 0)
					UpdateDeviceWithWipeRequested.execute(
							wipeTime,
							deviceID,
							userID);					
				
				// The NSF document is removed only after the insert and every update succeeded, so
				// a failure in any of them leaves it in the NSF.
				deviceDoc.removePermanently(true);
				ContentStore.recycleDominoObject(deviceDoc);
			} else {
				// Reached when no Device document for the user and device carries oldAccId; the
				// enterprise table is not touched and true is still returned.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateDevice", 377, 0, 
							"No device record found for user " + userID + " and device " + deviceID 
							+ " account " + oldAccId );				
				}
				
			}
			
		} catch (Exception eaa) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "migrateDevice", 383, 0, 
						"Unable to migrate NSF admin device record for user " + userID + " and device " + deviceID + "." , eaa);
			}
			rc = false;
			throw eaa;
		}
		
		return rc;
	}
	
	/**
	 * Determine the deletion state of a migrated device:
	 * 	1 if not associated with an account (accountID is blank or = 0),
	 * 	0 if associated with an account but without security records for the user and device,
	 * 	2 otherwise
	 */
	
	private int getDeletionState(Document deviceDoc) throws NotesException, CAException, PersistenceException {
		// Starts at 2 and lowers it. The device ID and user name come from the document itself,
		// not from the migrate parameters. Example: accountID 42 with no security records for the
		// pair gives 0, while accountID 0 gives 1 without any query. Persistence errors from the
		// lookup propagate to migrateDevice, which rethrows them.
		int deletion_state = 2;
		ContentStore cs = new ContentStore();
		String deviceId = deviceDoc.getItemValueString("deviceid");
		String username = deviceDoc.getItemValueString("username");
		
		String accountID = cs.getFieldAsString(deviceDoc, "accountID");
		// Only the exact string 0 counts as no account; a value such as 00 goes on to the security
		// lookup.
		if (null==accountID || accountID.isEmpty() || "0".equals(accountID)) {
			deletion_state = 1;
		} else {
			SelectSecurityRecordsForUserDevice.ResultRow[] secRecds = SelectSecurityRecordsForUserDevice.getArray(username, deviceId);
			if(secRecds.length == 0) {
				deletion_state = 0;				
			}
		}
		
		return deletion_state;
	}
	
	/**
	 * get the Organizational Hiearchy ID from the document
	 * if does not have an associated organization the id will be 0
	 * @param doc
	 * @return orgId long
	 * @throws NotesException
	 */
	private long getOrgId(Document doc) throws NotesException {
		
		// A non-numeric orgID makes Long.parseLong throw NumberFormatException, which this method
		// does not catch; in migrateUser and migrateDevice it ends up in the outer catch and is
		// rethrown.
		String organizationId = doc.getItemValueString("orgID");
		if(null!=organizationId && !organizationId.isEmpty())
			return Long.parseLong(organizationId);
		else
			return 0l;
	}
	
	
	/**
	 * Helper method to calculate policy compliance
	 * @param deviceDoc
	 * @return
	 */
	private  int calculatePolicyCompliance(Document deviceDoc) 
	{
		// Fills a DeviceDBDetails with the admin policy items and the device-reported items and
		// lets DominoUtil.getSecurityPolicy compute the compliance code, which is parsed as an
		// int. Only non-null values are copied, so absent items keep the DeviceDBDetails defaults,
		// while empty strings are passed on unchanged. Any exception, including a non-numeric
		// result, is logged and 0 is returned.
		int status=0;
		DeviceDBDetails details;
		try
		{	
			details = new DeviceDBDetails();
			ContentStore cs = new ContentStore();
			String value;
			
			// The value is assigned inside the condition and reused in the body; the same pattern
			// repeats for each item below.
			if(null!=(value = cs.getFieldAsString(deviceDoc, DevProfileConstants.EnablePW_Keys[0])) )
			{//admin
				details.setDevppwenable(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, DevProfileConstants.SCE_Keys[0])) )
			{//admin
				details.setDevpscencrypt(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, DevProfileConstants.BanCamera[0])) )
			{//admin
				details.setDevPbanCamera(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "devCpwEnable")) )
			{
				details.setDevcpwenable(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "devCSCEncrypt")) )
			{
				details.setDevcscencrypt(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "devCerrCode")) )
			{
				details.setDevcerrcode(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "devCpwStren")) )
			{
				details.setDevcpwstren(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "devCinactivity")) )
			{
				details.setDevcinactivity(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, DevProfileConstants.EncryptOtherDevice[0])) )
			{//encryptotherdevice
				details.setDevPencryption(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "securityPending")) )
			{
				details.setSecuritypending(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "secPolicyLevel")) )
			{
				details.setSecpolicylevel(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "asLimited")) )
			{
				details.setAslimited(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, "extEmailSupported")) )
			{	
				details.setExtEmailSupported(value);
			}
			if(null!=(value = cs.getFieldAsString(deviceDoc, DevProfileConstants.ExtDomain[0])) )
			{	
				details.setDevPExternalDomain(value);
			}
			// Integer.parseInt throws on a null or non-numeric policy string, and the catch below
			// turns that into the fallback 0.
			status = Integer.parseInt(DominoUtil.getSecurityPolicy(details));
		}
		catch(Exception ne)
		{
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "calculatePolicyCompliance", 
						540, 0, 
						"Error calcualating security policy compliance information for user , deviceID ",ne);			
			}
		}
		return status;
	}
	
	/**
	 * Helper method to calculate access status.
	 * 
	 * @param deviceDoc
	 * @return
	 */
	private  int getAccessStatus(Document deviceDoc) 
	{
		// Computes the access status from the wipe request time and the banned flag only. A null
		// or empty result from DominoUtil leaves the status at 0, as does any exception.
		int status = 0;
		
		DeviceDBDetails details;
		try {
			details = new DeviceDBDetails();
			ContentStore cs = new ContentStore();
			Date timeWipeRequested = cs.getFieldAsDate(deviceDoc, "wipeRequested");
			if (null != timeWipeRequested) {
				// The request time is passed as a millisecond count in decimal text; a date one
				// second after the epoch gives 1000.
				details.setWiperequested(Long.toString(timeWipeRequested.getTime()));
			}
			String banned = cs.getFieldAsString(deviceDoc, "banned");
			// Null and blank both become 0, so DominoUtil receives a non-empty banned value.
			if (null==banned) {
				banned="0";
			}
			else if(banned.isEmpty()) {
				banned="0";
			}
			details.setBanned(banned);
			String access_status = DominoUtil.getAccessStatus(details);
			if (access_status != null && !access_status.isEmpty()) {
				status = Integer.parseInt(access_status);
			}
		}
		catch (Exception ex) 
		{
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "getAccessStatus", 
						579, 0, 
						"Error calculating access status for user , deviceID ",ex);			
			}
		}
		return status;
	}
	
	/** Helper method to calculate wipe status.
	 * 
	 * @param deviceDoc
	 * @return
	 */
	private  String getWipeStatus(Document deviceDoc) 
	{
		// Computes the wipe status string from the wipe request and confirm times, banned,
		// wipeSupported and both application flag sets. It starts at 8 and keeps it when
		// DominoUtil returns null or empty or when any step throws, so the caller always gets a
		// non-null status.
		String status = "8";
		
		DeviceDBDetails details;
		try {
			details = new DeviceDBDetails();
			ContentStore cs = new ContentStore();
			Date timeWipeRequested = cs.getFieldAsDate(deviceDoc, "wipeRequested");
			if (null != timeWipeRequested) {
				details.setWiperequested(Long.toString(timeWipeRequested.getTime()));
			}
			Date timeWipeConfirmed = cs.getFieldAsDate(deviceDoc, "wipeConfirmed");
			if (null != timeWipeConfirmed) {
				details.setWipeconfirmed(Long.toString(timeWipeConfirmed.getTime()));
			}
			
			String banned = cs.getFieldAsString(deviceDoc, "banned");
			if (null==banned) {
				banned="0";
			}
			else if(banned.isEmpty()) {
				banned="0";
			}
			details.setBanned(banned);

			// Blank or missing wipeSupported is passed as 0, the same default migrateDevice uses
			// for its own wipeSupported column.
			String wipeSupport = cs.getFieldAsString(deviceDoc, "wipeSupported");
			if (null==wipeSupport) {
				wipeSupport="0";
			}
			else if(wipeSupport.isEmpty()) {
				wipeSupport="0";
			}
			details.setWipesupported(wipeSupport);
			
			// Integer flags are turned back into decimal text because DeviceDBDetails takes
			// strings.
			int appFlags = cs.getFieldAsInteger(deviceDoc, "appFlags");
			details.setAppflags(Integer.toString(appFlags));
			
			int appFlagsFailed = cs.getFieldAsInteger(deviceDoc, "appFlagsFailed");
			details.setAppflagsfailed(Integer.toString(appFlagsFailed));
			
			String wipe_status = DominoUtil.getWipeStatus(details);
			if (wipe_status != null && !wipe_status.isEmpty()) {
				status = wipe_status;
			}
		}
		catch (Exception ex) 
		{
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "getWipeStatus", 
						635, 0, 
						"Error caculating wipe status for user , deviceID ",ex);			
			}
		}
		return status;
	}
	
	/** Helper method to calculate wipe options.
	 * 
	 * @param deviceDoc
	 * @return
	 */
	private  String getWipeOptions(Document deviceDoc) 
	{
		// Derives the wipe options from autoAppWipe, wipeSupported and appFlags, with blank or
		// missing text items passed as 0. A null result or any exception yields an empty string,
		// never null.
		String wipeOptions = "";
		
		DeviceDBDetails details;
		try {
			details = new DeviceDBDetails();
			ContentStore cs = new ContentStore();
					
			String autoWipe = cs.getFieldAsString(deviceDoc, "autoAppWipe");
			if (null==autoWipe) {
				autoWipe="0";
			}
			else if(autoWipe.isEmpty()) {
				autoWipe="0";
			}
			details.setAutoAppWipe(autoWipe);

			String wipeSupport = cs.getFieldAsString(deviceDoc, "wipeSupported");
			if (null==wipeSupport) {
				wipeSupport="0";
			}
			else if(wipeSupport.isEmpty()) {
				wipeSupport="0";
			}
			details.setWipesupported(wipeSupport);
			
			int appFlags = cs.getFieldAsInteger(deviceDoc, "appFlags");
			details.setAppflags(Integer.toString(appFlags));
			
			wipeOptions = DominoUtil.getWipeOptions(details);
			if (wipeOptions == null) {
				wipeOptions="";
			}
		}
		catch (Exception ex) 
		{
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "getWipeOptions", 
						682, 0, 
						"Error calculating wipe options for user , deviceID ",ex);			
			}
		}
		return wipeOptions;
	}
	
	/**
	 * Helper method to get the string value of a field from the cs given the doc and fieldname, if null/blank
	 * then the default value is set
	 * @param doc
	 * @param fieldName
	 * @param cs
	 * @param defaultValue
	 * @return
	 * @throws CAException 
	 */
	private String getStringValue(Document doc, String fieldName,ContentStore cs,String defaultValue) throws CAException
	{
		// Example: an empty secPolicyLevel with default 1 returns 1, while a single space is not
		// empty and is returned as it is. A CAException is logged at FINE and rethrown, so callers
		// such as migrateDevice and MigrateApprovedApplications decide what a failed read means.
		String value = null;
		try
		{
			if(null==(value = cs.getFieldAsString(doc, fieldName)) || value.isEmpty())
				value = defaultValue;
		}
		catch(CAException ca)
		{
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "getStringValue", 
						714, 0, 
						"Unable to get field " + fieldName);
			}
			throw ca;
		}
		
		return value;
	}
	
	/**
	 * Removes all remaining user and device documents from the NSF
	 *
	 */
	public void deleteRemaining() {
		// Force-removes every User and Device document still in the NSF, which are those that no
		// migrateUser or migrateDevice call matched and removed. Errors are logged at SEVERE and
		// not rethrown; an error while removing User documents skips the Device search.
		try {
			if (!init) {
				initialize();
			}
			DocumentCollection dc = NsfUtils.search(ltDB, "Form" + " = \"" + "User" + "\"");
			dc.removeAll(true);
			ContentStore.recycleDominoObject(dc);
			
			dc = NsfUtils.search(ltDB, "Form" + " = \"" + "Device" + "\"");
			dc.removeAll(true);
			ContentStore.recycleDominoObject(dc);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "deleteRemaining", 
						742, 0, 
						"Some LotusTraveler.nsf user or device documents not cleaned up during migration", ex);				
			}
		}
		
	}
	
	/**
	 * With dbOnly true only the NSF handle is recycled and the thread's dispatch data is kept;
	 * with false the whole dispatch thread data is destroyed. Errors are logged and not rethrown,
	 * and init is cleared in every case so the next migration call opens the NSF again.
	 */
	public void cleanup(boolean dbOnly) {
		try {
			if (dbOnly) {
				// dtData is null when initialize never ran, so there is nothing to recycle.
				if (null != dtData) {
					dtData.recycleDatabase("", "LotusTraveler.nsf");
				}
			} else {
				Dispatch.destroyDispatchThreadData();
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "cleanup", 
						764, 0, 
						"Error on cleanup", ex);				
			}
		}
		init = false;
	}
	
	/**
	 * Reports whether at least one PolicyTraveler document exists. It does not call initialize, so
	 * ltDB must already be open from an earlier migration call on this instance.
	 */
	public boolean nsfSettingsAvailable() throws NotesException {
		DocumentCollection settingsDC = NsfUtils.search(ltDB, "Form" + " = \"" + "PolicyTraveler" + "\"");
		if (settingsDC.getCount() == 0) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "nsfSettingsAvailable", 
						781, 0, 
						"No Default Settings document available to migrate from LotusTraveler.nsf");				
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the NSF default settings into the enterprise database once. Otherwise it takes the
	 * first PolicyTraveler document, converts its items to Properties, overlays them with fixed
	 * defaults onto the system default settings map, inserts the map and removes the document.
	 * Returns true only when the insert and removal both ran; any exception is logged and gives
	 * false, and a failure before removal leaves the document in the NSF.
	 */
	public boolean MigrateDefaultSettings() {
		boolean rc = false;
		try {
			if (!init) {
				initialize();
			}
			
			List<SelectDefaultSettingsObj.ResultRow> results = SelectDefaultSettingsObj.getArrayList();
			// A non-empty result means the enterprise table already holds default settings, so the
			// NSF document is left alone and false is returned.
			if ( (null!=results) && (!results.isEmpty()) ) 
			{
				if(XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
							809, 0, 
							"Default Settings object already exists in the enterprise database, "
							+ "will skip migration of the Default Settings object from the local server.");
				}
			} else 
			{
				// No PolicyTraveler document means nothing to migrate; rc stays false.
				DocumentCollection settingsDC = NsfUtils.search(ltDB, "Form" + " = \"" + "PolicyTraveler" + "\"");
				if (settingsDC.getCount() == 0) 
				{
					if(XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
								819, 0, "No NSF Default Settings document to migrate");
					}
				} else {
					Properties prop = new Properties();
					// Only the first matching document is used; any further PolicyTraveler
					// documents stay in the NSF.
					Document defaultSettingsDoc = settingsDC.getFirstDocument();
					ContentStore.addDominoObject(defaultSettingsDoc);
					
					//a document without the app-level password item is recomputed with its form
					if (!defaultSettingsDoc.hasItem(DevProfileConstants.ApplLevelPW_Keys[3])) {
				        // Running the form's formulas fills in items the form defines but the
				        // stored document lacks, before convertDocToProp reads the item list. The
				        // document is not saved here.
				        defaultSettingsDoc.computeWithForm(false, false);							
						// Grants the [Administrator] role to the matching ACL entries. The next
						// entry is fetched before the current one is recycled, so the walk never
						// continues from a recycled handle.
						final ACL acl = ltDB.getACL();
						ACLEntry aclEntry = acl.getFirstEntry();
						while (aclEntry != null) {
							//person (1) or person group (4) entries with manager access (6)
							if ((aclEntry.getUserType()==ACLEntry.TYPE_PERSON || aclEntry.getUserType()==ACLEntry.TYPE_PERSON_GROUP)
									&& aclEntry.getLevel() == ACL.LEVEL_MANAGER) {
									aclEntry.enableRole("[Administrator]");
									// The ACL is saved after each granted role, so roles granted
									// before a later failure are kept.
									acl.save();
							}
							ACLEntry temp = aclEntry;
							aclEntry = acl.getNextEntry();
							ContentStore.recycleDominoObject(temp);
						}
						ContentStore.recycleDominoObject(acl);
					}
					
					//convert the policy fields into a Properties object
					convertDocToProp(defaultSettingsDoc, prop);
					
					// When enabled, the email, events and notes limits from the configuration
					// replace the document values in prop; they reach adminSettings through the
					// devP limit entries further down. A ClassCastException while reading them is
					// logged, and any limit not yet replaced keeps its document value.
					if (Configuration.NTS_USER_LIMITS_MIGRATE.getBoolean()) {
						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
									857, 0, "Migrate user limits");
						}
						try {
							prop.put("devPEmailFLimit", String.valueOf(Configuration.NTS_USER_EMAIL_LIMIT.getInt()));
							prop.put("devPcalPLimit", String.valueOf(Configuration.NTS_USER_EVENTS_LIMIT.getInt()));
							prop.put("devPJournalLimit", String.valueOf(Configuration.NTS_USER_NOTES_LIMIT.getInt()));
						} catch (ClassCastException ex) {
							if(XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
										866, 0, "Unable to migrate user limit settings", ex);
							}
						}
					}
					
                    //now let's set the global default settings
					DefaultSettingDBObj settingsObj = new DefaultSettingDBObj();
		    		// Each put below overwrites one key of this map with the document value or a
		    		// fixed default; keys not written keep the values the map already had.
		    		Map<String,Object> adminSettings = settingsObj.getSystemDefaultSettings();
		    		
		    		//we want to populate the enterprise database with default settings from the NSF
		    		//if properties are not available use the defaults..             		
		    		int applWipeCount = convertToInt(
		    				prop.getProperty(DevProfileConstants.ApplWipeCount_Keys[3], "7"), 
		    				7);
					
				
					// Global Device default settings..
					adminSettings.put( DevProfileConstants.BanUnsecure_Keys[3], 
		    				prop.getProperty(DevProfileConstants.BanUnsecure_Keys[3], "0"));
					
					// Every entry follows one pattern: prop.getProperty supplies the document
					// value or the string default, entries wrapped in convertToInt are stored as
					// Integer and the others stay String, so the insert receives mixed value
					// types.
					adminSettings.put( DevProfileConstants.BanUnsecureAction_Keys[3], 
		    				prop.getProperty(DevProfileConstants.BanUnsecureAction_Keys[3], "3"));

					// Example: an inactivity value of 45 stores 45, a missing one stores 30 from
					// the default string, and a blank or non-numeric one also falls back to 30
					// through convertToInt.
					adminSettings.put( DevProfileConstants.Inactivity_Keys[3], 
		    				convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[3], "30"), 30));
					
					adminSettings.put( DevProfileConstants.EnablePWAction_Keys[3], 
		    				prop.getProperty(DevProfileConstants.EnablePWAction_Keys[3], "1"));
					
					adminSettings.put( DevProfileConstants.EnablePW_Keys[3], 
		    				prop.getProperty(DevProfileConstants.EnablePW_Keys[3], "0"));
					
					adminSettings.put( DevProfileConstants.PWLength_Keys[3], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[3], "4"), 4));
					
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[3], 
		    				prop.getProperty(DevProfileConstants.EnableWipe_Keys[3], "0"));
				
					adminSettings.put( DevProfileConstants.ExtDomain_Keys[3], 
		    				prop.getProperty(DevProfileConstants.ExtDomain_Keys[3], "0"));
					
					adminSettings.put( DevProfileConstants.ExtDomainMsg_Keys[3], 
		    				prop.getProperty(DevProfileConstants.ExtDomainMsg_Keys[3], ""));
					
					adminSettings.put( DevProfileConstants.ExtDomainValidation_Keys[3], 
		    				prop.getProperty(DevProfileConstants.ExtDomainValidation_Keys[3], "0"));
					
					adminSettings.put( DevProfileConstants.WipeCount_Keys[3], 
		    				convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[3], "7"), 7));		
					
					adminSettings.put( DevProfileConstants.BanCamera_Keys[2], 
		    				prop.getProperty(DevProfileConstants.BanCamera_Keys[2], "0"));
		    		
					adminSettings.put( DevProfileConstants.BanCameraAction_Keys[2], 
		    				prop.getProperty(DevProfileConstants.BanCameraAction_Keys[2], "3"));
				    		
					adminSettings.put( DevProfileConstants.BanUnsecure_Keys[2], 
		    				prop.getProperty(DevProfileConstants.BanUnsecure_Keys[2], "0"));
		    		
					adminSettings.put( DevProfileConstants.BanUnsecureAction_Keys[2], 
		    				prop.getProperty(DevProfileConstants.BanUnsecureAction_Keys[2], "3"));
				    		
					adminSettings.put( DevProfileConstants.EncryptDevice_Keys[2], 
		    				prop.getProperty(DevProfileConstants.EncryptDevice_Keys[2], "0"));
				    		
					adminSettings.put( DevProfileConstants.Inactivity_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[2], "30"), 30));
					    		
					adminSettings.put( DevProfileConstants.EnablePWAction_Keys[2], 
		    				prop.getProperty(DevProfileConstants.EnablePWAction_Keys[2], "3"));
				    		
					adminSettings.put( DevProfileConstants.PWComplex_Keys[2], 
		    				prop.getProperty(DevProfileConstants.PWComplex_Keys[2], "0"));
				    		
					adminSettings.put( DevProfileConstants.PWComplexCount_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWComplexCount_Keys[2], "0"), 0));
				    		
					adminSettings.put( DevProfileConstants.EnablePW_Keys[2], 
		    				prop.getProperty(DevProfileConstants.EnablePW_Keys[2], "0"));
				    		
					adminSettings.put( DevProfileConstants.PWExpire_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWExpire_Keys[2], "90"), 90));
				    		
					adminSettings.put( DevProfileConstants.PWHistory_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWHistory_Keys[2], "0"), 0));
				    		
					adminSettings.put( DevProfileConstants.PWLength_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[2], "4"), 4));
				    		
					adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[2], 
		    				prop.getProperty(DevProfileConstants.PWAlphanumeric_Keys[2], "0"));

					adminSettings.put( DevProfileConstants.ApplsToSync[0], 
		    				prop.getProperty(DevProfileConstants.ApplsToSync[0], "1:2:3:4:5"));
				    		
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[2], 
		    				prop.getProperty(DevProfileConstants.EnableWipe_Keys[2], "0"));
				    		
					adminSettings.put( DevProfileConstants.WipeCount_Keys[2], 
		    				convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[2], "7"), 7));
				    		
					adminSettings.put( DevProfileConstants.EnableAttachments[0], 
		    				prop.getProperty(DevProfileConstants.EnableAttachments[0], "1"));
				    		
					adminSettings.put( DevProfileConstants.DeviceAttachSize[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.DeviceAttachSize[0], "500"), 500));
				    		
					adminSettings.put( DevProfileConstants.BanUnsecure_Keys[0], 
		    				prop.getProperty(DevProfileConstants.BanUnsecure_Keys[0], "0"));
				    		
					adminSettings.put( DevProfileConstants.BanUnsecureAction_Keys[0], 
		    				prop.getProperty(DevProfileConstants.BanUnsecureAction_Keys[0], "3"));
				    		
					//a truncation size of 5000 is replaced by 100000
					String truncSize = prop.getProperty(DevProfileConstants.TruncationSize[0], "100000");
					// Blank also maps to 100000, and the result is stored as an Integer; any other
					// numeric value is kept, so 20000 stays 20000.
					if (null==truncSize || truncSize.isEmpty() || truncSize.equals("5000")) {
						truncSize = "100000";
					}
					adminSettings.put( DevProfileConstants.TruncationSize[0], 
							convertToInt(truncSize, 100000));
				    		
					adminSettings.put( DevProfileConstants.EnableTrunc[0], 
		    				prop.getProperty(DevProfileConstants.EnableTrunc[0], "0"));
				    		
					adminSettings.put( DevProfileConstants.CalFilterFutureDays[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.CalFilterFutureDays[0], "90"), 90));
					    		
					adminSettings.put( DevProfileConstants.EnableCalFuture[0], 
		    				prop.getProperty(DevProfileConstants.EnableCalFuture[0], "1"));
					
					adminSettings.put( DevProfileConstants.EmailFilter[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.EmailFilter[0], "5"), 5));
					    		
					adminSettings.put( DevProfileConstants.CalFilterPrevDays[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.CalFilterPrevDays[0], "7"), 7));
					    		
					adminSettings.put( DevProfileConstants.EnableCalPrevious[0], 
		    				prop.getProperty(DevProfileConstants.EnableCalPrevious[0], "1"));
					    		
					adminSettings.put( DevProfileConstants.EnableEmailFilter[0], 
		    				prop.getProperty(DevProfileConstants.EnableEmailFilter[0], "1"));
					    		
					adminSettings.put( DevProfileConstants.EmailPriorityFilter[0], 
		    				prop.getProperty(DevProfileConstants.EmailPriorityFilter[0], "1"));
					    		
					adminSettings.put( DevProfileConstants.Inactivity_Keys[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[0], "30"), 30));
					    		
					adminSettings.put( DevProfileConstants.NotesFilter[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.NotesFilter[0], "7"), 7));
					
					adminSettings.put( DevProfileConstants.EnableNotesFilter[0], 
		    				prop.getProperty(DevProfileConstants.EnableNotesFilter[0], "1"));
				    		
					adminSettings.put( DevProfileConstants.DeviceLoggingLevel[0], 
		    				prop.getProperty(DevProfileConstants.DeviceLoggingLevel[0], "1"));
				    		
					adminSettings.put( DevProfileConstants.DeviceLogFileSize[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.DeviceLogFileSize[0], "2000"), 2000));
					    		
					adminSettings.put( DevProfileConstants.DeviceMailAlwaysBccMyself[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.DeviceMailAlwaysBccMyself[0], "0"), 0));
					    		
					adminSettings.put( DevProfileConstants.MaxAttachSize[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.MaxAttachSize[0], "4000"), 4000));
					   
					adminSettings.put( DevProfileConstants.EnablePWAction_Keys[0], 
		    				prop.getProperty(DevProfileConstants.EnablePWAction_Keys[0], "1"));
				    		
					adminSettings.put( DevProfileConstants.EnablePW_Keys[0], 
		    				prop.getProperty(DevProfileConstants.EnablePW_Keys[0], "0"));
					
					adminSettings.put( DevProfileConstants.MaxInactivityToAction[0], 
		    				prop.getProperty(DevProfileConstants.MaxInactivityToAction[0], "1"));
					
					adminSettings.put( DevProfileConstants.EncryptOtherDevice_Keys[4], 
		    				prop.getProperty(DevProfileConstants.EncryptOtherDevice_Keys[4], "0"));					
					
					adminSettings.put("devPpwStren", 
		    				prop.getProperty("devPpwStren", "2"));

					adminSettings.put( DevProfileConstants.PasswordStrengthAction[0], 
		    				prop.getProperty(DevProfileConstants.PasswordStrengthAction[0], "1"));
					
					adminSettings.put( DevProfileConstants.PWStrength_Keys[0], 
		    				prop.getProperty(DevProfileConstants.PWStrength_Keys[0], "1"));
									
					adminSettings.put( DevProfileConstants.BanUnsecure_Keys[1], 
		    				prop.getProperty(DevProfileConstants.BanUnsecure_Keys[1], "0"));			    		
					
					adminSettings.put( DevProfileConstants.BanUnsecureAction_Keys[1], 
		    				prop.getProperty(DevProfileConstants.BanUnsecureAction_Keys[1], "3"));
				    		
					adminSettings.put( DevProfileConstants.Inactivity_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[1], "30"), 30));
					    		
					adminSettings.put( DevProfileConstants.EnablePWAction_Keys[1], 
		    				prop.getProperty(DevProfileConstants.EnablePWAction_Keys[1], "1"));
					
					adminSettings.put( DevProfileConstants.PWConsec_Keys[1], 
		    				prop.getProperty(DevProfileConstants.PWConsec_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.EnablePW_Keys[1], 
		    				prop.getProperty(DevProfileConstants.EnablePW_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.PWExpire_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWExpire_Keys[1], "0"), 0));
					
					adminSettings.put( DevProfileConstants.PWHistory_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWHistory_Keys[1], "0"), 0));
					
					adminSettings.put( DevProfileConstants.PWLength_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[1], "4"), 4));
					
					adminSettings.put( DevProfileConstants.PWRepeatChar_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PWRepeatChar_Keys[1], "0"), 0));
					
					adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[1], 
		    				prop.getProperty(DevProfileConstants.PWAlphanumeric_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.PWUpperLower_Keys[1], 
		    				prop.getProperty(DevProfileConstants.PWUpperLower_Keys[1], "0"));
					
					adminSettings.put(DevProfileConstants.SCEAction_Keys[1], 
		    				prop.getProperty(DevProfileConstants.SCEAction_Keys[1], "1"));
					
					adminSettings.put(DevProfileConstants.SCE_Keys[1], 
		    				prop.getProperty(DevProfileConstants.SCE_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[1], 
		    				prop.getProperty(DevProfileConstants.EnableWipe_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.WipeCount_Keys[1], 
		    				convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[1], "7"), 7));
					
					adminSettings.put( DevProfileConstants.SCEAction_Keys[0], 
		    				prop.getProperty(DevProfileConstants.SCEAction_Keys[0], "1"));
					 
					adminSettings.put(DevProfileConstants.SCE_Keys[0], 
		    				prop.getProperty(DevProfileConstants.SCE_Keys[0], "0"));
					
					adminSettings.put( DevProfileConstants.TasksFilter[0], 
		    				prop.getProperty(DevProfileConstants.TasksFilter[0], "2"));
					
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[0], 
		    				prop.getProperty(DevProfileConstants.EnableWipe_Keys[0], "0"));
					
					adminSettings.put( DevProfileConstants.WipeCount_Keys[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[0], "7"), 7));
					
					// FullName and PlcyDescr come from the document when present, since
					// convertDocToProp copies them by name regardless of case.
					adminSettings.put( "FullName", 
		    				prop.getProperty("FullName", "Default"));
					
					adminSettings.put("PlcyDescr", 
		    				prop.getProperty("PlcyDescr", "Traveler Device Settings"));
					
					// Taken from the server configuration, not from the NSF document.
					adminSettings.put("nokiaSecurity", 
		    				Configuration.NTS_NOKIA_SECURITY.getString());
					
					adminSettings.put( DevProfileConstants.EncryptOtherDevice_Keys[1], 
		    				prop.getProperty(DevProfileConstants.EncryptOtherDevice_Keys[1], "0"));
					
					adminSettings.put( DevProfileConstants.APPROVALENABLED[0],
							prop.getProperty(DevProfileConstants.APPROVALENABLED[0], "0"));
					
					adminSettings.put( DevProfileConstants.APPROVALNUMBER[0],
							convertToInt(prop.getProperty(DevProfileConstants.APPROVALNUMBER[0], "1"), 1));
					
					adminSettings.put( DevProfileConstants.PEAKSCHEDULE[0],
		    				convertToInt(prop.getProperty(DevProfileConstants.PEAKSCHEDULE[0], "1"), 1));

					adminSettings.put(DevProfileConstants.OFFPEAKSCHEDULE[0],
		    				convertToInt(prop.getProperty(DevProfileConstants.OFFPEAKSCHEDULE[0],  "1"), 1));

					adminSettings.put(DevProfileConstants.PEAKDAYS[0],
		    				convertToInt(prop.getProperty(DevProfileConstants.PEAKDAYS[0],  "31"), 31));

					adminSettings.put(DevProfileConstants.PEAKENDTIME[0],
		    				convertToInt(prop.getProperty(DevProfileConstants.PEAKENDTIME[0], "1020"), 1020));

					adminSettings.put(DevProfileConstants.PEAKSTARTTIME[0], 
		    				convertToInt(prop.getProperty(DevProfileConstants.PEAKSTARTTIME[0], "480"), 480));

					adminSettings.put(DevProfileConstants.ROAMING[0],	
		    				convertToInt(prop.getProperty(DevProfileConstants.ROAMING[0],  "0"), 0));

					adminSettings.put(DevProfileConstants.LOWBATTERYDISABLE[0],
		    				convertToInt(prop.getProperty(DevProfileConstants.LOWBATTERYDISABLE[0],  "1"), 1));
			    		
					
					// HA entries are in prop only when the document has items whose names end in
					// HA, which convertDocToProp copies; missing ones are stored as 0.
					adminSettings.put("applsHA", 
		    				prop.getProperty("applsHA", "0"));
					
					adminSettings.put("PeakOperationTypeHA", 
		    				prop.getProperty("PeakOperationTypeHA", "0"));
					
					adminSettings.put("OffPeakOperationTypeHA", 
		    				prop.getProperty("OffPeakOperationTypeHA", "0"));
					
					adminSettings.put("PeakDaysHA", 
		    				prop.getProperty("PeakDaysHA", "0"));
					
					adminSettings.put("PeakStartTimeHA", 
		    				prop.getProperty("PeakStartTimeHA", "0"));
					
					adminSettings.put("PeakEndTimeHA", 
		    				prop.getProperty("PeakEndTimeHA", "0"));
					
					adminSettings.put("DisableSyncWhenLowBatteryHA", 
		    				prop.getProperty("DisableSyncWhenLowBatteryHA", "0"));
					
					adminSettings.put("AllowRoamingHA", 
		    				prop.getProperty("AllowRoamingHA", "0"));
					
					adminSettings.put("bTruncEnableHA", 
		    				prop.getProperty("bTruncEnableHA", "0"));
					
					adminSettings.put("attachHA", 
		    				prop.getProperty("attachHA", "0"));
					
					adminSettings.put("attachSHA", 
		    				prop.getProperty("attachSHA", "0"));
					
					adminSettings.put("EmailFEnableHA", 
		    				prop.getProperty("EmailFEnableHA", "0"));
					
					adminSettings.put("importanceHA", 
		    				prop.getProperty("importanceHA", "0"));
					
					adminSettings.put("calPEnableHA", 
		    				prop.getProperty("calPEnableHA", "0"));
					
					adminSettings.put("calFEnableHA", 
		    				prop.getProperty("calFEnableHA", "0"));
					
					adminSettings.put("JournFEnableHA", 
		    				prop.getProperty("JournFEnableHA", "0"));
					
					adminSettings.put("ToDoFHA", 
		    				prop.getProperty("ToDoFHA", "0"));
					
					adminSettings.put("logLHA", 
		    				prop.getProperty("logLHA", "0"));
					
					adminSettings.put("logSHA", 
		    				prop.getProperty("logSHA", "0"));
					
					adminSettings.put("mailAlwaysBccMyselfHA", 
		    				prop.getProperty("mailAlwaysBccMyselfHA", "0"));
					
								
					// These limits hold the configuration values written into prop above when
					// limit migration is enabled, otherwise the document values or 0.
					adminSettings.put("devPEmailFLimit", 
		    				prop.getProperty("devPEmailFLimit", "0"));
					
					adminSettings.put("devPcalPLimit", 
							prop.getProperty("devPcalPLimit", "0"));
					
					adminSettings.put("devPcalFLimit", 
							prop.getProperty("devPcalFLimit", "0"));
					
					adminSettings.put("devPJournalLimit", 
							prop.getProperty("devPJournalLimit", "0"));

				    adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[3],
							prop.getProperty(DevProfileConstants.ApplLevelPW_Keys[3], "0"));
					 
				   adminSettings.put( DevProfileConstants.ApplLevelPWTO_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWTO_Keys[3], "30"), 30));
					  
				   // A stored count of 0 is replaced by 7. Example: 0 gives 7, 5 gives 5, and a
				   // non-numeric value gives 7 through convertToInt.
				   adminSettings.put( DevProfileConstants.ApplWipeCount_Keys[3],
							(0==applWipeCount) ? 7 : applWipeCount);

				   adminSettings.put(DevProfileConstants.PWStrength_Keys[3],
							prop.getProperty(DevProfileConstants.PWStrength_Keys[3], "1"));
						 
				   // The fallback from determineAndroid10PWDefault is computed on every run, even
				   // when prop already holds the value, because Java evaluates the argument before
				   // getProperty is called.
				   adminSettings.put( DevProfileConstants.PWAndroid10_Keys[3],
							prop.getProperty(DevProfileConstants.PWAndroid10_Keys[3],
									UpdateTravelerDB.getInstance().determineAndroid10PWDefault(defaultSettingsDoc)));
						    					   
				   adminSettings.put( DevProfileConstants.PwMinLetters_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PwMinLetters_Keys[3], "0"), 0));
				    
				   adminSettings.put( DevProfileConstants.PWMinLowerC_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PWMinLowerC_Keys[3], "0"), 0));
				       
				    adminSettings.put( DevProfileConstants.PwMinNonLetter_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PwMinNonLetter_Keys[3], "0"), 0));
				    
				    adminSettings.put( DevProfileConstants.PwMinNumeric_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PwMinNumeric_Keys[3], "0"), 0));
				        
				    adminSettings.put( DevProfileConstants.PwMinSymbols_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PwMinSymbols_Keys[3], "0"), 0));

				    adminSettings.put( DevProfileConstants.PWMinUpperC_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PWMinUpperC_Keys[3], "0"), 0));
				    
				    adminSettings.put( DevProfileConstants.EncryptOtherDevice_Keys[3],
							prop.getProperty(DevProfileConstants.EncryptOtherDevice_Keys[3], "0"));

				    adminSettings.put( DevProfileConstants.DeviceEncryptAction_Keys[3],
							prop.getProperty(DevProfileConstants.DeviceEncryptAction_Keys[3], "3"));
					    
				    // Decided by whether the item exists on the document, not by prop alone:
				    // present with value 1 stores 4, present with any other value or none stores
				    // 1, and absent stores 0.
				    if (defaultSettingsDoc.hasItem(DevProfileConstants.PWAlphanumeric_Keys[3])) {
						adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[3],
								("1".equals(prop.getProperty(DevProfileConstants.PWAlphanumeric_Keys[3],"0"))) ? "4" : "1");
					} else {
						adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[3], "0");
					}
						    				    
				    adminSettings.put( DevProfileConstants.PWHistory_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PWHistory_Keys[3], "0"), 0));

				    adminSettings.put( DevProfileConstants.PWExpire_Keys[3],
							convertToInt(prop.getProperty(DevProfileConstants.PWExpire_Keys[3], "0"), 0));
					    	
				    adminSettings.put( DevProfileConstants.BanCamera_Keys[3],
							prop.getProperty(DevProfileConstants.BanCamera_Keys[3], "0"));
					   
				    adminSettings.put( DevProfileConstants.PwLocalStore_Keys[3],
							prop.getProperty(DevProfileConstants.PwLocalStore_Keys[3], "0"));
					    
				    adminSettings.put( DevProfileConstants.CopyToClipboard_Keys[3],
							prop.getProperty(DevProfileConstants.CopyToClipboard_Keys[3], "0"));

				    adminSettings.put( DevProfileConstants.LoadRemoteImages_Keys[3],
							prop.getProperty(DevProfileConstants.LoadRemoteImages_Keys[3], "0"));

				    adminSettings.put( DevProfileConstants.MamRequired_Keys[3],
							prop.getProperty(DevProfileConstants.MamRequired_Keys[3], "0"));

				    adminSettings.put( DevProfileConstants.MamSignature_Keys[3],
							prop.getProperty(DevProfileConstants.MamSignature_Keys[3], ""));
					
				    adminSettings.put( DevProfileConstants.ExportAttachments_Keys[3],
							prop.getProperty(DevProfileConstants.ExportAttachments_Keys[3], "0"));

				    adminSettings.put( DevProfileConstants.ApplWipe_Keys[3],
							prop.getProperty(DevProfileConstants.ApplWipe_Keys[3], "0"));
					
				    adminSettings.put(DevProfileConstants.Inactivity_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[4], "30"), 30));

				    adminSettings.put( DevProfileConstants.EnablePWAction_Keys[4],
							prop.getProperty(DevProfileConstants.EnablePWAction_Keys[4], "3"));
						    		
				    adminSettings.put( DevProfileConstants.PWComplex_Keys[4],
							prop.getProperty(DevProfileConstants.PWComplex_Keys[4], "0"));
					    		
					adminSettings.put( DevProfileConstants.PWComplexCount_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.PWComplexCount_Keys[4], "2"), 2));
						    		
					adminSettings.put( DevProfileConstants.EnablePW_Keys[4],
							prop.getProperty(DevProfileConstants.EnablePW_Keys[4], "0"));
 	
					adminSettings.put( DevProfileConstants.PWExpire_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.PWExpire_Keys[4], "90"), 90));
						    		
					adminSettings.put( DevProfileConstants.PWHistory_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.PWHistory_Keys[4], "0"), 0));
						   		
					adminSettings.put( DevProfileConstants.PWLength_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[4], "4"), 4));
						    
					adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[4],
							prop.getProperty(DevProfileConstants.PWAlphanumeric_Keys[4], "0"));
    
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[4],
							prop.getProperty(DevProfileConstants.EnableWipe_Keys[4], "0"));
				    					
					adminSettings.put( DevProfileConstants.WipeCount_Keys[4],
							convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[4], "7"), 7));							
	
					adminSettings.put( DevProfileConstants.EnablePWAction_Keys[5],
							prop.getProperty(DevProfileConstants.EnablePWAction_Keys[5], "3"));
						    		
					adminSettings.put( DevProfileConstants.PWComplex_Keys[5],
							prop.getProperty(DevProfileConstants.PWComplex_Keys[5], "0"));
					    		
					adminSettings.put( DevProfileConstants.PWComplexCount_Keys[5],
							convertToInt(prop.getProperty(DevProfileConstants.PWComplexCount_Keys[5], "2"), 2));
						    		
					adminSettings.put( DevProfileConstants.EnablePW_Keys[5],
							prop.getProperty(DevProfileConstants.EnablePW_Keys[5], "0"));
 	
					adminSettings.put( DevProfileConstants.PWExpire_Keys[5],
							convertToInt(prop.getProperty(DevProfileConstants.PWExpire_Keys[5], "90"), 90));
						    		
					adminSettings.put( DevProfileConstants.PWHistory_Keys[5],
							convertToInt(prop.getProperty(DevProfileConstants.PWHistory_Keys[5], "0"), 0));
						   		
					adminSettings.put( DevProfileConstants.PWLength_Keys[5],
							convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[5], "4"), 4));
						    
					adminSettings.put( DevProfileConstants.PWAlphanumeric_Keys[5],
							prop.getProperty(DevProfileConstants.PWAlphanumeric_Keys[5], "0"));
				       
					adminSettings.put( DevProfileConstants.EnableWipe_Keys[5],
							prop.getProperty(DevProfileConstants.EnableWipe_Keys[5], "0"));
				    					
					adminSettings.put( DevProfileConstants.WipeCount_Keys[5],
							convertToInt(prop.getProperty(DevProfileConstants.WipeCount_Keys[5], "7"), 7));							
                      adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[5],
								prop.getProperty(DevProfileConstants.EncryptOtherDevice_Keys[5], "0"));

                      adminSettings.put( DevProfileConstants.Inactivity_Keys[5],
									convertToInt(prop.getProperty(DevProfileConstants.Inactivity_Keys[5], "30"), 30));

                      adminSettings.put( DevProfileConstants.ManualRoaming_Keys[5],
									prop.getProperty(DevProfileConstants.ManualRoaming_Keys[5], "0"));

					adminSettings.put( DevProfileConstants.NoAttachments_Keys[0], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[0], "0"));					    

					adminSettings.put( DevProfileConstants.NoAttachments_Keys[1], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[1], "0"));					    

					adminSettings.put( DevProfileConstants.NoAttachments_Keys[2], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[2], "0"));					    

					adminSettings.put( DevProfileConstants.NoAttachments_Keys[3], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[3], "0"));
					
					adminSettings.put( DevProfileConstants.NoAttachments_Keys[4], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[4], "0"));					    

					adminSettings.put( DevProfileConstants.NoAttachments_Keys[5], 
		    				prop.getProperty(DevProfileConstants.NoAttachments_Keys[5], "0"));					    

				      adminSettings.put( DevProfileConstants.BanExportCalendar_Keys[3], 
					    				prop.getProperty(DevProfileConstants.BanExportCalendar_Keys[3], "1"));
				      
				      adminSettings.put( DevProfileConstants.BanExportContacts_Keys[3], 
  					    				prop.getProperty(DevProfileConstants.BanExportContacts_Keys[3], "0"));
								
				       adminSettings.put( DevProfileConstants.ApplLevelPW_Keys[6], 
					    	   					prop.getProperty(DevProfileConstants.ApplLevelPW_Keys[6], "0"));
				       adminSettings.put( DevProfileConstants.ApplLevelPWStrength_Keys[6],
												 prop.getProperty(DevProfileConstants.ApplLevelPWStrength_Keys[6], "1"));
				       adminSettings.put( DevProfileConstants.ApplWipe_Keys[6], 
				    	   					prop.getProperty(DevProfileConstants.ApplWipe_Keys[6], "0"));
				       adminSettings.put( DevProfileConstants.ApplLevelPWLength_Keys[6],
			    				    		convertToInt(prop.getProperty(DevProfileConstants.PWLength_Keys[6], "4"), 4));
				       adminSettings.put( DevProfileConstants.ApplWipeCount_Keys[6],
			    				   			convertToInt(prop.getProperty(DevProfileConstants.ApplWipeCount_Keys[6], "4"), 7));
				       adminSettings.put( DevProfileConstants.ApplLevelPWTO_Keys[6],
					    			    convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWTO_Keys[6], "30"), 30));
				       adminSettings.put( DevProfileConstants.ApplLevelPwMinLetters_Keys[6],
			    						convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPwMinLetters_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPWMinLowerC_Keys[6],
		    			 				convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6],
    			 						convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPwMinNumeric_Keys[6],
		    						    convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPwMinSymbols_Keys[6],
	    						    	convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPWMinUpperC_Keys[6],
									    convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPWExpire_Keys[6],
										convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWExpire_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPWHistory_Keys[6], 
										convertToInt(prop.getProperty(DevProfileConstants.ApplLevelPWHistory_Keys[6],"0"), 0));
				       adminSettings.put( DevProfileConstants.ApplLevelPWComplex_Keys[6], 
										prop.getProperty(DevProfileConstants.ApplLevelPWComplex_Keys[6],"0"));
					   adminSettings.put( DevProfileConstants.CopyToClipboard_Keys[6],
								prop.getProperty(DevProfileConstants.CopyToClipboard_Keys[6], "0"));
					   adminSettings.put( DevProfileConstants.LoadRemoteImages_Keys[6],
								prop.getProperty(DevProfileConstants.LoadRemoteImages_Keys[6], "0"));
                       adminSettings.put( DevProfileConstants.MamRequired_Keys[6],
								prop.getProperty(DevProfileConstants.MamRequired_Keys[6], "0"));
					   adminSettings.put( DevProfileConstants.MamSignature_Keys[6],
								prop.getProperty(DevProfileConstants.MamSignature_Keys[6], ""));
                       adminSettings.put( DevProfileConstants.BanExportContacts_Keys[6], 
							    			prop.getProperty(DevProfileConstants.BanExportContacts_Keys[6], "0"));
                       adminSettings.put( DevProfileConstants.ExportAttachments_Keys[6], 
									    	prop.getProperty(DevProfileConstants.ExportAttachments_Keys[6], "0"));
                       adminSettings.put( DevProfileConstants.NoAttachments_Keys[6], 
									    	prop.getProperty(DevProfileConstants.NoAttachments_Keys[6], "0"));
                       adminSettings.put( DevProfileConstants.EnableTouchID_Keys[6], 
  									    	prop.getProperty(DevProfileConstants.EnableTouchID_Keys[6], "0"));
                      
                       adminSettings.put(DevProfileConstants.BanUntrustedCerts_Keys[3],
						    		prop.getProperty(DevProfileConstants.BanUntrustedCerts_Keys[3], "0"));
								
					//the name lists are copied as arrays
					String[] includeArray = new String[0];
					// Name lists are stored as String arrays; the empty arrays only give toArray
					// the element type, and a null item value leaves the key out of the map.
					Collection<String> includeNames = defaultSettingsDoc.getItemValue("includenames");
					if ( null != includeNames) {
						adminSettings.put("includenames", includeNames.toArray(includeArray));
					}
					
					String[] excludeArray = new String[0];
					Collection<String> excludeNames = defaultSettingsDoc.getItemValue("excludenames");
					if ( null != excludeNames) {
						adminSettings.put("excludenames", excludeNames.toArray(excludeArray));
					}
					
					String[] domainArray = new String[0];
					Collection<String> excludeDomainNames = defaultSettingsDoc.getItemValue(DevProfileConstants.ExtDomainExclude_Keys[3]);
					if ( null != excludeDomainNames) {
						adminSettings.put( DevProfileConstants.ExtDomainExclude_Keys[3], excludeDomainNames.toArray(domainArray));
					}
					
					String[] approvalArray = new String[0];
					Collection<String> notifyNames = defaultSettingsDoc.getItemValue(DevProfileConstants.APPROVALNOTIFY[0]);
					if ( null != notifyNames) {
						adminSettings.put(DevProfileConstants.APPROVALNOTIFY[0], notifyNames.toArray(approvalArray));
					}
					
					// now store the settings into the database
					settingsObj.insertSystemDefaultSettings(adminSettings);
										
					// Delete the document in the NSF
					if(XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
								1114, 0, "deleting default settings doc with docid " + defaultSettingsDoc.getNoteID()+" UNID = "+defaultSettingsDoc);					
					}
					// The document is removed only after insertSystemDefaultSettings returned, so
					// a failed insert leaves it in the NSF; once the insert succeeded, a later
					// call finds the enterprise row and skips migration.
					defaultSettingsDoc.removePermanently(true);
					ContentStore.recycleDominoObject(defaultSettingsDoc);
					rc = true;
				}
			}
			
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateDefaultSettings", 
						1122, 0, "Error migrating NSF default settings", ex);				
			}
		}
		return rc;
	}
		
	/**
	 * Copies selected document items into docProperties as strings and logs the copied pairs at
	 * FINEST. When the document lacks the peak schedule item, fixed peak values are added after
	 * the loop and override any peak values already copied from the document. A NotesException is
	 * logged and rethrown, which MigrateDefaultSettings turns into a false result.
	 */
	private void convertDocToProp(Document doc,Properties docProperties) throws NotesException {				
		Item item;			
		try {				
			
			
			/* First lets check whether peak/offpeak keys exist or not
			 */
			boolean containsPeakSchedule=doc.hasItem(DevProfileConstants.PEAKSCHEDULE[0]);
			/*
			 * Now lets go through each item in the doc and copy the devP, locked settings, HA, FullName and PlcyDescr entries
			 */				
			Vector allItems = doc.getItems();			
			// Collects name=value text only for the FINEST log entry at the end.
			List<String> listProps = new ArrayList<String>();
			for(int i=0;i<allItems.size();i++){								
				item = (Item)allItems.elementAt(i);
				String itemname = item.getName();
				// The name test decides what migrates: devPpwLen and PeakDaysHA are copied, while
				// DevPpwLen or a name ending in ha is not, because startsWith and endsWith are
				// case-sensitive; only the locked-settings, FullName and PlcyDescr names ignore
				// case.
				if(itemname.startsWith("devP") || itemname.equalsIgnoreCase(DevProfileConstants.LockedSettings[0]) ||
						itemname.endsWith("HA") || "FullName".equalsIgnoreCase(itemname) || "PlcyDescr".equalsIgnoreCase(itemname)){
					// DominoDeviceProfileAccess.getValue turns the item into one string; a null
					// result is only recorded in the log list and the item is not copied.
					String itemAsString = DominoDeviceProfileAccess.getValue(item);
					if(null!=itemAsString){	
						/* blank values of the items listed in blankToZero default to 0
						 */
						if("".equals(itemAsString) && DevProfileConstants.blankToZero.contains(itemname)){
							itemAsString="0";
						}										
						// A blank item not listed in blankToZero is stored as an empty string;
						// getProperty then returns that empty string instead of its default, and
						// only keys passed through convertToInt fall back to their default.
						docProperties.put(item.getName(),itemAsString);
						listProps.add(item.getName() + "=" + itemAsString);
					}
					else{
						listProps.add(item.getName() + " has null value");
					}
				} 
				// Every item is recycled after its value is read, whether its name matched or not.
				ContentStore.recycleDominoObject(item);
			}					
			
			if(!containsPeakSchedule){
				docProperties.put(DevProfileConstants.PEAKSCHEDULE[0], "1");
				docProperties.put(DevProfileConstants.OFFPEAKSCHEDULE[0], "1");
				docProperties.put(DevProfileConstants.PEAKDAYS[0], "31");
				docProperties.put(DevProfileConstants.PEAKENDTIME[0], "1040");
				docProperties.put(DevProfileConstants.PEAKSTARTTIME[0], "480");
				docProperties.put(DevProfileConstants.ROAMING[0], "0");
				docProperties.put(DevProfileConstants.ALLOWSMS[0], "0");
				docProperties.put(DevProfileConstants.LOWBATTERYDISABLE[0], "1");
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "convertDocToProp", 
							1180, 0, "Peak/OffPeak keys added to default settings");
				}				
			}

			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "convertDocToProp", 
						1182, 0, listProps.toString());
			}					
			
		}catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "convertDocToProp", 
						1186, 0, "Error processing default settings document", notesEx);				
			}
			throw notesEx;
		}
	}
	
	/**
	 * Integer.parseInt also rejects null, surrounding spaces and values beyond the int range, so
	 * each of these returns defaultValue. Example: 30 gives 30, a blank gives the default, and
	 * 2147483648 gives the default.
	 */
	private int convertToInt(String value, int defaultValue) {
		int retValue = 0;
		try {
			retValue = Integer.parseInt(value);
		} catch (NumberFormatException numEx) {
			retValue = defaultValue;
		}
		return retValue;
	}

	/**
	 * Copies each ApprovedApps document into the approved-app table and removes it from the NSF. A
	 * document failing with a non-duplicate persistence error or a CAException stays in the NSF,
	 * is counted and sets the migration-needed flag; a duplicate key counts as done and the
	 * document is removed. A run without failures resets the flag, and a NotesException ends the
	 * run and is logged, not rethrown.
	 */
	public void MigrateApprovedApplications() throws DBConnectionsAllUsedException
	{
		int failures = 0;
		try
		{
			String searchQuery="Form" + " = \"" + "ApprovedApps"+"\"";

			if(!init) {
				initialize();
			}
			
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
						1216, 0, "Searching for all approvedapps from LotusTraveler.nsf using Form = \"" + 
								"ApprovedApps"+"\"");
			}
			DocumentCollection dc = NsfUtils.multiSearch(ltDB,searchQuery);
			int count = dc.getCount();
			if(count==0)
			{
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
							1223, 0, "No Approved applications found");
				}
			}
			else
			{
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLentering("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
							1226, 0, count+" approved applications found to be migrated");
				}
				Document approvedAppsdoc = dc.getFirstDocument();
				Document docTemp = null;
				ContentStore cs = new ContentStore();
				
				// Walks the collection with getNextDocument, keeping the next handle in docTemp
				// before the current document is removed and recycled.
				while(null != approvedAppsdoc)
				{
					boolean isCurrentDocFailed = false;
					try {
						
						ContentStore.addDominoObject(approvedAppsdoc);
						dc.deleteDocument(approvedAppsdoc); //delete right away from the doc collection as we don't
															// want to delete again while we are recycling the document			

						long orgId = approvedAppsdoc.getItemValueInteger("orgID");
						String appId = approvedAppsdoc.getItemValueString("appId");
						String osType = approvedAppsdoc.getItemValueString("osType");
						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
									1243, 0, "Migrating for application id = "+ appId + " , osType = "+osType);
						}
						
						// Missing or blank fields take these defaults, so a blank appState becomes
						// 1 and a blank versionState 0; a CAException while reading makes the
						// document count as failed.
						String name = getStringValue(approvedAppsdoc,"name",cs,"");
						String appState = getStringValue(approvedAppsdoc,"appState",cs,"1");					
						String appVersion = getStringValue(approvedAppsdoc,"version",cs,"");
						String signature = getStringValue(approvedAppsdoc,"signature",cs,"");
						String versionState = getStringValue(approvedAppsdoc,"versionState",cs,"0");
						InsertApprovedApp.execute(appId,osType,name,signature,appState,appVersion,orgId,versionState);

					} catch(PersistenceException pesEx) {
						// insert failed, so keep the document in the NSF and mark the migration as needed so it can be retried;
						// an app that is already in the table needs no retry
						if (!pesEx.isDuplicateKeyException()) {
							isCurrentDocFailed = true;
							failures++;
							// The flag is written on each failure, so one failed document is
							// enough to keep it true after the run.
							Configuration.NTS_APPROVED_APPS_MIGRATION_NEEDED.setValue(true, true);
						}
					} catch (CAException e) {
						// this is a "bad" doc, so mark it failed and continue processing rest of docs as the problem is in the string values so we won't
						//be able to fix it with any retry
						
						isCurrentDocFailed = true;
						failures++;
						Configuration.NTS_APPROVED_APPS_MIGRATION_NEEDED.setValue(true, true);
					} 
		
					docTemp = dc.getNextDocument(approvedAppsdoc);
					// Only inserted or duplicate documents are removed; failed ones remain, so a
					// later run's search finds them again.
					if(!isCurrentDocFailed){
						approvedAppsdoc.removePermanently(true);
					}
					
					approvedAppsdoc.recycle();
					approvedAppsdoc = docTemp;
					docTemp = null;
				}
				
				// Example: a run with three documents where one throws CAException ends with
				// failures at 1 and the flag left true; a later run where all succeed resets it to
				// its default.
				if (failures == 0  && Configuration.NTS_APPROVED_APPS_MIGRATION_NEEDED.getBoolean()) {
						Configuration.NTS_APPROVED_APPS_MIGRATION_NEEDED.setToDefaultValue();								
				}

			}
		}
		catch(NotesException notesEx)
		{
			if(XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
						1283, 0, "migration of approved applications failed ", notesEx);
			}
		}
		
		if(XLog.isLoggable(XLog.FINEST)) {
			// The failure count is logged on exit, also when a NotesException cut the run short.
			XLog.zIMPLexiting("com.pelrara.sync.db", NSFtoEnterpriseMigration.class.getSimpleName(), "MigrateApprovedApplications", 
					1286, 0, failures);
		}
		
	}	
}
