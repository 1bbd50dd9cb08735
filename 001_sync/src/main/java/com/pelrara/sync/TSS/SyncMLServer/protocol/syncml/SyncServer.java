package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import java.io.PrintStream;

/* Server side of the SyncML session layer. */
public interface SyncServer 
{
	/* Get the session for a request, creating a new one if none exists.
	 * 
	 * @param sessionID The message ID of the request
	 * @param source The source
	 * @param target The target
	 * @param msgID The message ID
	 * @param requestInfo The request information
	 */
	public SyncSessionResult getSession(String sessionID, String source, String target, String msgID, RequestInfo requestInfo) 
										throws SyncException;
	
	/* Instruct the session manager to save off the session information, if needed. */
	public void saveSession(SyncSessionCommon session) throws SyncException;

	/* Hand a session back to the server to indicate that it's now finished, so the
	 * server can clean up any resources.
	 * @param session The session being returned that's now finished
	 */
	public void endSession(SyncSessionCommon session, boolean abortedByClient) throws SyncException;
	
	/* Used by status to dump the status of active sessions. */
	public void printStatus(PrintStream out);
}
