/*
 * Holds the criteria one BackEndMonitorEnum pass applies: a last-sync anchor, a folder name, an
 * info type and an earliest date of interest. It also keeps a growing list of master document
 * GUIDs already accepted, so that each compound entry passes only once. needsProcessing makes the
 * per-entry decision. The static helpers translate between sync-side folder names and
 * parenthesized back-end system folder names, and classify a back-end folder's role. Because the
 * GUID list is never cleared, a filter reused across passes keeps rejecting GUIDs it accepted
 * earlier.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.logging.XLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackEndMonitorFilter {
   /**
    * Milliseconds since the epoch; with the default 0 the date test in needsProcessing accepts any
    * non-negative modification date.
    */
   private long syncAnchorLast = 0L;
   private String folderNamesFilter = null;
   private int infoTypeLookup = 0;
   /**
    * Filled as a side effect of needsProcessing for compound entries; lookups scan the list
    * linearly.
    */
   private final List<String> alreadyProcessedMasterDocGUIDs = new ArrayList();
   private Timestamp earliestDateInterested = new Timestamp(0L);
   /**
    * One day in milliseconds, the margin allowed for the timestamp check in needsProcessing.
    */
   private static final long DAY_IN_MILLISECONDS = 86400000L;

   public void addAlreadyProcessedMasterDocGUIDs(String aNewAlreadyProcessedMasterDocGUID) {
      this.alreadyProcessedMasterDocGUIDs.add(aNewAlreadyProcessedMasterDocGUID);
   }

   /**
    * Matching is exact and case-sensitive, so "Trash" becomes "($SoftDeletions)" while "trash" and
    * any other name, or null, come back unchanged.
    */
   public static String caf2domFolderName(String cafFolderName) {
      if(cafFolderName != null) {
         String tempFolder = cafFolderName;
         if(cafFolderName.equals("Inbox")) {
            tempFolder = "($Inbox)";
         } else if(cafFolderName.equals("Sent Items")) {
            tempFolder = "($Sent)";
         } else if(cafFolderName.equals("Drafts")) {
            tempFolder = "($Drafts)";
         } else if(cafFolderName.equals("Trash")) {
            tempFolder = "($SoftDeletions)";
         } else if(cafFolderName.equals("Junk")) {
            tempFolder = "($JunkMail)";
         }

         return tempFolder;
      } else {
         return cafFolderName;
      }
   }

   /**
    * Inverse of caf2domFolderName for the same five system folders; other names and null come back
    * unchanged.
    */
   public static String dom2cafFolderName(String domFolderName) {
      if(domFolderName != null) {
         String tempFolder = domFolderName;
         if(domFolderName.equals("($Inbox)")) {
            tempFolder = "Inbox";
         } else if(domFolderName.equals("($Sent)")) {
            tempFolder = "Sent Items";
         } else if(domFolderName.equals("($Drafts)")) {
            tempFolder = "Drafts";
         } else if(domFolderName.equals("($SoftDeletions)")) {
            tempFolder = "Trash";
         } else if(domFolderName.equals("($JunkMail)")) {
            tempFolder = "Junk";
         }

         return tempFolder;
      } else {
         return domFolderName;
      }
   }

   String getFolderNamesFilter() {
      return this.folderNamesFilter;
   }

   public int getInfoTypeLookup() {
      return this.infoTypeLookup;
   }

   public void setInfoTypeLookup(int lookup) {
      this.infoTypeLookup = lookup;
   }

   long getSyncAnchorLast() {
      return this.syncAnchorLast;
   }

   public void init() {
   }

   public boolean isAlreadyProcessedMasterDocGUIDs(String aMasterDocGUID) {
      return this.alreadyProcessedMasterDocGUIDs.contains(aMasterDocGUID);
   }

   /**
    * Checks run in order: deletes always pass, then entries already flagged for processing, then
    * the date window. With anchor T, a real modification date of T+5min and a timestamp of T-2h,
    * the entry passes because T-2h is within the one-day margin; a timestamp of T-25h fails.
    */
   public boolean needsProcessing(SyncObjWithDate syncObjWithDate, boolean isCompoundEntry) {
      SyncObj syncObj = syncObjWithDate.getSyncObj();
      if(syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
         return true;
      } else if(syncObjWithDate.isNeedsProcessing()) {
         return true;
      } else if(syncObjWithDate.getRealModDate() >= this.syncAnchorLast && syncObj.getTimestamp().getTime() >= this.syncAnchorLast - 86400000L) {
         // Modified since the last anchor; the timestamp check allows a one-day margin
         if(isCompoundEntry) {
            if(this.isAlreadyProcessedMasterDocGUIDs(syncObj.getGUID())) {
               if(XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorFilter", "needsProcessing", 257, 0, "No processing required, MasterDoc(" + syncObj.getGUID() + " was already processed");
               }

               return false;
            } else {
               this.addAlreadyProcessedMasterDocGUIDs(syncObj.getGUID());
               return true;
            }
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public void setFolderNamesFilter(String newFolderNamesFilter) {
      this.folderNamesFilter = newFolderNamesFilter;
   }

   public void setTimeFilter(Date syncAnchorLastDate) {
      // The anchor is stored as epoch milliseconds; a null date throws NullPointerException.
      this.syncAnchorLast = syncAnchorLastDate.getTime();
   }

   @Override
   public String toString() {
      StringBuilder buffer = new StringBuilder(250);
      buffer.append("BackEndMonitor Filter: AnchorLast=" + new Date(this.getSyncAnchorLast()));
      buffer.append(", InfoTypeFilter=");
      // Info types without a case are printed as "Unknown".
      switch(this.infoTypeLookup) {
      case ActionConstants.FIELD_TYPE_EMAIL_ID:
         buffer.append("Event, ");
         break;
      case ActionConstants.FIELD_TYPE_NOTE_ID:
         buffer.append("Memo Note (Journal), ");
         break;
      case ActionConstants.FIELD_TYPE_TASK_ID:
         buffer.append("Task, ");
         break;
      case ActionConstants.FIELD_TYPE_EVENT_ID:
         buffer.append("Event, ");
         break;
      case ActionConstants.FIELD_TYPE_CONTACT_ID:
         buffer.append("Contact, ");
         break;
      default:
         buffer.append("Unknown, ");
      }

      return buffer.toString();
   }

   /**
    * Only four system folders get a named role; "($JunkMail)", every other name and null all give
    * "Custom".
    */
   public static String getFolderRole(String domFolderName) {
      if(domFolderName != null) {
         String tempFolder = domFolderName;
         String role = "Custom";
         if(domFolderName.equals("($Inbox)")) {
            role = "Inbox";
         } else if(domFolderName.equals("($Sent)")) {
            role = "Sent";
         } else if(domFolderName.equals("($Drafts)")) {
            role = "Drafts";
         } else if(domFolderName.equals("($SoftDeletions)")) {
            role = "Trash";
         }

         return role;
      } else {
         return "Custom";
      }
   }

   /**
    * Defaults to the epoch and is passed to convertMDI2SyncObjs when BackEndMonitorEnum fetches
    * further documents.
    */
   public Timestamp getEarliestDateInterested() {
      return this.earliestDateInterested;
   }

   public void setEarliestDateInterested(Timestamp reqEarliestDateInterested) {
      this.earliestDateInterested = reqEarliestDateInterested;
   }
}
