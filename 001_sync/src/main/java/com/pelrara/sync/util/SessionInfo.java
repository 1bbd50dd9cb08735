package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRetrieveBackup;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.Action.UpdatePreference;
import com.pelrara.sync.TSS.AppSrv.ServerAccessDataMgr;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.CoreEngine.DuplicateChecker;
import com.pelrara.sync.TSS.CoreEngine.DuplicateCheckerFactory;
import com.pelrara.sync.TSS.DBInt.AccountInfo;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.ExtRoutine.ExternalAccounts;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.QMgr.QLockMgr;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.ChangeCounter;
import com.pelrara.sync.TSS.Util.DeviceConflictResolutions;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.transforms.TransformationProcessor;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.UpdateSyncTimestampDescription;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * Holds the state that is associated with the current sync session.
 */
public class SessionInfo {

    /**
     * Protocol type as reported by the calling client.
     */
    private ActionConstants.SyncProtocol m_protocolType = ActionConstants.SyncProtocol.SYNCML;
    
    /**
     * Protocol version as reported by the calling client.
     */
    private String m_protocolVersion = "1.2";	
    
    private TSSAccountID m_targetAccount;

     /** The device type
      */
    private DeviceType m_deviceType = new DeviceType(0);
    
    /** 
     * the timezone to use for time conversions
     * can be null, which will use the default.
     */
    private TimeZone m_timeZone = null;
    
    /**
     * Map to store the number of changes for each section.
     */
    private final Map<String, Long> numberOfChangesMap = Collections.synchronizedMap(new HashMap<String, Long>());
    
    /** The transforms for this session (lazy) */
    private TransformationProcessor transforms;
    private boolean gotTransformationProcessor = false;
    
    /** The device preferences for this session */
    private UpdateDevicePreference m_uDP;
    
    /** The UpdatePreference object built from the external account preferences.
     */
    private UpdatePreference m_updatePreferenceForExternalAccount;
    
    private long m_syncmlMaxObjSize;
    
    /**
     * Map to store the maxobjectsize in the <SyncCap> elements of the Devinf for each info type
     */
    private final  Map<String, Long> m_syncmlSyncMaxObjSize = Collections.synchronizedMap(new HashMap<String, Long>());
    
    private String m_deviceName;
    private DeviceID m_deviceId;
    private String m_operationKey;
    private String m_userAgent;
    
    /** Last sync timestamp on server from GUD */
    private TSSDate m_lastSyncTimeInGUD;
    
    private long m_timeDifference;
    private final long m_logonTime;
    /**
     * The DevInf obtained from the client. It will be null if the client hasn't sent a DevInf
     */
    private Map<String, Object> devInf = null;

    /**
     * Fatal exception that occurred during the current operation, if any.
     */
    private Throwable m_Exception = null;
    
    /**
     * Indicates whether the sync operation has been cancelled.
     */
    private boolean m_syncCanceled = false;
    
    /**
     * Indicates whether the sync operation has been cancelled due to a re-queue.
     */
    private boolean m_syncCanceledForRequeue = false;
    
    /**
     * synchronized guard around read/write of m_isSyncLogin
     */
    private final Object m_isSyncLoginLock = new Object();
    
    private boolean m_isSyncLogin;
	
    /**
     * Tracks if this session has already been closed.
     * 
     * If non-null then session is closed.
     */
    private Exception m_alreadyBeenClosedStack;	

    private int m_bufferSize;
    
    /** object representing database access thru queries */
    private final CoreDB coreDB;
    
    /** Helper class to record and act upon device-specific conflicts */
    private final DeviceConflictResolutions myDCR = new DeviceConflictResolutions();
    
    /** indicates the sync timestamp was updated */
    private boolean deviceSyncTimeUpdated = false;
    
    /**
     * A flag to indicate if this sync request has data to update.
     */
    private boolean m_syncIsUpdate = true;
    
    private boolean myServerSendsRecords = false;
    
    
    private List<DeviceRecordID> m_responseListIDs;
    
    private List<String> m_responseListMessage;
    
    private List<String> m_responseListFolders;
    
    private List<String> m_responseListTypes;
    
    private List<String> m_responseListFlags;
    
    /** Maintains a list of device record IDs which could not be mapped to existing records */
    private final List<String> m_mappedToNonexistentRecords = new ArrayList<String>();
    
    /**
     * Flag to track whether the client provided a DevInf
     */
    private boolean devInfProvided = false;
    
    /**
     * Flag to track whether the client provided a fresh DevInf
     */
    private boolean freshDevInfProvided = false;

    /**
     * Is this sync a forced sync from the device
     */
    private boolean isRefresh = false;

    /**
     * Marks this session as a first sync.
     */
    private boolean _firstSync = false;

    /**
     * IDs of all rejected records during sync.
     */
    private final List<Long> rejectedIDList = new ArrayList<Long>();
    
    /** Maintains the alertCode of the sync commands sent in this session. */
    private final Map<String, Integer> alertedSync = Collections.synchronizedMap(new HashMap<String, Integer>());
    
    /**
     * Login return codes
     */
    public static final int LOGINSUCCESS = 0;
    public static final int BADNAMEORPASSWORD = 1;
    public static final int PROBLEMREADINGACCOUNT = 2;
    
    /** performs sync-based duplicate checking */
    private DuplicateChecker myDuplicateChecker = new DuplicateChecker();
    
    private final DeviceFilters devFilters;

    private boolean isDeviceFilterTimeOffsetForUserCalculated = false;
    private long deviceFilterTimeOffsetForUser = 0;
    
    /**
     * Used to keep the count of changes that server has to send to the client,
     * by info type, folder and device name.
     */
    private final Map<String, HashMap<String, HashMap<String, ChangeCounter>>> m_primeSyncCounts = Collections.synchronizedMap(new HashMap<String, HashMap<String, HashMap<String, ChangeCounter>>>()); //NOSONAR
    private final boolean m_primeSync;
    
    /**
     * The soonest timestamp saved in this session. If a later save timestamp is older than this,
     * error ESM_AUTH_024 is logged.
     */
    private Timestamp m_soonestTimestamp = null;

    /**
     * Expiration length used for prime sync sessions
     */
    private static final long m_primeSyncTimeout = Configuration.NTS_PRIMESYNC_SESSION_EXPIRATION.getInt(); 

    /** indicates this is a slow or resume sync */
    private boolean isSlowOrResumeSync = false;
    
    /** Session ID used by sessions that are created from an account ID only */
    public static final String BOGUS_SESSION_ID = "BOGUS_SESSION_ID";

	private final String m_sessionId;

    private final long m_accountID;
    
    /** Timestamp of last access for this session */
    private long m_lastAccessTime;

    /** Login name for this session */
    private String m_loginName;
    
    private CAFSession cafSession = null;
    private Calendar m_calendar = null;
    
    private long m_outboxLguid = -1l;

    private String m_ASCollectionId = null;

    // Stores the latest SyncKey that we've responded to
    private String m_ASSyncKeyResponse = null;

    // The login name used to login the HTTP session. This can be different from the "loginName".
    private String m_httpLoginName = null;
    
    // Cached SyncObjs keyed by LGUID
    private final Map<Long, SyncObj> cachedMap = Collections.synchronizedMap(new HashMap<Long, SyncObj>(15));  

    private final Map<String, Integer> dupsSeen = new HashMap<String, Integer>();
    
    /** Is this sync ensuring we are up to date */
    private boolean m_ensuringUpToDate = false;

    @Override
    public String toString() {
        return getLoginName() + " " + m_deviceName +  " " + m_operationKey + " sessionID("+m_sessionId+") closed("+sessionWasClosed()+")";
    }

    @Override
	public boolean equals(Object o) {
    	if(!(o instanceof SessionInfo)){
    		return false;
    	}else{
    		SessionInfo sbo = (SessionInfo)o;
    		return (sbo.m_accountID == m_accountID) && (sbo.m_sessionId == null ? m_sessionId == null : sbo.m_sessionId.equals(m_sessionId));	
    	}
    }
    
