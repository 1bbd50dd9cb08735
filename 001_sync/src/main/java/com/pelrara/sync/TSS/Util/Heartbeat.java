/*
 * Keeps this server's row in a shared server table current and watches the other servers' rows so
 * that it can take over the users of servers that stopped beating. startup resets all state and
 * finds or inserts this server's row with calculateLID. When HADRUtil.isHADR() is on, it also
 * loads every server into the TravelerServerInfo cache. It then starts a delay-queue thread that
 * does the periodic row updates, and it can arm a WallClock alarm. Each alarmCallback runs
 * process(true), which enqueues one update event and then starts at most one
 * AdjustClockAndCheckOtherServersRunnable at a time. That runnable re-reads the database clock,
 * adjusts clockOffset, refreshes the cache, handles and reaps dead servers, and pings the others.
 * s_dbFailureCount is shared by all these paths, and so are clockOffset and maxTime, which back
 * the database-time methods. The check-in-progress fields are guarded by
 * LOCK_CHECKING_OTHER_SERVERS.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.provider.HADRStatus;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteBindingsForServer;
import com.pelrara.sync.db.queries.DeleteListeners;
import com.pelrara.sync.db.queries.DeleteTsGlobalByName;
import com.pelrara.sync.db.queries.InsertTsGlobal;
import com.pelrara.sync.db.queries.PushDeleteUserSql;
import com.pelrara.sync.db.queries.SelectAccountById;
import com.pelrara.sync.db.queries.SelectAccountIDsFromPushOnServer;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectHeartbeats;
import com.pelrara.sync.db.queries.SelectMasterBindingForUser;
import com.pelrara.sync.db.queries.SelectTsGlobalByIP;
import com.pelrara.sync.db.queries.SelectTsGlobalByName;
import com.pelrara.sync.db.queries.TravelerReplicasDeleteByServerId;
import com.pelrara.sync.db.queries.UpdateTsGlobal;
import com.pelrara.sync.db.queries.UpdateTsGlobalHeartbeat;
import com.pelrara.sync.db.queries.UpdateTsGlobalSetShutdown;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerConstants;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.NTSServerPing;
import com.pelrara.sync.servlet.NTSServletPing;
import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.AvailabilityIndexObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single eager instance in m_instance serves the whole process, and the WallClock reaches it
 * through the Alarmable callbacks alarmCallback and alarmShutdown.
 */
public final class Heartbeat implements WallClock.Alarmable {
    /**
     * m_instance is created when the class loads, so this never returns null, and every caller
     * shares the same state.
     */
    public static Heartbeat getInstance() {
        return m_instance;
    }

    // Do Not Call - use getInstance() instead
    private Heartbeat() {
    }

