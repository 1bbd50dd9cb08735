/*
 * Runs a prime sync for one user and reports it as a status code. The caller picks the data types
 * and folders to sync, or all of them, and sync checks preconditions before starting an inner
 * action. That action logs on through an HTTP action manager, queues alert-sync, trigger and poll
 * actions for each type, asks for change counts and logs out. Server responses come back through
 * doWork, which keeps the logon response, sets error or requeue flags and files change counters by
 * device. run reads those flags to stop early and to choose the status, then logs a summary per
 * device and may send a push alert.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionAlertSync;
import com.pelrara.sync.TSS.Action.ActionAlertSyncResponse;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionMgrLocal2;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionPollAlertedSync;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRecordCount;
import com.pelrara.sync.TSS.Action.ActionRetrievePrimeSyncCount;
import com.pelrara.sync.TSS.Action.ActionTriggerAlertSync;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.UpdateSyncTimestampFolder;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PrimeSync {
   /**
    * Status codes returned by sync and run; translateErrorCode maps each one to the matching STR_
    * text below, so a new code needs a constant, a string and a switch case kept in step.
    */
   public static final int STATUS_OK = 0;
   public static final int STATUS_INTERNAL_ERROR = 1;
   public static final int STATUS_BAD_CALL = 2;
   public static final int STATUS_SYNC_IN_PROGRESS = 3;
   public static final int STATUS_LOGIN_FAILED = 4;
   public static final int STATUS_NOT_RUNNING = 5;
   public static final int STATUS_DELETE_IN_PROGRESS = 6;
   public static final int STATUS_USER_NOT_AUTHORIZED = 7;
   public static final int STATUS_TIMEOUT = 8;
   public static final int STATUS_QUIT = 9;
   public static final int STATUS_CHANGEDEVICEID_IN_PROGRESS = 10;
   public static final int STATUS_REQUEUE_FOR_FIRST_SYNC = 11;
   public static final int STATUS_SETCONFIG_IN_PROGRESS = 12;
   public static final String STR_STATUS_OK = "OK";
   public static final String STR_STATUS_INTERNAL_ERROR = "Internal Error";
   public static final String STR_STATUS_BAD_CALL = "Bad Call";
   public static final String STR_STATUS_SYNC_IN_PROGRESS = "Sync already in progress";
   public static final String STR_STATUS_LOGIN_FAILED = "Login Failed";
   public static final String STR_STATUS_NOT_RUNNING = "Server not running";
   public static final String STR_STATUS_DELETE_IN_PROGRESS = "Delete already in progress";
   public static final String STR_STATUS_USER_NOT_AUTHORIZED = "User not authorized";
   public static final String STR_STATUS_TIMEOUT = "Timed out";
   public static final String STR_STATUS_QUIT = "Task quit";
   public static final String STR_STATUS_CHANGEDEVICEID_IN_PROGRESS = "Change device ID in progress";
   public static final String STR_STATUS_REQUEUE_FOR_FIRST_SYNC = "Requeue for First Sync";
   public static final String STR_STATUS_SETCONFIG_IN_PROGRESS = "Set Config in progress";
   /**
    * The sync request, with one entry per data type and folder and the device name left null; run
    * walks it in insertion order, so the order of the add calls decides which types are synced
    * first and where an early stop cuts the run off.
    */
   public final List<ChangeCounter> databases;
   /**
    * Results keyed by device name, filled by doWork from record-count responses while run
    * executes; clear does not reset it, so counters from an earlier sync on this instance stay.
    */
   final PrimeSyncChangeCounters cCounters = new PrimeSyncChangeCounters();
   final String user;
   /**
    * Set by addPreferences; when true, run also asks for the device-preference count, and sync
    * accepts the request even if no database was added.
    */
   boolean checkPreferences;
   boolean isReevaluate;

   public PrimeSync(String userid, boolean isReevaluate) {
      this.user = userid;
      this.isReevaluate = isReevaluate;
      this.databases = new ArrayList<>();
   }

   /**
    * Queues Folder first, then Events, EMail, Contacts, Tasks and Memos, and turns on preferences;
    * a first sync can make run stop after a single type, and in that case only Folder is synced.
    */
   public void addAllPims() {
      this.addFolder();
      this.addEvents();
      this.addEmail();
      this.addContacts();
      this.addTasks();
      this.addMemos();
      this.addPreferences();
   }

   public void addPreferences() {
      this.checkPreferences = true;
   }

   public void addEvents() {
      this.addDatabase("Event", "Events");
   }

   public void addMemos() {
      this.addDatabase("Note", "Unfiled");
   }

   public void addTasks() {
      this.addDatabase("Task", "Tasks");
   }

   public void addContacts() {
      this.addDatabase("Contact", "Unfiled");
   }

   public void addEmail() {
      this.addDatabase("EMail", "*");
   }

   public void addFolder() {
      this.addDatabase("Folder", "*");
   }

   /**
    * Each call appends a new entry even when the same type and folder are already listed, so a
    * repeated call makes run queue that type's actions twice.
    */
   public void addDatabase(String pimType, String folder) {
      this.databases.add(new ChangeCounter(null, pimType, folder));
   }

   public void clear() {
      this.databases.clear();
      this.checkPreferences = false;
   }

   /**
    * Both views expose the counters gathered by run; changeCounterList gives null for a device
    * that has no counters.
    */
   public Set<String> deviceNameSet() {
      return this.cCounters.deviceNameSet();
   }

   public List<ChangeCounter> changeCounterList(String deviceName) {
      return this.cCounters.changeCounterList(deviceName);
   }

   /**
    * Checks run in a fixed order, and the first one that fails decides the status: a null or empty
    * user, or nothing requested, gives STATUS_BAD_CALL; then a pending quit, a stopped server and
    * a nonzero user lookup result are tested. Example: user "" with all PIMs added returns 2
    * without contacting the server.
    */
   public int sync() {
      if (this.user != null && this.user.length() != 0 && (!this.databases.isEmpty() || this.checkPreferences)) {
         if (Dispatch.isQuitRequested()) {
            return STATUS_QUIT;
         } else if (!SIServer.isStarted()) {
            return STATUS_NOT_RUNNING;
         } else {
            // Filled by lookupUser; only the lookup's return code is used here.
            DominoDBInfo dbInfo = new DominoDBInfo();
            if (Dispatch.getNativeAccess().lookupUser(this.user, true, dbInfo, true, true, true, "PrimeSync") != 0) {
               return STATUS_USER_NOT_AUTHORIZED;
            } else {
               // A fresh action is built for each call, so logon state and flags start empty each
               // time.
               PrimeSync.PrimeSyncAction primeAction = new PrimeSync.PrimeSyncAction();
               return primeAction.run();
            }
         }
      } else {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync", "sync", 290, 0, "Invalid user or no databases specified for prime sync for user " + this.user);
         }

         return STATUS_BAD_CALL;
      }
   }

   /**
    * The whole command text is used as the user id, and every data type plus preferences is
    * requested; a null command yields null instead of an object.
    */
   public static PrimeSync createPrimeSyncFromCommand(String command, boolean isReevaluate) {
      if (command == null) {
         return null;
      } else {
         PrimeSync retVal = new PrimeSync(command, isReevaluate);
         retVal.addAllPims();
         return retVal;
      }
   }

   /**
    * For each of the six types whose field id resolves, sets both stored timestamps to zero when a
    * row exists with a nonzero last sync time; missing rows and rows already at zero are left
    * alone. A PersistenceException ends the loop and is logged at INFO rather than thrown.
    */
   public static void reevaluateCommand(long accountId) {
      try {
         List<FieldID> fieldIdList = new ArrayList<>();
         fieldIdList.add(OreDB.fieldNameToFieldID("Folder"));
         fieldIdList.add(OreDB.fieldNameToFieldID("Contact"));
         fieldIdList.add(OreDB.fieldNameToFieldID("EMail"));
         fieldIdList.add(OreDB.fieldNameToFieldID("Event"));
         fieldIdList.add(OreDB.fieldNameToFieldID("Note"));
         fieldIdList.add(OreDB.fieldNameToFieldID("Task"));
         // One transaction is started before the loop, and commitTransaction runs at the end of
         // each pass.
         TransactionManager.startTransaction();
         Iterator<FieldID> fieldIter = fieldIdList.iterator();

         while(fieldIter.hasNext()) {
            FieldID fieldId = fieldIter.next();
            if (null != fieldId) {
               SelectSyncTimestampFolder.ResultRow syncTimeResults = SelectSyncTimestampFolder.getOneRow(accountId, fieldId.getValue());
               if (null != syncTimeResults && 0L != syncTimeResults.tsLastSyncTime) {
                  UpdateSyncTimestampFolder.execute(0L, 0L, accountId, fieldId.getValue());
               }
            }

            TransactionManager.commitTransaction();
         }
      } catch (PersistenceException e) {
         if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "PrimeSync", "reevaluateCommand", 730, 0, e);
         }
      }

   }

   /**
    * Returns the same text as the STR_STATUS constants for codes 0 to 12; any other code gives an
    * empty string rather than an exception.
    */
   public static String translateErrorCode(int code) {
      switch(code) {
      case 0:
         return "OK";
      case 1:
         return "Internal Error";
      case 2:
         return "Bad Call";
      case 3:
         return "Sync already in progress";
      case 4:
         return "Login Failed";
      case 5:
         return "Server not running";
      case 6:
         return "Delete already in progress";
      case 7:
         return "User not authorized";
      case 8:
         return "Timed out";
      case 9:
         return "Task quit";
      case 10:
         return "Change device ID in progress";
      case 11:
         return "Requeue for First Sync";
      case 12:
         return "Set Config in progress";
      default:
         return "";
      }
   }

   public String getUser() {
      return this.user;
   }

   /**
    * Holds the state of one prime sync run: the action manager hands server responses to doWork,
    * which sets the fields below, and run reads them after each add. These fields are only ever
    * set, never cleared.
    */
   final class PrimeSyncAction implements ActionProcessor {
      /**
       * First logon response seen by doWork; doLogin tests it for success and run takes the
       * session ticket from it.
       */
      private ActionLogonResponse logonResponse = null;
      private boolean complete = false;
      /**
       * Set by doWork for any exception response other than the requeue type; checked before each
       * action is queued.
       */
      private boolean errorsDetected = false;
      /**
       * Set by doWork when an exception response asks for a requeue; makes run stop queueing and
       * return STATUS_REQUEUE_FOR_FIRST_SYNC.
       */
      private boolean requeue = false;

      public int run() {
         // Stays STATUS_INTERNAL_ERROR unless a later step assigns it, so an exception caught
         // below returns this code.
         int syncResult = STATUS_INTERNAL_ERROR;
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 334, 0, "Prime Sync request made");
         }

         HTTPActionMgr amgr = null;

         try {
            // Asks the logon gate whether a prime sync logon may start for this user; STATUS_OK
            // and STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE both let the run go on.
            int rc = LogonGate.getInstance().startPSLogon(PrimeSync.this.user);
            // map the logon gate result onto a prime sync status
            if (LogonGate.STATUS_OK != rc && LogonGate.STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE != rc) {
               if (LogonGate.STATUS_DELETE_PENDING == rc) {
                  return STATUS_DELETE_IN_PROGRESS;
               }

               if (LogonGate.STATUS_TIMEOUT == rc) {
                  return STATUS_TIMEOUT;
               }

               if (LogonGate.STATUS_QUIT == rc) {
                  return STATUS_QUIT;
               }

               if (LogonGate.STATUS_CHANGEDEVICEID_PENDING == rc) {
                  return STATUS_CHANGEDEVICEID_IN_PROGRESS;
               }

               if (LogonGate.STATUS_SET_CONFIG_IN_PROGRESS == rc) {
                  return STATUS_SETCONFIG_IN_PROGRESS;
               }

               // Any other gate result, including codes not tested above, is reported as a sync
               // already in progress.
               return STATUS_SYNC_IN_PROGRESS;
            }

            if (XLog.isLoggable(XLog.FINER)) {
               XLog.zIMPLfiner("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 369, 0, "PrimeSync starting for user " + PrimeSync.this.user);
            }

            // The manager is built around this action, so the responses to every action added to
            // it reach doWork.
            amgr = (new ActionMgrLocal2(this)).getApplicationActionMgr();
            boolean login_ok = this.doLogin(PrimeSync.this.user, "primesync", amgr);
            // The gate is told the logon is finished before the result is checked, so this also
            // happens when the login failed.
            LogonGate.getInstance().completePSLogon(PrimeSync.this.user);
            if (!login_ok) {
               return STATUS_LOGIN_FAILED;
            }

            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 379, 0, "PrimeSync Logon success " + PrimeSync.this.user);
            }

            // login_ok is true only if logonResponse was set, so its ticket can be read here; the
            // actions that follow run under that session.
            amgr.setSessionId(this.logonResponse.getTicket());
            // Types whose sync actions were queued; their count requests are added after the loop,
            // once every sync action has been queued.
            List<ChangeCounter> databasesRetrievePrimeSyncCount = new ArrayList<>();
            Iterator<ChangeCounter> db_iter = PrimeSync.this.databases.iterator();

            while(db_iter.hasNext()) {
               ChangeCounter ccounter = db_iter.next();
               String infoType = ccounter.getType();
               String folder = ccounter.getFolder();
               // An add can lead to doWork setting a flag, so both flags are checked again before
               // each step; once one is set, nothing more is queued for this type.
               if (!this.errorsDetected && !this.requeue) {
                  amgr.add(new ActionAlertSync(folder, infoType, 100));
               }

               if (!this.errorsDetected && !this.requeue) {
                  amgr.add(new ActionTriggerAlertSync(folder, infoType));
               }

               if (!this.errorsDetected && !this.requeue) {
                  amgr.add(new ActionPollAlertedSync(folder, infoType, 1800000));
               }

               if (!this.errorsDetected && !this.requeue) {
                  databasesRetrievePrimeSyncCount.add(ccounter);
               }

               // On errors the loop breaks only if types remain; an error on the last type ends
               // the loop anyway.
               if (this.errorsDetected && db_iter.hasNext()) {
                  if (XLog.isLoggable(XLog.FINE)) {
                     XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 419, 0, "Errors were detected during sync of " + infoType + ", so aborting the remaining data types of this prime sync.");
                  }
                  break;
               }

               // A requeue stops the loop at once, and types already queued still get their count
               // requests below.
               if (this.requeue) {
                  if (XLog.isLoggable(XLog.FINE)) {
                     XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 426, 0, "First sync of " + infoType + " detected, so aborting this and the remaining data types of this prime sync and kicking off another prime sync to get this and the remaining changes.");
                  }
                  break;
               }

               // When the session reports a first sync and types remain, the rest of this run is
               // dropped and a new change is submitted for the user to cover them. Example: with
               // Folder, Events and EMail requested and a first sync seen on Folder, only Folder
               // is synced and counted here.
               if (amgr.getSession().isFirstSync() && db_iter.hasNext()) {
                  if (XLog.isLoggable(XLog.FINE)) {
                     XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 433, 0, "First sync of " + infoType + " detected, so aborting the remaining data types of this prime sync and kicking off another prime sync to get the remaining changes.");
                  }

                  ChangeProcessor.getInstance().submitChange(PrimeSync.this.user);
                  break;
               }
            }

            Iterator<ChangeCounter> dbRPSC_iter = databasesRetrievePrimeSyncCount.iterator();

            while(dbRPSC_iter.hasNext()) {
               ChangeCounter ccounter = dbRPSC_iter.next();
               amgr.add(new ActionRetrievePrimeSyncCount(ccounter.getFolder(), ccounter.getType()));
            }

            // The preference count is requested only when preferences were asked for and no error
            // or requeue was flagged.
            if (PrimeSync.this.checkPreferences && !this.errorsDetected && !this.requeue) {
               amgr.add(new ActionRetrievePrimeSyncCount("Preference", "Devicepreference"));
            }

            // Logout is queued after an error or requeue as well, so the session opened by doLogin
            // is closed on those paths too.
            amgr.add(new ActionLogout());
            {
               // Builds one summary line per device from the counters doWork collected, logs it
               // and empties the builder for the next device. Example: device d1 with an EMail
               // counter of 2 inserts and 1 delete gives "PrimeSync completed for device d1
               // EMail(INS:2,DEL:1)".
               StringBuilder sb = new StringBuilder(32);
               Set<String> deviceSet = PrimeSync.this.cCounters.deviceNameSet();
               if (null != deviceSet && !deviceSet.isEmpty()) {
                  Iterator<String> deviceIter = deviceSet.iterator();

                  while(deviceIter.hasNext()) {
                     String device = deviceIter.next();
                     sb.append("PrimeSync completed for device ").append(device);
                     boolean isSomethingChanged = false;
                     Iterator<ChangeCounter> counterIter = PrimeSync.this.cCounters.changeCounterList(device).iterator();

                     while(counterIter.hasNext()) {
                        String separator = "";
                        ChangeCounter cc = counterIter.next();
                        // Counters with a record count of zero are left out, and separator puts
                        // commas only between the parts that are nonzero.
                        if (cc.getRecordCnt() > 0) {
                           isSomethingChanged = true;
                           sb.append(' ').append(cc.getType()).append('(');
                           if (cc.getInsertCnt() > 0) {
                              sb.append("INS:").append(cc.getInsertCnt());
                              separator = ",";
                           }

                           if (cc.getUpdateRealCnt() > 0) {
                              sb.append(separator).append("UPD:").append(cc.getUpdateRealCnt());
                              separator = ",";
                           }

                           if (cc.getDeleteCnt() > 0) {
                              sb.append(separator).append("DEL:").append(cc.getDeleteCnt());
                              separator = ",";
                           }

                           if (cc.getStatusFlagsCnt() > 0) {
                              sb.append(separator).append("READ:").append(cc.getStatusFlagsCnt());
                           }

                           sb.append(')');
                        }
                     }

                     if (!isSomethingChanged) {
                        sb.append(" no changes detected");
                     }

                     if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 502, 0, sb.toString());
                     }

                     sb.setLength(0);
                     // A content-available alert is sent to a device only when something changed
                     // for it and the push feature is enabled for this user, after the configured
                     // delay.
                     if (isSomethingChanged && Gatekeeper.APNS_VERSE_PUSH_ALERTS_PRIMESYNC.isFeatureEnabled(PrimeSync.this.user)) {
                        AlertManager.getInstance().sendAlert_ContentAvailable(ListenerStore.getInstance().getRecord(PrimeSync.this.user, device), Configuration.NTS_PUSH_ALERTS_PRIMESYNC_DELAY.getLong());
                     }
                  }
               } else if (!this.errorsDetected && !this.requeue && XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 515, 0, "No devices returned on primesync");
               }
            }

            // Errors win: if both flags are set, the result is STATUS_INTERNAL_ERROR.
            if (this.errorsDetected) {
               syncResult = STATUS_INTERNAL_ERROR;
               if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 522, 0, "Errors detected during primesync.");
               }

               return syncResult;
            }

            if (this.requeue) {
               if (XLog.isLoggable(XLog.FINER)) {
                  XLog.zIMPLfiner("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 526, 0, "Sync needs to be requeued for a first sync");
               }

               syncResult = STATUS_REQUEUE_FOR_FIRST_SYNC;
               return syncResult;
            }

            syncResult = STATUS_OK;
            return syncResult;
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "run", 537, 0, "Error running a primesync for user " + PrimeSync.this.user, e);
            }
         } finally {
            if (amgr != null) {
               amgr = null;
            }

            // The finally block runs on every return in the try block and after a caught
            // exception, so the action is marked complete on each path.
            this.setIsCompleted();
         }

         return syncResult;
      }

      /**
       * True once run has finished, including when it ended with an exception.
       */
      public boolean isCompleted() {
         return this.complete;
      }

      private void setIsCompleted() {
         this.complete = true;
      }

      /**
       * Returns true only if a logon response has arrived and reports success; it reads
       * logonResponse right after the add, so doWork must already have received that response. Any
       * exception is logged and gives false.
       */
      private boolean doLogin(String username, String deviceID, HTTPActionMgr amgr) {
         boolean result = false;

         try {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doLogin", 584, 0, "PrimeSync Logging on - " + PrimeSync.this.user);
            }

            ActionLogon al = new ActionLogon(username, deviceID, "primesync", 50, SyncLocale.getDefault(), null);
            al.setExternalToken("primesync:" + Configuration.NTS_HOST_IP_ADDR.getString() + ":" + "ps" + ":" + "primesync");
            al.setOtherSessionId("primesync");
            amgr.add(al);
            result = null != this.logonResponse && this.logonResponse.isLoginSuccessful();
            if (!result && XLog.isLoggable(XLog.FINE)) {
               XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doLogin", 597, 0, "PrimeSync login failed - " + PrimeSync.this.user + " " + this.logonResponse);
            }
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doLogin", 605, 0, "PrimeSync login failed for user: " + PrimeSync.this.user, e);
            }
         }

         return result;
      }

      // handles the responses: -59 logon, -74 alert sync, -16 record count, -50 exception
      @Override
      public void doWork(ActionMgr am, ActionObject[] ao) {
         // Only the first logon response is kept; a later one fails the first test, matches none
         // of the other types and is logged as unknown.
         for(int i = 0; i < ao.length; ++i) {
            if (null != this.logonResponse || ao[i].getActionType() != ActionConstants.ACTION_LOGON_RESPONSE) {
               if (ao[i].getActionType() == ActionConstants.ACTION_ALERT_SYNC_RESPONSE) {
                  ActionAlertSyncResponse asp = new ActionAlertSyncResponse(ao[i]);
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 634, 0, "PrimeSync - AlertSyncResponse(" + asp.isFinished() + ")" + asp);
                  }
               } else if (ao[i].getActionType() == ActionConstants.ACTION_RECORD_COUNT) {
                  // Each record-count response becomes a new counter filed under the device it
                  // names, so one device can collect several counters, one for each type and
                  // folder.
                  ActionRecordCount record = new ActionRecordCount(ao[i]);
                  ChangeCounter cc = new ChangeCounter(record.getDeviceName(), record.getInfoType(), record.getFolder());
                  cc.setInsertCnt(record.getInsertCount());
                  cc.setUpdateCnt(record.getUpdateCount());
                  cc.setDeleteCnt(record.getDeleteCount());
                  cc.setStatusFlagsCnt(record.getStatusCount());
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 646, 0, "PrimeSync Results (dev:" + cc.getDeviceName() + ") " + cc);
                  }

                  PrimeSync.this.cCounters.addChangeCounter(cc.getDeviceName(), cc);
               } else if (ao[i].getActionType() == ActionConstants.ACTION_EXCEPTION) {
                  ActionException ae = new ActionException(ao[i]);
                  // exception type -48 asks for the sync to be requeued
                  if (-48 == ae.getExceptionType(0)) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 654, 0, "Requeue: " + ao[i].toString0());
                     }

                     this.requeue = true;
                  } else {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 659, 0, "Error detected: " + ao[i].toString0());
                     }

                     // Any other exception type marks the run as failed, and run stops queueing
                     // actions and returns STATUS_INTERNAL_ERROR.
                     this.errorsDetected = true;
                  }
               } else if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 665, 0, "PrimeSync - Unknown: " + ao[i]);
               }
            } else {
               this.logonResponse = new ActionLogonResponse(ao[i]);
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "PrimeSync$PrimeSyncAction", "doWork", 629, 0, "PrimeSync - LogonResponse:" + this.logonResponse);
               }
            }
         }

      }
   }
}
