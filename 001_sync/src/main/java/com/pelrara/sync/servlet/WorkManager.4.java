package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.TravelerDBRecord;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.UpdateSyncTimestampDeviceName;
import com.pelrara.sync.db.queries.UpdateSyncTimestampSyncProtocolVersion;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

public class WorkManager  {

	/**
	 * The runnable that performs the work for a request.
	 */
	protected class WorkerRunnable implements Runnable {

		/**
		 * Serialized data of the request being processed.
		 */
		final NTSServletRequestSerializable sReq;
		
		/**
		 * Response data to be copied into the given response.
		 */
		protected NTSServletResponseSerializable sRes;
		
		/**
		 * Writes the usage record still pending for the current thread, if any, and
		 * removes it from the thread data so it is not logged twice.
		 */
		void logUsageRecordIfNotAlreadyLogged() {
			// Usage records are kept per thread, so only the record of the request running on this
			// thread is seen.
			Object uObj = ThreadPool.getInstance().getCurrentThreadData("usageRecord");
			if (null != uObj && uObj instanceof XLogUsageRecord) {
				// Clearing the thread data before logging makes a second call do nothing, so the
				// record is written once.
				ThreadPool.getInstance().setCurrentThreadData("usageRecord", null);
				
				XLogUsageRecord xlr = (XLogUsageRecord) uObj;
				xlr.setMillis(System.currentTimeMillis());
				
				// A recorded 200 is replaced by the real response status when the response was not
				// 200; any other recorded status is kept.
				if (200 != sRes.status && "200".equals(xlr.getAttribute("sc_status"))){
					xlr.setAttribute("sc_status", Integer.toString(sRes.status));
				}
				
				XLog.usage(xlr);
			}
		}
	
		
		/**
		 * Function to check if the protocol version sent in the header is or is not 
		 * identical to the value saved in the DB for the user.  If different, it will
		 * update the DB.
		 * 
		 * @param syncProtocolVersion is the value provided by the device in the header 
		 * @return boolean true if the item has been updated in the DB, false if no change
		 * needed or permitted.
		 */
		public boolean updateSyncProtocolVersionInDB(
				String user, 
				String deviceName, 
				String syncProtocolVersion) {
	
			// perform no action on a null or empty value for the header data
			if (null == syncProtocolVersion || syncProtocolVersion.isEmpty()) {
				return false;
			}
			
			try {
				// get the current protocol version setting from the cache
				String priorProtVers = UserCacheManager.getInstance().getSyncProtocolVersionCached(user, -1, deviceName);
				
				// The same value is already saved in the DB
				if (null != priorProtVers && !priorProtVers.isEmpty() && syncProtocolVersion.equalsIgnoreCase(priorProtVers)) {
					return false;
				}
				
				// get the accountId for the user
				long accountId = UserCacheManager.getInstance().getAccountId(user);
				
				// bail if no account ID found
				if (0 >= accountId)  {
					return false;
				}
				
				// get the deviceId for the device for this account.  Bail if one not found
				long deviceId = UserCacheManager.getInstance().getDeviceIdCached(user, accountId, deviceName);
				if (0 >= deviceId) {
					return false;
				}
				
				// UPDATE the DB table for the device with the new value received
				UpdateSyncTimestampSyncProtocolVersion.execute(syncProtocolVersion, accountId, deviceId);
				// update the device record in the local cache to be consistent with the DB
				UserCacheManager.getInstance().updateSyncProtocolVersionCached(user, deviceName, syncProtocolVersion);
				
				XLogAuditRecord.auditProfileUpdatedByDevice("SyncProtocolVersion", priorProtVers, syncProtocolVersion, user, deviceName);
				return true;
			} catch (PersistenceException e) {				
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "updateSyncProtocolVersionInDB", 5634, 0, "Unable to check and update if needed the SyncProtocolVersion in the DB", e);
				}
			}

