/*
 * Reads, initializes and updates the device profile documents kept in a user's Domino database. It
 * merges built-in defaults, default settings and the policy document, and returns the result as
 * Properties maps or as an XML profile. Entry points such as getAllDeviceFilters, updateFromDevice
 * and getDeviceProfile select the device type and its settings-table offset, enter a per-user gate
 * and open the policy and 'devprofile' notes. New profiles are filled by setDefaults, and existing
 * ones are reconciled by policyUpdateCheck, which returns three change flags. Changes then reach
 * push listeners, security records and the server database, and Domino objects are recycled in
 * finally blocks.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.PolicyPolling;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import java.util.ArrayList;
import java.util.Vector;
import lotus.domino.DateTime;
import com.pelrara.sync.logging.XLogAuditRecord;
import java.util.Date;
import java.util.logging.Level;
import lotus.domino.Item;
import java.util.Enumeration;
import com.pelrara.sync.caf.UserCacheManager;
import java.util.HashSet;
import com.pelrara.sync.dca.access.NativeAccess;
import java.util.StringTokenizer;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.dca.access.OutOfOfficeObj;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.TimeZone;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.security.ApprovedAppsManager;
import com.pelrara.sync.security.ApprovedAppsXml;
import com.pelrara.sync.db.PersistenceException;
import java.util.MissingResourceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import java.net.URLDecoder;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.View;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import java.net.URLEncoder;

/**
 * Instances keep per-call state. deviceType and deviceTypeOffset are overwritten whenever an entry
 * point selects a device, and namesList is filled by the first isExcluded call. Helper results
 * therefore depend on the device last selected on this instance. The static builtinDefaults,
 * adminMaxAttDefault and currentUsers are shared by every instance in the process.
 */
@SuppressWarnings("unused")
public class DominoDeviceProfileAccess implements IESMComponentTypes {
	
	/**
	 * Same name as the map key that updateFromDevice removes to read the nonce a device sends with
	 * its settings; that method uses the literal, not this constant.
	 */
	private static final String SECURITY_NONCE_KEY = "devPSecurityNonce";

	/**
	 * Built-in setting values shared by all instances, loaded by getNTSConfigXML from the
	 * NTS_DEVP_ configuration and the policy-table defaults. getActiveSettings copies it first, so
	 * default settings and policy values override it. getDeviceProfile reads devPUReqd from it. It
	 * becomes an empty Properties when loading fails.
	 */
	private static Properties builtinDefaults = null;
	// The ContentStore object is created only once and reused
	private final ContentStore cs = new ContentStore();
	/**
	 * Maximum attachment size, parsed from builtinDefaults or else from NTS_DEVP_MAXATTACHMENTSIZE
	 * each time getNTSConfigXML rebuilds the defaults. It keeps its previous value, initially -1,
	 * when the built-in value does not parse and the configured string is empty.
	 */
	public static int adminMaxAttDefault = -1;

	/**
	 * Fallback used by determineDeviceTypeAndOffset when no device type is known or the known one
	 * reports generic type 0; shared by all instances.
	 */
	private static final DeviceType DEVICE_TYPE_DEFAULT = new DeviceType(100);
	// type of the current device
	private DeviceType deviceType = DEVICE_TYPE_DEFAULT;
	/**
	 * Column index into the per-device-type key tables of DevProfileConstants. It is -1 until
	 * determineDeviceTypeAndOffset runs. fixupEnableAttach indexes NoAttachments_Keys with it
	 * directly, and updateProfileWithServerCapabilities guards on it, so a device must be selected
	 * before those run.
	 */
	private int deviceTypeOffset = -1;
	/** The DB we are going to update. */
	private final DominoDBInfo dbInfo;
	
	/**
	 * Names list of the user resolved on this server, fetched by the first isExcluded call and
	 * reused by later calls on the same instance. It stays null when the lookup returns null, and
	 * the lookup is then repeated on the next call.
	 */
	private Collection<String> namesList = null;
	/**
	 * Marker written as the only userCategories entry when a device sends an empty category list,
	 * so an empty list can be told apart from no list at all. getToDoCategoryList removes it again
	 * before categories go to a device; both methods use the same literal.
	 */
	private static final String EMPTY_CATEGORIES = "!zxEMPTY_LISTzx!";

	/**
	 * Gate leases keyed by user name, shared across instances and threads and only touched while
	 * synchronized on this map. openGate creates or extends a lease. closeGate decrements it and
	 * removes the entry when the count falls below 1.
	 */
	private static final Map<String, ProfileGateLease> currentUsers = new HashMap<String, ProfileGateLease>();
	
	/**
	 * Positions in the unsupportedFlags array filled by checkASCompliance, in the same order as
	 * BAN_PRINT_STRINGS. deviceSupportsSecurity creates that array with six entries, so these
	 * indexes, the labels and the array size have to change together.
	 */
	private static final int BAN_ENCRYPT_DEV = 0;
	private static final int BAN_PW_COMPLEX = 1;
	private static final int BAN_PW_EXPIRE = 2;
	private static final int BAN_PW_HISTORY = 3;
	private static final int BAN_CAMERA = 4;
	private static final int BAN_COMPLEX_COUNT = 5;

