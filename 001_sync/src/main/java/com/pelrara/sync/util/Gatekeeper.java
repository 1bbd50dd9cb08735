package com.pelrara.sync.util;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lotus.domino.Document;
import lotus.domino.Item;

/**
 * The Gatekeeper class contains a list of features that are used to determine
 * availability of features based on the server and/or account
 * 
 *
 */
public enum Gatekeeper {

	/**
	 * Each constant pairs a SaaS gatekeeper feature name with an optional notes.ini Configuration
	 * and a client capability field name. It also carries an optional Verse flag and an optional
	 * server-wide flag. The constructor chosen by the argument list decides which of these are
	 * set; the rest default to null, "" or false.
	 */
	ABORTED_SYNC_CLEAR_TAGS("SAAS_FEATURE_TRAVELER_ABORTED_SYNC_CLEAR_TAGS",
			Configuration.NTS_TSS_ABORTED_SYNC_CLEAR_TAGS),
	// feature set for Traveler
	ACCESS_ENDPOINT_TRAVELER("SAAS_FEATURE_TRAVELER_ACCESS", false),
	ACCESS_ENDPOINT_TRAVELER_ALT("SAAS_FEATURE_TRAVELER_BAUTH_ACCESS", false),
	ACTIVE_ACTIVE_ENABLED("SAAS_FEATURE_TRAVELER_ACTIVE_ACTIVE_ENABLED",
			Configuration.NTS_ACTIVE_ACTIVE_ENABLED, "", false, true),
	ACTIVE_ACTIVE_USE_DELAYS("SAAS_FEATURE_TRAVELER_ACTIVE_ACTIVE_USE_DELAYS",
			Configuration.NTS_ACTIVE_ACTIVE_USE_DELAYS, "", false, true),
		ACTIVESYNC_16_ALLOWED_DEVICES_APPLE("SAAS_FEATURE_TRAVELER_AS16X_APPLE", false),
	ACTIVESYNC_16_ALLOWED_DEVICES_MAAS360("SAAS_FEATURE_TRAVELER_AS16X_MAAS360", false),
	ACTIVESYNC_16_ALLOWED_DEVICES_SECUREPIM("SAAS_FEATURE_TRAVELER_AS16X_SECUREPIM", false),
	ADAPTIVE_FILTER_SYNC("SAAS_FEATURE_TRAVELER_ADAPTIVE_FILTER_SYNC",
			Configuration.NTS_AFS_ENABLED),
	ADAPTIVE_INITIAL_SYNC("SAAS_FEATURE_TRAVELER_ADAPTIVE_INITIAL_SYNC",
			Configuration.NTS_AIS_ENABLED),
	API_PARTIAL_RESULTS(
			"SAAS_FEATURE_TRAVELER_API_PARTIAL_RESULTS",
			Configuration.NTS_REST_API_SCN_PARTIAL_REQUEST_ENABLED, "",
			false, true),
	APNS_PUSH_APPLE_TODO_PRODUCTION("SAAS_FEATURE_TRAVELER_APNS_TODO_PRODUCTION",
			Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION),
	APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION("SAAS_FEATURE_TRAVELER_APNS_VERSE_CITRIX_PRODUCTION",
			Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION),
	APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION("SAAS_FEATURE_TRAVELER_APNS_VERSE_IBM_PRODUCTION",
			Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION),
	APNS_VERSE_PUSH_ALERTS_PRIMESYNC("SAAS_FEATURE_TRAVELER_FEATURE_3",
			Configuration.NTS_PUSH_ALERTS_PRIMESYNC),
	APNS_VERSE_SYNC_HEARTBEAT("SAAS_FEATURE_TRAVELER_APNS_VERSE_SYNC_HEARTBEAT",
			Configuration.NTS_SYNCML_HEARTBEAT_APNS_ENABLED),
	CALENDAR_ATTACHMENTS("SAAS_FEATURE_TRAVELER_CALENDAR_ATTACHMENTS",
			Configuration.NTS_CALENDAR_ATTACHMENTS),
	CALENDAR_AUTO_EVENT_REPAIR("SAAS_FEATURE_TRAVELER_AUTO_EVENT_REPAIR",
			Configuration.NTS_REPAIR_MEETING),
	CALENDAR_BEST_FIT_PARENT("SAAS_FEATURE_TRAVELER_CALENDAR_BEST_FIT_PARENT",
			Configuration.NTS_CALENDAR_BEST_FIT_PARENT),
	CALENDAR_CANCEL_HANDLING("SAAS_FEATURE_TRAVELER_CANCEL_HANDLING",
			Configuration.NTS_CALENDAR_CANCEL_HANDLING),
	CALENDAR_COUNTER_SUPPORT("SAAS_FEATURE_TRAVELER_CALENDAR_COUNTER",
			Configuration.NTS_COUNTER_SUPPORT),
	CALENDAR_ENCRYPTED_NOTICES("SAAS_FEATURE_TRAVELER_CALENDAR_ENCRYPTED_NOTICES",
			Configuration.NTS_CALENDAR_ENCRYPTED_NOTICES),
	CALENDAR_GHOST_IOS_INITIAL("SAAS_FEATURE_TRAVELER_CALENDAR_GHOSTING_INITIAL",
			Configuration.NTS_IOS_CALENDAR_INITIAL_GHOST),
	CALENDAR_GROUP_EXPANSION("SAAS_FEATURE_TRAVELER_FYIGROUP_EXPANSION",
			Configuration.NTS_CALENDAR_GROUP_EXPANSION),
	CALENDAR_IOS_GHOSTING("SAAS_FEATURE_TRAVELER_CALENDAR_GHOSTING",
			Configuration.NTS_IOS_CALENDAR_07),
	CALENDAR_SYNCML_GHOSTING("SAAS_FEATURE_TRAVELER_SYNCML_GHOSTING", Configuration.NTS_CALENDAR_GHOSTING_SYNCML, "tsGhosting"),
	CALENDAR_IMSMO_GHOSTING("SAAS_FEATURE_TRAVELER_IMSMO_GHOSTING", Configuration.NTS_CALENDAR_GHOSTING_IMSMO, "tsIMSMOGhosting"),
	CALENDAR_TENTATIVE_GHOSTING("SAAS_FEATURE_TRAVELER_CALENDAR_TENTATIVE_GHOSTING",
			Configuration.NTS_CALENDAR_TENTATIVE_GHOSTING),
	CLIENT_INSTALL_ANDROID_FROM_APP_STORE("SAAS_FEATURE_TRAVELER_DOWNLOAD_FROM_PLAYSTORE",
			Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID_APP_STORE),
	CLIENT_INSTALL_ANDROID_FROM_TRAVELER_SERVER("SAAS_FEATURE_TRAVELER_DOWNLOAD_FROM_TRAVELER_SERVER",
			Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID_TRAVELER_SERVER),
	CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER("SAAS_FEATURE_TRAVELER_GENERATE_APPLE_PROFILE",
			Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_APPLE),
	CLIENT_INSTALL_VERSE_IOS_FROM_APP_STORE("SAAS_FEATURE_TRAVELER_DOWNLOAD_FROM_ITUNES",
			Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_APPLE_IBM),
	CONNECTIONS_COMMUNITIES("SAAS_FEATURE_TRAVELER_CONNECTIONS_COMMUNITIES",
			Configuration.NTS_CONNECTIONS_COMMUNITIES_SUPPORT, "tsConnectionsCommunities", true),
	CONNECTIONS_FILES("SAAS_FEATURE_TRAVELER_CONNECTIONS_FILES", Configuration.NTS_CONNECTIONS_FILES_SUPPORT,
			"tsConnectionsFiles", true),
	CONNECTIONS_PROFILES("SAAS_FEATURE_TRAVELER_CONNECTIONS_PROFILES",
			Configuration.NTS_CONNECTIONS_PROFILES_SUPPORT, "tsConnectionsProfiles", true),
	CONSTRAINED_HIGH_USAGE_LONG_RUNNING_THREADS("SAAS_FEATURE_TRAVELER_CONSTRAINED_HIGH_USAGE_LONG_RUNNING",
			Configuration.NTS_CONSTRAINT_HIGH_USAGE_LONG_RUNNING, "", false, true),
	CONTACT_PERSONAL_GROUPS("SAAS_FEATURE_TRAVELER_CONTACT_PERSONAL_GROUPS",
			Configuration.NTS_CONTACTS_GROUPS, "tsContactsGroups"),
	CONTACT_VCARD4(
			"SAAS_FEATURE_TRAVELER_CONTACT_VCARD4", Configuration.NTS_CONTACTS_VCARD4, "tsContactsVCard4"),
	CONTACT_VCARD4_FORMAT(
			"SAAS_FEATURE_TRAVELER_CONTACT_VCARD4_FORMAT", Configuration.NTS_CONTACTS_VCARD4_FORMAT, "tsContactsVCard4Format"),	
	DB_CONNECTION_THROTTLING("SAAS_FEATURE_TRAVELER_DB_CONNECTION_THROTTLING",
			Configuration.NTS_DB_CONNECTION_THROTTLING, "", false, true),
	DB2_USE_ALTERNATE_CONFIGURATION("SAAS_FEATURE_TRAVELER_DB2_USE_ALTERNATE_CONFIGURATION",
			Configuration.NTS_DB_CONNECTION_USE_ALTERNATE_CONFIGURATION, "", false, true),
	DB2_USE_MANUAL_FAILOVER("SAAS_FEATURE_TRAVELER_DB2_USE_MANUAL_FAILOVER",
			Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER, "", false, true),
	DB2_VALIDATE_FAILOVER_SERVER("SAAS_FEATURE_TRAVELER_DB2_VALIDATE_FAILOVER_SERVER",
			Configuration.NTS_DB2_VALIDATE_FAILOVER_SERVER, "", false, true),
	DBU_CACHE_ENABLED("SAAS_FEATURE_TRAVELER_DBU_CACHE_ENABLED",
			Configuration.NTS_DBU_CACHE_ENABLED),
	DEVICE_FILTER_TIME_OFFSET_RANGE("SAAS_FEATURE_TRAVELER_DEVICE_FILTER_TIME_OFFSET_RANGE", Configuration.NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_ENABLED),
	DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO("SAAS_FEATURE_TRAVELER_CALENDAR_LIMITS_IMSMO",
			Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_ENABLED),
	DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE("SAAS_FEATURE_TRAVELER_CALENDAR_LIMITS_MOBILE",
			Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_ENABLED),
	DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO("SAAS_FEATURE_TRAVELER_MAIL_LIMITS_IMSMO",
			Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_ENABLED),
	DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE("SAAS_FEATURE_TRAVELER_MAIL_LIMITS_MOBILE",
			Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_ENABLED),
	DO_NOT_RUN("SAAS_FEATURE_TRAVELER_DO_NOT_RUN",
			Configuration.NTS_DEBUG_DO_NOT_RUN, "", false, true),
	FATAL_HANDLER("SAAS_FEATURE_TRAVELER_FATAL_HANDLER",
			Configuration.NTS_FATAL_HANDLER, "", false, true),
	FAVORITES("SAAS_FEATURE_TRAVELER_FAVORITES",
			Configuration.NTS_FAVORITES_SUPPORT, "tsFavorites", true),
	FOLDER_USE_CONSTANT_FOLDER_UNIDS("SAAS_FEATURE_TRAVELER_USE_CONSTANT_FOLDER_UNIDS", 
			Configuration.NTS_FOLDER_USE_CONSTANT_UNIDS),
	FOLDER_USE_CONSTANT_FOLDER_UNIDS_MIGRATION("SAAS_FEATURE_TRAVELER_USE_CONSTANT_FOLDER_UNIDS_MIGRATION",
			Configuration.NTS_FOLDER_USE_CONSTANT_UNIDS_MIGRATION),
	FONT_CONVERSION("SAAS_FEATURE_TRAVELER_FONT_CONVERSION",
			Configuration.NTS_FONT_CONVERSION),
	FREE_BUSY("SAAS_FEATURE_TRAVELER_FREE_BUSY", Configuration.NTS_FREE_BUSY_SUPPORT, "tsResolveRecipients"),
	GOOGLE_MESSAGING_FCM("SAAS_FEATURE_TRAVELER_GOOGLE_MESSAGING_FCM",
			Configuration.NTS_PUSH_ENABLE_FCM, "tsPushFCM"),
	GOOGLEPLAY_FORCE_UPGRADE("SAAS_FEATURE_TRAVELER_FORCE_PLAYSTORE_UPGRADE",
			Configuration.NTS_CLIENT_UPDATE_ANDROID_FROM_APP_STORE, "tsGooglePlayUpgrade"),
	HEARTBEAT_PINGS("SAAS_FEATURE_TRAVELER_HEARTBEAT_PINGS",
			Configuration.NTS_TSS_HEARTBEAT_PINGS_INCLUDED, "", false, true),
	HEARTBEAT_TAKEOVER_LOCAL_SITE_ONLY(
			"SAAS_FEATURE_TRAVELER_HEARTBEAT_TAKEOVER_LOCAL_SITE_ONLY",
			Configuration.NTS_TSS_HEARTBEAT_TAKEOVER_LOCAL_SITE_ONLY, "",
			false, true),
	HONOR_TRASH_DELETE_SETTING("SAAS_FEATURE_TRAVELER_HONOR_TRASH_DELETE_SETTING", 
			Configuration.NTS_SAAS_HONOR_TRASH_DELETE_SETTING),
	IBM_IOS_CLIENT("SAAS_FEATURE_TRAVELER_IBM_IOS_CLIENT", 
			Configuration.NTS_USER_AGENT_ALLOWED_IBM_APPLE),
	IBM_IOS_LOCAL_CONTACTS_SYNC(
			"SAAS_FEATURE_TRAVELER_VERSE_IOS_LOCAL_CONTACTS_SYNC",
			Configuration.NTS_IBM_IOS_LOCAL_CONTACTS_SYNC),
	IDENTITY_VALIDATION_BSS("SAAS_FEATURE_TRAVELER_BSS_IDENTITY_VALIDATION",
			Configuration.NTS_DEBUG_BSS_IDENTITY_VALIDATION, "", false, true),
	IDENTITY_VALIDATION_USER("SAAS_FEATURE_TRAVELER_USER_IDENTITY_VALIDATION",
			Configuration.NTS_IDENTITY_VALIDATION_USER),
	IGNORE_FAILOVER_FOR_DB2_CONNECTION_FAILURE("SAAS_FEATURE_TRAVELER_IGNORE_FAILOVER_DURING_DB2_FAILOVER",
			Configuration.NTS_ACTIVE_ACTIVE_IGNORE_FAILOVER_FOR_DB2_CONNECTION_FAILURE, "", false, true),
	IMSMO_ADDRESS_LOOKUP("SAAS_FEATURE_IMSMO_ADDRESS_LOOKUP", Configuration.NTS_IMSMO_ADDRESS_LOOKUP_ENABLED, "tsIMSMOAddressLookup"),
	IMSMO_ALLOW_DELEGATION("SAAS_FEATURE_IMSMO_ALLOW_DELEGATION", Configuration.NTS_IMSMO_ALLOW_DELEGATION_ENABLED, "tsIMSMOAllowDelegation"),
	IMSMO_AUTO_LOGIN("SAAS_FEATURE_IMSMO_AUTO_LOGIN", Configuration.NTS_IMSMO_AUTO_LOGIN_ENABLED, "tsIMSMOAutoLogin"),
	IMSMO_DATA_ACCUMULATION("SAAS_FEATURE_IMSMO_REQUEST_UNLIMITED_DATA", Configuration.NTS_IMSMO_DATA_ACCUMULATION_ENABLED, "tsIMSMODataAccumulation"),
	IMSMO_SEND_ALL_REST("SAAS_FEATURE_IMSMO_SEND_ALL_REST_ENABLED", Configuration.NTS_IMSMO_SEND_ALL_REST_ENABLED, "tsIMSMOSendAllREST"),
	IMSMO_SEND_ENCRYPTED_REST("SAAS_FEATURE_IMSMO_SEND_ENCRYPTED_REST_ENABLED", Configuration.NTS_IMSMO_SEND_ENCRYPTED_REST_ENABLED, "tsIMSMOSendEncryptedREST"),
	IMSMO_VERSE_SEARCH("SAAS_FEATURE_IMSMO_VERSE_SEARCH", Configuration.NTS_IMSMO_VERSE_SEARCH_ENABLED, "tsIMSMOVerseSearch"),
	IMSMO_X_ALT_DESC("SAAS_FEATURE_IMSMO_X_ALT_DESC", Configuration.NTS_IMSMO_X_ALT_DESC),
	INVITEE_STATUS(
			"SAAS_FEATURE_TRAVELER_INVITEE_STATUS", Configuration.NTS_INVITEE_STATUS_ENABLED, "tsInviteeStatus"),
	JUNK_SYNC("SAAS_FEATURE_TRAVELER_JUNK_SYNC", Configuration.NTS_FOLDER_JUNK_SYNC, "tsJunkSync"),
	LOAD_BALANCING_AWAIT_CONFIRMATION("SAAS_FEATURE_TRAVELER_LOAD_BALANCING_AWAIT_CONFIRMATION",
			Configuration.NTS_LOAD_BALANCING_AWAIT_CONFIRMATION, "", false, true),
	LOAD_BALANCING_DB_CHECK(
			"SAAS_FEATURE_TRAVELER_LOAD_BALANCING_DB_CHECK", Configuration.NTS_LOAD_BALANCING_DB_CHECK),
	LOAD_BALANCING_SUPPORT_NOT_ME(
			"SAAS_FEATURE_TRAVELER_SUPPORT_MONITOR_NOT_ME_HDR", Configuration.NTS_LOAD_BALANCING_SUPPORT_NOT_ME),
	MAM_POLICIES("SAAS_FEATURE_TRAVELER_MAM_POLICIES",
			Configuration.NTS_MAM_POLICY_SUPPORTED),
	MDMAPI("SAAS_FEATURE_TRAVELER_MANAGEMENT_API"),
	MDMAPI_SAASSERVERS_IGNORE_HA("SAAS_FEATURE_TRAVELER_APIMAP_IGNORE_HA"),
	MDMAPI_DEVICEACCESS("SAAS_FEATURE_TRAVELER_DEVICEACCESS_API"),
	MDMAPI_DEVICEACCESS_CONFIG("SAAS_FEATURE_ADMIN_REST_API_TRAVELER_CONFIG"),
	MDMAPI_DEVICEACCESS_MIGRATE("SAAS_FEATURE_ADMIN_REST_API_TRAVELER_CONFIG_MIGRATION"),
	MIME_DOCUMENT_PROCESSING("SAAS_FEATURE_TRAVELER_MIME_PROCESSING",
			Configuration.NTS_MIME_NATIVE_PROCESSING),
	MIME_ENSURE_PLAIN_TEXT("SAAS_FEATURE_TRAVELER_MIME_ENSURE_PLAIN_TEXT",
			Configuration.NTS_MIME_ENSURE_PLAIN_TEXT),
	MUTE_THREADS("SAAS_FEATURE_TRAVELER_MUTE_THREADS", Configuration.NTS_MUTETHREAD_SUPPORT, "tsMuteThread", true),
	NATIVE_CONVERT_LIMIT_ENABLE("SAAS_FEATURE_TRAVELER_NATIVE_CONVERT_LIMIT_ENABLE",
			Configuration.NTS_NATIVE_CONVERT_LIMIT_ENABLE),
	NEEDS_ACTION("SAAS_FEATURE_TRAVELER_NEEDS_ACTION", Configuration.NTS_NEEDSACTION_SUPPORT, "tsNeedsAction"),
	NEWRELIC_VERSEMOBILE("SAAS_FEATURE_TRAVELER_NEWRELIC_VERSEMOBILE",
			Configuration.NTS_NEWRELIC_VERSEMOBILE, "tsNewRelicVerseMobile"),
	OUTLOOK_ACCESS("SAAS_FEATURE_OUTLOOK_ACCESS_ENABLED"),
	OUT_OF_OFFICE("SAAS_FEATURE_TRAVELER_OUT_OF_OFFICE", Configuration.NTS_OOO_SUPPORT),
	OUT_OF_OFFICE_USE_MAIL_FILE("SAAS_FEATURE_TRAVELER_OUT_OF_OFFICE_USE_MAIL_FILE", Configuration.NTS_OOO_USE_MAIL_FILE),
	PRIME_SYNC_EVENT_NO_BODY("SAAS_FEATURE_TRAVELER_PRIME_SYNC_EVENT_NO_BODY", 
			Configuration.NTS_PRIMESYNC_EVENT_NO_BODY),
	PRIME_SYNC_FIRST_SYNCS("SAAS_FEATURE_TRAVELER_PRIME_SYNC_FIRST_SYNCS", 
			Configuration.NTS_PRIMESYNC_FIRST_SYNCS_ENABLED),
	PRIME_SYNC_MONITOR_TAKEOVER_SETBACK("SAAS_FEATURE_TRAVELER_PRIME_SYNC_MONITOR_TAKEOVER_SETBACK",
			Configuration.NTS_PRIMESYNC_MONITOR_TAKEOVER_SETBACK_ENABLED),
	PRIME_SYNC_TIME_LIMITS_CALENDAR("SAAS_FEATURE_TRAVELER_CALENDAR_LIMITS", Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_ENABLED),
	PRIME_SYNC_TIME_LIMITS_MAIL("SAAS_FEATURE_TRAVELER_MAIL_LIMITS", Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_ENABLED),
	PRIME_SYNC_USE_VIEWS("SAAS_FEATURE_TRAVELER_PRIME_SYNC_USE_VIEWS",
			Configuration.NTS_PRIMESYNC_USE_VIEWS),
	PRIME_SYNC_USE_ID_TABLES_FOR_MAIL("SAAS_FEATURE_TRAVELER_PRIME_SYNC_USE_ID_TABLES_FOR_MAIL",
			Configuration.NTS_PRIMESYNC_USE_ID_TABLES_FOR_MAIL),
	PUBLISH_INSIGHTS_DOMINO("SAAS_FEATURE_INSIGHTS_PUBLISH",
			Configuration.INSIGHTSPUBLISHOVERRIDE, "", false, true),
	PUBLISH_INSIGHTS_TRAVELER("SAAS_FEATURE_TRAVELER_PUBLISH_INSIGHT", 
			Configuration.NTS_PUBLISH_INSIGHT,"", false, true),
	PUSH_MONITOR_SEARCH_LOCAL_DBS("SAAS_FEATURE_TRAVELER_PUSH_MONITOR_SEARCH_LOCAL_DBS",
			Configuration.NTS_PUSH_MONITOR_SEARCH_LOCAL_DBS, "", false, true),
	SAMETIME_CHAT(
			"SAAS_FEATURE_TRAVELER_SAMETIME_CHAT",
			Configuration.NTS_SAMETIME_CHAT_SUPPORT, "tsSametimeChat", true),
	SAMETIME_MEETINGS(
			"SAAS_FEATURE_TRAVELER_SAMETIME_MEETINGS",
			Configuration.NTS_SAMETIME_MEETINGS_SUPPORT, "tsSametimeMeetings", true),
	SAC_OFFENDERBLOCK("SAAS_FEATURE_SAC_OFFENDERBLOCK", false),
	SAC_TRAVELER("SAAS_FEATURE_SAC_TRAVELER", false),
	SECUREPIM_CLIENT("SAAS_FEATURE_TRAVELER_SECUREPIM_CLIENT", 
			Configuration.NTS_USER_AGENT_ALLOWED_SECUREPIM),
	SMART_FORWARD_REPLY(
			"SAAS_FEATURE_TRAVELER_SMART_FORWARD_REPLY", Configuration.NTS_SFSR_SUPPORT, "tsSmartForwardReply"),
	SMIME("SAAS_FEATURE_TRAVELER_SMIME", Configuration.NTS_SMIME_SUPPORT, "tsSMIME"),
	SOLR("SAAS_FEATURE_TRAVELER_SOLR", Configuration.NTS_SOLR_SUPPORT, "tsSolr", true),
	STATUS_CHANGE_ON_ERROR(
			"SAAS_FEATURE_TRAVELER_STATUS_CHANGE_ON_ERROR", Configuration.NTS_STATUS_ERROR_ENABLED),
	SUGGESTIONS("SAAS_FEATURE_TRAVELER_SUGGESTIONS", Configuration.NTS_SUGGESTIONS_SUPPORT, "tsSuggestions", true),
	SUMMARY_SYNC("SAAS_FEATURE_TRAVELER_SUMMARY_SYNC", Configuration.NTS_SUMMARY_SYNC_ENABLED, "tsSummarySync"),
	TEAM_ANALYTICS("SAAS_FEATURE_TRAVELER_TEAM_ANALYTICS", Configuration.NTS_TEAM_ANALYTICS_SUPPORT, "tsTeamAnalytics", true),
	TRASH_SYNC("SAAS_FEATURE_TRAVELER_TRASH_SYNC", Configuration.NTS_FOLDER_TRASH_SYNC, "tsTrashSync"),
	TRAVELER_ON_MAILSERVER("SAAS_FEATURE_TRAVELER_SERVICEONMAILCLUSTER"),
	USE_ATTACHMENT_DISPLAY_NAME("SAAS_FEATURE_TRAVELER_ATTACHMENT_USE_DISPLAY_NAME",
			Configuration.NTS_ATTACHMENT_USE_DISPLAY_NAME),
	USE_MEMCACHE_DBURL_INDEX("SAAS_FEATURE_TRAVELER_USE_MEMCACHE_FOR_DBURL_INDEX",
			Configuration.NTS_DB_CONNECTION_USE_MEMCACHE_INDEX, "", false, true),
	USER_SESSIONS(
			"SAAS_FEATURE_TRAVELER_USER_SESSIONS_ENABLED",
			Configuration.NTS_USER_SESSION),	
	USER_SITE_VALIDATION(
			"SAAS_FEATURE_TRAVELER_USER_SITE_VALIDATION",
			Configuration.NTS_USER_SITE_VALIDATION),
	WIN_10_MOBILE_CLIENT("SAAS_FEATURE_TRAVELER_WIN_10_MOBILE_CLIENT", 
			Configuration.NTS_USER_AGENT_ALLOWED_WINPHONE_10);

