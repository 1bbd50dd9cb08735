package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Stats;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Supports native methods for access to data stored in Domino databases.
 */
public class NativeAccess implements IDominoConstants {

    /**
     * Native processing of a notice.
     */
    private native int jniProcessNotice(String iDbPath, String iServer, String iDbPath2, int iFlags, int iEvent,
            String iLabel, boolean bReplicated, boolean bEnabled, String iFolderUNID, String iTopicUNID,
            NoticeObject iFileType, String iMessageID, String iUNID);

    /**
     * Copies a rich text item between databases.
     */
    private native int jniCopyRichTextItem(String server, String inputDBpath, String outputDBpath, int i,
            int inputNoteID, String item);

    /**
     * Calls native function to check, if a user specifed has traveler policy.
     * 
     * @param server - server name that traveler obtains from DB.
     * @param dbinfo - DBInfo object
     * @return Noteid of traveler policy
     */
    public int hasTravelerPolicy(String server, DominoDBInfo dbinfo) {
        int iStatus = 0;

        if (isInitialized()) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            // The native call fills in the explicit policy on the passed dbinfo; the result is
            // used just below.
            iStatus = jniHasTravelerPolicy(getUniqueToken(), server, dbinfo.getMailOwnerCN(), dbinfo);

            Stats.inc("NameLookup.Source.HasTravelerPolicy.Count");

            // Copy the explicit policy into the cached DBInfo.
            DominoDBInfo cacheDBinfo = UserCacheManager.getInstance().getDBInfo(dbinfo.getTravelerUser());
            if (null != cacheDBinfo) {
                cacheDBinfo.setExplicitPolicy(dbinfo.getExplicitPolicy());
            }
        }

