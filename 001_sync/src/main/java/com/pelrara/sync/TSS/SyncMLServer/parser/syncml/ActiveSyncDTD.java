/*
 * Defines the WBXML vocabulary of Exchange ActiveSync. Each of the 26 nested code-page classes
 * holds a page number, a namespace string and one byte token per element name, starting at 0x05.
 * When the class loads, one instance of each page goes into CODE_PAGES, whose array position is
 * the page number. The pages are also put into a map keyed by namespace URI. dtdInfo then reads
 * each page's ELEMENT_ fields by reflection to build the rows of the XML.DTD. Last, WBXMLAS is
 * built as the codec that finds pages either by number or by an element's namespace. These static
 * fields must stay in their textual order, because each initializer reads the fields above it.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.WBXMLCodePage;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTD and WBXML code pages of Exchange ActiveSync messages. The code pages are those of the
 * published ActiveSync WBXML algorithm, one per namespace; each namespace URN is the page name
 * followed by a colon ("AirSync:", "FolderHierarchy:", ...), as the documents are built.
 */
public class ActiveSyncDTD {

	/**
	 * ActiveSync documents carry the "unknown" WBXML public identifier.
	 */
	public static final int PUBLICID = 0x01;
	/**
	 * The formal public identifier that publicIdentifier() returns along with PUBLICID. It is a
	 * plain constant, and nothing in this class parses or checks it.
	 */
	public static final String FPI = "-//AIRSYNC//DTD AirSync//EN";

	/**
	 * Code page 0: AirSync.
	 */
	public static final class CP_AirSync extends WBXMLCodePage {
		/**
		 * The page number. getCodePage(byte) finds a page by its position in CODE_PAGES and never
		 * reads this constant. So this class must stay at index 0 of that array; if entries were
		 * reordered without changing these numbers, number 0 would resolve to a different
		 * vocabulary.
		 */
		public static final byte CODEPAGE = 0;
		/**
		 * The namespace string of the page: the page name followed by a colon, the form the class
		 * comment gives. The URN map and dtdInfo do not read this field; they read the namespace
		 * through getNamespaceURI().
		 */
		public static final String NAMESPACE_URN = "AirSync:";

		/**
		 * Tokens start at 0x05 because WBXML reserves 0x00 to 0x04 as global tokens (SWITCH_PAGE,
		 * END, ENTITY, STR_I, LITERAL). In a WBXML tag byte, bit 0x40 marks content and bit 0x80
		 * marks attributes, so an element token must stay at or below 0x3F. For example, a Sync
		 * tag with content is the byte 0x05 | 0x40 = 0x45.
		 */
		public static final byte ELEMENT_Sync              = (byte)0x05;
		public static final byte ELEMENT_Responses         = (byte)0x06;
		public static final byte ELEMENT_Add               = (byte)0x07;
		public static final byte ELEMENT_Change            = (byte)0x08;
		public static final byte ELEMENT_Delete            = (byte)0x09;
		public static final byte ELEMENT_Fetch             = (byte)0x0A;
		public static final byte ELEMENT_SyncKey           = (byte)0x0B;
		public static final byte ELEMENT_ClientId          = (byte)0x0C;
		public static final byte ELEMENT_ServerId          = (byte)0x0D;
		public static final byte ELEMENT_Status            = (byte)0x0E;
		public static final byte ELEMENT_Collection        = (byte)0x0F;
		public static final byte ELEMENT_Class             = (byte)0x10;
		public static final byte ELEMENT_Version           = (byte)0x11;
		public static final byte ELEMENT_CollectionId      = (byte)0x12;
		public static final byte ELEMENT_GetChanges        = (byte)0x13;
		public static final byte ELEMENT_MoreAvailable     = (byte)0x14;
		public static final byte ELEMENT_WindowSize        = (byte)0x15;
		public static final byte ELEMENT_Commands          = (byte)0x16;
		public static final byte ELEMENT_Options           = (byte)0x17;
		public static final byte ELEMENT_FilterType        = (byte)0x18;
		public static final byte ELEMENT_Truncation        = (byte)0x19;
		public static final byte ELEMENT_RTFTruncation     = (byte)0x1A;
		public static final byte ELEMENT_Conflict          = (byte)0x1B;
		public static final byte ELEMENT_Collections       = (byte)0x1C;
		public static final byte ELEMENT_ApplicationData   = (byte)0x1D;
		public static final byte ELEMENT_DeletesAsMoves    = (byte)0x1E;
		public static final byte ELEMENT_NotifyGUID        = (byte)0x1F;
		public static final byte ELEMENT_Supported         = (byte)0x20;
		public static final byte ELEMENT_SoftDelete        = (byte)0x21;
		public static final byte ELEMENT_MIMESupport       = (byte)0x22;
		public static final byte ELEMENT_MIMETruncation    = (byte)0x23;
		public static final byte ELEMENT_Wait              = (byte)0x24;
		public static final byte ELEMENT_Limit             = (byte)0x25;
		public static final byte ELEMENT_Partial           = (byte)0x26;
		public static final byte ELEMENT_ConversationMode  = (byte)0x27;
		public static final byte ELEMENT_MaxItems          = (byte)0x28;
		/**
		 * HeartbeatInterval ends the page. AirSync runs from 0x05 to 0x29 without gaps, which
		 * makes 37 elements. Sync, at 0x05, is the lowest token of page 0, so it becomes the first
		 * row that dtdInfo builds.
		 */
		public static final byte ELEMENT_HeartbeatInterval = (byte)0x29;

		/**
		 * Package-private, and called only by the CODE_PAGES initializer, so each page exists
		 * once. Any exception from the inherited init() is wrapped unchecked. Since this runs
		 * during ActiveSyncDTD's static initialization, such a failure shows up as
		 * ExceptionInInitializerError on first use of the class, and each later use gets
		 * NoClassDefFoundError.
		 */
		CP_AirSync() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 1: Contacts.
	 */
	public static final class CP_Contacts extends WBXMLCodePage {
		/**
		 * Page 1, so it must stay the second entry of CODE_PAGES for the number lookup to find it.
		 */
		public static final byte CODEPAGE = 1;
		public static final String NAMESPACE_URN = "Contacts:";

		/**
		 * Contacts runs from 0x05 to 0x3E without gaps. Body, BodySize, BodyTruncated, Categories
		 * and Category also occur in Email, Calendar or Tasks with other tokens. A token alone
		 * therefore means nothing until the current page is known.
		 */
		public static final byte ELEMENT_Anniversary           = (byte)0x05;
		public static final byte ELEMENT_AssistantName         = (byte)0x06;
		/**
		 * The DTD element name is the field name minus its eight-character ELEMENT_ prefix,
		 * spelled exactly as here, so this row is named AssistnamePhoneNumber. Renaming the field
		 * renames the element that the DTD knows.
		 */
		public static final byte ELEMENT_AssistnamePhoneNumber = (byte)0x07;
		public static final byte ELEMENT_Birthday              = (byte)0x08;
		public static final byte ELEMENT_Body                  = (byte)0x09;
		public static final byte ELEMENT_BodySize              = (byte)0x0A;
		public static final byte ELEMENT_BodyTruncated         = (byte)0x0B;
		public static final byte ELEMENT_Business2PhoneNumber  = (byte)0x0C;
		public static final byte ELEMENT_BusinessCity          = (byte)0x0D;
		public static final byte ELEMENT_BusinessCountry       = (byte)0x0E;
		public static final byte ELEMENT_BusinessPostalCode    = (byte)0x0F;
		public static final byte ELEMENT_BusinessState         = (byte)0x10;
		public static final byte ELEMENT_BusinessStreet        = (byte)0x11;
		public static final byte ELEMENT_BusinessFaxNumber     = (byte)0x12;
		public static final byte ELEMENT_BusinessPhoneNumber   = (byte)0x13;
		public static final byte ELEMENT_CarPhoneNumber        = (byte)0x14;
		public static final byte ELEMENT_Categories            = (byte)0x15;
		public static final byte ELEMENT_Category              = (byte)0x16;
		public static final byte ELEMENT_Children              = (byte)0x17;
		public static final byte ELEMENT_Child                 = (byte)0x18;
		public static final byte ELEMENT_CompanyName           = (byte)0x19;
		public static final byte ELEMENT_Department            = (byte)0x1A;
		public static final byte ELEMENT_Email1Address         = (byte)0x1B;
		public static final byte ELEMENT_Email2Address         = (byte)0x1C;
		public static final byte ELEMENT_Email3Address         = (byte)0x1D;
		public static final byte ELEMENT_FileAs                = (byte)0x1E;
		public static final byte ELEMENT_FirstName             = (byte)0x1F;
		public static final byte ELEMENT_Home2PhoneNumber      = (byte)0x20;
		public static final byte ELEMENT_HomeCity              = (byte)0x21;
		public static final byte ELEMENT_HomeCountry           = (byte)0x22;
		public static final byte ELEMENT_HomePostalCode        = (byte)0x23;
		public static final byte ELEMENT_HomeState             = (byte)0x24;
		public static final byte ELEMENT_HomeStreet            = (byte)0x25;
		public static final byte ELEMENT_HomeFaxNumber         = (byte)0x26;
		public static final byte ELEMENT_HomePhoneNumber       = (byte)0x27;
		public static final byte ELEMENT_JobTitle              = (byte)0x28;
		public static final byte ELEMENT_LastName              = (byte)0x29;
		public static final byte ELEMENT_MiddleName            = (byte)0x2A;
		public static final byte ELEMENT_MobilePhoneNumber     = (byte)0x2B;
		public static final byte ELEMENT_OfficeLocation        = (byte)0x2C;
		public static final byte ELEMENT_OtherCity             = (byte)0x2D;
		public static final byte ELEMENT_OtherCountry          = (byte)0x2E;
		public static final byte ELEMENT_OtherPostalCode       = (byte)0x2F;
		public static final byte ELEMENT_OtherState            = (byte)0x30;
		public static final byte ELEMENT_OtherStreet           = (byte)0x31;
		public static final byte ELEMENT_PagerNumber           = (byte)0x32;
		public static final byte ELEMENT_RadioPhoneNumber      = (byte)0x33;
		public static final byte ELEMENT_Spouse                = (byte)0x34;
		public static final byte ELEMENT_Suffix                = (byte)0x35;
		public static final byte ELEMENT_Title                 = (byte)0x36;
		public static final byte ELEMENT_WebPage               = (byte)0x37;
		public static final byte ELEMENT_YomiCompanyName       = (byte)0x38;
		public static final byte ELEMENT_YomiFirstName         = (byte)0x39;
		public static final byte ELEMENT_YomiLastName          = (byte)0x3A;
		/**
		 * CompressedRTF, Picture, Alias and WeightedRank close the page at 0x3E, one below the
		 * 0x3F ceiling of a tag token.
		 */
		public static final byte ELEMENT_CompressedRTF         = (byte)0x3B;
		public static final byte ELEMENT_Picture               = (byte)0x3C;
		public static final byte ELEMENT_Alias                 = (byte)0x3D;
		public static final byte ELEMENT_WeightedRank          = (byte)0x3E;

