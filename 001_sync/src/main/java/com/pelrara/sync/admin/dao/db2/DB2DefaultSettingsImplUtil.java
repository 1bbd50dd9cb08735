/*
 * Reads, updates and validates device policy defaults kept through DefaultSettingDBObj, either the
 * system-wide set or the small device access set stored per organization. Reads take the raw
 * settings map, keyed by mixed-case names, and pass it through mapSettingsToDefaultSettings or
 * mapSettingsToDeviceAccess, which fall back to hard-coded defaults whenever a key is missing or
 * holds the wrong type. Updates take a Properties keyed by lowercase names. For each recognised
 * key present they write an audit record with the previous value, then copy the new value into a
 * freshly loaded map under its original-case name, as an Integer for numeric settings and a String
 * otherwise, and finally write the whole map back in one call. Name lists are split and usually
 * canonicalized on write and abbreviated on read, and the static settings list backs
 * isValidSetting.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.util.DefaultSettingDBObj;
import com.pelrara.sync.util.DevProfileConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import lotus.domino.NotesException;

/**
 * Utility methods used to get and set the default settings and device access settings.
 */
public class DB2DefaultSettingsImplUtil {

	private static List<String> settings = new ArrayList<String>();
	static {
		// Index 0 of each constant array gives the general form of a setting. Higher indexes give
		// variants of the same setting that updateDefaultSettings audits against differently
		// prefixed getters: index 1 against devps60 getters, index 2 against devpappl, index 3
		// against devpandroid, index 4 against devpwp and index 6 against devpapplapp.
		settings.add(DevProfileConstants.TasksFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.APPROVALNUMBER[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.APPROVALENABLED[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.APPROVALNOTIFY[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PEAKSCHEDULE[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.OFFPEAKSCHEDULE[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PEAKDAYS[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PEAKENDTIME[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PEAKSTARTTIME[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ROAMING[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.LOWBATTERYDISABLE[0].toLowerCase(Locale.ENGLISH));
		// The keys ending in HA are literal strings, not constants. updateDefaultSettings looks
		// them up in this lowercased form but stores them as Strings under the exact mixed-case
		// spelling, which is the spelling mapSettingsToDefaultSettings reads back.
		settings.add("applsHA".toLowerCase(Locale.ENGLISH));
		settings.add("PeakOperationTypeHA".toLowerCase(Locale.ENGLISH));
		settings.add("OffPeakOperationTypeHA".toLowerCase(Locale.ENGLISH));
		settings.add("PeakDaysHA".toLowerCase(Locale.ENGLISH));
		settings.add("PeakStartTimeHA".toLowerCase(Locale.ENGLISH));
		settings.add("PeakEndTimeHA".toLowerCase(Locale.ENGLISH));
		settings.add("DisableSyncWhenLowBatteryHA".toLowerCase(Locale.ENGLISH));
		settings.add("AllowRoamingHA".toLowerCase(Locale.ENGLISH));
		settings.add("bTruncEnableHA".toLowerCase(Locale.ENGLISH));
		settings.add("attachHA".toLowerCase(Locale.ENGLISH));
		settings.add("attachSHA".toLowerCase(Locale.ENGLISH));
		settings.add("EmailFEnableHA".toLowerCase(Locale.ENGLISH));
		settings.add("importanceHA".toLowerCase(Locale.ENGLISH));
		settings.add("calPEnableHA".toLowerCase(Locale.ENGLISH));
		settings.add("calFEnableHA".toLowerCase(Locale.ENGLISH));
		settings.add("JournFEnableHA".toLowerCase(Locale.ENGLISH));
		settings.add("ToDoFHA".toLowerCase(Locale.ENGLISH));
		settings.add("logLHA".toLowerCase(Locale.ENGLISH));
		settings.add("logSHA".toLowerCase(Locale.ENGLISH));
		settings.add("mailAlwaysBccMyselfHA".toLowerCase(Locale.ENGLISH));
		// The four limit keys are also literals. Unlike most numeric-sounding settings they are
		// stored and read back as Strings, never parsed to Integer, so a value such as "30" stays
		// the text "30".
		settings.add("devPcalFLimit".toLowerCase(Locale.ENGLISH));
		settings.add("devPcalPLimit".toLowerCase(Locale.ENGLISH));
		settings.add("devPEmailFLimit".toLowerCase(Locale.ENGLISH));
		settings.add("devPJournalLimit".toLowerCase(Locale.ENGLISH));
		// The entries from here through the encryption action use index 3. Their changes are
		// audited against getDevpandroid getters, and numeric ones such as the timeout and the
		// minimum character counts are stored as Integers.
		settings.add(DevProfileConstants.ApplLevelPW_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWTO_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplWipeCount_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PwMinLetters_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWMinLowerC_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PwMinNonLetter_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PwMinNumeric_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PwMinSymbols_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWMinUpperC_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EncryptOtherDevice_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.DeviceEncryptAction_Keys[3].toLowerCase(Locale.ENGLISH));
		// Both the index 2 and the index 3 approved-apps timestamp keys are accepted.
		// updateDefaultSettings handles these two before any other key and keeps them as Strings.
		settings.add(DevProfileConstants.ApprovedAppsTimestamp_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApprovedAppsTimestamp_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecure_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecureAction_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.Inactivity_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWLength_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAlphanumeric_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExtDomain_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExtDomainMsg_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExtDomainValidation_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExtDomainExclude_Keys[3].toLowerCase(Locale.ENGLISH));
		// Index 2 group: camera ban, unsecure ban, encryption, inactivity and password rules,
		// audited against devpappl getters.
		settings.add(DevProfileConstants.BanCamera_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanCameraAction_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecure_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecureAction_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EncryptDevice_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.Inactivity_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplex_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplexCount_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWExpire_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWHistory_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWLength_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAlphanumeric_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[2].toLowerCase(Locale.ENGLISH));
		// Index 1 group. It includes the consecutive-character and repeated-character rules, which
		// appear only at this index in this list.
		settings.add(DevProfileConstants.BanUnsecure_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecureAction_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.Inactivity_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWConsec_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWExpire_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWHistory_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWLength_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWRepeatChar_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAlphanumeric_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWUpperLower_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.SCEAction_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.SCE_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EncryptOtherDevice_Keys[1].toLowerCase(Locale.ENGLISH));
		// Index 0 group of general sync options, covering applications to sync, attachments,
		// truncation, calendar and mail filters, logging and password actions.
		settings.add(DevProfileConstants.ApplsToSync[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableAttachments[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.DeviceAttachSize[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecure_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUnsecureAction_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.TruncationSize[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableTrunc[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.CalFilterFutureDays[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableCalFuture[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EmailFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.CalFilterPrevDays[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableCalPrevious[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableEmailFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EmailPriorityFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.Inactivity_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NotesFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableNotesFilter[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.DeviceLoggingLevel[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.DeviceLogFileSize[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.DeviceMailAlwaysBccMyself[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MaxAttachSize[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MaxInactivityToAction[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PasswordStrengthAction[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWStrength_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.SCEAction_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.SCE_Keys[0].toLowerCase(Locale.ENGLISH));
		// Further index 3 keys for password type, expiry, camera, clipboard, remote images, export
		// bans, certificates and app wipe.
		settings.add(DevProfileConstants.PWStrength_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAndroid10_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWExpire_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanCamera_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PwLocalStore_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.CopyToClipboard_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.LoadRemoteImages_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MamRequired_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MamSignature_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanExportCalendar_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanExportContacts_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanUntrustedCerts_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExportAttachments_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplWipe_Keys[3].toLowerCase(Locale.ENGLISH));
		// Index 4 group. It mirrors the index 2 password and wipe keys, minus the camera and
		// unsecure entries.
		settings.add(DevProfileConstants.Inactivity_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplex_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplexCount_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWExpire_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWHistory_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWLength_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAlphanumeric_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EncryptOtherDevice_Keys[4].toLowerCase(Locale.ENGLISH));
		// Index 5 group. It matches index 4 and adds the manual roaming key.
		settings.add(DevProfileConstants.Inactivity_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePWAction_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplex_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWComplexCount_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnablePW_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWExpire_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWHistory_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWLength_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.PWAlphanumeric_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EnableWipe_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.WipeCount_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.EncryptOtherDevice_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ManualRoaming_Keys[5].toLowerCase(Locale.ENGLISH));
		// NoAttachments is listed for every index from 0 through 5 here and for index 6 further
		// down, so each variant is validated and saved on its own.
		settings.add(DevProfileConstants.NoAttachments_Keys[0].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[1].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[3].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[4].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[5].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.RequireApprovedapps_Keys[2].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.RequireApprovedapps_Keys[3].toLowerCase(Locale.ENGLISH));
		// These two names are already lowercase, so they need no conversion. updateDefaultSettings
		// passes them through setNames, which stores a canonicalized String array rather than the
		// raw text.
		settings.add("includenames");
		settings.add("excludenames");
		// Index 6 group, audited against getDevpapplapp getters. Its numeric entries (wipe count,
		// length, history, expiry, timeout and minimum counts) are stored as Integers.
		settings.add(DevProfileConstants.ApplLevelPW_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWStrength_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplWipe_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplWipeCount_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWComplex_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWLength_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWHistory_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWExpire_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWTO_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPwMinLetters_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.CopyToClipboard_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.LoadRemoteImages_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MamRequired_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.MamSignature_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.NoAttachments_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.BanExportContacts_Keys[6].toLowerCase(Locale.ENGLISH));
		settings.add(DevProfileConstants.ExportAttachments_Keys[6].toLowerCase(Locale.ENGLISH));
		// Final entry. Adding a key that updateDefaultSettings has no block for makes
		// isValidSetting accept it, but saving it then changes nothing.
		settings.add(DevProfileConstants.EnableTouchID_Keys[6].toLowerCase(Locale.ENGLISH));
	}

	
	/**
	 * Builds a DefaultSettings from the system-wide map, using a new DefaultSettingDBObj on each
	 * call. Any missing or wrongly typed entry takes the default coded in
	 * mapSettingsToDefaultSettings, so an empty stored map still yields an object whose scalar
	 * fields are all set. Name lists come back null when nothing is stored.
	 */
	public static DefaultSettings getDefaultDeviceSettings() throws DefaultsettingsDaoException {
		DefaultSettingDBObj sysSettingsObj = new DefaultSettingDBObj();
		// The raw map is keyed by the original mixed-case setting names, not by the lowercase form
		// the update methods receive.
		Map<String, Object> adminSettings = sysSettingsObj.getSystemDefaultSettings();
		DefaultSettings defaultSettings = mapSettingsToDefaultSettings(adminSettings);
		return defaultSettings;
	}

	/**
	 * Reads only the device access subset (approval number, approval enable flag and notify list)
	 * for one organization. Missing entries default to 0, "0" and null in that order.
	 */
	public static DeviceAccess getDeviceAccessSettings(String orgid) throws DefaultsettingsDaoException {
		DefaultSettingDBObj sysSettingsObj = new DefaultSettingDBObj();
		Map<String, Object> adminSettings = sysSettingsObj.getOrganizationDefaultSettings(orgid);
		DeviceAccess deviceAccess = mapSettingsToDeviceAccess(adminSettings);
		return deviceAccess;
	}

	/**
	 * Entry point that normalises keys and then picks the target store. After lowercasing, the map
	 * goes to updateDefaultSettings when orgid is exactly "0" and to updateDeviceAccessSettings
	 * for any other orgid. The comparison "0".equals(orgid) means a null orgid takes the
	 * organization branch.
	 */
	public static void updateDefaultSettings(java.util.Properties dSettings, String orgid, boolean isJunit)
			throws DefaultsettingsDaoException {

		// The FINEST guard avoids building the dSettings string when tracing is off. dSettings
		// must not be null in any case, because its entries are read just below.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "updateDefaultSettings",
					281, 0, "orgid=" + orgid, "settings=" + dSettings.toString());
		}

		// A new Properties is built, so the caller's object keeps its own keys. Keys are
		// lowercased because every lookup in the update methods compares against lowercased
		// constants. Without this step a caller passing "devPcalFLimit" would be ignored silently,
		// since the code looks only for "devpcalflimit".
		Properties newSettings = new Properties();
		for (Map.Entry<Object, Object> e : dSettings.entrySet()) {
			// Both casts throw ClassCastException when an entry is not a String. That ends the
			// call before anything is audited or saved.
			String key = (String) e.getKey();
			String value = (String) e.getValue();
			// Two input keys that differ only in case, such as "devPcalFLimit" and
			// "DEVPCALFLIMIT", collapse into one entry here. Which value survives depends on the
			// Hashtable iteration order. Values are copied as they are, without trimming or case
			// changes.
			newSettings.put(key.toLowerCase(Locale.ENGLISH), value);
		}

		// orgid "0" holds the system defaults; any other orgid only has device access settings
		if ("0".equals(orgid))
			updateDefaultSettings(newSettings);
		else
			updateDeviceAccessSettings(newSettings, orgid);
	}

	/**
	 * Applies changes to the system-wide defaults. Keys must already be lowercase and values must
	 * be Strings. For each recognised key present, the method audits the old and new value and
	 * puts the new value into the loaded map. Unrecognised keys are ignored, and keys not supplied
	 * keep their stored values. A non-numeric value for a numeric setting throws
	 * NumberFormatException from parseInt, which propagates to the caller. The final write is then
	 * never reached, although audit records for keys handled before the failure have already been
	 * written.
	 */
	public static void updateDefaultSettings(java.util.Properties dSettings) throws DefaultsettingsDaoException {

		// Tracing shows the incoming Properties as received, after the caller has lowercased the
		// keys.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "updateDefaultSettings",
					308, 0, "dSettings=" + dSettings);
		}

		// "Unknown" stays as the user recorded in audit entries during JUnit runs and when the
		// session lookup throws NotesException.
		String userName = "Unknown";

		// MainTaskUtil.runningJunit skips the dispatch thread lookup entirely, so tests need no
		// Notes session or dispatch context.
		if (!MainTaskUtil.runningJunit) {
			try {
				// The name comes from the Notes session in the dispatch thread context.
				// NoClassDefFoundError is caught as well as NotesException, so a class that cannot
				// be loaded on that path falls back to the name the dispatch thread holds instead
				// of failing the update.
				userName = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo().getEffectiveUserName();
			} catch (NotesException ne) {
				// leave userName unknown
			} catch (java.lang.NoClassDefFoundError e) {
				// fall back to the user name held by the dispatch thread
				userName = Dispatch.getDispatchThreadData().getEffectiveUserName();
			}
		}

		// Get Current Default Settings object.
		DefaultSettings newSettings = getDefaultDeviceSettings();

		// A second read of the same system map gives the object that is changed and written back
		// at the end. Because it starts from the stored values, a call that supplies one key
		// changes only that key and leaves every other setting as it was.
		DefaultSettingDBObj sysSettingsObj = new DefaultSettingDBObj();
		Map<String, Object> adminSettings = sysSettingsObj.getSystemDefaultSettings();
		// value is shared by every block below, and each block assigns it before use.
		String value = null;
		// Every block follows one pattern. It looks up the lowercased form of a key in dSettings,
		// writes an audit record of old against new, and then puts the new value under the
		// constant's original-case form. The lowercase form matches the input, while the original
		// case is the form the stored map and mapSettingsToDefaultSettings use.
		String key = DevProfileConstants.ApprovedAppsTimestamp_Keys[2].toLowerCase(Locale.ENGLISH);
		// containsKey is the test, so a key supplied with an empty string counts as present. That
		// empty String is stored as the new value.
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			// The previous value comes from the newSettings snapshot loaded before any change. The
			// audit therefore shows what was in effect before this call, not what earlier blocks
			// may already have put into adminSettings.
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplApprovedAppsTimestamp(),
					value);
			// Timestamps are kept as Strings. mapSettingsToDefaultSettings reads them with
			// getSettingAsString and defaults to "0" when none is stored.
			adminSettings.put(DevProfileConstants.ApprovedAppsTimestamp_Keys[2], value);
		}

		// The index 3 timestamp is handled like the index 2 one and is audited against the
		// devpandroid timestamp getter.
		key = DevProfileConstants.ApprovedAppsTimestamp_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidApprovedAppsTimestamp(),
					value);
			adminSettings.put(DevProfileConstants.ApprovedAppsTimestamp_Keys[3], value);
		}

		// String-valued setting. When nothing is stored, the read side reports "0".
		key = DevProfileConstants.BanUnsecure_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbanunsecure(), value);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[3], value);
		}

		// String-valued action setting. When nothing is stored, the read side reports "1".
		key = DevProfileConstants.BanUnsecureAction_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbanunsecureaction(),
					value);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[3], value);
		}

		// Inactivity is numeric. parseInt converts it so that getSettingAsInt finds an Integer on
		// the next read; a String here would make reads fall back to 30. A value such as "30m"
		// throws NumberFormatException after this key's audit record has been written.
		key = DevProfileConstants.Inactivity_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidinactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[3], Integer.parseInt(value));
		}

		// The action value stays a String. mapSettingsToDefaultSettings reads it through the same
		// EnablePWAction_Keys[3] constant with default "1".
		key = DevProfileConstants.EnablePWAction_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[3], value);
		}

		// The enable flag is stored as a String and reads back as "0" when absent.
		key = DevProfileConstants.EnablePW_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[3], value);
		}

		// The length is stored as an Integer. When nothing is stored, the read side falls back to
		// 4.
		key = DevProfileConstants.PWLength_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwlength(), value);
			adminSettings.put(DevProfileConstants.PWLength_Keys[3], Integer.parseInt(value));
		}

		// The alphanumeric requirement flag stays a String, with read default "0".
		key = DevProfileConstants.PWAlphanumeric_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwreqalphanumeric(),
					value);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[3], value);
		}

		// The wipe enable flag stays a String, with read default "0".
		key = DevProfileConstants.EnableWipe_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidwipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[3], value);
		}

		// The wipe count is numeric, and its read default is 7 when absent.
		key = DevProfileConstants.WipeCount_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidwipelocal(), value);
			// This only changes the in-memory snapshot that supplies old values for audit records.
			// What gets saved is the Integer put into adminSettings on the next line.
			newSettings.setDevpandroidwipelocal(Integer.parseInt(value));
			adminSettings.put(DevProfileConstants.WipeCount_Keys[3], Integer.parseInt(value));
		}

		// The external domain flag is a String. mapSettingsToDefaultSettings reads it through the
		// same constant with default "0".
		key = DevProfileConstants.ExtDomain_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidextdomain(), value);
			adminSettings.put(DevProfileConstants.ExtDomain_Keys[3], value);
		}

		// The message text is stored as given. Its read default is the empty string, not "0".
		key = DevProfileConstants.ExtDomainMsg_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidextdomainmessage(),
					value);
			adminSettings.put(DevProfileConstants.ExtDomainMsg_Keys[3], value);
		}

		// The validation flag is a String, with read default "0".
		key = DevProfileConstants.ExtDomainValidation_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidextdomainvalidation(),
					value);
			adminSettings.put(DevProfileConstants.ExtDomainValidation_Keys[3], value);
		}

		// The exclude list is audited with an empty old value. setNames recognises the lowercased
		// key through equalsIgnoreCase and stores a String array split on commas and line breaks.
		// Unlike the include, exclude and notify lists, these entries are stored without
		// canonicalization.
		key = DevProfileConstants.ExtDomainExclude_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, "", value);
			setNames((String) dSettings.get(key), key, adminSettings);
		}

		// Camera ban flag at index 2, a String with read default "0".
		key = DevProfileConstants.BanCamera_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplbancamera(), value);
			adminSettings.put(DevProfileConstants.BanCamera_Keys[2], value);
		}

		// The camera ban action is a String. Unlike most action settings, its read default is "0".
		key = DevProfileConstants.BanCameraAction_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplbancameraaction(), value);
			adminSettings.put(DevProfileConstants.BanCameraAction_Keys[2], value);
		}

		// Index 2 unsecure ban flag, a String with read default "0".
		key = DevProfileConstants.BanUnsecure_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplbanunsecure(), value);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[2], value);
		}

		// Index 2 unsecure ban action, a String with read default "3".
		key = DevProfileConstants.BanUnsecureAction_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplbanunsecureaction(),
					value);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[2], value);
		}

		// Encryption flag at index 2, a String with read default "0".
		key = DevProfileConstants.EncryptDevice_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplencryption(), value);
			adminSettings.put(DevProfileConstants.EncryptDevice_Keys[2], value);
		}

		// Index 2 inactivity is parsed to Integer, with read default 30.
		key = DevProfileConstants.Inactivity_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplinactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[2], Integer.parseInt(value));
		}

		// The password action stays a String, with read default "3" for this index.
		key = DevProfileConstants.EnablePWAction_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[2], value);
		}

		// The complexity flag is a String. The complexity count below is the numeric companion.
		key = DevProfileConstants.PWComplex_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwcomplex(), value);
			adminSettings.put(DevProfileConstants.PWComplex_Keys[2], value);
		}

		// The complexity count is parsed to Integer, with read default 0.
		key = DevProfileConstants.PWComplexCount_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwcomplexnum(), value);
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[2], Integer.parseInt(value));
		}

		// Index 2 password enable flag, a String with read default "0".
		key = DevProfileConstants.EnablePW_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[2], value);
		}

		// The expiry is parsed to Integer. Its read default is 90 for this index, while the index
		// 3 and index 4 expiries default to 0.
		key = DevProfileConstants.PWExpire_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwexpiration(), value);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[2], Integer.parseInt(value));
		}

		// The history count is parsed to Integer, with read default 0.
		key = DevProfileConstants.PWHistory_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwhistory(), value);
			// This updates only the snapshot used for audit values. The saved value is the Integer
			// put into adminSettings below.
			newSettings.setDevpapplpwhistory(Integer.parseInt(value));
			adminSettings.put(DevProfileConstants.PWHistory_Keys[2], Integer.parseInt(value));
		}

		// Index 2 minimum length, parsed to Integer, with read default 4.
		key = DevProfileConstants.PWLength_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwlength(), value);
			// The snapshot update here does not affect what is saved. adminSettings carries the
			// persisted value.
			newSettings.setDevpapplpwlength(Integer.parseInt(value));
			adminSettings.put(DevProfileConstants.PWLength_Keys[2], Integer.parseInt(value));
		}

		// Alphanumeric flag for index 2, a String with read default "0".
		key = DevProfileConstants.PWAlphanumeric_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplpwreqalphanumeric(),
					value);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[2], value);
		}

		// Wipe enable flag for index 2, a String with read default "0".
		key = DevProfileConstants.EnableWipe_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplwipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[2], value);
		}

		// The wipe count is parsed to Integer, with read default 7.
		key = DevProfileConstants.WipeCount_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplwipelocal(), value);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[2], Integer.parseInt(value));
		}

		// Index 1 blocks start here and are audited against getDevps60 getters.
		key = DevProfileConstants.BanUnsecure_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60banunsecure(), value);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[1], value);
		}

		// Unsecure ban action, a String with read default "3".
		key = DevProfileConstants.BanUnsecureAction_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60banunsecureaction(),
					value);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[1], value);
		}

		// Index 1 inactivity is parsed to Integer, with read default 30.
		key = DevProfileConstants.Inactivity_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60inactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[1], Integer.parseInt(value));
		}

		// The password action is a String, with read default "1".
		key = DevProfileConstants.EnablePWAction_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[1], value);
		}

		// The consecutive-character setting is kept as a String, while the repeated-character
		// setting below is parsed to Integer. Each is read back with the matching getter and
		// default "0" or 0.
		key = DevProfileConstants.PWConsec_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwconsecnum(), value);
			adminSettings.put(DevProfileConstants.PWConsec_Keys[1], value);
		}

		// Index 1 password enable flag, a String with read default "0".
		key = DevProfileConstants.EnablePW_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[1], value);
		}

		// Index 1 expiry is parsed to Integer, with read default 90.
		key = DevProfileConstants.PWExpire_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwexpiration(), value);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[1], Integer.parseInt(value));
		}

		// History count, parsed to Integer, with read default 0.
		key = DevProfileConstants.PWHistory_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwhistory(), value);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[1], Integer.parseInt(value));
		}

		// Minimum length, parsed to Integer, with read default 4.
		key = DevProfileConstants.PWLength_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwlength(), value);
			adminSettings.put(DevProfileConstants.PWLength_Keys[1], Integer.parseInt(value));
		}

		// The repeated-character limit is parsed to Integer, so a value like "2" reads back as 2
		// through getSettingAsInt.
		key = DevProfileConstants.PWRepeatChar_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwmaxrepeatedchar(), value);
			adminSettings.put(DevProfileConstants.PWRepeatChar_Keys[1], Integer.parseInt(value));
		}

		// Alphanumeric requirement flag, a String with read default "0".
		key = DevProfileConstants.PWAlphanumeric_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwreqalphanumeric(), value);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[1], value);
		}

		// Upper and lower case requirement flag, a String with read default "0".
		key = DevProfileConstants.PWUpperLower_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60pwrequpperlower(), value);
			adminSettings.put(DevProfileConstants.PWUpperLower_Keys[1], value);
		}

		// The action for this index is a String with read default "3". The index 0 form of the
		// same setting defaults to "0".
		key = DevProfileConstants.SCEAction_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60sceaction(), value);
			adminSettings.put(DevProfileConstants.SCEAction_Keys[1], value);
		}

		// Flag paired with the action above, a String with read default "0".
		key = DevProfileConstants.SCE_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60scencrypt(), value);
			adminSettings.put(DevProfileConstants.SCE_Keys[1], value);
		}

		// Wipe enable flag for index 1, a String with read default "0".
		key = DevProfileConstants.EnableWipe_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60wipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[1], value);
		}

		// Wipe count for index 1, parsed to Integer, with read default 7.
		key = DevProfileConstants.WipeCount_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60wipelocal(), value);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[1], Integer.parseInt(value));
		}

		// Encryption flag for index 1. It is read back through the same EncryptOtherDevice_Keys[1]
		// constant with default "0".
		key = DevProfileConstants.EncryptOtherDevice_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60encryption(), value);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[1], value);
		}

		// Index 0 blocks start here. The application list stays a String, and when none is stored
		// it reads back as "1:2:3:4".
		key = DevProfileConstants.ApplsToSync[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpappls(), value);
			adminSettings.put(DevProfileConstants.ApplsToSync[0], value);
		}

		// Attachment enable flag, a String with read default "0".
		key = DevProfileConstants.EnableAttachments[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpattach(), value);
			adminSettings.put(DevProfileConstants.EnableAttachments[0], value);
		}

		// Attachment size is parsed to Integer, with read default 0.
		key = DevProfileConstants.DeviceAttachSize[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpattachs(), value);
			adminSettings.put(DevProfileConstants.DeviceAttachSize[0], Integer.parseInt(value));
		}

		// General unsecure ban flag, a String with read default "0".
		key = DevProfileConstants.BanUnsecure_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbanunsecure(), value);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[0], value);
		}

		// General unsecure ban action, a String with read default "3".
		key = DevProfileConstants.BanUnsecureAction_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbanunsecureaction(), value);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[0], value);
		}

		// Truncation size is parsed to Integer. Its companion enable flag below stays a String.
		key = DevProfileConstants.TruncationSize[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbtrunc(), value);
			adminSettings.put(DevProfileConstants.TruncationSize[0], Integer.parseInt(value));
		}

		key = DevProfileConstants.EnableTrunc[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbtruncenable(), value);
			adminSettings.put(DevProfileConstants.EnableTrunc[0], value);
		}

		// The future-days filter is parsed to Integer, with read default 90.
		key = DevProfileConstants.CalFilterFutureDays[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalf(), value);
			adminSettings.put(DevProfileConstants.CalFilterFutureDays[0], Integer.parseInt(value));
		}

		// Enable flag for the future-days filter, a String with read default "0".
		key = DevProfileConstants.EnableCalFuture[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalfenable(), value);
			adminSettings.put(DevProfileConstants.EnableCalFuture[0], value);
		}

		// The email filter is parsed to Integer, with read default 7.
		key = DevProfileConstants.EmailFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpemailf(), value);
			adminSettings.put(DevProfileConstants.EmailFilter[0], Integer.parseInt(value));
		}

		// The previous-days filter is parsed to Integer, with read default 90.
		key = DevProfileConstants.CalFilterPrevDays[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalp(), value);
			adminSettings.put(DevProfileConstants.CalFilterPrevDays[0], Integer.parseInt(value));
		}

		// Enable flag for the previous-days filter, a String with read default "0".
		key = DevProfileConstants.EnableCalPrevious[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalpenable(), value);
			adminSettings.put(DevProfileConstants.EnableCalPrevious[0], value);
		}

		// Enable flag for the email filter, a String with read default "0".
		key = DevProfileConstants.EnableEmailFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpemailfenable(), value);
			adminSettings.put(DevProfileConstants.EnableEmailFilter[0], value);
		}

		// The priority filter is stored as a String, not parsed, with read default "0".
		key = DevProfileConstants.EmailPriorityFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpimportance(), value);
			adminSettings.put(DevProfileConstants.EmailPriorityFilter[0], value);
		}

		// General inactivity, parsed to Integer, with read default 30.
		key = DevProfileConstants.Inactivity_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpinactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[0], Integer.parseInt(value));
		}

		// This filter is parsed to Integer and audited against getDevpjournf. Its enable flag
		// follows as a String.
		key = DevProfileConstants.NotesFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpjournf(), value);
			adminSettings.put(DevProfileConstants.NotesFilter[0], Integer.parseInt(value));
		}

		// Enable flag for the filter above, a String with read default "0".
		key = DevProfileConstants.EnableNotesFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpjournfenable(), value);
			adminSettings.put(DevProfileConstants.EnableNotesFilter[0], value);
		}

		// The logging level stays a String with read default "1", while the log size below is
		// parsed to Integer.
		key = DevProfileConstants.DeviceLoggingLevel[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevplogl(), value);
			adminSettings.put(DevProfileConstants.DeviceLoggingLevel[0], value);
		}

		// Log file size is parsed to Integer, with read default 2000.
		key = DevProfileConstants.DeviceLogFileSize[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevplogs(), value);
			adminSettings.put(DevProfileConstants.DeviceLogFileSize[0], Integer.parseInt(value));
		}

		// Although it behaves as a flag, this setting is parsed to Integer and read back with
		// getSettingAsInt and default 0.
		key = DevProfileConstants.DeviceMailAlwaysBccMyself[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpmailalwaysbccmyself(), value);
			adminSettings.put(DevProfileConstants.DeviceMailAlwaysBccMyself[0], Integer.parseInt(value));
		}

		// Maximum attachment size is parsed to Integer, with read default 4000.
		key = DevProfileConstants.MaxAttachSize[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpmaxatt(), value);
			adminSettings.put(DevProfileConstants.MaxAttachSize[0], Integer.parseInt(value));
		}

		// General password action, a String with read default "1".
		key = DevProfileConstants.EnablePWAction_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[0], value);
		}

		// General password enable flag, a String with read default "0".
		key = DevProfileConstants.EnablePW_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[0], value);
		}

		// This inactivity action is kept as a String, not parsed, with read default "1".
		key = DevProfileConstants.MaxInactivityToAction[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwinaction(), value);
			adminSettings.put(DevProfileConstants.MaxInactivityToAction[0], value);
		}

		if (dSettings.containsKey("devPpwStren")) {
			value = (String) dSettings.get("devPpwStren");
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwstren(), value);
			// Stored as a String under this name. mapSettingsToDefaultSettings reads it under the
			// same spelling with default "1".
			adminSettings.put("devPpwStren", value);
		}
		// Password strength action, a String with read default "1".
		key = DevProfileConstants.PasswordStrengthAction[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwtaction(), value);
			adminSettings.put(DevProfileConstants.PasswordStrengthAction[0], value);
		}

		// General password type, a String with read default "1".
		key = DevProfileConstants.PWStrength_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppwtype(), value);
			adminSettings.put(DevProfileConstants.PWStrength_Keys[0], value);
		}

		// General action for the flag below, a String with read default "0".
		key = DevProfileConstants.SCEAction_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpsceaction(), value);
			adminSettings.put(DevProfileConstants.SCEAction_Keys[0], value);
		}

		// General flag paired with the action above, a String with read default "0".
		key = DevProfileConstants.SCE_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpscencrypt(), value);
			adminSettings.put(DevProfileConstants.SCE_Keys[0], value);
		}

		// The tasks filter is stored as a String and audited against getDevptodof.
		key = DevProfileConstants.TasksFilter[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevptodof(), value);
			adminSettings.put(DevProfileConstants.TasksFilter[0], value);
		}

		// General wipe enable flag, a String with read default "0".
		key = DevProfileConstants.EnableWipe_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[0], value);
		}

		// General wipe count, parsed to Integer, with read default 7.
		key = DevProfileConstants.WipeCount_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwipelocal(), value);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[0], Integer.parseInt(value));
		}

		// The approval number is parsed to Integer. mapSettingsToDeviceAccess reads the same
		// stored name, so the system map and the per-organization maps share this key form.
		key = DevProfileConstants.APPROVALNUMBER[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapprovalnumber(), value);
			adminSettings.put(DevProfileConstants.APPROVALNUMBER[0], Integer.parseInt(value));
		}

		// Approval enable flag, a String with read default "0" in both mapping methods.
		key = DevProfileConstants.APPROVALENABLED[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapprovalenable(), value);
			adminSettings.put(DevProfileConstants.APPROVALENABLED[0], value);
		}

		// The notify list is audited with an empty old value. setNames canonicalizes each name
		// before it is stored as a String array, and reads return the names abbreviated.
		key = DevProfileConstants.APPROVALNOTIFY[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, "", value);
			setNames((String) dSettings.get(key), key, adminSettings);
		}

		// The peak and off-peak schedule values and the day and time fields below are all parsed
		// to Integer, each with read default 0.
		key = DevProfileConstants.PEAKSCHEDULE[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppeakoperationtype(), value);
			adminSettings.put(DevProfileConstants.PEAKSCHEDULE[0], Integer.parseInt(value));
		}

		key = DevProfileConstants.OFFPEAKSCHEDULE[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpoffpeakoperationtype(), value);
			adminSettings.put(DevProfileConstants.OFFPEAKSCHEDULE[0], Integer.parseInt(value));
		}

		// Peak days, parsed to Integer, with read default 0.
		key = DevProfileConstants.PEAKDAYS[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppeakdays(), value);
			adminSettings.put(DevProfileConstants.PEAKDAYS[0], Integer.parseInt(value));
		}

		// Peak end time, parsed to Integer, with read default 0.
		key = DevProfileConstants.PEAKENDTIME[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppeakendtime(), value);
			adminSettings.put(DevProfileConstants.PEAKENDTIME[0], Integer.parseInt(value));
		}

		// Peak start time, parsed to Integer, with read default 0.
		key = DevProfileConstants.PEAKSTARTTIME[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevppeakstarttime(), value);
			adminSettings.put(DevProfileConstants.PEAKSTARTTIME[0], Integer.parseInt(value));
		}

		// Roaming is parsed to Integer, not kept as a String flag, and reads back through
		// getSettingAsInt with default 0.
		key = DevProfileConstants.ROAMING[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpallowroaming(), value);
			adminSettings.put(DevProfileConstants.ROAMING[0], Integer.parseInt(value));
		}

		// The low-battery setting is parsed to Integer, with read default 0.
		key = DevProfileConstants.LOWBATTERYDISABLE[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpdisablesyncwhenlowbattery(),
					value);
			adminSettings.put(DevProfileConstants.LOWBATTERYDISABLE[0], Integer.parseInt(value));
		}

		// From here the HA keys are lowercased only for the lookup. Each is stored as a String
		// under its literal mixed-case name, the exact spelling mapSettingsToDefaultSettings
		// reads, with default "0".
		key = "applsHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getApplsha(), value);
			adminSettings.put("applsHA", value);
		}

		// Peak operation type flag, a String read back with default "0".
		key = "PeakOperationTypeHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getPeakoperationtypeha(), value);
			adminSettings.put("PeakOperationTypeHA", value);
		}

		// Off-peak operation type flag, stored and read like the one above.
		key = "OffPeakOperationTypeHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getOffpeakoperationtypeha(), value);
			adminSettings.put("OffPeakOperationTypeHA", value);
		}

		// Peak days flag, a String with read default "0".
		key = "PeakDaysHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getPeakdaysha(), value);
			adminSettings.put("PeakDaysHA", value);
		}

		// Peak start time flag, a String with read default "0".
		key = "PeakStartTimeHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getPeakstarttimeha(), value);
			adminSettings.put("PeakStartTimeHA", value);
		}

		// Peak end time flag, a String with read default "0".
		key = "PeakEndTimeHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getPeakendtimeha(), value);
			adminSettings.put("PeakEndTimeHA", value);
		}

		// Low-battery flag, a String with read default "0".
		key = "DisableSyncWhenLowBatteryHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDisablesyncwhenlowbatteryha(),
					value);
			adminSettings.put("DisableSyncWhenLowBatteryHA", value);
		}

		// Roaming flag, a String, whereas the roaming setting itself was parsed to Integer above.
		key = "AllowRoamingHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getAllowroamingha(), value);
			adminSettings.put("AllowRoamingHA", value);
		}

		// Truncation flag, a String with read default "0".
		key = "bTruncEnableHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getBtruncenableha(), value);
			adminSettings.put("bTruncEnableHA", value);
		}

		// Attachment flag, a String with read default "0".
		key = "attachHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getAttachha(), value);
			adminSettings.put("attachHA", value);
		}

		// Attachment size flag, a String, whereas the attachment size itself was parsed to
		// Integer.
		key = "attachSHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getAttachsha(), value);
			adminSettings.put("attachSHA", value);
		}

		// Email filter flag, a String with read default "0".
		key = "EmailFEnableHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getEmailfenableha(), value);
			adminSettings.put("EmailFEnableHA", value);
		}

		// Importance flag, a String with read default "0".
		key = "importanceHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getImportanceha(), value);
			adminSettings.put("importanceHA", value);
		}

		// Previous-days calendar flag, a String with read default "0".
		key = "calPEnableHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getCalpenableha(), value);
			adminSettings.put("calPEnableHA", value);
		}

		// Future-days calendar flag, a String with read default "0".
		key = "calFEnableHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getCalfenableha(), value);
			adminSettings.put("calFEnableHA", value);
		}

		// Journal filter flag, a String with read default "0".
		key = "JournFEnableHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getJournfenableha(), value);
			adminSettings.put("JournFEnableHA", value);
		}

		// Tasks filter flag, a String with read default "0".
		key = "ToDoFHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getTodofha(), value);
			adminSettings.put("ToDoFHA", value);
		}

		// Logging level flag, a String with read default "0".
		key = "logLHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getLoglha(), value);
			adminSettings.put("logLHA", value);
		}

		// Log size flag, a String with read default "0".
		key = "logSHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getLogsha(), value);
			adminSettings.put("logSHA", value);
		}

		// Bcc flag, a String with read default "0".
		key = "mailAlwaysBccMyselfHA".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getMailalwaysbccmyselfha(), value);
			adminSettings.put("mailAlwaysBccMyselfHA", value);
		}

		// Limit values are stored as Strings under their literal names, so no parsing happens and
		// a non-numeric value is accepted here.
		key = "devPcalFLimit".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalflimit(), value);
			adminSettings.put("devPcalFLimit", value);
		}

		// Previous-days calendar limit, kept as a String.
		key = "devPcalPLimit".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpcalplimit(), value);
			adminSettings.put("devPcalPLimit", value);
		}

		// Email filter limit, kept as a String.
		key = "devPEmailFLimit".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpemailflimit(), value);
			adminSettings.put("devPEmailFLimit", value);
		}

		// Journal limit, kept as a String.
		key = "devPJournalLimit".toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpjournallimit(), value);
			adminSettings.put("devPJournalLimit", value);
		}

		// More index 3 settings. The app password flag is a String, with read default "0".
		key = DevProfileConstants.ApplLevelPW_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidapppw(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[3], value);
		}

		// The app password timeout is parsed to Integer. At index 3 it reads back as 0 when
		// absent, while the index 6 timeout defaults to 30.
		key = DevProfileConstants.ApplLevelPWTO_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidapppwto(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWTO_Keys[3], Integer.parseInt(value));
		}

		// The app wipe count is parsed to Integer, with read default 7.
		key = DevProfileConstants.ApplWipeCount_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidapppwwipecount(),
					value);
			adminSettings.put(DevProfileConstants.ApplWipeCount_Keys[3], Integer.parseInt(value));
		}

		// This minimum count and the five that follow (lowercase, non-letter, numeric, symbol,
		// uppercase) are each parsed to Integer with read default 0.
		key = DevProfileConstants.PwMinLetters_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwminletters(), value);
			adminSettings.put(DevProfileConstants.PwMinLetters_Keys[3], Integer.parseInt(value));
		}

		// Minimum lowercase count, parsed to Integer.
		key = DevProfileConstants.PWMinLowerC_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwminlcase(), value);
			adminSettings.put(DevProfileConstants.PWMinLowerC_Keys[3], Integer.parseInt(value));
		}

		// Minimum non-letter count, parsed to Integer.
		key = DevProfileConstants.PwMinNonLetter_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwnonletters(), value);
			adminSettings.put(DevProfileConstants.PwMinNonLetter_Keys[3], Integer.parseInt(value));
		}

		// Minimum numeric count, parsed to Integer.
		key = DevProfileConstants.PwMinNumeric_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwminnumeric(), value);
			adminSettings.put(DevProfileConstants.PwMinNumeric_Keys[3], Integer.parseInt(value));
		}

		// Minimum symbol count, parsed to Integer.
		key = DevProfileConstants.PwMinSymbols_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwminsymbols(), value);
			adminSettings.put(DevProfileConstants.PwMinSymbols_Keys[3], Integer.parseInt(value));
		}

		// Minimum uppercase count, parsed to Integer.
		key = DevProfileConstants.PWMinUpperC_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwminucase(), value);
			adminSettings.put(DevProfileConstants.PWMinUpperC_Keys[3], Integer.parseInt(value));
		}

		// Index 3 encryption flag, a String with read default "0".
		key = DevProfileConstants.EncryptOtherDevice_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidencryption(), value);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[3], value);
		}

		// Encryption action, a String with read default "3".
		key = DevProfileConstants.DeviceEncryptAction_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidencryptaction(),
					value);
			adminSettings.put(DevProfileConstants.DeviceEncryptAction_Keys[3], value);
		}

		// Password type, a String with read default "1".
		key = DevProfileConstants.PWStrength_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwtype(), value);
			adminSettings.put(DevProfileConstants.PWStrength_Keys[3], value);
		}

		// A second password type setting, also a String with read default "1".
		key = DevProfileConstants.PWAndroid10_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwtype10(), value);
			adminSettings.put(DevProfileConstants.PWAndroid10_Keys[3], value);
		}

		// Index 3 history is parsed to Integer, with read default 0.
		key = DevProfileConstants.PWHistory_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwhistory(), value);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[3], Integer.parseInt(value));
		}

		// Index 3 expiry is parsed to Integer, with read default 0.
		key = DevProfileConstants.PWExpire_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidpwexpiration(), value);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[3], Integer.parseInt(value));
		}

		// Index 3 camera ban flag, a String with read default "0".
		key = DevProfileConstants.BanCamera_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbancamera(), value);
			adminSettings.put(DevProfileConstants.BanCamera_Keys[3], value);
		}

		// Local password storage flag, a String with read default "0".
		key = DevProfileConstants.PwLocalStore_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidlocalpwstorage(),
					value);
			adminSettings.put(DevProfileConstants.PwLocalStore_Keys[3], value);
		}

		// Clipboard flag, a String with read default "0".
		key = DevProfileConstants.CopyToClipboard_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidclipboard(), value);
			adminSettings.put(DevProfileConstants.CopyToClipboard_Keys[3], value);
		}

		// Remote images flag. It is read back through the same LoadRemoteImages_Keys[3] constant
		// with default "0".
		key = DevProfileConstants.LoadRemoteImages_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidremoteimages(), value);
			adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[3], value);
		}

		// This flag and the signature below are read back through their constants. The signature's
		// read default is the empty string.
		key = DevProfileConstants.MamRequired_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidmamrequired(), value);
			adminSettings.put(DevProfileConstants.MamRequired_Keys[3], value);
		}

		// The signature text is stored as given, with no parsing.
		key = DevProfileConstants.MamSignature_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidmamsignature(), value);
			adminSettings.put(DevProfileConstants.MamSignature_Keys[3], value);
		}

		// The calendar export ban is a String. Unlike the neighbouring export settings, its read
		// default is "1".
		key = DevProfileConstants.BanExportCalendar_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbanexportcalendar(),
					value);
			adminSettings.put(DevProfileConstants.BanExportCalendar_Keys[3], value);
		}

		// Contacts export ban flag, a String with read default "0".
		key = DevProfileConstants.BanExportContacts_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbanexportcontacts(),
					value);
			adminSettings.put(DevProfileConstants.BanExportContacts_Keys[3], value);
		}

		// Untrusted certificates ban flag, a String with read default "0".
		key = DevProfileConstants.BanUntrustedCerts_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidbanuntrustedcerts(),
					value);
			adminSettings.put(DevProfileConstants.BanUntrustedCerts_Keys[3], value);
		}

		// Attachment export flag, a String with read default "0".
		key = DevProfileConstants.ExportAttachments_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidexportattachments(),
					value);
			adminSettings.put(DevProfileConstants.ExportAttachments_Keys[3], value);
		}

		// App wipe enable flag, a String with read default "0".
		key = DevProfileConstants.ApplWipe_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidappwipeenable(),
					value);
			adminSettings.put(DevProfileConstants.ApplWipe_Keys[3], value);
		}

		// Index 4 blocks start here and are audited against getDevpwp getters. Inactivity,
		// complexity count, expiry, history, length and wipe count are parsed to Integer, and the
		// rest stay Strings.
		key = DevProfileConstants.Inactivity_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpinactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[4], Integer.parseInt(value));
		}

		// Index 4 password action, a String with read default "3".
		key = DevProfileConstants.EnablePWAction_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[4], value);
		}

		// Index 4 complexity flag, a String with read default "0".
		key = DevProfileConstants.PWComplex_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwcomplex(), value);
			adminSettings.put(DevProfileConstants.PWComplex_Keys[4], value);
		}

		// Index 4 complexity count, parsed to Integer.
		key = DevProfileConstants.PWComplexCount_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwcomplexnum(), value);
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[4], Integer.parseInt(value));
		}

		// Index 4 password enable flag, a String with read default "0".
		key = DevProfileConstants.EnablePW_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[4], value);
		}

		// Index 4 expiry, parsed to Integer, with read default 0.
		key = DevProfileConstants.PWExpire_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwexpiration(), value);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[4], Integer.parseInt(value));
		}

		// Index 4 history, parsed to Integer, with read default 0.
		key = DevProfileConstants.PWHistory_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwhistory(), value);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[4], Integer.parseInt(value));
		}

		// Index 4 length is parsed to Integer. Its read default is 0, not the 4 used at indexes 1,
		// 2 and 3.
		key = DevProfileConstants.PWLength_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwlength(), value);
			adminSettings.put(DevProfileConstants.PWLength_Keys[4], Integer.parseInt(value));
		}

		// Index 4 alphanumeric flag, a String with read default "0".
		key = DevProfileConstants.PWAlphanumeric_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwreqalphanumeric(),
					value);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[4], value);
		}

		// Index 4 wipe enable flag, a String with read default "0".
		key = DevProfileConstants.EnableWipe_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpwipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[4], value);
		}

		// Index 4 wipe count, parsed to Integer, with read default 7.
		key = DevProfileConstants.WipeCount_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpwipelocal(), value);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[4], Integer.parseInt(value));
		}

		// Index 4 encryption flag, read back through the same constant with default "0".
		key = DevProfileConstants.EncryptOtherDevice_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpencryption(), value);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[4], value);
		}

		// Index 5 blocks follow the same Integer and String split as index 4, each stored under
		// its own index 5 name.
		key = DevProfileConstants.Inactivity_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpinactivity(), value);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[5], Integer.parseInt(value));
		}

		// Index 5 password action, kept as a String.
		key = DevProfileConstants.EnablePWAction_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwaction(), value);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[5], value);
		}

		// Index 5 complexity flag, kept as a String.
		key = DevProfileConstants.PWComplex_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwcomplex(), value);
			adminSettings.put(DevProfileConstants.PWComplex_Keys[5], value);
		}

		// Index 5 complexity count, parsed to Integer.
		key = DevProfileConstants.PWComplexCount_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwcomplexnum(), value);
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[5], Integer.parseInt(value));
		}

		// Index 5 password enable flag, kept as a String.
		key = DevProfileConstants.EnablePW_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwenable(), value);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[5], value);
		}

		// Index 5 expiry, parsed to Integer.
		key = DevProfileConstants.PWExpire_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwexpiration(), value);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[5], Integer.parseInt(value));
		}

		// Index 5 history, parsed to Integer.
		key = DevProfileConstants.PWHistory_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwhistory(), value);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[5], Integer.parseInt(value));
		}

		// Index 5 length, parsed to Integer.
		key = DevProfileConstants.PWLength_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwlength(), value);
			adminSettings.put(DevProfileConstants.PWLength_Keys[5], Integer.parseInt(value));
		}

		// Index 5 alphanumeric flag, kept as a String.
		key = DevProfileConstants.PWAlphanumeric_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwppwreqalphanumeric(),
					value);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[5], value);
		}

		// Index 5 wipe enable flag, kept as a String.
		key = DevProfileConstants.EnableWipe_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpwipeenable(), value);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[5], value);
		}

		// Index 5 wipe count, parsed to Integer.
		key = DevProfileConstants.WipeCount_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpwipelocal(), value);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[5], Integer.parseInt(value));
		}

		// Index 5 encryption flag, read back through the same constant with default "0".
		key = DevProfileConstants.EncryptOtherDevice_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpencryption(), value);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[5], value);
		}

		// Manual roaming exists only at index 5. It is a String read back through the same
		// constant with default "0".
		key = DevProfileConstants.ManualRoaming_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbbmanualroam(), value);
			adminSettings.put(DevProfileConstants.ManualRoaming_Keys[5], value);
		}

		// The six NoAttachments variants from index 0 through index 5 each have their own block
		// and stored entry, all Strings with read default "0".
		key = DevProfileConstants.NoAttachments_Keys[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpnoattachments(), value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[0], value);
		}

		// Index 1 no-attachments flag, audited against getDevps60noattachments.
		key = DevProfileConstants.NoAttachments_Keys[1].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevps60noattachments(), value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[1], value);
		}

		// Index 2 no-attachments flag, audited against getDevpapplnoattachments.
		key = DevProfileConstants.NoAttachments_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplnoattachments(), value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[2], value);
		}

		// Index 3 no-attachments flag, audited against getDevpandroidnoattachments.
		key = DevProfileConstants.NoAttachments_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidnoattachments(),
					value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[3], value);
		}

		// Index 4 no-attachments flag, audited against getDevpwpnoattachments.
		key = DevProfileConstants.NoAttachments_Keys[4].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpwpnoattachments(), value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[4], value);
		}

		// Index 5 no-attachments flag, audited against getDevpbbnoattachments.
		key = DevProfileConstants.NoAttachments_Keys[5].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpbbnoattachments(), value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[5], value);
		}

		// The approved-apps requirement is handled at index 2 and index 3. Both are Strings with
		// read default "0".
		key = DevProfileConstants.RequireApprovedapps_Keys[2].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapprovedapps(),
					value);
			adminSettings.put(DevProfileConstants.RequireApprovedapps_Keys[2], value);
		}

		// Index 3 approved-apps requirement, audited against getDevpandroidapprovedapps.
		key = DevProfileConstants.RequireApprovedapps_Keys[3].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpandroidapprovedapps(),
					value);
			adminSettings.put(DevProfileConstants.RequireApprovedapps_Keys[3], value);
		}

		// Both literal keys are already lowercase. The previous list is audited as an empty
		// string. setNames then puts a new canonicalized String array, which replaces the whole
		// stored list instead of merging with it, so sending one name leaves a list of one.
		key = "includenames";
		if (dSettings.containsKey(key)) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "updateDefaultSettings",
						1570, 0, "processing includenames for default settings");
			// value is read only for the audit record; setNames reads the same entry again itself.
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, "", value);
			setNames((String) dSettings.get(key), key, adminSettings);
		}

		// Handled the same way as the include list. An empty string stores a zero-length array,
		// which reads back as null.
		key = "excludenames";
		if (dSettings.containsKey(key)) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "updateDefaultSettings",
						1579, 0, "processing excludenames for default settings");
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, "", value);
			setNames((String) dSettings.get(key), key, adminSettings);
		}

		// Index 6 blocks start here and are audited against getDevpapplapp getters. Numeric ones
		// are parsed to Integer.
		key = DevProfileConstants.ApplLevelPW_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppw(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[6], value);
		}

		// The index 6 password strength is a String with read default "1".
		key = DevProfileConstants.ApplLevelPWStrength_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwtype(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWStrength_Keys[6], value);
		}

		// Index 6 app wipe enable flag, a String with read default "0".
		key = DevProfileConstants.ApplWipe_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappwipeenable(), value);
			adminSettings.put(DevProfileConstants.ApplWipe_Keys[6], value);
		}

		// The index 6 wipe count is parsed to Integer, with read default 7.
		key = DevProfileConstants.ApplWipeCount_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwwipecount(),
					value);
			adminSettings.put(DevProfileConstants.ApplWipeCount_Keys[6], Integer.parseInt(value));
		}

		// Index 6 complexity flag, a String with read default "0".
		key = DevProfileConstants.ApplLevelPWComplex_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwcomplex(),
					value);
			adminSettings.put(DevProfileConstants.ApplLevelPWComplex_Keys[6], value);
		}

		// Index 6 password length, parsed to Integer, with read default 4.
		key = DevProfileConstants.ApplLevelPWLength_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwlength(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWLength_Keys[6], Integer.parseInt(value));
		}

		// Index 6 history, parsed to Integer, with read default 0.
		key = DevProfileConstants.ApplLevelPWHistory_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwhistory(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWHistory_Keys[6], Integer.parseInt(value));
		}

		// Index 6 expiry, parsed to Integer, with read default 0.
		key = DevProfileConstants.ApplLevelPWExpire_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwexpiration(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWExpire_Keys[6], Integer.parseInt(value));
		}

		// The index 6 timeout is parsed to Integer, with read default 30.
		key = DevProfileConstants.ApplLevelPWTO_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwto(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWTO_Keys[6], Integer.parseInt(value));
		}

		// This minimum count and the following four (lowercase, non-letter, numeric, symbol) are
		// parsed to Integer with read default 0, as is the uppercase count after them.
		key = DevProfileConstants.ApplLevelPwMinLetters_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwminletters(),
					value);
			adminSettings.put(DevProfileConstants.ApplLevelPwMinLetters_Keys[6], Integer.parseInt(value));
		}

		key = DevProfileConstants.ApplLevelPWMinLowerC_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwminlcase(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6], Integer.parseInt(value));
		}

		key = DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwnonletters(),
					value);
			adminSettings.put(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6], Integer.parseInt(value));
		}

		key = DevProfileConstants.ApplLevelPwMinNumeric_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwminnumeric(),
					value);
			adminSettings.put(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6], Integer.parseInt(value));
		}

		key = DevProfileConstants.ApplLevelPwMinSymbols_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwminsymbols(),
					value);
			adminSettings.put(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6], Integer.parseInt(value));
		}

		// Minimum uppercase count for index 6, parsed to Integer.
		key = DevProfileConstants.ApplLevelPWMinUpperC_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapppwminucase(), value);
			adminSettings.put(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6], Integer.parseInt(value));
		}

		// Index 6 clipboard flag, a String with read default "0".
		key = DevProfileConstants.CopyToClipboard_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappclipboard(), value);
			adminSettings.put(DevProfileConstants.CopyToClipboard_Keys[6], value);
		}

		// Index 6 no-attachments flag, a String with read default "0".
		key = DevProfileConstants.NoAttachments_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappnoattachments(),
					value);
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[6], value);
		}

		// Index 6 contacts export ban flag, a String with read default "0".
		key = DevProfileConstants.BanExportContacts_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappbanexportcontacts(),
					value);
			adminSettings.put(DevProfileConstants.BanExportContacts_Keys[6], value);
		}

		// Index 6 attachment export flag, a String with read default "0".
		key = DevProfileConstants.ExportAttachments_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappexportattachments(),
					value);
			adminSettings.put(DevProfileConstants.ExportAttachments_Keys[6], value);
		}

		// The touch ID flag exists only at index 6 and is a String with read default "0".
		key = DevProfileConstants.EnableTouchID_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplapptouchid(), value);
			adminSettings.put(DevProfileConstants.EnableTouchID_Keys[6], value);
		}

		// Index 6 remote images flag, a String with read default "0".
		key = DevProfileConstants.LoadRemoteImages_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappremoteimages(),
					value);
			adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[6], value);
		}

		// Index 6 requirement flag, a String with read default "0".
		key = DevProfileConstants.MamRequired_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappmamrequired(), value);
			adminSettings.put(DevProfileConstants.MamRequired_Keys[6], value);
		}

		// The index 6 signature is stored as given, with read default "".
		key = DevProfileConstants.MamSignature_Keys[6].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, newSettings.getDevpapplappmamsignature(), value);
			adminSettings.put(DevProfileConstants.MamSignature_Keys[6], value);
		}

		// The whole map goes back in one call, including untouched keys. If any block above threw,
		// this line is not reached, so the failing call saves nothing, although audit records for
		// keys handled before the failure already exist.
		sysSettingsObj.updateSystemDefaultSettings(adminSettings);
	}

	/**
	 * Turns a raw list string into a String array and stores it under the key's original-case
	 * name. equalsIgnoreCase lets callers pass the lowercased key they looked up. Include, exclude
	 * and approval-notify lists are canonicalized, while the external domain exclude list is
	 * stored as typed. A key matching none of the four stores nothing.
	 */
	private static void setNames(String namesList, String key, Map<String, Object> adminSettings) {
		if ("includenames".equalsIgnoreCase(key)) {
			adminSettings.put("includenames", getNames(namesList, true));
		} else if ("excludenames".equalsIgnoreCase(key)) {
			adminSettings.put("excludenames", getNames(namesList, true));
		} else if (DevProfileConstants.APPROVALNOTIFY[0].equalsIgnoreCase(key)) {
			adminSettings.put(DevProfileConstants.APPROVALNOTIFY[0], getNames(namesList, true));
		} else if (DevProfileConstants.ExtDomainExclude_Keys[3].equalsIgnoreCase(key)) {
			// false keeps each domain entry as typed. getSettingAsStringArray likewise skips
			// abbreviation for this key on read, so these values round-trip unchanged.
			adminSettings.put(DevProfileConstants.ExtDomainExclude_Keys[3], getNames(namesList, false));
		}
	}

	/**
	 * Splits namesList on commas, newlines and carriage returns. StringTokenizer skips empty
	 * pieces between adjacent delimiters, so "A,,B\r\n" gives two names, and an empty string gives
	 * a zero-length array. Tokens are not trimmed here, so "A, B" yields "A" and " B" before
	 * canonicalization.
	 */
	private static String[] getNames(String namesList, boolean canonicalize) {
		StringTokenizer tokens = new StringTokenizer(namesList, ",\n\r");
		// The array is sized from countTokens before any token is consumed, so the loop fills
		// exactly this many slots.
		String[] names = new String[tokens.countTokens()];
		// i advances only at the end of the body, after its slot is filled. The loop stops when
		// the tokenizer runs out, which matches the count taken above.
		for (int i = 0; tokens.hasMoreElements();) {

			String token = tokens.nextToken();
			if (canonicalize) {
				try {
					// Canonicalization goes through DominoUtil and can throw NotesException for a
					// token it cannot handle.
					names[i] = DominoUtil.getCanonicalizedUserName(token);
				} catch (NotesException ne) {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "getNames",
								1792, 0, "Unable to canonicalize name " + token, ne);
					// A name that cannot be canonicalized is kept verbatim rather than dropped, so
					// one bad entry does not shorten or fail the list. The warning is logged with
					// the exception.
					names[i] = token;
				}
			} else
				names[i] = token;

			// Logged per name only at FINEST, so large lists add no cost unless tracing is on.
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil", "getNames", 1800, 0,
						names[i] + "was processed");
			i++;
		}

		return names;
	}

	/**
	 * Copies each known setting out of the raw map into a new DefaultSettings. Scalars go through
	 * getSettingAsInt or getSettingAsString with a hard-coded default, so a missing key, or one
	 * stored with the other type, yields the default. For example, devPcalF holding Integer 60
	 * gives 60, but holding String "60" gives 90. Keys are matched exactly, in mixed case.
	 */
	public static DefaultSettings mapSettingsToDefaultSettings(Map<String, Object> adminSettings) {
		DefaultSettings newSettings = new DefaultSettings();
		// Most keys are literals and a few use DevProfileConstants directly. Either way, the
		// spelling must match the original-case key under which the update methods store the
		// value.
		newSettings.setDevpandroidbanunsecure(getSettingAsString("devPandroidbanUnsecure", "0", adminSettings));
		newSettings.setDevpandroidbanunsecureaction(
				getSettingAsString("devPandroidbanUnsecureAction", "1", adminSettings));
		// Numeric settings need an Integer in the map. updateDefaultSettings satisfies this by
		// parsing those values before storing them.
		newSettings.setDevpandroidinactivity(getSettingAsInt("devPandroidinactivity", 30, adminSettings));
		newSettings.setDevpandroidpwaction(
				getSettingAsString(DevProfileConstants.EnablePWAction_Keys[3], "1", adminSettings));
		newSettings.setDevpandroidpwenable(getSettingAsString("devPandroidpwEnable", "0", adminSettings));
		newSettings.setDevpandroidpwlength(getSettingAsInt("devPandroidpwLength", 4, adminSettings));
		newSettings.setDevpandroidpwreqalphanumeric(
				getSettingAsString("devPandroidpwReqAlphanumeric", "0", adminSettings));
		newSettings.setDevpandroidwipeenable(getSettingAsString("devPandroidwipeEnable", "0", adminSettings));
		newSettings.setDevpandroidwipelocal(getSettingAsInt("devPandroidwipeLocal", 7, adminSettings));
		newSettings.setDevpapplbancamera(getSettingAsString("devPapplbanCamera", "0", adminSettings));
		newSettings.setDevpapplbancameraaction(getSettingAsString("devPapplbanCameraAction", "0", adminSettings));
		newSettings.setDevpapplbanunsecure(getSettingAsString("devPapplbanUnsecure", "0", adminSettings));
		newSettings.setDevpapplbanunsecureaction(
				getSettingAsString("devPapplbanUnsecureAction", "3", adminSettings));
		newSettings.setDevpapplencryption(getSettingAsString("devPapplEncryption", "0", adminSettings));
		newSettings.setDevpapplinactivity(getSettingAsInt("devPapplinactivity", 30, adminSettings));
		newSettings.setDevpapplpwaction(getSettingAsString("devPapplpwAction", "3", adminSettings));
		newSettings.setDevpapplpwcomplex(getSettingAsString("devPapplpwComplex", "0", adminSettings));
		newSettings.setDevpapplpwcomplexnum(getSettingAsInt("devPapplpwComplexNum", 0, adminSettings));
		newSettings.setDevpapplpwenable(getSettingAsString("devPapplpwEnable", "0", adminSettings));
		newSettings.setDevpapplpwexpiration(getSettingAsInt("devPapplpwExpiration", 90, adminSettings));
		newSettings.setDevpapplpwhistory(getSettingAsInt("devPapplpwHistory", 0, adminSettings));
		newSettings.setDevpapplpwlength(getSettingAsInt("devPapplpwLength", 4, adminSettings));
		newSettings.setDevpapplpwreqalphanumeric(
				getSettingAsString("devPapplpwReqAlphanumeric", "0", adminSettings));
		// This String default is used as it stands when no application list is stored.
		newSettings.setDevpappls(getSettingAsString("devPappls", "1:2:3:4", adminSettings));
		newSettings.setDevpapplwipeenable(getSettingAsString("devPapplwipeEnable", "0", adminSettings));
		newSettings.setDevpapplwipelocal(getSettingAsInt("devPapplwipeLocal", 7, adminSettings));
		newSettings.setDevpattach(getSettingAsString("devPattach", "0", adminSettings));
		newSettings.setDevpattachs(getSettingAsInt("devPattachS", 0, adminSettings));
		newSettings.setDevpbanunsecure(getSettingAsString("devPbanUnsecure", "0", adminSettings));
		newSettings.setDevpbanunsecureaction(getSettingAsString("devPbanUnsecureAction", "3", adminSettings));
		newSettings.setDevpbtrunc(getSettingAsInt("devPbTrunc", 0, adminSettings));
		newSettings.setDevpbtruncenable(getSettingAsString("devPbTruncEnable", "0", adminSettings));
		newSettings.setDevpcalf(getSettingAsInt("devPcalF", 90, adminSettings));
		newSettings.setDevpcalfenable(getSettingAsString("devPcalFEnable", "0", adminSettings));
		newSettings.setDevpemailf(getSettingAsInt("devPEmailF", 7, adminSettings));
		newSettings.setDevpcalp(getSettingAsInt("devPcalP", 90, adminSettings));
		newSettings.setDevpcalpenable(getSettingAsString("devPcalPEnable", "0", adminSettings));
		newSettings.setDevpemailfenable(getSettingAsString("devPEmailFEnable", "0", adminSettings));
		newSettings.setDevpimportance(getSettingAsString("devPimportance", "0", adminSettings));
		newSettings.setDevpinactivity(getSettingAsInt("devPinactivity", 30, adminSettings));
		newSettings.setDevpjournf(getSettingAsInt("devPJournF", 90, adminSettings));
		newSettings.setDevpjournfenable(getSettingAsString("devPJournFEnable", "0", adminSettings));
		// The logging level is read as a String while the log size on the next line is read as an
		// Integer, matching how each is stored.
		newSettings.setDevplogl(getSettingAsString("devPlogL", "1", adminSettings));
		newSettings.setDevplogs(getSettingAsInt("devPlogS", 2000, adminSettings));
		// Read as an Integer even though it acts as a flag, in line with updateDefaultSettings
		// parsing it.
		newSettings.setDevpmailalwaysbccmyself(getSettingAsInt("devPmailAlwaysBccMyself", 0, adminSettings));
		newSettings.setDevpmaxatt(getSettingAsInt("devPmaxAtt", 4000, adminSettings));
		newSettings.setDevppwaction(getSettingAsString("devPpwAction", "1", adminSettings));
		newSettings.setDevppwenable(getSettingAsString("devPpwEnable", "0", adminSettings));
		// Read as a String, because this action is stored without parsing.
		newSettings.setDevppwinaction(getSettingAsString("devPpwInAction", "1", adminSettings));
		newSettings.setDevppwstren(getSettingAsString("devPpwStren", "1", adminSettings));
		newSettings.setDevppwtaction(getSettingAsString("devPpwTaction", "1", adminSettings));
		newSettings.setDevppwtype(getSettingAsString("devPpwType", "1", adminSettings));
		newSettings.setDevps60banunsecure(getSettingAsString("devPs60banUnsecure", "0", adminSettings));
		newSettings.setDevps60banunsecureaction(getSettingAsString("devPs60banUnsecureAction", "3", adminSettings));
		newSettings.setDevps60inactivity(getSettingAsInt("devPs60inactivity", 30, adminSettings));
		newSettings.setDevps60pwaction(getSettingAsString("devPs60pwAction", "1", adminSettings));
		// Read as a String, matching the String the update stores for this setting.
		newSettings.setDevps60pwconsecnum(getSettingAsString("devPs60pwConsecNum", "0", adminSettings));
		newSettings.setDevps60pwenable(getSettingAsString("devPs60pwEnable", "0", adminSettings));
		newSettings.setDevps60pwexpiration(getSettingAsInt("devPs60pwExpiration", 90, adminSettings));
		newSettings.setDevps60pwhistory(getSettingAsInt("devPs60pwHistory", 0, adminSettings));
		newSettings.setDevps60pwlength(getSettingAsInt("devPs60pwLength", 4, adminSettings));
		// Read as an Integer, matching the parse in the update.
		newSettings.setDevps60pwmaxrepeatedchar(getSettingAsInt("devPs60pwMaxRepeatedChar", 0, adminSettings));
		newSettings.setDevps60pwreqalphanumeric(
				getSettingAsString("devPs60pwReqAlphanumeric", "0", adminSettings));
		newSettings.setDevps60pwrequpperlower(getSettingAsString("devPs60pwReqUpperLower", "0", adminSettings));
		newSettings.setDevps60sceaction(getSettingAsString("devPs60SCEAction", "3", adminSettings));
		newSettings.setDevps60scencrypt(getSettingAsString("devPs60SCEncrypt", "0", adminSettings));
		newSettings.setDevps60encryption(
				getSettingAsString(DevProfileConstants.EncryptOtherDevice_Keys[1], "0", adminSettings));
		newSettings.setDevps60wipeenable(getSettingAsString("devPs60wipeEnable", "0", adminSettings));
		newSettings.setDevps60wipelocal(getSettingAsInt("devPs60wipeLocal", 7, adminSettings));
		newSettings.setDevpsceaction(getSettingAsString("devPSCEAction", "0", adminSettings));
		newSettings.setDevpscencrypt(getSettingAsString("devPSCEncrypt", "0", adminSettings));
		newSettings.setDevptodof(getSettingAsString("devPToDoF", "0", adminSettings));
		newSettings.setDevpwipeenable(getSettingAsString("devPwipeEnable", "0", adminSettings));
		newSettings.setDevpwipelocal(getSettingAsInt("devPwipeLocal", 7, adminSettings));
		newSettings.setDevpapprovalnumber(getSettingAsInt("devPApprovalNumber", 0, adminSettings));
		newSettings.setDevpapprovalenable(getSettingAsString("devPApprovalEnable", "0", adminSettings));
		// These three read through DevProfileConstants, the same constants the update writes
		// under, so their spelling cannot drift apart.
		newSettings.setDevpandroidextdomain(getSettingAsString(DevProfileConstants.ExtDomain_Keys[3], "0", adminSettings));
		newSettings.setDevpandroidextdomainmessage(
				getSettingAsString(DevProfileConstants.ExtDomainMsg_Keys[3], "", adminSettings));
		newSettings.setDevpandroidextdomainvalidation(
				getSettingAsString(DevProfileConstants.ExtDomainValidation_Keys[3], "0", adminSettings));
		// Schedule and roaming values are read as Integers with default 0, matching the parse in
		// the update.
		newSettings.setDevppeakoperationtype(getSettingAsInt("devPPeakOperationType", 0, adminSettings));
		newSettings.setDevpoffpeakoperationtype(getSettingAsInt("devPOffPeakOperationType", 0, adminSettings));
		newSettings.setDevppeakdays(getSettingAsInt("devPPeakDays", 0, adminSettings));
		newSettings.setDevppeakendtime(getSettingAsInt("devPPeakEndTime", 0, adminSettings));
		newSettings.setDevppeakstarttime(getSettingAsInt("devPPeakStartTime", 0, adminSettings));
		newSettings.setDevpallowroaming(getSettingAsInt("devPAllowRoaming", 0, adminSettings));
		newSettings.setDevpdisablesyncwhenlowbattery(
				getSettingAsInt("devPDisableSyncWhenLowBattery", 0, adminSettings));
		// HA flags are read as Strings with default "0", under the same mixed-case literals the
		// update uses.
		newSettings.setApplsha(getSettingAsString("applsHA", "0", adminSettings));
		newSettings.setPeakoperationtypeha(getSettingAsString("PeakOperationTypeHA", "0", adminSettings));
		newSettings.setOffpeakoperationtypeha(getSettingAsString("OffPeakOperationTypeHA", "0", adminSettings));
		newSettings.setPeakdaysha(getSettingAsString("PeakDaysHA", "0", adminSettings));
		newSettings.setPeakstarttimeha(getSettingAsString("PeakStartTimeHA", "0", adminSettings));
		newSettings.setPeakendtimeha(getSettingAsString("PeakEndTimeHA", "0", adminSettings));
		newSettings.setDisablesyncwhenlowbatteryha(
				getSettingAsString("DisableSyncWhenLowBatteryHA", "0", adminSettings));
		newSettings.setAllowroamingha(getSettingAsString("AllowRoamingHA", "0", adminSettings));
		newSettings.setBtruncenableha(getSettingAsString("bTruncEnableHA", "0", adminSettings));
		newSettings.setAttachha(getSettingAsString("attachHA", "0", adminSettings));
		newSettings.setAttachsha(getSettingAsString("attachSHA", "0", adminSettings));
		newSettings.setEmailfenableha(getSettingAsString("EmailFEnableHA", "0", adminSettings));
		newSettings.setImportanceha(getSettingAsString("importanceHA", "0", adminSettings));
		newSettings.setCalpenableha(getSettingAsString("calPEnableHA", "0", adminSettings));
		newSettings.setCalfenableha(getSettingAsString("calFEnableHA", "0", adminSettings));
		newSettings.setJournfenableha(getSettingAsString("JournFEnableHA", "0", adminSettings));
		newSettings.setTodofha(getSettingAsString("ToDoFHA", "0", adminSettings));
		newSettings.setLoglha(getSettingAsString("logLHA", "0", adminSettings));
		newSettings.setLogsha(getSettingAsString("logSHA", "0", adminSettings));
		newSettings.setMailalwaysbccmyselfha(getSettingAsString("mailAlwaysBccMyselfHA", "0", adminSettings));
		// Limits are read as Strings with default "0", because the update keeps them unparsed.
		newSettings.setDevpemailflimit(getSettingAsString("devPEmailFLimit", "0", adminSettings));
		newSettings.setDevpcalplimit(getSettingAsString("devPcalPLimit", "0", adminSettings));
		newSettings.setDevpcalflimit(getSettingAsString("devPcalFLimit", "0", adminSettings));
		newSettings.setDevpjournallimit(getSettingAsString("devPJournalLimit", "0", adminSettings));
		newSettings.setDevpandroidapppw(getSettingAsString("devPandroidAppPw", "0", adminSettings));
		// The index 3 timeout defaults to 0 here, while the index 6 timeout below defaults to 30.
		newSettings.setDevpandroidapppwto(getSettingAsInt("devPandroidAppPwTO", 0, adminSettings));
		newSettings.setDevpandroidapppwwipecount(getSettingAsInt("devPandroidappPwWipeCount", 7, adminSettings));
		newSettings.setDevpandroidpwminletters(getSettingAsInt("devPandroidpwMinLetters", 0, adminSettings));
		newSettings.setDevpandroidpwminlcase(getSettingAsInt("devPandroidpwMinLCase", 0, adminSettings));
		newSettings.setDevpandroidpwnonletters(getSettingAsInt("devPandroidpwNonLetters", 0, adminSettings));
		newSettings.setDevpandroidpwminnumeric(getSettingAsInt("devPandroidpwMinNumeric", 0, adminSettings));
		newSettings.setDevpandroidpwminsymbols(getSettingAsInt("devPandroidpwMinSymbols", 0, adminSettings));
		newSettings.setDevpandroidpwminucase(getSettingAsInt("devPandroidpwMinUCase", 0, adminSettings));
		newSettings.setDevpandroidencryption(getSettingAsString("devPandroidencryption", "0", adminSettings));
		newSettings.setDevpandroidencryptaction(
				getSettingAsString("devPandroidEncryptAction", "3", adminSettings));
		newSettings.setDevpandroidpwtype(getSettingAsString("devPandroidpwType", "1", adminSettings));
		newSettings.setDevpandroidpwtype10(getSettingAsString("devPandroidpwType10", "1", adminSettings));
		newSettings.setDevpandroidpwhistory(getSettingAsInt("devPandroidpwHistory", 0, adminSettings));
		newSettings.setDevpandroidpwexpiration(getSettingAsInt("devPandroidpwExpiration", 0, adminSettings));
		newSettings.setDevpandroidbancamera(getSettingAsString("devPandroidbanCamera", "0", adminSettings));
		newSettings.setDevpandroidlocalpwstorage(getSettingAsString("devPandroidLocalPwStorage", "0", adminSettings));
		newSettings.setDevpandroidclipboard(getSettingAsString("devPandroidClipboard", "0", adminSettings));
		newSettings.setDevpandroidremoteimages(getSettingAsString(DevProfileConstants.LoadRemoteImages_Keys[3], "0", adminSettings));
		newSettings.setDevpandroidmamrequired(getSettingAsString(DevProfileConstants.MamRequired_Keys[3], "0", adminSettings));
		newSettings.setDevpandroidmamsignature(getSettingAsString(DevProfileConstants.MamSignature_Keys[3], "", adminSettings));
		// The calendar export ban alone among the export flags defaults to "1".
		newSettings.setDevpandroidbanexportcalendar(getSettingAsString("devPandroidBanExportCalendar", "1", adminSettings));
		newSettings.setDevpandroidbanexportcontacts(getSettingAsString("devPandroidBanExportContacts", "0", adminSettings));
		newSettings.setDevpandroidexportattachments(getSettingAsString("devPandroidExportAttachments", "0", adminSettings));
		newSettings.setDevpandroidbanuntrustedcerts(getSettingAsString("devPandroidbanUntrustedCerts", "0", adminSettings));
		newSettings.setDevpandroidappwipeenable(getSettingAsString("devPandroidappWipeEnable", "0", adminSettings));
		// Settings for this prefix default to 30 for inactivity, "3" for the action, 0 for length
		// and expiry, and 7 for the wipe count.
		newSettings.setDevpwpinactivity(getSettingAsInt("devPwpinactivity", 30, adminSettings));
		newSettings.setDevpwppwaction(getSettingAsString("devPwppwAction", "3", adminSettings));
		newSettings.setDevpwppwcomplex(getSettingAsString("devPwppwComplex", "0", adminSettings));
		newSettings.setDevpwppwcomplexnum(getSettingAsInt("devPwppwComplexNum", 0, adminSettings));
		newSettings.setDevpwppwenable(getSettingAsString("devPwppwEnable", "0", adminSettings));
		newSettings.setDevpwppwexpiration(getSettingAsInt("devPwppwExpiration", 0, adminSettings));
		newSettings.setDevpwppwhistory(getSettingAsInt("devPwppwHistory", 0, adminSettings));
		newSettings.setDevpwppwlength(getSettingAsInt("devPwppwLength", 0, adminSettings));
		newSettings.setDevpwppwreqalphanumeric(
				getSettingAsString("devPwppwReqAlphanumeric", "0", adminSettings));
		newSettings.setDevpwpwipeenable(getSettingAsString("devPwpwipeEnable", "0", adminSettings));
		newSettings.setDevpwpwipelocal(getSettingAsInt("devPwpwipeLocal", 7, adminSettings));
		newSettings.setDevpwpencryption(
				getSettingAsString(DevProfileConstants.EncryptOtherDevice_Keys[4], "0", adminSettings));
		// Another prefix group read with the same default pattern as the one above.
		newSettings.setDevpbbinactivity(getSettingAsInt("devPbbinactivity", 30, adminSettings));
		newSettings.setDevpbbpwaction(getSettingAsString("devPbbpwAction", "3", adminSettings));
		newSettings.setDevpbbpwcomplex(getSettingAsString("devPbbpwComplex", "0", adminSettings));
		newSettings.setDevpbbpwcomplexnum(getSettingAsInt("devPbbpwComplexNum", 0, adminSettings));
		newSettings.setDevpbbpwenable(getSettingAsString("devPbbpwEnable", "0", adminSettings));
		newSettings.setDevpbbpwexpiration(getSettingAsInt("devPbbpwExpiration", 0, adminSettings));
		newSettings.setDevpbbpwhistory(getSettingAsInt("devPbbpwHistory", 0, adminSettings));
		newSettings.setDevpbbpwlength(getSettingAsInt("devPbbpwLength", 0, adminSettings));
		newSettings.setDevpbbpwreqalphanumeric(getSettingAsString("devPbbpwReqAlphanumeric", "0", adminSettings));
		newSettings.setDevpbbwipeenable(getSettingAsString("devPbbwipeEnable", "0", adminSettings));
		newSettings.setDevpbbwipelocal(getSettingAsInt("devPbbwipeLocal", 7, adminSettings));
		newSettings.setDevpbbmanualroam(getSettingAsString(DevProfileConstants.ManualRoaming_Keys[5], "0", adminSettings));
		newSettings.setDevpbbencryption(getSettingAsString(DevProfileConstants.EncryptOtherDevice_Keys[5], "0", adminSettings));
		// Read with default "0". No block in updateDefaultSettings writes this name.
		newSettings.setNokiasecurity(getSettingAsString("nokiaSecurity", "0", adminSettings));
		newSettings.setDevpnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[0], "0", adminSettings));
		newSettings.setDevps60noattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[1], "0", adminSettings));
		newSettings.setDevpapplnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[2], "0", adminSettings));
		newSettings.setDevpandroidnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[3], "0", adminSettings));
		newSettings.setDevpwpnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[4], "0", adminSettings));
		newSettings.setDevpbbnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[5], "0", adminSettings));
		newSettings.setDevpapplapprovedapps(
				getSettingAsString(DevProfileConstants.RequireApprovedapps_Keys[2], "0", adminSettings));
		newSettings.setDevpandroidapprovedapps(
				getSettingAsString(DevProfileConstants.RequireApprovedapps_Keys[3], "0", adminSettings));

		// Timestamps are read through the same constants the update writes, with default "0".
		newSettings.setDevpapplApprovedAppsTimestamp(getSettingAsString(DevProfileConstants.ApprovedAppsTimestamp_Keys[2], "0", adminSettings));
		newSettings.setDevpandroidApprovedAppsTimestamp(getSettingAsString(DevProfileConstants.ApprovedAppsTimestamp_Keys[3], "0", adminSettings));

		// Descriptive text fields default to the empty string.
		newSettings.setFullname(getSettingAsString("FullName", "", adminSettings));
		newSettings.setPlcydescr(getSettingAsString("PlcyDescr", "", adminSettings));

		// Name lists come back null when absent or empty. Include, exclude and notify lists are
		// abbreviated, while the domain exclude list is returned as stored.
		newSettings.setIncludeNames(getSettingAsStringArray("includenames", true, adminSettings));
		newSettings.setExcludeNames(getSettingAsStringArray("excludenames", true, adminSettings));
		newSettings.setDevpnotifyaddress(
				getSettingAsStringArray(DevProfileConstants.APPROVALNOTIFY[0], true, adminSettings));
		newSettings.setDevpandroidextdomainexclude(getSettingAsStringArray(
				DevProfileConstants.ExtDomainExclude_Keys[3], false, adminSettings));

		newSettings.setDevpapplapppw(
				getSettingAsString(DevProfileConstants.ApplLevelPW_Keys[6], "0", adminSettings));
		newSettings.setDevpapplapppwtype(
				getSettingAsString(DevProfileConstants.ApplLevelPWStrength_Keys[6], "1", adminSettings));
		newSettings.setDevpapplapppwlength(
				getSettingAsInt(DevProfileConstants.ApplLevelPWLength_Keys[6], 4, adminSettings));
		newSettings.setDevpapplappwipeenable(
				getSettingAsString(DevProfileConstants.ApplWipe_Keys[6], "0", adminSettings));
		newSettings.setDevpapplapppwwipecount(
				getSettingAsInt(DevProfileConstants.ApplWipeCount_Keys[6], 7, adminSettings));
		// Index 6 timeout with default 30.
		newSettings.setDevpapplapppwto(
				getSettingAsInt(DevProfileConstants.ApplLevelPWTO_Keys[6], 30, adminSettings));
		newSettings.setDevpapplapppwminletters(
				getSettingAsInt(DevProfileConstants.ApplLevelPwMinLetters_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwminlcase(
				getSettingAsInt(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwnonletters(
				getSettingAsInt(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwminnumeric(
				getSettingAsInt(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwminsymbols(
				getSettingAsInt(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwminucase(
				getSettingAsInt(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwexpiration(
				getSettingAsInt(DevProfileConstants.ApplLevelPWExpire_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwhistory(
				getSettingAsInt(DevProfileConstants.ApplLevelPWHistory_Keys[6], 0, adminSettings));
		newSettings.setDevpapplapppwcomplex(
				getSettingAsString(DevProfileConstants.ApplLevelPWComplex_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappclipboard(
				getSettingAsString(DevProfileConstants.CopyToClipboard_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappremoteimages(
				getSettingAsString(DevProfileConstants.LoadRemoteImages_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappmamrequired(
				getSettingAsString(DevProfileConstants.MamRequired_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappmamsignature(
				getSettingAsString(DevProfileConstants.MamSignature_Keys[6], "", adminSettings));
		newSettings.setDevpapplappbanexportcontacts(
				getSettingAsString(DevProfileConstants.BanExportContacts_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappexportattachments(
				getSettingAsString(DevProfileConstants.ExportAttachments_Keys[6], "0", adminSettings));
		newSettings.setDevpapplappnoattachments(
				getSettingAsString(DevProfileConstants.NoAttachments_Keys[6], "0", adminSettings));
		newSettings.setDevpapplapptouchid(
				getSettingAsString(DevProfileConstants.EnableTouchID_Keys[6], "0", adminSettings));
		// Every scalar setter above has been called once, so no field is left at its constructor
		// value, apart from name lists that come back null.
		return newSettings;
	}

	/**
	 * Returns the stored value only when it is an Integer. A String such as "30", or any other
	 * type, yields defaultValue, and so does a null setting name. adminSettings must not be null
	 * when setting is not null.
	 */
	public static int getSettingAsInt(final String setting, final int defaultValue,
			Map<String, Object> adminSettings) {
		if (null != setting) {
			final Object value = adminSettings.get(setting);
			// instanceof is false for null, so a missing key and a key mapped to null both fall
			// through to the default.
			if (value instanceof Integer) {
				return (Integer) value;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the stored value only when it is a String; any other type, a missing key or a null
	 * name yields defaultValue. A stored empty String is returned as it is, not replaced by the
	 * default.
	 */
	private static String getSettingAsString(final String setting, final String defaultValue,
			Map<String, Object> adminSettings) {
		if (null != setting) {
			final Object value = adminSettings.get(setting);
			if (value instanceof String) {
				return (String) value;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns null rather than an empty array when the list is absent or has no entries. The cast
	 * and the abbreviation sit in one try, so a value of another type (ClassCastException) or a
	 * failure while abbreviating any name makes the method return null instead of a partly
	 * converted list.
	 */
	private static String[] getSettingAsStringArray(final String key, boolean abbrev, Map<String, Object> adminSettings) {
		try {
			final String[] names = (String[]) adminSettings.get(key);

			if (null == names || names.length == 0) {
				return null;
			}
			// abbrev is true for the include, exclude and notify lists, which were canonicalized
			// when stored, and false for the domain exclude list.
			if (abbrev) {
				for (int i = 0; i < names.length; i++) {
					names[i] = DominoUtil.getAbbreviatedUserName(names[i]);
				}
			}
			// The message says include names for whichever list was read.
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil",
						"getSettingAsStringArray", 2118, 0, "Added " + names.length + " include names to Default settings");

			return names;
		} catch (Exception NotesException) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil",
						"getSettingAsStringArray", 2123, 0, "can process include list");
			return null;
		}
	}

	/**
	 * Builds the organization-level view from the three device access keys, using the same names
	 * and defaults as mapSettingsToDefaultSettings: 0 for the approval number, "0" for the enable
	 * flag and null for the notify list.
	 */
	public static DeviceAccess mapSettingsToDeviceAccess(Map<String, Object> adminSettings) {
		final DeviceAccess deviceAccess = new DeviceAccess();
		deviceAccess.setDevpapprovalnumber(getSettingAsInt("devPApprovalNumber", 0, adminSettings));
		deviceAccess.setDevpapprovalenable(getSettingAsString("devPApprovalEnable", "0", adminSettings));
		deviceAccess.setDevpnotifyaddress(
				getSettingAsStringArray(DevProfileConstants.APPROVALNOTIFY[0], true, adminSettings));
		return deviceAccess;
	}

	/**
	 * Same audit, put and save pattern as updateDefaultSettings, limited to the approval number,
	 * approval enable flag and notify list of one organization's map. Keys must already be
	 * lowercase, which the three-argument overload ensures. Other keys are ignored, and the map is
	 * written back for orgid even when none of the three is present.
	 */
	public static void updateDeviceAccessSettings(java.util.Properties dSettings, String orgid)
			throws DefaultsettingsDaoException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil",
					"updateDeviceAccessSettings", 2154, 0, "orgid=" + orgid, "settings=" + dSettings.toString());
		}

		// The user name is resolved exactly as in updateDefaultSettings, with the same "Unknown"
		// fallback.
		String userName = "Unknown";

		if (!MainTaskUtil.runningJunit) {
			try {
				userName = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo().getEffectiveUserName();
			} catch (NotesException ne) {
				// leave userName unknown
			} catch (java.lang.NoClassDefFoundError e) {
				// fall back to the user name held by the dispatch thread
				userName = Dispatch.getDispatchThreadData().getEffectiveUserName();
			}
		}

		String value = null;
		// The snapshot supplies the previous values for audit records only.
		DeviceAccess deviceAccess = getDeviceAccessSettings(orgid);

		DefaultSettingDBObj sysSettingsObj = new DefaultSettingDBObj();
		// This is the map that is changed and saved. Starting from the stored values keeps
		// unsupplied keys intact.
		Map<String, Object> adminSettings = sysSettingsObj.getOrganizationDefaultSettings(orgid);
		String key = DevProfileConstants.APPROVALNUMBER[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, deviceAccess.getDevpapprovalnumber(), value);
			// A non-numeric approval number throws NumberFormatException here, after this key's
			// audit record is written and before the organization map is saved.
			adminSettings.put(DevProfileConstants.APPROVALNUMBER[0], Integer.parseInt(value));
		}
		key = DevProfileConstants.APPROVALENABLED[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			XLogAuditRecord.auditDefaultSettingChanged(userName, key, deviceAccess.getDevpapprovalenable(), value);
			adminSettings.put(DevProfileConstants.APPROVALENABLED[0], value);
		}
		key = DevProfileConstants.APPROVALNOTIFY[0].toLowerCase(Locale.ENGLISH);
		if (dSettings.containsKey(key)) {
			value = (String) dSettings.get(key);
			// The old notify list is audited as an empty string when none is stored.
			XLogAuditRecord.auditDefaultSettingChanged(userName, key,
					deviceAccess.getDevpnotifyaddress() == null ? "" : deviceAccess.getDevpnotifyaddress().toString(),
					value);
			// The notify list is canonicalized through setNames, the same as at system level, and
			// replaces the stored list as a whole.
			setNames((String) dSettings.get(key), key, adminSettings);
		}

		// The write is scoped to orgid, so the system-wide defaults are not touched by this path.
		sysSettingsObj.updateDeviceAccessSettings(adminSettings, orgid);
		// The exit trace prints the whole map that was written, not just the changed keys.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", "DB2DefaultSettingsImplUtil",
					"updateDeviceAccessSettings", 2204, 0, "orgid=" + orgid, "updated settings=" + adminSettings);
		}
	}
	
	/**
	 * Saves a single system-default setting by wrapping it in a one-entry Properties. The key is
	 * lowercased to fit the lookups in updateDefaultSettings, and value must be a String because
	 * that method casts every value it uses. Properties rejects a null value with
	 * NullPointerException. A key with no handling block changes nothing, although the current map
	 * is still written back.
	 */
	public static void saveSetting(String key, Object value) throws DefaultsettingsDaoException {
		final Properties props = new Properties();
		props.put(key.toLowerCase(Locale.ENGLISH), value);
		updateDefaultSettings(props);
	}
	
	/**
	 * Case-insensitive membership test against the static list: "DEVPCALFLIMIT" and
	 * "devPcalFLimit" both match the entry "devpcalflimit". A null key throws
	 * NullPointerException. contains scans the list linearly, which costs little at this size.
	 */
	public static boolean isValidSetting(String key) {
		return settings.contains(key.toLowerCase(Locale.ENGLISH));
	}
}
