/*
 * Gathers, as fields of one interface, the string names of document items, views, folders, forms
 * and profiles, the short coded strings that are stored in or compared with those items, and the
 * int and short status, error and flag codes. Any class can reach them through the interface name
 * or by implementing it. The interface has no methods and holds no state besides these fields, and
 * each field is implicitly public, static and final. Every String, boolean, int and short field
 * here is a compile-time constant, so javac copies its value into each class that reads it, and a
 * changed value takes effect there only after that class is recompiled. The two String arrays are
 * the exception: they are built once when the interface is initialized, and every reader shares
 * them.
 */
package com.pelrara.sync.dca;

/**
 * An implementing class inherits every field below as an unqualified name. A field of the same
 * name declared in that class hides the one here without any warning, so new names in implementers
 * should not collide with these.
 */
public interface IDominoConstants {
	
	/**
	 * As a constant true, any if (IF_DEBUG) branch in a reading class is always taken. Because the
	 * value is inlined, switching it to false changes nothing in callers until they are
	 * recompiled.
	 */
	public static final boolean IF_DEBUG = true;

	/**
	 * Both extensions are lower-case and include the leading dot. String.endsWith compares
	 * case-sensitively, so a path ending in ".NSF" matches neither constant unless it is lowered
	 * first.
	 */
	public static final String NSF = ".nsf";
	public static final String NTF = ".ntf";
	
	public static final String DOM_MESSAGETYPE = "MessageType";
	public static final String BANG_BANG = "!!";
	/**
	 * The parentheses and dollar sign are part of each view or folder name, so a lookup must pass
	 * the whole string, for example "($Sent)", not "Sent".
	 */
	public static final String DOMINO_VIEW_SENT = "($Sent)";
	public static final String DOMINO_VIEW_DRAFTS = "($Drafts)";
	public static final String DOMINO_FOLDER_INBOX = "($Inbox)";
	/**
	 * DOMINO_FOLDER_ALARMS and DOMINO_FOLDER_CONTACTS are the only names in this group without
	 * parentheses, so they must be used exactly as spelled rather than wrapped to match their
	 * neighbours.
	 */
	public static final String DOMINO_FOLDER_ALARMS = "$Alarms";
	/**
	 * This holds the same text, "($Drafts)", as DOMINO_VIEW_DRAFTS, so code that compares a name
	 * against either constant cannot tell the two apart.
	 */
	public static final String DOMINO_FOLDER_DRAFTS = "($Drafts)";
	public static final String DOMINO_VIEW_SOFT_DELETE = "($SoftDeletions)";
	public static final String DOMINO_FOLDER_JUNKMAIL = "($JunkMail)";
	public static final String DOMINO_FOLDER_ALL = "($All)";
	public static final String DOMINO_FOLDER_CONTACTS = "People";
	public static final String DOMINO_FOLDER_GROUPS = "(Groups)";
	public static final String DOMINO_FOLDER_CALENDAR = "($Calendar)";

	/**
	 * Each value is a short fixed word such as "InboxUNID", not a UNID_LENGTH-character value, so
	 * these constants serve as keys rather than as identifiers themselves.
	 */
	public static final String DOMINO_FOLDER_OUTBOX_UNID = "OutboxUNID";
	public static final String DOMINO_FOLDER_INBOX_UNID = "InboxUNID";
	public static final String DOMINO_FOLDER_SENT_UNID = "SentUNID";
	public static final String DOMINO_FOLDER_DRAFTS_UNID = "DraftsUNID";
	public static final String DOMINO_FOLDER_TRASH_UNID = "TrashUNID";
	public static final String DOMINO_FOLDER_JUNK_UNID = "JunkUNID";
	
	/**
	 * Form names are compared as exact strings. Some contain a space ("Delivery Report",
	 * "NonDelivery Report") and DOM_FORM_RETURN_NON_RECEIPT contains none, so each literal must be
	 * copied exactly rather than rebuilt from its constant name.
	 */
	public static final String DOM_FORM_APPOINTMENT = "Appointment";
	public static final String DOM_FORM_CLEAN_SHEET = "CleanSheet";
	public static final String DOM_FORM_GROUP = "Group";
	public static final String DOM_FORM_INITIAL_GHOST = "ILNT_Appointment";
	public static final String DOM_FORM_JOURNAL = "JournalEntry";
	public static final String DOM_FORM_MEMO = "Memo";
	public static final String DOM_FORM_NOTICE = "Notice";
	public static final String DOM_FORM_PERSONAL = "Person";
	public static final String DOM_FORM_TASK = "Task";
	public static final String DOM_FORM_DELIVERY_REPORT = "Delivery Report";
	public static final String DOM_FORM_NON_DELIVERY_REPORT = "NonDelivery Report"; 
	public static final String DOM_FORM_RETURN_RECEIPT = "Return Receipt";	
	public static final String DOM_FORM_TRACE_REPORT = "Trace Report";
	public static final String DOM_FORM_QUOTA_REPORT = "Quota Report";
    public static final String DOM_FORM_RETURN_NON_RECEIPT = "ReturnNonReceipt";
	
	public static final String DOM_OID_CREATE_DATE = "@@OIDCreateDate@@";
	public static final String DOM_OID_MOD_DATE = "@@OIDModDate@@";
	public static final String DOM_TITLE = "$TITLE";

	public static final String DOM_NAME = "$Name";
	public static final String DOM_CONFLICT = "$Conflict";

	public static final String DOM_KEEPSENT = "$KeepSent";
	public static final String DOM_COMPOSEDDATE = "ComposedDate";
	public static final String DOM_SOURCE_NAME = "SourceName";
	/**
	 * DOM_APPOINT_TYPE and DOM_EVENTTYPE hold the same item name, "AppointmentType", so reads and
	 * writes through either one reach the same item.
	 */
	public static final String DOM_APPOINT_TYPE = "AppointmentType";
	public static final String DOM_EVENTTYPE = "AppointmentType";
	public static final String DOM_DOLLAR_BODY = "$BODY";
	public static final String DOM_HEADER = "Header";
	public static final String DOM_FOOTER = "Footer";
	public static final String DOM_LOCATION = "Location";
	public static final String DOM_BROADCAST = "Broadcast";

	public static final String DOM_IGNORE_BROADCAST = "IgnoreBroadcast";
	
	public static final String DOM_TMPREQUIRED = "tmpRequired";
	public static final String DOM_TMPFYI = "tmpFYI";
	public static final String DOM_TMPOPTIONAL = "tmpOptional";
	public static final String DOM_TMPDONOTPROCESS = "tmpDoNotProcess";
	public static final String DOM_RECIPIENTS = "Recipients";
	public static final String DOM_ENDDATE = "EndDate";
	public static final String DOM_ENDTIME = "EndTime";
	public static final String DOM_ENDDATETIME = "EndDateTime";
	public static final String DOM_NEWENDDATETIME = "NewEndTime";
	
	public static final String DOM_INVITE = "RequiredAttendees";
	public static final String DOM_FYIINVITE = "FYIAttendees";
	public static final String DOM_OPTINVITE = "OptionalAttendees";
	public static final String DOM_ENTERROOMS = "RoomToReserve";
	public static final String DOM_UNINVITED = "Uninvited";
	public static final String DOM_DELEGEE = "Delegee";
	public static final String DOM_DELEGATOR = "Delegator";
	