		/**
		 * Built the same way as CP_AirSync: a single instance from the CODE_PAGES initializer,
		 * with init() failures rethrown unchecked.
		 */
		CP_Contacts() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 2: Email.
	 */
	public static final class CP_Email extends WBXMLCodePage {
		public static final byte CODEPAGE = 2;
		public static final String NAMESPACE_URN = "Email:";

		/**
		 * Email runs from 0x05 to 0x3F with no gaps. That is the whole range a tag token can hold,
		 * so this page has no free token for another element.
		 */
		public static final byte ELEMENT_Attachment              = (byte)0x05;
		public static final byte ELEMENT_Attachments             = (byte)0x06;
		public static final byte ELEMENT_AttName                 = (byte)0x07;
		public static final byte ELEMENT_AttSize                 = (byte)0x08;
		/**
		 * Used as it is spelled: dtdInfo turns this field into a DTD element named Att0Id.
		 */
		public static final byte ELEMENT_Att0Id                  = (byte)0x09;
		public static final byte ELEMENT_AttMethod               = (byte)0x0A;
		public static final byte ELEMENT_AttRemoved              = (byte)0x0B;
		/**
		 * Body is 0x0C here, but 0x09 in Contacts, 0x0B in Calendar, 0x05 in Tasks and 0x0A in
		 * AirSyncBase. A Body element without a namespace needs DTD.namespace to choose among
		 * these rows before getCodePage can return a page.
		 */
		public static final byte ELEMENT_Body                    = (byte)0x0C;
		public static final byte ELEMENT_BodySize                = (byte)0x0D;
		public static final byte ELEMENT_BodyTruncated           = (byte)0x0E;
		public static final byte ELEMENT_DateReceived            = (byte)0x0F;
		public static final byte ELEMENT_DisplayName             = (byte)0x10;
		public static final byte ELEMENT_DisplayTo               = (byte)0x11;
		public static final byte ELEMENT_Importance              = (byte)0x12;
		public static final byte ELEMENT_MessageClass            = (byte)0x13;
		public static final byte ELEMENT_Subject                 = (byte)0x14;
		public static final byte ELEMENT_Read                    = (byte)0x15;
		public static final byte ELEMENT_To                      = (byte)0x16;
		public static final byte ELEMENT_Cc                      = (byte)0x17;
		public static final byte ELEMENT_From                    = (byte)0x18;
		public static final byte ELEMENT_ReplyTo                 = (byte)0x19;
		public static final byte ELEMENT_AllDayEvent             = (byte)0x1A;
		public static final byte ELEMENT_Categories              = (byte)0x1B;
		public static final byte ELEMENT_Category                = (byte)0x1C;
		public static final byte ELEMENT_DtStamp                 = (byte)0x1D;
		public static final byte ELEMENT_EndTime                 = (byte)0x1E;
		public static final byte ELEMENT_InstanceType            = (byte)0x1F;
		public static final byte ELEMENT_BusyStatus              = (byte)0x20;
		public static final byte ELEMENT_Location                = (byte)0x21;
		public static final byte ELEMENT_MeetingRequest          = (byte)0x22;
		public static final byte ELEMENT_Organizer               = (byte)0x23;
		public static final byte ELEMENT_RecurrenceId            = (byte)0x24;
		public static final byte ELEMENT_Reminder                = (byte)0x25;
		public static final byte ELEMENT_ResponseRequested       = (byte)0x26;
		public static final byte ELEMENT_Recurrences             = (byte)0x27;
		public static final byte ELEMENT_Recurrence              = (byte)0x28;
		public static final byte ELEMENT_Type                    = (byte)0x29;
		public static final byte ELEMENT_Until                   = (byte)0x2A;
		public static final byte ELEMENT_Occurrences             = (byte)0x2B;
		public static final byte ELEMENT_Interval                = (byte)0x2C;
		public static final byte ELEMENT_DayOfWeek               = (byte)0x2D;
		public static final byte ELEMENT_DayOfMonth              = (byte)0x2E;
		public static final byte ELEMENT_WeekOfMonth             = (byte)0x2F;
		public static final byte ELEMENT_MonthOfYear             = (byte)0x30;
		public static final byte ELEMENT_StartTime               = (byte)0x31;
		public static final byte ELEMENT_Sensitivity             = (byte)0x32;
		public static final byte ELEMENT_TimeZone                = (byte)0x33;
		public static final byte ELEMENT_GlobalObjId             = (byte)0x34;
		public static final byte ELEMENT_ThreadTopic             = (byte)0x35;
		public static final byte ELEMENT_MIMEData                = (byte)0x36;
		public static final byte ELEMENT_MIMETruncated           = (byte)0x37;
		public static final byte ELEMENT_MIMESize                = (byte)0x38;
		public static final byte ELEMENT_InternetCPID            = (byte)0x39;
		public static final byte ELEMENT_Flag                    = (byte)0x3A;
		public static final byte ELEMENT_Status                  = (byte)0x3B;
		public static final byte ELEMENT_ContentClass            = (byte)0x3C;
		public static final byte ELEMENT_FlagType                = (byte)0x3D;
		public static final byte ELEMENT_CompleteTime            = (byte)0x3E;
		/**
		 * At 0x3F, DisallowNewTimeProposal holds the highest token a WBXML tag byte can carry.
		 */
		public static final byte ELEMENT_DisallowNewTimeProposal = (byte)0x3F;

		CP_Email() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 3: AirNotify.
	 */
	public static final class CP_AirNotify extends WBXMLCodePage {
		public static final byte CODEPAGE = 3;
		public static final String NAMESPACE_URN = "AirNotify:";

		/**
		 * AirNotify runs from 0x05 to 0x17 without gaps. Its Version, ServerId and Status get DTD
		 * rows of their own in the AirNotify: namespace, apart from the rows of the same names on
		 * other pages.
		 */
		public static final byte ELEMENT_Notify               = (byte)0x05;
		public static final byte ELEMENT_Notification         = (byte)0x06;
		public static final byte ELEMENT_Version              = (byte)0x07;
		public static final byte ELEMENT_LifeTime             = (byte)0x08;
		public static final byte ELEMENT_DeviceInfo           = (byte)0x09;
		public static final byte ELEMENT_Enable               = (byte)0x0A;
		public static final byte ELEMENT_Folder               = (byte)0x0B;
		public static final byte ELEMENT_ServerId             = (byte)0x0C;
		public static final byte ELEMENT_DeviceAddress        = (byte)0x0D;
		public static final byte ELEMENT_ValidCarrierProfiles = (byte)0x0E;
		public static final byte ELEMENT_CarrierProfile       = (byte)0x0F;
		public static final byte ELEMENT_Status               = (byte)0x10;
		public static final byte ELEMENT_Responses            = (byte)0x11;
		public static final byte ELEMENT_Devices              = (byte)0x12;
		public static final byte ELEMENT_Device               = (byte)0x13;
		public static final byte ELEMENT_Id                   = (byte)0x14;
		public static final byte ELEMENT_Expiry               = (byte)0x15;
		public static final byte ELEMENT_NotifyGUID           = (byte)0x16;
		public static final byte ELEMENT_DeviceFriendlyName   = (byte)0x17;

