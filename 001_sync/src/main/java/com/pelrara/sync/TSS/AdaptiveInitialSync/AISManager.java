package com.pelrara.sync.TSS.AdaptiveInitialSync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.AISAllByAccountId;
import com.pelrara.sync.db.queries.AISByAccountId;
import com.pelrara.sync.db.queries.AISByState;
import com.pelrara.sync.db.queries.AISInsert;
import com.pelrara.sync.db.queries.AISPromoteUser;
import com.pelrara.sync.db.queries.AISUpdate;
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
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The purpose of this is to make the first sync of a user's mail or calendar quick: the first
 * sync of a pim type that the account has never synced only brings the items since the start of
 * the day NTS_AIS_INITIAL_FILTER_DAYS days back (INITIAL_STATE).  Once a device has retrieved
 * all of them (INITIAL_COMPLETED_STATE), the alarm promotes the user while the availability
 * index allows it (PROMOTE_NEXT_PS_STATE) and requests a prime sync; that sync starts the pim type
 * over as a first sync with the full device filters (PROMOTED_STATE), and when a device has
 * retrieved everything again the pim type is in NORMAL_STATE, from where adaptive filter sync
 * takes over.  The state and the start time are kept per account and pim type in the
 * graduated_sync table; the start time is the earliest date of the initial sync, or the time of
 * the promotion once promoted.
 */
public final class AISManager implements WallClock.Alarmable {

  /** This is the list of pim types that are included in the adaptive initial sync */
  private final List<Integer> LIST_PIM_TYPES = new ArrayList<Integer>();

  /** For each account and pim type, save the state and start time */
  private final Map<String, AISInfo> mapAcctIdPimType2AISInfo = Collections.synchronizedMap(new HashMap<String, AISInfo>());

  /**
   * When a device has completed the initial sync, the info is put into this list.  Later when
   * the AI is at a level that allows promotion, the alarm promotes the entries in list order.
   */
  private final List<AISInfo> listAISInfoReadyForPromotion = new ArrayList<AISInfo>();

  /** Static reference to this singleton */
  private static AISManager singleton = new AISManager();

  /** The name of the ordered latch set that latches per account for AIS */
  private static final String ORDERED_LATCH_SET_NAME_ACCOUNT = "AIS-Account";

  /** Alarm name used by this class */
  private static final String ALARM_NAME = "AIS";

  /** True while this manager is running */
  private boolean running = false;

  /**
   * Get the instance of this adaptive initial sync manager class.
   *
   * @return An instance of this manager object
   */
  public static AISManager getInstance() {
    // The instance is created eagerly when the class loads, so every caller shares the same maps
    // and list.
    return singleton;
  }

  /**
   * Constructor - Initialize the mail (-26) and calendar (-3) pim types
   */
  private AISManager() {
    super();
    // LIST_PIM_TYPES is filled only here and only read afterwards, so it is not synchronized.
    LIST_PIM_TYPES.add(ActionConstants.FIELD_TYPE_EMAIL_ID);
    LIST_PIM_TYPES.add(ActionConstants.FIELD_TYPE_EVENT_ID);
  }

