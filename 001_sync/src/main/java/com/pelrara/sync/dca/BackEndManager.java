package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.AdminReaper;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.AuthStatus;
import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MalformedURIException;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.ValidateDBInfo;
import com.pelrara.sync.caf.filters.CleanUpFolderInfoFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.monitors.AbstractBackEndManager;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.AbstractMonitorRunnable;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * Manages the Traveler back end: starting up and shutting down its components,
 * per-session sync object stores and thread bindings.
 */
public class BackEndManager
extends AbstractBackEndManager
{
    // SyncObjStore per CAF session
    private static final Map<CAFSession, SyncObjStore> syncObjStore = new Hashtable<CAFSession, SyncObjStore>() ;
    /**
     * This map goes from session id to thread-pool token. It is per instance, but the instance is
     * a singleton. It is synchronized because sessions start and end on different pool threads.
     */
    private final Map<String,String> threadBindingMap = Collections.synchronizedMap( new HashMap<String,String>() );

    // Singleton instance of BackEndManager
    private static final BackEndManager self_instance = new BackEndManager(); 

    /**
     * Gets singleton instance of BackEndManager.
     * 
     * @return  singleton instance of BackEndManager
     */
    public static BackEndManager getInstance()
    {
        return self_instance;
    }

    /**
     * get the default message template name
     * 
     * @return  the default template name for NTS
     */
    public String getDefaultTemplateName()
    {
        return Configuration.NTS_BACKENDMANAGER_DEFAULT_TEMPLATE.getString();
    }
    
    /**
     * Gets syncObjStore for particular CAFSession.
     * 
     * @param session   The CAF session to be used as key to SyncObjStore
     * 
     * @return  SyncObjStore for particular CAF session
     */
    public static SyncObjStore getSyncObjStore(CAFSession session)
    {
        return syncObjStore.get(session);
    }
    
    /**
     * Sets syncObjStore for particular CAFSession.
     * intended to augment set CAFSession used for junit.
     * 
     * @param session   The CAF session to be used as key to SyncObjStore
     */
    public static void setSyncObjStoreJUnit(CAFSession session)
    {
    	// The store is created only when none exists, so an existing store for the session is
    	// kept.
    	if (!syncObjStore.containsKey(session))
    	    syncObjStore.put(session, new SyncObjStore(session));
    }

    /**
     * Shuts down the push server, the traveler DB updater and the security record store,
     * then passes the method to the superclass.
     * 
     * @param msTimeToWait  maximum time (in milliseconds) to wait for everything to shutdown.
     */
    @Override
    public void shutdown(long msTimeToWait)
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndManager", "shutdown", 147, 0, "Wait up to " + msTimeToWait + "ms");
        }
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndManager", "shutdown", 148, 0, toString());
        }
        
        //
        // Keep track of how long we've spent in each shutdown step and make sure
        // we finish in the maximum requested time. Each step is given 1/2 the 
        // remaining time except the second one which is given 3/4 of the remaining
        // time.
        //
        
        // Holds the current system time when we started
        long timeStart = System.currentTimeMillis();         
        // Every step's budget is derived from this value, and it is recomputed in each finally
        // block from the wall clock. A step that overruns leaves less, possibly a negative amount,
        // for the later steps and for the superclass.
        long timeRemaining = msTimeToWait;                    // The amount of time remaining

        try {
            // The push server gets half of the full budget. With 10000 ms requested it is asked to
            // finish within 5000 ms. A failure here is only logged at FINEST, so the later steps
            // still run.
            PushServer.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception ex)
        {            
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "shutdown", 158, 0,
                        "Error shutting down " + PushServer.getInstance(), ex);
            }
        }
        finally {
            // Recalc the remaining time from system time
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
            	
        // Each shutdown step has its own try/catch, so an exception from one component cannot stop
        // the others or the superclass shutdown from running.
        try
        {
        	// The updater gets three quarters of what is left after the push server step, not a
        	// half, as the block comment above the timing variables says. With 10000 ms requested
        	// and a push server shutdown that takes 3000 ms, 7000 ms remain and the updater is
        	// asked to finish within 5250 ms.
        	UpdateTravelerDB.getInstance().shutdown(timeRemaining * 3 / 4);
        }
        catch (Exception ex)
        {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "shutdown", 173, 0,
                        "Error shutting down " + UpdateTravelerDB.getInstance(), ex);
            }
        }
        finally {
            // Recalc the remaining time from system time
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }

        try
        {
            // The security record store gets half of whatever remains after the first two steps.
            // If those steps used 9000 ms of a 10000 ms budget, it is asked to finish within 500
            // ms.
            SecurityRecordStore.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception ex)
        {            
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "shutdown", 186, 0,
                        "Error shutting down " + SecurityRecordStore.getInstance(), ex);
            }
        }
        finally {
            // Recalc the remaining time from system time
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }

        // Finally shutdown the backend manager so that all resources
        // are released
        super.shutdown(timeRemaining);
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndManager", "shutdown", 194, 0,
                                           "Wait up to " + msTimeToWait + "ms", 
                                           "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Start up the Back End Manager
     * 
     * <b>NTS specific:</b> This method preloads the converters and starts the security record store,
     * the push server and, outside the junit environment, the traveler DB updater and the admin reaper.
     */
    @Override
    public void startup()
    throws CAFException, ComponentNotStartedException
    {        
        // The superclass is started first, before any component this class adds.
        super.startup();

        try {
            // Preload the standard and custom converters for use in the persistence layer
            // for field conversions.

        	Dispatch.getDispatchThreadData().setDatabaseWarningLevel(20 + Configuration.NTS_THREAD_OPEN_NSF_THRESHOLD.getInt());
            
            MainTaskUtil.setInitializationStatusMessage(null, true);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 217, 0, "Preload standard converters started.");
            }
            
            // The standard and custom mapping databases share one file name and differ only in the
            // configured directory.
            ConverterRegistry.init(
                    Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "MapDir.nsf",
                    Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getString() + "/" + "MapDir.nsf",
                    "");
            boolean bLoaded = ConverterRegistry.loadConverterInfos();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 224, 0, "Preload standard converters finished.");
            }
            // A failure to load the standard converters aborts startup. The rethrow in the first
            // catch lets this exception escape, while any other exception from the converter block
            // is only logged and startup continues.
            if (false == bLoaded) {
                throw new ComponentNotStartedException("Could not load Converter Info, see previous errors"); 
            }

            if (Configuration.NTS_DEBUG_PRELOADED_CONVERTERS.getBoolean() && XLog.isLoggable(XLog.FINEST)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 233, 0, "startup: Preload standard converters completed.");
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 234, 0, "startup: These are the standard converter mappings: "
                    		+ ConverterRegistry.getString());
                }
            }
            
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 237, 0, "Preload custom converters started.");
            }
            // Custom converters are loaded after the standard ones, and their load result is not
            // checked. A failure here does not stop startup the way the standard load does.
            ConverterRegistry.loadConverterInfosCustom();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 239, 0, "Preload custom converters finished.");
            }
            
            if (Configuration.NTS_DEBUG_PRELOADED_CONVERTERS.getBoolean() && XLog.isLoggable(XLog.FINEST)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "startup", 244, 0, "startup: These are the complete converter mappings: "
                                + ConverterRegistry.getString());
                }
           }

        } catch (ComponentNotStartedException componentNotStartedEx) {
        	// This is caught separately so the generic Exception handler below does not swallow
        	// it, which would turn a fatal converter failure into a logged error.
        	throw componentNotStartedEx;
        	
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "startup", 253, 0, e);
            }
        }

        // The security record store is started even when the converter block above logged an
        // exception.
        SecurityRecordStore.getInstance().startup(false);

        // Under junit the traveler DB updater is neither initialized nor started, and the admin
        // reaper is not enabled further down. Tests therefore run without these background tasks.
        if (false == MainTaskUtil.runningJunit) {
	        UpdateTravelerDB pollDBServices = UpdateTravelerDB.getInstance();
	        // Initialize and then start the traveler DB updater
	        pollDBServices.initialize();
	        // The updater is initialized before it is started.
	        pollDBServices.startUp();
        }

        // The push server is started after the security record store, which is the reverse of the
        // shutdown order, where the push server goes first.
        PushServer.getInstance().startup();
        
        // be sure we don't have any dispatch thread data still in effect
        Dispatch.destroyDispatchThreadData();
        
        if (false == MainTaskUtil.runningJunit) {
            AdminReaper.getInstance().enable();
        }
        
        // re-create the default settings in case they've changed
        DefaultSettings.getInstance().refreshSettings();
    }
    
    /**
     * Stores the session specific name of the thread-binding token.
     * tokens are cleaned up on end session.
     * 
     * @param session
     * @param token    
     */
    private void saveThreadBinding( String session, String token )
    {
        int type = ThreadPool.getInstance().getCurrentType();
        // Bindings are recorded only for pool threads of type 0. unbindThread always releases
        // tokens with type 0 for that reason.
        if ( ThreadPool.THREAD_TYPE_DS == type )
        {
            if ( XLog.isLoggable( XLog.FINEST ) ) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "saveThreadBinding", 293, 0,
                    "saving thread binding " + session + " -> " + token);
            }
            
            // A second call for the same session overwrites the earlier token. Only the most
            // recent token is unbound when the session ends.
            threadBindingMap.put( session, token );
        }
    }
    
    /**
     * Removes the token recorded for session and, if it exists, unbinds it in the thread pool.
     * @param session identify the token to unbind
     */
    private void unbindThread( String session )
    {
        // Removing the entry before unbinding means a second endSession for the same session finds
        // nothing and does not unbind twice.
        String token = threadBindingMap.remove( session );
        if ( null != token )
        {
            if ( XLog.isLoggable( XLog.FINEST ) ) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "unbindThread", 303, 0,
                    "removed thread binding " + session + " -> " + token);
            }
            
            ThreadPool.getInstance().unbind( ThreadPool.THREAD_TYPE_DS, token );
        }
        else if ( XLog.isLoggable( XLog.FINEST ) ) {
            XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "unbindThread", 308, 0,
                "removed thread binding " + session + " -> null");
        }
    }
    
    /**
     * get previously used Thread Binding token for the given session.
     * @param session
     * @return the recorded token matching the session, or null if no such record.
     */
    public String getThreadBinding( String session )
    {
        String token = threadBindingMap.get( session );
        if ( null != token )
        {
            if ( XLog.isLoggable( XLog.FINEST ) ) {
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "getThreadBinding", 317, 0,
                    "thread binding " + session + " -> " + token);
            }
        }
        else if ( XLog.isLoggable( XLog.FINEST ) ) {
            XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "getThreadBinding", 321, 0,
                "thread binding " + session + " -> null");
        }
        
        return token;
    }
    
    /**
     *  NTS SPECIFIC IMPLEMENTATION
     *  <p>
     *  This method removes the structures that we held on to for the session
     *  
     *  @param targetDB     the URI to the target database being used for sync
     *  @param authToken    the inbound session authorize object for this connection
     *  @param session      the connection session object
     *  
     *  @return  the {@link Status} returned by the superclass
     */
    @Override
    public Status endSession(URI targetDB, AuthToken authToken, CAFSession session)
    {
        // let the standard processing happen
        Status ret = super.endSession(targetDB, authToken, session);
      
        // remove any sync store object we had held onto for this session
        syncObjStore.remove(session);
        
        // since we're not working the session, remove the thread binding.
        unbindThread( session.getSessionId() );
        
        // The superclass status is returned as is. The store and the thread binding are dropped
        // after it runs, whatever that status is.
        return ret;
    }
    
    /**
     * BackEnd specific startSession functionality.
     * @param targetDB
     * @param authToken
     * @param session
     * @return Status
     */
    @Override
    public Status startSession(URI targetDB, AuthToken authToken, CAFSession session)
    {
        // The superclass runs first and its status is returned unchanged. The local bookkeeping
        // below does not affect the result.
        Status ret = super.startSession(targetDB, authToken, session);
        
        /* Only reset change flags if device is NOT a primesync or ActiveSync */

        if (false == "primesync".equals(session.getDeviceId()) && ActionConstants.SyncProtocol.ACTIVESYNC != session.getProtocolType())
        {
            //Now that we've started to sync this target, clear the change flags
            PushServer.getInstance().clearChangeFlags(session.getUserId(), session.getDeviceId(), ((MappedURI)targetDB).getInformationType());
        }

        // The store is created only if absent, so a restarted session keeps its existing store.
        // The containsKey/put pair is not atomic as a unit, even on a Hashtable.
        if (false == syncObjStore.containsKey(session))
            syncObjStore.put(session, new SyncObjStore(session));

        return ret;
    }
    
    /**
     * Validates that a user has credential and access to a given mailbox.
     * 
     * @param targetDB          the URI to the mailbox database to be accessed
     * @param userCredential       the inbound credential belonging to the user (this may not match a valid account on the backend)
     * @param session           the session that these credentials are part of
     * 
     * @return  ValidateDBInfo object with status of the operation
     */
    @Override
    public ValidateDBInfo validateDBAccess(URI targetDB, Credential userCredential, CAFSession session)
    {
        // The session is attached to this thread's dispatch data before any database work, which
        // later calls on the same thread read.
        DispatchThreadData dtData = Dispatch.getDispatchThreadData();
        dtData.setCAFSession(session);
    
        // create reasonable defaults
        short authStatusType = 0;
        // These are the defaults that are returned if the loop exits early or an exception is
        // caught before the ACL check assigns the success values.
        short statusType = 2;        
        short errorCode = 0;
        AuthStatus status = null;        
        
        // need to build a return object to cover many different cases of locating the user
        ValidateDBInfo ret = new ValidateDBInfo();
        
        String userName = userCredential.getUsername();
    
        Map<String, Object> userPrefs = session.getUserPrefs();
        String userCN = (String) userPrefs.get("_canonicalName");        
        String dbServer = (String) userPrefs.get("_mailServer");
        String dbPath = (String) userPrefs.get("_mailPath");    
    
        try {
        	ACLMgr userAcl = null;
        	
            // do the following loop until either:   
            //    1) break out to exit with an error state
            //    2) break out after the ACL check
            //    3) loop again after switching to a server session
        	while (true) {
                // set the value in case we need to continue after a failed block
                ret.setPropertyValue(userName, userCN);
        		
                if (null == userAcl) {
                	// The ACL is taken from the user cache when possible. A cache miss leaves it
                	// null, and it is built from the opened database further down.
                	userAcl = UserCacheManager.getInstance().getDbAcl(userCN);
                }

                boolean isUserSessionAllowed = 
                    (NativeAccess.useUserSession(userCN) && (null == userAcl || false == userAcl.useServerSession()));
                
                // With a user session required but none available, the cached user entry is
                // cleared and the method exits with error code 6. Error code 6 later forces the
                // user offline.
                if (isUserSessionAllowed && null == Dispatch.getDispatchThreadData().getNotesSessionUser())
                {
                	errorCode = 6;
                	// clear the cached user so the next attempt goes to the backend again
                	UserCacheManager.getInstance().clear(userName);
                	break;
                }
                
                // The database is opened under a user or server session depending on
                // isUserSessionAllowed.
                Database database = dtData.getDatabaseWithFailover( dbServer, dbPath, false, isUserSessionAllowed );
                
                // When the open fails, the Domino status is logged in hexadecimal together with
                // its message, and the cached user is cleared so the next attempt looks it up
                // again.
                if (null == database) {
                	
                    errorCode = 23;
                    
                    // check for mail file open problem since it is being returned to the user
                    // so we can display more clarity
                    int domStatus = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
                    String domStatusMessage = Dispatch.getNativeAccess().getAPIErrorString(domStatus);
                    
                    Object[] objs = new Object[] {userName,
                        userCredential.getDevice(),
                        dbServer+"/"+dbPath,
                        Integer.toHexString( domStatus ),
                        domStatusMessage };
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 450, 0, "ESM_AUTH_007_WITH_STATUS", objs);
                    }
                    
					UserCacheManager.getInstance().clear(userName);

                	break;
                }
                
                // The replica id is cached only after the database has opened successfully.
                UserCacheManager.getInstance().setReplicaId(userName, database.getReplicaID());
    
                DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                
                if ( null != dbInfo )
                {
                    String travelerUser = dbInfo.getTravelerUser();
                
                    AbstractMonitorRunnable userMonitorRunnable = MasterMonitor.getInstance().getUserMonitorRunnable( travelerUser );
                    
                    String monitorServerName = null;
                    
                    if ( null != userMonitorRunnable )
                    {
                        monitorServerName = userMonitorRunnable.getMonitorServerName();
                        if ( null != monitorServerName )
                        {
                            monitorServerName = StringUtil.normalizeCanonicalAddress(monitorServerName).toLowerCase(Locale.ENGLISH);
                            
                            String dbServerName = database.getServer();
                            if ( null != dbServerName )
                            {
                                dbServerName = StringUtil.normalizeCanonicalAddress(dbServerName).toLowerCase(Locale.ENGLISH);
                        
                                /*
                                 * If user's mail database was opened on another server than the monitored one,
                                 * disable/enable the monitor to use the new mail server location
                                 */
                                if ( !dbServerName.equals( monitorServerName ) )
                                {
                                    if ( XLog.isLoggable( XLog.INFO ) ) {
                                        XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 489, 0,
                                            "Can't open user's database on " + userMonitorRunnable.getMonitorServerName() + " that is being used as the monitor database. "
                                            + "Database was opened on " + database.getServer() + ". Going to disable/enable monitoring to move to the new mail server");
                                    }
                                    // Disabling and then enabling the monitor makes it pick up the
                                    // server where the database actually opened.
                                    MasterMonitor.getInstance().disable( travelerUser, false, false );
                                    MasterMonitor.getInstance().enable( travelerUser );
                                }
                            }
                        }
                    }
                }
                
                String dbServer2 = Dispatch.fixServerNameToDNS(database.getServer());
                // A server name that cannot be mapped to DNS ends validation with error code 23,
                // before any URI is built.
                if (dbServer2 == null) {
                    errorCode = 23;
                    Object[] objs = new Object[] {userName,
                        userCredential.getDevice(),
                        dbServer};
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 512, 0, "ESM_AUTH_018", objs);
                    }
                    break;
                }
                
                MappedURI constructedURI = null;
                try {
                    // The path is URL-encoded as UTF-8 so that separators and spaces in it form a
                    // valid URI. If URI parsing fails, the error is only logged and a null mailbox
                    // server is set below.
                    constructedURI = new MappedURI(new URI("http://"+dbServer2 + "/" + URLEncoder.encode(dbPath, "UTF-8")));    //NON-NLS-1$
                } catch (MalformedURIException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 525, 0, e);
                    }
                }
                
                ret.setMailboxServer(constructedURI);
                ret.setUseMailboxServer(true);
                
                // create the DominoDBInfo object so that we can retrieve the canonical names
                DominoDBInfo dbInfoNames = new DominoDBInfo();
                dbInfoNames.setUser(userCN, null);

                // if we haven't set the ACL object, grab it now
                if ( null == userAcl )
                {
                    // The ACL is built for the login user's canonical name and cached, so later
                    // validations for this user skip this lookup.
                    userAcl = new ACLMgr(database, dbInfoNames.getLoginUserCN(), true);
                    // and save it now so we don't have to fetch it again
                    UserCacheManager.getInstance().setDbAcl(userCN, userAcl);
                }
                dtData.setACLMgr(database, userAcl);
                
                // with no access in a user session, recalculate the ACL and keep it if it grants more access
                if ( 0 == userAcl.getAccessLevel() && Dispatch.getDispatchThreadData().isUserSessionActive() )
                {
                    if ( XLog.isLoggable( XLog.FINEST ) ) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 556, 0, "recalculating user's ACL for NOACCESS case");
                    }
                    
                    Dispatch.getDispatchThreadData().getNotesSessionServer();
                    
                    Database dbAsServer = dtData.getDatabaseWithFailover( dbServer, dbPath, false, false );
                    
                    ACLMgr userAclAsServer = new ACLMgr(dbAsServer, dbInfoNames.getLoginUserCN(), true);
                    
                    if ( userAclAsServer.getAccessLevel() > userAcl.getAccessLevel())
                    {
                        userAcl = userAclAsServer;
                        UserCacheManager.getInstance().setDbAcl(userCN, userAcl);
                        dtData.setACLMgr(dbAsServer, userAcl);
                    }
                }
                
                // the ACL requires a server session: recycle the database and go through the loop again
                if (true == isUserSessionAllowed && userAcl.useServerSession())
                {
                	if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 573, 0,
                            "The user ACL is configured in a way that requires Traveler to use a " +
                            "server session, so switch to a server session now.");
                    }
                    // The database opened under the user session is recycled before the loop is
                    // run again under a server session.
                    dtData.recycleDatabase( database.getServer(), database.getFilePath() );
                }
                else
                {
                    // The checks go from the widest access to the narrowest, so a user with both
                    // read-write and read access is reported as read-write.
                    if (userAcl.hasReadWriteAccess())
                    {
                        statusType = 1;
                        authStatusType = 2;
                        errorCode = 1;
                    }
                    else if (userAcl.hasReadAccess())
                    {
                        statusType = 1;
                        authStatusType = 1;
                        errorCode = 1;
                    }
                    else if (userAcl.hasCalendarOnlyAccess())
                    {
                        statusType = 1;
                        authStatusType = 4;
                        errorCode = 1;
                    }
                    else
                    {
                        // With no usable access, the status type is set to 1 but the error code is
                        // 6. This forces the user offline after the loop.
                        statusType = 1;
                        authStatusType = 0;
                        errorCode = 6;
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 604, 0,
                                "The user does not have needed access rights.  " +
                                "TargetDB = " + targetDB + " userName = " + userName + " session = " +  session +
                                " UserACL(RW,Read)=(" + userAcl.hasReadWriteAccess() + 
                                "," + userAcl.hasReadAccess() + ") userCN='" + userAcl.canonicalName + "'");
                        }
                        break;
                    }
                    
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 611, 0,
                            "After ACL check: userName = " + userName + " statusType = " + statusType + 
                            " accessType = " + authStatusType + " errorCode = " + errorCode + " dbName = "+ 
                            dbPath + " server = " + dbServer + " dbServer = " + dbServer2);
                    }
                    break;
                }
                
                continue;
            }
            
        } catch (CanceledSyncException notesEx) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 619, 0, notesEx);
            }
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 623, 0, notesEx);
            }
        } catch (CAException ex) {
            statusType = ex.getCaErrorType();
            authStatusType = 0;
            errorCode = ex.getCaErrorCode();
            Object[] msgInfo = new Object[]{dbServer + "!!" + dbPath, userName, ex.toString()};
            String msg = MsgResource.getMessage("ESM_DCA_610", msgInfo);
            // Error code 37 is logged at INFO, and all other codes are logged at SEVERE.
            if (37 == errorCode) {
                // logged at info level only for this error code
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 639, 0, msg, ex);
                }
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 643, 0, msg, ex);
                }
            }

        } catch (PersistenceException ex) {
            // A persistence failure reports error code 23 and keeps the default status and access
            // types.
            errorCode = 23;
            Object[] msgInfo = new Object[]{dbServer + "!!" + dbPath, userName, ex.toString()};
            String msg = MsgResource.getMessage("ESM_DCA_610", msgInfo);
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 651, 0, msg, ex);
            }

        } catch (Exception ex) {
            Object[] msgInfo = new Object[]{dbServer + "!!" + dbPath, userName, ex.toString()};
            String msg = MsgResource.getMessage("ESM_DCA_610", msgInfo);
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndManager", "validateDBAccess", 657, 0, msg, ex);
            }
        }
        
        // Forcing the user offline happens for every path that sets error code 6, including the
        // session check and the no-access branch.
        if ( 6 == errorCode )
        {
            PushServer.getInstance().ensureUserOffline(userName);
        }
        
        // Perform the final return status check
        status = new AuthStatus(authStatusType);
        status.setType(statusType);
        status.setErrorCode(errorCode);
        ret.setStatus(status);

        // only store the thread binding for pool threads of type 0
        if ( ThreadPool.THREAD_TYPE_DS == ThreadPool.getInstance().getCurrentType() )
        {
            // A zero access type releases the current thread's binding. Any other value records
            // the token so that endSession can unbind it later.
            if ( ((AuthStatus) ret.getStatus()).getAccessType() == 0 )
                ThreadPool.getInstance().unbindCurrentThread();
            else
                saveThreadBinding( session.getSessionId(), ThreadPool.getInstance().getCurrentToken() );
        }
        
        return ret;
    }
    
    /**
     * The filters returned by the superclass are wrapped so that a hard delete also goes through
     * the folder-info cleanup filter.
     */
    @Override
    public IEnumObject getHardDeleteObjectFilters(IEnumObject guids, PutFilterInfo pfi) throws ComponentStoppedException
    {
		// wrap the filters of the superclass in a CleanUpFolderInfoFilter
    	return new CleanUpFolderInfoFilter(super.getHardDeleteObjectFilters(guids, pfi), pfi);
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sbOut = new StringBuilder(128);
    	
    	// log the status of all the SyncObjStore's
    	sbOut.append("BEMgr.SyncObjStore(").append(BackEndManager.syncObjStore.size()).append(")={"); //NON-NLS-1$//NON-NLS-2$
    	
    	// The key set comes from a Hashtable without holding its lock. Sessions that start or end
    	// during this loop can make the iteration fail.
    	Set<CAFSession> keys = BackEndManager.syncObjStore.keySet();
    	for (CAFSession cafSession : keys)
    	{
    		sbOut.append("[{UserId=").append(cafSession.getUserId()).append(", SessionId=").append(cafSession.getSessionId()); //NON-NLS-1$ //NON-NLS-2$
    		sbOut.append(", deviceId=").append(cafSession.getDeviceId()); //NON-NLS-1$
            // Append the SyncObjStore for CAFSession
            sbOut.append("}=").append(BackEndManager.syncObjStore.get(cafSession)); //NON-NLS-1$
    		sbOut.append(']');
    	}
    	
    	sbOut.append('}');
    	
    	return sbOut.toString();
    }
}
