package com.pelrara.sync.admin;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A single admin request: the request code picks the operation, and only the fields that operation
 * needs are filled in. Return values are carried back in the retVal fields.
 */
public class TravelerDBRecord 
{
    
    /**
     * The request codes are the public static final int fields. The static initializer builds
     * mapId2Name from them by reflection, so a new code needs only a new field. Code 12 is not
     * used.
     */
    public static final int ERROR                       = -1;
    public static final int STOP                        = 0;
    public static final int UPDATE_USER_STATE           = 1;
    public static final int UPDATE_USER_DBINFO          = 2;
    public static final int DELETE_USER                 = 3;
    public static final int UPDATE_SECURITY             = 4;
    public static final int ADD_USER                    = 5;
    public static final int ADD_DEVICE                  = 6;
    public static final int DELETE_DEVICE               = 7;
    public static final int UPDATE_LAST_SYNCTIME        = 8;
    public static final int UPDATE_SECURITY_POLICY              = 9;
    public static final int UPDATE_SECURITY_POLICY_COMPLIANCE   = 10;
    public static final int UPDATE_DEVICE_DESCRIPTION           = 11;
    public static final int SET_NOTIFICATION_TYPE       = 13;
    public static final int CLEAR_SECURITY              = 14;
    public static final int SET_ADMINDB_DATA            = 15;
    public static final int ADD_CLIENTVERSION           = 16;
    public static final int DELETE_CLIENTVERSION        = 17;
    public static final int UPDATE_CLIENTVERSION        = 18;
    public static final int RENAME_USER                 = 19;
    public static final int UPDATE_USER_EMAIL           = 20;
    public static final int COPY_DEVICE                 = 21;
    public static final int GET_REGISTRATION_TIME       = 22;
    public static final int GET_DEVICE_DOC_NOTEID       = 23;
    public static final int HAS_ADMIN_DATA              = 24;

    // map from record id to record name printable names.
    public static final Map<Integer, String>    mapId2Name  = new HashMap<Integer, String>();
    
    /** Request Code. 0=Disconnect(STOP) */
    public int      request         = ERROR;

    /** User ID */
    private String  userID          = "";
    
    /** User Email */
    private String  userEmail       = ""; 
    
    /** The old user ID */
    private String  oldUserID       = ""; 
    /** User state */
    private byte    userState        = 0;
    
    /** last sync time */
    private long    lastSyncTime     = 0L;
    
    /** user server */
    private String  userServer  = "";
    
    /** user database */
    private String  userDatabase  = "";
    
    /** account ID */
    private String   accountID       = Long.toString(0);
    
    /** Security record */
    private SecurityRecord   securityRecord   = null;
    
    /** Device ID of the current device */
    private String   deviceID         = "";
    
    /** Device ID of the destination device */
    private String   destDeviceID     = "";

    /** New description for the device */
    private String   deviceDescription= "";
    
    /** A map of <PolicyOID, array of String containing compliance string */
    private Map<String, String[]> secPolicyStatus = null;
    
    // the platform specific policy values that are apply to this user
    private Properties policySettings = null;
    
    /** Device connect state */
    private String   devConnectState = "0";
    
    /** Device connect state time */
    private long     devConnectStateTime = 0L;
    
    /** Notification type */
    private byte    notificationType = 0;
    
    /** Indicator that the device supports wipe of data */
    private String  wipeSupport = "0";

    /** Indicator that the device supports extended email of data */
    private String  extEmailSupport = "0";
    
    /** Indicator that the device supports application level password */
    private String  applPwSupport = "0";
    
    /**
     * Unlike the other String fields, this has no null guard in its setter.
     */
    private String valuePairs = "";
    
    /** device client type */
    
    private int clientType = 0;

    /** device client version string */
    private String  clientVersion = "";
    
    
    /** list context is dependent on request code */
    private String  assignmentList = "";
    
    /** Default state of new device */
    private int     defaultState    = 0;
    
    /** Force Delete */
    private boolean forceDelete = false;
    
    /** the flag indicates whether the return value in the record */
    private boolean isRetValSet = false;

