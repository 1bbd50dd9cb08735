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

/**
 * Moves a user between servers. Holds the user lookup and the checks that tell whether the
 * user's mail server is the local one as a primary, secondary or DR server.
 */
public class MoveUserCommand extends MoveUser {

    // Traveler move status values
    public static final long TRAVELER_MOVE_IN_PROGRESS = 0x08;
    public static final long TRAVELER_MOVE_FAILED = 0x10;
    public static final long TRAVELER_MOVE_SUCCEEDED = 0x20;

    // Traveler move status strings
    public static final String TRAVELER_MOVE_IN_PROGRESS_STR = "Move In Progress";
    public static final String TRAVELER_MOVE_FAILED_STR = "Move Failed";
    public static final String TRAVELER_MOVE_SUCCEEDED_STR = "Move Succeeded";

    // Traveler Move Transaction manager ID
    public static final String TRAVELER_MOVE_TRANSACTION_MANAGER = "Move Transaction Manager";

    public ForeignUIDManager uidManager = null;
    public boolean isFailure = false;
    public boolean isForce = false;
    public boolean isPreserve = false;

    public static boolean isQuitRequested = false;

    public String user;
    public String subscriberId;
    public String destination = null;

    public TDSUser tdsUser = null;

    Map<Long, Long> gudMap = Collections.synchronizedMap(new HashMap<>(300));
    final Map<Long, Long> devMap = Collections.synchronizedMap(new HashMap<>(2));
    final Map<Long, Long> fieldMap = Collections.synchronizedMap(new HashMap<>());
    final Map<String, Integer> tableCountMap = Collections.synchronizedMap(new HashMap<>(10));
    final Set<Long> missedEmailFolders = Collections.synchronizedSet(new HashSet<>());
    public SelectAllFromAccount.ResultRow[] accountResultRow;
    long oldAccId;
    long newAcctId;
    public UserCacheManager.AccountIdCached accountId;
    long preExistAccId;
    private String[] credentials;
    private String dbConnectionURL = "\"\"";
    private long startTime = System.currentTimeMillis();

    public MoveUserCommand(String user, String destination) {

        // This flag is static, so building any new command clears a quit request for every command
        // in the process.
        isQuitRequested = false;
        this.user = user;
        this.destination = destination;
        // Lookups run only on a LotusLive install, so elsewhere tdsUser and subscriberId stay null
        // and this.user keeps the raw input until getTDSUser is called.
        if (Configuration.isInstallLotusLive()) {
            // The input form picks the lookup: a value containing "=" is a Notes DN, one
            // containing "@" is an Internet address, and anything else is a subscriber ID. Since
            // "=" is tested first, a DN that also contains "@" still goes by DN.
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
            // Any destination other than "HOME" (case ignored) overrides the cluster on the
            // looked-up record, while "HOME" keeps the cluster the directory already holds.
            if (!"HOME".equalsIgnoreCase(destination)) {
                tdsUser.setClusterName(destination);
            }
        }
    }

    /**
     * Unlike the two-argument constructor, this one looks up the user on every install type and
     * leaves this.user as given rather than replacing it with the DN name. The destination is
     * applied to the record only and is not kept in the destination field.
     */
    public MoveUserCommand(String user, String destination, boolean isForce, boolean isPreserve) {

        isQuitRequested = false;
        this.user = user;
        // Only the subscriber-ID branch sets subscriberId here, so after a DN or address lookup a
        // later getTDSUser call looks up a null subscriber ID.
        subscriberId = null;
        this.isForce = isForce;
        this.isPreserve = isPreserve;
        if (user.contains("=")) {
            tdsUser = TDSUtil.lookupUserByNotesDN(user);
        } else if (user.contains("@")) {
            tdsUser = TDSUtil.lookupUserByInetAddress(user);
        } else {
            tdsUser = TDSUtil.lookupUserBySubscriberID(user);
            subscriberId = tdsUser.getSubscriberID();
        }
        if (!"HOME".equalsIgnoreCase(destination)) {
            tdsUser.setClusterName(destination);
        }
    }

    /**
     * The given record is changed in place when a cluster is set, so the caller's TDSUser object
     * sees the new cluster name.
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


    public void getTDSUser() { // This method gets the TDS Admin User record
        // The record is always fetched again by subscriber ID, replacing any record already held,
        // and a null cluster name falls back to the destination field, which stays null unless the
        // two-argument constructor ran.
        tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
        if (null == tdsUser.getClusterName()) {
            tdsUser.setClusterName(destination);
        }

        // The user name is taken from the fresh record, replacing whatever value this.user held.
        user = tdsUser.getDNName();
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "getTDSUser", 268, 0, "User is " + user);
        }
    }

    public boolean isSecondaryServer() { // Is the user's Traveler Secondary Server
        // the same name as this backend Server?

        if (null == tdsUser) {
            // The record is loaded only when missing, so these checks compare against the record
            // held at the time, not a fresh lookup.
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

    public boolean isThisCluster() {
        // Under JUnit this always reports another cluster, which skips the directory and local
        // server lookups.
        if (MainTaskUtil.runningJunit) {
            return false;
        }

        // Checks short-circuit in the order primary, DR primary, secondary, DR secondary, so at
        // most one lookup happens, in the first check that finds tdsUser null.
        if (isPrimaryServer() || isDRPrimaryServer() || isSecondaryServer() || isDRSecondaryServer()) {
            return true;
        }
        return false;
    }

    public String queryCurrentPrimary() {
        // A new lookup is forced so the primary server returned reflects the directory now, not
        // the record cached at construction.
        getTDSUser();
        return tdsUser.getMailServer();
    }

    public boolean isDestinationThisCluster(String destinationCluster) {
        String thisCluster = ConfigurationBackendDomino.getClusterName();
        // A null value on either side counts as a different cluster, not a match.
        if (null != thisCluster && null != destinationCluster) {
            return destinationCluster.equalsIgnoreCase(thisCluster);
        }
        return false;
    }

    // Accessor and setter methods
    public String getUser() {
        try {
            // exit if we already have the user
            if (null != user) {
                return user;
            }

            // getTDSUser dereferences the record it fetches, so a failed lookup surfaces as an
            // exception caught below, and the null checks that follow only log.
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
            // Any failure during the lookup is logged and reported to the caller as a null user.
            return null;
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

}
