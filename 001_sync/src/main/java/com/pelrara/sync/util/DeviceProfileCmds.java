/*
 * Runs admin commands over the profile documents in a user's mail database that drive device sync
 * policy: device profiles ("devprofile"), device security status profiles ("secprofile"), the
 * shared policy profile ("travelerprofile") and the user profile ("userprofile"). Each public
 * command resolves a server and database path, opens the database or a ProfileAccessor on it, and
 * reads, rewrites, deletes or prints items. Outcomes come back as a status string, printed
 * messages or a compliance code rather than as exceptions. The settings commands parse
 * comma-separated key=value lists and send every write through setDeviceProfileValue. Policy
 * status folds item values into a one-element holder through compliantStatus, and every dump line
 * is formatted by getDumpLine.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Monitor;
import com.pelrara.sync.push.PushServer;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Holds no state except the date formatter, so each command depends only on its arguments and the
 * documents it reads at call time.
 */
public class DeviceProfileCmds {
	/**
	 * Codes returned by getDevicePolicyStatus and folded by compliantStatus. Security profile
	 * items are parsed as ints and compared against these values, so stored strings such as "1",
	 * "0" or "-3" map directly onto them.
	 */
	public static final int COMPLIANCE_BANNED = -5;
	public static final int COMPLIANCE_PENDING = -4;
	public static final int COMPLIANCE_NOT_SUPPORTED = -3;
	public static final int COMPLIANCE_UNKNOWN = -2;
	public static final int COMPLIANCE_COMPLIANT_LIMITED = -1;
	public static final int COMPLIANCE_NOT_COMPLIANT = 0;
	public static final int COMPLIANCE_COMPLIANT = 1;

	/**
	 * Longest value tail that getDumpLine keeps. The short limit is used for document metadata and
	 * generic item listings; the long limit is used for device profile values and schedules.
	 */
	private static final int DUMP_LINE_SHORT_MAX = 300;
	private static final int DUMP_LINE_LONG_MAX = 16384;

	/**
	 * Used only by getDumpLine to show numeric timestamps as dates. The pattern and locale are
	 * fixed, so the dump output does not depend on the server's default locale.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * Deletes one device profile, or every device profile when deviceID is null or "*", and
	 * returns "0" on success or a readable error text. If no device profile remains afterwards,
	 * the first sync anchors are also removed from the user profile. Failures while counting the
	 * remaining profiles or clearing the anchors are only logged and leave the return value
	 * unchanged.
	 */
	public String deleteDevProfileCmd(DominoDBInfo userDbInfo, String deviceID) {
		
		final String mailServer;
		final String mailFile;
		
		// The location reported by Monitor wins. The caller's server and path are used only when
		// Monitor returns nothing or an entry that is not set.
		DominoDBInfo monitorDbInfo = Monitor.getDominoDBInfo(userDbInfo.getTravelerUser());

		if (null != monitorDbInfo && monitorDbInfo.isSet()) {
			// use the info from monitor
			mailServer = monitorDbInfo.getServer();
			mailFile = monitorDbInfo.getPath();
		} else {
			// otherwise fall back to the given db info
			mailServer = userDbInfo.getServer();
			mailFile = userDbInfo.getPath();
		}
		
		// Empty strings are rejected as well as nulls. setSecuritySettings and setDeviceSettings
		// test only for null.
		if(mailServer==null || mailServer.length()<1 || mailFile==null || mailFile.length()<1){
			  if(XLog.isLoggable(XLog.FINEST))
				 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  87, 0,
				 			  	 	"Unable to access device profiles: user mailserver or mailfile information missing.");		
			  return "user mailserver or mailfile information missing";
		}
		
		// user mail database
		Database db = null;
		DocumentCollection documents = null;
		Document doc = null;
		Document userProfileDoc = null;
		
		// initialize return value
		final String SUCCESS_STATUS = "0";
		// In the delete commands success is the string "0", while the set commands use the empty
		// string.
		String rc = SUCCESS_STATUS;
		
		try {
			// set up the database request
			db = Dispatch.getDispatchThreadData().getDatabaseWithFailover(
					mailServer,
					mailFile,
					false, NativeAccess.useUserSession(userDbInfo.getLoginUserCN()));
			
			// If the database cannot be obtained or opened, the command returns before any profile
			// or cached preference is touched.
			if(db == null || !db.isOpen()){
				  rc = "unable to open database " +mailFile+ " on server "+mailServer;
				  if(XLog.isLoggable(XLog.FINEST))
					 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  112, 0,
					 			  	 	"Unable to access device profiles: " +rc);		
				  return rc;
			}
			
			//Force reload of our Cached User Preferences
	        UserCacheManager.getInstance().setPreferences(userDbInfo.getTravelerUser(), null);	
	        
			// Both null and "*" mean every device profile in the database.
			if(null==deviceID || "*".equals(deviceID)) {
				documents = db.getProfileDocCollection("devprofile");

				if(documents != null){
					// The next document is fetched before the current one is removed and recycled,
					// so the walk never steps from a deleted, recycled handle.
					for (doc = documents.getFirstDocument(); doc != null; ) {
						if(XLog.isLoggable(XLog.FINER))
						 	XLog.zIMPLfiner("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  130, 0,
						 			  	 	"Deleting device profile "+doc.getNameOfProfile()+" with notedId="+doc.getNoteID());
						Document tmpdoc = documents.getNextDocument(); 
						doc.removePermanently(true);
						doc.recycle();
						doc = tmpdoc;
					}
						
					ContentStore.recycleDominoObject(documents);
				}
			} else {
				// Looks up the single device's profile using the device ID as the profile key.
				doc = Dispatch.getNativeAccess().getProfileDoc(db.getServer(), db, "devprofile", deviceID, false);
				
				if(doc == null){
					rc = "Profile for device "+deviceID+" does not exist in the mail database.";
				}else{
					ContentStore.addDominoObject(doc);
					// A profile without the first ApplsToSync item is reported as not existing,
					// yet the document is still removed below; only the returned text differs from
					// a normal deletion.
					if (!doc.hasItem(DevProfileConstants.ApplsToSync[0])) {
						rc = "Profile for device "+deviceID+" does not exist in the mail database.";
					} else {
						if (XLog.isLoggable(XLog.FINER))
							XLog.zIMPLfiner("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  161, 0,
								"Deleting device profile "+doc.getNameOfProfile()+" with notedId="+doc.getNoteID());
					}
					// ContentStore is told about the deletion before the document is removed; the
					// handle is then recycled and cleared so the later collection walk reassigns
					// it from scratch.
					ContentStore.deletingDominoItem(doc);
					doc.removePermanently(true);
					ContentStore.recycleDominoObject( doc);
					doc=null;
				}
			}
				
			// Null or "*" is a full wipe. A single deletion becomes one when it leaves zero device
			// profiles. Example: a user with devices A and B deletes B, the count is 1 and the
			// anchors stay; deleting A afterwards gives a count of 0 and the anchors are cleared.
			boolean isAllDevices = (null==deviceID) || "*".equals(deviceID);

