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

public class DominoDeviceProfileAccess implements IESMComponentTypes {
	
	private static final String SECURITY_NONCE_KEY = "devPSecurityNonce";

	private static Properties builtinDefaults = null;
	private final ContentStore cs = new ContentStore();
	public static int adminMaxAttDefault = -1;

	private static final DeviceType DEVICE_TYPE_DEFAULT = new DeviceType(100);
	private DeviceType deviceType = DEVICE_TYPE_DEFAULT;
	private int deviceTypeOffset = -1;
	private final DominoDBInfo dbInfo;
	
	private Collection<String> namesList = null;
	private static final String EMPTY_CATEGORIES = "!zxEMPTY_LISTzx!";

	/**
	 * This map is static, so it is shared by all instances.
	 */
	private static final Map<String, ProfileGateLease> currentUsers = new HashMap<String, ProfileGateLease>();
	
	/**
	 * These values index BAN_PRINT_STRINGS, so the constants and the array order must change
	 * together.
	 */
	private static final int BAN_ENCRYPT_DEV = 0;
	private static final int BAN_PW_COMPLEX = 1;
	private static final int BAN_PW_EXPIRE = 2;
	private static final int BAN_PW_HISTORY = 3;
	private static final int BAN_CAMERA = 4;
	private static final int BAN_COMPLEX_COUNT = 5;

	private static final String[] BAN_PRINT_STRINGS = {"EncryptDevice", //$NON-NLS-1$
		"ComplexPW", //$NON-NLS-1$
		"PWExpiration", //$NON-NLS-1$
		"PWHistory", //$NON-NLS-1$
		"Camera", //$NON-NLS-1$
		"PWComplexCount"}; //$NON-NLS-1$
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
	static {
		getNTSConfigXML();
	}