   // static initializer -- each valid record ID is noted in the Map
    static  {
        // This block must stay below the declaration of mapId2Name. Static initializers run in
        // text order, so placed earlier it would find the map still null.
        Class<?> cclass = TravelerDBRecord.class;
        int mods;
        
	    // get all the fields defined for the request class
	    Field[] fields = cclass.getDeclaredFields();
	    
	    for(Field element : fields) {

	    	// we are only interested in public static final int fields
		    mods = element.getModifiers();
		    
		    // This test selects fields by modifiers and type only, so any other public static
		    // final int added to this class would also become a request name. Two fields with the
		    // same value would leave only the name reflected last.
		    if((mods & Modifier.STATIC) == 0 || (mods & Modifier.PUBLIC) == 0 
		    		|| (mods & Modifier.FINAL) == 0
		    		|| element.getType() != Integer.TYPE) continue;  
		    
		    try  {
		        // Static fields take a null instance argument.
		        mapId2Name.put(Integer.valueOf(element.getInt(null)), element.getName());
		    }
		    catch(Exception e)  {
		        if ( XLog.isLoggable( XLog.SEVERE ) ) {
	                XLog.zIMPLerror( "com.pelrara.sync.admin", "TravelerDBRecord", "<init>", 104, 0, "Exception building the record ID to Name map", e );
	            }	         
		    }
		    
	    }
    }
    
    /** the return value in boolean for a request want to respond */
    private boolean retVal_boolean = false;
    
    /** the return value in long for a request want to respond */
    private long retVal_long = 0;

    /** the return value in String for a request want to respond */
    private String retVal_String = null;

    
    public TravelerDBRecord() {}
    
    public void setUserID(String user)
    {
        userID = user;
    }
    public String getUserID()
    {
        return userID;
    }
    public void setOldUserID(String oldUser)
    {
        oldUserID = oldUser;
    }
    public String getOldUserID()
    {
        return oldUserID;
    }
    public void setUserState(byte    state)
    {
        userState = state;
    }
    public byte getUserState()
    {
        return userState;
    }
    public void setLastSyncTime(long    syncTime)
    {
        lastSyncTime = syncTime;
    }
    public long getLastSyncTime()
    {
        return lastSyncTime;
    }
    public void setUserServer(String    server)
    {
        userServer = server;
    }
    public String getUserServer()
    {
        return userServer;
    }
    public void setUserDatabase(String    database)
    {
        userDatabase = database;
    }
    public String getUserDatabase()
    {
        return userDatabase;
    }
    /**
     * The account is kept as its decimal string, e.g. 42 becomes "42"; the default is "0".
     */
    public void setAccountID(long    account)
    {
        accountID = Long.toString(account);
    }
    public String getAccountID()
    {
        return accountID;
    }
    
    public void setSecurityRecord(SecurityRecord    secRecord)
    {
        securityRecord = secRecord;
    }
    public SecurityRecord getSecurityRecord()
    {
        return securityRecord;
    }
    
    public void setDeviceID(String   device_id )
    {
        deviceID = device_id;
    }
    public String getDeviceID()
    {
        return deviceID;
    }
    public void setDestinationDeviceID(String   device_id)
    {
        destDeviceID = device_id;
    }
    public String getDestinationDeviceID()
    {
        return destDeviceID;
    }
    public void setDevDescription(String   devDescription )
    {
        deviceDescription = devDescription;
    }
    public String getDevDescription()
    {
        return deviceDescription;
    }
    
    public void setDevWipeSupport(String   devWipeSupport)
    {
        // A null argument leaves the previous value, which defaults to "0", so the getter never
        // returns null.
        if ( null != devWipeSupport ) {
            wipeSupport = devWipeSupport;
        }
    }
    
    public String getDevWipeSupport()
    {
        return wipeSupport;
    }
    
    public void setDevExtEmailSupport(String   devExtEmailSupport)
    {
        // A null argument leaves the previous value, which defaults to "0".
        if ( null != devExtEmailSupport ) {
            extEmailSupport = devExtEmailSupport;
        }
    }
    
    public String getDevExtEmailSupport()
    {
        return extEmailSupport;
    }
    
    public void setDevApplLevelPwSupport(String   devApplPwSupport)
    {
        // A null argument leaves the previous value, which defaults to "0".
        if ( null != devApplPwSupport ) {
            applPwSupport = devApplPwSupport;
        }
    }
    