			return false;
		}
		
		/**
		 * Change the device ID for a device that already exists in the server's records.
		 */
		private void handleChangeDeviceId(DominoDBInfo dbInfo) throws PersistenceException {
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5655, 0
						, "user="+dbInfo.getTravelerUser(), "oldDeviceId="+sReq.oldDeviceId, "newDeviceId="+sReq.newDeviceId);
			}

			String userName = dbInfo.getTravelerUser();
			
			String rspMessage = null;
			boolean alreadyProcessed = false;
			long accountId = 0;
			long deviceId = 0;

			// do nothing and return success if newDeviceId and oldDeviceId are identical
			if (sReq.newDeviceId.equalsIgnoreCase(sReq.oldDeviceId)) {
				alreadyProcessed = true;
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5671, 0, 
							"oldDeviceId and newDeviceId parameter are identical for changeDeviceId command, so returning success without making any changes.");
				}
			}
			
			// ensure oldDeviceId exists.  Make sure it's DB record is in the local cache
			if (!alreadyProcessed) {
				accountId = UserCacheManager.getInstance().getAccountId(userName);
				// The old device must exist for this account; its deviceId is needed later for the
				// TS_SYNC_TIMESTAMP rename.
				if (accountId > 0) {
						deviceId = UserCacheManager.getInstance().getDeviceIdCached(userName, accountId, sReq.oldDeviceId);
					if (deviceId < 1) {
						rspMessage = "oldDeviceId does not exist";
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
						sRes.status = 412;
					}
				}
				else {
					rspMessage = "user account ID not be found";
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
					sRes.status = 412;
				}
			}

			// The configured timeout is in seconds
			long waitTimeoutIfCurrentlyLocked = Configuration.NTS_CHANGE_DEVICEID_TIMEOUT.getLong() * 1000;
			
			if (sRes.status == 200) {
				// Identical old and new IDs leave the status at 200 and skip the gate, so the
				// response reports success without any change.
				if (alreadyProcessed) {
				} else if( 0 == LogonGate.getInstance().startChangeDeviceId(userName, waitTimeoutIfCurrentlyLocked)) {

					try {
						// Make sure the newDeviceId does not already exist
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5706, 0, 
									"Make sure the new device does not exist by trying to reap it.");
						}
						// Reaping the new ID first removes any device already stored under it, so
						// the copy below cannot collide with leftover records.
						Reaper.getInstance().reapDevice(userName, sReq.newDeviceId, true, "Reap.Device.ChangeDeviceId");						
						
						// Create a copy of the security record
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5713, 0, 
									"Create a copy of the security record");							
						}
						SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), sReq.oldDeviceId);
						if (null == secRecord) {
							secRecord = new SecurityRecord(dbInfo.getTravelerUser(), sReq.newDeviceId, null, null);
						} else {
							secRecord.setDeviceName(sReq.newDeviceId);
							secRecord.setAppFlags((byte) 0);
							secRecord.setAppFlagsFailed((byte) 0);
							secRecord.setTimeExecuted(0);
							secRecord.setTimeRequested(0);
							secRecord.setReasonCode((byte) 0);
						}
						SecurityRecordStore.getInstance().saveRecordToDb(secRecord, false);
						SecurityRecordStore.getInstance().clearCache(userName);

						// Copy the old device in the admin tables
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5736, 0, 
									"Copying the old device in the admin tables");
						}
						UpdateTravelerDB.getInstance().copyDevice(accountId, userName, sReq.oldDeviceId, sReq.newDeviceId);

						// Delete the old device in the admin tables
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5740, 0, 
									"Deleting the old device from the admin tables " + sReq.oldDeviceId);
						}
						UpdateTravelerDB.getInstance().deleteDevice (userName, sReq.oldDeviceId);
						
						// Update the admin tables in LotusTraveler.nsf with the new security record
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5744, 0, 
									"Updating security info for new device");
						}
						
						TravelerDBRecord adminRecord = UpdateTravelerDB.getInstance().updateSecurityInfo(secRecord);

						// wait up to 60 seconds for the queued admin record to be processed
						long expirationTime = System.currentTimeMillis() + 60000;
						while (UpdateTravelerDB.getInstance().isRequestQueued(adminRecord)) {
							if (System.currentTimeMillis() >= expirationTime || Dispatch.isQuitRequested(false)) {
								break;
							}
							Thread.sleep(1000);
						}
						if (UpdateTravelerDB.getInstance().isRequestQueued(adminRecord) && XLog.isLoggable(XLog.WARNING)) { 
							StringBuilder tmpSB = new StringBuilder();
							tmpSB.append("Admin records queued to LotusTraveler.nsf are still pending execution for Change Device ID operation after 60 second wait.  ");
							tmpSB.append("Operation will proceed anyway.  Old ID=");
							tmpSB.append(sReq.oldDeviceId);
							tmpSB.append(", New ID=");
							tmpSB.append(sReq.newDeviceId);
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5762, 0, tmpSB.toString());
						}
						
						// Update the filters in TS_FILTERS table
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5768, 0, 
									"Updating filters in TS_FILTERS table");
						}
						DeviceFilters devFilters = new DeviceFilters(userName, new TSSAccountID(accountId), null);
						devFilters.renameDevice(sReq.oldDeviceId, sReq.newDeviceId);
																		
						// Rename the device profile in the user's mail database
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5773, 0, 
									"Renaming device profile in user's mail database");
						}
						DominoDeviceProfileAccess.renameProfile (dbInfo.getServer(), dbInfo.getPath(), "devprofile", 
																 sReq.oldDeviceId, "devprofile", sReq.newDeviceId);
						
						// Rename the security profile in the user's mail database
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5779, 0, 
									"Renaming security profile in user's mail database");
						}
						DominoDeviceProfileAccess.renameProfile (dbInfo.getServer(), dbInfo.getPath(), "secprofile", 
																 sReq.oldDeviceId, "secprofile", sReq.newDeviceId);						

						// Rename the device name in the TS_SYNC_TIMESTAMP table
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5785, 0, 
									"Renaming device name in TS_SYNC_TIMESTAMP table");
						}
						// The TS_SYNC_TIMESTAMP row is found by the numeric deviceId looked up for
						// the old ID, and only its name changes.
						UpdateSyncTimestampDeviceName.execute(sReq.newDeviceId, accountId, deviceId);
						
						// Rename the device in StateController
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5789, 0, 
									"Renaming device name in StateController");
						}
						StateController.getInstance().renameDevice(userName, sReq.oldDeviceId, sReq.newDeviceId);

						// Update the Listener Store
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5793, 0, 
									"Updating listener store");
						}
						ListenerStore.getInstance().renameDevice(userName, sReq.oldDeviceId, sReq.newDeviceId);
						Listener listener = ListenerStore.getInstance().getRecord(userName, sReq.newDeviceId);
						if (listener != null) {
							// Under HADR the listener's device document ID is left unchanged.
							if (!HADRUtil.isHADR()) {
								String docId = UpdateTravelerDB.getInstance().getDeviceDocNoteID(accountId, sReq.newDeviceId);
								listener.setDeviceDocID(docId);
							}

							DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
							if (dqe != null) {
								DelayQueue discDelQ =  DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
								if (discDelQ != null) {
									// The element is taken out of the delay queue before its
									// device ID is changed and then re-added, so the queue never
									// holds it under both the old and the new ID.
									discDelQ.remove(dqe);
									
									// Time already spent waiting is subtracted so the element
									// keeps its original due time under the new ID; e.g. interval
									// 300000 ms and 120000 ms queued re-enqueues it with 180000 ms
									// left.
									long alreadyQueuedTime = System.currentTimeMillis() - dqe.getTimeEnqueued();
									dqe.setDeviceId(sReq.newDeviceId);
									discDelQ.enqueue(dqe.getCurrentInterval() - alreadyQueuedTime, dqe);
									listener.setDiscoveryQueueElement(dqe);

								}		
							}
							
							// If no nonce exists yet for this security record, request a configuration
							// operation that will provide it
							if (null == secRecord.getNonce()) {
								ChangeFlags cfExisting = listener.getChangeFlags();
								
								// if the ping settings or event flags indicate a change is in progress, do not request a change
								if (0 == (0x22 & cfExisting.serviceability) ) {
									ChangeFlags cfNew = new ChangeFlags();
									
									// Notification type 8 is treated as push: it gets the
									// ping-settings request, and only a type other than exactly 8
									// gets the event-flag request.
									if (8 == (8 & listener.getNotificationType())) {
										cfNew.serviceability |= 0x20;
									}

									// don't request any event flags if push is enabled as we'll do that with a ping
									if (8 != listener.getNotificationType()) {
										cfNew.serviceability |= 2;
									}
									
									// A ChangeFlags with no bits set requests nothing, so it is
									// not added to the listener.
									if (!cfNew.isClear() ) {									
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
													"handleChangeDeviceId", 5851, 0,
													"Setting serviceability flags (" + cfNew
														+ ") to request a configuration operation that will populate the security record's nonce");							
										}															
										listener.addChangeFlags(cfNew, "adding flags to get the nonce for the security record");
									}
								}
							}
						}
						
						// Clear the cache
						UserCacheManager.getInstance().clear(userName);

					} catch (Exception ex) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
									"handleChangeDeviceId", 5864, 0, ex);
						}
					} finally {
						LogonGate.getInstance().completeChangeDeviceId(userName);
					}
				} else {
					// A 503 with failover suppressed tells the client to retry later at this
					// server rather than fail over.
					rspMessage = "Timeout expired waiting on the LogonGate for startChangeDeviceId";
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
					sRes.status = 503;
					TravelerServletUtil.addXIgnoreFailover(sRes, true);

				}

			}

			// A status other than 200 at this point came from a precondition check or a gate
			// timeout, and an error message is added in the user's locale.
			if (sRes.status == 200) {
				sRes.setHeader("X-IBM-CHANGEDEVICEID", "0");
			} else {
				sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
				if( rspMessage != null ) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5893, 0,
								rspMessage);
					}
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5901, 0, "status="+sRes.status);
			}
		}

		/*
		 * Function to determine if the policyKey settings require a mismatch.
		 */
		private boolean doesPolicyKeyMismatch(String policyKey, SecurityRecord secRecord) {
			boolean doesMiss = false;  // default is no forcing a mismatch
			
			// Any of these missing, or a policy key of exactly "0", always reports a mismatch,
			// even when policy enforcement is off.
			if (null == policyKey || "0".equals(policyKey) || null == secRecord || null == secRecord.getNonce()) {
				// a missing or zero policyKey, or a missing secRecord or nonce, is always a mismatch
				doesMiss = true;
			}
			else if (Configuration.NTS_AS_ENFORCE_POLICY.getBoolean()
					   && !policyKey.equals(secRecord.getNonce())) {
				// when policy is enforced, a policyKey that differs from the nonce is a mismatch
				doesMiss = true;
			} 
			
			return doesMiss;
		}
		

		
	} // End of WorkerRunnable
	
}
