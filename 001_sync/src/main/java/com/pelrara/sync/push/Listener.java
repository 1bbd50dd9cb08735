/*
 * Holds the in-memory state of one user's device for push and sync: the user ID and device name,
 * the account and device database IDs, notification type bits, addresses, heartbeat data, change
 * flags and connection times. Each mutable database column has a bit in dirtyBits. Setters set
 * that bit only when the value really changes, and clearDirtyBits empties the map.
 * mergeWithResultRow copies a database row only into fields whose bit is clear, so in-memory edits
 * win over stored values. Changes to the change flags, the apps and folders to sync, and the
 * offline time also move this device between shared DeviceSync counters (up-to-date, or pending
 * online or offline); with the debug configuration flag on, static key sets let
 * checkDeviceSyncPendingStats compare those counters with the ListenerStore. Methods that touch
 * changeFlags take changeFlagsLock, and the message sequence counter locks on the instance.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.DBInt.AccountInfo;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.ListenerResultSet;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class exists in order to keep track of devices that one goes to sync, or to exchange push information. This
 * class sometimes reads the DB to get information about the device.
 */
public final class Listener implements IUserDevice {

  /**
   * Resource keys resolved through MsgResource.getDeviceMessage for the locale in use. They supply
   * the separators placed between applications, between an application and its folder list, and
   * between folders in the text built by getAppsToSyncInHumanText and appendAppFoldersText.
   */
  private static final String MSG_KEY_DELIMITER_APP_TO_APP = "ESM_LISTENER_DELIMITER_APP_TO_APP"; //$NON-NLS-1$
  private static final String MSG_KEY_DELIMITER_APP_TO_FOLDER = "ESM_LISTENER_DELIMITER_APP_TO_FOLDER"; //$NON-NLS-1$
  private static final String MSG_KEY_DELIMITER_FOLDER_TO_FOLDER = "ESM_LISTENER_DELIMITER_FOLDER_TO_FOLDER"; //$NON-NLS-1$
  public static String VERSION_NOT_AVAILABLE = "not available on this server";

  // Bits for the dirty bitmap, one bit for each mutable field
  static final int SMSADDRESS_DIRTY = 0x1;
  /**
   * The dirty constants each occupy one distinct bit, from SMSADDRESS_DIRTY at 0x1 up to
   * PROTOCOLVERSION_DIRTY at 0x200, so any mix of them can be ORed into dirtyBits and tested with
   * a mask. The starting dirtyBits value 0x1ff covers 0x1 through 0x100 only. Until the bits are
   * cleared, a merged database row therefore supplies the protocol version, while every other
   * mutable field keeps its in-memory value.
   */
  static final int NOTIFICATIONTYPE_DIRTY = 0x2;
  static final int CHANGEFLAGS_DIRTY = 0x4;
  static final int OFFLINETIME_DIRTY = 0x8;
  static final int LASTOPTIMALINTERVAL_DIRTY = 0x10;
  static final int APPSTOSYNC_DIRTY = 0x20;
  static final int MANUFACTURERADDR_DIRTY = 0x40;
  static final int MANUFACTURERPROVIDERID_DIRTY = 0x80;
  static final int CLIENTUUID_DIRTY = 0x100;
  static final int PROTOCOLVERSION_DIRTY = 0x200;

  // Always a bitmap, can be a combination of SMSADDRESS_DIRTY, NOTIFICATIONTYPE_DIRTY, etc.
  private int dirtyBits = 0x1ff; // start dirty since this info may not be in the DB yet, or the DB info not correct

  // Locking object for serializing access to changeflags member
  private final Object changeFlagsLock = new Object();

  /**
   * Database IDs of the account and device. Both stay 0 until they are set or loaded by
   * loadAccountAndDeviceIds, and getLastSyncTime skips its database lookup while accountID is 0.
   */
  private long accountID = 0;
  private long deviceID = 0;
  private String smsAddress = null; // address to send sms messages to
  // bit field, one bit for each notification type
  private byte notificationType = 0;
  /**
   * Read and replaced under changeFlagsLock in the change-flag methods. Null means this listener
   * has not been placed in any DeviceSync counter yet; setChangeFlagsImpl treats the step away
   * from null as the moment to count it, and the other stats methods do nothing while it is null.
   */
  private ChangeFlags changeFlags = null;
  // offline time keeps track of when flushing the changes to the sync client fails
  private long offlineTime = 0;
  // this is the last interval that was actually used to heartbeat from, if later
  // it returns to this interval then it is a good one to try.
  private int lastOptimalInterval = 0;
  /**
   * Whenever a merged row holds a different value, mergeWithResultRow copies it in, with no dirty
   * bit involved. incSeq and setSeq change only the in-memory copy.
   */
  private long seq = 0; // sequence number that also changes in the DB

  // apps to sync: 1=mail, 2=calendar, 3=task, 4=contact, 5=journal
  private String appsToSync = "";
  /**
   * Maps an application number, the byte key also used by getAppFolders, to its folder names. It
   * stays null until the first setAppFolders call with a non-null list or a setAppFoldersAll call.
   * setAppFolders creates a synchronized map, while setAppFoldersAll stores whatever map it is
   * given.
   */
  private Map<Byte, List<String>> appFolders = null;
  private String manufacturerAddress = "";
  /**
   * incStatTypes and decStatTypes read this value only when notification type bit 0x10 is set; it
   * selects which manufacturer counter moves.
   */
  private short manufacturerProviderId = AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION;
  private String clientUUID = "";
  private short protocolVersion = 1;

  private String userID = null; // user id in the sync sense, ie: j2ehost/org/dept/username
  private String deviceName = null; // user assigned name of the device, need to enumerate devices

  // heartbeat algorithm used for last heartbeat: IndefiniteHeartbeat, ActiveSync, etc.
  private byte hbAlgorithmUsage = 2;

  // Keeps current status of discovery heartbeat and current interval
  private DiscoveryQueueElement discoveryQueueElement = null;

  // next msgSeqNumber
  private int msgSeqNumber = 0;

  /**
   * setConnected stamps connectionTime only on the change from false to true, setDisconnected
   * stamps it every time, and getConnectionString reads both fields to choose among three texts.
   */
  private boolean bConnected = false;
  private long connectionTime = 0;
  /**
   * Millisecond times supplied by callers. toString prints each one only when it is positive, and
   * the larger of the received and sent times is the base for the next-message estimate.
   */
  private long lastMsgReceived = 0;
  private long lastMsgSent = 0;
  /**
   * Zero means not yet known; getLastSyncTime then fills it lazily from the device record.
   */
  private long lastSyncTime = 0;

  // message encoding
  private byte msgEncoding = 0;

  /**
   * Starts as the JVM default. Once setUserLocale(String) resolves a preference language,
   * isUserLocaleFromPrefs becomes true and setUserLocale(Locale) stops overwriting the value.
   */
  private Locale userLocale = Locale.getDefault();
  private boolean isUserLocaleFromPrefs = false;

  /**
   * Both version strings stay null until set, and toString leaves out a null one.
   */
  private String versionClient = null;
  private String versionServer = null;

  /**
   * Push metadata per collection, keyed by collection ID. The first setSyncMetaData call creates
   * it as a synchronized map, and lookups before that return null.
   */
  private Map<String, PushSyncMetaData> syncMetaData = null;

  /**
   * Public, and not managed by this class apart from toString, which prints it when it is
   * non-null.
   */
  public Map<String, String> headers = null;

  // this flag determines if we're doing stats over the entire product run time, or are running
  // one of our tests (which shouldn't affect the stats)
  private final boolean isSetStats;
  
  /**
   * Document IDs held only in memory. They start empty and have no dirty bit.
   */
  private String userDocID = "";
  private String deviceDocID = "";
  /**
   * setDefaultFirstRuns sets this counter from configuration and decFirstRuns lowers it; toString
   * prints it only while it is positive.
   */
  private int firstRuns = 0;
  
  /**
   * Round-robin cursor into a priority folder list supplied by the caller, advanced by
   * getNextPriorityFolder(List).
   */
  private int nextPriorityFolder = 0;
  /**
   * Counts of mismatches already logged by checkDeviceSyncPendingStats, one count per kind of
   * check; each check stops logging once its count reaches 1000. These counts and the timestamp
   * below are static, so every listener shares them.
   */
  private static int statErrorCountDS = 0;
  private static int statErrorCountPendingOnline = 0;
  private static int statErrorCountPendingOffline = 0;
  /**
   * Time of the last ListenerStore comparison. It starts at 0, so the first check after startup
   * runs the comparison, provided the store is running.
   */
  private static long timeErrorCountListener = 0;
  /**
   * Keys of the form userID_deviceName for listeners counted as pending online or pending offline.
   * They are maintained only while the debug stats configuration flag is on, so that
   * checkDeviceSyncPendingStats can compare them with the counters and the store. The sets are
   * synchronized wrappers, and code that iterates or copies them also locks on them explicitly.
   */
  private static Set<String> setPendingOnline = Collections.synchronizedSet(new HashSet<String>());
  private static Set<String> setPendingOffline = Collections.synchronizedSet(new HashSet<String>());
  
  /**
   * Constructor. Optionally loads the account and device IDs from the database.
   * @param _userID j2ehost/org/dept/username
   * @param _devName device name string, user assigned
   */
  public Listener(String _userID, String _devName, boolean _isSetStats, boolean isLoadIds) {
    // The fields are assigned before loadAccountAndDeviceIds runs because that method looks up the
    // account by userID and the device by deviceName. Loading reaches the admin database and can
    // create an account, so callers that only need an in-memory key pass isLoadIds as false.
    userID = _userID;
    deviceName = _devName;
    isSetStats = _isSetStats;

    if (isLoadIds) {
      loadAccountAndDeviceIds();
    }
  }

  // For all these accessors, the get returns what is in memory, the DB update is done later
  boolean hasMultipleDirtyBitsSet() {
    // True when more than one bit is set. Instead of counting bits, it rejects zero and each
    // single-bit constant: 0x0 gives false, 0x4 alone gives false, 0x24 (AppsToSync plus
    // ChangeFlags) gives true, and the starting value 0x1ff gives true.
    return dirtyBits != 0x0 && dirtyBits != SMSADDRESS_DIRTY && dirtyBits != NOTIFICATIONTYPE_DIRTY
        && dirtyBits != CHANGEFLAGS_DIRTY && dirtyBits != OFFLINETIME_DIRTY && dirtyBits != LASTOPTIMALINTERVAL_DIRTY
        && dirtyBits != APPSTOSYNC_DIRTY && dirtyBits != MANUFACTURERADDR_DIRTY
        && dirtyBits != MANUFACTURERPROVIDERID_DIRTY && dirtyBits != CLIENTUUID_DIRTY
        && dirtyBits != PROTOCOLVERSION_DIRTY;
  }

  // Accessor for dirty bits
  public int getDirtyBits() {
    return dirtyBits;
  }

