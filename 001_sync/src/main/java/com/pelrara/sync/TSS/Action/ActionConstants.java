package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.util.InvalidArgumentException;

/**
 * Holds only static members and has a private constructor, so it is never instantiated. Its int
 * codes share one numeric range, so the same number has different meanings for actions, record
 * types, folders, fields and encodings. A value's meaning depends on where it is read.
 */
public final class ActionConstants {
	/**
	 * Prevent instantiation of this utility class.
	 */
	private ActionConstants() { }
	

	/**************** H E L P E R   M E T H O D S   ( T o   h e l p   f i n d   b u g s ) ******************************
	 * Map info type values (Ex:-1 thru -41) to a string. Be sure to sunc up this list with a action above.
	 */
	public static String infoTypeToString(int infoType){
		
		// Kept for any value the switch does not list, such as FIELD_TYPE_PREFERENCE_ID. For
		// example, -1 gives "Info Type NOT RECOGNIZED:-1".
		String infoTypeString = "Info Type NOT RECOGNIZED:"+infoType;
		
		// Case labels must be distinct compile-time constants. Two FIELD_TYPE_ ids with the same
		// value here would stop compilation.
		switch(infoType){
			// The displayed names equal the TYPE_ constants' text, so infoTypeStringToInt maps
			// each one back.
			case FIELD_TYPE_CONTACT_ID: infoTypeString = "Contact";  break;
			case FIELD_TYPE_EVENT_ID: infoTypeString = "Event"; break;
			case FIELD_TYPE_TASK_ID: infoTypeString = "Task";  break;
			case FIELD_TYPE_NOTE_ID: infoTypeString = "Note";  break;
			case FIELD_TYPE_MIMETYPE_ID: infoTypeString = "MIMEType";  break;
			case FIELD_TYPE_EMAIL_ID: infoTypeString = "EMail";  break;
			case FIELD_TYPE_FOLDER_ID: infoTypeString = "Folder";  break;
		//end switch
		}
		// Never null, because the default text is set before the switch.
		return infoTypeString;
	}
	
	/**
	 * Selects the wire protocol family. Adding a value changes the ordinal() of any value placed
	 * after it.
	 */
	public static enum SyncProtocol {SYNCML, ACTIVESYNC}
	
	/**
	 * Map String to infoType int value.
	 */
	public static int infoTypeStringToInt(String infoType){
		
		// Matching ignores case, so "contact" and "CONTACT" both give -2. For the seven types
		// listed, this is the inverse of infoTypeToString.
		if ( "Contact".equalsIgnoreCase(infoType) ) return FIELD_TYPE_CONTACT_ID;
		if ( "Event".equalsIgnoreCase(infoType) ) return FIELD_TYPE_EVENT_ID;
		if ( "Task".equalsIgnoreCase(infoType) ) return FIELD_TYPE_TASK_ID;
		if ( "Note".equalsIgnoreCase(infoType) ) return FIELD_TYPE_NOTE_ID;
		if ( "MIMEType".equalsIgnoreCase(infoType) ) return FIELD_TYPE_MIMETYPE_ID;
		if ( "EMail".equalsIgnoreCase(infoType) ) return FIELD_TYPE_EMAIL_ID;
		if ( "Folder".equalsIgnoreCase(infoType) ) return FIELD_TYPE_FOLDER_ID;
		
		// Any name not listed above gives 0, which is not a FIELD_TYPE_ id. A null name also gives
		// 0, because equalsIgnoreCase returns false for null. Preference, File, SyncML and Profile
		// have ids but no name here, so they also give 0.
		return 0;
	}
		
	/**
	 * Map action value (Ex:-1 thru -41) to a string. Be sure to sunc up this list with a action above.
	 */
	public static String actionToString(int action){
		
		// Used for any action without a case, such as ACTION_REQUEUE (-48) and ACTION_CANCELED
		// (-49). For example, -48 gives "ACTION NOT RECOGNIZED:-48".
		String actionString = "ACTION NOT RECOGNIZED:"+action;
		
		// Every label must be a distinct constant. A new ACTION_ value equal to an existing one
		// cannot be added here without a compile error.
		switch(action){
			case ACTION_QUEUE_SIZE: actionString = "ACTION_QUEUE_SIZE";  break;
			case ACTION_MESSAGE: actionString = "ACTION_MESSAGE"; break;
			case ACTION_LOGON_RESPONSE:	actionString = "ACTION_LOGON_RESPONSE";  break;
			case ACTION_LOGOUT: actionString = "ACTION_LOGOUT";  break;
			case ACTION_LOGON: actionString = "ACTION_LOGON";  break;
			case ACTION_RECORD_COUNT: actionString = "ACTION_RECORD_COUNT";  break;
			case ACTION_RETRIEVE_FOLDERS: actionString = "ACTION_RETRIEVE_FOLDERS";  break;
			case ACTION_ALL_FOLDERS: actionString = "ACTION_ALL_FOLDERS";  break;
			case ACTION_UPDATE_RECORD: actionString = "ACTION_UPDATE_RECORD";  break;
			case ACTION_INSERT_RECORD: actionString = "ACTION_INSERT_RECORD";  break;
			case ACTION_DELETE_RECORD: actionString = "ACTION_DELETE_RECORD";  break;
			// The text returned is "ACTION_EXISTING_RECORD", not the constant's full name. Log
			// searches must use this text.
			case ACTION_EXISTING_RECORDLIST: actionString = "ACTION_EXISTING_RECORD";  break;
			case ACTION_LAST_RECORD_SENT: actionString = "ACTION_LAST_RECORD_SENT";  break;
			case ACTION_ACK_LAST_RECORD_SENT: actionString = "ACTION_ACK_LAST_RECORD_SENT";  break;
			case ACTION_RETRIEVE_RECORDS: actionString = "ACTION_RETRIEVE_RECORDS";  break;
			case ACTION_RETRIEVE_BACKUP: actionString = "ACTION_RETRIEVE_BACKUP";  break;
			case ACTION_UPDATE_RECORD_MAP:actionString = "ACTION_UPDATE_RECORD_MAP";  break;
			case ACTION_MOVE_RECORD_FOLDER: actionString = "ACTION_MOVE_RECORD_FOLDER";  break;
			case ACTION_LAST_RECORD_MAP_SENT: actionString = "ACTION_LAST_RECORD_MAP_SENT";  break;
			case ACTION_ACK_LAST_RECORD_MAP_SENT: actionString = "ACTION_ACK_LAST_RECORD_MAP_SENT";  break;	
			case ACTION_EXCEPTION: actionString = "ACTION_EXCEPTION"; break;	
			case ACTION_RETRIEVE_UPDATE_COUNT: actionString = "ACTION_RETRIEVE_UPDATE_COUNT"; break;	
			case ACTION_REMAP_DEVICE_RECORDIDS: actionString = "ACTION_REMAP_DEVICE_RECORDIDS"; break;	
			case ACTION_RETRIEVE_FOLDER_TYPE_MAP: actionString = "ACTION_RETRIEVE_FOLDER_TYPE_MAP"; break;	
			case ACTION_FOLDER_TYPE_MAP: actionString = "ACTION_FOLDER_TYPE_MAP"; break;	
			case ACTION_ALERT_SYNC : actionString = "ACTION_ALERT_SYNC"; break;
			case ACTION_POLL_ALERTED_SYNC : actionString = "ACTION_POLL_ALERTED_SYNC"; break;
			case ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC : actionString = "ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC"; break;
			case ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC : actionString = "ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC"; break;
			case ACTION_TRIGGER_ALERT_SYNC: actionString = "ACTION_TRIGGER_ALERT_SYNC"; break;
			case ACTION_RETRIEVE_FULL_ITEM : actionString = "ACTION_RETRIEVE_FULL_ITEM"; break;
			case ACTION_RETRIEVE_PRIMESYNC_COUNT : actionString = "ACTION_RETRIEVE_PRIMESYNC_COUNT"; break;
			case ACTION_ALERT_SYNC_RESPONSE: actionString = "ACTION_ALERT_SYNC_RESPONSE"; break;	
			case ACTION_SESSION_WAS_REAPED_RESPONSE: actionString = "ACTION_SESSION_WAS_REAPED_RESPONSE"; break;
			case ACTION_CLEAR_TAGGED_RECORD_MAPS : actionString = "ACTION_CLEAR_TAGGED_RECORD_MAPS"; break;
			
			case ACTION_UPDATE_AND_TAG_RECORD: actionString = "ACTION_UPDATE_AND_TAG_RECORD"; break;
			case ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC : actionString = "ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC"; break;
			case ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS : actionString = "ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS"; break;
			case ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS : actionString = "ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS"; break;
			case ACTION_DELETE_TAGGED_WITH_BIT : actionString = "ACTION_DELETE_TAGGED_WITH_BIT"; break;
			case ACTION_RETRIEVE_FOLDER_BY_ROLE: actionString = "ACTION_RETRIEVE_FOLDER_BY_ROLE"; break;
			case ACTION_MEETING_RESPONSE: actionString = "ACTION_MEETING_RESPONSE"; break;
			case ACTION_MEETING_RESPONSE_RESULT: actionString = "ACTION_MEETING_RESPONSE_RESULT"; break;
			// The returned text is spelled as written here, not as the constant name. Log searches
			// must match it exactly.
			case ACTION_CREATE_FAKE_DELETE: actionString = "ACITON_CREATE_FAKE_DELETE"; break;
		//end switch
		}
		// Never null, because the default text is set before the switch.
		return actionString;
	}
	
	/***************************** T Y P E  I N F O   F O L D E R   N A M E S ***************************************************/
	
	/** Custom folder -- used for VEvents so they are written to the calendar as custom events. This folder
	 * is used instead if the Lotus Notes calendar, as if Lotus Notes is not installed and default calendar
	 * folder could not be retrieved first.
	 */
	public static final String FOLDER_UNFILED = "Unfiled";
	
	/** Folder of contacts to sync. */
	public static final String FOLDER_PUBLIC = "Public";
	/** Folder of events to sync. */
	public static final String FOLDER_EVENTS = "Events";
	/** Folder of tasks to sync. */
	public static final String FOLDER_TASKS = "Tasks";
	/** Folder of options to sync. */
	public static final String FOLDER_PREFERENCE = "Preference";
	/** Folder of Inbox to sync. */
	public static final String FOLDER_INBOX = "Inbox";
	/** Folder of all emails to sync. */
	public static final String FOLDER_ALL = "*";
	/** Folder of Outbox. */
	public static final String FOLDER_OUTBOX = "Outbox";
	/** Folder of SentItems. */
	public static final String FOLDER_SENTITEMS = "Sent Items";
	/** Folder of Drafts. */
	public static final String FOLDER_DRAFTS = "Drafts";
	/** Folder of Trash. */
	public static final String FOLDER_TRASH = "Trash";
	/** Folder of Junk E-Mail. */
	public static final String FOLDER_JUNK = "Junk";
	
	
	/***************************** T Y P E  I N F O   T Y P E   N A M E S ***************************************************/
	
	/** Device preference type in meta info record. Notes uses this for information about the user's laptop or desktop sync project */
	public static final String TYPE_DEVICE_PREFERENCE = "Devicepreference";
	
	/** Device meta info type. */
	public static final String TYPE_DEVICE_META_INFO = "Devicemetainfo";
	
	/** TypeInfo type for all */
	public static final String TYPE_ALL = "All";
	/** TypeInfo type for Preference */
	public static final String TYPE_PREFERENCE = "Preference";
	/** TypeInfo type for Contact */
	public static final String TYPE_CONTACT = "Contact";
	/** TypeInfo type for Event  */
	public static final String TYPE_EVENT = "Event";
	/** TypeInfo type for Note  */
	public static final String TYPE_NOTE = "Note";
	/** TypeInfo type for Task  */
	public static final String TYPE_TASK = "Task";
	
	/** TypeInfo type for PrivateGroup  */
	public static final String TYPE_GROUP = "PrivateGroup";
	
	/** TypeInfo type for File  */
	public static final String TYPE_FILE = "File";
	/** TypeInfo type for MIMEType  */
	public static final String TYPE_MIMETYPE = "MIMEType";
	/** TypeInfo type for EMail */
	public static final String TYPE_EMAIL = "EMail";
	
	/** TypeInfo type for Folder  */
	public static final String TYPE_FOLDER = "Folder";
	
	/** TypeInfo type for Protocol  */
	public static final String TYPE_PROTOCOL = "Protocol";
	
	/** Profile type in device table.  */
	public static final String TYPE_PROFILE = "Profile";
	
	/** Sync type in device table.  */
	public static final String TYPE_SYNCML = "SyncML";
	
	
	/********************************** T Y P E  I N F O   F I E L D    N A M E S *******************************************/
	/**
	 * All field names should begin with "field", and also:
	 * 
	 * -- Needs to have the corresponding data type mapping added to TypeInfo Maps. Also an ID that must
	 *    be unique and begin with FIELD_TYPE_.
	 */
		
	/** Category uses this name also in Preference records, so a constant is used. */
	public static final String FIELD_CATEGORY = "Category";
	
	/** Prefix of Lotus Notes identity fields. */
	public static final char IDENTITY_PREFIX = '!';
	
	/** Device name. */
	public static final String FIELD_DEVICE_NAME = IDENTITY_PREFIX + "DEVNAME";
	
	/** Device id. */
	public static final String FIELD_DEVICE_ID = IDENTITY_PREFIX + "DEVID";
	
