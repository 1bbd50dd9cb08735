/*
 * Builds and sends one ActiveSync busy response for a queued session when BusySignaller's runnable
 * dequeues it and calls signalBusy. Each call counts one more busy signal. In the install mode
 * checked at the start, it first looks up the user's database info. It then writes a Collections
 * element with one Collection per dash-separated collection id and hands the response to
 * MessageManager. It does not re-enqueue itself, and any exception is logged rather than rethrown.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import org.w3c.dom.Element;

/**
 * Contains the state for one busy session.
 */
public class BusySessionEAS extends BusySession
{

	BusySessionEAS(NTSServletRequestSerializable _sReq,
		NTSServletResponseSerializable _sRes,
		boolean slowSyncReq)
	{
		super(_sReq,_sRes,slowSyncReq);
	}

	public void signalBusy()
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","BusySessionEAS",
				"signalBusy",54,0,this);

		// A session that removeBusy marked inactive sends nothing, and its busy count is left
		// unchanged.
		if (!isActive)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionEAS",
					"signalBusy",58,0,this,false,"isActive is false");
			return;
		}

		try
		{
			incBusyCount();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet","BusySessionEAS",
					"signalBusy",66,0,"building busy response #"+busyCount);

			if (Configuration.isInstallLotusLive())
			{
				DominoDBInfo dbInfo =
					Dispatch.getDispatchThreadData().getDbInfo();
				// The lookup runs only when no database info is set yet. A nonzero return code is
				// logged at FINE only, and the busy response is still built and sent.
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
						"BusySignalEAS");
					if ((0 != lookupUserRC) && XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.servlet","BusySessionEAS",
							"signalBusy",84,0,"Lookup of "+sRes.userId+
							" failed because lookup returned "+lookupUserRC+
							", so any Gatekeeper checks that follow this "+
							"might not have all the information it needs.");
					}
				}
			}

			sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument();
			Element respCollections =
				ActiveSyncDTD.DTD.makeSubelement(
					sRes.bodyDoc.getDocumentElement(),
					"Collections","AirSync:");

			// collectionId, app and syncKey are parallel dash-separated lists read with the same
			// index. For example, "3-5", "Email-Calendar" and "7-9" yield two Collection elements,
			// the first with id 3, class Email and key 7. If app or syncKey has fewer entries, the
			// array access throws and the catch below logs it without sending.
			if (null != sRes.collectionId)
			{
				String[] collectionIdArr = sRes.collectionId.split("-");
				String[] appArr = sRes.app.split("-");
				String[] syncKeyArr = sRes.syncKey.split("-");
				for(int i=0; i<collectionIdArr.length; i++)
				{
					Element elCollection = ActiveSyncDTD.DTD.makeSubelement(
						respCollections,"Collection","AirSync:");

					// The Class element is written only when the protocol version is exactly
					// "2.5".
					if ("2.5".equals(sRes.protocolVersion))
						ActiveSyncDTD.DTD.makeSubelement(
							elCollection,"Class","AirSync:",appArr[i]);
					// A slow sync always reports key "1", whatever keys the client sent.
					if (slowSync)
						ActiveSyncDTD.DTD.makeSubelement(
							elCollection,"SyncKey","AirSync:","1");
					else
						ActiveSyncDTD.DTD.makeSubelement(
							elCollection,"SyncKey","AirSync:",syncKeyArr[i]);

					ActiveSyncDTD.DTD.makeSubelement(
						elCollection,"CollectionId","AirSync:",collectionIdArr[i]);
					// Every collection reports Status 1 and an empty MoreAvailable element.
					ActiveSyncDTD.DTD.makeSubelement(
						elCollection,"Status","AirSync:","1");
					ActiveSyncDTD.DTD.makeSubelement(
						elCollection,"MoreAvailable","AirSync:");
				}
			}

			ActiveSyncWorker.setResponseWBXMLVersionAndContentType(null, sRes);

			MessageManager.getInstance().sendMessage(sRes,false);
		}
		catch(Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet","BusySessionEAS",
					"signalBusy",137,0,
					"Exception trying to build busy signal message "+
					"#"+busyCount+
					" for protocol version "+sRes.protocolVersion+
					" with app="+sRes.app+
					", collectionId="+sRes.collectionId+
					" and syncKey="+sRes.syncKey,e);
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","BusySessionEAS",
				"signalBusy",142,0,this,true);
	}
}
