package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.UnreadEntry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.ServerDBsInfo;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ITThreadTracker;
import com.pelrara.sync.util.Stats;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

/** This class contains the Java side of the JNI access.
 */
public class NativeAccess implements IDominoConstants {
    private static boolean wasLoaded = false;

    /** Flag to indicate when a crash event occurred which may render JNI unusable. */
    private boolean isCrashing = false;

    /** Whether Session.setTrackMillisecInJavaDates() is available; cleared once it turns out to be missing. */
    private static boolean supportsMilliSeconds = true;
    
    /** Cache of server names (upper case) to the server names returned by the native lookup. */
    private final Map<String, String> dominoServerNameMap = new HashMap<String, String>();
    
    /**
     * Given a server name (in the way the server is addressed, not the way it is named) finds the server's IP address,
     * either from the cache if possible, or else from name lookup.
     *
     * @param serverName This is the server name (i.e., "traveler.example"), NOT the fully qualified DN from the
     *                   ServerSessionInfo document.
     * @param bUseCache If true indicates caching is used to get the information.  If false indicates caching is not to be used.
     * @return The IP address found for the server, or blank string ("") if no server name was given.
     */
    public String getServerIPAddress(String serverName, boolean bUseCache) {
        boolean bFoundInCache = true;
        String ipAddress = null;

        try {
            // Null or empty server name yields an empty string, never null, and skips both cache
            // and lookup.
            if ((null == serverName) || ("".equals(serverName))) {
                ipAddress = "";
            } else { //if there is a server name.
                ServerDBsInfo serverDBsInfo = MasterMonitor.getInstance().getServerDBsInfo(serverName, null);
                // With bUseCache false the cached value is ignored, but a newly found address is
                // still written into the cache below.
                if (bUseCache && null != serverDBsInfo) {
                    ipAddress = serverDBsInfo.getIpAddress();
                }

                if (null == ipAddress || ipAddress.isEmpty()) {
                    // Not cached, so do a name lookup.
                    bFoundInCache = false;
                    int flags = 8;
                    boolean bUseCustomerId = false;
                    String[] nameSpacesServer = {"($Servers)"};
                    String[] namesServer = {serverName};
                    String[] itemsServer = {"MailServer", "NetAddresses", "SMTPFullHostDomain", "$$NoteID"};
                    String[] uniqueItemsServer = {"$$NoteID"};
                    Map<String, List<Map<String, List<String>>>> resultsServer = new HashMap<String, List<Map<String, List<String>>>>();
        
                    int rCode = nameLookup(serverName, bUseCustomerId, flags, nameSpacesServer, namesServer,
                                                itemsServer, uniqueItemsServer, 0,
                                                Integer.MAX_VALUE, resultsServer, "ServerIP");
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getServerIPAddress", 815, 0,
                                         "rCode =" + rCode + " X'" + Integer.toHexString(rCode) + "'");
                    }
                    // Prefer a well formed SMTPFullHostDomain, then fall back to NetAddresses.
                    Set<String> keysServer = resultsServer.keySet();
                    Iterator<String> iterServer = keysServer.iterator();
                    boolean found = false;
                    // Stops at the first well formed address across all keys and result maps;
                    // HashMap key order decides which server entry wins when several match.
                    while (!found && iterServer.hasNext()) {
                        String keyServer = iterServer.next();
                        List<Map<String, List<String>>> results1 = resultsServer.get(keyServer);
                        Iterator<Map<String, List<String>>> serverMaps = results1.iterator();
                        while (!found && serverMaps.hasNext()) {
                            Map<String, List<String>> resultsMap = serverMaps.next();
                            if (null != resultsMap) {
                                List<String> ipAddressList = resultsMap.get("SMTPFullHostDomain");
                                // SMTPFullHostDomain is tried first and NetAddresses only when no
                                // well formed value was found there; ipAddress keeps the last
                                // value tried even when none is well formed, so a malformed
                                // address can be returned and cached.
                                for (int i = 0; !found && i < ipAddressList.size(); i++) {
                                    ipAddress = ipAddressList.get(i);
                                    found = URI.isWellFormedAddress(ipAddress);
                                }
                                if (!found) { //no SMTPFullHostDomain found, look in NetAddresses
                                    ipAddressList = resultsMap.get("NetAddresses");
                                    for (int i = 0; !found && i < ipAddressList.size(); i++) {
                                        ipAddress = ipAddressList.get(i);
                                        found = URI.isWellFormedAddress(ipAddress);
                                    }
                                }
                            }
                        }
                    }
                
                    //now cache it.
                    if (null != ipAddress && !ipAddress.isEmpty() && null != serverDBsInfo) {
                        serverDBsInfo.setIpAddress(ipAddress);
                    }
                }
            } //if there is a server name.
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getServerIPAddress", 857, 0,
                        "Error trying to find the IP Address for server name " + serverName + " with useCache=" + bUseCache,
                        ex);
            }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getServerIPAddress", 862, 0,
                        "ServerName=" + serverName, "useCache=" + bUseCache, "IP Address=" + ipAddress,
                        "FoundInCache=" + bFoundInCache);
            }
        }
        return ipAddress;
    }

    /**
     * Given a short server name (like the result of $ServerName from config.nsf, or notesSession.getServerName()) returns the
     * canonical full names found for it.
     *
     * @param serverName short server address
     * @param normalizeNames If true, the found names are normalized canonical addresses.
     * @return List of found servers.  Empty list if nothing found.
     */
    public List<String> lookupServerName(String serverName, boolean normalizeNames) {
        List<String> foundServers = new ArrayList<String>();
        try {
            int flags = 8;
            boolean bUseCustomerId = false;
            String[] nameSpacesServer = {"($ServersLookup)"};
            String[] namesServer = {serverName};
            String DOM_SERVER_NAME = "ServerName";
            String[] itemsServer = {"MailServer", DOM_SERVER_NAME, "$$NoteID"};
            String[] uniqueItemsServer = {"$$NoteID"};
            Map<String, List<Map<String, List<String>>>> resultsServer = new HashMap<String, List<Map<String, List<String>>>>();

            // Passes an empty server name to the lookup, unlike getServerIPAddress which passes
            // the server being resolved.
            int rCode = nameLookup("", bUseCustomerId, flags, nameSpacesServer, namesServer, itemsServer,
                uniqueItemsServer, 0, Integer.MAX_VALUE, resultsServer, "ServerName");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "lookupServerName", 896, 0,
                        "rCode =" + rCode + " X'" + Integer.toHexString(rCode) + "'");
            }
            Set<String> keysServer = resultsServer.keySet();
            for (String key : keysServer) {
                List<Map<String, List<String>>> results = resultsServer.get(key);
                for (Map<String, List<String>> values : results) {
                    List<String> names = values.get(DOM_SERVER_NAME);
                    // Result maps without a ServerName item are skipped; duplicate names from
                    // several entries are all kept.
                    if (names != null) {
                        if (normalizeNames) {
                            for (String name : names) {
                                foundServers.add(StringUtil.normalizeCanonicalAddress(name));
                            }
                        } else {
                            foundServers.addAll(names);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "lookupServerName", 923, 0,
                        "Error trying to find the full name for server name " + serverName, ex);
            }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "lookupServerName", 927, 0,
                        "ServerName=" + serverName + ", foundServers=" + foundServers.toString());
            }
        }
        return foundServers;
    }

    protected native int jniLookupUser(String token, String serverName, String userName, int flags,
            DominoDBInfo dbInfo, boolean useCustomerId);

    /**
     * Does the name lookup through the native code, so it might block for a long time.
     */
    public int nameLookup(String serverName, boolean bUseCustomerId, int flags, String[] nameSpaces, String[] names,
            String[] items, String[] uniqueItems, int rangeMin, int rangeMax,
            Map<String, List<Map<String, List<String>>>> results, String statLookupOriginator) {
        // Returned unchanged when the access layer is not initialized, so callers get a failure
        // code rather than zero without any native call being made.
        int rc = 1196; //be pessimistic

        // Make sure the thread is initialized (both Java and JNI sides).
        Dispatch.getDispatchThreadData().ensureJNIThreadInited();
        
        long sTime = System.currentTimeMillis(); /* Timing */
        String customerId = null; //only needed if asked for
        // Customer id is read only when asked for and only while initialized; it stays null if the
        // thread has no db info.
        if (isInitialized()) {
            if (bUseCustomerId) {
                DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                if (null != dbInfo) {
                    customerId = dbInfo.getSaaSCustomerId();
                }
            }

            if (null != names) {
                for (int i = 0; i < names.length; i++) {
                    // Each entry of the caller's names array is trimmed and stored back in place,
                    // so the array passed in is modified; a null element throws here before any
                    // native call.
                    String searchName = names[i].trim(); //remove any leading and trailing spaces.
                    if (searchName.length() > 256) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "nameLookup", 1018, 0,
                                    "Search name too long.  Truncating to 256 characters (" + searchName + ")");
                        }
                        // Keeps only the first 255 characters, not 256, so an over-long name of
                        // 300 characters becomes 255 long; callers see the shortened value because
                        // it is written back into their array.
                        searchName = searchName.substring(0, 255);
                    }
                    names[i] = searchName;
                }
            }
            
            // A missing db info on this thread surfaces as a NullPointerException from the chained
            // call; it is caught so the lookup still runs with a null user name.
            String userName = null;
            try {
                userName = Dispatch.getDispatchThreadData().getDbInfo().getTravelerUser();
            } catch (NullPointerException nullPointerEx) {
                userName = null;
            }
            rc = jniNameLookup(serverName, userName, customerId, flags, nameSpaces, names, items, uniqueItems, rangeMin, rangeMax, results);
            /* Timing */
            long deltaTimeMSec = System.currentTimeMillis() - sTime;
            Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
            // The histogram bucket name includes the return code, so timings are kept apart per
            // status, and the elapsed milliseconds are divided down to whole seconds first, so a
            // 1999 ms call counts as 1.
            Stats.addToHistogram("NameLookup.Time.Histogram." + rc + ".",
                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                    (int) (deltaTimeMSec / 1000));
        }
        return rc;
    }

    /**
     * Native name lookup; fills the results map and returns a status code.
     */
    protected native int jniNameLookup(String serverName, String userName, String customerId, int flags,
            String[] nameSpaces, String[] names, String[] items, String[] uniqueItems, int rangeMin, int rangeMax,
            Map<String, List<Map<String, List<String>>>> results);

    /**
     * Native call to return the server name.
     *
     * @param serverName This is the server name (i.e., "traveler.example"), NOT the fully qualified DN from the
     *                   ServerSessionInfo document.
     * @return the server name as the native code knows it.
     */
    protected native String jniGetServerName(String serverName);

    private native int jniPutAttachment(String token, String server, String database, String userName, byte[] data, long size,
            String fileName);

    private native int jniGetAttachmentData(String token, DCADocument document);

    private native int jniClearAttachments(String token, String server, String database, String userName);

    protected native int jniStreamAttachment(String token, AttachmentStreamConnector connector, boolean keepOpen,
            boolean isRead);
    
    private native int jniSetDocRead(String token, String server, String database, String userName, int noteId, boolean read);
    
    /**
     * Mark an array of unread documents.
     *
     * @param token Unique Java level token for this access session.
     * @param server Name of the Domino server on which to get the read status.
     *                   This can be blank for a local database.
     * @param database File path relative to the server root or notes data folder
     *                   for local.
     * @param userName Authenticated user name.
     * @param unreadData Array of all unread mark entries, each with a UNID and a
     *                   flag for read or unread.
     * @return Native status code.
     */
    private native int jniSetDocReadArray(String token, String server, String database, String userName, Object unreadData);

    private native int jniGetDocRead(String token, String server, String database, String userName, int noteId);
    
    /**
     * Set an individual document to read or unread.
     *
     * @param server Name of the Domino server on which to set the read status.
     *                   This can be blank for a local database.
     * @param database File path relative to the server root or notes data folder
     *                   for local.
     * @param userName Authenticated user name.
     * @param noteId Note ID from the document.
     * @param read True to mark read, false to mark unread.
     * @return Native status code, or 413 if not initialized.
     */
    public int setDocRead(String server, String database, String userName, int noteId, boolean read) {
        // 413 is the status reported when the access layer is not initialized and no native call
        // is made.
        int status = 413;
        
        if (isInitialized()) {
            // The JNI session must be started on this thread before any native document call that
            // uses the unique token.
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            status = jniSetDocRead(getUniqueToken(), Dispatch.fixServerName(server), database, userName, noteId, read);
        }
        
        return status;
    }
    
    /**
     * Mark an array of unread documents.  Note that each document contains an indication of
     * whether it is to be marked read or unread, so this allows a mix of both.
     *
     * @param server Name of the Domino server on which to get the read status.
     *                   This can be blank for a local database.
     * @param database File path relative to the server root or notes data folder
     *                   for local.
     * @param userName Authenticated user name.
     * @param unreadData Array of all unread mark entries, each with a UNID and a
     *                   flag for read or unread.
     * @return Native status code, or 413 if not initialized.
     */
    public int setDocReadArray(String server, String database, String userName, List<UnreadEntry> unreadData) {
        int status = 413;
        
        if (isInitialized()) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            status = jniSetDocReadArray(getUniqueToken(), Dispatch.fixServerName(server), database, userName, unreadData);
        }
        
        return status;
    }
    
    /**
     * Returns whether the given doc is read or not.
     *
     * @param server Name of the Domino server on which to get the read status.
     *                   This can be blank for a local database.
     * @param database File path relative to the server root or notes data folder
     *                   for local.
     * @param userName Authenticated user name.
     * @param noteId Note ID from the document.
     * @return True if the native call reports the document as read, false otherwise or if not initialized.
     */
    public boolean getDocRead(String server, String database, String userName, int noteId) {
        boolean bRead = false;
        
        if (isInitialized()) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            // Only a native result of exactly 1 counts as read; any other code, including an
            // error, reads as unread.
            bRead = (1 == jniGetDocRead(getUniqueToken(), Dispatch.fixServerName(server), database, userName, noteId));
        }
        
        return bRead;
    }

    private native int jniTraceControl(int level);

    private native int jniStopTracing();

    /**
     * Gets the server name as the native code knows it, caching the result so that JNI is only called once per server.
     * @param serverName The address of the server the caller is communicating with
     * @return the server name, or the given name if it could not be looked up.
     */
    public String getServerName(String serverName) {
        String retServerName = serverName;

        // A local mail server is answered from the configured canonical name without JNI or
        // caching.
        if (ContentStore.isMailServerLocal(serverName)) {
            retServerName = DominoConfig.getServerCanonicalName();
        } else if(isInitialized()) {
            if (null == retServerName) {
                retServerName = "";
            }
            // An empty name is returned as is; a null name reaches here as an empty result only
            // through the line above.
            if("".equals(serverName)) {
                return retServerName;
            }
            
            // Don't bother with the whole thing if we already know this is a not-responding server.
            if (isServerNotResponding(serverName)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getServerName", 1344, 0,
                            "Server '" + serverName + "' is already known to not be responding, so not even trying to get server name.");
                }
                return retServerName;
            }

            // See if there is something in our server name cache.
            synchronized (dominoServerNameMap) {
                // Keys are upper cased with a fixed English locale so the same server in different
                // case shares one entry regardless of default locale.
                retServerName = dominoServerNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
            }
            
            // If what was in the cache was not found or blank, then we don't have a valid entry and we need to 
            // get the value from JNI.
            if ((null == retServerName) || (retServerName.isEmpty())) {
                // Make sure the thread is initialized (both Java and JNI sides).
                Dispatch.getDispatchThreadData().ensureJNIThreadInited();
                
                // Get the server name from JNI.
                long timeStart = System.currentTimeMillis();
                String retServerNameJNI = jniGetServerName(serverName);
                long timeFinish = System.currentTimeMillis();
                
                // Log the start and finish so we can determine how long the call actually took.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getServerName", 1361, 0,
                            "jniGetServerName(" + serverName + ") returned " + retServerNameJNI + " and took " +
                                (timeFinish - timeStart) + "ms.");
                }
                
                // Count the calls per server.
                Stats.inc("DCA.GetServerName." + StringUtil.getDisplayNameFromCanonicalAddress(serverName, true, 
                        Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + ".Count");
                
                // If JNI returned something non-null, non-empty, then reassign that to the return 
                // server name.  Otherwise remember this is a not-responding server and don't bother
                // checking in the future.
                if (null != retServerNameJNI && (!retServerNameJNI.isEmpty())) {
                    // The cache is checked again under the lock because another thread may have
                    // stored a value during the unsynchronized native call; the first stored value
                    // is kept.
                    synchronized (dominoServerNameMap) {
                        // Make sure somebody else didn't get the data first.
                        retServerName = dominoServerNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
                        if (null == retServerName || retServerName.isEmpty()) {
                            retServerName = retServerNameJNI;
                            dominoServerNameMap.put(serverName.toUpperCase(Locale.ENGLISH), retServerName);
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getServerName", 1383, 0,
                                "Lookup of server name " + serverName + " failed to return a non-empty result (result=" +
                                    retServerNameJNI +
                                    ") and took " +
                                    (timeFinish - timeStart) + "ms.");
                    }
                    // An empty or null native result marks the server as not responding, so later
                    // calls return the input name without retrying JNI.
                    addServerNotResponding(serverName);
                }
            }
        }

        return retServerName;
    }
    
    /**
     * Initialize the Notes thread for the current Java thread.
     */
    public void sinitThread() {
        // The Java thread tracker is updated before the Notes thread is initialized; stermThread
        // undoes these in the same order.
        ITThreadTracker.getInstance().initializeJavaThread();
        NotesThread.sinitThread();
    }

    /**
     * Terminate the Notes thread for the current Java thread.
     */
    public void stermThread() {
        // If everything is crashing, there is no point in trying to do anything.
        if (isCrashing()) {
            return;
        }
        
        ITThreadTracker.getInstance().termJavaThread();
        NotesThread.stermThread();
    }

    /**
     * Determines whether ID Vault cross domain handling applies to the user, i.e. whether the user's domain differs from
     * the server's domain while cross domain support is enabled.
     * 
     * @param userName This should be the user's canonical name.
     * @return boolean true if ID Vault cross domain has been configured and usage of a non-server session (user session) is 
     *                     required, false if using the server's session rights is normal and sufficient.
     */
    protected boolean isIDVaultCrossDomainForUser(String userName) {
        boolean ret = false;
        
        // With cross domain support disabled the answer is always false, whatever the user.
        if (!Configuration.IDV_ENABLE_CROSS_DOMAIN.getBoolean()) {
            return ret;
        }

        String userDomain = null;
        // Use the domain from the db info first.
        DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        if (null != dbInfo) {
            userDomain = dbInfo.getMailOwnerMailDomain();
        }
        
        // The mail owner domain from the db info wins; the user name is parsed only when that is
        // empty.
        if (StringUtil.isBasicallyEmpty(userDomain)) {
            // If the db info did not return anything useful, fall back to getting the domain from the user name.
            if (StringUtil.isBasicallyEmpty(userName)) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isIDVaultCrossDomainForUser", 1444, 0,
                            "User name '" + userName + "' is null or empty and never should be.",
                            new Exception("This is a code bug that needs a support case opened to be fixed."));
                }
                // Bad or missing input is treated as cross domain, so the caller falls back to a
                // user session rather than server rights.
                return true;
            }

            // We expect the user name to be a canonical address.
            if (!AddressCacheManager.isDominoCanonicalAddress(userName)) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isIDVaultCrossDomainForUser", 1451, 0,
                            "User name '" + userName + "' is not a Domino canonical address and should be.",
                            new Exception("This is a code bug that needs a support case opened to be fixed."));
                }
                return true;
            }
            
            int indexLastAt = userName.lastIndexOf('@');
            if (-1 != indexLastAt) {
                userDomain = userName.substring(indexLastAt + 1);
            } else {
                // Instead of the user name being a proper internet address, maybe it is a Notes style 
                // hierarchical address (e.g. .../O=Example).
                int indexLastSlash = userName.lastIndexOf('/');
                if (-1 != indexLastSlash) {
                    // Start at the last slash, then drop the leading character of the normalized part.
                    userDomain = StringUtil.normalizeCanonicalAddress(userName.substring(indexLastSlash)).substring(1);
                }
            }
            
            if (StringUtil.isBasicallyEmpty(userDomain)) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isIDVaultCrossDomainForUser", 1475, 0,
                            "User domain could not be obtained from the user name '" + userName +
                            "' or the database info (" + dbInfo +
                            "), so assuming this call is cross domain.");
                }
                return true;
            }
        } /* else we were able to determine the user domain from the db info */
        
        String travSrvDomain = DominoConfig.getServerDomain();
        if (StringUtil.isBasicallyEmpty(travSrvDomain)) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isIDVaultCrossDomainForUser", 1484, 0,
                        "Traveler server domain '" + travSrvDomain +
                                 "' is null or empty and never should be.  Check the server configuration (Domain entry in notes.ini)." +
                                 "  In the mean time, assuming this call is cross domain.");
            }
            return true;
        }
        
        // Domains compare case-insensitively; any difference means cross domain.
        ret = (!userDomain.equalsIgnoreCase(travSrvDomain));
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "isIDVaultCrossDomainForUser", 1493, 0,
                    ret, "UserName="+userName, "UserDomain="+userDomain, "TravelerServerDomain="+travSrvDomain);
        }
        return ret;
    }

    /**
     * Should the given user use a real User Session.
     *
     * @param userName user using this session
     * @return true iff the given user should use a constructed user session.
     */
    public static boolean useUserSession(String userName) {
        if (null != userName && (!userName.isEmpty())) {
            // An Outlook-only server always uses user sessions; otherwise the per-user gatekeeper
            // feature decides.
            if (Configuration.isOutlookOnlyServer()) {
                return true;
            } else {
                return Gatekeeper.USER_SESSIONS.isFeatureEnabled(userName);
            }
        } /* else user name was null or empty */
        
        // By default return false - use server sessions wherever possible.
        return false;
    }
    
    /**
     * Returns a user session through JNI when user sessions are to be used for the user, otherwise (or if that fails)
     * a trusted or regular server session.
     * @param user - the user to create the session for
     * @param whoCalled - String appended to the log message to show who asked for the session.
     * @return the Notes session, or null if none could be created.
     */
    public Session getNotesSession(String user, String whoCalled) {
        Session notesSession = null;
        long timeStart = System.currentTimeMillis();

        // Without the native library loaded, or after a crash, no session is attempted and null is
        // returned.
        if (wasLoaded && !isCrashing()) {
            String forUser = user;
            try {
                String trustedSession = ""; //for logging, indicates type of Notes Session
    
                if (useUserSession(user)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNotesSession", 1540, 0,
                            "Get Notes Session for the user " + user);
                    }
                    
                    // Make sure the JNI session is started.
                    Dispatch.getDispatchThreadData().ensureJNISessionStarted();
    
                    notesSession = (Session) jniGetNotesSession(getUniqueToken(), user);
                    
                    if (null != notesSession) {
                        Stats.inc("DCA.Notes.Session.CreateCount.User");
                    }
                } /* else notesSession stays null and we'll try get a server session below */
    
                // Set before the server session attempts so a NotesException from here on is not
                // recorded as a user session failure.
                forUser = "server";
                // A server session is created only if no user session was obtained; trusted
                // sessions are tried first when supported, then a regular one.
                if (MainTaskUtil.trustedServerSupported && null == notesSession) { 
                    trustedSession = "Trusted ";
                    notesSession = NotesFactory.createTrustedSession();
                    Stats.inc("DCA.Notes.Session.CreateCount.Server");
                }
    
                if (null == notesSession) {
                    //do a regular session create
                    trustedSession = "";
                    notesSession = NotesFactory.createSession();
                    Stats.inc("DCA.Notes.Session.CreateCount.Server");
                }
    
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getNotesSession", 1564, 0,
                            "Got Notes " + trustedSession + "Session for effective user name " +
                            notesSession.getEffectiveUserName() + " on server " + notesSession.getServerName() + " in "
                            + (System.currentTimeMillis() - timeStart) + "ms" + whoCalled);
                }
    
                // Leave MIME content as MIME.
                notesSession.setConvertMime(false);
                
                // Once the method is found missing, the flag is cleared for all later calls so the
                // NoSuchMethodError is not raised again.
                if (supportsMilliSeconds) {
                    try {
                        notesSession.setTrackMillisecInJavaDates(true);
                    } catch (NoSuchMethodError noSuchMethodError) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNotesSession", 1578, 0,
                                    "setTrackMillisecInJavaDates() does not exist", noSuchMethodError);
                        }
                        supportsMilliSeconds = false;
                    }
                } // else millisecond calculations not supported
            } catch (NotesException notesEx) {
                // An exception occurred creating the notes session.
                if (!"server".equals(forUser)) {
                    // It's not a server session we're creating, so record the error.
                    Dispatch.getDispatchThreadData().setUserSessionException(notesEx.id);
                }
                
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getNotesSession", 1590, 0,
                                    "Exception while opening a notes session for " + forUser + ",", notesEx);
                }
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getNotesSession", 1594, 0,
                                    ex.toString(), ex);
                }
            }
        }
        
        return notesSession;
    }

    private native Object jniGetNotesSession(String token, String userName);
}