	private final String       saasFeatureName;

	private final Configuration notesiniName;

	private final String       clientCapabilitySetting;

	private final boolean      isPartOfVerse;

	private final boolean      isServerWide;

	/**
	 * This is the only mutable field. Each constant is a process-wide singleton, so a change made
	 * through setIsEnabledByDefault is seen by every thread and every later check.
	 */
	private boolean            isEnabledByDefault;

	/**
	 * Built before the static block runs, so the loop there sees every constant in declaration
	 * order. Every map and set the block fills must stay declared above it, or it would run
	 * against uninitialised fields.
	 */
	static final EnumSet<Gatekeeper>       allFeatures                     = EnumSet.allOf(Gatekeeper.class);

	static final Map<String, Gatekeeper>   allFeaturesByName = new HashMap<String, Gatekeeper>();

	static final Map<String, Gatekeeper>   allFeaturesByCapabilitySetting = new HashMap<String, Gatekeeper>();

	static final Set<Configuration> allConfiguration = new HashSet<Configuration>();

	/**
	 * Holds SaaS feature names whose missing user information has already been reported at SEVERE.
	 * Later misses for the same feature drop to INFO. It is synchronized because checks run on
	 * many dispatch threads at once.
	 */
	static final Set<String> setCalledWithoutUserInformation;

