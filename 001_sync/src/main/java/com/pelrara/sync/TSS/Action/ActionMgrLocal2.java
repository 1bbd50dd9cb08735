package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.ExtRoutine.IBM.QIncomingObserver;
import com.pelrara.sync.TSS.ExtRoutine.IBM.QOutgoingObserver;
import com.pelrara.sync.TSS.QMgr.QMgrObserver;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

/**
 * Local action manager that connects an application side HTTPActionMgr directly to a server side ActionServerMgr
 * without a network in between.
 */
public final class ActionMgrLocal2 {
	/**
	 * Both managers are inner classes that reach each other through these fields, so actions cross
	 * sides by direct calls.
	 */
	final HTTPActionMgrLocal m_applicationMgr;
	final ActionServerMgrLocal m_serverMgr;
	final ActionProcessor m_server;
	final ActionProcessor m_application;

	final QIncomingObserver qIncoming = new QIncomingObserver();
	final QOutgoingObserver qOutgoing = new QOutgoingObserver();

	/**
	 * Constructor <br>
	 * Initializes an ActionMgr for local operation. ActionMessages sent to this action manager will be set to an
	 * ActionServerMgr and end up at the server
	 */
	public ActionMgrLocal2(ActionProcessor applicationProcessor) {
		// The server side always runs a QMgrObserver; only the application side processor is
		// supplied by the caller.
		m_application = applicationProcessor;
		m_server = new QMgrObserver();

		// Setup both sides of the pipe

		m_applicationMgr = new HTTPActionMgrLocal();
		m_serverMgr = new ActionServerMgrLocal();
	}

	public HTTPActionMgr getApplicationActionMgr() {
		return m_applicationMgr;
	}

	/**
	 * Client side HTTP action manager
	 */
	private final class HTTPActionMgrLocal extends HTTPActionMgr {

		/**
		 * Constructor <br>
		 */
		protected HTTPActionMgrLocal() {
			super();
			// Nothing to do here...
		}

		/**
		 * Delivers an application action straight to the server side observers on the calling
		 * thread.
		 */
		@Override
		public int sendAction(ActionObject AO) {
			// Setting received time
			AO.setReceivedTime(new TSSDate());

			// Small session managed on client side
			if (getSession() == null && m_applicationMgr.m_tssSessionId == null &&
				AO.getActionType() == ActionConstants.ACTION_LOGOUT) {
				return ACCESS_ERROR;
			}

			// Handle logout explicitly since there is no network
			if (AO.getActionType() == ActionConstants.ACTION_LOGOUT) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "sendAction",
							111, 0, "input thread stopping because of logout");
				}

				if (m_session != null) {
					try {
						// Commit pending persistence work before the session ends
						TransactionManager.startTransaction();
						TransactionManager.commitTransaction();
					}
					catch (PersistenceException exp) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal",
									"sendAction", 121, 0, exp);
						}
					}
					finally {
						TransactionManager.rollbackTransaction();
					}
				}

				// The session is removed from the shared session manager before being cleared, so
				// later actions must resolve it again by id.
				if (this.getSession() != null) {
					SIServer.sessionMgr.removeSession(this.getSession().getSessionID());
					this.setSession(null);
				}

				return ACCESS_OK;
			}
			// Resolve the session from the session id if none is set yet
			else if (getSession() == null && AO.getActionType() != ActionConstants.ACTION_LOGON) {
				// Get the session info from the sessionID
				String sid = m_applicationMgr.m_tssSessionId;

				// Check to see if the sid is valid
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "sendAction",
							140, 0, "Looking up sessionID: " + sid);
				}
				SessionInfo session = SIServer.sessionMgr.lookupBySessionId(sid);

				// ErrorCheck
				if (session == null) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "sendAction",
								144, 0, "ActionServerMgr.readAction Invalid SessionID received sid=" + sid);
					}
					return ACCESS_ERROR;
				}
				setSession(session);
			}

			// Populate ao array since common interface is an array
			ActionObject[] aoArray = new ActionObject[1];
			aoArray[0] = AO;

			// The incoming queue observer sees the action before the server processor, and both
			// reply through m_serverMgr.
			qIncoming.doWork(m_serverMgr, aoArray);
			m_server.doWork(m_serverMgr, aoArray);

			return ACCESS_OK;
		}

		/**
		 * Lookup the session using the sessionId string.
		 */
		@Override
		public void setSessionId(String sessId) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "setSessionId",
						166, 0, sessId);
			}

			super.setSessionId(sessId);

			if (sessId == null) {
				return;
			}

			// Extract the sid after the second '*' of sessionId
			int i = sessId.indexOf('*');

			i = sessId.indexOf('*', i + 1);
			m_tssSessionId = sessId.substring(i + 1);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "setSessionId",
						175, 0, "sid=" + m_tssSessionId);
			}

			try {
				// Pass the session to the server side manager
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$HTTPActionMgrLocal", "setSessionId",
							178, 0, "session=" + SIServer.sessionMgr.lookupBySessionId(m_tssSessionId));
				}
				// The server side gets the session looked up now, which may be null if the id is
				// not registered yet.
				m_serverMgr.setSession(SIServer.sessionMgr.lookupBySessionId(m_tssSessionId));
			} catch (Exception exc) {
				// This should never happen
				Assertion.except(exc);
			}
		}
	}

	/**
	 * Server side manager whose replies go straight back to the application processor.
	 */
	final class ActionServerMgrLocal extends ActionServerMgr {
		@Override
		public int sendAction(ActionObject AO) {
			// On -59 the server side session is registered with the session manager only when its
			// id is not already known, so repeats add nothing.
			if (AO.getActionType() == ActionConstants.ACTION_LOGON_RESPONSE && getSession() != null) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$ActionServerMgrLocal", "sendAction",
							201, 0, "Adding session: " + getSession().getSessionID());
				}
				if (SIServer.sessionMgr.lookupBySessionId(getSession().getSessionID()) == null) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionMgrLocal2$ActionServerMgrLocal",
								"sendAction", 204, 0, "...actually Added");
					}
					SIServer.sessionMgr.setupSession(getSession());
				}
			}

			ActionObject[] aoArray = new ActionObject[1];
			aoArray[0] = AO;

			// The outgoing queue observer runs before the application processor, and both get the
			// application manager for further sends.
			qOutgoing.doWork(m_applicationMgr, aoArray);
			m_application.doWork(m_applicationMgr, aoArray);

			return ACCESS_OK;
		}

		public void streamIn() {
			// No socket to stream in.
		}
	}

}