    /**
     * The order of steps matters here. The LID must be known before loadTravelerServerInfo, which
     * compares each row's lid with getServerLid to force the local server alive. The delay queue
     * must exist before the first process call tries to enqueue on it. The alarm comes last
     * because its first callback is scheduled with no delay. All fields are reset first so that
     * calling startup again after shutdown does not carry over counts, offsets or a stale LID.
     */
    public void startup( final boolean isStartAlarm) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "Heartbeat", "startup", 119, (byte)0, "isStartAlarm=" + isStartAlarm); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Keep track of how long it takes.
        final long timeStart = System.currentTimeMillis();
        
        // Update the status message for HADR
        if ( false == isRunning ) {
            // The status message is set only when startup finds the heartbeat not already running,
            // for example on the first start or after shutdown.
            MainTaskUtil.setInitializationStatusMessage(null,true);
        }
        
        //
        // Initialize our values.
        //
        s_serverLid = null;
        // Starting at zero makes isDatabaseActive true until three failures are counted without a
        // success in between.
        s_dbFailureCount = 0;
        // A zero offset also makes the first run of the check runnable adjust the clock even if
        // its database select was slow.
        clockOffset = 0L;
        // With maxTime at zero, the first toDatabaseTime call returns its computed time unchanged
        // and becomes the new floor.
        maxTime = 0L;
        // The count goes up once for each dequeued update, and the check runnable reads it to thin
        // its logging and to hold off takeovers while it is exactly 1.
        s_heartbeatCount = 0;
        // calculateLID may set this to true, so it is cleared before that call.
        m_crashedPrevious = false;
        isRunning = true;
        // These two fields are cleared under the lock because process and the runnable read and
        // write them only while holding it.
        synchronized ( LOCK_CHECKING_OTHER_SERVERS ) {
            isCheckingOtherServers = false;
            threadCheckingOtherServers = null;
        }    
        // It stays false until startupAlarm, so a shutdown before the alarm starts writes no
        // shutdown marker to the row.
        isAlarmRunning = false;
        
        //
        // Calculate the LID for this server, i.e. run the 1st HB.
        //
        calculateLID();
        
        //
        // 1st time, so load info for all of the current travelers servers
        //
        if( HADRUtil.isHADR() ){
            // s_serverLid is already set by calculateLID at this point, so the local server's own
            // row is always marked alive in the cache.
            loadTravelerServerInfo();
        }

        //
        // Initialize HBDQ and run it
        //
        if(null!=heartbeatDelayQueueRunnable) {
            // A runnable left over from an earlier run is given up to 10000 ms to stop before it
            // is replaced, so two queue threads never update the row at once.
            heartbeatDelayQueueRunnable.shutdown(10000);  // Just in case it wasn't cleaned up previously...
        }
        // The new runnable is started and then handed to a THREAD_TYPE_DELQ pool thread, whose run
        // adds "[HB]" to the thread name.
        heartbeatDelayQueueRunnable = new HeartbeatDelayQueueRunnable();
        heartbeatDelayQueueRunnable.startup();
        ThreadPool.getInstance().run( ThreadPool.THREAD_TYPE_DELQ,
	                                      null,
	                                      null,
	                                      "Heartbeat",
	                                      null,
	                                      false,
	                                      heartbeatDelayQueueRunnable,
	                                      null,
	                                      null );
        
        //
        // Startup alarm if that passed in that it should be started
        //
        if (isStartAlarm) {
            // Callers that pass false drive heartbeats themselves through process, or arm the
            // alarm later with startupAlarm.
            startupAlarm();
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                "com.pelrara.sync.TSS.Util", "Heartbeat", "startup",
                171, (byte)0,
                "isStartAlarm=" + isStartAlarm,
                "s_serverLid=" + s_serverLid,
                "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }
    
    /**
     * The order matters here. alarmShutdown still sees isRunning true and a known LID, so it can
     * mark the row as shut down. Clearing isRunning then makes the isServer* queries return false
     * and makes process return early. The delay queue stops last, waiting up to msTimeToWait, and
     * its reference is set to null so that process no longer enqueues updates.
     */
    public void shutdown( final long msTimeToWait ) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "Heartbeat", "shutdown", 177, (byte)0, "Wait up to "+msTimeToWait+"ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final long timeStart = System.currentTimeMillis();

        //
        // Shutdown the alarm if it was running
        //
        if(isRunning) {            
            // This runs only for a running heartbeat, so a second shutdown call does not write the
            // shutdown marker again.
            alarmShutdown();
            isRunning = false;
        }
        
        //
        // Shutdown the HBDQ
        //
        if(null!=heartbeatDelayQueueRunnable) {
            // The wait is bounded by the caller's msTimeToWait, and the field is set to null even
            // if the thread has not finished by then.
            heartbeatDelayQueueRunnable.shutdown(msTimeToWait);
            heartbeatDelayQueueRunnable = null;
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                "com.pelrara.sync.TSS.Util", "Heartbeat", "shutdown",
                192, (byte)0,
                "Wait up to "+msTimeToWait+"ms",
                "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    
    /**
     * isAlarmRunning is set before the alarm is added, so that alarmShutdown knows to write the
     * shutdown marker. A time of 0 asks for the first callback right away, while alarmCallback
     * later passes the number of seconds until the next run.
     */
    public void startupAlarm() {
        //
        // Start the alarm to run the service thread.
        //
        isAlarmRunning = true;
        WallClock.getInstance().addAlarm( Heartbeat.ALARM_NAME, 0, this );
    }


    /**
     * 0 is returned both before any LID is known and in the non-HADR case, where the LID really is
     * 0, so use isServerLidNull to tell these apart.
     */
    public long getServerLid() {
        return (null == s_serverLid) ? 0L : s_serverLid.longValue();
    }
    
    /**
     * The value is true only while calculateLID has not yet produced a LID, for example after a
     * database failure at startup. The delay-queue thread keeps retrying until it succeeds.
     */
    public boolean isServerLidNull() {
        return (null == s_serverLid);
    }
    
    
    /**
     * calculateLID sets the name, so it is null before the first startup. It is the configured
     * server name, or the full hostname when that name is empty.
     */
    public String getServerName() {
        return s_serverName;
    }


    /**
     * The answer comes only from the cached TravelerServerInfo alive flag. That flag was last set
     * by loadTravelerServerInfo or by the check runnable, using the heartbeat timeout measured
     * against database time. A LID missing from the cache, or a stopped heartbeat, gives false.
     */
    public boolean isServerAlive( final long serverLid ) {
        if ( false == isRunning ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "Heartbeat", "isServerAlive", 248, (byte)0, serverLid, false, "Heartbeat is not running"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
            }
            return false;
        }
        final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid( serverLid );
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting( "com.pelrara.sync.TSS.Util", "Heartbeat", "isServerAlive", 253, (byte)0, serverLid, (null!=tsi && tsi.isAlive())); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        return null!=tsi && tsi.isAlive();
    }

    
    /**
     * The answer reads the server-reachable flag on the cached entry. It is false when the
     * heartbeat is stopped or when the LID is not in the cache.
     */
    public boolean isServerReachable( final long serverLid ) {
        if ( false == isRunning ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "Heartbeat", "isServerReachable", 267, (byte)0, serverLid, false, "Heartbeat is not running"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
            }
            return false;
        }
        final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid( serverLid );
        final boolean rc = (null!=tsi && tsi.isServerReachable());
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting( "com.pelrara.sync.TSS.Util", "Heartbeat", "isServerReachable", 273, (byte)0, serverLid, rc ); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        return rc;
    }

    
    /**
     * The answer reads the servlet-reachable flag on the cached entry, with the same false result
     * for a stopped heartbeat or a LID missing from the cache.
     */
    public boolean isServletReachable( final long serverLid ) {
        if ( false == isRunning ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "Heartbeat", "isServletReachable", 281, (byte)0, serverLid, false, "Heartbeat is not running"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
            }
            return false;
        }
        final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid( serverLid );
        final boolean rc = (null!=tsi && tsi.isServletReachable());
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting( "com.pelrara.sync.TSS.Util", "Heartbeat", "isServletReachable", 287, (byte)0, serverLid, rc ); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        return rc;
    }

    
    /**
     * calculateLID sets the value. It is always true without HADR. With HADR it is true only when
     * an existing row's stored heartbeat is later than a fixed instant, and it is false for a
     * newly inserted row.
     */
    public boolean crashedPreviousTime() {
        return m_crashedPrevious;
    }
    
    
    /**
     * shutdown clears the flag, and process, the runnable and the isServer* queries all check it
     * before doing work.
     */
    public boolean isRunning() {
        return isRunning;
    }
    
    
    /**
     * Every path that touches the database adds one on a failure and resets to 0 on a success.
     * Counts of 0, 1 or 2 give true, and 3 or more give false until the next success.
     */
    public boolean isDatabaseActive() {
        return s_dbFailureCount < 3;
    }

    
    //--------------------------------------------------------------------------
    // Internal Implementation
    //--------------------------------------------------------------------------
    private void calculateLID() {
        //
        // Calculate this server's name and IP address
        //
        String serverHostname = DominoConfig.getFullHostname();
        // This name is the lookup key for the server row, so renaming the server makes the name
        // lookup miss and falls back to the IP lookup.
        s_serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
        // The IP comes from configuration. When that is empty, the local host address is used
        // instead.
        String serverIp = Configuration.NTS_HOST_IP_ADDR.getString();
        try {
            if ( serverIp.isEmpty() ) {
                serverIp = InetAddress.getLocalHost().getHostAddress();
            }
        } catch ( final UnknownHostException e ) {
            // If Assertion.except returns, serverIp stays empty, and the IP lookup below is then
            // skipped.
            Assertion.except( e );
        }

        
        //
        // CHECK FOR HADR DISABLED CASE - set lid to 0
        //
        if ( false == HADRUtil.isHADR() ) {
            // Without HADR the database is never touched: the LID is 0 and m_crashedPrevious is
            // true.
            s_serverLid = 0L;
            m_crashedPrevious = true;
            return;
        }
        

        //
        // HADR = CALCULATE LID
        //
        synchronized(Heartbeat.class) {

            //
            // Handle the database access in a try/finally/commit block
            //
            try {
                
                // The class lock makes LID calculation run one at a time, whether it comes from
                // startup or from the delay-queue thread retrying with a null LID. The check
                // runnable's clockOffset update takes the same lock.
                final int site = DominoConfig.getSaaSSiteLocationId();
                // All reads and writes below run in one transaction, committed at the end. A
                // PersistenceException is logged, and the method then returns normally through the
                // finally rollback. s_serverLid keeps whatever value was assigned before the
                // failure.
                TransactionManager.startTransaction();
    
                // 1.  See if the name already exists            
                SelectTsGlobalByName.ResultRow rrName = SelectTsGlobalByName.getOneRow( s_serverName ); 
                // 2. If server name not found, see if the IP already exists.
                SelectTsGlobalByIP.ResultRow rrIP = null;
                // A row found by name always wins. The IP lookup runs only when the name misses
                // and an IP is known.
                if ( null == rrName ) {
                    if ( false == serverIp.isEmpty() ) {
                        rrIP = SelectTsGlobalByIP.getOneRow( serverIp );
                    }
                }
                
                // The version string is cut to at most 50 characters before it is written. For
                // example, a 63-character version keeps its first 50.
                String strVersion = Version.getVersionWithBuild();
                if ( 50 < strVersion.length() ) {
                    strVersion = strVersion.substring( 0, 50 );
                }
                
                AvailabilityIndexObject ao;       
                // With no match by name or IP, ServerUIDManager gives a new LID for the server
                // name. The new row is inserted with a status of 0 and the current availability
                // figures, and m_crashedPrevious stays false.
                if ( (null == rrName) && (null == rrIP) ) { 
                    // a. Server not found, so add a new one
                    s_serverLid = ServerUIDManager.getServerUid( s_serverName );
                    ao = AvailabilityIndex.getInstance().getAvailabilityIndex();
                    InsertTsGlobal.execute( s_serverName,
                                            serverHostname,
                                            serverIp,
                                            Configuration.NTS_PORT_TRAVELER.getInt(),
                                            Configuration.NTS_PORT_SERVLET.getInt(),
                                            s_serverLid.longValue(),
                                            DBSchemaConstants.CURRENTVERSION.getLongVersion(),
                                            ao.getAvailabilityIndex(),
                                            ao.getNumberOfUsers(),
                                            ao.getNumberOfDevices(),
                                            0L,
                                            strVersion,
                                            site );
                    if ( XLog.isLoggable(XLog.FINE) ) {
                        XLog.zIMPLfine( "com.pelrara.sync.TSS.Util", "Heartbeat", "calculateLID", 376, (byte)0, "New LID:" + s_serverLid+", ServerName:"+s_serverName+", ServerSite:"+site ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    // b.  Server found, so try to get their ID
                    if ( null != rrName) {
                        // The name match is checked first. m_crashedPrevious compares the row's
                        // stored heartbeat against a fixed instant given in epoch milliseconds.
                        s_serverLid = rrName.lid;
                        m_crashedPrevious = rrName.heartBeat.after( new Date(633905167000L) );
                    } else if ( null != rrIP ) {
                        // The IP match is used only when the name lookup failed, and it reuses
                        // that row's LID under the new name.
                        s_serverLid = rrIP.lid;
                        m_crashedPrevious = rrIP.heartBeat.after( new Date(633905167000L) );
                    }        
                    ao = AvailabilityIndex.getInstance().getAvailabilityIndex();
                    // The existing row is rewritten with this server's current name, address,
                    // ports, version and availability. The LID is passed last as the key.
                    UpdateTsGlobal.execute( s_serverName,
                                            serverHostname,
                                            serverIp,
                                            Configuration.NTS_PORT_TRAVELER.getInt(),
                                            Configuration.NTS_PORT_SERVLET.getInt(),
                                            DBSchemaConstants.CURRENTVERSION.getLongVersion(),
                                            ao.getAvailabilityIndex(),
                                            ao.getNumberOfUsers(),
                                            ao.getNumberOfDevices(),
                                            0L,
                                            strVersion,
                                            site,
                                            s_serverLid.longValue() );
                    if ( XLog.isLoggable(XLog.FINE) ) {
                        XLog.zIMPLfine( "com.pelrara.sync.TSS.Util", "Heartbeat", "calculateLID", 402, (byte)0, "Existing LID:" + s_serverLid+", ServerName:"+s_serverName+", ServerSite:"+site + ", crashed previous:"+m_crashedPrevious); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                // Get the current database time
                Timestamp currentDbTimeStamp = new Timestamp( System.currentTimeMillis() );
                // SelectCheckPrimary supplies the database clock. If it returns no row, the local
                // clock is used instead. The same timestamp becomes both the heartbeat and the
                // startup time in the cache, so the local server looks freshly started.
                SelectCheckPrimary.ResultRow rrTime = SelectCheckPrimary.getOneRow();
                if ( null != rrTime ) {
                    currentDbTimeStamp = rrTime.date;
                }

                // Update The TravelerServerInfo
                TravelerServerInfo.updateServer( s_serverName,
                                                 serverHostname,
                                                 serverIp,
                                                 Configuration.NTS_PORT_TRAVELER.getInt(),
                                                 Configuration.NTS_PORT_SERVLET.getInt(),
                                                 s_serverLid,
                                                 currentDbTimeStamp, // Heartbeat
                                                 currentDbTimeStamp, // Startup-timestamp
                                                 DBSchemaConstants.CURRENTVERSION.getLongVersion(),
                                                 ao.getAvailabilityIndex(), 
                                                 true, //alive
                                                 ao.getNumberOfUsers(),
                                                 ao.getNumberOfDevices(),
                                                 0L,  // status
                                                 strVersion,
                                                 site 
                                                 );
    
                // Commit the changes to the db
                TransactionManager.commitTransaction();
            } catch (PersistenceException e) {
                // The exception is not rethrown. Callers find a failed first calculation through
                // isServerLidNull, and the delay queue retries it.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Heartbeat", "calculateLID", 436, (byte)0, e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } finally {
                // This finally runs on every path, including after a successful commit.
                TransactionManager.rollbackTransaction();
            }
        }  // Synch(Heartbeat.class) 
    }
    
    
    /**
     * The database time is read first, and then every heartbeat row is written into the
     * TravelerServerInfo cache. A row counts as alive when it is the local server or when its
     * heartbeat is later than deathTime, which is the database time minus the heartbeat timeout in
     * seconds. For example, with a database time of 10:00:00 and a timeout of 300, deathTime is
     * 09:55:00. A row with heartbeat 09:56:00 is then alive, and one with 09:54:00 is dead.
     */
    private void loadTravelerServerInfo() {
        try {
            // Get the current database time
            Timestamp databaseTime = null;
            try {
                SelectCheckPrimary.ResultRow rr = SelectCheckPrimary.getOneRow();
                if ( null != rr ) {
                    databaseTime = rr.date;
                    // Any successful read of the database time clears the failure streak.
                    s_dbFailureCount = 0;
                }
            } catch (PersistenceException e) {
                // A failed time read is counted, and the method still goes on to load the rows.
                s_dbFailureCount++;
            } 
            // Without a database time, deathTime is set close to Long.MAX_VALUE, so no remote
            // heartbeat can be later than it. Only the local server is then marked alive.
            Timestamp deathTime = new Timestamp( ((null==databaseTime)?Long.MAX_VALUE:databaseTime.getTime())
                                                 - (Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt()*1000L) );
            // Load this server too...
            List<SelectHeartbeats.ResultRow> rrs = SelectHeartbeats.getArrayList();
            for ( SelectHeartbeats.ResultRow rr : rrs ) {
                //If the hostname is null, then this server is not finished starting up, so skip it
                if( null == rr.hostname ) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest( "com.pelrara.sync.TSS.Util", "Heartbeat", "loadTravelerServerInfo", 487, (byte)0, "Skipping server that is still starting up.  Name=" + rr.name + ".  LID=" + rr.lid + "." ); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    // A row with no hostname belongs to a server still starting up. It is left out
                    // of the cache until a later pass finds the hostname filled in.
                    continue;
                }
                // Each row is added to the cache or updates its entry there, keyed by name and
                // LID, with all of the row's stored figures.
                TravelerServerInfo.updateServer( rr.name,
                                                 rr.hostname,
                                                 rr.ip,
                                                 rr.port,
                                                 rr.servletPort,
                                                 rr.lid,
                                                 rr.heartBeat,
                                                 rr.startUp,
                                                 rr.version,
                                                 rr.ai,
                                                 (getInstance().getServerLid()==rr.lid) || rr.heartBeat.after( deathTime ),
                                                 rr.numberUsers,
                                                 rr.numberDevices,
                                                 rr.status,
                                                 rr.buildLevel,
                                                 rr.site );
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "Heartbeat", "loadTravelerServerInfo", 501, (byte)0, "Unable to load TravelerServerInfo for all servers", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A failed time read together with a failed row load in the same call adds 2 to the
            // count.
            s_dbFailureCount++;
        }
    }

    
    /**
     * Alarm implementation
     */
    public void alarmCallback() {
        // Track timing of alarm callback
        final long timeStart = System.currentTimeMillis();
        
        // Exceptions from process are caught and logged here, so the finally below always
        // schedules the next alarm.
        try {
            process(true);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Heartbeat", "alarmCallback", 516, (byte)0, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            // Calculate the time to next alarm and restart the alarm
            int alarmTime = Configuration.NTS_TSS_HEARTBEAT_INTERVAL.getInt() 
                                    - (int)((System.currentTimeMillis() - timeStart)/1000L);
            // The next alarm comes after the interval minus the whole seconds this callback took,
            // and never after less than 1 second. For example, with an interval of 60, a
            // 7.8-second run gives 60 - 7 = 53. A 75-second run gives -15, which is raised to 1.
            if ( 1 > alarmTime ) {
                alarmTime = 1;
            }
            // The alarm counts as running again, so a later alarmShutdown still writes the
            // shutdown marker.
            isAlarmRunning = true;
            // The alarm is re-added under the same name, which keeps the heartbeat going for as
            // long as the WallClock keeps calling back.
            WallClock.getInstance().addAlarm( Heartbeat.ALARM_NAME, alarmTime, this );
        }
    }


    /**
     * isForcePings is passed as false, so servers and servlets are pinged only when the
     * HEARTBEAT_PINGS feature is enabled.
     */
    public void process( final boolean isCheckOtherServers ) {
        process( isCheckOtherServers, false );
    }
    
    
    /**
     * The method has two parts. The first always queues a heartbeat update, which the delay-queue
     * thread performs. The second runs only when isCheckOtherServers is true. It starts the check
     * runnable on a pool thread and waits up to the check timeout for it to finish. If another
     * thread is already checking, it waits for that check to finish instead and starts none
     * itself. isForcePings makes the runnable ping other servers even when the HEARTBEAT_PINGS
     * feature is off.
     */
    public void process( final boolean isCheckOtherServers, final boolean isForcePings ) {
    	
        //
        // The following track timing.
        //
        final long timeStart = System.currentTimeMillis(); // Track this method's timing
        // The value stays null unless a check thread was started, and it is used only in the exit
        // trace.
        String threadNameUpdatingClockOffsetAndCheckingOtherServers = null;

        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "Heartbeat", "process", 564, (byte)0, "isCheckOtherServers=" + isCheckOtherServers); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Update the HeartbeatJavaCoreMonitor's time since the
            // HeartbeatJavaCoreMonitor's heartbeat is dependent upon this process
            // method being called every HEARTBEAT_INTERVAL seconds.
            HeartbeatJavaCoreMonitor.getInstance().updateTime();
            
            //Make sure that we are running and quit has not been requested
            if (!isRunning || Dispatch.isQuitRequested() ) {
                // The finally block below still writes the exit trace, giving the reason for
                // returning.
                return;
            }   
            
            //
            // 0 - Enqueue an event on the HBDQ to update the heartbeat
            //
            if (null != heartbeatDelayQueueRunnable && heartbeatDelayQueueRunnable.enqueueObject(0L,EVENT_UPDATE_HBDQO)) {
                // One shared event object is enqueued every time. Its timestamp, thread name and
                // run-at time are refreshed only when enqueueObject reports success, so its
                // toString describes the last accepted enqueue.
                EVENT_UPDATE_HBDQO.updateTimeEnqueuedThreadNameAndRunAtTime(0L);
            }
            
            // =======================================================================
            // 1 - COMPLETE Update the HB E-V-E-R-Y time this is called as needed...
            //   - This is handled by the HBDQ
            // =======================================================================
            
            // =======================================================================
            // 2 - ONLY if isCheckOtherServers was passed in:
            // =======================================================================
            if ( (false==isCheckOtherServers) || !isRunning || Dispatch.isQuitRequested() ) {
                // The stop conditions are checked again after the enqueue, so shutdown or quit
                // between the two steps skips the check of other servers.
                return;
            }
            
            // Make sure only 1 check of other servers is running at a time.
            synchronized( LOCK_CHECKING_OTHER_SERVERS ) {
                // Only the check runnable clears this flag, together with notifyAll, in its
                // finally block.
                if (isCheckingOtherServers) {
                    if (Thread.currentThread().equals(threadCheckingOtherServers)) {
                        // When the check thread itself calls in, it returns at once, since waiting
                        // on the lock would only time out waiting for its own finally.
                        return;
                    }
                    
                    // We don't want to run the other servers check here.
                    // Let's just wait around for the current batch to finish (with a decent timeout in case who ever
                    // is running doesn't unlock us!)
                    long timeStartWaiting = System.currentTimeMillis();
                    String threadName = (null==threadCheckingOtherServers) ? "null" : threadCheckingOtherServers.getName();
                    try {
                        // The wait is bounded by the timeout setting in seconds times 1000. For
                        // example, 120 gives at most 120000 ms. The runnable's notifyAll ends the
                        // wait early, and an interrupt just ends it.
                        LOCK_CHECKING_OTHER_SERVERS.wait(Configuration.NTS_TSS_HEARTBEAT_CHECK_OTHER_SERVERS_TIMEOUT.getInt()*1000L);
                    } catch ( InterruptedException e ){ }
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat", "process", 617, (byte)0, "Waited " + (System.currentTimeMillis() - timeStartWaiting) + "ms out of a possible " + Configuration.NTS_TSS_HEARTBEAT_CHECK_OTHER_SERVERS_TIMEOUT.getInt()*1000L + "ms for thread "+threadName+" to complete an already running check of other servers"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // After waiting, a caller that found a check already running never starts a
                    // second one. The next alarm starts a new check.
                    return;  // return *without* firing off the check of other servers...
                }
                // The flag is claimed while the lock is held, so exactly one caller passes this
                // point until the runnable's finally clears it.
                isCheckingOtherServers = true;
                // After this point, isCheckingOtherServers must be set back to
                // false and threadCheckingOtherServers must be cleared.
            }
            if ( (false==isRunning) || Dispatch.isQuitRequested() ) {
                return;        
            }

            // The runnable records its own thread in threadCheckingOtherServers. That lets calls
            // to process made on that thread return instead of waiting.
            AdjustClockAndCheckOtherServersRunnable acacosr = new AdjustClockAndCheckOtherServersRunnable(isForcePings);
            // ThreadPool.run returns a thread name, which is kept only for the exit trace.
            threadNameUpdatingClockOffsetAndCheckingOtherServers = ThreadPool.getInstance().run( ThreadPool.THREAD_TYPE_MISC,
                                                                                                          null,
                                                                                                          null,
                                                                                                          "Heartbeat update clock offset and check other servers", 
                                                                                                          null,
                                                                                                          false,
                                                                                                          acacosr,
                                                                                                          null,
                                                                                                          null );
            // At this point we have to wait for the acacosr to complete.
            if ( false == acacosr.isFinished() ) {
                // isFinished is checked again under the lock. The runnable sets isFinished before
                // it takes the lock to call notifyAll. A caller that sees false while holding the
                // lock therefore starts waiting before that notifyAll, and cannot miss it.
                synchronized( LOCK_CHECKING_OTHER_SERVERS ) {
                    // The wait is skipped when the current thread is the check thread, because
                    // that thread would only be waiting for itself.
                    if ( (false == acacosr.isFinished()) && ((null == threadCheckingOtherServers) || (false == Thread.currentThread().equals(threadCheckingOtherServers))) ) {
                        long timeStartWaiting = System.currentTimeMillis();
                        try {
                            LOCK_CHECKING_OTHER_SERVERS.wait(Configuration.NTS_TSS_HEARTBEAT_CHECK_OTHER_SERVERS_TIMEOUT.getInt()*1000L);
                        } catch ( InterruptedException e ){ }
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat", "process", 658, (byte)0, "Waited " + (System.currentTimeMillis() - timeStartWaiting) + "ms out of a possible " + Configuration.NTS_TSS_HEARTBEAT_CHECK_OTHER_SERVERS_TIMEOUT.getInt()*1000L + "ms for thread "+threadNameUpdatingClockOffsetAndCheckingOtherServers+" to complete updating the clock offset and checking other servers"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
            
        } finally {
            // Exiting method message
            if (!isRunning) {
                // The exit trace picks one reason, in this order: not running, quit requested, or
                // otherwise the name of the check thread. That name is null when no check was
                // started.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting(
                        "com.pelrara.sync.TSS.Util", "Heartbeat", "process",
                        670, (byte)0,
                        "isCheckOtherServers=" + isCheckOtherServers,
                        "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms",
                        "Heartbeat is not running");
                }
            } else if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting(
                        "com.pelrara.sync.TSS.Util", "Heartbeat", "process",
                        675, (byte)0,
                        "isCheckOtherServers=" + isCheckOtherServers,
                        "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms",
                        "Quit Requested");
                }        
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting(
                        "com.pelrara.sync.TSS.Util", "Heartbeat", "process",
                        680, (byte)0,
                        "isCheckOtherServers=" + isCheckOtherServers,
                        "Thread spun off to update the clock offset and check other servers="+threadNameUpdatingClockOffsetAndCheckingOtherServers,
                        "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms" );
                }
            }
        }
    }

    
    /*
    *  Will try to take over all of the users from the given dead server
    *  returns the number of users taken over.
    */
    protected int handleDeadServer( final TravelerServerInfo tsi ) {
        // Returns how many of the dead server's accounts still block reaping it, either because
        // they were taken over or because they were held back. Accounts that were duplicates, had
        // no user name, need a local replica that is missing, hit a database error, or whose
        // account no longer exists add nothing. For example, with rows A, A, B, C, D: the second A
        // is a duplicate, B has no name, C binds, and D is permanently locked, so the result is 2.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 697, (byte)0, "TravelerServerInfo=" + tsi); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final long timeStart = System.currentTimeMillis(); // Track this for timing purposes
        int retval = 0;
        
        // Double check
        if ( null == tsi ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                    703, (byte)0,
                    "TravelerServerInfo=" + tsi,
                    "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            // A null server returns 1, so the caller leaves it in place.
            return 1; // return 1 so this server is not reaped
        }
        
        // Let's not take anybody over from other servers if we are an older version
        // i.e. Don't scavenge people from servers on newer versions of the code than we are running.
        final long localVersion = TravelerServerInfo.getLocalServerInfo().getVersion();
        final long deadVersion = tsi.getVersion();
        if ( deadVersion > localVersion  ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                    713, (byte)0,
                    "TravelerServerInfo=" + tsi,
                    "localVersion=" + localVersion,
                    "deadVersion=" + deadVersion,
                    "We are a down-level server to the dead server, so we are unable to take over users from the dead server",
                    "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            return 1; // return 1 so this server is not reaped
        }

        // Get a list of all of the accounts assigned to this dead server
        List<SelectAccountIDsFromPushOnServer.ResultRow> lrrs = null;
        try {
            // The accounts are selected by the dead server's LID. Either database exception is
            // counted and leaves lrrs null.
            lrrs = SelectAccountIDsFromPushOnServer.getArrayList( tsi.getLid() );
        } catch (DBConnectionsAllUsedException dbc) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 746, (byte)0, "Database Connections All Used Error getting listeners from dead server", dbc); //$NON-NLS-1$
            }
            ++s_dbFailureCount;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 751, (byte)0, "Persistence Error getting listeners from dead server", e); //$NON-NLS-1$
            }
            ++s_dbFailureCount;
        }        
        // A database error here returns 1, so the caller does not reap the server.
        if ( null == lrrs ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                    757, (byte)0,
                    "TravelerServerInfo=" + tsi,
                    "Unable to get the listeners for the dead server from the DB",
                    "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            // Returning 1 keeps the dead server's row until a later pass can read its accounts.
            return 1; // return 1 so this server is not reaped
        }

        // If the list is empty, there is nothing to do
        if ( lrrs.isEmpty() ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                    764, (byte)0,
                    "TravelerServerInfo=" + tsi,
                    "No listeners assigned to the dead server",
                    "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            // 0 is returned only when the dead server has no accounts at all. The caller then
            // reaps it once its heartbeat and startup times pass reapTime.
            return 0;
        }

        // Skip duplicate account ids
        Set<Long> processedIds = new HashSet<Long>();
        // One result row is read per entry. An account that appears in several rows is handled
        // only once.
        for ( SelectAccountIDsFromPushOnServer.ResultRow rr : lrrs ) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 772, (byte)0, "tsAccountId=" + rr.tsAccountId); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Check for duplicates
            if ( false == processedIds.add( rr.tsAccountId ) ) {
                // Set.add returns false for an id already seen, so the later rows for that account
                // are skipped.
                continue;
            }
            
            // Get this user's user name
            String userName = null;
            try {
                // A lookup that throws is counted and leaves userName null. It then takes the same
                // delete path as an account with no user name.
                userName = UserCacheManager.getInstance().getUserName( rr.tsAccountId );
            } catch (DBConnectionsAllUsedException dbc) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 786, (byte)0, "Database Connections All Used Error getting user name for account ID "+rr.tsAccountId, dbc); //$NON-NLS-1$
                }
                ++s_dbFailureCount;
            } catch (PersistenceException e) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 791, (byte)0, "Persistence Error getting user name for account ID "+rr.tsAccountId, e); //$NON-NLS-1$
                }
                ++s_dbFailureCount;
            }
            
            // Make sure we got the user's user name
            if ( (null == userName) || (userName.isEmpty()) ) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine(
                        "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                        797, (byte)0,
                        "Account ID " + rr.tsAccountId + " cannot be mapped to a user name, so the listeners associated with this account ID will be deleted.");
                }
                try {
                    // The listeners of an account with no user name are deleted for the dead LID
                    // only, and they add nothing to the result.
                    DeleteListeners.execute( tsi.getLid(), rr.tsAccountId );
                } catch (DBConnectionsAllUsedException dbc) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 805, (byte)0, "Database Connections All Used Error deleting orphaned listeners", dbc); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                } catch (PersistenceException e) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 810, (byte)0, "Persistence Error deleting orphaned listeners", e); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                }
                
              continue;
            }   
            
            // Before attempting to set the push binding, we need to have set the logging
            // context to the user's name
            try {
                // The logging context is set before any binding work. The finally below clears it
                // on every path, including the continue statements inside this try.
                XLog.setLoggingContext(userName);
                               
                // If the mail servers algorithm requires a local replica, only take over
                // users that have a local replica.
                try {
                    // When the configured algorithm needs a local replica, users with no local
                    // replica are left on the dead server. They add nothing to the result, so they
                    // do not block reaping.
                    if ( Configuration.isMailServersAlgorithmRequiresLocal() ) {
                        if ( false == TravelerReplicasStore.getInstance().isLocalReplica(userName) ) {
                            //  Local-only is enabled and no local replica found, so don't fail over to binding to a replica
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest(
                                        "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 
                                        829, (byte)0, 
                                        "Local Only is enabled and a local replica was not found, so NOT taking over accountID " + rr.tsAccountId+" which is user " + userName);
                            }
                            continue;
                        }
                    }
                } catch (DBConnectionsAllUsedException dbc) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 837, (byte)0, "Database Connections All Used Error checking for required local replica", dbc); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                    // A database error while checking for a replica skips the account without
                    // counting it.
                    continue;
                } catch (PersistenceException e) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 843, (byte)0, "Persistence Error checking for required local replica", e); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                    continue;
                }

                // Check the user's binding before taking over.  A binding for another
                // schema version or a permanent lock counts as handled but is not taken over.
                try {
                    // The master binding decides what happens. With no binding and no account row,
                    // the push rows for the account are deleted. With no binding but an existing
                    // account, the account goes on to be bound here.
                    SelectMasterBindingForUser.ResultRow binding = SelectMasterBindingForUser.getOneRow( rr.tsAccountId );
                    if ( null == binding ) {
                        if ( null == SelectAccountById.getOneRow( rr.tsAccountId ) ) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine(
                                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                                    858, (byte)0,
                                    "Could not find binding for accountID=" + rr.tsAccountId + " beause the account no longer exists. Deleting listeners from push table.");
                            }
                            // The account's push rows are deleted by account id, and the account
                            // is not counted.
                            PushDeleteUserSql.execute( rr.tsAccountId );
                            continue;
                        }
                    } else {
                        // With version checking configured, a binding whose version differs from
                        // the dead server's schema version is counted but not taken over.
                        if ( Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() && (binding.version != deadVersion) ) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine(
                                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                                    869, (byte)0,
                                    "Bind row for account " + rr.tsAccountId + " + (" + binding + ") is different than on the dead server which is running schema version:" + deadVersion);
                            }
                            ++retval;
                            continue;
                        }
                        // The lock is permanent only when every bit of MASK_PERMHOLD is set. Such
                        // an account is counted, so it keeps the dead server from being reaped.
                        if ( (binding.lockType & LoadBalancerConstants.MASK_PERMHOLD) == LoadBalancerConstants.MASK_PERMHOLD ) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine(
                                    "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                                    877, (byte)0,
                                    "Account " + rr.tsAccountId + " is permanently locked to dead server " + tsi.getLid() + "(" + tsi.getName() + "), so will not take over this listener.");
                            }
                            ++retval;
                            continue;
                        }
                    }
                } catch (DBConnectionsAllUsedException dbc) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 885, (byte)0, "Database Connections All Used Error checking the binding for the user", dbc); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                    // A database error while reading the binding skips the account without
                    // counting it.
                    continue;
                } catch (PersistenceException e) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 891, (byte)0, "Persistence Error checking the binding for the user", e); //$NON-NLS-1$
                    }
                    ++s_dbFailureCount;
                    continue;
                }
    
                // Bind the user to local
                long bindTime = 0;
                // A failure to bind still counts the user, so the dead server is not reaped yet.
                try{
                    // A fresh bind time comes from LoadBalancer for each account. The two false
                    // flags are passed through as they are.
                    bindTime = LoadBalancer.getBindTime();
                    LoadBalancer.getInstance().bindToLocal( userName, rr.tsAccountId, bindTime, false, false);
                    // The result counts a successful bind, and the catch below counts a failed one
                    // as well, so either outcome keeps the dead server in place for this pass.
                    ++retval;
                }catch(Exception e){
                    ++retval;
                }
          } finally {
              // Just in case, clear out the logging context
              XLog.clearLoggingContext();
          }
        }

        // Record how long it took
        final long timeElapsed = System.currentTimeMillis()-timeStart;
        // The elapsed time is measured from the method's start, including the database calls for
        // every account.
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer", 914, (byte)0, "Took " + timeElapsed + "ms to take " + retval + " users from dead server " + tsi); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                "com.pelrara.sync.TSS.Util", "Heartbeat", "handleDeadServer",
                915, (byte)0,
                "TravelerServerInfo=" + tsi,
                "retval (number of users taken)=" + retval,
                "Elapsed time: " + timeElapsed + "ms");
        }
        // The caller reaps the dead server only when this is 0 or less and its times have passed
        // reapTime.
        return retval;
    }


    /**
     * Alarm Shutdown implementation.
     */
    public void alarmShutdown() {
        // The shutdown marker is written to the row only when the alarm was running, HADR is on
        // and a LID is known. The flag is cleared before the database call and again in the
        // finally, so a second call writes nothing. Database errors are only logged.
        try{
            if( isAlarmRunning && HADRUtil.isHADR() && null != s_serverLid ){
                try {
                    isAlarmRunning = false;
                    UpdateTsGlobalSetShutdown.execute( s_serverLid.longValue() );
                } catch (DBConnectionsAllUsedException e) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "Heartbeat", "alarmShutdown", 940, (byte)0, e); //$NON-NLS-1$
                    }
                } catch (PersistenceException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Heartbeat", "alarmShutdown", 944, (byte)0, e); //$NON-NLS-1$
                    }
                }
            }
        } finally {
            isAlarmRunning = false;
        }
    }

    // --- Time methods ---
    public long databaseTimeMillis() {
        // The local clock is shifted by clockOffset and held at or above every value returned
        // before. The database-time results therefore never go backwards, even when the offset
        // shrinks.
        return toDatabaseTime(System.currentTimeMillis());
    }

    /**
     * A local timestamp is converted by taking the current database time and subtracting the
     * timestamp's age. For example, with local now 1,000,000, offset 2,000 and no higher maxTime,
     * a time of 990,000 gives 1,002,000 - 10,000 = 992,000.
     */
    public long databaseTimeMillis( final long time ) {
        long timeCurrent = System.currentTimeMillis();
        return (toDatabaseTime(timeCurrent)-(timeCurrent-time));
    }

    /**
     * The result is the current database time plus the offset in milliseconds. A negative offset
     * gives a time in the past.
     */
    public Timestamp databaseTSInFuture( final long millisecsInFuture ) {
        return new Timestamp(databaseTimeMillis() + millisecsInFuture);
    }

    /**
     * Integer division drops the fraction, so 1,002,999 ms becomes 1002 seconds.
     */
    public long databaseTimeSecs() {
        return databaseTimeMillis()/1000L;
    }


    /**
     * TSSDate is built from whole seconds of database time.
     */
    public TSSDate databaseTSSDate() {
        return new TSSDate(databaseTimeMillis()/1000L);
    }


    /**
     * The TSSDate's local time in milliseconds is converted to database time, then cut to whole
     * seconds. tssDate must not be null.
     */
    public TSSDate databaseTSSDate( final TSSDate tssDate ) {
        return new TSSDate(databaseTimeMillis(tssDate.getTimeMillis())/1000L);
    }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------
    private long toDatabaseTime( long time ){
        
        // Sync here to prevent multiple threads from changing clockOffset and maxTime
        synchronized(this){
            // Each call raises maxTime to the shifted time if that is larger, and returns maxTime.
            // For example, with an offset of +5000, maxTime reaches T+5000. If the offset is then
            // lowered to +1000, calls keep returning at least that value until the local clock has
            // moved on by 4 seconds.
            time = time + clockOffset;
            if ( time > maxTime ) {
                maxTime = time;
            }
            return maxTime;
        }
    }


    /**
     * The offset is read without a lock and may change at any time on the check thread.
     */
    protected long getClockOffset(){
        return clockOffset;
    }


    /**
     * The value is the largest database time returned so far, which toDatabaseTime uses as a
     * floor.
     */
    protected long getMaxTime(){
        return maxTime;
    }

    //--------------------------------------------------------------------------
    // Class:  AdjustClockAndCheckOtherServersRunnable
    // Purpose: Runnable to do the work of adjusting the HB clock and ping other servers 
    //--------------------------------------------------------------------------
    final class AdjustClockAndCheckOtherServersRunnable implements Runnable {
        /**
         * When true, servers and servlets are pinged even if the HEARTBEAT_PINGS feature is off.
         */
        final boolean isForcePings;
        /**
         * It is set only in run's finally, before the lock is taken, so that process can tell that
         * the run ended.
         */
        private boolean isFinished = false;

        /** Constructor */
        AdjustClockAndCheckOtherServersRunnable(final boolean _isForcePings ) {
            isForcePings = _isForcePings;
        }
        
        public boolean isFinished() {
            return this.isFinished;
        }
        
        /**
         * Each run reads the database clock, corrects clockOffset, refreshes the cache from the
         * heartbeat rows, takes over from and reaps dead servers, drops cache entries for servers
         * that are gone, and optionally pings other servers. Each step first checks that the
         * heartbeat is still running and no quit was requested. Whatever path it leaves by, the
         * finally block releases the check flag and wakes every waiter.
         */
        public void run() {
            try {
                // Recording this thread lets a process call made on this thread, for example
                // during a takeover, return at once instead of waiting on itself.
                Heartbeat.this.threadCheckingOtherServers = Thread.currentThread();
            
                // Get the current database time
                Timestamp databaseTime = null;
                
                // The start time is used to judge whether the database select below was quick
                // enough to trust for clock adjustment.
                final long start = System.currentTimeMillis();
                
                try {
                    SelectCheckPrimary.ResultRow rr = SelectCheckPrimary.getOneRow();
                    if ( null != rr ) {
                        databaseTime = rr.date;
                        // A successful select clears the failure streak that isDatabaseActive
                        // depends on.
                        Heartbeat.this.s_dbFailureCount = 0;
                    }
                } catch (PersistenceException e) {
                    ++Heartbeat.this.s_dbFailureCount;
                } 
                
                if ( null == databaseTime) {
                    if ( Heartbeat.this.s_dbFailureCount >= 3 ) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1264, (byte)0, Heartbeat.this.s_dbFailureCount+" failures attempting to connect to database"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // Without a database time, nothing else is checked on this pass. A severe log
                    // is written once the streak reaches 3.
                    return;
                }
    
                // Heartbeat clock adjustment - skipped when the database select was slow
                long serverTime = System.currentTimeMillis();
                // The clock is corrected only when the select took under 500 ms, or when no offset
                // exists yet. The math sets clockOffset to the database time minus the local time.
                // For example, with local 100,000, database 103,000 and an old offset of 2,500:
                // newOffset = 103,000 - 102,500 = 500, and the offset becomes 3,000.
                if ( (serverTime - start < 500) || (Heartbeat.this.clockOffset == 0) ) {
                    long newOffset = databaseTime.getTime();
                    synchronized(Heartbeat.class) {
                        serverTime = serverTime + Heartbeat.this.clockOffset;
                        newOffset -= serverTime;    
                        Heartbeat.this.clockOffset += newOffset;
                    }
                    // Only corrections of more than 10 seconds in either direction are logged.
                    if ( (newOffset>10000) || (newOffset<-10000) ) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1109, (byte)0, "Database clock differs from server clock by " + newOffset + " milliseconds."); //$NON-NLS-1$
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest( "com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1114, (byte)0, "Heartbeat database select took " + (serverTime - start) + " milliseconds, so not adjusting clock.");
                    }
                }

                // Make sure we are still running and that quit has not been requested
                if (!isRunning || Dispatch.isQuitRequested() ) {
                    // A shutdown or quit during the clock read stops the pass before any server
                    // checks.
                    return;
                }   
        
                // Update the traveler servers list stats with full stat queries
                if( HADRUtil.isHADR() ) {
                    try {
                        // All heartbeat rows are read, including the local server's and those
                        // still starting up.
                        List<SelectHeartbeats.ResultRow> rrs = SelectHeartbeats.getArrayList();
                        // Remember the current database time for use later
                        final Timestamp deathTime = new Timestamp( databaseTime.getTime() - (Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt()*1000L) );
                        // Both thresholds are measured back from database time, not from the local
                        // clock. For example, with a database time of 12:00:00, a timeout of 300
                        // and a reap setting of 3600, deathTime is 11:55:00 and reapTime is
                        // 11:00:00.
                        final Timestamp reapTime  = new Timestamp( databaseTime.getTime() - (Configuration.NTS_TSS_HEARTBEAT_REAP.getInt()*1000L) );

                        // Only servers still present in the table and not reaped are collected
                        // here, and they decide which cache entries survive the cleanup below.
                        final List<TravelerServerInfo> goodServers = new ArrayList<TravelerServerInfo>();
                        for ( SelectHeartbeats.ResultRow rr : rrs ) {
                            //If the hostname is null, then this server is not finished starting up, so skip it
                            if( null == rr.hostname ) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest( "com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1143, (byte)0, "Skipping server that is still starting up.  Name=" + rr.name + ".  LID=" + rr.lid + "." ); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
                                }
                                continue;
                            }

                            // The cache entry is updated from the row, using the same alive rule
                            // as loadTravelerServerInfo.
                            TravelerServerInfo tsi = TravelerServerInfo.updateServer( rr.name,
                                             rr.hostname,
                                             rr.ip,
                                             rr.port,
                                             rr.servletPort,
                                             rr.lid,
                                             rr.heartBeat,
                                             rr.startUp,         
                                             rr.version,
                                             rr.ai,
                                             (getInstance().getServerLid()==rr.lid) || rr.heartBeat.after( deathTime ),
                                             rr.numberUsers,
                                             rr.numberDevices,
                                             rr.status,
                                             rr.buildLevel,
                                             rr.site );
                            if( tsi.isAlive() ){
                                // A remainder of 1 from 16 logs live servers only on heartbeat
                                // counts 1, 17, 33 and so on.
                                if ( Heartbeat.this.s_heartbeatCount%16 == 1 ) {
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1159, (byte)0, "name=" + rr.name + ", lid=" + rr.lid + ", heartbeat=" + rr.heartBeat + ", dbTime=" + databaseTime + " and deathTime=" + deathTime); //$NON-NLS-1$
                                    }
                                }
                            } else {
                                // The local server is never taken over. No takeover is tried while
                                // the heartbeat count is exactly 1.
                                if ( (Heartbeat.this.s_heartbeatCount != 1) && (false == tsi.isLocalServer()) ) {
                                    if (XLog.isLoggable(XLog.FINE)) {
                                        XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1168, (byte)0, rr.name + " (lid=" + rr.lid + ") appears to be dead: heartbeat=" + rr.heartBeat + ", dbTime=" + databaseTime + " and deathTime=" + deathTime); //$NON-NLS-1$
                                    }        
                                    boolean isOkToAttemptTakeOver = true;
                                    
                                    // With the local-site-only feature on, servers in another site
                                    // are marked dead but left alone.
                                    if ( (false == tsi.isLocalSite())
                                        && Gatekeeper.HEARTBEAT_TAKEOVER_LOCAL_SITE_ONLY.isFeatureEnabled() ) {
                                        // Only take over from failed servers in the local site
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1198, (byte)0, "Not taking over from failed server: " + rr.name + " in another site: " + tsi.getSite());
                                        }
                                        isOkToAttemptTakeOver = false;
                                    }
                                    
                                    // The server is reaped only when handleDeadServer returns 0 or
                                    // less and both its heartbeat and its startup time are before
                                    // reapTime. For example, a server that started at 11:30 stays
                                    // in place while reapTime is 11:00, even though it is dead.
                                    if (isOkToAttemptTakeOver) {
                                        // Okay, take over
                                        int listeners = Heartbeat.this.handleDeadServer( tsi );
    
                                        // If this dead server no longer has any pushes, it can be reaped...
                                        if( (listeners<=0) && rr.heartBeat.before(reapTime) && rr.startUp.before(reapTime) ) {
                                            if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1181, (byte)0, "Reaping server because it no longer has any users to take.  reapTime=" + reapTime); //$NON-NLS-1$
                                            }
                                            // The reap deletes the server's row by name, then its
                                            // bindings and replica records by LID, and finally its
                                            // cache entry.
                                            DeleteTsGlobalByName.execute( rr.name );
                                            DeleteBindingsForServer.execute( rr.lid );
                                            TravelerReplicasDeleteByServerId.execute( rr.lid );
                                            TravelerServerInfo.removeServer( tsi );
                                            // Setting tsi to null keeps the reaped server out of
                                            // goodServers.
                                            tsi = null;
                                        } else {
                                            if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1191, (byte)0, "Server not reaped: listeners=" + listeners + ", heartbeat=" + rr.heartBeat + ", startup=" + rr.startUp +", dbTime=" + databaseTime + ", reapTime=" + reapTime); //$NON-NLS-1$
                                            }
                                        }
                                    }
                                }
                            }
                            // Dead servers that were not reaped are still kept, so they stay in
                            // the cache and are tried again on the next pass.
                            if ( null != tsi ) {
                                // Only remember if still around and not reaped...
                                goodServers.add( tsi );
                            }
                        }
        
                        // Make sure we are still running and that quit has not been requested
                        if (!Heartbeat.this.isRunning || Dispatch.isQuitRequested() ) {
                            return;
                        }   
                        
                        // Remove from our list any servers that are no longer in the DB
                        List<TravelerServerInfo> servers = new ArrayList<TravelerServerInfo>( TravelerServerInfo.getServers() );
                        for ( TravelerServerInfo tsi : servers ) {
                            if( (false == tsi.isLocalServer()) && (false == goodServers.contains(tsi)) ) {
                                TravelerServerInfo.removeServer( tsi );
                            }
                        }
                        
                        // Make sure we are still running and that quit has not been requested
                        if ( (false == Heartbeat.this.isRunning) || Dispatch.isQuitRequested() ) {
                            return;
                        }    
        
                        // Continue with server-level checks
                        if( ServerCommandTracker.isStarted() && (true == isForcePings || Gatekeeper.HEARTBEAT_PINGS.isFeatureEnabled())) {
                            NTSServerPing.pingOtherServers(true);
        
                            // Make sure we are still running and that quit has not been requested
                            if ( (false == Heartbeat.this.isRunning) || Dispatch.isQuitRequested() ) {
                                return;
                            }   
                            
                            NTSServletPing.pingAllServlets(true);
                        } 
                    } catch (DBConnectionsAllUsedException e) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1249, (byte)0, e); //$NON-NLS-1$
                        }
                        // An exhausted connection pool counts as a database failure, just like a
                        // PersistenceException.
                        ++Heartbeat.this.s_dbFailureCount;
                    } catch (PersistenceException e) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1254, (byte)0, "Persistence Error retrieving heartbeat", e); //$NON-NLS-1$
                        }
                        ++Heartbeat.this.s_dbFailureCount;
                    }
                    // The status is updated after every pass that got this far, including passes
                    // that ended in a database error.
                    HADRStatus.updateStatus();
                } // end HADR on
                // The severe message repeats on every pass until a successful select resets the
                // count.
                if ( Heartbeat.this.s_dbFailureCount >= 3 ) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Heartbeat$AdjustClockAndCheckOtherServersRunnable", "run", 1264, (byte)0, Heartbeat.this.s_dbFailureCount+" failures attempting to connect to database"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
        
            } finally {
                // isFinished is set before the lock is taken. process checks it again while
                // holding the lock, so a waiter never misses the notifyAll.
                this.isFinished = true;
                // Make sure we tell anybody waiting on us that we're finishing up.
                synchronized( Heartbeat.this.LOCK_CHECKING_OTHER_SERVERS ) {
                    // Let's get everybody running again!
                    Heartbeat.this.isCheckingOtherServers = false;
                    // Clearing the thread and the flag while holding the lock lets the next
                    // process call claim the check.
                    Heartbeat.this.threadCheckingOtherServers = null;
                    // This wakes both the caller that started this run and any other callers
                    // waiting because a check was already in progress.
                    Heartbeat.this.LOCK_CHECKING_OTHER_SERVERS.notifyAll();
                }
            }
        }

        
        /**
         * The text is the simple class name and the hash code in hex, with no state.
         */
        public String toString () {
            return this.getClass().getSimpleName() + '@' + Integer.toHexString( this.hashCode() );
        }
    }

    //*************************************** DATA ***********************************
    
    //Heartbeat Delay Queue object for queueing HB events to be run at a later time
    //outside the scope of the normal HB runs.
    final class HeartbeatDelayQueueObject {
        /**
         * This is the only event type the queue objects use.
         */
        public final static int EVENT_UPDATE = 1;
        
        /**
         * The constructor stamps the enqueue details straight away, so toString works before the
         * object is ever enqueued.
         */
        public HeartbeatDelayQueueObject( final int _eventID ) {
            eventID = _eventID;
            updateTimeEnqueuedThreadNameAndRunAtTime(0);
        }

        /**
         * The enqueue time and calling thread are recorded, together with a run-at time measured
         * in milliseconds from the enqueue.
         */
        public void updateTimeEnqueuedThreadNameAndRunAtTime( final long _runAtTime ) {
            timeEnqueued = System.currentTimeMillis();
            threadName = Thread.currentThread().getName();
            runAtTime = _runAtTime;
        }

        /**
         * Ids other than EVENT_UPDATE show as "Unknown:" followed by the number.
         */
        private String getEventString( final int _eventID ) {
            switch(_eventID) {
                case EVENT_UPDATE: return "Update";
            }
            return "Unknown: "+_eventID;
        }
        
        /**
         * "ms ago" is the current time minus the enqueue time plus runAtTime. For example,
         * enqueued at 1,000,000 with runAtTime 0, and printed at 1,000,250, it shows 250ms ago.
         */
        public String toString() {
            return new StringBuilder()
                .append("HeartbeatDelayQueueObject")
                .append("[EventID=").append(eventID).append(" (").append(getEventString(eventID)).append(")")
                .append(", Enqueueing Thread=").append(threadName)
                .append(", Relative Run At Time(ms)=").append(runAtTime).append(" (").append(System.currentTimeMillis()-(timeEnqueued+runAtTime)).append("ms ago)")
                .append("]")
                .toString();
        }
        
        /**
         * These fields are public and can be changed. process rewrites the last three each time it
         * enqueues.
         */
        public final int eventID;
        public long timeEnqueued;
        public String threadName;
        public long runAtTime;
    }

    
    /**
     * Delay Queue Dequeue Runnable
     */
    final class HeartbeatDelayQueueRunnable extends DelayQueueDequeueRunnable {
        /**
         * "HBDelQ" is passed to the base class as its queue name.
         */
        public HeartbeatDelayQueueRunnable() {
            super( "HBDelQ" );
        }
        /**
         * The thread name gets "[HB]" added before the base class's dequeue loop starts.
         */
        public void run() {
            // To link up the HBDQ with the HB, append "[HB]" to the thread name.
            Thread.currentThread().setName(Thread.currentThread().getName()+"[HB]");
            
            super.run();
        }
        /**
         * Every dequeued object is handled as a heartbeat update, whatever it is. The count goes
         * up first, even when the update then fails. The update writes current availability and
         * status severity to this server's row, keyed by LID. It records the value as stats, then
         * clears the failure streak.
         */
        public void processDequeuedObject( Object obj ) {
            s_heartbeatCount++;
            
            try {
                // When startup could not determine the LID, it is calculated again before the update.
                if ( null == s_serverLid ) {
                    // When startup could not find the LID, each dequeued event retries it until it
                    // succeeds.
                    calculateLID();
                }
                if ( null == s_serverLid ) {
                    // With no LID there is no row to update, so this counts as a database failure.
                    ++s_dbFailureCount;
                    return;
                }
                AvailabilityIndexObject ao = AvailabilityIndex.getInstance().getAvailabilityIndex();  
                // The availability object is read fresh each time, so the row reflects the figures
                // at the moment of dequeue.
                UpdateTsGlobalHeartbeat.execute( ao.getAvailabilityIndex(), 
                                                 ao.getNumberOfUsers(),
                                                 ao.getNumberOfDevices(),
                                                 ao.getStatusLevel().getSeverity(),
                                                 s_serverLid.longValue() );
                
                // The same availability index goes into both the histogram and the current-value
                // stat.
                Stats.addToHistogram( "Availability.Index.", // NON-NLS-1
                                      Stats.AVAILABILITY_HISTOGRAM_BOUNDARIES,
                                      Stats.AVAILABILITY_HISTOGRAM_BOUNDARIES_NAMES,
                                      ao.getAvailabilityIndex() );
                Stats.setStat( "Availability.Index.Current", ao.getAvailabilityIndex() ); // NON-NLS-1
                                    
                // Only a completed update clears the streak. Any PersistenceException adds one to
                // it instead.
                s_dbFailureCount = 0;
            } catch (PersistenceException e) {
                ++s_dbFailureCount;
            }
        }
    }

    // OTHER DATA
    private static final String ALARM_NAME = "HB";

    /**
     * It is created eagerly at class load. The private constructor prevents any second instance.
     */
    private static Heartbeat m_instance = new Heartbeat();
    
    /**
     * The LID is null until calculateLID succeeds, and it is 0 when HADR is off. Despite the
     * prefix, this and the other s_ fields belong to the single instance.
     */
    Long s_serverLid;
    /**
     * The name written to and looked up in the server table.
     */
    private String s_serverName;  // The ts_global name
     
    /**
     * The count of database failures since the last success, shared by every thread that touches
     * the database here.
     */
    int s_dbFailureCount;

    //  The difference between the dbtime and system time 
    long clockOffset;
    /**
     * The floor for toDatabaseTime, which makes database time never go backwards.
     */
    private long maxTime;
    /**
     * The number of updates dequeued since startup.
     */
    int s_heartbeatCount = 0;
    /**
     * The value returned by crashedPreviousTime.
     */
    private boolean m_crashedPrevious;
    /**
     * Cleared by shutdown and checked throughout process and the check runnable to stop work
     * early.
     */
    boolean isRunning = false;
    /**
     * True while a check of other servers is claimed, guarded by LOCK_CHECKING_OTHER_SERVERS.
     */
    boolean isCheckingOtherServers = false;
    /**
     * The thread running the current check, or null when none is running or it has not started
     * yet.
     */
    Thread threadCheckingOtherServers = null;
    /**
     * The monitor for both check fields, and the object that waiting process callers wait on.
     */
    final Object LOCK_CHECKING_OTHER_SERVERS = new Object();        
    /**
     * Tells alarmShutdown whether a shutdown marker should be written.
     */
    private boolean isAlarmRunning = false;
    
    /**
     * Replaced on each startup and set to null by shutdown. process enqueues only while it is set.
     */
    HeartbeatDelayQueueRunnable heartbeatDelayQueueRunnable = null;
    /**
     * One object is reused for every update enqueue.
     */
    private final HeartbeatDelayQueueObject EVENT_UPDATE_HBDQO = new HeartbeatDelayQueueObject( HeartbeatDelayQueueObject.EVENT_UPDATE );

}
