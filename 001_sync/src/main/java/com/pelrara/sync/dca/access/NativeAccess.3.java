package com.pelrara.sync.dca.access;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ITThreadTracker;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import lotus.domino.Session;

/**
 * The NativeAccess class provides access routines to the Domino
 * Collaboration Access (DCA) DLL.
 * 
 */
public class NativeAccess implements IDominoConstants
{
    private static boolean initialized = false;
    private static boolean wasLoaded = false;
    private static short startupStatusCode = 0;
    private static int startupNotesErrorCode = 0;
    private static boolean bRunningHttp = false;
    private final Map<String, String> dominoDirDbNameMap = new HashMap<>();
    private final Map<String, String> dominoServerNameMap = new HashMap<>();
    public static FCDumperRunnable fcDumperRunnable;

    public int initThread()
    {
        // Status 413 is returned whenever the library is not initialized. The same value appears
        // in every wrapper below.
        int status = 413;

        if ( isInitialized() ) {
            // The thread tracker is told about the native thread before the native init, and
            // termThread reverses this in the same order.
            ITThreadTracker.getInstance().initializeNativeThread();
            status = jniInitThread();
        }
        return status;
    }

    public int termThread()
    {
        ITThreadTracker.getInstance().termNativeThread();
        return jniTermThread();
    }

    public int putAttachment(
        String server,
        String database,
        String guid,
        byte[] data,
        long size,
        String name)
    {
        int status = 413;

        if ( isInitialized() ) {
            // The server name is normalised with fixServerName here, but clearAttachments passes
            // it unchanged.
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            status = jniPutAttachment(getUniqueToken(),
                                      Dispatch.fixServerName(server),
                                      database, guid, data, size, name);
        }
        return status;
    }

    public int clearAttachments(
        String server,
        String database,
        String guid)
    {
        int status = 413;

        if ( isInitialized() ) {
            Dispatch.getDispatchThreadData().ensureJNISessionStarted();
            status = jniClearAttachments(getUniqueToken(),
                                         server,
                                         database,
                                         guid);
        }
        return status;
    }

    public int getAttachment(DCADocument dcaDocument)
    {
        Dispatch.getDispatchThreadData().ensureJNISessionStarted();

        int status = 413;

        if ( isInitialized() ) {
            status = jniGetAttachmentData(getUniqueToken(), dcaDocument);
            if ( 0 != status ) {
                // Status 413 is turned into a CanceledSyncException instead of being returned. Any
                // other nonzero status is only logged and then returned to the caller.
                if ( 413 == status ) {
                    throw new CanceledSyncException(
                            "Canceling syncing because of Cancel status code (" + Integer.toHexString(status) + ") " +
                            getAPIErrorString(status)
                    );
                }
                if ( XLog.isLoggable(XLog.FINE) ) {
                    XLog.zIMPLfine(
                       "com.pelrara.sync.dca.access",
                       "NativeAccess",
                       "getAttachment",
                       1714,
                       0,
                       "Status=" + Integer.toHexString(status) + " DCADocments=" + dcaDocument
                    );
                }
            }
        }
        return status;
    }

