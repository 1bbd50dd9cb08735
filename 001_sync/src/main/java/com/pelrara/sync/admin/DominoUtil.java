package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.db.SecurityDeviceRecordsResultSet;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.SaaSTravelerServersMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;

/**
 * Helpers of the admin side (REST API, admin DAOs, the admin database updaters): Domino user name
 * forms, UTC times of the DEVICE table, the SaaS lookups of a user, and the device security
 * values derived from a device record (access status, wipe options, wipe status, policy
 * compliance and the rows of the device security detail).
 * <p>
 * The derived security values use these codes:
 * <ul>
 * <li>access status: {@link #ACCESS_ALLOWED}, {@link #ACCESS_DENIED}, {@link #ACCESS_PROHIBITED};</li>
 * <li>wipe options: the REST wipe action codes ({@link #WIPE_OPTION_DEVICE},
 * {@link #WIPE_OPTION_STORAGE_CARD}, {@link #WIPE_OPTION_APPLICATIONS}) joined by ",";</li>
 * <li>wipe status: {@link #WIPE_STATUS_REQUESTED}, {@link #WIPE_STATUS_COMPLETED},
 * {@link #WIPE_STATUS_FAILED}, {@link #WIPE_STATUS_NONE};</li>
 * <li>policy compliance and the compliance slot of the security detail rows: the compliance codes
 * of {@link DeviceProfileCmds} (1 compliant, -1 compliant but limited, 0 not compliant, -2 unknown,
 * -3 not supported, -4 pending, -5 banned), which are also the codes the devices report in the
 * devC* values.</li>
 * </ul>
 */
@SuppressWarnings("nls")
public final class DominoUtil {

	/** The device may sync. */
	public static final String ACCESS_ALLOWED = "0";
	/** An administrator request (deny access or wipe) is in force for the device. */
	public static final String ACCESS_DENIED = "1";
	/** The device is blocked by the policy that bans unsecure devices. */
	public static final String ACCESS_PROHIBITED = "2";

	/** Wipe option codes, as the REST wipe action takes them. */
	public static final String WIPE_OPTION_DEVICE = "0";
	/**
	 * Option codes follow the REST order 0, 1, 2, while the flag bits below are 0x1, 0x4, 0x2. So
	 * storage card is option 1 but flag 0x4.
	 */
	public static final String WIPE_OPTION_STORAGE_CARD = "1";
	public static final String WIPE_OPTION_APPLICATIONS = "2";

	/** A wipe was requested and the device has not confirmed it yet. */
	public static final String WIPE_STATUS_REQUESTED = "1";
	/** The device confirmed the wipe. */
	public static final String WIPE_STATUS_COMPLETED = "2";
	/** The device reported a failure, or it cannot wipe at all. */
	public static final String WIPE_STATUS_FAILED = "4";
	/** No wipe is requested. */
	public static final String WIPE_STATUS_NONE = "8";

	/**
	 * Security record flags (appFlags), as the security command and the web pages set them.
	 */
	private static final int FLAG_WIPE_DEVICE = 0x1;
	private static final int FLAG_WIPE_APPLICATIONS = 0x2;
	private static final int FLAG_WIPE_STORAGE_CARD = 0x4;
	private static final int FLAG_DENY_ACCESS = 0x8;
	/**
	 * FLAGS_WIPE is 0x7. A deny access request alone (0x8) lies outside it, which is what makes
	 * getWipeStatus and getWipeStatusForDetails differ.
	 */
	private static final int FLAGS_WIPE = FLAG_WIPE_DEVICE | FLAG_WIPE_APPLICATIONS | FLAG_WIPE_STORAGE_CARD;

	/**
	 * ActiveSync protocol versions (asLimited) that cannot enforce some settings, see
	 * DominoDeviceProfileAccess.checkASCompliance: 2.5 cannot enforce device encryption, complex
	 * passwords, expiration, history, the complex character count and the camera ban; 12.0 cannot
	 * enforce device encryption, the complex character count and the camera ban.
	 */
	private static final String AS_VERSION_25 = "25";
	/**
	 * Gives the string "120". asLimited is compared with String.equals, so "12.0" or "0120" would
	 * not match.
	 */
	private static final String AS_VERSION_120 = Integer.toString(0x78);

	/** Shown in the third slot of a security detail row that has no device value. */
	private static final String NO_VALUE = "-";

	private DominoUtil() {
	}

	// ------------------------------------------------------------------------------------------
	// User and server names
	// ------------------------------------------------------------------------------------------

	/**
	 * Abbreviated form of a Domino user name ("CN=Jane Doe/OU=Sales/O=Acme" gives
	 * "Jane Doe/Sales/Acme"), as Domino forms it. Null and "" are returned as given.
	 */
	public static String getAbbreviatedUserName(String userName) throws NotesException {
		if (null == userName || userName.isEmpty()) {
			return userName;
		}
		Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(userName);
		try {
			// Name holds a native Notes handle; recycle in finally frees it even when
			// getAbbreviated throws.
			return name.getAbbreviated();
		} finally {
			name.recycle();
		}
	}

	/**
	 * Canonical form of a Domino user name ("Jane Doe/Sales/Acme" gives
	 * "CN=Jane Doe/OU=Sales/O=Acme"), as the user tables store it. A flat name or a part of a name
	 * (as in a search) stays as it is. Null and "" are returned as given.
	 */
	public static String getCanonicalizedUserName(String userName) throws NotesException {
		if (null == userName || userName.isEmpty()) {
			return userName;
		}
		Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(userName);
		try {
			// Recycled for the same reason as in getAbbreviatedUserName.
			return name.getCanonical();
		} finally {
			name.recycle();
		}
	}

	/**
	 * Abbreviated form of a hierarchical (server) name without a Notes session: the component
	 * labels of a canonical name are dropped ("CN=srv1/O=Acme" gives "srv1/Acme"). A name that is
	 * not canonical, null and "" are returned as given.
	 */
	public static String getAbbreviatedName(String canonicalName) {
		// The test ignores case, so "cn=srv1/o=Acme" is abbreviated too. "srv1/Acme" or "O=Acme"
		// alone come back unchanged.
		if (null == canonicalName || !canonicalName.regionMatches(true, 0, "CN=", 0, 3)) {
			return canonicalName;
		}
		StringBuilder abbreviated = new StringBuilder(canonicalName.length());
		// Example: "CN=srv1/OU=Dev/O=Acme" gives "srv1/Dev/Acme". A component whose '=' comes
		// after index 2, such as "Mail=x", is kept whole.
		for (String component : canonicalName.split("/")) {
			if (abbreviated.length() > 0) {
				abbreviated.append('/');
			}
			int equals = component.indexOf('=');
			// Only a short label (CN, OU, O, C) before the '=' is a component label.
			if (equals > 0 && equals <= 2) {
				abbreviated.append(component.substring(equals + 1));
			} else {
				abbreviated.append(component);
			}
		}
		return abbreviated.toString();
	}

