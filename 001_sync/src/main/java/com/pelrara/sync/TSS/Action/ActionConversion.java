package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a static translation between action types and actions supported by a protocol and the integer codes used within
 * the TSS to represent those types and fields.
 * 
 */
public final class ActionConversion {

   private ActionConversion() {
   }

   /**
    * Describes a mapping between the field ID that is used by a protocol and the field ID that is used by the Traveler TSS The first
    * element of the array is the TSS field value and the second is the protocol specific value.
    */
   public static final Object[][] ACTION_FIELDS = new Object[][] {
         { -1, "Last Name" },
         { -2, "First Name" },
         { -3, "Middle Name" },
         { -4, "Company" },
         { -5, "E-Mail" },
         { -34, "E-MailAlt" },
         { -6, "Work Phone" },
         { -7, "Home Phone" },
         { -8, "Mobile Phone" },
         { -9, "Car Phone" },
         { -10, "Pager" },
         { -11, "Title" },
         { -166, "Suffix" },
         { -12, "Work Address" },
         { -13, "Work Address 2" },
         { -14, "Suite/PO Box" },
         { -15, "Work City" },
         { -16, "Work State" },
         { -17, "Work Zip Code" },
         { -18, "Work Country" },
         { -19, "Home Address" },
         { -20, "Home Address 2" },
         { -21, "Apt/PO Box" },
         { -22, "Home City" },
         { -23, "Home State" },
         { -24, "Home Zip Code" },
         { -25, "Home Country" },
         { -26, "Primary Phone" },
         { -27, "Work Fax" },
         { -28, "Home Fax" },
         { -29, "IMAddress" },
         { -30, "Web" },
         { -31, "Spouse" },
         { -32, "Birthday" },
         { -33, "Children" },
         { -35, "Work Phone2" },
         { -36, "Home Phone2" },
         { -38, "IMAddress2" },
         { -39, "E-Mail2" },
         { -122, "E-Mail2Alt" },
         { -40, "Work Phone3" },
         { -41, "Home Phone3" },
         { -43, "IMAddress3" },
         { -44, "E-Mail3" },
         { -125, "E-Mail3Alt" },
         { -117, "Mobile E-Mail" },
         { -118, "Primary E-Mail" },
         { -121, "Other E-Mail" },
         { -45, "Notes" },
         { -46, "Category" },
         { -47, "Job Title" },
         { -48, "Anniversary" },
         { -49, "Business Home Page" },
         { -50, "Company Main Phone" },
         { -37, "Speed Dial 1" },
         { -42, "Speed Dial 2" },
         { -51, "Speed Dial 3" },
         { -52, "Language" },
         { -53, "Nickname" },
         { -54, "Home URL" },
         { -217, "Login Name" },
         { -218, "Password" },
         { -55, "Image" },
         { -56, "Cell Phone" },
         { -57, "Organization" },
         { -58, "Nickname2" },
         { -59, "Member Name" },
         { -60, "Position" },
         { -221, "!DefaultCalendarLocale" },
         { -222, "!StartTime" },
         { -224, "!DefaultCalendarDateFormat" },
         { -61, "!Event" },
         { -62, "!Task" },
         { -63, "!Summary" },
         { -64, "!Description" },
         { -91, "!TimezoneID" },
         { -92, "!Content Type" },
         { -95, "!PreferenceVersion" },
         { -101, "Other Address" },
         { -102, "Other Address Street" },
         { -103, "Other Address PO Box" },
         { -104, "Other Address City" },
         { -105, "Other Address State" },
         { -106, "Other Address Postal Code" },
         { -107, "Other Address Country" },
         { -108, "Other Fax" },
         { -109, "Other Phone" },
         { -110, "Mailing Address" },
         { -111, "Mailing Address Street" },
         { -112, "Mailing Address PO Box" },
         { -113, "Mailing Address City" },
         { -114, "Mailing Address State" },
         { -115, "Mailing Address Postal Code" },
         { -116, "Mailing Address Country" },
         { -119, "Other Fax 2" },
         { -120, "Other Phone 2" },
         { -123, "Other Fax 3" },
         { -124, "Other Phone 3" },
         { -126, "Audio" },
         { -127, "Audio URL" },
         { -128, "Assistant Name" },
         { -129, "Assistant Title" },
         { -130, "Assistant Phone" },
         { -131, "Billing Information" },
         { -132, "Callback Phone" },
         { -133, "Companies" },
         { -134, "Account" },
         { -135, "Department" },
         { -136, "Extension" },
         { -137, "User 1" },
         { -138, "User 2" },
         { -139, "User 3" },
         { -141, "Customer ID" },
         { -142, "Full Name" },
         { -143, "Government ID" },
         { -144, "Home Notes" },
         { -145, "Priority Low Normal High" },
         { -146, "Initials" },
         { -147, "ID Status" },
         { -148, "ISDN" },
         { -149, "Journal Yes No" },
         { -150, "Last Attempt" },
         { -151, "Last Meeting" },
         { -152, "Last Reach" },
         { -153, "Last Results" },
         { -154, "Manager Name" },
         { -155, "Message Class" },
         { -158, "Office Location" },
         { -160, "Profession" },
         { -161, "Radio Phone" },
         { -163, "Record Creator" },
         { -164, "Selected Mailing Address" },
         { -165, "Sensitivity" },
         { -167, "Telex" },
         { -168, "TTY TTD Phone" },
         { -169, "Unread Yes No" },
         { -170, "User 4" },
         { -171, "User 5" },
         { -172, "User 6" },
         { -173, "User 7" },
         { -174, "User 8" },
         { -175, "User 9" },
         { -176, "User 10" },
         { -177, "User 11" },
         { -178, "User 12" },
         { -179, "User 13" },
         { -180, "User 14" },
         { -181, "User 15" },
         { -182, "User Certificate" },
         { -183, "Yomi Company Name" },
         { -184, "Yomi First Name" },
         { -185, "Yomi Last Name" },
         { -187, "Push To Talk" },
         { -188, "Busy Status" },
         { -189, "Call" },
         { -190, "Card Data" },
         { -191, "Complete" },
         { -192, "Other Contacts" },
         { -193, "Date Completed" },
         { -194, "Date Due" },
         { -195, "Importance" },
         { -196, "No End Date" },
         { -197, "No Start Date" },
         { -198, "Ordinal" },
         { -199, "Owner" },
         { -200, "Percent Complete" },
         { -201, "Reminder Override Default" },
         { -202, "Reminder Play Sound" },
         { -203, "Reminder Sound File" },
         { -204, "Reminder Time" },
         { -205, "!Role" },
         { -206, "Schedule Plus Priority" },
         { -207, "Start Date" },
         { -208, "Status" },
         { -209, "Status On Completion Recpts" },
         { -210, "Status Update Recpts" },
         { -211, "Team Task Yes No" },
         { -212, "SIP Phone" },
         { -213, "File As" },
         { -220, "Home Cell Number" },
         { -219, "Work Cell Number" },
         { -236, "!Attachment" },
         { -275, "!AttachmentInfo" },
         { -289, "!FileRefs" },
         { -230, "!File_Description" },
         { -231, "!File_Directory" },
         { -233, "!File_Name" },
         { -235, "!File_Size" },
         { -302, "!Folder_Name" },
         { -301, "!FolderUNID" },
         { -303, "!Folder_Role" },
         { -304, "!Folder_Selected" },
         { -305, "!SrcFolderUNID" },
         { -237, "EMail To" },
         { -238, "EMail CC" },
         { -239, "EMail BCC" },
         { -240, "EMail From" },
         { -241, "EMail Reply-To" },
         { -242, "EMail Subject" },
         { -243, "EMail Text" },
         { -276, "Email Html Text" },
         { -244, "EMail Orig Date" },
         { -245, "EMail Received Date" },
         { -246, "EMail Expires Date" },
         { -247, "EMail Read" },
         { -248, "EMail Read Receipt Requested" },
         { -249, "EMail Delivery Receipt Requested" },
         { -250, "EMail Sensitivity" },
         { -251, "EMail Priority" },
         { -253, "EMail Message-ID" },
         { -254, "EMail In-Reply-To" },
         { -284, "EMail In-Smart-Reply-To" },
         { -277, "EMail In-Forward-To" },
         { -285, "EMail In-Smart-Forward-To" },
         { -278, "EMail Body Size" },
         { -255, "EMail Content-Type" },
         { -65, "!Gud Device Record ID" },
         { -268, "EMail Read Change Only" },
         { -269, "X-IBM-ENCRYPTED" },
         { -272, "X-IBM-SIGNED" },
         { -273, "X-IBM-ENCRYPT-ERROR" },
         { -274, "X-IBM-ENCRYPT-PEND" },
         { -270, "X-IBM-TruncAtt" },
         { -271, "X-IBM-TruncBody" },
         { -265, "UID" },
         { -266, "X-IBM-ORGANIZER-IS-OWNER" },
         { -281, "EMail Flag status" },
         { -282, "X-IBM-COMPANION-POLICY" },
         { -283, "X-IBM-EVENTTYPE" },
         { -286, "X-IBM-ENCRYPT-ERROR-DESC" },
         { -287, "EMail Conversation" },
         { -288, "X-IBM-KEEPPRIVATE" },
         { -290, "Email Return Receipt" },
         { -291, "Email RespondedTo" },
         { -292, "Document_UNID" },
         { -293, "Content Language" },
         { -294, "Email Traveler_AppConfig" },
         { -295, "EMail Flag date" },
         { -296, "EMail Flag text" },
         { -297, "EMail Form" },
         { -299, "Email Comment Text" },
         { -300, "EMail Comment Content-Type" },
         { -298, "EMAIL NoticeIcon" },
         { -307, "Email Stream Full Mime" },
         { -309, "Email Stream Full Mime - Encoding" },
         { -310, "List Name" },
         { -311, "Member" },
         { -312, "Kind" },
         { -306, "Abstract" },
         { -313, "List Description" },
         { -314, "Email Stream Full Mime Data"},
         { -315, "Email S/MIME Encrypted"},
         { -316, "Email S/MIME Signed"}
         };

