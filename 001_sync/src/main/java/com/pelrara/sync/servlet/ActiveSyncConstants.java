package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.util.Base64;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the ActiveSync protocol constants, the maps from URI command codes and locale IDs, and the
 * helpers that parse an encoded URI and a WBXML request body. It is final and its constructor is
 * private, so it is only used through its static members.
 */
public final class ActiveSyncConstants
{
	/**
	 * High bit constants for add, change and soft delete notifications.
	 */
	public enum eHighBit
	{
		/**
		 * Values run from 2 to 18 with no gaps, and each value belongs to exactly one constant.
		 * Folders have add and change bits but no soft-delete bit.
		 */
		EMAIL_CHANGE_HIGH_BIT(2),
		EMAIL_SOFT_DEL_HIGH_BIT(3),
		FOLDER_CHANGE_HIGH_BIT(4),
		CONTACTS_CHANGE_HIGH_BIT(5),
		CALENDAR_CHANGE_HIGH_BIT(6),
		CONTACTS_SOFT_DEL_HIGH_BIT(7),
		CALENDAR_SOFT_DEL_HIGH_BIT(8),
		EMAIL_ADD_HIGH_BIT(9),
		FOLDER_ADD_HIGH_BIT(10),
		CONTACTS_ADD_HIGH_BIT(11),
		CALENDAR_ADD_HIGH_BIT(12),
		NOTE_ADD_HIGH_BIT(13),
		TASK_ADD_HIGH_BIT(14),
		NOTE_CHANGE_HIGH_BIT(15),
		TASK_CHANGE_HIGH_BIT(16),
		NOTE_SOFT_DEL_HIGH_BIT(17),
		TASK_SOFT_DEL_HIGH_BIT(18);
		
		private final int m_bit;
		eHighBit(int bit) { m_bit = bit; }
		public int toInt() { return m_bit; }
		/**
		 * Returns the number, not the constant name. For example, EMAIL_ADD_HIGH_BIT prints as
		 * "9", so string concatenation puts the bit value into text.
		 */
		public String toString() { return Integer.toString(m_bit); }
		
		/**
		 * True only for the five soft-delete values 3, 7, 8, 17 and 18. An add bit, a change bit
		 * or any unknown int gives false.
		 */
		public static boolean isSoftDeleteBit(int bit)
		{
			return (bit == CALENDAR_SOFT_DEL_HIGH_BIT.toInt() ||
					bit == EMAIL_SOFT_DEL_HIGH_BIT.toInt() ||
					bit == CONTACTS_SOFT_DEL_HIGH_BIT.toInt() ||
					bit == NOTE_SOFT_DEL_HIGH_BIT.toInt() ||
					bit == TASK_SOFT_DEL_HIGH_BIT.toInt())
						? true
						: false;
		}
		
		/**
		 * True only for the six change values 2, 4, 5, 6, 15 and 16. Add and soft-delete bits give
		 * false, and there is no matching add-bit test here.
		 */
		public static boolean isChangeBit(int bit)
		{
			return (bit == EMAIL_CHANGE_HIGH_BIT.toInt() ||
					bit == FOLDER_CHANGE_HIGH_BIT.toInt() ||
					bit == CONTACTS_CHANGE_HIGH_BIT.toInt() ||
					bit == CALENDAR_CHANGE_HIGH_BIT.toInt() ||
					bit == NOTE_CHANGE_HIGH_BIT.toInt() ||
					bit == TASK_CHANGE_HIGH_BIT.toInt())
						? true
						: false;
		}
		
		/**
		 * Maps an info type ID to the add bit for that data type. The numeric IDs are the same
		 * ones convertCollectionIDToType returns: -26 for mail, -3 for calendar, -2 for contacts
		 * and -4 for tasks.
		 */
		public static eHighBit infoIDToAddHighBit(int infoTypeID)
		{
	       switch(infoTypeID) {
	          case ActionConstants.FIELD_TYPE_EMAIL_ID:    return EMAIL_ADD_HIGH_BIT;      // mail
	          case ActionConstants.FIELD_TYPE_EVENT_ID:      return CALENDAR_ADD_HIGH_BIT;  // calendar
	          case ActionConstants.FIELD_TYPE_CONTACT_ID:      return CONTACTS_ADD_HIGH_BIT;  // contacts
	          case ActionConstants.FIELD_TYPE_TASK_ID:     return TASK_ADD_HIGH_BIT;       // tasks
	          case ActionConstants.FIELD_TYPE_NOTE_ID:      return NOTE_ADD_HIGH_BIT;      // notes
	          case ActionConstants.FIELD_TYPE_FOLDER_ID:      return FOLDER_ADD_HIGH_BIT;   // folders
	          // An unknown info type does not fail. It is logged at FINEST and falls back to the
	          // calendar bit, so a caller cannot tell a bad ID from a real calendar ID.
	          default:
	             if (XLog.isLoggable(XLog.FINEST))
	             {
	                 XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncConstants", "infoIDToAddHighBit", 113, 0,
	             			infoTypeID, "not valid infotype");
	             }
	             return CALENDAR_ADD_HIGH_BIT;
	       }
		}
		
