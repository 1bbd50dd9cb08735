/*
 * Keeps a client waiting on a retrieve-encrypted request by sending periodic busy signals. Each
 * signalBusy call counts one more signal. It sends a non-final, uncompressed body that holds only
 * a comment with the count and current time. It then re-enqueues itself with BusySignaller, so
 * signals repeat until the session is marked inactive or an exception stops the chain. Slow sync
 * is always off for this kind of session.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.Date;

/**
 * Contains the state for one busy session.
 */
public class BusySessionRetrieveEncrypted extends BusySession
{
	BusySessionRetrieveEncrypted(NTSServletRequestSerializable _sReq,
		NTSServletResponseSerializable _sRes)
	{
		super(_sReq,_sRes,false);
	}

	public void signalBusy()
	{
		// The start time is taken before any work so the next delay can subtract the time spent in
		// this call.
		long timeStart = System.currentTimeMillis();

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
				"signalBusy",39,0,this);

		if (!isActive)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
					"signalBusy",43,0,this,false,"isActive is false");
			return;
		}

		try
		{
			incBusyCount();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
					"signalBusy",51,0,"building busy response #"+busyCount);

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
						"BusySignalRetrieveEncrypted");
					if ((0 != lookupUserRC) && XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
							"signalBusy",69,0,"Lookup of "+sRes.userId+
							" failed because lookup returned "+lookupUserRC+
							", so any Gatekeeper checks that follow this "+
							"might not have all the information it needs.");
					}
				}
			}
			// The response is marked non-final so the connection stays open for later signals.
			sRes.lastMessage = false;
			// The chunk id is the busy count less one, taken after the increment above.
			sRes.chunkId = (busyCount-1);

			// Clear any previous headers
			sRes.clearHeaders();

			// Keep it simple, just send an uncompressed comment.
			sRes.useCompression = false;
			sRes.body = ("<!-- X-IBM-BusySignal: "+Integer.toString(busyCount)+
				" at "+new Date()+
				" -->").getBytes();

			// isActive is checked again because removeBusy on another thread can clear it while
			// the body is being built.
			if (isActive)
			{
				// Send this busy signal right away so the client
				// doesn't time out.
				MessageManager.getInstance().sendMessage(sRes,false);

				// Figure a new timeout based on the time this thread has
				// been executing
				long timeoutNew = getTimeout() - (System.currentTimeMillis()-timeStart);
				// Example: with a 30000 ms timeout and 200 ms spent here, the next signal waits
				// 29800 ms. If this call took longer than the timeout minus 1000 ms, the wait is
				// floored at 1000 ms.
				if (timeoutNew<1000)
					timeoutNew = 1000;

				// Enqueue to send another busy signal after
				// the calculated busy timeout
				if (isActive)
					BusySignaller.getInstance().enqueueRetrieveEncryptedBusy(this,timeoutNew);
			}
		}
		catch(Exception e)
		{
			// Because the exception skips the re-enqueue, no further signals follow for this
			// session.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
					"signalBusy",105,0,
					"Exception trying to build busy signal message "+
					"#"+busyCount,e);
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionRetrieveEncrypted",
				"signalBusy",108,0,this,true);
	}
}