	/** Sync log number field in device table. */
	public static final String FIELD_DEVICE_SYNC_LOG_NUMBER = "!sync_LogNumber";
	
	/** Sync log duration field in device table. */
	public static final String FIELD_DEVICE_SYNC_LOG_DURATION = "!sync_LogDuration";
	
	/** Name of 'sync direction' field in device table. */
	public static final String FIELD_DEVICE_SYNC_DIRECTION = "!sync_direction";

	/** Name of 'sync type' field (proto-sync field) in device table. */
	public static final String FIELD_DEVICE_SYNC_TYPE = "!sync_type";
	
	/** Server uses this for device preference for slow sync. */
	public static final String FIELD_DEVICE_SYNC_SLOW_OR_RESUME = "!sync_slowOrResume";
	
	/** Name of 'ignore synmldb table' field in device table. */
	public static final String FIELD_IGNORE_SYNCMLDB = "!sync_IgnoreSyncMLDB";
	
	/** Name of 'conflict resolution' field in device table. */
	public static final String FIELD_CONFLICT_RESOLUTION = "!sync_conflict_resolution";
	
	/** Name of 'sync conflict' field in device table. */
	public static final String FIELD_DEVICE_SYNC_CONFLICT = "!sync_conflict";
	
	/** Name of 'sync log detail' field in device table. */
	public static final String FIELD_DEVICE_SYNC_LOGDETAIL = "!sync_LogDetail";
	
	/** Name of 'Sync Contacts' field in device table. */
	public static final String FIELD_DEVICE_SYNC_CONTACTS = "!sync_SyncCon";
	
	/** Name of 'Sync Calendar' field in device table. */
	public static final String FIELD_DEVICE_SYNC_CALENDAR = "!sync_SyncCal";
	
	/** Name of 'Sync Tasks' field in device table. */
	public static final String FIELD_DEVICE_SYNC_TASKS = "!sync_SyncTas";
	
	/** Name of 'Sync Notes' field in device table. */
	public static final String FIELD_DEVICE_SYNC_NOTES = "!sync_SyncNot";
	
	/** Name of 'Sync Preferences' field in device table. */
	public static final String FIELD_DEVICE_SYNC_PREFERENCES = "!sync_SyncPre";
	
	/** Name of Filter Contact field in device table. */
	public static final String FIELD_DEVICE_FILTER_CONTACT = "!sync_SyncFilterContact";
	
	/** Name of Filter Event field in device table. */
	public static final String FIELD_DEVICE_FILTER_EVENT = "!sync_SyncFilterEvent";
	
	/** Name of Filter Task field in device table. */
	public static final String FIELD_DEVICE_FILTER_TASK = "!sync_SyncFilterTask";
	
	/** Name of Filter Note field in device table. */
	public static final String FIELD_DEVICE_FILTER_NOTE = "!sync_SyncFilterNote";
	
	/** Name of Filter Email field in device table. */
	public static final String FIELD_DEVICE_FILTER_EMAIL = "!sync_SyncFilterEMail";
	
	/** Name of Filter Email - AFS field in device table. */
	public static final String FIELD_DEVICE_FILTER_EMAIL_AFS = "!sync_SyncFilterEMailAFS";
	
	/** Prefix for Filter fields in device table. */
	public static final String FIELD_DEVICE_FILTER_PREFIX = "!sync_SyncFilter";
	
	/** Field name in Device table used to get the list of devices. */
	public static final String FIELD_DEVICE_FILTER_DEVICES = "!sync_SyncFilterDevices";
	
	/** Field name in Device table used to get folder mappings. */
	public static final String FIELD_DEVICE_FOLDER_MAPPINGS = "!sync_folderMappings";
	
	/** Name of Sync Quantity Contact field in device table. */
	public static final String FIELD_DEVICE_QUANTITY_CONTACT = "!sync_SyncQuantityContact";
	
	/** Name of Sync Quantity Event field in device table. */
	public static final String FIELD_DEVICE_QUANTITY_EVENT = "!sync_SyncQuantityEvent";
	
	/** Name of Sync Quantity Task field in device table. */
	public static final String FIELD_DEVICE_QUANTITY_TASK = "!sync_SyncQuantityTask";
	
	/** Name of Sync Quantity Note field in device table. */
	public static final String FIELD_DEVICE_QUANTITY_NOTE = "!sync_SyncQuantityNote";
	
	/** Name of Sync Quantity Email field in device table. */
	public static final String FIELD_DEVICE_QUANTITY_EMAIL = "!sync_SyncQuantityEMail";
	
	/** Prefix of Sync Quantity fields in device table. */
	public static final String FIELD_DEVICE_QUANTITY_PREFIX = "!sync_SyncQuantity";
	
	/** Name of Server to Device Soft Delete Contact field in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_CONTACT = "!sync_SyncServerSoftDelContact";
	
	/** Name of Server to Device Soft Delete Event field in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_EVENT = "!sync_SyncServerSoftDelEvent";
	
	/** Name of Server to Device Soft Delete Task field in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_TASK = "!sync_SyncServerSoftDelTask";
	
	/** Name of Server to Device Soft Delete Note field in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_NOTE = "!sync_SyncServerSoftDelNote";
	
	/** Name of Server to Device Soft Delete Email field in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_EMAIL = "!sync_SyncServerSoftDelEMail";	
	
	/** Prefix of Server to Device Soft Delete fields in device table. */
	public static final String FIELD_DEVICE_TO_SERVER_SOFTDEL_PREFIX = "!sync_SyncServerSoftDel";
	
	/** Name of Server to Device Truncate Email field in device table. */
	public static final String FIELD_DEVICE_TRUNCATE_EMAIL = "!sync_SyncTruncateEMail";
	
	/** 
	 * Intera fields, kept here so they don't show up on server as Unknown fields.
	 */	
	public static final String FIELD_EVENT = "!Event";
	/**
	 * These name strings begin with '!', matching IDENTITY_PREFIX like the other identity fields.
	 */
	public static final String FIELD_PARENT_ID = "!ParentID";
	public static final String FIELD_TASK = "!Task";

	
	/**
	 * Fields for notes.
	 */
	public static final String FIELD_SECURITY_MATRIX = "!Security Matrix";
	/**
	 * "!Summary" and "!Description" are also the values of FIELD_MEMO_SUBJECT and FIELD_MEMO_BODY.
	 * Renaming one set without the other splits notes from memos.
	 */
	public static final String FIELD_NOTE_SUMMARY = "!Summary";
	public static final String FIELD_NOTE_DESCRIPTION = "!Description";
	public static final String FIELD_NOTE_SENSITIVITY = "!Sensitivity";
	
	/** 
	 * The rest of the fields have Domino field names that this client matches up to external device field names. 
	 */
	
	/** Last name. */
	public static final String FIELD_LAST_NAME = "Last Name";
	
	/** First name. */
	public static final String FIELD_FIRST_NAME = "First Name";
	
	/** Middle name. */
	public static final String FIELD_MIDDLE_NAME = "Middle Name";
	
	/** Nickname. */
	public static final String FIELD_NICKNAME = "Nickname";
	
	/** Nickname2. */
	public static final String FIELD_NICKNAME2 = "Nickname2";
	
	/** Title. */
	public static final String FIELD_TITLE = "Title";
	
	/** Suffix. */
	public static final String FIELD_SUFFIX = "Suffix";

	/** Lastname Phonetic. */
	public static final String FIELD_SOUND_X_IRMC_N_LAST = "SOUND_X-IRMC-N_LAST";

	/** Firstname Phonetic. */
	public static final String FIELD_SOUND_X_IRMC_N_FIRST = "SOUND_X-IRMC-N_FIRST";
	
	/** Middlename Phonetic. */
	public static final String FIELD_SOUND_X_IRMC_N_MIDDLE = "SOUND_X-IRMC-N_MIDDLE";
	
	/** Title Phonetic. */
	public static final String FIELD_SOUND_X_IRMC_N_TITLE = "SOUND_X-IRMC-N_TITLE";	
	
	/** Suffix Phonetic. */
	public static final String FIELD_SOUND_X_IRMC_N_SUFFIX = "SOUND_X-IRMC-N_SUFFIX";

	/** Field used for preference records, since other records such as mementos and devices have other content types. */
	public static final String FIELD_CONTENT_TYPE = "!Content Type";
	
	/** Organization. */
	public static final String FIELD_ORGANIZATION = "Organization";
	
	/** Contact image. */
	public static final String FIELD_IMAGE = "Image";
	
	/**
	 * Unlike FIELD_COMPANIES ("Companies"), this field is singular.
	 */
	public static final String FIELD_COMPANY = "Company";
	
	public static final String FIELD_MEMBER_NAME = "Member Name";
	
	/**
	 * Compare FIELD_SHOW_QUICKLIST, which is a '!' preference field.
	 */
	public static final String FIELD_QUICKLIST = "QuickList";
	
	public static final String FIELD_AUTO_REPLY = "!AutoReply";
	
	/**
	 * Shares its text with FIELD_TIMEZONE_SCA.
	 */
	public static final String FIELD_TIMEZONE = "!TimezoneID";
	
	public static final String FIELD_ALARM_TYPE = "!AlarmType";
	
	public static final String FIELD_BACKUP_TIME = "!BackupTime";
	
	public static final String FIELD_CITY_ID = "!CityID";
	
	public static final String FIELD_DEFAULT_VIEW_OPTION = "!DefaultView";
	
	/**
	 * Shares its text with FIELD_PREF_LOCALE.
	 */
	public static final String FIELD_DEFAULT_CALENDAR_LOCALE = "!DefaultCalendarLocale";
	
	/**
	 * Shares its text with FIELD_PREF_DATE_FORMAT.
	 */
	public static final String FIELD_DEFAULT_CALENDAR_DATE_FORMAT = "!DefaultCalendarDateFormat";
	
	public static final String FIELD_DEFAULT_TASK_VIEW_OPTION = "!DefaultTaskView";
	
	public static final String FIELD_DEFAULT_CONTACT_VIEW_OPTION = "!DefaultContactView";
	
	/**
	 * These preference email names begin with '!', unlike the contact fields FIELD_EMAIL and
	 * FIELD_EMAIL2.
	 */
	public static final String FIELD_PREF_EMAIL1 = "!Email1";
	
	public static final String FIELD_PREF_EMAIL2 = "!Email2";
	
	public static final String FIELD_PREFERENCE_VERSION = "!PreferenceVersion";
	
	public static final String FIELD_CONTACT_DISPLAY_NAME_FORMAT = "!ContactDisplayNameFormatOption";
	
	public static final String FIELD_EMAIL_USAGE_OPTION = "!EmailUsageOption";
	
	/**
	 * This lowercase "!pager" preference is distinct from the contact field FIELD_PAGER ("Pager").
	 */
	public static final String FIELD_PAGER_PREFERENCE = "!pager";
	
	public static final String FIELD_SHOW_QUICKLIST = "!ShowQuickList";
	
	/**
	 * This differs from TYPE_GROUP ("PrivateGroup"), which names a record type, not a field.
	 */
	public static final String FIELD_GROUP = "!Group";
	
		
	/** Company department. */
	public static final String FIELD_DEPARTMENT = "Department";
	
	/** Company position. */
	public static final String FIELD_POSITION = "Position";
	
	/** NorthAmerica Business Address used by default if Business Address Not Set. */
	public static final String FIELD_ADDRESS = "Address";
		
	/** NorthAmerica Business City */
	public static final String FIELD_CITY = "City";
	
	/** NorthAmerica Business State */
	public static final String FIELD_STATE = "State";
	
	/** NorthAmerica Business ZipCode */
	public static final String FIELD_ZIPCODE = "ZipCode";

 	/** NorthAmerica Business Address Country */
	public static final String FIELD_COUNTRY = "Country";
	
	/** NorthAmerica Work phone use to correspond with NA Address 
	 *  also used in address book plugin registration 
	 */
	public static final String FIELD_WORK_PHONE = "Work Phone";

	/** NorthAmerica Home phone use to correspond with NA Address 
	 *  also used in address book plugin registration 
	 */
	public static final String FIELD_HOME_PHONE = "Home Phone";

	/** NorthAmerica Business fax used by default if Business Address Not Set. */
	public static final String FIELD_FAX = "Fax";
	
	/** NorthAmerica Work fax use to correspond with NA Address. */
	public static final String FIELD_WORK_FAX = "Work Fax";

	/** NorthAmerica Home fax use to correspond with NA Address. */
	public static final String FIELD_HOME_FAX = "Home Fax";
	
	/** Mobile phone use to correspond with NA Default Address.*/
	public static final String FIELD_MOBILE_PHONE = "Mobile Phone";	
	
	/** Cell phone use to correspond with NA Default Address.*/
	public static final String FIELD_CELL_PHONE = "Cell Phone";		
	
	/** Car phone use to correspond with NA Default Address.*/
	public static final String FIELD_CAR_PHONE = "Car Phone";	
	
	/** Pager use to correspond with NA Default Address.*/
	public static final String FIELD_PAGER = "Pager";	
	
	/** Email Address use to correspond with NA Default Address. 
	 * also used in address book plugin registration 
	 */
	public static final String FIELD_EMAIL = "E-Mail";	
	/**
	 * Unlike FIELD_EMAIL, this name has no space or hyphen before "Alt". Keys are compared as
	 * written.
	 */
	public static final String FIELD_EMAIL_ALT = "E-MailAlt";	  //Alternate email
	