	static {
		for (Gatekeeper feature : allFeatures) {
			allFeaturesByName.put(feature.name(), feature);
			// Constants built without a Configuration add null here, and a HashSet accepts it. On
			// SaaS, isOverridingConfiguration(null) therefore returns true.
			allConfiguration.add(feature.notesiniName);

			// No constructor leaves this field null. Constants without a capability store "", so
			// they all share the "" key. Because the loop runs in declaration order, the last such
			// constant, WIN_10_MOBILE_CLIENT, is the one left under "".
			if (feature.clientCapabilitySetting != null) {
				allFeaturesByCapabilitySetting.put(feature.clientCapabilitySetting, feature);
			}
		}

		setCalledWithoutUserInformation = Collections.synchronizedSet(new HashSet<String>());
	}

	/**
	 * None of the constructors sets isEnabledByDefault. It starts as false and is only changed
	 * through setIsEnabledByDefault.
	 */
	Gatekeeper(String _saasFeatureName) {
		saasFeatureName = _saasFeatureName;
		notesiniName = null;
		clientCapabilitySetting = "";
		isPartOfVerse = false;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, String _clientCapabilitySetting) {
		saasFeatureName = _saasFeatureName;
		notesiniName = null;
		clientCapabilitySetting = _clientCapabilitySetting;
		isPartOfVerse = false;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, String _clientCapabilitySetting, boolean _partOfVerse) {
		saasFeatureName = _saasFeatureName;
		notesiniName = null;
		clientCapabilitySetting = _clientCapabilitySetting;
		isPartOfVerse = _partOfVerse;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, Configuration _notesiniKeyName) {
		saasFeatureName = _saasFeatureName;
		notesiniName = _notesiniKeyName;
		clientCapabilitySetting = "";
		isPartOfVerse = false;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, Configuration _notesiniKeyName, String _clientCapabilitySetting) {
		saasFeatureName = _saasFeatureName;
		notesiniName = _notesiniKeyName;
		clientCapabilitySetting = _clientCapabilitySetting;
		isPartOfVerse = false;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, Configuration _notesiniKeyName, String _clientCapabilitySetting,
			boolean _partOfVerse) {
		saasFeatureName = _saasFeatureName;
		notesiniName = _notesiniKeyName;
		clientCapabilitySetting = _clientCapabilitySetting;
		isPartOfVerse = _partOfVerse;
		isServerWide = false;
		isEnabledByDefault = false;
	}