    public int streamAttachment(AttachmentStreamConnector connector)
    {
        int status = 413;

        if ( isInitialized() ) {
            Thread thread = Thread.currentThread();
            String originalThreadName = thread.getName();
            try {
                // The thread name is tagged with the reference UNID for the duration of the native
                // stream, so log lines can be tied to it. The finally block always restores the
                // original name.
                thread.setName(originalThreadName + "[" + connector.getReferenceUnid() + "]");
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLentering(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "streamAttachment",
                        1741,
                        0,
                        connector
                    );
                }
                // Streaming needs a started session. A nonzero session status is returned as is,
                // without streaming.
                status = startSession();
                if ( 0 == status ) {
                    Dispatch.getDispatchThreadData().ensureJNISessionStarted();
                    status = jniStreamAttachment(
                        getUniqueToken(),
                        connector,
                        Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(),
                        isIDVaultCrossDomainForUser(connector.getUserCN())
                    );
                }
            } finally {
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLexiting(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "streamAttachment",
                        1753,
                        0,
                        "status=" + Integer.toHexString(status),
                        "size=" + connector.getFileSize(),
                        connector
                    );
                }
                thread.setName(originalThreadName);
            }
        }
        return status;
    }

    public static int RAWBLK(int num)
    {
        // Clears bits 14 and 15 (mask 0xc000) and keeps every other bit. For example, 0xC123
        // becomes 0x0123 and 0x4005 becomes 0x0005.
        return( num & ~0xc000 );
    }

    public static String getUnidFromReferenceId(String referenceId)
    {
        // Returns the part before the first underscore, so "ABC_1_2" gives "ABC". Without an
        // underscore the result is "", and a null argument throws.
        String unid = "";
        int index = referenceId.indexOf('_');

        if ( index != -1 ) {
            unid = referenceId.substring(0, index);
        }

        return (unid);
    }

    public void setInitialized( boolean newInitialized ) {
        initialized = newInitialized;
    }

    public void setStartupNotesErrorCode(int newStartupNotesErrorCode) {
        startupNotesErrorCode = newStartupNotesErrorCode;
    }

    public void setStartupStatusCode(short newStartupStatusCode) {
        startupStatusCode = newStartupStatusCode;
    }

    /**
     * Shutdown of NativeAccess's DLL functionality.  Includes the
     * shutdown of any FCListeners and clearing of the cached name maps.
     */
    public void  shutdown()
    {
        if ( XLog.isLoggable(XLog.FINEST) ) {
            XLog.zIMPLentering(
                "com.pelrara.sync.dca.access",
                "NativeAccess",
                "shutdown",
                1822,
                0,
                bRunningHttp,
                "isInitialized=" + isInitialized()
            );
        }
        String debugInfo = null;

        long sTime = System.currentTimeMillis();
        try {
            // Only an initialized library has its listeners shut down. The cached name maps are
            // cleared outside the literal lock, each under its own map lock.
            synchronized ("NativeAccess") {
                
                if ( ! isInitialized() ) {
                    debugInfo = "DLL was not initialized, so there is nothing to do";
                    return;
                }

                shutDownFCListener();

                setInitialized(false);

            } // end of synchronized
            synchronized( dominoDirDbNameMap ) {
                dominoDirDbNameMap.clear();
            }
            synchronized( dominoServerNameMap ) {
                dominoServerNameMap.clear();
            }
        }
        finally {
            if ( XLog.isLoggable(XLog.FINEST) ) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.dca.access",
                    "NativeAccess",
                    "shutdown",
                    1856,
                    0,
                    bRunningHttp,
                    debugInfo,
                    "Total time=" + (System.currentTimeMillis() - sTime) + " mSec"
                );
            }
        }
    }

    public void closeDll()
    {
        int ret = 0;
        long sTime = System.currentTimeMillis();
        String debugInfo = null;
        // Closing is skipped when the library was never loaded. wasLoaded is cleared only when the
        // native close returns 0, so a failed close can be retried.
        if (wasLoaded)
        {
          try {
            synchronized("NativeAccess")
            {
                ret = jniCloseDll(bRunningHttp, null != fcDumperRunnable);
                if (ret == 0) {
                    debugInfo = "DLL has been closed successfully";
                    wasLoaded = false;
                }
                else {
                    debugInfo = "Error occurred, Code=" + ret;
                }
            }
          } // end of try
            catch ( Exception ex ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "closeDll",
                        1891,
                        0,
                        ex
                    );
                }
                debugInfo = "Exception occurred, " + ex.toString();
            }
            finally {
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLexiting(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "closeDll",
                        1896,
                        0,
                        bRunningHttp,
                        debugInfo,
                        "Total time=" + (System.currentTimeMillis() - sTime) + " mSec"
                    );
                }
            }
        }
    }

    public boolean startup() {
        return startup(false);
    }
    
    /**
     * Loads and initializes the native travelerca library.
     * @param inHttpServer boolean
     * @return boolean
     */
    public boolean startup(boolean inHttpServer) {

        boolean bStart = false;

        if ( XLog.isLoggable(XLog.FINEST) ) {
            XLog.zIMPLentering(
                "com.pelrara.sync.dca.access",
                "NativeAccess",
                "startup",
                1931,
                0,
                "isHTTP=" + inHttpServer
            );
        }
        bRunningHttp = inHttpServer;
        try {
            // The full system property dump is built only for the HTTP server case at FINEST
            // level.
            if ( bRunningHttp && XLog.isLoggable(XLog.FINEST) ) {
                StringBuilder sb = new StringBuilder();
                sb.append("--- Java System Properties ---").append(ISyncConstants.CRLF);
                Properties sysProps = System.getProperties();
                Enumeration<Object> keys = sysProps.keys();
                while ( keys.hasMoreElements() ) {
                    String key = (String)(keys.nextElement());
                    sb.append(key).append('=').append(sysProps.getProperty(key)).append(ISyncConstants.CRLF);
                }
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "startup",
                        1949,
                        0,
                        sb.toString()
                    );
                }
            }

            // The fatal handler is used only when the platform supports it and the gatekeeper
            // feature is on.
            boolean bFatalHandler = 
                DominoConfig.isFatalHandlerSupported() && Gatekeeper.FATAL_HANDLER.isFeatureEnabled();

            // All startup, shutdown and DLL close work locks on the same interned literal, so
            // these steps never interleave within this JVM, whichever instance calls them.
            synchronized("NativeAccess")
            {
                if ( ! isInitialized() ) {
                    // The library is loaded only once per JVM. A later startup after shutdown
                    // skips System.load, because wasLoaded stays true until closeDll succeeds.
                    // Under JUnit, nothing is loaded but the library is treated as loaded.
                    if ( ! MainTaskUtil.runningJunit && ! wasLoaded ) {
                        String osName = System.getProperty("os.name");
                        StringBuilder dllFullName = new StringBuilder( 256 );
                        dllFullName.append( Configuration.NTS_DIR_TRAVELER_BINARY.getString() );
                        dllFullName.append( ISyncConstants.FS );
                        // The library file name depends on the platform: travelerca.srvpgm on
                        // OS/400, travelerca.dll on Windows, and libtravelerca.so elsewhere, all
                        // in the configured binary directory.
                        if ( osName.contains("OS/400") ) {
                            dllFullName.append("travelerca");
                            dllFullName.append(".srvpgm");
                        }
                        else if ( osName.contains("Win") ) {
                            dllFullName.append("travelerca");
                            dllFullName.append(".dll");
                        }
                        else {
                            dllFullName.append("lib");
                            dllFullName.append("travelerca");
                            dllFullName.append(".so");
                        }

                        //
                        // Load travelerca shared library
                        //
                        try {
                            if ( XLog.isLoggable(XLog.FINE) ) {
                                XLog.zIMPLfine(
                                    "com.pelrara.sync.dca.access",
                                    "NativeAccess",
                                    "startup",
                                    1990,
                                    0,
                                    "Loading library " + dllFullName + " for OS " + osName
                                );
                            }
                            // Any Throwable from loading is caught and startup returns false.
                            // Because wasLoaded stays false, a later startup tries the load again.
                            System.load( dllFullName.toString() );
                        }
                        catch( Throwable t) {
                            if ( XLog.isLoggable(XLog.SEVERE) ) {
                                XLog.zIMPLerror(
                                    "com.pelrara.sync.dca.access",
                                    "NativeAccess",
                                    "startup",
                                    1996,
                                    0,
                                    "Unable to load " + dllFullName,
                                    t
                                );
                            }
                            // Note that it use "exiting" rather than
                            // "throwing" for trace (via XLog) just in case
                            // it was  also logging an error.
                            if ( XLog.isLoggable(XLog.FINEST) ) {
                                XLog.zIMPLexiting(
                                    "com.pelrara.sync.dca.access",
                                    "NativeAccess",
                                    "startup",
                                    1997,
                                    0,
                                    "isHTTP=" + bRunningHttp,
                                    "bStart=" + bStart
                                );
                            }
                            return bStart;
                        }
                        wasLoaded = true;
                    }
                    else if ( MainTaskUtil.runningJunit ) {
                        wasLoaded = true;
                    }
                    // The initialized flag stays false until jniInitDll returns 0. Callers that
                    // check isInitialized meanwhile get status 413.
                    setInitialized( false );

                    //
                    // Start NativeAccess's DLL
                    //
                    try {
                        int saasSite = DominoConfig.getSaaSSiteLocationId();
                        String serverName = 
                            Dispatch.getDispatchThreadData().getNotesSessionServer().getServerName();
                        if ( XLog.isLoggable(XLog.FINEST) ) {
                            XLog.zIMPLfinest(
                                "com.pelrara.sync.dca.access",
                                "NativeAccess",
                                "startup",
                                2015,
                                0,
                                "ServerName='" + serverName + "'"
                            );
                        }
                        int ret = jniInitDll(
                            refreshTraceLevel(),
                            bRunningHttp,
                            bFatalHandler,
                            saasSite,
                            serverName);
                        if ( ret == 0 ) {
                            setInitialized( true );
                            setStartupStatusCode( (short)1 );
                            bStart = true;
                        }
                        else {
                            setStartupStatusCode( (short)-2 );
                            setStartupNotesErrorCode( ret );
                            // A return of -8 is logged only at INFO, while every other nonzero
                            // code is logged as an error. Both paths record status -2 and the
                            // code, then close and shut down.
                            if ( -8==ret ) {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo(
                                        "com.pelrara.sync.dca.access",
                                        "NativeAccess",
                                        "startup",
                                        2041,
                                        0,
                                        "Init DLL Error, code=" + ret
                                    );
                                }
                            }
                            else {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror(
                                        "com.pelrara.sync.dca.access",
                                        "NativeAccess",
                                        "startup",
                                        2037,
                                        0,
                                        "Init DLL Error, code=" + ret
                                    );
                                }
                            }
                            // On a failed init, the DLL is closed and the shutdown cleanup runs
                            // before startup returns false. shutdown returns early here, because
                            // initialized is still false.
                            jniCloseDll(inHttpServer, bFatalHandler);
                            shutdown();
                            
                        }
                    } // end of try
                    catch ( Exception ex ) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror(
                                "com.pelrara.sync.dca.access",
                                "NativeAccess",
                                "startup",
                                2051,
                                0,
                                ex
                            );
                        }
                        // Status -4 marks an exception during init, as distinct from -2, a nonzero
                        // code from the native layer.
                        setStartupStatusCode( (short)-4 );
                        shutdown();
                    }
                }
                else {
                    // If the library is already initialized, this is a no-op that reports success.
                    bStart = isInitialized();
                }
                // Only one dumper thread is ever started. It starts only after a successful start
                // with the fatal handler enabled, and never inside the HTTP server. closeDll later
                // tells the native layer whether it exists.
                if ( bStart && null == fcDumperRunnable && bFatalHandler && ! bRunningHttp ) {
                    fcDumperRunnable = new FCDumperRunnable();
                    Thread fcDumperThread = new Thread(fcDumperRunnable);
                    fcDumperThread.setName("FC-Dumper-Thread");
                    fcDumperThread.start();
                }
            } // end of synchronized
        } // end of try
        finally {
            if ( XLog.isLoggable(XLog.FINEST) ) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.dca.access",
                    "NativeAccess",
                    "startup",
                    2076,
                    0,
                    "isHTTP=" + bRunningHttp,
                    "bStart=" + bStart
                );
            }
        }
        return bStart;
    }

    public int startSession()
    {
        int status = 0;

        String saasCustomerId = null;
        // The customer id comes from the dispatch thread's database info. It is null when that
        // info is missing.
        DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        if ( null != dbInfo ) {
            saasCustomerId = dbInfo.getSaaSCustomerId();
        }
        status = startSession(saasCustomerId);
        return status;
    }

    public int startSession(String saasCustomerId)
    {
        int status = 413;

        // Session start also needs an initialized library, and 413 is returned otherwise.
        if ( isInitialized() ) {
            status = jniStartSession(getUniqueToken(), saasCustomerId);
        }
        return status;
    }

    protected native int jniGetModifiedDocList(
        String uniqueToken,
        ModDocContainer docContainer,
        String serverName,
        String databaseName, 
        String userName,
        int startTimeSec,
        int startTimeMSec,
        int infoType,
        boolean isFirstSync,
        boolean isDelegate);

    public int getModifiedDocList(
        ModDocContainer docContainer,
        String server,
        String database,
        String userName,
        long startTime,
        int infoType,
        boolean isFirstSync,
        boolean isDelegate
    )
    throws CAException
    {
        int status = 0;

        Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        // When the library is not initialized, a CAException with code 704 is thrown instead of a
        // status being returned.
        if ( isInitialized() ) {
            try {
                try {
                    // Splits the millisecond start time into whole seconds and the remaining
                    // milliseconds for the native call. For example, 1234567 ms becomes 1234 s and
                    // 567 ms. The seconds value must fit in an int, or the cast wraps.
                    int startTimeSec = (int)(startTime/1000);
                    int startTimeMSec = (int)(startTime%1000);
                    status = jniGetModifiedDocList(
                        getUniqueToken(),
                        docContainer,
                        Dispatch.fixServerName(server),
                        database,
                        userName,
                        startTimeSec,
                        startTimeMSec,
                        infoType,
                        isFirstSync,
                        isDelegate);
                } // end of try
                catch ( Exception ex )
                {
                    String debugInfo =
                        "Exception at jniGetModifiedDocList call, Server=" + server +
                        ", DB=" + database + ISyncConstants.CRLF + ex.toString();
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror(
                            "com.pelrara.sync.dca.access",
                            "NativeAccess",
                            "getModifiedDocList",
                            2187,
                            0,
                            debugInfo,
                            ex
                        );
                    }
                    // Native call failures are wrapped as CAException 704 and carry the server and
                    // database for diagnosis.
                    throw new CAException((short)704, (short)0, "", debugInfo, ex);
                }
    
                if ( XLog.isLoggable(XLog.FINER) ) {
                    int docCount = 0;
                    if ( null != docContainer && null != docContainer.getModDocList() ) {
                        docCount = docContainer.getModDocList().size();
                    }
                    // With more than 10 documents only the container summary is logged, and with
                    // fewer the full list is logged, which keeps FINER log lines bounded.
                    if ( docCount > 10 ) {
                        if ( XLog.isLoggable(XLog.FINER) ) {
                            XLog.zIMPLfiner(
                                "com.pelrara.sync.dca.access",
                                "NativeAccess",
                                "getModifiedDocList",
                                2202,
                                0,
                                "Modified documents count=" + docCount + ", status=" + Integer.toHexString(status) + ", infoType=" + infoType +
                                ", docContainer=" + docContainer
                            );
                        }
                    }
                    else {
                        if ( XLog.isLoggable(XLog.FINER) ) {
                            XLog.zIMPLfiner(
                                "com.pelrara.sync.dca.access",
                                "NativeAccess",
                                "getModifiedDocList",
                                2207,
                                0,
                                "Modified documents count=" + docCount + ", status=" + Integer.toHexString(status) + ", infoType=" + infoType +
                                ", docContainer=" + (null!=docContainer?docContainer.toStringAll():docContainer)
                            );
                        }
                    }
                    
                }
            } // end of try
            catch ( CAException caEx ) {
                throw caEx;
            } // end of catch
            catch ( Exception ex ) {
                String debugInfo =
                    "Exception, Server=" + server + ", DB=" + database + ISyncConstants.CRLF + ex.toString();
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "getModifiedDocList",
                        2223,
                        0,
                        "Error Getting trace from C code " + debugInfo,
                        ex
                        );
                }
                throw new CAException((short)704, (short)0, "", debugInfo, ex);
            }

            // A null container is treated as an error after the call, even when the native status
            // was 0.
            if ( null == docContainer ) {
                StringBuilder debugInfo = new StringBuilder( "Error (Modified document list is empty), Server=" );
                debugInfo.append(server).append(", DB=").append(database);
                debugInfo.append(" docContainer=").append(docContainer);

                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest(
                        "com.pelrara.sync.dca.access",
                        "NativeAccess",
                        "getModifiedDocList",
                        2236,
                        0,
                        "debugInfo=" + debugInfo
                    );
                }
                throw new CAException((short)704, (short)0, "", debugInfo.toString());
            }
        }
        else {
            String debugInfo =
                "DLL not initialized, Server=" + server + ", DB=" + database;
            throw new CAException((short)704, (short)0, "", debugInfo);
        }
        return (status);
    }

    public int lookupUser(
        String userName,
        boolean bUseCustomerId,
        DominoDBInfo dbinfo,
        boolean useCache,
        boolean checkAccessRights,
        boolean bStoreResultInCache,
        String statLookupOriginator)
    {
        String customerId = null;
        DominoDBInfo dispDataDBInfo = Dispatch.getDispatchThreadData().getDbInfo();
        // The customer id is passed only when requested and when the thread has database info.
        // Otherwise it is null.
        if ( bUseCustomerId && null != dispDataDBInfo ) {
            customerId = dispDataDBInfo.getSaaSCustomerId();
        }
        return lookupUser(
            userName,
            customerId,
            dbinfo, 
            useCache,
            checkAccessRights,
            bStoreResultInCache,
            statLookupOriginator);
    }

    /**
     * This only logs an error with a stack trace to identify the caller. The session is not
     * stored.
     */
    public void setNotesSession(Session notesSession) {
        if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror(
                "com.pelrara.sync.dca.access",
                "NativeAccess",
                "setNotesSession",
                1605,
                0,
                "Only JUnit should call this function session=" + notesSession,
                new Exception("Check the Caller")
            );
        }
    }
}