  // Get a string representation of the state of the dirty bits.
  String getDirtyBitsSummaryString() {
    // Names are appended in the fixed order below, not in bit order. For dirtyBits 0x24 the result
    // is "AppsToSync, ChangeFlags"; for 0x0 the early return gives "None".
    if (0x0 == dirtyBits) {
      return "None";
    }

    StringBuilder sb = new StringBuilder(0x100);
    appendDirtyBitString(sb, APPSTOSYNC_DIRTY, "AppsToSync");
    appendDirtyBitString(sb, CHANGEFLAGS_DIRTY, "ChangeFlags");
    appendDirtyBitString(sb, LASTOPTIMALINTERVAL_DIRTY, "LastOptimalInterval");
    appendDirtyBitString(sb, MANUFACTURERADDR_DIRTY, "ManufacturerAddress");
    appendDirtyBitString(sb, MANUFACTURERPROVIDERID_DIRTY, "ManufacturerProviderId");
    appendDirtyBitString(sb, NOTIFICATIONTYPE_DIRTY, "NotificationType");
    appendDirtyBitString(sb, OFFLINETIME_DIRTY, "OfflineTime");
    appendDirtyBitString(sb, SMSADDRESS_DIRTY, "SMSAddress");
    appendDirtyBitString(sb, CLIENTUUID_DIRTY, "ClientUUID");
    appendDirtyBitString(sb, PROTOCOLVERSION_DIRTY, "ProtocolVersion");
    return sb.toString();
  }

  /**
   * Append the new string to the string builder.  Do this only if the corresponding bit is set.
   * 
   * @param sb StringBuilder to append to; must not be null
   * @param bit bit to test
   * @param name name associated with bit where name is appended instead of bit value
   */
  private void appendDirtyBitString(StringBuilder sb, int bit, String name) {
    // The test bit == (bit & dirtyBits) requires every bit of the mask, which for these single-bit
    // constants means the one bit. A comma goes before every name except the first one written.
    if (null == sb) {
      return;
    }

    if (bit == (bit & dirtyBits)) {
      if (0 < sb.length()) {
        sb.append(", ");
      }
      sb.append(name);
    }
  }

  // Clear the dirty bits, presumably because they have been written to the DB
  void clearDirtyBits() {
    // After this call mergeWithResultRow again accepts database values for every field, until a
    // setter marks a field dirty again.
    dirtyBits = 0x0;
  }

  /**
   * get the next available msg seq number and increment
   * @return next available sequence number, then increments.
   */
  public int getNextMsgSeqNumber() {
    // The read and the increment happen under the instance lock, so two threads never receive the
    // same number. Like any int, the counter turns negative after Integer.MAX_VALUE.
    synchronized (this) {
      int rc = msgSeqNumber;
      msgSeqNumber++;
      return rc;
    }
  }

  /**
   * reset msg sequence number from external source
   * @param _msgSeqNumber message sequence number
   */
  public void setMsgSeqNumber(int _msgSeqNumber) {
    synchronized (this) {
      // Takes the same lock as getNextMsgSeqNumber, so a reset cannot fall between that method's
      // read and its increment.
      msgSeqNumber = _msgSeqNumber;
    }
  }

  public long getAccountID() {
    return accountID;
  }

  public void setAccountID(long _acctid) {
    accountID = _acctid;
  }

  public long getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(long _deviceID) {
    deviceID = _deviceID;
  }

  @Override
  public String getDeviceName() {
    return deviceName;
  }

  @Override
  public void setDeviceName(String _deviceName) {
    deviceName = _deviceName;
  }

  public int getLastOptimalInterval() {
    return lastOptimalInterval;
  }

  /**
   * update the last known good interval for a device. This does not effect the queue, but is reflected in the listener
   * database row
   */
  public void setLastOptimalInterval(int _lastOptimalInterval) {
    // Only a real change sets LASTOPTIMALINTERVAL_DIRTY. Writing back the same value, as
    // mergeWithResultRow does with database values, leaves the field clean.
    if (lastOptimalInterval != _lastOptimalInterval) {
      lastOptimalInterval = _lastOptimalInterval;
      dirtyBits |= LASTOPTIMALINTERVAL_DIRTY;
    }
  }

  public byte getNotificationType() {
    return notificationType;
  }

  /**
   * Sets the notificationType and updates the Traveler DB. Sets the notification type dirty bit if it changed.
   * @param _notificationType the notification type as a byte where 1=sms,2=tcp,4=http.
   */
  public void setNotificationType(byte _notificationType) {
    // Delegates with updateDbAppl true, so a changed type is both marked dirty and passed to the
    // admin update singleton.
    setNotificationType(_notificationType, true);
  }

  /**
   * Sets the notificationType and optionally notifies the Traveler DB.  Note that although true
   * is the normal case, false should only be used when re-reading this from that same table.
   * 
   * @param _notificationType the notification type
   * @param updateDbAppl true to update the Traveler DB; false, otherwise
   */
  public void setNotificationType(byte _notificationType, boolean updateDbAppl) {
    // An unchanged type does nothing, so neither the dirty bit nor the external update fires. The
    // external update receives the new value together with this listener's userID and deviceName.
    if (notificationType != _notificationType) {
      notificationType = _notificationType;
      dirtyBits |= NOTIFICATIONTYPE_DIRTY;
      if (updateDbAppl) {
        UpdateTravelerDB.getInstance().setNotificatonType(userID, deviceName, notificationType);
      }
    }
  }

  public String getSmsAddress() {
    return smsAddress;
  }

  /**
   * update the sms address of the device.
   * @param _smsAddress sms address to use, for instance a cell phone number
   */
  public void setSmsAddress(String _smsAddress) {
    if (! Utilities.equals(smsAddress, _smsAddress)) {
      smsAddress = _smsAddress;
      dirtyBits |= SMSADDRESS_DIRTY;
    }
  }

  /**
   * Return the user id for this device, as a j2ehost/ou/ou/ou/uid path string.
   */
  @Override
  public String getUserID() {
    return userID;
  }

  public int getNextPriorityFolder(List<String> priorityFolderList, int index) {
    // A pure helper that ignores the stored cursor: it returns the index after the given one and
    // wraps to 0 at the end. With a list of size 3, index 0 gives 1 and index 2 gives 0; an empty
    // list always gives 0.
    int ret = index + 1;
    if (ret >= priorityFolderList.size()) {
      ret = 0;
    }
    return ret;
  }
  public int getNextPriorityFolder(List<String> priorityFolderList) {
    // Returns the stored cursor first, then advances it with wraparound. With a list of size 3 and
    // the cursor at 2, this call returns 2 and leaves 0 for the next call.
    int ret = nextPriorityFolder;
    setNextPriorityFolder(priorityFolderList);
    return ret;
  }
  private void setNextPriorityFolder(List<String> priorityFolderList) {
    int tmp = nextPriorityFolder + 1;
    if (tmp >= priorityFolderList.size()) {
      tmp = 0;
    }
    nextPriorityFolder = tmp;
  }

  @Override
  public void setUserID(String _userID) {
    userID = _userID;
  }

  // Returns a copy of the change flags
  public ChangeFlags getChangeFlags() {
    // The new object is filled from the current flags while changeFlagsLock is held, and the
    // caller owns it. mergeChangeFlags relies on this to add database flags without touching the
    // live object.
    ChangeFlags cf = new ChangeFlags();
    synchronized (changeFlagsLock) {
      cf.add(changeFlags);
    }
    return cf;
  }

  /**
   * Gets those change flags sendable based on device's notification type and this device's preference for receiving
   * change flags in a combined format or separate (folder, mail, etc.) format.
   * 
   * @param bCombineFolderWithMail true to combine folder with mail (native use case); false, otherwise (applet use case)
   * @return change flags that are suitable for this device to receive; null if there are no change flags
   */
  public ChangeFlags getSendableChangeFlags(boolean bCombineFolderWithMail) {
    // Looks up the device type through the user cache on every call; that lookup can fail with a
    // PersistenceException, so it may go to the database. A caller that already holds a DeviceType
    // can use the two-argument overload instead.
    return getSendableChangeFlags(bCombineFolderWithMail, getDeviceTypeFromUserCacheManager());
  }

  /**
   * Gets those change flags sendable based on device's notification type and this device's preference for receiving
   * change flags in a combined format or separate (folder, mail, etc.) format.
   * 
   * @param bCombineFolderWithMail true to combine folder with mail (native use case); false, otherwise (applet use case)
   * @param deviceType known device type
   * @return change flags that are suitable for this device to receive; null if there are no change flags
   */
  public ChangeFlags getSendableChangeFlags(boolean bCombineFolderWithMail, DeviceType deviceType) {
    synchronized (changeFlagsLock) {
      // Filtering is delegated to ChangeFlags.withRespectToAppsAndFoldersToSync, which receives
      // the apps string, the folder map, the notification type and the device type, all read while
      // changeFlagsLock is held. Null flags yield null rather than an empty object.
      return (null == changeFlags) ? null : changeFlags.withRespectToAppsAndFoldersToSync(appsToSync, appFolders,
          bCombineFolderWithMail, notificationType, deviceType);
    }
  }

  /**
   * Ensures that the change flags member is not null. This method is thread-safe. In general terms, it's best to use
   * add or remove when adding to or removing from change flags, respectively.  However, if the caller needs to ensure
   * that change flags are not null prior to adding or removing programatically - for example, to know when it's
   * creating a new change flag object - then it's safe to use this method.
   * 
   * @return true if change flags was null; false, otherwise (change flags already initialized)
   */
  public boolean ensureChangeFlagsNotNull() {
    // Creates an empty object without setting CHANGEFLAGS_DIRTY and without touching any stats.
    // The return value tells the caller whether this call did the creation.
    synchronized (changeFlagsLock) {
      if (null == changeFlags) {
        changeFlags = new ChangeFlags();
        return true;
      }
    }
    return false;
  }

  /**
   * Merges in the change flags and sets dirty bit if they actually caused a change.  There is no need to perform
   * unnecessary work if the new change flags are equivalent to the current ones.
   * 
   * @param deltaChangeFlags change flags to merge
   * @param reason caller's reason for adding the change flags; for example, "Folder" for Application.updateFolder() 
   * @return true if these change flags changed the current ones; false, otherwise
   */
  public boolean addChangeFlags(ChangeFlags deltaChangeFlags, String reason) {
    // A null or clear delta is rejected before the lock is taken, so it never creates a flags
    // object and never counts this listener.
    if (null == deltaChangeFlags || deltaChangeFlags.isClear()) {
      return false;
    }
    
    boolean bChanged = true;
    String currentChangeFlagsStr = null;
    synchronized (changeFlagsLock) {
      // Both facts about the old state must be captured before the object is created or changed.
      // setChangeFlagsImpl uses them to choose the counter transition, and computing them
      // afterwards would only ever see the new state.
      final boolean isOldChangeFlagsNull = (null == changeFlags);
      final boolean isOldSendableChangeFlagsClear = isSendableChangeFlagsClear();
      if (isOldChangeFlagsNull) {
        changeFlags = new ChangeFlags();
      }
      // The string is captured before add changes the object in place, so the log can show the
      // value before and after.
      currentChangeFlagsStr = changeFlags.toString();
      
      // add changes changeFlags in place, so setChangeFlagsImpl receives the same object; here it
      // sets the dirty bit, logs and updates stats rather than swapping the reference.
      bChanged = changeFlags.add(deltaChangeFlags);
      if ( bChanged ) {
        setChangeFlagsImpl(changeFlags, currentChangeFlagsStr, reason, "add", isOldChangeFlagsNull, isOldSendableChangeFlagsClear);
      }
    }

    return bChanged;
  }
  
