/*
 * Moves calendar events and tasks between Domino documents and sync objects, in both directions.
 * On the way out, exportDoc first decides whether a document is ignored, turned into a delete, or
 * exported; exportEvent then reads it into an EventContainer and writes the TSSEvent and companion
 * properties into the SyncObj's action data. On the way in, findCorrespondingDoc reads the carried
 * event with readEvent, locates or creates the Domino document and caches the container on the
 * entry under "Event". importDoc reuses that cache, or reads the event again when nothing was
 * cached, and then writes, deletes or flags the entry for resync. Action data is held as two
 * parallel lists, field names and field values, paired by index, so every name added needs a value
 * at the same position.
 */
package com.pelrara.sync.dca.template;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.SyncObjWithDate;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventContainer;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.fieldmap.GenericCustomMapping;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesException;

/**
 * Mapping for calendar entries; the container that findCorrespondingDoc stores on an entry is read
 * back by importDoc for the same entry, so the two share state through Entry extra info.
 */
public class EventFinalize extends GenericCustomMapping {

	// NTS Event type
	public static final int ACTIONTAG_EVENT = -61;

	// NTS Task type
	private static final int ACTIONTAG_TASK = -62;

	// Categories type
	private static final int ACTIONTAG_CATEGORIES = -46;
	
	// Outlook status - accepted, declined, none
	private static final String ACTIONTAG_STATUS = "X-STARFISH-OUTLOOK-STATUS";

	// Is organizer owner flag
	private static final String ACTIONTAG_ORGANIZER_IS_OWNER = "X-IBM-ORGANIZER-IS-OWNER";

	// Event Type for meeting, appointment, etc.
	private static final String ACTIONTAG_EVENTTYPE = "X-IBM-EVENTTYPE";

	// UID of the real meeting document
	public static final String ACTIONTAG_REALMEETINGUNID = "X-IBM-MEETING-UNID";

	/**
	 * Text values for the organizer-is-owner property; setSyncObjEvent always writes one of the
	 * two whenever it writes an event.
	 */
	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";

	/** Key under which the read event container is kept as extra info on the entry */
	private static final String EXTRA_INFO_EVENT = "Event";

	// Line separator
	static final String crlf = ISyncConstants.CRLF;

