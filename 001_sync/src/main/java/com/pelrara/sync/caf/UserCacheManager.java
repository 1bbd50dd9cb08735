/*
 * Keeps one process-wide, per-user cache of account IDs, device names, types and IDs, preferences,
 * ACLs, mail-replica placement and sync bookkeeping, and fills misses from database queries and
 * native lookups. Each login name maps to one CacheRecord in the cache map, and a second map leads
 * from account ID back to login name; code synchronizes on the cache map whenever it touches
 * either map. Most getters first check the NTS_USERCACHE_ENABLED setting and read the record. On a
 * miss they resolve the account through getAccountIdCached, run the query outside the lock, then
 * re-read the record under the lock so that a value another thread cached in the meantime wins.
 * AccountIdCached gives callers a snapshot of account ID, replica ID and flag bits, and its
 * setters write flag changes back to the database and into the record. A WallClock alarm evicts
 * records older than the configured lifetime, and changes to the access allow or deny settings
 * flush the whole cache.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.auth.DominoPreferenceAccessor;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteUserQueryCaller;
import com.pelrara.sync.db.queries.LegacySelectLoginAccount;
import com.pelrara.sync.db.queries.SelectAccountById;
import com.pelrara.sync.db.queries.SelectDeviceTypeByDeviceName;
import com.pelrara.sync.db.queries.SelectFolderSyncing;
import com.pelrara.sync.db.queries.SelectIdByDeviceName;
import com.pelrara.sync.db.queries.SelectLoginAccount;
import com.pelrara.sync.db.queries.SelectNameByDeviceId;
import com.pelrara.sync.db.queries.SelectSyncProtocolVersionByDeviceName;
import com.pelrara.sync.db.queries.UpdateAccountFlags;
import com.pelrara.sync.db.queries.UpdateAccountHash;
import com.pelrara.sync.db.queries.UpdateAccountReplicaId;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationListener;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Murmur2;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Singleton cache of per-user data. As an Alarmable it gets periodic expiry callbacks, and as a
 * ConfigurationListener it empties itself when the access allow or deny settings change. Both
 * hooks are registered only if the cache was enabled when the instance was built.
 */