	/*
	 *  Recipient fields
	 */
	public static final String DOM_SENDTO = "SendTo";
	public static final String DOM_COPYTO = "CopyTo";
	public static final String DOM_REPLYTO = "ReplyTo";
	public static final String DOM_BLINDCOPYTO  = "BlindCopyTo";
	/**
	 * The plain, INet, Alt and Enter families each list their names in the same order: send, copy,
	 * blind copy. ReplyTo stands outside these families.
	 */
	public static final String DOM_INETSENDTO = "INetSendTo";
	public static final String DOM_INETCOPYTO = "INetCopyTo";
	public static final String DOM_INETBLINDCOPYTO ="INetBlindCopyTo";
	public static final String DOM_ALTSENDTO = "AltSendTo";
	public static final String DOM_ALTCOPYTO = "AltCopyTo";
	public static final String DOM_ALTBLINDCOPYTO  = "AltBlindCopyTo";

	public static final String DOM_ENTERSENDTO = "EnterSendTo";
	public static final String DOM_ENTERCOPYTO = "EnterCopyTo";
	public static final String DOM_ENTERBLINDCOPYTO  = "EnterBlindCopyTo";
	
	public static final String DOM_RESOURCES = "RequiredResources";
	/**
	 * "ROOM" is all capitals, unlike the mixed-case names around it, and should be copied exactly
	 * as written.
	 */
	public static final String DOM_ROOMS = "ROOM";
	public static final String DOM_ALTFYIINVITE = "AltFYINames";
	public static final String DOM_ALTOPTINVITE = "AltOptionalNames";
	public static final String DOM_ALTINVITE = "AltRequiredNames";
	public static final String DOM_INVITEE_NAME = "InviteeName";
	/**
	 * The INet and Storage trios each run required, optional, FYI. The Alt trio just above lists
	 * FYI first, so pairing these names by position across trios goes wrong.
	 */
	public static final String DOM_INETREQUIREDNAMES = "INetRequiredNames";
	public static final String DOM_INETOPTIONALNAMES = "INetOptionalNames";
	public static final String DOM_INETFYINAMES = "INetFYINames";
	public static final String DOM_STORAGEREQUIREDNAMES = "StorageRequiredNames";
	public static final String DOM_STORAGEOPTIONALNAMES = "StorageOptionalNames";
	public static final String DOM_STORAGEFYINAMES = "StorageFYINames";
	/**
	 * Several of these meeting item names, such as "ApptUNIDURL", "SametimeType" and
	 * "WhiteBoardContent", appear again as literals in DOM_WATCHED_VAL and DOM_CSWSL_INIT.
	 * Renaming one here does not change those arrays.
	 */
	public static final String DOM_ONLINEMEETING = "OnlineMeeting";
	public static final String DOM_ApptUNIDURL = "ApptUNIDURL";
	public static final String DOM_AudioVideoFlags = "AudioVideoFlags";
	public static final String DOM_ConferenceDatabase = "ConferenceDatabase";
	public static final String DOM_OnlinePlace = "OnlinePlace";
	public static final String DOM_OnlinePlacetoReserve = "OnlinePlacetoReserve";
	public static final String DOM_MeetingPassword = "MeetingPassword";
	public static final String DOM_MeetingType = "MeetingType";
	public static final String DOM_Moderator = "Moderator";
	public static final String DOM_Presenters = "Presenters";
	public static final String DOM_RestrictAttendance = "RestrictAttendance";
	public static final String DOM_RestrictToInviteList = "RestrictToInviteList";
	public static final String DOM_SametimeServer = "SametimeServer";
	public static final String DOM_SendAttachments = "SendAttachments";
	public static final String DOM_WhiteBoardContent = "WhiteBoardContent";
	
	public static final String DOM_SametimeType = "SametimeType";
    public static final String DOM_STUnyteConferenceID = "STUnyteConferenceID";
    public static final String DOM_STUnyteConferenceURL = "STUnyteConferenceURL";
    public static final String DOM_STRoomName = "STRoomName";
    public static final String DOM_STRecordMeeting = "STRecordMeeting";
    public static final String DOM_STConfPhone = "STConfPhone";
    
    
	/**
	 * The codes are Strings, so they are compared with equals, not ==. Integer.parseInt turns them
	 * into 0 through 4. The declaration order (anniversary "1" before appointment "0") does not
	 * follow the numeric order.
	 */
	public static final String DOM_EVENTTYPE_ANNIVERSARY = "1";
	public static final String DOM_EVENTTYPE_APPOINTMENT = "0";
	public static final String DOM_EVENTTYPE_EVENT = "2";
	public static final String DOM_EVENTTYPE_MEETING = "3";
	public static final String DOM_EVENTTYPE_REMINDER = "4";
	/**
	 * The appointment, meeting and reminder codes all hold "C0". A value read back as "C0"
	 * therefore maps to three event kinds, and this table cannot be inverted to recover the event
	 * type.
	 */
	public static final String DOM_ORGTABLE_ANNIVERSARY = "A0";
	public static final String DOM_ORGTABLE_APPOINTMENT = "C0";
	public static final String DOM_ORGTABLE_EVENT = "P0";
	public static final String DOM_ORGTABLE_MEETING = "C0";
	public static final String DOM_ORGTABLE_REMINDER = "C0";
	
	/**
	 * These are ints, unlike the String codes around them, so they are compared with == and are
	 * distinct from the item names DOM_VIEWICON and DOM_VIEWICON2 that they sit beside.
	 */
	public static final int DOM_VIEWICON_ANNIVERSARY = 63;
	public static final int DOM_VIEWICON_APPOINTMENT = 160;
	public static final int DOM_VIEWICON_EVENT = 9;
	public static final int DOM_VIEWICON_MEETING = 158;
	public static final int DOM_VIEWICON_REMINDER = 10;
	public static final int DOM_VIEWICON_BROADCAST = 533;
	public static final int DOM_VIEWICON_CANCEL = 81;
	