	Gatekeeper(String _saasFeatureName, Configuration _notesiniKeyName, String _clientCapabilitySetting,
			boolean _partOfVerse, boolean _serverWide) {
		saasFeatureName = _saasFeatureName;
		notesiniName = _notesiniKeyName;
		clientCapabilitySetting = _clientCapabilitySetting;
		isPartOfVerse = _partOfVerse;
		isServerWide = _serverWide;
		isEnabledByDefault = false;
	}

	/**
	 * For SaaS-only constants with no notes.ini key. On-prem and JUnit checks for them fall
	 * through to isEnabledByDefault.
	 */
	Gatekeeper(String _saasFeatureName, boolean _serverWide) {
		saasFeatureName = _saasFeatureName;
		notesiniName = null;
		clientCapabilitySetting = "";
		isPartOfVerse = false;
		isServerWide = _serverWide;
		isEnabledByDefault = false;
	}

	/**
	 * Sets whether isFeatureEnabled uses by default true
	 * or false when there is no Configuration notesiniName.
	 */
	public void setIsEnabledByDefault(boolean enabled) {
		isEnabledByDefault = enabled;
	}

	/**
	 * Utility method to check if a specific Gatekeeper feature is on or off based on name of enum.
	 * @param featureName name of the Gatekeeper enum constant
	 * @return true if the feature is on
	 */
	public static boolean isFeatureNameEnabled(String featureName) {
		// The key is the enum constant name, such as "FAVORITES", not the SaaS feature name. An
		// unknown or null name returns false.
		boolean isEnabled = false;
		Gatekeeper feature = allFeaturesByName.get(featureName);
		if (null != feature) {
			DominoDBInfo dbInfo = null;
			if (Configuration.isInstallLotusLive()) {
				dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			}
			// On-prem dbInfo stays null and no user id is passed, so the result depends only on
			// notes.ini or the default.
			isEnabled = feature.isFeatureEnabled(dbInfo, (null != dbInfo) && dbInfo.isSet() ? dbInfo.getTravelerUser() : null);
		}
		return isEnabled;
	}