	/** Email Address (2) used to correspond with NA Default Address. 
	 * also used in address book plugin registration 
	 */
	public static final String FIELD_EMAIL2 = "E-Mail2";
	
	/** URL. */
	public static final String FIELD_URL = "Url";
	/** Notes. */
	public static final String FIELD_NOTES = "Notes";
	
	/** Login name. */
	public static final String FIELD_LOGIN_NAME = "Login Name";
	
	/** Password. */
	public static final String FIELD_PASSWORD = "Password";
	
	/** Role String */
	public static final String FIELD_ROLE = "!Role";
	
	/** Various other fields needed for BlackBerry (TAL). */
	public static final String FIELD_DEVICE_PASSWORD = "!Device Password";	
	/**
	 * These texts equal FIELD_OTHER_PHONE_NUMBER and FIELD_PRIMARY_PHONE_NUMBER, so they address
	 * the same record fields.
	 */
	public static final String FIELD_OTHER_PHONE = "Other Phone";	
	public static final String FIELD_PRIMARY_PHONE = "Primary Phone";	
	public static final String FIELD_DEVICE_BOOKMARK = "!DeviceBookmark";	
	/**
	 * A long phrase used as a key. Its exact text must match wherever it is looked up.
	 */
	public static final String FIELD_APPEND_PREFERENCE_INFO = "Field Append Preference Info";
	
	
	/**
	 * This is used as a flag key, not as a record field name. Its text must match exactly.
	 */
	public static final String FIELD_CHECK_FOR_ACTIVE_SYNC = "RetrieveRecords flag to check for active sync";
	
	/** Bookmark Fields */
	public static final String FIELD_BOOKMARK_SUBJECT = "Bookmark Subject";
	/**
	 * Without "public", these bookmark names are visible only inside com.pelrara.sync.TSS.Action.
	 */
	static final String FIELD_BOOKMARK_DESCRIPTION = "Bookmark Description";
	public static final String FIELD_BOOKMARK_WML_URL = "Bookmark WML URL";
	static final String FIELD_BOOKMARK_HTML_URL = "Bookmark HTML URL";
	static final String FIELD_BOOKMARK_ICON = "Bookmark Icon";
	static final String FIELD_BOOKMARK_SHOW = "Bookmark Show";
	static final String FIELD_BOOKMARK_ORDINAL = "Bookmark Ordinal";
	static final String FIELD_CONTENT_BOOKMARK_LOCATION = "Bookmark Location";
	
	/**
	 * MIME type and file field names all start with '!', so they follow the identity-field
	 * convention.
	 */
	public static final String FIELD_MIMETYPE_CONTENTTYPE = "!MIMEType Content-Type";
	public static final String FIELD_MIMETYPE_DESCRIPTION = "!MIMEType Description";
	public static final String FIELD_MIMETYPE_FILENAME = "!MIMEType Filename";
	public static final String FIELD_MIMETYPE_DATA = "!MIMEType Data";
	public static final String FIELD_FILE_DESCRIPTION = "!File_Description";
	public static final String FIELD_FILE_DIRECTORY = "!File_Directory";
	public static final String FIELD_FILE_NAME = "!File_Name";
	public static final String FIELD_FILE_SIZE = "!File_Size";
	public static final String FIELD_ATTACHMENT = "!Attachment";
	public static final String FIELD_ATTACHMENT_INFO = "!AttachmentInfo";
	public static final String FIELD_FILEREFS = "!FileRefs";
	public static final String FIELD_FOLDER_NAME = "!Folder_Name";
	public static final String FIELD_FOLDER_UNID = "!FolderUNID";
	public static final String FIELD_FOLDER_ROLE = "!Folder_Role";
	public static final String FIELD_FOLDER_SELECTED = "!Folder_Selected";
	/**
	 * This is the source folder for a move, as opposed to FIELD_FOLDER_UNID, which is the target.
	 */
	public static final String FIELD_SOURCE_FOLDER_UNID = "!SrcFolderUNID";
	
	/**
	 * Ack flags are single letters, except the "processed" flag. Each letter must stay unique so
	 * the receiver can tell the outcomes apart.
	 */
	public static final String ACK_FLAG_RECORD_PROCESSED = "";
	public static final String ACK_FLAG_RECORD_LOSES_TO_DELETE = "L";
	public static final String ACK_FLAG_REJECTED_BY_DEVICE = "R";
	public static final String ACK_FLAG_UPDATE_RECORD_NOT_FOUND = "U";
    public static final String ACK_FLAG_DELETE_RECORD_NOT_FOUND = "D";
    public static final String ACK_FLAG_EXISTING_RECORD_NOT_FOUND = "E";
    public static final String ACK_FLAG_EXISTING_RECORD_OUT_OF_DATE = "O";
    public static final String ACK_FLAG_COMMAND_FAILED_TO_EXECUTE = "F";
    public static final String ACK_FLAG_DELETE_PROCESSED = "S";
    public static final String ACK_FLAG_ACCESS_CONTEXT_FAIL_STATUS = "C";   
    /**
     * "M" marks that the client lost a conflict, distinct from "L", a record losing to a delete.
     */
    public static final String ACK_FLAG_CONFLICT_SYNC_CLIENT_LOSES = "M";
    
	/*--- P R O T O C O L   N U M B E R   B Y T E   C O D E   V A L U E S ---*/

	public static final int ENCODING_16BITPREFIX = -101;
	/**
	 * Encoding prefixes run from -101 to -109. They share values with the FIELD_OTHER_ADDRESS_
	 * ids, so a reader must know it is at an encoding position.
	 */
	public static final int ENCODING_32BITPREFIX = -102;
	public static final int ENCODING_8BIT_STRING_PREFIX = -103;
	public static final int ENCODING_16BIT_STRING_PREFIX = -104;
	public static final int ENCODING_32BIT_STRING_PREFIX = -105;
	public static final int ENCODING_8BIT_OFFSET_PREFIX  = -106;
	public static final int ENCODING_16BIT_OFFSET_PREFIX = -107;
	public static final int ENCODING_32BIT_OFFSET_PREFIX = -108;
	/**
	 * The 64-bit prefix takes the next free slot, after the offset prefixes.
	 */
	public static final int ENCODING_64BITPREFIX  = -109;
	
	/*--- A C T I O N   B Y T E   C O D E   V A L U E S ---*/
	
	public static final int ACTION_QUEUE_SIZE = -9;
	/**
	 * Action codes are negative ints. A new code must not equal any other ACTION_ value, or
	 * actionToString will no longer compile.
	 */
	public static final int ACTION_MESSAGE = -11;
	public static final int ACTION_LOGON_RESPONSE = -59;
	public static final int ACTION_LOGOUT = -2;
	public static final int ACTION_LOGON = -58;
	public static final int ACTION_RECORD_COUNT = -16;
	public static final int ACTION_RETRIEVE_FOLDERS = -20;
	public static final int ACTION_ALL_FOLDERS = -23;

	public static final int ACTION_UPDATE_RECORD = -31;
	public static final int ACTION_INSERT_RECORD = -32;
	public static final int ACTION_DELETE_RECORD = -33;
	public static final int ACTION_EXISTING_RECORDLIST = -34;
	public static final int ACTION_LAST_RECORD_SENT = -35;
	public static final int ACTION_ACK_LAST_RECORD_SENT = -36;
	public static final int ACTION_RETRIEVE_RECORDS = -37;
	public static final int ACTION_RETRIEVE_BACKUP = -38;
	public static final int ACTION_UPDATE_RECORD_MAP = -39;
	
	/**
	 * This code sits outside the -31 to -41 record-action run. It equals FIELD_FOLDER_EVENT_ID and
	 * FIELD_PAGER_ID, which are read in other contexts.
	 */
	public static final int ACTION_MOVE_RECORD_FOLDER = -10;
	public static final int ACTION_LAST_RECORD_MAP_SENT = -40;
	public static final int ACTION_ACK_LAST_RECORD_MAP_SENT = -41;
	/**
	 * This code and ACTION_CANCELED have no case in actionToString, so they print as "not
	 * recognized".
	 */
	public static final int ACTION_REQUEUE = -48;
	public static final int ACTION_CANCELED = -49;
	public static final int ACTION_EXCEPTION = -50;
	public static final int ACTION_RETRIEVE_UPDATE_COUNT = -60;
	public static final int ACTION_REMAP_DEVICE_RECORDIDS = -69;
	public static final int ACTION_RETRIEVE_FOLDER_TYPE_MAP = -71;
	public static final int ACTION_FOLDER_TYPE_MAP = -72;
	public static final int ACTION_ALERT_SYNC = -73;
	public static final int ACTION_ALERT_SYNC_RESPONSE = -74;
	public static final int ACTION_POLL_ALERTED_SYNC = -75;
	public static final int ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC = -76;
	public static final int ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC = -77;
	public static final int ACTION_TRIGGER_ALERT_SYNC = -78;
	public  static final int ACTION_RETRIEVE_FULL_ITEM = -79;
	public static final int ACTION_RETRIEVE_PRIMESYNC_COUNT = -80;
	/**
	 * This is returned when a server session was ended before the request arrived.
	 */
	public static final int ACTION_SESSION_WAS_REAPED_RESPONSE = -81;
	public static final int ACTION_CLEAR_TAGGED_RECORD_MAPS = -82;
	/**
	 * Action codes -83 to -87 come after ACTION_CLEAR_TAGGED_RECORD_MAPS (-82) in the switch.
	 */
	public static final int ACTION_UPDATE_AND_TAG_RECORD = -83;
	public static final int ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC = -84;
	public static final int ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS = -85;
	public static final int ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS = -86;
	public static final int ACTION_DELETE_TAGGED_WITH_BIT = -87;
	/**
	 * -88 is not used as an action code.
	 */
	public static final int ACTION_RETRIEVE_FOLDER_BY_ROLE = -89;
	public static final int ACTION_MEETING_RESPONSE = -90;
	public static final int ACTION_MEETING_RESPONSE_RESULT = -91;
	/**
	 * This is the last action code shown. A new code would take the next free negative value.
	 */
	public static final int ACTION_CREATE_FAKE_DELETE = -92;
	
	/**
	 * Protocol version numbers are positive, so they cannot collide with the negative action
	 * codes.
	 */
	public static final int VERSION_AO2 = 2;
	public static final int VERSION_AO3 = 3;
	/**
	 * This limit is 128, while the action codes shown reach down to -92.
	 */
	public static final int MAX_ACTION = 128; /* Max size of this vector */
	/**
	 * This is the same text as the "Intera" fields comment above, used to tell that device apart.
	 */
	public static final String DEVICE_INTERA = "Intera";
	
	/**
	 * The largest ack vector size. FIELD_LOGONRESPONSE_ACK_VECTOR_SIZE_ID labels the field that
	 * carries the negotiated size.
	 */
	public static final int MAX_ACK_VECTOR_SIZE = 512;
	
	/**
	 * Record type ids -1 to -5 reuse the values of the contact field ids FIELD_LAST_NAME_ID to
	 * FIELD_EMAIL_ID. Context decides which is meant.
	 */
	public static final int FIELD_TYPE_PREFERENCE_ID= -1;
	public static final int FIELD_TYPE_CONTACT_ID = -2;
	public static final int FIELD_TYPE_EVENT_ID = -3;
	public static final int FIELD_TYPE_TASK_ID = -4;
	public static final int FIELD_TYPE_NOTE_ID =  -5;
	/**
	 * Types jump from -5 to -23. Values in between belong to folder and field ids.
	 */
	public static final int FIELD_TYPE_FILE_ID =  -23;
	public static final int FIELD_TYPE_MIMETYPE_ID =  -24;
	public static final int FIELD_TYPE_SYNCML_ID = -25;
	public static final int FIELD_TYPE_EMAIL_ID =  -26;
	public static final int FIELD_TYPE_FOLDER_ID =  -27;
	/**
	 * The profile type pairs with FIELD_PROFILE_NAME_ID (-401).
	 */
	public static final int FIELD_TYPE_PROFILE_ID =  -28;
	
	/** Folders */
	public static final int FIELD_FOLDER_PERSONAL_ID = -8;
	/**
	 * Folder ids -8 to -22 overlap contact field ids and several action codes. They must be read
	 * only where a folder id is expected.
	 */
	public static final int FIELD_FOLDER_CONTACT_ID = -9;
	public static final int FIELD_FOLDER_EVENT_ID = -10;
	public static final int FIELD_FOLDER_TASK_ID = -11;
	public static final int FIELD_FOLDER_NOTE_ID = -12;
	public static final int FIELD_FOLDER_PREFERENCE_ID = -13;
	public static final int FIELD_FOLDER_PUBLIC_ID = -14;
	public static final int FIELD_FOLDER_UNFILED_ID = -15;
	public static final int FIELD_FOLDER_SECURITY_MATRIX_ID = -16;
	public static final int FIELD_FOLDER_BUSINESS_ID = -17;
	public static final int FIELD_FOLDER_CONFIDENTIAL_ID= -18;
	/**
	 * -21 is skipped between CONFIDENTIAL and DEFAULT.
	 */
	public static final int FIELD_FOLDER_DEFAULT_ID= -22;
	/**
	 * This wildcard id sits inside the folder range and is used in folder lookups alongside
	 * FOLDER_ALL ("*").
	 */
	public static final int FIELD_WILDCARD_ID = -19;
	/**
	 * This equals ACTION_RETRIEVE_FOLDERS (-20) and FIELD_HOME_ADDRESS_STREET_2_ID.
	 */
	public static final int FIELD_TYPE_FOLDER_EMPTY_ID = -20;