    public final TSSAccountID getAccountID() {
        return new TSSAccountID(getAccountIDLong());
    }
    
    public final long getAccountIDLong() {
        return m_accountID;
    }

    public final long getLastAccessTime() {
        return m_lastAccessTime;
    }

    public final String getSessionID() {
        return m_sessionId;
    }

    @Override
    public final int hashCode() {
    	// Hashes the session ID alone, which stays consistent with equals because equal sessions
    	// share it. A null session ID would throw here, though the main constructor asserts it is
    	// non-null.
    	return m_sessionId.hashCode();
    }	
  
    public final void setLastAccessTime() {
        m_lastAccessTime = System.currentTimeMillis();    
    }

    public String getLoginName() {
        return m_loginName;
    }

    public void setLoginName(String loginName) {
        m_loginName = loginName;
    }
    
    public DeviceFilters getDeviceFilterMap() {
        return devFilters;
    }
    
    public long getDeviceFilterTimeOffsetForUser()
    {
        // Calculated once per session and cached
        if (!isDeviceFilterTimeOffsetForUserCalculated)
        {
            // Computed only on the first call. A later change to the login name does not affect
            // the cached offset.
            deviceFilterTimeOffsetForUser = DeviceFilters.getDeviceFilterTimeOffsetForUser(m_loginName);
            isDeviceFilterTimeOffsetForUserCalculated = true;
        }
        return deviceFilterTimeOffsetForUser;
    }
    
    /**
     * @see #_firstSync
     * @return
     */
    public boolean isFirstSync() {
        return _firstSync;
    }

    /**
     * @see #_firstSync
     */
    public void setFirstSync(boolean firstSync) {
        _firstSync = firstSync;
    }
    
    public void setServerSendsRecords (boolean aServerSendsRecords) {
    	myServerSendsRecords = aServerSendsRecords;
    }
    
    /**
     * @return the value set by setServerSendsRecords
     */
    public boolean isServerSendsRecords() {
    	return myServerSendsRecords;
    }

    /**
     * @return the Device Conflict Resolution Helper object
     */
    public DeviceConflictResolutions getDCR() {
        return myDCR;
    }
        
    private void init() {
        clearResponseList();
    }
    
    public SessionInfo(AccountInfo info, String deviceName, String operationKey, TSSDate sentTime, TSSDate receivedTime, 
            String sessionId, int bufferSize,ExternalAccounts.ExternalAccountInfo eai, String externToken){

        Assertion.isNotNull(sessionId);
        
    	Assertion.exprIsTrue(info.accountId > 0, "Account ID is zero!");
        
    	m_sessionId = sessionId;
    	setLastAccessTime();
    	m_accountID = info.accountId;
        TSSAccountID accId = getAccountID();
        
        coreDB = CoreDB.getCoreDB(sessionId);
        
        // a prime sync session is marked by an externToken ending with "primesync"
        m_primeSync = externToken != null && externToken.endsWith("primesync");
        
        m_loginName = info.loginName;
        Assertion.isNotNull(m_loginName, "loginName cannot be null");
        
        m_targetAccount = null;

        Assertion.isNotNull(eai);

        Map<?,?> preference = eai.getPreferences();
        // A missing preference gives null, which keeps the default time zone lazily. Only a value
        // of the wrong type throws and triggers the configured default here.
        try {
            m_timeZone = (TimeZone)preference.get("!TimezoneID");
        } catch (RuntimeException exc) {
            // fall back to the default time zone
            m_timeZone = getDefaultTimeZone();
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "<init>", 458, 0, "!TimezoneID not set, so defaulting to time zone "+m_timeZone);
        }
        
        init();
        m_deviceName = deviceName;
        m_operationKey = operationKey;
        // Positive when the device clock was ahead of the server at receipt, in milliseconds. For
        // example, sent at 10500 and received at 10000 gives 500.
        m_timeDifference = sentTime.getTime() - receivedTime.getTime();
        m_logonTime = receivedTime.getTime();
        
