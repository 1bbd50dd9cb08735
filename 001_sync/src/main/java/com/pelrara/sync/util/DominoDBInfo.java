package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.SelectNameAll;
import com.pelrara.sync.db.queries.UpdateAccountName;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUserContext;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.ConnectionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class DominoDBInfo {

    /**
     * This value marks cached access rights as not yet checked.
     */
    private static final int INVALID_ACCESS_RIGHTS = -1;
    public static final String ITEM_SAASSUBSCRIBERSTATE_NONE = "NONE";
	public static final String ITEM_SAASSUBSCRIBERSTATE_ACTIVE = "ACTIVE";
	public static final String ITEM_SAASSUBSCRIBERSTATE_SUSPENDED = "SUSPENDED";
	public static final String ITEM_SAASSUBSCRIBERSTATE_REVOKED = "REVOKED";
	public static final String ITEM_SAASSUBSCRIBERSTATE_PENDING = "PENDING";
	public static final String ITEM_SAASSUBSCRIBERSTATE_HELD = "HELD";
	public static final String ITEM_SAASSUBSCRIBERSTATE_BSSQUEUED = "BSSQUEUED";
	public static final String ITEM_SAASSUBSCRIBERSTATE_WORKING = "WORKING";
	public static final String ITEM_SAASSUBSCRIBERSTATE_ERROR = "ERROR";

    private final List<DominoUserMailServer> mailServers = new ArrayList<DominoUserMailServer>();
    // originally contains the value of the user document's mail DB, but after mail
    // DB fail over, this is changed to be the server/path that's actually used
    private DominoUserMailServer activeServer = null;
    // original primary mail DB server
    private DominoUserMailServer primaryServer = null;
    private String loginUserCN = null; // in canonical format
    private String mailOwnerCN = null; // in canonical format
    private String travelerUser = null; // in canonical format
    // when DominoDBInfo represents a delegate
    private boolean delegate;
    /* delegate's internet address */
    private String loginUserInternetAddress = null;
    /* actual mail owner's internet address; may match loginUserInternetAddress */
    private String mailOwnerInternetAddress = null;
    /* SaaS customer id */
    private String saasCustomerId = null;
    /* SaaS person id */
    private String saasPersonId = null;

    /* server's access to the database */
    private ACLMgr serverAcl = null;
    /* whether we've tried to validate the database for this user;
       this is different from the user's ACL rights in the user's mail DB */
    private boolean bHasValidatedDb = false;
    /* cache user's access to traveler policy doc */
    private int travelerAccessRights = INVALID_ACCESS_RIGHTS;
    /* cache the result from lookup */
    private int lookupReturnCode = NativeAccess.RC_VALUSER_INTERNALERR;
    private String explicitPolicy = null;
    // the user's mail domain
    // loginUserMailDomain is for the login user
    // mailOwnerMailDomain is for the mail file owner
    private String loginUserMailDomain = null;
    private String mailOwnerMailDomain = null;

    private List<String> loginUserFullNameList = null;
    private List<String> loginUserShortNameList = null;
    private List<String> mailOwnerFullNameList = null;
    private List<String> mailOwnerShortNameList = null;

    /**
     * INVALID_REPLICA_ID marks that no replica id has been learned. validate() fetches one only
     * while this value is still set.
     */
    private String replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;

    private long birth = System.currentTimeMillis(); // time stamp when this obj is created
    private String designFlags = null;
    private InvalidUserException validationException = null;
    private boolean isSaaSEntitledForIMSMO = false;
    private boolean isSaaSEntitledForVerse = false;

    // the subscriber state as read from the user's directory entry
    private String saasSubscriberState = null;

    // the cluster name from the active server's configuration file
    private String saasClusterName = null;
    
    // flag to indicate whether the rename check process is enabled; false: disabled, default value: true: enabled
    private static boolean isCheckRenameEnabled = true;
    
    /**
     * This method is to enable or disable the rename check process.
     * @param _isCheckRenameEnabled
     */
    public static void setCheckRenameEnabled(final boolean _isCheckRenameEnabled) {
        isCheckRenameEnabled = _isCheckRenameEnabled;
    }

    /**
     * An object is set when the active server has both a name and a path and the login name is
     * non-empty. On a SaaS install without the debug override, a customer id is also needed.
     */
    public boolean isSet() {
    	return activeServer != null && activeServer.isServerNameSet() && activeServer.isPathSet()
        && loginUserCN != null && !loginUserCN.isEmpty()
        && (!Configuration.isInstallLotusLive() ||
            Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean() ||
                            (Configuration.isInstallLotusLive() && null != this.saasCustomerId));
    }

    public void setServerAcl(final ACLMgr serverAccess) {
        serverAcl = serverAccess;
    }

    public ACLMgr getServerAcl() {
        return serverAcl;
    }

    public List<DominoUserMailServer> getMailServers() {
        return mailServers;
    }

    public String getPrimaryServer() {
        return primaryServer == null ? null : primaryServer.getServerName();
    }

    public String getPrimaryPath() {
        return primaryServer == null ? null : primaryServer.getPath();
    }

    public String getServer() {
        return activeServer == null ? null : activeServer.getServerName();
    }

    public String getPath() {
        return activeServer == null ? null : activeServer.getPath();
    }

    public String getLoginUserCN() {
        return loginUserCN;
    }

    public String getMailOwnerCN() {
        return mailOwnerCN;
    }

    public String getTravelerUser() {
        return travelerUser;
    }

    public boolean isDelegate() {
        return delegate;
    }

    public String getLoginUserInternetAddress() {
        return loginUserInternetAddress;
    }

    public String getMailOwnerInternetAddress() {
        return mailOwnerInternetAddress;
    }

    public String getLoginUserMailDomain() {
        return loginUserMailDomain;
    }

    public String getMailOwnerMailDomain() {
        return mailOwnerMailDomain;
    }

    public String getSaaSCustomerId() {
        return saasCustomerId;
    }

    public String getSaaSPersonId() {
        return saasPersonId;
    }

    public String getDisplayServerName() {
        return getDisplayServerName(getServer());
    }

    /**
     * On SaaS installs, the name shown is the display name of the matching mail server, compared
     * as normalized canonical names ignoring case. It is "" when there is no match or no server
     * name. On other installs the real name is returned unchanged.
     */
    public String getDisplayServerName(final String realServerName) {
        String returnServerName = "";
        if (Configuration.isInstallLotusLive()) {

            if (null != realServerName && !mailServers.isEmpty()) {
                final String normalizedServerName = StringUtil.normalizeCanonicalAddress(realServerName);
                for (final DominoUserMailServer mailServer : mailServers) {
                    if (normalizedServerName.equalsIgnoreCase(StringUtil.normalizeCanonicalAddress(mailServer
                                    .getServerName()))) {
                        returnServerName = mailServer.getDispayName();
                        break;
                    }
                }
            }
        } else {
            returnServerName = realServerName;
        }
        return returnServerName;
    }

    public void setPrimaryServer(final String primaryDBServer, final String primaryPath) {
        this.setPrimaryServer(primaryDBServer, primaryPath, getDisplayServerName(primaryDBServer));
    }

    public void setPrimaryServer(final String primaryDBServer, final String primaryPath, final String displayServerName) {
        primaryServer = new DominoUserMailServer(primaryDBServer, primaryPath, displayServerName);
    }

    public void removePrimaryServer() {
        primaryServer = null;
    }

    public boolean addServer(final String mailServerName, final String mailFileName, final String displayServerName) {
        return mailServers.add(new DominoUserMailServer(mailServerName, mailFileName, displayServerName));
    }

    public void setActiveServer(final String server, final String path) {
        this.setActiveServer(server, path, getDisplayServerName(server));
    }

    public void setActiveServer(final String server, final String path, final String displayServerName) {
        activeServer = new DominoUserMailServer(server, path, displayServerName);
    }

    public void removeActiveServer() {
        activeServer = null;
    }

    public void removeMailServers() {
        mailServers.clear();
    }

    /**
     * Backslashes become slashes, and ".nsf" is added unless the path already ends in .nsf or .ntf
     * in any case. For example, "mail\jdoe" becomes "mail/jdoe.nsf". Trimming comes after the
     * suffix check, so "a.nsf " gets ".nsf" added before it is trimmed.
     */
    static public String fixDatabasePath(String databasePath) {
        if (null != databasePath && !databasePath.isEmpty()) {
            databasePath = databasePath.replace('\\', '/');
            if (!databasePath.toLowerCase(Locale.ENGLISH).endsWith(".nsf")
                            && !databasePath.toLowerCase(Locale.ENGLISH).endsWith(".ntf")) {
                databasePath += ".nsf";
            }
            databasePath = databasePath.trim();
        }
        return databasePath;
    }

    /**
     * Use this to set the current user/owner relationship.  If the loginUserCanonicalName is
       delegated, this will parse it into two components; otherwise, the two names will be identical.
     * @param loginUserCanonicalName
     * @param mailOwnerCanonicalName
     */
    public void setUser(final String loginUserCanonicalName, final String mailOwnerCanonicalName) {
        if (null != mailOwnerCanonicalName && !mailOwnerCanonicalName.isEmpty()) {
            loginUserCN = loginUserCanonicalName;
            mailOwnerCN = mailOwnerCanonicalName;
            this.travelerUser = createTravelerUserName(loginUserCN, mailOwnerCN);
            delegate = true;
        } else {
            if (DominoDBInfo.userNameIsDelegated(loginUserCanonicalName)) {
                // split("!!") is expected to give exactly [login, owner]. Text after a second "!!"
                // is dropped.
                final String[] names = getDelegateAndOwnerNames(loginUserCanonicalName);
                loginUserCN = names[0];
                mailOwnerCN = names[1];
                this.travelerUser = createTravelerUserName(loginUserCN, mailOwnerCN);
                delegate = true;
            } else {
                this.travelerUser = loginUserCanonicalName;
                mailOwnerCN = loginUserCanonicalName;
                loginUserCN = loginUserCanonicalName;
                delegate = false;
            }
        }
    }

    /**
     * Check whether a given string corresponds to a delegated user name
     *
     * @param userName to be checked
     * @return true if it's delegated
     */
    static public boolean userNameIsDelegated(final String userName){
        return userName != null && userName.contains("!!");
    }

    /**
     * Split a delegated user name
     *
     * @param userName to be resolved
     * @return string array of loginUserCN and mailOwnerCN
     */
    static public String[] getDelegateAndOwnerNames(final String userName) {
        // A name like "A!!B" gives ["A","B"]. A name with no "!!" gives a one-element array, and a
        // null name throws.
        return userName.split("!!");
    }
    /**
     * Given a loginUserCanonicalName and a mailOwnerCanonicalName, create an appropriate
     * travelerUser name to be handed off to other end points.
     * @param loginUserCanonicalName
     * @param mailOwnerCanonicalName
     */

    static public String createTravelerUserName(final String loginUserCanonicalName, final String mailOwnerCanonicalName) {
        // The result is login + "!!" + owner, for example "A" and "B" give "A!!B". A null or empty
        // owner gives just the login name. A null login name throws.
        final StringBuilder sb = new StringBuilder(loginUserCanonicalName);

        if ((mailOwnerCanonicalName != null) && !mailOwnerCanonicalName.isEmpty()) {
            sb.append("!!").append(mailOwnerCanonicalName);
        }
        return sb.toString();
    }

    /**
     * Use this setter only when you absolutely know that loginUserCN is precisely that.
     * @param loginUserCanonicalName
     */
    public void setLoginUserCN(final String loginUserCanonicalName) {
        loginUserCN = loginUserCanonicalName;
    }

    /**
     * Use this setter only when you absolutely know what travelerUser is.  If this is delegated,
     * your caller should have two names and use setUser() to do it right.
     * @param user
     */
    public void setTravelerUser(final String user) {
        travelerUser = user;
    }

    public void setLoginUserInternetAddress(final String newInternetAddress) {
        // The display name is stripped before IDN encoding, so only the bare address is stored.
        loginUserInternetAddress = AddressCacheManager.encodeInternetAddressForIDN(
                StringUtil.removeDisplayName(newInternetAddress), false);
    }

    public void setMailOwnerInternetAddress(final String newInternetAddress) {
        mailOwnerInternetAddress = AddressCacheManager.encodeInternetAddressForIDN(
                StringUtil.removeDisplayName(newInternetAddress), false);
    }

    /**
     * Set the login user's mail domain
     * @param newMailDomain
     */
    public void setLoginUserMailDomain(final String newMailDomain) {
        loginUserMailDomain = newMailDomain;
    }

    public void setMailOwnerMailDomain(final String newMailDomain) {
        mailOwnerMailDomain = newMailDomain;
    }

    public void setSaaSCustomerId(final String _saaSCustomerId) {
        saasCustomerId = _saaSCustomerId;
    }

    public void setSaaSPersonId(final String _saaSPersonId) {
        saasPersonId = _saaSPersonId;
    }

    /**
     * Call this to understand whether this object has expired.
     * @param duration in milliseconds that this object should be considered to still be valid.
     * @return true is this object should be considered expired.
     */
    public boolean isExpired(final long duration){
        // The object counts as expired once more than duration ms have passed since it was
        // created, copied or cleared.
        return (this.birth + duration < System.currentTimeMillis());
    }

    /**
     * If the boolean forceCacheRefresh is true, we set travelerAccessRights back to INVALID_ACCESS_RIGHTS (which is -1).
     * That will in turn cause the call to dispatch.getNativeAccess() to give us an answer.
     * @param bForceCacheRefresh
     * @param statOriginator
     * @return
     */
    public int getTravelerAccessRights(final boolean bForceCacheRefresh, final String statOriginator) {
        // if travelerAccessRights is INVALID_ACCESS_RIGHTS, which is -1, then we
        // do the real access by calling dispatch.getNativeAccess().checkTravelerAccessRights()
        if (bForceCacheRefresh) {
            travelerAccessRights = INVALID_ACCESS_RIGHTS;
        }
        return getTravelerAccessRights(statOriginator);
    }

    /**
     * Return the access rights for this object.  If we do not already know access rights from prior calls, we will
     * use the call to check the access rights afresh.
     * @return access rights
     */
    public int getTravelerAccessRights(final String statOriginator) {
        // if travelerAccessRights is INVALID_ACCESS_RIGHTS, which is -1, then we
        // do the real access by calling dispatch.getNativeAccess().checkTravelerAccessRights()
        if (this.travelerAccessRights <= INVALID_ACCESS_RIGHTS) {
            travelerAccessRights = Dispatch.getNativeAccess().checkTravelerAccessRights(loginUserCN, statOriginator);
            DominoDBInfo cachehit = UserCacheManager.getInstance().getDBInfo(travelerUser);
            if (null != cachehit) {
                cachehit.setTravelerAccessRights(travelerAccessRights);
            }
        }
        return travelerAccessRights;
    }

    /**
     * Return explicit traveler policy name
     * @return explicitPolicy
     */
    public String getExplicitPolicy() {
        return explicitPolicy;
    }

    /**
     * set explicit traveler policy name
     * @param policy
     */
    public void setExplicitPolicy(final String policy) {
        // Null is stored as "", so a policy that was set can be told apart from one never set,
        // which stays null.
        if (null == policy) {
            explicitPolicy = "";
        } else {
            explicitPolicy = policy;
        }
    }

    /**
     * Validates the active mail database for this user and returns true once it is usable. The
     * open, ACL and native checks run only while hasValidatedDb() is false, but the cached-ACL
     * name check at the end runs on every call. Each failure stores the thrown
     * InvalidUserException in validationException, so getValidationException() can report it
     * later.
     */
    public boolean validate(final Locale locale) throws InvalidUserException {
        boolean isValid = false;
        String msg = "";
        Database database = null;
        try {
            XLog.setLoggingContext(this.getTravelerUser());
            // Without a Notes session user no database can be opened for the user, so this fails
            // early with code 1000 before any cache state is touched.
            if (null == Dispatch.getDispatchThreadData().getNotesSessionUser()) {
                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, this.getDisplayServerName());
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 687, 0, msg);//$NON-NLS-1$
                }
                validationException = new InvalidUserException(
                        msg,
                        1000,
                        this,
                        null);
                throw validationException;
            }

            final StringBuilder errorMsg = new StringBuilder();
            final StringBuilder commandInError = new StringBuilder();
            isValid = this.hasValidatedDb();
            if (!isValid) {
                // The first attempt opens by server and path with failover, using the login user's
                // session where NativeAccess says so. Later steps fall back to replica-based
                // opens.
                database = Dispatch.getDispatchThreadData().getDatabaseWithFailover(this.getServer(), this.getPath(), false, NativeAccess.useUserSession(this.getLoginUserCN()));
                // database open failed because the local database does not exist
                if ((null == database) && Configuration.isMailServersAlgorithmRequiresLocal() &&
                    (Dispatch.getDispatchThreadData().getDatabaseOpenStatus() == 716)) {

                    // A usable time of 0 is stored before throwing, so the cache does not treat
                    // this user's database as usable.
                    UserCacheManager.getInstance().setDBUsableTime(this.getTravelerUser(), 0);

                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, this.getPath());
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 711, 0, msg);//$NON-NLS-1$
                    }
                    validationException = new InvalidUserException(
                            msg,
                            108,
                            this,
                            Dispatch.getDispatchThreadData().getNotesSessionEither().getUserName());
                    throw validationException;
                }

                // check whether the database was opened on this server
                boolean bOpenedLocally = false;
                // The database counts as local only when its server name equals this Traveler
                // server's name. Both are normalized canonical addresses and compared ignoring
                // case.
                if (null != database) {
                    bOpenedLocally = StringUtil.normalizeCanonicalAddress(database.getServer()).equalsIgnoreCase(StringUtil.normalizeCanonicalAddress(TravelerServerInfo.getLocalServerInfo().getName()));
                }

                // When the configured algorithm needs a local replica, a database opened on
                // another server is not enough. Its replica id is used to reopen it through the
                // local-only replica lookup.
                if (((null==database) || ((!bOpenedLocally) && Configuration.isMailServersAlgorithmRequiresLocal()))) {
                    // An opened remote database supplies its own replica id. With no database,
                    // ClusterData is asked for a cached id.
                    if (null != database) {
                        // we already have a replicaId -- get it again and *then* open it
                        replicaId = database.getReplicaID();
                    } else {
                        // no database and no replicaId -- see if we have the replicaId in some cache somewhere
                        replicaId = ClusterData.getReplicaId(this, false);
                    }
                    // set database to be the one referenced by replicaId
                    database = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", replicaId);
                }

                // if there is still no database, read the cluster data, which also sets up the active server
                if ((null==database) && (ClusterData.validate(this))) {
                    // get it again because with cluster data, active server may change
                    database = Dispatch.getDispatchThreadData().getDatabaseWithFailover(this.getServer(), this.getPath(), false, NativeAccess.useUserSession(this.getLoginUserCN()));
                }

                // Both null and not-open count as failure here, because later steps read the
                // replica id and ACL from this handle.
                if (null==database || !database.isOpen()) {
                	UserCacheManager.getInstance().setDBUsableTime(this.getTravelerUser(), 0);
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_013", locale, this.getPath(), this.getDisplayServerName(), Dispatch.getDispatchThreadData().getEffectiveUserName());
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 754, 0, msg);//$NON-NLS-1$
                    }
                    validationException = new InvalidUserException(
                            msg,
                            102,
                            this,
                            Dispatch.getDispatchThreadData().getNotesSessionEither().getUserName());
                    throw validationException;
                }

                // The replica id is fetched and cached only if no earlier step set it. Errors here
                // are logged and ignored, because the database is already open.
                if (TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId)) {
                    try {
                        replicaId = database.getReplicaID();
                        UserCacheManager.getInstance().setReplicaId(this.getTravelerUser(), replicaId);
                    } catch (DBConnectionsAllUsedException e) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 770, 0, e);//$NON-NLS-1$
                        }
                    } catch (PersistenceException e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "validate", 774, 0, e); //$NON-NLS-1$
                        }
                    } catch (final NotesException notesEx) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "validate", 778, 0, "Exception trying to get replica Id " , notesEx); //$NON-NLS-1$
                        }
                    }
                }

                // The replica info is refreshed before reopening by replica id. If the refresh
                // throws, the database opened earlier is kept and the replica reopen is skipped.
                if (Configuration.isMailServersAlgorithmRequiresLocal()) {
                    // The replicaId is not guaranteed to be valid, so refresh the replica info for this user
                    //  before opening the database; the refresh might throw DBConnectionsAllUsedException
                    try {
                        TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser(this.getTravelerUser());
                        // if we get here, the refresh was successful, and therefore we can open database associated with
                        //   current active server
                        database = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", replicaId);
                    } catch (DBConnectionsAllUsedException e) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 794, 0, e);//$NON-NLS-1$
                        }
                    } catch (PersistenceException e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "validate", 798, 0, e); //$NON-NLS-1$
                        }
                    }
                }

                // This repeats the open check because the replica reopen above may have returned
                // null or a closed handle.
                if ((null==database) || (!database.isOpen())) {
                	UserCacheManager.getInstance().setDBUsableTime(this.getTravelerUser(), 0);
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_013", locale, this.getPath(), this.getDisplayServerName(), Dispatch.getDispatchThreadData().getEffectiveUserName());
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 809, 0, msg);//$NON-NLS-1$
                    }
                    validationException = new InvalidUserException(
                            msg,
                            102,
                            this,
                            Dispatch.getDispatchThreadData().getNotesSessionEither().getUserName());
                    throw validationException;
                }

                // The Traveler server itself needs at least Editor access to the user's database.
                // Otherwise validation fails with code 104, naming the server.
                ACLMgr adminAclMgr = new ACLMgr(database, DominoConfig.getServerCanonicalName(), false);
    			setServerAcl(adminAclMgr);
    			if (!adminAclMgr.hasEditorAccess()) {
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_009", locale, adminAclMgr.canonicalName, this.getPath()); //$NON-NLS-1$
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 828, 0, msg); //$NON-NLS-1$
                    }
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDBInfo", "validate", 829, 0, "Traveler server's AclMgr=" + adminAclMgr); //$NON-NLS-1$
                    }
                    validationException = new InvalidUserException(msg,
                                    104, this, //$NON-NLS-1$
                                    adminAclMgr.canonicalName);
                    throw validationException;
                }

                // The login user needs read access. A delegate with calendar-only access is also
                // accepted. Any other case fails with code 105.
                ACLMgr userAclMgr = new ACLMgr(database, this.getLoginUserCN(), true);
                if (!(userAclMgr.hasReadAccess() || ((userAclMgr.hasCalendarOnlyAccess()) && isDelegate()))) {
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_009", locale, this.getLoginUserCN(), this.getPath()); //$NON-NLS-1$
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 841, 0, msg); //$NON-NLS-1$
                    }
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDBInfo", "validate", 842, 0, "Login user's AclMgr=" + userAclMgr); //$NON-NLS-1$
                    }
                    validationException = new InvalidUserException(msg,
                                    105, this, //$NON-NLS-1$
                                    this.getLoginUserCN());
                    throw validationException;
                }

                // The active server is replaced with the server and path actually opened, so later
                // getServer()/getPath() calls reflect any failover or local replica that was used.
                setActiveServer(database.getServer(), database.getFilePath());

                // A nonzero status is mapped to a message and code from the command named in
                // commandInError. An empty or unknown command keeps code 1000 and whatever message
                // was last set.
                int status = Dispatch.getNativeAccess().validateUser(this, commandInError, errorMsg);
                if (0 != status) {
                	int errCode = 1000;
                    if (0 < commandInError.length()) {
                        if ("NoUnreadReplication".equalsIgnoreCase(commandInError.toString())) { //$NON-NLS-1$
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_018", locale, this.getPath(), this.getDisplayServerName());
                            errCode = 10;
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 863, 0, msg); //$NON-NLS-1$
                            }
                        } else if ("NSFDbGetModifiedUnreadTables".equalsIgnoreCase(commandInError.toString())) { //$NON-NLS-1$
                            final String cmdName = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_015_UNREAD_COMMAND", locale);
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_015", locale, this.getDisplayServerName(),
                                            this.getTravelerUser(), 
                                            cmdName);
                            errCode = 10;
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 874, 0, msg); //$NON-NLS-1$
                            }
                            // This code depends on whether down-level server support is
                            // configured: 107 with its own message when it is, 106 otherwise.
                            if (Configuration.NTS_BACKENDMANAGER_SUPPORT_DOWNLEVEL_DOMINO_SERVERS.getBoolean()) {
                            	errCode = 107;
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_016", locale, this.getDisplayServerName(), this.getTravelerUser());
                            } else {
                            	errCode = 106;
                            }
                        } else if ("NSFDbQuota".equalsIgnoreCase(commandInError.toString())) { //$NON-NLS-1$
                            // The native error message is expected as two comma-separated values,
                            // for example "a,b". It is passed in reverse order, errorData[1] then
                            // errorData[0]. If there is no comma, errorData[1] throws
                            // ArrayIndexOutOfBoundsException.
                            final String[] errorData = errorMsg.toString().split(",");
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_017", locale, this.getPath(), errorData[1], errorData[0]);
                            errCode = 103;
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 898, 0, msg); //$NON-NLS-1$
                            }
                        }
                    }
                    validationException = new InvalidUserException(msg,
                                    errCode, this,
                                    Dispatch.getDispatchThreadData().getEffectiveUserName());
                    throw validationException;
                }

                // if we get here, it's validated
                isValid = true;
                // The validated flag is also set on the cached instance, because this object may
                // be a separate copy of the cached one.
                setHasValidatedDb(true);

                DominoDBInfo cacheDbInfo = UserCacheManager.getInstance().getDBInfo(this.getTravelerUser());
                if (null != cacheDbInfo) {
                    cacheDbInfo.setHasValidatedDb(true);
                }
                UserCacheManager.getInstance().setDbAcl(this.getTravelerUser(), userAclMgr);
            }

            // This check runs on every call, including already-validated ones. If the cached ACL
            // belongs to another canonical name than the login user, validation fails with code
            // 11, and msg may still be empty here.
            final ACLMgr userAclMgr = UserCacheManager.getInstance().getDbAcl(getTravelerUser());
            if (null != userAclMgr && !getLoginUserCN().equalsIgnoreCase(userAclMgr.canonicalName)) {
                final int errCode = 11;
                validationException = new InvalidUserException(msg,
                    errCode, this,
                    Dispatch.getDispatchThreadData().getEffectiveUserName());
                throw validationException;
            }
        } catch (final NotesException notesEx) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDBInfo", "validate", 931, 0, "NotesException (" + notesEx.id + ")=" + notesEx.text +   //$NON-NLS-1$ //$NON-NLS-2$
                    " dbInfo=" + this, notesEx); //$NON-NLS-1$
            }
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, getDisplayServerName());
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 933, 0, msg);//$NON-NLS-1$
            }
            validationException = new InvalidUserException(
                    msg,
                    1000,
                    notesEx);
            throw validationException;
        } catch (final CAException caEx) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDBInfo", "validate", 940, 0, caEx.toString());//$NON-NLS-1$
            }
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, getDisplayServerName());
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 942, 0, msg);//$NON-NLS-1$
            }
            validationException = new InvalidUserException(
                    msg,
                    1000,
                    caEx);
            throw validationException;
        } catch (final CanceledSyncException caEx) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDBInfo", "validate", 948, 0, caEx.toString());//$NON-NLS-1$
            }
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, getDisplayServerName());
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "validate", 950, 0, msg);//$NON-NLS-1$
            }
            validationException = new InvalidUserException(
                    msg,
                    1000,
                    caEx);
            throw validationException;
        } finally {
            // isValid only becomes true after every check has passed, or when an earlier call
            // already validated. Any thrown exception therefore clears the whole cache entry for
            // this traveler user, and callers get a fresh lookup next time.
            if (!isValid) {
            	// Something blew up here ... so flush the cache of anything we *know* may be bad
            	UserCacheManager.getInstance().clear(this.getTravelerUser());
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDBInfo", "validate", 964, 0, isValid); //$NON-NLS-1$
        }
        return isValid;
    }

    /**
     * Looks up userName by customer id into a throwaway DominoDBInfo and, when found (rc 0), runs
     * the instance rename check on it. Returns the new traveler user name, or null when checking
     * is disabled, the lookup fails, nothing was renamed, or any exception occurs.
     */
    public static String renameUserNameIfChanged(final String userName) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 976, 0, userName);//$NON-NLS-1$
        }
        String newUserName = null;
        // if the flag is not enabled don't waste resources on this
        if(!isCheckRenameEnabled)
            return null;
        final DominoDBInfo dbInfo = new DominoDBInfo();
        try {
            // use the customer id to attempt lookup of the new user name
            final boolean bUseCustomerId = true;
            // look in the local cache for the user name
            final boolean useCache = true;
            // don't worry about login rights nor the need for cache entry - simply want to get the customer ID
            final boolean checkAccessRights = false;
            // save the result in the cache in case later calls are made to get the travelerUserName
            final boolean bStoreResultInCache = true;
            int rc = Dispatch.getNativeAccess().lookupUser(userName, bUseCustomerId, dbInfo, useCache, checkAccessRights, bStoreResultInCache, "UserRename");
            if (0 == rc) {
                // the account was found
                newUserName = dbInfo.renameUserNameIfChanged();
            }
        } catch (final Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1002, 0, "Exception checking user name " + userName + " for a possible rename", ex);//$NON-NLS-1$
            }
        }
        return newUserName;
    }

    /**
     * Detects whether this traveler user is a new name for an account stored under an older name,
     * and moves that account's data to the new name. Returns the current name when a previous name
     * with an account was found, and null otherwise.
     */
    public String renameUserNameIfChanged() {
    	
    	// if the flag is not enabled don't waste resources on this
        if(!isCheckRenameEnabled)
            return null;
        
        // An empty name cannot match any account, so the method returns before touching the cache.
        if ((null == this.travelerUser) || (this.travelerUser.isEmpty())) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1024, 0, "user of null or empty cannot be renamed: '" + this.travelerUser + "'");//$NON-NLS-1$
            }
            return null;
        }
        final long timeStart = System.currentTimeMillis();
        try {
            long accountId = UserCacheManager.getInstance().getAccountId(this.travelerUser);
            // is the travelerUserName known?
            if (UserCacheManager.INVALID_ACCOUNT_ID != accountId) {
                // cache has an entry for the current travelerUserName, thus it is not
                // necessary to rename it
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1035, 0, this.travelerUser + " is current", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");//$NON-NLS-1$
                }
                return null;
            }

            // generate the previous travelerUserName(s)
            // most cases will only have a single previous travelerUserName
            final List<String> fullNames = new ArrayList<String>();
            // delegate?
            if (this.isDelegate()) {
                // For a delegate, candidate old names are every login-full-name/owner-full-name
                // pair joined with "!!". For example, 2 login names and 3 owner names give 6
                // candidates, minus any equal to the current name. If either list is null, there
                // are no candidates.
                if ((null != this.loginUserFullNameList) && (null != this.mailOwnerFullNameList)) {
                    // delegate; login and mail owner full names are available, generate all combinations.
                    for (final String loginFullName : this.loginUserFullNameList) {
                        for (final String ownerFullName : this.mailOwnerFullNameList) {
                            final String fullName = DominoDBInfo.createTravelerUserName(loginFullName, ownerFullName);
                            if (!fullName.equals(this.travelerUser)) {
                                fullNames.add(fullName);
                            }
                        }
                    }
                }
            } else {
                if (null != this.loginUserFullNameList) {
                    // not delegated; simply use the full names on this list
                    for (final String fullName : this.loginUserFullNameList) {
                        // do not add the *current* name - this was checked above and it didn't match
                        if (!fullName.equals(this.travelerUser)) {
                            fullNames.add(fullName);
                        }
                    }
                }
            }

            String fullName = null;
            accountId = UserCacheManager.INVALID_ACCOUNT_ID;
            // The first candidate with an account wins. Candidate order follows the full-name
            // lists.
            for (final String fn : fullNames) {
                accountId = UserCacheManager.getInstance().getAccountId(fn);
                if (UserCacheManager.INVALID_ACCOUNT_ID != accountId) {
                    // found it; save it and stop the search
                    fullName = fn;
                    break;
                }
            }

            // As a last resort, stored login names are compared to the current name ignoring case,
            // to catch changes only in letter case. The first one that has an account is taken as
            // the old name.
            if (UserCacheManager.INVALID_ACCOUNT_ID == accountId &&
                            Configuration.NTS_LOGIN_NAME_RENAME_CHECK_CASE_INSENSITIVE.getBoolean()) {
                // If the user name could not be found using its DN spelling, it is possible that the
                // name has a *case* spelling change such as "JohnDoe" to "johnDoe".  Get the
                // real names associated with a user and check for case-insensitive equality.  If there
                // is a match, a unique userId is used to update the user name and all associated data.
                final List<SelectNameAll.ResultRow> rrs = SelectNameAll.getArrayList();
                if (!rrs.isEmpty()) {
                    for (final SelectNameAll.ResultRow rr : rrs) {
                        if (this.travelerUser.equalsIgnoreCase(rr.loginName)) {
                            // possible case change -- look it up in the cache to see if it is really in use
                            accountId = UserCacheManager.getInstance().getAccountId(rr.loginName);
                            if (UserCacheManager.INVALID_ACCOUNT_ID != accountId) {
                                // it is in the cache -- consider it changed to our new name and stop the search
                                fullName = rr.loginName;
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1101, 0,
                                        "User name has changed from '" + fullName + "' to '" + this.travelerUser +  //$NON-NLS-1$ //$NON-NLS-2$
                                        "' based on case insensitive name comparisons as the lookup results must not contain the old name."); //$NON-NLS-1$
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if ((UserCacheManager.INVALID_ACCOUNT_ID != accountId) && fullName != null && (!fullName.isEmpty())) {
            	// found it; rename everything to the new travelerUserName (this instance of DominoDBInfo
                // must already have the current information).
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1112, 0, "User name has changed from '" + fullName + //$NON-NLS-1$ //$NON-NLS-2$
                        "' to '" + this.travelerUser + "'. " + this.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // use the customer id to attempt lookup of the new user name
                final boolean bUseCustomerId = true;
                // don't look in the local cache for the new user name
                final boolean useCache = false;
                // don't worry about login rights nor the need for cache entry - simply want to get the customer ID
                final boolean checkAccessRights = false;
                // save the result in the cache in case later calls are made to get the travelerUserName
                final boolean bStoreResultInCache = true;
                // A fresh directory lookup of the new name (useCache false) is needed, and its
                // result code lands in lookupReturnCode through this object. Only 0 lets the data
                // move go ahead.
                Dispatch.getNativeAccess().lookupUser(
                                this.travelerUser,
                                bUseCustomerId,
                                this,
                                useCache,
                                checkAccessRights,
                                bStoreResultInCache,
                                "UserRename");//$NON-NLS-1$
                if (NativeAccess.RC_VALUSER_SUCCESS == this.lookupReturnCode) {
                    // name is known -- update the name in all applicable tables
                    boolean startedLocalTransaction = false;
                    try {
                        // save the LogContext for the old user name before we lose it in the
                        // database update process
                        final XLogUserContext xluc = XLogManager.getInstance().getUserContext(fullName);
                        if (null != xluc) {
                            XLogManager.getInstance().addUser(this.travelerUser, xluc.level, xluc.time);
                        }

                        // update the tables
                        if (!TransactionManager.isTransactionStarted()){
                            TransactionManager.startTransaction();
                            startedLocalTransaction = true;
                        }

                        // update the renamed user in Traveler
                        final int count = UpdateAccountName.execute(this.travelerUser, accountId);
                        // A count other than 1 is only logged, and the rename goes on with the
                        // remaining steps.
                        if (1 != count) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1152, 0, "Error in renaming user from " + fullName + " to " + this.travelerUser); //$NON-NLS-1$
                            }
                        }

                        // remove old entry from cache and devices from connection manager
                        UserCacheManager.getInstance().clear(fullName);
                        ConnectionManager.getInstance().unregisterConnection(
                            null,
                            fullName,
                            fullName,
                            true,
                            1,
                            true);

                        // update listeners
                        final Set<Listener> listeners = ListenerStore.getInstance().getRecords(fullName);
                        final ListenerStore listenerStore = ListenerStore.getInstance();
                        // Listener and security records are keyed by user, so each one is deleted
                        // under its old key, renamed, and saved under the new name.
                        for (final Listener listener : listeners) {
                            final String deviceId = Long.toString(listener.getDeviceID());
                            listenerStore.deleteRecord(listener.getUserID(), deviceId);
                            listener.updateUserName(fullName, this.travelerUser);
                            listenerStore.saveRecord(listener);
                        }

                        // rename the user in the traveler database
                        UpdateTravelerDB.getInstance().renameUser(accountId, fullName, this.travelerUser);

                        final Set<SecurityRecord> securityRcds = SecurityRecordStore.getInstance().getRecords(fullName);
                        final SecurityRecordStore secRcdStore = SecurityRecordStore.getInstance();
                        for(final SecurityRecord securityRcd:securityRcds) {
                            final String deviceId = securityRcd.getDeviceName();
                            secRcdStore.deleteRecord(securityRcd.getUserID(), deviceId);
                            securityRcd.updateUserName(fullName, this.travelerUser);
                            secRcdStore.saveRecord(securityRcd);
                        }

                        // the database tables must be updated before the state controller is invoked
                        if(startedLocalTransaction) {
                             TransactionManager.commitTransaction();
                        }
                        StateController.getInstance().renameUser(fullName, this.travelerUser);
                        // disable and enabled masterMonitor to make sure that changes are picked up within
                        // its internal structures
                        MasterMonitor.getInstance().disable(fullName, false, true);
                        MasterMonitor.getInstance().enable(this.travelerUser);

                        // get rid of the xluc entry for the old name (once all DB and cache changes
                        // have taken place)
                        if (null != xluc) {
                            XLogManager.getInstance().removeUser(fullName);
                        }

                    } catch (final Exception ex) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1203, 0, this.toString(), ex);//$NON-NLS-1$
                        }
                    } finally {
                        if (startedLocalTransaction) {
                            TransactionManager.rollbackTransaction();
                        }
                    }
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1214, 0, "user renamed, old name=" + fullName + ", travelerUser=" + this.travelerUser, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");//$NON-NLS-1$
                    }
                } else {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1220, 0, "user new name could not be looked up. Error code of " + this.lookupReturnCode + " DBInfo=" + this); //$NON-NLS-1$
                    }
                }
                // The current name is returned whenever an old name was found, even if the lookup
                // or the data move failed.
                return this.travelerUser;
            }
        } catch (final DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1227, 0, e);//$NON-NLS-1$
            }
        } catch (final PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1231, 0, e);//$NON-NLS-1$
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDBInfo", "renameUserNameIfChanged", 1234, 0, this.travelerUser + " not found", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$
        }
        return null;
    }

    /*
     * private setters
     */
    private void setTravelerAccessRights(final int newAccessRights) {
        travelerAccessRights = newAccessRights;
    }

    public boolean hasValidatedDb() {
        return bHasValidatedDb;
    }

    public void setHasValidatedDb(final boolean bHasValidated) {
        bHasValidatedDb = bHasValidated;
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder(250);

        out.append("DominoDBInfo: ").append(this.travelerUser);

        if (loginUserInternetAddress != null && mailOwnerInternetAddress != null &&
                        !loginUserInternetAddress.equals(mailOwnerInternetAddress)) {
            out.append(", InternetAddress(login)=").append(loginUserInternetAddress);
            out.append(", InternetAddress(owner)=").append(mailOwnerInternetAddress);
        } else {
            out.append(", InternetAddress=").append(mailOwnerInternetAddress);
        }

        out.append(", Active Server=").append(activeServer);
        out.append(", Primary Server=").append(primaryServer);
        if (Configuration.isInstallLotusLive()) {
            out.append(", Mail Servers=").append(mailServers);
        }
        out.append(", DB Replica Id=").append(replicaId);

        if (loginUserMailDomain != null && mailOwnerMailDomain != null &&
                        !loginUserMailDomain.equals(mailOwnerMailDomain)) {
            out.append(", Mail Domain(login)=").append(loginUserMailDomain);
            out.append(", Mail Domain(owner)=").append(mailOwnerMailDomain);
        } else {
            out.append(", Mail Domain=").append(mailOwnerMailDomain);
        }

        // 0 is shown as allow and -1 as unchecked. Any other value is shown as deny.
        out.append(", TravelerAccessRights=").append((0 == travelerAccessRights) ? "allow" : ((INVALID_ACCESS_RIGHTS == travelerAccessRights) ? "unchecked"
                        : "deny"));
        out.append(", Has Validated DB=").append(bHasValidatedDb ? "True" : "False");
        out.append(", Lookup RC(").append(lookupReturnCode).append(")='");
        out.append(Dispatch.getNativeAccess().lookupReturnCodeToString(lookupReturnCode)).append('\'');

        if (Configuration.isInstallLotusLive()) {
            out.append(", Supports SaaS=").append(Configuration.isInstallLotusLive()); //$NON-NLS-1$
            out.append(", SaaS SubscriberState=").append(this.saasSubscriberState); //$NON-NLS-1$
            out.append(", SaaS CustomerId=").append(saasCustomerId); //$NON-NLS-1$
            out.append(", SaaS PersonId=").append(saasPersonId); //$NON-NLS-1$
            out.append(", Saas ClusterName=").append(this.saasClusterName); //$NON-NLS-1$
            out.append(", IMSMO Entitlement=").append(isSaaSEntitledForIMSMO);//$NON-NLS-1$
            out.append(", Verse Entitlement=").append(isSaaSEntitledForVerse);//$NON-NLS-1$
        }
        out.append(", ExplicitPolicy=").append((null == explicitPolicy) ? "null" : explicitPolicy); //$NON-NLS-1$
        // We log:
        // 1. the loginUser short-name-list and full-name-list
        // 2. the mailOwner short-name-list and full name-list
        // such that if mailOwner lists are non-null, we label the first as "login" and the second
        //  as "owner".  Else we simply label them as the user's lists
        if (mailOwnerShortNameList != null) {
            out.append(", ShortName List(login)=").append(loginUserShortNameList);
            out.append(", ShortName List(owner)=").append(mailOwnerShortNameList);
        } else {
            out.append(", ShortName List=").append(loginUserShortNameList);
        }
        if (mailOwnerFullNameList != null) {
            out.append(", FullName List(login)=").append(loginUserFullNameList);
            out.append(", FullName List(owner)=").append(mailOwnerFullNameList);
        } else {
            out.append(", FullName List=").append(loginUserFullNameList);
        }
        out.append(", designFlags=").append(designFlags);
        out.append(", createDate(").append(birth).append(")=").append(new Date(birth));
        out.append(", isSet()=").append(this.isSet());

        return out.toString();
    }

    /**
     * Copies data from given DominoDBInfo object into this DominoDBInfo object
     * @param obj to copy from
     */
    public void copy(final DominoDBInfo obj) {
        bHasValidatedDb = obj.bHasValidatedDb;
        birth = System.currentTimeMillis();
        activeServer = obj.activeServer; //TODO should clone this
        primaryServer = obj.primaryServer; //TODO should clone this
        delegate = obj.delegate;
        designFlags = obj.designFlags;
        explicitPolicy = obj.explicitPolicy;
        isSaaSEntitledForIMSMO = obj.isSaaSEntitledForIMSMO;
        isSaaSEntitledForVerse = obj.isSaaSEntitledForVerse;
        loginUserCN = obj.loginUserCN;
        loginUserInternetAddress = obj.loginUserInternetAddress;
        loginUserMailDomain = obj.loginUserMailDomain;
        loginUserShortNameList = (obj.loginUserShortNameList == null) ? null : new ArrayList<String>(obj.loginUserShortNameList);
        loginUserFullNameList = (obj.loginUserFullNameList == null) ? null : new ArrayList<String>(obj.loginUserFullNameList);
        lookupReturnCode = obj.lookupReturnCode;
        mailOwnerCN = obj.mailOwnerCN;
        mailOwnerInternetAddress = obj.mailOwnerInternetAddress;
        mailOwnerFullNameList = (obj.mailOwnerFullNameList == null) ? null : new ArrayList<String>(obj.mailOwnerFullNameList);
        mailOwnerMailDomain = obj.mailOwnerMailDomain;
        mailOwnerShortNameList = (obj.mailOwnerShortNameList == null) ? null : new ArrayList<String>(obj.mailOwnerShortNameList);
        // The list itself is final, so its contents are replaced instead of the reference.
        mailServers.clear();
        mailServers.addAll(obj.mailServers);
        replicaId = obj.replicaId;
        saasCustomerId = obj.saasCustomerId;
        saasPersonId = obj.saasPersonId;
        saasSubscriberState = obj.saasSubscriberState;
        saasClusterName = obj.saasClusterName;
        serverAcl = obj.serverAcl; //TODO should clone this
        travelerAccessRights = obj.travelerAccessRights;
        travelerUser = obj.travelerUser;
        validationException = obj.validationException;
    }

    public List<String> getLoginUserShortNames() {
        return loginUserShortNameList;
    }

    public void setLoginUserShortNames(final List<String> newList) {
        loginUserShortNameList = newList;
    }

    public List<String> getLoginUserFullNames() {
        return loginUserFullNameList;
    }

    public void setLoginUserFullNames(final List<String> newList) {
        loginUserFullNameList = newList;
    }

    public List<String> getMailOwnerShortNames() {
        return mailOwnerShortNameList;
    }

    public void setMailOwnerShortNames(final List<String> newList) {
        mailOwnerShortNameList = newList;
    }

    public List<String> getMailOwnerFullNames() {
        return mailOwnerFullNameList;
    }

    public void setMailOwnerFullNames(final List<String> newList) {
        mailOwnerFullNameList = newList;
    }

    /**
     * Add short name for logInUser
     *
     * @param name the short name of logInUser.
     */
    public void addShortName(final String name) {
        if (loginUserShortNameList == null) {
            loginUserShortNameList = new ArrayList<String>();
        }

        loginUserShortNameList.add(name);
    }

    /**
     * Add full name for logInUser
     *
     * @param name the full name of logInUser.
     */
    public void addFullName(final String name) {
        if (loginUserFullNameList == null) {
            loginUserFullNameList = new ArrayList<String>();
        }

        loginUserFullNameList.add(name);
    }

    private void setDesignFlag(final String newDesignFlags) {
        designFlags = newDesignFlags;
    }

    /**
     * The design flags are fetched once and stored here and in the cached instance. If the fetch
     * returns null, nothing is stored and the fetch is retried on the next call.
     */
    public boolean useSSLConnection() {
        if (null == designFlags) {
            this.designFlags = Dispatch.getNativeAccess().getDatabaseDesignFlags(this);
            if (null == designFlags) {
                return false;
            }
            // save the designFlags in the cache result for this user in case we ask again soon.
            DominoDBInfo cachehit = UserCacheManager.getInstance().getDBInfo(this.getTravelerUser());
            if (null != cachehit) {
                cachehit.setDesignFlag(designFlags);
            }
        }
        // the 'X' design flag marks an SSL connection
        return (0 <= this.designFlags.indexOf('X'));
    }

    public boolean isReplicaIdValid() {
        return ((null != this.replicaId) && (!this.replicaId.isEmpty()));
    }

    public String getReplicaId() {
        return replicaId;
    }

    public void setReplicaId(final String repId) {
        replicaId = repId;
    }

    public int getLookupReturnCode() {
        return this.lookupReturnCode;
    }

    /**
     * Set the lookup's return code
     * @param returnCode
     */
    public void setLookupReturnCode(final int returnCode) {
        this.lookupReturnCode = returnCode;
    }

    public InvalidUserException getValidationException() {
        return validationException;
    }

    public boolean isSaaSEntitledForIMSMO() {
        return isSaaSEntitledForIMSMO;
    }

    public void setSaaSEntitledIMSMO(final boolean isEntitled) {
        isSaaSEntitledForIMSMO = isEntitled;
    }

    public boolean isSaaSEntitledForVerse() {
        return isSaaSEntitledForVerse;
    }

    public void setSaaSEntitledVerse(final boolean isEntitled) {
        isSaaSEntitledForVerse = isEntitled;
    }

    public String getSaaSSubscriberState() {
        return this.saasSubscriberState;
    }

    public void setSaaSSubscriberState(final String newSaaSSubscriberState) {
        this.saasSubscriberState = newSaaSSubscriberState;
    }

    public String getSaaSClusterName() {
        return this.saasClusterName;
    }

    public void setSaaSClusterName(final String clusterName) {
        this.saasClusterName = clusterName;
    }

    /**
     * for SaaS NIE return status of DBO record compared to the known values
     *
     * @return true if the user is an SaaS NIE user with an active record at SaaS
     */
    public boolean isSaaSSubscriberStateActive() {
        // This is true on-premises and under the debug override. On SaaS it is true only when the
        // subscriber state is ACTIVE, ignoring case. A null state counts as not active.
        return (!Configuration.isInstallLotusLive()) ||  // onprem
               Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean() || // no bss environment
               (Configuration.isInstallLotusLive() &&  // SaaS
               ITEM_SAASSUBSCRIBERSTATE_ACTIVE.equalsIgnoreCase(this.saasSubscriberState)); // user is active
    }

    /**
     * Puts every field back to its initial value, including replicaId and the lookup code of 4. It
     * also sets the static rename-check flag back to true, which affects all instances.
     */
    public void clear() {
        activeServer = null;
        primaryServer = null;
        mailServers.clear();
        loginUserCN = null;
        mailOwnerCN = null;
        travelerUser = null;
        loginUserInternetAddress = null;
        mailOwnerInternetAddress = null;
        saasCustomerId = null;
        saasPersonId = null;
        saasClusterName = null;
        serverAcl = null;
        bHasValidatedDb = false;
        travelerAccessRights = INVALID_ACCESS_RIGHTS;
        lookupReturnCode = NativeAccess.RC_VALUSER_INTERNALERR;
        explicitPolicy = null;
        loginUserMailDomain = null;
        mailOwnerMailDomain = null;
        loginUserFullNameList = null;
        loginUserShortNameList = null;
        mailOwnerFullNameList = null;
        mailOwnerShortNameList = null;
        replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
        birth = System.currentTimeMillis();
        designFlags = null;
        validationException = null;
        isSaaSEntitledForIMSMO = false;
        isSaaSEntitledForVerse = false;
        this.saasSubscriberState = null;
        isCheckRenameEnabled = true;
    }
}
