package com.pelrara.sync.util;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.logging.XLog;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

public class DominoDeviceProfileAccess implements IESMComponentTypes {
	private static Properties builtinDefaults = null;
	public static int adminMaxAttDefault = -1;

	private static final DeviceType DEVICE_TYPE_DEFAULT = new DeviceType(100);

	private DeviceType deviceType = DEVICE_TYPE_DEFAULT;

	private int deviceTypeOffset = -1;

	private final DominoDBInfo dbInfo;


	private static final Map<String, ProfileGateLease> currentUsers = new HashMap<String, ProfileGateLease>();

	/**
	 * Obtain the mail addresses of the user.
	 * The canonical address comes first and the internet address last.
	 *
	 * @param dbinfo2
	 * @return
	 */
	private Vector<String> getMailAliases(DominoDBInfo dbinfo2) {
		// The set removes duplicates, so an address also listed as a short or full name appears
		// only once; the order of the middle entries is not fixed.
		Collection<String> aliases = new HashSet<String>();

		String inetAddress = dbinfo2.getMailOwnerInternetAddress();
		if (StringUtil.isValid(inetAddress))
			aliases.add(inetAddress);

		String cnAddress = dbinfo2.getTravelerUser();
		if (StringUtil.isValid(cnAddress)) {
			// Normalized before it is added, so the later remove and re-insert use the same form.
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

		// Canonical address first and internet address last, as the method comment promises.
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
		Vector<String> providerIds = new Vector<String>();

		/*
		 * Google specific values
		 */
		if(Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId)) {
			// Gatekeeper checks depend on the user, while Configuration checks apply to every
			// user; ids are returned in the order checked.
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
		final String methodName = "getNTSConfigXML";
		try {
			Properties tempProp = getBaseDevpPropertiesFromConfiguration();
			// Rebuilt only when there are no defaults yet or configuration returned entries, so an
			// empty configuration keeps the earlier defaults.
			if ((builtinDefaults == null) || (builtinDefaults.size() == 0)
					|| ((tempProp != null) && (tempProp.size() > 0))) {
				builtinDefaults = DevProfileConstants.convertProp(tempProp);
				//set up defaults for the computed keys not yet present
				for (int policy = 0; policy < DevProfileConstants.POLICYTABLELENGTH; policy++) {
					for (int keyIdx = 0; keyIdx < DevProfileConstants.EnablePW_Keys.length; keyIdx++) {
						String key = DevProfileConstants.getXMLKeyByDeviceType(keyIdx, policy);
						if (!builtinDefaults.containsKey(key)) {
							// Computed keys missing from configuration get the policy's default
							// value, except the peak and off-peak schedules, which copy
							// devpAutoSync when it is present.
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
					// If the value is not numeric, the configured size is used instead; when that
					// also fails to parse, the exception reaches the outer catch and the defaults
					// are reset to empty.
					adminMaxAttDefault = Integer.parseInt(adminMaxAttDefaultStr);
				} catch (NumberFormatException ex) {
					// An empty configured size leaves adminMaxAttDefault at its previous value, -1
					// until a parse first succeeds.
					if (!"".equals(Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString())) {
						adminMaxAttDefault = Integer.parseInt(Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString());
					}
				}
				// StreamingAttachSize is not kept in the defaults
				builtinDefaults.remove(DevProfileConstants.StreamingAttachSize[0]);
			}
		} catch (MissingResourceException miss) {
			// On any failure the defaults become empty rather than null, so later lookups still
			// have a Properties to read.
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
		Properties props = new Properties();

		for (Configuration cfg : Configuration.getEnumSet("NTS_DEVP_.*")) {
			String name = cfg.getPropName();
			// A Configuration without a property name cannot be keyed into Properties and is
			// skipped with a warning.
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
		if (null != lockedFields) {
			// One pass in table order, so a field locked by an earlier row can trigger a later
			// row, but not an earlier one.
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
		if (null != applications) {
			boolean emailFound = false;
			boolean calendarFound = false;
			boolean taskFound = false;
			// walk the enabled list
			for (int i = 0; i < applications.size(); i++) {
				// Entries must be numeric; anything else throws NumberFormatException out of this
				// method.
				if (Integer.parseInt(applications.get(i)) == 1) {
					emailFound = true;
				} else if (Integer.parseInt(applications.get(i)) == 2) {
					calendarFound = true;
				} else if (Integer.parseInt(applications.get(i)) == 3) {
					taskFound = true;
				}
			}
			// Only Windows Mobile and Symbian have paired applications, and at most one entry is
			// added.
			if (deviceType.isWMDevice()) {
				if (emailFound && !calendarFound) {
					// email is set but calendar is not
					// add calendar to the application list
					applications.add(String.valueOf(2));
				} else if (!(emailFound) && calendarFound) {
					// calendar is set but not email
					// add email to the application list
					applications.add(String.valueOf(1));
				}
			} else if (deviceType.isSymbianDevice()) {
				if (calendarFound && !taskFound) {
					// add tasks to the list
					applications.add(String.valueOf(3));
				} else if (!calendarFound && taskFound) {
					// add calendar to the list
					applications.add(String.valueOf(2));
				}
			}
		}
	}

	/*
	 * Fixup the application setting, adding the applications the device type
	 * requires.
	 */
	private void fixupAppls(Properties activeSettings) {
		if (activeSettings.containsKey(DevProfileConstants.ApplsToSync[0])) {
			String applsValue = activeSettings.getProperty(DevProfileConstants.ApplsToSync[0]);
			// An empty application list is left untouched.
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
		int MAXVALUE = 99999;
		int MINVALUE = 0;
		String rc = policyValue;
		// For example "123456" becomes "99999", "-3" and "abc" become "0", and "12.5" is returned
		// unchanged because it is in range.
		if ((null != policyValue) && (0 < policyValue.length())) {
			try {
				Double settingsValue = Double.valueOf(policyValue);
				if (settingsValue > MAXVALUE) {
					rc = Integer.toString(MAXVALUE);
				} else if (settingsValue < 0) {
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
		final String methodName = "determineDeviceTypeAndOffset";
		DeviceType devType = null;
		try {
			devType = UserCacheManager.getInstance().getDeviceTypeCached(userId, -1L, deviceID);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", methodName, 5175, 0, "Unable to get the DeviceType from the DB", e);
		}
		// Falls back to deriving the type from the description, user agent and device ID when the
		// cached lookup fails or is unrecognized.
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
			deviceType = devType;
		}
		if ((null == deviceType) || (0 == deviceType.getGenericDeviceType())) {
			deviceType = DEVICE_TYPE_DEFAULT;
		}
		// The checks run in this order and the first match wins; the offset selects the
		// per-device-type column of the policy tables, with 2 for everything else.
		if (deviceType.isWMDevice()) {
			deviceTypeOffset = 0;
		} else if (deviceType.isSymbianDevice()) {
			deviceTypeOffset = 1;
		} else if (deviceType.isAndroidSyncMLDevice()) {
			deviceTypeOffset = 3;
		} else if (deviceType.isWindowsActiveSyncDevice()) {
			deviceTypeOffset = 4;
		} else if (deviceType.isBBDevice()) {
			deviceTypeOffset = 5;
		} else if (deviceType.isAppleSyncMLDevice()) {
			deviceTypeOffset = 6;
		} else {
			deviceTypeOffset = 2;
		}
	}

	/**
	 * based on pre-set tables and values, filter contents of activeSettings so only
	 * fields we want to be stored with the user profile (security) are stored.
	 */
	private void updatePolicySettings(Properties activeSettings, String deviceId, boolean android10Security) {
		final String methodName = "updatePolicySettings";
		Iterator<String> securityIterator = DevProfileConstants.alwaysLocked.iterator();
		Properties securitySettings = new Properties();
		String key = null;
		String deviceSpecificKey = null;
		while (securityIterator.hasNext()) {
			key = securityIterator.next();
			deviceSpecificKey = DevProfileConstants.deviceSpecificKey(key, deviceTypeOffset);
			// An empty device-specific key means the locked field has no value for this device
			// type.
			if ("".equals(deviceSpecificKey)) {
				continue;
			}
			String fieldV = null;
			if (activeSettings.containsKey(deviceSpecificKey)) {
				fieldV = activeSettings.getProperty(deviceSpecificKey);
				if (null != fieldV) {
					// Stored under the generic key, not the device-specific one it was read from.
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
			// The Android 10 strength overwrites the legacy password strength only when it is
			// present and non-empty.
			if (android10Security) {
				// Map the Android 10 password strength type to the "legacy" password strength
				String android10pwType = securitySettings.getProperty(DevProfileConstants.PwAndroid10Strength[0]);
				if (null != android10pwType && !android10pwType.isEmpty()) {
					securitySettings.setProperty(DevProfileConstants.PasswordStrength[0], android10pwType);
				}
			}
			// The database is written only when at least one locked field was found.
			UpdateTravelerDB.getInstance().updatePolicySettings(dbInfo.getTravelerUser(), deviceId, securitySettings);
		}
	}

	/**
	 * access to profile properties with locking
	 */
	public void accessGate() {
		final String methodName = "accessGate";
		try {
			int sleepCount = 0;
			// Polls up to 50 times at 200 ms, roughly 10 seconds, then opens the gate by force so
			// two threads can hold the same user's lease at once.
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
	 * Gates are per user across all instances because the lease map is static; the same thread may
	 * re-enter and only raises the lease count, while another thread is refused unless force is
	 * set.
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
	 * Every successful accessGate must be paired with one call here; the entry is dropped only
	 * when the count falls below 1, and a user with no lease makes the get return null and the
	 * call throw.
	 */
	public static void closeGate(String userCN) {
		synchronized (currentUsers) {
			ProfileGateLease lease = currentUsers.get(userCN);
			if (lease.decrementLease() < 1) {
				currentUsers.remove(userCN);
			}
		}
	}
}
