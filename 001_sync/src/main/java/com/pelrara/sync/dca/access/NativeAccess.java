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
    private static boolean wasLoaded = false;
    private static boolean quitRequested = false;
    private boolean isCrashing = false;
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

    private static DominoServer dominoServer = null;
    
    /**
	 * This variable is used only by JUnit tests to pass the simulated auth server here
	 */
	private String defaultAuthServerJUnit = null;

	private static boolean bRunningHttp = false;

    private static boolean supportsMilliSeconds = true;


    private static boolean diskBusy = false;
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

    private final Map<String, String> dominoDirDbNameMap = new HashMap<String, String>();
    private final Map<String, String> dominoServerNameMap = new HashMap<String, String>();
    
    /**
     * Keys for per-thread data in the thread pool; SET_SERVERS_NOT_RESPONDING_KEY holds a Set of
     * upper-cased server names.
     */
    private static final Object THREAD_DATA_KEY_PING_INFO = "PING_INFO";
    public static final Object SET_SERVERS_NOT_RESPONDING_KEY = "SetServersNotResponding";

    private int currentConvertBodyCalls = 0;
    private int currentOverSizedConvertBodyCalls = 0;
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
	
}
