/*
 * Retrieves Notes profile documents from one fixed server and database, and also asks the native
 * layer for that server's level and for policy data in the same database. getProfileDocument first
 * tries the thread's user session. When that gives nothing or fails, it runs a fixup on a pooled
 * thread that sets $PublicAccess to 1 under a server session, then tries again. Domino failures
 * become CAException or CanceledSyncException. All database opens go through
 * Dispatch.getDispatchThreadData(). The fixup hands off through the runnable's monitor: the caller
 * waits with a configured timeout, and the worker signals in its finally block.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ThreadPool;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Keeps only the two names and reopens the database through getDatabaseWithFailover on each call,
 * so an instance holds no Domino objects between calls.
 */
public class ProfileAccessor {

    /**
     * Database path passed to every getDatabaseWithFailover call; set once in the constructor and
     * never null.
     */
    private final String databaseName;

    private final String serverName;

    /**
     * Constructs a ProfileAccessor object
     */
    public ProfileAccessor(String newServerName, String newDBName)
            throws CAException {
        // Only null is rejected; empty strings are accepted as given.
        if ((null == newServerName) || (null == newDBName)) {
            String debugInfo = "Invalid parameters " + "Server='" + newServerName
                    + "' database Name='" + newDBName + "'";
            throw new CAException((short) 112,
                    (short) 34, "", debugInfo);
        }
        serverName = newServerName;
        databaseName = newDBName;
    }

    /**
     * Gets the profile document, creating it if it does not exist.
     */
    public Document getProfileDocument(String profileName, String profileUser)
            throws CAException {
        // Delegates with bCreateProfile true, so the overload below is asked to create a missing
        // profile rather than return null for it.
        return getProfileDocument(profileName, profileUser, true);
    }

