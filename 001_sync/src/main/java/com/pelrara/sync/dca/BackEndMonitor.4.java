package com.pelrara.sync.dca;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.ExtRoutine.IBM.CAFExtraStatistics;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.db.queries.EventExists;
import com.pelrara.sync.db.queries.GetInviteeStatus;
import com.pelrara.sync.db.queries.GetPurgeDate;
import com.pelrara.sync.db.queries.InviteeStatusUpdate;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.CalendarEvent;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.InviteeStatus;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * This class provides the DCA specific implementation of the
 * {@link AbstractBackEndMonitor}.
 * 
 */
public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants
{

	/**
	 * Converts the modified documents of one info type into sync objects and stores them in the
	 * session's SyncObjStore. Returns two counts: { documents added to the store, documents
	 * skipped }. Documents that fail with an ordinary exception are logged and counted in neither.
	 */
	@Override
	protected int[] convertMDI2SyncObjs(ModDocContainer modDocContainer, ContentStore cs, int infoType,
			Timestamp earliestDateInterested) throws CAFException
	{

		List<ModDocInfo> modDocList = modDocContainer.getAllDocsByInfoType(infoType);

		// The original name is kept so the per-document tag added below can be removed in the
		// finally block.
		Thread thread = Thread.currentThread();
		String originalThreadName = thread.getName();
		
		if (XLog.isLoggable(XLog.FINER))
		{
			int docCount = modDocList.size();
			/*
			 * Larger batches only log the document count; small batches also list each document.
			 */
			if (docCount > 10)
			{
				if (XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1143, 0,
							"Working documents count=" + docCount + ", infoType=" + infoType + ", docContainer="
									+ modDocContainer.toString());
				}
			}
			else
			{
				StringBuilder sb = new StringBuilder(256);
				for (int i = 0; i < modDocList.size(); i++)
				{
					sb.append("\nmodDocInfos[" + i + "] = " + modDocList.get(i));
				}

				if (XLog.isLoggable(XLog.FINER))
				{
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1153, 0,
							"Working documents count=" + docCount + ", infoType=" + infoType + ", docContainer="
									+ modDocContainer.toString() + sb.toString());
				}
			}
		}

		int skipDocCount = 0;
		int retDocCount = 0;

		SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(cs.getCafSession());

		Entry entry = null;
		SyncObjWithDate syncObjWithDate = null;
		
		CAFSession cafSession = cs.getCafSession();

		for (int i = 0; i < modDocList.size(); i++)
		{
			// This is checked before every document, so a quit request stops the batch within one
			// document.
			if (Dispatch.isQuitRequested(false))
			{
				throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID")
						.getLongValue())
						+ " detected by BackendMonitor.convertMDI2SyncObjs mdc=" + modDocContainer);
			}

			// The session access time is refreshed on documents 0, 10, 20 and so on, so a long
			// batch keeps the session current without touching it for every document.
			if ((i % 10) == 0)
			{
				if (null != cafSession)
					cafSession.setLastAccessTime();
			}
			ModDocInfo modDocInfo = modDocList.get(i);

			try
			{
				// tag the thread name with the document being processed
				thread.setName(originalThreadName + "[" + modDocInfo.getUNID() + "]["
						+ cafSession.getAccountID() + "]");
				
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1185, 0,
							"Processing entry(" + i + ") Unid=" + modDocInfo.getUNID());
				}

				// Only this info type goes through notice, invitee status and ghost handling.
				// Every other type goes straight to sync object conversion.
				if(-26 == infoType)
				{
					String parentUNID = modDocInfo.getApptUNID();
					// write ghost doc if needed
					if (null != parentUNID && !parentUNID.isEmpty() )
					{
						Document notice = cs.getDocumentByGUID(modDocInfo.getUNID());
						String noticeType = cs.getFieldAsString(notice, "NoticeType");
						String form = cs.getFieldAsString(notice, "Form");
						String csFlags = cs.getFieldAsString(notice, "$CSFlags");

						if( "Notice".equalsIgnoreCase(form)
								&&
						    ( (csFlags != null && csFlags.indexOf("w")!= -1)
								     || "I".equalsIgnoreCase(noticeType)
								     || cs.hasField(notice, "ILNT_GhostUNID")
							)             )
						{
							boolean bFirstSync = modDocContainer.isFirstSync();
						    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							// Invitee status is recorded only for reply notices (A, D, P, R, T)
							// outside a first sync, only on notices without a ghost UNID, and only
							// when the feature is enabled for the acting user.
							if( !bFirstSync
								&& ! cs.hasField(notice, "ILNT_GhostUNID")
								&& (
									"A".equalsIgnoreCase(noticeType) ||
								    "D".equalsIgnoreCase(noticeType) ||
								    "P".equalsIgnoreCase(noticeType) ||
								    "R".equalsIgnoreCase(noticeType) ||
								    "T".equalsIgnoreCase(noticeType)
									)
								&& Gatekeeper.INVITEE_STATUS.isFeatureEnabled(cs.getActingUserName()) )
							{
								NoticeObject replyNoticeObject = new NoticeObject(dbInfo.getTravelerUser(), NoticeObject.NoticeType.syncEvent, parentUNID);
								NoticeManager.getInstance().addNotice(replyNoticeObject, false);
								
								// Calculate and update the invitee status only if the parent event exists in DB.
								if(0 < EventExists.getOneRow(parentUNID).eventCount)
								{
									// Get the invitee status map from DB.
									Map<String, InviteeStatus> inviteeMap = InviteeStatus.getJavaObject(GetInviteeStatus.getOneRow(parentUNID).statusMap);

									// Get the principal of the sender and its status
									String principal = cs.hasField(notice, "Principal") ? cs.getFieldAsString(notice, "Principal") : "";
									// The name is normalized so the lookup matches the keys
									// already stored in the invitee map.
									String normalizedName =  StringUtil.normalizeAddressForComparisons(principal);
									// A sender not yet in the map gets a fresh status. It is added
									// to the map only when needsUpdate turns true.
									InviteeStatus statusObj = inviteeMap.containsKey(normalizedName) ? inviteeMap.get(normalizedName) : new InviteeStatus();
	
									// Update the entry for the sender
									boolean needsUpdate = false;
	
									// For logs only
									StringBuilder logSB = new StringBuilder(300);
									logSB.append("Processing notice for invitee status: User ").append(normalizedName);
	
									// noticeType cannot be null here because it matched one of the
									// letters above, so charAt(0) is defined.
									byte status = InviteeStatus.getStatus(noticeType.charAt(0));
									Integer seqNum = cs.getFieldAsInteger(notice, "SequenceNum");
									String rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
									// In case of a counter, rescheduleWhich field may not exist
									boolean isForAllInstances = "1".equals(rescheduleWhich);
	
									if(null != rescheduleWhich && !rescheduleWhich.isEmpty())
									{
										if ("0".equals(rescheduleWhich))
										{
											Value tempDates = cs.getField(notice, "RescheduleStartDateTimes");
											int size = null != tempDates ? tempDates.getValueCount() : 0;
											// A single-instance notice that lists more than one
											// date, for example two, is applied to all instances.
											if (size > 1)
											{
												if (XLog.isLoggable(XLog.FINEST))
												{
													XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1267, 0,
															"Invitee status: Processing single instance notice as all instances since there are more than one dates listed");
												}
												isForAllInstances = true;
											}
											else
											{
												logSB.append(" marked a single instance of meeting ");
												// If counter, add the dummy entry.
												if (20 == status)
												{
													if (XLog.isLoggable(XLog.FINEST))
													{
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1278, 0,
																"Invitee status: Counter detected, setting null key status.");
													}
													// put returns the previous value, so an update is
													// needed only when no null-key entry existed before.
													needsUpdate = null == inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
												}
											}
										}
										else if (!isForAllInstances)
										{
											logSB.append(" marked some instances of meeting ");
										}
	
										if(isForAllInstances)
										{
											logSB.append(" marked all instances of meeting ");
											needsUpdate = statusObj.updateInviteeStatus(status, seqNum);
										}
										else
										{
											Value temp = cs.getField(notice, "RescheduleStartDateTimes");
											List<Date> instanceDates = null != temp ? temp.getValues() : null;
											temp = cs.getField(notice, "RescheduleInstanceDates");
											List<Date> originalDates = null != temp ? temp.getValues() : null;
											needsUpdate = statusObj.updateInviteeStatusExceptions(status, seqNum, instanceDates, originalDates);
										}
									}
									else
									{
										logSB.append(" marked the only instance of meeting ");
										// The null-key put below does not affect needsUpdate. It
										// is saved only if the sender's own status changed.
										needsUpdate = statusObj.updateInviteeStatus(status, seqNum);
										// If counter, add the dummy entry.
										if(20 == status)
											inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
									}
	
									logSB.append(parentUNID).append(" as ")
											.append(InviteeStatus.getStatusString(status))
											.append(" (seq# ").append(seqNum.toString()).append(')');
	
									// Anything to put in the inviteeMap...
									if(needsUpdate)
									{
										// Get the parent event for purge date
										Document parentDoc = cs.getDocumentByGUID(parentUNID);
										// The purge time is taken from the first source that gives
										// one: $NoPurge, then the last RepeatInstanceDates value,
										// then EndDateTime, then the purge date already stored.
										Date purgeDate = cs.getFieldAsDate(parentDoc, "$NoPurge");
										long purgeTime = 0;
										if (null != purgeDate)
											purgeTime = purgeDate.getTime();
										else
										{
											// Compute it from RepeatInstanceDates.
											Value repeatDates = cs.getField(parentDoc, "RepeatInstanceDates");
											// If RepeatInstanceDates has values, EndDateTime is
											// not consulted, even when the list yields no date.
											if(null != repeatDates && repeatDates.size() > 0)
											{
												List<Date> dateList = repeatDates.getValues();
												if(dateList != null && !dateList.isEmpty())
												{
													if(XLog.isLoggable(XLog.FINEST))
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1335, 0, "$NoPurge was not found, using RepeatInstanceDates as invitee status purge date.");
													purgeTime = dateList.get(dateList.size()-1).getTime();
												}
											}
											else
											{
												// Compute it from EndDateTime.
												Date endDate = cs.getFieldAsDate(parentDoc, "EndDateTime");
												if(null != endDate)
												{
													if(XLog.isLoggable(XLog.FINEST))
														XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1346, 0, "$NoPurge was not found, using EndDateTime as invitee status purge date.");
													purgeTime = endDate.getTime();
												}
											}
											// A zero result from every field source falls back to
											// the purge date already in the database.
											if (0 == purgeTime)
											{
												if(XLog.isLoggable(XLog.FINEST))
													XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1355, 0, "$NoPurge and EndDateTime were not found, using old invitee status purge date.");
												// Fall back to the stored purge date.
												purgeTime = GetPurgeDate.getOneRow(parentUNID).purgeDate;
											}
										}
										// Update the in-memory map with the processed object.
										inviteeMap.put(normalizedName, statusObj);
										// Update DB
										try
										{
											// A failed write is only logged. The notice still
											// counts as handled and the loop continues.
											InviteeStatusUpdate.execute(InviteeStatus.getByteArray(inviteeMap), purgeTime, parentUNID);
											logSB.append(". DB updated successfully");
										}
										catch(Exception e)
										{
											if(XLog.isLoggable(XLog.WARNING))
												XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1370, 0, "InviteeStatusUpdate failed for apptunid = " + parentUNID, e);
										}
									}
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1373, 0, logSB.toString());
								}
							}
							else if ("U".equalsIgnoreCase(noticeType)
								|| "E".equalsIgnoreCase(noticeType)
								|| "I".equalsIgnoreCase(noticeType)
								|| "N".equalsIgnoreCase(noticeType)
								|| "S".equalsIgnoreCase(noticeType)
								|| "L".equalsIgnoreCase(noticeType)
								|| "C".equalsIgnoreCase(noticeType)
								|| ("R".equalsIgnoreCase(noticeType)
										&& ! cs.hasField(notice, "ILNT_ResyncNotice") // ignore for internal resync notices
										&& ! cs.hasField(notice, "ILNT_Action") //  ignore action notices
										&& ! cs.hasField(notice, "ILNT_OODNotice")
										&& ( Gatekeeper.CALENDAR_IOS_GHOSTING.isFeatureEnabled()
											  || Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled() )
									)
								)
							{
							    try
							    {
								    // We'll use this variable later on to determine if ghost doc may need updating
							    	// if we are dealing with a declined event.
									Document parentDoc = null;
						    		// A notice that is its own parent skips the parent lookup, so
						    		// parentDoc stays null.
						    		if ( ! parentUNID.equals( cs.getGUID(notice)))
						    		{
						    			parentDoc = cs.getDocumentByGUID(parentUNID);
						    			if( null == parentDoc || parentDoc.isDeleted() )
						    			{
						    				// No parent document in DB, ignore.
						    				parentDoc = null;
						    			}
						    			else if (EventUtil.isCancelAll(notice, cs, true))
						    			{
						    				String parentForm = cs.getFieldAsString(parentDoc, "Form");
						    		    	if ("Notice".equalsIgnoreCase(parentForm))
						    		    	{//Mark parent Notice as out of date
						    			    	if(XLog.isLoggable(XLog.FINE))
						    			    		XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1417, 0, "Marking notice " + parentUNID + " out of date because it has been cancelled");
						    			    	// The second argument is true for cancellation. The
						    			    	// all-instance change below passes false.
						    			    	CalendarEvent.markNoticeOOD(cs, parentDoc, true, null, null, false, true);
						    		    	}
						    		    	//Mark any cancelled occurrence Notice as out of date
						    	    		EventUtil.markCancelledEventNoticesOOD(parentDoc, notice, cs);
						    			}
						    			else if(!cs.hasField(parentDoc, "ILNT_OODNotice")
						    					&& (!EventUtil.isRepeating(parentDoc, cs) || "1".equals(cs.getFieldAsString(notice, "RescheduleWhich" )) )
						    					&& !"R".equalsIgnoreCase(noticeType)
					    					)
					    		    	{ // If this was just a single instance change, then no OOD needing to be set on parent, however do set parent out of date if this was a all instance change
					    		    		CalendarEvent.markNoticeOOD(cs, parentDoc, false, null, null, false, true);
					    			    	if(XLog.isLoggable(XLog.FINEST))
					    			    		XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1429, 0, "Marked event parent " + parentUNID + "out of date because of later all instance notice." );
					    		    	}
						    		}
				   		    		// update any master events that need re-processing
						    		String ghostDocUNID = null;
				    				// The return value is the number of rows marked for
				    				// reprocessing. Zero makes the code try the ghost document
				    				// instead.
				    				int numUpdates = CoreDB.setItemOOD(dbInfo.getTravelerUser(), parentUNID, (byte)-3);
						    		if( ( ! cs.hasField(notice, "ILNT_GhostUNID")
						    			|| "R".equalsIgnoreCase(noticeType))
						    			&& Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName()))
					    		    {// create a master doc ghost
						    			// The ghost UNID is kept for the fallback update below. It
						    			// stays null when ghosting does not apply.
						    			ghostDocUNID = createGhostDocIfNeeded(notice, cs, parentUNID, numUpdates, syncObjStore, parentDoc);
					    		    }
						    		boolean eventInDeclinedState = false;
						    		if(null != parentDoc) // open and need to recycle parent document
						    		{
						    			// The declined state is read before the parent is
						    			// recycled. parentDoc must not be used after the recycle.
						    			eventInDeclinedState = "R".equals(cs.getFieldAsString(parentDoc, "NoticeType")); 
							    		// possibly release memory associated with parent document
						    			ContentStore.recycleDominoObject(parentDoc);
						    		}
						    		if(0 == numUpdates)
				    				{// No updates happened previously, maybe we can update the corresponding ghost document instead for reprocessing data.
				    					if(null != ghostDocUNID)
				    					{
				    						numUpdates = CoreDB.setItemOOD(dbInfo.getTravelerUser(), ghostDocUNID, (byte)-3);
				    						if(0 < numUpdates)
				    						{
				    							if(XLog.isLoggable(XLog.FINEST))
				    							{
				    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1466, 0, "resync event ghost "+ghostDocUNID );
				    							}
				    						}
				    						else
				    						{
				    							if(XLog.isLoggable(XLog.FINEST))
				    							{
				    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1470, 0, "unable to find event ghost "+ghostDocUNID+" to set OOD");
				    							}
				    							// Internal out-of-date notices are skipped here, so
				    							// touching the ghost does not start a further round
				    							// of reprocessing.
				    							if( eventInDeclinedState && ! cs.hasField(notice, "ILNT_OODNotice"))
				    							{// touch the ghost document of the declined event so that it gets reprocessed
				    								Document existingGhost = cs.getDocumentByGUID(ghostDocUNID);
				    								if(null != existingGhost)
				    								{
													    // Writing the current time in milliseconds changes
													    // the ghost document, so it is picked up again as
													    // modified.
													    existingGhost.replaceItemValue("ILNT_ResyncNotice", new Date().getTime());
				    									cs.updateDocument(existingGhost);
				    									cs.closeDocument(existingGhost);
						    							if(XLog.isLoggable(XLog.FINEST))
						    							{
						    								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1482, 0, "Touched ghost doc for declined event.");
						    							}
				    								}
				    							}
				    						}
				    					}
				    				}
						    		else
						    		{
						    			if(XLog.isLoggable(XLog.FINEST))
						    			{
						    				XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1490, 0, "resync event "+ parentUNID );
						    			}
						    		}
				    				if(0 < numUpdates)
				    				{
				    					// update the session statistics
				    					SessionInfo sessInfo = cs.getCafSession().getTSSSession();
			    						if(null != sessInfo)
			    						{	// Online fix event fixup count
			    							// Sessions for this device name count the fixup in the
			    							// session stats container. All others use the extra
			    							// statistics object.
			    							if( "primesync".equals(sessInfo.getDeviceName()))
			    							{// use the session stats container
				    							cs.getCafSession().stats.incrementAction(-31, ActionConversion.newToOldType(-3), false);
			    							}
			    							else
			    							{// use new CAFExtraStatistics object.
			    					            CAFExtraStatistics xStat = (CAFExtraStatistics)IBMSpecific.findBySessionId(sessInfo.getSessionID());
				    							if( null != xStat)
			    					            {
			    					                xStat.incrementStat("SD_EVENT_MOD");
			    					            }
			    							}
			    				    		
			    				    		// Must iterate on all device connected to this session, and add update count
			    				    		DeviceFilters filters = sessInfo.getDeviceFilterMap();
			    							List<DeviceID> devices = filters.getDeviceIDList();
			    							// Each device on the session gets one update added to
			    							// its Event counter.
			    							for(DeviceID device : devices)
											{
			    								sessInfo.incUpdateCnt(filters.getDeviceNameFromDeviceID(device),
			    										"Event",
			    										"Events",
			    										0,
			    										1,
			    										false);
											}
			    						}
				    				}
							    }
							    catch( Exception ood)
							    {
							    	if(XLog.isLoggable(XLog.FINE))
							    	{
							    		XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1528, 0, "Exception on OOD call", ood);
							    	}
							    }
							}
						}
						// The notice is closed here, after both notice branches, whichever of them
						// ran.
						cs.closeDocument(notice);
					}

					DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			        // Fixup runs only when there is no database info or the user is not a
			        // delegate. A true result skips the document entirely.
			        if( null == dbInfo || !dbInfo.isDelegate())// not for delegates
			        {
						if(modDocInfo.fixup(cs, earliestDateInterested))
						{// try to fix up bad documents, skip them when requested
							skipDocCount++;
							continue;
						}
			        }
				}

				// This is reset on every document, so a result left from the previous document
				// cannot block the full-document path below.
				syncObjWithDate = null;
				if (modDocInfo.isSummaryProcessAvailable())
				{
					// A null result means summary processing failed and the whole document is read
					// next. A result with a null GUID is counted as skipped.
					syncObjWithDate = getEntryFromMDI(cs, modDocInfo, modDocContainer.isFirstSync());
					if (null != syncObjWithDate && null != syncObjWithDate.getSyncObj())
					{
						if (null != syncObjWithDate.getSyncObj().getGUID())
						{
							syncObjStore.put(syncObjWithDate);
							retDocCount++;
						} else
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1561, 0,
										"Skipping syncObj has null GUID, not adding it to the syncObjStore syncObj= "
												+ syncObjWithDate.getSyncObj());
							}
							skipDocCount++;
						}
					}
				}

				/*
				 * We were unable to process it from the summary. Let's try the whole document
				 */
				if (null == syncObjWithDate)
				{

					try
					{
						// Error code 41 is skipped quietly. Any other CAException is rethrown and
						// caught by the generic handler below.
						entry = Entry.createEntry(modDocInfo, modDocList, cs, syncObjStore);
					} catch (CAException caEx)
					{
						// banned document
						if (41 == caEx.getCaErrorCode())
						{
							if (XLog.isLoggable(XLog.INFO))
							{
								XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1584, 0,
										"Trying to process a banned document " + modDocInfo.getUNID()
												+ ", modDocInfo=" + modDocInfo, caEx);
							}
							skipDocCount++;
							continue;
						}
						throw caEx;
					}

					// A null entry has nothing to convert and counts as skipped.
					if (null == entry)
					{
						skipDocCount++;
					} else
					{
						// An invalid entry is closed but counted neither as skipped nor as
						// returned.
						if (entry.isValid())
						{
							entry.setSessionInfo(syncObjStore);

							syncObjWithDate = getEntry(entry, modDocInfo, infoType,
									null);
							if (null != syncObjWithDate && null != syncObjWithDate.getSyncObj())
							{
								if (null != syncObjWithDate.getSyncObj().getGUID())
								{
									syncObjStore.put(syncObjWithDate);
									retDocCount++;
								} else if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1610, 0,
											"syncObj has null GUID, not adding it to the syncObjStore syncObj= "
													+ syncObjWithDate.getSyncObj());
								}
							}
						}
						// The entry is nulled after closing, so the exception handler cannot close
						// or dump it a second time.
						entry.close();
						entry = null;
					}
				}
			} catch (CanceledSyncException canceledSyncEx)
			{
				throw canceledSyncEx;
			} catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1630, 0, ex);
				}

				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1631, 0, "modDocInfo = "
							+ modDocInfo);
				}
				try
				{
					// Only an entry that was still open when the exception happened is dumped and
					// closed.
					if (null != entry)
					{
						if (null != entry.getMasterDoc())
						{
							if (XLog.isLoggable(XLog.WARNING))
							{
								XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1638, 0,
										"dumping master doc " + entry.getMasterDoc().getUniversalID());
							}
							if (XLog.isLoggable(XLog.WARNING))
							{
								XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1639, 0,
										DominoConfig.dumpDocumentToString(entry.getMasterDoc()));
							}
						}
						if (null != entry.getSlaveDocs())
						{
							for (Document slaveDoc : entry.getSlaveDocs())
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1645, 0,
											"dumping slave doc " + slaveDoc.getUniversalID());
								}
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1646, 0,
											DominoConfig.dumpDocumentToString(slaveDoc));
								}
							}
						}
						entry.close();
						entry = null;
					}
				} catch (NotesException nex)
				{
					// cleanup failures are ignored
				}
			} finally {
				// The name change is per document, so it is undone even on continue or exception.
				// Otherwise later work on this thread would carry a stale UNID.
				thread.setName(originalThreadName);
			}

		}

		// The database key is the server name joined directly to the database name, with no
		// separator.
		syncObjStore.addDatabase(cs.getServerName() + cs.getDatabaseName());
		
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "convertMDI2SyncObjs", 1666, 0,
					"Finish Building SyncObjStore for User return " + "Returned Documents count=" + retDocCount
							+ " Skipped Documents=" + skipDocCount);
		}

		return new int[] { retDocCount, skipDocCount };
	}

}
