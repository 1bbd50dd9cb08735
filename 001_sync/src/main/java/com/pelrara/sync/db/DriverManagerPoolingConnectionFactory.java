package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.TSS.Util.WallClock.Alarmable;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.status.provider.DatabaseStatus;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Pool DB2 connections
 *
 *
 */
public class DriverManagerPoolingConnectionFactory implements IConnectionFactory
{
    /**
     * Url for DB connection
     */
    private String                              url               = "";
   
    /**
     * UserId and password for connections
     */
    private final Properties                    connProps;
    
    /**
     * Stores the idle DB connections that are available for reuse
     */
    final List<java.sql.Connection>             dbConnections     = new ArrayList<>();
    
    /**
     * Stores the DB connections that have been returned and are waiting to be made available again.
     */
    private final List<Connection>              dbConnectionsToBeFreed = new ArrayList<>();
    
    /**
     * All DB connections: hashcode -> expiration date
     */
    private final Map<Integer, Long>            allConnections    = new Hashtable<>();
    
    /**
     * Stores the current number of connections
     */
    int                                         connectionCount   = 0;

    /**
     * Stores the maximum number of connections allowed
     */
    private final int                           maxConnectionCount;
    
    /**
     * Stores the high water mark of database connections used in the pool
     *
     */
    private int                                 peakConnections = 0;

    /**
     * Is the pool using Derby - if so we will have to create the territory
     */
    private final boolean                       isDerby;
    
    /**
     * DB Connection Throttling timer to know if we have waited too long to get a connection
     */
    private final long                          waitInterval  = Configuration.NTS_DB_CONNECTION_WAIT_TIMER.getLong() * 1000;
    
    /**
     * Increments connections for Tier step system
     */
    private static final String                 ALARM_NAME_ACTION = "DMPCF-Throttling";
    
    /**
     * Increments connections for Tier step system based on the average monitor moves over any single alarm period
     */
    public static final String                  ALARM_NAME_MM     = "DMPCF-MonitorMoves";
    
    /**
     * Is DB throttle down in progress
     */
    private boolean                             isThrottleDown    = false;
    
    /**
     * Has a failover has been requested
     */
    private boolean                             failoverInProgress = false;
    private boolean                             suspendConnections = false;
    private long                                failoverTimer     = 0;
    
    /**
     * the total monitor move count seen at the last monitor move check
     */
    static long                                  loadBalanceCount     = 0;
    
    /**
     * specifies the number of allowed immediate increases in connection tier (at most 2 outstanding).
     * If the number of load balances or Monitor Moves exceeds the NTS_DB_POOL_STEP_MONITOR_MOVE_THRESHOLD, the system will
     * allow 1 increase in Tier value.
     * 
     * NOTE that this does not mean it will only increase the connection by 1. It will increase the connection count based on 
     * the current tier - 1:NTS_DB_POOL_STEP_INTERVAL, 2:NTS_DB_POOL_STEP_INTERVAL * 2, 3:NTS_DB_POOL_STEP_INTERVAL * 3
     */
    static int                                  numbAllowedTierInc    = 0;

    /**
     * determines which Tier we are currently in
     */
    public static Tier                           currentTier = Tier.ONE;
    
    /**
     * Tier limits are computed once, when the enum is first loaded, from the step interval. For
     * example, an interval of 10 gives limits of 10, 20 and 30. Later configuration changes do not
     * affect them.
     */
    public static enum Tier {
        ONE (Configuration.NTS_DB_POOL_STEP_INTERVAL.getInt()), 
        TWO (Configuration.NTS_DB_POOL_STEP_INTERVAL.getInt() * 2), 
        THREE (Configuration.NTS_DB_POOL_STEP_INTERVAL.getInt() * 3);
        final int value;