	/**
	 * Log labels for unsupported settings, indexed like the BAN_ constants. deviceSupportsSecurity
	 * joins the labels of the flags that are set with ':', so flags 0 and 4 give
	 * 'EncryptDevice:Camera'.
	 */
	private static final String[] BAN_PRINT_STRINGS = {"EncryptDevice", //$NON-NLS-1$
		"ComplexPW", //$NON-NLS-1$
		"PWExpiration", //$NON-NLS-1$
		"PWHistory", //$NON-NLS-1$
		"Camera", //$NON-NLS-1$
		"PWComplexCount"}; //$NON-NLS-1$
	/**
	 * Used only for FINEST log lines in policyUpdateCheck that show device-sent times as dates.
	 * SimpleDateFormat is not thread-safe, and this one is an instance field rather than a static
	 * one.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
	static {
		// Runs once when the class is initialized, so builtinDefaults and adminMaxAttDefault are
		// ready before any instance builds settings.
		getNTSConfigXML();
	}

	/**
	 * Only records the database; no document is opened and no gate is taken until a public method
	 * runs. deviceType stays DEVICE_TYPE_DEFAULT and deviceTypeOffset stays -1 until a device is
	 * selected.
	 */
	public DominoDeviceProfileAccess(DominoDBInfo dbInfo) {
		this.dbInfo = dbInfo;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "<init>", 149, 0, "userDB="+this.dbInfo);
		}
	}
	
	/**
	 * Builds a settings map per requested device id. Each device's devprofile note is initialized
	 * by setDefaults when new or missing MaxAttachSize, and otherwise reconciled by
	 * policyUpdateCheck. Its devP and $DPL items, sync protocol and first-sync anchors are then
	 * copied into the result under the device id. Serviceability flags for new profiles are
	 * collected and sent only after the gate is released. accessGateSet means the caller already
	 * holds the user's gate. An invalid profile for any device aborts the whole call with
	 * CAFException.
	 */
	@SuppressWarnings("deprecation")
	public Map<String, Map<String, Object>> getAllDeviceFilters(String userId, DeviceType devType, Set<String> deviceIds, String serverName, String userDbname, ActionConstants.SyncProtocol syncProtocol, boolean accessGateSet)throws CAFException
	{
		// Result keyed by device id. Each value holds the profile's devP and $DPL items as text,
		// plus devPsyncProtocol and, when the user profile opens, the two first-sync anchors.
		Map<String, Map<String, Object>> allDevices = new HashMap<String, Map<String, Object>>();
		// Tracks the device being processed, so the NotesException handler can name it in the
		// CAFException message.
		String _deviceId = null;
		Document document = null; 
		Document settingsDoc = null;
		Document userProfileDoc = null;
		Properties preferences =  null;
		// Change flags in the layout policyUpdateCheck returns: [0] the client must receive new
		// settings, [1] server capability flags changed, [2] the change also applies to ACTIVESYNC
		// devices. The array persists across loop iterations and is replaced whenever
		// policyUpdateCheck runs.
		boolean[] modified = {false, false, false};
		ProfileAccessor profileAccessor = null;    
		// Set from PolicyPolling for the mail server. When true, the first new or version-1
		// profile in the loop triggers a single policy refresh.
		boolean pre801Server = false;
		DominoServer mailServer;
		// Raised by the new-profile branch and cleared once that device's protocol and type are
		// stored in updateSeviceabilityFlagMap, so one deferred entry is recorded per new profile.
		boolean needToUpdateServiceabilityFlags = false;
		
		// Maps a device id to a one-entry map from sync protocol to device type. It is filled for
		// new profiles and processed after the finally block, so those push updates run outside
		// the user gate.
		Map<String,Map<String,DeviceType>> updateSeviceabilityFlagMap = new Hashtable<String,Map<String,DeviceType>>();
		try {
			// The gate is taken only when the caller does not hold it already. The finally block
			// checks the same flag, so the lease count stays balanced on every path.
			if (!accessGateSet) {
				accessGate();
			}
			// Opened on the server and database names passed by the caller, not on the ones held
			// in dbInfo.
			profileAccessor = new ProfileAccessor(serverName, userDbname);
			pre801Server = PolicyPolling.getInstance().isPre801Server(serverName, dbInfo.getTravelerUser(), profileAccessor);
			try {
				// When isOutlookOnlyServer is true no policy document is read, settingsDoc stays
				// null, and getActiveSettings skips the policy layer.
				if (!Configuration.isOutlookOnlyServer()) {
					settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
				}
			} catch (CAException caEx) {
				String msg = MsgResource.getMessage("ESM_DCA_503", serverName + "!!" + userDbname, dbInfo.getTravelerUser(), caEx);
				// Codes 39 and 36 are logged at INFO and anything else at WARNING. Processing
				// continues with settingsDoc null, so only built-in and default settings apply.
				if ((39 == caEx.getCaErrorCode()) || (36 == caEx.getCaErrorCode())) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 219, 0, msg, caEx);
					}
				} else if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 223, 0, msg, caEx);
				}
			}
			// a policy was stored earlier; check whether it still applies
			if ((null != settingsDoc) && settingsDoc.isValid()
					&& settingsDoc.hasItem(DevProfileConstants.MaxAttachSize[0])
					&& !settingsDoc.hasItem("policySetCmdUsed")
					&& (settingsDoc.hasItem("policySetCmdClear")
							|| (dbInfo.getExplicitPolicy() == null && profileAccessor.hasPolicy(dbInfo) == 0))) {
				// MaxAttachSize on the policy document is the sign that a policy was applied, and
				// getActiveSettings reads policy values only when it is present. This block runs
				// when that sign exists, no set command pinned the policy, and either a clear
				// command was given or no explicit or assigned policy is known.
				boolean assignedPolicyFound = false;
				// After a clear command assignedPolicyFound stays false, so the removal of
				// MaxAttachSize below also runs and the clear always ends with no policy applied.
				if (settingsDoc.hasItem("policySetCmdClear")) {
					settingsDoc.removeItem("policySetCmdClear"); 
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 243, 0, "Policy removed via tell traveler policy set clear cmd");
				} else {
					// check for an assigned policy only when the mail server is in another domain
					mailServer = new DominoServer(serverName);
					// Stays empty when getDomain throws; that exception is only logged at FINEST
					// and the comparison below uses the empty value.
					String mailServerDomain = "";
					try {
						mailServerDomain = mailServer.getDomain();
					} catch (Exception e) {								
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 257, 0, "MailServer("+serverName+") domain could not be retrieved: " + e);
					}
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 259, 0, "Traveler domain=" + DominoConfig.getServerDomain() + ", mail server domain=" + mailServerDomain);
					// The directory is searched for an assigned policy only when the mail server
					// is in a different domain. In the same domain the earlier hasPolicy result
					// stands and the marker is removed.
					if (!DominoConfig.getServerDomain().equalsIgnoreCase(mailServerDomain))
						assignedPolicyFound = isPolicyAssigned(serverName, settingsDoc, mailServer);
				}
				// Removing the marker and saving makes every later read, including the device loop
				// below, treat the user as having no policy.
				if (!assignedPolicyFound) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 272, 0, "Domino Lotus Traveler Policy no longer effective.");
					settingsDoc.removeItem(DevProfileConstants.MaxAttachSize[0]);
					settingsDoc.save();
				}
			}
			
			// Ensures the policy refresh runs at most once per call, even when several devices are
			// new or at version '1'.
			boolean pre801processed = false;
			// Devices are handled in the set's iteration order, and the first exception ends the
			// loop, so later devices are left unprocessed.
			for (String deviceId : deviceIds) {
				_deviceId = deviceId;
				
				try {
					document = profileAccessor.getProfileDocument("devprofile", deviceId);
				} catch (CAException caEx) {
					// A failure to open the database is rethrown and ends the whole call. Any
					// other error leaves document null, and the else branch below turns that into
					// a CAFException, so one unreadable device still aborts the call.
					if (caEx.getCaTaskCode() == CAException.TASK_PROFILE_OPEN_DB) {
						throw caEx;
					}        
					if (36 == caEx.getCaErrorCode()) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 299, 0, caEx);
						}
					} else if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 303, 0, caEx);
					}
					document = null;
				}
				if ((null != document) && document.isValid()) {
					// Selects deviceType and deviceTypeOffset from the cached type, or else from
					// the stored description, before defaults or policy are applied, because both
					// index the per-type key tables.
					determineDeviceTypeAndOffset(userId, null, cs.getFieldAsString(document, "devPinfo"), deviceId);
					if (pre801Server && !pre801processed) {
						String version = cs.getFieldAsString(document, "devPver");
						boolean newDev = document.isNewNote();
						// A never-saved note or a profile still at version '1' triggers the
						// refresh. pre801processed is set even when updatePolicy reports no
						// change, so no later device retries it.
						if (newDev || "1".equals(version)) {
							boolean changed = profileAccessor.updatePolicy(dbInfo.getTravelerUser());
							pre801processed = true;
							// reload the settings document after the policy update
							if (changed) {
								// Only a reported change reopens the policy document, so later
								// devices in this loop read the refreshed settings.
								try {
									ContentStore.recycleDominoObject(settingsDoc);
									if (!Configuration.isOutlookOnlyServer()) {
										settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
									}
								} catch (CAException caEx) {
									// Errors while reopening are logged only; processing continues
									// with whatever settingsDoc holds at that point.
									if (36 == caEx.getCaErrorCode()) {
										if (XLog.isLoggable(XLog.INFO)) {
											XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 342, 0, caEx);
										}
									} else if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 346, 0, caEx);
									}
								}
							}
						}
					}
					// A never-saved note, or one missing MaxAttachSize, is treated as new and
					// filled completely by setDefaults, which also saves it when a device id is
					// given.
					if (document.isNewNote() || !document.hasItem(DevProfileConstants.MaxAttachSize[0])) { 
						setDefaults(document, userId, deviceId, true, settingsDoc, profileAccessor, deviceIds);
						needToUpdateServiceabilityFlags = true;
						// With [0] and [2] raised, the immediate flag logic below sends the
						// ACTIVESYNC or general configuration request, on top of the deferred flag
						// recorded for this new profile.
						modified[0] = true;
						modified[2] = true;
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 366, 0, "Profile document is new for device="+deviceId);
						}
					}                    
					else { // doc exists, check for policy updates
						// policyUpdateCheck saves the note itself when it changed anything; its
						// three flags replace the array used below.
						modified = policyUpdateCheck(document, settingsDoc, null, userId, deviceId, null, profileAccessor, deviceIds);
						if (modified[0] || modified[1] || modified[2]) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 375, 0, "Profile document updated (" +
									modified[0] + ", " + modified[1] + ", " + modified[2] + ") for device=" + deviceId);
							}
						}
					}
					// Read after any update, so the map shows the stored values. Only devP and
					// $DPL items are kept, and legacy key names are renamed.
					preferences = readDocument(document);
					if (!preferences.containsKey("devPsyncProtocol")) { // sync protocol not set, determine it from the push listener
						// The listener's ACTIVESYNC notification bit picks the protocol. Without a
						// listener, the protocol passed in, or the one chosen for an earlier
						// device in this loop, is kept.
						Listener pushListener = ListenerStore.getInstance().getRecord(userId, deviceId);
						if (pushListener != null) {
							if ((pushListener.getNotificationType() & PushConstants.TYPE_ACTIVE_SYNC) == PushConstants.TYPE_ACTIVE_SYNC) {
								syncProtocol = ActionConstants.SyncProtocol.ACTIVESYNC;
							} else {
								syncProtocol = ActionConstants.SyncProtocol.SYNCML;
							}
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 402, 0, "Sync protocol could not be determined for device=" + deviceId + 
								", so using protocol based on push listener. It is now " + syncProtocol);
						}
						// Last fallback uses the device type, so every map ends up with
						// devPsyncProtocol.
						if (syncProtocol == null) {
							if (deviceType.isActiveSyncDevice()) {
								syncProtocol = ActionConstants.SyncProtocol.ACTIVESYNC;
							} else {
								syncProtocol = ActionConstants.SyncProtocol.SYNCML;
							}
						}
						// Written only into the returned map; the profile note is not updated with
						// it here.
						preferences.put("devPsyncProtocol", syncProtocol.toString());
					}
					String devProtocol = preferences.getProperty("devPsyncProtocol");
					// Only a new profile records a deferred entry. It is keyed by protocol so the
					// post-loop code can choose the flag byte.
					if (needToUpdateServiceabilityFlags) {
						Map<String,DeviceType> devEntry = new Hashtable<String,DeviceType>();
						devEntry.put(devProtocol, deviceType);   // keyed by sync protocol
						updateSeviceabilityFlagMap.put(deviceId, devEntry);
						needToUpdateServiceabilityFlags = false;
					}
					// Changed profiles notify the device at once. ACTIVESYNC devices get
					// APP_FLAG_CONFIG_GET_AS only for a client change that also applies to them;
					// APP_FLAG_CONFIG_GET goes to other protocols, or to any protocol when flag
					// [1] is set. An ACTIVESYNC device with {true,false,false} gets neither flag.
					if (modified[0] || modified[1]) {
						if (ActionConstants.SyncProtocol.ACTIVESYNC.toString().equals(devProtocol) && (modified[0] && modified[2])) {
							updateServiceabilityFlags(deviceId, deviceType, PushConstants.APP_FLAG_CONFIG_GET_AS);
						}
						if (!ActionConstants.SyncProtocol.ACTIVESYNC.toString().equals(devProtocol) || modified[1]) {
							updateServiceabilityFlags(deviceId, deviceType, PushConstants.APP_FLAG_CONFIG_GET);
						}
					}
					try {
						// The user profile is keyed by the user name, not by the device id. Its
						// errors are only logged, and the device then keeps its map without the
						// anchors.
						userProfileDoc = profileAccessor.getProfileDocument("userprofile", dbInfo.getTravelerUser());
						com.pelrara.sync.dca.access.ContentStore.addDominoObject(userProfileDoc);
						if (null != userProfileDoc && userProfileDoc.isValid()) {
							// '-1' is stored when the user profile lacks an anchor item, so both
							// keys are present whenever the user profile opened.
							String emailFirstSyncAnchor = "-1"; //$NON-NLS-1$
							if(userProfileDoc.hasItem("FirstSyncAnchorMail")) {
								emailFirstSyncAnchor = userProfileDoc.getItemValueString("FirstSyncAnchorMail");
							}
							preferences.put("FirstSyncAnchorMail", emailFirstSyncAnchor); //$NON-NLS-1$
							//add calendar sync anchor
							String calendarFirstSyncAnchor = "-1"; //$NON-NLS-1$
							if(userProfileDoc.hasItem("FirstSyncAnchorCalendar")) {
								calendarFirstSyncAnchor = userProfileDoc.getItemValueString("FirstSyncAnchorCalendar");
							}
							preferences.put("FirstSyncAnchorCalendar", calendarFirstSyncAnchor); //$NON-NLS-1$
						}
					} catch(CAException caEx) {
						String msg = MsgResource.getMessage("ESM_DCA_503", serverName+"!!"+userDbname, dbInfo.getTravelerUser(), caEx);
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 474, 0, msg, caEx);
						}
					}
					// The device's map is added only after all steps above succeeded. Recycling
					// here frees the note before the next device is opened.
					addToMap(preferences, allDevices, deviceId);   
					ContentStore.recycleDominoObject(document);
				} else {
					// A null or invalid profile for any one device aborts the call, and entries
					// already collected are discarded with it.
					throw new CAFException("getPreferences found invalid device profile for user " + dbInfo.getTravelerUser() + " and deviceid " + deviceId + " Document=" + document);
				}
			}
		} catch (NotesException ne) {
			// Domino errors become a CAFException naming the device that was being processed when
			// the error happened.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 491, 0, ne);
			throw new CAFException("getPreferences found invalid device profile for user " + dbInfo.getTravelerUser() + " and deviceid " +_deviceId + " Document=" + document);
		} finally {
			// Runs on success and on every exception, so the last documents are recycled and the
			// gate taken above is released before the deferred flags are sent.
			ContentStore.recycleDominoObject(document);
			ContentStore.recycleDominoObject(userProfileDoc);
			ContentStore.recycleDominoObject(settingsDoc);
			//wrapping up ...
			if (!accessGateSet) {
				closeGate(dbInfo.getTravelerUser());
			}
		}
		
		//process the map 
		if (!updateSeviceabilityFlagMap.isEmpty()){
			// Deferred flags for new profiles are 0x30 for ACTIVESYNC and 0x3 for other protocols,
			// sent after the gate is closed. A failure is logged only and does not change the
			// returned map.
			try {
				for(String devID:updateSeviceabilityFlagMap.keySet()){
					Map<String,DeviceType> entry = updateSeviceabilityFlagMap.get(devID);
					for (Iterator iterator1 = entry.keySet().iterator(); iterator1.hasNext();) {
						String devProtocol = (String) iterator1.next();
						if (ActionConstants.SyncProtocol.ACTIVESYNC.toString().equals(devProtocol)){
							updateServiceabilityFlags(devID, entry.get(devProtocol), (byte)(0x30));
						}
						else {
							updateServiceabilityFlags(devID, entry.get(devProtocol), (byte)(0x3));
						}
						break;       //process only one      
					}
				}
			} catch(Exception e){
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 533, 0, "Error processing flag map", e);
			}
		}
		return allDevices;
	}

	/**
	 * Sends a serviceability flag byte to the device's push listener, asking PushServer to create
	 * the listener first when none is stored. The change is the byte pair {APP_SERVICEABILITY,
	 * flags}, for example {APP_SERVICEABILITY, 0x3}. Nothing is sent when no listener exists and
	 * PushServer.getInstance() returns null.
	 */
	public void updateServiceabilityFlags(String deviceId, DeviceType devType, byte flags) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateServiceabilityFlags", 542, 0, deviceId, flags);
		Listener listener = null;
		listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
		if (null == listener) {
			PushServer pushServer = PushServer.getInstance();
			if (pushServer != null) {
				// Creating a listener needs a device type; when none is passed, a DeviceType is
				// built from the device id alone.
				pushServer.ensureListenerExists(dbInfo.getTravelerUser(), deviceId, null != devType ? devType : new DeviceType(null, null, null, deviceId, null, 0));
				listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
			}
		}
		// The listener is read again after ensureListenerExists, so a listener created just now is
		// used.
		if (null != listener) {
			byte[] b = new byte[2];
			b[0] = PushConstants.APP_SERVICEABILITY;
			b[1] = flags;
			PushServer.getInstance().updateFlags(listener, ChangeFlags.fromByteArray(b), true, true, false);
		}
	}

	/**
	 * Copies the Properties into a plain HashMap under the device id. A null Properties adds no
	 * entry, and a device id seen twice keeps only the last map.
	 */
	private void addToMap(Properties preferences, Map<String, Map<String, Object>> allDevices,  String deviceId){
		
		Map<String, Object> map = new HashMap<String, Object>();
		if(null != preferences) {
			Set<Object> prefKeys = preferences.keySet();
			if(null != prefKeys) {
				for (Object key : prefKeys) {
					map.put((String)key, preferences.get(key));
				}
				allDevices.put(deviceId, map);
			}
		}
		return;		
	}	
	
	/**
	 * Converts a text list of application numbers to sync into their associated sync-app count.
	 *
	 * @param apps	Text list of application numbers
	 * @return  The sum of 2^n for each application number n from 1 to 5; 0 if none are found.
	 */
	public static int appsToSyncAsCount(String apps) {
		// Splits on ':' or ';' first, so '1:2;4' and '1:2:4' give the same count.
		return appsToSyncAsCount(getTextList(apps));
	}

	/**
	 * Each entry from 1 to 5 adds 2 raised to that number, so '1:2:4' gives 2+4+16 = 22. Entries
	 * outside 1..5, such as '0' or '6', and unparsable ones are skipped. A repeated entry counts
	 * again, so '2:2' gives 8.
	 */
	public static int appsToSyncAsCount(List<String> listofappstosync) {
		
		int value = 0;
		Double temp = 0.0;

		for(int i=0;  i<listofappstosync.size(); i++) {
			try {
				temp =  Double.parseDouble(listofappstosync.get(i));
				if(temp >= 1 && temp <= 5) {
					value = value + (int) Math.pow(2.0, temp);
				}
			} catch(NumberFormatException e) {
				//entries that cannot be parsed are skipped
			}
		}
		return value;
	}
	
	/**
	 * Inverse of appsToSyncAsCount: walks apps 5 down to 1 with weights 32 down to 2, subtracting
	 * each weight that fits. For 22: 16 fits (app 4, rest 6), then 4 (app 2, rest 2), then 2 (app
	 * 1), giving '1:2:4'. A leftover 1 is ignored, so 23 also gives '1:2:4', and 0 gives an empty
	 * string.
	 */
	public static String getAppsToSyncFromCount(int count) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAppsToSyncFromCount", 638, 0, count);
		}
		StringBuilder appList = new StringBuilder();
		int appInt = 32;
		for (int app = 5; app > 0; app--) {
			if (count >= appInt) {
				// The first match is the highest app, so each lower app found later is inserted in
				// front, keeping the list ascending.
				if (0 == appList.length()) {
					appList = appList.append(String.valueOf(app));
				} else {
					appList = appList.insert(0, app + ":");
				}
				count -= appInt;
			}
			appInt /= 2;
		}
		return appList.toString();
	}

    /**
     * sets the defaults for a document
     */
    private void setDefaults(Document document, String userId, String devID, boolean isNewDevice,
            Document settingsDoc, ProfileAccessor profileAccessor, Set<String> deviceIds)
            throws NotesException, CAException {

        // Fills a new profile from getActiveSettings. It writes each policy-table item that
        // applies to the device type, with special handling for the locked list, app list and
        // sizes, and fills missing items from table defaults. It then writes the capability flags
        // and fixed device values. With a device id it also saves the note and updates the server
        // policy copy and pending compliance; without one nothing is saved here.
        List<Integer> missingItems = new ArrayList<Integer>(); // starts empty
        Properties activeSettings = new Properties();
        // get values for device profile settings from the policy settings
        getActiveSettings(settingsDoc, devID, isNewDevice, activeSettings, profileAccessor, deviceIds);
        // enable attach fixup
        fixupEnableAttach( activeSettings );

        String xmlKey = "";

        // Set values of policy settings
        for (int i = 0; i < DevProfileConstants.POLICYTABLELENGTH; i++) {
            // Column deviceTypeOffset of row i. An empty key means the setting does not exist for
            // this device type, and nothing is written for it.
            xmlKey = DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i);
            if ( "".equals( xmlKey ) ) { 
                // policy not applicable for this device type
                continue;
            }
            // A key missing from every settings layer is collected so getBuiltInDefaults writes
            // the table default for it.
            if (!activeSettings.containsKey( xmlKey) ) { 
                missingItems.add( Integer.valueOf( i ) );
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setDefaults", 
                            755, 0, "Value missing for " + xmlKey);
                }
            } else if (xmlKey.equals(DevProfileConstants.LockedSettings[0])) {
                // special handling for Locked Settings
                String policyLocked = activeSettings.getProperty(DevProfileConstants.LockedSettings[0]);
                // The locked list is stored as a text-list item rather than the raw ':'-separated
                // string, after addRelatedLockedProperties adds the keys that locked ones depend
                // on.
                if (null != policyLocked) {
                    // convert into a text list
                    Vector<String> lockedFields = getTextList( policyLocked );
                    // add related ones if missing
                    addRelatedLockedProperties(lockedFields);
                    // setup a field of type Text List
                    ContentStore.recycleDominoObject(document.replaceItemValue(xmlKey, lockedFields));
                }
            } else if (xmlKey.equals(DevProfileConstants.ApplsToSync[0])) {
                // special handling for ApplsToSync Settings
                String policyAppls = activeSettings.getProperty(DevProfileConstants.ApplsToSync[0]);
                // The app list is stored as a text list after ensureAssociatedPIM adds the
                // companion application that some device types require.
                if (null != policyAppls) {
                    // convert into a list of appl names
                    Vector<String> appls = getTextList( policyAppls );
                    // add related ones (PIM) if missing
                    ensureAssociatedPIM(appls);                 
                    // setup a field of type Text List
                    ContentStore.recycleDominoObject(document.replaceItemValue(xmlKey, appls));
                }
            } else if ( DevProfileConstants.MaxAttachSize[0].equals( xmlKey ) || DevProfileConstants.DeviceLogFileSize[0].equals( xmlKey ) ) {
                if ( activeSettings.containsKey( xmlKey ) ) {
                    // validate value (must be a number)
                    String policyValue = activeSettings.getProperty( xmlKey );
                    // Clamped to 0..99999 before Integer.parseInt, so '150000' is stored as 99999
                    // and 'abc' as 0.
                    policyValue = validateValue( policyValue );
                    ContentStore.recycleDominoObject(document.replaceItemValue( xmlKey, Integer.parseInt( policyValue ) ));
                }
            } else {
                // derive field type and default from other arrays
                ContentStore.recycleDominoObject(document.replaceItemValue(DevProfileConstants.getXMLValue(i, 0), 
                        getPropertyByType(
                                activeSettings.getProperty(xmlKey),
                                DevProfileConstants.getXMLValue(i, 2),  // pick out the default value        
                                DevProfileConstants.getXMLValue(i, 3))));
                // The generic branch above writes the item under the row's base name from column
                // 0, but reads the value with the device-specific key, so per-type policy values
                // land in one shared profile item. For the WM and NOKIA offsets, the password
                // action is also copied to the older action items.
                if (DevProfileConstants.DevPasswordAction[0].equalsIgnoreCase( DevProfileConstants.getXMLValue(i, 0))
                        && ( deviceTypeOffset == DevProfileConstants.WM_SETTING_KEY_OFFSET || deviceTypeOffset == DevProfileConstants.NOKIA_SETTING_KEY_OFFSET )
                ) {
                    // fix up old-style password actions
                    fixUpOldActions(document, activeSettings.getProperty(xmlKey));
                }
            }
            // Runs inside the loop, so once an item is missing, the defaults for every index
            // collected so far are written again on each later pass. Each write replaces the item
            // with the same default value.
            if ( !missingItems.isEmpty() ) {
                getBuiltInDefaults(document, activeSettings, missingItems);
            }
        }  

        // special handling for DevPlookup min len
        ContentStore.recycleDominoObject(document.replaceItemValue("devPlookupMinLen",
                getPropertyAsNumber(activeSettings, "devPlookupMinLen", "3")));

        // With a device id, deviceSupportsSecurity may set devPbanned and update the security
        // record before the note is saved below.
        if (null != devID) {
            // check whether the device supports security
            deviceSupportsSecurity(document, devID);
        }

        // Capability items: each 'ts' item is '1' or '0' from a per-user Gatekeeper feature or a
        // Configuration switch, written on every initialization.
        // updateProfileWithServerCapabilities and getDeviceProfile keep the same items current
        // later. removeUnknownServerCapabilties drops 'ts' items not listed in
        // DevProfileConstants.serverCapabilities unless their value is '0'.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsJunkSync", Gatekeeper.JUNK_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTrashSync", Gatekeeper.TRASH_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSummarySync", Gatekeeper.SUMMARY_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushFCM", Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsInviteeStatus", Gatekeeper.INVITEE_STATUS.isFeatureEnabled(userId)?"1":"0")); 

        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAddressLookup", Gatekeeper.IMSMO_ADDRESS_LOOKUP.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAllowDelegation", Gatekeeper.IMSMO_ALLOW_DELEGATION.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAutoLogin", Gatekeeper.IMSMO_AUTO_LOGIN.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMODataAccumulation", Gatekeeper.IMSMO_DATA_ACCUMULATION.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOSendAllREST", Gatekeeper.IMSMO_SEND_ALL_REST.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOSendEncryptedREST", Gatekeeper.IMSMO_SEND_ENCRYPTED_REST.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOVerseSearch", Gatekeeper.IMSMO_VERSE_SEARCH.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSmartForwardReply", Gatekeeper.SMART_FORWARD_REPLY.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsMailEncrypt",
                Configuration.NTS_ENCRYPTION_ENABLED.getBoolean() ? "1" : "0")); // global off if disabled
        ContentStore.recycleDominoObject(document.replaceItemValue("tsChangeDeviceId",
                Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0")); // global off if disabled
        ContentStore.recycleDominoObject(document.replaceItemValue("encryptpw",
                Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0")); // global off if disabled
        // OOO feature always on
        ContentStore.recycleDominoObject(document.replaceItemValue("tsOOODateTime", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGenerateDeviceConfig",
                Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsActionPing",
                Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0")); // use to disable action ping feature
        ContentStore.recycleDominoObject(document.replaceItemValue("devPusePencHeader", "1")); // always use Pencil header

        ContentStore.recycleDominoObject(document.replaceItemValue("tsMuteThread", Gatekeeper.MUTE_THREADS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsNeedsAction", Gatekeeper.NEEDS_ACTION.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsNewRelicVerseMobile", Gatekeeper.NEWRELIC_VERSEMOBILE.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsFavorites", Gatekeeper.FAVORITES.isFeatureEnabled(userId)?"1":"0"));
        // tsConversations is always '1' and is written again further down with the same value.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConversations", "1"));
        //CalendarSyncTeamAnalytics feature
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTeamAnalytics", Gatekeeper.TEAM_ANALYTICS.isFeatureEnabled(userId)?"1":"0"));
        //CalendarSyncSametimeIntegration feature
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSametimeChat", Gatekeeper.SAMETIME_CHAT.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSametimeMeetings", Gatekeeper.SAMETIME_MEETINGS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsCalendarRFC2445", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsCalendarRichTextToDevice",
                Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsProfiles", Gatekeeper.CONNECTIONS_PROFILES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsFiles", Gatekeeper.CONNECTIONS_FILES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsCommunities", Gatekeeper.CONNECTIONS_COMMUNITIES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSolr", Gatekeeper.SOLR.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSuggestions", Gatekeeper.SUGGESTIONS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGooglePlayUpgrade", Gatekeeper.GOOGLEPLAY_FORCE_UPGRADE.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConversations", "1"));
        // Numeric limits are stored as text, so a short value of 3 becomes '3'.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushProtocolVersionMax", 
                Short.toString(Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort())));
        // A text list of provider ids from getPushAlertsProviderIdsEnabled, such as ['110'] when
        // only GOOGLE_MESSAGING_FCM is enabled for the user.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushAlertsProviderIdsEnabled", 
                getPushAlertsProviderIdsEnabled( userId )));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushAlertsVersionMax", 
                Integer.toString(Configuration.NTS_PUSH_ALERTS_VERSION_MAX.getInt())));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsResolveRecipients", Gatekeeper.FREE_BUSY.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGhosting", Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(userId)?"1":"0"));
        //add ngt24hm configuration
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGT24HM", Configuration.NTS_CALENDAR_GT24HM_VERSE_CLIENTS_ENABLE.getString()));
        //IMSMO ghosting
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOGhosting", Gatekeeper.CALENDAR_IMSMO_GHOSTING.isFeatureEnabled(userId)?"1":"0"));
        //S/MIME
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSMIME", Gatekeeper.SMIME.isFeatureEnabled(userId)?"1":"0"));
        //Add Multiple Accounts support
        ContentStore.recycleDominoObject(document.replaceItemValue("tsVerseMultipleAccounts", Configuration.NTS_VERSE_MULTIPLE_ACCOUNTS.getBoolean()?"1":"0"));
        //preserve CRLF in XML
        ContentStore.recycleDominoObject(document.replaceItemValue("tsXMLPreserveCRLF", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsVCard4", Gatekeeper.CONTACT_VCARD4.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsGroups", Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsVCard4Format", Gatekeeper.CONTACT_VCARD4_FORMAT.isFeatureEnabled(userId)?"1":"0"));
        // Written as getExternalURL returns it, with no feature check.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsExternalURL", DominoConfig.getExternalURL( null )));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsExternalURLEnforced", Configuration.NTS_EXTERNAL_URL_ENFORCED.getBoolean()?"1":"0"));
        // Always '1'; updateProfileWithServerCapabilities restores '1' when an existing profile
        // holds anything else.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIsManaged", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTSSMaxObjSize", Integer.toString(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt())));

        // updateTime records when the policy document last changed; it is skipped when there is no
        // policy document.
        if (settingsDoc != null) {
            DateTime lastModDT = settingsDoc.getLastModified();
            if (null != lastModDT) {
                ContentStore.recycleDominoObject(document.replaceItemValue("updateTime", lastModDT));
                // recycle the item      
                lastModDT.recycle();
                lastModDT = null;
            }
        }

        // '2' is the version policyUpdateCheck compares against; profiles below it get the
        // v1-to-v2 defaults there.
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPver", "2"));
        if (null != devID) {
            ContentStore.recycleDominoObject(document.replaceItemValue( "devPdevid", devID));
        }
        // Falls back to 600 when the settings hold no devPpPingI or a non-numeric one.
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPpPingI",
                getPropertyAsNumber(activeSettings,
                        "devPpPingI",
                        "600")));
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPtz", ""));
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPlang", "en"));
        // maximum mail retry count
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmRetryC", 5));
        // minimum mail retry interval
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmRetryI", 20));

        // clear any existing SMS address
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPSMSAddr", ""));
        // remove any stored password
        if (document.hasItem( "devPpassword")) {
            // Any stored devPpassword item is dropped from a profile being initialized.
            document.removeItem( "devPpassword");
        }

        // mail aliases of the user
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmailAddressList", 
                getMailAliases(dbInfo)));
        // set down-level field from the Traveler user name
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPuserName",
                StringUtil.normalizeCanonicalAddress( dbInfo.getTravelerUser() )));
        // email filter is off for Outlook EAS devices
        if (deviceType.isOutlookEASDevice()){
            ContentStore.recycleDominoObject(document.replaceItemValue(DevProfileConstants.EnableEmailFilter[0], "0"));
        }

        // with a device id: save the profile, then update policy settings and pending compliance
        if (null != devID) {
            // The note is saved first. The two calls after it push the merged alwaysLocked
            // settings and the pending-compliance flag to the server database and the security
            // profile.
            document.save();
            // The device description is split by UpdateTravelerDB, and parts 1 and 2 decide
            // whether isAndroid10SecurityLevel applies.
            String[] deviceDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts( cs.getFieldAsString( document, "devPinfo" ) );
            updatePolicySettings( activeSettings, devID,
                    DominoUtil.isAndroid10SecurityLevel(deviceDescriptionParts[1], deviceDescriptionParts[2]) );
            updatePendingCompliance(document , devID);
        }
    }

	/**
	 * Reconciles an existing profile with the current policy and, when fromDevice is given, with
	 * values the device sent, saving the note once if anything changed. Returns {client must
	 * refetch, capability flags changed, change applies to ACTIVESYNC}. Steps run in order:
	 * version upgrade and migrations, locked policy fields, capability flags, server policy copy,
	 * locked list, device values, security state, save.
	 */
	protected boolean[] policyUpdateCheck(Document deviceProfileDoc,
			Document settingsDoc, Map<String, String[]> fromDevice,
			String userId, String deviceId, ActionConstants.SyncProtocol protocol,
			ProfileAccessor profileAccessor, Set<String> deviceIds)
			throws NotesException, CAException {
		// Check for doc updates
		boolean changeAppliesToAS = false;
		// Becomes rc[0]. It is set whenever the device has to receive new values, including when
		// the device tried to change a locked field.
		boolean ret = false;
		// Becomes rc[1]; set only by a change to the server capability items.
		boolean onlyClient = false;
		boolean rc[] = { ret, onlyClient, changeAppliesToAS };
		// Decides whether the note is saved at the end. It can be true while ret is false, for
		// example when only the device's own reported values were stored.
		boolean modified = false;
		// Raised by the first changed policy value that isSecurityStronger rates above the stored
		// one; it triggers updatePendingCompliance near the end.
		boolean securityKeyModified = false;

		Properties activeSettings = new Properties();
		getActiveSettings(settingsDoc, deviceId, false, activeSettings,
				profileAccessor, deviceIds);

		// Applied before the locked-list comparison, so a forced EnableAttachments '0' and its
		// lock are compared like any other policy value.
		fixupEnableAttach(activeSettings);

		// Upgrade the profile version and fill in the built-in defaults
		// of the settings added since version 1
		Item versionItem = deviceProfileDoc
				.getFirstItem("devPver");
		// Profiles written by setDefaults always carry devPver, currently '2'.
		String version = versionItem.getValueString();

		// Integer.parseInt("2") is the current profile version. A stored '1' is raised to '2', and
		// the settings listed in v1TOv2Index get their built-in values.
		if (Integer.parseInt("2") > Integer
				.parseInt(version)) {
			deviceProfileDoc.replaceItemValue("devPver",
					"2");
			if (!DevProfileConstants.v1TOv2Index.isEmpty()) {
				getBuiltInDefaults(deviceProfileDoc, activeSettings,
						DevProfileConstants.v1TOv2Index);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util",
						"DominoDeviceProfileAccess", "policyUpdateCheck", 1001,
						0, "Profile updated: profile version change");
			}
			modified = true;
		}

		// Correct the stored wipe support value: "3" is changed, and "5" is
		// changed to "4" for newer Apple ActiveSync devices.
		if (deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET
				&& deviceProfileDoc
						.hasItem("devPwipeSupport")
				&& ("3".equals(deviceProfileDoc
						.getItemValueString("devPwipeSupport")) || ("5"
						.equals(deviceProfileDoc
								.getItemValueString("devPwipeSupport")) && (null != deviceType
						&& deviceType.isAppleActiveSyncDevice() && 445 <= deviceType
						.getSpecificDeviceType())))) {
			// Result: '4' when isAppleActiveSyncDevice is true and the specific type is 445 or
			// above, from either '3' or '5'; otherwise '3' becomes '5'. Both branches also update
			// the stored device description with the new wipe value and '-1' for the other two
			// arguments.
			modified = true;
			if (null != deviceType && deviceType.isAppleActiveSyncDevice()
					&& 445 <= deviceType.getSpecificDeviceType()) {
				Item recycleThis = deviceProfileDoc
						.replaceItemValue(
								"devPwipeSupport",
								"4");
				ContentStore.recycleDominoObject(recycleThis);
				UpdateTravelerDB.getInstance().updateDevDescription(
						dbInfo.getTravelerUser(),
						deviceId,
						deviceProfileDoc
								.getItemValueString("devPinfo"),
						"4", "-1", "-1");
			} else {
				Item recycleThis = deviceProfileDoc
						.replaceItemValue(
								"devPwipeSupport",
								"5");
				ContentStore.recycleDominoObject(recycleThis);
				UpdateTravelerDB.getInstance().updateDevDescription(
						dbInfo.getTravelerUser(),
						deviceId,
						deviceProfileDoc
								.getItemValueString("devPinfo"),
						"5", "-1", "-1");

			}
		}

		// Computed once; reused for the locked address-list comparison and the primary-address
		// check below.
		Vector<String> mailAliases = getMailAliases(dbInfo);
		// A profile without the address list gets it, and ret is set so the client receives it.
		if (!deviceProfileDoc
				.hasItem("devPmailAddressList")) {
			ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(
					"devPmailAddressList", mailAliases));
			modified = true;
			ret = true;
		}

		// check for the migration scenario where peak/offpeak items do not exist
		if (!deviceProfileDoc.hasItem(DevProfileConstants.PEAKSCHEDULE[0])
				&& activeSettings
						.containsKey(DevProfileConstants.PEAKSCHEDULE[0])) {
			// Set when the old autosync value was carried over, so the policy schedule defaults do
			// not overwrite it.
			boolean skip = false;
			// carry over an existing autosync value to the peak/offpeak
			// schedules if present
			if (deviceProfileDoc
					.hasItem(DevProfileConstants.DeviceAutoSync[0])) {
				Item existingAutosync = deviceProfileDoc
						.getFirstItem(DevProfileConstants.DeviceAutoSync[0]);
				String existingValue = getValue(existingAutosync);
				ContentStore.recycleDominoObject(existingAutosync);
				// only the autosync values "0" and "1" are carried over
				if ("0".equals(existingValue) || "1".equals(existingValue)) {
					// create new peak/offpeak
					Item recycleThis = deviceProfileDoc.replaceItemValue(
							DevProfileConstants.PEAKSCHEDULE[0],
							Integer.parseInt(existingValue));
					ContentStore.recycleDominoObject(recycleThis);
					recycleThis = deviceProfileDoc.replaceItemValue(
							DevProfileConstants.OFFPEAKSCHEDULE[0],
							Integer.parseInt(existingValue));
					ContentStore.recycleDominoObject(recycleThis);

					skip = true;
				}
			}
			if (!skip) {
				addMigratedSetting(deviceProfileDoc, activeSettings,
						DevProfileConstants.PEAKSCHEDULE[0]);
				addMigratedSetting(deviceProfileDoc, activeSettings,
						DevProfileConstants.OFFPEAKSCHEDULE[0]);
			}
			// The other schedule-related settings come from the policy or the table defaults
			// regardless of skip; keys without a policy-table row are skipped by
			// addMigratedSetting.
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.ROAMING[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKENDTIME[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKSTARTTIME[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.ALLOWSMS[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.LOWBATTERYDISABLE[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKDAYS[0]);
			modified = true;
			// And since we need to update the client with these keys
			ret = true;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util",
						"DominoDeviceProfileAccess", "policyUpdateCheck", 1084,
						0, "Added Peak/Offpeak schedule settings to profile");
			}
		}

		// Current locked list from the device profile
		Item currentLocked = deviceProfileDoc
				.getFirstItem(DevProfileConstants.LockedSettings[0]);
		// currentLockedFields is what the profile locks now plus alwaysLocked; lockedFields is
		// what the policy locks plus alwaysLocked. Their difference reveals newly locked keys and
		// changed values.
		Vector<String> currentLockedFields = new Vector<String>();
		if (null != currentLocked) {
			currentLockedFields = currentLocked.getValues();
			if (currentLockedFields == null)
				currentLockedFields = new Vector<String>();
		}

		// Add up any "Always Locked" properties so that data is not
		// modified on the client side that shouldn't be.
		currentLockedFields.addAll(DevProfileConstants.alwaysLocked);

		// Get newly locked list from the active config doc
		Vector<String> lockedFields = new Vector<String>();
		String policyLocked = activeSettings
				.getProperty(DevProfileConstants.LockedSettings[0]);
		// A null or empty policy lock list leaves only the alwaysLocked keys.
		if (null != policyLocked && !policyLocked.isEmpty()) {
			lockedFields = getTextList(policyLocked);
			// Add locked fields with ones they rely on.
			addRelatedLockedProperties(lockedFields);

			if (null == lockedFields)
				lockedFields = new Vector<String>();
		}

		lockedFields.addAll(DevProfileConstants.alwaysLocked);

		// When the app list is locked, its policy value is completed with ensureAssociatedPIM
		// before comparing, so the added companion apps do not show up as a change.
		if (lockedFields.contains(DevProfileConstants.ApplsToSync[0])) {
			fixupAppls(activeSettings);
		}

		Vector<String> devPlockedFields = new Vector<String>();
		boolean deviceIsManaged;
		// The device's own report of being managed wins over the stored item. A managed device
		// keeps user-changed settings, and its stored locked list is cleared further below.
		if ((fromDevice != null)
				&& fromDevice
						.containsKey("devPisManaged")) {
			String[] isManagedProperty = fromDevice
					.get("devPisManaged");
			deviceIsManaged = (isManagedProperty != null)
					&& isManagedProperty.length > 0
					&& "1".equals(isManagedProperty[0]);
		} else {
			deviceIsManaged = "1".equals(deviceProfileDoc
					.getItemValueString("devPisManaged"));
		}

		// For each locked key: resolve the device-specific key, skip keys that do not apply to
		// this type or are absent from the settings, read the profile value, and rewrite devP
		// items that are newly locked, changed, or missing.
		for (int i = 0; i < lockedFields.size(); i++) {
			String fieldName = lockedFields.get(i);
			// the key as it is named for the current device type
			String fieldNameByDeviceType = DevProfileConstants
					.deviceSpecificKey(fieldName, deviceTypeOffset);
			String profileValue = "";
			boolean docHasItem = false;
			if (!"".equals(fieldNameByDeviceType)) {
				String policyValue;
				// The address list is compared against the aliases computed above rather than any
				// policy value, joined with ':' the same way getValue joins text items.
				if ("devPmailAddressList"
						.equalsIgnoreCase(fieldName)) {
					policyValue = getTextListAsString(mailAliases);
				} else {
					if (activeSettings.containsKey(fieldNameByDeviceType)) {
						policyValue = activeSettings
								.getProperty(fieldNameByDeviceType);
					} else {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									"policyUpdateCheck", 1167, 0,
									"Locked field key " + fieldName
											+ " not found in active settings, field skipped.");
						}
						continue;
					}
				}
				// size values are validated before they are used
				if (DevProfileConstants.MaxAttachSize[0]
						.equalsIgnoreCase(fieldName)
						|| DevProfileConstants.DeviceLogFileSize[0]
								.equals(fieldName)) {
					// Sizes are clamped to 0..99999 before comparing, so a policy value of '-5' is
					// compared and stored as '0'.
					policyValue = validateValue(policyValue);
				}
				// Profile items use the base name; only the policy lookup uses the device-specific
				// key.
				if (deviceProfileDoc.hasItem(fieldName)) {
					docHasItem = true;
					Item item = deviceProfileDoc.getFirstItem(fieldName);
					profileValue = getValue(item);
					ContentStore.recycleDominoObject(item);
				}

				// Device settings
				if (fieldName.startsWith("devP")) {
					// Keys listed in noSave stay out of the stored locked list but are still
					// compared and written.
					if (DevProfileConstants.noSave.indexOf(fieldName) == -1) {
						devPlockedFields.addElement(fieldName);
					}

					if (fieldName
							.equalsIgnoreCase(DevProfileConstants.DevPasswordAction[0])
							&& (deviceTypeOffset == DevProfileConstants.WM_SETTING_KEY_OFFSET || deviceTypeOffset == DevProfileConstants.NOKIA_SETTING_KEY_OFFSET)) {
						if (fixUpOldActions(deviceProfileDoc, policyValue)) {
							modified = true;
							ret = true;
						}
					}

					// Check if key is newly locked, or locked but changed or
					// not present in profile
					if (!currentLockedFields.contains(fieldName)
							|| (currentLockedFields.contains(fieldName) && (!compareValues(
									fieldName, profileValue, policyValue) || !docHasItem))) {

						// Properties that shouldn't be up-versioned....
						if (DevProfileConstants.MaxAttachSize[0]
								.equalsIgnoreCase(fieldName)
								|| DevProfileConstants.DeviceLogFileSize[0]
										.equals(fieldName)
								|| "devPmailAddressList"
										.equalsIgnoreCase(fieldName)
								|| "devPlookupMinLen"
										.equalsIgnoreCase(fieldName)
								|| DevProfileConstants.MamSignature[0]
										.equalsIgnoreCase(fieldName)) {

							// Just thump new value any time into the device
							// profile.
							if ("devPmailAddressList"
									.equalsIgnoreCase(fieldName)) {
								// The alias list is written unconditionally. When its last entry,
								// the internet address, differs from the stored last entry, the
								// user's e-mail in the server database is updated with the encoded
								// address.
								ContentStore.recycleDominoObject(deviceProfileDoc
										.replaceItemValue(fieldName,
												mailAliases));
								Vector<String> oldMailAliases = getTextList(profileValue);
								String userInetAddress = mailAliases
										.lastElement();
								// Check if user's primary internet address
								// has been modified to proactively fix this in
								// UpdateTravelerDB
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"policyUpdateCheck",
											1222,
											0,
											"Verifying that user internet address has not changed.  Old address="
													+ oldMailAliases
															.lastElement()
													+ ", current address="
													+ userInetAddress);
								}
								// Only an address that AddressCacheManager accepts as an internet
								// address replaces the stored e-mail; a different name in last
								// place is ignored.
								if (!userInetAddress
										.equalsIgnoreCase(oldMailAliases
												.lastElement())
										&& AddressCacheManager
												.isInternetAddress(userInetAddress)) {
									// Only update the user email if the new
									// address is an internet address
									UpdateTravelerDB
											.getInstance()
											.updateUserEmail(
													userId,
													AddressCacheManager
															.encodeInternetAddressForIDN(
																	userInetAddress,
																	false));
								}
							} else if (DevProfileConstants.MamSignature[0]
									.equalsIgnoreCase(fieldName)) {
								// MamSignature is stored as text; the remaining fields of this
								// group are stored as integers parsed from the policy value.
								Item tmpCS = deviceProfileDoc
										.replaceItemValue(fieldName,
												policyValue);
								ContentStore.recycleDominoObject(tmpCS);
							} else {
								Item tmpCS = deviceProfileDoc
										.replaceItemValue(fieldName,
												Integer.parseInt(policyValue));
								ContentStore.recycleDominoObject(tmpCS);
							}
							modified = true;
							ret = true;

							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck",
										1244,
										0,
										"Profile updated: "
												+ fieldName
												+ " value changed from "
												+ profileValue
												+ " to "
												+ policyValue
												+ ". Is newly locked="
												+ !currentLockedFields
														.contains(fieldName));
							}
							// Each server-side change is audited with the old profile value and
							// the new policy value.
							XLogAuditRecord.auditProfileUpdatedByServer(
									fieldName, profileValue, policyValue,
									userId, deviceId);
						} else {
							// Other locked settings are rewritten only when the policy holds them
							// for this device type and the device does not manage itself.
							if (activeSettings
									.containsKey(fieldNameByDeviceType)) {
								// Don't thump user-modified or locked
								// settings
								// on the device side if it is managed.
								if (!deviceIsManaged) {
									// getIndex finds the policy-table row; its columns 2 and 3
									// give the default and the value type for getPropertyByType.
									int index = DevProfileConstants
											.getIndex(fieldName);
									if (index != -1) {

										Item recycleThis = deviceProfileDoc
												.replaceItemValue(
														fieldName,
														getPropertyByType(
																activeSettings
																		.getProperty(fieldNameByDeviceType),
																DevProfileConstants
																		.getXMLValue(
																				index,
																				2),
																DevProfileConstants
																		.getXMLValue(
																				index,
																				3)));
										ContentStore
												.recycleDominoObject(recycleThis);

										modified = true;
										ret = true;
										// True when column 5 of the row is '1', the offset is
										// APPLE, BB or WP, and the change is not from empty or '0'
										// to empty or '0'. Examples: '4' to '0' applies, '0' to
										// '6' applies, '' to '0' and '0' to '' do not.
										boolean isSettingChangeAppliesToEAS = false;

										// prevent settings going back to
										// the default value from applying
										// to EAS.
										if ("1"
												.equals(DevProfileConstants
														.getXMLValue(
																index,
																5))
												&& (deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET
														|| deviceTypeOffset == DevProfileConstants.BB_SETTING_KEY_OFFSET || deviceTypeOffset == DevProfileConstants.WP_SETTING_KEY_OFFSET)
												&& (!"".equals(profileValue)
														|| (!"0"
																.equals(policyValue) && !"".equals(policyValue)))
												&& (!"0"
														.equals(profileValue) || (!"0"
														.equals(policyValue) && !"".equals(policyValue)))) {

											changeAppliesToAS = true;
											isSettingChangeAppliesToEAS = true;

										}

										// Audit and log entries name the base key followed by the
										// device-specific key in parentheses.
										String fieldNameAndDeviceType = fieldName
												+ "("
												+ fieldNameByDeviceType
												+ ")";

										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1277,
													0,
													"Profile updated: "
															+ fieldNameAndDeviceType
															+ " value changed from "
															+ profileValue
															+ " to "
															+ policyValue
															+ ". Is newly locked="
															+ !currentLockedFields
																	.contains(fieldName)
															+ ".  Applies to EAS="
															+ isSettingChangeAppliesToEAS);
										}

										XLogAuditRecord
												.auditProfileUpdatedByServer(
														fieldNameAndDeviceType,
														profileValue,
														policyValue, userId,
														deviceId);

										// Only the first stronger setting is recorded;
										// isSecurityStronger compares the new policy value with
										// the old profile value for the row.
										if (!securityKeyModified
												&& DevProfileConstants
														.isSecurityStronger(
																index,
																policyValue,
																profileValue)) {
											securityKeyModified = true;
										}
									} else {
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1291,
													0,
													fieldName
															+ " not found in policyTable");
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Capability items are refreshed on every check; a change there sets onlyClient but not
		// ret.
		boolean isProfileChangeFlagSet = updateProfileWithServerCapabilities(
				deviceProfileDoc, activeSettings);
		if (isProfileChangeFlagSet == true) {

			modified = true;
			onlyClient = true;
		}

		// Update the policy settings when something changed or the device
		// type always needs them.
		if (ret || DevProfileConstants.APPLE_SETTING_KEY_OFFSET == deviceTypeOffset
				|| DevProfileConstants.WP_SETTING_KEY_OFFSET == deviceTypeOffset
				|| DevProfileConstants.BB_SETTING_KEY_OFFSET == deviceTypeOffset) {
			// The server's policy copy is refreshed whenever a client change was found, and always
			// for APPLE, WP and BB offsets. Only the ANDROID offset splits the stored description
			// to check isAndroid10SecurityLevel.
			boolean android10sec = false;
			if (DevProfileConstants.ANDROID_SETTING_KEY_OFFSET == deviceTypeOffset) {
				String description = cs.getFieldAsString(deviceProfileDoc,
						"devPinfo");
				String[] descriptionParts = UpdateTravelerDB.getInstance()
						.devDescriptionParts(description);
				android10sec = DominoUtil.isAndroid10SecurityLevel(
						descriptionParts[1],
						descriptionParts[2]);
			}
			updatePolicySettings(activeSettings, deviceId, android10sec);
		}

		// Check for new or changed Locked list.
		currentLockedFields.removeAll(DevProfileConstants.alwaysLocked);
		// The stored list is replaced when the two sets differ in either direction; order and
		// duplicates do not count. A managed device skips this replacement.
		if (!deviceIsManaged
				&& (!currentLockedFields.containsAll(devPlockedFields)
				|| !devPlockedFields.containsAll(currentLockedFields))) {
			Item recycleThis = deviceProfileDoc.replaceItemValue(
					DevProfileConstants.LockedSettings[0],
					devPlockedFields);
			ContentStore.recycleDominoObject(recycleThis);
			modified = true;
			ret = true;

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"policyUpdateCheck",
						1333,
						0,
						"Profile updated: locked list updated from "
								+ currentLockedFields + " to "
								+ devPlockedFields);
			}
		}
		currentLockedFields = devPlockedFields; // just so check later below
												// still works.

		if (fromDevice != null) {
			// Device-reported values: each map value is {value, type}. Keys in noSave are ignored,
			// locked keys of an unmanaged device are only compared, and every other key is stored
			// when it differs from, or is missing in, the profile.
			boolean migrateSchedule = false;
			String deviceValue = "";
			String currentValue = "";
			Iterator<String> keys = fromDevice.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!DevProfileConstants.noSave.contains(key)) {
					deviceValue = fromDevice.get(key)[0];
					// A device changing a locked value sets ret so the server's value is sent
					// back, except on ACTIVESYNC, where the value is simply not stored. A locked
					// key missing from the profile is treated as matching.
					if (!deviceIsManaged
							&& currentLockedFields.contains(key)) {

						if (deviceProfileDoc.hasItem(key)) {
							Item item = deviceProfileDoc.getFirstItem(key);
							currentValue = getValue(item);
							ContentStore.recycleDominoObject(item);
						} else {
							currentValue = deviceValue;
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck", 1489, 0, "Field "
												+ key
												+ " locked but field not present in profile.");
							}
						}

						if (null != deviceValue
								&& !compareValues(key, deviceValue, currentValue)
								&& !ActionConstants.SyncProtocol.ACTIVESYNC.equals(protocol)) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck", 1494, 0,
										"Device trying to update locked field "
												+ key + ". Device value="
												+ deviceValue
												+ ", current value="
												+ currentValue);
							}
							ret = true;
						}

						continue; // Skip this field locked from being updated
						// by client.
					}

					if (null != deviceValue) {
						if (deviceProfileDoc.hasItem(key)) {
							Item item = deviceProfileDoc.getFirstItem(key);
							currentValue = getValue(item);
							if (!compareValues(key, deviceValue, currentValue)) {
								modified = true;
								// The item type is read before the replacement for the FINEST log,
								// where date items also show their formatted time.
								int type = item.getType();
								Item recycleThis = deviceProfileDoc
										.replaceItemValue(
												key,
												getPropertyByType(
														fromDevice.get(key)[0],
														"", fromDevice.get(key)[1]));
								ContentStore.recycleDominoObject(recycleThis);
								if (XLog.isLoggable(Level.FINEST)) {
									// date/time items also log the values as dates
									if (Item.DATETIMES == type) {
										try {
											long timeOld = Long
													.parseLong(currentValue);
											long timeNew = Long
													.parseLong(deviceValue);
											StringBuilder sbOld = new StringBuilder(
													currentValue.length() + 30);
											StringBuilder sbNew = new StringBuilder(
													deviceValue.length() + 30);
											// Values above 31536000000 are also shown formatted as
											// a date, smaller ones are printed raw, and
											// non-numeric values fall into the catch and are
											// logged plainly.
											if (timeOld > 31536000000L) {
												sbOld.append(currentValue);
												sbOld.append(" (");
												sbOld.append(dateFormatter
														.format(new Date(
																timeOld)));
												sbOld.append(')');
											} else {
												sbOld.append(currentValue);
											}
											if (timeNew > 31536000000L) {
												sbNew.append(deviceValue);
												sbNew.append(" (");
												sbNew.append(dateFormatter
														.format(new Date(
																timeNew)));
												sbNew.append(')');
											} else {
												sbNew.append(deviceValue);
											}
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest(
														"com.pelrara.sync.util",
														"DominoDeviceProfileAccess",
														"policyUpdateCheck",
														1404,
														0,
														"Profile updated by device: "
																+ key
																+ " value changed from "
																+ sbOld.toString()
																+ " to "
																+ sbNew.toString());
											}
										} catch (Exception e) {
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest(
														"com.pelrara.sync.util",
														"DominoDeviceProfileAccess",
														"policyUpdateCheck",
														1409,
														0,
														"Profile updated by device: "
																+ key
																+ " value changed from "
																+ currentValue
																+ " to "
																+ deviceValue);
											}
										}
									} else {
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1415,
													0,
													"Profile updated by device: "
															+ key
															+ " value changed from "
															+ currentValue
															+ " to "
															+ deviceValue);
										}
									}
								}

								XLogAuditRecord.auditProfileUpdatedByDevice(
										key, currentValue, deviceValue, userId,
										deviceId);

								// A change to DeviceAutoSync is copied into both schedules after
								// the loop.
								if (DevProfileConstants.DeviceAutoSync[0]
										.equals(key)) {
									migrateSchedule = true;
								}
							}
							ContentStore.recycleDominoObject(item);
						} else {
							// A key the profile lacks is added with the device's value and audited
							// with a null old value.
							modified = true;
							Item recycleThis = deviceProfileDoc
									.replaceItemValue(
											key,
											getPropertyByType(
													fromDevice.get(key)[0],
													"", fromDevice.get(key)[1]));
							ContentStore.recycleDominoObject(recycleThis);
							if (XLog.isLoggable(Level.FINEST)) {
								try {
									long timeNew = Long.parseLong(deviceValue);
									StringBuilder sbNew = new StringBuilder(
											deviceValue.length() + 30);
									if (timeNew > 31536000000L) {
										sbNew.append(deviceValue);
										sbNew.append(" (");
										sbNew.append(dateFormatter
												.format(new Date(timeNew)));
										sbNew.append(')');
									} else {
										sbNew.append(deviceValue);
									}
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest(
												"com.pelrara.sync.util",
												"DominoDeviceProfileAccess",
												"policyUpdateCheck",
												1460,
												0,
												"Profile updated by device: "
														+ key
														+ " added with value "
														+ sbNew.toString());
									}
								} catch (Exception e) {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest(
												"com.pelrara.sync.util",
												"DominoDeviceProfileAccess",
												"policyUpdateCheck",
												1465,
												0,
												"Profile updated by device: "
														+ key
														+ " added with value "
														+ deviceValue);
									}
								}
							}

							XLogAuditRecord.auditProfileUpdatedByDevice(key,
									null, deviceValue, userId, deviceId);

						}
					}
				}
			}

			// Remove non-profile (policy) driven lock list on the device if
			// the device is managed.
			if (deviceIsManaged) {
				Item profileLocked = deviceProfileDoc
						.getFirstItem(DevProfileConstants.LockedSettings[0]);
				if (profileLocked != null) {
					Vector<String> values = profileLocked.getValues();
					if ((values != null) && !values.isEmpty()) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									"policyUpdateCheck",
									1514,
									0,
									"Device isManaged and locked policy settings were detected.  Removing locked polices");
						}
						// clear the locked settings list
						Item recycleThis = deviceProfileDoc
								.replaceItemValue(
										DevProfileConstants.LockedSettings[0],
										new Vector<String>());
						ContentStore.recycleDominoObject(recycleThis);
						modified = true;
						ret = true;
					}
					ContentStore.recycleDominoObject(profileLocked);
				}
			}
			// An autosync value changed by an older client is copied to the
			// peak and offpeak schedules
			if (migrateSchedule) {
				// Both schedules get the device's autosync value as a number, falling back to 1
				// when it does not parse.
				Item recycleThis = deviceProfileDoc.replaceItemValue(
						DevProfileConstants.PEAKSCHEDULE[0],
						getPropertyByType(
								fromDevice.get(DevProfileConstants.DeviceAutoSync[0])[0],
								"1", "N"));
				ContentStore.recycleDominoObject(recycleThis);
				recycleThis = deviceProfileDoc
						.replaceItemValue(
								DevProfileConstants.OFFPEAKSCHEDULE[0],
								getPropertyByType(
										fromDevice.get(DevProfileConstants.DeviceAutoSync[0])[0],
										"1", "N"));
				ContentStore.recycleDominoObject(recycleThis);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"policyUpdateCheck",
							1536,
							0,
							"Profile updated by device: "
									+ DevProfileConstants.PEAKSCHEDULE[0]
									+ " and "
									+ DevProfileConstants.OFFPEAKSCHEDULE[0]
									+ " updated because pre-8.5.2 client updated value of key "
									+ DevProfileConstants.DeviceAutoSync[0]);
				}
				ret = true;
			}
		}
		// deviceSupportsSecurity may change the ban state; for the APPLE offset that change also
		// applies to ACTIVESYNC devices.
		if (deviceSupportsSecurity(deviceProfileDoc, deviceId))
		{
			modified = true;
			if (DevProfileConstants.APPLE_SETTING_KEY_OFFSET == deviceTypeOffset) {

				changeAppliesToAS = true;
			}
		}

		// If a security setting has become stronger, record the pending
		// compliance in the profile.
		if (securityKeyModified) {
			updatePendingCompliance(deviceProfileDoc, deviceId);
		}

		ContentStore.recycleDominoObject(currentLocked);
		// A single save covers every change made above.
		if (modified) {
			deviceProfileDoc.save();
		}

		rc[0] = ret;
		rc[1] = onlyClient;
		rc[2] = changeAppliesToAS;
		return rc;
	}

	/**
	 * Updates the server-managed capability fields in a device profile.
	 * Returns false if no updates were needed.
	 */
	protected boolean updateProfileWithServerCapabilities(final Document deviceProfileDoc, final Properties policySettings) {
		// Brings the 'ts' capability items and encryptpw in line with current server settings and
		// the given policy, writing only items whose normalized value differs. Missing or empty
		// items count as '0', so a missing tsActionPing with NTS_ACTION_PING off needs no write.
		// Returns true when anything was written; an exception is logged and the result so far is
		// returned.
		boolean modified = false;

		try {
			// Compared as text, so any change of version or build marks the profile modified.
			if (!Version.getVersionWithBuild().equals(cs.getFieldAsString(deviceProfileDoc, "tsServerVer"))) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
				modified = true;
			}

			String oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsIsManaged");
			String normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			String expectedProfileValue = "1";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIsManaged", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsGenerateDeviceConfig");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGenerateDeviceConfig", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsActionPing");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsActionPing", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsMailEncrypt");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ENCRYPTION_ENABLED.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMailEncrypt", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsChangeDeviceId");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsChangeDeviceId", expectedProfileValue));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "encryptpw");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("encryptpw", expectedProfileValue));
				modified = true;
			}

			for (String serverCapability : DevProfileConstants.serverCapabilities) {
				// Gatekeeper.didCapabilityChange is asked about each listed capability with the
				// ContentStore and note; '|=' keeps an earlier true.
				modified |= Gatekeeper.didCapabilityChange(serverCapability, cs, deviceProfileDoc);
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsExternalURLEnforced");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			// With NTS_EXTERNAL_URL_ENFORCED off, the expected value equals the stored one. The
			// item is therefore set to '1' when the setting is on, but not reset to '0' here.
			expectedProfileValue = Configuration.NTS_EXTERNAL_URL_ENFORCED.getBoolean() ? "1" : normalizedOldProfileValue;
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsExternalURLEnforced", expectedProfileValue));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.MamRequired[0]);
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			boolean mamPolicySupported = Gatekeeper.MAM_POLICIES.isFeatureEnabled();
			// Needs a selected offset. The policy's MamRequired key for this type counts only
			// while MAM_POLICIES is enabled, so a policy '1' with the feature off stores '0'.
			String mamRequired = deviceTypeOffset > -1 ? policySettings.getProperty(DevProfileConstants.MamRequired_Keys[deviceTypeOffset]) : "0";
			expectedProfileValue = mamPolicySupported && "1".equals(mamRequired) ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.MamRequired[0], expectedProfileValue));
				modified = true;
			}

			// The expected list is joined with ';', for example ['110','200'] gives '110;200', and
			// compared with the stored list as getFieldAsTextListString returns it. The item
			// itself is written as a text list, and the comparison depends on order.
			oldProfileValue = cs.getFieldAsTextListString(deviceProfileDoc, "tsPushAlertsProviderIdsEnabled");
			normalizedOldProfileValue = oldProfileValue == null ? "" : oldProfileValue;
			StringBuilder sbExpected = new StringBuilder();
			Vector<String> expectedVector = getPushAlertsProviderIdsEnabled(cs.getActingUserName());
			for (String s : expectedVector) {
				if (0 < sbExpected.length()) {
					sbExpected.append(';');
				}
				sbExpected.append(s);
			}
			expectedProfileValue = sbExpected.toString();
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsProviderIdsEnabled", expectedVector));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsCalendarRichTextToDevice");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRichTextToDevice", expectedProfileValue));
				modified = true;
			}
			// Unknown 'ts' items are removed last, after the known ones were written.
			if (removeUnknownServerCapabilties(deviceProfileDoc)) {
				modified = true;
			}
		}
		catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateProfileWithServerCapabilities", 1748, 0, ex);
			}
		}

		return modified;
	}

	/**
	 * remove any "ts" capability flags that are not known to this version of
	 * the server, unless their value is "0".
	 * 
	 * @return <code>true</code> if capabilities were removed from the
	 *         Profile
	 * @param document
	 *            the profile
	 * @throws NotesException
	 */
	public static boolean removeUnknownServerCapabilties(Document document) throws NotesException {
		// get document item
		Vector<Item> items = document.getItems();
		// get all fields

		Enumeration<Item> e = items.elements();
		// Names are collected first and removed after the loop, so no item is deleted while the
		// item vector is being walked.
		List<String> removedItems = new ArrayList<>();
		Item item = null;
		String itemName = null;
		while (e.hasMoreElements()) {
			item = e.nextElement();
			try {
				itemName = item.getName();
				// A 'ts' item not listed in serverCapabilities is removed unless its value is '0';
				// when reading its value fails it is removed too. So 'tsOldFlag'='1' goes and
				// 'tsOldFlag'='0' stays.
				if (itemName.startsWith("ts") && !DevProfileConstants.serverCapabilities.contains(itemName)) {
					boolean removeThisCapability = true;
					try {
						removeThisCapability = !"0".equals(item.getValueString());
					}
					catch (Exception e1) {
					}

					if (removeThisCapability) {
						removedItems.add(itemName);
					}
				}
				ContentStore.recycleDominoObject(item);
			}
			catch (NotesException err) {
				if (err.id == 4376) {
					// The item may have been deleted since the call to
					// getItems() earlier; skip it.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeUnknownServerCapabilties", 1811, 0, "Skipping a deleted item. Prior fieldName: " + itemName + ". UNID = " + document.getUniversalID());
					}
				}
				else {
					// Any other Domino error ends the scan before anything is removed.
					throw err;
				}
			}
		}
		for (String removedItemName : removedItems) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeUnknownServerCapabilties", 1823, 0, "Found item " + removedItemName + " which is not supported by this server level."
						+ "  Removing item from device profile.");
			}
			document.removeItem(removedItemName);
		}
		return !removedItems.isEmpty();
	}

	/**
	 * Writes one policy setting under its own key, using the row's default and type; keys without
	 * a policy-table row are skipped. The value is read with the base key, not a device-specific
	 * one.
	 */
	private void addMigratedSetting(final Document doc, final Properties activeSettings, final String key) throws NotesException {
		int index = DevProfileConstants.getIndex(key);
		if (index != -1) {
			ContentStore.recycleDominoObject(doc.replaceItemValue(key, getPropertyByType(activeSettings.getProperty(key), DevProfileConstants.getXMLValue(index, 2), DevProfileConstants.getXMLValue(index, 3))));
		}
	}

	/**
	 * Compare values of two policy settings objects.
	 * Both values are passed as a String, but they can be of type string[] or
	 * String
	 * 
	 * @param key
	 *            the policy setting being compared.
	 * @param value1
	 *            the first value to compare
	 * @param value2
	 *            the second value to compare
	 * @return true if both values are identical
	 */
	private boolean compareValues(final String key, final String value1, final String value2) {
		// Equal non-null strings match at once. For ApplsToSync and devPmailAddressList,
		// same-length strings also match when they hold the same entries in any order, so '1:2:4'
		// equals '4:2:1'. Address lists must also agree on first and last entries. Two nulls match
		// and one null never does; other keys need exact equality.
		boolean rc = false;

		if ((null != value1) && (null != value2)) {
			if (value1.equals(value2)) // optimize most common case.
				rc = true;

			else if ((key.equals(DevProfileConstants.ApplsToSync[0])) || (key.equals("devPmailAddressList"))) {
				// Text lists may hold the same entries in a different order.
				if (value1.length() == value2.length()) {
					// the old value gets parsed into a vector.
					Vector<String> vector1 = getTextList(value1);
					// The value from the profile document gets parsed into a
					// vector.
					Vector<String> vector2 = getTextList(value2);

					// make some easy comparisons first.
					if (vector1.size() == vector2.size()) {
						// for the mail address list the first and last
						// entries must match.
						if (!key.equals("devPmailAddressList") || vector1.isEmpty()
								|| ((vector1.firstElement().equals(vector2.firstElement())) && (vector1.lastElement().equals(vector2.lastElement())))) {
							// The items are not sorted, so each element of
							// vector1 is looked up and removed from vector2.
							for (String element : vector1) {
								if (vector2.contains(element)) {
									vector2.remove(element);
								}
								else {
									// found a difference, get out here.
									break;
								}
							}
							// If get to the end and vector2 has no unmatched
							// elements
							if (vector2.isEmpty()) {
								rc = true;
							}
						}
					}
				}
			}
		}
		else if ((null == value1) && (null == value2)) {
			rc = true;
		}
		return rc;
	}

	/**
	 * Copies the password action into the older PasswordStrengthAction and MaxInactivityToAction
	 * items when they differ, and returns true if either was written. Errors are logged and
	 * reported as no change.
	 */
	private boolean fixUpOldActions(final Document profileDoc, final String pwAction) {
		boolean updated = false;

		try {
			String[] oldActionFields = { DevProfileConstants.PasswordStrengthAction[0], DevProfileConstants.MaxInactivityToAction[0] };
			for (int i = 0; i < oldActionFields.length; i++) {
				String profileValue = "";
				if (profileDoc.hasItem(oldActionFields[i])) {
					Item item = profileDoc.getFirstItem(oldActionFields[i]);
					profileValue = getValue(item);
					ContentStore.recycleDominoObject(item);
				}
				if (!compareValues(oldActionFields[i], pwAction, profileValue)) {
					// keep the old action fields in sync with the password
					// action.
					ContentStore.recycleDominoObject(profileDoc.replaceItemValue(oldActionFields[i], pwAction));
					updated = true;
				}
			}
		}
		catch (Exception ab) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "fixUpOldActions", 1955, 0, "Unable to update device profile.", ab);
			}
		}
		return updated;
	}

	/**
	 * If attachments are disabled for the device type, turn off and lock the
	 * enable attachments setting.
	 * 
	 * @param activeSettings
	 *            the settings to update
	 */
	private void fixupEnableAttach(Properties activeSettings) {
		// When the policy's NoAttachments key for this device type is '1', forces
		// EnableAttachments to '0' and appends its key to the locked list unless that key already
		// occurs as a substring. For example, 'a:b' gets ':' and the key appended.
		// deviceTypeOffset must be 0 or more, because it indexes the key array.
		if ("1".equals(activeSettings.getProperty(DevProfileConstants.NoAttachments_Keys[deviceTypeOffset]))) {
			activeSettings.put(DevProfileConstants.EnableAttachments[0], "0");
			StringBuilder lockedSettings = new StringBuilder(activeSettings.getProperty(DevProfileConstants.LockedSettings[0], ""));

			if (lockedSettings.length() == 0) {
				lockedSettings.append(DevProfileConstants.EnableAttachments[0]);
				activeSettings.put(DevProfileConstants.LockedSettings[0], lockedSettings.toString());
			}
			else if (-1 == lockedSettings.indexOf(DevProfileConstants.EnableAttachments[0])) {
				lockedSettings.append(':').append(DevProfileConstants.EnableAttachments[0]);
				activeSettings.put(DevProfileConstants.LockedSettings[0], lockedSettings.toString());
			}
		}
	}

    /**
     * Builds a device's settings in layers, each overriding the one before. The layers are
     * builtinDefaults with the name-lookup minimum, default settings unless the user is excluded,
     * filter values limited by the user's other devices for a new recognized device, and the
     * policy document when it carries MaxAttachSize and isOutlookDevice is false. Device-type
     * adjustments and the organization approval settings are applied last.
     */
    private void getActiveSettings(Document policySettings, String deviceId, boolean isNewDevice,
        Properties activeProp, ProfileAccessor profileAccessor, Set<String> deviceIds)
        throws NotesException
    {
        Properties defaultDeviceSettings = new Properties();
        // Get default values from default settings.
        Collection<String> include = new ArrayList<String>();
        Collection<String> exclude = new ArrayList<String>();
        // DefaultSettings fills the include and exclude name lists along with the values;
        // isExcluded then decides whether this user receives them.
        DefaultSettings.getInstance().getDefaultSettings(defaultDeviceSettings, include, exclude);

        // Load in builtin defaults.
        activeProp.putAll(builtinDefaults);
        activeProp
            .put("devPlookupMinLen", Configuration.NTS_NAME_LOOKUP_MIN_LENGTH
                .getValueAsString());

        // Don't take default settings if custom rules are used
        if (!isExcluded(include, exclude))
        {
            activeProp.putAll(defaultDeviceSettings);

            // Migrate the lowercase 'devpappls' key
            if (activeProp.containsKey("devpappls"))
            {
                activeProp.put(DevProfileConstants.ApplsToSync[0], activeProp.get("devpappls"));
                activeProp.remove("devpappls");
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2032, 0, "devpappls changed to devPappls");
                }
            }

            // Migration for capital and lowercase 'p'
            if (activeProp.containsKey("devPMaxAtt"))
            {
                activeProp.put(DevProfileConstants.MaxAttachSize[0], activeProp.get("devPMaxAtt"));
                activeProp.remove("devPMaxAtt");
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2038, 0, "changed devPMaxAtt to devPmaxAtt.");
                }
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2040, 0, "Default Settings loaded: " + activeProp);
            }
        }

        // Check for the previous devices
        // Try to get the previous device override settings only when the device recognized and isNewDevice.
        if (isNewDevice && null != deviceType && !deviceType.isUnrecognizedDevice()
            && !deviceType.isOutlookSyncMLDevice())
        {
            // Uses the device ids passed in, or the user's listener devices when none were given.
            Set<String> deviceSet =
                (null != deviceIds) ? deviceIds : ListenerStore.getInstance().getDevices(
                    dbInfo.getTravelerUser());
            // Stays empty, so the inheritance lookups inside getDeviceFilterDefault return the
            // default they are given. Only the sync time limits stored on the user's other devices
            // can raise these two filters.
            Set<String> deviceIdsInheritance = new HashSet<String>();

            activeProp.put(DevProfileConstants.CalFilterPrevDays[0],
                getDeviceFilterDefault(deviceId, DevProfileConstants.CalFilterPrevDays[0],
                    (String) activeProp.get(DevProfileConstants.CalFilterPrevDays[0]),
                    profileAccessor, deviceSet, deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EmailFilter[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EmailFilter[0],
                (String) activeProp.get(DevProfileConstants.EmailFilter[0]), profileAccessor,
                deviceSet, deviceIdsInheritance));
        }

        // Record which temporary fix-ups were applied to the policy document, so exactly those are
        // undone after convertDocToProp.
        boolean noAndroidSettings = false;
        boolean noBBSettings = false;
        boolean noWPSettings = false;
        // Apply policy settings only when a valid policy is available
        if ((policySettings != null)
            && policySettings.isValid()
            && policySettings.hasItem(DevProfileConstants.MaxAttachSize[0])
            && !deviceType.isOutlookDevice()) // no client policies support
        {
            /*
             * Workaround: if the policy has no Android security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[3])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2]))
            {
                noAndroidSettings = true;
                fixUpAndroidSecurity(policySettings, true);
            }

            /*
             * Workaround: if the policy has no BlackBerry security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[5])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2])
                && Configuration.isInstallLotusLive())
            {
                noBBSettings = true;
                fixUpBlackBerrySecurity(policySettings, true);
            }

            /*
             * Workaround: if the policy has no Windows Phone security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[4])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2])
                && Configuration.isInstallLotusLive())
            {
                noWPSettings = true;
                fixUpWindowsPhoneSecurity(policySettings, true);
            }

            // Converts the policy document's items into activeProp, overwriting earlier layers;
            // the temporary copies made above are read with them.
            DefaultSettings.getInstance().convertDocToProp(policySettings, activeProp, true);

            // Invert the export calendar value taken from the policy.
            if (policySettings.hasItem(DevProfileConstants.BanExportCalendar_Keys[3]))
            {
                // The value is inverted relative to the policy item: '1', or a missing value read
                // as '1', becomes '0', and anything else becomes '1'.
                String currentValue =
                    activeProp.getProperty(DevProfileConstants.BanExportCalendar_Keys[3], "1");
                if ("1".equals(currentValue))
                {
                    activeProp.setProperty(DevProfileConstants.BanExportCalendar_Keys[3], "0");
                }
                else
                {
                    activeProp.setProperty(DevProfileConstants.BanExportCalendar_Keys[3], "1");
                }
            }

            if (noAndroidSettings)
            {
                fixUpAndroidSecurity(policySettings, false);
            }

            if (noBBSettings)
            {
                fixUpBlackBerrySecurity(policySettings, false);
            }

            if (noWPSettings)
            {
                fixUpWindowsPhoneSecurity(policySettings, false);
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2159, 0, "Policy settings loaded");
            }
        }

        // Set only when no layer gave a value, since builtinDefaults never holds it: 10000 when
        // isAndroidSyncMLDevice is true, 100 otherwise.
        if (!activeProp.containsKey(DevProfileConstants.StreamingAttachSize[0]))
        {
            // Streaming Attachment size include Streaming link size
            if (deviceType.isAndroidSyncMLDevice())
            {
                activeProp.setProperty(DevProfileConstants.StreamingAttachSize[0], "10000");
            }
            else
            {
                // Initialize channel max size setting
                activeProp.setProperty(DevProfileConstants.StreamingAttachSize[0], "100");
            }
        }

        // ===============Outlook Policy=========================================================//
        // Outlook devices get the password, camera and unsecure device restrictions turned off.
        if (deviceType.isOutlookDevice())
        {
            activeProp.setProperty(DevProfileConstants.EnablePW_Keys[2], "0");
            activeProp.setProperty(DevProfileConstants.BanCamera_Keys[2], "0");
            activeProp.setProperty(DevProfileConstants.BanUnsecure_Keys[2], "0");
        }

        // If the Device Ability is IMSMO, we will change the dafaults to the HTMO defaults values,
        // ONLY if it is a new device because possible upgrade or update to non imsmo devices
        if (isNewDevice && null != deviceType && deviceType.isOutlookSyncMLDevice())
        {
            // For a new device where isOutlookSyncMLDevice is true, the three enable flags default
            // to '0', and the email, past calendar and future calendar windows to 30, 30 and 90.
            // Only the email and past calendar values can be raised by the sync time limits of the
            // user's other devices.
            Set<String> deviceSet =
                (null != deviceIds) ? deviceIds : ListenerStore.getInstance().getDevices(
                    dbInfo.getTravelerUser());
            Set<String> deviceIdsInheritance = new HashSet<String>();

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2199, 0, "Set HTMO defaults.");
            }
            /* set migration related flag */
            activeProp.put(DevProfileConstants.EnableEmailFilter[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.EnableEmailFilter[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EnableCalPrevious[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.EnableCalPrevious[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EnableCalFuture[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EnableCalFuture[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));

            /* set device profile related settings */
            activeProp.put(DevProfileConstants.CalFilterPrevDays[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.CalFilterPrevDays[0], "30", profileAccessor,
                deviceSet, deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EmailFilter[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EmailFilter[0], "30", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.CalFilterFutureDays[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.CalFilterFutureDays[0], "90", profileAccessor,
                deviceSet, deviceIdsInheritance));
        }

        /*
         * Applications to sync: fixed for Outlook devices, filtered for ActiveSync devices.
         */
        if (deviceType.isOutlookDevice() || deviceType.isActiveSyncDevice())
        {
            // Devices where isOutlookDevice is true always sync '1:2:4'. ACTIVESYNC devices have
            // app 5 removed, so '1:2:5' becomes '1:2'.
            if (deviceType.isOutlookDevice())
            {
                activeProp.put(DevProfileConstants.ApplsToSync[0], "1:2:4");
            }
            else
            {
                // Remove application type 5 for ActiveSync devices.
                String applsValue = activeProp.getProperty(DevProfileConstants.ApplsToSync[0]);
                if (null != applsValue)
                {
                    Vector<String> appls = getTextList(applsValue);
                    appls.remove(String.valueOf(5));
                    activeProp.put(DevProfileConstants.ApplsToSync[0], getTextListAsString(appls));
                }
            }
        }

        // In the cloud, we need to look up the device access for the user's organization
        // and use the approval settings for it regardless if any policy is present for the user.

        if (Configuration.isInstallLotusLive()
            && !Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean())
        {
            // Without an org id for the user, the approval settings are left unchanged
            String orgId = dbInfo.getSaaSCustomerId();
            if (null != orgId && !orgId.isEmpty())
            {

                // We start with the default cloud policy for approval and then check which
                // lookup configuration is used.
                activeProp.setProperty(DevProfileConstants.APPROVALENABLED[0], "0");
                // Start from the cloud approval defaults: disabled, a count of 1, and no notify
                // address. One of the two organization lookups below then applies the
                // organization's values.
                activeProp.setProperty(DevProfileConstants.APPROVALNUMBER[0], "1");
                activeProp.setProperty(DevProfileConstants.APPROVALNOTIFY[0], "");

                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2254, 0,
                        "Initialized approval policy with cloud defaults, checking for customer "
                            + orgId + " specific policy");
                }

                // The configuration-document lookup is used when MDMAPI_DEVICEACCESS_CONFIG is on
                // and MDMAPI_DEVICEACCESS_MIGRATE is off; every other combination reads the device
                // access settings.
                if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(dbInfo,
                    dbInfo.getTravelerUser())
                    && !Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled(dbInfo,
                        dbInfo.getTravelerUser()))
                {
                    DefaultSettings.getInstance().getSettingsFromConfigDoc(activeProp, orgId);
                }
                else
                {
                    DefaultSettings.getInstance().getDeviceAccessSettings(activeProp, orgId);
                }
            }
            else
            {
                if (XLog.isLoggable(XLog.WARNING))
                {
                    XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2269, 0, "Lookup failed for user "
                            + dbInfo.getTravelerUser() + ". Default approval policy will be returned.");
                }
            }

        }
    }

    /**
     * Get the device filter used.
     * 
     * @param deviceId the device id
     * @param devPName the filter property name
     * @param defaultValue the default value
     * @param profileAccessor the profile accessor
     * @param deviceIds all of the device IDs for this device
     * @param deviceIdsInheritance the device IDs to inherit settings from
     * @return The default device filter to be used
     */
    private String getDeviceFilterDefault(String deviceId, String devPName, String defaultValue,
        ProfileAccessor profileAccessor, Set<String> deviceIds, Set<String> deviceIdsInheritance)
    {
        // Returns defaultValue unless the device type is recognized, device ids were given and
        // dbInfo is set. The past-calendar and email filters are raised by other devices' sync
        // time limits. Other names are inherited from deviceIdsInheritance when it is non-empty.
        // Any exception also returns defaultValue.
        String rv = defaultValue;

        // Unrecognized devices should have all their default settings set to default values
        if (null == deviceType || deviceType.isUnrecognizedDevice())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2295, 0, "DeviceType is null or unrecognized ("
                        + deviceType + "), so the default of " + rv + " will be used for " + devPName
                        + ".");
            }
            return rv;
        }

        // Invalid input parameter
        if (null == deviceIds || deviceIds.isEmpty())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2302, 0, "Devices IDs is null or empty (" + deviceIds
                        + "), so the default of " + rv + " will be used for " + devPName + ".");
            }
            return rv;
        }

        // Ensure the dbInfo is set correctly
        if (null == dbInfo || !dbInfo.isSet())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2309, 0, "DominoDBInfo is null or not set (" + dbInfo
                        + "), so the default of " + rv + " will be used for " + devPName + ".");
            }
            return rv;
        }

        // Calculate the new device filter default
        try
        {
            /*
             *  Limits related
             *  
             * Outlook devices apply the IMSMO sync time limits to the default;
             * other devices apply the mobile limits to the inherited value.
             */
            if (DevProfileConstants.CalFilterPrevDays[0].equalsIgnoreCase(devPName))
            {
                // Devices where isOutlookDevice is true apply the IMSMO limit settings to the
                // plain default; others first apply inheritance and then the MOBILE limit
                // settings.
                if (deviceType.isOutlookDevice() ) {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitCal[0],
                        defaultValue, 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS);
                } else {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitCal[0],
                        getDeviceFilterDefaultHelperForInheritance( deviceId, 
                            DevProfileConstants.CalFilterPrevDays[0], 
                            defaultValue, 
                            profileAccessor, 
                            deviceIdsInheritance), 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS);
                }
            }
            else if (DevProfileConstants.EmailFilter[0].equalsIgnoreCase(devPName))
            {
                if (deviceType.isOutlookDevice()) {
                    rv = getDeviceFilterDefaultHelperForLimits(
                        deviceId,
                        DevProfileConstants.DeviceSyncTimeLimitEmail[0],
                        defaultValue, 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS);
                } else {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitEmail[0],
                        getDeviceFilterDefaultHelperForInheritance( deviceId, 
                            DevProfileConstants.EmailFilter[0], 
                            defaultValue, 
                            profileAccessor, 
                            deviceIdsInheritance), 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS);
                }
            }
            /* 
             *  Simple inheritance of all relevant fields
             */
            else if (null != deviceIdsInheritance && !deviceIdsInheritance.isEmpty())
            {
                rv = getDeviceFilterDefaultHelperForInheritance( deviceId, devPName, defaultValue, 
                    profileAccessor, deviceIdsInheritance);
            }
            else
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getDeviceFilterDefault", 2357, 0, "No special handling for " + devPName);
                }
            }
        }
        catch (Exception e)
        {
            rv = defaultValue;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2363, 0, "Exception trying to calculate the "
                        + "default device filter for " + devPName + ", so the default of " + rv
                        + " will be used for " + devPName + ".", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                "getDeviceFilterDefault", 2367, 0, "deviceId=" + deviceId, "devPName=" + devPName,
                "rv=" + rv);
        }

        return rv;
    }

    /**
     * Walks the given devices other than deviceId whose cached generic type matches the current
     * device, and takes the named value from each saved profile where it is non-empty. The last
     * match in the set's iteration order wins. A database-open failure stops the walk and returns
     * the default.
     */
    private String getDeviceFilterDefaultHelperForInheritance(String deviceId, String devPName,
                          String defaultValue, ProfileAccessor profileAccessor, Set<String> deviceIds)
    {
        String rv = defaultValue;
        String rvDeviceId = null;

        try
        {
            for (String devId : deviceIds)
            {
                if (null == deviceId || !deviceId.equals(devId))
                {
                    DeviceType devType =
                        UserCacheManager.getInstance().getDeviceTypeCached(
                            dbInfo.getTravelerUser(), -1L, devId);
                    // deviceType is this instance's current device; devices of a different generic
                    // type are skipped.
                    if (null != devType && 
                        deviceType.getGenericDeviceType() == devType.getGenericDeviceType()) {
                        Document document = null;

                        try
                        {
                            try
                            {
                                document =
                                    profileAccessor.getProfileDocument("devprofile", devId);
                                ContentStore.addDominoObject(document);
                            }
                            catch (CAException caEx)
                            {
                                if (caEx.getCaTaskCode() == CAException.TASK_PROFILE_OPEN_DB)
                                {
                                    if (XLog.isLoggable(XLog.FINE))
                                    {
                                        XLog.zIMPLfine("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2426, 0,
                                            caEx);
                                    }
                                    // Stop and return the default value
                                    rv = defaultValue;
                                    break;
                                }
                                else if (36 == caEx.getCaErrorCode())
                                {
                                    if (XLog.isLoggable(XLog.INFO))
                                    {
                                        XLog.zIMPLinfo("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2434, 0,
                                            caEx);
                                    }
                                }
                                else
                                {
                                    if (XLog.isLoggable(XLog.SEVERE))
                                    {
                                        XLog.zIMPLerror("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2438, 0, caEx);
                                    }
                                }
                                document = null;
                            }

                            // Never-saved or invalid notes are skipped, as are values that are
                            // null or empty.
                            if (null != document && document.isValid() && !document.isNewNote())
                            {
                                String val = cs.getFieldAsString(document, devPName);
                                if (null != val && !val.isEmpty())
                                {
                                    rv = val;
                                    rvDeviceId = devId;
                                }
                            }
                        }
                        finally
                        {
                            ContentStore.recycleDominoObject(document);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            rv = defaultValue;
            rvDeviceId = null;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefaultHelperForInheritance", 2467, 0,
                    "Exception trying to calculate the "
                        + "default device filter using " + devPName + ", so the default of " + rv
                        + " will be used.", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.util",
                "DominoDeviceProfileAccess", 
                "getDeviceFilterDefaultHelperForInheritance", 2471, 0,
                "deviceId=" + deviceId, 
                "devPName=" + devPName, 
                "rv=" + rv,
                "rvFromDeviceId=" + rvDeviceId);
        }
        
        return rv;
    }

	/**
	 * An internal helper that looks at the devprofile documents of the other devices of the user
	 * that have the same generic device type as this one. The named setting of each such document
	 * holds a time; the number of days since that time is compared with the default, and the largest
	 * value is returned. If the feature is not enabled, or anything fails, the default is returned.
	 *
	 * @param deviceId                  The deviceId associated with the incoming request - the device being
	 *                                  accessed now.
	 * @param devPName                  The name of the devprofile setting to use in determing the upper limit of
	 *                                  the setting
	 * @param defaultValue              The default value, used unless a related device gives a larger one.
	 * @param profileAccessor           The appropriate device profile accessor for the protocol to be used.
	 * @param deviceIds                 The device ids whose devprofile documents are checked.
	 * @param gk                        Decides whether the feature is enabled for the user.
	 * @param config                    The configuration value that must be positive for the check to run.
	 * @return String                   The default or the larger value calculated from the related devices.
	*/
	@SuppressWarnings("deprecation")
	private String getDeviceFilterDefaultHelperForLimits(
		String deviceId, String devPName, String defaultValue,
		ProfileAccessor profileAccessor, Set<String> deviceIds, Gatekeeper gk, Configuration config)
	{
		// The value that will be returned - starts as the default.
		String rv = defaultValue;
		// The deviceId that correlates to the returned rv - null if default.
		String rvDeviceId = null;

		// defaultValue must parse as an integer; otherwise the catch below returns it unchanged.
		try
		{
			// The settings are expected to be integers
			int rvInt = Integer.parseInt(rv);

			// Only use these values if the feature is enabled
			if (gk.isFeatureEnabled(dbInfo.getTravelerUser())
					&& 0 < config.getInt())
			{
				// For each deviceId, get the generic type - if the same type as the incoming
				// one, check its devprofile setting and keep the largest value.
				for (String devId : deviceIds)
				{
					/*  The new one asking, don't use that.  */
					if (null != deviceId
							&& deviceId.equals(devId))
						continue;

					DeviceType devType =
						UserCacheManager.getInstance().getDeviceTypeCached(
							dbInfo.getTravelerUser(), -1L, devId);
					if (null != devType
							&& deviceType.getGenericDeviceType()
								== devType.getGenericDeviceType())
					{
						Document document = null;
						try
						{
							try
							{
								document = profileAccessor.getProfileDocument("devprofile", devId);
								ContentStore.addDominoObject(document);
							}
							catch (CAException e)
							{
								if (e.getCaTaskCode() == CAException.TASK_PROFILE_OPEN_DB)
								{
									if (XLog.isLoggable(XLog.FINE))
									{
										XLog.zIMPLfine(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2535,
											0, e);
									}
									// A database-open failure resets the result to the default and
									// stops, discarding any larger value already found.
									rv = defaultValue;
									break;
								}
								else if (36 == e.getCaErrorCode())
								{
									if (XLog.isLoggable(XLog.INFO))
									{
										XLog.zIMPLinfo(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2543,
											0, e);
									}
								}
								else
								{
									if (XLog.isLoggable(XLog.SEVERE))
									{
										XLog.zIMPLerror(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2547,
											0, e);
									}
								}
								document = null;
							}
							if (null == document
									|| !document.isValid()
									|| document.isNewNote())
								continue;
							// The setting holds a time in milliseconds; "-1" or no value means it is not set.
							String limit = cs.getFieldAsString(document, devPName);
							// '-1' or an empty value means no limit is stored for that device.
							if (null != limit
									&& !limit.isEmpty()
									&& !"-1".equals(
										limit))
							{
								// Whole days elapsed since the stored millisecond time, rounded
								// down. A time 45.5 days ago gives 45, which replaces a default of
								// '30'; later devices can only replace it with a larger count.
								int numDays =
									(int)(
										(	System.currentTimeMillis()
											- (Long.parseLong(limit)) ) / (long)(24*60*60*1000) );
								if (numDays > rvInt)
								{
									rvInt = numDays;
									rv = String.valueOf(rvInt);
									rvDeviceId = devId;
								}
							}
						}
						finally
						{
							ContentStore.recycleDominoObject(document);
						}
					}// Same generic device type
				}// For each deviceId
			}// Feature is enabled
		}
		catch (Exception e)
		{
			rv = defaultValue;
			rvDeviceId = null;
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"getDeviceFilterDefaultHelperForLimits",
					2584,
					0,
					"Exception trying to calculate the default device filter using " +
						devPName + ", so the default of " + rv + " will be used.", e);
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"getDeviceFilterDefaultHelperForLimits",
				2588,
				0, "deviceId=" + deviceId, "devPName=" + devPName,
					"rv=" + rv, "rvFromDeviceId=" + rvDeviceId);
		}
		return rv;
	}

	/**
	* Copies the Android related policy items of the policy settings document to their Android
	* specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpAndroidSecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpAndroidSecurity",
				2601,
				0, add);
		}

		// Each array is a per-device-type key set. Column 2 is copied into column 3 when add is
		// true, and column 3 is removed otherwise, so the copies exist only between the two calls
		// in getActiveSettings.
		final String[][] androidKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys, DevProfileConstants.BanUnsecure_Keys,
			DevProfileConstants.BanUnsecureAction_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			for (int i = 0; i < androidKeys.length; i++)
			{
				if (add)
				{
					bodyItem = policySettings.getFirstItem(androidKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, androidKeys[i][3]);
						bodyItem.recycle();
					}
				}
				else
				{
					policySettings.removeItem(androidKeys[i][3]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpAndroidSecurity",
					2634,
					0, "Error determining Android security settings", error);
			}
		}
	}

	/**
	* Copies the BlackBerry related policy items of the policy settings document to their BlackBerry
	* specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpBlackBerrySecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpBlackBerrySecurity",
				2647,
				0, add);
		}

		// Same as the fix-up before it, with two fewer key sets, copying column 2 into column 5.
		final String[][] blackberryKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			for (int i = 0; i < blackberryKeys.length; i++)
			{
				if (add)
				{
					bodyItem = policySettings.getFirstItem(blackberryKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, blackberryKeys[i][5]);
						bodyItem.recycle();
					}
				}
				else
				{
					policySettings.removeItem(blackberryKeys[i][5]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpBlackBerrySecurity",
					2678,
					0, "Error determining Blackberry security settings", error);
			}
		}
	}

	/**
	* Copies the Windows Phone related policy items of the policy settings document to their
	* Windows Phone specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpWindowsPhoneSecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpWindowsPhoneSecurity",
				2691,
				0, add);
		}

		// Same key sets as the previous fix-up, but copies column 2 into column 4.
		final String[][] windowsphoneKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			for (int i = 0; i < windowsphoneKeys.length; i++)
			{
				if (add)
				{
					bodyItem = policySettings.getFirstItem(windowsphoneKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, windowsphoneKeys[i][4]);
						bodyItem.recycle();
					}
				}
				else
				{
					policySettings.removeItem(windowsphoneKeys[i][4]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpWindowsPhoneSecurity",
					2723,
					0, "Error determining Windows Phone security settings", error);
			}
		}
	}

	/**
	 * Determine if the user is excluded from a service.
	 *
	 * @param inIncludeNames - users in the include list of a service
	 * @param inExcludeNames - users in the exclude list of a service
	 * @return false - if the user should be included in the service.
	 */
	public boolean isExcluded(Collection<String> inIncludeNames, Collection<String> inExcludeNames)
	{
		// Rules in order: both lists empty, or exclude empty with '*' included, means included.
		// '*' in the exclude list excludes everyone. Otherwise a name in the exclude list
		// excludes, '*' in the include list includes, and a non-empty include list needs a name
		// match. Exclude ['A'] with include ['*'] excludes only user A. Without a names list the
		// user is included.
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"isExcluded",
				2736,
				0, dbInfo.getTravelerUser());
		}

		boolean includeAll = inIncludeNames.contains("*");

		if ( (inExcludeNames.isEmpty()
			&& (inIncludeNames.isEmpty() ))
			|| (inExcludeNames.isEmpty()
				&& includeAll) )
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"isExcluded",
					2741,
					0, "No users excluded.");
			}

			// If the include and the exclude list are empty  (all users are included) or
			// the exclude list is empty and the include list is *   (all users are included)
			// the user should be created.
			return false;
		}
		if (inExcludeNames.contains("*"))
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"isExcluded",
					2746,
					0, "All users excluded.");
			}

			return true;
		}

		// Get the names of the user once and keep them for later calls.
		if (null == namesList)
		{
			// Fetched from the server once per instance; a null or empty result skips the name
			// checks, and the user is reported as not excluded.
			namesList = NativeAccess.getInstance().getNamesList(dbInfo.getTravelerUser(), DominoConfig.getServerName());
		}
		if (null != namesList
			&& !namesList.isEmpty())
		{
			Iterator<String> namesIterator = namesList.iterator();
			String tempName = "";

			// Check the exclude first.
			if ( !inExcludeNames.isEmpty() )
			{
				while (namesIterator.hasNext())
				{
					tempName = namesIterator.next();
					if (inExcludeNames.contains(tempName))
					{
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								"isExcluded",
								2772,
								0, "Exclude list contains " + tempName);
						}
						return true;
					}
				}
			}

			// Not found in the exclude list - a * in the include list means everyone is included.
			if (includeAll)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"isExcluded",
						2781,
						0, dbInfo.getTravelerUser()
							+ " included, * in include list.");
				}
				return false;
			}
			// Check the include list if not *.
			else if (!inIncludeNames.isEmpty())
			{
				// A fresh iterator, because the exclude scan may have used up the first one.
				namesIterator = namesList.iterator();
				while (namesIterator.hasNext())
				{
					tempName = namesIterator.next();
					if (inIncludeNames.contains(tempName))
					{
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								"isExcluded",
								2792,
								0, tempName + " found in include list");
						}
						return false;
					}
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"isExcluded",
						2796,
						0, dbInfo.getTravelerUser()
							+ " excluded, not found in include list");
				}

				// All names returned were checked and not in the include list.
				return true;
			}
		}

		// Otherwise the user is not excluded.
		if (XLog.isLoggable(XLog.FINE))
		{
			XLog.zIMPLfine(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"isExcluded",
				2801,
				0, "No names list available for "
					+ dbInfo.getTravelerUser() + ".");
		}
		return false;
	}

	/**
	 * Return a Properties value converted to the given type.
	 *
	 * @param prop
	 * @param key
	 * @param defaultValue
	 * @param type
	 * @return
	 */
	private Object getPropertyByType(Properties prop, String key, String defaultValue, String type)
	{
		// The key's value, or defaultValue when the key is missing, is converted by type.
		return getPropertyByType(prop.getProperty(key, defaultValue), defaultValue, type);
	}

	/**
	 * Converts the value based on the defined type.
	 * For "S" it returns the string itself, for "N" it converts to an integer and for "L" it
	 * converts the serialized list to a text list. Any other type returns null.
	 *
	 * @param value         The value to convert.
	 * @param defaultValue  The default used when a number cannot be parsed.
	 * @param type          The type of the value.
	 * @return Object       The value of the property based on the type.
	 */
	private Object getPropertyByType(String value, String defaultValue, String type)
	{
		// 'S' keeps the text, 'N' parses it with defaultValue as fallback, and 'L' splits it on
		// ':' or ';' so '1:2' becomes ['1','2']. Any other type code returns null.
		Object ret = null;
		if (type.equals("S"))
		{
			ret = value;
		}
		else if (type.equals("N"))
		{
			ret = getPropertyAsNumber(value, defaultValue);
		}
		else if (type.equals("L"))
		{
			ret = getTextList(value);
		}

		return ret;
	}

	/**
	 * Get the property and return an integer form of the value - don't blow up on NumberFormatException.
	 * @param prop
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	private Integer getPropertyAsNumber(Properties prop, String key, String defaultValue)
	{
		// A missing key uses defaultValue, so a missing key with '3' gives 3.
		String temp = prop.getProperty(key, defaultValue);
		return getPropertyAsNumber(temp, defaultValue);
	}

	/**
	 * Return an integer form of the value - don't blow up on NumberFormatException.
	 * @param key           The value to parse.
	 * @param defaultValue  Parsed instead when the value is not a number; -1 if it is empty.
	 * @return
	 */
	private Integer getPropertyAsNumber(String key, String defaultValue)
	{
		// Returns -1 when the value does not parse and defaultValue is empty. ('7','600') gives 7,
		// ('abc','600') gives 600 and ('','600') gives 600.
		Integer ret = -1;
		try
		{
			ret = Integer.parseInt(key);
		}
		catch (NumberFormatException ex)
		{
			if (!"".equals(defaultValue))
				ret = Integer.parseInt(defaultValue);
		}
		return ret;
	}

	/**
	 * Writes the hard coded defaults for the device type into the document, for the specific
	 * set of items that may need to be reset to defaults. The missing items are indexes in to the array.
	 *
	 * @param document              The document in which to add the appropriate defaults.
	 * @param xmlDefaults           The static defaults defined for this type of device
	 * @param missingItems          An array of indexes which determines what items need to be initialized.
	 *                              Null or empty will initialize all of the values.
	 */
	private void getBuiltInDefaults(Document document, Properties xmlDefaults, List<Integer> missingItems)
	{
		// For each given row, or every row when the list is null or empty, writes the value under
		// the device-specific key, taken from xmlDefaults or else from the row default. The app
		// list also gets its companion apps. A Domino error stops the loop and is logged.
		int i = 0;

		try
		{
			// Prevent looping unnecessarily, and avoid null problems.
			if (null != missingItems
				&& !missingItems.isEmpty())
			{
				for (int x = 0; x < missingItems.size(); x++)
				{
					i = missingItems.get(x).intValue();
					if (DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i) ==
						DevProfileConstants.ApplsToSync[0])
					{
						Vector<String> appls =
							(Vector<String>)getPropertyByType(
								xmlDefaults,
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								DevProfileConstants.getXMLValue(i, 2),
								DevProfileConstants.getXMLValue(i, 3));
						ensureAssociatedPIM(appls);
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i), appls));
					}
					else
					{
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								getPropertyByType(
									xmlDefaults,
									DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
									DevProfileConstants.getXMLValue(i, 2),
									DevProfileConstants.getXMLValue(i, 3))));
					}
				}
			}
			else
			{
				// Nothing specified, so get everything.
				for (i = 0; i < DevProfileConstants.POLICYTABLELENGTH; i++)
				{
					if (DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i) ==
						DevProfileConstants.ApplsToSync[0])
					{
						Vector<String> appls =
							(Vector<String>)getPropertyByType(
								xmlDefaults,
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								DevProfileConstants.getXMLValue(i, 2),
								DevProfileConstants.getXMLValue(i, 3));
						ensureAssociatedPIM(appls);
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i), appls));
					}
					else
					{
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								getPropertyByType(
									xmlDefaults,
									DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
									DevProfileConstants.getXMLValue(i, 2),
									DevProfileConstants.getXMLValue(i, 3))));
					}
				}
			}
		}
		catch (NotesException ne)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"getBuiltInDefaults",
					2944,
					0, ne);
			}
		}
	}

	/**
	 * Converts the text of the property to a text list.
	 *
	 * @param prop - the properties to read
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	private static Vector<String> getTextList(Properties prop, String key, String defaultValue)
	{
		return getTextList(prop.getProperty(key, defaultValue));
	}

	/**
	 * Converts a text separated by ':' or ';' to a text list.
	 *
	 * @param list - the serialized list
	 * @return
	 */
	private static Vector<String> getTextList(String list)
	{
		// Empty tokens are skipped, so 'a::b' gives ['a','b'] and '' gives an empty list.
		Vector<String> ret = new Vector<String>();
		StringTokenizer st = new StringTokenizer(list, ":;");
		while (st.hasMoreTokens())
		{
			ret.addElement(st.nextToken());
		}
		return ret;
	}

	/**
	 * Used to read the devprofile document.
	 *
	 * @param document          The document to be read - it is
	 *                          never be null (should blow up if
	 *                          this occurs.
	 * @return Properties       The data for the device from the
	 *                          devprofile document. Please note
	 *                          that if document is empty it will
	 *                          be an empty collection but not
	 *                          null.
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	private Properties readDocument(Document document) throws NotesException
	{
		// Copies every devP and $DPL item into Properties as text via getValue, renaming the
		// legacy keys devpappls and devPMaxAtt to their current names. A text list ['1','2']
		// becomes '1:2'.
		String v = null;

		Properties ht = new Properties();

		// get all items
		Vector<Item> items = document.getItems();
		Enumeration<Item> e = items.elements();
		Item item = null;

		String itemName = null;
		while (e.hasMoreElements())
		{
			item = e.nextElement();
			try
			{
				itemName = item.getName();

				// Map the lower case field name to the expected one.
				if (itemName.equals("devpappls"))
				{
					itemName = DevProfileConstants.ApplsToSync[0];
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3003,
							0, "devpappls changed to devPappls");
					}
				}
				if (itemName.equals("devPMaxAtt"))
				{
					itemName = DevProfileConstants.MaxAttachSize[0];
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3008,
							0, "changed devPMaxAtt to devPmaxAtt.");
					}
				}

				if (itemName.startsWith("devP")
					|| itemName
						.startsWith("$DPL"))
				{
					v = getValue(item);
					if (v != null)
						ht.put(itemName, v);
				}
				ContentStore.recycleDominoObject(item);
			}
			catch (NotesException err)
			{
				/* Skip items that were deleted meanwhile.
				 * To dump the deleted items' names, enable SEVERE level trace. */
				if (err.id == 4376)
				{
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3030,
							0,
							"Skipping a deleted item. Prior fieldName: "
								+ itemName + ". UNID = "
								+ document.getUniversalID());
					continue; // Keep stepping through
				}
				else
					throw err;
			}
		}

		return ht;
	}

	/**
	 * Used to get the values of the item.  For text and names items
	 * the method returns a colon delimited collection of the values,
	 * for number items the integer value. Otherwise an empty string.
	 *
	 * @param item              The object to be read.
	 * @return String           The data from the item, null if the item is null.
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	public static String getValue(Item item) throws NotesException
	{
		// Text and names values are joined with ':', number items give getValueInteger, and other
		// types such as dates give ''. For example ['a','b'] gives 'a:b', and an item without
		// values gives ''.
		if (item == null)
		{ return null; }
		// Change the logic to use the type so to not throw exceptions when the
		// field has no value.
		String value = "";
		Iterator<String> it = null;
		Vector<String> allValues;

		if ((allValues = item.getValues()) != null)
		{
			int type = item.getType();
			// Text or names items
			if (Item.TEXT == type || Item.NAMES == type)
			{
				it = allValues.iterator();
				StringBuilder temp2 = new StringBuilder();
				while (it.hasNext())
				{
					if (temp2.length() != 0)
					{
						temp2.append(':');
					}
					temp2.append(it.next());
				}
				if (temp2.length() != 0)
				{
					value = temp2.toString();
				}
			}
			// Number items
			else if (Item.NUMBERS == type)
			{
				value = String.valueOf(item.getValueInteger());
			}
		}

		return value;
	}

	/**
	 * Joins the values of the list with colons.
	 *
	 * @param allValues         The text values.
	 * @return String           The colon delimited values, empty if there are none.
	 */
	@SuppressWarnings("unchecked")
	public static String getTextListAsString(List allValues)
	{
		// ['1','2','4'] gives '1:2:4', and null or empty gives ''. Values are always joined with
		// ':', even if they came from a ';'-separated string.
		String value = null;
		if (null != allValues
			&& !allValues.isEmpty())
		{
			Iterator<String> it = allValues.iterator();
			String temp = null;

			while (it.hasNext())
			{
				temp = it.next();
				if (value == null)
				{
					value = new String(temp);  // clone the object (temp might be removed from collection)
				}
				else
				{
					value = value + ":" + temp;  // cat strings.
				}
			}
		}
		else
			value = "";

		return value;
	}

	/**
	 * This method is used to parse the xml and get the device profile properties
	 *
	 * @param deviceId - deviceId of device to retrieve the device profile for.
	 * @param xmldata XML data to be parsed
	 * @param devType - The devType enumeration that is initially based on the
	 *                  url from the device.
	 * @param protocol - The sync protocol for this request. Value may be null.
	 * @param locale - The locale for handling any internationalized info needed.
	 *                 Value may be null.
	 * @return int status of the update, -1 if the XML cannot be used.
	 */
	public int updateFromDevice(
		String deviceId, String xmldata, DeviceType devType, ActionConstants.SyncProtocol protocol, Locale locale)
	{
		// Returns -1 without touching any profile when the XML does not parse into a document;
		// otherwise the parsed property map goes to the map-based overload.
		DOMParserDevProfile parser = new DOMParserDevProfile();

		org.w3c.dom.Document domdoc = parser.parseXMLdata(xmldata);

		if(null != domdoc
			&& domdoc.getNodeType() ==
				org.w3c.dom.Node.DOCUMENT_NODE )
		{
			Map<String, String[]> propDevice = parser.getDeviceProfileProperties( domdoc );

			// Call the method that handles the device profile document access
			return updateFromDevice(deviceId, propDevice, devType, protocol, locale);
		}
		else
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"updateFromDevice",
					3159,
					0,
					"XML from device is empty or malformed, so nothing to do");
			}

			return -1;
		}
	}

	/**
	 * Updates the devProfile document with values from the device.
	 *
	 * @param deviceId - deviceId of device to retrieve the device profile for.
	 * @param devType - The device type as determined by the device.
	 * @param map
	 * @param protocol
	 * @param locale
	 * @return int status of the update
	 */
	public int updateFromDevice(
		String deviceId, DeviceType devType, Map<String, String[]> map, ActionConstants.SyncProtocol protocol, Locale locale)
	{
		// Only reorders the arguments for the map-based overload.
		return updateFromDevice(deviceId, map, devType, protocol, locale);
	}

    /**
     * Applies a device's settings report. Out of office is set first, the only step done without a
     * device id; then the security nonce and SMS address and the push type. Under the gate follow
     * new-profile defaults, listener tokens, UUID and provider, alert configuration,
     * policyUpdateCheck with the remaining values, and the device description. Returns 0 for no
     * client change, 1 when the device must refetch, -1 on any failure. propDevice is changed in
     * place.
     */
    public int updateFromDevice(String deviceId, Map<String, String[]> propDevice, DeviceType devType, ActionConstants.SyncProtocol protocol, Locale locale) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3204, 0, dbInfo.getTravelerUser(), deviceId);
        }

        String userId = dbInfo.getTravelerUser();
        // The user's cached sync data is dropped before anything is changed.
        UserCacheManager.getInstance().clearSyncData(userId);
        int ret = 0;

        // Set out of office from the values sent by the device.
        if (propDevice.containsKey("devPoooState")) {
            // The out-of-office keys are removed from the map, so they are never stored as profile
            // items; the time zone keys stay.
            String[] oooState = propDevice.remove("devPoooState");
            String[] oooSubject = propDevice.remove("devPoooSubject");
            String subject = oooSubject == null ? "" : oooSubject[0];
            String[] oooBody = propDevice.remove("devPoooBody");
            String body = oooBody == null ? "" : oooBody[0];
            String[] oooStartTime = propDevice.remove("devPoooStartTime");
            String startTime = oooStartTime == null ? null : oooStartTime[0];
            String[] oooEndTime = propDevice.remove("devPoooEndTime");
            String endTime = oooEndTime == null ? null : oooEndTime[0];
            String[] oooExternal = propDevice.remove("devPoooExternal");
            String[] oooIndefinite = propDevice.remove("devPoooIndefinite");
            String[] timeZone = propDevice.get(DevProfileConstants.DeviceJavaTimeZone[0]);
            String firstLine = null;

            // State, external and indefinite must all be present, and the OUT_OF_OFFICE feature
            // enabled. Otherwise only a warning is logged and the rest of the update continues.
            if (null != oooState && null != oooExternal && null != oooIndefinite && Gatekeeper.OUT_OF_OFFICE.isFeatureEnabled(userId)) {
                // An indefinite absence ignores any end time: indefinite '1' sends a null end
                // time.
                if (Integer.parseInt(oooIndefinite[0]) == 1) {
                    endTime = null;
                }
                // The Java time zone id is preferred; the device's plain time zone value is the
                // fallback when it is missing or empty.
                String timeZoneStr = null != timeZone ? timeZone[0] : "";
                if (timeZoneStr.isEmpty()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3242, 0, "DeviceJavaTimeZone was null/empty. Getting DeviceTimeZone to use instead.");
                    }
                    timeZone = propDevice.get(DevProfileConstants.DeviceTimeZone[0]);
                    timeZoneStr = null != timeZone ? timeZone[0] : "";
                }
                try {
                    String homeMailServer = null;
                    String homeMailFile = null;
                    // With OUT_OF_OFFICE_USE_MAIL_FILE enabled, the home mail server and path are
                    // passed; otherwise both stay null.
                    if (Gatekeeper.OUT_OF_OFFICE_USE_MAIL_FILE.isFeatureEnabled()) {
                        homeMailServer = dbInfo.getServer();
                        homeMailFile = dbInfo.getPath();
                    }
                    OutOfOfficeObj ooo = new OutOfOfficeObj(dbInfo.getMailOwnerCN(), homeMailServer, homeMailFile);

                    if (Configuration.isInstallLotusLive() || (Version.versionCompare(Version.getParsedDominoVersion(true), "9.0.1.7") > -1)) {
                        TimeZone prefTimeZone = null;
                        // Use the preferred time zone for LotusLive installs and Domino 9.0.1.7 or later.
                        prefTimeZone = EventUtil.getTimeZone(userId, dbInfo.getServer(),
                                dbInfo.getPath());
                        // If prefTimeZone is still null, then default to timeZoneStr if available, server's timezone if not.
                        if (prefTimeZone == null) {
                            if (timeZoneStr != null && !timeZoneStr.isEmpty()) {
                                if (XLog.isLoggable(XLog.FINER)) {
                                    XLog.zIMPLfiner("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3274, 0, "Could not get preferred time zone information for out of office. Using device time zone.");
                                }
                                prefTimeZone = TimeZone.getTimeZone(timeZoneStr);
                            } else {
                                if (XLog.isLoggable(XLog.FINER)) {
                                    XLog.zIMPLfiner("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3280, 0, "Could not get preferred time zone information for out of office. Using Traveler server time zone.");
                                }
                                prefTimeZone = TimeZone.getDefault();
                            }
                        }
                        firstLine = OutOfOfficeObj.getFirstLine(locale, startTime,
                                endTime, prefTimeZone);
                    }

                    // Subject and body arrive Base64 encoded and are decoded as UTF-8. A non-zero
                    // status from setOutOfOffice is only logged at INFO.
                    int retStat = ooo.setOutOfOffice(Integer.parseInt(oooState[0]),
                            new String(Base64.decode(subject), "UTF-8"), firstLine, new String(
                            Base64.decode(body), "UTF-8"), "TEXT",
                            Integer.parseInt(oooExternal[0]),
                            startTime, endTime, timeZoneStr,
                            Integer.parseInt(oooIndefinite[0]));
                    if (0 != retStat) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3295, 0,
                                    "Unexpected OOO return status " + Integer.toHexString(retStat) + " for mailOwner='" + userId + "' on mail server '" + dbInfo.getServer() + "'");
                        }
                    }
                } catch (UnsupportedEncodingException encodingError) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3301, 0,
                                "Out of office for user " + userId + " not set. Error: " + encodingError);
                    }
                }
            } else {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3306, 0,
                            "Out of office for user " + userId + " not set. Missing or unavailable values.");
                }
            }
        }

        if (null == deviceId) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3312, 0, "Out of Office is all that can be set without a real device ID, so this update is complete");
            }
            return ret;
        }

        // Same legacy-key renames as readDocument and getActiveSettings, so later code sees only
        // the current names.
        if (propDevice.containsKey("devpappls")) {
            propDevice.put(DevProfileConstants.ApplsToSync[0], propDevice.get("devpappls"));
            propDevice.remove("devpappls");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3322, 0, "devpappls changed to devPappls");
            }
        }

        if (propDevice.containsKey("devPMaxAtt")) {
            propDevice.put(DevProfileConstants.MaxAttachSize[0], propDevice.get("devPMaxAtt"));
            propDevice.remove("devPMaxAtt");
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3328, 0, "changed devPMaxAtt to devPmaxAtt.");
            }
        }

        // Uses the caller's type. A null type keeps the one selected earlier, or
        // DEVICE_TYPE_DEFAULT when that reports generic type 0.
        determineDeviceTypeAndOffset(devType);

        Document document = null;
        Document settingsDoc = null;
        boolean[] policyUpdates = {false,false,false};
        ProfileAccessor profileAccessor = null;

        // If we have a nonce update on the device profile, we should also update the security record.
        String[] nonceArr = propDevice.remove("devPSecurityNonce");
        String nonce = null;
        if (null != nonceArr && 0 < nonceArr.length) nonce = nonceArr[0];

        String[] smsAddressArr = propDevice.get(DevProfileConstants.DeviceSMSAddress[0]);
        String smsAddress = null;
        if (null != smsAddressArr && 0 < smsAddressArr.length && !smsAddressArr[0].isEmpty()) smsAddress = smsAddressArr[0];

        // An existing security record is saved only when the nonce or SMS address differs from its
        // values. A missing record is created, taking the SMS address from the map or else from
        // the push listener.
        if (null != nonce || null != smsAddress) {
            SecurityRecord existingSecRecord = SecurityRecordStore.getInstance().getRecord(userId, deviceId);
            if (null != existingSecRecord) {
                if ((null != nonce && !nonce.equals(existingSecRecord.getNonce())) ||
                        (null != smsAddress && !smsAddress.equals(existingSecRecord.getSmsAddress()))) {
                    if (null != nonce) existingSecRecord.setNonce(nonce);
                    if (null != smsAddress) existingSecRecord.setSmsAddress(smsAddress);
                    SecurityRecordStore.getInstance().saveRecord(existingSecRecord);
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3376, 0, "Updating existing security record:" + ISyncConstants.CRLF + existingSecRecord);
                    }
                }
            } else {
                SecurityRecord secRecord = new SecurityRecord(userId, deviceId, null, nonce);
                Listener existingListener = ListenerStore.getInstance().getRecord(userId, deviceId);
                // Use the SMS address if available, else use existing listener SMS address, else null.
                if (null != smsAddress) {
                    secRecord.setSmsAddress(smsAddress);
                } else if (null != existingListener) {
                    secRecord.setSmsAddress(existingListener.getSmsAddress());
                }
                SecurityRecordStore.getInstance().saveRecord(secRecord);
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3396, 0, "New Security Record created:" + ISyncConstants.CRLF + secRecord);
                }
            }
        }

        // Set notification type.
        String [] pushTypeArr = propDevice.get(DevProfileConstants.ServerPushType[0]);
        // The listener's type is replaced only when the new value has bits the listener lacks.
        // With listener type 3, pushType 1 changes nothing and pushType 4 sets the type to 4. Stat
        // counters are decremented before and incremented after, so per-type counts stay balanced.
        if (null != pushTypeArr && 0 < pushTypeArr.length && !pushTypeArr[0].isEmpty()) {
            Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
            if (null != listener) {
                int existingDirtyBits = listener.getDirtyBits();
                String pushType = pushTypeArr[0];
                try {
                    byte bytePushType = Byte.parseByte(pushType);

                    if ((bytePushType & listener.getNotificationType()) != bytePushType) {
                        // Only update if the push type has bits not already set on the listener.
                        listener.decStatTypes(devType);
                        listener.setNotificationType(bytePushType);
                        listener.incStatTypes(devType);
                        // The last argument tells PushServer whether the dirty bits changed during
                        // this update.
                        PushServer.getInstance().setListener(listener, "updating notification type", existingDirtyBits != listener.getDirtyBits());
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3439,
                                0, "Error trying to update the notification type in the Listener", e);
                    }
                }
            }
        }

        try {
            // Everything that touches profile documents runs inside the user gate, which the
            // finally block releases even on the early returns below.
            accessGate();

            // Clear the cached preferences for the user.
            UserCacheManager.getInstance().setPreferences(userId, null);

            profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
            // Retrieve the settings document.
            try {
                if(!Configuration.isOutlookOnlyServer()){
                    settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
                }
            } catch (CAException caEx) {
                // Code 17 is marked as already logged; any error opening the policy document ends
                // the update with -1.
                if (caEx.getCaErrorCode() == 17) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3466, 0, caEx.toString());
                    }
                    caEx.setAlreadyLogged(true);
                }
                return -1;
            }
            // Retrieve the device document for an update.
            try {
                document = profileAccessor.getProfileDocument("devprofile", deviceId);
            } catch (CAException caEx) {
                if (36 == caEx.getCaErrorCode()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3482, 0, caEx);
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3486, 0, caEx);
                    }
                }
                return -1;
            }

            if ((deviceTypeOffset == DevProfileConstants.ANDROID_SETTING_KEY_OFFSET || deviceTypeOffset == DevProfileConstants.APPLE_APPL_SETTING_KEY_OFFSET || deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET)
                    && propDevice.containsKey(DevProfileConstants.DeviceToDoCategory[0])) {
                setToDoCategoryList(profileAccessor, propDevice, deviceId);
            }

            if (null != document && document.isValid()) {
                // A new profile is filled first, and the device is flagged with 48 for ACTIVESYNC
                // or 3 otherwise, before its reported values are compared below.
                if (document.isNewNote() || !document.hasItem(DevProfileConstants.MaxAttachSize[0])) {
                    setDefaults(document, userId, deviceId, true, settingsDoc, profileAccessor, null);
                    // New profile: flag the device to fetch the latest settings from the server.
                    if (ActionConstants.SyncProtocol.ACTIVESYNC == protocol) {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 48);
                    } else {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 3);
                    }
                }

                // For Apple devices, append :3 to the application list and set the manufacturer
                // address and notification type.
                Listener listener = null;

                // Set the sync protocol, so that we can determine which sync protocol was used at connection time on properties.
                if (null != protocol) {
                    // Stores this connection's protocol through policyUpdateCheck, which writes
                    // map entries given as {value, type}.
                    String[] entry = {protocol.toString(), "S"};
                    propDevice.put("devPsyncProtocol", entry);
                }

                // When isAppleActiveSyncDevice is true, a sent DeviceAPNSToken or a stored
                // manufacturer address sets the listener's notification type to 24 and appends
                // ':3' to the app lists. The listener's address is then kept in step with the
                // token.
                if (deviceType.isAppleActiveSyncDevice()) {
                    String todos = ":3";
                    listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                    if (null != listener) {
                        int existingDirtyBits = listener.getDirtyBits();
                        String currentAddress = listener.getManufacturerAddress();

                        // Do something if we have a device token or if we have an existing manufacturer address
                        if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0]) ||
                                (null != currentAddress && !currentAddress.isEmpty())) {
                            String appsToSync = listener.getAppsToSync();

                            try {
                                listener.decStatTypes(devType);
                                listener.setNotificationType((byte) 24);
                                listener.incStatTypes(devType);

                                if (protocol == ActionConstants.SyncProtocol.ACTIVESYNC) {
                                    String[] appsFromDevice = propDevice.get(DevProfileConstants.ApplsToSync[0]);
                                    if (null != appsFromDevice && 0 < appsFromDevice.length) {
                                        // On ACTIVESYNC the device's own app list gets ':3'
                                        // appended, so '1:2' becomes '1:2:3', and the listener
                                        // takes that list.
                                        appsFromDevice[0] = new StringBuilder(appsFromDevice[0]).append(todos).toString();
                                        propDevice.put(DevProfileConstants.ApplsToSync[0], appsFromDevice);
                                        listener.setAppsToSync(appsFromDevice[0]);
                                    }
                                }

                                if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0])) {
                                    //only append :3 to appsToSync if the device token (APNS) is available
                                    if (!appsToSync.contains(todos)) {
                                        appsToSync = new StringBuilder(appsToSync).append(todos).toString();
                                        propDevice.put(DevProfileConstants.ApplsToSync[0], new String[]{appsToSync,"L"});
                                        listener.setAppsToSync(appsToSync);
                                    }

                                    String[] newAddress = propDevice.get(DevProfileConstants.DeviceAPNSToken[0]);
                                    if (null != newAddress && 0 < newAddress.length && null != newAddress[0] && !newAddress[0].isEmpty()) {
                                        if (!newAddress[0].equals(currentAddress)) {
                                            listener.setManufacturerProviderId(AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION);
                                            listener.setManufacturerAddress(newAddress[0]);
                                        }
                                    } else if (null != currentAddress && !currentAddress.isEmpty()) {
                                        listener.setManufacturerProviderId(AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION);
                                        listener.setManufacturerAddress(null);
                                        listener.decStatTypes(devType);
                                        byte newNotificationType = (byte) (listener.getNotificationType() & ~PushConstants.TYPE_MANUFACTURER);
                                        if (PushConstants.TYPE_NONE == newNotificationType) {
                                            newNotificationType = PushConstants.TYPE_HTTP;
                                        }
                                        listener.setNotificationType(newNotificationType);
                                        listener.incStatTypes(devType);
                                    }
                                }

                                PushServer.getInstance().setListener(listener, "updating manufacturer provider ID, manufacturer address and notification type", existingDirtyBits != listener.getDirtyBits());
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3619,
                                            0, "Error trying to update the manufacturer address and notification type in the Listener", e);
                                }
                                // A listener failure marks the result -1, but the profile update
                                // still continues.
                                ret = -1;
                            }
                        }
                    }
                } else {
                    // Update the client UUID, if the device sent one.
                    try {
                        if (propDevice.containsKey(DevProfileConstants.DeviceClientUUID[0])) {
                            listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                            if (null != listener) {
                                // Raise the listener protocol version to at least 2.
                                if (2 > listener.getProtocolVersion()) {
                                    listener.setProtocolVersion((short) 2);
                                }

                                int existingDirtyBits = listener.getDirtyBits();
                                String currentClientUUID = listener.getClientUUID();

                                String [] newClientUUID = propDevice.get(DevProfileConstants.DeviceClientUUID[0]);
                                // A non-empty UUID that differs replaces the stored one, an empty
                                // one clears a stored UUID, and an unchanged one saves nothing.
                                if (null != newClientUUID && 0 < newClientUUID.length && null != newClientUUID[0] && !newClientUUID[0].isEmpty()) {
                                    if (!newClientUUID[0].equals(currentClientUUID)) {
                                        listener.setClientUUID(newClientUUID[0]);
                                        PushServer.getInstance().setListener(listener,
                                                "updating client UUID", existingDirtyBits != listener.getDirtyBits());
                                    }
                                } else if (null != currentClientUUID && !currentClientUUID.isEmpty()) {
                                    listener.setClientUUID("");
                                    PushServer.getInstance().setListener(listener,
                                            "removing client UUID", existingDirtyBits != listener.getDirtyBits());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3670, 0, "Error trying to update the client UUID in the Listener", e);
                        }
                        ret = -1;
                    }

                    // Check and update the Device APNS Token, if there is one.
                    try {
                        // Same rules as the UUID step for the manufacturer address: a new token
                        // replaces, an empty one clears, an equal one is left alone.
                        if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0])) {
                            listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                            if (null != listener) {
                                int existingDirtyBits = listener.getDirtyBits();
                                String currentAddress = listener.getManufacturerAddress();

                                String [] newAddress = propDevice.get(DevProfileConstants.DeviceAPNSToken[0]);
                                if (null != newAddress && 0 < newAddress.length && null != newAddress[0] && !newAddress[0].isEmpty()) {
                                    if (!newAddress[0].equals(currentAddress)) {
                                        listener.setManufacturerAddress(newAddress[0]);
                                        PushServer.getInstance().setListener(listener,
                                                "updating manufacturer address", existingDirtyBits != listener.getDirtyBits());
                                    }
                                } else if (null != currentAddress && !currentAddress.isEmpty()) {
                                    listener.setManufacturerAddress("");
                                    PushServer.getInstance().setListener(listener,
                                            "removing manufacturer address", existingDirtyBits != listener.getDirtyBits());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3708, 0, "Error trying to update the manufacturer address in the Listener", e);
                        }
                        ret = -1;
                    }
                }

                // Always remove these values from the map.
                propDevice.remove(DevProfileConstants.DeviceClientUUID[0]);
                propDevice.remove(DevProfileConstants.DeviceAPNSToken[0]);

                // If we used a listener before, use it again without getting the listener again.
                if (null == listener) listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                if (null != listener) {
                    // Update the push provider.
                    try {
                        String [] newProviderId = propDevice.get(DevProfileConstants.DeviceAlertsProviderId[0]);
                        if (null != newProviderId && 0 < newProviderId.length) {
                            int existingDirtyBits = listener.getDirtyBits();
                            // The provider id must parse as a short; otherwise ret becomes -1 and
                            // the listener keeps its id.
                            listener.setManufacturerProviderId(Short.parseShort(newProviderId[0]));
                            PushServer.getInstance().setListener(listener,
                                    "updating manufacturer provider id", existingDirtyBits != listener.getDirtyBits());
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3737, 0, "Error trying to update the manufacturer provider id in the Listener", e);
                        }
                        ret = -1;
                    }
                }

                propDevice.remove(DevProfileConstants.DeviceAlertsProviderId[0]);

                String alertConfigVal = null;

                try {
                    String [] newAlertsConfig = propDevice.get(DevProfileConstants.DeviceAlertsConfig[0]);
                    // Alert configuration is decoded as XML from its UTF-8 bytes, and a present
                    // but empty value clears the device's alerts. Only on failure is the key
                    // dropped, so a valid configuration is also stored in the profile.
                    if (null != newAlertsConfig && 0 < newAlertsConfig.length && null != newAlertsConfig[0] && !newAlertsConfig[0].isEmpty()) {
                        alertConfigVal = newAlertsConfig[0];
                        AlertManager.getInstance().setAlerts(userId, deviceId,
                                XML.decode(new ByteArrayInputStream(StringUtil.safeGetBytes(alertConfigVal, "UTF-8"))));
                    } else if (null != newAlertsConfig) {
                        // Key present but value null or empty, so clear the alerts.
                        AlertManager.getInstance().setAlerts(userId, deviceId, null);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3764, 0, "Error trying to update the alert config " + alertConfigVal + " for device " + deviceId + " in AlertManager", e);
                    }
                    propDevice.remove(DevProfileConstants.DeviceAlertsConfig[0]);
                    ret = -1;
                }

                //get the old device description parts
                String[] oldDevDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts(cs.getFieldAsString(document, "devPinfo"));

                //remove peak/offpeak from received setConfig if they don't exist in the document
                if (!document.hasItem(DevProfileConstants.PEAKSCHEDULE[0])) {
                    propDevice.remove(DevProfileConstants.PEAKSCHEDULE[0]);
                    propDevice.remove(DevProfileConstants.OFFPEAKSCHEDULE[0]);
                    if (XLog.isLoggable(XLog.FINEST)) {
                       XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3780, 0, "Migration of schedule - removed peak/offpeak from received setConfg");
                    }
                }

                // Saves the profile itself when anything changed; no device id set is passed
                // because existing profiles do not use the inheritance lookups.
                policyUpdates = policyUpdateCheck(document, settingsDoc, propDevice, userId, deviceId, protocol, profileAccessor, null);
                if ((policyUpdates[0] || policyUpdates[1] || policyUpdates[2]) && XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3786, 0, "Profile document updated ("+policyUpdates[0]+", "+policyUpdates[1]+", "+policyUpdates[2]+") for device=" + deviceId);
                }
                // Flag a configuration refresh if the policy settings changed.
                if (policyUpdates[0] || policyUpdates[1]) {
                    if (ActionConstants.SyncProtocol.ACTIVESYNC == protocol && policyUpdates[0] && policyUpdates[2]) {
                        updateServiceabilityFlags(deviceId, deviceType, PushConstants.APP_FLAG_CONFIG_GET_AS);
                    }
                    if (ActionConstants.SyncProtocol.ACTIVESYNC != protocol || policyUpdates[1]) {
                        updateServiceabilityFlags(deviceId, deviceType, PushConstants.APP_FLAG_CONFIG_GET);
                    }
                    if (0 == ret) {
                        ret = 1;
                    }
                }

                boolean pushGetConfig = false;

                // A report with a description, wipe support or app-level password support
                // refreshes the description in the server database, using the stored description
                // when the device sent none.
                if (propDevice.containsKey("devPinfo") || propDevice.containsKey("devPwipeSupport") ||
                        propDevice.containsKey("devPAppLevelPwSupport")) {

                    String tempStrArray[] = propDevice.get("devPinfo");

                    //get the new tag from the device
                    String devDescription = null;
                    if (null != tempStrArray && 0 < tempStrArray.length) {
                        devDescription = tempStrArray[0];
                    } else { // use the description in the local device profile
                        devDescription = document.getItemValueString("devPinfo");
                    }

                    String[] tempdescription = UpdateTravelerDB.getInstance().devDescriptionParts(devDescription);

                    // For 8.0 clients, keep the device part of the description stored in the database.
                    if (tempdescription != null && tempdescription.length > 2 && tempdescription[2] != null && tempdescription[2].startsWith("8.0")) {
                        SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userId);
                        TSSAccountID tssAccountId = null;
                        if (rr != null) {
                            tssAccountId = new TSSAccountID(rr.tsAccountID);
                            SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(), deviceId);
                            if (r != null) {
                                String devDesc = UpdateTravelerDB.getInstance().devDescriptionParts(r.deviceDescription)[1];
                                if(!"".equals(devDesc)){
                                    devDescription = tempdescription[0] + ":" + devDesc + ":IBM Lotus Notes Traveler/" + tempdescription[2];
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3841, 0, "modified dev description for DB appl. devPinfo value: " + ((null != tempStrArray && 0 < tempStrArray.length) ? tempStrArray[0] : null) + ", modified value:  " + devDescription);
                                    }
                                }
                            }
                        }
                    }

                    // if wipe is not supported, still need a value for UpdateTravelerDB
                    String[] wipeSupport = propDevice.get("devPwipeSupport");
                    // Support values the device did not send are passed as '-1'.
                    String[] extEmailSupport = propDevice.get(DevProfileConstants.ExtDomainSupported[0]);
                    String[] applPwSupport = propDevice.get(DevProfileConstants.ApplPwSupported[0]);

                    //update the local devtag
                    UpdateTravelerDB.getInstance().updateDevDescription(userId,
                            deviceId,
                            devDescription,
                            (null != wipeSupport && 0 < wipeSupport.length) ? wipeSupport[0] : "-1",
                            (null != extEmailSupport && 0 < extEmailSupport.length) ? extEmailSupport[0] : "-1",
                            (null != applPwSupport && 0 < applPwSupport.length) ? applPwSupport[0] : "-1");

                    // If we are not pushing a policy, check if push is needed to get the upgraded client's policy.
                    if (!policyUpdates[0] && !policyUpdates[1] &&
                            null != oldDevDescriptionParts && 2 < oldDevDescriptionParts.length &&
                            null != tempdescription && 2 < tempdescription.length) {
                        // Only do getConfig push when upgrading client bits.
                        pushGetConfig = checkForNewerVersion(oldDevDescriptionParts[2], tempdescription[2]);

                        // When no policy change has already flagged the device, a client level
                        // change as judged by checkForNewerVersion sends APP_FLAG_CONFIG_GET.
                        if (pushGetConfig) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3863, 0, "Push getConfig due to client level change. Old=" + oldDevDescriptionParts[2] + ", new=" + tempdescription[2]);
                            }
                            updateServiceabilityFlags(deviceId, deviceType, PushConstants.APP_FLAG_CONFIG_GET);
                        }
                    }
                }
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util",
                            "DominoDeviceProfileAccess", "updateFromDevice", 3872, 0,
                            "invalid device profile for user " + userId + " for device " + deviceId + ".  Profile=" + document);
                }

                ret = -1;
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3879, 0, ne);
            }
            // Any exception in the gated part, including those from setDefaults and
            // policyUpdateCheck, yields -1.
            ret = -1;
        } finally {
            ContentStore.recycleDominoObject(document);
            ContentStore.recycleDominoObject(settingsDoc);
            closeGate(userId);
        }

        return ret;
    }

    /**
     * Removes a field from the device profile and flags the device for cleanup.
     *
     * @return 0 on success, -1 on failure
     */
    public int removeBadField(final String userId, final String deviceId, final String fieldName, final boolean hasAccessGate,
            final ActionConstants.SyncProtocol syncProtocol, Document profile) {
        // Removes one item from the device profile, force-saves it, and flags the device with 48
        // for ACTIVESYNC or 3 otherwise. The profile is opened and recycled here only when none is
        // passed in. A profile lacking the item counts as failure. hasAccessGate skips taking and
        // releasing the gate.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3910, 0,
                    new Object[] { dbInfo.getTravelerUser(), deviceId, fieldName });
        }

        int ret = 0;
        boolean recycleNeeded = false;
        try {
            if (!hasAccessGate) {
                accessGate();
            }

            if (null == profile) {
                ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
                profile = profileAccessor.getProfileDocument("devprofile", deviceId);
                recycleNeeded = true;
            }
            if ((profile == null) || !profile.isValid() || !profile.hasItem(fieldName)) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3947, 0,
                            "invalid device profile for user " + userId + " for device " + deviceId + " for field '" + fieldName +
                            "'.  Profile=" + profile);
                }
                ret = -1;
            } else {
                profile.removeItem(fieldName);
                // save(true) forces the save even if the note was changed elsewhere after it was
                // opened.
                profile.save(true);

                if (ActionConstants.SyncProtocol.ACTIVESYNC == syncProtocol) {
                    // Uses the device type this instance selected last; this method selects none
                    // itself.
                    updateServiceabilityFlags(deviceId, deviceType, (byte) 48);
                } else {
                    updateServiceabilityFlags(deviceId, deviceType, (byte) 3);
                }
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3954, 0, ne);
            }
            ret = -1;
        } finally {
            if (recycleNeeded) {
                ContentStore.recycleDominoObject(profile);
            }
            if (!hasAccessGate) {
                closeGate(dbInfo.getTravelerUser());
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3968, 0, ret);
        }
        return ret;
    }

    /**
     * Returns true when both levels contain a '.' and differ in the part before their last '.'.
     */
    private boolean checkForNewerVersion(final String oldLevel, final String newLevel) {
        boolean rc = false;
        try {
            if ((null != oldLevel) && (null != newLevel)) {
                int indexOld = oldLevel.lastIndexOf('.');
                int indexNew = newLevel.lastIndexOf('.');
                if ((indexOld != -1) && (indexNew != -1) && (!oldLevel.substring(0,  indexOld).equals(newLevel.substring(0,  indexNew)))) {
                        rc = true;
                }
            }
        } catch (Exception err) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "checkForNewerVersion", 3997, 0,
                    "Unable to compare versions. Old=" + oldLevel + ", new=" +
                        newLevel + ". Exception is " + err);
            }
        }
        return rc;
    }

    /**
     * This is the public form which takes in the raw XML and parses it into a map that is used by the other form.
     *
     * @param deviceId id of the device doing the update.
     * @param xmldata the xml update
     * @param devType the device type.
     * 
     * @return status update (0=success, -1 = failure)
     */
    public int setSecurityStatus(final String deviceId, final String xmldata, final DeviceType devType) {
        // Parses the XML with the 'devC' prefix and stores it through the map overload while
        // holding the user gate. The finally block releases the gate on every path.
        try {
            accessGate();

            DOMParserDevProfile parser = new DOMParserDevProfile();
            org.w3c.dom.Document domdoc = parser.parseXMLdata(xmldata);

            if ((null != domdoc) && (org.w3c.dom.Node.DOCUMENT_NODE == domdoc.getNodeType())) {
                Map<String, String[]> propDevice = parser.getDeviceProfileProperties(domdoc, "devC");
                return setSecurityStatus(deviceId, propDevice, devType);
            }

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4028, 0,
                        "XML from device is malformed. XML=" + xmldata);
            }
            return -1;
        } finally {
            closeGate(dbInfo.getTravelerUser());
        }
    }

    /**
     * Update the security profile per the string map.
     * @param deviceId id of the device doing the update.
     * @param propDevice string map of the update
     * @param devType the device type.
     * @return 0 on success, -1 on failure
     */
    public int setSecurityStatus(final String deviceId, final Map<String, String[]> propDevice, final DeviceType devType) {
        // Writes each key's first value into the device's secprofile note, saves it, and passes
        // the map to updatePolicyCompliance. Without a 'securityPending' key the report counts as
        // device-sent: securityPending '0' is added, and deviceSupportsSecurity re-checks
        // devprofile, clearing cached preferences on change. An empty map returns 0 without
        // writing.
        int ret = 0;
        Document doc = null;

        // Check if we need to set the user/device preferences.

        Document devProfile = null;
        ProfileAccessor profileAccessor = null;

        determineDeviceTypeAndOffset(devType);
        try {

        	profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
        	try {
        		doc = profileAccessor.getProfileDocument("secprofile", deviceId);
        	} catch (CAException caEx) {
        		// Codes 36 and 39 are logged at INFO and others at SEVERE; both return -1 before
        		// anything is written.
        		if ((36 == caEx.getCaErrorCode()) ||
        				(39 == caEx.getCaErrorCode())) {
                    if (XLog.isLoggable(XLog.INFO)) {
        			    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4076, 0, caEx);
                    }
        			return -1;
        		}

                if (XLog.isLoggable(XLog.SEVERE)) {
        		    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4080, 0, caEx);
                }
                return -1;
        	}

            if ((doc == null) || !doc.isValid()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4154, 0,
                    "invalid setSecurity profile");
                }
                ret = -1;
            } else {
                if ((null == propDevice) || propDevice.isEmpty()) {
                    return 0;
                }

                String errCode = cs.getFieldAsString(doc, "devCerrCode");
                String newErrCode = "";

                Set<String> theKeys = propDevice.keySet();

                /*
                 * The main real-time path is where we are responding to new settings.
                 * The other path is the system forcing an update for a policy refresh.
                 * The key thing is to check for securityPending.
                 * The main path will NOT have the field set, so we will look for an initial
                 * empty.
                 */
                boolean serverGenerated = theKeys.contains("securityPending");
                Iterator<String> keys = theKeys.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every key is written as text, including devCerrCode, whose old and new
                    // values are logged.
                    ContentStore.recycleDominoObject(doc.replaceItemValue(key, propDevice.get(key)[0]));
                    if ("devCerrCode".equalsIgnoreCase(key)) {
                        newErrCode = propDevice.get(key)[0];
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4102, 0,
                                "Error codes: old=" + errCode +", new=" + newErrCode);
                        }
                    }
                }

                if (!serverGenerated) {
                    String [] entry = new String[2];
                    entry[0] = "0";
                    entry[1] = "S";
                    // Added to the map as well, so updatePolicyCompliance also sees the cleared
                    // pending state.
                    propDevice.put("securityPending", entry);
                    ContentStore.recycleDominoObject(doc.replaceItemValue("securityPending", "0"));

                }
                
                doc.save();

                UpdateTravelerDB.getInstance().updatePolicyCompliance(dbInfo.getTravelerUser(), deviceId, propDevice);

                if (!serverGenerated) {
                	profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
                	try {
                	    // The devprofile is reopened here, separately from any note the caller may
                	    // hold, and saved only when deviceSupportsSecurity changed it.
                	    devProfile = profileAccessor.getProfileDocument("devprofile", deviceId);

                	    // deviceSupportsSecurity may update the device profile; save it when it did.
                	    if (deviceSupportsSecurity(devProfile, deviceId)) {
                		    devProfile.save();
                		    UserCacheManager.getInstance().setPreferences(dbInfo.getTravelerUser(), null);
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4132, 0,
                                    "Device profile updated by deviceSupportsSecurity.");
                            }
                	    }
                	} catch (CAException caEx) {
                	    if (36 == caEx.getCaErrorCode()) {
                	        if (XLog.isLoggable(XLog.INFO)) {
                      	        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4140, 0,
                      			    caEx);
                	        }
                	    } else {
                	        if (XLog.isLoggable(XLog.SEVERE)) {
                	            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4144, 0, caEx);
                	        }
                	    }
                	    ret = -1;
                	}
                }
            }
        } catch (Exception ne) {
        	if (XLog.isLoggable(XLog.SEVERE)) {
            	XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4160, 0, ne);
        	}
            ret = -1;
        } finally {
            ContentStore.recycleDominoObject(doc);
            ContentStore.recycleDominoObject(devProfile);
        }
        return ret;
    }

    /**
     * Checks a policy status value.
     *
     * @param status the status values to check.
     *
     * @return false if the first value is "0", otherwise true (also for a null or empty array).
     */
    public boolean isCompliant(final String[] status) {
        // Only an explicit '0' as the first value means non-compliant; null, empty, or ['1'] all
        // count as compliant.
        return (null == status) || (1 > status.length) || (!"0".equals(status[0]));
    }

	/**
	 * Get device profile
	 * 
	 * @param userId
	 *            String contains userId of the user for which get profile
	 * @param deviceId
	 *            id of the device, or null for a profile without device specific settings
	 * @param devType
	 *            type of device for which to get profile
	 * @param userLocale
	 *            locale of the user
	 * @return XML string representing profile, or null on failure
	 */

	public String getDeviceProfile(String userId, String deviceId, DeviceType devType, Locale userLocale) {

		// Builds the XML profile sent to a device. It opens the policy and device profile,
		// initializes or reconciles the profile, overwrites server-controlled items, removes items
		// the device must not see, and adds listener data. It then converts the note to XML and
		// may append approved apps. Without a device id a 'dummy' profile is used and removed
		// permanently. Returns null when the profile cannot be opened or built.
		Document deviceProfileDoc = null;
		Document settingsDoc = null;

		StringBuilder xmlDoc = null;

		ProfileAccessor profileAccessor = null;

		determineDeviceTypeAndOffset(devType);

		try {
			accessGate();

			profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());

			try {
				// Unlike getAllDeviceFilters, an error opening the policy document ends this call
				// with null.
				if (!com.pelrara.sync.util.Configuration.isOutlookOnlyServer())
					settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
			} catch (CAException caEx) {
				if (caEx.getCaErrorCode() == 36) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4220, 0, caEx);
					}
					return null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4224, 0, caEx);
					}
					return null;
				}

			}
			try {
				// We have received a request for a specific deviceid's settings
				if (null != deviceId) {
					deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", deviceId);
				} else {
					// Without a deviceId, use a dummy deviceId and remove the attachment size field
					deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", "dummy");
					deviceProfileDoc.removeItem(DevProfileConstants.MaxAttachSize[0]);

				}
			} catch (CAException caEx) {
				if (caEx.getCaErrorCode() == 36) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4247, 0, caEx);
					}
					return null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4251, 0, caEx);
					}
					return null;
				}
			}

			if (deviceProfileDoc != null && deviceProfileDoc.isValid()) {

				if (deviceProfileDoc.isNewNote() || !deviceProfileDoc.hasItem(DevProfileConstants.MaxAttachSize[0])) {
					setDefaults(deviceProfileDoc, userId, deviceId, true, settingsDoc, profileAccessor, null);
				} else {
					// For an existing profile, policyUpdateCheck runs only when the user's cached
					// preferences lack this device; its returned flags are not used here.
					NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(dbInfo.getTravelerUser(), false);
					if (null == prefs || null == prefs.getDevicePreference(deviceId)) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
									4270, 0,
									"getConfig received while cache empty for deviceid " + deviceId);

						}
						// check for editable items and update the profile doc
						policyUpdateCheck(deviceProfileDoc, settingsDoc, null, userId, deviceId, null, profileAccessor, null);
					}
				}

				// Always need to fill in the push protocol port:
				ContentStore
						.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPport", Configuration.NTS_PORT_PUSH_TCP.getInt()));
				// None of the edits from here on are saved to the note; they only shape the XML
				// generated below. devPUReqd comes from builtinDefaults as a text list, empty when
				// not configured.
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPUReqd", getTextList(builtinDefaults, "devPUReqd", "")));
				deviceProfileDoc.removeItem("devPsyncProtocol");

				// Always remove Application Approval enabled, number and notify:
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALENABLED[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALNUMBER[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALNOTIFY[0]);
				deviceProfileDoc.removeItem("policySetApproval");

				// Delete the following fields if they exist:
				deviceProfileDoc.removeItem("devPEmailFLimit");
				deviceProfileDoc.removeItem("devPcalPLimit");
				deviceProfileDoc.removeItem("devPcalFLimit");
				deviceProfileDoc.removeItem("devPJournalLimit");
				deviceProfileDoc.removeItem("$PublicAccess");
				deviceProfileDoc.removeItem("$UpdatedBy");
				deviceProfileDoc.removeItem(DevProfileConstants.NoAttachments[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.ApprovedAppsTimestamp[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceClientUUID[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceAPNSToken[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceAlertsProviderId[0]);

				// Unknown 'ts' items are stripped before the known ones are rewritten below.
				removeUnknownServerCapabilties(deviceProfileDoc);

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIsManaged", "1"));

				// Capability items are rewritten from the current features regardless of what the
				// profile holds, so the XML reflects the server's present state.
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSmartForwardReply", Gatekeeper.SMART_FORWARD_REPLY.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsInviteeStatus", Gatekeeper.INVITEE_STATUS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAddressLookup", Gatekeeper.IMSMO_ADDRESS_LOOKUP.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAllowDelegation", Gatekeeper.IMSMO_ALLOW_DELEGATION.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAutoLogin", Gatekeeper.IMSMO_AUTO_LOGIN.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMODataAccumulation",Gatekeeper.IMSMO_DATA_ACCUMULATION.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOSendAllREST", Gatekeeper.IMSMO_SEND_ALL_REST.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOSendEncryptedREST", Gatekeeper.IMSMO_SEND_ENCRYPTED_REST.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOVerseSearch", Gatekeeper.IMSMO_VERSE_SEARCH.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsJunkSync", Gatekeeper.JUNK_SYNC.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTrashSync", Gatekeeper.TRASH_SYNC.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSummarySync", Gatekeeper.SUMMARY_SYNC.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushFCM", Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMailEncrypt", Configuration.NTS_ENCRYPTION_ENABLED.getBoolean()? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("encryptpw", Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsChangeDeviceId", Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsOOODateTime", "1"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGenerateDeviceConfig", Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsActionPing", Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsFavorites",Gatekeeper.FAVORITES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMuteThread",Gatekeeper.MUTE_THREADS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsNeedsAction", Gatekeeper.NEEDS_ACTION.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsNewRelicVerseMobile", Gatekeeper.NEWRELIC_VERSEMOBILE.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConversations", "1"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTeamAnalytics", Gatekeeper.TEAM_ANALYTICS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSametimeChat", Gatekeeper.SAMETIME_CHAT.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSametimeMeetings", Gatekeeper.SAMETIME_MEETINGS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRFC2445", "1"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRichTextToDevice",Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsProfiles", Gatekeeper.CONNECTIONS_PROFILES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsFiles", Gatekeeper.CONNECTIONS_FILES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsCommunities", Gatekeeper.CONNECTIONS_COMMUNITIES.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSolr", Gatekeeper.SOLR.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSuggestions", Gatekeeper.SUGGESTIONS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGooglePlayUpgrade",Gatekeeper.GOOGLEPLAY_FORCE_UPGRADE.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushProtocolVersionMax", Short.toString(Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort())));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsProviderIdsEnabled",getPushAlertsProviderIdsEnabled(userId)));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsVersionMax", Integer.toString(Configuration.NTS_PUSH_ALERTS_VERSION_MAX.getInt())));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsResolveRecipients", Gatekeeper.FREE_BUSY.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGhosting", Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGT24HM", Configuration.NTS_CALENDAR_GT24HM_VERSE_CLIENTS_ENABLE.getString()));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOGhosting", Gatekeeper.CALENDAR_IMSMO_GHOSTING.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSMIME", Gatekeeper.SMIME.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsVerseMultipleAccounts", Configuration.NTS_VERSE_MULTIPLE_ACCOUNTS.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsXMLPreserveCRLF", "1"));//tells the device to keep cr/lf characters in values
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsVCard4", Gatekeeper.CONTACT_VCARD4.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsGroups", Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsVCard4Format", Gatekeeper.CONTACT_VCARD4_FORMAT.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsExternalURL", DominoConfig.getExternalURL(null)));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPusePencHeader", "1"));

				// Maximum object size for TSS:
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTSSMaxObjSize", Integer.toString(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt())));

				// When isAppleSyncMLDevice is true, EnableCalFuture is sent as '0', and
				// BanExportContacts as '1' unless IBM_IOS_LOCAL_CONTACTS_SYNC is enabled for the
				// user.
				if (deviceType.isAppleSyncMLDevice()) {
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.EnableCalFuture[0], "0"));
					if (!Gatekeeper.IBM_IOS_LOCAL_CONTACTS_SYNC.isFeatureEnabled(userId)) {
						// if Contact sync is not enabled, make sure contacts export is banned at the device
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.BanExportContacts[0], "1"));
					}
				}

				// Make sure the MAM_POLICIES feature is enabled for the MAM_REQUIRED policy to take effect
				String mamRequiredValue = deviceProfileDoc.getItemValueString(DevProfileConstants.MamRequired[0]);
				// MamRequired becomes '0' when empty or when MAM_POLICIES is off for the user, and
				// MamSignature is removed unless the result is '1'.
				if (mamRequiredValue == null || mamRequiredValue.isEmpty() || !Gatekeeper.MAM_POLICIES.isFeatureEnabled(userId)) {
					mamRequiredValue = "0";
				}
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.MamRequired[0], mamRequiredValue));

				// Make sure to remove MamSignature when needed
				if (!"1".equals(mamRequiredValue)) {
					deviceProfileDoc.removeItem(DevProfileConstants.MamSignature[0]);
				}

				// Add the devPuserName field with the traveler user
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPuserName", StringUtil.normalizeCanonicalAddress(dbInfo.getTravelerUser())));

				//Clear the MailAlwaysBccMyself and MailAddressList fields for Windows and Symbian devices. 
				if (devType.isSymbianDevice() || devType.isWMDevice()) {
					deviceProfileDoc.removeItem("devPmailAddressList");
					deviceProfileDoc.removeItem(DevProfileConstants.DeviceMailAlwaysBccMyself[0]);
				}

				// ToDo categories and out of office values for Android SyncML and Apple devices only.
				if (devType.isAndroidSyncMLDevice() || devType.isAppleDevice()) {
					getToDoCategoryList(profileAccessor, deviceProfileDoc, userLocale);
					getOutOfOfficeValues(deviceProfileDoc, userId);
				}

				// Set the tsContactSupport flag:
				if (deviceTypeOffset == DevProfileConstants.APPLE_APPL_SETTING_KEY_OFFSET) {
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactSupport", "1"));
				}

				// Increase password history by 1, except for device type offset 2
				if (deviceTypeOffset != DevProfileConstants.APPLE_SETTING_KEY_OFFSET) {
					// Password history is sent one higher than stored except for the APPLE offset,
					// so 3 becomes '4', written as text. A value of 0 or a missing item is left as
					// is.
					int pwdHistoryCount = deviceProfileDoc.getItemValueInteger(DevProfileConstants.PWHistory[0]);
					if (0 < pwdHistoryCount) {
						try {
							ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PWHistory[0],
									Integer.toString(pwdHistoryCount + 1)));
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
										4633, 0,
										"Exception trying to check password history value of " + pwdHistoryCount + ", so it will be used as-is", e);
							}
						}
					}

				}

				// Android 10 support: for Android SyncML devices with a device password enabled and the Android 10
				// security level, the Android 10 specific password type is set in the password strength field.
				if (devType.isAndroidSyncMLDevice()) {
					// For isAndroidSyncMLDevice with a device password enabled and an Android 10
					// level description, PwAndroid10Strength replaces the strength value; '4' and
					// '5' are also written as numbers into PasswordLength. PwAndroid10Strength
					// itself is removed for every device.
					if ("1".equals(cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.EnableDevPassword[0]))) {
						// check if device is android-10
						String[] deviceDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts(cs.getFieldAsString(deviceProfileDoc, "devPinfo"));
						if (DominoUtil.isAndroid10SecurityLevel(deviceDescriptionParts[1], deviceDescriptionParts[2])) {
							String android10pwType = cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.PwAndroid10Strength[0]);
							if (null != android10pwType && !android10pwType.isEmpty()) {
								ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PWStrength_Keys[0], android10pwType));
								if (android10pwType.equals("4") || android10pwType.equals("5")) {
									// Store the value in the base password length field.
									ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PasswordLength[0], Integer.valueOf(android10pwType)));
								}
							}
						}
					}
				}
				deviceProfileDoc.removeItem(DevProfileConstants.PwAndroid10Strength[0]);

				// Now it's time to add in the push notification saved data:
				Listener listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
				// Push data lives in the listener, since updateFromDevice strips these keys from
				// device reports, and is copied into the note only for the XML.
				if (null != listener) {
					String clientUUID = listener.getClientUUID();
					if (null != clientUUID && !clientUUID.isEmpty()) {
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceClientUUID[0],
								clientUUID));
					}
					String newAPNSToken = listener.getManufacturerAddress();
					if (null != newAPNSToken && !newAPNSToken.isEmpty()) {
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceAPNSToken[0],
								newAPNSToken));
					}
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceAlertsProviderId[0],
							listener.getManufacturerProviderId()));
				}
				DOMParserDevProfile parser = new DOMParserDevProfile();
				// fixupXMLDoc adjusts the output of generateXML before the XML declaration and
				// DOCTYPE are put in front of it.
				xmlDoc = new StringBuilder(parser.fixupXMLDoc(deviceProfileDoc.generateXML()));
				xmlDoc.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ISyncConstants.LS + "<!DOCTYPE profiledocument SYSTEM \"deviceConfig.dtd\" >"
						+ ISyncConstants.LS);

				// If approved apps is required by the policy:
				String useApprovedApps = deviceProfileDoc.getItemValueString(DevProfileConstants.RequireApprovedapps[0]);
				// The approved apps XML is inserted just before the closing profiledocument tag,
				// and an empty approvedApps element is sent when none is configured. A missing
				// customer id uses organization 0.
				if ("1".equals(useApprovedApps)) {
					// determine the os
					ApprovedAppsManager.AppOS appOS = devType.isAppleActiveSyncDevice() ? ApprovedAppsManager.AppOS.APPLE : ApprovedAppsManager.AppOS.ANDROID;
					String orgIdString = dbInfo.getSaaSCustomerId();
					long orgId = (orgIdString != null && !orgIdString.isEmpty()) ? Long.parseLong(orgIdString) : 0; // the customer id may be null
					ApprovedAppsXml approvedApps = ApprovedAppsManager.getInstance().getApprovedApps(orgId, appOS);
					int insertPoint = xmlDoc.lastIndexOf("</profiledocument>");
					// If apps list has not been set, send empty tag to devices
					String insertXml = "";
					if (approvedApps != null) {
						insertXml = approvedApps.getAppXml();
					}
					if (insertXml == null || insertXml.isEmpty()) {
						insertXml = "<approvedApps></approvedApps>";
					}
					xmlDoc.insert(insertPoint, insertXml);
				}

				// update the stored policy settings using the values from the profile doc, if deviceid is set:
				if (null != deviceId) {
					Iterator<String> securityIterator = DevProfileConstants.alwaysLocked.iterator();
					Properties securitySettings = new Properties();
					String key = null;
					Value fieldV = null;

					while (securityIterator.hasNext()) {
						key = securityIterator.next();
						fieldV = cs.getField(deviceProfileDoc, key);
						if (null != fieldV) {
							securitySettings.setProperty(key, fieldV.toString());
						}
					}
					if (!securitySettings.isEmpty()) {
						UpdateTravelerDB.getInstance().updatePolicySettings(dbInfo.getTravelerUser(), deviceId, securitySettings);
					}
				} else {
					// The temporary dummy profile is deleted permanently, so a request without a
					// device id leaves no profile behind.
					deviceProfileDoc.removePermanently(true);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
							4765, 0, "invalid device profile for user "
							+ userId + " for device " + deviceId + ".  Profile=" + deviceProfileDoc);
				}
			}
		}

		catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
						4771, 0, ne);
			}
		} finally {
			ContentStore.recycleDominoObject(deviceProfileDoc);
			ContentStore.recycleDominoObject(settingsDoc);
			closeGate(dbInfo.getTravelerUser());
		}

		return (null == xmlDoc) ? null : xmlDoc.toString();
	}

	/**
	 * Obtain the mail addresses of the user.
	 * The canonical address comes first and the internet address last.
	 *
	 * @param dbinfo2
	 * @return
	 */
	private Vector<String> getMailAliases(DominoDBInfo dbinfo2) {
		Collection<String> aliases = new HashSet<String>();

		String inetAddress = dbinfo2.getMailOwnerInternetAddress();
		if (StringUtil.isValid(inetAddress))
			aliases.add(inetAddress);

		String cnAddress = dbinfo2.getTravelerUser();
		if (StringUtil.isValid(cnAddress)) {
			cnAddress = StringUtil.normalizeCanonicalAddress(cnAddress);
			aliases.add(cnAddress);
		}

		List<String> nameList = dbinfo2.getLoginUserShortNames();
		if (nameList != null && !nameList.isEmpty())
			aliases.addAll(nameList);
		nameList = dbinfo2.getLoginUserFullNames();
		if (nameList != null && !nameList.isEmpty())
			aliases.addAll(nameList);

		/* Remove the canonical and internet addresses, put them at the ends of the list. */
		if (StringUtil.isValid(cnAddress))
			aliases.remove(cnAddress);

		if (StringUtil.isValid(inetAddress))
			aliases.remove(inetAddress);

		Vector<String> addrList = new Vector<String>(aliases);

		if (StringUtil.isValid(cnAddress))
			addrList.add(0, cnAddress);
		if (StringUtil.isValid(inetAddress))
			addrList.add(inetAddress);

		return addrList;
	}

	/**
	 * Get the list of provider Ids for the push alerts.<br>
	 * A provider is in the list when its Gatekeeper feature or Configuration setting is enabled.<br>
	 *
	 * @param userId
	 * @return
	 */
	private Vector<String> getPushAlertsProviderIdsEnabled(String userId) {
		// Collects provider ids as strings, in a fixed order, for each enabled per-user feature or
		// server switch; only GOOGLE_MESSAGING_FCM enabled gives ['110'].
		// updateProfileWithServerCapabilities compares this list with the stored one in order.
		Vector<String> providerIds = new Vector<String>();

		/*
		 * Google specific values
		 */
		if(Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId)) {
			providerIds.add(Integer.toString(110));
		}

		/*
		 * Apple specific values
		 */
		if(Gatekeeper.APNS_PUSH_APPLE_TODO_PRODUCTION.isFeatureEnabled(userId)) {
			providerIds.add(Integer.toString(200));
		}
		if(Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX.getBoolean()) {
			providerIds.add(Integer.toString(201));
		}
		if(Gatekeeper.APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION.isFeatureEnabled(userId)) {
			providerIds.add(Integer.toString(210));
		}
		if(Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.getBoolean()) {
			providerIds.add(Integer.toString(211));
		}
		if(Gatekeeper.APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION.isFeatureEnabled(userId)) {
			providerIds.add(Integer.toString(220));
		}
		if(Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.getBoolean()) {
			providerIds.add(Integer.toString(221));
		}

		/*
		 * MaaS 360 specific values
		 */
		if(Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT.getBoolean()) {
			providerIds.add(Integer.toString(302));
		}
		if(Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION.getBoolean()) {
			providerIds.add(Integer.toString(300));
		}

		/*
		 * Third Party
		 */
		if(Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_DEVELOPMENT.getBoolean()) {
			providerIds.add(Integer.toString(602));
		}
		if(Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_PRODUCTION.getBoolean()) {
			providerIds.add(Integer.toString(600));
		}

		return providerIds;
	}

	/**
	 * Build a Properties object with the default settings from the
	 * Configuration values for the NTS DEVP fields. <br>
	 * Then translate the values into the keys which will be used to look up the
	 * values to be used.
	 */
	public static void getNTSConfigXML() {
		// Rebuilds builtinDefaults when empty or when the configuration returned values. It
		// converts the NTS_DEVP_ properties, then fills every missing key of each policy row and
		// device column with the row default; the peak and off-peak schedules take the autosync
		// default when present. It also sets adminMaxAttDefault and drops StreamingAttachSize so
		// getActiveSettings applies its per-type value. Errors leave builtinDefaults empty.
		final String methodName = "getNTSConfigXML";
		try {
			Properties tempProp = getBaseDevpPropertiesFromConfiguration();
			if ((builtinDefaults == null) || (builtinDefaults.size() == 0)
					|| ((tempProp != null) && (tempProp.size() > 0))) {
				builtinDefaults = DevProfileConstants.convertProp(tempProp);
				//set up defaults for the computed keys not yet present
				for (int policy = 0; policy < DevProfileConstants.POLICYTABLELENGTH; policy++) {
					// EnablePW_Keys.length serves as the number of device-type columns, so a key
					// is filled in for each type offset.
					for (int keyIdx = 0; keyIdx < DevProfileConstants.EnablePW_Keys.length; keyIdx++) {
						String key = DevProfileConstants.getXMLKeyByDeviceType(keyIdx, policy);
						if (!builtinDefaults.containsKey(key)) {
							String keyValue = DevProfileConstants.getXMLValue(policy, 2);
							// the schedules by default equal devpAutoSync
							if (DevProfileConstants.PEAKSCHEDULE[0].equals(key) || DevProfileConstants.OFFPEAKSCHEDULE[0].equals(key)) {
								// check if devpAutoSync is in builtinDefaults
								if (builtinDefaults.containsKey(DevProfileConstants.DeviceAutoSync[0])) {
									keyValue = builtinDefaults.getProperty(DevProfileConstants.DeviceAutoSync[0]);
								}
							}
							builtinDefaults.put(key, keyValue);
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.util", DominoDeviceProfileAccess.class.getSimpleName(), methodName, 4949, 0,
										"key=" + key + ", keyValue=" + keyValue);
						}
					}
				}
				String adminMaxAttDefaultStr = builtinDefaults.getProperty(DevProfileConstants.MaxAttachSize[0], Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString());
				try {
					adminMaxAttDefault = Integer.parseInt(adminMaxAttDefaultStr);
				} catch (NumberFormatException ex) {
					if (!"".equals(Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString())) {
						adminMaxAttDefault = Integer.parseInt(Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString());
					}
				}
				// StreamingAttachSize is not kept in the defaults
				builtinDefaults.remove(DevProfileConstants.StreamingAttachSize[0]);
			}
		} catch (MissingResourceException miss) {
			builtinDefaults = new Properties();
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", DominoDeviceProfileAccess.class.getSimpleName(), methodName, 4974, 0,
						"resource bundle not found", miss);
		} catch (Exception ex) {
			builtinDefaults = new Properties();
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", DominoDeviceProfileAccess.class.getSimpleName(), methodName, 4979, 0, "error getting default properties", ex);
		}
	}

	/**
	 * Get all NTS DEVP configurations and convert them into a properties object of property name/value pairs
	 */
	private static Properties getBaseDevpPropertiesFromConfiguration() {
		// Maps each NTS_DEVP_ configuration entry's property name to its current string value;
		// entries without a property name are skipped with a warning.
		Properties props = new Properties();

		for (Configuration cfg : Configuration.getEnumSet("NTS_DEVP_.*")) {
			String name = cfg.getPropName();
			if (name == null || name.isEmpty()) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.util", DominoDeviceProfileAccess.class.getSimpleName(), "getBaseDevpPropertiesFromConfiguration", 4991, 0, cfg.name() + " does not have a property name defined.");

				/* Skip Configuration that is not tied to a property name */
				continue;
			}
			String value = cfg.getString();
			props.setProperty(name, value);
		}

		return props;
	}

	/**
	 * add the locked properties related to the ones already locked
	 *
	 * @param lockedFields
	 */
	private void addRelatedLockedProperties(Vector<String> lockedFields) {
		// For each mapping row [key, companion], a locked key adds its companion once. A companion
		// added this way is only checked against rows that come later in the table.
		if (null != lockedFields) {
			for (int i = 0; i < DevProfileConstants.lockedPropertyMappingTable.length; i++) {
				if (lockedFields.contains(DevProfileConstants.lockedPropertyMappingTable[i][0])
						&& (!lockedFields.contains(DevProfileConstants.lockedPropertyMappingTable[i][1]))) {
					lockedFields.add(DevProfileConstants.lockedPropertyMappingTable[i][1]);
				}
			}
		}
	}

	/* dependent PIM rules
	 *   Windows Mobile: If Email is enabled Calendar must also be enabled and vice versa
	 *   Symbian: If Calendar is enabled Tasks must also be enabled and vice versa
	 */
	private void ensureAssociatedPIM(Vector<String> applications) {
		// Email and calendar are kept together when isWMDevice is true, calendar and tasks when
		// isSymbianDevice is true; other types are unchanged. With isWMDevice, [EMAIL_APP] gains
		// CALENDAR_APP. Each entry is parsed as an integer.
		if (null != applications) {
			boolean emailFound = false;
			boolean calendarFound = false;
			boolean taskFound = false;
			// walk the enabled list
			for (int i = 0; i < applications.size(); i++) {
				if (Integer.parseInt(applications.get(i)) == DevProfileConstants.EMAIL_APP) {
					emailFound = true;
				} else if (Integer.parseInt(applications.get(i)) == DevProfileConstants.CALENDAR_APP) {
					calendarFound = true;
				} else if (Integer.parseInt(applications.get(i)) == DevProfileConstants.TASK_APP) {
					taskFound = true;
				}
			}
			if (deviceType.isWMDevice()) {
				if (emailFound && !calendarFound) {
					// email is set but calendar is not
					// add calendar to the application list
					applications.add(String.valueOf(DevProfileConstants.CALENDAR_APP));
				} else if (!(emailFound) && calendarFound) {
					// calendar is set but not email
					// add email to the application list
					applications.add(String.valueOf(DevProfileConstants.EMAIL_APP));
				}
			} else if (deviceType.isSymbianDevice()) {
				if (calendarFound && !taskFound) {
					// add tasks to the list
					applications.add(String.valueOf(DevProfileConstants.TASK_APP));
				} else if (!calendarFound && taskFound) {
					// add calendar to the list
					applications.add(String.valueOf(DevProfileConstants.CALENDAR_APP));
				}
			}
		}
	}

	/*
	 * Fixup the application setting, adding the applications the device type
	 * requires.
	 */
	private void fixupAppls(Properties activeSettings) {
		// Only a present, non-empty app list is completed and joined again with ':'.
		if (activeSettings.containsKey(DevProfileConstants.ApplsToSync[0])) {
			String applsValue = activeSettings.getProperty(DevProfileConstants.ApplsToSync[0]);
			if (!"".equals(applsValue)) {
				Vector<String> appls;
				appls = getTextList(applsValue);
				ensureAssociatedPIM(appls);
				activeSettings.put(DevProfileConstants.ApplsToSync[0], getTextListAsString(appls));
			}
		}
	}

	/**
	 * Clamp a numeric policy value to 0..99999; empty or non-numeric values become 0.
	 *
	 * @param policyValue
	 */
	private String validateValue(String policyValue) {
		// '150000' gives '99999', '-3' gives '0', 'abc' and '' give '0', and '12' stays '12'.
		int MAXVALUE = 99999;
		int MINVALUE = 0;
		String rc = policyValue;
		if ((null != policyValue) && (0 < policyValue.length())) {
			try {
				Double settingsValue = Double.valueOf(policyValue);
				if (settingsValue > MAXVALUE) {
					rc = Integer.toString(MAXVALUE);
				} else if (settingsValue < MINVALUE) {
					rc = Integer.toString(MINVALUE);
				}
			} catch (NumberFormatException numEx) {
				rc = Integer.toString(MINVALUE);
			}
		} else {
			rc = Integer.toString(MINVALUE);
		}
		return rc;
	}

	/*
	 * Calculate the DeviceType and offset into the array of values for this device type.<br>
	 * This version looks up the DeviceType from the UserCache/DataStore
	 */
	private void determineDeviceTypeAndOffset(String userId, String userAgent, String description, String deviceID) {
		// Prefers the cached device type. When it is missing or unrecognized, or the lookup fails,
		// a type is built from the stored description, user agent and device id.
		final String methodName = "determineDeviceTypeAndOffset";
		DeviceType devType = null;
		try {
			devType = UserCacheManager.getInstance().getDeviceTypeCached(userId, -1L, deviceID);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5175, 0, "Unable to get the DeviceType from the DB", e);
		}
		if ((null == devType) || devType.isUnrecognizedDevice()) {
			// look up device type based on any text we have at hand
			devType = new DeviceType(description, userAgent, null, deviceID, null, 0);
		}
		determineDeviceTypeAndOffset(devType);
	}

	/*
	 * Calculate the DeviceType and offset into the array of values for this device type.
	 */
	private void determineDeviceTypeAndOffset(DeviceType devType) {
		// cached device type may be unusable, so double check first
		if (null != devType) {
			// A null argument keeps the type selected earlier on this instance.
			deviceType = devType;
		}
		// Generic type 0 counts as unknown and is replaced by DEVICE_TYPE_DEFAULT.
		if ((null == deviceType) || (0 == deviceType.getGenericDeviceType())) {
			deviceType = DEVICE_TYPE_DEFAULT;
		}
		// Checks run in this order and the first match wins; anything no earlier check matches
		// gets APPLE_SETTING_KEY_OFFSET.
		if (deviceType.isWMDevice()) {
			deviceTypeOffset = DevProfileConstants.WM_SETTING_KEY_OFFSET;
		} else if (deviceType.isSymbianDevice()) {
			deviceTypeOffset = DevProfileConstants.NOKIA_SETTING_KEY_OFFSET;
		} else if (deviceType.isAndroidSyncMLDevice()) {
			deviceTypeOffset = DevProfileConstants.ANDROID_SETTING_KEY_OFFSET;
		} else if (deviceType.isWindowsActiveSyncDevice()) {
			deviceTypeOffset = DevProfileConstants.WP_SETTING_KEY_OFFSET;
		} else if (deviceType.isBBDevice()) {
			deviceTypeOffset = DevProfileConstants.BB_SETTING_KEY_OFFSET;
		} else if (deviceType.isAppleSyncMLDevice()) {
			deviceTypeOffset = DevProfileConstants.APPLE_APPL_SETTING_KEY_OFFSET;
		} else {
			deviceTypeOffset = DevProfileConstants.APPLE_SETTING_KEY_OFFSET;
		}
	}

	/**
	 * based on pre-set tables and values, filter contents of activeSettings so only
	 * fields we want to be stored with the user profile (security) are stored.
	 */
	private void updatePolicySettings(Properties activeSettings, String deviceId, boolean android10Security) {
		// Copies the alwaysLocked settings from activeSettings, reading device-specific keys but
		// storing base keys, and sends them to the server database. Keys without a device-specific
		// form are skipped, and nothing is sent when none were found. With android10Security, a
		// PwAndroid10Strength value also becomes PasswordStrength.
		final String methodName = "updatePolicySettings";
		Iterator<String> securityIterator = DevProfileConstants.alwaysLocked.iterator();
		Properties securitySettings = new Properties();
		String key = null;
		String deviceSpecificKey = null;
		while (securityIterator.hasNext()) {
			key = securityIterator.next();
			deviceSpecificKey = DevProfileConstants.deviceSpecificKey(key, deviceTypeOffset);
			if ("".equals(deviceSpecificKey)) {
				continue;
			}
			String fieldV = null;
			if (activeSettings.containsKey(deviceSpecificKey)) {
				fieldV = activeSettings.getProperty(deviceSpecificKey);
				if (null != fieldV) {
					securitySettings.setProperty(key, fieldV);
				} else {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5285, 0, "Keys " + key + "," + deviceSpecificKey + " not found.");
				}
			} else {
				if (XLog.isLoggable(XLog.FINE) && !("devPmailAddressList".equalsIgnoreCase(key)))
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5274, 0,
								"Locked field key " + key + " not found in active settings, field skipped.");
			}
		}

		// If we have any security settings, update the DB
		if (!securitySettings.isEmpty()) {
			if (android10Security) {
				// Map the Android 10 password strength type to the "legacy" password strength
				String android10pwType = securitySettings.getProperty(DevProfileConstants.PwAndroid10Strength[0]);
				if (null != android10pwType && !android10pwType.isEmpty()) {
					securitySettings.setProperty(DevProfileConstants.PasswordStrength[0], android10pwType);
				}
			}
			UpdateTravelerDB.getInstance().updatePolicySettings(dbInfo.getTravelerUser(), deviceId, securitySettings);
		}
	}

	/**
	 * access to profile properties with locking
	 */
	public void accessGate() {
		// Takes the user's gate, retrying every 200 ms, and after the last try forces a lease
		// anyway, so the caller always proceeds and must call closeGate exactly once. On
		// interruption closeGate is called and the method returns.
		final String methodName = "accessGate";
		try {
			int sleepCount = 0;
			do {
				if (openGate(dbInfo.getTravelerUser(), false))
					return; // proceed with access when first granted
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5319, 0, "Waiting for current access to complete. sleepCount = " + sleepCount);
				Thread.sleep(200);
			} while (++sleepCount != 50);	//stop trying to access gate after 10 seconds (50 * 200 milliseconds)
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5324, 0, "Wait limit exceeded, allowing access");
			openGate(dbInfo.getTravelerUser(), true);
		} catch (InterruptedException ex) {
			closeGate(dbInfo.getTravelerUser());
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5333, 0, "Thread sleep interrupted by InterruptedException.");
		}
	}

	/**
	 * Returns true after creating a lease, or after extending one held by the calling thread
	 * (re-entrant: two opens need two closes). Another thread's lease makes it return false,
	 * unless force is set, in which case that lease is extended and shared.
	 */
	private static boolean openGate(String userCN, boolean force) {
		boolean rc = true;
		synchronized (currentUsers) {
			ProfileGateLease lease = currentUsers.get(userCN);
			if (lease != null) {
				if (lease.isSameThread()) {
					lease.incrementLease();
				} else {
					// query for this user is active on another thread
					if (!force)
						rc = false;
					else
						lease.incrementLease();
				}
			} else {
				// nobody is minding this user
				lease = new ProfileGateLease();
				currentUsers.put(userCN, lease);
			}
		}
		return rc;
	}

	/**
	 * Decrements the user's lease and removes it below 1. It expects a lease to exist for the
	 * user, so it belongs after a successful accessGate or openGate.
	 */
	public static void closeGate(String userCN) {
		synchronized (currentUsers) {
			ProfileGateLease lease = currentUsers.get(userCN);
			if (lease.decrementLease() < 1) {
				currentUsers.remove(userCN);
			}
		}
	}

	/**
	 * Decides whether the device meets the security policy, keeps devPbanned and the record's
	 * BANNED flag in step, and returns true when the ban state changed. Without BanUnsecure, a ban
	 * is lifted and APPLE, WP and BB offsets get only a compliance check. With it, those offsets
	 * are checked by protocol version, others by client capabilities and the secprofile report.
	 * Errors are logged.
	 */
	private boolean deviceSupportsSecurity(Document devProfile, String deviceID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5429, 0, deviceID, this.deviceTypeOffset);
		}

		boolean updated = false;
		boolean secureDevice = true;
		StringBuilder as_unsupportedPrintStr = new StringBuilder("");
		boolean AS_complianceCheckOnly = false;

		try {
			Item unsecureBanSetting = devProfile.getFirstItem(DevProfileConstants.BanUnsecure[0]);
			// BanUnsecure is ignored for the APPLE_APPL offset.
			final boolean banUnsecure = "1".equals(getValue(unsecureBanSetting)) && this.deviceTypeOffset != DevProfileConstants.APPLE_APPL_SETTING_KEY_OFFSET;
			ContentStore.recycleDominoObject(unsecureBanSetting);

			Item bannedSetting = devProfile.getFirstItem("devPbanned");
			String banned = getValue(bannedSetting);
			ContentStore.recycleDominoObject(bannedSetting);

			if (!banUnsecure) {
				if ("1".equals(banned)) {
					ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "0"));
					updated = true;
					banned = "0";
				}

				if (this.deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET ||
				    this.deviceTypeOffset == DevProfileConstants.WP_SETTING_KEY_OFFSET ||
				    this.deviceTypeOffset == DevProfileConstants.BB_SETTING_KEY_OFFSET) {
					// Without BanUnsecure, the APPLE, WP and BB offsets still get the protocol
					// check recorded, but their ban state is not changed below.
					AS_complianceCheckOnly = true;
				}
			}


			if (true == banUnsecure || true == AS_complianceCheckOnly) {
				//ActiveSync devices: check compliance against the protocol version
				if (this.deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET ||
				    this.deviceTypeOffset == DevProfileConstants.WP_SETTING_KEY_OFFSET ||
				    this.deviceTypeOffset == DevProfileConstants.BB_SETTING_KEY_OFFSET) {
					if (devProfile.hasItem("AS_ProtocolVersion")) {
						Item as_versionSetting = devProfile.getFirstItem("AS_ProtocolVersion");
						int as_Version = as_versionSetting.getValueInteger();
						boolean[] unsupportedFlags = new boolean[] { false, false, false, false, false, false };
						// Each set flag marks an enabled policy setting that this protocol version
						// cannot enforce, and any set flag makes the device unsecure.
						DominoDeviceProfileAccess.checkASCompliance(unsupportedFlags, as_Version, devProfile);

						for (int i = 0; i < unsupportedFlags.length; i++) {
							if (unsupportedFlags[i]) {
								secureDevice = false;
								if (as_unsupportedPrintStr.length() == 0) {
									as_unsupportedPrintStr = as_unsupportedPrintStr.append(BAN_PRINT_STRINGS[i]);
								} else {
									as_unsupportedPrintStr = as_unsupportedPrintStr.append(":").append(BAN_PRINT_STRINGS[i]);
								}
							}
						}

						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5492, 0,
									"Secure device=" + secureDevice + " , ProtocolVersion=" + as_Version + (secureDevice ? "" : ", Unsupported settings=" + as_unsupportedPrintStr));
						}

						// asLimited is '0' for a compliant device and the protocol version
						// otherwise, so '25' when version 25 cannot enforce an enabled setting.
						Map<String, String[]> propDevice = new HashMap<String, String[]>();
						String[] entry = new String[2];
						entry[0] = "0";
						entry[1] = "S";

						if (!secureDevice) {
							entry[0] = String.valueOf(as_Version);
						}
						propDevice.put("asLimited", entry);
						UpdateTravelerDB.getInstance().updatePolicyCompliance(this.dbInfo.getTravelerUser(), deviceID, propDevice);
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5508, 0, "ActiveSync protocol level not present, skipping unsecure check.");
						}
					}

					if (true == banUnsecure && devProfile.hasItem("devPinfo")) {
						String devPinfo = devProfile.getItemValueString("devPinfo");
						//Special case for iOS ToDo app - check for valid security.
						if (devPinfo != null && devPinfo.startsWith("TravelerToDo")) {
							ProfileAccessor profileAccessor = null;
							Document secDoc = null;
							try {
								profileAccessor = new ProfileAccessor(this.dbInfo.getServer(), this.dbInfo.getPath());
								secDoc = profileAccessor.getProfileDocument("secprofile", deviceID);
								if (null != secDoc && secDoc.isValid()) {
									String securityPending = secDoc.getItemValueString("securityPending");
									if (secDoc.isNewNote() || !"0".equals(securityPending)) {
										secureDevice = false;
										updated = true;
										banned = "1";
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5537, 0,
													"Prohibit - iOS ToDo device security is not compliant.  Device must first configure EAS account on device before using the ToDo app.");
										}
									}
								}
							} catch (CAException ex) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5544, 0, "Unable to check for security support due to exception: " + ex);
								}
							} finally {
								ContentStore.recycleDominoObject(secDoc);
							}
						}
					}
				} else {
					if (devProfile.hasItem("devPinfo")) {
						UpdateTravelerDB utDB = UpdateTravelerDB.getInstance();
						String pinfo = cs.getFieldAsString(devProfile, "devPinfo");
						String clientSupportsSecurity = utDB.securityLevelClient(utDB.devDescriptionParts(pinfo));
						
						Item wipeSupportSetting = devProfile.getFirstItem("devPwipeSupport");
						String wipeSupport = getValue(wipeSupportSetting);
						ContentStore.recycleDominoObject(wipeSupportSetting);
						
						// Wipe support values '1', '3' and '5' count as hard reset support.
						boolean deviceSupportsHardReset = ("1".equals(wipeSupport) || "3".equals(wipeSupport) || "5".equals(wipeSupport));
						
						boolean extDomainSecure = true;
						boolean applLevelPw = true;
						boolean banUtrustedCertsSupported = true;
						
						// For the ANDROID offset, each enabled external domain, app-level password
						// related or untrusted certificate setting also needs the matching support
						// flag in the profile.
						if (this.deviceTypeOffset == DevProfileConstants.ANDROID_SETTING_KEY_OFFSET) {
							
							//check for external domain access support.
							List<String> extDomSettings = new ArrayList<String>();
							extDomSettings.add(DevProfileConstants.ExtDomain[0]);
							extDomainSecure = this.isSupported(extDomSettings, DevProfileConstants.ExtDomainSupported[0], devProfile, devProfile, "1", false);
							
							//check whether any of these settings is enabled
							List<String> allowEnabledSettings = new ArrayList<String>();
							allowEnabledSettings.add(DevProfileConstants.ExportAttachments[0]);
							allowEnabledSettings.add(DevProfileConstants.CopyToClipboard[0]);
							allowEnabledSettings.add(DevProfileConstants.PwLocalStore[0]);
							allowEnabledSettings.add(DevProfileConstants.ApplLevelPW[0]);
							applLevelPw = this.isSupported(allowEnabledSettings, DevProfileConstants.ApplPwSupported[0], devProfile, devProfile, "1", false);
							
							//check untrusted certs support
							List<String> keys = new ArrayList<String>();
							keys.add(DevProfileConstants.BanUntrustedCerts[0]);
							banUtrustedCertsSupported = this.isSupported(keys, DevProfileConstants.BanUntrustedCertsSupported[0], devProfile, devProfile, "1", false);
						}
						
						//base secureDevice, after attempting to lookup client capability
						secureDevice = "1".equals(clientSupportsSecurity) && deviceSupportsHardReset &&
								extDomainSecure && applLevelPw && banUtrustedCertsSupported;

						//Further checks against the device's security profile document.
						if (secureDevice && (this.deviceTypeOffset == DevProfileConstants.NOKIA_SETTING_KEY_OFFSET ||
								this.deviceTypeOffset == DevProfileConstants.ANDROID_SETTING_KEY_OFFSET)) {

							// NOKIA and ANDROID offsets additionally need a saved secprofile that
							// reports devCpwEnable and a devCerrCode other than '1'.
							ProfileAccessor profileAccessor = null;
							Document secDoc = null;
							
							try {
								profileAccessor = new ProfileAccessor(this.dbInfo.getServer(), this.dbInfo.getPath());
								secDoc = profileAccessor.getProfileDocument("secprofile", deviceID);
								
								//the device must have reported its security settings (devCpwEnable) and no error code
								if (null != secDoc && secDoc.isValid()) {
									// A secprofile that was never saved or lacks devCpwEnable
									// means the device has not reported its security yet.
									if (secDoc.isNewNote() || !secDoc.hasItem("devCpwEnable")) {
										secureDevice = false;
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5608, 0, "Prohibit until initial setSecurity received.");
										}
									} else {
										String isRunningCRK = cs.getFieldAsString(secDoc, "devCerrCode");
										if ("1".equals(isRunningCRK)) {
											secureDevice = false;
											if (this.deviceTypeOffset == DevProfileConstants.ANDROID_SETTING_KEY_OFFSET) {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5621, 0, "Device OS does not support security.");
												}
											} else {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5617, 0, "Security application not installed on device.");
												}
											}
										}
									}


									String deviceEncryption = cs.getFieldAsString(devProfile, DevProfileConstants.EncryptOtherDevice[0]);
									String pwEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]);
									// NOKIA offsets with both encryption and a device password
									// enabled also need client level 853 or higher.
									if (secureDevice && "1".equals(deviceEncryption) && "1".equals(pwEnabled) &&
											this.deviceTypeOffset == DevProfileConstants.NOKIA_SETTING_KEY_OFFSET &&
											853 > utDB.getClientLevel(utDB.devDescriptionParts(pinfo))) {
										secureDevice = false;
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5635, 0, "Unsecure device due to downlevel client for device encryption");
										}
									}

									//Check for camera, complexPW, enforceDevEncryption support
									if (secureDevice && this.deviceTypeOffset == DevProfileConstants.ANDROID_SETTING_KEY_OFFSET) {

										// Each check runs only while the device is still secure,
										// so the first unsupported setting decides. A banned
										// camera needs BanCameraSupported. PasswordStrength '5'
										// needs ComplexPwSupported, as does a history or expiry
										// value of 1 or more. Encryption needs
										// devCdeviceEncryptionSupport.
										List<String> keys = new ArrayList<String>();

										//check if disable camera setting is set to violate security.
										keys.add(DevProfileConstants.BanCamera[0]);
										secureDevice = this.isSupported(keys, DevProfileConstants.BanCameraSupported[0], devProfile, secDoc, "1", false);

										//check for enforcing complex passwords.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.PasswordStrength[0]);
											secureDevice = this.isSupported(keys, DevProfileConstants.ComplexPwSupported[0], devProfile, secDoc, "5", false);
										}

										//check if password history is set to violate security.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.PWHistory[0]);
											keys.add(DevProfileConstants.PWExpireDays[0]);
											secureDevice = this.isSupported(keys, DevProfileConstants.ComplexPwSupported[0], devProfile, secDoc, "1", true);
										}

										//check if device encryption is set to violate security.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.EncryptOtherDevice[0]);
											secureDevice = this.isSupported(keys, "devCdeviceEncryptionSupport", devProfile, secDoc, "1", false);
										}
									}
								}
							} catch (CAException e) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5674, 0, "Unable to check for security support due to exception: " + e);
								}
							} finally {
								ContentStore.recycleDominoObject(secDoc);
							}
						}
						
						//
						//Output current state of security support
						//
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5681, 0, "Secure device=" + secureDevice + ", Description=" + pinfo + ", Wipe Support=" + wipeSupport);
						}
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5686, 0, "Device Description value not present, skipping unsecure check.");
						}
					}
				}
			
				// Only lock/unlock device if AS_complianceCheckOnly == false.
				if (false == AS_complianceCheckOnly) {
					//Update banned flag based on secure device results
					if (secureDevice && "1".equals(banned)) {
						ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "0"));
						updated = true;
						banned = "0";
					} else {
						if (!secureDevice && "1".equals(banned) == false) {
							ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "1"));
							updated = true;
							banned = "1";
						}
					}
				}
			}

			
			//
			//Update/Log security records
			//
			SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(this.dbInfo.getTravelerUser(), deviceID);
			
			// A ban state change always saves the security record, creating one if needed, and
			// audits old against new.
			if (updated) {
				if (null == secRecord) {
					secRecord = new SecurityRecord(this.dbInfo.getTravelerUser(), deviceID, null, null);
				}
				SecurityRecord oldSecRecord = secRecord.clone();
				
				if ("1".equals(banned)) {
					// Banning sets APP_FLAG_BANNED and stamps the request time only if none is set
					// yet.
					secRecord.setAppFlags((byte)(secRecord.getAppFlags() | PushConstants.APP_FLAG_BANNED));
					
					if (0 == secRecord.getTimeRequested()) {
						secRecord.setTimeRequested(System.currentTimeMillis());
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5726, 0, "Security record updated - unsecure device");
					}
				} else {
					// flags ^ (flags & BANNED) clears only the BANNED bit: for a BANNED bit of
					// 0x04, 0x05 becomes 0x01. The request time is reset only when no flag
					// remains.
					byte secFlags = (byte)(secRecord.getAppFlags() ^ (secRecord.getAppFlags() & PushConstants.APP_FLAG_BANNED));
					secRecord.setAppFlags(secFlags);
					
					if (0 == secFlags) {
						secRecord.setTimeRequested(0);
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5739, 0, "Security record updated - secure device.");
					}
				}
				
				XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
			} else {
				// Nothing updated: clear a denied flag still set on a secure device.
				if (secureDevice && null != secRecord && PushConstants.APP_FLAG_BANNED == (byte)(secRecord.getAppFlags() & PushConstants.APP_FLAG_BANNED)) {
					SecurityRecord oldSecRecord = secRecord.clone();
					byte secFlags = (byte)(secRecord.getAppFlags() ^ (secRecord.getAppFlags() & PushConstants.APP_FLAG_BANNED));
					secRecord.setAppFlags(secFlags);
					
					if (0 == secFlags) {
						secRecord.setTimeRequested(0);
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5757, 0, "Security record updated (force) - secure device.");
					}
					XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5763, 0, "Error trying to determine device security support.", ex);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5765, 0, updated, secureDevice, AS_complianceCheckOnly);
		}

		return updated;
	}

	//
	//Sets a flag in unsupportedFlags (indexed like BAN_PRINT_STRINGS) for each enabled
	//setting that the given ActiveSync protocol version cannot enforce.
	public static void checkASCompliance(boolean[] unsupportedFlags, int as_Version, Document devProfile) throws NotesException {
		// Version 25 checks encryption, complex passwords, expiry, history and complex count when
		// a device password is enabled, and the camera ban in all cases. Version 0x78 checks only
		// encryption, complex count and the camera ban. Other versions below 0x79 are logged, and
		// 0x79 or higher leave every flag false.
		if (as_Version == 25) {
			Item pwEnabled = devProfile.getFirstItem(DevProfileConstants.EnableDevPassword[0]);
			if ("1".equals(getValue(pwEnabled))) {
				Item temp = devProfile.getFirstItem(DevProfileConstants.EncryptDevice[0]);
				unsupportedFlags[0] = "1".equals(getValue(temp));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplex[0]);
				unsupportedFlags[1] = "1".equals(getValue(temp));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWExpireDays[0]);
				String tempStr = getValue(temp);
				// Expiry counts as enabled for any value other than empty or '0', so '90' sets
				// flag 2.
				unsupportedFlags[2] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWHistory[0]);
				tempStr = getValue(temp);
				unsupportedFlags[3] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplexCount[0]);
				tempStr = getValue(temp);
				unsupportedFlags[5] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
			}
			
			Item temp = devProfile.getFirstItem(DevProfileConstants.BanCamera[0]);
			unsupportedFlags[4] = "1".equals(getValue(temp));
			ContentStore.recycleDominoObject(temp);
			
			ContentStore.recycleDominoObject(pwEnabled);
			
		} else if (as_Version == 0x78) {
			Item pwEnabled = devProfile.getFirstItem(DevProfileConstants.EnableDevPassword[0]);
			if ("1".equals(getValue(pwEnabled))) {
				Item temp = devProfile.getFirstItem(DevProfileConstants.EncryptDevice[0]);
				unsupportedFlags[0] = "1".equals(getValue(temp));
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplexCount[0]);
				String tempStr = getValue(temp);
				unsupportedFlags[5] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
			}
			
			Item temp = devProfile.getFirstItem(DevProfileConstants.BanCamera[0]);
			unsupportedFlags[4] = "1".equals(getValue(temp));
			
			ContentStore.recycleDominoObject(temp);
			ContentStore.recycleDominoObject(pwEnabled);
			
		} else if (as_Version < 0x79) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "checkASCompliance", 5838, 0, "Unexpected protocol version = " + as_Version);
			}
		}
	}

	/**
	 * Returns false only when some key is enabled in keyProfileDoc and complianceKey in
	 * supportedProfileDoc is not '1'. A key is enabled when it equals enabledValue, or, with
	 * checkGreaterOrEqual, when it parses to at least enabledValue, so history '3' against '1'
	 * counts. Invalid arguments are reported as supported.
	 */
	private boolean isSupported(List<String> settingKeys, String complianceKey, Document keyProfileDoc, Document supportedProfileDoc, String enabledValue, boolean checkGreaterOrEqual) throws NotesException {
		boolean rc = true;
		boolean settingEnabled = false;
		String key = null;
		
		if (null == settingKeys || settingKeys.isEmpty() || null == complianceKey || null == keyProfileDoc || null == supportedProfileDoc || null == enabledValue) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "isSupported", 5873, 0, "Invalid input.");
			}
			return rc;
		}
		
		for (int i = 0; i < settingKeys.size(); i++) {
			key = settingKeys.get(i);
			if (null != key && !key.isEmpty()) {
				Item keyItem = keyProfileDoc.getFirstItem(key);
				String keyItemValue = getValue(keyItem);
				ContentStore.recycleDominoObject(keyItem);
				
				if (checkGreaterOrEqual) {
					try {
						int profileValueInt = Integer.parseInt(keyItemValue);
						int enabledValueInt = Integer.parseInt(enabledValue);
						if (profileValueInt >= enabledValueInt) {
							settingEnabled = true;
							break;
						}
					} catch (NumberFormatException e) {
						//NOOP - key item value is not an int
					}
				} else if (enabledValue.equals(keyItemValue)) {
					settingEnabled = true;
					break;
				}
			}
		}
		
		if (settingEnabled) {
			Item complianceItem = supportedProfileDoc.getFirstItem(complianceKey);
			String complianceItemValue = getValue(complianceItem);
			ContentStore.recycleDominoObject(complianceItem);
			
			if (!"1".equals(complianceItemValue)) {
				rc = false;
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "isSupported", 5918, 0, "Device does not support setting for key " + key);
				}
			}
		}
		
		return rc;
	}

	/**
	 * Searches the mail server's directory for a policy still assigning the user the settings in
	 * the policy document. Each UNID in PoliciesUNIDList is looked up in $PoliciesBySettings; a
	 * policy counts if it is the explicit policy or lists one of the user's names. Failing that,
	 * $GroupAssignments leads to $PoliciesByGroup, where a policy with TravelerSets under a user
	 * name counts. An exception returns true.
	 */
	private boolean isPolicyAssigned(String serverName, Document settingsDoc, DominoServer mailServer) 
	{
		final String METHOD_NAME = "isPolicyAssigned";
		boolean assignedPolicyFound = false;
	      
		try {
			DispatchThreadData dtData = Dispatch.getDispatchThreadData();
			dtData.getNotesSessionEither();
			Collection<String> names = null;
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						5946, 0,
						"Explicit policy value in person document ="
								+ dbInfo.getExplicitPolicy());
			}
			
			dtData = Dispatch.getDispatchThreadData();

			final String nsfName = Dispatch.getNativeAccess()
					.getDirectoryDatabaseName(serverName);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						5949, 0,
						"Directory name on mail server " + serverName + " is "
								+ nsfName);
			}
			
			Database db = dtData.getDatabaseNoFailover(serverName, nsfName, true);
			if (db != null) {
				//get the unids of the profile settings
				Value profileSetUNIDs = cs.getField(settingsDoc, "PoliciesUNIDList");
				if (null != profileSetUNIDs && profileSetUNIDs.size() > 0 ) {
					View view = db.getView("$PoliciesBySettings");
					if (view != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
									5966, 0,
									"List of setting UNIDs: "+ profileSetUNIDs.toString());
						}
						
						for( int i = 0; i < profileSetUNIDs.size() && !assignedPolicyFound; i++ ) { //loop through the set unids to see what policy is associated
							Vector<Object> keys = new Vector<Object>();
							keys.add(0, profileSetUNIDs.getValueAt(i));
							DocumentCollection docCol = view.getAllDocumentsByKey(keys);
							if (null != docCol && docCol.getCount() > 0) {
								Document doc = docCol.getFirstDocument();
								while (null != doc) {
									String setUNID = cs.getFieldAsString(doc, "TravelerSets");
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5982, 0,
												"Settings UNID from policy document: "+	setUNID);
									}
									// The policy's TravelerSets UNID must be among the UNIDs
									// listed on the policy document.
									if (!assignedPolicyFound && null != setUNID && setUNID.length() != 0 && profileSetUNIDs.findValueIndex(setUNID) != -1)
									{
										//see if we explicitly have an explicit policy associated
										final String policyName = cs.getFieldAsString(doc, "FullNameEntry");
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5987, 0,
													"TravelerSets UNID match for UNID " + setUNID + " with policy name " + policyName);
										}
										
										if (policyName.equals(dbInfo.getExplicitPolicy())) 
										{
											assignedPolicyFound = true;
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5994, 0,
														"Explicit policy in person document match.");
											}
										} else {
											//get the policy type
											final String policyType = doc.getItemValueString("PlcyType");
											Vector<String> policyNames = null;
											// Type '0' reads AssignedUsrGrpNames and type '1'
											// reads FullName; any other type yields no names and
											// cannot match.
											if ("0".equals(policyType))  {
												policyNames = doc.getItemValue("AssignedUsrGrpNames");
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6005, 0,
															"Explicit dynamic policy assigned names: " + policyNames.toString());
												}
											} else if ("1".equals(policyType)) {
												policyNames = doc.getItemValue("FullName");
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6011, 0,
															"Organizational policy name: " + policyNames);
												}
											}
											
											if (null != policyNames && !policyNames.isEmpty()) {
												// The user's names are resolved at most once per
												// call and shared by both searches.
												if (null == names) {
													names = getNamesList(dbInfo.getTravelerUser(), mailServer);
												}
												
												if (null != names) {
													Iterator<String> namesIterator = names.iterator();
													while (!assignedPolicyFound && namesIterator.hasNext()) {
														final String tempName = namesIterator.next();
														if (XLog.isLoggable(XLog.FINEST)) {
															XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6027, 0,
																	"Check for name " + tempName);
														}
														
														if (policyNames.contains(tempName)) {
															if (XLog.isLoggable(XLog.FINEST)) {
																XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6030, 0,
																		tempName + " found in policy name list.");
															}
															assignedPolicyFound = true;			
														}
													}
												}
												
												if (!assignedPolicyFound && XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6038, 0,
															"No name match found for policy " + policyName);
												}
											} else if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6043, 0,
                                                                 "policyNames is empty");
                                            }
										}
									}
									
									// Moves to the next document, recycling the current one; a
									// match recycles it and ends the walk.
									if (!assignedPolicyFound) {
										Document tempDoc = doc;
										doc = docCol.getNextDocument(tempDoc);
										tempDoc.recycle();
										tempDoc = null;
									}
									else {
										doc.recycle();
										doc = null;
									}
								}
							} else if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6065, 0,
										"No policies with settings unid ="+ profileSetUNIDs.getValueAt(i));
							}

							ContentStore.recycleDominoObject(docCol);
						}
						ContentStore.recycleDominoObject(view);
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6073, 0,
								"PolicyBySettings view is null");
					}
				}

				Value groupAssignment = cs.getField(settingsDoc, "$GroupAssignments");
				if (!assignedPolicyFound && null != groupAssignment && groupAssignment.size() > 0) {
					View view = db.getView("$PoliciesByGroup");
					if (view != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6089, 0,
									"List of group assignments: "+ groupAssignment.toString());
						}
						
						if (null == names) {
							names = getNamesList(dbInfo.getTravelerUser(), mailServer);
						}

						if (null != names) {
							Iterator<String> namesIterator = names.iterator();
							while (!assignedPolicyFound && namesIterator.hasNext()) {
								final String tempName = namesIterator.next();
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6103, 0,
											"Check for policybygroup for " + tempName);
								}

								Vector<Object> keys = new Vector<Object>();
								keys.add(0, tempName);
								
								DocumentCollection docCol = view.getAllDocumentsByKey(keys);
								if (null != docCol && docCol.getCount() > 0) {
									Document doc = docCol.getFirstDocument();
									while (null != doc) {
										if (!assignedPolicyFound) {
											String setUNID = cs.getFieldAsString(doc,"TravelerSets");
											if (null != setUNID && setUNID.length() != 0) {
												assignedPolicyFound = true;//the first policy found with Traveler settings wins
												final String policyName = cs.getFieldAsString(doc, "FullNameEntry");
												
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util","DominoDeviceProfileAccess",METHOD_NAME,6119, 0,
															"Policy " + policyName + " assigned via group name " + tempName);
												}
											}
										}
										
										if (!assignedPolicyFound) {
											Document tempDoc = doc;
											doc = docCol.getNextDocument(tempDoc);
											tempDoc.recycle();
											tempDoc = null;
										} else {
											doc.recycle();
											doc = null;
										}	
									}
								} else if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.util","DominoDeviceProfileAccess",METHOD_NAME, 6140, 0,
											"No policies with group name =" + tempName);
								}
								
								ContentStore.recycleDominoObject(docCol);
							}		
						}
						ContentStore.recycleDominoObject(view);
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6149, 0,
								"PolicyByGroup view is null");
					}
				} 
			} else if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6155, 0,
								"Unable to open directory database " + nsfName	+ " on mail server " + serverName);
			}
		}catch (Exception err) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						6161, 0,
						"Unable to determine Domino policy status.", err);
			}
			//in the case of a failure say there is a policy so the security settings are still applied
			assignedPolicyFound = true;
        }

		return assignedPolicyFound;
	}

	/**
	 * Gets the names list of a user as resolved on the given server.
	 * @param strName the user name
	 * @param remoteServer the server used to resolve the names
	 * @return the names list, or null if none was returned
	 * @throws NotesException
	 */
	private final Collection<String> getNamesList(String strName, DominoServer remoteServer) throws NotesException
	{
	    final String    METHOD_NAME             = "getNamesList";

	    
	    Collection<String> col =  null;
	    // Resolves the names against the mail server's canonical name, while isExcluded uses this
	    // server's name.
	    col = NativeAccess.getInstance().getNamesList(strName,remoteServer.getCanonicalName());
	         
	    if (XLog.isLoggable(XLog.FINEST)){
	        XLog.zIMPLfinest("com.pelrara.sync.util",     "DominoDeviceProfileAccess",    METHOD_NAME, 
	                         6180,
	                         0, 
	                         null==col  ?  "NamesList is null" : ("NamesList contains " + col.toString()) );
	    } 
	    return col;

	}

	/**
	 * securityPending is '1' when a device password or storage card encryption is enabled, and for
	 * APPLE, WP and BB offsets also when the camera is banned; otherwise '0'. Because the map
	 * carries securityPending, setSecurityStatus treats the call as server-generated and does not
	 * re-check the profile.
	 */
	private void updatePendingCompliance(Document devProfile, String deviceId) {
		final String METHOD_NAME = "updatePendingCompliance";

	    try {
	        final String pwEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]); 
	        final String storageCardEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.StorageCardEncrypt[0]);
	        final String disableCameraEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.BanCamera[0]);
	        
	        String pendingCompliance = "0";
	        if(((this.deviceTypeOffset == DevProfileConstants.APPLE_SETTING_KEY_OFFSET) || (this.deviceTypeOffset == DevProfileConstants.WP_SETTING_KEY_OFFSET) || (this.deviceTypeOffset == DevProfileConstants.BB_SETTING_KEY_OFFSET)) && ("1".equals(pwEnabled) || "1".equals(disableCameraEnabled))){
	        	pendingCompliance = "1";
	        }else if ("1".equals(pwEnabled) || "1".equals(storageCardEnabled)){
	        	pendingCompliance = "1";
	        }
	        	
	        Map<String, String[]> propDevice = new HashMap<String, String[]>();
	        propDevice.put("securityPending", new String[] {pendingCompliance, "S"});
			setSecurityStatus(deviceId, propDevice, deviceType);
		} catch (CAException err) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6221, 0, "Unable to update securityPending. Exception: " + err);
			}
		}
	}

    /*
     * Replaces the category list in the user profile document if it
     * differs from the list sent by the device, and flags the user's
     * other push devices to fetch their configuration again.
     */
    private void setToDoCategoryList(ProfileAccessor profileAccessor, Map<String, String[]> propDevice, String deviceId) {
        // Decodes the device's category list, compares it unordered with the user profile's
        // userCategories, and when different stores it, with the empty-list marker for an empty
        // list. It then flags every other device of the user whose app list contains '3' with
        // APP_FLAG_CONFIG_GET.
        final String METHOD_NAME = "setToDoCategoryList";

		Document userDoc = null;
		boolean isChanged = false;
		String oldList = null;
		String newList = null;

		final String[] tempStrArray = propDevice.get(DevProfileConstants.DeviceToDoCategory[0]);

		if(null != tempStrArray && 0 < tempStrArray.length) {
			try {
				// Traveler user profile document of the user
				userDoc = profileAccessor.getProfileDocument("userprofile", dbInfo.getTravelerUser());

				if (null != userDoc) {
					try {
						final Vector<?> userCategoriesVectorOld = (Vector<?>) userDoc.getItemValue("userCategories");
						final Vector<String> userCategoriesVectorNew = getTextList(tempStrArray[0]);
						// the category names arrive URL encoded as UTF-8
						for (int k = 0; k < userCategoriesVectorNew.size(); k++){
								// Each category is URL-decoded as UTF-8, so 'Work%20Items' becomes
								// 'Work Items'.
								userCategoriesVectorNew.setElementAt(URLDecoder.decode(userCategoriesVectorNew.get(k), "UTF-8"), k);
						}
						if (null == userCategoriesVectorOld) {
							isChanged = true;
						} else {
							oldList = userCategoriesVectorOld.toString();

							// Same-sized lists match when each new entry removes one old entry and
							// none are left over: [A,B] and [B,A] match, [A,A] and [A,B] do not.
							if (userCategoriesVectorOld.size() == userCategoriesVectorNew.size()) {
    							for (int k = 0; k < userCategoriesVectorNew.size(); k++) {
    								final String newValue = userCategoriesVectorNew.elementAt(k);
    								if (false == userCategoriesVectorOld.remove(newValue)) {
    									isChanged = true;
    									break;
    								}
    							}

    							if (false == isChanged) { // any old value left over means the lists differ
    								isChanged = false == userCategoriesVectorOld.isEmpty();
    							}
    						} else {
    							isChanged = true;
    						}
    					}

	    				if (isChanged) {
	    					if (userCategoriesVectorNew.isEmpty()) { // an empty list is stored as a marker value
	    						userCategoriesVectorNew.add("!zxEMPTY_LISTzx!");
	    					}
	    					newList = userCategoriesVectorNew.toString();
	    					userDoc.replaceItemValue("userCategories", userCategoriesVectorNew);
	    					userDoc.save();
	    				} else {
	    					newList = "Same";
	    				}
	    			} catch (NotesException ne) {
	    				if (XLog.isLoggable(XLog.SEVERE)) {
	    					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6306, 0, "Failed replacing userCategories in Traveler calendar profile", ne);
	    				}
	    			} catch (UnsupportedEncodingException e) {
	    				if (XLog.isLoggable(XLog.WARNING)) {
	    					XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6310, 0, "Error decoding category string: " + tempStrArray[0], e);
	    				}
					}

	    			if (isChanged) {

	    				final Set<String> pushDevices = ListenerStore.getInstance().getDevices(dbInfo.getTravelerUser());

	    				if (null != pushDevices) {
	    					for (final String deviceName : pushDevices) {
	    						// The reporting device is skipped, compared without regard to
	    						// case.
	    						if (null != deviceName && false == deviceName.equalsIgnoreCase(deviceId)) {
	    							final Listener listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceName);

	    							if (null != listener) {
	    								final String appsToSync = listener.getAppsToSync();

	    								if(-1 != appsToSync.indexOf('3')) {
	        								if (XLog.isLoggable(XLog.FINEST)) {
	        									XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6334, 0, "Categories changed, so send APP_FLAG_CONFIG_GET to device " + deviceName);
	        								}

	    									updateServiceabilityFlags(deviceName, deviceType, PushConstants.APP_FLAG_CONFIG_GET);
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
			} catch (CAException e) {
				if (36 == e.getCaErrorCode()) {
    				if (XLog.isLoggable(XLog.INFO)) {
    					XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
    							6348, 0,
    							"Exception trying to update and replace the old category list (" + oldList + ") with the new list (" + newList + ")",
    							e);
    				}
				} else {
    				if (XLog.isLoggable(XLog.SEVERE)) {
    					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
    							6353, 0,
    							"Exception trying to update and replace the old category list (" + oldList + ") with the new list (" + newList + ")",
    							e);
    				}
				}
			} finally {
				ContentStore.recycleDominoObject(userDoc);
			}
		}

	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
							  6363, 0,
							  "deviceId=" + deviceId, "isChanged=" + isChanged, "oldList=" + oldList, "newList=" + newList);
        }
    }

	private void getToDoCategoryList(ProfileAccessor profileAccessor, Document deviceprofile,
			Locale userLocale) {
		final String METHODNAME = "getToDoCategoryList";
		Document userDoc = null; // Open the userprofile
		Document calendarProfileDoc = null;
		Collection<String> notesDefaultToDoCategoryList = new ArrayList<String>();
		try {
			userDoc = profileAccessor.getProfileDocument("userprofile",
					dbInfo.getTravelerUser());
			if (userDoc == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6380,
							0,
							"Error reading userprofile"
							);
				}
				return;
			}
			// Build the category list only if the userprofile has none yet
			Vector<String> userCategoriesVector = userDoc
					.getItemValue("userCategories");
			if (null == userCategoriesVector || userCategoriesVector.isEmpty()) {
				Vector<String> userPersonalCat = null;
				StringBuilder lang = null;
				// Read the device language from the device profile
				Vector<String> devProfileLang = deviceprofile
						.getItemValue(DevProfileConstants.DeviceLanguage[0]);
				if (null != devProfileLang) {
					// The first language value is used. An empty one falls back to the user
					// locale: the full locale for 'zh', such as 'zh_TW', the plain language
					// otherwise, or 'en' when there is no locale.
					lang = new StringBuilder(devProfileLang.get(0));
					// Fall back to the language of the user locale
					if (lang.length() < 1) {
						if (userLocale != null) {
							if ("zh".equalsIgnoreCase(userLocale.getLanguage()))
								lang.append(userLocale.toString());
							else
								lang.append(userLocale.getLanguage());
						} else // If the userLocale is null, then just default to English
							lang.append(Locale.US.getLanguage());
					}
				}
				// Default category names come from the Task converter of the design template,
				// translated for that language; without a converter or a language none are added.
				ConverterInfo ci = ConverterRegistry.getConverterInfo(cs.getDesignTemplateName(),
						"Task");
				if (null != ci && null != lang) {
					Map<String, String> catList = ci.getFieldValue("Categories", lang.toString()); // Translated
					// Set Notes default categories
					if (null != catList) {
						for (String value : catList.values()) {
							notesDefaultToDoCategoryList.add(value);
						}
					}
				}
				// Read Notes User's calendarprofile.userCategories
				calendarProfileDoc = profileAccessor.getProfileDocument("calendarprofile",
						null, false);
				if (null != calendarProfileDoc) {
					userPersonalCat = calendarProfileDoc
							.getItemValue("userCategories");
					if (userPersonalCat != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									METHODNAME,
									6439,
									0,
									"Read userCategories list from Notes calendar profile: "
											+ userPersonalCat.toString());
						}
						// Append the Notes default categories to the calendar profile categories
						Iterator<String> iterator = notesDefaultToDoCategoryList.iterator();
						while (iterator.hasNext()) {
							String element = iterator.next();
							if (!userPersonalCat.contains(element))
								userPersonalCat.add(element);
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									METHODNAME,
									6450,
									0,
									"Save category list to userprofile: "
											+ userPersonalCat.toString());
						}
						userDoc.replaceItemValue("userCategories", userPersonalCat);
					}
				}
				// Fail safe
				if (null == userPersonalCat || null == calendarProfileDoc) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6457,
								0,
								"Not able to access Notes calendar profile. Use Notes default category list - "
										+ notesDefaultToDoCategoryList.toString());
					}
					userDoc.replaceItemValue("userCategories",
							notesDefaultToDoCategoryList);
				}
				userDoc.save();
			}
			Vector<String> userCategoriesVectorUpdated = userDoc
					.getItemValue("userCategories");
			// URL-encode the categories and drop the empty-list placeholder
			for (int i = 0; i < userCategoriesVectorUpdated.size(); ++i) {
				final String dummy = "!zxEMPTY_LISTzx!";
				String currentList = userCategoriesVectorUpdated.elementAt(i);
				if (currentList.equals(dummy)) {
					userCategoriesVectorUpdated.removeElementAt(i);
					// The next element has moved to index i
					--i;
				} else {
					currentList = URLEncoder.encode(currentList, "UTF-8");
					userCategoriesVectorUpdated.set(i, currentList);
				}
			}
			deviceprofile.replaceItemValue(DevProfileConstants.DeviceToDoCategory[0],
					userCategoriesVectorUpdated);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						METHODNAME,
						6481,
						0,
						"Send category list to device: " + userCategoriesVectorUpdated.toString());
			}
		} catch (CAException caEx) {
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6488, 0, caEx);
				}
				return;
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6492, 0, caEx);
				}
				return;
			}
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6497, 0, ne);
			}
			return;
		} catch (UnsupportedEncodingException e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6501, 0,
						"Error encoding category string", e);
			}
		} finally {
			ContentStore.recycleDominoObject(userDoc);
			ContentStore.recycleDominoObject(calendarProfileDoc);
		}
	}

	/**
	 * Gets the Out Of Office Values for user and stores them on the deviceProfile
	 */
	private void getOutOfOfficeValues(Document deviceProfile, String userId) {
		// Copies the user's out-of-office state into the device profile. devPoooAvailable is 0
		// when the feature is off; otherwise 1 plus state, subject and body Base64-encoded from
		// UTF-8, external flag, times, indefinite flag and display hours. Display hours are
		// appended, not replaced. Errors are logged and leave whatever was already written.
		final String METHODNAME = "getOutOfOfficeValues";
		try {
			// Make sure OutOfOffice capability is enabled
			if (!Gatekeeper.OUT_OF_OFFICE.isFeatureEnabled(userId)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6516,
							0,
							"Out of office functionality is currently disabled by this server's configuration.");
				}
				deviceProfile.replaceItemValue("devPoooAvailable", 0);
				return;
			}
			String homeMailServer = null;
			String homeMailFile = null;
			if (Gatekeeper.OUT_OF_OFFICE_USE_MAIL_FILE.isFeatureEnabled()) {
				homeMailServer = dbInfo.getServer();
				homeMailFile = dbInfo.getPath();
			}
			OutOfOfficeObj oooo = new OutOfOfficeObj(dbInfo.getMailOwnerCN(), homeMailServer,
					homeMailFile);
			oooo.getOutOfOffice();
			deviceProfile.replaceItemValue("devPoooAvailable", 1);
			deviceProfile.replaceItemValue("devPoooState", oooo.getState());
			deviceProfile
					.replaceItemValue("devPoooSubject", Base64.encode(oooo.getSubject().getBytes(
							"UTF-8")));
			deviceProfile.replaceItemValue("devPoooBody",
					Base64.encode(oooo.getBody().getBytes("UTF-8")));
			deviceProfile.replaceItemValue("devPoooExternal", oooo.getExternal());
			deviceProfile.replaceItemValue("devPoooStartTime", oooo.getStartTime());
			deviceProfile.replaceItemValue("devPoooEndTime", oooo.getEndTime());
			deviceProfile.replaceItemValue("devPoooIndefinite", oooo.getIndefinite());
			deviceProfile.appendItemValue("devPoooDisplayHours", oooo.getDisplayHours());
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6546, 0, ex);
			}
		}
	}

	/**
	 * Renames a profile document by copying its fields to the new profile and deleting the old one.
	 *
	 * @param server
	 * @param databasePath
	 * @param oldProfileName
	 * @param oldProfileUser
	 * @param newProfileName
	 * @param newProfileUser
	 */
	public static void renameProfile(String server, String databasePath, String oldProfileName,
			String oldProfileUser, String newProfileName, String newProfileUser) {
		// Copies every field of the old profile into the new one, skipping $ system fields other
		// than $DPLocked, saves the new profile and permanently deletes the old one. Nothing
		// changes when either profile is null. A field that fails to copy is logged at FINER and
		// skipped.
		final String METHODNAME = "renameProfile";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6564, 0,
					"server=" + server, "databasePath=" + databasePath,
					"oldProfileName=" + oldProfileName, "oldProfileUser=" + oldProfileUser,
					"newProfileName=" + newProfileName, "newProfileUser=" + newProfileUser);
		}
		Document oldProfileDoc = null;
		Document newProfileDoc = null;
		try {
			ProfileAccessor pa = new ProfileAccessor(server, databasePath);
			oldProfileDoc = pa.getProfileDocument(oldProfileName, oldProfileUser);
			if (oldProfileDoc != null) {
				newProfileDoc = pa.getProfileDocument(newProfileName, newProfileUser);
				if (newProfileDoc != null) {
					List<Item> docItems = oldProfileDoc.getItems();
					for (Item field : docItems) {
						String fieldName = field.getName();
						try {
							// Don't replace system fields, except the lock field
							if (null != fieldName
									&& ('$' != fieldName.charAt(0) || "$DPLocked"
											.equalsIgnoreCase(fieldName))) {
								ContentStore.recycleDominoObject(newProfileDoc.replaceItemValue(
										fieldName, field));
							}
							ContentStore.recycleDominoObject(field);
						} catch (Exception loopEx) {
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner(
										"com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										METHODNAME,
										6595,
										0,
										"Error copying a field '" + fieldName
												+ "' from a profile document.", loopEx);
							}
						}
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6599,
								0,
								"Saving profile " + newProfileName + newProfileUser
										+ ", getNameOfProfile=" + newProfileDoc.getNameOfProfile()
										+ ", noteId=" + newProfileDoc.getNoteID());
					}
					newProfileDoc.save();
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6603,
								0,
								"Deleting profile " + oldProfileName + oldProfileUser
										+ ", getNameOfProfile=" + oldProfileDoc.getNameOfProfile()
										+ ", noteId=" + oldProfileDoc.getNoteID());
					}
					oldProfileDoc.removePermanently(true);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6611, 0, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(oldProfileDoc);
			ContentStore.recycleDominoObject(newProfileDoc);
		}
	}

	/**
	 * Sets a value in the User's 'userprofile' profile on the traveler server.
	 *
	 * @param name
	 * @param value
	 */
	public void setUserProfileValue(String name, Object value) {
		// Writes one item into the user's userprofile note and saves it under the user gate; an
		// invalid note or an error is only logged, so the caller learns nothing of the outcome.
		long timeStart = System.currentTimeMillis();
		final String METHODNAME = "setUserProfileValue";
		Document userProfileDoc = null;
		try {
			accessGate();
			ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(),
					dbInfo.getPath());
			userProfileDoc = profileAccessor
					.getProfileDocument("userprofile", dbInfo.getTravelerUser());
			ContentStore.addDominoObject(userProfileDoc);
			if (null == userProfileDoc || !userProfileDoc.isValid()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6648,
							0,
							"Error getting the userprofile profile (doc="
									+ userProfileDoc
									+ "), so the setting of "
									+ name
									+ " to "
									+ value
									+ " for "
									+ dbInfo
									+ " cannot be done."
					);
				}
				return;
			}
			ContentStore.recycleDominoObject(userProfileDoc.replaceItemValue(name, value));
			userProfileDoc.save();
		} catch (CAException caEx) {
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6660,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "userprofile" + " profile for " + dbInfo, caEx);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6665,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "userprofile" + " profile for " + dbInfo, caEx);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6671, 0, "Exception setting "
						+ name + " to "
						+ value + " in the " + "userprofile" + " profile for " + dbInfo, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(userProfileDoc);
			closeGate(dbInfo.getTravelerUser());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6679, 0, "name="
						+ name, "value=" + value,
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}

	/**
	 * Sets a value in the device's 'devprofile' profile on the traveler server.
	 * @param deviceName the name of the device profile
	 * @param name
	 * @param value
	 */
	public void setDeviceProfileValue(String deviceName, String name, Object value) {
		// Same as setUserProfileValue but for the named devprofile note, opened with the false
		// flag passed to getProfileDocument.
		long timeStart = System.currentTimeMillis();
		final String METHODNAME = "setDeviceProfileValue";
		Document deviceProfileDoc = null;
		try {
			accessGate();
			ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(),
					dbInfo.getPath());
			deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", deviceName, false);
			ContentStore.addDominoObject(deviceProfileDoc);
			if (null == deviceProfileDoc || !deviceProfileDoc.isValid()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6714,
							0,
							"Error getting the devprofile profile (doc="
									+ deviceProfileDoc + ") for " + deviceName
									+ ", so the setting of " + name + " to " + value + " for "
									+ dbInfo
									+ " cannot be done.");
				}
				return;
			}
			ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(name, value));
			deviceProfileDoc.save();
		} catch (CAException caEx) {
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6727,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "devprofile" + " profile for " + dbInfo, caEx);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6732,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "devprofile" + " profile for " + dbInfo, caEx);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6738, 0, "Exception setting "
						+ name + " to "
						+ value + " in the " + "devprofile" + " profile for " + dbInfo, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(deviceProfileDoc);
			closeGate(dbInfo.getTravelerUser());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6746, 0, "deviceName="
						+ deviceName, "name=" + name, "value=" + value,
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}
	

}