  /**
   * Removes the change flags and sets dirty bit if they actually caused a change.
   * 
   * @param deltaChangeFlags change flags to remove
   * @param reason caller's reason for removing the change flags; for example, "Folder" for Application.updateFolder() 
   * @return true if these change flags changed the current ones; false, otherwise
   */
  public boolean removeChangeFlags(ChangeFlags deltaChangeFlags, String reason) {
    if (null == deltaChangeFlags || deltaChangeFlags.isClear()) {
      return false;
    }
    boolean bChanged = false;
    synchronized (changeFlagsLock) {
      // Removing from null flags does nothing and returns false. Unlike add, remove never creates
      // the flags object.
      if (null != changeFlags) {
        final boolean isOldSendableChangeFlagsClear = isSendableChangeFlagsClear();
        final String currentChangeFlagsStr = changeFlags.toString();
        bChanged = changeFlags.remove(deltaChangeFlags);
        if ( bChanged ) {
          // Passes false as the was-null argument because an object was present, so only a change
          // between clear and not-clear sendable flags can move stats.
          setChangeFlagsImpl(changeFlags, currentChangeFlagsStr, reason, "remove", false, isOldSendableChangeFlagsClear);
        }
      }
    }

    return bChanged;
  }

  /**
   * Sets the change flags of this listener. Sets dirty bit if the new flags are different.
   * 
   * @param newChangeFlags new change flags
   * @param reason caller's reason for adding the change flags; for example, "Folder" for Application.updateFolder()
   */
  public void setChangeFlags(ChangeFlags newChangeFlags, String reason) {
    synchronized (changeFlagsLock) {
      // When Utilities.equals reports the flags equal, the method only logs at FINEST. Otherwise
      // both the old-null test and the old sendable-clear test are evaluated as arguments, on the
      // current object, before setChangeFlagsImpl replaces it.
      if (!Utilities.equals(changeFlags, newChangeFlags)) {
        setChangeFlagsImpl(newChangeFlags, (null == changeFlags) ? "null" : changeFlags.toString(), reason, "set",
            (null == changeFlags), isSendableChangeFlagsClear());
      }
      else {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.push", "Listener", "setChangeFlags", 598, 0, "unchanged flags",
            changeFlags, newChangeFlags, reason);
        }
      }
    }
  }

  /**
   * Sets the change flags of this listener. Sets dirty bit if the new flags are different.
   * 
   * 
   * @param newChangeFlags new change flags to use
   * @param currentChangeFlagsStr the string representation of current change flags for logging and debugging purposes;
   *          must be non-null
   * @param reason caller's reason for setting the change flags; for example, "Folder" for Application.updateFolder()
   * @param operation operation that drove the need to set the change flags; for logging and debugging purposes only
   * @param isCurrentChangeFlagsNull true if the current change flags reflect null; false, otherwise
   * @param isCurrentSendableChangeFlagsClear true if the current sendable change flags reflect being possibly null or
   *          empty; false, otherwise
   */
  private void setChangeFlagsImpl(ChangeFlags newChangeFlags, String currentChangeFlagsStr, String reason,
      String operation, boolean isCurrentChangeFlagsNull, boolean isCurrentSendableChangeFlagsClear) {
    // Every caller holds changeFlagsLock when it gets here. The log text is built only when FINEST
    // is enabled, because building it calls toString on both flag objects.
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest(
        "com.pelrara.sync.push",
        "Listener",
        "setChangeFlagsImpl",
        628,
        0,
        "(" + currentChangeFlagsStr + ") to (" + newChangeFlags + ") for reason \"" + reason + "\" (operation is "
            + operation + ").");
    }
    // Every path through here sets CHANGEFLAGS_DIRTY, including changes made in place by add or
    // remove.
    changeFlags = newChangeFlags;
    dirtyBits |= CHANGEFLAGS_DIRTY;

    // Stats bookkeeping, skipped for listeners created with isSetStats false. The branches below
    // place a listener with non-null flags in DeviceSync.UpToDate.Total when its sendable flags
    // are clear. Otherwise they place it in Pending.Total plus Pending.Online when offlineTime is
    // 0, or Pending.Offline when it is not. The debug sets and log lines run only while the debug
    // configuration flag is on.
    if (this.isSetStats) {
      // Computed after the assignment above, so it reflects the new flags. Null or clear flags
      // decide the result before isSendableChangeFlagsClear runs its device type lookup.
      final boolean isNewSendableChangeFlagsClear = null == changeFlags || changeFlags.isClear()
          || isSendableChangeFlagsClear();

      // The flags were null, so the listener is in no counter yet and goes into exactly one:
      // pending online, pending offline or up-to-date, with no matching decrement. Example: flags
      // go from null to a sendable mail change while offlineTime is 0, so Pending.Online and
      // Pending.Total each rise by one.
      if (isCurrentChangeFlagsNull) {
        if (!isNewSendableChangeFlagsClear) {
          if (0 == offlineTime) {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 648, 0,
                  "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                    + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Incrementing "
                    + "DeviceSync.Pending.Online" + " for " + toString(true));
              }
              // A failed add means the same userID_deviceName key is already recorded as pending
              // online. That is only logged, and the counter below is still incremented.
              if (!setPendingOnline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 655, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOnline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.inc("DeviceSync.Pending.Online");
          }
          else {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 665, 0,
                  "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                    + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Incrementing "
                    + "DeviceSync.Pending.Offline" + " for " + toString(true));
              }
              if (!setPendingOffline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 672, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOffline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.inc("DeviceSync.Pending.Offline");
          }
          Stats.inc("DeviceSync.Pending.Total");
        }
        else {
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 684, 0,
                "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Incrementing "
                  + "DeviceSync.UpToDate.Total" + " for " + toString(true));
            }
          }
          Stats.inc("DeviceSync.UpToDate.Total");
        }
        this.checkDeviceSyncPendingStats();
      }
      else if (isCurrentSendableChangeFlagsClear && !isNewSendableChangeFlagsClear) { // if now not clear and it was clear before
        if (0 == offlineTime) {
          // set stat pending +1 online
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 702, 0,
                "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                  + "DeviceSync.UpToDate.Total" + " and incrementing " + "DeviceSync.Pending.Online"
                  + " for " + toString(true));
            }
            if (!setPendingOnline.add(getDebugSetString(this))) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 710, 0, "Adding "
                    + getDebugSetString(this) + " to setPendingOnline failed", new Exception("Set add failed"));
              }
            }
          }
          Stats.inc("DeviceSync.Pending.Online");
        }
        else {
          // set stat pending +1 offline
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 720, 0,
                "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                  + "DeviceSync.Pending.Offline" + " and incrementing " + "DeviceSync.Pending.Offline"
                  + " for " + toString(true));
            }
            if (!setPendingOffline.add(getDebugSetString(this))) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 728, 0, "Adding "
                    + getDebugSetString(this) + " to setPendingOffline failed", new Exception("Set add failed"));
              }
            }
          }
          Stats.inc("DeviceSync.Pending.Offline");
        }
        Stats.inc("DeviceSync.Pending.Total");

        // -1 from up-to-date
        if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
          // This check only logs; the decrement below runs even when the counter is already below
          // one.
          if ((1 > Stats.getStat("DeviceSync.UpToDate.Total").getLongValue())) {
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 738, 0,
                "Decrementing a stat that is not at least one", new Exception(
                  "stat trying to be decremented below zero"));
            }
          }
        }
        Stats.dec("DeviceSync.UpToDate.Total");
        this.checkDeviceSyncPendingStats();
      }
      else if (!isCurrentSendableChangeFlagsClear && isNewSendableChangeFlagsClear) {
        if (0 == offlineTime) {
          // set stat pending -1 online
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 750, 0,
                "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                  + "DeviceSync.Pending.Online" + " and incrementing " + "DeviceSync.UpToDate.Total"
                  + " for " + toString(true));
            }
            if ((1 > Stats.getStat("DeviceSync.Pending.Online").getLongValue())
                || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 759, 0,
                  "Decrementing a stat that is not at least one", new Exception(
                    "stat trying to be decremented below zero"));
              }
            }
            // Removing a key that is absent is only logged; the counter decrement below runs
            // regardless.
            if (!setPendingOnline.remove(getDebugSetString(this))) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 764, 0, "Removing "
                    + getDebugSetString(this) + " from setPendingOnline failed", new Exception("Set remove failed"));
              }
            }
          }
          Stats.dec("DeviceSync.Pending.Online");
        }
        else {
          // set stat pending -1 offline
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 774, 0,
                "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                  + "DeviceSync.Pending.Offline" + " and incrementing " + "DeviceSync.UpToDate.Total"
                  + " for " + toString(true));
            }
            if ((1 > Stats.getStat("DeviceSync.Pending.Offline").getLongValue())
                || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 783, 0,
                  "Decrementing a stat that is not at least one", new Exception(
                    "stat trying to be decremented below zero"));
              }
            }
            if (!setPendingOffline.remove(getDebugSetString(this))) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setChangeFlagsImpl", 788, 0, "Removing "
                    + getDebugSetString(this) + " from setPendingOffline failed", new Exception("Set remove failed"));
              }
            }
          }
          Stats.dec("DeviceSync.Pending.Offline");
        }
        Stats.dec("DeviceSync.Pending.Total");
        // +1 to up-to-date
        Stats.inc("DeviceSync.UpToDate.Total");
        this.checkDeviceSyncPendingStats();
      }
    }
  }

  /**
   * Test if the sendable change flags are clear.
   * 
   * @return true if clear; false, otherwise
   */
  private boolean isSendableChangeFlagsClear() {
    // Null or clear flags return true without a device type lookup. Otherwise the flags are
    // filtered as in getSendableChangeFlags, with the combine argument true unless notification
    // type bit 8 is set: type 2 combines folder with mail, type 10 (8 | 2) does not.
    // getSendableChangeFlags takes changeFlagsLock again, which works from inside that lock
    // because Java monitors are reentrant.
    boolean isChangeFlagsClear = null == changeFlags || changeFlags.isClear();
    if (!isChangeFlagsClear) {
      final ChangeFlags cfSendable = getSendableChangeFlags((8 & notificationType) != 8);
      isChangeFlagsClear = null == cfSendable || cfSendable.isClear();
    }

    return isChangeFlagsClear;
  }

  public byte getHbAlgorithmUsage() {
    return hbAlgorithmUsage;
  }

  public void setHbAlgorithmUsage(byte _hbAlgorithmUsage) {
    hbAlgorithmUsage = _hbAlgorithmUsage;
  }

  public DiscoveryQueueElement getDiscoveryQueueElement() {
    return discoveryQueueElement;
  }

  public DiscoveryQueueElement getAndRemoveDiscoveryQueueElement() {
    // Returns the element and clears the field. After this call toString prints neither the
    // discovery element nor the next scheduled message until a new element is set.
    DiscoveryQueueElement rv = discoveryQueueElement;
    discoveryQueueElement = null;
    return rv;
  }

  public void setDiscoveryQueueElement(DiscoveryQueueElement _discoveryQueueElement) {
    discoveryQueueElement = _discoveryQueueElement;
  }

  public long getOfflineTime() {
    return offlineTime;
  }

  public void setOfflineTime(long _offlineTime) {
    // The dirty bit follows any change at all, but stats move only when the time crosses between
    // zero and non-zero. Example: 0 to 12345 moves one count from Pending.Online to
    // Pending.Offline, 12345 to 67890 moves nothing, and 12345 to 0 moves it back. Listeners with
    // null flags or nothing sendable are left alone, since UpToDate.Total does not split by online
    // state.
    if (offlineTime != _offlineTime) {
      final long prevOfflineTime = offlineTime;
      offlineTime = _offlineTime;
      dirtyBits |= OFFLINETIME_DIRTY; // difference of 1 msec is enough for a change

      if (isSetStats && null != changeFlags && !isSendableChangeFlagsClear()) {
        // move the pending stat between online and offline
        if ((0 == prevOfflineTime && 0 != offlineTime) || (0 != prevOfflineTime && 0 == offlineTime)) {
          if (0 == offlineTime) {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setOfflineTime", 889, 0,
                  "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                    + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Offline" + " and incrementing " + "DeviceSync.Pending.Online"
                    + " for " + toString(true));
              }
              // As elsewhere, the below-one check only logs and the decrement still runs. The
              // debug key moves from the offline set to the online set to match the counters.
              if ((1 > Stats.getStat("DeviceSync.Pending.Offline").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 897, 0,
                    "Decrementing a stat that is not at least one", new Exception(
                      "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOffline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 902, 0, "Removing "
                      + getDebugSetString(this) + " from setPendingOffline failed", new Exception(
                        "Set remove failed"));
                }
              }
              if (!setPendingOnline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 907, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOnline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Offline");
            Stats.inc("DeviceSync.Pending.Online");
            this.checkDeviceSyncPendingStats();
          }
          else {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {

              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "setOfflineTime", 919, 0,
                  "Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                    + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Online" + " and incrementing " + "DeviceSync.Pending.Offline"
                    + " for " + toString(true));
              }
              if ((1 > Stats.getStat("DeviceSync.Pending.Online").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 927, 0,
                    "Decrementing a stat that is not at least one", new Exception(
                      "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOnline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 932, 0, "Removing "
                      + getDebugSetString(this) + " from setPendingOnline failed", new Exception("Set remove failed"));
                }
              }
              if (!setPendingOffline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "setOfflineTime", 937, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOffline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Online");
            Stats.inc("DeviceSync.Pending.Offline");
            this.checkDeviceSyncPendingStats();
          }
        }
      }
    }
  }

  public boolean isConnected() {
    return bConnected;
  }

  public long getConnectionTime() {
    return connectionTime;
  }

  public void setConnected() {
    // Calling this while already connected keeps the original time, so getConnectionString shows
    // when the current session began.
    if (!bConnected) {
      connectionTime = Utilities.getSysTime();
      bConnected = true;
    }
  }

  public void setDisconnected() {
    // Stamps the time on every call, so while disconnected connectionTime holds the most recent
    // disconnect.
    connectionTime = Utilities.getSysTime();
    bConnected = false;
  }

  public long getLastMsgReceived() {
    return lastMsgReceived;
  }

  public void setLastMsgReceived(long _lastMsgReceived) {
    lastMsgReceived = _lastMsgReceived;
  }

  public long getLastMsgSent() {
    return lastMsgSent;
  }

  public void setLastMsgSent(long _lastMsgSent) {
    lastMsgSent = _lastMsgSent;
  }

  public long getLastSyncTime() {
    try {
      // Loads lazily, only when no time is cached and the account ID is known. The record's
      // timeSyncInGud is multiplied by 1000 before it is cached, giving the milliseconds that
      // toString passes to Date; a record value of 1 becomes 1000. A missing row or a stored 0
      // leaves lastSyncTime at 0, so the query runs again on the next call.
      if ((0 == lastSyncTime) && (0 != getAccountID())) {
        SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(getAccountID(),
          getDeviceName());
        if (null != r) {
          setLastSyncTime(r.timeSyncInGud * 1000L);
        }
      }
    }
    catch (PersistenceException e) {
      // A PersistenceException is logged and the cached value is still returned, which is 0 when
      // nothing was loaded.
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "getLastSyncTime", 1030, 0, e);
      }
    }
    return lastSyncTime;
  }

  public void setLastSyncTime(long _lastSyncTime) {
    lastSyncTime = _lastSyncTime;
  }

  public String getAppsToSync() {
    return appsToSync;
  }

  public String getAppsToSyncInHumanText(Locale locale) {
    // The delimiter is resolved once per call and reused for every join. A null or empty
    // appsToSync gives the default text, which has only the serviceability and security entries.
    String delimAppToApp = MsgResource.getDeviceMessage(MSG_KEY_DELIMITER_APP_TO_APP, locale);
    if ((null == appsToSync) || appsToSync.isEmpty()) { // defaults
      return MsgResource.getDeviceMessage("ESM_PUSH_APP_SERVICEABILITY", locale) + delimAppToApp
          + MsgResource.getDeviceMessage("ESM_PUSH_APP_SECURITY", locale);
    }
    else { // non-defaults
      // Entries are appended in a fixed order: folder (only when notification type bit 8 is set),
      // then mail '1', calendar '2', contact '4', journal '5' and task '3', each found by
      // searching appsToSync for its digit anywhere in the string. Example: appsToSync "21" with
      // type 2 gives mail, calendar, serviceability and security joined by the app-to-app
      // delimiter; the order of digits in the string does not matter.
      boolean firstFlagWritten = false;
      StringBuilder sb = new StringBuilder(100);
      if ((8 & notificationType) == 8) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_FOLDER", locale));
        firstFlagWritten = true;
      }
      if (appsToSync.indexOf('1') != -1) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_MAIL", locale));
        firstFlagWritten = true;
      }
      if (appsToSync.indexOf('2') != -1) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_CALENDAR", locale));
        firstFlagWritten = true;
      }
      if (appsToSync.indexOf('4') != -1) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_CONTACT", locale));
        firstFlagWritten = true;
      }
      if (appsToSync.indexOf('5') != -1) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_JOURNAL", locale));
        firstFlagWritten = true;
      }
      if (appsToSync.indexOf('3') != -1) {
        if (firstFlagWritten) {
          sb.append(delimAppToApp);
        }
        sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_TASK", locale));
        firstFlagWritten = true;
      }
      // firstFlagWritten is still false only when nothing matched, for example appsToSync "9" with
      // bit 8 clear; serviceability then starts the text with no leading delimiter.
      if (firstFlagWritten) {
        sb.append(delimAppToApp);
      }
      sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_SERVICEABILITY", locale));
      // serviceability was just written, so security always needs the delimiter
      sb.append(delimAppToApp);
      sb.append(MsgResource.getDeviceMessage("ESM_PUSH_APP_SECURITY", locale));
      return sb.toString();
    }
  }

  public void setAppsToSync(String _appsToSync) {
    if (!Utilities.equals(appsToSync, _appsToSync)) {
      // The old sendable state has to be read before appsToSync changes, since the filter depends
      // on it. With stats off or null flags it is forced to true, and updateDeviceSyncPendingStats
      // then does nothing.
      final boolean prevSendableChangeFlagsClear = (!isSetStats || (null == changeFlags)) ? true :
          isSendableChangeFlagsClear();
      appsToSync = _appsToSync;
      dirtyBits |= APPSTOSYNC_DIRTY;
      updateDeviceSyncPendingStats(prevSendableChangeFlagsClear, "setAppsToSync");
    }
  }

  /**
   * Gets all the app folders to be synced from the listener object.
   * @return app folders to be synced
   */
  public Map<Byte, List<String>> getAppFoldersAll() {
    return appFolders;
  }

  public void setAppFoldersAll(Map<Byte, List<String>> _appFolders) {
    // Follows the same before-and-after pattern as setAppsToSync, but the map is stored exactly as
    // given and no dirty bit is set for folders.
    final boolean prevSendableChangeFlagsClear = (!isSetStats || (null == changeFlags)) ? true :
      isSendableChangeFlagsClear();
    appFolders = _appFolders;
    updateDeviceSyncPendingStats(prevSendableChangeFlagsClear, "setAppFoldersAll");
  }

  public List<String> getAppFolders(Byte app) {
    // Returns null both when no folder map exists and when the app has no entry in it.
    if (null == appFolders) {
      return null;
    }
    return appFolders.get(app);
  }

  /**
   * Sets the list of folders for the specified app; a null list removes the app's folders.
   * @param app app to set folders for
   * @param _appFolders list of folders to set
   */
  public void setAppFolders(Byte app, List<String> _appFolders) {
    // The old sendable state is taken first because the folder lists feed the sendable filter.
    // Removing from a missing map returns early with no stats call, since nothing changed.
    // Otherwise a synchronized HashMap is created on demand, and the entry is put, or removed when
    // the list is null.
    final boolean prevSendableChangeFlagsClear = (!isSetStats || (null == changeFlags)) ? true :
      isSendableChangeFlagsClear();
    if (null == appFolders) {
      if (null == _appFolders) {
        return; // bailout
      } else {
        appFolders = Collections.synchronizedMap(new HashMap<Byte, List<String>>());
      }
    }
   
    if (null == _appFolders) {
      appFolders.remove(app);
    } else {
      appFolders.put(app, _appFolders);
    }
    updateDeviceSyncPendingStats(prevSendableChangeFlagsClear, "setAppFolders");
  }

  public byte getMsgEncoding() {
    return msgEncoding;
  }

  public void setMsgEncoding(byte _msgEncoding) {
    msgEncoding = _msgEncoding;
  }

  public Locale getUserLocale() {
    return userLocale;
  }

  public void setUserLocale(Locale _userLocale) {
    // A locale from device preferences takes priority: once one is set, calls passing a stored
    // Locale are ignored for the life of this object.
    if (isUserLocaleFromPrefs) {
      return;
    }
    this.userLocale = _userLocale;
  }
  
  public void setUserLocale(String prefLang) {
    // Null or empty text is ignored. If SyncLocale cannot turn the text into a Locale, both the
    // current locale and the preference flag stay as they were.
    if ((null == prefLang) || prefLang.isEmpty()) {
      return;
    }
    
    final Locale localeDevicePrefLang = SyncLocale.getLocaleFromString(prefLang);
    if (null != localeDevicePrefLang) {
      this.userLocale = localeDevicePrefLang;
      isUserLocaleFromPrefs = true;
    }
  }

  public String getVersionClient() {
    return versionClient;
  }

  public void setVersionClient(String _versionClient) {
    versionClient = _versionClient;
  }
  
  public String getVersionServer() {
    return versionServer;
  }

  public void setVersionServer(String _versionServer) {
    versionServer = _versionServer;
  }

  public PushSyncMetaData getSyncMetaData(String collectionId) {
    if (null == syncMetaData) {
      return null;
    }
    return syncMetaData.get(collectionId);
  }

  public void setSyncMetaData(String collectionId, PushSyncMetaData psmd) {
    // Created on first use, so getSyncMetaData returns null for every collection until some entry
    // has been stored.
    if (null == syncMetaData) {
      syncMetaData = Collections.synchronizedMap(new HashMap<String, PushSyncMetaData>());
    }
    syncMetaData.put(collectionId, psmd);
  }

  public String getUserDocID() {
    return userDocID;
  }

  public void setUserDocID(String docID) {
    userDocID = docID;
  }

  public String getDeviceDocID() {
    return deviceDocID;
  }

  public void setDeviceDocID(String docID) {
    deviceDocID = docID;
  }

  @Override
  public boolean equals(Object obj) {
    // Identity is the user ID plus the device name only; database IDs, flags and all other state
    // are ignored, so two objects for the same user and device compare equal.
    if (null == obj) {
      return false;
    }
    if (obj instanceof Listener) {
      Listener comp = (Listener) obj;
      return Objects.equals(getUserID(), comp.getUserID()) && Objects.equals(getDeviceName(), comp.getDeviceName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects produce equal sums. hashCode is called
    // on each field directly, so both must be non-null.
    return userID.hashCode() + deviceName.hashCode();
  }
  /**
   * Return a pretty-printed string summary of this listener.
   */
  @Override
  public String toString() {
    return toString(false);
  }
  
  
  /**
   * Return a pretty-printed string summary of this listener.
   * 
   * @param isOneLine true when the string should be printed in one line; false, otherwise
   */
  public String toString(boolean isOneLine) {
    // The capacity of 1600 is only a sizing hint. The clock is read once, so the "in N seconds"
    // figure uses a single reference point.
    StringBuilder sb = new StringBuilder(1600);
    final long currentTime = System.currentTimeMillis();
    
    sb.append("User ID = ");
    sb.append(userID);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Device ID = ");
    sb.append(deviceName);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Account ID (database ID) = ");
    sb.append(accountID);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Device ID (database ID) = ");
    sb.append(deviceID);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Protocol Version = ");
    sb.append(protocolVersion);
    addToStringValueEnd(sb, isOneLine);

    // Optional values print only when set: an empty client UUID, a null SMS address and an empty
    // manufacturer address are skipped, and the provider ID prints only alongside a manufacturer
    // address.
    if ((null != clientUUID) && !clientUUID.isEmpty()) {
      sb.append("Client UUID = ");
      sb.append(clientUUID);
      addToStringValueEnd(sb, isOneLine);
    }

    if (null != smsAddress) {
      sb.append("SMS Address = ");
      sb.append(smsAddress);
      addToStringValueEnd(sb, isOneLine);
    }

    sb.append("Notification Type = ");
    sb.append(getNotificationTypeString(notificationType));
    addToStringValueEnd(sb, isOneLine);

    if ((null != manufacturerAddress) && !(manufacturerAddress.isEmpty())) {
      sb.append("Manufacturer Address = ");
      sb.append(manufacturerAddress);
      addToStringValueEnd(sb, isOneLine);

      sb.append("Manufacturer Provider ID = ");
      sb.append(manufacturerProviderId);
      sb.append(" (");
      sb.append(AlertConstants.getProviderIdString(manufacturerProviderId));
      sb.append(')');
      addToStringValueEnd(sb, isOneLine);
    }

    sb.append("Seq Number = ");
    sb.append(seq);
    addToStringValueEnd(sb, isOneLine);
    
    if (0 < firstRuns) {
      sb.append("First Runs = ");
      sb.append(firstRuns);
      addToStringValueEnd(sb, isOneLine);
    }

    // The message encoding prints only when the notification type is exactly 4, not when 4 is one
    // of several bits.
    if (4 == notificationType) {
      sb.append("Message Encoding = ");
      sb.append(msgEncoding);
      addToStringValueEnd(sb, isOneLine);
    }

    sb.append("User Locale ");
    if (isUserLocaleFromPrefs) {
      sb.append("(From Preferences) = ");
    }
    else {
      sb.append("(Stored) = ");
    }
    sb.append(userLocale);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Applications to Synchronize = ");
    // Uses Locale.ENGLISH regardless of userLocale, so this summary reads the same for every user.
    sb.append(getAppsToSyncInHumanText(Locale.ENGLISH));
    addToStringValueEnd(sb, isOneLine);

    String appFoldersStr = getAppFoldersInHumanText(Locale.ENGLISH);
    if (null != appFoldersStr) {
      sb.append("Application Folders to Synchronize = ");
      sb.append(appFoldersStr);
      addToStringValueEnd(sb, isOneLine);
    }

    if (null != syncMetaData) {
      sb.append("Push Sync Meta Data = ");
      sb.append(syncMetaData);
      addToStringValueEnd(sb, isOneLine);
    }

    sb.append("Change Flags (All) = ");
    sb.append(changeFlags);
    addToStringValueEnd(sb, isOneLine);

    sb.append("Change Flags (Subscribed) = ");
    // getSendableChangeFlags may look up the device type through the user cache, so building this
    // string can reach the database.
    sb.append(getSendableChangeFlags((8 & notificationType) != 8));
    addToStringValueEnd(sb, isOneLine);

    sb.append("Connection = ");
    sb.append(getConnectionString());
    addToStringValueEnd(sb, isOneLine);

    if (lastMsgReceived > 0) {
      sb.append("Last Message Received = ");
      sb.append(new Date(lastMsgReceived));
      addToStringValueEnd(sb, isOneLine);
    }

    if (lastMsgSent > 0) {
      sb.append("Last Message Sent = ");
      sb.append(new Date(lastMsgSent));
      addToStringValueEnd(sb, isOneLine);
    }

    if (lastSyncTime > 0) {
      sb.append("Last Sync Time = ");
      sb.append(new Date(lastSyncTime));
      addToStringValueEnd(sb, isOneLine);
    }

    // The next-message estimate covers types exactly 2 or 4 and any type with bit 8 set. It needs
    // a discovery element with a positive interval in seconds and a known last message time.
    // Example: a last message at 1,000,000 ms with an interval of 300 gives 1,300,000; if now is
    // 1,250,000 the text reads "in 50 seconds", and an overdue time gives a negative count.
    if (((2 == notificationType) || (4 == notificationType) || (8 & notificationType) == 8)
        && (null != discoveryQueueElement)) {
      // anything else that has a HB queue, print the next message sent
      long interval = discoveryQueueElement.getCurrentInterval();
      if (interval > 0) {
        long lastMsg = Math.max(lastMsgReceived, lastMsgSent);
        if (lastMsg > 0) {
          // print the next scheduled to be sent
          sb.append("Next Message Scheduled to be Sent = ");
          long nextMsg = lastMsg + interval * 1000L;
          sb.append(new Date(nextMsg));
          sb.append(" (in ");
          sb.append((nextMsg - currentTime) / 1000L); // convert to seconds
          sb.append(" seconds)");
          addToStringValueEnd(sb, isOneLine);
        }
      }
    }

    if (bConnected) {
      sb.append("Heartbeat Algorithm = ");
      // Only the values 2 and 3 have names here; any other value prints as its number. The field
      // starts at 2.
      if (2 == hbAlgorithmUsage) {
        sb.append("Indefinite Detection");
      }
      else if (3 == hbAlgorithmUsage) {
        sb.append("ActiveSync");
      }
      else {
        sb.append(hbAlgorithmUsage);
      }
      addToStringValueEnd(sb, isOneLine);
    }

    if (0 < lastOptimalInterval) {
      sb.append("Last Optimal Heartbeat Interval (seconds) = ");
      sb.append(lastOptimalInterval);
      addToStringValueEnd(sb, isOneLine);
    }

    if (null != discoveryQueueElement) {
      sb.append("Discovery Queue Element = ");
      sb.append(discoveryQueueElement);
      addToStringValueEnd(sb, isOneLine);
    }

    if (0 < offlineTime) {
      sb.append("Offline Time = ");
      sb.append(new Date(offlineTime));
      addToStringValueEnd(sb, isOneLine);
    }

    if (null != versionClient) {
      sb.append("Client Version (Client) = ");
      sb.append(versionClient);
      addToStringValueEnd(sb, isOneLine);
    }
    
    if (null != versionServer) {
      sb.append("Client Version (Server) = ");
      sb.append(versionServer);
      addToStringValueEnd(sb, isOneLine);
    }

    if (null != headers) {
      sb.append("HTTP Response Headers = ");
      sb.append(headers);
      addToStringValueEnd(sb, isOneLine);
    }

    // Each value was followed by a separator, so the last one is cut off: two characters for "; "
    // in one-line mode, one character otherwise. The user ID line is always appended, so at least
    // one separator exists.
    if (isOneLine) {
      return sb.substring(0, sb.length() - 2); // remove the last added '; '
    } else {
      return sb.substring(0, sb.length() - 1); // remove the last added CR
    }
  }

  /**
   * Adds the separator to the end of the value during stringifying.
   * 
   * @param sb string builder used when stringifying
   * @param isOneLine true when the string should be printed in one line; false, otherwise
   */
  private void addToStringValueEnd(StringBuilder sb, boolean isOneLine) {
    if (isOneLine) {
      sb.append("; ");
    } else {
      sb.append(ISyncConstants.CRLF);
    }
  }
  /**
   * Return a string summary of the corresponding notification type passed in. This is used for the database display
   * command, as well as to print out friendly strings for logging and debugging.
   * @param _notificationType the type to return a string for
   * @return the string of the notification type; the number itself if no known type bit is set
   */
  public static String getNotificationTypeString(byte _notificationType) {
    // Zero gives "None". Otherwise each known bit adds its label in the order 1, 2, 4, 8, 0x10,
    // joined by '|'; for example 0x12 gives "TCP|Manufacturer". A value with none of these bits
    // falls back to its decimal text: 0x20 gives "32" and (byte) 0x80 gives "-128".
    if (0 == _notificationType) {
      return "None";
    }
    else {
      StringBuilder sb = new StringBuilder(64);
      if ((1 & _notificationType) == 1) {
        sb.append("SMS");
      }
      if ((2 & _notificationType) == 2) {
        if (0 < sb.length()) {
          sb.append('|');
        }
        sb.append("TCP");
      }
      if ((4 & _notificationType) == 4) {
        if (0 < sb.length()) {
          sb.append('|');
        }
        sb.append("HTTP");
      }
      if ((8 & _notificationType) == 8) {
        if (0 < sb.length()) {
          sb.append('|');
        }
        sb.append("ActiveSync");
      }
      if ((0x10 & _notificationType) == 0x10) {
        if (0 < sb.length()) {
          sb.append('|');
        }
        sb.append("Manufacturer");
      }
      if (0 < sb.length()) {
        return sb.toString();
      }
      else {
        return Byte.toString(_notificationType);
      }
    }
  }

  /**
   * Gets a change flags object group representing what the specified device type does not support.
   * 
   * @param devType device type; may be known, unrecognized, or unknown (null)
   * @return change flags object representing the flags the specified device does not support; will never be null
   */
  public static ChangeFlags getChangeFlagsNotSupported(DeviceType devType) {
    // A value of -1 in the returned flags marks an unsupported app. Null, unrecognized and
    // prime-sync device types get an empty object with nothing marked. Other types get journal and
    // task marked according to their capability checks.
    ChangeFlags cf = new ChangeFlags();
    if (null != devType && !devType.isUnrecognizedDevice() && !devType.isPrimeSyncDevice()) {
      if (!devType.isDeviceThatSupportsJournal()) { // journal not supported
        cf.journal = -1;
      }

      if (!devType.isDeviceThatSupportsTasks()) { // task not supported
        cf.task = -1;
      }
    }
    return cf;
  }

  /**
   * Increments the push device stats for this listener's notification type and the given device type.
   */
  public void incStatTypes(DeviceType deviceType) {
    // Counters are chosen from the current notificationType and manufacturerProviderId, so
    // decStatTypes undoes this only if called with the same field values and device type; if
    // either field changes in between, different counters move. TCP and HTTP count only while bit
    // 0x10 is clear. Example: type 0x06 increments both TCP and HTTP, while type 0x12 increments
    // only the manufacturer counter chosen by the provider ID.
    boolean notificationTypeFound = false;

    if ((1 & notificationType) == 1) {
      notificationTypeFound = true;
      Stats.inc("Push.Devices.SMS");
    }

    if (((2 & notificationType) == 2) && (0 == (0x10 & notificationType))) {
      notificationTypeFound = true;
      Stats.inc("Push.Devices.TCP");
    }

    if (((4 & notificationType) == 4) && (0 == (0x10 & notificationType))) {
      notificationTypeFound = true;
      Stats.inc("Push.Devices.HTTP");
    }

    if ((8 & notificationType) == 8) {
      notificationTypeFound = true;
      Stats.inc("Push.Devices.ActiveSync");
    }

    if ((0x10 & notificationType) == 0x10) {
      notificationTypeFound = true;
      // Paired IDs share one counter. An unlisted ID logs a warning and moves no manufacturer
      // counter, but the type still counts as found, so the unknown-type error below is not
      // logged.
      switch (manufacturerProviderId) {
      case 200: // fall through
      case 201:
        Stats.inc("Push.Devices.Manufacturer.APNS.Apple.ToDo.Production");
        break;
      case 210: // fall through
      case 211:
        Stats.inc("Push.Devices.Manufacturer.APNS.Apple.Verse.Citrix.Production");
        break;
      case 220: // fall through
      case 221:
        Stats.inc("Push.Devices.Manufacturer.APNS.Apple.Verse.IBM.Production");
        break;
      case 300:
        Stats.inc("Push.Devices.Manufacturer.APNS.MaaS360.Production");
        break;
      case 302:
        Stats.inc("Push.Devices.Manufacturer.APNS.MaaS360.Development");
        break;
      case 400:
        Stats.inc("Push.Devices.Manufacturer.MPNS.Microsoft.Production");
        break;
      case 402:
        Stats.inc("Push.Devices.Manufacturer.MPNS.Microsoft.Development");
        break;
      case 500:
        Stats.inc("Push.Devices.Manufacturer.MPNS.MaaS360.Production");
        break;
      case 502:
        Stats.inc("Push.Devices.Manufacturer.MPNS.MaaS360.Development");
        break;
      case 600:
        Stats.inc("Push.Devices.Manufacturer.APNS.ThirdParty.Production");
        break;
      case 602:
        Stats.inc("Push.Devices.Manufacturer.APNS.ThirdParty.Development");
        break;
      case 110:
        Stats.inc("Push.Devices.Manufacturer.FCM");
        break;
      default:
        if (XLog.isLoggable(XLog.WARNING)) {
          XLog.zIMPLwarning("com.pelrara.sync.push", "Listener", "incStatTypes", 1788, 0,
            "Unknown manufacturer provider ID: " + manufacturerProviderId);
        }
        break;
      }
    }

    // Logged when none of the handled bits is set, for example for type 0 or 0x20; the device-type
    // total below is still updated.
    if (!notificationTypeFound) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "incStatTypes", 1795, 0, "unknown notification type: "
            + notificationType);
      }
    }

    if (deviceType == null) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "incStatTypes", 1800, 0,
          "Device type not initialized.  Check the caller.", new Exception("Check the caller"));
      }
    } else {
      // The total counter's name ends with the device type's stat suffix. A null device type is
      // logged with a stack trace and skips only this counter.
      Stats.inc("Push.Devices.Total." + deviceType.getStatSuffix());
    }
  }

  /**
   * Decrements the push device stats for this listener's notification type and the given device type.
   */
  public void decStatTypes(DeviceType deviceType) {
    // Mirrors incStatTypes with every increment replaced by a decrement. The two switch tables
    // must stay identical so that the same listener state maps to the same counters.
    boolean notificationTypeFound = false;

    if ((1 & notificationType) == 1) {
      notificationTypeFound = true;
      Stats.dec("Push.Devices.SMS");
    }

    if (((2 & notificationType) == 2) && (0 == (0x10 & notificationType))) {
      notificationTypeFound = true;
      Stats.dec("Push.Devices.TCP");
    }

    if (((4 & notificationType) == 4) && (0 == (0x10 & notificationType))) {
      notificationTypeFound = true;
      Stats.dec("Push.Devices.HTTP");
    }

    if ((8 & notificationType) == 8) {
      notificationTypeFound = true;
      Stats.dec("Push.Devices.ActiveSync");
    }

    if ((0x10 & notificationType) == 0x10) {
      notificationTypeFound = true;
      switch (manufacturerProviderId) {
      case 200: // fall through
      case 201:
        Stats.dec("Push.Devices.Manufacturer.APNS.Apple.ToDo.Production");
        break;
      case 210: // fall through
      case 211:
        Stats.dec("Push.Devices.Manufacturer.APNS.Apple.Verse.Citrix.Production");
        break;
      case 220: // fall through
      case 221:
        Stats.dec("Push.Devices.Manufacturer.APNS.Apple.Verse.IBM.Production");
        break;
      case 300:
        Stats.dec("Push.Devices.Manufacturer.APNS.MaaS360.Production");
        break;
      case 302:
        Stats.dec("Push.Devices.Manufacturer.APNS.MaaS360.Development");
        break;
      case 400:
        Stats.dec("Push.Devices.Manufacturer.MPNS.Microsoft.Production");
        break;
      case 402:
        Stats.dec("Push.Devices.Manufacturer.MPNS.Microsoft.Development");
        break;
      case 500:
        Stats.dec("Push.Devices.Manufacturer.MPNS.MaaS360.Production");
        break;
      case 502:
        Stats.dec("Push.Devices.Manufacturer.MPNS.MaaS360.Development");
        break;
      case 600:
        Stats.dec("Push.Devices.Manufacturer.APNS.ThirdParty.Production");
        break;
      case 602:
        Stats.dec("Push.Devices.Manufacturer.APNS.ThirdParty.Development");
        break;
      case 110:
        Stats.dec("Push.Devices.Manufacturer.FCM");
        break;
      default:
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.push", "Listener", "decStatTypes", 1886, 0,
              "Unknown manufacturer provider ID: " + manufacturerProviderId);
          }
        break;
      }
    }

    if (!notificationTypeFound) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decStatTypes", 1893, 0, "unknown notification type: "
            + notificationType);
      }
    }

    if (deviceType == null) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decStatTypes", 1898, 0,
          "Device type not initialized.  Check the caller.", new Exception("Check the caller"));
      }
    } else {
      Stats.dec("Push.Devices.Total." + deviceType.getStatSuffix());
    }
  }

  /**
   * Gets the key used for a listener in the pending debug sets.
   * 
   * @param l listener
   * @return user ID and device name joined by an underscore
   */
  private String getDebugSetString(Listener l) {
    // The key depends on the user ID, so after updateUserName later adds and removes use the new
    // name.
    return l.getUserID() + "_" + l.getDeviceName();
  }

  /**
   * Removes this listener from the device sync pending or up-to-date stats.
   * 
   * @param caller name of the caller, for logging
   */
  public void decDeviceSyncPendingStats(String caller) {
    // Takes this listener out of whichever counter it is in, with no matching increment: pending
    // online or pending offline plus Pending.Total, or UpToDate.Total. Null flags skip all
    // counters, matching setChangeFlagsImpl, which first counts a listener when its flags leave
    // null.
    if (isSetStats) {
      if (null != changeFlags) {
        if (!isSendableChangeFlagsClear()) { // pending status
          // sub online and total, else sub offline and total
          if (0 == offlineTime) {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1932, 0,
                  caller + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Online" + " for " + toString(true));
              }
              if ((1 > Stats.getStat("DeviceSync.Pending.Online").getLongValue())
                  || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1940, 0, caller + ": "
                      + "Decrementing a stat that is not at least one", new Exception(
                        "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOnline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1945, 0, caller + ": "
                      + "Removing " + getDebugSetString(this) + " from setPendingOnline failed", new Exception(
                        "Set remove failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Online");
          }
          else {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1955, 0,
                  caller + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Offline" + " for " + toString(true));
              }
              if ((1 > Stats.getStat("DeviceSync.Pending.Offline").getLongValue())
                  || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1963, 0, caller + ": "
                      + "Decrementing a stat that is not at least one", new Exception(
                        "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOffline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1968, 0, "Removing "
                      + getDebugSetString(this) + " from setPendingOffline failed", new Exception("Set remove failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Offline");
          }
          // Pending.Total falls in both the online and offline cases, matching the paired
          // increments in setChangeFlagsImpl and updateDeviceSyncPendingStats.
          Stats.dec("DeviceSync.Pending.Total");
        }
        else { // sendableChangeFlagsClear==true
          if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1980, 0, "Currently, U2D="
                  + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue() + ", PT="
                  + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                  + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                  + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                  + "DeviceSync.UpToDate.Total" + " for " + toString(true));
            }
            if (1 > Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "decDeviceSyncPendingStats", 1987, 0, caller + ": "
                    + "Decrementing a stat that is not at least one", new Exception(
                      "stat trying to be decremented below zero"));
              }
            }
          }
          Stats.dec("DeviceSync.UpToDate.Total");
        }

        this.checkDeviceSyncPendingStats();
      }
    }
  }

  /**
   * Checks Totals vs parts:<br>
   * 1) Is TotalPending == OnlinePending + OfflinePending?<br>
   * 2) Does OnlinePending == setPendingOnline.size()<br>
   * 3) Does OfflinePending == setPendingOffline.size()<br>
   * 4) Does ListenerStore have the listeners in setPending(On/Off)line?
   */
  @SuppressWarnings("boxing")
  public void checkDeviceSyncPendingStats() {
    // Every check below is a diagnostic that only logs. They run only with the debug configuration
    // flag on, which is also when the debug sets are kept up to date.
    if (!Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
      return;
    }
    final int maxErrorCount = 1000;
    // checking
    long pendingTotal = Stats.getStat("DeviceSync.Pending.Total").getLongValue();
    long pendingOnline = Stats.getStat("DeviceSync.Pending.Online").getLongValue();
    long pendingOffline = Stats.getStat("DeviceSync.Pending.Offline").getLongValue();

    // tot != on+off
    if (((pendingOnline + pendingOffline) != pendingTotal) && (maxErrorCount > statErrorCountDS)) {
      statErrorCountDS++;
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2020, 0, "PendingOnline("
            + pendingOnline + ") + PendingOffline(" + pendingOffline + ") != PendingTotal(" + pendingTotal + ")",
          new Exception("Stat error for devicesync pending parts not matching the pending total"));
      }
    }

    // on != size()
    if (maxErrorCount > statErrorCountPendingOnline) {
      // The set size is compared with the counter read above. Each mismatch raises this check's
      // error count, and after 1000 mismatches the comparison stops running.
      synchronized (setPendingOnline) {
        if (pendingOnline != setPendingOnline.size()) {
          statErrorCountPendingOnline++;
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2050, 0,
              "PendingOnline stat(" + pendingOnline + ") != set(" + setPendingOnline.size() + ")", new Exception(
                "Stat not matching set for pending online"));
          }
        }
      }
    }

    // off != size()
    if (maxErrorCount > statErrorCountPendingOffline) {
      synchronized (setPendingOffline) {
        if (pendingOffline != setPendingOffline.size()) {
          statErrorCountPendingOffline++;
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2063, 0,
              "PendingOffline stat(" + pendingOffline + ") != set(" + setPendingOffline.size() + ")", new Exception(
                "Stat not matching set for pending offline"));
          }
        }
      }
    }

    // at most once a minute, compare the pending sets with the listeners in the store
    if ((1000 * 60) < (System.currentTimeMillis() - timeErrorCountListener)
        && ListenerStore.getInstance().isRunning()) {
      // Runs at most once per 60,000 ms, and only while the ListenerStore is running. Copies of
      // both debug sets are taken under their locks, then each stored listener with something
      // sendable is matched against the copies by key. Keys left in the copies are in Stats but
      // missing from the store; keys collected in listenerSetOnline and listenerSetOffline are in
      // the store but not counted.
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2072, 0,
          "Checking stats vs. listeners");
      }
      // The timestamp is set before the scan starts, so a slow scan cannot trigger another one
      // within the next minute.
      timeErrorCountListener = System.currentTimeMillis();
      Set<String> _setPendingOnline = new HashSet<String>();
      synchronized (setPendingOnline) {
        _setPendingOnline.addAll(setPendingOnline);
      }
      Set<String> _setPendingOffline = new HashSet<String>();
      synchronized (setPendingOffline) {
        _setPendingOffline.addAll(setPendingOffline);
      }
      Set<Listener> listenerSet = ListenerStore.getInstance().getTreeSetRecords();
      Set<String> listenerSetOnline = new HashSet<String>();
      Set<String> listenerSetOffline = new HashSet<String>();
      for (Listener l : listenerSet) {
        // Listeners with nothing sendable belong in UpToDate.Total, which has no debug set, so
        // they are skipped.
        if (l.isSendableChangeFlagsClear()) {
          continue;
        }
        String key = getDebugSetString(l);
        // Online or offline is decided by the listener's current offlineTime, the same rule the
        // counters use.
        if (0 == l.getOfflineTime()) { // current online
          if (!_setPendingOnline.remove(key)) {
            listenerSetOnline.add(key);
          }
        }
        else {
          if (!_setPendingOffline.remove(key)) {
            listenerSetOffline.add(key);
          }
        }
      }
      if (!_setPendingOnline.isEmpty() || !_setPendingOffline.isEmpty() || !listenerSetOnline.isEmpty()
          || !listenerSetOffline.isEmpty()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2118, 0,
            new Exception("Stat error for stat not matching listeners"));
        }
      }

      if (!_setPendingOnline.isEmpty()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2123, 0, "Stats has "
              + _setPendingOnline.size() + " online listeners that ListenerStore (" + listenerSetOnline.size()
              + ") does not: " + _setPendingOnline);
        }
      }
      if (!_setPendingOffline.isEmpty()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2128, 0, "Stats has "
              + _setPendingOffline.size() + " offline listeners that ListenerStore (" + listenerSetOffline.size()
              + ") does not: " + _setPendingOffline);
        }
      }
      if (!listenerSetOnline.isEmpty()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2133, 0, "ListenerStore has "
              + listenerSetOnline.size() + " online listeners that Stats (" + _setPendingOnline.size()
              + ") does not: " + listenerSetOnline);
        }
      }
      if (!listenerSetOffline.isEmpty()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "checkDeviceSyncPendingStats", 2138, 0, "ListenerStore has "
              + listenerSetOffline.size() + " offline listeners that Stats (" + _setPendingOffline.size()
              + ") does not: " + listenerSetOffline);
        }
      }
    }
  }

  /**
   * Updates the pending stats if the sendable change flags went from clear to not clear or back
   */
  public void updateDeviceSyncPendingStats(boolean prevSendableChangeFlagsClear, String caller) {
    // Called by setters that change the sendable filter, with the old state captured before the
    // change. Unlike setChangeFlagsImpl, it never counts a new listener: null flags are ignored.
    // Example: setAppsToSync adds mail while mail flags exist and offlineTime is 0; the old state
    // was clear and the new one is not, so UpToDate.Total falls by one while Pending.Online and
    // Pending.Total each rise by one.
    if (isSetStats) {
      if (null != changeFlags) {
        final boolean currentSendableChangeFlagsClear = isSendableChangeFlagsClear();
        if (prevSendableChangeFlagsClear && !currentSendableChangeFlagsClear) { // was clear, now not
          if (0 == offlineTime) {
            // post Online, Total++
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2166, 0, caller
                    + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.UpToDate.Total" + " and incrementing " + "DeviceSync.Pending.Online"
                    + " for " + toString(true));
              }
              if (!setPendingOnline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2175, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOnline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.inc("DeviceSync.Pending.Online");
          }
          else {
            // post Offline, Total++
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2185, 0, caller
                    + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.UpToDate.Total" + " and incrementing " + "DeviceSync.Pending.Offline"
                    + " for " + toString(true));
              }
              if (!setPendingOffline.add(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2194, 0, "Adding "
                      + getDebugSetString(this) + " to setPendingOffline failed", new Exception("Set add failed"));
                }
              }
            }
            Stats.inc("DeviceSync.Pending.Offline");
          }
          Stats.inc("DeviceSync.Pending.Total");
          // This below-one check runs whether or not the debug flag is on, but it still only logs
          // before the decrement.
          if (1 > Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()) {
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2203, 0, caller + ": "
                  + "Decrementing a stat that is not at least one", new Exception(
                    "stat trying to be decremented below zero"));
            }
          }
          Stats.dec("DeviceSync.UpToDate.Total");
          this.checkDeviceSyncPendingStats();
        }
        else if (!prevSendableChangeFlagsClear && currentSendableChangeFlagsClear) { // was not clear, now clear
          // pre Online? UpToDate++, Total--, Online-- | pre Offline? UpToDate++, Total--, Offline-- | else nothing
          if (0 == offlineTime) {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2215, 0, caller
                    + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Online" + " and incrementing " + "DeviceSync.UpToDate.Total"
                    + " for " + toString(true));
              }
              if ((1 > Stats.getStat("DeviceSync.Pending.Online").getLongValue())
                  || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2225, 0, caller + ": "
                      + "Decrementing a stat that is not at least one", new Exception(
                        "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOnline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2230, 0, caller + ": "
                      + "Removing " + getDebugSetString(this) + " from setPendingOnline failed", new Exception(
                        "Set remove failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Online");
          }
          else {
            if (Configuration.NTS_DEBUG_STATS_DEVICESYNC_PENDING_AND_UPTODATE.getBoolean()) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2240, 0, caller
                    + ": Currently, U2D=" + Stats.getStat("DeviceSync.UpToDate.Total").getLongValue()
                    + ", PT=" + Stats.getStat("DeviceSync.Pending.Total").getLongValue() + ", POn="
                    + Stats.getStat("DeviceSync.Pending.Online").getLongValue() + ", POff="
                    + Stats.getStat("DeviceSync.Pending.Offline").getLongValue() + ".  Decrementing "
                    + "DeviceSync.Pending.Offline" + " and incrementing " + "DeviceSync.UpToDate.Total"
                    + " for " + toString(true));
              }
              if ((1 > Stats.getStat("DeviceSync.Pending.Offline").getLongValue())
                  || (1 > Stats.getStat("DeviceSync.Pending.Total").getLongValue())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2250, 0, caller + ": "
                      + "Decrementing a stat that is not at least one", new Exception(
                        "stat trying to be decremented below zero"));
                }
              }
              if (!setPendingOffline.remove(getDebugSetString(this))) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "updateDeviceSyncPendingStats", 2255, 0, "Removing "
                      + getDebugSetString(this) + " from setPendingOffline failed", new Exception("Set remove failed"));
                }
              }
            }
            Stats.dec("DeviceSync.Pending.Offline");
          }
          Stats.dec("DeviceSync.Pending.Total");
          Stats.inc("DeviceSync.UpToDate.Total");
          this.checkDeviceSyncPendingStats();
        }
      }
    }
  }

  public void setSeq(long seq) {
    this.seq = seq;
  }

  public long getSeq() {
    return this.seq;
  }

  public void incSeq() {
    ++this.seq;
  }

  public int getFirstRuns() {
    return firstRuns;
  }

  public void decFirstRuns() {
    --firstRuns;
  }

  public void setFirstRuns(int fRuns) {
    firstRuns = fRuns;
  }

  public void setDefaultFirstRuns() {
    // Each call reads the starting count again from the NTS_BANNED_DOC_SYNCS configuration value.
    setFirstRuns(Configuration.NTS_BANNED_DOC_SYNCS.getInt());
  }

  public String getConnectionString() {
    StringBuilder sb = new StringBuilder(256);
    // Three cases: connected prints when the current connection began; disconnected with a
    // positive time prints the last state change; a time of 0 or less gives the fixed text for
    // never connected.
    if (bConnected) {
      sb.append("Connected (");
      sb.append(new Date(connectionTime));
      sb.append(')');
    }
    else if (connectionTime > 0) {
      sb.append("Disconnected (");
      sb.append(new Date(connectionTime));
      sb.append(')');
    }
    else {
      sb.append("Disconnected (not connected since Traveler server task was last started, if ever)");
    }
    return sb.toString();
  }

  public String getAppFoldersInHumanText(Locale locale) {
    StringBuilder sb = new StringBuilder();
    boolean firstAppWritten = false;

    // Only the mail (1), calendar (2) and contact (4) folder lists are rendered, in that order.
    // firstAppWritten is ORed, so once one app has written its folders, every later app gets a
    // leading delimiter. When none has folders the result is null rather than an empty string,
    // which toString uses to skip the line.
    firstAppWritten |= appendAppFoldersText(locale, sb,
        MsgResource.getDeviceMessage("ESM_PUSH_APP_MAIL", locale), getAppFolders((byte) 1),
        firstAppWritten);
    firstAppWritten |= appendAppFoldersText(locale, sb,
        MsgResource.getDeviceMessage("ESM_PUSH_APP_CALENDAR", locale),
        getAppFolders((byte) 2), firstAppWritten);
    firstAppWritten |= appendAppFoldersText(locale, sb,
        MsgResource.getDeviceMessage("ESM_PUSH_APP_CONTACT", locale), getAppFolders((byte) 4),
        firstAppWritten);
    if (0 < sb.length()) {
      return sb.toString();
    }
    else {
      return null;
    }
  }

  private boolean appendAppFoldersText(Locale locale, StringBuilder sb, String appString,
      List<String> listFolders, boolean bFirstAppWritten) {
    // A null or empty folder list writes nothing and returns false. Otherwise the text is the app
    // name, the app-to-folder delimiter, then the folders joined by the folder delimiter; for
    // example, mail with folders A and B gives mail, delimiter, A, delimiter, B.
    if ((null != listFolders) && !listFolders.isEmpty()) {
      if (bFirstAppWritten) {
        sb.append(MsgResource.getDeviceMessage(MSG_KEY_DELIMITER_APP_TO_APP, locale));
      }
      sb.append(appString);
      sb.append(MsgResource.getDeviceMessage(MSG_KEY_DELIMITER_APP_TO_FOLDER, locale));

      boolean firstFolderWritten = false;
      String delimFolderToFolder = MsgResource.getDeviceMessage(MSG_KEY_DELIMITER_FOLDER_TO_FOLDER, locale);
      for (Iterator<String> iter = listFolders.iterator(); iter.hasNext();) {
        if (firstFolderWritten) {
          sb.append(delimFolderToFolder);
        }
        else {
          firstFolderWritten = true;
        }
        sb.append(iter.next());
      }
      return true;
    }

    return false;
  }

  private void loadAccountAndDeviceIds() {
    // Looks up the account by userID and creates a default lazy account when none exists. If
    // creation throws, the exception is logged and accountID keeps its earlier value, 0 for a new
    // object.
    AccountInfo ai = AdminDB.validateAccountByName(userID);

    if (ai == null) { // create this account
      try {

        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.push", "Listener", "loadAccountAndDeviceIds", 2439, 0, "Creating new account");
        }
        setAccountID(CreateDefaultUser.createDefaultLazyAccount(userID));
      }
      catch (DBConnectionsAllUsedException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.push", "Listener", "loadAccountAndDeviceIds", 2444, 0, e);
        }
      }
      catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.push", "Listener", "loadAccountAndDeviceIds", 2448, 0, e);
        }
      }
    }
    else {
      setAccountID(ai.accountId);
    }

    // The device lookup runs even after a failed account creation, using whatever account ID is
    // set at this point, and the device ID is taken from the result's deviceId.
    AdminDB.ValidateDeviceInformation dID = AdminDB.validateDevice(deviceName, new TSSAccountID(getAccountID()));
    setDeviceID(dID.deviceId.getValue());
  }

  /**
   * fill in any needed fields from the specified ListenerResultSet.
   * @param rr the result row containing the fields to set into the listener if they're not dirty.
   */
  public void mergeWithResultRow(ListenerResultSet rr) {

    // Each block copies one column only when its dirty bit is clear, so unsaved in-memory changes
    // are never overwritten by the row. Setters set the bit only on a real difference, so testing
    // it right afterwards shows whether the row changed anything, and only then is the FINEST line
    // written. A value taken from the row this way is marked dirty again.
    if ((dirtyBits & SMSADDRESS_DIRTY) == 0) {
      setSmsAddress(rr.smsAddress);
      if (((dirtyBits & SMSADDRESS_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2474, 0,
          "From the Listener in the DB, changed smsAddress to " + rr.smsAddress + ".");
      }
    }

    // A zero notification type in the row is ignored, so an unset column never erases a known
    // type. The one-argument setter is used, so a changed type is also sent to the admin update
    // singleton.
    if (((dirtyBits & NOTIFICATIONTYPE_DIRTY) == 0) && (0 != rr.notificationType)) {
      setNotificationType((byte) rr.notificationType);
      if (((dirtyBits & NOTIFICATIONTYPE_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2482, 0,
          "From the Listener in the DB, changed notificationType to " + rr.notificationType + " ("
              + getNotificationTypeString((byte) rr.notificationType) + ").");
      }
    }

    if ((dirtyBits & LASTOPTIMALINTERVAL_DIRTY) == 0) {
      setLastOptimalInterval(rr.lastOptimalInterval);
      if (((dirtyBits & LASTOPTIMALINTERVAL_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2491, 0,
          "From the Listener in the DB, changed lastOptimalInterval to " + rr.lastOptimalInterval + ".");
      }
    }

    if ((dirtyBits & APPSTOSYNC_DIRTY) == 0) {
      setAppsToSync(rr.appsToSync);
      if (((dirtyBits & APPSTOSYNC_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2499, 0,
          "From the Listener in the DB, changed appsToSync to " + rr.appsToSync + ".");
      }
    }

    if ((dirtyBits & MANUFACTURERADDR_DIRTY) == 0) {
      setManufacturerAddress(rr.manufacturerAddress);
      if (((dirtyBits & MANUFACTURERADDR_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2507, 0,
          "From the Listener in the DB, changed manufacturerAddress to " + rr.manufacturerAddress + ".");
      }
    }

    if ((dirtyBits & MANUFACTURERPROVIDERID_DIRTY) == 0) {
      setManufacturerProviderId(rr.manufacturerProviderId);
      if (((dirtyBits & MANUFACTURERPROVIDERID_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2515, 0,
          "From the Listener in the DB, changed manufacturerProviderId to " + rr.manufacturerProviderId + ".");
      }
    }

    if ((dirtyBits & OFFLINETIME_DIRTY) == 0) {
      // When the row's value crosses between zero and non-zero, setOfflineTime also moves this
      // listener between the pending online and offline counters.
      setOfflineTime(rr.offlineTime);
      if (((dirtyBits & OFFLINETIME_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2524, 0,
          "From the Listener in the DB, changed offlineTime to " + rr.offlineTime + ".");
      }
    }

    // Change flags are merged rather than replaced: the row's flags are added to the in-memory
    // ones, and any stats transition goes through setChangeFlags.
    if ((dirtyBits & CHANGEFLAGS_DIRTY) == 0) {
      mergeChangeFlags(rr);
    }

    if ((dirtyBits & CLIENTUUID_DIRTY) == 0) {
      setClientUUID(rr.clientUUID);
      if (((dirtyBits & CLIENTUUID_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2538, 0,
          "From the Listener in the DB, changed client UUID to " + rr.clientUUID + ".");
      }
    }

    if ((dirtyBits & PROTOCOLVERSION_DIRTY) == 0) {
      setProtocolVersion(rr.protocolVersion);
      if (((dirtyBits & PROTOCOLVERSION_DIRTY) != 0) && XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2546, 0,
          "From the Listener in the DB, changed protocol version to " + rr.protocolVersion + ".");
      }
    }

    // The sequence number has no dirty bit, so it is taken from the row whenever the two differ.
    if (seq != rr.seq) {
      setSeq(rr.seq);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.push", "Listener", "mergeWithResultRow", 2553, 0,
          "From the Listener in the DB, changed seq to " + rr.seq + ".");
      }
    }

  }

  private boolean mergeChangeFlags(ListenerResultSet rr) {
    // The row stores the flags as bytes, decoded by ChangeFlags.fromByteArray. Adding them to a
    // copy means the live flags change only through setChangeFlags, which handles the dirty bit
    // and stats under the lock. When the row's flags are clear, add is skipped, setChangeFlags
    // still receives the unchanged copy, and the method returns true.
    ChangeFlags dbcf = ChangeFlags.fromByteArray(rr.changeFlags);
    ChangeFlags newcf = getChangeFlags(); // getChangeFlags returns copy

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.push", "Listener", "mergeChangeFlags", 2569, 0, "DB flags=" + dbcf,
        "Existing flags=" + newcf);
    }

    if (dbcf.isClear() || newcf.add(dbcf)) {
      setChangeFlags(newcf, "Merged change flags b/c of seq num change");
      
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.push", "Listener", "mergeChangeFlags", 2573, 0, "DB flags=" + dbcf, "Merged flags="
            + newcf, "Merged change flags b/c of seq num change");
      }
      return true;
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.push", "Listener", "mergeChangeFlags", 2577, 0, "DB flags=" + dbcf, "Existing flags="
          + newcf, "Nothing merged");
    }
    return false;
  }

  public boolean isSmsListener() {
    return ((1 & getNotificationType()) == 1)
        || ((4 & getNotificationType()) == 4)
        && (null != getSmsAddress()) && !getSmsAddress().isEmpty();
  }

  public boolean isManufacturerListener() {
    return (null != getManufacturerAddress()) && !getManufacturerAddress().isEmpty();
  }

  public String getManufacturerAddress() {
    return manufacturerAddress;
  }

  public void setManufacturerAddress(String _manufacturerAddress) {
    if (!Utilities.equals(manufacturerAddress, _manufacturerAddress)) {
      manufacturerAddress = _manufacturerAddress;
      dirtyBits |= MANUFACTURERADDR_DIRTY;
    }
  }

  public short getManufacturerProviderId() {
    return manufacturerProviderId;
  }

  public void setManufacturerProviderId(short _manufacturerProviderId) {
    // A different ID sets MANUFACTURERPROVIDERID_DIRTY and also changes which counter incStatTypes
    // and decStatTypes move.
    if (_manufacturerProviderId != manufacturerProviderId) {
      manufacturerProviderId = _manufacturerProviderId;
      dirtyBits |= MANUFACTURERPROVIDERID_DIRTY;
    }
  }

  public String getClientUUID() {
    return clientUUID;
  }

  public void setClientUUID(String _clientUUID) {
    if (!Utilities.equals(clientUUID, _clientUUID)) {
      clientUUID = _clientUUID;
      dirtyBits |= CLIENTUUID_DIRTY;
    }
  }

  public short getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(short _protocolVersion) {
    // Compares the two short values through their boxed forms; only a different number sets
    // PROTOCOLVERSION_DIRTY.
    if (!Utilities.equals(Short.valueOf(protocolVersion), Short.valueOf(_protocolVersion))) {
      protocolVersion = _protocolVersion;
      dirtyBits |= PROTOCOLVERSION_DIRTY;
    }
  }

  @Override
  public void updateUserName(String oldUserName, String newUserName) {
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.push", "Listener", "updateUserName", 2672, 0, "CurrentUserName=" + getUserID(),
        "OldUserName=" + oldUserName, "NewUserName=" + newUserName);
    }
    // Only userID changes. From here on equals, hashCode and the debug-set key all use the new
    // name.
    setUserID(newUserName);
  }


  public DeviceType getDeviceTypeFromUserCacheManager() {
    DeviceType devType = null;
    try {
      // The lookup uses this listener's userID, accountID and deviceName. A PersistenceException
      // is logged at INFO and handled like a missing type, so callers get
      // UserCacheManager.UNRECOGNIZED_DEVICE_TYPE in place of null.
      devType = UserCacheManager.getInstance().getDeviceTypeCached(this.userID, this.accountID, this.deviceName);
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.push", "Listener", "getDeviceTypeFromUserCacheManager", 2688, 0,
            "Unable to get the DeviceType from the DB", e);
      }
    }
    
    if (null == devType) {
      return UserCacheManager.UNRECOGNIZED_DEVICE_TYPE;
    } else {
      return devType;
    }
  }
}
