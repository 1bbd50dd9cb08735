/*
 * Puts a storage back end for sessions behind package-level calls and turns every failure into a
 * SyncException. makeSession asks the store for a new ID and stamps it on the session, and
 * saveSession and endSession file the session and drop it under that ID. getSession fetches a
 * stored session and sets its ID again, because the session keeps its ID in a transient field.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.PrintStream;

public abstract class SyncSessionMgrBase {
	protected abstract SyncSessionResult get(String id);

	protected abstract String add() throws IOException;

	protected abstract void save(String id, SyncSessionSyncMLCommonBase session);

	protected abstract void end(String id);

	protected abstract void printStatus(PrintStream out);

	SyncSessionResult getSession(String serverSessionID) throws SyncException {
		try {
			SyncSessionResult result = get(serverSessionID);
			// result.session is null when the session is unknown or busy, so the ID is set only on
			// a session that was returned; an object of another type in the store would fail the
			// cast and surface as a SyncException.
			SyncSessionSyncMLCommonBase session = (SyncSessionSyncMLCommonBase) result.session;
			if (session != null)
				session.setServerSessionID(serverSessionID);
			return result;
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	SyncSessionSyncMLCommonBase makeSession(SyncSessionSyncMLCommonBase session)
			throws SyncException {
		try {
			String serverSessionID = add();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrBase",
						"makeSession", 83, 0, "Session ID - " + serverSessionID);
			// If the store gives no ID, the caller gets null rather than an exception.
			if (serverSessionID == null)
				return null;
			session.setServerSessionID(serverSessionID);
			return session;
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	void saveSession(SyncSessionSyncMLCommonBase session) throws SyncException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrBase",
					"saveSession", 100, 0);
		try {
			save(session.getServerSessionID(), session);
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	void endSession(SyncSessionSyncMLCommonBase session) throws SyncException {
		try {
			end(session.getServerSessionID());
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}
}
