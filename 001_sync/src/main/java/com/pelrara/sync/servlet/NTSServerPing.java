/*
 * Checks whether other servers are alive and reachable. pingOtherServers sends a ping to the other
 * servers and can block on the returned tracker until it is all done or a quit is requested. Each
 * receiver's process() answers at once; if it had the sender marked dead, it rechecks the database
 * and forces a heartbeat when the sender proves alive. When the command finishes, commandComplete
 * marks each server reachable or not from the tracker's lists, and for pings sent via tell it
 * prints a summary to the console.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.ConsoleOutputStream;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * ServerPing checks for server aliveness
 */
public class NTSServerPing  extends NTSServerToServerDefaultListener
{
	private static final long serialVersionUID = -7751851651621989377L;
	//True - sent via tell.
	private final boolean fromTell;

	/**
	 * not sent from tell
	 */
	public NTSServerPing()
	{
		super();
		fromTell = false;
	}
	
    public NTSServerPing(boolean fromConsole)
    {
        super();
        fromTell = fromConsole;
    }

	/**
	 * @param req ss2s request
	 */
	public NTSServerPing(NTSServerPing req)
	{
		super(req);
		// The response keeps the request's fromTell flag.
		this.fromTell = req.fromTell;
	}	

	@Override
	public long getTimeout()
	{
		// Seconds from configuration become milliseconds; pingOtherServers also uses this as the
		// length of each wait.
		return (Configuration.NTS_SERVER_PING_TIMEOUT.getInt() * 1000L);
	}
	
	@Override
	public void process()
	{
		TravelerServerInfo ssi = getSendingServerInfo();
		
		// The copy keeps the request's creation time and stamps its own, so a request built at
		// 1000 and answered at 1250 logs 250 ms.
		NTSServerPing response = new NTSServerPing(this);
		if (XLog.isLoggable(Level.FINEST))
		{
			StringBuilder sb = new StringBuilder(getCorrelator()).append(" ping received: ");
			sb.append(getType()).append(" from ").append(ssi.getHostname());
			sb.append(", rspTime-reqTime=").append(response.getRspCreationTimestamp() - response.getReqCreationTimestamp());
			if (XLog.isLoggable(XLog.FINEST))
			{
			    XLog.zIMPLfinest("com.pelrara.sync.servlet", "NTSServerPing", "process", 75, 0, sb.toString());
			}
		}
		// The reply goes out before the health check, so the sender does not wait on the database
		// lookup.
		InterServerTransport.respondToSender(this, response);
		if (!ssi.isAlive())
		{
			// The database check can change the sender's alive state, which is why isAlive is read
			// again right after.
			TravelerServerInfo.checkServerHealthFromDB(ssi.getLid());
			if (ssi.isAlive())
			{
				if (XLog.isLoggable(XLog.FINE))
				{
				    XLog.zIMPLfine("com.pelrara.sync.servlet", "NTSServerPing", "process", 95, 0, "A ping message was received from a server thought to be dead, but the server is now alive so forcing a heartbeat: " + ssi);
	            }
				Heartbeat.getInstance().process(true);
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
	}
		
	/**
	 * When the ping has completed, report the results if sent via tell and update the server reachability
	 * @param tracker Server Command Tracker object containing response data
	 */
	@Override
	public void commandComplete(ServerCommandTracker tracker) 
	{
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "NTSServerPing", "commandComplete", 134, 0, tracker + ": curr-reqTime = " + System.currentTimeMillis());
        }
		if (fromTell)
		{
			PrintStream out = new PrintStream(new ConsoleOutputStream());
			// A failed send and an outstanding reply are reported separately; only when neither
			// applies is complete success printed.
			if (tracker.hasOutstanding() || tracker.hasFailures())
			{
				if (tracker.hasFailures())
				{
					out.append("Failed sending ping request to one or more servers.\n");
				}

				if (tracker.hasOutstanding())
				{
					out.append("No response received from:\n");
					for(TravelerServerInfo tsi : tracker.getNotifiedServers())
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

		// update the server records
		for (TravelerServerInfo tsi : tracker.getFailedServers())
		{
			tsi.setServerReachable(false);
		}
		// The loops run in order and later ones overwrite earlier ones, so a server in more than
		// one list ends with the last list's value.
		for (TravelerServerInfo tsi : tracker.getRespondedServers())
		{
			tsi.setServerReachable(true);
		}
		// notified servers which never ack'd or responded as unreachable
		for (TravelerServerInfo tsi : tracker.getNotifiedServers())
		{
			tsi.setServerReachable(false);
		}
	}

	/**
	 * Send a ping command out to other servers to determine their status.
	 * @param isWaitForResponse - True waits for ping responses to be received
	 */
	public static void pingOtherServers(boolean isWaitForResponse)
	{
		// With only one server known, nothing is sent and no tracker exists to wait on.
		if (TravelerServerInfo.getNumberServers() > 1)
		{
			NTSServerPing ping = new NTSServerPing();
			ServerCommandTracker tracker = InterServerTransport.sendToOtherServers(ping);
			if (isWaitForResponse)
			{
				if (tracker != null)
				{
					synchronized (tracker)
					{
						// Each wait lasts at most the ping timeout, so quit and completion are
						// rechecked at least that often; any exception from wait, interruption
						// included, is ignored and the loop condition checked again.
						while (!Dispatch.isQuitRequested() && !tracker.isAllDone())
						{
							try
							{
								// wait up to the ping timeout for the responses
								tracker.wait(ping.getTimeout());
								// now time to terminate?
								if (Dispatch.isQuitRequested())
								{
								    if (XLog.isLoggable(XLog.FINE))
								    {
								        XLog.zIMPLfine("com.pelrara.sync.servlet", "NTSServerPing", "pingOtherServers", 196, 0, "Quit Requested. " + ping + " will terminate");
								    }
									// After marking the tracker as quitting, the loop exits
									// because its quit condition now holds.
									tracker.setQuitting(true);
								}
							}
							/* CHECKSTYLE:OFF */ catch (Exception e) {}  /* CHECKSTYLE:ON */
						}
					}	
				}
			}
		}
	}	
}
