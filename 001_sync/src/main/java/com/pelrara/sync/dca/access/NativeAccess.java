package com.pelrara.sync.dca.access;
import com.pelrara.sync.dca.DominoAuthExit;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.ThreadNamer;
import com.pelrara.sync.util.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import lotus.notes.addins.DominoServer;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.dca.UnreadEntry;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.ServerDBsInfo;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ITThreadTracker;
import com.pelrara.sync.util.Stats;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ISyncConstants;
import java.util.Enumeration;
import java.util.Properties;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoUserMailServer;
import com.pelrara.sync.util.TravelerServerInfo;
import lotus.domino.Database;
import lotus.domino.Name;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.StatValue;
import lotus.domino.Document;
import com.pelrara.sync.util.ConfigurationPatternCache;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.Collection;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.util.NativeMemory;
import lotus.domino.DocumentCollection;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import java.util.TimeZone;
import com.pelrara.sync.servlet.InternetCertificate;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;

/**
 * Native access class. Access to the native traveler library.
 *
 */
public class NativeAccess implements IDominoConstants
{
    public static final String dllName = "travelerca";	

    /**
     * Always null because it is final and assigned null here.
     */
    private final DominoAuthExit authenticationExitObj = null;
    private static final String CLASS_NAME = "NativeAccess";
    private static boolean initialized = false;
    // Was the server load successful?
    private static boolean wasLoaded = false;
    // Quit flag requested by the user or system.
    private static boolean quitRequested = false;
    /** Flag to indicate when a crash event occurred which may render JNI unusable. */
    private boolean isCrashing = false;
    /**
	 * Thread ID of thread that caused the last crash.
	 */
    private long crashedThreadId = 0;
    
    // Call status return codes
    public static final short STARTUP_UNINITIALIZED = 0;	// Unknown status
    public static final short STARTUP_SUCCESS = 1;			// Start Up Successful
    public static final short STARTUP_INIT_ERROR = -2;		// Problem initializing C process
    public static final short STARTUP_INVALID_NOTES_PWD = -3;	// Invalid Notes Password
    public static final short STARTUP_INIT_EXCEPTION = -4;	// Problem calling init
    public static final short TRAVELER_IS_STOPPING = -5;	// Traveler is shutting down
    public static final short TRAVELER_OUT_OF_MEMORY = -6;	// Traveler code ended in an "Out Of Memory" error
    public static final short TRAVELER_INVALID_PARAMETER = -7;	// Traveler was passed an invalid parameter
    public static final short STARTUP_SAAS_NOT_CONFIGURED = -8;	// SaaS not configured for standard initiation.
    
    // SaaS flags
    public static final int SAAS_VirtualizedDirectory = 0x00000001;
    public static final int SAAS_NRPCServices         = 0x00000002;
    public static final int SAAS_AuthServer           = 0x00000010;
    public static final int SAAS_DataServer           = 0x00000020;
    public static final int SAAS_CreateVirtualServers = 0x00000080;
    public static final int SAAS_OutboundVirtual      = 0x00000100;
            
    public static final int RC_VALUSER_SUCCESS              = 0;
    public static final int RC_VALUSER_SERVER_SHUTDOWN      = 2;
    public static final int RC_VALUSER_INTERNALERR          = 4;
    public static final int RC_VALUSER_BADUSER              = 8;
    public static final int RC_VALUSER_AMBIGUSER            = 12;
    public static final int RC_VALUSER_BADSERVER            = 20;
    public static final int RC_VALUSER_BADEXITRC            = 24;
    public static final int RC_VALUSER_EXITEXCEP            = 28;
    public static final int RC_VALUSER_MISSINGFIELDS        = 32;
    public static final int RC_VALUSER_ACCESS_DENIED        = 36;
    public static final int RC_VALUSER_CHECKACCESS_FAIL     = 40;
    public static final int RC_VALUSER_DB_COMPACTING        = 44;


    public static final int INFO_TYPE_TASK = -4;
    public static final int INFO_TYPE_EVENT = -3;
    public static final int INFO_TYPE_CONTACT = -2;
    public static final int INFO_TYPE_JOURNAL = -5;
    public static final int INFO_TYPE_EMAIL = -26;
    public static final int INFO_TYPE_FOLDER = -27;
    public static final int INFO_TYPE_PROFILE = -28;

    public static final int INFO_TYPE_UNDEFINED = 0;
    public static final int INFO_TYPE_BINARY = 1;
    public static final int INFO_TYPE_BOOLEAN = 2;
    public static final int INFO_TYPE_DATE = 3;
    public static final int INFO_TYPE_TIME = 4;
    public static final int INFO_TYPE_NUMERIC = 5;
    public static final int INFO_TYPE_RICHTEXT = 6;
    public static final int INFO_TYPE_TEXT = 7;
    public static final int INFO_TYPE_NAME = 8;
    public static final int INFO_TYPE_EMAILADDR = 9;
    public static final int INFO_TYPE_KEYWORD = 10;
    public static final int INFO_TYPE_LIST = 11;
    public static final int INFO_TYPE_MIME = 12;

    public static final int FIELD_MAP_ABSTRACT_ID = -306;
    public static final int FIELD_MAP_EMAIL_KEEPPRIVATE_ID = -288;
    public static final int FIELD_MAP_EMAIL_SUBJECT_ID = -242;
    public static final int FIELD_MAP_EMAIL_PRIORITY_ID = -251;
    public static final int FIELD_MAP_EMAIL_RECEIVED_DATE_ID = -245;
    public static final int FIELD_MAP_EMAIL_FOLDER_UNID = -301;
    public static final int FIELD_MAP_EMAIL_FOLDER_NAME = -302;
    public static final int FIELD_MAP_EMAIL_REMOVE_FOLDER_UNID = -305;
    public static final int FIELD_MAP_EMAIL_FROM_ID = -240;

    public static final int FIELD_MAP_CONTACT_LAST_NAME_ID = -1;
    public static final int FIELD_MAP_CONTACT_FIRST_NAME_ID = -2;
    public static final int FIELD_MAP_CONTACT_ORGANIZATION_ID = -57;
    public static final int FIELD_MAP_CONTACT_COMPANY_ID = -4;
    public static final int FIELD_MAP_CONTACT_NICKNAME_ID = -53;

    public static final int FIELD_MAP_PROFILE_NAME_ID = -401;
    
    public static final int C_TRACE_ERROR = 0;
    public static final int C_TRACE_WARNING = 1;
    public static final int C_TRACE_INFO = 2;
    public static final int C_TRACE_LEVEL_FINE = 3;
    public static final int C_TRACE_LEVEL_FINER = 4;
    public static final int C_TRACE_LEVEL_FINEST = 5;
	/**
	 * Statistics command flags
	 */
	public static final int STAT_CMD_SHOW = 0x00000001;
	public static final int STAT_CMD_DELETE = 0x00000002;

    // Flags for DCAGetUnreadTable
    public static final int C_VALIDATE_CMD_MOD_UNREAD_TABLE = 0x0000001;

	/**
	 * Calendar Action values
	 */
	public static final int ACCEPTED = 9;
	public static final int TENTATIVE = 11;
	public static final int DECLINED = 12;
	public static final int CANCELLED = 13;
	public static final int ADDTOCALENDAR = 15;
    public static final int CALENDAR_ACTION = 32;

    // encrypted cmds
    public static final int ENCRYPTED_CMD_NONE    = 0;
    public static final int ENCRYPTED_CMD_READ    = 1;
    public static final int ENCRYPTED_CMD_ENCRYPT = 2;
    public static final int ENCRYPTED_CMD_SIGN    = 4;
    public static final int ENCRYPTED_CMD_COPY    = 8;

    // encryption preferences
    public static final int ENCRYPTION_NOTES_ONLY   = 0;
    public static final int ENCRYPTION_PREFER_SMIME = 1;
    public static final int ENCRYPTION_PREFER_NOTES = 2;

    /*
     * Value for C_MAP_VALUE in view document
     */
    public static final int C_FIELD_MAP_VALUE_TEXT = 7;
    
    /**
     * Flags for loadProg
     */
    public static final int OS_LOADPROG_ICONIC                         = 0x00000001;  /* Launch program iconic */
    public static final int OS_LOADPROG_BACKGROUND                     = 0x00000002;  /* Launch program w/o an attached parent tty */
    public static final int OS_LOADPROG_DEBUG                          = 0x00000004;  /* Debug the program being launched */
    public static final int OS_LOADPROG_DETACHED                       = 0x00000008;  /* Create process detached */
    public static final int OS_LOADPROG_ASSOCIATE                      = 0x00000010;  /* Native File Association */
    public static final int OS_LOADPROG_PRIORITY_LOW                   = 0x00000020;  /* Lower system priority */
    public static final int OS_LOADPROG_SHELL_SCRIPT_USE_EXECVP        = 0x00000040;  /* /bin/sh script hint */
    public static final int OS_LOADPROG_OPEN_WITH                      = 0x00000080;

    private static final String DBequals = ", DB="; 

    // Prefix of the JNI symbol names of this class's native methods.
    private static final String DNA_METHODS_PREFIX = "Java_com_pelrara_sync_dca_access_NativeAccess_";

    
    /**
     * Holds one of the STARTUP_ codes; it stays STARTUP_UNINITIALIZED until startup sets it.
     */
    private static short startupStatusCode = STARTUP_UNINITIALIZED;	// See Status codes defined above.
    private static int startupNotesErrorCode = 0;

    /** Shared DominoServer used for local names list lookups. */
    private static DominoServer dominoServer = null;
    
    /**
	 * This variable is used only by JUnit tests to pass the simulated auth server here
	 */
	private String defaultAuthServerJUnit = null;

	private static boolean bRunningHttp = false;

    /** Whether Session.setTrackMillisecInJavaDates() is available; cleared once it turns out to be missing. */
    private static boolean supportsMilliSeconds = true;


    private static boolean diskBusy = false;
    /**
	 * When we should next check if the disk is busy.
	 *
	 * @see Configuration#NTS_CHECK_DISK_INTERVAL_WHEN_IDLE
	 * @see Configuration#NTS_CHECK_DISK_INTERVAL_WHEN_BUSY
	 * @see #isDiskBusy()
	 */
    protected static long diskBusyNextCheckTime = 0L;
    private static final Object DISK_BUSY_CHECK_LOCK = new Object();

    // Indexes of the native statistics counters.
    public static final int Stats_Index_NSFDbOpen = 0;
    public static final int Stats_Index_NSFDbClose = 1;
    public static final int Stats_Index_NSFNoteOpenByNoteId = 2;
    public static final int Stats_Index_NSFNoteOpenByUnid = 3;
    public static final int Stats_Index_NSFNoteOpenIcon = 4;
    public static final int Stats_Index_NSFNoteOpenProfile = 5;
    public static final int Stats_Index_NSFNoteClose = 6;
    public static final int Stats_Index_NSFDbGetNoteInfo = 7;
    public static final int Stats_Index_MOD_DOC_TIME = 8;
    public static final int Stats_Index_MOD_DOC_RUN_COUNT = 9;
    public static final int Stats_Index_MOD_DOC_CONTINUE_RUN_COUNT = 10;
    public static final int Stats_Index_MOD_DOC_SYNCDOCS = 11;
    public static final int Stats_Index_MOD_DOC_SKIPPEDOCS = 12;
    public static final int Stats_Index_NAMELookup = 13;
    public static final int Stats_Index_NAMELookup2 = 14;
    public static final int Stats_Index_CheckAccessRights = 15;
    public static final int Stats_Index_HTML_CREATE_CONVERTER = 16;
    public static final int Stats_Index_HTML_DESTORY_CONVERTER = 17;
    public static final int Stats_Index_DCA_C_GET_UNREAD_TABLE = 18;
    public static final int Stats_Index_PID = 19;
    public static final int Stats_Index_NSFDbOpen_LOCAL_AS_SERVER = 20;
    public static final int Stats_Index_NSFDbOpen_LOCAL_AS_USER = 21;
    public static final int Stats_Index_NSFDbOpen_REMOTE_AS_SERVER = 22;
    public static final int Stats_Index_NSFDbOpen_REMOTE_AS_USER = 23;
    public static final int Stats_Index_MIMEGetEntityData = 24;
    public static final int Stats_Index_MIMEGetDecodedEntityData = 25;
    public static final int Stats_Index_MIMEGetDecodedEntityDataStream = 26;
    public static final int Stats_Index_PRIMESYNC_LARGE = 27;
    public static final int Stats_Index_PRIMESYNC_RANGE = 28;
    public static final int Stats_Index_DesignEnum_Public = 29;
    public static final int Stats_Index_DesignEnum_Private = 30;
    public static final int Stats_Index_NIFOpenCollectionExtended = 31;
    public static final int Stats_Index_NIFFindView = 32;
    public static final int Stats_Index_NIFFindViewPrivate = 33;
    public static final int Stats_Index_NSFSearch_Folders = 34;
    public static final int Stats_Index_NSFSearch_Contacts = 35;
    public static final int Stats_Index_NSFSearch_Calendars = 36;
    public static final int Stats_Index_NSFSearch_ToDos = 37;
    public static final int Stats_Index_NSFSearch_Journals = 38;
    public static final int Stats_Index_MIME_ATT_NO_DISPOSITION = 39;
    public static final int Stats_Index_MIME_NO_CHARSET = 40;
    public static final int Stats_Index_NSFNoteCreate = 41;
    public static final int Stats_Index_NSFGetPolicy = 42;
    public static final int Stats_Index_NAMELookupFree = 43;
    public static final int Stats_Index_NSFProfileOpenExt2 = 44;
    public static final int Stats_Index_SECidvIsIDInVault = 45;
    public static final int Stats_Index_SECKFMAccess_GetNameLicense = 46;
    public static final int Stats_Index_SECKFMChangePassword = 47;
    public static final int Stats_Index_SECKFMClose_AttachIdFile = 48;
    public static final int Stats_Index_SECKFMClose_EncryptionKey = 49;
    public static final int Stats_Index_SECKFMOpen_AttachIdFile = 50;
    public static final int Stats_Index_SECKFMOpen_EncryptionKey = 51;
    public static final int Stats_Index_SECExtractIdFileFromDB_CrossDomain = 52;
    public static final int Stats_Index_SECExtractIdFileFromDB_SameDomain = 53;
    public static final int Stats_Index_SECGetIDFileFromMailFile = 54;
    public static final int Stats_Index_SECPutIDFileInMailFile = 55;
    public static final int Stats_Index_SECMMExtractIDFileFromDB_CrossDomain = 56;
    public static final int Stats_Index_SECMMExtractIDFileFromDB_SameDomain = 57;
    public static final int Stats_Index_SECMMExtractIDFileFromVault_CrossDomain = 58;
    public static final int Stats_Index_SECMMExtractIDFileFromVault_SameDomain = 59;
    public static final int Stats_Index_SECMMChangePassword = 60;
    public static final int Stats_Index_SECMMGetIDFileFromMailFile = 61;
    public static final int Stats_Index_SECMMPutIDFileInMailFile = 62;
    public static final int Stats_Index_SECKFMGetPublicKeyExt = 63;
    public static final int Stats_Index_SECValidateCertificatesFromABPI = 64;

    /**
     * MAX_STAT_INDEX must be moved to the new last index whenever a statistics counter is added,
     * or isValidIndex rejects it.
     */
    public static final int MAX_STAT_INDEX = Stats_Index_SECValidateCertificatesFromABPI;

    // Cache of server name to directory NSF file name
    private final Map<String, String> dominoDirDbNameMap = new HashMap<String, String>();
    /** Cache of server names (upper case) to the server names returned by the native lookup. */
    private final Map<String, String> dominoServerNameMap = new HashMap<String, String>();
    
    /**
     * Keys for per-thread data in the thread pool; SET_SERVERS_NOT_RESPONDING_KEY holds a Set of
     * upper-cased server names.
     */
    private static final Object THREAD_DATA_KEY_PING_INFO = "PING_INFO";
    public static final Object SET_SERVERS_NOT_RESPONDING_KEY = "SetServersNotResponding";

    /** The number of calls to convertBodyToHtml currently in progress. */
    private int currentConvertBodyCalls = 0;
    /** The number of calls to convertBodyToHtml currently in progress on large bodies. */
    private int currentOverSizedConvertBodyCalls = 0;
    /** Object used to synchronize the convertBodyToHtml calls. */
    private final Object convertBodyObject = new Object();
	
	/**
	 * Object used to lock around encryption/decryption API calls.
	 */
	private final Object LOCK_ENCRYPTION_API_CALLS = new Object();

    public static final int ACTION_STREAM = 0;
    public static final int ACTION_META_DATA = 1;

	public static final String FATAL_DUMPER_THREAD_NAME = "FC-Dumper-Thread";

	/**
	 * Stays null unless assigned elsewhere.
	 */
	public static FCDumperRunnable fcDumperRunnable = null;

	// Single instance of the traveler.dll access
	private static final NativeAccess nativeAccess = new NativeAccess();
	
	private class FCDumperRunnable implements Runnable{

        /**
         * Set true on entry to run and false in finally; it is a plain field, so other threads may
         * see a stale value.
         */
        boolean bRunning = false;
        
        boolean isRunning(){return bRunning;};
        
        public FCDumperRunnable() {
            super();
        }

