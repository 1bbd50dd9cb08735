/*
 * Handles the news that another server, known by its LID, has become the monitoring master for a
 * set of users. On each receiving server, process() removes every named user from the local
 * monitor structure, counts the move in statistics and writes a usage record per user when usage
 * logging is on. It then returns a response built with the copy constructor. Back on the sending
 * server, commandComplete wakes any thread waiting on the tracker and stamps each user's bind time
 * from this object's creation time. Request and response hold the same user set by reference.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * the NTSServerMonitorUsersUpdated class is sent to other servers to inform them
 * when this server has taken over as the master for a set of users
 * 
 */
public class NTSServerMonitorUsersUpdated extends NTSServerToServerDefaultListener
{
    private static final long serialVersionUID = -863734378209489845L;
    
    private final long timeCreated; // the time this object was created, used when updating the bind times
    private final Set<String> users; // the users that have been taken over
    private final long serverLID; // the server LID of the server that took over the users
        
    public NTSServerMonitorUsersUpdated(final long _serverLID, final Set<String> _users) 
    {
        super();
        timeCreated = System.currentTimeMillis(); // record this creation time
        versionAdded = "9.0.1.3";
        
        serverLID = _serverLID;
        users = _users;
    }
    
    /**
     * Copy Constructor - used to copy an object in order to send a ACK/RSP
     * @param req
     */
    public NTSServerMonitorUsersUpdated(NTSServerMonitorUsersUpdated req)
    {
        super(req);
        // The copy takes a fresh timestamp rather than the request's, so the response carries the
        // time it was built.
        timeCreated = System.currentTimeMillis();
        versionAdded = "9.0.1.3";
        serverLID = req.serverLID;
        // The set is shared, not copied, so the request and its response see the same users.
        users = req.users;
    }
    
    public long getTimeCreated()
    {
        return timeCreated;
    }
    
    /**
     * @return the LID of the server that took over the users
     */
    public long getServerLID()
    {
    	return serverLID;
    }
    
    /**
     * @return the set of users that have been taken over
     */
    public Set<String> getUsers()
    {
        return users;
    }
    
    @Override
    public long getTimeout()
    {
        // The setting is in seconds; the 1000L literal makes the product a long, so 30 becomes
        // 30000 ms without int overflow.
        return Configuration.NTS_SERVER_MONITOR_USERS_UPDATED_TIMEOUT.getInt() * 1000L;
    }
    
