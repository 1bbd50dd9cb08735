package com.pelrara.sync.security;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.XMLBuilder;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SecurityRecordsResultSet;
import com.pelrara.sync.db.queries.DeleteAllSecurityRecords;
import com.pelrara.sync.db.queries.DeleteSecurityRecord;
import com.pelrara.sync.db.queries.InsertSecurityRecord;
import com.pelrara.sync.db.queries.SelectSecurityRecordsAll;
import com.pelrara.sync.db.queries.SelectSecurityRecordsForUser;
import com.pelrara.sync.db.queries.UpdateSecurityRecord;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.UserDeviceRecordStore;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * This class implements the Security Record Store.  It exists as a singleton.
 *
 * This Security Record Store holds in-memory records of the Security
 *       Records being managed by Traveler.  Security records are the records
 *       Traveler keeps to track the status of things like wipe requests to
 *       devices.
 */
public final class SecurityRecordStore extends UserDeviceRecordStore<SecurityRecord>
{
   /**
    * This string is used as the closing text for log messages that open a parenthesis.
    */
   private static final String MSG_END_PAREN = ")";

   // ----------------------------------------------------------------------
   // -- Class entry points...
   // ----------------------------------------------------------------------

   // Public entry points...
   private static final SecurityRecordStore instance = new SecurityRecordStore();

   /**
    * Get an instance of the Security Record Store.
    * @return The reference to the Security Record Store instance.
    */
   public static SecurityRecordStore getInstance()
   {
      // The instance is created eagerly when the class loads, so every caller shares one store and
      // one cache.
      return instance;
   }

   /**
    * Allocate a SecurityRecordStore object.
    */
   private SecurityRecordStore()
   {
      // The display name is set after the parent constructor so that logs written by the parent
      // use it from then on.
      super();

      // Something to display in logs.
      this.displayName = "Security Record Store";

      // Explicit return kept in the style of the file; it has no effect.
      return;
   }

   // ----------------------------------------------------------------------
   // -- Methods for the store lifecycle.
   // ----------------------------------------------------------------------

   /**
    * Start the Security Record Store.
    * @param bLoadRecords Only logged; records are loaded on demand.
    * @return TRUE if startup was successful.
    */
   @Override
   public boolean startup(boolean bLoadRecords)
   {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering   ("com.pelrara.sync.security", "SecurityRecordStore", "startup", 79, 0, "bLoadRecords=" + bLoadRecords);

      // The status message is cleared only on the first start. Records are not preloaded, whatever
      // bLoadRecords says, so the measured elapsed time is close to zero.
      if (!running)
      {
         MainTaskUtil.setInitializationStatusMessage(null, true);
      }

      // Start timer...
      long timeStarted = System.currentTimeMillis();

      // Started successfully...
      this.running = true;

      // Log the startup time...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "startup", 87, 0, "bLoadRecords=" + bLoadRecords, "running=" + running, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms");

      // This always returns true; there is no failing path in this method.
      return this.running;
   }

   // ----------------------------------------------------------------------
   // -- The methods for getting and saving records.
   // ----------------------------------------------------------------------

   /**
    * Gets the current Set of users with Security Records.  This cannot be implemented
    *       in a reasonable manner.  Return null and let the implementer determine the
    *       correct action.
    * @return NOTHING.
    */
   @Override
   public Set<String> getUsers()
   {
      // The error is logged with a fresh exception so the calling stack appears in the log.
      // Callers must handle a null result.
      if (XLog.isLoggable(XLog.SEVERE))
         XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "getUsers", 95, 0, "Not implemented", new Exception("check the caller"));