	public static final String DOM_FORM = "Form";
	public static final String DOM_CATEGORY = "Categories";
	public static final String DOM_STARTDATE = "StartDate";
	public static final String DOM_STARTTIME = "StartTime";
	/**
	 * The value is written in capitals, while its partner DOM_ENDDATETIME is "EndDateTime"; copy
	 * each literal exactly rather than normalizing one to match the other.
	 */
	public static final String DOM_STARTDATETIME = "STARTDATETIME";
	public static final String DOM_NEWSTARTDATETIME = "NewStartTime";
	public static final String DOM_PARENTREPEATINSTANCEDATES = "ParentRepeatInstanceDates";
	public static final String DOM_REPEATINSTANCEDATES = "RepeatInstanceDates";
	public static final String DOM_REPEATDATES = "RepeatDates";
	public static final String DOM_REPEATENDDATES = "RepeatEndDates";
	public static final String DOM_EVENTUNID = "ApptUNID";
	public static final String DOM_INITIAL_GHOST_EVENTUNID = "ILNT_ApptUNID";
	public static final String DOM_DEVEVENTUNID = "DeviceApptUNID";
	public static final String DOM_SUBJECT = "Subject";
	public static final String DOM_BODY = "Body";
	public static final String DOM_DOLLAR_FILE = "$File";
	public static final String DOM_KEEPPRIVATE = "$KeepPrivate";
	public static final String DOM_ORGCONFIDENTIAL = "OrgConfidential";
	public static final String DOM_ORGTABLE = "OrgTable";
	public static final String DOM_VIEWICON = "_ViewIcon";
	public static final String DOM_VIEWICON2 = "_ViewIcon2";
	public static final String DOM_PUBLICACCESS = "$PublicAccess";
	public static final String DOM_PRINCIPAL = "Principal";
	public static final String DOM_ALTPRINCIPAL = "$AltPrincipal";
	public static final String DOM_CHAIR = "Chair";
	public static final String DOM_TO = "To";
	public static final String DOM_FROM = "From";
	public static final String DOM_EXCLUDEFROMVIEW = "ExcludeFromView";
	public static final String DOM_EXPANDGROUPS = "$ExpandGroups";
	public static final String DOM_ENCRYPT = "Encrypt";
	public static final String DOM_LOGO = "Logo";
	public static final String DOM_MAILFIRSTPASS = "MailFirstPass";
	public static final String DOM_MAILOPTIONS = "MailOptions";
	public static final String DOM_SAVEOPTIONS = "SaveOptions";
	public static final String DOM_DOLLAR_SEAL = "$Seal";
	public static final String DOM_DOLLAR_SEALDATA = "$SealData";
	public static final String DOM_SEQUENCENUM = "SequenceNum";
	public static final String DOM_UPDATESEQ = "UpdateSeq";
	public static final String DOM_SIGN = "Sign";
	public static final String DOM_WEBCATEGORY = "WebCategory";
	public static final String DOM_WEBDATETIMEINIT = "WebDateTimeInit";
	public static final String DOM_WEBFLAGS = "$WebFlags";
	public static final String DOM_CSVERSION = "$CSVersion";
	public static final String DOM_SMTPKEEPNOTESITEMS = "$SMTPKeepNotesItems";
	public static final String DOM_BUSYNAME = "$BusyName";
	public static final String DOM_BUSYPRIORITY = "$BusyPriority";
	/**
	 * Many item names in this interface begin with "ILNT_", including the ghost items here, the
	 * DOM_LNT_ group and the ILNT action items further down. A startsWith("ILNT_") test matches
	 * all of them at once.
	 */
	public static final String DOM_CALENDARDATETIME = "CalendarDateTime";
	public static final String DOM_GHOST_CALENDARDATETIME = "ILNT_CalendarDateTime";
	public static final String DOM_GHOST_INVITE_UNID = "ILNT_GhostInviteUNID";
	public static final String DOM_GHOST_UNID = "ILNT_GhostUNID";
	public static final String DOM_DEVICE_TIMEZONE = "ILNT_DeviceTZ";
	public static final String DOM_BOOKFREETIME = "BookFreeTime";
	public static final String DOM_TMPNOACTIONBAR = "tmpNoActionBar";
	public static final String DOM_TMPOEMCLIENT = "tmpOEMClient";
	public static final String DOM_TMPOWNERHW = "tmpOwnerHW";
	public static final String DOM_NOPURGE = "$NoPurge";
	public static final String DOM_POSTEDDATE = "PostedDate";
	public static final String DOM_CSFLAGS = "$CSFlags";
	public static final String DOM_CSFLAGS2 = "$CSFlags2";
	public static final String DOM_REFOPTIONS = "$RefOptions";
	public static final String DOM_CSWSL = "$CSWISL";
	public static final String DOM_WATCHED = "$WatchedItems";
	public static final String DOM_STARTTIMEZONE = "StartTimeZone";
	public static final String DOM_ENDTIMEZONE = "EndTimeZone";
	public static final String DOM_DELIVERED_DATE = "DeliveredDate";
	
	/**
	 * The constant names start with DOM_LNT_, but every value starts with "ILNT_". Search by
	 * value, not by constant name, to find where these items are read.
	 */
	public static final String DOM_LNT_CANCEL_SENT = "ILNT_CTAF_SENT";
	public static final String DOM_LNT_CANCEL_STARTDATES = "ILNT_CTAF_START";
	public static final String DOM_LNT_CANCEL_ENDDATES = "ILNT_CTAF_END";
	public static final String DOM_LNT_CANCEL_INSTANCES = "ILNT_CTAF_INSTANCE";
	public static final String DOM_LNT_REQ_ATTENDEES = "ILNT_RequiredAttendees";
	public static final String DOM_LNT_OPT_ATTENDEES = "ILNT_OptionalAttendees";
	public static final String DOM_LNT_FYI_ATTENDEES = "ILNT_FYIAttendees";
	public static final String DOM_LNT_REPLY_LANG = "ILNT_NoticeLang";
	public static final String DOM_LNT_RESYNC_COUNTER = "ILNT_ResyncCounter";
	public static final String DOM_LNT_RESYNC_NOTICE = "ILNT_ResyncNotice";
	public static final String DOM_LNT_RESYNC_NOINSTANCES = "ILNT_ResyncNoInstances";
	public static final String DOM_LNT_OOD_NOTICE = "ILNT_OODNotice";
	
	public static final String DOM_MAILER = "$Mailer";
	public static final String DOM_REF = "$Ref";
	public static final String DOM_TUA = "$TUA";
	public static final String DOM_DISCLAIMED = "$Disclaimed";
	/**
	 * These device answers are lower-case past-tense words ("declined", "accepted"). They differ
	 * from the upper-case DOM_ILNT_DECLINE and DOM_ILNT_ACCEPT values, even under
	 * equalsIgnoreCase.
	 */
	public static final String DOM_DECLINE_FROM_DEVICE = "declined";
	public static final String DOM_ACCEPT_FROM_DEVICE = "accepted";
	public static final String DOM_TENTATIVE_FROM_DEVICE = "tentative";
	public static final String DOM_PREVENT_REPLIES = "$PreventReplies";
	
	
	/*
	 *  Query Service
	 */
	
	/*
	 *  List of query fields
	 */
	public static final String FIELD_UPDATED_BY = "$UpdatedBy";

	/**
	 * A leading dollar sign is part of the item name and must be kept in every lookup.
	 */
	public static final String ITEM_NAME_REVISIONS = "$Revisions";
	public static final String ITEM_NAME_CSTRACK = "$CSTrack";
	
	
	/**
	 * These three names share the "Reschedule" prefix and differ only in their suffix, so a typo
	 * in the suffix still yields a valid-looking but different item name.
	 */
	public static final String DOM_RESCHEDULE_INSTANCE_DATES = "RescheduleInstanceDates";
	public static final String DOM_RESCHEDULE_START_DATE_TIMES = "RescheduleStartDateTimes";
	public static final String DOM_RESCHEDULE_END_DATE_TIMES = "RescheduleEndDateTimes";

