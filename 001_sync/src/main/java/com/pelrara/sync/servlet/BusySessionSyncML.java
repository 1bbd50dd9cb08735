/*
 * Answers a waiting SyncML client on behalf of the DS worker thread keyed by the response's
 * operation key. It fetches that thread's RequestInfo and checks session ids. It then marks the
 * busy response as sent under the request's response lock. On the first signal it sends a busy
 * response; on later ones it handles the stored request and sends the real response. If the first
 * message has no session id yet, it unbinds the DS thread, deactivates itself and answers 503. It
 * does not re-enqueue itself; BusySignaller.enqueueSyncMLBusy reactivates and queues it.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

/**
 * Contains the state for one busy session.
 */
public class BusySessionSyncML extends BusySession
{

	BusySessionSyncML(NTSServletRequestSerializable _sReq,
		NTSServletResponseSerializable _sRes,
		boolean slowSyncReq)
	{
		super(_sReq,_sRes,slowSyncReq);
	}

	public void signalBusy()
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySessionSyncML",
				"signalBusy",37,0,this);

		if (!isActive)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionSyncML",
					"signalBusy",41,0,this,false,"isActive is false");
			return;
		}

		// RequestInfo lives as "reqInfo" thread data on the DS thread. When that thread no longer
		// holds it, there is nothing to signal and no busy count is taken.
		RequestInfo reqInfo =
			(RequestInfo)ThreadPool.getInstance().getThreadData(
				ThreadPool.THREAD_TYPE_DS,sRes.operationKey,"reqInfo");

		if (null == reqInfo)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionSyncML",
					"signalBusy",49,0,this,false,"reqInfo is null");
			return;
		}

		try
		{
			// This is reset before the branches below; only the missing-session-id path sets it
			// back to true.
			sRes.lastMessage = false;

			incBusyCount();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionSyncML",
					"signalBusy",62,0,"building busy response #"+busyCount);

			if (Configuration.isInstallLotusLive())
			{
				DominoDBInfo dbInfo =
					Dispatch.getDispatchThreadData().getDbInfo();
				if ((null == dbInfo) || (!dbInfo.isSet()))
				{
					if (null == dbInfo)
						dbInfo = new DominoDBInfo();
					int lookupUserRC = Dispatch.getNativeAccess().lookupUser(
						sRes.userId,
						false,
						dbInfo,
						true,
						false,
						true,
						"BusySignalSyncML");
					if ((0 != lookupUserRC) && XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.servlet","BusySessionSyncML",
							"signalBusy",80,0,"Lookup of "+sRes.userId+
							" failed because lookup returned "+lookupUserRC+
							", so any Gatekeeper checks that follow this "+
							"might not have all the information it needs.");
					}
				}
			}

			if (sReq.firstMessage)
			{
				sRes.syncSessionId = reqInfo.getSessionID();

				// With no session id yet, the DS thread is unbound and this session deactivated,
				// so no later signal follows, and the client is told to retry.
				if (null == sRes.syncSessionId)
				{
					// The DS thread has not set the session id yet
					if (!sRes.lastMessage)
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionSyncML",
								"signalBusy",102,0,
								"Because sRes.syncSessionId is not set, unbinding "+
								"thread with stack:\n"+
							ThreadPool.getInstance().getThreadStackByToken(0,sReq.operationKey));

						ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS,sReq.operationKey);
						setActive(false);
					}

					String msg = "The DS thread has not run far enough to set the sessionId yet.  Please retry later.";
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionSyncML",
							"signalBusy",109,0,msg);
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",msg);
					// The 503 is sent and counted only once per response. Counter example: in the
					// other install mode the counters are "DeviceSync.Count.503" and
					// "DeviceSync.Count". In the checked mode, the 503 counter gets an
					// ".IgnoreFailover" suffix (with the matching header) unless a quit is
					// requested, when it gets ".AllowFailover".
					if (503 != sRes.status)
					{
						sRes.sendError(503,
							MsgResource.getDeviceMessage(
							"ESM_WEB_018_BUSY_SIGNAL_NO_SESSION_ID",
							sReq.userLocale));
						if (!Dispatch.isQuitRequested())
						{
							TravelerServletUtil.addXIgnoreFailover(sRes,false);
							Stats.inc("DeviceSync.Count.503"+
								(Configuration.isInstallLotusLive()?
									".IgnoreFailover":""));
						}
						else{
							Stats.inc("DeviceSync.Count.503"+
								(Configuration.isInstallLotusLive()?
								".AllowFailover":""));
						}
						Stats.inc("DeviceSync.Count");
					}
					sRes.lastMessage = true;
				}
				else if (!sRes.lastMessage)
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionSyncML",
							"signalBusy",139,0,
							"Because firstMessage and thread still in use "+
							"after first run, storing "+sRes.syncSessionId+
							" on DS thread");
					// The first message's session id is stored as "sessionId" thread data on the
					// DS thread while that thread is still bound.
					ThreadPool.getInstance().setThreadData(
						ThreadPool.THREAD_TYPE_DS,sReq.operationKey,"sessionId",sRes.syncSessionId);
				}
			}
			else if ((null != sRes.syncSessionId) && !sRes.syncSessionId.equals(reqInfo.getSessionID()))
			{
				// If the response has a sessionId that is not the
				// one held by reqInfo, this busy object is ignored.
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionSyncML",
						"signalBusy",149,0,this,false,
						"sRes.syncSessionId was set ("+sRes.syncSessionId+
						") and does not match the reqInfo.getSessionID() ("+
						reqInfo.getSessionID()+
						"), so this busy object will be ignored.");
				// A session id that differs from the one reqInfo holds marks a stale busy object.
				// It returns before busyResponseSent is set or anything is sent, although the busy
				// count was already incremented.
				return;
			}


			// Mark the busy response as sent while holding the response lock.
			synchronized(reqInfo.responseLock)
			{
				// The flag is written while holding reqInfo.responseLock, so code that reads it
				// under the same lock sees the update.
				reqInfo.busyResponseSent = true;
			}

			// Build the response body: a busy response on the first signal,
			// otherwise the handled request's response.
			TSSServlet tssServlet = WorkManager.getInstance().tssServlet;

			// Example: busyCount 1 sends a busy response. Count 2 or more runs the request's own
			// body through the servlet and sends its actual response.
			if (2 > busyCount)
				sRes.body = tssServlet.writeBusyResponse(reqInfo,sRes);
			else
			{
				// From here on, reqInfo is the request's own RequestInfo, not the one taken from
				// the DS thread.
				reqInfo = sReq.bodyReqInfo;
				byte[] response = WorkManager.getInstance().tssServlet.handleRequest(sReq.bodyDoc,reqInfo);
				// The HMAC is set from the response bytes before they are stored on reqInfo,
				// finished up and written into the body.
				tssServlet.setHMAC(reqInfo,response,sRes);
				reqInfo.response = response;
				tssServlet.finishUp(reqInfo);
				sRes.body = tssServlet.writeResponse(
					reqInfo,reqInfo.response,sRes);
			}

			// Clear the clientConnectedAndWaiting marker on the DS thread.
			ThreadPool.getInstance().setThreadData(
				ThreadPool.THREAD_TYPE_DS,sReq.operationKey,"clientConnectedAndWaiting",null);

			// The message goes out only after the DS thread's clientConnectedAndWaiting marker has
			// been cleared.
			MessageManager.getInstance().sendMessage(sRes,false);
		}
		catch(Exception e)
		{
			// Failures while building or sending are logged only; the session is neither
			// re-enqueued nor deactivated here.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet","BusySessionSyncML",
					"signalBusy",188,0,
					"Exception trying to build busy signal message "+
					"#"+busyCount,e);
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionSyncML",
				"signalBusy",191,0,this,true);
	}

}