	/** Device preference record. */
	public static final int FIELD_FOLDER_DEVICE_PREFERENCE_ID = -234;
	
	/**
	 * These two equal FIELD_EMAIL_MESSAGE_ID_ID (-253) and FIELD_EMAIL_IN_REPLY_TO_ID (-254). A
	 * type id and a field id are distinguished by position, not by value.
	 */
	public static final int FIELD_TYPE_DEVICE_PREFERENCE_ID = -253;
	public static final int FIELD_TYPE_DEVICE_META_INFO_ID = -254;
	
	/** Attachment. */
	public static final int FIELD_ATTACHMENT_ID = -236;
	
	/**
	 * -275 is otherwise unused in the email run, which skips from -274 to -276.
	 */
	public static final int FIELD_ATTACHMENT_INFO_ID = -275;

	/**
	 * -289 is otherwise skipped between KEEPPRIVATE (-288) and RETURN_RECEIPT (-290).
	 */
	public static final int FIELD_FILEREFS_ID = -289;

	/** Contacts */
	public static final int FIELD_LAST_NAME_ID = -1;
	/**
	 * Contact field ids run from -1 to -60 without gaps. Each one pairs with a FIELD_ name string
	 * elsewhere in this class.
	 */
	public static final int FIELD_FIRST_NAME_ID = -2;
	public static final int FIELD_MIDDLE_NAME_ID = -3;
	/**
	 * FIELD_COMPANY_ID is -4, but the field name FIELD_COMPANY is "Company". The ids follow wire
	 * order, not the order of the name list.
	 */
	public static final int FIELD_COMPANY_ID = -4;
	public static final int FIELD_EMAIL_ID = -5;
	public static final int FIELD_WORK_PHONE_ID = -6;
	public static final int FIELD_HOME_PHONE_ID = -7;
	public static final int FIELD_MOBILE_PHONE_ID = -8;
	public static final int FIELD_CAR_PHONE_ID = -9;
	public static final int FIELD_PAGER_ID = -10;
	public static final int FIELD_TITLE_ID = -11;
	public static final int FIELD_BUSINESS_ADDRESS_ID = -12;
	public static final int FIELD_BUSINESS_ADDRESS_STREET_ID = -13;
	public static final int FIELD_BUSINESS_ADDRESS_PO_BOX_ID = -14;
	public static final int FIELD_BUSINESS_ADDRESS_CITY_ID = -15;
	public static final int FIELD_BUSINESS_ADDRESS_STATE_ID = -16;
	public static final int FIELD_BUSINESS_ADDRESS_POSTAL_CODE_ID = -17;
	public static final int FIELD_BUSINESS_ADDRESS_COUNTRY_ID = -18;
	public static final int FIELD_HOME_ADDRESS_STREET_ID = -19;
	public static final int FIELD_HOME_ADDRESS_STREET_2_ID = -20;
	public static final int FIELD_HOME_ADDRESS_PO_BOX_ID = -21;
	public static final int FIELD_HOME_ADDRESS_CITY_ID = -22;
	public static final int FIELD_HOME_ADDRESS_STATE_ID = -23;
	public static final int FIELD_HOME_ADDRESS_POSTAL_CODE_ID = -24;
	public static final int FIELD_HOME_ADDRESS_COUNTRY_ID = -25;
	public static final int FIELD_PRIMARY_PHONE_NUMBER_ID = -26;
	public static final int FIELD_BUSINESS_FAX_NUMBER_ID = -27;	
	public static final int FIELD_HOME_FAX_NUMBER_ID = -28;
	public static final int FIELD_IMADDRESS_ID = -29;
	public static final int FIELD_WEB_PAGE_ID = -30;
	public static final int FIELD_SPOUSE_ID = -31;
	public static final int FIELD_BIRTHDAY_DATE_ID = -32;
	public static final int FIELD_CHILDREN_ID = -33;
	public static final int FIELD_EMAIL_ALT_ID = -34;
	public static final int FIELD_BUSINESS_2_PHONE_NUMBER_ID = -35;
	public static final int FIELD_HOME_2_PHONE_NUMBER_ID = -36;
	public static final int FIELD_SPEED_DIAL_1_ID = -37;
	public static final int FIELD_IMADDRESS_2_ID = -38;
	public static final int FIELD_EMAIL_2_ADDRESS_ID = -39;
	public static final int FIELD_BUSINESS_3_PHONE_NUMBER_ID = -40;
	public static final int FIELD_HOME_3_PHONE_NUMBER_ID = -41;
	public static final int FIELD_SPEED_DIAL_2_ID = -42;
	public static final int FIELD_IMADDRESS_3_ID = -43;	
	public static final int FIELD_EMAIL_3_ADDRESS_ID = -44;
	public static final int FIELD_BODY_NOTES_ID = -45;	
	public static final int FIELD_CATEGORIES_ID = -46;
	public static final int FIELD_JOB_TITLE_ID = -47;	
	public static final int FIELD_ANNIVERSARY_DATE_ID = -48;
	public static final int FIELD_BUSINESS_HOME_PAGE_ID = -49;
	public static final int FIELD_COMPANY_MAIN_PHONE_NUMBER_ID = -50;
	public static final int FIELD_SPEED_DIAL_3_ID = -51;
	public static final int FIELD_LANGUAGE_ID = -52;
	public static final int FIELD_NICKNAME_ID = -53;	
	public static final int FIELD_PERSONAL_HOME_PAGE_ID = -54;
	public static final int FIELD_IMAGE_ID = -55;
	public static final int FIELD_CELL_PHONE_ID = -56;
	public static final int FIELD_ORGANIZATION_ID = -57;
	public static final int FIELD_NICKNAME_2_ID = -58;
	/**
	 * -59 here equals ACTION_LOGON_RESPONSE. Field ids and action codes are separate namespaces
	 * that share numbers.
	 */
	public static final int FIELD_MEMBER_NAME_ID = -59;
	public static final int FIELD_POSITION_ID = -60;
	
	
	/** Events */
	public static final int FIELD_EVENT_ID = -61;
	
	/** Tasks */
	public static final int FIELD_TASK_ID = -62;
	
	/** Memos */
	public static final int FIELD_MEMO_SUBJECT_ID = -63;	
	/**
	 * -64 and -65 are reused by FIELD_ATTENDEE_TYPE_ROOM_ID and _UNKNOWN_ID.
	 */
	public static final int FIELD_MEMO_BODY_ID = -64;	
	public static final int FIELD_GUD_DEV_REC_ID = -65;	
	
	/**
	 * This marks a field slot with no content, distinct from a missing field.
	 */
	public static final int FIELD_EMPTY_FIELD_ID = -66;
	/** Used for logon record. */
	public static final int FIELD_LOGON_USERNAME_ID = -67;
	/**
	 * Logon ids -67 to -69 follow the memo ids. The protocol id jumps to -89.
	 */
	public static final int FIELD_LOGON_PASSWORD_ID = -68;
	public static final int FIELD_LOGON_DEVICENAME_ID = -69;

	/**
	 * -89 is also ACTION_RETRIEVE_FOLDER_BY_ROLE's value.
	 */
	public static final int FIELD_LOGON_PROTOCOL_ID = -89;

	
	/**
	 * -96 lies between FIELD_PREFERENCE_VERSION_ID (-95) and
	 * FIELD_LOGONRESPONSE_ACK_VECTOR_SIZE_ID (-97).
	 */
	public static final int FIELD_LOGON_PROTOCOL_VERSION_ID = -96; //Android Client Protocol Version


	
	/**
	 * -98 fills the slot just before FIELD_DELETE_FILTERED_MAPPINGS (-99).
	 */
	public static final int FIELD_LOGON_URI_ID = -98; //Android Client TmailServer URI
	
	/**
	 * -260 and -261 are also FIELD_EVENT_DESCRIPTION_ID and FIELD_EVENT_LOCATION_ID. A logon
	 * record and an event record interpret them differently.
	 */
	public static final int FIELD_LOGON_CALLBACK_ADDRESS_ID = -260;
	public static final int FIELD_LOGON_EXTERNAL_TOKEN_ID = -261;
	/**
	 * -279 and -280 fill the gap between FIELD_EMAIL_BODY_SIZE_ID (-278) and
	 * FIELD_EMAIL_FLAGSTATUS_ID (-281).
	 */
	public static final int FIELD_LOGON_LOCALE = -279;
	public static final int FIELD_LOGON_EXTERNAL_SERVER_URL = -280;
	/**
	 * -317 is the next value after FIELD_EMAIL_SMIME_SIGNED_ID (-316).
	 */
	public static final int FIELD_LOGON_OPERATION_KEY = -317;
	
	/** Used for logon response record. */
	public static final int FIELD_LOGONRESPONSE_SUCCESS_ID = -70;
	/**
	 * Response ids are not in numeric order. -74 is skipped, and -80 (ticket) appears before -76.
	 */
	public static final int FIELD_LOGONRESPONSE_TIMEZONE_BIAS_ID = -71;
	public static final int FIELD_LOGONRESPONSE_SESSION_ID_ID = -72;
	public static final int FIELD_LOGONRESPONSE_QUEUE_SIZE_ID = -73;
	public static final int FIELD_LOGONRESPONSE_EXCEPTION_SIZE_ID = -75;
	public static final int FIELD_LOGONRESPONSE_TICKET_ID = -80;
	public static final int FIELD_LOGONRESPONSE_BUFFER_SIZE_ID = -76;
	public static final int FIELD_LOGONRESPONSE_TEXT_CHAR_LIMIT_ID = -77;
	public static final int FIELD_LOGONRESPONSE_NOTE_CHAR_LIMIT_ID = -78;
	public static final int FIELD_LOGONRESPONSE_DEVICES_IN_SYNC_ID = -79;
	public static final int FIELD_LOGONRESPONSE_ACK_VECTOR_SIZE_ID = -97;
	/**
	 * -266 equals FIELD_EVENT_X_IBM_ORGANIZER_IS_OWNER_ID. It is valid only inside a logon
	 * response record.
	 */
	public static final int FIELD_LOGONRESPONSE_DEVICE_ID_ID = -266;
	
	/** Timezone id. */
	public static final int FIELD_TIMEZONE_SCA_ID = -91;
	
	/** Content type used in preference records to tell what type of record it is. */
	public static final int FIELD_CONTENT_TYPE_ID = -92;
	
	/** Email notification. */
	public static final int FIELD_EMAIL_NOTIFICATION_ID = -93;
	
	/** Search folder type. */
	public static final int FIELD_SEARCH_FOLDER_TYPE_ID = -94;
	
	/** Preference records version. */
	public static final int FIELD_PREFERENCE_VERSION_ID = -95;
	
	/** Field that makes server delete filtered mappings. */
	public static final int FIELD_DELETE_FILTERED_MAPPINGS = -99;
	
	/** Used to tell the server to mark a record as processed or returned as conflict */
	public static final int FIELD_ACK_FLAG_ID = -100;
	
	// extra contact fields for address book plug-in registration
	
	public static final int FIELD_OTHER_ADDRESS_ID = -101;
	/**
	 * Other and mailing address ids -101 to -116 share values with the ENCODING_ prefixes -101 to
	 * -109.
	 */
	public static final int FIELD_OTHER_ADDRESS_STREET_ID = -102;
	public static final int FIELD_OTHER_ADDRESS_PO_BOX_ID = -103;
	public static final int FIELD_OTHER_ADDRESS_CITY_ID = -104;
	public static final int FIELD_OTHER_ADDRESS_STATE_ID = -105;
	public static final int FIELD_OTHER_ADDRESS_POSTAL_CODE_ID = -106;
	public static final int FIELD_OTHER_ADDRESS_COUNTRY_ID = -107;
	public static final int FIELD_OTHER_FAX_NUMBER_ID = -108;
	public static final int FIELD_OTHER_PHONE_NUMBER_ID = -109;
	public static final int FIELD_MAILING_ADDRESS_ID = -110;
	public static final int FIELD_MAILING_ADDRESS_STREET_ID = -111;
	public static final int FIELD_MAILING_ADDRESS_PO_BOX_ID = -112;
	public static final int FIELD_MAILING_ADDRESS_CITY_ID = -113;
	public static final int FIELD_MAILING_ADDRESS_STATE_ID = -114;
	public static final int FIELD_MAILING_ADDRESS_POSTAL_CODE_ID = -115;
	public static final int FIELD_MAILING_ADDRESS_COUNTRY_ID = -116;
	
	public static final int FIELD_EMAIL_MOBILE_ADDRESS_ID = -117;
	public static final int FIELD_PRIMARY_EMAIL_ADDRESS_ID = -118;
	public static final int FIELD_OTHER_FAX_2_NUMBER_ID = -119;
	public static final int FIELD_OTHER_PHONE_2_NUMBER_ID = -120;
	public static final int FIELD_EMAIL_OTHER_ADDRESS_ID = -121;
	
	public static final int FIELD_EMAIL_2_ADDRESS_ALT_ID = -122;
	