	/**
	 * "$" is a legal character in a Java identifier, so DOM_$ICAL_UID and the others compile as
	 * ordinary constant names.
	 */
	public static final String DOM_$ICAL_UID = "$ICAL_UID";
	public static final String DOM_$ICAL_ORGANIZER = "$ICAL_ORGANIZER";
	public static final String DOM_$ICAL_COMPATIBILITY_MODE="$ICAL_COMPATIBILITY_MODE";
	public static final String DOM_MIME_VERSION = "MIME_Version";
	public static final String DOM_MIMETRACK = "$MIMETrack";
	public static final String DOM_NOTE_HAS_NATIVE_MIME = "$NoteHasNativeMime";

	public static final String DOM_RESOURCENAME = "ResourceName";
	public static final String DOM_TOPIC = "Topic";
	public static final String DOM_FULLNAME = "FullName";
	public static final String DOM_ALTFULLNAME = "AltFullName";
	public static final String DOM_RESOURCETYPE = "ResourceType";

	/**
	 * The alarm items come as an enabled and a disabled name plus an offset and its unit. The unit
	 * item is "$AlarmUnit", not "$AlarmOffsetUnit" as the constant name would suggest.
	 */
	public static final String DOM_CS_ALARMENABLED_ITEM = "$Alarm";
	public static final String DOM_CS_ALARMDISABLED_ITEM = "$AlarmDisabled";
	public static final String DOM_CS_ALARMOFFSET_ITEM = "$AlarmOffset";
	public static final String DOM_CS_ALARMOFFSETUNIT_ITEM = "$AlarmUnit";

	public static final String DOM_RETURN_RECEIPT = "ReturnReceipt";
	
	/**
	 * These item names use underscores where a header name would use hyphens, for example
	 * "Return_Receipt_To".
	 */
	public static final String DOM_MAIL_DISPOSITION_NOTIFICATION_TO_ITEM="Disposition_Notification_To";
	public static final String DOM_MAIL_RETURN_RECEIPT_TO_ITEM="Return_Receipt_To";
	public static final String DOM_MAIL_TRAVELER_APPCONFIG_ITEM="Traveler_AppConfig";
	
	public static final String DOM_MAIL_LASTNAME_ITEM="LastName";
	public static final String DOM_MAIL_FIRSTNAME_ITEM="FirstName";
	public static final String DOM_MAIL_SHORTNAME_ITEM="ShortName";
	public static final String DOM_MAIL_COMPANYNAME_ITEM = "CompanyName";
	
	public static final String DOM_MAIL_ABSTRACT = "$Abstract";
	public static final String DOM_PREVENT_COUNTER = "PreventCounter";
	
	public static final String DOM_$RFSAVEINFO = "$RFSaveInfo";
	public static final String DOM_$ORIG = "$Orig";
	public static final String DOM_$CSCOPYITEMS = "$CSCopyItems";

	 // Group document field   
    public static final String DOM_GROUP_LISTNAME_ITEM        = "ListName";
    /**
     * Group document item names are plain words with no dollar prefix.
     */
    public static final String DOM_GROUP_COMMENT_ITEM         = "Comment";
    public static final String DOM_GROUP_MEMBERS_ITEM         = "Members";
    public static final String DOM_GROUP_LIST_DESCRIPTION_ITEM = "ListDescription";
 	
    /**
     * These are int values, separate from the one-letter DOM_SENDERTAG_* Strings further down. A
     * Personal icon (170) and the Personal sender tag "P" are different constants of different
     * types.
     */
    public static final int DOM_ICON_PRIVATE = 163;
	public static final int DOM_ICON_CONFIDENTIAL = 169;
	public static final int DOM_ICON_PERSONAL = 170;
	
	

	/**
	 * These generic strings equal many of the coded values here: "1" is also
	 * DOM_EVENTTYPE_ANNIVERSARY, DOM_ALLINSTANCES and RESPONDED_TO_VALUE_REPLY. What a value means
	 * depends on the item it is read from.
	 */
	public static final String DOM_ONE = "1";
	public static final String DOM_ZERO = "0";
	public static final String DOM_TWO = "2";
	public static final String DOM_BLANK = "";

	/**
	 * The notice type codes are twelve distinct letters: C, A, P, S, I, L, N, R, D, U, E and J. A
	 * new notice code must avoid all of them, because they are matched by exact single-letter
	 * equality.
	 */
	public static final String DOM_NOTICETYPE = "NoticeType";
	public static final String DOM_NOTICETYPE_CANCEL = "C";		//Whole Cancellation
	public static final String DOM_NOTICETYPE_ACCEPTED = "A";
	public static final String DOM_NOTICETYPE_PENCILIN = "P";
	public static final String DOM_NOTICETYPE_REMOVE = "S";		//Delete
	public static final String DOM_NOTICETYPE_INVITATION = "I";
	public static final String DOM_NOTICETYPE_DELEGATE = "L";
	public static final String DOM_NOTICETYPE_CONFIRM = "N";
	public static final String DOM_NOTICETYPE_DECLINE = "R";
	public static final String DOM_NOTICETYPE_DELEGATED = "D";
	public static final String DOM_NOTICETYPE_RESCHEDULE = "U";
	public static final String DOM_NOTICETYPE_INFOUPDATE = "E";
	public static final String DOM_NOTICETYPE_DECLINED_COUNTER = "J";
	
	// Rescheduling
	public static final String DOM_RESCHEDULE_WHICH = "RescheduleWhich";
	/**
	 * The values are declared in descending order, "3" down to "0". DOM_CURRENT "0" also equals
	 * DOM_ZERO and DOM_EVENTTYPE_APPOINTMENT.
	 */
	public static final String DOM_THISANDFUTURE = "3";
	public static final String DOM_THISANDPRIOR = "2";
	public static final String DOM_ALLINSTANCES = "1";
	public static final String DOM_CURRENT = "0";

	// ORGstatus
	public static final String DOM_ORGStatus = "ORGStatus";
	/**
	 * These codes are strings "5" and "2", and they are compared with equals against the ORGStatus
	 * item's text.
	 */
	public static final String DOM_ORGStatus_RemoveAttendee = "5";
	public static final String DOM_ORGStatus_AddAttendee = "2";
	
	// CS Flags
	public static final String DOM_CSFLAGS_c = "c";
	/**
	 * Each flag is a one-character lower-case String. "c" is distinct from the upper-case notice
	 * code "C" because string comparison is case-sensitive.
	 */
	public static final String DOM_CSFLAGS_i = "i";
	public static final String DOM_CSFLAGS_w = "w";

	public static final String DOM_CSFLAGS2_l = "l";

	// $WatchedItems
	public static final String[] DOM_WATCHED_VAL =
	{
		"$S","$L","$B","$R","$E","$W",
		"$O","$M","RequiredAttendees",
		"INetRequiredNames","AltRequiredNames",
		"StorageRequiredNames","OptionalAttendees",
		"INetOptionalNames","AltOptionalNames",
		"StorageOptionalNames","ApptUNIDURL",
		"STUnyteConferenceURL", "STUnyteConferenceID",
		"SametimeType", "WhiteBoardContent", "STRoomName"
	};