	/** Reads the document into an event container and adds the event to the SyncObj */
	private EventContainer exportEvent(Entry entry, SyncObj syncObj) throws CAException, ComponentStoppedException {
		EventContainer eventContainer = new EventContainer();
		// The container is filled from the entry's Domino documents, the direction opposite to
		// readEvent, which fills it from sync data.
		eventContainer.init(entry, true);

		ContentStore cs = entry.getContentStoreContext();
		// Only Apple EAS 16.x devices get a real change check; every other device passes false to
		// toTSSEvent.
		boolean hasChanges = false;
		if (cs.getCafSession().isAppleEAS16xDevice()) {
			hasChanges = EventUtil.eventHasChanges(entry, cs);
		}
		TSSEvent tssEvent = eventContainer.toTSSEvent(hasChanges);
		// When no TSSEvent can be built, nothing is added to the SyncObj and the container is
		// still returned to the caller.
		if (tssEvent != null) {
			tssEvent.setRRuleUpdatedAdded(eventContainer.rruleUpdatedAdded);
			setSyncObjEvent(tssEvent, eventContainer, syncObj, entry.getRealEventUNID());

			String eventid = tssEvent.getEventID();
			if (eventid != null) {
				// Only event ids that look base64-encoded cause the separate event-id field to be
				// added; other ids travel only inside the TSSEvent.
				if (StringUtil.maybeBase64Encoded(eventid)) {
					//Ensure that EVENTID property exists in actionvals
					List<Object> fieldNames = syncObj.getData().getFieldNamesList();
					// Tag -265 is the field readEvent reads the event id from on import, where it
					// takes priority over the id inside the TSSEvent.
					Integer tagEventId = Integer.valueOf(-265);
					if (!fieldNames.contains(tagEventId)) {
						// The name is appended first and a value is appended in the branches
						// below, keeping the names and values lists paired by index.
						fieldNames.add(tagEventId);						
						if (cs.getCafSession().getTssDeviceType().isOutlookDevice()) {
							NotesCalendar notescal = null;
							NotesCalendarEntry calentry = null;
							try {
								notescal = cs.getNotesCal();
								String unid = null;
								String icaluid = null;
								Document masterDoc = entry.getMasterDoc();
								
								// Documents of form ILNT_Appointment point at their real
								// appointment through ILNT_ApptUNID; any other master document is
								// looked up in the calendar by its own UNID.
								if ("ILNT_Appointment".equals(masterDoc.getItemValueString("Form"))) {
									unid = masterDoc.getItemValueString("ILNT_ApptUNID");
								} else {
									unid = masterDoc.getUniversalID();
								}
								
								calentry = notescal.getEntryByUNID(unid);
								icaluid = calentry.getUID();
								// For Outlook devices the calendar entry's iCalendar UID replaces
								// the event id, both as the field value and on the TSSEvent, so
								// the device sees one consistent id.
								syncObj.getData().getFieldValuesList().add(new RawValue(icaluid, false));
							
								tssEvent.setUID(icaluid);
							} catch (NotesException e) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "exportEvent", 177, 0, "Attempt to get entry by UNID failed.  Will use eventid:" + eventid);
								}
								// When the calendar lookup fails, the encoded eventid is used
								// instead so the name added above still gets its value.
								syncObj.getData().getFieldValuesList().add(new RawValue(eventid));
							} finally {
								try {
									// Only the calendar object is recycled here, and a failure
									// while recycling is ignored.
									if (notescal != null) {
										notescal.recycle();
										notescal = null;
									}
								} catch (NotesException e) {}
							}
						} else {
							syncObj.getData().getFieldValuesList().add(new RawValue(eventid));
						}
					}
				}
			}
		}
		
		return eventContainer;
	}

	/** Finds a document for a syncObj; delegates to the static implementation,
	 * the time zone is not used. */
	@Override
	public String findCorrespondingDoc(SyncObj syncObj, Entry entry, TimeZone timeZone) {
		return sFindCorrespondingDoc(syncObj, entry);
	}

	/** Find the corresponding Domino doc when a new SyncObj comes down. 
	 * The event is read here and kept on the entry for the import. */
	private static String sFindCorrespondingDoc(SyncObj syncObj, Entry entry) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 226, 0);
		}

		String returnGuid = null;
		// Only information type -3, which readEvent maps to the event tag, goes through the
		// lookup; every other type simply gets a new document further down.
		if (syncObj.getInformationType() == -3) {
			try {
				// Read the supplied Event
				EventContainer eventContainer = readEvent(syncObj, entry);
				if (eventContainer != null) {
					// Keep the event on the entry for importDoc
					entry.setExtraInfo(EXTRA_INFO_EVENT, eventContainer);
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 237, 0, "eventContainer was null and shouldn't be");
					}
					return null;
				}

				// Attempt to find doc by GUID
				ContentStore cs = entry.getContentStoreContext();

				List<Event> eventList = eventContainer.getEventList();
				// Only the first event in the container supplies the device id used for the
				// lookup; all events are stamped with the result afterwards.
				Event event = eventList.get(0);
				if (event != null) {
					Document readdoc = null;
					String DevId = event.getEntryUNID();
					SyncObjStore sos = entry.getSessionInfo();
					// The session store maps a device id to a server UNID recorded earlier; with
					// no mapping the device id itself is tried as a UNID.
					String UID = sos.getUnid(DevId);
					if (UID == null) {
						UID = DevId;
					}
					// An empty id or "0" skips both lookups and goes straight to creating a new
					// document.
					if (UID != null && UID.length() > 0 && !UID.equals ("0")) {
						try {
							// Attempt to read by UNID
							readdoc = cs.getDocumentByGUID(UID);
							if (readdoc != null) {
								// A document without a form name is treated as not found and
								// recycled, which lets the ($ApptUNID) key lookup below run.
								String form = cs.getDocFormTypeName(readdoc);
								if (form == null || form.length() == 0) {
									ContentStore.recycleDominoObject(readdoc);
									readdoc = null;
								}
							}
						} catch (Exception e) {}
						if (readdoc == null) {
							// Attempt to read by ApptUNID key if we didn't read by UNID
							try {
								readdoc = cs.getDocumentByKey(UID, "($ApptUNID)");
							} catch (Exception e) {}
						}
						if (readdoc != null) {
							// We have a valid document
							entry.setDocument(readdoc);
							returnGuid = entry.getGUID();
						}
					}
					if (readdoc == null) {
						// Create a new document
						entry.createDocument();
						returnGuid = entry.getGUID();
						entry.getSessionInfo().putUnid (UID, returnGuid);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 305, 0, "added uid mapping for " + returnGuid);
						}
						sos.put(new SyncObjWithDate(syncObj, entry.getRealLastModified().getTime(),false,entry.isCompoundEntry())
								,syncObj.getParentFolderName(), (short) 2);
						entry.setResync();
					}
					// Every event in the container, not just the first, gets the server GUID and
					// the original device id, so import writes all of them against the same
					// document.
					Iterator<Event> it = eventList.iterator();
					while(it.hasNext()) {
						event = it.next();
						event.setEntryUNID(returnGuid);
						event.setDeviceUNID(DevId);
					}

				}
				// The GUID stays null when the first event in the list is null, because neither a
				// lookup nor a creation happens then.
				return returnGuid;
			} catch (ComponentStoppedException ex) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 326, 0, "Shutdown called", ex);
				}
			} catch (CanceledSyncException ex) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 330, 0, "Sync canceled", ex);
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 334, 0, "Exception trying to read document by key", e);
				}
			}
		} else {
			try {
				// Non-event types never look for an existing document; a new one is always
				// created.
				entry.createDocument();
				returnGuid = entry.getGUID();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "sFindCorrespondingDoc", 346, 0, "Exception trying to read document by key", e);
				}
			}
		}
		return returnGuid;
	}
	
	private void setSyncObjDelete(SyncObj syncObj) {
		// Turns the outgoing object into a delete; the parent folder is blanked just as
		// setSyncObjEvent does for a normal event.
		syncObj.setActionType(IActionTypes.ACTIONTYPE_DELETE);
		syncObj.setParentFolderName("");
	}


	/**
	 * propertyType is the boxed tag chosen by the overload below; it is cast to Integer to name
	 * the event value and compared with equals to pick the event-type branch.
	 */
	private void setSyncObjEvent(TSSEvent tssEvent, EventContainer eventContainer, SyncObj syncObj, Object propertyType, String realEventUNID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "EventFinalize", "setSyncObjEvent", 388, 0, realEventUNID);
		}
		if (tssEvent != null && eventContainer != null) {
			ActionDataObj actionData = syncObj.getData();
			// The event itself goes under the numeric tag; the other properties use string or
			// numeric names in the same names list.
			actionData.addFieldValue(((Integer)propertyType).intValue(), new RawValue(tssEvent));
			if (eventContainer.getCategory() != null) {
				actionData.addFieldValue(ACTIONTAG_CATEGORIES, new RawValue(eventContainer.getCategory()));
			}
			if (eventContainer.getStatus() != null) {
				actionData.addFieldValue(ACTIONTAG_STATUS, new RawValue(eventContainer.getStatus()));
			}
			if (eventContainer.isMeetingWithOwnerAsOrganizer()) {
				actionData.addFieldValue(ACTIONTAG_ORGANIZER_IS_OWNER, new RawValue(TRUE));
			} else {
				actionData.addFieldValue(ACTIONTAG_ORGANIZER_IS_OWNER, new RawValue(FALSE));
			}
			if (tssEvent.isEncrypted()) {
				// For an encrypted event the property carries the description length, for example
				// 3 for "abc", or -1 when there is no description.
				int bodySize = (tssEvent.getDescription() == null) ? -1 : (tssEvent.getDescription().length());
				actionData.addFieldValue("X-IBM-ENCRYPTED", new RawValue(bodySize));
			}
			// equals works here because the int constant is autoboxed to an Integer; a
			// propertyType of -62 compares equal and marks the item as TASK.
			if (propertyType.equals(ACTIONTAG_TASK)) {
				actionData.addFieldValue(ACTIONTAG_EVENTTYPE, new RawValue("TASK"));
			} else if (propertyType.equals(ACTIONTAG_EVENT)) {
				try {
					if (null != realEventUNID) {
						// The real meeting UNID is sent through Event.UidEncode, the counterpart
						// of the UidDecode calls that readEvent uses on ids coming back.
						actionData.addFieldValue(ACTIONTAG_REALMEETINGUNID, new RawValue (Event.UidEncode(realEventUNID)));
					}
					Event mainEvent = eventContainer.getEventList().get(0);
					String eventType = mainEvent.getEventType();
					// An empty event type is not written, so the device sees no event-type
					// property for that event.
					if (!"".equals(eventType)) {
						actionData.addFieldValue(ACTIONTAG_EVENTTYPE, new RawValue(eventType));
					}
				} catch (Exception err) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "setSyncObjEvent", 492, 0, "Unable to process eventType.");
					}
				}
			}
			
			syncObj.setParentFolderName("");
		}
	}
	private void setSyncObjEvent(TSSEvent tssEvent, EventContainer eventContainer, SyncObj syncObj, String realEventUNID) {
		Object propertyType = null;
		// The container's information type picks the tag: event id gives ACTIONTAG_EVENT, task id
		// gives ACTIONTAG_TASK, and any other type passes null.
		if (eventContainer.getInfoType() == ActionConstants.FIELD_TYPE_EVENT_ID) {
			propertyType = ACTIONTAG_EVENT;
		} else if (eventContainer.getInfoType() == ActionConstants.FIELD_TYPE_TASK_ID) {
			propertyType = ACTIONTAG_TASK;
		}
		setSyncObjEvent(tssEvent, eventContainer, syncObj, propertyType, realEventUNID);
	}

	/** Determines if this event (entry) has all instances cancelled or declined. */
	private boolean isEntryCompletelyCanceled(Entry entry) {
		
		// Return false if the form is task
		if (entry.getDocFormName() != null && entry.getDocFormName().equals("Task")) {
			// Tasks are never treated as cancelled, whatever their calendar fields hold.
			return false;
		}
		// The master document and every slave document are checked together; a single usable one
		// is enough to keep the entry.
		List<Document> allDocs = new ArrayList<Document>();
		allDocs.add(entry.getMasterDoc());
		if (entry.getSlaveDocs() != null) {
			allDocs.addAll(entry.getSlaveDocs());
		}
		Iterator<Document> i = allDocs.iterator();
		while(i.hasNext()) {
			Document doc = i.next();
			// Conflict documents are skipped, so an entry whose only valid dates sit on conflict
			// documents still counts as cancelled.
			if (!isConflictDoc(doc)) {
				if (hasValidCalendarDateTime(doc, entry.getContentStoreContext())) {
					// not completely cancelled if nonconflicting doc has a valid cal datetime
					return false;
				}
			}
		}
		// The diagnostic form lookup runs only when FINE logging is on, and its errors are logged
		// without changing the result.
		if (XLog.isLoggable(XLog.FINE)) {
			try {
				String masterDocForm;
				if (entry.getMasterDoc() == null) {
					masterDocForm = "Master Document was null";
				} else {
					masterDocForm = entry.getContentStoreContext().getFieldAsString(entry.getMasterDoc(), "Form");
				}
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "isEntryCompletelyCanceled", 559, 0, "Entry is considered completely cancelled.  Entry Form="+entry.getDocFormName()+", Master Doc form="+masterDocForm+", slave doc count=" + (allDocs.size()-1));
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "isEntryCompletelyCanceled", 564, 0, ex);
				}
			}
		}
		// Reached when no non-conflict document has a valid calendar date, including an entry
		// whose slave list is null and whose master has no dates.
		return true;
	}
	
	private boolean isConflictDoc(Document doc) {
		boolean isConflictDoc = false;
		try {
			// A NotesException while checking is treated as not a conflict, so the document is
			// still considered.
			isConflictDoc = doc.hasItem("$Conflict");
		} catch (NotesException e) {
			
		}
		return isConflictDoc;
	}
	
	/**
	 * A ghost document counts as valid without any dates when it has ILNT_CalendarDateTime, the
	 * session is a prime sync or supports ghosting, and the ghosting feature is enabled for the
	 * acting user.
	 */
	public static boolean hasValidCalendarDateTime(Document doc, ContentStore cs) {
		boolean ret = false;
		try {
			// If device supports initial ghosting don't need CDT
			if (doc.hasItem("ILNT_CalendarDateTime") &&
					(cs.getCafSession().getTSSSession().isPrimeSync() ||
							cs.getCafSession().supportsCalendarGhosting(true)) &&
							Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName())) {
				return true;
			}

			// Otherwise every CalendarDateTime value needs a non-empty date part; an empty or
			// missing list gives false.
			List<DateTime> cdtList = doc.getItemValue("CalendarDateTime");
			if (cdtList != null && !cdtList.isEmpty()) {
				ret = true; // assume success until we learn otherwise

				Iterator<DateTime> i = cdtList.iterator();
				// The loop keeps running after a failure so every DateTime is recycled; for
				// example, with two values where the second has no date part, ret ends false but
				// both are recycled.
				while(i.hasNext()) { // stop checking after first fail
					DateTime dt = i.next();
					if (ret) {
						String datePart = dt.getDateOnly();
						if (datePart==null || datePart.length()==0) {
							ret = false;
						}
					}
					ContentStore.recycleDominoObject(dt);
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "hasValidCalendarDateTime", 621, 0, e);
			}
			// Any exception, including one from the ghosting checks, makes the document count as
			// invalid.
			ret = false;
		}
		return ret;
	}
	
	/** Called to export Documents */
	@Override
	public boolean exportDoc(SyncObj syncObj, Entry entry) throws CAException, ComponentStoppedException {
		ContentStore cs = entry.getContentStoreContext();
		Document document = entry.getMasterDoc();

		// Check ghost documents first, then cancelled or declined events
		boolean isOutlook = cs.getCafSession().getTssDeviceType().isOutlookDevice();
		// Ghost documents with the feature on skip the cancellation check entirely; they are
		// ignored unless the sync is prime or the device is non-Outlook and supports ghosting.
		if (cs.hasField(document, "ILNT_CalendarDateTime") && 
				Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName())) {
			if (!cs.getCafSession().getTSSSession().isPrimeSync() &&
					(isOutlook || !cs.getCafSession().supportsCalendarGhosting(true))) {
				// device does not support initial ghosting, ignore the document
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 673, 0, "Ignore initial ghost document sync. Device does not support initial ghosting.");
				}
				syncObj.setIgnore(true);
			}
		} else if (!"3".equals(cs.getFieldAsString(document, "AppointmentType")) || 
				EventUtil.isChairCompare(cs.getFieldAsString(document, "Chair"), Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN())) {
			// Ensure that the event isn't cancelled or declined
			if (isEntryCompletelyCanceled(entry)) {
				// A fully cancelled or declined entry goes out as a delete rather than an event,
				// and export stops here.
				setSyncObjDelete(syncObj);
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 688, 0, "Event has been cancelled or declined. Converting Entry into a Delete SyncObj, GUID=" + syncObj.getGUID());
				}
				return true;
			}
		}

		boolean isRepeating = EventUtil.isRepeating(document, cs);
		// This outstanding-notices check applies only to non-repeating items for Outlook outside a
		// prime sync, that are not already ignored and whose device lacks ghosting support, and
		// only when the configuration flag is on.
		if (!syncObj.getIgnore() && isOutlook && !isRepeating && !cs.getCafSession().getTSSSession().isPrimeSync()) {
			if (!cs.getCafSession().supportsCalendarGhosting(false)) {
				if (Configuration.NTS_SKIP_OUTDATED_MEETINGS_TO_OUTLOOK.getBoolean()) {
					NotesCalendar notesCal = null;
					NotesCalendarEntry calEntry = null;
					Vector notices = null;
					try  {
						notesCal =cs.getNotesCal();
						// The calendar and entry are registered with ContentStore and also
						// recycled in the finally block.
						ContentStore.addDominoObject(notesCal);

						// Skip single meetings that still have outstanding notices
						calEntry = notesCal.getEntryByUNID(document.getUniversalID());
						ContentStore.addDominoObject(calEntry);
						try {
							notices = calEntry.getNotices();
							if (!notices.isEmpty()) {
								// Don't get meetings with outstanding notices
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 728, 0, "Ignore sync of event for single meeting with outstanding notices to Outlook.");
								}
								syncObj.setIgnore(true);
							}
						} catch (Exception e) {}
					} catch(NotesException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 743, 0, "Exception checking for outstanding notices from exportDoc.", e);
						}
					} finally {
						if (calEntry != null) {
							ContentStore.recycleDominoObject(calEntry);
						}
						if (notesCal != null) {
							ContentStore.recycleDominoObject(notesCal);
						}
					}
				}
			} 
		}

		// Check for slave doc and if a value for the "CalendarDateTime" field exists
		List <Document> allSlaveDocs = entry.getSlaveDocs();
		Value calendarDateTime = cs.getField(document, "CalendarDateTime");
		// A repeating event with no slave documents, no CalendarDateTime values and no ghost field
		// has no instances to send, so it becomes a delete.
		if ((allSlaveDocs == null || allSlaveDocs.isEmpty()) && isRepeating &&
				(calendarDateTime == null || calendarDateTime.getValues().size()==0) &&
				!cs.hasField(document, "ILNT_CalendarDateTime")) {
			// no CalendarDate and is repeating, delete
			setSyncObjDelete(syncObj);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 775, 0, "Invalid Event. Converting Entry into a Delete SyncObj, GUID=" + syncObj.getGUID());
			}
			return true;
		}
		
		try {
			// An Appointment whose ApptUNID differs from the entry GUID and was created under 2000
			// ms ago is examined; for example, created at 10:00:00.500 and checked at 10:00:01.800
			// gives 1300 ms, which qualifies.
			String apptunid = cs.getFieldAsString(document, "ApptUNID");
			String eventid = entry.getGUID();
			if (null != apptunid && !apptunid.equals(eventid) && "Appointment"
					.equalsIgnoreCase(entry.getDocFormName())) {
				Date createdDate = cs.getCreated(document);
				Date currentTime = new Date();
				long timeDiff = currentTime.getTime() - createdDate.getTime();
				if (timeDiff < 2000) {
					String apptType = cs.getFieldAsString(document, "AppointmentType");
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 800, 0, "Broken event within 2 sec of doc create time: "+
								"ApptUNID="+apptunid+", eventid="+eventid+", type="+apptType);
					}
					// Only AppointmentType "2" is turned into a delete; other types found by this
					// check continue to normal export.
					if ("2".equals(apptType)) {
						setSyncObjDelete(syncObj);
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 805, 0, "Deleting broken allDay event syncObj (2 sec within creation date).");
						}
						return true;
					}
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 813, 0, "Error checking for broken event.", ex);
			}
		}

		try {
			EventContainer eventContainer = exportEvent(entry, syncObj);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 823, 0, eventContainer);
			}
		} catch (CAException err) {
			// Recurring meeting with no valid instances
			if ((38 == err.getCaErrorCode()) ||
					(10 == err.getCaErrorCode())) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.template", "EventFinalize", "exportDoc", 832, 0, "Sending delete for event with no instances. GUID=" + syncObj.getGUID());
				}
				setSyncObjDelete(syncObj);
			} else {
				throw err;
			}
		}
		// Every path that does not throw reports true, whether the object was exported, ignored or
		// converted to a delete.
		return true;
	}

	/** Called to import Documents */
	@Override
	public boolean importDoc(SyncObj syncObj, Entry entry) throws CAException, ComponentStoppedException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "EventFinalize", "importDoc", 862, 0, entry);
		}

		// A delete action removes the Domino event and skips reading the event data.
		if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
			EventUtil.deleteEvent(entry.getContentStoreContext(), entry);
		} else {

			// Only event types are cached by findCorrespondingDoc, so tasks, and any entry without
			// a cache, are read from the sync data here.
			EventContainer eventContainer = (EventContainer)entry.getExtraInfo(EXTRA_INFO_EVENT);
			if (eventContainer == null) {
				eventContainer = readEvent(syncObj, entry);
			}

			// Cancels are processed only for attendee-side changes whose event has at least one
			// deleted exception.
			if (entry.isASAttendeeChange() && shouldProcessCancels(syncObj)) {
				EventUtil.processCancels(entry.getContentStoreContext(), entry);
			}
			
			if (eventContainer.canBeWrittenToDomino()) {
				if (entry.isASAttendeeChange()) {
					// On the attendee path, no updated document means the entry is marked not to
					// be updated; any update marks it for resync instead.
					if (!attendeeASUpdate(syncObj, entry, eventContainer)) {
						entry.setDoNotUpdate(true);
					} else {
						entry.setResync();
					}
				} else {
					// An adjusted container, or a repeating chair change with attachments, marks
					// the entry for resync but the event is still written below.
					if (eventContainer.wasAdjusted() ||
							(entry.isRepeatingChairChange() && entry.hasAttachments())) {
						entry.setResync();
					}
					try {
						eventContainer.toDomino(entry);
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.template", "EventFinalize", "importDoc", 919, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.template", "EventFinalize", "importDoc", 923, 0, e);
						}
					}
				}
			} else if (eventContainer.deleteFromOwner()) {
				EventUtil.deleteEvent(entry.getContentStoreContext(), entry);
			} else {
				// event doesn't fit domino logic, force a resync
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "importDoc", 935, 0, "EventContainer does not fit in Domino.. setting resync flag on entry.");
				}
				entry.setResync();
			}
			// The container's user error message is copied to the entry on every non-delete path.
			entry.setUserErrorMessage(eventContainer.getUserErrorMessage());
		}
		return true;
	}


	/** Reads the event carried in the SyncObj's action data */
	private static EventContainer readEvent(SyncObj syncObj, Entry entry)
	throws CAException,ComponentStoppedException {
		ContentStore cs = entry.getContentStoreContext();

		List<Object> syncProperties = syncObj.getData().getFieldNamesList();
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

		// Get the mail owner of the current database
		String usernameStr = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
		Value username = new Value(usernameStr, 8);

		// Determine action tag for event type
		Integer tagEvent = null;
		// Only information types -3 and -4 are accepted; any other type raises CAException 313
		// before the action data is read.
		if (syncObj.getInformationType() == -3) {
			tagEvent = Integer.valueOf(ACTIONTAG_EVENT);
		} else if (syncObj.getInformationType() == -4) {
			tagEvent = Integer.valueOf(ACTIONTAG_TASK);
		} else {
			String debugInfo = "Invalid InfoType="+syncObj.getInformationType();
			throw new CAException((short) 313, (short) 0, "", debugInfo);
		}

		// Get the TSSEvent
		TSSEvent tssEvent = null;
		int propertyIndexEvent = syncProperties.indexOf(tagEvent);
		// A tag whose index lies beyond the values list is treated as missing, which also raises
		// CAException 313 for the event.
		if (propertyIndexEvent >=0 && propertyIndexEvent < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexEvent);
			if (rawValue != null) {
				tssEvent = rawValue.getTSSEvent(null);
				if (tssEvent == null) {
					String debugInfo = "Invalid TSSEvent=NULL";
					throw new CAException((short) 313, (short) 0, "", "Invalid TSSEvent=NULL");
				}
			} else {
				String debugInfo = "Invalid RawValue=NULL";
				throw new CAException((short) 313, (short) 0, "", "Invalid RawValue=NULL");
			}
		} else {
			String debugInfo = "Action Tag not found, Tag="+tagEvent;
			throw new CAException((short) 313, (short) 0, "", debugInfo);
		}

		// Get categories
		String category = null;
		Integer tagCategory = Integer.valueOf(ACTIONTAG_CATEGORIES);
		int propertyIndexCategory = syncProperties.indexOf(tagCategory);
		// Categories are optional, and status is looked up by its string name rather than a
		// numeric tag.
		if (propertyIndexCategory >=0 && propertyIndexCategory < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexCategory);
			category = rawValue.toString();
		}

		// Get status
		String status = null;
		int propertyIndexStatus = syncProperties.indexOf(ACTIONTAG_STATUS);
		if (propertyIndexStatus >=0 && propertyIndexStatus < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexStatus);
			status = rawValue.toString();
		}

		// Get eventid
		String EventId;
		Integer tagEventId = Integer.valueOf(-265);
		int propertyIndexEventId = syncProperties.indexOf(tagEventId);
		// The separate event-id field, as added by exportEvent, takes priority; without it the
		// TSSEvent's own id is used, and either one is passed through UidDecode.
		if (propertyIndexEventId >=0 && propertyIndexEventId < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexEventId);
			EventId = Event.UidDecode(rawValue.toString());
		} else {
			EventId = Event.UidDecode(tssEvent.getEventID());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "readEvent", 1090, 0, "Using uid:" + EventId);
			}
		}
		
		// Only ActiveSync creates that carry attendees reach the invitation rules below.
		if (ActionConstants.SyncProtocol.ACTIVESYNC.equals(cs.getCafSession().getProtocolType()) &&
				IActionTypes.ACTIONTYPE_CREATE == syncObj.getActionType() &&
				tssEvent.getAttendeesCount() > 0) {
			if (!Configuration.NTS_AS_ALLOW_INVITATIONS.getBoolean()) {
				// With invitations disallowed, a meeting that has no server document loses its
				// attendees and message type 1 is sent; an existing document only gets message
				// type 0.
				Document serverDocExists = cs.getDocumentByGUID(EventId);
				if (null == serverDocExists) {
					// invitations are not allowed, drop the attendees of a meeting created on the device
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "readEvent", 1113, 0, "Clearing attendees from ActiveSync meeting created from device.");
					}
					tssEvent.clearAttendees();
					cs.sendMeetingMsg(tssEvent.getSubject(), usernameStr, (short) 1, cs.getCafSession().getLocale(), null);
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "readEvent", 1119, 0, "Sending update not supported msg for attendee side create.");
					}
					cs.sendMeetingMsg(tssEvent.getSubject(), usernameStr, (short) 0, cs.getCafSession().getLocale(), null);
					ContentStore.recycleDominoObject(serverDocExists);
				}
			} else if (cs.getCafSession().getTssDeviceType().isWindowsActiveSyncDevice() && tssEvent.getAttendeesCount() > 1) {
				Document serverDocExists = cs.getDocumentByGUID(EventId);
				if (null == serverDocExists) {
					// Drop the attendees of a meeting created on a Windows device
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.template", "EventFinalize", "readEvent", 1132, 0, "Clearing attendees from Windows ActiveSync meeting created from device.");
					}
					tssEvent.clearAttendees();
					cs.sendMeetingMsg(tssEvent.getSubject(), usernameStr, (short) 1, cs.getCafSession().getLocale(), null);
				}
			}
		}

		EventContainer eventContainer = new EventContainer();
		// The container is built from the decoded id, categories, status and the mailbox owner
		// value, together with the possibly trimmed TSSEvent.
		eventContainer.init(syncObj.getInformationType(), tssEvent, category, username, EventId, status, entry);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.template", "EventFinalize", "readEvent", 1141, 0, eventContainer);
		}
		return eventContainer;
	}
	
	protected static boolean shouldProcessCancels(SyncObj syncObj) {
		boolean hasDeletedException = false;
		List<Object> syncProperties = syncObj.getData().getFieldNamesList();
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();
		// Only the event tag is checked, so tasks and objects without a readable TSSEvent always
		// give false.
		int propertyIndexEvent = syncProperties.indexOf(Integer.valueOf(ACTIONTAG_EVENT));
		TSSEvent tssEvent = null;
		if (propertyIndexEvent >=0 && propertyIndexEvent < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexEvent);
			if (rawValue != null) {
				tssEvent = rawValue.getTSSEvent(null);				
			}
		}
		if (null != tssEvent) {
			List<TSSEvent> exceptions = tssEvent.getExceptionList();
			if (exceptions != null && !exceptions.isEmpty()) {
				Iterator iterator = exceptions.iterator();
				// The scan stops at the first exception marked deleted; one is enough to return
				// true.
				while (iterator.hasNext()) {
					TSSEvent exception = (TSSEvent)iterator.next();
					if (exception.getDeleted()) {
						hasDeletedException = true;
						break;
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.template", "EventFinalize", "shouldProcessCancels", 1185, 0, hasDeletedException);
		}
		return hasDeletedException;
	}
	
	protected static boolean attendeeASUpdate(SyncObj syncObj, Entry entry, EventContainer eventContainer) throws CAException, ComponentStoppedException {
		boolean eventUpdated = false;
		List<Object> syncProperties = syncObj.getData().getFieldNamesList();
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();
		int propertyIndexEvent = syncProperties.indexOf(Integer.valueOf(ACTIONTAG_EVENT));
		TSSEvent tssEvent = null;
		if (propertyIndexEvent >=0 && propertyIndexEvent < syncPropertyValues.size()) {
			RawValue rawValue = (RawValue)syncPropertyValues.get(propertyIndexEvent);
			if (rawValue != null) {
				tssEvent = rawValue.getTSSEvent(null);				
			}
		}
		if (null != tssEvent) {
			ContentStore cs = entry.getContentStoreContext();
			List <Document> slaves = entry.getSlaveDocs();
			// With slave documents each one is updated as an attendee-side instance; without them
			// the master document is updated as a non-repeating invitation.
			if (null != slaves) {
				List <Document> newChildren = new ArrayList<Document>();
				for (int i = 0; i < slaves.size(); i++) {
					Document slave = slaves.get(i);
					Event meetingDoc = Event.createEvent(ActionConstants.FIELD_TYPE_EVENT_ID);
					List <Document> addedChildren = new ArrayList<Document>();
					// Any documents created while updating a slave are collected and added to the
					// entry after every slave has been processed.
					boolean updated = meetingDoc.toDominoAttendeeAS(slave, entry.getContentStoreContext(), eventContainer, tssEvent, addedChildren, entry.getGUID());
					if (updated) {
						eventUpdated = true;
						EventUtil.trackEventChanges(slave, "Attendee event update", cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
					}
					if (!addedChildren.isEmpty()) {
						newChildren.addAll(addedChildren);
					}
				}
				// New children are added and tracked even when no slave reported an update, but
				// they do not by themselves make the method return true.
				if (!newChildren.isEmpty()) {
					for (Document child : newChildren) {
						entry.addSlaveDoc(child);
						EventUtil.trackEventChanges(child, "Attendee event update", cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
					}
				}				
			} else {
				Event meetingDoc = Event.createEvent(ActionConstants.FIELD_TYPE_EVENT_ID);
				boolean updated = meetingDoc.toDominoInviteNonRepeat(entry.getMasterDoc(), entry.getContentStoreContext(), eventContainer, tssEvent, entry.getGUID());
				if (updated) {
					eventUpdated = true;
					EventUtil.trackEventChanges(entry.getMasterDoc(), "Attendee event update", cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
				}
			}
		}
		// False when no TSSEvent is found or no document was updated, which importDoc turns into a
		// do-not-update flag.
		return eventUpdated;
	}
}
