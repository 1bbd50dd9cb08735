/*
 * Defines device profile key names and a policy table tying each server policy key to its client
 * key, default, value type, security comparison and action flag, plus optional per-device-type
 * keys. getIndex finds an entry by server key and getIndex2 by client key with an optional device
 * suffix; getXMLKeyByDeviceType and deviceSpecificKey turn an entry and a device offset into the
 * key to store. convertProp runs these lookups over a whole Properties set, and isSecurityStronger
 * judges a value change with the comparison column. Static initialisers run in declaration order
 * at class load and fill the key lists, lock field mapping and capability set from constants
 * declared above them.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Constants that describe a device profile, and some supporting utility methods to look up and convert
 * policy table entries.
 *
 * Each policy entry holds the key used by the server, the client side key and, where needed,
 * device specific keys indexed by the device type offsets.
 */

@SuppressWarnings("nls")
public final class DevProfileConstants   {

	/**
	 * Private and empty, so the class cannot be instantiated from outside; every field and method
	 * here is static and is reached through the class name.
	 */
	private DevProfileConstants() {
	}

	/**
	 * Also listed in noSave by the static block further down, together with UPDATEREQUIRED and the
	 * LockedSettings server key, so it is kept apart from the values written back.
	 */
	public static final String profileVersion 		= "devPver"; // Policy version
	public static final String currentVersion = "2" ; // current version
	/**
	 * Plain key strings like this one appear in none of the tables below, so getIndex returns -1
	 * for them and deviceSpecificKey hands them back unchanged.
	 */
	public static final String PolicySetCmdUsed 		= "policySetCmdUsed";
	public static final String PolicySetCmdClear		= "policySetCmdClear"; // clear the policySetCmdUsed field
	public static final String policySetApproval 		= "policySetApproval";
	public static final String policyExplicitName 		= "$PolicyExplicitName";
	public static final String Device_Description		= "devPinfo"; // Device description

	public static final String Device_Banned 			= "devPbanned"; // Not in the device table
	/**
	 * Not part of policyTable or deviceTable; the lookup methods treat it like any other unknown
	 * key.
	 */
	public static final String DEVP_DEVICE_ID = "devPdevid";
	/** Synchronization protocol version key. */
	public static final String DEVP_SYNC_PROTOCOL = "devPsyncProtocol";
	/** ActiveSync protocol version key. */
	public static final String AS_VERSION = "AS_ProtocolVersion";
	/** Wipe support key. */
	public static final String DEVP_WIPE_SUPPORT = "devPwipeSupport";
	/** Wipe support value: device only. */
	public static final String WIPESUPPORT_DEVICE_ONLY = "3";
	/** Wipe support value: application only. */
	public static final String WIPESUPPORT_APPLICATION_ONLY = "4";
	/** Wipe support value: device and application. */
	public static final String WIPESUPPORT_DEVICE_AND_APPLICATION_ONLY = "5";

	/**
	 * Holds the same string as ApplPwSupported[0], so either constant reads or writes the same
	 * property.
	 */
	public static final String APPL_PW_SUPPORT = "devPAppLevelPwSupport";
	/**
	 * Defaults are kept as strings, like the policy table defaults, so they can be stored in
	 * Properties without conversion.
	 */
	public static final String AndroidStreamingSizeDefault = "10000";
	/**
	 * Has the same value as the literal "100" that the StreamingAttachSize entry of policyTable
	 * uses as its default, although that entry does not refer to this constant.
	 */
	public static final String OtherStreamingSizeDefault = "100"; 


	//############### Server Policy Table #############
	// [0] = key used by server, [1] = client side key
	public static final String[] PEAKSCHEDULE							= {"devPPeakOperationType","PeakOperationType"};
	/**
	 * Entries of this group are two-element arrays, server key first and client key second;
	 * policyTable copies both into columns 0 and 1 of its entry, and convertProp maps the client
	 * spelling to the server one.
	 */
	public static final String[] OFFPEAKSCHEDULE						= {"devPOffPeakOperationType","OffPeakOperationType"};
	/**
	 * Its policy table entry is NUM_TYPE with no comparison, so isSecurityStronger always returns
	 * false for changes to it.
	 */
	public static final String[] PEAKDAYS 								= {"devPPeakDays","PeakDays"};
	public static final String[] PEAKENDTIME 							= {"devPPeakEndTime","PeakEndTime"};
	public static final String[] PEAKSTARTTIME 							= {"devPPeakStartTime","PeakStartTime"};
	/**
	 * Listed in blankToZero, and lockFieldMapping maps allowRoamingHA to its server key
	 * "devPAllowRoaming".
	 */
	public static final String[] ROAMING 								= {"devPAllowRoaming","AllowRoaming"};
	public static final String[] ALLOWSMS 								= {"devPAllowUseOfSMS","AllowSMS"};
	/**
	 * The server key and client key are spelled differently, so only convertProp (through
	 * getIndex2) links "DisableSyncLowBattery" to "devPDisableSyncWhenLowBattery";
	 * lockFieldMapping maps disableSyncWhenLowBatteryHA to the server key.
	 */
	public static final String[] LOWBATTERYDISABLE 						= {"devPDisableSyncWhenLowBattery","DisableSyncLowBattery"};
	/**
	 * In both alwaysLocked and blankToZero; its table default is "0".
	 */
	public static final String[] APPROVALENABLED 						= {"devPApprovalEnable","DeviceApprovalEnabled"};
	public static final String[] APPROVALNUMBER 						= {"devPApprovalNumber","DeviceApprovalNumber"};
	/**
	 * The table default is the empty string with STR_TYPE; it is in alwaysLocked but not in
	 * blankToZero, so a blank value is not turned into "0".
	 */
	public static final String[] APPROVALNOTIFY 						= {"devPNotifyAddress","ApprovalNotificationList"};
	/**
	 * First entry of policyTable, so getIndex("devPdPType") returns 0; with no device keys,
	 * getXMLKeyByDeviceType(anyType, 0) yields "devPdPType".
	 */
	public static final String[] DeviceAutoSync							= {"devPdPType","DeviceAutoSync"};
	public static final String[] DevicePowerLevel						= {"devPpowerL","DevicePowerLevel"}; 
	public static final String[] DeviceLoggingLevel						= {"devPlogL","DeviceLoggingLevel"};
	public static final String[] DeviceLogFileSize						= {"devPlogS","DeviceLogFileSize"};
	public static final String[] DeviceMailAlwaysBccMyself				= {"devPmailAlwaysBccMyself","DeviceMailAlwaysBccMyself"};
	/**
	 * Default "4" as STR_TYPE in the table; no comparison, so isSecurityStronger never reports a
	 * change to it as stronger.
	 */
	public static final String[] ServerPushType							= {"devPpushT","ServerPushType"};
	/**
	 * Its table entry is TEXTLIST_TYPE with the colon-separated default "1:2:3:4:5"; the server
	 * key is also in textlistTable and is the target of applsHA in lockFieldMapping.
	 */
	public static final String[] ApplsToSync							= {"devPappls","ApplsToSync"};
	/**
	 * Differs from ApplsToSync[0] only in letter case; getIndex compares with equals and finds
	 * nothing for it, while deviceSpecificKey compares with equalsIgnoreCase, matches the
	 * ApplsToSync entry and, since that entry has no device keys, returns this string unchanged.
	 */
	public static final String ApplsToSyncWrongCase = "devpappls";
	/**
	 * Differs from MaxAttachSize[0] ("devPmaxAtt") only in case, so the same split applies:
	 * getIndex misses it, deviceSpecificKey matches it case-insensitively and returns it as given.
	 */
	public static final String MaxAttWrongCase = "devPMaxAtt";
	/**
	 * lockedPropertyMappingTable pairs this enable flag with TruncationSize; it is also in
	 * blankToZero and is the target of bTruncEnableHA.
	 */
	public static final String[] EnableTrunc							= {"devPbTruncEnable","EnableTrunc"};
	/**
	 * Default comes from Configuration.NTS_DEVP_TRUNCATIONSIZE.getString(), which runs once while
	 * this class initialises; later configuration changes do not reach the stored default.
	 */
	public static final String[] TruncationSize							= {"devPbTrunc","TruncationSize"};
	/**
	 * Its default is likewise read from Configuration at class initialisation; the server key is
	 * the first entry added to alwaysLocked, and the case-variant MaxAttWrongCase above refers to
	 * it.
	 */
	public static final String[] MaxAttachSize							= {"devPmaxAtt","MaxAttachmentSize"};
	/**
	 * Target of attachHA in lockFieldMapping and listed in blankToZero; default "1".
	 */
	public static final String[] EnableAttachments						= {"devPattach","IncludeAttachments"};
	/**
	 * Target of attachSHA in lockFieldMapping; NUM_TYPE with default "500".
	 */
	public static final String[] DeviceAttachSize						= {"devPattachS","DeviceAttachSize"};
	public static final String[] StreamingAttachSize					= {"devPstreamingAttachS","StreamingAttachSize"};
	/**
	 * lockedPropertyMappingTable pairs it with EmailFilter, and emailFEnableHA maps to it.
	 */
	public static final String[] EnableEmailFilter						= {"devPEmailFEnable","EnableEmailFilter"};
	/**
	 * Default read from Configuration at class initialisation, NUM_TYPE.
	 */
	public static final String[] EmailFilter							= {"devPEmailF","EmailFilter"};
	/**
	 * Target of importanceHA; in blankToZero.
	 */
	public static final String[] EmailPriorityFilter					= {"devPimportance","EmailPriorityFilter"};
	/**
	 * Paired with CalFilterPrevDays in lockedPropertyMappingTable; target of calPEnableHA.
	 */
	public static final String[] EnableCalPrevious						= {"devPcalPEnable","EnableCalPrevious"};
	/**
	 * Paired with CalFilterFutureDays in lockedPropertyMappingTable; target of calFEnableHA.
	 */
	public static final String[] EnableCalFuture						= {"devPcalFEnable","EnableCalFuture"};
	public static final String[] CalFilterPrevDays						= {"devPcalP","CalFilterPrevDays"};
	public static final String[] CalFilterFutureDays					= {"devPcalF","CalFilterFutureDays"};
	/**
	 * Paired with NotesFilter in lockedPropertyMappingTable; target of journFEnableHA.
	 */
	public static final String[] EnableNotesFilter						= {"devPJournFEnable","EnableNotesFilter"};
	public static final String[] NotesFilter							= {"devPJournF","NotesFilter"};
	public static final String[] TasksFilter							= {"devPToDoF","TasksFilter"};
	/**
	 * Server key starts with "$" rather than DEVP; the table entry is TEXTLIST_TYPE with an empty
	 * default, and the key is in both textlistTable and noSave.
	 */
	public static final String[] LockedSettings							= {"$DPLocked","LockedSettings"};
	/**
	 * Default read from Configuration at class initialisation; in blankToZero and paired with
	 * SummarySyncLimit in lockedPropertyMappingTable.
	 */
	public static final String[] SummarySyncEnable						= {"devPSummarySyncEnable","SummarySyncEnable"};
	public static final String[] SummarySyncLimit						= {"devPSummarySyncLimit","SummarySyncLimit"};
	public static final String[] DeviceSyncTimeLimitCal					= {"devPDeviceSyncTimeLimitCal","DeviceSyncTimeLimitCal"};
	public static final String[] DeviceSyncTimeLimitEmail				= {"devPDeviceSyncTimeLimitEmail","DeviceSyncTimeLimitEmail"};

	/**
	 * Prefix of many server keys in this class; LockedSettings ("$DPLocked") and the TS_ and devC
	 * keys do not start with it, so a prefix test alone does not pick out every policy key.
	 */
	public static final String DEVP = "devP";

	// Profile user limit settings
	public static final String EMAIL_USER_LIMIT						= "devPEmailFLimit";
	/**
	 * Like EMAIL_USER_LIMIT, each of these limit keys is both server and client key of its policy
	 * table entry, so getIndex2 and convertProp map it to itself; all four are in alwaysLocked and
	 * blankToZero.
	 */
	public static final String CAL_PAST_USER_LIMIT					= "devPcalPLimit";
	public static final String CAL_FUTURE_USER_LIMIT				= "devPcalFLimit";
	public static final String JOURNAL_USER_LIMIT					= "devPJournalLimit";