        @Override
        public void run() {
            // The thread name is extended from its current name, so the dumper keeps its base name
            // with a generated suffix.
            StringBuilder sbName = new StringBuilder(Thread.currentThread().getName());
            try{
            //initialize thread pool data.
                bRunning = true;
                ThreadNamer.generateThreadName(sbName, 4);
                Thread.currentThread().setName(sbName.toString());
                if(XLog.isLoggable(XLog.FINEST)){
                    String method = "run";
                    XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess$FCDumperRunnable", method, 458, 0);
                }
                //add this thread in session.
                Dispatch.getDispatchThreadData().ensureJNISessionStarted();
                Dispatch.getDispatchThreadData().getNotesSessionServer();      
                // blocks in native code until a fatal crash is reported
                setCrashThreadId(jniFCListener());
                if(0L != getCrashThreadId()){
                    // Setting the crash flag first makes isInitialized report false from here on,
                    // so other threads stop entering native code while the ban file and dump are
                    // written.
                    setCrashing(true);
                    StringBuilder toBeBanned = new StringBuilder();                    
                    // Only dispatch data registered for the crashed thread id is collected; each
                    // entry that holds a document UNID becomes one ban line.
                    for(DispatchThreadData dtd: Dispatch.getDispatchThreadData(getCrashThreadId())){
                        // Entries with no document UNID are skipped, so a crash outside document
                        // processing can leave the ban text empty and no file is written.
                        if(null != dtd.getDocUNID()){
                            // Each line is AccountId;UNID;InfoType, for example "acct1;ABC123;-26"
                            // for an email, matching the header written when the file is created.
                            toBeBanned.append(dtd.getDocAccountId())
                                     .append(';')
                                     .append(dtd.getDocUNID()).append(';')
                                     .append(dtd.getDocInfoType());
                            // The two extra SaaS columns are added only on a LotusLive install and
                            // only when database info is present, so lines in one file can have
                            // three or five fields.
                            if(Configuration.isInstallLotusLive() && null != dtd.getDbInfo()){
                                toBeBanned.append(';')
                                         .append(dtd.getDbInfo().getSaaSCustomerId())
                                         .append(';')
                                         .append(dtd.getDbInfo().getSaaSPersonId());
                            }
                            toBeBanned.append('\n');
                        }                    
                    }
                    if(0 != toBeBanned.length()){
                        PrintStream ps = null;
                        File banFile = new File(XLogManager.logDirectory+"ToBeBanned.txt");
                        // An existing ban file is appended to, so entries from earlier crashes are
                        // kept; the header line is written only when the file is new.
                        if(banFile.exists()){
                            if(XLog.isLoggable(XLog.FINEST)){
                                String method = "run";
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess$FCDumperRunnable", method, 493, 0, "banfile already exists, appending to it");
                            }
                            ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(banFile, true)));
                        }else{
                            ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(banFile, false)));
                            ps.println("# AccountId;UNID;InfoType"+(Configuration.isInstallLotusLive() ? ";SaaSCustomerId;SaaSPersonId" : ""));
                        }
                        // println adds a newline after text that already ends in one, so each
                        // batch is followed by a blank line.
                        ps.println(toBeBanned.toString());
                        ps.flush();
                        ps.close();
                    }
                    // The ban manager reads the file after it is flushed and closed, so the
                    // entries just written are included.
                    BannedDocManager.getInstance().processToBeBanned();
                    // The system dump runs before the native listener is shut down.
                    takeSystemDump(isCrashing());
                    jniShutDownFCListener();
                }
            }catch(Exception ex){
                if ( XLog.isLoggable(XLog.SEVERE) ){
                    String method = "run";
                    XLog.zIMPLerror( "com.pelrara.sync.dca.access", "NativeAccess$FCDumperRunnable", method, 520, 0, ex);
                }
            }finally{
                Dispatch.destroyDispatchThreadData();
                bRunning = false;
                if(XLog.isLoggable(XLog.FINEST)){
                    String method = "run";
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess$FCDumperRunnable", method, 526, 0);
                }
            }
        }
	    
	    
	}

	// --------------------------------------------------------------
	// Native (JNI) methods
	// --------------------------------------------------------------
    protected native int jniInitDll(int sec_to_sleep, boolean enableCrashCatcher, boolean runningHttp, int max_log_size, String dominoPath);

    protected native int jniCloseDll(boolean bForce, boolean bWait);
    protected native int jniInitThread();
    protected native int jniTermThread();
    protected native int jniStartSession(String token, String userName);
    protected native int jniEndSession(String accountId);
    protected native int jniAddMemcachedValue(String key, String value);
    protected native int jniSetMemcachedValue(String key, String value);
    protected native String jniGetMemcachedValue(String key);
    

	/**
	 * Get the static instance of this class.
	 * @return static instance
	 */
	public static NativeAccess getInstance() {
		return nativeAccess;
	}

	/**
	 * No access to public constructor
	 *
	 */
	protected NativeAccess() { }
	
	/**
	 * When not initialized, or while crashing, the native session is not ended and 0 is returned,
	 * the same value as a native success code.
	 */
	public int endSession() {
	    int ret = 0;
	    if ( isInitialized()  ) { 
	        // Memory usage is read before the native call so the logged figure shows the state
	        // before the session is released.
	        String memoryUsage = MemoryUsage.getMemoryUsageSingleLine();
	        ret = jniEndSession(getUniqueToken());
	        if ( XLog.isLoggable(XLog.FINER) )
	            XLog.zIMPLfiner( "com.pelrara.sync.dca.access", CLASS_NAME, "endSession", 565, 0, "Code=" + ret + " " + memoryUsage);
	    } else {
	        if ( XLog.isLoggable(XLog.FINER) )
                XLog.zIMPLfiner( "com.pelrara.sync.dca.access", CLASS_NAME, "endSession", 569, 0, "Code=" + ret);
	    }

	    return ret;
	}
	
	public int getStartupNotesErrorCode()
	{
		return startupNotesErrorCode;
	}
	
	public short getStartupStatusCode()
	{
		return startupStatusCode;
	}
	
	/**
	 * Report whether the DLLs have been properly loaded and initialized
	 * 
	 * @return true if so
	 */
	public boolean isInitialized() {
		// A crash detected by the dumper thread makes the library report as not initialized even
		// though it was loaded.
		return initialized && !isCrashing();
	}
	
	public boolean isCrashing(){
        return isCrashing;
	}
	
	public void setCrashing(boolean bCrashing){
	    this.isCrashing = bCrashing;
	}

	/**
	 * Valid indexes run from 0 to MAX_STAT_INDEX inclusive, that is 0 to 64; an out-of-range index
	 * is logged as severe with a stack trace and returns false instead of throwing.
	 */
	public static final boolean isValidIndex( int cNameIndex )
	{
		boolean bValid = true;
		// check if index is out of bounds
		if( 0 > cNameIndex || cNameIndex > NativeAccess.MAX_STAT_INDEX )
		{
			Exception ex = new Exception( "Invalid Stat Index " + cNameIndex + " Max value is " + NativeAccess.MAX_STAT_INDEX);
			if ( XLog.isLoggable(XLog.SEVERE) )
		          XLog.zIMPLerror( "com.pelrara.sync.dca.access", CLASS_NAME, "isValidIndex", 636, 0, ex.toString(), ex);
			bValid = false;
		}
		return bValid;
	}
	
	@SuppressWarnings("unchecked")
    public boolean isServerNotResponding(String serverName){
	    boolean bIsNotResponding = false;
	    // Null or empty server names are never recorded and always report as responding.
	    if(null != serverName && !serverName.isEmpty()){
	         Set<String> setServersNotResponding = (Set<String>)ThreadPool.getInstance().getCurrentThreadData(SET_SERVERS_NOT_RESPONDING_KEY);
	         if(null != setServersNotResponding){
	             // Names are upper-cased with the English locale both here and when added, so
	             // lookups ignore case and do not change with the default locale.
	             bIsNotResponding = setServersNotResponding.contains(serverName.toUpperCase(Locale.ENGLISH));
	         }
	    }
	    return bIsNotResponding;
	}
	
    public void addServerNotResponding(String serverName){
        if(null != serverName && !serverName.isEmpty()){
            @SuppressWarnings("unchecked")
            Set<String> setServersNotResponding = (Set<String>)ThreadPool.getInstance().getCurrentThreadData(SET_SERVERS_NOT_RESPONDING_KEY);
            // The set is created lazily on the first failure seen by this thread and stored in the
            // thread's pool data.
            if(null == setServersNotResponding){
                setServersNotResponding = new HashSet<String>();
                ThreadPool.getInstance().setCurrentThreadData(SET_SERVERS_NOT_RESPONDING_KEY, setServersNotResponding);            
            }
            setServersNotResponding.add(serverName.toUpperCase(Locale.ENGLISH));
        }
    } 	
    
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
	

	
	/**
	 * Looks up the mail database information of a user (optionally from the user cache),
	 * fills dbInfo with it and returns the lookup return code.
	 */
	public int lookupUser( // TODO Lots of complex logic, cleanup
			String authenticatedUser,String customerId ,DominoDBInfo dbInfo, 
			boolean useCache, boolean checkAccessRights, boolean bStoreResultInCache, String statLookupOriginator) {
		// 4 is returned when the preconditions fail.
		int retcode = 4;
		
		if ( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
					2380, 0, 
					authenticatedUser, "useCache="+useCache, "checkAccessRights="+checkAccessRights, 
					"bStoreResultInCache="+bStoreResultInCache , "StatName=" +statLookupOriginator);
		}

		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		dtData.ensureJNIThreadInited();
		
		// Preconditions
		if ( ! isInitialized() || null == dbInfo || null == authenticatedUser ) {
			
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2388, 0, 
						4, 
						"userName=" + authenticatedUser	, "dbInfo=" + dbInfo, "isInitialized=" +isInitialized() );
			}
			
			return 4;
		}

		if ( useCache ) {
			DominoDBInfo cachehit = UserCacheManager.getInstance().getDBInfo(authenticatedUser);
			if ( null != cachehit ) {
				// If required check whether the cache entry has read access ticked
				// In case no read access return immediately
				if ( checkAccessRights ) {
					// A cached entry whose access rights are 36 ends the call at once with 36,
					// without a fresh lookup. The code is also written back to the cache entry, so
					// later cache hits carry it.
					if (36 == cachehit.getTravelerAccessRights(statLookupOriginator )) {
						cachehit.setLookupReturnCode(36);
						dbInfo.setLookupReturnCode(36);
						if ( XLog.isLoggable(XLog.FINEST) ) {
							XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
									2423, 0, 
									authenticatedUser, "cache rc="+dbInfo.getLookupReturnCode() , dbInfo,
									(null!=customerId) ? ("CustomerId="+customerId) : "" 
									);
						}
						return dbInfo.getLookupReturnCode();
					}
				}

				DominoDBInfo threadDbInfo = dtData.getDbInfo();
				// The cache hit is copied into the caller's object, not shared. The thread's
				// DbInfo is set to it only if the thread has none set yet, so an earlier lookup on
				// this thread keeps priority.
				dbInfo.copy(cachehit);
				if ( null != threadDbInfo && threadDbInfo.isSet()) {
					if ( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2415, 0, 
								authenticatedUser, "cache");
					}
				} else {
					dtData.setDbInfo(dbInfo);
					if ( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2411, 0, 
								authenticatedUser, "cache", dbInfo,
								(null!=customerId) ? ("CustomerId="+customerId) : ""
								);
					}
				}
				return dbInfo.getLookupReturnCode();
			}
		}

		String[] names = DominoDBInfo.getDelegateAndOwnerNames(authenticatedUser);
		String loginUserCN = null;
		String mailOwnerCN = null;
		String loginUserInternetAddress = null;
		String mailOwnerInternetAddress = null;
		String loginUserMailDomain = null;
		String mailOwnerMailDomain = null;
		long sTime = System.currentTimeMillis();
		long deltaTimeMSec;
		// A single name means no delegation. Two or more names mean names[0] is the login user and
		// names[1] is the mail owner, and the owner is resolved by a second lookup into the same
		// dbInfo.
		if (1 == names.length) {
			// No mailfile delegation, so retrieve all DB info
			dbInfo.clear();
			retcode = this.jniLookupUser(authenticatedUser, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
			deltaTimeMSec = System.currentTimeMillis() - sTime; 
			Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
			Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));

			loginUserCN = dbInfo.getLoginUserCN();
			if (0 == retcode && ! dbInfo.isSet() && 
					!authenticatedUser.equalsIgnoreCase(loginUserCN) && 
					null != loginUserCN ) {
				// Try again with CN
				dbInfo.clear();
				sTime = System.currentTimeMillis();
				// This retry runs only when the first lookup returned 0, found no database and
				// reported a CN that is not null and differs from the given name. That rule keeps
				// it to one retry with a new name.
				retcode = jniLookupUser(loginUserCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime; 
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count.Retry");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES, Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				loginUserCN = dbInfo.getLoginUserCN();
			} else if (0 == retcode && Configuration.isInstallLotusLive() && !dbInfo.isSaaSSubscriberStateActive()) {
				// The lookup failed because the user isn't an active subscriber. First try again with license-free users.
				dbInfo.clear();
				// This retry passes 256 instead of 0 as the fourth argument. sTime is not reset
				// here, so deltaTimeMSec also includes the first lookup.
				retcode = jniLookupUser(authenticatedUser, customerId, defaultAuthServerJUnit,
						256, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime; 
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count.Retry");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				loginUserCN = dbInfo.getLoginUserCN();
			}

			loginUserInternetAddress = mailOwnerInternetAddress = dbInfo.getLoginUserInternetAddress();
			loginUserMailDomain = mailOwnerMailDomain = dbInfo.getLoginUserMailDomain();
		} else {
			// Mailfile delegation, two-step process
			dbInfo.clear();
			loginUserCN = names[0];
			mailOwnerCN = names[1];
			
			// trick jniLookupUser in getting all DB info for the username instead of the mailOwner
			retcode = jniLookupUser(loginUserCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
			deltaTimeMSec = System.currentTimeMillis() - sTime;
			Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
			Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
			if (0 == retcode) {
				loginUserCN = dbInfo.getLoginUserCN();
				loginUserInternetAddress = dbInfo.getLoginUserInternetAddress();
				loginUserMailDomain = dbInfo.getLoginUserMailDomain();
				// Save away the login user names
				List<String> loginUserShortNames = dbInfo.getLoginUserShortNames();
				List<String> loginUserFullNames = dbInfo.getLoginUserFullNames();
				// Clear the settings for the second call
				dbInfo.setLoginUserShortNames(null);
				dbInfo.setLoginUserInternetAddress(null);
				dbInfo.setLoginUserMailDomain(null);
				dbInfo.setLoginUserFullNames(null);
				dbInfo.removeActiveServer();
				dbInfo.removeMailServers();
				dbInfo.setUser(null, null);
				sTime = System.currentTimeMillis();
				retcode = jniLookupUser(mailOwnerCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime;
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				mailOwnerCN = dbInfo.getLoginUserCN();
				if (0 == retcode && ! dbInfo.isSet() && 
						!authenticatedUser.equalsIgnoreCase(mailOwnerCN) &&
						null != mailOwnerCN ) {
					// Try again with CN
					dbInfo.removeActiveServer();
					dbInfo.setUser(null, null);
					sTime = System.currentTimeMillis();
					retcode = jniLookupUser(mailOwnerCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
					deltaTimeMSec = System.currentTimeMillis() - sTime;
					Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
					Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES, Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
					mailOwnerCN = dbInfo.getLoginUserCN();
				}
				mailOwnerInternetAddress = dbInfo.getLoginUserInternetAddress();
				mailOwnerMailDomain = dbInfo.getLoginUserMailDomain();
				dbInfo.setMailOwnerShortNames(dbInfo.getLoginUserShortNames());
				dbInfo.setLoginUserShortNames(loginUserShortNames);
				dbInfo.setMailOwnerFullNames(dbInfo.getLoginUserFullNames());
				dbInfo.setLoginUserFullNames(loginUserFullNames);
			}
		}

		// On this install type, a successful lookup for a user who is not an active subscriber
		// becomes 40. This applies even after the license-free retry.
		if (0 == retcode && Configuration.isInstallLotusLive()) {
			// If retcode is still zero at this point and the user isn't an active subscriber, give up.
			if (!dbInfo.isSaaSSubscriberStateActive()) {
				retcode = 40;
			}
		}
		
		// Names gathered from both lookups are written back last because the lookups above clear
		// and overwrite the login-user fields of dbInfo.
		dbInfo.setUser(loginUserCN, mailOwnerCN);
		dbInfo.setLoginUserInternetAddress(loginUserInternetAddress);
		dbInfo.setLoginUserMailDomain(loginUserMailDomain);
		dbInfo.setMailOwnerInternetAddress(mailOwnerInternetAddress);
		dbInfo.setMailOwnerMailDomain(mailOwnerMailDomain);
		dbInfo.setLookupReturnCode(retcode);
		DominoDBInfo threadDbInfo = dtData.getDbInfo();
		if ( null == threadDbInfo || ! threadDbInfo.isSet() ) {
			dtData.setDbInfo(dbInfo);
		}
		// Determine active mail server
		if ( null != dbInfo.getServer() && null != dbInfo.getPath() && !bRunningHttp ) {
			
			// -1 means no account id was found. The local-replica search and the matching-server
			// search below run only for a known account.
			long accountId = -1;
			
			try { 
				accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
			} catch (PersistenceException persistenceEx) {
				if ( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2588, 0, persistenceEx);
				}
			}
			if ( Configuration.isMailServersAlgorithmRequiresLocal() || Configuration.isMailServersAlgorithmPrefersLocal() ) {
				try {
					if ( Configuration.isInstallLotusLive() ) {
						
						if ( -1 != accountId ) {
							// Use the mail server entry that matches this server
							try {
								List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
								Name serverNameName = dtData.getNotesSessionEither().createName(DominoConfig.getServerName());
								try {
									for ( DominoUserMailServer mailServer : mailServers ) {
										Name mailServerNameName = dtData.getNotesSessionEither().createName( mailServer.getServerName() );
										try {
											if ( ! serverNameName.getAbbreviated().equalsIgnoreCase( mailServerNameName.getAbbreviated() ) ) {
												continue;
											} else {
												dbInfo.setActiveServer(mailServer.getServerName(), mailServer.getPath());
											}
										} finally {
											ContentStore.recycleDominoObject(mailServerNameName);
										}
										// The break is reached only after a matching server has
										// been set. Any non-matching entry leaves the loop by
										// continue before it, and each Name is recycled in finally
										// either way.
										break;
									}
								} finally{
									ContentStore.recycleDominoObject(serverNameName);
								}
							} catch ( Exception ex ) {
								if ( XLog.isLoggable(XLog.SEVERE) ) {
									XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2732, 0, ex);
								}
							}
						}
					} else {
						if ( -1 != accountId ) {
							// Look for local replica 
							List<TravelerReplicaInfo> trInfos = TravelerReplicasStore.getInstance().getTravelerReplicaInfoForUser(dbInfo);
							Set<String> setTriedReplicaIds = new HashSet<String>();
							for ( TravelerReplicaInfo trInfo : trInfos ) {
								String trInfoReplicaId = trInfo.getReplicaId();
								// Null, invalid and already tried replica ids are skipped, so each
								// replica is opened at most once. The active server is set to the
								// local server before the open, so a failed open must reset it to
								// the primary server.
								if ( null != trInfoReplicaId && 
										! TravelerReplicaInfo.INVALID_REPLICA_ID.equals(trInfoReplicaId) &&
										! setTriedReplicaIds.contains(trInfoReplicaId) ) {
									setTriedReplicaIds.add(trInfoReplicaId);
									dbInfo.setActiveServer(TravelerServerInfo.getLocalServerInfo().getName(),dbInfo.getPath());
									Database db = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", trInfoReplicaId); 
									if ( null == db ) {
										dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPath());
										// Setting the usable time to 0 records in the user cache
										// that the local copy could not be opened. A later replica
										// in the list can still succeed and overwrite the active
										// server.
										UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
									} else {
										try {
											dbInfo.setActiveServer(db.getServer(), db.getFilePath());
											// only the first usable replica is used
											break;
										} catch ( NotesException notesEx ) {
											if ( XLog.isLoggable(XLog.FINE) ) {
												XLog.zIMPLfine("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
														2688, 0 ,
														"Could not open the local user mail file for user "+dbInfo+" trInfo="+trInfo, 
														notesEx);
											}
											// A failure to read the server or path also ends the
											// search, so later replicas are not tried after one
											// that opened but could not be read.
											break;
										}
									} 
								}
							}
						} else {
							
							// TODO cleanup
							dbInfo.setActiveServer(TravelerServerInfo.getLocalServerInfo().getName(),dbInfo.getPath());
							Database db = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", dbInfo.getPath(), false, useUserSession( dbInfo.getLoginUserCN() ) );
							if ( null == db ) {
								dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPath());
								UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
							} else {
								try {
									dbInfo.setActiveServer(db.getServer(), db.getFilePath());
								} catch ( NotesException notesEx ) {
									if ( XLog.isLoggable(XLog.FINE) ) {
										XLog.zIMPLfine("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
												2631, 0 ,
												"Could not open the local user mail file for user "+dbInfo, 
												notesEx);
									}
								}
							} 							
						}
						
					}
				} catch ( DBConnectionsAllUsedException e ) {
					if ( XLog.isLoggable(XLog.INFO) ) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2738, 0 ,
								e);
					}
				} catch ( PersistenceException e ) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2742, 0 ,
								e);
					}
				}
			} else if ( Configuration.isMailServersAlgorithmRequiresLocal() ) {
				if ( Configuration.isSaasMailServer() ) {
					List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
					for ( DominoUserMailServer mailServer : mailServers ) {
						if ( ContentStore.isMailServerLocal(mailServer.getServerName()) ) {
							dbInfo.setActiveServer(mailServer.getServerName(), mailServer.getPath());
							break;
						}
					}
				}
			}
		}
		
		// A lookup that reports success but leaves dbInfo unset is turned into 32, so callers
		// never see 0 without a database.
		if ( 0 == retcode && ! dbInfo.isSet() ) {
			retcode = 32;
			dbInfo.setLookupReturnCode(retcode);
		} 
		
		if ( retcode == 0 ) {
			if ( ! bRunningHttp ) {
				// The server the push monitor is currently using for this user takes precedence
				// over the active server chosen above.
				DominoDBInfo monitorDBInfo = PushServer.getInstance().getUserCurrentDominoDBInfo(dbInfo.getTravelerUser());
				if ( null != monitorDBInfo ) {
					dbInfo.setActiveServer(monitorDBInfo.getServer(), monitorDBInfo.getPath());
				}
			}
			
			// A fresh lookup that will be cached first drops the old cache entry for the user.
			if ( ! useCache && bStoreResultInCache ) {
				UserCacheManager.getInstance().clear(dbInfo.getTravelerUser());
			} 
			
			if ( checkAccessRights && ! bRunningHttp ) {
				// Validate access rights and return if negative
				boolean dbValid = false;
				try {
					dbValid  = dbInfo.validate(Locale.ENGLISH);
					if ( ! dbValid ) {
						retcode = 36;
					}
				} catch ( InvalidUserException invalidUserEx ) {
					// Error type 108 means the database is being compacted and maps to 44. Every
					// other validation failure maps to 40.
					if ( 108 == invalidUserEx.getErrorType() ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2813, 0 ,"User's database is being compacted" );
						}
						retcode = 44;
					} else {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2818, 0 ,"Exception validate user, " + invalidUserEx.toString() );
						}
						retcode = 40;
					}
				}
			} 
			
			dbInfo.setLookupReturnCode(retcode);
			
			// Only successful results are cached, and they are stored as a separate copy so that
			// later changes to the caller's dbInfo do not alter the cache.
			if ( bStoreResultInCache && 0 == dbInfo.getLookupReturnCode() ) {
				DominoDBInfo dbinfoCache = new DominoDBInfo();
				dbinfoCache.copy(dbInfo);
				UserCacheManager.getInstance().setDBInfo(dbinfoCache.getTravelerUser(), dbinfoCache);
			}
			
		}
		
		if ( 0 == dbInfo.getLookupReturnCode() ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2842, 0 ,
						authenticatedUser, "rc="+dbInfo.getLookupReturnCode() , dbInfo, 
						(null!=customerId) ? ("CustomerId="+customerId) : ""
						);
			}
		} else {
			if ( XLog.isLoggable(XLog.INFO) ) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2847, 0 ,
						"Lookup failure for "+
						authenticatedUser+" with rc("+dbInfo.getLookupReturnCode() +")='"+lookupReturnCodeToString( dbInfo.getLookupReturnCode())+"\', statLookupOriginator='"+statLookupOriginator+"\'" +
						" dbInfo=" + dbInfo + ((null!=customerId) ? (", CustomerId="+customerId) : "" )
						);
			}
		}
		
		return dbInfo.getLookupReturnCode();
	}
	
	/**
	 * Method for JUnit to override default auth server
	 */
	public void setDefaultAuthServerJUnit(String defaultAuthServerJUnit) {
		this.defaultAuthServerJUnit = defaultAuthServerJUnit;
	}
	
	public int validateUser(DominoDBInfo dbInfo,StringBuilder commandInError,StringBuilder errorMsg) {
		// 413 is returned when the native layer is not initialized or the native call throws. Any
		// exception is only logged.
		int status = 413;
		if (isInitialized()) {
			String uniqueToken = getUniqueToken();
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			try {
				// dbInfo must not be null. Its server, path and login CN are passed unchecked, and
				// the StringBuilders receive error details from the native call.
				status = jniValidateUser(uniqueToken,dbInfo.getServer(), dbInfo.getPath(), dbInfo.getLoginUserCN(), commandInError, errorMsg);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","validateUser", 
							2896, 0 ,
							e);
				}			
			}
		}
		return status;
	}
	protected native  int jniValidateUser(String uniqueToken,String server,String path,String username,StringBuilder commandInError,StringBuilder errorMsg);

	public long getChangedDbs(ServerDBsInfo serverDBsInfo, Set<String> changes) throws CAException
	{
		if (!isInitialized()) {
			String errorMsg = MsgResource.getMessage("SERVER_SHUTTING_DOWN");
			CAException caEx = new CAException((short) 713,
				(short) 37, errorMsg, "ServerDBsInfo=" + serverDBsInfo);
			caEx.setCaErrorType((short) 2);
			throw caEx;
		}

		// The native call is asked for changes since the stored timestamp minus a configured
		// offset, so a positive offset widens the window and re-reports recent changes rather than
		// missing any.
		final long sinceTime = serverDBsInfo.getTimestamp() - Configuration.NTS_DEBUG_PRIMESYNC_CHANGE_DB_OFFSET_MSEC.getLong();

		final boolean backLevel = serverDBsInfo.isBackLevelServer();
        	
		final ChangedDBsInfo changedDBinfo = new ChangedDBsInfo(changes);

		// The millisecond time is split for the native call; for example 1700000012345 becomes
		// sinceSec 1700000012 and sinceMilliSecs 345. Casting the seconds to int overflows once
		// the value passes Integer.MAX_VALUE seconds.
		final int sinceSec = (int)(sinceTime / 1000);
		final int sinceMilliSecs = (int)(sinceTime % 1000);

		int status = 0;
        	
		try
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();

			// An empty server name is passed only when both the SaaS mail server setting and the
			// local-search feature are on; otherwise the server from serverDBsInfo is used.
			final String serverName = (Configuration.isSaasMailServer()
							&& Gatekeeper.PUSH_MONITOR_SEARCH_LOCAL_DBS.isFeatureEnabled())
												? ""
												: serverDBsInfo.getServer();
        
			// The watched list is sent only when the server supports it and a list exists;
			// otherwise null with length 0 is passed.
			if (serverDBsInfo.supportsWatchedList() &&
				null != serverDBsInfo.getByteWatchedList())
			{
				byte [] bytesWatched = serverDBsInfo.getByteWatchedList();

				status = jniGetChangedDbs(serverName,
						  bytesWatched, bytesWatched.length,
						  sinceSec, sinceMilliSecs,
						  backLevel, changedDBinfo);
			}
			else
				status = jniGetChangedDbs(serverName,
						  null, 0,
						  sinceSec, sinceMilliSecs,
						  backLevel, changedDBinfo);
        
			// Only the masked status is compared below, so the codes 413, 2055, 4744 and 6 must be
			// the values after this masking.
			status = RAWBLK(status);
        
			if (0 != status)
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getChangedDbs", 2973, 0,
							 "jniGetChangedDbs returned bad status of 0x" + Integer.toHexString(status) + "  " + serverDBsInfo);

				// Any status not mapped below is either thrown as a CAException or returned
				// negated, so callers can tell a failure (negative) from a since-time (positive).
				int rc = -1 * status;

				// Codes 413, 4744 and 6 map to the distinct results -5, -7 and -6; 2055 maps to -5
				// only while the process is quitting and otherwise falls through to the throwing
				// branch.
				if (413 == status ||
				    (2055 == status && processShouldQuit(true)))
				{
					rc = -5;
				}
				else if (4744 == status)
				{
					rc = -7;
				}
				else if (6 == status)
				{
					rc = -6;
				}
				else
				{
					NotesException notesEx = new NotesException();
					notesEx.id = status;
				
					final StringBuilder statusMsg = new StringBuilder();
					statusMsg.append("Error connecting to server '");
					statusMsg.append(serverName).append("' Status(0x");
					statusMsg.append(Integer.toHexString(status));
					if (MainTaskUtil.started)
						statusMsg.append(")=").append(MainTask.getInstance().getStatusMessage(status));
					else
						statusMsg.append(')');
					notesEx.text = statusMsg.toString();

					CAException caEx = new CAException((short) 713, Status.getErrorCodeBasedOffDominoStatus(notesEx.id),
							       notesEx.toString(), "Error connecting to the server " + serverDBsInfo, notesEx);
					caEx.setCaErrorType((short) 2);
					throw caEx;
				}

				return rc;
			}
        
			// The back-level flag is only ever raised here, never cleared; it is copied back only
			// when the native side found a back-level server the caller did not yet know about.
			if (changedDBinfo.isBackLevelServer() && !backLevel)
				serverDBsInfo.setBackLevelServer(changedDBinfo.isBackLevelServer());
		}
		catch (CAException caEx)
		{
			// CAExceptions are rethrown as is so that the generic catch below does not swallow
			// them.
			throw caEx;
		}
		catch (Exception ex)
		{
			// Any other exception is logged and not rethrown, and the method then returns whatever
			// since-time the info object holds.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getChangedDbs", 3026, 0, ex);
		}
	   
		// On success the result is the new since-time reported by the native side, for use as the
		// next call's starting point.
		return changedDBinfo.getNewSinceTime();
	}

	protected native int     jniGetChangedDbs(String serverName, byte [] watchedList, int watchedListLen, int sinceSecs, int sinceMsecs, boolean backLevel, ChangedDBsInfo changedDBinfo);


	/**
	 * Update the statistic value for the given statistic.
	 *
	 * @param facility The facility that is acting on the statistic.
	 * @param stat The name of the statistic.
	 * @param operator Specifies what to do.
	 * @param v The value to use in the operation.
	 * @return status code
	 */
	public int statUpdate(String facility, String stat, short operator, StatValue v)
	{
		// If MainTask is not running and the thread is not in HTTP, the stat is dropped and this
		// default status is returned.
		int rc = 2053;

		Dispatch.getDispatchThreadData().ensureNotesThreadInited();

		// The && binds tighter than ||, so in HTTP the update goes to MainTask even when it has
		// not started or has already quit.
		if (MainTaskUtil.started && !MainTaskUtil.quitCompleted ||
			Dispatch.isInHTTP())
		{
			rc = MainTask.getInstance().statUpdate(facility, stat, operator, v);
		}
		else
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "statUpdate", 3082, 0, "Can't update stat " + facility + "." + stat + "=" + v + " because MainTask is not running (started="+MainTaskUtil.started+", quitCompleted="+MainTaskUtil.quitCompleted+").");
		}

		return rc;
	}

	/**
	 * Process the traveler statistics for the given statistics.
	 * 
	 * @param cmd
	 *            The statistics command passed to native code.
	 * @param facility
	 *            The facility of the statistics.
	 * @param stat
	 *            The stat name of the statistics.
	 * @param stats
	 *            A Map of the stats information
	 * @return the native result, or -1 if not initialized.
	 */
	public int processTravelerStats(int cmd, String facility, String stat, final Map<String, String> stats)
	{
		int retCode = -1;
		if (isInitialized()) 
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			retCode = jniProcessTravelerStats(cmd, facility, stat, stats);
		}
		return (retCode);
	}

	private native int     jniProcessTravelerStats(int cmd, String facility, String stat, final Map<String, String> stats);
 
	/**
	 * Present a C error to the ZIMPL interface.
	 *
	 * Called by native code.
	 */
	public static void LogError(String C_FILE, String cFunc, int lineno,
				    int status, int severity,
				    String hint, Object... data)
	{
		final String C_PACKAGE = "com.pelrara.sync.dca.access";
		try
		{
			String C_FUNCT = fixFunctionName(cFunc);
			if ((0==severity) || (1==severity) || (2==severity))
			{
				if ((null!=hint) && (0 < hint.length()))
				{
					if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
					else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
					else if ((2==severity) && XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, hint, data);
					}
				}
				else
				{
					// data is the varargs array, so toString gives the array's identity string
					// rather than its elements.
					String zData = (null==data) ? "" : data.toString();
					if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
					{
						boolean onceLogged = false;
						if (null != data)
						{
							// obj holds the array itself, which is never a Throwable, so this
							// branch cannot log a throwable passed as the single vararg.
							Object obj = data;
							if (obj instanceof Throwable)
							{
								Throwable throwable = (Throwable)obj;
								XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, throwable);
								onceLogged = true;
							}
						}
						if (!onceLogged)
							XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
					else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
					else if ((2==severity) && XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
					}
				}
			}
			else
			{
				String zData = (null==data) ? "" : data.toString();
				if((3==severity) && XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
				else if((4==severity) && XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
				else if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(C_PACKAGE, C_FILE, C_FUNCT, lineno, status, zData);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are printed and not rethrown, because this method is called from native code.
			ex.printStackTrace();
		}
	}

	/**
	 * Write data to the trace log.
	 *
	 * Called by native code when it traces some data.
	 */
	public static void Trace(String C_FILE, String C_FUNC, int lineno,
				 int status, int severity,
				 Object data)
	{
		final String C_PACKAGE = "com.pelrara.sync.dca.access";
		try
		{
			String C_FUNCT = fixFunctionName(C_FUNC);

			Throwable throwable = null;
			// Only severities 0 to 2 pass the Throwable on to the logger; finer levels log just
			// its string form.
			if (data instanceof Throwable)
				throwable = (Throwable)data;

			if ((0==severity) && XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								  null==data ? "null" : data.toString(), throwable);
			}
			else if ((1==severity) && XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								    null==data ? "null" : data.toString(), throwable);
			}
			else if ((2==severity) && XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								 null==data ? "null" : data.toString(), throwable);
			}
			else if ((3==severity) && XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								 null==data ? "null" : data.toString());
			}
			else if ((4==severity) && XLog.isLoggable(XLog.FINER))
			{
				XLog.zIMPLfiner(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								  null==data ? "null" : data.toString());
			}
			else if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(C_PACKAGE, C_FILE, C_FUNCT, lineno, status,
								   null==data ? "null" : data.toString());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Write the database open time to the statistics.
	 *
	 * Update the database open time histogram of the server.
	 */
	public static void setDBOpenStat(String serverName, int dbOpenTime_sec)
	{
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

		Stats.addToServerHistogram("DCA.C.DB_OPEN.Time.Histogram.",
					   Dispatch.fixServerName(serverName),
					   (null==dbInfo) ? null : dbInfo.getTravelerUser(),
					   dbOpenTime_sec);
	}

	 /**
         * @return the trace level derived from the native activity level
         */
        public int refreshTraceLevel()
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "refreshTraceLevel", 3316, 0);

			// Each lower activity level gives a higher trace level: below FINER gives 5, and
			// SEVERE or above gives 0.
			int traceLevel = 0;

            int activityLevel = XLogManager.getInstance().getNativeActivityLevel().intValue();
            if (activityLevel < XLog.FINER.intValue())
                traceLevel = 5;
            else if (activityLevel < XLog.FINE.intValue())
				traceLevel = 4;
            else if (activityLevel < XLog.INFO.intValue())
                traceLevel = 3;
            else if (activityLevel < XLog.WARNING.intValue())
                traceLevel = 2;
            else if (activityLevel < XLog.SEVERE.intValue())
				traceLevel = 1;

			// The native side is told of the level only after initialization, but the computed
			// level is returned either way.
			if (initialized)
			{
				Dispatch.getDispatchThreadData().ensureJNIThreadInited();
				jniTraceControl(traceLevel);
			}

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "refreshTraceLevel", 3348, 0, traceLevel);

            return traceLevel;
        }

		/**
         * Stop the tracing on the C side of the world.
         */
        public void stopTracing()
        {
			if (initialized)
			{
				Dispatch.getDispatchThreadData().ensureJNIThreadInited();
				jniStopTracing();
			}
        }

	/**
	 * Remove the method signature from the JNI function name.
	 *
	 * Modify the name if it is a standard JNI name.
	 */
	 protected static String fixFunctionName(String origFN)
        {
            String retFunc = origFN;

            if (null != retFunc)
            {
                if (retFunc.startsWith("Java_com_pelrara_sync_dca_access_NativeAccess_"))
                {
                    retFunc = retFunc.substring("Java_com_pelrara_sync_dca_access_NativeAccess_".length());
                }

                int start = retFunc.indexOf("::");
                // Checking for a position greater than zero means a "::" or "(" at index 0 is left
                // in place.
                if (start > 0)
                {
                    retFunc = retFunc.substring(start+2);
                }

                int end = retFunc.indexOf('(');
                if (end > 0)
                {
                    retFunc = retFunc.substring(0, end);
                }
            }

            return retFunc;
        }

	public Document getProfileDoc(String server,
				      Database database,
				      String profileName,
				      String profileUser,
				      boolean create) throws CAException, CanceledSyncException
	{
		Document document = null;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();

				// The cache key is folded to lower case with a fixed locale, so lookups do not
				// depend on case or on the default locale.
				String key = (server + database.getFilePath() + profileName + profileUser).toLowerCase(Locale.ENGLISH);
				int noteIdCached = ProfileNoteIdCacheManager.getInstance().get(key);
				int noteId = noteIdCached;
				// Zero means no note id. With create false, a zero from the native lookup means
				// the profile is absent and null is returned.
				if (0 == noteId)
				{
					noteId = jniGetProfileDocNoteId(getUniqueToken(), server, database.getFilePath(),
									profileName, profileUser, create);
					if (0 == noteId && !create)
						return null;
					if (0 != noteId)
						ProfileNoteIdCacheManager.getInstance().add(key, noteId);
				}

				// retry a bounded number of times when a cached note id no longer points at a valid profile
				int maxCount = 10;
				while (0 < maxCount)
				{
					maxCount--;
					if (0 != noteId)
					{
						document = database.getDocumentByID(Integer.toHexString(noteId));
						// Under JUnit, any valid, non-deleted document is accepted even if it is
						// not a profile.
						if (null != document && document.isValid()
							&& (document.isProfile() || MainTaskUtil.runningJunit) && !document.isDeleted())
						{
							return document;
						}

						// The stale cache entry is dropped before the lookup is retried.
						ProfileNoteIdCacheManager.getInstance().remove(key);

						// A fresh native lookup is made only when the id came from the cache; an
						// id just fetched from native code is not looked up again.
						if (0 != noteIdCached)
						{
							int noteIdNew = jniGetProfileDocNoteId(getUniqueToken(), server, database.getFilePath(),
											       profileName, profileUser, create);
							if (0 == noteIdNew && !create)
								return null;
							// A different live id replaces the cached one, the unused document is
							// recycled, and the loop tries again, at most 10 times in all.
							if (0 != noteIdNew && noteId != noteIdNew)
							{
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getProfileDoc", 3480, 0,
											 "noteId was " + Integer.toHexString(noteId) + " but now we found "
											 + Integer.toHexString(noteIdNew) + " for " + key + ", so retrying with "
											 + Integer.toHexString(noteIdNew));
								ProfileNoteIdCacheManager.getInstance().add(key, noteIdNew);
								noteId = noteIdNew;
								if (null != document)
								{
									ContentStore.recycleDominoObject(document);
									document = null;
								}
								continue;
							}
						}

						// noteId is nonzero inside this branch, so this check never returns here.
						if (0 == noteId && !create)
							return null;

						String debugInfo = "Not found and could not be created: Invalid DOC=" + document
							+ ", Profile Name=" + profileName + ", Profile User=" + profileUser + ", create="
							+ create + ", noteIdCached=" + Integer.toHexString(noteIdCached) + ", noteId="
							+ Integer.toHexString(noteId) + ", server=" + server + ", database.getServer()="
							+ database.getServer() + ", database.getFilePath()=" + database.getFilePath()
							+ ", this=" + toString();
						throw new CAException((short) 112, (short) 2, "", debugInfo);
					}

					// This is reached only when noteId is zero, meaning the native side neither
					// found nor created the profile.
					if (0 == noteId && 0 == noteIdCached && create)
					{
						String debugInfo = "Not cached, not found, and could not be created: Invalid DOC=" + document
							+ ", Profile Name=" + profileName + ", Profile User=" + profileUser + ", create="
							+ create + ", noteIdCached=" + Integer.toHexString(noteIdCached) + ", noteId="
							+ Integer.toHexString(noteId) + ", server=" + server + ", database.getServer()="
							+ database.getServer() + ", database.getFilePath()=" + database.getFilePath()
							+ ", this=" + toString();
						throw new CAException((short) 112, (short) 2, "", debugInfo);
					}
					return document;
				}
				return document;
			}
			catch (NotesException notesEx)
			{
				String debugInfo = "Notes Exception, DOC=" + document + ", Profile Name=" + profileName
					+ ", Profile User=" + profileUser + ", create=" + create + ", server=" + server + ", this=" + toString();
				short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
				// Error code 36 marks a canceled sync and is raised as CanceledSyncException
				// instead of CAException.
				if (36 == errcode)
					throw new CanceledSyncException(debugInfo, notesEx);
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getProfileDoc", 3536, 0, debugInfo, notesEx);
				throw new CAException((short) 112, errcode, notesEx.text, debugInfo, notesEx);
			}
		}
		return document;
	}
	 
	protected native int  jniGetProfileDocNoteId(String uniqueToken,
						     String serverName,
						     String filePath,
						     String profileName,
						     String profileUser,
						     boolean bCreateIfNew);
	
	public int isNoticeApplied(String server,
				   String database,
				   int nid,
				   String parentUNID)
	{
		int retCode = -1;
		if (isInitialized())
		{
			boolean doneMarkProcessing = false;
			try
			{
				// The document is marked as in processing before the native call, and the mark is
				// cleared in finally only if it was set.
				doneMarkProcessing = BannedDocManager.getInstance()
					.startProcesingDoc(parentUNID, 
					    ActionConstants.FIELD_TYPE_EVENT_ID, 
					    Dispatch.getDispatchThreadData().getCAFSession());
				
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();

				// This call only asks whether the notice was applied: no option, no response,
				// record set to true and no send.
				retCode = jniProcessNotice(getUniqueToken(),
							   server,
							   database,
							   nid,
							   0,
							   "",
							   true,
							   false,
							   "",
							   "",
							   null,
					                   "",
							   "");
			}
			finally
			{
				if (doneMarkProcessing)
				{
					try
					{
						BannedDocManager.getInstance().endProcessingDoc(parentUNID, 
							Dispatch.getDispatchThreadData().getCAFSession());
					}
					catch (DBConnectionsAllUsedException dbc)
					{
						if (XLog.isLoggable(XLog.INFO))
						{
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "isNoticeApplied", 3588, 0,
								"Database Connections All Used Error marking the document processing of " +
								this + " as completed", dbc);
						}
					}
					catch (PersistenceException e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
			 			{
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isNoticeApplied", 3593, 0,
								"Persistence Error marking the document processing of " +
								this + " as completed", e);
						}
					}
				}
			}
		}
		return (retCode);
	}


	public int copyRichTextItem(String server,
				    String database,
				    int eventNoteID,
				    int noticeNoteID,
				    String richTextFieldName)
	{
		int retCode = -1;
		if (isInitialized()) 
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();

			retCode = jniCopyRichTextItem(getUniqueToken(),
						      server,
						      database,
						      eventNoteID,
						      noticeNoteID,
						      richTextFieldName);
		}
		return retCode;
	}


	public int processNotice(String server,
				  String database,
				  int noticeNID,
				  String reponseRuleUNID,
				  int noticeOption,
				  String responseMsg,
				  boolean recordNotice,
				  boolean sendResponse,
				  String lang, // locale
					String trackingText)
	{
		// Status 413 is returned when the class is not initialized.
		int status = 413;
		if(isInitialized())
		{		
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();

			final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			boolean clearAccessGate = false;
			
			boolean markedProcessingInDB = false;
			try
			{
				markedProcessingInDB = BannedDocManager.getInstance().startProcesingDoc(reponseRuleUNID, 
					ActionConstants.FIELD_TYPE_EVENT_ID, 
					Dispatch.getDispatchThreadData().getCAFSession());

				// Missing owner internet address or mail domain values are passed to native code
				// as empty strings, never null.
				final String iNetAddress = null != dbInfo.getMailOwnerInternetAddress()
										? dbInfo.getMailOwnerInternetAddress() : "";
				
				final String mailDomain = null != dbInfo.getMailOwnerMailDomain()
									? dbInfo.getMailOwnerMailDomain() : "";
				
				final boolean isEASdevice = ActionConstants.SyncProtocol.ACTIVESYNC.equals(
					Dispatch.getDispatchThreadData().getCAFSession().getProtocolType());

				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3674, 0,
					      "INetAddress=" + iNetAddress + ", mailDomain=" + mailDomain + ", isEASdevice=" + isEASdevice);
				}

				NoticeObject noticeObj = null;
				// A NoticeObject is made only for ActiveSync devices; other protocols pass null to
				// the native call.
				if (isEASdevice)
				{
					noticeObj = new NoticeObject(dbInfo.getTravelerUser());

					if (Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice())
					{
						 // For Outlook devices the notice is not sent on timeout.
						 noticeObj.setSendOnTimeout(false);
					}
				}

				NoticeManager.getInstance().accessGate(dbInfo.getTravelerUser()); // need mutex around this read/write pair
				// The gate is marked for closing only after accessGate returns, so finally never
				// closes a gate that was not opened.
				clearAccessGate = true;
					
				status = jniProcessNotice(getUniqueToken(),
										  server,
										  database,
										  noticeNID,
										  noticeOption,
										  responseMsg, 
										  recordNotice,
										  sendResponse,
										  iNetAddress,
										  mailDomain,
										  noticeObj,
										  lang,
										  trackingText);

				if (isEASdevice && null != noticeObj)
				{
					if (null != noticeObj.getNoticeToSendUNID())
					{
						CAFSession cafSession =  Dispatch.getDispatchThreadData().getCAFSession();
						// Apple EAS 16.x devices queue the notice with an explicit 0L argument;
						// other devices use the two-argument form.
						if (cafSession.isAppleEAS16xDevice())
						{
							NoticeManager.getInstance().addNotice(noticeObj, false, 0L);
						}
						else
						{
							NoticeManager.getInstance().addNotice(noticeObj, false);
						}
					}
				}


			}
			finally
			{
				// The gate is closed before the processing mark is cleared.
				if (clearAccessGate)
					NoticeManager.getInstance().closeGate(dbInfo.getTravelerUser());

				if (markedProcessingInDB)
				{
					try
					{
						BannedDocManager.getInstance().endProcessingDoc(reponseRuleUNID, 
							Dispatch.getDispatchThreadData().getCAFSession());
					}
					catch (DBConnectionsAllUsedException dbc)
					{
						if (XLog.isLoggable(XLog.INFO))
						{
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3717, 0,
								"Database Connections All Used Error marking the document processing of " +
								this + " as completed", dbc);
						}
					}
					catch (PersistenceException e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
			 			{
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "processNotice", 3722, 0,
								"Persistence Error marking the document processing of " +
								this + " as completed", e);
						}
					}
				}
			}
		}
		return status;
	}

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
                    status.setType((short) 2);
                    status.setErrorDesc("Error writing Id File (" + idFileName + "): " + ioEx.toString());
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

	/**
	 * Set user ID file password.
	 * 
	 * @param dbInfo set user Domino DB information object
	 * @param sCurrentPassword set user current password
	 * @param sNewPassword set user new password
	 * @return Completion Status
	 */
	public Status setIdFilePassword(DominoDBInfo dbInfo, String sCurrentPassword, final String sNewPassword) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "setIdFilePassword", 4456, 0,
					"dbInfo=" + dbInfo);
		}

		Status status = new Status((short) 1, (short) 1);

		if (this.isInitialized()) {
			// Both passwords must be non-empty, and dbInfo must be set, before the native call.
			// Each failure returns type 2 at once without touching native code.
			if (null == sCurrentPassword || 0 == sCurrentPassword.length()) {
				status.setType((short) 2);
				status.setErrorCode((short) 32);
				status.setErrorDesc("Current Password not set");
				return status;
			}

			if (null == sNewPassword || 0 == sNewPassword.length()) {
				status.setType((short) 2);
				status.setErrorCode((short) 32);
				status.setErrorDesc("New Password not set");
				return status;
			}

			if (null == dbInfo || !dbInfo.isSet()) {
				status.setType((short) 2);
				status.setErrorCode((short) 0);
				status.setErrorDesc("Invalid parameter dbInfo='" + dbInfo);
				return status;
			}

			long sTime = System.currentTimeMillis();
			// Call JNI utility to set the ID file password.
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			int rc = jniSetIdFilePassword(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(),
					dbInfo.getLoginUserCN(), sCurrentPassword, sNewPassword,
					Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean());

			this.setStatusFromDominoStatus(rc, status);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "setIdFilePassword", 4490, 0,
						"Status=" + status, "Elapsed time=" + (System.currentTimeMillis() - sTime));
			}
		} else {
			// Without initialization, the status gets type 2 and action 37 and carries no error
			// code.
			status.setType((short) 2);
			status.setActionType((short) 37);
		}
		return status;
	}

	private native int jniSetIdFilePassword(final String sUniqueToken, final String dominoServer, final String dbPath,
			final String userCN, final String sCurrentPassword, final String sNewPassword,
			final boolean bUseInMemeoryIDFileAPI);

	/**
	 * Convert the Domino RTF or MIME body to HTML
	 * 
	 * @param dcaDocument {@link DCADocument} whose body is converted to HTML
	 * @return A return status; -1 if the conversion threw an exception
	 */
	public int convertBodyToHtml(final DCADocument dcaDocument) {
		// 413 stays as the result only when the session is not initialized. It is then turned into
		// a CanceledSyncException below, so callers see -1 or the native code but never 413
		// returned.
		int rc = 413;
		if (this.isInitialized()) {
			long startWait = 0;
			// Integer division truncates, so a 1500-byte body counts as 1 KB and anything under
			// 1024 bytes as 0.
			int docSizeKb = (dcaDocument.getDocSize() / 1024);
			boolean bOverThreshold = false;
			boolean bRestrictedDocType = false;
			String statName = "DeviceSync.Body.RTF.Histogram.";
			String statName2 = "DeviceSync.Body.RTF.Size.Kb.Counts.";
			
			if (Gatekeeper.NATIVE_CONVERT_LIMIT_ENABLE.isFeatureEnabled()){
				boolean finishWaiting = false;
				boolean isMime = dcaDocument.isMime();
				synchronized(convertBodyObject){
					do {
						// This just determines if this document is one we will allow to be limited. 
						bRestrictedDocType = ((Configuration.isConvertAllDocTypes()) || (isMime ? Configuration.isConvertMIMEOnly() : Configuration.isConvertRTFOnly()));

						// This checks the size check and determines if it's over the size
						bOverThreshold = (Configuration.NTS_NATIVE_CONVERT_DOCSIZE_LIMIT_ENABLE.getBoolean() && bRestrictedDocType && 
								Configuration.NTS_NATIVE_CONVERT_DOCSIZE_THRESHOLD.getInt() < docSizeKb);

						// This determines if we should wait because the general limit has been breached or if it is a big document and the large body limit 
						// as been breached.
						if ((Configuration.NTS_NATIVE_CONVERT_LIMIT.getInt() <= currentConvertBodyCalls) || 
								(bOverThreshold && (Configuration.NTS_NATIVE_CONVERT_DOCSIZE_LIMIT.getInt() <= currentOverSizedConvertBodyCalls))) {
							// startWait stays 0 until the first wait, so the wait count and the
							// histogram record a call once, however often it wakes.
							if (0 == startWait) {
								Stats.inc("DeviceSync.Body.Wait.Count");
								startWait = System.currentTimeMillis();
							}
							try {
								// Each call is woken by notifyAll from a finishing conversion,
								// then re-reads the limits and both counters on the next loop
								// pass, so limit changes made while waiting apply at once.
								convertBodyObject.wait();
							} catch (InterruptedException interruptedEx) {
								// An interrupt while waiting ends the sync with
								// CanceledSyncException. No counter has been raised yet, but the
								// finally block below still runs its guarded decrement and
								// notifyAll, because the throw happens before the try.
								throw new CanceledSyncException("Sync canceled while waiting " + Integer.toString((int)(System.currentTimeMillis()-startWait)) + "ms, DCADocument=" + dcaDocument, interruptedEx);
							}
						} else {
							// A slot is taken while the lock is held, so the check and the
							// increment are atomic against other converting threads.
							currentConvertBodyCalls++;
							if (bOverThreshold) {
								currentOverSizedConvertBodyCalls++;
							}
							Stats.inc("DeviceSync.Body.Wait.Current");
							finishWaiting = true;
						}
					} while (!finishWaiting);
				}

				if (0 != startWait) {
					Stats.addToHistogram("DeviceSync.Body.Wait.Histogram.",
							               Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES,
							               Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES,
							               (int) (System.currentTimeMillis() - startWait));
				}
			}

			long startHTML = System.currentTimeMillis();
			try {
				// Convert RTF or MIME body to HTML
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				rc = jniConvertBodyToHtml(getUniqueToken(), dcaDocument);
			} catch (ClassCastException classCastex) {
				// On any exception -1 is returned and syncing continues. The finally block still
				// records stats and releases the slot.
				rc = -1;
				// Log the exception and continue syncing.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4617, 0,
							classCastex);
				}
			} catch (Exception ex) {
				rc = -1;
				// Log the exception and continue syncing.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4622, 0, ex);
				}
			} finally {
				// The body format is read after conversion, so timing and size stats go under the
				// format actually processed. RTF is the default.
				statName = "DeviceSync.Body.RTF.Histogram.";
				statName2 = "DeviceSync.Body.RTF.Size.Kb.Counts.";
				if(dcaDocument.isMimeProcessedBody()) {
					statName = "DeviceSync.Body.Mime.Histogram.";
					statName2 = "DeviceSync.Body.Mime.Size.Kb.Counts.";					
				}
				long timeTaken = System.currentTimeMillis() - startHTML;
				Stats.addToHistogram(statName, 
						             Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES, 
						             Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES,
						             (int)timeTaken);
				Stats.addToHistogram(statName2, 
									 Stats.DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES, 
									 Stats.DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES_NAMES,
									 docSizeKb);

				if (Configuration.NTS_DEBUG_NATIVE.getBoolean()
				  && (timeTaken > Configuration.NTS_NATIVE_CONVERT_LOG_TIMETAKEN.getLong())
				  && XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4644, 0,
					               "Document GUID=" + dcaDocument.getGuid() + " NoteId=" + dcaDocument.getNoteId() +
					               " of type=" + dcaDocument.getInfoType() + " body format="+ (dcaDocument.isMimeProcessedBody() ? "MIME" : "RTF") +
					               " size=" + docSizeKb + "kB from database=" + dcaDocument.getDatabase() + " took "
					               + timeTaken + " milliseconds to process body to HTML.");
				}
				// The release must happen in finally, or one failed conversion would hold a slot
				// forever. The counters are only lowered when above zero, so a call that never
				// took a slot (feature off or limit changed) cannot drive them negative.
				synchronized(convertBodyObject){
					if (currentConvertBodyCalls > 0){
						currentConvertBodyCalls--;
						Stats.dec("DeviceSync.Body.Wait.Current");
						// bOverThreshold is this call's own value from when it took its slot, so
						// the oversized counter is lowered only by calls that raised it.
						if(bOverThreshold && (currentOverSizedConvertBodyCalls > 0)) {
							currentOverSizedConvertBodyCalls--;
						}
					}
					// notifyAll, not notify, is used because waiters block for different reasons
					// (general limit or large-body limit), and a single wakeup could reach one
					// that still cannot proceed.
					convertBodyObject.notifyAll();
				}
			}
		}

		// A 413 returned by the native call itself also ends the sync here.
		if (413 == rc) {
			throw new CanceledSyncException(
					"Sync canceled. Code=" + Integer.toHexString(rc) + ". DCADocument=" + dcaDocument);
		}
		return rc;
	}

	/**
	 * Calls the native C code to convert the body of a document to HTML.
	 * 
	 * @param sUniqueToken the unique token of the current thread.
	 * @param dcaDocument the document whose body is converted.
	 * @return A return status of the native utility function for JNI.
	 */
	protected native int jniConvertBodyToHtml(final String sUniqueToken,
			final DCADocument dcaDocument);

	/**
	 * Calls the native C code that translates a JNI specific error to a textual equivalent
	 * 
	 * @param nError Error condition to translate
	 * @return API error string
	 */
	public String getAPIErrorString(final int nError) {
		String retString = "Operation stopped at your request";
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			retString = jniGetAPIErrorString(nError);
		}
		return retString;
	}

	protected native String jniGetAPIErrorString(final int nError);

	/**
	 * Gets the unique token for the current thread: the thread name up to the first '[',
	 * followed by '-' and the thread id.
	 * 
	 * @return token of the current Thread
	 */
	String getUniqueToken() {
		String token = Thread.currentThread().getName();
		return getUniqueToken(token);
	}

	/**
	 * A null or empty name yields "". Otherwise the name is cut at the first '[' and "-<thread
	 * id>" is added, so "Sync[5]" on thread 42 gives "Sync-42".
	 */
	private String getUniqueToken(String token) {
		StringBuilder returnToken = new StringBuilder(token);
		// drop everything from the first '['
		if (null != token && 1 <= token.length()) {
			int index = token.indexOf('[');
			if (-1 < index) {
				returnToken.setLength(0);
				returnToken.append(token.substring(0, index));
			}
			returnToken.append('-').append(Thread.currentThread().getId());

			return returnToken.toString();
		}

		return "";
	}

	/**
	 * Gets a noted session unique token for a specified thread  
	 * 
	 * @param thread the thread to build the token for
	 * @return unique token, empty if {@code thread} is {@code null}
	 */
	public static String getUniqueToken(Thread thread) {
		StringBuilder returnToken = new StringBuilder();
		if (null != thread) {
			String threadName = thread.getName();
			// Unlike the instance form, an empty name still yields "-<id>". Only a null thread
			// gives "".
			int index = threadName.indexOf('[');
			if (-1 < index) {
				returnToken.append(threadName.substring(0, index));
			} else {
				returnToken.append(threadName);
			}
			returnToken.append('-').append(thread.getId());
		}

		return returnToken.toString();
	}

	/**
	 * Converts the Domino status code to NTS status code
	 * 
	 * @param nError Domino error code
	 * @param status NTS {@link Status} to set to the domino code
	 */
	public void setStatusFromDominoStatus(final int nError, Status status) {
		if (0 != nError) {
			// Clearing bits 0x4000 and 0x8000 removes flag bits before the code is compared. For
			// example, 0xC000 | 1805 compares as 1805. The unmasked nError is still what is stored
			// and translated.
			final int domStatus = (nError & ~0xc000);
			status.setType((short) 2);
			
			if (6408 == domStatus) {
				status.setErrorCode((short) 8);
			} else if (1805 == domStatus) {
				status.setErrorCode((short) 34);
				status.setErrorDesc("Invalid Parameter");
			} else if (6402 == domStatus || 5916 == domStatus) {
				status.setErrorCode((short) 33);
			} else {
				// Unmapped codes are narrowed to short. A value with bits above 15 set will not
				// survive the cast intact.
				status.setErrorCode((short) nError);
			}
			// The error string is fetched only when the mapping gave no description, so "Invalid
			// Parameter" is kept for 1805.
			if (status.getErrorDesc() == null || status.getErrorDesc().isEmpty()) {
				status.setErrorDesc(getAPIErrorString(nError));
			}
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "setStatusFromDominoStatus", 4815, 0,
						"Bad return code from C. rc=0x" + Integer.toHexString(nError) + ". Status=" + status);
			}
		}
	}

	/**
	 * Replaces a domino database design from a template.
	 * 
	 * @param templateName
	 *            the template to take the design from.
	 * @param databaseName
	 *            the database whose design is replaced.
	 * @return the completion status.
	 */
	public int replaceDesign(final String templateName, final String databaseName) {
		int status = 413;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniReplaceDesign(templateName, databaseName);
		}
		return status;
	}

	protected native int jniReplaceDesign(final String templateName, final String databaseName);

	/**
	 * Checks if user is vaulted. 
	 * 
	 * @param dbInfo - domino DB info
	 * @return the native result; 1196 if not initialized or the native call failed.
	 */
	public int isUserVaultedUser(final DominoDBInfo dbInfo) {
		// 1196 is kept when the native call throws, so callers cannot tell that failure apart from
		// not being initialized.
		int retCode = 1196;

		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			try {
				retCode = jniIsUserVaultedUser(getUniqueToken(), dbInfo.getServer(), dbInfo.getLoginUserCN());
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isUserVaultedUser", 4873, 0, ex);
				}
			}
		}

		return retCode;
	}

	private native int jniIsUserVaultedUser(final String sUniqueToken, final String sServerName, final String sUser);

	/**
	 * Returns the names list for {@code strName}. 
	 * 
	 * @param strName - the name to get the names list for
	 * @param server - the server to query. The local {@link DominoServer} is used if {@code server} is {@code null}.
	 * @return the names list, or {@code null} if it could not be read
	 */
	public Collection<String> getNamesList(final String strName, final String server) {
		Collection<String> col = null;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureNotesThreadInited();
			try {
				// The server is created lazily on first local lookup and shared across instances
				// through the static field.
				if (null == dominoServer) {
					dominoServer = new DominoServer();
				}
				if (null == server) {
					col = dominoServer.getNamesList(strName);
				} else {
					// The remote call returns Object, and the unchecked cast assumes a collection
					// of strings.
					col = (Collection) jniGetRemoteNamesList(strName, server);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNamesList", 4924, 0,
							(null == col ? "NamesList is null" : "NamesList contains " + col.toString()));
				} 
			} catch (NotesException ntex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getNamesList", 4928, 0, ntex);
				}
			}
		}
		
		return col;
	}

	private native Object jniGetRemoteNamesList(final String strName, final String server);

	/**
	 * Gets the list of notices that are not yet processed in
	 * <code>server, database</code>
	 * 
	 * @param server
	 *            server
	 * @param database
	 *            database to open
	 * @param noteID
	 *            note id passed to the native call
	 */
	public Collection<String> getNotices(final String server, final String database, final int noteID) {
		Collection<String> col = null;
		if (this.isInitialized()) {
			try {
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				col = (Collection) jniGetNotices(getUniqueToken(), server, database, noteID);
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNotices", 4958, 0,
							"Error trying to get unprocessed notices", ex);
				}
			}
		}
		return col;
	}

	private native Object jniGetNotices(final String sUniqueToken, final String dominoServer, final String dbPath,
			final int noteID);

	/**
	 * Cancels all sync threads of the user specified by {@code username} {@code deviceId} 
	 * @param userName username the threads running on behalf of
	 * @param deviceId specific device Id. For "*" or {@code null} all threads of the user will be canceled
	 * @return number of the Threads cancelled
	 */
	public int cancelThreadsForUser(String userName, String deviceId) {
		int numberOfThreadsCanceled = 0;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			// With a null user, null is passed straight to the native cancel call.
			if (null == userName) {
				numberOfThreadsCanceled += jniCancelThreadsForUser(userName);
			} else {
				// Get thread Ids of a specified user
				Map<String, String> mapUserThreadsInfo = ThreadPool.getInstance().getThreadNameDeviceByUser(userName, false);
				if (!mapUserThreadsInfo.isEmpty()) {
					Set<String> threads = mapUserThreadsInfo.keySet();
					for (String thread : threads) {
						if (null == deviceId || "*".equals(deviceId)) {
							numberOfThreadsCanceled += jniCancelThreadsForUser(thread);
						} else {
							// Find a specific device
							boolean bDeviceFound = false;
							// Only the first thread whose device matches is cancelled. The break
							// leaves the loop after one match.
							String deviceTread = mapUserThreadsInfo.get(thread);
							if (deviceId.equals(deviceTread)) {
								numberOfThreadsCanceled += jniCancelThreadsForUser(thread);
								bDeviceFound = true;
								break;
							}
							if (bDeviceFound) {
								break;
							}
						}
					}
				}
			}
		}
		if (0 < numberOfThreadsCanceled) {
			Stats.addToStat("DCA.C.STOP_SYNC", numberOfThreadsCanceled);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "cancelThreadsForUser", 5025, 0, "User=" + userName, "DeviceId=" + deviceId, "ThreadCanceled=" + numberOfThreadsCanceled);
		}
		return numberOfThreadsCanceled;
	}

	/**
	 * Cancels the current sync thread
	 * @return number of the Threads cancelled
	 */
	public int cancelCurrentThread() {
		int numberOfThreadsCanceled = jniCancelThreadsForUser(getUniqueToken());
		if (0 < numberOfThreadsCanceled) {
			Stats.addToStat("DCA.C.STOP_SYNC", numberOfThreadsCanceled);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "cancelCurrentThread", 5041, 0, "ThreadCanceled=" + numberOfThreadsCanceled, "DispatchThreadData=" + Dispatch.getDispatchThreadData());
		}

		return numberOfThreadsCanceled;
	}

	protected native int jniCancelThreadsForUser(final String sUniqueToken);

	/**
	 * Return the C Memory Usage
	 */
	public NativeMemory getCMemoryUsage() {
		NativeMemory nativeMem = null;
		if (isInitialized())
			nativeMem = jniGetMemory();
		return nativeMem;
	}

	/**
	 * Native JNI call to get the C memory usage
	 */
	private native NativeMemory jniGetMemory();

	/**
	 * Re-reads the check time under DISK_BUSY_CHECK_LOCK so that, when several threads pass the
	 * unlocked test together, only the first one calls the native side. The unlocked first test
	 * keeps the common path free of locking. The static fields are not volatile, so another thread
	 * may briefly see an older value and then take the lock.
	 */
	public boolean isDiskBusy() {
		long now = System.currentTimeMillis();
		if (now > diskBusyNextCheckTime) {
			synchronized (DISK_BUSY_CHECK_LOCK) {
				if (now > diskBusyNextCheckTime) {
					if (isInitialized()) {
						diskBusy = jniGetDiskBusy();
						// Takes the time again after the native call so the next interval starts
						// from when the answer came back, not from before a slow disk probe. When
						// not initialized, diskBusy keeps its last value and only the next check
						// time moves forward.
						now = System.currentTimeMillis();
					}
					// Each interval is set in seconds and turned into milliseconds with a long
					// multiply, so large settings cannot overflow int. For example, an interval of
					// 30 gives a next check time of now + 30000.
					if (diskBusy)
						diskBusyNextCheckTime = now + Configuration.NTS_CHECK_DISK_INTERVAL_WHEN_BUSY.getInt()
								* 1000L;
					else
						diskBusyNextCheckTime = now + Configuration.NTS_CHECK_DISK_INTERVAL_WHEN_IDLE.getInt()
								* 1000L;
				}
			}
		}
		return diskBusy;
	}

	protected native boolean jniGetDiskBusy();

	/**
	 * Get the ID of the thread that crashed
	 *
	 * @return thread ID of thread that caused last crash
	 */
	long getCrashThreadId() {
		return crashedThreadId;
	}

	/**
	 * Set the ID of the crash causing thread
	 *
	 * @param newCrashThreadId
	 *            long of the new crashing thread id
	 */
	void setCrashThreadId(long newCrashThreadId) {
		crashedThreadId = newCrashThreadId;
	}

	public long getCurrentThreadId() {
		long threadId = 0;
		if (wasLoaded) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			threadId = jniGetCurrentThreadId();
		}
		return threadId;
	}

	private native long jniGetCurrentThreadId();

	/**
	 * Get the number of bytes a user is over quota.
	 * <p>
	 * In the event of success or failure, a return value of 0 indicates that the mailfile is not over quota.
	 *
	 * @param server
	 *            The name of the server to get the mailfile info
	 * @param dbName
	 *            The name and path of the database to get info for ('mail\dbname.nsf')
	 * @return The number of bytes a user is over quota. If quota not enabled, 0 is returned.
	 */

	public long getQuotaOverage(String server, String dbName) {
		long quota = 0;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			quota = jniGetQuotaOverage(getUniqueToken(), server, dbName);
		}
		return quota;
	}

	private native long jniGetQuotaOverage(String token, String serverName, String dbName);

	public long getActualProcessTime() {
		long processTime = 0;
		if (isInitialized()) {
			processTime = jniGetActualProcessTime();
		}
		return processTime;
	}

	protected native long jniGetActualProcessTime();

	public String getDirectoryDatabaseName(String serverName) {
		// Returns the local directory name without a native call for a missing, blank or local
		// server, or when native access is not ready.
		if (!isInitialized() || null == serverName || StringUtil.isBasicallyEmpty(serverName)
				|| ContentStore.isMailServerLocal(serverName))
			return MainTaskUtil.localDirectoryDatabaseName;

		String retDirDbName = null;
		synchronized (dominoDirDbNameMap) {
			// Keys are upper-cased with Locale.ENGLISH so that server names differing only in case
			// share one cache entry. A fixed locale keeps this folding the same on every platform
			// default.
			retDirDbName = dominoDirDbNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
		}
		// On a cache miss the native lookup runs outside the lock, so a slow call does not block
		// other servers' lookups. Two threads may both make the call for the same server.
		if (null == retDirDbName || retDirDbName.isEmpty()) {
			// Go get it
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			long timeStart = System.currentTimeMillis();
			String retDirDbNameJNI = jniGetNameNsfName(serverName);
			long timeFinish = System.currentTimeMillis();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getDirectoryDatabaseName", 5205, 0,
						"jniGetNameNsfName(" + serverName + ") returned " +
								retDirDbNameJNI + " and took " + (timeFinish - timeStart) + "ms.");
			}
			Stats.inc("DCA.GetDirectoryDatabaseName."
					+ StringUtil.getDisplayNameFromCanonicalAddress(serverName, true,
					Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + ".Count");
			if (null != retDirDbNameJNI && !retDirDbNameJNI.isEmpty()) {
				// Checks the map again under the lock so that whichever value was stored first is
				// kept and returned. Empty or null results are never cached, so a failed lookup is
				// tried again on the next call.
				synchronized (dominoDirDbNameMap) {
					retDirDbName = dominoDirDbNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
					if (null == retDirDbName || retDirDbName.isEmpty()) {
						retDirDbName = retDirDbNameJNI;
						dominoDirDbNameMap.put(serverName.toUpperCase(Locale.ENGLISH), retDirDbName);
					}
				}
			} else {
				// Either the lookup failed, or it did not find the name.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog
							.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getDirectoryDatabaseName", 5227,
									0,
									"Lookup of server name " + serverName
											+ " failed to return a non-empty result (result=" + retDirDbNameJNI
											+ ") and took " + (timeFinish - timeStart) + "ms.");
				}
			}
		}

		// Every failure path falls back to the local directory database name, so callers never get
		// null or an empty string.
		if (null != retDirDbName && !retDirDbName.isEmpty())
			return retDirDbName;
		else
			return MainTaskUtil.localDirectoryDatabaseName;
	}

	protected native String jniGetNameNsfName(String serverName);

	/**
	 * Loads and runs a program through the native Domino layer.
	 *
	 * @param progName
	 *            The name of the program to load.
	 * @param path
	 *            The path of the program.
	 * @param progArguments
	 *            The arguments for the command line.
	 * @param flags
	 *            The OSLOADPROGRAM_xxxx flags passed to OSLoadProgram()
	 * @param timeoutInMillis
	 *            The time to wait before timeout, in millis.
	 * @param runIfTerminating
	 *            If set, the caller wants to run anyway even if the server is terminating.
	 * @return The exit status of the program executed, or an error status.
	 */
	public int dominoOSLoadProgram(String progName, String path, String progArguments, int flags,
			long timeoutInMillis, boolean runIfTerminating) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "dominoOSLoadProgram", 5271, 0,
					"progName=" + progName, "path=" + path, "progArguments=" + progArguments,
					"flags=" + Integer.toHexString(flags), "runIfTerminating=" + runIfTerminating);
		}
		long timeStart = System.currentTimeMillis();
		int status = 0;
		if (wasLoaded) {
			if (null != progName) {
				status = jniDominoOSLoadProgram(progName, path, progArguments, flags, timeoutInMillis,
						runIfTerminating);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "dominoOSLoadProgram", 5281, 0,
						"progName=" + progName, "path=" + path, "progArguments=" + progArguments,
						"flags=" + Integer.toHexString(flags), "runIfTerminating=" + runIfTerminating,
						"status=" + Integer.toHexString(status),
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}

		return status;
	}

	private native int jniDominoOSLoadProgram(String progName, String path, String progArguments, int flags,
			long timeoutInMillis, boolean runIfTerminating);

	/**
	 * Rename the folder on the server
	 *
	 * @return 0 for no error, otherwise an error status
	 */
	public int renameFolder(String server, String database, String unid, String newName) {
		// 413 is the status returned when native access is not initialized.
		// getModifiedDocListContinued treats the same code as a canceled sync.
		int status = 413;

		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniRenameFolder(getUniqueToken(), server, database, unid, newName);
		}
		return status;
	}

	private native int jniRenameFolder(String token, String server, String database, String unid, String newName);

	/**
	 * Get the Domino version of the given server
	 *
	 * @return The version of the server, or null if not available
	 */
	public String getServerVersion(String serverName) {
		String version = null;
		if (isInitialized() && null != serverName) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			version = jniGetServerVersion(serverName);
		}
		return version;
	}

	/**
	 * Get the Domino version of the given server
	 *
	 * @return The version of the server
	 */
	private native String jniGetServerVersion(String serverName);

	/**
	 * This method is invoked to reload the NOTES.INI. This method will need to get called after
	 * NTS Configuration settings change so that the native code will be also be in-synch with the changes.
	 */
	public void refreshNotesIniSettings() {
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			jniRefreshNotesIniSettings();
		}
	}

	/**
	 * This method is invoked to reload the NOTES.INI.
	 */
	private native void jniRefreshNotesIniSettings();

	/**
	 * Check if the server is quitting or wants to quit.
	 *
	 * @return rc <code>true</code> if the server is in the process of termination.
	 */
	public boolean processShouldQuit(boolean isForceUpdate) {

		long sTime = System.currentTimeMillis();
		// This is checked cheaply first. When the Java quit flag, the completed-quit flag or the
		// crash flag is already set, the native side is never asked.
		boolean bShouldQuit = quitRequested || MainTaskUtil.quitCompleted || isCrashing();

		// Ask the native side only if not already quitting and an update is forced.
		if (!bShouldQuit && isForceUpdate && isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			bShouldQuit = jniProcessShouldQuit();

			// Copies a native quit decision into the Java flag, so later calls without a forced
			// update also see it. This only sets the flag to true, never back to false.
			if (bShouldQuit && !quitRequested) {
				setQuitRequested(true);
			}
		}

		long elapsedTime = System.currentTimeMillis() - sTime;
		// Logs only when quitting or when the check took 100 ms or more, which keeps routine
		// checks out of the trace.
		if (bShouldQuit || 99L < (elapsedTime)) {
			// ONLY add full tracing if the server is quitting or the check was slow - if not, we create
			// too much log data.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "processShouldQuit", 5391, 0,
						"rc=" + bShouldQuit, "Elapsed time=" + elapsedTime);
			}
		}
		return bShouldQuit;
	}

	/**
	 * Configure server to quit. Sets both the Java flag and the native flag.
	 *
	 * @param quit
	 *            whether the server should quit
	 */
	public void setQuitRequested(boolean quit) {
		quitRequested = quit;
		jniSetQuitRequested(quit);
	}

	/**
	 * Internal exposure of processShouldQuit(). Implemented in native code.
	 *
	 * @return rc <code>true</code> if the server should quit
	 */
	protected native boolean jniProcessShouldQuit();

	/**
	 * set the native flag inside of the Notes API
	 */
	protected native void jniSetQuitRequested(boolean quit);

	/**
	 * Determine if Domino is quitting
	 */
	public boolean isDominoQuitting() {
		return !jniIsServerRunning();
	}

	/**
	 * Internal exposure of server_isRunning. Implemented in native code.
	 *
	 * @return <code>true</code> if the server is still running.
	 */
	protected native boolean jniIsServerRunning();

	/**
	 * This method will dump the system information. It needs to be as safe as possible. It allows us to dump the system
	 * information, just prior to a crash.
	 *
	 * @param bCrashing
	 *            whether the internal system state is crashing.
	 */

	public static void takeSystemDump(boolean bCrashing) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering(
					"com.pelrara.sync.dca.access", "NativeAccess", "takeSystemDump", 5441, 0, "bCrashing=" + bCrashing);
		}

		NativeAccess nAccess = Dispatch.getNativeAccess();
		if (null != nAccess) {
			// If this object thinks we are crashing or the caller tells us we are crashing,
			// update this object to know.
			nAccess.setCrashing(nAccess.isCrashing() || bCrashing);
		}
		// The thread's logging context is copied and cleared before the dump, then put back in
		// finally. This happens even when the dump throws, so this thread keeps its context
		// afterwards.
		UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
		try {
			if (null != loggingContext) {
				// This clears the ThreadLocal UserLoggingContext (from this thread),
				// but does not impact the instance object from the main context.
				XLog.clearLoggingContext();
			}

			SystemDump.createSystemDump(Configuration.NTS_FATAL_SYSTEM_DUMP_CRASH_DEFAULT_COMMANDS_EXT);
		} catch (Throwable throwable) {
			System.err.println("HCL Traveler catching second error close to death ... "
					+ throwable.toString());
			throwable.printStackTrace();
		} finally {
			XLog.restoreLoggingContext(loggingContext);
		}
	}

	public String getRemoteStat(String serverName, String facility, String statName) {
		String retServerName = serverName;
		// An empty server name returns an empty string without a native call. A null name goes on
		// to the native call, and when native access is not ready the input name itself is
		// returned.
		if ("".equals(serverName)) {
			return "";
		}

		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			retServerName = jniGetRemoteStat(serverName, facility, statName);
		}
		return retServerName;
	}

	protected native String jniGetRemoteStat(String serverName, String facility, String statName);

	/**
	 * Gets the next batch of changed documents from Domino into the container.
	 * <p>
	 * A canceled sync throws a CanceledSyncException. Any other error restarts the monitor of the user and throws a
	 * CAFException.
	 *
	 * @param modDocContainer
	 *            the container that holds the criteria and receives the changed documents
	 */
	public int getModifiedDocListContinued(ModDocContainer modDocContainer) throws CAFException {
		int status = 413;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			status = jniGetModifiedDocListContinued(getUniqueToken(), modDocContainer,
					dbInfo.getServer(), dbInfo.getPath(), modDocContainer.getInfoType());
			// 413 is checked before any other non-zero status. A cancel therefore ends the sync
			// without restarting the user's monitor, while every other error restarts it before
			// throwing.
			if (413 == status) {
				// Do not do anything more, let's Abort this Sync.
				throw new CanceledSyncException("Sync canceled. Code="
						+ Integer.toHexString(status) + ". MDC=" + modDocContainer);
			} else if (0 != status) {
				// Disable and re-enable monitor for this user.
				MasterMonitor.getInstance().disable(dbInfo.getTravelerUser(), false, false);
				MasterMonitor.getInstance().enable(dbInfo.getTravelerUser());
				throw new CAFException("Problem getting changes status(" +
						Integer.toHexString(status) + ")="
						+ Dispatch.getNativeAccess().getAPIErrorString(status) + " MDC=" + modDocContainer);
			} else if (modDocContainer.isFinished()) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca.access", "NativeAccess", "getModifiedDocListContinued", 5546, 0,
							"Changed Documents Count=" + modDocContainer.getCount() + " InfoType="
									+ modDocContainer.getInfoType());
				}
			}
		}

		return status;
	}

	/**
	 * Native call that will pull back modified documents that
	 * match the set of criteria set in the modDocContainer.
	 *
	 * @param modDocContainer
	 *            the container that holds the criteria and receives the changed documents
	 * @return <code>int</code> status, 0 on success.
	 */
	private native int jniGetModifiedDocListContinued(String token, ModDocContainer modDocContainer, String server,
			String path, int infoType);

	/**
	 * This method returns the NSF Design flags, as an unordered string of characters.
	 *
	 * @param dbInfo
	 *            DominoDBInfo to identify server and path to NSF
	 * @return String representing the design flags, or an empty string if not initialized.
	 */
	public String getDatabaseDesignFlags(DominoDBInfo dbInfo) {
		String designFlags = "";
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			designFlags = jniGetDatabaseDesignFlags(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath());
		}

		return designFlags;
	}

	native String jniGetDatabaseDesignFlags(String token, String server, String path);

	/**
	 * Start DOMINO QOS.
	 */
	public void startQOSProbe() {
		MainTaskUtil.setInitializationStatusMessage(null, true);
		if (Configuration.isInstallLotusLive()) jniStartQOSProbe();
	}

	/**
	 * native method to start QOS.
	 */
	private native void jniStartQOSProbe();

	/**
	 * Send the SaaS Site which the Traveler Server is running in to the Native Domino Library
	 *
	 * @param intSaaSSite
	 *            the SaaS site
	 */
	public void setSaaSSite(int intSaaSSite) {
		if (isInitialized()) jniSetSaaSSite(intSaaSSite);
	}

	/**
	 * native method to set the SaaS Site.
	 */
	private native void jniSetSaaSSite(int saaSSite);

	public int getServerPingInfo(DominoServerPingInfo pingInfo) {
		long sTime = System.currentTimeMillis();
		int status = 413;
		boolean isFoundInCache = false;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			String mailServer = pingInfo.getServerName();
			try {
				// A local mail server needs no ping. Only its resolved name is stored, with status
				// 0.
				if (ContentStore.isMailServerLocal(mailServer)) {
					pingInfo.setServerName(getServerName(mailServer));
					status = 0;

				} else if (MainTaskUtil.runningJunit && null != Dispatch.getNativeAccess()
						&& NativeAccess.class.equals(getClass())) {
					// If JUnit is going, you MUST use MockNativeAccess
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog
								.zIMPLfinest(
										"com.pelrara.sync.dca.access",
										"NativeAccess", "getServerPingInfo", 5667, 0,
										"JUnit that is not using MockNativeAccess, so returning ERR_SERVER_NOT_RESPONDING");
					}
					status = 2055;

				} else {
					// Check the thread cache to see if we already did this lookup during this
					// thread (thread here via ThreadPool.getCurrentThreadData())

					@SuppressWarnings("unchecked")
					Map<String, DominoServerPingInfo> mapServer2DominoServerPingInfo = null;
					DominoServerPingInfo cachedDominoServerPingInfo = null;
					// The per-thread cache is looked up first by the name as given, and then by
					// the resolved name from getServerName. This way either form of the name finds
					// an earlier result from the same thread.
					if (null != mailServer && !mailServer.isEmpty()) {
						mapServer2DominoServerPingInfo =
								(Map<String, DominoServerPingInfo>) ThreadPool.getInstance().getCurrentThreadData(
										THREAD_DATA_KEY_PING_INFO);
						if (null != mapServer2DominoServerPingInfo) {
							cachedDominoServerPingInfo = mapServer2DominoServerPingInfo.get(mailServer);
						}
					}
					String mailServerCN = null;
					if (null == cachedDominoServerPingInfo) {
						// Do one more shot with the "resolved" mailServer name
						mailServerCN = getServerName(mailServer);
						// The second lookup is made only when the resolved name is non-empty and
						// differs from the input, which avoids a repeat lookup under the same key.
						if (null != mailServerCN && !mailServerCN.isEmpty() && !mailServerCN.equals(mailServer)) {
							if (null == mapServer2DominoServerPingInfo) {
								mapServer2DominoServerPingInfo =
										(Map<String, DominoServerPingInfo>)
												ThreadPool.getInstance().getCurrentThreadData(
														THREAD_DATA_KEY_PING_INFO);
							}
							if (null != mapServer2DominoServerPingInfo) {
								cachedDominoServerPingInfo = mapServer2DominoServerPingInfo.get(mailServerCN);
							}
						}
					}
					if (null != cachedDominoServerPingInfo) {
						// Found in the NTS Thread Cache.
						isFoundInCache = true;
						status = cachedDominoServerPingInfo.status;
						pingInfo.mailServerName = cachedDominoServerPingInfo.mailServerName;
						pingInfo.status = cachedDominoServerPingInfo.status;
						pingInfo.pingTime = cachedDominoServerPingInfo.pingTime;
						pingInfo.workloadIndex = cachedDominoServerPingInfo.workloadIndex;
						pingInfo.lastUpdated = cachedDominoServerPingInfo.lastUpdated;
					} else {
						// Get from Domino
						if (null != mailServer && !mailServer.isEmpty()) {
							// Check the cache of Servers that we have tried and have not been able to contact (via a
							// Domino Ping).

							if (isServerNotResponding(mailServer)) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog
											.zIMPLfinest(
													"com.pelrara.sync.dca.access",
													"NativeAccess",
													"getServerPingInfo",
													5728,
													0,
													"Server '"
															+ mailServer
															+
															"' is already known to not be responding, so not even trying to get ping info.");
								}
								status = 2055;
								pingInfo.mailServerName = mailServer;
								pingInfo.status = status;
								pingInfo.pingTime = Long.MAX_VALUE;
								pingInfo.workloadIndex = Integer.MAX_VALUE;
								pingInfo.setLastUpdatedToNow();
							} else {
								// Hit Domino!
								status = jniGetServerPingInfo(pingInfo);
								Stats.inc("DCA.PingServer.Count");
							}
						} else {
							// Hit Domino for local server
							status = jniGetServerPingInfo(pingInfo);
							Stats.inc("DCA.PingServer.Count");
						}

						// Handle any missing data
						if (null != mailServer && !mailServer.isEmpty()) {
							// When the server answered under a name that matches neither the input
							// nor the resolved name, that answered name is resolved. A 2055 status
							// skips this step.
							if (2055 != status
									&& !mailServer.equalsIgnoreCase(pingInfo.getServerName())
									&& (null == mailServerCN || mailServerCN.isEmpty()
									|| !mailServerCN.equalsIgnoreCase(pingInfo.getServerName()))) {
								mailServerCN = getServerName(pingInfo.getServerName());
							}

							String key = null;
							if (null != mailServerCN && !mailServerCN.isEmpty()) {
								pingInfo.setServerName(mailServerCN);
								key = mailServerCN;
							} else {
								status = 2055;
								key = mailServer;
							}

							if (null != key && !key.isEmpty()) {
								// Update thread cache
								if (null == mapServer2DominoServerPingInfo) {
									mapServer2DominoServerPingInfo = new HashMap<String, DominoServerPingInfo>();
									ThreadPool.getInstance().setCurrentThreadData(
											THREAD_DATA_KEY_PING_INFO,
											mapServer2DominoServerPingInfo);
								}
								// The caller's pingInfo object itself is stored in the cache, not
								// a copy. Later hits copy its fields out into their own pingInfo.
								mapServer2DominoServerPingInfo.put(key, pingInfo);

								if (2055 == status) {
									// Add to the list of servers that we have tried and cannot contact
									addServerNotResponding(key);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog
							.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getServerPingInfo", 5801, 0,
									"Exception pinging server for " + pingInfo, ex);
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getServerPingInfo", 5804, 0,
							"Status=0x" + Integer.toHexString(status),
							"Total time=" + (System.currentTimeMillis() - sTime) + " mSec",
							"Found in thread cache=" + isFoundInCache, "PingInfo=" + pingInfo);
		}
		return status;
	}

	protected native int jniGetServerPingInfo(DominoServerPingInfo pingInfo);

	/**
	 * Search the database with the given formula.
	 *
	 * @param database
	 *            The database to search
	 * @param searchFormula
	 *            The search formula
	 * @param tryCount
	 *            The maximum number of native search calls
	 * @return DocumentCollection of the documents that match the search formula.
	 */

	public DocumentCollection search(Database database, String searchFormula, int tryCount) throws NotesException {
		long sTime = System.currentTimeMillis();
		DocumentCollection results = null;
		String unid = null;
		try {
			results = database.createDocumentCollection();
			String serverNameDB = database.getServer();
			String serverNameLocal =
					Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName();
			// A database on the local server is searched with an empty server name, which the
			// native search treats as local.
			if (null != serverNameLocal && serverNameLocal.equalsIgnoreCase(serverNameDB)) {
				serverNameDB = "";
			}
			Set<String> unids = search(serverNameDB, database.getFilePath(), searchFormula, tryCount);
			// unid is kept outside the loop so the catch block can log which document failed.
			for (String _unid : unids) {
				unid = _unid;
				Document doc = database.getDocumentByUNID(unid);
				ContentStore.addDominoObject(doc);
				results.addDocument(doc);
			}
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog
						.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "search", 5858, 0,
								"Searching for " + searchFormula + " encountered an exception with UNID="
										+ unid, ne);
			}
			throw ne;
		} finally {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "search", 5863, 0,
								"Number of Documents="
										+ (null == results ? "-1" : results.getCount()),
								(System.currentTimeMillis() - sTime) + "ms");
			}
		}
		return results;
	}

	/**
	 * Search the database with the given formula.
	 * <p>
	 * The native search is repeated, up to tryCount times, until two calls in a row return the same document count.
	 *
	 * @param serverName
	 *            The name of the server of the database
	 * @param dbPath
	 *            the path of the database to get info for ('mail\dbname.nsf')
	 * @param searchFormula
	 *            The search formula
	 * @return Set of the UNIDs of the documents that match the search formula, or empty set for error.
	 */

	public Set<String> search(String serverName, String dbPath, String searchFormula, int tryCount) {
		Set<String> foundUnids = new HashSet<String>();

		if (!isInitialized()) {
			return foundUnids;
		}

		StringBuilder sb = new StringBuilder(256);
		if (XLog.isLoggable(XLog.FINEST)) {
			sb.append("Returned Document counts for each of a max of ").append(tryCount);
			sb.append(" calls: ");
		}

		long start;
		long deltaTimeMSec;
		int oldCount = -1;
		long sTime = System.currentTimeMillis();
		// The native search is repeated until two calls in a row return the same count, up to
		// tryCount calls. For example, counts 5, 7, 7 stop after the third call. With a tryCount
		// of 0 or less no search runs and the set is empty.
		for (int i = 0; i < tryCount; i++) {
			start = System.currentTimeMillis();
			// The set is cleared before each call so it holds only the last call's results.
			foundUnids.clear();
			jniSearch(serverName, dbPath, searchFormula, foundUnids);
			if (XLog.isLoggable(XLog.FINEST)) {
				if (i > 0)
					sb.append(", ");
				sb.append(foundUnids.size());
				sb.append(" (");
				sb.append(System.currentTimeMillis() - start);
				sb.append("ms)");
			}

			if (foundUnids.size() == oldCount)
				break;
			oldCount = foundUnids.size();
		}
		deltaTimeMSec = System.currentTimeMillis() - sTime;
		Stats.addToHistogram("Search.Time.Histogram.", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
				Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
		if (XLog.isLoggable(XLog.FINEST)) {
			sb.append(" (Total=");
			sb.append(deltaTimeMSec);
			sb.append("ms)");
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "search", 5933, 0, sb.toString());
			}
		}
		return foundUnids;
	}

	/**
	 * Native search; adds the UNIDs of the documents that match the search formula to foundUnids.
	 */
	protected native int jniSearch(String serverName, String dbPath, String searchFormula, Set<String> foundUnids); 
	
	//**************************************************************************************
	//         Methods
	//**************************************************************************************
	public int doesDatabaseExist (String server, String database, String user)
	{
        // Native access cannot be performed on remote servers when the mail server algorithm requires local
        if(Configuration.isMailServersAlgorithmRequiresLocal() && null != server && !server.isEmpty() && !DominoConfig.getServerCanonicalName().equalsIgnoreCase(server))
        {
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "doesDatabaseExist", 5971, 0,
                        "Cannot open database '" + database + "' on remote server '" + server + "' because this server '" + DominoConfig.getServerCanonicalName() + "' requires local");
            }
            return 544;
        }
		
		// Open as user while a user session is active
		int fDbFlags = Dispatch.getDispatchThreadData().isUserSessionActive() ? 16384 : 0;
		return doesDatabaseExist (server, database, user, fDbFlags, 0);
	}

    public int doesDatabaseExist (String server, String database, String user, int fDbFlags, int optionFlags)
    {
        // 413 is returned unchanged if native access is not initialized.
        int nDbStat = 413;
        
        if(isInitialized())
        {
            // Cache the DB open on the jni thread...
            Dispatch.getDispatchThreadData().ensureJNIThreadInited();
            // When the thread already processed this database, the cached open status is returned
            // instead of opening it again through native code.
            if (Dispatch.getDispatchThreadData().needToProcessDatabase(database))
            {
            	nDbStat = jniDoesDatabaseExist (server, database, user, fDbFlags, optionFlags);
            }
            else
            {
                nDbStat = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "doesDatabaseExist", 6009, 0, "DbOpenStatus=" + Integer.toHexString(nDbStat), "serverName=" + server, "dbPath=" + database, "userName=" + user, "options=" + Integer.toHexString(fDbFlags), "options2=" + Integer.toHexString(optionFlags) );
            }
        }
        return nDbStat;
    }

    protected native int jniDoesDatabaseExist (String server, String database, String user, int options, int options2);
	
	
    public int getOutOfOffice(OutOfOfficeObj ooo)
    {
        int status = 413;
        // The JNI session is started before the initialization check, unlike the other methods, so
        // it runs even when the result will be 413.
        Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        if (isInitialized())
        {
            status = jniGetOutOfOffice( getUniqueToken(), ooo.getUserCN(), ooo.getMailServer(), ooo.getMailFile(), ooo, 
            							!Configuration.NTS_OOO_LOG_FORMAT_ERROR.getBoolean());
            if(0 != status && XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo ("com.pelrara.sync.dca.access", "NativeAccess", "getOutOfOffice", 6059, 0, "unexpected returned status " + Integer.toHexString(status)
                		+ " for mailOwner='" + ooo.getUserCN() + (ooo.getMailServer() != null ? "' on mail server '" + ooo.getMailServer() + "'" : "'")
                		+ (Configuration.NTS_OUTLOOK_ONLY.getBoolean() ? ", NTS_OUTLOOK_ONLY=true" : ""));
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getOutOfOffice", 6066, 0, "oooValues=" + ooo);
        }
        
        return status;
    }

	private native int jniGetOutOfOffice(String humanReadableContext, String szUser, String server, String inbox, OutOfOfficeObj ooo,
			boolean suppressParseException);
    
    public int setOutOfOffice(OutOfOfficeObj ooo)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6101, 0, ooo.toString());
        }
        
        Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        boolean stateChange = false;
        boolean otherChange = false;
        
        // since the client can send HTML, we need to convert
        if ("HTML".equalsIgnoreCase(ooo.getBodyType())) {
        	if (XLog.isLoggable(XLog.FINEST))
            {
        		XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6110, 0, "HTML body found for out of office message, converting to plain text for Domino");
            }
        	ooo.setBody(JSoupUtil.convertHtml2Text(ooo.getBody()));
        	ooo.setBodyType("TEXT");
        }
        
        // Domino needs CRLF instead of LF
        ooo.setBody(ooo.getBody().replaceAll("(?<!\\r)\\n", "\r\n"));
        // Truncation runs after the CRLF expansion so the limit applies to the length actually
        // sent; a cut can still split a CRLF pair at the final position.
        if (ooo.getBody().length() > 15992) {
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6126, 0, "OOO body was too large and will be truncated.");
        	}
        	ooo.setBody(ooo.getBody().substring(0, 15992));
        }
        if (ooo.getSubject().length() > 257) {
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6135, 0, "OOO subject was too large and will be truncated.");
        	}
        	ooo.setSubject(ooo.getSubject().substring(0, 257));
        }
        
        // The current settings are read back before writing so that unchanged values skip the
        // native calls entirely and the state toggle is issued only when it differs.
        OutOfOfficeObj oldOOO = new OutOfOfficeObj(ooo.getUserCN(), ooo.getMailServer(), ooo.getMailFile());
        int status = oldOOO.getOutOfOffice();
        
        if (0 == status)
        {
            //Determine what changed.
            stateChange = (ooo.getState() == oldOOO.getState()) ? false : true;
            otherChange = ooo.didOtherFieldsChange(oldOOO);
        }
        else
        {
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6153, 0, "Could not get old out of office settings. Going to assume change and attempt to set new values.");
            }
            // When the current settings cannot be read, both flags are forced so that a full write
            // and a state write always follow.
            stateChange = true;
            otherChange = true;
        }
        
        if(!stateChange && !otherChange)
        {
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6160, 0, "Not setting out of office values as they are unchanged");
            }           
            return 0;
        }
        
        //If any other values have changed, set all values.
        if(otherChange)
        {
            // Times without a '.' are passed through unchanged, including any 'T' separator.
            String startTime = ooo.getStartTime();
            if (null != startTime && startTime.contains("."))
            {
                // Turns an ISO value such as "2024-01-02T10:00:00.000Z" into "2024-01-02
                // 10:00:00". The cut index is taken from the unreplaced string, which is fine
                // because replacing 'T' with a space keeps the length unchanged.
                startTime = startTime.replace('T', ' ').substring(0, startTime.indexOf('.'));
            }
            String endTime = ooo.getEndTime();
            if (null != endTime && endTime.contains("."))
            {
                endTime = endTime.replace('T', ' ').substring(0, endTime.indexOf('.'));
            }
            // -100 tells the native side to use the server time zone
            int timeZone = -100;
            int dstObserved = -100;
            
            TimeZone tz = null;
            // An empty time zone string leaves tz null, so the -100 markers are passed on and the
            // server zone is used. A non-empty but unknown ID makes TimeZone return GMT rather
            // than null, so offsets of 0 are sent instead.
            if (!ooo.getTimeZone().isEmpty())
            {
                tz = TimeZone.getTimeZone(ooo.getTimeZone());
            }
            
            if(null != tz)
            {
                // Java raw offset is milliseconds east of UTC; the native side takes whole hours
                // with the sign flipped. Example: UTC+5:30 gives -19800000 / 3600000 = -5, so the
                // half hour is dropped by integer division.
                timeZone = -tz.getRawOffset() / 3600000;
                // DST savings are negated and converted to hours the same way; a zone with no DST
                // yields 0, and a 3600000 ms saving yields -1.
                dstObserved = (-tz.getDSTSavings()) / 3600000;
                if(XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6193, 0, "Time zone was found to be " + tz.getDisplayName()+ " (offset = " + timeZone + ", dst = " + dstObserved + ")");
                }
            }
            else
            {
                if(XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6198, 0, "Time zone could not be found for setting OOO, using server time zone.");
                }
            }
            
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6203, 0, "Setting out of office values: " + ooo);
            }
            
        	status = jniSetOutOfOffice (ooo.getUserCN(), ooo.getMailServer(), ooo.getState(), ooo.getSubject(), 
        			ooo.getFirstLine(), ooo.getBody(), startTime, endTime, timeZone, dstObserved, ooo.getIndefinite(), ooo.getExternal());
        }
        
        //Set the state after setting all other values.
        if (stateChange)
        {
            status = jniSetOOOState(ooo.getUserCN(), ooo.getMailServer(), ooo.getState());
        }
        
        return status;
    }

	private native int jniSetOutOfOffice(String szUser, String server, int state, String subject, String firstline,
    		String body, String startTime, String endTime, int timeZone, int dstObserved, int hasIndefiniteEndDate, int external);

	private native int jniSetOOOState(String szUser, String server, int state);
	
	
	/**
	 * Sets the keep sent item in folder option against the sent item in a mailfile
	 * @param szServer U-Name or U-Hier format Domino server name.
	 * @param szDatabase simple mailfile name hosted by the Domino server, at this level should be a mailfile but the API calls it a database.
	 * @param iNoteID This is a numeric identifier in Domino that is required to locate the server note from the database 
	 * @param szUnid This is another note identifier which is used to make certain that the replica ids match (community clusters)
	 * @return error code 
	 */
	public int setKeepSent (String szServer, String szDatabase, int iNoteID, String szUnid)
	{
        int retStatus = 413;
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        	retStatus = jniSetKeepSent(getUniqueToken(), szServer, szDatabase, iNoteID, szUnid);
        }
        return retStatus;
	}
	
	protected native int jniSetKeepSent(String humanReadableContext, String szServer, String szDatabase, int iNoteID, String szUnid);
	
	
	public String getDominoFolderUnid(DominoDBInfo dbInfo, String subName)  
	   throws CAException
	{
        // The builder is filled by the native call; when native access is not initialized an empty
        // string is returned and no exception is thrown.
        StringBuilder fullUnid = new StringBuilder("");
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
           
    		int nStatus = jniGetDominoFolderUnid(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(), subName, fullUnid);
            // Any non-zero native status becomes a CAException carrying the mapped error code and
            // the folder name.
            if (0 != nStatus)
            {
                throw new CAException((short) 710, Status.getErrorCodeBasedOffDominoStatus(nStatus), "Folder Name='" + subName + "'");  
            }
            if(XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getDominoFolderUnid", 6300, 0, "Unid=" + fullUnid.toString(), "Name='" + subName + "'");
            }
        }
        return fullUnid.toString();
	}
	
	protected native int jniGetDominoFolderUnid(String humanReadableContext, String szServer, String szMailFile, String subName, StringBuilder folderUnid);
	

	public String getDominoInboxUnid(DominoDBInfo dbInfo)  
		throws CAException
	{
		// The inbox is looked up by its folder name through the same path as any other folder.
		return getDominoFolderUnid(dbInfo, "($Inbox)");
	}

	
	public int removeDeleteStubs(DominoDBInfo dbInfo)
	{
		// Returns 0 both when nothing was removed and when native access is not initialized.
		int count = 0;
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
    		count = jniRemoveDeleteStubs(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath());
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLexiting ("com.pelrara.sync.dca.access", "NativeAccess", "removeDeleteStubs", 6326, 0, "DeleteStubCount=" + count, "dbInfo=" + dbInfo);
            }
        }
        return count;
	}

	protected native int jniRemoveDeleteStubs(String humanReadableContext, String szServer, String szDBPath);
	
	/** Will validate a user's Notes ID password.
	 * @return The Status of the validation.
	 */
	public Status validateNotesIdPassword(String server, String mailFile, String user, String idPassword)
	{
        Status status = new Status((short) 1, (short) 1);       
        if(isInitialized())
        {
            // On the LotusLive install no validation happens, and the returned status stays at its
            // initial (1, 1) value.
            if (!Configuration.isInstallLotusLive())
            {
                // Don't call the API with a null or empty password.
                if (null != idPassword && 0 != idPassword.length())
                {
                    Dispatch.getDispatchThreadData().ensureJNISessionStarted();
                    
                    int nReturnStatus = 0;          // Assume success
                    
                    // When the debug setting is on, passwords matching the configured pattern
                    // short-circuit to a bad-password status without touching the native API; an
                    // empty pattern disables the check.
                    if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_ENABLED.getBoolean() && !"".equals(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX.getString()))
                    {
                    	Pattern badPasswordRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX, true);
                    	if (null != badPasswordRegExPattern)
                    	{
                    		if (badPasswordRegExPattern.matcher(idPassword).find())
                    		{
                                if (XLog.isLoggable (XLog.FINE))
                                {
                                	XLog.zIMPLfine ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6368, 0, 
                                			"Skipping validateNotesIdPassword call and returning ERR_SECURE_BADPASSWORD for known bad password");
                                }
                                nReturnStatus = 6408; // ie. 0x1908
                    		}
                    	}
                    }
                    
                    if (0 == nReturnStatus)
                    {
                        // If we get ready to make the api call then perform it
                        // -- unless we encounter a transient error during which time we may need to make the call multiple times.
                        int remainingRetries = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_COUNT.getInt();
                        
                        // The loop makes at least one call unless quit is already requested, in
                        // which case nReturnStatus stays 0 and is reported as success. Otherwise
                        // it performs at most 1 + retry-count calls; a retry count of 0 or less
                        // means a single attempt.
                        while (! Dispatch.isQuitRequested() )   // check for quit as a safeguard
                        {
                            if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED.getBoolean())
                            {
                                // A single instance-wide lock serializes the native validation
                                // across threads only when the setting is on; otherwise calls may
                                // run concurrently.
                                synchronized (LOCK_ENCRYPTION_API_CALLS)
                                {
                                    nReturnStatus = jniValidateNotesIdPassword(getUniqueToken(), server, mailFile, user, idPassword, Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(), isIDVaultCrossDomainForUser(user));
                                }
                            }
                            else
                            {
                                nReturnStatus = jniValidateNotesIdPassword(getUniqueToken(), server, mailFile, user, idPassword, Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(), isIDVaultCrossDomainForUser(user));
                            }
                            
                            // The loop exits on success, when retries are exhausted, or when quit
                            // is requested after the call, so a shutdown is never delayed by
                            // another sleep.
                            if (0 == nReturnStatus || 0 >= remainingRetries || Dispatch.isQuitRequested() )
                                break;
                            
                            try
                            {
                                long sleepTime = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_WAIT.getLong();
                                if (0 < sleepTime)
                                {
                                    if (XLog.isLoggable (XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6406, 0, "jniValidateNotesIdPassword failed with rc=0x" + Integer.toHexString(nReturnStatus)
                                                    + ", but " + remainingRetries + " retries remain, so trying again after waiting for " + sleepTime + "ms.");
                                    }
                                    Thread.sleep(sleepTime);
                                } else
                                {
                                    if (XLog.isLoggable (XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6413, 0, "jniValidateNotesIdPassword failed with rc=0x" + Integer.toHexString(nReturnStatus)
                                                    + ", but " + remainingRetries + " retries remain, so trying again immediately.");
                                    }
                                }
                            }
                            catch (Exception e)
                            {} // ignore failure to sleep and continue
                            finally
                            {
                                // Decrementing in finally counts the retry even when the sleep is
                                // interrupted or throws, so the loop stays bounded.
                                --remainingRetries;
                            }
                        }
                    }
                    
                    setStatusFromDominoStatus (nReturnStatus, status);
                }
                else
                {
                    // A null or empty password is rejected here without calling native code.
                    status.setType((short) 2);
                    status.setErrorCode((short) 32);
                }
            }
        }
        else
        {
            // This branch runs when native access is not initialized, not when the password is
            // missing; it sets an action type instead of an error code.
            status.setType((short) 2);
            status.setActionType ((short) 37); 
        }
        if(XLog.isLoggable(XLog.FINEST))
        {
        	XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6437, 0, "status=" + status, "server=" + server, "database=" + mailFile, "user=" + user, 
        			null != idPassword && !idPassword.isEmpty() ?  "Password is set" : "Password='" + idPassword + "'");
        }
        
        return status;
	}
	
	protected native int jniValidateNotesIdPassword(String humanReadableContext, String server, String mailFile, String userName, String idPassword,
													boolean inMemoryIdFileApi, boolean crossDomain);

	/**
	 * Extracts an HTML message for any user validation exceptions that occured during
	 * a client request protocol handler processing.
	 * @param dbInfo Domino database information that was populated by NTS during client request processing.
	 * @param failureMsgHtml A pre-allocated failure message StringBuilder (should be empty) 
	 * that is used to populate the failure message that will be serialized back to the client. 
	 * @param htmlLocale The locale to write the errors in
	 * @return True if the exception/error was not serious, false if a serious error/exception occured.
	 */
	@SuppressWarnings("deprecation")
	public static boolean getValidateUserFailureMessgeFromDBInfo( DominoDBInfo dbInfo, StringBuilder failureMsgHtml, Locale htmlLocale)
	{
		// Defaults to serious; each path sets it to true only for the conditions it treats as
		// minor.
		boolean bNoSeriousError = false;
		int causeOfValidateFailure = 0;
		String travelerServerName = "unknown"; //Initialized so we don't get a FindBugs "Possible null pointer dereference" warning.

		InvalidUserException defInvalidUserX = dbInfo.getValidationException();

		// A recorded validation exception takes precedence over the lookup return code, which is
		// examined only when there is no exception.
		if( defInvalidUserX != null)
		{
			causeOfValidateFailure = defInvalidUserX.getErrorType();
			travelerServerName = defInvalidUserX.getTravelerServerName();
			
			switch( causeOfValidateFailure) 
			{
				// Type 0 means no failure, and no message is appended.
				case 0:
					bNoSeriousError = true;
					break;

				case 10:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_014", htmlLocale, dbInfo.getPath()));
					break;
					
				case 11:
					bNoSeriousError = true;
					ACLMgr userAclMgr = UserCacheManager.getInstance().getDbAcl(dbInfo.getTravelerUser());
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage(
								"ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME", htmlLocale, 
								dbInfo.getPath(), dbInfo.getDisplayServerName(), dbInfo.getTravelerUser(),
								null != userAclMgr ? userAclMgr.canonicalName : "Null")); 
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME_SC", htmlLocale, 
								dbInfo.getTravelerUser(), null != userAclMgr ? userAclMgr.canonicalName : "Null"));
					}
					break;

				case 12:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_051_USER_BLOCKED_FROM_SENDING_MAIL", htmlLocale, 
							dbInfo.getTravelerUser())); 
					break;

				case 107:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_012", htmlLocale, dbInfo.getDisplayServerName()) );
					break;

				// Cases 106, 103, 104 and 105 and the default append a message but leave the
				// result marked serious.
				case 106:
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_011", htmlLocale, dbInfo.getDisplayServerName(), dbInfo.getPath()));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_011_SCN", htmlLocale, dbInfo.getDisplayServerName(), dbInfo.getPath()));
	                }
					break;

				case 103:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_013", htmlLocale, dbInfo.getPath()));
					break;
					
				case 104:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_006", htmlLocale, dbInfo.getPath(), travelerServerName));
					break;
					
				case 105:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_008", htmlLocale, dbInfo.getTravelerUser(), dbInfo.getPath()));
					break;
					
				case 102:
				case 108:
					// The open status comes from the current dispatch thread, so this is accurate
					// only when it is called on the thread that attempted the open.
					int errStatus = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
					// A zero status would render as "0" with no description, so 2055 is
					// substituted to keep the message meaningful.
					if (0 == errStatus)     // Just in case the correct code was fumbled
					{
						errStatus = 2055;
					}
					String dominoStatusDesc = Dispatch.getNativeAccess().getAPIErrorString(errStatus);
					
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_005", htmlLocale, dbInfo.getPath(), 
								dbInfo.getDisplayServerName(), Integer.toHexString(errStatus), dominoStatusDesc, travelerServerName));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_005_SC", htmlLocale, dbInfo.getTravelerUser(), 
		    					 															Integer.toHexString(errStatus), dominoStatusDesc));
                    }
	    					break;
						
				default:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_009", htmlLocale, dbInfo.getTravelerUser()));
					break;
			}
		}
		else
		{
			int rc = dbInfo.getLookupReturnCode(); 
			if (rc != 0)
			{
				// An inactive subscriber state is reported ahead of the specific return code 36,
				// whatever the code is.
				if (! dbInfo.isSaaSSubscriberStateActive())
				{
					String subscriberStatus = dbInfo.getSaaSSubscriberState(); 
					failureMsgHtml.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_SAAS_NOT_ACTIVE", htmlLocale, dbInfo.getTravelerUser(), subscriberStatus));
				}
				else if (rc == 36)
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_028", htmlLocale, dbInfo.getLoginUserCN() ));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_004", htmlLocale, dbInfo.getTravelerUser()));
					}
			}
			else
			{
				// A zero lookup code with no exception is the only success path on this side.
				bNoSeriousError = true;
			}
		}
		return bNoSeriousError;
	}

	public void printStatus(final PrintStream out) {
		out.println("########## Native Access (" + new Date() + ") ##########"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("Description: Information used by the Native Access layers when accessing Domino servers."); //$NON-NLS-1$
		out.println();
		out.flush();

		if (0 != this.crashedThreadId)
		{
			for (DispatchThreadData dtd : Dispatch.getDispatchThreadData(this.crashedThreadId))
			{
				out.println("--- DispatchThreadData for crashed thread " + Long.toHexString(this.crashedThreadId) + " (" + new Date() + ") ---"); //$NON-NLS-2$
				out.println(dtd.toString());
			}
		}
		else
		{
			synchronized (this.dominoServerNameMap) {
				out.println("--- Domino Server Name Map (" + new Date() + ") (" + this.dominoServerNameMap.size() + " entries) ---"); //$NON-NLS-3$
				out.flush();
	
				final List<String> sortedKeys = new ArrayList<String>();
				sortedKeys.addAll(this.dominoServerNameMap.keySet());
				try {
					Collections.sort(sortedKeys);
				} catch (final Exception e) {
					final String msg = "Exception sorting the output, so the output will be unsorted"; //$NON-NLS-1$
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "printStatus", 6654, 0, msg, e); //$NON-NLS-1$
					}
					out.println(msg);
				}

				for (final String key : sortedKeys) {
					final StringBuilder sb = new StringBuilder(512);
					sb.append(key).append('=').append(this.dominoServerNameMap.get(key));
					out.println(sb.toString());
				}
			}

			synchronized (this.dominoDirDbNameMap) {
				out.println("--- Domino Directory Database Name Map (" + new Date() + ") (" + this.dominoDirDbNameMap.size() + " entries) ---"); //$NON-NLS-3$ //$NON-NLS-4$
				out.flush();
	
				final List<String> sortedKeys = new ArrayList<String>();
				sortedKeys.addAll(this.dominoDirDbNameMap.keySet());
				try {
					Collections.sort(sortedKeys);
				} catch (final Exception e) {
					final String msg = "Exception sorting the output, so the output will be unsorted"; //$NON-NLS-1$
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "printStatus", 6683, 0, msg, e); //$NON-NLS-1$
					}
					out.println(msg);
				}
	
				for (final String key : sortedKeys) {
					final StringBuilder sb = new StringBuilder(512);
					sb.append(key).append('=').append(this.dominoDirDbNameMap.get(key));
					out.println(sb.toString());
				}
			}
		}
	} //end of printStatus()

	public boolean isSMIMESignedOrSealed(final DCADocument dcaDocument)
	{
		int retval = 413;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				retval = jniIsSMIMESignedOrSealed(getUniqueToken(), dcaDocument);
			}
			catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isSMIMESignedOrSealed", 6720, 0, "Exception determining if message is S/MIME ", ex);
				}
				retval = -1;
			}
		}
		return (retval == 1 ? true : false);
	}

	protected native int jniIsSMIMESignedOrSealed(final String token, final DCADocument dcaDocument);

	public int getUserCertificates(final int noteId, final String serverName, final String dbPath, final InternetCertificate certificate) {
		int retval = 413;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			retval = jniGetUserCertificates(noteId, serverName, dbPath, certificate);
		}

		return retval;
	}

	protected native int jniGetUserCertificates(final int noteId, final String serverName, final String dbPath, final InternetCertificate certificate);

	public Database openDatabase(final Session notesSession, final String mailServer, final String mailFile, final String userName) {
		Database database = null;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			database = (Database) jniOpenDatabase(getUniqueToken(), notesSession, mailServer, mailFile);
		}

		if (null != database)
		{
			Stats.inc("DCA.DB_OPEN.By.Native"); //$NON-NLS-1$
			if (null != userName && !userName.isEmpty()) {
				if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) { //$NON-NLS-1$
					final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance()
							.getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
					if ((null != statsPerUserPattern) && statsPerUserPattern.matcher(userName).find()) {
						Stats.inc("DCA.DB_OPEN.By.Native." //$NON-NLS-1$
								+ StringUtil.getDisplayNameFromCanonicalAddress(userName, true,
										Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
					}
				}
			}
		}

		return database;
	}

	protected native Object jniOpenDatabase(final String token, final Session notesSession, final String mailServer, final String mailFile);

	public int getDbOpenStatus() {
		int status = 0;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniGetDbOpenStatus(getUniqueToken());
		}

		return status;
	}

	protected native int jniGetDbOpenStatus(final String token);

	/**
	 * @param server
	 *            server name
	 * @param fileName
	 *            path to the database to copy
	 * @return the native status, or -1 if native access is not initialized
	 */
	public int copyDatabase(final String server, final String fileName) {
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			return jniCopyDatabase(server, fileName);
		} else {
			return -1;
		}
	}

	protected native int jniCopyDatabase(final String server, final String fileName);

	/**
	 * This inner class is used as the Runnable to run the actual native
	 * run to see if the server is trusted or not.
	 * <p>
	 * The {@link #status} will hold the value of the status from the native
	 * code once {@link #isDone()} returns <CODE>true</CODE>; waiters on the
	 * instance are notified when it is done.
	 * <p>
	 * The {@link #isTrusted()} method will return <CODE>true</CODE> if the
	 * server was trusted.
	 *
	 * @see #isTrustedServer(String, String, String)
	 */
	final class TrustedServerRunnable
	implements Runnable
	{
		private final String userName;
		private final String mailServer;
		private final String mailFile;
		private int status = 0;
		private boolean isTrusted = true;
		private boolean isDone = false;

		TrustedServerRunnable(final String _userName, final String _mailServer, final String _mailFile)
		{
			this.userName = _userName;
			this.mailServer = _mailServer;
			this.mailFile = _mailFile;
		}

		public int getStatus() { return this.status; }
		public boolean isTrusted() { return this.isTrusted; }
		public boolean isDone() { synchronized (this) { return this.isDone; } }

		@Override
		public void run()
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				this.status = jniIsTrustedServer(getUniqueToken(), this.userName, this.mailServer, this.mailFile);

				// a raw status of 6123 means the server is not trusted
				this.isTrusted = 6123 != RAWBLK(this.status);
			}
			catch (final Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess$TrustedServerRunnable", "run", 6888, 0, "Error checking to see if mail server "+this.mailServer+" for user "+this.userName+" "+"is trusted or not", e); //$NON-NLS-1$
				}
			}
			finally
			{
				synchronized (this)
				{
					this.isDone = true;
					notifyAll();
				}
			}
		}

		@Override
		public String toString() {
			String classSimpleName = this.getClass().getName();
			if (null != classSimpleName) {
				final int indexLastDot = classSimpleName.lastIndexOf('.');
				if (-1 != indexLastDot && indexLastDot < classSimpleName.length() - 1) {
					classSimpleName = classSimpleName.substring(indexLastDot + 1);
				}
			}
			return classSimpleName + '@' + Integer.toHexString(hashCode());
		}
	}

	public boolean isTrustedServer(final String userName, final String mailServer, final String mailFile)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6930, 0, "User="+userName, "MailServer="+mailServer); //$NON-NLS-1$
		}

		int status = 0;
		boolean isTrusted = true;

		try
		{
			if (isInitialized() && Configuration.NTS_TRUSTED_SERVER_CHECK_ENABLED.getBoolean())
			{
				final TrustedServerRunnable tsr = new TrustedServerRunnable(userName, mailServer, mailFile);
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, userName, null,
								"Trusted Server Check of " + mailServer, null, false, tsr, null, null); //$NON-NLS-1$

				// Wait for the native check to complete, at most for the configured timeout.
				synchronized(tsr) {
					if (!tsr.isDone()) { // no need to wait if the check is already done
						tsr.wait(Configuration.NTS_TRUSTED_SERVER_CHECK_TIMEOUT.getLong());
					}
				}

				status = tsr.getStatus();
				isTrusted = tsr.isTrusted();
			}
		}
		catch (final Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6957, 0, "Error checking to see if mail server "+mailServer+" for user "+userName+" "+"is trusted or not", e); //$NON-NLS-1$
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6962, 0, "User="+userName, "MailServer="+mailServer, "Trusted="+isTrusted, "Status="+Integer.toHexString(status)); //$NON-NLS-1$
		}

		return isTrusted;
	}

	protected native int jniIsTrustedServer(String token, final String userName, final String mailServer, final String mailFile);

	public int doesDocumentExist(final DominoDBInfo dbInfo, final String unid)
	{
		int status = 413;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniDoesDocumentExist(getUniqueToken(), dbInfo.getServer(),dbInfo.getPath(),unid);
		}

		return status;
	}

	protected native int jniDoesDocumentExist(String token, final String mailServer, final String mailFile, final String unid);

	/**
	 * Gets a filename for an attachment
	 *
	 * @param dbInfo The database the attachment is in
	 * @param unid The Domino document UNID the attachment is in
	 * @param objectId The ID of the attachment, as an unsigned decimal number.
	 * @return The name of a file to put the attachment, or null.
	 */
	public String getAttachmentFileName(final DominoDBInfo dbInfo, final String unid, final String objectId)
	{
		String attFileName = null;

		if (null != dbInfo && isInitialized())
		{
			try
			{
				final int blockId = Integer.parseUnsignedInt(objectId);
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				attFileName = jniGetAttachmentFileName(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(), unid, blockId);
			}
			catch (final NumberFormatException nfe)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getAttachmentFileName", 7014, 0, "Exception parsing objectId '" + objectId + "'", nfe);
				}
			}
		}

		return attFileName;
	}

	private native String jniGetAttachmentFileName(String token, String serverName, String dbPath, String unid, int blkId);

	protected native long jniFCListener();
	public void shutDownFCListener()
	{
		final long sTime = System.currentTimeMillis();

		jniShutDownFCListener();

		if (null != fcDumperRunnable)
		{
			// wait at most 5 seconds for the dumper to stop
			while (fcDumperRunnable.isRunning() && sTime + 5000L > System.currentTimeMillis() )
			{
				try {Thread.sleep(20);} catch (InterruptedException e) {}
			}

			if (fcDumperRunnable.isRunning() && XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "shutDownFCListener", 7050, 0, "FC-Dumper-Thread did not shut down in 5 sec!"); //$NON-NLS-1$
			}
		}
	}
	protected native void jniShutDownFCListener();

	/**
	 * Cause a crash!
	 * @param msgStr
	 *     The text to identify who is causing the crash and why.
	 */
	public void causeCrash(final String msgStr)
	{
		Dispatch.getDispatchThreadData().ensureJNISessionStarted();
		jniCrash(msgStr);
	}
	protected native void jniCrash(String msgStr);

	/**
	 *
	 * @param dcaDocument MIME message to be converted to summary bean
	 * @return status/errorcode
	 */
	public int getFieldAsSummary(final DCADocument dcaDocument)
	{
		int rc = 413;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				rc = jniGetFieldAsSummary(getUniqueToken(), dcaDocument);
			}
			catch (final ClassCastException classCastex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getFieldAsSummary", 7083, 0, classCastex);
				}
				rc = 1196;
			}
			catch (final Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getFieldAsSummary", 7088, 0, ex);
				}
				rc = 1196;
			}
		}
		return rc;
	}
	protected native int jniGetFieldAsSummary(final String token, DCADocument dcaDocument);

	public int SetOutlookDevice(final String clientVersion, final String dbName)
	{
		int rc = 413;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			rc = jniSetOutlookDevice(getUniqueToken(), clientVersion, dbName);
		}
		return rc;
	}

	protected native int jniSetOutlookDevice(final String uniqueToken, final String clientVersion, final String dbName);

	public int mimeStreamRead(final BodyStreamConnector bsc)
	{
		int status = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			if (null == bsc)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamRead", 7127, 0, "Invalid parameter - BodyStreamConnector object cannot be null"); //$NON-NLS-1$
				}
				return status;
			}
			status = jniMimeStreamRead(getUniqueToken(), bsc);
		}

		return status;
	}

	protected native int jniMimeStreamRead(String uniqueToken, final BodyStreamConnector bsc);

	public int mimeStreamWrite(final MIMEStreamUtil body)
	{
		int status = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			// validate input
			if( null == body )
			{
				if( XLog.isLoggable(XLog.SEVERE) )
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamWrite", 7153, 0, "Invalid parameter - MIMEStreamUtil object cannot be null"); //$NON-NLS-1$
				}
				return status;
			}
			if ( 0 == body.getExpectedSize() )
			{
				if( XLog.isLoggable(XLog.SEVERE) )
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamWrite", 7158, 0, "Invalid parameter - expectedSize of MIMEStreamUtil body cannot be 0"); //$NON-NLS-1$
				}
				return status;
			}

			status = jniMimeStreamWrite(getUniqueToken(), body);
		}

		return status;
	}

	protected native int jniMimeStreamWrite(String uniqueToken, final MIMEStreamUtil body);

	public void insightsAddEntry(final String aEventType, final String attrs)
	{
		jniInsightsAddEntry(aEventType,attrs);
	}
	protected native void jniInsightsAddEntry(final String aEventType, final String attrs);


	public String lookupReturnCodeToString(final int retCode)
	{
		String retCodeDescription = ""; //$NON-NLS-1$
		switch (retCode) {
			case 0:
			  retCodeDescription = "Successful"; //$NON-NLS-1$
			  break;
			case 2:
			  retCodeDescription = "Server is being shutdown"; //$NON-NLS-1$
			  break;
			case 4:
			  retCodeDescription = "Unexpected error"; //$NON-NLS-1$
			  break;
			case 8:
			  retCodeDescription = "Could not find user"; //$NON-NLS-1$
			  break;
			case 12:
			  retCodeDescription = "User name is ambigous"; //$NON-NLS-1$
			  break;
			case 20:
			  retCodeDescription = "Call to NameLookup failed on the server"; //$NON-NLS-1$
			  break;
			case 24:
			  retCodeDescription = "Bad Exit Code"; //$NON-NLS-1$
			  break;
			case 28:
			  retCodeDescription = "Exception on call to NameLookup"; //$NON-NLS-1$
			  break;
			case 32:
			  retCodeDescription = "Lookup did not find all the required fields"; //$NON-NLS-1$
			  break;
			case 36:
			  retCodeDescription = "User denied access"; //$NON-NLS-1$
			  break;
			case 40:
			  retCodeDescription = "User has invalid subscription"; //$NON-NLS-1$
			  break;
			case 44:
			  retCodeDescription = "User's database is being compacted"; //$NON-NLS-1$
			  break;
			default:
			  if (XLog.isLoggable(XLog.SEVERE))
			  {
				  XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "lookupReturnCodeToString", 7255, 0, "No Description for "+retCode);
			  }
			  break;
		}
		
		return retCodeDescription;
	}

	public void closeNote(final String mailServer, final String mailFile)
	{
		int ret = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			ret = jniCloseNote(getUniqueToken(), mailServer, mailFile);
		}

		if ( 0 != ret && XLog.isLoggable(XLog.FINE) )
		{
			XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "closeNote", 7274, 0, "Error closing note in native: server=" + mailServer + ", database=" + mailFile); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}
	protected native int jniCloseNote(String token, final String mailServer, final String mailFile);

	public byte[] createLMBCSByteArray(final Set<String> keys)
	{
		int status = 1196;

		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		status = jniCreateLMBCSByteArray(keys,baos);

		if (0 != status)
		{
			return null;
		}


		return baos.toByteArray();
	}

	protected native int jniCreateLMBCSByteArray(final Set<String> keys, ByteArrayOutputStream baos);

	public void refreshServerACL()
	{
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			jniRefreshServerACL();
		}
	}

	protected native void jniRefreshServerACL();

	public int getUserRequiredSite(final String userName)
	{
		int site = DominoConfig.getSaaSSiteLocationId();
		
		if (Configuration.isInstallLotusLive())
    	{
			if (!(Configuration.NTS_SAAS_MONITOR_USERID.getString()).equalsIgnoreCase(userName)
					&& Gatekeeper.USER_SITE_VALIDATION.isFeatureEnabled(userName)) {
				final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				if (null != dbInfo && dbInfo.isSet()) {
					String serverName = DominoConfig.getServerCanonicalName();
					String clusterName = null;
					SaaSServerContext ctx = SaaSTravelerServersMap.getInstance()
							.getDeployedTravelerServerCtx(serverName);
					if (null != ctx) {
						clusterName = ctx.getHaPoolName();
					}
					site = jniActiveActiveUserRequiredSite(clusterName, serverName, dbInfo.getSaaSCustomerId(),
							dbInfo.getSaaSPersonId());
				}
			} else {
				site = -1;
			}
    	}
		
		return site;
	}
	
	protected native int jniActiveActiveUserRequiredSite(String clusterName, String serverName, String customerId, String personId);
	
	public String checkMemcache(String key){
		String memCachedValue = null;
		memCachedValue = jniGetMemcachedValue(key);
		return memCachedValue;
	}

	public int addMemcachedValue(String key, String value){
		int isSuccess = 1;
		isSuccess = jniAddMemcachedValue(key, value);
		return isSuccess;
	}
	
	public int setMemcachedValue(String key, String value){
		int isSuccess = 1;
		isSuccess = jniSetMemcachedValue(key, value);
		return isSuccess;
	}
	
	public int getUserPreferredSite(final String userName)
	{
		int site = DominoConfig.getSaaSSiteLocationId();
		
		if (Configuration.isInstallLotusLive())
    	{
			if (!(Configuration.NTS_SAAS_MONITOR_USERID.getString()).equalsIgnoreCase(userName)
					&& Gatekeeper.USER_SITE_VALIDATION.isFeatureEnabled(userName)) {
				final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				if (null != dbInfo && dbInfo.isSet()) {
					String serverName = DominoConfig.getServerCanonicalName();
					String clusterName = null;
					SaaSServerContext ctx = SaaSTravelerServersMap.getInstance()
							.getDeployedTravelerServerCtx(serverName);
					if (null != ctx) {
						clusterName = ctx.getHaPoolName();
					}
					site = jniActiveActiveUserPreferredSite(clusterName, serverName, dbInfo.getSaaSCustomerId(),
							dbInfo.getSaaSPersonId());
				}
			} else {
				site = -1;
			}
    	}
		
		return site;
	}
	
	protected native int jniActiveActiveUserPreferredSite(String clusterName, String serverName, String customerId, String personId);

	/**
	 * Get a customer's flag which says if they are allowed to empty the trash or not
	 * @param customerId
	 * @return true if the trash may be emptied, else false
	 */
	public boolean getSaaSUserCanEmptyTrash(final String customerId) {
		return jniGetSaaSUserCanEmptyTrash(customerId);
	}

	protected native boolean jniGetSaaSUserCanEmptyTrash(String customerId);

	/**
	 * Gets the value of a parameter from a MIME header.
	 *
	 * @param fullHeader, entire header value to search
	 * @param paramName, name of the parameter to retrieve the value of
	 * @return the parameter value, or an empty string if there is none
	 */
	public String getMimeHeaderParamValue(String fullHeader, String paramName) {
		String value = jniGetMimeHeaderParamValue(fullHeader, paramName);
		if(null == value)
			value = "";
		return value;
	}

	protected native String jniGetMimeHeaderParamValue(String fullHeader, String paramName);
	
}
