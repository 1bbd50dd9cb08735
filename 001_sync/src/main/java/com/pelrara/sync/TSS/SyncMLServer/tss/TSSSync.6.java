package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionDeleteTaggedRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecordCount;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionRetrieveUpdateCount;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class TSSSync extends SyncSyncBase
{
	protected transient TSSSession session = null;

	protected String serverURI;
	protected String clientURI;
	private String[] folders;
	private String[] infoTypes;
	private boolean[] sentDeleteTag;
	private String virtualInfoType;

	protected boolean resumeSync = false;

	// Sync-level info
	private boolean syncTypeIsRefresh = false;
	private boolean syncTypeServerSends = true;
	private boolean refreshRequired = false;
	private boolean refreshRequiredKnownByClient = false;

	private int otherSyncActiveCount = 0;
	private transient boolean otherSyncActive = false;
	private transient boolean overRetrieveTimeLimit = false;

	protected ChunkedItemQueue outgoingChunkedItem = null;

	// retrieve action values
	private transient List<ActionObject> retrievedRecords;
	private transient boolean retrieveRecordSent;
	private transient boolean retrievesFinished;
	private transient boolean[] retrieveFinished;
	private transient Map<String, SyncItem[]> currentSentRecords;

	private final Set<String> ackedUnmappedAdds = new HashSet<String>();
	private final Set<GUDRecordID> ackedFailuredAddsToRetryNextSession = new HashSet<GUDRecordID>();
	private final Set<String> ackedFailuresToRetryNextSession = new HashSet<String>();
	// count of adds received from the device
	private int numberOfAddsFromDevice = 0;

	private int recordsOutCount = 0;
	private int recordsOutLimit;
	
	@Override
	public void startSend()
	{
		// Nothing is sent when the client does the sending only, or when the session has ended. In
		// that case the retrieve state below is not reset.
		if (!syncTypeServerSends || session.tssSessionGone())
		{
			return;
		}

		sendQueuedMaps();
		sendQueuedAcks();

		retrievedRecords = new ArrayList<ActionObject>();
		retrieveRecordSent = false;
		retrievesFinished = false;
		// One flag per database, all starting false; doRetrieve works through them in index order.
		retrieveFinished = new boolean[infoTypes.length];
		currentSentRecords = Collections.synchronizedMap(new HashMap<String, SyncItem[]>());
		// The limit is looked up through the first real info type behind the virtual one, so all
		// databases of this sync share one record limit.
		recordsOutLimit = session.recordCountLimit(getGoodInfoTypeFromVirtual(virtualInfoType));
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3061, 0, "recordsOutLimit = " + //$NON-NLS-1$ //$NON-NLS-2$
			recordsOutLimit + " resumeSync=" + resumeSync); //$NON-NLS-1$
		}

		// Each database needs its tagged mappings removed once before records go out, but only on
		// a resumed or refresh-required sync. Ignored databases and fast syncs are just marked
		// done. A failure leaves the flag false, so the step is tried again on the next startSend.
		for (int i = 0; i < infoTypes.length; i++)
		{
			// See if this DB is marked as ignore sync
			if (session.isIgnoreDB(infoTypes[i], folders[i]))
			{
				sentDeleteTag[i] = true;
			}
			else
			// This database isn't marked as ignore and ... 
			if (!resumeSync && !refreshRequired && !refreshRequiredKnownByClient)
			{
				/*
				 * A fast sync: the delete tagged mappings step is not needed.
				 */
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3076, 0, "skipping need to do delete tagged mappings"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				sentDeleteTag[i] = true;
			}
			else
			if (!sentDeleteTag[i])
			{
				try
				{
					ActionDeleteTaggedRecordMapsForSlowSync ao = new ActionDeleteTaggedRecordMapsForSlowSync(folders[i], infoTypes[i]);
					// For a refresh sync the server is told how many adds came from the device.
					if (syncTypeIsRefresh)
					{
						ao.setRecordCountFromDevice(numberOfAddsFromDevice);
					}
					sendAction(ao);
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3091, 0, "sending ActionDeleteTaggedRecordMapsForSlowSync 0"); //$NON-NLS-1$ //$NON-NLS-2$

					}
					// The reply must be read before the next action is sent. An error reply still
					// marks the step done.
					ActionMessage msg = new ActionMessage(receiveAction());
					if (msg.isError())
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3095, 0, "error receiving ActionMessage"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					sentDeleteTag[i] = true;
				}
				catch (Exception e)
				{
					session.logExceptionAtCalculatedLevel(null, e);
				}
			}
		}
	}// end start send
	
	/*
	 *
	 * Helper: maps the virtual infoType to its first "Good" info type
	 * (Note keeps its own type)
	 *
	 */
	private static String getGoodInfoTypeFromVirtual(String virtualInfoType)
	{
		TSSType[] temp = TSSType.byInfoType(virtualInfoType);
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getGoodInfoTypeFromVirtual", 3117, 0, "virtualInfoType = " + virtualInfoType); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The first info type of the first matching TSSType is used. Note, or a virtual type with
		// no match, comes back unchanged.
		if (temp != null && temp.length > 0 && temp[0].infoTypes() != null && temp[0].infoTypes().length > 0)
		{
			if (!virtualInfoType.equals("Note")) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getGoodInfoTypeFromVirtual", 3123, 0, temp[0].infoTypes()[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return temp[0].infoTypes()[0];
			}
		} // end ifs
		return virtualInfoType;
	}

	@Override
	public int getNumberOfChanges()
	{
         if (XLog.isLoggable(XLog.FINEST))
         {
                 XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getNumberOfChanges", 3139, 0); //$NON-NLS-1$ //$NON-NLS-2$
         }
         
         if(!syncTypeServerSends || session.tssSessionGone())
         {
             return -1;
		}

    	/*
    	 * If the first db is configured as "Ignore" then return a fake 
    	 * number of changes (zero) without asking the server.
    	 */         
		if(session.isIgnoreDB(infoTypes[0], folders[0]))
		{
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", 
						"TSSSync", //$NON-NLS-1$
						"getNumberOfChanges", //$NON-NLS-1$
						3147, 0, 
						"Returning fake number of changes for ignored Database:" //$NON-NLS-1$
						+ infoTypes[0]
						+ folders[0]);
			}         
			return 0;
		}

		int count = 0;

		for(int i = 0; i < infoTypes.length; i++)
		{
			if(!session.isIgnoreDB(infoTypes[i], folders[i]))
			{
				try
				{
					ActionRetrieveUpdateCount ar = new ActionRetrieveUpdateCount(folders[i], infoTypes[i]);
					sendAction(ar);
					ActionRecordCount arc = new ActionRecordCount(receiveAction());
					// count adds up across databases, and getNumberOfSftDelsToSend() is added
					// again on every pass through the loop. With a positive limit, the total so
					// far is capped at recordsOutLimit after each addition.
					count += arc.getRecordCount();
					int countReceived = count;
					count += getNumberOfSftDelsToSend();
					int countAdjusted = count;
					//if number of records exceeds limit, just return the limit
					if (count > recordsOutLimit && recordsOutLimit > 0)
					{
						count = recordsOutLimit;
					}
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getNumberOfChanges", 3169, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Received count = " + countReceived + ", Adjusted count = " + countAdjusted //$NON-NLS-1$ //$NON-NLS-2$
							+ ", Record out limit = " + recordsOutLimit +	", and Updated count = " + count); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Exception e)
				{
					// Any failure reports -1, the same value as "not sending", and drops pending
					// input actions so the next exchange starts clean.
					session.logExceptionAtCalculatedLevel(null, e);
					clearInputActions();
					return -1;
				}
			}
		}

		return count;
	}

	private void doRetrieve(int estimatedRemainingMsgSize, int maxCount)
	{
		// A new retrieve must not begin while a chunked large object is still part-way out.
		Assertion.t(
				(outgoingChunkedItem == null || outgoingChunkedItem.isOutgoingLastChunk()),
				"outgoing large object was not completely sent before retrieve", //$NON-NLS-1$
				session.isTSSSessionValid() == true ? null : Level.FINE);

		// Past the session time limit, no retrieve is made and records are deferred. The state
		// flag is kept in a field for use elsewhere.
		overRetrieveTimeLimit = session.overTimeLimit();
		if (overRetrieveTimeLimit)
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3197, 0, //$NON-NLS-1$ //$NON-NLS-2$
				"taking too long to build response, deferring records"); //$NON-NLS-1$
			}
			return;
		}

		if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3201, 0, "estimatedRemainingMsgSize=" + estimatedRemainingMsgSize); //$NON-NLS-1$ //$NON-NLS-2$

			}

		// Once one retrieve has gone out and the message budget is used up, further records wait
		// for the next message. The first retrieve still goes ahead even with no budget left.
		if (estimatedRemainingMsgSize <= 0 && retrieveRecordSent)
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3204, 0, "maxMsgSize hit, skipping additional retrieve"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		try
		{
			// Get the next database to issue a retrieve for
			int virtualIndex = -1;
			for (int i = 0; i < retrieveFinished.length; i++)
			{
				if (!retrieveFinished[i])
				{
					virtualIndex = i;
					break;
				}
			}
			if (virtualIndex < 0)
			{
				return;
			}

			// Outgoing mappings and acks are sent before each retrieval
			sendQueuedMaps();
			sendQueuedAcks();

			int retrieveCount = 0;

			ActionLastRecordSent alrs = null;
			ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[virtualIndex], infoTypes[virtualIndex]);
			if (Configuration.NTS_TSS_ORDER_BY_MOD_TIME.getBoolean())
			{
				arr.setReturnOrderByMod();
			}
			if (Configuration.NTS_SYNCML_SET_FIELDS_FOR_RETRIEVE.getBoolean())
			{
				// request only the fields that apply to this client and device
				Collection<String> asf = new ArrayList<String>();
				TSSType.setFields(clientURI, infoTypes[virtualIndex], session.getDevInfMap(), session.getDeviceType(), asf);
				arr.setFields(asf);
			}
			else
			{
				arr.setReturnAllFields();
			}

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3246, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"getRecordsOutLimit = " + getRecordsOutLimit() + " and getRecordsOutCount = " + getRecordsOutCount()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Headroom left under the per-sync record limit. When recordsOutLimit is 0, or
			// recordsOutCount has reached it, this is zero or negative and no retrieve is issued.
			// With a limit of 100 and 80 already out, at most 20 are requested, and fewer if
			// maxCount is smaller.
			int maxRetrieveCount = recordsOutLimit - recordsOutCount;
			if (maxRetrieveCount <= 0)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", 
                                        "TSSSync", //$NON-NLS-1$
                                        "doRetrieve", //$NON-NLS-1$
                                        3252, 0, 
                                        recordsOutLimit, recordsOutCount, this.serverURI);
				}
				return;
			}
			if (maxRetrieveCount > maxCount)
			{
				maxRetrieveCount = maxCount;
			}
			arr.addMaxReturnCount(maxRetrieveCount);
			// set maxReturnSize so that retrieve actually does something when
			// estimated remaining msg size
			// is negative (maxMsgSize was hit in the previous response)
			arr.addMaxReturnSize((estimatedRemainingMsgSize > 0) ? estimatedRemainingMsgSize : 1);

			int _maxObjSize = session.getMaxObjSize();
			int maxMsgSize = session.getMaxMsgSize();
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3265, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"client maxObjSize=" + _maxObjSize + " and client maxMsgSize=" + maxMsgSize); //$NON-NLS-1$ //$NON-NLS-2$
			}

			/**
			 * Pass on the client's maxObjSize; for SyncML/1.0 clients
			 * maxMsgSize is used instead.
			 */
			if (_maxObjSize > 0)
			{
				arr.addMaxObjSize(_maxObjSize);
			}
			else
			if ("SyncML/1.0".equals(session.getRequestInfo().getVerProto()) && maxMsgSize > 0) //$NON-NLS-1$
			{
				arr.addMaxObjSize(maxMsgSize);
			}

			/**
			* Include the sync's own max obj size when one is set
			*/
			if (getMaxObjSize() > 0)
			{
					arr.addSyncMaxObjSize(getMaxObjSize());
			}

			/**
			 * Records that are already acknowledged, sent or being sent
			 * must not be returned again by this retrieve.
			 */
			List<String> unwantedInserts = new ArrayList<String>();
			List<String> unwantedUpdates = new ArrayList<String>();

			for (String string : ackedUnmappedAdds)
			{
				unwantedInserts.add(string);
			}
			for (GUDRecordID recordID : ackedFailuredAddsToRetryNextSession)
			{
				unwantedInserts.add(recordID.toString());
			}
			for (String string : ackedFailuresToRetryNextSession)
			{
				unwantedUpdates.add(string);
			}

			StringBuilder sb = null;
			if (XLog.isLoggable(XLog.FINEST))
			{
				sb = new StringBuilder(512);
				sb.append("Records currently sent (source:target): "); //$NON-NLS-1$
			}
			// Items already handed out in this session are excluded by source (as inserts) and by
			// target (as updates), so a record still waiting for status is never sent twice.
			for (SyncItem[] items : currentSentRecords.values())
			{
				for (SyncItem element : items)
				{
					// source and target may be null
					if (null != element.source)
					{
						unwantedInserts.add(element.source);
					}
					if (null != element.target)
					{
						unwantedUpdates.add(element.target);
					}
					if (null != sb)
					{
						sb.append(element.source);
						sb.append(':');
						sb.append(element.target);
						sb.append(", "); //$NON-NLS-1$
					}
				}
			}

			// if we were logging make up the string in one shot
			if (null != sb)
			{
				if (sb.length() > 1)
				{
					// strip off last ", "
					sb.setLength(sb.length() - 2);
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3330, 0, sb.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			// The large object now being sent in chunks is excluded too, as an insert or an update
			// to match how it is going out.
			if (outgoingChunkedItem != null)
			{
				if (outgoingChunkedItem.outgoingIsAdd)
				{
					unwantedInserts.add(outgoingChunkedItem.outgoingID);
				}
				else
				{
					unwantedUpdates.add(outgoingChunkedItem.outgoingID);
				}
			}
			arr.addDontSendTheseInserts(unwantedInserts);
			arr.addDontSendTheseUpdates(unwantedUpdates);

			// Set before the retrieve is known to succeed, so a later call with no message budget
			// left returns early even if this retrieve threw.
			retrieveRecordSent = true;

			//this database is marked as "Ignore", skip to the
			// end of the retrieve records
			if (session.isIgnoreDB(infoTypes[virtualIndex], folders[virtualIndex]))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3352, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Skipping Action Retrieve Records for ignoreDB:" //$NON-NLS-1$
							+ infoTypes[0]);
				}
				alrs = new ActionLastRecordSent();
				alrs.setMoreRecordsPending(false);
				alrs.setOtherSyncActive(false);
			}
			else
			{
				// The server is only given the time left in the session's limit.
				arr.setTimeout(session.secondsRemainingInTimeLimit());
				sendAction(arr);
				StringBuilder sb1 = null;
				if (XLog.isLoggable(XLog.FINEST))
				{
					sb1 = new StringBuilder(512);
					sb1.append("Records from server (id:folder): "); //$NON-NLS-1$
				}
				ActionObject ao = receiveAction(); 
				// Records stream in until the end-of-sequence marker. That marker holds the
				// pending and other-sync-active flags read below.
				while (!ao.isEndOfSequenceEx())
				{
					retrieveCount++;
					if (null != sb1)
					{
						sb1.append(ao.getRecordID());
						sb1.append(':');
						sb1.append(ao.getFolder());
						sb1.append(", "); //$NON-NLS-1$
					}
					retrievedRecords.add(ao);
					ao = receiveAction();
				}
				if (null != sb1)
				{
					if (sb1.length() > 1)
					{
						// strip off last ", "
						sb1.setLength(sb1.length() - 2);
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3386, 0, sb1.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				alrs = new ActionLastRecordSent(ao);
			}
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3392, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"pending records:" + alrs.getMoreRecordsPending() + //$NON-NLS-1$
							(",other sync active:" + alrs.getOtherSyncActive() + ",retrieveCount=" + retrieveCount)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			/**
			* If nothing was retrieved because another sync is active, this
			* infoType is not marked as retrieveFinished until that has
			* happened more often than the configured maximum.
			*/
			if (retrieveCount <= 0 && alrs.getOtherSyncActive() && !alrs.getMoreRecordsPending())
			{
				otherSyncActiveCount++;
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3409, 0, "otherSyncActiveCount=" + otherSyncActiveCount); //$NON-NLS-1$ //$NON-NLS-2$
				}
				otherSyncActive = true;
				if (otherSyncActiveCount > Configuration.NTS_SYNCML_MAX_OTHER_SYNC_ACTIVE_COUNT.getInt())
				{
					otherSyncActive = false;
					retrieveFinished[virtualIndex] = true;
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3417, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"ElseRetrieveFinished " + retrieveFinished[virtualIndex] //$NON-NLS-1$
							+ " for:" + folders[virtualIndex] //$NON-NLS-1$
							+ "ALRS:" + alrs.getMoreRecordsPending()); //$NON-NLS-1$
				}
			}
			else
			{
				otherSyncActiveCount = 0;

				// Only when no other sync is active and no more records
				// are pending is this infoType finished
				if (!alrs.getOtherSyncActive() && !alrs.getMoreRecordsPending())
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3399, 0, "Finished for: " + folders[virtualIndex] + infoTypes[virtualIndex]); //$NON-NLS-1$ //$NON-NLS-2$
					}
					retrieveFinished[virtualIndex] = true;
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", 
                                       "TSSSync", //$NON-NLS-1$
                                       "doRetrieve", //$NON-NLS-1$
                                       3403, 0, 
                                       "RetrieveFinished " + retrieveFinished[virtualIndex] //$NON-NLS-1$
								+ " for:" + folders[virtualIndex] //$NON-NLS-1$
								+ "ALRS:" + alrs.getMoreRecordsPending());//$NON-NLS-1$
				}
			}

			// Recomputed from scratch after each retrieve: true only when every entry of
			// retrieveFinished is set, so one unfinished database keeps the whole sync open.
			retrievesFinished = true;
			for (int i = 0; i < retrieveFinished.length; i++)
			{
				if (!retrieveFinished[i])
				{
					retrievesFinished = false;
				}
			}

			// Nothing was retrieved from a database that is now finished,
			// so retrieve from the next unfinished one.
			if (retrieveCount == 0 && !otherSyncActive && retrieveFinished[virtualIndex] && !retrievesFinished)
			{
				doRetrieve(estimatedRemainingMsgSize, maxCount);
			}

		}
		catch (Exception e)
		{
			session.logExceptionAtCalculatedLevel(null, e);
			clearInputActions();
		}

	} // end doRetrieve
}
