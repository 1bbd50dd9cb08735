package com.pelrara.sync.TSS.AdaptiveFilterSync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISState;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.AFSAllByAccountId;
import com.pelrara.sync.db.queries.AFSByAccountIdDeviceIdPimType;
import com.pelrara.sync.db.queries.AFSByState;
import com.pelrara.sync.db.queries.AFSInsert;
import com.pelrara.sync.db.queries.AFSPromoteUserDevice;
import com.pelrara.sync.db.queries.AFSUpdate;
import com.pelrara.sync.db.queries.CountAFSByState;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.AvailabilityIndexObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The purpose of this is to make sure that non-initial syncs are not impacted adversely
 * when a device sync has to filter for a large number of items when there has never been
 * a sync of that pim type by that device and the filter is larger than we want to support
 * for a normal sync.  This can happen after a sync state reset mismatch (unsynced action).
 * With this capability, ensure that a normal sync for a pim type like mail or calendar
 * will only filter for a lesser number of days on the first such sync of the pim type by
 * that device, and then gradually expand that number of days.  The actual filter number
 * of days is stored so every sync will result in the same filter day range.
 */
public final class AFSManager implements WallClock.Alarmable {

  /** This is the list of pim types that are included in the adaptive filter sync */
  private final List<Integer> LIST_PIM_TYPES = new ArrayList<Integer>();

  /** For each user device and pim type, Save the state and filter days */
  private final Map<String, AFSInfo> mapAcctIdDevIdPimType2AFSInfo = Collections.synchronizedMap(new HashMap<String, AFSInfo>());

  /**
   * When a device sync has completed, the info is put into this list.  Later when the AI
   * is at a level that allows promotion, the alarm promotes the entries in list order.
   */
  private final List<AFSInfo> listAFSInfoReadyForPromotion = new ArrayList<AFSInfo>();
  
  /** Static reference to this singleton */
  private static AFSManager singleton = new AFSManager();

  /** The name of the ordered latch set that latches per account and device for AFS */
  private static final String ORDERED_LATCH_SET_NAME_ACCOUNT_DEVICE = "AFS-Account-Device";
  
  /**
   * Get the instance of this adaptive filter sync manager class.
   *
   * @return An instance of this manager object
   */
  public static AFSManager getInstance() {
    return singleton;
  }

  /**
   * Constructor - Initialize the mail (-26) and calendar (-3) pim types
   */
  private AFSManager() {
    super();
    LIST_PIM_TYPES.add(ActionConstants.FIELD_TYPE_EMAIL_ID);
    LIST_PIM_TYPES.add(ActionConstants.FIELD_TYPE_EVENT_ID);
  }