	public static final int FIELD_OTHER_FAX_3_NUMBER_ID = -123;	
	public static final int FIELD_OTHER_PHONE_3_NUMBER_ID = -124;
	public static final int FIELD_EMAIL_3_ADDRESS_ALT_ID = -125;
	public static final int FIELD_AUDIO_ID = -126;
	public static final int FIELD_AUDIO_URL_ID = -127;
	public static final int FIELD_ASSISTANT_NAME_ID = -128;
	public static final int FIELD_ASSISTANT_TITLE_ID = -129;
	public static final int FIELD_ASSISTANT_PHONE_NUMBER_ID = -130;
	public static final int FIELD_BILLING_INFORMATION_ID = -131;
	public static final int FIELD_CALLBACK_PHONE_NUMBER_ID = -132;
	public static final int FIELD_COMPANIES_ID = -133;
	public static final int FIELD_ACCOUNT_ID = -134;
	public static final int FIELD_DEPARTMENT_ID = -135;
	public static final int FIELD_EXTENSION_ID = -136;
	public static final int FIELD_USER_1_ID = -137;
	public static final int FIELD_USER_2_ID = -138;
	public static final int FIELD_USER_3_ID = -139;
	/**
	 * -140 is skipped, so this run goes from -139 to -141.
	 */
	public static final int FIELD_CUSTOMER_ID_ID = -141;
	public static final int FIELD_FULL_NAME_ID = -142;
	public static final int FIELD_GOVERNMENT_ID_NUMBER_ID = -143;
	public static final int FIELD_HOME_NOTES_ID = -144;
	public static final int FIELD_PRIORITY_LOW_NORMAL_HIGH_ID = -145;
	public static final int FIELD_INITIALS_ID = -146;
	public static final int FIELD_ID_STATUS_ID = -147;
	public static final int FIELD_ISDN_NUMBER_ID = -148;
	public static final int FIELD_JOURNAL_YES_NO_ID = -149;
	public static final int FIELD_LAST_ATTEMPT_ID = -150;
	public static final int FIELD_LAST_MEETING_ID = -151;
	public static final int FIELD_LAST_REACH_ID = -152;
	public static final int FIELD_LAST_RESULTS_ID = -153;
	public static final int FIELD_MANAGER_NAME_ID = -154;
	public static final int FIELD_MESSAGE_CLASS_ID = -155;

	/**
	 * -156 and -157 are skipped before this id.
	 */
	public static final int FIELD_OFFICE_LOCATION_ID = -158;
	
	/**
	 * -159 is skipped, and -162 is skipped after RADIO_PHONE.
	 */
	public static final int FIELD_PROFESSION_ID = -160;
	public static final int FIELD_RADIO_PHONE_NUMBER_ID = -161;	
	public static final int FIELD_RECORD_CREATOR_ID = -163;
	public static final int FIELD_SELECTED_MAILING_ADDRESS_ID = -164;
	public static final int FIELD_SENSITIVITY_ID = -165;
	public static final int FIELD_SUFFIX_ID = -166;
	public static final int FIELD_TELEX_NUMBER_ID = -167;
	public static final int FIELD_TTY_TTD_PHONE_NUMBER_ID = -168;
	public static final int FIELD_UNREAD_YES_NO_ID = -169;
	public static final int FIELD_USER_4_ID = -170;
	public static final int FIELD_USER_5_ID = -171;
	public static final int FIELD_USER_6_ID = -172;
	public static final int FIELD_USER_7_ID = -173;
	public static final int FIELD_USER_8_ID = -174;
	public static final int FIELD_USER_9_ID = -175;
	public static final int FIELD_USER_10_ID = -176;
	public static final int FIELD_USER_11_ID = -177;
	public static final int FIELD_USER_12_ID = -178;
	public static final int FIELD_USER_13_ID = -179;
	public static final int FIELD_USER_14_ID = -180;
	public static final int FIELD_USER_15_ID = -181;
	public static final int FIELD_USER_CERTIFICATE_ID = -182;
	public static final int FIELD_YOMI_COMPANY_NAME_ID = -183;
	public static final int FIELD_YOMI_FIRST_NAME_ID = -184;
	public static final int FIELD_YOMI_LAST_NAME_ID = -185;
	/**
	 * -186 is skipped before PUSH_TO_TALK.
	 */
	public static final int FIELD_PUSH_TO_TALK_ID = -187;
	
	
	
	public static final int FIELD_BUSY_STATUS_ID = -188;
	public static final int FIELD_CALL_ID = -189;
	public static final int FIELD_CARD_DATA_ID = -190;
	
	
	/** 
	 * Tasks
	 */
	public static final int FIELD_COMPLETE_ID = -191;

	/** 
	 * Contacts
	 */
	public static final int FIELD_CONTACTS_ID = -192;

	/** 
	 * Task
	 */	
	public static final int FIELD_DATE_COMPLETED_DATE_ID = -193;
	public static final int FIELD_DUE_DATE_DATE_ID = -194;
	public static final int FIELD_IMPORTANCE_LOW_NORMAL_HIGH_ID = -195;
	public static final int FIELD_NO_END_DATE_ID = -196;
	public static final int FIELD_NO_START_DATE_ID = -197;
	public static final int FIELD_ORDINAL_ID = -198;
	public static final int FIELD_OWNER_ID = -199;
	public static final int FIELD_PERCENT_CMPLETED_ID = -200;
	public static final int FIELD_REMINDER_OVERRIDE_DEFAULT_ID = -201;
	public static final int FIELD_REMINDER_PLAY_SOUND_ID = -202;
	public static final int FIELD_REMINDER_SOUND_FILE_ID = -203;
	public static final int FIELD_REMINDER_TIME_DATE_ID = -204;
	public static final int FIELD_ROLE_ID = -205;
	public static final int FIELD_SCHEDULE_PLUS_PRIORITY_ID = -206;
	public static final int FIELD_START_DATE_DATE_ID = -207;
	public static final int FIELD_STATUS_ID = -208;
	public static final int FIELD_STATUS_ON_COMPLETION_RECPTS_ID = -209;
	public static final int FIELD_STATUS_UPDATE_RECPTS_ID = -210;
	public static final int FIELD_TEAM_TASK_YES_NO_ID = -211;
	public static final int FIELD_SIP_PHONE_ID = -212;
	public static final int FIELD_FILE_AS_ID = -213;
	/**
	 * -214 to -216 are skipped before LOGIN_NAME.
	 */
	public static final int FIELD_LOGIN_NAME_ID = -217;
	public static final int FIELD_PASSWORD_ID = -218;
	public static final int FIELD_WORK_CELL_NUMBER_ID = -219;
	public static final int FIELD_HOME_CELL_NUMBER_ID =  -220; 
	
	
	public static final int FIELD_PREF_LOCALE_ID = -221;
	public static final int FIELD_PREF_START_CALENDAR_ID = -222;
	/**
	 * -223 is skipped between START_CALENDAR and DATE_FORMAT.
	 */
	public static final int FIELD_PREF_DATE_FORMAT_ID = -224;
	
	
	
	/** Mime File. */
	public static final int FIELD_FILE_DESCRIPTION_ID = -230;
	public static final int FIELD_FILE_DIRECTORY_ID = -231;
	/**
	 * File ids skip -232 and -234. -234 belongs to FIELD_FOLDER_DEVICE_PREFERENCE_ID.
	 */
	public static final int FIELD_FILE_NAME_ID = -233;
	public static final int FIELD_FILE_SIZE_ID = -235;
	
	
	/**
	 * Folder field ids -301 to -305 follow FIELD_EMAIL_COMMENT_CONTENT_TYPE_ID (-300).
	 */
	public static final int FIELD_FOLDER_UNID_ID = -301;
	public static final int FIELD_FOLDER_NAME_ID = -302;
	public static final int FIELD_FOLDER_ROLE_ID = -303;
	public static final int FIELD_FOLDER_SELECTED_ID = -304;
	public static final int FIELD_SOURCE_FOLDER_UNID_ID = -305;
	
	/**
	 * -401 stands alone, outside every other id run in this class.
	 */
	public static final int FIELD_PROFILE_NAME_ID = -401;
		
	/**
	 *
	 * EMAIL 
	 */
	public static final int FIELD_EMAIL_TO_ID = -237;
	public static final int FIELD_EMAIL_CC_ID = -238;
	public static final int FIELD_EMAIL_BCC_ID = -239;
	public static final int FIELD_EMAIL_FROM_ID = -240;
	public static final int FIELD_EMAIL_REPLY_TO_ID = -241;
	public static final int FIELD_EMAIL_SUBJECT_ID = -242;
	public static final int FIELD_EMAIL_TEXT_ID = -243;
	public static final int FIELD_EMAIL_ORIG_DATE_ID = -244;
	public static final int FIELD_EMAIL_RECEIVED_DATE_ID = -245;
	public static final int FIELD_EMAIL_EXPIRES_DATE_ID = -246;
	public static final int FIELD_EMAIL_READ_ID = -247;
	public static final int FIELD_EMAIL_READ_RECEIPT_REQUESTED_ID = -248;
	public static final int FIELD_EMAIL_DELIVERY_RECEIPT_REQUESTED_ID = -249;
	
	public static final int FIELD_EMAIL_SENSITIVITY_ID = -250;
	public static final int FIELD_EMAIL_PRIORITY_ID = -251;
	/**
	 * -252 is skipped, and -253 and -254 are shared with the device type ids.
	 */
	public static final int FIELD_EMAIL_MESSAGE_ID_ID = -253;
	public static final int FIELD_EMAIL_IN_REPLY_TO_ID = -254;
	public static final int FIELD_EMAIL_CONTENT_TYPE_ID = -255;
	
	/** 
	 * EVENT
	 */
	public static final int FIELD_EVENT_SUBJECT_ID = -256;
	public static final int FIELD_EVENT_START_DATETIME_ID = -257;
	public static final int FIELD_EVENT_DURATION_ID = -258;	
	/**
	 * -259 is skipped between DURATION and DESCRIPTION.
	 */
	public static final int FIELD_EVENT_DESCRIPTION_ID = -260;	
	public static final int FIELD_EVENT_LOCATION_ID = -261;	
	public static final int FIELD_EVENT_CITY_ID = -262;	
	public static final int FIELD_EVENT_STATE_ID = -263;	
	public static final int FIELD_EVENT_COUNTRY_ID = -264;
	/**
	 * The UID id (-265) pairs with the name "UID".
	 */
	public static final int FIELD_UID_ID = -265;
	public static final int FIELD_EVENT_X_IBM_ORGANIZER_IS_OWNER_ID = -266;

	public static final int FIELD_DEVICE_TYPE_ID = -267;
	/**
	 * The read-change-only flag lets a read mark be sent without the rest of the email.
	 */
	public static final int FIELD_EMAIL_READ_CHANGE_ID = -268;
	public static final int FIELD_EMAIL_ENCRYPTED_ID = -269;
	public static final int FIELD_EMAIL_ATTACHMENT_TRUNCATED_ID = -270;
	public static final int FIELD_EMAIL_BODY_TRUNCATED_ID = -271;
	public static final int FIELD_EMAIL_SIGNED_ID = -272;
	public static final int FIELD_EMAIL_ENCRYPT_ERROR_ID = -273;
	public static final int FIELD_EMAIL_ENCRYPT_PENDING_ID = -274;
	public static final int FIELD_EMAIL_TEXT_HTML_ID =-276;

	public static final int FIELD_EMAIL_IN_FORWARD_TO_ID =-277;
	public static final int FIELD_EMAIL_BODY_SIZE_ID =-278;

	
	/**
	 * -281 is used for the flag status, and -295 and -296 carry its date and text.
	 */
	public static final int FIELD_EMAIL_FLAGSTATUS_ID =-281;
	public static final int FIELD_EMAIL_COMPANION_POLICY_ID =-282;

	public static final int FIELD_EVENT_X_IBM_EVENTTYPE_ID =-283;

	/**
	 * The smart reply and smart forward ids are -284 and -285, apart from the plain forward id
	 * (-277).
	 */
	public static final int FIELD_EMAIL_IN_SMART_REPLY_TO_ID =-284;
	public static final int FIELD_EMAIL_IN_SMART_FORWARD_TO_ID =-285;
	public static final int FIELD_EMAIL_ENCRYPT_ERROR_DESCRIPTION_ID =-286;

	/**
	 * -287 holds the conversation text.
	 */
	public static final int FIELD_EMAIL_CONVERSATION_ID =-287;
	public static final int FIELD_EMAIL_KEEPPRIVATE_ID =-288;
	public static final int FIELD_EMAIL_RETURN_RECEIPT_ID =-290;
	public static final int FIELD_EMAIL_RESPONDED_TO_ID =-291;
	
	/**
	 * The document UNID is keyed by "Document_UNID", which has no '!' prefix.
	 */
	public static final int FIELD_DOCUMENT_UNID_ID =-292;
	
	public static final int FIELD_EMAIL_CONTENT_LANGUAGE_ID =-293;
	public static final int FIELD_EMAIL_TRAVELER_APP_CONFIG_ID =-294;
	public static final int FIELD_EMAIL_FLAGDATE_ID = -295;
	public static final int FIELD_EMAIL_FLAGTEXT_ID = -296;
	/**
	 * This email form id (-297) is separate from the group FIELD_FORM_ID (-312).
	 */
	public static final int FIELD_EMAIL_FORM_ID = -297;
	public static final int FIELD_EMAIL_NOTICEICON_ID = -298;
	public static final int FIELD_EMAIL_COMMENT_ID = -299;
	public static final int FIELD_EMAIL_COMMENT_CONTENT_TYPE_ID = -300;

