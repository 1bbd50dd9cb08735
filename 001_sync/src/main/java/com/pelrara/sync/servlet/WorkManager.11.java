package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

public class WorkManager {
	/** Runnable that handles a single work item. */
	protected class WorkerRunnable implements Runnable {
		final NTSServletRequestSerializable sReq;
		protected NTSServletResponseSerializable sRes = null;

		/**
		 * Hands a companion retrieve/send request over to a DS thread.
		 * 
		 * @return false if a server unavailable response was built, else true
		 */
		private boolean handleCompanionRetrieveSend() {
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", 
					"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 9428, 0,
					sReq.operationKey, sReq.time);
			// If the request is old, skip processing this request.
			if (isRequestOld("StartCompanionSync")) {
				cleanupOldRequestConnection("StartCompanionSync");
				return true;
			}
			// If new logins allowed, proceed with request
			if (!AuthWrapper.isAllowNewLogins()) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend",
						9443, 0, 
						"Server is not allowing new logins at this time.  " +
						"Please retry later.");
				// Here the unavailable reply must not carry the X-Ignore-Failover permission; the
				// same is set for the no-thread and hand-off errors below.
				sRes.isAllowedXIgnoreFailover = false;
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_NO_NEW_LOGINS",
						sReq.userLocale), 
					"Server is not allowing new logins."
				);
				return false;
			}
			// If we have sessionMgr, reap any existing sessions for the user
			// and device so that a new session can be started. 
			boolean bReapedSession = false;
			if (null != SIServer.sessionMgr) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
						9462, 0,
						"New sync request, so reap existing session (if any)."
				);
				// An existing session for the user and device is reaped first so a new one can
				// start. Whether one was reaped is passed to the DS thread check.
				bReapedSession = SIServer.sessionMgr.reapExistingSession(
					sReq.userId, sReq.deviceId, sReq.operationKey, 
					ActionConstants.SyncProtocol.SYNCML
				);
			} // end of reaping a user session
			// check that the DS thread for this operation key is clear
			if (!isDSThreadClear(sReq.operationKey, false, bReapedSession)) {
				return false;
			}
			// The request may have been superseded while waiting for the DS thread to clear, so
			// its age is checked again.
			if (isRequestOld("AfterCompanionDSThreadClearOperationKey")) {
				cleanupOldRequestConnection("AfterCompanionDSThreadClearOperationKey");
				return true;
			}
			if (!ThreadPool.getInstance().isThreadAvailable(
					0)) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend",
						9489, 0, 
						"Synchronization is currently at maximum capacity as " +
						"no DS thread is available.  " +
						"Please retry later.");
				sRes.isAllowedXIgnoreFailover = false;
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_NO_DS_THREAD_AVAILABLE",
						sReq.userLocale), 
					"No DS thread available.");
				return false;
			}
			// create a new DS thread for the operation key
			String newDSThreadName = ThreadPool.getInstance().run(0, 
				sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, 
				false, null, null, null
			);
			// A null name means no thread could be started, most likely because another DS thread
			// already holds this operation key.
			if (null == newDSThreadName) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
						"handleCompanionRetrieveSend", 9507, 0, 
						"Error trying to start a new DS thread, so sending " +
						"back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  " +
						"Most likely, another DS thread was already running " +
						"with token " + sReq.operationKey + " and this " +
						"thread request was denied.");
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_CANNOT_START_DS_THREAD",
						sReq.userLocale), 
					"Error trying to start a new DS thread in " +
					"handleCompanionRetrieveSend()."
				);
				return false;
			}
			// handle BusySignaller, if needed
			final boolean bEnqueueBusyWithBusySignaller = 
				268435456L == sReq.requestAction; 
			final Runnable runnable = new Runnable() {
				public void run() {
					try {
						// Only on a LotusLive install is the user looked up first; a delegate is
						// appended as "user!!delegate" when it is non-empty.
						if (Configuration.isInstallLotusLive()) {
							String lookupUserId = sReq.userId + 
								(null != sReq.userIdDelegate && !sReq.userIdDelegate.isEmpty() ? 
									"!!" + sReq.userIdDelegate : "");
							Dispatch.getNativeAccess().lookupUser(
								lookupUserId, false, new DominoDBInfo(), 
								true, false, true, "DeviceSyncCompanion"
							);
						}
						// check if request is not old and DS thread is still bound
						boolean isReqOld = isRequestOld("CompanionDSRunnable1");
						boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
						if (isReqOld) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
									"WorkManager$WorkerRunnable", "run", 9549, 0,
									"The Worker thread had the request in the right " +
										"order but now this DS thread does not, so this request " +
										"for operation key " + sReq.operationKey + " is older " +
										"than the most recent request for the same operation key, " +
										"so this request will be ignored.  Request: " + sReq
								);
						} else if (isDSUnboundAlready) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
									"WorkManager$WorkerRunnable", "run", 9557, 0, 
									"The Worker thread checked the DS thread and it was " +
										"bound but now this DS thread is unbound, so this request for " +
										"operation key " + sReq.operationKey + " will be ignored.  " +
										"Request: " + sReq
								);
							WorkManager.buildServerUnavailableResponse(sReq, sRes, 
								MsgResource.getDeviceMessage(
									"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
									sReq.userLocale), 
								"The Worker thread checked the DS thread and it " +
									"was bound but now this DS thread is unbound, so this " +
									"request for operation key " + sReq.operationKey + " " +
									"will be ignored.", 
								"The Worker thread checked the DS thread and it " +
									"was bound but now this DS thread is unbound, so this " +
									"request will be ignored."
							);
						} else {
							// handle the request, then wait for the requested delay
							CompanionRetrieveSendSession.getNewInstance().handleRequest(sReq, sRes);
							if (sReq.delay > 0) {
								try {
									if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.servlet", 
											"WorkManager$WorkerRunnable", "run", 9580, 0,
											"Thread delay of " + sReq.delay + "ms is starting." 
									);
									Thread.sleep(sReq.delay);
								} catch (InterruptedException e) {
									if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
											"WorkManager$WorkerRunnable", "run", 9585, 0, e
									);
								} finally {
									if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner(
											"com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 9589, 0, "Thread delay " + 
											"of " + sReq.delay + "ms is now complete." 
									);
								}
							}
							// The request may have become old while it was handled or while it
							// slept, so check again before the response is sent below.
							if (!isReqOld) {
								isReqOld = isRequestOld("CompanionDSRunnable2");
							}
						}
						// remove the BusySession from the BusySignaller and, if busy
						// responses were already sent, continue its chunked response
						if (bEnqueueBusyWithBusySignaller) {
							BusySession busySess = (BusySession) 
								ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							if (null == busySess) {
								// The BusySession may be attached to the thread after this
								// runnable has started, so poll every 100ms up to 200 times, about
								// 20 seconds. Stop early on interrupt or when a quit is requested.
								int busyWaitCount = 200; 
								long busyWaitLength = 100;
								if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
										"WorkManager$WorkerRunnable", "run", 9609, 0, 
										"there was not a BusySession object, but there " +
											"should have been, so wait " + busyWaitLength + "ms up to " +
											busyWaitCount + " times for the BusySession " +
											"object to show up on the thread"
								);
								while (null == busySess && 0 < busyWaitCount && 
										(!Dispatch.isQuitRequested(false))) {
									try {
										Thread.sleep(busyWaitLength);
									} catch (InterruptedException e) {
										if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
												"WorkManager$WorkerRunnable", "run", 9621, 0, e);
										break;
									} finally {
										busyWaitCount--;
										busySess = (BusySession) ThreadPool.getInstance().
											getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							} // end of waiting for the BusySession object
							if (null == busySess) {
								if (XLog.isLoggable(XLog.FINE)) 
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
										"run", 9635, 0, 
										"BusySession thread data was not found"
								);
							} else {
								BusySignaller.getInstance().removeBusy(busySess, 5000L);
								// An old request still gets its BusySession removed, but its
								// response is not stitched onto the busy stream.
								if (!isReqOld) {
									// take the time from the BusySession's response
									sRes.time = busySess.sRes.time;
									// When busy responses were already streamed, this response
									// must continue the same chunked stream. It does so as the
									// final chunk, numbered after the busy chunks, without
									// compression and with headers cleared, since those were
									// already sent.
									if (0 < busySess.getBusyCount()) {
										sRes.clearHeaders();
										sRes.useCompression = false;
										sRes.chunkId = busySess.getBusyCount();
										sRes.lastMessage = true;
										sRes.chunkedOutputStream = busySess.sRes.chunkedOutputStream;
										sRes.chunkedSHROS = busySess.sRes.chunkedSHROS;
									}
								} // end of if the request is not old
							} // end of if a BusySession object was found
						} // end of if should use BusySignaller
						unregisterSyncMLHeartbeat(sReq);
						// a 200 status with neither body nor bodyDoc is turned into a 500 error
						if (!isReqOld && (null == sRes.body) 
								&& (null == sRes.bodyDoc) && (200 == sRes.status) 
								&& (536870912L != sReq.requestAction)) {
							sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", 
								"Body and BodyDoc are both null with a non-error " + 
								"status for action " + Actions.getActionsString(sReq.requestAction) + 
								" and command " + sReq.command
							);
							sRes.status = 500;
							TravelerServletUtil.addXIgnoreFailover(sRes, true);
						}
						// send the response unless the request is requeued or old
						if (!sRes.isRequeueRequest && !isReqOld) {
							MessageManager.getInstance().sendMessage(sRes, true);
						}
						// unbind the DS thread from the operation key
						ThreadPool.getInstance().unbind(
							0, 
							sReq.operationKey
						);
						// stop BodyStreamConnector if present
						BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.
							getInstance().getThreadData(0, 
								sReq.operationKey, 
								BodyStreamConnector.THREAD_DATA_KEY);
						if (null != bsc) {
							bsc.stop();
						}
						if (sRes.isRequeueRequest) {
							// hand this request to the WorkManager again as a new work request
							WorkManager.getInstance().handleWorkRequest(0L, sReq);
						}
					} finally {
						// The usage record is written on every exit from the runnable, including
						// exceptions.
						logUsageRecordIfNotAlreadyLogged();
					}
				} // end of run
			};
			// Once the runnable is built, re-check whether the request is old. If it is, release
			// the DS thread reserved above, because nothing will run on it.
			if (isRequestOld("AfterCompanionDSRunnableCreation")) {
				cleanupOldRequestConnection("AfterCompanionDSRunnableCreation");
				// unbind the new DS thread for this operation key and request
				ThreadPool.getInstance().unbind(
					0, 
					sReq.operationKey
				);
				// the request is old and the new DS thread is unbound, so
				// bail now instead of attaching a BusySession to the
				// request object
				return true;
			}
			// The reserved DS thread can be unbound by someone else before the runnable is
			// attached; in that case, answer with unavailable.
			if (ThreadPool.getInstance().isThreadUnbound(
				0, 
				sReq.operationKey
			)) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 9723,
						0, "This request is ready to be registered with " +
							"BusySignaller, but the DS thread has already been " +
							"unbound, so this request will be ignored.  Request: " + 
							sReq
				);
				WorkManager.buildServerUnavailableResponse(sReq, sRes, 
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
						sReq.userLocale), 
					"This request is ready to be registered with " +
						"BusySignaller, but the DS thread has already been " +
						"unbound, so this request will be ignored."
				);
				return false;
			}
			BusySessionRetrieveEncrypted busySession = null;
			if (bEnqueueBusyWithBusySignaller) {
				busySession = new BusySessionRetrieveEncrypted(sReq, sRes);
				// The BusySession is stored as thread data under the operation key so the DS
				// runnable can find it and remove it from the BusySignaller when it finishes.
				ThreadPool.getInstance().setThreadData(
					0, 
					sReq.operationKey, 
					BusySession.THREAD_DATA_KEY, busySession
				);
				long timeoutBusySignal = 0;
				// A positive timeout sent with the request wins; zero or negative falls back to
				// the device type's limit for SyncML.
				if (sReq.busySignalTimeout>0) {
					timeoutBusySignal = sReq.busySignalTimeout;
				} else {
					timeoutBusySignal = DeviceType.getDeviceTimeOutLimit(
							sReq.deviceType, ActionConstants.SyncProtocol.SYNCML);
				}
				// wait 90% of the timeout
				timeoutBusySignal = (long)(9 * timeoutBusySignal / 10);
				if (sReq.time > 0) {
					timeoutBusySignal -= (System.currentTimeMillis() - sReq.time);
				}
				// Never enqueue with less than one second, even when the request's age has already
				// used up most or all of the budget and the difference went negative.
				if (1000 > timeoutBusySignal) {
					timeoutBusySignal = 1000;
				}
				BusySignaller.getInstance().enqueueRetrieveEncryptedBusy(
					busySession, timeoutBusySignal
				);
			}
			registerSyncMLHeartbeat();
			// A null result means the runnable was not placed. Undo the heartbeat and the
			// BusySession enqueue, then decide the reply by whether the thread was unbound
			// meanwhile or the hand-off failed.
			if (null == ThreadPool.getInstance().run(
					0, 
					sReq.userId, 
					sReq.deviceId, 
					sReq.operationKey, 
					sReq.operationKey, 
					false, 
					runnable, null, null
			)) {
				unregisterSyncMLHeartbeat(sReq);
				if (bEnqueueBusyWithBusySignaller && null != busySession) {
					BusySignaller.getInstance().removeBusy(busySession, 5000L);
				}
				if (ThreadPool.getInstance().isThreadUnbound(
					0, 
					sReq.operationKey
				)) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
							"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
							9793, 0, "This request could not be placed onto " +
							"a DS thread to run because the DS thread has already " +
							"been unbound, so this request will be ignored.  " +
							"Request: " + sReq);
					WorkManager.buildServerUnavailableResponse(sReq, sRes, 
						MsgResource.getDeviceMessage(
							"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
							sReq.userLocale), 
						"This request could not be placed onto a DS thread " +
							"to run because the DS thread has already been " +
							"unbound, so this request will be ignored."
					);
				} else {
					// exit the method as false
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
							"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
							9805, 0, "Error trying to add a runnable to a " +
							"new (" + newDSThreadName + ") DS thread, so " +
							"sending back HttpServletResponse." +
							"SC_SERVICE_UNAVAILABLE (503).");
					sRes.isAllowedXIgnoreFailover = false;
					WorkManager.buildServerUnavailableResponse(sReq, sRes, 
						MsgResource.getDeviceMessage(
							"ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD",
							sReq.userLocale), 
						"Error trying to add a runnable to a new (" + 
							newDSThreadName + ") DS thread", 
						"Error trying to add a runnable to a new DS thread." 
					);
				}
				return false;
			} // end of if there is a problem trying to handle the retrieve-encrypted request
			return true;
		}

	} // end of Runnable

}
