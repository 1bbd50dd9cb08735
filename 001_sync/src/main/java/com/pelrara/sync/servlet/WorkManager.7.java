package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSState;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

public class WorkManager 
{
    public TSSServlet tssServlet = null;

    /**
     * Runnable that handles incoming messages that are processed by the
     * server's DS thread.
     */
    protected class WorkerRunnable implements Runnable
    {
    	final NTSServletRequestSerializable	sReq;
		protected NTSServletResponseSerializable		sRes;
        
        /**
		 * Handles a SyncML sync request.
		 * 
		 * @return true if the request was handled or skipped as old, false if
		 *         an error response was built
		 */
		public boolean handleSyncMLSync()
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6836, 0, this.sReq.operationKey, this.sReq.time);
			}
			// *********************************************************************
			// Always want to check if this request is old after every mutex
			// because there might be any number of other incoming requests that
			// got immediately dispatched.
			// *********************************************************************
			
			// Check for old sync request at the first mutex
			if (isRequestOld("StartSyncMLSync"))
			{
				cleanupOldRequestConnection("StartSyncMLSync");
				// Abort the processing of this old request, skip ahead to
				// next request
				return true;
			}
			
			// A non-null name means a DS thread is already bound to this operation key; null is
			// treated throughout as "first message for this key".
			String existingDSThreadName = ThreadPool.getInstance().getThreadName(0, this.sReq.operationKey);

			// See if the thread associated with the current operation key has been unbound.
			if (null != existingDSThreadName && ThreadPool.getInstance().isThreadUnbound(0, this.sReq.operationKey))
			{
				// Wait for the DS thread to finish before continuing.
				if (!isDSThreadClear(this.sReq.operationKey, false, false))
				{
					// Served as error response (if appropriate)
					return false;
				}
				
				// Check for old sync request again
				if (isRequestOld("AfterSyncMLDSThreadClear_" + existingDSThreadName))
				{
					cleanupOldRequestConnection("AfterSyncMLDSThreadClear_" + existingDSThreadName);
					// Abort the processing of this old request, skip ahead to
					// next request
					return true;
				}
				
				// Treat as first message for this operation key
				existingDSThreadName = null;
			}

			
			if (this.sReq.firstMessage)
			{
				if (!AuthWrapper.isAllowNewLogins())
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6882, 0, "Server is not allowing new logins at this time.  Please retry later.");
					}
					
					// Prevent use of X-IGNORE-FAILOVER response header
					this.sRes.isAllowedXIgnoreFailover = false;
					
					// Build a Service Unavailable response
					buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
							.getDeviceMessage("ESM_WEB_018_NO_NEW_LOGINS", this.sReq.userLocale), "Server is not allowing new logins.");
					
					// Skip rest of request-handling work -- it's not valid to proceed.
					return false;
				}
				else if (null != SIServer.sessionMgr)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6898, 0, "New sync request, so reap existing session (if any).");
					}
					// Reap the existing session, if any
					boolean bReapedSession = SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
	
					// The wait is needed even after a reap, because the reaped session's DS thread
					// may still be running and would otherwise compete with the new session for
					// the same operation key.
					if (!isDSThreadClear(this.sReq.operationKey, true, bReapedSession))
					{
						// Served as error response (if appropriate)
						return false;
					}
					
					// Check for old sync request again
					if (isRequestOld("AfterSyncMLDSThreadClearOperationKey"))
					{
						cleanupOldRequestConnection("AfterSyncMLDSThreadClearOperationKey");

						// Abort the processing of this old request, skip ahead to
						// next request
						return true;
					}
					
					// Treat as first message for this operation key
					existingDSThreadName = null;
				}

				// *********************************************************************
				// Check if Dispatch Thread is available, if not available, then send
				// BUSY error response.
				// *********************************************************************
				if (!ThreadPool.getInstance().isThreadAvailable(0))
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6929, 0, "Synchronization is currently at maximum capacity as no DS thread is available.  Please retry later.");
					}
	
					// *********************************************************************
					// There are no available DS threads to process the sync request.
					// So, disallow use of X-IGNORE-FAILOVER response header.
					// *********************************************************************
					this.sRes.isAllowedXIgnoreFailover = false;
					
					// Service unavailable response
					buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
							.getDeviceMessage("ESM_WEB_018_NO_DS_THREAD_AVAILABLE", this.sReq.userLocale), "No DS thread available.");
					
					// Skip rest of request-handling work -- it's not valid to proceed.
					return false;
				}
			}
			else if (null == existingDSThreadName || !this.sReq.syncSessionId.equals(
							ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, "sessionId")
					))
			{
				String msg = "Sync session "
									+ this.sReq.syncSessionId + " is outdated and no longer valid.  Please try again.";
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6947, 0, msg);
				}
				// Means that this session is outdated and no longer valid
				
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				if (null != existingDSThreadName)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6954, 0, "Unbinding existing DS thread " + existingDSThreadName + " with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
					}
	
					// Make sure this DispatchThread doesn't know about this operation key
					ThreadPool.getInstance().unbind(0, this.sReq.operationKey);
					
					// Remove any leftover BusySession objects
					BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
					if (null != busySession)
					{
						BusySignaller.getInstance().removeBusy(busySession, 5000L);
					}
					
					// Remove any leftover BSC objects
					BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
					if (null != bsc)
					{
						bsc.stop();
					}
				}
				
				// Generate a "Request Time-out" response
				WorkManager.getBytesSafe(this.sRes, MsgResource.getDeviceMessage("ESM_WEB_029", this.sReq.userLocale, this.sReq.syncSessionId), "text/plain; charset=UTF-8", "text/plain");
				this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE" + "_Stat_Only_Value", "Sync session is outdated and no longer valid");
				this.sRes.status = 408;
				
				Stats.inc("DeviceSync.Count." + this.sRes.status);
				
				return false;
			}
			
			// bodyReqInfo and bodyDoc may already be set when a request is handled more than once,
			// so each is built only if it is null. A null bodyDoc after parsing means parseRequest
			// has already set the error status on sRes.
			if (null == this.sReq.bodyReqInfo )
			{
				this.sReq.bodyReqInfo = new RequestInfo(sReq, this.sReq.body, WorkManager.this.tssServlet.getImplementationSpecificRequestInfo(this.sReq));
			}
			
			if (null == this.sReq.bodyDoc )
			{
				this.sReq.bodyDoc = WorkManager.this.tssServlet.parseRequest(this.sReq, this.sRes);
			}

			if (null == this.sReq.bodyDoc)		// Failed to parse well-formed XML 
			{
				// Cancel the NTS Heartbeat Signaller
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				if (null != existingDSThreadName)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7008, 0, "Unbinding existing DS thread " + existingDSThreadName + " with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
					}
					
					// Unbind and remove BusySession objects, if any
					ThreadPool.getInstance().unbind(0, this.sReq.operationKey);
					BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
					if (null != busySession)
					{
						BusySignaller.getInstance().removeBusy(busySession, 5000L);
					}
					
					// Remove any leftover BSC objects
					BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
					if (null != bsc)
					{
						bsc.stop();
					}
				}		// end of if (null != existingDSThreadName)
				
				// The status counted here is whatever parseRequest left on the response.
				Stats.inc("DeviceSync.Count." + this.sRes.status);
			
				return false;
			}

			// Check for existing BusySession of ongoing DS Thread.
			BusySessionSyncML busySession = null;
			boolean bSlowSyncThisRequest = false;
			if (null != existingDSThreadName)
			{
			    // An ongoing DS Thread already exists for this operation key
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7047, 0, "Operation key " + this.sReq.operationKey + " already has an associated thread: " + existingDSThreadName);
				}
			    
			    // Cancel the NTS Heartbeat Signaller
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				// Get the BusySession object for the operation key
				busySession = (BusySessionSyncML)	ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
				
				if (null != busySession)
				{
					// A zero wait is used here, unlike the 5000 ms used elsewhere, because the
					// same BusySession is about to be reused for this request rather than
					// discarded.
					BusySignaller.getInstance().removeBusy(busySession, 0L);

					// bSlowSyncThisRequest is false at this point, so this assignment always
					// leaves it false and the slow-sync branch further down never runs from this
					// path; the existing BusySession is therefore always updated with the new
					// response.
					bSlowSyncThisRequest = bSlowSyncThisRequest && !busySession.slowSync;
					
					if (!bSlowSyncThisRequest)
					{
						// The still-running DS thread answers through the BusySession, so it must
						// be pointed at this request's response object; the older connection's
						// response is replaced.
						busySession.update(this.sRes);
					}
				}
				else if (ThreadPool.getInstance().isThreadBusy(0, this.sReq.operationKey))
				{
					int busyWaitCount = 200;
					long busyWaitLength = 100L;
					// *********************************************************************
					// There should have been a BusySession object set on the thread, but
					// it was missing, so first wait some time for the thread to become idle.
					// If it is still busy after the busyWaitCount tries, log an error.
					// *********************************************************************
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7083, 0, "There was not a BusySession object but thread " + existingDSThreadName + " was still busy, so wait " + busyWaitLength + "ms up to " + busyWaitCount + " times for thread " + existingDSThreadName + " to be idle");
					}
					// The wait lasts up to 200 tries × 100 ms = 20 seconds, and it ends early on
					// quit or interrupt. An interrupt breaks out of the loop with the count above
					// zero, so the error below is logged only when all tries were used up.
					while (ThreadPool.getInstance().isThreadBusy(0, this.sReq.operationKey)
							&& 0 < busyWaitCount && !Dispatch.isQuitRequested(false))
					{
						try
						{
							Thread.sleep(busyWaitLength);
						}
						catch (InterruptedException icpe)
						{
							if (XLog.isLoggable(XLog.SEVERE))
							{
								XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7096, 0, icpe);
							}
							break;
						}
						finally
						{
							// The count is decremented in finally so that an interrupted try is
							// still counted.
							--busyWaitCount;
						}
					}
					
					if (1 > busyWaitCount)
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7108, 0, "BusySession is missing from ThreadData of thread " + existingDSThreadName + " for operation " + this.sReq.operationKey);
						}
					}
				} // Check for the still-missing BusySession object 

				// *********************************************************************
				// On a slow sync, clear the existing DS thread and treat this
				// message as the first one for this operation key.
				// *********************************************************************
				if (bSlowSyncThisRequest)
				{
					busySession = null;
					if (!isDSThreadClear(this.sReq.operationKey, true, false))
					{
						// Served as error response (if appropriate)
						return false;
					}
					
					// Check for old sync request again
					if (isRequestOld("AfterSyncMLDSThreadClearOperationKey2"))
					{
						cleanupOldRequestConnection("AfterSyncMLDSThreadClearOperationKey2");

						// Abort the processing of this old request, skip ahead to
						// next request
						return true;
					}

					// Treat as first message for this operation key
					existingDSThreadName = null;
				}
			}
			
			// See if the busy message count has exceeded the limit
			if (null != busySession && busySession.getBusyCount() > Configuration.NTS_SYNCML_LOOP_STOP_COUNT_SERVER.getInt())
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7148, 0, "Server has sent " + busySession
								.getBusyCount() + " busy responses in a row, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Please retry later.  DS ("
								+ ThreadPool.getInstance().getThreadName(0, this.sReq.operationKey) + ") thread stack:\n"
								+ ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
				}
				 
				// Service unavailable response
				buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
						.getDeviceMessage("ESM_WEB_018_TOO_MANY_BUSY_RESPONSES", this.sReq.userLocale, Integer.valueOf(busySession
								.getBusyCount())), "Server has sent " + busySession.getBusyCount() + " busy responses in a row.");
						
				// Reap the existing session, if any
				if (null != SIServer.sessionMgr)
			    {
					SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
			    }
				
				// Make sure this DispatchThread doesn't know about this operation key
				ThreadPool.getInstance().unbind(0, this.sReq.operationKey);
				
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				// Clean up BusySession object and the DS thread data
				BusySignaller.getInstance().removeBusy(busySession, 5000L);
				
				// Remove any leftover BSC objects
				BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
				if (null != bsc)
				{
					bsc.stop();
				}
				
				return false;
			} // end of if busy count exceeded the limit
			
			// A new runnable is only created when there is no BusySession to reuse
			boolean bCreateNewRunnable = null == busySession ;
			
			if (bCreateNewRunnable)
			{
					busySession = new BusySessionSyncML(this.sReq, this.sRes, bSlowSyncThisRequest);
			}
			else
			{
				busySession.sReq = this.sReq;
			}

			Runnable runnable = null;
			String newDSThreadName = null;

			if (bCreateNewRunnable)
			{
				runnable = new Runnable()
				{
					public void run()
					{
						try
						{
							// *********************************************************************
							// Re-query the user immediately before processing the first
							// message on a LotusLive install.
							// *********************************************************************
							if (WorkerRunnable.this.sReq.firstMessage && Configuration.isInstallLotusLive())
							{
								// A delegate user is looked up as "userId!!delegate". An empty or
								// null delegate leaves the plain user id.
								String lookupUserId = WorkerRunnable.this.sReq.userId
										+ ((null != WorkerRunnable.this.sReq.userIdDelegate && !WorkerRunnable.this.sReq.userIdDelegate.isEmpty())
												? "!!" + WorkerRunnable.this.sReq.userIdDelegate
												: "");
								
								// Attempt to look up the user in the directory and open the maildb.
								DominoDBInfo dbObj = new DominoDBInfo();
								Dispatch.getNativeAccess().lookupUser(lookupUserId, 
										false,
										dbObj, 
										true,
										false,
										true,
										"DeviceSyncThreadSyncML");
								
								// isValidUser will generate an error response if the user is not valid
								if (!WorkManager.isValidUser(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes, dbObj, false))
								{
									// Check for old sync request again
									if (isRequestOld("SyncMLDSRunnableInvalidUser"))
									{
										cleanupOldRequestConnection("SyncMLDSRunnableInvalidUser");
										// Abort the processing of this old request, skip ahead to
										// next request
										return;
									}

									// Set the error message header from the database open status
									String errorMsg = Dispatch.getNativeAccess().getAPIErrorString(
											Dispatch.getDispatchThreadData().getDatabaseOpenStatus());
									// Remove ending period if any
									if (errorMsg.endsWith("."))
									{
										errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
									}
									WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errorMsg);
									
									WorkerRunnable.this.sRes.status = 503;
									
									// Queue up the connection, make sure it is not being closed
									MessageManager.getInstance().sendMessage(WorkerRunnable.this.sRes, true);
									
									return;
								}
							}
							
							// Check for old sync request 2nd time.
							boolean isReqOld = isRequestOld("SyncMLDSRunnable1");
							
							// Check for an unbound DS thread.
							boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
							
							if (isReqOld)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7282, 0, "The Worker thread had the request in the right order but now this DS thread does not, so this request for operation key "
													+ WorkerRunnable.this.sReq.operationKey
													+ " is older than the most recent request for the same operation key, so this request will be ignored.  Request: "
													+ WorkerRunnable.this.sReq);
								}
							}
							else if (isDSUnboundAlready)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7290, 0, "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key "
													+ WorkerRunnable.this.sReq.operationKey + " will be ignored.  Request: "
													+ WorkerRunnable.this.sReq);
								}
								
								buildServerUnavailableResponse(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes,
										MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", WorkerRunnable.this.sReq.userLocale),
										"The Worker thread checked the DS thread and it was bound but now this " + "DS thread is unbound, so this request for operation key "
												+ WorkerRunnable.this.sReq.operationKey + " will be ignored.",
												"The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request will be ignored.");
							}
							else
							{
								// Process the request and sRes.body will contain
								// the response.
								WorkerRunnable.this.sRes.body = WorkManager.this.tssServlet.doPost(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes);
							}
							
							// Get the BusySession for the request that was done
							BusySession busy = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							
							if (null == busy)
							{
								int busyWaitCount = 200;
								long busyWaitLength = 100L;
								// *********************************************************************
								// There should have been a BusySession object set on the thread, but
								// it was missing, so wait some time for that object to show up.
								// *********************************************************************
								if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7315, 0, "there was not a BusySession object, but there should have been, so wait 100ms up to "
											+ busyWaitCount + " times for the BusySession object to show up on the thread");
								}
								while (null == busy && 0 < busyWaitCount && !Dispatch.isQuitRequested(false))
								{
									try
									{
										Thread.sleep(busyWaitLength);
									}
									catch (InterruptedException icpe)
									{
										if (XLog.isLoggable(XLog.SEVERE))
										{
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7327, 0, icpe);
										}
										break;
									}
									finally
									{
										--busyWaitCount;
										// The lookup is repeated in finally so that the loop
										// condition sees fresh thread data even after an
										// interrupt.
										busy = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							}
							
							if (null == busy)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7341, 0, "BusySession thread data was not found");
								}
							}
							else
							{
								BusySignaller.getInstance().removeBusy(busy, 5000L);
								
								// Re-initialize the time on the response
								// in case a busy message took a while to get
								// here.
								if (!isReqOld)
								{
									WorkerRunnable.this.sRes.time = busy.sRes.time;
									// A busy count of zero means no busy reply was sent for this
									// request, so the request may still have been overtaken, and
									// its age is checked once more.
									if (0 == busy.getBusyCount())
									{
										// Check for old sync request once more.
										isReqOld = isRequestOld("SyncMLDSRunnable2");
									}
								}
								
								if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7361, 0, "removing " + busy + " from thread");
								}
								// Remove the BusySession from the thread
								ThreadPool.getInstance().setThreadData(0, WorkerRunnable.this.sReq.operationKey, BusySession.THREAD_DATA_KEY, null);
							}
							
							if (!isReqOld)
							{
								// An unbound thread after doPost marks the end of the sync
								// operation, so the response is flagged as the last message.
								WorkerRunnable.this.sRes.lastMessage = ThreadPool.getInstance().isThreadUnbound(0, WorkerRunnable.this.sReq.operationKey);
								
								if (WorkerRunnable.this.sReq.firstMessage && !WorkerRunnable.this.sRes.lastMessage)
								{
									// The session id stored here is the one non-first messages are
									// later checked against at 166. It is stored only when the
									// operation continues past this message.
									ThreadPool.getInstance().setThreadData(0, WorkerRunnable.this.sReq.operationKey, "sessionId", WorkerRunnable.this.sRes.syncSessionId);
								}
	
								
								// *********************************************************************
								// Fail if both Body and BodyDoc are null, but status has not been changed.
								if (null == WorkerRunnable.this.sRes.body 
										&& null == WorkerRunnable.this.sRes.bodyDoc 
										&& 200 == WorkerRunnable.this.sRes.status)
								{
									WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " 
											+ Actions.getActionsString(WorkerRunnable.this.sReq.requestAction)
											+ " and command " + WorkerRunnable.this.sReq.command);
									
									WorkerRunnable.this.sRes.status = 500;
									TravelerServletUtil.addXIgnoreFailover(WorkerRunnable.this.sRes, true);
									
								}
							}

							if (WorkerRunnable.this.sReq.deviceType.isAppleActiveSyncDevice())
							{
								Listener listener = ListenerStore.getInstance().getRecord(WorkerRunnable.this.sReq.userId, WorkerRunnable.this.sReq.deviceId);
								if (null != listener)
								{
									// Refresh the push status of the user.
									ChangeFlags cf = listener.getSendableChangeFlags(false, WorkerRunnable.this.sReq.deviceType);
									
									// Only add the push status when the first serviceability bit is set.
									if ( (cf.serviceability & 1) == 1 )
									{
										WorkerRunnable.this.sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", 
															Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
									}
								}
							}
							else if (WorkerRunnable.this.sReq.deviceType.isAppleSyncMLDevice())
							{
								Listener listener = ListenerStore.getInstance().getRecord(WorkerRunnable.this.sReq.userId, WorkerRunnable.this.sReq.deviceId);
								if (null != listener)
								{
									// Refresh the push status of the user.
									ChangeFlags cf = listener.getSendableChangeFlags(true, WorkerRunnable.this.sReq.deviceType);
									
									// Clear these app flags before serialization
									cf.clearApp((byte) -128, false);
									cf.clearApp((byte) 1, false);
									cf.clearApp((byte) 2, false);
									cf.clearApp((byte) 4, false);
									cf.clearApp((byte) 8, false);
									cf.clearApp((byte) 16, false);
									
									if (cf.isClear())
									{
										WorkerRunnable.this.sRes.clearHeader("X-IBM-TRAVELER-PUSH-HTTP");
									}
									else
									{
										WorkerRunnable.this.sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", 
															Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
									}
								}
							}
	
							// Add the AFS outgoing HTTP header when it's the first message.
							if ( !isReqOld && WorkerRunnable.this.sReq.firstMessage )
							{
								// -3 and -26 are the AFS type codes used for calendar and mail;
								// the same codes are passed to getState and getFilterDays.
								boolean isAFSEnabledCalendar = AFSManager.getInstance().isAFSEnabled(WorkerRunnable.this.sReq.userId, -3);
								boolean isAFSEnabledMail = AFSManager.getInstance().isAFSEnabled(WorkerRunnable.this.sReq.userId, -26);
								if (isAFSEnabledCalendar || isAFSEnabledMail)
								{
									try
									{
										
										long accountId = UserCacheManager.getInstance().getAccountId(WorkerRunnable.this.sReq.userId);
										// The header is added only when both the account id and
										// the device id are positive; a zero or negative id skips
										// it.
										if (accountId > 0)
										{
											long deviceId = UserCacheManager.getInstance().getDeviceIdCached(WorkerRunnable.this.sReq.userId, accountId, WorkerRunnable.this.sReq.deviceId);
											
											if (deviceId > 0)
											{
												TSSAccountID tssAccountId = new TSSAccountID(accountId);

												if (isAFSEnabledCalendar && 
													(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, -3)))
												{
													WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-AFS-CALENDAR", 
																		String.valueOf(AFSManager.getInstance().getFilterDays(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, -3)));
												}
													
												if (isAFSEnabledMail && 
													(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, -26)))
												{
													WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-AFS-MAIL", 
																		String.valueOf(AFSManager.getInstance().getFilterDays(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, -26)));
												}
											}
										}
									}
									catch (PersistenceException pe)
									{
										if (XLog.isLoggable(XLog.INFO))
										{
											XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7482, 0, "Unable to add AFS HTTP headers", pe);
										}
									}
								}
							}

							// The client is marked as no longer waiting before the response is
							// queued. This clears the flag set at 858.
							ThreadPool.getInstance().setThreadData(0, WorkerRunnable.this.sReq.operationKey,
									"clientConnectedAndWaiting", null);

							if (WorkerRunnable.this.sRes.lastMessage)
							{
								WorkManager.unregisterSyncMLHeartbeat(WorkerRunnable.this.sReq);
							}
							
							// An old request gets no response. Its thread is unbound so that the
							// newer request owns the operation key.
							if (!isReqOld)
							{
								// Queue up the connection, make sure it is not
								// being closed
								MessageManager.getInstance().sendMessage(WorkerRunnable.this.sRes, true);
							}
							else
							{
								// Make sure this DispatchThread doesn't know
								// about this operation key
								ThreadPool.getInstance().unbind(0,	WorkerRunnable.this.sReq.operationKey);
								
								// Remove any leftover BSC objects
								BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, WorkerRunnable.this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
								if (null != bsc)
								{
									bsc.stop();
								}
							}
						}
						finally
						{
							// The usage record is logged in finally so that it is written on every
							// exit path, including the invalid-user return.
							WorkerRunnable.this.logUsageRecordIfNotAlreadyLogged();
						}
						
					} // end of public void run()
				}; // end of runnable object created

				// *********************************************************************
				newDSThreadName = ThreadPool.getInstance().run(0, this.sReq.userId,
											this.sReq.deviceId, this.sReq.operationKey, this.sReq.operationKey, false, null, null, null);
				// A null name on a first message usually means another DS thread already holds
				// this token. On a later message it means the bound thread could not be reused, so
				// the session is reaped and the thread released.
				if (null == newDSThreadName)
				{
					if (this.sReq.firstMessage)
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7535, 0, "Error trying to start a new DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Most likely, another DS thread was already running with token "
									+ this.sReq.operationKey + " and this thread request was denied.");
						}
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", this.sReq.userLocale), "Error trying to start a new DS thread in handleSyncMLSync().");
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7547, 0, 
												"Error trying to add a runnable to an existing DS (" + existingDSThreadName
												+ "), so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Thread stack:\n"
												+ ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
						}

						if (null != SIServer.sessionMgr)
						{
							SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
						}
						
						// Make sure this DispatchThread doesn't know about this operation key
						ThreadPool.getInstance().unbind(0, this.sReq.operationKey);

						// Remove any leftover BSC objects
						BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
						if (null != bsc)
						{
							bsc.stop();
						}
						
						// Disallow use of X-IGNORE-FAILOVER response header
						this.sRes.isAllowedXIgnoreFailover = false;
						
						// Service unavailable response
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", this.sReq.userLocale),
								"Error trying to add a runnable to existing DS thread " + existingDSThreadName,
								"Error trying to add a runnable to existing DS thread.");
					}
					return false;
				}
			} // end of if (bCreateNewRunnable)
			else
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7583, 0, "Request must be an Alert 222 (Busy Signal continuation), so just wait for the already running DS ("
							+ existingDSThreadName + ") to finish.");
				}
			}
			
			// Check for old sync request again
			if (isRequestOld("AfterPrepareSyncMLRunnable"))
			{
				// Work that has already been prepared is abandoned, so the operation key is
				// unbound to keep the DS thread from picking it up.
				cleanupOldRequestConnection("AfterPrepareSyncMLRunnable");
				// Abort the processing of this old request, skip ahead to
				// next request

				// Make sure this DispatchThread doesn't know about this
				// operation key
				ThreadPool.getInstance().unbind(0, this.sReq.operationKey);

				return true;
			}
			// Check whether the DS thread has already been unbound
			if (ThreadPool.getInstance().isThreadUnbound(0, this.sReq.operationKey))
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7607, 0, "This request is ready to be registered with BusySignaller, but the DS thread has already been unbound, so this request will be ignored.  Request: "
							+ this.sReq);
				}
				
				buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", this.sReq.userLocale),
						"This request is ready to be registered with BusySignaller, but the DS thread has already been unbound, so this "
								+ "request will be ignored.");

				return false;
			}
			else if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7620, 0, "busySession=" + busySession);
			}
				
			
			// The BusySession must be stored on the thread before it is enqueued with
			// BusySignaller, because the runnable looks it up from thread data when it finishes;
			// if it is absent there, the runnable polls for it for up to 20 seconds.
			ThreadPool.getInstance().setThreadData(0, this.sReq.operationKey, BusySession.THREAD_DATA_KEY, busySession);
			
			// Initialize BusySignaller timeout value
			long timeout = 0;
			if (this.sReq.busySignalTimeout > 0)
			{
				timeout = this.sReq.busySignalTimeout;
			}
			else
			{
				timeout = WorkManager.this.tssServlet.timeoutForBusyResponse(this.sReq.bodyReqInfo);
			}
			
			// Subtract off the elapsed time (in milliseconds) from the time
			// this message was converted to a object 
			// (if the time was even initialized properly)
			if (this.sReq.time > 0)
			{
				// The timeout is measured from the time the request was converted, not from now.
				// For example, a 30000 ms timeout for a request that arrived 4000 ms ago leaves
				// 26000 ms.
				timeout = timeout - (System.currentTimeMillis() - this.sReq.time);
			}
			
			// Lowest timeout for a BusySignaller is 1000 milliseconds
			if (1000L > timeout)
			{
				timeout = 1000L;
			}
			
			// Register the busy session and the heartbeat
			BusySignaller.getInstance().enqueueSyncMLBusy(busySession, timeout);
			// The heartbeat is registered only after the busy session is enqueued. Every failure
			// exit after this point calls unregisterSyncMLHeartbeat so that no heartbeat is left
			// running.
			registerSyncMLHeartbeat();
			
			// Mark the client as connected and waiting for the response
			ThreadPool.getInstance().setThreadData(0, this.sReq.operationKey,
								"clientConnectedAndWaiting", Boolean.TRUE);
				
			if (null != runnable)
			{
				// The first call to run at 732 only reserves or binds a DS thread for the
				// operation key and passes no runnable. This second call actually queues the work.
				// If it returns null, the busy session and heartbeat registered just above must be
				// torn down.
				if (null == ThreadPool.getInstance().run(0, this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, 
						this.sReq.operationKey, true, runnable, null, null))
				{
					// Cancel the NTS Heartbeat Signaller
					WorkManager.unregisterSyncMLHeartbeat(this.sReq);
					
					// -------------------------------------------------------------------------
					// Cleanup the BusySession object
					// -------------------------------------------------------------------------
					BusySignaller.getInstance().removeBusy(busySession, 5000L);
					
					// -------------------------------------------------------------------------
					// ******************** Failed to run the SyncMLRunnable ********************
					// -------------------------------------------------------------------------
					if (ThreadPool.getInstance().isThreadUnbound(0, this.sReq.operationKey))
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7682, 0,
									"This request could not be placed onto a DS thread to run because the DS thread has already been unbound, so this request will be ignored.  Request: "
									+ this.sReq);
						}
						
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource.getDeviceMessage(
								"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", this.sReq.userLocale), "This request could not be placed onto a DS thread to run because the DS thread has already been unbound, so this request will be ignored.");
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7694, 0,
									"Error trying to add a runnable to an existing (" + existingDSThreadName + ") or new ("
									+ newDSThreadName
									+ ") DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).");
						}
						// Disallow use of X-IGNORE-FAILOVER response header
						this.sRes.isAllowedXIgnoreFailover = false;				
						
						// Service unavailable response
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", this.sReq.userLocale),
								"Error trying to add a runnable to an existing (" + existingDSThreadName + ") or new (" + newDSThreadName +") DS thread",
								"Error trying to add a runnable to an existing or new DS thread.");
					}			
					return false;
				}
			} // end of if (null != runnable)
		
			// True means the request is either running on a DS thread or waiting on an existing
			// BusySession for its reply.
			return true;
		}
		
    }

}