	public static final int FIELD_ABSTRACT_ID = -306;
	/**
	 * -308 is skipped between the two stream ids.
	 */
	public static final int FIELD_EMAIL_STREAM_FULL_MIME_ID = -307;
	public static final int FIELD_EMAIL_STREAM_FULL_MIME_ENCODING_ID = -309;
	

	/**
	 * Group ids run from -310 to -313, and the email stream data id follows.
	 */
	public static final int FIELD_GROUP_LIST_NAME_ID = -310;
	public static final int FIELD_GROUP_MEMBER_ID = -311;
	public static final int FIELD_FORM_ID = -312;
	public static final int FIELD_GROUP_DESCRIPTION_ID = -313;
	/**
	 * The stream data id is -314, which comes after the group ids -310 to -313.
	 */
	public static final int FIELD_EMAIL_STREAM_FULL_MIME_DATA_ID = -314;
	public static final int FIELD_EMAIL_SMIME_ENCRYPTED_ID = -315;
	public static final int FIELD_EMAIL_SMIME_SIGNED_ID = -316;
	
	
	/**
	 * Attendee type ids -61 to -65 reuse the event, task and memo field id values. They must be
	 * read only as attendee types.
	 */
	public static final int FIELD_ATTENDEE_TYPE_INDIVIDUAL_ID = -61;
	public static final int FIELD_ATTENDEE_TYPE_GROUP_ID = -62;
	public static final int FIELD_ATTENDEE_TYPE_RESOURCE_ID = -63;
	public static final int FIELD_ATTENDEE_TYPE_ROOM_ID = -64;
	public static final int FIELD_ATTENDEE_TYPE_UNKNOWN_ID = -65;
	
	/**
	 * Role ids -81 to -87 overlap ACTION_ codes -81 to -87. They are read as recipient or attendee
	 * roles only.
	 */
	public static final int FIELD_ROLE_TO_ID = -81;
	public static final int FIELD_ROLE_CC_ID = -82;
	public static final int FIELD_ROLE_BCC_ID = -83;
	public static final int FIELD_ROLE_OPT_PARTICIPANT_ID = -84;
	public static final int FIELD_ROLE_REQ_PARTICIPANT_ID = -85;
	public static final int FIELD_ROLE_NON_PARTICIPANT_ID = -86;
	public static final int FIELD_ROLE_CHAIR_ID = -87;
	
	
	public static final String FIELD_FORCE_QUERY = "!forceQuery";
	
	/*-----------------------  C O N T A C T S   &   I R I S   F I E L D   N A M E S  ---------------------*/
	/** 
	 * NA Business Address used by phones.
	 */
	public static final String FIELD_BUSINESS_ADDRESS = "Work Address";
	
	/** Street of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_STREET = "Work Address 2";
	
	/** PO Box of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_PO_BOX = "Suite/PO Box";
	
	/** City of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_CITY = "Work City";
	
	/** State of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_STATE = "Work State";
	
	/** Postal code of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_POSTAL_CODE = "Work Zip Code";
	
	/** Country of business address. */
	public static final String FIELD_BUSINESS_ADDRESS_COUNTRY = "Work Country";
	
	/** Street of home address. */
	public static final String FIELD_HOME_ADDRESS_STREET = "Home Address";
	
	/** Street of home address, line two. */
	public static final String FIELD_HOME_ADDRESS_STREET_2 = "Home Address 2";
	
	/** PO Box of home address. */
	public static final String FIELD_HOME_ADDRESS_PO_BOX = "Apt/PO Box";
	
	/** City of home address. */
	public static final String FIELD_HOME_ADDRESS_CITY = "Home City";
	
	/** State of home address. */
	public static final String FIELD_HOME_ADDRESS_STATE = "Home State";
	
	/** Postal code of home address. */
	public static final String FIELD_HOME_ADDRESS_POSTAL_CODE = "Home Zip Code";
	
	/** Country of home address. */
	public static final String FIELD_HOME_ADDRESS_COUNTRY = "Home Country";

	/** 
	 * Primary phone number.
	 * */
	public static final String FIELD_PRIMARY_PHONE_NUMBER = "Primary Phone";
	
	/** Business Fax number. */
	public static final String FIELD_BUSINESS_FAX_NUMBER = "Work Fax";	
	
	/** Home Fax number. */
	public static final String FIELD_HOME_FAX_NUMBER = "Home Fax";
	
	/** Instant Message Address. */
	public static final String FIELD_IMADDRESS = "IMAddress";
	
	/** Web page address. */
	public static final String FIELD_WEB_PAGE = "Web";
	
	/** Spouse. */
	public static final String FIELD_SPOUSE = "Spouse";
	
	/** Birthday date. */
	public static final String FIELD_BIRTHDAY_DATE = "Birthday";
	
	/** Children NA. */
	public static final String FIELD_CHILDREN = "Children";
	
	/** Business 2 Phone number. */
	public static final String FIELD_BUSINESS_2_PHONE_NUMBER = "Work Phone2";
	
	/** Home 2 Phone number. */
	public static final String FIELD_HOME_2_PHONE_NUMBER = "Home Phone2";
	
	/** Instant Message Address 2. */
	public static final String FIELD_IMADDRESS_2 = "IMAddress2";
	
	/** Email Address 2. */
	public static final String FIELD_EMAIL_2_ADDRESS = "E-Mail2";
	/**
	 * These "Alt" names have no separator, the same as FIELD_EMAIL_ALT.
	 */
	public static final String FIELD_EMAIL_2_ADDRESS_ALT = "E-Mail2Alt";
	
	/** Business 3 Phone number. */
	public static final String FIELD_BUSINESS_3_PHONE_NUMBER = "Work Phone3";
	/**
	 * Phones 4 and 5 have name strings but no _ID constants in this class.
	 */
	public static final String FIELD_BUSINESS_4_PHONE_NUMBER = "Work Phone4";
	/**
	 * No _ID constant is defined for this name.
	 */
	public static final String FIELD_BUSINESS_5_PHONE_NUMBER = "Work Phone5"; 
	
	
	/** Home3 Phone number. */
	public static final String FIELD_HOME_3_PHONE_NUMBER = "Home Phone3";
	/**
	 * Phones 4 and 5 have name strings but no _ID constants in this class.
	 */
	public static final String FIELD_HOME_4_PHONE_NUMBER = "Home Phone4";
	/**
	 * No _ID constant is defined for this name.
	 */
	public static final String FIELD_HOME_5_PHONE_NUMBER = "Home Phone5"; 
	
	/** Instant Message Address 3. */
	public static final String FIELD_IMADDRESS_3 = "IMAddress3";
	
	/** Email Address 3. */
	public static final String FIELD_EMAIL_3_ADDRESS = "E-Mail3";
	/**
	 * Email 3 has both a plain name and an "Alt" name, each with its own id, -44 and -125.
	 */
	public static final String FIELD_EMAIL_3_ADDRESS_ALT = "E-Mail3Alt";
	
	/** Email Mobile Address. */
	public static final String FIELD_EMAIL_MOBILE_ADDRESS = "Mobile E-Mail";
	
	/** Email Other Address. */
	public static final String FIELD_EMAIL_OTHER_ADDRESS = "Other E-Mail";
	
	/** Primary Email Address. */
	public static final String FIELD_PRIMARY_EMAIL_ADDRESS = "Primary E-Mail";
	
	/** Second Pager. */
	public static final String FIELD_PAGER_2 = "Pager 2";
	
	/** Third Pager. */
	public static final String FIELD_PAGER_3 = "Pager 3";

	/** 4th Pager. */
	public static final String FIELD_PAGER_4 = "Pager 4";
	
	/** 5th Pager. */
	public static final String FIELD_PAGER_5 = "Pager 5";	
	
	/** Body notes. */
	public static final String FIELD_BODY_NOTES = "Notes";
	
	/** Customer Category. */
	public static final String FIELD_CATEGORIES = "Category";
	
	/** Job Title. */
	public static final String FIELD_JOB_TITLE = "Job Title";
	
	/** Anniversary. */
	public static final String FIELD_ANNIVERSARY_DATE = "Anniversary";
	
	/** Work Web Site. */
	public static final String FIELD_BUSINESS_HOME_PAGE = "Business Home Page";	
	
	/** Company Phone Number. */
	public static final String FIELD_COMPANY_MAIN_PHONE_NUMBER = "Company Main Phone";
	
	/**
	 * Speed dials 1 to 3 use ids -37, -42 and -51, which are not consecutive.
	 */
	public static final String FIELD_SPEED_DIAL_1 = "Speed Dial 1";
	
	/**
	 * This pairs with id -42.
	 */
	public static final String FIELD_SPEED_DIAL_2 = "Speed Dial 2";
	
	/**
	 * This pairs with id -51.
	 */
	public static final String FIELD_SPEED_DIAL_3 = "Speed Dial 3";
	
	/**
	 * The language name pairs with id -52.
	 */
	public static final String FIELD_LANGUAGE = "Language";
	
	/**
	 * "Home URL" pairs with FIELD_PERSONAL_HOME_PAGE_ID (-54).
	 */
	public static final String FIELD_PERSONAL_HOME_PAGE = "Home URL";

	
	/**
	 * This is the same text as FIELD_NICKNAME2.
	 */
	public static final String FIELD_NICKNAME_2 = "Nickname2";
	
	/**
	 * The locale and date-format names equal the FIELD_DEFAULT_CALENDAR_ names above. Changing one
	 * changes which field the other finds.
	 */
	public static final String FIELD_PREF_LOCALE = "!DefaultCalendarLocale";
	/**
	 * This name has no _ID constant. The locale and date format have -221 and -224.
	 */
	public static final String FIELD_PREF_START_CALENDAR = "!StartTime";
	/**
	 * No _ID constant is defined for military time in this class.
	 */
	public static final String FIELD_PREF_MILITARY = "!MilitaryTime";
	/**
	 * This pairs with FIELD_PREF_DATE_FORMAT_ID (-224).
	 */
	public static final String FIELD_PREF_DATE_FORMAT = "!DefaultCalendarDateFormat";
	
	/**
	 * These have the same text as FIELD_NOTE_SUMMARY and FIELD_NOTE_DESCRIPTION, so both names
	 * refer to one stored field.
	 */
	public static final String FIELD_MEMO_SUBJECT = "!Summary";
	/**
	 * This pairs with FIELD_MEMO_BODY_ID (-64).
	 */
	public static final String FIELD_MEMO_BODY = "!Description";
	/**
	 * This is a '!' field for the device record id, with id -65.
	 */
	public static final String FIELD_GUD_DEV_REC = "!Gud Device Record ID";
	
	
	/**
	 * This is the same text as FIELD_TIMEZONE ("!TimezoneID"), so both constants address one
	 * field.
	 */
	public static final String FIELD_TIMEZONE_SCA = "!TimezoneID";
	
	/** Other address. */
	public static final String FIELD_OTHER_ADDRESS = "Other Address";
	
	/** Other address street. */
	public static final String FIELD_OTHER_ADDRESS_STREET = "Other Address Street";
	
	/** Other address PO box. */
	public static final String FIELD_OTHER_ADDRESS_PO_BOX = "Other Address PO Box";
	
	/** Other address city. */
	public static final String FIELD_OTHER_ADDRESS_CITY = "Other Address City";
	
	/** Other address state. */
	public static final String FIELD_OTHER_ADDRESS_STATE = "Other Address State";
	
	/** Other address postal code. */
	public static final String FIELD_OTHER_ADDRESS_POSTAL_CODE = "Other Address Postal Code";
	
	/** Other address country. */
	public static final String FIELD_OTHER_ADDRESS_COUNTRY = "Other Address Country";
	
	/** Other fax number. */
	public static final String FIELD_OTHER_FAX_NUMBER = "Other Fax";
	
	/** Other Phone number. */
	public static final String FIELD_OTHER_PHONE_NUMBER = "Other Phone";
	
	/** Mailing address. */
	public static final String FIELD_MAILING_ADDRESS = "Mailing Address";
	
	/** Mailing address street. */
	public static final String FIELD_MAILING_ADDRESS_STREET = "Mailing Address Street";
	
	/** Mailing address PO box. */
	public static final String FIELD_MAILING_ADDRESS_PO_BOX = "Mailing Address PO Box";
	
	/** Mailing address city. */
	public static final String FIELD_MAILING_ADDRESS_CITY = "Mailing Address City";
	
	/** Mailing address state. */
	public static final String FIELD_MAILING_ADDRESS_STATE = "Mailing Address State";
	
	/** Mailing address postal code. */
	public static final String FIELD_MAILING_ADDRESS_POSTAL_CODE = "Mailing Address Postal Code";
	
	/** Mailing address country. */
	public static final String FIELD_MAILING_ADDRESS_COUNTRY = "Mailing Address Country";
	
	/** Email address type. */
	public static final String FIELD_EMAIL_ADDRESS_TYPE = "Email Address Type";
		
	/** 
	 * Alternate Fax number. 
	 */
	public static final String FIELD_OTHER_FAX_2_NUMBER = "Other Fax 2";
	
	/** Alternate Phone number. */
	public static final String FIELD_OTHER_PHONE_2_NUMBER = "Other Phone 2";
	
