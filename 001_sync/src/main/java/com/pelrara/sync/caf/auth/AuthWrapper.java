/*
 * Authenticates a device login and closes the resulting session on logout, producing usage records
 * and sync statistics along the way. validateLogin looks up the user through a configurable
 * UserAccessor, loads preferences through a configurable PreferenceAccessor, creates a CAFSession
 * through CAFSessionManager and fills it with request details. Every failure is turned into an
 * AuthenticationInfo that carries a localized error and maps to an HTTP-style status code.
 * notifyLogout picks the thread that logout should run on, and logout records statistics and a
 * usage record, stores change history, removes the session and may abort the thread's request.
 * Static flags set by startup, stopNewLogins and shutdown gate both entry points for all
 * instances.
 */
package com.pelrara.sync.caf.auth;

import com.pelrara.sync.TSS.ExtRoutine.AuthenticationInfo;
import com.pelrara.sync.TSS.ExtRoutine.SessionCloseInfo;
import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.caf.CAFBackEndsException;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.BackEndManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.servlet.TravelerServletUtil;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Each instance owns its own pair of accessors, while the running and new-login flags are static
 * and shared by every instance.
 */
public class AuthWrapper {
    // Thread data key set to "true" while the current thread is running a logout.
    public static final Object THREAD_DATA_LOGOUT = "AUTHWRAPPER_LOGOUT";

    /**
     * Created by reflection in loadChild from a configured class name, used by validateLogin to
     * find the user's database, and shut down and cleared in shutdownAccessors.
     */
    private UserAccessor _ua = null;
    /**
     * Created by reflection in loadChild and used by loadPreferences to read the user and device
     * preferences.
     */
    private PreferenceAccessor _pa = null;
    /**
     * Set by startup and cleared only by stopNewLogins; while false, validateLogin returns null
     * before any other check.
     */
    private static boolean _allowNewLogins = false;
    /**
     * Set by startup and cleared by shutdown. When false, validateLogin and notifyLogout both
     * throw CAFException. shutdown leaves the new-login flag untouched.
     */
    private static boolean _running = false;
    /**
     * Never assigned in this class, so getCurrentProperties returns whatever this static field
     * holds.
     */
    private static Properties _properties = null;

    /**
     * Creates a new authentication exit.
     * 
     * @throws CAFException
     *             on failure
     */
    public AuthWrapper() throws CAFException {
        // Both accessors must exist before validateLogin runs. A failure here makes the
        // constructor throw, so no half-built instance is handed out.
        loadChild();
    }

