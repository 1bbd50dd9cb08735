/*
 * Keeps the in-memory cache of Listener records, one per user device holding that device's push
 * state, in step with the listener table in the database. At startup it loads this server's rows
 * and turns each into a Listener. Rows whose user or device name cannot be resolved are deleted,
 * and after a crash every listener is flagged for another round of banned-document syncs. Saves
 * write only the fields whose dirty bits are set, guarded by an optimistic sequence number: each
 * UPDATE matches the cached seq and writes seq+1, and on a miss the row is re-read and the write
 * retried once. Other lookups read listener rows for a user, a device or a manufacturer address on
 * any server, take ownership of a row, and keep first-run counters and device-sync stats up to
 * date.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.ListenerResultSet;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteListener;
import com.pelrara.sync.db.queries.DeleteListeners;
import com.pelrara.sync.db.queries.InsertListener;
import com.pelrara.sync.db.queries.ListenerSelectAllListenersForUser;
import com.pelrara.sync.db.queries.ListenerSelectListenerAllServers;
import com.pelrara.sync.db.queries.ListenerSelectListenerWithManufacturerAddress;
import com.pelrara.sync.db.queries.ListenerSelectListenersForServer;
import com.pelrara.sync.db.queries.UpdateListenerAppsToSync;
import com.pelrara.sync.db.queries.UpdateListenerAppsToSyncAndChangeFlags;
import com.pelrara.sync.db.queries.UpdateListenerChangeFlags;
import com.pelrara.sync.db.queries.UpdateListenerClientUUID;
import com.pelrara.sync.db.queries.UpdateListenerDecrementFirstRun;
import com.pelrara.sync.db.queries.UpdateListenerFirstRunForServer;
import com.pelrara.sync.db.queries.UpdateListenerLastOptimalInterval;
import com.pelrara.sync.db.queries.UpdateListenerManufacturerAddress;
import com.pelrara.sync.db.queries.UpdateListenerManufacturerAddressAndProviderId;
import com.pelrara.sync.db.queries.UpdateListenerManufacturerProviderId;
import com.pelrara.sync.db.queries.UpdateListenerMultiple;
import com.pelrara.sync.db.queries.UpdateListenerNotificationType;
import com.pelrara.sync.db.queries.UpdateListenerOfflineTime;
import com.pelrara.sync.db.queries.UpdateListenerProtocolVersion;
import com.pelrara.sync.db.queries.UpdateListenerSmsAddress;
import com.pelrara.sync.db.queries.UpdateListenerTakeOwnership;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Stats;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lotus.domino.Database;

/**
 * Final class with a private constructor, so the only instance is the eagerly built singleton
 * returned by getInstance.
 */
public final class ListenerStore extends UserDeviceRecordStore<Listener> {

  /**
   * Built when the class loads, so every caller of getInstance shares one cache and one database
   * writer.
   */
  private static final ListenerStore instance = new ListenerStore();

  public static ListenerStore getInstance() {
    return instance;
  }

  /**
   * Only the display name is set here; records are not loaded until startup is called with
   * bLoadRecords true.
   */
  private ListenerStore() {
    super();
    displayName = "Listener Store";
  }