      // This always returns null.
      return null;
   }

   /* (non-Javadoc)
    * @see com.pelrara.sync.push.UserDeviceRecordStore#getDevices(java.lang.String)
    */
   @Override
   public Set<String> getDevices(String userId)
   {
      // Try getting the devices from the cache...
      Set<String> r = super.getDevices(userId);
      // An empty device set is treated the same as a cache miss, so a user with no devices falls
      // through to a database read on each call.
      if (null != r && !r.isEmpty())
         return r;

      // Not found in the cache, load records from the persistence layer for this one user
      //   and see if any were found...
      this.getRecords(userId);

      // Try getting the device names from the cache again...
      return super.getDevices(userId);
   }

   /* (non-Javadoc)
    * @see com.pelrara.sync.push.UserDeviceRecordStore#getRecord(java.lang.String, java.lang.String)
    */
   @Override
   public SecurityRecord getRecord(String userId, String devId)
   {
      // Try getting the single device record from the cache...
      SecurityRecord r = super.getRecord(userId, devId);
      // A miss on a single device reloads every record for the user. If the user already has other
      // cached records, that reload returns early from the cache, so the device is still not
      // found.
      if (null != r)
         return r;

      // Not found in the cache, load records from the persistence layer for this one user
      //   and see if the device record was found...
      this.getRecords(userId);

      // Try getting the device record from the cache again...
      return super.getRecord(userId, devId);
   }

   /**
    * Gets the set of SecurityRecords for a user.  When none are cached for the user,
    *    the records are read from the persistence layer.
    * @param userId The unique ID of the user for which to get the list of
    *    security records.
    * @return Set of SecurityRecord instances for the user.
    */
   @Override
   public Set<SecurityRecord> getRecords(String userId)
   {
      // Return in-memory records for this user...if any...
      Set<SecurityRecord> r = super.getRecords(userId);
      if (null != r && !r.isEmpty())
         return r;

      // Go get the records for this user from the database...
      try
      {
         // This path runs only when the cache holds nothing for the user. A user with no rows in
         // the database is queried again on every call, because an empty result caches nothing.
         SelectSecurityRecordsForUser.ResultRow rr[] = SelectSecurityRecordsForUser.getArray(userId);
         if (rr.length > 0)
         {
            // Load each security record from this user from the persistence layer...
            for (SelectSecurityRecordsForUser.ResultRow r1 : rr)
            {
               this.saveResultRowToCache(r1);
            }
         }
      }
      catch (DBConnectionsAllUsedException e)
      {
         // When no database connection is free, this is logged at INFO rather than SEVERE. The
         // caller still gets whatever is cached, which may be null or empty, so a busy pool is
         // indistinguishable from a user with no records.
         if (XLog.isLoggable(XLog.INFO))
            XLog.zIMPLinfo   ("com.pelrara.sync.security", "SecurityRecordStore", "getRecords", 153, 0, e);
      }
      catch (PersistenceException e)
      {
         if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "getRecords", 157, 0, e);
      }

      // Return in-memory records for this user...if any...
      return super.getRecords(userId);
   }

   /**
    * Gets the set of SecurityRecords for all users.  When this method is called, all
    *    security records are read into the in-memory records data structure.
    * @return Set of all SecurityRecord instances.
    */
   @Override
   public Set<SecurityRecord> getRecords()
   {
      try
      {
         // Every call reads every row and pushes each one into the cache again, even when the
         // cache is already filled. The cost grows with the total number of security records.
         SelectSecurityRecordsAll.ResultRow rr[] = SelectSecurityRecordsAll.getArray();
         if (rr.length > 0)
         {
            // Load each security record from all users from the persistence layer...
            for (SelectSecurityRecordsAll.ResultRow r1 : rr)
            {
               this.saveResultRowToCache(r1);
            }
         }
      }
      catch (DBConnectionsAllUsedException e)
      {
         // When this fails, the method still returns the in-memory set, which may be partial.
         // Callers cannot tell a failed load from a complete one.
         if (XLog.isLoggable(XLog.INFO))
            XLog.zIMPLinfo   ("com.pelrara.sync.security", "SecurityRecordStore", "getRecords", 180, 0, e);
      }
      catch (PersistenceException e)
      {
         if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "getRecords", 184, 0, e);
      }

      // Return in-memory records for all users...
      return super.getRecords();
   }

   /**
    * Checks the Security Record Store for an existing SecurityRecord Record.
    * @param userId Unique ID of the user to which the device belongs.
    * @param devId Unique ID of the device for which to get the security record.
    * @return TRUE if there is an existing SecurityRecord for the user's device.
    */
   @Override
   public boolean hasRecordFor(String userId, String devId)
   {
      // Unlike hasRecordsFor, this does not load from the database first. It answers only from
      // what is already cached.
      return super.hasRecordFor(userId, devId);
   }

   /**
    * Checks the Security Record Store for any existing SecurityRecord Record.
    * @param userId Unique ID of the user who might own devices for which to get
    *    the security records.
    * @return TRUE if there is at least one existing SecurityRecord for the user.
    */
   @Override
   public boolean hasRecordsFor(String userId)
   {
      // Make sure the records for this one user are loaded from the persistence layer...
      this.getRecords(userId);

      // The load step comes first so the inherited check sees records that exist only in the
      // database. Without it, a user whose records are not yet cached would report false.
      return super.hasRecordsFor(userId);
   }

   /**
    * Save the result row from the SecurityRecordsResultSet to cache.
    * @param rr The ResultRow instance from which to build the SecurityRecord to add
    *    to cache in memory.
    */
   private void saveResultRowToCache(SecurityRecordsResultSet rr)
   {
      // Generate the SecurityRecord instance...
      SecurityRecord secRecord = this.generateSecurityRecordFromSecurityRecordsResultSet(rr);

      // Log what we're doing... 
      if (XLog.isLoggable(XLog.FINER))
         XLog.zIMPLfiner   ("com.pelrara.sync.security", "SecurityRecordStore", "saveResultRowToCache", 217, 0, "loaded security record (Security Record: " + secRecord.toString(true) + ")");

      // Add the security record to the in-memory cache...
      this.saveRecordToCache(secRecord);

      return;
   }

   /**
    * A null row gives a null record. saveResultRowToCache then fails calling toString on it when
    * FINER logging is on.
    */
   private SecurityRecord generateSecurityRecordFromSecurityRecordsResultSet(SecurityRecordsResultSet rr)
   {
      // Callers must not pass rows from another result type, since the fields are read directly.
      if (null == rr) return null;

      SecurityRecord secRecord = new SecurityRecord();
      {
         secRecord.setUserID(rr.userId);
         secRecord.setDeviceName(rr.deviceId);
         secRecord.setSmsAddress(rr.smsAddress);
         secRecord.setNonce(rr.nonce);
         // The numeric columns are narrowed to byte here. Values outside -128..127 keep only their
         // low 8 bits; for example 300 becomes 44.
         secRecord.setAppFlags((byte)rr.appFlags);
         secRecord.setAppFlagsFailed((byte)rr.appFlagsFailed);
         secRecord.setReasonCode((byte)rr.reasonCode);
         secRecord.setTimeCreated(rr.timeCreated);
         secRecord.setTimeRequested(rr.timeRequested);
         secRecord.setTimeExecuted(rr.timeExecuted);
         secRecord.setRequesterID(rr.requesterId);
         secRecord.setApprovalFlag((byte)rr.approvalFlag);
         secRecord.setApproverID(rr.approverID);
         secRecord.setApprovalTime(rr.approvalTime);
      }
      return secRecord;
   }

   /**
    * Adds or replaces a SecurityRecord to the database.
    * This version of the method assumes that the Administration database should
    *    be updated.
    * @param secRecord The SecurityRecord to save in the persistence layer.
    */
   @Override
   protected void saveRecordToDb(SecurityRecord secRecord)
   {
      // The override always asks for the Administration database to be updated as well. Use the
      // two-argument form to skip that.
      this.saveRecordToDb(secRecord, true);
   }

   /**
    * Adds or replaces a SecurityRecord to the database.
    * @param secRecord The SecurityRecord to save in the persistence layer.
    * @param updateAdminDb TRUE if the Administration database should be updated. 
    */
   public void saveRecordToDb(SecurityRecord secRecord, boolean updateAdminDb)
   {
      try
      {
         // Log what we're trying...
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "saveRecordToDb", 256, 0, "trying Update (Security Record: " + secRecord.toString(true) + ")");

         // Try an update first...
         int ret = UpdateSecurityRecord.execute
            (
               secRecord.getSmsAddress(),
               secRecord.getNonce(),
               (short)secRecord.getAppFlags(),
               secRecord.getTimeCreated(),
               secRecord.getTimeRequested(),
               secRecord.getTimeExecuted(),
               (short)secRecord.getAppFlagsFailed(),
               (short)secRecord.getReasonCode(),
               secRecord.getRequesterID(),
               (short)secRecord.getApprovalFlag(),
               secRecord.getApproverID(),
               secRecord.getApprovalTime(),
               secRecord.getUserID(),
               secRecord.getDeviceName()
            );

         // Log what we did...
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "saveRecordToDb", 262, 0, "done trying Update with ret = " + ret + " (Security Record: " + secRecord.toString(true) + ")");

         // Update affected no entries?
         if (0 == ret)
         {
            // Log what we're doing...
            if (XLog.isLoggable(XLog.FINEST))
               XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "saveRecordToDb", 266, 0, "doing Insert (Security Record: " + secRecord.toString(true) + ")");

            // Try an insert...
            ret = InsertSecurityRecord.execute
               (
                  secRecord.getUserID(),
                  secRecord.getDeviceName(),
                  secRecord.getSmsAddress(),
                  secRecord.getNonce(),
                  (short)secRecord.getAppFlags(),
                  secRecord.getTimeCreated(),
                  secRecord.getTimeRequested(),
                  secRecord.getTimeExecuted(),
                  (short)secRecord.getAppFlagsFailed(),
                  (short)secRecord.getReasonCode(),
                  secRecord.getRequesterID(),
                  (short)secRecord.getApprovalFlag(),
                  secRecord.getApproverID(),
                  secRecord.getApprovalTime()
               );

            // Log what we did...
            if (XLog.isLoggable(XLog.FINEST))
               XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "saveRecordToDb", 272, 0, "done doing Insert with ret = " + ret + " (Security Record: " + secRecord.toString(true) + ")");
         }

         // Should the Admin DB be updated?
         if (updateAdminDb)
         {
            // Update the security information in the Administration database also.
            UpdateTravelerDB.getInstance().updateSecurityInfo(secRecord);
         }
      }
      catch (Exception e)
      {
         // All exceptions, including runtime ones, are swallowed and logged here. Callers get no
         // signal that the save failed.
         if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "saveRecordToDb", 283, 0, "Error saving the security record to the database: " + (null == secRecord ? "null" : secRecord.toString(true)), e);
      }

      return;
   }

   /**
    * Delete all SecurityRecord Records from the database.
    */
   @Override
   protected void deleteAllRecordsFromDb()
   {
      // Entry and exit are traced only at FINEST, and the exit trace carries the row count.
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteAllRecordsFromDb", 291, 0);

      try
      {
         // Database failures are only logged. The inherited caller is not told that rows may
         // remain.
         int ret = DeleteAllSecurityRecords.execute();
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteAllRecordsFromDb", 296, 0, ret);
      }
      catch (DBConnectionsAllUsedException e)
      {
         if (XLog.isLoggable(XLog.INFO))
            XLog.zIMPLinfo   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteAllRecordsFromDb", 300, 0, e);
      }
      catch (PersistenceException e)
      {
         if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteAllRecordsFromDb", 304, 0, e);
      }
   }

   /**
    * Delete the SecurityRecord Record from the database.
    * @param userId The unique ID of the user.
    * @param devId The unique ID of the device to delete from the persistence layer.
    * @param rec The SecurityRecord being removed from the in-memory cache and
    *    needing to be removed from the persistence layer.
    */
   @Override
   protected int deleteRecordFromDb(String userId, String devId, SecurityRecord rec)
   {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteRecordFromDb", 311, 0, userId, devId);

      try
      {
         // The returned count is the number of rows removed. The method returns 0 both when
         // nothing matched and when the database call failed.
         int ret = DeleteSecurityRecord.execute(userId, devId);
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteRecordFromDb", 316, 0, userId, devId, ret);
         // A successful delete returns early, so the 0 below is reached only after a caught
         // failure.
         return ret;
      }
      catch (DBConnectionsAllUsedException e)
      {
         if (XLog.isLoggable(XLog.INFO))
            XLog.zIMPLinfo   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteRecordFromDb", 321, 0, e);
      }
      catch (PersistenceException e)
      {
         if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror   ("com.pelrara.sync.security", "SecurityRecordStore", "deleteRecordFromDb", 326, 0, e);
      }
      
      return 0;
   }

   // ----------------------------------------------------------------------
   // -- Methods for display formatting
   // ----------------------------------------------------------------------

   /**
    * Prints a summary of the Security Record Store.
    * @param tellCmd The tellCommand instance from which this method was called.
    */
   @Override
   protected void printSummary(AbstractAddinCommand tellCmd)
   {
      // These lines describe the records for administrators. Keep the column header in step with
      // printRecord if fields are added.
      tellCmd.printMessage("Description: In-memory cache of security records.");
      tellCmd.printMessage("             The security record tracks any security action requests (for example, wipe) as well as the status of any requests.  If any Security Flag is set for the user's device, the device is denied access to the system.");
      tellCmd.printMessage("             The security records must be explicitly cleared to regain access to the system and are NOT cleared with a delete or reset command to prevent access after a device has been reaped.");
      tellCmd.printMessage("             If a user has access to the system but a particular device for that user is being denied access to the system, it could be because the device has a Security Flag set in the Security Record.");
      tellCmd.printMessage("             The approval state of the device is appended to the end of the security record.  Unlike the other security actions where the user may be able to take the actions themselves, the Administrator must take all approval related actions as needed.");
      tellCmd.printMessage("-- Security Records (User:Device:SMS Address:Nonce:Time Created:Time Requested:Time Executed:Security Flags:Security Flags Failed:Failure Reason Code:Requester ID:Approval State:Approver ID:Approval Time) --");
      return;
   }

   /**
    * Print a SecurityRecord instance.
    * @param tellCmd The tellCommand instance from which this method was called.
    * @param secRecord The SecurityRecord instance to print.
    */
   @Override
   protected void printRecord(AbstractAddinCommand tellCmd, SecurityRecord secRecord)
   {
      // Make sure we have a record...
      if (null == secRecord)
      {
         // A null record prints the literal "null" so each record still produces one line of
         // output.
         tellCmd.printMessage("null");
         return;
      }

      // Print in text format?
      if (tellCmd.isFormatText())
      {
         // Build the record line...
         StringBuilder sbRecord = new StringBuilder(512);
         {
            // The field order here must match the column header printed by printSummary, since
            // both use ':' as the separator. Values containing ':' make the line ambiguous.
            sbRecord.append(secRecord.getUserID()).append(':');
            sbRecord.append(secRecord.getDeviceName()).append(':');
            sbRecord.append(secRecord.getSmsAddress()).append(':');
            sbRecord.append(secRecord.getNonce()).append(':');
            // A time of 0 or less prints as "Never" rather than as a date near the epoch. The same
            // rule applies to each time field below.
            if (secRecord.getTimeCreated() > 0)
               sbRecord.append(new Date(secRecord.getTimeCreated()));
            else
               sbRecord.append("Never");
            sbRecord.append(':');
            if (secRecord.getTimeRequested() > 0)
               sbRecord.append(new Date(secRecord.getTimeRequested()));
            else
               sbRecord.append("Never");
            sbRecord.append(':');
            if (secRecord.getTimeExecuted() > 0)
               sbRecord.append(new Date(secRecord.getTimeExecuted()));
            else
               sbRecord.append("Never");
            sbRecord.append(':');
            // Flags are rendered with a fixed English locale, so text output does not vary with
            // the server locale.
            sbRecord.append(ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH));
            sbRecord.append(':');
            sbRecord.append(ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlagsFailed(), Locale.ENGLISH));
            sbRecord.append(':');
            sbRecord.append(secRecord.getReasonCode());
            sbRecord.append(':');
            sbRecord.append(secRecord.getRequesterID());
            sbRecord.append(':');
            // The approval flag is shown as its readable state, not as the raw number.
            sbRecord.append(DeviceApproval.getHumanReadableApprovalState(secRecord.getApprovalFlag()));
            sbRecord.append(':');
            sbRecord.append(secRecord.getApproverID());
            sbRecord.append(':');
            if (secRecord.getApprovalTime() > 0)
               sbRecord.append(new Date(secRecord.getApprovalTime()));
            else
               sbRecord.append("Never");
         }

         // Print the output...
         tellCmd.printMessage(sbRecord.toString());
      }
      else
      {
         // Get the XML element builder instance for the command...
         XMLBuilder xmlBuilder = tellCmd.getXMLBuilder();

         // Create an element...
         xmlBuilder.addValue("SecurityRecord", "UserId", secRecord.getUserID());
         // Unlike the text form, XML output writes raw times, including 0, without converting them
         // to dates or "Never".
         xmlBuilder.addValue("SecurityRecord", "DeviceId", secRecord.getDeviceName());
         xmlBuilder.addValue("SecurityRecord", "SMSAddress", secRecord.getSmsAddress());
         xmlBuilder.addValue("SecurityRecord", "Nonce", secRecord.getNonce());
         xmlBuilder.addValue("SecurityRecord", "CreatedTime", secRecord.getTimeCreated());
         xmlBuilder.addValue("SecurityRecord", "TimeRequested", secRecord.getTimeRequested());
         xmlBuilder.addValue("SecurityRecord", "TimeExecuted", secRecord.getTimeExecuted());
         // The flag fields use the same human-readable text as the text output, while the times
         // are left numeric.
         xmlBuilder.addValue("SecurityRecord", "SecurityAppFlags", ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH));
         xmlBuilder.addValue("SecurityRecord", "SecurityAppFlagsFailed", ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlagsFailed(), Locale.ENGLISH));
         xmlBuilder.addValue("SecurityRecord", "SecurityReasonCode", secRecord.getReasonCode());
         xmlBuilder.addValue("SecurityRecord", "SecurityRequestId", secRecord.getRequesterID());
         xmlBuilder.addValue("SecurityRecord", "SecurityApprovalFlag", DeviceApproval.getHumanReadableApprovalState(secRecord.getApprovalFlag()));
         xmlBuilder.addValue("SecurityRecord", "SecurityApproverId", secRecord.getApproverID());
         xmlBuilder.addValue("SecurityRecord", "SecurityApprovalTime", secRecord.getApprovalTime());
      }

      return;
   }

   // ----------------------------------------------------------------------
   // -- Helper methods for the security flags...
   // ----------------------------------------------------------------------

   /**
    * Does the record indicate a lock?
    * @param secRecord The SecurityRecord instance being checked for the appropriate
    *    security action.
    * @return TRUE if the security record indicates the lock action.
    */
   public boolean isLocked(SecurityRecord secRecord)
   {
      // Make sure we have a record...
      if (null == secRecord)
      {
         // Just so you know what happened...
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isLocked", 453, 0, null, null, false, "no security record");

         // Could be a security record has NOT been defined.
         return false;
      }

      // Check the application security action flags...
      return this.isLocked(secRecord.getUserID(),
                           secRecord.getDeviceName(), 
                           secRecord.getAppFlags(),
                           secRecord.getTimeRequested(),
                           secRecord.getTimeExecuted());
   }

   /**
    * Does the record indicate a lock?
    * @param userId The unique ID of the user to which the device belongs.
    * @param devId The unique ID of the device to check for the security action.
    * @param appFlags The application flags to check for the security action.
    * @param timeRequested The time the security action was requested.
    * @param timeExecuted The time the security action was executed.
    * @return TRUE if any application security action flag is set.
    */
   private boolean isLocked(String userId, String devId, byte appFlags, long timeRequested, long timeExecuted)
   {
      // Any application security action flag locks the device...
      boolean rc = 0 != appFlags;

      // Log what we found...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isLocked", 473, 0, userId, devId, rc, rc ? ChangeFlags.getFlagsInHumanText((byte) 64, appFlags, Locale.ENGLISH) : "", rc ? "Time Requested: " + new Date(timeRequested) : "", rc && 0L != timeExecuted ? "Time Executed: " + new Date(timeExecuted) : "");

      // Is any flag set...
      return rc;
   }

   /**
    * Check the approval flag of the device to see if it has been denied.
    * @param userId The unique ID of the user to which the device belongs.
    * @param devId The unique ID of the device to check for the security action.
    * @param approvalFlag The approval flag to check for the security action.
    * @param timeRequested The time the security action was requested.
    * @param timeExecuted The time the security action was executed.
    * @return TRUE if the security record indicates the device was denied.
    */
   private boolean isDenied(String userId, String devId, byte approvalFlag, long timeRequested, long timeExecuted)
   {
      // Check the approval flag for the denied state...
      boolean rc = DeviceApproval.APPROVAL_DENIED == approvalFlag;

      // Log what we found...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isDenied", 492, 0, userId, devId, rc, rc ? ChangeFlags.getFlagsInHumanText((byte) 64, approvalFlag, Locale.ENGLISH) : "", rc ? "Time Requested: " + new Date(timeRequested) : "", rc && 0L != timeExecuted ? "Time Executed: " + new Date(timeExecuted) : "");

      // Is denied flag set...
      return rc;
   }

   /**
    * Does the record indicate approval?
    * @param userId The unique ID of the user to which the device belongs.
    * @param devId The unique ID of the device to check for the security action.
    * @param approvalFlag The approval flag to check for the security action.
    * @param approverID The approver ID.
    * @return TRUE if the security record indicates a manual approval action.
    */
   private boolean isApproved(String userId, String devId, byte approvalFlag, String approverID)
   {
      // The result starts as true, so every approval flag value not tested below counts as a
      // manual approval. Only 4, 16 and 0, or 2 with a server approver ID, turn it false. For
      // example, flag 2 with approver ID "admin" returns true, while flag 2 with an ID containing
      // "Traveler Server" returns false.
      boolean rc = true;

      // Check the approval flag...
      if (DeviceApproval.APPROVAL_AUTO_APPROVED == approvalFlag
       || DeviceApproval.APPROVAL_NOT_REQUIRED == approvalFlag
       || DeviceApproval.APPROVAL_NONE == approvalFlag)
      {
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "isApproved", 519, 0, "device " + devId + " doesn't have a manual approval action ");

         rc = false;
      }
      else if (DeviceApproval.APPROVAL_APPROVED == approvalFlag)
      {
         // Flag value 2 alone is not enough to decide. The approver ID must also be checked,
         // because the same flag is set both by a person and by the server.
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "isApproved", 524, 0, "Approver id for device " + devId + " = " + approverID);

         // Approvals made automatically by the server are not manual actions
         if (null != approverID && approverID.contains("Traveler Server"))
         {
            // The match is a case-sensitive substring test on the approver ID. A null approver ID
            // with flag 2 therefore stays counted as a manual approval.
            if (XLog.isLoggable(XLog.FINEST))
               XLog.zIMPLfinest   ("com.pelrara.sync.security", "SecurityRecordStore", "isApproved", 528, 0, "device " + devId + " has been auto approved by Traveler Server");

            rc = false;
         }
      }

      // Log what we found...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isApproved", 533, 0, userId, devId, rc, rc ? ChangeFlags.getFlagsInHumanText((byte) 64, approvalFlag, Locale.ENGLISH) : "", rc ? "approverID="+approverID : "");

      // Is a manual approval action set...
      return rc;
   }

   /**
    * Does the record indicate pre-approval?
    * @param userId The unique ID of the user to which the device belongs.
    * @param devId The unique ID of the device to check for the security action.
    * @param nonce The nonce for preapproval checking.
    * @return TRUE if the security record indicates the preapproval action.
    */
   public boolean isPreApproved(String userId, String devId, String nonce)
   {
      // The nonce is trimmed and compared without regard to case, so " PreApproveDevice " also
      // counts. A null nonce returns false.
      boolean rc = null != nonce
                       && "preApproveDevice".equalsIgnoreCase(nonce.trim());

      // Log what we found...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isPreApproved", 548, 0, userId, devId, rc, "nonce=" + nonce);

      // Is preapprove nonce checked...
      return rc;
   }

   /**
    * Does the record indicate a wipe?
    * @param userId The unique ID of the user to which the device belongs.
    * @param deviceId The unique ID of the device to check for the security action.
    * @return TRUE if the security record indicates the wipe action.
    */
   public boolean isAppWipe(String userId, String deviceId)
   {
      // This may trigger a database load for the user when the device is not cached.
      SecurityRecord secRecord = this.getRecord(userId, deviceId);
      // A missing record means no wipe.
      if (null == secRecord) return false;

      // Only bit value 2 of the flags is tested. For example, flags 3 or 6 both report a wipe.
      return this.isAppWipe(userId, deviceId, secRecord.getAppFlags());
   }

   /**
    * Check the application flags of the device to see if it is being wiped.
    * @param userId The unique ID of the user to which the device belongs.
    * @param deviceId The unique ID of the device to check for the security action.
    * @param appFlags The application flags to check for the security action.
    * @return TRUE if the security record indicates the wipe action.
    */
   private boolean isAppWipe(String userId, String deviceId, byte appFlags)
   {
      // Check the application security action flags...
      boolean rc = PushConstants.APP_FLAG_WIPE_APPS == (appFlags & PushConstants.APP_FLAG_WIPE_APPS);

      // Log what we found...
      if (rc && XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "isAppWipe", 588, 0, userId, deviceId, rc, ChangeFlags.getFlagsInHumanText((byte) 64, appFlags, Locale.ENGLISH));

      // Is wipe flag set...
      return rc;
   }

   /**
    * Does this device have any security action set?
    * @param userId The unique ID of the user to which the device belongs.
    * @param deviceId The unique ID of the device to check for the security action flag.
    * @param appFlags The application flags to check for the security action.
    * @param approvalFlag The approval flag to check for the security action.
    * @param approvalID The approver ID to check for the security action.
    * @param nonce The nonce to check for the security action.
    * @param timeRequested The time the security action was requested.
    * @param timeExecuted The time the security action was executed.
    * @return TRUE if the security record is currently set.
    */
   public boolean hasSecurityAction(String userId, String deviceId, byte appFlags, byte approvalFlag, String approvalID, String nonce, long timeRequested, long timeExecuted)
   {
      // Check each of the possible flags, stopping at the first match...
      boolean rc = this.isAppWipe(userId, deviceId, appFlags)
                || this.isLocked(userId, deviceId, appFlags, timeRequested, timeExecuted)
                || this.isDenied(userId, deviceId, approvalFlag, timeRequested, timeExecuted)
                || this.isApproved(userId, deviceId, approvalFlag, approvalID)
                || this.isPreApproved(userId, deviceId, nonce);

      // Log what we found...
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting   ("com.pelrara.sync.security", "SecurityRecordStore", "hasSecurityAction", 616, 0, userId, deviceId, rc);

      // Is this device action set?
      return rc;
   }

   //returns the creation time of an security record
   public long getDeviceCreationTime(String username, String deviceid)
   {
      // This may load the user's records from the database on a cache miss.
      SecurityRecord secRec = this.getRecord(username, deviceid);
      if (null != secRec) return secRec.getTimeCreated();
      else
      {
         if (XLog.isLoggable(XLog.FINER))
            XLog.zIMPLfiner("com.pelrara.sync.security", "SecurityRecordStore", "getDeviceCreationTime", 635, 0, "Security record not found for "+username+","+deviceid);
         // A return of 0 means no record was found. It is the same value a record with an unset
         // creation time would give.
         return 0L;
      }
   }

}
