/*
 * Hands out UIDs one at a time from a block fetched from a remote server, for use during a user
 * move. The constructor picks the site's server with the lowest LID and records its name. getUID
 * serves UIDs from the local list uidRemaining; when that list is empty, it sends a UidServlet
 * tell command asking for 50 more and reads the serialized list from the reply.
 * discardRemainingUIDs makes the next getUID fetch a fresh block, and dumpUIDData reports the
 * current state.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.db.queries.MoveSelectLIDforSite;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class ForeignUIDManager
{
	private long serverLid = 0;
	private String serverName = "";
	/**
	 * Queue of fetched UIDs not yet handed out; getUID removes from its head and replaces the
	 * whole list when a new block arrives.
	 */
	private LinkedList<Long> uidRemaining;

	public ForeignUIDManager() {
		uidRemaining = new LinkedList<Long>();
		try {
			List<MoveSelectLIDforSite.ResultRow> tsGlobalRecs =
					MoveSelectLIDforSite.getArrayListMoveManager(DominoConfig.getSaaSSiteLocationId());
			// Starts at Long.MAX_VALUE so any real row wins; with no rows, serverName stays empty
			// and serverLid ends as Long.MAX_VALUE, so getUID later throws on the empty name.
			long min = Long.MAX_VALUE;
			// Use the server with the lowest LID for this site
			for(final MoveSelectLIDforSite.ResultRow rr : tsGlobalRecs){
				if(rr.serverLid < min){
					min = rr.serverLid;
					serverName = rr.domName;
				}
			}
			serverLid = min;
		    // A lowest LID of 0 makes initialize throw; like any other failure in this block it is
		    // only logged, and the object is still built.
		    initialize(serverLid);
	    }
		catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.db", "ForeignUIDManager", "<init>",
						64, 0, e);
		    }
	    }
	}

	/**
	 * Stores lid before checking it, so a 0 stays in serverLid even though the exception is
	 * thrown.
	 */
	public void initialize(long lid) throws ComponentNotStartedException	{
		serverLid = lid;
		if (serverLid == 0)	{
			throw new ComponentNotStartedException("Error Initializing Foreign UID Manager: serverLID=0");
		}

	}

	public long getUID()
		throws Exception
	{

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
			        "com.pelrara.sync.db",
				"ForeignUIDManager",
				"getUID",
					97, 0,
						"uidRemaining=" + uidRemaining.size(),
						"serverName=" + serverName);
		}

		long retval = 0;
		int retryCount = 1;
		// Only an empty list triggers the remote request; while a block is cached, the else branch
		// just pops its head.
		if (uidRemaining.isEmpty())
		{
			if (null == serverName || serverName.isEmpty()) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.db", "ForeignUIDManager",
							   "getUID", 156, 0, "Invalid server name"
							 );
				throw new PersistenceException("Invalid server name");
			}

		// Retries until a non-empty list arrives or the configured limit is passed; a null reply
		// or an exception leaves the list empty and uses up an attempt.
		while (uidRemaining.isEmpty() && retryCount <= Configuration.NTS_MOVE_UID_RETRY_LIMIT.getInt()) {
		try {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db", "ForeignUIDManager",
						   "getUID", 109, 0,
						   "Attempt " + retryCount + " at requesting "
								 + 50 + " new UIDS"
						 );
			}

			// Ask the remote server for a block of 50 UIDs
			String moveCMD = "UidServlet " + serverName + " " + 50;

			// Send tell command with no listener; the response is read through the tracker
			NTSRemoteTellCommand remoteTellMove = new NTSRemoteTellCommand(
					new MoveUser(),
					moveCMD,
					TravelerServerInfo.getLocalServerInfo().getName(),
					Locale.ENGLISH,
					null);

			ServerCommandTracker tracker = new ServerCommandTracker(remoteTellMove);
			InterServerTransport.sendCommandToServlet(TravelerServerInfo.getLocalServerInfo(), remoteTellMove, tracker);
			String[] codeAndMessage = new String[2];
			codeAndMessage = InterServerTransport.trackerWaitForResponse(tracker, 500);
			try {
				// The response carries the serialized list of UIDs
				 LinkedList<Long> uidResponse = (LinkedList<Long>) InterServerTransport.responseToObject(codeAndMessage);
				 if (null != uidResponse) {
					 // A non-null but empty reply is also stored, so the loop condition still sees
					 // an empty list and tries again.
					 uidRemaining = uidResponse;
				 }

			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.db", "ForeignUIDManager",
							   "getUID", 133, 0, "Error getting linkedlist from byte array"
							 );

			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db",
						        "ForeignUIDManager",
						        "getUID", 138, 0, e);
			}

		} finally {
			// Counting in finally charges every attempt, failed or not; with a limit of 3 the loop
			// ends with retryCount at 4, so the message below reports 3 tries.
			retryCount++;
		}
		}
		if(uidRemaining.isEmpty()) {
			throw new Exception("uidRemaining is empty after " + (retryCount-1)
								+ " tries of querying target Traveler server for 50 uids, so this user move must fail.");
		}

		retval=uidRemaining.remove();
		}
		else
		{
			retval=uidRemaining.remove();
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.db", "ForeignUIDManager", "getUID",
							164, 0, retval);
		}
		return retval;
	}

	/**
	 * After clearing, the next getUID call goes back to the remote server for a new block.
	 */
	public void discardRemainingUIDs() {
		uidRemaining.clear();
	}

	public String dumpUIDData(PrintStream fileOut) {
		StringBuilder sb = new StringBuilder(500);
		String ls = System.getProperty("line.separator");
		sb.append("ServerLid: ").append(serverLid).append(ls);
		// peekFirst returns null on an empty list, so this line then reads "Next UID: null".
		sb.append("Next UID: " ).append(uidRemaining.peekFirst()).append(ls);
		sb.append("Remaining UID: ").append(uidRemaining.size()).append(ls);
		// The text is returned whether or not a stream is given.
		if(fileOut != null) {
			fileOut.print(sb.toString());
			fileOut.flush();
		}
		return sb.toString();
	}
}