    @Override
    public void process() 
    {
        // With no users nothing is logged, counted or answered, so the sender gets no response
        // from this server.
        if (null == users || users.isEmpty())
        {
            return;
        }
        // tsi is null when the LID is unknown here; then the per-server move stats are skipped and
        // usage records omit the name and IP.
        TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(serverLID);
        // Computed once before the loop, so every usage record in this call shares the same
        // timestamp.
        Date d = new Date(Heartbeat.getInstance().databaseTSInFuture(LoadBalancer.getBindTime()).getTime());
        if (null != tsi)
        {
            if (XLog.isLoggable(XLog.FINER))
            {
                XLog.zIMPLfiner("com.pelrara.sync.servlet", "NTSServerMonitorUsersUpdated", "process", 99, 0, "Server " + tsi.getName() + " with LID " + 
                		serverLID + " is now the master for these " + users.size() + " users: " + users);
            }
        }
        else
        {
           if (XLog.isLoggable(XLog.FINER))
            {
                XLog.zIMPLfiner("com.pelrara.sync.servlet", "NTSServerMonitorUsersUpdated", "process", 104, 0, "Server with LID " + serverLID + " is now the master for these " + 
                		users.size() + " users: " + users);
            } 
        }
        // The finally block clears the per-user logging context even when the loop returns early
        // on quit or a handler throws.
        try
        {
            for (String user : users)
            {
                // Returning here skips the remaining users, the HADR.MonitorMoves total and the
                // response to the sender.
                if (Dispatch.isQuitRequested())
                {
                    return;
                }
                // Sets the logging context so that log lines written while removing this user are
                // tagged with it.
                XLog.setLoggingContext(user);
                // remove the user from the My Monitors in memory structure
                HADRUtil.handleNoLongerMonitor(user, true);
                if (null != tsi)
                {
                    // Only when both settings hold is the move split by mail replica role, for
                    // example 1 gives "HADR.MonitorMovesTo.Secondary." plus the server's display
                    // name. Any value other than 1 or 2 falls to Unknown.
                    if (Configuration.isInstallLotusLive() && Configuration.NTS_STATS_MOVES_INCLUDE_PRIMARY_SECONDARY.getBoolean())
                    {
                        // 1 = secondary mail replica, 2 = primary mail replica
                        int mrInfo = UserCacheManager.getInstance().getMailReplicaInfoCached(user);
                        if (1 == mrInfo)
                        {
                            Stats.inc("HADR.MonitorMovesTo.Secondary." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, 
                                    Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                        }
                        else if (2 == mrInfo)
                        {
                            Stats.inc("HADR.MonitorMovesTo.Primary." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, 
                                    Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                        }
                        else
                        {
                            Stats.inc("HADR.MonitorMovesTo.Unknown." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, 
                                    Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                        }
                    }
                    else
                    {
                        Stats.inc("HADR.MonitorMovesTo." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, 
                                Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                }
                // The route text reads "this(localLid,localName)->remoteLid", with the remote name
                // appended in parentheses when the server is known.
                if (XLogManager.getInstance().isLoggingUsage())
                {
                    TravelerServerInfo tsiLocal  = TravelerServerInfo.getLocalServerInfo();
                    if (null != tsi)
                    {
                        XLog.usage(new XLogUsageRecord(new HashMap<String, Object>(), user, "", "this(" + 
                                tsiLocal.getLid() + "," + tsiLocal.getName() + ")->" + serverLID + "(" + tsi.getName() + ")", tsi.getIp(),
                                Configuration.NTS_HOST_IP_ADDR.getString(), d, 0, "304", "", "route")); 
                    }
                    else
                    {
                        XLog.usage(new XLogUsageRecord(new HashMap<String, Object>(), user, "", "this(" + 
                                tsiLocal.getLid() + "," + tsiLocal.getName() + ")->" + serverLID, "",
                                Configuration.NTS_HOST_IP_ADDR.getString(), d, 0, "304", "", "route"));    
                    }
                    
                }
            }
        }
        finally
        {
            XLog.clearLoggingContext(); // clean up the object logged into the context during the removals
        }
        // record the number of users moved
        Stats.addToStat("HADR.MonitorMoves", users.size());
        // The copy constructor gives the response the same LID and user set and a fresh creation
        // time.
        NTSServerMonitorUsersUpdated response = new NTSServerMonitorUsersUpdated(this);
        InterServerTransport.respondToSender(this, response);
    }
    
    @Override
    public void commandComplete(ServerCommandTracker tracker) 
    {
        final boolean isTraceEnteringOn = XLog.isLoggable(XLog.FINEST);
        if (isTraceEnteringOn)
        {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "NTSServerMonitorUsersUpdated", "commandComplete", 198, 0, "tracker=" + tracker);
        }
        // notifyAll must run while holding the tracker's monitor, so any thread blocked in
        // tracker.wait wakes and rechecks its condition.
        synchronized (tracker)
        {
            tracker.notifyAll();
        }
        if (null != users)
        {
            for (String userId : users)
            {
                // Each user's bind time is set from the moment this command object was created and
                // the moment the command completed.
                BindManager.getInstance().setBindTime(userId, false, timeCreated, System.currentTimeMillis());
            }
        }
    }
    
    @Override
    public void responseReceived(ServerCommandTracker tracker, TravelerServerInfo tsi,
                                 NTSServerToServerSerializable response) { }

    @Override
    public void updateReceived(ServerCommandTracker tracker, TravelerServerInfo tsi,
                               NTSServerToServerSerializable update) { }

    @Override
    public void ackReceived(ServerCommandTracker tracker, TravelerServerInfo tsi) { }
}
