package com.pelrara.sync.dca.dispatch;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ITThreadTracker;
import com.pelrara.sync.util.InvalidArgumentException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * DispatchThreadData contains information on a per-request-thread basis, thus containing thread-specific data. Since each request
 * thread maps to a single client request session (e.g., a particular sync), this class has this kind of scope.
 */
public class DispatchThreadData {

    /**
     * Data per thread - time created
     */
    private final long                          timeCreated                 = System.currentTimeMillis();

    /**
     * The map of Domino Database objects opened on this thread, indexed by the lower-cased server name plus database path. Databases
     * are cached here until they are recycled explicitly or with their session.
     */
    private final Map<String, Database>         databaseMap                 = new HashMap<String, Database>();

    /**
     * True only while a test has injected databases through junitSetDB. recycleAllDatabases then
     * leaves databaseMap intact.
     */
    private boolean                             isDatabaseMapMocked         = false;

    /**
     * The ACLMgr for each database, keyed by the database's toString()
     */
    private final Map<String, ACLMgr>           databaseToACLMgrMap         = new HashMap<String, ACLMgr>();

    // Whether the Domino C API thread associated with this thread is initialized
    private boolean                             jniThreadInited             = false;

    // Whether the JNI-level Session is started
    private boolean                             jniSessionStarted           = false;

    /**
     * The CAF session for this thread
     */
    private CAFSession                          cafSession                  = null;

    // Whether the Notes Java thread associated with this thread is initialized
    private boolean                             notesThreadInited           = false;

    // The Notes Session "user" session associated with this thread. null = inactive.
    private Session                             notesSessionUser            = null;

    // Creation information of the user session, only kept if NTS_DEBUG_DISPATCH_SESSION_CHANGE is true (null = unknown)
    private Exception                           exceptionCreateNotesSessionUser = null;

    // Status from the last time creating a user session failed. While nonzero, no further user session is attempted.
    private int                                 userSessionException        = 0;

    // The Notes Session "server" session associated with this thread. null = inactive.
    private Session                             notesSessionServer          = null;

    // Creation information of the server session, only kept if NTS_DEBUG_DISPATCH_SESSION_CHANGE is true (null = unknown)
    private Exception                           exceptionCreateNotesSessionServer = null;

    /**
     * Effective user name of the most recently created session. It is cleared when either session
     * is recycled and is used mainly in log messages.
     */
    private String                              effectiveUserName           = null;

    // Whether to set up Notes threads and sessions in Java rather than through the native access
    private boolean                             bHandleNotesLocally         = false;

    // If the Notes session is from context info, then the thread doesn't need to clean up the
    // notes session just like the session created from factory.
    private boolean                             bContextInfo                = false;

    /**
     * When syncing for local modifications, it is necessary to hold onto the document that came from either the modification document or
     * the localDeletes view that contains information about an upcoming modification to the user's account
     */
    private ModDocContainer                     modDocContainer             = null;

    // The DominoDBInfo corresponding to the user's account info needs to be shared pretty much everywhere for a single "request."
    private DominoDBInfo                        dbInfo                      = null;

    // Additional usage text for this request, entries separated by ';'
    private StringBuilder                       sbAdditionalUsageText       = null;

    /**
     * Per request usage statistics
     */
    private Map<String, Object>                 usageStats                  = null;

    /**
     * The Domino objects allocated on this thread (debug tracking), keyed by object key with the allocating stack as value
     */
    private final Map<String, String>           dominoItems                 = new HashMap<String, String>();

    // Tells us if the current version of Domino supports milliseconds or not in Java dates. If true, we do. If false, we don't
    private static boolean                      supportsMilliSeconds        = true;

    // Warning level for severity of open databases at the same time
    private int                                 databaseWarningLevel        = Configuration.NTS_THREAD_OPEN_NSF_THRESHOLD.getInt();

    // The IT account ID and document UNID for which we are processing (null = not processing)
    private long                                docAccountId                = -1;
    /**
     * Set and cleared together with docAccountId through setDocInfo and clearDocInfo; null means
     * no document is being processed.
     */
    private String                              docUNID                     = null;
    /**
     * Document information type paired with docUNID; 0 when no document is set.
     */
    private int                                 docInfoType                 = 0;

    // Domino status of the last database open (0 = success)
    private int                                 databaseOpenStatus          = 0;

    // Kinds of Notes session used to open a database
    private static final String                 SESSION_TYPE_SERVER         = "server";
    /**
     * Recorded only for logging which kind of session performed a database open.
     */
    private static final String                 SESSION_TYPE_USER           = "user";