  /**
   * Loads every listener row owned by this server into the cache and returns the new running flag.
   * With bLoadRecords false nothing is read and running becomes true. With true, any exception
   * thrown while loading (including a failed crash update) sets running to false, so a partial
   * load is reported as a failed start. A null array from the server query also counts as failure.
   */
  @Override
  public boolean startup(boolean bLoadRecords) {
    String zzmethod = "startup";
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 90, 0,
          "bLoadRecords=" + bLoadRecords);
    }
    // Write the main task information message to the console
    if (!running) MainTaskUtil.setInitializationStatusMessage(null, true);
    // Start time for the elapsed-time value logged on exit.
    long timeStarted = System.currentTimeMillis();
    boolean ok = true;

    if (bLoadRecords) {
      try {
        // Opened once, outside the loop, and shared by the per-listener document-ID setup calls
        // below.
        Database ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
        // Selects only rows whose server ID matches this server's LID, so listeners owned by other
        // servers are not cached here.
        ListenerSelectListenersForServer.ResultRow rrs[] = ListenerSelectListenersForServer.getArray(Heartbeat.getInstance().getServerLid());
        if (null == rrs) {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 109, 0,
                "LID=" + Heartbeat.getInstance().getServerLid() + ".  rrs is null");
          ok = false;
        } else {
          if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 114, 0,
              "LID=" + Heartbeat.getInstance().getServerLid() + ".  rrs.length=" + rrs.length);
          // Each row becomes one cached Listener; rows that construct to null were orphans and
          // have already been deleted from the database.
          for (ListenerResultSet rr : rrs) {
            // isSetStats is true so listeners loaded at startup take part in the device-sync
            // stats.
            Listener listener = constructListenerFromResultRow(rr, true);

            if (null != listener) {
              // Sets the per-thread logging context to this user and device so the startup calls
              // below log under them; it is cleared again at the end of the iteration.
              XLog.setLoggingContext(listener.getUserID(), listener.getDeviceName());

              // Reset dirty bits after loading from the database
              listener.clearDirtyBits();
              // Dirty bits were cleared first, so these calls start from the stored values. The
              // device call is given the notification type exactly as read from the row, not the
              // value corrected against the manufacturer address.
              UpdateTravelerDB.getInstance().onStartupSetUserDocumentID(listener, ltDB);
              UpdateTravelerDB.getInstance().onStartupSetDeviceDocumentID(listener, ltDB, (byte)rr.notificationType);

              // If this listener had a first run, i.e. not completed banned doc processing, restart it
              if (listener.getFirstRuns() > 0) {
                if (XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 132, 0,
                      "Listener had a first run, so banned documents checking needs to be done.  It will be done prior to the first device or prime sync for the user.");
                // A positive first-run count read from the row means banned-document processing
                // was still pending, so the account is queued again before the count is reset to
                // the default below.
                BannedDocManager.getInstance().addAccountId(listener.getAccountID(), listener.getUserID());
              }

              // Restore the default first runs amount
              listener.setDefaultFirstRuns();

              // Stored in the cache only, without a database write, because the values were just
              // read from the database.
              saveRecordToCache(listener);
              XLog.clearLoggingContext();
            }
          }

          // If the server crashed, force all listeners for the server to perform another first sync
          if (Heartbeat.getInstance().crashedPreviousTime()) {
            // The crash branch runs once, after every row has been loaded, and updates all of this
            // server's rows with a single statement instead of touching each cached listener.
            if (XLog.isLoggable(XLog.FINEST))
              XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 147, 0,
                  "Because of a server crash, setting the listeners first run set to the default value of "
                  + Configuration.NTS_BANNED_DOC_SYNCS.getInt() + " based on "
                  + Configuration.NTS_BANNED_DOC_SYNCS.getNotesIniName()
                  + " to enable banned doc processing for that many syncs.");
            try {
              // Writes the configured NTS_BANNED_DOC_SYNCS count into every listener row for this
              // server LID. The same configured value is passed twice because the statement takes
              // it as two separate parameters.
              UpdateListenerFirstRunForServer.execute(Configuration.NTS_BANNED_DOC_SYNCS.getInt(), Heartbeat.getInstance().getServerLid(),
                  Configuration.NTS_BANNED_DOC_SYNCS.getInt());
            }catch (PersistenceException p) {
              // Retry on deadlock
              if ("40001".equals(p.getSqlState()) || "40XL1".equalsIgnoreCase(p.getSqlState())) {
                // Runs only for SQL states 40001 and 40XL1, at most three more attempts, breaking
                // on the first success. If all three fail the loop simply ends and startup goes on
                // without an error. Any other SQL state is rethrown and caught by the outer
                // handler, which marks startup failed.
                for (int i=0; i < 3; i++) {
                  try {
                    UpdateListenerFirstRunForServer.execute(Configuration.NTS_BANNED_DOC_SYNCS.getInt(), Heartbeat.getInstance().getServerLid(),
                        Configuration.NTS_BANNED_DOC_SYNCS.getInt());
                    // Leaves the retry loop once the update has succeeded.
                    break;
                  }catch (Exception e) {
                    if (XLog.isLoggable(XLog.FINE))
                      XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 177, 0,
                          "Unable to execute UpdateListenerFirstRunForServer due to deadlock, retry attempt " + (i+1) + " of 3");
                  }
                }
              }else
                throw p;
            }
          }
        }
      } catch (Exception e) {
        // Any exception marks the store not running. The logging context is cleared here too,
        // because the per-listener clear at the end of the loop may have been skipped.
        ok = false;
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 194, 0, e);
        }
        XLog.clearLoggingContext();
      }
    }

    // Set only after loading finishes, so running is never true while the cache is only partly
    // filled.
    running = ok;
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.push", "ListenerStore", zzmethod, 200, 0,
          "bLoadRecords=" + bLoadRecords,
          "running=" + running,
          "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms");
    }
    return running;
  }

  /**
   * Method that creates a new Listener instance based on a ResultSet
   * @param rr
   * @param isSetStats
   * @return Listener the new Listener instance based on the ResultSet
   */
  public static Listener constructListenerFromResultRow(ListenerResultSet rr, boolean isSetStats) {
    // Passing null user and device names makes the private overload look both names up from the
    // IDs in the row.
    return constructListenerFromResultRow(rr, null, null, isSetStats);
  }

  /**
   * Method that creates a new Listener instance based on a ResultSet
   * @param rr
   * @param userId
   * @param deviceName
   * @param isSetStats
   * @return Listener the new Listener instance based on the ResultSet
   */
  private static Listener constructListenerFromResultRow(ListenerResultSet rr, String userId, String deviceName, boolean isSetStats) {
    // Returns null when rr is null or when the user or device name cannot be resolved. In those
    // two cases the orphaned database rows are deleted in the finally block. Otherwise it builds a
    // Listener with every stored field copied from the row and then corrects the notification type
    // against the manufacturer address, which may write to the database. A caller-supplied userId
    // or deviceName skips the matching lookup.
    String zzmethod = "constructListenerFromResultRow";

    if (null == rr) return null;

    boolean isCleanup = false;
    String _deviceName = null;
    // A non-null userId is returned unchanged; otherwise the account ID is looked up, and null
    // comes back on an empty name or a persistence error.
    String loginName = retrieveName(rr.tsAccountId, userId);
    try {
      if (null == loginName) {
        if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 243, 0,
              "Unable to find the user name for User ID " + rr.tsAccountId + ", so this user will be skipped and deleted from the database");
        // Setting isCleanup before returning lets the finally block below delete the row even
        // though the method returns early.
        isCleanup = true;
        return null;
      }

      _deviceName = retrieveDeviceName(loginName, rr.tsAccountId, rr.tsDeviceId, deviceName);
      if (null == _deviceName) {
        if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 252, 0,
              "Unable to find the device name for User ID " + rr.tsAccountId + " and Device ID " + rr.tsDeviceId + ", so this device for user " + loginName + " will be skipped and deleted from the database");
        isCleanup = true;
        return null;
      }
    } finally {
      //Clean up any orphaned Listeners that had trouble loading and thus were skipped
      if (isCleanup) {
        // Which delete runs depends on what failed. With no login name, every listener of the
        // account on that server goes (DeleteListeners). With a missing device name, only the one
        // device row goes. Deletion failures are only logged, so the caller still gets null.
        try {
          if (null == loginName)
            DeleteListeners.execute(rr.serverId, rr.tsAccountId);
          else
            DeleteListener.execute(rr.serverId, rr.tsAccountId, rr.tsDeviceId);
        } catch (DBConnectionsAllUsedException dbc) {
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 276, 0,
              "Database Connections All Used Error deleting orphaned Listener", dbc);
        } catch (PersistenceException e) {
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 280, 0,
              "Persistence Error deleting orphaned Listener", e);
        }
      }
    }

    // Saves the caller's logging context so that switching to this user and device while building
    // the Listener does not leak into the caller; the finally block restores it.
    UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
    Listener listener = null;
    try {
      XLog.setLoggingContext(loginName, _deviceName);
      // The trailing false is passed as is; isSetStats comes from the caller.
      listener = new Listener(loginName, _deviceName, isSetStats, false);
      listener.setAccountID(rr.tsAccountId);
      listener.setDeviceID(rr.tsDeviceId);
      listener.setSmsAddress(rr.smsAddress);
      listener.setNotificationType((byte)rr.notificationType, false);
      listener.setAppsToSync(rr.appsToSync);
      listener.setLastOptimalInterval(rr.lastOptimalInterval);
      listener.setSeq(rr.seq);
      listener.setFirstRuns(rr.firstRuns);
      listener.setManufacturerAddress(rr.manufacturerAddress);
      listener.setManufacturerProviderId(rr.manufacturerProviderId);
      listener.setClientUUID(rr.clientUUID);
      listener.setProtocolVersion(rr.protocolVersion);
      listener.setOfflineTime(rr.offlineTime);
      // Change flags are stored as a byte array and decoded here; the text is only a label for
      // where the change came from.
      listener.setChangeFlags(ChangeFlags.fromByteArray(rr.changeFlags), "loading listeners from database");
      // Correct a notification type that doesn't match the manufacturer address
      updateNotificationTypeWithManufacturer(listener, rr.manufacturerAddress);

      if (XLog.isLoggable(XLog.FINER))
        XLog.zIMPLfiner("com.pelrara.sync.push", "ListenerStore", zzmethod, 312, 0,
            "loaded listener: " + listener.toString(true));
    } finally {
      // Runs even if a setter throws, so the caller's logging context is always restored.
      XLog.restoreLoggingContext(loggingContext);
    }
    return listener;
  }

  /**
   * Update the notification type and force a save where appropriate based on the manufacturer address
   * @param listener
   * @param manufacturerAddress
   */
  private static void updateNotificationTypeWithManufacturer(Listener listener, String manufacturerAddress) {
    // Bit 0x10 of the notification type must be set exactly when a manufacturer address is
    // present. When the two disagree the bit is set or cleared and the new type is written
    // straight to the database. Examples: type 0x02 with an address becomes 0x12; 0x14 with no
    // address becomes 0x04; 0x10 with no address would become 0, so it is replaced by 4.
    byte notificationType = listener.getNotificationType();
    // An empty address counts the same as null, so an empty column does not mark a manufacturer
    // listener.
    boolean isManufacturerListener = null != manufacturerAddress && !manufacturerAddress.isEmpty();

    if ((isManufacturerListener && 0 == (0x10 & notificationType)) || (!isManufacturerListener && (0x10 == (0x10 & notificationType)))) {
      byte newNotificationType = notificationType;
      if (isManufacturerListener)
        newNotificationType |= 0x10;
      else {
        newNotificationType &= ~ 0x10;
        // A type of zero is never stored; clearing 0x10 from a value that had no other bits falls
        // back to 4.
        if (0 == newNotificationType)
          newNotificationType = 4;
      }
      listener.setNotificationType(newNotificationType, false);

      try {
        // Saved through the single-field handler, with its sequence check, instead of
        // saveRecordToDb. Dirty bits are cleared only if that succeeds; a PersistenceException is
        // ignored and leaves the bits set.
        ListenerStore.getInstance().handleSaveNotificationTypeDirty(listener);
        listener.clearDirtyBits();
      } catch (PersistenceException e) {}
    }
  }

  /**
   * Retrieve the device name
   * @param userId
   * @param tsAccountId
   * @param tsDeviceId
   * @param deviceName
   * @return String the device name, or null if unable to retrieve
   */
  public static String retrieveDeviceName(String userId, long tsAccountId, long tsDeviceId, String deviceName) {
    // If the deviceName has already been set, it can be used without conducting a persistence call
    if (deviceName != null) {
      // A caller-supplied name is trusted and no lookup is done.
      return deviceName;
    }
    try {
      // Comes from the user cache manager using both IDs; null, empty and persistence errors all
      // map to null, which makes the caller treat the row as orphaned.
      String _deviceName = UserCacheManager.getInstance().getDeviceNameCached(userId, tsAccountId, tsDeviceId);
      // Can't have a listener for no device name
      if ((null == _deviceName) || (_deviceName.isEmpty()))
        return null;
      return _deviceName;
    } catch (PersistenceException dbe) {
      //Can't have an listener for the deviceName if the deviceName doesn't exist
      return null;
    }
  }

  /**
   * Retrieve the user name
   * @param tsAccountId
   * @param userId
   * @return String the user name, or null if unable to retrieve
   */
  public static String retrieveName(long tsAccountId, String userId) {
    // If the userId has already been set, it can be used without conducting a persistence call
    if (null != userId) {
      // A caller-supplied user ID is returned unchanged without a lookup.
      return userId;
    }

    try {
      // Null, empty and lookup failures all give null, which constructListenerFromResultRow treats
      // as an orphaned account.
      String userName = UserCacheManager.getInstance().getUserName(tsAccountId);
      // Can't have a listener for no user name
      if ((null == userName) || (userName.isEmpty()))
        return null;
      return userName;
    } catch (PersistenceException dbe) {
      //Can't have an listener for the user if the user doesn't exist
      return null;
    }
  }

  /**
   * Writes only the fields whose dirty bits are set, using the dirty-bit values each handler below
   * is chosen by: 1 SMS address, 2 notification type, 4 change flags, 8 offline time, 16 last
   * optimal interval, 32 apps to sync, 64 manufacturer address, 128 provider ID, 256 client UUID,
   * 512 protocol version. Errors are logged, not thrown. The dirty bits are cleared only after the
   * write returns, so a failed save leaves them set for the next attempt.
   */
  @Override
  protected void saveRecordToDb(Listener listener) {
    String zzmethod = "saveRecordToDb";
    int dirtyBits = listener.getDirtyBits();

    // If we don't have any field's to save, we're done.
    if (0 == dirtyBits) {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLexiting("com.pelrara.sync.push", "ListenerStore", zzmethod, 436, 0,
            "No DB dirty bits set");
      return;
    }

    try {
      // Use combo update statements for combinations frequently encountered to avoid lookups where possible
      if (listener.hasMultipleDirtyBitsSet()) {
        // Two frequent pairs get their own two-column statements: 36 is apps to sync (32) plus
        // change flags (4), and 192 is manufacturer address (64) plus provider ID (128). Any other
        // mix of two or more bits goes to the update that writes every column.
        if (36 == dirtyBits) {
          handleSaveMultipleDirty_AppsToSyncAndChangeFlags(listener);
        } else if (192 == dirtyBits) {
          handleSaveMultipleDirty_ManufacturerAddressAndProviderId(listener);
        } else {
          handleSaveMultipleDirty_All(listener);
        }
      } else {
        // Exactly one bit is set here, so each case updates one column.
        switch (dirtyBits) {
        case 8:
          handleSaveOfflineDirty(listener);
          break;
        case 16:
          handleSaveOptimalDirty(listener);
          break;
        case 2:
          handleSaveNotificationTypeDirty(listener);
          break;
        case 4:
          handleSaveChangeFlagsDirty(listener);
          break;
        case 1:
          handleSaveSmsDirty(listener);
          break;
        case 32:
          handleSaveAppsToSyncDirty(listener);
          break;
        case 64:
          handleSaveManufacturerAddress(listener);
          break;
        case 128:
          handleSaveManufacturerProviderId(listener);
          break;
        case 256:
          handleSaveClientUUID(listener);
          break;
        case 512:
          handleSaveProtocolVersion(listener);
          break;
        }
      }
      // Reached only if the chosen handler did not throw, so the cached values and the dirty state
      // agree with the database.
      listener.clearDirtyBits();
    } catch (DBConnectionsAllUsedException e1){
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.push", "ListenerStore", zzmethod, 502, 0, e1);
      }
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 506, 0, e);
      }
    }
  }

  /**
   * Writes the last optimal interval where the stored seq equals the cached seq and sets seq+1.
   * Example: cached seq 5 writes seq 6 where seq = 5. If another writer left the row at seq 7, no
   * row matches and 0 comes back. The row is then re-read from any server and merged, the write is
   * retried as seq 8 where seq = 7, and the cached seq is advanced to 8. If the row is gone
   * entirely, a warning is logged and the seq stays unchanged. Every single-field handler below
   * follows this same pattern.
   */
  private void handleSaveOptimalDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveOptimalDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 512, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerLastOptimalInterval.execute(listener.getLastOptimalInterval(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      // The lookup is not limited to this server, so a row that has moved to another server is
      // still found and merged.
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerLastOptimalInterval.execute(listener.getLastOptimalInterval(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 528, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write as the optimal interval handler, for the offline time column
   * (dirty bit 8).
   */
  private void handleSaveOfflineDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveOfflineDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 540, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());
    int ret = UpdateListenerOfflineTime.execute(listener.getOfflineTime(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerOfflineTime.execute(listener.getOfflineTime(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 556, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for change flags. They are serialized with toByteArray(false) on
   * both the first attempt and the retry, so the retry sends the flags as they stand after the
   * merge.
   */
  private void handleSaveChangeFlagsDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveChangeFlagsDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 568, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerChangeFlags.execute(listener.getChangeFlags().toByteArray(false), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerChangeFlags.execute(listener.getChangeFlags().toByteArray(false), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 584, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the notification type, widened from byte to short for the
   * statement. It is also called directly by updateNotificationTypeWithManufacturer while
   * listeners are being built.
   */
  private void handleSaveNotificationTypeDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveNotificationTypeDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 596, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());
    int ret = UpdateListenerNotificationType.execute((short)listener.getNotificationType(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerNotificationType.execute((short)listener.getNotificationType(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 612, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the apps-to-sync column (dirty bit 32).
   */
  private void handleSaveAppsToSyncDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveAppsToSyncDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 624, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerAppsToSync.execute(listener.getAppsToSync(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerAppsToSync.execute(listener.getAppsToSync(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 640, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the manufacturer address alone (dirty bit 64); when the
   * provider ID is dirty too, the combined handler runs instead.
   */
  private void handleSaveManufacturerAddress(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveManufacturerAddress";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 652, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerManufacturerAddress.execute(listener.getManufacturerAddress(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerManufacturerAddress.execute(listener.getManufacturerAddress(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 668, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the manufacturer provider ID alone (dirty bit 128).
   */
  private void handleSaveManufacturerProviderId(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveManufacturerProviderId";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 680, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerManufacturerProviderId.execute(listener.getManufacturerProviderId(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerManufacturerProviderId.execute(listener.getManufacturerProviderId(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 696, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the client UUID (dirty bit 256).
   */
  private void handleSaveClientUUID(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveClientUUID";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 708, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerClientUUID.execute(listener.getClientUUID(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerClientUUID.execute(listener.getClientUUID(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 724, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the protocol version (dirty bit 512).
   */
  private void handleSaveProtocolVersion(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveProtocolVersion";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 736, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerProtocolVersion.execute(listener.getProtocolVersion(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerProtocolVersion.execute(listener.getProtocolVersion(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 752, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Same sequence-guarded write, for the SMS address (dirty bit 1).
   */
  private void handleSaveSmsDirty(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveSmsDirty";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 764, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerSmsAddress.execute(listener.getSmsAddress(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerSmsAddress.execute(listener.getSmsAddress(), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 779, 0,
              "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Special case handler that combines multiple update operations to reduce the number of DB round
   * trips necessary to update multiple values that are commonly encountered simultaneously
   * @param listener
   */
  private void handleSaveMultipleDirty_AppsToSyncAndChangeFlags(Listener listener) throws PersistenceException {
    // Chosen only when dirtyBits is exactly 36. Both columns and the new seq go in one statement,
    // and the retry after a seq mismatch also sends both columns.
    String zzmethod = "handleSaveMultipleDirty_AppsToSyncAndChangeFlags";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 787, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerAppsToSyncAndChangeFlags.execute(listener.getAppsToSync(), listener.getChangeFlags().toByteArray(false), listener.getSeq() + 1,
      listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerAppsToSyncAndChangeFlags.execute(listener.getAppsToSync(), listener.getChangeFlags().toByteArray(false), listener.getSeq() + 1,
          listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 804, 0,
            "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Chosen only when dirtyBits is exactly 192; the manufacturer address and provider ID are
   * written together under one seq check.
   */
  private void handleSaveMultipleDirty_ManufacturerAddressAndProviderId(Listener listener) throws PersistenceException {
    String zzmethod = "handleSaveMultipleDirty_ManufacturerAddressAndProviderId";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 813, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq());

    int ret = UpdateListenerManufacturerAddressAndProviderId.execute(listener.getManufacturerAddress(), listener.getManufacturerProviderId(),
      listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, so the listener must be out-dated; refresh its sequence number, and try again...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        ret = UpdateListenerManufacturerAddressAndProviderId.execute(listener.getManufacturerAddress(), listener.getManufacturerProviderId(),
          listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 830, 0,
            "Could not find listener for user=" + listener.getUserID() + " and device=" + listener.getDeviceID());
      }
    } else
      listener.incSeq();
  }

  /**
   * Catch-all multi-change update Handler
   * @param listener
   */
  private void handleSaveMultipleDirty_All(Listener listener) throws PersistenceException {
    // Writes every stored column at once under the seq check, whatever subset is dirty. A seq
    // mismatch with an existing row is handled differently from the other handlers: after the
    // merge, only the change flags are written. If no row exists at all, a new row is inserted for
    // this server LID with every current value and the cached seq is set to 0, so this handler
    // also creates listener rows.
    String zzmethod = "handleSaveMultipleDirty_All";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 838, 0,
        listener.getUserID(), listener.getDeviceID(), "seq=" + listener.getSeq(),
        listener.getDirtyBitsSummaryString());

    int ret = UpdateListenerMultiple.execute(listener.getSmsAddress(), (short)listener.getNotificationType(),
      listener.getChangeFlags().toByteArray(false), listener.getOfflineTime(), listener.getLastOptimalInterval(), listener.getSeq() + 1,
      listener.getAppsToSync(), listener.getManufacturerProviderId(), listener.getManufacturerAddress(), listener.getClientUUID(), listener.getProtocolVersion(),
      listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
    if (ret == 0) {
      // The update failed, i.e. the listener was out-dated, or the record does not exist; refresh it...
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(listener.getAccountID(), listener.getDeviceID());
      if (rr.length > 0) {
        listener.mergeWithResultRow(rr[0]);
        // After a seq mismatch only the change flags go out under the refreshed seq; the other
        // merged columns are not rewritten.
        ret = UpdateListenerChangeFlags.execute(listener.getChangeFlags().toByteArray(false), listener.getSeq() + 1, listener.getAccountID(), listener.getDeviceID(), listener.getSeq());
        listener.incSeq();
      } else {
        // The insert carries this server's LID, which makes this server the owner of the new row.
        ret = InsertListener.execute(Heartbeat.getInstance().getServerLid(), listener.getAccountID(), listener.getDeviceID(), listener.getSmsAddress(), (short)listener.getNotificationType(),
          listener.getChangeFlags().toByteArray(false), listener.getOfflineTime(), listener.getLastOptimalInterval(), listener.getAppsToSync(),
          listener.getManufacturerProviderId(), listener.getManufacturerAddress(), listener.getClientUUID(), listener.getProtocolVersion());
        listener.setSeq(0);
      }
    } else
      listener.incSeq();
  }

  @Override
  protected void deleteAllRecordsFromDb() {
    // Deletes nothing. It logs at SEVERE level with a new Exception so the stack trace shows which
    // caller reached it.
    String zzmethod = "deleteAllRecordsFromDb";
    if (XLog.isLoggable(XLog.SEVERE))
      XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 876, 0,
          "ListenerStore does not support this operation - it should never have been called",
          new Exception("check the caller"));
  }

  /**
   * Returns the delete statement's result, 0 when this server is no longer the monitor for the
   * user (the database row is left for the new monitor and only local objects are cleared), -1 for
   * an unknown device ID, and -2 for an unknown account ID or any database error. Without a cached
   * record, the account and device IDs are resolved from the user ID and device name first.
   */
  @Override
  protected int deleteRecordFromDb(String userId, String deviceName, Listener rec) {
    String zzmethod = "deleteRecordFromDb";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 883, 0,
          "userId=" + userId, "deviceName=" + deviceName,
          "listener=" + (null == rec ? "null" : rec.toString(true)));

    int ret;
    try {
      if (null != rec) {
        // The HADR monitor check comes right before each delete, so a server that has lost the
        // monitor role never removes the row.
        if (HADRUtil.isMonitorStill(userId)) {
          ret = DeleteListener.execute(Heartbeat.getInstance().getServerLid(), rec.getAccountID(), rec.getDeviceID());
        } else {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 898, 0,
                "No longer the monitor, so only clearing local objects");
          ret = 0;
        }
      } else {
        // An ID of zero or less is treated as not found; the device is looked up only after a
        // valid account ID.
        long accountId = UserCacheManager.getInstance().getAccountId(userId);
        if (accountId > 0) {
          long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userId, accountId, deviceName);
          if (deviceId > 0) {
            if (HADRUtil.isMonitorStill(userId)) {
              ret = DeleteListener.execute(Heartbeat.getInstance().getServerLid(), accountId, deviceId);
            } else {
              if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 916, 0,
                    "No longer the monitor, so only clearing local objects");
              ret = 0;
            }
          } else {
            if (XLog.isLoggable(XLog.FINE))
              XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 922, 0,
                "Unable to delete because deviceId " + deviceId + " is invalid; " + userId + ":" + deviceName);
            ret = -1;
          }
        } else {
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 929, 0,
              "Unable to delete becuase accountId " + accountId + " is invalid; " + userId + ":" + deviceName);
          ret = -2;
        }
      }
    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.push", "ListenerStore", zzmethod, 937, 0, e);
      // Connection exhaustion and persistence errors both give -2, the same code as an unknown
      // account, so callers cannot tell them apart.
      return -2;
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 942, 0, e);
      return -2;
    }

    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.push", "ListenerStore", zzmethod, 946, 0,
          userId, deviceName, ret);

    return ret;
  }

  @Override
  protected void printSummary(AbstractAddinCommand tellCmd) {
    // Header lines printed before the records when the store is listed through an admin tell
    // command.
    tellCmd.printMessage("Description: Each Listener represents the push state of a user's device.  Thus, the list of Listeners is the list of devices known to the system.");
    tellCmd.printMessage("-- Listeners --");
  }

  @Override
  protected void printRecord(AbstractAddinCommand tellCmd, Listener listener) {
    // A null entry prints the word null instead of failing on toString.
    if (null == listener) {
      tellCmd.printMessage("null");
      return;
    }
    tellCmd.printMessage(listener.toString(true));
  }

  /**
   * Returns the cached listeners whose offline time is non-zero and earlier than t. Example: with
   * t = 1000, an offline time of 900 is included, while 1000 and 0 are not; zero means no offline
   * time is recorded. Each listener whose offline-time dirty bit (8) is still set is first passed
   * to PushServer.setListener so the pending value reaches the database. Throws through
   * checkIfRunning when the store is not running.
   */
  public Set<Listener> getListenersWithOfflineTimeBefore(long t) {
    checkIfRunning();

    // Works on the records already in the cache; no database query is made here.
    Set<Listener> s = getRecords();

    Set<Listener> expiredListeners = new HashSet<Listener>();
    for (Listener listener : s) {
      // If the offline time was not yet written to the database, write it now
      // so the listener will eventually get checked for expiration.
      if (8 == (8 & listener.getDirtyBits())) {
        PushServer.getInstance().setListener(listener,
          "Online listener set to offline at startup but DB offline time not updated until now", true);
      }

      // The in-memory value is used, so a listener whose pending write was just triggered is
      // judged by its new offline time.
      long offlineTime = listener.getOfflineTime();

      if (offlineTime != 0 && offlineTime < t) {
        expiredListeners.add(listener);
      }
    }

    return expiredListeners;
  }

  /**
   * Retrieve all of the listeners for a user with a last sync time within a particular time frame
   * @param userId
   * @param time
   * @return Set<Listener>
   */
  public Set<Listener> getUsersListenersWithLastSyncTimeBefore(String userId, long time) {
    // Keeps the cached listeners of userId whose last sync happened less than time milliseconds
    // ago. Example: now 10000, last sync 9500, time 1000 gives 500 < 1000, so that listener is
    // included. Reads the cache only.
    Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
    Set<Listener> retListeners = new HashSet<Listener>();
    Iterator<Listener> iter = listeners.iterator();
    while (iter.hasNext()) {
      Listener listener = iter.next();
      // The clock is read once for each listener, not once for the whole loop.
      if ((System.currentTimeMillis() - listener.getLastSyncTime()) < time)
        retListeners.add(listener);
    }
    return retListeners;
  }

  /**
   * Retrieve a listener for a device name regardless of which server it resides on
   * @param userId
   * @param deviceName
   * @param isSetStats
   * @return Listener the corresponding listener
   */
  public Listener getRecordAnyServer(String userId, String deviceName, boolean isSetStats) {
    // Returns null when the account or device ID is zero or less, or when a database error is
    // logged. Otherwise it reads the row from whichever server owns it, without using or filling
    // the cache.
    Listener retval = null;

    try {
      long accountId = UserCacheManager.getInstance().getAccountId(userId);
      if (accountId > 0) {
        long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userId, accountId, deviceName);
        if (deviceId > 0) {
          retval = getRecordAnyServer(userId, accountId, deviceName, deviceId, isSetStats);
        }
      }
    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.push", "ListenerStore", "getRecordAnyServer", 1059, 0, e);
      }
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", "getRecordAnyServer", 1063, 0, e);
      }
    }

    return retval;
  }

  /**
   * Retrieve a listener for a device name regardless of which server it resides on
   * @param userId
   * @param accountId
   * @param deviceName
   * @param tsDeviceId
   * @param isSetStats
   * @return Listener the corresponding listener
   */
  private Listener getRecordAnyServer(String userId, long accountId, String deviceName, long tsDeviceId, boolean isSetStats) {
    // Reads every row for the account and device on any server and builds a Listener from the
    // first one, or returns null when none exist. The known names are passed in so
    // constructListenerFromResultRow does no name lookups.
    String zzmethod = "getRecordAnyServer";
    Listener retval = null;

    try {
      ListenerResultSet[] rr = ListenerSelectListenerAllServers.getArray(accountId, tsDeviceId);
      if (rr.length > 0) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 1088, 0,
              userId + " " + deviceName + " is currently on " + rr[0].serverId);

        retval = constructListenerFromResultRow(rr[0], userId, deviceName, isSetStats);

        if (null != retval) {
          // The IDs the caller resolved overwrite the ones copied from the row.
          retval.setAccountID(accountId);
          retval.setDeviceID(tsDeviceId);
        }
      }

      // More than one row for one device is logged as a warning with a new Exception for the
      // stack; the first row is still the one returned.
      if (rr.length > 1) {
        if (XLog.isLoggable(XLog.WARNING))
          XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 1100, 0,
              "Multiple Listeners for userId " + userId + ", accountId " + accountId + ", deviceName " + deviceName + " and tsDeviceId " + tsDeviceId + ": " + rr.toString(),
              new Exception ("Multiple listeners should never happen and is not allowed"));
      }
    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.push", "ListenerStore", zzmethod, 1110, 0, e);
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 1114, 0, e);
    }

    return retval;
  }

  /**
   * Get all Listener records for a particular user from the database
   * @param userId
   * @return the Listeners loaded for the user
   * @throws PersistenceException
   */
  public Set<Listener> getAllRecordsForUserFromDB(String userId) throws PersistenceException {
    // Unlike the lookups above, persistence errors are thrown to the caller. An unknown user
    // (account ID of zero or less) gives an empty set with no query.
    long accountId = UserCacheManager.getInstance().getAccountId(userId);
    Set<Listener> retval = new HashSet<Listener>();

    if (accountId > 0) {
      ListenerResultSet[] rrs = ListenerSelectAllListenersForUser.getArray(accountId);
      for (ListenerResultSet rr : rrs) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", "getAllRecordsForUserFromDB", 1136, 0,
              "User " + userId + " and device " + rr.tsDeviceId + " currently on server " + rr.serverId);
        // Passing userId as the known name avoids a user lookup for each row; the device name is
        // still resolved per row.
        Listener l = constructListenerFromResultRow(rr, userId, null, true);
        if (l != null) {
          retval.add(l);
          // Each loaded listener, whichever server owns its row, is also put in the cache, so
          // later getRecords calls for this user return it.
          saveRecordToCache(l);
        }
      }
    } else {
      if (XLog.isLoggable(XLog.FINE))
        XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", "getAllRecordsForUserFromDB", 1147, 0,
            "Unknown User: " + userId);
    }

    return retval;
  }

  /**
   * Returns null for a null or empty address without querying, and when no row has that address.
   * Otherwise the matching row is built through the public overload, which looks up both names
   * from its IDs.
   */
  public Listener getListenerForManufacturerAddress(String manufacturerAddress, boolean isSetStats) {
    String zzmethod = "getListenerForManufacturerAddress";
    Listener retval = null;

    try {
      if (null != manufacturerAddress && !manufacturerAddress.isEmpty()) {
        ListenerSelectListenerWithManufacturerAddress.ResultRow entry = ListenerSelectListenerWithManufacturerAddress.getOneRow(manufacturerAddress);
        if (null == entry) {
          if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.push", "ListenerStore", zzmethod, 1169, 0,
              "Manufacturer Address " + manufacturerAddress + " was not found in a Listener");
        } else {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 1173, 0,
                "Manufacturer Address " + entry.manufacturerAddress + " is currently on server " + entry.serverId);
          // The row goes through the normal constructor path, so an unresolvable user or device
          // still deletes it and gives null.
          retval = constructListenerFromResultRow(entry, isSetStats);
        }
      }
    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.push", "ListenerStore", zzmethod, 1181, 0, e);
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.push", "ListenerStore", zzmethod, 1185, 0, e);
    }

    return retval;
  }

  /**
   * Moves a listener row to this server. A positive first-run count means banned-document
   * processing was not finished, so the account is queued first. The count is then reset to the
   * configured default and written together with this server's LID. The check has to come before
   * setDefaultFirstRuns, which would overwrite the count it reads.
   */
  public void takeOwnershipOfListener(Listener listener) throws PersistenceException {
    String zzmethod = "takeOwnershipOfListener";
    // If this listener did not finish processing banned docs, finish them, and reset its first runs to the default
    if (listener.getFirstRuns() > 0) {
      if (XLog.isLoggable(XLog.FINE))
        XLog.zIMPLfine("com.pelrara.sync.push", "ListenerStore", zzmethod, 1200, 0,
            "Taking ownership of a listener that did not completely finish its run.");
      BannedDocManager.getInstance().addAccountId(listener.getAccountID(), listener.getUserID());
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", zzmethod, 1207, 0,
          "Because of taking ownership of the listener, setting the listener first runs set to the default value of "
          + Configuration.NTS_BANNED_DOC_SYNCS.getInt() + " based on "
          + Configuration.NTS_BANNED_DOC_SYNCS.getNotesIniName()
          + " to enable banned doc processing for that many syncs.");
    listener.setDefaultFirstRuns();
    // Sets the owning server and the first-run count in one statement keyed by the account and
    // device IDs; unlike the save handlers it uses no seq check, and errors are thrown to the
    // caller.
    UpdateListenerTakeOwnership.execute(Heartbeat.getInstance().getServerLid(), listener.getFirstRuns(),
        listener.getAccountID(), listener.getDeviceID());
  }

  public boolean hasNoRecordsCached(String userId) {
    // Looks only at the cache, so a user whose listeners exist in the database but were never
    // loaded still counts as having none.
    return getRecords(userId).isEmpty();
  }

  @Override
  public void clearCache() {
    // After the superclass empties the cache, the four device-sync totals are set to 0 directly.
    // The configuration flag gates only the log line; the stats are zeroed either way.
    super.clearCache();
    if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean() && XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.push", "ListenerStore", "clearCache", 1239, 0, "Zeroing out all DeviceSync.Pending/UpToDate stats");
    }

    // Zero out the stats
    Stats.setStat("DeviceSync.UpToDate.Total", 0);
    Stats.setStat("DeviceSync.Pending.Total", 0);
    Stats.setStat("DeviceSync.Pending.Online", 0);
    Stats.setStat("DeviceSync.Pending.Offline", 0);
  }

  @Override
  public void clearCache(String userId) {
    // Each listener takes its share off the device-sync pending stats before the superclass
    // removes it, since the records cannot be found again afterwards.
    Set<Listener> s = super.getRecords(userId);
    for (Listener l : s) {
      l.decDeviceSyncPendingStats("ClearCache");
    }
    super.clearCache(userId);
  }

  /**
   * Decrements the first-run count of the cached listener and then in the database. The account ID
   * comes from the caller and the device ID from the cached listener. A listener missing from the
   * cache is logged and neither count is changed.
   */
  public void decrementFirstSync(long tsAccountId, String loginName, String deviceName) throws PersistenceException {
    String zzmethod = "decrementFirstSync";
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.push", "ListenerStore", zzmethod, 1276, 0,
        loginName, deviceName);

    Listener l = getRecord(loginName, deviceName);
    if (null == l) {
      if (XLog.isLoggable(XLog.WARNING))
        XLog.zIMPLwarning("com.pelrara.sync.push", "ListenerStore", zzmethod, 1281, 0,
          "Could not find listener for accountId=" + tsAccountId + ", user=" + loginName + " and device=" + deviceName);
      return;
    }

    // The cached count drops before the database write, so if the write throws, the cached value
    // is already one lower than the stored one.
    l.decFirstRuns();
    UpdateListenerDecrementFirstRun.execute(tsAccountId, l.getDeviceID());
  }
}