public class UserCacheManager implements WallClock.Alarmable,
		ConfigurationListener {

	/**
	 * Sentinel for "no account". CacheRecord.accountId starts at the same value, so a fresh record
	 * reads as unresolved until a lookup succeeds.
	 */
	public static final long INVALID_ACCOUNT_ID = -1;

	/**
	 * Returned by getDeviceIdCached whenever no device ID can be found. Its value differs from
	 * INVALID_ACCOUNT_ID, so the two sentinels cannot be mistaken for each other.
	 */
	public static final long INVALID_DEVICE_ID = -2;

	/**
	 * Also marks an unfilled mailReplicaInfo slot. getMailReplicaInfoCached never stores this
	 * value, so a failed lookup is retried on the next call.
	 */
	public static final int MAIL_REPLICA_NOT_SET = -1;

	public static final int MAIL_REPLICA_NO_LOCAL_REPLICA = 0;

	public static final int MAIL_REPLICA_LOCAL_REPLICA_IS_PRIMARY = 1;

	public static final int MAIL_REPLICA_LOCAL_REPLICA_IS_SECONDARY = 2;

	/**
	 * Returned by getDeviceTypeCached in place of null whenever the type cannot be resolved.
	 * Callers can therefore always call methods on the result.
	 */
	public static final DeviceType UNRECOGNIZED_DEVICE_TYPE = new DeviceType(0);

	/**
	 * Holds all cached data for one login name. Scalar fields are mostly read and written while
	 * the cache monitor is held. The maps are synchronized wrappers because some paths use them
	 * without that monitor, such as setReaperValueForDataReap, getCachedFolderSyncing and
	 * setCachedSoftDeleteTime.
	 */
	class CacheRecord {
		final String userName;

		/**
		 * Null means the preferences are not cached. getPreferences never stores what it loads, so
		 * only setPreferences fills this, and clearSyncData resets it.
		 */
		NTSPreferences devPrefs = null;

		/**
		 * Set only through setDBInfo. setReplicaId also pushes a new replica ID into this object
		 * when it is present.
		 */
		DominoDBInfo dbInfo = null;

		/**
		 * Zero is the "not disabled" value described on getDBUsableTime. toString prints it as
		 * "Never" rather than as a date in 1970.
		 */
		long dbUsableTime = 0;

		/**
		 * ACL cached by setDbAcl. Only clear, expiry or a configuration flush drops it;
		 * clearSyncData leaves it in place.
		 */
		ACLMgr userAcl = null;

		/**
		 * Together with deviceNameCache this forms a two-way map. Each database fill in
		 * getDeviceIdCached or getDeviceNameCached writes both directions, so a hit in one
		 * direction is also available in the other.
		 */
		final Map<String, Long> deviceIdCache = Collections
				.synchronizedMap(new HashMap<String, Long>());

		final Map<Long, String> deviceNameCache = Collections
				.synchronizedMap(new HashMap<Long, String>());

		/**
		 * Entries whose type reports isUnrecognizedDevice are treated as misses by
		 * getDeviceTypeCached. A stale unrecognized entry from updateDeviceTypeCached therefore
		 * triggers a fresh query instead of being returned.
		 */
		final Map<String, DeviceType> deviceTypeCache = Collections
				.synchronizedMap(new HashMap<String, DeviceType>());

		/**
		 * Keyed by the numeric value of a DeviceID, as read and written by getDevInfRecord and
		 * cacheDevInfRecord. clearSyncData empties it.
		 */
		final Map<Long, ValuePair> devInfCache = Collections
				.synchronizedMap(new HashMap<Long, ValuePair>());

		/**
		 * Every device, protocol and replica lookup in this class refuses to use the record while
		 * this equals INVALID_ACCOUNT_ID. Only getAccountIdCached assigns it.
		 */
		long accountId = -1;

		/**
		 * Never null after construction. getAccountIdCached and setReplicaId both replace null
		 * with INVALID_REPLICA_ID before storing.
		 */
		String replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;

		/**
		 * One of the MAIL_REPLICA_* values. It stays MAIL_REPLICA_NOT_SET until
		 * getMailReplicaInfoCached gets a successful result.
		 */
		int mailReplicaInfo = MAIL_REPLICA_NOT_SET;

		// the record's birth time
		long birth = System.currentTimeMillis();

		/**
		 * Copy of the account's flag bits as last read from or written to the database.
		 * AccountIdCached.updateFlags updates it only after a database write succeeds.
		 */
		long flags = 0;

		/**
		 * Device name to version string. Empty strings are treated as misses on read, and the
		 * database fill never stores them.
		 */
		final Map<String, String> syncProtocolVersionCache = Collections
				.synchronizedMap(new HashMap<String, String>());

		/**
		 * Whole folder-to-filter map, replaced as a unit by cacheOldFilters and reset to null by
		 * clearSyncData.
		 */
		Map<String, String> deviceFilters = null;

		/**
		 * Keys are built in getCachedFolderSyncing as the device ID, folder LGUID and role joined
		 * with '-'. Both clearCachedFolderSyncing and clearSyncData empty it.
		 */
		final Map<String, Boolean> folderSyncing = Collections
				.synchronizedMap(new HashMap<String, Boolean>());

		/**
		 * Keys are the device ID and field ID joined with ':', as built in getCachedSoftDeleteTime
		 * and setCachedSoftDeleteTime.
		 */
		final Map<String, Long> softDeleteTimes = Collections
				.synchronizedMap(new HashMap<String, Long>());

		/**
		 * Cached reaper values keyed by the int type passed to getReaperValueForDataReap and
		 * setReaperValueForDataReap.
		 */
		final Map<Integer, Long> reaperValuesForDataReap = Collections
				.synchronizedMap(new HashMap<Integer, Long>());

		/**
		 * The name is kept as given, even null or empty. getRecord builds such records but does
		 * not store them in the cache.
		 */
		CacheRecord(String userId) {
			this.userName = userId;
		}

		/**
		 * Expiry counts from creation, not last use, so reading a record never extends its life.
		 * For example, with birth 1,000 and duration 60,000 the record is expired only once the
		 * clock passes 61,000.
		 */
		public boolean isExpired(long duration) {
			return birth + duration < System.currentTimeMillis();
		}

		@Override
		public String toString() {
			// 1024 is just the initial capacity; the builder grows if the device maps are large.
			StringBuilder sb = new StringBuilder(1024);
			sb.append("User: ").append(userName);
			sb.append(", AccountId=").append(accountId);
			sb.append(", Replica Id=").append(replicaId);
			sb.append(", Replica Info=").append(mailReplicaInfo);
			sb.append(", Flags=").append(flags).append(ISyncConstants.CRLF);
			sb.append(", Sync Protocol Versions=")
					.append(syncProtocolVersionCache).append(ISyncConstants.CRLF);
			// Writes a labelled "DBInfo: null" instead of a bare "null", so the dump shows which
			// field was empty.
			sb.append((null == dbInfo ? "DBInfo: null" : dbInfo)).append(ISyncConstants.CRLF);
			// Zero is shown as "Never". Any other value is printed both raw and as a Date for
			// readability in status dumps.
			if (0 == dbUsableTime) {
				sb.append("DBUsableTime: Never");
			} else {
				sb.append("DBUsableTime: ");
				sb.append(dbUsableTime);
				sb.append(" (");
				sb.append(new Date(dbUsableTime));
				sb.append(')');
			}
			sb.append(ISyncConstants.CRLF);
			sb.append(", Device Names to Ids=").append(deviceIdCache)
					.append(ISyncConstants.CRLF);
			sb.append(", Device Ids to Names=").append(deviceNameCache).append(
					ISyncConstants.CRLF);
			sb.append(", Device Names to Types=").append(deviceTypeCache)
					.append(ISyncConstants.CRLF);
			sb.append((null == devPrefs ? "Preferences: null" : devPrefs))
					.append(ISyncConstants.CRLF);
			sb.append(
					(null == userAcl ? "UserACL: null" : userAcl))
					.append(ISyncConstants.CRLF);
			return sb.toString();
		}
	}

	// Account flag bits:
	public static final long HAS_MIGRATED_TRASH_MAP = 0x01;

	public static final long HAS_MIGRATED_JUNK_MAP = 0x02;

	public static final long HAS_MIGRATED_GROUPS_MAP = 0x04;

	public static final long TRAVELER_MOVE_IN_PROGRESS = 0x08;

	public static final long TRAVELER_MOVE_FAILED = 0x10;

	public static final long TRAVELER_MOVE_SUCCEEDED = 0x20;

	public static final long HAS_CONSTANT_FOLDER_UNIDS = 0x40;

	public static final long TRAVELER_CHECK_NULL_FOLDERS = 0x80;

	public static final long TRAVELER_MOVE_SUCCEEDED_PENDING = 0x100;

	/**
	 * Snapshot returned by getAccountIdCached. Its fields are copied when it is built, so later
	 * changes to the CacheRecord do not show here. Each flag setter changes this.flags and then
	 * persists the change through updateFlags, which also updates the record's flags.
	 */
	public final class AccountIdCached {
		public final String userName;

		public long accountId;

		public String replicaId;

		/**
		 * True only when the account ID came from a record that was already resolved before this
		 * call or during the race re-check. False for a fresh database lookup or when caching is
		 * off.
		 */
		public boolean wasCached;

		/**
		 * Bit set made from the HAS_* and TRAVELER_* constants above. Bits with no constant are
		 * kept as they are and shown as undocumented by getFlagsAsString.
		 */
		public long flags;

		/**
		 * A null replica is replaced by INVALID_REPLICA_ID, so the replicaId field is never null
		 * after construction.
		 */
		public AccountIdCached(String user, long aid, String replica,
				boolean cached, long flag) {
			userName = user;
			accountId = aid;
			replicaId = (null == replica ? TravelerReplicaInfo.INVALID_REPLICA_ID
					: replica);
			wasCached = cached;
			flags = flag;
		}

		/**
		 * Each predicate tests one bit. For example, flags 0x09 make hasMigratedTrashFolder and
		 * isMoveInProgress true and every other predicate false.
		 */
		public boolean hasMigratedTrashFolder() {
			return HAS_MIGRATED_TRASH_MAP == (flags & HAS_MIGRATED_TRASH_MAP);
		}

		public boolean hasMigratedJunkFolder() {
			return HAS_MIGRATED_JUNK_MAP == (flags & HAS_MIGRATED_JUNK_MAP);
		}

		public boolean hasMigratedGroups() {
			return HAS_MIGRATED_GROUPS_MAP == (flags & HAS_MIGRATED_GROUPS_MAP);
		}

		public boolean isMoveInProgress() {
			return TRAVELER_MOVE_IN_PROGRESS == (flags & TRAVELER_MOVE_IN_PROGRESS);
		}

		public boolean isTravelerMoveFailed() {
			return TRAVELER_MOVE_FAILED == (flags & TRAVELER_MOVE_FAILED);
		}

		public boolean isTravelerMoveSucceededPending() {
			return TRAVELER_MOVE_SUCCEEDED_PENDING == (flags & TRAVELER_MOVE_SUCCEEDED_PENDING);
		}

		public boolean isTravelerMoveSucceeded() {
			return TRAVELER_MOVE_SUCCEEDED == (flags & TRAVELER_MOVE_SUCCEEDED);
		}

		public boolean hasConstantFolderUNIDs() {
			return HAS_CONSTANT_FOLDER_UNIDS == (flags & HAS_CONSTANT_FOLDER_UNIDS);
		}

		public boolean isCheckForNullFolder() {
			return TRAVELER_CHECK_NULL_FOLDERS == (flags & TRAVELER_CHECK_NULL_FOLDERS);
		}

		/**
		 * Each single-bit setter changes only its own bit and writes the result to the database at
		 * once. Setting a bit to the value it already has causes no database call.
		 */
		public void setHasMigratedTrashFolder(boolean bHasMigratedTrash) {
			setAccountFlagBit(HAS_MIGRATED_TRASH_MAP, bHasMigratedTrash);
		}

		public void setHasMigratedJunkFolder(boolean bHasMigratedJunk) {
			setAccountFlagBit(HAS_MIGRATED_JUNK_MAP, bHasMigratedJunk);
		}

		public void setHasMigratedGroups(boolean bHasMigratedGroup) {
			setAccountFlagBit(HAS_MIGRATED_GROUPS_MAP, bHasMigratedGroup);
		}

		public void setIsMoveInProgress(boolean bIsMoveInProgress) {
			setAccountFlagBit(TRAVELER_MOVE_IN_PROGRESS, bIsMoveInProgress);
		}

		public void setIsTravelerMoveFailed(boolean bHasMoveFailed) {
			setAccountFlagBit(TRAVELER_MOVE_FAILED, bHasMoveFailed);
		}
		
		public void setIsTravelerMoveSucceededPending(
				boolean bMoveConfirmed) {
			setAccountFlagBit(TRAVELER_MOVE_SUCCEEDED_PENDING, bMoveConfirmed);
		}

		public void setIsTravelerMoveSucceeded(boolean bHasMoveSuccessful) {
			setAccountFlagBit(TRAVELER_MOVE_SUCCEEDED, bHasMoveSuccessful);
		}

		public void setHasConstantFolderUNIDs(boolean bHasConstantFolderUNIDs) {
			setAccountFlagBit(HAS_CONSTANT_FOLDER_UNIDS,
					bHasConstantFolderUNIDs);
		}

		public void setCheckForNullFolders(boolean bCheckForNullFolders) {
			setAccountFlagBit(TRAVELER_CHECK_NULL_FOLDERS,
					bCheckForNullFolders);
		}

		/**
		 * Sets the four move-state bits together. They go to the database in one update, and the
		 * retry path in updateFlags re-applies all four against the refreshed row.
		 */
		public void setAllMoveFlags(boolean moveInProgress,
				boolean moveFailed, boolean moveSucceeded,
				boolean moveSucceededPending) {
			long[] bitsMap = { TRAVELER_MOVE_IN_PROGRESS, TRAVELER_MOVE_FAILED,
					TRAVELER_MOVE_SUCCEEDED, TRAVELER_MOVE_SUCCEEDED_PENDING };
			boolean[] bBitsValue = { moveInProgress, moveFailed, moveSucceeded,
					moveSucceededPending };
			setAccountFlagBitMany(bitsMap, bBitsValue);
		}

		/**
		 * Arrays of different lengths make this a silent no-op. bitsMask collects every bit named
		 * in bitMap, so a retry in updateFlags takes exactly those bits from the caller and all
		 * other bits from the database.
		 */
		private void setAccountFlagBitMany(long[] bitMap, boolean[] bBitValue) {
			long oldFlags = this.flags;
			long bitsMask = 0;
			if (bitMap.length == bBitValue.length) {
				for (int i = 0; i < bitMap.length; i++) {
					bitsMask |= bitMap[i];
					if (bBitValue[i])
						this.flags |= bitMap[i];
					else
						this.flags &= ~bitMap[i];
				}
				updateFlags(oldFlags, this.flags, bitsMask);
			}
		}

		/**
		 * Sets or clears the given bits locally, then passes the old value, the new value and the
		 * touched bits to updateFlags.
		 */
		private void setAccountFlagBit(long bitMap, boolean bBitValue) {
			long oldFlags = flags;
			if (bBitValue)
				this.flags |= bitMap;
			else
				this.flags &= ~bitMap;
			updateFlags(oldFlags, this.flags, bitMap);
		}

		/**
		 * Does nothing when the value did not change. Otherwise it issues UpdateAccountFlags with
		 * the new and old flags. If that reports zero rows, it re-reads the account row and
		 * merges, keeping the stored bits outside bitMap and the caller's bits inside it, then
		 * tries once more. Exceptions are logged, not thrown, and this.flags keeps the new value
		 * even when no write succeeded.
		 */
		private void updateFlags(long oldFlags, long newFlags, long bitMap) {
			if (oldFlags != newFlags) {
				try {
					// Looks up the shared record for this user, creating an empty one if it was
					// evicted, so the successful write is mirrored there. With a null or empty
					// userName the record returned is not stored, and the update is lost.
					UserCacheManager.CacheRecord record = getRecord(userName);
					int count = UpdateAccountFlags.execute(newFlags,
							accountId, oldFlags);
					if (0 == count) {

						if (XLog.isLoggable(XLog.INFO))
							XLog
									.zIMPLinfo(
											"com.pelrara.sync.caf",
											"UserCacheManager$AccountIdCached",
											"updateFlags",
											411,
											0,
											"Updating account "
													+ this.accountId
													+ " flags from "
													+ Long
															.toHexString(oldFlags)
													+ " to "
													+ Long
															.toHexString(newFlags)
													+ " failed, so refreshing the old flags from the DB to try again");

						// Re-read because the first update changed no row; this row is used as the
						// base for the merge.
						SelectAccountById.ResultRow accountRow = SelectAccountById
								.getOneRow(this.accountId);
						if (null != accountRow) {
							record.flags = accountRow.flags;
							// Merge example: database flags 0x03, this.flags old 0x01 and new
							// 0x09, bitMap 0x08. Then (0x03 & ~0x08) | (0x09 & 0x08) gives 0x0B,
							// which keeps the database's junk bit and adds the move bit.
							this.flags = (accountRow.flags & (~bitMap))
									| (newFlags & bitMap);
							count = UpdateAccountFlags.execute(this.flags,
									this.accountId, accountRow.flags);
							// A second zero-row result is only logged. The record keeps the
							// refreshed database flags, while this.flags holds the merged value
							// that was not saved.
							if (0 == count) {
								if (XLog.isLoggable(XLog.SEVERE))
									XLog
											.zIMPLerror(
													"com.pelrara.sync.caf",
													"UserCacheManager$AccountIdCached",
													"updateFlags",
													423,
													0,
													"Error updating account "
															+ this.accountId
															+ " flags from "
															+ Long
																	.toHexString(accountRow.flags)
															+ " (refreshed from the DB as the old flags of "
															+ Long
																	.toHexString(oldFlags)
															+ " failed) to "
															+ Long
																	.toHexString(this.flags)
															+ " for bit map "
															+ Long
																	.toHexString(bitMap)
															+ ".");
							} else {
								// The record mirrors only values that a database update has
								// accepted.
								record.flags = this.flags;
							}
						} else {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog
										.zIMPLerror(
												"com.pelrara.sync.caf",
												"UserCacheManager$AccountIdCached",
												"updateFlags",
												435,
												0,
												"Error retrieving flags for account "
														+ this.accountId
														+ ", record not found.");
						}
					} else {
						// The first attempt succeeded, so the record takes the caller's new flags
						// directly.
						record.flags = newFlags;
					}
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog
								.zIMPLerror(
										"com.pelrara.sync.caf",
										"UserCacheManager$AccountIdCached",
										"updateFlags",
										445,
										0,
										"Error updating account "
												+ this.accountId
												+ " flags from "
												+ Long.toHexString(oldFlags)
												+ " to "
												+ Long.toHexString(newFlags)
												+ " for bit map "
												+ Long.toHexString(bitMap), ex);
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(100);
			sb.append("[AccountId=").append(this.accountId);
			sb.append(", replicaId=").append(this.replicaId);
			sb.append(", wasCached=").append(this.wasCached);
			sb.append(", flags=").append(this.flags);
			if (0 != flags) {
				sb.append(getFlagsAsString());
			}
			sb.append(']');
			return sb.toString();
		}

		/**
		 * Walks allFlags in order and appends the name of each set bit, clearing it from a working
		 * copy. The loop stops as soon as the copy is zero. Any bits left over are printed in
		 * decimal as an undocumented flag. For example, flags 0x03 give " (Has migrated Trash
		 * folder, Has migrated Junk folder)".
		 */
		public String getFlagsAsString() {
			StringBuilder sb = new StringBuilder();
			if (0 != flags) {
				long workingFlags = flags;
				for (int i = 0; i < allFlags.size() && 0 != workingFlags; i++) {
					if (sb.length() > 0) {
						sb.append(", ");
					} else {
						sb.append(" (");
					}
					if ((workingFlags & allFlags.get(i).longValue()) == allFlags
							.get(i).longValue()) {
						sb.append(allFlagsNames.get(i));
						workingFlags = (workingFlags & ~allFlags.get(i)
								.longValue());
					}
				}
				if (0 != workingFlags) {
					if (sb.length() > 0) {
						sb.append(", ");
					} else {
						sb.append(" (");
					}
					sb.append("Undocumented flag(").append(workingFlags)
							.append(')');
				}
				sb.append(')');
			}
			return sb.toString();
		}
	}

	/**
	 * allFlags and allFlagsNames are parallel lists read by index in getFlagsAsString. A new flag
	 * must be added to both at the same position, and that order sets the print order.
	 */
	static final List<Long> allFlags = new ArrayList<Long>();

	static final List<String> allFlagsNames = new ArrayList<String>();
	
	static {
		allFlags.add(Long.valueOf(HAS_MIGRATED_TRASH_MAP));
		allFlagsNames.add("Has migrated Trash folder");
		allFlags.add(Long.valueOf(HAS_MIGRATED_JUNK_MAP));
		allFlagsNames.add("Has migrated Junk folder");
		allFlags.add(Long.valueOf(HAS_MIGRATED_GROUPS_MAP));
		allFlagsNames.add("Has migrated Groups");
		allFlags.add(Long.valueOf(TRAVELER_MOVE_IN_PROGRESS));
		allFlagsNames.add("Move in progress");
		allFlags.add(Long.valueOf(TRAVELER_MOVE_FAILED));
		allFlagsNames.add("Move failed");
		allFlags.add(Long.valueOf(TRAVELER_MOVE_SUCCEEDED));
		allFlagsNames.add("Move Succeeded");
		allFlags.add(Long.valueOf(HAS_CONSTANT_FOLDER_UNIDS));
		allFlagsNames.add("Has constant folder UNIDs");
		allFlags.add(Long.valueOf(TRAVELER_CHECK_NULL_FOLDERS));
		allFlagsNames.add("Check for null folder UNIDs");
		allFlags.add(Long.valueOf(TRAVELER_MOVE_SUCCEEDED_PENDING));
		allFlagsNames.add("Move Succeeded Pending");
	}

	/**
	 * Name of this manager to use in alarms
	 */
	private static final String ALARM_NAME = "UserCache";

	/**
	 * Keyed by the exact login name string; HashMap lookups are case-sensitive. This plain HashMap
	 * is not thread-safe by itself, so each read or write holds its monitor, and the same monitor
	 * also guards cacheAccoutId2UserName.
	 */
	private final Map<String, CacheRecord> cache = new HashMap<String, CacheRecord>();

	/**
	 * Reverse index from account ID to login name. It is filled only by getAccountIdCached and
	 * getUserName, and cleared alongside the cache by clear and expireCache.
	 */
	private final Map<Long, String> cacheAccoutId2UserName = new HashMap<Long, String>();

	/**
	 * Built eagerly when the class initializes, so the enable, interval and lifetime settings are
	 * read at that moment.
	 */
	private static final UserCacheManager cacheManager = new UserCacheManager();

	/**
	 * The enable setting is read once here. If it is off at startup, no expiry alarm or
	 * configuration listener is ever registered, even if the setting is later turned on. The log
	 * text describes the interval in minutes, and the value passed to addAlarm is that setting
	 * multiplied by 60.
	 */
	private UserCacheManager() {
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			WallClock.getInstance().addAlarm(ALARM_NAME,
					60 * Configuration.NTS_USERCACHE_EXPINTERVAL.getInt(),
					this);
			Configuration.addListener(this, EnumSet.of(
					Configuration.NTS_ACCESS_ALLOW,
					Configuration.NTS_ACCESS_DENY));
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "UserCacheManager",
						"<init>", 522, 0,
						"User Cache Manager is enabled.  Objects expire after "
								+ Configuration.NTS_USERCACHE_LIFETIME.getInt()
								+ " minutes.  Expiration checks at "
								+ Configuration.NTS_USERCACHE_EXPINTERVAL
										.getInt() + " minute intervals.");
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "UserCacheManager",
						"<init>", 528, 0,
						"User Cache Manager is NOT enabled.");
			}
		}
	}

	public static UserCacheManager getInstance() {
		return cacheManager;
	}

	/**
	 * Save the preferences for the current user in the cache.
	 * 
	 * @param pref
	 */
	public void setPreferences(String user, NTSPreferences pref) {
		// A no-op when caching is off. Otherwise it creates the user's record if needed before
		// storing.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			synchronized (cache) {
				CacheRecord record = getRecord(user);
				record.devPrefs = pref;
			}
		}
	}

	/**
	 * Get the cached preferences for a user, optionally loading them if they
	 * are not cached.
	 * 
	 * @param isLoadIfMissing
	 *            boolean to allow/disallow attempt to load devInfo if it is
	 *            missing in the cache
	 * @return NTSPreferences object for the current user
	 */
	public NTSPreferences getPreferences(String user, boolean isLoadIfMissing) {
		// Same as the three-argument form with no-device warnings left on.
		return getPreferences(user, isLoadIfMissing, false);
	}

	/**
	 * Get the cached preferences for a user, optionally loading them if they
	 * are not cached.
	 * 
	 * @param isLoadIfMissing
	 *            boolean to allow/disallow attempt to load devInfo if it is
	 *            missing in the cache
	 * @param isIgnoreNoDevices
	 *            boolean whether to skip the warning when the user has no
	 *            devices
	 * @return NTSPreferences object for the current user
	 */
	public NTSPreferences getPreferences(String user, boolean isLoadIfMissing,
			boolean isIgnoreNoDevices) {
		// Returns the cached preferences if any. Otherwise it loads them only when isLoadIfMissing
		// is set and the ListenerStore is running. A loaded result is returned but not stored
		// here, so callers that want it cached must call setPreferences. Null comes back whenever
		// the account, lookup or load fails.
		NTSPreferences pref = null;
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord record;
			synchronized (cache) {
				record = cache.get(user);
			}
			if (record != null) {
				pref = record.devPrefs;
			}
		}
		if (null == pref // Load if we have nothing and we are allowed.
				&& isLoadIfMissing && ListenerStore.getInstance().isRunning()) {
			// A copy of the thread's logging context is taken before the lookups and restored in
			// the finally block, whatever path is taken.
			UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
			long accountId = INVALID_ACCOUNT_ID;
			try {
				accountId = getAccountId(user);
				if (INVALID_ACCOUNT_ID == accountId) {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.caf",
								"UserCacheManager", "getPreferences", 622, 0,
								"Account ID could not be found for user "
										+ user
										+ ", so the preferences could not be loaded.");
				} else {

					// Reuses the dispatch thread's database info when it is set; otherwise it
					// starts from an empty object for lookupUser to fill.
					DominoDBInfo dbInfo = Dispatch.getDispatchThreadData()
							.getDbInfo();
					if (null == dbInfo || !dbInfo.isSet()) {
						dbInfo = new DominoDBInfo();
					}
					
					// Any nonzero status is treated as a failed lookup, and the method returns
					// null after logging.
					int status = Dispatch.getNativeAccess().lookupUser(user,
							false, dbInfo, true, false, true,
							"UserCacheGetPreferences");
					if (0 != status) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog
									.zIMPLwarning(
											"com.pelrara.sync.caf",
											"UserCacheManager",
											"getPreferences",
											637,
											0,
											"Lookup to find the DominoDBInfo for user "
													+ user
													+ " with account ID "
													+ accountId
													+ " failed with status "
													+ status
													+ ", so the preferences could not be loaded.");
						}
					} else {
						// Builds a login-info object with fixed device, protocol and locale
						// values, only to drive the preference accessor for this account and
						// database. No real device is involved.
						ValidateLoginInfo info = new ValidateLoginInfo(user,
								accountId, "", "primesync", new DeviceType(
										50), "",
								ActionConstants.SyncProtocol.SYNCML, "1.2", Locale.ENGLISH, "");
						info.dbInfo = dbInfo;
						info.appsToSync = new HashMap<>();
						DominoPreferenceAccessor dpa = new DominoPreferenceAccessor();
						pref = dpa.getNTSPreferences(info, false);
					}
				}
			} catch (CAFException cafEx) {
				// An exception may be thrown when the user has no devices, but
				// there are multiple times where this is a legitimate thing to
				// occur when loading preferences
				if (!(isIgnoreNoDevices
						&& null != cafEx.getMessage() && cafEx.getMessage()
						.contains("empty deviceSet"))) {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.caf",
								"UserCacheManager", "getPreferences", 661, 0,
								"Problem loading user and device preferences for user "
										+ user + " with account ID "
										+ accountId + ".", cafEx);
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.caf",
							"UserCacheManager", "getPreferences", 667, 0,
							"Problem loading user and device preferences for user "
									+ user + " with account ID " + accountId
									+ ".", ex);
			} finally {
				XLog.restoreLoggingContext(loggingContext);
			}
		}
		return pref;
	}

	/**
	 * Returns the user's record and stores a new one if none exists. A null or empty user is
	 * logged with a stack trace, and the new record is returned without being stored, so anything
	 * written to it is lost. The monitor is re-entrant, so callers that already hold it, as most
	 * do, can call this safely.
	 */
	protected CacheRecord getRecord(String user) {
		if (null == user || user.isEmpty()) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog
						.zIMPLerror(
								"com.pelrara.sync.caf",
								"UserCacheManager",
								"getRecord",
								693,
								0,
								"User is null or empty ("
										+ user
										+ ") and never should be at this point.  The record will be created but not stored in the cache.",
								new Exception("Check the caller"));
			}
		}
		synchronized (cache) {
			CacheRecord cachedRecord = cache.get(user);
			if (null == cachedRecord) {
				cachedRecord = new CacheRecord(user);
				if (null != user) {
					if (!user.isEmpty()) {
						cache.put(user, cachedRecord);
					}
				}
			}
			return cachedRecord;
		}
	}

	/**
	 * Save the dbinfo for a user in the cache.
	 * 
	 * @param dbInfo
	 */
	public void setDBInfo(String user, DominoDBInfo dbInfo) {
		// Creates the record if needed. The stored object is the caller's own instance, and
		// setReplicaId may later change its replica ID.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			synchronized (cache) {
				CacheRecord record = getRecord(user);
				record.dbInfo = dbInfo;
			}
		}
	}

	/**
	 * Get the dbinfo for a particular user.
	 * 
	 * @param user
	 *            name of user
	 * @return user's DB info
	 */
	public DominoDBInfo getDBInfo(String user) {
		// Returns null both when caching is off and when nothing is cached; callers cannot tell
		// the two apart.
		DominoDBInfo dbInfo = null;
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord record;
			synchronized (cache) {
				record = cache.get(user);
			}
			if (record != null) {
				dbInfo = record.dbInfo;
			}
		}
		return dbInfo;
	}

	/**
	 * Get the time for when the DB should again be listed as usable.
	 * 
	 * @return Time the DB should again be marked "usable" in milliseconds since
	 *         Jan 1, 1970, or 0 if the DB should not be disabled
	 */
	public long getDBUsableTime(String user) {
		// Zero means either "not disabled" or "no record"; the two cases look the same to the
		// caller.
		long time = 0;
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord record;
			synchronized (cache) {
				record = cache.get(user);
			}
			if (record != null) {
				time = record.dbUsableTime;
			}
		}
		return time;
	}

	/**
	 * Set the time for when the DB should again be listed as usable.
	 * 
	 * @param time
	 *            Time the DB should again be marked "usable", or 0 if the DB
	 *            should not be disabled
	 */
	public void setDBUsableTime(String user, long time) {
		// Unlike most setters, this updates only an existing record and never creates one, so a
		// time set for an uncached user is dropped.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			synchronized (cache) {
				CacheRecord record = cache.get(user);
				if (record != null) {
					record.dbUsableTime = time;
				}
			}
		}
	}

	/**
	 * Goes through getAccountIdCached, so a miss can trigger a database query. With caching off it
	 * always does.
	 */
	public String getReplicaId(String user) throws PersistenceException {
		return getInstance().getAccountIdCached(user).replicaId;
	}

	/**
	 * Normalizes null to INVALID_REPLICA_ID, makes sure the account is resolved, and writes to the
	 * database only when the new ID differs from the cached one, ignoring case. The cache record
	 * and its dbInfo are updated even when the account could not be resolved. The method does
	 * nothing when caching is off.
	 */
	public void setReplicaId(String user, String replicaId)
			throws PersistenceException {
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord record;
			replicaId = (null == replicaId ? TravelerReplicaInfo.INVALID_REPLICA_ID
					: replicaId);
			synchronized (cache) {
				record = getRecord(user);
			}
			// An unresolved record cannot supply the account ID needed for the database update, so
			// the account lookup is forced first. The record is re-read afterwards because that
			// lookup updates the stored record.
			if (INVALID_ACCOUNT_ID == record.accountId) {
				getAccountIdCached(user);
				synchronized (cache) {
					record = cache.get(user);
				}
			}
			if ((INVALID_ACCOUNT_ID != record.accountId)
					&& (null == record.replicaId || !record.replicaId
							.equalsIgnoreCase(replicaId))) {
				UpdateAccountReplicaId.execute(replicaId, record.accountId);
			}
			// getRecord is used rather than get because the record may have been cleared or
			// expired since it was read above.
			synchronized (cache) {
				record = getRecord(user);
				record.replicaId = replicaId;
				if (null != record.dbInfo) {
					record.dbInfo.setReplicaId(replicaId);
				}
			}
		}
	}

	/**
	 * Set the access control list for a user.
	 * 
	 * @param user
	 * @param userAcl
	 */
	public void setDbAcl(String user, ACLMgr userAcl) {
		// Logs the ACL at finest level before caching it. The record is created if absent.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "UserCacheManager",
						"setDbAcl", 876, 0, "Caching ACL for " + user + ":"
								+ userAcl);
			}
			synchronized (cache) {
				CacheRecord record = getRecord(user);
				record.userAcl = userAcl;
			}
		}
	}

	/**
	 * Get the access control list for a user.
	 * 
	 * @param user
	 *            name of user
	 * @return user's ACL
	 */
	public ACLMgr getDbAcl(String user) {
		// The record is read under the lock and its field outside it; the ACL reference itself is
		// not copied.
		ACLMgr userAcl = null;
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord record;
			synchronized (cache) {
				record = cache.get(user);
			}
			if (record != null) {
				userAcl = record.userAcl;
			}
		}
		return userAcl;
	}

	/**
	 * @param user
	 * @return this user's accountId (or -1 if user not found in the server)
	 */
	public long getAccountId(String user) throws PersistenceException {
		// Returns INVALID_ACCOUNT_ID (-1) when the user is null or empty, is the configured
		// monitor user, or has no account row.
		return getInstance().getAccountIdCached(user).accountId;
	}

	/**
	 * @param user
	 * @return an AccountIdCached object
	 */
	public AccountIdCached getAccountIdCached(String user)
			throws PersistenceException {
		// Guards come first: null or empty users and the monitor user get an invalid snapshot with
		// no lookup. With caching on, a resolved record is a hit. A miss runs the database lookup
		// outside the lock, then re-checks the record under the lock so a concurrent resolver's
		// value wins. Only this method sets accountId and the reverse map entry for a record.
		if (null == user || user.isEmpty()) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog
						.zIMPLerror(
								"com.pelrara.sync.caf",
								"UserCacheManager",
								"getAccountIdCached",
								928,
								0,
								"User is null or empty ("
										+ user
										+ ") and never should be at this point.  INVALID_ACCOUNT_ID will be returned.",
								new Exception("Check the caller"));
			}
			return new AccountIdCached(user, INVALID_ACCOUNT_ID,
					TravelerReplicaInfo.INVALID_REPLICA_ID, false, 0L);
		}
		// When isInstallLotusLive is true and the user equals the configured monitor user ID,
		// ignoring case, no account is looked up. The same guard appears in the device, protocol
		// and replica getters below.
		if (Configuration.isInstallLotusLive()
				&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
						.equalsIgnoreCase(user)) {
			return new AccountIdCached(user, INVALID_ACCOUNT_ID,
					TravelerReplicaInfo.INVALID_REPLICA_ID, false, 0L);
		}
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			SelectLoginAccount.ResultRow r = null;
			CacheRecord record = null;
			synchronized (cache) {
				record = cache.get(user);
			}
			if (record != null && record.accountId != INVALID_ACCOUNT_ID) {
				Stats.inc("UserCache.Hit.AccountId");
				return new AccountIdCached(user, record.accountId,
						record.replicaId, true, record.flags);
			}

			// The query runs without the cache lock, so other users' lookups are not blocked
			// behind the database. Two threads may therefore query for the same user at once.
			Stats.inc("UserCache.Miss.AccountId");

			// look up the account, removing any duplicates
			r = selectAndValidateLoginAccount(user);

			// getRecord creates the record even when the lookup failed. That record then stays
			// unresolved, and the next call queries the database again.
			synchronized (cache) {
				// make sure we have the current version in the cache.
				CacheRecord newrecord = getRecord(user);
				if (newrecord.accountId != INVALID_ACCOUNT_ID) {
					return new AccountIdCached(user, newrecord.accountId,
							newrecord.replicaId, true, newrecord.flags);
				} else {
					if (r != null) {
						newrecord.accountId = r.accountId;
						// The reverse mapping is recorded so that getUserName and clear(long) can
						// find this user by account ID.
						cacheAccoutId2UserName.put(newrecord.accountId, user);
						newrecord.replicaId = null == r.replicaId ? TravelerReplicaInfo.INVALID_REPLICA_ID
								: r.replicaId;
						newrecord.flags = r.flags;
					}
					return new AccountIdCached(user, newrecord.accountId,
							newrecord.replicaId, false, newrecord.flags);
				}
			}
		} else {
			// Without the cache every call queries the database. A null replica from the row is
			// normalized by the AccountIdCached constructor.
			SelectLoginAccount.ResultRow r = selectAndValidateLoginAccount(user);
			return new AccountIdCached(user, (null != r ? r.accountId
					: INVALID_ACCOUNT_ID),
					(null != r ? r.replicaId
							: TravelerReplicaInfo.INVALID_REPLICA_ID), false,
					(null != r ? r.flags : 0));
		}
	}

	/**
	 * Check to ensure if multiple accounts are found for a single user then
	 * only one (specifically the one with the lowest account id) exists if
	 * found then (the one with the lowest account Id is chosen) remove all
	 * others return a single row with the account id and replica id
	 */
	private SelectLoginAccount.ResultRow selectAndValidateLoginAccount(
			final String loginName) throws PersistenceException {
		// One row is returned as it is. Several rows keep the lowest account ID and delete the
		// rest, each in its own transaction, and delete failures are only logged. For example,
		// rows 7, 3 and 5 keep 3 and delete 7 and 5. No rows falls back to the legacy lookup.
		List<SelectLoginAccount.ResultRow> rows = SelectLoginAccount
				.getArrayList(loginName);
		if (rows.size() == 1) {
			return rows.get(0);
		} else if (rows.size() > 1) {
			List<Long> accountIdsToDelete = new ArrayList<Long>();
			SelectLoginAccount.ResultRow smallestAccountID = null;
			for (SelectLoginAccount.ResultRow row : rows) {
				if (smallestAccountID == null) {
					smallestAccountID = row;
				} else {
					if (row.accountId < smallestAccountID.accountId) {
						accountIdsToDelete.add(smallestAccountID.accountId);
						smallestAccountID = row;
					} else {
						accountIdsToDelete.add(row.accountId);
					}
				}
			}
			for (final Long accountId : accountIdsToDelete) {
				if (XLog.isLoggable(XLog.FINE))
					XLog
							.zIMPLfine("com.pelrara.sync.caf",
									"UserCacheManager",
									"selectAndValidateLoginAccount",
									1030,
									0,
									"Deleting duplicate account "
											+ accountId
											+ " for "
											+ loginName);
				TransactionManager.runInTransaction(new Runnable() {
					@Override
					public void run() {
						try {
							DeleteUserQueryCaller.executeQueries(accountId,
									false);
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog
										.zIMPLerror("com.pelrara.sync.caf",
												"UserCacheManager", "run",
												1043, 0, e);
						}
					}
				}, false);
			}
			return smallestAccountID;
		} else {
			// check to see if a deprecated method of finding by account can be
			// found
			final LegacySelectLoginAccount.ResultRow userRow = LegacySelectLoginAccount
					.getOneRow(loginName);
			if (userRow != null) {
				TransactionManager.runInTransaction(new Runnable() {
					@Override
					public void run() {
						try {
							UpdateAccountHash.execute(Murmur2
									.hash64(loginName), userRow.accountId);
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog
										.zIMPLerror("com.pelrara.sync.caf",
												"UserCacheManager", "run",
												1074, 0, e);
						}
					}
				}, false);
				// now get the account to return
				return SelectLoginAccount.getOneRow(loginName);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns null for INVALID_ACCOUNT_ID and when no row or no non-empty login name is found.
	 * Only non-empty names go into the reverse map, so a failed lookup is retried next time.
	 */
	public String getUserName(long accountId) throws PersistenceException {
		if (INVALID_ACCOUNT_ID == accountId) {
			return null;
		}
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			String userName;
			synchronized (cache) {
				userName = cacheAccoutId2UserName.get(accountId);
			}
			if (null != userName) {
				Stats.inc("UserCache.Hit.UserName");
				return userName;
			}
			Stats.inc("UserCache.Miss.UserName");

			// if not in the cache then try and get it from the database
			SelectAccountById.ResultRow resultRow = SelectAccountById
					.getOneRow(accountId);
			if (null != resultRow) {
				if (null != resultRow.loginName && !resultRow.loginName.isEmpty()) {
					synchronized (cache) {
						cacheAccoutId2UserName.put(accountId, resultRow.loginName);
					}

					return resultRow.loginName;
				}
			}
			// else we have no idea who we are!
			return null;
		} else {
			SelectAccountById.ResultRow resultRow = SelectAccountById
					.getOneRow(accountId);
			if (null != resultRow && null != resultRow.loginName && !resultRow.loginName.isEmpty()) {
				return resultRow.loginName;
			}
			return null;
		}
	}

	/**
	 * Get the device ID from the cache or from the DB
	 * 
	 * @param user
	 *            name of user
	 * @param accountId
	 *            the accountID of the user(This should be cached)
	 * @param deviceName
	 *            device name to lookup the corresponding ID
	 * @return the deviceid
	 */
	public long getDeviceIdCached(String user, long accountId, String deviceName)
			throws PersistenceException {
		// The accountId argument is used only when caching is off; with caching on, the account
		// comes from the record. Empty or null names, and names that isDeviceIdSpecific rejects,
		// return INVALID_DEVICE_ID without any lookup.
		if (null != user && !user.isEmpty() && null != deviceName
				&& !deviceName.isEmpty()
				&& NTSServletRequestSerializable.isDeviceIdSpecific(deviceName, false)) {
			if (Configuration.isInstallLotusLive()
					&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
							.equalsIgnoreCase(user)) {
				return INVALID_DEVICE_ID;
			}
			if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
				CacheRecord record = null;
				synchronized (cache) {
					record = cache.get(user);
				}
				// Checking that the map is empty first avoids a lookup that cannot hit. A record
				// without a resolved account is treated as a miss even if it holds devices.
				if ((null != record)
						&& INVALID_ACCOUNT_ID != record.accountId
						&& !record.deviceIdCache.isEmpty()) {
					Long deviceId = record.deviceIdCache.get(deviceName);
					if (null != deviceId) {
						// we have a hit, return the deviceId
						Stats.inc("UserCache.Hit.DeviceId");
						return deviceId;
					}
				}
				Stats.inc("UserCache.Miss.DeviceId");

				// not cached, so look it up in the DB and cache the result
				if (null == record || INVALID_ACCOUNT_ID == record.accountId) {
					// Resolving the account creates or updates the stored record, so it is read
					// again before the device query.
					getAccountIdCached(user);
					synchronized (cache) {
						record = cache.get(user);
					}
					if (null == record
							|| INVALID_ACCOUNT_ID == record.accountId) {
						return INVALID_DEVICE_ID;
					}
				}
				// This query runs outside the lock, so the result is checked against the record
				// again below.
				SelectIdByDeviceName.ResultRow deviceRow = SelectIdByDeviceName
						.getOneRow(record.accountId, deviceName);
				synchronized (cache) {
					// make sure we have the current version in the cache.
					CacheRecord newrecord = getRecord(user);
					// The record may have been cleared or expired during the query. getRecord then
					// returns a fresh, unresolved record, and the lookup reports failure rather
					// than caching into it.
					if (INVALID_ACCOUNT_ID == newrecord.accountId) {
						return INVALID_DEVICE_ID;
					}
					Long deviceId = newrecord.deviceIdCache.get(deviceName);
					if (null != deviceId) {
						return deviceId;
					}
					// Both directions are stored so that a later getDeviceNameCached for this ID
					// hits without a query. A missing row is not cached, so it is queried again on
					// the next call.
					if (null != deviceRow) {
						// update the cache
						newrecord.deviceIdCache.put(deviceName, Long
								.valueOf(deviceRow.deviceId));
						newrecord.deviceNameCache.put(Long
								.valueOf(deviceRow.deviceId), deviceName);
						return deviceRow.deviceId;
					}
					// nothing returned, return INVALID_DEVICE_ID
					return INVALID_DEVICE_ID;
				}
			} else {
				long _accountId = accountId;
				if (INVALID_ACCOUNT_ID == _accountId) {
					_accountId = getAccountId(user);
				}
				if (INVALID_ACCOUNT_ID == _accountId) {
					return INVALID_DEVICE_ID;
				}
				SelectIdByDeviceName.ResultRow deviceRow = SelectIdByDeviceName
						.getOneRow(_accountId, deviceName);
				if (null == deviceRow) {
					return INVALID_DEVICE_ID;
				}
				return deviceRow.deviceId;
			}
		} else {
			return INVALID_DEVICE_ID;
		}
	}

	/**
	 * Get the device name from the cache or from the DB
	 * 
	 * @param user
	 *            name of user
	 * @param accountId
	 *            the accountID of the user(This should be cached)
	 * @param deviceId
	 *            device ID to lookup the corresponding name
	 * @return device name
	 */
	public String getDeviceNameCached(String user, long accountId, long deviceId)
			throws PersistenceException {
		// Mirror image of getDeviceIdCached, keyed by device ID, and it returns null instead of a
		// sentinel. Unlike the name-keyed getters it does not call isDeviceIdSpecific.
		if (null != user && !user.isEmpty() && INVALID_DEVICE_ID != deviceId) {
			if (Configuration.isInstallLotusLive()
					&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
							.equalsIgnoreCase(user)) {
				return null;
			}
			if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
				CacheRecord record = null;
				synchronized (cache) {
					record = cache.get(user);
				}
				if ((null != record)
						&& INVALID_ACCOUNT_ID != record.accountId
						&& !record.deviceNameCache.isEmpty()) {
					String deviceName = record.deviceNameCache.get(deviceId);
					if (null != deviceName) {
						// we have a hit, return the device name
						Stats.inc("UserCache.Hit.DeviceName");
						return deviceName;
					}
				}
				Stats.inc("UserCache.Miss.DeviceName");

				// not cached, so look it up in the DB and cache the result
				if (null == record || INVALID_ACCOUNT_ID == record.accountId) {
					getAccountIdCached(user);
					synchronized (cache) {
						record = cache.get(user);
					}
					if (null == record
							|| INVALID_ACCOUNT_ID == record.accountId) {
						return null;
					}
				}
				SelectNameByDeviceId.ResultRow deviceRow = SelectNameByDeviceId
						.getOneRow(record.accountId, deviceId);
				synchronized (cache) {
					// make sure we have the current version in the cache.
					CacheRecord newrecord = getRecord(user);
					if (INVALID_ACCOUNT_ID == newrecord.accountId) {
						return null;
					}
					String deviceName = newrecord.deviceNameCache.get(Long
							.valueOf(deviceId));
					if (null != deviceName) {
						return deviceName;
					}
					// Stores both directions, the same way getDeviceIdCached does.
					if (null != deviceRow) {
						// update the cache
						newrecord.deviceNameCache.put(Long.valueOf(deviceId),
								deviceRow.deviceName);
						newrecord.deviceIdCache.put(deviceRow.deviceName, Long
								.valueOf(deviceId));
						return deviceRow.deviceName;
					}
					// nothing returned, return null
					return null;
				}
			} else {
				long _accountId = accountId;
				if (INVALID_ACCOUNT_ID == _accountId) {
					_accountId = getAccountId(user);
				}
				if (INVALID_ACCOUNT_ID == _accountId) {
					return null;
				}
				SelectNameByDeviceId.ResultRow deviceRow = SelectNameByDeviceId
						.getOneRow(_accountId, deviceId);
				if (null == deviceRow) {
					return null;
				}
				return deviceRow.deviceName;
			}
		} else {
			return null;
		}
	}

	/** Get the device type from the cache or from the DB **/
	public DeviceType getDeviceTypeCached(String user, long accountId,
			String deviceName) throws PersistenceException {
		// Follows the same cache, account-resolve, query and re-check pattern as
		// getDeviceIdCached. A row counts only when both the generic and the specific type codes
		// are nonzero; other rows are not cached, so they are queried again on every call.
		if (null != user && !user.isEmpty() && null != deviceName
				&& !deviceName.isEmpty()
				&& NTSServletRequestSerializable.isDeviceIdSpecific(deviceName, false)) {
			if (Configuration.isInstallLotusLive()
					&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
							.equalsIgnoreCase(user)) {
				return UNRECOGNIZED_DEVICE_TYPE;
			}
			if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
				CacheRecord record = null;
				synchronized (cache) {
					record = cache.get(user);
				}
				if ((null != record)
						&& INVALID_ACCOUNT_ID != record.accountId
						&& !record.deviceTypeCache.isEmpty()) {
					DeviceType deviceType = record.deviceTypeCache.get(deviceName);
					// An unrecognized type in the cache is treated as a miss, so the database gets
					// a chance to supply a real type.
					if (null != deviceType && !deviceType.isUnrecognizedDevice()) {
						// we have a hit, return the deviceType
						Stats.inc("UserCache.Hit.DeviceType");
						return deviceType;
					}
				}
				Stats.inc("UserCache.Miss.DeviceType");

				// not cached, so look it up in the DB and cache the result
				if (null == record || INVALID_ACCOUNT_ID == record.accountId) {
					getAccountIdCached(user);
					synchronized (cache) {
						record = cache.get(user);
					}
					if (null == record
							|| INVALID_ACCOUNT_ID == record.accountId) {
						return UNRECOGNIZED_DEVICE_TYPE;
					}
				}
				SelectDeviceTypeByDeviceName.ResultRow deviceRow = SelectDeviceTypeByDeviceName
						.getOneRow(record.accountId, deviceName);
				synchronized (cache) {
					// make sure we have the current version in the cache.
					CacheRecord newrecord = getRecord(user);
					if (INVALID_ACCOUNT_ID == newrecord.accountId) {
						return UNRECOGNIZED_DEVICE_TYPE;
					}
					DeviceType deviceType = newrecord.deviceTypeCache.get(deviceName);
					if (null != deviceType && !deviceType.isUnrecognizedDevice()) {
						// we have a match, return the deviceType
						return deviceType;
					}
					if (null != deviceRow && 0 != deviceRow.deviceTypeGeneric && 0 != deviceRow.deviceTypeSpecific) {
						// update the cache
						DeviceType deviceTypeNew = new DeviceType(
								deviceRow.deviceTypeGeneric,
								deviceRow.deviceTypeSpecific);
						newrecord.deviceTypeCache.put(deviceName, deviceTypeNew);
						return deviceTypeNew;
					}
					// nothing returned, return UNRECOGNIZED_DEVICE_TYPE
					return UNRECOGNIZED_DEVICE_TYPE;
				}
			} else {
				long _accountId = accountId;
				if (INVALID_ACCOUNT_ID == _accountId) {
					_accountId = getAccountId(user);
				}
				if (INVALID_ACCOUNT_ID == _accountId) {
					return UNRECOGNIZED_DEVICE_TYPE;
				}
				SelectDeviceTypeByDeviceName.ResultRow deviceRow = SelectDeviceTypeByDeviceName
						.getOneRow(_accountId, deviceName);
				if (null != deviceRow && 0 != deviceRow.deviceTypeGeneric && 0 != deviceRow.deviceTypeSpecific) {
					return new DeviceType(deviceRow.deviceTypeGeneric,
							deviceRow.deviceTypeSpecific);
				}
				return UNRECOGNIZED_DEVICE_TYPE;
			}
		} else {
			return UNRECOGNIZED_DEVICE_TYPE;
		}
	}

	/**
	 * Updates only an existing record and ignores the enable setting. For an uncached user the
	 * call just logs isUpdated=false.
	 */
	public void updateDeviceTypeCached(String user, String deviceName,
			DeviceType deviceType) {
		long timeStart = System.currentTimeMillis();
		boolean isUpdated = false;
		// update the cache
		synchronized (cache) {
			CacheRecord record = cache.get(user);
			if (null != record) {
				record.deviceTypeCache.put(deviceName, deviceType);
				isUpdated = true;
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
							"updateDeviceTypeCached", 1521, 0, "user=" + user,
							"deviceName=" + deviceName,
							"deviceType=" + deviceType, "isUpdated="
									+ isUpdated, (System.currentTimeMillis() - timeStart)
									+ "ms");
		}
	}

	/**
	 * Get the sync protocol version from the cache or from the DB
	 * 
	 * @param user
	 *            name of user
	 * @param accountId
	 *            the accountID of the user(This should be cached)
	 * @param deviceName
	 *            device name to lookup the corresponding sync protocol version
	 * @return sync protocol version
	 */
	public String getSyncProtocolVersionCached(String user, long accountId,
			String deviceName) throws PersistenceException {
		// Follows the same pattern as getDeviceTypeCached. Only non-empty version strings are
		// cached or returned; a row with a null or empty version yields null and is queried again
		// next time.
		if (null != user && !user.isEmpty()) {
			if (Configuration.isInstallLotusLive()
					&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
							.equalsIgnoreCase(user)) {
				return null;
			}
			if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
				CacheRecord record = null;
				synchronized (cache) {
					record = cache.get(user);
				}
				if ((null != record)
						&& INVALID_ACCOUNT_ID != record.accountId
						&& !record.syncProtocolVersionCache.isEmpty()) {
					String syncProtocolVersion = record.syncProtocolVersionCache
							.get(deviceName);
					if (null != syncProtocolVersion
							&& !syncProtocolVersion.isEmpty()) {
						// we have a hit, return the sync protocol version
						Stats.inc("UserCache.Hit.SyncProtocolVersion");
						return syncProtocolVersion;
					}
				}
				Stats.inc("UserCache.Miss.SyncProtocolVersion");

				// not cached, so look it up in the DB and cache the result
				if (null == record || INVALID_ACCOUNT_ID == record.accountId) {
					getAccountIdCached(user);
					synchronized (cache) {
						record = cache.get(user);
					}
					if (null == record
							|| INVALID_ACCOUNT_ID == record.accountId) {
						return null;
					}
				}
				SelectSyncProtocolVersionByDeviceName.ResultRow deviceRow = SelectSyncProtocolVersionByDeviceName
						.getOneRow(record.accountId, deviceName);
				synchronized (cache) {
					// make sure we have the current version in the cache.
					CacheRecord newrecord = getRecord(user);
					if (INVALID_ACCOUNT_ID == newrecord.accountId) {
						return null;
					}
					String syncProtocolVersion = newrecord.syncProtocolVersionCache
							.get(deviceName);
					if (null != syncProtocolVersion
							&& !syncProtocolVersion.isEmpty()) {
						return syncProtocolVersion;
					}
					if (null != deviceRow && null != deviceRow.syncProtocolVersion
							&& !deviceRow.syncProtocolVersion.isEmpty()) {
						// update the cache
						newrecord.syncProtocolVersionCache.put(deviceName,
								deviceRow.syncProtocolVersion);
						return deviceRow.syncProtocolVersion;
					}
					// nothing returned, return null
					return null;
				}
			} else {
				long _accountId = accountId;
				if (INVALID_ACCOUNT_ID == _accountId) {
					_accountId = getAccountId(user);
				}
				if (INVALID_ACCOUNT_ID == _accountId) {
					return null;
				}
				SelectSyncProtocolVersionByDeviceName.ResultRow deviceRow = SelectSyncProtocolVersionByDeviceName
						.getOneRow(_accountId, deviceName);
				if (null != deviceRow && null != deviceRow.syncProtocolVersion
						&& !deviceRow.syncProtocolVersion.isEmpty()) {
					return deviceRow.syncProtocolVersion;
				}
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Like updateDeviceTypeCached, this touches only an existing record and does not check the
	 * enable setting. A null or empty version stored here is treated as a miss by
	 * getSyncProtocolVersionCached.
	 */
	public void updateSyncProtocolVersionCached(String user,
			String deviceName, String syncProtcolVersion) {
		long timeStart = System.currentTimeMillis();
		boolean isUpdated = false;
		// update the cache
		synchronized (cache) {
			CacheRecord record = cache.get(user);
			if (null != record) {
				record.syncProtocolVersionCache.put(deviceName,
						syncProtcolVersion);
				isUpdated = true;
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
							"updateSyncProtocolVersionCached", 1667, 0, "user="
									+ user, "deviceName=" + deviceName,
							"syncProtcolVersion=" + syncProtcolVersion,
							"isUpdated=" + isUpdated, (System
									.currentTimeMillis()
									- timeStart)
									+ "ms");
		}
	}

	/**
	 * Get the mail file replica info from the cache, looking it up if it is
	 * not cached
	 * 
	 * @param user
	 *            name of user
	 * @return mail file replica info. -1 means not set/not found, 0 means no
	 *         local replica, 1 means found local and primary replica, 2 means
	 *         found local but secondary replica
	 */
	public int getMailReplicaInfoCached(String user) {
		// The monitor user is always reported as having a primary local replica. Any exception
		// from the account lookup yields MAIL_REPLICA_NOT_SET (-1). A failed replica lookup is not
		// cached, while NO_LOCAL, PRIMARY and SECONDARY results are.
		if (null != user && !user.isEmpty()) {
			if (Configuration.isInstallLotusLive()
					&& Configuration.NTS_SAAS_MONITOR_USERID.getString()
							.equalsIgnoreCase(user)) {
				return MAIL_REPLICA_LOCAL_REPLICA_IS_PRIMARY;
			}
			if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
				CacheRecord record = null;
				synchronized (cache) {
					record = cache.get(user);
				}
				if ((null != record)
						&& INVALID_ACCOUNT_ID != record.accountId
						&& MAIL_REPLICA_NOT_SET != record.mailReplicaInfo) {
					// we have a hit, return
					Stats.inc("UserCache.Hit.MailReplica");
					return record.mailReplicaInfo;
				}
				Stats.inc("UserCache.Miss.MailReplica");

				// not cached, so look it up and cache the result
				if (null == record || INVALID_ACCOUNT_ID == record.accountId) {
					try {
						// to get the accountID for user
						getAccountIdCached(user);
					} catch (Exception e) {
						// exception to return not exist.
						return -1;
					}

					synchronized (cache) {
						record = cache.get(user);
					}

					if (null == record
							|| INVALID_ACCOUNT_ID == record.accountId) {
						return MAIL_REPLICA_NOT_SET;
					}
				}

				// Runs the native lookup without holding the cache lock.
				int rc = getMailReplicaInfo(user);

				// the lookup failed, so do not cache it
				if (MAIL_REPLICA_NOT_SET == rc) {
					return MAIL_REPLICA_NOT_SET;
				}

				synchronized (cache) {
					// make sure we have the current version in the cache.
					CacheRecord newrecord = getRecord(user);
					if (INVALID_ACCOUNT_ID == newrecord.accountId) {
						return MAIL_REPLICA_NOT_SET;
					}
					newrecord.mailReplicaInfo = rc;
					return rc;
				}
			} else {
				// look it up again without using the cache.
				return getMailReplicaInfo(user);
			}
		} else {
			return MAIL_REPLICA_NOT_SET;
		}
	}

	/*--------------------------------------------------------------------------*/
	/**
	 * Determine whether the user's mail file has a replica on this server, and
	 * whether that replica is a primary or a secondary one.
	 */
	/*--------------------------------------------------------------------------*/
	private int getMailReplicaInfo(String user)
	{
		// Looks up the user's mail database and builds a set of lower-cased local names from the
		// server name, the canonical name and the full host name. The first replica whose
		// normalized server name is in that set decides the result: secondary if the configured
		// pattern finds a match in its database path, otherwise primary. For example, a local
		// replica whose path the pattern matches gives 2, and no local replica at all gives 0.
		int status = 0;
		DominoDBInfo dbInfo = new DominoDBInfo();
		status = Dispatch.getNativeAccess().lookupUser(user, true, dbInfo,
				true, false, true, "MailReplicaInfo");
		if (0 == status && dbInfo.isSet()) {
			Set<String> setLocalServerNames = new HashSet<String>();
			if (null != DominoConfig.getServerName()
					&& !DominoConfig.getServerName().isEmpty()) {
				// Server and canonical names go through the same normalization as each replica's
				// server name before lower-casing, so the two sides compare in one form. The host
				// name is only lower-cased.
				setLocalServerNames.add(StringUtil
						.normalizeCanonicalAddress(DominoConfig.getServerName())
						.toLowerCase(Locale.ENGLISH));
			}
			if (null != DominoConfig.getServerCanonicalName()
					&& !DominoConfig.getServerCanonicalName().isEmpty()) {
				setLocalServerNames.add(StringUtil.normalizeCanonicalAddress(
						DominoConfig.getServerCanonicalName()).toLowerCase(
						Locale.ENGLISH));
			}
			if (null != DominoConfig.getFullHostname()
					&& !DominoConfig.getFullHostname().isEmpty()) {
				setLocalServerNames.add(DominoConfig.getFullHostname()
						.toLowerCase(Locale.ENGLISH));
			}

			// A null pattern means every local replica is reported as primary.
			Pattern patternSecondary = ConfigurationPatternCache.getInstance()
					.getPattern(
							Configuration.NTS_MAIL_FILE_PATH_SECONDARY_REGEX_EXT,
							true);
			List<ClusterDataEntry> replicas = ClusterData
					.getReplicas(dbInfo);
			for (ClusterDataEntry cde : replicas) {
				String serverName = StringUtil.normalizeCanonicalAddress(cde
						.getServerName());
				if (null != serverName
						&& !serverName.isEmpty()
						&& (setLocalServerNames.contains(serverName
								.toLowerCase(Locale.ENGLISH)))) {
					// found local replica
					if (null != patternSecondary
							&& patternSecondary.matcher(cde.getDbPath())
									.find()) {
						// Only the first matching local replica is checked; any later local
						// replicas are never looked at.
						return MAIL_REPLICA_LOCAL_REPLICA_IS_SECONDARY;
					} else {
						return MAIL_REPLICA_LOCAL_REPLICA_IS_PRIMARY;
					}
				}
			}

			// return no local replica found.
			return MAIL_REPLICA_NO_LOCAL_REPLICA;
		}

		// return not exist.
		return MAIL_REPLICA_NOT_SET;
	}

	/**
	 * Flush all the cached data for the folderSyncing flags of a user. These
	 * values are generally cleared when a filter has changed or device
	 * association has changed, so the cached values could become invalid.
	 * 
	 * @param user
	 *            User associated with the LGUIDs being removed
	 */
	public void clearCachedFolderSyncing(String user) {
		// Drops only the folder-syncing answers. Device maps, the account ID and the other sync
		// data stay cached.
		long timeStart = System.currentTimeMillis();
		synchronized (cache) {
			CacheRecord record = cache.get(user);
			if (null != record) {
				record.folderSyncing.clear();
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
							"clearCachedFolderSyncing", 1837, 0, "user="
									+ user, (System.currentTimeMillis()
									- timeStart)
									+ "ms");
		}
	}

	/** Flush all the cached sync data for a user */
	public void clearSyncData(String user) {
		// Resets filters, dev inf entries, preferences, folder-syncing, soft-delete times and
		// reaper values. The account ID, replica, flags, device maps, ACL and dbInfo stay cached.
		long timeStart = System.currentTimeMillis();
		synchronized (cache) {
			CacheRecord record = cache.get(user);
			if (null != record) {
				record.deviceFilters = null;
				record.devInfCache.clear();
				record.devPrefs = null;
				record.folderSyncing.clear();
				record.softDeleteTimes.clear();
				record.reaperValuesForDataReap.clear();
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
					"clearSyncData", 1863, 0, "user=" + user,
					(System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Erase a single user's data from the cache, including the cached
	 * accountId mapping.
	 * 
	 * @param accountId
	 *            long account ID to remove from the cache
	 */
	public void clear(long accountId) {
		// Finds the user through the reverse map only. If that mapping was never recorded, nothing
		// is cleared. The nested clear(String) re-enters the same monitor, which Java allows.
		long timeStart = System.currentTimeMillis();
		synchronized (cache) {
			if (INVALID_ACCOUNT_ID != accountId) {
				String user = cacheAccoutId2UserName.remove(accountId);
				if (null != user && !user.isEmpty()) {
					clear(user);
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
					"clear", 1885, 0, "accountId=" + accountId,
					(System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Erase a single user's data from the cache, including the cached
	 * accountId mapping.
	 * 
	 * @param user
	 *            name of the user to remove from the cache
	 */
	public void clear(String user) {
		// Removing the record also removes its reverse mapping, so clear(long) for the same
		// account afterwards finds nothing.
		long timeStart = System.currentTimeMillis();
		synchronized (cache) {
			CacheRecord record = cache.remove(user);
			if (null != record && INVALID_ACCOUNT_ID != record.accountId) {
				cacheAccoutId2UserName.remove(Long.valueOf(record.accountId));
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
					"clear", 1904, 0, "user=" + user,
					(System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/*
	 * erase all data from the cache
	 */
	public void clear() {
		// Both maps are emptied under one lock, so no reader sees one emptied without the other.
		long timeStart = System.currentTimeMillis();
		int count = 0;
		synchronized (cache) {
			count = cache.size();
			cache.clear();
			cacheAccoutId2UserName.clear();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
					"clear", 1920, 0, "count=" + count,
					(System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Erase all the cached user records that are older than the configured
	 * lifetime value.
	 */
	private void expireCache() {
		// The lifetime setting is in minutes, so a lifetime of 30 gives 60,000 × 30 = 1,800,000
		// ms. Expired records are removed through the iterator, which avoids a
		// ConcurrentModificationException, and their reverse mappings are removed in the same
		// pass.
		long timeStart = System.currentTimeMillis();
		List<String> listExpiredKeys = new ArrayList<String>();
		long duration = 60000L * Configuration.NTS_USERCACHE_LIFETIME.getInt();

		synchronized (cache) {
			for (Iterator<Map.Entry<String, CacheRecord>> it = cache
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, CacheRecord> entry = it.next();
				CacheRecord recordValue = entry.getValue();
				if (recordValue.isExpired(duration)) {
					listExpiredKeys.add(entry.getKey());
					if (INVALID_ACCOUNT_ID != recordValue.accountId) {
						cacheAccoutId2UserName.remove(Long
								.valueOf(recordValue.accountId));
					}
					it.remove();
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
					"expireCache", 1952, 0, "count=" + listExpiredKeys.size(),
					(System.currentTimeMillis() - timeStart) + "ms",
					"expired keys=" + listExpiredKeys);
		}
	}

	/**
	 * Expire the cached items on a periodic basis and reset the desired alarm
	 * to occur again after the next interval.
	 */
	public void alarmCallback() {
		// Once quit is requested the alarm is not re-armed, so periodic expiry stops.
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "UserCacheManager",
						"alarmCallback", 1961, 0,
						"Quit has been requested, so this alarm is being aborted");
			}
			return;
		}
		// The finally block re-arms the alarm even when expiry throws, so one failure does not end
		// periodic expiry.
		try {
			expireCache();
		} finally {
			// make sure this alarm is reset if not due to quitting
			WallClock.getInstance().addAlarm(
					ALARM_NAME,
					60 * Configuration.NTS_USERCACHE_EXPINTERVAL.getInt(),
					this);
		}
	}

	/**
	 * Called when the NTS application instance is being shut down.
	 */
	public void alarmShutdown() {
		// Shutdown empties both maps; it does not remove the alarm or the configuration listener.
		clear();
	}

	/**
	 * Print the status from this cache's manager to the output stream.
	 * 
	 * @param out
	 */
	public void printStatus(PrintStream out) {
		// Holds the cache lock for the whole dump, including stream writes, so every other cache
		// operation waits until printing ends. Each record's creation time is printed along with
		// its toString.
		synchronized (cache) {
			out.append("UserCacheManager (").append(new Date().toString())
					.append("): ").append(Integer.toString(cache.size()))
					.append(" entries in the cache.").append(ISyncConstants.CRLF);
			out.flush();
			List<String> keys = new ArrayList<String>();
			keys.addAll(cache.keySet());
			try {
				// A sort failure is logged and noted in the output, and the keys are then printed
				// in hash order.
				Collections.sort(keys);
			} catch (Exception e) {
				String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE))
					XLog
							.zIMPLfine("com.pelrara.sync.caf",
									"UserCacheManager", "printStatus",
									2006, 0, msg, e);
				out.append(msg).append(ISyncConstants.CRLF);
			}
			int recordNum = 0;
			for (String key : keys) {
				CacheRecord cacheRecord = cache.get(key);
				++recordNum;
				out.append(ISyncConstants.CRLF);
				out.append("*********** Record # ").append(
						Integer.toString(recordNum));
				out.append(" Created at " + new Date(cacheRecord.birth));
				out.append(" ***********").append(ISyncConstants.CRLF);
				out.append(cacheRecord.toString());
			}
		}
	}

	/** Process the changed configuration values */
	public void configurationChanged(EnumSet<Configuration> changeSet) {
		// A change to either access list empties the whole cache, so cached ACLs and account data
		// are rebuilt on next use. The server ACL refresh runs only when its own setting is on and
		// native access is available.
		if (changeSet.contains(Configuration.NTS_ACCESS_DENY)
			|| changeSet.contains(Configuration.NTS_ACCESS_ALLOW)) {
			clear();
			if (Configuration.NTS_ACCESS_ACL_REFRESH.getBoolean()) {
				NativeAccess access = com.pelrara.sync.dca.dispatch.Dispatch
						.getNativeAccess();
				if (null != access) access.refreshServerACL();
			}

		}
	}

	/**
	 * Check the cache for a dev inf record
	 * 
	 * @param user
	 * @param deviceId
	 * 
	 * @return cache record or null
	 */
	public ValuePair getDevInfRecord(String user, DeviceID deviceId) {
		// Does not create a record. Returns null when caching is off, the user is uncached, or no
		// entry exists for the device.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord cr;
			synchronized (cache) {
				cr = cache.get(user);
			}
			return cr == null ? null : cr.devInfCache.get(Long.valueOf(deviceId.getValue()));
		} else {
			return null;
		}
	}

	/**
	 * cache the record
	 * 
	 * @param user
	 * @param deviceId
	 * @param vp
	 *            - dev inf info
	 */
	public void cacheDevInfRecord(String user, DeviceID deviceId, ValuePair vp) {
		// Creates the user's record if needed; the key is the device's numeric value.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			synchronized (cache) {
				CacheRecord cr = getRecord(user);
				if (cr != null) {
					cr.devInfCache.put(deviceId.getValue(), vp);
				}
			}
		}
	}

	/**
	 * Returns the same map object stored by cacheOldFilters, not a copy, so changes made by the
	 * caller affect the cache.
	 */
	public Map<String, String> getOldFilters(String loginName) {
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord cr;
			synchronized (cache) {
				cr = cache.get(loginName);
			}
			return cr == null ? null : cr.deviceFilters;
		} else {
			return null;
		}
	}

	/**
	 * Cache this list of folder:filter mappings
	 * 
	 * @param loginName
	 * @param devFilters
	 */
	public void cacheOldFilters(String loginName,
			Map<String, String> devFilters) {
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			synchronized (cache) {
				CacheRecord cr = getRecord(loginName);
				if (cr != null) {
					cr.deviceFilters = devFilters;
				}
			}
		}
	}

	/**
	 * This function returns a cached value for data reap
	 * 
	 * @param sessionInfo
	 * @param type
	 * 
	 * @return cached reaper value or -1 if no cached results were available.
	 */
	public long getReaperValueForDataReap(SessionInfo sessionInfo, int type) {
		// Even a read goes through getRecord, so it creates an empty record for an uncached user.
		// -1 means no cached value.
		if (!Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			return -1;
		}

		synchronized (cache) {
			CacheRecord cr = getRecord(sessionInfo.getLoginName());
			if (cr != null) {
				Long l = cr.reaperValuesForDataReap.get(type);
				if (null != l) {
					return l.longValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Set the reaper value
	 * 
	 * @param sessionInfo
	 * @param type
	 * @param value
	 */
	public void setReaperValueForDataReap(SessionInfo sessionInfo,
			int type, long value) {
		// Runs without the cache lock and relies on the synchronized map. getRecord still takes
		// the lock while finding or creating the record.
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord cr = getRecord(sessionInfo.getLoginName());
			if (cr != null) {
				cr.reaperValuesForDataReap.put(type, Long
						.valueOf(value));
			}
		}
	}

	/**
	 * Check whether a folder is syncing for a device
	 * 
	 * @param folderLguid
	 * @param deviceID
	 * @param sessionInfo
	 * @param role
	 * 
	 * @return true if this record should be synced
	 */
	public boolean getCachedFolderSyncing(long folderLguid,
			DeviceID deviceID, SessionInfo sessionInfo,
			long role) {
		// Fixed answers come before any lookup: role 1 is always true, and folder LGUIDs -100 and
		// 0 are always false. A null session is false because the query needs its account ID. With
		// caching off the database is still queried, but nothing is stored.
		if (1L == role) { // Inbox role
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
								"getCachedFolderSyncing", 2187, 0,
								"Inbox is always syncing", true);
			}
			return true;
		}

		if (-100L == folderLguid) { // All Documents is never syncing
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
								"getCachedFolderSyncing", 2193, 0,
								"All Documents (-100) is never syncing", false);
			}
			return false;
		}

		if (0 == folderLguid) { // zero is an invalid folder LGUID and should
			// not be syncing clients
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
								"getCachedFolderSyncing", 2201, 0,
								"Folder LGUID zero is never syncing", false);
			}
			return false;
		}

		if (null == sessionInfo) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
								"getCachedFolderSyncing", 2207, 0,
								"FolderLGUID=" + folderLguid,
								"Role="
										+ role,
								"SessionInfo is null which prevents querying the DB; defaulting to false",
								false);
			}
			return false;
		}

		Map<String, Boolean> cachedFolderSyncing = null;
		if (Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			CacheRecord cr;
			synchronized (cache) {
				cr = cache.get(sessionInfo.getLoginName());
			}
			if (cr != null) {
				cachedFolderSyncing = cr.folderSyncing;
			}
		}
		// For example, folder LGUID 42 with role 3 gives the device ID's string form followed by
		// "-42-3".
		String key = deviceID.toString() + '-' + folderLguid + '-' + role;
		if (null != cachedFolderSyncing) {
			Boolean cached = cachedFolderSyncing.get(key);
			if (cached != null) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.caf",
							"UserCacheManager", "getCachedFolderSyncing", 2232, 0,
							"FolderLGUID=" +folderLguid,
							"Role=" + role,
							"Cached", cached
									.booleanValue());
				}
				return cached.booleanValue();
			}
		}

		try {
			SelectFolderSyncing.ResultRow r = SelectFolderSyncing.getOneRow(sessionInfo
					.getAccountIDLong(), folderLguid, deviceID.getValue());
			if (r != null) {
				// True only when the row's tsChangeData equals 3; any other value caches and
				// returns false.
				Boolean bool = Boolean.valueOf(r.tsChangeData == 3);
				if (null != cachedFolderSyncing) {
					cachedFolderSyncing.put(key, bool);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.caf",
							"UserCacheManager", "getCachedFolderSyncing", 2248, 0,
							"FolderLGUID=" + folderLguid,
							"Role=" + role, bool);
				}
				return bool.booleanValue();
			}
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.caf", "UserCacheManager",
						"getCachedFolderSyncing", 2254, 0, e);
			return false;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "UserCacheManager",
						"getCachedFolderSyncing", 2258, 0, e);
			return false;
		}
		if (XLog.isLoggable(XLog.FINE)) {
			XLog
					.zIMPLfine("com.pelrara.sync.caf",
							"UserCacheManager",
							"getCachedFolderSyncing",
							2261,
							0,
							"Query returned no items, so defaulting to false for this item.  FolderLGUID="
									+ folderLguid + ", Role=" + role);
		}

		// A missing row is cached as false, so later calls for this key skip the query until the
		// folder-syncing cache is cleared.
		if (null != cachedFolderSyncing) {
			cachedFolderSyncing.put(key, Boolean.FALSE);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf", "UserCacheManager",
							"getCachedFolderSyncing", 2267, 0,
							"FolderLGUID=" + folderLguid,
							"Role=" + role,
							"Not found; defaulting to false", false);
		}

		return false;
	}

	/**
	 * Get the cached data change delete time for a user. If no cached data is
	 * found, this returns zero.
	 * 
	 * @param sessionInfo
	 *            SessionInfo object
	 * @param deviceID
	 *            DeviceID object
	 * @param type
	 *            Additional information specifying what is being synced
	 * @return time of the oldest deleted data for the device/fieldID, or zero
	 *         if no cached results were available.
	 */
	public long getCachedSoftDeleteTime(SessionInfo sessionInfo,
			DeviceID deviceID, FieldID type) {
		// Returns zero for "unknown". That covers caching off, a null session, device or field, an
		// uncached user, or no entry for the key. Unlike the reaper getter, it never creates a
		// record.
		if (!Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf",
						"UserCacheManager", "getCachedSoftDeleteTime", 2283,
						0, "DeviceID=" + deviceID, "FieldID=" + type,
						"Cache is disabled; defaulting to zero", "rv=0");
			}
			return 0;
		}

		if (null == sessionInfo) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager", "getCachedSoftDeleteTime",
								2289, 0, "DeviceID=" + deviceID, "FieldID="
										+ type,
								"SessionInfo is null which prevents checking the cache; defaulting to zero",
								"rv=0");
			}
			return 0;
		}

		if (null == deviceID || null == type) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager", "getCachedSoftDeleteTime",
								2296, 0, "DeviceID=" + deviceID, "FieldID="
										+ type,
								"DeviceID or FieldID is null which prevents checking the cache; defaulting to zero",
								"rv=0");
			}
			return 0;
		}
		CacheRecord cr;
		synchronized (cache) {
			cr = cache.get(sessionInfo.getLoginName());
		}

		if (null == cr) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager", "getCachedSoftDeleteTime",
								2308, 0, "DeviceID=" + deviceID, "FieldID="
										+ type,
								"User was not found in the cache; defaulting to zero",
								"rv=0");
			}
			return 0;
		}
		// The key is built from the toString of the DeviceID and FieldID joined with ':'. The
		// setter must build it the same way to match.
		Long l = cr.softDeleteTimes.get(deviceID + ":" + type);
		if (null == l) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager", "getCachedSoftDeleteTime",
								2316, 0, "DeviceID=" + deviceID, "FieldID="
										+ type,
								"Time was not found in the cache; defaulting to zero",
								"rv=0");
			}
			return 0;
		}
		return l.longValue();
	}

	/**
	 * Set the cached soft delete time
	 * 
	 * @param sessionInfo
	 * @param deviceID
	 * @param type
	 * @param time
	 */
	public void setCachedSoftDeleteTime(SessionInfo sessionInfo,
			DeviceID deviceID, FieldID type, long time) {
		// The same guards as the getter apply. A time for a user with no cached record is dropped,
		// since this method, unlike setReaperValueForDataReap, does not create one.
		if (!Configuration.NTS_USERCACHE_ENABLED.getBoolean()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager",
								"setCachedSoftDeleteTime", 2337, 0,
								"DeviceID=" + deviceID, "FieldID=" + type,
								"Cache is disabled");
			}
			return;
		}

		if (null == sessionInfo) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager",
								"setCachedSoftDeleteTime", 2343, 0,
								"DeviceID=" + deviceID, "FieldID=" + type,
								"SessionInfo is null which prevents updating the cache");
			}
			return;
		}

		if (null == deviceID || null == type) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager",
								"setCachedSoftDeleteTime", 2350, 0,
								"DeviceID=" + deviceID, "FieldID=" + type,
								"DeviceID or FieldID is null which prevents updating the cache");
			}
			return;
		}
		CacheRecord cr;
		synchronized (cache) {
			cr = cache.get(sessionInfo.getLoginName());
		}

		if (null == cr) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf",
								"UserCacheManager",
								"setCachedSoftDeleteTime", 2362, 0,
								"DeviceID=" + deviceID, "FieldID=" + type,
								"User was not found in the cache");
			}
			return;
		}
		// Runs without the cache lock and relies on the synchronized map. A later value for the
		// same device and field replaces the earlier one.
		cr.softDeleteTimes.put(deviceID + ":" + type, Long
				.valueOf(time));
	}

}
