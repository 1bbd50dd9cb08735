package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteDeviceQueryCaller;
import com.pelrara.sync.db.queries.InsertSyncTimestamp;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectDeviceRecordTypeToGudMapping;
import com.pelrara.sync.db.queries.SelectGudToDeviceRecordMapping;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the capability of quering on machine specific values.
 */
public final class AdminDB {
  /**
   * Keys (account + device name + login name) of devices this server is registering right now;
   * other threads that see the key wait instead of inserting a second record.
   */
  private static List<String> devicesWaitingAfterAdd = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Only static members; no instances.
   */
  private AdminDB() {}

  /**
   * deviceNameToDeviceID retrieves the deviceID for
   * the given deviceName.
   * @param userName userName
   * @param deviceName name of devices
   * @param accountID ID of accounts
   * @return deviceID
   */
  public static DeviceID deviceNameToDeviceID(String userName, String deviceName, TSSAccountID accountID) {
    DeviceID id = null;
    try {
      // -2 from the cache means no such device, which is returned as null.
      long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userName, accountID.getValue(), deviceName);
      if (-2L != deviceId) {
        id = new DeviceID(deviceId);
      }
    } catch (PersistenceException exc) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "deviceNameToDeviceID", 76, 0, exc);
      }
    }
    return id;
  }

  /**
   * validateAccountByName retrieves the account record with the
   * given account login name.
   *
   * @param loginName The account login name.
   * @return The account information, or null if the account does not exist or cannot be read.
   */
  public static AccountInfo validateAccountByName(String loginName) {
    long accountId;
    try {
      // check user cache to see if we already have the accontId
      accountId = UserCacheManager.getInstance().getAccountId(loginName);
      // -1 from the cache means the login name has no account.
      if (accountId == -1L) {
        // account does not exists
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateAccountByName", 94, 0, "User (" + loginName + ") does not exist");
        } // end if logging message level enabled
        return null;
      } else {
        // account exists, create & return accountInfo
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.accountId = accountId;
        accountInfo.loginName = loginName;
        return accountInfo;
      }
    } catch (DBConnectionsAllUsedException exc) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateAccountByName", 104, 0, exc);
      }
    } catch (PersistenceException exc) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateAccountByName", 109, 0, exc);
      }
    }
    return null;
  } // end validateAccountByName.

  /**
   * Returns the record for this device name, or null if none exists. If several exist it keeps the
   * lowest deviceId and deletes the rest, each in its own transaction. For IDs 7, 3, 9 it returns
   * 3 and deletes 7 and 9. A failed delete is only logged, so the kept row is returned anyway.
   */
  private static SelectDeviceRecordByDeviceID.ResultRow getDeviceRecordFromName(final String deviceName, final TSSAccountID accountId, final String loginName)
  throws PersistenceException {
    List<SelectDeviceRecordByDeviceID.ResultRow> list = SelectDeviceRecordByDeviceID.getArrayList(accountId.getValue(), deviceName);
    if (list.size() == 1) {
      return list.get(0);
    } else if (list.size() > 1) {
      List<Long> deviceIdsToDelete = new ArrayList<Long>();
      SelectDeviceRecordByDeviceID.ResultRow smallestDeviceID = null;

      // Find which deviceID to delete, we keep the smallest one
      for (SelectDeviceRecordByDeviceID.ResultRow row : list) {
        if (null == smallestDeviceID) {
          smallestDeviceID = row;
        } else if (row.deviceId < smallestDeviceID.deviceId) {
          deviceIdsToDelete.add(smallestDeviceID.deviceId);
          smallestDeviceID = row;
        } else {
          deviceIdsToDelete.add(row.deviceId);
        }
      }

      // Delete extra DeviceIDs
      for (final Long deviceId : deviceIdsToDelete) {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "AdminDB", "getDeviceRecordFromName", 166, 0, "Deleting duplicate deviceID " + deviceId + " for device " + deviceName + " and user " + loginName);
        }
        TransactionManager.runInTransaction(
          new Runnable() {
            public void run() {
              try {
                DeleteDeviceQueryCaller.executeQueries(deviceId, accountId.getValue());
              } catch (PersistenceException exc) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "AdminDB", "run", 181, 0, exc);
                }
              }
            }
          }, false);
      }
      return smallestDeviceID;
    }
    return null;
  }

  /**
   * Result of validateDevice: device ID, last sync time in GUD and the stored device description.
   */
  public static final class ValidateDeviceInformation {
    public DeviceID deviceId;
    public TSSDate lastSyncTimeInGUD;
    public String deviceInfo;
  }

  /**
   * validateDevice retrieves the device record with the given
   * device (deviceName), creating it if it does not exist.
   *
   * @param deviceName     The name of the device
   * @param accountId     The GudId for the account.
   * @return    The device information class holding the info.  Return Null if Lotus Traveler is not ready to handle requests from this class currently
   */
  public static ValidateDeviceInformation validateDevice(final String deviceName,
                                                         final TSSAccountID accountId) {
    // With no description given, the device name is stored as the description.
    return validateDevice(null, deviceName, accountId, deviceName);
  }

  public static ValidateDeviceInformation validateDevice(final String deviceName,
                                                         final TSSAccountID accountId,
                                                         final String devDescription) {
    return validateDevice(null, deviceName, accountId, devDescription);
  }

  /**
   * With a null userName the login name comes from the user cache, and is "" if the cache has
   * none. The key built from it must match what other threads build, or the wait below will not
   * see them.
   */
  private static ValidateDeviceInformation validateDevice(final String userName,
                                                          final String deviceName,
                                                          final TSSAccountID accountId,
                                                          final String devDescription) {
    ValidateDeviceInformation vdi;
    try {
      vdi = new ValidateDeviceInformation();
      String loginName = userName;
      if (null == loginName) {
        String _userName = UserCacheManager.getInstance().getUserName(accountId.getValue());

        if (null == _userName || _userName.isEmpty()) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 255, 0, "Login name couldn't be retrieved from Accounts.  Adding device " + deviceName + " with empty username.");
          }
          loginName = "";
        } else {
          loginName = _userName;
        }
      }

      final String deviceKey = accountId.toString() + deviceName + loginName;
      SelectDeviceRecordByDeviceID.ResultRow r = null;
      // Loops until a record is read or created. It only waits while this server is registering
      // the same key, and it leaves early with null if a quit is requested or no record could be
      // read after the insert.
      while (true) {
        //while devicesWaitingAfterAdd contains this deviceKey wait for a bit, i.e. another request has just tried to register this device and the table isn't cached yet
        if (devicesWaitingAfterAdd.contains(deviceKey)) {
          try {
            // Polls at half the base registration delay.
            Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_BASE_DELAY.getLong() / 2);
          } catch (InterruptedException exc) {
            //ignore
          }
          if (Dispatch.isQuitRequested(false)) {
            if (XLog.isLoggable(XLog.INFO)) {
              XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 284, 0, "abort due to quit requested");
            }
            return null;
          }
        } else {
          //try to get the existing record first
          r = getDeviceRecordFromName(deviceName, accountId, loginName);
          if (r == null) {
            /* This time sleep, if enabled to deal with phantom reads for actives using the same
            db that both create the device governed on a single server
            */
            // The key is checked and added under the list's lock, so of two requests that both
            // read no record only one inserts; the other waits and reads again.
            synchronized (devicesWaitingAfterAdd) {
              if (devicesWaitingAfterAdd.contains(deviceKey)) {
                continue;
              }
              devicesWaitingAfterAdd.add(deviceKey);
            }
            try {
              // The key is added before the insert and removed in finally. This makes sure
              // concurrent callers wait even when the insert or the sleep throws.
              long longDeviceId = ServerUIDManager.getUID();
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 298, 0, "Creating new device " + deviceName + " with description " + devDescription + " and deviceID " +longDeviceId);
              }
              // An insert failure is only logged, so the re-read below is what decides the result.
              TransactionManager.runInTransaction(
                new Runnable() {
                  public void run() {
                    try {
                      InsertSyncTimestamp.execute(accountId.getValue(), longDeviceId, deviceName, devDescription, 0);
                    } catch (PersistenceException exc) {
                      if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "AdminDB", "run", 313, 0, exc);
                      }
                    }
                  }
                }, false);
              UpdateTravelerDB.getInstance().addDevice(accountId.getValue(), deviceName, loginName);
              //if we successfully registered the device then find out what the lastSyncTimeInGUD from GUD is
              try {
                // The optional random sleep spreads out active-active servers sharing one
                // database. Each then re-reads and keeps the lowest deviceId, so both end up on
                // the same record.
                if (Configuration.NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_USE_DELAY.getBoolean() && (Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled())) {
                  Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_BASE_DELAY.getLong() + (long)(Math.random() * Configuration.NTS_ACTIVE_ACTIVE_DEVICE_REGISTRATION_RANDOM_DELAY.getLong()));
                }
              } catch (InterruptedException exc) {
                //ignore
              }
              r = getDeviceRecordFromName(deviceName, accountId, loginName);
            } finally {
              //in a finally block to make sure we take ourselves off here
              devicesWaitingAfterAdd.remove(deviceKey);
            }
          }
          // r is still null if the re-read finds no record, for example after a failed insert.
          if (r == null) {
            return null;
          }
          vdi.lastSyncTimeInGUD = new TSSDate(r.timeSyncInGud);
          vdi.deviceId = new DeviceID(r.deviceId);
          vdi.deviceInfo = r.deviceDescription;
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 347, 0,
                            "Validate device lastSyncTimeInGUD " + vdi.lastSyncTimeInGUD);
          }
          break;
        }
      }
    } catch (DBConnectionsAllUsedException exc) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 352, 0, exc);
      }
      return null;
    } catch (PersistenceException exc) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "AdminDB", "validateDevice", 357, 0, exc);
      }
      return null;
    }

    return vdi;
  }

  /**
   * gudToDeviceRecordMapping retrieves the corresponding DeviceRecordID for
   * the given GUDRecordID family descriptor tuple.
   *
   * @param account The account in which to collect the record.
   * @param devId The device in which to collect the record.
   * @param recId The machine neutral ID value for the desired container.
   * @return The device record ID and its device sync time, both null if there is no mapping.
   */
  public static Object[] gudToDeviceRecordMapping(final TSSAccountID account,
                                                  final DeviceID devId, final GUDRecordID recId)
  throws PersistenceException {
    // Always returns a two-element array: [DeviceRecordID, TSSDate device sync time], or [null,
    // null] when there is no row or the row has no device record ID.
    SelectGudToDeviceRecordMapping.ResultRow r = SelectGudToDeviceRecordMapping.getOneRow(account.getValue(), recId.getValue(), devId.getValue());
    if ((r == null) || (r.deviceRecId == null)) {
      return new Object[] {null, null};
    } else {
      return new Object[] {new DeviceRecordID(r.deviceRecId), new TSSDate(r.time_sync_in_device)};
    }
  }

  /**
   * deviceRecordToGudMapping retrieves the corresponding GUDRecordID for
   * the given DeviceRecordID family descriptor tuple.
   *
   * @param account The account in which to collect the record.
   * @param devId The device in which to collect the record.
   * @param recId The desired record.
   * @param infoTypeID The record type, used when several mappings exist.
   * @return The GUD record ID.
   */
  public static GUDRecordID deviceRecordToGudMapping(TSSAccountID account, DeviceID devId,
                                                     DeviceRecordID recId, long infoTypeID) {
    String deviceRecId = null;
    try {
      deviceRecId = recId.getValue();
      if (deviceRecId == null) {
        return null;
      }
      // One device record can map to several GUD records. The record type is used only to pick
      // among them; with a single mapping it is ignored.
      SelectDeviceRecordToGudMapping.ResultRow[] r = SelectDeviceRecordToGudMapping.getArray(account.getValue(), devId.getValue(), deviceRecId);
      if ((r == null) || (r.length == 0)) {
        return null;
      } else if (r.length == 1) {
        return new GUDRecordID(r[0].gudRecId);
      } else {
        SelectDeviceRecordTypeToGudMapping.ResultRow rr = SelectDeviceRecordTypeToGudMapping.getOneRow(account.getValue(), devId.getValue(), deviceRecId, infoTypeID);
        // Null if no mapping matches the record type.
        return (rr == null) ? null : new GUDRecordID(rr.gudRecId);
      }
    } catch (DBConnectionsAllUsedException exc) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "AdminDB", "deviceRecordToGudMapping", 426, 0, exc);
      }
      return null;
    } catch (PersistenceException exc) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "AdminDB", "deviceRecordToGudMapping", 431, 0, exc);
      }
      return null;
    }
  }

}