  /**
   * Initialize this adaptive filter sync manager.
   */
  public void startup() {
  
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(), "startup", 114, 0);
    }
    
    MainTaskUtil.setInitializationStatusMessage(null, true);
    running  = true;
    WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_AFS_CHECK_INTERVAL.getInt(), this);

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(), "startup", 119, 0);
    }
  }

  /**
   * Called during shutdown to stop further alarm processing.
   *
   * @param msTimeToWait Total time shutdown process will wait (serially) for all objects
   */
  public void shutdown(long msTimeToWait) {
  
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "shutdown", 131, 0, "Wait up to " + msTimeToWait + "ms");
    }

    long timeStart = System.currentTimeMillis();
    running = false;

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                        "shutdown", 134, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
    }
  }

  /**
   * Get the list of pim types supported by this manager
   *
   * @return list of PIM types
   */
  public List<Integer> getListPimTypes() {
    return LIST_PIM_TYPES;
  }
  
  /**
   * Get a latch to lock the given account and device ID pair.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param deviceId The device ID for the account of interest.
   * @return The object to use with the releaseAccountIdDeviceIdLatchObject method (not null if latched)
   */
  private Object getAccountIdDeviceIdLatchObject(final TSSAccountID tssAccountId, final long deviceId) {
  
    // Without an account there is nothing to latch, so the null return makes callers fall back to
    // their defaults.
    if (null == tssAccountId) {
      return null;
    }
    
    // The key must match releaseAccountIdDeviceIdLatchObject exactly, or finish will not release
    // the latch taken here.
    final String latchKey = Long.toString(tssAccountId.getValue()) + '_' + deviceId + "_AFS";
    final long timeLatchStart = System.currentTimeMillis();
    // Waits up to 60 seconds; a null result means the caller must skip its work, since every
    // public entry point treats a missing latch as "do nothing".
    final Object latchObj = OrderedLatchManager.getInstance().start(ORDERED_LATCH_SET_NAME_ACCOUNT_DEVICE,
                                                                    latchKey,
                                                                    60000L);

    if (null == latchObj) {
      if (Dispatch.isQuitRequested()) {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "getAccountIdDeviceIdLatchObject", 165, 0,
                         "Failed to get the " + ORDERED_LATCH_SET_NAME_ACCOUNT_DEVICE + " Latch with key " + latchKey +
                         " to ensure proper request order handling after waiting for "
                         + (System.currentTimeMillis() - timeLatchStart) + "ms (probably because quit has been requested)"
                         + ", so this request for account " + tssAccountId + " and device " + deviceId + " will not be allowed.");
        }
      }
      else if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                          "getAccountIdDeviceIdLatchObject", 173, 0,
                          "Failed to get the " + ORDERED_LATCH_SET_NAME_ACCOUNT_DEVICE + " Latch with key " + latchKey +
                          " to ensure proper request order handling after waiting for "
                          + (System.currentTimeMillis() - timeLatchStart) + "ms, so this request for account "
                          + tssAccountId + " and device " + deviceId + " will not be allowed.");
      }
    }
    
    return latchObj;
  }

  /**
   * Release a latch for the given account and device ID pair.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param deviceId The device ID for the account of interest.
   * @param latchObj The object that was obtained from the getAccountIdDeviceIdLatchObject request
   */
  private void releaseAccountIdDeviceIdLatchObject(final TSSAccountID tssAccountId, final long deviceId, final Object latchObj) {
  
    // A null latch means it was never obtained, so there is nothing to finish.
    if ((null == tssAccountId) || (null == latchObj)) {
      return;
    }
    
    final String latchKey = Long.toString(tssAccountId.getValue()) + '_' + deviceId + "_AFS";
    OrderedLatchManager.getInstance().finish(ORDERED_LATCH_SET_NAME_ACCOUNT_DEVICE,
                                             latchKey, latchObj, true);
  }

  /** True while this manager is running */
  private boolean running = false;

  /** Alarm name used by this class */
  private static final String ALARM_NAME = "AFS";

  /** Generate a key to the map given these values */
  private String generateKey(final TSSAccountID accountId, final long deviceId, final int pimType) {
    // The account ID comes first, so clearCache can find an account's entries with a prefix match
    // and read the device ID between the first two underscores. This relies on
    // TSSAccountID.toString giving the bare number, as the prefix test there assumes.
    return accountId + "_" + deviceId + "_" + pimType;
  }

  /**
   * Determine if AFS is enabled for the given user and pim type
   *
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   * @return true if AFS is enabled
   */
  public boolean isAFSEnabled(final String userName, final int pimType) {
    return LIST_PIM_TYPES.contains(pimType) && Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userName);
  }
  
  /**
   * Get the state for the given account, device and pim type.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   * @return the state enum type
   */
  public AFSState getState(final TSSAccountID tssAccountId, final String userName,
                           final long deviceId, final int pimType) {
    
    // NORMAL is returned for pim types outside the list or users without the feature.
    AFSState state = AFSState.NORMAL_STATE;

    if (!LIST_PIM_TYPES.contains(pimType) || !Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userName)) {
      return state;
    }

    // Once AFS applies, a missing latch, a missing row or a DB error all give PROMOTED rather than
    // NORMAL.
    state = AFSState.PROMOTED_STATE;
    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);

    if (null == latchObj) {
      return state;
    }
    
    try {
      final AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);
      
      if (null != info) {
        state = info.getAFSState();
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "getState", 271, 0, "DB exception, so using the default state of " + state, e);
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                        "getState", 278, 0, "deviceId="+deviceId, "pimType="+pimType, "state="+state);
    }
    
    return state;
  }

  /**
   * Get the number of days for the AFS for the given pim type for the user's device.
   * While this is used only for days, it is named for filter because that's the most realistic
   * metric given that sync filters on days.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   * @return the number of days from now into the past to filter from
   */
  public int getFilterDays(final TSSAccountID tssAccountId, final String userName,
                           final long deviceId, final int pimType) {

    // This initial value is returned whenever AFS does not apply, the latch cannot be had or the
    // DB fails.
    int filterDays = Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt();
    
    if (!LIST_PIM_TYPES.contains(pimType) || !Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userName)) {
      return filterDays;
    }
    
    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return filterDays;
    }
    
    try {
      AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);

      // If we had not yet saved this info, then save it now
      if (null == info) {
        
        /*
         * If there is a last sync time for this pim type, then it has been synced
         * before, so start in the normal state.
         */
        final SelectSyncTimestampFolder.ResultRow r = SelectSyncTimestampFolder.getOneRow(tssAccountId.getValue(), pimType);
        
        // A nonzero last sync time for the pim type means the account has synced it before, so
        // this device starts NORMAL; otherwise it starts PROMOTED. Both start with the initial
        // filter days.
        if ((null != r) && (0L != r.tsLastSyncTime)) {
          info = new AFSInfo(tssAccountId.getValue(), deviceId, pimType, filterDays, AFSState.NORMAL_STATE);
        }
        else {
          
          // This pim type has never been synced, so start in the promoted state
          info = new AFSInfo(tssAccountId.getValue(), deviceId, pimType, filterDays, AFSState.PROMOTED_STATE);
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "getFilterDays", 328, 0, "creating AFS info " + info);
        }
        
        // Creation and insert run under the account/device latch, so two syncs for the same device
        // cannot both insert a row.
        insertAFSInfo(info);
        incStat(info);
      }

      filterDays = info.getFilterDays();

      // Stored days below 1 are raised to 1, so callers always get a filter of at least one day.
      if (1 > filterDays) {
        filterDays = 1;
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "getFilterDays", 343, 0, "DB exception, so using the default days of " + filterDays, e);
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                        "getFilterDays", 350, 0,
                        "deviceId="+deviceId, "pimType="+pimType, "filterDays="+filterDays);
    }
    
    return filterDays;
  }

  /**
   * Insert the given AFS info into the DB and the cache.
   *
   * @param info AFS information to be inserted
   */
  private void insertAFSInfo(final AFSInfo info) throws PersistenceException {
    AFSInsert.execute(info.getAccountId(), info.getDeviceId(), info.getPimType(),
                      info.getAFSState().getInt(), info.getFilterDays());
    // The cache is written only after the DB call returns, so a PersistenceException leaves the
    // cache unchanged.
    mapAcctIdDevIdPimType2AFSInfo.put(generateKey(new TSSAccountID(info.getAccountId()), info.getDeviceId(), info.getPimType()), info);
  }

  /**
   * Update the given AFS info into the DB and the cache.
   *
   * @param info AFS information to be updated
   */
  private void updateAFSInfo(final AFSInfo info) throws PersistenceException {
    AFSUpdate.execute(info.getAFSState().getInt(), info.getFilterDays(),
                      info.getAccountId(), info.getDeviceId(), info.getPimType());
    mapAcctIdDevIdPimType2AFSInfo.put(generateKey(new TSSAccountID(info.getAccountId()), info.getDeviceId(), info.getPimType()), info);
  }

  /**
   * Get the AFS information object from the cache or else from the DB.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   * @return AFS object (or null if not found)
   */
  private AFSInfo getAFSInfo(final TSSAccountID tssAccountId, final long deviceId, final int pimType)
  throws PersistenceException {
    final String key = generateKey(tssAccountId, deviceId ,pimType);
    // The map is synchronized per call only; the account/device latch held by every caller is what
    // keeps read-then-load from racing for the same key.
    AFSInfo info = mapAcctIdDevIdPimType2AFSInfo.get(key);
    
    if (null == info) {
      info = AFSByAccountIdDeviceIdPimType.getOneRow(tssAccountId.getValue(), deviceId ,pimType);
      
      if (null != info) {
        mapAcctIdDevIdPimType2AFSInfo.put(key, info);
        // Rows loaded from the DB are counted here, so each cached info is counted once while it
        // stays cached; clearCache decrements on removal.
        incStat(info);
      }
    }

    return info;
  }

  /**
   * If the state is NORMAL_STATE then set the state to an appropriate state based on the newly
   * updated number of filter days.  If the number of days is greater, then set the state to
   * PROMOTED_DS_COMPLETED_STATE and queue it for promotion.  If the number of days is less,
   * then replace it with the new number (at least 1) and retain the state of NORMAL_STATE.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   * @param filterDaysNew the new number of days
   * @return true if the state changed
   */
  public boolean setStateForFilterChangeInNormalState(final TSSAccountID tssAccountId,
                                                      final String userName,
                                                      final long deviceId, final int pimType,
                                                      final int filterDaysNew)
  throws PersistenceException {
    boolean retVal = false;
    
    // Unlike the other setters, this does not check the pim type list, so callers must pass a
    // supported pim type.
    if (!Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userName)) {
      return retVal;
    }

    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return retVal;
    }
    
    try {
      final AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);
      
      if (null == info) {
        return retVal;
      }

      // Callers must only call this in NORMAL state and with changed days; either misuse is logged
      // with a stack trace and returns false without changes.
      if (AFSState.NORMAL_STATE != info.getAFSState()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                          "setStateForFilterChangeInNormalState", 459, 0,
                          "This should only be called for NORMAL state",
                          new Exception("check the caller who called when state was not NORMAL"));
        }
        
        return false;
      }

      // A smaller filter is taken at once (at least 1 day) and stays NORMAL. A larger one is not
      // applied directly: the device goes back into promotion and grows by increments from its
      // current days.
      if (filterDaysNew != info.getFilterDays()) {
        if (filterDaysNew < info.getFilterDays()) {
          if (1 > filterDaysNew) {
            info.filterDays = 1;
          }
          else {
            info.filterDays = filterDaysNew;
          }
          
          retVal = true;
        }
        else {
          // Each state change is wrapped in decStat and incStat so the per-state counters move the
          // entry from the old state's count to the new one.
          decStat(info);
          info.setAFSState(AFSState.PROMOTED_DS_COMPLETED_STATE);
          
          synchronized (listAFSInfoReadyForPromotion) {
            listAFSInfoReadyForPromotion.add(info);
          }
          
          incStat(info);
          retVal = true;
        }
        
        if (retVal) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                             "setStateForFilterChangeInNormalState", 504, 0,
                             "filter changed: " + info);
          }
          
          updateAFSInfo(info);
        }
      }
      else {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                          "setStateForFilterChangeInNormalState", 466, 0,
                          "This should only be called for a change to filter days and they are the same: " + filterDaysNew,
                          new Exception("check the caller who called when the filter days were already set to the requested value"));
        }
        
        return false;
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }

    return retVal;
  }

  /**
   * Set the state due to mismatch or initial sync.  If AFS info exists for the user's device
   * and pim type, then set the state to PROMOTED with the initial filter days less one
   * promotion increment, and fill in the user and device names if they are missing.
   *
   * @param userName The user name whose value is to be compared
   * @param deviceName The name of the device which is being synced
   * @param pimTypeStr one of the string constants for the pim types
   */
  public void setStateDuringInitialOrMismatchSync(final String userName,
                                                  final String deviceName, final String pimTypeStr)
  throws PersistenceException {
    final int pimType = ActionConstants.infoTypeStringToInt(pimTypeStr);
    
    // Zero is the result for an unknown pim type string.
    if (0 == pimType) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                        "setStateDuringInitialOrMismatchSync", 538, 0,
                        "PIMType " + pimTypeStr + " is invalid");
      }
      
      return;
    }

    if (!isAFSEnabled(userName, pimType)) {
      return;
    }
    
    if ((null == userName) || StringUtil.isBasicallyEmpty(userName)
        || (null == deviceName) || StringUtil.isBasicallyEmpty(deviceName)) {
      return;
    }

    final long accountId = UserCacheManager.getInstance().getAccountId(userName);
    
    // Minus one means the user has no account, and minus two below means no device ID for the
    // name; either way nothing is changed.
    if (-1L == accountId) {
      return;
    }

    final TSSAccountID tssAccountId = new TSSAccountID(accountId);
    final long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userName, accountId, deviceName);
    
    if (-2L == deviceId) {
      return;
    }

    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return;
    }

    try {
      final AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);

      // Only existing rows are reset; a device without a row gets one from getFilterDays on its
      // next sync.
      if (null != info) {
        boolean infoChanged = false;

        // Reset to the promoted state with the initial days less one promotion increment
        if ((AFSState.PROMOTED_STATE != info.getAFSState())
            || ((Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt())
                != info.filterDays)) {
          decStat(info);
          info.setAFSState(AFSState.PROMOTED_STATE);
          info.setFilterDays(Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt());
          incStat(info);
          infoChanged = true;
        }

        // Missing user and device names are filled here so later alarm processing can log and
        // request syncs without a cache lookup.
        if (null == info.getUserName()) {
          info.setUserName(userName);
          infoChanged = true;
        }

        if (null == info.getDeviceName()) {
          info.setDeviceName(deviceName);
          infoChanged = true;
        }
        
        if (infoChanged) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "setStateDuringInitialOrMismatchSync", 604, 0,
                           "set initial state: " + info);
          }
          
          updateAFSInfo(info);
        }
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }
  }

  /**
   * Called when the device sync completed.  If the state is PROMOTED_STATE and the filter
   * days are below the initial filter days, then set the state to PROMOTE_NEXT_PS_STATE and
   * request a prime sync right away; otherwise set the state to PROMOTED_DS_COMPLETED_STATE
   * and queue it for promotion.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   */
  public void setSyncCompleted(final TSSAccountID tssAccountId, final String userName,
                               final long deviceId, final int pimType)
  throws PersistenceException {
    
    if (!isAFSEnabled(userName, pimType)) {
      return;
    }

    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return;
    }
    
    try {
      final AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);
      
      if (null == info) {
        if (XLog.isLoggable(XLog.FINER)) {
          XLog.zIMPLfiner("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                          "setSyncCompleted", 644, 0,
                          "Marking sync completed for pim type " + pimType
                          + " (" + AISManager.translatedApplicationNameFromPimType(pimType, Locale.ENGLISH)
                          + ") for device " + deviceId + " is not allowed because the device has not completed the initial sync yet.");
        }
      }
      else {
        boolean infoChanged = false;
        boolean isPSAfterMismatch = false;
        
        // Only PROMOTED entries advance on sync completion; entries in any other state are left as
        // they are.
        if (AFSState.PROMOTED_STATE == info.getAFSState()) {
          decStat(info);

          /*
           * If the filter days are below the initial filter days, this was a mismatch
           * device sync, so the next prime sync must promote the filter.
           */
          if (Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() > info.getFilterDays()) {
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                              "setSyncCompleted", 657, 0,
                              "Mismatch device sync just completed with a "
                              + Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt()
                              + " days filter but we need the PS to update all the older than "
                              + Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() + " days items, so setting the filter days to "
                              + Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() + " and submitting for a prime sync right away");
            }

            isPSAfterMismatch = true;
            info.setAFSState(AFSState.PROMOTE_NEXT_PS_STATE);
          }
          else {
            info.setAFSState(AFSState.PROMOTED_DS_COMPLETED_STATE);
            
            synchronized (listAFSInfoReadyForPromotion) {
              listAFSInfoReadyForPromotion.add(info);
            }
          }
          
          incStat(info);
          infoChanged = true;
        }

        if (infoChanged) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "setSyncCompleted", 683, 0,
                           "sync completed: " + info);
          }
          
          updateAFSInfo(info);
        }

        // Request the prime sync for the user
        if (isPSAfterMismatch) {
          if (null == info.userName) {
            info.setUserName(UserCacheManager.getInstance().getUserName(info.accountId));
          }

          if (null == info.userName) {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                             "setSyncCompleted", 698, 0,
                             "User name could not be found, so we don't have a way to request the prime sync");
            }
          }
          else {
            ChangeProcessor.getInstance().submitChange(info.userName);
          }
        }
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }
  }

  /**
   * Called when a promotion completes.  If the state is PROMOTE_NEXT_PS_STATE, then for a
   * final promotion set the state to NORMAL_STATE with the real filter days.  Otherwise, if the
   * filter days are below the initial filter days, set them to the initial filter days, set the
   * state to PROMOTED_DS_COMPLETED_STATE and queue it for promotion; else set the state to
   * PROMOTED_STATE.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param deviceId The device ID for the account of interest.
   * @param pimType one of the integer constants for the pim types
   * @param isFinalPromotion true if this is the final promotion
   * @param filterDaysReal the filter days to set on the final promotion
   * @return true if the state changed
   */
  public boolean setPromotionCompleted(final TSSAccountID tssAccountId, final String userName,
                                       final long deviceId, final int pimType,
                                       final boolean isFinalPromotion, final int filterDaysReal)
  throws PersistenceException {
    
    boolean infoChanged = false;
    
    if (!isAFSEnabled(userName, pimType)) {
      return infoChanged;
    }

    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return infoChanged;
    }
    
    try {
      final AFSInfo info = getAFSInfo(tssAccountId, deviceId, pimType);
      
      if (null == info) {
        if (XLog.isLoggable(XLog.FINER)) {
          XLog.zIMPLfiner("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                          "setPromotionCompleted", 744, 0,
                          "Marking promotion completed for pim type " + pimType
                          + " (" + AISManager.translatedApplicationNameFromPimType(pimType, Locale.ENGLISH)
                          + ") for device " + deviceId + " is not allowed because the device has not completed the initial sync yet.");
        }
      }
      else {
        // Only PROMOTE_NEXT_PS_STATE entries react; a completed prime sync in any other state
        // leaves the row unchanged.
        if (AFSState.PROMOTE_NEXT_PS_STATE == info.getAFSState()) {
          decStat(info);
          
          if (isFinalPromotion) {
            info.setAFSState(AFSState.NORMAL_STATE);
            info.setFilterDays(filterDaysReal);
          }

          // First prime sync after a mismatch device sync, so the device sync has completed
          else if (Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() > info.filterDays) {
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                              "setPromotionCompleted", 760, 0,
                              "First prime sync after a mismatch device sync just completed with a "
                              + Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt()
                              + " days filter.  The device sync really has completed (just before rather than "
                              + "after the matching filter prime sync), so mark the state as the device sync "
                              + "having completed.");
            }
            info.setFilterDays(Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt());
            info.setAFSState(AFSState.PROMOTED_DS_COMPLETED_STATE);
            
            synchronized (listAFSInfoReadyForPromotion) {
              listAFSInfoReadyForPromotion.add(info);
            }
          }
          else {
            info.setAFSState(AFSState.PROMOTED_STATE);
          }
          
          incStat(info);
          infoChanged = true;
        }

        if (infoChanged) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "setPromotionCompleted", 780, 0,
                           "promotion completed: " + info);
          }

          updateAFSInfo(info);
        }
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }
    
    return infoChanged;
  }

  /**
   * Promote the specific user's device ID on the next PS.  Promotion increases the number
   * of filter days by the promotion increment.
   *
   * @param accountId the account ID for the user id to be adjusted
   * @param deviceId the device ID being pushed to
   * @param userName (improves performance if provided)
   * @return the result of the promotion DB update, or -1 if not done
   */
  public int forcePromoteUserDevice(final long accountId, final long deviceId, final String userName)
  throws PersistenceException {
    // Returns -1 for an unknown user or a missed latch; otherwise the count from the promotion
    // update.
    int retVal = -1;
    String _userName = userName;
    
    if (StringUtil.isBasicallyEmpty(_userName)) {
      _userName = UserCacheManager.getInstance().getUserName(accountId);
    }

    if ((0L == accountId) || StringUtil.isBasicallyEmpty(_userName)) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                       "forcePromoteUserDevice", 869, 0,
                       "can't promote unknown user accountId:" + accountId + " userName:" + _userName);
      }
      
      return retVal;
    }

    final TSSAccountID tssAccountId = new TSSAccountID(accountId);
    final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
    
    if (null == latchObj) {
      return retVal;
    }
    
    try {
      // The DB adds the increment itself; only entries already cached are brought in line below,
      // and uncached ones are loaded with the new values later.
      retVal = AFSPromoteUserDevice.execute(Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt(),
                                            accountId, deviceId);

      for (Integer pimType : LIST_PIM_TYPES) {
        final AFSInfo info = mapAcctIdDevIdPimType2AFSInfo.get(generateKey(tssAccountId, deviceId, pimType));

        if (null != info) {
          decStat(info);
          
          // The cached days saturate at Integer.MAX_VALUE as in the alarm, so repeated forced
          // promotions cannot wrap negative.
          if (Integer.MAX_VALUE - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt() < info.getFilterDays()) {
            info.setFilterDays(Integer.MAX_VALUE);
          }
          else {
            info.setFilterDays(info.getFilterDays() + Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt());
          }

          info.setAFSState(AFSState.PROMOTE_NEXT_PS_STATE);
          
          if (null == info.getUserName()) {
            info.setUserName(_userName);
          }

          incStat(info);
        }
      }
    }
    finally {
      releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
    }

    // A prime sync is requested even when the latch was got but no cached info changed, so the
    // device syncs with whatever the DB now holds.
    ChangeProcessor.getInstance().submitChange(_userName);
    return retVal;
  }

  /**
   * Increment the stat counter for the pim type (mail -26, calendar -3) and state of the given info.
   *
   * @param info AFS information whose stat is to be incremented
   */
  private void incStat(final AFSInfo info) {

    if (null == info) {
      return;
    }
    
    // The mail (-26) and calendar (-3) counters must match LIST_PIM_TYPES; a pim type added there
    // without a branch here is not counted.
    if (ActionConstants.FIELD_TYPE_EMAIL_ID == info.pimType) {
      if (AFSState.NORMAL_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Mail.Normal.Count");
      }
      else if (AFSState.PROMOTED_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Mail.Promoted.Count");
      }
      else if (AFSState.PROMOTE_NEXT_PS_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Mail.PromoteNextPS.Count");
      }
      else if (AFSState.PROMOTED_DS_COMPLETED_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Mail.PromotedDSCompleted.Count");
      }
    }
    else if (ActionConstants.FIELD_TYPE_EVENT_ID == info.pimType) {
      if (AFSState.NORMAL_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Calendar.Normal.Count");
      }
      else if (AFSState.PROMOTED_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Calendar.Promoted.Count");
      }
      else if (AFSState.PROMOTE_NEXT_PS_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Calendar.PromoteNextPS.Count");
      }
      else if (AFSState.PROMOTED_DS_COMPLETED_STATE == info.getAFSState()) {
        Stats.inc("AFS.State.Calendar.PromotedDSCompleted.Count");
      }
    }
  }

  /**
   * Decrement the stat counter for the pim type (mail -26, calendar -3) and state of the given info.
   *
   * @param info AFS information whose stat is to be decremented
   */
  private void decStat(final AFSInfo info) {

    if (null == info) {
      return;
    }
    
    if (ActionConstants.FIELD_TYPE_EMAIL_ID == info.pimType) {
      if (AFSState.NORMAL_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Mail.Normal.Count");
      }
      else if (AFSState.PROMOTED_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Mail.Promoted.Count");
      }
      else if (AFSState.PROMOTE_NEXT_PS_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Mail.PromoteNextPS.Count");
      }
      else if (AFSState.PROMOTED_DS_COMPLETED_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Mail.PromotedDSCompleted.Count");
      }
    }
    else if (ActionConstants.FIELD_TYPE_EVENT_ID == info.pimType) {
      if (AFSState.NORMAL_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Calendar.Normal.Count");
      }
      else if (AFSState.PROMOTED_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Calendar.Promoted.Count");
      }
      else if (AFSState.PROMOTE_NEXT_PS_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Calendar.PromoteNextPS.Count");
      }
      else if (AFSState.PROMOTED_DS_COMPLETED_STATE == info.getAFSState()) {
        Stats.dec("AFS.State.Calendar.PromotedDSCompleted.Count");
      }
    }
  }

  /**
   * Promote the user devices that are ready for promotion while the AI is above the
   * threshold, then reschedule this alarm.
   */
  @Override
  public void alarmCallback() {
    
    // Once shutdown clears the flag, the alarm is not re-added, so processing stops after the next
    // firing.
    if (!running) {
      return;
    }
    
    if (Dispatch.isQuitRequested()) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "alarmCallback", 989, 0,
                         "Quit has been requested, so this alarm is being aborted");
      }
      
      return;
    }

    try {
      
      // Promotions run on a LotusLive install regardless of NTS_AFS_ENABLED; elsewhere the flag
      // must be set.
      if (!Configuration.isInstallLotusLive()
          && !Configuration.NTS_AFS_ENABLED.getBoolean()) {
        return;
      }
      
      final AvailabilityIndexObject ai = AvailabilityIndex.getInstance().getAvailabilityIndex();

      // Promotions need an AI strictly above the threshold; equal to it counts as too busy.
      if (ai.getAvailabilityIndex() <= Configuration.NTS_AFS_AI_THRESHOLD.getInt()) {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "alarmCallback", 1121, 0,
                         String.format("AI of %d is below the threshold of %d to allow promotions",
                                       ai.getAvailabilityIndex(), Configuration.NTS_AFS_AI_THRESHOLD.getInt()));
        }

        return;
      }

      int bumpTotal = 0;
      final List<AFSInfo> toBePromoted = new ArrayList<AFSInfo>();
      
      // Promotion works on a copy so the shared list can be added to by sync threads while this
      // loop latches and writes; the list is only locked briefly to copy and to remove.
      synchronized (listAFSInfoReadyForPromotion) {
        toBePromoted.addAll(listAFSInfoReadyForPromotion);
      }

      int countPromoted = 0;
      
      /*
       * Each promotion subtracts the configured bias from the AI, and the promotions
       * stop once the biased AI falls below the threshold.
       */
      for (AFSInfo info : toBePromoted) {
        // Checked per entry so a long promotion pass ends soon after quit; the finally still
        // re-adds the alarm.
        if (Dispatch.isQuitRequested(false)) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                             "alarmCallback", 1021, 0,
                             "Quit has been requested, so this alarm is being aborted");
          }
          
          return;
        }
        
        // Names are filled from the user cache so the logging context and the prime sync request
        // below have a user to act on.
        if ((null == info.userName) || info.userName.isEmpty()) {
          info.setUserName(UserCacheManager.getInstance().getUserName(info.accountId));
        }
        
        if ((null == info.deviceName) || info.deviceName.isEmpty()) {
          info.setDeviceName(UserCacheManager.getInstance().getDeviceNameCached(info.getUserName(), info.accountId, info.deviceId));
        }

        XLog.setLoggingContext(info.userName, info.deviceName);
        final TSSAccountID tssAccountId = new TSSAccountID(info.accountId);

        // Don't promote while adaptive initial sync is not complete
        if (AISState.NORMAL_STATE
            != AISManager.getInstance().getState(tssAccountId, info.userName, info.pimType)) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                             "alarmCallback", 1041, 0,
                             "AIS is not complete (not in NORMAL state), so AFS promotion is not allowed for device ID "
                             + info.deviceId + " for user with account ID " + info.accountId
                             + " for app " + AISManager.translatedApplicationNameFromPimType(info.pimType, Locale.ENGLISH));
          }
          
          continue;
        }
        
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "alarmCallback", 1048, 0,
                         "adaptive filter sync promoting device ID " + info.deviceId + " for user with account ID " + info.accountId
                         + " for app " + AISManager.translatedApplicationNameFromPimType(info.pimType, Locale.ENGLISH)
                         + " from " + info.filterDays + " days to "
                         + (info.filterDays + Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()) + " days.");
        }

        final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, info.deviceId);
        
        if (null == latchObj) {
          continue;
        }
        
        // The AFS row is written as PROMOTE_NEXT_PS_STATE with the current filter days, not the
        // incremented ones; the in-memory days are raised below, so the cache and the DB row
        // differ by one increment until a later update writes the cache back.
        try {
          // The entry is promoted only if it is still the cached object and still waiting for
          // promotion; otherwise it is dropped from the queue.
          if ((AFSState.PROMOTED_DS_COMPLETED_STATE != info.getAFSState())
              || (info != mapAcctIdDevIdPimType2AFSInfo.get(generateKey(tssAccountId, info.deviceId, info.pimType)))) {
            synchronized (listAFSInfoReadyForPromotion) {
              listAFSInfoReadyForPromotion.remove(info);
            }

            continue;
          }

          AFSUpdate.execute(AFSState.PROMOTE_NEXT_PS_STATE.getInt(), 
                            null == info ? Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt() : info.getFilterDays(), 
                            info.accountId, info.deviceId, info.pimType);
          decStat(info);
          
          // Saturates at Integer.MAX_VALUE instead of overflowing: with an increment of 7 and days
          // above MAX_VALUE - 7, adding would wrap to a negative count.
          if (Integer.MAX_VALUE - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt() < info.getFilterDays()) {
            info.setFilterDays(Integer.MAX_VALUE);
          }
          else {
            info.setFilterDays(info.getFilterDays() + Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt());
          }
          
          info.setAFSState(AFSState.PROMOTE_NEXT_PS_STATE);
          incStat(info);
          
          // Entries skipped for AIS state or a missed latch stay queued and are retried on the
          // next alarm.
          synchronized (listAFSInfoReadyForPromotion) {
            listAFSInfoReadyForPromotion.remove(info);
            countPromoted++;
          }
        }
        finally {
          releaseAccountIdDeviceIdLatchObject(tssAccountId, info.deviceId, latchObj);
        }
        
        // Without a user name no prime sync can be requested, so the promoted days take effect
        // only on the device's next sync that finds them.
        if (null == info.userName) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "alarmCallback", 1096, 0,
                           "User name could not be found, so we don't have a way to request the prime sync");
          }
        }
        else {
          ChangeProcessor.getInstance().submitChange(info.userName);
        }
        
        XLog.clearLoggingContext();

        // Each promotion charges the configured bias against the AI snapshot taken at the start of
        // the pass. With an AI of 80, a threshold of 50 and a bias of 10, promotions stop after
        // the third, since 80 - 30 = 50 is not below 50 but the fourth would give 40.
        bumpTotal += Configuration.NTS_AFS_AI_PROMOTION_BIAS.getInt();

        if (ai.getAvailabilityIndex() - bumpTotal < Configuration.NTS_AFS_AI_THRESHOLD.getInt()) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                           "alarmCallback", 1109, 0,
                           "After promoting " + countPromoted +" out of " + toBePromoted.size()
                           + " which subtracts " + bumpTotal + " from the AI of " + ai.getAvailabilityIndex()
                           + ", we are below the AI threshold of " + Configuration.NTS_AFS_AI_THRESHOLD.getInt()
                           + " and must stop the promotions.");
          }
          
          return;
        }
      }
    }

    catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                        "alarmCallback", 1127, 0, e);
      }
    }
    finally {
      XLog.clearLoggingContext();
      // Rescheduling is in finally so every early return, including the AI and quit checks, still
      // leaves the alarm armed; it is skipped only when the manager is stopped or quit is
      // requested before the try.
      WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_AFS_CHECK_INTERVAL.getInt(), this);
    }
  }

  /**
   * Shutdown the current alarm callback
   */
  @Override
  public void alarmShutdown() {
  }

  /**
   * Clear the cache and allow it to be re-read as needed.
   *
   * @param userId The user whose cache entries are to be cleared
   * @param deviceName The specific device for the user whose cache entries are to be cleared
   * @return true if no error occurred when clearing the cache
   */
  public boolean clearCache(final String userId, final String deviceName) {
    
    // Returns false for an empty user, an unknown account or device, no cached entries, a missed
    // latch or a DB error; true only when every device was latched and cleared.
    if ((null != userId) && !StringUtil.isBasicallyEmpty(userId)) {
      try {
        final long accountId = UserCacheManager.getInstance().getAccountId(userId);
        
        if (-1L == accountId) {
          return false;
        }

        final TSSAccountID tssAccountId = new TSSAccountID(accountId);
        final Set<Long> setDeviceIds = new HashSet<Long>();

        if ((null != deviceName) && !StringUtil.isBasicallyEmpty(deviceName)) {
          final long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userId, accountId, deviceName);
          
          if (-2L == deviceId) {
            return false;
          }

          setDeviceIds.add(deviceId);
        }
        else {
          // Collect the device IDs of all cached entries for this account
          final Set<String> keys = new HashSet<String>();
          // The key set is copied first because the synchronized map's key view must not be walked
          // while other threads change the map.
          keys.addAll(mapAcctIdDevIdPimType2AFSInfo.keySet());
          
          for (String key : keys) {
            if (key.startsWith(accountId + "_")) {
              final int indexUnderScore1 = key.indexOf('_');
              final int indexUnderScore2 = (-1 == indexUnderScore1) ? -1 : key.indexOf('_', indexUnderScore1 + 1);
              
              if (-1 != indexUnderScore2) {
                setDeviceIds.add(Long.parseLong(key.substring(indexUnderScore1 + 1, indexUnderScore2)));
              }
            }
          }
        }
        
        if (setDeviceIds.isEmpty()) {
          return false;
        }

        for (Long deviceId : setDeviceIds) {
          final Object latchObj = getAccountIdDeviceIdLatchObject(tssAccountId, deviceId);
          
          // A missed latch stops the clear partway, so devices handled before it stay cleared and
          // the rest keep their cache.
          if (null == latchObj) {
            return false;
          }
          
          try {
            for (Integer pimType : LIST_PIM_TYPES) {
              // A key not in the cache gives null, which decStat ignores.
              final AFSInfo info = mapAcctIdDevIdPimType2AFSInfo.remove(generateKey(tssAccountId, deviceId, pimType));
              decStat(info);
            }
          }
          finally {
            releaseAccountIdDeviceIdLatchObject(tssAccountId, deviceId, latchObj);
          }
        }
        
        return true;
      }
      catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "clearCache", 1243, 0, e);
        }
        
        return false;
      }
    }

    return false;
  }

  /**
   * Print the counts of devices per non-normal AFS state and application to the given stream.
   *
   * @param fileOut the stream to be written to
   * @param verbose show per user/device info
   * @param locale the locale for the messages
   */
  public void printStatus(final PrintStream fileOut, final boolean verbose, final Locale locale) {

    // On a LotusLive install the counts are printed even though the feature is reported disabled.
    if (!Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled()) {
      fileOut.println(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_AFS_DISABLED", locale));
      
      if (!Configuration.isInstallLotusLive()) {
        return;
      }
    }
    
    try {
      final List<CountAFSByState.ResultRow> results = CountAFSByState.getArrayList();
      long count = 0L;

      // Each row is one state and pim type count; NORMAL rows are left out, so the count below
      // only tracks non-normal rows.
      for (CountAFSByState.ResultRow rr : results) {
        final AFSState state = AFSState.fromInt(rr.afsState);
        
        if (AFSState.NORMAL_STATE == state) {
          continue;
        }
        
        fileOut.println(String.format("%s %s: %d",
                                      state.toString(), 
                                      AISManager.translatedApplicationNameFromPimType(rr.pimType, locale),
                                      rr.count));
        count++;
      }

      if (1L > count) {
        fileOut.println("All devices are in normal sync state.");
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                       "printStatus", 1291, 0, e);
      }
    }

    if (verbose) {
      fileOut.println("");
      printStatusVerbose(fileOut, locale);
    }
  }

  /**
   * Print a row for each user device and application that is not in the normal AFS state
   * to the given stream.
   *
   * @param fileOut the stream to be written to
   * @param locale the locale for the application names
   */
  private void printStatusVerbose(final PrintStream fileOut, final Locale locale) {

    // Create the header row
    final String format = "%-40s %-40s %-20s %-20s %-10s %-20s";
    fileOut.println(String.format(format,
                                  "User",
                                  "Device",
                                  "Application",
                                  "State",
                                  "Days",
                                  "Last Updated"));

    for (AFSState state : AFSState.values()) {

      if (AFSState.NORMAL_STATE == state) {
        continue;
      }
      
      try {
        final List<AFSByState.ResultRow> afsStates = AFSByState.getArrayList(state.getInt());
        
        for (AFSInfo rr : afsStates) {
          rr.setUserName(UserCacheManager.getInstance().getUserName(rr.accountId));
          rr.setDeviceName(UserCacheManager.getInstance().getDeviceNameCached(rr.getUserName(), rr.accountId, rr.deviceId));
          
          fileOut.println(String.format(format, 
                                        rr.userName, 
                                        rr.deviceName, 
                                        AISManager.translatedApplicationNameFromPimType(rr.pimType, locale),
                                        state.toString(), 
                                        String.valueOf(rr.filterDays),
                                        rr.getTimeString(rr.getLastUpdated().getTime())));
        }
      }
      catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                         "printStatusVerbose", 1328, 0, e);
        }
      }
    }
  }

  /**
   * Print the information for all of the user's devices with account ID to the given stream.
   *
   * @param fileOut The stream for writing the information
   * @param userName The user name (used to optimize if provided)
   * @param accountId The account ID whose devices are to be displayed
   */
  public void printStatusUser(final PrintStream fileOut, final String userName, final long accountId) {
    // A device ID of 0 selects all devices of the account and prints NORMAL entries too.
    fileOut.println(getInstance().getStatusStringForAccountAndDevice(userName, new TSSAccountID(accountId), 0L, Locale.ENGLISH, true));
  }

  /**
   * Return the information for all of the user's devices with account ID and device ID (optional).
   *
   * @param userName (optional)
   * @param accountId The account ID whose devices are to be displayed
   * @param deviceId (optional)
   * @param locale the locale for the messages
   * @param isShowNormalState true if we are to include information for the AFS state called NORMAL_STATE
   * @return The information about the state of the device for the
   * account in for the pim types for which this sync type is supported.
   */
  public String getStatusStringForAccountAndDevice(final String userName,
                                                   final TSSAccountID accountId,
                                                   final long deviceId,
                                                   final Locale locale,
                                                   final boolean isShowNormalState) {
    
    if (!Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userName)) {
      return MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_AFS_DISABLED", locale);
    }
    
    try {
      final List<AFSAllByAccountId.ResultRow> afsStates = AFSAllByAccountId.getArrayList(accountId.getValue());
      final StringBuilder result = new StringBuilder(128);
      
      for (AFSAllByAccountId.ResultRow rr : afsStates) {
        
        if (!isShowNormalState && (AFSState.NORMAL_STATE == rr.getAFSState())) {
          continue;
        }
        else if ((0L != deviceId) && (-2L != deviceId) && (deviceId != rr.deviceId)) {
          continue;
        }
        
        if (result.length() > 0) {
          result.append(", ");
        }

        if ((0L == deviceId) || (-2L == deviceId)) {
          result.append(rr.deviceId);
          result.append(" (");
          result.append(UserCacheManager.getInstance().getDeviceNameCached(userName, accountId.getValue(), rr.deviceId));
          result.append(") for ");
        }
        
        result.append(AISManager.translatedApplicationNameFromPimType(rr.pimType, locale));
        result.append(": ");
        result.append(AFSState.fromInt(rr.afsState).toString());
        result.append(" (");
        result.append(rr.filterDays);
        result.append(") ");
        result.append(rr.getLastUpdated().getTime());
        result.append(" (");
        result.append(rr.getTimeString(rr.getLastUpdated().getTime()));
        result.append(')');
      }
      
      if (0 == result.length()) {
        result.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_NO_APPS_IN_ADAPTED_STATE", locale));
      }
      
      return result.toString();
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveFilterSync", this.getClass().getSimpleName(),
                       "getStatusStringForAccountAndDevice", 1403, 0, e);
      }
      
      return e.getMessage();
    }
  }
}
