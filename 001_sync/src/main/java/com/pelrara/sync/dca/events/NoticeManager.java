package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFullDeviceRecords;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.SelectModTimeInBE;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.alerts.AlertData;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ProfileGateLease;
import com.pelrara.sync.util.ThreadPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lotus.domino.Document;

public class NoticeManager
{

	private NoticeMgrDelayQueueRunnable noticeMgrDelayQueueRunnable = null;
	private boolean running = false;
	final ConcurrentHashMap<String, NoticeObject> noticeObjMap = new ConcurrentHashMap<String, NoticeObject>();
	private final Map<String, ProfileGateLease> currentUsers = new HashMap<String, ProfileGateLease>();

	private static final long DELAY_MS = 2*60*1000;		// 2 minutes
	private static final long DELAY_ERROR_REQUEUE_MS = 4*60*60*1000;	// 4 hours
	private static final String KEY_FIELD_SEPARATOR = "::";
	
	private static final NoticeManager instance = new NoticeManager();

	private NoticeManager() {
		super();
	}
	
	public static NoticeManager getInstance() {
		return instance;
	}

	public void startup() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "startup", 120, 0);
		}

		MainTaskUtil.setInitializationStatusMessage(null, true);

		// A restart shuts down the previous runnable first, waiting up to 10 seconds, so two
		// dequeue threads never run against the same map.
		if (null != this.noticeMgrDelayQueueRunnable) {
			this.noticeMgrDelayQueueRunnable.shutdown(10000);
		}
		
		this.noticeMgrDelayQueueRunnable = new NoticeMgrDelayQueueRunnable();
		this.noticeMgrDelayQueueRunnable.startup();
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "NoticeManager", null, false, this.noticeMgrDelayQueueRunnable, null, null);

		this.running = true;
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "startup", 133, 0);
		}
	}

	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "shutdown", 145, 0, "Wait up to " + msTimeToWait + "ms");
		}

		// Mark the manager as being shut down
		this.running = false;

		long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;

		// Wait for the delay queue runnable to terminate
		timeRemaining = 
			msTimeToWait - (System.currentTimeMillis() - timeStart);
		if( null != noticeMgrDelayQueueRunnable )
		{
			this.noticeMgrDelayQueueRunnable.shutdown(timeRemaining);
			this.noticeMgrDelayQueueRunnable = null;
		}
		
		synchronized(currentUsers) {
			// Outstanding leases are dropped, so a later closeGate for those users finds no lease.
			currentUsers.clear();
		}
		noticeObjMap.clear();
		
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "shutdown", 161, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}
	
		
	/**
	 * Marks the notice as processed, i.e. prevents further processing for it.
	 *
	 * @param noticeObj The notice identifying the entry to remove
	 */
	public NoticeObject removeNotice(NoticeObject noticeObj)
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "removeNotice", 173, 0, noticeObj);
		}

		NoticeObject notice = null;

		// Correlator notices may be removed without an event UNID because their key is built from
		// the correlation LGUID instead.
		if (null != noticeObj && 
				null != noticeObj.getUser() && 
				(noticeObj.type == NoticeObject.NoticeType.meetingResponseCorrelator ||
				 null != noticeObj.getEventUNID())) 
		{
			// Map and delay queue changes are made under the singleton's monitor so that add,
			// remove and removeUser keep the two structures consistent with each other.
			synchronized(instance)
			{
				String key = this.generateKey(noticeObj); 
				notice = noticeObjMap.remove(key);
				if (null != notice)
				{
					noticeMgrDelayQueueRunnable.removeObject(notice);
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "removeNotice", 192, 0, notice);
			}
		}
		else if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "removeNotice", 178, 0, notice);
		}
			
		return notice;
	}
	
	/**
	 * Remove all objects that reference the specified user, i.e. prevents further processing for any event
	 *
	 * @param user The user whose notices are removed
	 */
	public int removeUser(String user)
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "removeUser", 202, 0, user);
		}

		if( null != user && !user.isEmpty() )
		{
			int count = 0;
			// Needs to match the format from generateKey, plus the trailing separator
			String userSeparator = user + KEY_FIELD_SEPARATOR;

			synchronized(instance)
			{
				Iterator<String> iter = noticeObjMap.keySet().iterator();
				while( iter.hasNext() )
				{
					String key = iter.next();
					if( key.startsWith(userSeparator) )
					{
						NoticeObject notice = noticeObjMap.remove(key);
						if (null != notice)
						{
							count++;
							noticeMgrDelayQueueRunnable.removeObject(notice);
						}
					}
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "removeUser", 229, 0, user, count);
			}
			return count;
		}
		else if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeManager", "removeUser", 205, 0, user, 0);
		}
			
		return 0;
	}
	
	String generateKey(NoticeObject noticeObj)
	{
		if (noticeObj.type == NoticeObject.NoticeType.meetingResponseCorrelator) {
			// Correlator keys end in the correlation LGUID, not the event UNID, so the same user
			// and event can own several entries of different types without clashing.
			return noticeObj.getUser() + KEY_FIELD_SEPARATOR + noticeObj.type + KEY_FIELD_SEPARATOR + noticeObj.getNoticeCorrelationLGUID();
		}
		else {
			return noticeObj.getUser() + KEY_FIELD_SEPARATOR + noticeObj.type + KEY_FIELD_SEPARATOR + noticeObj.getEventUNID();
		}
	}
	
	public void addNotice(NoticeObject noticeObj, boolean errorReQueue) {
		this.addNotice(noticeObj, errorReQueue, DELAY_MS);
	}

	/**
	 * Store the notice and enqueue it on the delay queue.
	 */
	public void addNotice(NoticeObject noticeObj, boolean errorReQueue, long delayValue)
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "addNotice", 258, 0, noticeObj, errorReQueue);
		}

		// Notices with a null user or event UNID are silently ignored, including correlators,
		// which still need a UNID here even though their key does not use it.
		if (null != noticeObj && null != noticeObj.getUser() && null != noticeObj.getEventUNID())
		{
			synchronized(instance) 
			{
				String key = this.generateKey(noticeObj);

				// if we're dealing with a single invitee status event and there is already one that exists, just blow this one away.
				if( (noticeObj.type.equals( NoticeObject.NoticeType.syncEvent ) || 
						noticeObj.type.equals( NoticeObject.NoticeType.meetingResponseCorrelator )) && 
						noticeObjMap.containsKey( key ) )
				{
					return;
				}
				else
				{
					// if it wasn't a single invitee status event or it didn't already
					// have an existing one in play, throw the new one in the queue.
					NoticeObject existingObj = noticeObjMap.remove( key );
					if (null != existingObj)
					{
						this.noticeMgrDelayQueueRunnable.removeObject(existingObj);
					}
					noticeObjMap.put(key, noticeObj );
					
					if( noticeObj.type.equals( NoticeObject.NoticeType.syncEvent ) )
					{
						// for new status notices, use invitee status delay value.
						this.noticeMgrDelayQueueRunnable.enqueueObject(Configuration.NTS_INVITEE_STATUS_DELAY_SECONDS.getLong() * 1000, noticeObj );
					}
					else if (noticeObj.type.equals( NoticeObject.NoticeType.meetingResponseCorrelator))
					{
						// for meeting response correlation objects, use MEETING RESPONSE delay value.
						this.noticeMgrDelayQueueRunnable.enqueueObject(Configuration.NTS_MEETING_RESPONSE_WAIT.getLong(), noticeObj);
					}
					else
					{
						// if is is a notice that we're re-queuing b/c there was an error, re-queue it
						// for longer than the standard value.
						this.noticeMgrDelayQueueRunnable.enqueueObject((!errorReQueue ? delayValue : DELAY_ERROR_REQUEUE_MS), noticeObj);
					}
				}
			}
		}
	}
		
	/**
	 * Waits until the calling thread may access the gate of the given user,
	 * which ensures mutual exclusion when working with DOMINO on behalf of
	 * that user. Once the wait limit is exceeded, access is allowed anyway.
	 * closeGate needs to be invoked when the access completes.
	 */
	public void accessGate(String userCN)
	{
		boolean gateOpened = false;

		try
		{
			// The loop sleeps 300 ms up to 100 times, about 30 seconds in all, then forces access.
			// It also stops waiting as soon as the manager is shut down.
			int sleepCount = 0;		// Used to keep from sleeping indefinitely
			do
			{
				gateOpened = openGate(userCN, false);
				if (!gateOpened)
				{
					// Give the thread that owns the gate a
					// chance to finish work.
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine(
								"com.pelrara.sync.dca.events", "NoticeManager", 
								"accessGate", 315, 0, 
								"Waiting for current access to complete. "+ 
								"sleepCount = " + sleepCount);
					}

					Thread.sleep(300);
					if( false == running )
					{
						// During shutdown the wait ends without taking a lease, yet callers still
						// call closeGate afterwards.
						gateOpened = true;
					}
				}
			} while (!gateOpened && ++sleepCount != 100);
			if (!gateOpened)
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine(
							"com.pelrara.sync.dca.events", "NoticeManager", 
							"accessGate", 324, 0, 
							"Wait limit exceeded, allowing access");
				}
				// A forced open adds a count to another thread's lease, so both threads share one
				// lease until each has called closeGate.
				openGate(userCN, true);
			}
		}
		catch (InterruptedException ex)
		{
			// The interrupt can arrive before any lease was taken for this thread, and the
			// closeGate call then releases whatever lease is current for the user.
			closeGate(userCN);
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine(
						"com.pelrara.sync.dca.events", "NoticeManager", 
						"accessGate", 333, 0, 
						"Thread sleep interrupted by InterruptedException.");
			}
		}
	}

	/**
	 * Returns false only when another thread holds the lease and force is off. The same thread may
	 * re-enter, which increments the lease count.
	 */
	private boolean openGate(String userCN, boolean force)
	{
		boolean rc = true;
		synchronized (currentUsers)
		{
			//Get the entry for this user, if one exists
			ProfileGateLease lease = currentUsers.get(userCN);

			if (lease != null)
			{
				if (lease.isSameThread())
				{
					// Same thread just increment lease count
					lease.incrementLease();
				}
				else if (!force)
				{
					// Not lease owner, override disabled
					rc = false;
				}
				else	// Not lease owner, override enabled
				{
					lease.incrementLease();
				}
			}
			else	// no lease yet, create one
			{
				// A new lease counts as the first hold. Each successful open must be matched by
				// one closeGate.
				lease = new ProfileGateLease();
				currentUsers.put(userCN, lease);
			}
		}
		return rc;
	}

	/**
	 * Releases the gate lease held for a given user.
	 * @param userCN String - Notes canonical name for the user
	 */
	public void closeGate(String userCN)
	{

		synchronized (currentUsers)
		{
			ProfileGateLease lease = currentUsers.get(userCN);
			// The lease is dropped once its count falls below one, freeing the gate for other
			// threads. A call with no lease present fails with a NullPointerException.
			if( lease.decrementLease() < 1 )
			{
				currentUsers.remove(userCN);
			}
		}
	}
	
	
	final class NoticeMgrDelayQueueRunnable extends DelayQueueDequeueRunnable
	{
		public NoticeMgrDelayQueueRunnable()
		{
			super("NoticeMgr-DelQ");
		}
		
		@Override
		public void run()
		{
			Thread.currentThread().setName(Thread.currentThread().getName()+"[NoticeMgr]");
			super.run();
		}
		
		@Override
		public void processDequeuedObject(Object obj)
		{
			NoticeObject noticeData = (NoticeObject)obj;
			if (null == noticeData)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 436, 0, "NoticeObject was null and never should be");
				}
				return;
			}

			XLog.setLoggingContext(noticeData.getUser());

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 440, 0, "EventUNID=" + noticeData.getEventUNID(), "Type=" + noticeData.type);
			}

			int status;
			boolean clearAccessGate = false;

			NoticeObject extraUnids = new NoticeObject(noticeData.getUser());
			DominoDBInfo dbinfo = new DominoDBInfo();

			// These two types skip the user lookup, so their dbinfo stays empty and the gate and
			// content store path is never taken for them.
			if( NoticeObject.NoticeType.syncEvent == noticeData.type || NoticeObject.NoticeType.meetingResponseCorrelator == noticeData.type )
			{
				// don't need to bother w/ lookup.
				status = 0;
			}
			else
			{
				status = Dispatch.getNativeAccess().lookupUser(noticeData.getUser(), true, dbinfo, true, false, true, "NoticeManager");
			}

			if (status == 0)
			{
				try
				{
					if( NoticeObject.NoticeType.syncEvent == noticeData.type )
					{
						// The map entry is removed before the work is done, so a new syncEvent for
						// the same event can be queued while this one is still being processed.
						noticeObjMap.remove(generateKey(noticeData));

						// If we get here, we need to mark everything associated with this event out of date for the user.
						if (XLog.isLoggable(XLog.FINER))
						{
							XLog.zIMPLfiner("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable","processDequeuedObject", 465, 0, 
									"Marking event " + noticeData.getEventUNID() + " out of date, updating the change flags, and handling alerts for all devices.");
						}
						// The device push and alert steps below run only when at least one item
						// was actually marked out of date.
						int numUpdates = CoreDB.setItemOOD(noticeData.getUser(), noticeData.getEventUNID(), ActionConstants.FIELD_TYPE_EVENT_ID);
						// press on if something was actually updated
						if( 0 < numUpdates )
						{
							long accountId = UserCacheManager.getInstance().getAccountId(noticeData.getUser());
							if( -1 != accountId )
									
							{
								// need to setup push alerts...
								SelectLGUIDFromGUID.ResultRow lguidRow = SelectLGUIDFromGUID.getOneRow(
																accountId, 
																noticeData.getEventUNID(), 
																ActionConstants.FIELD_TYPE_EVENT_ID);
								if( null != lguidRow )
								{
									SelectModTimeInBE.ResultRow modTimeRow = SelectModTimeInBE.getOneRow(
																accountId, 
																lguidRow.lguid);
									if( null != modTimeRow )							
									{
										List<SelectFullDeviceRecords.ResultRow> deviceRecords = 
											SelectFullDeviceRecords.getArrayList(
																accountId, 
																lguidRow.lguid);
										
										// One ChangeFlags value is shared by every device of the
										// account for this event.
										if( false == deviceRecords.isEmpty() )
										{
											// calendar update change flags
											ChangeFlags cfCalUpdate = ChangeFlags.fromByteArray(
												new byte[] { 2, 2 });

											for( SelectFullDeviceRecords.ResultRow deviceRecord : deviceRecords )
											{
												String deviceName = UserCacheManager.getInstance().getDeviceNameCached(
												noticeData.getUser(), accountId, deviceRecord.deviceID);
												if( null != deviceName )
												{
													try
													{
														XLog.setLoggingContext(noticeData.getUser(), deviceName);

														// need the userID to update change flags
														Listener listener = ListenerStore.getInstance().getRecord(noticeData.getUser(), deviceName);
														if( null != listener )
														{
															PushServer.getInstance().updateFlags(
																listener.getUserID(),
																listener.getDeviceName(),
																cfCalUpdate,
																true, /* bValidateRecord */
																false /* bForce */ );

															boolean isAlertSent = sendAlert(
																listener.getUserID(),
																listener.getDeviceName(),
																listener.getDeviceTypeFromUserCacheManager(),
																noticeData.getEventUNID(),
																deviceRecord.mDeviceRecordId );
															
															// The content-available alert is only sent after a
															// normal alert succeeded and the feature is enabled
															// for this user.
															if( isAlertSent && Gatekeeper.APNS_VERSE_PUSH_ALERTS_PRIMESYNC.isFeatureEnabled(listener.getUserID()) )
															{
																// send "content-available" push alert,
																// the result of which is not checked.
																AlertManager.getInstance().sendAlert_ContentAvailable(listener, 0);
															}
														}
													}
													finally
													{
														XLog.setLoggingContext(noticeData.getUser(), null);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					else if( NoticeObject.NoticeType.meetingResponseCorrelator == noticeData.type )
					{
						noticeObjMap.remove(generateKey(noticeData), noticeData);
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 539, 0, "MeetingResponseCorelator object expired ... device must have sent a " +
								"notice via sendMail but failed to ever send a meetingResponse.  This is unexpected.  NoticeObject=" + noticeData );
						}
					}
					else
					{
						// The gate is keyed by the traveler user from the lookup, which keeps this
						// apart from any other access to that user's mail data. clearAccessGate
						// makes sure the finally block releases it.
						accessGate(dbinfo.getTravelerUser());
						clearAccessGate = true;
						noticeObjMap.remove(generateKey(noticeData), noticeData);
		
						ContentStore cs = new ContentStore();
						cs.open(dbinfo.getServer(), dbinfo.getPath());
		
						List<String> noticesToSend = noticeData.getNoticeToSendUNID();
		
						// clean up the event notice list by removing any processed notices.
						Document event = cs.getDocumentByGUID(noticeData.getEventUNID());
						if (null != event && event.isValid())
						{
							Value savedNoticeUNIDs = cs.getField(event, "ILNT_NoticeUNID");
							if (null != savedNoticeUNIDs)
							{
								List<Object> unids = savedNoticeUNIDs.getValues();
								// Only the notices handled in this pass are removed from the saved
								// field. If any remain, they are written back and also queued
								// again below as a new notice.
								unids.removeAll(noticesToSend);		// remove any unids that we processed from the previous list
		
								if (unids.isEmpty())
								{
									cs.removeField(event, "ILNT_NoticeUNID");
									cs.updateDocument(event);
								}
								else
								{
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 569, 0, "Unids " + unids +" not removed from event list.");
									}
		
									Value updatedValues = new com.pelrara.sync.dca.fieldmap.Value(11, unids);
		
									cs.setField(event, "ILNT_NoticeUNID", updatedValues);
									cs.updateDocument(event);
		
									// if there are items still in the map, add them back to the NoticeObject in case that they expire before we have a chance to work on them.
									extraUnids.setEventUNID(noticeData.getEventUNID());
									for (Object unid : unids)
									{
										extraUnids.addNoticeToSendUNID((String) unid);
									}
								}
							}
						}
						ContentStore.recycleDominoObject(event);
		
						String iNetAddress;
						if (null != dbinfo.getMailOwnerInternetAddress())
						{
							iNetAddress = dbinfo.getMailOwnerInternetAddress(); 
						}
						else
						{
							// A missing mail owner address does not stop the send; an empty
							// address is passed instead.
							iNetAddress = "";
							if (XLog.isLoggable(XLog.FINE))
							{
								XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 591, 0, 
										"Unexpected null dbInfo or IneternetAddress for user " + noticeData.getUser());
							}
						}
		
						//need to send the notice
						EventUtil.sendDelayedReplyNotice(cs, iNetAddress, noticeData.getUser(), null,
								noticesToSend, null, true, false, null, null);
					}
				}
				catch (CanceledSyncException cse)
				{
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 600, 0, cse);
					}
				}
				catch (Exception nosend)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 604, 0, "Error processing NoticeObj.", nosend);
					}
				}
				finally
				{
					// if we locked the gate for whatever reason, unlock it here.
					if( clearAccessGate )
					{
						closeGate(dbinfo.getTravelerUser());
					}
				}
				
				// Add back any stuff that we were not able to process for this one.
				if( false == extraUnids.getNoticeToSendUNID().isEmpty() )
				{
					NoticeManager.getInstance().addNotice(extraUnids, false);
				}
			}
			else	// couldn't look up user, need to return notice object to the delay queue to be requeued.
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "processDequeuedObject", 621, 0, "Unable to lookup user, return NoticeObj to delay queue.");
				}
				// A failed lookup puts the whole notice back with the 4 hour error delay, which
				// also replaces any newer notice stored under the same key.
				NoticeManager.getInstance().addNotice(noticeData, true);
			}
		}
		
		/**
		 * Helper method to send a push alert and swallow all exceptions so that notices can be marked
		 * out of date without causing things to abort before then 
		 * @param userName
		 * @param deviceName
		 * @param devType
		 * @param unid
		 * @param deviceRecordId
		 */
		private boolean sendAlert(String userName, String deviceName, DeviceType devType, 
			String unid, String deviceRecordId )
		{
			try
			{
				// Ensure that the device is sending alerts
				if( false == AlertManager.getInstance().isDeviceSendingAnyAlerts(userName,deviceName,devType) )
				{
					return false;
				}
				
				
				AlertData ad = new AlertData();

				ad.setChangeUpdate(true);
				ad.setUnid(unid);
				ad.setLguid(deviceRecordId);
				ad.setApplicationId(4);

				return AlertManager.getInstance().sendAlert(userName,deviceName,devType,ad);
			}
			catch(Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeManager$NoticeMgrDelayQueueRunnable", "sendAlert", 661, 0, 
						"Exception trying to build an AlertData object and send a push alert, so no alert will be sent", e);
				}
			}
			
			return false;
		}
	}
	
	public void handleASSendMailInviteResponse(CAFSession cafSession, String unid) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeManager", "handleASSendMailInviteResponse", 685, 0, unid);
		}
		
		NoticeObject removeObj = new NoticeObject(cafSession.getUserId());
		removeObj.setEventUNID(unid);
		// A match here means the meeting response was already handled, so nothing more is queued.
		NoticeObject notice = getInstance().removeNotice(removeObj);

		if (notice == null)
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeManager", "handleASSendMailInviteResponse", 702, 0, "processing a sendMail notice but could not locate a prior meetingResponse object.  Most likely an out of order sendMail");
			}

			// create a new correlator object for the email and add it to the NoticeManager
			NoticeObject meetingCorrelator = new NoticeObject(cafSession.getUserId(), NoticeObject.NoticeType.meetingResponseCorrelator, unid );
			try
			{
				// use the unid to get the lguid correlator, then add it to the new correlator object and then add it to the NoticeManager
				SelectLGUIDFromGUID.ResultRow lguidRow = SyncDataStore.getInstance().getLongFromGUID(unid, cafSession.getAccountID(), ActionConstants.FIELD_TYPE_EMAIL_ID);
				if( null != lguidRow )
				{
					meetingCorrelator.setNoticeCorrelationLGUID(lguidRow.lguid);
					getInstance().addNotice(meetingCorrelator, false);
				}
				else if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeManager", "handleASSendMailInviteResponse", 718, 0, "Could not find email notice mapping for UNID="+unid);
				}
			}
			catch( DBConnectionsAllUsedException e )
			{
				if (XLog.isLoggable(XLog.INFO))
				{
					XLog.zIMPLinfo("com.pelrara.sync.dca.events", "NoticeManager", "handleASSendMailInviteResponse", 723, 0, e);
				}
			}
			catch( PersistenceException e )
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeManager", "handleASSendMailInviteResponse", 727, 0, e);
				}
			}
		}
	}
	
	public void printStatus(AbstractAddinCommand tellCmd)
	{
		tellCmd.printMessage("########## Notice Manager (" + new Date() + ") ##########");
		tellCmd.printMessage("Description: Details about the notice related operations that are pending.");
		tellCmd.printMessage("");
		tellCmd.flushOutputStream();

		if( null != this.noticeMgrDelayQueueRunnable )
		{
			this.noticeMgrDelayQueueRunnable.printStatus(tellCmd);
		}
	}
}
