package com.pelrara.sync.hadr;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.NTSServerToServerSerializable;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that wraps up a command sent from one server to another.
 * It keeps track of the lifetime of the command, where it was sent, where it succeeded, etc.
 *
 */
public class ServerCommandTracker
{   
    /**
     * Started means the static tracker thread exists; shutdown() clears it, and instances then
     * report isAllDone() as true.
     */
    public static boolean isStarted()
    {
        return trackerRunnable != null;
    }

    static public void startup()
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "startup", 92, 0);

        // Restarting replaces the tracker thread, so the old one is stopped first, waiting up to
        // TRACKER_THREAD_SHUTDOWN_MILLIS (10 seconds), so two threads never drain timeouts for the
        // same map.
        if (null != trackerRunnable)
            trackerRunnable.shutdown(TRACKER_THREAD_SHUTDOWN_MILLIS);

        // The runnable is started before it is handed to the thread pool, so enqueueObject calls
        // made right after startup are accepted.
        trackerRunnable = new TrackerRunnable();
        trackerRunnable.startup();
        ThreadPool.getInstance().run( ThreadPool.THREAD_TYPE_DELQ,
                                      null,
                                      null,
                                      "SrvCmdTrkr",
                                      null,
                                      false,
                                      trackerRunnable,
                                      null,
                                      null);
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "startup", 101, 0);
    }

    /**
     * The Traveler servlet is shutting down.
     * 
     * Stops the tracker thread, waiting up to msTimeToWait milliseconds for it.
     */
    static public void shutdown(long msTimeToWait)
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "shutdown", 113, 0, "Wait up to " + msTimeToWait + "ms");

        long timeStart = System.currentTimeMillis();

        if (null != trackerRunnable)
        {
            // trackerRunnable.shutting down waits
            trackerRunnable.shutdown(false, msTimeToWait);
            // Clearing the field makes isAllDone() true for every live tracker and stops cleanup()
            // and allSent() from touching the stopped delay queue.
            trackerRunnable = null;
        }

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "shutdown", 120, 0, "Wait up to " + msTimeToWait + "ms",
                    "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
    }

    /**
     * Registering in outstandingCommands makes the tracker reachable by correlator from
     * getTracker() and the timeout thread; a second tracker with the same correlator replaces the
     * first in the map.
     */
    public ServerCommandTracker(NTSServerToServerSerializable command)
    {
        assert command != null;
        assert command.getCorrelator() != null;

        this.command = command;
        synchronized (ServerCommandTracker.class)
        {
            outstandingCommands.put(command.getCorrelator(), this);
        }
    }

    /**
     * Runs on timeout, when the last response arrives, or from allSent() when nothing is
     * outstanding. It can run more than once for the same tracker (timeout racing a final
     * response), so commandComplete may be called again.
     */
    void cleanup()
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "cleanup", 143, 0, this);

        // remove from the TrackerRunnable's delay queue.
        if (null != trackerRunnable)
            trackerRunnable.removeObject(command.getCorrelator());

        // The class lock guards outstandingCommands; it is taken before the instance lock, never
        // while holding it, apart from allSent() and responseReceived() calling here.
        synchronized (ServerCommandTracker.class)
        {
            outstandingCommands.remove(command.getCorrelator());
        }
        // allDone is set before notifyAll() so threads waiting on this tracker see completion when
        // they wake.
        synchronized(this)
        {
            allDone = true;
            command.commandComplete(this);
            notifyAll();
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest(PACKAGE, "ServerCommandTracker", "cleanup", 159, 0,
                        command.getCorrelator() + ": notifyAll() called.");
        }
    }

    public boolean isAllDone()
    {
        // A stopped or missing tracker thread means timeouts will never fire, so waiters must
        // treat the command as finished rather than block forever.
        return allDone || null == trackerRunnable || trackerRunnable.isShutdown();
    }

    /**
     * Tell the command that there are no more servers
     * in this comand. That is, addServer() will not be called again
     * This will normally cause the tracker task
     * to be reset to it's timeout time. However, if there are no
     * outstanding servers, then the tracker is done.
     */
    public void allSent()
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "allSent", 174, 0, this);

        // allSent and the outstanding check are read under the same lock that responseReceived
        // uses, so a last response and allSent() cannot both miss the cleanup.
        synchronized(this)
        {
            allSent = true;
            if (hasOutstanding())
            {
                // Once all servers are sent, the command's timeout bounds the wait; if it expires,
                // the dequeued correlator triggers cleanup().
                if (null != trackerRunnable)
                    trackerRunnable.enqueueObject(command.getTimeout(), command.getCorrelator());
            }
            else
            {
                cleanup();
            }
        }
    }

    /**
     * Add a server (used while forwarding the command).<br>
     * It adds the server to allServers and then adds the server to the notified or the failed collection,
     * based on the value of success.
     * @param tsi      The server to add
     * @param success Where to add tsi - to the notified collection or the failed collection
     */
    public void addServer(TravelerServerInfo tsi, boolean success)
    {
        // A server with success=false goes to failedServers only and is never outstanding, so it
        // does not delay completion.
        synchronized(this)
        {
            allServers.add(tsi);
            if (success)
                notifiedServers.add(tsi);
            else 
                failedServers.add(tsi);
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "addServer", 214, 0, this + ", tsi=" + tsi.getName() + ", success=" + success);
    }

    /**
     * An update response was received from another server.
     * command.updateReceived() is called to let the command know that the update was received.
     * The trackerRunnable task is reset to it's timeout time.
     * @param update The update response NTSServerToServerSerializable object
     */
    public void updateReceived(NTSServerToServerSerializable update)
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "updateReceived", 219, 0, update);
        // Updates without sender info are only logged; they neither extend the timeout nor reach
        // the command.
        TravelerServerInfo tsi = update.getSendingServerInfo();
        if (tsi != null)
        {   
            // remove from the TrackerRunnable's delay queue which will re-enqueue, reseting the wake up time
            TrackerRunnable tracker = trackerRunnable;
            if (null != tracker)
            {
                tracker.removeObject(command.getCorrelator());
                tracker.enqueueObject(command.getTimeout(), command.getCorrelator());
            }

            command.updateReceived(this, tsi, update);

            // Since the Traveler server sent an update, it is alive - or so we think
            if (!tsi.isAlive())
                TravelerServerInfo.checkServerHealthFromDB(tsi.getLid());
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "updateReceived", 235, 0,
                    this + ": tsi=" + ((tsi == null) ? "*** null tsi ***" : tsi.getName()));
    }

    /**
     * An ack response was received
     * @param ack The ack response NTSServerToServerSerializable object
     */
    public void ackReceived(NTSServerToServerSerializable ack)
    {
        long currtime = System.currentTimeMillis();

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "ackReceived", 241, 0,
                    ack + " ack received: curr - origReqTime = " + (currtime-ack.getReqCreationTimestamp()) + ", curr - rspTime=" + (currtime-ack.getRspCreationTimestamp()));
        TravelerServerInfo tsi = ack.getSendingServerInfo();
        if (tsi != null)
        {
            // Acks do not remove the server from notifiedServers, so an ack alone never completes
            // the command.
            synchronized(this)
            {
                ackedServers.add(tsi);
                command.ackReceived(this, tsi);
            }

            // Since the Traveler server sent an update, it is alive - or so we think
            if (!tsi.isAlive())
                TravelerServerInfo.checkServerHealthFromDB(tsi.getLid());
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "ackReceived", 260, 0,
                    this + ": tsi=" + ((tsi == null) ? "*** null tsi ***" : tsi.getName()));
    }

    /**
     * A response was received from another server regarding this command.
     * This calls command.responseReceived() to handle the response.
     * Before that, it records the response and removes the TSI from the notified collection.
     * Afterwards, if all servers were sent and none is outstanding, the tracker is cleaned up.
     * @param response The response NTSServerToServerSerializable object
     */
    public void responseReceived(NTSServerToServerSerializable response)
    {
        long currtime = System.currentTimeMillis();
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering(PACKAGE, "ServerCommandTracker", "responseReceived", 272, 0,
                    response + " rsp received: curr - origReqTime = " + (currtime-response.getReqCreationTimestamp()) + ", curr - rspTime=" + (currtime-response.getRspCreationTimestamp()));

        TravelerServerInfo tsi = response.getSendingServerInfo();
        if (tsi != null)
        {
            // respondedServers also has its own lock because the query and dump methods lock only
            // it, not the tracker.
            synchronized(this)
            {
                // add the server to the succeeded collection
                synchronized(respondedServers)
                {
                    respondedServers.put(tsi, response);
                }

                // always remove the from outstanding
                notifiedServers.remove(tsi);

                command.responseReceived(this, tsi, response);

                // if we have a response from everybody, then clean up the tracker
                if(allSent && !hasOutstanding())
                    cleanup();
            }

            // Since the Traveler server sent an update, it is alive - or so we think
            if (!tsi.isAlive())
                TravelerServerInfo.checkServerHealthFromDB(tsi.getLid());
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting(PACKAGE, "ServerCommandTracker", "responseReceived", 299, 0,
                    this + ": tsi=" + ((tsi == null) ? "*** null tsi ***" : tsi.getName()));
    }

    public static ServerCommandTracker getTracker(NTSServerToServerSerializable s2sObj)
    {
        synchronized (ServerCommandTracker.class)
        {
            return outstandingCommands.get(s2sObj.getCorrelator());
        }
    }

    /**
     * @return True iff there are outstanding command. a non empty fail collection
     * is not considered outstanding
     */
    public boolean hasOutstanding()
    {
        return !notifiedServers.isEmpty();
    }

    public boolean hasAcks()
    {
        return !ackedServers.isEmpty();
    }

    /**
     * @return True iff there is a non empty fail collection
     */
    public boolean hasFailures()
    {
        return !failedServers.isEmpty();
    }

    public boolean hasServerAcked(TravelerServerInfo tsi)
    {
        return ackedServers.contains(tsi);
    }

    public boolean hasServerResponded(TravelerServerInfo tsi)
    {
        synchronized(respondedServers)
        {
            return respondedServers.containsKey(tsi);
        }
    }

    public boolean hasServerRequestFailed(TravelerServerInfo tsi)
    {
        return failedServers.contains(tsi);
    }

    public boolean hasServerRequestOutstanding(TravelerServerInfo tsi)
    {
        return notifiedServers.contains(tsi);
    }

    public boolean contains(TravelerServerInfo tsi)
    {
        return allServers.contains(tsi);
    }

    public NTSServerToServerSerializable getCommand()
    {
        return command;
    }

    public void setQuitting(boolean quit)
    {
        isQuitting = quit;
    }

    public boolean isQuitting()
    {
        return isQuitting;
    }

    public List<TravelerServerInfo> getAllServers()
    {
        return Collections.unmodifiableList(allServers);
    }
    public List<TravelerServerInfo> getFailedServers()
    {
        return Collections.unmodifiableList(failedServers);
    }
    public List<TravelerServerInfo> getNotifiedServers()
    {
        return Collections.unmodifiableList(notifiedServers);
    }
    public List<TravelerServerInfo> getAckedServers()
    {
        return Collections.unmodifiableList(ackedServers);
    }
    public Set<TravelerServerInfo> getRespondedServers()
    {
        synchronized(respondedServers)
        {
            return Collections.unmodifiableSet(respondedServers.keySet());
        }
    }
    /**
     * @return true iff the number of responses equals the number of servers.
     */
    public boolean haveAllServersResponded()
    {
        return respondedServers.size() == allServers.size();
    }

    public int numbOfServers()
    {
        return allServers.size();
    }

    public NTSServerToServerSerializable getServerResponse(TravelerServerInfo tsi)
    {
        synchronized(respondedServers)
        {
            return respondedServers.get(tsi);
        }
    }

    /**
     * With a label, an empty collection prints only "label(0)"; without one, brackets are always
     * printed, so empty gives " []".
     */
    public String serverListToString(String label, Collection<TravelerServerInfo> servers)
    {
        StringBuilder sb = new StringBuilder();
        if (label != null)
            sb.append(label).append('(').append(servers.size()).append(')');
        boolean doBrackets = (label == null || !servers.isEmpty());
        if (doBrackets)
            sb.append(" [");
        boolean first = true;
        for (TravelerServerInfo tsi : servers)
        {
            if (!first)
                sb.append(", ");
            else
                first = false;
            sb.append(tsi.getName());
        }
        if (doBrackets)
            sb.append(']');
        return sb.toString();
    }

    public String notifiedServersToString()
    {
        return serverListToString(null, notifiedServers);
    }

    public String successfulServersToString()
    {
        synchronized(respondedServers)
        {
            return serverListToString(null, respondedServers.keySet());
        }
    }

    public String failedServersToString()
    {
        return serverListToString(null, failedServers);
    }


    public static String dumpCommands()
    {
        StringBuilder sb = new StringBuilder("Traveler Server Commands:\n");
        synchronized (ServerCommandTracker.class)
        {
            // An empty map returns a fixed message without the header line.
            if (outstandingCommands.isEmpty())
                return "Currently, there are no outstanding commands.";

            for (ServerCommandTracker sct : outstandingCommands.values())
            {
                sct.dump(sb);
            }
        }
        return sb.toString();
    }

    public void dump(StringBuilder sb)
    {

        sb.append(command.toString()).append(": \n   ");
        synchronized(respondedServers)
        {
            sb.append(serverListToString("Success", respondedServers.keySet())).append(", ");
        }
        sb.append(serverListToString("Outstanding", notifiedServers)).append(", ");
        sb.append(serverListToString("Fail", failedServers)).append('\n');
    }

    // Do NOT include this in the dump in this class.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(command.getCorrelator());
        synchronized(respondedServers)
        {
            sb.append(": #ack=").append(ackedServers.size()).append(", #rsp=").append(respondedServers.size());
        }
        sb.append(", #out=").append(notifiedServers.size()).append(", #fail=").append(failedServers.size());
        sb.append(", #quitting=").append(isQuitting);
        return sb.toString();
    }
    //--------------------------------------------------------------------------
    // TrackerRunnable
    //--------------------------------------------------------------------------
    static final class TrackerRunnable extends DelayQueueDequeueRunnable
    {
        static final String TRACKER_DELQ_NAME = "SrvCmdTrkr-DelQ";

        public TrackerRunnable()
        {
            super(TRACKER_DELQ_NAME);
        }

        /**
         * Overridden to include the class name in the thread name.
         */
        @Override
        public void run()
        {
            Thread.currentThread().setName(Thread.currentThread().getName() + "[SrvCmdTrkr]");
            super.run();
        }

        /**
         * obj is a correlator string. If the tracker already cleaned up and left the map, the
         * timeout is ignored. Exceptions are caught so one failed timeout does not end the queue
         * thread.
         */
        @Override
        public void processDequeuedObject(Object obj)
        {
            try
            {
                // obj is the correlator of the server command
                ServerCommandTracker tracker = null;

                synchronized (ServerCommandTracker.class)
                {
                    tracker = outstandingCommands.get(obj);
                }

                if (tracker != null)
                    tracker.cleanup();
                else
                {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest(PACKAGE, "ServerCommandTracker$TrackerRunnable", "processDequeuedObject", 590, 0,
                            "Tracker not found in outstandingCommands, correlator=" + obj);
                }
            }
            catch (Exception ex)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror(PACKAGE, "ServerCommandTracker$TrackerRunnable", "processDequeuedObject", 595, 0,
                    "Problem handling a server command tracker timeout.", ex);
            }
        }
    }

    private final    NTSServerToServerSerializable command;
    private final    List<TravelerServerInfo> allServers       = new ArrayList<TravelerServerInfo>();
    private final    List<TravelerServerInfo> failedServers    = new ArrayList<TravelerServerInfo>();
    private final    List<TravelerServerInfo> notifiedServers  = new ArrayList<TravelerServerInfo>();
    private final    List<TravelerServerInfo> ackedServers     = new ArrayList<TravelerServerInfo>();
    private final    Map<TravelerServerInfo, NTSServerToServerSerializable> respondedServers  = new HashMap<TravelerServerInfo, NTSServerToServerSerializable>();

    private boolean allSent  = false;
    private boolean allDone  = false;
    private boolean isQuitting = false;

    private static final String PACKAGE = "com.pelrara.sync.hadr";   //$NON-NLS-1$
    
    private static final long TRACKER_THREAD_SHUTDOWN_MILLIS = 10000;

    private static TrackerRunnable trackerRunnable = null;

    /**
     * Keyed by command correlator; every access is synchronized on ServerCommandTracker.class.
     */
    final static Map<String, ServerCommandTracker> outstandingCommands = new HashMap<String, ServerCommandTracker>();
}