			if (!isAllDevices) {
				try {
					documents = db.getProfileDocCollection("devprofile");
					// A null collection leaves isAllDevices false, so the anchors are kept.
					// Documents in a non-empty collection are only walked to recycle them.
					if (documents != null) {
						// if no device profiles remain, handle it like a deletion of all devices
						isAllDevices = 1 > documents.getCount();
						if (!isAllDevices) {
							// recycle the remaining documents
							for (doc = documents.getFirstDocument(); doc != null; ) {
								Document tmpdoc = documents.getNextDocument();
								doc.recycle();
								doc = tmpdoc;
							}
						}
	
						ContentStore.recycleDominoObject(documents);
					}
				} catch (NotesException notesEx ) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  200, 0,
								"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to get the device profile count for " + userDbInfo,
								notesEx);
					}
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  205, 0,
								"Exception trying to get the device profile count for " + userDbInfo,
								ex);
					}
				}
			}

			if (isAllDevices) {
				// remove the first sync anchor values from the userprofile profile                     
				try {
					// The user profile is opened on the caller's server and path, not on the
					// Monitor location used for the deletions above.
					ProfileAccessor profileAccessor = new ProfileAccessor(userDbInfo.getServer(), userDbInfo.getPath());
					userProfileDoc = profileAccessor.getProfileDocument("userprofile", userDbInfo.getTravelerUser(), false);
					// The document is registered with ContentStore before its null check. The
					// finally block recycles it on every exit from this inner block, including
					// exceptions.
					ContentStore.addDominoObject(userProfileDoc);
					if (null == userProfileDoc) {
					    if (XLog.isLoggable(XLog.FINEST))
						 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  223, 0,
						 			"Profile document was not found, so the first sync anchors cannot be removed from the userprofile profile for " + userDbInfo);
					} else if (!userProfileDoc.isValid()) {
					    if (XLog.isLoggable(XLog.FINE))
						 	XLog.zIMPLfine("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  228, 0,
							 			"Profile document was found but is invalid, so the first sync anchors cannot be removed from the userprofile profile for " + userDbInfo);
					} else {
						// remove the anchor values
						userProfileDoc.removeItem("FirstSyncAnchorMail");
						userProfileDoc.removeItem("FirstSyncAnchorCalendar");
						// The anchor removals persist only if save() completes. An exception here
						// is logged by the inner handlers and does not change rc.
						userProfileDoc.save();
					    if (XLog.isLoggable(XLog.FINEST))
						 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  237, 0,
						 			"Profile document was found and is valid, so the first sync anchors have been removed from the userprofile profile for " + userDbInfo);
					}
				} catch (NotesException notesEx ) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  244, 0,
								  	 	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to remove the first sync anchors from the " +
								  	 		"userprofile" + " profile for " + userDbInfo,
								  	 	notesEx);
					}
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  250, 0,
								"Exception removing first sync anchors from the userprofile profile for " + userDbInfo,
								ex);
					}
				} finally {
					ContentStore.recycleDominoObject(userProfileDoc);
				}
			}
		} catch(NotesException notesEx){
			// Any failure in the main work replaces rc with an error text. Documents already
			// removed before the failure stay removed.
			rc = "NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to delete device profile";
			if(XLog.isLoggable(XLog.SEVERE))
			  	 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  264, 0,
			  	 			  	 	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device profiles", notesEx);
		} catch(Exception ne){
			rc = "Exception "+ne.getMessage()+"occurred trying to delete device profile"; 
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteDevProfileCmd",  271, 0,
			  	 						"Exception occurred trying to access device profiles", ne);
		}
		
		// pass back the status of the request
		return rc;
	}
	
	/**
	 * Deletes one device security status profile, or all of them for a null or "*" device ID. It
	 * uses the same location resolution and "0"-on-success rule as deleteDevProfileCmd. It does
	 * not reset cached preferences or touch the user profile anchors. A missing single profile is
	 * not an error: nothing is removed and "0" is returned.
	 */
	public String deleteSecurityProfile( DominoDBInfo userDbInfo, String deviceID){

		final String mailServer;
		final String mailFile;
		
		DominoDBInfo monitorDbInfo = Monitor.getDominoDBInfo(userDbInfo.getTravelerUser());
		
		if (null != monitorDbInfo && monitorDbInfo.isSet()) {
			// use the info from monitor
			mailServer = monitorDbInfo.getServer();
			mailFile = monitorDbInfo.getPath();
		} else {
			// otherwise fall back to the given db info
			mailServer = userDbInfo.getServer();
			mailFile = userDbInfo.getPath();
		}
		
		// check if mail server and file are provided
		if(mailServer==null || mailServer.length()<1 || mailFile==null || mailFile.length()<1){
			  if(XLog.isLoggable(XLog.FINEST))
				  XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  307, 0,
			 			  	 "Unable to access device security profiles: user mailserver or mailfile information "
				  			  +"missing.");
			  return "user mailserver or mailfile information missing";
		}
		
		// user mail database
		Database db = null;
		DocumentCollection documents = null;
		Document doc = null;
		
		// initialize return value
		final String SUCCESS_STATUS = "0";
		String rc = SUCCESS_STATUS;
		
		try {
			// set up the database request
			db = Dispatch.getDispatchThreadData().getDatabaseWithFailover(
					mailServer,
					mailFile,
					false, NativeAccess.useUserSession(userDbInfo.getLoginUserCN()));

			if(db == null || !db.isOpen()){
				  rc = "unable to open database " +mailFile+ " on server "+mailServer;
				  if(XLog.isLoggable(XLog.FINEST))
					  XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  321, 0,
			  	 			  	 	"Unable to access device security profiles: " +rc);
				  return rc;
			}
			// user preferences are not cleared here
			
			if(null==deviceID || "*".equals(deviceID)) {
				documents = db.getProfileDocCollection("secprofile");

				if(documents != null){
					// The next document is fetched before the current one is removed, as in the
					// device profile deletion.
					for (doc = documents.getFirstDocument(); doc != null; ) {
					  if(XLog.isLoggable(XLog.FINER))
						  XLog.zIMPLfiner("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  336, 0,
			  	 			  	 "Deleting security profile "+doc.getNameOfProfile()+" with notedId="+doc.getNoteID());
							Document tmpdoc = documents.getNextDocument(); 
							doc.removePermanently(true);
							doc.recycle();
							doc = tmpdoc;
					}
				
					ContentStore.recycleDominoObject(documents);
				}
			}
				else{
					// Only the matching security profile is removed. If none exists for this
					// device ID, rc stays "0".
					doc = Dispatch.getNativeAccess().getProfileDoc(db.getServer(), db, "secprofile", deviceID, false);
					if(null!=doc){
						ContentStore.addDominoObject(doc);
						if(XLog.isLoggable(XLog.FINER))
							  XLog.zIMPLfiner("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  353, 0,
				  	 			  	 	"Deleting security profile "+doc.getNameOfProfile()+" with notedId="+doc.getNoteID());
						ContentStore.deletingDominoItem(doc);
						doc.removePermanently(true);
						doc=null;
					}
				}
			
		
		} catch(NotesException notesEx){
			// Exceptions turn into an error text in rc. Security profiles deleted before the
			// failure are not restored.
			rc = "NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to delete device security profile";
			if(XLog.isLoggable(XLog.SEVERE))
			  	 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  365, 0,
			  	 			  	 	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device security profiles", notesEx);
		} catch(Exception ne){
			rc = "Exception "+ne.getMessage()+"occurred trying to delete device security profile"; 
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "deleteSecurityProfile",  371, 0,
			  	 						"Exception occurred trying to access device security profiles", ne);
		}
		
		// pass back the status of the request
		return rc;
	}
	/**
	 * Applies a comma-separated list of key=value settings to the shared "travelerprofile" policy
	 * document. If settings equals "deletepolicydoc", the document is deleted instead. Returns ""
	 * on success or the first error text. Processing stops at the first bad token, and nothing is
	 * saved after an error unless a clear already changed the document. Named keys map to
	 * per-device-type item arrays; a value carrying a '%' suffix is written verbatim under the key
	 * as item name.
	 */
	public String setSecuritySettings( String userId, String settings, DominoDBInfo dbInfo){
		
		final String mailServer;
		final String mailFile;

		// Uses the caller's location directly; Monitor is not consulted here.
		mailServer = dbInfo.getServer();
		mailFile = dbInfo.getPath();
		
		// An empty rc means no error so far. The token loop stops as soon as it becomes non-empty.
		String rc = "";
		// clearRequested comes from a clear=... token. clearNeedsSave is set only when the clear
		// actually removed command-made settings, and it lets the document be saved even when rc
		// holds an error.
		boolean clearRequested = false;
		boolean clearNeedsSave = false;
		// check if mail server and file are provided
		if(mailServer==null || mailFile==null){
			  if(XLog.isLoggable(XLog.FINEST))
				  XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  404, 0,
			 			  	 "Unable to access device profiles: user mailserver or mailfile information "
				  			  +"missing.");
			  return "user mailserver or mailfile information missing";
		}
		
		// user mail database
		Database db = null;
		ProfileAccessor profileAccessor = null;
		Document settingsDoc = null;

		String valueRC = "";
		boolean numberType = false;
		boolean genericRequest = false;

		try {
			// set up the database request
			db = Dispatch.getDispatchThreadData().getDatabaseWithFailover(
					mailServer,
					mailFile,
					false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
		
			if(db == null || !db.isOpen()){
				  rc = "unable to open database " +mailFile+ " on server "+mailServer;
				  if(XLog.isLoggable(XLog.FINEST))
				  	 XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  423, 0,
				  	 			  	 	"Unable to access device profiles: " +rc);
				  return rc;
			}
			
			profileAccessor = new ProfileAccessor(mailServer,
						                mailFile);
			
			// On Outlook-only servers settingsDoc stays null, so no edit is made and "" is
			// returned. A CAException also leaves it null but puts an error in rc.
			try {
				// the traveler profile is not read on Outlook-only servers
				if (!Configuration.isOutlookOnlyServer())
					settingsDoc = profileAccessor.getProfileDocument("travelerprofile","");				
				
			} catch (CAException caEx) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings", 440, 0, caEx);
				
				rc = "Exception occurred reading TravelerProfile for user " + userId;
			}
			
			// A missing or invalid policy document skips all edits, and rc is returned as it
			// stands.
			if (settingsDoc != null && settingsDoc.isValid()) {
			
				// Any text other than "deletepolicydoc" (case-insensitive) is parsed as settings.
				// That literal permanently removes the whole policy document and nothing else is
				// saved.
				if(!"deletepolicydoc".equalsIgnoreCase(settings)){
					
					
					// Tokens are split on commas only, so a value cannot contain a comma. Example:
					// "pw=true, pwLen=8" gives "pw=true" and " pwLen=8"; keys and values are
					// trimmed below.
					StringTokenizer st = new StringTokenizer(settings, ",");
				    while (st.hasMoreTokens() && "".equals(rc)) {
				    	numberType = false;
				    	genericRequest = false;
				    	String token = st.nextToken();
				    	// A limit of 2 keeps any further '=' inside the value. A token with no
				    	// '=', such as "timeout", has one part and deletes the item named by the
				    	// key. A bare "clear" takes this path too: it is removed as an item name,
				    	// not recognised as a clear request.
				    	String [] tokenParts = token.split("=", 2);
				    	String key = tokenParts[0].trim();

				    	if (tokenParts.length != 2) { 
							if(XLog.isLoggable(XLog.FINEST))
							  	 XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  462, 0,
							  	 			  	 	"No value specified for key "+key+ " , removing.");	
				    			settingsDoc.removeItem(key);
				    		continue;
				    	}

				    	String value = tokenParts[1].trim();
				    	
				    	// A '%' turns the token into a generic write. "myItem=30%int" writes the
				    	// number 30 to item myItem, and "myItem=x%str" writes the string x. Any
				    	// other suffix, including the empty one after a trailing '%', stops with
				    	// an "Invalid datatype" error.
				    	if (value.indexOf('%') != -1) {
				    		genericRequest = true;
				    		tokenParts = value.split("%", 2);
				    		if (tokenParts.length == 1) {
				    			value = tokenParts[0].trim();
				    		} else {
				    			value = tokenParts[0].trim();
				    			String dataType = tokenParts[1].trim();
				    			if ("int".equalsIgnoreCase(dataType)) {
					    			numberType = true;
				    			} else if(!"str".equalsIgnoreCase(dataType)) {
					    			rc = "Invalid datatype " + dataType;
					    			break;
					    		}
				    		}
				    		
				    	}
				    	
				    	// genericRequest is reset for each token. Only a token with '%' is
				    	// written directly by its item name.
				    	if (genericRequest) {
				    		valueRC = setDeviceProfileValue(key,value,settingsDoc,numberType);
				    	} else if	("clear".equalsIgnoreCase(key)) { 
		    				// Only sets the flag; the text after '=' is ignored, so "clear=1" and
		    				// "clear=no" behave the same.
		    				clearRequested = true;
				    	} else if( "pw".equalsIgnoreCase(key)){
		    				// Named keys go through updateSecuritySetting, which writes the value
		    				// to that setting's item for every device type. The last argument
		    				// selects integer parsing, so wipeCount, timeout, pwLen and the other
		    				// counts must be whole numbers.
		    				valueRC = updateSecuritySetting(DevProfileConstants.EnablePW_Keys, settingsDoc, value, false);
				    	} else if( "pwAction".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.EnablePWAction_Keys, settingsDoc, value, false);
				    	} else if( "encrypt".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.SCE_Keys, settingsDoc, value, false);
				    	} else if( "encryptAction".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.SCEAction_Keys, settingsDoc, value, false);
				    	} else if( "wipe".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.EnableWipe_Keys, settingsDoc, value, false);
				    	} else if( "wipeCount".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.WipeCount_Keys, settingsDoc, value, true);
		    			} else if( "timeout".equalsIgnoreCase(key) ) {  		
		    				valueRC = updateSecuritySetting(DevProfileConstants.Inactivity_Keys, settingsDoc, value, true);
		    			} else if( "pwLen".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWLength_Keys, settingsDoc, value, true);
		    			} else if( "pwStrength".equalsIgnoreCase(key) ) {
		    				// After the strength is stored, related items are forced to match it.
		    				// The consecutive and upper/lower counts go to 0. Strength "1" sets
		    				// alphanumeric "0", length 4 and repeat 0; any other strength sets
		    				// alphanumeric "1", length 8 and repeat 1. Only index 1 of each key
		    				// array is written, and these results are ignored. Tokens run in
		    				// order, so "pwStrength=2,pwLen=10" ends with length 10, while the
		    				// reverse order ends with 8.
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWStrength_Keys, settingsDoc, value, false);
		    				// reset the related password settings to match the chosen strength
		    				setDeviceProfileValue(DevProfileConstants.PWConsec_Keys[1], "0", settingsDoc, true); 
		    				setDeviceProfileValue(DevProfileConstants.PWUpperLower_Keys[1], "0", settingsDoc, true);
		    				if ("1".equals(value)) {
			    				setDeviceProfileValue(DevProfileConstants.PWAlphanumeric_Keys[1], "0", settingsDoc, false); 
			    				setDeviceProfileValue(DevProfileConstants.PWLength_Keys[1], "4", settingsDoc, true); 
			    				setDeviceProfileValue(DevProfileConstants.PWRepeatChar_Keys[1], "0", settingsDoc, true); 			    		
		    				} else {
			    				setDeviceProfileValue(DevProfileConstants.PWAlphanumeric_Keys[1], "1", settingsDoc, false); 
			    				setDeviceProfileValue(DevProfileConstants.PWLength_Keys[1], "8", settingsDoc, true); 
			    				setDeviceProfileValue(DevProfileConstants.PWRepeatChar_Keys[1], "1", settingsDoc, true); 		    			
		    				}
		    			} else if("AlphaNumeric".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWAlphanumeric_Keys, settingsDoc, value, false);
		    			} else if("banUnsecure".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.BanUnsecure_Keys, settingsDoc, value, false);
		    			} else if("banUnsecureAction".equalsIgnoreCase(key)) {
		    				valueRC = updateSecuritySetting(DevProfileConstants.BanUnsecureAction_Keys, settingsDoc, value, false);
		    			} else if("banCamera".equalsIgnoreCase(key)) {
		    				valueRC = updateSecuritySetting(DevProfileConstants.BanCamera_Keys, settingsDoc, value, false);
		    			} else if("banCameraAction".equalsIgnoreCase(key)) {
		    				valueRC = updateSecuritySetting(DevProfileConstants.BanCameraAction_Keys, settingsDoc, value, false);
		    			} else if( "complexCount".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWComplexCount_Keys, settingsDoc, value, true);
		    			} else if( "complex".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWComplex_Keys, settingsDoc, value, false);
		    			} else if( "consecNum".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWConsec_Keys, settingsDoc, value, true);
		    			} else if( "expire".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWExpire_Keys, settingsDoc, value, true);
		    			} else if( "history".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWHistory_Keys, settingsDoc, value, true);
		    			} else if( "repeatChar".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWRepeatChar_Keys, settingsDoc, value, true);
		    			} else if( "upperLower".equalsIgnoreCase(key)){
		    				valueRC = updateSecuritySetting(DevProfileConstants.PWUpperLower_Keys, settingsDoc, value, true);	    			
		    			} else {
		    				// An unknown key stops the loop, and the error text quotes the entire
		    				// settings string.
		    				rc = "key "+key+" in settings input "+settings+ " is invalid";
				  		 	break;
		    			}
				    	
				    	// Errors from the helpers are prefixed with the key. For example,
				    	// pwLen=abc yields an error naming pwLen and abc, and the remaining tokens
				    	// are not processed.
				    	if( !"".equals(valueRC)) {
				    		rc = "Key "+key+" value "+ valueRC;
					    	break;
				    	}
				       }
				    
				  // if no maximum attachment size is set, use the default value
				   if(!settingsDoc.hasItem(DevProfileConstants.MaxAttachSize[0]) && !clearRequested ){
					   if(DominoDeviceProfileAccess.adminMaxAttDefault != -1 ) {
						   ContentStore.recycleDominoObject( settingsDoc.replaceItemValue(DevProfileConstants.MaxAttachSize[0], DominoDeviceProfileAccess.adminMaxAttDefault));
					   }
					   else {
						   ContentStore.recycleDominoObject( settingsDoc.replaceItemValue(DevProfileConstants.MaxAttachSize[0], Integer.parseInt(Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString())));
					   }
				   }
				   // A clear undoes only what this command wrote. If the policySetCmdUsed marker
				   // is present, it is removed along with the attachment size and
				   // policySetCmdClear is set. A document without the marker is treated as a real
				   // policy and left as it is. Any other request stamps the marker so a later
				   // clear can find it.
				   if (clearRequested) {
					   // "clear" only removes settings that were made by the policy set command and
					   //   marks the doc as cleared; other policies are left alone.
					   if (settingsDoc.hasItem("policySetCmdUsed")) {
						   settingsDoc.removeItem("policySetCmdUsed");
						   settingsDoc.removeItem(DevProfileConstants.MaxAttachSize[0]);
						   ContentStore.recycleDominoObject( settingsDoc.replaceItemValue("policySetCmdClear","1"));
						   clearNeedsSave = true;
					   } else {
						   if (settingsDoc.hasItem(DevProfileConstants.MaxAttachSize[0])) {
							   if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  663, 0,
									  	 			  	"Trying to clear a real Domino policy, command ignored");
						   } 
					   }
				   } else{
					   // mark that settings were applied by the policy set command
					   ContentStore.recycleDominoObject( settingsDoc.replaceItemValue("policySetCmdUsed","1"));
				   }
				   
				   // On an error, edits made in memory by earlier tokens are not saved. A clear
				   // that changed the document is saved regardless.
				   if(!"".equals(rc) && !clearNeedsSave){
				 		  return rc;} 
					
				    settingsDoc.save();
				    
				}else
					settingsDoc.removePermanently(true);
			}
			
		} catch(NotesException notesEx){
			// Exceptions become an error text in rc. The finally block recycles the policy
			// document on every path.
			rc = "NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to process command";
			if(XLog.isLoggable(XLog.SEVERE))
			  	 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  687, 0,
			  	 			  	 	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to processing command", notesEx);
		} catch(Exception ne){
			rc = "Exception "+ne.getMessage()+"occurred trying to process command"; 
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setSecuritySettings",  693, 0,
			  	 						"Exception occurred trying to process command", ne);
		}finally {
			// clean up our profile doc
			ContentStore.recycleDominoObject( settingsDoc );
		}
		
		return rc;
	}	
	
	/**
	 * Writes a comma-separated key=value list straight onto device profiles. It targets one
	 * device, or for null or "*" every account device except the "Intera" and "primesync" entries.
	 * Every key is taken as a literal item name, with an optional %int or %str suffix on the
	 * value. Returns "" or the first error. Each profile is saved only while rc is still empty, so
	 * profiles handled before an error keep their changes and the rest stay unsaved.
	 */
	public String setDeviceSettings(String userId, String settings, String deviceID, DominoDBInfo dbInfo ){
		
		final String mailServer;
		final String mailFile;
		
		mailServer = dbInfo.getServer();
		mailFile = dbInfo.getPath();
		
		String rc = "";

		// check if mail server and file are provided
		if(mailServer==null || mailFile==null){
			  if(XLog.isLoggable(XLog.FINEST))
				  XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  736, 0,
			 			  	 "Unable to access device profiles: user mailserver or mailfile information "
				  			  +"missing.");
			  return "user mailserver or mailfile information missing";
		}
		
		// user mail database
		Database db = null;
		ProfileAccessor profileAccessor = null;
		
		List<Document> settingsDocs = new ArrayList<Document>();
		
		String valueRC = "";
		boolean numberType = false;

		try {
			// set up the database request
			db = Dispatch.getDispatchThreadData().getDatabaseWithFailover(
					mailServer,
					mailFile,
					false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));

			if(db == null || !db.isOpen()){
				  rc = "unable to open database " +mailFile+ " on server "+mailServer;
				  if(XLog.isLoggable(XLog.FINEST))
				  	 XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  753, 0,
				  	 			  	 	"Unable to access device profiles: " +rc);		
				  return rc;
			}
			profileAccessor = new ProfileAccessor(mailServer,
						                mailFile);
			
			 if(null==deviceID || "*".equals(deviceID)) {
				 
				   // The device list comes from the account query, not from the devprofile
				   // documents, so a listed device without a profile is skipped.
				   long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
				    
				   List<SelectDevicesByAccountID.ResultRow>devices = SelectDevicesByAccountID.getArrayList(accountId);
				    
				    for(SelectDevicesByAccountID.ResultRow device : devices){
				    	String deviceName = device.deviceName;
				    	// skip the Intera and primesync entries
				    	if (!"Intera".equals(deviceName) && !"primesync".equals(deviceName)) {
				    		Document doc = null;
				    		try{
				    			doc = profileAccessor.getProfileDocument("devprofile", deviceName, false);
				    		 	    			
				    		} catch (CAException caEx) {
				    			if (XLog.isLoggable(XLog.SEVERE))
				    				XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings", 782, 0, caEx);
				    			
				    			// A read failure sets rc, which also stops token processing for
				    			// every profile that was read successfully.
				    			rc = "Exception occurred reading Device Profile " + deviceID + " for user " + userId;
				    		}
				    		if (doc != null)
				    			settingsDocs.add(doc);
				    	}
				    }
			 } else {
				Document doc = null;
				try{
					doc = profileAccessor.getProfileDocument("devprofile", deviceID);
				}catch(CAException caEx){
	    			if (XLog.isLoggable(XLog.SEVERE))
	    				XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings", 803, 0, caEx);
	    			
	    			rc = "Exception occurred reading Device Profile " + deviceID + " for user " + userId;
	    		}
				if (doc != null)
					settingsDocs.add(doc);
			 }
			 
			 for (Document settingsDoc : settingsDocs) {
				 // Null or invalid documents are skipped without affecting rc.
				 if (settingsDoc == null || !settingsDoc.isValid())
					 continue;
				
				StringTokenizer st = new StringTokenizer(settings, ",");
			    while (st.hasMoreTokens() && "".equals(rc)) {
			       	numberType = false;
			       	String token = st.nextToken();
			       	String [] tokenParts = token.split("=", 2);
			       	String key = tokenParts[0].trim();

			       	if (tokenParts.length != 2) {
			       		if(XLog.isLoggable(XLog.FINEST))
			       			XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  828, 0,
			       				"No value specified for key "+key+" , removing.");
				
			       		settingsDoc.removeItem(key);
			       		continue;
			       	}

			       	String value = tokenParts[1].trim();
			       	// Unlike setSecuritySettings, every value is split on '%' here. A value
			       	// without '%' is written as a plain string, "5%int" writes the number 5 and
			       	// "on%str" writes the string on; any other suffix stops with an error.
			       	tokenParts = value.split("%", 2);
			       	if (tokenParts.length == 1) {
			       		if(XLog.isLoggable(XLog.FINEST))
			       			XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  836, 0,
			       				"Not 0 length case");
			    			value = tokenParts[0].trim();
			       	} else {
			       		value = tokenParts[0].trim();
			       		String dataType = tokenParts[1].trim();
			       		if ("int".equalsIgnoreCase(dataType)) {
			       			numberType = true;
			       		} else if(!"str".equalsIgnoreCase(dataType)) {
			       			rc = "Invalid datatype " + dataType;
			       			break;
			       		}
				   }
						
			       if(XLog.isLoggable(XLog.FINER)){
			    	   XLog.zIMPLfiner("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  855, 0,
			       			"Updating " + key + "=" + value + " in profile " + settingsDoc.getNameOfProfile() + settingsDoc.getKey());
						}
			       // The key itself is the item name. "true" and "false" values become "1" and "0"
			       // inside setDeviceProfileValue.
			       valueRC = setDeviceProfileValue(key,value,settingsDoc,numberType);
			       if( !"".equals(valueRC)) {
			    	   rc = "Key "+key+" value "+ valueRC;
			       		break;
			       }
			    }
						
			    // Each profile is saved separately. Once rc holds an error, this and every later
			    // profile stays unsaved.
			    if("".equals(rc))
				   settingsDoc.save();
			 }
			 
		} catch(NotesException notesEx){
			rc = "NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to process command";
			if(XLog.isLoggable(XLog.SEVERE))
			  	 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  879, 0,
			  	 			  	 	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to processing command", notesEx);
		} catch(Exception ne){
			rc = "Exception "+ne.getMessage()+"occurred trying to process command"; 
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "setDeviceSettings",  885, 0,
			  	 						"Exception occurred trying to process command", ne);
		}finally {
			// clean up our profile docs
			for (Document doc : settingsDocs)
				ContentStore.recycleDominoObject(doc);
		}
		return rc;
	}
	
	/**
	 * Writes one value to the item named for each device type in keys, skipping types whose entry
	 * is the empty string. Stops at the first error text from setDeviceProfileValue. keys must
	 * hold at least as many entries as deviceTypeStr. Example: keys {"a","","c"} with three device
	 * types writes items a and c only.
	 */
	private String updateSecuritySetting(String [] keys, Document settingsDoc, String value, boolean number){
		String rc = "";
		for( int devType =0 ; devType< DevProfileConstants.deviceTypeStr.length  ;devType++) {
			if("".equals(keys[devType]))
				continue;
			rc = setDeviceProfileValue(keys[devType], value, settingsDoc, number);
			if( !"".equals(rc))
				return rc;
		}
		return rc;
	}
	
	/**
	 * Writes value to field on doc and returns "" or an error text instead of throwing. With
	 * number set, the value must parse as an int: "8" becomes 8 and "8.5" is an error. Otherwise
	 * "true" and "false" in any case become "1" and "0", and any other text is stored as given.
	 * The returned Item is recycled at once, and nothing is saved here.
	 */
	private String setDeviceProfileValue( String field, String value, Document doc, boolean number){
		String rc = "";
		
		try {
			if (number) {
				try {
					int valueNum = Integer.parseInt(value);
					ContentStore.recycleDominoObject( doc.replaceItemValue(field,valueNum));
				} catch (NumberFormatException nex) {
					rc = value+"is not a numeric value";
				}
			} else {
				if( "true".equalsIgnoreCase(value))
					ContentStore.recycleDominoObject( doc.replaceItemValue(field,"1"));
				else if("false".equalsIgnoreCase(value))
					ContentStore.recycleDominoObject( doc.replaceItemValue(field,"0"));
				else
					ContentStore.recycleDominoObject( doc.replaceItemValue(field, value));
			}
		} catch (NotesException ex) {
			rc = "was not processed. NotesException "+ex.id+" occurred";
		}
		return rc;
	}


	
	/**
	 * Resolves the user's location through Monitor and delegates to the DominoDBInfo overload. If
	 * the lookup fails, it prints why and returns COMPLIANCE_UNKNOWN without looking at any
	 * device.
	 */
	public int getDevicePolicyStatus(AbstractAddinCommand tellCmd, String userId, String devId, boolean summaryOnly, Locale locale){
		
		String msg;
		
		// Get user info
		DominoDBInfo dbInfo = Monitor.getDominoDBInfo(userId);
		
		// verify user info is valid
		if (null == dbInfo || !dbInfo.isSet()) {
			// report why the user's mail server or mail file information is missing
			if (null == dbInfo) {
				msg = "User "+userId+"'s mail server or mail file information was not returned by Monitor.";
			} else {
				msg = "User "+userId+"'s mail server or mail file information was not returned by Monitor."
						+"  Lookup failed with rc(" + dbInfo.getLookupReturnCode()
						+")='"+Dispatch.getNativeAccess().lookupReturnCodeToString(dbInfo.getLookupReturnCode())
						+".";
			}
			tellCmd.printMessage(msg);
			// A failed lookup is logged as an error, unless the server is quitting or the lookup
			// itself reported a server shutdown; those cases are logged only at FINE.
			if (!Dispatch.isQuitRequested() && (null == dbInfo || NativeAccess.RC_VALUSER_SERVER_SHUTDOWN != dbInfo.getLookupReturnCode())) {
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "getDevicePolicyStatus",  1029, 0, msg);
			} else {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.util", "DeviceProfileCmds", "getDevicePolicyStatus",  1025, 0, msg);
			}
			return COMPLIANCE_UNKNOWN;
		}
		
		return getDevicePolicyStatus(tellCmd, dbInfo, devId, summaryOnly, locale);
	}

	/**
	 * Prints compliance for one device, or with "*" for all account devices except "primesync",
	 * and returns the code set for the last device reached. It reads each device's policy
	 * ("devprofile") and reported state ("secprofile"). Non-ActiveSync devices are graded item by
	 * item into compliance[0]; ActiveSync devices are graded by protocol version. summaryOnly
	 * chooses between one localized summary line and a detailed indented report. Exceptions are
	 * printed through tellCmd, and the result stays at whatever was set before.
	 */
	public int getDevicePolicyStatus(AbstractAddinCommand tellCmd, DominoDBInfo dbInfo, String devId, boolean summaryOnly, Locale locale){

		ProfileAccessor pa = null;
		Set<String> deviceSet = new HashSet<String>();
		Document securityDoc = null;
		Document profileDoc = null;
		String indent = "\t";
		int retStatus = COMPLIANCE_UNKNOWN;
		// Message keys indexed in step with complianceArray, by the graded item: 0 devCpwEnable, 1
		// devCinactivity, 2 devCSCEncrypt, 3 devCwipeLocal, 4 devCpwStren, 5 device encryption, 6
		// to 9 app-level items, 10 extEmailSupported, 11 camera ban support. Index 5 has no
		// limited message.
		String [] limitedMsg = {"NTS_ADDIN_SECURITY_008", "NTS_ADDIN_SECURITY_011", "NTS_ADDIN_SECURITY_012",
				"NTS_ADDIN_SECURITY_013", "NTS_ADDIN_SECURITY_010", "", "NTS_ADDIN_SECURITY_038",
				"NTS_ADDIN_SECURITY_039", "NTS_ADDIN_SECURITY_040", "NTS_ADDIN_SECURITY_041",
				"NTS_ADDIN_SECURITY_042", "NTS_ADDIN_SECURITY_043"};
		String [] violationMsg = {"NTS_ADDIN_SECURITY_014", "NTS_ADDIN_SECURITY_017", "NTS_ADDIN_SECURITY_018",
				"NTS_ADDIN_SECURITY_019", "NTS_ADDIN_SECURITY_016", "NTS_ADDIN_SECURITY_036", 
				"NTS_ADDIN_SECURITY_038", "NTS_ADDIN_SECURITY_039", "NTS_ADDIN_SECURITY_040",
				"NTS_ADDIN_SECURITY_041", "NTS_ADDIN_SECURITY_042", "NTS_ADDIN_SECURITY_043"};
		// Indexed in step with the six flags that checkASCompliance fills.
		String [] limitedASMsg = {"NTS_ADDIN_SECURITY_029", "NTS_ADDIN_SECURITY_030", 
				"NTS_ADDIN_SECURITY_031", "NTS_ADDIN_SECURITY_032", "NTS_ADDIN_SECURITY_033", 
				"NTS_ADDIN_SECURITY_034"};
		try {
			
			// collect the devices to check
			if (null != devId) {
				// A null devId leaves the set empty, which leads to the not-found message with a
				// null device. "*" for an account with no devices leads to the no-devices message.
				if ("*".equals(devId)) {
					long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
					List<SelectDevicesByAccountID.ResultRow>devices = SelectDevicesByAccountID.getArrayList(accountId);
					for (SelectDevicesByAccountID.ResultRow device : devices) {
						if (!"primesync".equals(device.deviceName)) {
							deviceSet.add(device.deviceName);
						}
					}
				} else {
					deviceSet.add(devId);
				}
			}
			
			if (!summaryOnly) {
				tellCmd.printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_025"));
			}

			// Process each device
			if (!deviceSet.isEmpty()){
				pa = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
	
				// complianceArray keeps each item's own code for the detailed report. compliance
				// is a one-element array so compliantStatus can change the device's overall status
				// in place.
				int [] complianceArray = new int [violationMsg.length];
				int []compliance = new int[1];
				for (String device : deviceSet ){
		
					// Each device starts as fully compliant; the checks below move it to other
					// codes.
					compliance[0] = COMPLIANCE_COMPLIANT;
					
					// Get the device security status document
					securityDoc = pa.getProfileDocument("secprofile", device);
					profileDoc = pa.getProfileDocument("devprofile", device);
					ContentStore cs = new ContentStore();
					
					// Get the device policy document values
					String policyPwEnable = cs.getFieldAsString(profileDoc, DevProfileConstants.EnableDevPassword[0]);
					if(null==policyPwEnable)
						policyPwEnable= "0";
					
					String policySCE = cs.getFieldAsString(profileDoc, DevProfileConstants.StorageCardEncrypt[0]);
					if(null==policySCE)
						policySCE= "0";
					
					String bannedUnsecure = cs.getFieldAsString(profileDoc, "devPbanned");
					if(null==bannedUnsecure)
						bannedUnsecure = "0";
					
					boolean AS_Device=false;
					boolean Android_Device=false;
					
					// check the device info field first to check if this is an ActiveSync or Android device
					String description = cs.getFieldAsString(profileDoc, "devPinfo");
					// Android is decided from the device info text first. A device that is not
					// Android is treated as ActiveSync only when its policy document carries the
					// BanCamera item.
					if(null!=description && description.contains("Android"))
						Android_Device = true;
					// otherwise a device with the BanCamera field is treated as an ActiveSync device
					else if(profileDoc.hasItem(DevProfileConstants.BanCamera[0]))
						AS_Device=true;
					
					String banCamera = cs.getFieldAsString(profileDoc, DevProfileConstants.BanCamera[0]);	
					if(null==banCamera)
						banCamera= "0";
					
					String appLevelPw = cs.getFieldAsString(profileDoc, DevProfileConstants.ApplLevelPW[0]);
					if(null==appLevelPw)
						appLevelPw= "0";
					
					String pwLocalStorage = cs.getFieldAsString(profileDoc, DevProfileConstants.PwLocalStore[0]);	
					if(null==pwLocalStorage)
						pwLocalStorage= "0";
					
					String disableExport = cs.getFieldAsString(profileDoc, DevProfileConstants.ExportAttachments[0]);	
					if(null==disableExport)
						disableExport= "0";
					
					String disableClipboard = cs.getFieldAsString(profileDoc, DevProfileConstants.CopyToClipboard[0]);	
					if(null==disableClipboard)
						disableClipboard= "0";
					
					String externDomainMail = cs.getFieldAsString(profileDoc, DevProfileConstants.ExtDomain[0]);	
					if(null==externDomainMail)
						externDomainMail= "0";
													
					//If the policy indicates no device management, then no status to report
					if(!"1".equals(policyPwEnable) && !"1".equals(policySCE) &&
					   !"1".equals(banCamera)      && !"1".equals(appLevelPw) &&
					   !"1".equals(pwLocalStorage) && !"1".equals(disableExport) &&
					   !"1".equals(disableClipboard)  && !"1".equals(externDomainMail)){
						// If none of the eight policy switches is "1", the device is reported as
						// unmanaged and the method returns COMPLIANT at once, so devices later in
						// the set are not reported.
						if (summaryOnly)
							tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_032", locale));
						else
							tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_021", device));
						return COMPLIANCE_COMPLIANT;
						
					}else{
						
						// A banned unsecure device returns COMPLIANCE_BANNED immediately, which
						// also ends the loop over devices.
						if("1".equals(bannedUnsecure)){
							if (summaryOnly)
								tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_044", locale));
							else
								tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_028", device));
							return COMPLIANCE_BANNED;
						}else {
						
							//for the other devices use security profile Device Security Information
							if(!AS_Device){
								// Non-ActiveSync devices are graded item by item only when the
								// security profile carries devCpwEnable. Otherwise the client
								// security level derived from its description picks NOT_SUPPORTED,
								// and failing that, PENDING or UNKNOWN.
								if(securityDoc.hasItem("devCpwEnable")){
									Item passwordStatus =  securityDoc.getFirstItem("devCpwEnable");
									Item encryptionStatus = securityDoc.getFirstItem("devCSCEncrypt");
									// A value of -1 in both the password and card encryption items
									// gives NOT_SUPPORTED, and no item-level grading is done.
									if (null != passwordStatus && null != encryptionStatus && "-1".equals(passwordStatus.getValueString()) && "-1".equals(encryptionStatus.getValueString())) {
										compliance[0] = COMPLIANCE_NOT_SUPPORTED;
									} else {
										// Pending is set before grading. A later NOT_COMPLIANT or
										// unexpected item value from compliantStatus replaces it,
										// while LIMITED and NOT_SUPPORTED items leave it as it is.
										if( securityDoc.hasItem("securityPending") && "1".equals(cs.getFieldAsString(securityDoc, "securityPending")))
											compliance[0] = COMPLIANCE_PENDING;
										complianceArray[0] = compliantStatus(passwordStatus,compliance,"devCpwEnable", false);
	
										//special case for Android: the status is limited when complex passwords
										//or device encryption required by the policy are not supported
										if (Android_Device && "1".equals(policyPwEnable) && COMPLIANCE_COMPLIANT == compliance[0]) {
											// Runs only while the device is still fully compliant
											// after the password check. Example: a client without
											// complex password support becomes LIMITED when the
											// policy has strength "5", or history or expiry set to
											// "1". A client without encryption support also
											// becomes LIMITED when the policy turns encryption on.
											String complexSupported = cs.getFieldAsString(securityDoc,DevProfileConstants.ComplexPwSupported[0]);
											String encryptSupported = cs.getFieldAsString(securityDoc,"devCdeviceEncryptionSupport");
											String encryptEnabled = cs.getFieldAsString(profileDoc,DevProfileConstants.EncryptOtherDevice[0]);
											
											if (!"1".equals(complexSupported )) {
												String pwType = cs.getFieldAsString(profileDoc,DevProfileConstants.PWStrength_Keys[0]);
												String pwHistory = cs.getFieldAsString(profileDoc,DevProfileConstants.PWHistory_Keys[0]);
												String pwExpire = cs.getFieldAsString(profileDoc,DevProfileConstants.PWExpire_Keys[0]);
												if ("5".equals(pwType) || "1".equals(pwHistory) || "1".equals(pwExpire)) {
													compliance[0] = COMPLIANCE_COMPLIANT_LIMITED;
												}
											}
											
											// If the client does not support encryption and the policy has encryption enabled
											//   mark the device status as 'limited'.
											if (!"1".equals(encryptSupported) && "1".equals(encryptEnabled)) {
												compliance[0] = COMPLIANCE_COMPLIANT_LIMITED;
											}
										}
										
										// Once an item without the unsupported flag returns
										// NOT_COMPLIANT, compliantStatus sets that status and no
										// later check in this branch raises it again, so one
										// failing item makes the whole device non-compliant.
										complianceArray[1] = compliantStatus(securityDoc.getFirstItem("devCinactivity"), compliance,"devCinactivity", false);
										complianceArray[2] = compliantStatus(encryptionStatus,compliance,"devCSCEncrypt", false);
										complianceArray[3] = compliantStatus(securityDoc.getFirstItem("devCwipeLocal"),compliance,"devCwipeLocal", false);
										complianceArray[4] = compliantStatus(securityDoc.getFirstItem("devCpwStren"), compliance,"devCpwStren", false);
										
										// Android devices grade devCdeviceEncrypted only when the
										// policy wants encryption and the client reports support
										// for it. Other devices are marked non-compliant when the
										// policy wants encryption and devCencryption is missing,
										// and index 5 is then left unwritten.
										if (Android_Device) {	
											if ("1".equals(policyPwEnable) && "1".equals(cs.getFieldAsString(profileDoc,DevProfileConstants.EncryptOtherDevice[0])) &&
												"1".equals(cs.getFieldAsString(securityDoc,"devCdeviceEncryptionSupport"))) {												
												complianceArray[5] = compliantStatus(securityDoc.getFirstItem("devCdeviceEncrypted"),compliance,"devCdeviceEncrypted", false);
											}
										}
										else {
											// If the password is enabled and encrypt other storage area is also enabled, 
											// but the device security status document does not have the devCencryption item, 
											// then the device is not compliant.
											if ("1".equals(policyPwEnable) && "1".equals(cs.getFieldAsString(profileDoc,DevProfileConstants.EncryptOtherDevice[0])) && 
												!securityDoc.hasItem("devCencryption")) { 
												compliance[0] = COMPLIANCE_NOT_COMPLIANT;
											}
											else				
												complianceArray[5] = compliantStatus(securityDoc.getFirstItem("devCencryption"),compliance,"devCencryption", false);
										}
										
										// App-level features are graded with unsupported set, so a
										// missing item counts as NOT_SUPPORTED and a 0 value only
										// lowers a compliant device to LIMITED. Indexes 6 to 9 all
										// read the same devPAppLevelPwSupport item from the policy
										// document.
										if ("1".equals(appLevelPw))
											complianceArray[6] = compliantStatus(profileDoc.getFirstItem("devPAppLevelPwSupport"),compliance,"devPAppLevelPwSupport", true);
	
										if ("1".equals(pwLocalStorage))
											complianceArray[7] = compliantStatus(profileDoc.getFirstItem("devPAppLevelPwSupport"),compliance,"devPAppLevelPwSupport", true);
										
										if("1".equals(disableExport))
											complianceArray[8] = compliantStatus(profileDoc.getFirstItem("devPAppLevelPwSupport"),compliance,"devPAppLevelPwSupport", true);
										
										if ("1".equals(disableClipboard))
											complianceArray[9] = compliantStatus(profileDoc.getFirstItem("devPAppLevelPwSupport"),compliance,"devPAppLevelPwSupport", true);
										
										if("1".equals(externDomainMail))
											complianceArray[10] = compliantStatus(profileDoc.getFirstItem("extEmailSupported"),compliance,"extEmailSupported", true);
										
										if("1".equals(banCamera))
											complianceArray[11] = compliantStatus(securityDoc.getFirstItem(DevProfileConstants.BanCameraSupported[0]), compliance, DevProfileConstants.BanCameraSupported[0], true);
									}
									// The two items fetched before grading are recycled here.
									// Items fetched inline for the other calls are not held in a
									// variable.
									ContentStore.recycleDominoObject(passwordStatus);
									ContentStore.recycleDominoObject(encryptionStatus);
								}else{
									String devDescription = cs.getFieldAsString(profileDoc, "devPinfo");
									String[] tempdescription = UpdateTravelerDB.getInstance().devDescriptionParts(devDescription);
									if("0".equals(UpdateTravelerDB.getInstance().securityLevelClient(tempdescription)))
										compliance[0] = COMPLIANCE_NOT_SUPPORTED;
									else
									if( securityDoc.hasItem("securityPending") && "1".equals(cs.getFieldAsString(securityDoc, "securityPending")))
										compliance[0] = COMPLIANCE_PENDING;
									else
										compliance[0] = COMPLIANCE_UNKNOWN;
								}
								
								// The reported and required inactivity values are read only to
								// fill the inactivity violation message.
								String deviceIAT = cs.getFieldAsString(securityDoc,"devCinactivityV");
								int policyIAT = cs.getFieldAsInteger(profileDoc,DevProfileConstants.MaxInactivityTimeout[0]);
								

								if(COMPLIANCE_PENDING == compliance[0]){
									if (summaryOnly)
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_045", locale));
									else
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_035", device));
								}else if(COMPLIANCE_COMPLIANT == compliance[0]){		
									if (summaryOnly)
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_033", locale));
									else
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_022", device));
								}else if(COMPLIANCE_COMPLIANT_LIMITED == compliance[0]){
									if (summaryOnly)
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_034", locale));
									else {
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_023", device));
										// Only entries equal to COMPLIANT_LIMITED are listed.
										// Items returning NOT_SUPPORTED lowered the device to
										// LIMITED but are not named, and the empty key at index 5
										// is skipped.
										for(int i =0; i<complianceArray.length; i++){
											if(complianceArray[i] == COMPLIANCE_COMPLIANT_LIMITED){
												if(!"".equals(limitedMsg[i]))
													tellCmd.printMessage(indent+MsgResource.getMessage(limitedMsg[i]));
											}
										}
									}
								}else if(COMPLIANCE_NOT_COMPLIANT == compliance[0]){
									if (!summaryOnly){
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_020", device));
										// When devCerrCode is "1", a single message replaces the
										// item list. The check sits inside the loop but ends it on
										// the first pass.
										String errCode = cs.getFieldAsString(securityDoc,"devCerrCode");
										for(int i =0; i < complianceArray.length; i++){
											if("1".equals(errCode)) {
												tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_027"));
												break;}
											if(complianceArray[i] == COMPLIANCE_COMPLIANT_LIMITED)
												tellCmd.printMessage(indent+MsgResource.getMessage(limitedMsg[i]));
											if(complianceArray[i] == COMPLIANCE_NOT_COMPLIANT){
												// Inactivity, wipe and strength violations are
												// printed only when the password item itself was
												// compliant. The encryption violation is printed
												// only when the policy asks for encryption. Other
												// indexes print nothing for NOT_COMPLIANT.
												switch(i){
												case 0:
												case 2:
													tellCmd.printMessage(indent+MsgResource.getMessage(violationMsg[i]));
													break;
												case 1:
													if(complianceArray[0] == COMPLIANCE_COMPLIANT)
														tellCmd.printMessage(indent+MsgResource.getMessage(violationMsg[i], deviceIAT, policyIAT));
													break;
												case 3:
												case 4:
													if(complianceArray[0] == COMPLIANCE_COMPLIANT)
														tellCmd.printMessage(indent+MsgResource.getMessage(violationMsg[i]));
													break;
												case 5:
													// report the encryption violation only when the policy enables encryption
													if ("1".equals(policyPwEnable) && "1".equals(cs.getFieldAsString(profileDoc,DevProfileConstants.EncryptOtherDevice[0]))) 
														tellCmd.printMessage(indent+MsgResource.getMessage(violationMsg[i]));
													break;
												}
											}
										}
									}
									else
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_031", locale));
								}else if(COMPLIANCE_UNKNOWN == compliance[0]){
									if (summaryOnly)								
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_035", locale));
									else
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_024", device));
								}else if(COMPLIANCE_NOT_SUPPORTED == compliance[0]){
									if (summaryOnly)
										tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_042", locale));
									else
										tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_026", device));
								}
								if (!summaryOnly)
									tellCmd.printMessage("");
								
								// With several devices the returned code belongs to the last
								// device graded, not the worst one.
								retStatus = compliance[0];
							}else{
								// An ActiveSync device that is still provisioning returns
								// COMPLIANCE_PENDING immediately, ending the device loop.
								if(securityDoc.hasItem("securityPending")){
									String as_provisioning =cs.getFieldAsString(securityDoc,"securityPending"); 
									if("1".equals(as_provisioning)){
										if (summaryOnly)
											tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_045", locale));
										else
											tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_035", device));
										
										return COMPLIANCE_PENDING;
									}
								}
								// The protocol version decides which policy items the client
								// cannot enforce. Any flagged item makes the device LIMITED, with
								// one header line and one line per flag. Without an
								// AS_ProtocolVersion item nothing is printed and retStatus keeps
								// its earlier value.
								if(profileDoc.hasItem("AS_ProtocolVersion")){
									Item as_versionSetting = profileDoc.getFirstItem("AS_ProtocolVersion");
									int as_Version = as_versionSetting.getValueInteger();
									boolean[] unsupportedFlags = {false, false, false, false, false, false};
									DominoDeviceProfileAccess.checkASCompliance(unsupportedFlags, as_Version, profileDoc);
									boolean limitedStatus = false ;
									for(int i=0; i<unsupportedFlags.length; i++){
										if(unsupportedFlags[i]){
											if(!limitedStatus){
												limitedStatus = true;
												if (summaryOnly)
													tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_034", locale));
												else
													tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_023", device));
											}
											if (!summaryOnly)
												tellCmd.printMessage(indent+MsgResource.getMessage(limitedASMsg[i]));
										}
									}
									if(!limitedStatus){
										if (summaryOnly)
											tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_033", locale));
										else
											tellCmd.printMessage(indent+MsgResource.getMessage("NTS_ADDIN_SECURITY_022", device));
										retStatus = COMPLIANCE_COMPLIANT;
									}else
										retStatus = COMPLIANCE_COMPLIANT_LIMITED;
								}
							}
						}
					}
				}
			}
			else if("*".equals(devId))
				tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale,dbInfo.getTravelerUser()));
			else
				tellCmd.printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, devId, dbInfo.getTravelerUser()));
				
		}catch(NotesException notesEx) {
			tellCmd.printException("\tNotesException "+notesEx.text+" id="+notesEx.id+" occurred processing command", notesEx);
		}catch (CAException caEx) {
			// A CAException raised while opening the profile database is dropped without output;
			// all others are printed through tellCmd.
			if (CAException.TASK_PROFILE_OPEN_DB != caEx.getCaTaskCode())
				tellCmd.printException("\tException occurred processing command. "+caEx, caEx);
		}catch(Exception ne){ 
			tellCmd.printException("\tException occurred processing command. "+ne, ne);
		}finally {
			// Only the documents of the last device reached are still referenced here. Both are
			// recycled even after an early return.
			try{
				//Recycles the security profile document	
				ContentStore.recycleDominoObject(securityDoc);
				ContentStore.recycleDominoObject(profileDoc);
				
				if(pa!=null){
					pa = null;
				}			
			   }catch(Exception dbex){
				   if(XLog.isLoggable(XLog.FINEST))
		    	 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "getDevicePolicyStatus",  1679, 0,
							  	"Exception cleaning up ProfileAccessor", dbex);
			   }
		}	
		return retStatus;
	}
	
	/**
	 * Parses one status item as a compliance code and folds it into compliance[0], returning the
	 * item's own code for the detail report. A missing item counts as COMPLIANT, or as
	 * NOT_SUPPORTED when unsupported is set. A read or parse failure counts as UNKNOWN and is
	 * flagged as an error so it is not logged twice.
	 */
	private final int compliantStatus(Item compliantItem, int [] compliance, String fieldName, boolean unsupported) {
		int rc = COMPLIANCE_COMPLIANT;
		boolean error = false;
		String value = null;
		try{
			// Example: an item holding "0" gives rc 0 (NOT_COMPLIANT). An item holding "abc"
			// throws NumberFormatException and gives UNKNOWN.
			if(null != compliantItem){
				value = compliantItem.getValueString();
				rc = Integer.parseInt(value);
			}else{
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "compliantStatus",  1715, 0,
								fieldName+" does not exist in device status profile");
				
				if(unsupported)
					rc = COMPLIANCE_NOT_SUPPORTED;
			}
		}catch(NotesException nex){
			if(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "compliantStatus",  1724, 0, 
							"NotesException "+nex.text+" id="+nex.id+" occurred trying to get Item "+fieldName+" value", nex);
			
			error = true;
			rc = COMPLIANCE_UNKNOWN;
		}catch(NumberFormatException ex){
			if(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "compliantStatus",  1732, 0, 
							fieldName+" value "+value+"is not a number", ex);
			
			error = true;
			rc = COMPLIANCE_UNKNOWN;
		}
		// Folding only ever lowers a COMPLIANT device for limited or unsupported codes.
		// NOT_SUPPORTED or LIMITED turn COMPLIANT into LIMITED and leave other states alone.
		// NOT_COMPLIANT always wins, unless unsupported is set and the device was still COMPLIANT,
		// in which case it becomes LIMITED.
		switch (rc) {
		case COMPLIANCE_NOT_SUPPORTED:
			if(compliance[0] == COMPLIANCE_COMPLIANT)
				compliance[0] = COMPLIANCE_COMPLIANT_LIMITED;
			break;
		case COMPLIANCE_COMPLIANT_LIMITED:
			if(compliance[0] == COMPLIANCE_COMPLIANT)
				compliance[0] = rc;
			break;
		case COMPLIANCE_NOT_COMPLIANT:
			if(unsupported){
				if(compliance[0] == COMPLIANCE_COMPLIANT)
					compliance[0] = COMPLIANCE_COMPLIANT_LIMITED;
				else
					compliance[0] = rc;
			}else
				compliance[0] = rc;
			break;
		case COMPLIANCE_COMPLIANT:
			break;
		// Any other code, such as PENDING, BANNED, UNKNOWN or a value like 7, is logged unless it
		// came from a read error, and is then treated as UNKNOWN. UNKNOWN replaces the device
		// status unless that is already NOT_COMPLIANT.
		default:
			if(!error){
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "compliantStatus",  1775, 0, 
						  fieldName+"has unexpected value of "+rc);
					
				rc = COMPLIANCE_UNKNOWN;
			}
			if(compliance[0] != COMPLIANCE_NOT_COMPLIANT)
				compliance[0] = rc;
			break;
		}
		return rc;
	}

	/**
	 * Writes a diagnostic dump of a user's profiles to fileOut. The order is: the user profile,
	 * whether defaults exclude the user, then for each active device its mapped policy values,
	 * server capabilities, device fields, remaining devP items and security profile, and finally
	 * the shared policy profile. NotesExceptions are reported in the output and logged; other
	 * exceptions are only logged.
	 */
	public void dumpDevProfileInfo(PrintStream fileOut, String userId){
		
		// initialize the local variables
		ProfileAccessor pa = null;

		// check if mail server and file are provided
		try {
			DominoDBInfo monitorDbInfo = Monitor.getDominoDBInfo(userId);
			if (null == monitorDbInfo || !monitorDbInfo.isSet()) {	
				fileOut.println("\tUnable to access device profiles: user mail server or mail file information "
				  			  +"missing.");
				if(XLog.isLoggable(XLog.FINEST))
					 	XLog.zIMPLfinest("com.pelrara.sync.util", "DeviceProfileCmds", "dumpDevProfileInfo",  1808, 0,
					 			  	 	"Unable to access device profiles: user mailserver or mailfile information missing.");		
				return;
			}
			
			// Profiles are read only from the Monitor location; no other location is tried.
			pa = new ProfileAccessor(monitorDbInfo.getServer(), monitorDbInfo.getPath());
		    
			ContentStore cs = new ContentStore();
	
			// Process UserProfile
		   	Document userProfileDoc = pa.getProfileDocument("userprofile", monitorDbInfo.getTravelerUser(), false);
			if (null != userProfileDoc) {
				fileOut.println();
				fileOut.println("Traveler User Profile:");
				fileOut.println();
	
				dumpProfileDocumment(fileOut, cs, userProfileDoc, true);
	
			    ContentStore.recycleDominoObject(userProfileDoc);
			    userProfileDoc = null;
			}
			
			Collection<String> includeList = new ArrayList<String>();
			Collection<String> excludeList = new ArrayList<String>();
			// Default settings are loaded into fresh collections only to report whether the user
			// falls outside the defaults. The Properties argument is not kept.
			DefaultSettings.getInstance().getDefaultSettings(new Properties(), includeList, excludeList);
			DominoDeviceProfileAccess  profileAccess = new DominoDeviceProfileAccess(monitorDbInfo);
			boolean excluded = profileAccess.isExcluded(includeList, excludeList);
			if(excluded){
				fileOut.println("   User is excluded from defaults settings.");
				fileOut.println("");
			}
			
			// Get the active devices for this user
			Set<String> deviceSet = PushServer.getInstance().getDevices(userId);
			
			// Process all active devices
			if( deviceSet != null && !deviceSet.isEmpty()){
				// Devices come from the push server's active set, so profiles of devices it does
				// not currently know are not dumped.
				for (String devId : deviceSet ){
					
					Document doc = pa.getProfileDocument("devprofile", devId, false);
					if (null == doc)
						continue;
						
					fileOut.println("Device ID: "+doc.getKey());
					fileOut.println();
		
					dumpProfileDocumment(fileOut, cs, doc, false);
					
					// Fetch and output all mapped values from the device profile
					for (int i = 0; i<DevProfileConstants.POLICYTABLELENGTH ; i++){
						// Each policy table row pairs an item name (column 0) with a display name
						// (column 1). Printed items are removed from the in-memory document so the
						// final devP pass does not print them twice; the document is never saved
						// here.
						Item item = doc.getFirstItem(DevProfileConstants.getXMLValue(i, 0));
						if (null != item) {
							// The auto-sync row is replaced by the peak and off-peak lines from
							// getSchedule when both values exist; otherwise the raw value is
							// printed.
							if (!DevProfileConstants.DeviceAutoSync[1].equals(DevProfileConstants.getXMLValue(i, 1)) || !getSchedule(doc, fileOut))
								fileOut.println(getDumpLine(DevProfileConstants.getXMLValue(i, 1),DominoDeviceProfileAccess.getValue(item),DUMP_LINE_LONG_MAX));
		
							ContentStore.recycleDominoObject(item);
							doc.removeItem(DevProfileConstants.getXMLValue(i, 0));
						}
					}
					
					// Fetch and output the servercapabilities(client field data)
					for(String serverCapability : DevProfileConstants.serverCapabilities)
						fileOut.println( getDumpLine(serverCapability, doc.getItemValueString(serverCapability),DUMP_LINE_LONG_MAX) );
						        
					// Fetch and output the non-XML mapped device fields 
					for( int i =0; i<DevProfileConstants.deviceTable.length ; i++){
						// Device table fields are printed even when the item is missing, by
						// passing a possibly null item to getValue, and are then removed like the
						// policy items.
						Item item = doc.getFirstItem(DevProfileConstants.deviceTable[i][0]);
						fileOut.println(getDumpLine(DevProfileConstants.deviceTable[i][1], DominoDeviceProfileAccess.getValue(item),DUMP_LINE_LONG_MAX));
						ContentStore.recycleDominoObject(item);
						doc.removeItem(DevProfileConstants.deviceTable[i][0]);
					}
			
					// Fetch and output all devP items
					final Vector<Item> docItems = doc.getItems();
					String itemName = null;
					// Only devP items that survived the removals above are printed, under their
					// raw item names.
					for (Item field : docItems) {
						try {
							itemName = field.getName();
							if(null != itemName && itemName.startsWith("devP")){
								fileOut.println( getDumpLine(itemName, DominoDeviceProfileAccess.getValue(field), DUMP_LINE_LONG_MAX) );
							}
							
							ContentStore.recycleDominoObject( field );
						} catch (NotesException err) {
							// An exception with id 4376 is logged as a deleted item and noted in
							// the dump, so the listing continues. Any other NotesException ends
							// the whole dump through the outer handler.
							if (4376 == err.id) {
								if(XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "dumpDevProfileInfo",  1909, 0,
										  "Skipping a deleted item. Prior fieldName: " + itemName + ". UNID = " + doc.getUniversalID());
								
								fileOut.println( getDumpLine("ERROR", "Item Deleted", DUMP_LINE_SHORT_MAX) );
							} else
								throw err;
						}
					}
	
					fileOut.println();
	
					ContentStore.recycleDominoObject( doc );
					doc = null;
		
					// The security profile is printed in full, with all its items, after the
					// device's policy values.
					Document securityDoc = pa.getProfileDocument("secprofile", devId);
					if (null != securityDoc) {
						fileOut.println("Traveler Security Profile:");
						fileOut.println();
			
						dumpProfileDocumment(fileOut, cs, securityDoc, true);
			
					    ContentStore.recycleDominoObject(securityDoc);
					    securityDoc = null;
					}
					    
				}
			}else{
				fileOut.println(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", Locale.ENGLISH,userId));
			}
	
			// Process user general policy document
			Document settingsDoc =  pa.getProfileDocument("travelerprofile","", false);
			// The shared policy profile is dumped once after all devices, even when the user has
			// none.
			if (null != settingsDoc) {
				fileOut.println("Traveler Policy Profile:");
				fileOut.println();
	
				dumpProfileDocumment(fileOut, cs, settingsDoc, true);
	
				ContentStore.recycleDominoObject(settingsDoc);
				settingsDoc = null;
			}
		} catch(NotesException notesEx){
			fileOut.println("\tNotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device profiles");
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "dumpDevProfileInfo",  1956, 0,
			  	 			  	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device profiles", notesEx);
		} catch(Exception e){ 
			// Only logged; unlike a NotesException, nothing is written to fileOut.
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "dumpDevProfileInfo",  1962, 0,
						 "Exception occurred trying to access device profiles", e);
		}
	}	

	/**
	 * Prints a profile's identity and audit metadata. When isIncludeItems is set, it also prints
	 * every item as name and text, except $UpdatedBy and $PublicAccess, which already appear in
	 * the header. Each item handle is recycled after printing.
	 */
	public void dumpProfileDocumment(PrintStream fileOut, ContentStore cs, Document profileDoc, boolean isIncludeItems) {
		
		try {
			fileOut.println(getDumpLine("Profile Name:",profileDoc.getNameOfProfile(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Key:",profileDoc.getKey(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("UNID:",profileDoc.getUniversalID(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Note ID:",profileDoc.getNoteID(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("HTTP URL:",profileDoc.getHttpURL(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Notes URL:",profileDoc.getNotesURL(),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Created on:",cs.getCreated(profileDoc),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Last Modifed on:",cs.getLastModified(profileDoc),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Updated By:",cs.getFieldAsTextListString(profileDoc, "$UpdatedBy"),DUMP_LINE_SHORT_MAX));
			fileOut.println(getDumpLine("Public Access:",cs.getFieldAsString(profileDoc, "$PublicAccess"),DUMP_LINE_SHORT_MAX));
		
			fileOut.println();
		
			if (isIncludeItems) {
				final Vector<Item> items = profileDoc.getItems();
				for (Item field : items) {
					String fieldName = field.getName();
					if (null != fieldName && !"$UpdatedBy".equalsIgnoreCase(fieldName) && !"$PublicAccess".equalsIgnoreCase(fieldName))
						fileOut.println(getDumpLine(fieldName,field.getText(),DUMP_LINE_SHORT_MAX));
	
					ContentStore.recycleDominoObject( field );
				}
				fileOut.println();
			}
		} catch(NotesException notesEx){
			fileOut.println("\tNotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device profiles");
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "dumpProfileDocumment",  2016, 0,
			  	 			  	"NotesException "+notesEx.text+" id="+notesEx.id+" occurred trying to access device profiles", notesEx);
		} catch(Exception ne){ 
			if(XLog.isLoggable(XLog.SEVERE))
				 XLog.zIMPLerror("com.pelrara.sync.util", "DeviceProfileCmds", "dumpProfileDocumment",  2022, 0,
			  	 						"Exception occurred trying to access device profiles", ne);
		}
	}

	/**
	 * Lets Date values share the string formatter; a null date is printed as the text "null".
	 */
	private String getDumpLine(String fieldName, Date dateValue, int maxFieldValueLength) {
		if (null == dateValue)
			return getDumpLine(fieldName, "null", maxFieldValueLength);
		
		return getDumpLine(fieldName, dateValue.toString(), maxFieldValueLength);
	}

	/**
	 * Formats one tab-indented dump line, appending a readable date to values that look like epoch
	 * milliseconds.
	 */
	private String getDumpLine(String fieldName, String fieldValue, int maxFieldValueLength) {
		String _fieldValue = fieldValue;
		try {
			long time = Long.parseLong(fieldValue);
			// Numbers above 31536000000, the number of milliseconds in 365 days, are treated as
			// epoch milliseconds and get a formatted date appended. Smaller numbers such as counts
			// or flags are left as they are. Non-numeric or null values throw inside parseLong and
			// are kept unchanged.
			if (time > 31536000000L) {
				StringBuilder sb = new StringBuilder(_fieldValue.length()+30);
				sb.append(_fieldValue);
				sb.append(" (");
				sb.append(dateFormatter.format(new java.util.Date(time)));
				sb.append(')');
				_fieldValue = sb.toString();
			}
		}
		catch (Exception e) {//not a timestamp, keep the value as is
		}
		// The name is left-aligned in 40 columns after a tab. An over-long value keeps its tail:
		// with a limit of 300, a 350-character value prints characters 50 to 349. A limit of 0 or
		// less turns truncation off.
		return String.format("\t%-40s\t%s", fieldName, (null == _fieldValue) ? "null" : 
													(0 < maxFieldValueLength && maxFieldValueLength < _fieldValue.length()) ? (_fieldValue.substring((_fieldValue.length() - maxFieldValueLength))) :
															_fieldValue);
	}
	
	/**
	 * Prints the peak and off-peak auto-sync modes in place of the single auto-sync line. Returns
	 * true only when both schedule items exist and have values, which tells the caller to skip its
	 * generic line. Both item handles are recycled before returning.
	 */
	private boolean getSchedule(Document doc, PrintStream fileOut) throws NotesException {
		
		boolean rc = false;
		
		String[] scheduleValues = new String[2];
		
		//Check for the peak and off-peak schedule items
		Item peak = doc.getFirstItem(DevProfileConstants.PEAKSCHEDULE[0]);
		Item offPeak = doc.getFirstItem(DevProfileConstants.OFFPEAKSCHEDULE[0]);
		// If either item or its value is missing, nothing is printed and false sends the caller
		// back to printing the raw auto-sync value.
		if (null != peak && null != offPeak) {
			final String[] values = {DominoDeviceProfileAccess.getValue(peak), DominoDeviceProfileAccess.getValue(offPeak)};
			if( null != values[0] && null != values[1]) {
				final String[] labels= {" (Peak)"," (OffPeak)"};
				
				for (int i = 0; i<scheduleValues.length;i++) {
					// Values map to labels: "1" is shown as Always Connected, "0" as Manual, and
					// anything else as Scheduled with the raw value, for example "Scheduled (30)".
					scheduleValues[i]= "Scheduled ("+values[i]+")";
					if ("1".equals(values[i]))
						scheduleValues[i] = "Always Connected";
					else if ("0".equals(values[i]))
						scheduleValues[i] = "Manual";
					
					fileOut.println( getDumpLine(DevProfileConstants.DeviceAutoSync[1]+labels[i],scheduleValues[i],DUMP_LINE_LONG_MAX));
				}
				rc = true;
			}
		}
		
		ContentStore.recycleDominoObject(peak);
		ContentStore.recycleDominoObject(offPeak);
		
		return rc;
	}
}