   /**
    * Keyed by the protocol name and holding the TSS code. A HashMap sized to the table length may
    * still resize at the default load factor; the sizing is only a hint.
    */
   private static final Map<Object, Object> s_oldToNewFieldIds = new HashMap<Object, Object>(ACTION_FIELDS.length);
   private static final Map<Object, Object> s_newToOldFieldIds = new HashMap<Object, Object>(ACTION_FIELDS.length);
   static {
      // Each name and each code must appear only once in ACTION_FIELDS. A duplicate makes put
      // return the earlier value and trips the assertion during class initialization, so a clash
      // shows up the first time the class is used.
      for (int i = 0; i < ACTION_FIELDS.length; ++i) {
         // The put happens inside the assertion argument, so the map is filled even when the check
         // passes. Moving the put out of this call would leave the map empty.
         Assertion.t(null == s_oldToNewFieldIds.put(ACTION_FIELDS[i][1], ACTION_FIELDS[i][0]), "ACTION_FIELDS[i][1]="
               + ACTION_FIELDS[i][1] + ";ACTION_FIELDS[i][0]=" + ACTION_FIELDS[i][0] + ";i=" + i);
         Assertion.t(null == s_newToOldFieldIds.put(ACTION_FIELDS[i][0], ACTION_FIELDS[i][1]), "ACTION_FIELDS[i][1]="
               + ACTION_FIELDS[i][1] + ";ACTION_FIELDS[i][0]=" + ACTION_FIELDS[i][0] + ";i=" + i);
      }
   }