        return iStatus;
    }

    /**
     * Calls native function to check, if a user specifed has traveler policy.
     * 
     * @param token - unique token
     * @param server - server name
     * @param mailOwnerCN - mail owner common name
     * @param dbInfo - DBInfo object to to set
     */
    private native int jniHasTravelerPolicy(String token, String server, String mailOwnerCN, DominoDBInfo dbInfo);

    /**
     * Calls native Domino API function to get Domino version level of a Domino Server
     * 
     * @param server - server name
     * @param database - database name
     */
    public int getDominoServerLevel(String server, String database) {
        int buildLevel = 0;
        if (isInitialized()) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            buildLevel = jniGetDominoServerLevel(getUniqueToken(), server, database);
        }
        return buildLevel;
    }

    /**
     * Calls native Domino API function to get Domino version level of a Domino Server
     */
    protected native int jniGetDominoServerLevel(String token, String server, String database);

    /**
     * Updates the traveler policy for the designeted user.
     * 
     * @param server
     * @param sServerPolicyQualifier
     * @param sUserPolicyQualifier
     * @return true if a policy was found, false otherwise.
     */
    public boolean updatePolicy(String server, String sServerPolicyQualifier, String sUserPolicyQualifier) {
        boolean bHasPolicy = false;

        if (isInitialized()) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            Stats.inc("NameLookup.Source.UpdatePolicy.Count");

            bHasPolicy = jniUpdatePolicy(getUniqueToken(), server, sServerPolicyQualifier, sUserPolicyQualifier);
        }
        return bHasPolicy;
    }

    /**
     * Calls native function to update the traveler policy.
     * 
     * @param token - unique token
     * @param sServer - server name that traveler obtains from DB.
     * @param sServerPolicyQualifier
     * @param sUserPolicyQualifier
     */
    private native boolean jniUpdatePolicy(String token, String sServer, String sServerPolicyQualifier,
            String sUserPolicyQualifier);

    /**
     * Check if user given is allowed to use traveler.
     * 
     * @param sUserName - name to be looked up
     * @param sSource - originator used in statistics
     * @return DominoStatus value
     */
    public int checkTravelerAccessRights(String sUserName, String sSource) {
        // make sure JNI environment is initialized for this thread
        Dispatch.getDispatchThreadData().ensureJNIThreadInited();

        int iStatus = 0;
        if (isInitialized()) {
            // A pattern of ".*" matches every name, so the allowed-list check is skipped for it.
            // Because find() is used, any partial match in the name is enough to allow the user.
            if (!".*".equals(Configuration.NTS_USER_ID_ALLOWED_REGEX.getString())) {
                Pattern userIdsAllowedRegExPattern = ConfigurationPatternCache.getInstance().getPattern(
                        Configuration.NTS_USER_ID_ALLOWED_REGEX, true);

                if ((null != userIdsAllowedRegExPattern)
                        && (!userIdsAllowedRegExPattern.matcher(sUserName).find())) {
                    // A rejected name returns at once, without the native check and without
                    // updating the statistics.
                    return 36;
                }
            }

            // An empty denied pattern disables the denied-list check. Here too a partial match is
            // enough, and a denied match wins over an allowed match.
            if (!"".equals(Configuration.NTS_USER_ID_DENIED_REGEX.getString())) {
                Pattern userIdsDeniedRegExPattern = ConfigurationPatternCache.getInstance().getPattern(
                        Configuration.NTS_USER_ID_DENIED_REGEX, true);

                if ((null != userIdsDeniedRegExPattern) && (userIdsDeniedRegExPattern.matcher(sUserName).find())) {
                    return 36;
                }
            }

            // When native access checking is disabled, the method returns 0 for any name that got
            // past the pattern checks.
            if (Configuration.NTS_ACCESS_ENABLED.getBoolean()) {
                long sTime = System.currentTimeMillis();
                iStatus = jniCheckTravelerAccessRights(sUserName);
                long deltaTimeMSec = System.currentTimeMillis() - sTime;

                // The histogram records whole seconds, so a check that took 1999 ms counts as 1
                // and anything under 1000 ms counts as 0.
                Stats.inc("CheckAccesRights." + "Source." + sSource + ".Count");
                // histogram of check times per returned status
                Stats.addToHistogram("CheckAccesRights.Time.Histogram." + iStatus + ".",
                        Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                        (int) (deltaTimeMSec / 1000));

            }
        }
        return iStatus;
    }

    /**
     * Calls native function to check if a user passed as parameter is allowed traveler application
     * 
     * @param userName
     */
    protected native int jniCheckTravelerAccessRights(String userName);

    /**
     * Find folder in given database by given nodeID
     * 
     * @param server - server name
     * @param dbPath - path to db to search
     * @param nodeID - note id of document to search folder for
     * @param folderUNID OUT parm for UNID of folder if found
     * @return true if folder is found, or false if there is no such
     */
    public boolean findFolderForNoteId(String server, String dbPath, int nodeID, StringBuilder folderUNID) {
        boolean bFound = false;

        if (isInitialized()) {
            long sTime = System.currentTimeMillis();

            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            bFound = jniFindFolderForNoteId(getUniqueToken(), server, dbPath, nodeID, folderUNID);

            long eTime = System.currentTimeMillis();
            long timeTaken = eTime - sTime;

            // As in the access check, the elapsed milliseconds go in as whole seconds; 2500 ms is
            // recorded as 2.
            Stats.addToHistogram("DCA.FindFolderForNoteID.Histogram.", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (timeTaken / 1000));

            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.dca.access", "NativeAccess", "findFolderForNoteId", 3906, 0,
                        "Search for folder completed for note id " + Integer.toHexString(nodeID) + ". Found=" + bFound
                                + ",  elapsed time=" + timeTaken + "ms, folder UNID='" + folderUNID + "', server="
                                + server + ", database=" + dbPath);
            }
        }

        return bFound;
    }

    /**
     * Run lookup code that handles folder to note relationship
     * 
     * @param token - unique token
     * @param server - server name
     * @param dbpath - path to db to search
     * @param docid - note id of document to search folder for
     * @param folderunid OUT parm for UNID of folder if found
     * @return true if folder is found, or false if there is no such
     */
    protected native boolean jniFindFolderForNoteId(String token, String server, String dbpath, int docid,
            StringBuilder folderunid);

    /**
     * Processes encrypted note
     *
     * @param command - type of the encryption operation to perform
     * @param dcaDocument - document to process
     * @param userName - user name
     * @param password - password of the user
     */
    public Status processEncryptedNote(int command, DCADocument dcaDocument, String userName, String password) {
        // The password is logged in clear only when masking is switched off and the BVT setting is
        // on; in every other combination it is replaced by "***".
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "processEncryptedNote", 3942, 0,
                    "command=" + command,
                    "password=" + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean() || !Configuration.NTS_BVT
                            .getBoolean() ? "***" : password), "dcaDocument=" + dcaDocument);
        }

        // The status starts out as the success value and is only overwritten by the checks below
        // or by the native return code.
        Status status = new Status((short) 1, (short) 1);

        if (!this.isInitialized()) {
            status.setType((short) 2);
            status.setActionType((short) 37);
        } else if (!Configuration.isInstallLotusLive() && ((null == password) || (0 == password.length()))) {
            // blank password check is disabled under LotusLive
            status.setType((short) 2);
            status.setErrorCode((short) 32);
        } else if (null == dcaDocument) {
            status.setType((short) 2);
            status.setErrorCode((short) 34);
            status.setErrorDesc("Invalid parameter dcaDocument=" + dcaDocument);
        } else {
            long sTime = System.currentTimeMillis();

            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            int rc = 0;

            // Testing only: passwords matching the configured bad password pattern fail without calling
            // the native API, so that the retry handling below can be exercised.
            if ((Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_ENABLED.getBoolean())
                    && !"".equals(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX.getString())) {
                Pattern badPasswordRegExPattern = ConfigurationPatternCache.getInstance().getPattern(
                        Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX, true);

                if ((null != badPasswordRegExPattern) && (badPasswordRegExPattern.matcher(password).find())) {
                    rc = 6408; // ERR_SECURE_BADPASSWORD

                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "processEncryptedNote", 3976, 0,
                                "Skipping jniProcessEncryptedNote call and returning ERR_SECURE_BADPASSWORD for known bad password "
                                        + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean()
                                                || !Configuration.NTS_BVT.getBoolean() ? "***" : password));
                    }
                }
            }

            // Only a zero rc reaches the native call, so a simulated bad password never also calls
            // the native API.
            if (0 == rc) {
                // The retry count is read once per call. With a value of 2 and a native call that
                // keeps failing, the loop makes up to 3 calls (the first try plus 2 retries); a
                // value of 0 or less gives exactly one call.
                int iRetriesRemaining = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_COUNT.getInt();

                // call jniProcessEncryptedNote as long as it fails, we still have retries to
                // do, and the quit flag is not set yet
                while (!Dispatch.isQuitRequested()) {
                    // The setting is read on every pass, so changing it takes effect on the next
                    // attempt. When it is on, all encryption calls on this instance run one at a
                    // time under the shared lock.
                    if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED.getBoolean()) {
                        synchronized (LOCK_ENCRYPTION_API_CALLS) {
                            rc = jniProcessEncryptedNote(getUniqueToken(), command, dcaDocument, userName, password,
                                    Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(),
                                    isIDVaultCrossDomainForUser(userName));
                        }
                    } else {
                        rc = jniProcessEncryptedNote(getUniqueToken(), command, dcaDocument, userName, password,
                                Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(),
                                isIDVaultCrossDomainForUser(userName));
                    }

                    // A retry is only attempted after a non-zero rc, while retries remain, and
                    // while shutdown has not been requested; otherwise the loop ends with the last
                    // rc.
                    if ((rc != 0) && (0 < iRetriesRemaining) && (!Dispatch.isQuitRequested())) {
                        try {
                            long iRetryWaitTime = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_WAIT
                                    .getLong();

                            // A wait of zero or less retries at once without sleeping.
                            if (0 < iRetryWaitTime) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess",
                                            "processEncryptedNote", 4014, 0,
                                            "jniProcessEncryptedNote failed with rc=0x" + Integer.toHexString(rc)
                                                    + ", but " + iRetriesRemaining
                                                    + " retries remain, so trying again after waiting for "
                                                    + iRetryWaitTime + "ms.");
                                }

                                // An interrupt or any other exception during the wait is
                                // swallowed, and the next attempt follows straight away.
                                Thread.sleep(iRetryWaitTime);
                            } else {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess",
                                            "processEncryptedNote", 4021, 0,
                                            "jniProcessEncryptedNote failed with rc=0x" + Integer.toHexString(rc)
                                                    + ", but " + iRetriesRemaining
                                                    + " retries remain, so trying again immediately.");
                                }
                            }
                        } catch (java.lang.Exception ignore) {
                        } finally {
                            // The finally block counts the retry as used even when the wait was
                            // cut short, so the loop cannot run past the configured count.
                            --iRetriesRemaining;
                        }
                    } else {
                        break;
                    }
                }
            }

            // The final rc decides the status, whether it came from the last native attempt or
            // from the simulated bad password.
            setStatusFromDominoStatus(rc, status);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "processEncryptedNote", 4037, 0,
                        "DomStatus=" + Integer.toHexString(rc), "noteId=" + dcaDocument.getNoteId(),
                        "command=" + command,
                        "password=" + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean() || !Configuration.NTS_BVT
                                .getBoolean() ? "***" : password), "Elapsed time="
                                + (System.currentTimeMillis() - sTime), "dcaDocument=" + dcaDocument);
            }
        }

        return status;
    }

    /**
     * Calls native function to process the encrypted note
     *
     * @param token - unique token
     * @param command - type of the encryption operation to perform
     * @param dcaDocument - document to process
     */
    private native int jniProcessEncryptedNote(String token, int command, DCADocument dcaDocument, String userName,
            String password, boolean inMemoryIdFileSupported, boolean isIdVaultCrossDomain);

    /**
     * Writes the ID file data to a temporary file, attaches it through the native API and deletes the file again.
     * 
     * @param dbInfo
     * @param idFileData - content of ID file
     * @param password - password for corresponding account
     * @return status of the operation
     */
    public Status attachIdFile(DominoDBInfo dbInfo, byte[] idFileData, String password) {
        Status status = new Status((short) 1, (short) 1);

        int rc = 0;

        if (!this.isInitialized()) {
            status.setType((short) 2);
            // An uninitialized instance sets the action type rather than an error code; the same
            // pattern is used by the other methods that return a Status.
            status.setActionType((short) 37);
        } else if ((null == password) || (0 == password.length())) {
            status.setType((short) 2);
            status.setErrorCode((short) 32);
        } else {
            // A dbInfo that is null or not set, or missing ID data, is rejected before any file is
            // created.
            if ((null == dbInfo) || (!dbInfo.isSet()) || (null == idFileData)) {
                status.setType((short) 2);
                status.setErrorCode((short) 0);
                status.setErrorDesc("Invalid parameter dbInfo='" + dbInfo + " data=" + idFileData);
            } else {
                // create local file, to be deleted from disk after attaching
                String idFileName = Configuration.NTS_DIR_TRAVELER_DATA.getString() + ISyncConstants.FS
                        + getUniqueToken() + "_" + System.currentTimeMillis() % 1000 + ".id";
                FileOutputStream sout = null;

                long sTime = System.currentTimeMillis();
                try {
                    // normalize path separators
                    idFileName = idFileName.replace("\\", ISyncConstants.FS);
                    idFileName = idFileName.replace("/", ISyncConstants.FS);

                    // save to disk
                    File file = new File(idFileName);
                    sout = new FileOutputStream(file);
                    sout.write(idFileData);
                    // The stream is closed before the native call so that all of the ID data has
                    // been written out when the native code reads the file.
                    sout.close();
                    // Setting the stream to null keeps the finally block from closing it a second
                    // time.
                    sout = null;

                    Dispatch.getDispatchThreadData().ensureJNISessionStarted();

                    rc = jniAttachIdFile(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(), idFileName, password,
                            Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean());

                    // The status is set before the file is deleted, so a failed delete is only
                    // logged and does not change the result.
                    setStatusFromDominoStatus(rc, status);

                    // cleanup disk file
                    boolean bFileDeleted = file.delete();
                    if ((!bFileDeleted) && (XLog.isLoggable(XLog.SEVERE))) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "attachIdFile", 4336, 0,
                                "Error Id File (" + idFileName + ") was not deleted");
                    }
                    file = null;

                } catch (IOException ioEx) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "attachIdFile", 4342, 0, ioEx);
                    }
                } finally {
                    if (null != sout) {
                        try {
                            sout.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "attachIdFile", 4359, 0,
                            "DomStatus=" + Integer.toHexString(rc), "Elapsed time="
                            + (System.currentTimeMillis() - sTime), "idFIle=" + idFileName);
                }
            }
        }
        return status;
    }

    /**
     * Calls native function to attach ID file.
     * 
     * @param token - UniqueToken
     * @param server - server of mail file
     * @param dbpath - path to mail file
     * @param idFileName - name of ID file located on disk .
     * @param password - password for the ID file
     * @param inMemoryIdFileSupported - whether the in-memory ID file API is enabled
     * @return DominoStatus
     */
    private native int jniAttachIdFile(String token, String server, String dbpath, String idFileName, String password,
            boolean inMemoryIdFileSupported);

    // Lock object for encryption/decryption/signing/verifying API calls when
    // Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED is enabled
    private final Object LOCK_ENCRYPTION_API_CALLS = new Object();

    /**
     * Converts a Domino full name to an internet address.
     * 
     * @param name - Domino name
     * @param outAddress - OUT address
     * @return status of the operation
     */
    public Status convertFullNameToInternetAddress(String name, StringBuilder outAddress) {
        Status status = new Status((short) 1, (short) 1);

        // Both the name and the output buffer must be present, because the native call writes the
        // address into the buffer.
        if (!isInitialized()) {
            status.setType((short) 2);
            status.setActionType((short) 37);
        } else if ((name == null) || (outAddress == null)) {
            status.setType((short) 2);
            status.setErrorCode((short) 34);
        } else {
            long sTime = System.currentTimeMillis();

            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            // This native call receives no session token, unlike most of the other calls in this
            // class.
            int rc = jniConvertFullNameToInternetAddress(name, outAddress);

            setStatusFromDominoStatus(rc, status);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "convertFullNameToInternetAddress",
                        4108, 0, "DomStatus=" + Integer.toHexString(rc),
                        "Elapsed time=" + (System.currentTimeMillis() - sTime));
            }
        }
        return status;
    }

    /**
     * Calls native function to convert Domino full name to smtp address.
     * 
     * @param name - Domino name
     * @param address - OUT address
     */
    private native int jniConvertFullNameToInternetAddress(String name, StringBuilder address);

    /**
     * Validates encryption recipients
     * 
     * @param msgDoc - message document
     * @param recipientMap map of String,String (ShortName, LongName)
     * @param encryption - type of encryption
     * @param userName - user name
     * @param password - password of the user
     * @return status of the operation
     */
    public Status validateEncryptionRecipients(DCADocument msgDoc, Map<String, String> recipientMap,
            Configuration.SendMailEncryption encryption, String userName, String password) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "validateEncryptionRecipients", 4134, 0,
                    "password="
                    + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean() || !Configuration.NTS_BVT.getBoolean() ? "***"
                            : password), "dcaDocument=" + msgDoc);
        }
        Status status = new Status((short) 1, (short) 1);
        if (!isInitialized()) {
            status.setType((short) 2);
            status.setActionType((short) 37);
        } else if (!Configuration.isInstallLotusLive() && ((null == password) || (0 == password.length()))) {
            // blank password check is disabled for LotusLive
            status.setType((short) 2);
            status.setErrorCode((short) 32);
        } else if (null == msgDoc) {
            status.setType((short) 2);
            status.setErrorCode((short) 34);
            status.setErrorDesc("Invalid parameter dcaDocument=" + msgDoc);
        } else {
            long sTime = System.currentTimeMillis();

            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            int rc = 0;

            // Testing only: passwords matching the configured bad password pattern fail without calling
            // the native API, so that the retry handling below can be exercised.
            if ((Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_ENABLED.getBoolean())
                    && !"".equals(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX.getString())) {
                Pattern badPasswordRegExPattern = ConfigurationPatternCache.getInstance().getPattern(
                        Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX, true);

                if ((null != badPasswordRegExPattern) && (badPasswordRegExPattern.matcher(password).find())) {
                    rc = 6408; // ERR_SECURE_BADPASSWORD

                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "validateEncryptionRecipients",
                                4168, 0,
                                "Skipping jniValidateEncryptionRecipients call and returning ERR_SECURE_BADPASSWORD for known bad password "
                                        + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean()
                                                || !Configuration.NTS_BVT.getBoolean() ? "***" : password));
                    }
                }
            }

            if (0 == rc) {
                // call jniValidateEncryptionRecipients as long as it fails, we still have
                // retries to
                // do, and the quit flag is not set yet
                int iRetriesRemaining = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_COUNT.getInt();
                while (!Dispatch.isQuitRequested()) {
                    // The same lock object is shared with processEncryptedNote, so when the
                    // setting is on, validation and encryption calls on this instance do not
                    // overlap.
                    if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED.getBoolean()) {
                        synchronized (LOCK_ENCRYPTION_API_CALLS) {
                            rc = jniValidateEncryptionRecipients(
                                    getUniqueToken(), 
                                    msgDoc, 
                                    recipientMap, 
                                    encryption.getType(), 
                                    userName, 
                                    password, 
                                    Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(),
                                    isIDVaultCrossDomainForUser(userName)
                            );
                        }
                    } else {
                        rc = jniValidateEncryptionRecipients(
                                getUniqueToken(), 
                                msgDoc, 
                                recipientMap, 
                                encryption.getType(), 
                                userName,
                                password, 
                                Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(),
                                isIDVaultCrossDomainForUser(userName)
                        );
                    }

                    if ((rc != 0) && (0 < iRetriesRemaining) && (!Dispatch.isQuitRequested())) {
                        try {
                            long iRetryWaitTime = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_WAIT
                                    .getLong();

                            if (0 < iRetryWaitTime) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess",
                                            "validateEncryptionRecipients", 4208, 0,
                                            "jniValidateEncryptionRecipients failed with rc=0x"
                                            + Integer.toHexString(rc) + ", but " + iRetriesRemaining
                                            + " retries remain, so trying again after waiting for " + iRetryWaitTime
                                            + "ms.");
                                }
                                Thread.sleep(iRetryWaitTime);
                            } else {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess",
                                            "validateEncryptionRecipients", 4215, 0,
                                            "jniValidateEncryptionRecipients failed with rc=0x"
                                            + Integer.toHexString(rc) + ", but " + iRetriesRemaining
                                            + " retries remain, so trying again immediately.");
                                }
                            }
                        } catch (java.lang.Exception ignore) {
                        } finally {
                            // As above, the retry is counted even when the wait was interrupted.
                            --iRetriesRemaining;
                        }
                    } else {
                        break;
                    }
                }
            }

            setStatusFromDominoStatus(rc, status);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "validateEncryptionRecipients", 4233,
                        0, "DomStatus=" + Integer.toHexString(rc), "noteId=" + msgDoc.getNoteId(),
                        "password=" + (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean()
                                || !Configuration.NTS_BVT.getBoolean() ? "***" : password), "Elapsed time="
                                + (System.currentTimeMillis() - sTime), "dcaDocument=" + msgDoc);
            }
        }
        return status;
    }

    /**
     * Calls native function to validate encryption recipients.
     */
    private native int jniValidateEncryptionRecipients(String token, DCADocument msgDoc,
            Map<String, String> recipientMap, int encryptionType, String userName, String password,
            boolean inMemoryIdFileSupported, boolean isIdVaultCrossDomain);

    /**
     * Deletes the shimmer profile of the user's database.
     * 
     * @param dbInfo - database info of the user
     * @return status of the operation
     */
    public Status deleteShimmerProfile(DominoDBInfo dbInfo) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "deleteShimmerProfile", 4398, 0,
                    "dbInfo=" + dbInfo);
        }
        Status status = new Status((short) 1, (short) 1);
        if (!isInitialized()) {
            status.setType((short) 2);
            status.setActionType((short) 37);
        } else if ((null == dbInfo) || (!dbInfo.isSet())) {
            status.setType((short) 2);
            status.setErrorCode((short) 0);
            status.setErrorDesc("Invalid parameter dbInfo='" + dbInfo);
        } else {
            long sTime = System.currentTimeMillis();

            Dispatch.getDispatchThreadData().ensureJNISessionStarted();

            // The login user's common name is passed here, not the mail owner's name.
            int rc = jniShimmerProfileDelete(getUniqueToken(), dbInfo.getLoginUserCN(), dbInfo.getServer(),
                    dbInfo.getPath());

            setStatusFromDominoStatus(rc, status);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "deleteShimmerProfile", 4416, 0,
                        "rc=" + Integer.toHexString(rc), "Status=" + status,
                        "Elapsed time=" + (System.currentTimeMillis() - sTime));
            }
        }
        return status;
    }

    /**
     * Calls native function to delete the shimmer profile.
     */
    private native int jniShimmerProfileDelete(String token, String loginUserCN, String server, String dbpath);

}