	/** Email address type for email 2. */
	public static final String FIELD_EMAIL_2_ADDRESS_TYPE = "Email Address Type 2";
	
	/** Alternate Fax number. */
	public static final String FIELD_OTHER_FAX_3_NUMBER = "Other Fax 3";
	
	/** Alternate Fax number. */
	public static final String FIELD_OTHER_FAX_4_NUMBER = "Other Fax 4";
	
	/** Alternate Fax number. */
	public static final String FIELD_OTHER_FAX_5_NUMBER = "Other Fax 5";
	
	/** Alternate Phone number. */
	public static final String FIELD_OTHER_PHONE_3_NUMBER = "Other Phone 3";
	
	/** Alternate Phone number. */
	public static final String FIELD_OTHER_PHONE_4_NUMBER = "Other Phone 4";
	
	/** Alternate Phone number. */
	public static final String FIELD_OTHER_PHONE_5_NUMBER = "Other Phone 5";
	
	/** Email address type for email3. */
	public static final String FIELD_EMAIL_3_ADDRESS_TYPE = "EMail 3";
	
	/** Audio. */
	public static final String FIELD_AUDIO = "Audio";
	
	/** Audio URL. */
	public static final String FIELD_AUDIO_URL = "Audio URL";
	
	/** Assistant's name of customer. */
	public static final String FIELD_ASSISTANT_NAME = "Assistant Name";
	
	/** Assistant's Title of customer. */
	public static final String FIELD_ASSISTANT_TITLE = "Assistant Title";
				
	/** Assistant's Phone number customer. */
	public static final String FIELD_ASSISTANT_PHONE_NUMBER = "Assistant Phone";

	/** Billing Information. */
	public static final String FIELD_BILLING_INFORMATION = "Billing Information";
	
	/** Callback Phone number. */
	public static final String FIELD_CALLBACK_PHONE_NUMBER = "Callback Phone";
	
	/** Companies. */
	public static final String FIELD_COMPANIES = "Companies";
	/**
	 * FIELD_ACCOUNT_ID is -134. There is no javadoc, but it pairs by name like the others.
	 */
	public static final String FIELD_ACCOUNT = "Account";
	
	/** Extension phone number. */
	public static final String FIELD_EXTENSION = "Extension";
	
	/** User 1 for customer. */
	public static final String FIELD_USER_1 = "User 1";
	
	/** User 2 for customer. */
	public static final String FIELD_USER_2 = "User 2";
	
	/** User 3 for customer. */
	public static final String FIELD_USER_3 = "User 3";

	/** Customer ID. */
	public static final String FIELD_CUSTOMER_ID = "Customer ID";

	/** Customer name. */
	public static final String FIELD_FULL_NAME = "Full Name";
	
	/** Government ID number. */
	public static final String FIELD_GOVERNMENT_ID_NUMBER = "Government ID";
	
	/** Home notes. */
	public static final String FIELD_HOME_NOTES = "Home Notes";
	
	/** Priority. */
	public static final String FIELD_PRIORITY_LOW_NORMAL_HIGH = "Priority Low Normal High";
	
	/** Initials. */
	public static final String FIELD_INITIALS = "Initials";
	
	/** ID Status. */
	public static final String FIELD_ID_STATUS = "ID Status";
	
	/** ISDN field. */
	public static final String FIELD_ISDN_NUMBER = "ISDN";
	
	/** Journal field. */
	public static final String FIELD_JOURNAL_YES_NO = "Journal Yes No";	
	
	/** Last Attempt. */
	public static final String FIELD_LAST_ATTEMPT = "Last Attempt";
	
	/** Last Meeting. */
	public static final String FIELD_LAST_MEETING = "Last Meeting";
	
	/** Last Reach. */
	public static final String FIELD_LAST_REACH = "Last Reach";

	/** Last Results. */
	public static final String FIELD_LAST_RESULTS = "Last Results";
	
	/** Manager Name. */
	public static final String FIELD_MANAGER_NAME = "Manager Name";
	
	/** MessageClass. */
	public static final String FIELD_MESSAGE_CLASS = "Message Class";

	/** Office Location field. */
	public static final String FIELD_OFFICE_LOCATION = "Office Location";
	
	/** Profession field. */
	public static final String FIELD_PROFESSION = "Profession";
	
	/** Radio Phone field. */
	public static final String FIELD_RADIO_PHONE_NUMBER = "Radio Phone";
	
	/** Record Creator field. */
	public static final String FIELD_RECORD_CREATOR = "Record Creator";
	
	/** Selected Mailing Address. */
	public static final String FIELD_SELECTED_MAILING_ADDRESS = "Selected Mailing Address";
	
	/** Sensitivity field. */
	public static final String FIELD_SENSITIVITY = "Sensitivity";
	
	/** Telex Number. */
	public static final String FIELD_TELEX_NUMBER = "Telex";
	
	/** TTY Phone field. */
	public static final String FIELD_TTY_TTD_PHONE_NUMBER = "TTY TTD Phone";
	
	/** Unread field. */
	public static final String FIELD_UNREAD_YES_NO = "Unread Yes No";
	
	/** 4th User for customer. */
	public static final String FIELD_USER_4 = "User 4";
	
	/** 5th User for customer. */
	public static final String FIELD_USER_5 = "User 5";
	
	/** 6th User for customer. */
	public static final String FIELD_USER_6 = "User 6";
	
	/** 7th User for customer. */
	public static final String FIELD_USER_7 = "User 7";
	
	/** 8th User for customer. */
	public static final String FIELD_USER_8 = "User 8";
	
	/** 9th User for customer. */
	public static final String FIELD_USER_9 = "User 9";
	
	/** 10th User for customer. */
	public static final String FIELD_USER_10 = "User 10";
	
	/** 11th User for customer. */
	public static final String FIELD_USER_11 = "User 11";
	
	/** 12th User for customer. */
	public static final String FIELD_USER_12 = "User 12";
	
	/** 13th User for customer. */
	public static final String FIELD_USER_13 = "User 13";
	
	/** 14th User for customer. */
	public static final String FIELD_USER_14 = "User 14";
	
	/** 15th User for customer. */
	public static final String FIELD_USER_15 = "User 15";
	
	/**
	 * The certificate name pairs with id -182.
	 */
	public static final String FIELD_USER_CERTIFICATE = "User Certificate";
	
	/**
	 * The Yomi names pair with ids -183 to -185.
	 */
	public static final String FIELD_YOMI_COMPANY_NAME = "Yomi Company Name";
	
	/**
	 * This pairs with id -184.
	 */
	public static final String FIELD_YOMI_FIRST_NAME = "Yomi First Name";
	
	/**
	 * This pairs with id -185.
	 */
	public static final String FIELD_YOMI_LAST_NAME = "Yomi Last Name";

	/**
	 * Push To Talk pairs with id -187.
	 */
	public static final String FIELD_PUSH_TO_TALK = "Push To Talk";

	/** 
	 * Fields corresponding to Task items.
	 */
	
	public static final String FIELD_BUSY_STATUS = "Busy Status";

	/**
	 * Call and Card Data pair with ids -189 and -190.
	 */
	public static final String FIELD_CALL = "Call";
	
	/**
	 * This pairs with id -190.
	 */
	public static final String FIELD_CARD_DATA = "Card Data";
	
	/** Complete field in IRIS and fields for tasks. */
	public static final String FIELD_COMPLETE = "Complete";
	
	/**
	 * "Other Contacts" pairs with FIELD_CONTACTS_ID (-192).
	 */
	public static final String FIELD_CONTACTS = "Other Contacts";
	
	/**
	 * This pairs with id -193.
	 */
	public static final String FIELD_DATE_COMPLETED_DATE = "Date Completed";
	
	/**
	 * This pairs with id -194.
	 */
	public static final String FIELD_DUE_DATE_DATE = "Date Due";
	
	/**
	 * "Importance" pairs with FIELD_IMPORTANCE_LOW_NORMAL_HIGH_ID (-195).
	 */
	public static final String FIELD_IMPORTANCE_LOW_NORMAL_HIGH = "Importance";
	
	/**
	 * This pairs with id -196.
	 */
	public static final String FIELD_NO_END_DATE = "No End Date";
	
	/**
	 * This pairs with id -197.
	 */
	public static final String FIELD_NO_START_DATE = "No Start Date";
	
	/**
	 * This pairs with id -198.
	 */
	public static final String FIELD_ORDINAL = "Ordinal";
	
	/**
	 * This pairs with id -199.
	 */
	public static final String FIELD_OWNER = "Owner";
	
	/**
	 * "Percent Complete" pairs with id -200.
	 */
	public static final String FIELD_PERCENT_CMPLETED = "Percent Complete";
	
	/**
	 * This pairs with id -201.
	 */
	public static final String FIELD_REMINDER_OVERRIDE_DEFAULT = "Reminder Override Default";
	
	/**
	 * This pairs with id -202.
	 */
	public static final String FIELD_REMINDER_PLAY_SOUND = "Reminder Play Sound";
	
	/**
	 * This pairs with id -203.
	 */
	public static final String FIELD_REMINDER_SOUND_FILE = "Reminder Sound File";
	
	/**
	 * This pairs with id -204.
	 */
	public static final String FIELD_REMINDER_TIME_DATE = "Reminder Time";
	
	/**
	 * This pairs with id -206.
	 */
	public static final String FIELD_SCHEDULE_PLUS_PRIORITY = "Schedule Plus Priority";
	
	/**
	 * This pairs with id -207.
	 */
	public static final String FIELD_START_DATE_DATE = "Start Date";
	
	/**
	 * "Status" pairs with FIELD_STATUS_ID (-208).
	 */
	public static final String FIELD_STATUS = "Status";

	/**
	 * This pairs with id -209.
	 */
	public static final String FIELD_STATUS_ON_COMPLETION_RECPTS = "Status On Completion Recpts";
	
	/**
	 * This pairs with id -210.
	 */
	public static final String FIELD_STATUS_UPDATE_RECPTS = "Status Update Recpts";
	
	/**
	 * This pairs with id -211.
	 */
	public static final String FIELD_TEAM_TASK_YES_NO = "Team Task Yes No";

	/** Sip Phone number used by connector to send to Traveler. */
	public static final String FIELD_SIP_PHONE = "SIP Phone";

	/** File as field. */	
	public static final String FIELD_FILE_AS = "File As";
	
	/**
	 * These cell-number names pair with ids -219 and -220.
	 */
	public static final String FIELD_WORK_CELL_NUMBER = "Work Cell Number";
	
	/**
	 * This pairs with id -220.
	 */
	public static final String FIELD_HOME_CELL_NUMBER = "Home Cell Number";
	


	/*-----------------------  M A I L   C O N S T A N T S   --------------------*/
	
	/** Email To for Email records. */	
	public static final String FIELD_EMAIL_TO = "EMail To";
	
	/** Email CC for Email records. */	
	public static final String FIELD_EMAIL_CC = "EMail CC";

	/** Email BCC for Email records. */	
	public static final String FIELD_EMAIL_BCC = "EMail BCC";	
	
	/** Email From for Email records. */	
	public static final String FIELD_EMAIL_FROM = "EMail From";	
	
	/** Email ReplyTo for Email records. */	
	public static final String FIELD_EMAIL_REPLY_TO = "EMail Reply-To";	
	
	/** Email Subject for Email records. */	
	public static final String FIELD_EMAIL_SUBJECT = "EMail Subject";	
	
	/** Email Text for Email records. */	
	public static final String FIELD_EMAIL_TEXT = "EMail Text";	
	
	/** Email OriginalDate for Email records. */	
	public static final String FIELD_EMAIL_ORIG_DATE = "EMail Orig Date";

	/** Email ReceivedDate for Email records. */	
	public static final String FIELD_EMAIL_RECEIVED_DATE = "EMail Received Date";	
	
	/** Email ExpiresDate for Email records. */	
	public static final String FIELD_EMAIL_EXPIRES_DATE = "EMail Expires Date";		
	
	/** Email read flag for Email records. */	
	public static final String FIELD_EMAIL_READ = "EMail Read";		
	
	/** Email ReadReceiptRequested for Email records. */	
	public static final String FIELD_EMAIL_READ_RECEIPT_REQUESTED = "EMail Read Receipt Requested";		
	
	/** Email DeliveryReceiptRequested for Email records. */	
	public static final String FIELD_EMAIL_DELIVERY_RECEIPT_REQUESTED = "EMail Delivery Receipt Requested";		
	
	/** Email Sensitivity for Email records. */	
	public static final String FIELD_EMAIL_SENSITIVITY = "EMail Sensitivity";		
	
	/** Email Priority for Email records. */	
	public static final String FIELD_EMAIL_PRIORITY = "EMail Priority";	
	
	/** Email MessageId for Email records. */	
	public static final String FIELD_EMAIL_MESSAGE_ID = "EMail Message-ID";	
	
	/** Email InReply-To for Email records. */	
	public static final String FIELD_EMAIL_IN_REPLY_TO = "EMail In-Reply-To";	
	
	/** Email InSmartReply-To for Email records. Same format as In-Reply-To but with Unid instead of the Doc Unid */	
	public static final String FIELD_EMAIL_IN_SMART_REPLY_TO = "EMail In-Smart-Reply-To";	
	
	/** Email InForward-To for Email records. Same format as In-Reply-To but with Unid instead of the Doc Unid */	
	public static final String FIELD_EMAIL_IN_FORWARD_TO = "EMail In-Forward-To";	
	
