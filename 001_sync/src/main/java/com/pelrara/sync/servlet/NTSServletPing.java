/*
 * Sends a reachability ping from this server to the servlets and records which ones answer. The
 * sender captures its own IP and port when it is built. The receiving side runs process(), which
 * sends a copy of the request back to that address. Each answer marks the responding server
 * reachable in responseReceived, and commandComplete then sets the flag from the tracker's failed,
 * responded and notified lists. pingAllServlets sends the ping and can optionally block until the
 * tracker is done or a quit is requested.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.ConsoleOutputStream;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.PrintStream;

// This command is destined for a servlet and not the proxy.
// This is used to update the servletReachable (and other related) flags.
public class NTSServletPing extends NTSServerToServerDefaultListener
{
    private static final long serialVersionUID = -7751851651621989377L;
    
    /**
     * When true, responseReceived and commandComplete also print results to the admin console; the
     * copy constructor carries it over to the reply.
     */
    private final boolean fromTell;
    /**
     * Return address that process() replies to; only the two non-copy constructors fill it in.
     */
    private String sendingServerIP;
    private int sendingServerPort;

    public NTSServletPing()
    {
        this.versionAdded = "9.0.1.0";
        this.fromTell = false;
        setReturnAddress();
    }

    /**
     * fromConsole is stored as fromTell and decides whether results are echoed to the console.
     */
    public NTSServletPing(boolean fromConsole)
    {
        this.versionAdded = "9.0.1.0";
        fromTell = fromConsole;
        setReturnAddress();
    }

    /**
     * Builds the reply that process() sends; it copies fromTell but does not call
     * setReturnAddress, so the copy's sendingServerIP and sendingServerPort stay null and 0.
     */
    public NTSServletPing(NTSServletPing request)
    {
        super(request);
        this.versionAdded = "9.0.1.0";
        this.fromTell = request.fromTell;
    }

    /**
     * Reads the local server's IP and server port, so the receiver of this request knows where to
     * send the reply.
     */
    private void setReturnAddress()
    {
        TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
        this.sendingServerIP = tsi.getIp();
        this.sendingServerPort = tsi.getServerPort();

    }

    @Override
    public long getTimeout()
    {
        // Five seconds; pingAllServlets also passes it to wait() as the interval, in milliseconds,
        // between checks of the tracker.
        return 5000L;
    }

    @Override
    public void process()
    {
        // Looks up a sender for the return address; if none is found the ping goes unanswered and
        // only a FINE message is logged.
        ConnectionHTTPSender conn = ConnectionManager.getInstance().getConnectionHTTPSender(
            sendingServerIP, sendingServerPort);
        if (conn != null)
        {
            NTSServletPing response = new NTSServletPing(this);
            // The send result is only logged; a failed send is not retried here.
            boolean success = conn.sendMessage(response, false);
            if(XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "NTSServletPing", "process", 84, 0, "Sent NTSServletPing response to IP=" + sendingServerIP + ", port=" + sendingServerPort + ", success=" + success);
            }
        }
        else
        {
            if(XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "NTSServletPing", "process", 89, 0, "Unable to get connection sender for IP=" + sendingServerIP + ", port=" + sendingServerPort);
            }
        }
    }

    @Override
    public void responseReceived(ServerCommandTracker tracker, TravelerServerInfo tsi, NTSServerToServerSerializable response)
    {
        if (fromTell)
        {
            PrintStream out = new PrintStream(new ConsoleOutputStream());
            out.println(MsgResource.getMessage("NTS_HADR_PING_RESPONSE_RECEIVED", response.getSendingServerInfo().getName()));
            out.close();
        }
        // programmtically set the ping status for this server
        TravelerServerInfo respondingServer = TravelerServerInfo.findServerByIp(response.getRemoteAddr().getHostAddress());
        if(respondingServer != null)
        {
            respondingServer.setServletReachable(true);
        }
    }

    @Override
    public void commandComplete(ServerCommandTracker tracker)
    {
        if (fromTell)
        {
            PrintStream out = new PrintStream(new ConsoleOutputStream());
            // Failure and outstanding messages are independent, so both can appear in one report.
            if (tracker.hasOutstanding() || tracker.hasFailures())
            {
                if (tracker.hasFailures())
                {
                    out.append("Failed sending ping request to one or more servers.\n");
                }
                if (tracker.hasOutstanding())
                {
                    out.append("No response received from:\n");
                    for (TravelerServerInfo tsi : tracker.getNotifiedServers())
                    {
                        out.append("   ").append(tsi.getName()).append(", acknowledged=").append(Boolean.toString(tracker.hasServerAcked(tsi))).append("\n");
                    }
                }
            }
            else
            {
                out.println("All ping responses have been received.");
            }
            out.close();
        }
        //mark these servers as possibly unreachable
        for(TravelerServerInfo tsi : tracker.getFailedServers())
        {
            tsi.setServletReachable(false);
        }
        //mark these servers as possibly reachable
        for(TravelerServerInfo tsi : tracker.getRespondedServers())
        {
            tsi.setServletReachable(true);
        }
        //mark these servers as possibly unreachable
        for(TravelerServerInfo tsi : tracker.getNotifiedServers())
        {
            tsi.setServletReachable(false);
        }
    }

    public static void pingAllServlets(boolean isWaitForResponse)
    {
        NTSServletPing ping = new NTSServletPing();
        final ServerCommandTracker tracker = InterServerTransport.sendToAllServlets(ping);
        // Without waiting, or when sendToAllServlets returns no tracker, the method returns right
        // after sending.
        if (isWaitForResponse && null != tracker)
        {
            // wait() needs the tracker's monitor; after each wake, whether from a notify or the
            // 5000 ms timeout, the loop re-checks isAllDone and the quit flag, and any exception
            // is swallowed so the loop continues.
            synchronized (tracker)
            {
                while (!Dispatch.isQuitRequested() && !tracker.isAllDone())
                {
                    try
                    {
                        tracker.wait(ping.getTimeout()); // 5 seconds = idle timeout
                        if (Dispatch.isQuitRequested())
                        {
                            if(XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.servlet", "NTSServletPing", "pingAllServlets", 192, 0, "Quit Requested. " + ping + " will terminate");
                            }
                            // Tells the tracker that shutdown is under way; the loop then ends on
                            // its next check of isQuitRequested.
                            tracker.setQuitting(true);
                        }
                    }
                    catch (java.lang.Exception ie)
                    {
                        /* ignore it */
                    }
                }
            }
        }
    }
}
