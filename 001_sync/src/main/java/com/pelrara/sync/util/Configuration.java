package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.XLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

public enum Configuration {

    ADMINP_POLL_INTERVAL(Integer.valueOf(0)),
    DATABASE_CAPTURE_DIRECTORY(""),
    DATABASE_CAPTURE_LIMIT(Integer.valueOf(10)),
    DATABASE_CAPTURE_SIZE_LIMIT(Integer.valueOf(100)),
    DEBUG_OUTFILE(""),
    LOGFILE_DIR(""),
    INSIGHTSPUBLISHOVERRIDE(Boolean.valueOf(false)),
    DSTLAW(""),

    IDV_ENABLE_CROSS_DOMAIN(Boolean.valueOf(false)),

    NTS_PRESERVE_PROPS(Boolean.valueOf(false)),
    NTS_INSTALLATION_TYPE(InstallationType.ON_PREMISE),

    // Configuration actions
    NTS_DBPASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PMRUPLOAD_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_SSL_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_P12_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_P12_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),
    NTS_PUSH_FCM_PROXY_PASSWORD_RESET(Source.CONFIG_ACTION, ""),

    NTS_BODY_THRESHOLD(Source.NATIVE, Long.valueOf(10L * 1024 * 1024 * 2)),
    NTS_BODY_PLAIN_THRESHOLD(Integer.valueOf(10 * 1024)),
    NTS_CUSTOM_CLASSES(Source.NATIVE, ""),
    NTS_DEBUG_DB_OPEN_FAILURE(""),
    NTS_DEBUG_DISPATCH_SESSION_CHANGE(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.NTS_BVT.getBoolean();
        }
    },
    NTS_DEBUG_DUMP_DOC_ALLOW(Boolean.valueOf(false)),
    NTS_DEBUG_NATIVE(Source.NATIVE, Boolean.valueOf(false)),
    NTS_DEBUG_JAVA_CORE_DUMP(Boolean.valueOf(false)),
    NTS_DEBUG_JAVA_SNAP_DUMP(Boolean.valueOf(false)),
    NTS_DEBUG_PRELOADED_CONVERTERS(Boolean.valueOf(false)),
    NTS_DEBUG_PRIMESYNC_CHANGE_DB_OFFSET_MSEC(Long.valueOf(0L)),
    NTS_DEBUG_UNREAD_MARKS(Source.NATIVE, Boolean.valueOf(false)),
    NTS_DOMINO_LINK_SUPPORT(Source.NATIVE, Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_EMBEDDED_IMAGE_THRESHOLD(Source.NATIVE, Integer.valueOf(4000 * 1024)),
    NTS_JAVA_PARMS(Source.NATIVE, ""),
    NTS_JAVA_PARMS_EXT(Source.NATIVE, ""),
    NTS_JAVA_PARMS_DEBUG(Source.NATIVE, ""),
    NTS_JAVA_SIGNAL_IGNORE(Source.NATIVE, Boolean.valueOf(true)),
    NTS_JAVA8_DISABLE_ALL(Source.NATIVE, Integer.valueOf(0)),
    NTS_JAVA8_DISABLE_JIT_EXCLUDE(Source.NATIVE, Integer.valueOf(0)),
    NTS_JAVA8_DISABLE_JIT_NO_HARDWARE_ENCRYPT(Source.NATIVE, Integer.valueOf(0)),
    NTS_JAVA8_DISABLE_SYSTEM_NONE(Source.NATIVE, Integer.valueOf(0)),
    NTS_JAVA8_DISABLE_XDUMP_ABORT(Source.NATIVE, Integer.valueOf(0)),
    NTS_LINKHTMLALT(Source.NATIVE, Integer.valueOf(1)),
    NTS_LOOKUP_ENFORCE_ACL(Source.NATIVE, Integer.valueOf(0)),
    NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILFILE(Source.NATIVE, ""),
    NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILSERVER(Source.NATIVE, ""),
    NTS_LOOKUP_OVERRIDE_SERVER_SUFFIX(Source.NATIVE, ""),
    NTS_OFFERNOTESURLINLINK(Source.NATIVE, Integer.valueOf(1)),
    NTS_PREPEND_CLASSES(Source.NATIVE, ""),

    // PrimeSync
    NTS_PS_CHANGE_THRESHOLD(Source.NATIVE, Integer.valueOf(50)),
    NTS_PS_MAX_RETURN_DOCS(Source.NATIVE, Integer.valueOf(100)),
    NTS_PS_UPDATE_LAST_ACCESS(Source.NATIVE, Integer.valueOf(20)),
    NTS_ENABLECOMPUTEHANDLER(Source.NATIVE, Integer.valueOf(1)),

    NTS_64_BIT(Boolean.valueOf(true)),
    NTS_ACCESS_ACL_REFRESH(Boolean.valueOf(true)),
    NTS_ACCESS_ALLOW(Source.SERVER_DOC_LIST_AS_DELIMITED_STRING, "tsAllowAccess", null, ""),
    NTS_ACCESS_DENY(Source.SERVER_DOC_LIST_AS_DELIMITED_STRING, "tsDenyAccess", null, ""),
    NTS_ACCESS_ENABLED(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_ACL_OPTIMIZATION(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.isInstallLotusLive();
        }
    },
    NTS_ACTION_CHANGEDEVICEID(Boolean.valueOf(true)),
    NTS_ACTION_CHECKFORUPDATE(Boolean.valueOf(true)),
    NTS_ACTION_COMMAND(Boolean.valueOf(true)),
    NTS_ACTION_DELETEIDFILE(Boolean.valueOf(true)),
    NTS_ACTION_FLAGS(Boolean.valueOf(true)),
    NTS_ACTION_GENERATEDEVICECONFIG(Boolean.valueOf(true)),
    NTS_ACTION_GETATTACHMENT(Boolean.valueOf(true)),
    NTS_ACTION_GETATTACHMENT_AS(Boolean.valueOf(true)),
    NTS_ACTION_GETCLIENTCONFIGFILE(Boolean.valueOf(true)),
    NTS_ACTION_GETCOMMAND(Boolean.valueOf(true)),
    NTS_ACTION_GETCONFIG(Boolean.valueOf(true)),
    NTS_ACTION_GETCONFIG_AS(Boolean.valueOf(true)),
    NTS_ACTION_GETMANAGEID(Boolean.valueOf(true)),
    NTS_ACTION_GETMANAGESECURITY(Boolean.valueOf(true)),
    NTS_ACTION_GETREPORTPROBLEM(Boolean.valueOf(true)),
    NTS_ACTION_GETSTATUS(Boolean.valueOf(true)),
    NTS_ACTION_NAMELOOKUP(Boolean.valueOf(true)),
    NTS_ACTION_NAMELOOKUP_AS(Boolean.valueOf(true)),
    NTS_ACTION_PING(Boolean.valueOf(true)),
    NTS_ACTION_PUSH(Boolean.valueOf(true)),
    NTS_ACTION_PUSH_AS(Boolean.valueOf(true)),
    NTS_ACTION_RESOLVERECIPIENTS(Boolean.valueOf(true)),
    NTS_ACTION_RETRIEVEENCRYPTED(Boolean.valueOf(true)),
    NTS_ACTION_SENDENCRYPTED(Boolean.valueOf(true)),
    NTS_ACTION_SETCONFIG(Boolean.valueOf(true)),
    NTS_ACTION_SETIDFILE(Boolean.valueOf(true)),
    NTS_ACTION_SETIDPASSWORD(Boolean.valueOf(true)),
    NTS_ACTION_SETSECURITY(Boolean.valueOf(true)),
    NTS_ACTION_SYNC(Boolean.valueOf(true)),
    NTS_ACTION_SYNC_AS(Boolean.valueOf(true)),
    NTS_ACTION_UPLOAD(Boolean.valueOf(true)),

    // Active-active
    NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_BASE_DELAY(Integer.valueOf(2000)),
    NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_RANDOM_DELAY(Integer.valueOf(3000)),
    NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_USE_DELAY(Boolean.valueOf(true)),
    NTS_ACTIVE_ACTIVE_ENABLED(Boolean.valueOf(false)),
    NTS_ACTIVE_ACTIVE_IGNORE_FAILOVER_FOR_DB2_CONNECTION_FAILURE(Boolean.valueOf(false)),
    NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_DELAY(Integer.valueOf(7000)),
    NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_USE_DELAY(Boolean.valueOf(true)),
    NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_BASE_DELAY(Integer.valueOf(2000)),
    NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_RANDOM_DELAY(Integer.valueOf(3000)),
    NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_USE_DELAY(Boolean.valueOf(true)),
    NTS_ACTIVE_ACTIVE_USE_DELAYS(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_ACTIVE_ACTIVE_USER_BIND_BASE_DELAY(Integer.valueOf(2000)),
    NTS_ACTIVE_ACTIVE_USER_BIND_RANDOM_DELAY(Integer.valueOf(3000)),
    NTS_ACTIVE_ACTIVE_USER_BIND_USE_DELAY(Boolean.valueOf(true)),
    NTS_ACTIVE_ACTIVE_USER_REGISTRATION_BASE_DELAY(Integer.valueOf(2000)),
    NTS_ACTIVE_ACTIVE_USER_REGISTRATION_RANDOM_DELAY(Integer.valueOf(3000)),
    NTS_ACTIVE_ACTIVE_USER_REGISTRATION_USE_DELAY(Boolean.valueOf(true)),

    NTS_ADMIN_CLEANUP_TIMEOUT(Source.SERVER_DOC_INT, "tsPcleanup", null, Integer.valueOf(30)),
    NTS_ADMIN_CLEANUP_INTERVAL(Integer.valueOf(60 * 60 * 12)), // 12 hours
    NTS_ADMIN_DIR_CAT_EXT(Source.EXT_VALUE, ""),
    NTS_ADDRESSCACHE_CN_FROM_LDAP(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.isInstallLotusLive();
        }
    },
    NTS_ADDRESSCACHE_CN_WITH_DOMAIN(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_DISPLAY_NAME_USE_ALTFULLNAME(Boolean.valueOf(false)),
    NTS_ADDRESSCACHE_DISPLAY_NAME_COMPACT(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_ANDROID_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_AS_CONTACTS(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_AS_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_DEVICE_2_SERVER(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_IBM_APPLE_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_IMSMO_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_SYM_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENABLED_WM_MAIL(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENCODING_ENABLED_AS(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENCODING_DISPLAY_NAME_COMPACT(Boolean.valueOf(true)),
    NTS_ADDRESSCACHE_ENCODING_VERSION(Integer.valueOf(2)),
    NTS_ADDRESSCACHE_EXPINCREMENT(Integer.valueOf(5)),
    NTS_ADDRESSCACHE_EXPINTERVAL(Integer.valueOf(30)),
    NTS_ADDRESSCACHE_EXPPERCENTAGE(Integer.valueOf(10)),
    NTS_ADDRESSCACHE_FAKE_INTERNET_ADDRESS_USERNAME_ORDER("CompactFullName,ShortName,FullName"),
    NTS_ADDRESSCACHE_FAKE_INTERNET_ADDRESS_DOMAIN_OVERRIDE(""),
    NTS_ADDRESSCACHE_LIFETIME(Integer.valueOf(1440)),
    NTS_ADDRESSCACHE_LOOKUP_FLAGS(Integer.valueOf(0x0020)),
    NTS_ADDRESSCACHE_LOOKUP_ITEMS_CANONICAL("FullName,ListName"),
    NTS_ADDRESSCACHE_LOOKUP_ITEMS_INTERNET("InternetAddress"),
    NTS_ADDRESSCACHE_LOOKUP_NAMESPACE("($Users),($MailGroups),Mail-In Databases"),
    NTS_ADDRESSCACHE_LOOKUP_UNIQUEITEMS("InternetAddress,$$NoteID"),
    NTS_ADDRESSCACHE_LOOKUP_CERT_FLAGS(Integer.valueOf(0x0020)),
    NTS_ADDRESSCACHE_LOOKUP_CERT_NAMESPACE("($Users),($MailGroups),Mail-In Databases"),
    NTS_ADDRESSCACHE_MAX_ENTRIES(Integer.valueOf(30 * 1000)) {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                // Cache disabled
                return 0;
            } else {
                return 30 * 1000;
            }
        }
    },

    // AFS/AIS
    NTS_AFS_AI_PROMOTION_BIAS(Integer.valueOf(10)),
    NTS_AFS_AI_THRESHOLD(Integer.valueOf(40)),
    NTS_AFS_ENABLED(Boolean.valueOf(false)),
    NTS_AFS_CHECK_INTERVAL(Integer.valueOf(60)),
    NTS_AFS_INITIAL_FILTER_DAYS(Integer.valueOf(1)),
    NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT(Integer.valueOf(7)),
    NTS_AIS_AI_PROMOTION_BIAS(Integer.valueOf(10)),
    NTS_AIS_AI_THRESHOLD(Integer.valueOf(40)),
    NTS_AIS_ENABLED(Boolean.valueOf(true)),
    NTS_AIS_CHECK_INTERVAL(Integer.valueOf(60)),
    NTS_AIS_INITIAL_FILTER_DAYS(Integer.valueOf(0)),

    NTS_APPLE_ENCRYPT_ENABLED(Boolean.valueOf(true)),

    NTS_APPROVAL_POLICY_THREAD_TIMEOUT(Integer.valueOf(30000)),
    NTS_APPROVED_APPS_EXCLUDE_EMBEDDED_FILES(Boolean.valueOf(false)),
    NTS_APPROVED_APPS_EXCLUDE_FILE_SUFFIX_LIST(""),
    NTS_APPROVED_APPS_MIGRATION_NEEDED(Boolean.valueOf(false)),

    // ActiveSync
    NTS_AS_ALLOW_DS_CHANGES(Boolean.valueOf(true)),
    NTS_AS_ALLOW_DS_FOLDER_CHANGES(Boolean.valueOf(true)),
    NTS_AS_ALLOW_EAS16_SENDMAIL_NOTICES(Boolean.valueOf(false)),
    NTS_AS_ALLOW_INVITATIONS(Boolean.valueOf(true)),
    NTS_AS_ALLOW_MEETING_SPLIT(Boolean.valueOf(false)),
    NTS_AS_ALLOW_SFSR_CALENDAR(Boolean.valueOf(false)),
    NTS_AS_ALLOW_SFSR_CONTACTS(Boolean.valueOf(false)),
    NTS_AS_AUTOPROCESS_CANCEL(Boolean.valueOf(true)),
    NTS_AS_BDAY_SHIFT(Integer.valueOf(12)),
    NTS_AS_CHECK_FOR_DS_THREADS_WITH_OTHER_OPERATION_KEYS(Boolean.valueOf(true)),
    NTS_AS_DRAFTS_SYNC_DEVICE_TYPES(new int[] {400, 1000}),
    NTS_AS_ENFORCE_POLICY(Boolean.valueOf(true)),
    NTS_AS_INCLUDE_ROOMS(Integer.valueOf(75)),
    NTS_AS_IGNORE_DS_CONTACT_UPDATES_LIMIT(Integer.valueOf(50)),
    NTS_AS_MAX_COMPRESSABLE_BODYSIZE_APPLE_2X(Integer.valueOf(250 * 1024)),
    NTS_AS_MAX_RETRIEVE_COUNT(Integer.valueOf(15)),
    NTS_AS_PARALLEL_SYNCS_ALLOWED_DEVICE_TYPES(new int[] {400, 1300, 1400, 1500, 1800, 1900, 2000}),
    NTS_AS_PRIORITY_FOLDER_ENABLED(Boolean.valueOf(true)),
    NTS_AS_PRIORITY_FOLDER_LIST("4,3,2"),
    NTS_AS_PROTOCOL_COMMANDS_EXT(
            Source.EXT_VALUE,
            "Sync,SendMail,SmartForward,SmartReply,GetAttachment,GetHierarchy,CreateCollection,DeleteCollection,MoveCollection,FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,Search,Settings,Ping,ItemOperations,Provision,ResolveRecipients,ValidateCert"),
    NTS_AS_PROTOCOL_VERSIONS("2.5,12.0,12.1,14.0,14.1,16.0,16.1") {
        @Override
        public Object getDefaultValue() {
            if ("8.5.3".equals(Version.getExpectedDominoVersion())) {
                return "2.5,12.0,12.1,14.0,14.1";
            }

            return "2.5,12.0,12.1,14.0,14.1,16.0,16.1";
        }
    },
    NTS_AS_PROTOCOL_16_ALLOWED_DEVICE_TYPES(new int[] {400}),
    NTS_AS_PROVISION_EXEMPT_USER_AGENT_REGEX(""),
    NTS_AS_PROVISION_THROTTLE_TIME(Integer.valueOf(10)),
    NTS_AS_PROVISION_BB10_ENCRYPT_ENABLE(Boolean.valueOf(false)),
    NTS_AS_REQUEST_TIME_LIMIT_APPLE_2X(Integer.valueOf(50)),
    NTS_AS_REQUEST_TIME_LIMIT_APPLE_DEFAULT(Integer.valueOf(230)),
    NTS_AS_REQUEST_TIME_LIMIT_BB_DEFAULT(Integer.valueOf(110)),
    NTS_AS_REQUEST_TIME_LIMIT_DEFAULT(Integer.valueOf(50)),
    NTS_AS_REQUEST_TIME_LIMIT_IBM_MAAS360_DEFAULT(Integer.valueOf(25)),
    NTS_AS_REQUEST_TIME_LIMIT_OUTLOOK_DEFAULT(Integer.valueOf(290)),
    NTS_AS_REQUEST_TIME_LIMIT_WINDOWS_DEFAULT(Integer.valueOf(230)),
    NTS_AS_SEND_NOTICES_FROM_MAIL_SERVER(Boolean.valueOf(false)),
    NTS_AS_VERIFY_MEETING_CREATE(Boolean.valueOf(true)),

    NTS_ATTACHMENT_DISPLAY_NAME_REGEX(".*?\\..*?\\.[0-9]{3}$"),
    NTS_ATTACHMENT_REMOVE_DUP(Boolean.valueOf(true)),
    NTS_ATTACHMENT_HOOK(""),
    NTS_ATTACHMENT_HOOK_FETCH_ALWAYS(Boolean.valueOf(false)),
    NTS_ATTACHMENT_IGNORE_HUFF2(Boolean.valueOf(false)),
    NTS_ATTACHMENT_PRESTREAM(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.isInstallLotusLive();
        }
    },
    NTS_ATTACHMENT_STREAM_CHUNK_SIZE(Integer.valueOf(64 * 1024)),
    NTS_ATTACHMENT_USE_DISPLAY_NAME(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },

    // AuthWrapper
    NTS_AUTHWRAPPER_DEVICEATTACHSIZE(Integer.valueOf(100)),
    NTS_AUTHWRAPPER_MAXATTACHMENTSIZE(Integer.valueOf(4000)),
    NTS_ATTACHMENT_HOOK_ADMIN_MAX(Integer.toString(NTS_AUTHWRAPPER_MAXATTACHMENTSIZE.getInt())) {
        @Override
        public Object getDefaultValue() {
            return Integer.toString(NTS_AUTHWRAPPER_MAXATTACHMENTSIZE.getInt());
        }
    },
    NTS_AUTHWRAPPER_PREFERENCEACCESSORCLASS("com.pelrara.sync.caf.auth.DominoPreferenceAccessor"),
    NTS_AUTHWRAPPER_USERACCESSORCLASS("com.pelrara.sync.caf.auth.UserAccessorDomino"),

    NTS_AUTO_CONFIG(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_AUTO_DBSCHEMA(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_AUTOSTART_HTTP(Boolean.valueOf(true)),
    NTS_AUTOSTOP_HTTP(Boolean.valueOf(false)),

    NTS_BACKENDMANAGER_APPL_QUEUE_SIZE(Integer.valueOf(40 * 1000)),
    NTS_BACKENDMANAGER_DEFAULT_TEMPLATE("StdR6Mail"),
    NTS_BACKENDMANAGER_ENABLEINVITATIONS(Boolean.valueOf(true)),
    NTS_BACKENDMANAGER_REMOVECONTENTWHENPREVENTCOPYING(Boolean.valueOf(true)),
    NTS_BACKENDMANAGER_SET_UNREAD_REPLICATION(Boolean.valueOf(true)),
    NTS_BACKENDMANAGER_SUPPORT_DOWNLEVEL_DOMINO_SERVERS(Boolean.valueOf(false)),
    NTS_BACKENDMANAGER_URI("http://"),
    NTS_BACKENDMONITOR_NUMBER_OF_ITEMS(Integer.valueOf(5)),
    NTS_BACKENDMONITOR_URI("http://"),
    NTS_BANNED_DOC_APPTUNID(Boolean.valueOf(true)),
    NTS_BANNED_DOC_DUMP(Boolean.valueOf(false)),
    NTS_BANNED_DOC_LIMIT(Integer.valueOf(5)),
    NTS_BANNED_DOC_MAX_AGE_DAYS(Integer.valueOf(14)),
    NTS_BANNED_DOC_PURGE_INTERVAL_SEC(Integer.valueOf(4 * 60 * 60)),
    NTS_BANNED_DOC_SYNCS(Integer.valueOf(3)),
    NTS_BB_COMPANION_STREAMING(Boolean.valueOf(true)),
    NTS_BIND_CHECKSITE_CHECK_PRIMARY_IS_ALIVE(Boolean.valueOf(true)),
    NTS_BIND_MANAGER_RETRY_TIME_BUFFER(Long.valueOf(500L)),
    NTS_BUILD(""),
    NTS_BVT(Boolean.valueOf(false)),
    NTS_CALENDAR_ALLOW_CSTRACK_TRUNCATION(Boolean.valueOf(true)),
    NTS_CALENDAR_ATTACHMENTS(Boolean.valueOf(true)),
    NTS_CALENDAR_BEST_FIT_PARENT(Boolean.valueOf(true)),
    NTS_CALENDAR_CANCEL_HANDLING(Boolean.valueOf(false)),
    NTS_CALENDAR_CONFLICT_CACHE_SECONDS(Integer.valueOf(120)),
    NTS_CALENDAR_CONFLICT_EMAIL(Boolean.valueOf(true)),
    NTS_CALENDAR_CONVERSION_ENABLE(Boolean.valueOf(true)),
    NTS_CALENDAR_CONVERSION_WIDTH(Integer.valueOf(140)),
    NTS_CALENDAR_COUNTER_SUPPORT(Integer.valueOf(0)),
    NTS_CALENDAR_DELETEADD_APPLE_APPOINTMENTS(Boolean.valueOf(false)),
    NTS_CALENDAR_ENCRYPTED_NOTICES(Boolean.valueOf(false)),
    NTS_CALENDAR_GHOSTING_IMSMO(Boolean.valueOf(false)),
    NTS_CALENDAR_GHOSTING_SYNCML(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return false;
            } else {
                return !"8.5.3".equals(Version.getExpectedDominoVersion());
            }
        }
    },
    NTS_CALENDAR_GROUP_EXPANSION(Boolean.valueOf(false)),
    NTS_CALENDAR_GT24HM_VERSE_CLIENTS_ENABLE("1"),
    NTS_CALENDAR_HTMO_ALT_PATH_ALL_INSTANCES(Boolean.valueOf(false)),
    NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_UPDATE(Boolean.valueOf(true)),
    NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_DELETE(Boolean.valueOf(true)),
    NTS_CALENDAR_IGNORE_NEEDSACTION_ACTION(Boolean.valueOf(false)),
    NTS_CALENDAR_INITIAL_GHOST_NOTES_ICS(Boolean.valueOf(true)),
    NTS_CALENDAR_MULTILINE_LOCATION(Boolean.valueOf(true)),
    NTS_CALENDAR_RICHTEXT_TO_DEVICE(Boolean.valueOf(true)),
    NTS_CALENDAR_RRULE_CALC_GAP_YEARS(Integer.valueOf(10)),
    NTS_CALENDAR_SEND_COORDINATES_IOS(Boolean.valueOf(true)),
    NTS_CALENDAR_TENTATIVE_GHOSTING(Boolean.valueOf(false)),
    NTS_CALENDAR_TIMEZONE_MATCHING(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_CALENDAR_TRACK_FULL_DEVICEID(Boolean.valueOf(false)),
    NTS_CALENDAR_VIDEO_CALL_SUPPORT(Boolean.valueOf(false)),
    NTS_CHANGE_DEVICEID_TIMEOUT(Integer.valueOf(120)),
    NTS_CHECK_DISK_INTERVAL_WHEN_BUSY(Integer.valueOf(30)), //30 sec
    NTS_CHECK_DISK_INTERVAL_WHEN_IDLE(Integer.valueOf(60 * 5)), //5 min
    NTS_CLEANUP_ON_STARTUP(Boolean.valueOf(false)),

    // Client configuration
    NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME("ILNT_Address_Internet"),
    NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS("ILNT_Address_Internet"),
    NTS_CLIENT_CONFIG_INCLUDE_APPLE_COOKIE_DICT(Boolean.valueOf(true)),

    // Client installation and update
    NTS_CLIENT_INSTALL_ALLOW_NEWER(Boolean.valueOf(true)),
    NTS_CLIENT_INSTALL_ALLOW_OLDER(Boolean.valueOf(false)),
    NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME(""),
    NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID"),
    NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE("https://apps.apple.com/us/app/example-mail/idAPP_STORE_ID"),
    NTS_CLIENT_UPDATE(""),
    NTS_CLIENT_UPDATE_ANDROID_FROM_APP_STORE(Boolean.valueOf(false)),
    NTS_CMP_USER(Boolean.valueOf(false)),
    NTS_CMP_USER_EXEMPT_EXT(Source.EXT_VALUE, ""),
    NTS_CODE_ROLLBACK(Boolean.valueOf(false)),

    NTS_COMPANION_INCLUDE_INSTALL_LINK(Boolean.valueOf(true)),
    NTS_COMPANION_INSTALL_LINK_APP_STORE("https://apps.apple.com/us/app/example-companion/idAPP_STORE_ID"),
    NTS_COMPANION_MINIMUM_VERSION("9.0") {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return "1.0";
            }

            return "9.0";
        }
    },
    NTS_COMPANION_POLICY("") {
        @Override
        public boolean setValue(Object newValue, boolean persist) {
            if ((null != newValue) && (newValue instanceof String)) {
                return setValueFromString(Source.RUNTIME, (String) newValue, persist);
            }
            return super.setValue(newValue, persist);
        }

        @Override
        boolean setValueFromString(Source updateSource, String stringValue, boolean persist) {
            boolean changed = false;
            if ((null != stringValue) && !stringValue.isEmpty()) {
                final String[] policies = stringValue.trim().split(",");
                EnumSet<CompanionPolicy> validPolicies = EnumSet.noneOf(CompanionPolicy.class);
                for (String policy : policies) {
                    try {
                        CompanionPolicy companionPolicy = CompanionPolicy.valueOf(policy.toLowerCase(Locale.ENGLISH).trim());
                        validPolicies.add(companionPolicy);
                    } catch (IllegalArgumentException iae) {
                        StringBuilder sbChoices = new StringBuilder(128);
                        CompanionPolicy[] values = CompanionPolicy.values();
                        for (int j = 0; j < values.length; j++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[j]);
                        }

                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror(
                                    "com.pelrara.sync.util", "Configuration", "setValueFromString", 665, 0,
                                    MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES",
                                            stringValue, stringValue.getClass().getSimpleName(),
                                            updateSource, name(), getValueClass().getSimpleName(), name(),
                                            getValueAsString(), sbChoices));
                        }
                        return false;
                    }
                }
                changed = super.setValue(updateSource, stringValue, persist);
            }
            return changed;
        }
    },
    NTS_COMPANION_PREVENTCOPY_SUPPORT_WP8(Boolean.valueOf(true)),
    NTS_CONFIG_REFRESH_INTERVAL(Integer.valueOf(60)),

    // ConnectionListener
    NTS_CONNECTION_LISTENER_PORT_ISSUES_DUMP_COMMANDS_EXT(Source.EXT_VALUE, new String[] {
        "NetStat".toLowerCase(Locale.ENGLISH),
        "Processes".toLowerCase(Locale.ENGLISH),
        "Threads".toLowerCase(Locale.ENGLISH)
    }),
    NTS_CONNECTION_LISTENER_RETRY_COUNT(Integer.valueOf(5)),
    NTS_CONNECTION_LISTENER_RETRY_WAIT(Integer.valueOf(2)),
    NTS_CONNECTION_LISTENER_STARTUP_WAIT_TIME(Integer.valueOf(20)),

    NTS_CONNECTIONS_COMMUNITIES_SUPPORT(Boolean.valueOf(false)),
    NTS_CONNECTIONS_FILES_SUPPORT(Boolean.valueOf(false)),
    NTS_CONNECTIONS_PROFILES_SUPPORT(Boolean.valueOf(false)),
    NTS_CONSOLE_REQUEST_RESPONSE(Boolean.valueOf(false)) {
        @Override
        public String migrateValue(String value) {
            // Migrate INFO to true.
            return "INFO".equalsIgnoreCase(value) ? "true" : null;
        }
    },

    NTS_CONSTRAINT_DB_CONNECTION_DUMP(Boolean.valueOf(true)),
    NTS_CONSTRAINT_DB_CONNECTION_DUMP_COMMANDS_EXT(Source.EXT_VALUE, new String[] {
        "Status".toLowerCase(Locale.ENGLISH),
        "Stat".toLowerCase(Locale.ENGLISH),
        "Threads".toLowerCase(Locale.ENGLISH),
        "DbConnectionPool".toLowerCase(Locale.ENGLISH),
        "DbTransactions".toLowerCase(Locale.ENGLISH),
        "Database".toLowerCase(Locale.ENGLISH)
    }),
    NTS_CONSTRAINT_DB_CONNECTION_DUMP_FREQ_LIMIT(Integer.valueOf(15)),
    NTS_CONSTRAINT_DB_CONNECTION_ENTRY(Integer.valueOf(140)),
    NTS_CONSTRAINT_DB_CONNECTION_EXIT(Integer.valueOf(100)),
    NTS_CONSTRAINT_DB_CONNECTION_WAIT_ENTRY(Integer.valueOf(5)),
    NTS_CONSTRAINT_DB_CONNECTION_WAIT_EXIT(Integer.valueOf(0)),
    NTS_CONSTRAINT_DISK_BUSY(Boolean.valueOf(false)),
    NTS_CONSTRAINT_INTERVAL_MSEC(Long.valueOf(1000L)),

    NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREADS_PERCENT(Integer.valueOf(75)),
    NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREADS_TIME(Integer.valueOf(10)),
    NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING_THREAD_TYPES(new int[] {0, 1, 2, 3}),
    NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING(Boolean.valueOf(false)),

    NTS_CONTACTS_GROUPS(Boolean.valueOf(false)),
    NTS_CONTACTS_VCARD4(Boolean.valueOf(false)),
    NTS_CONTACTS_VCARD4_FORMAT(Boolean.valueOf(false)),
    // Maps Notes folder names ("map source") to target names ("map target")
    NTS_CONTENTMANAGER_MAPSOURCE_1("UNFILED"),
    NTS_CONTENTMANAGER_MAPSOURCE_2("TASKS"),
    NTS_CONTENTMANAGER_MAPSOURCE_3("EVENTS"),
    NTS_CONTENTMANAGER_MAPSOURCE_4("INBOX"),
    NTS_CONTENTMANAGER_MAPSOURCE_5("OUTBOX"),
    NTS_CONTENTMANAGER_MAPSOURCE_6("DRAFT"),
    NTS_CONTENTMANAGER_MAPSOURCE_7("DRAFTS"),
    NTS_CONTENTMANAGER_MAPSOURCE_8("SENT"),
    NTS_CONTENTMANAGER_MAPSOURCE_9("SENT ITEMS"),
    NTS_CONTENTMANAGER_MAPTARGET_1("@UNFILED"),
    NTS_CONTENTMANAGER_MAPTARGET_2("@UNFILED"),
    NTS_CONTENTMANAGER_MAPTARGET_3("@UNFILED"),
    NTS_CONTENTMANAGER_MAPTARGET_4("Inbox"),
    NTS_CONTENTMANAGER_MAPTARGET_5("Outbox"),
    NTS_CONTENTMANAGER_MAPTARGET_6("Drafts"),
    NTS_CONTENTMANAGER_MAPTARGET_7("Drafts"),
    NTS_CONTENTMANAGER_MAPTARGET_8("Sent Items"),
    NTS_CONTENTMANAGER_MAPTARGET_9("Sent Items"),

    NTS_COUNTER_SUPPORT(Boolean.valueOf(true)),
    NTS_CPU_UTILIZATION_CACHE_SIZE(Integer.valueOf(100)),
    NTS_CPU_UTILIZATION_INTERVAL(Integer.valueOf(60 * 15)), // 15 mins
    NTS_CPU_UTILIZATION_WARNING_THRESHOLD(Double.valueOf(200.00)),

    // DB2
    NTS_DB2_8KLARGEBUFFERPOOL("TRAVELER8KBP"),
    NTS_DB2_8KLARGETABLESPACE("TRAVELER8KTS"),
    NTS_DB2_ADMINBUFFERPOOL("TRAVELERADMINBP"),
    NTS_DB2_ADMINTABLESPACE("TRAVELERADMINTS"),
    NTS_DB2_ALT_PORT(""),
    NTS_DB2_ALT_SERVER(""),
    NTS_DB2_BUFFERPOOL("TRAVELERBP"),
    NTS_DB2_DUMP_CONFIG(Boolean.valueOf(true)),
    NTS_DB2_SCHEMA("") {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return "DB2TRVLR";
            } else {
                return "";
            }
        }
    },
    NTS_DB2_TABLESPACE("TRAVELERTS"),
    NTS_DB2_VALIDATE_FAILOVER_SERVER(Boolean.valueOf(false)),
    NTS_DBCONNECTIONDEATHINTERVAL(Integer.valueOf(10 * 60 * 3)) { // 30 minutes
        @Override
        public Object getDefaultValue() {
            String dbURL = NTS_DBCONNECTIONURL.getString().toLowerCase(Locale.ENGLISH);
            // Use NTS_DBCONNECTIONURL_EXT if there is no DB URL property set.
            if ((null == dbURL) || dbURL.isEmpty()) {
                dbURL = NTS_DBCONNECTIONURL_EXT.getString().toLowerCase(Locale.ENGLISH);
            }
            JDBCDriverInfo driverInfo = JDBCDriverInfo.getForUrl(dbURL);
            if (JDBCDriverInfo.derby.equals(driverInfo)) {
                return 10 * 60 * 3; // 30 minutes for Derby
            }
            return 10 * 60 * 3 * 12; // 6 hours otherwise
        }
    },
    NTS_DBCONNECTIONURL(""),
    NTS_DBCONNECTIONURL_SECONDARY(""),
    NTS_DBCONNECTIONURL_EXT(Source.EXT_VALUE, "") {
        @Override
        public String getString() {
            if (isDefaultValue()) {
                return "";
            }
            String[] values = getBackend().getExtendedValue(this);
            if ((values == null) || (values.length == 0)) {
                return "";
            }
            // Join the extended value parts
            StringBuilder extValue = new StringBuilder("");
            for (int i = 0; i < values.length; i++) {
                if (null != values[i]) {
                    extValue.append(values[i]);
                }
            }
            return extValue.toString();
        }
    },
    NTS_DBCONNECTION_NOTESINI_OVERRIDE(""),
    NTS_DBCONNECTION_SCN_USE_NOTESINI(Boolean.valueOf(false)),
    NTS_DBDRIVERCLASS("") {
        @Override
        public Object getDefaultValue() {
            String dbURL = NTS_DBCONNECTIONURL.getString().toLowerCase(Locale.ENGLISH);
            // Use NTS_DBCONNECTIONURL_EXT if there is no DB URL property set.
            if ((null == dbURL) || dbURL.isEmpty()) {
                dbURL = NTS_DBCONNECTIONURL_EXT.getString().toLowerCase(Locale.ENGLISH);
            }
            JDBCDriverInfo driverInfo = JDBCDriverInfo.getForUrl(dbURL);
            return (null == driverInfo) ? "" : driverInfo.driver;
        }
    },
    NTS_DBMAXPOOLSIZE(Integer.valueOf(300)),
    NTS_DBPAGECACHESIZE(Integer.valueOf(1000)),
    NTS_DBPASSWORD(Source.TRAVELER_DB, ""),
    NTS_DBPATH(""),
    NTS_DBUSER(Source.TRAVELER_DB, ""),
    NTS_DBU_CACHE_ENABLED(Boolean.valueOf(false)),
    NTS_DB_AUTO_COMMIT(Boolean.valueOf(true)),
    NTS_DB_CONNECTION_HANDLE_FAILOVER(Boolean.valueOf(false)),
    NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL(Integer.valueOf(15)),
    NTS_DB_CONNECTION_HANDLE_FAILOVER_INITIAL_INTERVAL(Integer.valueOf(90)),
    NTS_DB_CONNECTION_HANDLE_FAILOVER_DELAY_TIMER(Integer.valueOf(30)),
    NTS_DB_CONNECTION_LOCK_TIMEOUT(Integer.valueOf(60)),
    NTS_DB_CONNECTION_LOGIN_TIMEOUT(Integer.valueOf(15)),
    NTS_DB_CONNECTION_RETRY_DELAY_TIMER(Integer.valueOf(15 * 1000)),
    NTS_DB_CONNECTION_THROTTLING(Boolean.valueOf(true)),
    NTS_DB_CONNECTION_THROTTLING_DECREMENT_CONST(Integer.valueOf(20)),
    NTS_DB_CONNECTION_THROTTLE_DOWN(Boolean.valueOf(true)),
    NTS_DB_CONNECTION_THROTTLE_DOWN_TIMER(Integer.valueOf(240)),
    NTS_DB_CONNECTION_USE_ALTERNATE_CONFIGURATION(Boolean.valueOf(false)),
    NTS_DB_CONNECTION_USE_MEMCACHE_INDEX(Boolean.valueOf(false)),
    NTS_DB_CONNECTION_USE_RESULTSET_TYPE(Boolean.valueOf(true)),
    NTS_DB_CONNECTION_WAIT_TIMER(Integer.valueOf(10 * 60)),
    NTS_DB_DUMP_MAX_COLUMN_WIDTH(Integer.valueOf(80)),
    NTS_DB_FORCE_SNAP_ISO(Boolean.valueOf(true)),
    NTS_DB_INDEX_CHECK(Boolean.valueOf(true)),
    NTS_DB_INITIALIZATION_DEADLOCK_RETRIES(Integer.valueOf(3)),
    NTS_DB_ITEM_BATCH(Integer.valueOf(15)),
    NTS_DB_ITEM_DS_UNBOUND_CHECK(Integer.valueOf(100)),
    NTS_DB_LOG(Boolean.valueOf(false)),
    NTS_DB_LOG_CONNECTIONS(Boolean.valueOf(false)),
    NTS_DB_LOG_EXECUTION(Boolean.valueOf(true)),
    NTS_DB_LOG_TRANSACTION_MAX_STATEMENTS(Integer.valueOf(150)),
    NTS_DB_LOG_TRANSACTION_STACKS(Boolean.valueOf(false)),
    NTS_DB_LOG_TRANSACTION_STATEMENTS(Boolean.valueOf(false)),
    NTS_DB_POOL_DEATH_INTERVAL(Integer.valueOf(4 * 60)), // 4 minutes
    NTS_DB_POOL_STEP_INTERVAL(Integer.valueOf(50)),
    NTS_DB_POOL_STEP_INTERVAL_TIMER(Integer.valueOf(4 * 60)), // 4 minutes
    NTS_DB_POOL_STEP_MONITOR_MOVE_THRESHOLD(Integer.valueOf(15)),
    NTS_DB_POOL_STEP_MONITOR_MOVE_CHECK_INTERVAL(Integer.valueOf(30)),
    NTS_DB_QUERY_EXECUTION_TIMEOUT(Integer.valueOf(0)),
    NTS_DB_RETRY_FAILED_INITIALIZATION(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_DB_RUNTIME_DEADLOCK_RETRIES(Integer.valueOf(1)),
    NTS_DB_SCHEMA_POST_STEPS_ENABLED(Boolean.valueOf(true)),
    NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION(Boolean.valueOf(true)),
    NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION_FREQ_LIMIT(Integer.valueOf(15)),
    NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_ENABLED(Boolean.valueOf(false)),
    NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_INTERVAL(Integer.valueOf(2)),
    NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT(Integer.valueOf(15)),
    NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD(Integer.valueOf(15)),
    NTS_DB_TRANS_LONG_RUNNING_REAPER_THRESHOLD(Integer.valueOf(45)) { // minutes
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return 60;
            } else {
                return 24 * 60; // 1 day
            }
        }
    },

    // QREP Configuration
    NTS_DB_QREP(Boolean.valueOf(false)),
    NTS_DB_QREP_APPLY_CAP_TIME(Integer.valueOf(120)),
    NTS_DB_QREP_STATE_STATUS_TIME(Integer.valueOf(60)),

    NTS_DEBUG(Source.ENVIRONMENT, "Debug", null, Boolean.valueOf(false)),
    NTS_DEBUG_BSS_IDENTITY_VALIDATION(Boolean.valueOf(false)),
    NTS_DEBUG_CAFDB_CHECK_LIMIT_TIMES(Boolean.valueOf(false)),
    NTS_DEBUG_CALENDAR_DELEGATION(Boolean.valueOf(false)),
    NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS(Boolean.valueOf(false)),
    NTS_DEBUG_CONSTRAINT_INTERVAL_LOG(Integer.valueOf(60 * 1000)),
    NTS_DEBUG_CPU_PROCESS_TIME(Boolean.valueOf(false)),
    NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED(Boolean.valueOf(false)),
    NTS_DEBUG_DB2_USE_SERVER(Integer.valueOf(1)),
    NTS_DEBUG_DB2_VALIDATE_FAILOVER_SERVER(Boolean.valueOf(false)),
    NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_DEVICE_ID_REGEX(".*"), // Match all devices
    NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_USER_ID_REGEX(".*"), // Match all users
    NTS_DEBUG_DELAY_CONTENTMANAGER_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_CONTENTMANAGER_USER_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_EVALUATEFILTER_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_GETUPDATESFILTER_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_GETUPDATESFILTER_USER_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_REQUEST_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_REQUEST_DEVICE_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_REQUEST_USER_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_REQUEST_SYNCML_FIRST_MESSAGE(Boolean.valueOf(false)),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_DEVICE_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_USER_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_TIME(Long.valueOf(0L)),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_DEVICE_ID_REGEX(".*"),
    NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_USER_ID_REGEX(".*"),
    NTS_DEBUG_DO_NOT_RUN(Boolean.valueOf(false)),
    NTS_DEBUG_DOMINO_OBJECTS_STATS(Boolean.valueOf(false)),
    NTS_DEBUG_DOMINO_OBJECTS_STATS_TRACE(Boolean.valueOf(false)),
    NTS_DEBUG_DOMINO_SET_WAIT_TIME(Long.valueOf(2000L)),
    NTS_DEBUG_DOMINO_SHOW_WAIT_TIME(Long.valueOf(2000L)),
    NTS_DEBUG_EAS_CHANGE_AS_DELETE_AND_ADD(Boolean.valueOf(true)),
    NTS_DEBUG_EMMA_COVERAGE_FILE_HTTP(""),
    NTS_DEBUG_EMMA_COVERAGE_FILE_TASK(""),
    NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED(Boolean.valueOf(false)),
    NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_ENABLED(Boolean.valueOf(false)),
    NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX("junk"),
    NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_COUNT(Integer.valueOf(0)),
    NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_WAIT(Integer.valueOf(1000)),
    NTS_DEBUG_FATAL_CRASH_POINTS(Integer.valueOf(0)),
    NTS_DEBUG_FUTURE_VERSION(Boolean.valueOf(false)),
    NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES(Boolean.valueOf(false)),
    NTS_DEBUG_IS_REQUEST_OLD(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_DEBUG_LOG_DB(Boolean.valueOf(false)),
    NTS_DEBUG_LOG_IPC(Boolean.valueOf(false)),
    NTS_DEBUG_LOG_LEVEL_DURING_STARTUP(""),
    NTS_DEBUG_LOG_PROPERTIES_FILE("./data/traveler/cfg/NTSLoggingDebug.properties") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_DATA_CFG.getString() + "/NTSLoggingDebug.properties";
        }
    },
    NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE(""),
    NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_SERVER_WITH_FILE(""),
    NTS_DEBUG_NAME_LOOKUP_DUMP_RESULTS(Boolean.valueOf(false)),
    NTS_DEBUG_PASSWORDS_MASKED(Boolean.valueOf(true)),
    NTS_DEBUG_PREVENT_CONFIG_MIGRATION(Boolean.valueOf(false)),
    NTS_DEBUG_PUSH(Boolean.valueOf(false)),
    NTS_DEBUG_PUSH_FCM_ACCESS_TOKEN(Boolean.valueOf(false)),
    NTS_DEBUG_PUSH_FCM_STARTUP_TEST(Boolean.valueOf(false)),
    NTS_DEBUG_PUSH_FCM_USE_ALL_TRUSTING_HOST_NAME_VERIFIER(Boolean.valueOf(false)),
    NTS_DEBUG_PUSH_FRAME_LOGGER(Boolean.valueOf(false)),
    NTS_DEBUG_REDIRECT_ACTIONS_EXT(Source.EXT_VALUE, new String[] {
        "sync",
        "syncAS",
        "getConfig",
        "getConfigAS",
        "setConfig",
        "push",
        "pushAS",
        "nameLookup",
        "nameLookupAS",
        "setSecurity",
        "getAttachment",
        "getAttachmentAS",
        "retrieveEncrypted",
        "sendEncrypted"
    }),
    NTS_DEBUG_REDIRECT_COUNT(Integer.valueOf(0)),
    NTS_DEBUG_ROUTE_AI_OFFSET(Integer.valueOf(0)),
    NTS_DEBUG_SERVLET_PARAM_IGNORE_BUSY_SIGNAL_TIMEOUT(Boolean.valueOf(false)),
    NTS_DEBUG_SESSION(Boolean.valueOf(false)),
    NTS_DEBUG_SSL(Boolean.valueOf(false)),
    NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE(Boolean.valueOf(false)),
    NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_INTERVAL(Integer.valueOf(0)),
    NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_COMMANDS_EXT(
            Source.EXT_VALUE, new String[] {
                "Threads".toLowerCase(Locale.ENGLISH) }),
    NTS_DEBUG_SKIP_API_USER_VALIDATION(Boolean.valueOf(false)),
    NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_COUNT(Integer.valueOf(1)),
    NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_DELAY(Integer.valueOf(500)),
    NTS_DEBUG_STARTUP_SYSTEM_DUMP_INTERVAL(Integer.valueOf(0)),
    NTS_DEBUG_STARTUP_SYSTEM_DUMP_COMMANDS_EXT(
            Source.EXT_VALUE, new String[] {
                "Threads".toLowerCase(Locale.ENGLISH) }),
    NTS_DEBUG_STATECONTROLLER_REAP_DEVICE_DB_RECORDS(Boolean.valueOf(true)),
    NTS_DEBUG_STATECONTROLLER_REAP_USER_DB_RECORDS(Boolean.valueOf(true)),
    NTS_DEBUG_SUMMARY_SYNC_ENABLE(""),
    NTS_DEBUG_SYNCML_ROUND_ROBIN_DATA(Boolean.valueOf(true)),
    NTS_DEBUG_SYNCML_ROUND_ROBIN_DATA_DEVICE_TYPES(new int[] {700, 1600, 1700}),
    NTS_DEBUG_HIGH_THREADS_SYSTEM_DUMP(Boolean.valueOf(false)),
    NTS_DEBUG_HIGH_THREADS_PS_THRESHOLD(Integer.valueOf(20)),
    NTS_DEBUG_HIGH_THREADS_DS_THRESHOLD(Integer.valueOf(100)),
    NTS_DEBUG_HIGH_THREADS_DUMP_COMMANDS_EXT(
            Source.EXT_VALUE, new String[] {
                "Status".toLowerCase(Locale.ENGLISH),
                "Threads".toLowerCase(Locale.ENGLISH),
                "Java".toLowerCase(Locale.ENGLISH),
                "Stat".toLowerCase(Locale.ENGLISH) }),
    NTS_DEBUG_DUMP_ON_HIGH_THREADS_FREQ_LIMIT(Integer.valueOf(10)),
    NTS_DEBUG_THREAD_INITTERM(Boolean.valueOf(false)) {
        @Override
        public Object getValue() {
            if (!isRefreshed()) {
                return true;
            }
            return super.getValue();
        }
    },
    NTS_DEBUG_THREAD_INITTERM_KEEPALLHISTORY(Boolean.valueOf(false)) {
        @Override
        public Object getValue() {
            if (!isRefreshed()) {
                return true;
            }
            return super.getValue();
        }
    },
    NTS_DEBUG_THREAD_MONITOR_CONVERTTSSMIME_TORFC822(Boolean.valueOf(false)),
    NTS_DEBUG_THREAD_POOL_CLASSCASTEXCEPTION(Boolean.valueOf(false)),

    NTS_DEFRAG_CLEANUP_FIRST(Boolean.valueOf(true)),
    NTS_DEFRAG_ONCE(Integer.valueOf(0)),

    NTS_DERBY_DERBY_LOCKS_MONITOR("true"),
    NTS_DERBY_DRDA_TRACE_ALL("false"),
    NTS_DERBY_INFOLOG_APPEND("false"),
    NTS_DERBY_LANGUAGE_LOG_QUERY_PLAN("false"),
    NTS_DERBY_LANGUAGE_LOG_STATEMENT_TEXT("false"),
    NTS_DERBY_LOCKS_DEADLOCK_TIMEOUT("20"),
    NTS_DERBY_LOCKS_DEADLOCK_TRACE("false"),
    NTS_DERBY_LOCKS_MONITOR("true"),
    NTS_DERBY_LOCKS_WAIT_TIMEOUT("300"),
    NTS_DERBY_STORAGE_PAGE_CACHE_SIZE("4000"),
    NTS_DEVICE_APPROVAL_ADMIN_URL_BASE(""),
    NTS_DEVICE_APPROVAL_ADMIN_URL_PATH(""),

    // Device filter time offset range, in seconds
    NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_ENABLED(Boolean.valueOf(false)),
    NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_BEGIN(Long.valueOf(0L)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? (-4L * 60 * 60) : (0L * 60 * 60);
        }
    },
    NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_END(Long.valueOf(0L)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? (-2L * 60 * 60) : (0L * 60 * 60);
        }
    },

    NTS_DEVICE_ID_ALLOWED_REGEX(".*"),
    NTS_DEVICE_ID_VALIDATION_REGEX("^[a-zA-Z0-9_\\-:\\.]{1,100}$"),

    NTS_DEVICE_SECURITY_CHECK_FINISHED(Boolean.valueOf(false)),
    NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS(Integer.valueOf(30)),
    NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_ENABLED(Boolean.valueOf(false)),
    NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS(Integer.valueOf(30)),
    NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_ENABLED(Boolean.valueOf(false)),
    NTS_DEVICE_SYNC_TIME_LIMITS_INHERIT_FROM_EXISTING_DEVICES_IMSMO_ENABLED(Boolean.valueOf(true)),
    NTS_DEVICE_SYNC_TIME_LIMITS_INHERIT_FROM_EXISTING_DEVICES_MOBILE_ENABLED(Boolean.valueOf(true)),
    NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS(Integer.valueOf(30)),
    NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_ENABLED(Boolean.valueOf(false)),
    NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS(Integer.valueOf(30)),
    NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_ENABLED(Boolean.valueOf(false)),

    NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_PROTOCOL(
            "(?!^Outlook-)^(?=.*Android)(?!.*(BlackBerry|(Windows Phone)|Boxer|WorxMail)).*"),
    // Match "Lotus Traveler Android" at beginning of description
    NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_SYNCML("^Lotus Traveler Android"),
    NTS_DEVICE_TYPE_DESCRIPTION_APPLE("(Apple-|iPhone|iPod|iPad)(?!.*(BlackBerry|(Windows Phone)|Boxer|WorxMail))"),
    NTS_DEVICE_TYPE_DESCRIPTION_BB_2("(RIM Tablet)|((RIM|BlackBerry|PlayBook).*/2\\.)"),
    NTS_DEVICE_TYPE_DESCRIPTION_BB_10("(BB10)|(Toggle)|(OP/)|((RIM|BlackBerry|PlayBook).*/10\\.)|(WorkConnect)"),
    NTS_DEVICE_TYPE_DESCRIPTION_BB_GENERIC("RIM|BlackBerry|PlayBook|BB10"),
    NTS_DEVICE_TYPE_DESCRIPTION_BOXER_GENERIC("VMWare|Airwatch|Boxer"),
    NTS_DEVICE_TYPE_DESCRIPTION_IBM_APPLE("^Traveler-iOS-"), // Appears at beginning of string
    NTS_DEVICE_TYPE_DESCRIPTION_IMSMO_GENERIC("(IMSMO|HTMO)"),
    NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_15("(((Microsoft\\.Outlook\\.15)|(Outlook/15))(?!.*(iOS|Android)))|(IBMMailAddin)"),
    NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_16("(((Microsoft\\.Outlook\\.16)|(Outlook/16))(?!.*(iOS|Android)))"),
    NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_GENERIC("((Outlook)(?!.*(iOS|Android)))|(IBMMailAddin)"),
    // Match "Outlook-" at the beginning of description along with "iOS" or
    // "Android" later on
    NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_MOBILE_GENERIC("^Outlook-.*(iOS|Android)"),
    NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_GENERIC("Symbian"),
    NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S3("Symbian/3"),
    NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_3("(Symbian.*Series60/3)|(S60/)"),
    NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_5("Symbian.*Series60/5"),
    NTS_DEVICE_TYPE_DESCRIPTION_SECUREPIM_GENERIC("SecurePIM|SPIM"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_7("(WinPhone/7)|(Windows Phone 7.)|(Windows Phone OS 7.)|(MSFT-WP/7)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_8("(WinPhone/8)|(Windows Phone 8.)|(Windows Phone OS 8.)|(MSFT-WP/8)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_10("(WinPhone/10)|(Windows Phone 10.)|(Windows Phone OS 10.)|(MSFT-WIN-4/)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_GENERIC("(WinPhone/)|(Windows Phone )|(MSFT-WP/7)|(MSFT-WP/8)|(Companion WP/)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPC_8("(WinPC/8)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPC_10("(WinPC/10)|(MSFT-WP/10)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPC_11("(WinPC/11)|(MSFT-WP/11)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINPC_GENERIC(
            "(WinPC/)|(Tablet PC)|(^(?=.*Windows NT)(?:(?!ARM).)+$)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_8("(WinTabletRT/8)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_GENERIC("(WinTabletRT/)|(Windows NT.*ARM)"),
    NTS_DEVICE_TYPE_DESCRIPTION_WM_5("PocketPC/5"),
    NTS_DEVICE_TYPE_DESCRIPTION_WM_5_SP("PocketPC SP/6"),
    NTS_DEVICE_TYPE_DESCRIPTION_WM_6("PocketPC/6"),
    NTS_DEVICE_TYPE_DESCRIPTION_WM_6_SP("PocketPC SP/6"),
    NTS_DEVICE_TYPE_DESCRIPTION_WM_GENERIC("PocketPC"),
    // Match either of the following
    NTS_DEVICE_TYPE_DESCRIPTION_WORXMAIL_GENERIC("Citrix|WorxMail"),
    NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_PROTOCOL("^Android"),
    NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_SYNCML("^Android_"),
    NTS_DEVICE_TYPE_DEVICE_ID_APPLE("^Appl[0-9a-fA-F]"),
    NTS_DEVICE_TYPE_DEVICE_ID_BB("^BB[0-9a-fA-F]"),
    NTS_DEVICE_TYPE_DEVICE_ID_IBM_APPLE("(HCL|IBM)_IOS_"),
    NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_APPLE("^mdmxxAppl[0-9a-fA-F]"),
    NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_ANDROID("^mdmxxAndroid[0-9a-fA-F]"),
    NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_USER_AGENT("^mdmxx"),
    NTS_DEVICE_TYPE_DEVICE_ID_IMSMO("^(IMSMO|HTMO)_"),
    NTS_DEVICE_TYPE_DEVICE_ID_NOKIA("^IMEI:"),
    NTS_DEVICE_TYPE_DEVICE_ID_SECUREPIM("^SPIM"),
    NTS_DEVICE_TYPE_DEVICE_ID_WORXMAIL("^workmail"),
    NTS_DEVICE_TYPE_USER_AGENT_ANDROID_PROTOCOL(
            "(?!^Outlook-)^(?=.*Android)(?!.*(BlackBerry|(Windows Phone)|Boxer|WorxMail)).*"),
    // Match "Lotus Traveler Android" at beginning of user agent
    NTS_DEVICE_TYPE_USER_AGENT_ANDROID_SYNCML("^Lotus Traveler Android"),
    NTS_DEVICE_TYPE_USER_AGENT_APPLE(
            "((^Apple-(iPhone|iPod|iPad|Touchdown))|(^Mozilla.*(iPhone|iPod|iPad)))(?!.*(BlackBerry|(Windows Phone)|Boxer|WorxMail))"),
    NTS_DEVICE_TYPE_USER_AGENT_APPLE_COMPANION("^TravelerCompanion.*CFNetwork.*Darwin"),
    NTS_DEVICE_TYPE_USER_AGENT_APPLE_TO_DO("^TravelerToDo"),
    NTS_DEVICE_TYPE_USER_AGENT_BB_2("(RIM Tablet)|((RIM|BlackBerry|PlayBook).*/2\\.)"),
    NTS_DEVICE_TYPE_USER_AGENT_BB_10("(BB10)|(Toggle)|(OP/)|((RIM|BlackBerry|PlayBook).*/10\\.)|(WorkConnect)"),
    NTS_DEVICE_TYPE_USER_AGENT_BB_GENERIC("RIM|BlackBerry|PlayBook|BB10"),
    NTS_DEVICE_TYPE_USER_AGENT_BOXER_GENERIC("VMWare|Airwatch|Boxer"),
    NTS_DEVICE_TYPE_USER_AGENT_IBM_APPLE("^Traveler-iOS-"), // Appears at beginning of string
    NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_APPLE("^Apple.*MaaS360"),
    NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_ANDROID("^MaaS360.*Android"),
    NTS_DEVICE_TYPE_USER_AGENT_IMSMO_GENERIC("^(IMSMO|HTMO)"),
    NTS_DEVICE_TYPE_USER_AGENT_NOKIA_GENERIC("(^Nokia SyncML HTTP Client$)|(^Lotus Traveler Nokia)"),
    NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S3("Symbian/3"),
    NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_3("Symbian.*Series60/3"),
    NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_5("Symbian.*Series60/5"),
    NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_15("(((Microsoft\\.Outlook\\.15)|(Outlook/15))(?!.*(iOS|Android)))|(IBMMailAddin)"),
    NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_16("(((Microsoft\\.Outlook\\.16)|(Outlook/16))(?!.*(iOS|Android)))"),

    NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_GENERIC("((Outlook)(?!.*(iOS|Android)))|(IBMMailAddin)"),
    // Match "Outlook-" at the beginning of user agent along with "iOS" or
    // "Android" later on
    NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_MOBILE_GENERIC("^Outlook-.*(iOS|Android)"),
    NTS_DEVICE_TYPE_USER_AGENT_SECUREPIM_GENERIC("^SecurePIM"),
    NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_7("(WinPhone/7)|(Windows Phone 7.)|(Windows Phone OS 7.)|(MSFT-WP/7)"),
    NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_8("(WinPhone/8)|(Windows Phone 8.)|(Windows Phone OS 8.)|(MSFT-WP/8)"),
    NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_10("(WinPhone/10)|(Windows Phone 10.)|(Windows Phone OS 10.)|(MSFT-WIN-4/)"),

    NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_GENERIC("(WinPhone/)|(Windows Phone )|(MSFT-WP/7)|(MSFT-WP/8)|(Companion WP/)"),
    NTS_DEVICE_TYPE_USER_AGENT_WINPC_8("(WinPC/8)"),
    // Match Windows 10 builds below 22000
    NTS_DEVICE_TYPE_USER_AGENT_WINPC_10("(WinPC/10)|(MSFT-W.*/10\\.[0-9]+\\.(([0-1][0-9][0-9][0-9][0-9])|(2[0-1][0-9][0-9][0-9])))"),
    // Windows 11 reports "10" as the major OS version, with builds from 22000 up
    NTS_DEVICE_TYPE_USER_AGENT_WINPC_11("(WinPC/11)|(MSFT-W.*/10\\.[0-9]+\\.((2[2-9][0-9][0-9][0-9])|([3-9][0-9][0-9][0-9][0-9])))"),
    NTS_DEVICE_TYPE_USER_AGENT_WINPC_GENERIC("(WinPC/)|(Tablet PC)|(^(?=.*Windows NT)(?:(?!ARM).)+$)"),
    NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_8("(WinTabletRT/8)"),
    NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_GENERIC("(WinTabletRT/)|(Windows NT.*ARM)"),
    // Match either of the following
    NTS_DEVICE_TYPE_USER_AGENT_WM_GENERIC("(^IBM SyncML Client$)|(^Lotus Traveler WM)"),
    // Match either of the following
    NTS_DEVICE_TYPE_USER_AGENT_WORXMAIL_GENERIC("Citrix|WorxMail"),

    NTS_DEVICECAPABILITIESWRAPPER_ALARM_ORDER(Integer.valueOf(4)),
    NTS_DEVICECAPABILITIESWRAPPER_ALARM_ROUGH_SIZE(Integer.valueOf(20)),
    NTS_DEVICECAPABILITIESWRAPPER_ATTENDEE_ORDER(Integer.valueOf(2)),
    NTS_DEVICECAPABILITIESWRAPPER_ATTENDEE_ROUGH_SIZE(Integer.valueOf(30)),
    NTS_DEVICECAPABILITIESWRAPPER_DESCRIPTION_ORDER(Integer.valueOf(1)),
    NTS_DEVICECAPABILITIESWRAPPER_DISABLE_EVENT_TRUNCATION(Boolean.valueOf(false)),
    NTS_DEVICECAPABILITIESWRAPPER_EVENT_TRUNCATE_MAX_OBJ_OFFSET_FACTOR(Integer.valueOf(0)),
    NTS_DEVICECAPABILITIESWRAPPER_LOCATION_ORDER(Integer.valueOf(3)),
    NTS_DEVICECAPABILITIESWRAPPER_SERVER_WINS_TRUNCATION(Boolean.valueOf(false)),
    NTS_DEVICECAPABILITIESWRAPPER_SUMMARY_ORDER(Integer.valueOf(5)),

    NTS_DEVP_ALLOWROAMING("AllowRoaming", "0"),
    NTS_DEVP_ALLOWSMS("AllowSMS", "0"),
    // colon delimited list
    NTS_DEVP_APPLSTOSYNC("ApplsToSync", "1:2:3:4:5"),
    NTS_DEVP_CALFILTERFUTUREDAYS("CalFilterFutureDays", "90"),
    NTS_DEVP_CALFILTERPREVDAYS("CalFilterPrevDays", "7"),
    NTS_DEVP_CONTACT_GROUPS("ContactGroups", "0"),

    NTS_DEVP_VCARD4_FORMAT("VCard4Format", "0"),
    NTS_DEVP_DEVICEATTACHSIZE("DeviceAttachSize", Integer.toString(NTS_AUTHWRAPPER_DEVICEATTACHSIZE.getInt())) {
        @Override
        public Object getDefaultValue() {
            return Integer.toString(NTS_AUTHWRAPPER_DEVICEATTACHSIZE.getInt());
        }
    },
    NTS_DEVP_DEVICEAUTOSYNC("DeviceAutoSync", "1"),
    NTS_DEVP_DEVICELOGFILESIZE("DeviceLogFileSize", "2000"),
    NTS_DEVP_DEVICELOGGINGLEVEL("DeviceLoggingLevel", "1"),
    NTS_DEVP_DEVICEPOWERLEVEL("DevicePowerLevel", "20"),
    NTS_DEVP_DEVPUREQD_EXT(Source.EXT_VALUE, "devPUReqd",
            "devPattach:devPattachS:devPappls:devPbTruncEnable:devPbTrunc:devPEmailFEnable:"
            + "devPEmailF:devPimportance:devPcalPEnable:devPcalFEnable:devPcalP:devPcalF:"
            + "devPJournFEnable:devPJournF:devPToDoF:devPSMSAddr") {

        @Override
        public String getExtendedValueDelimiter() {
            return ":";
        }
    },
    NTS_DEVP_DISABLESYNCLOWBATTERY("DisableSyncLowBattery", "1"),
    NTS_DEVP_EMAILFILTER("EmailFilter", "5"),
    NTS_DEVP_EMAILPRIORITYFILTER("EmailPriorityFilter", "1"),
    NTS_DEVP_ENABLECALFUTURE("EnableCalFuture", "1"),
    NTS_DEVP_ENABLECALPREVIOUS("EnableCalPrevious", "1"),
    NTS_DEVP_ENABLEEMAILFILTER("EnableEmailFilter", "1"),
    NTS_DEVP_ENABLENOTESFILTER("EnableNotesFilter", "1"),
    NTS_DEVP_ENABLETRUNC("EnableTrunc", "1"),
    NTS_DEVP_INCLUDEATTACHMENTS("IncludeAttachments", "0"),
    NTS_DEVP_LOCKEDSETTINGS("LockedSettings", ""),
    NTS_DEVP_MAXATTACHMENTSIZE("MaxAttachmentSize", Integer.toString(NTS_AUTHWRAPPER_MAXATTACHMENTSIZE.getInt())) {
        @Override
        public Object getDefaultValue() {
            return Integer.toString(NTS_AUTHWRAPPER_MAXATTACHMENTSIZE.getInt());
        }
    },
    NTS_DEVP_NOTESFILTER("NotesFilter", "7"),
    NTS_DEVP_OFFPEAKOPERATIONTYPE("OffPeakOperationType", "1"),
    NTS_DEVP_PEAKDAYS("PeakDays", "31"),
    NTS_DEVP_PEAKENDTIME("PeakEndTime", "1020"),
    NTS_DEVP_PEAKOPERATIONTYPE("PeakOperationType", "1"),
    NTS_DEVP_PEAKSTARTTIME("PeakStartTime", "480"),
    NTS_DEVP_SERVERPUSHTYPE("ServerPushType", "4"),
    NTS_DEVP_SUMMARY_SYNC_ENABLED("SummarySyncEnable", "0"),
    NTS_DEVP_SUMMARY_SYNC_LIMIT("SummarySyncLimit", "7"),
    NTS_DEVP_TASKSFILTER("TasksFilter", "2"),
    NTS_DEVP_TRUNCATIONSIZE("TruncationSize", "100000"),
    NTS_DIR_DOMINO_DATA("./data") {
        @Override
        public Object getDefaultValue() {
            return System.getProperty("domino.data.dir", "./data").replace('\\', '/');
        }
    },
    NTS_DIR_DOMINO_ACDC("./data/TECHNICAL_SUPPORT/ACDC") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_DIAGNOSTICS.getValue() + "/ACDC";
        }
    },
    NTS_DIR_DOMINO_DIAGNOSTICS("./data/TECHNICAL_SUPPORT") {
        @Override
        public Object getDefaultValue() {
            // Select diagnostic directory from multiple possible locations.
            String prop = System.getProperty("domino.diag.dir");
            String fnProp = null;
            if ((null != prop) && !prop.isEmpty()) {
                fnProp = prop.replace('\\', '/');
                File fProp = new File(fnProp);
                if (fProp.exists() && fProp.isDirectory()) {
                    return fnProp;
                }
            }

            String fnNew = (NTS_DIR_DOMINO_DATA.getValue() + "/TECHNICAL_SUPPORT").replace('\\', '/');
            File fNew = new File(fnNew);
            if (fNew.exists() && fNew.isDirectory()) {
                return fnNew;
            }

            String fnOld = (NTS_DIR_DOMINO_DATA.getValue() + "/IBM_TECHNICAL_SUPPORT").replace('\\', '/');
            File fOld = new File(fnOld);
            if (fOld.exists() && fOld.isDirectory()) {
                return fnOld;
            }

            if (null != fnProp) {
                return fnProp;
            }

            return fnNew;
        }
    },
    NTS_DIR_DOMINO_HTML("./data/domino/html") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_DATA.getValue() + "/domino/html";
        }
    },
    NTS_DIR_DOMINO_OSGI_WORKSPACE("./data/domino/workspace") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_DATA.getValue() + "/domino/workspace";
        }
    },
    NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG("./data/domino/workspace/.config") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_OSGI_WORKSPACE.getValue() + "/.config";
        }
    },
    NTS_DIR_DOMINO_OSGI_WORKSPACE_LOGS("./data/domino/workspace/logs") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_OSGI_WORKSPACE.getValue() + "/logs";
        }
    },
    NTS_DIR_TRAVELER_BINARY(".") {
        @Override
        public Object getDefaultValue() {
            return System.getProperty("server.binary.dir", ".").replace('\\', '/');
        }
    },
    NTS_DIR_TRAVELER_BINARY_LIB("./Traveler/lib") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_BINARY.getValue() + "/Traveler/lib";
        }
    },
    NTS_DIR_TRAVELER_DATA("./data/traveler") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_DOMINO_DATA.getValue() + "/traveler";
        }
    },
    NTS_DIR_TRAVELER_DATA_CFG("./data/traveler/cfg") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_DATA.getValue() + "/cfg";
        }
    },
    NTS_DIR_TRAVELER_DATA_MAP("./data/traveler/map") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_DATA.getValue() + "/map";
        }
    },
    NTS_DIR_TRAVELER_DATA_MAP_CUSTOM("./data/traveler/map/custom") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_DATA_MAP.getValue() + "/custom";
        }
    },
    NTS_DIR_TRAVELER_DATA_UTIL("./data/traveler/util") {
        @Override
        public Object getDefaultValue() {
            return NTS_DIR_TRAVELER_DATA.getValue() + "/util";
        }
    },

    NTS_DISABLE_SERVLET_MANAGER(Boolean.valueOf(false)),

    NTS_DISASTERRECOVERY_EMAIL_LIMIT("0"),
    NTS_DISASTERRECOVERY_EVENT_LIMIT("0"),
    NTS_DISASTERRECOVERY_NOTES_LIMIT("0"),
    NTS_DISASTERRECOVERY_DURATION(Long.valueOf(2L * 24)), // In hours
    NTS_DISASTER_START(Source.NOTES_INI, ""),
    NTS_DISASTER_DURATION(Source.NOTES_INI, Long.valueOf(NTS_DISASTERRECOVERY_DURATION.getLong() * 60L * 60L * 1000L)),

    NTS_DISPATCH_THREADS_PROHIBITED_REGEX("(^Push(Send|Create|Stop))"),

    // Domino Change Tracker
    NTS_DOMINO_CHANGE_TRACKER_CHECK_INTERVAL_SEC(Integer.valueOf(4 * 60 * 60)), // 4 hours
    NTS_DOMINO_CHANGE_TRACKER_LIFETIME_DAYS(Integer.valueOf(7)),
    NTS_DOMINO_CHANGE_TRACKER_SUPPORT(Boolean.valueOf(false)),
    NTS_DOMINO_LINK_BASE_REF(""),
    NTS_DOMINO_LINK_PROTOCOL(""),
    NTS_DOMINO_LINK_PORT(""),
    NTS_DOMINO_LINK_USE_ABSOLUTE_URL(Boolean.valueOf(true)),

    NTS_DOMINO_THREADS_OPTIMIZE_RECYCLE(Boolean.valueOf(true)),
    NTS_DOMINO_VERSION_CHECK(Boolean.valueOf(true)),
    NTS_DUMP_DOC_NSF_CREATE_TIMEOUT(Long.valueOf(30000L)),
    NTS_DRAFT_DO_NOT_SAVE_ATTACHMENTS(Boolean.valueOf(false)),
    NTS_ENCRYPTED_MAIL_APP_COMPANION(Boolean.valueOf(true)),
    NTS_ENCRYPTED_MAIL_APP_OTHER(Boolean.valueOf(true)),
    NTS_ENCRYPTED_MAIL_APP_VERSE(Boolean.valueOf(true)),
    NTS_ENCRYPTION_ENABLED(Boolean.valueOf(true)),
    NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED(Boolean.valueOf(true)),
    NTS_ENCRYPTION_PASSWORD_REQUIRED(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_ENCRYPTION_REQUIRES_SSL(Boolean.valueOf(false)),

    NTS_ENSURE_UP_TO_DATE_SETCONFIG_TIMEOUT_PCT(Integer.valueOf(50)),
    NTS_ENSURE_UP_TO_DATE_SYNC_EAS_TIMEOUT_PCT(Integer.valueOf(10)),
    NTS_ENSURE_UP_TO_DATE_SYNC_SYNCML_TIMEOUT_PCT(Integer.valueOf(30)),

    NTS_EVENT_ALTERNATE_COPY(Boolean.valueOf(false)),
    NTS_EVENT_RICHTEXT_FIELDS(""),

    NTS_EXTERNAL_ADMIN_ROOT_URL(""),
    NTS_EXTERNAL_HTML_ROOT_URL(""),
    NTS_EXTERNAL_URL(Source.SERVER_DOC_STRING, "tsExternalURL", null, ""),
    NTS_EXTERNAL_URL_ENFORCED(Boolean.valueOf(false)),
    // Fatal handler
    NTS_FATAL_HANDLER(Boolean.valueOf(true)),
    NTS_FATAL_MAX_RUNTIME_SEC(Integer.valueOf(20)),
    NTS_FATAL_SYSTEM_DUMP_CRASH_DEFAULT_COMMANDS_EXT(Source.EXT_VALUE, new String[] {
        "Status".toLowerCase(Locale.ENGLISH),
        "Threads".toLowerCase(Locale.ENGLISH),
        "NativeAccess".toLowerCase(Locale.ENGLISH),
        "Stat".toLowerCase(Locale.ENGLISH)
    }),
    NTS_FAVORITES_SUPPORT(Boolean.valueOf(false)),

    // FetchCache
    NTS_FETCHCACHE_ALLOWED_DEVICE_TYPES(new int[] {400}),
    NTS_FETCHCACHE_ENABLED(Boolean.valueOf(true)),
    NTS_FETCHCACHE_EXPINTERVAL(Integer.valueOf(30)),
    NTS_FETCHCACHE_LIFETIME(Integer.valueOf(90)),
    NTS_FETCHCACHE_MAX_SIZE(Integer.valueOf(50)),

    NTS_FOLDER_JUNK_SYNC(Boolean.valueOf(false)),
    NTS_FOLDER_MIGRATE_TO_CONSTANT_UNIDS(Integer.valueOf(1)),
    NTS_FOLDER_NULL_PROCESS_COUNT(Integer.valueOf(1)),
    NTS_FOLDER_TRASH_SYNC(Boolean.valueOf(true)),
    NTS_FOLDER_USE_CONSTANT_UNIDS(Boolean.valueOf(false)),
    NTS_FOLDER_USE_CONSTANT_UNIDS_MIGRATION(Boolean.valueOf(false)),

    NTS_FONT_CONVERSION(Boolean.valueOf(true)),

    NTS_FORCE_GC_MEMORY_LEVEL(Integer.valueOf(5)),
    NTS_FORCE_OUTBOX_MAIL_TO_DRAFTS(Boolean.valueOf(false)),
    NTS_FORCE_START(Boolean.valueOf(false)),

    NTS_FREE_BUSY_MAX_RANGE_HOURS(Integer.valueOf(6 * 730)), // 6 months
    NTS_FREE_BUSY_MAX_RECIPIENTS(Integer.valueOf(20)),
    NTS_FREE_BUSY_SUPPORT(Boolean.valueOf(true)),

    NTS_GENERATE_DEVICE_CONFIG_INCLUDE_INSTALL_LINK(Boolean.valueOf(true)),
    NTS_GROUPS_MIGRATION_COUNT(Integer.valueOf(10)),
    NTS_HOST_IP_ADDR("") {
        @Override
        public void checkValidity() throws ComponentNotStartedException {
            boolean emitUpAndReachableWarning = false;

            // Determine if this is an HA configuration
            String dbURL = NTS_DBCONNECTIONURL.getString().toLowerCase(Locale.ENGLISH);
            if ((null == dbURL) || dbURL.isEmpty()) {
                // Use NTS_DBCONNECTIONURL_EXT if there is no DB URL property set.
                dbURL = NTS_DBCONNECTIONURL_EXT.getString().toLowerCase(Locale.ENGLISH);
            }

            JDBCDriverInfo jdbcDriverInfo = JDBCDriverInfo.getForUrl(dbURL);
            boolean isHA = !JDBCDriverInfo.derby.equals(jdbcDriverInfo);

            String ntsHostIpAddr = getString();
            if ((isHA || !ntsHostIpAddr.equalsIgnoreCase("localhost")) && !ntsHostIpAddr.equals("127.0.0.1")) {
                // Not a stand-alone localhost setup and not the loopback address, so scan for addresses.

                // Use ConfigurationUtil to determine appropriate IPs and validate the notes.ini setting
                Map<String, Boolean> ipAddrs = ConfigurationUtil.getUsableIPs(null, ConfigurationUtil.Caller.config,
                        null);

                String firstIPAddr = null;
                for (String ip : ipAddrs.keySet()) {
                    if (null == firstIPAddr) {
                        firstIPAddr = ip;
                    }

                    Boolean isUpAndReachable = ipAddrs.get(ip);
                    if ((null != isUpAndReachable) && isUpAndReachable) {
                        firstIPAddr = ip;
                        break;
                    }
                }

                if (1 == ipAddrs.size()) {
                    if (ntsHostIpAddr.isEmpty()) {
                        // Not specified in notes.ini but we only found one address, so use it.
                        setValueFromString(Source.RUNTIME, firstIPAddr, false);
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "checkValidity", 1623, 0,
                                    "Using address host address: " + firstIPAddr);
                        }
                    } else {
                        // Check notes.ini setting against the found address.
                        Boolean isValid = ipAddrs.get(ntsHostIpAddr);
                        if (null == isValid) {
                            throw new ComponentNotStartedException(
                                    "Invalid address specified in notes.ini, " + name() + "=" + ntsHostIpAddr, true);
                        }

                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "checkValidity", 1630, 0,
                                    "Using valid address host address from notes.ini: " + ntsHostIpAddr);
                        }

                        if (!isValid.booleanValue()) {
                            emitUpAndReachableWarning = true;
                        }
                    }
                } else if (1 < ipAddrs.size()) {
                    if (ntsHostIpAddr.isEmpty()) {
                        // Not specified in notes.ini and we found multiple addresses
                        List<String> msgs = new ArrayList<>();
                        msgs.add("Multiple host addresses were found:");
                        for (String ipAddr : ipAddrs.keySet()) {
                            msgs.add("   " + ipAddr + Configuration.NEWLINE);
                        }
                        msgs.add("Traveler server will use " + firstIPAddr
                                + " which may not be the correct address for your environment.");
                        msgs.add("Please configure " + name()
                                + " in notes.ini to specify the correct host address to use.");

                        for (String msg : msgs) {
                            if (Configuration.isInstallLotusLive()) {
                                if (isHA) {
                                    if (XLog.isLoggable(XLog.WARNING)) {
                                        XLog.zIMPLwarning("com.pelrara.sync.util", "Configuration", "checkValidity",
                                                1668, 0, msg);
                                    }
                                } else if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.util", "Configuration", "checkValidity", 1672, 0,
                                            msg);
                                }
                            } else {
                                if (isHA) {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "checkValidity",
                                                1677, 0, msg);
                                    }
                                } else if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.util", "Configuration", "checkValidity", 1681,
                                            0, msg);
                                }
                            }
                        }

                        setValueFromString(Source.RUNTIME, firstIPAddr, false);
                    } else {
                        // Check notes.ini setting against the found addresses.
                        boolean selectedFound = false;
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "Configuration", "checkValidity", 1691, 0,
                                    "Multiple host addresses were found:");
                        }

                        for (String ipAddr : ipAddrs.keySet()) {
                            if (ntsHostIpAddr.equals(ipAddr)) {
                                selectedFound = true;
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.util", "Configuration", "checkValidity", 1697, 0,
                                            "   " + ipAddr + " (Selected)" + Configuration.NEWLINE);
                                }
                            } else if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.util", "Configuration", "checkValidity", 1701, 0,
                                        "   " + ipAddr + Configuration.NEWLINE);
                            }
                        }

                        if (!selectedFound) {
                            throw new ComponentNotStartedException(
                                    "Invalid address specified in notes.ini, " + name() + "=" + ntsHostIpAddr, true);
                        }

                        Boolean isUpAndReachable = ipAddrs.get(ntsHostIpAddr);
                        if ((null != isUpAndReachable) && !isUpAndReachable) {
                            emitUpAndReachableWarning = true;
                        }
                    }
                } else {
                    // No usable address was found.
                    if (isHA) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "checkValidity", 1725, 0,
                                    "No host address was found and Traveler server is configured for HA mode.");
                        }

                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "checkValidity", 1726, 0,
                                    "Ensure that a valid non-loopback network interface is available and optionally configure "
                                            + name()
                                            + " in notes.ini to specify the correct host address for Traveler server to use.");
                        }

                        throw new ComponentNotStartedException(
                                "No host address was found.", true);
                    } else {
                        // Stand-alone mode
                        setValueFromString(Source.RUNTIME, "localhost", false);
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "Configuration", "checkValidity", 1734, 0,
                                    "No host address was found for stand-alone mode.  Using localhost.");
                        }
                    }
                }

                if (emitUpAndReachableWarning) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.util", "Configuration", "checkValidity", 1739, 0,
                                "Address specified in notes.ini, " + name() + "=" + ntsHostIpAddr
                                        + " is valid but is not reported as up and reachable.");
                    }

                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.util", "Configuration", "checkValidity", 1741, 0,
                                "Traveler will be allowed to start using this IP address, but you should verify network connectivity to the Notes Traveler server.");
                    }
                }
            }
        }
    },
    NTS_HTTP_HEADERS_MAX_LENGTH(Integer.valueOf(4096)),
    NTS_HTTP_HEADERS_RESPONSE_STRICT_TRANSPORT_SECURITY("") {
        @Override
        public Object getDefaultValue() {
            return (isInstallLotusLive() ? "max-age=31536000; includeSubDomains; preload" : "");
        }
    },
    NTS_HTTP_HEADERS_RESPONSE_X_IBM_TRAVELER_HOST("LID"),
    NTS_HTTP_HEADERS_RESPONSE_X_IBM_TRAVELER_HTTP_TIME(Boolean.valueOf(true)),
    NTS_HTTP_REFERER_ALLOWED_REGEX(".*") {
        @Override
        public Object getDefaultValue() {
            Set<String> setHosts = new HashSet<>();
            if (Configuration.isInstallLotusLive()) {
                setHosts.add("(cloudsvc.*\\.example)");
                setHosts.add("(hostedmail.*\\.example)");
            }
            // External URL: Use the last 2 parts of the host name
            String externalURL = NTS_EXTERNAL_URL.getString();
            if ((null != externalURL) && !externalURL.isEmpty()) {
                try {
                    URL url = new URL(externalURL);
                    String host = url.getHost();
                    if ((null != host) && !host.isEmpty()) {
                        int indexDot = host.lastIndexOf('.');
                        if (-1 != indexDot) {
                            int indexDot2 = host.lastIndexOf('.', indexDot - 1);
                            if (-1 != indexDot2) {
                                setHosts.add("(" + StringUtil.literalizeRegEx(host.substring(indexDot2 + 1)) + ")");
                            } else {
                                setHosts.add("(" + StringUtil.literalizeRegEx(host) + ")");
                            }
                        }
                    }
                }
                // Catch malformed URL
                catch (MalformedURLException e) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.util", "Configuration", "getDefaultValue", 1812, 0,
                                Configuration.NTS_EXTERNAL_URL.getNotesIniName()
                                        + " is invalid, so all HTTP Referer values will be allowed.",
                                e);
                    }
                }
            }

            // Server Name: Use the last 2 parts of the host name
            String fullHostname = DominoConfig.getFullHostname();
            if ((null != fullHostname) && !fullHostname.isEmpty()) {
                int indexDot = fullHostname.lastIndexOf('.');
                if (-1 != indexDot) {
                    int indexDot2 = fullHostname.lastIndexOf('.', indexDot - 1);
                    if (-1 != indexDot2) {
                        setHosts.add("(" + StringUtil.literalizeRegEx(fullHostname.substring(indexDot2 + 1)) + ")");
                    } else {
                        setHosts.add("(" + StringUtil.literalizeRegEx(fullHostname) + ")");
                    }
                }
            }

            // IP Address.
            String ipAddr = NTS_HOST_IP_ADDR.getString();
            if ((null != ipAddr) && !ipAddr.isEmpty()) {
                setHosts.add("(" + StringUtil.literalizeRegEx(ipAddr) + ")");
            }

            // Assemble the regular expression.
            if (setHosts.isEmpty()) {
                return ".*";
            }

            StringBuilder sb = new StringBuilder(256);
            sb.append(".*(");
            for (String host : setHosts) {
                sb.append(host);
                sb.append('|');
            }
            sb.setLength(sb.length() - 1);
            sb.append(").*");
            return sb.toString();
        }
    },

    NTS_HTTP_TASK_MANAGER_INTERVAL_LOADED(Integer.valueOf(60)),
    NTS_HTTP_TASK_MANAGER_INTERVAL_NOT_LOADED(Integer.valueOf(1)),
    NTS_HTTP_TASK_MANAGER_INTERVAL_REISSUE(Integer.valueOf(60)),

    NTS_IBM_IOS_LOCAL_CONTACTS_SYNC(Boolean.valueOf(false)),

    NTS_IDENTITY_VALIDATION_USER(Boolean.valueOf(false)),
    NTS_IDVAULT_FIRST(Boolean.valueOf(true)),
    NTS_IGNORE_TIMEZONE_ERROR(Boolean.valueOf(false)),
    NTS_IMSMO_ADDRESS_LOOKUP_ENABLED(Boolean.valueOf(true)),
    NTS_IMSMO_ALLOW_ALARMS_TO_SPLIT(Boolean.valueOf(true)),
    NTS_IMSMO_ALLOW_DELEGATION_ENABLED(Boolean.valueOf(true)),
    NTS_IMSMO_AUTO_LOGIN_ENABLED(Boolean.valueOf(false)),
    NTS_IMSMO_DATA_ACCUMULATION_ENABLED(Boolean.valueOf(true)),
    NTS_IMSMO_SEND_ALL_REST_ENABLED(Boolean.valueOf(false)),
    NTS_IMSMO_SEND_ENCRYPTED_REST_ENABLED(Boolean.valueOf(false)),
    NTS_IMSMO_SYNCML_MESSAGE_ID_SET_PUSH_FLAGS("50"),
    NTS_IMSMO_VERSE_SEARCH_ENABLED(Boolean.valueOf(false)),
    NTS_IMSMO_X_ALT_DESC(Boolean.valueOf(true)),
    NTS_INSTALL_INSTANCE(""),
    NTS_INTERNAL_BATCH_UPDATES(Boolean.valueOf(false)),
    NTS_INTERNAL_CAFDB_GETS_TYPE_AND_FOLDER_FROM_SYNC_OBJ(Boolean.valueOf(false)),
    NTS_INTERNAL_CAFDB_PUTUPDATES_ONLY_CHANGED_FIELDS(Boolean.valueOf(false)),
    NTS_INTERNAL_CLEAR_BUSY_ON_RETRIEVE(Boolean.valueOf(true)),

    NTS_INTERNAL_DATE_MAX(Integer.valueOf(2067)),
    NTS_INTERNAL_DATE_MIN(Integer.valueOf(1901)),
    NTS_INTERNAL_DEFRAG_DB_ON_STARTUP(Source.ENVIRONMENT, "NTS.defrag", null, Boolean.valueOf(false)),
    NTS_INTERNAL_DERBY_PAGESIZE_CHANGE_ON_STARTUP(Source.ENVIRONMENT, "NTS.psChange", null, Boolean.valueOf(false)),
    NTS_INTERNAL_HTTPACTIONMGR_BATCH_LIMIT(Integer.valueOf(15)),
    NTS_INTERNAL_LOG_QUEUED_RECORDS_PRIOR_TO_XLOG_INIT(Source.ENVIRONMENT, "NTS.logQueued", null, Boolean.valueOf(false)),

    NTS_INTERNAL_MAXIMUM_RECUR_LIMIT(Integer.valueOf(250)),
    NTS_INTERNAL_MERGE_EVENTS(Boolean.valueOf(true)),
    NTS_INTERNAL_QLOCK_CONTENTION_TIMEOUT(Integer.valueOf(3)),
    NTS_INTERNAL_RETRY_BATCH(Boolean.valueOf(false)),
    NTS_INTERNAL_YEARLY_RECUR_LIMIT(Integer.valueOf(100)),
    NTS_INTERSERVER_COMMUNICATION_RETRY_COUNT(Integer.valueOf(1)),
    NTS_INTERSERVER_COMMUNICATION_TIMEOUT(Integer.valueOf(5)),
    NTS_INVITEE_STATUS_ENABLED(Boolean.valueOf(true)),
    NTS_INVITEE_STATUS_DELAY_SECONDS(Integer.valueOf(5 * 60)),
    NTS_INVITEE_STATUS_PURGE_INTERVAL_HOURS(Integer.valueOf(24)),
    NTS_INVITEE_STATUS_PURGE_BUFFER_DAYS(Integer.valueOf(30)),

    NTS_IOS_CALENDAR_07(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !"8.5.3".equals(Version.getExpectedDominoVersion())
                    && !Configuration.isOutlookOnlyServer();
        }
    },
    NTS_IOS_CALENDAR_INITIAL_GHOST(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !"8.5.3".equals(Version.getExpectedDominoVersion())
                    && !Configuration.isOutlookOnlyServer();
        }
    },
    NTS_IOS_CALENDAR_07_REMOVE(Boolean.valueOf(false)),

    NTS_JAVA_MEMORY_MONITOR_INTERVAL(Integer.valueOf(60)),
    NTS_KEEP_FOLDER_IDS_ON_RESET(Boolean.valueOf(false)),

    // load balancing configuration - AI, Request
    NTS_LOAD_BALANCING_ALGORITHM(LoadBalancingAlgorithm.AI) {
        @Override
        public Object getDefaultValue() {
            if (Configuration.isSaasMailServer()) {
                return LoadBalancingAlgorithm.REQUEST;
            } else {
                return LoadBalancingAlgorithm.AI;
            }
        }
    },
    NTS_LOAD_BALANCING_AWAIT_CONFIRMATION(Boolean.valueOf(true)),
    NTS_LOAD_BALANCING_DB_CHECK(Boolean.valueOf(false)),
    NTS_LOAD_BALANCING_SUPPORT_NOT_ME(Boolean.valueOf(false)),

    NTS_LOG_ADD_AUDIT_HANDLER(Boolean.valueOf(false)),
    NTS_LOG_COLLECT_DATE_RANGE(Integer.valueOf(14)),
    NTS_LOG_COLLECT_ON_STARTUP(Boolean.valueOf(false)),
    NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP(Boolean.valueOf(false)),
    NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_PREFIX("AUTOPMR"),
    NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_INTERVAL(Integer.valueOf(22)),
    NTS_LOG_FILE_NAME_MAX_LENGTH(Integer.valueOf(128)),
    NTS_LOG_FINEST_INCLUDES_XML(Boolean.valueOf(true)),
    NTS_LOG_FORCE_DEFAULTS_HANDLERS(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_LOG_FORCE_DEFAULTS_SHIFTDATEDIGITS(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_LOG_GLOBAL_MAXAGE(Integer.valueOf(90)),
    NTS_LOG_HTTP_HEADER_VALUE_MAX_LENGTH(Integer.valueOf(30)),

    NTS_LOG_NEW_RELIC_INSIGHTS_HANDLER_GATEKEEPER_CHECK_INTERVAL(Integer.valueOf(60)),
    NTS_LOG_PRIVACY(
            Source.SERVER_DOC_LIST_AS_DELIMITED_STRING,
            "tsTrcPriv",
            null,
            "2;4;8;16"),

    NTS_LOG_ROOT_DIR("$SERVER_DIAGNOSTIC_HOME$/traveler/logs/") {
        @Override
        public Object getValue() {
            // A system property can override the logs directory.
            String value = null;
            String sysLogDir = System.getProperty("TRAVELER_JUNIT_LOG_DIR");
            if ((null != sysLogDir) && !sysLogDir.isEmpty()) {
                value = sysLogDir;
            } else {
                value = NTS_LOG_ROOT_DIR.isDefaultValue()
                        ? (String) NTS_LOG_ROOT_DIR.getDefaultValue()
                        : (String) NTS_LOG_ROOT_DIR.currentValue;
            }
            // Expand the placeholders to the actual data and diagnostic paths.
            value = value.replace("$SERVER_DATA_HOME$", NTS_DIR_DOMINO_DATA.getString());
            value = value.replace("$SERVER_DIAGNOSTIC_HOME$", NTS_DIR_DOMINO_DIAGNOSTICS.getString());

            value = value.replace('\\', '/');
            if (!value.endsWith("/")) {
                StringBuilder sb = new StringBuilder(value);
                sb.append('/');
                value = sb.toString();
            }
            return value;
        }

        @Override
        boolean setValue(Source updateSource, Object newValue, boolean persist) {
            try {
                if (newValue instanceof String) {
                    String modifiedNewValue = ((String) newValue).replace('\\', '/');
                    if (!".".equals(NTS_DIR_DOMINO_DATA.getString())) {
                        modifiedNewValue = modifiedNewValue
                                .replace(NTS_DIR_DOMINO_DATA.getString(), "$SERVER_DATA_HOME$");
                        modifiedNewValue = modifiedNewValue.replace(NTS_DIR_DOMINO_DIAGNOSTICS.getString(),
                                "$SERVER_DIAGNOSTIC_HOME$");
                    }

                    if (!modifiedNewValue.endsWith("/")) {
                        StringBuilder sb = new StringBuilder(modifiedNewValue);
                        sb.append('/');
                        modifiedNewValue = sb.toString();
                    }
                    return super.setValue(updateSource, modifiedNewValue, persist);
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(
                            "com.pelrara.sync.util", "Configuration", "setValue", 2033, 0,
                            MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", newValue,
                                    newValue.getClass().getSimpleName(), updateSource,
                                    name(), getValueClass().getSimpleName(), name(), getValueAsString()));
                }
            }

            return super.setValue(updateSource, newValue, persist);
        }
    },
    NTS_LOG_SUMMARY_MAX_COUNT(Integer.valueOf(5)),
    NTS_LOG_USER_EXPIRATION(Integer.valueOf(14)),
    NTS_LOGIN_NAME_HASH_BYTES_ENCODING("UTF-8"),
    NTS_LOGIN_NAME_RENAME_CHECK_CASE_INSENSITIVE(Boolean.valueOf(true)),

    // Enables delivery confirmation
    NTS_MAIL_DELIVERY_CONFIRMATION(Boolean.valueOf(false)),
    NTS_MAIL_DELIVERY_CONFIRMATION_SENDERS(""),
    NTS_MAIL_FILE_PATH_SECONDARY_REGEX_EXT(Source.EXT_VALUE, "/s/"),
    NTS_MAIL_SERVERS_ADDITIONAL_REPLICAS_EXT(Source.EXT_VALUE, ""),
    NTS_MAIL_SERVERS_ALGORITHM(MailServersAlgorithm.PRIMARY) {
        @Override
        public Object getDefaultValue() {
            if (Configuration.isSaasMailServer() || Configuration.isOutlookOnlyServer()) {
                return MailServersAlgorithm.LOCALONLY;
            } else {
                return MailServersAlgorithm.PRIMARY;
            }
        }
    },
    NTS_MAIL_SERVERS_CACHE_OUTDATE_MIN(Long.valueOf(4L * 60)), // Minutes
    NTS_MAIL_SERVERS_REAP_DAYS(Integer.valueOf(10)),
    NTS_MAIL_SERVERS_RTT_DELTA(Integer.valueOf(50)),

    NTS_MAILER_DEVICE(Boolean.valueOf(true)),
    NTS_MAILER_SERVER(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_MAINTASK_QUIT_CHECK_THREADS(Boolean.valueOf(true)),
    NTS_MAINTASK_QUIT_DOMINO_DUMP_COMMANDS_EXT(Source.EXT_VALUE, new String[] {
        "Threads".toLowerCase(Locale.ENGLISH),
        "DbTransactions".toLowerCase(Locale.ENGLISH)
    }),
    NTS_MAINTASK_QUIT_TRAVELER_DUMP_COMMANDS_EXT(Source.EXT_VALUE, new String[] {
        "Threads".toLowerCase(Locale.ENGLISH),
        "DbTransactions".toLowerCase(Locale.ENGLISH),
        "nsdNoMemCheck".toLowerCase(Locale.ENGLISH)
    }),
    NTS_MAINTASK_QUIT_WAIT_TIME(Integer.valueOf(40)) {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return 60 * 14;
            } else {
                return 40;
            }
        }
    },
    NTS_MAINTASK_SHUTDOWN_WAIT_TIME(Integer.valueOf(5 * 60)),

    NTS_MAM_POLICY_AUTO_APPROVE(Boolean.valueOf(true)),
    NTS_MAM_POLICY_SUPPORTED(Boolean.valueOf(true)),

    NTS_MAX_GUID_CACHE(Integer.valueOf(5000)),

    NTS_MDM_API_BROADCAST_TIMEOUT(Integer.valueOf(10)),
    NTS_MDM_API_INDIVIDUAL_SERVER_REQUESTS_TIMEOUT(Integer.valueOf(30)),
    NTS_MDM_API_MAX_RECORDS(Integer.valueOf(25000)),
    NTS_MDM_API_MEM_PER_RECORD(Integer.valueOf(7500)),

    NTS_MDM_API_MOCK_RESPONDER_FILE(""),
    NTS_MDM_API_PM(Integer.valueOf(500)),
    NTS_MDM_API_PROXY_PM(Integer.valueOf(500)),
    NTS_MDM_API_SEARCH_TIMEOFFSET(Integer.valueOf(2 * 60 * 1000)), // Offset in ms

    NTS_MEETING_RESPONSE_WAIT(Integer.valueOf(15 * 60 * 1000)), // ms

    NTS_MIGRATE_EXTERNAL_URL(Boolean.valueOf(false)),
    NTS_MIGRATION_FAIL_THRESHOLD(Integer.valueOf(0)),
    NTS_MIGRATION_FINISHED(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_MIGRATION_PREVENT_DEFRAG(Boolean.valueOf(false)),
    NTS_MIME_CID_STRING("src=\"cid:"),
    // Enables charset checking
    NTS_MIME_ENABLE_CHARSET_CHECKING(Boolean.valueOf(true)),
    NTS_MIME_ENSURE_PLAIN_TEXT(Boolean.valueOf(true)),
    NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_CAL_EXT(
            Source.EXT_VALUE, "br,p,pre,div"),
    NTS_MIME_ENSURE_PLAIN_TEXT_HTML_TAGS_PERMITTED_EMAIL_EXT(Source.EXT_VALUE, "br,pre,div") {
        @Override
        public Object getDefaultValue() {
            if (isInstallLotusLive()) {
                return "br,p,pre,div";
            }

            return "br,pre,div";
        }
    },
    NTS_MIME_FORCE_B64(Boolean.valueOf(false)),
    NTS_MIME_NATIVE_FREE_ATTACHMENT(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            // Don't free attachments on Notes Live
            return !isInstallLotusLive();
        }
    },
    NTS_MIME_NATIVE_PROCESSING(Boolean.valueOf(true)),
    NTS_MIME_STREAM_CHUNK_SIZE(Integer.valueOf(64 * 1024)),
    NTS_MIME_STREAM_DEVICE_TYPES(new int[] {420, 425, 430, 435, 440, 445, 450, 455, 460, 465, 470, 472, 474, 476, 478,
            480, 1700, 700, 1600, 1800, 1900, 2000}),
    NTS_MIME_STREAM_FROM_DEVICE(Boolean.valueOf(false)),
    NTS_MIME_STREAM_TO_DEVICE(Boolean.valueOf(false)),

    NTS_MIN_OUTLOOK_VERSION(Integer.valueOf(14040)),
    NTS_SKIP_OUTDATED_MEETINGS_TO_OUTLOOK(Boolean.valueOf(true)),
    NTS_MOVE_EXCLUDE_LIST(""),
    NTS_MOVE_USER_N_FAILURE_TOLERANCE(Integer.valueOf(5)),
    NTS_MOVE_PENDING_TIME(Integer.valueOf(5)),
    NTS_MOVE_UID_RETRY_LIMIT(Integer.valueOf(5)),

    NTS_MUTETHREAD_SUPPORT(Boolean.valueOf(false)),
    NTS_NATIVE_CONVERT_LIMIT_ENABLE(Boolean.valueOf(false)),
    NTS_NATIVE_CONVERT_LIMIT(Integer.valueOf(5)),
    NTS_NATIVE_CONVERT_DOCSIZE_LIMIT_ENABLE(Boolean.valueOf(false)),
    NTS_NATIVE_CONVERT_DOCSIZE_LIMIT(Integer.valueOf(4)),
    NTS_NATIVE_CONVERT_DOCSIZE_THRESHOLD(Integer.valueOf(1000)),
    NTS_NATIVE_CONVERT_LOG_TIMETAKEN(Integer.valueOf(50000)),
    NTS_NATIVE_CONVERT_DOCSIZE_TYPE(ConvertDocSizeType.ALL),
    NTS_NATIVE_MAILBOX_OPEN(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },

    NTS_NAME_LOOKUP_EMAILADDRESSITEMS("InternetAddress"),
    NTS_NAME_LOOKUP_FLAGS(Integer.valueOf(0x28)),

    NTS_NAME_LOOKUP_ITEMS_EXT(
            Source.EXT_VALUE,
            "LastName,FirstName,MiddleInitial,ListName,FullName,MailDomain,InternetAddress,"
            + "$$NoteID,Type,Title,Suffix,"
            + "OfficeStreetAddress,OfficeCity,OfficeState,OfficeZIP,OfficeCountry,"
            + "StreetAddress,City,State,Zip,Country,"
            + "JobTitle,CompanyName,Department,"
            + "CellPhoneNumber,PhoneNumber,OfficePhoneNumber,"
            + "WebSite"),
    NTS_NAME_LOOKUP_MAX_RECORDS(Integer.valueOf(120)),
    NTS_NAME_LOOKUP_MIN_LENGTH(Integer.valueOf(3)),
    NTS_NAME_LOOKUP_NAMESPACE("($Users),($MailGroups),Mail-In Databases"),
    NTS_NAME_LOOKUP_UNIQUEITEMS("InternetAddress,$$NoteID"),
    NTS_NAME_LOOKUP_UNIQUE_KEY_CASE_SENSITIVE(Boolean.valueOf(true)),
    NTS_NEEDSACTION_SUPPORT(Boolean.valueOf(true)),
    NTS_NEW_INSTALL(Boolean.valueOf(false)),
    NTS_NEWRELIC_VERSEMOBILE(Boolean.valueOf(false)),
    NTS_NOKIA_SECURITY("1"),
    NTS_NONCECACHE_EXPINTERVAL(Integer.valueOf(30)),
    NTS_NONCECACHE_LIFETIME(Integer.valueOf(5 * 60)),

    NTS_OOO_LOG_FORMAT_ERROR(Boolean.valueOf(true)),
    NTS_OOO_SUPPORT(Boolean.valueOf(true)),
    NTS_OOO_USE_MAIL_FILE(Boolean.valueOf(false)),
    NTS_ORGANIZATION_ID_MIGRATED(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            if (Configuration.isInstallLotusLive()) {
                return true;
            } else {
                return false;
            }
        }
    },

    // Comma separated list of Outbox mail servers
    NTS_OUTBOX_MAIL_SERVERS(""),

    NTS_OUTLOOK_ONLY(Boolean.valueOf(false)),

    NTS_PERFORM_SECURITY_CLEANUP(Boolean.valueOf(true)),

    NTS_PMRUPLOAD_ENABLED(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_PMRUPLOAD_HOST("203.0.113.10"),
    NTS_PMRUPLOAD_PASSWORD(Source.TRAVELER_DB, "PLACEHOLDER_PASSWORD"),
    NTS_PMRUPLOAD_PATH("/tohcl/fa"),
    NTS_PMRUPLOAD_PORT(Integer.valueOf(22)),
    NTS_PMRUPLOAD_PROTOCOL("SFTP"),
    NTS_PMRUPLOAD_SEPARATOR_TICKET_FILENAME("."),
    NTS_PMRUPLOAD_USER(Source.TRAVELER_DB, "anonymous"),
    NTS_PMRUPLOAD_VALIDATION(Boolean.valueOf(true)),
    NTS_PMRUPLOAD_VALIDATION_REGEX_EXT(Source.EXT_VALUE, "(^[C][S][0-9]{7}$)"),
    NTS_PMRUPLOAD_DELETE_ON_SUCCESS(Boolean.valueOf(false)),
    NTS_PMRUPLOAD_LAST_UPLOAD_TIMESTAMP(Source.NOTES_INI, Long.valueOf(0L)),

    NTS_POLICY_DISABLE(Boolean.valueOf(false)),
    NTS_POLICY_POLL_INTERVAL(Integer.valueOf(12 * 60)), // In minutes (12 hours)

    NTS_PORT_PUSH_TCP(Source.SERVER_DOC_INT, "devPTCPP", null, Integer.valueOf(8642)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 0 : 8642;
        }
    },
    NTS_PORT_SERVLET(Source.SERVER_DOC_INT, "tsIPCPort2", null, Integer.valueOf(50126)),
    NTS_PORT_TRAVELER(Source.SERVER_DOC_INT, "tsIPCPort", null, Integer.valueOf(50125)),

    // UI preferences
    NTS_PREF_ALARM_TYPE(Integer.valueOf(1)),
    NTS_PREF_DATE_FORMAT("mdy"),
    NTS_PREF_LOCALE("en_US"),

    NTS_PRIMESYNC_CONSTRAINED_RETRY_TIME(Integer.valueOf(60)),
    NTS_PRIMESYNC_ENABLED(Boolean.valueOf(true)),
    NTS_PRIMESYNC_EVENT_NO_BODY(Boolean.valueOf(true)),
    NTS_PRIMESYNC_FIRST_SYNCS_APPS(
            PrimeSyncFirstSyncApplications.FOLDERS.name() + ","
                    + PrimeSyncFirstSyncApplications.MAIL_INSIDE_AIS.name() + ","
                    + PrimeSyncFirstSyncApplications.MAIL_OUTSIDE_AIS.name() + ","
                    + PrimeSyncFirstSyncApplications.CALENDAR_INSIDE_AIS.name() + ","
                    + PrimeSyncFirstSyncApplications.CALENDAR_OUTSIDE_AIS.name() + ","
                    + PrimeSyncFirstSyncApplications.CONTACTS.name() + ","
                    + PrimeSyncFirstSyncApplications.TODOS.name() + ","
                    + PrimeSyncFirstSyncApplications.JOURNAL.name()) {
        @Override
        public boolean setValue(Object newValue, boolean persist) {
            if ((null != newValue) && (newValue instanceof String)) {
                return setValueFromString(Source.RUNTIME, (String) newValue, persist);
            }
            return super.setValue(newValue, persist);
        }

        @Override
        boolean setValueFromString(Source updateSource, String stringValue, boolean persist) {
            boolean changed = false;
            if (null != stringValue) {
                final String[] applications = stringValue.trim().split(",");
                EnumSet<PrimeSyncFirstSyncApplications> validApplications = EnumSet.noneOf(PrimeSyncFirstSyncApplications.class);
                for (String application : applications) {
                    if (application.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        PrimeSyncFirstSyncApplications applicationValue = PrimeSyncFirstSyncApplications
                                .valueOf(application.toUpperCase(Locale.ENGLISH).trim());
                        validApplications.add(applicationValue);
                    } catch (IllegalArgumentException iae) {
                        StringBuilder sbChoices = new StringBuilder(128);
                        PrimeSyncFirstSyncApplications[] values = PrimeSyncFirstSyncApplications.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }

                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror(
                                    "com.pelrara.sync.util", "Configuration", "setValueFromString", 2361, 0,
                                    MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES",
                                            stringValue, stringValue.getClass()
                                                    .getSimpleName(),
                                            updateSource, name(), getValueClass()
                                                    .getSimpleName(),
                                            name(), getValueAsString(), sbChoices));
                        }
                        return false;
                    }
                }
                changed = super.setValue(updateSource, stringValue, persist);
            }
            return changed;
        }
    },
    // See PrimeSyncFirstSyncApplications
    NTS_PRIMESYNC_FIRST_SYNCS_ENABLED(Boolean.valueOf(false)),
    NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT(Integer.valueOf(5)),
    NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT(Integer.valueOf(1)),
    NTS_PRIMESYNC_FIRST_SYNCS_MIN_AI_MAIL(Integer.valueOf(0)),
    NTS_PRIMESYNC_FIRST_SYNCS_MIN_AI_TRAVELER(Integer.valueOf(0)),
    NTS_PRIMESYNC_FIRST_SYNCS_RETRY(Long.valueOf(5L * 1000)), // milliseconds

    NTS_PRIMESYNC_IGNORE_UPDATE_WINDOW_MSEC(Integer.valueOf(15)),
    NTS_PRIMESYNC_MONITOR_TAKEOVER_SETBACK_ENABLED(Boolean.valueOf(false)),
    NTS_PRIMESYNC_MONITOR_TAKEOVER_SETBACK_TIME(Long.valueOf(60L * 60 * 1000)), // 1 hour
    NTS_PRIMESYNC_RETRY(Long.valueOf(10L * 60 * 1000)), // 10 minutes
    NTS_PRIMESYNC_SESSION_EXPIRATION(Integer.valueOf(45 * 60)), // 45 minutes
    NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS(Integer.valueOf(30)),
    NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_ENABLED(Boolean.valueOf(false)),
    NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS(Integer.valueOf(30)),
    NTS_PRIMESYNC_TIME_LIMITS_MAIL_ENABLED(Boolean.valueOf(false)),
    NTS_PRIMESYNC_USE_ID_TABLES_FOR_MAIL(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_PRIMESYNC_USE_VIEWS(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },
    NTS_PRIMESYNC_VERIFY_FOLDER(Boolean.valueOf(true)),

    NTS_PROFILENOTEIDCACHE_ENABLED(Boolean.valueOf(true)),
    NTS_PROFILENOTEIDCACHE_EXPINTERVAL(Integer.valueOf(30 * 60)),
    NTS_PROFILENOTEIDCACHE_LIFETIME(Integer.valueOf(240 * 60)),

    NTS_PROFILE_FIXUP_ENABLED(Boolean.valueOf(true)),
    NTS_PROFILE_FIXUP_TIMEOUT(Long.valueOf(30000L)), // ms

    // Insight Reporting
    NTS_PUBLISH_INSIGHT(Boolean.valueOf(false)),

    // Push Alerts Settings
    NTS_PUSH_ALERTS_ALLOW_ABSTRACT(Boolean.valueOf(false)),
    NTS_PUSH_ALERTS_ALLOW_SENDER(Boolean.valueOf(true)),
    NTS_PUSH_ALERTS_ALLOW_SUMMARY(Boolean.valueOf(false)),
    NTS_PUSH_ALERTS_BOXER_APP_ID(""),
    NTS_PUSH_ALERTS_BOXER_HEADER_NAME_APP_API_KEY(""),
    NTS_PUSH_ALERTS_BOXER_HEADER_VALUE_APP_API_KEY(""),
    NTS_PUSH_ALERTS_BOXER_URL(""),
    NTS_PUSH_ALERTS_MUTABLE_CONTENT(Boolean.valueOf(false)),
    NTS_PUSH_ALERTS_PRIMESYNC(Boolean.valueOf(true)),
    NTS_PUSH_ALERTS_PRIMESYNC_DELAY(Integer.valueOf(0)),
    NTS_PUSH_ALERTS_THREAD_IDENTIFIER(Boolean.valueOf(true)),
    NTS_PUSH_ALERTS_TRUNCATION_APNS_BODY(Integer.valueOf(3996)),
    NTS_PUSH_ALERTS_TRUNCATION_FCM(Integer.valueOf(4 * 1024)),
    NTS_PUSH_ALERTS_VERSION_MAX(Integer.valueOf(2)),

    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER("api.development.push.apple.com"),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER("api.development.push.apple.com"),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER("api.development.push.apple.com"),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_SERVER(""),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE(""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE_PASSWORD(""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_SERVER(""),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE(""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE_PASSWORD(""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_MAAS360_PRODUCTION_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_SERVER(""),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_USER(Source.TRAVELER_DB, ""),
    // Third-party push notifications
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE(""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD(""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_SERVER(""),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE(""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD(""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_BUNDLEID_OVERRIDE(""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER("api.push.apple.com"),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER_CONNECTIONS(Integer.valueOf(15)),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_SERVER_PORT(Integer.valueOf(443)),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_CONNECTION_TIMEOUT(Integer.valueOf(30000)),
    // Verify hostname
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_HOSTNAME_VERIFICATION(Boolean.valueOf(true)),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_SERVER(""),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_TYPE("HTTP"),
    NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_CHANGEDDB_MINIMUM_BUILDNUMBER(Integer.valueOf(323)),

    NTS_PUSH_CLEANUP_TIMEOUT(Source.SERVER_DOC_INT, "tsPcleanup", "NTS_User_Cleanup_Timeout", Integer.valueOf(30)),

    NTS_PUSH_ENABLE_ALERTS_BOXER(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isOutlookOnlyServer();
        }
    },
    NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive() && !isOutlookOnlyServer();
        }
    },
    NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isOutlookOnlyServer();
        }
    },
    NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION(Boolean.valueOf(false)),
    // Third-party push notifications
    NTS_PUSH_ENABLE_APNS_THIRD_PARTY_DEVELOPMENT(Boolean.valueOf(false)),
    NTS_PUSH_ENABLE_APNS_THIRD_PARTY_PRODUCTION(Boolean.valueOf(false)),

    NTS_PUSH_ENABLE_FCM(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            // Disabled for Outlook-only servers and for the listed Domino versions
            return !isOutlookOnlyServer() &&
            !("8.5.3".equals(Version.getExpectedDominoVersion())
                    || "9.0.1".equals(Version.getExpectedDominoVersion())
                    || "10.0.0".equals(Version.getExpectedDominoVersion())
                    || "10.0.1".equals(Version.getExpectedDominoVersion()));
        }
    },
    NTS_PUSH_ENABLE_HTTP(Boolean.valueOf(true)),
    NTS_PUSH_ENABLE_SMS(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isOutlookOnlyServer();
        }
    },
    NTS_PUSH_ENABLE_TCP(Boolean.valueOf(false)),

    // FCM Connection settings
    NTS_PUSH_FCM_CONNECT_TIMEOUT(Integer.valueOf(10000 * 10)),
    NTS_PUSH_FCM_CONNECTION_REQUEST_TIMEOUT(Integer.valueOf(30000 * 10)),
    NTS_PUSH_FCM_MAX_CONNECTIONS(Integer.valueOf(20)),
    NTS_PUSH_FCM_MAX_RETRIES(Integer.valueOf(3)),
    NTS_PUSH_FCM_PROXY_AUTHENTICATION_SCHEME("Basic"),
    NTS_PUSH_FCM_PROXY_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_PUSH_FCM_PROXY_PORT(Integer.valueOf(0)),
    NTS_PUSH_FCM_PROXY_SERVER(""),
    NTS_PUSH_FCM_PROXY_TYPE("HTTP"),
    NTS_PUSH_FCM_PROXY_USER(Source.TRAVELER_DB, ""),
    NTS_PUSH_FCM_SERVER_URL("https://fcm.googleapis.com/v1/projects/YOUR_FCM_PROJECT_ID/messages:send"),
    NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE(""),
    NTS_PUSH_FCM_SOCKET_TIMEOUT(Integer.valueOf(30000 * 10)),

    // Dynamic and fixed heartbeat configurations
    NTS_PUSH_HB_ALGORITHM(Source.SERVER_DOC_STRING_AS_INT, "tsPHBeatAlg", null, Integer.valueOf(2)),
    NTS_PUSH_HB_DYNAMIC_INIT(Source.SERVER_DOC_INT, "tsPHBInitial", null, Integer.valueOf(30)),
    NTS_PUSH_HB_DYNAMIC_MAX(Source.SERVER_DOC_INT, "tsPHBAmax", null, Integer.valueOf(15 * 60)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 30 * 60 : 15 * 60;
        }
    },
    NTS_PUSH_HB_DYNAMIC_MIN(Source.SERVER_DOC_INT, "tsPHBAmim", null, Integer.valueOf(30)),
    NTS_PUSH_HB_DYNAMIC_RETRY(Source.SERVER_DOC_INT, "tsPHBAretry", null, Integer.valueOf(30)),
    NTS_PUSH_HB_FIXED_INTERVAL(Source.SERVER_DOC_INT, "tsPHBFixed", "NTS_HeartBeat_Fixed", Integer.valueOf(55)),
    NTS_PUSH_LOGINENSUREUPTODATETIMEOUT(Integer.valueOf(30)),
    NTS_PUSH_MONITOR_DB_FILE_PATH_CASE_SENSITIVE(Boolean.valueOf(true)),
    NTS_PUSH_MONITOR_ENABLE_RETRY_TIME(Long.valueOf(30L)),
    NTS_PUSH_MONITOR_ENQUEUE_DELAY_MAX_TIME(Long.valueOf(10L * 1000)),
    NTS_PUSH_MONITOR_INTERVAL(Source.SERVER_DOC_INT, "tsPollTime", "NTS_Monitor_Interval",
            Integer.valueOf(3)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 20 : 3;
        }
    },
    NTS_PUSH_MONITOR_INTERVAL_UNIT_MS(Long.valueOf(1000L)),
    NTS_PUSH_MONITOR_PRIMARY_SERVER_RETRY_TIME(Long.valueOf(60L * 60)),
    NTS_PUSH_MONITOR_SEARCH_LOCAL_DBS(Boolean.valueOf(false)),
    NTS_PUSH_MONITOR_SERVER_RETRY_TIME_INTERVAL(Long.valueOf(15L * 60)),

    NTS_PUSH_OFFLINE_TIMEOUT(Source.SERVER_DOC_INT, "tsPofflinehr", "NTS_Device_Offline_Timeout",
            Integer.valueOf(24)) {
        @Override
        public Object getDefaultValue() {
            return isOutlookOnlyServer() ? (24 * 4) : (24);
        }
    },
    NTS_PUSH_PRIMESYNCMAXIMUMDELAY(Integer.valueOf(1440)),
    NTS_PUSH_PROTOCOL_VERSION_MAX(Short.valueOf((short) 2)),

    NTS_PUSH_READ_CHANGES_IMMEDIATELY(Boolean.valueOf(true)),

    NTS_PUSH_REAPINTERVAL(Integer.valueOf(300)),
    NTS_PUSH_START_ONLINE(Boolean.valueOf(false)),
    NTS_PUSH_START_LOCKED_OFFLINE(Boolean.valueOf(true)),

    NTS_PUSH_SUPPORTS_JOURNAL_DEVICE_TYPES(new int[] {100, 200}),
    NTS_PUSH_SUPPORTS_TASKS_DEVICE_TYPES(new int[] {100, 200, 400, 700, 1000, 1600}),

    NTS_PUSH_THREAD_WAIT(Integer.valueOf(60)),
    NTS_PUSH_VERIFY_SERVER_INTERVAL_MIN(Long.valueOf(5L)),

    NTS_READ_PLAINTEXT_BODY_FOR_DISALLOWED_TYPES(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_REMAP_REPEAT_EVENT_UNIDS(Boolean.valueOf(false)),

    NTS_REPAIR_MEETING(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },

    NTS_REAPER_DELAY_INTERVAL(Integer.valueOf(2000)),

    NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX("(\\.zip$)|(\\.jpg$)|(\\.bmp$)|(\\.gif$)|(\\.tif$)|"
            + "(\\.tiff$)|(\\.png$)|(\\.txt$)|(\\.log$)"),
    NTS_REQUEST_TIMES_EXPINTERVAL(Integer.valueOf(4 * 60)),
    NTS_REQUEST_TIMES_LIFETIME(Integer.valueOf(24 * 60)),

    NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX(""),

    NTS_REST_API_THREAD_POOL_SIZE_MIN(Integer.valueOf(0)),
    NTS_REST_API_THREAD_POOL_SIZE_MULTIPLIER(Integer.valueOf(3)),
    NTS_REST_API_THREAD_POOL_IDLE_TIMEOUT(Long.valueOf(5L)),
    NTS_REST_API_REQUEST_TIMEOUT(Long.valueOf(60L)),
    NTS_REST_API_SCN_PARTIAL_REQUEST_ENABLED(Boolean.valueOf(false)),

    NTS_RETURN_RECEIPT_SAVE(Boolean.valueOf(false)),
    NTS_RETURN_RECEIPT_SEND(Boolean.valueOf(true)),
    NTS_ROUTE_AI_ADD(Integer.valueOf(3)),

    NTS_ROUTE_AI_SUBTRACT(Integer.valueOf(3)),
    NTS_ROUTE_AUTO_DELETE(Boolean.valueOf(true)),
    NTS_ROUTE_BIND_HOLD_TIME(Long.valueOf(10L * 60 * 1000)) {
        @Override
        public Object getDefaultValue() {
            return isSaasMailServer() || isLoadBalancingAlgorithmRequest() ? 0L : 10L * 60 * 1000;
        }
    },
    NTS_ROUTE_CHECK_LOCAL_SERVER_CAPABILITIES(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !isInstallLotusLive();
        }
    },
    NTS_ROUTE_CHECKVERSIONS(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_ROUTE_CURRENT_BIAS(Integer.valueOf(20)),
    NTS_ROUTE_HADR_AVAILABLE(Boolean.valueOf(true)),
    NTS_ROUTE_LOCAL_BIAS(Integer.valueOf(10)),
    NTS_ROUTE_LOCAL_PREFER_BIAS(Integer.valueOf(50)),
    NTS_ROUTE_REJECT_IF_UNAVAILABLE(Boolean.valueOf(true)),
    NTS_ROUTE_UPGRADE_BIAS(Integer.valueOf(20)),

    NTS_SAAS_HONOR_TRASH_DELETE_SETTING(Boolean.valueOf(false)),
    NTS_SAAS_SITE_SERVERS_CLEANUP(Boolean.valueOf(true)),

    NTS_SAAS_MONITOR_USERID("QoS Probe"),

    NTS_SAAS_SERVERMAP_DEBUG(Boolean.valueOf(false)),

    NTS_SAAS_SERVERMAP_REFRESH_INTERVAL(Integer.valueOf(4 * 60)),

    NTS_SAMETIME_CHAT_SUPPORT(Boolean.valueOf(false)),
    NTS_SAMETIME_MEETINGS_SUPPORT(Boolean.valueOf(false)),

    NTS_SEARCH_TRY_COUNT(Integer.valueOf(1)),

    NTS_SEC_RECORDS_MIGRATION_NEEDED(Boolean.valueOf(false)),

    NTS_SENDMAIL_DUPLICATE_ACTION(SendMailDuplicateAction.DISCARD),

    NTS_SENDMAIL_ENCRYPTION(SendMailEncryption.notesonly) {
        @Override
        public String migrateValue(String value) {
            // Migrate true to "prefer S/MIME".
            return Boolean.parseBoolean(value) ? SendMailEncryption.prefersmime.name() : null;
        }
    },

    NTS_SENDMAIL_SAVE_OPTIONS("") {
        @Override
        public boolean setValue(Object newValue, boolean persist) {
            if ((null != newValue) && (newValue instanceof String)) {
                return setValueFromString(Source.RUNTIME, (String) newValue, persist);
            }
            return super.setValue(newValue, persist);
        }

        @Override
        boolean setValueFromString(Source updateSource, String stringValue, boolean persist) {
            boolean changed = false;
            if ((null != stringValue) && !stringValue.isEmpty()) {
                final String[] saveOptions = stringValue.trim().split(",");
                EnumSet<SendMailSaveOptions> validSaveOptions = EnumSet.noneOf(SendMailSaveOptions.class);
                for (String saveOption : saveOptions) {
                    try {
                        SendMailSaveOptions saveOptionValue = SendMailSaveOptions
                                .valueOf(saveOption.toLowerCase(Locale.ENGLISH).trim());
                        validSaveOptions.add(saveOptionValue);
                    } catch (IllegalArgumentException iae) {
                        StringBuilder sbChoices = new StringBuilder(128);
                        SendMailSaveOptions[] values = SendMailSaveOptions.values();
                        for (int j = 0; j < values.length; j++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[j]);
                        }

                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror(
                                    "com.pelrara.sync.util", "Configuration", "setValueFromString", 2882, 0,
                                    MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES",
                                            stringValue, stringValue.getClass().getSimpleName(),
                                            updateSource, name(), getValueClass().getSimpleName(), name(),
                                            getValueAsString(), sbChoices));
                        }
                        return false;
                    }
                }
                changed = super.setValue(updateSource, stringValue, persist);
            }
            return changed;
        }
    },
    NTS_SENDMAILCACHE_ENABLED(Boolean.valueOf(true)),
    NTS_SENDMAILCACHE_LIFETIME(Integer.valueOf(24 * 60)),
    NTS_SENDMAILCACHE_EXPINTERVAL(Integer.valueOf(4 * 60)),
    NTS_SENDMAILCACHE_DEFAULT_DELETE_WAIT(Integer.valueOf(2000)),
    NTS_SERVER_LANG(""),
    NTS_SERVER_PING_TIMEOUT(Integer.valueOf(10)),
    NTS_SERVER_SEND_TIMEOUT(Integer.valueOf(10)),
    NTS_SERVER_MONITOR_USERS_UPDATED_TIMEOUT(Integer.valueOf(120)), // 2 minutes
    NTS_SERVLET_ALLOW_CLIENT_INSTALL(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isOutlookOnlyServer();
        }
    },
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID_APP_STORE(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID_TRAVELER_SERVER(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_APPLE(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_APPLE_IBM(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_NOKIA(Boolean.valueOf(false)),
    NTS_SERVLET_ALLOW_CLIENT_INSTALL_WM(Boolean.valueOf(false)),
    NTS_SERVLET_ALLOW_DELETE_IDFILE(Boolean.valueOf(false)),
    NTS_SERVLET_ALLOW_DEVICE_NAMES(Boolean.valueOf(true)),
    NTS_SERVLET_ALLOW_MANAGE_NOTES_ID(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_SERVLET_ALLOW_REPORT_PROBLEM(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_SERVLET_ALLOW_USER_COMMANDS(Source.SERVER_DOC_INT_AS_BOOLEAN, "tsUserCMD", null, Boolean.valueOf(false)),
    NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY(Source.SERVER_DOC_INT_AS_BOOLEAN, "tsUserWipe", null, Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_SERVLET_ALLOW_USER_NAMES(Boolean.valueOf(true)),
    NTS_SERVLET_CHUNKS_PENDING_LIMIT(Integer.valueOf(200)) {
        @Override
        public Object getDefaultValue() {
            return (4 * NTS_SYNCML_SERVLET_SOCKETS.getInt());
        }
    },
    NTS_SERVLET_DEFAULT_SERVER_TIMEOUT(Integer.valueOf(50)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 20 : 50;
        }
    },
    NTS_SERVLET_GET_SERVER_LID_INTERVAL(Integer.valueOf(10)),
    NTS_SERVLET_HEADER_X_FRAME_OPTIONS("SAMEORIGIN"),
    NTS_SERVLET_NO_RESPONSE_MSG_INTERVAL(Integer.valueOf(20)),
    NTS_SERVLET_TIMEOUT_BUFFER(Integer.valueOf(5)),
    NTS_SERVLET_WEB_FOOTER_INCLUDES_SERVER_INFO(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_SET_EXTERNAL_URL(""),
    NTS_SITE_OVERRIDE(""),

    NTS_SFSR_SUPPORT(Boolean.valueOf(true)),
    NTS_SMIME_DEVICE_TYPES(new int[] {420, 425, 430, 435, 440, 445, 450, 455, 460, 465, 470, 472, 474, 476, 478, 480,
            1700, 700, 1600, 1800, 1900, 2000}),
    NTS_SMIME_SUPPORT(Boolean.valueOf(true)),
    NTS_SMIME_SYNCITEM_STREAM(Boolean.valueOf(false)),
    NTS_SMS_SENDER_ADDRESS(""),
    NTS_SOLR_SUPPORT(Boolean.valueOf(false)),

    NTS_SSL(Boolean.valueOf(false)),
    NTS_SSL_CLIENT_AUTH(Boolean.valueOf(true)),
    NTS_SSL_CONTEXT_PROTOCOL("TLS"),
    NTS_SSL_KEYSTORE(""),
    NTS_SSL_KEYSTORE_PASSWORD(Source.TRAVELER_DB, ""),
    NTS_SSL_KEY_ALIAS(""),
    NTS_SSL_TRUSTSTORE(""),
    NTS_SSL_TRUSTSTORE_PASSWORD(Source.TRAVELER_DB, ""),

    NTS_START_WITH_UNKNOWN_DB_SCHEMA(Boolean.valueOf(true)),
    NTS_STATS_CALCULATION_TIME(Integer.valueOf(60)),
    NTS_STATS_CANONICAL_NAME_COMPACT(Boolean.valueOf(false)),
    NTS_STATS_DISALLOWED_CHARACTERS_REGEX_EXT(
            Source.EXT_VALUE,
            // Allow A-Z, a-z, 0-9, #, =, /, ;, _, -, period and other unicode characters
            "[^A-Za-z0-9#=/;_\\-\\.\\xB7\\u00C0-\\u00D6"
            + "\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D"
            + "\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD"
            + "\\u0300-\\u036F\\u203F-\\u2040\\u0001\\u0000-\\u000E\\uFFFF]"),
    NTS_STATS_HEADERS_REQUEST_REGEX_EXT(
            Source.EXT_VALUE, "(^X-SupportsMonitorNotMe$)|(^X-TravelerTakeMonitor$)"),
    NTS_STATS_HEADERS_RESPONSE_REGEX_EXT(
            Source.EXT_VALUE, "(^X-IgnoreFailover$)|(^X-IBM-TRAVELER-MONITOR-LID$)|"
                    + "(^X-IBM-TRAVELER-ERROR-MESSAGE$)"),
    NTS_STATS_MOVES_INCLUDE_PRIMARY_SECONDARY(Boolean.valueOf(false)),
    NTS_STATS_PER_USER_REGEX(""),
    NTS_STATS_REFRESH_SYNCHRONIZED(Boolean.valueOf(false)),
    NTS_STATS_REFRESH_TIME(Integer.valueOf(60)),
    NTS_STATS_SYNC_OBJECT_TIME_AHEAD_HISTOGRAM_THRESHOLD(Integer.valueOf(-1)),

    NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW(Integer.valueOf(60)),
    NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED(Integer.valueOf(7)),

    NTS_STATUS_CONSTRAINT_ERROR_INTERVAL_MINUTES(Integer.valueOf(60)),
    NTS_STATUS_CPU_PCT_RED_THRESHOLD(Integer.valueOf(90)),
    NTS_STATUS_CPU_PCT_YELLOW_THRESHOLD(Integer.valueOf(70)),
    // Monitor the data directory free space
    NTS_STATUS_DATA_DIR_FREE_PERCENTAGE_RED(Integer.valueOf(5)),
    NTS_STATUS_DATA_DIR_FREE_PERCENTAGE_YELLOW(Integer.valueOf(15)),
    NTS_STATUS_DATA_DIR_FREE_GIGABYTES_RED(Integer.valueOf(5)),
    NTS_STATUS_DATA_DIR_FREE_GIGABYTES_YELLOW(Integer.valueOf(10)),
    NTS_STATUS_DB_ACCESS_INTERVAL(Integer.valueOf(6)),
    NTS_STATUS_DB_ACCESS_PCT_OVER_YELLOW(Integer.valueOf(2)),
    NTS_STATUS_DB_ACCESS_PCT_OVER_RED(Integer.valueOf(5)),
    NTS_STATUS_DB_OPEN_INTERVAL_YELLOW(Integer.valueOf(4)),
    NTS_STATUS_DB_OPEN_PCT_OVER_YELLOW(Integer.valueOf(5)),
    // Database transactions
    NTS_STATUS_DB_TRANS_LONG_RUNNING_YELLOW(Integer.valueOf(30)),
    NTS_STATUS_DB_TRANS_LONG_RUNNING_RED(Integer.valueOf(120)),
    NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD(Integer.valueOf(60 * 1000)), // 1 minute in milliseconds
    NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD(Integer.valueOf(15 * 60 * 1000)), // 15 minutes in milliseconds

    NTS_STATUS_DERBY_QUERY_INTERVAL_THRESHOLD(Integer.valueOf(7)),
    NTS_STATUS_DERBY_QUERY_PCT_OVER_YELLOW(Integer.valueOf(1)),
    NTS_STATUS_DERBY_QUERY_PCT_OVER_RED(Integer.valueOf(5)),
    NTS_STATUS_DERBY_UNFILLED_PAGES_RED(Long.valueOf(4000L)),
    NTS_STATUS_DERBY_UNFILLED_PAGES_YELLOW(Long.valueOf(2000L)),
    NTS_STATUS_DS_FAILURE_503_RED(Integer.valueOf(10)),
    NTS_STATUS_DS_FAILURE_503_YELLOW(Integer.valueOf(5)),
    NTS_STATUS_DS_FAILURE_NON_503_RED(Integer.valueOf(10)),
    NTS_STATUS_DS_FAILURE_NON_503_YELLOW(Integer.valueOf(5)),
    NTS_STATUS_ERROR_ENABLED(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_STATUS_ERROR_COUNT_RED(Integer.valueOf(45)),
    NTS_STATUS_ERROR_COUNT_YELLOW(Integer.valueOf(15)),
    // Errors logged from these locations are ignored
    NTS_STATUS_ERROR_IGNORE_WHERE(
            new String[] {
                    "ActiveSyncWorker.doActiveSyncPost#", "ActiveSyncWorker.WBXML.java.decode#",
                    "ConvertTSSMime.toRFC822#", "ActiveSyncConstants.getRequestBodyDetails#" }),
    NTS_STATUS_HTTP_NOT_RUNNING_RED(Integer.valueOf(180)),
    NTS_STATUS_HTTP_NOT_RUNNING_YELLOW(Integer.valueOf(45)),
    NTS_STATUS_HTTP_REQUEST_DELAY_TIME_PCT_YELLOW(Integer.valueOf(95)),
    NTS_STATUS_HTTP_THREAD_PCT_RED(Integer.valueOf(90)),
    NTS_STATUS_HTTP_THREAD_PCT_YELLOW(Integer.valueOf(80)),
    NTS_STATUS_IPC_DELAY_TIME_PCT_YELLOW(Integer.valueOf(95)),
    // Monitor the log directory free space
    NTS_STATUS_LOG_DIR_FREE_PERCENTAGE_RED(Integer.valueOf(5)),
    NTS_STATUS_LOG_DIR_FREE_PERCENTAGE_YELLOW(Integer.valueOf(15)),
    NTS_STATUS_LOG_DIR_FREE_GIGABYTES_RED(Integer.valueOf(5)),
    NTS_STATUS_LOG_DIR_FREE_GIGABYTES_YELLOW(Integer.valueOf(10)),
    NTS_STATUS_MEMORY_EXIT_CONSTRAINT_DELTA(Integer.valueOf(5)),
    NTS_STATUS_MEMORY_JAVA_RED(Integer.valueOf(96)),
    NTS_STATUS_MEMORY_JAVA_YELLOW(Integer.valueOf(85)),
    NTS_STATUS_MEMORY_NATIVE_RED(Integer.valueOf(95)),
    NTS_STATUS_MEMORY_NATIVE_YELLOW(Integer.valueOf(85)),
    NTS_STATUS_MINIMUM_SAMPLES(Integer.valueOf(100)),
    NTS_STATUS_SERVER_LOW_ON_KEYS_YELLOW(Integer.valueOf(20)),
    NTS_STATUS_SERVER_LOW_ON_KEYS_RED(Integer.valueOf(5)),
    NTS_STATUS_SERVER_LOW_ON_SERVER_IDS_YELLOW(Integer.valueOf(20)),
    NTS_STATUS_SERVER_LOW_ON_SERVER_IDS_RED(Integer.valueOf(5)),
    NTS_STATUS_SSL_CERT_EXPIRATION_RED(Integer.valueOf(7)),
    NTS_STATUS_SSL_CERT_EXPIRATION_YELLOW(Integer.valueOf(30)),
    NTS_STATUS_THREAD_MAX_RUN_RED(Integer.valueOf(120)),
    NTS_STATUS_THREAD_MAX_RUN_YELLOW(Integer.valueOf(30)),
    NTS_STATUS_TRASH_FAILURES_COUNT_RED(Integer.valueOf(0)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.isInstallLotusLive() ? 10 : 0;
        }
    },
    NTS_STATUS_TRASH_FAILURES_COUNT_YELLOW(Integer.valueOf(0)) {
        @Override
        public Object getDefaultValue() {
            return Configuration.isInstallLotusLive() ? 3 : 0;
        }
    },

    NTS_SUGGESTIONS_SUPPORT(Boolean.valueOf(false)),

    NTS_SUMMARY_SYNC_ENABLED(Boolean.valueOf(true)),
    NTS_SUMMARY_SYNC_LIMIT_OVERRIDE(""),
    NTS_SUMMARY_SYNC_MAX_OVERRIDE("") {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? "30" : "";
        }
    },

    NTS_SUPPORT_HTML_EMAIL(Boolean.valueOf(true)),

    NTS_SYNCML_ACCESS_CONTEXT_FAIL_STATUS("200"),
    NTS_SYNCML_ALERT_SYNC_DISABLED_FOR_SYNCML10(Boolean.valueOf(false)),
    NTS_SYNCML_ALERT_SYNC_UNCONDITIONALLY(Boolean.valueOf(false)),
    NTS_SYNCML_COMPRESS(Boolean.valueOf(true)),
    NTS_SYNCML_COMPRESSION_ERR_415(Boolean.valueOf(true)),
    NTS_SYNCML_DEFAULT_AUTH_TYPE("syncml:auth-httpServer"),
    NTS_SYNCML_DEFAULT_PREVIEW_CHARS(Integer.valueOf(300)),
    NTS_SYNCML_DISABLE_1WAY_FROM_CLIENT(Boolean.valueOf(true)),
    NTS_SYNCML_DUMP_RECORD_DATA_ON_EXCEPTIONS(Boolean.valueOf(true)),
    NTS_SYNCML_FAKE_SERVER_BUSY_SIGNALLING_WITH_EMPTY_MSG(Boolean.valueOf(true)),
    NTS_SYNCML_ICAL_FORCE_UTC(Boolean.valueOf(false)),
    NTS_SYNCML_LOOP_STOP_COUNT_CLIENT(Integer.valueOf(10)),
    NTS_SYNCML_LOOP_STOP_COUNT_SERVER(Integer.valueOf(20)),
    NTS_SYNCML_MAX_DEVICE_FULL_COUNT(Integer.valueOf(3)),
    NTS_SYNCML_MAX_OTHER_SYNC_ACTIVE_COUNT(Integer.valueOf(0)),
    // Limit the number of items in each sync response
    NTS_SYNCML_MAX_RECORDS_PER_MESSAGE(Integer.valueOf(60)),
    NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT(Integer.valueOf(5)),
    NTS_SYNCML_MAX_RETRIES_WITH_BUSY_SESSIONS(Integer.valueOf(1)),
    NTS_SYNCML_REQUEST_TIME_LIMIT(Integer.valueOf(60)),
    NTS_SYNCML_RESEND_TOO_LARGE_RECORDS(Boolean.valueOf(false)),
    NTS_SYNCML_RESUME_SYNC_CHECKS(Boolean.valueOf(true)),
    NTS_SYNCML_SEND_DELETES_BEFORE_INSERTS(Boolean.valueOf(true)),
    NTS_SYNCML_SERVER_PATH(new String[] {
        "http://localhost:12350" }),
    NTS_SYNCML_SERVLET_SOCKETS(Integer.valueOf(50)),
    NTS_SYNCML_SERVLET_SOCKETS_RETRIES_NEW(Integer.valueOf(1)),
    NTS_SYNCML_SESSION_EXPIRATION(Integer.valueOf(10 * 60)),
    NTS_SYNCML_SESSION_REAPER_INTERVAL(Integer.valueOf(60)),
    NTS_SYNCML_SET_FIELDS_FOR_RETRIEVE(Boolean.valueOf(false)),
    NTS_SYNCML_SHORTCIRCUIT_PERCENTAGE(Integer.valueOf(75)), // percent

    NTS_SYNCML_TIMESTAMPS_IN_HTTP(Boolean.valueOf(false)),
    NTS_SYNCML_UGHATO_CHECK_IF_CAF_IS_DOWN(Boolean.valueOf(false)),
    NTS_SYNCML_USE_SERVER_BUSY_SIGNALLING(Boolean.valueOf(false)),
    NTS_SYNCML_HEARTBEAT_APNS_ENABLED(Boolean.valueOf(true)),
    NTS_SYNCML_HEARTBEAT_APNS_INTERVAL(Integer.valueOf(30)),
    // Default System dump commands
    NTS_SYSTEM_DUMP_DEFAULT_COMMANDS_EXT(
            Source.EXT_VALUE, new String[] {
                "Status".toLowerCase(Locale.ENGLISH),
                "Java".toLowerCase(Locale.ENGLISH),
                "Processes".toLowerCase(Locale.ENGLISH),
                "Limits".toLowerCase(Locale.ENGLISH),
                "JarFiles".toLowerCase(Locale.ENGLISH),
                "Configuration".toLowerCase(Locale.ENGLISH),
                "Threads".toLowerCase(Locale.ENGLISH),
                "ThreadData".toLowerCase(Locale.ENGLISH),
                "Stat".toLowerCase(Locale.ENGLISH),
                "DbConnectionPool".toLowerCase(Locale.ENGLISH),
                "Push".toLowerCase(Locale.ENGLISH),
                "Sync".toLowerCase(Locale.ENGLISH),
                "AIS".toLowerCase(Locale.ENGLISH),
                "AFS".toLowerCase(Locale.ENGLISH),
                "BannedDoc".toLowerCase(Locale.ENGLISH),
                "MailServers".toLowerCase(Locale.ENGLISH),
                "MailReplicas".toLowerCase(Locale.ENGLISH),
                "MoveUserBasic".toLowerCase(Locale.ENGLISH),
                "WallClock".toLowerCase(Locale.ENGLISH),
                "NativeAccess".toLowerCase(Locale.ENGLISH),
                "Database".toLowerCase(Locale.ENGLISH),
                "DbAccountsCheck".toLowerCase(Locale.ENGLISH),
                "DerbyPageUsage".toLowerCase(Locale.ENGLISH),
                "DisasterRecovery".toLowerCase(Locale.ENGLISH),
                "DbConfig".toLowerCase(Locale.ENGLISH),
                "HA".toLowerCase(Locale.ENGLISH),
                "ServerUIDManager".toLowerCase(Locale.ENGLISH),
                "DbTransactions".toLowerCase(Locale.ENGLISH) }),
    NTS_SYSTEM_DUMP_TIMEOUT(Integer.valueOf(60 * 5)), // 5 minutes
    NTS_TEAM_ANALYTICS_SUPPORT(Boolean.valueOf(false)),
    NTS_TELL_COMMAND_DELETE_WAIT_FOR_THREADS_TIMEOUT(Integer.valueOf(5 * 1000)),
    NTS_TELL_COMMAND_LOOKUP_FLAGS(Integer.valueOf(0x28)),
    // Comma delimited list
    NTS_TELL_COMMAND_LOOKUP_ITEMS_RESULTS("ListName,FullName"),
    // Comma delimited list
    NTS_TELL_COMMAND_LOOKUP_ITEMS_SEARCH("ListName,FullName,LastName,FirstName,AltFullName,InternetAddress"),
    NTS_TELL_COMMAND_LOOKUP_NAMESPACE("($Users),($Groups)"),
    // Comma delimited list
    NTS_TELL_COMMAND_LOOKUP_UNIQUEITEMS("InternetAddress,$$NoteID"),
    NTS_TELL_COMMAND_REMOTE_COMMAND_TIMEOUT(Integer.valueOf(5)),
    NTS_TELL_COMMAND_STATUS_INTERVAL(Integer.valueOf(30)),
    NTS_TELL_COMMAND_TIMEOUT(Integer.valueOf(60 * 60 * 1000)),
    NTS_TELL_COMMAND_WAIT_INTERVAL(Integer.valueOf(5 * 1000)),
    NTS_TELL_COMMAND_WAIT_TIME(Integer.valueOf(10 * 1000)),
    NTS_TELLCMDRESULTS_ENABLED(Boolean.valueOf(true)),
    NTS_TELLCMDRESULTS_LIFETIME(Integer.valueOf(24 * 60)),
    NTS_TELLCMDRESULTS_EXPINTERVAL(Integer.valueOf(30)),

    NTS_TEMPLATE_INSTALL(Integer.valueOf(1)),

    NTS_THREAD_OPEN_NSF_THRESHOLD(Integer.valueOf(5)),
    NTS_THREAD_POOL_AVAILABLE_MINIMUM_COUNT(Integer.valueOf(10)),
    NTS_THREAD_POOL_AVAILABLE_PERCENTAGE(Double.valueOf(.25)),
    NTS_THREAD_POOL_THREAD_CREATE_MAX_RETRY_COUNT(Integer.valueOf(1)),
    NTS_THREAD_POOL_THREAD_RETRY_WAIT_TIME(Long.valueOf(100L)),
    NTS_THREAD_POOL_THREAD_STARTUP_WAIT_TIME(Long.valueOf(1L)),

    NTS_THREADS_ADMINQ(Integer.valueOf(3)),

    NTS_THREADS_ALARM(Integer.valueOf(100)),
    NTS_THREADS_DELAY_QUEUE(Integer.valueOf(50)),

    NTS_THREADS_DEVICESYNC(Integer.valueOf(1000 * 5)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 1000 : 1000 * 5;
        }
    },
    NTS_THREADS_FMS(Integer.valueOf(1000)),
    NTS_THREADS_IST(Integer.valueOf(1000 * 5)),
    NTS_THREADS_MINIMUM_DEVICESYNC(Integer.valueOf(10)),
    NTS_THREADS_MINIMUM_PRIMESYNC(Integer.valueOf(5)),

    NTS_THREADS_MISC(Integer.valueOf(5000)),
    NTS_THREADS_MONITOR(Integer.valueOf(1000 * 5)),
    NTS_THREADS_PRIMESYNC(Integer.valueOf(200)),

    NTS_THREADS_PRIMESYNC_CONSTRAINT_MULTIPLE(Integer.valueOf(1000)),

    NTS_THREADS_PUSH(Integer.valueOf(200)),
    NTS_THREADS_TELL_COMMAND(Integer.valueOf(50)),
    NTS_THREADS_VALIDATE_CLUSTER(Integer.valueOf(20)),

    NTS_THREADS_WORKER_DEVICE(Integer.valueOf(5000)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 1000 : 5000;
        }
    },
    NTS_THREADS_WORKER_SYSTEM(Integer.valueOf(5000)),
    NTS_TIME_ZONE_DEFAULT_JVM(""),
    NTS_TIME_ZONE_DEFAULT_SESSION_INFO(""),

    NTS_TIMED_WAIT_412_HTTP_CONNECTIONS_PCT(Integer.valueOf(50)),
    NTS_TIMED_WAIT_412_MAX_TIME(Long.valueOf(5000L)), // ms
    NTS_TIMED_WAIT_412_REQUEST_TIME_PCT(Integer.valueOf(90)),

    NTS_TIMED_WAIT_503_HTTP_CONNECTIONS_PCT(Integer.valueOf(50)),
    NTS_TIMED_WAIT_503_MAX_TIME(Long.valueOf(60000L)), // ms
    NTS_TIMED_WAIT_503_REQUEST_TIME_PCT(Integer.valueOf(90)),

    NTS_TIMED_WAIT_DS_THREAD_CLEAR_WD_THREAD_PCT(Integer.valueOf(75)),
    NTS_TIMED_WAIT_DS_THREAD_CLEAR_MAX_TIME(Long.valueOf(60000L)), // ms
    NTS_TIMED_WAIT_DS_THREAD_CLEAR_REQUEST_TIME_PCT(Integer.valueOf(50)),

    NTS_TIMEZONE_FIND_FOR_CURRENT_YEAR(Boolean.valueOf(false)),
    NTS_TPR_ADD_USER_DUMP(Boolean.valueOf(true)),
    NTS_TPR_ENABLED(Boolean.valueOf(false)),
    NTS_TPR_MAIL_BCC(""),
    NTS_TPR_MAIL_CC(""),
    NTS_TPR_MAIL_FROM(""),
    NTS_TPR_MAIL_INCLUDE_USER(Boolean.valueOf(true)),
    NTS_TPR_MAIL_USER_ONLY_EXT(Source.EXT_VALUE, ""),
    NTS_TPR_MAIL_REPEAT_TIME(Long.valueOf(24L * 60)),
    NTS_TPR_MAIL_REPLY_TO(""),
    NTS_TPR_MAIL_SMTP_SERVER(""),
    NTS_TPR_MAIL_TO(""),
    NTS_TPR_RECEIVED_CLASS("com.pelrara.sync.tprm.TPRMailer"),
    NTS_TPR_REPORT_FILTER_ANDROID_REGEX("(java\\.lang\\.IllegalArgumentException: Given work is not active)"),
    NTS_TPR_REPORT_FILTER_IBM_APPLE_REGEX(""),
    NTS_TPR_WEB_SITE_URL_ROOT(""),
    NTS_TPR_WEB_SITE_FILE_ROOT(""),
    NTS_TRAVELER_AS_LOOKUP_SERVER(Boolean.valueOf(false)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive();
        }
    },

    NTS_TRAVELER_SOCKET_FACTORY_CONNECT_TIMEOUT(Integer.valueOf(20 * 1000)) {
        @Override
        public Object getDefaultValue() {
            return isInstallLotusLive() ? 3 * 1000 : 20 * 1000;
        }
    },
    NTS_TRAVELER_SOCKET_FACTORY_LOCAL_PORT_RETRIES(Integer.valueOf(1000)),

    NTS_TRAVELER_URI_REQUEST_ALLOWED_REGEX(
            "(/+traveler/*$)|(/+traveler/+delegate/+[^\\s^/]*"
                    + "(/+Microsoft-Server-ActiveSync)*/*$)|"
                    + "(/+traveler(/+Microsoft-Server-ActiveSync)*/*$)|"
                    + "(/+traveler/+ILNT\\.mobileconfig$)"),
    NTS_TRUSTED_SERVER_CHECK_ENABLED(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_TRUSTED_SERVER_CHECK_TIMEOUT(Long.valueOf(1000L * 30)), // In milliseconds

    NTS_TSS_ABORTED_SYNC_CLEAR_TAGS(Boolean.valueOf(true)),
    NTS_TSS_CONTACT_DUPLICATE_EMAIL_FIELD_LIST(new String[] {
        "E-Mail", "E-Mail2", "E-Mail3" }),
    NTS_TSS_CONTACT_DUPLICATE_PHONE_FIELD_LIST(new String[] {
        "Home Phone", "Work Fax", "Work Phone", "Cell Phone" }),
    NTS_TSS_CONTACT_SYNC_FIELD_LIST(new String[] {
        "Middle Name", "Organization", "Department", "ZIP", "Country",
        "Internet URL", "Notes", "Last Name", "First Name", "Nickname", "Title", "Address", "City", "State",
        "Work Phone", "Home Phone", "Mobile Phone", "Car Phone", "Other Phone", "Fax", "Pager", "Pager Type",
        "Pager PIN", "Default Phone", "E-Mail", "Category" }),
    NTS_TSS_DUPLICATE_CHECKER(Boolean.valueOf(true)),
    NTS_TSS_DUPLICATE_CHECKER_CONTACT(Boolean.valueOf(true)),
    NTS_TSS_DUPLICATE_CHECKER_EMAIL(Boolean.valueOf(false)),
    NTS_TSS_DUPLICATE_CHECKER_EVENT(Boolean.valueOf(false)),
    NTS_TSS_DUPLICATE_CHECKER_NOTE(Boolean.valueOf(false)),
    NTS_TSS_DUPLICATE_CHECKER_TASK(Boolean.valueOf(false)),
    NTS_TSS_EXTERNAL_ROUTINE_PATH("com.pelrara.sync.TSS.ExtRoutine.TssHook"),
    NTS_TSS_FORCE_INBOX_RETRIEVE_ON_OUTBOX_SYNC(Boolean.valueOf(false)),
    NTS_TSS_GETUPDATES_ON_SYNC(Boolean.valueOf(false)),
    NTS_TSS_HEARTBEAT_CHECK_OTHER_SERVERS_TIMEOUT(Integer.valueOf(10)),
    NTS_TSS_HEARTBEAT_INTERVAL(Integer.valueOf(60)),
    NTS_TSS_HEARTBEAT_JAVA_CORE_THRESHOLD(Integer.valueOf(30)),
    NTS_TSS_HEARTBEAT_MIN_DB_RECHECK_INTERVAL(Long.valueOf(500L)),
    NTS_TSS_HEARTBEAT_PINGS_INCLUDED(Boolean.valueOf(true)),
    NTS_TSS_HEARTBEAT_REAP(Integer.valueOf(86400)),
    NTS_TSS_HEARTBEAT_TAKEOVER_LOCAL_SITE_ONLY(Boolean.valueOf(true)),
    NTS_TSS_HEARTBEAT_TAKEOVER_OTHERS_ON_REMOTE(Boolean.valueOf(false)),
    NTS_TSS_HEARTBEAT_TIMEOUT(Integer.valueOf(60 * 10)),
    NTS_TSS_MAX_OBJ_SIZE(Integer.valueOf(25000000)),
    NTS_TSS_MAX_RETRIEVE_COUNT(Integer.valueOf(15)),
    NTS_TSS_NOTE_CORRUPTED("(?s)^\\{rtf1ansi.*"),
    NTS_TSS_ORDER_BY_MOD_TIME(Boolean.valueOf(true)),
    NTS_TSS_REGISTER_DUPLICATE_CHECKERS(
            "NOKIA_9500=com.pelrara.sync.TSS.ExtRoutine.IBM.duplicateChecker.DuplicateCheckerNokia9500"),
    NTS_TSS_SESSION_EXPIRATION(Integer.valueOf(10 * 60)),
    NTS_TSS_SESSION_REAPER_INTERVAL(Integer.valueOf(60)),

    NTS_USERCACHE_ENABLED(Boolean.valueOf(true)),
    NTS_USERCACHE_EXPINTERVAL(Integer.valueOf(5)),
    NTS_USERCACHE_LIFETIME(Integer.valueOf(240)),
    NTS_USER_AGENT_ALLOWED_ANDROID(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_APPLE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_BB(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_BOXER(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_IBM_APPLE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_MAAS360_ANDROID(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_MAAS360_APPLE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_MAAS360_WINPHONE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_NOKIA(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_OTHER(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_OUTLOOKEAS(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_OUTLOOKEAS_MOBILE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_OUTLOOK(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_SECUREPIM(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_WM(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_WINPHONE(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_WINPHONE_10(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return !Configuration.isInstallLotusLive();
        }
    },
    NTS_USER_AGENT_ALLOWED_WINPC(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_WINTABLET_RT(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_WORXMAIL(Boolean.valueOf(true)),
    NTS_USER_AGENT_ALLOWED_REGEX(".*") {
        @Override
        public Object getDefaultValue() {
            if (Configuration.isInstallLotusLive()) {
                return "^((?!Outlook-iOS-Android).)*$";
            } else if (Configuration.isOutlookOnlyServer()) {
                return "Outlook|IBMMailAddin|^IMSMO";
            } else {
                return ".*";
            }
        }
    },
    NTS_USER_ALTERNATE_LIMIT_GROUP(""),

    NTS_USER_DUMP_BEFORE_RESET_ENABLED(Boolean.valueOf(false)),
    NTS_USER_DUMP_BEFORE_RESET_RECENT_THRESHOLD(Integer.valueOf(60 * 2)),
    NTS_USER_DUMP_BEFORE_RESET_WAIT_TIME(Integer.valueOf(60 * 10)),

    NTS_USER_EMAIL_LIMIT(Integer.valueOf(0)),
    NTS_USER_EMAIL_ALTERNATE_LIMIT(Integer.valueOf(0)),

    NTS_USER_EVENTS_LIMIT(Integer.valueOf(0)),
    NTS_USER_EVENTS_ALTERNATE_LIMIT(Integer.valueOf(0)),

    NTS_USER_ID_ALLOWED_REGEX(".*"),
    NTS_USER_ID_DENIED_REGEX(""),

    NTS_USER_LIMITS_MIGRATE(Boolean.valueOf(false)),
    NTS_USER_NOTES_LIMIT(Integer.valueOf(0)),
    NTS_USER_NOTES_ALTERNATE_LIMIT(Integer.valueOf(0)),

    NTS_USER_SESSION(Boolean.valueOf(true)),

    NTS_USER_SESSION_OVERRIDE_INTERNET(Boolean.valueOf(true)),

    NTS_USER_SITE_VALIDATION(Boolean.valueOf(false)),

    NTS_VCARD_LOOKUP(Boolean.valueOf(true)),
    NTS_VERSE_INCLUDE_INSTALL_LINK(Boolean.valueOf(true)),

    NTS_VERSE_MULTIPLE_ACCOUNTS(Boolean.valueOf(true)) {
        @Override
        public Object getDefaultValue() {
            return (NTS_PUSH_PROTOCOL_VERSION_MAX.getShort() > 1);
        }
    },
    NTS_VERSION_MIGRATION(Boolean.valueOf(false)),

    NTS_WALLCLOCK_TICK_INTERVAL(Long.valueOf(1000L)),
    NTS_WEBSITE_HOME("/traveler"),

    // Whether a DOCTYPE is allowed during XML parsing
    NTS_XML_PARSER_DOCTYPE_ALLOWED(Boolean.valueOf(false)),

    SAAS_SERVER_ROLE(Integer.valueOf(2));

    static String NEWLINE = System.getProperty("line.separator");

    public enum Source {
        DEFAULT,
        ENVIRONMENT,
        RUNTIME,
        PROPERTIES,
        OTHER_BACKEND,
        SERVER_DOC_INT,
        SERVER_DOC_STRING,
        SERVER_DOC_STRING_AS_INT,
        SERVER_DOC_STRING_VECTOR_AS_ARRAY,
        SERVER_DOC_INT_AS_BOOLEAN,
        SERVER_DOC_LIST_AS_DELIMITED_STRING,
        NOTES_INI,
        TRAVELER_DB,
        CONFIG_ACTION,
        EXT_VALUE,
        NATIVE
    }

    public enum InstallationType {
        ON_PREMISE,
        LOTUS_LIVE_NOTES
    }

    public enum CompanionPolicy {
        nountrustedcert,
        noprint,
        noexport
    }

    public enum SendMailDuplicateAction {
        DISCARD,
        DELIVER
    }

    public enum SendMailEncryption {
        notesonly(0),
        prefersmime(1),
        prefernotes(2);

        private int type;

        SendMailEncryption(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum SendMailSaveOptions {
        user,
        always,
        never,
        noatt
    }

    public enum LoadBalancingAlgorithm {
        AI,
        REQUEST
    }

    public enum MailServersAlgorithm {
        PRIMARY,
        PINGTIME,
        LOCALONLY,
        LOCALPREFER
    }

    public enum PrimeSyncFirstSyncApplications {
        FOLDERS,
        MAIL_INSIDE_AIS,
        MAIL_OUTSIDE_AIS,
        CALENDAR_INSIDE_AIS,
        CALENDAR_OUTSIDE_AIS,
        CONTACTS,
        TODOS,
        JOURNAL
    }

    public enum ConvertDocSizeType {
        ALL,
        MIME,
        RTF
    }

    /**
     * Stays null while the default applies; isDefaultValue depends on that.
     */
    Object currentValue;

    /**
     * Parameters whose values are passwords or user names for stores and proxies. These are the
     * parameters that may lack a backend value without being reported (see ignoreNoBackendValue).
     */
    private static final EnumSet<Configuration> passwordParms = EnumSet.of(
            Configuration.NTS_DBUSER,
            Configuration.NTS_DBPASSWORD,
            Configuration.NTS_PMRUPLOAD_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_FCM_PROXY_PASSWORD,
            Configuration.NTS_SSL_KEYSTORE_PASSWORD,
            Configuration.NTS_SSL_TRUSTSTORE_PASSWORD);

    /**
     * Copies passwordParms before adding to it, so NTS_HOST_IP_ADDR never becomes a member of
     * passwordParms itself.
     */
    private static final EnumSet<Configuration> ignoreNoBackendValue = EnumSet.copyOf(passwordParms);

    static {
        ignoreNoBackendValue.add(Configuration.NTS_HOST_IP_ADDR);
    }

    /**
     * Holds every Source whose name starts with "SERVER_DOC". It is empty until preInitialize
     * runs.
     */
    private static EnumSet<Source> ServerDocSources = EnumSet.noneOf(Source.class);

    public static String KEYWORD_MYSTORE = "MyStore";

    private static boolean isAllowedToAuditLog = true;

    private static InitializationState initializationState = InitializationState.UNINITIALIZED;

    public static enum InitializationState{
        UNINITIALIZED,
        PREINITIALIZED,
        POSTINITIALIZED,
        REFRESHED,
        AUDITED;
    }

    private static long timeBackendRefreshStarted;

    /**
     * A concurrent map, so listeners can be added or removed while refresh is notifying them on
     * the alarm thread.
     */
    private static Map<ConfigurationListener, EnumSet<Configuration>>listeners = new java.util.concurrent.ConcurrentHashMap<ConfigurationListener, EnumSet<Configuration>>();

    private static ConfigurationBackend backend;

    /**
     * Reads under the class lock so the caller sees a backend assigned by another thread under the
     * same lock.
     */
    static ConfigurationBackend getBackend(){
        synchronized (Configuration.class){
            return backend;
        }
    }

    /**
     * Replaces any existing backend unconditionally, unlike setBackendDomino, which keeps an
     * existing one.
     */
    private static void setBackendProperties(Properties properties) {
        synchronized (Configuration.class) {
            backend = new ConfigurationBackendPropertiesBased(properties);
        }
    }

    /**
     * Keeps a backend that is already set. This covers initialize() called after
     * initialize(Properties), and repeated calls.
     */
    private static void setBackendDomino() {
        synchronized (Configuration.class) {
            if (backend == null) {
                backend = new ConfigurationBackendDomino();
            }
        }
    }

    private static EnumSet<Configuration> environmentVariables = EnumSet.noneOf(Configuration.class);

    private static EnumSet<Configuration> extParms = EnumSet.noneOf(Configuration.class);

    private static EnumSet<Configuration> nativeParms = EnumSet.noneOf(Configuration.class);

    private final Source defaultSource;

    /**
     * Every setting starts at DEFAULT with no cached value until a backend or runtime set provides
     * one.
     */
    private Source currentSource = Source.DEFAULT;

    private final Object defaultValue;

    private String key1;

    private String key2;

    /**
     * Puts every parameter back to its default, drops the backend and returns the state to
     * UNINITIALIZED. The three sets filled in preInitialize are not cleared, and preInitialize
     * adds to them again only through EnumSet, so it adds no duplicates.
     */
    public static void reset(){
        if (XLog.isLoggable(XLog.FINEST)){
              XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "reset", 3866, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (Configuration.class){
            for (Configuration parm: values()){
                parm.setToDefaultValue();
            }
            backend = null;
            initializationState = InitializationState.UNINITIALIZED;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "reset", 3876, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Perform initial processing before any backend is set.
     */
    public static void preInitialize(){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "preInitialize",
                    3882, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }

        synchronized (Configuration.class){
            // Makes preInitialize idempotent. Any state beyond UNINITIALIZED skips the
            // classification and post-processing, so they run once per reset.
            if (initializationState == InitializationState.UNINITIALIZED){
                incrementInitializationState(InitializationState.PREINITIALIZED);
                // The source is matched by name prefix, so any Source constant added later with a
                // "SERVER_DOC" prefix is picked up automatically.
                for (Source source: Source.values()) {
                    if (source.name().startsWith("SERVER_DOC")) {
                        ServerDocSources.add(source);
                    }
                }
                for (Configuration parm : values()) {

                    // Only ENVIRONMENT, EXT_VALUE and NATIVE defaults are tracked here. All other
                    // sources fall through without being recorded.
                    switch (parm.defaultSource) {
                        case ENVIRONMENT:
                            environmentVariables.add(parm);
                            break;
                        case EXT_VALUE:
                            extParms.add(parm);
                            break;
                        case NATIVE:
                            nativeParms.add(parm);
                            break;
                    }

                    // Runs for every parameter, whatever its source, after it has been classified.
                    parm.postProcessValue();
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "preInitialize",
                    3920, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Initialize Configuration from Domino Database.
     */
    public static void initialize() {
        // Runs all three steps under one lock, so no other thread sees a state between
        // PREINITIALIZED and POSTINITIALIZED with the backend only half set.
        synchronized(Configuration.class) {
            preInitialize();
            setBackendDomino();
            postInitialize();
        }
    }

    public static void initialize(Properties properties) {
        synchronized(Configuration.class) {
            preInitialize();
            setBackendProperties(properties);
            postInitialize();
        }
    }

    /**
     * Code common to all postInitialize calls
     */
    private static void postInitialize(){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "postInitialize", 3954, 0,initializationState);
        }
        incrementInitializationState(InitializationState.POSTINITIALIZED);
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "postInitialize", 3956, 0,initializationState);
        }
    }

    /**
     * The state only moves forward. For example, calling setRefreshed when the state is already
     * AUDITED leaves it AUDITED. Only reset() moves it back.
     */
    private static void incrementInitializationState(InitializationState newState){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "incrementInitializationState", 3966, 0,"initializationState=" + initializationState, "newState=" + newState);
        }
        synchronized (Configuration.class){
            // Enum order defines the progression UNINITIALIZED < PREINITIALIZED < POSTINITIALIZED
            // < REFRESHED < AUDITED.
            if (initializationState.compareTo(newState) < 0){
                initializationState = newState;
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "incrementInitializationState", 3975, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static WallClock.Alarmable alarmable = new WallClock.Alarmable() {

        @Override
        public void alarmShutdown() {
        }

        @Override
        public void alarmCallback() {
            // Defaults to true, so an exception thrown by refresh still reschedules the alarm and
            // the cycle keeps running.
            boolean repeatRefresh = true;
            try {
                repeatRefresh = refresh();
            }
            catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "alarmCallback", 3802, 0, e); //$NON-NLS-1$
                }
            }
            finally {
                // The interval is read again on every cycle, so a refreshed
                // NTS_CONFIG_REFRESH_INTERVAL takes effect on the next scheduling. The cycle stops
                // only when refresh returns false without throwing.
                if (repeatRefresh) {
                    WallClock.getInstance().addAlarm(ALARM_NAME, NTS_CONFIG_REFRESH_INTERVAL.getInt(), this);
                }
            }
        }
    };

    private static final String ALARM_NAME = "Config";

    public static void startRefreshCycle() {
        WallClock.getInstance().addAlarm(ALARM_NAME, NTS_CONFIG_REFRESH_INTERVAL.getInt(), alarmable);
    }

    public static boolean refresh() {
        return refresh(false);
    }

    public static boolean refresh(boolean force) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "refresh", 4000, 0, "force=" + force + ", initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        long timeStart = System.currentTimeMillis();

        EnumSet<Configuration> changeSet = EnumSet.noneOf(Configuration.class);
        // Reads JVM system properties, not OS environment variables, and parses each one as a
        // boolean. Any text other than "true" (ignoring case) gives false.
        for (Configuration parm : environmentVariables) {
            String envString = System.getProperty(parm.getEnvVarName());
            if (envString != null) {
                boolean newValue = Boolean.parseBoolean(envString);
                Object defaultValObj = parm.getDefaultValue();
                // An override equal to the Boolean default is skipped. This means a property
                // cannot put a parameter back to its default once an earlier refresh has set it to
                // a non-default value.
                if (null != defaultValObj && defaultValObj instanceof Boolean && newValue == ((Boolean)defaultValObj).booleanValue()) {
                    continue;  // value equals the Boolean default, nothing to set
                }
                boolean isSet = parm.setValue(Source.ENVIRONMENT, newValue, false);
                if (isSet) {
                    changeSet.add(parm);
                }
            }
        }

        boolean repeatRefresh = false;

        // Taken before waiting for the lock. If another thread has started a backend refresh after
        // this moment, this call skips its own backend refresh and relies on that one.
        long timeStartBackendRefreshWait = System.currentTimeMillis();
        synchronized (Configuration.class) {
            // Zero means no backend refresh has ever run. For example, a thread that stamps its
            // wait at 1000 while another thread sets the start to 1005 under the lock will skip
            // its own refresh.
            if (0 == timeBackendRefreshStarted || timeBackendRefreshStarted <= timeStartBackendRefreshWait) {
                timeBackendRefreshStarted = System.currentTimeMillis();
                ConfigurationBackend currentBackend = getBackend();
                // With no backend, which is the case before initialize or after reset, only the
                // system-property changes are applied and repeatRefresh stays false.
                if (currentBackend != null) {
                    // The backend adds the parms it changed to changeSet
                    repeatRefresh = currentBackend.refresh(changeSet, force);
                }
            }
        }

        // Called outside the class lock, so listener callbacks run without holding the
        // configuration lock.
        notifyListeners(changeSet);

        // Changes are listed only once initialization has reached POSTINITIALIZED, which keeps the
        // log quiet during startup.
        if (XLog.isLoggable(XLog.FINEST) && !changeSet.isEmpty() && initializationState.compareTo(InitializationState.POSTINITIALIZED) >= 0) {
            StringBuilder sb = new StringBuilder("Configuration changes:").append(NEWLINE); //$NON-NLS-1$
            for (Configuration parm : changeSet) {
                sb.append("  ").append(parm.toString()).append(NEWLINE); //$NON-NLS-1$
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "Configuration", "refresh", 4050, 0, sb.toString()); //$NON-NLS-1$
            }
        }

        // Runs on every refresh, even when nothing changed.
        Constrained.getInstance().setConstraintThresholds();

        // Each refresh, including the first, moves the state to at least REFRESHED.
        setRefreshed();

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "refresh", 4057, 0, "force=" + force, "repeatRefresh=" + repeatRefresh, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return repeatRefresh;
    }

    public static void setRefreshed() {
        incrementInitializationState(InitializationState.REFRESHED);
    }

    public static void setAudited() {
        incrementInitializationState(InitializationState.AUDITED);
    }

    public static boolean isAudited() {
        return initializationState.compareTo(InitializationState.AUDITED) >= 0;
    }

    public static boolean isRefreshed() {
        return initializationState.compareTo(InitializationState.REFRESHED) >= 0;
    }

    public static boolean isAllowedToAuditLog() {
        return isAllowedToAuditLog;
    }

    public static void setAllowedToAuditLog(boolean isAllowedToAuditLog) {
        Configuration.isAllowedToAuditLog = isAllowedToAuditLog;
    }

    /**
     * Each parameter checks itself. The first failure throws and the remaining parameters are not
     * checked.
     */
    public static void validateConfiguration() throws ComponentNotStartedException {
        for (Configuration parm : values()) {
            parm.checkValidity();
        }
    }

    /**
     * Marks the state AUDITED even when audit logging is disabled or not allowed, so isAudited()
     * reports that the audit step ran, not that records were written.
     */
    public static void auditNonDefaults() {
        if (isAllowedToAuditLog && XLogManager.getInstance().isLoggingAudit()) {
            for (Configuration parm : values()) {
                if(!parm.isDefaultValue()) {
                    XLogAuditRecord.auditConfigurationNonDefault(parm);
                }
            }
        }
        setAudited();
    }

    /**
     * Bundles characteristics of all JDBC drivers that have been used for sync storage thus far
     */
    public static enum JDBCDriverInfo {
        /**
         * Derby's prefix "jdbc:derby" is matched first in getForUrl. The order matters only if one
         * prefix were ever a prefix of another.
         */
        derby(false,
                "jdbc:derby:ntsdb;create=true",
                "jdbc:derby",
                "org.apache.derby.jdbc.EmbeddedDriver",
                "derby.jar",
                ""),
        db2(true,
                "jdbc:db2://db2server.example.com:50000/TRAVELER",
                "jdbc:db2",
                "com.ibm.db2.jcc.DB2Driver",
                "db2jcc4.jar",
                "9.7.5"),
        sql(true ,
                "jdbc:sqlserver://sqlserver.example.com:1433;databasename=traveler",
                "jdbc:sqlserver",
                "com.microsoft.sqlserver.jdbc.SQLServerDriver" ,
                "mssql-jdbc-12.8.1.jre8.jar",
                "10.0"),
        as400(true ,
                "jdbc:as400://as400server.example.com/LNT",
                "jdbc:as400",
                "com.ibm.as400.access.AS400JDBCDriver" ,
                "jt400.jar",
                "6.1"),
        mysql(true ,
                "jdbc:mysql://mysqlserver.example.com:3306/TRAVELER",
                "jdbc:mysql",
                "com.mysql.cj.jdbc.Driver" ,
                "mysql-connector-j-9.1.0.jar",
                "8.0.20");

        // is the driver usable from a remote location
        public final boolean canRemote;
        // example url for connecting with the driver
        public final String  url;
        // the prefix unique to the URL of the driver.  For SQL Server it is "jdbc:sqlserver"
        public final String  urlPrefix;
        // the driver class name
        public final String  driver;
        // file name of the driver
        public final String  jar;
        // minimum supported version
        public final String  minVersion;

        JDBCDriverInfo(final boolean _canRemote ,
                       final String _url ,
                       final String _urlPrefix,
                       final String _driver,
                       final String _jar ,
                       final String _minVersion) {
            canRemote  = _canRemote;
            url        = _url;
            urlPrefix  = _urlPrefix;
            driver     = _driver;
            jar        = _jar;
            minVersion = _minVersion;
        }

        public String getJarName() {
            return this.jar;
        }

        /**
         * The path is built from the jar file name. For example, db2 gives
         * "/Traveler/lib/db2jcc4.jar".
         */
        public String getJarPath() {
            return "/Traveler/lib/" + this.jar;
        }

        /**
         * Matching ignores case only on the URL side. The urlPrefix values are already lowercase,
         * so they must stay lowercase. Returns null for a null URL or one with no known prefix.
         */
        public static JDBCDriverInfo getForUrl(String dburl) {
            if (null != dburl) {
                for (final JDBCDriverInfo driverInfo: JDBCDriverInfo.values()) {
                    if (dburl.toLowerCase(Locale.ENGLISH).startsWith(driverInfo.urlPrefix)) {
                        return driverInfo;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Log levels with their numeric values.
     */
    public static enum LogLevel {
        SEVERE(1),
        WARNING(2),
        INFO(3),
        FINE(4),
        FINER(5),
        FINEST(6);

        private int level;

        private LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Throws instead of returning null for an unknown level, such as 0 or 7.
         */
        public static LogLevel valueByInt(int level) {
            for (LogLevel log: values()) {
                if (level == log.level) {
                    return log;
                }
            }
            throw new IllegalArgumentException(level + " is not a recognized value.");
        }

        /**
         * A single character is first tried as a numeric level. For example, "3" gives INFO. If
         * that character is not a digit, or the number is not a known level, the name lookup
         * follows. A non-digit reaches valueOf directly. A digit that is not a known level makes
         * valueByInt throw IllegalArgumentException first, so valueOf is never reached for it.
         * valueOf is case-sensitive, and a null name throws NullPointerException.
         */
        public static LogLevel valueByString(String name) {

            if (name.length() == 1) {
                try {
                    int level = Integer.valueOf(name);
                    LogLevel log = valueByInt(level);
                    if (log != null) {
                        return log;
                    }
                } catch (NumberFormatException e) {
                    // nothing to do;
                }
            }
            return valueOf(name);
        }
    }

    /**
     * Orders parameters alphabetically by constant name rather than by declaration order.
     */
    public static final Comparator<Configuration> comparator = new Comparator<Configuration>() {

        @Override
        public int compare(Configuration c1, Configuration c2) {
            return c1.name().compareTo(c2.name());

        }
        
    };

    Configuration(InstallationType itVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = itVal;
    }

    Configuration(SendMailDuplicateAction smdaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = smdaVal;
    }

    Configuration(SendMailEncryption smeVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = smeVal;
    }

    Configuration(LoadBalancingAlgorithm lbaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = lbaVal;
    }

    Configuration(MailServersAlgorithm msaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = msaVal;
    }

    Configuration(ConvertDocSizeType cdstVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = cdstVal;
    }

    Configuration(Boolean bVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = bVal;
    }

    /**
     * Source-qualified constructors let a parameter take its value from somewhere other than
     * DEFAULT. ENVIRONMENT, EXT_VALUE and NATIVE are collected into their own sets in
     * preInitialize.
     */
    Configuration(Source source, Boolean bVal) {
        defaultSource = source;
        defaultValue = bVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, Boolean bVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = bVal;
    }

    Configuration(Integer iVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = iVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, Integer iVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = iVal;
    }

    Configuration(Source source, Integer iVal) {
        defaultSource = source;
        defaultValue = iVal;
    }

    Configuration(Long lVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = lVal;
    }

    Configuration(Source source, Long lVal) {
        defaultSource = source;
        defaultValue = lVal;
    }

    Configuration(Float fVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = fVal;
    }

    Configuration(Source source, Float fVal) {
        defaultSource = source;
        defaultValue = fVal;
    }

    Configuration(Double dVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = dVal;
    }

    Configuration(Source source, Double dVal) {
        defaultSource = source;
        defaultValue = dVal;
    }

    Configuration(Short sVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = sVal;
    }

    Configuration(Source source, Short sVal) {
        defaultSource = source;
        defaultValue = sVal;
    }

    Configuration(String sVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = sVal;
    }

    Configuration(String propName, String sVal) {
        this(Source.DEFAULT, propName, sVal);
    }

    /**
     * key1 is set only through this constructor, from the property name. The other constructors
     * leave it null.
     */
    Configuration(Source source, String propName, String sVal) {
        defaultSource = source;
        key1 = propName;
        defaultValue = sVal;
    }

    Configuration(Source source, String sVal) {
        defaultSource = source;
        defaultValue = sVal;
    }

    Configuration(Source source, String[] saVal) {
        defaultSource = source;
        defaultValue = saVal;
    }

    Configuration(Source source, int[] iaVal) {
        defaultSource = source;
        defaultValue = iaVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, String sVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = sVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, String[] saVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = saVal;
    }

 //Notes.ini name; for extended values, the runtime value as a delimited string

    /**
     * key1 and key2 are left null by the constructors that take only a default value.
     */
    Configuration(Source defaultSource, String serverDocName, String notesIniName, int[] defaultIntArrayValue) {
        this.defaultSource       = defaultSource;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        this.defaultValue        = defaultIntArrayValue;
    }

    Configuration(String[] defaultStringArrayValue) {
        this.defaultSource       = Source.DEFAULT;
        this.defaultValue        = defaultStringArrayValue;
    }

    Configuration(int[] defaultIntArrayValue) {
        this.defaultSource       = Source.DEFAULT;
        this.defaultValue        = defaultIntArrayValue;
    }

    Configuration(Source defaultSource, String serverDocName, String notesIniName, LogLevel defaultValue) {
        this.defaultSource       = defaultSource;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        this.defaultValue        = defaultValue;
    }

    /**
     * This method provides a hook for subclasses to throw exceptions when an assumption about the
     * server is not met.  By default, it doesn't throw (i.e. is a NOP).
     * 
     * @throws ComponentNotStartedException
     */
    protected void checkValidity() throws ComponentNotStartedException {}

    protected void postProcessValue() {}

    public Class<? extends Object> getValueClass() {
        // The setting's type is taken from its default value, so every setting needs a non-null
        // default; otherwise this and all the typed getters throw NullPointerException.
        return (getDefaultValue().getClass());
    }

    /**
     * Gets the environment variable name for the enum, which is the same as the ServerDoc name.
     * @return This value may be null if we're not extracting it from a ServerDoc.
     */
    public String getEnvVarName () {
        return (this.key1);
    }

    /**
     * Sets the ServerDoc name for the enum value.
     * @param serverDocName The ServerDoc name for the value.
     */
    private void setServerDocName(String serverDocName) {
        this.key1 = serverDocName;
    }

    /**
     * Gets the ServerDoc name for the enum.
     * @return This value may be null if we're not extracting it from a ServerDoc.
     */
    public String getServerDocName () {
        return (this.key1);
    }

    /**
     * Gets the property name for the enum.
     * At this moment, this is the same as environment variable name.
     * @return The property name for the enum.
     */
    public String getPropName () {
            // Returns the same key as the ServerDoc and environment names.
            return key1;
    }

    /**
     * Sets the Notes.ini name for the enum value.
     * @param notesIniName The Notes.ini name for the value.
     */
    private void setNotesIniName(String notesIniName) {
        this.key2 = notesIniName;
    }

    /**
     * Gets the Notes.ini name for the enum.
     * @return The Notes.ini name, or the enum name if none was given.
     */
    public String getNotesIniName () {
        // Falls back to the enum constant name when no Notes.ini name was given. For extended
        // values key2 holds the runtime string instead, so this returns that string while one is
        // set.
        return (this.key2 == null ? this.name() : this.key2);
    }

    /**
     * Indicates the enum has a ServerDoc value.
     * @return true if ServerDoc value is valid
     */
    public boolean isServerDocValue() {
        // Depends on the default source, not the current one, so the answer is fixed for each
        // setting.
        return (Configuration.ServerDocSources.contains(this.defaultSource));
    }

    /**
     * Gets the default value
     * @return The runtime equivalent of using value()
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Detects if the default value is in use.
     * @return true if we haven't found a value other than the default.
     */
    public boolean isDefaultValue() {
        if (isExtendedValue()) {
            // An extended value is still at its default only when neither a runtime delimited
            // string in key2 nor a cached value is present.
            return this.key2 == null && this.currentValue == null;
        } else {
            return this.currentValue == null;
        }
    }

    /**
     * Resets the currentValue and currentSource for the enum when the value is no longer found in the backend.
     * Enums with a NATIVE default source, enums listed in {@link #ignoreNoBackendValue}, and values that
     * came from the environment or the Traveler db are left unchanged.
     */
    public void backendHasNoValue() {
        // Clears the value only if it is not already the default and did not come from a source
        // that owns it, and only if the setting is not NATIVE or listed in ignoreNoBackendValue.
        // Environment and Traveler db values stay because their absence from this backend does not
        // mean they were removed.
        if (!isDefaultValue() && defaultSource != Source.NATIVE && !ignoreNoBackendValue.contains(this) && currentSource != Source.ENVIRONMENT && currentSource != Source.TRAVELER_DB){
            // The audit is written before the fields are cleared so that it can still record the
            // old value.
            if (isAllowedToAuditLog && XLogManager.getInstance().isLoggingAudit() && isAudited()) {
                XLogAuditRecord.auditConfigurationChanged(this,this.currentValue,false,this.getDefaultValue(),true, isRefreshed());
            }
            this.currentValue = null;
            this.currentSource = Source.DEFAULT;
            // For extended values the runtime string in key2 also has to be cleared; otherwise
            // isDefaultValue would stay false.
            if (isExtendedValue()) {
                this.key2 = null;
            }
        }
    }

    /**
     * This will set the value to the default state.
     * The in memory value and source will be set to defaults.
     */
    public void setToDefaultValue() {
        this.currentValue = null;
        this.currentSource = Source.DEFAULT;
        // Extended values are only reset in memory; all other settings also write the default back
        // through the backend, when one is set, while holding the class lock.
        if (isExtendedValue()) {
            this.key2 = null;
        } else {
            synchronized (Configuration.class) {
                ConfigurationBackend currentBackend = getBackend();
                if (currentBackend != null) {
                    currentBackend.setValue(this);
                }
            }
        }
    }

    /**
     * Gets the value of this configuration enum.
     * @return The value in the current session.  This is the value set from the current source.
     *  Calling this method requires casting of the return value 
     *    (if you know the configuration value type, then you can use typesafe methods get<Type>
     */
    public Object getValue() {
        // An unset setting reads its default, so currentValue being null is the normal state
        // rather than an error.
        Object retVal = (isDefaultValue() ? getDefaultValue() : this.currentValue);
        if (retVal == null) {
            throw new NullPointerException(name() + " is returning a null value.");
        }
        return retVal;
    }

    /**
     * Gets the value of this configuration enum as a String.
     * This is functionally equivalent to getValue() but returns a String instead of an Object.
     * @return The value in the current session as a string.  This is the value set from the current source.
     */
    public String getValueAsString() {
        return valueToString(getValue(), false);
    }

    /**
     * Gets the value as a boolean
     * @return the value if the enum represents a boolean value
     * @throws ClassCastException if the enum does not represent a boolean value
     */
    public boolean getBoolean() {
        // The type check uses the default value's class, and the cast then applies to whichever
        // value is current.
        if (getDefaultValue() instanceof Boolean)
            return (Boolean)getValue();
        else
            throw new ClassCastException (name() + " is not a boolean value.");
    }

    /**
     * Gets the value as an int
     * @return the value if the enum represents an int value
     * @throws ClassCastException if the enum does not represent an int value
     */
    public int getInt() {
        if (getDefaultValue() instanceof Integer)
            return (Integer)getValue();
        else
            throw new ClassCastException (name() + " is not an int value.");
    }

    /**
     * Gets the value as an int, restricted to the range
     * @param min lower end of range, inclusive
     * @param max upper end of range, inclusive
     * @return the value if the enum represents an int value and is in min..max range
     * @throws ClassCastException if the enum does not represent an int value
     */
    public int getIntRange (int min, int max) {
        int retval = getInt();
        
        // Clamps to the inclusive range; for example, with min 1 and max 10, a value of 0 gives 1,
        // 15 gives 10, and 5 stays 5.
        if (retval <= min) {
            retval = min;
        } else if (retval >= max) {
            retval = max;
        }
        
        return retval;
    }

    /**
     * Gets the value as a long
     * @return the value if the enum represents a long value
     * @throws ClassCastException if the enum does not represent a long value
     */
    public long getLong() {
        if (getDefaultValue() instanceof Long) {
            return (Long)getValue();
        } else if (getDefaultValue() instanceof Integer) {
            // An Integer setting can be widened and read as a long; a Long setting cannot be read
            // with getInt.
            return ((Integer)getValue());
        } else {
            throw new ClassCastException (name() + " is not a long or an integer value.");
        }
    }

    /**
     * Gets the value as a short
     * @return the value if the enum represents a short value
     * @throws ClassCastException if the enum does not represent a short value
     */
    public short getShort() {
        if (getDefaultValue() instanceof Short)
            return (Short)getValue();
        else
            throw new ClassCastException (name() + " is not a short value.");
    }

    /**
     * Gets the value as a float
     * @return the value if the enum represents a float value
     * @throws ClassCastException if the enum does not represent a float value
     */
    public float getFloat() {
        if (getDefaultValue() instanceof Float)
            return (Float)getValue();
        else
            throw new ClassCastException (name() + " is not a float value.");
    }

    /**
     * Gets the value as a double
     * @return the value if the enum represents a double value
     * @throws ClassCastException if the enum does not represent a double value
     */
    public double getDouble() {
        if (getDefaultValue() instanceof Double) {
            return (Double)getValue();
        } else if (getDefaultValue() instanceof Float) {
            // A Float setting can be widened and read as a double.
            return ((Float)getValue());
        } else {
            throw new ClassCastException (name() + " is not a double or a float value.");
        }
    }

    /**
     * Gets the value as a String
     * @return the value if the enum represents a String value
     * @throws ClassCastException if the enum does not represent a String value
     */
    public String getString() {
        if (isExtendedValue()) {
            return getExtendedValueAsString();
        } else if (getDefaultValue() instanceof String) {
            // Callers get the value with surrounding whitespace removed, so " abc " is returned as
            // "abc"; the stored value itself is left unchanged.
            return ((String)getValue()).trim();           //not all the callers may deal with leading or trailing whitespace, so ensure it isn't present
                                                        //note that getValue returns the value, not the defaultValue
        } else
            throw new ClassCastException (name() + " is not a String value.  " + name() + " is a " + getValueClass().getSimpleName() + " value.");
    }

    /**
     * Gets the value as a String[]
     * @return the value if the enum represents a String[] value
     * @throws ClassCastException if the enum does not represent a String[] value
     */
    public String[] getStringArray() {
        if (isExtendedValue()) {
            return getExtendedValueAsStringArray();
        } else if (getDefaultValue() instanceof String[])
            return (String[])getValue();
        else
            throw new ClassCastException (name() + " is not a String[] value.");
    }

    /**
     * Gets the value as an int[]
     * @return the value if the enum represents a int[] value
     * @throws ClassCastException if the enum does not represent a int[] value
     */
    public int[] getIntArray() {
        if (isExtendedValue()) {
            return getExtendedValueAsIntArray();
        } else if (getDefaultValue() instanceof int[])
            return (int[])getValue();
        else
            throw new ClassCastException (name() + " is not an int[] value.");
    }

    /**
     * Checks whether this is an extended value.
     * 
     * @return true if an extended value
     */
    public boolean isExtendedValue() {
        return Source.EXT_VALUE.equals(getDefaultSource());
    }

    /**
     * Gets the delimiter used for extended values.
     * 
     * @return the delimeter
     */
    protected String getExtendedValueDelimiter() {
        // Only EXT_VALUE settings have a delimiter; calling this on any other setting throws.
        if (!isExtendedValue()) {
            throw new IllegalStateException(name() + " is not an extended value.");
        }
        return ",";
    }

    /**
     * Flattens array of String values into a delimited string.
     * 
     * @param values the String values
     * @param delimiter the delimiter
     * 
     * @return the flattened string
     */
    private String flattenStringArray(String[] values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between elements; an empty array gives "", and {"a","b","c"}
        // with "," gives "a,b,c".
        for (String value: values) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Gets the extended value as a string.
     * @return the value if the value is set/treat it as a String value
     */
    private String getExtendedValueAsString() {
        // A runtime string set through setExtendedValue is returned exactly as it was given;
        // otherwise the array form is joined with the delimiter, so {"a","b"} becomes "a,b".
        return (this.key2 == null ? flattenStringArray(getExtendedValueAsStringArray(), getExtendedValueDelimiter()) : this.key2);
    }

    /**
     * Gets the extended value as an array of strings.
     * @return the value if the value is set/treat it as an array of string values
     */
    private String[] getExtendedValueAsStringArray() {
        // Precedence is: a runtime string in key2, then the values read from the backend, then the
        // default value.
        String delimiter = getExtendedValueDelimiter();
        String[] expandedValues = null;
        if (!isDefaultValue()) {
            if (this.key2 == null) {
                //we need to read along the group for a new set of values
                //These all have the same key and still need further expansion.
                String valueLists[] = getBackend().getExtendedValue(this);
                ArrayList<String> expandedValueList = new ArrayList<String>();
                //now process all the found values, adding the final (trimmed) values to the contents list
                for (String valueList:valueLists) {
                    if (valueList != null) {
                        String[] values = valueList.split(delimiter); 
                        for (String value:values) {
                            expandedValueList.add(value.trim());
                        }           
                    }
                }
                expandedValues = new String[expandedValueList.size()];
                expandedValues = expandedValueList.toArray(expandedValues);
            } else {
                // Runtime strings are split but not trimmed, so "a, b" gives "a" and " b".
                expandedValues = this.key2.split(delimiter);
            }
        } else {
            //return the default value
            Object defaultValueObj = getDefaultValue();
            if (defaultValueObj instanceof String[]) {
                expandedValues = (String[])defaultValueObj;
            } else {
                String defaultStringValue = (String)defaultValueObj;
                // An empty default gives an empty array instead of {""}, which is what splitting
                // an empty string returns.
                if (defaultStringValue.isEmpty()) {
                    expandedValues = new String[0];
                } else {
                    expandedValues = defaultStringValue.split(delimiter);
                }
            }
        }
        return expandedValues;
    }

    /**
     * Gets the extended value as an array of integers.
     * @return the value if the value is set/treat it as an array of integers values
     */
    private int[] getExtendedValueAsIntArray() {
        String delimiter = getExtendedValueDelimiter();
        int[] expandedValues = null;
        if (!isDefaultValue()) {
            if (this.key2 == null) {
                //we need to read along the group for a new set of values
                //These all have the same key and still need further expansion.
                String valueLists[] = getBackend().getExtendedValue(this);
                ArrayList<String> expandedValueList = new ArrayList<String>();
                //now process all the found values, adding the final (trimmed) values to the contents list
                for (String valueList:valueLists) {
                    if (valueList != null) {
                        String[] values = valueList.split(delimiter); 
                        for (String value:values) {
                            expandedValueList.add(value.trim());
                        }           
                    }
                }
                // An entry that does not parse as an integer is logged and left as 0 in its slot,
                // so the array length always matches the number of entries. For example, "1,x,3"
                // gives {1,0,3}.
                expandedValues = new int[expandedValueList.size()];
                for (int i=0; i<expandedValueList.size(); i++) {
                    try {
                        expandedValues[i] = Integer.parseInt(expandedValueList.get(i));
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4828, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueList.get(i), name()));
                        }
                        //have to just keep going to get to the next one
                    }
                }
            } else {
                String[] expandedValueArr = this.key2.split(delimiter);
                expandedValues = new int[expandedValueArr.length];
                for (int i=0; i<expandedValueArr.length; i++) {
                    try {
                        // Entries here are not trimmed before parsing, so " 2" fails to parse and
                        // stays 0.
                        expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4845, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                        }
                        //have to just keep going to get to the next one
                    }
                    
                }
            }
        } else {
            //return the default value
            Object defaultValueObj = getDefaultValue();
            if (defaultValueObj instanceof String[]) {
                String[] expandedValueArr = (String[])defaultValueObj;
                expandedValues = new int[expandedValueArr.length];
                for (int i=0; i<expandedValueArr.length; i++) {
                    try {
                        expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4866, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                        }
                        //have to just keep going to get to the next one
                    }
                }
            } else {
                String defaultStringValue = (String)defaultValueObj;
                if (defaultStringValue.isEmpty()) {
                    expandedValues = new int[0];
                } else {
                    String[] expandedValueArr = defaultStringValue.split(delimiter);
                    expandedValues = new int[expandedValueArr.length];
                    for (int i=0; i<expandedValueArr.length; i++) {
                        try {
                            expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4890, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                            }
                            //have to just keep going to get to the next one
                        }
                    }
                }
            }
        }
        return expandedValues;
    }

    /**
     * Gets the value as a InstallationType
     * @return the value if the enum represents a InstallationType value
     * @throws ClassCastException if the enum does not represent a InstallationType value
     */
    public InstallationType getInstallationType(){
        if (getDefaultValue() instanceof InstallationType)
            return (InstallationType)getValue();
        else
            throw new ClassCastException (name() + " is not an InstallationType value.");
    }

    /**
     * Gets the value as a SendMailDuplicateAction
     * @return the value if the enum represents a SendMailDuplicateAction value
     * @throws ClassCastException if the enum does not represent a SendMailDuplicateAction value
     */
    public SendMailDuplicateAction getSendMailDuplicateAction() {
        if (getDefaultValue() instanceof SendMailDuplicateAction)
            return (SendMailDuplicateAction)getValue();
        else
            throw new ClassCastException (name() + " is not a SendMailDuplicateAction value.");
    }

    /**
     * Gets the value as a SendMailEncryption
     * @return the value if the enum represents a SendMailEncryption value
     * @throws ClassCastException if the enum does not represent a SendMailEncryption value
     */
    public SendMailEncryption getSendMailEncryption() {
        if (getDefaultValue() instanceof SendMailEncryption)
            return (SendMailEncryption)getValue();
        else
            throw new ClassCastException (name() + " is not a SendMailEncryption value.");
    }

    /**
     * Gets the value as a LoadBalancingAlgorithm
     * @return the value if the enum represents a LoadBalancingAlgorithm value
     * @throws ClassCastException if the enum does not represent a LoadBalancingAlgorithm value
     */
    public LoadBalancingAlgorithm getLoadBalancingAlgorithm(){
        if (getDefaultValue() instanceof LoadBalancingAlgorithm)
            return (LoadBalancingAlgorithm)getValue();
        else
            throw new ClassCastException (name() + " is not a LoadBalancingAlgorithm value.");
    }

    /**
     * Gets the value as a MailServersAlgorithm
     * @return the value if the enum represents a MailServersAlgorithm
     * @throws ClassCastException if the enum does not represent a MailServersAlgorithm value.
     */
    public MailServersAlgorithm getMailServersAlgorithm(){
        if (getDefaultValue() instanceof MailServersAlgorithm)
            return (MailServersAlgorithm)getValue();
        else
            throw new ClassCastException (name() + " is not a MailServersAlgorithm value.");
    }

    /**
     * Gets the value as a ConvertDocSizeType
     * @return the value if the enum represents a ConvertDocSizeType
     * @throws ClassCastException if the enum does not represent a ConvertDocSizeType value.
     */
    public ConvertDocSizeType getConvertDocSizeType(){
        if (getDefaultValue() instanceof ConvertDocSizeType)
            return (ConvertDocSizeType)getValue();
        else
            throw new ClassCastException (name() + " is not a ConvertDocSizeType value.");
    }

    public Configuration.Source getCurrentSource() {
        return (this.currentSource);
    }

    public Configuration.Source getDefaultSource() {
        return (this.defaultSource);
    }

    boolean setValue(Source updateSource, Object newValue, boolean persist) {
        boolean changed=false;
        if (null != newValue) {
            try {
                // A String for a non-String setting goes to setValueFromString, which parses it;
                // String settings take this branch and compare directly.
                if (newValue instanceof String && !getValueClass().isAssignableFrom(String.class)) {
                    changed = setValueFromString(updateSource, (String)newValue, persist); 
                } else {
                    // getValue throws NullPointerException when both the current and default
                    // values are null; the catch below turns that into a logged failure that
                    // returns false.
                    Object oldValue = getValue();
                    // use Arrays.equals instead of equals if we are working with arrays types
                    // otherwise use standard equals
                    boolean valueChanged;
                    // Arrays need Arrays.equals, because equals on arrays compares identity and
                    // would report every new array as a change.
                    if (oldValue instanceof String[]) {
                        valueChanged = !Arrays.equals((String[])oldValue, (String[])newValue);
                    }
                    else {
                        if (oldValue instanceof int[]) {
                            valueChanged = !Arrays.equals((int[])oldValue, (int[])newValue);
                        }
                        else {
                            valueChanged = !newValue.equals(oldValue);
                        }
                    }
                    // A value equal to the current one still counts as a change when it arrives
                    // from a different source, so the source is updated and the change is
                    // persisted, but nothing is audited, since auditing depends only on
                    // valueChanged.
                    changed = !updateSource.equals(this.currentSource) || valueChanged;
                    if (changed) {
                        // The type check happens only after the change test, so a value of the
                        // wrong class is logged and rejected here with changed forced to false,
                        // and the in-memory state is left untouched.
                        if (getValueClass().isAssignableFrom(newValue.getClass())) {
                            // newIsDefault is checked with arrays in mind like oldIsDefault
                            boolean newIsDefault;
                            if ( getDefaultValue() instanceof String[]) {
                                newIsDefault = Arrays.equals((String[])getDefaultValue(), (String[])newValue);
                            }
                            else if ( getDefaultValue() instanceof int[]) {
                                newIsDefault = Arrays.equals((int[])getDefaultValue(), (int[])newValue);
                            }
                            else {
                                newIsDefault = getDefaultValue().equals(newValue);
                            }
                            // Storing the default as null keeps isDefaultValue true, so an
                            // explicit set to the default value is treated the same as never
                            // having been set, and the source goes back to the default source.
                            if (newIsDefault) {
                                this.currentValue = null;
                                this.currentSource = this.defaultSource;
                            } else {
                                this.currentValue = newValue;
                                this.currentSource = updateSource;
                            }
                            if (persist) {
                                getBackend().setValue(Configuration.this);
                            }
                            if (valueChanged) {
                                if (isAllowedToAuditLog 
                                        && XLogManager.getInstance().isLoggingAudit() 
                                        && initializationState.compareTo(InitializationState.AUDITED) >= 0) {
                                    boolean oldIsDefault;
                                    
                                    if (getDefaultValue() instanceof String[]) {
                                        oldIsDefault = Arrays.equals((String[])getDefaultValue(), (String[])oldValue);
                                    }
                                    else if (getDefaultValue() instanceof int[]) {
                                        oldIsDefault = Arrays.equals((int[])getDefaultValue(), (int[])oldValue);
                                    }
                                    else {
                                        oldIsDefault = getDefaultValue().equals(oldValue);
                                    }
                                    XLogAuditRecord.auditConfigurationChanged(Configuration.this,oldValue,oldIsDefault,newValue,newIsDefault,isRefreshed());
                                }
                            }
                        } else {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5043, 0, MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", newValue, newValue.getClass().getSimpleName(), updateSource, this.name(), getValueClass().getSimpleName(), name(), getValueAsString()));
                            }
                            changed = false;
                        }
                    }
                }
            } catch (Exception e) {
                //catch value errors and report them
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5053, 0, MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", newValue, newValue.getClass().getSimpleName(), updateSource, this.name(), getValueClass().getSimpleName(), name(), getValueAsString())); 
                }
                changed = false;
            }
         } else {
             if (XLog.isLoggable(XLog.FINE)) {
                 XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setValue", 5061, 0, "Attempt to set " + this.name() + " to null is ignored.");
             }
         }
        return (changed);
    }

    public boolean setValue(Object newValue) {
        return(setValue(newValue, false));
    }

    public boolean setValue(Object newValue, boolean persist) {
        // Values set through the public setters always come from RUNTIME. Post-processing and
        // listener notification happen only when something changed, and their failures are logged
        // without undoing the change.
        boolean changed = setValue(Source.RUNTIME, newValue, persist);
        if (changed) {
            try {
                postProcessValue();
                // Listeners receive a set containing only this setting.
                EnumSet<Configuration> changeSet = EnumSet.of(this);
                notifyListeners(changeSet);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5101, 0, "Error trying to notify others about changing " + this.name() + " to " + newValue, e); 
                }
            }
        }
        return(changed);
    }

    /**
     * Sets the extended value to the new value.
     * Note that a null value is ignored.
     * @param newValue A delimited string containing the desired temporary value to set.
     */
    public void setExtendedValue(String newValue) {
        // A null string is ignored and only logged, so this cannot be used to clear the value; use
        // unsetExtendedValue for that.
        if (isExtendedValue()) {
            if (newValue != null) {
                this.key2 = newValue;
                this.currentSource = Source.RUNTIME;
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setExtendedValue", 5119, 0, "Attempt to set extended value of " + this.name() + " to null has been ignored.");
                }
            }
        } else {
            throw new IllegalArgumentException("Configuration parameter " + name() + " is not an extended value.  Use the setValue method instead.");
        }
    }

    /**
     * Sets the extended value to the new value.
     * Note that a null value is ignored.
     * @param newValue The desired value to set, flattened by its delimiter.
     */
    public void setExtendedValue(String[] newValue) {
        if (newValue != null) {
            // The array is joined into the delimited runtime string; getExtendedValueDelimiter
            // throws if this setting is not an extended value.
            this.key2 = flattenStringArray(newValue, getExtendedValueDelimiter());
            this.currentSource = Source.RUNTIME;
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setExtendedValue", 5138, 0, "Attempt to set extended value of " + this.name() + " to null has been ignored.");
            }
        }
    }

    /**
     * Unsets the extended value back to its default value.
     */
    public void unsetExtendedValue() {
        // Clears only the runtime string and the source; a cached currentValue is kept.
        this.key2 = null;
        this.currentSource = Source.DEFAULT;
    }

    boolean setValueFromString(Source updateSource, String stringValue, boolean persist) {
        boolean rc = false;

        // Null input is ignored and returns false; an empty string is accepted only when the
        // default value is a String, so every other type keeps its current value when given "".
        if ((null != stringValue) && ((stringValue.length() > 0) || (getDefaultValue() instanceof String))) {
            Object newValue = null;
            StringBuilder sbChoices = null;
            try {
                if (getDefaultValue() instanceof Boolean) {
                    // "1" counts as true as well as any case of "true"; every other text,
                    // including "0" and "yes", becomes false and never throws.
                    newValue = ("1".equals(stringValue) || Boolean.valueOf(stringValue));
                } else if (getDefaultValue() instanceof Short) {
                    // decode accepts hex ("0x1F" gives 31), "#" hex and a leading-zero octal form,
                    // so "010" becomes 8, not 10; text out of range throws and lands in the catch
                    // below.
                    newValue = Short.decode(stringValue);
                } else if (getDefaultValue() instanceof Integer) {
                    newValue = Integer.decode(stringValue);
                } else if (getDefaultValue() instanceof Long) {
                    newValue = Long.decode(stringValue);
                } else if (getDefaultValue() instanceof Float) {
                    newValue = Float.parseFloat(stringValue);
                } else if (getDefaultValue() instanceof Double) {
                    newValue = Double.parseDouble(stringValue);
                } else if (getDefaultValue() instanceof String) {
                    newValue = stringValue.trim();
                } else if (getDefaultValue() instanceof String[]) {
                    String newValueStr = stringValue.trim();
                    if (newValueStr.isEmpty()) {
                        // A blank array value gets one entry holding a single space, not an empty
                        // array, because " ".split(",") gives [" "] and these entries are not
                        // trimmed.
                        newValueStr = " "; // An empty value becomes a single blank entry
                        newValue = newValueStr.split(",");
                    } else {
                        // Accepts the bracketed form valueToString writes, so "[a, b]" becomes
                        // {"a","b"}; quote marks written by valueToString are not stripped and
                        // stay part of each entry.
                        if ((1 < newValueStr.length()) && ('[' == newValueStr.charAt(0))
                                && (']' == newValueStr.charAt(newValueStr.length() - 1))) {
                            newValueStr = newValueStr.substring(1, newValueStr.length() - 1);
                        }
                        // split drops trailing empty strings, so "a,b,," gives two entries while
                        // "a,,b" keeps an empty middle entry.
                        newValue = newValueStr.split(",");
                        String[] newValueArray = (String[]) newValue;
                        for (int i = 0; i < newValueArray.length; i++) {
                            newValueArray[i] = newValueArray[i].trim();
                        }
                        newValue = newValueArray;
                    }
                } else if (getDefaultValue() instanceof int[]) {
                    String newValueStr = stringValue.trim();
                    if (newValueStr.isEmpty()) {
                        // An empty int array value becomes the one-entry array {0}.
                        newValueStr = "0";
                    } else if ((1 < newValueStr.length()) && ('[' == newValueStr.charAt(0))
                            && (']' == newValueStr.charAt(newValueStr.length() - 1))) {
                        newValueStr = newValueStr.substring(1, newValueStr.length() - 1);
                    }
                    String[] strValues = newValueStr.split(",");
                    int[] newValueArray = new int[strValues.length];
                    for (int i = 0; i < newValueArray.length; i++) {
                        // Any entry that is not an integer, including an empty one from "1,,2",
                        // throws and rejects the whole value.
                        newValueArray[i] = Integer.parseInt(strValues[i].trim());
                    }
                    newValue = newValueArray;
                } else if (getDefaultValue() instanceof InstallationType) {
                    try {
                        newValue = InstallationType.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        InstallationType[] values = InstallationType.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof LogLevel) {
                    try {
                        // valueByString also accepts a one-digit level, so "3" gives INFO.
                        newValue = LogLevel.valueByString(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        LogLevel[] values = LogLevel.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailDuplicateAction) {
                    try {
                        newValue = SendMailDuplicateAction.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailDuplicateAction[] values = SendMailDuplicateAction.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailEncryption) {
                    try {
                        newValue = SendMailEncryption.valueOf(stringValue.toLowerCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailEncryption[] values = SendMailEncryption.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailSaveOptions) {
                    try {
                        newValue = SendMailSaveOptions.valueOf(stringValue.toLowerCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailSaveOptions[] values = SendMailSaveOptions.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof LoadBalancingAlgorithm) {
                    try {
                        newValue = LoadBalancingAlgorithm.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        LoadBalancingAlgorithm[] values = LoadBalancingAlgorithm.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof MailServersAlgorithm) {
                    try {
                        newValue = MailServersAlgorithm.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        MailServersAlgorithm[] values = MailServersAlgorithm.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof PrimeSyncFirstSyncApplications) {
                    try {
                        newValue = PrimeSyncFirstSyncApplications.valueOf(stringValue.toUpperCase(Locale.ENGLISH)
                                .trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        PrimeSyncFirstSyncApplications[] values = PrimeSyncFirstSyncApplications.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof ConvertDocSizeType) {
                    try {
                        newValue = ConvertDocSizeType.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        ConvertDocSizeType[] values = ConvertDocSizeType.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                }

                // A null newValue with a choices list means an unknown enum name; a null without
                // one means the default type matched no branch above. Both are logged and return
                // false.
                if (null != newValue) {
                    rc = setValue(updateSource, newValue, persist);

                } else if ((null != sbChoices) && (0 < sbChoices.length())) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5434, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES", stringValue, stringValue
                                        .getClass().getSimpleName(), updateSource, name(), getValueClass()
                                        .getSimpleName(), name(), getValueAsString(), sbChoices));
                    }

                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5440, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", stringValue, stringValue.getClass()
                                        .getSimpleName(), updateSource, name(), getValueClass().getSimpleName(), name(),
                                        getValueAsString()));
                    }

                }

            } catch (Exception e) {
                if ((null != sbChoices) && (0 < sbChoices.length())) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5449, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES", stringValue, stringValue
                                        .getClass().getSimpleName(), updateSource, name(), getValueClass()
                                        .getSimpleName(), name(), getValueAsString(), sbChoices));
                    }

                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5455, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", stringValue, stringValue.getClass()
                                        .getSimpleName(), updateSource, name(), getValueClass().getSimpleName(), name(),
                                        getValueAsString()));
                    }

                }

                rc = false;
            }
        }

        return rc;
    }

    public static EnumSet<Configuration> getExtParms() {
        return extParms;
    }

    /**
     * Matches against the whole constant name, so "NTS_.*" selects every parameter starting with
     * NTS_. A pattern that matches nothing gives an empty set.
     */
    public static EnumSet<Configuration> getEnumSet(String regex) {
        EnumSet<Configuration> parametersOfInterest = EnumSet.noneOf(Configuration.class);

        for (Configuration parameter : Configuration.values()) {
            if (parameter.name().matches(regex)) {
                parametersOfInterest.add(parameter);
            }
        }

        return parametersOfInterest;
    }

    public static EnumSet<Configuration> addListener(ConfigurationListener listener, String regex) {
        EnumSet<Configuration> parametersOfInterest = getEnumSet(regex);

        return addListener(listener, parametersOfInterest);
    }

    /**
     * A listener registered again replaces its earlier set, and the earlier set is returned; null
     * is returned when the listener is new. The set is stored as given, so later changes to it
     * affect which changes the listener gets.
     */
    public static EnumSet<Configuration> addListener(ConfigurationListener listener,
            EnumSet<Configuration> parametersOfInterest) {
        return listeners.put(listener, parametersOfInterest);
    }

    public static EnumSet<Configuration> removeListener(ConfigurationListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Each listener receives only the changed parameters it asked for and is skipped when none of
     * them changed. The stored set is cloned first so retainAll does not shrink the registration.
     */
    private static void notifyListeners(EnumSet<Configuration> changeSet) {

        if (!changeSet.isEmpty()) {
            for (ConfigurationListener listener : listeners.keySet()) {
                EnumSet<Configuration> parametersOfInterest = listeners.get(listener).clone();
                // Keep only the changed parameters this listener is interested in
                parametersOfInterest.retainAll(changeSet);

                if (!parametersOfInterest.isEmpty()) {
                    listener.configurationChanged(parametersOfInterest);
                }
            }
        }
    }

    /**
     * With markers, arrays come out as ["a","b"] or [1,2] and strings in quotes; without markers,
     * a String comes back unchanged and arrays are not bracketed. String array entries are quoted
     * either way.
     */
    private String valueToString(Object value, boolean isAddMarkers) {

        if (value instanceof String[]) {
            StringBuilder sb = new StringBuilder(512);
            if (isAddMarkers) {
                sb.append('[');
            }
            boolean first = true;
            for (String str : (String[]) value) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append('"').append(str).append('"');
            }
            if (isAddMarkers) {
                sb.append(']');
            }
            return sb.toString();
        } else if (value instanceof int[]) {
            StringBuilder sb = new StringBuilder(512);
            if (isAddMarkers) {
                sb.append('[');
            }
            boolean first = true;
            for (int str : (int[]) value) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(str);
            }
            if (isAddMarkers) {
                sb.append(']');
            }
            return sb.toString();
        } else if (value instanceof String) {
            if (!isAddMarkers) {
                return (String) value;
            } else {
                StringBuilder sb = new StringBuilder(512);
                sb.append('"').append(value).append('"');
                return sb.toString();
            }
        } else {
            return value.toString();
        }

    }

    public boolean isPasswordParm() {
        return passwordParms.contains(this);
    }

    /**
     * Password parameters are always masked, so their value is never shown.
     */
    public String currentValueToString() {
        if (isPasswordParm()) {
            return "\"********\"";
        }

        return valueToString(getValue(), true);
    }

    public String defaultValueToString() {
        if (isPasswordParm()) {
            return "\"********\"";
        }

        return valueToString(getDefaultValue(), true);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name());

        sb.append(" = ").append(currentValueToString());

        if (!isDefaultValue()) {
            sb.append(" (default = ").append(defaultValueToString()).append(')');
        }

        // The extended text is masked for password parameters in the same way.
        if (isExtendedValue()) {
            sb.append(" (ext = \"").append(isPasswordParm() ? "********" : getString()).append("\")");
        }

        return sb.toString();
    }

    public String migrateValue(String value) {
        return value;
    }

    /**
     * Every report section is sorted by comparator. Invalid values are listed first, then values
     * changed from their default, then all values except those the gatekeeper overrides.
     */
    public static String configToString() {
        Set<Configuration> allValues = new TreeSet<Configuration>(/* ascending */comparator);
        Set<Configuration> nonDefaultValues = new TreeSet<Configuration>(/* ascending */comparator);
        Map<Configuration, ComponentNotStartedException> invalidValues = new TreeMap<Configuration, ComponentNotStartedException>(
                /* ascending */comparator);

        for (Configuration parm : Configuration.values()) {
            allValues.add(parm);
            if (!parm.isDefaultValue()) {
                nonDefaultValues.add(parm);
            }
            try {
                parm.checkValidity();
            } catch (ComponentNotStartedException e) {
                invalidValues.put(parm, e);
            }
        }

        StringBuilder sb = new StringBuilder(128);

        if (!invalidValues.isEmpty()) {
            sb.append(ISyncConstants.CRLF).append("Invalid configuration values:");
            sb.append(ISyncConstants.CRLF).append("-----------------------------").append(ISyncConstants.CRLF);
            for (Map.Entry<Configuration, ComponentNotStartedException> entry : invalidValues.entrySet()) {
                sb.append(entry.getKey().toString()).append(' ').append(entry.getValue().getMessage()).append(
                        ISyncConstants.CRLF);
            }
        }

        if (!nonDefaultValues.isEmpty()) {
            sb.append(ISyncConstants.CRLF).append("Non-default configuration values:");
            sb.append(ISyncConstants.CRLF).append("--------------------------------").append(ISyncConstants.CRLF);
            for (Configuration parm : nonDefaultValues) {
                sb.append(parm.toString()).append(ISyncConstants.CRLF);
            }
        }

        sb.append(ISyncConstants.CRLF).append("All configuration values:");
        sb.append(ISyncConstants.CRLF).append("-------------------------").append(ISyncConstants.CRLF);
        for (Configuration parm : allValues) {
            // Overridden values are left out only of the full list; they can still appear in the
            // invalid and non-default sections.
            if (!Gatekeeper.isOverridingConfiguration(parm)) { // Skip values the gatekeeper overrides
                sb.append(parm.toString()).append(ISyncConstants.CRLF);
            }
        }

        return sb.toString();
    }

    /**
     * True either in a production LOTUS_LIVE_NOTES installation or when the debug flag is set.
     */
    public static boolean isInstallLotusLive() {
        return ((NTS_INSTALLATION_TYPE.getInstallationType() == InstallationType.LOTUS_LIVE_NOTES) || // Production
                                                                                                     // environment
                NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()); // Debug environment
    }

    /**
     * Only a LotusLive installation whose SAAS_SERVER_ROLE is 2 counts.
     */
    public static boolean isSaasMailServer() {
        return (isInstallLotusLive() && (SAAS_SERVER_ROLE.getInt() == 2));
    }

    public static boolean isOutlookOnlyServer() {
        return NTS_OUTLOOK_ONLY.getBoolean();
    }

    public static boolean isLoadBalancingAlgorithmAI() {
        return NTS_LOAD_BALANCING_ALGORITHM.getLoadBalancingAlgorithm() == LoadBalancingAlgorithm.AI;
    }

    public static boolean isLoadBalancingAlgorithmRequest() {
        return NTS_LOAD_BALANCING_ALGORITHM.getLoadBalancingAlgorithm() == LoadBalancingAlgorithm.REQUEST;
    }

    public static boolean isMailServersAlgorithmPrimary() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.PRIMARY;
    }

    public static boolean isMailServersAlgorithmTimeBased() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.PINGTIME;
    }

    public static boolean isMailServersAlgorithmRequiresLocal() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.LOCALONLY;
    }

    public static boolean isMailServersAlgorithmPrefersLocal() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.LOCALPREFER;
    }

    /**
     * Treated as "user" when the option is still the default, when its text contains "user", or
     * when neither "always" nor "never" is present.
     */
    public static boolean isSendMailSaveOptionUser() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.isDefaultValue() || (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(
                Locale.ENGLISH).indexOf(SendMailSaveOptions.user.name()) != -1)
                || (!isSendMailSaveOptionAlways() && !isSendMailSaveOptionNeverSave()));
    }

    /**
     * These checks search the stored text for a substring, so one value can hold several options,
     * such as "always,noatt".
     */
    public static boolean isSendMailSaveOptionAlways() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH).indexOf(
                SendMailSaveOptions.always.name()) != -1);
    }

    public static boolean isSendMailSaveOptionNeverSave() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH).indexOf(SendMailSaveOptions.never.name()) != -1);
    }

    /**
     * "never" counts as no attachments too.
     */
    public static boolean isSendMailSaveOptionNoAttachments() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH)
                .indexOf(SendMailSaveOptions.noatt.name()) != -1) || isSendMailSaveOptionNeverSave();
    }

    /**
     * Both the gatekeeper feature must be enabled and the application name must appear in the
     * upper-cased list. This is a substring test, so FOLDERS also matches any longer name that
     * contains it.
     */
    public static boolean isPrimeSyncFirstSyncAppplicationApplicable(PrimeSyncFirstSyncApplications config) {
        return (Gatekeeper.PRIME_SYNC_FIRST_SYNCS.isFeatureEnabled() && (NTS_PRIMESYNC_FIRST_SYNCS_APPS
                .getString().toUpperCase(Locale.ENGLISH).indexOf(config.name()) != -1));
    }

    public static int getSendMailEncryptionType() {
        return NTS_SENDMAIL_ENCRYPTION.getSendMailEncryption().getType();
    }

    public static boolean isConvertAllDocTypes() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.ALL;
    }

    public static boolean isConvertMIMEOnly() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.MIME;
    }

    public static boolean isConvertRTFOnly() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.RTF;
    }
}