   /**
    * Translates from a protocol field ID to a TSS field ID
    * 
    * @param oldValue
    *           the field ID from the protocol
    * @return the TSS field ID to use when creating actions, or 0 if the value is unknown.
    */
   public static int oldToNewFieldID(String oldValue) {
      // Lookup is exact and case sensitive, so "e-mail" does not match "E-Mail". A null name is
      // not in the table and maps to 0.
      Object newValue = s_oldToNewFieldIds.get(oldValue);
      // Every TSS code in the table is negative, so 0 can stand for "unknown" without colliding
      // with a real field.
      if (newValue == null)
         return 0;
      // Values in the table are autoboxed int literals, so this unboxing cast holds for every
      // entry.
      return (Integer) newValue;
   }

   /**
    * Translates from the TSS field id to the protocol field id
    * 
    * @param newValue
    *           the TSS field id
    * @return the protocol field id, or null if the arguement is not valid
    */
   public static String newToOldFieldID(int newValue) {
      // The int is autoboxed to Integer to match the table keys; an unlisted code gives null
      // rather than an exception.
      return (String) s_newToOldFieldIds.get(newValue);
   }

   /**
    * Describes a mapping between the action type that is used by a protocol, and the type that is supported by the traveler TSS.
    * The first element of the array is the TSS value and the second is the protocol specific value.
    */
   private static final Object[][] ACTION_TYPEVALS = new Object[][] {
      { -1, "Preference" },
      {	-253, "Devicepreference" },
      {	-254, "Devicemetainfo" },
      { -2, "Contact" },
      { -3, "Event" },
      { -4, "Task" },
      { -5, "Note" },
      { -23, "File" },
      { -24, "MIMEType" },
      { -25, "SyncML" },
      { -26, "EMail" },      
      { -27, "Folder" },      
      { -19, "*" },
      { -20, "" } };

   /**
    * Unlike the field maps, these are filled without a duplicate check, so a repeated name or code
    * silently keeps the last row.
    */
   private static final Map<Object, Object> s_oldToNewType = new HashMap<Object, Object>(ACTION_TYPEVALS.length);
   private static final Map<Object, Object> s_newToOldType = new HashMap<Object, Object>(ACTION_TYPEVALS.length);
   static {
      // "*" maps to -19 and the empty string to -20, so an empty protocol type still gets a
      // nonzero code rather than 0.
      for (int i = 0; i < ACTION_TYPEVALS.length; ++i) {
         s_oldToNewType.put(ACTION_TYPEVALS[i][1], ACTION_TYPEVALS[i][0]);
         s_newToOldType.put(ACTION_TYPEVALS[i][0], ACTION_TYPEVALS[i][1]);
      }
   }