	/**
	 * Checks if a specific Gatekeeper feature is on or off. If this is a SaaS install then check the feature based on the user
	 * information held in the session for the current thread and ignore any notes.ini overrides. If this is an on-prem install
	 * then base it on the notes.ini value for the feature.
	 * 
	 * @return true if the feature is on
	 */
	public boolean isFeatureEnabled() {
		DominoDBInfo dbInfo = null;
		if (Configuration.isInstallLotusLive()) {
			dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		}
		// On-prem dbInfo stays null, so the per-user path is skipped and only notes.ini or the
		// default decides.
		return isFeatureEnabled(dbInfo, (null != dbInfo) && dbInfo.isSet() ? dbInfo.getTravelerUser() : null);
	}

	/**
	 * Checks if a specific Gatekeeper feature is on or off. If this is a SaaS install then check the feature based on the user
	 * information held in the session for the current thread, or on the specified userId if that information is not set, and
	 * ignore any notes.ini overrides. If this is an on-prem install then base it on the notes.ini value for the feature.
	 * 
	 * @param userId the name of the person to check
	 * @return true if the feature is on
	 */
	public boolean isFeatureEnabled(String userId) {
		DominoDBInfo dbInfo = null;
		if (Configuration.isInstallLotusLive()) {
			dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		}
		// The caller's userId is used only when the thread's DominoDBInfo is missing or unset. A
		// set thread value always wins over the argument.
		return isFeatureEnabled(dbInfo, (null != dbInfo) && dbInfo.isSet() ? dbInfo.getTravelerUser() : userId);
	}

