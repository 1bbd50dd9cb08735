package com.pelrara.sync.dca.events;

import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;

public class CalendarEvent
	extends Event
	implements Cloneable
{
	
	private Map<String, Map<Date, GhostingInstances>> cacheOfGhostingInstancesByNotice = null;
	
	/*
	 * Returns two flags: [0] is set when the child's sequence data passes the check,
	 * [1] additionally requires every known instance in the reschedule dates to pass it.
	 */
	public static boolean[] seqOODCheck(
		int seqNumMaster,
		int updateSeqNumMaster,
		String childNoticeType,
		List<Document> noticesToMarkOOD,
		List<Date> childOfEventNoticesToMarkOOD,
		ContentStore cs,
		EventInstanceSeqData childSequenceData,
		boolean hasCalDateTime,
		Map<Date, EventInstanceSeqData> eventSeqData,
		boolean isRepeating)
	{
		boolean[] oodStatus = new boolean[2];
		
		oodStatus[0] = false;
		oodStatus[1] = false;
		
		// When the event already has a calendar date/time both flags stay false.
		if (!hasCalDateTime) {
			boolean disjoint = false;
			
			// The overlap check only matters for repeating exception notices with something to
			// mark; otherwise disjoint stays false and that branch relies on the other two
			// conditions.
			if (isRepeating && "E".equalsIgnoreCase(childNoticeType) && !noticesToMarkOOD.isEmpty()) {
				disjoint = disjointRescheduleDates(childOfEventNoticesToMarkOOD, noticesToMarkOOD, cs);
			}
			
			// A child passes if its sequence number reaches the master's and either number reaches
			// the master's update sequence, or, for an "E" notice, its update sequence alone
			// reaches the master's and the master was never rescheduled separately, there are no
			// notices to mark, or their dates don't overlap.
			if ((childSequenceData.getSeqNum() >= seqNumMaster &&
				(childSequenceData.getSeqNum() >= updateSeqNumMaster ||
				childSequenceData.getUpdateSeqNum() >= updateSeqNumMaster)) ||
				("E".equalsIgnoreCase(childNoticeType) &&
				childSequenceData.getUpdateSeqNum() >= updateSeqNumMaster &&
				(seqNumMaster == updateSeqNumMaster || noticesToMarkOOD.isEmpty() || disjoint))){
				oodStatus[0] = true;
				oodStatus[1] = true;
				
				if (null != childOfEventNoticesToMarkOOD) {
					for (Date currentDate : childOfEventNoticesToMarkOOD) {
						
						// Dates with no recorded sequence data are ignored, so [1] stays true for
						// them; only a known instance that fails the same test clears it.
						EventInstanceSeqData instanceData = eventSeqData.get(currentDate);
						if ((null != instanceData) && 
							(!(((instanceData.getSeqNum() >= seqNumMaster) && 
							((instanceData.getSeqNum() >= updateSeqNumMaster) || 
								(instanceData.getUpdateSeqNum() >= updateSeqNumMaster))) || 
							("E".equalsIgnoreCase(childNoticeType) &&
							instanceData.getUpdateSeqNum() >= updateSeqNumMaster &&
							(seqNumMaster == updateSeqNumMaster || noticesToMarkOOD.isEmpty() || disjoint))))) { 
							oodStatus[1] = false;
							break;
						}
					}
				}
			}
			
		}
		return oodStatus;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean disjointRescheduleDates(List<Date> reschedDates, List<Document> docList, ContentStore cs)
	{
		// Starts true so that a null or empty list, or notices without reschedule dates, count as
		// disjoint.
		boolean disjoint = true;
		
		try {
			if (null != docList) {
				for (Document checkDoc : docList) {
					Value checkDocDates = cs.getField(checkDoc, "RescheduleInstanceDates" );
					if (null != checkDocDates && checkDocDates.size() > 0) {
						
						List<Date> currentDates = checkDocDates.getValues();
						
						if (!Collections.disjoint(reschedDates, currentDates)) {
							disjoint = false;
							break;
						}
					}
				}
			}
		} catch (Exception exDisjoint) {
			
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "CalendarEvent", "disjointRescheduleDates", 4662, 0, "disjoint check failure", exDisjoint);
			
			// A failure while reading fields is treated as overlapping, the conservative answer
			// for the caller's test.
			disjoint = false;
		}
		
		return disjoint;
	}
	
	
	@SuppressWarnings("unchecked")
	private GhostingInstances applyAllPriorNoticesToGhost(
		ContentStore cs, 
		List<Document> recurNotices, 
		Date childOfEventInstanceDate, 
		String parentUNID,
		Entry parentEventEntry,
		List<Document> skipRemaining) 
	{
		Map<Date, GhostingInstances> instancesBeingGhosted = new HashMap<>();
		
		try {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4699, 0, parentUNID, childOfEventInstanceDate);
			
			// The cache is built once per object from the first call's notices; later calls only
			// look up and ignore the notices passed in.
			if (null != cacheOfGhostingInstancesByNotice) {
				return this.getGhostingInstanceFromCache(childOfEventInstanceDate, parentUNID);
			}
			
			cacheOfGhostingInstancesByNotice = new LinkedHashMap<>();
			
			if (null != recurNotices && !recurNotices.isEmpty()) {
				
				for (Document currentNotice : recurNotices)
				{
					String rescheduleType = cs.getFieldAsString(currentNotice, "RescheduleWhich");
					// A notice in skipRemaining whose RescheduleWhich is not "0" closes the
					// current group: everything ghosted so far is stored under that notice's GUID
					// and a fresh map starts. Lookups by parent UNID then see only the state built
					// before that notice.
					if (!"0".equals(rescheduleType) && null != skipRemaining && skipRemaining.contains(currentNotice)) {
						cacheOfGhostingInstancesByNotice.put(cs.getGUID(currentNotice), instancesBeingGhosted);
						instancesBeingGhosted = new HashMap<>();
					}
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4729, 0, "NoticeToProcess unid: " + cs.getGUID(currentNotice) );
					
					String noticeType = cs.getFieldAsString(currentNotice, "NoticeType");
					byte statusType = 0;
					
					if ("C".equalsIgnoreCase(noticeType)) {
						statusType = 3;
					} else if ("S".equalsIgnoreCase(noticeType)) {
						statusType = 4;
					}
					
					// Only these notice types are applied; statusType stays 0 for I, U, E and N.
					if (!("I".equalsIgnoreCase(noticeType) || 
						"U".equalsIgnoreCase(noticeType) || 
						"E".equalsIgnoreCase(noticeType) ||
						"N".equalsIgnoreCase(noticeType) ||
						"S".equalsIgnoreCase(noticeType) ||
						"C".equalsIgnoreCase(noticeType)))
						continue;
					
					int seqNum = cs.getFieldAsInteger(currentNotice, "SequenceNum");
					int updateSeqNum = cs.getFieldAsInteger(currentNotice, "UpdateSeq");
					
					Value instanceDateValues = cs.getField(currentNotice, "RescheduleInstanceDates");
					
					if (null != instanceDateValues && instanceDateValues.size() != 0) {
						List<Date> rescheduleInstances = instanceDateValues.getValues();
						if (null != rescheduleInstances) {
							for (Date rescheduleInstanceDate : rescheduleInstances) {
								
								Value CSWISL = null;
								
								boolean selectedDate = true;
								
								// For a range reschedule only the date matching
								// RepeatInstanceDates is the selected one; the other dates carry
								// $CSWISL so per-instance sequence data can be used.
								if (!"0".equals(rescheduleType)) {
									Date repeatInstanceDates = cs.getFieldAsDate(currentNotice, "RepeatInstanceDates");
									if (!rescheduleInstanceDate.equals( repeatInstanceDates)) {
										selectedDate = false;
										CSWISL = cs.getField(currentNotice, "$CSWISL" );
									}
								}
								
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4778, 0, "Date: " + rescheduleInstanceDate + "Type: " + rescheduleType + ", is selected date: " + selectedDate );
								
								GhostingInstances newGhost = new GhostingInstances(null, null, seqNum, updateSeqNum, CSWISL,
									cs.getGUID(currentNotice), statusType, cs.getFieldAsDate(currentNotice, "PostedDate"));

								// Falls back to earlier groups in the cache so a new notice is
								// compared against the latest prior state of that date.
								GhostingInstances currentGhost = instancesBeingGhosted.get(rescheduleInstanceDate);
								if (null == currentGhost) {
									currentGhost = getGhostingInstanceFromCache(rescheduleInstanceDate, null);
								}
								
								boolean replaceOldWithNew = newGhost.replaceExistingEntry(
									currentGhost, noticeType, null);
								
								// The loser is dropped; the winner copies its ghosted fields and
								// may build on the replaced entry.
								if (replaceOldWithNew) {
									newGhost.getGhostedFields(currentNotice, cs, parentEventEntry, currentGhost, selectedDate);
									instancesBeingGhosted.put(rescheduleInstanceDate, newGhost);
								}
							}
						}
					}
					else {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4756, 0, "skipping, no RescheduleInstanceDates in notice." );
					}
				}
			}
			else {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4714, 0, "No notices returned" );
			}

		} catch (CanceledSyncException cancelErr) {
			// Cancellation must reach the caller; any other error is logged and whatever was
			// cached so far is still used.
			throw cancelErr;
		} catch (Exception exerr) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4810, 0, "Error processing notices", exerr);
		}
		return this.getGhostingInstanceFromCache(childOfEventInstanceDate, parentUNID);
	}
	
	/**
	 * Looks up the ghost for a date. With a parent UNID, its group is tried first; a missing group
	 * returns null. Otherwise groups are scanned in insertion order, keeping the last match,
	 * stopping at the parent's group so later notices are not seen.
	 */
	private GhostingInstances getGhostingInstanceFromCache(Date instanceDate, String parentUNID)
	{
		GhostingInstances returnVal = null;
		if (null != cacheOfGhostingInstancesByNotice && null != instanceDate) {
			if (null != parentUNID) {
				Map<Date, GhostingInstances> allInstanceDates = cacheOfGhostingInstancesByNotice.get(parentUNID);
				if (null == allInstanceDates) {
					return returnVal;
				}
				returnVal = allInstanceDates.get(instanceDate);
			}

			if (null == returnVal) {	
				for (Map.Entry<String, Map<Date, GhostingInstances>> keysToSearch : cacheOfGhostingInstancesByNotice.entrySet()) {
					Map<Date, GhostingInstances> keyValue = keysToSearch.getValue();
					
					GhostingInstances potential = keyValue.get(instanceDate);
					if (null != potential)
						returnVal = potential;
					
					if (null != parentUNID && parentUNID.equals(keysToSearch.getKey()))
						break;
				}
			}
		}
		return returnVal;
	}
	
	public static boolean isNoticeOOD(
		ContentStore cs,
		List<Document> childOfAllNotices,
		Document currentNotice)
		throws NotesException, CAException
	{
		boolean returnVal = false;
		List<String> oodNotices = new ArrayList<>();

		// Runs the full out-of-date pass into a scratch list and only checks whether this notice's
		// UNID ended up in it.
		removeOODNotices(cs, childOfAllNotices, Configuration.NTS_IOS_CALENDAR_07_REMOVE.getBoolean(), oodNotices, null, 
			EventUtil.isRepeating(currentNotice, cs), true);
		
		if (oodNotices.contains(currentNotice.getUniversalID()))
			returnVal = true;

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "CalendarEvent", "isNoticeOOD", 4896, 0, returnVal);
		}
		
		return returnVal;
	}
	
	
	
	public static void markNoticeOOD(
		ContentStore cs,
		Document currentChildNotice,
		boolean remove,
		List<Document> childOfAllNotices,
		List<String> removedNoticesByUNID,
		boolean removeInvite,
		boolean removeUpdates) 
		throws CAException, NotesException 
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "markNoticeOOD", 4927, 0, cs.getGUID(currentChildNotice), currentChildNotice.hashCode());
		
		if (remove) {
			cs.removeDocumentFromFolder(currentChildNotice, "($Inbox)");
		}
		
		// The OOD timestamp is written once; a notice that already has it is not updated again.
		if (removeUpdates && !cs.hasField(currentChildNotice, "ILNT_OODNotice")) {
			
			cs.setField(currentChildNotice, "ILNT_OODNotice", new Date());
			cs.updateDocument(currentChildNotice);
		}
		
		String noticeType = cs.getFieldAsString(currentChildNotice, "NoticeType");
		
		// Cancels, and invites or ones in S state unless removeInvite is set, stay in the working
		// list and are not reported as removed; all other types are dropped from both.
		if (!("C".equalsIgnoreCase(noticeType) || (!removeInvite && 
			("S".equalsIgnoreCase(noticeType) || "I".equalsIgnoreCase(noticeType))))) 
		{
			if (null != childOfAllNotices)
				childOfAllNotices.remove(currentChildNotice);
			
			if (null != removedNoticesByUNID)
				removedNoticesByUNID.add(currentChildNotice.getUniversalID());
		}
	}
	
	
	/**
	 * Fills eventSeqData with sequence data per instance date. Returns true only when some data
	 * was collected for a repeating event with children, or always for a single event unless an
	 * error occurs; the master-only repeating path returns false even when it fills the map.
	 */
	@SuppressWarnings("unchecked")
	public static boolean getEventSeqNumbers( 
		Document calendarEventMasterDoc,
		List<Document> childOfEvents, 
		ContentStore cs,
		boolean isRepeating,
		Map<Date, EventInstanceSeqData> eventSeqData,
		Document childeventIncomingNoticeForParticipantResponse,
		List<Date> childOfEventReschedInstanceDates,
		List<Date> childOfEventRepeatDates)
	{
		boolean successfullyParsedSeqData = false;
		try {
			
			Document checkForInstances = null;

			if (isRepeating) {
				if (null != childOfEvents) {
					for (Document childOfEvent : childOfEvents) {
						if (cs.hasField(childOfEvent, "RepeatInstanceDates" )) {
							List<Date> childEventRepeatInstanceDates = cs.getField(childOfEvent, "RepeatInstanceDates").getValues();
							// Both date lists are filled together so they stay index-aligned when
							// both are supplied.
							if (null != childOfEventReschedInstanceDates && null != childOfEventRepeatDates) {
								childOfEventReschedInstanceDates.addAll(childEventRepeatInstanceDates);
								if (cs.hasField(childOfEvent, "STARTDATETIME" )) {
									childOfEventRepeatDates.addAll(cs.getField(childOfEvent, "STARTDATETIME").getValues());
								}
							}	
							Integer childEventUpdateSeqNum = cs.getFieldAsInteger(childOfEvent, "UpdateSeq");
							Integer childEventSeqNum = cs.getFieldAsInteger(childOfEvent, "SequenceNum");
							Date childPostedDate = cs.getFieldAsDate(childOfEvent, "PostedDate");
							String noticeType = cs.getFieldAsString(childOfEvent, "NoticeType");
							String keepPosted = cs.getFieldAsString(childOfEvent, "KeepPosted");
							int testMaxCSWSL = 0;
							
							testMaxCSWSL = EventUtil.getHighestCSWSL(childOfEvent, cs);
							
							// The update sequence is raised to the highest per-instance value, so
							// a newer instance update counts as newer for the whole child.
							if (childEventUpdateSeqNum < testMaxCSWSL)
								childEventUpdateSeqNum = testMaxCSWSL;
							
							String form = cs.getFieldAsString( childOfEvent, "Form" );
							boolean onCalendar = cs.hasField(childOfEvent, "CalendarDateTime" ) && "Appointment".equals(form);
							// A later child with the same date overwrites an earlier one, so the
							// order of childOfEvents decides.
							for (Date childEventDate : childEventRepeatInstanceDates) {
								eventSeqData.put(childEventDate, new EventInstanceSeqData(childEventSeqNum, childEventUpdateSeqNum, childPostedDate, noticeType, onCalendar, keepPosted));
							}
						}
					}
					if (!eventSeqData.isEmpty()) {
						successfullyParsedSeqData = true;

						// The lists are only swapped for the master's when they still line up
						// one-to-one.
						if (null != childOfEventRepeatDates && null != childOfEventReschedInstanceDates &&
							!childOfEventReschedInstanceDates.isEmpty() && 
							childOfEventReschedInstanceDates.size() == childOfEventRepeatDates.size()) {
								
							List<Date> masterDatesRepeatInstances = null;
							List<Date> masterDatesRepeatDates = null;
								
							if (cs.hasField(calendarEventMasterDoc, "RepeatDates" )) {
								masterDatesRepeatInstances = cs.getField(calendarEventMasterDoc, "RepeatDates" ).getValues();
									
								if (cs.hasField(calendarEventMasterDoc, "RepeatInstanceDates" )) {
									masterDatesRepeatDates = cs.getField(calendarEventMasterDoc, "RepeatInstanceDates" ).getValues();
								} else {
									// Without RepeatInstanceDates the master's RepeatDates serve
									// as both lists.
									masterDatesRepeatDates = masterDatesRepeatInstances;
								}
									
								// Master dates replace the children's only when the master knows
								// more instances, e.g. 5 master dates against 3 child dates.
								if (masterDatesRepeatInstances.size() > childOfEventRepeatDates.size())
								{
									childOfEventRepeatDates.clear();
									childOfEventReschedInstanceDates.clear();
										
									childOfEventRepeatDates.addAll(masterDatesRepeatInstances);
									childOfEventReschedInstanceDates.addAll(masterDatesRepeatDates);
								}

								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "getEventSeqNumbers", 5086, 0, "repeatDates: " 
										+ childOfEventRepeatDates);
								}
								
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "getEventSeqNumbers", 5087, 0, "repeatInstanceDates: " 
											+ childOfEventReschedInstanceDates);
								}
							}
						}
					}
				}
				else {
					if (cs.hasField(calendarEventMasterDoc, "RepeatInstanceDates" ) && cs.hasField(calendarEventMasterDoc, "ILNT_CalendarDateTime")) {
						List<Date> eventRescheduleInstanceDates = cs.getField(calendarEventMasterDoc, "RepeatInstanceDates" ).getValues();
						Integer childEventUpdateSeqNum = cs.getFieldAsInteger(calendarEventMasterDoc, "UpdateSeq");
						Integer childEventSeqNum = cs.getFieldAsInteger(calendarEventMasterDoc, "SequenceNum");
						String noticeType = "";
						// A participant's incoming reply supplies the notice type; the sequence
						// numbers still come from the master.
						if (null == childeventIncomingNoticeForParticipantResponse) {
							noticeType = cs.getFieldAsString(calendarEventMasterDoc, "NoticeType");
						} else {
							noticeType = cs.getFieldAsString(childeventIncomingNoticeForParticipantResponse, "NoticeType");
						}
						for (Date eventDate : eventRescheduleInstanceDates) {
							eventSeqData.put(eventDate, new EventInstanceSeqData(
								childEventSeqNum, childEventUpdateSeqNum, null, noticeType, false, "1"));
						}
					}
				}				
			} 
			else {
				
				if (null == childeventIncomingNoticeForParticipantResponse) {
					checkForInstances = calendarEventMasterDoc;
				} else {
					checkForInstances = childeventIncomingNoticeForParticipantResponse;
				}

				Integer childEventUpdateSeqNum = cs.getFieldAsInteger(checkForInstances, "UpdateSeq");
				Integer childEventSeqNum = cs.getFieldAsInteger(checkForInstances, "SequenceNum");
				Date childPostedDate = cs.getFieldAsDate(checkForInstances, "PostedDate");
				String noticeType = cs.getFieldAsString(checkForInstances, "NoticeType");
				String keepPosted = cs.getFieldAsString(checkForInstances, "KeepPosted");
				int testMaxCSWSL = 0;
				
				testMaxCSWSL = EventUtil.getHighestCSWSL(checkForInstances, cs);
				
				if (childEventUpdateSeqNum < testMaxCSWSL)
					childEventUpdateSeqNum = testMaxCSWSL;
				
				String form = cs.getFieldAsString( checkForInstances, "Form" );
				
				// A single event is stored under epoch date 0 as its one key.
				eventSeqData.put(new Date(0), new EventInstanceSeqData(childEventSeqNum, 
					childEventUpdateSeqNum, childPostedDate, noticeType, 
					cs.hasField(checkForInstances, "CalendarDateTime" ) && "Appointment".equals(form), keepPosted));
				successfullyParsedSeqData = true;
			}
		}
		catch (Exception exerr) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca.events", "CalendarEvent", "getEventSeqNumbers", 5149, 0, "Failed to get sequence data for children.", exerr);
		}
		return successfullyParsedSeqData;
	}
	
	@SuppressWarnings("unchecked")
	public void createInitialGhostInstances(
		Map<Date, EventInstanceSeqData> childOfEventSeqNumbers,
		Map<Date, GhostingInstances> datesForGhosting) {

		// Null or empty input leaves datesForGhosting unchanged.
		if (null == childOfEventSeqNumbers || childOfEventSeqNumbers.isEmpty())
			return;
		
		Iterator<Date> iterator = childOfEventSeqNumbers.keySet().iterator();
		
		while (iterator.hasNext()) {
			Date currentDate = iterator.next();
			EventInstanceSeqData currentSeqData = childOfEventSeqNumbers.get(currentDate);
			
			byte statusType = 0;
			
			if ("C".equalsIgnoreCase(currentSeqData.noticeType)) {
				statusType = 6;
			} else if ("R".equalsIgnoreCase(currentSeqData.noticeType)) {
				statusType = 5;
			} else if ("D".equalsIgnoreCase(currentSeqData.noticeType)) {
				statusType = 7;
			} 

			// Only C, R and D notices get an initial ghost; other dates are left for later notices
			// to fill in.
			if (statusType > 0) {

				GhostingInstances newGhost = new GhostingInstances(
					currentDate, currentDate, currentSeqData.getSeqNum(), currentSeqData.getUpdateSeqNum(),
					null, null, statusType, currentSeqData.getPostedDate());
				
				datesForGhosting.put(currentDate, newGhost);
			}
		}
	}
}
