/*
 * Gathers the string keys, field names, path pieces, numeric codes and SQL time expressions that
 * other admin code refers to by name, so each side uses the same text. Nearly all members are
 * literal constants. ACCOUNT_ZERO, MAX_PM and MAX_PROXY_PM are computed when the class is first
 * initialized, and the last two read Configuration at that moment. Several names hold the same
 * value, so a lookup or switch by value cannot tell those names apart.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.util.Configuration;

public class AdminConstants {	
	public static final String EMPTY_STRING = "";
	public static final String NEWLINE_CHAR = "\n";
	/**
	 * VERSION, CLIENT_VERSION and APP_VERSION all hold "version", so an entry keyed by one is also
	 * reached through the other two.
	 */
	public static final String VERSION = "version";
	public static final String API_VERSION = "apiversion";
	public static final String ENVIRONMENT = "environment";
	public static final String ONPREM = "on-premises";
	public static final String SMARTCLOUD = "cloud";
	public static final String MODE = "mode";
	public static final String STANDALONE = "standalone";
	/**
	 * HA holds a value containing spaces, so code that splits input on whitespace would break it
	 * into two words and never match it.
	 */
	public static final String HA = "high availability";
	public static final String SAAS_CUSTOMER_ID = "SaaSCustomerID";
	/**
	 * These keys are mixed-case text, so any lookup done with String equality must use exactly
	 * this capitalization.
	 */
	public static final String SAAS_ADMIN_MAIL_KEY = "X-DominoMail";
	public static final String SAAS_ROLE_KEY = "X-DominoRole";
	public static final String SAAS_ORGANIZATION_ID = "X-DominoCustomerID";
	public static final String SAAS_PERSON_ID = "X-DominoUserID";
	public static final String SAAS_SAMLTO = "X-DominoSAMLTO";
	public static final String SAAS_DOMINO_DN = "X-DominoDN";
	public static final String SAAS_CUSTOMER_ADMIN = "CustomerAdministrator";
	public static final String SAAS_SCNSERVER_ROLE = "SCNServer";
	
	public static final String EQUAL_STRING = "=";
	public static final String TRAVELER_DB_NAME = "LotusTraveler.nsf";
	public static final String FORM = "Form";
	public static final String SECURITY = "security";
	public static final String ACCOUNT_ID = "accountID";
	public static final String ORGANIZATION_FIELD = "orgID";
	public static final String FORM_USER = "User";
	public static final String USER_STATE_FIELD = "ustate";
	public static final String USER_MAIL_SERVER_FIELD = "fmailserver";	
	public static final String USER_MAIL_DATABASE_FIELD = "fmailfile";
	public static final String FORM_DEVICE = "Device";		
	
	public static final String DEVICE_ID_FIELD = "deviceid";
	public static final String DEVICE_APP_FLAGS_FIELD = "appFlags";
	public static final String DEVICE_APP_FLAGS_FAILED_FIELD = "appFlagsFailed"; 
	public static final String DEVICE_REASONCODE_FIELD = "failedReasonCode";
	public static final String DEVICE_WIPE_REQ_FIELD = "wipeRequested";
	
	public static final String DEVICE_WIPE_REQ_STATUS = "wipe_request_status";
	/**
	 * DEVICE_ACCESS_STATUS and DEVICE_ACCESS_STATUS_FIELD share "access_status", while the wipe
	 * pairs use different strings, for example "wipe_request_status" against "wipe_status".
	 */
	public static final String DEVICE_ACCESS_STATUS = "access_status";
	public static final String DEVICE_WIPE_OPTIONS = "device_wipe_options";
	public static final String DEVICE_POLICY_COMPLIANCE = "policy_compliance";

	public static final String DEVICE_WIPE_STATUS_FIELD = "wipe_status";
	public static final String DEVICE_ACCESS_STATUS_FIELD = "access_status";
	public static final String DEVICE_WIPE_OPTIONS_FIELD = "wipe_options";
	public static final String DEVICE_SECURITY_POLICY_FIELD = "security_policy";
	
	public static final String DEVICE_WIPE_CONFIRMED_FIELD = "wipeConfirmed";
	public static final String DEVICE_SMSADDRESS_FIELD = "smsAddress";
	/**
	 * Both an underscored and a camel-case form of the last sync time exist. Reading with the
	 * wrong one misses the value rather than failing.
	 */
	public static final String DEVICE_LAST_SYNCTIME = "lastSyncTime";
	public static final String DEVICE_LAST_SYNCTIME_FIELD = "last_sync_time";
	
	public static final String DEVICE_CONN_TIME_FIELD = "device_conn_time";
	public static final String DESCRIPTION_PROVIDER = "device_provider";
	public static final String DESCRIPTION_TYPE = "device_type";
	public static final String DESCRIPTION_LEVEL = "device_level";
	/**
	 * SECURITY_CLIENT and SECURITY_POLICY_LEVEL below both hold "secPolicyLevel".
	 */
	public static final String SECURITY_CLIENT = "secPolicyLevel";
	public static final String NOTIFICATION_TYPE = "notificationType";
	public static final String WIPE_SUPPORT_FIELD = "wipeSupported";
	public static final String BAN_DEVICE_NOT_SECURE = "banned";
	public static final String AS_LIMITED = "asLimited";

	public static final String SECURITY_POLICY_LEVEL = "secPolicyLevel";
	public static final String AUTO_APP_WIPE_FIELD = "autoAppWipe";
	public static final String DELETION_STATE = "deletion_state";
	public static final String REGISTRATION_TIME_FIELD = "registration_time";
	public static final String MOD_TIME_FIELD = "mod_time";
	public static final String EMAIL_FIELD = "email_internet";
	public static final String ANDROID10_SECURITY_FIELD = "android10_security";
	public static final String DEVICE_APPROVAL_FLAG = "approvalFlag";
	public static final String DEVICE_APPROVALDATE = "approvalDate";
	public static final String DEVICE_APPROVERID = "approverID";
	

	public static final String FORM_CLIENTVERSIONS = "ClientVersions";
	public static final String CLIENT_TYPE = "clienttype";
	public static final String CLIENT_VERSION = "version";
	public static final String CLIENT_DEFAULT_STATE = "defaultstate";
	public static final String CLIENT_ASSIGNMENT_LIST = "assignmentlist";
	
	public static final String FORM_APPROVEDAPPS = "ApprovedApps";
	public static final String APP_APPID = "appId";
	public static final String APP_OSTYPE = "osType";
	public static final String APP_NAME = "name";
	public static final String APP_SIGNATURE = "signature";
	public static final String APP_APPSTATE = "appState";
	public static final String APP_VERSION = "version";
	public static final String APP_VERSIONSTATE = "versionState";
	/**
	 * The OS type codes are the strings "0" and "1", so they must be compared as text. Values such
	 * as "00" or " 1" match neither.
	 */
	public static final String APP_DBTYPE_ANDROID="0";
	public static final String APP_DBTYPE_APPLE="1";
	
	public static final String FORM_DEFAULT_SETTINGS = "PolicyTraveler";

	/**
	 * ACCOUNT_ZERO is built from this field once, during class initialization, so it keeps the
	 * text "0" even if this non-final field is reassigned later.
	 */
	public static long ACCOUNT_ZERO_LONG = 0;
	public static final String ACCOUNT_ZERO = Long.toString(ACCOUNT_ZERO_LONG);
	/**
	 * Each search string embeds the value of FORM and one form-name constant, such as FORM_USER.
	 * If a form name changes, the matching search text has to change with it.
	 */
	public static final String SEARCH_ALL_USERS = "Form = \"User\"";
	public static final String SEARCH_ALL_DEVICES = "Form = \"Device\"";
	public static final String SEARCH_ALL_CLIENTVERSIONS = "Form = \"ClientVersions\"";
	public static final String SEARCH_ALL_APPROVEDAPPS = "Form = \"ApprovedApps\"";
	public static final String SEARCH_ALL = "%%";
	
	public static final String SEARCH_QUERY = "search";
	public static final String SEARCH_FIELD = "searchField";
	public static final String SORT_ORDER = "sortOrder";
	public static final String COLUMN_NAME = "sortFields";	
	public static final String COUNT = "count";	
	/**
	 * SUBSCRIBER_ID and SUBSCRIBER both hold "subscriber".
	 */
	public static final String SUBSCRIBER_ID = "subscriber";
	public static final String FORMAT = "format"; 
	public static final String START = "start";
	public static final String LIMIT = "limit";
	public static final String PAGE_NUM = "page";

	public static final String PM = "pm";
	public static final String CLIENT = "client";	
	public static final String SCNPROXY = "scnproxy";	
	public static final String ACTION = "action";
	/**
	 * USERNAME_FIELD and REST_URI_INPUT_PARM_USERNAME both hold "username".
	 */
	public static final String USERNAME_FIELD = "username";
	public static final String EXACT_FIELD = "exact";
	public static final String BASE64_DECODED = "decoded";
	public static final String TO_DATE = "todate";
	public static final String FROM_DATE = "fromdate";
	/**
	 * Both limits are read from Configuration during class initialization, so later configuration
	 * changes are not seen through these fields. If either read throws, initialization fails with
	 * ExceptionInInitializerError and the class cannot be used afterwards.
	 */
	public static final int MAX_PM = Configuration.NTS_MDM_API_PM.getInt();
	public static final int MAX_PROXY_PM = Configuration.NTS_MDM_API_PROXY_PM.getInt();
	/**
	 * PAGE_SIZE is a fixed 10 and, unlike MAX_PM, does not come from configuration.
	 */
	public static final int PAGE_SIZE = 10; 
	/**
	 * Two spellings of sort direction exist, the SQL keywords and the full words. A check written
	 * against one pair will not match the other.
	 */
	public static final String ASC = "ASC";
	public static final String DESC = "DESC";
	public static final String ASCENDING = "ascending";
	public static final String DESCENDING = "descending";
	public static final String XPAGE = "xpage";
	public static final String WIPEACTIONS = "wipeActions";
	public static final String APPROVAL_CMD = "approvalCmd";
	public static final String SMSADDRESS = "smsAddress";
	/**
	 * ERROR_CODE_500, ERROR_CMD_NOT_ALLOWED, ERROR_ENTITY_TOO_LARGE and ERROR_SERVICE_UNAVAILABLE
	 * carry the same numbers as the HTTP statuses 500, 405, 413 and 503.
	 */
	public static final int ERROR_CODE_500 = 500;
	
	public static final int ERROR_CMD_NOT_ALLOWED = 405;
	/**
	 * The command codes run consecutively from 100 to 105, so a new command code would fall at
	 * 106.
	 */
	public static final int ERROR_CMD_RUNNING = 100;
	public static final int ERROR_CMD_TIMEOUT = 101;
	public static final int ERROR_CMD_SYNTAX  = 102;
	public static final int ERROR_CMD_NO_WIPE = 103;
	public static final int ERROR_CMD_NO_VALID_WIPE_OPTIONS = 104;
	public static final int ERROR_CMD_NO_VALID_APRVL_CMD = 105;
	
	public static final int ERROR_ENTITY_TOO_LARGE = 413;
	public static final int ERROR_SERVICE_UNAVAILABLE = 503;

	/**
	 * The record and parameter codes run from 900 to 911, but 905 is not assigned, so the range is
	 * not contiguous.
	 */
	public static final int ERR_RECORD_EXIST = 900;
	public static final int ERR_NO_RECORD_EXIST = 901;
	public static final int ERR_NO_APP_ID = 902;
	public static final int ERR_NO_APP_OS_TYPE = 903;
	public static final int ERR_NO_APP_SIGNATURE = 904;
	public static final int ERR_MAX_LIMIT_SIGNATURE = 906;
	public static final int ERR_INVALID_UPDATE_PARAM = 907;
	public static final int ERR_INVALID_PARAM_VALUE = 908;
	public static final int ERR_MAX_LIMIT_VERSION = 909;
	public static final int ERR_MAX_LIMIT_NAME = 910;
	public static final int ERR_MAX_LIMIT_ID = 911;
	
	/**
	 * The approved-app operation selectors are the ints 0 to 3.
	 */
	public static final int CREATE_APPROVED_APP = 0;
	public static final int UPDATE_APPROVED_APP = 1;
	public static final int DELETE_APPROVED_APP = 2;
	public static final int GET_APPROVED_APP = 3;
	
	public static final String ALIVE = "alive"; 
	
	public static final String DOMNAME = "domname";
	
	public static final String REST_URI_INPUT_PARM_USERNAME = "username"; 
	
	public static final String DEVICE = "device";
	
	public static final String DESTINATION = "destination";
	
	public static final String USER = "user";
	
	/**
	 * Action names mix capitalization, for example "resetDevice" against "makedefault" and
	 * "setassignment", so each must be matched exactly as written.
	 */
	public static final String RESET_DEVICE = "resetDevice";
	
	public static final String CLEAR_ANCHORS = "clearAnchors";
	
	public static final String RESET_USER = "resetUser";
	
	public static final String USER_DUMP = "dumpUser";
	
	public static final String WIPE = "wipe";
	
	public static final String CLEAR_WIPE = "clearWipe";
	
	public static final String DENY_ACCESS = "denyAccess";
	
	public static final String ALLOW_ACCESS = "allowAccess";
	
	public static final String APPROVAL_CHANGE = "changeApproval";
	
	public static final String PRE_APPROVAL = "preApproval";
	
	public static final String UPDATE_SMS = "updateSMS";
	
	public static final String SETASSIGNMENT = "setassignment";
	
	public static final String SUBSCRIBER = "subscriber";

	public static final String MAKE_DEFAULT = "makedefault";
	
	public static final String DELETE_CLIENT = "deleteclient";

	public static final String TRAVELER_SERVICE_PATH = "/traveler";
	
	public static final String TRAVELER_ADMIN_CONTEXT = "/api/traveler";
	
	/**
	 * The short paths carry both a leading and a trailing slash, so joining two directly doubles
	 * the slash: DEVICES_PATH + USERS_PATH gives "/devices//users/".
	 */
	public static final String DEVICES_PATH = "/devices/";
	
	public static final String LOAD_SUBSCRIBER_PATH = "/loadsubscriber/";
	
	public static final String MOVE_PATH = "/move/";
	
	public static final String PUSH_STATUS_PATH = "/pushstatus/";

	public static final String UID_PATH =  "/uid/";

	public static final String USERS_PATH = "/users/";

	public static final String CLIENT_TYPES_PATH = "/clienttypes/";
	
	public static final String CLIENT_VERSIONS_PATH = "/versions/";	
	
	public static final String APPROVED_APPS_PATH = "/approvedapps/";	

	/**
	 * Each DAS_ path equals TRAVELER_SERVICE_PATH followed by the matching short path, for example
	 * "/traveler" + "/devices/" = "/traveler/devices/". Changing one side alone lets the two forms
	 * drift apart.
	 */
	public static final String DAS_DEVICES_PATH = "/traveler/devices/";
	
	public static final String DAS_LOAD_SUBSCRIBER_PATH = "/traveler/loadsubscriber/";
	
	public static final String DAS_MOVE_PATH = "/traveler/move/";
	
	public static final String DAS_PUSH_STATUS_PATH = "/traveler/pushstatus/";

	/**
	 * Curly-brace segments such as {user} and {device} are javax.ws.rs path templates, and their
	 * names must match the path parameters bound to them.
	 */
	public static final String DAS_PUSH_STATUS_USER_PATH = "/traveler/pushstatus/{user}";
	
	public static final String DAS_PUSH_STATUS_USER_DEVICEID_PATH = "/traveler/pushstatus/{user}/devices/{device}";

	public static final String DAS_UID_PATH =  "/traveler/uid/";

	public static final String DAS_USERS_PATH = "/traveler/users/";
	
	public static final String DAS_USERS_DEVICE_PATH = "/traveler/users/{user}/devices/";

	/**
	 * Unlike most DAS_ paths, these three have no trailing slash.
	 */
	public static final String DAS_SERVERS_PATH = "/traveler/servers";

	public static final String DAS_DEFAULTSETTINGS_PATH = "/traveler/defaultsettings";

	public static final String DAS_DEVICEACCESS_PATH = "/traveler/deviceaccess";
	
	public static final String DAS_CLIENT_TYPES_PATH = "/traveler/clienttypes/";	
	public static final String DAS_APPROVED_APPS_PATH = "/traveler/approvedapps/";	
	
	public static final String INCLUDENAMES = "includenames";
	public static final String EXCLUDENAMES = "excludenames";
    public static final String SECURITY_PATH =  "/security";
    
    public static final String DEVICE_RESOURCE_PATH =  "{device}";	
    public static final String USER_RESOURCE_PATH =  "{user}";
    public static final String CLIENT_TYPE_RESOURCE_PATH =  "{clienttype}";
    public static final String CLIENT_VERSIONS_RESOURCE_PATH = "{version}";	
    /**
     * This equals CLIENT_TYPE_RESOURCE_PATH + "/versions/" + CLIENT_VERSIONS_RESOURCE_PATH:
     * "{clienttype}" + "/versions/" + "{version}".
     */
    public static final String DAS_CLIENT_VERSIONS_PATH = "{clienttype}/versions/{version}";	

    /**
     * The two security templates differ in order and slashes. DEVICE_SECURITY_RESOURCE_PATH puts
     * "/security" first with a leading slash, while USER_DEVICE_SECURITY_RESOURCE_PATH puts it
     * after {device} with none.
     */
    public static final String DEVICE_SECURITY_RESOURCE_PATH = "/security/{device}";
	public static final String USER_DEVICE_SECURITY_RESOURCE_PATH = "{device}/security";		
	public static final String DAS_PUSH_USER_DEVICE_PATH = "{user}/devices/{device}";	
	
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	
	public static final String RANGE2 = "Range";
	
	public static final String DATA = "data";
	
	/**
	 * POLICYDESC is the key and POLICY_DESC_DEFAULT is the fixed text stored under it when a
	 * default is wanted.
	 */
	public static final String POLICYDESC = "PlcyDescr";
	public static final String POLICY_DESC_DEFAULT = "Traveler Device Settings";
	
	public static final String NOKIASECURITY = "NokiaSecurity";
	
	public static final String FULLNAME = "Fullname";
	
    /**
     * This subtracts the session's current timezone offset from the current timestamp, which
     * yields UTC.
     */
    public static final String DB2_UTC_DATETIME = "CURRENT TIMESTAMP - CURRENT TIMEZONE";
    public static final String SQL_SERVER_UTC_DATETIME = "GETUTCDATE()";
    /**
     * Placeholder {1} is the date unit and {2} the amount. The amount is negated inside the
     * expression, so the result lies in the past, and index 0 is not referenced. With {1}=DAY and
     * {2}=7, it reads DATEADD(DAY,-7,GETUTCDATE()).
     */
    public static final String SQL_SERVER_DATEADD_FUNC = "DATEADD({1},-{2},GETUTCDATE())";
    public static final String MYSQL_SERVER_UTC_DATETIME = "utc_timestamp(6)"; // consider only microsecond precision
    /**
     * This uses the same placeholder roles as the SQL Server form but in MySQL order. With {1}=DAY
     * and {2}=7, it reads DATE_ADD(utc_timestamp(6),INTERVAL -7 DAY).
     */
    public static final String MYSQL_DATE_ADD_FUNC = "DATE_ADD(utc_timestamp(6),INTERVAL -{2} {1})";
	
}