	/**
	 * DOM_CSWSL_INIT parallels DOM_WATCHED_VAL entry for entry: both hold 22 strings in the same
	 * order, and each entry here is the matching watched name with ":1" appended, for example "$S"
	 * becomes "$S:1". Adding or removing a watched name means changing both arrays at the same
	 * index. Both arrays are final only as references, so their elements can still be assigned,
	 * and every reader shares the one instance.
	 */
	public static final String[] DOM_CSWSL_INIT =
	{
		"$S:1","$L:1","$B:1","$R:1","$E:1","$W:1",
		"$O:1","$M:1","RequiredAttendees:1",
		"INetRequiredNames:1","AltRequiredNames:1",
		"StorageRequiredNames:1","OptionalAttendees:1",
		"INetOptionalNames:1","AltOptionalNames:1",
		"StorageOptionalNames:1","ApptUNIDURL:1",
		"STUnyteConferenceURL:1", "STUnyteConferenceID:1",
		"SametimeType:1", "WhiteBoardContent:1", "STRoomName:1"
    };
	
	/**
	 * Parsed with Integer.parseInt, these give 99, 0, 1, 2 and 3. As Strings they must be compared
	 * with equals, since "99".compareTo("3") is positive only by character order, not numeric
	 * order.
	 */
	public static final String DOM_IMPORTANCE = "Importance";
	public static final String DOM_IMPORTANCE_NONE = "99";
	public static final String DOM_IMPORTANCE_UNDEFINED = "0";
	public static final String DOM_IMPORTANCE_HIGH = "1";
	public static final String DOM_IMPORTANCE_NORMAL = "2";
	public static final String DOM_IMPORTANCE_LOW = "3";

	/**
	 * "N" and "L" also occur as notice type codes (confirm and delegate). These priority letters
	 * only have their meaning when read from the DeliveryPriority item.
	 */
	public static final String DOM_DELIVERYPRIORITY = "DeliveryPriority";
	public static final String DOM_DELIVERYPRIORITY_HIGH = "H";
	public static final String DOM_DELIVERYPRIORITY_NORMAL = "N";
	public static final String DOM_DELIVERYPRIORITY_LOW = "L";
	
	public static final String DOM_$ECPALLOWEDITEMS = "$ECPAllowedItems";
	public static final String DOM_$ECPAUTOPROCESSITEMS = "$ECPAutoProcessItems";
	
	/**
	 * The sender tag letters R, C and P also occur as notice type codes, so the letter alone does
	 * not tell which kind of value it is.
	 */
	public static final String DOM_SENDERTAG_PRIVATE = "R";
	public static final String DOM_SENDERTAG_CONFIDENTIAL = "C";
	public static final String DOM_SENDERTAG_PERSONAL = "P";
	
	/**
	 * STATUS_TENTATIVE holds the same text as DOM_ILNT_TENTATIVE, "TENTATIVE". These status
	 * Strings are separate from the int STATUS_* codes below, which share the prefix.
	 */
	public static final String STATUS_TENTATIVE = "TENTATIVE";
	public static final String STATUS_FREE = "FREE";
	
	/**
	 * The int statuses run consecutively from 3 to 8, and each value is distinct. The trailing
	 * comments record the role each one applies to.
	 */
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_REMOVED = 4;
	public static final int STATUS_DECLINED = 5;			// as invitee
	public static final int STATUS_CANCEL_PROCESSED = 6;	// as organizer
	public static final int STATUS_DELEGATED = 7;			// as delegator
	public static final int STATUS_INITIAL_CANCEL_PROCESSED = 8;
	
	public static final int NOERROR = 0;
	/**
	 * Each is a single bit: 0x8000 is 32768 and 0x4000 is 16384. Combined with |, they give
	 * 0xC000, and each is tested with &. STS_REMOTE has the same value as DBOPEN_FOR_PERSON, which
	 * belongs to a different flag set.
	 */
	public static final int STS_DISPLAYED = 0x8000;
	public static final int STS_REMOTE = 0x4000;
	
	/**
	 * From here to ERR_RESOLVING_REF_NOTE, the codes are declared in ascending numeric order, from
	 * 0x103 (259) up to 0x3849 (14409). A new code can be placed where its value fits to keep the
	 * block sorted.
	 */
	public static final int OS_SIGNAL_OUT_OF_MEMORY = 6;
    public static final int ERR_NOEXIST = 0x103;
    public static final int ERR_CANCEL = 0x19D;
	public static final int ERR_NOT_LOCAL = 0x220;
	/**
	 * The leading zero in 0x0222 does not change the value, 546.
	 */
	public static final int ERR_ITEM_NOT_FOUND = 0x0222;
	public static final int ERR_NOTE_DELETED = 0x225;
	public static final int ERR_ENCODING = 0x23A;
	public static final int ERR_NOACCESS = 0x246;
	public static final int ERR_COMPACT_MODE = 0x2A6;
	public static final int ERR_NSFOPENEXCLUSIVE = 0x2CC;
	public static final int ERR_OVERDISKQUOTA = 0x2FE;
	public static final int ERR_NIF_TOO_MANY_NAMES = 0x331;
	public static final int ERR_NAMELOOKUP_TOO_BIG = 0x355;
	public static final int ERR_NEEDS_FIXUP = 0x3B6;
	public static final int ERR_FIXUP_IN_PROGRESS = 0x3B7;
	public static final int ERR_ENTRY_NOT_FOUND = 0x404;
	public static final int ERR_MISC_UNEXPECTED_ERROR = 0x4AC;
	public static final int ERR_INVALID_PARAMETER = 0x070D;
	public static final int ERR_NOT_IMPLEMENTED = 0x0805;
	public static final int ERR_SERVER_NOT_RESPONDING = 0x807;
	public static final int ERR_SERVER_BUSY = 0x9DE;
	public static final int ERR_DATABASE_UNAVAILABLE = 0x9EF;
	public static final int ERR_SERVER_RESTRICTED = 0x9FC;
	/**
	 * Hex digits are case-insensitive in Java, so 0xa02 is 2562, the same as 0xA02.
	 */
	public static final int ERR_SESSION_CLOSED = 0xa02;
	public static final int ERR_SHUTDOWN_IN_PROGRESS = 0xFA5;
	public static final int LSIDE_ERR_RUN_PARAMETERS_INVALID = 0x1288;
	public static final int ERR_NOBUCKETSKIMMING = 0x138C;
	public static final int ERR_BSAFE_NOSUCH_PRVKEY = 0x171C;
	public static final int ERR_FAILED_TRUSTED_SERVER = 0x17EB;
	public static final int ERR_SECURE_NOKEYFILE = 0x1902;
	public static final int ERR_SECURE_BADPASSWORD = 0x1908;
	public static final int ERR_RESOLVING_REF_NOTE = 0x3849;
	
	public static final int ERR_HTMLAPI_NOT_SUPPORTED = 0x3A5A;
	/**
	 * This value equals ERR_HTMLAPI_NOT_SUPPORTED with bit 0x8000 also set: 0x3A5A is 14938, and
	 * 14938 + 32768 = 47706, which is 0xBA5A.
	 */
	public static final int ERR_HTMLAPI_NOT_SUPPORTED_CLASS_TEXT = 0xBA5A;
	