	/**
	 * Brings a user name given to the REST API (short name, abbreviated or canonical name, internet
	 * address) into the form the user and device records are kept under, by looking the user up.
	 * If the lookup fails, the canonical form of the given name is returned, or "" when
	 * mustResolve is set, so that the caller reports the user as missing. Null and "" are returned
	 * as given.
	 * @throws UsersDaoException (code 500) when the name cannot be brought into canonical form
	 */
	public static String getDominoUsername(String userName, boolean mustResolve) throws UsersDaoException {
		if (null == userName || userName.isEmpty()) {
			return userName;
		}
		DominoDBInfo dbInfo = new DominoDBInfo();
		int rc = Dispatch.getNativeAccess().lookupUser(userName, null, dbInfo, true, false, true, "UtilDominoUsername");
		// A return code of 0 is not enough on its own: the Traveler user name must also be filled,
		// else the fallbacks below apply.
		if (0 == rc && null != dbInfo.getTravelerUser() && !dbInfo.getTravelerUser().isEmpty()) {
			return dbInfo.getTravelerUser();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoUtil", "getDominoUsername", 174, 0,
					"Lookup of " + userName + " returned " + rc);
		}
		// With mustResolve the canonical fallback is skipped, so an unknown name is never returned
		// in a form that looks resolved.
		if (mustResolve) {
			return "";
		}
		try {
			// A flat name such as "jdoe" comes back unchanged here.
			return getCanonicalizedUserName(userName);
		} catch (NotesException e) {
			UsersDaoException ude = new UsersDaoException("Error processing Notes formula for user " + userName, e);
			ude.setErrCode(500);
			throw ude;
		}
	}

	/**
	 * Looks the user up in the directory (through the user cache).
	 * @param customerId the SaaS customer id to look in, or null
	 * @param statLookupOriginator who asks, for the lookup statistics
	 * @return 0 when the user was found, otherwise the lookup error code
	 */
	public static int lookupUser(String userName, String customerId, String statLookupOriginator) {
		// The DominoDBInfo is filled and dropped; only the return code reaches the caller.
		return Dispatch.getNativeAccess().lookupUser(userName, customerId, new DominoDBInfo(), true, false, true,
				statLookupOriginator);
	}

	// ------------------------------------------------------------------------------------------
	// Times
	// ------------------------------------------------------------------------------------------

	/**
	 * Milliseconds since the epoch of a DEVICE table time. The time columns of that table hold
	 * UTC and are read with a UTC calendar, so the Timestamp already stands for the right instant.
	 */
	public static long getUTCEpochTime(Timestamp timestamp) {
		// No zone shift is applied. A null timestamp throws NullPointerException, so
		// convertDeviceSecurityRowToDBDetail checks for null first.
		return timestamp.getTime();
	}

	/**
	 * The UTC date and time of an instant as "yyyy-MM-dd HH:mm:ss.SSS", the form
	 * Timestamp.valueOf and the SQL time literals take. The DEVICE table stores its times this way.
	 */
	public static String getUTCDateTime(long epochMillis) {
		// A new format is made per call because SimpleDateFormat instances must not be shared
		// between threads. Example: 0 gives "1970-01-01 00:00:00.000" whatever the server zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(epochMillis));
	}

	// ------------------------------------------------------------------------------------------
	// SaaS
	// ------------------------------------------------------------------------------------------

	/**
	 * The SaaS customer (organization) id of a user, or null when the user cannot be looked up.
	 */
	public static String getSAASCustomerId(String userName) {
		DominoDBInfo dbInfo = new DominoDBInfo();
		// Null comes back both when the lookup fails and when the record has no customer id.
		if (0 != Dispatch.getNativeAccess().lookupUser(userName, null, dbInfo, true, false, true, "UtilSaaSCustomerId")) {
			return null;
		}
		return dbInfo.getSaaSCustomerId();
	}

	/**
	 * The SaaS customer id of a user looked up within the given organization, or "" when the
	 * user is not found there. Callers compare the result with the organization of the
	 * administrator.
	 */
	public static String getSAASCustomerId(String userName, String organizationId) {
		DominoDBInfo dbInfo = new DominoDBInfo();
		if (0 != Dispatch.getNativeAccess().lookupUser(userName, organizationId, dbInfo, true, false, true,
				"UtilSaaSCustomerId")) {
			// "" rather than null, so callers can call equals on the result without a null check.
			return "";
		}
		String customerId = dbInfo.getSaaSCustomerId();
		return (null == customerId) ? "" : customerId;
	}

	/**
	 * The key (in SaaSTravelerServersMap) of the server that holds a user of the given
	 * organization, for forwarding a REST request to it.
	 */
	public static String getSAASServer(String userName, String organizationId) throws UsersDaoException {
		return getSAASServer(userName, organizationId, false);
	}

	/**
	 * The key (in SaaSTravelerServersMap) of the server that holds a user of the given
	 * organization. The user must belong to the organization, and the server is the one the
	 * "show" command reports for the user. For a delete a user that can no longer be found is
	 * handled on this server, as the records to delete are in the shared database.
	 * @throws UsersDaoException with code 2 when the user is not found (in the organization), or
	 *             500 when the lookup fails
	 */
	public static String getSAASServer(String userName, String organizationId, boolean isForDelete)
			throws UsersDaoException {
		// A null organization id, or a user outside the organization (customer id ""), leaves
		// server null. That ends in the delete fallback or error code 2 below.
		boolean inOrganization = null != organizationId && organizationId.equals(getSAASCustomerId(userName, organizationId));
		String server = null;
		if (inOrganization) {
			try {
				server = ScnDaoImplUtil.getSAASServerFromTellCommand(userName);
			} catch (NotesException e) {
				UsersDaoException ude = new UsersDaoException("Lookup of the server of user " + userName + " failed", e);
				ude.setErrCode(500);
				throw ude;
			}
		}
		if (null == server || server.trim().isEmpty()) {
			if (isForDelete) {
				// The local server name is returned without checking SaaSTravelerServersMap.
				return DominoConfig.getServerCanonicalName();
			}
			UsersDaoException ude = new UsersDaoException("Lookup failed. user " + userName + " not found");
			ude.setErrCode(2);
			throw ude;
		}
		// Trimmed before the map lookups, which match keys exactly.
		server = server.trim();
		// The show command prints the abbreviated name, while standalone servers are kept under
		// their canonical name; pool names are kept as they are.
		if (null == SaaSTravelerServersMap.getInstance().get(server)) {
			// If neither form is a key, the trimmed name is returned as the command printed it.
			try {
				String canonical = getCanonicalizedUserName(server);
				if (null != SaaSTravelerServersMap.getInstance().get(canonical)) {
					server = canonical;
				}
			} catch (NotesException e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoUtil", "getSAASServer", 300, 0,
							"Server name " + server + " could not be canonicalized", e);
				}
			}
		}
		return server;
	}

	// ------------------------------------------------------------------------------------------
	// Android
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether an Android client (type and version parts of the device description) is at build
	 * level 11.0.10 or higher, the level that takes the Android 10 password settings. The rule is
	 * the one of UpdateTravelerDB.isAndroid10SecurityLevel.
	 */
	public static boolean isAndroid10SecurityLevel(String deviceType, String clientVersion) {
		if (null == deviceType || !deviceType.contains("Android") || null == clientVersion) {
			return false;
		}
		// Examples: "11.0.10", "11.1.0" and "12.0.1" give true, and "11.0.9" gives false. "12.0"
		// gives false since it has fewer than three parts. Parts after the third are ignored.
		String[] version = clientVersion.split("\\.");
		if (version.length < 3) {
			return false;
		}
		try {
			int major = Integer.parseInt(version[0]);
			if (major != 11) {
				return major > 11;
			}
			// A minor level above 0 is enough on its own; the build part is checked only for
			// 11.0.x.
			return Integer.parseInt(version[1]) > 0 || Integer.parseInt(version[2]) >= 10;
		} catch (NumberFormatException e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "DominoUtil", "isAndroid10SecurityLevel", 332, 0,
						"Invalid build level (" + clientVersion + ")");
			}
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Device records
	// ------------------------------------------------------------------------------------------

	/**
	 * Maps the REST names of the four derived security columns to the items they are stored in on
	 * the NSF device documents; any other key is returned as given.
	 */
	public static String findMappedKeyForFourSecurityCol(String key) {
		// "access_status" maps to itself but is listed so that all four keys are handled here.
		if ("access_status".equals(key)) {
			return "access_status";
		} else if ("wipe_request_status".equals(key)) {
			return "wipe_status";
		} else if ("device_wipe_options".equals(key)) {
			return "wipe_options";
		} else if ("policy_compliance".equals(key)) {
			return "security_policy";
		}
		return key;
	}

	/**
	 * Reads a device document of LotusTraveler.nsf. The device values are always read;
	 * withSecurity adds the approval, wipe, flag and compliance values, withPolicyDetails the policy
	 * settings and the device reported values shown in the security detail. Times become
	 * milliseconds since the epoch (strings for the security values). The user name is returned
	 * abbreviated, as the API shows it.
	 * @throws DeviceDaoException (code 500) when the document has no user name or cannot be read
	 */
	public static DeviceDBDetails convertDocToDBDetail(Document doc, boolean withSecurity, boolean withPolicyDetails)
			throws DeviceDaoException {
		DeviceDBDetails details = new DeviceDBDetails();
		try {
			String username = doc.getItemValueString("username");
			// Checked first, so a document without a user name fails before any other item is
			// read.
			if (null == username || username.isEmpty()) {
				DeviceDaoException dde = new DeviceDaoException("Error converting doc to device for null or empty user");
				dde.setErrCode(500);
				throw dde;
			}
			details.setUsername(getAbbreviatedUserName(username));
			details.setDeviceid(itemString(doc, "deviceid"));
			details.setAccount_id(itemString(doc, "accountID"));
			details.setDevice_level(itemString(doc, "device_level"));
			details.setDevice_provider(itemString(doc, "device_provider"));
			details.setDevice_type(itemString(doc, "device_type"));
			details.setnotificationType(itemString(doc, "notificationType"));
			details.setEmail(itemString(doc, "email_internet"));
			details.setlastSyncTime(itemTime(doc, "lastSyncTime"));
			details.setRegistration_time(itemTime(doc, "registration_time"));
			details.setMod_time(itemTime(doc, "mod_time"));
			// A document without the item counts as state 0.
			details.setDeletion_state(doc.hasItem("deletion_state") ? doc.getItemValueInteger("deletion_state") : 0);

			// Without withSecurity the security fields stay unset. The derived security methods
			// below call isEmpty on asLimited, devCpwEnable and devPpwEnable, so they need details
			// read with security.
			if (withSecurity) {
				details.setApprovalFlag(itemString(doc, "approvalFlag"));
				details.setApproverID(itemString(doc, "approverID"));
				details.setApprovalDate(itemTimeString(doc, "approvalDate"));
				details.setWiperequested(itemTimeString(doc, "wipeRequested"));
				details.setWipeconfirmed(itemTimeString(doc, "wipeConfirmed"));
				details.setSmsaddress(itemString(doc, "smsAddress"));
				details.setWipesupported(itemString(doc, "wipeSupported"));
				details.setAutoAppWipe(itemString(doc, "autoAppWipe"));
				details.setBanned(itemString(doc, "banned"));
				details.setAppflags(itemString(doc, "appFlags"));
				details.setAppflagsfailed(itemString(doc, "appFlagsFailed"));
				details.setFailedreasoncode(itemString(doc, "failedReasonCode"));
				// what the policy compliance is worked out from
				details.setDevppwenable(itemString(doc, DevProfileConstants.EnableDevPassword[0]));
				details.setDevpscencrypt(itemString(doc, DevProfileConstants.StorageCardEncrypt[0]));
				details.setDevPbanCamera(itemString(doc, DevProfileConstants.BanCamera[0]));
				details.setDevPencryption(itemString(doc, DevProfileConstants.EncryptOtherDevice[0]));
				details.setDevPExternalDomain(itemString(doc, DevProfileConstants.ExtDomain[0]));
				details.setDevcpwenable(itemString(doc, "devCpwEnable"));
				details.setDevcscencrypt(itemString(doc, "devCSCEncrypt"));
				details.setDevcerrcode(itemString(doc, "devCerrCode"));
				details.setDevcpwstren(itemString(doc, "devCpwStren"));
				details.setDevcinactivity(itemString(doc, "devCinactivity"));
				details.setDevcwipelocal(itemString(doc, "devCwipeLocal"));
				details.setDevCencryption(itemString(doc, "devCencryption"));
				details.setDevCdeviceEncrypted(itemString(doc, "devCdeviceEncrypted"));
				details.setDevCdeviceEncryptionSupport(itemString(doc, "devCdeviceEncryptionSupport"));
				details.setSecuritypending(itemString(doc, "securityPending"));
				details.setSecpolicylevel(itemString(doc, "secPolicyLevel"));
				details.setAslimited(itemString(doc, "asLimited"));
				details.setExtEmailSupported(itemString(doc, "extEmailSupported"));
			}

			// The devC*V values read here feed the value slot of the security detail rows.
			if (withPolicyDetails) {
				details.setDevpinactivity(itemString(doc, DevProfileConstants.MaxInactivityTimeout[0]));
				details.setDevppwlen(itemString(doc, DevProfileConstants.PasswordLength[0]));
				details.setDevppwtype(itemString(doc, DevProfileConstants.PasswordStrength[0]));
				details.setDevppwreqalphanumeric(itemString(doc, DevProfileConstants.PWUseAlphanumeric[0]));
				details.setDevppwmaxrepeatedchar(itemString(doc, DevProfileConstants.PWMaxRepeatChar[0]));
				details.setDevppwconsecnum(itemString(doc, DevProfileConstants.PWConsecNumbers[0]));
				details.setDevppwrequpperlower(itemString(doc, DevProfileConstants.PWUseUpperLower[0]));
				details.setDevPpwComplex(itemString(doc, DevProfileConstants.PWComplex[0]));
				details.setDevPpwComplexNum(itemString(doc, DevProfileConstants.PWComplexCount[0]));
				details.setDevppwexpiration(itemString(doc, DevProfileConstants.PWExpireDays[0]));
				details.setDevppwhistory(itemString(doc, DevProfileConstants.PWHistory[0]));
				details.setDevPapplEncryption(itemString(doc, DevProfileConstants.EncryptDevice[0]));
				details.setDevpwipeenable(itemString(doc, DevProfileConstants.EnableLocalWipe[0]));
				details.setDevpwipelocal(itemString(doc, DevProfileConstants.LocalWipePwCount[0]));
				details.setDevpbanunsecure(itemString(doc, DevProfileConstants.BanUnsecure[0]));
				details.setDevPdisableCopyToClipboard(itemString(doc, DevProfileConstants.CopyToClipboard[0]));
				details.setDevPdisableExportAttachments(itemString(doc, DevProfileConstants.ExportAttachments[0]));
				details.setDevPdisableLocalPwStorage(itemString(doc, DevProfileConstants.PwLocalStore[0]));
				details.setDevPAppLevelPw(itemString(doc, DevProfileConstants.ApplLevelPW[0]));
				details.setDevPAppLevelPwTimeout(itemString(doc, DevProfileConstants.ApplLevelPWTO[0]));
				details.setDevPappLevelPwWipeEnable(itemString(doc, DevProfileConstants.ApplWipe[0]));
				details.setDevPappLevelPwWipeCount(itemString(doc, DevProfileConstants.ApplWipeCount[0]));
				details.setDevPAppLevelPwType(itemString(doc, DevProfileConstants.ApplLevelPasswordStrength[0]));
				details.setDevPAppLevelPwLen(itemString(doc, DevProfileConstants.ApplLevelPasswordLength[0]));
				details.setDevPAppLevelPwExpiration(itemString(doc, DevProfileConstants.ApplLevelPWExpireDays[0]));
				details.setDevPAppLevelPwHistory(itemString(doc, DevProfileConstants.ApplLevelPWHistory[0]));
				details.setApplLevelPwSupport(itemString(doc, DevProfileConstants.ApplPwSupported[0]));
				details.setDevCBanCameraSupport(itemString(doc, DevProfileConstants.BanCameraSupported[0]));
				details.setDevcpwstrenv(itemString(doc, "devCpwStrenV"));
				details.setDevcinactivityv(itemString(doc, "devCinactivityV"));
			}
		} catch (NotesException e) {
			DeviceDaoException dde = new DeviceDaoException("Error converting doc to device", e);
			dde.setErrCode(500);
			throw dde;
		}
		return details;
	}

	/**
	 * Converts a row of the DEVICE table (security detail select) into the same form as
	 * convertDocToDBDetail with all values. Times of the security values become milliseconds
	 * strings, "" when not set. The user name is returned abbreviated, as the API shows it.
	 * @throws DeviceDaoException (code 500) when the user name cannot be abbreviated
	 */
	public static DeviceDBDetails convertDeviceSecurityRowToDBDetail(SecurityDeviceRecordsResultSet row)
			throws DeviceDaoException {
		DeviceDBDetails details = new DeviceDBDetails();
		try {
			// Unlike convertDocToDBDetail, an empty user name is not rejected;
			// getAbbreviatedUserName returns it as given.
			details.setUsername(getAbbreviatedUserName(row.username));
		} catch (NotesException e) {
			DeviceDaoException dde = new DeviceDaoException("Error converting the device row of " + row.username, e);
			dde.setErrCode(500);
			throw dde;
		}
		details.setDeviceid(row.deviceid);
		// account_id is numeric in the row and becomes text, as the document form has it.
		details.setAccount_id(Long.toString(row.account_id));
		details.setDevice_level(row.device_level);
		details.setDevice_provider(row.device_provider);
		details.setDevice_type(row.device_type);
		details.setnotificationType(row.notificationType);
		details.setEmail(row.email);
		// lastSyncTime is taken as it is, while the two times below are set only when present.
		details.setlastSyncTime(row.lastSyncTime);
		if (null != row.registration_time) {
			details.setRegistration_time(getUTCEpochTime(row.registration_time));
		}
		if (null != row.mod_time) {
			details.setMod_time(getUTCEpochTime(row.mod_time));
		}
		details.setDeletion_state(row.deletion_state);

		details.setApprovalFlag(row.approvalFlag);
		details.setApproverID(row.approverID);
		details.setApprovalDate(timeString(row.approvalDate));
		details.setWiperequested(timeString(row.wipeRequested));
		details.setWipeconfirmed(timeString(row.wipeConfirmed));
		details.setSmsaddress(row.smsAddress);
		details.setWipesupported(row.wipeSupported);
		details.setAutoAppWipe(row.autoAppWipe);
		details.setBanned(row.banned);
		// The int flags become decimal strings, which flags() parses back. A 0 becomes "0", which
		// isSet treats as not set.
		details.setAppflags(Integer.toString(row.appFlags));
		details.setAppflagsfailed(Integer.toString(row.appFlagsFailed));
		details.setFailedreasoncode(Integer.toString(row.failedReasonCode));
		// Zero or negative times become "", the same as a missing item in convertDocToDBDetail.
		details.setDeviceConnTime(timeString(row.device_conn_time));
		details.setAslimited(row.asLimited);
		details.setSecpolicylevel(row.secPolicyLevel);
		details.setSecuritypending(row.securityPending);
		details.setExtEmailSupported(row.extEmailSupported);

		details.setDevcscencrypt(row.devCSCEncrypt);
		details.setDevCencryption(row.devCencryption);
		details.setDevcerrcode(row.devCerrCode);
		details.setDevcinactivity(row.devCinactivity);
		details.setDevcinactivityv(row.devCinactivityV);
		details.setDevcpwenable(row.devCpwEnable);
		// Reads the result set field devCpwSternV under its own name.
		details.setDevcpwstrenv(row.devCpwSternV);
		details.setDevcpwstren(row.devCpwStren);
		details.setDevcwipelocal(row.devCwipeLocal);
		details.setDevCdeviceEncrypted(row.devCdeviceEncrypted);
		details.setDevCcomplexPwSupport(row.devCcomplexPwSupport);
		details.setDevCdeviceEncryptionSupport(row.devCdeviceEncryptionSupport);
		details.setDevCBanCameraSupport(row.devCBanCameraSupport);
		details.setApplLevelPwSupport(row.applLevelPwSupport);

		details.setDevPApprovalEnable(row.devPApprovalEnable);
		details.setDevPApprovalNumber(row.devPApprovalNumber);
		details.setDevpsceaction(row.devPSCEAction);
		details.setDevpscencrypt(row.devPSCEncrypt);
		details.setDevPapplEncryption(row.devPapplEncryption);
		details.setDevPbanCamera(row.devPbanCamera);
		details.setDevPbanCameraAction(row.devPbanCameraAction);
		details.setDevpbanunsecure(row.devPbanUnsecure);
		details.setDevpbanunsecureaction(row.devPbanUnsecureAction);
		details.setDevPencryption(row.devPencryption);
		details.setDevpinactivity(row.devPinactivity);
		details.setDevpmaxatt(row.devPmaxAtt);
		details.setDevppwaction(row.devPpwAction);
		details.setDevPpwComplex(row.devPpwComplex);
		details.setDevPpwComplexNum(row.devPpwComplexNum);
		details.setDevppwconsecnum(row.devPpwConsecNum);
		details.setDevppwenable(row.devPpwEnable);
		details.setDevppwexpiration(row.devPpwExpiration);
		details.setDevppwhistory(row.devPpwHistory);
		details.setDevppwinaction(row.devPpwInaction);
		details.setDevppwlen(row.devPpwLen);
		details.setDevppwmaxrepeatedchar(row.devPpwMaxRepeatedChar);
		details.setDevppwreqalphanumeric(row.devPpwReqAlphanumeric);
		details.setDevppwrequpperlower(row.devPpwReqUpperLower);
		details.setDevppwtype(row.devPpwType);
		details.setDevppwtaction(row.devPpwTaction);
		details.setDevpwipeenable(row.devPwipeEnable);
		details.setDevpwipelocal(row.devPwipeLocal);
		details.setDevPExternalDomain(row.devPExternalDomain);
		details.setDevPAppLevelPw(row.devPAppLevelPw);
		details.setDevPdisableLocalPwStorage(row.devPdisableLocalPwStorage);
		details.setDevPdisableCopyToClipboard(row.devPdisableCopyToClipboard);
		details.setDevPdisableExportAttachments(row.devPdisableExportAttachments);
		details.setDevPAppLevelPwTimeout(row.devPAppLevelPwTimeout);
		details.setDevPappLevelPwWipeEnable(row.devPappLevelPwWipeEnable);
		details.setDevPappLevelPwWipeCount(row.devPappLevelPwWipeCount);
		details.setDevPAppLevelPwType(row.devPAppLevelPwStrength);
		details.setDevPAppLevelPwLen(row.devPAppLevelPwLen);
		details.setDevPAppLevelPwExpiration(row.devPAppLevelPwExpiration);
		details.setDevPAppLevelPwHistory(row.devPAppLevelPwHistory);
		return details;
	}

	/** Milliseconds as a string, "" for a time that is not set (0 or less). */
	private static String timeString(long millis) {
		// Example: 1500000000000 gives "1500000000000"; 0 and -1 give "".
		return (millis > 0) ? Long.toString(millis) : "";
	}

	/**
	 * An item as text whether it holds text or a number (numbers without a fraction, as the flag
	 * and state items hold them); "" when the document has no such item.
	 */
	private static String itemString(Document doc, String itemName) throws NotesException {
		if (!doc.hasItem(itemName)) {
			return "";
		}
		// Only the first value of a multi-value item is used.
		Vector<?> values = doc.getItemValue(itemName);
		if (null == values || values.isEmpty() || null == values.get(0)) {
			return "";
		}
		Object value = values.get(0);
		if (value instanceof Number) {
			// longValue drops any fraction, so 3.0 gives "3" and 2.7 gives "2". The result stays
			// parseable by flags().
			return Long.toString(((Number) value).longValue());
		}
		return value.toString();
	}

	/** A date item in milliseconds since the epoch, 0 when the document has none. */
	private static long itemTime(Document doc, String itemName) throws NotesException {
		if (!doc.hasItem(itemName)) {
			return 0;
		}
		// Only the first date is used. A first value that is not a DateTime gives 0.
		Vector<?> values = doc.getItemValueDateTimeArray(itemName);
		if (null == values || values.isEmpty() || !(values.get(0) instanceof DateTime)) {
			return 0;
		}
		DateTime dateTime = (DateTime) values.get(0);
		try {
			return dateTime.toJavaDate().getTime();
		} finally {
			// recycle frees the native handle even if toJavaDate throws.
			dateTime.recycle();
		}
	}

	/** A date item as a milliseconds string, "" when the document has none. */
	private static String itemTimeString(Document doc, String itemName) throws NotesException {
		return timeString(itemTime(doc, itemName));
	}

	// ------------------------------------------------------------------------------------------
	// Derived security values of a device
	// ------------------------------------------------------------------------------------------

	private static boolean isSet(String value) {
		// null, "" and "0" count as not set. Any other text, "00" and " " included, counts as set.
		return null != value && !value.isEmpty() && !"0".equals(value);
	}

	private static int flags(String value) {
		if (null == value || value.isEmpty()) {
			return 0;
		}
		try {
			// Blanks around the number are dropped. Text that is not a number counts as no flags,
			// so it never reads as a request.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Access status of a device: denied while an administrator request (deny access or wipe) is in
	 * force, that is while a request time is recorded; prohibited when the unsecure device policy
	 * banned it; allowed otherwise.
	 */
	public static String getAccessStatus(DeviceDBDetails details) {
		// Checked before banned, so a device that has a recorded request and is also banned shows
		// denied.
		if (isSet(details.getWiperequested())) {
			return ACCESS_DENIED;
		}
		if ("1".equals(details.getBanned())) {
			return ACCESS_PROHIBITED;
		}
		return ACCESS_ALLOWED;
	}

	/**
	 * The wipe options requested for a device, as REST wipe codes joined by "," in code order
	 * ("0,1" for device and storage card); "" when no wipe is requested. An application wipe that
	 * was added automatically to a device wipe (autoAppWipe "1") is not listed on its own.
	 */
	public static String getWipeOptions(DeviceDBDetails details) {
		int appFlags = flags(details.getAppflags());
		StringBuilder options = new StringBuilder();
		if (0 != (appFlags & FLAG_WIPE_DEVICE)) {
			options.append(WIPE_OPTION_DEVICE);
		}
		// Storage card (0x4) is tested before applications (0x2) so the list comes out in option
		// code order. Examples: flags 5 give "0,1"; flags 3 with autoAppWipe "1" give "0"; flags 2
		// alone give "2"; flags 8 give "".
		if (0 != (appFlags & FLAG_WIPE_STORAGE_CARD)) {
			append(options, WIPE_OPTION_STORAGE_CARD);
		}
		if (0 != (appFlags & FLAG_WIPE_APPLICATIONS)
				&& !(0 != (appFlags & FLAG_WIPE_DEVICE) && "1".equals(details.getAutoAppWipe()))) {
			append(options, WIPE_OPTION_APPLICATIONS);
		}
		return options.toString();
	}

	private static void append(StringBuilder list, String value) {
		if (list.length() > 0) {
			list.append(',');
		}
		list.append(value);
	}

	/**
	 * Status of the wipe requested for a device (the security views): none when no wipe flag is
	 * set; failed when the device reported a wipe flag as failed or cannot wipe at all (wipe
	 * support unknown or "0"); completed when the device confirmed it; requested otherwise.
	 */
	public static String getWipeStatus(DeviceDBDetails details) {
		return requestStatus(details, FLAGS_WIPE);
	}

	/**
	 * Status of the security request of a device for the device details: as getWipeStatus, but a
	 * deny access request counts as well, so a device that is only denied shows its request as
	 * requested or completed instead of none.
	 */
	public static String getWipeStatusForDetails(DeviceDBDetails details) {
		// Example: appFlags 8 alone read "8" (none) in getWipeStatus, but "1" or "2" here.
		return requestStatus(details, FLAGS_WIPE | FLAG_DENY_ACCESS);
	}

	private static String requestStatus(DeviceDBDetails details, int mask) {
		// Only the requested bits within the mask count; failed bits outside them are ignored
		// below.
		int requested = flags(details.getAppflags()) & mask;
		if (0 == requested) {
			return WIPE_STATUS_NONE;
		}
		// Failure is tested before confirmation, so a confirmed request with any failed requested
		// bit reads failed. Missing wipe support fails only a wipe bit: a deny access request
		// alone with wipeSupported "0" reads requested or completed.
		if (0 != (flags(details.getAppflagsfailed()) & requested)
				|| (0 != (requested & FLAGS_WIPE) && !isSet(details.getWipesupported()))) {
			return WIPE_STATUS_FAILED;
		}
		if (isSet(details.getWipeconfirmed())) {
			return WIPE_STATUS_COMPLETED;
		}
		return WIPE_STATUS_REQUESTED;
	}

	/**
	 * ActiveSync devices are the ones whose protocol level was checked (asLimited is set, "0" when
	 * they can enforce every setting); the other clients report their compliance in the devC*
	 * values.
	 */
	private static boolean isActiveSync(DeviceDBDetails details) {
		// asLimited must not be null here, so the details need the security values of a
		// conversion.
		return !details.getAslimited().isEmpty();
	}

	private static boolean isPending(DeviceDBDetails details) {
		return "1".equals(details.getSecuritypending());
	}

	/**
	 * Folds one device reported compliance value into the overall status, with the rules of
	 * DeviceProfileCmds.compliantStatus: not supported and limited lower compliant to limited,
	 * not compliant wins (lowered only to limited for a capability, when still compliant), unknown
	 * values override everything but not compliant. A missing value leaves the status as it is,
	 * or counts as not supported for a capability.
	 */
	private static int mergeCompliance(int status, String value, boolean capability) {
		int rc;
		boolean error = false;
		// A missing general value is skipped, while a missing capability value counts as not
		// supported.
		if (null == value || value.isEmpty()) {
			if (!capability) {
				return status;
			}
			rc = DeviceProfileCmds.COMPLIANCE_NOT_SUPPORTED;
		} else {
			try {
				rc = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				rc = DeviceProfileCmds.COMPLIANCE_UNKNOWN;
				error = true;
			}
		}
		// Examples with the codes above (1 compliant, -1 limited, 0 not compliant, -2 unknown, -3
		// not supported). Status 1 with "-3" gives -1. Status 1 with "0" gives 0, or -1 for a
		// capability. Status -1 with "0" gives 0, even for a capability. Status 0 with "-2" stays
		// 0. Status 1 with "abc" or "7" gives -2.
		switch (rc) {
		case DeviceProfileCmds.COMPLIANCE_NOT_SUPPORTED:
		case DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED:
			return (status == DeviceProfileCmds.COMPLIANCE_COMPLIANT) ? DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED : status;
		case DeviceProfileCmds.COMPLIANCE_NOT_COMPLIANT:
			if (capability && status == DeviceProfileCmds.COMPLIANCE_COMPLIANT) {
				return DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED;
			}
			return rc;
		// A compliant value never raises a lower status, so pending stays pending.
		case DeviceProfileCmds.COMPLIANCE_COMPLIANT:
			return status;
		// Reported pending and banned codes, like any other unlisted code, count as unknown here.
		default:
			if (!error) {
				rc = DeviceProfileCmds.COMPLIANCE_UNKNOWN;
			}
			return (status != DeviceProfileCmds.COMPLIANCE_NOT_COMPLIANT) ? rc : status;
		}
	}

	/**
	 * The device reported encryption compliance: the device encryption check where the device
	 * supports it, else the storage encryption the client reported.
	 */
	private static String encryptionValue(DeviceDBDetails details) {
		// Only exactly "1" selects the device encryption check; "" or "0" fall back to
		// devCencryption.
		return "1".equals(details.getDevCdeviceEncryptionSupport()) ? details.getDevCdeviceEncrypted()
				: details.getDevCencryption();
	}

	/**
	 * Policy compliance of a device, following DeviceProfileCmds (tell traveler security): compliant
	 * when the policy manages nothing (no device password, storage card encryption, camera ban or
	 * external mail restriction); banned when the unsecure device policy banned it; for ActiveSync
	 * devices pending while provisioning, limited when their protocol level cannot enforce every
	 * setting, else compliant; for the other clients not supported, pending or unknown until they
	 * reported their security, otherwise the reported values folded together. A security error
	 * reported by the client makes it not compliant.
	 * @return the compliance code as a string
	 */
	public static String getSecurityPolicy(DeviceDBDetails details) {
		return Integer.toString(securityPolicy(details));
	}

	private static int securityPolicy(DeviceDBDetails details) {
		// This test comes first, so even a banned device reads compliant when the policy manages
		// none of the four settings.
		if (!"1".equals(details.getDevppwenable()) && !"1".equals(details.getDevpscencrypt())
				&& !"1".equals(details.getDevPbanCamera()) && !"1".equals(details.getDevPExternalDomain())) {
			return DeviceProfileCmds.COMPLIANCE_COMPLIANT;
		}
		if ("1".equals(details.getBanned())) {
			return DeviceProfileCmds.COMPLIANCE_BANNED;
		}
		// For ActiveSync devices the devC* values are never consulted; only pending and asLimited
		// decide.
		if (isActiveSync(details)) {
			if (isPending(details)) {
				return DeviceProfileCmds.COMPLIANCE_PENDING;
			}
			// Any asLimited other than "0", such as "25" or "120", gives limited.
			return "0".equals(details.getAslimited()) ? DeviceProfileCmds.COMPLIANCE_COMPLIANT
					: DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED;
		}
		// devCpwEnable must not be null. Empty means the client has not reported its security yet.
		if (details.getDevcpwenable().isEmpty()) {
			if ("0".equals(details.getSecpolicylevel())) {
				return DeviceProfileCmds.COMPLIANCE_NOT_SUPPORTED;
			}
			return isPending(details) ? DeviceProfileCmds.COMPLIANCE_PENDING : DeviceProfileCmds.COMPLIANCE_UNKNOWN;
		}
		// "-1" for both password and encryption: the client cannot report its security
		if ("-1".equals(details.getDevcpwenable()) && "-1".equals(details.getDevcscencrypt())) {
			return DeviceProfileCmds.COMPLIANCE_NOT_SUPPORTED;
		}
		// Checked before merging, so a reported error wins over pending.
		if ("1".equals(details.getDevcerrcode())) {
			return DeviceProfileCmds.COMPLIANCE_NOT_COMPLIANT;
		}
		// Starting from pending, the result stays pending unless a value is not compliant or
		// unknown.
		int status = isPending(details) ? DeviceProfileCmds.COMPLIANCE_PENDING : DeviceProfileCmds.COMPLIANCE_COMPLIANT;
		status = mergeCompliance(status, details.getDevcpwenable(), false);
		status = mergeCompliance(status, details.getDevcinactivity(), false);
		status = mergeCompliance(status, details.getDevcscencrypt(), false);
		status = mergeCompliance(status, details.getDevcwipelocal(), false);
		status = mergeCompliance(status, details.getDevcpwstren(), false);
		// Encryption is merged only when the policy sets both a device password and encryption. A
		// missing value then leaves the status unchanged.
		if ("1".equals(details.getDevppwenable()) && "1".equals(details.getDevPencryption())) {
			status = mergeCompliance(status, encryptionValue(details), false);
		}
		if ("1".equals(details.getDevPExternalDomain())) {
			// As a capability, a missing or "0" extEmailSupported lowers a compliant status to
			// limited. From limited, "0" gives not compliant.
			status = mergeCompliance(status, details.getExtEmailSupported(), true);
		}
		return status;
	}

	/**
	 * Compliance of one setting of an ActiveSync device: pending while provisioning, limited when
	 * its protocol level is one of the given ones (the levels that cannot enforce the setting),
	 * compliant otherwise.
	 */
	private static String activeSyncCompliance(DeviceDBDetails details, String... limitedLevels) {
		if (isPending(details)) {
			return Integer.toString(DeviceProfileCmds.COMPLIANCE_PENDING);
		}
		for (String level : limitedLevels) {
			// This is an exact text match on asLimited, so the levels must be given as "25" and
			// "120".
			if (level.equals(details.getAslimited())) {
				return Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED);
			}
		}
		return Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT);
	}

	/**
	 * Compliance of one setting as the device reported it (a devC* value); pending while the
	 * policy is being applied, not supported or unknown when the device reported nothing.
	 */
	private static String reportedCompliance(DeviceDBDetails details, String reported, String... limitedLevels) {
		// ActiveSync is checked first, so for those devices the reported value is never looked at.
		if (isActiveSync(details)) {
			return activeSyncCompliance(details, limitedLevels);
		}
		if (isPending(details)) {
			return Integer.toString(DeviceProfileCmds.COMPLIANCE_PENDING);
		}
		if (null == reported || reported.isEmpty()) {
			return Integer.toString("0".equals(details.getSecpolicylevel()) ? DeviceProfileCmds.COMPLIANCE_NOT_SUPPORTED
					: DeviceProfileCmds.COMPLIANCE_UNKNOWN);
		}
		try {
			// Parsing and printing again normalizes the value: " 1 " and "01" both give "1".
			return Integer.toString(Integer.parseInt(reported.trim()));
		} catch (NumberFormatException e) {
			return Integer.toString(DeviceProfileCmds.COMPLIANCE_UNKNOWN);
		}
	}

	/**
	 * Compliance of a setting the device must support (a capability value "1"): compliant when it
	 * does, limited when it does not (the setting cannot be enforced), pending while the policy is
	 * being applied.
	 */
	private static String capabilityCompliance(DeviceDBDetails details, String capability) {
		if (isPending(details)) {
			return Integer.toString(DeviceProfileCmds.COMPLIANCE_PENDING);
		}
		// Anything but exactly "1", "" and null included, gives limited.
		return Integer.toString("1".equals(capability) ? DeviceProfileCmds.COMPLIANCE_COMPLIANT
				: DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED);
	}

	/** A device reported value for the third slot of a row, "-" when there is none. */
	private static String reportedValue(DeviceDBDetails details, String value) {
		// ActiveSync devices always show "-", whatever value is stored.
		return (isActiveSync(details) || null == value || value.isEmpty()) ? NO_VALUE : value;
	}

	/** Not set, or set to "0": the policy does not use the setting. */
	private static boolean notUsed(String policyValue) {
		return !isSet(policyValue);
	}

	// compliance slot of the security detail rows

	/** Device password row. */
	public static String getpw_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwenable());
	}

	/** Password type row: the password strength the device reported. */
	public static String getpwType_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Minimum length row, part of the password strength the device reports. */
	public static String getminlength_compliance(DeviceDBDetails details) {
		// The length, alphanumeric, repeat, adjacent and case rows all read devCpwStren, so they
		// always show the same compliance.
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Alphanumeric password row, part of the password strength. */
	public static String getalphnum_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Repeated characters row, part of the password strength. */
	public static String getrepeats_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Adjacent numbers row, part of the password strength. */
	public static String getadjacent_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Upper and lower case row, part of the password strength. */
	public static String getcase_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren());
	}

	/** Minimum complex characters row; ActiveSync 2.5 and 12.0 cannot enforce it. */
	public static String getcomplexcout_limited120(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren(), AS_VERSION_25, AS_VERSION_120);
	}

	/** Complex sequence row; ActiveSync 2.5 cannot enforce it. */
	public static String getcomplexcout_limited25(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren(), AS_VERSION_25);
	}

	/** Password expiration row; ActiveSync 2.5 cannot enforce it. */
	public static String getpwexpire_limited25(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren(), AS_VERSION_25);
	}

	/** Password history row; ActiveSync 2.5 cannot enforce it. */
	public static String getpwhistory_limited25(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcpwstren(), AS_VERSION_25);
	}

	/** Encrypted (iOS) device row; ActiveSync 2.5 and 12.0 cannot enforce it. */
	public static String getunencrypt_limited120(DeviceDBDetails details) {
		return reportedCompliance(details, encryptionValue(details), AS_VERSION_25, AS_VERSION_120);
	}

	/** Encrypted device row of the other device types. */
	public static String getother_unencrypt(DeviceDBDetails details) {
		return reportedCompliance(details, encryptionValue(details));
	}

	/** Auto lock period row (ActiveSync devices). */
	public static String getinactivity_compliance_1(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcinactivity());
	}

	/** Maximum inactivity row (the other clients). */
	public static String getinactivity_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcinactivity());
	}

	/** Wipe after failed password attempts row. */
	public static String getwipe_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcwipelocal());
	}

	/** Storage card encryption row. */
	public static String getsce_compliance(DeviceDBDetails details) {
		return reportedCompliance(details, details.getDevcscencrypt());
	}

	/** Camera ban row: the device must support the ban; ActiveSync 2.5 and 12.0 cannot enforce it. */
	public static String getcamera_limited120(DeviceDBDetails details) {
		// ActiveSync devices are judged by protocol level only; their camera ban support value is
		// not read.
		if (isActiveSync(details)) {
			return activeSyncCompliance(details, AS_VERSION_25, AS_VERSION_120);
		}
		return capabilityCompliance(details, details.getDevCBanCameraSupport());
	}

	/** Ban unsecure devices row: banned when the device was banned, compliant otherwise. */
	public static String getdevbanned_compliance(DeviceDBDetails details) {
		// Pending and the device kind play no part in this row.
		if ("1".equals(details.getBanned())) {
			return Integer.toString(DeviceProfileCmds.COMPLIANCE_BANNED);
		}
		return Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT);
	}

	/** External mail row: the device must support the restriction. */
	public static String getexternalDomain_compliance(DeviceDBDetails details) {
		// There is no ActiveSync branch here, so every device kind is judged by extEmailSupported.
		return capabilityCompliance(details, details.getExtEmailSupported());
	}

	/** Application level rows: the client must support the application password. */
	public static String getApplLevelPwCompliance(DeviceDBDetails details) {
		return capabilityCompliance(details, details.getApplLevelPwSupport());
	}

	/** Application password type row. */
	public static String getApplicationpwType_compliance(DeviceDBDetails details) {
		return capabilityCompliance(details, details.getApplLevelPwSupport());
	}

	// value slots of the security detail rows

	/** The device password state the client reported, "-" when none. */
	public static String getdev_pw(DeviceDBDetails details) {
		return reportedValue(details, details.getDevcpwenable());
	}

	/** The password strength the client reported, "-" when none. */
	public static String getdevStrength(DeviceDBDetails details) {
		return reportedValue(details, details.getDevcpwstrenv());
	}

	/** The inactivity timeout the client reported, "-" when none. */
	public static String getdev_inactivity(DeviceDBDetails details) {
		return reportedValue(details, details.getDevcinactivityv());
	}

	/** The password type the policy asks for, "-" when none. */
	public static String getdevPpwTypeDisplay(DeviceDBDetails details) {
		String type = details.getDevppwtype();
		return (null == type || type.isEmpty()) ? NO_VALUE : type;
	}

	/** The application password type the policy asks for, "-" when none. */
	public static String getdevPApplicationPwTypeDisplay(DeviceDBDetails details) {
		String type = details.getDevPAppLevelPwType();
		return (null == type || type.isEmpty()) ? NO_VALUE : type;
	}

	// rows of the security detail that are left out: the policy does not use the setting

	public static boolean hideDevicePassword(DeviceDBDetails details) {
		// This uses isEmpty, not notUsed, so a setting of "0" still shows the row. A null value
		// throws NullPointerException.
		return details.getDevppwenable().isEmpty();
	}

	public static boolean hidePasswordType(DeviceDBDetails details) {
		// As in hideDevicePassword, only "" hides the row, and null throws.
		return details.getDevppwtype().isEmpty();
	}

	public static boolean hideMinimumLength(DeviceDBDetails details) {
		// notUsed hides the row for both "" and "0".
		return notUsed(details.getDevppwlen());
	}

	public static boolean hideRequireAlphaNumeric(DeviceDBDetails details) {
		// Only exactly "1" shows the row; the other flag rows below follow the same rule.
		return !"1".equals(details.getDevppwreqalphanumeric());
	}

	public static boolean hideMaxCharRepeats(DeviceDBDetails details) {
		return notUsed(details.getDevppwmaxrepeatedchar());
	}

	public static boolean hideNoAdjacentNum(DeviceDBDetails details) {
		return !"1".equals(details.getDevppwconsecnum());
	}

	public static boolean hideUpperLower(DeviceDBDetails details) {
		return !"1".equals(details.getDevppwrequpperlower());
	}

	public static boolean hideMinComplexChar(DeviceDBDetails details) {
		return notUsed(details.getDevPpwComplexNum());
	}

	public static boolean hideProhibitSequences(DeviceDBDetails details) {
		return !"1".equals(details.getDevPpwComplex());
	}

	public static boolean hidePasswordExpiration(DeviceDBDetails details) {
		return notUsed(details.getDevppwexpiration());
	}

	public static boolean hidePasswordHistory(DeviceDBDetails details) {
		return notUsed(details.getDevppwhistory());
	}

	public static boolean hideProhibitUnencrypted(DeviceDBDetails details) {
		return !"1".equals(details.getDevPapplEncryption());
	}

	public static boolean hideProhibitUnencryptedOther(DeviceDBDetails details) {
		return !"1".equals(details.getDevPencryption());
	}

	/** The auto lock period is the ActiveSync form of the inactivity setting. */
	public static boolean hideAutoLockPeriod(DeviceDBDetails details) {
		// Both inactivity rows hide when the policy has no timeout; otherwise exactly one shows,
		// by device kind.
		return notUsed(details.getDevpinactivity()) || !isActiveSync(details);
	}

	/** The maximum inactivity is the form of the inactivity setting the other clients report. */
	public static boolean hideInactivityTimeout(DeviceDBDetails details) {
		return notUsed(details.getDevpinactivity()) || isActiveSync(details);
	}

	public static boolean hideApplLevelPw(DeviceDBDetails details) {
		return !"1".equals(details.getDevPAppLevelPw());
	}

	/** The application password settings apply only to a client with an application password. */
	public static boolean hideApplLevelPw_children(DeviceDBDetails details) {
		return !"1".equals(details.getApplLevelPwSupport());
	}

	/** The type, length, expiration and history rows need an application password type. */
	public static boolean hideApplLevelPw_children2(DeviceDBDetails details) {
		String type = details.getDevPAppLevelPwType();
		// null and "" both hide the row; unlike hidePasswordType, a null value does not throw.
		return null == type || type.isEmpty();
	}

	public static boolean hideDisableClipboard(DeviceDBDetails details) {
		return !"1".equals(details.getDevPdisableCopyToClipboard());
	}

	public static boolean hideDisableExportAttach(DeviceDBDetails details) {
		return !"1".equals(details.getDevPdisableExportAttachments());
	}

	public static boolean hideLocalPWStoragePw(DeviceDBDetails details) {
		return !"1".equals(details.getDevPdisableLocalPwStorage());
	}

	public static boolean hideDisableCamera(DeviceDBDetails details) {
		return !"1".equals(details.getDevPbanCamera());
	}

	public static boolean hideStorageCardEncryption(DeviceDBDetails details) {
		return !"1".equals(details.getDevpscencrypt());
	}

	public static boolean hideBanDevice(DeviceDBDetails details) {
		return !"1".equals(details.getDevpbanunsecure());
	}
}
