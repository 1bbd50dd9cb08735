package com.pelrara.sync.db;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.SelectAllFromAccount;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.TravelerServerInfo;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.db.queries.InsertMoveUserMove;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectSchema;
import com.pelrara.sync.db.queries.SelectMoveUserWithAccountId;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.util.Stats;
import java.util.List;
import com.pelrara.sync.db.queries.MoveSelectBindForUser;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.db.queries.InsertAccountMove;
import com.pelrara.sync.db.queries.InsertDeviceMove;
import com.pelrara.sync.db.queries.InsertFilterDataMove;
import com.pelrara.sync.db.queries.MoveSelectAllDevice;
import com.pelrara.sync.db.queries.SelectFilterList;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.db.queries.InsertGudTimestampMove;
import com.pelrara.sync.db.queries.InsertLogSettings;
import com.pelrara.sync.db.queries.InsertRecordMappingMove;
import com.pelrara.sync.db.queries.InsertSyncTimestampMove;
import com.pelrara.sync.db.queries.InsertTsFieldNameMove;
import com.pelrara.sync.db.queries.LogSettingsSelectProperty;
import com.pelrara.sync.db.queries.MoveSelectTSGudTS;
import com.pelrara.sync.db.queries.MoveSelectTSRecordMap;
import com.pelrara.sync.db.queries.MoveSelectTSSyncTS;
import com.pelrara.sync.db.queries.MoveSelectTsFieldName;
import com.pelrara.sync.db.queries.MoveSelectTsFieldNameAll;
import com.pelrara.sync.db.queries.MoveSelectTsFieldNameId;
import com.pelrara.sync.db.queries.UpdateRecordMappingMigrateFolderGudRecMove;
import com.pelrara.sync.db.queries.UpdateTsGudTimestampMigrateFolderRecMove;
import com.pelrara.sync.db.queries.InsertGraduatedSyncMove;
import com.pelrara.sync.db.queries.InsertGudRecordExMove;
import com.pelrara.sync.db.queries.InsertGuidMappingInsertLongMove;
import com.pelrara.sync.db.queries.InsertInvMapMove;
import com.pelrara.sync.db.queries.InsertListenerMove;
import com.pelrara.sync.db.queries.InsertSecurityRecordMove;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolderMove;
import com.pelrara.sync.db.queries.MoveSelectAllInvMap;
import com.pelrara.sync.db.queries.MoveSelectGraduatedSync;
import com.pelrara.sync.db.queries.MoveSelectGudEx;
import com.pelrara.sync.db.queries.MoveSelectGuidMap;
import com.pelrara.sync.db.queries.MoveSelectSecRecords;
import com.pelrara.sync.db.queries.MoveSelectTSGlobal;
import com.pelrara.sync.db.queries.MoveSelectTSGlobalWithDominoName;
import com.pelrara.sync.db.queries.MoveSelectTsSyncFolder;
import com.pelrara.sync.db.queries.MoveSelectUserWithUserName;
import com.pelrara.sync.db.queries.NewUserAccountsMove;
import com.pelrara.sync.admin.addin.StopSync;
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
import com.pelrara.sync.db.queries.MoveSelectCalInstanceMap;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import com.pelrara.sync.db.queries.MoveSelectAccountsInMoveState;
import com.pelrara.sync.db.queries.MoveSelectCountAccountNotMoved;
import com.pelrara.sync.db.queries.MoveSelectCountAccountsInMoveStateAlg;
import com.pelrara.sync.db.queries.MoveSelectDupGuidMap;
import com.pelrara.sync.push.AbstractMonitorRunnable;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.db.queries.MoveSelectAccountsAllMoveState;
import com.pelrara.sync.db.queries.MoveSelectAllMoveUser;
import com.pelrara.sync.db.queries.SelectAllFromAccountWhereAccountId;
import com.pelrara.sync.db.queries.SelectMoveUserWithDomName;
import com.pelrara.sync.util.DBConnectionInfo;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.SaaSTravelerServersMap;

/**
 * Moves a user between servers. Holds the user lookup and the checks that tell whether the
 * user's mail server is the local one as a primary, secondary or DR server.
 */
public class MoveUserCommand extends MoveUser {

    // Traveler move status values
    public static final long TRAVELER_MOVE_IN_PROGRESS = 0x08;
    /**
     * The three status values are the account flag bits 8, 16 and 32; the same numbers appear as
     * literals in the claim inserts, in the subtractions in accountMove and in the state queries
     * of showMove, clearAll and dump.
     */
    public static final long TRAVELER_MOVE_FAILED = 0x10;
    public static final long TRAVELER_MOVE_SUCCEEDED = 0x20;

    // Traveler move status strings
    public static final String TRAVELER_MOVE_IN_PROGRESS_STR = "Move In Progress";
    /**
     * Display strings that pair with the status bits above.
     */
    public static final String TRAVELER_MOVE_FAILED_STR = "Move Failed";
    public static final String TRAVELER_MOVE_SUCCEEDED_STR = "Move Succeeded";

    // Traveler Move Transaction manager ID
    public static final String TRAVELER_MOVE_TRANSACTION_MANAGER = "Move Transaction Manager";

    /**
   * Used to look up foreign UIDs.
   */
    public ForeignUIDManager uidManager = null;
    public boolean isFailure = false;
    /**
	 * user forcing move.
	 */
    public boolean isForce = false;
    /**
	 * user forcing preserve.
	 */
    public boolean isPreserve = false;

    /**
     * Static, so one flag is shared by every command in the process: each constructor and clearAll
     * reset it to false, and every per-table loop and every step of exceuteMoveQueries stops when
     * it is set.
     */
    public static boolean isQuitRequested = false;

    /**
	 * name of the user being moved
	 */
    public String user;
    /**
   * The id of the user's subscription
   */
    public String subscriberId;
    /**
   * The name of the destination cluster
   */
    public String destination = null;

    /**
	 * sub info of the user being moved
	 */
    public TDSUser tdsUser = null;

    /**
     * Maps an id on the source database to the id newly allocated on the destination;
     * tsFieldNameMove puts field-name ids here and tsGudTimestampMove puts record ids, and the
     * later tables read both kinds from this one map to rewrite their foreign keys.
     */
    Map<Long, Long> gudMap = Collections.synchronizedMap(new HashMap<>(300));
    /**
     * Old device id to new device id, filled by tsSyncTimestampMove; record mapping and calendar
     * instance rows only read it, while pushMove removes each entry it uses, so a device can take
     * only one push row.
     */
    final Map<Long, Long> devMap = Collections.synchronizedMap(new HashMap<>(2));
    final Map<Long, Long> fieldMap = Collections.synchronizedMap(new HashMap<>());
    /** Table count map */
    final Map<String, Integer> tableCountMap = Collections.synchronizedMap(new HashMap<>(10));
    /**
     * Folder ids met in tsGudTimestampMove before the folder's own row had been given a new id;
     * tsRecordMappingMove rewrites them once every record has its new id.
     */
    final Set<Long> missedEmailFolders = Collections.synchronizedSet(new HashSet<>());
    /**
	 * Account Table Row for the user being moved
	 */
    public SelectAllFromAccount.ResultRow[] accountResultRow;
    /**
	 * AccountId of the user moving from this server
	 */
    long oldAccId;
    /**
     * Account id allocated on the destination by accountMove; every target insert and every target
     * count in validateMove is keyed by it, so accountMove must run before all other table copies.
     */
    long newAcctId;
    /**
	 * AccountId of the user being moved, cached before.
	 */
    public UserCacheManager.AccountIdCached accountId;
    /**
	 * AccountId of the user already present on the destination server
	 */
    long preExistAccId;
    //array of DB credentials. DB Username = [0], password = [1]
    private String[] credentials;
    /**
     * toString prints this value until createConnection stores the URL read from the cluster
     * document.
     */
    private String dbConnectionURL = "\"\"";
    /**
	 * Start time of Move, in milliSeconds
	 */
    private long startTime = System.currentTimeMillis();

    /**
     * On Lotus Live installs the argument is resolved through TDS by its form: text with '=' is a
     * Notes DN, text with '@' an internet address, anything else a subscriber id; in each case
     * user becomes the record's DN. Other installs keep the name as given and leave tdsUser null.
     */
    public MoveUserCommand(String user, String destination) {

        isQuitRequested = false;
        this.user = user;
        this.destination = destination;
        if (Configuration.isInstallLotusLive()) {
            if (user.contains("=")) {
                tdsUser = TDSUtil.lookupUserByNotesDN(user);
                subscriberId = tdsUser.getSubscriberID();
                this.user = tdsUser.getDNName();
            } else if (user.contains("@")) {
                tdsUser = TDSUtil.lookupUserByInetAddress(user);
                subscriberId = tdsUser.getSubscriberID();
                this.user = tdsUser.getDNName();
            } else {
                tdsUser = TDSUtil.lookupUserBySubscriberID(user);
                subscriberId = tdsUser.getSubscriberID();
                this.user = tdsUser.getDNName();
            }
            // The word HOME, in any case, keeps the cluster stored in TDS; any other destination
            // replaces the record's cluster name, which createConnection later uses to find the
            // target database.
            if (!"HOME".equalsIgnoreCase(destination)) {
                tdsUser.setClusterName(destination);
            }
        }
    }

    /**
     * Resolves the user through TDS whatever the install type, by the same '=', '@', subscriber-id
     * rule, and keeps the force and preserve options for the execute methods. The destination is
     * applied to the TDS record's cluster name but is not stored in the destination field, and
     * user keeps the text as passed in.
     */
    public MoveUserCommand(String user, String destination, boolean isForce, boolean isPreserve) {

        isQuitRequested = false;
        this.user = user;
        // Every lookup branch sets subscriberId, so a later getTDSUser call looks up the same user.
        subscriberId = null;
        this.isForce = isForce;
        this.isPreserve = isPreserve;
        if (user.contains("=")) {
            tdsUser = TDSUtil.lookupUserByNotesDN(user);
            subscriberId = tdsUser.getSubscriberID();
        } else if (user.contains("@")) {
            tdsUser = TDSUtil.lookupUserByInetAddress(user);
            subscriberId = tdsUser.getSubscriberID();
        } else {
            tdsUser = TDSUtil.lookupUserBySubscriberID(user);
            subscriberId = tdsUser.getSubscriberID();
        }
        if (!"HOME".equalsIgnoreCase(destination)) {
            tdsUser.setClusterName(destination);
        }
    }

    /**
     * Takes an already resolved TDS record; user becomes its DN and subscriberId stays null.
     */
    public MoveUserCommand(TDSUser user, String destination) {

        isQuitRequested = false;
        tdsUser = user;
        subscriberId = null;
        this.user = tdsUser.getDNName();
        if (!"HOME".equalsIgnoreCase(destination)) {
            tdsUser.setClusterName(destination);
        }
    }