		CP_AirNotify() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 4: Calendar.
	 */
	public static final class CP_Calendar extends WBXMLCodePage {
		public static final byte CODEPAGE = 4;
		public static final String NAMESPACE_URN = "Calendar:";

		/**
		 * Calendar runs from 0x05 to 0x2A without gaps. No field holds 0x2B to 0x32, and numbering
		 * resumes at 0x33, so dtdInfo builds no row for those eight tokens.
		 */
		public static final byte ELEMENT_TimeZone                  = (byte)0x05;
		public static final byte ELEMENT_AllDayEvent               = (byte)0x06;
		public static final byte ELEMENT_Attendees                 = (byte)0x07;
		public static final byte ELEMENT_Attendee                  = (byte)0x08;
		public static final byte ELEMENT_Email                     = (byte)0x09;
		public static final byte ELEMENT_Name                      = (byte)0x0A;
		public static final byte ELEMENT_Body                      = (byte)0x0B;
		public static final byte ELEMENT_BodyTruncated             = (byte)0x0C;
		public static final byte ELEMENT_BusyStatus                = (byte)0x0D;
		public static final byte ELEMENT_Categories                = (byte)0x0E;
		public static final byte ELEMENT_Category                  = (byte)0x0F;
		public static final byte ELEMENT_CompressedRTF             = (byte)0x10;
		public static final byte ELEMENT_DtStamp                   = (byte)0x11;
		public static final byte ELEMENT_EndTime                   = (byte)0x12;
		public static final byte ELEMENT_Exception                 = (byte)0x13;
		public static final byte ELEMENT_Exceptions                = (byte)0x14;
		public static final byte ELEMENT_Deleted                   = (byte)0x15;
		public static final byte ELEMENT_ExceptionStartTime        = (byte)0x16;
		public static final byte ELEMENT_Location                  = (byte)0x17;
		public static final byte ELEMENT_MeetingStatus             = (byte)0x18;
		public static final byte ELEMENT_OrganizerEmail            = (byte)0x19;
		public static final byte ELEMENT_OrganizerName             = (byte)0x1A;
		public static final byte ELEMENT_Recurrence                = (byte)0x1B;
		public static final byte ELEMENT_Type                      = (byte)0x1C;
		public static final byte ELEMENT_Until                     = (byte)0x1D;
		public static final byte ELEMENT_Occurrences               = (byte)0x1E;
		public static final byte ELEMENT_Interval                  = (byte)0x1F;
		public static final byte ELEMENT_DayOfWeek                 = (byte)0x20;
		public static final byte ELEMENT_DayOfMonth                = (byte)0x21;
		public static final byte ELEMENT_WeekOfMonth               = (byte)0x22;
		public static final byte ELEMENT_MonthOfYear               = (byte)0x23;
		public static final byte ELEMENT_Reminder                  = (byte)0x24;
		public static final byte ELEMENT_Sensitivity               = (byte)0x25;
		public static final byte ELEMENT_Subject                   = (byte)0x26;
		public static final byte ELEMENT_StartTime                 = (byte)0x27;
		public static final byte ELEMENT_UID                       = (byte)0x28;
		public static final byte ELEMENT_AttendeeStatus            = (byte)0x29;
		public static final byte ELEMENT_AttendeeType              = (byte)0x2A;
		/**
		 * The first Calendar token after the gap. Because dtdInfo sorts by token, its row comes
		 * straight after AttendeeType (0x2A).
		 */
		public static final byte ELEMENT_DisallowNewTimeProposal   = (byte)0x33;
		public static final byte ELEMENT_ResponseRequested         = (byte)0x34;
		public static final byte ELEMENT_AppointmentReplyTime      = (byte)0x35;
		public static final byte ELEMENT_ResponseType              = (byte)0x36;
		public static final byte ELEMENT_CalendarType              = (byte)0x37;
		public static final byte ELEMENT_IsLeapMonth               = (byte)0x38;
		public static final byte ELEMENT_FirstDayOfWeek            = (byte)0x39;
		public static final byte ELEMENT_OnlineMeetingConfLink     = (byte)0x3A;
		public static final byte ELEMENT_OnlineMeetingExternalLink = (byte)0x3B;
		public static final byte ELEMENT_ClientUid                 = (byte)0x3C;

		CP_Calendar() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 5: Move.
	 */
	public static final class CP_Move extends WBXMLCodePage {
		public static final byte CODEPAGE = 5;
		public static final String NAMESPACE_URN = "Move:";

		/**
		 * Move runs from 0x05 to 0x0C. Status is 0x0B here and 0x0E in AirSync, so the same name
		 * maps to a different byte on each page.
		 */
		public static final byte ELEMENT_MoveItems = (byte)0x05;
		public static final byte ELEMENT_Move      = (byte)0x06;
		public static final byte ELEMENT_SrcMsgId  = (byte)0x07;
		public static final byte ELEMENT_SrcFldId  = (byte)0x08;
		public static final byte ELEMENT_DstFldId  = (byte)0x09;
		public static final byte ELEMENT_Response  = (byte)0x0A;
		public static final byte ELEMENT_Status    = (byte)0x0B;
		public static final byte ELEMENT_DstMsgId  = (byte)0x0C;

		CP_Move() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 6: GetItemEstimate.
	 */
	public static final class CP_GetItemEstimate extends WBXMLCodePage {
		public static final byte CODEPAGE = 6;
		public static final String NAMESPACE_URN = "GetItemEstimate:";

		/**
		 * GetItemEstimate runs from 0x05 to 0x0E without gaps. Its first element has the same name
		 * as the page.
		 */
		public static final byte ELEMENT_GetItemEstimate = (byte)0x05;
		public static final byte ELEMENT_Version         = (byte)0x06;
		public static final byte ELEMENT_Collections     = (byte)0x07;
		public static final byte ELEMENT_Collection      = (byte)0x08;
		public static final byte ELEMENT_Class           = (byte)0x09;
		public static final byte ELEMENT_CollectionId    = (byte)0x0A;
		public static final byte ELEMENT_DateTime        = (byte)0x0B;
		public static final byte ELEMENT_Estimate        = (byte)0x0C;
		public static final byte ELEMENT_Response        = (byte)0x0D;
		public static final byte ELEMENT_Status          = (byte)0x0E;

		CP_GetItemEstimate() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 7: FolderHierarchy.
	 */
	public static final class CP_FolderHierarchy extends WBXMLCodePage {
		public static final byte CODEPAGE = 7;
		public static final String NAMESPACE_URN = "FolderHierarchy:";

		/**
		 * FolderHierarchy runs from 0x05 to 0x18. Its Add and Delete are 0x0F and 0x10, while
		 * AirSync's are 0x07 and 0x09: another case where the namespace decides the token.
		 */
		public static final byte ELEMENT_Folders      = (byte)0x05;
		public static final byte ELEMENT_Folder       = (byte)0x06;
		public static final byte ELEMENT_DisplayName  = (byte)0x07;
		public static final byte ELEMENT_ServerId     = (byte)0x08;
		public static final byte ELEMENT_ParentId     = (byte)0x09;
		public static final byte ELEMENT_Type         = (byte)0x0A;
		public static final byte ELEMENT_Response     = (byte)0x0B;
		public static final byte ELEMENT_Status       = (byte)0x0C;
		public static final byte ELEMENT_ContentClass = (byte)0x0D;
		public static final byte ELEMENT_Changes      = (byte)0x0E;
		public static final byte ELEMENT_Add          = (byte)0x0F;
		public static final byte ELEMENT_Delete       = (byte)0x10;
		public static final byte ELEMENT_Update       = (byte)0x11;
		public static final byte ELEMENT_SyncKey      = (byte)0x12;
		public static final byte ELEMENT_FolderCreate = (byte)0x13;
		public static final byte ELEMENT_FolderDelete = (byte)0x14;
		public static final byte ELEMENT_FolderUpdate = (byte)0x15;
		public static final byte ELEMENT_FolderSync   = (byte)0x16;
		public static final byte ELEMENT_Count        = (byte)0x17;
		public static final byte ELEMENT_Version      = (byte)0x18;

		CP_FolderHierarchy() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 8: MeetingResponse.
	 */
	public static final class CP_MeetingResponse extends WBXMLCodePage {
		public static final byte CODEPAGE = 8;
		public static final String NAMESPACE_URN = "MeetingResponse:";