    /**
     * Validates a sync login.
     * 
     * @param info
     *            the validation information
     * @return the authentication information.
     * @throws CAFException
     *             If the authenticator isn't running.
     */
    public AuthenticationInfo validateLogin(ValidateLoginInfo info) throws CAFException {

        // This check comes before the running check, so after stopNewLogins callers get null
        // rather than an exception and must handle a null result.
        if (!_allowNewLogins) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 119, // $
                                                                                                 // NON-NLS$
                        0, "Authentication Exit is not allowing new logins"); //$NON-NLS-1$
            }
            // A null return carries no status code, and no usage record or stats are written for
            // it.
            return null;
        }

        // Reached only while new logins are allowed. After shutdown alone, the login flag is still
        // true, so every call ends here with a thrown exception.
        if (!_running) {
            CAFException e = new CAFException("Authentication Exit isn't running."); //$NON-NLS-1$

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 127, // $
                                                                                                // NON-NLS$
                        0, e);
            }
            throw e;
        }

        // Captured before any lookup so the usage record and the session's starting sync time
        // cover the whole validation.
        Timestamp syncStart = new Timestamp(System.currentTimeMillis());
        CAFSession session = null;
        // Stays 401 only if nothing below changes it. Success sets 200, and each catch replaces it
        // with the exception's own code or 500.
        int statusCode = 401; // assume fail

        // Filled by the user accessor during lookup and later merged into the user preference map
        // by loadPreferences.
        Map<String, Object> authUserInfo = new HashMap<String, Object>();
        CAFSessionToken token = null;
        String userAgent = "unknown"; //$NON-NLS-1$
        // Defaults to the host address from Configuration and is replaced only when the extern
        // token carries a second field.
        String deviceIP = Configuration.NTS_HOST_IP_ADDR.getString();
        String syncOriginator = "ps"; //$NON-NLS-1$
        String syncUsageParams = ""; //$NON-NLS-1$
        
        // The extern token is split on ':' into up to four positional fields: user agent, device
        // address, sync originator and usage parameters. For example, "agentA:hostB:origC:p1"
        // fills all four, while "agentA" changes only the user agent and leaves the other
        // defaults. Fields after the fourth are ignored.
        if (info.externToken != null) {
            StringTokenizer st = new StringTokenizer(info.externToken, ":"); //$NON-NLS-1$
            if (st.hasMoreTokens()) {
                userAgent = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                deviceIP = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                syncOriginator = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                syncUsageParams = st.nextToken();
            }
        }
        
        // The message is only assembled at FINE, and it is only written at FINEST, so at plain
        // FINE it is built but not logged.
        if (XLog.isLoggable(XLog.FINE)) {
            StringBuilder message = new StringBuilder();
            message.append("Attempting to validate userId="); //$NON-NLS-1$
            message.append(info.userId);
            message.append(" on device="); //$NON-NLS-1$
            message.append(info.device);
            message.append(", protocolType="); //$NON-NLS-1$
            message.append(info.syncProtocolType);
            message.append(", protocolVersion="); //$NON-NLS-1$ 
            message.append(info.syncProtocolVersion);
            message.append(", userAgent(");
            message.append(userAgent);
            message.append(')');
            appendSessionCount(message);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 184, // $
                                                                                                 // NON-NLS$
                        0, message.toString());
            }
        }

        // Used to localize any device error. It is replaced by the request locale only after
        // validateAuthenticationType passes, so an auth-type failure is reported in the default
        // locale.
        Locale userLocale = SyncLocale.getDefault();
        DominoDBInfo dbInfo = null;
        AuthenticationInfo authInfo;
        try {
            // Runs first, so a configuration mismatch rejects the login with 401 before any user
            // lookup or database access.
            validateAuthenticationType(info);
                   
            if (null != info.userLocale) {
                userLocale = info.userLocale;
            }
            
            // check if the user exists and their backend is configured.
            dbInfo = _ua.lookupUser(info.userId, authUserInfo);

            // A null database info from the user accessor means the user or their back end is not
            // configured. This becomes ESM_AUTH_005 with status 500 and inserts userId and device.
            if (null == dbInfo) {
                Object[] msgInfo = {info.userId, info.device};
                throw new NTSAuthException("ESM_AUTH_005", msgInfo, 500); //$NON-NLS
            }

            // get the preferences for this user and device.
            info.dbInfo = dbInfo;

            // during validateLogin we should set the dbinfo into our thread
            Dispatch.getDispatchThreadData().setDbInfo(dbInfo);

            // Initialized before preferences are loaded because info is passed to the preference
            // accessor and its map is logged there. The same map is later returned to the caller
            // as deviceAppsSyncing.
            info.appsToSync = new HashMap<>();
            NTSPreferences allprefs = loadPreferences(info, authUserInfo, userAgent);

            // Checked after preferences load but before any session is created, so a user whose
            // account move is in progress or pending gets 503 (ESM_WEB_002) with no session left
            // behind.
            UserCacheManager.AccountIdCached acctId = UserCacheManager.getInstance().getAccountIdCached(info.userId);
            if (acctId.isMoveInProgress() || acctId.isTravelerMoveSucceededPending()) {
                Object[] msgInfo = {info.userId, info.device, dbInfo.getDisplayServerName(), dbInfo.getPath()};
                throw new NTSAuthException("ESM_WEB_002", msgInfo, 503); //$NON-NLS
            }

            // The credential combines the device-supplied id and password with the database's
            // user. The remaining arguments are passed through as given.
            Credential cred = new Credential(info.userId, info.password, dbInfo.getTravelerUser(),
                    null, 12);

            // The device must be set on the credential before validateBackendAccess, which hands
            // the credential to CAFSessionManager.createSession.
            cred.setDevice(info.device);
            // validate their backend access and create a session.
            token = validateBackendAccess(cred, info, dbInfo, allprefs);

            // A null token without an exception is reported as ESM_AUTH_007 with status 500. The
            // catch below logs that key at SEVERE whatever its status.
            if (null == token) {
                Object[] msgInfo = {info.userId, info.device, dbInfo.getDisplayServerName(), dbInfo.getPath()};
                throw new NTSAuthException("ESM_AUTH_007", msgInfo, 500); //$NON-NLS
            }

            // create the authentication response.
            authInfo = new AuthenticationInfo(info.userId, token.getSessionId());
            // The external account info bundles the user preferences, this device's preferences
            // and all device filters from the same preference object loaded above.
            authInfo.externalAccountInfo = new NTSExternalAccounts.NTSExternalAccountInfo(allprefs.getUserPreference(),
                    allprefs.getDevicePreference(info.device), allprefs.getAllDeviceFilters());

            // pass in the updated device apps syncing map to TSS
            authInfo.deviceAppsSyncing = info.appsToSync;

            // Set before the session lookup. If the lookup fails, the NTSAuthException catch
            // overwrites it with 500, so the failure path still runs.
            statusCode = 200;

            // The token returned by createSession is resolved back to its session here. A null
            // result means the session vanished between creation and lookup.
            session = CAFSessionManager.getInstance().getSession(token);
            if (null == session) {
                Object[] msgInfo = {token.getSessionId(), info.userId, info.device};
                throw new NTSAuthException("ESM_AUTH_016", msgInfo, 500); //$NON-NLS
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 258, // $
                                                                                                 // NON-NLS$
                        0,

                        "Device Applications syncing for this session: " + authInfo.deviceAppsSyncing //$NON-NLS-1$
                                + ".  CAFSession=" + session);
            }

            // set things for the session
            session.setProtocolType(info.syncProtocolType);
            // Every field set below is read again in logout: starting sync time, user agent,
            // device IP, origin action and usage params all feed the usage record.
            session.setProtocolVersion(info.syncProtocolVersion);
            if (null != info.userLocale) {
                session.setLocale(info.userLocale);
            }
            session.setExternalServerURL(info.externalServerURL);
            session.setStartingSyncTime(syncStart);
            session.setUserAgent(userAgent);
            session.setTssDeviceType(info.deviceType); // at this point, it better be a TSS device
            														// type.
            session.setDeviceIP(deviceIP);
            session.setSyncOriginAction(syncOriginator);
            session.setSyncUsageParams(syncUsageParams);
            // First-run counts are copied only when a listener record exists for this user and
            // device. logout later decrements the first-sync count when this value is above zero.
            Listener l = ListenerStore.getInstance().getRecord(info.userId, info.device);
            if (l != null) {
                session.setFirstRuns(l.getFirstRuns());
            }

            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 281, // $
                                                                                               // NON-NLS$
                        0, "ESM_AUTH_004", authInfo.sessionId, info.device); //$NON-NLS-1$
            }
        } catch (NTSAuthException authEx) {
            // The failure result has no session id. Its loginError is localized for the device,
            // while the log text below uses the console locale.
            authInfo = new AuthenticationInfo(info.userId, null);

            // return the message to the device; credential failures are logged as errors,
            // all other failures as info.
            authInfo.loginError = MsgResource.getDeviceMessage(authEx.getMessage(), userLocale,
                    authEx.getInserts());
            // The status comes from the exception, for example 401 for bad back-end credentials,
            // 412 for a failed back-end lookup or 503 for a move in progress.
            statusCode = authEx.getStatusCode();

        	// Only ESM_AUTH_007 is logged at SEVERE. Every other NTSAuthException is logged at
        	// INFO with the same console-locale text and the exception.
        	if ("ESM_AUTH_007".equals(authEx.getMessage())) {
        		if (XLog.isLoggable(XLog.SEVERE)) {
        			// for a credential failure, log which server the user's credential failed to validate on
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 292, // $
                                                                                                // NON-NLS$
                        0, MsgResource.getDeviceMessage(authEx.getMessage(), CommandList.getConsoleLocale(),
                                authEx.getInserts()), authEx);
            }
        } else {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 297, // $
                                                                                                    // NON-NLS$
                                0, MsgResource.getDeviceMessage(authEx.getMessage(), CommandList.getConsoleLocale(),
                        authEx.getInserts()), authEx);
            }
        }
        } catch (Exception ex) {
            // Any unexpected exception, including runtime ones, becomes ESM_AUTH_002 with status
            // 500. The log message uses ex.toString().
            String msg = MsgResource.getMessage("ESM_AUTH_002", info.userId, ex.toString()); //$NON-NLS-1$
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 305, // $ 
                       // NON-NLS$
                        0, msg, ex);
            }

            authInfo = new AuthenticationInfo(info.userId, null);
        	// The device message prefers the exception's own message and falls back to toString
        	// when getMessage returns null.
        	Object[] msgInfo = {info.userId, ex.getMessage() != null ? ex.getMessage() : ex.toString()};
        	authInfo.loginError = MsgResource.getDeviceMessage("ESM_AUTH_002", userLocale, msgInfo); //$NON-NLS-1$
            statusCode = 500;
        }

        // Every non-200 outcome comes here, whether an auth failure or an unexpected error. A
        // successful login writes nothing here because logout records its usage later.
        if (200 != statusCode) {
            // Both the usage record and updateSyncStats are inside this check, so failed logins
            // reach the sync statistics only while usage logging is on. The record has zero
            // duration and an empty stats map.
            if (XLogManager.getInstance().isLoggingUsage()) {
                XLogUsageRecord xlr = new XLogUsageRecord(new HashMap<>(), info.userId, userAgent, "/login", deviceIP, //$NON-NLS-1$
                        Configuration.NTS_HOST_IP_ADDR.getString(), syncStart, 0L, Integer.toString(statusCode), info.device,
                        syncOriginator);
                XLog.usage(xlr);
                updateSyncStats(info.userId, info.deviceType, info.device, Integer.toString(statusCode), 0L);
            }

            // A failed login on a DS thread unbinds that thread, since no session will follow. Any
            // unbind failure is logged and does not change the returned result.
            if (ThreadPool.THREAD_TYPE_DS == ThreadPool.getInstance().getCurrentType()) {
                try {
                    ThreadPool.getInstance().unbindCurrentThread();
                } catch (Exception ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "validateLogin", 332, // $ 
                               // NON-NLS$
                                0, ex);
                    }
                }
            }
        }

        return authInfo;
    }

    /**
     * Use the preference accessor to hit the NTS database and retrieve the user's preferences.
     * 
     * @param info
     *            The ValidateLoginInfo object, which contains the user and device to hit.
     * @param authUserInfo
     *            Authentication usage info
     * @param userAgent
     *            the user agent
     * @return the NTSPreferences object that was returned.
     * @throws NTSAuthException
     *             in case of failure.
     */
    private NTSPreferences loadPreferences(ValidateLoginInfo info, Map<String, Object> authUserInfo, String userAgent) throws NTSAuthException {
        // load the preferences from the NTS database
        NTSPreferences ntsPref = null;
        // The second argument is passed as true. Any CAException or CAFException is turned into an
        // NTSAuthException so validateLogin's auth catch can report it.
        try {
            ntsPref = _pa.getNTSPreferences(info, true);
        } catch (CAException cae) {
            // Back-end error code 39 maps to 503 and every other back-end error to 500.
            int statusCode = 500;
            if (39 == cae.getCaErrorCode()) {  
                statusCode = 503;
            }

            // The inserts use the database open status from the current dispatch thread data,
            // shown in hex; a status of 259 becomes "103". They also use the native API's text for
            // that status.
            int status = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
            String statusMsg = Dispatch.getNativeAccess().getAPIErrorString(status);
        	// The install-type check in Configuration selects between two message keys with
        	// different inserts: database, server, status and server name, or user id, status and
        	// status text.
        	if (!Configuration.isInstallLotusLive()) {
        	    Object[] msgInfo = {cae.getDatabase(), cae.getServer(), Integer.toHexString(status), statusMsg, DominoConfig.getServerName() };
                throw new NTSAuthException("ESM_WEB_005", msgInfo, statusCode); //$NON-NLS
        	} else {
                Object[] msgInfo = {info.userId, Integer.toHexString(status), statusMsg};
                throw new NTSAuthException("ESM_WEB_005_SC", msgInfo, statusCode); //$NON-NLS
        	}
        } catch (CAFException cafe) {
            // Any other CAF failure while loading preferences becomes ESM_AUTH_017 with status
            // 500, inserting user and device.
            Object[] msgInfo = {info.userId, info.device};
            throw new NTSAuthException("ESM_AUTH_017", msgInfo, 500); //$NON-NLS
        }

        // When the accessor returns null, no merging or overrides happen and null is returned to
        // the caller as is.
        if (ntsPref != null) {
            Map<String, Object> userPrefs = ntsPref.getUserPreference();
            Map<String, Object> devicePrefs = ntsPref.getDevicePreference(info.device);

            // putAll copies every entry from the lookup's auth info into the user preferences,
            // replacing any preference that has the same key.
            if (authUserInfo != null && userPrefs != null) {
                userPrefs.putAll(authUserInfo);
            }
            // Three user-agent prefixes each get the same two fixed conflict-resolution entries,
            // for contacts and for tasks. These overwrite any device preference with those keys,
            // and any other agent leaves the device preferences unchanged.
            if(null != devicePrefs && null != userAgent) {
                // these clients get fixed conflict resolution for contacts and tasks
                if (userAgent.startsWith("Nokia")) { //$NON-NLS-1$
                    devicePrefs.put("!sync_conflict_resolution_1", "PIM=CONTACT|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                    devicePrefs.put("!sync_conflict_resolution_2", "PIM=TASK|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (userAgent.startsWith("EPOC SyncML Client")) { //$NON-NLS-1$
                    devicePrefs.put("!sync_conflict_resolution_1", "PIM=CONTACT|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                    devicePrefs.put("!sync_conflict_resolution_2", "PIM=TASK|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (userAgent.startsWith("Sony")) { //$NON-NLS-1$
                    devicePrefs.put("!sync_conflict_resolution_1", "PIM=CONTACT|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                    devicePrefs.put("!sync_conflict_resolution_2", "PIM=TASK|state=true"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "loadPreferences", 415, // $
                                                                                                 // NON-NLS$
                                0,
                                "Updated device preferences=" + ntsPref); //$NON-NLS-1$
            }
            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "loadPreferences", 416, // $
                                                                                                 // NON-NLS$
                        0,
                        "Apps syncing=" + info.appsToSync); //$NON-NLS-1$
            }
        }
        // The returned object is the same one whose user and device maps were changed above.
        return ntsPref;
    }

    /**
     * Creates a new CAFSession for the given credentials and validates the back end access.
     * 
     * @param cred
     *            The user's name and credentials.
     * @param info
     *            the the object from the TSS to validate against.
     * @param dbInfo
     *            the database information
     * @param ntsPref
     *            the NTS preferences.
     * @return the token bag, which is used to retrieve the CAFSession down the line. See
     *         CAFSession class.
     * @throws NTSAuthException
     *             in case of failure.
     */
    private CAFSessionToken validateBackendAccess(Credential cred, ValidateLoginInfo info, DominoDBInfo dbInfo, NTSPreferences ntsPref) throws NTSAuthException {
        // The maximum attachment size comes from Configuration and the device id from the login
        // info. Exceptions other than CAFBackEndsException pass through to validateLogin's generic
        // catch as 500.
        try {
           return CAFSessionManager.getInstance().createSession(cred, ntsPref,
                    Configuration.NTS_AUTHWRAPPER_MAXATTACHMENTSIZE.getInt(), info.device);
        } catch (CAFBackEndsException cafe) {
            Object[] msgInfo = {info.userId, info.device, dbInfo.getDisplayServerName(), dbInfo.getPath()};
            // Failures are classified by exact message text, so any change to these strings in the
            // session manager sends them to the generic ESM_AUTH_008 branch with status 500.
            if ("Lookup on configured back end failed!".equals(cafe.getMessage())) {
                throw new NTSAuthException("ESM_AUTH_009", msgInfo, 412); //$NON-NLS-1
            } else if ("Incorrect Back End Credentials".equals(cafe.getMessage())) {
                throw new NTSAuthException("ESM_AUTH_007", msgInfo, 401); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3
            } else {
                throw new NTSAuthException("ESM_AUTH_008", msgInfo, 500); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3
        }
        }
    }

    /**
     * Validates the authentication type.
     * 
     * @param loginInfo
     *            the login information
     * @throws NTSAuthException
     *             for a mismatch
     */
    private void validateAuthenticationType(ValidateLoginInfo loginInfo) throws NTSAuthException { 
        // The decision rests only on the configured default auth type. The login info supplies
        // nothing but the message inserts, so any other configured value rejects every login with
        // ESM_AUTH_023 and status 401.
        if (!"syncml:auth-httpServer".equals( //$NON-NLS-1$
                Configuration.NTS_SYNCML_DEFAULT_AUTH_TYPE.getString())) {
            Object[] msgInfo = {loginInfo.userId, loginInfo.device};
            throw new NTSAuthException("ESM_AUTH_023", msgInfo, 401); //$NON-NLS-1$
        }
        
    }
    
    /**
     * Sets the max object size which the device can accept for the given session.
     */
    public void setDeviceMaxObjectSize(String sessionId, long maxObj) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.caf.auth", "AuthWrapper", "setDeviceMaxObjectSize", 495, // $ 
                   // NON-NLS$
                    0, "sessionId: " + sessionId + "MaxObjSize: " + maxObj);
        }

        try {

            // The raw session id is wrapped in a token because CAFSessionManager looks sessions up
            // by token.
            CAFSessionToken token = new CAFSessionToken(sessionId);
            CAFSession session = CAFSessionManager.getInstance().getSession(token);
            // An unknown session id is logged at FINE and otherwise ignored, so callers get no
            // signal that the size was not stored.
            if (session == null) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.caf.auth", "AuthWrapper", "setDeviceMaxObjectSize", 503, // $ 
                           // NON-NLS$
                            0, "No token bag"); //$NON-NLS-1$
                }
            } else {
                session.setDeviceMaxObjectSize(maxObj);
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, so this method never throws.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "setDeviceMaxObjectSize", 513, // $ 
                       // NON-NLS$
                        0, e);
            }
        }
    }

    /**
     * The callback method that notifies the CAFSession that the session is over.
     * 
     * @param session
     *            the CAF session to close
     */
    public void notifyLogout(SessionCloseInfo session) throws CAFException {
        // Unlike validateLogin, logout ignores the new-login flag, so sessions can still close
        // after stopNewLogins but not after shutdown.
        if (!_running) {
            CAFException e = new CAFException("Authentication Exit isn't running."); //$NON-NLS-1$

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 535, // $ 
                       // NON-NLS$
                        0, e);
            }

            throw e;
        }

        // A null close info is rejected with an exception, while a close info without properties
        // only returns with a warning.
        if (session == null) {
            CAFException e = new CAFException("SessionCloseInfo is NULL!"); //$NON-NLS-1$

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 542, // $ 
                       // NON-NLS$
                        0, e);
            }

            throw e;
        }

        // The session properties double as usage info. Without them the method returns and logout
        // is never called, so the CAF session is not removed on this path.
        final Map<String, Object> usageInfo = session.getSessionProperties();
        if (usageInfo == null) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 555, // $ 
                       // NON-NLS$
                        0,
                        "No usage info available for the logout on session " + session.getSession()
                                + ". Session may not be closed properly.");
            }

            return;
        }

        // PrimeSync logouts run on the current thread; for an abnormal close, log the user's PS threads
        if ("primesync".equals(usageInfo.get("DEVICE_ID"))) { //$NON-NLS
            // For the PS device, each PS thread stack for the login name is logged as a warning
            // unless the expire type is 2. The logout then runs on the current thread either way.
            if (2 != session.getSessionExpireType()) {
                int[] threadTypesPS = { ThreadPool.THREAD_TYPE_PS };
                Map<String, String> mapName2Stack = ThreadPool.getInstance().getThreadStacks(threadTypesPS, session.getLoginName());
                if (!mapName2Stack.isEmpty()) {
                    for (Iterator<Map.Entry<String, String>> iter = mapName2Stack.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry<String, String> token = iter.next();
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 575, // $ 
                                   // NON-NLS$
                                    0, "Session ID " + session.getSession() + " may be associated with existing PS thread with name " //$NON-NLS-1$ //$NON-NLS-2$
                                            + token.getKey() + " and stack:\n" + token.getValue()); //$NON-NLS-1$
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 582, // $ 
                               // NON-NLS$
                                0,
                                "Session ID " + session.getSession() + " could not be associated with any existing PS threads."); //$NON-NLS-1 
                    }
                }
            }
            // The PS device never uses a thread binding, so it returns here before the binding
            // lookup.
            logout(session, usageInfo);
            return;
        }

        // The binding links the session to a DS thread. Its token is used both to test the current
        // thread and to schedule the logout on that thread.
        String binding = BackEndManager.getInstance().getThreadBinding(session.getSession());
        // Without a binding, the threads that may still hold the session are logged and logout
        // runs on the current thread.
        if (null == binding) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 596, // $ 
                       // NON-NLS$
                        0, "No thread binding exists for session ID "
                                + session.getSession()
                                + ".  The session will be closed on the current thread which may not close databases properly."); //$NON-NLS-1$
            }
            logPSandDSThreads(session);
            logout(session, usageInfo);
            return;
        }

        // if running on the bound thread then log out directly
        if (ThreadPool.getInstance().isCurrentThread(ThreadPool.THREAD_TYPE_DS, binding)) {
            // Already on the bound DS thread, so logout runs inline with no hand-off.
            logout(session, usageInfo);
        } else {
            final SessionCloseInfo finalSession = session;
            final Map<String, Object> finalUsageInfo = usageInfo;
            // Wraps the logout so it can run on the bound DS thread. The effectively-final copies
            // above let the anonymous class capture the session and usage info.
            Runnable runnable = new Runnable() {
                public void run() {
                    logout(finalSession, finalUsageInfo);
                }
            };
            // The stack is taken before the runnable is queued, so the FINE log shows what the
            // bound thread was doing before the logout was added.
            String existingDSStack = ThreadPool.getInstance().getThreadStackByToken(ThreadPool.THREAD_TYPE_DS, binding);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 625, // $ 
                       // NON-NLS$
                        0,
                        "Running logout thread lookup with binding/token " + binding + " for session " + session.getSession()); //$NON-NLS-1$
            }
            // Hands the logout to the DS thread that matches the binding. When a thread name comes
            // back, the logout runs on that thread rather than in this call.
            String threadName = ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, session.getLoginName(), session.getDeviceName(), "notifyLogout for session " //$NON-NLS-1$
                    + session.getSession(), binding, true, runnable, null, null);

            // A null name means no thread matched the binding, so the logout falls back to the
            // current thread after the possibly related threads are logged.
            if (null == threadName) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 636, // $ 
                           // NON-NLS$
                            0,
                            "Thread for userID " + session.getLoginName() + " and deviceID " + session.getDeviceName() + " could not be found for session ID " + session.getSession() + " with binding/token " + binding + ".  The session will be closed on the current thread which may not close the databases properly."); //$NON-NLS-1$
                }
                logPSandDSThreads(session);
                // Calls run directly, so the logout completes on the current thread before
                // notifyLogout returns.
                runnable.run();

            } else if (2 != session.getSessionExpireType()) {
                 if (XLog.isLoggable(XLog.FINE)) {
                     XLog.zIMPLfine("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 652, // $ 
                          // NON-NLS$
                            0,
                            "Running logout for userID " + session.getLoginName() + " and deviceID " + session.getDeviceName() + " on thread " + threadName + " for session ID " + session.getSession() + ".  The thread stack before adding the logout runnable:\n" + existingDSStack); //$NON-NLS-1$
                                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "AuthWrapper", "notifyLogout", 646, // $ 
                           // NON-NLS$
                        0,
                        "Running logout for userID " + session.getLoginName() + " and deviceID " + session.getDeviceName() + " on thread " + threadName + " for session ID " + session.getSession() + "."); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Utility function to log if DS and PS threads are hung
     */
    private void logPSandDSThreads(SessionCloseInfo session) {

        // check and log if there are any current DS threads hanging around
        Set<String> tokensDS = ThreadPool.getInstance().getThreadTokens(ThreadPool.THREAD_TYPE_DS, session.getLoginName() + session.getDeviceName());
        // DS threads are looked up by the login name joined directly to the device name. Each
        // matching token is logged with its name and stack, read by passing thread type 0.
        if (!tokensDS.isEmpty()) {
            for (Iterator<String> tokenIter = tokensDS.iterator(); tokenIter.hasNext();) {
                String token = tokenIter.next();
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "logPSandDSThreads", 677, // $ 
                           // NON-NLS$
                            0, "Session ID " + session.getSession() + " may be associated with existing DS thread with binding/token " //$NON-NLS-1$ //$NON-NLS-2$
                                    + token + ", name " + ThreadPool.getInstance().getThreadName(0, token) //$NON-NLS-1$
                                    + " and stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, token)); //$NON-NLS-1$
                }
            }
        }

        // check and log if there are any current PS threads hanging around
        int[] threadTypesPS = { ThreadPool.THREAD_TYPE_PS };
        // PS threads are looked up by login name alone, so every PS thread of that user is listed
        // whatever the device.
        Map<String, String> mapName2StackPS = ThreadPool.getInstance().getThreadStacks(threadTypesPS, session.getLoginName());
        if (!mapName2StackPS.isEmpty()) {
            for (Iterator<Map.Entry<String, String>> iter = mapName2StackPS.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, String> token = iter.next();
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "logPSandDSThreads", 693, // $ 
                           // NON-NLS$
                            0,
                            "Session ID " + session.getSession() + " may be associated with existing PS thread with name " //$NON-NLS-1$ //$NON-NLS-2$
                                    + token.getKey() + " and stack:\n" + token.getValue()); //$NON-NLS-1$
                }
            }
        }

        // if not PS or DS threads found warn we could not find it
        if (tokensDS.isEmpty() && mapName2StackPS.isEmpty()) {
            // Logged only when neither lookup found anything, so there is one warning for no match
            // instead of one per thread.
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.caf.auth", "AuthWrapper", "logPSandDSThreads", 700, // $ 
                       // NON-NLS$
                        0, "Session ID " + session.getSession() + " could not be associated with any existing DS or PS threads."); //$NON-NLS-1$ //$NON-NLS-2
            }
        }
    }

    /**
     * Close the CAF session.
     * 
     * @param session
     *            the session to close.
     * @param usageInfo
     *            logging usage info
     */
    public void logout(SessionCloseInfo session, Map<String, Object> usageInfo) {
        // Set only by the default branch so that the log message can include the raw expire type.
        boolean useReasonCode = false;
        String statusCode = "200";
        // Set before any other step so code running on this thread during the logout can see the
        // flag. It is not reset in this method.
        ThreadPool.getInstance().setCurrentThreadData(THREAD_DATA_LOGOUT, "true"); //$NON-NLS

        String logoutMessage;
        // Maps the expire type to a message key and status: 2 gives ESM_AUTH_011 and "200", 64
        // gives ESM_AUTH_019 and "409", 4 gives ESM_AUTH_012 and "408", 16 and 32 give "500", and
        // any other value gives ESM_AUTH_015 and "500".
        switch (session.getSessionExpireType()) {
        case 2:
            logoutMessage = "ESM_AUTH_011";
            statusCode = "200";
            break;
        case 64:
            logoutMessage = "ESM_AUTH_019";
            statusCode = "409";
            break;
        case 4:
            logoutMessage = "ESM_AUTH_012";
            statusCode = "408";
            break;
        case 16:
            logoutMessage = "ESM_AUTH_013";
            statusCode = "500";
            break;
        case 32:
            logoutMessage = "ESM_AUTH_014";
            statusCode = "500";
            break;
        default:
            logoutMessage = "ESM_AUTH_015";
            useReasonCode = true;
            statusCode = "500";
            break;
        }

        // A sync canceled for requeue overrides the status with "503" whatever the expire type, so
        // even expire type 2 is then treated as a failure below.
        if (session.getSyncCanceledForRequeue()) {
            statusCode = "503";
        }

        String logoutMsgString = null;
        // The message text is built only at INFO or finer, so at coarser levels logoutMsgString
        // stays null in the FINER status line below.
        if (XLog.isLoggable(XLog.INFO)) {
            if (useReasonCode) {
                logoutMsgString = MsgResource.getMessage(logoutMessage, session.getSession(),
                        Integer.valueOf(session.getSessionExpireType()).toString());
            } else {
                logoutMsgString = MsgResource.getMessage(logoutMessage, session.getSession());
            }

            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 778, // $ 
                       // NON-NLS$
                        0, logoutMsgString);
            }
        }

         // A new token is built from the session id to find the live CAF session; the same token
         // is used to remove it later.
         CAFSessionToken token = new CAFSessionToken(session.getSession());

         // May be null if the session was already removed, in which case all usage and stats work
         // is skipped but removal and the request abort still run.
         CAFSession cafSession = CAFSessionManager.getInstance().getSession(token);

         try {
             // Both the usage info and the live session are required because stats come from the
             // close info, while timing, user agent and URI mappings come from the CAF session.
             if (usageInfo != null && cafSession != null) {

                 // Undoes the first-run count copied from the listener record during
                 // validateLogin, keyed by account id, login name and device.
                 if (cafSession.getFirstRuns() > 0) {
                     ListenerStore.getInstance().decrementFirstSync(cafSession.getAccountID(), session.getLoginName(), session.getDeviceName());
                 }

                 // The device id from usage info decides the rest: the PS device takes its stats
                 // from the CAF session, and every other device uses the close info's properties.
                 String devID = (String) usageInfo.get("DEVICE_ID"); //$NON-NLS

                 if (XLog.isLoggable(XLog.FINER)) {
                     if (XLog.isLoggable(XLog.FINER)) {
                         XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 796, // $ 
                                // NON-NLS$
                                 0, "------- Usage Info (" + usageInfo.get("USER_ID") + ", " + devID + ", " + usageInfo.get("DBM") + ") -------"); //$NON-NLS-1
                     }

                     // Session duration is optional; the FINER line adds a percentage only when it
                     // is present and non-zero.
                     Long sessionDurationObject = (Long) usageInfo.get("SESSION_DURATION"); //$NON-NLS
                     if (null != sessionDurationObject) {
                         long sessionDuration = sessionDurationObject;
                         long timeRunning = ThreadPool.getInstance().getCurrentTimeRunning();
                         // The zero check keeps the percentage division from dividing by zero.
                         if (0 != sessionDuration) {
                             // Server time as a share of session time: 250 ms running in a 1000 ms
                             // session gives 25. 1500 ms gives 150, capped at 100, and a negative
                             // result is raised to 0.
                             long pct = 100L * (timeRunning) / (sessionDuration);
                             if (100L < pct) {
                                 pct = 100L;
                             } else if (1L > pct) {
                                 pct = 0L;
                             }

                             if (XLog.isLoggable(XLog.FINER)) {
                                 XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 814, // $
                                                                                                          // NON-NLS$
                                         0, "Session Time Start: " + usageInfo.get("SESSION_START_TIME") //$NON-NLS-1
                                                 + " End: " + usageInfo.get("SESSION_END_TIME") //$NON-NLS-1
                                                 + " Server Execution: " + ThreadPool.getInstance().getCurrentTimeRunning() //$NON-NLS-1
                                                 + "ms " + pct + "%"); //$NON-NLS-1
                             }
                         } else {
                             if (XLog.isLoggable(XLog.FINER)) {
                                 XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 820, // $
                                                                                                          // NON-NLS$
                                         0, "Session Time Start: " + usageInfo.get("SESSION_START_TIME") //$NON-NLS-1
                                                 + " End: " + usageInfo.get("SESSION_END_TIME") //$NON-NLS-1
                                                 + " Server Execution: " + ThreadPool.getInstance().getCurrentTimeRunning() //$NON-NLS-1
                                                 + "ms"); //$NON-NLS-1
                             }
                         }
                     } else {
                         if (XLog.isLoggable(XLog.FINER)) {
                             XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 827, // $
                                                                                                      // NON-NLS$
                                     0, "Session Time Start: " + usageInfo.get("SESSION_START_TIME") //$NON-NLS-1
                                             + " End: " + usageInfo.get("SESSION_END_TIME") //$NON-NLS-1
                                             + " Server Execution: " + ThreadPool.getInstance().getCurrentTimeRunning() //$NON-NLS-1
                                             + "ms"); //$NON-NLS-1
                         }
                     }
                     if (XLog.isLoggable(XLog.FINER)) {
                         XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 831, // $
                                                                                                  // NON-NLS$
                                 0, "Status Code: " + statusCode + " Message: " + logoutMsgString); //$NON-NLS-1
                     }
                 }

                 // Failures in stats, usage record or change-history steps are caught and logged
                 // here so that they cannot skip the session removal below.
                 try {
                     /**
                      * This section does the following using the session object 1. stores the
                      * session timing stats from the session object 2. stores the session
                      * operation stats from the session object
                      * 
                      */

                     long longSyncTime;
                     // With no starting sync time, the start is treated as now, so timeTaken comes
                     // out as about zero instead of failing.
                     Date syncTime = cafSession.getStartingSyncTime();
                     if (syncTime == null) {
                         longSyncTime = System.currentTimeMillis();
                     } else {
                         longSyncTime = cafSession.getStartingSyncTime().getTime();
                     }
                     // Elapsed milliseconds since validateLogin stamped the session. It feeds both
                     // the usage record and updateSyncStats.
                     long timeTaken = System.currentTimeMillis() - longSyncTime;

                     Map<String, Object> sessionStats;
                     // PS sessions report the CAF session's own stats as value pairs, and only a
                     // session with expire type 4 also cancels the user's PS native threads.
                     if ("primesync".equals(devID)) { //$NON-NLS
                         sessionStats = cafSession.stats.toValuePairs();

                         // if the session timed out, then cancel the user's PrimeSync threads.
                         if (4 == session.getSessionExpireType()) {
                             Dispatch.getNativeAccess().cancelThreadsForUser((String) usageInfo.get("USER_ID"), "PrimeSync"); //$NON-NLS
                         }
                     } else {
                         // For other devices the close info's properties are both the usage info
                         // and the stats source, read again here so the loop can sum counts.
                         sessionStats = session.getSessionProperties();
                         if (null != sessionStats) {
                             int countTotal = 0;
                             DeviceType deviceType = session.getDeviceType();
                             // USAGE_KEYS and USAGE_STATS are read at the same index, so they must
                             // stay in the same order and the stats array must be at least as
                             // long.
                             for (int i = 0; i < XLogUsageRecord.USAGE_KEYS.length; i++) {
                                 // Only positive counts are added: a null or zero count adds
                                 // nothing to the total and no stat, so counts 3 and 5 give a
                                 // countTotal of 8.
                                 Integer count = (Integer) sessionStats.get(XLogUsageRecord.USAGE_KEYS[i]);
                                 if (null != count && 0 < count) {
                                     countTotal += count;
                                     Stats.addToStat(XLogUsageRecord.USAGE_STATS[i], count, deviceType);
                                     // An empty regex turns per-user stats off. Otherwise a login
                                     // name that matches also gets a stat named by its display
                                     // name and the device id.
                                     if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) { //$NON-NLS
                                                                                                     // -1$
                                         Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                         if (null != statsPerUserPattern) {
                                             if (statsPerUserPattern.matcher(session.getLoginName()).find()) {
                                                 Stats.addToStat(
                                                         XLogUsageRecord.USAGE_STATS[i]
                                                                 + "."
                                                                 + StringUtil.getDisplayNameFromCanonicalAddress(session.getLoginName(), true,
                                                                         Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + "." //$NON-NLS-1
                                                                 + devID, count);
                                             }
                                         }
                                     }
                                 }
                             }
                             // A recognized non-PS device type adds the change total to its own
                             // type-suffixed histogram. A null, PS or unrecognized type goes to
                             // the shared histogram.
                             if (null != deviceType && !deviceType.isPrimeSyncDevice() && !deviceType.isUnrecognizedDevice()) {
                                 Stats.addToHistogram("DeviceSync.NumberOfChanges." + deviceType.getStatSuffix() //$NON-NLS-1
                                         + ".", Stats.DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES, //$NON-NLS-1
                                         Stats.DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES_NAMES, countTotal);
                             } else {
                                 Stats.addToHistogram("DeviceSync.NumberOfChanges.", //$NON-NLS
                                         Stats.DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES, //$NON-NLS-1
                                         Stats.DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES_NAMES, countTotal);
                             }
                         }
                     }
                     // The usage record is only built while usage logging is on. Otherwise nothing
                     // is put into thread data for the failure branch below to log.
                     if (XLogManager.getInstance().isLoggingUsage()) {
                         // Picks a representative URI from the session's mappings. A null result
                         // is replaced by a fixed placeholder so the record always has a URI.
                         URI uri = getURIMappingFromSession(cafSession);

                         // format: <uri>?<params>_<sync key info>&Comment=(<text>)
                         StringBuilder sbURI = new StringBuilder(64);
                         // Builds uri?params_synckey&Comment=(text), each part optional. With
                         // params "a=1" and nothing else the result is the URI plus "?a=1".
                         if (null == uri) {
                             sbURI.append("http://UNKNOWN"); //$NON-NLS-1
                         } else {
                             sbURI.append(uri.toString());
                         }
                         // Params that are empty or equal to the PS literal in any case are left
                         // out, so those sessions show only the bare URI.
                         String uriParams = cafSession.getSyncUsageParams();
                         if (null != uriParams && 0 < uriParams.length() && !"primesync".equalsIgnoreCase(uriParams)) { //$NON-NLS-1$
                         	sbURI.append('?');
                         	sbURI.append(uriParams);
                         }

                         // The sync key response is reduced by getMoreString before being appended
                         // after '_'.
                         String syncKeyResponse = session.getASSyncKeyResponse();
                         if (null != syncKeyResponse && !syncKeyResponse.isEmpty()) {
                             sbURI.append('_');
                             sbURI.append(TravelerServletUtil.getMoreString(syncKeyResponse));
                         } 

                         // The extra usage text is read from dispatch thread data with false as
                         // the argument, and is appended only when non-empty.
                         StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false);
                         if (null != sbAdditionalUsageText && 0 < sbAdditionalUsageText.length()) {
                             sbURI.append("&Comment=(");//$NON-NLS-1
                             sbURI.append(sbAdditionalUsageText);
                             sbURI.append(')');
                         }

                         // set the current thread data to include the xlog usage record
                         XLogUsageRecord xlr = new XLogUsageRecord(sessionStats, session.getLoginName(), cafSession.getUserAgent(), sbURI.toString(),
                                 cafSession.getDeviceIP(), Configuration.NTS_HOST_IP_ADDR.getString(), syncTime, timeTaken, statusCode, devID,
                                 cafSession.getSyncOriginAction());
                         // The record is kept in thread data instead of being logged here. For a
                         // non-200 status the block below logs it at once.
                         ThreadPool.getInstance().setCurrentThreadData("usageRecord", xlr); //$NON-NLS
                     }

                     // A change-history failure is logged on its own, so updateSyncStats still
                     // runs after it.
                     try {
                         // Store the change summary history.
                         cafSession.storeChangeHistory();
                     } catch (Exception ech) {
                         if (XLog.isLoggable(XLog.SEVERE)) {
                             XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 969, // $
                                                                                                      // NON-NLS$
                                     0, "Unable to store the change history", ech); //$NON-NLS-1
                         }
                     }

                     // The sync statistics are updated once per logout with the final status code,
                     // including "503" when the sync was canceled for requeue.
                     updateSyncStats(session.getLoginName(), session.getDeviceType(), devID, statusCode, timeTaken);
                 } catch (Exception e) {
                     if (XLog.isLoggable(XLog.SEVERE)) {
                         XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 976, // $ 
                                // NON-NLS$
                                 0, e);
                     }
                 }
                 if (XLog.isLoggable(XLog.FINER)) {
                     XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 979, // $
                                                                                              // NON-NLS$
                             0, "-------------------------------------------------------"); //$NON-NLS-1
                 }
             }
         } catch (DBConnectionsAllUsedException e) {
             if (XLog.isLoggable(XLog.INFO)) {
                 XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 984, // $ 
                        // NON-NLS$
                         0, e);
             }
         } catch (PersistenceException e) {
             if (XLog.isLoggable(XLog.SEVERE)) {
                 XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 988, // $ 
                        // NON-NLS
                         0, e);
             }
         }
         // Runs on every path that reaches it, including when the CAF session or usage info was
         // missing and when a database exception was caught above.
         CAFSessionManager.getInstance().removeSession(token);

        // release a request if one is assigned to the current thread.
        RequestInfo reqInfo = (RequestInfo) ThreadPool.getInstance().getCurrentThreadData("reqInfo"); //$NON-NLS
        // A request stored in this thread's data is aborted unless the expire type is 2, so a
        // normal close leaves the request alone.
        if (null != reqInfo && 2 != session.getSessionExpireType()) {
            WorkManager.getInstance().tssServlet.abort(reqInfo);
        }

        // for a failed session, log the pending usage record now
        if (!"200".equals(statusCode)) {
            // The record is cleared from thread data before logging so the same record is not
            // logged twice from this thread.
            Object usageRecordObj = ThreadPool.getInstance().getCurrentThreadData("usageRecord"); //$NON-NLS
            if (null != usageRecordObj && usageRecordObj instanceof XLogUsageRecord) {
                ThreadPool.getInstance().setCurrentThreadData("usageRecord", null); //$NON-NLS
                XLogUsageRecord xlr = (XLogUsageRecord) usageRecordObj;
                // The record's time is reset to now, so the logged timestamp marks when the
                // failure was recorded.
                xlr.setMillis(System.currentTimeMillis());
                // update usageRecord to reflect prepare status (i.e. statusCode)
                if ("200".equals(xlr.getAttribute("sc_status"))) { //$NON-NLS-1$
                    // Only a record still showing "200" is downgraded to the real status, so a
                    // failure status already set on the record is kept.
                    xlr.setAttribute("sc_status", statusCode); //$NON-NLS-1$
                }
                XLog.usage(xlr);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.caf.auth", "AuthWrapper", "logout", 1029, 0); //$NON-NLS-1$
        }
    }

    /**
     * Update the sync statistics.
     * 
     * @param devID
     *            the device id
     * @param timeTaken
     *            the time taken
     * @param statusCode
     *            the status code
     * @param userID
     *            the user
     * @param devType
     *            the dev type
     */
    public static final void updateSyncStats(String userID, DeviceType devType, String devID, String statusCode, long timeTaken) {
        // Keys are built from the status code. For the PS device only the count, total time and
        // time histogram are kept under its own prefix.
        if ("primesync".equals(devID)) { //$NON-NLS
            Stats.inc("PrimeSync.Count." + statusCode); //$NON-NLS-1$ 
            // Time is stored in milliseconds cast to int, while the histograms below use whole
            // seconds: 4500 ms gives 4.
            Stats.addToStat("PrimeSync.Time." + statusCode, (int) timeTaken); //$NON-NLS-1$
            Stats.addToHistogram("PrimeSync.Time.Histogram." + statusCode + ".", //$NON-NLS-1$ //$NON-NLS-2$
                    Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES,
                    Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (timeTaken / 1000L));
        } else {
            // Other devices count by status, overall, and by device type when a type is known, so
            // a null type only skips the per-type count.
            Stats.inc("DeviceSync.Count." + statusCode); //$NON-NLS-1$ 
            Stats.inc("DeviceSync.Count"); //$NON-NLS
            if (devType != null) {
                Stats.inc("DeviceSync.Count." + devType.getStatSuffix()); //$NON-NLS-1$ 
            }

            Stats.addToStat("DeviceSync.Time." + statusCode, (int) timeTaken); //$NON-NLS-1$
            Stats.addToHistogram("DeviceSync.Time.Histogram." + statusCode + ".", //$NON-NLS-1$ //$NON-NLS-2$
                    Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES,
                    Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (timeTaken / 1000L));
            
            // Per-user timing is recorded only for a non-empty regex that compiles to a pattern
            // matching the user id. The key holds the display name, device id and status.
            if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) { //$NON-NLS-1$
                Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                if (null != statsPerUserPattern) {
                    if (statsPerUserPattern.matcher(userID).find()) {
                        Stats.addToStat("DeviceSync.Time." + StringUtil.getDisplayNameFromCanonicalAddress(userID, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + "." + devID + "." + statusCode, (int) timeTaken); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4
                    }
                }
            }
            
            // Only a "200" result, compared without case, records the last successful device sync
            // time, and this happens only in the non-PS branch.
            if ("200".equalsIgnoreCase(statusCode)) { //$NON-NLS
                WorkManager.setLastSuccessfulDS(System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns the URI mapping from the session
     * 
     * @param cafSession
     *            the caf session
     */
    private URI getURIMappingFromSession(CAFSession cafSession) {
        // Returns null when no mapping exists or lookup fails, and logout then uses its
        // placeholder URI.
        URI uri = null;

        try {
            Map<String, URI> uriMap = cafSession.getURIMapping();
            if (uriMap != null) {
                // Mappings are tried in a fixed order: EMail, Event, Contact, Task, then Note. The
                // first one present wins.
                uri = uriMap.get("./EMail"); //$NON-NLS-1$ 
                if (uri == null) {
                    uri = uriMap.get("./Event"); //$NON-NLS-1$ 
                }
                if (uri == null) {
                    uri = uriMap.get("./Contact"); //$NON-NLS-1$ 
                }
                if (uri == null) {
                    uri = uriMap.get("./Task"); //$NON-NLS-1$ 
                }
                if (uri == null) {
                    uri = uriMap.get("./Note"); //$NON-NLS-1$ 
                }
            }
        } catch (Exception e) {
            // Any exception is logged and a null URI is returned, so usage logging in logout
            // continues.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "getURIMappingFromSession", 1114, // $ 
                       // NON-NLS
                        0, e);
            }
        }
        return uri;
    }

    /**
     * Gets the number of sessions from the CAFSessionManager and puts that in the log message.
     */
    private void appendSessionCount(StringBuilder message) {
        try {
            // If counting fails with a concurrent modification, nothing is appended, so the log
            // message just lacks the session count.
            int sessionCount = CAFSessionManager.getInstance().getSessionCount();
            message.append(" active sessions("); //$NON-NLS-1$ 
            message.append(sessionCount);
            message.append(')');
        } catch (ConcurrentModificationException e) { 
        }
    }

    /**
     * Clears only the running flag. New-login permission stays as it was, so validateLogin then
     * throws instead of returning null.
     */
    public static void shutdown() {
        _running = false;
    }

    public static Properties getCurrentProperties() {
        return _properties;
    }

    /**
     * Sets both static flags at once. It has to be called before any login or logout on any
     * instance.
     */
    public static void startup() {
        _running = true;
        _allowNewLogins = true;
    }

    /**
     * Stops new logins but keeps the running flag, so notifyLogout and logout still close open
     * sessions.
     */
    public static void stopNewLogins() {
        _allowNewLogins = false;
    }

    /**
     * Reports only the static new-login flag and ignores the running flag.
     */
    public static boolean isAllowNewLogins() {
        return _allowNewLogins;
    }

    /**
     * Finalize: this object is being GC'd.
     * 
     * @throws Throwable
     *             on failure
     */
    @Override
    protected void finalize() throws Throwable {
        // The accessors are shut down before the superclass finalizer runs.
        shutdownAccessors();

        super.finalize();
    }

    /**
     * Loads the configured user and preference accessors.
     * 
     * @throws CAFException
     *             on failure.
     */
    @SuppressWarnings("unchecked")
    private void loadChild() throws CAFException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.caf.auth", "AuthWrapper", "loadChild", 1213, 0); //$NON-NLS-1$
        }
        try {
            // The class named in Configuration must have a public no-argument constructor and be a
            // UserAccessor. A missing class, missing constructor or failed cast all reach the
            // catch below.
            Class cl = Class.forName(Configuration.NTS_AUTHWRAPPER_USERACCESSORCLASS.getString());
            Constructor cons = cl.getConstructor();
            _ua = (UserAccessor) cons.newInstance();

            // Loaded second, so if this fails the user accessor is already assigned but the
            // constructor still throws.
            cl = Class.forName(Configuration.NTS_AUTHWRAPPER_PREFERENCEACCESSORCLASS.getString());
            cons = cl.getConstructor();
            _pa = (PreferenceAccessor) cons.newInstance();

        } catch (Exception e) {
            // The console log gets ESM_AUTH_001 with the exception text, while the thrown
            // CAFException carries only e.toString() and the cause.
            String msg = MsgResource.getMessage("ESM_AUTH_001", e.toString()); //$NON-NLS-1$
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.auth", "AuthWrapper", "loadChild", 1226, // $ 
                       // NON-NLS$
                        0, msg, e);
            }
            // Wrapping keeps the original exception as the cause for callers of the constructor.
            throw new CAFException(e.toString(), e);
        }
    }

    /**
     * Attempts to shutdown the attached data accessor class.
     */
    private void shutdownAccessors() {
        // Each accessor is shut down and then set to null, and any exception is swallowed so
        // finalization never fails here.
        try {
            if (_ua != null) {
                _ua.shutdown();
            }
            // Clearing the reference keeps a second call from shutting the same accessor down
            // again.
            _ua = null;
            if (_pa != null) {
                _pa.shutdown();
            }
            _pa = null;
        } catch (Exception e) {
        }
    }
}
