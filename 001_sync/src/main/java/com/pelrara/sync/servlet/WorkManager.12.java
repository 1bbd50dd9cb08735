package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.admin.status.provider.ServerStatus;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.push.messaging.MessageHandler;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WorkManager {
	protected class WorkerRunnable implements Runnable {
		final NTSServletRequestSerializable sReq;
		protected NTSServletResponseSerializable sRes;

		/**
		 * Verifies and processes the flags, and cmd required in the http request.
		 */
		private void handleFlags(Listener listener, SecurityRecord secRecord) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9825, 0, sReq.command, sReq.flags, secRecord);
			}

			// Empty or missing flags end the request here with a 400, before the security record
			// is looked at.
			if (null == sReq.flags || sReq.flags.isClear()) {
				sRes.status = 400;
				sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
				String msg = "flags is invalid (" + sReq.flags + ")";
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9832, 0, msg);
				}
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "flags is invalid");
				return;
			} else {
				// A security record with zero app flags has nothing that can be cleared, so any
				// non-empty flags value is rejected below.
				if (null != secRecord && 0 != secRecord.getAppFlags()) {
					// Only the low byte of the combined mask is tested, so security bits above the
					// low eight never count as a match.
					if (0 != (byte) (secRecord.getAppFlags() & sReq.flags.security)) {
						// Only "ack" may clear matching flags; any other command with matching
						// flags is a 400 without the stat-only header.
						if ("ack".equalsIgnoreCase(sReq.command)) {
							// A failed clear is a 500, not a 400, and marks the response to ignore
							// failover.
							if (!MessageHandler.clearChangeFlags(listener, sReq.flags, null, null)) {
								sRes.status = 500;
								TravelerServletUtil.addXIgnoreFailover(sRes, true);
								sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
								String msg = "flags " + sReq.flags + " could not be cleared";
								if (XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9893, 0, msg);
								}
								sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
							}
						} else {
							sRes.status = 400;
							sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
							String msg = "cmd is invalid (" + sReq.command + ")";
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9905, 0, msg);
							}
							sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
						}
					} else {
						sRes.status = 400;
						sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
						String msg = "Security record has flags that could be cleared, but flags does not contain any of those flags and is invalid (" + sReq.flags + ")";
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9868, 0, msg);
						}
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Security record has flags that could be cleared, but flags does not contain any of those flags and is invalid");
						return;
					}
				} else {
					sRes.status = 400;
					sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
					String msg = "Security record does not have flags that could be cleared, so flags is invalid (" + sReq.flags + ")";
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9849, 0, msg);
					}
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Security record does not have flags that could be cleared, so flags is invalid");
					return;
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9912, 0, sReq.command, sReq.flags, secRecord);
			}
		}

		void registerSyncMLHeartbeat() {
			if (sReq.deviceType.isAppleSyncMLDevice() && Gatekeeper.APNS_VERSE_SYNC_HEARTBEAT.isFeatureEnabled(sReq.userId)) {

				Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
				// Only devices with a non-empty manufacturer address get a heartbeat queued; the
				// same test guards removal in unregisterSyncMLHeartbeat.
				if (null != listener && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty()) {
					// 90% of the configured interval, less the time already spent on the request, but at least one second
					long timeoutSyncHeartbeat = Configuration.NTS_SYNCML_HEARTBEAT_APNS_INTERVAL.getInt() * 1000L;
					// E.g. an interval of 60 seconds gives 60000 ms, then 54000 ms; if the request
					// started 4000 ms ago, 50000 ms remain.
					timeoutSyncHeartbeat = 9 * timeoutSyncHeartbeat / 10;

					// A time of zero or less means the start is unknown, so no elapsed time is
					// subtracted.
					if (sReq.time > 0) {
						timeoutSyncHeartbeat -= (System.currentTimeMillis() - sReq.time);
					}
					if (1000 > timeoutSyncHeartbeat) {
						timeoutSyncHeartbeat = 1000;
					}

					SyncHeartbeatManager.getInstance().enqueueSyncRequest(sReq, timeoutSyncHeartbeat);
				}
			}
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.getClass().getSimpleName());
			sb.append('@');
			sb.append(Integer.toHexString(this.hashCode()));

			return sb.toString();
		}
	}

	/**
	 * Mirror of registerSyncMLHeartbeat: drops any queued heartbeat for this user and device under
	 * the same device-type, feature and listener checks.
	 */
	public static void unregisterSyncMLHeartbeat(NTSServletRequestSerializable sRequest) {
		if (null != sRequest && sRequest.deviceType.isAppleSyncMLDevice() && Gatekeeper.APNS_VERSE_SYNC_HEARTBEAT.isFeatureEnabled(sRequest.userId)) {
			Listener listener = ListenerStore.getInstance().getRecord(sRequest.userId, sRequest.deviceId);
			if (null != listener && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty()) {
				SyncHeartbeatManager.getInstance().removeSyncRequests(sRequest.userId, sRequest.deviceId);
			}
		}
	}

	protected static boolean isHttpThreadCountTooHighToWait(int percentage) {
		try {
			Map<String, String> statsMap = new HashMap<String, String>();
			NativeAccess na = Dispatch.getNativeAccess();
			if (null != na) {
				na.processTravelerStats(1, "Http", null, statsMap);
				if (!statsMap.isEmpty()) {
					long longHttpMaxThreads = ServerStatus.getLongValue(statsMap, "Http.Workers");
					long longHttpMaxConnections = ServerStatus.getLongValue(statsMap, "Http.MaxConnections");

					// A missing or non-positive limit means the ratio can't be computed, so the
					// answer is "not too high" rather than a division by zero.
					if (0 >= longHttpMaxThreads || 0 >= longHttpMaxConnections) {
						return false;
					}

					long longHttpCurrentConnections = ServerStatus.getLongValue(statsMap, "Http.CurrentConnections");

					// The load is current connections divided by the smaller of workers and max
					// connections, compared with percentage/100; e.g. percentage 80, 90
					// connections, 100 workers, 120 max connections gives 0.9 > 0.8, so true.
					boolean blnHttpThreadCountTooHigh = (percentage / 100.00) < ((double) longHttpCurrentConnections * 1.00) / Math.min(longHttpMaxThreads, longHttpMaxConnections);

					return blnHttpThreadCountTooHigh;
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "isHttpThreadCountTooHighToWait", 10016, 0, "Error getting HTTP stats", ex);
			}
		}

		// Reached when native access is absent, the stats map comes back empty or reading the
		// stats fails; callers then never see "too high".
		return false;
	}

	/**
	 * @param additionalSyncDBInfoText -- additional info to be added to the sync DB field of the usage record
	 */
	protected static void writeUsageOrAuditRecord(XLogAuditRecord.AuditType auditType, NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse, String additionalSyncDBInfoText) {
		// Text gathered on this dispatch thread is joined after the caller's text with a ';', so
		// both end up in the sync DB field.
		StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false);
		String _additionalSyncDBInfoText;

		if ((null != sbAdditionalUsageText) && (0 < sbAdditionalUsageText.length())) {
			if (null != additionalSyncDBInfoText && !additionalSyncDBInfoText.isEmpty()) {
				_additionalSyncDBInfoText = additionalSyncDBInfoText + ";" + sbAdditionalUsageText.toString();
			} else {
				_additionalSyncDBInfoText = sbAdditionalUsageText.toString();
			}
		} else {
			_additionalSyncDBInfoText = additionalSyncDBInfoText;
		}

		// A non-null audit type writes an audit record; a null one builds a usage record and
		// stores it in the thread data instead of writing it here.
		if (null != auditType) {
			if (XLogManager.getInstance().isLoggingAudit()) {
				XLogAuditRecord.auditWorkManager(auditType, sRequest, sResponse, getSyncDBForUsage(sRequest, sResponse, _additionalSyncDBInfoText));
			}
		} else {
			if (XLogManager.getInstance().isLoggingUsage()) {
				// The duration is measured from the request's start time, so the record should be
				// built only once the response status is final.
				XLogUsageRecord usageRecord = new XLogUsageRecord(Dispatch.getDispatchThreadData().getUsageStats(true), sRequest.userId, sRequest.userAgent, getSyncDBForUsage(sRequest, sResponse, _additionalSyncDBInfoText), sRequest.remoteAddr, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(sRequest.time), (System.currentTimeMillis() - sRequest.time), Integer.toString(sResponse.status), sRequest.deviceId, sRequest.syncOriginator);

				ThreadPool.getInstance().setCurrentThreadData("usageRecord", usageRecord);
			}
		}
	}

	protected static void registerConnection(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
		// Registration is done at most once per request; the flag is set only when
		// ConnectionManager accepts the connection.
		if (!sReq.isConnectionRegistered) {
			Connection connectionRegistered = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);

			connectionRegistered.userID = sReq.userId;
			connectionRegistered.deviceID = sReq.deviceId;
			connectionRegistered.resActions = sReq.responseAction;

			connectionRegistered.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);

			connectionRegistered.operationKey = sReq.operationKey;
			// The key is copied to the response even when registration fails below.
			sRes.connectionKey = connectionRegistered.connectionKey;

			if (!ConnectionManager.getInstance().registerConnection(connectionRegistered)) {
				// A refused registration must not let the device ignore failover, unless
				// buildServerUnavailableResponse re-enables it because of the database state.
				sRes.isAllowedXIgnoreFailover = false;

				boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale), "Connection could not be registered with ConnectionManager.");

				reapSyncsIfNeeded(sReq);

				// When a push message already told the device, no usage record or HTTP response is
				// sent here.
				if (!isMsgAlreadySent) {
					writeUsageOrAuditRecord(null, sReq, sRes, null);
					MessageManager.getInstance().sendMessage(sRes, false);
				}
			} else {
				sReq.isConnectionRegistered = true;
				sReq.connectionRegistered = connectionRegistered;
			}
		}
	}

	protected static boolean buildServerUnavailableResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage) {
		return buildServerUnavailableResponse(sReq, sRes, msgDevice, msgUsage, msgUsage);
	}

	/**
	 * @return
	 *         true if a push message notification of the blocked request was sent to the device
	 */
	protected static boolean buildServerUnavailableResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage, String msgHttpHeaderStat) {
		if (null != msgUsage) {
			try {
				// Usage text is URL-encoded in UTF-8; the raw text is used only if that encoding
				// is reported unsupported.
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
			}
		}

		// If the database is down, waiting for connections, suspended or failing over, then allow failover for the 503
		if (!sRes.isAllowedXIgnoreFailover &&
				Gatekeeper.IGNORE_FAILOVER_FOR_DB2_CONNECTION_FAILURE.isFeatureEnabled()) {
			if (Constrained.getInstance().isDBConnectionWait() ||
					Constrained.getInstance().isDBDown() ||
					TransactionManager.areConnectionsSuspended() ||
					TransactionManager.isFailoverInProgress()) {
				sRes.isAllowedXIgnoreFailover = true;
			}
		}

		// Request actions 2048 and 4096 get a push message instead of an HTTP body; a listener
		// built on the fly stands in when none is stored.
		if (2048L == sReq.requestAction || 4096L == sReq.requestAction) {
			Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
			if (null == listener) {
				listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(sReq.pushMsgType, false);
			}

			// Notification type bit 8 is tested first, then bit 4; with neither, a reset message
			// is sent.
			if ((listener.getNotificationType() & 8) == 8) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
			} else if ((listener.getNotificationType() & 4) == 4) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 5, msgDevice));
			} else {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			}

			// Only this branch returns true, meaning the device was informed by push.
			return true;
		} else if (32L != sReq.requestAction && 64L != sReq.requestAction && 268435456L != sReq.requestAction && 536870912L != sReq.requestAction) {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgHttpHeaderStat);

			sRes.status = 503;

			// Failover is never ignored while the dispatcher is quitting, so the device may move
			// to another server.
			if (sRes.isAllowedXIgnoreFailover && !Dispatch.isQuitRequested()) {
				TravelerServletUtil.addXIgnoreFailover(sRes, false);
			}
		} else {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgHttpHeaderStat);

			sRes.status = 503;

			if (sRes.isAllowedXIgnoreFailover && !Dispatch.isQuitRequested()) {
				TravelerServletUtil.addXIgnoreFailover(sRes, false);
				// The counter name gets a suffix only on a LotusLive install, and both outcomes
				// count under the plain name otherwise.
				Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".IgnoreFailover" : ""));
			} else {
				Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".AllowFailover" : ""));
			}
			Stats.inc("DeviceSync.Count");
		}

		return false;
	}

	/**
	 * Same routing as buildServerUnavailableResponse but with 410 and no failover header; nothing
	 * is returned, so callers can't tell whether a push was sent.
	 */
	protected static void buildServerGoneResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage) {
		if (null != msgUsage) {
			try {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
			}
		}

		if (2048L == sReq.requestAction || 4096L == sReq.requestAction) {
			Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
			if (null == listener) {
				listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(sReq.pushMsgType, false);
			}

			if ((listener.getNotificationType() & 8) == 8) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
			} else if ((listener.getNotificationType() & 4) == 4) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 5, msgDevice));
			} else {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			}
		} else if (32L != sReq.requestAction && 64L != sReq.requestAction && 268435456L != sReq.requestAction && 536870912L != sReq.requestAction) {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgUsage);

			sRes.status = 410;
		} else {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgUsage);

			sRes.status = 410;
			Stats.inc("DeviceSync.Count");
			Stats.inc("DeviceSync.Count.410");
		}
	}

	/**
	 * An ActiveSync request with no protocol version, or a device type with no allowed version
	 * list, counts as unsupported.
	 */
	public static boolean isUnsupportedEASProtocol(NTSServletRequestSerializable sRequest) {
		if (null != sRequest.deviceType && sRequest.deviceType.isActiveSyncDevice()) {
			if (null != sRequest.protocolVersion && !sRequest.protocolVersion.isEmpty()) {
				String protocolVersions = sRequest.deviceType.getAllowedEASProtocolVersions();
				if (null != protocolVersions && !protocolVersions.isEmpty()) {
					// A plain substring search, so a version contained inside a longer allowed
					// entry also matches.
					return (-1 == protocolVersions.indexOf(sRequest.protocolVersion));
				}
				return true;
			}
			return true;
		}

		return false;
	}

	/**
	 * For a sync request that is not the first message, reaps the existing sync session of the device.
	 * 
	 * @param sReq
	 * @return
	 *         count of reaped sessions
	 */
	protected static int reapSyncsIfNeeded(NTSServletRequestSerializable sReq) {
		int retCount = 0;

		// Only action 32 that isn't the first message is reaped; any other request returns 0 with
		// nothing cleaned up.
		if (32L == sReq.requestAction && !sReq.firstMessage) {
			unregisterSyncMLHeartbeat(sReq);

			// The session manager may be null, in which case no session is reaped but the thread
			// data below is still cleaned up.
			if (null != SIServer.sessionMgr && SIServer.sessionMgr.reapExistingSession(sReq.userId, sReq.deviceId, sReq.operationKey, ActionConstants.SyncProtocol.SYNCML)) {
				retCount++;
			}

			// This is needed to clean up the thread datastore
			ThreadPool.getInstance().unbind(0, sReq.operationKey);

			// This is needed to clean up any busy signals
			BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, BusySession.THREAD_DATA_KEY);
			if (null != busySession) {
				// The busy signal is removed with a 5000 ms argument.
				BusySignaller.getInstance().removeBusy(busySession, 5000L);
			}

			// This is needed to clean up the dca object in the thread datastore
			BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
			if (null != bsc) {
				bsc.stop();
			}
		}

		return retCount;
	}
}
