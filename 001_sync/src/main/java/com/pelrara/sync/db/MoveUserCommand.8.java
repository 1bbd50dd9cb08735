package com.pelrara.sync.db;

import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.addin.StopSync;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteAccountByUserMove;
import com.pelrara.sync.db.queries.DeleteCalInstanceMapMove;
import com.pelrara.sync.db.queries.DeleteDeviceMove;
import com.pelrara.sync.db.queries.DeleteGraduatedSyncMove;
import com.pelrara.sync.db.queries.DeleteGuidMapMove;
import com.pelrara.sync.db.queries.DeleteInvMapMove;
import com.pelrara.sync.db.queries.DeleteLogSettingsMove;
import com.pelrara.sync.db.queries.DeletePushMove;
import com.pelrara.sync.db.queries.DeleteSecRecordsMove;
import com.pelrara.sync.db.queries.DeleteTsFiltersMove;
import com.pelrara.sync.db.queries.DeleteTsGudRecordExMove;
import com.pelrara.sync.db.queries.DeleteTsGudTimestampMove;
import com.pelrara.sync.db.queries.DeleteTsRecordMappingMove;
import com.pelrara.sync.db.queries.DeleteTsSyncTimestampFolderMove;
import com.pelrara.sync.db.queries.DeleteTsSyncTimestampMove;
import com.pelrara.sync.db.queries.DeleteUsersMove;
import com.pelrara.sync.db.queries.InsertCalInstanceMapMove;
import com.pelrara.sync.db.queries.InsertMoveUserMove;
import com.pelrara.sync.db.queries.MoveSelectCalInstanceMap;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveUserCommand extends MoveUser {
   /**
    * This flag is static and shared by every MoveUserCommand; the row copy checks it together with
    * Dispatch.isQuitRequested().
    */
   public static boolean isQuitRequested = false;

   public String user;

   public TDSUser tdsUser = null;

   /** Hashtable storing all of the device id's associated with this user, keyed
    * by the old device id and containing the corresponding new device id as the
    * value.
    */
   final Map<Long, Long> devMap = Collections.synchronizedMap( new HashMap<Long, Long>(2) );

   /** Hashtable storing the number of rows moved for each table, keyed by the
    * table name and containing the number of rows moved as the Integer value
    */
   final Map<String, Integer> tableCountMap = Collections.synchronizedMap( new HashMap<String, Integer>(10) );

   /**
    * oldAccId is read by the copy, newAcctId receives the copied rows, and preExistAccId selects
    * the rows to delete. The first and third must be set before the methods that use them run.
    */
   long oldAccId;

   long newAcctId;

   public UserCacheManager.AccountIdCached accountId;

   long preExistAccId;

   /**
    * Copies every CAL_INSTANCE_MAP row of oldAccId to newAcctId, replacing each device id with its
    * new id from devMap. devMap must be filled before this runs. Returns false on a quit request
    * or on any exception other than the per-row NullPointerException.
    */
   public boolean calInstanceMapMove( boolean isBVT ) {
      boolean isSuccess = true;
      try {
         List<MoveSelectCalInstanceMap.ResultRow> calInstanceRows = MoveSelectCalInstanceMap.getArrayList( oldAccId );
         // The count is recorded before any insert and before the quit check, so it reflects
         // source rows even when the copy stops early or fails.
         this.tableCountMap.put( "CAL_INSTANCE_MAP", calInstanceRows.size() );
         if ( isBVT ) {
            // On a BVT run the matching rows are first deleted through execute(), the non-target
            // path, before the copy starts, so a rerun does not duplicate them.
            this.calInstanceMapDelete( false );
         } // if
         if ( XLog.isLoggable( XLog.INFO ) ) {
            XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2534, 0, "MoveUser: CAL_INSTANCE_MAP Count: " + calInstanceRows.size() );
         } // if
         // Iterate over all resulting rows
         long newdevid;
         for ( MoveSelectCalInstanceMap.ResultRow calInstanceRow : calInstanceRows ) {

            // The quit check is made before each row, so a quit request stops the copy midway and
            // returns false with only part of the rows inserted; nothing already inserted is
            // rolled back here.
            if ( isQuitRequested || Dispatch.isQuitRequested() ) {
               return false;
            } // if
              // Replace the old device id with the new device id if they differ
            try {
               // A device id absent from devMap makes get() return null and the unboxing throw
               // NullPointerException; the inner catch logs it and skips only that row, so one
               // unmapped device never aborts the whole CAL_INSTANCE_MAP move.
               newdevid = devMap.get( calInstanceRow.ts_device_id ).longValue();

               InsertCalInstanceMapMove.executeMoveManager( this.newAcctId, calInstanceRow.appt_unid, newdevid, calInstanceRow.offset, calInstanceRow.backend_dates, calInstanceRow.device_dates,
                     calInstanceRow.rrule, calInstanceRow.start_date );
            } catch ( NullPointerException e ) {
               if ( XLog.isLoggable( XLog.INFO ) ) {
                  XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2550, 0, "Device id " + calInstanceRow.ts_device_id
                        + " is not present in the TS_SYNC_TIMESTAMP table. Skipping one CAL_INSTANCE_MAP record as it is invalid.", e );
               } // if
            } // catch
         } // for

         if ( XLog.isLoggable( XLog.INFO ) ) {
            // This count is the number of rows read from the source, not the number inserted; rows
            // skipped for an unmapped device id are still included.
            XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2555, 0, "MoveUser: Inserted " + calInstanceRows.size() + " rows into the CAL_INSTANCE_MAP table." );
         } // if
      } catch ( Exception e ) {
         // Any failure while reading or inserting ends the whole copy; rows inserted before the
         // failure stay in place.
         isSuccess = false;
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2561, 0, "Exception during CAL_INSTANCE_MAP Move", e );
         } // if
      } // catch
      return isSuccess;
   } // calInstanceMapMove

   public boolean moveUserInsert() {
      boolean isSuccess = true;
      try {
         // The MOVE_USER row is written to the target through executeMoveManager, with -100L
         // passed as the last argument. tdsUser must be set before this call; if it is null, the
         // exception is caught and false is returned.
         InsertMoveUserMove.executeMoveManager( this.newAcctId, this.tdsUser.getMailServer(), -100L );
      } catch ( Exception e ) {
         isSuccess = false;
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "moveUserInsert", 2580, 0, "Exception during MOVE_USER insert into target DB", e );
         } // if
      } // catch
      return isSuccess;
   }

   /**
    * Each delete method below follows one pattern: isTarget true runs the query through
    * executeMoveManager, false runs it through execute. Every exception is logged and turned into
    * a false return, so callers must check the result.
    */
   public boolean accountDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteAccountByUserMove.executeMoveManager( this.user );
         } else {
            DeleteAccountByUserMove.execute( this.user );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "accountDelete", 2609, 0, "MoveUser: Exception caught deleting ACCOUNT entries.", e );
         } // if
         isSuccess = false;
      }
      return isSuccess;
   } // accountDelete

   public boolean tsFiltersDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            // Account-scoped deletes use preExistAccId, not oldAccId or newAcctId, so that field
            // must be set before any of them runs; user-scoped deletes use user instead.
            DeleteTsFiltersMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsFiltersMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsFiltersDelete", 2638, 0, "MoveUser: Exception caught deleting TS_FILTERS entries.", e );
         } // if
         isSuccess = false;
      }
      return isSuccess;
   }

   public boolean usersDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteUsersMove.executeMoveManager( this.user );
         } else {
            DeleteUsersMove.execute( this.user );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "usersDelete", 2667, 0, "MoveUser: Exception caught deleting USERS entries.", e );
         } // if
         isSuccess = false;
      }
      return isSuccess;
   }

   public boolean devicesDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteDeviceMove.executeMoveManager( this.user );
         } else {
            DeleteDeviceMove.execute( this.user );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "devicesDelete", 2696, 0, "MoveUser: Exception caught deleting DEVICES entries.", e );
         } // if
         isSuccess = false;
      }
      return isSuccess;
   }

   public boolean logSettingsDelete( boolean isTarget ) {
      boolean isSuccess = true;
      // The log setting is keyed by "UserFilter." plus the user name, so for user "A" the key is
      // "UserFilter.A".
      String pname = "UserFilter." + this.user;
      try {
         if ( isTarget ) {
            DeleteLogSettingsMove.executeMoveManager( pname );
         } else {
            DeleteLogSettingsMove.execute( pname );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "logSettingsDelete", 2725, 0, "MoveUser: Exception caught deleting LOGSETTING entry.", e );
         } // if
         isSuccess = false;
      }
      return isSuccess;
   }

   public boolean tsGudTimestampDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteTsGudTimestampMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsGudTimestampMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampDelete", 2754, 0,
               "MoveUser: Exception caught deleting TS_GUD_TIMESTAMP entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // tsGudTimestampDelete

   public boolean tsSyncTimestampDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteTsSyncTimestampMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsSyncTimestampMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampDelete", 2783, 0, "MoveUser: Exception caught deleting TS_SYNC_TIMESTAMP entries.",
               e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // tsSyncTimestampDelete

   public boolean guidMapDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteGuidMapMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteGuidMapMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "guidMapDelete", 2812, 0, "MoveUser: Exception caught deleting GUIDMAP entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // guidMapDelete

   public boolean graduatedSyncDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteGraduatedSyncMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteGraduatedSyncMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "graduatedSyncDelete", 2841, 0, "MoveUser: Exception caught deleting GRADUATED_SYNC entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // graduatedSyncDelete

   public boolean tsGudRecordExDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteTsGudRecordExMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsGudRecordExMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExDelete", 2870, 0, "MoveUser: Exception caught deleting TS_GUD_RECORD_EX entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // tsGudRecordExDelete

   public boolean pushDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeletePushMove.executeMoveManager( this.preExistAccId );
         } else {
            DeletePushMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "pushDelete", 2899, 0, "MoveUser: Exception caught deleting PUSH entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // pushDelete

   public boolean tsRecordMappingDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteTsRecordMappingMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsRecordMappingMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingDelete", 2928, 0, "MoveUser: Exception caught deleting TS_RECORD_MAPPING entries.",
               e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // tsRecordMappingDelete

   public boolean securityRecordDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteSecRecordsMove.executeMoveManager( this.user );
         } else {
            DeleteSecRecordsMove.execute( this.user );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "securityRecordDelete", 2957, 0, "MoveUser: Exception caught deleting SEC_RECORDS entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // securityRecordDelete

   public boolean tsSyncTimestampFolderDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteTsSyncTimestampFolderMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteTsSyncTimestampFolderMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderDelete", 2986, 0,
               "MoveUser: Exception caught deleting TS_SYNC_TIMESTAMP_FOLDER entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // tsSyncTimestampFolderDelete

   public boolean invMapDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteInvMapMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteInvMapMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "invMapDelete", 3015, 0, "MoveUser: Exception caught deleting INV_MAP entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // invMapDelete

   public boolean calInstanceMapDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
            DeleteCalInstanceMapMove.executeMoveManager( this.preExistAccId );
         } else {
            DeleteCalInstanceMapMove.execute( this.preExistAccId );
         }
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapDelete", 3044, 0,
               "MoveUser: Exception caught deleting CAL_INSTANCE_MAP entries.", e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // calInstanceMapDelete

   /**
    * Take the user offline for push and run the StopSync command locally. The
    * output is only logged and not returned
    */
   public boolean preventSync() {
      try {
         // The user is taken offline for push first, before StopSync runs.
         PushServer.getInstance().ensureUserOffline( this.user );
         // Add the new args
         StringBuilder sbCmd = new StringBuilder( "StopSync" );
         // The command text is "StopSync * " followed by the user, for example "StopSync * A".
         sbCmd.append( " * " ).append( this.user );
         ByteArrayOutputStream stopSyncOut = new ByteArrayOutputStream();
         PrintStream stopSyncPrintS = null;
         try {
            // UTF-8 is requested for the captured output; if that throws, the error is logged and
            // the platform default encoding is used, so the StopSync step still runs.
            stopSyncPrintS = new PrintStream( stopSyncOut, false, "UTF-8" );
         } catch ( UnsupportedEncodingException uee ) {
            if ( XLog.isLoggable( XLog.SEVERE ) ) {
               XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "preventSync", 3085, 0, uee );
            } // if
            stopSyncPrintS = new PrintStream( stopSyncOut );
         }
         StopSync stopSync = new StopSync();
         // StopSync runs only on the local server, with no audit entry and no lookup refresh.
         stopSync.setLocalOnly( true );
         stopSync.disableAudit();
         stopSync.disableLookupRefresh();
         stopSync.execute( sbCmd, getLocale(), stopSyncPrintS, getFormat() );
         // The stream is flushed before stopSyncOut is read for the log, so buffered output is
         // included.
         stopSyncPrintS.flush();
         if ( XLog.isLoggable( XLog.FINE ) ) {
            XLog.zIMPLfine( "com.pelrara.sync.db", "MoveUserCommand", "preventSync", 3094, 0, "MoveUser: StopSync results=" + stopSyncOut );
         }
         stopSyncPrintS.close();
         // Return success
         return true;
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "preventSync", 3099, 0, e );
         } // if
         // Any failure, including in ensureUserOffline, returns false. If the exception comes
         // after the PrintStream is opened, close() is skipped.
         return (false);
      } // catch
   } // preventSync

   /**
    * Use PushServer.ensureUserOnline() to allow a push enabled user to
    * synchronize.
    * 
    * @param user the user notes DN to allow
    * @return true is the command was successful
    */
   public static boolean allowSync( String user ) {
      boolean isSuccess = false;
      try {
         // The result of ensureUserOnline is returned as is; an exception is logged and returns
         // false.
         isSuccess = PushServer.getInstance().ensureUserOnline( user );
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "allowSync", 3120, 0, e );
         } // if
         isSuccess = false;
      } // catch
      return isSuccess;
   } // allowSync

   /**
    * Clear the user's move flags and, on Lotus Live, revert the Traveler
    * subscription and release the permanent hold on the account
    */
   public static boolean clearFlag( String user ) {
      try {
         // Look up the cached account to reset its move flags
         UserCacheManager.AccountIdCached accountId = UserCacheManager.getInstance().getAccountIdCached( user );
         boolean previousMoveSuccess = false;
         // An accountId of -1 means there is no cached account, so there are no move flags to
         // reset and previousMoveSuccess stays false.
         if ( accountId.accountId != -1 ) {
            // Store old success state
            previousMoveSuccess = accountId.isTravelerMoveSucceeded();
            accountId.setAllMoveFlags( false, false, false, false );
         } // if
           // Now revert the Traveler subscription if Lotus Live
         if ( Configuration.isInstallLotusLive() && ( previousMoveSuccess || (accountId.accountId == -1) ) ) {
            // A server role of 14 also moves subscriber counts: the user's Traveler server count
            // goes down and this server's cluster count goes up.
            if ( Configuration.SAAS_SERVER_ROLE.getInt() == 14 ) {
               TDSUser tdsUser = TDSUtil.lookupUserByNotesDN( user );
               TDSUtil.modifyTOMSSubscriberCount( tdsUser.getTravelerServer(), false );
               TDSUtil.revertTravelerSubscription( user );
               // Increase the subscriber count of this server's cluster
               TDSUtil.modifyHASubscriberCount( ConfigurationBackendDomino.getServerDocumentField( "ClusterName" ), true );
            } else {
               TDSUtil.revertTravelerSubscription( user );
            } // if
              // Release the permanent hold on the account
            LoadBalancer.getInstance().unbindPermHold( accountId.accountId );
            // True only when the subscription was reverted and the hold released; every other path
            // returns false.
            return true;
         } else {
            // Nothing was reverted
            if ( XLog.isLoggable( XLog.INFO ) ) {
               XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "clearFlag", 3167, 0,
                  "MoveUser: Unable to revert TDS, either not Lotus Live or the Account succeeded flag is not set." );
            } // if
            return false;
         } // if
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "clearFlag", 3176, 0, e );
         } // if
         return false;
      } // catch
   } // clearFlag

   /**
    * Update the user move information to reflect that the move failed
    */
   public static boolean failFlag( String user ) {
      try {
         // Set the move flags
         UserCacheManager.AccountIdCached accountId = UserCacheManager.getInstance().getAccountIdCached( user );
         // Unlike clearFlag, this test uses flags rather than accountId to decide whether the
         // cached entry has move flags to set.
         if ( accountId.flags != -1 ) {
            accountId.setAllMoveFlags( false, true, false, false );
         } // if
         // The failure counter is incremented even when no flags were set, so it counts calls
         // rather than accounts updated.
         Stats.inc( "Move.Count.Failed" );
         return true;
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "failFlag", 3202, 0, e );
         } // if
         return (false);
      } // catch
   } // failFlag

} // MoveUserCommand
