package com.pelrara.sync.servlet;

import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Stats;

import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ConnectionHTTP is the underlying data structure for mobile HTTP device connections
 */
public class ConnectionHTTP
extends Connection
{
	//--------------------------------------------
	// Instance variables
	//--------------------------------------------
	public final String responseAddress;		//HTTP listener address where mobile browser is waiting for message
	public final int responsePort;				//HTTP listener port where mobile browser is waiting for message

	//--------------------------------------------
	// Constructor
	//--------------------------------------------
	/**
	 * constructor
	 *
	 * @param _channel  socket channel
	 * @param _reqAction original HTTP request action (e.g. Push.Devices.ActiveSync or Push.Devices.HTTP)
	 * @param _responseAddress address
	 * @param _responsePort port
	 * @param _originatorID sync server that was originator of this connection (for HADR)
	 * @param _httpKey initial request Key
	 * @param _syncWait length of synchronization wait time
	 */
	public ConnectionHTTP(SocketChannel _channel, long _reqAction,
			String _responseAddress, int _responsePort, String _originatorID,
			String _httpKey, int _syncWait){
		// The superclass is set up first; type is assigned right after, before any other field, so
		// code keyed on type sees an HTTP connection.
		super(_channel);
		type = 1;		//MUST set type variable first as soon as possible
		reqAction = _reqAction;

		// Only the two request actions 2048 and 4096 get a connected-count stat name; any other
		// value leaves connectionStatName unset and counts nothing.
		if (2048L == reqAction) {
			connectionStatName = "Push.Devices.HTTP.Connected";
			Stats.inc(connectionStatName);		//track that we have this many HTTP connections
		} else if (4096L == reqAction) {
			connectionStatName = "Push.Devices.ActiveSync.Connected";
			Stats.inc(connectionStatName);		//track that we have this many HTTP connections
		}

		responseAddress = _responseAddress;
		responsePort = _responsePort;
		originatorID = _originatorID;
		httpKey = _httpKey;
		syncWait = _syncWait;

		//calculate toStr once now to avoid possibly expensive SimpleDateFormat over and over in logging
		SimpleDateFormat sdf = new SimpleDateFormat(toStrDateFormat, Locale.getDefault());
		StringBuilder sb = new StringBuilder(256);
		sb.append("HTTP{");
		sb.append(sdf.format(new Date()));
		sb.append(", HTTP Key=");
		sb.append(httpKey);
		// Response address, port and originator are only shown under HADR, where several servers
		// can hold connections for the same device.
		if (HADRUtil.isHADR()) {
			sb.append(", Respond To=");
			sb.append(responseAddress);
			sb.append(':');
			sb.append(responsePort);
			if (null!=originatorID && !originatorID.isEmpty()) {
				sb.append(", Originator=");
				sb.append(originatorID);
			}
		}
		toStr = sb.toString();
	}

	/**
	 * no longer supported; always returns false
	 *
	 *@param sResponse NTSServletResponseSerializable to send
	 */
	@Deprecated
	@Override
	public boolean sendMessage(NTSServletResponseSerializable sResponse){
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 96, 0, "This function should not be used any longer.  Check the caller.",
					new Exception("check the caller") );
		}
		
		return false;		//ALWAYS returning false here
	}

	/**
	 * send message through this connection, which should find the address in the repsonse and deliver the message
	 *
	 *@param ntssHttpRes NTSServletHttpResponseSerializable to send
	 */
	@Override
	public boolean sendMessage(NTSServletHttpResponseSerializable ntssHttpRes){
		long timeStart = System.currentTimeMillis();

		if(bShutdown){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 113, 0, false, (System.currentTimeMillis()-timeStart)+"ms", ntssHttpRes, "shutdown");
			}
			return false;
		}

		ConnectionHTTPSender connectionHTTPSender = ConnectionManager.getInstance().getConnectionHTTPSender(responseAddress, responsePort);
		if(null == connectionHTTPSender){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 122, 0, false, (System.currentTimeMillis()-timeStart)+"ms", ntssHttpRes, "send failed - connectionHTTPSender is null");
			}
			return false;
		}
		// A non-chunked response, or the last chunk of a chunked one, ends this connection;
		// earlier chunks leave it open for the rest of the body.
		if(false
			|| !ntssHttpRes.isBodyChunked
			|| (true
					&& ntssHttpRes.isBodyChunked
               		&& ntssHttpRes.isChunk
               		&& ntssHttpRes.isLastChunk)
			){
			// Shutdown comes before the send, so the connection is already marked shut down even
			// if the send below fails.
			shutdown(true);
		}

		//copy the headers because the _Stat_Only_Value headers are removed from the main list below;
		//headers that end with _Stat_Only_Value are used for stats ONLY and are not sent back to the client in the response
		Map<String, String> headersForStats = new HashMap<String, String>();
		// The copy is taken before removal so the stats code below can still read the
		// _Stat_Only_Value headers after they are stripped from what the client gets.
		if (null!=ntssHttpRes.mapHeaders && !ntssHttpRes.mapHeaders.isEmpty()) {
			headersForStats.putAll(ntssHttpRes.mapHeaders);
			//now remove any _Stat_Only_Value headers as those are used for stats ONLY and are NOT sent back to the client
			Iterator<Map.Entry<String, String>> iter = ntssHttpRes.mapHeaders.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// Removal goes through the iterator; removing from the map inside the loop would
				// throw ConcurrentModificationException.
				if (entry.getKey().endsWith("_Stat_Only_Value")) {
					iter.remove();
				}
			}
		}

		long timeStartSendMessage = System.currentTimeMillis();		//track time in sending only

		boolean bMessageSent = connectionHTTPSender.sendMessage(ntssHttpRes, false);

		// A failed send returns before any status or header stat is counted, so stats reflect only
		// responses that reached the client.
		if(!bMessageSent){
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 159, 0,
						"Send failed after "+(System.currentTimeMillis()-timeStartSendMessage)+"ms in sending and "+
						(System.currentTimeMillis()-timeStart)+"ms overall (" + this.toString() + ") (but this probably means the HTTP server disconnected)");
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 162, 0, false, (System.currentTimeMillis()-timeStart)+"ms", ntssHttpRes, "send failed - connectionHTTPSender ("+connectionHTTPSender+") exists though");
			}
			return false;
		}

		//successfully sent the message - track if this was initial header of not
		if(!ntssHttpRes.isBodyChunked || (0==ntssHttpRes.chunkId)){
			if (Configuration.isInstallLotusLive()) {
				//track whether failover is disabled for this response
				if (null!=headersForStats && !headersForStats.isEmpty() && headersForStats.containsKey("X-IgnoreFailover")) {
					// The key names the status, e.g. status 200 with X-IgnoreFailover present
					// counts "HTTP.Status.200.IgnoreFailover".
					Stats.inc("HTTP.Status."+ntssHttpRes.status+".IgnoreFailover");
				} else {
					Stats.inc("HTTP.Status."+ntssHttpRes.status+".AllowFailover");
				}
			} else {
				Stats.inc("HTTP.Status."+ntssHttpRes.status);		//track that we have sent this HTTP status code before
					//(just those which were sent, which implies that they actually reached the client)
			}

			// An empty regex setting turns header stats off.
			if (null!=headersForStats && !headersForStats.isEmpty() && !"".equals(Configuration.NTS_STATS_HEADERS_RESPONSE_REGEX_EXT.getString())) {
				Pattern patt = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_HEADERS_RESPONSE_REGEX_EXT, true);
				if (null != patt) {
					Set<String> headersSet = headersForStats.keySet();
					if (!headersSet.isEmpty()) {
						for (String headerName : headersSet) {
							if (headerName.endsWith("_Stat_Only_Value")) {
								continue;		//these are the _Stat_Only_Value headers which are only there for stats and are NOT actually send to client
							}
							if (patt.matcher(headerName).find()) {
								// A header's _Stat_Only_Value companion takes priority over its
								// sent value, e.g. header "X-A" with "X-A_Stat_Only_Value"="v2"
								// counts "HTTP.Headers.Response.X-A.v2".
								String headerVal = headersForStats.get(headerName+"_Stat_Only_Value");
								if (null==headerVal || headerVal.isEmpty()) {
									headerVal = headersForStats.get(headerName);
								}

								// With no value the count falls back to the header name alone.
								if (null!=headerVal && !headerVal.isEmpty()) {
									Stats.inc("HTTP.Headers.Response."+headerName+"."+headerVal);		//track that we have sent this HTTP header before
								} else {
									Stats.inc("HTTP.Headers.Response."+headerName);		//track that we have sent this HTTP header before
								}
							}
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTP", "sendMessage", 231, 0, true, (System.currentTimeMillis()-timeStart)+"ms", ntssHttpRes, "sent");
		}
		return true;
	}

}