   /**
    * Describes a mapping between the action folder that is used by a protocol, and the folder that is supported by the traveler TSS.
    * The first element of the array is the TSS value and the second is the protocol specific value.
    */
   private static final Object[][] ACTION_FOLDERVALS = new Object[][] {
         { -8, "Personal" },
         { -234, "Devicepreference" },
         { -9, "Contacts" },
         { -10, "Events" },
         { -11, "Tasks" },
         { -12, "Notes" },
         { -13, "Preference" },
         { -14, "Public" },
         { -15, "Unfiled" },
         { -16, "Security Matrix" },
         { -17, "Business" },
         { -18, "Confidential" },
         { -22, "Default" },
         { -19, "*" }, { -20, "" } };

   /**
    * The folder table reuses -19 for "*" and -20 for "" as in the type table. Its codes share no
    * other values with the type codes, but they are looked up in separate maps.
    */
   private static final Map<Object, Object> s_oldToNewFolder = new HashMap<Object, Object>(ACTION_FOLDERVALS.length);
   private static final Map<Object, Object> s_newToOldFolder = new HashMap<Object, Object>(ACTION_FOLDERVALS.length);
   static {
      // Rows are put in order, so if a code or name were listed twice, the later row would win in
      // that direction.
      for (int i = 0; i < ACTION_FOLDERVALS.length; ++i) {
         s_oldToNewFolder.put(ACTION_FOLDERVALS[i][1], ACTION_FOLDERVALS[i][0]);
         s_newToOldFolder.put(ACTION_FOLDERVALS[i][0], ACTION_FOLDERVALS[i][1]);
      }
   }

   /**
    * Translates from a protocol action type to a TSS action type
    * 
    * @param oldValue
    *           the action type from the protocol
    * @return the TSS action type to use when creating actions, or 0 if the value is unknown.
    */
   public static int oldToNewType(String oldValue) {
      // Returns 0 for an unknown or null type name, including names that differ only by case.
      Object newValue = s_oldToNewType.get(oldValue);
      if (newValue == null)
         return 0;
      return (Integer) newValue;
   }

   /**
    * Translates from a protocol action folder to a TSS folder int
    * 
    * @param oldValue
    *           the action folder from the protocol
    * @return the TSS folder to use when creating actions, or 0 if the value is unknown.
    */
   public static int oldToNewFolder(String oldValue) {
      // "Devicepreference" is both a type name and a folder name here; only this folder map
      // decides that it becomes -234.
      Object newValue = s_oldToNewFolder.get(oldValue);
      if (newValue == null)
         return 0;
      return (Integer) newValue;
   }

   /**
    * Translates from a TSS folder int to a protocol action folder
    * 
    * @param newValue
    *           the TSS folder
    * @return the protocol action folder, or null if unknown
    */
   public static String newToOldFolder(int newValue) {
      // Null means the code is not in the folder table; callers must handle it before using the
      // string.
      return (String) s_newToOldFolder.get(newValue);
   }

   /**
    * Translates from a TSS action type to a protocol action type
    * 
    * @param newValue
    *           the TSS action type
    * @return the protocol action type, or null if unknown TSS types
    */
   public static String newToOldType(int newValue) {
      return (String) s_newToOldType.get(newValue);
   }

   /**
    * Maps the numeric folder role 1 to 5 (Inbox, Drafts, Sent, Outbox, Trash) to its name. Any
    * other id, including 0, becomes "Custom".
    */
   public static String folderRoleIdtoFolderRoleString(int folderRoleId) {
      String roleString;
      switch(folderRoleId) {
         case 1:
            roleString = "Inbox";
            break;
         case 2:
            roleString = "Drafts";
            break;
         case 3:
            roleString = "Sent";
            break;
         case 4:
            roleString = "Outbox";
            break;
         case 5:
            roleString = "Trash";
            break;
         default:
            roleString = "Custom";
      }
      return roleString;
   }
   
   /**
    * This reverses folderRoleIdtoFolderRoleString but ignores case, so "inbox" gives 1. Null,
    * "Custom" or any unknown name gives 0. The round trip is therefore not exact: "Custom" becomes
    * 0, and 0 becomes "Custom".
    */
   public static int folderRoleStringtoFolderRoleId(String folderRoleString) {
      int role = 0;
      if ("Inbox".equalsIgnoreCase(folderRoleString)) {
         role = 1;
      } else if ("Drafts".equalsIgnoreCase(folderRoleString)) {
         role = 2;
      } else if ("Sent".equalsIgnoreCase(folderRoleString)) {
         role = 3;
      } else if ("Outbox".equalsIgnoreCase(folderRoleString)) {
         role = 4;
      } else if ("Trash".equalsIgnoreCase(folderRoleString)) {
         role = 5;
      }
      return role;
   }

}