    public String getDevApplLevelPwSupport()
    {
        return applPwSupport;
    }
    
    public void setSecurityCompliance(Map<String, String[]>   policyStatus )
    {
    	secPolicyStatus = policyStatus;
    }
    public Map<String, String[]> getSecurityCompliance()
    {
    	return secPolicyStatus;
    }
    
    /**
     * Sets the security policy settings 
     * 
     * @param settings security policy settings
     */
    public void setSecPolicySettings(Properties settings )
    {
        policySettings = settings;
    }
    
    /**
     * Gets the platform specific settings that apply to this user
     * 
     * @return platform specific settings that apply to this user
     */
    public Properties getSecPolicySettings( )
    {
        return policySettings;
    }

    public void setDevConnState(String    state)
    {
        devConnectState = state;
    }
    public String getDevConnState()
    {
        return devConnectState;
    }
    public void setDevConnStateTime(long    time)
    {
        devConnectStateTime = time;
    }
    public long getDevConnStateTime()
    {
        return devConnectStateTime;
    }
    public void setNotificationType(byte    type)
    {
        notificationType = type;
    }
    public byte getNotificationType()
    {
        return notificationType;
    }
    public void setValuePairs(String _valuePairs)
    {
        valuePairs = _valuePairs;
    }
    public String getValuePairs()
    {
        return valuePairs;
    }
    
    public void setClientType(int clientType) {
    	this.clientType = clientType;
    }
    
    public int getClientType() {
    	return this.clientType;
    }
    
    public void setClientVersion(String clientVersion) {
    	this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
    	return this.clientVersion;
    }
    
    /** 
     * Sets the assignment list; its content depends on the request code
     * that is set for this request.
     * 
     * @param _assignmentList
     */
    public void setAssignmentList(String _assignmentList)
    {
        assignmentList = _assignmentList;
    }
    public String getAssignmentList()
    {
        return assignmentList;
    }
    
    /** 
     * Sets the default state of the new device.
     * 
     * @param _defaultState
     */
    public void setDefaultState(int _defaultState)
    {
    	defaultState = _defaultState;
    }
    
    /**
     * get defaultState value for this new device.
     * 
     * @return integer value of the default state.
     */
    public int getDefaultState()
    {
    	return defaultState;
    }
    
    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
    
    public boolean isForceDelete() {
        return forceDelete;
    }
    
    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }
    
    /**
     * get the return value in boolean for a request
     * @return the return value in boolean for a request
     */
    public boolean getRetVal_boolean()
    {
        return this.retVal_boolean;
    }
    
    /**
     * Set the return value in boolean for a request
     * @param retVal_boolean the return value in boolean for a request
     */
    public void setRetVal_boolean(boolean retVal_boolean)
    {
        // Any of the three retVal setters marks the record as carrying a result. The flag is never
        // cleared, and it does not say which type was set.
        this.isRetValSet = true;
        this.retVal_boolean = retVal_boolean;
    }
    
    /**
     * get the return value in long for a request
     * @return the return value in long for a request
     */
    public long getRetVal_long()
    {
        return this.retVal_long;
    }
    
    /**
     * Set the return value in long for a request
     * @param retVal_long the return value in long for a request
     */
    public void setRetVal_long(long retVal_long)
    {
        this.isRetValSet = true;
        this.retVal_long = retVal_long;
    }
    
    /**
     * get the return value in String for a request
     * @return the  return value in String for a request
     */
    public String getRetVal_String()
    {
        return this.retVal_String;
    }
    
    /**
     * Set the return value in String for a request
     * @param retVal_String the return value in String for a request
     */
    public void setRetVal_String(String retVal_String)
    {
        this.isRetValSet = true;
        this.retVal_String = retVal_String;
    }
    
    /**
     * get the flag indicates whether the return value in the record 
     * @return the flag indicates whether the return value in the record 
     */
    public boolean isRetValSet()
    {
        return this.isRetValSet;
    }
    
    @Override
    public String toString() 
    {
        // An unmapped code, including the default ERROR of -1 (which maps to "ERROR"), prints its
        // name; a code with no field prints "null".
        return "REQ=" + request + " (" + mapId2Name.get(Integer.valueOf(request)) + "), User=" + userID;
    }
    
}
