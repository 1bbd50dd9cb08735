package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.HttpTaskManager;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 ***********************************************************************************************************************
 * This singleton class manages all the connections that exist between devices and the server.
 ***********************************************************************************************************************
 */
public final class ConnectionManager {

    /*
     *******************************************************************************************************************
     * These Maps (read: Hashtables) contain all the data for the ConnectionManager.
     *******************************************************************************************************************
     */
    private final Map<String /*host address + port + type*/, ConnectionListener> mapConnectionListener = 
                                                                            new HashMap<String, ConnectionListener>();
    /**
     * Two-level map: userId to a per-user map of connectionKey to Connection. Callers lock
     * mapConnection only long enough to fetch or replace a per-user map, then lock that per-user
     * map for its contents, so work for one user does not block others. A per-user map is never
     * read or changed without holding its own monitor.
     */
    private final Map<String /*userId*/, Map<String /*connectionKey*/, Connection>> mapConnection = 
            new HashMap<String, Map<String/*connectioKey*/,Connection>>();
    /**
     * Keyed by the SocketChannel of a request. Entries are added by
     * setConnectionUserDeviceAction() and stay until removeConnectionUserDeviceAction() is called
     * for the same channel; nothing else here clears them, shutdown() included.
     */
    private final Map<SocketChannel, ConnectionUserDeviceAction> mapChannel2CUDA = 
            new HashMap<SocketChannel, ConnectionUserDeviceAction>();
    /**
     * Keyed by ConnectionHTTPSender.getConnectionHTTPSenderKey(ip, port). Every sender put here
     * has had startup() called, so whoever removes one must call shutdown() on it.
     */
    private final Map<String /*host IP + port*/, ConnectionHTTPSender> mapConnectionHTTPSender =
            new HashMap<String /*host IP + port*/, ConnectionHTTPSender>();
    
    /**
     * Replaced on every startup() and set to null by shutdown(). enqueueSocketHolder() and
     * removeSocketHolder() return false while it is null.
     */
    SocketHolderDelayQueueRunnable  socketHolderDelayQueueRunnable = null;
    /**
     * Eagerly created, so getInstance() never returns null and needs no locking. All state below
     * lives in this one object for the life of the process.
     */
    private static final ConnectionManager instance = new ConnectionManager();
    
    /*
     *******************************************************************************************************************
     * Private constructor for this singleton class, accessible only statically via getInstance().
     *******************************************************************************************************************
     */
    private ConnectionManager() {
    }
    
    public static ConnectionManager getInstance() {
        return instance;
    }
    