		/**
		 * MeetingResponse runs from 0x05 to 0x0E. No field holds 0x0F, and the page resumes at
		 * 0x10.
		 */
		public static final byte ELEMENT_CalendarId        = (byte)0x05;
		public static final byte ELEMENT_CollectionId      = (byte)0x06;
		public static final byte ELEMENT_MeetingResponse   = (byte)0x07;
		public static final byte ELEMENT_RequestId         = (byte)0x08;
		public static final byte ELEMENT_Request           = (byte)0x09;
		public static final byte ELEMENT_Result            = (byte)0x0A;
		public static final byte ELEMENT_Status            = (byte)0x0B;
		public static final byte ELEMENT_UserResponse      = (byte)0x0C;
		public static final byte ELEMENT_Version           = (byte)0x0D;
		public static final byte ELEMENT_InstanceId        = (byte)0x0E;
		/**
		 * Follows the unheld 0x0F, so in dtdInfo's sorted rows it comes directly after InstanceId.
		 */
		public static final byte ELEMENT_ProposedStartTime = (byte)0x10;
		public static final byte ELEMENT_ProposedEndTime   = (byte)0x11;
		public static final byte ELEMENT_SendResponse      = (byte)0x12;

		CP_MeetingResponse() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 9: Tasks.
	 */
	public static final class CP_Tasks extends WBXMLCodePage {
		public static final byte CODEPAGE = 9;
		public static final String NAMESPACE_URN = "Tasks:";

		/**
		 * Tasks runs from 0x05 to 0x26 without gaps. Like Calendar it has Recurrence, Type, Until,
		 * Occurrences and Interval, but at other values; Recurrence, for example, is 0x0F here and
		 * 0x1B in Calendar.
		 */
		public static final byte ELEMENT_Body           = (byte)0x05;
		public static final byte ELEMENT_BodySize       = (byte)0x06;
		public static final byte ELEMENT_BodyTruncated  = (byte)0x07;
		public static final byte ELEMENT_Categories     = (byte)0x08;
		public static final byte ELEMENT_Category       = (byte)0x09;
		public static final byte ELEMENT_Complete       = (byte)0x0A;
		public static final byte ELEMENT_DateCompleted  = (byte)0x0B;
		public static final byte ELEMENT_DueDate        = (byte)0x0C;
		public static final byte ELEMENT_UtcDueDate     = (byte)0x0D;
		public static final byte ELEMENT_Importance     = (byte)0x0E;
		public static final byte ELEMENT_Recurrence     = (byte)0x0F;
		public static final byte ELEMENT_Type           = (byte)0x10;
		public static final byte ELEMENT_Start          = (byte)0x11;
		public static final byte ELEMENT_Until          = (byte)0x12;
		public static final byte ELEMENT_Occurrences    = (byte)0x13;
		public static final byte ELEMENT_Interval       = (byte)0x14;
		public static final byte ELEMENT_DayOfMonth     = (byte)0x15;
		public static final byte ELEMENT_DayOfWeek      = (byte)0x16;
		public static final byte ELEMENT_WeekOfMonth    = (byte)0x17;
		public static final byte ELEMENT_MonthOfYear    = (byte)0x18;
		public static final byte ELEMENT_Regenerate     = (byte)0x19;
		public static final byte ELEMENT_DeadOccur      = (byte)0x1A;
		public static final byte ELEMENT_ReminderSet    = (byte)0x1B;
		public static final byte ELEMENT_ReminderTime   = (byte)0x1C;
		public static final byte ELEMENT_Sensitivity    = (byte)0x1D;
		public static final byte ELEMENT_StartDate      = (byte)0x1E;
		public static final byte ELEMENT_UtcStartDate   = (byte)0x1F;
		public static final byte ELEMENT_Subject        = (byte)0x20;
		public static final byte ELEMENT_CompressedRTF  = (byte)0x21;
		public static final byte ELEMENT_OrdinalDate    = (byte)0x22;
		public static final byte ELEMENT_SubOrdinalDate = (byte)0x23;
		public static final byte ELEMENT_CalendarType   = (byte)0x24;
		public static final byte ELEMENT_IsLeapMonth    = (byte)0x25;
		public static final byte ELEMENT_FirstDayOfWeek = (byte)0x26;

		CP_Tasks() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 10: ResolveRecipients.
	 */
	public static final class CP_ResolveRecipients extends WBXMLCodePage {
		public static final byte CODEPAGE = 10;
		public static final String NAMESPACE_URN = "ResolveRecipients:";

		/**
		 * ResolveRecipients runs from 0x05 to 0x1D without gaps. It shares names such as
		 * Certificates, Picture and MaxPictures with ValidateCert, Search and Find, under other
		 * tokens.
		 */
		public static final byte ELEMENT_ResolveRecipients      = (byte)0x05;
		public static final byte ELEMENT_Response               = (byte)0x06;
		public static final byte ELEMENT_Status                 = (byte)0x07;
		public static final byte ELEMENT_Type                   = (byte)0x08;
		public static final byte ELEMENT_Recipient              = (byte)0x09;
		public static final byte ELEMENT_DisplayName            = (byte)0x0A;
		public static final byte ELEMENT_EmailAddress           = (byte)0x0B;
		public static final byte ELEMENT_Certificates           = (byte)0x0C;
		public static final byte ELEMENT_Certificate            = (byte)0x0D;
		public static final byte ELEMENT_MiniCertificate        = (byte)0x0E;
		public static final byte ELEMENT_Options                = (byte)0x0F;
		public static final byte ELEMENT_To                     = (byte)0x10;
		public static final byte ELEMENT_CertificateRetrieval   = (byte)0x11;
		public static final byte ELEMENT_RecipientCount         = (byte)0x12;
		public static final byte ELEMENT_MaxCertificates        = (byte)0x13;
		public static final byte ELEMENT_MaxAmbiguousRecipients = (byte)0x14;
		public static final byte ELEMENT_CertificateCount       = (byte)0x15;
		public static final byte ELEMENT_Availability           = (byte)0x16;
		public static final byte ELEMENT_StartTime              = (byte)0x17;
		public static final byte ELEMENT_EndTime                = (byte)0x18;
		public static final byte ELEMENT_MergedFreeBusy         = (byte)0x19;
		public static final byte ELEMENT_Picture                = (byte)0x1A;
		public static final byte ELEMENT_MaxSize                = (byte)0x1B;
		public static final byte ELEMENT_Data                   = (byte)0x1C;
		public static final byte ELEMENT_MaxPictures            = (byte)0x1D;

		CP_ResolveRecipients() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 11: ValidateCert.
	 */
	public static final class CP_ValidateCert extends WBXMLCodePage {
		public static final byte CODEPAGE = 11;
		public static final String NAMESPACE_URN = "ValidateCert:";

		/**
		 * ValidateCert runs from 0x05 to 0x0A. Certificates and Certificate are 0x06 and 0x07
		 * here, against 0x0C and 0x0D in ResolveRecipients.
		 */
		public static final byte ELEMENT_ValidateCert     = (byte)0x05;
		public static final byte ELEMENT_Certificates     = (byte)0x06;
		public static final byte ELEMENT_Certificate      = (byte)0x07;
		public static final byte ELEMENT_CertificateChain = (byte)0x08;
		public static final byte ELEMENT_CheckCRL         = (byte)0x09;
		public static final byte ELEMENT_Status           = (byte)0x0A;

		CP_ValidateCert() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 12: Contacts2.
	 */
	public static final class CP_Contacts2 extends WBXMLCodePage {
		public static final byte CODEPAGE = 12;
		public static final String NAMESPACE_URN = "Contacts2:";

		/**
		 * Contacts2 runs from 0x05 to 0x0E without gaps. It holds further contact elements in a
		 * namespace separate from page 1.
		 */
		public static final byte ELEMENT_CustomerId       = (byte)0x05;
		public static final byte ELEMENT_GovernmentId     = (byte)0x06;
		public static final byte ELEMENT_IMAddress        = (byte)0x07;
		public static final byte ELEMENT_IMAddress2       = (byte)0x08;
		public static final byte ELEMENT_IMAddress3       = (byte)0x09;
		public static final byte ELEMENT_ManagerName      = (byte)0x0A;
		public static final byte ELEMENT_CompanyMainPhone = (byte)0x0B;
		public static final byte ELEMENT_AccountName      = (byte)0x0C;
		public static final byte ELEMENT_NickName         = (byte)0x0D;
		public static final byte ELEMENT_MMS              = (byte)0x0E;

		CP_Contacts2() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 13: Ping.
	 */
	public static final class CP_Ping extends WBXMLCodePage {
		public static final byte CODEPAGE = 13;
		public static final String NAMESPACE_URN = "Ping:";

