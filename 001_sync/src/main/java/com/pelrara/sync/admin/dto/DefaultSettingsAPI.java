/*
 * Exposes one stored default-settings object under public, platform-prefixed property names, and
 * translates those public names into internal setting keys. Each instance wraps a single
 * DefaultSettings, and every accessor forwards straight to it, so reads and writes act on that
 * shared object rather than on a copy. Numeric settings are read back as decimal strings, while
 * their setters take int. A static table, built once when the class is loaded, maps public names
 * such as "apple_password_length" to entries of DevProfileConstants key arrays or to literal
 * internal names. The static findMappedKey consults that table without needing an instance.
 */
package com.pelrara.sync.admin.dto;

import com.pelrara.sync.util.DevProfileConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * No accessor here checks ranges, nulls or formats. Values pass to DefaultSettings exactly as
 * given, and the only conversion anywhere in the class is int to decimal String on the numeric
 * getters. Any bounds on lengths, counts or days must therefore be enforced by the caller or by
 * DefaultSettings.
 */
public class DefaultSettingsAPI  {
    /**
     * Assigned once in the constructor and never reassigned, and every instance accessor
     * dereferences it. A null passed to the constructor is therefore not caught there; it surfaces
     * as a NullPointerException at the first getter or setter call.
     */
    private final DefaultSettings dSettings;
    /**
     * Maps public API names to internal keys. It is filled only by the static block below, which
     * runs once during class initialization, and afterwards only findMappedKey reads it. Lookups
     * are exact, case-sensitive string matches. Another put with an existing public name would
     * silently replace the earlier target, so each new setting needs a name not already used here.
     */
    private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();
    static {
        //ban unsecure
        publicAPItoInternalKey.put("android_ban_unsecure_device_policy",DevProfileConstants.BanUnsecure_Keys[3]);
        // The array index is the platform's slot. Every apple_ entry outside the application-level
        // group uses index 2, so "apple_ban_unsecure_device_policy" resolves to
        // BanUnsecure_Keys[2]. Android uses 3, as the entry above shows.
        publicAPItoInternalKey.put("apple_ban_unsecure_device_policy",DevProfileConstants.BanUnsecure_Keys[2]);
        // Nokia entries consistently use slot 1. For example, "nokia_ban_unsecure_device_policy"
        // resolves to BanUnsecure_Keys[1], and the later nokia groups keep the same index.
        publicAPItoInternalKey.put("nokia_ban_unsecure_device_policy",DevProfileConstants.BanUnsecure_Keys[1]);
        // The wm6 entries take slot 0, the same index the platform-neutral settings further down
        // use with their single-slot arrays.
        publicAPItoInternalKey.put("wm6_ban_unsecure_device_policy",DevProfileConstants.BanUnsecure_Keys[0]);
        //ban unsecure action
        publicAPItoInternalKey.put("android_ban_unsecure_action",DevProfileConstants.BanUnsecureAction_Keys[3]);
        // Each action key sits at the same slot as its policy key, so a platform's policy and
        // action always share an index. Here "apple_ban_unsecure_action" goes to
        // BanUnsecureAction_Keys[2], matching BanUnsecure_Keys[2] above.
        publicAPItoInternalKey.put("apple_ban_unsecure_action",DevProfileConstants.BanUnsecureAction_Keys[2]);
        publicAPItoInternalKey.put("nokia_ban_unsecure_action",DevProfileConstants.BanUnsecureAction_Keys[1]);
        publicAPItoInternalKey.put("wm6_ban_unsecure_action",DevProfileConstants.BanUnsecureAction_Keys[0]);
        //inactivity
        publicAPItoInternalKey.put("blackberry_auto_lock_period", DevProfileConstants.Inactivity_Keys[5]);
        // Windowsphone takes slot 4, and the blackberry entry just above takes 5. The auto-lock
        // group therefore covers all six device slots, 0 through 5, one put per platform.
        publicAPItoInternalKey.put("windowsphone_auto_lock_period", DevProfileConstants.Inactivity_Keys[4]);
        publicAPItoInternalKey.put("android_auto_lock_period", DevProfileConstants.Inactivity_Keys[3]);
        publicAPItoInternalKey.put("apple_auto_lock_period", DevProfileConstants.Inactivity_Keys[2]);
        publicAPItoInternalKey.put("nokia_auto_lock_period", DevProfileConstants.Inactivity_Keys[1]);
        publicAPItoInternalKey.put("wm6_auto_lock_period", DevProfileConstants.Inactivity_Keys[0]);
        //enable pw action
        publicAPItoInternalKey.put("blackberry_password_action", DevProfileConstants.EnablePWAction_Keys[5]);
        // The password-action group repeats the six-slot layout exactly. Adding a platform to any
        // group means one more put per array at that platform's index. Without it, findMappedKey
        // hands the public name back untouched.
        publicAPItoInternalKey.put("windowsphone_password_action", DevProfileConstants.EnablePWAction_Keys[4]);
        publicAPItoInternalKey.put("android_password_action", DevProfileConstants.EnablePWAction_Keys[3]);
        publicAPItoInternalKey.put("apple_password_action", DevProfileConstants.EnablePWAction_Keys[2]);
        publicAPItoInternalKey.put("nokia_password_action", DevProfileConstants.EnablePWAction_Keys[1]);
        publicAPItoInternalKey.put("wm6_password_action", DevProfileConstants.EnablePWAction_Keys[0]);
        //enable pw
        publicAPItoInternalKey.put("blackberry_password_policy", DevProfileConstants.EnablePW_Keys[5]);
        // Worked case: "android_password_policy" resolves to EnablePW_Keys[3], and
        // "wm6_password_policy" resolves to EnablePW_Keys[0].
        publicAPItoInternalKey.put("windowsphone_password_policy", DevProfileConstants.EnablePW_Keys[4]);
        publicAPItoInternalKey.put("android_password_policy", DevProfileConstants.EnablePW_Keys[3]);
        publicAPItoInternalKey.put("apple_password_policy", DevProfileConstants.EnablePW_Keys[2]);
        publicAPItoInternalKey.put("nokia_password_policy", DevProfileConstants.EnablePW_Keys[1]);
        publicAPItoInternalKey.put("wm6_password_policy", DevProfileConstants.EnablePW_Keys[0]);
        //pw length
        publicAPItoInternalKey.put("blackberry_password_length", DevProfileConstants.PWLength_Keys[5]);
        // The password-length group stops at nokia and has no wm6 entry.
        // findMappedKey("wm6_password_length") therefore finds no mapping and returns
        // "wm6_password_length" itself.
        publicAPItoInternalKey.put("windowsphone_password_length", DevProfileConstants.PWLength_Keys[4]);
        publicAPItoInternalKey.put("android_password_length", DevProfileConstants.PWLength_Keys[3]);
        publicAPItoInternalKey.put("apple_password_length", DevProfileConstants.PWLength_Keys[2]);
        publicAPItoInternalKey.put("nokia_password_length", DevProfileConstants.PWLength_Keys[1]);
        //pw strength only wm6!
        publicAPItoInternalKey.put("wm6_password_type", DevProfileConstants.PWStrength_Keys[0]);
        //enable pw alphanumeric
        publicAPItoInternalKey.put("blackberry_password_alphanumeric", DevProfileConstants.PWAlphanumeric_Keys[5]);
        // Like the length group, the alphanumeric group has no wm6 put, so index 0 of
        // PWAlphanumeric_Keys is never a mapping target in this table.
        publicAPItoInternalKey.put("windowsphone_password_alphanumeric", DevProfileConstants.PWAlphanumeric_Keys[4]);
        publicAPItoInternalKey.put("android_password_alphanumeric", DevProfileConstants.PWAlphanumeric_Keys[3]);
        publicAPItoInternalKey.put("apple_password_alphanumeric", DevProfileConstants.PWAlphanumeric_Keys[2]);
        publicAPItoInternalKey.put("nokia_password_alphanumeric", DevProfileConstants.PWAlphanumeric_Keys[1]);
        //enable wipe
        publicAPItoInternalKey.put("blackberry_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[5]);
        // The wrong-password policy group and the wrong-password count group below use matching
        // slots. Apple maps to EnableWipe_Keys[2] here and to WipeCount_Keys[2] there, so each
        // platform's switch and threshold line up.
        publicAPItoInternalKey.put("windowsphone_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[4]);
        publicAPItoInternalKey.put("android_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[3]);
        publicAPItoInternalKey.put("apple_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[2]);
        publicAPItoInternalKey.put("nokia_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[1]);
        publicAPItoInternalKey.put("wm6_wrong_password_policy", DevProfileConstants.EnableWipe_Keys[0]);
        //wipe count
        publicAPItoInternalKey.put("blackberry_wrong_password_count", DevProfileConstants.WipeCount_Keys[5]);
        // Worked case: "android_wrong_password_count" resolves to WipeCount_Keys[3], and
        // "blackberry_wrong_password_count" resolves to WipeCount_Keys[5].
        publicAPItoInternalKey.put("windowsphone_wrong_password_count", DevProfileConstants.WipeCount_Keys[4]);
        publicAPItoInternalKey.put("android_wrong_password_count", DevProfileConstants.WipeCount_Keys[3]);
        publicAPItoInternalKey.put("apple_wrong_password_count", DevProfileConstants.WipeCount_Keys[2]);
        publicAPItoInternalKey.put("nokia_wrong_password_count", DevProfileConstants.WipeCount_Keys[1]);
        publicAPItoInternalKey.put("wm6_wrong_password_count", DevProfileConstants.WipeCount_Keys[0]);


        //ban camera
        publicAPItoInternalKey.put("apple_prohibit_camera_policy", DevProfileConstants.BanCamera_Keys[2]);
        // Camera prohibition is mapped only for apple here. Both the policy and this action use
        // slot 2 of their respective arrays, BanCamera_Keys and BanCameraAction_Keys.
        publicAPItoInternalKey.put("apple_prohibit_camera_action", DevProfileConstants.BanCameraAction_Keys[2]);
        //android ext. domain
        publicAPItoInternalKey.put("android_external_mail_policy", DevProfileConstants.ExtDomain_Keys[3]);
        // The external-mail group is android-only at slot 3. The domains entry is the one whose
        // accessor pair exchanges a String[] instead of a single String.
        publicAPItoInternalKey.put("android_external_mail_msg", DevProfileConstants.ExtDomainMsg_Keys[3]);
        publicAPItoInternalKey.put("android_external_mail_confirmation", DevProfileConstants.ExtDomainValidation_Keys[3]);
        publicAPItoInternalKey.put("android_external_mail_domains", DevProfileConstants.ExtDomainExclude_Keys[3]);
        //unencrypted device policy
        publicAPItoInternalKey.put("apple_unencrypted_device_policy", DevProfileConstants.EncryptDevice_Keys[2]);
        //pw repeat sequence
        publicAPItoInternalKey.put("blackberry_password_repeat_sequence", DevProfileConstants.PWComplex_Keys[5]);
        publicAPItoInternalKey.put("windowsphone_password_repeat_sequence", DevProfileConstants.PWComplex_Keys[4]);
        // Repeat-sequence is mapped only for blackberry, windowsphone and apple, at slots 5, 4 and
        // 2, the same three platforms as the complex-count group that follows.
        publicAPItoInternalKey.put("apple_password_repeat_sequence", DevProfileConstants.PWComplex_Keys[2]);
        //pw complex count
        publicAPItoInternalKey.put("blackberry_password_complex_num", DevProfileConstants.PWComplexCount_Keys[5]);
        publicAPItoInternalKey.put("windowsphone_password_complex_num", DevProfileConstants.PWComplexCount_Keys[4]);
        // Pairs slot-for-slot with the repeat-sequence entries above. "apple_password_complex_num"
        // resolves to PWComplexCount_Keys[2], next to PWComplex_Keys[2].
        publicAPItoInternalKey.put("apple_password_complex_num", DevProfileConstants.PWComplexCount_Keys[2]);
        //pw expire
        publicAPItoInternalKey.put("blackberry_password_expiration", DevProfileConstants.PWExpire_Keys[5]);
        publicAPItoInternalKey.put("windowsphone_password_expiration", DevProfileConstants.PWExpire_Keys[4]);
        // Expiration has no wm6 entry. The android entry for PWExpire_Keys[3] is registered in the
        // Android block further down, not in this group.
        publicAPItoInternalKey.put("apple_password_expiration", DevProfileConstants.PWExpire_Keys[2]);
        publicAPItoInternalKey.put("nokia_password_expiration", DevProfileConstants.PWExpire_Keys[1]);
        //pw history
        publicAPItoInternalKey.put("blackberry_password_history", DevProfileConstants.PWHistory_Keys[5]);
        publicAPItoInternalKey.put("windowsphone_password_history", DevProfileConstants.PWHistory_Keys[4]);
        publicAPItoInternalKey.put("apple_password_history", DevProfileConstants.PWHistory_Keys[2]);
        // History follows the same shape as expiration: slots 5, 4, 2 and 1 here, with android's
        // slot 3 added in the Android block.
        publicAPItoInternalKey.put("nokia_password_history", DevProfileConstants.PWHistory_Keys[1]);
        //nokia
        publicAPItoInternalKey.put("nokia_password_adj_num", DevProfileConstants.PWConsec_Keys[1]);
        // These complexity rules are mapped only for nokia, so all three use index 1 of their
        // arrays.
        publicAPItoInternalKey.put("nokia_password_max_char_repeats", DevProfileConstants.PWRepeatChar_Keys[1]);
        publicAPItoInternalKey.put("nokia_password_mixed_case", DevProfileConstants.PWUpperLower_Keys[1]);
        //storage card encrypt action
        publicAPItoInternalKey.put("nokia_storage_card_encrypt_action", DevProfileConstants.SCEAction_Keys[1]);
        // The nokia and wm6 public names differ in wording ("storage_card_encrypt_action" against
        // "storage_card_action"). Both still land in SCEAction_Keys, at slots 1 and 0.
        publicAPItoInternalKey.put("wm6_storage_card_action", DevProfileConstants.SCEAction_Keys[0]);
        //storage card encrypt policy
        publicAPItoInternalKey.put("nokia_storage_card_encrypt_policy", DevProfileConstants.SCE_Keys[1]);
        // Same split as the action pair above: "wm6_storage_card_policy" resolves to SCE_Keys[0],
        // and the nokia policy above resolves to SCE_Keys[1].
        publicAPItoInternalKey.put("wm6_storage_card_policy", DevProfileConstants.SCE_Keys[0]);
        // EncryptOtherDevice_Keys is also mapped for android, windowsphone and blackberry at slots
        // 3, 4 and 5 further down. Nokia takes slot 1 here.
        publicAPItoInternalKey.put("nokia_unencrypted_device_other_policy", DevProfileConstants.EncryptOtherDevice_Keys[1]);



        //Applications to sync
        publicAPItoInternalKey.put("applications_to_sync", DevProfileConstants.ApplsToSync[0]);
        // From here to the lock section, the settings are platform-neutral, and each resolves to
        // index 0 of its own array. For example, "sync_attachment_size" resolves to
        // DeviceAttachSize[0].
        publicAPItoInternalKey.put("sync_attachments", DevProfileConstants.EnableAttachments[0]);
        publicAPItoInternalKey.put("sync_attachment_size", DevProfileConstants.DeviceAttachSize[0]);
        publicAPItoInternalKey.put("email_truncation_size", DevProfileConstants.TruncationSize[0]);
        publicAPItoInternalKey.put("email_truncation", DevProfileConstants.EnableTrunc[0]);
        publicAPItoInternalKey.put("calendar_future_filter_size", DevProfileConstants.CalFilterFutureDays[0]);
        publicAPItoInternalKey.put("calendar_future_filter", DevProfileConstants.EnableCalFuture[0]);
        publicAPItoInternalKey.put("email_filter_size", DevProfileConstants.EmailFilter[0]);
        publicAPItoInternalKey.put("calendar_past_filter_size", DevProfileConstants.CalFilterPrevDays[0]);
        publicAPItoInternalKey.put("Calendar_past_filter", DevProfileConstants.EnableCalPrevious[0]);
        publicAPItoInternalKey.put("email_filter", DevProfileConstants.EnableEmailFilter[0]);
        publicAPItoInternalKey.put("Email_importance_filter", DevProfileConstants.EmailPriorityFilter[0]);
        publicAPItoInternalKey.put("journal_filter_size", DevProfileConstants.NotesFilter[0]);
        publicAPItoInternalKey.put("journal_filter", DevProfileConstants.EnableNotesFilter[0]);
        // The logging level is exchanged as a String through its accessors. The logging size is an
        // int that reads back as a decimal string.
        publicAPItoInternalKey.put("device_logging_level", DevProfileConstants.DeviceLoggingLevel[0]);
        publicAPItoInternalKey.put("device_logging_size", DevProfileConstants.DeviceLogFileSize[0]);
        publicAPItoInternalKey.put("device_mail_alwaysbccmyself", DevProfileConstants.DeviceMailAlwaysBccMyself[0]);
        publicAPItoInternalKey.put("admin_max_attachment_size", DevProfileConstants.MaxAttachSize[0]);
        publicAPItoInternalKey.put("todo_filter", DevProfileConstants.TasksFilter[0]);
        // The approval count and approval policy map to separate arrays. The count's accessor
        // takes an int, while the policy's accessor takes a String.
        publicAPItoInternalKey.put("approval_device_count", DevProfileConstants.APPROVALNUMBER[0]);
        publicAPItoInternalKey.put("approval_policy", DevProfileConstants.APPROVALENABLED[0]);



        // The accessors for this setting exchange a String[] of addresses rather than one joined
        // string.
        publicAPItoInternalKey.put("approval_notify_addresses", DevProfileConstants.APPROVALNOTIFY[0]);
        //ActiveSync settings
        publicAPItoInternalKey.put("sync_peak_schedule", DevProfileConstants.PEAKSCHEDULE[0]);
        // The ActiveSync schedule settings also use slot 0. Each of their accessor pairs takes an
        // int and reads back a decimal string.
        publicAPItoInternalKey.put("sync_offpeak_schedule", DevProfileConstants.OFFPEAKSCHEDULE[0]);
        publicAPItoInternalKey.put("sync_peak_days", DevProfileConstants.PEAKDAYS[0]);
        publicAPItoInternalKey.put("sync_peak_endtime", DevProfileConstants.PEAKENDTIME[0]);
        publicAPItoInternalKey.put("sync_peak_starttime", DevProfileConstants.PEAKSTARTTIME[0]);
        publicAPItoInternalKey.put("sync_allow_roaming", DevProfileConstants.ROAMING[0]);
        // Both roaming and low-battery are int-typed in the accessors, so a stored 1 reads back as
        // "1".
        publicAPItoInternalKey.put("sync_low_battery", DevProfileConstants.LOWBATTERYDISABLE[0]);

        //locks
        //Applications to sync
        publicAPItoInternalKey.put("lock_applications_to_sync", "applsHA");
        //ActiveSync settings
        publicAPItoInternalKey.put("lock_sync_peak_schedule", "PeakOperationTypeHA");
        // Lock targets are literal internal names rather than DevProfileConstants entries. Each
        // lock accessor pair exchanges a plain String. Renaming an internal lock key means editing
        // the literal here.
        publicAPItoInternalKey.put("lock_sync_offpeak_schedule", "OffPeakOperationTypeHA");
        publicAPItoInternalKey.put("lock_sync_peak_days", "PeakDaysHA");
        publicAPItoInternalKey.put("lock_sync_peak_starttime", "PeakStartTimeHA");
        publicAPItoInternalKey.put("lock_sync_peak_endtime", "PeakEndTimeHA");
        publicAPItoInternalKey.put("lock_sync_low_battery", "DisableSyncWhenLowBatteryHA");
        // None of these literal targets begins with "devp". Passing the internal name back, for
        // example findMappedKey("AllowRoamingHA"), takes the map lookup path, finds no such public
        // name and returns the string unchanged.
        publicAPItoInternalKey.put("lock_sync_allow_roaming", "AllowRoamingHA");
        //Enable Truncation
        publicAPItoInternalKey.put("lock_email_truncation", "bTruncEnableHA");
        //Sync attachments
        publicAPItoInternalKey.put("lock_sync_attachments", "attachHA");
        //Attachment Size
        publicAPItoInternalKey.put("lock_sync_attachment_size", "attachSHA");
        //Enable Email Filter
        publicAPItoInternalKey.put("lock_email_filter", "EmailFEnableHA");
        //Importance Filter
        publicAPItoInternalKey.put("lock_email_importance_filter", "importanceHA");
        //Enable Calendar Past Filter
        publicAPItoInternalKey.put("lock_calendar_past_filter", "calPEnableHA");
        //Enable Calendar Future Filter
        publicAPItoInternalKey.put("lock_calendar_future_filter", "calFEnableHA");
        //Enable Note Filter
        publicAPItoInternalKey.put("lock_journal_filter", "JournFEnableHA");
        //Enable ToDo filter
        publicAPItoInternalKey.put("lock_todo_filter", "ToDoFHA");
        //Enable device logging
        publicAPItoInternalKey.put("lock_device_logging", "logLHA");
        //device logging size
        publicAPItoInternalKey.put("lock_device_logging_size", "logSHA");
        //BCC to myself
        publicAPItoInternalKey.put("lock_device_mail_alwaysbccmyself", "mailAlwaysBccMyselfHA");


        //other limits
        //Calendar Future Filter Size
        publicAPItoInternalKey.put("calendar_future_filter_limit", "devPcalFLimit");
        //Calendar Past Filter Size
        publicAPItoInternalKey.put("calendar_past_filter_limit", "devPcalPLimit");
        //Email Filter Size
        publicAPItoInternalKey.put("email_filter_limit", "devPEmailFLimit");
        //Notes Filter Size
        publicAPItoInternalKey.put("journal_filter_limit", "devPJournalLimit");
        //Include Names
        publicAPItoInternalKey.put("include_names", "includenames");
        //Exclude Names
        publicAPItoInternalKey.put("exclude_names", "excludenames");

        //android
        publicAPItoInternalKey.put("android_appl_password_policy", DevProfileConstants.ApplLevelPW_Keys[3]);
        // The Android block keeps slot 3 throughout. For example, "android_appl_inactivity"
        // resolves to ApplLevelPWTO_Keys[3], while the apple application-level block uses slot 6
        // of the same array.
        publicAPItoInternalKey.put("android_appl_inactivity", DevProfileConstants.ApplLevelPWTO_Keys[3]);
        publicAPItoInternalKey.put("android_wrong_appl_password_count", DevProfileConstants.ApplWipeCount_Keys[3]);
        publicAPItoInternalKey.put("android_complex_min_letters", DevProfileConstants.PwMinLetters_Keys[3]);
        publicAPItoInternalKey.put("android_complex_lower_case", DevProfileConstants.PWMinLowerC_Keys[3]);
        publicAPItoInternalKey.put("android_complex_nonletters", DevProfileConstants.PwMinNonLetter_Keys[3]);
        publicAPItoInternalKey.put("android_complex_numeric", DevProfileConstants.PwMinNumeric_Keys[3]);
        publicAPItoInternalKey.put("android_complex_symbols", DevProfileConstants.PwMinSymbols_Keys[3]);
        publicAPItoInternalKey.put("android_complex_upper_case", DevProfileConstants.PWMinUpperC_Keys[3]);
        // Slot 3 of EncryptOtherDevice_Keys. The nokia entry earlier uses slot 1 of the same
        // array, under a differently worded public name.
        publicAPItoInternalKey.put("android_unencrypted_device_policy", DevProfileConstants.EncryptOtherDevice_Keys[3]);
        publicAPItoInternalKey.put("android_unencrypted_device_action", DevProfileConstants.DeviceEncryptAction_Keys[3]);
        // The android and android10 password types share slot 3 but point into different arrays,
        // PWStrength_Keys and PWAndroid10_Keys, so they stay independent settings.
        publicAPItoInternalKey.put("android_password_type", DevProfileConstants.PWStrength_Keys[3]);
        // "android10_password_type" starts with "android10_", not "android_". It is a separate
        // exact key, and no prefix matching takes place.
        publicAPItoInternalKey.put("android10_password_type", DevProfileConstants.PWAndroid10_Keys[3]);
        publicAPItoInternalKey.put("android_password_history", DevProfileConstants.PWHistory_Keys[3]);
        publicAPItoInternalKey.put("android_password_expiration", DevProfileConstants.PWExpire_Keys[3]);
        publicAPItoInternalKey.put("android_ban_camera_policy", DevProfileConstants.BanCameraAction_Keys[3]);
        publicAPItoInternalKey.put("android_local_password_storage", DevProfileConstants.PwLocalStore_Keys[3]);
        publicAPItoInternalKey.put("android_copy_to_clipboard", DevProfileConstants.CopyToClipboard_Keys[3]);
        publicAPItoInternalKey.put("android_prohibit_remote_images", DevProfileConstants.LoadRemoteImages_Keys[3]);
        publicAPItoInternalKey.put("android_mam_required", DevProfileConstants.MamRequired_Keys[3]);
        publicAPItoInternalKey.put("android_mam_signature", DevProfileConstants.MamSignature_Keys[3]);
        publicAPItoInternalKey.put("android_ban_export_calendar", DevProfileConstants.BanExportCalendar_Keys[3]);
        publicAPItoInternalKey.put("android_ban_export_contacts", DevProfileConstants.BanExportContacts_Keys[3]);
        publicAPItoInternalKey.put("android_ban_untrusted_certificates", DevProfileConstants.BanUntrustedCerts_Keys[3]);
        publicAPItoInternalKey.put("android_export_attachments", DevProfileConstants.ExportAttachments_Keys[3]);
        publicAPItoInternalKey.put("android_wrong_appl_password_policy", DevProfileConstants.ApplWipe_Keys[3]);

        // Windowsphone encryption uses slot 4 of EncryptOtherDevice_Keys.
        publicAPItoInternalKey.put("windowsphone_unencrypted_device_policy", DevProfileConstants.EncryptOtherDevice_Keys[4]);

        // Blackberry encryption uses slot 5 of EncryptOtherDevice_Keys, completing slots 1, 3, 4
        // and 5 of that array.
        publicAPItoInternalKey.put("blackberry_unencrypted_device_policy", DevProfileConstants.EncryptOtherDevice_Keys[5]);
        // Manual roaming is mapped only for blackberry, at slot 5.
        publicAPItoInternalKey.put("blackberry_manual_roam", DevProfileConstants.ManualRoaming_Keys[5]);

        // NoAttachments_Keys is the only array in this table referenced at every slot, 0 through
        // 6, counting the apple application-level entry near the end of the block.
        publicAPItoInternalKey.put("blackberry_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[5]);
        publicAPItoInternalKey.put("windowsphone_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[4]);
        publicAPItoInternalKey.put("android_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[3]);
        publicAPItoInternalKey.put("apple_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[2]);
        publicAPItoInternalKey.put("nokia_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[1]);
        publicAPItoInternalKey.put("wm6_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[0]);

        // Approved-apps attachments are mapped for android at slot 3 and, in the next entry, for
        // apple at slot 2. No other platform has a mapping for it.
        publicAPItoInternalKey.put("android_allow_attachments_for_approvedapps", DevProfileConstants.RequireApprovedapps_Keys[3]);

        // Slot 2, the apple device slot, even though the setting concerns applications. The
        // application-level slot 6 is not used for this array.
        publicAPItoInternalKey.put("apple_allow_attachments_for_approvedapps", DevProfileConstants.RequireApprovedapps_Keys[2]);

        // apple application level settings
        publicAPItoInternalKey.put("apple_appl_password_policy", DevProfileConstants.ApplLevelPW_Keys[6]);
        // Application-level apple settings use slot 6, separate from the apple device slot 2.
        // "apple_password_length" resolves to PWLength_Keys[2], but "apple_appl_password_length"
        // resolves to ApplLevelPWLength_Keys[6].
        publicAPItoInternalKey.put("apple_appl_password_type", DevProfileConstants.ApplLevelPWStrength_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_password_length", DevProfileConstants.ApplLevelPWLength_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_wrong_password_policy", DevProfileConstants.ApplWipe_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_wrong_appl_password_count", DevProfileConstants.ApplWipeCount_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_inactivity", DevProfileConstants.ApplLevelPWTO_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_min_letters", DevProfileConstants.ApplLevelPwMinLetters_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_lower_case", DevProfileConstants.ApplLevelPWMinLowerC_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_nonletters", DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_numeric", DevProfileConstants.ApplLevelPwMinNumeric_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_symbols", DevProfileConstants.ApplLevelPwMinSymbols_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_complex_upper_case", DevProfileConstants.ApplLevelPWMinUpperC_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_password_expiration", DevProfileConstants.ApplLevelPWExpire_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_password_history", DevProfileConstants.ApplLevelPWHistory_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_password_repeat_sequence", DevProfileConstants.ApplLevelPWComplex_Keys[6]);
        // Clipboard, remote images, MAM and contact export reuse the arrays the Android block maps
        // at slot 3. Here they are read at slot 6, so one array holds both platforms' keys.
        publicAPItoInternalKey.put("apple_appl_copy_to_clipboard", DevProfileConstants.CopyToClipboard_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_prohibit_remote_images", DevProfileConstants.LoadRemoteImages_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_mam_required", DevProfileConstants.MamRequired_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_mam_signature", DevProfileConstants.MamSignature_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_ban_export_contacts", DevProfileConstants.BanExportContacts_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_export_attachments", DevProfileConstants.ExportAttachments_Keys[6]);
        publicAPItoInternalKey.put("apple_appl_prohibit_attachments", DevProfileConstants.NoAttachments_Keys[6]);
        // Touch ID is mapped only at slot 6 of EnableTouchID_Keys.
        publicAPItoInternalKey.put("apple_appl_touchid_policy", DevProfileConstants.EnableTouchID_Keys[6]);

    }

    /**
     * Keeps the given reference without copying it. Every setter on this wrapper therefore mutates
     * the caller's DefaultSettings, and any other holder of that object sees the change at once.
     */
    public DefaultSettingsAPI(DefaultSettings settings) {
        this.dSettings = settings;
    }

    public String getAndroid_ban_unsecure_policy() {
        // Returns whatever String DefaultSettings holds, including null, with no substitution of a
        // default.
        return dSettings.getDevpandroidbanunsecure();
    }

    public void setAndroid_ban_unsecure_policy(String bannonsecure) {
        // The value is forwarded unchecked. An empty string or null is stored exactly as given.
        dSettings.setDevpandroidbanunsecure(bannonsecure);
    }

    public String getAndroid_ban_unsecure_action() {
        return dSettings.getDevpandroidbanunsecureaction();
    }

    public void setAndroid_ban_unsecure_action(String banAction) {
        dSettings.setDevpandroidbanunsecureaction(banAction);
    }

    public String getAndroid_auto_lock_period() {
        // Numeric getters render the stored int in decimal. A stored 15 comes back as "15", and a
        // negative value keeps its sign, so -1 reads as "-1".
        return Integer.toString(dSettings.getDevpandroidinactivity());
    }

    /**
     * Takes an int while the matching getter returns a String. A caller copying a value from
     * getter to setter must parse it, for example Integer.parseInt("15") gives 15.
     */
    public void setAndroid_auto_lock_period(int pwTO) {
        dSettings.setDevpandroidinactivity(pwTO);
    }

    public String getAndroid_password_action() {
        return dSettings.getDevpandroidpwaction();
    }

    public void setAndroid_password_action(String pwByPw) {
        dSettings.setDevpandroidpwaction(pwByPw);
    }

    public String getAndroid_password_policy() {
        return dSettings.getDevpandroidpwenable();
    }

    public void setAndroid_password_policy(String pwEnable) {
        dSettings.setDevpandroidpwenable(pwEnable);
    }

    public String getAndroid_password_length() {
        // Same int-to-String rendering. A stored length of 4 reads back as "4".
        return Integer.toString(dSettings.getDevpandroidpwlength());
    }

    public void setAndroid_password_length(int numPW) {
        dSettings.setDevpandroidpwlength(numPW);
    }

    public String getAndroid_password_alphanumeric() {
        return dSettings.getDevpandroidpwreqalphanumeric();
    }

    public void setAndroid_password_alphanumeric(String alphaPw) {
        dSettings.setDevpandroidpwreqalphanumeric(alphaPw);
    }

    public String getAndroid_wrong_password_policy() {
        return dSettings.getDevpandroidwipeenable();
    }

    public void setAndroid_wrong_password_policy(String wipeDevice) {
        dSettings.setDevpandroidwipeenable(wipeDevice);
    }

    public String getAndroid_wrong_password_count() {
        // The count is stored as an int. A stored 0 reads back as "0", not as an empty string.
        return Integer.toString(dSettings.getDevpandroidwipelocal());
    }

    public void setAndroid_wrong_password_count(int wrongPW) {
        dSettings.setDevpandroidwipelocal(wrongPW);
    }

    public String getApple_ban_camera_policy() {
        // These apple camera accessors call DefaultSettings members with the "appl" infix, the
        // same infix every apple device-level accessor uses.
        return dSettings.getDevpapplbancamera();
    }

    public void setApple_ban_camera_policy(String banCamera) {
        dSettings.setDevpapplbancamera(banCamera);
    }

    public String getApple_ban_camera_action() {
        return dSettings.getDevpapplbancameraaction();
    }

    public void setApple_ban_camera_action(String banCameraAction) {
        dSettings.setDevpapplbancameraaction(banCameraAction);
    }

    public String getApple_ban_unsecure_policy() {
        return dSettings.getDevpapplbanunsecure();
    }

    public void setApple_ban_unsecure_policy(String bannonsecure) {
        dSettings.setDevpapplbanunsecure(bannonsecure);
    }

    public String getApple_ban_unsecure_action() {
        return dSettings.getDevpapplbanunsecureaction();
    }

    public void setApple_ban_unsecure_action(String banAction) {
        dSettings.setDevpapplbanunsecureaction(banAction);
    }

    public String getApple_unencrypted_device_policy() {
        // Apple encryption is a String-valued policy here, read and written without conversion.
        return dSettings.getDevpapplencryption();
    }

    public void setApple_unencrypted_device_policy(String devPApplEncryption) {
        dSettings.setDevpapplencryption(devPApplEncryption);
    }

    public String getApple_auto_lock_period() {
        return Integer.toString(dSettings.getDevpapplinactivity());
    }

    public void setApple_auto_lock_period(int pwTO) {
        dSettings.setDevpapplinactivity(pwTO);
    }

    public String getApple_password_action() {
        return dSettings.getDevpapplpwaction();
    }

    public void setApple_password_action(String pwByPw) {
        dSettings.setDevpapplpwaction(pwByPw);
    }

    public String getApple_password_repeat_sequence() {
        // The repeat-sequence flag is a String, while the complex count in the next pair is an
        // int. The two are stored in separate DefaultSettings members.
        return dSettings.getDevpapplpwcomplex();
    }

    public void setApple_password_repeat_sequence(String pwRSeq) {
        dSettings.setDevpapplpwcomplex(pwRSeq);
    }

    public String getApple_password_complex_num() {
        // A stored complexity count of 3 reads back as "3".
        return Integer.toString(dSettings.getDevpapplpwcomplexnum());
    }

    public void setApple_password_complex_num(int pwRSeqNum) {
        dSettings.setDevpapplpwcomplexnum(pwRSeqNum);
    }

    public String getApple_password_policy() {
        return dSettings.getDevpapplpwenable();
    }

    public void setApple_password_policy(String pwEnable) {
        dSettings.setDevpapplpwenable(pwEnable);
    }

    public String getApple_password_expiration() {
        return Integer.toString(dSettings.getDevpapplpwexpiration());
    }

    public void setApple_password_expiration(int numPW) {
        dSettings.setDevpapplpwexpiration(numPW);
    }

    public String getApple_password_history() {
        return Integer.toString(dSettings.getDevpapplpwhistory());
    }

    public void setApple_password_history(int numPW) {
        dSettings.setDevpapplpwhistory(numPW);
    }

    public String getApple_password_length() {
        return Integer.toString(dSettings.getDevpapplpwlength());
    }

    public void setApple_password_length(int numPW) {
        dSettings.setDevpapplpwlength(numPW);
    }

    public String getApple_password_alphanumeric() {
        return dSettings.getDevpapplpwreqalphanumeric();
    }

    public void setApple_password_alphanumeric(String alphaPw) {
        dSettings.setDevpapplpwreqalphanumeric(alphaPw);
    }

    public String getApplications_to_sync() {
        // The applications list is one String on both sides. This layer does no splitting or
        // joining.
        return dSettings.getDevpappls();
    }

    public void setApplications_to_sync(String appsSync) {
        dSettings.setDevpappls(appsSync);
    }

    public String getApple_wrong_password_policy() {
        return dSettings.getDevpapplwipeenable();
    }

    public void setApple_wrong_password_policy(String wipeDevice) {
        dSettings.setDevpapplwipeenable(wipeDevice);
    }

    public String getApple_wrong_password_count() {
        return Integer.toString(dSettings.getDevpapplwipelocal());
    }

    public void setApple_wrong_password_count(int wrongPW) {
        dSettings.setDevpapplwipelocal(wrongPW);
    }

    public String getSync_attachments() {
        return dSettings.getDevpattach();
    }

    public void setSync_attachments(String attachFile) {
        dSettings.setDevpattach(attachFile);
    }

    public String getSync_attachment_size() {
        // The attachment size is an int in storage. A stored 2048 reads back as "2048", with no
        // unit appended.
        return Integer.toString(dSettings.getDevpattachs());
    }

    public void setSync_attachment_size(int attachSize) {
        dSettings.setDevpattachs(attachSize);
    }

    public String getWm6_ban_unsecure_policy() {
        return dSettings.getDevpbanunsecure();
    }

    public void setWm6_ban_unsecure_policy(String bannonsecure) {
        dSettings.setDevpbanunsecure(bannonsecure);
    }

    public String getWm6_ban_unsecure_action() {
        return dSettings.getDevpbanunsecureaction();
    }

    public void setWm6_ban_unsecure_action(String banAction) {
        dSettings.setDevpbanunsecureaction(banAction);
    }

    public String getEmail_truncation_size() {
        // The truncation size is numeric, and the truncation switch in the next pair is a String.
        // Callers set them separately.
        return Integer.toString(dSettings.getDevpbtrunc());
    }

    public void setEmail_truncation_size(int truncEmail) {
        dSettings.setDevpbtrunc(truncEmail);
    }

    public String getEmail_truncation() {
        return dSettings.getDevpbtruncenable();
    }

    public void setEmail_truncation(String truncEnable) {
        dSettings.setDevpbtruncenable(truncEnable);
    }

    public String getCalendar_future_filter_size() {
        // The day count is an int here, while the related calendar future limit further down is a
        // String. The two have different accessor types.
        return Integer.toString(dSettings.getDevpcalf());
    }

    public void setCalendar_future_filter_size(int calFutureFilterDays) {
        dSettings.setDevpcalf(calFutureFilterDays);
    }

    public String getCalendar_future_filter() {
        return dSettings.getDevpcalfenable();
    }

    public void setCalendar_future_filter(String enableFutureFilter) {
        dSettings.setDevpcalfenable(enableFutureFilter);
    }

    public String getEmail_filter_size() {
        // Email filter days read back in decimal, so 7 becomes "7".
        return Integer.toString(dSettings.getDevpemailf());
    }

    public void setEmail_filter_size(int EmailFilterDays) {
        dSettings.setDevpemailf(EmailFilterDays);
    }

    public String getCalendar_past_filter_size() {
        return Integer.toString(dSettings.getDevpcalp());
    }

    public void setCalendar_past_filter_size(int calPastFilterDays) {
        dSettings.setDevpcalp(calPastFilterDays);
    }

    public String getCalendar_past_filter() {
        return dSettings.getDevpcalpenable();
    }

    public void setCalendar_past_filter(String enablePastFilter) {
        dSettings.setDevpcalpenable(enablePastFilter);
    }

    public String getEmail_filter() {
        return dSettings.getDevpemailfenable();
    }

    public void setEmail_filter(String enableMailFilter) {
        dSettings.setDevpemailfenable(enableMailFilter);
    }

    public String getEmail_importance_filter() {
        return dSettings.getDevpimportance();
    }

    public void setEmail_importance_filter(String importanceFilter) {
        dSettings.setDevpimportance(importanceFilter);
    }

    public String getWm6_auto_lock_period() {
        // The wm6 accessors call DefaultSettings members with no platform infix, for example
        // getDevpinactivity, whereas nokia calls getDevps60inactivity and apple calls
        // getDevpapplinactivity.
        return Integer.toString(dSettings.getDevpinactivity());
    }

    public void setWm6_auto_lock_period(int pwTO) {
        dSettings.setDevpinactivity(pwTO);
    }

    public String getJournal_filter_size() {
        return Integer.toString(dSettings.getDevpjournf());
    }

    public void setJournal_filter_size(int journalFilterDays) {
        dSettings.setDevpjournf(journalFilterDays);
    }

    public String getJournal_filter() {
        return dSettings.getDevpjournfenable();
    }

    public void setJournal_filter(String enableJournFilter) {
        dSettings.setDevpjournfenable(enableJournFilter);
    }

    public String getDevice_logging_level() {
        return dSettings.getDevplogl();
    }

    public void setDevice_logging_level(String devpLogLevel) {
        dSettings.setDevplogl(devpLogLevel);
    }

    public String getDevice_logging_size() {
        return Integer.toString(dSettings.getDevplogs());
    }

    public void setDevice_logging_size(int devpLogSize) {
        dSettings.setDevplogs(devpLogSize);
    }

    public String getDevice_mail_alwaysbccmyself() {
        // The stored int is rendered in decimal like the other numeric getters, and the setter
        // below takes the int directly.
        return Integer.toString(dSettings.getDevpmailalwaysbccmyself());
    }

    public void setDevice_mail_alwaysbccmyself(int devpMailAlwaysbccmyself) {
        dSettings.setDevpmailalwaysbccmyself(devpMailAlwaysbccmyself);
    }

    public String getAdmin_max_attachment_size() {
        // The maximum attachment size is a stored int. A stored 10 reads back as "10".
        return Integer.toString(dSettings.getDevpmaxatt());
    }

    public void setAdmin_max_attachment_size(int numMaxSize) {
        dSettings.setDevpmaxatt(numMaxSize);
    }

    public String getWm6_password_action() {
        return dSettings.getDevppwaction();
    }

    public void setWm6_password_action(String pwByPw) {
        dSettings.setDevppwaction(pwByPw);
    }

    public String getWm6_password_policy() {
        return dSettings.getDevppwenable();
    }

    public void setWm6_password_policy(String pwEnable) {
        dSettings.setDevppwenable(pwEnable);
    }

    public String getWm6_password_type() {
        // The wm6 password type is a plain String, unlike the numeric length settings.
        return dSettings.getDevppwtype();
    }

    public void setWm6_password_type(String passwordType) {
        dSettings.setDevppwtype(passwordType);
    }

    public String getNokia_ban_unsecure_policy() {
        // Nokia accessors call DefaultSettings members carrying the "s60" infix, such as
        // getDevps60banunsecure.
        return dSettings.getDevps60banunsecure();
    }

    public void setNokia_ban_unsecure_policy(String bannonsecure) {
        dSettings.setDevps60banunsecure(bannonsecure);
    }

    public String getNokia_ban_unsecure_action() {
        return dSettings.getDevps60banunsecureaction();
    }

    public void setNokia_ban_unsecure_action(String banAction) {
        dSettings.setDevps60banunsecureaction(banAction);
    }

    public String getNokia_auto_lock_period() {
        return Integer.toString(dSettings.getDevps60inactivity());
    }

    public void setNokia_auto_lock_period(int pwTO) {
        dSettings.setDevps60inactivity(pwTO);
    }

    public String getNokia_password_action() {
        return dSettings.getDevps60pwaction();
    }

    public void setNokia_password_action(String pwByPw) {
        dSettings.setDevps60pwaction(pwByPw);
    }

    public String getNokia_password_adj_num() {
        // This count-like setting is exchanged as a String, not an int, so it is returned exactly
        // as stored, with no Integer.toString step.
        return dSettings.getDevps60pwconsecnum();
    }

    public void setNokia_password_adj_num(String devp60pwcsequence) {
        dSettings.setDevps60pwconsecnum(devp60pwcsequence);
    }

    public String getNokia_password_policy() {
        return dSettings.getDevps60pwenable();
    }

    public void setNokia_password_policy(String pwEnable) {
        dSettings.setDevps60pwenable(pwEnable);
    }

    public String getNokia_password_expiration() {
        return Integer.toString(dSettings.getDevps60pwexpiration());
    }

    public void setNokia_password_expiration(int numPW) {
        dSettings.setDevps60pwexpiration(numPW);
    }

    public String getNokia_password_history() {
        return Integer.toString(dSettings.getDevps60pwhistory());
    }

    public void setNokia_password_history(int numPw) {
        dSettings.setDevps60pwhistory(numPw);
    }

    public String getNokia_password_length() {
        return Integer.toString(dSettings.getDevps60pwlength());
    }

    public void setNokia_password_length(int numPW) {
        dSettings.setDevps60pwlength(numPW);
    }

    public String getNokia_password_max_char_repeats() {
        // Repeated-character limit as an int. A stored 2 reads back as "2".
        return Integer.toString(dSettings.getDevps60pwmaxrepeatedchar());
    }

    public void setNokia_password_max_char_repeats(int numPWRChar) {
        dSettings.setDevps60pwmaxrepeatedchar(numPWRChar);
    }

    public String getNokia_password_alphanumeric() {
        return dSettings.getDevps60pwreqalphanumeric();
    }

    public void setNokia_password_alphanumeric(String alphaPw) {
        dSettings.setDevps60pwreqalphanumeric(alphaPw);
    }

    public String getNokia_password_mixed_case() {
        return dSettings.getDevps60pwrequpperlower();
    }

    public void setNokia_password_mixed_case(String pwRoLow) {
        dSettings.setDevps60pwrequpperlower(pwRoLow);
    }

    public String getNokia_storage_card_encrypt_action() {
        return dSettings.getDevps60sceaction();
    }

    public void setNokia_storage_card_encrypt_action(String sdCardAct) {
        dSettings.setDevps60sceaction(sdCardAct);
    }

    public String getNokia_storage_card_encrypt_policy() {
        return dSettings.getDevps60scencrypt();
    }

    public void setNokia_storage_card_encrypt_policy(String sdCardPolicy) {
        dSettings.setDevps60scencrypt(sdCardPolicy);
    }

    public String getNokia_wrong_password_policy() {
        return dSettings.getDevps60wipeenable();
    }

    public void setNokia_wrong_password_policy(String wipeDevice) {
        dSettings.setDevps60wipeenable(wipeDevice);
    }

    public String getNokia_wrong_password_count() {
        return Integer.toString(dSettings.getDevps60wipelocal());
    }

    public void setNokia_wrong_password_count(int wrongPW) {
        dSettings.setDevps60wipelocal(wrongPW);
    }

    public String getWm6_storage_card_action() {
        // The wm6 storage-card accessors use the unprefixed sceaction and scencrypt members, the
        // wm6 counterparts of the nokia s60 pair above.
        return dSettings.getDevpsceaction();
    }

    public void setWm6_storage_card_action(String sdCardAct) {
        dSettings.setDevpsceaction(sdCardAct);
    }

    public String getWm6_storage_card_policy() {
        return dSettings.getDevpscencrypt();
    }

    public void setWm6_storage_card_policy(String sdCardPolicy) {
        dSettings.setDevpscencrypt(sdCardPolicy);
    }

    public String getTodo_filter() {
        return dSettings.getDevptodof();
    }

    public void setTodo_filter(String todoFilter) {
        dSettings.setDevptodof(todoFilter);
    }

    public String getWm6_wrong_password_policy() {
        return dSettings.getDevpwipeenable();
    }

    public void setWm6_wrong_password_policy(String wipeDevice) {
        dSettings.setDevpwipeenable(wipeDevice);
    }

    public String getWm6_wrong_password_count() {
        return Integer.toString(dSettings.getDevpwipelocal());
    }

    public void setWm6_wrong_password_count(int wrongPW) {
        dSettings.setDevpwipelocal(wrongPW);
    }

    public String getSettings_name() {
        // Read-only: this class offers no setter for the name, so the name can only be changed
        // through DefaultSettings itself.
        return dSettings.getFullname();
    }

    public String setSettings_description() {
        return dSettings.getPlcydescr();
    }

    public String getAndroid_external_mail_policy() {
        return dSettings.getDevpandroidextdomain();
    }

    public void setAndroid_external_mail_policy(String extDom) {
        dSettings.setDevpandroidextdomain(extDom);
    }

    public String getAndroid_external_mail_msg() {
        return dSettings.getDevpandroidextdomainmessage();
    }

    public void setAndroid_external_mail_msg(String msgExtDom) {
        dSettings.setDevpandroidextdomainmessage(msgExtDom);
    }

    public String getAndroid_external_mail_confirmation() {
        return dSettings.getDevpandroidextdomainvalidation();
    }

    public void setAndroid_external_mail_confirmation(String confExtDom) {
        dSettings.setDevpandroidextdomainvalidation(confExtDom);
    }

    public String[] getAndroid_external_mail_domains() {
        // Returns the array reference DefaultSettings gives, without copying it in this layer.
        return dSettings.getDevpandroidextdomainexclude();
    }

    public void setAndroid_external_mail_domains(String[] dExtDom) {
        // The array passes through without copying here, so later changes the caller makes to its
        // elements are not isolated by this class.
        dSettings.setDevpandroidextdomainexclude(dExtDom);
    }

    public String getNokia_security() {
        // Read-only, with no matching setter and no entry in the mapping table.
        return dSettings.getNokiasecurity();
    }

    public String getNokia_unencrypted_device_other_policy() {
        return dSettings.getDevps60encryption();
    }

    public void setNokia_unencrypted_device_other_policy(String devPNokiaEncyption) {
        dSettings.setDevps60encryption(devPNokiaEncyption);
    }

    public String getApproval_policy() {
        // The approval switch is a String, while the approval device count below is an int.
        return dSettings.getDevpapprovalenable();
    }

    public void setApproval_policy(String ApprovalEnable) {
        dSettings.setDevpapprovalenable(ApprovalEnable);
    }

    public String getApproval_device_count() {
        // A stored device count of 5 reads back as "5".
        return Integer.toString(dSettings.getDevpapprovalnumber());
    }

    public void setApproval_device_count(int ApprovalNumber) {
        dSettings.setDevpapprovalnumber(ApprovalNumber);
    }

    public String getSync_peak_schedule() {
        // The peak schedule operation type is stored as an int and read back in decimal.
        return Integer.toString(dSettings.getDevppeakoperationtype());
    }

    public void setSync_peak_schedule(int devppeakoperationtype) {
        dSettings.setDevppeakoperationtype(devppeakoperationtype);
    }

    public String getSync_offpeak_schedule() {
        return Integer.toString(dSettings.getDevpoffpeakoperationtype());
    }

    public void setSync_offpeak_schedule(int devpoffpeakoperationtype) {
        dSettings.setDevpoffpeakoperationtype(devpoffpeakoperationtype);
    }

    public String getSync_peak_days() {
        // Peak days are held as one int, read back as a single decimal string.
        return Integer.toString(dSettings.getDevppeakdays());
    }

    public void setSync_peak_days(int devppeakdays) {
        dSettings.setDevppeakdays(devppeakdays);
    }

    public String getSync_peak_endtime() {
        // The end time is an int read back in decimal. The start time accessors below work the
        // same way.
        return Integer.toString(dSettings.getDevppeakendtime());
    }

    public void setSync_peak_endtime(int devppeakendtime) {
        dSettings.setDevppeakendtime(devppeakendtime);
    }

    public String getSync_peak_starttime() {
        return Integer.toString(dSettings.getDevppeakstarttime());
    }

    public void setSync_peak_starttime(int devppeakstarttime) {
        dSettings.setDevppeakstarttime(devppeakstarttime);
    }

    public String getSync_allow_roaming() {
        return Integer.toString(dSettings.getDevpallowroaming());
    }

    public void setSync_allow_roaming(int devpallowroaming) {
        dSettings.setDevpallowroaming(devpallowroaming);
    }

    public String getSync_low_battery() {
        return Integer.toString(dSettings.getDevpdisablesyncwhenlowbattery());
    }

    public void setSync_low_battery(int devpdisablesyncwhenlowbattery) {
        dSettings.setDevpdisablesyncwhenlowbattery(devpdisablesyncwhenlowbattery);
    }

    public String[] getApproval_notify_addresses() {
        // Returns the address array as held by DefaultSettings, not joined into a single string.
        return dSettings.getDevpnotifyaddress();
    }

    public void setApproval_notify_addresses(String[] approvalNotifyAddresses) {
        dSettings.setDevpnotifyaddress(approvalNotifyAddresses);
    }

    public String[] getInclude_names() {
        // The include list is passed through as a String array in both directions.
        return dSettings.getIncludeNames();
    }

    public void setInclude_names(String[] dIncludeNames) {
        dSettings.setIncludeNames(dIncludeNames);
    }

    public String[] getExclude_names() {
        // The exclude list behaves the same as the include list, as a String array in and out.
        return dSettings.getExcludeNames();
    }

    public void setExclude_names(String[] dExcludeNames) {
        dSettings.setExcludeNames(dExcludeNames);
    }

    public String getLock_applications_to_sync() {
        // Lock accessors exchange plain Strings. Their map entries point to literal names ending
        // in "HA" rather than to DevProfileConstants arrays.
        return dSettings.getApplsha();
    }

    public void setLock_applications_to_sync(String devpApplsHA) {
        dSettings.setApplsha(devpApplsHA);
    }

    public String getLock_sync_peak_schedule() {
        // Lock value for the peak schedule. It is independent of the int schedule value itself and
        // is stored in a separate DefaultSettings member.
        return dSettings.getPeakoperationtypeha();
    }

    public void setLock_sync_peak_schedule(String devppeakoperationtypeha) {
        dSettings.setPeakoperationtypeha(devppeakoperationtypeha);
    }

    public String getLock_sync_offpeak_schedule() {
        return dSettings.getOffpeakoperationtypeha();
    }

    public void setLock_sync_offpeak_schedule(String devpoffpeakoperationtypeha) {
        dSettings.setOffpeakoperationtypeha(devpoffpeakoperationtypeha);
    }

    public String getLock_sync_peak_days() {
        return dSettings.getPeakdaysha();
    }

    public void setLock_sync_peak_days(String devppeakdaysha) {
        dSettings.setPeakdaysha(devppeakdaysha);
    }

    public String getLock_sync_peak_starttime() {
        return dSettings.getPeakstarttimeha();
    }

    public void setLock_sync_peak_starttime(String devppeakstarttimeha) {
        dSettings.setPeakstarttimeha(devppeakstarttimeha);
    }

    public String getLock_sync_peak_endtime() {
        return dSettings.getPeakendtimeha();
    }

    public void setLock_sync_peak_endtime(String devppeakendtimeha) {
        dSettings.setPeakendtimeha(devppeakendtimeha);
    }

    public String getLock_sync_low_battery() {
        return dSettings.getDisablesyncwhenlowbatteryha();
    }

    public void setLock_sync_low_battery(String devpdisablesyncwhenlowbatteryha) {
        dSettings.setDisablesyncwhenlowbatteryha(devpdisablesyncwhenlowbatteryha);
    }

    public String getLock_sync_allow_roaming() {
        return dSettings.getAllowroamingha();
    }

    public void setLock_sync_allow_roaming(String devpallowroamingha) {
        dSettings.setAllowroamingha(devpallowroamingha);
    }

    public String getLock_email_truncation() {
        // Truncation lock string, stored separately from the truncation switch and size.
        return dSettings.getBtruncenableha();
    }

    public void setLock_email_truncation(String devpEmailTruncationHA) {
        dSettings.setBtruncenableha(devpEmailTruncationHA);
    }

    public String getLock_sync_attachments() {
        return dSettings.getAttachha();
    }

    public void setLock_sync_attachments(String devpAttachsHA) {
        dSettings.setAttachha(devpAttachsHA);
    }

    public String getLock_sync_attachment_size() {
        return dSettings.getAttachsha();
    }

    public void setLock_sync_attachment_size(String devpAttachsizeHA) {
        dSettings.setAttachsha(devpAttachsizeHA);
    }

    public String getLock_email_filter() {
        // Email filter lock, stored apart from the email filter switch.
        return dSettings.getEmailfenableha();
    }

    public void setLock_email_filter(String devpMailFilterEnableHA) {
        dSettings.setEmailfenableha(devpMailFilterEnableHA);
    }

    public String getLock_email_importance_filter() {
        return dSettings.getImportanceha();
    }

    public void setLock_email_importance_filter(String devpMailImportanceHA) {
        dSettings.setImportanceha(devpMailImportanceHA);
    }

    public String getLock_calendar_past_filter() {
        return dSettings.getCalpenableha();
    }

    public void setLock_calendar_past_filter(String devpCalPEnableHA) {
        dSettings.setCalpenableha(devpCalPEnableHA);
    }

    public String getLock_calendar_future_filter() {
        return dSettings.getCalfenableha();
    }

    public void setLock_calendar_future_filter(String devpCalFEnableHA) {
        dSettings.setCalfenableha(devpCalFEnableHA);
    }

    public String getLock_journal_filter() {
        return dSettings.getJournfenableha();
    }

    public void setLock_journal_filter(String devpJournEnableHA) {
        dSettings.setJournfenableha(devpJournEnableHA);
    }

    public String getLock_todo_filter() {
        // To-do filter lock, a String like the to-do filter value it sits beside.
        return dSettings.getTodofha();
    }

    public void setLock_todo_filter(String devpTodoFEnableHA) {
        dSettings.setTodofha(devpTodoFEnableHA);
    }

    public String getLock_device_logging() {
        return dSettings.getLoglha();
    }

    public void setLock_device_logging(String devpLogEnableHA) {
        dSettings.setLoglha(devpLogEnableHA);
    }

    public String getLock_device_logging_size() {
        return dSettings.getLogsha();
    }

    public void setLock_device_logging_size(String devpLogSizeHA) {
        dSettings.setLogsha(devpLogSizeHA);
    }

    public String getLock_device_mail_alwaysbccmyself() {
        // The bcc-myself lock is a String, while the bcc setting itself is an int.
        return dSettings.getMailalwaysbccmyselfha();
    }

    public void setLock_device_mail_alwaysbccmyself(String devpMailAlwaysbccmyselfha){
        dSettings.setMailalwaysbccmyselfha(devpMailAlwaysbccmyselfha);
    }

    public String getEmail_filter_limit() {
        // Filter limits are Strings, unlike the matching int-valued filter sizes.
        // "email_filter_limit" maps to the literal "devpEmailFLimit", which already begins with
        // "devp".
        return dSettings.getDevpemailflimit();
    }

    public void setEmail_filter_limit(String devpEmailFLimit) {
        dSettings.setDevpemailflimit(devpEmailFLimit);
    }

    public String getCalendar_past_filter_limit() {
        // Because "devpcalPLimit" starts with "devp", passing that internal name to findMappedKey
        // returns it directly, without a map lookup.
        return dSettings.getDevpcalplimit();
    }

    public void setCalendar_past_filter_limit(String devpCalPLimit) {
        dSettings.setDevpcalplimit(devpCalPLimit);
    }

    public String getCalendar_future_filter_limit() {
        return dSettings.getDevpcalflimit();
    }

    public void setCalendar_future_filter_limit(String devpCalFLimit) {
        dSettings.setDevpcalflimit(devpCalFLimit);
    }

    public String getJournal_filter_limit() {
        // Journal limit as a String. Its internal name "devpJournalLimit" likewise bypasses the
        // map lookup.
        return dSettings.getDevpjournallimit();
    }

    public void setJournal_filter_limit(String devpJournLimit) {
        dSettings.setDevpjournallimit(devpJournLimit);
    }

    // =============================================
    // Android
    // =============================================

    public String getAndroid_appl_password_policy() {
        // Android application-level accessors call DefaultSettings members with the "androidapp"
        // infix, separate from the device-level "android" members.
        return dSettings.getDevpandroidapppw();
    }

    public void setAndroid_appl_password_policy(String devpAndroidCustomPW) {
        dSettings.setDevpandroidapppw(devpAndroidCustomPW);
    }

    public String getAndroid_appl_inactivity() {
        // The application inactivity timeout is an int. A stored 300 reads back as "300".
        return Integer.toString(dSettings.getDevpandroidapppwto());
    }

    public void setAndroid_appl_inactivity(int devpAndroidCustomTO) {
        dSettings.setDevpandroidapppwto(devpAndroidCustomTO);
    }

    public String getAndroid_wrong_appl_password_count() {
        // The application wipe count is read back in decimal, so 10 becomes "10".
        return Integer.toString(dSettings.getDevpandroidapppwwipecount());
    }

    public void setAndroid_wrong_appl_password_count(int devpAndroidWipeCount) {
        dSettings.setDevpandroidapppwwipecount(devpAndroidWipeCount);
    }

    public String getAndroid_complex_min_letters() {
        // Each minimum-character rule in this group is a separate int. A stored 2 reads back as
        // "2".
        return Integer.toString(dSettings.getDevpandroidpwminletters());
    }

    public void setAndroid_complex_letters(int devpAndroidMinLetters) {
        dSettings.setDevpandroidpwminletters(devpAndroidMinLetters);
    }

    public String getAndroid_complex_lower_case() {
        // Lower-case minimum, int-valued and rendered in decimal.
        return Integer.toString(dSettings.getDevpandroidpwminlcase());
    }

    public void setAndroid_complex_lower_case(int devpAndroidMinLCase) {
        dSettings.setDevpandroidpwminlcase(devpAndroidMinLCase);
    }

    public String getAndroid_complex_nonletters() {
        return Integer.toString(dSettings.getDevpandroidpwnonletters());
    }

    public void setAndroid_complex_nonletters(int devpAndroidMinNonLetters) {
        dSettings.setDevpandroidpwnonletters(devpAndroidMinNonLetters);
    }

    public String getAndroid_complex_numeric() {
        // Numeric-character minimum, int-valued and rendered in decimal.
        return Integer.toString(dSettings.getDevpandroidpwminnumeric());
    }

    public void setAndroid_complex_numeric(int devpAndroidMinNum) {
        dSettings.setDevpandroidpwminnumeric(devpAndroidMinNum);
    }

    public String getAndroid_complex_symbols() {
        return Integer.toString(dSettings.getDevpandroidpwminsymbols());
    }

    public void setAndroid_complex_symbols(int devpAndroidMinSym) {
        dSettings.setDevpandroidpwminsymbols(devpAndroidMinSym);
    }

    public String getAndroid_complex_upper_case() {
        return Integer.toString(dSettings.getDevpandroidpwminucase());
    }

    public void setAndroid_complex_upper_case(int devpAndroidMinUCase) {
        dSettings.setDevpandroidpwminucase(devpAndroidMinUCase);
    }

    public String getAndroid_unencrypted_device_policy() {
        // Android encryption policy and encryption action are two Strings held in separate
        // members.
        return dSettings.getDevpandroidencryption();
    }

    public void setAndroid_unencrypted_device_policy(String devpAndroidEncrypt) {
        dSettings.setDevpandroidencryption(devpAndroidEncrypt);
    }

    public String getAndroid_unencrypted_device_action() {
        return dSettings.getDevpandroidencryptaction();
    }

    public void setAndroid_unencrypted_device_action(String devpAndroidEncryptAction) {
        dSettings.setDevpandroidencryptaction(devpAndroidEncryptAction);
    }

    public String getAndroid_password_type() {
        // The Android password type and the Android 10 password type are separate members, so
        // setting one leaves the other unchanged.
        return dSettings.getDevpandroidpwtype();
    }

    public void setAndroid_password_type(String devpAndroidPWType) {
        dSettings.setDevpandroidpwtype(devpAndroidPWType);
    }

    public String getAndroid10_password_type() {
        return dSettings.getDevpandroidpwtype10();
    }

    public void setAndroid10_password_type(String devpAndroid10PWType) {
        dSettings.setDevpandroidpwtype10(devpAndroid10PWType);
    }

    public String getAndroid_password_history() {
        // History depth is an int. A stored 5 reads back as "5".
        return Integer.toString(dSettings.getDevpandroidpwhistory());
    }

    public void setAndroid_password_history(int devpAndroidNumPwHistory) {
        dSettings.setDevpandroidpwhistory(devpAndroidNumPwHistory);
    }

    public String getAndroid_password_expiration() {
        // Expiration as an int, rendered in decimal like history.
        return Integer.toString(dSettings.getDevpandroidpwexpiration());
    }

    public void setAndroid_password_expiration(int devpAndroidPWExpire) {
        dSettings.setDevpandroidpwexpiration(devpAndroidPWExpire);
    }

    public String getAndroid_ban_camera_policy() {
        return dSettings.getDevpandroidbancamera();
    }

    public void setAndroid_ban_camera_policy(String devpAndroidBanCamera) {
        dSettings.setDevpandroidbancamera(devpAndroidBanCamera);
    }

    public String getAndroid_local_password_storage() {
        // Local password storage is a String switch, returned exactly as stored.
        return dSettings.getDevpandroidlocalpwstorage();
    }

    public void setAndroid_local_password_storage(String devpAndroidLocalPWStorage) {
        dSettings.setDevpandroidlocalpwstorage(devpAndroidLocalPWStorage);
    }

    public String getAndroid_prohibit_remote_images() {
        return dSettings.getDevpandroidremoteimages();
    }

    public void setAndroid_prohibit_remote_images(String devPandroidRemoteImages) {
       dSettings.setDevpandroidremoteimages(devPandroidRemoteImages);
    }

    public String getAndroid_copy_to_clipboard() {
        return dSettings.getDevpandroidclipboard();
    }

    public void setAndroid_copy_to_clipboard(String devpandroidclipboard) {
        dSettings.setDevpandroidclipboard(devpandroidclipboard);
    }

    public String getAndroid_ban_export_calendar() {
        return dSettings.getDevpandroidbanexportcalendar();
    }

    public void setAndroid_ban_export_calendar(String devpandroidbanexportcalendar) {
        dSettings.setDevpandroidbanexportcalendar(devpandroidbanexportcalendar);
    }

    public String getAndroid_ban_export_contacts() {
        return dSettings.getDevpandroidbanexportcontacts();
    }

    public void setAndroid_ban_export_contacts(String devpandroidbanexportcontacts) {
        dSettings.setDevpandroidbanexportcontacts(devpandroidbanexportcontacts);
    }

    public String getAndroid_ban_untrusted_certificates() {
        // The untrusted-certificate ban is a String flag, passed through unchanged.
        return dSettings.getDevpandroidbanuntrustedcerts();
    }

    public void setAndroid_ban_untrusted_certificates(String devpandroidbanuntrustedcerts) {
        dSettings.setDevpandroidbanuntrustedcerts(devpandroidbanuntrustedcerts);
    }

    public String getAndroid_export_attachments() {
        return dSettings.getDevpandroidexportattachments();
    }

    public void setAndroid_export_attachments(String devpandroidexportattachments) {
        dSettings.setDevpandroidexportattachments(devpandroidexportattachments);
    }

    public String getAndroid_wrong_appl_password_policy() {
        // Android application wipe switch, stored apart from the application wipe count.
        return dSettings.getDevpandroidappwipeenable();
    }

    public void setAndroid_wrong_appl_password_policy(String devpandroidappwipeenable) {
        dSettings.setDevpandroidappwipeenable(devpandroidappwipeenable);
    }

    // =============================================
    // Windows Phone
    // =============================================

    public String getWindowsphone_auto_lock_period() {
        // Windowsphone accessors call DefaultSettings members with the "wp" infix, such as
        // getDevpwpinactivity.
        return Integer.toString(dSettings.getDevpwpinactivity());
    }

    public void setWindowsphone_auto_lock_period(int devPWPInactivity) {
        dSettings.setDevpwpinactivity(devPWPInactivity);
    }

    public String getWindowsphone_password_action() {
        return dSettings.getDevpwppwaction();
    }

    public void setWindowsphone_password_action(String devPWPPwAction) {
        dSettings.setDevpwppwaction(devPWPPwAction);
    }

    public String getWindowsphone_password_repeat_sequence() {
        return dSettings.getDevpwppwcomplex();
    }

    public void setWindowsphone_password_repeat_sequence(String devPWPPwComplex) {
        dSettings.setDevpwppwcomplex(devPWPPwComplex);
    }

    public String getWindowsphone_password_complex_num() {
        // Windowsphone complexity count as an int. A stored 3 reads back as "3".
        return Integer.toString(dSettings.getDevpwppwcomplexnum());
    }

    public void setWindowsphone_password_complex_num(int devpWPPwcomplexnum) {
        dSettings.setDevpwppwcomplexnum(devpWPPwcomplexnum);
    }

    public String getWindowsphone_password_policy() {
        return dSettings.getDevpwppwenable();
    }

    public void setWindowsphone_password_policy(String devpWPPwEnable) {
        dSettings.setDevpwppwenable(devpWPPwEnable);
    }

    public String getWindowsphone_password_expiration() {
        // Expiration read back in decimal, so 90 becomes "90".
        return Integer.toString(dSettings.getDevpwppwexpiration());
    }

    public void setWindowsphone_password_expiration(int devpWPPwExpiration) {
        dSettings.setDevpwppwexpiration(devpWPPwExpiration);
    }

    public String getWindowsphone_password_history() {
        return Integer.toString(dSettings.getDevpwppwhistory());
    }

    public void setWindowsphone_password_history(int devpWPPwHistory) {
        dSettings.setDevpwppwhistory(devpWPPwHistory);
    }

    public String getWindowsphone_password_length() {
        return Integer.toString(dSettings.getDevpwppwlength());
    }

    public void setWindowsphone_password_length(int devpWPPwLength) {
        dSettings.setDevpwppwlength(devpWPPwLength);
    }

    public String getWindowsphone_password_alphanumeric() {
        return dSettings.getDevpwppwreqalphanumeric();
    }

    public void setWindowsphone_password_alphanumeric(String devpWPPwAlphanumeric) {
        dSettings.setDevpwppwreqalphanumeric(devpWPPwAlphanumeric);
    }

    public String getWindowsphone_wrong_password_policy() {
        return dSettings.getDevpwpwipeenable();
    }

    public void setWindowsphone_wrong_password_policy(String devpWPWrongPWPol) {
        dSettings.setDevpwpwipeenable(devpWPWrongPWPol);
    }

    public String getWindowsphone_wrong_password_count() {
        return Integer.toString(dSettings.getDevpwpwipelocal());
    }

    public void setWindowsphone_wrong_password_count(int devpWPWrongPWCount) {
        dSettings.setDevpwpwipelocal(devpWPWrongPWCount);
    }

    public String getWindowsphone_unencrypted_device_policy() {
        // Windowsphone encryption is a String policy with no accompanying action accessor in this
        // class.
        return dSettings.getDevpwpencryption();
    }

    public void setWindowsphone_unencrypted_device_policy(String devpWPEncryption) {
        dSettings.setDevpwpencryption(devpWPEncryption);
    }

    // =============================================
    // BlackBerry
    // =============================================

    public String getBlackberry_unencrypted_device_policy() {
        // Blackberry accessors call DefaultSettings members with the "bb" infix, such as
        // getDevpbbencryption.
        return dSettings.getDevpbbencryption();
    }

    public void setBlackberry_unencrypted_device_policy(String devpBBEncryption) {
        dSettings.setDevpbbencryption(devpBBEncryption);
    }

    public String getBlackberry_auto_lock_period() {
        // Blackberry inactivity is an int read back in decimal, the same as the other platforms'
        // auto-lock periods.
        return Integer.toString(dSettings.getDevpbbinactivity());
    }

    public void setBlackberry_auto_lock_period(int devPBBInactivity) {
        dSettings.setDevpbbinactivity(devPBBInactivity);
    }

    public String getBlackberry_password_action() {
        return dSettings.getDevpbbpwaction();
    }

    public void setBlackberry_password_action(String devPBBPwAction) {
        dSettings.setDevpbbpwaction(devPBBPwAction);
    }

    public String getBlackberry_password_repeat_sequence() {
        return dSettings.getDevpbbpwcomplex();
    }

    public void setBlackberry_password_repeat_sequence(String devPBBPwComplex) {
        dSettings.setDevpbbpwcomplex(devPBBPwComplex);
    }

    public String getBlackberry_password_complex_num() {
        return Integer.toString(dSettings.getDevpbbpwcomplexnum());
    }

    public void setBlackberry_password_complex_num(int devpBBPwcomplexnum) {
        dSettings.setDevpbbpwcomplexnum(devpBBPwcomplexnum);
    }

    public String getBlackberry_password_policy() {
        return dSettings.getDevpbbpwenable();
    }

    public void setBlackberry_password_policy(String devpBBPwEnable) {
        dSettings.setDevpbbpwenable(devpBBPwEnable);
    }

    public String getBlackberry_password_expiration() {
        // Blackberry expiration is rendered in decimal.
        return Integer.toString(dSettings.getDevpbbpwexpiration());
    }

    public void setBlackberry_password_expiration(int devpBBPwExpiration) {
        dSettings.setDevpbbpwexpiration(devpBBPwExpiration);
    }

    public String getBlackberry_password_history() {
        return Integer.toString(dSettings.getDevpbbpwhistory());
    }

    public void setBlackberry_password_history(int devpBBPwHistory) {
        dSettings.setDevpbbpwhistory(devpBBPwHistory);
    }

    public String getBlackberry_password_length() {
        return Integer.toString(dSettings.getDevpbbpwlength());
    }

    public void setBlackberry_password_length(int devpBBPwLength) {
        dSettings.setDevpbbpwlength(devpBBPwLength);
    }

    public String getBlackberry_password_alphanumeric() {
        return dSettings.getDevpbbpwreqalphanumeric();
    }

    public void setBlackberry_password_alphanumeric(String devpBBPwAlphanumeric) {
        dSettings.setDevpbbpwreqalphanumeric(devpBBPwAlphanumeric);
    }

    public String getBlackberry_wrong_password_policy() {
        return dSettings.getDevpbbwipeenable();
    }

    public void setBlackberry_wrong_password_policy(String devpBBWrongPWPol) {
        dSettings.setDevpbbwipeenable(devpBBWrongPWPol);
    }

    public String getBlackberry_wrong_password_count() {
        return Integer.toString(dSettings.getDevpbbwipelocal());
    }

    public void setBlackberry_wrong_password_count(int devpBBWrongPWCount) {
        dSettings.setDevpbbwipelocal(devpBBWrongPWCount);
    }

    public String getBlackberry_manual_roam() {
        // Manual roaming is a blackberry-only String setting.
        return dSettings.getDevpbbmanualroam();
    }

    public void setBlackberry_manual_roam(String devpBBManualRoam) {
        dSettings.setDevpbbmanualroam(devpBBManualRoam);
    }

    // =============================================
    // Attachments
    // =============================================

    public String getBlackberry_prohibit_attachments() {
        // Attachment prohibition is a String on every platform. The accessors below differ only in
        // which infixed DefaultSettings member they call.
        return dSettings.getDevpbbnoattachments();
    }

    public void setBlackberry_prohibit_attachments(String devpbbnoattachments) {
        dSettings.setDevpbbnoattachments(devpbbnoattachments);
    }

    public String getWm6_prohibit_attachments() {
        // wm6 again uses the member without a platform infix, getDevpnoattachments.
        return dSettings.getDevpnoattachments();
    }

    public void setWm6_prohibit_attachments(String devpnoattachments) {
        dSettings.setDevpnoattachments(devpnoattachments);
    }

    public String getAndroid_prohibit_attachments() {
        return dSettings.getDevpandroidnoattachments();
    }

    public void setAndroid_prohibit_attachments(String devpandroidnoattachments) {
        dSettings.setDevpandroidnoattachments(devpandroidnoattachments);
    }

    public String getNokia_prohibit_attachments() {
        return dSettings.getDevps60noattachments();
    }

    public void setNokia_prohibit_attachments(String devps60noattachments) {
        dSettings.setDevps60noattachments(devps60noattachments);
    }

    public String getApple_prohibit_attachments() {
        return dSettings.getDevpapplnoattachments();
    }

    public void setApple_prohibit_attachments(String devpapplnoattachments) {
        dSettings.setDevpapplnoattachments(devpapplnoattachments);
    }

    public String getWindowsphone_prohibit_attachments() {
        return dSettings.getDevpwpnoattachments();
    }

    public void setWindowsphone_prohibit_attachments(String devpwpnoattachments) {
        dSettings.setDevpwpnoattachments(devpwpnoattachments);
    }

    public String getAndroid_allow_attachments_for_approvedapps() {
        // The approved-apps flags exist for android and apple only, each a plain String.
        return dSettings.getDevpandroidapprovedapps();
    }

    public void setAndroid_allow_attachments_for_approvedapps(String devpandroidapprovedapps) {
        dSettings.setDevpandroidapprovedapps(devpandroidapprovedapps);
    }

    public String getApple_allow_attachments_for_approvedapps() {
        return dSettings.getDevpapplapprovedapps();
    }

    public void setApple_allow_attachments_for_approvedapps(String devpapplapprovedapps) {
        dSettings.setDevpapplapprovedapps(devpapplapprovedapps);
    }

    // =============================================
    // Apple application level
    // =============================================

    public String getApple_appl_password_policy() {
        // Apple application-level accessors call members with the "applapp" infix, separate from
        // the apple device members that use "appl".
        return dSettings.getDevpapplapppw();
    }

    public void setApple_appl_password_policy(String devpapplapppw) {
        dSettings.setDevpapplapppw(devpapplapppw);
    }

    public String getApple_appl_inactivity() {
        // Application inactivity as an int. A stored 60 reads back as "60".
        return Integer.toString(dSettings.getDevpapplapppwto());
    }

    public void setApple_appl_inactivity(int devpapplapppwto) {
        dSettings.setDevpapplapppwto(devpapplapppwto);
    }

    public String getApple_appl_wrong_appl_password_count() {
        return Integer.toString(dSettings.getDevpapplapppwwipecount());
    }

    public void setApple_appl_wrong_password_count(int devpapplapppwwipecount) {
        dSettings.setDevpapplapppwwipecount(devpapplapppwwipecount);
    }

    public String getApple_appl_password_expiration() {
        return Integer.toString(dSettings.getDevpapplapppwexpiration());
    }

    public void setApple_appl_password_expiration(int devpapplapppwexpiration) {
        dSettings.setDevpapplapppwexpiration(devpapplapppwexpiration);
    }

    public String getApple_appl_password_history() {
        return Integer.toString(dSettings.getDevpapplapppwhistory());
    }

    public void setApple_appl_password_history(int devpapplapppwhistory) {
        dSettings.setDevpapplapppwhistory(devpapplapppwhistory);
    }

    public String getApple_appl_password_length() {
        // Application password length, stored apart from the apple device password length.
        return Integer.toString(dSettings.getDevpapplapppwlength());
    }

    public void setApple_appl_password_length(int devpapplapppwlength) {
        dSettings.setDevpapplapppwlength(devpapplapppwlength);
    }

    public String getApple_appl_password_type() {
        // The application password type is a String, passed through unchanged.
        return dSettings.getDevpapplapppwtype();
    }

    public void setApple_appl_password_type(String devpapplapppwtype) {
        dSettings.setDevpapplapppwtype(devpapplapppwtype);
    }

    public String getApple_appl_complex_min_letters() {
        // The minimum-letter count is an int read back in decimal.
        return Integer.toString(dSettings.getDevpapplapppwminletters());
    }

    public void setApple_appl_complex_letters(int devpapplapppwminletters) {
        dSettings.setDevpapplapppwminletters(devpapplapppwminletters);
    }

    public String getApple_appl_complex_lower_case() {
        return Integer.toString(dSettings.getDevpapplapppwminlcase());
    }

    public void setApple_appl_complex_lower_case(int devpapplapppwminlcase) {
        dSettings.setDevpapplapppwminlcase(devpapplapppwminlcase);
    }

    public String getApple_appl_complex_nonletters() {
        return Integer.toString(dSettings.getDevpapplapppwnonletters());
    }

    public void setApple_appl_complex_nonletters(int devpapplapppwnonletters) {
        dSettings.setDevpapplapppwnonletters(devpapplapppwnonletters);
    }

    public String getApple_appl_complex_numeric() {
        return Integer.toString(dSettings.getDevpapplapppwminnumeric());
    }

    public void setApple_appl_complex_numeric(int devpapplapppwminnumeric) {
        dSettings.setDevpapplapppwminnumeric(devpapplapppwminnumeric);
    }

    public String getApple_appl_complex_symbols() {
        return Integer.toString(dSettings.getDevpapplapppwminsymbols());
    }

    public void setApple_appl_complex_symbols(int devpapplapppwminsymbols) {
        dSettings.setDevpapplapppwminsymbols(devpapplapppwminsymbols);
    }

    public String getApple_appl_complex_upper_case() {
        return Integer.toString(dSettings.getDevpapplapppwminucase());
    }

    public void setApple_appl_complex_upper_case(int devpapplapppwminucase) {
        dSettings.setDevpapplapppwminucase(devpapplapppwminucase);
    }

    public String getApple_appl_copy_to_clipboard() {
        // Clipboard policy for the apple application level, a String independent of the android
        // clipboard member.
        return dSettings.getDevpapplappclipboard();
    }

    public void setApple_appl_copy_to_clipboard(String devpapplappclipboard) {
        dSettings.setDevpapplappclipboard(devpapplappclipboard);
    }

    public String getApple_appl_prohibit_remote_images() {
        return dSettings.getDevpapplappremoteimages();
    }

    public void setApple_appl_prohibit_remote_images(String devpapplappremoteimages) {
        dSettings.setDevpapplappremoteimages(devpapplappremoteimages);
    }
    public String getApple_appl_touchid_policy() {
        // The Touch ID policy is a String, mapped only at application level.
        return dSettings.getDevpapplapptouchid();
    }

    public void setApple_appl_touchid_policy(String devpapplapptouchid) {
        dSettings.setDevpapplapptouchid(devpapplapptouchid);
    }

    public String getApple_appl_export_attachments() {
        return dSettings.getDevpapplappexportattachments();
    }

    public void setApple_appl_export_attachments(String devpapplappexportattachments) {
        dSettings.setDevpapplappexportattachments(devpapplappexportattachments);
    }

    public String getApple_appl_prohibit_attachments() {
        return dSettings.getDevpapplappnoattachments();
    }

    public void setApple_appl_prohibit_attachments(String devpapplappnoattachments) {
        dSettings.setDevpapplappnoattachments(devpapplappnoattachments);
    }

    public String getApple_appl_ban_export_contacts() {
        return dSettings.getDevpapplappbanexportcontacts();
    }

    public void setApple_appl_ban_export_contacts(String devpapplappbanexportcontacts) {
        dSettings.setDevpapplappbanexportcontacts(devpapplappbanexportcontacts);
    }

    public String getApple_appl_wrong_appl_password_policy() {
        // Application wipe switch, separate from the application wipe count above.
        return dSettings.getDevpapplappwipeenable();
    }

    public void setApple_appl_wrong_appl_password_policy(String devpapplappwipeenable) {
        dSettings.setDevpapplappwipeenable(devpapplappwipeenable);
    }

    public String getApple_appl_password_repeat_sequence() {
        // Application repeat-sequence flag, stored apart from the apple device-level
        // repeat-sequence member.
        return dSettings.getDevpapplapppwcomplex();
    }

    public void setApple_appl_password_repeat_sequence(String devpapplapppwcomplex) {
        dSettings.setDevpapplapppwcomplex(devpapplapppwcomplex);
    }

    // Keys that already use the internal "devp" prefix are passed through unchanged
    public static String findMappedKey(String key){
        // The result defaults to the input, so any name that is neither internal nor mapped comes
        // back exactly as passed in.
        String apiKey = key;
        // The "devp" test runs first, so names with that prefix never reach the map. A null key
        // throws NullPointerException from startsWith before any lookup takes place.
        if(!key.startsWith("devp") && publicAPItoInternalKey.containsKey(key)){
            // Worked case: "lock_sync_peak_days" fails the "devp" test and is found in the map, so
            // "PeakDaysHA" is returned.
            apiKey = publicAPItoInternalKey.get(key);
        }
        // An unmapped name such as "wm6_password_length" comes back unchanged, so the caller
        // cannot tell a translated key from an untranslated one by the result alone.
        return apiKey;
    }
}