    /**
     * Gets the profile document, first with a user session and then, if
     * needed, with the server session.
     */
    public Document getProfileDocument(String profileName, String profileUser,
            boolean bCreateProfile) throws CAException, CanceledSyncException {
        Document document = null;
        // Only profileName is checked; profileUser may be null and is passed on unchanged to the
        // native lookup and the fixup.
        if (null == profileName) {
            String debugInfo = "Invalid parameters " + "Profile Name="
                    + profileName + ", Profile User=" + profileUser;
            throw new CAException((short) 802,
                    (short) 34, "", debugInfo);
        }

        //
        // First try to get the profile document with a user session, if this
        // thread has one active.  If that does not succeed, fix up the
        // profile's public access level and try again.
        //
        Session notesSession = Dispatch.getDispatchThreadData()
                .getNotesSessionEither(true);
        // Without an active user session, clearing notesSession skips both the user-session
        // attempt and the fixup, leaving one server-session attempt below.
        if ( !Dispatch.getDispatchThreadData().isUserSessionActive()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog
                        .zIMPLfinest(
                                "com.pelrara.sync.dca.access",
                                "ProfileAccessor",
                                "getProfileDocument",
                                113,
                                0,
                                "Thread is already using a server session, so skipping getting the profile document with a user session");
            }
            notesSession = null;
        }
        Exception eUserSession = null;
        if (null != notesSession) {
            try {
                // First attempt, with user sessions allowed. With bCreateProfile false, a null
                // result means the profile does not exist, so null is returned at once with no
                // fixup or retry.
                document = this.getProfileDocumentImpl(profileName,
                        profileUser, bCreateProfile, true);
                if ((null == document) && !bCreateProfile) {
                    return null;
                }
            } catch (Exception e) {
                // The exception is held rather than thrown, so the fixup and second attempt can
                // still run; it is raised later only if no document is ever obtained.
                eUserSession = e;
            }
            // Both branches log the same text; they differ only in whether the held exception is
            // attached.
            if ((null == document) || (null != eUserSession)) {
                if (null == eUserSession) {
                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog
                                .zIMPLfiner(
                                        "com.pelrara.sync.dca.access",
                                        "ProfileAccessor",
                                        "getProfileDocument",
                                        141,
                                        0,
                                        "Error getting Profile document "
                                                + profileName
                                                + " for profile user "
                                                + profileUser
                                                + " with the user session, so attempting fixup with the server session.  "
                                                + "document=" + document + ".  "
                                                + "bCreateProfile="
                                                + bCreateProfile + ".");
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog
                                .zIMPLfiner(
                                        "com.pelrara.sync.dca.access",
                                        "ProfileAccessor",
                                        "getProfileDocument",
                                        147,
                                        0,
                                        "Error getting Profile document "
                                                + profileName
                                                + " for profile user "
                                                + profileUser
                                                + " with the user session, so attempting fixup with the server session.  "
                                                + "document=" + document + ".  "
                                                + "bCreateProfile="
                                                + bCreateProfile + ".",
                                        eUserSession);
                    }
                }
            }
        }

        Exception eServerSession = null;
        // The second attempt runs only if there is still no document and either the user session
        // was skipped or fixupProfile reports that it rewrote $PublicAccess. If the fixup returns
        // false after a failed user attempt, there is no retry and the user-session outcome
        // decides the result.
        if ((null == document)
                && ((null == notesSession) || fixupProfile(Dispatch
                        .getDispatchThreadData().getDbInfo(), profileName,
                        profileUser, bCreateProfile))) {
            //
            // We either didn't try to get the document with a user session,
            // or the fixup of the publicAccess level in the profile updated
            // it.  Either way, try to get the document again.
            //
            try {
                // User sessions are allowed here only if one was tried first, so after a
                // successful fixup the retry goes through the user session again; with no user
                // session it uses the server session.
                document = this.getProfileDocumentImpl(profileName,
                        profileUser, bCreateProfile, (null != notesSession));
                if ((null == document) && !bCreateProfile) {
                    return null;
                }
            } catch (Exception e) {
                eServerSession = e;
            }
        }

        // Example: the user attempt throws, the fixup updates, and the retry throws too;
        // eUserSession is raised because the user-session error is checked first. If neither
        // attempt threw but the document is still null, no branch throws and null is returned
        // below.
        if (null == document) {
            String debugInfo = "Invalid DOC=" + document + ", "
                    + "Profile Name=" + profileName + ", " + "Profile User="
                    + profileUser;

            if (null != eUserSession) {
                // Throw the exception from the user session.
                if (eUserSession instanceof NotesException) {
                    NotesException notesEx = (NotesException) eUserSession;
                    // The Domino status id is mapped to a CA error code; code 36 is raised as
                    // CanceledSyncException with the NotesException as cause, skipping the SEVERE
                    // log.
                    short errcode = Status
                            .getErrorCodeBasedOffDominoStatus(notesEx.id);
                    if (36 == errcode) {
                        throw new CanceledSyncException(debugInfo, notesEx);
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access",
                                "ProfileAccessor", "getProfileDocument", 192,
                                0, debugInfo, notesEx);
                    }

                    // Any other mapped code becomes a CAException with task 112, keeping the Notes
                    // text and the original exception.
                    throw new CAException((short) 112,
                            errcode, notesEx.text, debugInfo, notesEx);
                }
                // A non-Notes error is rethrown through a cast to CAException, the other checked
                // type getProfileDocumentImpl declares.
                throw (CAException) eUserSession;
            } else if (null != eServerSession) {
                // Throw the exception from the second attempt.
                if (eServerSession instanceof NotesException) {
                    NotesException notesEx = (NotesException) eServerSession;
                    short errcode = Status
                            .getErrorCodeBasedOffDominoStatus(notesEx.id);
                    if (36 == errcode) {
                        throw new CanceledSyncException(debugInfo, notesEx);
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access",
                                "ProfileAccessor", "getProfileDocument", 209,
                                0, debugInfo, notesEx);
                    }

                    throw new CAException((short) 112,
                            errcode, notesEx.text, debugInfo, notesEx);
                }
                throw (CAException) eServerSession;
            }
        } else {
            // We found a valid profile document, so add it to the content store
            // so it can be recycled when processing is finished.
            ContentStore.addDominoObject(document);
        }
        return document;
    }

    /**
     * Package-private worker shared by both attempts and FixupProfileRunnable. It opens the
     * database for the requested session kind and asks the native layer for the profile, passing
     * bCreateProfile through. It does not register the result with ContentStore, so each caller
     * handles recycling itself.
     */
    Document getProfileDocumentImpl(String profileName, String profileUser,
            boolean bCreateProfile, boolean bIsUserSessionAllowed)
            throws CAException, NotesException {
        Document document = null;
        try {
            // Repeated here because FixupProfileRunnable calls this method directly, bypassing the
            // public overloads.
            if (null == profileName) {
                String debugInfo = "Invalid parameters " + "Profile Name="
                        + profileName + ", Profile User=" + profileUser;
                throw new CAException((short) 802,
                        (short) 34, "", debugInfo);
            }
            //
            // Open the database
            //
            Database database = Dispatch.getDispatchThreadData()
                    .getDatabaseWithFailover(serverName, databaseName, false,
                            bIsUserSessionAllowed);

            // A handle that exists but is not open is treated the same as no handle.
            if ((null == database) || !database.isOpen()) {
                //
                // This is bad, there is no database to work with
                //
                int status = Dispatch.getDispatchThreadData()
                        .getDatabaseOpenStatus();
                short caErrorCode = 23;

                if ((716 == status)
                        || (950 == status)
                        || (951 == status)
                        || (5004 == status)
                        || (678 == status)) {
                    caErrorCode = 39;
                } else if (2055 == status) {
                    caErrorCode = 37;
                } else if (413 == status) {
                    caErrorCode = 36;
                } else if (0 == status) {
                    // A zero status is reported in the message as 1196, shown in hex as 0x4ac,
                    // with code 39, so the text never shows 0x0.
                    status = 1196;
                    caErrorCode = 39;
                }
                String debugInfo = "Database cannot be opened with status of 0x"
                        + Integer.toHexString(status) + ".  " + "Server="
                        + serverName + " database=" + databaseName;
                CAException cae = new CAException(
                        CAException.TASK_PROFILE_OPEN_DB, caErrorCode, "",
                        debugInfo);
                // The error type and names are set on the exception so callers can read them
                // without parsing debugInfo.
                cae.setCaErrorType((short) 2);
                cae.setServer(serverName);
                cae.setDatabase(databaseName);
                throw cae;
            }

            // Uses the server of the database actually opened, which getDatabaseWithFailover may
            // pick, rather than the serverName field.
            document = Dispatch
                    .getNativeAccess()
                    .getProfileDoc(database.getServer(), database, profileName,
                            profileUser, bCreateProfile);
        } catch (NotesException notesEx) {
            // NotesException is rethrown unchanged; CAException is not caught here and propagates
            // directly.
            throw notesEx;
        }

        return document;
    }

    /**
     * A non-static inner class, so run can call the outer getProfileDocumentImpl with the outer
     * instance's server and database. The caller waits on this object's monitor. The finally block
     * of run sets isDone and notifies under that monitor, so the waiter wakes whether the fixup
     * succeeded, failed or found nothing.
     */
    final class FixupProfileRunnable implements Runnable {

        private final DominoDBInfo dbInfo;

        private final String profileName;

        private final String profileUser;

        private final boolean isCreateProfile;

        private final int status = 0;

        /**
         * Set only after a successful save; fixupProfile reads it once its wait ends.
         */
        private boolean isUpdated = false;

        /**
         * Guarded by this object's monitor, both here and in fixupProfile's check before waiting.
         */
        private boolean isDone = false;

        FixupProfileRunnable(DominoDBInfo _dbInfo, String _profileName,
                String _profileUser, boolean _isCreateProfile) {
            dbInfo = _dbInfo;
            profileName = _profileName;
            profileUser = _profileUser;
            isCreateProfile = _isCreateProfile;
        }

        public int getStatus() {
            return status;
        }

        public boolean isUpdated() {
            return isUpdated;
        }

        public boolean isDone() {
            synchronized (this) {
                return isDone;
            }
        }

        public void run() {
            Document document = null;
            try {
                // Copies the caller's DominoDBInfo into this pool thread's dispatch data before
                // the database is opened, and passes false so only a server session is used.
                Dispatch.getDispatchThreadData().setDbInfo(dbInfo);
                document = getProfileDocumentImpl(profileName, profileUser,
                        isCreateProfile, false);
                ContentStore.addDominoObject(document);
                // A missing or invalid profile leaves isUpdated false, so fixupProfile returns
                // false and getProfileDocument does not retry.
                if (null == document) {
                    return;
                }
                if ( !document.isValid()) {
                    return;
                }
                //
                // Make sure $PublicAccess is set to 1
                //
                int currentValue = document.getItemValueInteger("$PublicAccess");
                // Only a value other than 1 is rewritten, so an already correct profile is not
                // saved and isUpdated stays false, which also suppresses the retry.
                if (1 != currentValue) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog
                                .zIMPLinfo(
                                        "com.pelrara.sync.dca.access",
                                        "ProfileAccessor$FixupProfileRunnable",
                                        "run",
                                        365,
                                        0,
                                        "Updating $PublicAccess in profile "
                                                + profileName + " for user "
                                                + profileUser + " from "
                                                + currentValue + " to 1");
                    }
                    // isUpdated is set only after save returns, so a replace or save that throws
                    // leaves it false.
                    document.replaceItemValue("$PublicAccess", 1);
                    document.save();
                    isUpdated = true;
                }
            } catch (Exception e) {
                // Errors are logged and swallowed; the caller sees only isUpdated, which stays
                // false unless the save completed.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog
                            .zIMPLerror(
                                    "com.pelrara.sync.dca.access",
                                    "ProfileAccessor$FixupProfileRunnable",
                                    "run",
                                    374,
                                    0,
                                    "Error trying to fixup profile "
                                            + profileName + " for user "
                                            + profileUser, e);
                }
            } finally {
                // Recycling happens on every path. Setting isDone and notifying come last and
                // under the monitor, so the waiting caller resumes only after the document is
                // released.
                ContentStore.recycleDominoObject(document);
                synchronized (this) {
                    isDone = true;
                    notifyAll();
                }
            }
        }

        @Override
        public String toString() {
            // Example: a name such as
            // com.pelrara.sync.dca.access.ProfileAccessor$FixupProfileRunnable becomes
            // ProfileAccessor$FixupProfileRunnable, because only the last dot is cut.
            String classSimpleName = this.getClass().getName();
            if (null != classSimpleName) {
                int indexLastDot = classSimpleName.lastIndexOf('.');
                // The bound check keeps a name ending in a dot from being cut down to an empty
                // string.
                if ((-1 != indexLastDot)
                        && (indexLastDot < (classSimpleName.length() - 1))) {
                    classSimpleName = classSimpleName
                            .substring(indexLastDot + 1);
                }
            }
            return classSimpleName + '@' + Integer.toHexString(hashCode());
        }

    }

    /**
     * Update a user profile in the database with the correct public
     * access level.
     */
    public boolean fixupProfile(DominoDBInfo dbInfo, String profileName,
            String profileUser, boolean isCreateProfile) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ProfileAccessor",
                    "fixupProfile", 423, 0, "profileName=" + profileName,
                    "profileUser=" + profileUser, "isCreateProfile="
                            + isCreateProfile);
        }

        // Returns false whenever the fixup is disabled, throws, finds nothing to change, or has
        // not set isUpdated by the time the wait ends.
        int status = 0;
        boolean isUpdated = false;
        try {
            // With NTS_PROFILE_FIXUP_ENABLED off nothing runs and false is returned, so
            // getProfileDocument skips its retry.
            if (Configuration.NTS_PROFILE_FIXUP_ENABLED.getBoolean()) {
                FixupProfileRunnable fpr = new FixupProfileRunnable(dbInfo,
                        profileName, profileUser, isCreateProfile);

                // Submits fpr to the thread pool as a misc-type task labeled with the profile
                // name, passing the traveler user from dbInfo.
                ThreadPool
                        .getInstance()
                        .run(
                                ThreadPool.THREAD_TYPE_MISC,
                                dbInfo.getTravelerUser(),
                                null,
                                "Fixup Profile " + profileName,
                                null,
                                false,
                                fpr,
                                null,
                                null);

                // isDone is checked inside the same monitor the runnable notifies under. A fixup
                // that already finished is not waited on, and a notify cannot slip between the
                // check and the wait. Only one wait is made; if the timeout expires first, the
                // result is read while the runnable may still be running. A timeout of 0 makes
                // wait block until notified.
                synchronized (fpr) {
                    if ( !fpr.isDone()) {
                        fpr.wait(Configuration.NTS_PROFILE_FIXUP_TIMEOUT
                                .getLong());
                    }
                }
                status = fpr.getStatus();
                isUpdated = fpr.isUpdated();
            }
        } catch (Exception e) {
            // Any error here, including an interrupted wait or a pool failure, is logged and
            // yields false.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog
                        .zIMPLerror("com.pelrara.sync.dca.access",
                                "ProfileAccessor", "fixupProfile", 451, 0,
                                "Error trying to fixup profile " + profileName
                                        + " for user " + profileUser, e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ProfileAccessor",
                    "fixupProfile", 454, 0, "profileName=" + profileName,
                    "profileUser=" + profileUser, "isCreateProfile="
                            + isCreateProfile, "Updated=" + isUpdated,
                    "Status=" + Integer.toHexString(status));
        }

        return isUpdated;
    }

    /**
     * Gets the Domino Server version
     */
    public int getServerLevel(String user) {
        // Stays 0 when the database cannot be opened or a NotesException occurs, so 0 is the
        // failure value callers see.
        int serverLevel = 0;
        try {
            // Open the database
            Database database = Dispatch.getDispatchThreadData()
                    .getDatabaseWithFailover(serverName, databaseName, false,
                            NativeAccess.useUserSession(user));
            if ((null == database) || !database.isOpen()) {
                // This is bad, there is no database to work with
                String debugInfo = "Database cannot be opened.  " + "Server="
                        + serverName + " database=" + databaseName;
                // This exception is built only to be logged; it is not thrown, and 0 is returned.
                CAException cae = new CAException(CAException.TASK_PROFILE_OPEN_DB,
                        (short) 39, "", debugInfo);
                cae.setServer(serverName);
                cae.setDatabase(databaseName);
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor",
                            "getServerLevel", 486, 0, cae);
                }
                return serverLevel;
            }
            // The server and file path of the opened database, not the fields, identify what the
            // native layer queries.
            serverLevel = Dispatch.getNativeAccess().getDominoServerLevel(
                    database.getServer(), database.getFilePath());
        } catch (NotesException notesEx) {
            String debugInfo = "Error getting Domino version: "
                    + "Server Name=" + serverName + ", " + "Database="
                    + databaseName;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor",
                        "getServerLevel", 497, 0, debugInfo, notesEx);
            }
        }
        return serverLevel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("ProfileAccessor={ databaseName=").append(databaseName);
        sb.append(" serverName=").append(serverName);
        sb.append("} ");
        return sb.toString();
    }

    public int hasPolicy(DominoDBInfo dbInfo) {
        // 1 is the default and is returned on every skip and failure path, so callers cannot tell
        // a failure from a skipped check.
        int policyFound = 1;

        // Two Configuration install modes and NTS_POLICY_DISABLE return before any database is
        // opened.
        if (Configuration.isOutlookOnlyServer()) {
            return policyFound;
        }
        try {
            if (Configuration.isInstallLotusLive() || Configuration.NTS_POLICY_DISABLE.getBoolean()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access",
                            "ProfileAccessor", "hasPolicy", 533, 0,
                            "Returning policyFound=" + policyFound + " ntsTurnOffPolicy=" + Configuration.NTS_POLICY_DISABLE.getBoolean());
                }
                return policyFound;
            }

            // Open the database
            Database database = Dispatch.getDispatchThreadData().getDatabaseWithFailover(
                            serverName, databaseName, false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
            // This CAException is thrown inside the try and caught by the generic catch below, so
            // it is only logged and 1 is returned.
            if ((null == database) || !database.isOpen()) {
                // This is bad, there is no database to work with
                String debugInfo = "Database cannot be opened.  " + "Server=" + serverName + " database=" + databaseName;
                throw new CAException(CAException.TASK_PROFILE_OPEN_DB, (short) 39, "", debugInfo);
            }

            // The session kind was chosen from the login user's CN, while the catches below log
            // the mail owner's CN.
            policyFound = Dispatch.getNativeAccess().hasTravelerPolicy(database.getServer(), dbInfo);
        } catch (NotesException notesEx) {
            String debugInfo = ", Policy User=" + dbInfo.getMailOwnerCN();
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor", "hasPolicy", 556, 0, debugInfo, notesEx);
            }
        } catch (Exception ex) {
            String debugInfo = ", Policy User=" + dbInfo.getMailOwnerCN();
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor", "hasPolicy", 563, 0, debugInfo, ex);
            }
        }

        return policyFound;
    }

    public boolean updatePolicy(String policyUser) {
        // True only when the native updatePolicy call reports it; open failures and exceptions are
        // logged and give false.
        boolean updated = false;
        try {
            // Open the database
            Database database = Dispatch.getDispatchThreadData()
                    .getDatabaseWithFailover(serverName, databaseName, false,
                            NativeAccess.useUserSession(policyUser));

            if ((null == database) || !database.isOpen()) {
                // This is bad, there is no database to work with
                String debugInfo = "Database cannot be opened.  " + "Server="
                        + serverName + " database=" + databaseName;
                // As in getServerLevel, this exception is only logged and never thrown.
                CAException cae = new CAException(CAException.TASK_PROFILE_OPEN_DB,
                        (short) 39, "", debugInfo);
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access",
                            "ProfileAccessor", "updatePolicy", 593, 0, cae);
                }
                return updated;
            } else {
                // Passes the opened database's server and file path, which may differ from the
                // fields after failover.
                updated = Dispatch.getNativeAccess().updatePolicy(database.getServer(), policyUser,
                        database.getFilePath());
            }
        } catch (NotesException notesEx) {
            String debugInfo = ", Policy User=" + policyUser;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor",
                        "updatePolicy", 606, 0, debugInfo, notesEx);
            }
        } catch (Exception ex) {
            String debugInfo = ", Policy User=" + policyUser;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileAccessor",
                        "updatePolicy", 612, 0, debugInfo, ex);
            }
        }

        return updated;
    }
}