		/**
		 * Ping runs from 0x05 to 0x0D. Folders, Folder and Status are 0x09, 0x0A and 0x07 here,
		 * against 0x05, 0x06 and 0x0C in FolderHierarchy.
		 */
		public static final byte ELEMENT_Ping              = (byte)0x05;
		public static final byte ELEMENT_AutdState         = (byte)0x06;
		public static final byte ELEMENT_Status            = (byte)0x07;
		public static final byte ELEMENT_HeartbeatInterval = (byte)0x08;
		public static final byte ELEMENT_Folders           = (byte)0x09;
		public static final byte ELEMENT_Folder            = (byte)0x0A;
		public static final byte ELEMENT_Id                = (byte)0x0B;
		public static final byte ELEMENT_Class             = (byte)0x0C;
		public static final byte ELEMENT_MaxFolders        = (byte)0x0D;

		CP_Ping() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 14: Provision.
	 */
	public static final class CP_Provision extends WBXMLCodePage {
		public static final byte CODEPAGE = 14;
		public static final String NAMESPACE_URN = "Provision:";

		/**
		 * Provision runs from 0x05 to 0x3B. Each token appears once, except 0x10, which has two
		 * field names.
		 */
		public static final byte ELEMENT_Provision                                = (byte)0x05;
		public static final byte ELEMENT_Policies                                 = (byte)0x06;
		public static final byte ELEMENT_Policy                                   = (byte)0x07;
		public static final byte ELEMENT_PolicyType                               = (byte)0x08;
		public static final byte ELEMENT_PolicyKey                                = (byte)0x09;
		public static final byte ELEMENT_Data                                     = (byte)0x0A;
		public static final byte ELEMENT_Status                                   = (byte)0x0B;
		public static final byte ELEMENT_RemoteWipe                               = (byte)0x0C;
		public static final byte ELEMENT_EASProvisionDoc                          = (byte)0x0D;
		public static final byte ELEMENT_DevicePasswordEnabled                    = (byte)0x0E;
		public static final byte ELEMENT_AlphanumericDevicePasswordRequired       = (byte)0x0F;
		/**
		 * Two fields hold 0x10. dtdInfo breaks the tie by name, so the row for
		 * DeviceEncryptionEnabled comes just before the row for RequireStorageCardEncryption. Both
		 * rows are in the Provision: namespace and both fields hold the same byte.
		 */
		public static final byte ELEMENT_DeviceEncryptionEnabled                  = (byte)0x10;
		// The same token, named as in the 2.5 policy
		public static final byte ELEMENT_RequireStorageCardEncryption             = (byte)0x10;
		public static final byte ELEMENT_PasswordRecoveryEnabled                  = (byte)0x11;
		public static final byte ELEMENT_DocumentBrowseEnabled                    = (byte)0x12;
		public static final byte ELEMENT_AttachmentsEnabled                       = (byte)0x13;
		public static final byte ELEMENT_MinDevicePasswordLength                  = (byte)0x14;
		public static final byte ELEMENT_MaxInactivityTimeDeviceLock              = (byte)0x15;
		public static final byte ELEMENT_MaxDevicePasswordFailedAttempts          = (byte)0x16;
		public static final byte ELEMENT_MaxAttachmentSize                        = (byte)0x17;
		public static final byte ELEMENT_AllowSimpleDevicePassword                = (byte)0x18;
		public static final byte ELEMENT_DevicePasswordExpiration                 = (byte)0x19;
		public static final byte ELEMENT_DevicePasswordHistory                    = (byte)0x1A;
		public static final byte ELEMENT_AllowStorageCard                         = (byte)0x1B;
		public static final byte ELEMENT_AllowCamera                              = (byte)0x1C;
		public static final byte ELEMENT_RequireDeviceEncryption                  = (byte)0x1D;
		public static final byte ELEMENT_AllowUnsignedApplications                = (byte)0x1E;
		public static final byte ELEMENT_AllowUnsignedInstallationPackages        = (byte)0x1F;
		public static final byte ELEMENT_MinDevicePasswordComplexCharacters       = (byte)0x20;
		public static final byte ELEMENT_AllowWiFi                                = (byte)0x21;
		public static final byte ELEMENT_AllowTextMessaging                       = (byte)0x22;
		public static final byte ELEMENT_AllowPOPIMAPEmail                        = (byte)0x23;
		public static final byte ELEMENT_AllowBluetooth                           = (byte)0x24;
		public static final byte ELEMENT_AllowIrDA                                = (byte)0x25;
		public static final byte ELEMENT_RequireManualSyncWhenRoaming             = (byte)0x26;
		public static final byte ELEMENT_AllowDesktopSync                         = (byte)0x27;
		public static final byte ELEMENT_MaxCalendarAgeFilter                     = (byte)0x28;
		public static final byte ELEMENT_AllowHTMLEmail                           = (byte)0x29;
		public static final byte ELEMENT_MaxEmailAgeFilter                        = (byte)0x2A;
		public static final byte ELEMENT_MaxEmailBodyTruncationSize               = (byte)0x2B;
		public static final byte ELEMENT_MaxEmailHTMLBodyTruncationSize           = (byte)0x2C;
		public static final byte ELEMENT_RequireSignedSMIMEMessages               = (byte)0x2D;
		public static final byte ELEMENT_RequireEncryptedSMIMEMessages            = (byte)0x2E;
		public static final byte ELEMENT_RequireSignedSMIMEAlgorithm              = (byte)0x2F;
		public static final byte ELEMENT_RequireEncryptionSMIMEAlgorithm          = (byte)0x30;
		public static final byte ELEMENT_AllowSMIMEEncryptionAlgorithmNegotiation = (byte)0x31;
		public static final byte ELEMENT_AllowSMIMESoftCerts                      = (byte)0x32;
		public static final byte ELEMENT_AllowBrowser                             = (byte)0x33;
		public static final byte ELEMENT_AllowConsumerEmail                       = (byte)0x34;
		public static final byte ELEMENT_AllowRemoteDesktop                       = (byte)0x35;
		public static final byte ELEMENT_AllowInternetSharing                     = (byte)0x36;
		public static final byte ELEMENT_UnapprovedInROMApplicationList           = (byte)0x37;
		public static final byte ELEMENT_ApplicationName                          = (byte)0x38;
		public static final byte ELEMENT_ApprovedApplicationList                  = (byte)0x39;
		public static final byte ELEMENT_Hash                                     = (byte)0x3A;
		public static final byte ELEMENT_AccountOnlyRemoteWipe                    = (byte)0x3B;

		/**
		 * Same construction pattern as the other pages. A failure here, as on any page, stops
		 * CODE_PAGES from being built, and with it the whole class.
		 */
		CP_Provision() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 15: Search.
	 */
	public static final class CP_Search extends WBXMLCodePage {
		public static final byte CODEPAGE = 15;
		public static final String NAMESPACE_URN = "Search:";

		/**
		 * Search has no field for 0x06 or 0x16. Search is 0x05 and Store 0x07; FreeText is 0x15
		 * and DeepTraversal 0x17. dtdInfo builds no rows for those two tokens.
		 */
		public static final byte ELEMENT_Search         = (byte)0x05;
		public static final byte ELEMENT_Store          = (byte)0x07;
		public static final byte ELEMENT_Name           = (byte)0x08;
		public static final byte ELEMENT_Query          = (byte)0x09;
		public static final byte ELEMENT_Options        = (byte)0x0A;
		public static final byte ELEMENT_Range          = (byte)0x0B;
		public static final byte ELEMENT_Status         = (byte)0x0C;
		public static final byte ELEMENT_Response       = (byte)0x0D;
		public static final byte ELEMENT_Result         = (byte)0x0E;
		public static final byte ELEMENT_Properties     = (byte)0x0F;
		public static final byte ELEMENT_Total          = (byte)0x10;
		public static final byte ELEMENT_EqualTo        = (byte)0x11;
		public static final byte ELEMENT_Value          = (byte)0x12;
		public static final byte ELEMENT_And            = (byte)0x13;
		public static final byte ELEMENT_Or             = (byte)0x14;
		public static final byte ELEMENT_FreeText       = (byte)0x15;
		public static final byte ELEMENT_DeepTraversal  = (byte)0x17;
		public static final byte ELEMENT_LongId         = (byte)0x18;
		public static final byte ELEMENT_RebuildResults = (byte)0x19;
		public static final byte ELEMENT_LessThan       = (byte)0x1A;
		public static final byte ELEMENT_GreaterThan    = (byte)0x1B;
		public static final byte ELEMENT_Schema         = (byte)0x1C;
		public static final byte ELEMENT_Supported      = (byte)0x1D;
		public static final byte ELEMENT_UserName       = (byte)0x1E;
		public static final byte ELEMENT_Password       = (byte)0x1F;
		public static final byte ELEMENT_ConversationId = (byte)0x20;
		public static final byte ELEMENT_Picture        = (byte)0x21;
		public static final byte ELEMENT_MaxSize        = (byte)0x22;
		public static final byte ELEMENT_MaxPictures    = (byte)0x23;