	/**
	 * Checks if a specific Gatekeeper feature is on or off. If this is a SaaS install then check the feature based on the user
	 * information contained in the specified DominoDBInfo object and ignore any notes.ini overrides. If this is an on-prem
	 * install then base it on the notes.ini value for the feature. If this is a SaaS install and the DominoDBInfo object is
	 * null or set is false, then we use the userId to do another lookup of the information so we can still do the
	 * gatekeeper check.
	 * 
	 * This method is publicly exposed so that callers who need to pass in the DominoDBInfo object or want to pass in a userId
	 * can do so. If you can just use the default session, then call one of the other two signatures instead of this.
	 * 
	 * @param dbInfo DominoDBInfo object
	 * @param userId the name of the person to check
	 * @return true if the feature is on
	 */
	public boolean isFeatureEnabled(DominoDBInfo dbInfo, String userId) {
		// These defaults stay in effect whenever user information cannot be gathered. The final
		// check then runs with empty customer and person IDs and no Verse entitlement. On SaaS
		// this makes every isPartOfVerse feature evaluate to false.
		String customerId = "";
		String personId = "";
		boolean entitledToVerse = false;

		// The user information is only gathered on SaaS for features that are not server wide, and neither
		// while running JUnits nor while the server is shutting down.
		DominoDBInfo _dbInfo = dbInfo;
		// Server-wide features never gather user information. On SaaS they are always checked with
		// "" for both IDs.
		if (Configuration.isInstallLotusLive() && !isServerWide && !MainTaskUtil.runningJunit && !Dispatch.isQuitRequested()) {
			if ((null != _dbInfo) && _dbInfo.isSet()) {
				// we have a set DominoDBInfo object we can use
				entitledToVerse = _dbInfo.isSaaSEntitledForVerse();
				customerId = _dbInfo.getSaaSCustomerId();
				personId = _dbInfo.getSaaSPersonId();
			} else {
				// only try to get the missing user information when working for a user and not for the system
				UserLoggingContext ulc = XLog.getLoggingContext();
				// Work done under the "*system" user, or with no logging context, skips the lookup
				// silently: no statistic is counted and nothing is logged.
				if ((null != ulc) && (null != ulc.getUserId()) && !"*system".equalsIgnoreCase(ulc.getUserId())) {
					if (null != userId && !userId.isEmpty()) {
						// A lookup is attempted only when the caller gave no dbInfo or its return
						// code is 4. Any other stored code is treated as a final answer and only
						// logged at FINER.
						if ((null != dbInfo) && (4 != dbInfo.getLookupReturnCode())) {
							// an earlier lookup already failed, so it is not repeated here
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 529, 0,
										"We need check to see if feature " + saasFeatureName
										+ " is enabled or not using both the customer and person IDs."
										+ "  However, DominoDBInfo is not set because of a lookup failure ("
										+ dbInfo.getLookupReturnCode() + "="
										+ Dispatch.getNativeAccess().lookupReturnCodeToString(dbInfo.getLookupReturnCode())
										+ ").  This check will be done without that information.  DominoDBInfo=" + _dbInfo
										+ ".  userId=" + userId + ".");
							}
						} else {
							// A fresh DominoDBInfo is created so the lookup has an object to fill.
							// It stays local and is not handed back to the caller.
							if (null == _dbInfo)
								_dbInfo = new DominoDBInfo();

							// look the user up to fill in the DominoDBInfo object
							int lookupUserRC = _dbInfo.getLookupReturnCode();
							// Only return code 4 triggers lookupUser. Any other code already held
							// by the object is used as the result without a new lookup.
							if (4 == lookupUserRC) {
								lookupUserRC = Dispatch.getNativeAccess().lookupUser(userId, false, _dbInfo, true, false, true,
										"GateKeeper." + saasFeatureName);
							}
							// Every failed or incomplete lookup increments a per-feature statistic
							// named after the SaaS feature. An example is
							// GateKeeper.UserInfoMissing.SAAS_FEATURE_TRAVELER_FAVORITES.
							if (0 != lookupUserRC) {
								Stats.inc("GateKeeper.UserInfoMissing." + saasFeatureName);

								// Return codes 2 and 40 are logged only at FINER and are never
								// added to setCalledWithoutUserInformation. All other non-zero
								// codes go through the SEVERE-once-then-INFO reporting below.
								if ((2 != lookupUserRC) && (40 != lookupUserRC)) {
									// The first miss for a feature logs at SEVERE with a stack
									// trace to locate the caller. Every later miss for that
									// feature logs only at INFO.
									if (setCalledWithoutUserInformation.contains(saasFeatureName)) {
										if (XLog.isLoggable(XLog.INFO)) {
											XLog.zIMPLinfo("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 576, 0,
													"We need check to see if feature " + saasFeatureName
													+ " is enabled or not using both the customer and person IDs."
													+ "  However, DominoDBInfo is not set and the lookup of userId " + userId
													+ " returned " + lookupUserRC
													+ ".  The only time this error would be expected is when the user no longer"
													+ " exists in the system preventing the user from being looked up to find that information."
													+ "  Either way, DominoDBInfo is missing, so this check will be done without"
													+ " that information.  DominoDBInfo=" + _dbInfo + ".  userId=" + userId
													+ ".", new Exception("check the caller who passed in a null or unset DominoDBInfo object and userId "
													+ userId + " that could not be looked up for feature enablement check of "
													+ saasFeatureName));
										}
									} else {
										setCalledWithoutUserInformation.add(saasFeatureName);

										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 590, 0,
													"We need check to see if feature " + saasFeatureName
													+ " is enabled or not using both the customer and person IDs."
													+ "  However, DominoDBInfo is not set and the lookup of userId " + userId
													+ " returned " + lookupUserRC
													+ ".  The only time this error would be expected is when the user no longer"
													+ " exists in the system preventing the user from being looked up to find that information."
													+ "  Either way, DominoDBInfo is missing, so this check will be done without"
													+ " that information.  DominoDBInfo=" + _dbInfo + ".  userId=" + userId
													+ ".", new Exception("check the caller who passed in a null or unset DominoDBInfo object and userId "
													+ userId + " that could not be looked up for feature enablement check of "
													+ saasFeatureName));
										}
									}
								} else if (XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 563, 0,
											"We need check to see if feature " + saasFeatureName
											+ " is enabled or not using both the customer and person IDs."
											+ "  However, DominoDBInfo is not set and the lookup of userId " + userId
											+ " returned " + lookupUserRC
											+ ".  The only time this error would be expected is when the server is being shutdown"
											+ " or the user still exists in the system but has had the subscription removed."
											+ "  Either way, DominoDBInfo is missing, so this check will be done without that"
											+ " information.  DominoDBInfo=" + _dbInfo + ".  userId=" + userId
											+ ".", new Exception("check the caller who passed in a null or unset DominoDBInfo object and userId "
											+ userId + " that could not be looked up for feature enablement check of "
											+ saasFeatureName));
								}
							} else if ((null != _dbInfo) && _dbInfo.isSet()) {
								// the lookup set the dbInfo object correctly
								entitledToVerse = _dbInfo.isSaaSEntitledForVerse();
								customerId = _dbInfo.getSaaSCustomerId();
								personId = _dbInfo.getSaaSPersonId();
							} else {
								Stats.inc("GateKeeper.UserInfoMissing." + saasFeatureName);

								if (setCalledWithoutUserInformation.contains(saasFeatureName)) {
									if (XLog.isLoggable(XLog.INFO)) {
										XLog.zIMPLinfo("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 608, 0,
												"We need check to see if feature " + saasFeatureName
												+ " is enabled or not using both the customer and person IDs."
												+ "  However, DominoDBInfo is not set and the lookup of userId " + userId
												+ " succeeded but still failed to set DominoDBInfo."
												+ "  The only time this error would be expected is when the user no longer"
												+ " exists in the system preventing the user from being looked up to find that information."
												+ "  Either way, DominoDBInfo is missing, so this check will be done without"
												+ " that information.  DominoDBInfo=" + _dbInfo + ".  userId=" + userId
												+ ".", new Exception("check the caller who passed in a null or unset DominoDBInfo object and userId "
												+ userId + " that could be looked up but still could not set DominoDBInfo"
												+ " for feature enablement check of " + saasFeatureName));
									}
								} else {
									setCalledWithoutUserInformation.add(saasFeatureName);

									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 623, 0,
												"We need check to see if feature " + saasFeatureName
												+ " is enabled or not using both the customer and person IDs."
												+ "  However, DominoDBInfo is not set and the lookup of userId " + userId
												+ " succeeded but still failed to set DominoDBInfo."
												+ "  The only time this error would be expected is when the user no longer"
												+ " exists in the system preventing the user from being looked up to find that information."
												+ "  Either way, DominoDBInfo is missing, so this check will be done without"
												+ " that information.  DominoDBInfo=" + _dbInfo + ".  userId=" + userId
												+ ".", new Exception("check the caller who passed in a null or unset DominoDBInfo object and userId "
												+ userId + " that could be looked up but still could not set DominoDBInfo"
												+ " for feature enablement check of " + saasFeatureName));
									}
								}
							}
						}
					} else {
						// A null or empty userId with no usable dbInfo is reached only on SaaS for
						// a non-server-wide feature while working for a real user. It is reported
						// the same once-SEVERE, then-INFO way.
						Stats.inc("GateKeeper.UserInfoMissing." + saasFeatureName);

						if (setCalledWithoutUserInformation.contains(saasFeatureName)) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 505, 0,
										"We need check to see if feature " + saasFeatureName
										+ " is enabled or not using both the customer and person IDs."
										+ "  However, DominoDBInfo is not set and the userId needed to do a lookup is not specified."
										+ "  The only time this error would be expected is when the user no longer exists in the system preventing the user from being looked up to find that information."
										+ "  Either way, DominoDBInfo is missing, so this check will be done without that information."
										+ "  DominoDBInfo=" + _dbInfo + ".  userId=" + userId + ".", new Exception(
												"check the caller who passed in a null or unset DominoDBInfo object and userId " + userId
														+ " for feature enablement check of " + saasFeatureName));
							}
						} else {
							setCalledWithoutUserInformation.add(saasFeatureName);

							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 516, 0,
										"We need check to see if feature " + saasFeatureName
										+ " is enabled or not using both the customer and person IDs."
										+ "  However, DominoDBInfo is not set and the userId needed to do a lookup is not specified."
										+ "  The only time this error would be expected is when the user no longer exists in the system preventing the user from being looked up to find that information."
										+ "  Either way, DominoDBInfo is missing, so this check will be done without that information."
										+ "  DominoDBInfo=" + _dbInfo + ".  userId=" + userId + ".", new Exception(
												"check the caller who passed in a null or unset DominoDBInfo object and userId " + userId
														+ " for feature enablement check of " + saasFeatureName));
							}
						}
					}
				}
			}
		}

		// All overloads end here. Server-wide features and features whose user lookup failed
		// arrive with empty IDs and entitledToVerse false.
		return isFeatureEnabled(customerId, personId, entitledToVerse);
	}

	/**
	 * Backend method to evaluate boolean state of the feature.
	 * 
	 * @param customerId SaaS customer ID
	 * @param personId SaaS person ID
	 * @param entitledToVerse true if the user is entitled to Verse
	 * @return true if the feature is on
	 */
	public boolean isFeatureEnabled(String customerId, String personId, boolean entitledToVerse) {
		// The result is decided as follows. On SaaS outside JUnit, the external gatekeeper
		// decides, combined with the Verse rule. On SaaS in JUnit, notes.ini combined with the
		// Verse rule decides. On-prem, notes.ini alone decides. Without a notes.ini key,
		// isEnabledByDefault decides on both the JUnit and on-prem paths.
		if (Configuration.isInstallLotusLive()) {
			if (!MainTaskUtil.runningJunit) {
				// The Notes thread must be initialised before the native directory gatekeeper is
				// called through reflection.
				Dispatch.getDispatchThreadData().ensureNotesThreadInited();

				try {
					// The Verse part reduces to "not a Verse feature, or entitled". For example,
					// FAVORITES with entitledToVerse false returns false without calling the
					// gatekeeper, because && short-circuits. The class is loaded by name, so this
					// file compiles and loads without it on the classpath.
					return ((isPartOfVerse && entitledToVerse) || !isPartOfVerse)
							&& (Boolean) Class.forName("com.ibm.domino.saas.dirsvc.gatekeeper.JSaaSDirGatekeeper")
							.getMethod("IsFeatureEnabled", String.class, String.class, String.class).invoke(null, saasFeatureName, customerId, personId);
				} catch (NoClassDefFoundError e) {
					// allow falling back to notes.ini values if not running
					// Lotus Live like SCN
					if (Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 685, 0,
									"Debug for on-premises running like SCN, so falling back to the notes.ini value for "
									+ saasFeatureName);
						}
						// In the fallback, a feature with no notes.ini key is always off;
						// isEnabledByDefault is not consulted.
						if (null == notesiniName) {
							return false;
						}
						return (notesiniName.getBoolean() && ((isPartOfVerse && entitledToVerse) || !isPartOfVerse));
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 695, 0, e);
						}
						return false;
					}
				} catch (Exception e) {
					// allow falling back to notes.ini values if not running
					// Lotus Live like SCN
					if (Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 702, 0,
									"Debug for on-premises running like SCN, so falling back to the notes.ini value for "
									+ saasFeatureName);
						}
						if (null == notesiniName) {
							return false;
						}
						return (notesiniName.getBoolean() && ((isPartOfVerse && entitledToVerse) || !isPartOfVerse));
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabled", 712, 0, e);
						}
						return false;
					}
				}
			} else if (notesiniName != null) {
				return (notesiniName.getBoolean() && ((isPartOfVerse && entitledToVerse) || !isPartOfVerse));
			} else {
				return isEnabledByDefault;
			}
		} else if (notesiniName != null) {
			// On-prem, user and Verse entitlement are ignored completely.
			return notesiniName.getBoolean();
		}

		// fall back to the default value
		return isEnabledByDefault;
	}

	/**
	 * Checks if a specific Gatekeeper feature is on or off. If this is a SaaS install then check the feature at the SaaS
	 * gatekeeper without customer and person information. Otherwise base it on the notes.ini value for the feature.
	 * 
	 * This method is publicly exposed so that callers who need to check the feature before the user information is available
	 * (for example during user creation and population of the user settings) will be able to check the feature. The Verse
	 * entitlement of the user is not taken into account.
	 * 
	 * @param isLotusLive indicates that if true the SaaS gatekeeper is called or of false the notes.ini is checked
	 * @return true if the feature is on
	 */
	public boolean isFeatureEnabledPreInit(boolean isLotusLive) {
		boolean isEnabled = false;

		// Unlike isFeatureEnabled, this ignores isServerWide and Verse entitlement. It always asks
		// the SaaS gatekeeper with empty customer and person IDs.
		if (isLotusLive && !MainTaskUtil.runningJunit) {
			Dispatch.getDispatchThreadData().ensureNotesThreadInited();

			try {
				isEnabled = (Boolean) Class.forName("com.ibm.domino.saas.dirsvc.gatekeeper.JSaaSDirGatekeeper").getMethod(
								"IsFeatureEnabled", String.class, String.class, String.class).invoke(null, saasFeatureName, "", "");
			} catch (NoClassDefFoundError e) {
				// allow falling back to notes.ini values if not running Lotus
				// Live like SCN
				if (Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 758, 0,
								"Debug for on-premises running like SCN, so falling back to the notes.ini value for "
								+ saasFeatureName);
					}
					// These returns leave the method directly, so the FINEST exit trace at the end
					// is not written for the debug fallback.
					if (null == notesiniName) {
						return false;
					}
					return notesiniName.getBoolean();
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 768, 0, e);
					}
					isEnabled = false;
				}
			} catch (Exception e) {
				// allow falling back to notes.ini values if not running Lotus
				// Live like SCN
				if (Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 775, 0,
								"Debug for on-premises running like SCN, so falling back to the notes.ini value for "
								+ saasFeatureName);
					}
					if (null == notesiniName) {
						return false;
					}
					return notesiniName.getBoolean();
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 785, 0, e);
					}
					isEnabled = false;
				}
			}
		} else if (notesiniName != null) {
			// read the current notes.ini value from the server session; a missing or empty
			// value falls back to the configured value
			try {
				// The live server environment is read instead of the cached Configuration value,
				// so a notes.ini change made before the user is fully set up is already seen here.
				String value = Dispatch.getDispatchThreadData().getNotesSessionServer().getEnvironmentString(
						notesiniName.name(), true);
				// Any non-empty value other than "true" is off. The comparison is trimmed and
				// case-insensitive: " TRUE " gives true, while "1" or "yes" give false. A null or
				// empty value uses the Configuration value.
				if ((null != value) && !value.isEmpty()) {
					if ("true".equalsIgnoreCase(value.trim())) {
						isEnabled = true;
					}
				} else {
					isEnabled = notesiniName.getBoolean();
				}

			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 808, 0, ex);
				}
				isEnabled = notesiniName.getBoolean();
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "Gatekeeper", "isFeatureEnabledPreInit", 813, 0,
					saasFeatureName + "=" + isEnabled);
		}

		return isEnabled;
	}

	/**
	 * This method dumps the current Gatekeeper configuration values to the specified stream for the specified user. This is
	 * meant to be used in diagnostic output.
	 * 
	 * @param out PrintStream to print the output to.
	 * @param dbInfo DominoDBInfo for lookup of the user settings. Can be null and Gatekeeper features will be evaluated as if
	 *        for the server level.
	 */
	public static void dump(PrintStream out, DominoDBInfo dbInfo) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "Gatekeeper", "dump", 819, 0, "dbInfo=" + dbInfo);
		}

		String customerId = null;
		String personId = null;
		boolean entitledToVerse = false;

		// Null or unset dbInfo leaves both IDs null, so the overload below prints the server-wide
		// table.
		if ((null != dbInfo) && dbInfo.isSet()) {
			customerId = dbInfo.getSaaSCustomerId();
			personId = dbInfo.getSaaSPersonId();
			entitledToVerse = dbInfo.isSaaSEntitledForVerse();
		}

		dump(out, customerId, personId, entitledToVerse);
	}

	/**
	 * This method dumps the current Gatekeeper configuration values to the specified stream for the specified user. This is
	 * meant to be used in diagnostic output. If the customer or person ID is null, the features are dumped for the server as
	 * a whole.
	 * 
	 * @param out PrintStream to print the output to.
	 * @param customerId Can be null
	 * @param personId Can be null
	 * @param entitledToVerse true if the user is entitled to Verse
	 */
	public static void dump(PrintStream out, String customerId, String personId, boolean entitledToVerse) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "Gatekeeper", "dump", 837, 0, "customerId=" + customerId,
					"personId=" + personId, "entitledToVerse=" + entitledToVerse);
		}

		// Both IDs must be non-null for the per-user table. Empty strings still count as a user.
		boolean isUser = ((customerId != null) && (personId != null));

		out.println("########## Gatekeeper Features (" + new Date() + ") ##########");
		out.println("Description: List of all features which can be enabled or disabled at the server for a user or the server as a whole.");
		out.println("             Gatekeeper Feature: Gatekeeper feature name.");
		if (isUser) {
			out.println("             Enabled User: Effective value for this user after applying entitlements.");
			out.println("                           This is the value that is ultimately used and the other column values were used in calculating this value.");
			out.println("             Enabled User Before Entitlements: Raw Gatekeeper enablement value for this user before entitlements are applied.");
		}
		out.println("             Enabled Server: Raw Gatekeeper enablement value before user entitlements and overrides are applied.");
		out.println("             Server Wide: True if the setting applies to the server as a whole and user entitlements and overrides are not used.");
		out.println("                          False if the setting can factor in the user entitlements and overrides.");
		out.println("             Client Capability: Client capability identifier string.");
		if (isUser) {
			out.println("             Scope is for Customer ID=" + customerId + ", Person ID=" + personId
					+ " and Verse Entitlement=" + entitledToVerse + ".");
		} else {
			out.println(
					"             Scope is for the server as a whole before any user entitlements or overrides are applied.");
		}
		out.println();
		if (isUser) {
			String format = "%-60s %-8s %-13s %-8s %-7s %s%s";
			out.format(format, "Gatekeeper Feature", "Enabled", "Enabled User", "Enabled", "Server", "Client Capability",
					ISyncConstants.LS);
			out.format(format, "", "User", "Before", "Server", "Wide", "", ISyncConstants.LS);
			out.format(format, "", "", "Entitlements", "", "", "", ISyncConstants.LS);
			out.println(
					"-------------------------------------------------------------------------------------------------------------------------------------");

			for (Gatekeeper feature : Gatekeeper.allFeatures) {
				// The columns are: the effective value with the real entitlement; the same check
				// with entitlement forced true, which shows the value before entitlements; and the
				// null-ID check with entitlement true, which shows the server value. On-prem all
				// three come from notes.ini.
				out.format(format, feature.getSaaSName(), feature.isFeatureEnabled(customerId, personId, entitledToVerse),
						feature.isFeatureEnabled(customerId, personId, true),
						// server value without customer and person IDs
						feature.isFeatureEnabled(null, null, true), feature.isServerWide,
						feature.clientCapabilitySetting, ISyncConstants.LS);
			}
		} else {
			String format = "%-60s %-8s %-7s %s%s";
			out.format(format, "Gatekeeper Feature", "Enabled", "Server", "Client Capability", ISyncConstants.LS);
			out.format(format, "", "Server", "Wide", "", ISyncConstants.LS);
			out.println(
					"-----------------------------------------------------------------------------------------------------------------");

			for (Gatekeeper feature : Gatekeeper.allFeatures) {
				// Entitlement is forced to true so Verse-only features show their raw gatekeeper
				// value for the server.
				out.format(format, feature.getSaaSName(), feature.isFeatureEnabled(customerId, personId, true),
						feature.isServerWide, feature.clientCapabilitySetting, ISyncConstants.LS);
			}
		}
		out.println();
		// Do not flush or close the stream as it could be used later
	}

	/**
	 * SaaS name of the Gatekeeper feature
	 * 
	 * @return String
	 */
	public String getSaaSName() {
		return saasFeatureName;
	}

	/**
	 * Utility method to check if notes.ini configuration is overridden by this SaaS Gatekeeper feature on Lotus Live
	 * deployments. On-Premise deployments will get false from this check.
	 * 
	 * @param parm configuration setting to check
	 * @return true if the setting is overridden by a Gatekeeper feature
	 */
	public static boolean isOverridingConfiguration(Configuration parm) {
		// On-prem this is always false, whatever the configuration holds.
		return (Configuration.isInstallLotusLive() && allConfiguration.contains(parm));
	}

	/**
	 * Utility method to check if a capability value in the profile document should change based on the Gatekeeper
	 * enablement of the feature. The profile document is updated with the expected value if it changed.
	 * 
	 * @param serverCapability client capability setting name
	 * @param cs content store used to read the profile document
	 * @param profileDoc profile document holding the capability value
	 * @return true if the profile document was modified
	 * @throws Exception
	 */
	public static boolean didCapabilityChange(String serverCapability, ContentStore cs,
			Document profileDoc) throws Exception {
		boolean modified = false;

		// Capability names not owned by any feature leave the document untouched and return false.
		Gatekeeper feature = allFeaturesByCapabilitySetting.get(serverCapability);
		if (null != feature) {

			String oldProfileValue = cs.getFieldAsString(profileDoc, serverCapability);
			// A missing or empty field counts as "0". If the field is empty and the feature is
			// off, nothing is written. If the field is empty and the feature is on, the field is
			// written as "1".
			String normalizedOldProfileValue = ((null != oldProfileValue) && !oldProfileValue.isEmpty()) ?
					oldProfileValue : "0";
					// This uses the no-argument check, so on SaaS the answer reflects the user
					// bound to the current dispatch thread, not the owner of profileDoc.
					String expectedProfileValue = feature.isFeatureEnabled() ? "1" : "0";

					if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
						// Only the in-memory item is replaced, and the returned item is recycled
						// at once to free its native handle. Saving the document is left to the
						// caller, who is told by the true return value.
						Item object = profileDoc.replaceItemValue(serverCapability, expectedProfileValue);
						ContentStore.recycleDominoObject(object);

						modified = true;
					}
		}

		return modified;
	}
}