        private Tier (int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Alarm to manage the ramp up from Tier 1 to Tier 2 to Tier 3 and throttling down
     */
    private final Alarmable alarmThrottAction = new Alarmable() {
        // The throttling alarm steps up one tier per firing. It throttles down to Tier ONE only at
        // Tier THREE, with throttle-down enabled, and with in-use connections at or above the Tier
        // THREE limit.
        public void alarmCallback() {
            if (Dispatch.isQuitRequested ()) {
                if (XLog.isLoggable (XLog.FINEST)) {
                    XLog.zIMPLfinest ("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "alarmCallback", 106, 0, "Quit has been requested, so this alarm is being aborted");
                }
                return;
            }
            
              if (currentTier != Tier.THREE) {
                  stepUpTier();
              }
              else if (Configuration.NTS_DB_CONNECTION_THROTTLE_DOWN.getBoolean() && (currentTier == Tier.THREE) && (connectionCount - dbConnections.size()) >= Tier.THREE.value) {
                  //We have reached the highest tier
                  throttleConnections (true);
              }
     }

        public void alarmShutdown() {
        }
    };

    /**
     * Alarm to manage raising the DB connection pool tiering based on the number of Monitor moves that have occurred
     */
    public static Alarmable alarmableMMCheck = new Alarmable() {
        public void alarmCallback() {
            if (Dispatch.isQuitRequested ()) {
                if (XLog.isLoggable (XLog.FINEST)) {
                    XLog.zIMPLfinest ("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "alarmCallback", 137, 0, "Quit has been requested, so this alarm is being aborted");
                }
                return;
            }
                // One tier increase is granted when monitor moves since the last check exceed the
                // threshold. No more than two may be outstanding at once.
                if ((((Stats.getStat("HADR.MonitorMoves").getLongValue() - loadBalanceCount) > Configuration.NTS_DB_POOL_STEP_MONITOR_MOVE_THRESHOLD.getInt()) && (2 > numbAllowedTierInc))) {
                    ++numbAllowedTierInc;
                    if (XLog.isLoggable (XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "alarmCallback", 148, 0, 
                                "There are " + Stats.getStat("HADR.MonitorMoves").getLongValue() + " Monitor Moves in total and there were " + loadBalanceCount +
                                " Monitor Moves at the last check. This increase is greater than our threshold of " + Configuration.NTS_DB_POOL_STEP_MONITOR_MOVE_THRESHOLD.getInt() +
                                " moves, so the DB Connection throttling tier will be increased when needed.");
                    }
                    //Increment the number of times we have allowed an increase in the DB Connection count based on too many Monitor Moves
                    Stats.inc("DB.Connections.Tier.Monitor.Move.Increment");
                }
             //Update the baseline Monitor Move count for the next alarm execution
                loadBalanceCount = Stats.getStat("HADR.MonitorMoves").getLongValue();
                //Reset the alarm for the current alarm period
                WallClock.getInstance().addAlarm(ALARM_NAME_MM, Configuration.NTS_DB_POOL_STEP_MONITOR_MOVE_CHECK_INTERVAL.getInt(), alarmableMMCheck);
        }

        public void alarmShutdown() { }
    };

    /**
     * Constructor
     * @param url DB connection URL
     * @param connProps user id and password
     * @param maxConnectionCount Connections allowed
     * @param isDerby True if the base DB is derby
     */
    public DriverManagerPoolingConnectionFactory (String url, Properties connProps, int maxConnectionCount, boolean isDerby)
    {
        this.url = url;
        this.connProps = connProps;
        this.maxConnectionCount = maxConnectionCount;
        this.isDerby = isDerby;
        // The level stat starts at 1 to match the initial Tier ONE.
        Stats.setStat("DB.Connections.Tier.Level", 1);
    }

    /**
     * Close all connections on shutdown
     */
    public void shutdown ()
    {
        if(XLog.isLoggable (XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "shutdown", 201, 0);
        }
        
        // Only idle connections are closed. Connections still in use are not closed here.
        closeAllCachedConnections();
        
        //Reset the DB Connection stats..
        Stats.setStat("DB.Connections.Idle", 0);
        Stats.setStat("DB.Connections.Current", 0);
        Stats.setStat("DB.Connections", 0);
        Stats.setStat("DB.Connections.Threads.Waiting", 0);
        if(XLog.isLoggable (XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "shutdown", 212, 0);
        }
    }

    /**
     * Performs post actions pre and post failover.
     * Make sure we have no connections.
     * @param db2Server The new URL if not null.  If null then connections are suspended
     */
    public void performFailover(String db2Server) {
        // A null server means connections are suspended until a later call passes a server. A
        // non-null server switches the url and starts the failover delay timer.
        failoverInProgress = true;
        failoverTimer = System.currentTimeMillis();
        if (null != db2Server) {
           url = db2Server;
           suspendConnections = false;
        }
        else {
            suspendConnections = true;
        }
        try {
            // Pending returns are processed first, then idle connections are closed. Connections
            // still in use are marked expired, so they close on return instead of reaching the new
            // server.
            synchronized (dbConnections) {
               freeConnections();
               closeAllCachedConnections();
               expireAllConnections();
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "performFailover", 249, 0, e);
            }
        }
    }
    
    
    public boolean isFailoverInProgress() {
        return failoverInProgress;
    }
    
    
    public boolean areConnectionsSuspended() {
        return suspendConnections;
    }
    
    
    public long getFailoverTimer() {
       return failoverTimer;
    }
    
    
    public String getUrl() {
        return url;
    }


    /**
     * Get a connection object to use. Check for old dead connections. If no
     * connections are available then create one. If the connection count is too
     * high then wait for a connection to be made available.
     * @throws SQLException from the get connection.
     * @return Connection if available.
     */
    public java.sql.Connection getConnection (boolean highpriority) throws SQLException
    {
        long sTime =  System.currentTimeMillis();
        java.sql.Connection conn = null;
        boolean createConnection = false;
        boolean waitConnection = false;
        boolean isDb2ManualFailoverEnabled = Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled();
        boolean isDbConnThrottlingEnabled = Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled();

        try {
            // Each pass re-decides under the dbConnections lock whether to reuse, create or wait.
            // The wait itself happens on dbConnectionsToBeFreed after that lock is released, so
            // freeConnection and freeConnections can still run while this thread sleeps.
            while (true) { //enter the loop to get a connection from the list of cached connections, or create a new one if we aren't at the connection count limit.
                createConnection = false;
                waitConnection = false;
                synchronized (dbConnections) {
                    // Returned connections are moved into the idle list before anything else, so a
                    // connection freed moments ago can be reused on this pass instead of forcing a
                    // create or a wait.
                    freeConnections();
                    // Failover and suspension hold requests only when manual failover is enabled
                    // and no quit is pending. Otherwise requests go straight on to the normal pool
                    // logic, even during a failover.
                    if(isDb2ManualFailoverEnabled && (failoverInProgress || suspendConnections) && !Dispatch.isQuitRequested()) {
                        if (suspendConnections) {
                            waitConnection = true;
                        }
                        else if (failoverInProgress) {
                            // The delay setting is in seconds. For example, a setting of 30 holds
                            // requests until 30000 ms after performFailover ran. After that the
                            // first caller clears the flag and connects to the new url.
                            if ((failoverTimer + (Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_DELAY_TIMER.getLong() * 1000)) < System.currentTimeMillis()) {
                                failoverInProgress = false;
                                 if(XLog.isLoggable (XLog.WARNING)) {
                                   XLog.zIMPLwarning("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 351, 0, "Database failover complete, connecting to database " + url);
                                 }
                            }
                            else {
                                waitConnection = true;
                            }
                        }
                    }
                    if (!waitConnection) {
                        if (isDbConnThrottlingEnabled) {
                            //Update the current tier we are running in
                            getCurrentTier();
                            
                            // In-use count is connectionCount minus idle connections. With a step
                            // interval of 10 (Tier ONE = 10), 12 total connections and 3 idle, 9
                            // are in use. Since 9 < 10, an idle one is handed out. High-priority
                            // callers skip the tier check, but nobody reuses while throttling
                            // down.
                            if (!dbConnections.isEmpty() && (!isThrottleDown) && (highpriority || (connectionCount - dbConnections.size() < currentTier.value))) { // (there are db connections to cache and we are not throttling down) and (hp or (there are still open connections))
                                conn = dbConnections.remove (0);        // get one from the list
                            }
                            if (null == conn) { //nothing from the cached connections list
                                // A new connection is allowed below the tier value, or for high
                                // priority below maxConnectionCount. Neither is allowed while
                                // throttling down.
                                if ((connectionCount < currentTier.value || (highpriority && (connectionCount < maxConnectionCount))) && !isThrottleDown) { //we are ok to make another connection. (we have never reached the new connection limit) or (hp and we still have connections)
                                    createConnection = true;
                                    // The count is reserved under the lock before the slow connect
                                    // outside it, so concurrent callers see the slot as taken. It
                                    // is handed back on SQLException further down.
                                    ++connectionCount;
                                }
                                else { //at the connection limit for the current tier, or throttling down
                                    //Create a new connection if there are outstanding increments for it in either the Action or Monitor Move path.
                                    if ((conn == null) && !highpriority && !createConnection && !isThrottleDown) {
                                        //HAdR alarmable
                                        if (numbAllowedTierInc > 0 && currentTier != Tier.THREE) { //for the monitor move alarm which indicates we are not at tier 3 and we have had too many monitor moves...
                                            --numbAllowedTierInc;
                                            Stats.inc("DB.Connections.Tier.Increments.Immediate");
                                            //increment the current tier so we can actually make the connection, Reaching here means we are at the connection limit for the current tier...
                                            stepUpTier();
                                            createConnection = true;
                                            ++connectionCount;                      
                                        }
                                        else { //Action path
                                            //Schedule the alarm that decides, from the tier level and the connection count, whether to step up or throttle down
                                            WallClock.getInstance().addAlarm(ALARM_NAME_ACTION, Configuration.NTS_DB_POOL_STEP_INTERVAL_TIMER.getInt(), alarmThrottAction);
                                            waitConnection = true;
                                        }   
                                    }
                                    else{
                                        waitConnection = true;
                                    }
                                }
                            }
                        }
                        else { //DB Connection throttling is disabled, so try to get or make another connection without the consideration of tiers and adding connections incrementally...
                            // Without throttling, only maxConnectionCount bounds the pool.
                            // High-priority callers may create connections beyond it.
                            if (!dbConnections.isEmpty() && (highpriority || (connectionCount - dbConnections.size() <= maxConnectionCount))) { // (there are db connections to cache) and (hp or (there are still open connections))
                                conn = dbConnections.remove (0);        // get one from the list
                            }

                            if (null == conn) { //nothing from the cached connections list
                                // High priority may always create, so connectionCount can exceed
                                // maxConnectionCount on this path.
                                if ((connectionCount < maxConnectionCount) || highpriority) { //we are ok to make another connection. (we have never reached the new connection limit) or hp
                                    createConnection = true;
                                    ++connectionCount;
                                }
                                else {
                                    waitConnection = true;
                                }
                            }
                        }
                    }
                }

                if (null == conn) {
                    if (createConnection) {

                        // User and password are filled in from configuration only when connProps
                        // lacks them and the configured value is non-empty. connProps is shared,
                        // so once filled this applies to every later connection.
                        if (!isDerby) { //we are not derby, so first confirm that our user ids are set up (for 'normal' databases).
                            if ((null == connProps.get ("user")) && (!Configuration.NTS_DBUSER.getString ().isEmpty ())) {
                                connProps.put ("user", Configuration.NTS_DBUSER.getString ());
                            }
                            if ((null == connProps.get ("password")) && (!Configuration.NTS_DBPASSWORD.getString ().isEmpty ())) {
                                connProps.put ("password", Configuration.NTS_DBPASSWORD.getString ());
                            }
                        }
                        else if (Locale.getDefault ().toString ().matches ("[cC]\\..*")) {
                            connProps.put ("territory", "en_US");
                        }

                        try
                        {                            
                            // The connect runs outside the dbConnections lock, so a slow database
                            // does not block other callers from reusing idle connections.
                            conn = DriverManager.getConnection (url, connProps);
                        }
                        catch (SQLException sqle) {                           
                            // This releases the slot reserved before connecting, so a failed
                            // connect does not permanently shrink the pool.
                            synchronized (dbConnections) {
                                --connectionCount;
                            }
                            DatabaseStatus.reportException(sqle);
                            throw sqle;
                        }
                        
                        // A null result is treated as a failure. With throttling it raises
                        // DBConnectionsAllUsedException. Without throttling the loop simply runs
                        // again.
                        if (null == conn) { //failed to create a connection...
                            if(isDbConnThrottlingEnabled){
                                throw new DBConnectionsAllUsedException("There are no DB Connections available");
                            }
                            else if (XLog.isLoggable (XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 493, 0, "Unable to create a new database connection, so retrying immediately "
                                        + " allConnections.size()=" + allConnections.size() 
                                        + ", connectionCount=" + connectionCount 
                                        + ", dbConnections.size()=" + dbConnections.size() 
                                        + ", highpriority=" + highpriority       
                                        + ", maxConnectionCount=" + maxConnectionCount       
                                        + ", currentTier.getValue()=" + currentTier.getValue());      
                            }
                        }
                        else {
                           //Reset the connection failure indicator
                           DatabaseStatus.clearException();
                                                    
                           // The pool tracks connections by hashCode, mapped to the time after
                           // which the connection is closed instead of being reused. Any lookup
                           // elsewhere must use the same key.
                           allConnections.put (conn.hashCode (), PersistentStore.createDeathTimeStamp ());
                            
                           if (XLog.isLoggable (XLog.FINEST)) {
                               XLog.zIMPLfinest("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 479, 0, "Created a new connection " + conn.hashCode() 
                                       + "  allConnections.size()=" + allConnections.size() 
                                       + ", connectionCount=" + connectionCount 
                                       + ", dbConnections.size()=" + dbConnections.size() 
                                       + ", highpriority=" + highpriority       
                                       + ", maxConnectionCount=" + maxConnectionCount       
                                       + ", currentTier.getValue()=" + currentTier.getValue());      
                           }

                           //The connection is created. Now leave the while loop
                           break;
                        }
                    }
                    else if(waitConnection){
                        try {
                            if (XLog.isLoggable (XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 506, 0, "Not allowed to create a new database connection, so waiting to be notified about a free connection before retrying.  allConnections.size()=" 
                                        + allConnections.size() + ", connectionCount=" + connectionCount + ", dbConnections.size()=" + dbConnections.size() + ", highpriority=" + highpriority 
                                        + ", maxConnectionCount=" + maxConnectionCount + ", currentTier.getValue()=" + currentTier.getValue());                            
                            }
                            // The waiting-thread stat drives the constrained state. Reaching the
                            // entry threshold forces a re-evaluation, and the finally block checks
                            // the exit threshold after the wait.
                            Stats.inc("DB.Connections.Threads.Waiting");
                            if (!Constrained.getInstance().isDBConnectionWait()) {
                                if (Stats.getStat("DB.Connections.Threads.Waiting").getLongValue() >= Configuration.NTS_CONSTRAINT_DB_CONNECTION_WAIT_ENTRY.getInt()){
                                    Constrained.getInstance().forceConstrainedReevaluation();
                                }
                            }
                            // The stats are refreshed before blocking so monitoring shows the pool
                            // as it was while this thread waits.
                            Stats.setStat("DB.Connections", connectionCount);
                            Stats.setStat("DB.Connections.Idle", dbConnections.size());
                            Stats.setStat("DB.Connections.Current", connectionCount - dbConnections.size());
                            synchronized (dbConnectionsToBeFreed) {
                                if (!dbConnectionsToBeFreed.isEmpty()) {
                                    // A connection was returned since the pool was checked, so
                                    // go around the loop again without waiting.
                                }
                                else if(isDbConnThrottlingEnabled) {
                                    long initTime = System.currentTimeMillis();
                                    // Waking early does not end the request. Only a wait that
                                    // lasted the full waitInterval throws. Any earlier wake-up,
                                    // including a spurious one, sends the caller around the loop
                                    // again.
                                    dbConnectionsToBeFreed.wait(waitInterval);
                                    //If the full waitInterval passed without a connection becoming available then throw DBConnectionsAllUsedException
                                    if(System.currentTimeMillis() - initTime >= waitInterval)
                                        throw new DBConnectionsAllUsedException("Request for DB connection timed out.");
                                } else {
                                    // Without throttling the wait has no limit. It ends only on a
                                    // notify from freeConnection, freeConnections, stepUpTier or
                                    // throttleConnections.
                                    dbConnectionsToBeFreed.wait ();
                                }
                            }
                        }
                        finally {
                            // This runs on timeout and on interrupt too, so the waiting count
                            // cannot drift upward.
                            Stats.dec("DB.Connections.Threads.Waiting");
                            if (Constrained.getInstance().isDBConnectionWait()) {
                                if (Stats.getStat("DB.Connections.Threads.Waiting").getLongValue() <= Configuration.NTS_CONSTRAINT_DB_CONNECTION_WAIT_EXIT.getInt()){
                                    Constrained.getInstance().forceConstrainedReevaluation();
                                }
                            }
                        }
                    }
                    else {                        
                        // If neither flag is set and no connection was obtained, the method
                        // returns null instead of looping.
                        if (XLog.isLoggable (XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 557, 0, "How is conn null and neither createConnection (" 
                                    + createConnection +") or waitConnection (" + waitConnection + ") true?  This should never happen."
                                    + "  allConnections.size()=" + allConnections.size() 
                                    + ", connectionCount=" + connectionCount 
                                    + ", dbConnections.size()=" + dbConnections.size() 
                                    + ", highpriority=" + highpriority       
                                    + ", maxConnectionCount=" + maxConnectionCount       
                                    + ", currentTier.getValue()=" + currentTier.getValue());      
                        }
                        //break out of the while and return without a connection
                        break;
                    }
                }
                else {
                    //we have a connection in our cached connections list so leave the while loop
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported to callers as an SQLException, with the
            // InterruptedException as its cause.
            throw new SQLException ("Exception waiting for DB connection.", e);
        } finally {
            // Peak and pool stats are updated in finally, so they reflect the pool after
            // exceptions as well as on success.
            if (peakConnections < connectionCount) {
                peakConnections = connectionCount;
                Stats.setStat ("DB.Connections.Peak.Count", peakConnections);
                Stats.setStat ("DB.Connections.Peak.Time", new Date ().toString ());
            }
            Stats.setStat("DB.Connections", connectionCount);
            Stats.setStat("DB.Connections.Idle", dbConnections.size());
            Stats.setStat("DB.Connections.Current", connectionCount - dbConnections.size());
        }
        if (Configuration.NTS_DB_LOG_CONNECTIONS.getBoolean()) {
            if(XLog.isLoggable (XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getConnection", 586, 0, (System.currentTimeMillis() - sTime) + "ms" 
                        , "closed=" + ((conn != null) ? conn.isClosed() : "true b/c connection is null")
                        , "allConnections.size()=" + allConnections.size() 
                        , "connectionCount=" + connectionCount 
                        , "dbConnections.size()=" + dbConnections.size() 
                        , "highpriority=" + highpriority 
                        , "maxConnectionCount=" + maxConnectionCount 
                        , "currentTier.getValue()=" + currentTier.getValue());
            }
        }        
        return conn;
    }

    /**
     * Get an ITransactionListener that returns the connection to the pool
     * once its transaction has ended.
     */
    public ITransactionListener getTransactionListener (final java.sql.Connection conn) {
        // The listener returns the connection to the pool when the transaction ends, whether it
        // was committed or rolled back.
        return new ITransactionListener () {                
                public void onTransactionEnd(boolean commit) {
                    freeConnection(conn);
                }};
    }

    /**
     * Get transaction to use in this connection. Uses a NonClosingTransaction so
     * the connection is NOT closed after the transaction is committed or rolled back.
     * You should be return the connection yourself using freeConnection.
     * @param conn connection to use
     * @param autoCommit if true use auto commit otherwise the work is not committed
     * @return Transaction
     * @throws SQLException
     */
    public Transaction getTransaction (final java.sql.Connection conn
            , final boolean autoCommit) throws SQLException
    {
        // A NonClosingTransaction leaves the connection open, so the caller is responsible for
        // calling freeConnection.
        return new NonClosingTransaction (conn, autoCommit);
    }

    /**
     * Check to see if this connection has aged out
     * @param conn connection to check
     * @return true if the connection was closed
     */
    private boolean closeConnectionIfAgedOut (java.sql.Connection conn)
    {
        boolean connectionClosed = false;
        // A null connection counts as closed. This keeps it out of the pool, and connectionCount
        // is left unchanged.
        if(null == conn) {
            connectionClosed = true;
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "closeConnectionIfAgedOut", 647, 0, "DB connection is null",  new Exception());
            }
        }
        else { 
            Long deathTime = allConnections.get (conn.hashCode ()); //search for the connection in this pool(using connection.hashCode as the access index)
            //We need to verify now that the connection is not closed before we attempt to 
            //add it back into the pool
            try {
                // A connection whose closed state cannot be read is handled as closed and removed.
                connectionClosed = conn.isClosed();
            }
            catch (SQLException sqlEx) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory","closeConnectionIfAgedOut", 660, 0,
                            "Exception checking to see if the connection is closed. Connection=" + conn, sqlEx);
                }
                connectionClosed = true;
            }
            
            // The connection is retired when it is unknown to allConnections, past its death time,
            // or already closed. While throttling down or during a failover, every returned
            // connection is retired, which drains the pool.
            if (null == deathTime || deathTime < System.currentTimeMillis () || connectionClosed ||((isThrottleDown || failoverInProgress) )) { //the connection wasn't found OR the deathtime has passed OR the connection is closed OR we need to throttle down all connections OR a failover is occuring so refresh all connection...
                connectionClosed = true;
                try {
                    synchronized (dbConnections) {
                        allConnections.remove (conn.hashCode ());                        
                        //distinguish between throttling, failover and plain expiry to improve logging
                        if (isThrottleDown) {
                            if (XLog.isLoggable (XLog.FINER)) {
                                XLog.zIMPLfiner("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "closeConnectionIfAgedOut", 676, 0, "Expiring connection in order to forcefully throttle down connections, allConnections.size=" + allConnections.size() + " and connection=" + conn);
                            }
                        }
                        else if (failoverInProgress) {
                            if (XLog.isLoggable (XLog.FINER)) {
                                XLog.zIMPLfiner("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "closeConnectionIfAgedOut", 682, 0, "Closing connection because fail over is in progress: allConnections.size=" + allConnections.size() + " and connection=" + conn);                            
                            }
                        }
                        else if (XLog.isLoggable (XLog.FINER)) {
                                  XLog.zIMPLfiner("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "closeConnectionIfAgedOut", 687, 0, "Expiring connection. deathTime " +
                                        ((null == deathTime) ? 0 : deathTime) + " < " +
                                        System.currentTimeMillis () + ", allConnections.size=" + allConnections.size() + " and connection=" + conn);
                        }
                    }
                    // Closing happens outside the dbConnections lock. Only the bookkeeping removal
                    // is done under it.
                    conn.close ();
                }
                catch (SQLException sqlEx) {
                    if (XLog.isLoggable (XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "closeConnectionIfAgedOut", 696, 0, "Ignoring Exception since connection is closing connection=" + conn, sqlEx);
                    }
                }
                // Every retired connection gives back one unit of connectionCount. This includes
                // connections whose close threw an exception.
                synchronized (dbConnections) {
                    --connectionCount;
                }
                Stats.setStat ("DB.Connections", connectionCount);                
            }
        }        
        return connectionClosed;
    }
   
    /**
     * Closes a connection when we are done with it.  This method does not actually close the connection, but marks itself
     * available so it can either be reused, or closed if the lifespan is about to expire
     * @param conn connection to free
     */
    public void freeConnection (java.sql.Connection conn)
    {
        // Connections retired here never reach the to-be-freed list, so they are not checked again
        // in freeConnections.
        if (!closeConnectionIfAgedOut(conn)) //Don't want to add a connection to dbConnectionsToBeFreed, if it will be closed during freeConnections().
        {
            synchronized (dbConnectionsToBeFreed) {
                dbConnectionsToBeFreed.add(conn);
                // One waiter is woken per returned connection. It can take that connection on its
                // next pass.
                dbConnectionsToBeFreed.notify();
            }
        }
    }

    /**
     * Closes any free connections
     */
    public void closeAllCachedConnections()
    {           
        synchronized (dbConnections) {
            java.sql.Connection conn;

            // The size is taken before the loop so connectionCount drops by exactly the number of
            // idle connections closed.
            int connectionsToClose = dbConnections.size();
            while (!dbConnections.isEmpty ()) {
                conn = dbConnections.remove (0);

                // Removing the entry keeps allConnections consistent with connectionCount. Close
                // failures are ignored because the connection is dropped either way.
                allConnections.remove (conn.hashCode ());

                try {
                    //Disconnect the connection from the DB
                    conn.close ();
                }
                catch (Exception closeEx) {
                    // do nothing
                }
            }
            connectionCount -= connectionsToClose;
        }                
    }
    
    /**
     * Check for connections to free and mark them available.
     */
    private void freeConnections ()
    {
        // The pending list is copied and cleared under its own lock, then checked outside it. The
        // slow age and close checks therefore never hold up freeConnection. getConnection already
        // holds dbConnections when calling here, so that lock is taken first.
        List<Connection> dbConnectionsToBeFreedTemp = new ArrayList<>();
        
        synchronized(dbConnectionsToBeFreed) {
            if(!dbConnectionsToBeFreed.isEmpty()){
                dbConnectionsToBeFreedTemp.addAll(dbConnectionsToBeFreed);
                dbConnectionsToBeFreed.clear();
                // When several connections came back, all waiters are woken so each can try to
                // claim one.
                if(1 == dbConnectionsToBeFreedTemp.size()){
                    dbConnectionsToBeFreed.notify();
                }
                else {
                    dbConnectionsToBeFreed.notifyAll();
                }
            }
            
            // If we're in a throttle down situation as far as DB connections, 
            // once the number of connections in use is back below 70% of the
            // first tier value, we stop throttling down.
            if (isThrottleDown && (connectionCount - dbConnections.size()) <= (float)Tier.ONE.value * .7f) {
                isThrottleDown = false;
                //Ensure any requests that are waiting for connections are notified so they can request a new connection
                dbConnectionsToBeFreed.notifyAll ();
            }
        }
        
        synchronized (dbConnections) {
            if(!dbConnectionsToBeFreedTemp.isEmpty()){
                for(Connection connToFree: dbConnectionsToBeFreedTemp){
                    // Connections that are aged out, closed, or caught by throttle-down or
                    // failover are closed here and are not returned to the idle list.
                    if (!closeConnectionIfAgedOut(connToFree)) { //server aged connection not yet expired.
                        dbConnections.add(connToFree); //place that connection in the dbConnections list.
                    }
                }
            }
        }        
               
    }    
    
    /**
     * Expire all connections
     * 
     */
    private void expireAllConnections () {
        synchronized (dbConnections) {
            
            try {
                // A death time of 0 is always in the past. Every tracked connection, including
                // ones currently in use, is therefore closed on its next return instead of being
                // reused.
                Long newValue = Long.valueOf (0L);
                for(int key : allConnections.keySet()){
                    allConnections.put(key, newValue);
                }
            } catch (Exception e) {
                if (XLog.isLoggable (XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "expireAllConnections", 823, 0, e);
                }
            }
        }
    }
    
    

    /**
     * Step the current tier down once the number of connections in use has dropped
     * far enough below the lower tier value.
     * 
     */
    public void getCurrentTier () {                         
        //if we have decreased below the first tier stepdown value, then step down...
        if(((currentTier == Tier.TWO || currentTier == Tier.THREE)
                && ((connectionCount - dbConnections.size()) <= (Tier.ONE.value - Configuration.NTS_DB_CONNECTION_THROTTLING_DECREMENT_CONST.getInt() ))) ) {
            if (XLog.isLoggable (XLog.INFO)){
                XLog.zIMPLinfo("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getCurrentTier", 840, 0, "DB connection throttling changing from " + currentTier + " to Tier ONE.");
            }
            currentTier = Tier.ONE;
            Stats.inc("DB.Connections.Tier.Decrements");
            Stats.dec("DB.Connections.Tier.Level");
        }
        
        //if we have decreased below the second tier stepdown value, then step down from tier three to tier two
        if(currentTier == Tier.THREE 
                && ((connectionCount - dbConnections.size()) <= (Tier.TWO.value - Configuration.NTS_DB_CONNECTION_THROTTLING_DECREMENT_CONST.getInt())) ) { 
            if (XLog.isLoggable (XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "getCurrentTier", 849, 0, "DB connection throttling changing from " + currentTier + " to Tier TWO.");}
            currentTier = Tier.TWO;
            Stats.inc("DB.Connections.Tier.Decrements");
            Stats.dec("DB.Connections.Tier.Level");
        }
    }

    /**
     * Called as the throttling alarm goes off.  Increase the tier by one based on the current connection count.
     */
    public void stepUpTier ()  {
        Stats.inc("DB.Connections.Tier.Increments");
        Stats.inc("DB.Connections.Tier.Level");
        // A step-up happens only when connectionCount has reached the current tier limit. The
        // increment and level stats change even when the tier stays the same.
        switch (currentTier) {
        case ONE:
            if (connectionCount >= Tier.ONE.value)  {
                currentTier = Tier.TWO;
                if (XLog.isLoggable (XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "stepUpTier", 871, 0, "Stepping DB connection throttling from Tier ONE to Tier TWO.");
                }
            }
            break;
        case TWO:
            if (connectionCount >= Tier.TWO.value)  {
                currentTier = Tier.THREE;
                if (XLog.isLoggable (XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "stepUpTier", 878, 0, "Stepping DB connection throttling from Tier TWO to Tier THREE.");
                }
            }
            break;
        case THREE:
            break;
        default:
            //We are lower than Tier 1, so just jump up
            currentTier = Tier.ONE;
            break;
        }
        //wake up waiting requests if the connections in use are within the tier limit
        if ((connectionCount - dbConnections.size()) <= currentTier.getValue()) {
            synchronized (dbConnectionsToBeFreed) {
                dbConnectionsToBeFreed.notifyAll();
            }
        }
    }

    /**
     * Immediately change to tier1 and only allow the number of connections defined by the Tier 1 value.
     * This method should be used to immediately reduce the DB connection count. All connections after any that are currently in use will 
     * be closed immediately throttling the number of connections down to the Tier 1 value.  
     * @param bool True to throttle down False to stop throttling
     */
    public void throttleConnections (boolean bool)  {
        // Throttle-down clears any pending monitor-move increases and forces Tier ONE. Connections
        // are then closed as they are returned, until freeConnections sees usage at 70% of Tier
        // ONE.
        if (Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled() && bool && !isThrottleDown) {
            if (XLog.isLoggable (XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "DriverManagerPoolingConnectionFactory", "throttleConnections", 906, 0, 
                        "Throttling DB connections down to tier 1. Current connection count=" + connectionCount + 
                        " dbConnectionsToBeFreed=" + dbConnectionsToBeFreed.size() + 
                        " dbConnections=" + dbConnections.size());
            }
            //Drop straight to tier one and close connections as they are freed
            numbAllowedTierInc = 0;
            isThrottleDown = true;
            currentTier = Tier.ONE;
            Stats.setStat("DB.Connections.Tier.Level", 1);
            // The decrement stat is raised by 2 here, whatever tier the pool was actually in
            // before.
            Stats.addToStat("DB.Connections.Tier.Decrements", 2);
            Stats.inc("DB.Connections.Throttle_Down.Count");  
        }
        else if (!bool) {
            // Waiters are woken only if throttle-down was actually active, since otherwise nobody
            // is blocked by it.
            boolean tempThrott = isThrottleDown;
            isThrottleDown = false;  
            if ( tempThrott )
            {
                //Ensure any requests that are waiting for connections are notified so they can request a new connection
                synchronized (dbConnectionsToBeFreed) {
                    dbConnectionsToBeFreed.notifyAll ();
                }
            }                
        }
    }

    /**
     * Get the connection properties. (user, client user, timeout)
     * @return String properties for this connection.
     */
    private String getConnectionProperties ()
    {
        // Only these named properties are reported, so the password is never included.
        return "user=" + connProps.getProperty ("user")
           + ", clientUser=" + connProps.getProperty ("clientUser")
           + ", currentLockTimeout=" + connProps.get ("currentLockTimeout")
           + ", loginTimeout=" + connProps.getProperty ("loginTimeout");
    }

    /**
     * Print status of this pool
     * @param tellCmd admin command to print to
     */
    public void printStatus (AbstractAddinCommand tellCmd)
    {
        tellCmd.printMessage ("########## Database Connection Pool (" + new Date () + ") ##########");
        tellCmd.printMessage ("Description: Memory state of the DB Connection Pool.");
        tellCmd.printMessage ("Connection URL: " + url);
        tellCmd.printMessage ("Connection parameters: " + getConnectionProperties ());
        tellCmd.printMessage ("Connections available: " + dbConnections.size ());
        tellCmd.printMessage ("Connections to be made available: " + dbConnectionsToBeFreed.size());
        tellCmd.printMessage ("Total number of connections: " + connectionCount);
        tellCmd.printMessage ("Max connection count: " + maxConnectionCount);
        tellCmd.printMessage ("Peak connections: " + peakConnections);
        tellCmd.printMessage ("DB Connection Throttling Enabled: " + Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled());
        tellCmd.printMessage ("Current tier: " + currentTier);
        tellCmd.printMessage ("DB Connection Throttle Down Enabled: " + (Configuration.NTS_DB_CONNECTION_THROTTLE_DOWN.getBoolean() &&
                                                                         Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled()));
        tellCmd.printMessage ("Is DB Connection Throttling Down: " + isThrottleDown);
        tellCmd.printMessage ("Failover in progress: " + failoverInProgress);
        tellCmd.printMessage ("");
        tellCmd.printMessage ("-- allConnections (" + new Date () + ") (" + allConnections.size () + " entries) --");
        tellCmd.flushOutputStream ();

        // Expiration times are epoch milliseconds. A value of 0 means the connection was expired
        // by a failover.
        for (int key : allConnections.keySet ()) {
            tellCmd.printMessage ("Connection: " + key + " Expiration Time: " + allConnections.get (key));     
        }
    }
    
    /**
     * Gets the DB connection pool info needed by XSH
     * @param dbUrl
     * @param dbProperties
     */
    public void getDBPoolGetURLandConnectionProprerties (StringBuilder dbUrl, StringBuilder dbProperties){
        // Both builders are cleared first, so any earlier contents are replaced rather than
        // appended to.
        dbUrl.setLength(0);
        dbUrl.append(this.url);
        dbProperties.setLength(0);
        dbProperties.append(this.getConnectionProperties());
    }
}
