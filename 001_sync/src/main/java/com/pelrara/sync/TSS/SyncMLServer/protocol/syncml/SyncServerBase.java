/*
 * Serves SyncServer calls through a session manager fetched once in the constructor. getSession
 * tries the session ID carried in the request, then one stored in the current thread's data, and
 * otherwise asks the manager to make a new session from the subclass's newSession. The save, end
 * and status calls pass straight through to the manager.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ThreadPool;

import java.io.PrintStream;

public abstract class SyncServerBase implements SyncServer {
	
	private final SyncSessionMgrBase sessionMgr;
	
	protected abstract SyncSessionMgrBase getSessionMgr() throws SyncException;

	// Return the Protocol-specific commands to create a new session
	protected abstract SyncSessionSyncMLCommonBase newSession() throws SyncException;

	public SyncServerBase() throws SyncException {
		// This runs during construction, before any subclass field initializers have run.
		sessionMgr = getSessionMgr();
	}
	
	@Override
	public SyncSessionResult getSession(String sessionID, String source, String target, String msgID, RequestInfo requestInfo) throws SyncException {
		String serverSessionID = requestInfo.getSyncSessionId();
		if ( null != serverSessionID ) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServerBase", "getSession", 40, 0, "got request session " + serverSessionID);
			}
			// A request-supplied ID returns the manager's answer as is, even null, with no
			// fallback to the thread ID or a new session.
			return sessionMgr.getSession(serverSessionID);
		}

		// if we have a thread session object and we should reuse it, return it
		serverSessionID = (String)ThreadPool.getInstance().getCurrentThreadData("sessionId");
		if ( null != serverSessionID ) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServerBase", "getSession", 54, 0, "got thread session " + serverSessionID);
			}
			SyncSessionResult ssr = sessionMgr.getSession(serverSessionID);
			// A thread ID the manager no longer knows falls through to making a new session.
			if (null != ssr) return ssr;
		}

		// if we don't have a session we need to create one in the sessionMgr map
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServerBase", "getSession", 75, 0, "Making new session");
		}
		
		SyncSessionCommon session = sessionMgr.makeSession(this.newSession());
		
		// msgID must not be null here; only a first message with ID "1" skips
		// msgIDBecauseSCTSSucks.
		if(session != null && !msgID.equals("1")){
			session.msgIDBecauseSCTSSucks(msgID);
		}
		
		// If makeSession returned null, the result keeps ID "-1" and a null session, yet still
		// reports STATUS_SESSION_RETURNED.
		SyncSessionResult result = new SyncSessionResult("-1");
		
		if(null != session){
			result.id = ((SyncSessionSyncMLCommonBase)session).getServerSessionID();
		}
		result.session =  (SyncSessionSyncMLCommonBase)session;
		result.status = SyncSessionResult.STATUS_SESSION_RETURNED; // newly made session, not processed yet
		
		return result;		
    }

	@Override
	public void saveSession(SyncSessionCommon session) throws SyncException {
		sessionMgr.saveSession((SyncSessionSyncMLCommonBase) session);
	}

	@Override
	public void endSession(SyncSessionCommon session, boolean abortedByClient) throws SyncException {
		sessionMgr.endSession((SyncSessionSyncMLCommonBase) session);
	}

	@Override
	public void printStatus(PrintStream out) {
		sessionMgr.printStatus(out);
	}
}