		/**
		 * Same info type mapping as infoIDToAddHighBit, but it returns change bits. Unknown IDs
		 * fall back to the calendar change bit.
		 */
		public static eHighBit infoIDToChangeHighBit(int infoTypeID)
		{
	       switch(infoTypeID) {
	          case ActionConstants.FIELD_TYPE_EMAIL_ID:    return EMAIL_CHANGE_HIGH_BIT;      // mail
	          case ActionConstants.FIELD_TYPE_EVENT_ID:      return CALENDAR_CHANGE_HIGH_BIT;  // calendar
	          case ActionConstants.FIELD_TYPE_CONTACT_ID:      return CONTACTS_CHANGE_HIGH_BIT;  // contacts
	          case ActionConstants.FIELD_TYPE_TASK_ID:     return TASK_CHANGE_HIGH_BIT;       // tasks
	          case ActionConstants.FIELD_TYPE_NOTE_ID:      return NOTE_CHANGE_HIGH_BIT;      // notes
	          case ActionConstants.FIELD_TYPE_FOLDER_ID:      return FOLDER_CHANGE_HIGH_BIT;   // folders
	          default:
	             if (XLog.isLoggable(XLog.FINEST))
	             {
	                 XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncConstants", "infoIDToChangeHighBit", 142, 0,
	             			infoTypeID, "not valid infotype");
	             }
	             return CALENDAR_CHANGE_HIGH_BIT;
	       }
		}
		
		/**
		 * Same info type mapping, returning soft-delete bits. Unknown IDs fall back to the
		 * calendar soft-delete bit.
		 */
		public static eHighBit infoIDToSoftDelHighBit(int infoTypeID)
		{
	       switch(infoTypeID) {
	          case ActionConstants.FIELD_TYPE_EMAIL_ID:    return EMAIL_SOFT_DEL_HIGH_BIT;      // mail
	          case ActionConstants.FIELD_TYPE_EVENT_ID:      return CALENDAR_SOFT_DEL_HIGH_BIT;  // calendar
	          case ActionConstants.FIELD_TYPE_CONTACT_ID:      return CONTACTS_SOFT_DEL_HIGH_BIT;  // contacts
	          case ActionConstants.FIELD_TYPE_TASK_ID:     return TASK_SOFT_DEL_HIGH_BIT;       // tasks
	          case ActionConstants.FIELD_TYPE_NOTE_ID:      return NOTE_SOFT_DEL_HIGH_BIT;      // notes
	          // Folders have no soft-delete constant, so the folder info type returns the folder
	          // add bit here.
	          case ActionConstants.FIELD_TYPE_FOLDER_ID:      return FOLDER_ADD_HIGH_BIT;        // folders
	          default:
	             if (XLog.isLoggable(XLog.FINEST))
	             {
	                 XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncConstants", "infoIDToSoftDelHighBit", 171, 0,
	             			infoTypeID, "not valid infotype");
	             }
	             return CALENDAR_SOFT_DEL_HIGH_BIT;
	       }
		}
		
		/*
		 * Find the soft delete bit from a change, add or soft delete bit
		 */
		public static int BitToSoftDelBit(int highBit)
		{
			switch(highBit)
			{
				case 6: //calendar change bit
				case 8: //calendar soft del bit
				case 12:  //calendar add bit
					return CALENDAR_SOFT_DEL_HIGH_BIT.toInt();
				
				case 5: //contacts change bit
				case 7: //contacts soft del bit
				case 11:  //contacts add bit
					return CONTACTS_SOFT_DEL_HIGH_BIT.toInt();
					
				case 14: //tasks add bit
				case 16: //tasks change bit
				case 18:  //tasks soft del bit
					return TASK_SOFT_DEL_HIGH_BIT.toInt();
					
				case 13: //notes add bit
				case 15: //notes change bit
				case 17:  //notes soft del bit
					return NOTE_SOFT_DEL_HIGH_BIT.toInt();
				
				// Every value not listed goes to the mail soft-delete bit 3. That includes the
				// folder bits 4 and 10 and unknown values.
				default: //mail change & soft del bit
					return EMAIL_SOFT_DEL_HIGH_BIT.toInt();
			}
		}
		
		/*
		 * Find the change bit from add bit &/OR soft del
		 */
		public static int BitToChangeBit(int highBit)
		{
			switch(highBit)
			{
				case 6: //calendar change bit
				case 8: //calendar soft del bit
				case 12:  //calendar add bit
					return CALENDAR_CHANGE_HIGH_BIT.toInt();
				
				case 5: //contacts change bit
				case 7: //contacts soft del bit
				case 11:  //contacts add bit
					return CONTACTS_CHANGE_HIGH_BIT.toInt();
					
				case 14: //tasks add bit
				case 16: //tasks change bit
				case 18:  //tasks soft del bit
					return TASK_CHANGE_HIGH_BIT.toInt();
					
				case 13: //notes add bit
				case 15: //notes change bit
				case 17:  //notes soft del bit
					return NOTE_CHANGE_HIGH_BIT.toInt();
					
				// Folder add (10) and folder change (4) both map to the folder change bit.
				case 4: //folder change bit
				case 10:  //folder add bit
					return FOLDER_CHANGE_HIGH_BIT.toInt();
					
				// Mail soft-delete (3), mail add (9), mail change (2) and any unknown value all
				// land on the mail change bit.
				case 3: //mail soft del bit
				default: //mail change & soft del bit
					return EMAIL_CHANGE_HIGH_BIT.toInt();
			}
		}
		
		/*
		 * Find the add bit from change bit &/OR soft del
		 */
		public static int BitToAddBit(int highBit)
		{
			switch(highBit)
			{
				case 6: //calendar change bit
				case 8: //calendar soft del bit
				case 12:  //calendar add bit
					return CALENDAR_ADD_HIGH_BIT.toInt();
				
				case 5: //contacts change bit
				case 7: //contacts soft del bit
				case 11:  //contacts add bit
					return CONTACTS_ADD_HIGH_BIT.toInt();
					
				case 14: //tasks add bit
				case 16: //tasks change bit
				case 18:  //tasks soft del bit
					return TASK_ADD_HIGH_BIT.toInt();
					
				case 13: //notes add bit
				case 15: //notes change bit
				case 17:  //notes soft del bit
					return NOTE_ADD_HIGH_BIT.toInt();
					
				case 4: //folder change bit
				case 10:  //folder add bit
					return FOLDER_ADD_HIGH_BIT.toInt();
					
				// Mail bits and unknown values return the mail add bit 9.
				case 3: //mail soft del bit
				default: //mail change & soft del bit
					return EMAIL_ADD_HIGH_BIT.toInt();
			}
		}
	};

	/**
	 * The delimiter that is used for serializing lists as Strings.
	 */
	public static final String STRING_LIST_DELIMITER = "-";
	
	/**
	 * The Exchange ActiveSync URI.
	 */
	public static final String URI = "Microsoft-Server-ActiveSync";

	/**
	 * The Exchange ActiveSync URI, lower case
	 */
	public static final String URI_LC = URI.toLowerCase(Locale.ENGLISH);

	/**
	 * Version 2.5.
	 */
	public static final String AS_VERSION_2_5 = "2.5";
	
	/**
	 * Version 12.0.
	 */
	public static final String AS_VERSION_12_0 = "12.0";
	
	/**
	 * Version 12.1.
	 */
	public static final String AS_VERSION_12_1 = "12.1";
	
	/**
	 * Version 14.0.
	 */
	public static final String AS_VERSION_14_0 = "14.0";
	
	/**
	 * Version 14.1.
	 */
	public static final String AS_VERSION_14_1 = "14.1";
	
	/**
	 * Version 16.0.
	 */
	public static final String AS_VERSION_16_0 = "16.0";
	
	/**
	 * Version 16.1.
	 */
	public static final String AS_VERSION_16_1 = "16.1";
	
	/**
	 * The HTTP Header name for MS-ASProtocolVersion.
	 */
	public static final String HTTP_HEADER_MS_ASPROTOCOLVERSION = "MS-ASProtocolVersion";
	
	/**
	 * The HTTP Header name for X-MS-PolicyKey.
	 */
	public static final String HTTP_HEADER_X_MS_POLICYKEY = "X-MS-PolicyKey";

	/**
	 * The HTTP Header name for MS-ASAcceptMultiPart.
	 */
	public static final String HTTP_HEADER_MS_ASACCEPTMULTIPART = "MS-ASAcceptMultiPart";

	/**
	 * The HTTP Header name for X-MS-RP.
	 */
	public static final String HTTP_HEADER_X_MS_RP = "X-MS-RP";
	
	/**
	 * The HTTP Header name for MS-ASProtocolVersions.
	 */
	public static final String HTTP_HEADER_MS_ASPROTOCOLVERSIONS = "MS-ASProtocolVersions";

	/**
	 * The HTTP Header name for MS-ASProtocolCommands.
	 */
	public static final String HTTP_HEADER_MS_ASPROTOCOLCOMMANDS = "MS-ASProtocolCommands";
	
	/**
	 * The HTTP Header name for MS-Server-ActiveSync.
	 */
	public static final String HTTP_HEADER_MS_SERVER_ACTIVESYNC = "MS-Server-ActiveSync";

	/**
	 * The class name for the Calendar folder.
	 */
	public static final String CLASS_CALENDAR = "Calendar";
	
	/**
	 * The class name for the Contacts folder.
	 */
	public static final String CLASS_CONTACTS = "Contacts";
	
	/**
	 * The class name for the E-mail folder.
	 */
	public static final String CLASS_EMAIL = "Email";
	
	/**
	 * The class name for the Tasks folder.
	 */
	public static final String CLASS_TASKS = "Tasks";

	/**
	 * The Exchange ActiveSync Collection ID for Contacts.
	 */
	public static final String COLLECTIONID_CONTACTS = "2";
	
	/**
	 * The Exchange ActiveSync Collection ID for Calendar.
	 */
	public static final String COLLECTIONID_CALENDAR = "3";
	
	/**
	 * The Exchange ActiveSync Collection ID for Tasks.
	 */
	public static final String COLLECTIONID_TASKS = "5";
	
	/**
	 * The Exchange ActiveSync Collection ID for E-mail Inbox.
	 */
	public static final String COLLECTIONID_MAIL_INBOX = "4";
	
	/**
	 * The Exchange ActiveSync Collection ID for E-mail Trash.
	 */
	public static final String COLLECTIONID_MAIL_TRASH = "1";
	
	/**
	 * Command name for AutoDiscover.
	 */
	public static final String CMD_AUTO_DISCOVER = "AutoDiscover";

	/**
	 * Command name for CreateCollection.
	 */
	public static final String CMD_CREATE_COLLECTION = "CreateCollection";
	
	/**
	 * Command name for DeleteCollection.
	 */
	public static final String CMD_DELETE_COLLECTION = "DeleteCollection";
	
	/**
	 * Command name for EmptyFolderContents.
	 */
	public static final String CMD_EMPTY_FOLDER_CONTENTS = "EmptyFolderContents";
	
	/**
	 * Command name for Fetch.
	 */
	public static final String CMD_FETCH = "Fetch";
	
	/**
	 * Command name for Find.
	 */
	public static final String CMD_FIND = "Find";
	
	/**
	 * Command name for FolderSync.
	 */
	public static final String CMD_FOLDER_SYNC = "FolderSync";
	
	/**
	 * Command name for FolderCreate.
	 */
	public static final String CMD_FOLDER_CREATE = "FolderCreate";
	
	/**
	 * Command name for FolderDelete.
	 */
	public static final String CMD_FOLDER_DELETE = "FolderDelete";
	
	/**
	 * Command name for FolderUpdate.
	 */
	public static final String CMD_FOLDER_UPDATE = "FolderUpdate";
	
	/**
	 * Command name for GetAttachment.
	 */
	public static final String CMD_GET_ATTACHMENT = "GetAttachment";
	
	/**
	 * Command name for GetHierarchy.
	 */
	public static final String CMD_GET_HIERARCHY = "GetHierarchy";
	
	/**
	 * Command name for GetItemEstimate.
	 */
	public static final String CMD_GET_ITEM_ESTIMATE = "GetItemEstimate";
	
	/**
	 * Command name for ItemOperations.
	 */
	public static final String CMD_ITEM_OPERATIONS = "ItemOperations";
	
	/**
	 * Command name for MeetingResponse.
	 */
	public static final String CMD_MEETING_RESPONSE = "MeetingResponse";
	
	/**
	 * Command name for MoveCollection.
	 */
	public static final String CMD_MOVE_COLLECTION = "MoveCollection";
	
	/**
	 * Command name for MoveItems.
	 */
	public static final String CMD_MOVE_ITEMS = "MoveItems";
	
	/**
	 * Command name for Notify.
	 */
	public static final String CMD_NOTIFY = "Notify";
	
	/**
	 * Command name for Ping.
	 */
	public static final String CMD_PING = "Ping";
	
	/**
	 * Command name for Provision.
	 */
	public static final String CMD_PROVISION = "Provision";
	
	/**
	 * Command name for ResolveRecipients.
	 */
	public static final String CMD_RESOLVE_RECIPIENTS = "ResolveRecipients";
	
	/**
	 * Command name for Search.
	 */
	public static final String CMD_SEARCH = "Search";
	
	/**
	 * Command name for SendMail.
	 */
	public static final String CMD_SEND_MAIL = "SendMail";

	/**
	 * Command name for Settings.
	 */
	public static final String CMD_SETTINGS = "Settings";

	/**
	 * Command name for SmartForward.
	 */
	public static final String CMD_SMART_FORWARD = "SmartForward";

	/**
	 * Command name for SmartReply.
	 */
	public static final String CMD_SMART_REPLY = "SmartReply";

	/**
	 * Command name for Sync.
	 */
	public static final String CMD_SYNC = "Sync";

	/**
	 * Command name for ValidateCert.
	 */
	public static final String CMD_VALIDATE_CERT = "ValidateCert";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_FIND_SUCCESS = "1";

	/**
	 * <p><strong>Request has invalid syntax.</strong></p>
	 */
	public static final String ERROR_FIND_REQUEST_INVALID = "2";
	
	/**
	 * <p><strong>FolderSync required.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>Start with 0 for Range is inappropriate.</p>
	 */
	public static final String ERROR_FIND_FOLDER_SYNC_REQUIRED = "3";
	
	/**
	 * <p>Start with 0 for Range is inappropriate.</p>
	 */
	public static final String ERROR_FIND_START_WITH_RANGE_ZERO = "3";
	
	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_SUCCESS = "1";
	
	/**
	 * <p><strong>Folder already exists.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_ALREADY_EXISTS = "2";
	
	/**
	 * <p><strong>Parent folder not found.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_PARENT_MISSING = "5";
	
	/**
	 * <p><strong>Server Error.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>The mailbox server is offline.</p>
	 */
	public static final String ERROR_FOLDER_CREATE_SERVER_ERROR = "6";
	
	/**
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_ACCESS_DENIED = "7";
	
	/**
	 * <p><strong>Folder creation timed out.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_TIMEOUT = "8";
	
	/**
	 * <p><strong>Invalid sync key.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_SYNC_KEY_MISMATCH = "9";
	
	/**
	 * <p><strong>Misformatted request.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_MALFORMED_REQUEST = "10";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_FOLDER_CREATE_UNKNOWN = "12";
	
	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_SUCCESS = "1";
	
	/**
	 * <p><strong>Special folder (default or predefined).</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_SPECIAL_FOLDER = "3";
	
	/**
	 * <p><strong>Folder missing.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_DOES_NOT_EXIST = "4";
	
	/**
	 * <p><strong>Server Error.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>The mailbox server is offline.</p>
	 */
	public static final String ERROR_FOLDER_DELETE_SERVER_ERROR = "6";
	
	/**
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_ACCESS_DENIED = "7";
	
	/**
	 * <p><strong>Folder could not be deleted due to a time-out.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_TIMEOUT = "8";
	
	/**
	 * <p><strong>Invalid sync key.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_SYNC_KEY_MISMATCH = "9";
	
	/**
	 * <p><strong>Misformatted request.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_MALFORMED_REQUEST = "10";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_FOLDER_DELETE_UNKNOWN = "11";
	
	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_SUCCESS = "1";
	
	/**
	 * <p><strong>Server Error.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_SERVER_ERROR = "6";
	
	/**
	 * <p><strong>Error occurred on the server when accessing data (wrong credentials).</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_ACCESS_DENIED = "7";
	
	/**
	 * <p><strong>The request timed out.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_TIMEOUT = "8";
	
	/**
	 * <p><strong>Invalid sync key.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_SYNC_KEY_MISMATCH = "9";
	
	/**
	 * <p><strong>Misformatted request.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>Invalid synchronization key syntax.</p>
	 */
	public static final String ERROR_FOLDER_SYNC_MALFORMED_REQUEST = "10";

	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_UNKNOWN_11 = "11";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_FOLDER_SYNC_UNKNOWN_12 = "12";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_SUCCESS = "1";
	
	/**
	 * <p><strong>Special folder.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_SPECIAL_FOLDER = "3";
	
	/**
	 * <p><strong>Folder missing.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_DOES_NOT_EXIST = "4";
	
	/**
	 * <p><strong>Server Error.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>The mailbox server is offline.</p>
	 */
	public static final String ERROR_FOLDER_UPDATE_SERVER_ERROR = "6";
	
	/**
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_ACCESS_DENIED = "7";
	
	/**
	 * <p><strong>Folder update timed out.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_TIMEOUT = "8";
	
	/**
	 * <p><strong>Invalid sync key.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_SYNC_KEY_MISMATCH = "9";
	
	/**
	 * <p><strong>Misformatted request.</strong></p>
	 * <p><strong>OR</strong></p>
	 * <p>Invalid synchronization key syntax.</p>
	 */
	public static final String ERROR_FOLDER_UPDATE_MALFORMED_REQUEST = "10";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_FOLDER_UPDATE_UNKNOWN = "11";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_GET_ITEM_ESTIMATE_SUCCESS = "1";
	
	/**
	 * <p><strong>Invalid collection ID.</strong></p>
	 */
	public static final String ERROR_GET_ITEM_ESTIMATE_INVALID_COLLECTION = "2";
	
	/**
	 * <p><strong>Sync required before GetItemEstimate.</strong></p>
	 */
	public static final String ERROR_GET_ITEM_ESTIMATE_SYNC_FIRST = "3";
	
	/**
	 * <p><strong>Invalid sync key.</strong></p>
	 */
	public static final String ERROR_GET_ITEM_ESTIMATE_SYNC_KEY_MISMATCH = "4";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_SUCCESS = "1";
	
	/**
	 * <p><strong>Protocol error.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_PROTOCOL_ERROR = "2";
	
	/**
	 * <p><strong>Server error.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_SERVER_ERROR = "3";
	
	/**
	 * <p><strong>URI error.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_URI_ERROR = "4";
	
	/**
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_ACCESS_DENIED = "5";
	
	/**
	 * <p><strong>Item/collection/parent item not found on the server.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_NOT_FOUND = "6";
	
	/**
	 * <p><strong>Server cannot connect to mailbox.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_SERVER_CONNECTION_ERROR = "7";
	
	/**
	 * <p><strong>Byte range specified was incorrect.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_INVALID_BYTE_RANGE = "8";
	
	/**
	 * <p><strong>Unknown store.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_UNKNOWN_STORE = "9";
	
	/**
	 * <p><strong>Attachment is an empty file.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_EMPTY_FILE = "10";
	
	/**
	 * <p><strong>File size limit exceeded.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_DATA_TOO_LARGE = "11";
	
	/**
	 * <p><strong>I/O failure.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_IO_FAILURE = "12";
	
	/**
	 * <p><strong>BodyPreference options are invalid.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_INVALID_BODYPREFERENCE_OPTION = "13";
	
	/**
	 * <p><strong>Conversion failed.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_FAILED_CONVERSION = "14";
	
	/**
	 * <p><strong>Invalid attachment ID.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_INVALID_ATTACHMENT_ID = "15";
	
	/**
	 * <p><strong>Access blocked by policy.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_POLICY_BLOCKD_ACCESS = "16";
	
	/**
	 * <p><strong>EmptyFolderContents partial success on subfolders.</strong></p>
	 */
	public static final String ERROR_ITEM_OPERATIONS_EMPTY_FOLDER_CONTENTS_PARTIAL_SUCCESS = "17";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_MEETING_RESPONSE_SUCCESS = "1";
	
	/**
	 * <p><strong>Invalid request.</strong></p>
	 */
	public static final String ERROR_MEETING_RESPONSE_INVALID_REQUEST = "2";
	
	/**
	 * <p><strong>Server error.</strong></p>
	 */
	public static final String ERROR_MEETING_RESPONSE_SERVER_ERROR = "3";

	/**
	 * <p><strong>Source collection not valid.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_INVALID_COLLECTIONID_SRC = "1";

	/**
	 * <p><strong>Destination collection not valid.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_INVALID_COLLECTIONID_DST = "2";
	
	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_SUCCESS = "3";
	
	/**
	 * <p><strong>Source and destination collections are the same.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_SAME_COLLECTIONID = "4";
	
	/**
	 * <p><strong>Error occurred while moving.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_SERVER_ERROR = "5";
	
	/**
	 * <p><strong>Item already exists in the destination collection.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_SAME_ITEM_IN_DST = "6";
	
	/**
	 * <p><strong>Item is locked.</strong></p>
	 */
	public static final String ERROR_MOVE_ITEMS_ITEM_LOCKED = "7";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_PROVISION_SUCCESS = "1";
	
	/**
	 * <p><strong>Protocol error.</strong></p>
	 */
	public static final String ERROR_PROVISION_MALFORMED_REQUEST = "2";
	
	/**
	 * <p><strong>Policy not defined.</strong></p>
	 */
	public static final String ERROR_PROVISION_POLICY_NOT_DEFINED = "2";
	
	/**
	 * <p><strong>Unknown policy type.</strong></p>
	 */
	public static final String ERROR_PROVISION_POLICY_TYPE_UNKNOWN = "3";
	
	/**
	 * <p><strong>Server error.</strong></p>
	 */
	public static final String ERROR_PROVISION_SERVER_ERROR = "3";
	
	/**
	 * <p><strong>Policy data corrupted.</strong></p>
	 */
	public static final String ERROR_PROVISION_POLICY_DATA_CORRUPTED = "4";
	
	/**
	 * <p><strong>Policy key unknown or mismatch.</strong></p>
	 */
	public static final String ERROR_PROVISION_POLICY_KEY_MISMATCH = "5";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_SUCCESS = "1";
	
	/**
	 * <p><strong>Ambiguous match for all recipients.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_AMBIGUOUS_ALL_MATCHES = "2";
	
	/**
	 * <p><strong>Ambiguous match for at least one recipient.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_AMBIGUOUS_SOME_MATCHES = "3";
	
	/**
	 * <p><strong>No match for at least one recipient.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_NO_MATCH = "4";
	
	/**
	 * <p><strong>Malformed request.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_MALFORMED_REQUEST = "5";
	
	/**
	 * <p><strong>Server error.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_SERVER_ERROR = "6";
	
	/**
	 * <p><strong>No S/MIME certificate for any recipient.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_NO_VALID_SMIME_CERT = "7";
	
	/**
	 * <p><strong>Global certificate limit is reached.</strong></p>
	 */
	public static final String ERROR_RESOLVE_RECIPIENTS_GLOBAL_CERT_LIMIT = "8";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_SEARCH_SUCCESS = "1";
	
	/**
	 * <p><strong>Invalid parameter.</strong></p>
	 */
	public static final String ERROR_SEARCH_INVALID_PARAMETERS = "2";
	
	/**
	 * <p><strong>Service unavailable.</strong></p>
	 */
	public static final String ERROR_SEARCH_SERVER_ERROR = "3";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_SETTINGS_SUCCESS = "1";
	
	/**
	 * <p><strong>Malformed request.</strong></p>
	 */
	public static final String ERROR_SETTINGS_MALFORMED_REQUEST = "2";
	
	/**
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_SETTINGS_ACCESS_DENIED = "3";
	
	/**
	 * <p><strong>Server unavailable.</strong></p>
	 */
	public static final String ERROR_SETTINGS_UNAVAILABLE = "4";
	
	/**
	 * <p><strong>Invalid arguments.</strong></p>
	 */
	public static final String ERROR_SETTINGS_INVALID_ARGUMENTS = "5";
	
	/**
	 * <p><strong>Conflicting arguments.</strong></p>
	 */
	public static final String ERROR_SETTINGS_CONFLICTING_ARGUMENTS = "6";
	
	/**
	 * <p><strong>Denied by policy.</strong></p>
	 */
	public static final String ERROR_SETTINGS_DENIED_BY_POLICY = "7";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_SYNC_SUCCESS = "1";
	
	/**
	 * <p><strong>Protocol version mismatch.</strong></p>
	 */
	public static final String ERROR_SYNC_PROTOCOL_VERSION_MISMATCH = "2";
	
	/**
	 * <p><strong>Invalid synchronization key.</strong></p>
	 */
	public static final String ERROR_SYNC_SYNC_KEY_MISMATCH = "3";
	
	/**
	 * <p><strong>Protocol error.</strong></p>
	 */
	public static final String ERROR_SYNC_PROTOCOL_ERROR = "4";
	
	/**
	 * <p><strong>Sync failed.</strong></p>
	 */
	public static final String ERROR_SYNC_SERVER_ERROR = "5";
	
	/**
	 * <p><strong>Malformed request.</strong></p>
	 */
	public static final String ERROR_SYNC_MALFORMED_REQUEST = "6";
	
	/**
	 * <p><strong>Conflict, the server's version wins.</strong></p>
	 */
	public static final String ERROR_SYNC_CONFLICT_SERVER_WINS = "7";
	
	/**
	 * <p><strong>Item could not synchronize.</strong></p>
	 */
	public static final String ERROR_SYNC_ITEM_NOT_FOUND = "8";
	
	/**
	 * <p><strong>Out of database space.</strong></p>
	 */
	public static final String ERROR_SYNC_OUT_OF_DB_SPACE = "9";
	
	/**
	 * <p><strong>Error in status GUID.</strong></p>
	 */
	public static final String ERROR_SYNC_NOTIFYGUID_ERROR = "10";
	
	/**
	 * <p><strong>Sync cannot be performed until device is provisioned.</strong></p>
	 */
	public static final String ERROR_SYNC_PROVISION_FIRST = "11";
	
	/**
	 * <p><strong>Sync cannot be performed until device has performed a FolderSync.</strong></p>
	 */
	public static final String ERROR_SYNC_FOLDER_SYNC_FIRST = "12";
	
	/**
	 * <p><strong>Resend the request as a full XML document.</strong></p>
	 */
	public static final String ERROR_SYNC_RESEND_FULL_COMMAND = "13";
	
	/**
	 * <p><strong>Invalid heartbeat or wait time.</strong></p>
	 */
	public static final String ERROR_SYNC_INVALID_WAIT = "14";
	
	/**
	 * <p><strong>Too many collections.</strong></p>
	 */
	public static final String ERROR_SYNC_TOO_MANY_COLLECTIONS = "15";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_SYNC_UNKNOWN = "16";

	/**
	 * <p><strong>Success.</strong></p>
	 */
	public static final String ERROR_VALIDATE_CERT_SUCCESS = "1";
	
	/**
	 * <p>Protocol error.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_MALFORMED_REQUEST = "2";
	
	/**
	 * <p>Invalid signature.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_INVALID_SIGNATURE = "3";
	
	/**
	 * <p>Untrusted source.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_UNTRUSTED_SOURCE = "4";
	
	/**
	 * <p>Malformed certificate chain.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_MALFORMED_CHAIN = "5";
	
	/**
	 * <p>Certificate not valid for e-mail.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_NOT_VALID_FOR_EMAIL = "6";
	
	/**
	 * <p>Certificate expired.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_EXPIRED = "7";
	
	/**
	 * <p>Certificate chain out of date.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_CHAIN_OUT_OF_DATE = "8";
	
	/**
	 * <p>Certificate chain not valid for e-mail.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_CHAIN_NOT_VALID_FOR_EMAIL = "9";
	
	/**
	 * <p>Malformed certificate.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_MALFORMED_CERTIFICATE = "10";
	
	/**
	 * <p>Certificate chain usage incorrect.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_CHAIN_USAGE_INCORRECT = "11";
	
	/**
	 * <p>E-mail address mismatch.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_EMAIL_ADDRESS_MISMATCH = "12";
	
	/**
	 * <p>Certificate revoked.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_CERTIFICATE_REVOKED = "13";
	
	/**
	 * <p>Revocation server offline.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_REVOCATION_SERVER_OFFLINE = "14";
	
	/**
	 * <p>Certificate chain revoked.</p>
	 */
	public static final String ERROR_VALIDATE_CERT_CHAIN_REVOKED = "15";
	
	/**
	 * This value sits between the chain-revoked and unknown-error codes and has no description of
	 * its own.
	 */
	public static final String ERROR_VALIDATE_CERT_ = "16";
	
	/**
	 * <p><strong>Unknown error.</strong></p>
	 */
	public static final String ERROR_VALIDATE_CERT_UNKNOWN = "17";
	
	/**
	 * <p><strong>Invalid content. Likely, body is not MIME data.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_CONTENT = "101";
	
	/**
	 * <p><strong>Invalid Wireless Binary Extensible Markup Language (WBXML).</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_WBXML = "102";
	
	/**
	 * <p><strong>Invalid command or invalid XML.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_XML = "103";
	
	/**
	 * <p><strong>Invalid date/time format in the request.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_DATE_TIME = "104";
	
	/**
	 * <p><strong>Invalid combination of IDs in the request.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_COMBINATION_OF_IDS = "105";
	
	/**
	 * <p><strong>Invalid ID in the request.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_IDS = "106";
	
	/**
	 * <p><strong>Invalid or missing MIME content.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_MIME = "107";
	
	/**
	 * <p><strong>Device ID is missing or invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_ID_MISSING_OR_INVALID = "108";
	
	/**
	 * <p><strong>Device type is missing or invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_TYPE_MISSING_OR_INVALID = "109";
	
	/**
	 * <p><strong>Server error.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SERVER_ERROR = "110";
	
	/**
	 * <p><strong>Server error. Retry later.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SERVER_ERROR_RETRY_LATER = "111";
	
	/**
	 * <p><strong>Active Directory access denied.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ACTIVE_DIRECTORY_ACCESS_DENIED = "112";
	
	/**
	 * <p><strong>Mailbox quota exceeded.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MAILBOX_QUOTA_EXCEEDED = "113";
	
	/**
	 * <p><strong>Mailbox server temporarily offline.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MAILBOX_SERVER_OFFLINE = "114";
	
	/**
	 * <p><strong>The send message quota was exceeded.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SEND_QUOTA_EXCEEDED = "115";
	
	/**
	 * <p><strong>One or more recipients are invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MSG_RECIPIENT_UNRESOLVED = "116";
	
	/**
	 * <p><strong>Replies are not allowed for this item.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MSG_REPLY_NOT_ALLOWED = "117";
	
	/**
	 * <p><strong>The message was previously sent.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MSG_PREVIOUSLY_SENT = "118";
	
	/**
	 * <p><strong>There is no recipient in the To or Cc fields.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MSG_HAS_NO_RECIPIENT = "119";
	
	/**
	 * <p><strong>The SendMail command failed.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MAIL_SUBMISSION_FAILED = "120";
	
	/**
	 * <p><strong>The SmartReply or SmartForward command failed.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MSG_REPLY_FAILED = "121";
	
	/**
	 * <p><strong>An attachment is too large to download.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ATTACHMENT_IS_TOO_LARGE = "122";
	
	/**
	 * <p><strong>The sync command failed.</strong></p>
	 * <p><strong>The user has no mailbox.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_HAS_NO_MAILBOX = "123";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The user cannot be anonymous.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_CANNOT_BE_ANONYMOUS = "124";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The user principal could not be found.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_PRINCIPAL_NOT_FOUND = "125";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The account was disabled for synchronization.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_DISABLED_FOR_SYNC = "126";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The user on the new mailbox cannot sync with the old mailbox.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_ON_NEW_MAILBOX_CANNOT_SYNC = "127";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The user on the old mailbox cannot sync with the new mailbox.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_USER_ON_LEGACY_MAILBOX_CANNOT_SYNC = "128";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The device has been blocked from syncing with this user's mailbox.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_IS_BLOCKED_FOR_THIS_USER = "129";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>Access denied.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ACCESS_DENIED = "130";
	
	/**
	 * <p><strong>The Sync command failed.</strong></p>
	 * <p><strong>The account is disabled.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ACCOUNT_DISABLED = "131";
	
	/**
	 * <p><strong>The sync state was not found.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SYNC_STATE_NOT_FOUND = "132";
	
	/**
	 * <p><strong>The sync state is locked and cannot be updated.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SYNC_STATE_LOCKED = "133";
	
	/**
	 * <p><strong>The sync state is corrupt and cannot be read.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SYNC_STATE_CORRUPT = "134";
	
	/**
	 * <p><strong>A synchronization state object already exists.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SYNC_STATE_ALREADY_EXISTS = "135";
	
	/**
	 * <p><strong>The server state file is from a later version.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_SYNC_STATE_VERSION_INVALID = "136";
	
	/**
	 * <p><strong>The command is not supported by the server.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_COMMAND_NOT_SUPPORTED = "137";
	
	/**
	 * <p><strong>The version of the ActiveSync protocol is not supported by the server.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_VERSION_NOT_SUPPORTED = "138";
	
	/**
	 * <p><strong>The device is not fully provisionable.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_NOT_FULLY_PROVISIONABLE = "139";
	
	/**
	 * <p><strong>A remote wipe was requested.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_REMOTE_WIPE_REQUESTED = "140";
	
	/**
	 * <p><strong>The legacy version is not allowed to connect to a strict provisioning policy.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_LEGACY_DEVICE_ON_STRICT_POLICY = "141";
	
	/**
	 * <p><strong>The device is not provisioned.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_NOT_PROVISIONED = "142";
	
	/**
	 * <p><strong>Policy refresh.</strong></p>
	 * <p>The policy must be downloaded to the device again.</p>
	 */
	public static final String ERROR_GENERIC_STATUS_POLICY_REFRESH = "143";
	
	/**
	 * <p><strong>Invalid policy key.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_POLICY_KEY = "144";
	
	/**
	 * <p><strong>Externally managed devices are not allowed.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_EXTERNALLY_MANAGED_DEVICES_NOT_ALLOWED = "145";
	
	/**
	 * <p><strong>No recurrence in the calendar.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_NO_RECURRENCE_IN_CALENDAR = "146";
	
	/**
	 * <p><strong>Unexpected item class.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_UNEXPECTED_ITEM_CLASS = "147";
	
	/**
	 * <p><strong>The remote server has no Secure Sockets Layer (SSL).</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_REMOTE_SERVER_HAS_NO_SSL = "148";
	
	/**
	 * <p><strong>Invalid stored request.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_STORED_REQUEST = "149";
	
	/**
	 * <p><strong>The item was not found on the server.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ITEM_NOT_FOUND = "150";
	
	/**
	 * <p><strong>Too many folders.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_TOO_MANY_FOLDERS = "151";
	
	/**
	 * <p><strong>No folders found.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_NO_FOLDERS_FOUND = "152";
	
	/**
	 * <p><strong>Some items were lost after the move operation.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ITEMS_LOST_AFTER_MOVE = "153";
	
	/**
	 * <p><strong>The move operation failed.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_FAILURE_IN_MOVE_OPERATION = "154";
	
	/**
	 * <p><strong>The move command only supports &lt;MoveAlways&gt;.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MOVE_COMMAND_ONLY_MOVE_ALWAYS = "155";
	
	/**
	 * <p><strong>The move command failed.</strong></p>
	 * <p><strong>The destination folder is invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MOVE_COMMAND_INVALID_DEST_FOLDER = "156";
	
	/**
	 * <p><strong>Availability failure.</strong></p>
	 * <p><strong>There are too many recipients in the request.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_AVAILABILITY_TOO_MANY_RECIPIENTS = "160";
	
	/**
	 * <p><strong>Availability failure.</strong></p>
	 * <p><strong>The distribution limit for the distribution list is reached.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_AVAILABILITY_DLL_LIMIT_REACHED = "161";
	
	/**
	 * <p><strong>Availability failure.</strong></p>
	 * <p><strong>A transient failure occurred.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_AVAILABILITY_TRANSIENT_FAILURE = "162";
	
	/**
	 * <p><strong>Availability failure.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_AVAILABILITY_FAILURE = "163";
	
	/**
	 * <p><strong>The BodyPartPreference type is not supported.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_BODY_PART_PREFERENCE_TYPE_NOT_SUPPORTED = "164";
	
	/**
	 * <p><strong>The device information was not set.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_DEVICE_INFORMATION_REQUIRED = "165";
	
	/**
	 * <p><strong>The account ID was not specified, or is invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_ACCOUNT_ID = "166";
	
	/**
	 * <p><strong>Access to send mail is disabled.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ACCOUNT_SEND_DISABLED = "167";
	
	/**
	 * <p><strong>IRM feature is disabled.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_IRM_FEATURE_DISABLED = "168";
	
	/**
	 * <p><strong>IRM service unavailable.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_IRM_TRANSIENT_ERROR = "169";
	
	/**
	 * <p><strong>IRM permanent error.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_IRM_PERMANENT_ERROR = "170";
	
	/**
	 * <p><strong>IRM invalid template ID.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_IRM_INVALID_TEMPLATE_ID = "171";
	
	/**
	 * <p><strong>IRM operation not permitted.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_IRM_OPERATION_NOT_PERMITTED = "172";
	
	/**
	 * <p><strong>No picture.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_NO_PICTURE = "173";
	
	/**
	 * <p><strong>Picture too large.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_PICTURE_TOO_LARGE = "174";
	
	/**
	 * <p><strong>Picture limit reached.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_PICTURE_LIMIT_REACHED = "175";
	
	/**
	 * <p><strong>The body part conversation is too large.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_BODY_PART_CONVERSATION_TOO_LARGE = "176";
	
	/**
	 * <p><strong>Maximum devices reached.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_MAXIMUM_DEVICES_REACHED = "177";
	
	/**
	 * <p><strong>The MIME body preference combination is invalid.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_MIME_BODY_COMBINATION = "178";
	
	/**
	 * <p><strong>Invalid Smart forward parameters.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_SMART_FORWARD_PARAMETERS = "179";
	
	/**
	 * <p><strong>Invalid recipient parameters.</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_INVALID_RECIPIENTS = "183";
	
	/**
	 * <p><strong>Multiple exceptions on the item failed (partial success).</strong></p>
	 */
	public static final String ERROR_GENERIC_STATUS_ONE_OR_MORE_EXCEPTIONS_FAILED = "184";
	
	/**
	 * Names of the two provisioning schema strings.
	 */
	public static final String PROVISION_SCHEMA_WAP = "MS-WAP-Provisioning-XML";
	public static final String PROVISION_SCHEMA_EAS = "MS-EAS-Provisioning-WBXML";
	
	/**
	 * A normal attachment.
	 */
	public static final String MAIL_ATT_METHOD_REGULAR = "1";
	
	/**
	 * Attach_EmbeddedMsg.  Refers to an RFC 822 (MIME) message stream attached to the message.
	 */
	public static final String MAIL_ATT_METHOD_EML = "5";
	
	/**
	 * An embedded OLE object.
	 */
	public static final String MAIL_ATT_METHOD_OLE = "6";
	
	/**
	 * Low importance.
	 */
	public static final String MAIL_IMPORTANCE_LOW = "0";
	
	/**
	 * Normal importance.
	 */
	public static final String MAIL_IMPORTANCE_NORMAL = "1";
	
	/**
	 * High importance.
	 */
	public static final String MAIL_IMPORTANCE_HIGH = "2";
	
	/**
	 * Low priority.
	 */
	public static final String MAIL_PRIORITY_LOW = "5";
	
	/**
	 * Normal priority.
	 */
	public static final String MAIL_PRIORITY_NORMAL = "3";
	
	/**
	 * High priority.
	 */
	public static final String MAIL_PRIORITY_HIGH = "1";
	
	/**
	 * No action taken.
	 */
	public static final String MAIL_LASTVERB_UNKNOWN = "0";
	
	/**
	 * reply.
	 */
	public static final String MAIL_LASTVERB_REPLYTOSENDER = "1";
	
	/**
	 * replyAll.
	 */
	public static final String MAIL_LASTVERB_REPLYALL = "2";
	
	/**
	 * forward.
	 */
	public static final String MAIL_LASTVERB_FORWARD = "3";
	
	/**
	 * Plain text.
	 */
	public static final String BODY_TYPE_PLAINTEXT = "1";
	
	/**
	 * HTML.
	 */
	public static final String BODY_TYPE_HTML = "2";
	
	/**
	 * RTF.
	 */
	public static final String BODY_TYPE_RTF = "3";
	
	/**
	 * MIME.
	 */
	public static final String BODY_TYPE_MIME = "4";
	
	/**
	 * No MIME support.
	 */
	public static final String MIMESUPPORT_NONE = "0";
	
	/**
	 * MIME for S/MIME messages only.
	 */
	public static final String MIMESUPPORT_SMIME = "1";
	
	/**
	 * MIME for all messages.
	 */
	public static final String MIMESUPPORT_FULL = "2";
	
	/**
	 * Message class strings used for meeting requests, cancellations and the three kinds of
	 * response.
	 */
	public static final String MESSAGECLASS_MEETINGREQUEST = "IPM.Schedule.Meeting.Request";
	public static final String MESSAGECLASS_MEETINGCANCELED = "IPM.Schedule.Meeting.Canceled";
	public static final String MESSAGECLASS_RESP_POS = "IPM.Schedule.Meeting.Resp.Pos";
	public static final String MESSAGECLASS_RESP_TENT = "IPM.Schedule.Meeting.Resp.Tent";
	public static final String MESSAGECLASS_RESP_NEG = "IPM.Schedule.Meeting.Resp.Neg";

	/**
	 * The suffixes below are appended to a base message class, for example "IPM.Note" + ".SMIME"
	 * gives "IPM.Note.SMIME".
	 */
	public static final String MESSAGECLASS_NOTE = "IPM.Note";
	public static final String MESSAGECLASS_NOTE_TRAVELER = "IPM.Note.Traveler";
	public static final String MESSAGECLASS_NOTE_TRAVELER_ENCRYPTED_SUFFIX = ".Encrypted";
	public static final String MESSAGECLASS_NOTE_TRAVELER_SIGNED_SUFFIX = ".Signed";
	public static final String MESSAGECLASS_NOTE_TRAVELER_PRIVATE_SUFFIX = ".Private";
	public static final String MESSAGECLASS_NOTE_SMIME_ENCRYPTED_SUFFIX = ".SMIME";
	public static final String MESSAGECLASS_NOTE_SMIME_SIGNED_SUFFIX = ".SMIME.MultipartSigned";
	
	/**
	 * Not a meeting.
	 */
	public static final String MEETINGSTATUS_NONMEETING = "0";
	
	/**
	 * Meeting organized by the user.
	 */
	public static final String MEETINGSTATUS_CHAIR = "1";
	
	/**
	 * Received meeting.
	 */
	public static final String MEETINGSTATUS_PARTICIPANT = "3";
	
	/**
	 * Canceled meeting organized by the user.
	 */
	public static final String MEETINGSTATUS_CHAIR_CANCEL = "5";
	
	/**
	 * Meeting is canceled and received.
	 */
	public static final String MEETINGSTATUS_PARTICIPANT_CANCEL = "7";
	
	/**
	 * Required attendee.
	 */
	public static final String ATTENDEE_TYPE_REQUIRED = "1";
	
	/**
	 * Optional attendee.
	 */
	public static final String ATTENDEE_TYPE_OPTIONAL = "2";
	
	/**
	 * Resource meeting attendee.
	 */
	public static final String ATTENDEE_TYPE_RESOURCE = "3";
	
	/**
	 * Unknown attendee.
	 */
	public static final String ATTENDEE_STATUS_UNKNOWN = "0";
	
	/**
	 * Tentative attendee.
	 */
	public static final String ATTENDEE_STATUS_TENTATIVE = "2";
	
	/**
	 * Accepted attendee.
	 */
	public static final String ATTENDEE_STATUS_ACCEPT = "3";
	
	/**
	 * Decline attendee.
	 */
	public static final String ATTENDEE_STATUS_DECLINE = "4";
	
	/**
	 * Not Responded.
	 */
	public static final String ATTENDEE_STATUS_NOT_RESPONDED = "5";
	
	/**
	 * Response type codes. They share the numbers 2 to 5 with the attendee status codes above, but
	 * 1 here means organizer.
	 */
	public static final String RESPONSE_TYPE_NONE = "0";
	public static final String RESPONSE_TYPE_ORGANIZER = "1";
	public static final String RESPONSE_TYPE_TENTATIVE = "2";
	public static final String RESPONSE_TYPE_ACCEPTED = "3";
	public static final String RESPONSE_TYPE_DECLINED = "4";
	public static final String RESPONSE_TYPE_NOT_RESPONDED = "5";
	
	/**
	 * Out Of Office is disabled.
	 */
	public static final String OUT_OF_OFFICE_STATE_DISABLED = "0";
	
	/**
	 * Out Of Office is enabled until manually disabled.
	 */
	public static final String OUT_OF_OFFICE_STATE_ENABLED_GLOBAL = "1";
	
	/**
	 * Out Of Office is enabled for a set time period.
	 */
	public static final String OUT_OF_OFFICE_STATE_ENABLED_TIMED = "2";
	
	/**
	 * Out Of Office message is disabled.
	 */
	public static final String OUT_OF_OFFICE_MESSAGE_DISABLED = "0";
	
	/**
	 * Out Of Office message is enabled.
	 */
	public static final String OUT_OF_OFFICE_MESSAGE_ENABLED = "1";
	
	/**
	 * Plain-text format.
	 */
	public static final String OUT_OF_OFFICE_BODY_TYPE_TEXT = "Text";
	
	/**
	 * HTML format.
	 */
	public static final String OUT_OF_OFFICE_BODY_TYPE_HTML = "HTML";
	
	/**
	 * A GAL entry.
	 */
	public static final String RESOLVE_RECIPIENTS_TYPE_GAL_ENTRY = "1";
	
	/**
	 * A contact entry.
	 */
	public static final String RESOLVE_RECIPIENTS_TYPE_CONTACT_ENTRY = "2";
	
	/**
	 * Get the full certificate (all certificates).
	 */
	public static final String RESOLVE_RECIPIENTS_CERTIFICATE_FULL = "2";
	
	/**
	 * The encoded URI code for the command Sync.
	 */
	public static final byte URI_ENCODING_COMMAND_SYNC = 0;
	
	/**
	 * The encoded URI code for the command SendMail.
	 */
	public static final byte URI_ENCODING_COMMAND_SEND_MAIL = 1;
	
	/**
	 * The encoded URI code for the command SmartForward.
	 */
	public static final byte URI_ENCODING_COMMAND_SMART_FORWARD = 2;
	
	/**
	 * The encoded URI code for the command SmartReply.
	 */
	public static final byte URI_ENCODING_COMMAND_SMART_REPLY = 3;
	
	/**
	 * The encoded URI code for the command GetAttachment.
	 */
	public static final byte URI_ENCODING_COMMAND_GET_ATTACHMENT = 4;
	
	/**
	 * The encoded URI code for the command GetHierarchy.
	 */
	public static final byte URI_ENCODING_COMMAND_GET_HIERARCHY = 5;
	
	/**
	 * The encoded URI code for the command CreateCollection.
	 */
	public static final byte URI_ENCODING_COMMAND_CREATE_COLLECTION = 6;
	
	/**
	 * The encoded URI code for the command DeleteCollection.
	 */
	public static final byte URI_ENCODING_COMMAND_DELETE_COLLECTION = 7;
	
	/**
	 * The encoded URI code for the command MoveCollection.
	 */
	public static final byte URI_ENCODING_COMMAND_MOVE_COLLECTION = 8;
	
	/**
	 * The encoded URI code for the command FolderSync.
	 */
	public static final byte URI_ENCODING_COMMAND_FOLDER_SYNC = 9;
	
	/**
	 * The encoded URI code for the command FolderCreate.
	 */
	public static final byte URI_ENCODING_COMMAND_FOLDER_CREATE = 10;
	
	/**
	 * The encoded URI code for the command FolderDelete.
	 */
	public static final byte URI_ENCODING_COMMAND_FOLDER_DELETE = 11;
	
	/**
	 * The encoded URI code for the command FolderUpdate.
	 */
	public static final byte URI_ENCODING_COMMAND_FOLDER_UPDATE = 12;
	
	/**
	 * The encoded URI code for the command MoveItems.
	 */
	public static final byte URI_ENCODING_COMMAND_MOVE_ITEMS = 13;
	
	/**
	 * The encoded URI code for the command GetItemEstimate.
	 */
	public static final byte URI_ENCODING_COMMAND_GET_ITEM_ESTIMATE = 14;
	
	/**
	 * The encoded URI code for the command MeetingResponse.
	 */
	public static final byte URI_ENCODING_COMMAND_MEETING_RESPONSE = 15;
	
	/**
	 * The encoded URI code for the command Search.
	 */
	public static final byte URI_ENCODING_COMMAND_SEARCH = 16;
	
	/**
	 * The encoded URI code for the command Settings.
	 */
	public static final byte URI_ENCODING_COMMAND_SETTINGS = 17;
	
	/**
	 * The encoded URI code for the command Ping.
	 */
	public static final byte URI_ENCODING_COMMAND_PING = 18;
	
	/**
	 * The encoded URI code for the command ItemOperations.
	 */
	public static final byte URI_ENCODING_COMMAND_ITEM_OPERATIONS = 19;
	
	/**
	 * The encoded URI code for the command Provision.
	 */
	public static final byte URI_ENCODING_COMMAND_PROVISION = 20;
	
	/**
	 * The encoded URI code for the command ResolveRecipients.
	 */
	public static final byte URI_ENCODING_COMMAND_RESOLVE_RECIPIENTS = 21;
	
	/**
	 * The encoded URI code for the command ValidateCert.
	 */
	public static final byte URI_ENCODING_COMMAND_VALIDATE_CERT = 22;

	/**
	 * The encoded URI code for the command Find.
	 */
	public static final byte URI_ENCODING_COMMAND_FIND = 23;

	/**
	 * The encoded URI tag for the parameter AttachmentName.
	 */
	public static final byte URI_ENCODING_PARAMETER_ATTACHMENTNAME = 0;
	
	/**
	 * The encoded URI tag for the parameter CollectionId.
	 */
	public static final byte URI_ENCODING_PARAMETER_COLLECTIONID = 1;
	
	/**
	 * The encoded URI tag for the parameter CollectionName.
	 */
	public static final byte URI_ENCODING_PARAMETER_COLLECTIONNAME = 2;
	
	/**
	 * The encoded URI tag for the parameter ItemId.
	 */
	public static final byte URI_ENCODING_PARAMETER_ITEMID = 3;
	
	/**
	 * The encoded URI tag for the parameter LongId.
	 */
	public static final byte URI_ENCODING_PARAMETER_LONGID = 4;
	
	/**
	 * The encoded URI tag for the parameter ParentId.
	 */
	public static final byte URI_ENCODING_PARAMETER_PARENTID = 5;
	
	/**
	 * The encoded URI tag for the parameter Occurrence.
	 */
	public static final byte URI_ENCODING_PARAMETER_OCCURRENCE = 6;
	
	/**
	 * The encoded URI tag for the parameter Options.
	 */
	public static final byte URI_ENCODING_PARAMETER_OPTIONS = 7;
	
	/**
	 * The encoded URI tag for the parameter RoundTripId.
	 */
	public static final byte URI_ENCODING_PARAMETER_ROUNDTRIPID = 8;

	/**
	 * Mapping from command codes to commands.
	 */
	public static final Map<Byte, String> mapCommandCodeToCommand = new HashMap<Byte, String>();
	
	/**
	 * Static constructor. Construct the Map.
	 */
	static
	{
		// Keys are autoboxed to Byte, and each command code must be distinct, because a repeated
		// key would silently replace the earlier entry. Codes 0 to 23 are all present, so any byte
		// outside that range looks up to null.
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SYNC, CMD_SYNC);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SEND_MAIL, CMD_SEND_MAIL);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SMART_FORWARD, CMD_SMART_FORWARD);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SMART_REPLY, CMD_SMART_REPLY);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_GET_ATTACHMENT, CMD_GET_ATTACHMENT);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_GET_HIERARCHY, CMD_GET_HIERARCHY);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_CREATE_COLLECTION, CMD_CREATE_COLLECTION);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_DELETE_COLLECTION, CMD_DELETE_COLLECTION);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_MOVE_COLLECTION, CMD_MOVE_COLLECTION);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_FOLDER_SYNC, CMD_FOLDER_SYNC);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_FOLDER_CREATE, CMD_FOLDER_CREATE);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_FOLDER_DELETE, CMD_FOLDER_DELETE);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_FOLDER_UPDATE, CMD_FOLDER_UPDATE);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_MOVE_ITEMS, CMD_MOVE_ITEMS);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_GET_ITEM_ESTIMATE, CMD_GET_ITEM_ESTIMATE);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_MEETING_RESPONSE, CMD_MEETING_RESPONSE);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SEARCH, CMD_SEARCH);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_SETTINGS, CMD_SETTINGS);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_PING, CMD_PING);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_ITEM_OPERATIONS, CMD_ITEM_OPERATIONS);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_PROVISION, CMD_PROVISION);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_RESOLVE_RECIPIENTS, CMD_RESOLVE_RECIPIENTS);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_VALIDATE_CERT, CMD_VALIDATE_CERT);
		mapCommandCodeToCommand.put(URI_ENCODING_COMMAND_FIND, CMD_FIND);
	}
	
	/**
	 * Mapping from LocalID to {@link Locale}.
	 */
	public static final Map<Long, Locale> mapLocaleIdToLocale = new HashMap<Long, Locale>();
	
	/**
	 * Static constructor. Construct the Map.
	 */
	static
	{
		// Keys are Windows locale IDs (LCIDs) held as longs. Several IDs map to the same
		// language-only Locale; for example, every English variant except 0x0409 maps to "en".
		mapLocaleIdToLocale.put(0x0436L, SyncLocale.getLocaleFromString("af"));     // Afrikaans (South Africa)
		mapLocaleIdToLocale.put(0x041CL, SyncLocale.getLocaleFromString("sq"));     // Albanian (Albania)
		mapLocaleIdToLocale.put(0x0401L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Saudi Arabia)
		mapLocaleIdToLocale.put(0x0801L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Iraq)
		mapLocaleIdToLocale.put(0x0C01L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Egypt)
		mapLocaleIdToLocale.put(0x1001L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Libya)
		mapLocaleIdToLocale.put(0x1401L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Algeria)
		mapLocaleIdToLocale.put(0x1801L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Morocco)
		mapLocaleIdToLocale.put(0x1C01L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Tunisia)
		mapLocaleIdToLocale.put(0x2001L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Oman)
		mapLocaleIdToLocale.put(0x2401L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Yemen)
		mapLocaleIdToLocale.put(0x2801L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Syria)
		mapLocaleIdToLocale.put(0x2C01L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Jordan)
		mapLocaleIdToLocale.put(0x3001L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Lebanon)
		mapLocaleIdToLocale.put(0x3401L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Kuwait)
		mapLocaleIdToLocale.put(0x3801L, SyncLocale.getLocaleFromString("ar"));     // Arabic (U.A.E.)
		mapLocaleIdToLocale.put(0x3C01L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Bahrain)
		mapLocaleIdToLocale.put(0x4001L, SyncLocale.getLocaleFromString("ar"));     // Arabic (Qatar)
		mapLocaleIdToLocale.put(0x042BL, SyncLocale.getLocaleFromString("hy"));     // Armenian (Armenia)
		// A key mapped to null gives the same result from convertLocaleIdToLocale as an ID that is
		// not in the map at all.
		mapLocaleIdToLocale.put(0x042CL, null); // Azeri (Latin) (Azerbaijan), no mapping
		mapLocaleIdToLocale.put(0x082CL, null); // Azeri (Cyrillic) (Azerbaijan), no mapping
		mapLocaleIdToLocale.put(0x042DL, SyncLocale.getLocaleFromString("eu"));     // Basque (Spain)
		mapLocaleIdToLocale.put(0x0423L, SyncLocale.getLocaleFromString("be"));     // Belarusian (Belarus)
		mapLocaleIdToLocale.put(0x0402L, SyncLocale.getLocaleFromString("bg"));     // Bulgarian (Bulgaria)
		mapLocaleIdToLocale.put(0x0403L, SyncLocale.getLocaleFromString("ca"));     // Catalan (Catalan)
		mapLocaleIdToLocale.put(0x0404L, SyncLocale.getLocaleFromString("zh-tw"));  // Chinese (Taiwan)
		mapLocaleIdToLocale.put(0x0804L, SyncLocale.getLocaleFromString("zh"));     // Chinese (PRC)
		mapLocaleIdToLocale.put(0x0C04L, SyncLocale.getLocaleFromString("zh-tw"));  // Chinese (Hong Kong SAR)
		mapLocaleIdToLocale.put(0x1004L, SyncLocale.getLocaleFromString("zh"));     // Chinese (Singapore)
		mapLocaleIdToLocale.put(0x1404L, SyncLocale.getLocaleFromString("zh-tw"));  // Chinese (Macau SAR)
		mapLocaleIdToLocale.put(0x041AL, SyncLocale.getLocaleFromString("hr"));     // Croatian (Croatia)
		mapLocaleIdToLocale.put(0x0405L, SyncLocale.getLocaleFromString("cs"));     // Czech (Czech Republic)
		mapLocaleIdToLocale.put(0x0406L, SyncLocale.getLocaleFromString("da"));     // Danish (Denmark)
		mapLocaleIdToLocale.put(0x0413L, SyncLocale.getLocaleFromString("nl"));     // Dutch (Netherlands)
		mapLocaleIdToLocale.put(0x0813L, SyncLocale.getLocaleFromString("nl"));     // Dutch (Belgium)
		mapLocaleIdToLocale.put(0x0409L, SyncLocale.getLocaleFromString("en-us"));  // English (United States)
		mapLocaleIdToLocale.put(0x0809L, SyncLocale.getLocaleFromString("en"));     // English (United Kingdom)
		mapLocaleIdToLocale.put(0x0C09L, SyncLocale.getLocaleFromString("en"));     // English (Australian)
		mapLocaleIdToLocale.put(0x1009L, SyncLocale.getLocaleFromString("en"));     // English (Canadian)
		mapLocaleIdToLocale.put(0x1409L, SyncLocale.getLocaleFromString("en"));     // English (New Zealand)
		mapLocaleIdToLocale.put(0x1809L, SyncLocale.getLocaleFromString("en"));     // English (Ireland)
		mapLocaleIdToLocale.put(0x1C09L, SyncLocale.getLocaleFromString("en"));     // English (South Africa)
		mapLocaleIdToLocale.put(0x2009L, SyncLocale.getLocaleFromString("en"));     // English (Jamaica)
		mapLocaleIdToLocale.put(0x2409L, SyncLocale.getLocaleFromString("en"));     // English (Caribbean)
		mapLocaleIdToLocale.put(0x2809L, SyncLocale.getLocaleFromString("en"));     // English (Belize)
		mapLocaleIdToLocale.put(0x2C09L, SyncLocale.getLocaleFromString("en"));     // English (Trinidad)
		mapLocaleIdToLocale.put(0x3009L, SyncLocale.getLocaleFromString("en"));     // English (Zimbabwe)
		mapLocaleIdToLocale.put(0x3409L, SyncLocale.getLocaleFromString("en"));     // English (Philippines)
		mapLocaleIdToLocale.put(0x0425L, SyncLocale.getLocaleFromString("et"));     // Estonian (Estonia)
		mapLocaleIdToLocale.put(0x0438L, SyncLocale.getLocaleFromString("fo"));     // Faroese (Faroe Islands)
		mapLocaleIdToLocale.put(0x0429L, SyncLocale.getLocaleFromString("ar"));     // Farsi (Iran)
		mapLocaleIdToLocale.put(0x040BL, SyncLocale.getLocaleFromString("fi"));     // Finnish (Finland)
		mapLocaleIdToLocale.put(0x040CL, SyncLocale.getLocaleFromString("fr"));     // French (France)
		mapLocaleIdToLocale.put(0x080CL, SyncLocale.getLocaleFromString("fr"));     // French (Belgium)
		mapLocaleIdToLocale.put(0x0C0CL, SyncLocale.getLocaleFromString("fr"));     // French (Canadian)
		mapLocaleIdToLocale.put(0x100CL, SyncLocale.getLocaleFromString("fr"));     // French (Switzerland)
		mapLocaleIdToLocale.put(0x140CL, SyncLocale.getLocaleFromString("fr"));     // French (Luxembourg)
		mapLocaleIdToLocale.put(0x180CL, SyncLocale.getLocaleFromString("fr"));     // French (Monaco)
		mapLocaleIdToLocale.put(0x437L, SyncLocale.getLocaleFromString("ka"));      // Georgian (Georgia)
		mapLocaleIdToLocale.put(0x0407L, SyncLocale.getLocaleFromString("de"));     // German (Germany)
		mapLocaleIdToLocale.put(0x0807L, SyncLocale.getLocaleFromString("de"));     // German (Switzerland)
		mapLocaleIdToLocale.put(0x0C07L, SyncLocale.getLocaleFromString("de"));     // German (Austria)
		mapLocaleIdToLocale.put(0x1007L, SyncLocale.getLocaleFromString("de"));     // German (Luxembourg)
		mapLocaleIdToLocale.put(0x1407L, SyncLocale.getLocaleFromString("de"));     // German (Liechtenstein)
		mapLocaleIdToLocale.put(0x0408L, SyncLocale.getLocaleFromString("el"));     // Greek (Greece)
		mapLocaleIdToLocale.put(0x040DL, SyncLocale.getLocaleFromString("he"));     // Hebrew (Israel)
		mapLocaleIdToLocale.put(0x0439L, SyncLocale.getLocaleFromString("hi"));     // Hindi (India)
		mapLocaleIdToLocale.put(0x040EL, SyncLocale.getLocaleFromString("hu"));     // Hungarian (Hungary)
		mapLocaleIdToLocale.put(0x040FL, SyncLocale.getLocaleFromString("is"));     // Icelandic (Iceland)
		mapLocaleIdToLocale.put(0x0421L, SyncLocale.getLocaleFromString("id"));     // Indonesian (Indonesia)
		mapLocaleIdToLocale.put(0x0410L, SyncLocale.getLocaleFromString("it"));     // Italian (Italy)
		mapLocaleIdToLocale.put(0x0810L, SyncLocale.getLocaleFromString("it"));     // Italian (Switzerland)
		mapLocaleIdToLocale.put(0x0411L, SyncLocale.getLocaleFromString("ja"));     // Japanese (Japan)
		mapLocaleIdToLocale.put(0x043FL, SyncLocale.getLocaleFromString("kk"));     // Kazakh (Kazakhstan)
		mapLocaleIdToLocale.put(0x0457L, null); // Konkani (India), no mapping
		mapLocaleIdToLocale.put(0x0412L, SyncLocale.getLocaleFromString("ko"));     // Korean
		mapLocaleIdToLocale.put(0x0426L, SyncLocale.getLocaleFromString("lv"));     // Latvian (Latvia)
		mapLocaleIdToLocale.put(0x0427L, SyncLocale.getLocaleFromString("lt"));     // Lithuanian (Lithuania)
		mapLocaleIdToLocale.put(0x042FL, SyncLocale.getLocaleFromString("mk"));     // Macedonian (FYROM)
		mapLocaleIdToLocale.put(0x043EL, SyncLocale.getLocaleFromString("ms"));     // Malay (Malaysia)
		mapLocaleIdToLocale.put(0x083EL, SyncLocale.getLocaleFromString("ms"));     // Malay (Brunei Darussalam)
		mapLocaleIdToLocale.put(0x044EL, SyncLocale.getLocaleFromString("mr"));     // Marathi (India)
		mapLocaleIdToLocale.put(0x0414L, SyncLocale.getLocaleFromString("nb"));     // Norwegian (Bokmal) (Norway)
		mapLocaleIdToLocale.put(0x0814L, SyncLocale.getLocaleFromString("nn"));     // Norwegian (Nynorsk) (Norway)
		mapLocaleIdToLocale.put(0x0415L, SyncLocale.getLocaleFromString("pl"));     // Polish (Poland)
		mapLocaleIdToLocale.put(0x0416L, SyncLocale.getLocaleFromString("pt-br"));  // Portuguese (Brazil)
		mapLocaleIdToLocale.put(0x0816L, SyncLocale.getLocaleFromString("pt"));     // Portuguese (Portuguese Standard)
		mapLocaleIdToLocale.put(0x0418L, SyncLocale.getLocaleFromString("ro"));     // Romanian (Romania)
		mapLocaleIdToLocale.put(0x0419L, SyncLocale.getLocaleFromString("ru"));     // Russian (Russia)
		mapLocaleIdToLocale.put(0x044FL, SyncLocale.getLocaleFromString("sa"));     // Sanskrit (India)
		mapLocaleIdToLocale.put(0x0C1AL, SyncLocale.getLocaleFromString("sr"));     // Serbian (Cyrillic)
		mapLocaleIdToLocale.put(0x081AL, SyncLocale.getLocaleFromString("sr"));     // Serbian (Latin)
		mapLocaleIdToLocale.put(0x041BL, SyncLocale.getLocaleFromString("sk"));     // Slovak (Slovakia)
		mapLocaleIdToLocale.put(0x0424L, SyncLocale.getLocaleFromString("sl"));     // Slovenian (Slovenija)
		mapLocaleIdToLocale.put(0x040AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Spain, Traditional)
		mapLocaleIdToLocale.put(0x080AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Mexico)
		mapLocaleIdToLocale.put(0x0C0AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Spain, Modern)
		mapLocaleIdToLocale.put(0x100AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Guatemala)
		mapLocaleIdToLocale.put(0x140AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Costa Rica)
		mapLocaleIdToLocale.put(0x180AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Panama)
		mapLocaleIdToLocale.put(0x1C0AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Dominican Republic)
		mapLocaleIdToLocale.put(0x200AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Venezuela)
		mapLocaleIdToLocale.put(0x240AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Colombia)
		mapLocaleIdToLocale.put(0x280AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Peru)
		mapLocaleIdToLocale.put(0x2C0AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Argentina)
		mapLocaleIdToLocale.put(0x300AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Ecuador)
		mapLocaleIdToLocale.put(0x340AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Chile)
		mapLocaleIdToLocale.put(0x380AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Uruguay)
		mapLocaleIdToLocale.put(0x3C0AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Paraguay)
		mapLocaleIdToLocale.put(0x400AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Bolivia)
		mapLocaleIdToLocale.put(0x440AL, SyncLocale.getLocaleFromString("es"));     // Spanish (El Salvador)
		mapLocaleIdToLocale.put(0x480AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Honduras)
		mapLocaleIdToLocale.put(0x4C0AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Nicaragua)
		mapLocaleIdToLocale.put(0x500AL, SyncLocale.getLocaleFromString("es"));     // Spanish (Puerto Rico)
		mapLocaleIdToLocale.put(0x441L, SyncLocale.getLocaleFromString("sw"));      // Swahili (Kenya)
		mapLocaleIdToLocale.put(0x041DL, SyncLocale.getLocaleFromString("sv"));     // Swedish (Sweden)
		mapLocaleIdToLocale.put(0x081DL, SyncLocale.getLocaleFromString("sv"));     // Swedish (Finland)
		mapLocaleIdToLocale.put(0x0449L, SyncLocale.getLocaleFromString("ta"));     // Tamil (India)
		mapLocaleIdToLocale.put(0x0444L, SyncLocale.getLocaleFromString("tt"));     // Tatar (Russia)
		mapLocaleIdToLocale.put(0x041EL, SyncLocale.getLocaleFromString("th"));     // Thai (Thailand)
		mapLocaleIdToLocale.put(0x041FL, SyncLocale.getLocaleFromString("tr"));     // Turkish (Turkey)
		mapLocaleIdToLocale.put(0x0422L, SyncLocale.getLocaleFromString("uk"));     // Ukrainian (Ukraine)
		mapLocaleIdToLocale.put(0x0420L, SyncLocale.getLocaleFromString("ur"));     // Urdu (Pakistan) 
		mapLocaleIdToLocale.put(0x0443L, SyncLocale.getLocaleFromString("uz"));     // Uzbek (Uzbekistan)
		mapLocaleIdToLocale.put(0x0843L, SyncLocale.getLocaleFromString("uz"));     // Uzbek (Cyrillic) (Uzbekistan)
		mapLocaleIdToLocale.put(0x042AL, SyncLocale.getLocaleFromString("vi"));     // Vietnamese (Vietnam)
	}
	
	/**
	 * Private constructor to avoid instantiation.
	 */
	private ActiveSyncConstants()
	{
	}
	
	/**
	 * Convert a collection ID to an Object Type.
	 * 
	 * @param colID the collection ID.
	 * @return the Object Type.
	 */
	public static int convertCollectionIDToType(String colID)
	{
		// Anything other than the calendar, contacts or tasks collection IDs is treated as mail.
		// That includes null, the inbox "4", the trash "1" and unknown IDs.
		int iObjectType = ActionConstants.FIELD_TYPE_EMAIL_ID; // mail
		if(COLLECTIONID_CALENDAR.equals(colID))
		{
			iObjectType = ActionConstants.FIELD_TYPE_EVENT_ID;
		}
		else if(COLLECTIONID_CONTACTS.equals(colID))
		{
			iObjectType = ActionConstants.FIELD_TYPE_CONTACT_ID;
		}
		else if(COLLECTIONID_TASKS.equals(colID))
		{
			iObjectType = ActionConstants.FIELD_TYPE_TASK_ID;
		}
		
		// else default
		return iObjectType;
	}

	/**
	 * Convert a collection ID to an AppType.
	 * 
	 * @param colID the collection ID.
	 * @return the sync AppType.
	 */
	public static byte convertCollectionIDToApp(String colID)
	{
		// These app values (mail 1, calendar 2, contacts 4, tasks 16) differ from the strings
		// returned by convertCollectionIDToApp2Sync, where tasks is "3". The two methods cannot be
		// swapped for one another.
		byte bApp = 1; // mail
		if(COLLECTIONID_CALENDAR.equals(colID))
		{
			bApp = 2;
		}
		else if(COLLECTIONID_CONTACTS.equals(colID))
		{
			bApp = 4;
		}
		else if(COLLECTIONID_TASKS.equals(colID))
		{
			bApp = 16;
		}
		// reported in terms of AppType, not message flags, so there is no "unread" item retrieval
		
		// else default
		return bApp;
	}

	/**
	 * Return the SyncMLServer Sync Command <code>AppType</code> value for a given ActiveSync Collection ID.
	 * 
	 * @param collectionId the ActiveSync Collection ID, for a Sync request included in an HTTP request.
	 * @return the value, or the mail value "1" for any other or missing ActiveSync Collection ID.
	 */
	public static String convertCollectionIDToApp2Sync(final String collectionId)
	{
		// Null or unknown collection IDs fall through to mail "1", matching the other collection
		// converters.
		if(COLLECTIONID_CALENDAR.equals(collectionId))
		{
			return "2";
		}
		else if(COLLECTIONID_CONTACTS.equals(collectionId))
		{
			return "4";
		}
		else if(COLLECTIONID_TASKS.equals(collectionId))
		{
			return "3";
		}

		// Mail value, also used for the inbox and trash collections.
		return "1";
	}

	/**
	 * Convert a collection ID to a class.
	 * 
	 * @param colID the collection ID.
	 * @return the sync class.
	 */
	public static String convertCollectionIDToClass(String colID)
	{
		// Null or unknown IDs give the Email class. getRequestBodyDetails relies on this when a
		// Collection has no Class element.
		String app = CLASS_EMAIL;
		if(COLLECTIONID_CALENDAR.equals(colID))
		{
			app = CLASS_CALENDAR;
		}
		else if(COLLECTIONID_CONTACTS.equals(colID))
		{
			app = CLASS_CONTACTS;
		}
		else if(COLLECTIONID_TASKS.equals(colID))
		{
			app = CLASS_TASKS;
		}
		return app;
	}
	
	/**
	 * Return the character limit of the truncation field.
	 * 
	 * @param truncationLimit the truncation value from the request.
	 * @return the character limit, or -1 if the <code>truncationLimit</code> is invalid.
	 */
	public static int convertTruncationFieldToCharacters(final String truncationLimit)
	{
		// Integer.parseInt throws NumberFormatException for null or non-numeric input, and this
		// method does not catch it. Only the range check below produces -1.
		int iTruncation = Integer.parseInt(truncationLimit);
		switch(iTruncation)
		{
			case 0:
				// Code 0 means a limit of zero characters, which is different from the invalid
				// result -1.
				iTruncation = 0;
				break;
				
			case 1:
				// Codes 1 to 8 step through fixed sizes in bytes of 1024. For example, code 4
				// gives 5 * 1024 = 5120 and code 8 gives 100 * 1024 = 102400.
				iTruncation = 512;
				break;
				
			case 2:
				iTruncation = 1024;
				break;
				
			case 3:
				iTruncation = 2048;
				break;
				
			case 4:
				iTruncation = 5120;
				break;
				
			case 5:
				iTruncation = 10240;
				break;
				
			case 6:
				iTruncation = 20480;
				break;
				
			case 7:
				iTruncation = 51200;
				break;
				
			case 8:
				iTruncation = 102400;
				break;
				
			// Any code above 8 or below 0 returns -1, meaning invalid.
			default:
				iTruncation = -1;
				break;
		}
		return iTruncation;
	}
	
	/**
	 * Convert the Filter field to days to report.
	 * 
	 * @param filterType The Value of &lt;FilterType&gt;
	 * @return the number of days.
	 */
	public static int convertFilterTypeToDays(String filterType)
	{
		// Like the truncation converter, this throws NumberFormatException for null or non-numeric
		// input.
		int iDateFilter = Integer.parseInt(filterType);
		switch(iDateFilter)
		{
			case 1:			//1 day back
				iDateFilter = 1;
				break;
				
			// 0 means no filter and returns -1, so callers must not use the result as a day count
			// without checking for it.
			case 0:			//unset
				iDateFilter = -1;
				break;
				
			case 2:			//3 days back
				iDateFilter = 3;
				break;
				
			case 3:			//1 week back
				iDateFilter = 7;
				break;
				
			case 4:			//2 weeks back
				iDateFilter = 14;
				break;
				
			case 5:			//1 month back
				// A month is counted as 30 days, so 3 months is 90 and 6 months is 180.
				iDateFilter = 30;
				break;
				
			case 6:			//3 months back
				iDateFilter = 90;
				break;
				
			case 7:			//6 months back
				iDateFilter = 180;
				break;
				
			// An unknown filter code does not fail. It falls back to 3 days, the same as code 2.
			default:
				iDateFilter = 3;
				break;
		}
		return iDateFilter;
	}
	
	/**
	 * Convert a commandCode for a URI to a Command.
	 * 
	 * @param commandCode the byte code for the URI Command.
	 * @return the corresponding Command, or null if none. 
	 */
	public static String convertCommandCodeToCommand(final byte commandCode)
	{
		// The byte is autoboxed to Byte for the lookup. Unknown codes return null, and
		// parseEncodedURI stores that null without rejecting the URI.
		return mapCommandCodeToCommand.get(commandCode);
	}
	
	/**
	 * Convert a localeId in the Locale field of the URI to a {@link Locale}.
	 * 
	 * @param localeLongId the locale ID (LCID), e.g., 1033 for "en-US".
	 * @return the corresponding Locale, or null if none. 
	 */
	public static Locale convertLocaleIdToLocale(final long localeLongId)
	{
		// Returns null both for IDs missing from the map and for IDs mapped to null. The long is
		// autoboxed to Long, so an int ID must be widened, not boxed as Integer.
		return mapLocaleIdToLocale.get(localeLongId);
	}

	/**
	 * A structure for holding the data parsed from an Encoded URI for Exchange ActiveSync.
	 */
	public static class EncodedURIData
	{
		/**
		 * The URI string.
		 */
		public String uri = null;

		/**
		 * Flag to indicate whether or not the content in the EncodedURIData is valid to work with in the running Java code. True if it is.
		 */
		public boolean isValid = false;

		/**
		 * Requested Protocol Version.
		 */
		public String protocolVersion = null;

		/**
		 * Requested Command.
		 */
		public String command = null;
		
		/**
		 * Requested User Locale.
		 */
		public Locale userLocale = null;

		/**
		 * Requested device ID.
		 */
		public String deviceId = null;

		/**
		 * Requested policy key.
		 */
		public String policyKey = null;

		/**
		 * Requested device type.
		 */
		public String deviceType = null;

		/**
		 * Requested AttachmentName.
		 */
		public String attachmentName = null;

		/**
		 * If <code>true</code> then the AttachmentName field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedAttachmentName = false;

		/**
		 * Requested Collection ID.
		 * Could be a String delimited by <code>STRING_LIST_DELIMITER</code> constant.
		 */
		public String collectionId = null;

		/**
		 * If <code>true</code> then the CollectionId field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedCollectionId = false;

		/**
		 * Requested Collection name.
		 */
		public String collectionName = null;

		/**
		 * If <code>true</code> then the CollectionName field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedCollectionName = false;

		/**
		 * Requested item ID, for an item in the collection.
		 */
		public String itemId = null;

		/**
		 * If <code>true</code> then the itemId field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedItemId = false;

		/**
		 * Requested long ID.
		 */
		public String longId = null;

		/**
		 * If <code>true</code> then the longId field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedLongId = false;

		/**
		 * Requested ID of the parent folder of the collection.
		 */
		public String parentId = null;

		/**
		 * If <code>true</code> then the parentId field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedParentId = false;

		/**
		 * Requested Occurrence, representing an occurrence of a recurring meeting item.
		 */
		public String occurrence = null;

		/**
		 * If <code>true</code> then the occurrence field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedOccurrence = false;

		/**
		 * Requested SaveInSent, indicating whether to save a sent message to the sent items folder.
		 */
		public boolean saveInSent = false;

		/**
		 * If <code>true</code> then the saveInSent field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set.
		 */
		public boolean wasSpecifiedSaveInSent = false;

		/**
		 * Requested AcceptMultiPart, indicating a multipart response can be sent.
		 */
		public boolean acceptMultiPart = false;

		/**
		 * If <code>true</code> then the acceptMultiPart field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set.
		 */
		public boolean wasSpecifiedAcceptMultiPart = false;

		/**
		 * Requested RoundTripId.
		 */
		public String roundTripId = null;

		/**
		 * If <code>true</code> then the roundTripId field was explicitly set.
		 * If <code>false</code> then it was not necessarily explicitly set (so could be empty or null).
		 */
		public boolean wasSpecifiedRoundTripId = false;

		/**
		 * {@inheritDoc}
		 */
		public String toString()
		{
			// 256 is only an initial capacity, and the builder grows past it. The order of the
			// calls below fixes the order of the fields in the output.
			final StringBuilder sb = new StringBuilder(256);

			// The header fields pass true for wasSpecified, but addToStringValue still drops them
			// when their value is null or empty.
			this.addToStringValue(true, "ProtocolVersion", this.protocolVersion, sb);
			this.addToStringValue(true, "Command", this.command, sb);
			// The locale is null when its ID is unmapped, so it is checked here before calling
			// toString.
			if(null != this.userLocale)
			{
				this.addToStringValue(true, "UserLocale", this.userLocale.toString(), sb);
			}
			this.addToStringValue(true, "DeviceId", this.deviceId, sb);
			this.addToStringValue(true, "DeviceType", this.deviceType, sb);
			this.addToStringValue(true, "PolicyKey", this.policyKey, sb);
			this.addToStringValue(this.wasSpecifiedAttachmentName, "AttachmentName", this.attachmentName, sb);
			this.addToStringValue(this.wasSpecifiedCollectionId, "CollectionId", this.collectionId, sb);
			this.addToStringValue(this.wasSpecifiedCollectionName, "CollectionName", this.collectionName, sb);
			this.addToStringValue(this.wasSpecifiedItemId, "ItemId", this.itemId, sb);
			this.addToStringValue(this.wasSpecifiedLongId, "LongId", this.longId, sb);
			this.addToStringValue(this.wasSpecifiedParentId, "ParentId", this.parentId, sb);
			this.addToStringValue(this.wasSpecifiedOccurrence, "Occurrence", this.occurrence, sb);
			// The boolean fields are rendered as "true" or "false". The wasSpecified flag, not the
			// value, decides whether they appear, so an explicit false still shows up.
			this.addToStringValue(this.wasSpecifiedSaveInSent, "SaveInSent", Boolean.toString(this.saveInSent), sb);
			this.addToStringValue(this.wasSpecifiedAcceptMultiPart, "AcceptMultiPart", Boolean.toString(this.acceptMultiPart), sb);
			this.addToStringValue(this.wasSpecifiedRoundTripId, "RoundTripId", this.roundTripId, sb);
			
			// An empty builder means no field was both specified and non-empty.
			if(0 < sb.length())
			{
				// The prefix is inserted only after the content exists, so the field separator
				// logic never sees it.
				sb.insert(0, "EncodedURIData: ");
				return sb.toString();
			}
			else
			{
				return "EncodedURIData: empty";
			}
		}

		/**
		 * Helper method to add data for a field, only if the data was set.
		 * 
		 * @param wasSpecified indicates whether or not the field was specified.
		 * Can't assume null or empty string means the value was not specified, as default value for Boolean could be set to false which would be valid information.
		 * @param field the name of the field.
		 * @param value the value of the field, in String form.
		 * @param sb a StringBuilder to hold the resulting String.
		 */
		private void addToStringValue(final boolean wasSpecified, final String field, final String value, final StringBuilder sb)
		{
			// Not specified means the field is never printed, even if it holds a default value.
			if(!wasSpecified)
			{
				//data was not set, so do not include it
				return;
			}

			// A specified but empty value is also left out, so "CollectionId=" never appears.
			if(null == value || value.isEmpty())
			{
				return;
			}

			// A separator is added only before the second and later fields.
			if(0 < sb.length())
			{
				sb.append(", ");
			}

			sb.append(field);
			sb.append('=');
			sb.append(value);
		}
	}
	
	/**
	 * Parse a URI for Exchange ActiveSync.
	 * 
	 * @param uri the encoded URI, which is Base64 encoded text.
	 * @return a structure with the values. May be a result where the <code>isValid</code> flag is <code>false</code> to indicate the result contains invalid data.
	 */
	public static EncodedURIData parseEncodedURI(final String uri)
	{
		final EncodedURIData eurid = new EncodedURIData();
		// The raw URI is kept even when parsing stops early, so the caller can still log or
		// inspect it.
		eurid.uri = uri;
		
		// A null or empty URI returns at once with isValid false and every other field at its
		// default.
		if(null == uri || uri.isEmpty())
		{
			return eurid;
		}
		
		boolean isURIEncoded = false;
		byte[] bytesDecoded = null;
		try
		{
			/*
			 * The URI starts in Base64 encoding.
			 */
			bytesDecoded = Base64.decode(uri);
			isURIEncoded = true;
		}
		catch(Exception e) { isURIEncoded = false; }
		
		// The null check also covers a decoder that returns null instead of throwing.
		if(!isURIEncoded || null == bytesDecoded)
		{
			/*
			 * The URI is not encoded.
			 */
			return eurid;
		}

		/*
		 * Allow for reading a 1 byte protocol version, a 1 byte command, a 2 byte locale and a 1 byte deviceId length.
		 */
		final int indexMax = bytesDecoded.length - 1;
		// indexMax is the length minus 1, so this requires at least 6 bytes. That is enough for
		// the version, command, two locale bytes, the device ID length and the next length byte.
		if(indexMax < 5)
		{
			/*
			 * The URI is not long enough to contain expected data.
			 */
			return eurid;
		}
		
		int index = 0;
		try
		{
			// Only these five version codes are accepted. Any other first byte returns with
			// protocolVersion still null and isValid false.
			if(AS_VERSION_16_1_CODE == bytesDecoded[index])
			{
				eurid.protocolVersion = AS_VERSION_16_1;
			}
			else if(AS_VERSION_16_0_CODE == bytesDecoded[index])
			{
				eurid.protocolVersion = AS_VERSION_16_0;
			}
			else if(AS_VERSION_14_1_CODE == bytesDecoded[index])
			{
				eurid.protocolVersion = AS_VERSION_14_1;
			}
			else if(AS_VERSION_14_0_CODE == bytesDecoded[index])
			{
				eurid.protocolVersion = AS_VERSION_14_0;
			}
			else if(AS_VERSION_12_1_CODE == bytesDecoded[index])
			{
				eurid.protocolVersion = AS_VERSION_12_1;
			}
			else
			{
				/*
				 * Other versions are not accepted for the URI encoding.
				 */
				return eurid;
			}
			index++;
			
			// An unknown command code leaves command null, but parsing continues and can still end
			// with isValid true.
			eurid.command = convertCommandCodeToCommand(bytesDecoded[index]);
			index++;
			
			/*
			 * Read in the next 2 bytes to construct an Intel-ordered 2 byte Locale.
			 */
			eurid.userLocale = convertLocaleIdToLocale(Utilities.read2byteInt(
					bytesDecoded[index + 1],
					bytesDecoded[index]
					));
			index += 2;
	
			/*
			 * Get the Device ID value.
			 */
			final int deviceIDLength = bytesDecoded[index];
			index++;
			// Uses >= rather than >, so at least one byte must remain after the device ID for the
			// policy key length. For example, with indexMax 9, index 5 and length 5, the ID would
			// end at 9 and the URI is rejected.
			if(index + deviceIDLength - 1 >= indexMax)
			{
				/*
				 * The URI is not long enough to contain expected data for the URI fields.
				 */
				return eurid;
			}

			// The start of the device ID bytes is kept so that a binary ID can be re-read below as
			// hex.
			final int indexDeviceIDGUID = index;
			// A zero length leaves deviceId null, and it is then never converted to hex, because
			// that conversion needs a length of 16.
			if(0 < deviceIDLength)
			{
				eurid.deviceId = new String(bytesDecoded, index, deviceIDLength, "UTF-8");
				index += deviceIDLength;
			}
			
			/*
			 * Get the Policy Key value.
			 */
			final int policyKeyLength = bytesDecoded[index];
			index++;
			// Like the device ID check, this requires one byte to remain after the policy key for
			// the device type length.
			if(index + policyKeyLength - 1 >= indexMax)
			{
				/*
				 * The URI is not long enough to contain expected data for the URI fields.
				 */
				return eurid;
			}
			if(0 < policyKeyLength)
			{
				/*
				 * The 4 byte value read may be negative, so use Long.toString() on the result.
				 */
				eurid.policyKey = Long.toString(Utilities.read4byteLong(bytesDecoded[index + 3], bytesDecoded[index + 2], bytesDecoded[index + 1], bytesDecoded[index]));
				index += policyKeyLength;
			}

			/*
			 * Get the Device Type value.
			 */
			final int deviceTypeLength = bytesDecoded[index];
			index++;
			// Uses > rather than >=, so the device type may end on the last byte of the URI with
			// no parameters after it.
			if(index + deviceTypeLength - 1 > indexMax)
			{
				/*
				 * The URI is not long enough to contain expected data for the URI fields.
				 */
				return eurid;
			}
			if(0 < deviceTypeLength)
			{
				// Device strings are decoded as UTF-8. Invalid sequences are replaced with a
				// substitute character, not rejected.
				eurid.deviceType = new String(bytesDecoded, index, deviceTypeLength, "UTF-8");
				index += deviceTypeLength;
			}

			//a 16 byte device ID with characters other than letters, digits, '_' and '-' is binary, so write it as hex
			if(16 == deviceIDLength)
			{
				// Any exception during the hex conversion is swallowed and the UTF-8 device ID is
				// kept.
				try
				{
					// If stripping the allowed characters changes the string, the ID held at least
					// one other character and is rewritten as 32 upper-case hex digits taken from
					// the raw bytes.
					final String alphaNumericDeviceId = eurid.deviceId.replaceAll("[^a-zA-Z0-9_-]", "");
					if(!alphaNumericDeviceId.equals(eurid.deviceId))
					{
						final StringBuilder sb = new StringBuilder(2 * deviceIDLength);
						for(int k = indexDeviceIDGUID; k < indexDeviceIDGUID + deviceIDLength; ++k)
						{
							// Integer.toHexString sign-extends negative bytes, so the three
							// branches normalise every byte to two digits. For example, 0x9C gives
							// "FFFFFF9C" and is cut to "9C", while 0x05 gives "5" and is padded to
							// "05".
							final String hexString = Integer.toHexString(bytesDecoded[k]).toUpperCase();
							final int hexStringLength = hexString.length();
							if(2 < hexStringLength)
							{
								//negative byte, keep only the last two hex digits
								sb.append(hexString.substring(hexStringLength - 2, hexStringLength));
							}
							else if(2 == hexStringLength)
							{
								sb.append(hexString);
							}
							else
							{
								sb.append('0');
								sb.append(hexString);
							}
						}
						eurid.deviceId = sb.toString();
					}
				}
				catch(Exception e){}
			}
	
			/*
			 * Process TLV data until there are no more bytes defined as tags and lengths of variable data.
			 */
			while(index + 2 <= indexMax)
			{
				final byte tag = bytesDecoded[index];
				index++;
				final int valueLength = bytesDecoded[index];
				index++;
				// A zero or negative length still uses up the tag and length bytes, but stores
				// nothing and does not mark the field as specified.
				if(1 > valueLength)
				{
					continue;
				}
				// A value that would run past the last byte ends parsing with isValid false.
				// Fields read from earlier parameters are kept.
				if(index + valueLength - 1 > indexMax)
				{
					/*
					 * The URI is not long enough to contain expected data for the URI fields.
					 */
					return eurid;
				}
				// The value is decoded as a string for every tag, including Options, which reads
				// its bits directly from the bytes instead.
				final String value = new String(bytesDecoded, index, valueLength, "UTF-8");
				index += valueLength;
				
				switch(tag)
				{
				case URI_ENCODING_PARAMETER_ATTACHMENTNAME:
					eurid.attachmentName = value;
					eurid.wasSpecifiedAttachmentName = true;
					break;
					
				case URI_ENCODING_PARAMETER_COLLECTIONID:
					// A repeated CollectionId is appended with STRING_LIST_DELIMITER. For example,
					// values "5" and "7" give "5-7". The other string tags keep only their last
					// value.
					eurid.collectionId = addStringListValue(eurid.collectionId, value);
					eurid.wasSpecifiedCollectionId = true;
					break;
					
				case URI_ENCODING_PARAMETER_COLLECTIONNAME:
					eurid.collectionName = value;
					eurid.wasSpecifiedCollectionName = true;
					break;
					
				case URI_ENCODING_PARAMETER_ITEMID:
					eurid.itemId = value;
					eurid.wasSpecifiedItemId = true;
					break;
					
				case URI_ENCODING_PARAMETER_LONGID:
					eurid.longId = value;
					eurid.wasSpecifiedLongId = true;
					break;
					
				case URI_ENCODING_PARAMETER_PARENTID:
					eurid.parentId = value;
					eurid.wasSpecifiedParentId = true;
					break;
					
				case URI_ENCODING_PARAMETER_OCCURRENCE:
					eurid.occurrence = value;
					eurid.wasSpecifiedOccurrence = true;
					break;
					
				case URI_ENCODING_PARAMETER_OPTIONS:
					//step back over the value, then read the option bits from its first byte
					index -= valueLength;
					eurid.saveInSent = (1 == (0x01 & bytesDecoded[index]));
					eurid.wasSpecifiedSaveInSent = true;
					eurid.acceptMultiPart = (2 == (0x02 & bytesDecoded[index]));
					eurid.wasSpecifiedAcceptMultiPart = true;
					
					/*
					 * Restore value
					 */
					index += valueLength;
					break;
					
				case URI_ENCODING_PARAMETER_ROUNDTRIPID:
					eurid.roundTripId = value;
					eurid.wasSpecifiedRoundTripId = true;
					break;
					
				// An unknown tag is logged and skipped. Its value has already been consumed, so
				// parsing stays aligned and isValid is not affected.
				default:
					if(XLog.isLoggable(XLog.SEVERE))
					{
			            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "parseEncodedURI", 1737, 0, "Unknown tag: " + tag);
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
			if(XLog.isLoggable(XLog.FINEST))
			{
	            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncConstants", "parseEncodedURI", 1746, 0,
	            		"uri=" + uri
	            		+ ", indexMax=" + indexMax
	            			+ ", and index="  + index
	            		,
	            		e);
			}
			/*
			 * The URI is not long enough to contain expected data for the URI fields.
			 */
			return eurid;
		}
		// Reached only after every length check passed and the parameter loop ended on its own.
		eurid.isValid = true;

		return eurid;
	}
	
	/**
	 * Append data in a list to an existing list, separating with the delimiter constant.
	 * 
	 * @param existing the existing list.
	 * @param addition the new item to add to the list.
	 * @return the new list, or <code>existing</code> if <code>addition</code> was empty or <code>null</code>.
	 */
	private static String addStringListValue(final String existing, final String addition)
	{
		// A null or empty addition is dropped, so empty elements never add a stray delimiter.
		if(null == addition || addition.isEmpty())
		{
			return existing;
		}
		
		if(null == existing || existing.isEmpty())
		{
			return addition;
		}

		// For example, existing "Email" plus "Calendar" gives "Email-Calendar".
		return existing + STRING_LIST_DELIMITER + addition;
	}
	
	/**
	 * Details parsed from an ActiveSync request body.
	 */
	public static class RequestBodyDetails
	{
		/**
		 * Flag to indicate whether or not the data in the RequestBodyDetails is valid to work with in the running Java code. True if it is.
		 */
		public boolean isValid = false;
		
		/**
		 * The values from Collections/Collection/Class, if applicable.
		 * Could be a String delimited by <code>STRING_LIST_DELIMITER</code> constant.
		 */
		public String app = "";
		
		/**
		 * Indicates whether changes are requested, from &lt;GetChanges&gt;.
		 */
		public boolean getChanges = false;

		/**
		 * The values from Collections/Collection/CollectionId, if applicable.
		 * Could be a String delimited by <code>STRING_LIST_DELIMITER</code> constant.
		 */
		public String collectionId = "";
		
		/**
		 * The value of &lt;ClientId&gt;
		 */
		public String clientId = "";
		
		/**
		 * The values from Collections/Collection/SyncKey, if applicable.
		 * Could be a String delimited by <code>STRING_LIST_DELIMITER</code> constant.
		 */
		public String syncKey = "";

		/**
		 * The value from Store/Query, if applicable.
		 */
		public String searchQuery = "";
		
		/**
		 * Indicates the Value of &lt;Wait&gt;.
		 */
		public String syncWait = null;
		
		/**
		 * Indicates the Value of &lt;HeartbeatInterval&gt;.
		 */
		public String syncHeartbeatInterval = null;
		
		/**
		 * Indicates whether or not &lt;Partial&gt; was specified.
		 */
		public boolean syncPartial = false;

		/**
		 * Indicates whether or not &lt;Commands&gt; was specified.
		 */
		public boolean commands = false;

		/**
		 * The hash of the &lt;MIME&gt; data.
		 */
		public int bodyHashRFC822 = 0;		
	}
	
	/**
	 * Determine if the message body is something we are OK to try to parse via
	 * {@link #getRequestBodyDetails(byte[], String, String, String)}.
	 * 
	 * @param body the compressed data for a request body, or <code>null</code>.
	 * @param protocolVersion the Requested Protocol Version.
	 * @param command the Requested Command.
	 * @return <code>true</code> if the body is something we are OK to try to parse via
	 * {@link #getRequestBodyDetails(byte[], String, String, String)}, or <code>false</code> otherwise.
	 */
	public static boolean isGetRequestBodyDetailsApplicable(
			final byte[] body,
			final String protocolVersion,
			final String command
	)
	{
		// Without a command there is nothing to match the body's root element against.
		if(null == command)
		{
			return false;
		}

		// SendMail, SmartForward and SmartReply qualify only for versions other than 2.5, 12.0 and
		// 12.1. In every case the body must be non-null and non-empty.
		return (
			(
					CMD_SYNC.equals(command)
				||	CMD_FOLDER_SYNC.equals(command)
				||	CMD_FOLDER_CREATE.equals(command)
				||	CMD_FOLDER_DELETE.equals(command)
				||	CMD_FOLDER_UPDATE.equals(command)
				||	CMD_GET_ITEM_ESTIMATE.equals(command)
				||	CMD_SEARCH.equals(command)
				||	CMD_FIND.equals(command)
			)
			||
			(
					(
							CMD_SEND_MAIL.equals(command)
						||	CMD_SMART_FORWARD.equals(command)
						||	CMD_SMART_REPLY.equals(command)
					)
					&& !AS_VERSION_2_5.equalsIgnoreCase(protocolVersion)
					&& !AS_VERSION_12_0.equalsIgnoreCase(protocolVersion)
					&& !AS_VERSION_12_1.equalsIgnoreCase(protocolVersion)
			)
		)
		&&
		(
			null != body && 0 < body.length
		);
	}

	/**
	 * Get the Details for the message body.
	 * 
	 * @param body the data for a request body.
	 * If <code>null</code> then the <code>RequestBodyDetails.isValid</code> will be <code>false</code>.
	 * If there is data, it is decompressed as needed and parsed as a WBXML document.
	 * @param protocolVersion the Requested Protocol Version.
	 * @param contentEncoding the requested Content Encoding format.
	 * @param command the Requested Command.
	 * @return the Details for the message body.
	 * The <code>RequestBodyDetails.isValid</code> flag needs to be <code>true</code> for the object to be considered for reuse.
	 */
	public static RequestBodyDetails getRequestBodyDetails(
			final byte[] body,
			final String protocolVersion,
			final String contentEncoding,
			final String command
	)
	{
		// An empty result has isValid false, so callers must check that flag before reusing it.
		final RequestBodyDetails rbd = new RequestBodyDetails();
		if(null == command || null == body || 1 > body.length)
		{
			/*
			 * Nothing to parse.
			 */
			return rbd;
		}

		//decompress as needed so we can process WBXML
		byte[] _body = body;
		try
		{
			// Only DEFLATE and GZIP are decompressed, compared without regard to case. Any other
			// encoding, or null, passes the bytes through unchanged.
			if("DEFLATE".equalsIgnoreCase(contentEncoding)
					|| "GZIP".equalsIgnoreCase(contentEncoding)
			)
			{
				_body = NTSServletRequestSerializable.decompressData(body, body.length, contentEncoding);
			}
			final Document reqDoc = ActiveSyncDTD.WBXMLAS.decode(_body);
			final Node node = reqDoc.getFirstChild();
			// A root element that does not match the command is only logged. The fields keep their
			// defaults, but isValid is still set to true below.
			if(!command.equals(node.getNodeName()))
			{
	            if(XLog.isLoggable(XLog.SEVERE))
	            {
	                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "getRequestBodyDetails", 1866, 0, "Command (" + command + ") and root node (" + node.getNodeName() +
	                	") do not match for ActiveSync message: " + (null == _body
	                		? "null"
	                		: new String(_body))
	                	);
	            }
			}
			else
			{
				// The default before any GetChanges element is read: true for every version except
				// 2.5, including a null version.
				rbd.getChanges = !AS_VERSION_2_5.equals(protocolVersion);
				final NodeList nodeChildren = node.getChildNodes();
				if(null != nodeChildren)
				{
					for(int i = 0; i < nodeChildren.getLength(); ++i)
					{
						final Node child = nodeChildren.item(i);
						if("Collections".equals(child.getNodeName()))
						{
							final NodeList nodeChildrenCollections = child.getChildNodes();
							if(null != nodeChildrenCollections)
							{
								for(int j = 0; j < nodeChildrenCollections.getLength(); ++j)
								{
									final Node childCollections = nodeChildrenCollections.item(j);
									if("Collection".equals(childCollections.getNodeName()))
									{
										final NodeList nodeChildrenCollection = childCollections.getChildNodes();
										if(null != nodeChildrenCollection)
										{
											//without a Class element, the class is derived from the collection ID
											boolean bAddedApp = false;
											String _collectionId = null;
											for(int k = 0; k < nodeChildrenCollection.getLength(); ++k)
											{
												final Node childCollection = nodeChildrenCollection.item(k);
												if("Class".equals(childCollection.getNodeName()))
												{
													rbd.app = addStringListValue(rbd.app, childCollection.getTextContent());
													bAddedApp = true;
												}
												else if("CollectionId".equals(childCollection.getNodeName()))
												{
													_collectionId = childCollection.getTextContent();
													rbd.collectionId = addStringListValue(rbd.collectionId, _collectionId);
												}
												else if("SyncKey".equals(childCollection.getNodeName()))
												{
													rbd.syncKey = addStringListValue(rbd.syncKey, childCollection.getTextContent());
												}
												else if("GetChanges".equals(childCollection.getNodeName()))
												{
													// Only the exact text "0" turns changes off. An
													// empty GetChanges element counts as true. The last
													// GetChanges in the body wins across all
													// collections.
													rbd.getChanges = !"0".equals(childCollection.getTextContent());
												}
												else if("Commands".equals(childCollection.getNodeName()))
												{
													rbd.commands = true;
												}
											}
											// Adds one class per Collection that has no Class
											// element, so rbd.app lines up with the CollectionId
											// list. Collections whose ID is missing or empty add
											// nothing.
											if(!bAddedApp && null != _collectionId && !_collectionId.isEmpty())
											{
												rbd.app = addStringListValue(rbd.app, convertCollectionIDToClass(_collectionId));
											}
										}
									}
								}
							}
						}
						else if("SyncKey".equals(child.getNodeName()))
						{
							//SyncKey outside of the Collections element
							rbd.syncKey = addStringListValue(rbd.syncKey, child.getTextContent());
						}
						else if("Store".equals(child.getNodeName()))
						{
							//used by Search
							final NodeList nodeChildrenStore = child.getChildNodes();
							if(null != nodeChildrenStore)
							{
								for(int j = 0; j < nodeChildrenStore.getLength(); ++j)
								{
									final Node childStore = nodeChildrenStore.item(j);
									if("Query".equals(childStore.getNodeName()))
									{
										// Only the first Query inside a Store is taken, and a
										// later Store replaces it.
										rbd.searchQuery = childStore.getTextContent();
										break;
									}
								}
							}
						}
						else if("Wait".equals(child.getNodeName()))
						{
							rbd.syncWait = child.getTextContent();
						}
						else if("HeartbeatInterval".equals(child.getNodeName()))
						{
							rbd.syncHeartbeatInterval = child.getTextContent();
						}
						else if("Partial".equals(child.getNodeName()))
						{
							rbd.syncPartial = true;
						}
						else if("ClientId".equals(child.getNodeName()))
						{
							rbd.clientId = child.getTextContent();
						}
						else if("MIME".equals(child.getNodeName()))
						{
							//used by SendMail
							rbd.bodyHashRFC822 = getBodyHashRFC822(Base64.decode(child.getTextContent()), null);
						}
					}
				}
			}
			// Reached whenever decoding succeeded, including when the root element did not match
			// the command.
			rbd.isValid = true;
		}
		catch(Exception e)
		{
			// The capacity leaves room for the message plus the hex dump of the possibly
			// decompressed body, so the dump does not force the builder to grow repeatedly.
			final StringBuilder sb = new StringBuilder(
					256 + (
							null == _body
								? 0
								: StringUtil.bytesToHexDumpOutputSizeEstimate(_body.length)
					)
			);
			sb.append("Error parsing Exchange ActiveSync message for command ");
			sb.append(command);
			if(null == _body)
			{
				sb.append(".  No data.");
			}
			else
			{
				sb.append(".  Input data (");
				sb.append(_body.length);
				sb.append(" bytes):");
				StringUtil.bytesToHexDump(_body, sb);
			}
			sb.append('\n');
			if(XLog.isLoggable(XLog.SEVERE))
			{
	            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "getRequestBodyDetails", 2012, 0, sb.toString(), e);
			}
		}
		// After an exception, isValid is false, but fields filled before the failure are kept.
		return rbd;
	}
	
	/**
	 * Update the <code>NTSServletRequestSerializable</code> with SyncKey and CollectionId data in the <code>sReq.bodyDoc</code> if applicable.
	 * The <code>sReq.bodyDoc</code> should exist as a {@link Document}.
	 * 
	 * @param sReq the originating request.
	 * @return <code>true</code> if the <code>sReq</code> was updated with SyncKey and CollectionId data in the request body, or <code>false</code> otherwise.
	 */
	public static boolean updateSyncKeyAndCollectionId(final NTSServletRequestSerializable sReq)
	{
		// Only Sync requests with an already decoded bodyDoc are handled. The method leaves sReq
		// untouched in every other case.
		if(null == sReq || null == sReq.bodyDoc || !CMD_SYNC.equals(sReq.command))
		{
			return false;
		}

		// Starting empty lets the check at the end tell whether anything was found.
		String syncKey = "";
		String collectionId = "";
		try
		{
			final Node node = sReq.bodyDoc.getFirstChild();
			// A root element that does not match is only logged, and both lists stay empty, so
			// false is returned.
			if(!sReq.command.equals(node.getNodeName()))
			{
	            if(XLog.isLoggable(XLog.SEVERE))
	            {
	                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "updateSyncKeyAndCollectionId", 2041, 0, "Command (" + sReq.command + ") and root node (" + node.getNodeName() +
	                	") do not match for ActiveSync message: " + (null == sReq.body
	                		? "null"
	                		: new String(sReq.body))
	                	);
	            }
			}
			else
			{
				final NodeList nodeChildren = node.getChildNodes();
				if(null != nodeChildren)
				{
					for(int i = 0; i < nodeChildren.getLength(); ++i)
					{
						final Node child = nodeChildren.item(i);
						if("Collections".equals(child.getNodeName()))
						{
							final NodeList nodeChildrenCollections = child.getChildNodes();
							if(null != nodeChildrenCollections)
							{
								for(int j = 0; j < nodeChildrenCollections.getLength(); ++j)
								{
									final Node childCollections = nodeChildrenCollections.item(j);
									if("Collection".equals(childCollections.getNodeName()))
									{
										final NodeList nodeChildrenCollection = childCollections.getChildNodes();
										if(null != nodeChildrenCollection)
										{
											for(int k = 0; k < nodeChildrenCollection.getLength(); ++k)
											{
												final Node childCollection = nodeChildrenCollection.item(k);
												if("SyncKey".equals(childCollection.getNodeName()))
												{
													// Values from several collections are joined with
													// STRING_LIST_DELIMITER, in document order.
													syncKey = addStringListValue(syncKey, childCollection.getTextContent());
												}
												else if("CollectionId".equals(childCollection.getNodeName()))
												{
													collectionId = addStringListValue(collectionId, childCollection.getTextContent());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Even after an exception, any values gathered before it are still applied below.
			final StringBuilder sb = new StringBuilder(
					256 + (
							null == sReq.body
								? 0
								: StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)
					)
			);
			sb.append("Error parsing Exchange ActiveSync message for command ");
			sb.append(sReq.command);
			if(null == sReq.body)
			{
				sb.append(".  No data.");
			}
			else
			{
				sb.append(".  Input data (");
				sb.append(sReq.body.length);
				sb.append(" bytes):");
				StringUtil.bytesToHexDump(sReq.body, sb);
			}
			sb.append('\n');
			if(XLog.isLoggable(XLog.SEVERE))
			{
	            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "updateSyncKeyAndCollectionId", 2108, 0, sb.toString(), e);
			}
		}
		// Existing values on sReq are replaced only by non-empty results. If only one of the two
		// was found, the other field keeps its old value.
		if(syncKey.isEmpty() && collectionId.isEmpty())
		{
			return false;
		}
		if(!syncKey.isEmpty())
		{
			sReq.syncKey = syncKey;
		}
		if(!collectionId.isEmpty())
		{
			sReq.collectionId = collectionId;
		}
		return true;
	}
	
	/**
	 * Determine the hash of the MIME data.
	 * Perform this by stripping out the Message-ID and Date headers, the X-Apple-Part-URL lines and the MIME boundaries.
	 * 
	 * @param body the compressed data for a request body, or <code>null</code>.
	 * @param contentEncoding the requested Content Encoding format.
	 * @return the hash of the MIME data, or 0 if no data was passed or it could not be read.
	 */
	public static int getBodyHashRFC822(final byte[] body, final String contentEncoding)
	{
		// 0 is also the result of any failure, so a caller cannot tell a missing body from one
		// that failed to parse.
		if(null == body || 1 > body.length)
		{
			return 0;
		}
		
		byte[] _body = body;
		try
		{
			if("DEFLATE".equalsIgnoreCase(contentEncoding)
					|| "GZIP".equalsIgnoreCase(contentEncoding)
			)
			{
				_body = NTSServletRequestSerializable.decompressData(body, body.length, contentEncoding);
			}
			// Guards against decompression giving back null or no bytes.
			if(null == _body || 0 >= _body.length)
			{
				return 0;
			}

			// The bytes are decoded with the platform default charset, so the hash can differ
			// between JVMs whose defaults differ. readLine strips the line terminators, and the
			// lines are joined without them.
			final BufferedReader reader = new BufferedReader(new StringReader(new String(_body)));
			final StringBuilder buffer = new StringBuilder(_body.length);
			
			String line = reader.readLine();
			final Set<String> setBoundaries = new HashSet<String>();
			String lineLC;
			while(null != line)
			{
				lineLC = line.toLowerCase(Locale.ENGLISH);
				// These headers are dropped because they may change between sends of the same
				// message. The match ignores case and leading text must be at the very start of
				// the line, so folded continuation lines of these headers are still kept.
				if(lineLC.startsWith("message-id:") || lineLC.startsWith("date:"))
				{
					line = reader.readLine();
					continue;
				}
				
				/*
				 * Ignore the X-Apple-Part-URL header value.
				 */
				if(lineLC.trim().startsWith("x-apple-part-url="))
				{
					line = reader.readLine();
					continue;
				}
				
				/*
				 * Find the MIME Boundary, if there are any.
				 */
				if(lineLC.contains("boundary="))
				{
					// Parameter names are case-insensitive, whereas the MIME boundaries are case-sensitive data.
					
					final int indexStart = lineLC.indexOf("boundary=");
					if(-1 < indexStart)
					{
						// readLine has already removed "\r\n", so in practice the boundary runs to
						// the end of the line.
						int indexEnd = lineLC.indexOf("\r\n", indexStart + "boundary=".length());
						final String boundary;
						if(-1 < indexEnd)
						{
							// E.g, '...; \n\tboundary="----=_Part_329769_172819586.1457486365608"\r\n...'
							// The result should then be '----=_Part_329769_172819586.1457486365608'
							boundary = line.substring(indexStart + "boundary=".length(), indexEnd);
						}
						else
						{
							// Use through end of line.
							boundary = line.substring(indexStart + "boundary=".length());
						}
						
						final String boundaryWithoutDoubleQuotes;
						// A length above 1 is required so that a lone '"' is not stripped down to
						// an empty pattern.
						if(1 < boundary.length() && '"' == boundary.charAt(0) && '"' == boundary.charAt(boundary.length() - 1))
						{
							// Boundary was defined with surrounding double quotes, strip them
							boundaryWithoutDoubleQuotes = boundary.substring(1, boundary.length() - 1);
							// The boundary is escaped as a regex literal, because replaceAll would
							// otherwise treat characters such as '.' or '+' as pattern syntax.
							setBoundaries.add(StringUtil.literalizeRegEx(boundaryWithoutDoubleQuotes));
						}
						else
						{
							setBoundaries.add(StringUtil.literalizeRegEx(boundary));
						}
					}
				}
				
				// Every boundary seen so far is removed from this line and every later line,
				// including the line that declared it. For example, 'boundary="abc"' itself
				// becomes 'boundary=""'.
				for(final String boundary : setBoundaries)
				{
					line = line.replaceAll(boundary, "");
				}

				buffer.append(line);
				line = reader.readLine();
			}

			// String.hashCode is deterministic for the same text, so two sends of the same message
			// that differ only in the stripped parts hash equally. Different bodies can still
			// collide.
			return buffer.toString().hashCode();
		}
		catch(Exception e)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
	            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "getBodyHashRFC822", 2247, 0, "Error calculating hash of RFC822 message: " + (null == _body
	            		? "null"
	            		: new String(_body))
	            	, e);
			}
		}
		return 0;
	}

	/**
	 * Get the int value for 4 bytes, starting at the specified index.
	 * 
	 * @param b the bytes to read.
	 * @param start The index of where the 4 bytes begins.
	 * @return the int representation of the 4 bytes.
	 */
	public static int getIntFromMultipart4Byte(final byte[] b, final int start)
	{
		// Null input is logged with a stack trace to find the caller and gives 0, which cannot be
		// told apart from four zero bytes.
		if(null == b)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
	            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "getIntFromMultipart4Byte", 2266, 0, "byte[] cannot be null", new Exception("check the caller"));
			}
			return 0;
		}
		
		// Needs indexes start through start + 3. For example, a length of 4 allows only start 0. A
		// negative start is not checked here and would throw.
		if(start + 3 >= b.length)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
	            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncConstants", "getIntFromMultipart4Byte", 2272, 0, "There are not 4 bytes to starting at index " + start + " with a length of " + b.length, new Exception("check the caller"));
			}
			return 0;
		}
		// Masking with 0xFF stops sign extension of each byte. The top byte shifted by 24 can make
		// the result negative, for example 0xFF in b[3].
		return	(b[start + 0] & 0xFF) +
				((b[start + 1] & 0xFF)<<8) +
				((b[start + 2] & 0xFF)<<16) +
				((b[start + 3] & 0xFF)<<24);
	}
	
	/**
	 * Return a byte[] of 4 bytes for the given int value.
	 * 
	 * @param integer the value to convert.
	 * @return the byte[] of 4 bytes for the given int value.
	 */
	public static byte[] getMultipart4ByteFromInt(int integer)
	{
		// Writes the value low byte first, so it is the inverse of getIntFromMultipart4Byte. For
		// example, 513 gives 0x01 0x02 0x00 0x00.
		byte[] b = new byte[4];
		b[0] = (byte) (integer & 0xFF);
		b[1] = (byte) ((integer >> 8) & 0xFF);
		b[2] = (byte) ((integer >> 16) & 0xFF);
		b[3] = (byte) ((integer >> 24) & 0xFF);
		return b;
	}
	
	/**
	 * The byte codes accepted as the first byte of an encoded URI. The cast is needed because the
	 * values above 0x7F fall outside the signed byte range.
	 */
	private static final byte AS_VERSION_12_1_CODE = (byte) 0x79;
	private static final byte AS_VERSION_14_0_CODE = (byte) 0x8C;
	private static final byte AS_VERSION_14_1_CODE = (byte) 0x8D;
	private static final byte AS_VERSION_16_0_CODE = (byte) 0xA0;
	private static final byte AS_VERSION_16_1_CODE = (byte) 0xA1;
}