  /**
   * Initialize this adaptive initial sync manager.  The pim types that completed the initial
   * sync before the last shutdown are queued for promotion again.
   */
  public void startup() {

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(), "startup", 101, 0);
    }

    try {
      // The state of each row is set explicitly from the state that was queried. A key that is
      // already cached keeps its cached object, and that object is the one queued.
      for (AISByState.ResultRow rr : AISByState.getArrayList(AISState.INITIAL_COMPLETED_STATE.getInt())) {
        rr.setAISState(AISState.INITIAL_COMPLETED_STATE);
        final String key = generateKey(new TSSAccountID(rr.accountId), rr.pimType);

        if (!mapAcctIdPimType2AISInfo.containsKey(key)) {
          mapAcctIdPimType2AISInfo.put(key, rr);
          incStat(rr);
        }

        // The ready list is guarded by synchronizing on the list itself everywhere it is read or
        // changed.
        synchronized (listAISInfoReadyForPromotion) {
          listAISInfoReadyForPromotion.add(mapAcctIdPimType2AISInfo.get(key));
        }
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(), "startup", 121, 0,
                          "Unable to read the users waiting for promotion; they are promoted by their next sync or by tell traveler AIS promote", e);
      }
    }

    // The manager is marked running and the alarm is scheduled even when the DB read failed. In
    // that case the list starts empty.
    running = true;
    WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_AIS_CHECK_INTERVAL.getInt(), this);

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(), "startup", 130, 0,
                        "queued for promotion: " + listAISInfoReadyForPromotion.size());
    }
  }

  /**
   * Called during shutdown to stop further alarm processing.
   *
   * @param msTimeToWait Total time shutdown process will wait (serially) for all objects
   */
  public void shutdown(long msTimeToWait) {

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "shutdown", 143, 0, "Wait up to " + msTimeToWait + "ms");
    }

    // Only the flag is cleared. The next alarm callback sees it and returns without rescheduling.
    running = false;
  }

  /**
   * The name of the application of a pim type in the given locale, or the number for an unknown
   * pim type.
   *
   * @param pimType one of the integer constants for the pim types
   * @param locale the locale for the name
   * @return the application name
   */
  public static String translatedApplicationNameFromPimType(final int pimType, final Locale locale) {
    switch (pimType) {
      case ActionConstants.FIELD_TYPE_EMAIL_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_MAIL", locale);
      case ActionConstants.FIELD_TYPE_EVENT_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_CALENDAR", locale);
      case ActionConstants.FIELD_TYPE_CONTACT_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_CONTACT", locale);
      case ActionConstants.FIELD_TYPE_TASK_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_TASK", locale);
      case ActionConstants.FIELD_TYPE_NOTE_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_JOURNAL", locale);
      case ActionConstants.FIELD_TYPE_FOLDER_ID:
        return MsgResource.getDeviceMessage("ESM_PUSH_APP_FOLDER", locale);
      default:
        // An unknown pim type is shown as its number, e.g. 42 gives "42".
        return String.valueOf(pimType);
    }
  }

  /**
   * The start of the day the given number of days before today in the given zone; 0 days is the
   * start of today.
   *
   * @param tz the user's time zone
   * @param days the number of days back
   * @return the earliest date
   */
  public Date generateEarliestDateInterested(final TimeZone tz, final int days) {
    final Calendar cal = new GregorianCalendar(tz);
    // add on DAY_OF_YEAR carries into the year. For example, 7 days back from 3 January gives 27
    // December of the year before. The result is then cut to 00:00 of that day in tz.
    cal.add(Calendar.DAY_OF_YEAR, -days);
    return DateUtil.getThisDayStart(cal);
  }

  /**
   * Get a latch to lock the given account.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @return The object to use with the releaseAccountIdLatchObject method (not null if latched)
   */
  private Object getAccountIdLatchObject(final TSSAccountID tssAccountId) {

    if (null == tssAccountId) {
      return null;
    }

    // The key is the account value plus "_AIS", e.g. "1234_AIS". releaseAccountIdLatchObject must
    // build the same string to finish the latch.
    final String latchKey = Long.toString(tssAccountId.getValue()) + "_AIS";
    final long timeLatchStart = System.currentTimeMillis();
    // This waits up to 60000 ms for the latch. A null result means the latch was not obtained, and
    // every caller then skips its work. The warning is suppressed while a quit is requested.
    final Object latchObj = OrderedLatchManager.getInstance().start(ORDERED_LATCH_SET_NAME_ACCOUNT, latchKey, 60000L);

    if ((null == latchObj) && !Dispatch.isQuitRequested() && XLog.isLoggable(XLog.WARNING)) {
      XLog.zIMPLwarning("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                        "getAccountIdLatchObject", 205, 0,
                        "Failed to get the " + ORDERED_LATCH_SET_NAME_ACCOUNT + " Latch with key " + latchKey
                        + " after waiting for " + (System.currentTimeMillis() - timeLatchStart)
                        + "ms, so this request for account " + tssAccountId + " will not be allowed.");
    }

    return latchObj;
  }

  /**
   * Release a latch for the given account.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param latchObj The object that was obtained from the getAccountIdLatchObject request
   */
  private void releaseAccountIdLatchObject(final TSSAccountID tssAccountId, final Object latchObj) {

    if ((null == tssAccountId) || (null == latchObj)) {
      return;
    }

    // Does nothing unless the latch was actually obtained, so callers may pass a null latch from a
    // failed start.
    OrderedLatchManager.getInstance().finish(ORDERED_LATCH_SET_NAME_ACCOUNT,
                                             Long.toString(tssAccountId.getValue()) + "_AIS", latchObj, true);
  }

  /** Generate a key to the map given these values */
  private String generateKey(final TSSAccountID accountId, final int pimType) {
    // The account ID comes first, so clearCache can find an account's entries with a prefix match.
    return accountId.getValue() + "_" + pimType;
  }

  /**
   * Determine if AIS is enabled for the given user and pim type
   *
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   * @return true if AIS is enabled
   */
  public boolean isAISEnabled(final String userName, final int pimType) {
    // The pim type check comes first, so the feature gate is only consulted for the pim types in
    // LIST_PIM_TYPES.
    return LIST_PIM_TYPES.contains(pimType) && Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled(userName);
  }

  /**
   * Get the AIS information object from the cache or else from the DB.
   *
   * @return AIS object (or null if not found)
   */
  private AISInfo getAISInfo(final TSSAccountID tssAccountId, final int pimType)
  throws PersistenceException {
    final String key = generateKey(tssAccountId, pimType);
    // Single map operations are synchronized by the map itself. The get, then read, then put
    // sequence relies on the caller holding the account latch.
    AISInfo info = mapAcctIdPimType2AISInfo.get(key);

    if (null == info) {
      info = AISByAccountId.getOneRow(tssAccountId.getValue(), pimType);

      if (null != info) {
        mapAcctIdPimType2AISInfo.put(key, info);
        incStat(info);

        // A completed initial sync read back after the cache was cleared is queued again, as at startup.
        if (AISState.INITIAL_COMPLETED_STATE == info.getAISState()) {
          synchronized (listAISInfoReadyForPromotion) {
            listAISInfoReadyForPromotion.add(info);
          }
        }
      }
    }

    return info;
  }

  /**
   * True if the account has synced the pim type before (it has a last sync time).
   */
  private boolean hasSyncedBefore(final TSSAccountID tssAccountId, final int pimType)
  throws PersistenceException {
    final SelectSyncTimestampFolder.ResultRow r = SelectSyncTimestampFolder.getOneRow(tssAccountId.getValue(), pimType);
    // A stored last sync time of 0 counts as never synced, the same as having no row.
    return (null != r) && (0L != r.tsLastSyncTime);
  }

  /**
   * Update the given AIS info in the DB and the cache.
   */
  private void updateAISInfo(final AISInfo info) throws PersistenceException {
    // The DB is updated first. The map put then stores the same object that callers already
    // changed in place.
    AISUpdate.execute(info.aisState, info.startTime, info.accountId, info.pimType);
    mapAcctIdPimType2AISInfo.put(generateKey(new TSSAccountID(info.accountId), info.pimType), info);
  }

  /**
   * Get the state for the given account and pim type.  Without a saved state, an account that
   * has synced the pim type before is in the normal state, and one that has not is in the
   * initial state.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   * @return the state enum type
   */
  public AISState getState(final TSSAccountID tssAccountId, final String userName, final int pimType) {

    // Pim types outside LIST_PIM_TYPES, or users without the feature, always report NORMAL_STATE.
    AISState state = AISState.NORMAL_STATE;

    if (!isAISEnabled(userName, pimType)) {
      return state;
    }

    // Once AIS applies, a missing latch or a DB error gives the initial state rather than NORMAL.
    state = AISState.INITIAL_STATE;
    final Object latchObj = getAccountIdLatchObject(tssAccountId);

    if (null == latchObj) {
      return state;
    }

    try {
      final AISInfo info = getAISInfo(tssAccountId, pimType);

      if (null != info) {
        state = info.getAISState();
      }
      else if (hasSyncedBefore(tssAccountId, pimType)) {
        state = AISState.NORMAL_STATE;
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "getState", 331, 0, "DB exception, so using the default state of " + state, e);
      }
    }
    finally {
      releaseAccountIdLatchObject(tssAccountId, latchObj);
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                        "getState", 339, 0, "account=" + tssAccountId, "pimType=" + pimType, "state=" + state);
    }

    return state;
  }

  /**
   * If the user has been promoted for the pim type (PROMOTE_NEXT_PS_STATE), move to the
   * PROMOTED_STATE; the caller then starts the pim type over as a first sync with the full
   * filters.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   * @return true if the promotion is to be applied now
   */
  public boolean promoteIfReady(final TSSAccountID tssAccountId, final String userName, final int pimType)
  throws PersistenceException {

    if (!isAISEnabled(userName, pimType)) {
      return false;
    }

    final Object latchObj = getAccountIdLatchObject(tssAccountId);

    if (null == latchObj) {
      return false;
    }

    try {
      final AISInfo info = getAISInfo(tssAccountId, pimType);

      if ((null == info) || (AISState.PROMOTE_NEXT_PS_STATE != info.getAISState())) {
        return false;
      }

      // The stat name depends on the current state. So the counter must be decremented before the
      // state changes and incremented after it, or the per-state counts drift.
      decStat(info);
      info.setAISState(AISState.PROMOTED_STATE);
      info.userName = userName;
      incStat(info);
      updateAISInfo(info);

      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                       "promoteIfReady", 384, 0, "promoted: " + info);
      }

      return true;
    }
    finally {
      releaseAccountIdLatchObject(tssAccountId, latchObj);
    }
  }

  /**
   * The earliest date to sync for the pim type while the initial sync is not over, or null once
   * the device filters apply (normal and promoted states, or AIS not enabled).  The first call
   * for a pim type the account has never synced starts the initial sync.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   * @param sessionInfo the session, for the user's time zone
   * @return the earliest date, or null
   */
  public Date getEarliestInterestedTime(final TSSAccountID tssAccountId, final String userName,
                                        final int pimType, final SessionInfo sessionInfo)
  throws PersistenceException {

    if (!isAISEnabled(userName, pimType)) {
      return null;
    }

    final Object latchObj = getAccountIdLatchObject(tssAccountId);

    if (null == latchObj) {
      return null;
    }

    try {
      // The first call for a pim type that has never synced creates the row.
      AISInfo info = getAISInfo(tssAccountId, pimType);

      if (null == info) {
        // A pim type synced before starts in the normal state; otherwise the initial sync begins.
        if (hasSyncedBefore(tssAccountId, pimType)) {
          // For a pim type that has already synced, the start time is the creation time. Only the
          // initial state stores the earliest date of the window.
          info = new AISInfo(tssAccountId.getValue(), pimType, new Date(), AISState.NORMAL_STATE);
        }
        else {
          // sessionInfo is read only when a new initial row is created or in the promote-next
          // state. On other paths it is not used.
          info = new AISInfo(tssAccountId.getValue(), pimType,
                             generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_AIS_INITIAL_FILTER_DAYS.getInt()),
                             AISState.INITIAL_STATE);
        }

        info.userName = userName;
        // The row is inserted before the entry is cached, so a failed insert throws without
        // leaving a cache entry behind.
        AISInsert.execute(info.accountId, info.pimType, info.aisState, info.startTime);
        mapAcctIdPimType2AISInfo.put(generateKey(tssAccountId, pimType), info);
        incStat(info);

        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "getEarliestInterestedTime", 439, 0, "created " + info);
        }
      }

      switch (info.getAISState()) {
        case INITIAL_STATE:
        case INITIAL_COMPLETED_STATE:
          return info.getEarliestDateInterested();
        case PROMOTE_NEXT_PS_STATE:
          // The start time is the time of the promotion; until the promotion is applied the
          // initial window still holds.
          return generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_AIS_INITIAL_FILTER_DAYS.getInt());
        default:
          return null;
      }
    }
    finally {
      releaseAccountIdLatchObject(tssAccountId, latchObj);
    }
  }

  /**
   * Called when a device has retrieved all the items of the pim type.  The initial sync is then
   * completed and queued for promotion; a promoted pim type is then in the normal state.
   *
   * @param tssAccountId The account ID for the account of interest.
   * @param userName The user name whose value is to be compared
   * @param pimType one of the integer constants for the pim types
   */
  public void setSyncCompleted(final TSSAccountID tssAccountId, final String userName, final int pimType)
  throws PersistenceException {

    if (!isAISEnabled(userName, pimType)) {
      return;
    }

    final Object latchObj = getAccountIdLatchObject(tssAccountId);

    if (null == latchObj) {
      return;
    }

    try {
      final AISInfo info = getAISInfo(tssAccountId, pimType);

      if (null == info) {
        return;
      }

      // Only two transitions happen here: initial to completed, which also queues the entry, and
      // promoted to normal. Any other state returns without writing to the DB.
      if (AISState.INITIAL_STATE == info.getAISState()) {
        decStat(info);
        info.setAISState(AISState.INITIAL_COMPLETED_STATE);
        incStat(info);

        synchronized (listAISInfoReadyForPromotion) {
          listAISInfoReadyForPromotion.add(info);
        }
      }
      else if (AISState.PROMOTED_STATE == info.getAISState()) {
        decStat(info);
        info.setAISState(AISState.NORMAL_STATE);
        incStat(info);
      }
      else {
        return;
      }

      // A user name already set, for example by a promotion, is kept.
      if (null == info.userName) {
        info.userName = userName;
      }

      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                       "setSyncCompleted", 509, 0, "sync completed: " + info);
      }

      updateAISInfo(info);
    }
    finally {
      releaseAccountIdLatchObject(tssAccountId, latchObj);
    }
  }

  /**
   * Promote all pim types of the user that are still in the initial sync, and request a prime
   * sync to apply it.
   *
   * @param accountId the account ID for the user (-1 if unknown)
   * @param userName the user name
   * @return the number of pim types promoted, or -1 if the user is unknown or could not be latched
   */
  public int forcePromoteUser(final long accountId, final String userName)
  throws PersistenceException {

    // Account IDs of 0 or less, and blank user names, are rejected before any latch is taken.
    if ((0L >= accountId) || StringUtil.isBasicallyEmpty(userName)) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                       "forcePromoteUser", 532, 0, "can't promote unknown user accountId:" + accountId + " userName:" + userName);
      }

      return -1;
    }

    final TSSAccountID tssAccountId = new TSSAccountID(accountId);
    final Object latchObj = getAccountIdLatchObject(tssAccountId);

    if (null == latchObj) {
      return -1;
    }

    final int retVal;
    final long timePromoted = System.currentTimeMillis();

    try {
      // The DB promotes every row not yet normal or promoted; cached entries are brought in line.
      retVal = AISPromoteUser.execute(timePromoted, accountId);

      for (Integer pimType : LIST_PIM_TYPES) {
        final AISInfo info = mapAcctIdPimType2AISInfo.get(generateKey(tssAccountId, pimType));

        if ((null != info) && (AISState.NORMAL_STATE != info.getAISState()) && (AISState.PROMOTED_STATE != info.getAISState())) {
          decStat(info);
          info.setAISState(AISState.PROMOTE_NEXT_PS_STATE);
          info.startTime = timePromoted;
          info.userName = userName;
          incStat(info);

          // The entry is taken out of the ready list so the alarm does not promote it a second
          // time.
          synchronized (listAISInfoReadyForPromotion) {
            listAISInfoReadyForPromotion.remove(info);
          }
        }
      }
    }
    finally {
      releaseAccountIdLatchObject(tssAccountId, latchObj);
    }

    // The prime sync is requested only after the latch is released, and only when the DB reports
    // at least one promoted row.
    if (0 < retVal) {
      ChangeProcessor.getInstance().submitChange(userName);
    }

    return retVal;
  }

  /**
   * Increment the stat counter for the pim type (mail -26, calendar -3) and state of the given info.
   */
  private void incStat(final AISInfo info) {
    final String stat = getStatName(info);

    if (null != stat) {
      Stats.inc(stat);
    }
  }

  /**
   * Decrement the stat counter for the pim type (mail -26, calendar -3) and state of the given info.
   */
  private void decStat(final AISInfo info) {
    final String stat = getStatName(info);

    if (null != stat) {
      Stats.dec(stat);
    }
  }

  /**
   * Returns null for a null info and for any pim type other than mail and calendar, so those are
   * never counted. The default case covers INITIAL_COMPLETED_STATE.
   */
  private String getStatName(final AISInfo info) {

    if (null == info) {
      return null;
    }

    final boolean isMail = ActionConstants.FIELD_TYPE_EMAIL_ID == info.pimType;

    if (!isMail && (ActionConstants.FIELD_TYPE_EVENT_ID != info.pimType)) {
      return null;
    }

    switch (info.getAISState()) {
      case NORMAL_STATE:
        return isMail ? Stats.AIS_STATE_MAIL_NORMAL_COUNT : Stats.AIS_STATE_CALENDAR_NORMAL_COUNT;
      case PROMOTED_STATE:
        return isMail ? Stats.AIS_STATE_MAIL_PROMOTED_COUNT : Stats.AIS_STATE_CALENDAR_PROMOTED_COUNT;
      case PROMOTE_NEXT_PS_STATE:
        return isMail ? Stats.AIS_STATE_MAIL_PROMOTE_NEXT_PS_COUNT : Stats.AIS_STATE_CALENDAR_PROMOTE_NEXT_PS_COUNT;
      case INITIAL_STATE:
        return isMail ? Stats.AIS_STATE_MAIL_INITIAL_COUNT : Stats.AIS_STATE_CALENDAR_INITIAL_COUNT;
      default:
        return isMail ? Stats.AIS_STATE_MAIL_INITIAL_COMPLETED_COUNT : Stats.AIS_STATE_CALENDAR_INITIAL_COMPLETED_COUNT;
    }
  }

  /**
   * Promote the users that completed the initial sync while the AI is above the threshold, then
   * reschedule this alarm.
   */
  @Override
  public void alarmCallback() {

    if (!running) {
      return;
    }

    if (Dispatch.isQuitRequested()) {
      return;
    }

    try {

      // This return is inside the try, so the finally still reschedules the alarm. Promotions then
      // resume once the setting is turned back on.
      if (!Configuration.isInstallLotusLive()
          && !Configuration.NTS_AIS_ENABLED.getBoolean()) {
        return;
      }

      final AvailabilityIndexObject ai = AvailabilityIndex.getInstance().getAvailabilityIndex();

      // Promotions need an AI strictly above the threshold; equal to it counts as too busy.
      if (ai.getAvailabilityIndex() <= Configuration.NTS_AIS_AI_THRESHOLD.getInt()) {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "alarmCallback", 664, 0,
                         String.format("AI of %d is below the threshold of %d to allow promotions",
                                       ai.getAvailabilityIndex(), Configuration.NTS_AIS_AI_THRESHOLD.getInt()));
        }

        return;
      }

      int bumpTotal = 0;
      final List<AISInfo> toBePromoted = new ArrayList<AISInfo>();

      synchronized (listAISInfoReadyForPromotion) {
        // The copy is taken under the list lock, so it matches the list at a single moment.
        toBePromoted.addAll(listAISInfoReadyForPromotion);
      }

      for (AISInfo info : toBePromoted) {

        if (Dispatch.isQuitRequested(false)) {
          return;
        }

        // A missing name is looked up by account. It can stay null, in which case the promotion is
        // still written but no prime sync can be requested.
        if ((null == info.userName) || info.userName.isEmpty()) {
          info.userName = UserCacheManager.getInstance().getUserName(info.accountId);
        }

        XLog.setLoggingContext(info.userName);
        final TSSAccountID tssAccountId = new TSSAccountID(info.accountId);
        final Object latchObj = getAccountIdLatchObject(tssAccountId);

        if (null == latchObj) {
          continue;
        }

        try {
          // Only a completed initial sync that is still cached is promoted; an entry changed or
          // dropped from the cache meanwhile just leaves the list.
          if ((AISState.INITIAL_COMPLETED_STATE == info.getAISState())
              && (info == mapAcctIdPimType2AISInfo.get(generateKey(tssAccountId, info.pimType)))) {
            final long timePromoted = System.currentTimeMillis();
            // The DB row is written before the cached object changes. If the write throws, the
            // entry keeps its completed state and stays in the list for the next pass.
            AISUpdate.execute(AISState.PROMOTE_NEXT_PS_STATE.getInt(), timePromoted, info.accountId, info.pimType);
            decStat(info);
            info.setAISState(AISState.PROMOTE_NEXT_PS_STATE);
            info.startTime = timePromoted;
            incStat(info);

            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                             "alarmCallback", 708, 0,
                             "adaptive initial sync promoting account " + info.accountId + " for app "
                             + translatedApplicationNameFromPimType(info.pimType, Locale.ENGLISH));
            }

            if (null == info.userName) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                               "alarmCallback", 716, 0,
                               "User name could not be found, so we don't have a way to request the prime sync");
              }
            }
            else {
              ChangeProcessor.getInstance().submitChange(info.userName);
            }

            bumpTotal += Configuration.NTS_AIS_AI_PROMOTION_BIAS.getInt();
          }

          // The entry leaves the list whether or not it was promoted, so a stale entry is not
          // retried on the next pass.
          synchronized (listAISInfoReadyForPromotion) {
            listAISInfoReadyForPromotion.remove(info);
          }
        }
        finally {
          releaseAccountIdLatchObject(tssAccountId, latchObj);
          // The logging context is cleared for each entry, so the next entry does not log under
          // the previous user's name.
          XLog.clearLoggingContext();
        }

        // Each promotion charges the configured bias against the AI taken at the start of the pass.
        if (ai.getAvailabilityIndex() - bumpTotal < Configuration.NTS_AIS_AI_THRESHOLD.getInt()) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                           "alarmCallback", 738, 0,
                           "After promotions which subtract " + bumpTotal + " from the AI of " + ai.getAvailabilityIndex()
                           + ", we are below the AI threshold of " + Configuration.NTS_AIS_AI_THRESHOLD.getInt()
                           + " and must stop the promotions.");
          }

          return;
        }
      }
    }
    catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                        "alarmCallback", 751, 0, e);
      }
    }
    finally {
      XLog.clearLoggingContext();
      // The alarm is rescheduled here for every return inside the try, including the disabled, low
      // AI and quit-in-loop cases. The two early returns before the try do not reach this, so
      // after shutdown or a quit request the alarm is not armed again.
      WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_AIS_CHECK_INTERVAL.getInt(), this);
    }
  }

  /**
   * Shutdown the current alarm callback
   */
  @Override
  public void alarmShutdown() {
  }

  /**
   * Clear the user's cache entries and allow them to be re-read as needed.
   *
   * @param userId The user whose cache entries are to be cleared
   * @return true if no error occurred when clearing the cache
   */
  public boolean clearCache(final String userId) {

    if ((null == userId) || StringUtil.isBasicallyEmpty(userId)) {
      return false;
    }

    try {
      final long accountId = UserCacheManager.getInstance().getAccountId(userId);

      // An account ID of -1 from the user cache means the user is unknown.
      if (-1L == accountId) {
        return false;
      }

      final TSSAccountID tssAccountId = new TSSAccountID(accountId);
      final Object latchObj = getAccountIdLatchObject(tssAccountId);

      if (null == latchObj) {
        return false;
      }

      try {
        for (Integer pimType : LIST_PIM_TYPES) {
          // remove returns null when nothing was cached, and decStat ignores null. The removed
          // objects can still be in the ready list; the alarm drops them there.
          decStat(mapAcctIdPimType2AISInfo.remove(generateKey(tssAccountId, pimType)));
        }
      }
      finally {
        releaseAccountIdLatchObject(tssAccountId, latchObj);
      }

      return true;
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                       "clearCache", 800, 0, e);
      }

      return false;
    }
  }

  /**
   * Print the counts of users per non-normal AIS state and application to the given stream.
   *
   * @param fileOut the stream to be written to
   * @param verbose show per user info
   * @param locale the locale for the messages
   */
  public void printStatus(final PrintStream fileOut, final boolean verbose, final Locale locale) {

    // On a LotusLive install the counts are printed even though the feature is reported disabled.
    if (!Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled()) {
      fileOut.println(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_AIS_DISABLED", locale));

      if (!Configuration.isInstallLotusLive()) {
        return;
      }
    }

    long count = 0L;

    for (AISState state : AISState.values()) {

      if (AISState.NORMAL_STATE == state) {
        continue;
      }

      try {
        final Map<Integer, Integer> countsPerPimType = new HashMap<Integer, Integer>();

        for (AISByState.ResultRow rr : AISByState.getArrayList(state.getInt())) {
          final Integer countPimType = countsPerPimType.get(rr.pimType);
          countsPerPimType.put(rr.pimType, null == countPimType ? 1 : countPimType + 1);
        }

        for (Map.Entry<Integer, Integer> entry : countsPerPimType.entrySet()) {
          fileOut.println(String.format("%s %s: %d",
                                        state.toString(),
                                        translatedApplicationNameFromPimType(entry.getKey(), locale),
                                        entry.getValue()));
          // This counts the printed state and application lines, not users. A state whose query
          // failed adds nothing, so the closing message is also printed when every query failed.
          count++;
        }
      }
      catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "printStatus", 856, 0, e);
        }
      }
    }

    // The message is printed when no line was printed for any non-normal state.
    if (1L > count) {
      fileOut.println("All users are in normal sync state.");
    }

    if (verbose) {
      fileOut.println("");
      printStatusVerbose(fileOut, locale);
    }
  }

  /**
   * Print a row for each user and application that is not in the normal AIS state to the given
   * stream.
   *
   * @param fileOut the stream to be written to
   * @param locale the locale for the application names
   */
  private void printStatusVerbose(final PrintStream fileOut, final Locale locale) {

    // Columns are left-aligned with fixed minimum widths. Longer values push the following columns
    // to the right.
    final String format = "%-40s %-20s %-25s %-20s";
    fileOut.println(String.format(format, "User", "Application", "State", "Start Time"));

    for (AISState state : AISState.values()) {

      if (AISState.NORMAL_STATE == state) {
        continue;
      }

      try {
        for (AISByState.ResultRow rr : AISByState.getArrayList(state.getInt())) {
          fileOut.println(String.format(format,
                                        UserCacheManager.getInstance().getUserName(rr.accountId),
                                        translatedApplicationNameFromPimType(rr.pimType, locale),
                                        state.toString(),
                                        rr.getEarliestDateInterested().toString()));
        }
      }
      catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                         "printStatusVerbose", 901, 0, e);
        }
      }
    }
  }

  /**
   * Print the AIS information for all applications of the user to the given stream.
   *
   * @param fileOut The stream for writing the information
   * @param userName The user name
   * @param accountId The account ID whose applications are to be displayed
   */
  public void printStatusUser(final PrintStream fileOut, final String userName, final long accountId) {
    fileOut.println(getStatusStringForAccount(new TSSAccountID(accountId), userName, Locale.ENGLISH, true));
  }

  /**
   * Return the AIS information for all applications of the account.
   *
   * @param accountId The account ID whose applications are to be displayed
   * @param userName The user name
   * @param locale the locale for the messages
   * @param isShowNormalState true if we are to include the applications in the NORMAL_STATE
   * @return The state and start time per application, e.g. "Mail: INITIAL_STATE 1700000000000 (...)"
   */
  public String getStatusStringForAccount(final TSSAccountID accountId, final String userName,
                                          final Locale locale, final boolean isShowNormalState) {

    if (!Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled(userName)) {
      return MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_AIS_DISABLED", locale);
    }

    try {
      final StringBuilder result = new StringBuilder(128);

      // Rows are joined with ", ", e.g. "Mail: INITIAL_STATE 1700000000000 (date), Calendar: ...".
      for (AISAllByAccountId.ResultRow rr : AISAllByAccountId.getArrayList(accountId.getValue())) {

        if (!isShowNormalState && (AISState.NORMAL_STATE == rr.getAISState())) {
          continue;
        }

        if (result.length() > 0) {
          result.append(", ");
        }

        result.append(translatedApplicationNameFromPimType(rr.pimType, locale));
        result.append(": ");
        result.append(rr.getAISState().toString());
        result.append(' ');
        result.append(rr.startTime);
        result.append(" (");
        result.append(rr.getEarliestDateInterested());
        result.append(')');
      }

      // An account with no rows, or with only normal rows when those are hidden, gets the message
      // instead of an empty string.
      if (0 == result.length()) {
        result.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_NO_APPS_IN_ADAPTED_STATE", locale));
      }

      return result.toString();
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.TSS.AdaptiveInitialSync", this.getClass().getSimpleName(),
                       "getStatusStringForAccount", 968, 0, e);
      }

      // On a DB error the exception message is returned as the status text.
      return e.getMessage();
    }
  }
}