        // A device named "Intera" is logged as an error path. Its last sync time set here is
        // replaced by the device validation below.
        if (m_deviceName != null && m_deviceName.equals("Intera")) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "<init>", 467, 0, "Error path; Unknown Intera");
            }

            m_lastSyncTimeInGUD = TSSDate.TSSDATE0;
        }

        // If the client supplies a device description, use it; otherwise fall back to the device name.
        boolean validDevDescription = true;
        String devDescription = (String) eai.getDevicePreferences().get("devPinfo");

        // Prime sync sessions never trust the client description. An absent or empty description
        // falls back to the device name and is not written back.
        if (m_primeSync || devDescription == null || devDescription.length() == 0) {
            validDevDescription = false;
            devDescription = m_deviceName;
        }

        // Find the deviceId and last sync time
        AdminDB.ValidateDeviceInformation vdi = AdminDB.validateDevice(m_deviceName, getTargetAccount(), devDescription);
        m_deviceId = vdi.deviceId;
        m_lastSyncTimeInGUD = vdi.lastSyncTimeInGUD;

        // update the stored device description if the client sent a different one
        if (validDevDescription && !devDescription.equals(vdi.deviceInfo)) {
	        try {
	            if (XLog.isLoggable(XLog.FINEST))
	                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "<init>", 489, 0, "Updating device description for " + m_deviceName + ".  Old description=" + vdi.deviceInfo + ", new description=" + devDescription);
	
	            UpdateSyncTimestampDescription.execute(devDescription, getAccountIDLong(), getDeviceID().getValue());
	        } catch (DBConnectionsAllUsedException e) {
	            // Error is logged, but session creation continues anyway.
                if (XLog.isLoggable(XLog.INFO))
	                XLog.zIMPLinfo("com.pelrara.sync.util", "SessionInfo", "<init>", 495, 0, e);
	        } catch (PersistenceException e) {
                if (XLog.isLoggable(XLog.SEVERE))
	                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "<init>", 499, 0, e);
            }
        }

        m_bufferSize = bufferSize;
        m_uDP = UpdateDevicePreference.fromMap(eai.getDevicePreferences(), m_deviceName, new DeviceRecordID());

        m_updatePreferenceForExternalAccount = UpdatePreference.fromMap(eai.getPreferences());
        
        // The GUD copy is read after m_deviceId is set, because retrieveDevicePreference uses the
        // device ID when it builds the record mapping.
        UpdateDevicePreference GUD_udp = retrieveDevicePreference(); // GUD's device preference
        if (GUD_udp == null)
            GUD_udp = UpdateDevicePreference.getDefaultUpdateDevicePreference(getDeviceName());
        // The device record ID starts as the GUD record's ID. It is overwritten below if GUD
        // carries an explicit "!Gud Device Record ID" field.
        m_uDP.getActionObject().setDeviceRecordID(GUD_udp.getDeviceRecordID());

        StringBuilder sb = null;
        if (XLog.isLoggable(XLog.FINEST)) {
            sb = new StringBuilder(512);
            sb.append("..merging the following ");
            sb.append(GUD_udp.getFieldCount());
            sb.append(" GUD and EAI device preferences ");
        }
        
        try {
            for (int i = 0; i < GUD_udp.getFieldCount(); i++) {
                String fieldName = GUD_udp.getFieldName(i);
                if (null != sb) {
                    sb.append(fieldName);
                    sb.append('=');
                    sb.append(GUD_udp.getFieldValue(i));
                    sb.append(", ");
                }
                if ((fieldName != null) && fieldName.equals("!Gud Device Record ID"))
                {
                    m_uDP.getActionObject().setDeviceRecordID(new DeviceRecordID(GUD_udp.getFieldValue(i).toString()));
                    if (null != sb) {
                        sb.append("m_uDP.getDeviceRecordID=");
                        sb.append(m_uDP.getDeviceRecordID());
                        sb.append(", ");
                    }
                }
                else
                {
                     // Values sent by the external account take precedence. GUD values only fill
                     // fields the account preferences left unset.
                     m_uDP.setFieldValueIfMissing(fieldName, GUD_udp.getFieldValue(i));
                }
            }
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "<init>", 543, 0, e);
        }

        // strip the trailing ", "
        if ((null != sb) && (sb.length() > 1)) {
        	sb.setLength(sb.length() - 2);
        }

        devFilters = new DeviceFilters(m_loginName, accId, eai.getDeviceFilters());
        
        if (externToken != null) {
            // The user agent is the first ':'-separated token. For example, "UA1:abc:primesync"
            // gives "UA1", and an externToken holding only ":" leaves the user agent null.
            StringTokenizer st = new StringTokenizer(externToken, ":");
            if (st.hasMoreTokens())        
              m_userAgent = st.nextToken();
        }
        else
        {
            if (XLog.isLoggable(XLog.FINEST)) 
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "<init>", 564, 0, "No Extern Tokens, userAgent was not parsed.");
        }

        // Links this session to the CAF session with the same ID, if one exists. Many getters
        // below fall back to defaults while cafSession is null.
        cafSession = CAFSessionManager.getInstance().getSession(new CAFSessionToken(sessionId));
        if (cafSession != null)
            cafSession.setTSSSession(this);
        
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "<init>", 575, 0, 
                "Time difference= " + m_timeDifference
                + ", Device Name=" + m_deviceName
                + ", m_uDP.getDeviceRecordID=" + m_uDP.getDeviceRecordID()
                + ", User Agent=" + m_userAgent
                + (null == sb ? "" : sb.toString()));
    }

    /**
     * Creates a session from an account ID only.
     *
     * @param accountId The account ID of the session
     */
    public SessionInfo(TSSAccountID accountId) {
        // This session type has no device, preferences or CAF session. Methods that use m_uDP or
        // m_deviceId would fail on it, and a null account ID becomes account 0.
        m_sessionId = BOGUS_SESSION_ID;
        m_loginName = "BOGUS_LOGIN_NAME";
        setLastAccessTime();
        m_accountID = (accountId == null ? 0 : accountId.getValue());
        coreDB = CoreDB.getCoreDB();
        m_primeSync = false;
        m_logonTime = new TSSDate().getTime();        
        devFilters = new DeviceFilters(m_loginName, accountId, null);
    }

    protected boolean isExpired(long expirationLength) {

        // If this request holds a QLock for the account, do not consider its session expired
        if (QLockMgr.getInstance().isActive(getTargetAccount()))
            return false;
        
        // prime sync sessions use their own configured expiration length
        long actualExpirationLength = (m_primeSync ? m_primeSyncTimeout : expirationLength);
        
        // Idle time is in whole seconds, compared with an expiration length also in seconds. It
        // must strictly exceed the length, so exactly 600 s idle against 600 is not expired.
        long interval = (System.currentTimeMillis() - getLastAccessTime()) / 1000L;
        
        if (XLog.isLoggable(XLog.FINEST)) 
        		XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "isExpired", 616, 0, "interval=" + interval + ";expirationLength=" + actualExpirationLength + ";loginName=" + getLoginName());
        if (interval > actualExpirationLength) {
        	if (XLog.isLoggable(XLog.FINER)) 
        			XLog.zIMPLfiner("com.pelrara.sync.util", "SessionInfo", "isExpired", 620, 0, "Yes, session " + getSessionID() + " is expired for " + getLoginName());
        	return true;
        }
        else
        	return false;
    }
    
    protected void close() {
        // Closing is idempotent apart from the log line. The stack of the latest close call is
        // kept so sessionWasClosed reports true afterwards.
        synchronized (this) {
        	if( (m_alreadyBeenClosedStack != null) && XLog.isLoggable(XLog.FINE)){
        		XLog.zIMPLfine("com.pelrara.sync.util", "SessionInfo", "close", 636, 0, "SessionInfo.close() called multiple times "+getSessionID()+", "+getLoginName());
        	}
        	m_alreadyBeenClosedStack = new Exception( "SessionInfo.close()" );
        	
    		// Releases any queue lock held for the target account, so that isExpired no longer
    		// treats it as active.
    		QLockMgr.getInstance().purgeLock( getTargetAccount() );
    		synchronized (m_isSyncLoginLock) {
    			if (m_isSyncLogin) {
    				m_isSyncLogin	= false;
    			}
    		}
        }
    }

    
    @SuppressWarnings("deprecation")
	@Override
    protected synchronized void finalize() throws Throwable {
        // If the session was never closed, close it now.
    	if( m_alreadyBeenClosedStack == null){
    		close();
    	}
        super.finalize();
    }

    public long getTimeDifference()
    {
        return m_timeDifference;
    }

    /** Gets account whose database is used for this session */
    public final TSSAccountID getTargetAccount() {
    	// Without an explicit target the session works on its own account's database.
    	return (m_targetAccount == null ? getAccountID() : m_targetAccount);
    }
    
    /**
     * Get the core database facilities for this session.
     */
    public CoreDB getCoreDB() {
        return coreDB;
    }
    
    public DeviceType getDeviceType() {
		return m_deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		m_deviceType = deviceType;
		
        // Update our DuplicateChecker object for the device type
        myDuplicateChecker = DuplicateCheckerFactory.get().getDuplicateChecker(m_deviceType.getSpecificDeviceType());
        if (XLog.isLoggable(XLog.FINEST)) 
	        	XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "setDeviceType", 716, 0, "Using duplicate checker class " + myDuplicateChecker.getClass().getName());
	}

	/**
	 * Sets the time zone of the session. If null, the default time zone is used.
	 * 
     * @param timeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        m_timeZone = timeZone;
    }

    public Locale getLocale() {
        if (null != cafSession)
            return cafSession.getLocale();
    	return SyncLocale.getDefault();
    }

	public DeviceID getDeviceID() {
		return m_deviceId;
	}
	
	public void setDeviceID(DeviceID devId) {
		m_deviceId = devId;
	}
    
    public final String getDeviceName() {
        return m_deviceName;
    }

    public final String getOperationKey() {
        return m_operationKey;
    }

    public void addResponseListItem(DeviceRecordID deviceRecordID, String infoType, String folder, String flag){
        
        // The four response lists are index-aligned: entry i in each describes the same record.
        // Messages are aligned separately by normalizeResponseCollections.
        m_responseListIDs.add(deviceRecordID);
        m_responseListTypes.add(infoType);
        m_responseListFolders.add(folder);
        m_responseListFlags.add(flag);
    }
    
    
    public List<DeviceRecordID> getResponseListIDs(){
        return m_responseListIDs;
    }

    public List<String> getResponseListTypes() {
        return m_responseListTypes;
    }

    public List<String> getResponseListFolders() {
        return m_responseListFolders;
    }

    public List<String> getResponseListFlags() {
        return m_responseListFlags;
    }
    
    public final void clearResponseList()
    {
        // Replaces the lists rather than clearing them, so lists handed out earlier keep their old
        // contents.
        m_responseListIDs = new ArrayList<DeviceRecordID>();
        m_responseListFolders = new ArrayList<String>();
        m_responseListTypes = new ArrayList<String>();
        m_responseListFlags = new ArrayList<String>();
        m_responseListMessage = new ArrayList<String>();
    }

    public Calendar getCalendar() 
    {
        // returns a clone of the calendar
        // note that if m_timeZone is null, that the calendar will be set up using the default time zone
        if (null == m_timeZone) {
            TimeZone defaultTZ = getDefaultTimeZone();
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "getCalendar", 867, 0, "m_timeZone is null, so Calendar is using the default time zone: "+defaultTZ);
            // With no session time zone, a fresh calendar is built on each call and m_calendar is
            // not cached.
            return Calendar.getInstance(defaultTZ, getLocale());
        }
        else if (null == m_calendar || !m_timeZone.equals(m_calendar.getTimeZone())) {
            // the calendar has not been initialized, or the time zone has changed
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "getCalendar", 873, 0, "Calendar is using the non-default time zone: "+m_timeZone);
            m_calendar = Calendar.getInstance(m_timeZone, getLocale());
        }
        // Callers get a clone, so changing it never affects the cached calendar.
        return (null == m_calendar ? null : (Calendar)m_calendar.clone());
    }

    /**
	 * @param calendar
	 */
	public void setCalendar(Calendar calendar) {
		m_calendar = calendar;
	}

	public int getBufferSize() {
        return m_bufferSize;
    }

    public TSSDate getLastSyncTime() {
        return m_lastSyncTimeInGUD;
    }

    public void setSyncIsUpdate(boolean flag) {
        m_syncIsUpdate = flag;
    }

    public boolean getSyncIsUpdate() {
        return m_syncIsUpdate;
    }

    public String getSyncOrigin() {
        if (null != cafSession)
            return cafSession.getSyncOriginAction();
        return "ps";
    }

    /**
     * Indicates if this sync ensures we are up to date.
     */
    public boolean isEnsuringUpToDate() {
        return m_ensuringUpToDate;
    }
    
    /**
     * Sets the m_ensuringUpToDate flag for this sync  
     */
    public void setEnsuringUpToDate(boolean isEnsuring) {
    	m_ensuringUpToDate = isEnsuring;
    }

    public void addUnfoundRecordMapping(DeviceRecordID deviceRecordID) {
        if(deviceRecordID != null && deviceRecordID.getValue() != null)  {
            m_mappedToNonexistentRecords.add(deviceRecordID.toString());
        }
    }
    
    public List<String> getUnfoundRecordMapping() {
        return m_mappedToNonexistentRecords;
    }
    
    /** 
     * Lazily creates the transformation processor.  Not thread-safe. 
     * 
     * @return Transformation processor for this session
     */
    public TransformationProcessor getTransformationProcessor() {
        // The flag, not a null check, guards creation, so the processor is built at most once even
        // if its result were null.
        if (!gotTransformationProcessor) {
            gotTransformationProcessor = true;
            transforms = new TransformationProcessor( this );
        }
        return transforms;
    }

    /**
     * Gets the device preferences, retrieving them if not yet set.
     * @return updateDevicePreference
     */
    public UpdateDevicePreference getUpdateDevicePreference() {
    	// Repeats the GUD lookup only while preferences are unset. A failed lookup leaves them
    	// null, so the next call tries again.
    	if (m_uDP == null) {
    		m_uDP = retrieveDevicePreference();
    	}
    	return m_uDP;
    }    

    /**
     * Sets the device record ID of the device preferences from a GUD record ID.
     * 
     * @param gudID the GUD record ID
     */
    public void updateDevicePreferenceDeviceRecordIDFromGUDID(GUDRecordID gudID) {
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "updateDevicePreferenceDeviceRecordIDFromGUDID", 995, 0, 
                "m_uDP.getDeviceRecordID=" + m_uDP.getDeviceRecordID() + ", gudID=" + gudID);

        m_uDP.getActionObject().setDeviceRecordID(new DeviceRecordID(gudID.toString()));

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.util", "SessionInfo", "updateDevicePreferenceDeviceRecordIDFromGUDID", 997, 0, 
                "m_uDP.getDeviceRecordID=" + m_uDP.getDeviceRecordID());
    }

    public UpdatePreference getPreferenceForExternalAccountsOtherwiseNull() {
        return m_updatePreferenceForExternalAccount;
    }
    
    private UpdateDevicePreference retrieveDevicePreference() {
    	if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1013, 0);

    	try {

    		ServerAccessDataMgr folder_accDataMgr = new ServerAccessDataMgr();
    		folder_accDataMgr.setSession(this);
    		
    		List<ActionObject> actionObjects;
    		ActionRetrieveBackup retrieveBackup = new ActionRetrieveBackup(ActionConversion.newToOldFolder(-234), 
    		                                                               ActionConversion.newToOldType(-253));
    		CoreEngine.retrieveBackup(folder_accDataMgr, retrieveBackup, this);
        
    		actionObjects = folder_accDataMgr.getObjectHolder();
    		Assertion.isNotNull(actionObjects);
    		
    		String name = "";
    		ActionObject ao = null;
    		UpdateDevicePreference uDP = null;
    		int i = -1;
    		// look for the preference record of this device, up to the last record marker
    		do {
    			i++;
    			ao = actionObjects.get(i);
    	               
    			if (ao.getActionType() == ActionConstants.ACTION_LAST_RECORD_SENT) {
    				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1035, 0,
    			                "ACTION_LAST_RECORD_SENT will return default; looking for " + getDeviceName());
    				return UpdateDevicePreference.getDefaultUpdateDevicePreference(getDeviceName());
    			}
                  
                uDP = new UpdateDevicePreference(ao);
                // Records without !DEVNAME keep the name from the previous record, so the loop
                // keeps going unless that earlier name already matched.
                if (uDP.findFieldValue("!DEVNAME") != null) {
                    name = (uDP.findFieldValue("!DEVNAME")).toString();
                }
            } while (!name.equals(getDeviceName()));

            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1046, 0,
                    "GOT device preference for " + name + "; devRecID is " + ao.getDeviceRecordID().getValue());
            
            // Maps this device's ID to the device record ID of the matched preference record,
            // timestamped now.
            uDP.addDeviceRecordMapping(m_deviceId.toString(), ao.getDeviceRecordID().getValue(), new TSSDate());
            return uDP;
        }
        catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1053, 0, e);
            return null;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1058, 0, e);
            return null;
        } finally {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.util", "SessionInfo", "retrieveDevicePreference", 1063, 0);
        }
    }
    
    /**
     * Get a user preference 
     * @param key preference to fetch
     * @return preference value or null if there is no CAF session
     */
    public String getUserPreference(String key) {
        if (null == cafSession)
            return null;
        return cafSession.getUserPreference(key);
    }
    
    /**
     * Set a user preference 
     * @param key preference to set
     * @param value preference to set it to
     */
    public void setUserPreference(String key, Object value) {
        if (null == cafSession)
            return;
        cafSession.setUserPreference(key, value);
    }
    
    /**
     * Gets the device filter node for the given type.
     * 
     * @param type              the type to get the filter for
     * @param getAFSValue       passed on to the device filters
     * @return FilterNode
     */
    public FilterNode getFilterNode(String type, boolean getAFSValue) {
        return devFilters.getFilterNode(m_deviceId, type, getAFSValue);
    }
    
    /**
     * Returns the preference value (!sync_conflict).
     * 
     * @return this sync cycle's sync conflict preference.
     */
    public String getSyncConflictResolution() {
    	return getUpdateDevicePreference().getFieldValue("!sync_conflict");
    }
    
    public void updateDevicePreferenceFromMap(Map<String, Object> map, String device, DeviceRecordID deviceRecordID) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "updateDevicePreferenceFromMap", 1119, 0, device, m_deviceName);
        
        m_uDP =  UpdateDevicePreference.fromMap(map, device, deviceRecordID);
    }
    
    public boolean isDevicePreferenceNull() {
        return (m_uDP == null);
    }

	public long getSyncMLMaxObjSize() {
		return m_syncmlMaxObjSize;
	}

	public void setSyncMLMaxObjSize(long size) {
		m_syncmlMaxObjSize = size;
	}
	/**
     * Stores the maxobjectsize of the <SyncCap> element for an info type.
     * @param infoType
     * @param syncMaxObjSize
     */
    public void setSyncMLSyncMaxObjSize(String infoType, long syncMaxObjSize) {
       
        m_syncmlSyncMaxObjSize.put(infoType, syncMaxObjSize);
    }
	/**
	 * This method returns the value of the maxobjectsize in the <SyncCap> elements of the Devinf for an info type,
	 * or 0 if it isn't set
	 * @param infoType
	 */
	public long getSyncMLSyncMaxObjSize(String infoType) {
	    if (m_syncmlSyncMaxObjSize.containsKey(infoType)) {
	        return m_syncmlSyncMaxObjSize.get(infoType).longValue();
	    } else {
	        return 0;
	    }
	}
	
	/**
	 * Called when a DevInf is available from the client. The DevInf is parsed and stored unless one of the
	 * same kind (fresh or not) was already provided.
	 *
	 * @param raw DevInf value to parse
	 * @param fresh whether this is a fresh DevInf
	 */
	public void notifyDevInfMeta(RawValue raw, boolean fresh) {

	    // A DevInf is processed at most once per kind. The first fresh one is still processed even
	    // after a non-fresh one arrived.
	    if (raw != null && ((fresh && !freshDevInfProvided) || (!fresh && !devInfProvided))) {
	        if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "notifyDevInfMeta", 1191, 0, "DevInf is available " + raw);
	        }
	        devInfProvided = true;
	        // parseDevInf both stores and returns the map. On a parse failure the map is left
	        // empty, not null.
	        devInf = parseDevInf(raw.toString());

	        ExtRoutine.get().setDeviceInformation(getSessionID(), devInf);

	        if (fresh) {
	            freshDevInfProvided = true;

	            // Update the device description when the client sends a fresh devInf

	            // The description is "<Mod>:<FwV>:<SwV>"
	            String model = (String) devInf.get("Mod");
	            String swversion = (String) devInf.get("SwV");
	            String fwversion = (String) devInf.get("FwV");

	            // Absent fields become empty, so a DevInf with only Mod "X1" gives "X1::".
	            String description = String.format("%s:%s:%s",
	                    (model != null) ? model : "",
	                    (fwversion != null) ? fwversion : "",
	                    (swversion != null) ? swversion : "");

	            if (XLog.isLoggable(XLog.FINEST))
	                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "notifyDevInfMeta", 1211, 0, "Updating the device description to ("+description+")");

	            try {
	                UpdateSyncTimestampDescription.execute(description, getAccountIDLong(), getDeviceID().getValue());
	            } catch (PersistenceException e1) {
	                if (XLog.isLoggable(XLog.INFO))
	                    XLog.zIMPLinfo("com.pelrara.sync.util", "SessionInfo", "notifyDevInfMeta", 1218, 0, e1);
	            }

	            // For 8.0 clients, also update the device description in the Traveler database
	            if (swversion != null) {
	                // Only a SwV with exactly one '/' is examined. For example, "app/8.0.1"
	                // updates the Traveler database and "8.0.1" does not.
	                String[] clientLevel = swversion.split("/");
	                if (clientLevel.length == 2) {
	                    if (clientLevel[1].startsWith("8.0")) {
	                        UpdateTravelerDB.getInstance().updateDevDescription(getLoginName(), getDeviceName(), description);
	                    }
	                }
	            }
	        }
	    }
	}
	
    /**
     * Set the number of changes(total).
     * @param section
     * @param count
     */
	public void setNOC(String section, long count) {		
	    // Section keys are lower-cased with the English locale, so "Mail" and "MAIL" share one
	    // count whatever the default locale is.
	    final String lSection = section.toLowerCase(Locale.ENGLISH);
	    numberOfChangesMap.put(lSection, count);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "setNOC", 1247, 0, "adding total for :"+lSection+". have: "+getNOC(lSection));
    }
	
	/**
	 * Only set the NOC to a value if the previous value was 0 or unset.
	 * @param section
	 * @param count
	 */
	public void setNOCIfZero(String section, int count) {
	    final String lSection = section.toLowerCase(Locale.ENGLISH);
        // A negative count is also treated as unset and is overwritten.
        if (getNOC(lSection) <= 0) {
            numberOfChangesMap.put(lSection, (long)count);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "setNOCIfZero", 1264, 0, "adding total for :"+lSection+". have: "+getNOC(lSection));
        }
    }
		
	 /**
     * Gets the number of changes, setting it to 0 if it isn't set.
     * 
     * @param section
     * @return total number of changes
     */
	public long getNOC(String section) {
	    final String lSection = section.toLowerCase(Locale.ENGLISH);
		long newCount=0;
		Long nocLong = numberOfChangesMap.get(lSection);
		if(null == nocLong){
		    if (XLog.isLoggable(XLog.FINEST))
		        XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "getNOC", 1282, 0, lSection+": No NOC set, therefore defaulting to 0");
			// Reading a missing section stores 0 for it as a side effect.
			setNOC(lSection, 0);
		}else{
		    if (XLog.isLoggable(XLog.FINEST))
		        XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "getNOC", 1286, 0, lSection+": "+nocLong.longValue());
		    newCount = nocLong.longValue();
		}
			
		return newCount;
	}

 	 /**
 	  * Gets the sync direction preference (!sync_direction), or "Sync" if there are no device preferences.
 	  * 
 	  * @return See above.
      */
    public String getPreferedSyncDirection() {
    	return m_uDP != null ? m_uDP.getFieldValue("!sync_direction") : "Sync"; 
    }
    
    public boolean isSyncFromDeviceToServer() {
        return "SyncDeviceToServer".equals(getPreferedSyncDirection());
    }

 	 /**
 	  * Sets the sync direction preference to device to server if the direction is 2.
 	  */
    public void adjustSyncDirectionIfNeeded( int direction) {
        String prefDir = getPreferedSyncDirection();
        
        // The direction is changed only when preferences exist, since a null m_uDP gives "Sync"
        // and is not null itself. Any other direction value leaves the preference unchanged.
        if( prefDir != null && direction == 2 ) {
            m_uDP.updateFieldValue( "!sync_direction", new RawValue("SyncDeviceToServer"));
        }
    }
    
	/**
	 * Returns if this is a forced sync from the end device.
	 */
	public boolean isRefresh() {
		return isRefresh;
	}

	/**
	 * Marks this sync as a forced sync from the end device.
	 */
	public void setRefresh() {
		isRefresh = true;
	}
	
	/**
	 * Methods for User Message response functionality
	 */
	public void addUserMessage(String message){
	      if (XLog.isLoggable(XLog.FINEST))
	          XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "addUserMessage", 1349, 0, "Adding user message : " + message);
	      
	      m_responseListMessage.add(message);
    }
    
    public List<String>getResponseListMessages(){
        return m_responseListMessage;
    }
    
    /**
     * Pads m_responseListMessage with nulls up to the size of m_responseListIDs
     */
   
    public void normalizeResponseCollections(){
        // Pads the message list to the length of the ID list. For example, with 3 IDs and 1
        // message, two nulls are added; a message list that is already longer is left alone.
        int size1=m_responseListIDs.size();
        int size2=m_responseListMessage.size();
        while(size1 > size2++) m_responseListMessage.add(null);        
    }

    public final List<Long> getRejectedIDList() {
        return rejectedIDList;
    }
        
    /**
     * Associates a fatal exception with this operation (if any)
     * @param thr Exception 
     */
    public void setFatalOperation( Throwable thr ) {
    	m_Exception = thr;
    }
    
    /**
     * returns a fatal exception (if any) that has occured during this operation
     * @return
     */
    public Throwable getFatalOperation() {
    	return m_Exception;
    }
    
    /**
     * Indicates whether the sync operation has been cancelled.
     */
    public boolean getSyncCanceled() {
    	return m_syncCanceled;
    }
    
    /**
     * Sets the indicaion of whether the sync operation has been cancelled.
     */
    public void setSyncCanceled(boolean b) {
    	m_syncCanceled = b;
    }
    
    /**
     * Indicates whether the sync operation has been cancelled due to a re-queue.
     */
    public boolean getSyncCanceledForRequeue() {
    	return m_syncCanceledForRequeue;
}
    
    public void setSyncCanceledForRequeue(boolean b) {
    	m_syncCanceledForRequeue = b;
    }


    /**
     * Records the alertCode of a sync command
     * @param aKey
     * @param anAlertSync
     */
    public void addAlertedSync(String aKey, Integer anAlertSync)
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "addAlertedSync", 1457, 0, aKey, anAlertSync);
        alertedSync.put(aKey, anAlertSync);
    }

    /**
     * Returns the sync-based duplicate checker object
     * @return Sync-based dp checker
     */
    public DuplicateChecker getDuplicateChecker() {
        return myDuplicateChecker;
    }
    
	/**
	 * parse and store a DevInf for later query
	 * @param deviceInfo the raw DevInf
	 * @return DevInf
	 */
	private Map<String,Object> parseDevInf(String deviceInfo) {
		// The existing map is reused and cleared, then replaced by the parser's map on success. It
		// stays empty on failure.
		if (devInf == null) {
			devInf = new HashMap<String,Object>();
		} else {
			devInf.clear();
		}
		Document clientDevInfDoc = null;
		try {
			clientDevInfDoc = XML.decode(new StringReader(deviceInfo));
			if ( clientDevInfDoc != null ) {
				devInf = DevInfDTD.parseDevInf(clientDevInfDoc.getDocumentElement());
			}
		} catch (Exception e) {		        
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "parseDevInf", 1500, 0, "Error parsing DevInf for DCR165", e);
        }
		
		return devInf;
	}
	
	/**
	 * @return the DevInf from the client that was parsed earlier by the parseDevInf method, null if the device has sent
	 *         no DevInf
	 */
	public Map<String, Object> getDevInf() {
		return devInf;
	}
    
    /**
     * The user agent is the first ':'-separated token of the externToken.
     * 
     * @return the user agent string if it was available, null if it wasn't.
     */
    public String getUserAgent() {
        return m_userAgent;
    }    
    
    /**
     * Gets the prime sync counts
     * @param type - info type  
     * @param folder - folder, or "*" for all folders
     * @return Iterator which gets the {@link ChangeCounter} objects
     */
    public Iterator<ChangeCounter> getPrimeSyncCountsIterator(String type, String folder) {
    	// A set is used so that counters reached through several folders are returned once. An
    	// unknown type gives an empty iterator.
    	Set<ChangeCounter> ccSet = new HashSet<ChangeCounter>();
    	
    	HashMap<String, HashMap<String, ChangeCounter>> folderMap = m_primeSyncCounts.get(type);
    	if ( folderMap != null ) {
    		// Is the request for all the folders on this type?
    		if ( folder.equals("*") ) {
    			// Iterate over the whole structure for the type and create a Set with all the ChangeCounters;
    			for (Map.Entry<String, HashMap<String, ChangeCounter>> folderMapSetEntry : folderMap.entrySet()) {
    				// Looks the entry up again by key, which yields the same map as the entry's
    				// value.
    				Map<String, ChangeCounter> deviceMap = folderMap.get(folderMapSetEntry.getKey());
    				if ( deviceMap != null ) {
    					ccSet.addAll(deviceMap.values());
    				}
    			}					
    		} else {
    			// a single folder request
    			Map<String, ChangeCounter> deviceMap = folderMap.get(folder);
    			if ( deviceMap != null ) {
    				ccSet.addAll(deviceMap.values());
    			}
    		}
    	}
    	return ccSet.iterator();  	
    }
    
    
    /**
     * Creates the type, folder and device levels on demand, so the caller always gets a counter.
     * Inner maps are plain HashMaps and are not synchronized.
     */
    private ChangeCounter getChangeCounter(String deviceName, String infoType, String folder) {
        HashMap<String, HashMap<String, ChangeCounter>> folderMap = m_primeSyncCounts.get(infoType);
        if(folderMap == null){
            folderMap = new HashMap<String, HashMap<String,ChangeCounter>>();
            m_primeSyncCounts.put(infoType, folderMap);
        }
        HashMap <String, ChangeCounter> deviceMap = folderMap.get(folder); 
        if(deviceMap == null){ 
            deviceMap = new HashMap<String,ChangeCounter>();
            folderMap.put(folder, deviceMap);
        }
        
        ChangeCounter cc = deviceMap.get(deviceName);
        if(cc == null){
            cc = new ChangeCounter(deviceName,infoType,folder);
            deviceMap.put(deviceName,cc);
        }
        return cc;
    }  
    
    /**
     * @return m_primeSync is this session a prime sync session
     */
    public boolean isPrimeSync() {
        return m_primeSync;
    }

  /**
     * @param deviceName
     * @param infoType
     * @param folder
     * @param folderRoleId
     * @param count
     */
    public void incInsertCnt(String deviceName, String infoType, String folder, int folderRoleId, int count){
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "incInsertCnt", 1612, 0, 
                    "deviceName=" + deviceName,
                    "infoType=" + infoType,
                    "folder=" + folder,
                    "folderRoleId=" + folderRoleId,
                    "count=" + count);
        
        // Trash folder adds are not counted for ActiveSync devices
        if (folderRoleId == 5 &&
            "Folder".equals(infoType) &&
            devFilters != null &&
            devFilters.isActiveSyncDevice(deviceName)) {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.util", "SessionInfo", "incInsertCnt", 1627, 0,
                    "Ignoring push add for trash folder add to an ActiveSync device to avoid an Apple folder sync bug.");
            return;
        }
        
        ChangeCounter cc = getChangeCounter(deviceName,infoType,folder);
        
        // A count of exactly 1 uses the counter's increment method. Other values, including 0 and
        // negatives, are added directly.
        if(1 == count){
            cc.incInsertCnt();
        }else{
            cc.setInsertCnt(cc.getInsertCnt()+count);
        }
    }
    
    /**
     * @param deviceName
     * @param infoType
     * @param folder
     * @param folderRoleId
     * @param count
     * @param statusFlagsOnly whether only the status flags of the records changed
     */
    public void incUpdateCnt(String deviceName, String infoType, String folder, int folderRoleId, int count, boolean statusFlagsOnly) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "incUpdateCnt", 1651, 0, 
                    "deviceName=" + deviceName,
                    "infoType=" + infoType,
                    "folder=" + folder,
                    "folderRoleId=" + folderRoleId,
                    "count=" + count,
                    "statusFlagsOnly=" + statusFlagsOnly);
        
        // Updates to non-custom folders are not counted
        if ("Folder".equals(infoType)          &&
            (folderRoleId == 1      ||
             folderRoleId == 2     ||
             folderRoleId == 5      ||
             folderRoleId == 3)) {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.util", "SessionInfo", "incUpdateCnt", 1667, 0, 
                    "Ignoring push updates for non-custom folder update to avoid an Apple folder sync bug.");
            return;
        }
        
        ChangeCounter cc = getChangeCounter(deviceName,infoType,folder);
        
        // Status flag changes are recorded as a separate count
        if (statusFlagsOnly) {
            if (1 == count) {
                cc.incStatusFlagsCnt();
            } else {
                cc.setStatusFlagsCnt(cc.getStatusFlagsCnt()+count);
            }
        } else if (1 == count) {
            cc.incUpdateCnt();
        } else {
            cc.setUpdateCnt(cc.getUpdateCnt()+count);
        }
    }
    
    /**
     * @param deviceName
     * @param infoType
     * @param folder
     * @param count
     */
    public void incDeleteCnt(String deviceName, String infoType, String folder, int count){  
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "incDeleteCnt", 1705, 0, 
                "deviceName=" + deviceName,
                "infoType=" + infoType,
                "folder=" + folder,
                "count=" + count);
        ChangeCounter cc = getChangeCounter(deviceName,infoType,folder);
        if(1 == count){
            cc.incDeleteCnt();
        }else{
            cc.setDeleteCnt(cc.getDeleteCnt()+count);
        }            
    }
    
    /**
     * Records the apps to sync as the update count of the device preference counter.
     * @param deviceName
     * @param apps
     */
    public void setAppsToSync(String deviceName, int apps) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "setAppsToSync", 1727, 0, "Setting appsToSync for device: "+deviceName+", apps="+apps);
        // The number of apps is stored as the update count of a fixed Devicepreference/Preference
        // counter, replacing any earlier value.
        ChangeCounter cc = getChangeCounter(deviceName, "Devicepreference", "Preference");
        cc.setUpdateCnt(apps);
    }
	 
	/**
	 * Reduce the number of changes by one, if it is above zero.
	 * @param section
	 */
	public void reduceNOC(String section) {		
	    final String lSection = section.toLowerCase(Locale.ENGLISH);
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "reduceNOC", 1741, 0, "reducing total for :"+lSection);
		long value = getNOC(lSection);
		// Never reduces below zero; a section already at 0 stays unchanged.
		if(value > 0){
			numberOfChangesMap.put(lSection, value-1);
	  		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "reduceNOC", 1746, 0, lSection+" have :"+getNOC(lSection));
		}
    }

    /**
     * Returns the timestamp to save, tracking the soonest timestamp of this session.
     * A zero timestamp returns the soonest one.
     * @param setTimestampNow
     * @return Timestamp
     */
    public final Timestamp calculateSaveTimestamp( Timestamp setTimestampNow ){
		// A zero timestamp asks for the soonest one already recorded, so a non-zero timestamp must
		// have been saved earlier in this session.
		if(setTimestampNow.getTime() == 0){
			Assertion.isNotNull(m_soonestTimestamp);
        	return m_soonestTimestamp;
		}else if(m_soonestTimestamp == null){
			m_soonestTimestamp = setTimestampNow;
			return setTimestampNow;
		}else if(m_soonestTimestamp.after(setTimestampNow)){
			Object[] objects = new Object[5];
			objects[0] = getLoginName();
			objects[1] = m_soonestTimestamp;
			objects[2] = m_soonestTimestamp.getTime();
			objects[3] = setTimestampNow;
			objects[4] = setTimestampNow.getTime();
			String msg = MsgResource.getMessage("ESM_AUTH_024", objects );
            
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "calculateSaveTimestamp", 1776, 0, new Exception(msg));
			m_soonestTimestamp = setTimestampNow;
			return setTimestampNow;
		}else{
			// A later or equal timestamp is not saved. The soonest one is returned instead, so all
			// saves in a session share the earliest time seen.
			return m_soonestTimestamp;
		}
	}

    public long getLogonTime() {
    	return m_logonTime;
    }
    
    /**
     * @return whether close() has been called on this session
     */
    public boolean sessionWasClosed() {
    	return m_alreadyBeenClosedStack != null;
    }

    /** @return Whether this is a slow or resume sync */
    public boolean isSlowOrResumeSync() {
        return isSlowOrResumeSync;
    }

    /** Set whether this is a slow or resume sync */
    public void setSlowOrResumeSync(boolean isSlowOrResumeSync) {
        this.isSlowOrResumeSync = isSlowOrResumeSync;
    }
    
    /**
     * Determines whether or not the specified folder is the outbox folder for the
     * account of this session.
     * 
     * @param folderId
     * @return Whether the specified folder is the outbox or not
     */
    public boolean isOutboxFolder(DeviceRecordID folderId) {
        long lguid = -1;
        try {
            if (null != folderId) {
                // Any failure to read the ID as a number is treated like a missing ID, and the
                // folder is not the outbox.
                lguid = folderId.getLongValue();
            }
        } catch(Exception e) {}
        if (lguid == -1) return false;
        try {
            // The outbox LGUID is fetched once and cached. If the lookup finds nothing it stays -1
            // and is queried again on the next call.
            if (m_outboxLguid == -1) {
                SelectLGUIDFromGUID.ResultRow rr = SyncDataStore.getInstance().getLongFromGUID("OutboxUNID", getAccountIDLong(), ActionConstants.FIELD_TYPE_FOLDER_ID);
                if(null != rr) m_outboxLguid = rr.lguid;
                rr = null;
            }
            return lguid == m_outboxLguid;
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.util", "SessionInfo", "isOutboxFolder", 1859, 0, e);
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "isOutboxFolder", 1864, 0, e);
        }
        return false;
    }
	
	/**
	 * @return true if the sync time has been updated due to this session 
	 */
	public boolean syncTimeUpdated() {
		return deviceSyncTimeUpdated;
	}

	/**
	 * Sets whether this session updated the device's sync timestamp.
	 * @param updated
	 */
	public void setSyncTimeUpdated(boolean updated) {
		deviceSyncTimeUpdated = updated;
	}

    /**
     * Passes whether the device supports HTML content on to the CAF session, if any.
     * @param htmlSupported Does the device support sync of HTML formatted bodies.
     */
    public void setHtmlSupport( boolean htmlSupported ) {
        if (cafSession != null) {
            cafSession.setHtmlSupport(htmlSupported);
        }
	}

    /**
     * Passes the body type on to the CAF session, if any.
     * @param bodyType the body type
     */
    public void setHtmlBodyType( String bodyType ) {
        if (cafSession != null) {
            cafSession.setHtmlBodyType(bodyType);
        }
	}

    /**
     * Passes whether the device supports encryption on to the CAF session, if any.
     *   
     * @param encryptionSupported Flag if encryption is currently supported. 
     */
    public void setEncryptionSupport( boolean encryptionSupported ) {
        if (cafSession != null) {
            cafSession.setEncryptionSupport(encryptionSupported);
        }
    }

    /**
     * Sets the e-mail truncation limit device preference.
     * @param truncationLimit Number of characters to truncate items to.
     */
    public void setBodyTruncation( int truncationLimit ) {
		getUpdateDevicePreference().setFieldValue("!sync_SyncTruncateEMail", String.valueOf(truncationLimit));
    }
	
	/**
	 * @return protocolType the protocol type
	 */
	public ActionConstants.SyncProtocol getProtocolType() {
		return m_protocolType;
	}
	
	/**
     * Sets the protocol type as reported by the calling client.
     * 
     * @param protocol sync protocol type
     */
	public void setProtocolType(ActionConstants.SyncProtocol protocol) {
		m_protocolType = protocol;
	}

	/**
     * Gets the protocol specific version as reported by the client
     * @return protocolVersion
     */
	public String getProtocolVersion() {
		return m_protocolVersion;
	}

    /**
     * Sets the protocol version as reported by the calling client; "1.2" if null or empty.
     * 
     * @param protocolVersion protocol specific version
     */	
	public void setProtocolVersion(String protocolVersion) {
        if ((null == protocolVersion) || protocolVersion.isEmpty())
    	    m_protocolVersion = "1.2";
        else
            m_protocolVersion = protocolVersion;
	}
	
    /**
     * Applies a relative day filter for mail or calendar to the device filters and the device profile.
     * 
     * @param filterDays dayFilter value to apply
     * @param infoType info type
     */
    public void updateRelativeFilter(int filterDays, int infoType) {
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 1982, 0, filterDays, infoType);
        
        // For info types other than -26 and -3 the keys stay null and the type name stays empty.
        String infoTypeFilterKey = null;
        String infoTypeFilterEnabledKey = null;
        String infoTypeS = "";
        int adminLimit = 0;
        String adminLimitStr = null;
        if (infoType == ActionConstants.FIELD_TYPE_EMAIL_ID) {

            // only the inbox collection carries the mail filter setting
            if ("4".equals(m_ASCollectionId)) {

                infoTypeFilterKey = DevProfileConstants.EmailFilter[0];
                infoTypeFilterEnabledKey = DevProfileConstants.EnableEmailFilter[0];
                infoTypeS = "EMail";
                adminLimitStr = getDevicePreference(m_deviceName, "devPEmailFLimit");

		        // Do not allow users to exceed the admin limit
		        if (null != adminLimitStr && !adminLimitStr.isEmpty()) {
		            // A non-numeric admin limit throws NumberFormatException out of this method.
		            adminLimit = Integer.parseInt(adminLimitStr);
		        }
		        // A positive admin limit caps the days and replaces "no filter" (negative). For
		        // example, a limit of 30 turns 60 or -1 into 30. A limit of 0 or less means no
		        // cap.
		        if (adminLimit > 0 && (filterDays < 0 || filterDays > adminLimit))
		          filterDays = adminLimit;
                
            } else {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 1998, 0, "Ignoring the mail filter setting of " + filterDays + " days for collection "+m_ASCollectionId+" because Traveler will only honor the folder settings for the inbox (collection=4).");
                return;
            }
        }
        else if (infoType == ActionConstants.FIELD_TYPE_EVENT_ID) {
            
            infoTypeFilterKey = DevProfileConstants.CalFilterPrevDays[0];
            infoTypeFilterEnabledKey = DevProfileConstants.EnableCalPrevious[0];
            infoTypeS = "Event";
            adminLimitStr = getDevicePreference(m_deviceName, "devPcalPLimit");
		    // Do not allow users to exceed the admin limit
		    if(null != adminLimitStr && !adminLimitStr.isEmpty()){
		        adminLimit = Integer.parseInt(adminLimitStr);
		    }
		    if (adminLimit > 0 && (filterDays < 0 || filterDays > adminLimit)) 
		        filterDays = adminLimit;
        }
        
        // The profile is changed only when the device filters accepted the change.
        if (!devFilters.updateRelativeFilter(m_deviceName, filterDays, infoTypeS, false)) {
            return;
        }
        
        DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
        
        if (null != dbinfo) {
            Map<String, String[]> propDevice = new HashMap<String, String[]>();
            String[] entryFilterEnabled = new String[] {"0","S"};
            String[] entryFilterDays = null;
            
            // A negative day count disables the filter and writes no day value. Otherwise both the
            // enabled flag and the days are written.
            if (filterDays < 0) {
                entryFilterEnabled[0] = "0"; // Disable value of filter
                propDevice.put(infoTypeFilterEnabledKey, entryFilterEnabled);
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 2054, 0, "Disabling filter " + infoTypeFilterEnabledKey);
            } else {
                entryFilterDays = new String[] {String.valueOf(filterDays), "N"};
                entryFilterEnabled[0] = "1"; // Enable value of filter
                propDevice.put(infoTypeFilterEnabledKey, entryFilterEnabled);
                propDevice.put(infoTypeFilterKey, entryFilterDays);
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 2065, 0, "Enabling filter " + infoTypeFilterEnabledKey + " to " + filterDays + " days.");
            }

            DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbinfo);

            if (profileReq.updateFromDevice(getDeviceName(), getDeviceType(), propDevice, getProtocolType(), getLocale()) < 0) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 2071, 0, "Failed updating filter " + infoTypeFilterEnabledKey);
            }
        } else if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror("com.pelrara.sync.util", "SessionInfo", "updateRelativeFilter", 2076, 0, "Failed to lookup user " + getLoginName());
    }

    /**
     * Gets the time zone of the session, or the default time zone if none is set.
     * 
     * @return the time zone
     */
    public TimeZone getPrefTimeZone() {
        if (m_timeZone == null) {
            TimeZone defaultTZ = getDefaultTimeZone();
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.util", "SessionInfo", "getPrefTimeZone", 2088, 0, "m_timeZone is null, so returning the default time zone: "+defaultTZ);
            return defaultTZ;
        } else {
            return m_timeZone;
        }
    }
    
    /**
     * Gets the default time zone, using Configuration.NTS_TIME_ZONE_DEFAULT_SESSION_INFO if set
     * @return the default time zone
     */
    public static TimeZone getDefaultTimeZone() {
        String defaultTimeZoneStr = Configuration.NTS_TIME_ZONE_DEFAULT_SESSION_INFO.getString();
        // A configured but empty value falls back to the JVM default. An unknown ID makes
        // TimeZone.getTimeZone return GMT.
        if (null != defaultTimeZoneStr && !defaultTimeZoneStr.isEmpty()) {
            TimeZone retTZ = TimeZone.getTimeZone(defaultTimeZoneStr);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.util", "SessionInfo", "getDefaultTimeZone", 2105, 0, 
                        Configuration.NTS_TIME_ZONE_DEFAULT_SESSION_INFO.getNotesIniName()+" has been set to "+defaultTimeZoneStr+
                        ", so the default time zone is "+retTZ);
            return retTZ;
        }
        return TimeZone.getDefault();
    }

    public String getCollectionId() {
        return m_ASCollectionId;
    }
    
    public void setCollectionId(String collectionId) {
        m_ASCollectionId = collectionId;
    }

    public String getASSyncKeyResponse() {
        return m_ASSyncKeyResponse;
    }

    public void setASSyncKeyResponse(String syncKey) {
        m_ASSyncKeyResponse = syncKey;
    }

    public String getHttpLoginName() {
        return m_httpLoginName;
    }

    public void setHttpLoginName(String httpLoginName) {
        m_httpLoginName = httpLoginName;
    }

    /**
     * Returns true if the LGUID is in the cache.
     * @param next
     * @return Whether the LGUID is in the cache or not.
     */
    public boolean isCachedSyncObj(Long next) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "isCachedSyncObj", 2151, 0, next, cachedMap.size());
        // Lookups go by LGUID, the same key cachedSyncObj uses for storing.
        return cachedMap.containsKey(next);
    }
    
    /**
     * Cache the SyncObject by its LGUID.
     * @param next
     */
    public void cachedSyncObj(SyncObj next) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "cachedSyncObj", 2162, 0, next.getLGUID(), cachedMap.size());
        cachedMap.put(next.getLGUID(), next);
    }
    
    /**
     * Clear all cached SyncObjects.
     */
    public void clearCachedSyncObj() {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "SessionInfo", "clearCachedSyncObj", 2172, 0, cachedMap.size());
        cachedMap.clear();
    }
    
    /**
     * Remove a SyncObj from the cache
     * @param lguid
     */
    public void removeCachedSyncObj(long lguid) {
        cachedMap.remove(lguid);
    }
    
    /**
     * Get the cached SyncObjs
     * @return Set<SyncObj>
     */
    public Set<SyncObj> getCachedSyncObjsNewSet() {
        // Returns a copy, so callers can iterate without holding the map's lock.
        return new HashSet<SyncObj>(cachedMap.values());
    }
    
    public int numDups(String infoType) {
    	Integer i = null;
    	// dupsSeen is a plain HashMap, so every access to it goes through this lock.
    	synchronized ( dupsSeen ) {
    		i = dupsSeen.get(infoType);	
    	}
    	return i == null ? 0 : i.intValue();
    }
    
	public void incDups(String infoType) {
		synchronized ( dupsSeen ) {
			Integer i = dupsSeen.get(infoType);
			if ( i == null ) {
				dupsSeen.put(infoType,1);
			} else {
				dupsSeen.put(infoType, i.intValue() + 1);
			}
		}
	}

	/**
	 * GUD inserts are skipped for e-mail in the Outbox folder from ActiveSync devices.
	 * 
	 * @param infoType Record info type
	 * @param folder Record folder name
	 */
	public boolean shouldGudInsertBeSkipped(int infoType, String folder) {
		// Only mail (-26) in a folder named Outbox, ignoring case, on an ActiveSync device skips
		// the GUD insert.
		final boolean rv = ((m_deviceType.isActiveSyncDevice()) &&
		        "Outbox".equalsIgnoreCase(folder) &&
		        (ActionConstants.FIELD_TYPE_EMAIL_ID == infoType));
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "SessionInfo", "shouldGudInsertBeSkipped", 2249, 0, 
			        "infoType=" + infoType,
			        "folder=" + folder,
			        "rv=" + rv);
		}
		
		return rv;
	}

	/**
	 * @return whether the CAF session supports Trash sync
	 */
	public boolean supportsTrashSync() {
		// Without a CAF session, trash sync is reported as not supported.
		return cafSession != null && cafSession.supportsTrashSync();
    }

    /**
     * Gets a device preference from the CAF session, or else from the UserCacheManager
     * @param deviceId
     * @param key
     * @return the value that was looked up. It might be null.
     */
    public String getDevicePreference(String deviceId, String key) {
        // With a CAF session, its answer is returned even when it is null, and the user cache is
        // not consulted.
        if (null != cafSession)
            return cafSession.getDevicePreference(deviceId, key);
        
        // The cache is searched by login name, with the device ID as the key inside the user's
        // preferences.
        NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(m_loginName, true);
        if(prefs != null){
            Map<String, Object> devPref = prefs.getDevicePreference(deviceId);
            if(null != devPref)
                return (String)devPref.get(key);
        }
        return null;
    }
    
   /**
    * Sets a device preference in the CAF session, if any.
    * @param deviceId
    * @param key
    * @param value
    */
    public void setDevicePreference(String deviceId, String key, String value) {
        if (null != cafSession)
            cafSession.setDevicePreference(deviceId, key, value);
    }
    
    /**
     * @return the CAF session, or null if there is none
     */
    public CAFSession getCAFSession() {
        return cafSession ;
    }
    
    
}  // end class com.pelrara.sync.util.SessionInfo