    /*
     *******************************************************************************************************************
     * Start up the ConnectionManager.  The ConnectionManager begins to listen to all sockets needed by the servlet.
     *******************************************************************************************************************
     */
    public void startup()
            throws ComponentNotStartedException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionManager", "startup", 88, 0);
        }

        // ensure that all actions are enabled
        Actions.setActionsEnabled();

        // ensure that the SocketHolderDelayQueueRunnable is running
        if (null != this.socketHolderDelayQueueRunnable) {
            // we're starting up and it's already running - shut it down first, then start it again below
            this.socketHolderDelayQueueRunnable.shutdown(10000);
        }
        // A fresh runnable is built on every startup, because a runnable that has been shut down
        // is not reused.
        this.socketHolderDelayQueueRunnable = 
                new SocketHolderDelayQueueRunnable();
        this.socketHolderDelayQueueRunnable.startup();
        // The runnable must be running before any sender is started, since senders may enqueue
        // SocketHolders right away through enqueueSocketHolder().
        ThreadPool.getInstance().run(
                ThreadPool.THREAD_TYPE_DELQ, 
                null, null, 
                "ScktHldr", 
                null, 
                false, 
                this.socketHolderDelayQueueRunnable, 
                null, null);
        
        // initialize the ConnectionSMSSender
        if (Configuration.NTS_PUSH_ENABLE_SMS.getBoolean()) {
            ConnectionSMSSender.getInstance().startup();
        }

        // initialize the ConnectionNotificationSenderAPNS
    	ConnectionNotificationSenderAPNS.getInstance().startup();

        // initialize the ConnectionNotificationSenderFCM
        ConnectionNotificationSenderFCM.getInstance().startup();
        
        // initialize the ServerSocket for push requests
        if (Configuration.NTS_PUSH_ENABLE_TCP.getBoolean() && 
                (0 < Configuration.NTS_PORT_PUSH_TCP.getInt())) {
            // Listener type 2 is the push TCP listener and type 1 is the traveler listener;
            // getConnectionListener() uses the same numbers. A failure to bind aborts startup with
            // an exception. Any senders already started above are not stopped on that path.
            if (!startupListener(
                    Configuration.NTS_HOST_IP_ADDR.getString(), 
                    Configuration.NTS_PORT_PUSH_TCP.getInt(), 
                    2)) {
                throw new ComponentNotStartedException( 
                        "Unable to establish the socket to listen on host " +
                                Configuration.NTS_HOST_IP_ADDR.getString() + " on port " + 
                                Configuration.NTS_PORT_PUSH_TCP.getInt() + ".",
                                true);
            }
        }

        // initialize the ServerSocket for traveler (HTTP server --> servlet)
        if (0 < Configuration.NTS_PORT_TRAVELER.getInt()) {
            if (!startupListener(
                    Configuration.NTS_HOST_IP_ADDR.getString(), 
                    Configuration.NTS_PORT_TRAVELER.getInt(), 
                    1)) {
                throw new ComponentNotStartedException(
                        "Unable to establish the socket to listen on host " +
                                Configuration.NTS_HOST_IP_ADDR.getString() + " on port " + 
                                Configuration.NTS_PORT_TRAVELER.getInt() + ".",
                                true);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "startup", 149, 0);
        }
    }

    /*
     *******************************************************************************************************************
     * Shutdown the ConnectionManager for the given maximum amount of time.  Close all existing connections that exist 
     * between devices and the server, as well as all sockets that the servlet uses.
     * 
     * @param msTimeToWait the maximum number of milliseconds to wait for the ConnectionManager to shutdown and
     * cleanup.
     *******************************************************************************************************************
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 161, 0,
                    "Wait up to " + msTimeToWait + "ms");
        }
        
        // track the start time of the shutdown so that we don't exceed the max wait time
        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;
        // Each stage gets half of the time still left, but never less than 1000ms. For example,
        // with msTimeToWait = 10000 the listeners get 5000ms; if they use 3000ms, the SMS sender
        // gets max(1000, 7000/2) = 3500ms. Once the budget runs out, each later stage still gets
        // 1000ms, so the total can go past msTimeToWait.
        long timeComponentAllowed = Math.max( 1000, (timeRemaining / 2) );
        
        // shutdown the connection listeners
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 166, 0, 
                    "Shutting down ConnectionManager's ConnectionListeners.  Allowing " + timeComponentAllowed + 
                    "ms.");
        }
        try {
            synchronized (this.mapConnectionListener) {
                for (ConnectionListener cl : this.mapConnectionListener.values()) {
                    try {
                        // Here timeRemaining / 2 is used directly rather than
                        // timeComponentAllowed, so it can reach zero or go negative once the
                        // budget is used up. Each listener gets half of whatever is left after the
                        // previous one finished.
                        cl.shutdown(timeRemaining / 2);
                    } catch (Exception rte) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 179, 0,
                                    "Error shutting down " + cl, rte);
                        }                        
                    } finally {
                        // The remaining time is recomputed after every listener, whether its
                        // shutdown succeeded or threw, so the next listener's share reflects the
                        // real elapsed time.
                        timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                    }
                }
                // Cleared while still holding the lock, so getConnectionListener() cannot return a
                // listener that has been shut down.
                this.mapConnectionListener.clear();  // all listeners have been shutdown now!
            }
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
        
        // shutdown the SMS sender
        timeComponentAllowed = Math.max( 1000, (timeRemaining / 2) );
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 195, 0, 
                    "Shutting down ConnectionManager's ConnectionSMSSender.  Allowing " + timeComponentAllowed + "ms.");
        }
        try {
            ConnectionSMSSender.getInstance().shutdown(timeComponentAllowed);
        } catch (Exception rte) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 202, 0,
                        "Error shutting down " + ConnectionSMSSender.getInstance(), rte);
            }            
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
        
        // shutdown the FCM push sender
        timeComponentAllowed = Math.max( 1000, (timeRemaining / 2) );
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 210, 0, 
                    "Shutting down ConnectionManager's ConnectionNotificationSenderFCM.  Allowing " + 
                    timeComponentAllowed + "ms.");
        }
        try {
            ConnectionNotificationSenderFCM.getInstance().shutdown(timeComponentAllowed);
        } catch (Exception rte) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 218, 0,
                        "Error shutting down " + ConnectionNotificationSenderFCM.getInstance(), rte);
            }            
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }

        // shutdown the APNS push sender
        timeComponentAllowed = Math.max( 1000, (timeRemaining / 2) );
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 226, 0, 
                    "Shutting down ConnectionManager's ConnectionNotificationSenderAPNS.  Allowing " + 
                    timeComponentAllowed + "ms.");
        }
        try {
            ConnectionNotificationSenderAPNS.getInstance().shutdown(timeComponentAllowed);
        } catch (Exception rte) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 234, 0,
                        "Error shutting down " + ConnectionNotificationSenderAPNS.getInstance(), rte);
            }
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
        
        // abort all existing HTTP connections
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 250, 0, 
                    "Shutting down ConnectionManager's Connections by aborting them.  Allowing " + timeRemaining + 
                    "ms.");
        }
        try {
            // An empty userId together with an empty key prefix matches every registered HTTP
            // connection of every user. Type 3 is the response type sent to the HTTP server for
            // each of them. This runs before the senders are closed below, so those abort messages
            // can still go out.
            abortConnection( null,  "", "", 3 );
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }
                
        // close all HTTP senders (other servers are sent a quit message first)
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 260, 0,
                    "Shutting down ConnectionManager's ConnectionHTTPSenders.  Allowing " + timeRemaining + "ms.");
        }
        try {
            // This key identifies this server's own sender. It still gets shut down, but it is not
            // sent the quit message meant for other servers.
            String keySelf = 
                    ConnectionHTTPSender.getConnectionHTTPSenderKey(
                            Configuration.NTS_HOST_IP_ADDR.getString(),
                            Configuration.NTS_PORT_TRAVELER.getInt());
            synchronized (this.mapConnectionHTTPSender) {
                if (!(this.mapConnectionHTTPSender.isEmpty())) {
                    Iterator<Map.Entry<String, ConnectionHTTPSender>> iter = 
                            this.mapConnectionHTTPSender.entrySet().iterator();
                    Map.Entry<String, ConnectionHTTPSender> entry;
                    ConnectionHTTPSender connectionHTTPSender;
                    while (iter.hasNext()) {
                        entry = iter.next();
                        // The entry is removed before its sender is shut down. If shutdown throws,
                        // the entry is still gone, and the map is never left holding a sender that
                        // has been shut down.
                        iter.remove();
                        connectionHTTPSender = entry.getValue();
                        if (null != connectionHTTPSender) {
                            try {
                                if (!keySelf.equals(entry.getKey())) {
                                    connectionHTTPSender.sendMessage(
                                            new NTSServletQuitSerializable(), 
                                            true);
                                }
                                connectionHTTPSender.shutdown();
                                connectionHTTPSender = null;
                            } catch (Exception rte) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 293, 0,
                                            "Error shutting down " + connectionHTTPSender, rte);
                                }                        
                            } finally {
                                connectionHTTPSender = null;
                            }
                        } else {  // null == connectionHTTPSender
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 302, 0,
                                        "Retrieve null connectionHTTPSender for key of " + entry.getKey());
                            }
                        } 
                    }
                    // The iterator has already removed every entry; this clear only adds
                    // certainty.
                    this.mapConnectionHTTPSender.clear();
                }
            }
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }

        // close the and clear the regular connections
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 321, 0,
                    "Shutting down ConnectionManager's Connections by closing them.  Allowing " + timeRemaining + "ms.");
        }
        try {
            // Type 0 with a null originator closes every connection. The clear() that follows
            // catches any connection registered while the close was in progress.
            closeConnections(0,  null);
            synchronized (this.mapConnection) {
                this.mapConnection.clear();
            }
        } finally {
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        }

        // shutdown the SocketHolderDelayQueueRunnable
        if (null != this.socketHolderDelayQueueRunnable) {
            // This call is given the full msTimeToWait instead of the time remaining, so this
            // stage alone can take as long as the whole budget.
            this.socketHolderDelayQueueRunnable.shutdown(msTimeToWait);
            this.socketHolderDelayQueueRunnable = null;
        }
        
        // quit the HTTP task if configured to, unless Domino is already quitting
        if (Configuration.NTS_AUTOSTOP_HTTP.getBoolean()) {
            // Quitting the HTTP task is asked for only when there is no native access or the
            // server is not already quitting. Either way it is only requested through
            // setQuitNeeded(), not waited on.
            if ((null == Dispatch.getNativeAccess()) || 
                    !(Dispatch.getNativeAccess().isDominoQuitting())) {
                try {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 348, 0,
                                "Quitting HTTP task (from ConnectionManager).  Allowing " + timeRemaining + "ms.");
                    }
                    HttpTaskManager.getInstance().setQuitNeeded();
                } catch (Exception ex) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 353, 0,
                                "Error quitting HTTP task", ex);
                    }
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "shutdown", 357, 0,
                    "Wait up to " + msTimeToWait + "ms",
                    "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /*
     *******************************************************************************************************************
     * Calculate the connection key for this connection.  The connection key is used as the key into the Hashtable for 
     * all currently registered connections with ConnectionManager.
     * 
     * @param userId the username from the request
     * @param deviceId the deviceID from the request
     * @param deviceType the deviceType as a DeviceType from the request
     * @param action the requested action
     * @param command the command within the action requested
     * @param collectionId the collectionId of the SyncML Sync command
     * @param clientId the clientId of this particular connection
     * @return the unique-per-connection key to the Connection to be used at the Hashtable key
     *******************************************************************************************************************
     */
    public static String calculateConnectionKey(
            String userId,
            String deviceId,
            DeviceType deviceType,
            long action,
            String command,
            String collectionId,
            String clientId) {
        // The parts are joined with no separators, so different splits of the same characters
        // produce the same key. The key always begins with userId, which lets the prefix-matching
        // lookups select connections by user and device.
        StringBuilder sb = new StringBuilder( 512 );
        sb.append(userId);
        if ((null != deviceId) && (!(deviceId.isEmpty()))) {
            sb.append(deviceId);
        }
        sb.append( Actions.getActionsString(action) );
        if ((null != command) && (!(command.isEmpty()))) {
            sb.append(command);
        }
        // collectionId is appended only for EAS devices that sync in parallel. That gives each
        // collection its own key, so parallel syncs of different collections do not replace one
        // another in registerConnection().
        if ( (null != collectionId) && (!(collectionId.isEmpty())) && 
                (null != deviceType) && deviceType.isEASDeviceThatSyncsInParallel() ) {
            sb.append(collectionId);
        }
        if ((null != clientId) && (!(clientId.isEmpty()))) {
            sb.append(clientId);
        }
        // all other actions are made unique per thread
        if (( 32L != action ) && 
                ( 64L != action ) && 
                ( 268435456L != action ) && 
                ( 536870912L != action ) && 
                ( 2048L != action ) && 
                ( 4096L != action )) {
            sb.append( Thread.currentThread().getName() );
        }
        
        return sb.toString();
    }

    /*
     *******************************************************************************************************************
     * Set the ConnectionUserDeviceAction for the connection using this socket channel.  It is expected that
     * removeConnectionUserDeviceAction() is called when this connection is closing.
     * 
     * @param channel the SocketChannel for this request for which the user, device, and action are being registered
     * @param userID the username from the request
     * @param deviceID the deviceID from the request
     * @param action the requested action
     * @param connectionKey the connection key that will be used when registering the Connection
     *******************************************************************************************************************
     */
    public void setConnectionUserDeviceAction(
            SocketChannel channel,
            String userID,
            String deviceID,
            long action,
            String connectionKey) {
        // If any argument is null, nothing is stored and only a FINEST trace with a stack is
        // logged. A later get for that channel then returns null.
        if ((null != channel) && (null != userID) && (null != deviceID) && (null != connectionKey)) {
            synchronized (this.mapChannel2CUDA) {
                this.mapChannel2CUDA.put(
                        channel,  
                        new ConnectionUserDeviceAction(userID, deviceID, action, connectionKey));
            }
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "setConnectionUserDeviceAction", 430, 0,
                        "Parameter was null and should not be: channel = " + channel + ", userID = " + userID +
                        ", deviceID = " + deviceID + ", and connectionKey = " + connectionKey, new Exception());
            }
        }
    }
    
    /*
     *******************************************************************************************************************
     * Get the connectionUserDeviceAction associated with the given socket channel.  This method should 
     * be called after it has been set using setConnectionUserDeviceAction() above.
     * 
     * @param channel the SocketChannel associated with a particular request
     * @return the corresponding ConnectionUserDeviceAction, which should not be null but could be.
     *******************************************************************************************************************
     */
    public ConnectionUserDeviceAction getConnectionUserDeviceAction(SocketChannel channel) {
        // A null channel returns null instead of letting HashMap.get accept a null key.
        if (null == channel) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "getConnectionUserDeviceAction", 451, 0,
                        "channel is null", new Exception("channel is null") );
            }
            return null;
        }
        
        ConnectionUserDeviceAction cuda;
        synchronized (this.mapChannel2CUDA) {
            cuda = this.mapChannel2CUDA.get(channel);
        }
        return cuda;
    }

    /*
     *******************************************************************************************************************
     * Remove the connectionUserDeviceAction associated with the given socket channel.
     * 
     * @param channel the SocketChannel associated with a particular request
     * @return the corresponding ConnectionUserDeviceAction, which should not be null but could be.
     *******************************************************************************************************************
     */
    public ConnectionUserDeviceAction removeConnectionUserDeviceAction(SocketChannel channel) {
        if (null == channel) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "removeConnectionUserDeviceAction", 470, 0,
                        "channel is null", new Exception("channel is null") );
            }
            return null;
        }
        
        ConnectionUserDeviceAction cuda;
        synchronized (this.mapChannel2CUDA) {
            // Callers must call this when the request's connection closes, since this is the only
            // place mapChannel2CUDA entries are removed.
            cuda = this.mapChannel2CUDA.remove(channel);
        }
        return cuda;
    }
    
    /*
     *******************************************************************************************************************
     * Close the given type of connections, with optional matching for the originatorID as well.  Matches and closes all
     * of the Connections in mapConnection that match the given type and originatorID.  Users left without any
     * connections are removed from mapConnection.
     * 
     * @param _type the type of connections to close, or 0 for all types
     * @param originatorID the originatorID of the connections to close, or null for any
     *******************************************************************************************************************
     */
    public void closeConnections(
        int _type, 
        String originatorID) {
        int numConnectionsShutdown = 0;
        List<Connection> listConnectionsToClose = new ArrayList<Connection>();
        Set<String> setMapConnectionKeys = new HashSet<String>();
        synchronized (this.mapConnection) {
            // The userIds are copied so mapConnection is locked only briefly. Users added after
            // this copy are not visited.
            setMapConnectionKeys.addAll( this.mapConnection.keySet() );  // ensure that mapConnection isn't synchronized for long
        }
        if (!(setMapConnectionKeys.isEmpty())) {
            Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
            for (String _connectionUserId : setMapConnectionKeys) {
                mapConnectionUser = null;
                synchronized (this.mapConnection) {
                    // The user may have been removed after the copy was taken; a null here is
                    // skipped.
                    mapConnectionUser = this.mapConnection.get(_connectionUserId);
                }
                if (null != mapConnectionUser) {
                    boolean isMapConnectionUserEmpty = false;
                    synchronized (mapConnectionUser) {
                        Iterator<Connection> connectionsIter = mapConnectionUser.values().iterator();
                        Connection connection;
                        while (connectionsIter.hasNext()) {
                            connection = connectionsIter.next();
                            if (null != connection) {
                                // Type 0 matches every type and a null originatorID matches every
                                // originator, so closeConnections(0, null) closes everything.
                                if ( (0 == _type || _type == connection.type) &&
                                        (null == originatorID || originatorID.equals(connection.originatorID))) {
                                    connectionsIter.remove();
                                    listConnectionsToClose.add( connection );
                                }
                            }
                        }
                        // The emptiness check is read while still holding the per-user lock, so it
                        // matches the state just after the removals.
                        isMapConnectionUserEmpty = mapConnectionUser.isEmpty();
                    }
                    if (isMapConnectionUserEmpty) {
                        // remove the empty mapConnectionUser for this userId
                        removeUserFromMapConnection(_connectionUserId);
                    }
                    if (!(listConnectionsToClose.isEmpty())) {
                        // close the listed connections
                        for (Connection connection: listConnectionsToClose) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "closeConnections", 546, 0,
                                        "Closing connections of type " + _type + " with originator ID " + originatorID +
                                        " causing the shutdown of connection (" + connection + ")");
                            }
                            // Only connections counted at registration are decremented, so the
                            // Count stats never go below the number actually registered.
                            if (connection.bConnectionRegistered) {
                                Stats.dec("ConnectionManager.Count.Total");
                                Stats.dec("ConnectionManager.Count." +
                                        Actions.getActionsString( connection.reqAction ));                        
                            }
                            // The flag is set before shutdown, so a later unregisterConnection()
                            // for this connection returns true right away and does not decrement
                            // the counts again.
                            connection.bConnectionUnregistered = true;
                            connection.shutdown(false);
                            numConnectionsShutdown++;
                            if (connection.bRequiresShutdownPostProcessing) {
                                connection.shutdownPostProcessing();  // outside of synchronized block for connections...
                            }
                        }
                        // The list is cleared for each user, so every connection is closed exactly
                        // once even though the list is reused across users.
                        listConnectionsToClose.clear();
                    }
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "closeConnections", 568, 0,
                    _type, "originatorID=" + originatorID, "numConnectionsShutdown=" + numConnectionsShutdown);
        }
    }
    
    /*
     *******************************************************************************************************************
     * For the given user, get the active Connection based on the given connection key.  This connection is then removed
     * from the ConnectionManager's Hashtable.
     * 
     * @param action the action for which the Connection was created 
     * @param connectionUserId for which the Connection was created and is being retrieved
     * @param connectionKey the key for the Connection
     * @return the corresponding Connection based on the given connection key if found or null if not
     *******************************************************************************************************************
     */
    public Connection getConnection(
            long action,
            String connectionUserId,
            String connectionKey
            ) {
        // This lookup also unregisters: a connection it finds is removed from the map, decremented
        // from the stats, and marked unregistered. A second call with the same key returns null.
        Connection connection = null;
        if (null != connectionUserId && !(connectionUserId.isEmpty())) {
            if (null != connectionKey && !(connectionKey.isEmpty())) {
                Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
                synchronized (this.mapConnection) {
                    mapConnectionUser = this.mapConnection.get(connectionUserId);
                }
                if (null != mapConnectionUser) {
                    // synchronize only on the user-specific map so that accesses for other users are less blocked
                    synchronized (mapConnectionUser) {
                        // remove() returns null when the key is absent, and the method then
                        // returns null without touching the stats.
                        connection = mapConnectionUser.remove(connectionKey);
                    }
                    if (null != connection) {
                        if (connection.bConnectionRegistered) {
                            Stats.dec("ConnectionManager.Count.Total");
                            Stats.dec("ConnectionManager.Count." +
                                    Actions.getActionsString( connection.reqAction ));                        
                        }
                        connection.bConnectionUnregistered = true;
                    }
                    // NOTE: we aren't removing the empty mapConnectionUser for this userId in the
                    //       master mapConnection
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 614, 0,
                                "action=" + Actions.getActionsString(action), 
                                "connectionUserId=" + connectionUserId,
                                "connectionKey=" + connectionKey,
                                "connection=" + connection);
                    }
                    return null;
                }
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 596, 0,
                            "connectionKey was null or empty",
                            new Exception("connectionKey was null or empty - check the caller"));
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 598, 0,
                            "action=" + Actions.getActionsString(action), 
                            "connectionUserId=" + connectionUserId,
                            "connectionKey=" + connectionKey,
                            "connection=" + connection);
                }
                return null;
            }
        } else {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 587, 0,
                        "connectionUserId was null or empty",
                        new Exception("connectionUserId was null or empty - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 589, 0,
                        "action=" + Actions.getActionsString(action), 
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "connection=" + connection);
            }
            return null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnection", 636, 0,
                    "action=" + Actions.getActionsString(action), 
                    "connectionUserId=" + connectionUserId,
                    "connectionKey=" + connectionKey,
                    "connection=" + connection);
        }
        return connection;
    }
    
    /*
     *******************************************************************************************************************
     * For the given user, get the Connections whose connection keys start with the given connection key.  This allows
     * retrieving more than one connection and also the ability to only match on a particular portion of the
     * connection key.
     * 
     * @param connectionUserId for which the Connection was created and is being retrieved
     * @param connectionKey the beginning portion of the key for the Connection
     * @param bUnregister true if the connection should be unregistered or false if not
     * @return the corresponding list of Connections based on the given connection key, which is empty if none found
     *******************************************************************************************************************
     */
    public List<Connection> getConnections(
            String connectionUserId,
            String connectionKey,
            boolean bUnregister
            ) {
        // Keys are matched by prefix, so a key built from userId and deviceId alone selects every
        // action and thread for that device. With bUnregister false the connections stay
        // registered and the stats are left unchanged.
        List<Connection> listConnections = new ArrayList<Connection>();
        if (null != connectionUserId && !(connectionUserId.isEmpty())) {
            if (null != connectionKey && !(connectionKey.isEmpty())) {
                Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
                Connection _connection;
                synchronized (this.mapConnection) {
                    mapConnectionUser = this.mapConnection.get(connectionUserId);
                }
                if (null != mapConnectionUser) {
                    // synchronize only on the user-specific map so that accesses for other users are less blocked
                    synchronized (mapConnectionUser) {
                        Iterator<String> keys = mapConnectionUser.keySet().iterator();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            // A null value stored under a matching key is still added to the
                            // result, so callers can get null elements. Only the unregister loop
                            // below skips them.
                            if ( key.startsWith(connectionKey) ) {
                                _connection = mapConnectionUser.get(key);
                                if (bUnregister) {
                                    // The entry is removed through the iterator, which avoids a
                                    // ConcurrentModificationException on the key set.
                                    keys.remove();
                                }                            
                                listConnections.add(_connection);
                            }
                        }
                    }
                    if (bUnregister) {
                        // unregister all retrieved connections outside of the synchronization block
                        for (Connection _connection2 : listConnections) {
                            if (null != _connection2) {
                                if (_connection2.bConnectionRegistered) {
                                    Stats.dec("ConnectionManager.Count.Total");
                                    Stats.dec("ConnectionManager.Count." +
                                            Actions.getActionsString( _connection2.reqAction ));                        
                                }
                                _connection2.bConnectionUnregistered = true;
                            }
                        }
                    }
                    // NOTE: we aren't removing the empty mapConnectionUser for this userId in the master mapConnection
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 683, 0,
                                "connectionUserId=" + connectionUserId,
                                "connectionKey=" + connectionKey,
                                "bUnregister=" + bUnregister,
                                listConnections);
                    }
                    return listConnections;
                }
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 668, 0,
                            "connectionKey was null or empty",
                            new Exception("connectionKey was null or empty - check the caller"));
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 670, 0,
                            "connectionUserId=" + connectionUserId,
                            "connectionKey=" + connectionKey,
                            "bUnregister=" + bUnregister,
                            listConnections);
                }
                return listConnections;
            }
        } else {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 660, 0,
                        "userId was null or empty",
                        new Exception("userId was null or empty - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 661, 0,
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "bUnregister=" + bUnregister,
                        listConnections);
            }
            return listConnections;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "getConnections", 729, 0,
                    "connectionUserId=" + connectionUserId,
                    "connectionKey=" + connectionKey,
                    "bUnregister=" + bUnregister,
                    listConnections);
        }
        return listConnections;
    }
    
    /*
     *******************************************************************************************************************
     * Register the given Connection for the user's ConnectionKey.
     * 
     * @param connection for which the Connection should be registered
     * @return true upon succussful registration or false if not
     *******************************************************************************************************************
     */
    public boolean registerConnection(Connection connection) {
        if (null != connection) {
            if (null != connection.userID && !(connection.userID.isEmpty())) {
                if (null != connection.connectionKey && !(connection.connectionKey.isEmpty())) {
                    Connection existingConnection = null;
                    Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
                    boolean isNewMapConnectionUser = false;
                    synchronized (this.mapConnection) {
                        // The check for a missing per-user map and its creation happen under one
                        // mapConnection lock, so two first registrations for the same user cannot
                        // each create a map and lose one of them.
                        mapConnectionUser = this.mapConnection.get(connection.userID);
                        if (null == mapConnectionUser) {
                            mapConnectionUser = new HashMap<String, Connection>();
                            isNewMapConnectionUser = true;
                            // a new user map can't hold an existing connection, so register directly
                            mapConnectionUser.put(connection.connectionKey, connection);  
                            connection.bConnectionUnregistered = false;
                            connection.bConnectionRegistered = true;
                            this.mapConnection.put(connection.userID, mapConnectionUser);
                        }
                    }
                    
                    // debugging: optional delay for matching users and devices
                    if (isNewMapConnectionUser && 
                            (0 < Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_TIME.getLong())) {
                        long testDelay = Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_TIME.getLong();
                        Pattern userIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(
                                Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_USER_ID_REGEX, true );
                        Pattern deviceIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern( 
                                Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_DEVICE_ID_REGEX, true );
                        // connection.userID is already known to be non-empty at this point, so the
                        // user condition reduces to the regex test.
                        if (((null == connection.userID) || 
                                connection.userID.isEmpty() || 
                             ((null != userIdRegExPattern) && 
                              !("".equals(userIdRegExPattern.pattern())) &&
                              (userIdRegExPattern.matcher(connection.userID).find())
                             )
                            ) && 
                            ((null == connection.deviceID) || 
                                connection.deviceID.isEmpty() || 
                             ((null != deviceIdRegExPattern) && 
                              !("".equals(deviceIdRegExPattern.pattern())) &&
                              (deviceIdRegExPattern.matcher(connection.deviceID).find())
                             )
                            )) {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 820, 0,
                                        "Sleeping for " + testDelay + "ms based on " + 
                                        Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_TIME.getNotesIniName() +
                                        " for user " + connection.userID + " and device " + connection.deviceID + "..." );

                            }
                            try {
                                Thread.sleep( testDelay );
                            } catch (InterruptedException ie) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 830, 0, 
                                            ie);
                                }
                            } finally {
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 834, 0,
                                            "Finished sleeping for " + testDelay + "ms based on " + 
                                            Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_TIME.getNotesIniName() +
                                            " for user " + connection.userID + 
                                            " and device " + connection.deviceID + ".");
                                }
                            }
                        }
                    }
                    
                    final String statStr = Actions.getActionsString(connection.reqAction);
                    if (!isNewMapConnectionUser) {
                        // check to see if there is already a registered Connection with this same connection key
                        synchronized (mapConnectionUser) {
                            existingConnection = mapConnectionUser.get(connection.connectionKey);
                        }
                        // Any earlier HTTP connection under the same key is aborted with response
                        // type 1 first, so its HTTP request gets an answer before the connection
                        // is shut down below.
                        if ((null != existingConnection) && 
                                ((existingConnection instanceof ConnectionHTTP)) ) {
                            // abort the existing HTTP connection that uses the same connection key
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 852, 0,
                                        "new connection (" + connection + ") for connection key " + 
                                        connection.connectionKey + " causing the abort of existing connection (" + 
                                        existingConnection + ")");
                            }
                            abortConnection(
                                    existingConnection, 
                                    1);
                        }
                        // The lock was released for the abort, so the entry is looked up again.
                        // Whatever is under the key now, possibly a connection registered in
                        // between, is the one replaced.
                        synchronized (mapConnectionUser) {
                            // the new Connection replaces any existing one for this connectionKey, which is shut down
                            existingConnection = mapConnectionUser.remove(connection.connectionKey);
                            if (null != existingConnection) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 862, 0,
                                            "new connection (" + connection + ") for connection key " + 
                                            connection.connectionKey + " causing the shutdown of existing connection (" + 
                                            existingConnection + ")");
                                }
                                if (existingConnection.bConnectionRegistered) {
                                    existingConnection.bConnectionRegistered = false;
                                    Stats.dec("ConnectionManager.Count.Total");
                                    // statStr comes from the new connection's action, not the
                                    // existing one's. Because the keys match, the two actions are
                                    // normally the same, since the action is part of the key.
                                    Stats.dec("ConnectionManager.Count." + statStr);                        
                                }
                                existingConnection.bConnectionUnregistered = true;
                                // shutdownPostProcessing() is not called here, because this code
                                // still holds the per-user monitor. A connection that needs it is
                                // only logged as an error, and its post-processing is skipped.
                                existingConnection.shutdown(false);
                                if (existingConnection.bRequiresShutdownPostProcessing) {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        XLog.zIMPLerror( "com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 884, 0,
                                                "new connection (" + connection + ") for connection key " + 
                                                connection.connectionKey + " causing the shutdown of existing connection (" + 
                                                existingConnection + "), but the existing " +
                                                "connection requires a call to shutdownPostProcessing() which is " +
                                                "not allowed while inside the synchronized block of mapConnection", 
                                                new Exception("check the caller"));
                                    }
                                }
                            }
                            mapConnectionUser.put(connection.connectionKey, connection);
                            connection.bConnectionUnregistered = false;
                            connection.bConnectionRegistered = true;
                        }
                    }
                    
                    // inc count for connection-type-specific stats here outside of synchronized blocks
                    Stats.inc("ConnectionManager.Count.Total");
                    Stats.inc("ConnectionManager.Count." + statStr);
                    
                    // update the per-type peak
                    long currentCount = Stats.getStat("ConnectionManager.Count." + statStr).getLongValue();
                    // The per-type peak compares the count against the stat "Peak.<action>", but
                    // it writes "Peak.<action>.Count" and ".Time". The total peak below reads and
                    // writes the same ".Count" key and uses a strict >.
                    if ( currentCount >= 
                            Stats.getStat("ConnectionManager.Peak." + statStr).getLongValue() ) {
                        Stats.setStat("ConnectionManager.Peak." + statStr + ".Count", currentCount);
                        Stats.setStat("ConnectionManager.Peak." + statStr + ".Time", new java.util.Date().toString());
                    }
                    
                    // update the total peak
                    long currentCountTotal = Stats.getStat("ConnectionManager.Count.Total").getLongValue();
                    if ( currentCountTotal > 
                            Stats.getStat("ConnectionManager.Peak.Total.Count").getLongValue() ) {
                        Stats.setStat("ConnectionManager.Peak.Total.Count", currentCountTotal);
                        Stats.setStat("ConnectionManager.Peak.Total.Time", new java.util.Date().toString());
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 918, 0,
                                "connection=" + connection,
                                true);
                    }
                    return true;
                } else { // if connectionKey is null or empty
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 759, 0,
                                "connectionKey was null or empty",
                                new Exception("connectionKey was null or empty - check the caller"));
                    }
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 761, 0,
                                "connection=" + connection,
                                false);
                    }
                    return false;
                }
            } else { // userID parameters is null or empty
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 752, 0,
                            "userID was null or empty",
                            new Exception("userID was null or empty - check the caller"));
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 753, 0,
                            "connection=" + connection,
                            false);
                }
                return false;
            }
        } else {  // connection parameter is null
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 745, 0,
                        "Connection parameter was null",
                        new Exception("Connection parameter was null - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "registerConnection", 746, 0,
                        "connection=" + connection,
                        false);
            }
            return false;
        }
    }
    
    /*
     *******************************************************************************************************************
     * Unregister the given Connection for the user's ConnectionKey.  If connection is null, all connections of the
     * user whose keys start with connectionKey are unregistered.
     * 
     * If bCallShutdown is true, this will call shutdown on all Connections which are unregistered.
     * This will also abort HTTP connections that are unregistered if bAbort is set to true. 
     * 
     * @param connection the Connection that should be unregistered, or null to use connectionKey
     * @param connectionUserId to uniquely identify the user for whom the Connection will be unregistered
     * @param connectionKey only used if connection is null to specify multiple connections to unregister for the user
     * @param bAbort true if the connection (or connections) should be aborted
     * @param ntsshrsTypeForAborted the type of NTSServletHttpResponseSerializable to use in the NTSS POSTed to the
     * HTTP server if bAbort is set to true and the corresponding connection is an HTTP connection
     * @param bCallShutdown true if shutdown should be called on the corresponding Connection 
     * @return true upon succussful unregistration or false if not
     *******************************************************************************************************************
     */
    public boolean unregisterConnection(
            Connection connection,
            String connectionUserId,
            String connectionKey,
            boolean bAbort,
            int  ntsshrsTypeForAborted,
            boolean bCallShutdown
            ) {
        if (null != connectionUserId && !(connectionUserId.isEmpty())) {
            if (null == connection && (null == connectionKey || connectionKey.isEmpty())) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 962, 0,
                            "connection is null and connectionKey was null or empty",
                            new Exception("connection is null and connectionKey was null or empty - check the caller"));
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 964, 0,
                            "connection=" + connection,
                            "connectionUserId=" + connectionUserId,
                            "connectionKey=" + connectionKey,
                            "bAbort=" + bAbort,
                            "bCallShutdown=" + bCallShutdown,
                            "successful (return code)=" + false,
                            "connection is null and connectionKey was null or empty");
                }
                return false;
            }
            // A connection already marked unregistered returns true right away, so the counts
            // cannot be decremented twice when several paths unregister the same connection.
            if ((null != connection) && connection.bConnectionUnregistered) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 972, 0,
                            "connection=" + connection,
                            "connectionUserId=" + connectionUserId,
                            "connectionKey=" + connectionKey,
                            "bAbort=" + bAbort,
                            "bCallShutdown=" + bCallShutdown,
                            "successful (return code)=" + true,
                            "connection was already unregistered");
                }
                return true;
            }
           
            int numConnectionsAborted = 0;
            int numConnectionsShutdown = 0;
            
            // connections are closed outside of the synchronized blocks
            List<Connection> listConnectionsToClose = new ArrayList<Connection>();

            Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
            synchronized (this.mapConnection) {
                mapConnectionUser = this.mapConnection.get(connectionUserId);
            }
            // An unknown user returns false, even when the connection passed in was registered
            // earlier and has since been dropped with its user map.
            if (null == mapConnectionUser) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 990, 0,
                            "connection=" + connection,
                            "connectionUserId=" + connectionUserId,
                            "connectionKey=" + connectionKey,
                            "bAbort=" + bAbort,
                            "bCallShutdown=" + bCallShutdown,
                            "successful (return code)=" + false,
                            "connection was already unregistered");
                }
                return false;  // user isn't there
            }
            boolean isMapConnectionUserEmpty = false;
            // synchronize only on the user-specific map so that accesses for other users are less blocked
            synchronized (mapConnectionUser) {
                if (null == connection) {
                    Iterator<String> keys = mapConnectionUser.keySet().iterator();  // iterate over the connections for this user
                    String key;
                    while (keys.hasNext()) {
                        key = keys.next();
                        // The connectionKey is used as a prefix, so one call can unregister every
                        // connection of a device or action for this user.
                        if ( key.startsWith(connectionKey) ) {  // could be an exact match, too
                            Connection _connection = mapConnectionUser.get(key);
                            keys.remove();
                            if (null != _connection) {
                                listConnectionsToClose.add(_connection);  // to be closed outside of synchronized block
                            }
                        }
                    }
                } else {
                    Connection _connection = mapConnectionUser.remove(connection.connectionKey);
                    // The removed entry is checked against the given connection. If a newer
                    // connection has since been registered under the same key, it goes back into
                    // the map and only the older connection passed in is closed.
                    if (null == _connection || connection.equals(_connection)) {
                        // A connection that was no longer in the map is still closed and
                        // decremented, provided it was not already marked unregistered.
                        listConnectionsToClose.add(connection);  // to be closed outside of synchronized block
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 1032, 0, 
                                    "Expected to remove this connection (" + connection + 
                                    "), but another connection (" + _connection + ") was removed instead.  " +
                                    "The removed connection is probably newer than expected connection, so we need to " +
                                    "put the removed connection back in the map.");
                        }
                        mapConnectionUser.put( _connection.connectionKey, _connection );
                    }
                }
                isMapConnectionUserEmpty = mapConnectionUser.isEmpty();
            }
            if (isMapConnectionUserEmpty) {
                // remove the empty mapConnectionUser for this userId
                removeUserFromMapConnection(connectionUserId);
            }
            
            if (!(listConnectionsToClose.isEmpty())) {
                // close the listed connections (aborting only HTTP connections)
                for (Connection _connection: listConnectionsToClose) {
                    if (bAbort) {
                        if (_connection instanceof ConnectionHTTP) {
                            abortConnection(_connection, ntsshrsTypeForAborted);
                        	numConnectionsAborted++;
                        }
                    }
                    // The stats are decremented only for connections that were counted. Unlike
                    // registerConnection, bConnectionRegistered is left true here.
                    if (_connection.bConnectionRegistered) {
                        Stats.dec("ConnectionManager.Count.Total");
                        Stats.dec("ConnectionManager.Count." +
                                Actions.getActionsString( _connection.reqAction ));                        
                    }
                    _connection.bConnectionUnregistered = true;
                    if (bCallShutdown) {
                        _connection.shutdown(false);
                        numConnectionsShutdown++;
                        if (_connection.bRequiresShutdownPostProcessing) {
                            _connection.shutdownPostProcessing();  // outside of synchronized block for connections...
                        }
                    }
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 1083, 0,
                        "connection=" + connection,
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "bAbort=" + bAbort,
                        "bCallShutdown=" + bCallShutdown,
                        "successful (return code)=" + true,
                        "numConnectionsAborted=" + numConnectionsAborted,
                        "numConnectionsShutdown=" + numConnectionsShutdown);
            }
            return true;
        } else {  // userId was null or empty
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 952, 0,
                        "connectionUserId was null or empty",
                        new Exception("connectionUserId was null or empty - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "unregisterConnection", 954, 0,
                        "connection=" + connection,
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "bAbort=" + bAbort,
                        "bCallShutdown=" + bCallShutdown,
                        "successful (return code)=" + false,
                        "connectionUserId was null or empty");
            }
            return false;
        }
    }
    
    /*
     *******************************************************************************************************************
     * Remove the userId, which is the first level key of mapConnection, from the master mapConnection if the user has
     * no more connections.
     * 
     * @param connectionUserId to uniquely identify the user for whom the Connections will be removed
     *******************************************************************************************************************
     */
    private void removeUserFromMapConnection(String connectionUserId) {
        synchronized (this.mapConnection) {
            Map<String /*connectionKey*/, Connection> mapConnectionUser = 
                    this.mapConnection.remove(connectionUserId);
            // The user is removed and then put back if the map is not empty. This guards against a
            // connection registered between the caller's emptiness check and taking the
            // mapConnection lock.
            if ((null != mapConnectionUser) && (!(mapConnectionUser.isEmpty()))) {
                // a new connection may have been registered in the meantime, so put the map back
                this.mapConnection.put(connectionUserId, mapConnectionUser);
            }
        }
    }
    
    /*
     *******************************************************************************************************************
     * Abort the matching HTTP connections by sending the given NTSS type to the HTTP server.
     * 
     * @param connection the exact Connection to abort, or null to use all the other parameter values for abortion 
     * @param connectionUserId the user whose connections are checked, or empty for all users
     * @param connectionKey the connection key, or the beginning of the connection keys if connection is null
     * @param ntsshrsType the NTSServletHttpResponseSerializable type that will be sent to the HTTP server 
     * @return the number of connections aborted
     *******************************************************************************************************************
     */
    private int abortConnection(
            Connection connection,
            String connectionUserId,
            String connectionKey,
            int ntsshrsType
            ) {
        if (null == connectionUserId) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1129, 0,
                        "connectionUserId was null",
                        new Exception("connectionUserId was null - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1130, 0,
                        "connection=" + connection,
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "numConnectionsAborted=" + 0);
            }
            return 0;
        }
        if (null == connectionKey) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1137, 0,
                        "connectionKey was null",
                        new Exception("connectionKey was null - check the caller"));
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1138, 0,
                        "connection=" + connection,
                        "connectionUserId=" + connectionUserId,
                        "connectionKey=" + connectionKey,
                        "numConnectionsAborted=" + 0);
            }
            return 0;
        }
        
        Set<String> setMapConnectionKeys = new HashSet<String>();
        if (!(connectionUserId.isEmpty())) {
            setMapConnectionKeys.add(connectionUserId);
        } else {
            synchronized (this.mapConnection) {
                setMapConnectionKeys.addAll( this.mapConnection.keySet() );  // ensure that mapConnection isn't synchronized for long
            }
        }
        List<Connection> listConnectionsToAbort = new ArrayList<Connection>();
        Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
        for (String _connectionUserId : setMapConnectionKeys) {
            mapConnectionUser = null;
            synchronized (this.mapConnection) {
                mapConnectionUser = this.mapConnection.get(_connectionUserId);
            }
            if (null != mapConnectionUser) {
                // synchronize only on the user-specific map so that accesses for other users are less blocked
                synchronized (mapConnectionUser) {
                    if (null == connection) {
                        Iterator<String> keys = mapConnectionUser.keySet().iterator();
                        String key;
                        Connection _connection;
                        while (keys.hasNext()) {
                            key = keys.next();
                            if ( key.startsWith(connectionKey) ) {  // could be exactly equal
                                _connection = mapConnectionUser.get(key);
                                if (null != _connection) {
                                    if (_connection instanceof ConnectionHTTP) {
                                        listConnectionsToAbort.add(_connection);
                                    }
                                }
                            }
                        }
                    } else {
                        // When a connection is given, connectionKey is used as an exact key, not
                        // as a prefix.
                        Connection _connection = mapConnectionUser.get(connectionKey);
                        // A different HTTP connection now under the same key is aborted too,
                        // because the two overlapped and both HTTP requests need an answer.
                        if ((null != _connection) && 
                                (_connection instanceof ConnectionHTTP) &&
                                (connection instanceof ConnectionHTTP) &&
                                (!(connection.equals(_connection)))) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1204, 0, 
                                        "Expected to abort this connection (" + connection + 
                                        "), but another connection (" + _connection + ") was abort instead.  " +
                                        "The registration and usage of the connections " +
                                        "must have been overlapped, so we must abort this other connection (" + 
                                        _connection + ") too.");
                            }
                            listConnectionsToAbort.add(_connection);
                        }
                        if (connection instanceof ConnectionHTTP) {
                            listConnectionsToAbort.add(connection);
                        }
                    }
                }
            }        
            
        }

        // abort the connections outside of the synchronized block; only ConnectionHTTP instances were added
        for (Connection _connection: listConnectionsToAbort) {
            // Aborts are sent outside every map lock, because sendMessage may block on the
            // network.
            abortConnection(_connection, ntsshrsType);
        }
        // The count is the number of aborts attempted. A connection passed in and also found in
        // the map is added only once, because the equality check above prevents adding it twice.
        int numConnectionsAborted = listConnectionsToAbort.size();
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "abortConnection", 1227, 0, 
                    "connection=" + connection,
                    "connectionUserId=" + connectionUserId,
                    "connectionKey=" + connectionKey,
                    "numConnectionsAborted=" + numConnectionsAborted);
        }    
        return numConnectionsAborted;
    }
    
    /*
     *******************************************************************************************************************
     * Abort the given connection by sending it an NTSServletHttpResponseSerializable of the given type.
     * 
     * @param connection the connection to abort
     * @param ntsshrsType the corresponding request's type of NTSServletHttpResponseSerializable
     *******************************************************************************************************************
     */
     public void abortConnection(
             Connection connection,
             int ntsshrsType
             ) {
         if (null != connection) {
             NTSServletHttpResponseSerializable ntssHttpRes = new NTSServletHttpResponseSerializable();
             ntssHttpRes.keyRequest = connection.httpKey;
             ntssHttpRes.type = ntsshrsType;
             connection.sendMessage(ntssHttpRes);
         }
     }
    
     /*
      ******************************************************************************************************************
      * Get the corresponding ConnectionHTTPSender from the mapConnectionHTTPSender Hashtable based on the given
      * IP address and port, creating and starting a new one if none exists yet.
      * 
      * @param ipAddress The IP address of the ConnectionHTTPSender to get
      * @param portNumber The port of the ConnectionHTTPSender to get
      * @return The corresponding ConnectionHTTPSender from mapConnectionHTTPSender
      ******************************************************************************************************************
      */
    public ConnectionHTTPSender getConnectionHTTPSender(String ipAddress, int portNumber) {
        String key = ConnectionHTTPSender.getConnectionHTTPSenderKey(ipAddress, portNumber);
        ConnectionHTTPSender connectionHTTPSender = null;
        // Lookup and creation share one lock, so only one sender is ever created and started for
        // each ip:port.
        synchronized (this.mapConnectionHTTPSender) {
            connectionHTTPSender = mapConnectionHTTPSender.get(key);
            if (null == connectionHTTPSender) {
                connectionHTTPSender = 
                        new ConnectionHTTPSender(
                                ipAddress, 
                                portNumber, 
                                Math.max(1, Configuration.NTS_SYNCML_SERVLET_SOCKETS.getInt())
                                );
                connectionHTTPSender.startup();  // be sure to call shutdown on connectionHTTPSender when removing it
                mapConnectionHTTPSender.put(key, connectionHTTPSender);
            }
        }
        return connectionHTTPSender;
    }
    
    /*
     ******************************************************************************************************************
     * Close (and shutdown) this corresponding connectionHTTPSender, if it exists, by removing it 
     * from this ConnectionManager and then calling its shutdown method. 
     * 
     * @param connectionHTTPSender the ConnectionHTTPSender that should be closed (and shutdown)
     * @return true if the the ConnectionHTTPSender existed and was therefore closed
     ******************************************************************************************************************
     */
    public boolean closeConnectionHTTPSender(ConnectionHTTPSender connectionHTTPSender) {
        if (null == connectionHTTPSender) {
            return false;
        }
        ConnectionHTTPSender _connectionHTTPSender = null;
        synchronized (this.mapConnectionHTTPSender) {
            // The sender is removed by its own key, so whatever sender is currently registered for
            // that ip:port is shut down, even if it is not the same object that was passed in.
            _connectionHTTPSender = mapConnectionHTTPSender.remove(connectionHTTPSender.getConnectionHTTPSenderKey());
        }
        if (null != _connectionHTTPSender) {
            try {
                _connectionHTTPSender.shutdown();
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "closeConnectionHTTPSender", 1298, 0,
                            "Error shutting down " + _connectionHTTPSender, ex);
                }
            }
        }
        return (null != _connectionHTTPSender);
    }
    
    /*
     ******************************************************************************************************************
     * Send a message via every ConnectionHTTPSender in the mapConnectionHTTPSender Hashtable to the corresponding
     * HTTP server.  This message can be anything that extends NTSServletSerializableBase.
     * 
     * @param msg the message to send
     * @return true if the message was successfully sent by all of the ConnectionHTTPSenders
     ******************************************************************************************************************
     */
    public boolean sendMessageOnAllConnectionHTTPSenders(NTSServletSerializableBase msg) {
        final int numberOfKeys;
        int numberOfSuccesfulSent = 0;
        boolean bSendSuccessful = true;
        Set<String> keys = new HashSet<String>();
        synchronized (this.mapConnectionHTTPSender) {
            keys.addAll( this.mapConnectionHTTPSender.keySet() );
        } 
        numberOfKeys = keys.size();
        if (!(keys.isEmpty())) {
            ConnectionHTTPSender connectionHTTPSender = null;
            for (String key : keys) {
                // This read is not synchronized. A sender removed after the keys were copied comes
                // back null and is counted as a failure.
                connectionHTTPSender = mapConnectionHTTPSender.get(key);
                if (null != connectionHTTPSender) {
                    try {
                        bSendSuccessful = connectionHTTPSender.sendMessage(msg, false);
                        if (bSendSuccessful) {
                            numberOfSuccesfulSent++;
                        } else if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", 
                                    "sendMessageOnAllConnectionHTTPSenders", 1354, 0,
                                    "Problem sending message (" + msg + ") to " + connectionHTTPSender);
                        }
                    } catch (Exception ex) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionManager", "sendMessageOnAllConnectionHTTPSenders", 1359, 0,
                                    "Error sending message (" + msg + ") to " + connectionHTTPSender, ex);
                        }
                    }
                } else if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "sendMessageOnAllConnectionHTTPSenders", 1364, 0,
                            "Retrieved null connectionHTTPSender for key " + key);
                }
            }
        }
        // The result is true only when every key that was copied got a successful send. With no
        // senders at all, 0 == 0 gives true.
        bSendSuccessful = (numberOfSuccesfulSent == numberOfKeys);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionManager", "sendMessageOnAllConnectionHTTPSenders", 1371, 0,
                    msg, 
                    "bSendSuccessful=" + bSendSuccessful, 
                    "numberOfKeys=" + numberOfKeys,
                    "numberOfSuccesfulSent=" + numberOfSuccesfulSent);
        }
        return bSendSuccessful;
    }
    
    /*
     ******************************************************************************************************************
     * Start up a listener on the given port.  This listening port is registered to this ConnectionManager 
     * singleton's mapConnectionListener member variable.  If the host address can't be resolved or the listener
     * doesn't start, return false.  If the listener starts, return true.
     * 
     * @param hostIP the IP address that is to be listened to
     * @param portno the port number on which to listen
     * @param type the listener's type, which determines whether it is for traveler or push connections
     * @return true if the listener was successfully started or false if not
     ******************************************************************************************************************
     */
    protected boolean startupListener(
            String hostIP,
            int portno,
            int type) {
        boolean rc = false;
        try {
            // An unresolvable host returns false. Other exceptions from creating the listener are
            // passed on to the caller.
            InetAddress hostAddr = InetAddress.getByName(hostIP);
            ConnectionListener listener = new ConnectionListener(hostAddr, portno, type);
            synchronized (this.mapConnectionListener) {
                mapConnectionListener.put(((null == hostAddr) ? "" : hostAddr.getHostAddress()) + portno + type, 
                                          listener);
            }
            rc = listener.startup();
        } catch (UnknownHostException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager", "startupListener", 1401, 0, 
                        "Unable to get InetAddress", 
                        e);
            }
        }
        return rc;
    }
    
    /*
     *******************************************************************************************************************
     * Get the connection listener from the map based on the given host, port and type.
     *
     * @param hostAddr the host IP address, which together with the port number and the type of connection
     * forms the listener's unique ID
     * @param portno the port number on which the listener listens
     * @param type the listener's type, which determines whether it is for traveler or push connections
     * @return the retrieved listener who listens on the given ip and port, or null if none
     *******************************************************************************************************************
     */
    public ConnectionListener getConnectionListener(String hostAddr, int portno, int type) {
        ConnectionListener listener;
        synchronized(this.mapConnectionListener) {
            // hostAddr must be in the same form hostAddr.getHostAddress() produced at startup, or
            // the lookup misses.
            listener = mapConnectionListener.get(hostAddr + portno + type);
         
        }
        return listener;
    }
    
    /*
     ******************************************************************************************************************
     * Get the number of connections.
     * 
     * @return the number of connections.
     ******************************************************************************************************************
     */
    public int getConnectionCount() {
        int count = 0;
        // The whole count is taken under the mapConnection lock, but the per-user maps are read
        // without their own locks, so the total is only approximate while registrations are in
        // progress.
        synchronized (this.mapConnection ) {
            Set<String> setMapConnectionKeys = mapConnection.keySet();
            Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
            if (!(setMapConnectionKeys.isEmpty())) {
                for (String _connectionUserId : setMapConnectionKeys) {
                    mapConnectionUser = mapConnection.get(_connectionUserId);
                    if (null != mapConnectionUser) {
                        count += mapConnectionUser.values().size();
                    }
                }
            }
        }
        return count;
    }
    
    /*
     ******************************************************************************************************************
     * Get the number of ConnectionHTTPSenders.
     * 
     * @return the number of ConnectionHTTPSenders.
     ******************************************************************************************************************
     */
    public int getHttpConnectionCount() {
        synchronized(this.mapConnectionHTTPSender) {
            return this.mapConnectionHTTPSender.size();
        }
    }
        
    /*
     ******************************************************************************************************************
     * Enqueue this SocketHolder to be aborted after the configured timeout
     * for communication with the HTTP servers.
     * 
     * @param sh the SocketHolder to be enqueued
     * @return true upon successful enqueueing
     ******************************************************************************************************************
     */
     public boolean enqueueSocketHolder(ConnectionHTTPSender.SocketHolder sh) {
         // The timeout setting is in seconds and is converted to milliseconds here, for example 30
         // -> 30000ms. The long literal keeps the multiplication from overflowing int.
         if ((null != this.socketHolderDelayQueueRunnable) && (null != sh)) {
             return this.socketHolderDelayQueueRunnable.enqueueObject(
                     Configuration.NTS_INTERSERVER_COMMUNICATION_TIMEOUT.getInt() * 1000L,
                     sh);
         } else {
             return false;
         }
     }
     
     /*
      *****************************************************************************************************************
      * Dequeue this SocketHolder from the SocketHolderDelayQueueRunnable.
      * 
      * @param sh the SocketHolder to dequeue from the SocketHolderDelayQueueRunnable
      * @return true upon successful dequeuing
      *****************************************************************************************************************
      */
     public boolean removeSocketHolder(ConnectionHTTPSender.SocketHolder sh) {
         if ((null != this.socketHolderDelayQueueRunnable) && (null != sh)) {
             return this.socketHolderDelayQueueRunnable.removeObject(sh);
         } else {
             return false;
         }
    }
         
     /**
      ****************************************************************************************************************
      * This inner class is the DelayQueueDequeueRunnable that determines when an enqueued SocketHolder has
      * timed out, and will therefore be closed/aborted.
      ****************************************************************************************************************
      */
     final class SocketHolderDelayQueueRunnable extends DelayQueueDequeueRunnable {
         
         /**
          ***************************************************************************************************************
          * The constructor for the SocketHolderDelayQueueRunnable.
          ***************************************************************************************************************
          */
         public SocketHolderDelayQueueRunnable() {
             // The name given here identifies this queue; run() separately tags the pool thread
             // with "[ScktHldr]".
             super("ScktHldr-DelQ");
         }
         
         @Override
         public void run() {
             Thread.currentThread().setName( 
                     Thread.currentThread().getName() + "[ScktHldr]"
                     );
             super.run();
         }
         
         @Override
         public void processDequeuedObject(Object obj) {
             // The queue is only fed through enqueueSocketHolder(), so every object reaching here
             // is a SocketHolder.
             ConnectionHTTPSender.SocketHolder sh = (ConnectionHTTPSender.SocketHolder) obj;
             if (null == sh) {
                 if (XLog.isLoggable(XLog.SEVERE)) {
                     XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionManager$SocketHolderDelayQueueRunnable", 
                             "processDequeuedObject", 1533, 0,
                             "SocketHolder was null and never should be");
                 }
             } else {
                 if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean()) {
                     if (XLog.isLoggable(XLog.INFO)) {
                         XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionManager$SocketHolderDelayQueueRunnable",
                                 "processDequeuedObject", 1539, 0,
                                 "Aborting " + sh);
                     }
                 } else {
                     if (XLog.isLoggable(XLog.FINER)) {
                         XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionManager$SocketHolderDelayQueueRunnable",
                                 "processDequeuedObject", 1543, 0,
                                 "Aborting " + sh);
                     }
                 }
                 // shutdown the socket because this elapsed time was greater than the given timeout time
                 if (null != sh.oos) {
                     try {
                         sh.oos.reset();
                     } catch (Exception ignore) {}
                     try {
                         sh.oos.close();
                     } catch (Exception ignore) {}
                 }
                 if (null != sh.socket) {
                     try {
                         sh.socket.shutdownOutput();
                     } catch (Exception ignore) {}
                     try {
                         sh.socket.shutdownInput();
                     } catch (Exception ignore) {}
                     try {
                         sh.socket.close();
                     } catch (Exception ignore) {}
                 }
             }
         }
     }

    public void printStatus(AbstractAddinCommand tellCmd) {
        tellCmd.printMessage("########## Connection Manager (" + new java.util.Date() + ") ##########");
        tellCmd.printMessage("Description: Statistics for current connections and peak connections.  List of all current connections between devices and the server.");
        tellCmd.flushOutputStream();
        
        StringBuilder sbConn; 
        List<Connection> listConnections;
        String strVal;
        long longVal;
        Object obj;
        StatValue val;
        // Everything is printed while holding the mapConnection lock, so slow console output holds
        // up registrations for every user until the listing is finished.
        synchronized (this.mapConnection ) {
            listConnections = new ArrayList<Connection>();
            Set<String> setMapConnectionKeys = mapConnection.keySet();
            Map<String /*connectionKey*/, Connection> mapConnectionUser = null;
            if (!(setMapConnectionKeys.isEmpty())) {
                for (String _connectionUserId : setMapConnectionKeys) {
                    mapConnectionUser = mapConnection.get(_connectionUserId);
                    if (null != mapConnectionUser) {
                        listConnections.addAll( mapConnectionUser.values() );
                    }
                }
            }
            tellCmd.printMessage(
                    "-- Current Total Connection Counts (" + new java.util.Date() + 
                    ") (" + (listConnections.size()) + " entries) --");
            tellCmd.flushOutputStream();
            if (!(listConnections.isEmpty())) {
                Map<String, StatValue> currentTotalStats = Stats.getStats("ConnectionManager.Count.");
                if ((null != currentTotalStats) && !(currentTotalStats.isEmpty())) {
                    List<String> keys = new ArrayList<String>();
                    keys.addAll( currentTotalStats.keySet() );
                    try {
                        Collections.sort(keys);
                    } catch (Exception e) {
                        String msg = "Exception sorting the keys, so the output will be unsorted";
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "printStatus", 1650, 0,
                                    msg, e);
                        }
                        tellCmd.printMessage(msg);
                    }
                    for (String key2 : keys) {   
                        val = currentTotalStats.get(key2);
                        if (null != val) {
                            longVal = val.getLongValue();
                            // Only non-zero counts are printed, to keep the status output short.
                            if ( 0 < longVal) {
                                tellCmd.printMessage("   " + key2 + ": " + longVal);
                            }
                        }
                    }
                }
            }
            tellCmd.printMessage("");
            tellCmd.printMessage("-- Peak Connection Counts and Times (" + new java.util.Date() + ") --");
            tellCmd.flushOutputStream();
            Map<String, StatValue> peakStats = Stats.getStats("ConnectionManager.Peak.");
            if ((null != peakStats) && !(peakStats.isEmpty())) {
                List<String> keys = new ArrayList<String>();
                keys.addAll( peakStats.keySet() );
                try {
                    Collections.sort(keys);
                } catch (Exception e) {
                    String msg = "Exception sorting the keys, so the output will be unsorted";
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionManager", "printStatus", 1686, 0,
                                msg, e);
                    }
                    tellCmd.printMessage(msg);
                }
                for (String key2 : keys) {   
                    val = peakStats.get(key2);
                    if (null != val) {
                        obj = val.getValue();
                        if (null != obj) {
                            if (obj instanceof Long) {
                                longVal = (Long) obj;
                                if ( 0 < longVal) {
                                    tellCmd.printMessage("   " + key2 + ": " + longVal);
                                }
                            } else if (obj instanceof String) {
                                strVal = (String) obj;
                                if (!(strVal.isEmpty())) {                            
                                    tellCmd.printMessage("   " + key2 + ": " + strVal);
                                }
                            }
                        }
                    }
                }
            }
            tellCmd.printMessage("");
            tellCmd.printMessage("-- Current Connections (" 
                    + new java.util.Date() + ") (" + (listConnections.size()) + " entries) --");
            tellCmd.flushOutputStream();
            for (Iterator<Connection> connIter = listConnections.iterator(); connIter.hasNext(); ) {
                Connection connection = connIter.next();
                boolean useParens = false;
                sbConn = new StringBuilder();
                if (null != connection.userID) {
                    sbConn.append(connection.userID);
                    useParens = true;
                }
                if (null != connection.deviceID) { 
                    sbConn.append('['); 
                    sbConn.append(connection.deviceID);
                    sbConn.append(']'); 
                    useParens = true; 
                }
                if (useParens) {
                    sbConn.append( " (" );
                    sbConn.append(connection);
                    sbConn.append(')');
                } else {
                    sbConn.append(connection);
                }
                tellCmd.printMessage( sbConn.toString() );
            }
            tellCmd.printMessage("");
        }
        
        synchronized (this.mapConnectionHTTPSender ) {
            tellCmd.printMessage(
                    "-- Connection HTTP Senders (" + new java.util.Date() + 
                    ") (" + (mapConnectionHTTPSender.size()) + " entries) --");
            tellCmd.flushOutputStream();
            if (!(this.mapConnectionHTTPSender.isEmpty())) {
                for (ConnectionHTTPSender connectionHTTPSender : this.mapConnectionHTTPSender.values()) {
                    tellCmd.printMessage( connectionHTTPSender.toString() );
                }
            }
            tellCmd.printMessage("");
        }
        
        if (null != this.socketHolderDelayQueueRunnable) {
            tellCmd.flushOutputStream();
            this.socketHolderDelayQueueRunnable.printStatus(tellCmd);
            tellCmd.printMessage("");
        }

        if (Configuration.NTS_PUSH_ENABLE_SMS.getBoolean()) {
            ConnectionSMSSender.getInstance().printStatus(tellCmd);
            tellCmd.printMessage("");
        }

        // The APNS status is shown if any APNS variant is turned on, even though startup() always
        // starts the APNS sender.
        if ( Gatekeeper.APNS_PUSH_APPLE_TODO_PRODUCTION.isFeatureEnabled() ||
        		Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX.getBoolean() ||
        		Gatekeeper.APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION.isFeatureEnabled() ||
        		Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.getBoolean() ||
        		Gatekeeper.APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION.isFeatureEnabled() ||
        		Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.getBoolean() ||
        		Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT.getBoolean() ||
        		Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION.getBoolean() ) {
            ConnectionNotificationSenderAPNS.getInstance().printStatus(tellCmd);
            tellCmd.printMessage("");
        }

        if (Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled()) {
            ConnectionNotificationSenderFCM.getInstance().printStatus(tellCmd);
            tellCmd.printMessage("");
        }
    }
}