    /**
     * Replaces tdsUser with a fresh lookup by subscriberId, so a cluster name set earlier on the
     * old record object is lost; destination is applied only when the fresh record has no cluster
     * name at all. user is then reset to the record's DN.
     */
    public void getTDSUser() { // This method gets the TDS Admin User record
        tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
        if (null == tdsUser.getClusterName()) {
            tdsUser.setClusterName(destination);
        }

        user = tdsUser.getDNName();
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "getTDSUser", 268, 0, "User is " + user);
        }
    }

    /**
     * Loads the TDS record on first use, then compares its secondary Traveler server name with
     * this server's name, ignoring case. A record with no secondary name makes equalsIgnoreCase
     * throw NullPointerException to the caller.
     */
    public boolean isSecondaryServer() { // Is the user's Traveler Secondary Server
        // the same name as this backend Server?

        if (null == tdsUser) {
            getTDSUser();
        }

        String mailServer = tdsUser.getMailServer2(); // Get the TDS record's Traveler Secondary Server Name
        String thisServer = TravelerServerInfo.getLocalServerInfo().getName(); // get this backend server name

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "isSecondaryServer", 285, 0,
                    "TDS Secondary traveler server domino name= " + mailServer + ", this server TSI domino name= "
                            + thisServer);
        }

        // See if the user's secondary server name and this server name match to determine
        // if it is the secondary server
        boolean isSecondary = mailServer.equalsIgnoreCase(thisServer);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserCommand", "isSecondaryServer", 288, 0, isSecondary);
        }
        return isSecondary;
    }

    /**
     * Same test as isSecondaryServer against the record's DR secondary server name (mail server
     * 4).
     */
    public boolean isDRSecondaryServer() { // Is the user's DR Traveler Secondary Server the same as this backend
        // Server for the user's cluster?

        if (null == tdsUser) {
            getTDSUser();
        }

        String mailServer = tdsUser.getMailServer4(); // Get the TDS record's Traveler DR Secondary Server Name
        String thisServer = TravelerServerInfo.getLocalServerInfo().getName(); // get this backend server name

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "isDRSecondaryServer", 306, 0,
                    "TDS DR Secondary traveler server domino name= " + mailServer
                    + ", this server TSI domino name= " + thisServer);
        }

        // See if the user's DR secondary server name and this server name match
        boolean isSecondary = mailServer.equalsIgnoreCase(thisServer);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserCommand", "isDRSecondaryServer", 309, 0, isSecondary);
        }
        return isSecondary;
    }

    /**
     * Same test against the record's primary Traveler server name; for example "Srv1/Org" and
     * "SRV1/ORG" count as a match.
     */
    public boolean isPrimaryServer() { // Is the user's Traveler Server the same name as this backend Server?

        if (null == tdsUser) {
            getTDSUser();
        }

        String mailServer = tdsUser.getMailServer(); // Get the TDS record's Traveler Server Name
        String thisServer = TravelerServerInfo.getLocalServerInfo().getName(); // get this backend server name

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "isPrimaryServer", 327, 0,
                    "TDS Primary traveler server domino name= " + mailServer + ", this server TSI domino name= "
                            + thisServer);
        }

        // See if the user's primary server name and this server name match to determine
        // if it is the primary server
        boolean isPrimary = mailServer.equalsIgnoreCase(thisServer);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserCommand", "isPrimaryServer", 330, 0, isPrimary);
        }
        return isPrimary;
    }

    /**
     * Same test against the record's DR primary server name (mail server 3).
     */
    public boolean isDRPrimaryServer() { // Is the user's DR Traveler Server the same as this backend Server for the
        // user's cluster?

        if (null == tdsUser) {
            getTDSUser();
        }

        String mailServer = tdsUser.getMailServer3(); // Get the TDS record's Traveler DR Server Name
        String thisServer = TravelerServerInfo.getLocalServerInfo().getName(); // get this backend server name

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "isDRPrimaryServer", 348, 0,
                    "TDS DR Primary traveler server domino name= " + mailServer
                    + ", this server TSI domino name= " + thisServer);
        }

        // See if the user's DR primary server name and this server name match
        boolean isPrimary = mailServer.equalsIgnoreCase(thisServer);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserCommand", "isDRPrimaryServer", 351, 0, isPrimary);
        }
        return isPrimary;
    }

    /**
     * True when this server holds any of the four roles for the user. The checks short-circuit in
     * the order primary, DR primary, secondary, DR secondary, so later lookups are skipped once
     * one matches; under JUnit the answer is false with no TDS access.
     */
    public boolean isThisCluster() {
        if (MainTaskUtil.runningJunit) {
            return false;
        }

        if (isPrimaryServer() || isDRPrimaryServer() || isSecondaryServer() || isDRSecondaryServer()) {
            return true;
        }
        return false;
    }

    /**
     * Always re-reads the TDS record before answering, so the result reflects TDS now and not the
     * record cached by a constructor.
     */
    public String queryCurrentPrimary() {
        getTDSUser();
        return tdsUser.getMailServer();
    }

    /**
     * Compares the given cluster with this server's configured cluster name, ignoring case; a null
     * on either side gives false rather than an exception.
     */
    public boolean isDestinationThisCluster(String destinationCluster) {
        String thisCluster = ConfigurationBackendDomino.getClusterName();
        if (null != thisCluster && null != destinationCluster) {
            return destinationCluster.equalsIgnoreCase(thisCluster);
        }
        return false;
    }

    // Accessor and setter methods
    public String getUser() {
        // Returns the cached name when set; otherwise it loads the TDS record, which also sets
        // user from its DN. Any exception during the lookup is logged and turned into a null
        // result.
        try {
            // exit if we already have the user
            if (null != user) {
                return user;
            }

            getTDSUser(); // Get user from the TDS
            if (null == tdsUser) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "getUser", 404, 0,
                            "tdsUser is Null when it shouldn't be.");
                }
            } else {
                if (null == user) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "getUser", 408, 0,
                                "user is Null when it shouldn't be.");
                    }
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserCommand", "getUser", 411, 0, user);
            }
            return user;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "getUser", 416, 0, e);
            }
            return null;
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

	/**
	 * This method executes a single move user command.
	 * @return true if the move is a success else false
	 */
	public boolean executeMove() {

		// Reset here, not only at construction, so the duration histogram and the "Move took" log
		// measure this run and not the time the command waited before it.
		startTime = System.currentTimeMillis();
		// Starts empty so that the keep-target-data path, which never runs the copy, is judged as
		// having no failures.
		Set<String> failureSet = new HashSet<String>();
		boolean moveSuccess = false;
		boolean isBindTarget = false;
		Stats.inc("Move.Count.Attempted");

		try {
			// On Lotus Live a move TDS rejects ends at once, before any connection, binding or
			// flag change; it counts as failed but adds no duration to the histogram.
			if (Configuration.isInstallLotusLive()) {
				if (!TDSUtil.validateMove(tdsUser)) {
					Stats.inc("Move.Count.Failed");
					return false;
				}
			}

			// Every target query below runs on the per-thread move connection, so it is opened
			// first; a failure is finalized through markMoveCompleted like any other failed move.
			if (!createConnection()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",
							"executeMove", 450, 0,"MoveUser: Unable to establish connection to destination database server.");
				}
				return markMoveCompleted(false, isForce);
			}

			//get the row for this user from the account table
			accountResultRow = SelectAllFromAccount.getArray(user);

			// Two or more account rows for one name cannot be moved. The cached account is still
			// loaded so that markMoveCompleted can set the failed flag on it.
			if (accountResultRow != null && accountResultRow.length > 1) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 458, 0,"MoveUser: Multiple account rows for specified user. Unable to move with duplicates.");
				}

				accountId = UserCacheManager.getInstance().getAccountIdCached(user);
				return markMoveCompleted(false, isForce);
			} else if (accountResultRow != null && accountResultRow.length == 1) {
				accountId = UserCacheManager.getInstance().getAccountIdCached(user);

				// A move already in progress ends here without calling markMoveCompleted, so the
				// running move's flags, binding and MOVE_USER row are left untouched.
				if(accountId.isMoveInProgress()){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 467, 0,"MoveUser: User is already in \"Move in Progress\" state.");
					}

					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				// An account already marked succeeded is likewise left as it is and the attempt is
				// counted as failed.
				if (accountId.isTravelerMoveSucceeded()){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 476, 0,"MoveUser: User is already in \"Move Succeeded\" state.");
					}

					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				// Source account id; every source select in the table copies reads by this id.
				oldAccId = accountResultRow[0].retAccountId;

				//bind the user to this server
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 486, 0,"MoveUser: Binding " + user + " to this server.");

				}
				// Binds the user to this server with a hold of 3600000 ms, which is one hour; the
				// hold is released through unbindPermHold in markMoveCompleted on failure or in
				// the cleanup paths.
				LoadBalancer.getInstance().bindToLocal(user,
						accountResultRow[0].retAccountId,
						3600000L,
						true,
						true);

				try {
					String serverHostname = DominoConfig.getFullHostname();
					// An empty configured server name falls back to the full hostname, so the
					// claim below always records some name for this server.
					String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();

					// The MOVE_USER row for the source account is a claim that tells other servers
					// which one is running this user's move.
					SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);

					if(rr == null) {
						// No claim yet, so this server claims the move with flag value 8.
						InsertMoveUserMove.execute(oldAccId, serverName, 8L);
					} else {
						// A claim by another server, matched against both this server's name and
						// its hostname, stops the move without force; the return comes before any
						// flag change.
						if(!rr.domName.equalsIgnoreCase(serverName) && !rr.domName.equalsIgnoreCase(serverHostname)) {
							if(!isForce) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 539, 0, "MoveUser: Detected another server " + rr.domName + " executing move for this user. This server will not perform any actions for the user.");
								}
								Stats.inc("Move.Count.Failed");
								return false;
							}
						}
						// With force the existing claim is deleted and rewritten for this server,
						// whether it belonged to another server or to this one.
						if (isForce) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 547, 0, "MoveUser: Detected another server " + rr.domName + " executing move for this user. Force action is enabled, this server will now execute the user move and will override the existing move.");
							}
							DeleteMoveUserMove.execute(oldAccId);
							InsertMoveUserMove.execute(oldAccId, serverName, 8L);
						}
					}
				} catch (Exception e) {
					// Any error while reading or writing the claim ends the move as failed.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 555, 0, e);
					}
					Stats.inc("Move.Count.Failed");
					return false;
				}

				//Do not perform dest validation for TDS only users.
				if(Configuration.isInstallLotusLive() && null != tdsUser) {
					// A Lotus Live user who is inactive, or subscribed to neither Traveler nor
					// Hawthorn, needs no data on the target, so the move is finalized as a success
					// without copying anything.
					if(!tdsUser.isActive() || (!tdsUser.isTravelerSubscriber() && !tdsUser.isHawthornSubscriber())) {
						return markMoveCompleted(true, isForce);
					}
				}

				//make sure we're pulling from a receiving server that matches our schema version exactly
				MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
				// The first select reads the destination's schema version through the move
				// connection, the second reads the local one; the copy goes ahead only when the
				// two match, ignoring case.
				MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 570, 0, "MoveUser: Pushing server schema: "
							+ thisSchema.schemaVersion+" Pulling server schema: " + destSchema.schemaVersion);
				}
				// Read before any delete, to learn whether the target already holds an account row
				// for this user and under which id.
				SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
				// Rows copied between different schema versions could not be trusted, so a
				// mismatch fails the move before any data is touched.
				if (!destSchema.schemaVersion.equalsIgnoreCase(thisSchema.schemaVersion)){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 577, 0,
								"MoveUser: Receiving server's schema does not match. This server schema is "
										+ thisSchema.schemaVersion+". The destination server schema is "
										+destSchema.schemaVersion);
					}
					return markMoveCompleted(false, isForce);
				} else {
					// The four arguments are in-progress, failed, succeeded and succeeded-pending,
					// as the other calls in this class use them; only in-progress is set while the
					// tables are copied.
					accountId.setAllMoveFlags(true,false,false,false);

					//do the prePush operations
					List<MoveSelectPush.ResultRow> rs = prePushMove();

					//prevent sync
					preventSync();

					// Target data for the user without the preserve option: if the user is not
					// active on the target the old target rows are deleted first, so the copy does
					// not collide with them. deleteMove reuses the move connection already bound
					// to this thread.
					if (preExistAccIdRR != null && !isPreserve) {
						preExistAccId = preExistAccIdRR.retAccountId;
						isBindTarget = checkBindTable(preExistAccId);
						if (!isBindTarget) {
							//Delete move from destination
							deleteMove(false);
						}
					}

					//the preserve flag and data on the destination cause us to do nothing
					if (isBindTarget || (preExistAccIdRR != null && isPreserve)) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 614, 0, "MoveUser: Data exists on target server for user " +
								user +". Preserving data and marking move state as succeeded.");
						}
					}
					//execute the move (pull queries)
					else if (!isPreserve || preExistAccIdRR == null) {
						// A null set means a quit was requested; exceuteMoveQueries has already
						// called markMoveCompleted, so this method only returns.
						failureSet = exceuteMoveQueries(false, rs);
						if (null == failureSet) return false;
					}

					//determine whether the move is a success and update the accountTable

					//success if no failures and no integrity check detects a problem
					if(!isBindTarget && (!isPreserve || preExistAccIdRR == null)) {
						// A copy counts only when no table failed and validateMove(false) finds
						// the target counts equal to those recorded in tableCountMap during the
						// copy.
						if(failureSet.isEmpty() && validateMove(false)) {
							moveSuccess = markMoveCompleted(true, isForce);
						} else {
							moveSuccess = markMoveCompleted(false, isForce);
						}
					}
					else {
						// The keep-data path is finalized as a success without validation, because
						// nothing was copied.
						moveSuccess = markMoveCompleted(true, isForce);
					}

					//logging
					if (moveSuccess) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 638, 0, "MoveUser: User Move for " +
								user + " succeeded.");
						}
					} else {
						// With force, markMoveCompleted sets the succeeded flag even when it
						// returns false, so the tables that failed are listed here for the log.
						if (isForce) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 642, 0,
									"MoveUser: User Move for " + user +
									" failed, but marking as succeeded due to -Force flag. Exceptions caught moving these tables: ");
							}
							for (String m: failureSet) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 646,0,"MoveUser: " + m);
								}
							}
						} else {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 651, 0, "MoveUser: User Move for " +
									user + " failed, exceptions caught moving these tables: ");
							}
							for (String m: failureSet) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 654, 0, "MoveUser: " + m);
								}
							}
						}
					}

					//delete admin records after a successful move

					if (moveSuccess) {
						// After a successful move the device, user and security records are
						// removed through the non-target delete variants; a failure here is only
						// logged and does not change the move result.
						if(deleteAdminRecords()) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 662, 0,
										"MoveUser: Successfully deleted Admin records for " + user + " post-move.");
							}
						} else {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 666, 0,
										"MoveUser: Failed to delete Admin records for " + user + " post-move.");
							}
						}
					}
					return moveSuccess;
				}
			}
			// move beyond this point only to handle lotus live "only tds" users
			else {
				// this user doesn't exist, so we assume this only has tds records...
				Stats.inc("Move.Count.TDSOnly");

				// for this case we need to modify the tds records...
				if (Configuration.isInstallLotusLive() && null != tdsUser
						&& tdsUser.isTravelerPoolUser() && tdsUser.isTravelerSubscriber()) {
					// Reached when the account table has no row for the user. On Lotus Live a
					// Traveler pool subscriber only needs the TDS subscription moved to the new
					// cluster.
					if(XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 496, 0, "Updating TDS records for user " + tdsUser.getDNName());
					}

					// The result of the TDS update decides success; on server role 14 the
					// subscriber counts are also moved from this HA cluster to the user's cluster.
					if (TDSUtil.setTravelerSubscription(tdsUser))  {
						Stats.inc("Move.Count.Succeeded");
						Stats.inc("Move.Location." +
								tdsUser.getClusterName());
						Stats.addToHistogram(
								"Move.Time.Histogram.",
								Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
								Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
								(int) ((System.currentTimeMillis() - startTime)/1000));

						if (Configuration.SAAS_SERVER_ROLE.getInt() == 14) {
							modifySubscriberCount(true);
						}

						return true;
					}
					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				// With no account row and no TDS update to make, the move is counted as a success
				// without any change.
				Stats.inc("Move.Count.Succeeded");
				Stats.inc("Move.Location." +
						tdsUser.getClusterName());
				Stats.addToHistogram(
						"Move.Time.Histogram.",
						Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
						Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
						(int) ((System.currentTimeMillis() - startTime)/1000));

				return true;
			}
		}
		catch (PersistenceException pe) {
			// Database and binding errors finalize the move as failed, which also lets the user
			// sync here again and releases the one-hour hold when the account row was read.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 674, 0,
						"Exception caught during move user:" + toString(), pe);
			}
			return markMoveCompleted(false, isForce);
		} 
		catch (UserPermBoundException bpe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 679, 0,
						"Error binding user " +user+ " to this server for Move:" + toString(), bpe);
			}
			return markMoveCompleted(false, isForce);
		} 
		catch (LoadBalancerUnserviceableRequestException lbr) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 684, 0,
						"Error binding user " +user+ " to this server for Move:" + toString(), lbr);
			}
			return markMoveCompleted(false, isForce);
		}
	}
	
	/**
	 * Runs the move on a pool thread with no return value. It differs from executeMove in binding
	 * before opening the connection and in finishing through markMoveCompletedAPI, whose success
	 * path sets succeeded-pending and enqueues this command again instead of setting succeeded.
	 * Under JUnit nothing runs.
	 */
	public void executeMoveRunnable()
	{
		
		if (MainTaskUtil.runningJunit)
			return;
		Runnable runnable = new Runnable() {
			public void run() {
				// Local start time, because the runnable measures its own run for the histogram.
				long _startTime = System.currentTimeMillis();
				Set<String> failureSet = new HashSet<String>();
				boolean moveSuccess = false;
				boolean isBindTarget = false;
				// Inc stats for attempt of user move
				Stats.inc("Move.Count.Attempted");
				
				// Each run reads the TDS record again by subscriberId and applies the destination
				// to the fresh record, so the command can be queued and run later against current
				// TDS data.
				tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
				
				// need to be able to call move with cluster as a parameter 
						if(!"HOME".equalsIgnoreCase(destination)){				
							tdsUser.setClusterName(destination);
						}
				user = tdsUser.getDNName();
				
			
				
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.db","MoveUserCommand","run",719, 0, "User is "+user);
				
				try {
					accountResultRow = SelectAllFromAccount.getArray(user);
					// Only an account with exactly one row is moved; a missing or duplicated row
					// is only logged with "Account record not found."
					if (accountResultRow != null && accountResultRow.length == 1) {
						
						accountId = UserCacheManager.getInstance().getAccountIdCached(user);
						
						// Succeeded-pending is checked first, since markMoveCompletedAPI sets that
						// state and a queued rerun of the same user must not start a second copy.
						if (accountId.isTravelerMoveSucceededPending()) {
							
							if(XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",731, 0, "MoveUser: User is already in \"Move Succeeded Pending\" state.");
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
									(int)((System.currentTimeMillis() - _startTime) / 1000));
							return;
						} else if (accountId.isTravelerMoveSucceeded()) {
							
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",740, 0, "MoveUser: User is already in \"Move Succeeded\" state.");
							
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
									(int)((System.currentTimeMillis() - _startTime) / 1000));
							return;
							
						}
						
						oldAccId = accountResultRow[0].retAccountId;
					
						// Move user over to the local server
						
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",750, 0, "MoveUser: Binding "+user+" to this server.");
						// Binding comes before the connection here, so a connection failure below
						// must release the hold, which markMoveCompletedAPI does on its failure
						// path.
						LoadBalancer.getInstance().bindToLocal(user,accountResultRow[0].retAccountId,3600000L,true, true);
						
						// Create a connection to the destination server 
						// so we can pull the active schema version
						if (!createConnection()) {
							
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "run",762, 0, "MoveUser: Unable to establish connection to destination database server.");
							// Failure through the API sets the failed flag, deletes the claim row
							// keyed by the cached account id, allows sync and releases the hold.
							markMoveCompletedAPI(accountId, false);
							return;
						}
						
						
						try {
							
							String serverHostname = DominoConfig.getFullHostname();
							String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
							SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);
							if (rr == null) {
								InsertMoveUserMove.execute(oldAccId, serverName, 8L);
							} else {
								
								// A claim held by another server stops the move without force;
								// with force the claim is replaced even when this server already
								// owns it.
								if (!(rr.domName.equalsIgnoreCase(serverName) || rr.domName.equalsIgnoreCase(serverHostname)) && !isForce) {
								
									// We found an entry, so return if it belongs to someone else
									if (XLog.isLoggable(XLog.INFO))
										XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",781, 0, "MoveUser: " +
												"Detected another server " + rr.domName + " executing move for this user. This server " +
												"will not perform any actions for the user.");
									markMoveCompletedAPI(accountId, false);
									return;
									
								} else if (isForce) {
									// If "Force" was used, replace the existing entry and attempt to move user
									if (XLog.isLoggable(XLog.INFO))
										XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",790, 0, "MoveUser: " +
												"Detected another server " + rr.domName + " executing move for this user. " +
												"Force action is enabled, this server will now execute the user move and will override the existing move.");
									DeleteMoveUserMove.execute(oldAccId);
									InsertMoveUserMove.execute(oldAccId, serverName, 8L);
								}
							}
						} catch (Exception e) {
							
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "run", 798, 0, e);
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							// Any error while handling the claim fails the move through the API,
							// which counts it and releases the hold.
							markMoveCompletedAPI(accountId, false);
							return;
						
						}
						
						// Compare pull server schema to push database server schema.
						// If the two are not the same, do not attempt Move
						MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
						// As in executeMove, the source and destination schema versions must match
						// ignoring case before any data is touched.
						MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",806, 0, "MoveUser: Pushing server schema: "+thisSchema.schemaVersion+" Pulling server schema: "+destSchema.schemaVersion);
						SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
						
						if (!destSchema.schemaVersion.equalsIgnoreCase(thisSchema.schemaVersion)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",813, 0, "MoveUser: Receiving server's schema does not match. " +
										"This server schema is "+thisSchema.schemaVersion+". The destination server schema is "+destSchema.schemaVersion);
							
							
							markMoveCompletedAPI(accountId, false);
							return;
						}
						
						// Marks the account in progress before the copy, so a second run of this
						// user stops at the state checks.
						accountId.setAllMoveFlags(true,false,false,false);
						
						// Prepare to move data for this user.
						List<MoveSelectPush.ResultRow> rs = prePushMove();
						
						// Prevent syncing for this user on the source server
						preventSync();
						
						// If the destination server contains data for a user that is not currently enabled 
						// on the destination server, and the "Preserve" option has NOT been set, delete all 
						// existing data on the destination server.
						if (preExistAccIdRR != null && !isPreserve) {
							// preExistAccId is the key every target-side delete in deleteMove
							// uses.
							preExistAccId = preExistAccIdRR.retAccountId;
							
							//Check if the user is already enabled on the target server
							isBindTarget = checkBindTable(preExistAccId);
							if (isBindTarget == false) {
								
								// The user is not active on the target, so the old target rows are
								// cleared before the copy.
								deleteMove(false);
							
							}
						}
						
						// If the "Preserve" option HAS been set and data exists on the destination
						// server, do not move the data.
						if (isBindTarget == true || (preExistAccIdRR != null && isPreserve == true)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",852, 0, "MoveUser: Data exists on target server for user "+user+". Preserving data and marking move state as succeeded.");	
						
						// Otherwise, move the data.
						} else {
							
							// Copies every table with the non-BVT behavior, using the push rows
							// read before sync was stopped.
							failureSet = exceuteMoveQueries(false, rs);
							
							// A quit request has already finalized the move inside
							// exceuteMoveQueries, so the runnable only ends.
							if(null == failureSet)
								return;
						}
						
						// Check if user data exists on target server
						// If is own, then set user move state to succeeded.
						if (isBindTarget == true || (preExistAccIdRR != null && isPreserve == true)) {
							
							// Kept target data counts as a success without validation.
							markMoveCompletedAPI(accountId, true);
							
						// Otherwise, if all move queries moved data successfully, 
						// then mark move as succeeded
						} else if (failureSet.isEmpty() && validateMove(false)) {
								
							// A full copy with no table failures and matching target counts
							// becomes succeeded-pending through the API.
							markMoveCompletedAPI(accountId, true);
							
						// Otherwise, mark user move as failed.
							
						} else {
							// Any table failure or count mismatch marks the move failed and undoes
							// the hold and the sync block.
							markMoveCompletedAPI(accountId, false);
						
						}
						
						// Which of the two log texts is written depends only on isForce, not on
						// the result just recorded; the failed tables are listed either way.
						if (isForce) {
							// "Force" is turned on: log the tables that failed to move
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",880, 0, "MoveUser: User Move for "+user+" failed, but marking as succeeded due to -Force flag. " +
										"Exceptions caught moving these tables: ");
							for (String m : failureSet) {
								if (XLog.isLoggable(XLog.INFO))
									XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",884, 0, "MoveUser: "+m);
							}
							
							
							return;
							
						} else {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run", 889, 0, "MoveUser: User Move for "+user+" failed, exceptions caught moving these tables: ");
							
							for (String m : failureSet) {
								if (XLog.isLoggable(XLog.INFO))
									XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",892, 0, "MoveUser: "+m);
							}
							
						}
						
						
					}
					else
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",756, 0, "Account record not found.");
				} 
				catch (PersistenceException e) {
					// A database error marks the move failed only when the cached account was
					// loaded, since the API needs it to set the flags.
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",912, 0, "Exception caught during move user:"+this.toString(), e);
					if (accountId != null)
						markMoveCompletedAPI(accountId, false);
				} 
				catch (UserPermBoundException e) {
					// Binding errors are logged only; the flags have not changed yet at that
					// point.
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",917, 0, "Error binding user "+user+" to this server for Move:"+this.toString(), e);
				}
				catch (LoadBalancerUnserviceableRequestException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",922, 0, "Error binding user "+user+" to this server for Move:"+this.toString(), e);
				}
				return;
			}
		};
		
		// The runnable is queued on the misc pool under the user's name; createConnection inside
		// it binds the move connection to the pool thread, which is why the whole move runs inside
		// run().
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, user, null, "Move User Command", null, false, runnable, null, null);
	}
	
	/**
	 * Returns true when the destination's bind table has a row for the given target account id,
	 * meaning the user is active on the target and its data must not be replaced.
	 */
	public boolean checkBindTable(long _accountId)
	{
		try {
			MoveSelectBindForUser.ResultRow rr = MoveSelectBindForUser.getOneRowMoveManager(_accountId);
			if (rr == null) {
				return false;
			} else {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","checkBindTable",939, 0, "MoveUser: User was active on " +
							"target server. Move User will avoid replacing user data.");
				return true;
			}
		} catch (PersistenceException e) {
			// A database error answers false, so the caller treats the user as not active on the
			// target and goes on to delete and copy.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","checkBindTable",946, 0, e);
			return false;
		}
	}
    
    
    /**
     * Runs a move against the database named by the global NTS_ settings instead of the cluster
     * document, and passes true to every table copy so that each first calls its delete helper
     * with isTarget false. It finishes by clearing caches, allowing sync, releasing the hold,
     * deleting the claim and closing the connection, and it does not set the succeeded flag.
     */
    public boolean executeBVTMove()
    {
        try
        {
            /* Read the database settings */
            String url = Configuration.NTS_DBCONNECTIONURL.getString();
            String userid = Configuration.NTS_DBUSER.getString();
            String password = Configuration.NTS_DBPASSWORD.getString();
            String driverName = Configuration.NTS_DBDRIVERCLASS.getString();
            
            // The password is masked in the log.
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 966, 0,
                              "MoveUser: Database Information: DB Username: " + userid +
                              " Password:******* DBConnectionURL:" + url + " DriverName:" + driverName);
            
            // Create and initialize our move version of TransactionManager object
            initTransactionManager(userid, password, url);
            
            // The connection test result is only logged; the move continues even when it is false.
            boolean connectionSuccessful = ((MoveTransactionManager)ThreadPool.getInstance().
                getCurrentThreadData("Move Transaction Manager")).testConnection();
            
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 971, 0,
                              "connectionSuccessful: " + connectionSuccessful);
            
            // Reset after the connection is set up, so the histogram measures only the move
            // itself.
            startTime = System.currentTimeMillis();
            Set<String> failureSet = new HashSet<String>();
            
            accountResultRow = SelectAllFromAccount.getArray( user );
            
            // Check if we have multiple rows of data
            if ( accountResultRow != null && accountResultRow.length > 1 )
            {
                if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 980, 0,
                                  "MoveUser: Multiple account rows for specified user. Unable to move with duplicates.");
                
                // Loaded so that markMoveCompleted can set the failed flag on the duplicated
                // account.
                accountId = UserCacheManager.getInstance().getAccountIdCached(user);
                
                return markMoveCompleted(false, isForce);
            }
            else if ( accountResultRow != null && accountResultRow.length == 1 )
            {
                // get cached account object from UserCacheManager
                accountId = UserCacheManager.getInstance().getAccountIdCached(user);
                
                // Stop if a move is already in progress or already succeeded
                if ( accountId.isMoveInProgress() )
                {
                    // Log some info
                    if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 989, 0,
                                      "MoveUser: User is already in \"Move in Progress\" state.");
                    
                    // Bump stats
                    Stats.inc("Move.Count.Failed");
                    Stats.addToHistogram("Move.Time.Histogram.",
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                         (int) (((System.currentTimeMillis()-startTime) / 1000L)));
                    
                    // terminate move since user already has move in progress
                    return false;
                }
                else if ( accountId.isTravelerMoveSucceeded() )
                {
                    // Log some info
                    if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 998, 0,
                                      "MoveUser: is already in \"Move Success\" state.");
                    
                    // Bump stats
                    Stats.inc("Move.Count.Failed");
                    Stats.addToHistogram("Move.Time.Histogram.",
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                         (int) (((System.currentTimeMillis()-startTime) / 1000L)));
                    
                    // terminate move since user already migrated
                    return false;
                }
                
                // User is good to go so let's get started
                
                // Save the Account Id of the server the user is being moved off of
                oldAccId = accountResultRow[0].retAccountId;
                
                // Bind user to this server
                if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1008, 0,
                                                                   "MoveUser: Binding " + user + " to this server.");
                
                // Same one-hour binding as in executeMove.
                LoadBalancer.getInstance().bindToLocal( user,
                                                        accountResultRow[0].retAccountId,
                                                        3600000L,
                                                        true,
                                                        true );
                
                // check if the current server is the server specified in the move_user table
                try
                {
                    String serverHostname = DominoConfig.getFullHostname();
                    String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
                    
                    SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);
                    // No claim row means this server is the first to move the account and claims
                    // it with flag value 8.
                    if ( null == rr )
                    {
                        // we are the first server to initiate a move command for this account
                        InsertMoveUserMove.execute( oldAccId, serverName, 8L );
                    }
                    else if ( rr.domName.equalsIgnoreCase( serverName ) ||
                              rr.domName.equalsIgnoreCase( serverHostname ) ||
                              isForce )
                    {
                        // this server is the server specified in the table. Do nothing
                    }
                    else
                    {
                        // report warning. Leave data unchanged. Return failure
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1037, 0,
                                                                           "MoveUser: Detected another server " +
                                                                           rr.domName + " executing move for this user. " +
                                                                           "This server will not perform any actions for the user.");
                        // A claim by another server without force ends the move with no cleanup
                        // and no flag change.
                        return false;
                    }
                }
                catch (Exception e)
                {
                    // report unexpected error, leave data unchanged
                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1044, 0, e);
                    // Any error while reading or writing the claim ends the move as failed,
                    // leaving data unchanged.
                    return false;
                }
                // Destination then local schema version, compared ignoring case as in the other
                // execute methods.
                MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
                MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
                
                if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1050, 0,
                                                                   "MoveUser: Pushing server schema: " + thisSchema.schemaVersion +
                                                                   " Pulling server schema: " + destSchema.schemaVersion);
                
                SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
                
                // Compare the schema
                if ( !destSchema.schemaVersion.equalsIgnoreCase( thisSchema.schemaVersion ) )
                {
                    if ( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1057, 0,
                                                                        "MoveUser: Receiving server's schema does not match. " +
                                                                        "This server schema is " + destSchema.schemaVersion +
                                                                        ". The destination server schema is " + thisSchema.schemaVersion);
                    
                    // report warning. Leave data unchanged. Return failure
                    return markMoveCompleted(false, isForce);
                }
                else
                {
                    // Everything seems to be in order here
                    // Begin the move process. First set all the move state flags
                    accountId.setAllMoveFlags(true, false, false, false);
                    // Bumbs stats
                    Stats.inc("Move.Count.Attempted");
                    
                    // Before we execute all the move queries let's one-off gather the rr we need if necessary
                    List<MoveSelectPush.ResultRow> rs = prePushMove();
                    
                    // Lock the user so no sync runs during the move
                    preventSync();
                    
                    // No account row on the target server leaves preExistAccId unchanged
                    if ( preExistAccIdRR != null )
                    {
                        // When the target has no account row, preExistAccId keeps whatever value
                        // it already held.
                        preExistAccId = preExistAccIdRR.retAccountId;
                    }
                    // The condition reduces to "copy unless preserve is set and target data
                    // exists": preserve false always copies, preserve true copies only when the
                    // target has no account row.
                    if ( (preExistAccIdRR == null && isPreserve) || !isPreserve )
                    {
                        // invoke all individual methods for move here
                        failureSet = exceuteMoveQueries( true, rs );
                        
                        // A quit request aborts the move and finalizes it as failed.
                        if ( null == failureSet )
                        {
                            // User quit was requested
                            return markMoveCompleted(false, isForce);
                        }
                    }
                    else
                    {
                        // Otherwise let's preserver the old data and return success
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1083, 0,
                                                                           "MoveUser: Data exists on target server for user " +
                                                                           user + ". Preserving data and marking move state as success.");
                    }
                    
                    // Evaluate all the move queries to see if they succeeded or not. In case we failed
                    // we will report a list of all queries which failed.
                    if( failureSet.isEmpty() )
                    {
                        // This path only logs the outcome; the failure set does not change the
                        // value returned below.
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1089, 0,
                                                                           "MoveUser: User Move for " + user + " succeeded.");
                    }
                    else if( isForce )
                    {
                        // With force, the failed tables are listed only when INFO logging is on.
                        if( XLog.isLoggable(XLog.INFO) )
                        {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1093, 0,
                                            "MoveUser: User Move for " + user +
                                            " failed, but marking as succeeded due to -Force flag." +
                                            " Exceptions caught moving these tables: ");
                            
                            for( String m : failureSet )
                            {
                                if( XLog.isLoggable(XLog.INFO) )
                                {
                                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1097, 0,
                                                    "MoveUser: " + m );
                                }
                            }
                        }
                    }
                    else
                    {
                        // Log failure
                        if( XLog.isLoggable(XLog.INFO) )
                        {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1102, 0,
                                            "MoveUser: User Move for " + user +
                                            " failed, exceptions caught moving these tables: ");
                            
                            for( String m : failureSet )
                            {
                                if( XLog.isLoggable(XLog.INFO) )
                                {
                                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1105, 0,
                                                    "MoveUser: " + m );
                                }
                            }
                        }
                    }
                    
                    // Clear listener cache and user cache
                    // Unprotect user
                    ListenerStore.getInstance().clearCache( user );
                    // Clears the cached listener, account and security data for the user so the
                    // next lookups read fresh rows, then lets the user sync again.
                    UserCacheManager.getInstance().clear( user );
                    SecurityRecordStore.getInstance().clearCache(user);
                    allowSync(user);
                    
                    // Unbind user
                    LoadBalancer.getInstance().unbindPermHold( accountId.accountId );
                    
                    // Delete the move_user row of the old account
                    DeleteMoveUserMove.execute( oldAccId );
                    
                    // Close the database connection of the move transaction manager
                    shutDownMoveTransactionManager();
                    
                    // Returns true whether or not any tables failed.
                    return true;
                }
                
            }
            else
            {
                // With no account row, a Lotus Live Traveler pool subscriber only needs the TDS
                // subscription updated, and its result is returned; every other user falls through
                // to the true at the end of the method.
                if (Configuration.isInstallLotusLive()
                    && null != tdsUser
                    && tdsUser.isTravelerPoolUser()
                    && tdsUser.isTravelerSubscriber())
                {
                    if( XLog.isLoggable(XLog.FINE) ) XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1017, 0,
                                                                       "Updating TDS records for user " + tdsUser.getDNName());
                    return TDSUtil.setTravelerSubscription(tdsUser);
                }
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1125, 0,
                                                                 "Exception caught during move user:" + toString(), e);
            
            return markMoveCompleted(false, isForce);
        }
        catch (UserPermBoundException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1130, 0,
                                                                 "Error binding user " + user + " to this server for Move:" + toString(), e);
            return markMoveCompleted(false, isForce);
        }
        catch (LoadBalancerUnserviceableRequestException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1135, 0,
                                                                 "Error binding user " + user + " to this server for Move:" + toString(), e);
            return markMoveCompleted(false, isForce);
        }
        
        // Reached only when the account row was missing and no TDS update applied.
        return true;
    }
    
    /**
     * Copies the user's rows table by table and returns the names of the tables that failed, or
     * null when a quit was requested. The order is required: the account copy allocates newAcctId,
     * the field-name and record-timestamp copies fill gudMap, and the sync-timestamp copy fills
     * devMap, which the later tables read. The caller decides whether the move succeeded.
     */
    public Set<String> exceuteMoveQueries( boolean isBVT, List<MoveSelectPush.ResultRow> rs )
    {
        Set<String> failureSet = new HashSet<String>();
        
        // Account table; if it fails nothing else is moved
        if ((!accountMove(isBVT)) )
        {
            // Every later insert is keyed by newAcctId, so a failed account copy stops the whole
            // copy at once.
            failureSet.add("ACCOUNT");
            return failureSet;
        }
        
        // Filter table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // The filter row needs only newAcctId.
        if (!tsFiltersMove(isBVT))
        {
            failureSet.add("TS_FILTERS");
        }
        
        // Index field name table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Field-name ids must be in gudMap before the timestamp, record mapping and folder copies
        // look up their type ids.
        if (!tsFieldNameMove())
        {
            failureSet.add("TS_FIELD_NAME");
        }
        
        // walk through the User Table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // User and device failures are logged only and do not enter the failure set; the device
        // count is still compared, but only logged, by validateMove.
        if (!usersMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1186, 0,
                                                              "MoveUser: Unable to move the Users table. This will not prevent a failure.");
        }
        
        // Move device table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!deviceMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1199, 0,
                                                              "MoveUser: Unable to move the Device table. This will not prevent a failure.");
        }
        
        // Log settings table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Log settings are keyed by the user name, not the account id.
        if (!logSettingsMove(isBVT))
        {
            failureSet.add("LOGSETTINGS");
        }
        
        // Moving timestamp and records tables
        // TS_GUD_TIMESTAMP table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Gives every record a new id in gudMap and gathers the folders not yet remapped; record
        // mapping, GUID map and record extension all depend on it.
        if (!tsGudTimestampMove(isBVT))
        {
            failureSet.add("TS_GUD_TIMESTAMP");
        }
        
        // TS_SYNC_TIMESTAMP table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Gives every device a new id in devMap, which record mapping, push and calendar instances
        // need.
        if (!tsSyncTimestampMove(isBVT))
        {
            failureSet.add("TS_SYNC_TIMESTAMP");
        }
        
        // TS_RECORD_MAPPING table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Runs after both maps are full and also rewrites the folders gathered in
        // missedEmailFolders.
        if (!tsRecordMappingMove(isBVT))
        {
            failureSet.add("TS_RECORD_MAPPING");
        }
        
        // Guidmap table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!guidMapMove(isBVT))
        {
            failureSet.add("GUIDMAP");
        }
        
        // Graduated sync table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!graduatedSyncMove(isBVT))
        {
            failureSet.add("GRADUATED_SYNC");
        }
        
        // TS_GUD_RECORD_EX table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!tsGudRecordExMove(isBVT))
        {
            failureSet.add("TS_GUD_RECORD_EX");
        }
        
        // Move CalInstanceMap
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!calInstanceMapMove(isBVT))
        {
            failureSet.add("CAL_INSTANCE_MAP");
        }
        
        // Move the Push table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Uses the push rows read by prePushMove before sync was stopped and target data deleted,
        // not a fresh select.
        if (!pushMove(isBVT, rs)) // use rs gathered before the move
        {
            failureSet.add("PUSH");
        }
        
        // Move the SecurityRecords Table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        // Security records are keyed by user name; a failure here is logged only.
        if (!securityRecordMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1293, 0,
                                                              "MoveUser: Unable to move the Security Records table. This will not prevent a failure.");
        }
        
        // Between steps a quit request ends the copy. markMoveCompleted is called without force,
        // and when the quit comes from Dispatch it receives serverShutdown true, so it only closes
        // the move connection and leaves the flags as they are; null tells the caller to stop.
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Each folder timestamp row needs its type id remapped through gudMap.
        if (!tsSyncTimestampFolderMove(isBVT))
        {
            failureSet.add("TS_SYNC_TIMESTAMP_FOLDER");
        }
        
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Inventory map rows are copied with their ids unchanged under the new account.
        if (!invMapMove(isBVT))
        {
            failureSet.add("INV_MAP");
        }
        
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Failure set is passed back to be evaluated by the caller. Failure is not determined here.
        return failureSet;
    }
    
    
    /**
     * Finalizes a move that is not ending because of a server shutdown.
     */
    private boolean markMoveCompleted(boolean success, boolean force)
    {
        return markMoveCompleted(success, force, false);
    }
    
    // Only operation allowed is marking as move success OR failed
    public void markMoveCompletedAPI(UserCacheManager.AccountIdCached _accountId, boolean isSuccess)
    {
        // Finishes a move started by executeMoveRunnable; unlike markMoveCompleted it does not
        // close the move connection or touch TDS, and it sets either succeeded-pending or failed.
        // Database errors are logged and leave the flags as they were.
        try
        {
            if ( isSuccess )
            {
                // Success sets only the succeeded-pending bit, keeps the user offline for push,
                // and queues this command again after NTS_MOVE_PENDING_TIME minutes: for example a
                // setting of 5 gives 5 * 60000 = 300000 ms.
                _accountId.setAllMoveFlags(false, false, false, true);
                PushServer.getInstance().ensureUserOffline( _accountId.userName );
                Stats.inc("Move.Count.SucceededPending");
                enqueueMoveUserCommand( Configuration.NTS_MOVE_PENDING_TIME.getInt()*60000L );
            }
            else
            {
                // Failure sets the failed bit, deletes the claim row keyed by the cached account
                // id, lets the user sync again and releases the hold.
                _accountId.setAllMoveFlags(false, true, false, false);
                DeleteMoveUserMove.execute(_accountId.accountId );
                allowSync(_accountId.userName);
                LoadBalancer.getInstance().unbindPermHold( _accountId.accountId );
                Stats.inc("Move.Count.Failed");
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompletedAPI", 1358, 0, e);
        }
    }
    
    /**
     * Hands this command back to MoveUserManager with the given delay in milliseconds.
     */
    public void enqueueMoveUserCommand(long timeOut)
    {
        MoveUserManager.getInstance().enqueueMove(timeOut, this);
    }



  /**
   * Ends a move. It always closes the move connection first, which also drops uidManager, so no
   * table copy can follow. On a server shutdown it returns the given result with no flag, TDS or
   * Stats change. Otherwise it may update TDS, sets the flags, deletes the claim row and, on
   * failure, undoes the sync block and the hold.
   */
  private boolean markMoveCompleted(boolean success, boolean force, boolean serverShutdown)
  {
    shutDownMoveTransactionManager();
    // A shutdown leaves the account in its in-progress state; startUpProcessing later turns such
    // accounts into failed.
    if (serverShutdown)
    {
      return success;
    }

    boolean moveSucceeded = success;

    try {
      // On Lotus Live, when the move succeeded or is forced, the TDS subscription of a Traveler
      // pool subscriber moves to the new cluster, and the result of that update replaces the move
      // result.
      if ((force || success) && Configuration.isInstallLotusLive()) {
        if(null != tdsUser && tdsUser.isTravelerPoolUser() && (tdsUser.isTravelerSubscriber())) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1393, 0, "Updating TDS records for user " + tdsUser.getDNName());
          }

          moveSucceeded = TDSUtil.setTravelerSubscription(tdsUser);

          Stats.inc("Move.Location." + tdsUser.getClusterName());

          // make sure the user is not connected to this server any more
          PushServer.getInstance().ensureUserOffline(user);
        }
      }
      // Failed is set when neither force nor success holds, succeeded when either does. Example:
      // success false and force true on an install other than Lotus Live sets the succeeded bit,
      // still returns false, and counts the move as succeeded in Stats.
      accountId.setAllMoveFlags(false, !force && !moveSucceeded, force || moveSucceeded, false);

      // clean up the old account data
      DeleteMoveUserMove.execute(oldAccId);
    }
    catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1405, 0, "Exception caught finalizing move", e);
      }

      // Any error while finalizing, including one from the TDS update, counts as a failure, so the
      // finally block below allows sync and releases the hold unless force is set.
      moveSucceeded = false;

    }
    finally {

      // On failure the user is allowed to sync here again and the hold on the account is released
      if (!force && !moveSucceeded) {
        // The user was stopped from syncing by preventSync, so a failed move must let the user
        // sync on this server again.
        allowSync(this.user);
        // The hold is released by the account id taken from the first row of accountResultRow,
        // when that row has been read.
        if (accountResultRow != null && accountResultRow.length > 0) {
          LoadBalancer.getInstance().unbindPermHold(accountResultRow[0].retAccountId);
        }
        // A failure is counted here; a success or a forced move goes to the other branch.
        Stats.inc("Move.Count.Failed");
      } else {
        Stats.inc("Move.Count.Succeeded");

        // adjust the subscriber count for this server role
        if (Configuration.isInstallLotusLive() && Configuration.SAAS_SERVER_ROLE.getInt() == 14) {
          // On server role 14 the subscriber counts move from this HA cluster to the user's TOMS
          // cluster.
          modifySubscriberCount(true);
        }

      }

      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1425, 0, "MoveUser: Move took: " + ((System.currentTimeMillis() - startTime)/1000) + " seconds.");
      }
      // Duration in whole seconds since startTime; for example 125400 ms gives 125.
      Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) ((System.currentTimeMillis() - startTime)/1000));
    }
    return moveSucceeded;
  }

  /**
   * Deletes the user's rows from the destination database, each table through its target delete
   * variant. Account, user, device, security and log-setting rows are deleted by user name, all
   * others by preExistAccId. Every table is tried even after a failure; the result is true only
   * when none failed. Passing false opens the move connection first, and a failed open is only
   * logged.
   */
  public boolean deleteMove(boolean connectionExists)
  {
    // If no connection existed passed in, we create one here
    if (!connectionExists) {
      if (!createConnection()) {
        // Destination database server connection failed
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1445, 0, "Unable to establish connection to destination database server.");
        }
      }
    }
    SelectAllFromAccount.ResultRow preExistAccIdRR;
    try {
      // Zero means the target account id has not been read yet, so it is looked up by user name;
      // without a target account row there is nothing to delete.
      if (this.preExistAccId == 0) {
        preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(this.user);
        if (preExistAccIdRR == null) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1455, 0, "MoveUser: Unable to locate account information for user " + this.user + ", delete failed.");
          }
          return false;
        }
        this.preExistAccId = preExistAccIdRR.retAccountId;
      }
      Set<String> failureSet = new HashSet<String>();
      
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1463, 0, "MoveUser: Deleting from Account.");}
      // The destination account row goes first; a failure is recorded and the remaining tables are
      // still tried.
      if(!accountDelete(true))
      {
        failureSet.add("ACCOUNT"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1468, 0, "MoveUser: Deleting from TS_Filters.");}
      if(!tsFiltersDelete(true))
      {
        failureSet.add("TS_FILTERS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1473, 0, "MoveUser: Deleting from TS_Filters.");}
      if(!usersDelete(true))
      {
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1476, 0, "MoveUser: Deleting from Users.");}
        failureSet.add("USERS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1479, 0, "MoveUser: Deleting from Device.");}
      if(!devicesDelete(true))
      {
        failureSet.add("DEVICE"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1484, 0, "MoveUser: Deleting from LogSettings");}
      if(!logSettingsDelete(true))
      {
        failureSet.add("LOGSETTINGS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1489, 0, "MoveUser: Deleting from TS_GUD_TIMESTAMP.");}
      if(!tsGudTimestampDelete(true))
      {
        failureSet.add("TS_GUD_TIMESTAMP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1494, 0, "MoveUser: Deleting from TS_SYNC_TIMESTAMP.");}
      if(!tsSyncTimestampDelete(true))
      {
        failureSet.add("TS_SYNC_TIMESTAMP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1499, 0, "MoveUser: Deleting from GUIDMAP.");}
      if(!guidMapDelete(true))
      {
        failureSet.add("GUIDMAP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1504, 0, "MoveUser: Deleting from GRADUATED_SYNC.");}
      if(!graduatedSyncDelete(true))
      {
        failureSet.add("GRADUATED_SYNC"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1509, 0, "MoveUser: Deleting from TS_GUD_RECORD_EX.");}
      if(!tsGudRecordExDelete(true))
      {
        failureSet.add("TS_GUD_RECORD_EX"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1514, 0, "MoveUser: Deleting from PUSH.");}
      if(!pushDelete(true))
      {
        failureSet.add("PUSH"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1519, 0, "MoveUser: Deleting from TS_RECORD_MAPPING.");}      
      if(!tsRecordMappingDelete(true))
      {
        failureSet.add("TS_RECORD_MAPPING"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1524, 0, "MoveUser: Deleting from SEC_RECORDS.");}
      if(!securityRecordDelete(true))
      {
        failureSet.add("SEC_RECORDS"); 
      }        
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1529, 0, "MoveUser: Deleting from TS_SYNC_TIMESTAMP_FOLDER.");}
      if(!tsSyncTimestampFolderDelete(true))
      {
        failureSet.add("TS_SYNC_TIMESTAMP_FOLDER"); 
      }  
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1534, 0, "MoveUser: Deleting from INV_MAP.");}
      if(!invMapDelete(true))
      {
        failureSet.add("INV_MAP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1539, 0, "MoveUser: Deleting from CAL_INSTANCE_MAP.");}
      if(!calInstanceMapDelete(true))
      {
        failureSet.add("CAL_INSTANCE_MAP"); 
      }  
      // Any table that failed to delete fails the whole call, and the failed tables are listed in
      // the log.
      if(!failureSet.isEmpty())
      {
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1547, 0, "MoveUser: User Move for " + this.user + " Failed, exceptions caught deleting these tables: ");}
        for(String m : failureSet)
        {
          if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1551, 0, "MoveUser: " + m);}
        }    
        return false;
      } else {
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1555, 0, "MoveUser: User Move Delete for " + this.user + " successful.");}
        return true;
      }
    }
    catch (Exception e) {
      // An unexpected error is logged at INFO and reported as a failed delete.
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1560, 0, "MoveUser: Delete failed for " + this.user + ". " + e.getMessage());
      }
    }
    return false;
  }


  /**
   * Deletes the device, user and security rows through the non-target delete variants. Each delete
   * is tried even after an earlier one failed, and the result is true only when all three succeed.
   */
  public boolean deleteAdminRecords() {
    boolean isSuccess = true;

    try {
      if (!this.devicesDelete(false)) {
        isSuccess = false;
      }
      if (!this.usersDelete(false)) {
        isSuccess = false;
      }
      if (!this.securityRecordDelete(false)) {
        isSuccess = false;
      }

    }
    catch (Exception e) {
      isSuccess = false;

      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deleteAdminRecords", 1592, 0, e);
      }
    }

    return isSuccess;
  }




	/*
	 * ACCOUNT
	 * Inserts the value of the account record into the new destination server
	 * under a newly allocated account id.
	 */
	public boolean accountMove(boolean isBVT)
	{
		// Inserts the account row under a new id on the destination. Only a duplicate key is
		// reported as a plain failure; any other database error is logged as an exception, and
		// both give false.
		boolean isSuccess = true;
		 // Copies the cached flags, which hold the in-progress bit set by the caller, so the move
		 // bits can be removed before the row reaches the target.
		 long flags = accountId.flags;
		try
		{
			// The new id is allocated before the insert and stays in newAcctId even when the
			// insert fails.
			newAcctId = uidManager.getUID();
			if(isBVT)
     {
       // In BVT mode the account row is first removed through the non-target delete variant.
       accountDelete(false);
			}
			try
			{
  			// Clear the move-in-progress and move result flags before inserting the account.
  			if(accountId.isMoveInProgress()) //0x00000008
  			  flags = flags -8;
  			// Removes the move bits by subtraction: failed and succeeded are exclusive here, and
  			// the succeeded-pending bit is kept. Example: flags 41 (8 + 32 + 1) become 33 after
  			// removing in-progress, then 1 after removing succeeded.
  			if(accountId.isTravelerMoveFailed()) //0x00000010
  			  flags = flags -16;
  			else if(accountId.isTravelerMoveSucceeded()) //0x00000020
  			  flags = flags -32;
	  			
  			// The target account keeps the source row's login times and replica id.
  			InsertAccountMove.executeMoveManager(newAcctId, user, accountResultRow[0].lastLogin, accountResultRow[0].failedLogin, accountResultRow[0].replicaID, flags);
	  			if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1634, 0, "MoveUser: Inserted Account data.");}
			} 
			catch (PersistenceException e) {
        // A duplicate key means the new id is already taken on the target; it is reported as a
        // failed account copy, while any other database error is rethrown to the outer handler.
        if (e.isDuplicateKeyException()) {
          isSuccess = false;
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1642, 0, "MoveUser: Account ID is already present in the Account table.");
          }
        } else {
          throw e;
        }
			}
		} 
		catch (Exception e) 
		{
			isSuccess = false;
			if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1649, 0, "MoveUser: Exception during ACCOUNT move.", e);}
		}
		return isSuccess;
	}
	
	
	
	/*
	 * TS_FILTERS
	 *	Inserts the value of the TS_Filters record into the new destination server.
	 */
	
	public boolean tsFiltersMove(boolean isBVT)
	{
		SelectFilterList.ResultRow rs;
		boolean isSuccess = true;
		try
			{
				// The user has at most one filter row; none means there is nothing to copy, and
				// the table still counts as copied.
				rs = SelectFilterList.getOneRow(oldAccId);
				if(isBVT)
				{
					tsFiltersDelete(false);
				}
				if(rs == null){if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1675, 0, "MoveUser: SelectTsFilters == null");}}
				else
				{
					// Only the filter data moves, under the new account id.
					InsertFilterDataMove.executeMoveManager(newAcctId, rs.filterData);
	        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1681, 0, "MoveUser: Inserted TS_FILTERS data.");}
				}
				
			} catch (Exception e) 
			{
				if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1686, 0, "MoveUser: Exception during TS_FILTERS move.", e);}
				isSuccess = false;
			}
		return isSuccess;
	}
	
	
	/*
	 * DEVICE
	 * Inserts the value of the device record into the new destination server.
	 */
	public boolean deviceMove(boolean isBVT)
	{
		List<MoveSelectAllDevice.ResultRow> rs;
		boolean isSuccess = true;
		try
			{
				// Reads every device row of the source account.
				rs = MoveSelectAllDevice.getArrayList(oldAccId);
				// The source count is stored before any insert, so validateMove compares the
				// target against what the source held.
				tableCountMap.put("DEVICE", rs.size());
				if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1707, 0, "MoveUser: DEVICE Count: " + rs.size());}
				if(isBVT)
				{
					devicesDelete(false);
				}
				for(MoveSelectAllDevice.ResultRow deviceRow : rs)
				{
					// A quit request leaves the loop and reports the table as failed.
					if (isQuitRequested || Dispatch.isQuitRequested()) {
						return false;
					}
					try
					{
						// Device rows keep their own ids and settings; only the account id is
						// replaced.
						InsertDeviceMove.executeMoveManager(newAcctId, deviceRow.appflags,deviceRow.appflagsfailed,deviceRow.approvalflag,
								deviceRow.approverid,deviceRow.aslimited,deviceRow.autoappwipe,deviceRow.banned,deviceRow.devcscencrypt,
								deviceRow.devcencryption,deviceRow.devcerrcode,deviceRow.devcinactivity,deviceRow.devcinactivityv,
								deviceRow.devcpwenable,deviceRow.devcpwlen,deviceRow.devcpwlenv,deviceRow.devcpwsternv,deviceRow.devcpwstren,
								deviceRow.devcwipelocal,deviceRow.devpapprovalenable,deviceRow.devpapprovalnumber,deviceRow.devpsceaction,
								deviceRow.devpscencrypt,deviceRow.devpapplencryption,deviceRow.devpbancamera,deviceRow.devpbancameraaction,
								deviceRow.devpbanunsecure,deviceRow.devpbanunsecureaction,deviceRow.devpencryption,deviceRow.devpinactivity,
								deviceRow.devpmaxatt,deviceRow.devppwaction,deviceRow.devppwcomplex,deviceRow.devppwcomplexnum,deviceRow.devppwconsecnum,
								deviceRow.devppwenable,deviceRow.devppwexpiration,deviceRow.devppwhistory,deviceRow.devppwinaction,deviceRow.devppwlen,
								deviceRow.devppwmaxrepeatedchar,deviceRow.devppwreqalphanumeric,deviceRow.devppwrequpperlower,deviceRow.devppwtype,
								deviceRow.devppwtaction,deviceRow.devpwipeenable,deviceRow.devpwipelocal,deviceRow.device_level,
								deviceRow.device_provider,deviceRow.device_type,deviceRow.deviceid,deviceRow.failedreasoncode,deviceRow.notificationtype,
								deviceRow.secpolicylevel,deviceRow.securitypending,deviceRow.smsaddress,deviceRow.username,deviceRow.wipesupported,
								deviceRow.devpexternaldomain,deviceRow.extemailsupported,deviceRow.policy_compliance,deviceRow.access_status,deviceRow.device_wipe_options,
								deviceRow.wipe_request_status,deviceRow.devcdeviceencrypted,deviceRow.devccomplexpwsupport,deviceRow.devcdeviceencryptionsupport,
								deviceRow.devcbancamerasupport,deviceRow.devpapplevelpw,deviceRow.devpdisablelocalpwstorage,deviceRow.devpdisablecopytoclipboard,
								deviceRow.devpdisableexportattachments,deviceRow.appllevelpwsupport,deviceRow.devpapplevelpwtimeout,deviceRow.devpapplevelpwwipeenable,deviceRow.devpapplevelpwwipecount,deviceRow.deletion_state, 
								deviceRow.orgid, deviceRow.devpapplevelpwstrength, deviceRow.devpapplevelpwlen, deviceRow.devpapplevelpwexpiration, 
								deviceRow.devpapplevelpwhistory, deviceRow.devpapplevelpwcomplex, deviceRow.approvalDate, deviceRow.device_conn_time, deviceRow.lastsynctime,
								deviceRow.registration_time, deviceRow.wipeconfirmed, deviceRow.wiperequested, deviceRow.email_internet, deviceRow.mod_time);
					} 
					catch (PersistenceException e) 
					{
						// One failed device row is logged and skipped without failing the table;
						// the shortfall appears only as a logged count mismatch in validateMove.
						if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1754, 0, "MoveUser: PersistenceException during DEVICE record insertion, username=" + deviceRow.username + " deviceid=" 
						+ deviceRow.deviceid, e);}
					}
					
				}
				if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1759, 0, "MoveUser: Inserted " + rs.size() + " rows into the Device table."); }
			} 
			catch (Exception e) 
			{
				isSuccess = false;
				if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1764, 0, "MoveUser: Exception during DEVICE move.", e);}
			}
		return isSuccess;
	}
    public boolean logSettingsMove(boolean isBVT)
    {
    	boolean isSuccess = true;
    	// The user's log settings live under the property name "UserFilter." followed by the user
    	// name, on both databases.
    	String pname = "UserFilter." + this.user;
    	
    	try
    	{
    		// Select from the source
    		LogSettingsSelectProperty.ResultRow logSetting = LogSettingsSelectProperty.getOneRow(pname);
        
        	// In BVT mode the existing setting is removed first through the non-target delete
        	// variant.
        	if ((isBVT)            )
        	{
        		logSettingsDelete(false);
        	}
            // Insert into the target, as long as the source had ROWs.
        	if(null == logSetting)
        	{
        		// No setting on the source is not an error; nothing is inserted.
        		return true;
        	}
        	// Only database errors are caught here; they fail the table.
        	InsertLogSettings.executeMoveManager(pname,logSetting.pvalue);    
            
            if ( XLog.isLoggable(XLog.FINER) )
            {
                XLog.zIMPLfiner( "com.pelrara.sync.db", "MoveUserCommand", "logSettingsMove", 1794,0,"Inserting into target LogSettings table pname="+pname+" pvalue="+logSetting.pvalue); 
            }
    	}
    	catch(PersistenceException e)
    	{
        	isSuccess = false;
            if (XLog.isLoggable(XLog.SEVERE) )
            {
                XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "logSettingsMove", 1798,0,e); 
            }
    	}

    	return isSuccess;
    }	
    
	/**
	 * Makes sure every field name known on the source has an id on the destination, and records in
	 * gudMap the source id to target id pair. An existing name on the target reuses its id; a
	 * missing one is inserted under a new id. Field names are global, so the whole source list is
	 * read, not only this user's.
	 */
	public boolean tsFieldNameMove()
	{
  	    boolean isSuccess = true;
		try
		{
	        // All field names on the source, not only those this user's rows use.
	        List<MoveSelectTsFieldNameAll.ResultRow> rs = MoveSelectTsFieldNameAll.getArrayList();
	        
	        for (MoveSelectTsFieldNameAll.ResultRow rrt : rs)
	        {
	            // A quit request stops the mapping and fails the table.
	            if (isQuitRequested || Dispatch.isQuitRequested())
	            {
	                isSuccess = false;
	                return isSuccess;
	            }
	            // Check to see if a mapping from the old TS_FIELD_NAME.TS_FIELD_NAME_ID to 
	            // the connected DB for the current user exists.
	        	if (gudMap.containsKey(rrt.tsFieldNameID))
	        	{
	                // This isn't an error so let's not clutter the log
	                if (XLog.isLoggable(XLog.FINER))
	                {
	                	XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1825, 0,"MoveUser: TS_FIELD_NAME_ID " + rrt.tsFieldNameID + " IS ALREADY MAPPED");
	                }	
	        	}
	        	else
	        	{
	        		// The name is read by id on the source, then looked up by name on the target,
	        		// since the same name can have different ids on the two databases.
	        		MoveSelectTsFieldName.ResultRow tsFieldName = MoveSelectTsFieldName.getOneRow(rrt.tsFieldNameID); 
	        		MoveSelectTsFieldNameId.ResultRow tsFieldNameId = MoveSelectTsFieldNameId.getOneRowMoveManager(tsFieldName.tsfieldname); 
	        		// Example: source id 12 for "EMail" with no target row gets a new id, say
	        		// 9001, is inserted with that id, and 12 maps to 9001.
	        		if(tsFieldNameId==null)
	        		{
	        			// There's no TsFieldName ID in the target database.  We'll create a record for it.
	    				long newGud = uidManager.getUID();
	    				// The mapping is stored before the insert, so a failed insert still leaves
	    				// it in gudMap.
	    				gudMap.put(rrt.tsFieldNameID, newGud);
	    				InsertTsFieldNameMove.executeMoveManager(newGud, tsFieldName.tsfieldname);
	    				
	                    if (XLog.isLoggable(XLog.FINER))
	                    {
	    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1839, 0,"MoveUser: The needed field mapping is not present and so is being created.  FieldName: "+
	    							tsFieldName.tsfieldname +
	    							" Old: " + rrt.tsFieldNameID + 
	    							" New: " + newGud);
	                    }	
	        		}
	                else
	        		{
	                    if (XLog.isLoggable(XLog.FINER))
	                    {
	    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1844, 0,"MoveUser: Added the field mapping to gudMap. FieldName: "+
	    							tsFieldName.tsfieldname +
	    							" Old: " + rrt.tsFieldNameID + 
	    							" New: " + tsFieldNameId.tsfieldnameid);
	                    }
	        			gudMap.put(rrt.tsFieldNameID, tsFieldNameId.tsfieldnameid);
	        		}
	        	}
	        } 		
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1854, 0, "MoveUser: Exception during TS_FIELD move.", e);
	        }
		}
		return isSuccess;
	}
	public boolean tsGudTimestampMove(boolean isBVT)
	{
  	    boolean isSuccess = true;

		try
		{
			// Every record timestamp row of the source account.
			List<MoveSelectTSGudTS.ResultRow> rs = MoveSelectTSGudTS.getArrayList(oldAccId);
    		// In BVT mode the target rows are first removed through the non-target delete variant.
    		if (isBVT) 
    		{
    			tsGudTimestampDelete(false);
    		}
            
            // The source count becomes the reference for validateMove.
            tableCountMap.put("TS_GUD_TIMESTAMP", rs.size());
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1879, 0, "MoveUser: TS_GUD_TIMESTAMP Count: " + rs.size());
            }
				
            if (rs.isEmpty())
            {
            	if (XLog.isLoggable(XLog.INFO))
            	{
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1882, 0, "MoveUser: No TS_GUD_TIMESTAMP records to move.");
            	}
            }
            else
            {
            	for (MoveSelectTSGudTS.ResultRow rrt : rs)
            	{
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
            		// Every record gets a new id, mapped before its folder is looked up, so a
            		// record listed earlier can serve as the folder of one listed later.
            		long newGud = uidManager.getUID();
    				/*
    				 * MAP: GUD
    				 */
    				gudMap.put(rrt.gudrecordid, newGud);
    				/*
    				 * MAP: Email folder GUD
    				 */
    				long folderGud;
    				// A folder whose row came earlier already has a new id and is remapped at
    				// once. Otherwise the old id is inserted for now and remembered, unless it is
    				// 0 or -100, and tsRecordMappingMove rewrites it later. Example: folder F
    				// processed before record R gives R F's new id; with R first, R keeps F's old
    				// id and F's old id joins missedEmailFolders.
    				if (gudMap.containsKey(rrt.foldergud)) 
    				{
    					folderGud = gudMap.get(rrt.foldergud);
    				}
    				else 
    				{
    					folderGud = rrt.foldergud;
    					// 0 and -100 are not real folders and need no remapping later
    					if (folderGud != 0L && folderGud != -100L)
    					{
    			           // This isn't an error so let's not clutter the log
    			           if (XLog.isLoggable(XLog.FINEST))
    			           {
    							XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1906, 0, "MoveUser: Missed Folder GUD " + folderGud + ".");
    			           }
    			           // Add to missedEmailFolders set.
    			           missedEmailFolders.add(folderGud);
    					}
    				}
    				// Type and folder columns hold field-name ids, remapped through gudMap; an
    				// unmapped id passes null to the insert.
    				InsertGudTimestampMove.executeMoveManager(newAcctId, 
                        newGud,
                        gudMap.get(Long.valueOf(rrt.type)),
                        gudMap.get(Long.valueOf(rrt.folder)),
                        rrt.modtimeingud,
                        rrt.modtimeindevice,
                        rrt.modtimeinbe,
    					(int)rrt.logicaldel,
                        rrt.shortvale,
    					(int)rrt.hashcode,
                        rrt.cache1,
                        rrt.cache2,
                        rrt.cache3,    					
                        folderGud);   

                    if ( XLog.isLoggable(XLog.FINEST) )
                    {
    					XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1914, 0, "MoveUser: TS_GUD_TIMESTAMP: New Gud: " + newGud + " Type: " + gudMap.get(Long.valueOf(rrt.type)) + " New Folder Gud:" + folderGud);
                    }
            	}
                
                if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1917, 0, "MoveUser: Inserted " + rs.size() + " records into TS_GUD_TIMESTAMP.");
                }
            }
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1923, 0, "MoveUser: Exception during TS_GUD_TIMESTAMP move.", e);
	        }
		}
		return isSuccess;
	}
	/**
	 * Move the TS_SYNC_TIMESTAMP rows and add them to the devices Set.
	 * 
	 * @return TRUE upon success, else FALSE
	 */
	public boolean tsSyncTimestampMove(boolean isBVT)
	{
  	    boolean isSuccess = true;
		// Device names are gathered here but used only inside this method.
		Set<String> devices = new HashSet<String>();
        if (XLog.isLoggable(XLog.FINER))
        {
			XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1940, 0, "MoveUser: Starting with TS_SYNC_TIMESTAMP..");
        }

		try
		{
			// Every sync timestamp row, one per device, of the source account.
			List<MoveSelectTSSyncTS.ResultRow> rs = MoveSelectTSSyncTS.getArrayList(oldAccId);
    		if (isBVT) 
    		{
    			tsSyncTimestampDelete(false); 
    		}
            // The source count becomes the reference for validateMove.
            tableCountMap.put("TS_SYNC_TIMESTAMP", rs.size());
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1951, 0, "MoveUser: TS_SYNC_TIMESTAMP Count: " + rs.size());
            }
            if (rs.isEmpty())
            {
            	if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1954, 0, "MoveUser: No TS_SYNC_TIMESTAMP records to move.");
                }
            }
            else
            {
            	for (MoveSelectTSSyncTS.ResultRow rr : rs)
            	{
		            // A quit request stops the copy and fails the table.
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
            		// Each device gets a new id, which later tables read from devMap; for example
            		// old device 55 may become 9120.
            		long newdevid = uidManager.getUID();
    				devMap.put(rr.devId, newdevid);
    				if (XLog.isLoggable(XLog.FINER)) 
    				{
    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1966, 0, "MoveUser: Adding " + rr.devId + " into devMap.");
    				}
    				InsertSyncTimestampMove.executeMoveManager(newAcctId, newdevid, rr.deviceName, rr.devDesc, rr.syncInGud, rr.syncCount);
    				devices.add(rr.deviceName);
            	} 
                
                if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1971, 0, "MoveUser: Inserted " + rs.size() + " rows into the TS_SYNC_TIMESTAMP table.");
                }
            }
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1977, 0, "MoveUser: Exception during TS_SYNC_TIMESTAMP move.", e);
	        }
		}
		return isSuccess;

	}
	public boolean tsRecordMappingMove(boolean isBVT)
	{
	    // Rows skipped because their device or record has no new id; they are left out of the
	    // count that validateMove compares.
	    int trmOrphanCount = 0;
	    // Counter for the number of missed folder records that couldn't be mapped from the 
	    // TS_RECORD_MAPPING table to the TS_GUD_TIMESTAMP.
	    int missedFolderOrphan = 0;
  	    boolean isSuccess = true;
		try
		{
			// Every record mapping row of the source account.
			List<MoveSelectTSRecordMap.ResultRow> rs = MoveSelectTSRecordMap.getArrayList(oldAccId);
    		if (isBVT) 
    		{
    			tsRecordMappingDelete(false);
    		}
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2002, 0, "MoveUser: TS_RECORD_MAPPING Count: " + rs.size());
            }
			if ( ! rs.isEmpty() )
            {
	            for (MoveSelectTSRecordMap.ResultRow rr : rs)
	            {
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
					/*
					 * MAP: device ID and GUD
					 */
					if (devMap.containsKey(rr.deviceid))
		            {
						// Only rows whose device and record both have new ids are copied; any
						// other row is an orphan and is skipped.
						long newdevid = devMap.get(rr.deviceid);
						if (gudMap.containsKey(rr.gudrecordid)) 
						{
							long newGud = gudMap.get(rr.gudrecordid);
							// -100 is kept as it is; any other folder without a new id is written
							// as 0, with an INFO log unless the old folder was already 0.
							Long newFolderGud = gudMap.get(rr.folderGudRecordId);
							if (newFolderGud == null && rr.folderGudRecordId == -100L)
								newFolderGud = -100L;
							if (newFolderGud == null) 
							{
							    if ( rr.folderGudRecordId != 0L && XLog.isLoggable(XLog.INFO))
							    {								
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2032, 0, rr.folderGudRecordId + " cannot be mapped using parent folder 0 as backup.");
							    }
								newFolderGud = 0L;
							}
							long typeFieldID;
 							// A type field id without a mapping is written as 0.
 							if ( gudMap.get(Long.valueOf(rr.typeFieldId)) == null ) 
							{
 								typeFieldID = 0L;
							}
							else
							{
								typeFieldID = gudMap.get(Long.valueOf(rr.typeFieldId));
							}
 	          				if(XLog.isLoggable(XLog.FINER))
							{
			                     XLog.zIMPLfiner( "com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2039,0, "MoveUser: TS_RECORD_MAPPING: New Account Id: " + newAcctId + " New Gud: " + newGud + " New Device Id: " + newdevid + " New FolderGud: " + newFolderGud);
							}				
							// Change data, timestamps and the device's own record id are copied
							// unchanged; only the account, record, device, type and folder ids are
							// rewritten.
							InsertRecordMappingMove.executeMoveManager(newAcctId, newGud, newdevid, rr.deviceRecordId, rr.timesyncindevice,
									rr.timesent, rr.remember, rr.changeData, typeFieldID, newFolderGud);
						}
						else
						{
							if (XLog.isLoggable(XLog.INFO))
			                {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2046, 0, "MoveUser: Record with LGUID "+rr.gudrecordid+" is not in TS_GUD_TIMESTAMP. Skipping.");
			                }								
							trmOrphanCount++;
						}
					} 
					else 
					{	
						if (XLog.isLoggable(XLog.INFO))
		                {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2053, 0, "MoveUser: Device with deviceId "+rr.deviceid+" is not in TS_SYNC_TIMESTAMP. Skipping.");
		                }								
						trmOrphanCount++;
					}
				}
            }
            else
            {
            	if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2005, 0, "MoveUser: No TS_RECORD_MAPPING records to move.");
                }
            }
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2059, 0, "MoveUser: Inserted " + (rs.size()-trmOrphanCount) + " rows into the TS_RECORD_MAPPING table, omitting " + trmOrphanCount + " orphaned records.");
            }
            
            // The stored count excludes orphans, so after a normal copy validateMove expects
            // exactly the rows inserted. Example: 120 source rows with 3 orphans store 117.
            tableCountMap.put("TS_RECORD_MAPPING", rs.size()-trmOrphanCount);
			/*
			 * UPDATE: Email folder GUID from RECORD_MAPPING & GUD_TIMESTAMP tables
			 */
			long emailType = OreDB.getFieldID("EMail").getValue();
			// Needs the EMail field id to have been mapped by tsFieldNameMove; without it the
			// unboxing throws and the table is reported failed.
			long newEmailType = gudMap.get(emailType);
			
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2067, 0, "MoveUser: Missed email folders: " + missedEmailFolders.size());
			}
			// Runs after every record has its new id, so folders missed in tsGudTimestampMove can
			// now be found in gudMap.
			for (Long oldFolder : missedEmailFolders)
			{
		        if (isQuitRequested || Dispatch.isQuitRequested())
		        {
		            isSuccess = false;
		            return isSuccess;
		        }
				if (gudMap.containsKey(oldFolder))
				{							
					long newFolder = gudMap.get(oldFolder);
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2077, 0, "MoveUser: Updated Gud for " + newAcctId + " new Folder Gud id is "+ newFolder);
					}
					// Both tables are updated for the new account's EMail rows, replacing the old
					// folder id with the new one; folders still unmapped are counted and skipped.
					UpdateRecordMappingMigrateFolderGudRecMove.executeMoveManager(newFolder, newAcctId, newEmailType, oldFolder);
					UpdateTsGudTimestampMigrateFolderRecMove.executeMoveManager(newFolder, newAcctId, newEmailType, oldFolder);

				}
				else
				{
					missedFolderOrphan++;
					if (XLog.isLoggable(XLog.FINER))
					{
						XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2086, 0, "MoveUser: Unable to map Email folder:" + oldFolder);
					}
				}
			}
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2089, 0, "MoveUser: Updated " + (missedEmailFolders.size()-missedFolderOrphan) + " email folders for TS_RECORD_MAPPING/TS_GUD_TIMESTAMP records, ommiting " + missedFolderOrphan + " missed folder records.");
			}
		}
		catch (Exception e)
		{	
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2096, 0, "MoveUser: Exception during TS_RECORD_MAPPING move.", e);
	        }
		}
		
		return isSuccess;
	}
    public List<MoveSelectPush.ResultRow> prePushMove()
    {
    	// Reads the source push rows before preventSync and deleteMove run; pushMove copies from
    	// this list. An error leaves the result null, which later makes pushMove fail its table.
    	List<MoveSelectPush.ResultRow> rs = null;
		try
		{
			rs = MoveSelectPush.getArrayList(oldAccId);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "prePushMove", 2111, 0, "MoveUser: Exception during Pre-PUSH move.", e);
	        }
		}
		return rs;
    }

	/**
	 * Copies the push rows gathered before the move, pointing each at a server id from the
	 * destination's global table.
	 */
	public boolean pushMove(boolean isBVT, List<MoveSelectPush.ResultRow> rs) {
		boolean isSuccess = true;
		int pushOrphanCount = 0;

		try {			
			// In BVT mode the target rows are first removed through the non-target delete variant.
			if (isBVT) {
				pushDelete(false);
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2134, 0, "MoveUser: Push count: " + rs.size());
			// A quit request stops the copy and fails the table.
			for (MoveSelectPush.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}

				// The device's mapping is removed when used, so a second push row for the same
				// device counts as an orphan; devices not moved by tsSyncTimestampMove are orphans
				// too.
				if (devMap.containsKey(rr.deviceId)) {
					long newdevid = devMap.remove(Long.valueOf(rr.deviceId)).longValue();
					// Looks up the destination's global row for the user's primary mail server;
					// with none, any global row is used and the insert continues with the next
					// push row.
					MoveSelectTSGlobalWithDominoName.ResultRow globalRow = MoveSelectTSGlobalWithDominoName.getOneRowMoveManager(tdsUser.getMailServer());
					
					if (null == globalRow) {
						// Insert listener record for any TDS instance.
						MoveSelectTSGlobal.ResultRow globalRowAny = MoveSelectTSGlobal.getOneRowMoveManager();
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2151, 0, "MoveUser: Inserting PUSH record with SERVER_ID " + globalRowAny.LID + " which may not be the primary LID. ");
						
						InsertListenerMove.executeMoveManager(globalRowAny.LID, newAcctId, newdevid, rr.smsAddress, (short)rr.notType,
								rr.changeFlags, rr.offlineTime, rr.last_optimal, rr.appsToSync,
								rr.manufacturerProviderId, rr.manufacturerAddress);
						continue;
					}
					
					// The push row keeps its notification settings and timestamps and gets the new
					// account and device ids.
					InsertListenerMove.executeMoveManager(globalRow.LID, newAcctId, newdevid, rr.smsAddress, (short)rr.notType,
							rr.changeFlags, rr.offlineTime, rr.last_optimal, rr.appsToSync,
							rr.manufacturerProviderId, rr.manufacturerAddress);
					if (XLog.isLoggable(XLog.FINER))
						XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2162, 0, "MoveUser: PUSH: New AccountId: " + newAcctId + " DeviceId: "	+ newdevid);	
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2167, 0, "MoveUser: Duplicate or non-exsistence device: " + rr.deviceId);
					pushOrphanCount++;
				}
			}
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2171, 0, "MoveUser: Inserted " + (rs.size()-pushOrphanCount) + 
						" rows into the PUSH table, omitting "+pushOrphanCount+" orphaned records.");

			// The stored count excludes orphans, matching what validateMove(false) expects on the
			// target.
			tableCountMap.put("PUSH", rs.size()-pushOrphanCount);
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2178, 0, "MoveUser: Exception during PUSH move.", e);
		}
		return isSuccess;
	}

	public boolean graduatedSyncMove(boolean isBVT) {
		boolean isSuccess = true;

		try {
			// At most one graduated sync row per account; none means nothing is inserted and the
			// table still counts as copied.
			MoveSelectGraduatedSync.ResultRow rs = MoveSelectGraduatedSync.getOneRow(oldAccId);
			if (isBVT)
				graduatedSyncDelete(false);

			if (rs != null)
				InsertGraduatedSyncMove.executeMoveManager(newAcctId, rs.pimType, rs.gsState, rs.startTime);
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "graduatedSyncMove", 2207, 0, "MoveUser: Inserted GRADUATED_SYNC data.");

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "graduatedSyncMove", 2211, 0, "MoveUser: Exception during GRADUATED_SYNC move.", e);
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean tsGudRecordExMove(boolean isBVT) {
		boolean isSuccess = true;
		int tgreOrphanCount = 0;

		try {
			// Every record extension row of the source account.
			List<MoveSelectGudEx.ResultRow> rs = MoveSelectGudEx.getArrayList(oldAccId);
			if (isBVT)
				tsGudRecordExDelete(false);

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2237, 0, "MoveUser: TS_GUD_RECORD_EX Count: " + rs.size());
			for (MoveSelectGudEx.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested())
					return false;

				// Rows whose record has no new id are orphans and are skipped; the rest are copied
				// with their sequence and blob under the new record id.
				if (gudMap.containsKey(rr.gudrecordid)) {
					long newGud = gudMap.get(rr.gudrecordid).longValue();
					InsertGudRecordExMove.executeMoveManager(newAcctId, newGud, rr.seq, rr.blob);
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2251, 0, "MoveUser: TS_GUD_RECORD_EX not being inserted for " 
							    + rr.gudrecordid + ", possible orphaned record.");
					tgreOrphanCount++;
				}
			}
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2256, 0, "MoveUser: Inserted " + (rs.size()-tgreOrphanCount) +
						" rows into the TS_GUD_RECORD_EX table, omitting "+tgreOrphanCount+" orphaned records.");			

			// Stored for reporting only; validateMove does not check this table.
			tableCountMap.put("TS_GUD_RECORD_EX", rs.size()-tgreOrphanCount);
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2263, 0, "MoveUser: Exception during TS_GUD_RECORD_EX move.", e);
		}
		return isSuccess;
	}

	public boolean guidMapMove(boolean isBVT) {


		boolean isSuccess = true;
		int guidOrphanCount = 0;
		try {
			// Every GUID mapping row of the source account.
			List<MoveSelectGuidMap.ResultRow> rs = MoveSelectGuidMap.getArrayList(oldAccId);

			if (isBVT)
				guidMapDelete(false);

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2289, 0, "MoveUser: GUIDMAP Count: " + rs.size());
			if ((rs.isEmpty()) && (XLog.isLoggable(XLog.INFO))) {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2292, 0, "MoveUser: No GuidMap to transfer.");
			}

			// A quit request stops the copy and fails the table.
			for (MoveSelectGuidMap.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}

				// Only rows whose record has a new id are copied; backend GUID, type and folder
				// keep their values.
				if (gudMap.containsKey(rr.gudrecordid)) {
					long newgud = gudMap.get(rr.gudrecordid).longValue();
					try {
						InsertGuidMappingInsertLongMove.executeMoveManager(newgud, rr.backendGUID, rr.type, newAcctId, rr.folder);
						if (XLog.isLoggable(XLog.FINER))
							XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2307, 0, "MoveUser: GUIDMAP: New AccountId: " + newAcctId
								    + " Old Gud: " + rr.gudrecordid + " New Gud: " + newgud + " Folder: " + rr.folder);
					} catch (PersistenceException pe) {
						// A failed insert is logged and the loop goes on; such rows still count
						// toward the stored total, so validateMove reports the shortfall.
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2313, 0, "MoveUser: Unable to insert" + pe);
					}
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2318, 0, "MoveUser: Record with LGUID " + rr.gudrecordid 
							    + " is not in TS_GUD_TIMESTAMP. Skipping.");
					guidOrphanCount++;
				}
			}

			if (guidOrphanCount > 0 && XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2324, 0, "MoveUser: " + guidOrphanCount + " orphan records were not moved.");
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2326, 0, "MoveUser: Inserted " + (rs.size()-guidOrphanCount) + 
						" rows into the GUIDMAP table, omitting "+guidOrphanCount+" orphaned records.");

			// Source rows minus orphans is the count validateMove expects on the target.
			tableCountMap.put("GUIDMAP", rs.size()-guidOrphanCount);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2332, 0, "MoveUser: Exception during GUIDMAP move.", e);
			isSuccess = false;
		}

		return isSuccess;
	}

	
	public boolean securityRecordMove(boolean isBVT) {
		boolean isSuccess = true;
		try {
			// Security records are keyed by the user name, so the same name selects them on both
			// databases.
			List<MoveSelectSecRecords.ResultRow> rs = MoveSelectSecRecords.getArrayList(user);

			if (isBVT)
				securityRecordDelete(false);
			
			// The source count becomes the reference for validateMove, which only logs a mismatch
			// for this table.
			tableCountMap.put("SEC_RECORDS", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove",
						2358, 0, "MoveUser: SEC_RECORDS Count: " + rs.size());
			if (!rs.isEmpty()) {
				for (MoveSelectSecRecords.ResultRow rr : rs) {
					if (isQuitRequested || Dispatch.isQuitRequested()) {
						return false;
					}
				
					// Rows are copied field for field under the same user name; no id is remapped.
					InsertSecurityRecordMove.executeMoveManager(user, rr.deviceId,
							rr.smsAddress, rr.nonce, rr.securityAppFlag,
							rr.creationTime, rr.requestTime, rr.executionTime,
							rr.securityAppFailed, rr.securityReason,
							rr.requester, rr.approvalFlag, rr.approver,
							rr.approvalTime);

					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand",
								"securityRecordMove", 2371, 0, "MoveUser: SEC_RECORDS: User: "
								+ user + " DeviceId: " + rr.deviceId);
				}
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand",
							"securityRecordMove", 2373, 0,
							"Inserted " + rs.size() + " rows into the SEC_RECORDS table.");
			} else if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove", 2377, 0, "MoveUser: No Security Records to migrate for user " + user);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove", 2382, 0, "MoveUser: Exception during SEC_RECORD move.", e);
			}
			isSuccess = false;
		}

		return isSuccess;
	}

	public boolean tsSyncTimestampFolderMove(boolean isBVT) {

		boolean isSuccess = true;
		try {
			// Every folder sync timestamp row of the source account.
			List<MoveSelectTsSyncFolder.ResultRow> rs = MoveSelectTsSyncFolder.getArrayList(oldAccId);

			if (isBVT)
				tsSyncTimestampFolderDelete(false);

			// The source count becomes the reference for validateMove.
			tableCountMap.put("TS_SYNC_TIMESTAMP_FOLDER", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2408, 0, "MoveUser: TS_SYNC_TIMESTAMP_FOLDER Count: " + rs.size());

			for (MoveSelectTsSyncFolder.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}
				// The type must already be mapped in gudMap; an unmapped type makes longValue
				// throw, and the table is reported failed.
				InsertSyncTimestampFolderMove.executeMoveManager(rr.lastSync, rr.lastSyncHR, newAcctId, gudMap.get(Long.valueOf(rr.type)).longValue());
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2418, 0, "MoveUser: Inserted " + rs.size() + " rows into the TS_SYNC_TIMESTAMP table.");
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2422, 0, "MoveUser: Exception during TS_SYNC_TIMESTAMP_FOLDER Move.", e);

			isSuccess = false;
		}

		return isSuccess;
	}

	public boolean invMapMove(boolean isBVT) {
		boolean isSuccess = true;

		try {
			// Every inventory map row of the source account.
			List<MoveSelectAllInvMap.ResultRow> rs = MoveSelectAllInvMap.getArrayList(oldAccId);

			if (isBVT)
				invMapDelete(false);

			// The source count becomes the reference for validateMove.
			tableCountMap.put("INV_MAP", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2447, 0, "MoveUser: INV_MAP Count: " + rs.size());

			for (MoveSelectAllInvMap.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}
				// Device and server ids are copied unchanged; only the account id is new.
				InsertInvMapMove.executeMoveManager(newAcctId, rr.devuid, rr.serveruid);
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2456, 0, "MoveUser: Inserted " + rs.size() + 
						" rows into the INV_MAP table.");
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2461, 0, "MoveUser: Exception during INV_MAP move.", e);
		}

		return isSuccess;
	}

	public boolean usersMove(boolean isBVT) {
		boolean isSuccess = true;
		try {
			// The target's user row is read first; when one exists outside BVT mode it is kept and
			// nothing is copied, and the table still counts as copied.
			MoveSelectUserWithUserName.ResultRow userRow = MoveSelectUserWithUserName.getOneRowMoveManager(user);

			if (userRow == null || isBVT) {

				// The source user row supplies mail server, mail file, state and organization for
				// the new row under the new account id.
				MoveSelectUserWithUserName.ResultRow userRowPush = MoveSelectUserWithUserName.getOneRow(user);

				if (isBVT)
					usersDelete(false);
				
				if (userRowPush != null) {

					NewUserAccountsMove.executeMoveManager(user,
							newAcctId, userRowPush.fmail_server,
							userRowPush.fmail_file, userRowPush.ustate,
							userRowPush.orgid);

					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand",
								"usersMove", 2496, 0,
								"MoveUser: Inserted User data.");
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",
								"usersMove", 2500, 0,
								"MoveUser: No user documents found to move for " +
								user + ".");
					// No source user row is an error, but exceuteMoveQueries only logs it.
					isSuccess = false;
				}
			}
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "usersMove",
						2508, 0, "MoveUser: Exception during User move.", e);
		}

		return isSuccess;
	}

   public boolean calInstanceMapMove( boolean isBVT ) {
      boolean isSuccess = true;
      try {
         List<MoveSelectCalInstanceMap.ResultRow> calInstanceRows = MoveSelectCalInstanceMap.getArrayList( oldAccId );
         // Counted before any row is skipped, so skipped rows leave the target short and
         // validateMove fails the move.
         this.tableCountMap.put( "CAL_INSTANCE_MAP", calInstanceRows.size() );
         if ( isBVT ) {
            this.calInstanceMapDelete( false );
         } // if
         if ( XLog.isLoggable( XLog.INFO ) ) {
            XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2534, 0, "MoveUser: CAL_INSTANCE_MAP Count: " + calInstanceRows.size() );
         } // if
         // Iterate over all resulting rows
         long newdevid;
         for ( MoveSelectCalInstanceMap.ResultRow calInstanceRow : calInstanceRows ) {

            if ( isQuitRequested || Dispatch.isQuitRequested() ) {
               return false;
            } // if
              // Replace the old device id with the new device id if they differ
            try {
               // A device without a new id makes the unboxing throw; that row alone is logged and
               // skipped.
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
            XLog.zIMPLinfo( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2555, 0, "MoveUser: Inserted " + calInstanceRows.size() + " rows into the CAL_INSTANCE_MAP table." );
         } // if
      } catch ( Exception e ) {
         isSuccess = false;
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "calInstanceMapMove", 2561, 0, "Exception during CAL_INSTANCE_MAP Move", e );
         } // if
      } // catch
      return isSuccess;
   } // calInstanceMapMove

   /**
    * Writes a MOVE_USER row on the destination for the new account with flag -100, naming the
    * user's primary mail server; startUpProcessing deletes such -100 rows without further checks.
    */
   public boolean moveUserInsert() {
      boolean isSuccess = true;
      try {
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
    * Every delete helper follows this pattern: isTarget true runs the query through the move
    * connection on the destination, false runs it locally. Errors are logged and reported as
    * false. This one deletes by user name.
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

   /**
    * Deletes by preExistAccId, so on the destination it removes the rows of the account found
    * there before the move.
    */
   public boolean tsFiltersDelete( boolean isTarget ) {
      boolean isSuccess = true;
      try {
         if ( isTarget ) {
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

   /**
    * Uses the same "UserFilter." property name as logSettingsMove.
    */
   public boolean logSettingsDelete( boolean isTarget ) {
      boolean isSuccess = true;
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
      // Takes the user offline for push, then runs StopSync for the user on this server only, with
      // audit and lookup refresh turned off. The output is captured in memory and logged at FINE.
      // Any error is logged and gives false; the callers in this class ignore the result.
      try {
         PushServer.getInstance().ensureUserOffline( this.user );
         // Add the new args
         StringBuilder sbCmd = new StringBuilder( "StopSync" );
         sbCmd.append( " * " ).append( this.user );
         ByteArrayOutputStream stopSyncOut = new ByteArrayOutputStream();
         PrintStream stopSyncPrintS = null;
         try {
            // UTF-8 is requested; if it were not supported, the platform default charset is used
            // instead.
            stopSyncPrintS = new PrintStream( stopSyncOut, false, "UTF-8" );
         } catch ( UnsupportedEncodingException uee ) {
            if ( XLog.isLoggable( XLog.SEVERE ) ) {
               XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "preventSync", 3085, 0, uee );
            } // if
            stopSyncPrintS = new PrintStream( stopSyncOut );
         }
         StopSync stopSync = new StopSync();
         stopSync.setLocalOnly( true );
         stopSync.disableAudit();
         stopSync.disableLookupRefresh();
         // StopSync reads its arguments from the builder, here "StopSync * " followed by the user
         // name; locale and format come from the inherited command context.
         stopSync.execute( sbCmd, getLocale(), stopSyncPrintS, getFormat() );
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
         // The result of ensureUserOnline is returned; an exception is logged and gives false.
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
      // Clears every move bit of the user's account. On Lotus Live it also reverts the TDS
      // subscription and releases the hold, but only when the account had succeeded or is not
      // found. Returns true only when that revert ran.
      try {
         // Look up the cached account to reset its move flags
         UserCacheManager.AccountIdCached accountId = UserCacheManager.getInstance().getAccountIdCached( user );
         boolean previousMoveSuccess = false;
         // An account id of -1 means the user has no account here, so there are no flags to clear.
         if ( accountId.accountId != -1 ) {
            // Store old success state
            previousMoveSuccess = accountId.isTravelerMoveSucceeded();
            accountId.setAllMoveFlags( false, false, false, false );
         } // if
           // Now revert the Traveler subscription if Lotus Live
         if ( Configuration.isInstallLotusLive() && ( previousMoveSuccess || (accountId.accountId == -1) ) ) {
            // On server role 14 the subscriber counts also move back: the user's TOMS cluster
            // loses one and this server's cluster gains one.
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
         // Flags of -1 mean the account was not found; the failure is still counted.
         if ( accountId.flags != -1 ) {
            accountId.setAllMoveFlags( false, true, false, false );
         } // if
         Stats.inc( "Move.Count.Failed" );
         return true;
      } catch ( Exception e ) {
         if ( XLog.isLoggable( XLog.SEVERE ) ) {
            XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "failFlag", 3202, 0, e );
         } // if
         return (false);
      } // catch
   }
	
	public static boolean successFlag(String user) {
		try {
			UserCacheManager.AccountIdCached accId = UserCacheManager.getInstance().getAccountIdCached(user);
			// A found account gets only the succeeded bit, may sync again, and is sent a reset
			// message; the success is counted even when the account was not found.
			if (accId.flags != -1L) {
				accId.setAllMoveFlags(false, false, true, false);
				//
				// Reauthorize the successfully moved user.
				//
				allowSync(user);
				AbstractMonitorRunnable.sendResetMessageToUser(user, false, true);
			}
			Stats.inc("Move.Count.Succeeded");
			return true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "successFlag", 3231, 0, e);
			}
			return false;
		}
	}	

	public static String showMove() {
		StringBuilder retVal = new StringBuilder(360);
		try {
			// Counts accounts with none of the move bits, then those holding bits 8, 16, 256 and
			// 32, which are in-progress, failed, succeeded-pending and succeeded, as the labels
			// below show.
			MoveSelectCountAccountNotMoved.ResultRow rr = MoveSelectCountAccountNotMoved.getOneRow(8L, 8L, 
					16L, 16L, 
			        256L, 256L, 
			        32L, 32L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inProgressRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(8L,
					 8L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inFailedRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(16L,
					 16L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inSuccessPending = MoveSelectCountAccountsInMoveStateAlg.getOneRow(256L,
					 256L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inSuccessRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(32L,
					 32L);
			// One line per state, five lines in all; any query error replaces the report with a
			// failure line.
			retVal.append("MoveUser: ").append(rr.count).append(" users have not moved.\n").append("MoveUser: ").append(inProgressRow.count)
				.append(" users are in \"Traveler Move in Progress\".\n").append("MoveUser: ").append(inFailedRow.count)
				.append(" users are in \"Traveler Move Failed\".\n").append("MoveUser: ").append(inSuccessPending.count)
				.append(" users are in \"Traveler Move Succeeded Pending\".\n").append("MoveUser: ").append(inSuccessRow.count)
				.append(" users are in \"Traveler Move Succeeded\".\n");

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showMove", 3269, 0, e);
			}
			retVal.append("Move User show failed.\n");
		}
		return retVal.toString();
	} 
	
	public static String showProgress() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			// Lists the account ids holding the in-progress bit 8.
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(8L, 
					 8L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No Accounts in \"TRAVELER_MOVE_IN_PROGRESS\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_IN_PROGRESS\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showProgress", 3303, 0, e);
			}
			retVal.append("Move User showProgress failed.\n");
		} 
		return retVal.toString();
	} 
	
	public static String showFailed() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			// Lists the account ids holding the failed bit 16.
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(16L, 
					 16L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No Accounts in \"TRAVELER_MOVE_FAILED\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_FAILED\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showFailed", 3337, 0, e);
			}
			retVal.append("Move User showFailed failed.");
		} 
		return retVal.toString();
	}
	
	public static String showSucceededPending() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			// Lists the account ids holding the succeeded-pending bit 256.
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(256L, 
					 256L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No users in \"TRAVELER_MOVE_SUCCEEDED_PENDING\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_SUCCEEDED_PENDING\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showSucceededPending", 3371, 0, e);
			}
			retVal.append("Move User showSucceededPending failed.\n");
		}
		return retVal.toString();
	}
	
	public static String showSucceeded() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			// Lists the account ids holding the succeeded bit 32.
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(32L, 
					 32L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No users in \"TRAVELER_MOVE_SUCCEEDED\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_SUCCEEDED\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showSucceeded", 3405, 0, e);
			}
			retVal.append("Move User showSucceeded failed.\n");
		}
		return retVal.toString();
	}
	
	/**
	 * Compares record counts of the source account with the target account.
	 * When isFlag is set, the source counts are read first and stored in tableCountMap.
	 */
	public boolean validateMove(boolean isFlag) {
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3421, 0,
					"MoveUser: Validating the moved data..");
		}
		
		MoveSelectAllDevice.ResultRow[] rsDevice;
		// Only the stand-alone check opens its own move connection; called after a copy, it uses
		// the connection already bound to this thread.
		if (isFlag) {
			if (!createConnection()) {
				return false;
			}
		}
		try {

			// With isFlag the source counts are read again now, so orphans skipped by the copy
			// make the check fail. Example: 120 source mapping rows with 3 orphans are compared
			// with 117 target rows.
			if (isFlag) {
				List<MoveSelectAllDevice.ResultRow> rsDeviceSource = MoveSelectAllDevice.getArrayList(oldAccId);
				tableCountMap.put("DEVICE", rsDeviceSource.size());
			}
			rsDevice = MoveSelectAllDevice.getArrayMoveManager(newAcctId);
			// The Integer from the map is unboxed for the comparison; a table missing from the map
			// throws, and the catch below returns false.
			if (tableCountMap.get("DEVICE") != rsDevice.length) {

				// A device count mismatch is only logged and does not fail the move.
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3439, 0,
							"MoveUser: Number of Device records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("DEVICE") 
							+ " records, and target had " + rsDevice.length + " records.");
				}
			}

			MoveSelectTSGudTS.ResultRow[] rsTsGudTimestamp;
			if (isFlag) {
				List<MoveSelectTSGudTS.ResultRow> rsTsGudTimestampSource = MoveSelectTSGudTS.getArrayList(oldAccId);
				tableCountMap.put("TS_GUD_TIMESTAMP", rsTsGudTimestampSource.size());
			}					
			rsTsGudTimestamp = MoveSelectTSGudTS.getArrayMoveManager(newAcctId);
			// From here on, the first mismatch ends the check with false.
			if (tableCountMap.get("TS_GUD_TIMESTAMP") != rsTsGudTimestamp.length) {


				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3454, 0,
							"MoveUser: Number of TS_GUD_TIMESTAMP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_GUD_TIMESTAMP") 
							+ " records, and target had " + rsTsGudTimestamp.length + " records. Move is invalid.");
				}					
				return false;
			} 

			MoveSelectTSSyncTS.ResultRow[] rsTsSyncTimestamp;
			if (isFlag) {
				List<MoveSelectTSSyncTS.ResultRow> rsTsSyncTimestampSource = MoveSelectTSSyncTS.getArrayList(oldAccId);
				tableCountMap.put("TS_SYNC_TIMESTAMP", rsTsSyncTimestampSource.size());
			}					
			rsTsSyncTimestamp = MoveSelectTSSyncTS.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_SYNC_TIMESTAMP") != rsTsSyncTimestamp.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3470, 0,
							"MoveUser: Number of TS_SYNC_TIMESTAMP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_SYNC_TIMESTAMP") 
							+ " records, and target had " + rsTsSyncTimestamp.length + " records. Move is invalid.");
				}				
				return false;
			} 

			MoveSelectTSRecordMap.ResultRow[] rsTsRecordMapping;
			if (isFlag) {
				List<MoveSelectTSRecordMap.ResultRow> rsTsRecordMappingSource = MoveSelectTSRecordMap.getArrayList(oldAccId);
				tableCountMap.put("TS_RECORD_MAPPING", rsTsRecordMappingSource.size());
			}										
			rsTsRecordMapping = MoveSelectTSRecordMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_RECORD_MAPPING") != rsTsRecordMapping.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3487, 0,
							"MoveUser: Number of TS_RECORD_MAPPING records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_RECORD_MAPPING") 
							+ " records, and target had " + rsTsRecordMapping.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectPush.ResultRow[] rsPush;
			if (isFlag) {
				List<MoveSelectPush.ResultRow> rsPushSource = MoveSelectPush.getArrayList(oldAccId);
				tableCountMap.put("PUSH", rsPushSource.size());
			}														
			rsPush = MoveSelectPush.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("PUSH") != rsPush.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3502, 0,
							"MoveUser: Number of PUSH records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("PUSH") 
							+ " records, and target had " + rsPush.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectGuidMap.ResultRow[] rsGuidMap;
			if (isFlag) {
				List<MoveSelectGuidMap.ResultRow> rsGuidMapSource = MoveSelectGuidMap.getArrayList(oldAccId);
				tableCountMap.put("GUIDMAP", rsGuidMapSource.size());
			}																		
			rsGuidMap = MoveSelectGuidMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("GUIDMAP") != rsGuidMap.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3517, 0,
							"MoveUser: Number of GUIDMAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("GUIDMAP") 
							+ " records, and target had " + rsGuidMap.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectDupGuidMap.ResultRow rsDupGuidMap;
			// Any row returned means two target rows of the new account share one CAF_GUID, which
			// fails the move.
			rsDupGuidMap = MoveSelectDupGuidMap.getOneRowMoveManager(newAcctId);
			if (null != rsDupGuidMap) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3525, 0,
							"MoveUser: Multiple rows with the same CAF_GUID detected for user "
								+ user + " on target server. Move is invalid.");
				}				
				return false;
			}

			MoveSelectSecRecords.ResultRow[] rsSecRecords;
			if (isFlag) {
				List<MoveSelectSecRecords.ResultRow> rsSecRecordsSource = MoveSelectSecRecords.getArrayList(user);
				tableCountMap.put("SEC_RECORDS", rsSecRecordsSource.size());
			}																		
			rsSecRecords = MoveSelectSecRecords.getArrayMoveManager(user);
			// A security record count mismatch is only logged, like the device count.
			if (tableCountMap.get("SEC_RECORDS") != rsSecRecords.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3539, 0,
							"MoveUser: Number of SEC_RECORDS records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("SEC_RECORDS") 
							+ " records, and target had " + rsSecRecords.length + " records.");
				}				
			}
			
			MoveSelectTsSyncFolder.ResultRow[] rsTsSyncFolder;
			if (isFlag) {
				List<MoveSelectTsSyncFolder.ResultRow> rsTsSyncFolderSource = MoveSelectTsSyncFolder.getArrayList(oldAccId);
				tableCountMap.put("TS_SYNC_TIMESTAMP_FOLDER", rsTsSyncFolderSource.size());
			}																					
			rsTsSyncFolder = MoveSelectTsSyncFolder.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_SYNC_TIMESTAMP_FOLDER") != rsTsSyncFolder.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3556, 0,
							"MoveUser: Number of TS_SYNC_FOLDER records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_SYNC_TIMESTAMP_FOLDER") 
							+ " records, and target had " + rsTsSyncFolder.length + " records. Move is invalid.");
				}				
				return false;
			}
			
			MoveSelectAllInvMap.ResultRow[] rsInvMap;
			if (isFlag) {
				List<MoveSelectAllInvMap.ResultRow> rsInvMapSource = MoveSelectAllInvMap.getArrayList(oldAccId);
				tableCountMap.put("INV_MAP", rsInvMapSource.size());
			}																					
			rsInvMap = MoveSelectAllInvMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("INV_MAP") != rsInvMap.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3571, 0,
							"MoveUser: Number of INV_MAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("INV_MAP") 
							+ " records, and target had " + rsInvMap.length + " records. Move is invalid.");
				}
				return false;
			}
			
			MoveSelectCalInstanceMap.ResultRow[] rsCalInstance;
			if (isFlag) {
				List<MoveSelectCalInstanceMap.ResultRow> rsCalInstanceSource = MoveSelectCalInstanceMap.getArrayList(oldAccId);
				tableCountMap.put("CAL_INSTANCE_MAP", rsCalInstanceSource.size());
			}																							
			rsCalInstance = MoveSelectCalInstanceMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("CAL_INSTANCE_MAP") != rsCalInstance.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3588, 0,
							"MoveUser: Number of CAL_INSTANCE_MAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("CAL_INSTANCE_MAP") 
							+ " records, and target had " + rsCalInstance.length + " records. Move is invalid.");
				}				
				return false;
			}

			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3594, 0,
						"MoveUser: Data successfully validated.");
			}

			// Passing every count check and the duplicate check makes the moved data valid.
			return true;
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3600, 0, e);
			}

			// A query error, or a table with no stored count, fails the check.
			return false;
		}
	}

  /**
   * At startup, if any pending moves are detected, clean that up.
   */
  public static void startUpProcessing()
  {
    try
    {     
      // query MOVE_USER for any pending moves.
      String serverHostname                                 = DominoConfig.getFullHostname();
      // The same name rule as the execute methods, so the claims this server wrote are found
      // again.
      String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
      // Only claim rows held by this server are processed.
      List<SelectMoveUserWithDomName.ResultRow> rrMove = SelectMoveUserWithDomName.getArrayList(serverName);
      for(SelectMoveUserWithDomName.ResultRow rrRow : rrMove)
      {                                     
        // A null row ends the whole loop, so the manager startup below is skipped in that case.
        if(rrRow == null) return;
        // Flag -100 marks rows written by moveUserInsert; they are only deleted.
        if(rrRow.flag == -100L)
        {
          DeleteMoveUserMove.execute(rrRow.accountId);
          continue;
        }

        SelectAllFromAccountWhereAccountId.ResultRow rr = SelectAllFromAccountWhereAccountId.getOneRow(rrRow.accountId);
        UserCacheManager.AccountIdCached account = UserCacheManager.getInstance().getAccountIdCached(rr.loginName);
        // A move still in progress at startup cannot be resumed, so it is marked failed and its
        // claim removed.
        if (account.isMoveInProgress())
        {
          account.setAllMoveFlags(false,true,false,false);
          DeleteMoveUserMove.execute(rrRow.accountId); // remove row from move_user table
        }
        else if(account.isTravelerMoveSucceededPending())
        {
          // A succeeded-pending move is settled by comparing clusters in
          // succeededPendingProcessing.
          succeededPendingProcessing(account);
        }
        // Every processed claim, except the -100 rows, has its hold released, whatever state the
        // account was in.
        LoadBalancer.getInstance().unbindPermHold(rrRow.accountId);
      }
      // Starts the queue manager only after the leftover claims are cleaned up.
      MoveUserManager.getInstance().startup();
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "startUpProcessing", 3653, 0, e);
    }
    return;
  }

  public static boolean succeededPendingProcessing(UserCacheManager.AccountIdCached account)
  {
    // Under JUnit the account is marked failed with no TDS lookup.
    if(MainTaskUtil.runningJunit)
    {
      account.setAllMoveFlags(false,true,false,false);
      return false;
    }
    String thisCluster = ConfigurationBackendDomino.getClusterName();
    // The user's cluster is read from the TDS record's Traveler server.
    String userCluster = TDSUtil.lookupUserByNotesDN(account.userName).getTravelerServer();
    if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3675, 0, "This server belongs to cluster "+thisCluster+". This user belongs to cluster "+userCluster);
    // The move counts as done only when both cluster names are known, non-empty and differ.
    // Example: this server in "A" and the user in "B" gives succeeded; both "A", or either name
    // empty, gives failed. The claim row is deleted in both cases.
    if(null != thisCluster && null != userCluster && !thisCluster.isEmpty() && !userCluster.isEmpty() && !thisCluster.equalsIgnoreCase(userCluster))
    { // And if we have determined that the user belongs to a cluster that is not ours:
      try{DeleteMoveUserMove.execute(account.accountId);}catch(Exception e){if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3700, 0, e);}
      account.setAllMoveFlags(false,false,true,false);
      return true;
    }
    try{DeleteMoveUserMove.execute(account.accountId);}catch(Exception e){if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3687, 0, e);}
    account.setAllMoveFlags(false,true,false,false);
    return false;
  }

  /**
   * Clears the move flags of all accounts that are in a move state.
   * @return true if successful or if nothing to clear, false if one or more errors occur or quit is requested.
   */
  public static boolean clearAll()
  {
    // Resets the shared quit flag so an earlier quit does not stop this run at once.
    isQuitRequested = false;
    boolean isSuccess = true;
    try
    {
      // Selects every account holding any of the four move bits.
      List<MoveSelectAccountsAllMoveState.ResultRow> rs = MoveSelectAccountsAllMoveState.getArrayList(8L, 8L, 16L, 16L, 256L, 256L,
          32L, 32L);
      for(MoveSelectAccountsAllMoveState.ResultRow rr : rs)
      {
        if(isQuitRequested || Dispatch.isQuitRequested()) // interrupted
        {
          if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3726, 0, "Quit requested, aborting clear all process.");
          return false;
        }
        // Each account is cleared through clearFlag; a false result, which also covers accounts
        // that were not reverted, marks the run as failed but the loop continues.
        if(!clearFlag(rr.loginName))
        {
          if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3731, 0, "Clear failed for user "+rr.loginName);
          isSuccess = false;
        }
      }
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3738, 0, e);
      isSuccess = false;
    }
    return isSuccess;
  }
  
  /**
   * Init DB connections based on clusterdoc
   */
  public boolean createConnection()
  {
    boolean connectionSuccessful = false;
   
    try 
    {
      // Reads the database settings from the cluster document of the user's target cluster, which
      // is why a destination other than HOME changes the database used.
      DBConnectionInfo dbInfo = ConfigurationBackendDomino.getDBInfoFromClusterDoc(tdsUser.getClusterName(), false);
      dbConnectionURL = dbInfo.getPrimaryDBConnectionURL();
      credentials = new String[]{ dbInfo.getDBUser(), dbInfo.getDBPassword()};
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3762, 0, "Database Information: DB Username: " + credentials[0] + 
          " Password:" + (null == credentials[1]? "null" : "*******" + " DBConnectionURL:" + dbConnectionURL));

      // Creates the move connection only if this thread has none; an existing one is reused and
      // these credentials are ignored.
      initTransactionManager(credentials[0], credentials[1], dbConnectionURL);
      // The result of the connection test is the result of this method.
      connectionSuccessful = ((MoveTransactionManager) ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).testConnection();
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3768, 0, "connectionSuccessful: " + connectionSuccessful);
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3772, 0, e);
      connectionSuccessful = false;
    }

    return connectionSuccessful;
  }

  /**
   * Print user, subscriber info
   */
  public String toString()
  {
    // On Lotus Live it prints the TDS record or the subscriber id, then the destination; otherwise
    // only the user name. The connection URL and database user are added, never the password.
    StringBuilder info = new StringBuilder(512);
    if (Configuration.isInstallLotusLive())
    {
      if(null == tdsUser)
        info.append("user= null\nsubscriberId= ").append(subscriberId);
      else
        info.append(tdsUser.toString());

      info.append("\nDestination= ").append(destination);
  
    }
    else
    {
      info.append("user= ").append(user);
    }
    info.append("\nDBConnectionURL= ").append(dbConnectionURL);
    if (null != credentials && credentials.length >= 2)
    {
      info.append("\nDBUser= ").append(credentials[0]);
    }
    else
    {
      info.append("\nCredentials not valid. ");
    }
    return info.toString();
  }

  /**
   * Modify the subscriber counts of the HA cluster and the user's TOMS cluster
   * @param toTOMS selects the direction in which the counts are changed
   * @return True: success; False: Failed
   */
  public boolean modifySubscriberCount(boolean toTOMS)
  {
    // With toTOMS true, this server's HA cluster loses one subscriber and the user's cluster gains
    // one; false does the reverse. The second update runs only when the first succeeds.
    if(toTOMS)
      return TDSUtil.modifyHASubscriberCount(ConfigurationBackendDomino.getServerDocumentField("ClusterName"), false)
               && TDSUtil.modifyTOMSSubscriberCount(tdsUser.getClusterName(), true);
    else
      return TDSUtil.modifyHASubscriberCount(ConfigurationBackendDomino.getServerDocumentField("ClusterName"),true)
             && TDSUtil.modifyTOMSSubscriberCount(tdsUser.getClusterName(), false);
  }

  /**
   * @return the subscriberId
   */
  public String getSubscriberId()
  {
    return subscriberId;
  }

  /**
   * @param subscriberId the subscriberId to set
   */
  public void setSubscriberId(String subscriberId)
  {
    this.subscriberId = subscriberId;
  }

  /**
   * @return the customerId
   */
  public String getCustomerId()
  {
    String customerId = tdsUser.getCustomerID();
    // A record without a customer id gives "1".
    return null != customerId ? customerId : "1";
  }

  /**
   * @return the destination
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * @param destination the destination to set
   */
  public void setDestination(String destination)
  {
    this.destination = destination;
  }
  
  /**
   * Keeps one move connection per thread under the key "Move Transaction Manager", with a new
   * ForeignUIDManager for allocating target ids. An existing connection is kept; only a missing id
   * manager is created again.
   */
  public void initTransactionManager (String userId, String pw, String url)
  {
    if(null == ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager"))
    {
      ThreadPool.getInstance().setCurrentThreadData("Move Transaction Manager", new MoveTransactionManager (userId, pw, url));
      uidManager = new ForeignUIDManager ();
    } 
    else if (null == uidManager)
    {
      uidManager = new ForeignUIDManager ();  
    }
  }
  
  public void shutDownMoveTransactionManager()
  {
    // Shuts down and forgets this thread's move connection and drops uidManager; a thread with no
    // connection is left as it is.
    if(null != ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager"))
    {
      ((MoveTransactionManager) ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).shutdown();
      ThreadPool.getInstance().setCurrentThreadData("Move Transaction Manager", null);
      uidManager = null;
    }
  }

  public static void dump(boolean isCommand, AbstractAddinCommand tcFile)
  {
    try
    {
      int recordNum = 0; // Counter to be used when printing records.
      // Prints every MOVE_USER row with its account id, owning server and flags.
      List<com.pelrara.sync.db.queries.MoveSelectAllMoveUser.ResultRow> rs = MoveSelectAllMoveUser.getArrayList();
      if (!rs.isEmpty())
      {
        tcFile.printMessage("MOVE_USER table:"+ISyncConstants.CRLF);
        tcFile.printMessage("This table stores user information for users who are currently in a move."+ISyncConstants.CRLF);
        tcFile.printMessage("     ACCOUNT_ID - User's account ID."+ISyncConstants.CRLF);
        tcFile.printMessage("     DOMNAME - The domino server that owns the user's move."+ISyncConstants.CRLF);
        tcFile.printMessage("     FLAGS - Field for feature expansion."+ISyncConstants.CRLF);
        for (com.pelrara.sync.db.queries.MoveSelectAllMoveUser.ResultRow rr : rs)
        {
          recordNum++;
          tcFile.printMessage("*********** Record # " + Integer.toString(recordNum) + " ***********"+ISyncConstants.CRLF);
          tcFile.printMessage("AccountId: "+rr.accountId+ISyncConstants.CRLF);
          tcFile.printMessage("DomName: "+rr.domName+ISyncConstants.CRLF);
          tcFile.printMessage("Flags: "+rr.flags+ISyncConstants.CRLF);          
        }
      }
      else
      {
        tcFile.printMessage("MOVE_USER table is empty."+ISyncConstants.CRLF);
      }
      
      // Adds the queue's own view of pending moves from MoveUserManager.
      MoveUserManager.getInstance().showMove(tcFile);
      
      tcFile.printMessage(ISyncConstants.CRLF);
     
      // Only the console command also lists the accounts holding any move bit, with the flag bits
      // described.
      if (isCommand)
      {
        tcFile.printMessage("Accounts in a Move State:");
        tcFile.printMessage("   ACCOUNT_ID - User's account ID.");
        tcFile.printMessage("   LOGIN_NAME - User's user name.");
        tcFile.printMessage("   REPLICA_ID - Replica ID of the user's mail file.");
        tcFile.printMessage("   FLAGS - Bits used for various operations. Has Migrated Trash is 1. Has Migrated Junk is 2. Has Migrated Groups is 4. Traveler User Move in Progress is 8. Traveler User Move has Failed is 16. Traveler User Move has Succeeded is 32. Has Constant Folder UNIDs is 64. DbFoldersCheck will run on the next prime sync is  128. Traveler User Move in Succeeded Pending is 256."
            + ISyncConstants.CRLF);
  
        List<MoveSelectAccountsAllMoveState.ResultRow> moveStateArray =
          MoveSelectAccountsAllMoveState.getArrayList(
            8L, 8L,
            16L, 16L,
            256L, 256L,
            32L, 32L);
        for (MoveSelectAccountsAllMoveState.ResultRow moveStateRow : moveStateArray)
        {
          tcFile.printMessage("AccountID: " + moveStateRow.retAccountId + " LoginName: " +
            moveStateRow.loginName + " Replica ID: " + moveStateRow.replicaID + " Flags: " +
            moveStateRow.flags + ISyncConstants.CRLF);
        }
      }
    }
    catch(DBConnectionsAllUsedException e)
    {
        // Running out of pooled connections is logged at INFO; other database errors are logged as
        // errors.
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "dump", 3964, 0, e);
    }
    catch(PersistenceException e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "dump", 3968, 0, e);
    }
  }
  
  /**
   * Tests whether the given cluster's database can be reached, using a connection made only for
   * this test and shut down afterwards, so no thread data changes. Errors are logged at INFO and
   * give false.
   */
  public static boolean createConnection(String clusterName)
  {
    boolean connectionSuccessful = false;
   
    try 
    {      
      DBConnectionInfo dbInfo = ConfigurationBackendDomino.getDBInfoFromClusterDoc(clusterName, false);
      String dbConnectionURL = dbInfo.getPrimaryDBConnectionURL();
      String[] credentials = new String[]{ dbInfo.getDBUser(), dbInfo.getDBPassword()};
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3990, 0, "Database Information: DB Username: " + credentials[0] + 
          " Password:" + (null == credentials[1]? "null" : "*******" + " DBConnectionURL:" + dbConnectionURL));

      MoveTransactionManager mtm = new MoveTransactionManager (credentials[0], credentials[1], dbConnectionURL);
      connectionSuccessful = mtm.testConnection();
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3995, 0, "connectionSuccessful: " + connectionSuccessful);
      mtm.shutdown();
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 4001, 0, e);
      connectionSuccessful = false;
    }

    return connectionSuccessful;
  }
  
  public static boolean checkDBConnections()
  {
    boolean isSuccessful = true;
    Set<String> clusterSet = SaaSTravelerServersMap.getInstance().getPoolServers();
    // Every pool cluster is tested even after a failure; the result is true only when all connect.
    for(String cluster : clusterSet)
    {
      if(createConnection(cluster))
      {
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "checkDBConnections", 4022, 0, "Successfully connected to the DB for Cluster " + cluster);
      }
      else
      {
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "checkDBConnections", 4026, 0, "Unable to connect to the DB for Cluster " + cluster);
        isSuccessful = false;
      }
    }
    return isSuccessful;
  }

}