    /**
     * Gets the Domino Database object given the database or server:database to it while transparently masking intermittent failures when
     * failover is needed.
     * 
     * @param serverName the Domino server on which to open the database
     * @param databaseName the filesystem path to the database (NSF) name
     * @param bOpenIfRestricted whether to open the database even if it is disabled/drain-disabled/soft-deleted
     * @return the Domino Database object, since we open it implicitly via serverName and databaseName
     */
    public final Database getDatabaseWithFailover(String serverName, String databaseName, boolean bOpenIfRestricted,
            boolean bIsUserSessionAllowed) {
        Database database = null;
        if (null == serverName || null == databaseName) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseWithFailover", 130, 0,
                        new InvalidArgumentException("serverName=" + serverName + " or databaseName=" + databaseName
                                + " were null and cannot be null"));
            }
            // Null arguments fail at once without touching the cache or session, and only the
            // status records the reason.
            databaseOpenStatus = 1805;
            return database;
        }

        String fixedServerName = null;
        String normalizedFullName = null;
        // replace any backslashes in the database name with forward slashes (so the caller could use either)
        String normalizedDBName = databaseName.replaceAll("\\\\", "/");
        try {
            // Quit requests are checked before any cache lookup, so even cached databases are not
            // returned while quitting.
            if (Dispatch.isQuitRequested()) {
                databaseOpenStatus = 413;
                return database;
            }
            fixedServerName = Dispatch.fixServerName(serverName);

            // The key here lower-cases the server and path but does not strip a local server name.
            // A database opened locally under the bare key is therefore missed here, and the
            // lookup is repeated inside getDatabaseNoFailover.
            normalizedFullName = (fixedServerName + normalizedDBName).toLowerCase(Locale.ENGLISH);
            database = databaseMap.get(normalizedFullName);
            if (null == database) {
                // The database is not already open
                // Try to open the database intially (to the non-failover server)
                database = getDatabaseNoFailover(serverName, normalizedDBName, bOpenIfRestricted, bIsUserSessionAllowed);
                if (null == database) {
                    // Failover to other replicas is not attempted with the local-only mail server
                    // algorithm, because remote opens would be refused anyway.
                    if (!Configuration.isMailServersAlgorithmRequiresLocal()) {
                        // Try the other replicas of the database
                        List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo);
                        for (ClusterDataEntry clusterData : replicas) {
                            if (!fixedServerName.equalsIgnoreCase(clusterData.getServerName())
                                    || !normalizedDBName.equalsIgnoreCase(clusterData.getDbPath())) {
                                database = getDatabaseNoFailover(clusterData.getServerName(), clusterData.getDbPath(),
                                        bOpenIfRestricted, bIsUserSessionAllowed);
                                if (null != database) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // databaseOpenStatus is left as set by the failed attempts, so the status of the last
            // replica tried is what callers see.
            if (null != database) {
                // only change databaseStatus for success, not failure
                databaseOpenStatus = 0;
            }
            return database;
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseWithFailover", 184, 0,
                        "serverName=" + serverName + ", fixedServerName=" + fixedServerName + ", databaseName=" + databaseName
                                + " and normalizedFullName=" + normalizedFullName, ex);
            }
        } finally {
            // On any failure, including an exception, the cached data for the Traveler user is
            // cleared when dbInfo is set. An early return for a quit request also reaches this
            // finally block with a null database, so it clears the cache too.
            if (null == database && null != dbInfo) {
                // Database open failed - clear the cache for the user
                UserCacheManager.getInstance().clear(dbInfo.getTravelerUser());
            }
        }

        // Reached only when an exception was caught above. All other paths return inside the try
        // block.
        databaseOpenStatus = 1196;
        return null;
    }

    /**
     * Gets the Domino Database object given the database or server:database to it.
     * 
     * @param serverName the Domino server on which to open the database
     * @param databaseName the filesystem path to the database (NSF) name
     * @param bOpenIfRestricted whether the database should be opened even if disabled or soft-deleted
     * @return the Domino Database object, since we open it implicitly via serverName and databaseName
     */
    public Database getDatabaseNoFailover(String serverName, String databaseName, boolean bOpenIfRestricted) {
        return getDatabaseNoFailover(serverName, databaseName, bOpenIfRestricted, true);
    }

    /**
     * Gets the Domino Database object given the database or server:database to it.
     * 
     * @param serverName the Domino server on which to open the database
     * @param databaseName the filesystem path to the database (NSF) name
     * @param bOpenIfRestricted whether the database should be opened even if disabled or soft-deleted
     * @return the Domino Database object, since we open it implicitly via serverName and databaseName
     */
    public Database getDatabaseNoFailover(String serverName, String databaseName, boolean bOpenIfRestricted, boolean bIsUserSessionAllowed) {
        Database database = null;
        // The status starts as a generic failure and is set to 0 only on success. Every early
        // return therefore leaves a nonzero status for getDatabaseOpenStatus.
        databaseOpenStatus = 1196;
        if (null == serverName || null == databaseName) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 239, 0,
                        new InvalidArgumentException("serverName=" + serverName + " or databaseName=" + databaseName
                                + " were null and cannot be null"));
            }
            databaseOpenStatus = 1805;
            return database;
        }

        boolean errorLogged = false;
        String fixedServerName = null;
        String normalizedFullName = null;
        String openBy = "";
        // Indicate what kind of Notes session is used to open the database
        String notesSessionType = "n/a";
        try {
            if (Dispatch.isQuitRequested()) {
                databaseOpenStatus = 413;
                return database;
            }
            fixedServerName = Dispatch.fixServerName(serverName);

            // replace any backslashes in the database name with forward slashes (so the caller could use either)
            normalizedFullName = (fixedServerName + databaseName).replaceAll("\\\\", "/").toLowerCase(Locale.ENGLISH);

            // If the server has already been marked not responding, don't even start an open request
            if (null != Dispatch.getNativeAccess() && Dispatch.getNativeAccess().isServerNotResponding(serverName)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 266, 0,
                            "Server '" + fixedServerName
                                    + "' is already known to not be responding, so not even trying to open database "
                                    + normalizedFullName + " on that server.");
                }
                databaseOpenStatus = 2055;
                return database;
            }
            database = databaseMap.get(normalizedFullName);
            if (null == database) {
                // The database is not already open to the calling user.
                // Try to open the database
                long sTime = System.currentTimeMillis();
                // When the target is this server, the cache key drops the server name and
                // fixedServerName becomes "" so getDatabase opens the local copy. recycleDatabase
                // tries this same bare key when the server-prefixed key is not found.
                if (DominoConfig.getServerCanonicalName().equalsIgnoreCase(fixedServerName)) {
                    fixedServerName = "";
                    normalizedFullName = databaseName.replaceAll("\\\\", "/").toLowerCase(Locale.ENGLISH);
                    // Use the local database if it is in the Map
                    database = databaseMap.get(normalizedFullName);
                } else if (null != fixedServerName && !fixedServerName.isEmpty()
                        && Configuration.isMailServersAlgorithmRequiresLocal()) {
                    // Server is not local
                    // Certain "hardcoded" databases may be opened on any server
                    if (!"cldbdir.nsf".equalsIgnoreCase(databaseName) && !"LotusTraveler.nsf".equalsIgnoreCase(databaseName)) {
                        if (!databaseName.endsWith(null != Dispatch.getNativeAccess() ? Dispatch.getNativeAccess()
                                .getDirectoryDatabaseName(fixedServerName) : MainTaskUtil.localDirectoryDatabaseName)) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 294, 0,
                                        "Cannot open remote database '" + normalizedFullName + "' because this server '"
                                                + DominoConfig.getServerCanonicalName() + "' requires local");
                            }
                            databaseOpenStatus = 544;
                            return database;
                        }
                    }
                }
                // needToProcessDatabase may set databaseOpenStatus to a forced failure value from
                // NTS_DEBUG_DB_OPEN_FAILURE. In that case the open is skipped, and the status
                // falls through to the failure reporting below.
                if (null == database && needToProcessDatabase(databaseName)) {
                    // Outside SaaS, a request for the local mail.box is rewritten to use the local
                    // canonical server name. The cache key is rebuilt to match, so this entry is
                    // stored under the server-prefixed key rather than the bare local key.
                    if (!Configuration.isSaasMailServer() && "mail.box".equals(databaseName)
                            && (null == fixedServerName || fixedServerName.isEmpty())) {
                        // Outside SaaS, the local mail.box is opened by the local server's canonical name
                        fixedServerName = DominoConfig.getServerCanonicalName();
                        normalizedFullName = (fixedServerName + databaseName).replaceAll("\\\\", "/").toLowerCase(Locale.ENGLISH);
                        Database cachedMailBox = databaseMap.get(normalizedFullName);
                        if (null != cachedMailBox) {
                            databaseOpenStatus = 0;
                            return cachedMailBox;
                        }
                    }
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 312, 0, "Database "
                                + normalizedFullName + " is not already open, so trying to open database " + databaseName
                                + " on server '" + fixedServerName + "'");
                    }
                    String statDBOpenHistoName = "DCA.DB_OPEN.Time.Java.Histogram.";
                    // mail.box is opened natively only if configured
                    boolean bNativeMailBoxOpen = databaseName.equalsIgnoreCase("mail.box") && Configuration.NTS_NATIVE_MAILBOX_OPEN.getBoolean();
                    boolean bNeedsServerNotesSession = databaseName.endsWith("LotusTraveler.nsf")
                            || databaseName.contains(Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString())
                            || databaseName.contains(Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getString());
                    // Select the appropriate Java VS native implementation
                    if (!bNativeMailBoxOpen
                            && (bNeedsServerNotesSession || null == Dispatch.getNativeAccess() || !Gatekeeper.DBU_CACHE_ENABLED
                                    .isFeatureEnabled())) {
                        openBy = "in Java";
                        Session notesSession = null;
                        // Traveler databases always use the server session
                        if (!bNeedsServerNotesSession && bIsUserSessionAllowed) {
                            notesSession = getNotesSessionUser();
                            notesSessionType = isUserSessionActive() ? SESSION_TYPE_USER : SESSION_TYPE_SERVER;
                        } else {
                            notesSession = getNotesSessionServer();
                            notesSessionType = SESSION_TYPE_SERVER;
                        }
                        // With no session available, the server is recorded as not responding, so
                        // later opens on it return at once from the check near the top of this
                        // method.
                        if (null == notesSession) {
                            databaseOpenStatus = 2055;
                            if (null != Dispatch.getNativeAccess()) {
                                Dispatch.getNativeAccess().addServerNotResponding(fixedServerName);
                            }
                        } else {
                            try {
                                database = notesSession.getDatabase(fixedServerName, databaseName, false);
                            } catch (NotesException notesEx) {
                                // If the exception may have been due to lack of credentials of the user in a user session, let's retry
                                // using the server session
                                if (System.currentTimeMillis() - sTime < 180000L && isUserSessionActive()) {
                                    try {
                                        if (XLog.isLoggable(XLog.FINE)) {
                                            XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 369, 0,
                                                    "Database open of '" + normalizedFullName + "' on server '" + fixedServerName
                                                            + "' " + openBy + " with session " + notesSessionType + " for "
                                                            + effectiveUserName + " failed.  Retrying with a server session...",
                                                    notesEx);
                                        }
                                        // Getting the server session recycles the user session and
                                        // every database already in databaseMap. Databases that
                                        // callers hold from earlier opens on this thread become
                                        // unusable.
                                        notesSession = getNotesSessionServer();
                                        notesSessionType = SESSION_TYPE_SERVER;
                                        database = notesSession.getDatabase(fixedServerName, databaseName, false);
                                    } catch (NotesException notesExServer) {
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 378, 0,
                                                    "Database open of '" + normalizedFullName + "' on server '" + fixedServerName
                                                            + "' " + openBy + " with session user for " + effectiveUserName
                                                            + " failed", notesEx);
                                        }
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 382, 0,
                                                    "Database open of '" + normalizedFullName + "' on server '" + fixedServerName
                                                            + "' " + openBy + " with session " + notesSessionType + " for "
                                                            + effectiveUserName + " failed", notesExServer);
                                        }
                                        errorLogged = true;
                                    }
                                } else {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 390, 0,
                                                "Database open of '" + normalizedFullName + "' on server '" + fixedServerName + "' "
                                                        + openBy + " with session " + notesSessionType + " for " + effectiveUserName
                                                        + " failed", notesEx);
                                    }
                                    errorLogged = true;
                                }
                            }
                            if (null == database) { // let's see if this is a server that is at all responding
                                // The 180000 ms limit matches the retry limit above. For example,
                                // a failure after 181 s marks the server not responding without
                                // asking the native layer. A failure after 2 s asks
                                // doesDatabaseExist for the real status instead.
                                if (System.currentTimeMillis() - sTime >= 180000L) {
                                    // We have been waiting for us to open this for 3 minutes - most likely
                                    // the server is not there
                                    databaseOpenStatus = 2055;
                                    if (null != Dispatch.getNativeAccess()) {
                                        Dispatch.getNativeAccess().addServerNotResponding(fixedServerName);
                                    }
                                } else if (null != Dispatch.getNativeAccess()) {
                                    // See if it the server / db combination is not responding to us
                                    databaseOpenStatus = Dispatch.getNativeAccess().doesDatabaseExist(fixedServerName, databaseName,
                                            effectiveUserName);
                                    if (2055 == databaseOpenStatus && null != Dispatch.getNativeAccess()) {
                                        Dispatch.getNativeAccess().addServerNotResponding(fixedServerName);
                                    }
                                    // Only one retry is made after a 100 ms pause, and only if no
                                    // open error has been logged yet on this call. When the
                                    // user-session and server-session attempts both failed,
                                    // errorLogged is already true and this retry is skipped.
                                    if (582 == databaseOpenStatus && !errorLogged) {
                                        // Access denied: wait for 100 ms and try again
                                        Stats.inc("DCA.DB_OPEN.NOACCESS.Retry");
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ex) {
                                            // Ignore
                                        }
                                        try {
                                            // notesSession here is whichever session made the last
                                            // attempt, which may be the server session chosen by
                                            // the retry above.
                                            database = notesSession.getDatabase(fixedServerName, databaseName, false);
                                        } catch (NotesException notesEx) {
                                            if (XLog.isLoggable(XLog.SEVERE)) {
                                                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData",
                                                        "getDatabaseNoFailover", 440, 0, "Database open of '" + normalizedFullName
                                                                + "' on server '" + fixedServerName + "' " + openBy
                                                                + " with session " + notesSessionType + " for " + effectiveUserName
                                                                + " failed", notesEx);
                                            }
                                            errorLogged = true;
                                        }
                                    }
                                }
                            }

                            if (null != database) {
                                Stats.inc("DCA.DB_OPEN.By.Java");
                                String userName = null == dbInfo ? null : dbInfo.getTravelerUser();
                                if (null != userName && !userName.isEmpty()) {
                                    if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                        Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(
                                                Configuration.NTS_STATS_PER_USER_REGEX, true);
                                        if (null != statsPerUserPattern && statsPerUserPattern.matcher(userName).find()) {
                                            Stats.inc("DCA.DB_OPEN.By.Java."
                                                    + StringUtil.getDisplayNameFromCanonicalAddress(userName, true,
                                                            Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        openBy = "in native";
                        database = Dispatch.getNativeAccess().openDatabase(getNotesSessionEither(), fixedServerName, databaseName,
                                null == dbInfo ? null : dbInfo.getTravelerUser());
                        statDBOpenHistoName = "DCA.DB_OPEN.Time.Native.Histogram.";
                        if (null == database) {
                            databaseOpenStatus = Dispatch.getNativeAccess().getDbOpenStatus();
                            // See if it the server / db combination is not responding to us
                            if (2055 == databaseOpenStatus && null != Dispatch.getNativeAccess()) {
                                Dispatch.getNativeAccess().addServerNotResponding(fixedServerName);
                            }
                        }
                    }

                    // Reject an out-of-service database unless opening restricted databases is allowed
                    if (null != database) {
                        // An out-of-service database is recycled and never cached unless
                        // bOpenIfRestricted is true. Only databases that pass this check reach
                        // databaseMap.
                        if (!database.isInService() && !bOpenIfRestricted) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 515, 0,
                                        "Took " + (System.currentTimeMillis() - sTime) + "ms to determine " + normalizedFullName
                                                + " is out of service " + openBy + " with session " + notesSessionType + " for user "
                                                + effectiveUserName);
                            }
                            database.recycle();
                            database = null;
                            databaseOpenStatus = 2543;
                        } else {
                            long eTime = System.currentTimeMillis() - sTime;
                            if (database.isInService()) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 493, 0,
                                            "Took " + eTime + "ms to successfully get in service database " + database.getFilePath()
                                                    + " on '" + database.getServer() + "' " + openBy + " with session "
                                                    + notesSessionType + " for " + effectiveUserName);
                                }
                            } else {
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 499, 0,
                                            "Took " + eTime + "ms to get out of service database " + database.getFilePath() + " on '"
                                                    + database.getServer() + "' " + openBy + " with session " + notesSessionType
                                                    + " for " + effectiveUserName);
                                }
                            }
                            // Only successful opens are cached, under the key finally chosen
                            // above. A later call with the same server and path returns this
                            // object without reopening it.
                            databaseMap.put(normalizedFullName, database);
                            // only change databaseStatus for success, not failure
                            databaseOpenStatus = 0;
                            // We successfully opened so lets add the database to the histogram stats
                            Stats.addToServerHistogram(statDBOpenHistoName, fixedServerName, null == dbInfo ? null : dbInfo
                                    .getTravelerUser(), (int) (eTime / 1000));
                            ContentStore.addDominoObject(database);
                        }
                    } else {
                        // Map the failure status to a more specific one
                        if (0 == databaseOpenStatus) {
                            databaseOpenStatus = 1196;
                        } else if (582 == databaseOpenStatus) {
                            databaseOpenStatus = 2543;
                        }
                        // The counter name carries the status in hex. For example, a status of
                        // 2055 gives the counter "DCA.DB_OPEN.Failure#0x807".
                        Stats.inc("DCA.DB_OPEN.Failure#0x" + Integer.toHexString(databaseOpenStatus));
                        // Also count per user if the user matches the configured pattern
                        String userName = null == dbInfo ? null : dbInfo.getTravelerUser();
                        if (null != userName && !userName.isEmpty()) {
                            if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(
                                        Configuration.NTS_STATS_PER_USER_REGEX, true);
                                if (null != statsPerUserPattern && statsPerUserPattern.matcher(userName).find()) {
                                    Stats.inc("DCA.DB_OPEN.Failure#0x" + Integer.toHexString(databaseOpenStatus) + "."
                                            + StringUtil.getDisplayNameFromCanonicalAddress(userName, true,
                                                    Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                }
                            }
                        }

                        String errorStr = "";
                        if (null != Dispatch.getNativeAccess()) {
                            errorStr = Dispatch.getNativeAccess().getAPIErrorString(databaseOpenStatus);
                        }

                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 555, 0, "Database open of '"
                                    + normalizedFullName + "' on server '" + fixedServerName + "' " + openBy + " with session "
                                    + notesSessionType + " for user '" + effectiveUserName + "' failed after "
                                    + (System.currentTimeMillis() - sTime) + "ms with status of 0x"
                                    + Integer.toHexString(databaseOpenStatus) + " " + errorStr);
                        }
                    }
                }
                // This check runs on every uncached request, including failed ones. It warns with
                // a stack trace once the thread holds more databases than databaseWarningLevel.
                int mapSize = databaseMap.size();
                if (databaseWarningLevel < mapSize) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 565, 0, new Exception(
                                "Thread now has " + mapSize + " databases open and that might be too many: " + databaseMap));
                    }
                }

                // Soft-deleted documents are allowed only on in-service databases other than
                // cldbdir.nsf, LotusTraveler.nsf and the directory database, and only while the
                // TRASH_SYNC gatekeeper is on. Databases taken from the cache also pass through
                // this step.
                if (null != database) {
                    if (database.isInService()
                            && !"cldbdir.nsf".equalsIgnoreCase(databaseName)
                            && !"LotusTraveler.nsf".equalsIgnoreCase(databaseName)
                            && !databaseName.endsWith(null != Dispatch.getNativeAccess() ? Dispatch.getNativeAccess()
                                    .getDirectoryDatabaseName(fixedServerName) : MainTaskUtil.localDirectoryDatabaseName)) {
                        if (Gatekeeper.TRASH_SYNC.isFeatureEnabled()) {
                            // Allow soft-deleted documents to be opened when trash sync is enabled
                            database.setAllowOpenSoftDeleted(true);
                        }
                    }
                }
            }
            return database;
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 583, 0,
                        "Exception caught while opening '" + normalizedFullName + "' on server '" + fixedServerName + "' " + openBy
                                + " with session " + notesSessionType + " for user '" + effectiveUserName + "'", notesEx);
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseNoFailover", 588, 0, "serverName="
                        + serverName + ", fixedServerName='" + fixedServerName + "', databaseName='" + databaseName + "', openBy="
                        + openBy + ", notesSessionType=" + notesSessionType + " and normalizedFullName='" + normalizedFullName
                        + "' for user '" + effectiveUserName + "'", ex);
            }
        }
        return null;
    }

    /**
     * Get the Domino Database object given the Domino replica ID and (optional) server to it.
     * 
     * @param serverName the Domino server on which to open the database
     * @param replicaId the Domino replica ID to open
     * @return the Domino Database object, since we open it implicitly via serverName and Replica ID
     */
    public Database getDatabaseByReplicaNoFailover(String serverName, String replicaId) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 598, 0, "Server="
                    + serverName, "replicaId=" + replicaId);
        }
        String serverNameAdj = serverName;
        Database database = null;
        DbDirectory dir = null;
        long sTime = System.currentTimeMillis();
        try {
            databaseOpenStatus = 1196;
            // An invalid replica ID is rejected with the same status as a quit request, without
            // touching the directory.
            if (Dispatch.isQuitRequested() || TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId)) {
                databaseOpenStatus = 413;
                return database;
            }
            // If the server name is us, then set it to null
            if (null != serverNameAdj && !serverNameAdj.isEmpty()) {
                TravelerServerInfo tsiLocal = TravelerServerInfo.getLocalServerInfo();
                if (null != tsiLocal
                        && (serverNameAdj.equalsIgnoreCase(tsiLocal.getHostname()) || tsiLocal.equals(TravelerServerInfo
                                .findServerByName(serverNameAdj)))) {
                    serverNameAdj = null;
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 622, 0,
                                "Server name " + serverName + " is the local server, so changed the server name to null");
                    }
                }
            }
            if (null != serverNameAdj && !serverNameAdj.isEmpty() && Configuration.isMailServersAlgorithmRequiresLocal()
                    && !MainTaskUtil.runningJunit) { // the remote check is skipped under JUnit
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 630, 0,
                            "Cannot open remote database on '" + serverNameAdj + "' with replica ID '" + replicaId
                                    + "' because this server '" + DominoConfig.getServerCanonicalName() + "' requires local");
                }
                databaseOpenStatus = 544;
                return database;
            }
            dir = getNotesSessionEither().getDbDirectory(serverNameAdj);
            if (null != dir) {
                try {
                    database = dir.openDatabaseByReplicaID(replicaId);
                } catch (NotesException notesEx) {
                    // 4265: there is no replica of the database on the server
                    if (4265 == notesEx.id) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData",
                                    "getDatabaseByReplicaNoFailover", 647, 0, "There is no replica of the database on server "
                                            + serverNameAdj + " with replicaId " + replicaId);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 653, 0,
                                    "NotesException: Could not open the database with replicaId of " + replicaId + " on server '"
                                            + serverNameAdj + "'", notesEx);
                        }
                    }
                }
                if (null != database) {
                    if (database.isInService()) {
                        // Replica opens go through the same NTS_DEBUG_DB_OPEN_FAILURE check by
                        // file name. A forced failure recycles the database and leaves the status
                        // set by that check.
                        if (needToProcessDatabase(database.getFileName())) {
                            long eTime = System.currentTimeMillis() - sTime;
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 665, 0,
                                        "Took " + eTime + "ms to successfully get database " + database.getFilePath() + " on '"
                                                + database.getServer() + "' in Java with session "
                                                + (isUserSessionActive() ? SESSION_TYPE_USER : SESSION_TYPE_SERVER) + " for "
                                                + effectiveUserName);
                            }
                            // Replace any entry already cached under the same name
                            String databaseName = database.getFilePath();
                            String fixedServerName = Dispatch.fixServerName(serverNameAdj);
                            String normalizedFullName = (fixedServerName + databaseName).replaceAll("\\\\", "/").toLowerCase(
                                    Locale.ENGLISH);
                            // A database opened by replica ID may already be cached under the same
                            // server/path key. The old object is recycled first, so the map never
                            // holds two live objects for one key.
                            Database oldDb = databaseMap.get(normalizedFullName);
                            if (null != oldDb) {
                                oldDb.recycle();
                            }

                            databaseMap.put(normalizedFullName, database);
                            // We successfully opened so lets add the database to the histogram stats
                            Stats.addToServerHistogram("DCA.DB_OPEN.Time.JavaReplica.Histogram.", fixedServerName,
                                    null == dbInfo ? null : dbInfo.getTravelerUser(), (int) (eTime / 1000));
                            ContentStore.addDominoObject(database);
                            // only change databaseStatus for success, not failure
                            databaseOpenStatus = 0;
                        } else {
                            database.recycle();
                            database = null;
                        }
                    } else {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 698, 0,
                                    "Took " + (System.currentTimeMillis() - sTime) + "ms to determine replica " + replicaId + "' on '"
                                            + serverNameAdj + "' for user " + effectiveUserName + " is out of service.");
                        }
                        database.recycle();
                        database = null;
                        databaseOpenStatus = 2543;
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 707, 0,
                                "Took " + (System.currentTimeMillis() - sTime) + "ms to fail to get replica '" + replicaId + "' on '"
                                        + serverNameAdj + "' for user " + effectiveUserName);
                    }
                }
            }
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 714, 0,
                        "Exception trying to get replica " + replicaId + " on server '" + serverNameAdj + "'", notesEx);
            }
        } finally {
            // The DbDirectory is recycled on every path, including early returns; the opened
            // Database stays alive.
            if (null != dir) {
                try {
                    dir.recycle();
                } catch (NotesException notesEx) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseByReplicaNoFailover", 726, 0,
                                "Exception trying to recycle the DbDirectory " + dir, notesEx);
                    }
                }
            }
        }
        return database;
    }

    /**
     * Recycles a single Domino Database object that was already opened on the thread.
     * 
     * @param serverName the Domino server name on which the database was opened
     * @param databaseName the filesystem path to the database name
     */
    public final void recycleDatabase(String serverName, String databaseName) {
        if (null == serverName || null == databaseName) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleDatabase", 746, 0, new InvalidArgumentException(
                        "serverName=" + serverName + " or databaseName=" + databaseName + " were null and cannot be null"));
            }
            return;
        }
        String fixedServerName = null;
        String normalizedFullName = null;
        try {
            fixedServerName = Dispatch.fixServerName(serverName);
            normalizedFullName = (fixedServerName + databaseName).replaceAll("\\\\", "/").toLowerCase(Locale.ENGLISH);
            // The server-prefixed key is tried first, then the bare local key used for databases
            // on this server. This mirrors the two key forms created in getDatabaseNoFailover.
            Database database = databaseMap.remove(normalizedFullName);
            // Try the key used for databases on the local server
            if (null == database) {
                normalizedFullName = databaseName.replaceAll("\\\\", "/").toLowerCase(Locale.ENGLISH);
                database = databaseMap.remove(normalizedFullName);
                if (null == database) {
                    Exception recycleEx = new Exception("Trying to explicitly recycle database " + normalizedFullName
                            + ", but the database was not opened on this thread.  Probably a get/recycle logic error. "
                            + "Current Map=" + databaseMap);
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleDatabase", 767, 0,
                                recycleEx.getMessage(), recycleEx);
                    }
                }
            }
            if (null != database) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleDatabase", 772, 0, "recycling database "
                            + normalizedFullName);
                }
                // The database is removed from the debug tracking map before recycling. Otherwise
                // recycleAllDatabases would later report it as allocated but never released.
                removeDominoItem(database);
                ContentStore.recycleDominoObject(database);
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleDatabase", 779, 0, "serverName=" + serverName
                        + ", fixedServerName=" + fixedServerName + ", databaseName=" + databaseName + " and normalizedFullName="
                        + normalizedFullName, ex);
            }
        }
    }

    /**
     * Sets the database/ACLMgr pair into the databaseToACLMgrMap
     * 
     * @param database the Domino Database object corresponding to the ACLMgr object
     * @param aclMgr the corresponding ACLMgr object for the database; may be null
     */
    public final void setACLMgr(Database database, ACLMgr aclMgr) {
        // The key is the database's toString(), so two Database objects with the same string share
        // one ACLMgr entry. The map is cleared only in destroyData, not when a database is
        // recycled.
        databaseToACLMgrMap.put(database.toString(), aclMgr);
    }

    /**
     * Retrieve the ACLMgr corresponding to a database
     * 
     * @param database the Domino Database object to retrieve a corresponding ACLMgr
     * @return the ACLMgr object for the database
     */
    public final ACLMgr getACLMgr(Database database) {
        ACLMgr acl = null;
        if (database != null) {
            acl = databaseToACLMgrMap.get(database.toString());
        }
        return acl;
    }

    /**
     * Add Domino item to the map of Domino Objects
     * 
     * @param dominoItem Domino object
     * @return old stack trace for Domino Object; should be null to correspond to debug requirements
     */
    public String addDominoItem(Base dominoItem) {
        String oldStack = null;
        // Tracking happens only while NTS_DEBUG_DOMINO_OBJECTS_STATS is on; otherwise nothing is
        // stored and null is returned.
        if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS.getBoolean()) {
            StringBuilder stackTrace = ContentStore.getStackDump();
            if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS_TRACE.getBoolean()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "addDominoItem", 808, 0,
                            "Debug NotesObject Adding '" + dominoItem + "'\n enqueue Stack\n" + stackTrace.toString());
                }
            }
            String key = ContentStore.getDominoObjectKey(dominoItem);
            // A non-null previous value means the same object key was added twice without a
            // removal; the duplicate is logged with both stacks.
            oldStack = dominoItems.put(key, stackTrace.toString());
            if (null != oldStack) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "addDominoItem", 814, 0, "Duplicate added (" + key
                            + ", " + dominoItem + ") \nOldEntry\n " + oldStack + "\nNew Entry\n" + stackTrace.toString()
                            + "\nMap dominoItems\n" + dominoItems);
                }
            }
        }
        return oldStack;
    }

    /**
     * Removes Domino object from the map of Domino Objects
     * 
     * @param notesObject Domino object
     * @return old stack trace for Domino Object; should be null to correspond to debug requirements
     */
    public String removeDominoItem(Base notesObject) {
        boolean bRemove = true;
        String dominoItem = ContentStore.getDominoObjectKey(notesObject);
        String stackTrace = null;
        // A null object or a null toString() counts as found ("null Item"), so no missing-item
        // warning is logged for it.
        if (null == notesObject || null == notesObject.toString()) { // Check both a null object and a null toString explicitly
            stackTrace = "null Item";
        } else if (!dominoItems.isEmpty()) {
            stackTrace = dominoItems.remove(dominoItem);
        }
        bRemove = null != stackTrace;
        if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS_TRACE.getBoolean()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "removeDominoItem", 837, 0, "Debug NotesObject Remove "
                        + dominoItem + ", hashCode=" + (null == notesObject ? "null" : notesObject.hashCode()) + "\n enqueue Stack\n"
                        + stackTrace + "\n current Stack\n" + ContentStore.getStackDump().toString());
            }
        }

        if (!bRemove) {
            if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS.getBoolean()) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "removeDominoItem", 844, 0,
                            "Recycle Domino Item is not found in Map counted Item=" + dominoItem + "\n dominoItems=" + dominoItems
                                    + "\n", new Exception("Recycle Domino Item(" + dominoItem + ") is not found in Map"));
                }
            }
        }
        return stackTrace;
    }

    /**
     * Holds the modification document for local-modification syncs; cleared in destroyData.
     */
    public ModDocContainer getModDocContainer() {
        return modDocContainer;
    }

    public void setModDocContainer(ModDocContainer _modDocContainer) {
        modDocContainer = _modDocContainer;
    }

    /**
     * May be null before the request sets it. Several session and open paths then fall back to the
     * server session or skip per-user work.
     */
    public DominoDBInfo getDbInfo() {
        return dbInfo;
    }

    /**
     * Gets the Saas customer ID for the dbInfo
     * 
     * @return the Saas customer ID
     */
    public String getSaaSCustomerId() {
        // Both conditions are needed: without dbInfo or a LotusLive install, null is returned.
        if (null != dbInfo) {
            // Not available / applicable if Lotus Live not installed
            if (Configuration.isInstallLotusLive()) {
                return dbInfo.getSaaSCustomerId();
            }
        }
        return null;
    }

    /**
     * Gets the Saas person ID for the dbInfo
     * 
     * @return the Saas person ID
     */
    public String getSaaSPersonId() {
        if (null != dbInfo) {
            // Not available / applicable if Lotus Live not installed
            if (Configuration.isInstallLotusLive()) {
                return dbInfo.getSaaSPersonId();
            }
        }
        return null;
    }

    /**
     * Should be set before a user session is requested, because getNotesSessionUser falls back to
     * the server session while dbInfo is null.
     */
    public void setDbInfo(DominoDBInfo _dbInfo) {
        dbInfo = _dbInfo;
    }

    /**
     * Holds the CAF session for the request; destroyData drops the reference but does not close
     * it.
     */
    public CAFSession getCAFSession() {
        return cafSession;
    }

    public void setCAFSession(CAFSession _cafSession) {
        cafSession = _cafSession;
    }

    /**
     * Gets the StringBuilder used to hold additional usage text for this request.
     * 
     * @param bCreateIfNull whether to create the StringBuilder if it refers to null
     * @return the StringBuilder for additional usage text
     */
    public StringBuilder getSbAdditionalUsageText(boolean bCreateIfNull) {
        // Creation is lazy. Callers passing false get null until something has been appended.
        if (null == sbAdditionalUsageText && bCreateIfNull) {
            sbAdditionalUsageText = new StringBuilder(64);
        }
        return sbAdditionalUsageText;
    }

    /**
     * Appends a short piece of usage data to the sbAdditionalUsageText, separated from earlier entries by ';'
     * 
     * @param text the short piece of usage data
     */
    public void appendAdditionalUsageText(String text) {
        StringBuilder buff = getSbAdditionalUsageText(true);
        // Entries are joined with ';'. For example, appending "a" and then "b" gives "a;b", with
        // no leading separator.
        if (0 < buff.length()) {
            buff.append(';');
        }
        buff.append(text);
    }

    /**
     * Gets the per-request Map of usage statistics.
     * 
     * @param bCreateIfNull whether to create the Map if it refers to null
     * @return the Map (for per request usage statistics, per name key)
     */
    public Map<String, Object> getUsageStats(boolean bCreateIfNull) {
        // The map is created lazily and dropped in destroyData, so it lasts for a single request.
        if (null == usageStats && bCreateIfNull) {
            usageStats = new HashMap<String, Object>();
        }
        return usageStats;
    }

    /**
     * Ensures the Notes Java thread corresponding to this thread is initialized. The thread is only initialized once and must be
     * initialized before using any Notes Java API.
     */
    public void ensureNotesThreadInited() {
        // The Notes thread is initialized at most once per DispatchThreadData. Outside HTTP, a
        // pooled thread that is already initialized is only marked as initialized here, so
        // destroyData later leaves it to the pool.
        if (!notesThreadInited) {
            if (Dispatch.isInHTTP() || !ThreadPool.getInstance().isCurrentThreadInited()) {
                // The Java path registers the thread with ITThreadTracker before sinitThread.
                // destroyData calls termJavaThread before stermThread, keeping the two in step.
                if (bHandleNotesLocally || null == Dispatch.getNativeAccess()) {
                    // Initialize the thread in Java
                    ITThreadTracker.getInstance().initializeJavaThread();
                    NotesThread.sinitThread();
                } else {
                    Dispatch.getNativeAccess().sinitThread();
                }
                if (!Dispatch.isInHTTP()) {
                    ThreadPool.getInstance().setCurrentThreadInited(true);
                }
            }
            notesThreadInited = true;
        }
    }

    /**
     * Returns the user Notes Session from the Domino ContextInfo.
     * 
     * @return the Notes Session, or null if the method fails
     */
    public final Session getNotesSessionFromContextInfo() {
        // The flag is only cleared in destroyData. It does not affect which session
        // getNotesSessionServer or getNotesSessionUser returns.
        bContextInfo = true;
        return ContextInfo.getUserSession();
    }

    /**
     * Returns a Notes Session based on the server. There should only be one Notes Session created per thread whether user or server, so
     * if a user session already exists, it is recycled together with all databases opened on *this* thread.
     * 
     * @return the Notes Session, or null if the method fails
     */
    public final Session getNotesSessionServer() {
        long timeStart = System.currentTimeMillis();
        if (null == notesSessionServer) {
            // Only one Notes session is kept per thread. Switching from user to server recycles
            // the user session and, with it, every database in databaseMap. Callers still holding
            // one of those Database objects will fail afterwards.
            if (null != notesSessionUser) {
                // Changing the session recycles all open databases, which callers may still hold, so report it
                if (!databaseMap.isEmpty()) {
                    String msg = "Session is being changed from a user session to a server session, but the user session still has databases open.  The databases will be closed here but if callers still try to use them, they will fail: "
                            + databaseMap;
                    if (Configuration.NTS_DEBUG_DISPATCH_SESSION_CHANGE.getBoolean()) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionServer", 993, 0, msg,
                                    new Exception("This is a session logic flaw that needs a support case opened to be fixed."));
                        }
                        if (null != exceptionCreateNotesSessionUser && XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionServer", 997, 0,
                                    "User session creation information:", exceptionCreateNotesSessionUser);
                        }
                        if (null != exceptionCreateNotesSessionServer && XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionServer", 1001, 0,
                                    "Server session creation information:", exceptionCreateNotesSessionServer);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionServer", 1006, 0, msg);
                        }
                    }
                }
                // This also empties databaseMap and resets userSessionException to 0, so a later
                // getNotesSessionUser may try a user session again.
                recycleNotesSessionUser();
            }
            notesSessionServer = getNotesSession(null);
            if (Configuration.NTS_DEBUG_DISPATCH_SESSION_CHANGE.getBoolean()) {
                exceptionCreateNotesSessionServer = new Exception("Notes Session Server created by thread "
                        + Thread.currentThread().getName() + " at " + StringUtil.getCurrentTimeString(true) + ".");
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionServer", 1019, 0, "Server Session="
                        + notesSessionServer, "EffectiveUserName=" + effectiveUserName, "Elapsed time="
                        + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
        return notesSessionServer;
    }

    /**
     * Returns a Notes Session based on the user's login CN. There should only be one Notes Session created per thread whether user or
     * server, so if a server session already exists, it is recycled together with all databases opened on *this* thread.
     * 
     * @return the Notes Session, or null if the method fails
     */
    public final Session getNotesSessionUser() {
        long timeStart = System.currentTimeMillis();
        // Inside HTTP a user session is never created here; the server session stands in for it.
        if (Dispatch.isInHTTP()) {
            return getNotesSessionServer();
        }
        // A nonzero userSessionException blocks any new attempt, and the method then returns the
        // current notesSessionUser, or the server session if there is none. The value is reset to 0 only when a
        // user session is recycled.
        if (null == notesSessionUser && 0 == userSessionException) {
            if (null == dbInfo) {
                // If there is no dbInfo at this moment, there is no way to get the user name
                // so we override the notesSessionUser to be the same as the notesSessionServer
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1043, 0,
                            "Overriding user session with server session due to null dbInfo (cannot get user name)");
                }
                return getNotesSessionServer();
            }
            if (NativeAccess.useUserSession(dbInfo.getTravelerUser())) {
                // This mirrors getNotesSessionServer: an existing server session and all cached
                // databases are recycled before the user session is created, so the two sessions
                // never coexist.
                if (null != this.notesSessionServer) {
                    // Changing the session recycles all open databases, which callers may still hold, so report it
                    if (!databaseMap.isEmpty()) {
                        String msg = "Session is being changed from a server session to a user session, but the server session still has databases open.  The databases will be closed here but if callers still try to use them, they will fail: "
                                + databaseMap;
                        if (Configuration.NTS_DEBUG_DISPATCH_SESSION_CHANGE.getBoolean()) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1060, 0, msg,
                                        new Exception(
                                                "This is a session logic flaw that needs a support case opened to be fixed."));
                            }
                            if (null != exceptionCreateNotesSessionUser && XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1064, 0,
                                        "User session creation information:", exceptionCreateNotesSessionUser);
                            }
                            if (null != exceptionCreateNotesSessionServer && XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1068, 0,
                                        "Server session creation information:", exceptionCreateNotesSessionServer);
                            }
                        } else {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1073, 0, msg);
                            }
                        }
                    }
                    recycleNotesSessionServer();
                }
                notesSessionUser = getNotesSession(dbInfo.getLoginUserCN());
                if (Configuration.NTS_DEBUG_DISPATCH_SESSION_CHANGE.getBoolean()) {
                    exceptionCreateNotesSessionUser = new Exception("Notes Session User created by thread "
                            + Thread.currentThread().getName() + " at " + StringUtil.getCurrentTimeString(true) + ".");
                }
            }
            if (null != notesSessionUser) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSessionUser", 1090, 0, "User Session="
                            + notesSessionUser, "EffectiveUserName=" + effectiveUserName, "Elapsed time="
                            + (System.currentTimeMillis() - timeStart) + "ms");
                }
                return notesSessionUser;
            }
            // Reached when useUserSession declined or the user session could not be created. The
            // server session is returned instead, so callers always get some session unless both
            // fail.
            getNotesSessionServer();
            return this.notesSessionServer;
        }
        return null != notesSessionUser ? notesSessionUser : getNotesSessionServer();
    }

    /**
     * Sets the Domino status of the last failed user session creation; while nonzero, no user session is attempted again
     * 
     * @param status the Domino status we got back the last time
     */
    public void setUserSessionException(int status) {
        userSessionException = status;
    }

    /**
     * Returns the current Notes Session, whichever is available. If neither has yet been created, a user session is preferred.
     * 
     * @return the Notes Session for the thread, or null if no session could be created
     */
    public Session getNotesSessionEither() {
        // We want to use user
        return getNotesSessionEither(true);
    }

    /**
     * Returns the current Notes Session, whichever is available. If neither has yet been created, a user session is tried first when
     * preferUser is set, otherwise a server session is created.
     * 
     * @return the Notes Session for the thread, or null if no session could be created
     */
    public Session getNotesSessionEither(boolean preferUser) {
        // An existing session is returned as it is, even when preferUser asks for the other kind.
        // This avoids a switch that would recycle all cached databases.
        if (null != notesSessionServer) {
            return notesSessionServer;
        }
        if (null != this.notesSessionUser) {
            return this.notesSessionUser;
        }
        // With preferUser false, no user session is attempted and a server session is created or
        // reused.
        if (preferUser) {
            // Attempt to make the user one if other is not found
            getNotesSessionUser();
            if (null != this.notesSessionUser) {
                return this.notesSessionUser;
            }
        }
        return getNotesSessionServer();
    }

    /**
     * Tells you whether the user session is active
     * 
     * @return user session is active
     */
    public final boolean isUserSessionActive() {
        return null != notesSessionUser;
    }

    /**
     * Gets a Domino Notes session for the given user name, either through the native access or through the Notes Java API.
     * 
     * @param userName the Notes user name for which to create the session (null for the server)
     * @return the Domino Session, or null if an error occurred opening the session
     */
    private final Session getNotesSession(String userName) {
        Session notesSession = null;
        // Track which method calls creates the session
        String whoCalled = "";
        // Caller tracing is skipped inside HTTP. Outside it, the first stack frame from another
        // class is reported when NTS_DEBUG_SESSION is on.
        if (!Dispatch.isInHTTP()) {
            if (Configuration.NTS_DEBUG_SESSION.getBoolean()) {
                Throwable throwable = new Throwable("WhoCalled");
                StackTraceElement[] callingStack = throwable.getStackTrace();
                for (StackTraceElement stackElt : callingStack) {
                    if (!this.getClass().getName().equalsIgnoreCase(stackElt.getClassName())) {
                        whoCalled = "  Caller: " + stackElt.toString();
                        break;
                    }
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSession", 1167, 0, "Creating notesSession for '"
                    + userName + "'." + whoCalled);
        }

        // Make sure the Notes Java thread has been initialized
        ensureNotesThreadInited();

        if (bHandleNotesLocally || null == Dispatch.getNativeAccess()) {
            try {
                // The session is created without a user name on this path, so the userName
                // argument only takes effect through the native access.
                if (MainTaskUtil.trustedServerSupported) {
                    notesSession = NotesFactory.createTrustedSession();
                } else {
                    notesSession = NotesFactory.createSession();
                }
                Stats.inc("DCA.Notes.Session.CreateCount.Server");

                // Automatically convert MIME data to/from Rich Text: NO (We only need to work with Rich Text)
                notesSession.setConvertMime(false);
                // Use milliseconds for Java dates in case Domino supports it
                if (supportsMilliSeconds) {
                    // supportsMilliSeconds is static. After one NoSuchMethodError, no later
                    // session on any thread calls setTrackMillisecInJavaDates again.
                    try {
                        notesSession.setTrackMillisecInJavaDates(true);
                    } catch (NoSuchMethodError noSuchMethodError) {
                        // Older versions of domino don't support this, so stop trying
                        supportsMilliSeconds = false;
                    }
                }

            } catch (NotesException notesEx) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSession", 1204, 0, MsgResource.getMessage(
                            "NTS_ADMN_511", Integer.toHexString(notesEx.id), notesEx.text), notesEx);
                }
            }
        } else {
            notesSession = Dispatch.getNativeAccess().getNotesSession(userName, whoCalled);
        }
        if (null != notesSession) {
            try {
                // effectiveUserName follows the most recently created session and is reset to null
                // whenever either session is recycled.
                effectiveUserName = notesSession.getEffectiveUserName();
            } catch (NotesException notesEx) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getNotesSession", 1217, 0, MsgResource.getMessage(
                            "NTS_ADMN_511", Integer.toHexString(notesEx.id), notesEx.text), notesEx);
                }
            }
        }
        return notesSession;
    }

    /**
     * Gets the effective user name of the current Notes Session thread associated with this thread
     * 
     * @return the effective user name of the thread, or null
     */
    public String getEffectiveUserName() {
        return effectiveUserName;
    }

    /**
     * Ensures the Domino C API thread associated with this thread is initialized. The thread is only initialized once and must be
     * initialized before the thread accesses the Domino C API.
     */
    public void ensureJNIThreadInited() {
        // jniThreadInited becomes true only when initThread returned 0. Outside HTTP, a pooled
        // thread already initialized keeps status 1196 and is never marked, so
        // ensureJNIThreadInited re-checks it each call.
        if (!jniThreadInited) {
            int status = 1196;
            if (Dispatch.isInHTTP() || !ThreadPool.getInstance().isCurrentThreadJniInited()) {
                status = Dispatch.getNativeAccess().initThread();
                // The pool flag is set even when initThread failed, so the pool will not call
                // initThread for this thread again.
                if (!Dispatch.isInHTTP()) {
                    ThreadPool.getInstance().setCurrentThreadJniInited(true);
                }
            }
            if (0 == status) {
                jniThreadInited = true;
            }
        }
    }

    /**
     * Ensures the Domino C API session associated with this thread is started
     */
    public void ensureJNISessionStarted() {
        // The JNI session needs the JNI thread, but the session is started whatever initThread
        // returned. jniSessionStarted is set without checking a result.
        ensureJNIThreadInited();
        if (!jniSessionStarted) {
            String saasCustomerId = null;
            // The SaaS customer ID comes from dbInfo without the isInstallLotusLive check that
            // getSaaSCustomerId applies, and it is null when dbInfo is not set yet.
            if (null != dbInfo) {
                saasCustomerId = dbInfo.getSaaSCustomerId();
            }
            Dispatch.getNativeAccess().startSession(saasCustomerId);
            jniSessionStarted = true;
        }
    }

    /**
     * Recycles all databases opened for a session
     */
    private void recycleAllDatabases() {
        try {
            // Each cached database is taken out of the debug tracking map before it is recycled.
            // Any key still left in dominoItems after this loop was allocated on this thread but
            // never released, and the loop below logs it.
            for (String dbKey : databaseMap.keySet()) {
                Database database = databaseMap.get(dbKey);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleAllDatabases", 1275, 0,
                            "Recycling database " + dbKey);
                }
                // Remove Domino item before recycling
                removeDominoItem(database);
                ContentStore.recycleDominoObject(database);
            }
            // While a test has injected databases through junitSetDB, the map is not cleared here,
            // so the injected entries outlive a session change or destroyData.
            if (!isDatabaseMapMocked) {
                databaseMap.clear();
            }
            // Runs only after every cached database has been removed from dominoItems. Any entry
            // still present was never released through removeDominoItem, so each one is logged
            // with the stack that allocated it.
            for (String key : dominoItems.keySet()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleAllDatabases", 1288, 0,
                            "Domino Allocated, but not released '" + key + "'\nAllocated Stack\n" + dominoItems.get(key));
                }
            }
            // Cleared after reporting so that leaks from one session are not reported again for
            // the next session on this thread.
            dominoItems.clear();
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleAllDatabases", 1296, 0,
                        "Exception:" + ex.toString(), ex);
            }
        }
    }

    /**
     * Recycles the server Notes Java session associated with this thread (if it is present).
     */
    private void recycleNotesSessionServer() {
        // effectiveUserName is cleared even when there was no server session to recycle.
        if (null != notesSessionServer) {
            try {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleNotesSessionServer", 1306, 0,
                            "Recycling notes server session for effective user name " + notesSessionServer.getEffectiveUserName()
                                    + " on server " + notesSessionServer.getServerName());
                }
                // Recycle all of the databases associated with this session also
                recycleAllDatabases();
                ContentStore.recycleDominoObject(notesSessionServer);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleNotesSessionServer", 1314, 0,
                            "recycling the notes session", e);
                }
            } finally {
                // These fields are reset in finally, so a failed recycle still leaves the object
                // with no server session.
                notesSessionServer = null;
                exceptionCreateNotesSessionServer = null;
                Stats.inc("DCA.Notes.Session.DestroyCount.Server");
            }
        }
        effectiveUserName = null;
    }

    /**
     * Recycles the user Notes Java session associated with this thread (if it is present).
     */
    private void recycleNotesSessionUser() {
        if (null != notesSessionUser) {
            try {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleNotesSessionUser", 1332, 0,
                            "Recycling notes user session for effective user name " + notesSessionUser.getEffectiveUserName()
                                    + " on server " + notesSessionUser.getServerName());
                }
                // Recycle all of the databases associated with this session also
                recycleAllDatabases();
                ContentStore.recycleDominoObject(notesSessionUser);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "recycleNotesSessionUser", 1340, 0,
                            "recycling the notes session", e);
                }
            } finally {
                // Resetting userSessionException lets the next getNotesSessionUser try a user
                // session again.
                notesSessionUser = null;
                exceptionCreateNotesSessionUser = null;
                userSessionException = 0;
                Stats.inc("DCA.Notes.Session.DestroyCount.User");
            }
        }
        effectiveUserName = null;
    }

    /**
     * Recycles the Notes Java session and the C API thread associated with this thread (if they are present) and releases member
     * containers and anything else that would prevent this object from being garbage collected
     */
    protected final void destroyData() {
        long timeStart = System.currentTimeMillis();
        long timeElapsedRecycleSessions = 0;
        long timeElapsedSTermThread = 0;
        long timeElapsedEndSession = 0;
        long timeElapsedJNITermThread = 0;
        String notesSessionUserName = null;
        // The user name is read before recycling, because the session and its name are gone
        // afterwards.
        if (null != notesSessionUser) {
            try {
                notesSessionUserName = notesSessionUser.getEffectiveUserName();
            } catch (NotesException notesEx) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "destroyData", 1369, 0, "NotesException: " + notesEx,
                            notesEx);
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "destroyData", 1372, 0,
                    "notesSessionUserName=" + notesSessionUserName, "cafSession=" + cafSession, "sbAdditionalUsageText="
                            + sbAdditionalUsageText, "usageStats=" + usageStats, "isCurrentThreadInited="
                            + ThreadPool.getInstance().isCurrentThreadInited(), "notesThreadInited=" + notesThreadInited,
                    "bHandleNotesLocally=" + bHandleNotesLocally, "jniSessionStarted=" + jniSessionStarted, "jniThreadInited="
                            + jniThreadInited, "databaseMap(" + databaseMap.size() + ")=" + databaseMap, "dominoItems("
                            + dominoItems.size() + ")=" + dominoItems.keySet());
        }

        try {
            // Unless the server is crashing, clean up the Domino resources
            if (!Dispatch.isCrashing()) {
                databaseToACLMgrMap.clear();
                // Recycle all of the databases associated with all sessions also
                long timeStartSection = System.currentTimeMillis();
                // The user session is recycled before the server session. Each call recycles all
                // cached databases, so the second call finds databaseMap already empty unless a
                // test has injected databases.
                recycleNotesSessionUser();
                recycleNotesSessionServer();
                timeElapsedRecycleSessions = System.currentTimeMillis() - timeStartSection;

                if (bContextInfo) {
                    bContextInfo = false;
                }

                // The Notes thread is terminated only if this object initialized it. Inside HTTP
                // it always is; outside HTTP only when the pool has not marked the thread as
                // initialized.
                if (notesThreadInited && (Dispatch.isInHTTP() || !ThreadPool.getInstance().isCurrentThreadInited())) {
                    timeStartSection = System.currentTimeMillis();
                    if (bHandleNotesLocally || null == Dispatch.getNativeAccess()) {
                        // Terminate the thread in Java
                        ITThreadTracker.getInstance().termJavaThread();
                        NotesThread.stermThread();
                    } else {
                        Dispatch.getNativeAccess().stermThread();
                    }
                    timeElapsedSTermThread = System.currentTimeMillis() - timeStartSection;
                    notesThreadInited = false;
                }
                bHandleNotesLocally = false;
                // Terminate the JNI session
                if (jniSessionStarted) {
                    if (null != Dispatch.getNativeAccess()) {
                        timeStartSection = System.currentTimeMillis();
                        Dispatch.getNativeAccess().endSession();
                        timeElapsedEndSession = System.currentTimeMillis() - timeStartSection;
                    }
                    jniSessionStarted = false;
                }
                // Terminate the JNI thread
                if (jniThreadInited && (Dispatch.isInHTTP() || !ThreadPool.getInstance().isCurrentThreadJniInited())) {
                    timeStartSection = System.currentTimeMillis();
                    Dispatch.getNativeAccess().termThread();
                    timeElapsedJNITermThread = System.currentTimeMillis() - timeStartSection;
                    jniThreadInited = false;
                }
                cafSession = null;
                sbAdditionalUsageText = null;
                usageStats = null;
                dbInfo = null;
                modDocContainer = null;
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "destroyData", 1449, 0, ex);
            }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "destroyData", 1453, 0,
                        "Elapsed time (Total, Recycle Sessions, stermThread, End Session, JNI termThread) in ms: ("
                                + (System.currentTimeMillis() - timeStart) + ", " + timeElapsedRecycleSessions + ", "
                                + timeElapsedSTermThread + ", " + timeElapsedEndSession + ", " + timeElapsedJNITermThread + ")",
                        "notesSessionUserName=" + notesSessionUserName, "notesThreadInited=" + notesThreadInited, "jniThreadInited="
                                + jniThreadInited);
            }
        }
    }

    /**
     * Sets the database into the databaseMap. This method is used by JUnits to mock out the databaseMap.
     * 
     * @param serverName the Domino server on which the database will be open
     * @param databaseName the filesystem path to the database (NSF) name
     * @param database the Domino Database object, since we will open it implicitly via serverName and databaseName when in normal
     *            operation
     */
    public void junitSetDB(String serverName, String databaseName, Database database) {
        String fixedServerName = Dispatch.fixServerName(serverName);

        // The key is built without the backslash replacement used by the open methods, so only
        // paths with forward slashes match their keys.
        String normalizedFullName = (fixedServerName + databaseName).toLowerCase(Locale.ENGLISH);
        databaseMap.put(normalizedFullName, database);
        // Marking the map as mocked stops recycleAllDatabases from clearing these injected
        // databases.
        isDatabaseMapMocked = true;
    }

    /**
     * Removes the specified database from the databaseMap. This method is used by JUnits to mock out the databaseMap.
     * 
     * @param serverName the Domino server on which the database will be open
     * @param databaseName the filesystem path to the database (NSF) name
     */
    public void junitRemoveDB(String serverName, String databaseName) {
        String fixedServerName = Dispatch.fixServerName(serverName);

        String normalizedFullName = (fixedServerName + databaseName).toLowerCase(Locale.ENGLISH);
        databaseMap.remove(normalizedFullName);

        // The mocked flag is dropped only when the last injected entry is removed.
        if (databaseMap.isEmpty()) {
            isDatabaseMapMocked = false;
        }
    }

    /**
     * Removes all database from the databaseMap. This method is used by JUnits to mock out the databaseMap.
     */
    public void junitRemoveAllDB() {
        databaseMap.clear();
        isDatabaseMapMocked = false;
    }
    /**
     * Returns all of the status and usage information (if any) of the thread to a string.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getStatusString(null, true);
    }

    /**
     * Returns all of the status and usage information (if any) of the thread to a string, suitable for logging.
     * 
     * @param thread the java.lang.Thread object corresponding to this DispatchThreadData
     * @return the status String
     */
    public String getStatusString(Thread thread) {
        return getStatusString(thread, false);
    }

    /**
     * Returns all of the status and usage information (if any) of the thread to a string, suitable for logging.
     * 
     * @param thread the java.lang.Thread object corresponding to this DispatchThreadData
     * @param isIncludeClass whether to include the class name in the front of the toString.
     * @return the status String
     */
    private String getStatusString(Thread thread, boolean isIncludeClass) {
        StringBuilder sb = new StringBuilder(4 * 1024);
        if (isIncludeClass) {
            sb.append("DispatchThreadData={");
        } else {
            sb.append("   ");
        }
        if (null != thread) {
            sb.append(thread.getName());
            sb.append(", ");
        }
        sb.append("timeCreated=");
        sb.append(timeCreated).append(" (").append(new Date(timeCreated));
        sb.append("), jniThreadInited=");
        sb.append(jniThreadInited);
        sb.append(", jniSessionStarted=");
        sb.append(jniSessionStarted);
        sb.append(", notesThreadInited=");
        sb.append(notesThreadInited);
        sb.append(", bHandleNotesLocally=");
        sb.append(bHandleNotesLocally);
        if (null != notesSessionUser) {
            sb.append(", notesSessionUser");
        }
        if (null != notesSessionServer) {
            sb.append(", notesSessionServer");
        }
        if (null != cafSession) {
            sb.append(", cafSession");
        }
        if (null != sbAdditionalUsageText) {
            sb.append(", sbAdditionalUsageText=");
            sb.append(sbAdditionalUsageText.toString());
        }
        if (null != usageStats) {
            sb.append(", usageStats=");
            sb.append(usageStats.toString());
        }
        if (null != dbInfo) {
            sb.append(", dbInfo=");
            sb.append(dbInfo);
        }
        sb.append(", databaseDominoStatus=");
        // The status is shown in hex, the same form used in the failure counters and log messages.
        sb.append(Integer.toHexString(databaseOpenStatus));
        if (null != modDocContainer) {
            sb.append(", modDocContainer=");
            sb.append(modDocContainer);
        }
        // Document info is shown only while a UNID is set; setDocInfo with a null UNID hides the
        // account ID and type too.
        if (null != docUNID) {
            sb.append(", docAccountId=");
            sb.append(docAccountId);
            sb.append(", docUNID=");
            sb.append(docUNID);
            sb.append(", docInfoType=");
            sb.append(docInfoType);
        }
        if (!dominoItems.isEmpty()) {
            sb.append(", dominoItems=(");
            sb.append(dominoItems.size());
            sb.append(")=");
            sb.append(dominoItems.keySet());
        }
        if (!databaseMap.isEmpty()) {
            sb.append(", dbMap(");
            sb.append(databaseMap.size());
            sb.append(")=");
            sb.append(databaseMap.keySet());
        }
        if (!databaseToACLMgrMap.isEmpty()) {
            sb.append(", databaseToACLMgrMap(");
            sb.append(databaseToACLMgrMap.size());
            sb.append(")=");
            sb.append(databaseToACLMgrMap.keySet());
        }
        if (isIncludeClass) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Set the warning level for the number of database open objects in a single thread
     * 
     * @param warningLevel desired level for warning of number of thread objects
     */
    public void setDatabaseWarningLevel(int warningLevel) {
        databaseWarningLevel = warningLevel;
    }

    /**
     * Get cache database hash key for the requested database
     * 
     * @param requestedDatabase Database requested
     * @return the key that was retrieved to locate the database by iterating through the hash
     */
    public String getDatabaseKey(Database requestedDatabase) {
        String returnKey = null;

        if (null != requestedDatabase) {
            Set<String> keys = databaseMap.keySet();
            if (null != keys) {
                // This is a linear search by equals over the cached values, and the first matching
                // key wins.
                for (String key : keys) {
                    Database database = databaseMap.get(key);
                    if (requestedDatabase.equals(database)) {
                        returnKey = key;
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "getDatabaseKey", 1669, 0,
                                    "Found database key='" + returnKey + " for database=" + database);
                        }
                        break;
                    }
                }
            }
        }
        return returnKey;
    }

    /**
     * Get the Database cached under the given key
     * 
     * @param key the database key to find in the databaseMap
     * @return the Database in the databaseMap
     */
    public Database getDatabaseByKey(String key) {
        return databaseMap.get(key);
    }

    /**
     * Sets the account ID, document unique ID and information type of the document being processed.
     * 
     * @param newDocAccountId the new document account IT ID, -1 = no document specified
     * @param newDocUNID the new document unique document ID (Domino UNID), null = no document specified
     * @param newDocInfoType the new document information type on the specified document unique ID
     */
    public void setDocInfo(long newDocAccountId, String newDocUNID, int newDocInfoType) {
        docAccountId = newDocAccountId;
        docUNID = newDocUNID;
        docInfoType = newDocInfoType;
    }

    /**
     * Clears the document information, i.e. because we are done processing the document.
     */
    public void clearDocInfo() {
        docAccountId = -1;
        docUNID = null;
        docInfoType = 0;
    }

    /**
     * Gets the document account ID of interest
     * 
     * @return the docAccountId
     */
    public long getDocAccountId() {
        return docAccountId;
    }

    /**
     * Gets the document UNID of interest
     * 
     * @return the docUNID
     */
    public String getDocUNID() {
        return docUNID;
    }

    /**
     * Gets the Domino status of the last database open
     * 
     * @return the databaseOpenStatus
     */
    public int getDatabaseOpenStatus() {
        return databaseOpenStatus;
    }

    /**
     * Gets the document information type of interest
     * 
     * @return the docInfoType
     */
    public int getDocInfoType() {
        return docInfoType;
    }

    /**
     * Checks whether the debug setting NTS_DEBUG_DB_OPEN_FAILURE forces opening of the database to fail
     * 
     * @param databaseName The original database file name
     * @return whether the database be processed
     */
    public boolean needToProcessDatabase(String databaseName) {
        boolean bNeedToOpen = true;

        String failDBOpen = Configuration.NTS_DEBUG_DB_OPEN_FAILURE.getString();

        // The setting has the form "namePart,hexStatus". For example, "mail,7E7" makes any
        // database whose lower-cased name contains "mail" fail with status 0x7E7, and a status of
        // 0 lets the open go ahead. Other forms are ignored, and a parse error is logged with the
        // database processed normally.
        if (null != failDBOpen && !failDBOpen.isEmpty()) {
            try {
                String[] data = failDBOpen.split(",");
                // Exactly two comma-separated parts are required; any other count leaves the
                // database processed normally.
                if (data.length == 2) {
                    if (databaseName.toLowerCase(Locale.ENGLISH).contains(data[0].toLowerCase(Locale.ENGLISH))) {
                        // The status is given in hex without a leading "0x"
                        databaseOpenStatus = Integer.parseInt(data[1], 16);
                        bNeedToOpen = (0 == databaseOpenStatus);
                        if (!bNeedToOpen && XLog.isLoggable(XLog.FINER)) {
                            XLog.zIMPLfiner("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "needToProcessDatabase", 1756, 0,
                                    "Stating database " + databaseName + " is going to fail open with a status of "
                                            + Integer.toHexString(databaseOpenStatus));
                        }
                    }
                }
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.dispatch", "DispatchThreadData", "needToProcessDatabase", 1763, 0, ex);
                }
            }
        }
        return bNeedToOpen;
    }
}