	public static final int ERR_MIME_NO_DATA = 0x3AF9;
	/**
	 * A message string kept beside the numeric codes. Nothing here ties it to ERR_SESSION_CLOSED,
	 * so any pairing between the two is kept by hand.
	 */
	public static final String ERR_SESSION_CLOSED_TEXT = "Remote system no longer responding";
	
	/**
	 * Each of the eight codes is a distinct single bit within the low byte, so they combine with
	 * |. For example, BAD_CERT | CERT_EXPIRED gives 0x0081, which is 129.
	 */
	public static final int SMIME_RECIPIENT_BAD_CERT = 0x0001;
	public static final int SMIME_RECIPIENT_CERT_CHAIN = 0x0002;
	public static final int SMIME_RECIPIENT_ILLEGAL = 0x0004;
	public static final int SMIME_RECIPIENT_ADD_FAILURE = 0x0008;
	public static final int SMIME_RECIPIENT_BAD_EMAIL = 0x0010;
	public static final int SMIME_RECIPIENT_CERT_REVOKED = 0x0020;
	public static final int SMIME_RECIPIENT_EMAIL_MISMATCH = 0x0040;
	public static final int SMIME_RECIPIENT_CERT_EXPIRED = 0x0080;


	/**
	 * 0x1073 (4211) lies in value between ERR_SHUTDOWN_IN_PROGRESS (4005) and
	 * LSIDE_ERR_RUN_PARAMETERS_INVALID (4744), but it is declared outside the sorted block, so a
	 * scan of that block will not find it.
	 */
	public static final int ERR_ADDRESS_MISMATCH = 0x1073;


	
	public static final String DOM_CONTACT_PHOTO = "ContactPhoto";
	// Field included when a mail message is replied to
	public static final String DOM_RESPONDED_TO = "$RespondedTo";
	/**
	 * Parsed as integers, the three values are 1, 2 and 3, and 3 equals 1 | 2. As stored strings
	 * they are matched whole with equals.
	 */
	public static final String RESPONDED_TO_VALUE_REPLY = "1";
	public static final String RESPONDED_TO_VALUE_FORWARD = "2";
	public static final String RESPONDED_TO_VALUE_REPLYFORWARD = "3";
	// Message Id+In Reply To needed for Threading
	public static final String DOM_MESSAGE_ID = "$MessageID";
	/**
	 * The item name uses underscores, "In_Reply_To", unlike the dollar-prefixed DOM_MESSAGE_ID.
	 */
	public static final String DOM_IN_REPLY_TO = "In_Reply_To";
	
	// name of iNotes profile document
	public static final String INOTES_PROFILE_NAME = "inotesprofile";
	
	// name of MWA profile document to store iNotes $ShimmerID file
	public static final String DWA_ID_FILE_PROFILE_NAME="$ShimmerID";
	
	/**
	 * The profile names are all lower-case literals, while DWA_ID_FILE_PROFILE_NAME above keeps
	 * its dollar sign and mixed case.
	 */
	public static final String NOTES_CALENDAR_PROFILE_NAME = "calendarprofile";
	public static final String USER_PROFILE_NAME = "userprofile";
	// possible parameter to NOTES_CALENDER_PROFILE_NAME
	public static final String CALENDAR_PROFILE_EXCLUDEFROMALL = "ExcludeFromAll";
	
	public static final String TRAVELER_PROFILE_NAME = "travelerprofile";
	public static final String DEVICE_PROFILE_NAME = "devprofile";
	public static final String SECURITY_PROFILE_NAME = "secprofile";
	public static final String OOO_PROFILE_NAME = "outofofficeprofile";
	public static final String INOTES_OOO_PROFILE_NAME = "inotesoutofofficeprofile";
	/**
	 * These setting names carry no dollar prefix, so PREVENT_REPLIES_FROM_INBOX is a different
	 * name from the item DOM_PREVENT_REPLIES, "$PreventReplies".
	 */
	public static final String PREVENT_REPLIES_FROM_INBOX = "PreventRepliesFromInbox";
	public static final String AUTO_PROCESS_CANCELLATIONS = "AutoProcessCancellations";
	// "AllowInvitees" is the field value in Notes App Profile. 
	public static final String ALLOW_INVITEES_TO_ADD_OTHERS = "AllowInvitees";
	
	public static final String SEND_UPDATE_ON_INVITEE_CHANGE = "SendUpdateOnInviteeChange";
	
	public static final String PROFILE_FIRST_SYNC_ANCHOR_MAIL = "FirstSyncAnchorMail";
	public static final String PROFILE_FIRST_SYNC_ANCHOR_CALENDAR = "FirstSyncAnchorCalendar";
	/**
	 * Both "not set" markers are the string "-1", which Long.parseLong turns into -1. Because they
	 * are equal, a value alone does not show which of the two settings it came from.
	 */
	public static final String PROFILE_FIRST_SYNC_ANCHOR_NOT_SET = "-1";
	public static final String PROFILE_DEVICE_SYNC_TIME_LIMIT_NOT_SET = "-1";
	
	/**
	 * The save options are the strings "0", "1" and "2", read from the MailSaveOpt item and
	 * compared with equals.
	 */
	public static final String ITEM_NAME_NOTE_MAILSAVE = "MailSaveOpt";
	public static final String MAILSAVE_VALUE_DONT_SAVE = "0";
	public static final String MAILSAVE_VALUE_SAVE = "1";
	public static final String MAILSAVE_VALUE_PROMPT = "2";
	
	/**
	 * DOM_SERVER_VIEW, "($Servers)", and DOM_SERVERS_VIEW, "Servers", are different view names
	 * that differ in parentheses, dollar sign and plural, so they are not interchangeable.
	 */
	public static final String DOM_SERVER_VIEW = "($Servers)";
	public static final String DOM_SERVERS_VIEW = "Servers";
	public static final String DOM_USERS_VIEW = "($Users)";
	public static final String DOM_NET_ADDRESS = "NetAddresses";
	public static final String DOM_MAIL_SERVER = "MailServer";
	public static final String DOM_SMTP_FULL_HOST_DOMAIN = "SMTPFullHostDomain";
	// memcache keys
	public static final String MEMCACHE_DB_QUORUM = "dbQuorum";
	
	/*
	 *  Name Lookup API
	 */	
	public static final String DOM_DB_NAME = "$$DBName";
	/**
	 * "MailDomain" is distinct from CURRENT_SERVER_DOMAIN_INI below, whose value is just "Domain".
	 */
	public static final String DOM_MAIL_DOMAIN = "MailDomain";
	public static final int NAME_LOOKUP_UPDATE = 256;//0x 0001 0000 0000 => ordinal 8
	
	/**
	 * The five DSN type codes are the strings "0" to "4", matched with equals against the
	 * SMTPDSNType item's text.
	 */
	public static final String IMSG_SMTP_DSN_TYPE_ITEM = "SMTPDSNType";
	public static final String IMSG_SMTP_DSN_TYPE_FAILED_STR = "0";
	public static final String IMSG_SMTP_DSN_TYPE_DELAYED_STR = "1";
	public static final String IMSG_SMTP_DSN_TYPE_DELIVERED_STR = "2";
	public static final String IMSG_SMTP_DSN_TYPE_RELAYED_STR = "3";
	public static final String IMSG_SMTP_DSN_TYPE_EXPANDED_STR = "4";
	
