package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.util.Configuration;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public class WorkManager {

	protected class WorkerRunnable implements Runnable {

		final NTSServletRequestSerializable sReq;
		protected NTSServletResponseSerializable sRes;

		public WorkerRunnable(final NTSServletRequestSerializable _req) {
			sReq = _req;
			if( null != sReq && sReq.forwarded ) {
				sReq.calculateValues();	// calculate values on the receiving end
			}
			sRes = new NTSServletResponseSerializable(sReq);
		}
	}

	protected class WorkerHttpReqRunnable implements Runnable {

		final NTSServletHttpRequestSerializable ntsHttpReq;
		WorkerRunnable wr = null;

		public WorkerHttpReqRunnable(final NTSServletHttpRequestSerializable ntsHttpReq) {
			this.ntsHttpReq = ntsHttpReq;
		}

		@Override
		public void run() {
			final NTSServletRequestSerializable sRequest = new NTSServletRequestSerializable(ntsHttpReq);

			final String contentType = sRequest.contentType;
			String action = null;
			if( null != contentType && contentType.startsWith("multipart/form-data") ) {
				byte[] data = null;

				final MultiPartMessage mpm = new MultiPartMessage();
				try{
					final String BOUNDARY = "boundary=";
					final int indexBoundary = contentType.indexOf(BOUNDARY);
					if( -1 < indexBoundary ) {
						final String boundaryValue = "--" + contentType.substring(indexBoundary + BOUNDARY.length() );

						data = sRequest.body;
						int prevIndex = 0;
						MultiPartData mpd = null;
						boolean headers = true;
						for( int i = 1; i < data.length; i++ ) {
							// Lines end at CR LF; data[i] is the LF, so the line spans prevIndex
							// up to but not including the CR at i-1. A lone LF without a preceding
							// CR does not end a line.
							if( 13 == data[ i - 1 ] && 10 == data[ i ] ) {
								final String line = new String(data, prevIndex, ( i - prevIndex ) - 1);

								// A closing boundary ("--xyz--") also starts with the boundary
								// value, so it flushes the last part and opens an empty one that
								// is never added to the list.
								if( line.startsWith( boundaryValue ) ) {
									// The part being built is only added when the next boundary
									// line is seen; a body with no trailing boundary loses its
									// last part.
									if( null != mpd ) {
										mpm.parts.add(mpd);
									}
									mpd = new MultiPartData();
									headers = true;
								}
								else if( headers && line.isEmpty() ) {
									if( null != mpd ) {
										// Start and end both point just past the blank line ending
										// the headers, so a part whose body has no CR LF yet keeps
										// end == start and is skipped as empty below.
										mpd.dataIndexStart = ( i + 1 );
										mpd.dataIndexEnd = ( i + 1 );
									}
									headers = false;
								}
								else {
									if( null != mpd ) {
										if( headers ) {
											mpd.headers.add(line);
										}
										else {
											// Each later line moves the end back to the CR of that
											// line, so the body ends before the final CR LF that
											// precedes the next boundary. Example: body "abc" at
											// 100..102 followed by CR LF at 103..104 gives start
											// 100, end 103 and length 3.
											mpd.dataIndexEnd = ( i - 1 );
										}
									}
								}

								prevIndex = i + 1;
							} // new line
						} // parsing data
					}
					if( null != data ) {
						final Iterator<MultiPartData> dataParts = mpm.parts.iterator();
						while( dataParts.hasNext() ) {
							final MultiPartData mpd = dataParts.next();

							// Only parts with a body inside the buffer and at least one byte are
							// read; parts with headers and an empty value end up here and are
							// logged as skipped.
							if( mpd.dataIndexStart > -1 &&
									mpd.dataIndexStart <= data.length &&
									mpd.dataIndexEnd > -1 &&
									mpd.dataIndexEnd <= data.length &&
									mpd.dataIndexEnd > mpd.dataIndexStart
									) {
								final Iterator<String> headers = mpd.headers.iterator();
								while( headers.hasNext() ) {
									final String header = headers.next();

									final String CONDISP = "Content-Disposition:";
									final int indexContentDisposition = header.indexOf(CONDISP);
									if( -1 < indexContentDisposition ) {
										final String indexNameStr = "name=\"";
										final int indexName = header.indexOf(indexNameStr);
										if( -1 < indexName ) {
											final int indexNameEnd = header.indexOf('"', indexName + indexNameStr.length() );
											if( -1 < indexNameEnd ) {
												final String name = header.substring( indexName + indexNameStr.length(), indexNameEnd );

												// The value is decoded before the name is checked,
												// so it is computed for the file part as well, even
												// though that part only uses the raw bytes.
												final String value = StringUtil.safeGetUTF8String(data, mpd.dataIndexStart, ( mpd.dataIndexEnd - mpd.dataIndexStart ) );
												if( "action".equalsIgnoreCase(name) ) {
													// The action from a form part is HTML-escaped before
													// being matched against the known actions below.
													action = StringEscapeUtils.escapeHtml(value);
												}

												else if( "file".equalsIgnoreCase( name ) ) {
													final String indexFileStr = "filename=\"";
													final int indexFile = header.indexOf(indexFileStr);
													if( -1 < indexFile ) {
														final int indexFileEnd = header.indexOf('"', indexFile + indexFileStr.length() );
														if( -1 < indexFileEnd ) {
															String fileName = header.substring( indexFile + indexFileStr.length(), indexFileEnd );
															try {
																// The length passed is the character count of the
																// name, not its byte count, so a name whose
																// default-charset bytes outnumber its characters is
																// cut off. A failed conversion keeps the old name
																// and marks the parameter invalid, but the request
																// goes on.
																fileName = new String( fileName.getBytes(), 0, fileName.length(), "UTF-8");
															} catch (UnsupportedEncodingException e) {
																if( XLog.isLoggable(XLog.WARNING) ) {
																	XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1033, 0,
																			"Value for parameter " + name + " is invalid: " + fileName, e);
																}
																sRequest.addInvalidParameter(name);
															} // convert bytes to UTF-8

															sRequest.setParam("filename", fileName);

															final int length = ( mpd.dataIndexEnd - mpd.dataIndexStart );
															// The request body is replaced by the bytes of the
															// file part alone; a later "config" parameter
															// replaces it again.
															sRequest.body = new byte[length];
															System.arraycopy(data, mpd.dataIndexStart, sRequest.body, 0, length);
														}

													}

												}
												else {
													sRequest.setParam(name, value);
												}
											}
										}
									}
								}

							}
							else {
								if( XLog.isLoggable(XLog.FINE) ) {
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1059, 0,
											"Skipped MultiPartData because it has no data.  Headers="
													+ mpd.headers + ", start=" + mpd.dataIndexStart + " and end=" + mpd.dataIndexEnd);
								}
							}
						} // for each data part
					} // data

				}
				catch( final Exception e ) {
					if( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1067, 0,
								"Exception encountered trying to parse the multipart/form-data content of " + ntsHttpReq + ", so this request will be ignored", e);
					}
					// Any parse error drops the whole request without building a response.
					return;
				}
			} // multipart/form-data

			else if( null != contentType && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType) ) {
				action = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "action", true);
			}

			else {
				action = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "action", true);
			}

			sRequest.requestActionStr = action;

			// An unknown action takes priority over the method: even OPTIONS or GET requests are
			// given action code 1.
			if( null != action && !Actions.isActionKnown(action) ) {
				if(XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1092, 0,
							"Value for parameter action is invalid: " + action);
				}
				sRequest.addInvalidParameter("action");
				sRequest.requestAction = 1L;
			} // if the action is not known

			else if( "OPTIONS".equalsIgnoreCase(ntsHttpReq.method) ) {
				sRequest.requestAction = 8L;

			}
			else {
				// Without an action, GET maps to 4 and every other method to 32; a known action
				// then overrides that code.
				if( "GET".equalsIgnoreCase(ntsHttpReq.method) ) {
					sRequest.requestAction = 4L;
				}
				else {
					sRequest.requestAction = 32L;
				}

				// An action that is known but not listed here keeps the code chosen from the
				// method.
				if( null != action && !action.isEmpty() ) {
					if( "GET".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4L;
					}
					else if( "sync".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 32L;
					}
					else if( "getConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 128L;
					}
					else if( "setConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 512L;
					}
					else if( "getStatus".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 16L;
					}
					else if( "upload".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1024L;
					}
					else if( "push".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 2048L;
					}
					else if( "getCommand".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8192L;
					}
					else if( "command".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 16384L;
					}
					else if( "nameLookup".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 32768L;
					}
					else if( "setSecurity".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 131072L;
					}
					else if( "getManageId".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 262144L;
					}
					else if( "setIdFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 524288L;
					}
					else if( "setIdPassword".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1048576L;
					}
					else if( "deleteIdFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 2097152L;
					}
					else if( "getReportProblem".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4194304L;
					}
					else if( "getClientConfigFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 33554432L;
					}
					else if( "retrieveEncrypted".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 268435456L;
					}
					else if( "sendEncrypted".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 536870912L;
					}
					else if( "checkForUpdate".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1073741824L;
					}
					else if( "getManageSecurity".equalsIgnoreCase(action) ) {
						// From here on, codes exceed the int range, which is why requestAction is
						// a long.
						sRequest.requestAction = 2147483648L;
					}
					else if( "generateDeviceConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4294967296L;
					}
					else if( "getAttachment".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8388608L;
					}
					else if( "flags".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8589934592L;
					}
					else if( "resolveRecipients".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 17179869184L;
					}
					else if( "changeDeviceId".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 34359738368L;
					}
					else if( "ping".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 68719476736L;
					}
				}
				else if( null != sRequest.requestURI &&
						sRequest.requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)
						) {

					if( null != sRequest.command && !sRequest.command.isEmpty() ) {
						if( "Provision".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 256L;
						}
						else if( "Ping".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 4096L;
						}
						else if( "Search".equalsIgnoreCase(sRequest.command) ||
								"Find".equalsIgnoreCase(sRequest.command)
								) {
							sRequest.requestAction = 65536L;
						}
						else if( "GetAttachment".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 16777216L;
						}
						else {
							sRequest.requestAction = 64L;
						}
					}
					else {
						sRequest.requestAction = 64L;
					}
				}
			}

			// A "config" parameter, when present, becomes the request body whatever the content
			// type, so it overrides any uploaded file.
			final String configData = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "config", false);
			if( null != configData) {
				sRequest.body = configData.getBytes();
			}

			// Values are calculated here, after action and body are set. The request is not marked
			// forwarded, so the WorkerRunnable constructor does not calculate them a second time.
			sRequest.calculateValues();
			wr = new WorkerRunnable(sRequest);
			// Runs on the current thread, not through an executor.
			wr.run();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
		}

	}

	
	
	/**
	 * Runnable that checks the request order, registers the connection and then sends the
	 * server unavailable response for a request.
	 */
	protected class WorkerControlledWaitRunnable implements Runnable {
		
		final NTSServletRequestSerializable sReq;
		final NTSServletResponseSerializable sRes;
		final String msgDevice;
		final String msgUsage;
		final String additionalSyncDBInfoText;
		
		public WorkerControlledWaitRunnable(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes, final String msgDevice, final String msgUsage, final String additionalSyncDBInfoText) {
			this.sReq = sReq;
			this.sRes = sRes;
			this.msgDevice = msgDevice;
			this.msgUsage = msgUsage;
			this.additionalSyncDBInfoText = additionalSyncDBInfoText;
		}
		
		/**
		 * @return the length of time in ms to wait, or 0 to not wait
		 */
		public long getTimeToWait() {
			long waitTime = 0L;
			// With LotusLive installed and failover not allowed, this always returns 0, so there
			// is no wait.
			if( ! sRes.isAllowedXIgnoreFailover && Configuration.isInstallLotusLive() ){
				return waitTime;
			}
			
			// Forwarded requests always get a wait time; local ones only while the HTTP thread
			// count stays below the configured percentage. The wait is the smaller of the
			// configured maximum and the share of the request's remaining time.
			if( sReq.forwarded || !WorkManager.isHttpThreadCountTooHighToWait(Configuration.NTS_TIMED_WAIT_503_HTTP_CONNECTIONS_PCT.getInt()) ) {
				waitTime = Math.min(Configuration.NTS_TIMED_WAIT_503_MAX_TIME.getLong(), WorkManager.getTimeRemaining(sReq, Configuration.NTS_TIMED_WAIT_503_REQUEST_TIME_PCT.getInt()) );
			}
			
			return waitTime;
		}
		
		public void run() {
			
			// requests for the same user, device and operation are handled in order; older ones are dropped
			final String latchKeyRequestOrder = sReq.userId + "_" + sReq.deviceId + "_" + sReq.operationKey + "_RequestOrder";
			final long timeLatchRequestOrderStart = System.currentTimeMillis();
			// Waits up to 60 seconds for the latch. Null means it was not obtained, either on
			// timeout or because quit was requested, and the request is dropped without any
			// response.
			final Object latchObjectRequestOrder = OrderedLatchManager.getInstance().start(WorkManager.class.getSimpleName() + "-RequestOrder", latchKeyRequestOrder, 60000L);
			if( null == latchObjectRequestOrder ) {
				if( Dispatch.isQuitRequested() ) {
					if( XLog.isLoggable(XLog.FINE) ) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 707, 0,
								"Failed to get the " + WorkManager.class.getSimpleName() + "-RequestOrder Latch with key " + latchKeyRequestOrder
								+ " to ensure proper request order handling "
								+ " after waiting for " + ( System.currentTimeMillis() - timeLatchRequestOrderStart )
								+ "ms (probably because quit has been requested), so this request will be ignored. Request: " + sReq);
					}
				}
				else {
					if( XLog.isLoggable(XLog.WARNING) ) {
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 715, 0,
								"Failed to get the " + WorkManager.class.getSimpleName() + "-RequestOrder Latch with key " + latchKeyRequestOrder
								+ " to ensure proper request order handling after waiting for " + ( System.currentTimeMillis() - timeLatchRequestOrderStart )
								+ "ms, so this request will be ignored. Request: " + sReq);
					}
				}
				return;
			}

			try {
				// The flag is false for push (2048), Ping (4096) and code 64 with a positive
				// syncWait, so these long-lived requests are checked differently when compared
				// with newer ones.
				final RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().isRequestOld(sReq, 2048L!=sReq.requestAction && 4096L!=sReq.requestAction && ( 64L!=sReq.requestAction || 0 >= sReq.syncWait ) );
				if( null != requestTimeMostRecent ) {
					if( sReq.isConnectionRegistered ) {
						if(XLog.isLoggable(XLog.FINE)){
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 742, 0, "This request for operation key " + sReq.operationKey + " is " + ( requestTimeMostRecent.time - sReq.time ) + "ms older than the most recent request for the same operation key, so this request will be ignored.  The connection was already registered, so it should have already have been aborted and nothing more will be done with " + ConnectionManager.class.getSimpleName() + " here.  Most recent request was from thread " + requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr + ".  This request: " + sReq);
						}
						// A registered connection is left alone here; it is expected to have been
						// aborted already.
						return;
					}

					if(XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 750, 0, "This request for operation key " + sReq.operationKey + " is " + ( requestTimeMostRecent.time - sReq.time ) + "ms older than the most recent request for the same operation key, so this request will be ignored.  The connection was not already registered, so it will be aborted here without registering it with " + ConnectionManager.class.getSimpleName() + ".  Most recent request was from thread " + requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr + ".  This request: " + sReq);
					}
					// The temporary connection copies only the fields abortConnection needs to
					// find the peer and answer it. The null first argument means no live servlet
					// connection is attached.
					final Connection connectionTemp = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);
					connectionTemp.userID = sReq.userId;
					connectionTemp.deviceID = sReq.deviceId;
					connectionTemp.resActions = sReq.responseAction;
					connectionTemp.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
					connectionTemp.operationKey = sReq.operationKey;
					ConnectionManager.getInstance().abortConnection(connectionTemp, 1);

					return;
				}
				else{
					// The request time is recorded while the latch is still held, so two requests
					// with the same key cannot both pass the age check.
					RequestTimesManager.getInstance().setRequestTime(sReq);
				}
			}
			finally {
				// The latch is always released, including on the early returns above.
				OrderedLatchManager.getInstance().finish(WorkManager.class.getSimpleName() + "-RequestOrder", latchKeyRequestOrder, latchObjectRequestOrder, true);
			}

			if( sReq.isConnectionRegistered ) {
				sRes.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
			}

			if( !sReq.isConnectionRegistered ) {
				registerConnection(sReq, sRes);
				// If registration fails, no response is sent.
				if( !sReq.isConnectionRegistered ) {
					return;
				}
			}

			final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, msgDevice, msgUsage);
			// Sync requests (32 and 64) may trigger reaping even when the response was already
			// sent.
			if( 32L==sReq.requestAction || 64L==sReq.requestAction ) {
				reapSyncsIfNeeded(sReq);
			}
			if( !isMsgAlreadySent ) {
				writeUsageOrAuditRecord( null, sReq, sRes, additionalSyncDBInfoText );
				MessageManager.getInstance().sendMessage(sRes, true);
			}
		}

		public String toString() {
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
		}

	} // end WorkerControlledWaitRunnable

	/**
		 * Class that stores data for a part in a multi part message
		 *
		 */
		protected class MultiPartData
		{
			public MultiPartData()
			{
				headers = new ArrayList<String>();
			}
			public final List<String> headers;
			public int dataIndexStart = -1;
			public int dataIndexEnd = -1;

			public String toString()
			{
				return "MultiPartData: {IndexStart=" + dataIndexStart
					+ ", IndexEnd=" + dataIndexEnd
					+ ", headers=" + headers
					+ "}";
			}
		}

		/**
		 * Class that stores multipart message parts
		 *
		 */
		protected class MultiPartMessage
		{
			public MultiPartMessage()
			{
				parts = new ArrayList<MultiPartData>();
			}

			public final List<MultiPartData> parts;
		}
		
		protected class WorkerConfigReqRunnable implements Runnable {

				final NTSServletConfigSerializable ntsServletConfig;

				public WorkerConfigReqRunnable(final NTSServletConfigSerializable ntsServletConfig){
					this.ntsServletConfig = ntsServletConfig;
				}

				public void run(){
					final ConnectionHTTPSender connectionHTTPSender =
						ConnectionManager.getInstance().getConnectionHTTPSender(ntsServletConfig.ipAddress,	ntsServletConfig.portNumber);
					if( null != connectionHTTPSender ) {
						NTSServletConfigSerializable ntsscs = new NTSServletConfigSerializable(ntsServletConfig.hostAddr, ntsServletConfig.portno);
						// The reply is addressed back by swapping the reference: the sender's
						// recipient id becomes the recipient's sender id.
						ntsscs.refId_RecipientOfSender = ntsServletConfig.refId_SenderOfRecipient;
						connectionHTTPSender.sendMessage(ntsscs,false);
						connectionHTTPSender.sendMessage(Log.generateLogConfigChangedSerializable(), false);
					}
					return;
				} // run

				public String toString(){
					return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
				}

			} // end WorkerConfigReqRunnable

			protected class WorkerQuitReqRunnable implements Runnable {

				final NTSServletQuitSerializable ntssqs;

				public WorkerQuitReqRunnable(final NTSServletQuitSerializable ntssqs){
					this.ntssqs = ntssqs;
				}

				public void run(){
					// Without a sender reference there is nothing to close, so the quit request is
					// ignored.
					if( null == ntssqs.refId_RecipientOfSender || ntssqs.refId_RecipientOfSender.isEmpty() ) {
						return;
					}

					ConnectionManager.getInstance().closeConnections(ntssqs.getType(), ntssqs.refId_RecipientOfSender);

					return;
				} // run

				public String toString(){
					return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
				}

			} // end WorkerQuitReqRunnable

}
