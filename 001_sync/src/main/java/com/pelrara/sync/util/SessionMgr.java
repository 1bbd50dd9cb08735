/*
 * Keeps the in-memory table of live sync sessions, keyed by session ID, along with an index from
 * each login name to that login's session IDs. Both maps are changed only while holding the lock
 * on the sessions map. logon finds or lazily creates the account and asks the external routine to
 * authenticate and supply the session ID. It then registers the new SessionInfo and, for a manual
 * sync, waits a bounded time for the push server to catch up. Sessions leave through
 * removeSession, which notifies the logout hooks, drops both map entries and tells the push server
 * about the logout. A self-renewing wall-clock alarm reaps idle sessions, and its shutdown hook
 * removes all of them.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.DBInt.AccountInfo;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.ExtRoutine.AuthenticationInfo;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutineException;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.ExtRoutine.SessionCloseInfo;
import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Normalizer;
import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.BusySession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SessionMgr {
    /**
     * Expire reasons are powers of two; the chosen one is carried into SessionCloseInfo when a
     * session is removed, and getString turns it into text for logs.
     */
    public static final class ExpireTypes {
        public static final int DEFAULT_SESSION_REAP = 2;
        public static final int PASSIVE_SESSION_REAP = 4;
        public static final int ACTIVE_SESSION_REAP = 8;
        public static final int TOO_MANY_SESSION_REAP = 16;
        public static final int MEMORY_SESSION_REAP = 32;
        public static final int ETHEREALIZE_SESSION_REAP = 64;

        /**
         * Only single constants are named; any other value, including a combination such as 6
         * (DEFAULT plus PASSIVE), falls through to "unknown".
         */
        public static String getString(int expireType) {
            String retvalue;
            switch (expireType) {
                case DEFAULT_SESSION_REAP:
                    retvalue = "DEFAULT_SESSION_REAP";
                    break;
                case PASSIVE_SESSION_REAP:
                    retvalue = "PASSIVE_SESSION_REAP";
                    break;
                case ACTIVE_SESSION_REAP:
                    retvalue = "ACTIVE_SESSION_REAP";
                    break;
                case TOO_MANY_SESSION_REAP:
                    retvalue = "TOO_MANY_SESSION_REAP";
                    break;
                case MEMORY_SESSION_REAP:
                    retvalue = "MEMORY_SESSION_REAP";
                    break;
                case ETHEREALIZE_SESSION_REAP:
                    retvalue = "ETHEREALIZE_SESSION_REAP";
                    break;
                default:
                    retvalue = "unknown";
            }
            return retvalue;
        }

        private ExpireTypes() {
        }
    }

    /**
     * The Session Reaper periodically removes all sessions
     * that have expired.
     */
    private final class SessionReaper implements WallClock.Alarmable {
        private static final String genericID = "SessionReaper";
        private static final String className = "SessionMgr";
        /**
         * Evaluates to "SessionReaper-SessionMgr.SessionReaper"; the constructor and every
         * re-registration in alarmCallback use this same name.
         */
        private static final String ALARM_NAME = genericID + "-" + className + "."
                + "SessionReaper";

        /**
         * Registers only the first scan; each later scan is registered by alarmCallback's finally
         * block, with the interval read from configuration again each time.
         */
        SessionReaper() {
            WallClock.getInstance().addAlarm(ALARM_NAME,
                    Configuration.NTS_TSS_SESSION_REAPER_INTERVAL.getInt(),
                    this);
        }

        /**
         * Works in two phases: it collects expired IDs while holding the sessions lock, then
         * removes them after releasing it. Removing inside the loop would change the Hashtable
         * under its own fail-fast iterator, and it would also hold the lock during the external
         * logout calls. A session removed elsewhere between the phases looks up as null, and
         * removeSession skips it.
         */
        @Override
        public void alarmCallback() {
            final String methodName = "alarmCallback";

            try {
                // put all the sessions that have expired into expiredSessions.
                List<String> expiredSessions = new ArrayList<>();
                synchronized (sessions) {
                    Set<Map.Entry<String, SessionInfo>> sessionSet = sessions.entrySet();
                    Map.Entry<String, SessionInfo> me;
                    Iterator<java.util.Map.Entry<String, SessionInfo>> it = sessionSet.iterator();
                    SessionInfo session;
                    while (it.hasNext()) {
                        me = it.next();
                        session = me.getValue();
                        Assertion.isNotNull(session);
                        if (null != session) {
                            // The login name is set as logging context so any error logged for
                            // this session carries it; it is cleared after each session.
                            XLog.setLoggingContext(session.getLoginName());
                            // The current sessionExpiration is passed on every scan, so a value
                            // changed through setSessionExpiration also applies to sessions that
                            // are already open.
                            if (session.isExpired(sessionExpiration)) {
                                // A timed-out prime sync is only logged at SEVERE; it is still
                                // collected and reaped like any other expired session.
                                if (session.isPrimeSync()) {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        final String errMsg = "Prime Sync has timed out "
                                                + session;
                                        XLog.zIMPLerror("com.pelrara.sync.util", "SessionMgr$SessionReaper", methodName,
                                                154, 0, errMsg);
                                    }
                                }
                                expiredSessions.add(me.getKey());
                            }
                            XLog.clearLoggingContext();
                        }
                    }
                }

                // Iterate through the SessionIDs and remove the Session
                for (int i = 0; i < expiredSessions.size(); i++) {
                    // Expired sessions are closed as PASSIVE_SESSION_REAP, which reaches the
                    // logout hooks through SessionCloseInfo.
                    removeSession(expiredSessions.get(i),
                            SessionMgr.ExpireTypes.PASSIVE_SESSION_REAP);
                }
            } catch (Exception e) {
                // An exception ends this scan early; expired sessions not yet removed stay in the
                // map and are collected again on the next scan.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "SessionMgr$SessionReaper", methodName, 171, 0, e);
                }
            } finally {
                // Create a new alarm for the next scan.
                WallClock.getInstance()
                        .addAlarm(ALARM_NAME,
                                Configuration.NTS_TSS_SESSION_REAPER_INTERVAL.getInt(),
                                SessionReaper.this);
            }
        }

        /**
         * Called when the wall clock shuts the alarm down: every session is closed as a passive
         * reap, and no new alarm is registered.
         */
        @Override
        public void alarmShutdown() {
            final String methodName = "alarmShutdown";

            // Trace entry to alarmShutdown routine
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.util", "SessionMgr$SessionReaper", methodName, 189, 0);
            }

            removeAllSessions();

            // Trace exiting from alarmShutdown routine.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", "SessionMgr$SessionReaper", methodName, 191, 0);
            }
        }

    }

    private static final String className = "SessionMgr";

    /**
     * Creation errors are only logged. The result always comes from reading the account by name
     * afterwards, so null means no account could be found or made, and logon then fails.
     */
    private static AccountInfo createLazyAccount(String loginName) {
        try {
            CreateDefaultUser.createDefaultLazyAccount(loginName);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                final String methodName = "createLazyAccount";
                XLog.zIMPLerror("com.pelrara.sync.util", className, methodName, 209, 0, e);
            }
        }
        return AdminDB.validateAccountByName(loginName);
    }

    /**
     * Idle limit in seconds, as the setter's parameter name says; each reaper scan hands it to
     * SessionInfo.isExpired.
     */
    int sessionExpiration;

    /**
     * Lists are never left empty: removeSession drops a login whose last ID goes, so a present key
     * means at least one open session.
     */
    final Map<String, List<String>> accounts = new Hashtable<>(); // loginName -> List of SessionIDs

    /**
     * The monitor of this map guards both maps; accounts is read and changed only inside
     * synchronized (sessions) blocks.
     */
    final Map<String, SessionInfo> sessions = new Hashtable<>();

    final WallClock.Alarmable reaper;

    public SessionMgr() {
        // The expiration is in place before the reaper registers the alarm whose scans compare
        // against it.
        setSessionExpiration(Configuration.NTS_TSS_SESSION_EXPIRATION.getInt());
        reaper = new SessionReaper();
    }

    public void setSessionExpiration(int expireSecs) {
        sessionExpiration = expireSecs;
    }

    public int getSessionExpiration() {
        return sessionExpiration;
    }

    /**
     * Works on the snapshot from lookupByLoginName, so an unknown login gives an empty list and
     * false; the update flags themselves are read outside the lock.
     */
    public boolean accountHasSessionDoingUpdates(String loginName) {
        List<SessionInfo> sins = lookupByLoginName(loginName);
        for (SessionInfo sin : sins) {
            if (sin.getSyncIsUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * put returns the session previously stored under the same ID. The assertion checks for that,
     * but by then the map already holds the new session, and the ID is added to the login's list a
     * second time.
     */
    private void addSession(SessionInfo session) {
        final String methodName = "addSession";

        synchronized (sessions) {
            Assertion.t(null == sessions.put(session.getSessionID(), session),
                    "duplicate session key for sess=" + session.getSessionID());

            List<String> acctList = accounts.get(session.getLoginName());

            // A login's first session starts a new list; for later sessions the put below stores
            // the same list object again.
            if (acctList == null) {
                acctList = new ArrayList<>();
            }

            acctList.add(session.getSessionID());
            accounts.put(session.getLoginName(), acctList);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", className, methodName, 296, 0,
                    session.getSessionID());
        }
    }

    /**
     * Only checks presence; unlike lookupBySessionId it does not update the session's last access
     * time.
     */
    public void checkSessionExistence(String sessionID) throws SessionNotFoundException {
        synchronized (sessions) {
            if (!sessions.containsKey(sessionID)) {
                throw new SessionNotFoundException("Session " + sessionID + " not found");
            }
        }
    }

    /**
     * Same check, but the thrown exception carries the given throwable as its cause.
     */
    public void checkSessionExistence(String sessionID, Throwable e) throws SessionNotFoundException {
        synchronized (sessions) {
            if (!sessions.containsKey(sessionID)) {
                throw new SessionNotFoundException("Session " + sessionID + " not found", e);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers such as reapAllSessions can iterate it while
     * removeSession changes the maps.
     */
    public List<String> getAllSessionIDs() {
        List<String> sessionIDs = new ArrayList<>();

        synchronized (sessions) {
            sessionIDs.addAll(sessions.keySet());
        }

        return sessionIDs;
    }

    /**
     * Relies on accounts dropping a login as soon as its last session is removed.
     */
    public boolean isUserLoggedIn(String loginName) {
        synchronized (sessions) {
            return accounts.containsKey(loginName);
        }
    }

    /**
     * Returns null on every failure: null login, null or empty device name or operation key, no
     * account and lazy creation failing, a null or erroring authentication result, or any
     * exception. A null password is passed on as an empty string.
     */
    public SessionInfo logon(String loginName, String pwd, String deviceName, DeviceType deviceType, String operationKey,
            TSSDate sentTime, TSSDate receivedTime, int bufferSize, String externToken, ActionConstants.SyncProtocol syncProtocol,
            String syncProtocolVersion, Locale userLocale, String externalServerURL, AuthenticationInfo[] authenticationInfoArray) {
        final String methodName = "logon";

        // Trace entry to logon routine
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", className, methodName, 389, 0, loginName, deviceName);
        }

        if (loginName == null) {
            return null;
        }

        if (deviceName == null || deviceName.isEmpty()) {
            return null;
        }

        if (operationKey == null || operationKey.isEmpty()) {
            return null;
        }

        String sessionId;
        SessionInfo sinfo;
        AccountInfo info;
        final String normalizedDeviceName;
        try {
            // See if this user is known.
            info = AdminDB.validateAccountByName(loginName);
            if (info == null) {
                info = createLazyAccount(loginName);
                if (null == info) {
                    return null;
                }
            }

            AuthenticationInfo auth =
                    ExtRoutine.get().validateLogin(
                            new ValidateLoginInfo(loginName, info.accountId,
                                    pwd == null ? "" : pwd, deviceName, deviceType,
                                    externToken, syncProtocol, syncProtocolVersion, userLocale, externalServerURL));
            // Only element 0 is written, and it is written before the error check, so a caller can
            // read auth.loginError after a null return.
            if (authenticationInfoArray != null) {
                authenticationInfoArray[0] = auth;
            }
            if (auth == null || auth.loginError != null) {
                return null;
            }

            sessionId = auth.sessionId;
            // An ID of 256 or more characters is only logged; the session is still created with
            // it.
            if (sessionId.length() >= 256 && XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", className, methodName, 438, 0, "Warning: long session id detected - "
                        + sessionId.length());
            }
            // The session stores the normalized device name, while the push server calls below
            // receive the raw deviceName.
            normalizedDeviceName = Normalizer.normalizeDeviceName(deviceName);

            /* Create a session for this user */
            sinfo = new SessionInfo(info, normalizedDeviceName, operationKey, sentTime, receivedTime, sessionId,
                    bufferSize, auth.externalAccountInfo, externToken);
            sinfo.setProtocolType(syncProtocol);
            sinfo.setProtocolVersion(syncProtocolVersion);

            // The session becomes visible to lookups and the reaper here, before the push wait
            // below.
            addSession(sinfo);

            // Make sure we have a PushListener pointing to this device
            if (!"primesync".equals(deviceName)) {
                PushServer pushServer = PushServer.getInstance();
                if (pushServer != null) {
                    String syncOriginator = sinfo.getSyncOrigin();
                    // When no listener exists for the device, only a FINE message is logged and
                    // the manual-sync wait is skipped.
                    if (!pushServer.ensureListenerExists(loginName, deviceName, deviceType)) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.util", className, methodName, 465, 0, "Listener does not exist for this device "
                                    + deviceName);
                        }
                    } else if ("dm".equals(syncOriginator)) { // ensure currency if this is a manual sync
                        // Starts from the device type's limit for this protocol; this becomes the
                        // upper bound on the wait.
                        long ensureTimeoutInMillis = DeviceType.getDeviceTimeOutLimit(deviceType, syncProtocol);

                        // On a request thread whose client set a busy-signal timeout, wait at most that long.
                        if (ThreadPool.THREAD_TYPE_DS == ThreadPool.getInstance().getCurrentType()) {
                            // On a DS request thread, a positive busy-signal timeout from the
                            // client request replaces the device limit; zero or negative keeps it.
                            BusySession busySession = (BusySession) ThreadPool.getInstance().getCurrentThreadData(
                                    BusySession.THREAD_DATA_KEY);
                            if (null != busySession && null != busySession.sReq
                                    && 0 < busySession.sReq.busySignalTimeout) {
                                ensureTimeoutInMillis = busySession.sReq.busySignalTimeout;
                            }
                        }

                        // Use only the configured percentage of the timeout value to leave a buffer.
                        if (deviceType.isSyncMLDevice() || (deviceType.isActiveSyncDevice() && (ActionConstants.SyncProtocol.SYNCML == syncProtocol))) {
                            // Multiplies before dividing so integer division keeps precision. For
                            // example, 80 percent of 60000 ms gives 4800000 / 100 = 48000 ms.
                            // SyncML devices, and ActiveSync devices using the SyncML protocol,
                            // use the SyncML percentage; all others use the EAS one.
                            ensureTimeoutInMillis = (Configuration.NTS_ENSURE_UP_TO_DATE_SYNC_SYNCML_TIMEOUT_PCT.getLong()
                                    * ensureTimeoutInMillis) / 100;
                        }
                        else {
                            ensureTimeoutInMillis = (Configuration.NTS_ENSURE_UP_TO_DATE_SYNC_EAS_TIMEOUT_PCT.getLong()
                                    * ensureTimeoutInMillis) / 100;
                        }

                        if (XLog.isLoggable(XLog.FINER)) {
                            XLog.zIMPLfiner("com.pelrara.sync.util", className, methodName, 500, 0, "manual sync, so ensuring push is up to date (wait up to "
                                    + ensureTimeoutInMillis + "ms)");
                        }
                        // Wait for notification to return from PushListener that all messages to this point in the
                        // queue have been returned.
                        int upToDate = 3;
                        try {
                            // The flag is set inside try and cleared in finally, so the session is
                            // never left marked as ensuring if ensureUpToDate throws.
                            sinfo.setEnsuringUpToDate(true);
                            upToDate = pushServer.ensureUpToDate(loginName, deviceName, ensureTimeoutInMillis, false);
                        } finally {
                            sinfo.setEnsuringUpToDate(false);
                        }

                        // A non-zero result is only logged; logon still returns the session.
                        if (0 != upToDate) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", className, methodName, 516, 0, "Manual sync requested and PushServer is not up to date!");
                            }
                        }
                    }
                }
            }

            // Trace exiting from logon routine.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", className, methodName, 522, 0, "Session ID=" + sinfo.getSessionID(),
                        "Normalized Device Name=" + normalizedDeviceName);
            }

            return sinfo;
        } catch (Exception e) {
            // An exception raised after addSession leaves that session registered even though
            // logon returns null.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", className, methodName, 528, 0, "Session#logon failed: e=" + e + ";loginName="
                        + loginName, e);
            }
            return null;
        }
    }

    /**
     * Search for the sessions of a login name on the given device id
     */
    public List<SessionInfo> lookup(String loginName, DeviceID devId, String operationKey) {
        // Filters the fresh copy from lookupByLoginName in place. The device ID must always match,
        // and a null operationKey matches any key.
        List<SessionInfo> sins = lookupByLoginName(loginName);

        if (!sins.isEmpty()) {
            Iterator<SessionInfo> i = sins.iterator();
            SessionInfo s;
            while (i.hasNext()) {
                s = i.next();
                if (!s.getDeviceID().equals(devId)
                        || (null != operationKey && !operationKey.equals(s.getOperationKey()))) {
                    i.remove();
                }
            }
        }

        return sins;
    }

    /**
     * Search for the sessions of a login name on the given device name
     */
    public List<SessionInfo> lookup(String loginName, String devName, String operationKey) {
        // A null or empty devName returns all of the login's sessions, and the operationKey filter
        // is then skipped as well.
        List<SessionInfo> sins = lookupByLoginName(loginName);

        if (!sins.isEmpty() && null != devName && !devName.isEmpty()) {
            Iterator<SessionInfo> i = sins.iterator();
            SessionInfo s;
            while (i.hasNext()) {
                s = i.next();
                if (!s.getDeviceName().equals(devName)
                        || (null != operationKey && !operationKey.equals(s.getOperationKey()))) {
                    i.remove();
                }
            }
        }

        return sins;
    }

    /**
     * Lookup all of the sessions for this loginName.
     *
     * @return A List of SessionInfo's from this loginName or an empty list if not found.
     */
    public List<SessionInfo> lookupByLoginName(String loginName) {
        // IDs are resolved under the lock without touching the sessions, and each call builds a
        // new list that the lookup methods then trim in place.
        List<SessionInfo> retSessions = new ArrayList<>();

        synchronized (sessions) {
            List<String> sids = accounts.get(loginName);
            if (sids != null) {
                for (String sid : sids) {
                    retSessions.add(lookupBySessionId(sid, false));
                }
            }
        }

        return retSessions;
    }

    /**
     * Find the session based on the session key.
     */
    public SessionInfo lookupBySessionId(String id) {
        // This form updates the session's last access time, which postpones its expiry by the
        // reaper.
        return lookupBySessionId(id, true);
    }

    /**
     * Look up the session by ID and optionally touch it.
     */
    public SessionInfo lookupBySessionId(String sessionId, boolean touchSession) {
        SessionInfo session;
        synchronized (sessions) {
            // Only the map read is locked; the touch below runs outside the lock.
            session = sessions.get(sessionId);
        }
        if (session != null && touchSession) {
            session.setLastAccessTime();
        }
        return session;
    }

    /**
     * The static s_notifyLogout hook runs first, and any exception it throws propagates. Failures
     * in the external routine's notifyLogout are only logged, so removeSession continues either
     * way.
     */
    public void notifySessionClose(SessionCloseInfo scInfo) {
        IBMSpecific.s_notifyLogout(scInfo);
        try {
            ExtRoutine.get().notifyLogout(scInfo);
        } catch (ExtRoutineException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                final String methodName = "notifySessionClose";
                XLog.zIMPLerror("com.pelrara.sync.util", className, methodName, 669, 0, "notifyLogout() failed e=" + e, e);
            }
        }
    }

    /**
     * Returns true if at least one session matched and was closed. Exceptions are logged at FINEST
     * and swallowed, and the flag keeps whatever value it had reached. Iterating the snapshot list
     * allows removeSession to change the maps inside the loop.
     */
    public boolean reapExistingSession(String loginName, String deviceName, String operationKey,
            ActionConstants.SyncProtocol syncProtocol) {
        final String methodName = "reapExistingSession";
        boolean reaped = false;

        // Validate the parm list
        if (loginName == null || deviceName == null || deviceName.isEmpty()) {
            return reaped;
        }

        try {
            // Find sessions for this loginName and device name and close their session.
            List<SessionInfo> sins = lookupByLoginName(loginName);
            for (SessionInfo s : sins) {
                // Null operation keys or sync protocols mean that the match in the device name is sufficient.
                if (deviceName.equals(s.getDeviceName())
                        && (null == operationKey || operationKey.equals(s.getOperationKey()))
                        && (null == syncProtocol || syncProtocol == s.getProtocolType())) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest(
                                "com.pelrara.sync.util",
                                className,
                                methodName,
                                698,
                                0,
                                "Old session with loginName=" + loginName + ", deviceName=" + deviceName
                                        + ", operationKey=" + operationKey + ", syncProtocol=" + syncProtocol + " will be etherealized/reaped.");
                    }
                    removeSession(s, SessionMgr.ExpireTypes.ETHEREALIZE_SESSION_REAP);
                    reaped = true;
                }
            }
        } catch (Exception e) {
            // Ignore this exception.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", className, methodName, 708, 0, "Exception while trying to reap existing sessions.  Ignoring this exception: ", e);
            }
        }
        return reaped;
    }

    /**
     * Same loop as removeAllSessions except for the expire reason (ETHEREALIZE here, PASSIVE
     * there), which the logout hooks receive.
     */
    public void reapAllSessions() {
        final String methodName = "reapAllSessions";

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", className, methodName, 720, 0);
        }

        List<String> sids = getAllSessionIDs();
        for (String sid : sids) {
            removeSession(sid, SessionMgr.ExpireTypes.ETHEREALIZE_SESSION_REAP);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", className, methodName, 726, 0, sids.size());
        }
    }

    public void removeAllSessions() {
        final String methodName = "removeAllSessions";

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", className, methodName, 734, 0);
        }

        List<String> sids = getAllSessionIDs();
        for (String sid : sids) {
            removeSession(sid, SessionMgr.ExpireTypes.PASSIVE_SESSION_REAP);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", className, methodName, 740, 0, sids.size());
        }
    }

    /**
     * Logout hooks run before the maps change, so they run even when the session was already
     * removed. The return value tells whether it was still in the map, and the push server is told
     * about the logout either way.
     */
    private boolean removeSession(SessionInfo session, int expireType) {
        final String methodName = "removeSession";
        boolean removed = false;
        if (session == null) {
            return false;
        }

        final String sessionId = session.getSessionID();

        if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.util", className, methodName, 761, 0, "SESSION DEATH Session ID=" + sessionId
                    + ", Login Name=" + session.getLoginName() + ", Device Name=" + session.getDeviceName() + " type="
                    + ExpireTypes.getString(expireType));
        }

        final SessionCloseInfo scInfo = new SessionCloseInfo(sessionId, session.getLoginName(), session.getDeviceName(),
                expireType, session.getSyncCanceledForRequeue(), session.getASSyncKeyResponse(), session.getDeviceType());

        notifySessionClose(scInfo);

        synchronized (sessions) {
            SessionInfo removedSession = sessions.remove(sessionId);
            removed = null != removedSession;
            // The list is removed and put back only while it still holds IDs. For example, with
            // sessions A and B, removing A leaves [B]; removing B then drops the login.
            List<String> acctList = accounts.remove(session.getLoginName());
            if (null != acctList) {
                acctList.remove(sessionId);
                if (!acctList.isEmpty()) {
                    accounts.put(session.getLoginName(), acctList);
                }
            }
        }

        // Pending push notifications move to now for every device except "primesync"; for that
        // device they move only when the current thread is not a THREAD_TYPE_PS thread.
        boolean bMovePendingPSToNow = !"primesync".equals(session.getDeviceName());
        if (!bMovePendingPSToNow) {
            // for prime sync, move pending notifications to now only when not on a type 1 thread
            bMovePendingPSToNow = (ThreadPool.THREAD_TYPE_PS != ThreadPool.getInstance().getCurrentType());
        }

        PushServer pushServer = PushServer.getInstance();
        if (pushServer != null) {
            pushServer.notifyLogout(session.getLoginName(), bMovePendingPSToNow);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", className, methodName, 805, 0, sessionId, ExpireTypes.getString(expireType),
                    "removed=" + removed);
        }
        return removed;
    }

    /**
     * A null or unknown ID returns false. The reason is TOO_MANY_SESSION_REAP when the session has
     * a fatal operation recorded, and DEFAULT_SESSION_REAP otherwise.
     */
    public boolean removeSession(String sessionId) {
        boolean removed = false;
        if (null != sessionId) {
            SessionInfo session = lookupBySessionId(sessionId, false);
            if (null != session) {
                removed = removeSession(session, (null == session.getFatalOperation()) ? SessionMgr.ExpireTypes.DEFAULT_SESSION_REAP
                        : SessionMgr.ExpireTypes.TOO_MANY_SESSION_REAP);
            } else if (XLog.isLoggable(XLog.FINE)) {
                final String methodName = "removeSession";
                XLog.zIMPLfine("com.pelrara.sync.util", className, methodName, 829, 0, "Session " + sessionId
                        + " was not found in the SessionMgr when trying to remove it.");
            }
        }
        return removed;
    }

    public boolean removeSession(String sessionId, int expireType) {
        // An unknown ID looks up as null, so removeSession returns false without logging.
        return removeSession(lookupBySessionId(sessionId, false), expireType);
    }

    /**
     * Registers a session built by the caller, under the same duplicate-ID check as logon.
     */
    public void setupSession(SessionInfo s) {
        addSession(s);
    }
}