	/** Email InSmartForward-To for Email records. Same format as In-Reply-To but with Unid instead of the Doc Unid */	
	public static final String FIELD_EMAIL_IN_SMART_FORWARD_TO = "EMail In-Smart-Forward-To";	
	
	/** Email ContentType for Email records. */	
	public static final String FIELD_EMAIL_CONTENT_TYPE = "EMail Content-Type";

	/** Email ReadChange for Email records. (used for read marks) */	
	public static final String FIELD_EMAIL_READ_CHANGE = "EMail Read Change Only";
	
	/** Email BodySize for Email records. */	
	public static final String FIELD_EMAIL_BODY_SIZE = "EMail Body Size";
	
	/** Secure Mail fields */
	public static final String FIELD_EMAIL_ENCRYPTED = "X-IBM-ENCRYPTED";
	/**
	 * Secure-mail names use an X-IBM- header style. They are compared as exact text.
	 */
	public static final String FIELD_EMAIL_ENCRYPT_ERROR = "X-IBM-ENCRYPT-ERROR";
	/**
	 * PEND is abbreviated in the header text but not in the constant name.
	 */
	public static final String FIELD_EMAIL_ENCRYPT_PENDING = "X-IBM-ENCRYPT-PEND";
	/**
	 * The error description id is -286, separate from ENCRYPT_ERROR (-273).
	 */
	public static final String FIELD_EMAIL_ENCRYPT_ERROR_DESCRIPTION = "X-IBM-ENCRYPT-ERROR-DESC";

	/**
	 * This pairs with id -272.
	 */
	public static final String FIELD_EMAIL_SIGNED = "X-IBM-SIGNED";
	/**
	 * The companion policy id is -282.
	 */
	public static final String FIELD_EMAIL_COMPANION_POLICY = "X-IBM-COMPANION-POLICY";
	/**
	 * This header has no _ID constant in this class.
	 */
	public static final String FIELD_EMAIL_PENC = "X-IBM-PENC";


	/** Email HtmlText for Email records (used to sent Notes Rich text HTML version to the server) */	
	public static final String FIELD_EMAIL_TEXT_HTML = "Email Html Text";

	/** Email Flag Status for Email records */	
	public static final String FIELD_EMAIL_FLAGSTATUS = "EMail Flag status";
	/**
	 * The flag date and text go with the flag status. Ids -295 and -296.
	 */
	public static final String FIELD_EMAIL_FLAGDATE = "EMail Flag date";
	/**
	 * This pairs with id -296.
	 */
	public static final String FIELD_EMAIL_FLAGTEXT = "EMail Flag text";
	
	
	/** Email MailForm for Email records (used to sent Reply with History flag to the server) */	
	public static final String FIELD_EMAIL_FORM = "EMail Form";

	/** Email NoticeIcon for Email records (used to sent NoticeIcon to the server) */	
	public static final String FIELD_EMAIL_NOTICEICON ="EMAIL NoticeIcon";	
	
	/** Email Conversation Field (used to sent Conversation Text to the server- Note.subject)	 */	
	public static final String FIELD_EMAIL_CONVERSATION = "EMail Conversation";
	
	/**
	 * This also uses the X-IBM- style, unlike the other "EMail ..." names nearby.
	 */
	public static final String FIELD_EMAIL_KEEPPRIVATE = "X-IBM-KEEPPRIVATE";
	
	/** Email ReturnReceipt Field (used to sent return receipt to the server for emails deleted and mode settings.) */	
	public static final String FIELD_EMAIL_RETURN_RECEIPT = "Email Return Receipt";
	
	/** Email RespondedTo Field (used to sent responded to/forwarded to status to the server) */	
	public static final String FIELD_EMAIL_RESPONDED_TO ="Email RespondedTo";
	
	/** Email Content Language (used to send content language field to device) */
	public static final String FIELD_EMAIL_CONTENT_LANGUAGE = "Content Language";
	
	/** Email MoveToTrash item has to force an update into the server and not get confused as a duplicate */
	public static final String FIELD_EMAIL_TRASH_SYNC ="Email Trash Support";
	
	/** Email Traveler_AppConfig Field to process header instructions from ObSync to Traveler then to device. **/
	public static final String FIELD_EMAIL_TRAVELER_APP_CONFIG ="Email Traveler_AppConfig";

	/**
	 * "Email" here is written in a different case from the "EMail" of the next constant. Keys are
	 * exact text.
	 */
	public static final String FIELD_EMAIL_COMMENT = "Email Comment Text";

	/**
	 * This pairs with id -300.
	 */
	public static final String FIELD_EMAIL_COMMENT_CONTENT_TYPE = "EMail Comment Content-Type";

	/**
	 * This name has no _ID constant in this class.
	 */
	public static final String FIELD_EMAIL_COUNTER_SUPPORT = "Counter Support";

	//MIME Stream fields
	public static final String FIELD_EMAIL_STREAM_FULL_MIME="Email Stream Full Mime";
	/**
	 * The encoding name is the stream name plus " - Encoding".
	 */
	public static final String FIELD_EMAIL_STREAM_FULL_MIME_ENCODING= "Email Stream Full Mime - Encoding";
	/**
	 * The data id is -314.
	 */
	public static final String FIELD_EMAIL_STREAM_FULL_MIME_DATA = "Email Stream Full Mime Data";

	/**
	 * This name contains a slash. Any key parser must not treat '/' as a separator.
	 */
	public static final String FIELD_EMAIL_SMIME_ENCRYPTED = "Email S/MIME Encrypted";
	/**
	 * The signed form is separate from the encrypted form. Ids -316 and -315.
	 */
	public static final String FIELD_EMAIL_SMIME_SIGNED = "Email S/MIME Signed";


	/*--------- C O N T A C T   G R O U P   F I E L D   C O N S T A N T S   --------------*/

	public static final String FIELD_ABSTRACT = "Abstract";
	/**
	 * The group name and description are "List Name" and "List Description".
	 */
	public static final String FIELD_GROUP_LIST_NAME = "List Name";
	/**
	 * Member pairs with FIELD_GROUP_MEMBER_ID (-311).
	 */
	public static final String FIELD_GROUP_MEMBER = "Member";
	/**
	 * The group form is keyed by "Kind", not "Form". FIELD_FORM_ID (-312) carries it.
	 */
	public static final String FIELD_FORM = "Kind";
	/**
	 * This pairs with id -313.
	 */
	public static final String FIELD_GROUP_DESCRIPTION = "List Description";

	/**
	 * Truncation markers follow the X-IBM- naming. Their ids are -270 and -271.
	 */
	public static final String FIELD_EMAIL_ATTACHMENT_TRUNCATED ="X-IBM-TruncAtt";
	/**
	 * This pairs with id -271.
	 */
	public static final String FIELD_EMAIL_BODY_TRUNCATED ="X-IBM-TruncBody";
	
	/*--------- A P P O I N T M E N T   F I E L D   C O N S T A N T S   ---------------*/
	public static final String FIELD_EVENT_SUBJECT = "";
	/**
	 * Start time and duration are defined together. Their ids are -257 and -258.
	 */
	public static final String FIELD_EVENT_START_DATETIME = "";
	/**
	 * Duration pairs with id -258.
	 */
	public static final String FIELD_EVENT_DURATION = "";
	
	/**
	 * Description pairs with id -260.
	 */
	public static final String FIELD_EVENT_DESCRIPTION = "";
	/**
	 * Location pairs with id -261.
	 */
	public static final String FIELD_EVENT_LOCATION = "";
	
	/**
	 * City pairs with id -262.
	 */
	public static final String FIELD_EVENT_CITY = "";	
	/**
	 * State and country are paired with ids -263 and -264.
	 */
	public static final String FIELD_EVENT_STATE = "";
	/**
	 * Country pairs with id -264.
	 */
	public static final String FIELD_EVENT_COUNTRY = "";
	
	/**
	 * Calendar names here are header-style keys in upper case.
	 */
	public static final String FIELD_UID = "UID";
	/**
	 * This pairs with FIELD_EVENT_X_IBM_ORGANIZER_IS_OWNER_ID (-266).
	 */
	public static final String FIELD_X_IBM_ORGANIZER_IS_OWNER = "X-IBM-ORGANIZER-IS-OWNER";
	/**
	 * The event type header pairs with id -283.
	 */
	public static final String FIELD_X_IBM_EVENTTYPE = "X-IBM-EVENTTYPE";
	/**
	 * The meeting UNID header has no _ID constant in this class.
	 */
	public static final String FIELD_X_IBM_MEETINGUNID = "X-IBM-MEETING-UNID";
	
	/**
	 * The room header has no _ID constant in this class.
	 */
	public static final String FIELD_X_IBM_ROOM = "X-IBM-ROOM";
	/**
	 * This calendar name keeps the X-IBM- style.
	 */
	public static final String FIELD_CALENDAR_GHOSTING = "X-IBM-GHOSTED";
	
	/* Handling Primesync and EAS push action requests */

	public static final String PRIMESYNC_IDENTIFIER = "primesync";
	
	/**
	 * -100 is also FIELD_ACK_FLAG_ID. This folder id is meaningful only where a folder is
	 * expected.
	 */
	public static final int EMAIL_ALL_DOCUMENTS_FOLDER = -100;
	
	/**
	 * The selected and not-selected states are 3 and 0. No other states are defined here.
	 */
	public static final int CONSTANT_FOLDER_IS_NOT_SELECTED = 0;
	/**
	 * The selected state is 3 rather than 1, so this cannot be tested as a boolean.
	 */
	public static final int CONSTANT_FOLDER_IS_SELECTED = 3;
	
	/*---------------------------------------------- Email Document Unique ID ---------------------------*/
	public static final String FIELD_DOCUMENT_UNID = "Document_UNID";

	
	/*---------------   E M A I L   I M P O R T A N C E   C O N S T A N T S   ---------------*/
	
	/** When sent to the server from nID, this is the email importance. */
	public static final String MAIL_IMPORTANCE_LOW = "1";
	
	/** When sent to the server from nID, this is the email importance. */
	public static final String MAIL_IMPORTANCE_NORMAL = "2";
	
	/** When sent to the server from nID, this is the email importance. */
	public static final String MAIL_IMPORTANCE_HIGH = "3";
	
	/** When sent to the device from server, this is the email frst filed (sensitivity). */
	public static final String MAIL_SENSITIVITY_PRIVATE = "Private";
	
	/** When sent to the device from server, this is the email sec of file (sensitivity). */
	public static final String MAIL_SENSITIVITY_CONFIDENTIAL = "Company-Confidential";
	
	/** When sent to the device from server, this is the email third filed (sensitivity). */
	public static final String MAIL_SENSITIVITY_PERSONAL = "Personal";
	
	/** When sent to the server from an iOS device, this is the email followup flag status. */
	public static final String AS_MAIL_FLAG_CLEARED = "0";
	
	/** When sent to the server from an iOS device, this is the email followup flag status. */
	public static final String AS_MAIL_FLAG_COMPLETE = "1";
	
	/** When sent to the server from an iOS device, this is the email followup flag status. */
	public static final String AS_MAIL_FLAG_ACTIVE = "2";
	
	/** This is the email followup flag status needed by trailer. */
	public static final String DOM_MAIL_FLAG_FOLLOWUP_LOW = "1";
	
	/** This is the email followup flag status needed by trailer. */
	public static final String DOM_MAIL_FLAG_FOLLOWUP_NORMAL = "2";
	
	/** This is the email followup flag status needed by trailer. */
	public static final String DOM_MAIL_FLAG_FOLLOWUP_HIGH = "3";
	
	/*---------------   C A L E N D A R  S E N D   N O T I C E S    C O N S T A N T S   ---------------*/
	public static final String CAL_SENDNOTICES_ALL_ATTENDEES = "1";	
	/**
	 * Notices go either to all attendees ("1") or to changed attendees only ("2").
	 */
	public static final String CAL_SENDNOTICES_CHANGED_ATTENDEES = "2";
	
	/**
	 * Boolean fields carry "1" as true. Other values are not defined as false here.
	 */
	public static final String FIELD_VALUE_TRUE = "1";
	
	
	/**
	 * Reordering these constants changes their ordinal() values. It does not change the 1/2/3
	 * mapping in stringToMeetingResponse.
	 */
	public static enum MeetingResponse {ACCEPT, TENTATIVE, DECLINE;
	
	public static MeetingResponse stringToMeetingResponse(String rsp) throws InvalidArgumentException {
		// Integer.parseInt throws NumberFormatException, not InvalidArgumentException, when rsp is
		// null, empty or not a decimal integer. Callers therefore see two kinds of failure. For
		// example, "abc" fails here, while "4" parses and is rejected below.
		int iRsp = Integer.parseInt(rsp);
		
		// Only 1, 2 and 3 are accepted: "1" gives ACCEPT, "2" gives TENTATIVE and "3" gives
		// DECLINE. The numbers are fixed here and do not come from the enum's ordinal(), which
		// would run 0 to 2.
		switch (iRsp){
		
		case 1: return ACCEPT;
		case 2: return TENTATIVE;
		case 3: return DECLINE;
		}
		// Reached for any parsed value outside 1 to 3, including 0 and negatives. For example, "4"
		// produces the message "4 is not a meetingresponse type".
		throw (new InvalidArgumentException(rsp +  " is not a meetingresponse type"));
	}
	}
}