	public DominoDeviceProfileAccess(DominoDBInfo dbInfo) {
		this.dbInfo = dbInfo;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "<init>", 149, 0, "userDB="+this.dbInfo);
		}
	}
	
	@SuppressWarnings("deprecation")
	public Map<String, Map<String, Object>> getAllDeviceFilters(String userId, DeviceType devType, Set<String> deviceIds, String serverName, String userDbname, ActionConstants.SyncProtocol syncProtocol, boolean accessGateSet)throws CAFException
	{
		Map<String, Map<String, Object>> allDevices = new HashMap<String, Map<String, Object>>();
		String _deviceId = null;
		Document document = null; 
		Document settingsDoc = null;
		Document userProfileDoc = null;
		Properties preferences =  null;
		boolean[] modified = {false, false, false};
		ProfileAccessor profileAccessor = null;    
		boolean pre801Server = false;
		DominoServer mailServer;
		boolean needToUpdateServiceabilityFlags = false;
		
		Map<String,Map<String,DeviceType>> updateSeviceabilityFlagMap = new Hashtable<String,Map<String,DeviceType>>();
		try {
			// When accessGateSet is false this call opens the gate itself and the finally block
			// closes it. A caller that passes true owns the gate and must close it.
			if (!accessGateSet) {
				accessGate();
			}
			profileAccessor = new ProfileAccessor(serverName, userDbname);
			pre801Server = PolicyPolling.getInstance().isPre801Server(serverName, dbInfo.getTravelerUser(), profileAccessor);
			try {
				if (!Configuration.isOutlookOnlyServer()) {
					settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
				}
			} catch (CAException caEx) {
				String msg = MsgResource.getMessage("ESM_DCA_503", serverName + "!!" + userDbname, dbInfo.getTravelerUser(), caEx);
				// For error codes 39 and 36 the failure is logged only at info level. Either way
				// the call continues with no settings document.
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
				boolean assignedPolicyFound = false;
				if (settingsDoc.hasItem("policySetCmdClear")) {
					settingsDoc.removeItem("policySetCmdClear"); 
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 243, 0, "Policy removed via tell traveler policy set clear cmd");
				} else {
					// check for an assigned policy only when the mail server is in another domain
					mailServer = new DominoServer(serverName);
					String mailServerDomain = "";
					try {
						mailServerDomain = mailServer.getDomain();
					} catch (Exception e) {								
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 257, 0, "MailServer("+serverName+") domain could not be retrieved: " + e);
					}
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 259, 0, "Traveler domain=" + DominoConfig.getServerDomain() + ", mail server domain=" + mailServerDomain);
					// An assigned policy is searched for only when the mail server's domain
					// differs from this server's domain, compared case-insensitively.
					if (!DominoConfig.getServerDomain().equalsIgnoreCase(mailServerDomain))
						assignedPolicyFound = isPolicyAssigned(serverName, settingsDoc, mailServer);
				}
				if (!assignedPolicyFound) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 272, 0, "Domino Lotus Traveler Policy no longer effective.");
					settingsDoc.removeItem(DevProfileConstants.MaxAttachSize[0]);
					settingsDoc.save();
				}
			}
			
			boolean pre801processed = false;
			// Any device whose profile cannot be read aborts the whole call. A task code of 801 is
			// rethrown as is, and every other lookup failure leaves the document null, which the
			// else branch below turns into a CAFException.
			for (String deviceId : deviceIds) {
				_deviceId = deviceId;
				
				try {
					document = profileAccessor.getProfileDocument("devprofile", deviceId);
				} catch (CAException caEx) {
					if (caEx.getCaTaskCode() == 801) {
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
					determineDeviceTypeAndOffset(userId, null, cs.getFieldAsString(document, "devPinfo"), deviceId);
					// The pre-801 policy update runs at most once per call, triggered by the first
					// device whose profile is new or at version "1".
					if (pre801Server && !pre801processed) {
						String version = cs.getFieldAsString(document, "devPver");
						boolean newDev = document.isNewNote();
						if (newDev || "1".equals(version)) {
							boolean changed = profileAccessor.updatePolicy(dbInfo.getTravelerUser());
							pre801processed = true;
							// reload the settings document after the policy update
							if (changed) {
								try {
									ContentStore.recycleDominoObject(settingsDoc);
									if (!Configuration.isOutlookOnlyServer()) {
										settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
									}
								} catch (CAException caEx) {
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
					// A new document, or one with no attachment-size item, is filled with defaults
					// and queued for the deferred serviceability update below.
					if (document.isNewNote() || !document.hasItem(DevProfileConstants.MaxAttachSize[0])) { 
						setDefaults(document, userId, deviceId, true, settingsDoc, profileAccessor, deviceIds);
						needToUpdateServiceabilityFlags = true;
						modified[0] = true;
						modified[2] = true;
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 366, 0, "Profile document is new for device="+deviceId);
						}
					}                    
					else { // doc exists, check for policy updates
						modified = policyUpdateCheck(document, settingsDoc, null, userId, deviceId, null, profileAccessor, deviceIds);
						if (modified[0] || modified[1] || modified[2]) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 375, 0, "Profile document updated (" +
									modified[0] + ", " + modified[1] + ", " + modified[2] + ") for device=" + deviceId);
							}
						}
					}
					preferences = readDocument(document);
					// Protocol order: stored preference first, then the push listener's
					// notification type (bit 8 means ActiveSync), then the incoming parameter,
					// then the device type.
					if (!preferences.containsKey("devPsyncProtocol")) { // sync protocol not set, determine it from the push listener
						Listener pushListener = ListenerStore.getInstance().getRecord(userId, deviceId);
						if (pushListener != null) {
							if ((pushListener.getNotificationType() & 8) == 8) {
								syncProtocol = ActionConstants.SyncProtocol.ACTIVESYNC;
							} else {
								syncProtocol = ActionConstants.SyncProtocol.SYNCML;
							}
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 402, 0, "Sync protocol could not be determined for device=" + deviceId + 
								", so using protocol based on push listener. It is now " + syncProtocol);
						}
						if (syncProtocol == null) {
							if (deviceType.isActiveSyncDevice()) {
								syncProtocol = ActionConstants.SyncProtocol.ACTIVESYNC;
							} else {
								syncProtocol = ActionConstants.SyncProtocol.SYNCML;
							}
						}
						preferences.put("devPsyncProtocol", syncProtocol.toString());
					}
					String devProtocol = preferences.getProperty("devPsyncProtocol");
					if (needToUpdateServiceabilityFlags) {
						Map<String,DeviceType> devEntry = new Hashtable<String,DeviceType>();
						devEntry.put(devProtocol, deviceType);   // keyed by sync protocol
						updateSeviceabilityFlagMap.put(deviceId, devEntry);
						needToUpdateServiceabilityFlags = false;
					}
					if (modified[0] || modified[1]) {
						// ActiveSync devices get 0x10 only when modified[0] and modified[2] are
						// both set. Other protocols, or any change in modified[1], get 0x01.
						if (ActionConstants.SyncProtocol.ACTIVESYNC.toString().equals(devProtocol) && (modified[0] && modified[2])) {
							updateServiceabilityFlags(deviceId, deviceType, (byte)0x10);
						}
						if (!ActionConstants.SyncProtocol.ACTIVESYNC.toString().equals(devProtocol) || modified[1]) {
							updateServiceabilityFlags(deviceId, deviceType, (byte)0x01);
						}
					}
					try {
						userProfileDoc = profileAccessor.getProfileDocument("userprofile", dbInfo.getTravelerUser());
						com.pelrara.sync.dca.access.ContentStore.addDominoObject(userProfileDoc);
						if (null != userProfileDoc && userProfileDoc.isValid()) {
							// "-1" stands in when the user profile has no anchor item. A failed
							// user profile lookup is logged, and the device is still added to the
							// result.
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
					addToMap(preferences, allDevices, deviceId);   
					ContentStore.recycleDominoObject(document);
				} else {
					throw new CAFException("getPreferences found invalid device profile for user " + dbInfo.getTravelerUser() + " and deviceid " + deviceId + " Document=" + document);
				}
			}
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAllDeviceFilters", 491, 0, ne);
			// The message names the last device the loop reached, which is not always the one that
			// failed.
			throw new CAFException("getPreferences found invalid device profile for user " + dbInfo.getTravelerUser() + " and deviceid " +_deviceId + " Document=" + document);
		} finally {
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
						// Each device entry holds exactly one protocol key, so only the first key
						// is used.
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
	 * If no listener exists, the push server is asked to create one and the store is queried
	 * again. If there is no push server or still no listener, nothing is sent.
	 */
	public void updateServiceabilityFlags(String deviceId, DeviceType devType, byte flags) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateServiceabilityFlags", 542, 0, deviceId, flags);
		Listener listener = null;
		listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
		if (null == listener) {
			PushServer pushServer = PushServer.getInstance();
			if (pushServer != null) {
				pushServer.ensureListenerExists(dbInfo.getTravelerUser(), deviceId, null != devType ? devType : new DeviceType(null, null, null, deviceId, null, 0));
				listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
			}
		}
		if (null != listener) {
			byte[] b = new byte[2];
			// The first byte is always 0x20, and the caller's flags go in the second byte.
			b[0] = (byte) 0x20;
			b[1] = flags;
			PushServer.getInstance().updateFlags(listener, ChangeFlags.fromByteArray(b), true, true, false);
		}
	}

	/**
	 * Copies the properties into a plain map keyed by device id. Null preferences leave the device
	 * out of the result.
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
		return appsToSyncAsCount(getTextList(apps));
	}

	/**
	 * Sums 2^n for each entry n in the range 1 to 5. For example, ["1","3"] gives 2 + 8 = 10.
	 * Entries that do not parse are skipped, and an empty list gives 0.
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
	 * Inverse of appsToSyncAsCount, walking from app 5 (32) down to app 1 (2). For example, 10
	 * takes app 3 (8) and then app 1 (2), giving "1:3". Bit value 1 never maps to an app.
	 */
	public static String getAppsToSyncFromCount(int count) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getAppsToSyncFromCount", 638, 0, count);
		}
		StringBuilder appList = new StringBuilder();
		int appInt = 32;
		for (int app = 5; app > 0; app--) {
			if (count >= appInt) {
				if (0 == appList.length()) {
					appList = appList.append(String.valueOf(app));
				} else {
					// Later apps are smaller numbers, so each is put in front to keep the list
					// ascending.
					appList = appList.insert(0, app + ":");
				}
				count -= appInt;
			}
			appInt /= 2;
		}
		return appList.toString();
	}
	

}