		CP_Search() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 16: GAL.
	 */
	public static final class CP_GAL extends WBXMLCodePage {
		public static final byte CODEPAGE = 16;
		public static final String NAMESPACE_URN = "GAL:";

		/**
		 * GAL runs from 0x05 to 0x12 without gaps. Names such as DisplayName, Picture, Status and
		 * Data recur on several other pages under other tokens.
		 */
		public static final byte ELEMENT_DisplayName  = (byte)0x05;
		public static final byte ELEMENT_Phone        = (byte)0x06;
		public static final byte ELEMENT_Office       = (byte)0x07;
		public static final byte ELEMENT_Title        = (byte)0x08;
		public static final byte ELEMENT_Company      = (byte)0x09;
		public static final byte ELEMENT_Alias        = (byte)0x0A;
		public static final byte ELEMENT_FirstName    = (byte)0x0B;
		public static final byte ELEMENT_LastName     = (byte)0x0C;
		public static final byte ELEMENT_HomePhone    = (byte)0x0D;
		public static final byte ELEMENT_MobilePhone  = (byte)0x0E;
		public static final byte ELEMENT_EmailAddress = (byte)0x0F;
		public static final byte ELEMENT_Picture      = (byte)0x10;
		public static final byte ELEMENT_Status       = (byte)0x11;
		public static final byte ELEMENT_Data         = (byte)0x12;

		CP_GAL() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 17: AirSyncBase.
	 */
	public static final class CP_AirSyncBase extends WBXMLCodePage {
		public static final byte CODEPAGE = 17;
		public static final String NAMESPACE_URN = "AirSyncBase:";

		/**
		 * AirSyncBase has no field for 0x09, between AllOrNone at 0x08 and Body at 0x0A. Otherwise
		 * it runs without gaps to 0x2D.
		 */
		public static final byte ELEMENT_BodyPreference     = (byte)0x05;
		public static final byte ELEMENT_Type               = (byte)0x06;
		public static final byte ELEMENT_TruncationSize     = (byte)0x07;
		public static final byte ELEMENT_AllOrNone          = (byte)0x08;
		public static final byte ELEMENT_Body               = (byte)0x0A;
		public static final byte ELEMENT_Data               = (byte)0x0B;
		public static final byte ELEMENT_EstimatedDataSize  = (byte)0x0C;
		public static final byte ELEMENT_Truncated          = (byte)0x0D;
		public static final byte ELEMENT_Attachments        = (byte)0x0E;
		public static final byte ELEMENT_Attachment         = (byte)0x0F;
		public static final byte ELEMENT_DisplayName        = (byte)0x10;
		public static final byte ELEMENT_FileReference      = (byte)0x11;
		public static final byte ELEMENT_Method             = (byte)0x12;
		public static final byte ELEMENT_ContentId          = (byte)0x13;
		public static final byte ELEMENT_ContentLocation    = (byte)0x14;
		public static final byte ELEMENT_IsInline           = (byte)0x15;
		public static final byte ELEMENT_NativeBodyType     = (byte)0x16;
		public static final byte ELEMENT_ContentType        = (byte)0x17;
		public static final byte ELEMENT_Preview            = (byte)0x18;
		public static final byte ELEMENT_BodyPartPreference = (byte)0x19;
		public static final byte ELEMENT_BodyPart           = (byte)0x1A;
		public static final byte ELEMENT_Status             = (byte)0x1B;
		public static final byte ELEMENT_Add                = (byte)0x1C;
		public static final byte ELEMENT_Delete             = (byte)0x1D;
		public static final byte ELEMENT_ClientId           = (byte)0x1E;
		public static final byte ELEMENT_Content            = (byte)0x1F;
		public static final byte ELEMENT_Location           = (byte)0x20;
		public static final byte ELEMENT_Annotation         = (byte)0x21;
		public static final byte ELEMENT_Street             = (byte)0x22;
		public static final byte ELEMENT_City               = (byte)0x23;
		public static final byte ELEMENT_State              = (byte)0x24;
		public static final byte ELEMENT_Country            = (byte)0x25;
		public static final byte ELEMENT_PostalCode         = (byte)0x26;
		public static final byte ELEMENT_Latitude           = (byte)0x27;
		public static final byte ELEMENT_Longitude          = (byte)0x28;
		public static final byte ELEMENT_Accuracy           = (byte)0x29;
		public static final byte ELEMENT_Altitude           = (byte)0x2A;
		public static final byte ELEMENT_AltitudeAccuracy   = (byte)0x2B;
		public static final byte ELEMENT_LocationUri        = (byte)0x2C;
		public static final byte ELEMENT_InstanceId         = (byte)0x2D;

		CP_AirSyncBase() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 18: Settings.
	 */
	public static final class CP_Settings extends WBXMLCodePage {
		public static final byte CODEPAGE = 18;
		public static final String NAMESPACE_URN = "Settings:";

		/**
		 * Settings runs from 0x05 to 0x29, has no field for 0x2A, and ends with
		 * RightsManagementInformation at 0x2B.
		 */
		public static final byte ELEMENT_Settings                    = (byte)0x05;
		public static final byte ELEMENT_Status                      = (byte)0x06;
		public static final byte ELEMENT_Get                         = (byte)0x07;
		public static final byte ELEMENT_Set                         = (byte)0x08;
		public static final byte ELEMENT_Oof                         = (byte)0x09;
		public static final byte ELEMENT_OofState                    = (byte)0x0A;
		public static final byte ELEMENT_StartTime                   = (byte)0x0B;
		public static final byte ELEMENT_EndTime                     = (byte)0x0C;
		public static final byte ELEMENT_OofMessage                  = (byte)0x0D;
		public static final byte ELEMENT_AppliesToInternal           = (byte)0x0E;
		public static final byte ELEMENT_AppliesToExternalKnown      = (byte)0x0F;
		public static final byte ELEMENT_AppliesToExternalUnknown    = (byte)0x10;
		public static final byte ELEMENT_Enabled                     = (byte)0x11;
		public static final byte ELEMENT_ReplyMessage                = (byte)0x12;
		public static final byte ELEMENT_BodyType                    = (byte)0x13;
		public static final byte ELEMENT_DevicePassword              = (byte)0x14;
		public static final byte ELEMENT_Password                    = (byte)0x15;
		public static final byte ELEMENT_DeviceInformation           = (byte)0x16;
		public static final byte ELEMENT_Model                       = (byte)0x17;
		public static final byte ELEMENT_IMEI                        = (byte)0x18;
		public static final byte ELEMENT_FriendlyName                = (byte)0x19;
		public static final byte ELEMENT_OS                          = (byte)0x1A;
		public static final byte ELEMENT_OSLanguage                  = (byte)0x1B;
		public static final byte ELEMENT_PhoneNumber                 = (byte)0x1C;
		public static final byte ELEMENT_UserInformation             = (byte)0x1D;
		public static final byte ELEMENT_EmailAddresses              = (byte)0x1E;
		public static final byte ELEMENT_SMTPAddress                 = (byte)0x1F;
		public static final byte ELEMENT_UserAgent                   = (byte)0x20;
		public static final byte ELEMENT_EnableOutboundSMS           = (byte)0x21;
		public static final byte ELEMENT_MobileOperator              = (byte)0x22;
		public static final byte ELEMENT_PrimarySmtpAddress          = (byte)0x23;
		public static final byte ELEMENT_Accounts                    = (byte)0x24;
		public static final byte ELEMENT_Account                     = (byte)0x25;
		public static final byte ELEMENT_AccountId                   = (byte)0x26;
		public static final byte ELEMENT_AccountName                 = (byte)0x27;
		public static final byte ELEMENT_UserDisplayName             = (byte)0x28;
		public static final byte ELEMENT_SendDisabled                = (byte)0x29;
		public static final byte ELEMENT_RightsManagementInformation = (byte)0x2B;

		CP_Settings() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 19: DocumentLibrary.
	 */
	public static final class CP_DocumentLibrary extends WBXMLCodePage {
		public static final byte CODEPAGE = 19;
		public static final String NAMESPACE_URN = "DocumentLibrary:";

		/**
		 * DocumentLibrary runs from 0x05 to 0x0C without gaps.
		 */
		public static final byte ELEMENT_LinkId           = (byte)0x05;
		public static final byte ELEMENT_DisplayName      = (byte)0x06;
		public static final byte ELEMENT_IsFolder         = (byte)0x07;
		public static final byte ELEMENT_CreationDate     = (byte)0x08;
		public static final byte ELEMENT_LastModifiedDate = (byte)0x09;
		public static final byte ELEMENT_IsHidden         = (byte)0x0A;
		public static final byte ELEMENT_ContentLength    = (byte)0x0B;
		public static final byte ELEMENT_ContentType      = (byte)0x0C;

		CP_DocumentLibrary() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 20: ItemOperations.
	 */
	public static final class CP_ItemOperations extends WBXMLCodePage {
		public static final byte CODEPAGE = 20;
		public static final String NAMESPACE_URN = "ItemOperations:";

