package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletResponse;

public class WorkManager {

	/**
	 Handles ActiveSync requests.
	 */
	protected class WorkerRunnable implements Runnable {
		final NTSServletRequestSerializable sReq;
		protected NTSServletResponseSerializable sRes;
		
		/**
		 This method checks the ActiveSync request for Sync specific validity.
		 
		 @param isSecurityLocked Set to true if some kind of security policy is locking the user's account.
		 @param isDeviceApproved Set to true if the device has been approved.
		 @return If true is returned, then the servlet request thread can free up, otherwise, for various reasons, the work manager is handling the request and the servlet request thread should not free up.  The work manager will address that request when it is complete.
		 */
		public boolean handleActiveSyncSync(boolean isSecurityLocked, boolean isDeviceApproved) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7729, 0, sReq.operationKey, sReq.time, sReq.syncKey);
			
			// A request older than the latest one for the same operation key is dropped here.
			// Returning true frees the servlet thread without building a response for it.
			if(isRequestOld("StartEASSync")) {
				cleanupOldRequestConnection("StartEASSync");
				return true;
			}
			
			if(!AuthWrapper.isAllowNewLogins()) {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7744, 0, "Server is not allowing new logins at this time.  Please retry later.");
				
				sRes.isAllowedXIgnoreFailover = false;
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_NO_NEW_LOGINS", sReq.userLocale), "Server is not allowing new logins.");
				return false;	
			}
			
			if(ActiveSyncWorker.getInstance().handleActiveSyncFetch(sReq, sRes))
				return false;
			
			if("Settings".equals(sReq.command)) {
				ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
				return false;
			}
			
			// The duplicate-send check applies only to SendMail, SmartForward and SmartReply, only
			// on protocol versions 2.5, 12.0 and 12.1, and only when a body hash was computed. A
			// hash of 0 means there is nothing to compare.
			if(("SendMail".equals(sReq.command) || "SmartForward".equals(sReq.command) || "SmartReply".equals(sReq.command)) && ("2.5".equals(sReq.protocolVersion) || "12.0".equals(sReq.protocolVersion) || "12.1".equals(sReq.protocolVersion)) && null != SIServer.sessionMgr && 0 != sReq.bodyHashRFC822) {
				List<SessionInfo> sessions = SIServer.sessionMgr.lookup(sReq.userId, sReq.deviceId, sReq.operationKey);
				
				try {
					// Only the first matching session is used for the account and device lookup.
					// With no session, the request is not treated as a duplicate.
					if(!sessions.isEmpty() && SendMailCacheManager.getInstance().exists(sessions.get(0).getAccountIDLong(), sessions.get(0).getDeviceID().getValue(), Integer.toString(sReq.bodyHashRFC822))) {
						Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
						
						// An empty per-user regex turns off per-user statistics. The global
						// counter above is still incremented.
						if(!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
							Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
							if(null != statsPerUserPattern) {
								Matcher m = statsPerUserPattern.matcher(sReq.userId);
								if(m.find())
									Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." + StringUtil.getDisplayNameFromCanonicalAddress(sReq.userId, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
							}
						}
						
						// DISCARD answers 200 with no body, so the device treats the message as
						// sent. DELIVER, or any other setting, falls through and the message is
						// sent again.
						if(Configuration.SendMailDuplicateAction.DISCARD.equals(Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
							if(XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7808, 0, "This request for command " + sReq.command + " has the same body hash RFC822 (" + sReq.bodyHashRFC822 +
										") as a previous request which completed successfully, so this request is being ignored as already sent based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
							sRes.status = HttpServletResponse.SC_OK;
							return false;
						} else if(Configuration.SendMailDuplicateAction.DELIVER.equals(Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
							if(XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7818, 0, "This request for command " + sReq.command + " has the same body hash RFC822 (" + sReq.bodyHashRFC822 +
										") as a previous request which completed successfully, but this request is being allowed anyway based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
						}
					}
				} catch(DBConnectionsAllUsedException exc) {
					// If the cache lookup fails, it is only logged. The request then goes on as if
					// it were not a duplicate.
					if(XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7827, 0, exc);
				} catch(PersistenceException exc) {
					if(XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7831, 0, exc);
				}
			}
			
			// These commands change folder or sync state. Any older Sync still parked for this
			// user and device is dropped, so it cannot answer with stale data.
			if("Sync".equals(sReq.command) || "FolderSync".equals(sReq.command) || "FolderCreate".equals(sReq.command) || "FolderDelete".equals(sReq.command) || "FolderUpdate".equals(sReq.command) || "MoveItems".equals(sReq.command)) {
				// Drop any sync requests still waiting for this user and device.
				SyncWaitManager.getInstance().removeSyncRequests(sReq.userId, sReq.deviceId, null);
			}
			
			if("Sync".equals(sReq.command)) {	
				// A partial or empty request is completed from the previous request.
				if(sReq.syncPartial || ((null == sReq.body || 1 > sReq.body.length) && null == sReq.bodyDoc)) {
					if(!buildFullRequestFromPartial(sReq, sRes)) {
						// The request could not be completed, so forget the previous request and answer with status 13.
						PreviousSyncRequestsManager.getInstance().clear(sReq.userId, sReq.deviceId);
						
						// Status 13 is returned when the partial request cannot be rebuilt. The
						// stored previous request is cleared first, so the device's next request
						// is not merged with it.
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "13");
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					}
				}
				
				// Store this request for later partial requests.
				PreviousSyncRequestsManager.getInstance().setDocument(sReq);
				
				// Only a Sync that asks to wait (syncWait > 0) can be parked. A Sync with syncWait
				// 0 always runs at once.
				if(0 < sReq.syncWait) {
					Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
					if(null != listener) {
						// The device is connected, so mark the listener as connected and save it if it changed.
						int existingDirtyBits = listener.getDirtyBits();
						// The listener is saved only if setConnected changed its dirty bits, which
						// avoids needless writes.
						listener.setConnected();
						callSetListener(listener, "new connection", (existingDirtyBits != listener.getDirtyBits()));
						
						// Unless the account is locked or the device not approved, update the connection state
						// for devices not using notification types 1 or 0x10.
						if(!isSecurityLocked && isDeviceApproved && ((1 & listener.getNotificationType()) != 1) && ((0x10 & listener.getNotificationType()) != 16))
							StateController.getInstance().processSymbol(sReq.userId, listener.getAccountID(), sReq.deviceId, (byte) 9);
					}
					
					// An out-of-range wait is rejected with status 14 and a Limit. The device is
					// expected to retry with a value inside the limit. The request is not
					// processed.
					if(sReq.syncWait < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt()) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7897, 0, "Wait Interval (" + sReq.syncWait + ") is less than the minimum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + ")");
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "14");
						// A divisor of 60 means the device sent its wait in minutes, so the
						// minimum is rounded up to whole minutes. For example, a minimum of 90
						// seconds gives (90+59)/60 = 2.
						if(60 == sReq.syncWaitDivisor) {
							// The limit is given in minutes, rounded up.
							ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString((Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + 59) / 60));
						} else  {
							// The limit is given in seconds.
							ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString(Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt()));
						}
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					} else if(sReq.syncWait > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt()) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7921, 0, "Wait Interval (" + sReq.syncWait + ") is greater than the maximum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() + ")");
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "14");
						// The maximum is truncated when converted. For example, a maximum of 3570
						// seconds with divisor 60 gives a Limit of 59.
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString(Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() / sReq.syncWaitDivisor));
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					} else {
						// The request can wait only if it carries no Commands, a listener exists,
						// and the listener's sync keys match. Otherwise it falls through and syncs
						// now.
						if(sReq.commands) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7937, 0, "Sync contains <Wait> or <HeartbeatInterval>, but it also contains <Commands> so we must sync now anyway.");
						} else if(null == listener) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7943, 0, "Sync contains <Wait> or <HeartbeatInterval>, but there is not a listener so we must sync now anyway.");
						} else if(!areSyncKeysCorrect(listener)) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7949, 0, "Sync contains <Wait> or <HeartbeatInterval>, but the sync keys aren't correct so we must sync now anyway.");
							
							// can't wait
						} else {
							// if we get here, we may wait on the request...
							listener.setHbAlgorithmUsage((byte) 3);
							
							DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
							if(null == dqe)
								dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());
							
							// Shorten the wait interval by 5 seconds when it is longer than that.
							int waitInterval = sReq.syncWait;
							// Waking 5 seconds early gives time to answer before the device's own
							// wait expires. For example, 480 becomes 475. A wait of 5 or less is
							// kept as it is.
							if(5 < waitInterval)
								waitInterval -= 5;
							dqe.setCurrentInterval(waitInterval);
							listener.setDiscoveryQueueElement(dqe);
							
							// Prep the listener with the folders that the client is interested in
							List<String> listFoldersMail = new ArrayList<String>();
							List<String> listFoldersCalendar = new ArrayList<String>();
							List<String> listFoldersContacts = new ArrayList<String>();
							// The collection id holds several ids joined by "-". Ids whose class
							// is not Email, Calendar or Contacts are ignored.
							String[] collectionIdArr = sReq.collectionId.split("-");
							for(String _collectionId : collectionIdArr) {
								String cc = ActiveSyncConstants.convertCollectionIDToClass(_collectionId);
								if("Email".equals(cc))
									listFoldersMail.add(_collectionId);
								else if("Calendar".equals(cc))
									listFoldersCalendar.add(_collectionId);
								else if("Contacts".equals(cc))
									listFoldersContacts.add(_collectionId);
							}
							
							// Update the apps to sync in the listener and in the device profile as well if needed.
							StringBuilder sbAppsToSync = new StringBuilder();
							// The apps string is built in the fixed order 1, 2, 4, joined by ':'.
							// For example, mail and contacts give "1:4".
							if(listFoldersMail.isEmpty()) {
								// No email folders, clear setting in listener
								listener.setAppFolders((byte) 1, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('1');
								listener.setAppFolders((byte) 1, listFoldersMail);
							}
									
							if(listFoldersCalendar.isEmpty()) {
								// No calendar folders, clear setting in listener
								listener.setAppFolders((byte) 2, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('2');
								listener.setAppFolders((byte) 2, listFoldersCalendar);
							}
							
							if(listFoldersContacts.isEmpty()) {
								// No contacts folders, clear setting in listener
								listener.setAppFolders((byte) 4, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('4');
								listener.setAppFolders((byte) 4, listFoldersContacts);
							}
							// When no folder of any of the three classes was given, the stored
							// apps to sync is left unchanged.
							if(0 < sbAppsToSync.length()) {
								String exitingAppsToSync = listener.getAppsToSync();
								String newAppsToSync = sbAppsToSync.toString();
								
								if(null == exitingAppsToSync || !exitingAppsToSync.equals(newAppsToSync)) {
									int existingDirtyBits = listener.getDirtyBits();
									if(XLog.isLoggable(XLog.FINEST))									
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8058, 0, "updating the apps to sync from " + exitingAppsToSync + " to " + newAppsToSync);
									listener.setAppsToSync(newAppsToSync);
									
									// If the listener cannot be saved, the request fails with Sync
									// status 5 rather than waiting on a listener that does not
									// match.
									if(!callSetListener(listener, "updating apps to sync", (existingDirtyBits != listener.getDirtyBits()))) {
										if(XLog.isLoggable(XLog.SEVERE))									
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8067, 0, "Error saving the listener, so returning a server error (5)");
										
										sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
										ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "5");
										ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
										sRes.status = HttpServletResponse.SC_OK;
										return false;
									}
									
									// Updating the device profile is best effort. Failure is only
									// logged, and the wait goes ahead.
									final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
									if(null != dbInfo) {
										int returnCode = ActiveSyncWorker.updateActiveSyncDeviceProfile(sReq, dbInfo, newAppsToSync);
										
										if(0 <= returnCode) {
											if(XLog.isLoggable(XLog.FINEST))
												XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8085, 0, "updated device profile");
										} else {
											if(XLog.isLoggable(XLog.WARNING))
												XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8089, 0, "failed to update device profile");
										}
									} else {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8094, 0, "No user info found for user " + sReq.userId + " Request=" + sReq);
									}
								}
							}
							
							// Clear these app flags before checking for pending changes.
							ChangeFlags flags = listener.getChangeFlags();
							// These app flags are cleared before checking, so that they alone
							// never force an immediate sync. The same flags are cleared again on
							// the filtered copy below.
							flags.clearApp((byte) 32, false);
							flags.clearApp((byte) 64, false);
							flags.clearApp((byte) 8, false);
							flags.clearApp((byte) 16, false);
							
							// Sync now if there are pending changes for the apps and folders being synced.
							boolean bSyncNow = false;
							if(!flags.isClear()) {
								ChangeFlags maybeSendChangeFlags = flags.withRespectToAppsAndFoldersToSync(listener.getAppsToSync(), listener.getAppFoldersAll(), false, listener.getNotificationType(), sReq.deviceType);
								maybeSendChangeFlags.clearApp((byte) 32, false);
								maybeSendChangeFlags.clearApp((byte) 64, false);
								maybeSendChangeFlags.clearApp((byte) 8, false);
								maybeSendChangeFlags.clearApp((byte) 16, false);
								if(!maybeSendChangeFlags.isClear()) {
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8125, 0, "syncing already pending changes: " + maybeSendChangeFlags);
									bSyncNow = true;
								}
							}
							
							if(!bSyncNow) {
								// A response is needed now so that these cookie headers reach the
								// device. Waiting could leave them undelivered until the wait
								// ends.
								if(Configuration.isInstallLotusLive() && (sReq.headers.containsKey("X-SetFailoverCookie") || sReq.headers.containsKey("X-SetTravelerCookie"))) {
									if(XLog.isLoggable(XLog.FINE))
										XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8134, 0, "no pending changes to sync now, but the X-SetFailoverCookie or X-SetTravelerCookie request headers are set, so we need to respond now (with no data changes) to send the headers to the device.");
									bSyncNow = true;
								}
							}
							
							// The old-request check is repeated here, just before parking, because
							// the steps above may have taken time.
							if(isRequestOld("AfterEASSyncAlreadyPendingChanges")) {
								cleanupOldRequestConnection("AfterEASSyncAlreadyPendingChanges");
								return true;
							}
							
							// use up to the busy signal timeout or the wait time, but sync now if less than 5000ms remain
							if(!bSyncNow) {
								// The time the request has already spent on the server is
								// subtracted from the budget. For example, with no busy timeout
								// and a wait of 475, the budget is 475000 ms. If 2000 ms have
								// passed, 473000 ms remain. Under 5000 ms, the request syncs now
								// instead.
								long timeout = (0 < sReq.busySignalTimeout) ? sReq.busySignalTimeout : (waitInterval * 1000L);
								if(0 < sReq.time) {
									long timeSinceRequestWasCreated = (System.currentTimeMillis() - sReq.time);
									timeout -= timeSinceRequestWasCreated;
								}
								
								if(5000L <= timeout) {
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8177, 0, "no pending changes to sync now, so wait for up to " + timeout + "ms");
									
									// Queue the request on the sync wait manager
									sReq.syncWaitQueued = true;
									SyncWaitManager.getInstance().enqueueSyncRequest(sReq, timeout);
									return true;
								} else if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8172, 0, "no pending changes to sync now, but only " + timeout + "ms remaing for the wait time, so we are going to go ahead and sync now");
							}
						}
					}
				}
			}
			
			String existingDSThreadName = ThreadPool.getInstance().getThreadName(0, sReq.operationKey); 
			// A DS thread that is unbound for this key is on its way out. It must finish clearing
			// before a new one can be started for the same key.
			if(null != existingDSThreadName && ThreadPool.getInstance().isThreadUnbound(0, sReq.operationKey)) {
				// the thread is unbound which means that it will be cleared
				
				// if the thread cannot be cleared yet, this returns false and we need to leave now
				if(!isDSThreadClear(sReq.operationKey, false, false))
					return false;
				
				// Have to be sure to check for being an old request after the wait for the clear above
				if(isRequestOld("AfterEASDSThreadClear_" + existingDSThreadName)) {
					cleanupOldRequestConnection("AfterEASDSThreadClear_" + existingDSThreadName);
					return true;
				}
				
				// Clearing this name makes the request take the new-thread path below.
				existingDSThreadName = null;
			}
			
			// find DS threads for other operation keys of this user and device that must be cleared first
			if(Configuration.NTS_AS_CHECK_FOR_DS_THREADS_WITH_OTHER_OPERATION_KEYS.getBoolean() && ("MoveItems".equals(sReq.command) || "Sync".equals(sReq.command) || "FolderSync".equals(sReq.command) || "FolderCreate".equals(sReq.command) || "FolderDelete".equals(sReq.command) || "FolderUpdate".equals(sReq.command))) {
				// DS threads are looked up by userId+deviceId. Every token returned here must be
				// cleared, one at a time, and the request stops if any cannot be cleared yet.
				Set<String> tokensToClear = getDSThreadTokensToClear(sReq, ThreadPool.getInstance().getThreadTokens(0, sReq.userId + sReq.deviceId));
				
				if(!tokensToClear.isEmpty()) {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8236, 0, "After removing tokens based on command " + sReq.command + ", " + tokensToClear.size() + " associated DS threads need to be cleared before " +
								"this thread can be allowed to run.  DS tokens=" + tokensToClear);
					
					// each associated DS thread has to be cleared before this request can run
					Iterator<String> itr = tokensToClear.iterator();
					while(itr.hasNext()) {
						String operationKey = itr.next();

							if(!isDSThreadClear(operationKey, true, false))
								return false;
							
							// Have to check for being an old request after the wait for the clear above
							if(isRequestOld("AfterEASDSThreadClearOtherOperations")) {
								cleanupOldRequestConnection("AfterEASDSThreadClearOtherOperations");
								return true;
							}
					}														
				}
			}
			
			BusySessionEAS busySession = null;
			// A sync key of "0" marks a slow (initial) sync.
			boolean slowSync = "0".equals(sReq.syncKey);
			boolean bRequestEqual = true;
			
			if(null != existingDSThreadName) {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8266, 0, "Operation key " + sReq.operationKey + " already has an associated thread: " + existingDSThreadName);
				
				busySession = (BusySessionEAS) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, BusySession.THREAD_DATA_KEY);
				if(busySession != null) {
					// remove the old busy connection from the signaller
					BusySignaller.getInstance().removeBusy(busySession, 0);
					
					// compare the new request to the original request
					// if they are different, we will have to treat this as a new request
					if("SendMail".equals(sReq.command) || "SmartForward".equals(sReq.command) || "SmartReply".equals(sReq.command)) {
						// Apple devices are compared by the RFC822 body hash
						if(null != sReq.deviceType && sReq.deviceType.isAppleActiveSyncDevice())
							bRequestEqual = (busySession.sRes.requestBodyHashRFC822 == sReq.bodyHashRFC822) || "1".equals(sReq.syncKey);
						else if(null != sReq.clientId && !sReq.clientId.isEmpty())
							bRequestEqual = sReq.clientId.equals(busySession.sRes.clientId) || "1".equals(sReq.syncKey);
						else 
							bRequestEqual = (busySession.sRes.requestBodyHash == sReq.bodyHash) || "1".equals(sReq.syncKey);
					} else
						bRequestEqual = (busySession.sRes.requestBodyHash == sReq.bodyHash) || "1".equals(sReq.syncKey);
					
					if(bRequestEqual) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8301, 0, "Operation key " + sReq.operationKey + " already has an associated thread (" + 
									existingDSThreadName + ") and the new request is the same as the old request, so keep processing the original request.");
						
						// A slow sync that arrives while the existing session is already a slow
						// sync reuses that session. Only a new slow sync forces the old thread to
						// be cleared.
						slowSync = slowSync && !busySession.slowSync;
						if(!slowSync)
							// keep the existing busy session, so update it with the new response
							busySession.update(sRes);
					} else {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8322, 0, "Operation key " + sReq.operationKey + " already has an associated thread (" + 
									existingDSThreadName + "), but the request has changed so abort the previous request and process the new request.");
					}
				} else {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8338, 0, "BusySession is missing from ThreadData for operation " + sReq.operationKey);
					
					// without a busy session the existing thread has to be cleared
					bRequestEqual = false;
				}
				
				// Here the existing thread's request is abandoned. That thread must clear before a
				// new DS thread is started for the key.
				if(slowSync || !bRequestEqual) {
					busySession = null;
					
					// clear the thread of the original request
					if(!isDSThreadClear(sReq.operationKey, true, false))
						return false;
					
					// Have to check for being an old request after the wait for the clear above
					if(isRequestOld("AfterEASDSThreadClearOtherOperations2")) {
						cleanupOldRequestConnection("AfterEASDSThreadClearOtherOperations2");
						return true;
					}
					
					existingDSThreadName = null;
				}
			}
			
			// A busy count over the loop limit answers 503. It also removes the session, unbinds
			// the thread and stops its input stream, so the device's retries stop piling onto a
			// stuck thread.
			if(null != busySession && busySession.getBusyCount() > Configuration.NTS_SYNCML_LOOP_STOP_COUNT_SERVER.getInt()) {
				if(XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8378, 0, "Server has sent " + busySession.getBusyCount() + " busy responses in a row, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Please retry later.  DS (" +
							ThreadPool.getInstance().getThreadName(0, sReq.operationKey) + ") thread stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, sReq.operationKey));
				
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_TOO_MANY_BUSY_RESPONSES", sReq.userLocale, busySession.getBusyCount()), "Server has sent " + busySession.getBusyCount() + " busy responses in a row.");
				if(null != SIServer.sessionMgr)
					SIServer.sessionMgr.removeSession((String) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, "sessionId"));
				
				// Unbind from the sync thread
				ThreadPool.getInstance().unbind(0, sReq.operationKey);
				
				// remove busy
				BusySignaller.getInstance().removeBusy(busySession, 5000);
				
				// Try to stop the old input stream
				BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
				if(null != bsc)
					bsc.stop();
				
				return false;
			}
			
			// Only Sync requests that are slow syncs or come from "dm" are registered with the
			// busy signaller.
			boolean bEnqueueBusyWithBusySignaller = "Sync".equals(sReq.command) && (slowSync || "dm".equals(sReq.syncOriginator));
			
			Runnable runnable = null;
			String newDSThreadName = null;
			if(null == busySession) {
				// OK, we are creating a new DS thread
				if(!ThreadPool.getInstance().isThreadAvailable(0)) {
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8436, 0, "Synchronization is currently at maximum capacity as no DS thread is available.  Please retry later.");
					
					sRes.isAllowedXIgnoreFailover = false;
					buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_NO_DS_THREAD_AVAILABLE", sReq.userLocale), "No DS thread available.");
					return false;
				}
				
				// run() returns null if the thread request is denied
				newDSThreadName = ThreadPool.getInstance().run(0, sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, false, null, null, null);
				if(null == newDSThreadName) {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8454, 0, "Error trying to start a new DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Most likely, another DS thread was already running with token " +
						sReq.operationKey + " and this thread request was denied.");
					
					buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale), "Error trying to start a new DS thread in handleActiveSyncSync().");
					return false;
				}
				
				runnable = new Runnable() {
					public void run() {
						try {
							// Append the collection class to the DS thread name
							if(null != sReq.collectionId) {
								try {
									String collectionClass;

									if("FolderSync".equals(sReq.command))
										collectionClass = "Folder";
									else if("Sync".equals(sReq.command)) {
										if(sReq.collectionId.isEmpty())
											collectionClass = sReq.command;
										else
											// Use the collection id of the response
											collectionClass = TravelerServletUtil.getMoreString(sRes.collectionId);
									}									
									else
										collectionClass = sReq.command;
									
									if(null != collectionClass && !collectionClass.isEmpty()) {
										String threadName = Thread.currentThread().getName();
										if(null != threadName) {
											int index = threadName.indexOf(']');
											// The collection class is appended only when the name
											// has no ']' yet. This way a reused thread does not
											// gain a second suffix.
											if(-1 == index)
												Thread.currentThread().setName(threadName + "[" + collectionClass + "]");
										}
									}
								} catch(Exception exc) {
									if(XLog.isLoggable(XLog.SEVERE))
										XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8516, 0, "Exception determining the collection id's class for the thread name.  Collection ID list = " + sReq.collectionId, exc);
								}
							}
							
							if(Configuration.isInstallLotusLive()) {
								String lookupUserId = sReq.userId + ((null != sReq.userIdDelegate && !sReq.userIdDelegate.isEmpty()) ? ("!!" + sReq.userIdDelegate) : "");
								Dispatch.getNativeAccess().lookupUser(lookupUserId, false, new DominoDBInfo(), true, false, true, "DeviceSyncThreadEAS");
							}
							
							// Both checks are repeated on the DS thread because the state may have
							// changed since the worker thread checked it.
							boolean isReqOld = isRequestOld("EASDSRunnable1");
							boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
							
							if(isReqOld) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8543, 0, "The Worker thread had the request in the right order but now this DS thread does not, so this request for operation key " + sReq.operationKey +
											" is older than the most recent request for the same operation key, so this request will be ignored.  Request: " + sReq);
							} else if(isDSUnboundAlready) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8551, 0, "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key " + sReq.operationKey +
											" will be ignored.  Request: " + sReq);
								buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key " + 
										sReq.operationKey + " will be ignored.", "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request will be ignored.");
							} else {
								// Do the work here
								ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
								
								// Optional delay after processing
								if(sReq.delay > 0) {
									try {
										if(XLog.isLoggable(XLog.FINER))
											XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8572, 0, "Thread delay of " + sReq.delay + "ms is starting.");
										
										Thread.sleep(sReq.delay);
									} catch (InterruptedException e) {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8577, 0, e);
									} finally {
										if(XLog.isLoggable(XLog.FINER))
											XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8581, 0, "Thread delay of " + sReq.delay + "ms is now complete.");
									}
								}
								
								// check again for an old request after the request was processed
								if(!isReqOld)
									isReqOld = isRequestOld("EASDSRunnable2");
							}
							
							// The response keeps the time recorded on the BusySession.
							BusySession busySess = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							
							if(null == busySess) {
								// Wait a little while for the BusySession to show up on the thread
								int busyWaitCount = 200;
								long busyWaitLength = 100;
								if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8599, 0, "there was not a BusySession object, but there should have been, so wait " + busyWaitLength + "ms up to " + busyWaitCount + " times for the BusySession object to show up on the thread");							
								
								while(null == busySess && 0 < busyWaitCount && !Dispatch.isQuitRequested(false)) {
									try {
										Thread.sleep(busyWaitLength);
									} catch(InterruptedException exc) {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8611, 0, exc);
										break;
									} finally {
										// The decrement and re-read in finally also run after an
										// interrupt, before the loop is left.
										busyWaitCount--;
										busySess = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							}
							
							if(null == busySess) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8625, 0, "BusySession thread data was not found");
							} else {
								// remove the busy connection now that the request has been processed
								if(bEnqueueBusyWithBusySignaller)
									BusySignaller.getInstance().removeBusy(busySess, 5000);
								
								// The time from the busy session is copied only when this response
								// will actually be sent.
								if(!isReqOld) {
									sRes.time = busySess.sRes.time;
								}
							}
							
							if(!isReqOld) {								
								// Set an error status if there is no body for a response that needs one
								if(null == sRes.body && null == sRes.bodyDoc && HttpServletResponse.SC_OK == sRes.status) {
									// Sync with protocol 2.5 or 12.0, SendMail, SmartForward and
									// SmartReply may answer 200 with no body. Any other command
									// with no body becomes a 500 error.
									if (! (  							("Sync".equals(sReq.command) && ! ("2.5".equalsIgnoreCase(sReq.protocolVersion) || "12.0".equalsIgnoreCase(sReq.protocolVersion))) 
																			|| "SendMail".equals(sReq.command)
																			|| "SmartForward".equals(sReq.command)
																			|| "SmartReply".equals(sReq.command))
											) {
										
										sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " + Actions.getActionsString(sReq.requestAction) + " and command " + sReq.command);
										sRes.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
										TravelerServletUtil.addXIgnoreFailover(sRes, true);
									}
								}
								
								// Send the message to the endpoint
								if((!sRes.isRequeueRequest) && (!isReqOld))
									MessageManager.getInstance().sendMessage(sRes, true);
							}
							
							// Unbind from the sync thread after the response has been processed
							ThreadPool.getInstance().unbind(0, sReq.operationKey);
							
							// Try to stop the old input stream
							BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(0, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
							if(null != bsc)
								bsc.stop();
							
							// Re-queue the request if asked to
							if(sRes.isRequeueRequest)
								WorkManager.getInstance().handleWorkRequest(0, sReq);
						} finally {
							// The usage record is logged on every exit path, including exceptions.
							logUsageRecordIfNotAlreadyLogged();
						}
					}
				};
				
				busySession = new BusySessionEAS(sReq, sRes, slowSync);
			}
			
			// The old-request check is repeated after the runnable is created. The DS thread
			// reserved above is unbound so it is not left bound to a request that will never run.
			if(isRequestOld("AfterEASDSRunnableCreation")) {
				cleanupOldRequestConnection("AfterEASDSRunnableCreation");
				ThreadPool.getInstance().unbind(0, sReq.operationKey, true);
				return true;
			}
			
			// If the thread was unbound while setup was under way, the request is not registered
			// with the busy signaller and gets a 503 instead.
			if(ThreadPool.getInstance().isThreadUnbound(0, sReq.operationKey)) {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8714, 0, "This request is ready to be registered with BusySignaller, but the DS thread has already " +
							"been unbound, so this request will be ignored.  Request: " + sReq);
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "This request is ready to be registered with BusySignaller, but the DS thread has already "+
							"been unbound, so this request will be ignored.");
				
				return false;
			}
			
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8727, 0, "busySession=" + busySession);
			// The busy session must be stored on the thread before the runnable runs, because the
			// runnable looks it up by this key.
			ThreadPool.getInstance().setThreadData(0, sReq.operationKey, BusySession.THREAD_DATA_KEY, busySession);
	
			// Register the busy connection with a timeout of at least 1000ms
			if(bEnqueueBusyWithBusySignaller) {
				long timeout = (0 < sReq.busySignalTimeout) ? sReq.busySignalTimeout : DeviceType.getDeviceTimeOutLimit(sReq.deviceType, ActionConstants.SyncProtocol.ACTIVESYNC);
				if(0 < sReq.time) {
					long timeSinceRequestWasCreated = (System.currentTimeMillis() - sReq.time);
					timeout -= timeSinceRequestWasCreated;
				}
				
				// The remaining budget is never allowed below 1000 ms. For example, 30000 ms with
				// 29500 ms already passed becomes 1000 ms, not 500 ms.
				if(1000 > timeout)
					timeout = 1000l;
				
				BusySignaller.getInstance().enqueueActiveSyncBusy(busySession, timeout);
			}
			
			// Place the runnable onto the DS thread
			if(null != runnable) {
				// If the runnable cannot be placed on the thread, the busy registration is removed
				// at once so the device is not sent a busy signal for work that will not run.
				if(null == ThreadPool.getInstance().run(0, sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, true, runnable, null, null)) {
					if(bEnqueueBusyWithBusySignaller)
						// clear out the busy connection ASAP
						BusySignaller.getInstance().removeBusy(busySession, 5000);
					
					if(ThreadPool.getInstance().isThreadUnbound(0, sReq.operationKey)) {
						if(XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8791, 0, "This request could not be placed onto a DS thread to run because the DS thread has " +
									"already been unbound, so this request will be ignored.  Request: " + sReq);
						buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "This request could not be placed onto a DS thread to run because the DS thread has "+
						"already been unbound, so this request will be ignored.");
					} else {
						if(XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8803, 0, "Error trying to add a runnable to an existing (" + existingDSThreadName +
									") or new (" + newDSThreadName + ") DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).");
						sRes.isAllowedXIgnoreFailover = false;
						buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", sReq.userLocale), "Error trying to add a runnable to an existing (" + existingDSThreadName +
								") or new (" + newDSThreadName + ") DS thread", "Error trying to add a runnable to an existing or new DS thread.");
					}
					
					return false;
				}
			}
			
			// Returning true means the DS thread now owns the request and will send the response
			// itself.
			return true;
		}		
	}
}