	// Device types and their offsets into the *_Keys arrays
	public static final String[] deviceTypeStr          = {"", "s60", "appl", "android", "wp", "bb", "applApp"};
	/**
	 * Bit i equals 1 << i for device offset i, so the mask for offset 3 is 0x8; checkBoxMask reads
	 * these bits and buildCheckBoxMask sets them in the same order.
	 */
	public static final int[] deviceTypeBitMask = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40};
	/**
	 * These seven offsets index the seven slots of every *_Keys array used in policyTable,
	 * deviceTypeStr and deviceTypeBitMask; changing one offset means reordering all of those
	 * arrays together.
	 */
	public static final int WM_SETTING_KEY_OFFSET          = 0;
	public static final int NOKIA_SETTING_KEY_OFFSET       = 1;
	public static final int APPLE_SETTING_KEY_OFFSET       = 2;
	public static final int ANDROID_SETTING_KEY_OFFSET     = 3;
	public static final int WP_SETTING_KEY_OFFSET     = 4;
	public static final int BB_SETTING_KEY_OFFSET     = 5;
	/**
	 * getXMLKeyByDeviceType and deviceSpecificKey accept offset 6 when a caller passes it, but
	 * getIndex2 has no suffix for it, so convertProp never resolves a key to slot 6.
	 */
	public static final int APPLE_APPL_SETTING_KEY_OFFSET  = 6;

	/**
	 * Per-device arrays hold one key per offset; an empty string means that device type has no key
	 * of its own, and getXMLKeyByDeviceType and deviceSpecificKey return that empty string as is.
	 */
	public static final String SCE_Keys[]                   = {"devPSCEncrypt",              "devPs60SCEncrypt",               "",                                  "",                      "",     "", ""};
	/**
	 * Reuses SCE_Keys[0] as the server key, so the generic slot and the table's server key are one
	 * string; static fields are initialised in textual order and a forward reference here would
	 * not compile, so SCE_Keys must stay above.
	 */
	public static final String StorageCardEncrypt[]         = {SCE_Keys[0],                  "StorageCardEncrypt"};
	/**
	 * Only the generic and s60 slots hold keys; its policy table entry has no comparison, unlike
	 * StorageCardEncrypt's ">".
	 */
	public static final String SCEAction_Keys[]             = {"devPSCEAction",              "devPs60SCEAction",               "",                                  "",                      "",     "", ""};
	public static final String StorageCardEncryptAction[]   = {SCEAction_Keys[0],            "StorageCardEncryptAction"};

	// Encrypted Device settings for iOS 
	public static final String EncryptDevice_Keys[]         = {"",                          "",                                "devPapplEncryption",            "",                      "",     "",  ""};
	/**
	 * Shares the client key "EncryptedDeviceOnly" with EncryptOtherDevice; in policyTable the
	 * EncryptOtherDevice entry comes first, so getIndex2 resolves that client key and its suffixed
	 * forms to EncryptOtherDevice.
	 */
	public static final String EncryptDevice[]              = {EncryptDevice_Keys[2], "EncryptedDeviceOnly"};
	/**
	 * Complements EncryptDevice_Keys: every slot that is filled there is empty here and the
	 * reverse, apart from the generic slot which is empty in both.
	 */
	public static final String EncryptOtherDevice_Keys[]    = {"",                           "devPs60encryption",              "",                               "devPandroidencryption", "devPwpencryption", "devPbbencryption", ""};
	/**
	 * Its server key "devPencryption" is not one of its device keys; both it and EncryptDevice's
	 * server key are in alwaysLocked and blankToZero.
	 */
	public static final String EncryptOtherDevice[]         = {"devPencryption", "EncryptedDeviceOnly"};

	/**
	 * Slots 0 to 5 are filled and slot 6 is empty; deviceSpecificKey("devPpwEnable", 3) finds this
	 * entry and returns "devPandroidpwEnable".
	 */
	public static final String EnablePW_Keys[]               = {"devPpwEnable",     "devPs60pwEnable",                "devPapplpwEnable",      "devPandroidpwEnable", "devPwppwEnable", "devPbbpwEnable", ""};
	/**
	 * Table default "0", comparison ">", so isSecurityStronger(index, "1", "0") returns true,
	 * while a new value of "0" always returns false.
	 */
	public static final String EnableDevPassword[]           = {EnablePW_Keys[0], "EnableDevicePassword"};
	/**
	 * Its table entry has no comparison, so isSecurityStronger returns false for any change; the
	 * server key is in alwaysLocked.
	 */
	public static final String EnablePWAction_Keys[]         = {"devPpwAction",  "devPs60pwAction",                "devPapplpwAction",      "devPandroidpwAction", "devPwppwAction", "devPbbpwAction", ""};
	public static final String DevPasswordAction[]           = {EnablePWAction_Keys[0], "DevicePasswordAction"};
	/**
	 * Only the generic and Android slots are filled; PasswordStrength reuses slot 0 as its server
	 * key.
	 */
	public static final String PWStrength_Keys[]             = {"devPpwType",       "",                               "",                      "devPandroidpwType", "", "", ""};
	/**
	 * Only the Android slot holds a key, and PwAndroid10Strength reuses it as its server key.
	 */
	public static final String PWAndroid10_Keys[]            = {"",       "",                               "",                      "devPandroidpwType10", "", "", ""};

	// Android 10 password strength values
	public static final String PWAndroid10_LOW = "1";
	public static final String PWAndroid10_MEDIUM = "4"; 
	public static final String PWAndroid10_HIGH = "5";

	public static final String[] PasswordStrength             = {PWStrength_Keys[0], "PasswordStrength"};
	/**
	 * The table entry compares with ">", so with the values above isSecurityStronger(index,
	 * PWAndroid10_MEDIUM, PWAndroid10_LOW) parses 4 and 1 and returns true, and the reverse order
	 * returns false.
	 */
	public static final String[] PwAndroid10Strength         = {PWAndroid10_Keys[3], "PwStrengthAndroid10"};
 
	/**
	 * Not in policyTable, so getIndex returns -1 for "devPpwTaction" and deviceSpecificKey returns
	 * it unchanged.
	 */
	public static final String[] PasswordStrengthAction       = {"devPpwTaction", "PasswordStrengthAction"}; 
	/**
	 * All slots except offset 6 hold keys; MaxInactivityTimeout reuses slot 0 as its server key.
	 */
	public static final String Inactivity_Keys[]             = {"devPinactivity",   "devPs60inactivity",              "devPapplinactivity",    "devPandroidinactivity", "devPwpinactivity", "devPbbinactivity", ""};
	/**
	 * Compares with "<" and defaults to "30": isSecurityStronger(index, "15", "30") returns true
	 * and ("60", "30") returns false.
	 */
	public static final String[] MaxInactivityTimeout         = {Inactivity_Keys[0], "MaxInactivityTimeout"};
	/**
	 * Not in policyTable, like PasswordStrengthAction, so the table lookups do not resolve it.
	 */
	public static final String[] MaxInactivityToAction        = {"devPpwInAction", "MaxInactivityToAction"}; 
	public static final String EnableWipe_Keys[]             = {"devPwipeEnable",   "devPs60wipeEnable",              "devPapplwipeEnable",    "devPandroidwipeEnable", "devPwpwipeEnable", "devPbbwipeEnable", ""};
	/**
	 * Reuses EnableWipe_Keys[0]; ">" comparison, and slots 0 to 5 of EnableWipe_Keys are all in
	 * blankToZero.
	 */
	public static final String[] EnableLocalWipe              = {EnableWipe_Keys[0], "EnableLocalWipe"};
	public static final String WipeCount_Keys[]              = {"devPwipeLocal",    "devPs60wipeLocal",               "devPapplwipeLocal",     "devPandroidwipeLocal",  "devPwpwipeLocal", "devPbbwipeLocal", ""};
	/**
	 * Compares with "<" and defaults to "7": a new count of "5" over "7" is reported as stronger,
	 * "10" over "7" is not.
	 */
	public static final String[] LocalWipePwCount             = {WipeCount_Keys[0],  "LocalWipePwCount"};
	public static final String PWLength_Keys[]               = {"",           "devPs60pwLength",                "devPapplpwLength",      "devPandroidpwLength", "devPwppwLength", "devPbbpwLength", ""};
	/**
	 * Server key "devPpwLen" with default "8" and ">" comparison: isSecurityStronger(index, "10",
	 * "8") is true, ("6", "8") is false.
	 */
	public static final String[] PasswordLength               = {"devPpwLen",        "PasswordLength"};
	/**
	 * Only the s60 slot is filled; the generic server key lives in PWUseUpperLower below.
	 */
	public static final String PWUpperLower_Keys[]           = {"",                "devPs60pwReqUpperLower",          "",                      "",                          "",                  "",                    ""};
	public static final String[] PWUseUpperLower              = {"devPpwReqUpperLower","PwReqUpperLowerCase"};
	/**
	 * Slots 1 to 5 are filled; those five and the generic server key PWUseAlphanumeric[0] are all
	 * in blankToZero.
	 */
	public static final String PWAlphanumeric_Keys[]         = {"",                "devPs60pwReqAlphanumeric",        "devPapplpwReqAlphanumeric", "devPandroidpwReqAlphanumeric", "devPwppwReqAlphanumeric", "devPbbpwReqAlphanumeric", ""};
	public static final String[] PWUseAlphanumeric            = {"devPpwReqAlphanumeric","PwReqAlphanumeric"};
	public static final String PWRepeatChar_Keys[]           = {"",             "devPs60pwMaxRepeatedChar",          "",                      "",                      "",                  "",                    ""};
	/**
	 * Compares with "<", so fewer allowed repeats count as stronger; a new "0" is never reported
	 * as stronger by isSecurityStronger.
	 */
	public static final String[] PWMaxRepeatChar              = {"devPpwMaxRepeatedChar","PwMaxRepeatedChar"};
	public static final String PWHistory_Keys[]              = {"",             "devPs60pwHistory",               "devPapplpwHistory",      "devPandroidpwHistory", "devPwppwHistory", "devPbbpwHistory", ""};
	/**
	 * ">" comparison from default "0": isSecurityStronger(index, "5", "0") is true.
	 */
	public static final String[] PWHistory                    = {"devPpwHistory","PwHistory"};
	public static final String PWExpire_Keys[]               = {"",             "devPs60pwExpiration",            "devPapplpwExpiration",   "devPandroidpwExpiration", "devPwppwExpiration", "devPbbpwExpiration", ""};
	/**
	 * "<" comparison with default "0": a new "30" over an old "90" is stronger, but "30" over "0"
	 * is not because 30 < 0 is false, and a new "0" returns false before any parsing.
	 */
	public static final String[] PWExpireDays                 = {"devPpwExpiration","PwExpireDays"};
	public static final String PWConsec_Keys[]               = {"",             "devPs60pwConsecNum",             "",                      "",                      "",                 "",                    ""};
	/**
	 * ">" comparison; only the s60 device slot exists in PWConsec_Keys.
	 */
	public static final String[] PWConsecNumbers              = {"devPpwConsecNum","PwConsecNum"};
	/**
	 * The WP, BB and offset-6 slots are empty; its table entry has no comparison, so
	 * isSecurityStronger returns false for it.
	 */
	public static final String BanUnsecure_Keys[]            = {"devPbanUnsecure",            "devPs60banUnsecure",              "devPapplbanUnsecure",     "devPandroidbanUnsecure",     "",    "", ""};
	public static final String BanUnsecure[]                 = {BanUnsecure_Keys[0],          "BanUnsecureDevices"};
	public static final String BanUnsecureAction_Keys[]      = {"devPbanUnsecureAction",      "devPs60banUnsecureAction",        "devPapplbanUnsecureAction",      "devPandroidbanUnsecureAction",      "",     "", ""};
	public static final String BanUnsecureAction[]           = {BanUnsecureAction_Keys[0],    "BanUnsecureDevicesAction"};
	/**
	 * Only the Android slot is filled, while the table entry's server key is
	 * "devPBanUntrustedCerts"; the separate support flag is BanUntrustedCertsSupported.
	 */
	public static final String BanUntrustedCerts_Keys[]      = {"",    "",              "",     "devPandroidbanUntrustedCerts",     "",    "", ""};
	public static final String BanUntrustedCerts[]           = {"devPBanUntrustedCerts",    "BanUntrustedCertificates"};
	/**
	 * Apple, WP and BB slots only; PWComplex itself compares with ">".
	 */
	public static final String PWComplex_Keys[]              = {"",   "",                "devPapplpwComplex",       "",       "devPwppwComplex", "devPbbpwComplex", ""};
	public static final String[] PWComplex                    = {"devPpwComplex","RequireComplexSequence"};
	public static final String PWComplexCount_Keys[]         = {"",   "",                "devPapplpwComplexNum",       "",       "devPwppwComplexNum", "devPbbpwComplexNum", ""};
	public static final String[] PWComplexCount               = {"devPpwComplexNum","MinNumberOfComplexChars"};
	/**
	 * Apple and Android slots only; both are in blankToZero together with the generic key
	 * BanCamera[0].
	 */
	public static final String BanCamera_Keys[]              = {"",    "",                "devPapplbanCamera",       "devPandroidbanCamera",       "", "", ""};
	public static final String BanCamera[]                   = {"devPbanCamera",    "BanCamera"};
	/**
	 * The matching table entry defaults to "3" with no comparison, so isSecurityStronger returns
	 * false for changes to it.
	 */
	public static final String BanCameraAction_Keys[]        = {"",    "",                "devPapplbanCameraAction",       "devPandroidbanCameraAction",       "", "", ""};
	public static final String[] BanCameraAction              = {"devPbanCameraAction",    "BanCameraAction"};
	/**
	 * The ExtDomain group has keys only in the Android slot and no comparison in its table
	 * entries; every generic key of the group is in alwaysLocked.
	 */
	public static final String ExtDomain_Keys[]              = {"",    "",                "",                           "devPandroidExtDomain",       	   "", "", ""};
	public static final String ExtDomain[]                   = {"devPExternalDomain", "ExternalDomainEnable"};
	public static final String ExtDomainExclude_Keys[]       = {"",    "",                "",                           "devPandroidExtDomainExclude",       "", "", ""};
	public static final String ExtDomainExclude[]            = {"devPExternalDomainExclude", "ExternalDomainExclude"};
	/**
	 * Its policy default is the empty string, so blank is a legitimate stored value here.
	 */
	public static final String ExtDomainMsg_Keys[]           = {"",    "",            "",                               "devPandroidExtDomainMessage",       "", "", ""};
	public static final String ExtDomainMsg[]                = {"devPExternalDomainMessage", "ExternalDomainMessage"};
	public static final String ExtDomainValidation_Keys[]    = {"",    "",             "",                              "devPandroidExtDomainValidation",       "", "", ""};
	public static final String ExtDomainValidation[]         = {"devPExternalDomainValidation", "ExternalDomainBehavior"};
	/**
	 * Standalone key; it is not in policyTable, deviceTable or any list built below.
	 */
	public static final String EXT_EMAIL_SUPPORT              = "extEmailSupported";
	/**
	 * Only the Android (3) and offset-6 slots are filled; both are in blankToZero, but
	 * convertProp's suffix matching can only reach the Android one.
	 */
	public static final String ApplLevelPW_Keys[]            = {"",    "",                 "",                              "devPandroidAppPw",  "","","devPapplAppPw"};
	public static final String ApplLevelPW[]                 = {"devPAppLevelPw", "EnableApplLevelPassword"};
	/**
	 * "<" comparison with default "30", like MaxInactivityTimeout: a shorter timeout counts as
	 * stronger.
	 */
	public static final String ApplLevelPWTO_Keys[]          = {"",    "",                 "",                              "devPandroidAppPwTO",  "","","devPapplAppPwTO"};
	public static final String ApplLevelPWTO[]               = {"devPAppLevelPwTimeout", "ApplLevelPasswordTimeout"};
	public static final String ApplWipe_Keys[]               = {"",    "",                 "",                              "devPandroidappWipeEnable",  "","","devPapplAppWipeEnable"};
	public static final String ApplWipe[]                    = {"devPappLevelPwWipeEnable", "ApplLevelPwWipeEnable"};
	/**
	 * "<" comparison with default "7": a lower count over the old value is reported as stronger.
	 */
	public static final String ApplWipeCount_Keys[]          = {"",    "",                 "",                              "devPandroidappPwWipeCount",  "","","devPapplAppPwWipeCount"};
	public static final String ApplWipeCount[]               = {"devPappLevelPwWipeCount", "ApplLevelPwWipeCount"};
	/**
	 * Like the other ApplLevel groups that follow, only slot 6 is filled.
	 */
	public static final String ApplLevelPWStrength_Keys[]    = {"", "", "", "", "", "","devPapplApppwType"};
	public static final String ApplLevelPasswordStrength[]   = {"devPAppLevelPwStrength", "ApplLevelPasswordStrength"};
	public static final String ApplLevelPWLength_Keys[]              = {"",    "",                 "",                              "",  "","","devPapplApppwLength"};
	public static final String ApplLevelPasswordLength[]     = {"devPAppLevelpwLen", "ApplLevelPasswordLength"};
	public static final String ApplLevelPWExpire_Keys[]              = {"", "", "", "", "", "","devPapplApppwExpiration"};
	public static final String ApplLevelPWExpireDays[]     = {"devPAppLevelpwExpiration","ApplLevelPwExpireDays"};
	public static final String ApplLevelPWHistory_Keys[]              = {"", "", "", "", "", "","devPapplApppwHistory"};
	public static final String ApplLevelPWHistory[]     = {"devPAppLevelpwHistory","ApplLevelPwHistory"};
	/**
	 * Each ApplLevelPw… pair below only reaches a device key through offset 6, which callers must
	 * pass to getXMLKeyByDeviceType or deviceSpecificKey directly.
	 */
	public static final String ApplLevelPwMinLetters_Keys[]               = {"", "", "", "", "", "","devPapplApppwMinLetters"};
	public static final String ApplLevelPwMinLetters[]     = {"devPAppLevelpwMinLetters","ApplLevelPasswordMinLetters"};
	public static final String ApplLevelPWMinLowerC_Keys[]               = {"", "", "", "", "", "","devPapplApppwMinLCase"};
	public static final String ApplLevelPWMinLowerC[]     = {"devPAppLevelpwMinLowerCase","ApplLevelPasswordMinLowerCase"};
	public static final String ApplLevelPwMinNonLetter_Keys[]               = {"", "", "", "", "", "","devPapplApppwNonLetters"};
	public static final String ApplLevelPwMinNonLetter[]     = {"devPAppLevelpwMinNonLetters","ApplLevelPasswordMinNonLetters"};
	public static final String ApplLevelPwMinNumeric_Keys[]               = {"", "", "", "", "", "","devPapplApppwMinNumeric"};
	public static final String ApplLevelPwMinNumeric[]     = {"devPAppLevelpwMinNumeric","ApplLevelPasswordMinNumeric"};
	public static final String ApplLevelPwMinSymbols_Keys[]               = {"", "", "", "", "", "","devPapplApppwMinSymbols"};
	public static final String ApplLevelPwMinSymbols[]     = {"devPAppLevelpwMinSymbols","ApplLevelPasswordMinSymbols"};
	public static final String ApplLevelPWMinUpperC_Keys[]               = {"", "", "", "", "", "","devPapplApppwMinUCase"};
	public static final String ApplLevelPWMinUpperC[]     = {"devPAppLevelpwMinUpperCase","ApplLevelPasswordMinUpperCase"};
	/**
	 * The table entry compares with ">", and slot 6 of this array is in blankToZero.
	 */
	public static final String ApplLevelPWComplex_Keys[]               = {"", "", "", "", "", "","devPapplApppwComplex"};
	public static final String ApplLevelPWComplex[]     = {"devPAppLevelpwComplex","ApplLevelRequireComplexSequence"};
	/**
	 * The device password minimum groups below have keys only in the Android slot; each table
	 * entry uses ">" with default "0", so raising a minimum from "0" counts as stronger.
	 */
	public static final String PwMinLetters_Keys[]               = {"", "", "", "devPandroidpwMinLetters", "", "",""};
	public static final String PwMinLetters[]     = {"devPpwMinLetters","PasswordMinLetters"};
	public static final String PWMinLowerC_Keys[]               = {"", "", "", "devPandroidpwMinLCase", "", "",""};
	public static final String PWMinLowerC[]     = {"devPpwMinLowerCase","PasswordMinLowerCase"};
	public static final String PwMinNonLetter_Keys[]               = {"", "", "", "devPandroidpwNonLetters", "", "",""};
	public static final String PwMinNonLetter[]     = {"devPpwMinNonLetters","PasswordMinNonLetters"};
	public static final String PwMinNumeric_Keys[]               = {"", "", "", "devPandroidpwMinNumeric", "", "",""};
	public static final String PwMinNumeric[]     = {"devPpwMinNumeric","PasswordMinNumeric"};
	public static final String PwMinSymbols_Keys[]               = {"", "", "", "devPandroidpwMinSymbols", "", "",""};
	public static final String PwMinSymbols[]     = {"devPpwMinSymbols","PasswordMinSymbols"};
	public static final String PWMinUpperC_Keys[]               = {"", "", "", "devPandroidpwMinUCase", "", "",""};
	public static final String PWMinUpperC[]     = {"devPpwMinUpperCase","PasswordMinUpperCase"};
	/**
	 * Android slot only; its table entry defaults to "3" with no comparison.
	 */
	public static final String DeviceEncryptAction_Keys[]     = {"", "",                                       "","devPandroidEncryptAction", "", "",""};
	public static final String DeviceEncryptAction[]     	 = {"devPEncryptionAction","DeviceEncryptAction"};
	/**
	 * This and the next entries marked "=0" in policyTable still carry ">" as comparison, so
	 * isSecurityStronger treats a larger numeric value as stronger.
	 */
	public static final String PwLocalStore_Keys[]     	 = {"", "",                                       "","devPandroidLocalPwStorage", "", "",""};
	public static final String PwLocalStore[]     	 = {"devPdisableLocalPwStorage","PasswordLocalStorage"};
	/**
	 * Only slot 6 is filled, and that slot is in blankToZero.
	 */
	public static final String EnableTouchID_Keys[]     	 = {"", "",                                       "","","","","devPapplAppTouchID"};
	public static final String EnableTouchID[]     	 = {"devPTouchID","EnableTouchID"};
	/**
	 * Android and offset-6 slots are filled; both are in blankToZero.
	 */
	public static final String CopyToClipboard_Keys[]     	 = {"", "",                                       "","devPandroidClipboard", "", "","devPapplAppClipboard"};
	public static final String CopyToClipboard[]     	 = {"devPdisableCopyToClipboard","CopyToClipboard"};
	/**
	 * Its policy table entry has no comparison, unlike the neighbouring CopyToClipboard and
	 * ExportAttachments entries, so isSecurityStronger returns false for it.
	 */
	public static final String LoadRemoteImages_Keys[]     	 = {"", "",                                       "","devPandroidRemoteImages", "", "","devPapplAppRemoteImages"};
	public static final String LoadRemoteImages[]     	 = {"devPprohibitRemoteImages","RemoteImages"};
	public static final String ExportAttachments_Keys[]     	 = {"", "",                                       "","devPandroidExportAttachments", "", "","devPapplAppExportAttachments"};
	public static final String ExportAttachments[]     	 = {"devPdisableExportAttachments","ExportAttachments"};
	
	// Contact groups and vCard 4 format
	public static final String ContactGroups[]     	 = {"devPContactGroups","ContactGroups"};
	/**
	 * policyTable contains two identical entries for this pair; getIndex returns the lower index
	 * and deviceSpecificKey, scanning backwards, meets the higher one first.
	 */
	public static final String VCard4Format[]     		 = {"devPVCard4Format","VCard4Format"};

	/**
	 * Every slot holds a key, including offset 6, and all seven device keys are listed in
	 * blankToZero.
	 */
	public static final String NoAttachments_Keys[]     	 = {"devPNoAttachments",     "devPs60NoAttachments",               "devPapplNoAttachments",     "devPandroidNoAttachments",     "devPwpNoAttachments",     "devPbbNoAttachments",       "devPapplAppNoAttachments"};
	/**
	 * Reuses NoAttachments_Keys[0] as server key, so blankToZero covers the generic key through
	 * that slot.
	 */
	public static final String NoAttachments[]     	 = {NoAttachments_Keys[0],"NoAttachments"};
	/**
	 * Only the BB slot is filled; that slot is in blankToZero.
	 */
	public static final String ManualRoaming_Keys[]     	 = {"", "","","","", "devPbbManualRoam",""};
	public static final String ManualRoaming[]     	 = {"devPManualRoam","ManualSyncWhileRoaming"};
	/**
	 * Apple and Android slots only; the table entry compares with ">".
	 */
	public static final String RequireApprovedapps_Keys[]     	 = {"","",                                       "devPapplApprovedApps","devPandroidApprovedApps","","",""};
	public static final String RequireApprovedapps[]     	 = {"devPrequireApprovedApps","RequireApprovedApps"};

	/**
	 * This and the following device pairs feed deviceTable, whose rows have four columns: server
	 * key, client key, default and type, without device keys or comparison.
	 */
	public static final String DeviceTimeZone[]           = {"devPtz","DeviceTimeZone"};
	public static final String DeviceJavaTimeZone[]       = {"devPandtz","DeviceJavaTimeZone"};
	public static final String DeviceTimeZoneIOS[]        = {"devPiOStz","DeviceTimeZoneIOS"};
	public static final String DeviceLanguage[]           = {"devPlang","DeviceLanguage"};
	public static final String DeviceMessageRetryCount[]  = {"devPmRetryC","DeviceMessageRetryCount"};
	public static final String DeviceMessageRetryInterval[] = {"devPmRetryI","DeviceMessageRetryInterval"};
	public static final String DeviceSMSAddress[]         = {"devPSMSAddr","DeviceSMSAddress"};
	public static final String ExtDomainSupported[]       = {"devPExternalDomainSupported","DeviceSupportsExternalDomain"};
	/**
	 * Same string as APPL_PW_SUPPORT; not listed in deviceTable.
	 */
	public static final String ApplPwSupported[]       = {"devPAppLevelPwSupport","DeviceSupportsApplPassword"};
	public static final String DeviceClientUUID[]          = {"devPclientUUID","DeviceClientUUID"};
	public static final String DeviceAPNSToken[]           = {"devPapnsToken","DeviceAPNSToken"};
	/**
	 * Its deviceTable default is built with Integer.toString(200), giving the string "200".
	 */
	public static final String DeviceAlertsProviderId[]           = {"devPalertsProviderId","DeviceAPNSProviderId"};
	public static final String DeviceAlertsConfig[]           = {"devPalertsConfig","DeviceAlertsConfig"};

	/**
	 * In deviceTable with an empty default, while BanUntrustedCertsSupported and
	 * DeviceToDoCategory below are not in any table.
	 */
	public static final String DeviceSupportsApprovedApps[]         = {"devPsupportsApprovedApps","SupportsApprovedApps"};
	public static final String BanUntrustedCertsSupported[]         = {"devPBanUntrustedCertsSupport","DeviceSupportsBanUntrustedCerts"};
	/**
	 * In deviceTable with default "0" as NUM_TYPE, like ChairCounterSupported.
	 */
	public static final String CalendarAttachmentsSupported[]         = {"devPCalendarAttachmentsSupport","DeviceSupportsCalendarAttachments"};
	public static final String ChairCounterSupported[]         = {"devPChairCounterSupport","DeviceSupportsChairCounters"};
	public static final String DeviceToDoCategory[]         = {"devPtodoCategories","DeviceToDoCategory"};

	/**
	 * Apple and Android slots only; the table entry uses ">" with default "0".
	 */
	public static final String ApprovedAppsTimestamp_Keys[]     	 = {"","","devPapplApprovedAppsTimestamp","devPandroidApprovedAppsTimestamp","","",""};
	public static final String ApprovedAppsTimestamp[]    = {"devPApprovedAppsTimestamp","ApprovedAppsTimestamp"};

	// Ban export of calendar and contacts
	public static final String BanExportCalendar_Keys[]     	 = {"",      "",         "",  "devPandroidBanExportCalendar",     	"",     "",       ""};
	/**
	 * Defaults to "1" in policyTable, while BanExportContacts defaults to "0"; both entries have
	 * no comparison.
	 */
	public static final String BanExportCalendar[]     	 = {"devPexportCalendar",                                                     "ExportCalendar"};
	public static final String BanExportContacts_Keys[]     	 = {"",      "",         "",  "devPandroidBanExportContacts",     	"",     "",       "devPapplAppBanExportContacts"};
	/**
	 * Android and offset-6 slots are filled; both are in blankToZero.
	 */
	public static final String BanExportContacts[]     	 = {"devPdisableExportContacts",                                                     "BanExportContacts"};		
	
	// MAM app configuration
	public static final String MamRequired_Keys[]     	 		    
		= {"",      "",         "",  "devPandroidMamRequired",     	"",     "",       "devPapplAppMamRequired"};
	/**
	 * Android and offset-6 slots only; the generic key and both device keys are in blankToZero.
	 */
	public static final String MamRequired[]     	 		    
		= {"devPmamRequired",  "MamRequired"};
	/**
	 * No device keys; its table entry defaults to "0".
	 */
	public static final String MamCapable[]     	 		    
	 	= {"devPmamCapable",  "MamCapable"};
	/**
	 * Table entry has an empty default and an empty action column, the only blank action in
	 * policyTable.
	 */
	public static final String MamSignature_Keys[]     	 		    
	 	= {"",      "",         "",  "devPandroidMamSignature",     	"",     "",       "devPapplAppMamSignature"};
	public static final String MamSignature[]     	 		    
	 	= {"devPmamSignature", "MamSignature"};


	// Out of office
	public static final String OOO_AVAILABLE =             "devPoooAvailable";
	/**
	 * None of these out-of-office keys are in policyTable, deviceTable or the lists below, so
	 * lookups here return -1 or the key unchanged.
	 */
	public static final String OOO_STATE =                 "devPoooState";
	public static final String OOO_SUBJECT =               "devPoooSubject";
	public static final String OOO_BODY =                  "devPoooBody";
	public static final String OOO_STARTTIME =             "devPoooStartTime";
	public static final String OOO_ENDTIME =               "devPoooEndTime";
	public static final String OOO_EXTERNAL =              "devPoooExternal";
	public static final String OOO_INDEFINITE =            "devPoooIndefinite";
	public static final String OOO_DISPLAYHOURS =          "devPoooDisplayHours";

	/**
	 * Type codes fill column 3 of policyTable and deviceTable rows; the two TEXTLIST_TYPE rows in
	 * policyTable are exactly the two keys placed in textlistTable.
	 */
	public static final String STR_TYPE = "S";
	public static final String NUM_TYPE = "N";
	public static final String TEXTLIST_TYPE = "L";

	/**
	 * JOURNAL_APP is 5, and no constant here takes the value 4.
	 */
	public static final int EMAIL_APP = 1; 
	public static final int CALENDAR_APP = 2;
	public static final int TASK_APP = 3; 
	public static final int JOURNAL_APP = 5;

	// Each entry: {device specific keys or null, {server key, client key, default value, type, comparison, action}}
	private static final String policyTable[][][] = {
		{null,{DeviceAutoSync[0],DeviceAutoSync[1],"1",STR_TYPE,null,"0"}},
		{null,{DevicePowerLevel[0],DevicePowerLevel[1],"20", NUM_TYPE,null,"0"}},
		{null,{DeviceLoggingLevel[0],DeviceLoggingLevel[1],"0",STR_TYPE,null,"0"}},
		{null,{DeviceLogFileSize[0],DeviceLogFileSize[1],"100", NUM_TYPE,null,"0"}},
		{null,{DeviceMailAlwaysBccMyself[0],DeviceMailAlwaysBccMyself[1],"0", NUM_TYPE,null,"0"}}, 
		{null,{ServerPushType[0],ServerPushType[1],"4",STR_TYPE,null,"0"}}, 
		{null,{ApplsToSync[0],ApplsToSync[1], "1:2:3:4:5",TEXTLIST_TYPE,null,"0"}}, 
		{null,{EnableTrunc[0],EnableTrunc[1],"0",STR_TYPE,null,"0"}},
		{null,{TruncationSize[0],TruncationSize[1],Configuration.NTS_DEVP_TRUNCATIONSIZE.getString(),NUM_TYPE,null,"0"}},
		{null,{MaxAttachSize[0],MaxAttachSize[1],Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString(),NUM_TYPE,null,"0"}},
		{null,{EnableAttachments[0],EnableAttachments[1], "1",STR_TYPE,null,"0"}},
		{null,{DeviceAttachSize[0],DeviceAttachSize[1], "500",NUM_TYPE,null,"0"}},
		{null,{StreamingAttachSize[0],StreamingAttachSize[1],"100",NUM_TYPE,null,"0"}},
		{null,{EnableEmailFilter[0],EnableEmailFilter[1],"1",STR_TYPE,null,"0"}},
		{null,{EmailFilter[0],EmailFilter[1],Configuration.NTS_DEVP_EMAILFILTER.getString(),NUM_TYPE,null,"0"}},
		{null,{EmailPriorityFilter[0],EmailPriorityFilter[1],"1",STR_TYPE,null,"0"}}, 
		{null,{EnableCalPrevious[0],EnableCalPrevious[1],"1",STR_TYPE,null,"0"}},
		{null,{EnableCalFuture[0],EnableCalFuture[1],"1",STR_TYPE,null,"0"}},
		{null,{CalFilterPrevDays[0],CalFilterPrevDays[1],Configuration.NTS_DEVP_CALFILTERPREVDAYS.getString(),NUM_TYPE,null,"0"}}, 
		{null,{CalFilterFutureDays[0],CalFilterFutureDays[1],Configuration.NTS_DEVP_CALFILTERFUTUREDAYS.getString(),NUM_TYPE,null,"0"}}, 
		{null,{EnableNotesFilter[0],EnableNotesFilter[1], "1",STR_TYPE,null,"0"}},
		{null,{NotesFilter[0],NotesFilter[1],Configuration.NTS_DEVP_NOTESFILTER.getString(),NUM_TYPE,null,"0"}},
		{null,{TasksFilter[0],TasksFilter[1], "2",STR_TYPE,null,"0"}},

		{null,{PEAKSCHEDULE[0],PEAKSCHEDULE[1],"1",NUM_TYPE,null,"0"}},
		{null,{OFFPEAKSCHEDULE[0],OFFPEAKSCHEDULE[1],"1",NUM_TYPE,null,"0"}},
		{null,{PEAKDAYS[0],PEAKDAYS[1],"31",NUM_TYPE,null,"0"}},
		{null,{PEAKENDTIME[0],PEAKENDTIME[1],"1020",NUM_TYPE,null,"0"}},
		{null,{PEAKSTARTTIME[0],PEAKSTARTTIME[1],"480",NUM_TYPE,null,"0"}},
		{null,{ROAMING[0],ROAMING[1], "0",NUM_TYPE,null,"0"}},
		{null,{ALLOWSMS[0],ALLOWSMS[1], "0",NUM_TYPE,null,"0"}},
		{null,{LOWBATTERYDISABLE[0],LOWBATTERYDISABLE[1], "1",NUM_TYPE,null,"0"}},
		{null,{LockedSettings[0],LockedSettings[1],"",TEXTLIST_TYPE,null,"0"}},
		{null,{EMAIL_USER_LIMIT,EMAIL_USER_LIMIT, "0",STR_TYPE,null,"0"}},
		{null,{CAL_PAST_USER_LIMIT,CAL_PAST_USER_LIMIT, "0",STR_TYPE,null,"0"}},
		{null,{CAL_FUTURE_USER_LIMIT,CAL_FUTURE_USER_LIMIT, "0", STR_TYPE,null,"0"}},
		{null,{JOURNAL_USER_LIMIT,JOURNAL_USER_LIMIT, "0",STR_TYPE,null,"0"}},
		{null,{APPROVALENABLED[0],APPROVALENABLED[1],"0",STR_TYPE,null,"0"}},
		{null,{APPROVALNUMBER[0],APPROVALNUMBER[1],"1",NUM_TYPE,null,"0"}},
		{null,{APPROVALNOTIFY[0],APPROVALNOTIFY[1],"",STR_TYPE,null,"0"}},
		{null,{ContactGroups[0],ContactGroups[1],"0",STR_TYPE,null,"0"}},
		{null,{VCard4Format[0],VCard4Format[1],"0",STR_TYPE,null,"0"}},
		{null,{VCard4Format[0],VCard4Format[1],"0",STR_TYPE,null,"0"}},
		{null,{MamCapable[0],MamCapable[1],"0",STR_TYPE,null,"0"}},				
		
		{null,{SummarySyncEnable[0],SummarySyncEnable[1],Configuration.NTS_DEVP_SUMMARY_SYNC_ENABLED.getString(),STR_TYPE,null,"0"}},
		{null,{SummarySyncLimit[0],SummarySyncLimit[1],Configuration.NTS_DEVP_SUMMARY_SYNC_LIMIT.getString(),NUM_TYPE,null,"0"}},
		{null,{DeviceSyncTimeLimitCal[0],DeviceSyncTimeLimitCal[1],"-1",STR_TYPE,null,"0"}},
		{null,{DeviceSyncTimeLimitEmail[0],DeviceSyncTimeLimitEmail[1],"-1",STR_TYPE,null,"0"}},

		// Device specific settings
		{SCE_Keys, 				{StorageCardEncrypt[0], StorageCardEncrypt[1], "0", STR_TYPE, ">","0"}},				 	// > -> More Secure
		{SCEAction_Keys, 		{StorageCardEncryptAction[0], StorageCardEncryptAction[1], "1", STR_TYPE, null,"0"}},
		{EnablePW_Keys,         {EnableDevPassword[0], EnableDevPassword[1], "0", STR_TYPE, ">","1"}},			 	// > -> More Secure
		{EnablePWAction_Keys, 	{DevPasswordAction[0], DevPasswordAction[1], "1", STR_TYPE, null,"1"}},
		{PWLength_Keys,         {PasswordLength[0], PasswordLength[1], "8", NUM_TYPE, ">","1"}}, 					// > -> More Secure
		{PWStrength_Keys, 		{PasswordStrength[0], PasswordStrength[1], "1", STR_TYPE, ">","1"}}, 				// > -> More Secure
		{PWAndroid10_Keys, 		{PwAndroid10Strength[0], PwAndroid10Strength[1], "1", STR_TYPE, ">","1"}}, 				// Android 10 password strength
		{Inactivity_Keys, 		{MaxInactivityTimeout[0], MaxInactivityTimeout[1], "30", NUM_TYPE, "<","1"}}, 		// < -> More Secure
		{EnableWipe_Keys, 		{EnableLocalWipe[0], EnableLocalWipe[1], "0", STR_TYPE, ">","1"}}, 				 	// > -> More Secure
		{WipeCount_Keys, 		{LocalWipePwCount[0], LocalWipePwCount[1], "7", NUM_TYPE, "<","1"}}, 				// < -> More Secure
		{PWUpperLower_Keys, 	{PWUseUpperLower[0], PWUseUpperLower[1], "0", NUM_TYPE, ">","1"}}, 					// > -> More Secure
		{PWAlphanumeric_Keys, 	{PWUseAlphanumeric[0], PWUseAlphanumeric[1], "0", STR_TYPE, ">","1"}}, 			 	// > -> More Secure
		{PWRepeatChar_Keys, 	{PWMaxRepeatChar[0], PWMaxRepeatChar[1], "0", NUM_TYPE, "<","1"}}, 					// < -> More Secure
		{PWHistory_Keys, 		{PWHistory[0],PWHistory[1], "0", NUM_TYPE, ">","1"}}, 								// > -> More Secure
		{PWExpire_Keys, 		{PWExpireDays[0],PWExpireDays[1], "0", NUM_TYPE, "<","1"}}, 						// < -> More Secure
		{PWConsec_Keys, 		{PWConsecNumbers[0],PWConsecNumbers[1], "0", NUM_TYPE, ">","1"}},					// > -> More Secure
		{BanUnsecure_Keys, 		{BanUnsecure[0],BanUnsecure[1], "0", STR_TYPE, null,"1"}},
		{BanUnsecureAction_Keys,{BanUnsecureAction[0],BanUnsecureAction[1], "1", STR_TYPE, null,"0"}},
		{PWComplex_Keys, 		{PWComplex[0],PWComplex[1], "0", STR_TYPE, ">","1"}},
		{PWComplexCount_Keys, 	{PWComplexCount[0],PWComplexCount[1], "0", NUM_TYPE, ">","1"}},
		{BanCamera_Keys,        {BanCamera[0],BanCamera[1], "0", STR_TYPE, ">","1"}},
		{BanCameraAction_Keys, 	{BanCameraAction[0],BanCameraAction[1], "3", STR_TYPE, null,"1"}},
		{ExtDomain_Keys,		{ExtDomain[0],ExtDomain[1],"0",STR_TYPE,null, "0"}},
		{ExtDomainExclude_Keys, {ExtDomainExclude[0],ExtDomainExclude[1],"",STR_TYPE,null, "0"}},
		{ExtDomainMsg_Keys, 	{ExtDomainMsg[0],ExtDomainMsg[1],"",STR_TYPE,null,"0"}},
		{ExtDomainValidation_Keys, {ExtDomainValidation[0], ExtDomainValidation[1],"0",STR_TYPE,null,"0"}},
		{ApplLevelPW_Keys,		{ApplLevelPW[0],ApplLevelPW[1],"0",STR_TYPE,">","1"}},
		{ApplLevelPWTO_Keys,	{ApplLevelPWTO[0],ApplLevelPWTO[1],"30",NUM_TYPE,"<","1"}},							
		{ApplWipe_Keys,			{ApplWipe[0],ApplWipe[1],"0",STR_TYPE,">","1"}},
		{ApplWipeCount_Keys,	{ApplWipeCount[0],ApplWipeCount[1],"7",NUM_TYPE,"<","1"}},							
		{ApplLevelPWLength_Keys, 	{ApplLevelPasswordLength[0],ApplLevelPasswordLength[1],"8",NUM_TYPE,">","1"}}, 	// > -> More Secure
		{ApplLevelPWStrength_Keys, 	{ApplLevelPasswordStrength[0],ApplLevelPasswordStrength[1],"1",STR_TYPE,">","1"}}, // > -> More Secure
		{ApplLevelPWHistory_Keys, 	{ApplLevelPWHistory[0],ApplLevelPWHistory[1], "0", NUM_TYPE, ">","1"}}, 			// > -> More Secure	
		{ApplLevelPWExpire_Keys, 		{ApplLevelPWExpireDays[0],ApplLevelPWExpireDays[1], "0", NUM_TYPE, "<","1"}}, 			// < -> More Secure	
		{ApplLevelPWComplex_Keys, 	{ApplLevelPWComplex[0],ApplLevelPWComplex[1],"0",STR_TYPE,">","1"}},
		{PwMinLetters_Keys, 	{PwMinLetters[0],PwMinLetters[1],"0",NUM_TYPE,">","1"}}, 								// > -> More Secure	
		{PWMinLowerC_Keys, 	{PWMinLowerC[0],PWMinLowerC[1],"0",NUM_TYPE,">","1"}}, 									// > -> More Secure	
		{PwMinNonLetter_Keys, 	{PwMinNonLetter[0],PwMinNonLetter[1],"0",NUM_TYPE,">","1"}}, 							// > -> More Secure	
		{PwMinNumeric_Keys, 	{PwMinNumeric[0],PwMinNumeric[1],"0",NUM_TYPE,">","1"}}, 								// > -> More Secure	
		{PwMinSymbols_Keys, 	{PwMinSymbols[0],PwMinSymbols[1],"0",NUM_TYPE,">","1"}}, 								// > -> More Secure	
		{PWMinUpperC_Keys, 	{PWMinUpperC[0],PWMinUpperC[1],"0",NUM_TYPE,">","1"}}, 									// > -> More Secure	
		{DeviceEncryptAction_Keys,{DeviceEncryptAction[0],DeviceEncryptAction[1],"3",STR_TYPE,null, "0"}},
		{PwLocalStore_Keys, 	{PwLocalStore[0],PwLocalStore[1],"0",STR_TYPE,">","0"}},								// =0
		{EnableTouchID_Keys, 	{EnableTouchID[0],EnableTouchID[1],"0",STR_TYPE,">","0"}},								// =0
		{CopyToClipboard_Keys, 	{CopyToClipboard[0],CopyToClipboard[1],"0",STR_TYPE,">","0"}},							// =0
		{ExportAttachments_Keys, 	{ExportAttachments[0],ExportAttachments[1],"0",STR_TYPE,">","0"}},					// =0
		{NoAttachments_Keys, 	{NoAttachments[0],NoAttachments[1],"0",STR_TYPE,">","0"}},								// =0
		{RequireApprovedapps_Keys, 	{RequireApprovedapps[0],RequireApprovedapps[1],"0",STR_TYPE,">","0"}},				// =0
		{ManualRoaming_Keys, 	{ManualRoaming[0],ManualRoaming[1],"0",STR_TYPE,">","0"}},								// =0
		{ApprovedAppsTimestamp_Keys,	{ApprovedAppsTimestamp[0],ApprovedAppsTimestamp[1],"0",STR_TYPE,">","0"}},		// =0
		{EncryptOtherDevice_Keys, 	{EncryptOtherDevice[0],EncryptOtherDevice[1],"0",STR_TYPE,">","1"}},
		{EncryptDevice_Keys, 		{EncryptDevice[0],EncryptDevice[1],"0",STR_TYPE,">","1"}},
		{BanExportCalendar_Keys, 	{BanExportCalendar[0],BanExportCalendar[1],"1",STR_TYPE,null,"0"}},  // Ban Export of Calendar to Native
		{BanExportContacts_Keys, 	{BanExportContacts[0],BanExportContacts[1],"0",STR_TYPE,null,"0"}},  // Ban Export of Contacts to Native
		{BanUntrustedCerts_Keys,	{BanUntrustedCerts[0],BanUntrustedCerts[1],"0",STR_TYPE,null,"0"}},
		{MamRequired_Keys,			{MamRequired[0],MamRequired[1],"0",STR_TYPE,null,"0"}},
		{MamSignature_Keys,			{MamSignature[0],MamSignature[1],"",STR_TYPE,null,""}},
		{LoadRemoteImages_Keys,		{LoadRemoteImages[0],LoadRemoteImages[1],"0",STR_TYPE,null,"0"}},
	};
	/**
	 * Assigned once during class initialisation from policyTable, so it must be declared after the
	 * table; getIndex2, deviceSpecificKey and the v1TOv2 loop bound their scans with it, whereas
	 * getIndex uses policyTable.length.
	 */
	public static int POLICYTABLELENGTH = DevProfileConstants.policyTable.length;

	/**
	 * Returns the key to store for entry index on device type devType: the server key when the
	 * entry has no device keys, otherwise the device key at that offset, which may be empty. index
	 * must lie between 0 and POLICYTABLELENGTH - 1; devType is read only on the device-key branch,
	 * where it must be 0 to 6. Example: index 0 (DeviceAutoSync) gives "devPdPType" for any
	 * devType, and the EnableDevPassword entry with devType 3 gives "devPandroidpwEnable".
	 */
	public static String getXMLKeyByDeviceType(int devType, int index){
		if (null == policyTable[index][0]){
			// Every XLog call in this class sits behind isLoggable, so trace arguments are only
			// built when that level is enabled.
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util",  "DevProfileConstants",  "getXMLKeyByDeviceType", 1155, 0, devType, index, policyTable[index][1][0]);
			}
			// Entries without device keys answer with column 0 of the value row, so devType is
			// ignored and may even be out of range here.
			return policyTable[index][1][0];
		} else{
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util",  "DevProfileConstants",  "getXMLKeyByDeviceType", 1159, 0, devType, index, policyTable[index][0][devType]);
			}
			// An empty slot is returned as the empty string; callers receiving "" get no
			// device-specific key for that type.
			return policyTable[index][0][devType];
		}
	}

	// Returns a policy table value by table and value index
	public static String getXMLValue(int tableIndex, int valueIndex){
		// valueIndex selects a column of the value row: 0 server key, 1 client key, 2 default, 3
		// type, 4 comparison, 5 action. Example: getXMLValue(getIndex("devPpwLen"), 2) returns
		// "8"; an index outside the table or row throws ArrayIndexOutOfBoundsException.
		return policyTable[tableIndex][1][valueIndex];
	}

	//get index from key
	public static int getIndex(String key){
		// Linear scan over the server-key column; returns the first matching entry index or -1, so
		// callers must check for -1 before using the result with getXMLValue or
		// getXMLKeyByDeviceType.
		int notFound = -1;

		for(int i=0; i<policyTable.length;i++){
			// Comparison is case-sensitive and calls equals on key, so a null key throws
			// NullPointerException on the first entry, and ApplsToSyncWrongCase finds nothing.
			if(key.equals(policyTable[i][1][0])){
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.util", "DevProfileConstants", "getIndex", 1180, 0, key, i);
				}
				// Returning on the first hit means duplicated server keys resolve to the lowest
				// index.
				return i;
			}
		}
		return notFound;
	}

	// Get index and device type for input key
	private static int[] getIndex2(Object key){
		// Result holds {entry index, device offset}; {-1, 0} means no match, and callers test
		// rc[0] only.
		int[] rc = {-1, 0};
		// Suffix positions line up with offsets 0 to 5, so a match on "Android" yields device
		// offset 3; offset 6 has no suffix and is never produced.
		String deviceTypeSuffix[] = {"", "Nokia", "Apple", "Android", "WP", "BB"};

		for(int i=0;i<POLICYTABLELENGTH;i++){
			// Matches on the client key (column 1), unlike getIndex and deviceSpecificKey, which
			// match the server key.
			String friendlyStr = policyTable[i][1][1];
			for (int y = 0; y < deviceTypeSuffix.length; y++){
				// Entries are the outer loop, so the earliest matching entry wins:
				// "PasswordLengthAndroid" gives {index of PasswordLength, 3}, and
				// "EncryptedDeviceOnlyBB" gives the EncryptOtherDevice entry with offset 5 even
				// though EncryptDevice has the same client key.
				if(key.equals(friendlyStr + deviceTypeSuffix[y])){
					if(XLog.isLoggable(XLog.FINEST)){
						XLog.zIMPLexiting("com.pelrara.sync.util","DevProfileConstants","getIndex2", 1205, 0, key, i, y);
					}
					rc[0] = i;
					rc[1] = y;
					// The same array that held the defaults is filled and returned, so a fresh
					// array is created per call.
					return rc;
				}
			}
		}
		// Reached only when no client key with any suffix matched.
		return rc;
	}

	/**
	 * Resolves a server key to its device-specific key for devType: the device slot when the
	 * matching entry has device keys (possibly ""), otherwise the input key as given. Example:
	 * ("devPpwEnable", 3) returns "devPandroidpwEnable"; ("devPdPType", 2) returns "devPdPType".
	 */
	public static String deviceSpecificKey(String key,  int devType) {
		// Scanning from the last entry down means that, for a server key present twice, the higher
		// index wins, the opposite of getIndex.
		int i = POLICYTABLELENGTH -1;
		for (; i >= 0; i--){
			// Case-insensitive, so "DEVPDPTYPE" matches the DeviceAutoSync entry; the input
			// spelling, not the table's, is what comes back for entries without device keys.
			if ( key.equalsIgnoreCase(policyTable[i][1][0]))
			{
				// devType must be 0 to 6 here, since the device arrays have seven slots.
				if (null != policyTable[i][0]) return  policyTable[i][0][devType];
				// Leaving the loop on the first match avoids an earlier entry with the same key
				// being inspected.
				break;
			}
		}
		// Also the result when no entry matches, so unknown keys pass through untouched.
		return key;
	}

	// Converts client side setting keys (optionally suffixed by device type) into server policy keys; other keys are copied as they are.
	public static Properties convertProp(Properties settings) {
		// Results go into a new Properties object; the input settings are only read.
		Properties temp = new Properties();
		// Properties is a Hashtable, whose key order is unspecified, so if two input keys map to
		// the same output key the value that survives is not fixed.
		Iterator<Object> keysI = settings.keySet().iterator();
		// Collected only for the FINEST exit trace at the end; it has no effect on the result.
		List<String> listProps = new ArrayList<String>();
		while(keysI.hasNext()) {
			Object key = keysI.next();
			// Example: "EnableDevicePasswordAndroid" gives {EnableDevPassword entry, 3}, which
			// becomes the key "devPandroidpwEnable".
			int[] index = DevProfileConstants.getIndex2(key);
			// Matched client keys are renamed; anything else, including keys already in server
			// form, takes the copy branch.
			if(index[0] != -1) {
				// Skip non-generic keys if no associated setting for device type
				if(index[1] > 0 && null == DevProfileConstants.policyTable[index[0]][0]) {
					// The skip is logged at FINE, a coarser level than the method's exit trace.
					if(XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.util", "DevProfileConstants", "convertProp", 1257, 0, "Skipping, no setting associated with input key "+ key);
					}
					// A suffixed key whose entry has no device keys, such as
					// "DeviceAutoSyncApple", is dropped from the result rather than copied under
					// its original name.
					continue;
				}
				// getIndex2 returns {entry, device} while getXMLKeyByDeviceType takes (device,
				// entry), hence index[1] is passed first. Example: "DeviceAutoSync" gives {0, 0}
				// and the key "devPdPType".
				String tempKey = DevProfileConstants.getXMLKeyByDeviceType(index[1], index[0]);
				// The value is taken from settings unchanged; only the key is translated.
				temp.put(tempKey, settings.get(key));
				listProps.add(tempKey + "=" + settings.get(key) + " : policyTable key");
			}
			else {
				// Unmatched keys keep their original name and value.
				temp.put(key, settings.get(key));
				listProps.add(key + "=" + settings.get(key) + " : input key");
			}
		}
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "DevProfileConstants", "convertProp", 1270, 0, listProps);
		}
		// Contains one entry per input key except those skipped above, with duplicate output keys
		// collapsed.
		return temp;
	}

	/**
	 * Compares two strings representing a given security policy at the same index in the policyTable to determine if 
	 * the new value is more secure as specified by the comparison of the policy (e.g. >, < comparisons).
	 *  
	 * @param index
	 * @param newValue
	 * @param oldValue
	 * @return True if the new value is more secure according to the value comparison found in the policyTable,
	 *         or if the values cannot be compared.
	 */
	public static boolean isSecurityStronger(int index, String newValue, String oldValue) {
		// Used only in the trace message of the catch block.
		final String methodName = "isSecurityStronger";
		// Stays false for every case filtered out by the guard below, including equal values.
		boolean rc = false;
		
		// Read before the try, so an index outside policyTable throws instead of being forgiven.
		// The guard that follows returns false when the entry has no comparison, when newValue is
		// "0", or when newValue is "" while oldValue is "0".
		final String comparsionType = DevProfileConstants.policyTable[index][1][4];
		
		// No comparison for policies without a comparison type, a "0" new value, or a blank new value over a "0" old value
		if(null != comparsionType && !"0".equals(newValue) && (!"".equals(newValue) || !"0".equals(oldValue))) {
			// Both values are parsed as int; anything unparseable, including null, "" or a value
			// beyond int range, lands in the catch.
			try {
				// ">" means a larger number is stronger: ("10", "8") on PasswordLength gives true,
				// ("8", "8") gives false.
				if(">".equals(comparsionType)) {
					if( 	Integer.parseInt(newValue) > Integer.parseInt(oldValue) ) {
						rc = true;
					}
				}
				else {
					// Any comparison other than ">" is treated as "<", so a smaller number is
					// stronger: ("15", "30") on MaxInactivityTimeout gives true.
					if(Integer.parseInt(newValue) < Integer.parseInt(oldValue)) {
						rc = true;
					}
				}
			}
			catch(Exception errComp) {
				// If unable to compare the value due to something unexpected, be forgiving
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", "DevProfileConstants", methodName, 1308, 0, "Unable to compare values " + newValue + "," + oldValue + " with index " + index + ", errComp");
				}
				// Unparseable input counts as stronger; for example newValue "" over oldValue "5"
				// passes the guard, fails parsing and returns true.
				rc = true;
			}
		}
		// Only the two comparison outcomes and the catch set true; every other path returns false.
		return rc;
	}
	


	//////////////////// device settings ////////////
	public static final String[][] deviceTable = {
		{DeviceTimeZone[0],DeviceTimeZone[1],"", STR_TYPE},
		{DeviceJavaTimeZone[0],DeviceJavaTimeZone[1],"", STR_TYPE},
		{DeviceTimeZoneIOS[0],DeviceTimeZoneIOS[1],"", STR_TYPE},
		{DeviceLanguage[0],DeviceLanguage[1],"", STR_TYPE},
		{DeviceMessageRetryCount[0],DeviceMessageRetryCount[1],"5", NUM_TYPE},
		{DeviceMessageRetryInterval[0],DeviceMessageRetryInterval[1],"20", NUM_TYPE},
		{DeviceSMSAddress[0],DeviceSMSAddress[1],"", STR_TYPE},
		{DeviceClientUUID[0],DeviceClientUUID[1],"", STR_TYPE},
		{DeviceAPNSToken[0],DeviceAPNSToken[1],"", STR_TYPE},
		{DeviceAlertsProviderId[0],DeviceAlertsProviderId[1],Integer.toString(200), STR_TYPE},
		{DeviceAlertsConfig[0],DeviceAlertsConfig[1],"", STR_TYPE},
		{DeviceSupportsApprovedApps[0],DeviceSupportsApprovedApps[1],"", STR_TYPE},
		{CalendarAttachmentsSupported[0],CalendarAttachmentsSupported[1],"0", NUM_TYPE},
		{ChairCounterSupported[0],ChairCounterSupported[1],"0", NUM_TYPE},
	};

	/**
	 * Empty array, so the loop at the end of the serverCapabilities block performs no iterations.
	 */
	public static final String v1TOv2Table[] = new String[0];
	/**
	 * Filled by the serverCapabilities static block with the policyTable index of every entry
	 * whose server key appears in v1TOv2Table; with that table empty it stays empty.
	 */
	public static final List<Integer> v1TOv2Index = new ArrayList<Integer>();

	/**
	 * Holds generic server keys and individual device keys, all filled by the static block further
	 * down.
	 */
	public static final List<String> blankToZero = new ArrayList<String>();
	/**
	 * Not final and reassignable, unlike the other lists; it holds the server keys of the two
	 * TEXTLIST_TYPE entries.
	 */
	public static List<String> textlistTable = new ArrayList<String>(); // List of comma delimited work containing fields
	static {
		// Must run after ApplsToSync and LockedSettings are initialised, which textual order
		// guarantees.
		textlistTable.add(DevProfileConstants.ApplsToSync[0]);
		textlistTable.add(DevProfileConstants.LockedSettings[0]);
	}
	/**
	 * Listed in noSave together with profileVersion.
	 */
	public static final String UPDATEREQUIRED            = "devPUReqd";

	public static final String AUTOSYNCPORT  = "devPport";
	public static final String ENCRYPTIONPASSWORDREQUIRED = "encryptpw";

	// Server capability keys
	public final static String TS_ACTION_PING_SUPPORT = "tsActionPing";
	public final static String TS_CALENDAR_RFC2445 = "tsCalendarRFC2445";
	public final static String TS_CALENDAR_RICHTEXT_TO_DEVICE = "tsCalendarRichTextToDevice";
	public final static String TS_CONNECTIONS_COMMUNITIES_SUPPORT = "tsConnectionsCommunities";
	public final static String TS_CONNECTIONS_FILES_SUPPORT = "tsConnectionsFiles";
	public final static String TS_CONNECTIONS_PROFILES_SUPPORT = "tsConnectionsProfiles";
	public final static String TS_CONTACT_SUPPORT = "tsContactSupport";
	public final static String TS_CONTACTS_GROUPS = "tsContactsGroups";
	public final static String TS_CONTACTS_VCARD4 = "tsContactsVCard4";
	public final static String TS_CONTACTS_VCARD4_FORMAT = "tsContactsVCard4Format";
	public final static String TS_CHANGEDEVICEID_SUPPORT = "tsChangeDeviceId";
	public final static String TS_CONVERSATION_SUPPORT = "tsConversations";
	public final static String TS_EMAILENCRYPTION_SUPPORT = "tsMailEncrypt";
	public final static String TS_EXTERNAL_URL = "tsExternalURL";
	public final static String TS_EXTERNAL_URL_ENFORCED = "tsExternalURLEnforced";
	public final static String TS_FAVORITES_SUPPORT = "tsFavorites";
	public final static String TS_RESOLVERECIPIENTS_SUPPORT = "tsResolveRecipients";
	public final static String TS_GENERATEDEVICECONFIG_SUPPORT = "tsGenerateDeviceConfig";
	public final static String TS_GHOSTING_SUPPORT = "tsGhosting";
	public final static String TS_GOOGLEPLAY_FORCE_UPGRADE = "tsGooglePlayUpgrade";
	public final static String TS_GT24_HOUR_MEETING_SUPPORT = "tsGT24HM";
	public final static String TS_IMSMO_ADDRESS_LOOKUP_SUPPORT = "tsIMSMOAddressLookup";
	public final static String TS_IMSMO_ALLOW_DELEGATION_SUPPORT = "tsIMSMOAllowDelegation";
	public final static String TS_IMSMO_AUTO_LOGIN_SUPPORT = "tsIMSMOAutoLogin";
	public final static String TS_IMSMO_DATA_ACCUMULATION_SUPPORT = "tsIMSMODataAccumulation";
	public final static String TS_IMSMO_GHOSTING_SUPPORT = "tsIMSMOGhosting";
	public final static String TS_IMSMO_SEND_ALL_REST_ENABLED = "tsIMSMOSendAllREST";
	public final static String TS_IMSMO_SEND_ENCRYPTED_REST_ENABLED = "tsIMSMOSendEncryptedREST";
	public final static String TS_IMSMO_VERSE_SEARCH_SUPPORT = "tsIMSMOVerseSearch";
	public final static String TS_INVITEESTATUS_SUPPORT = "tsInviteeStatus";
	public final static String TS_ISMANAGED_SUPPORT = "tsIsManaged";
	public final static String TS_JUNKSYNC_SUPPORT = "tsJunkSync";
	public final static String TS_MUTE_THREAD_SUPPORT = "tsMuteThread";
	public final static String TS_NEEDSACTION_SUPPORT = "tsNeedsAction";
	public final static String TS_NEWRELIC_VERSEMOBILE = "tsNewRelicVerseMobile";
	public final static String TS_OOODATETIME_SUPPORT = "tsOOODateTime";
	public final static String TS_PUSH_PROTOCOL_VERSION_MAX = "tsPushProtocolVersionMax";
	public final static String TS_PUSH_ALERTS_PROVIDER_IDS_ENABLED = "tsPushAlertsProviderIdsEnabled";
	public final static String TS_PUSH_ALERTS_VERSION_MAX = "tsPushAlertsVersionMax";
	public final static String TS_PUSHFCM_SUPPORT = "tsPushFCM";
	public final static String TS_SAMETIME_CHAT_SUPPORT = "tsSametimeChat";
	public final static String TS_SAMETIME_MEETINGS_SUPPORT = "tsSametimeMeetings";
	public final static String TS_SERVERVERSION = "tsServerVer";
	public final static String TS_SMARTFORWARDREPLY_SUPPORT = "tsSmartForwardReply";
	public final static String TS_SMIME_SUPPORT = "tsSMIME";
	public final static String TS_SOLR_SUPPORT = "tsSolr";
	public final static String TS_SUGGESTIONS_SUPPORT = "tsSuggestions";
	public final static String TS_SUMMARYSYNC = "tsSummarySync";
	public final static String TS_TEAM_ANALYTICS_SUPPORT = "tsTeamAnalytics";
	public final static String TS_TRASHSYNC_SUPPORT = "tsTrashSync";
	public final static String TS_TSS_MAX_OBJ_SIZE = "tsTSSMaxObjSize";
	public final static String TS_VERSE_MULTIPLE_ACCOUNTS = "tsVerseMultipleAccounts";
	public final static String TS_XML_PRESERVE_CRLF = "tsXMLPreserveCRLF";
	/**
	 * Unlike the following three keys, this one is not in alwaysLocked.
	 */
	public final static String DEVP_ISMANAGED = "devPisManaged";
	public final static String DEVP_MIN_LOOKUP_LENGTH = "devPlookupMinLen";
	/**
	 * DEVP_MAIL_ADDRESS_LIST and DEVP_USER_NAME are in alwaysLocked, so they also end up in
	 * noSave.
	 */
	public final static String DEVP_MAIL_ADDRESS_LIST = "devPmailAddressList";
	public final static String DEVP_USER_NAME = "devPuserName";

	// User Specific items that need to be persisted to server
	public static final String UPDATETIME = "updateTime";

	// Field names of profile properties that are not saved back to the server
	public static final List<String> noSave = new ArrayList<String>();

	/**
	 * Filled in the next static block and then copied wholesale into noSave.
	 */
	public static final List<String> alwaysLocked = new ArrayList<String>();

	static {
		// Entries are server keys only; per-device keys such as EnablePW_Keys[3] are not in this
		// list.
		alwaysLocked.add(DevProfileConstants.MaxAttachSize[0]);
		alwaysLocked.add(DevProfileConstants.StorageCardEncrypt[0]);
		alwaysLocked.add(DevProfileConstants.StorageCardEncryptAction[0]);
		alwaysLocked.add(DevProfileConstants.EnableDevPassword[0]);
		alwaysLocked.add(DevProfileConstants.DevPasswordAction[0]);
		alwaysLocked.add(DevProfileConstants.PasswordLength[0]);
		alwaysLocked.add(DevProfileConstants.PasswordStrength[0]);
		alwaysLocked.add(DevProfileConstants.PwAndroid10Strength[0]);
		alwaysLocked.add(DevProfileConstants.MaxInactivityTimeout[0]);
		alwaysLocked.add(DevProfileConstants.EnableLocalWipe[0]);
		alwaysLocked.add(DevProfileConstants.LocalWipePwCount[0]);
		alwaysLocked.add(DevProfileConstants.PWUseUpperLower[0]);
		alwaysLocked.add(DevProfileConstants.PWUseAlphanumeric[0]);
		alwaysLocked.add(DevProfileConstants.PWMaxRepeatChar[0]);
		alwaysLocked.add(DevProfileConstants.PWHistory[0]);
		alwaysLocked.add(DevProfileConstants.PWExpireDays[0]);
		alwaysLocked.add(DevProfileConstants.PWConsecNumbers[0]);
		alwaysLocked.add(DevProfileConstants.BanUnsecure[0]);
		alwaysLocked.add(DevProfileConstants.BanUnsecureAction[0]);
		alwaysLocked.add(DevProfileConstants.PWComplex[0]);
		alwaysLocked.add(DevProfileConstants.PWComplexCount[0]);
		alwaysLocked.add(DevProfileConstants.BanCamera[0]);
		alwaysLocked.add(DevProfileConstants.BanCameraAction[0]);
		alwaysLocked.add(DevProfileConstants.EncryptDevice[0]);
		alwaysLocked.add(DevProfileConstants.EncryptOtherDevice[0]);
		alwaysLocked.add(DevProfileConstants.APPROVALENABLED[0]);
		alwaysLocked.add(DevProfileConstants.APPROVALNUMBER[0]);
		alwaysLocked.add(DevProfileConstants.APPROVALNOTIFY[0]);
		alwaysLocked.add(DevProfileConstants.ExtDomain[0]);
		alwaysLocked.add(DevProfileConstants.ExtDomainExclude[0]);
		alwaysLocked.add(DevProfileConstants.ExtDomainMsg[0]);
		alwaysLocked.add(DevProfileConstants.ExtDomainValidation[0]);
		alwaysLocked.add(DevProfileConstants.DEVP_MAIL_ADDRESS_LIST);
		alwaysLocked.add(DevProfileConstants.DEVP_USER_NAME);
		// Application level password policies
		alwaysLocked.add(DevProfileConstants.ApplLevelPW[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWTO[0]);
		alwaysLocked.add(DevProfileConstants.ApplWipe[0]);
		alwaysLocked.add(DevProfileConstants.ApplWipeCount[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPwMinLetters[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWMinLowerC[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPwMinNonLetter[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPwMinNumeric[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPwMinSymbols[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWMinUpperC[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPasswordLength[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPasswordStrength[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWHistory[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWExpireDays[0]);
		alwaysLocked.add(DevProfileConstants.ApplLevelPWComplex[0]);
		alwaysLocked.add(DevProfileConstants.PwMinLetters[0]);
		alwaysLocked.add(DevProfileConstants.PWMinLowerC[0]);
		alwaysLocked.add(DevProfileConstants.PwMinNonLetter[0]);
		alwaysLocked.add(DevProfileConstants.PwMinNumeric[0]);
		alwaysLocked.add(DevProfileConstants.PwMinSymbols[0]);
		alwaysLocked.add(DevProfileConstants.PWMinUpperC[0]);
		alwaysLocked.add(DevProfileConstants.DeviceEncryptAction[0]);
		alwaysLocked.add(DevProfileConstants.PwLocalStore[0]);
		alwaysLocked.add(DevProfileConstants.CopyToClipboard[0]);
		alwaysLocked.add(DevProfileConstants.LoadRemoteImages[0]);
		alwaysLocked.add(DevProfileConstants.ExportAttachments[0]);
		alwaysLocked.add(DevProfileConstants.EMAIL_USER_LIMIT);
		alwaysLocked.add(DevProfileConstants.CAL_PAST_USER_LIMIT);
		alwaysLocked.add(DevProfileConstants.CAL_FUTURE_USER_LIMIT);
		alwaysLocked.add(DevProfileConstants.JOURNAL_USER_LIMIT);
		alwaysLocked.add(DevProfileConstants.NoAttachments[0]);
		alwaysLocked.add(DevProfileConstants.RequireApprovedapps[0]);
		alwaysLocked.add(DevProfileConstants.DEVP_MIN_LOOKUP_LENGTH);
		alwaysLocked.add(DevProfileConstants.ManualRoaming[0]);
		alwaysLocked.add(DevProfileConstants.ApprovedAppsTimestamp[0]);
		alwaysLocked.add(DevProfileConstants.BanExportCalendar[0]); // Ban Export of Calendar to Native
		alwaysLocked.add(DevProfileConstants.BanExportContacts[0]); // Ban Export of Contacts to Native
		alwaysLocked.add(DevProfileConstants.BanUntrustedCerts[0]);			
		alwaysLocked.add(DevProfileConstants.EnableTouchID[0]);
		alwaysLocked.add(DevProfileConstants.MamRequired[0]);
		alwaysLocked.add(DevProfileConstants.MamSignature[0]);

		// noSave starts with the three keys that are not in alwaysLocked.
		noSave.add(DevProfileConstants.LockedSettings[0]);
		noSave.add(DevProfileConstants.UPDATEREQUIRED);
		noSave.add(DevProfileConstants.profileVersion);
		// addAll copies alwaysLocked as it stands at this point, so keys added to alwaysLocked
		// later would not reach noSave; that is why this step follows the last alwaysLocked
		// addition.
		noSave.addAll(alwaysLocked);

		// Keys whose blank values are treated as "0"
		blankToZero.add(DevProfileConstants.StorageCardEncrypt[0]);
		// Device keys are listed one by one because blankToZero is keyed by exact strings; listing
		// only the generic server key would not cover "devPs60SCEncrypt".
		blankToZero.add(DevProfileConstants.SCE_Keys[1]);
		blankToZero.add(DevProfileConstants.EnableDevPassword[0]);
		// Slots 1 to 5 are listed and slot 6 is not, since EnablePW_Keys[6] is the empty string.
		blankToZero.add(DevProfileConstants.EnablePW_Keys[1]);
		blankToZero.add(DevProfileConstants.EnablePW_Keys[2]);
		blankToZero.add(DevProfileConstants.EnablePW_Keys[3]);
		blankToZero.add(DevProfileConstants.EnablePW_Keys[4]);
		blankToZero.add(DevProfileConstants.EnablePW_Keys[5]);
		blankToZero.add(DevProfileConstants.EnableLocalWipe[0]);
		blankToZero.add(DevProfileConstants.EnableWipe_Keys[1]);
		blankToZero.add(DevProfileConstants.EnableWipe_Keys[2]);
		blankToZero.add(DevProfileConstants.EnableWipe_Keys[3]);
		blankToZero.add(DevProfileConstants.EnableWipe_Keys[4]);
		blankToZero.add(DevProfileConstants.EnableWipe_Keys[5]);
		blankToZero.add(DevProfileConstants.BanCamera[0]);
		blankToZero.add(DevProfileConstants.BanCamera_Keys[2]);
		blankToZero.add(DevProfileConstants.BanCamera_Keys[3]);
		blankToZero.add(DevProfileConstants.BanUnsecure[0]);
		blankToZero.add(DevProfileConstants.BanUnsecure_Keys[1]);
		blankToZero.add(DevProfileConstants.BanUnsecure_Keys[2]);
		blankToZero.add(DevProfileConstants.BanUnsecure_Keys[3]);
		blankToZero.add(DevProfileConstants.PWUseUpperLower[0]);
		blankToZero.add(DevProfileConstants.PWUpperLower_Keys[1]);
		blankToZero.add(DevProfileConstants.PWUseAlphanumeric[0]);
		blankToZero.add(DevProfileConstants.PWAlphanumeric_Keys[1]);
		blankToZero.add(DevProfileConstants.PWAlphanumeric_Keys[2]);
		blankToZero.add(DevProfileConstants.PWAlphanumeric_Keys[3]);
		blankToZero.add(DevProfileConstants.PWAlphanumeric_Keys[4]);
		blankToZero.add(DevProfileConstants.PWAlphanumeric_Keys[5]);
		blankToZero.add(DevProfileConstants.PWMaxRepeatChar[0]);
		blankToZero.add(DevProfileConstants.PWRepeatChar_Keys[1]);
		blankToZero.add(DevProfileConstants.PWConsecNumbers[0]);
		blankToZero.add(DevProfileConstants.PWConsec_Keys[1]);
		blankToZero.add(DevProfileConstants.PWComplex[0]);
		blankToZero.add(DevProfileConstants.PWComplex_Keys[2]);
		blankToZero.add(DevProfileConstants.PWComplex_Keys[4]);
		blankToZero.add(DevProfileConstants.PWComplex_Keys[5]);
		blankToZero.add(DevProfileConstants.EncryptDevice[0]);
		blankToZero.add(DevProfileConstants.EncryptOtherDevice[0]);
		blankToZero.add(DevProfileConstants.EncryptOtherDevice_Keys[1]);
		blankToZero.add(DevProfileConstants.EncryptOtherDevice_Keys[3]);
		blankToZero.add(DevProfileConstants.EncryptOtherDevice_Keys[4]);
		blankToZero.add(DevProfileConstants.EncryptOtherDevice_Keys[5]);
		// From here the Android (3) and offset-6 slots dominate, matching where those arrays hold
		// keys.
		blankToZero.add(DevProfileConstants.ExtDomain_Keys[3]);
		blankToZero.add(DevProfileConstants.ExtDomainValidation_Keys[3]);
		blankToZero.add(DevProfileConstants.ApplLevelPW_Keys[3]);
		blankToZero.add(DevProfileConstants.ApplLevelPWTO_Keys[3]);
		blankToZero.add(DevProfileConstants.ApplWipeCount_Keys[3]);
		blankToZero.add(DevProfileConstants.ApplWipe_Keys[3]);
		blankToZero.add(DevProfileConstants.ApplLevelPW_Keys[6]);
		blankToZero.add(DevProfileConstants.ApplLevelPWTO_Keys[6]);
		blankToZero.add(DevProfileConstants.ApplWipeCount_Keys[6]);
		blankToZero.add(DevProfileConstants.ApplWipe_Keys[6]);
		blankToZero.add(DevProfileConstants.ApplLevelPWComplex_Keys[6]);
		blankToZero.add(DevProfileConstants.PwLocalStore_Keys[3]);
		blankToZero.add(DevProfileConstants.CopyToClipboard_Keys[3]);
		blankToZero.add(DevProfileConstants.BanExportCalendar_Keys[3]);
		blankToZero.add(DevProfileConstants.BanExportContacts_Keys[3]);
		blankToZero.add(DevProfileConstants.ExportAttachments_Keys[3]);
		blankToZero.add(DevProfileConstants.CopyToClipboard_Keys[6]);
		blankToZero.add(DevProfileConstants.BanExportContacts_Keys[6]);
		blankToZero.add(DevProfileConstants.ExportAttachments_Keys[6]);
		blankToZero.add(DevProfileConstants.EnableTouchID_Keys[6]);
		// The four user limit keys serve as both server and client key, so one entry each covers
		// them.
		blankToZero.add(DevProfileConstants.EMAIL_USER_LIMIT);
		blankToZero.add(DevProfileConstants.CAL_PAST_USER_LIMIT);
		blankToZero.add(DevProfileConstants.CAL_FUTURE_USER_LIMIT);
		blankToZero.add(DevProfileConstants.JOURNAL_USER_LIMIT);
		blankToZero.add(DevProfileConstants.ROAMING[0]);
		blankToZero.add(DevProfileConstants.LOWBATTERYDISABLE[0]);
		blankToZero.add(DevProfileConstants.EnableTrunc[0]);
		blankToZero.add(DevProfileConstants.EnableAttachments[0]);
		blankToZero.add(DevProfileConstants.EnableEmailFilter[0]);
		blankToZero.add(DevProfileConstants.EmailPriorityFilter[0]);
		blankToZero.add(DevProfileConstants.EnableCalPrevious[0]);
		blankToZero.add(DevProfileConstants.EnableCalFuture[0]);
		blankToZero.add(DevProfileConstants.EnableNotesFilter[0]);
		blankToZero.add(DevProfileConstants.TasksFilter[0]);
		blankToZero.add(DevProfileConstants.APPROVALENABLED[0]);
		blankToZero.add(DevProfileConstants.ManualRoaming_Keys[5]);
		// All seven NoAttachments slots are listed, since that array has a key for every offset.
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[0]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[1]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[2]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[3]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[4]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[5]);
		blankToZero.add(DevProfileConstants.NoAttachments_Keys[6]);
		blankToZero.add(DevProfileConstants.BanUntrustedCerts_Keys[3]);
		blankToZero.add(DevProfileConstants.SummarySyncEnable[0]);
		blankToZero.add(DevProfileConstants.MamRequired[0]);
		blankToZero.add(DevProfileConstants.MamRequired_Keys[3]);
		blankToZero.add(DevProfileConstants.MamRequired_Keys[6]);
		blankToZero.add(DevProfileConstants.LoadRemoteImages_Keys[3]);
		// Last addition; the list has no duplicate guard, so adding an existing key again would
		// store it twice.
		blankToZero.add(DevProfileConstants.LoadRemoteImages_Keys[6]);
	}

	/**
	 * These "devC" keys are not in policyTable, deviceTable or any of the lists, so getIndex
	 * returns -1 and deviceSpecificKey returns them unchanged.
	 */
	public static final String pwStatus = "devCpwEnable";
	public static final String pwLengthStatus = "devCpwLen";
	public static final String pwStrengthStatus = "devCpwStren";
	public static final String pwIATStatus = "devCinactivity";
	public static final String encryptStatus = "devCSCEncrypt";
	public static final String localWipeStatus = "devCwipeLocal";

	public static final String devPwLength = "devCpwLenV";
	public static final String devPwStrengh = "devCpwStrenV";
	public static final String devIAT = "devCinactivityV";

	public static final String securityErrCode = "devCerrCode";

    public static final String securityPending = "securityPending";
    public static final String deviceEncryptStatus = "devCencryption";

    /**
     * Pairs with server key first and client key second, like the policy pairs, but not in any
     * table.
     */
    static public final String[] BanCameraSupported    = {"devCBanCameraSupport","DeviceSupportBanCamera"};
    static public final String[] ComplexPwSupported    = {"devCcomplexPwSupport","ComplexPasswordsSupported"};

    //#### iOS Encrypted Device Check #####
    public static final String encryptedStatus = "devCdeviceEncrypted";
    public static final String encryptionSupported = "devCdeviceEncryptionSupport";

	/**
	 * Each of these twenty names is used only as a key of lockFieldMapping below.
	 */
	public static final String applsHA = "applsHA";
	public static final String peakOperationTypeHA = "PeakOperationTypeHA";
	public static final String offPeakOperationTypeHA = "OffPeakOperationTypeHA";
	public static final String peakDaysHA = "PeakDaysHA";
	public static final String peakStartTimeHA = "PeakStartTimeHA";
	public static final String peakEndTimeHA = "PeakEndTimeHA";
	public static final String disableSyncWhenLowBatteryHA = "DisableSyncWhenLowBatteryHA";
	public static final String allowRoamingHA = "AllowRoamingHA";
	public static final String bTruncEnableHA = "bTruncEnableHA";
	public static final String attachHA = "attachHA";
	public static final String attachSHA = "attachSHA";
	public static final String emailFEnableHA = "EmailFEnableHA";
	public static final String importanceHA = "importanceHA";
	public static final String calPEnableHA = "calPEnableHA";
	public static final String calFEnableHA = "calFEnableHA";
	public static final String journFEnableHA = "JournFEnableHA";
	public static final String toDoFHA = "ToDoFHA";
	public static final String logLHA = "logLHA";
	public static final String logSHA = "logSHA";
	public static final String mailAlwaysBccMyselfHA = "mailAlwaysBccMyselfHA";

	public static final String DEVP_USE_PENC_HEADER = "devPusePencHeader";

	// Maps lock field keys to their policy keys.
	public static final Properties lockFieldMapping = new Properties();
	/**
	 * Runs after the HA names and policy pairs above are initialised, which textual order
	 * guarantees.
	 */
	static
	{
		// Example: lockFieldMapping.getProperty(allowRoamingHA) returns "devPAllowRoaming", and
		// applsHA maps to "devPappls".
		lockFieldMapping.put(applsHA, ApplsToSync[0]);
		lockFieldMapping.put(peakOperationTypeHA, DevProfileConstants.PEAKSCHEDULE[0]);
		lockFieldMapping.put(offPeakOperationTypeHA, DevProfileConstants.OFFPEAKSCHEDULE[0]);
		lockFieldMapping.put(peakDaysHA,DevProfileConstants.PEAKDAYS[0]);
		lockFieldMapping.put(peakStartTimeHA, DevProfileConstants.PEAKSTARTTIME[0]);
		lockFieldMapping.put(peakEndTimeHA, DevProfileConstants.PEAKENDTIME[0]);
		lockFieldMapping.put(disableSyncWhenLowBatteryHA, DevProfileConstants.LOWBATTERYDISABLE[0]);
		lockFieldMapping.put(allowRoamingHA,DevProfileConstants.ROAMING[0]);
		lockFieldMapping.put(bTruncEnableHA,DevProfileConstants.EnableTrunc[0]);
		lockFieldMapping.put(attachHA,DevProfileConstants.EnableAttachments[0]);
		lockFieldMapping.put(attachSHA,DevProfileConstants.DeviceAttachSize[0]);
		lockFieldMapping.put(emailFEnableHA,DevProfileConstants.EnableEmailFilter[0]);
		lockFieldMapping.put(importanceHA,DevProfileConstants.EmailPriorityFilter[0]);
		lockFieldMapping.put(calPEnableHA,DevProfileConstants.EnableCalPrevious[0]);
		lockFieldMapping.put(calFEnableHA,DevProfileConstants.EnableCalFuture[0]);
		lockFieldMapping.put(journFEnableHA,DevProfileConstants.EnableNotesFilter[0]);
		lockFieldMapping.put(toDoFHA,DevProfileConstants.TasksFilter[0]);
		lockFieldMapping.put(logLHA,DevProfileConstants.DeviceLoggingLevel[0]);
		lockFieldMapping.put(logSHA,DevProfileConstants.DeviceLogFileSize[0]);
		lockFieldMapping.put(mailAlwaysBccMyselfHA,DevProfileConstants.DeviceMailAlwaysBccMyself[0]);
	}

	/**
	 * Server capability keys.
	 */
	public static final Set<String> serverCapabilities = new HashSet<String>();
	static {
		// A HashSet, so repeated additions are ignored and membership, not order, is what the set
		// provides.
		serverCapabilities.add(TS_EMAILENCRYPTION_SUPPORT);
		serverCapabilities.add(TS_SERVERVERSION);
		serverCapabilities.add(TS_SMARTFORWARDREPLY_SUPPORT);
		serverCapabilities.add(TS_JUNKSYNC_SUPPORT);
		serverCapabilities.add(TS_TRASHSYNC_SUPPORT);
		serverCapabilities.add(TS_SUMMARYSYNC);
		serverCapabilities.add(TS_PUSHFCM_SUPPORT);
		serverCapabilities.add(TS_IMSMO_ADDRESS_LOOKUP_SUPPORT);
		serverCapabilities.add(TS_IMSMO_ALLOW_DELEGATION_SUPPORT);
		serverCapabilities.add(TS_IMSMO_AUTO_LOGIN_SUPPORT);
		serverCapabilities.add(TS_IMSMO_DATA_ACCUMULATION_SUPPORT);
		serverCapabilities.add(TS_IMSMO_SEND_ALL_REST_ENABLED);
		serverCapabilities.add(TS_IMSMO_SEND_ENCRYPTED_REST_ENABLED);
		serverCapabilities.add(TS_IMSMO_VERSE_SEARCH_SUPPORT);
		serverCapabilities.add(TS_INVITEESTATUS_SUPPORT);
		serverCapabilities.add(TS_OOODATETIME_SUPPORT);
		serverCapabilities.add(TS_GENERATEDEVICECONFIG_SUPPORT);
		serverCapabilities.add(TS_ACTION_PING_SUPPORT);
		serverCapabilities.add(TS_FAVORITES_SUPPORT);
		serverCapabilities.add(TS_MUTE_THREAD_SUPPORT);
		serverCapabilities.add(TS_NEEDSACTION_SUPPORT);
		serverCapabilities.add(TS_CONVERSATION_SUPPORT);
		serverCapabilities.add(TS_PUSH_PROTOCOL_VERSION_MAX);
		serverCapabilities.add(TS_PUSH_ALERTS_PROVIDER_IDS_ENABLED);
		serverCapabilities.add(TS_PUSH_ALERTS_VERSION_MAX);
		serverCapabilities.add(TS_RESOLVERECIPIENTS_SUPPORT);
		serverCapabilities.add(TS_GHOSTING_SUPPORT);
		serverCapabilities.add(TS_IMSMO_GHOSTING_SUPPORT);
		serverCapabilities.add(TS_TEAM_ANALYTICS_SUPPORT);
		serverCapabilities.add(TS_SAMETIME_CHAT_SUPPORT);
		serverCapabilities.add(TS_SAMETIME_MEETINGS_SUPPORT);
		serverCapabilities.add(TS_CONNECTIONS_PROFILES_SUPPORT);
		serverCapabilities.add(TS_CONNECTIONS_FILES_SUPPORT);
		serverCapabilities.add(TS_CONNECTIONS_COMMUNITIES_SUPPORT);
		serverCapabilities.add(TS_SOLR_SUPPORT);
		serverCapabilities.add(TS_SUGGESTIONS_SUPPORT);
		serverCapabilities.add(TS_GOOGLEPLAY_FORCE_UPGRADE);
		serverCapabilities.add(TS_CHANGEDEVICEID_SUPPORT);
		serverCapabilities.add(TS_SMIME_SUPPORT);
		serverCapabilities.add(TS_CONTACTS_GROUPS);
		serverCapabilities.add(TS_CONTACTS_VCARD4);
		serverCapabilities.add(TS_CONTACTS_VCARD4_FORMAT);
		serverCapabilities.add(TS_EXTERNAL_URL);
		serverCapabilities.add(TS_EXTERNAL_URL_ENFORCED);
		serverCapabilities.add(TS_ISMANAGED_SUPPORT);
		serverCapabilities.add(TS_NEWRELIC_VERSEMOBILE);
		serverCapabilities.add(TS_TSS_MAX_OBJ_SIZE);
		serverCapabilities.add(TS_CALENDAR_RFC2445);
		serverCapabilities.add(TS_CALENDAR_RICHTEXT_TO_DEVICE);
		serverCapabilities.add(TS_GT24_HOUR_MEETING_SUPPORT);
		serverCapabilities.add(TS_VERSE_MULTIPLE_ACCOUNTS);	  

		serverCapabilities.add(TS_XML_PRESERVE_CRLF);
		// For every key in v1TOv2Table, every policyTable entry with that exact server key is
		// recorded, duplicates included; this runs once at class load.
		for(int i=0; i<v1TOv2Table.length;i++){
			for(int x=0;x<DevProfileConstants.POLICYTABLELENGTH; x++){
				// Case-sensitive comparison, like getIndex.
				if(policyTable[x][1][0].equals(v1TOv2Table[i])){
					v1TOv2Index.add(x);
			   }
			}
		}
	}
	/**
	 * Returns "1" when the bit for deviceOffset is set in value, else "0". Example: value 12 (0x4
	 * | 0x8) gives "1" for offset 3 and "0" for offset 1; deviceOffset must be 0 to 6.
	 */
	public static String checkBoxMask(int value, int deviceOffset){
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.util","DevProfileConstants","checkBoxMask", 1880, 0, value, deviceOffset);

		String rc = "0";
		// deviceTypeBitMask[i] equals 1 << i, so this test reads the same bit buildCheckBoxMask
		// sets for position i.
		if((deviceTypeBitMask[deviceOffset] & value) != 0){
			rc = "1";
		}
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.util","DevProfileConstants","checkBoxMask", 1886, 0, rc);
		return rc;
	}
	/**
	 * Builds a mask with bit i set when values[i] is exactly "1"; any other string, null included,
	 * leaves the bit clear. Example: {"0", "0", "1", "1"} gives 12, and checkBoxMask(12, 3)
	 * returns "1" again.
	 */
	public static int buildCheckBoxMask(String[] values){
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.util","DevProfileConstants","buildCheckBoxMask", 1900, 0, new Object[]{values});

		int rc = 0;
		for(int i=0;i<values.length;i++){
			if("1".equals(values[i])){
				// Java masks the shift count to five bits, so position 32 would set bit 0 again;
				// values longer than 31 elements wrap around.
				rc |= 1 << i;
			}
		}
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.util","DevProfileConstants","buildCheckBoxMask", 1909, 0, rc);
		return rc;
	}

	/**
	 * Each row pairs an enable flag's server key with the server key of the value it governs, such
	 * as EnableTrunc with TruncationSize.
	 */
	public static final String lockedPropertyMappingTable[][] = {
		{DevProfileConstants.EnableEmailFilter[0],DevProfileConstants.EmailFilter[0]},
		{DevProfileConstants.EnableTrunc[0],DevProfileConstants.TruncationSize[0]},
		{DevProfileConstants.EnableCalPrevious[0],DevProfileConstants.CalFilterPrevDays[0]},
		{DevProfileConstants.EnableCalFuture[0],DevProfileConstants.CalFilterFutureDays[0]},
		{DevProfileConstants.EnableNotesFilter[0],DevProfileConstants.NotesFilter[0]},
		{DevProfileConstants.SummarySyncEnable[0],DevProfileConstants.SummarySyncLimit[0]}
	};

}
