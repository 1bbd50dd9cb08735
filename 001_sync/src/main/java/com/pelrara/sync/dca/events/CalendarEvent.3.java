package com.pelrara.sync.dca.events;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Event Document
 * <p>
 * A Calendar event has a MASTER Calendar event(document), it can also have notice
 * documents and child event docs whose changes are ghosted onto the event's instances.
 */

public class CalendarEvent extends Event implements Cloneable {



	/**
	 * Method ghostDatesIOS.
	 * 
	 * Ghost the dates for iOS devices: builds the ghosted instances and the attending
	 * status of this event from its unprocessed notices.
	 * 
	 * @param doc the event document
	 * @param cs the content store
	 * @param entry the entry holding the master, child and notice docs
	 * @param isRecurrence whether the event repeats
	 */
	private void ghostDatesIOS(final Document doc, final ContentStore cs, final Entry entry,
			final boolean isRecurrence) {

		// Defaults: transparency 16 and event status 0 until a notice says otherwise.
		byte postProcessStatusForTransService = 16;
		byte postProcessStatusForEventService = 0;

		try {
			final DeviceType specificDeviceType = cs.getCafSession().getTssDeviceType();

			//raw $CSFlags
			final String $CSFlags = cs.getFieldAsString(doc, "$CSFlags");
			
			//Nothing is computed when:
			//1.  The device does not support CalendarGhosting
			//2.  The attending status is already set
			//3.  The doc is a Notice without the 'i' flag in $CSFlags
			if(!cs.getCafSession().supportsCalendarGhosting(false) ||
					null != eventContainer.myAttendingStatus ||
					("Notice".equalsIgnoreCase(cs.getFieldAsString(doc, "Form")) &&
					($CSFlags == null || $CSFlags.indexOf('i') == -1))){
				// Early exit still leaves a non-null attending status, which also makes later
				// calls return here at once.
				if ( null == eventContainer.myAttendingStatus ) {
					eventContainer.myAttendingStatus = new UnprocessedDates();
				}
				return;
			}
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent",
						"ghostDatesIOS", 1314, 0, cs.getGUID(doc));
			}
			final Map<Date, GhostingInstances> datesForGhosting = new HashMap<Date, GhostingInstances>();
			// Both results are published on the container before they are filled, so a failure
			// part way is replaced by empty ones in the catch blocks.
			eventContainer.ghostingDates = datesForGhosting;
			final UnprocessedDates unknownStatusDates = new UnprocessedDates();
			eventContainer.myAttendingStatus = unknownStatusDates;
			Document eventParent = null;
			String apptunid = cs.getFieldAsString(doc, "ApptUNID");
			// The parent is looked up only via ILNT_ApptUNID when ApptUNID is absent; it is closed
			// right after the sequence data is gathered.
			if ( null == apptunid && cs.hasField(doc, "ILNT_ApptUNID") ) {
				apptunid = cs.getFieldAsString(doc, "ILNT_ApptUNID");
				eventParent = cs.getDocumentByGUID(apptunid);
			}
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
						"ghostDatesIOS", 1329, 0, "Processing event apptunid="
								+ apptunid );
			}

			List<Document> noticesToProcess = null;
			List<Date> parentRescheduleInstanceDates = null;
			List<Date> parentRepeatDates = null;
			if(isRecurrence) {
				parentRescheduleInstanceDates = new ArrayList<Date>();
				parentRepeatDates = new ArrayList<Date>();
			}
			
			Document parentDoc = entry.getMasterDoc();
			Map<Date, EventInstanceSeqData> eventSeqNumbers = new Hashtable<Date, EventInstanceSeqData>();
			final boolean useSeqData = getEventSeqNumbers(parentDoc, entry.getAllChildDocs(), cs, isRecurrence, eventSeqNumbers, eventParent, parentRescheduleInstanceDates, parentRepeatDates);
			cs.closeDocument(eventParent);

			// Set up any iCal GhostingInstances
			boolean isGhostDoc = cs.hasField(doc, "ILNT_GhostInviteUNID");
			// Ghosts are seeded from the child-doc sequence data before any notice is applied, so
			// notices can be compared against them.
			createInitialGhostInstances(eventSeqNumbers, datesForGhosting);
			
			// collect the notices that still have to be ghosted
			if(isGhostDoc && cs.getCafSession().supportsCalendarGhosting(true)) {
				// On a ghost doc, the sequence data filters notices only when getEventSeqNumbers
				// reports it usable; on a ghost doc without ghosting support no notices are
				// processed.
				noticesToProcess = removeOODNotices(cs, entry.getOtherSlaveDocs(), 
						Configuration.NTS_IOS_CALENDAR_07_REMOVE.getBoolean(), new ArrayList<String>(), useSeqData ? eventSeqNumbers : null, 
								isRecurrence, true);
			} else if(!isGhostDoc) {
				noticesToProcess = removeOODNotices(cs, entry.getOtherSlaveDocs(), 
						Configuration.NTS_IOS_CALENDAR_07_REMOVE.getBoolean(), new ArrayList<String>(), eventSeqNumbers, 
								isRecurrence, true);
			}
			
			
			if(null != noticesToProcess && !noticesToProcess.isEmpty()) {
				if(isRecurrence) {
					
					parentDoc = entry.getMasterDoc();
					// The parent dates from getEventSeqNumbers are used when both lists are
					// filled; otherwise they are read from the master, falling back to RepeatDates
					// when RepeatInstanceDates is absent.
					if(parentRescheduleInstanceDates.isEmpty() || parentRepeatDates.isEmpty()) {
						if (cs.hasField(parentDoc, "RepeatInstanceDates")) {
							parentRescheduleInstanceDates = cs.getField(parentDoc, "RepeatInstanceDates").getValues();
						} else {
							parentRescheduleInstanceDates = cs.getField(parentDoc, "RepeatDates").getValues();
							if(XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1403, 0,
										"No REPEATINGINSTANCEDATES field. Using REPEATDATES: " + parentRescheduleInstanceDates);
							}
						}
						parentRepeatDates = cs.getField(parentDoc, "RepeatDates").getValues();
					}

					boolean revokeFound = false;
					for (Iterator iter = noticesToProcess.iterator(); iter.hasNext();) {
						Document docToGhost = (Document) iter.next();
						// Statuses are reset for each notice so a cancel or remove does not carry
						// over to the next one.
						postProcessStatusForEventService = 0;
						postProcessStatusForTransService = 16;

						String form = cs.getFieldAsString(docToGhost, "NoticeType");
						String orgStatus = cs.getFieldAsString(docToGhost, "ORGStatus");
						if("C".equalsIgnoreCase(form)) {
							postProcessStatusForEventService = 3;
									
							//If this is a cancel from the organizer, and we have a ILNT_Action of INITIALCANCEL then create it
							// with the initial-ghost-cancel-processed status
							if(cs.hasField(docToGhost, "ILNT_Action") && cs.getFieldAsString(docToGhost, "ILNT_Action").contains("INITIALCANCEL")) {
								if(XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
											1424, 0,
											"Processed a cancel ghost with parent unaccepted.  Setting status to Initial Cancel Processed to prevent reghosting to device.");
								}
								// Status 8 marks an initial cancel so the instance is not ghosted
								// again to the device.
								postProcessStatusForEventService = 8;
							}
						} else if ("S".equalsIgnoreCase(form) &&
								"5".equals(orgStatus)) {
							// A notice of type "S" with ORGStatus "5" is a remove; revokeFound
							// triggers the posted-date check after the loop.
							postProcessStatusForEventService = 4;
							revokeFound = true;
						}

						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
									1435, 0,
									"NoticeToProcess unid: " + docToGhost.getUniversalID());
						}

						String reschedWhich = cs.getFieldAsString(docToGhost, "RescheduleWhich");
						List<Date> reschedOrigDates = null;
						//original instance dates rescheduled by the notice, if any
						if(cs.hasField(docToGhost, "RescheduleInstanceDates")) {
							reschedOrigDates = cs.getField(docToGhost, "RescheduleInstanceDates").getValues();
						}

						Value $WISLVal = null;
						Date selectedOrigDate = null;
						//not this (parent event)
						if(!"0".equals(reschedWhich)) {
							selectedOrigDate = cs.getFieldAsDate(docToGhost, "RepeatInstanceDates");

							//get $CSWISL, passed on with the rescheduled instances below
							$WISLVal = cs.getField(docToGhost, "$CSWISL");

							GhostingInstances ghostedEvent = datesForGhosting.get(selectedOrigDate);

							// With best-fit parent enabled, a cancel notice skips this
							// single-instance step and is applied only through its rescheduled
							// dates below, where the selected date is no longer skipped.
							if( ( postProcessStatusForEventService != 3
									|| !Gatekeeper.CALENDAR_BEST_FIT_PARENT.isFeatureEnabled())
									&&
									( parentRescheduleInstanceDates.contains(selectedOrigDate) ||
											null != ghostedEvent ||
											"I".equalsIgnoreCase(form) ||
											"L".equalsIgnoreCase(form) ) &&
											( null == ghostedEvent || !ghostedEvent.isCanceled()) ) {

								//Process the child notice docs
								Date startdatetime = cs.getFieldAsDate( docToGhost, "STARTDATETIME");
								Date enddatetime = cs.getFieldAsDate(docToGhost, "EndDateTime");
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
											"ghostDatesIOS", 1470, 0,
											"selectedOrigDate: " + selectedOrigDate + ", selectedStartDate: " + startdatetime);
								}

								//regular child doc
								int tempSeqNum = cs.getFieldAsInteger(docToGhost, "SequenceNum");
								int tempUpdateSeq = cs.getFieldAsInteger(docToGhost, "UpdateSeq");
								GhostingInstances ghosting1 = new GhostingInstances(startdatetime, enddatetime, tempSeqNum,
										tempUpdateSeq, null, docToGhost.getUniversalID(),
										postProcessStatusForEventService, cs.getFieldAsDate(docToGhost, "PostedDate"));

								if ( ghosting1.replaceExistingEntry(ghostedEvent, form, 
										null != selectedOrigDate ? eventSeqNumbers.get(selectedOrigDate) : null)
										) {
									Integer numMaxRepInstExistingEvent = null != selectedOrigDate && null != eventSeqNumbers.get(selectedOrigDate) ?
											Integer.valueOf(eventSeqNumbers.get(selectedOrigDate).getUpdateSeqNum()) : null;
											
									// Fields are copied only when the notice is newer than the
									// instance data from the child docs (SequenceNum or UpdateSeq
									// above its UpdateSeq), when it cancels or removes, or when a
									// ghost doc carries an equal sequence; otherwise only dates
									// and status are recorded.
									if((null == numMaxRepInstExistingEvent || tempSeqNum > numMaxRepInstExistingEvent) ||
											tempUpdateSeq > numMaxRepInstExistingEvent ||
											(postProcessStatusForEventService == 4) ||
											(postProcessStatusForEventService == 3) ||
											(postProcessStatusForEventService == 8)||
											(isGhostDoc && tempSeqNum == numMaxRepInstExistingEvent)) 
									{		
										ghosting1.getGhostedFields(docToGhost, cs, entry,
												ghostedEvent, true);
									}

									datesForGhosting.put(selectedOrigDate, ghosting1);
									unknownStatusDates.addAttendeeTransparency(postProcessStatusForTransService,
											startdatetime);
									unknownStatusDates.addEventStatus(postProcessStatusForEventService,
											startdatetime);
								}
							}

							// On Apple ActiveSync devices, unless the instance is an initial
							// cancel or a remove, the transparency becomes 3 for a cancel and 0
							// otherwise. The new value is set after this instance was recorded, so
							// it reaches the rescheduled dates below and resets on the next
							// notice.
							if (specificDeviceType.isAppleActiveSyncDevice() &&
									8 != postProcessStatusForEventService &&
									4 != postProcessStatusForEventService &&
									((Gatekeeper.CALENDAR_TENTATIVE_GHOSTING.isFeatureEnabled(cs.getActingUserName())) ||
									(435 > specificDeviceType.getSpecificDeviceType()))) { 
								
								//decline updates
								if (3 == postProcessStatusForEventService) {
									postProcessStatusForTransService = 3;
								} else {
									postProcessStatusForTransService = 0;
								}	
							} 
						}

						if (null == reschedOrigDates) {
							// A notice without RescheduleInstanceDates has nothing more to apply
							// beyond the selected instance.
							continue;
						}
						if (cs.hasField(docToGhost, "RescheduleStartDateTimes")
								&& cs.hasField(docToGhost, "RescheduleEndDateTimes")) {
							List<Date> newStartDates = cs.getField(docToGhost, "RescheduleStartDateTimes").getValues();
							List<Date> newEndDates = cs.getField(docToGhost, "RescheduleEndDateTimes").getValues();
							int tempSeqNum = cs.getFieldAsInteger(docToGhost, "SequenceNum");
							int tempUpdateSeq = cs.getFieldAsInteger(docToGhost, "UpdateSeq");
							for (Date origDate : reschedOrigDates) {
								//the selected instance was already handled above
								if (origDate.equals(selectedOrigDate)
										&& (postProcessStatusForEventService != 3
										|| !Gatekeeper.CALENDAR_BEST_FIT_PARENT.isFeatureEnabled())) {
									continue;
								}
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
											1553, 0, "Original date from notice=" + origDate);
								}
								GhostingInstances existingEvent = datesForGhosting.get(origDate);
								int[] parentMatch = NoticeEvent.findDateMatches(origDate, parentRescheduleInstanceDates);
								// A date neither in the parent nor already ghosted is ignored
								// unless the notice is an invite or "L" type, and a canceled ghost
								// is never overwritten by a later notice.
								if ((parentMatch[0] == -1 && null == existingEvent && !"I".equalsIgnoreCase(form)
										&& !"L".equalsIgnoreCase(form))
										|| (null != existingEvent && existingEvent.isCanceled())) {
									continue;
								}
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
											1564, 0, "Original date from notice found in parent: " + parentMatch[0]);
								}
								int[] childMatch = NoticeEvent.findDateMatches(origDate, reschedOrigDates);
								// childMatch indexes the new start and end lists, so those lists
								// must line up with RescheduleInstanceDates.
								if (childMatch[0] != -1) {
									if ( XLog.isLoggable(XLog.FINEST) ) {
										XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
												1570, 0, "Ghost match found, update GhostingInstances " + childMatch[0]);
									}
									GhostingInstances ghosting2 = new GhostingInstances(newStartDates.get(childMatch[0]),
											newEndDates.get(childMatch[0]), tempSeqNum, tempUpdateSeq, $WISLVal,
											docToGhost.getUniversalID(), postProcessStatusForEventService,
											cs.getFieldAsDate(docToGhost, "PostedDate"));
									if (ghosting2.replaceExistingEntry(existingEvent, form,
											eventSeqNumbers.get(origDate))) {
										Integer numMaxRepInstExistingEvent = null != eventSeqNumbers.get(origDate) ?
												Integer.valueOf(eventSeqNumbers.get(origDate).getUpdateSeqNum()) : null;

										if((null == numMaxRepInstExistingEvent || tempSeqNum > numMaxRepInstExistingEvent) ||
												tempUpdateSeq > numMaxRepInstExistingEvent ||
												(postProcessStatusForEventService == 3) ||
												(postProcessStatusForEventService == 4) ||
												(postProcessStatusForEventService == 8) ||
												(isGhostDoc && tempSeqNum == numMaxRepInstExistingEvent))
										{
											// When a rescheduled instance has no ghost yet,
											// earlier notices for that date are applied first so
											// this notice builds on their fields rather than on
											// the bare parent.
											if (!"0".equals(reschedWhich) && null == existingEvent) {
												existingEvent = applyAllPriorNoticesToGhost(cs,
														entry.getOtherSlaveDocs(), origDate, cs.getGUID(docToGhost),
														entry, noticesToProcess);
											}
											ghosting2.getGhostedFields(docToGhost, cs, entry, existingEvent,
													"0".equals(reschedWhich));
										}

										datesForGhosting.put(origDate, ghosting2);
										unknownStatusDates.addAttendeeTransparency(postProcessStatusForTransService,
												newStartDates.get(childMatch[0]));
										unknownStatusDates.addEventStatus(postProcessStatusForEventService,
												newStartDates.get(childMatch[0]));
									}
								}
							}
						} else if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1626, 0,
									"Notice document " + docToGhost.getUniversalID()
									+ " missing RescheduleStartDateTimes or RescheduleEndDateTimes fields. Cannot ghost notice.");
						}
					}

					// A revoke ghost is dropped when the per-instance data from the child docs was
					// posted after the revoke, so an older revoke never hides a newer instance; an
					// instance with no posted date on either side is kept.
					if(revokeFound && !datesForGhosting.isEmpty()) {
						//we need to validate the removed date associated with this "remove"
						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
									1636, 0,
									"check for old removes");
						}
						Iterator<Map.Entry<Date, GhostingInstances>> iter1 = datesForGhosting.entrySet().iterator();
						while(iter1.hasNext()) {
							Map.Entry<Date, GhostingInstances> entry2 = iter1.next();
							if(4 == entry2.getValue().getEventStatus()) {
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1643, 0,
											"removed status ghosted instance date " + entry2.getKey());
								}
								Date ghostedPostedDate = entry2.getValue().getPostedDate();
								EventInstanceSeqData valueP = eventSeqNumbers.get(entry2.getKey());
								if(null != valueP ) {
									Date childDoc = valueP.getPostedDate();
									if(null != childDoc && null != ghostedPostedDate && childDoc.after(ghostedPostedDate)) {
										if ( XLog.isLoggable(XLog.FINEST) ) {
											XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1654, 0,
													"childDoc with later posteddate instance.");
										}
										iter1.remove();
									}
									if ( null == ghostedPostedDate ) {
										List<String> relatedUNIDs = entry2.getValue().getRelatedUNIDs();
										if ( null != relatedUNIDs && !relatedUNIDs.isEmpty() && XLog.isLoggable(XLog.INFO) ) {
											XLog.zIMPLinfo(
											  "com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1662, 0,
											  "ghostPostedDate is null for event " + relatedUNIDs.get(relatedUNIDs.size() - 1));
										}
									}
								}
							}
						}
					}
				} else {
					//Non-Recurrence notice processing
					if ( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
								"ghostDatesIOS", 1673, 0,
								"ghost non-repeat");
					}

					// for non-repeating events (meetings and single instance events)
					// notices are ordered and processed in ascending order
					Document notice = null;

					Document masterEvent = entry.getMasterDoc();
					int seq = 0;
					int otherSeqNum = 0;
					int existingSeqNum = cs.getFieldAsInteger(masterEvent, "UpdateSeq");
								
					// A non-repeating event keeps its seeded ghost under the epoch date.
					GhostingInstances ghostedEvent = datesForGhosting.get(new Date(0L));
					for (Iterator iter = noticesToProcess.iterator(); iter.hasNext();) {
						Document docToGhost = (Document) iter.next();
						postProcessStatusForEventService = 0;

						// The notice is registered with the content store, which holds the Domino
						// objects it tracks.
						ContentStore.addDominoObject(docToGhost);

						final String form = cs.getFieldAsString(docToGhost, "NoticeType");
						final String orgStatus = cs.getFieldAsString(docToGhost, "ORGStatus");

						seq = cs.getFieldAsInteger(docToGhost, "SequenceNum");
						otherSeqNum = cs.getFieldAsInteger(docToGhost, "UpdateSeq");
						// Once the ghost is declined (status 5), notices at or below its sequence
						// number are not applied, except invites; the notice is still kept so the
						// declined status and transparency 4 reach all instances.
						if(null != ghostedEvent && 5 == ghostedEvent.getEventStatus() && seq <= ghostedEvent.getSeqNum()&&
							!"I".equals(form)	){
							if ( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1696, 0,
										"Event in decline state, notice not ghosted. " + form + ", " + seq + ", " + otherSeqNum + ", " + ghostedEvent.getSeqNum());
							}
							postProcessStatusForEventService = ghostedEvent.getEventStatus();

							postProcessStatusForTransService = 4;
							notice = docToGhost;
							continue;
						}


						if ("I".equalsIgnoreCase(form)
								|| "U".equalsIgnoreCase(form)
								|| "E".equalsIgnoreCase(form)
								|| "N".equalsIgnoreCase(form)
								|| ("S".equalsIgnoreCase(form) && "2".equals(orgStatus))) {
							if ( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1712, 0,
										"notice to ghost found " + form + ", " + seq + ", " +
												otherSeqNum + ", " + existingSeqNum);
							}
							notice = docToGhost;
						} else if ("C".equalsIgnoreCase(form) ||
								("S".equalsIgnoreCase(form) && "5".equals(orgStatus))) {
							notice = docToGhost;
							if ( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1720, 0,
										"notice to ghost(cancel) found " + form + ", " + seq + ", " +
												otherSeqNum + ", " + existingSeqNum);
							}
							postProcessStatusForEventService =
								(byte) (("C".equalsIgnoreCase(form)) ? 3
								: 4);
						}
					}

					// Only the last matching notice in the ascending list survives, so the newest
					// update, cancel or remove wins for a non-repeating event.
					if (null != notice) {
						// Set the transparency and eventStatus values for all
						// instances of this event.
						unknownStatusDates.setAllInstancesTransparencyOverride(postProcessStatusForTransService);
						unknownStatusDates.setAllInstancesEventStatusOverride(postProcessStatusForEventService);

						GhostingInstances ghosting = new GhostingInstances(
								cs.getFieldAsDate(notice, "STARTDATETIME"),
								cs.getFieldAsDate(notice, "EndDateTime"),
								cs.getFieldAsInteger(notice, "SequenceNum"),
								cs.getFieldAsInteger(notice, "UpdateSeq"),
								null, notice.getUniversalID(), postProcessStatusForEventService, null);
						//non-repeating doc date is the start date of the doc
						datesForGhosting.put(cs.getFieldAsDate(doc, "STARTDATETIME"), ghosting);
						// As in the recurring path, fields are copied only for a notice newer than
						// the master's UpdateSeq, or for a cancel or remove. Note seq and
						// otherSeqNum hold the last notice iterated, not necessarily the one kept.
						if ( (seq > existingSeqNum) ||
								(otherSeqNum > existingSeqNum) ||
								3 == postProcessStatusForEventService ||
								4 == postProcessStatusForEventService) {
							ghosting.getGhostedFields(notice, cs, entry, null, true);
						}
					}
				}
			} else {
				//NO notices to process
				if ( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1375, 0,
							"No unprocessed notices.");
				}
			}
		} catch(CanceledSyncException cse) {
			// A canceled sync is passed on unchanged so the whole sync stops.
			throw cse;
		} catch (NotesException e) {
			// Error 4812 is neither logged nor reset, so results built so far stay on the
			// container.
			if (4812 != e.id) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent",
							"ghostDatesIOS", 1758, 0,
							"Error getting status(" + e.id + ")", e);
				}
				eventContainer.ghostingDates = new HashMap<Date, GhostingInstances>();
				eventContainer.myAttendingStatus = new UnprocessedDates();
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent",
						"ghostDatesIOS", 1766, 0,
						"Error getting status", e);
			}
			eventContainer.ghostingDates = new HashMap<Date, GhostingInstances>();
			eventContainer.myAttendingStatus = new UnprocessedDates();
		}
		if ( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1771, 0,
					"calculated status: " + eventContainer.myAttendingStatus);
		}
	}
}