		/**
		 * ItemOperations runs from 0x05 to 0x19 without gaps. Its Fetch (0x06) and Move (0x16) are
		 * separate rows from AirSync's Fetch (0x0A) and from the Move page.
		 */
		public static final byte ELEMENT_ItemOperations      = (byte)0x05;
		public static final byte ELEMENT_Fetch               = (byte)0x06;
		public static final byte ELEMENT_Store               = (byte)0x07;
		public static final byte ELEMENT_Options             = (byte)0x08;
		public static final byte ELEMENT_Range               = (byte)0x09;
		public static final byte ELEMENT_Total               = (byte)0x0A;
		public static final byte ELEMENT_Properties          = (byte)0x0B;
		public static final byte ELEMENT_Data                = (byte)0x0C;
		public static final byte ELEMENT_Status              = (byte)0x0D;
		public static final byte ELEMENT_Response            = (byte)0x0E;
		public static final byte ELEMENT_Version             = (byte)0x0F;
		public static final byte ELEMENT_Schema              = (byte)0x10;
		public static final byte ELEMENT_Part                = (byte)0x11;
		public static final byte ELEMENT_EmptyFolderContents = (byte)0x12;
		public static final byte ELEMENT_DeleteSubFolders    = (byte)0x13;
		public static final byte ELEMENT_UserName            = (byte)0x14;
		public static final byte ELEMENT_Password            = (byte)0x15;
		public static final byte ELEMENT_Move                = (byte)0x16;
		public static final byte ELEMENT_DstFldId            = (byte)0x17;
		public static final byte ELEMENT_ConversationId      = (byte)0x18;
		public static final byte ELEMENT_MoveAlways          = (byte)0x19;

		CP_ItemOperations() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 21: ComposeMail.
	 */
	public static final class CP_ComposeMail extends WBXMLCodePage {
		public static final byte CODEPAGE = 21;
		public static final String NAMESPACE_URN = "ComposeMail:";

		/**
		 * ComposeMail has no fields for 0x0A and 0x14. ReplaceMime is 0x09 and Source 0x0B;
		 * AccountId is 0x13 and Forwardees 0x15.
		 */
		public static final byte ELEMENT_SendMail        = (byte)0x05;
		public static final byte ELEMENT_SmartForward    = (byte)0x06;
		public static final byte ELEMENT_SmartReply      = (byte)0x07;
		public static final byte ELEMENT_SaveInSentItems = (byte)0x08;
		public static final byte ELEMENT_ReplaceMime     = (byte)0x09;
		public static final byte ELEMENT_Source          = (byte)0x0B;
		public static final byte ELEMENT_FolderId        = (byte)0x0C;
		public static final byte ELEMENT_ItemId          = (byte)0x0D;
		public static final byte ELEMENT_LongId          = (byte)0x0E;
		public static final byte ELEMENT_InstanceId      = (byte)0x0F;
		public static final byte ELEMENT_MIME            = (byte)0x10;
		public static final byte ELEMENT_ClientId        = (byte)0x11;
		public static final byte ELEMENT_Status          = (byte)0x12;
		public static final byte ELEMENT_AccountId       = (byte)0x13;
		public static final byte ELEMENT_Forwardees      = (byte)0x15;
		public static final byte ELEMENT_Forwardee       = (byte)0x16;
		public static final byte ELEMENT_Name            = (byte)0x17;
		public static final byte ELEMENT_Email           = (byte)0x18;

		CP_ComposeMail() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 22: Email2.
	 */
	public static final class CP_Email2 extends WBXMLCodePage {
		public static final byte CODEPAGE = 22;
		public static final String NAMESPACE_URN = "Email2:";

		/**
		 * Email2 runs from 0x05 to 0x17, with no field for 0x14 between MeetingMessageType and
		 * IsDraft.
		 */
		public static final byte ELEMENT_UmCallerID            = (byte)0x05;
		public static final byte ELEMENT_UmUserNotes           = (byte)0x06;
		public static final byte ELEMENT_UmAttDuration         = (byte)0x07;
		public static final byte ELEMENT_UmAttOrder            = (byte)0x08;
		public static final byte ELEMENT_ConversationId        = (byte)0x09;
		public static final byte ELEMENT_ConversationIndex     = (byte)0x0A;
		public static final byte ELEMENT_LastVerbExecuted      = (byte)0x0B;
		public static final byte ELEMENT_LastVerbExecutionTime = (byte)0x0C;
		public static final byte ELEMENT_ReceivedAsBcc         = (byte)0x0D;
		public static final byte ELEMENT_Sender                = (byte)0x0E;
		public static final byte ELEMENT_CalendarType          = (byte)0x0F;
		public static final byte ELEMENT_IsLeapMonth           = (byte)0x10;
		public static final byte ELEMENT_AccountId             = (byte)0x11;
		public static final byte ELEMENT_FirstDayOfWeek        = (byte)0x12;
		public static final byte ELEMENT_MeetingMessageType    = (byte)0x13;
		public static final byte ELEMENT_IsDraft               = (byte)0x15;
		public static final byte ELEMENT_Bcc                   = (byte)0x16;
		public static final byte ELEMENT_Send                  = (byte)0x17;

		CP_Email2() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 23: Notes.
	 */
	public static final class CP_Notes extends WBXMLCodePage {
		public static final byte CODEPAGE = 23;
		public static final String NAMESPACE_URN = "Notes:";

		/**
		 * Notes runs from 0x05 to 0x09. Categories and Category also occur in Contacts, Email,
		 * Calendar and Tasks, each pair under other tokens.
		 */
		public static final byte ELEMENT_Subject          = (byte)0x05;
		public static final byte ELEMENT_MessageClass     = (byte)0x06;
		public static final byte ELEMENT_LastModifiedDate = (byte)0x07;
		public static final byte ELEMENT_Categories       = (byte)0x08;
		public static final byte ELEMENT_Category         = (byte)0x09;

		CP_Notes() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 24: RightsManagement.
	 */
	public static final class CP_RightsManagement extends WBXMLCodePage {
		public static final byte CODEPAGE = 24;
		public static final String NAMESPACE_URN = "RightsManagement:";

		/**
		 * RightsManagement runs from 0x05 to 0x18 without gaps.
		 */
		public static final byte ELEMENT_RightsManagementSupport            = (byte)0x05;
		public static final byte ELEMENT_RightsManagementTemplates          = (byte)0x06;
		public static final byte ELEMENT_RightsManagementTemplate           = (byte)0x07;
		public static final byte ELEMENT_RightsManagementLicense            = (byte)0x08;
		public static final byte ELEMENT_EditAllowed                        = (byte)0x09;
		public static final byte ELEMENT_ReplyAllowed                       = (byte)0x0A;
		public static final byte ELEMENT_ReplyAllAllowed                    = (byte)0x0B;
		public static final byte ELEMENT_ForwardAllowed                     = (byte)0x0C;
		public static final byte ELEMENT_ModifyRecipientsAllowed            = (byte)0x0D;
		public static final byte ELEMENT_ExtractAllowed                     = (byte)0x0E;
		public static final byte ELEMENT_PrintAllowed                       = (byte)0x0F;
		public static final byte ELEMENT_ExportAllowed                      = (byte)0x10;
		public static final byte ELEMENT_ProgrammaticAccessAllowed          = (byte)0x11;
		public static final byte ELEMENT_Owner                              = (byte)0x12;
		public static final byte ELEMENT_ContentExpiryDate                  = (byte)0x13;
		public static final byte ELEMENT_TemplateID                         = (byte)0x14;
		public static final byte ELEMENT_TemplateName                       = (byte)0x15;
		public static final byte ELEMENT_TemplateDescription                = (byte)0x16;
		public static final byte ELEMENT_ContentOwner                       = (byte)0x17;
		public static final byte ELEMENT_RemoveRightsManagementDistribution = (byte)0x18;

		CP_RightsManagement() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Code page 25: Find.
	 */
	public static final class CP_Find extends WBXMLCodePage {
		public static final byte CODEPAGE = 25;
		public static final String NAMESPACE_URN = "Find:";