	/**
	 * These keys are plain names, "ServerName" and "Domain", with no prefix.
	 */
	public static final String CURRENT_SERVER_NAME_INI = "ServerName";
	public static final String CURRENT_SERVER_DOMAIN_INI = "Domain";
	
	//
	// SAAS
	//
	public static final String FIELD_DELIVERYSITE = "DeliverySite";
	/**
	 * Site codes are ints 0, 1 and 2, with 0 named as the invalid value, so a zero result falls
	 * into the invalid case.
	 */
	public static final int ITEM_SAASDELIVERYSITE_INVALID = 0;
	public static final int ITEM_SAASDELIVERYSITE_SITE_1 = 1;
	public static final int ITEM_SAASDELIVERYSITE_SITE_2 = 2;
		
	/**
	 * Unlike VIEW_SAASTRAVELERPOOLS and VIEW_SAASMAILCLUSTERS, this view name has a dollar sign
	 * but no parentheses, and must be passed exactly as written.
	 */
	public static final String VIEW_SAASSERVERSBYROLE = "$ServersByRole";

	/**
	 * The role codes are the strings "2" and "14" and must be compared whole. A startsWith("1")
	 * test would wrongly match "14".
	 */
	public static final String SAAS_SERVER_ROLE_MAILSERVER = "2";
	public static final String SAAS_SERVER_ROLE_TRAVELERHA = "14";
	
	public static final String FIELD_TRAVELERUSERCOUNT = "TravelerUserCount";
	public static final String FIELD_MAIL_HYGIENED = "$MailHygiened";
	
	public static final String VIEW_SAASTRAVELERPOOLS = "($HATravelerPoolConfig)";

	/**
	 * The site-2 item names add a "_SITE2" suffix, while their site-1 counterparts have no suffix
	 * at all.
	 */
	public static final String FIELD_HATRAVELERPOOLNAME = "HATravelerPoolName";
	public static final String FIELD_HATRAVELERF5VIRTUALSERVER = "HATravelerF5VirtualServer";
	public static final String FIELD_HATRAVELERF5VIRTUALSERVER_SITE2 = "HATravelerF5VirtualServer_SITE2";
	public static final String FIELD_HATRAVELERPOOLSTATE = "HATravelerPoolState";

	/**
	 * The value is just "ClusterName", shorter than the constant name suggests, so a search for
	 * the full constant name in stored data finds nothing.
	 */
	public static final String FIELD_TRAVELERMAILCLUSTERNAME = "ClusterName";
	public static final String FIELD_MAILCLUSTERF5VIRTUALSERVER = "MailClusterF5VirtualServer";
	public static final String FIELD_MAILCLUSTERF5VIRTUALSERVER_SITE2 = "MailClusterF5VirtualServer_SITE2";
	public static final String FIELD_MAILCLUSTERTRAVELERSERVICEREADY = "TravelerServiceReady";
	public static final String FIELD_CLUSTERSERVERCOUNT = "ClusterServerCount";
	
	public static final String VIEW_SAASMAILCLUSTERS = "($MailClusterConfigs)";

	/**
	 * The site-specific URL items end in "_Site_1" and "_Site_2", mixed case with underscores,
	 * unlike the "_SITE2" suffix used on the F5 items above.
	 */
	public static final String FIELD_MAILCLUSTER_DB_URL_SITE1 = "ClusterDB2PoolUrl_Site_1";
	public static final String FIELD_MAILCLUSTER_DB_URL_SITE2 = "ClusterDB2PoolUrl_Site_2";
	public static final String FIELD_MAILCLUSTER_DB_USER = "ClusterDB2PoolUser";
	public static final String FIELD_MAILCLUSTER_DB_PW = "ClusterDB2PoolPassword";
	
	/**
	 * The four server items differ only in their final digit, 1 to 4.
	 */
	public static final String FIELD_MAILCLUSTER_DB_URL_SERVER1 = "ClusterDB2Server1";
	public static final String FIELD_MAILCLUSTER_DB_URL_SERVER2 = "ClusterDB2Server2";
	public static final String FIELD_MAILCLUSTER_DB_URL_SERVER3 = "ClusterDB2Server3";
	public static final String FIELD_MAILCLUSTER_DB_URL_SERVER4 = "ClusterDB2Server4";
	
	public static final String FIELD_MAILCLUSTER_SITE1_USE_DB_SERVER = "UseDBServerSite1Traveler";
	public static final String FIELD_MAILCLUSTER_SITE2_USE_DB_SERVER = "UseDBServerSite2Traveler";
	/**
	 * Declared short, so each can be assigned to a short without a cast because it is a constant
	 * in range. Comparing one against an int widens it. The values run 0 to 4, with 0 to 2 under
	 * site-1 names and 3 to 4 under site-2 names.
	 */
	public static final short ITEM_SITE1_USE_DB_SERVER_0 = 0;
	public static final short ITEM_SITE1_USE_DB_SERVER_1 = 1;
	public static final short ITEM_SITE1_USE_DB_SERVER_2 = 2;
	public static final short ITEM_SITE2_USE_DB_SERVER_3 = 3;
	public static final short ITEM_SITE2_USE_DB_SERVER_4 = 4;
	
	/**
	 * The prefix ends in "//" and the suffix begins with ":" plus a port and a path. A host placed
	 * between them completes the URL, for example prefix + host + ":50004/traveler".
	 */
	public static final String SAAS_DB2_URL_PREFIX = "jdbc:db2://";
	public static final String SAAS_DB2_URL_POSTFIX = ":50004/traveler";

	/**
	 * The view name is the literal "$SaaSCustomerIDType", unrelated in spelling to the constant
	 * name.
	 */
	public static final String VIEW_TRAVELER_COMMON_CONFIG ="$SaaSCustomerIDType";
	public static final String FORM_TRAVELER_COMMON_CONFIG = "TravelerGlobalSettings";
	
	/**
	 * These are whole values, not single bits: 3 is 0b11 and 7 is 0b111. CS_STATUS_PENCILIN (7) &
	 * CS_STATUS_COMPLETE (3) gives 3, so testing with & would confuse them; compare with ==
	 * instead.
	 */
	public static final int CS_STATUS_UNKNOWN = 0x00000000;
    public static final int CS_STATUS_COMPLETE = 0x00000003;
    public static final int CS_STATUS_ACCEPT = 0x00000006;
    public static final int CS_STATUS_PENCILIN = 0x00000007;
    public static final int CS_STATUS_DECLINE = 0x00000009;
    public static final int CS_STATUS_COUNTER = 0x0000000C;
    public static final int CS_STATUS_DELEGATE = 0x0000000F;
    public static final int CS_STATUS_WAITING = 0x00000012;
    public static final int CS_STATUS_REMOVED = 0x00000018;	
    
    /**
     * The tracking item name keeps its dollar sign. The phrases below are plain text values with
     * spaces.
     */
    public static final String TRACKING_FIELD = "$NTTrack";
    public static final String ID_ACCEPT_TRACKING = "Accept instanceId action";
    public static final String ID_TENTATIVE_TRACKING = "Tentative instanceId action";
    public static final String ID_DECLINE_TRACKING = "Decline instanceId action";
    public static final String ACCEPT_INSTANCE_TRACKING = "Accept instance notice";
    public static final String TENTATIVE_INSTANCE_TRACKING = "Tentative instance notice";
    public static final String DECLINE_INSTANCE_TRACKING = "Decline instance notice";
    public static final String ALL_AS_REPLY_IGNORED_TRACKING = "Reply all action ignored";
    public static final String DECLINE_ALL_TRACKING = "Decline all notice";
    public static final String TENTATIVE_ALL_TRACKING = "Tentative all notice";
    public static final String ACCEPT_ALL_TRACKING = "Accept all notice";
    public static final String CREATE_FROM_DEVICE = "Create event";
    public static final String UPDATE_FROM_DEVICE = "Update event";
    public static final String DELETE_FROM_DEVICE = "Delete event";
    public static final String DECLINE_INSTANCE_FROM_DEVICE = "Decline instance";
    public static final String ATTENDEE_UPDATE_FROM_DEVICE = "Attendee event update";
    public static final String ADDED_ATTENDEE_NOTICE = "Attendee added";
    public static final String MULTI_RESCHEDULE_NOTICE = "Multi-reschedule";
    public static final String RECURRENCEID_RESCHEDULE = "RecurrenceID reschedule";
    public static final String REMOVE_ATTENDEE = "Attendee removed";
    public static final String INVITATION_NOTICE = "Invitation";
    public static final String CANCEL_NOTICE = "Cancel";
    /**
     * "Update" is a prefix of "Update event" and "Update(default)", so only a whole-string equals
     * check tells UPDATE_NOTICE apart from UPDATE_FROM_DEVICE and DEFAULT_UPDATE_NOTICE.
     */
    public static final String UPDATE_NOTICE = "Update";
    public static final String RESCHEDULE_NOTICE = "Reschedule";
    public static final String REFRESH_NOTICE = "Refresh update";
    public static final String DEFAULT_UPDATE_NOTICE = "Update(default)";
    
	/**
	 * Two of these values end in a trailing space after the semicolon in source, but that space
	 * lies outside the quotes, so each item name is exactly the quoted text.
	 */
	public static final String DOM_ILNTACTION = "ILNT_Action"; 
	public static final String DOM_ILNTADDEDATT = "ILNT_AddedAtt"; 
	public static final String DOM_ILNTDELETEDATT = "ILNT_DeletedAtt"; 
	public static final String DOM_DEVICECANCELALL = "ILNT_CancelAll";
	/**
	 * The action values are upper-case words with no separators. INITIALCANCEL contains CANCEL, so
	 * a contains or endsWith test for "CANCEL" matches both.
	 */
	public static final String DOM_ILNT_ACCEPT = "ACCEPT";
	public static final String DOM_ILNT_TENTATIVE = "TENTATIVE";
	public static final String DOM_ILNT_CANCEL = "CANCEL";
	public static final String DOM_ILNT_INITIAL_CANCEL = "INITIALCANCEL";
	public static final String DOM_ILNT_ADDTOCALENDAR = "ADDTOCALENDAR";
	public static final String DOM_ILNT_DECLINE = "DECLINE";
	public static final String DOM_ILNT_ERROR = "ERROR";
	
	public static final String DOM_NOTICE_NOTES_ACTIONTAKEN = "RespActTaken";
	
	/**
	 * The nine location parts share the prefix "NT_Loc_". DOM_NT_LOCATION, "NT_Location", does
	 * not, so startsWith("NT_Loc_") selects the parts only, while startsWith("NT_Loc") also
	 * catches the location item itself.
	 */
	public static final String DOM_NT_LOCATION = "NT_Location";
	public static final String DOM_NT_LOC_ANNOTATION = "NT_Loc_Annotation";
	public static final String DOM_NT_LOC_CITY = "NT_Loc_City";
	public static final String DOM_NT_LOC_COUNTRY = "NT_Loc_Country";
	public static final String DOM_NT_LOC_DISPLAYNAME = "NT_Loc_DisplayName";
	public static final String DOM_NT_LOC_LATITUDE = "NT_Loc_Latitude";
	public static final String DOM_NT_LOC_LONGITUDE = "NT_Loc_Longitude";
	public static final String DOM_NT_LOC_POSTALCODE = "NT_Loc_PostalCode";
	public static final String DOM_NT_LOC_STATE = "NT_Loc_State";
	public static final String DOM_NT_LOC_STREET = "NT_Loc_Street";
	
	/**
	 * DATABASE DIRECTORY CONSTANTS
	 */

	// name of the view containing databases
	public final static String DOMINO_CLDBDIR_VIEW_DB_BY_FILENAME = "Databases by Filename";
	
	// fields we care about...
	public final static String DOMINO_CLDBDIR_CLUSTER_REPLICATE = "ClusterReplicate";
	/**
	 * These directory field names are plain mixed-case words with no dollar prefix.
	 */
	public final static String DOMINO_CLDBDIR_DB_OUTOFSERVICE = "DatabaseOutOfService";
	public final static String DOMINO_CLDBDIR_MARKED_FOR_DELETE = "MarkedForDelete";
	public final static String DOMINO_CLDBDIR_PATHNAME = "Pathname";
	public final static String DOMINO_CLDBDIR_REPLICA_ID = "ReplicaID";
	public final static String DOMINO_CLDBDIR_SERVER = "Server";
	public final static String DOMINO_CLDBDIR_TITLE = "Title";

	/**
	 * 0x4000 is 16384, the same bit as STS_REMOTE. Values from the two flag sets must not be mixed
	 * in one mask.
	 */
	public final static int DBOPEN_FOR_PERSON = 0x4000;
	
	/**
	 * This is bit 0x01 of a separate second option word, as its DBOPEN2 prefix shows. It is not a
	 * bit of the DBOPEN_ flags.
	 */
	public final static int DBOPEN2_FIXUP_VERIFY_ONLY = 0x01;
	
	/**
	 * As a Java int, 0x80000000 is negative, -2147483648, with only the sign bit set. It works
	 * with | and &, but widening it to long sign-extends it to 0xFFFFFFFF80000000 unless it is
	 * masked with 0xFFFFFFFFL.
	 */
	public final static int DBOPEN_FOR_RESTART = 0x80000000;

	/**
	 * The two type codes are the strings "0" and "1", compared with equals. They share their text
	 * with DOM_ZERO and DOM_ONE.
	 */
	public static final String TYPE_SEND_NOTICE = "0"; 	
	
	public static final String TYPE_SYNC_EVENT = "1";
	
	// the name of the mailbox
	public static final String MAIL_BOX = "mail.box";
	
	/**
	 * An int compile-time constant, so every class that compares a length against it keeps the
	 * inlined value 32 until that class is recompiled.
	 */
	public static final int UNID_LENGTH = 32;
}