		/**
		 * Find runs from 0x05 to 0x0E, has no fields for 0x0F and 0x10, and runs from 0x11 to
		 * 0x19. It then has no fields for 0x1A to 0x1F and ends with 0x20 to 0x22. dtdInfo builds
		 * rows only for tokens that a field holds.
		 */
		public static final byte ELEMENT_Find                   = (byte)0x05;
		public static final byte ELEMENT_SearchId               = (byte)0x06;
		public static final byte ELEMENT_ExecuteSearch          = (byte)0x07;
		public static final byte ELEMENT_MailBoxSearchCriterion = (byte)0x08;
		public static final byte ELEMENT_Query                  = (byte)0x09;
		public static final byte ELEMENT_Status                 = (byte)0x0A;
		public static final byte ELEMENT_FreeText               = (byte)0x0B;
		public static final byte ELEMENT_Options                = (byte)0x0C;
		public static final byte ELEMENT_Range                  = (byte)0x0D;
		public static final byte ELEMENT_DeepTraversal          = (byte)0x0E;
		public static final byte ELEMENT_Response               = (byte)0x11;
		public static final byte ELEMENT_Result                 = (byte)0x12;
		public static final byte ELEMENT_Properties             = (byte)0x13;
		public static final byte ELEMENT_Preview                = (byte)0x14;
		public static final byte ELEMENT_HasAttachments         = (byte)0x15;
		public static final byte ELEMENT_Total                  = (byte)0x16;
		public static final byte ELEMENT_DisplayCc              = (byte)0x17;
		public static final byte ELEMENT_DisplayBcc             = (byte)0x18;
		public static final byte ELEMENT_GalSearchCriterion     = (byte)0x19;
		/**
		 * Jumps from GalSearchCriterion at 0x19 to 0x20. Sorting by token keeps MaxPictures,
		 * MaxSize and Picture as the last three Find rows, and so the last rows of the whole DTD.
		 */
		public static final byte ELEMENT_MaxPictures            = (byte)0x20;
		public static final byte ELEMENT_MaxSize                = (byte)0x21;
		public static final byte ELEMENT_Picture                = (byte)0x22;

		CP_Find() {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	/**
	 * The code pages, indexed by their number.
	 */
	private static final WBXMLCodePage[] CODE_PAGES = {
		new CP_AirSync(),
		new CP_Contacts(),
		new CP_Email(),
		new CP_AirNotify(),
		new CP_Calendar(),
		new CP_Move(),
		new CP_GetItemEstimate(),
		new CP_FolderHierarchy(),
		new CP_MeetingResponse(),
		new CP_Tasks(),
		new CP_ResolveRecipients(),
		new CP_ValidateCert(),
		new CP_Contacts2(),
		new CP_Ping(),
		new CP_Provision(),
		new CP_Search(),
		new CP_GAL(),
		new CP_AirSyncBase(),
		new CP_Settings(),
		new CP_DocumentLibrary(),
		new CP_ItemOperations(),
		new CP_ComposeMail(),
		new CP_Email2(),
		new CP_Notes(),
		new CP_RightsManagement(),
		new CP_Find()
	};

	/**
	 * Maps each page's getNamespaceURI() value to the page. HashMap.put replaces the entry for an
	 * equal key, so if two pages reported the same namespace, the later page in CODE_PAGES would
	 * win and the earlier could not be found by namespace. It is declared after CODE_PAGES because
	 * the static block below reads that array, and static initializers run in textual order.
	 */
	private static final Map<String, WBXMLCodePage> CODE_PAGES_BY_URN = new HashMap<String, WBXMLCodePage>();
	static {
		// Runs once at class load, before DTD and WBXMLAS further down are built.
		// getCodePage(String, ...) relies on every page being in the map by then.
		for (int i = 0; i < CODE_PAGES.length; ++i)
			CODE_PAGES_BY_URN.put(CODE_PAGES[i].getNamespaceURI(), CODE_PAGES[i]);
	}

	/**
	 * One row for every element of every code page, in page and token order, so the first row
	 * (AirSync Sync) is the root that newDocument() makes. The rows come from the ELEMENT_ fields,
	 * as the code pages' tables do, so two names that share a token both get a row. The children
	 * of an ActiveSync element are kept in the order they are made, so each row ends in the "*"
	 * entry (null). An element name used by several pages has one row per namespace, and the
	 * namespace passed to makeSubelement picks the row.
	 */
	private static String[][] dtdInfo() {
		// Called while DTD is being initialized, when CODE_PAGES is already filled. It walks the
		// pages in array order, so page 0's rows come first and page 25's come last.
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < CODE_PAGES.length; ++i) {
			// Final because the anonymous Comparator below reads it. Each page's fields go into a
			// list of their own, so tokens from different pages are never sorted together.
			final WBXMLCodePage page = CODE_PAGES[i];
			List<Field> elements = new ArrayList<Field>();
			// getFields returns the public fields, inherited ones included, in no particular
			// order. That is why the elements are sorted below instead of being used as returned.
			Field[] fields = page.getClass().getFields();
			for (int j = 0; j < fields.length; ++j) {
				// Both tests are needed. CODEPAGE is also a public byte but lacks the ELEMENT_
				// prefix, and NAMESPACE_URN is a String, so neither becomes a DTD row.
				if (fields[j].getType() == byte.class && fields[j].getName().startsWith("ELEMENT_"))
					elements.add(fields[j]);
			}
			// Sorts by token, then by name when tokens are equal, so the rows come out in the same
			// order on every run. Provision's two 0x10 fields are the only place the name
			// tie-break decides.
			Collections.sort(elements, new Comparator<Field>() {
				public int compare(Field a, Field b) {
					// Byte.compare compares signed values. That matches numeric order here,
					// because every token lies between 0x05 and 0x3F.
					int byToken = Byte.compare(token(page, a), token(page, b));
					return (byToken != 0) ? byToken : a.getName().compareTo(b.getName());
				}
			});
			// substring(8) drops the eight characters of ELEMENT_. For example, ELEMENT_SyncKey on
			// the AirSync page gives a row whose name is SyncKey, whose namespace is the page's
			// getNamespaceURI(), and whose third entry is null.
			for (int j = 0; j < elements.size(); ++j)
				rows.add(new String[] {elements.get(j).getName().substring(8), page.getNamespaceURI(), null});
		}
		// One row per ELEMENT_ field across all pages. A name used on several pages keeps one row
		// per page, told apart by its namespace.
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * Reads a static byte field. Field.getByte ignores its object argument for a static field, so
	 * passing the page instance has no effect. IllegalAccessException is checked even though these
	 * are public fields of public nested classes, so it is rethrown unchecked.
	 */
	private static byte token(WBXMLCodePage page, Field field) {
		try {
			return field.getByte(page);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Built from dtdInfo() during static initialization, after CODE_PAGES and the URN map exist.
	 * The codec below reads it later, when it looks up the namespace of an element that has none.
	 */
	public static final XML.DTD DTD = new XML.DTD(dtdInfo());

	/**
	 * The ActiveSync version of the WBXML codec. It supplies the public identifier pair and the
	 * two page lookups, both backed by the static tables above.
	 */
	private static final class WBXML_AS extends WBXML {

		/**
		 * A public constructor of a private class, so only ActiveSyncDTD makes instances, and
		 * WBXMLAS holds the only one made. Any exception from the inherited init() is rethrown
		 * unchecked, and since this runs during static initialization, it makes the loading of
		 * ActiveSyncDTD fail.
		 */
		public WBXML_AS () {
			try {
				this.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Always 0x01, the unknown public identifier; the identifier string is returned by
		 * publicIdentifier() below.
		 */
		public int publicID() {return ActiveSyncDTD.PUBLICID;}
		public String publicIdentifier() {return ActiveSyncDTD.FPI;}

		/**
		 * byte is signed in Java, so a page byte from 0x80 to 0xFF arrives negative and fails the
		 * 0 <= check. A page of 26 or more is past the 26 entries, 0 to 25. Both cases return
		 * null. For example, 17 returns the CP_AirSyncBase instance and 26 returns null.
		 */
		protected WBXMLCodePage getCodePage(byte codepage) {
			if (0 <= codepage && codepage < CODE_PAGES.length)
				return CODE_PAGES[codepage];
			return null;
		}

		/**
		 * The page is the one of the element's namespace; an element without one gets the
		 * namespace its tag has in the DTD, preferring the given namespaces.
		 */
		protected WBXMLCodePage getCodePage(String elementname, String namespaceURI,
		                                    List<String> currentNameSpaces,
		                                    List<String> preferredNameSpaces) {
			// Only an element without a namespace asks the DTD. A given namespace is used as it
			// is, even when the DTD has no row for the element under it. For a name with rows on
			// many pages, such as Status, the current and preferred namespace lists are what
			// DTD.namespace gets to pick among them.
			if (namespaceURI == null)
				namespaceURI = DTD.namespace(elementname, currentNameSpaces, preferredNameSpaces);
			// When the DTD finds no namespace either, no page can be chosen, so the lookup stops
			// here.
			if (namespaceURI == null)
				return null;
			// HashMap.get returns null for a namespace that no page reported, so an element in any
			// other namespace also gets no page.
			return CODE_PAGES_BY_URN.get(namespaceURI);
		}
	}

	/**
	 * Declared last, so CODE_PAGES, the URN map and DTD are all set before the codec is built. The
	 * WBXML_AS class is private, so callers reach it only through this field, typed as WBXML.
	 */
	public static final WBXML WBXMLAS = new WBXML_AS();

	/**
	 * Private and empty: the class only holds static tables and nested types and is never
	 * instantiated.
	 */
	private ActiveSyncDTD() {
	}
}
