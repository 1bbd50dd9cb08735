package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.EventExists;
import com.pelrara.sync.db.queries.GetInviteeStatus;
import com.pelrara.sync.db.queries.InviteeStatusInsert;
import com.pelrara.sync.db.queries.InviteeStatusUpdateStatus;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.CalInstanceDateMap;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncLogUserData;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;

public class EventContainer implements ISyncLogUserData {
    static final String ALARM_FOLDER = "($Alarms)";

    /**
     * Records where the container was filled from. getCategory uses it to choose between the
     * explicit category and the main event's category, and logs an error while it is still
     * SOURCE_NONE.
     */
    private static final int SOURCE_NONE      = 0;
    private static final int SOURCE_DOMINO    = 1;
    private static final int SOURCE_TSS       = 2;

    /**
     * Index 0 is always the main event and the rest are the instances, so repeats(),
     * groupEventsForDomino, hasAttendees, updateEventAttendees and findPriorSlave all skip the
     * first element. A non-repeating event still yields two entries: the main event followed by
     * its single instance, which can be the very same object.
     */
    protected final List<Event> eventList = new ArrayList<Event>();
    private int source = SOURCE_NONE;

    private String category = null;
    private String status = null;
    /**
     * Canonical form of the mail owner's name. It is set in the Entry init and compared against
     * the organizer in isMeetingWithOwnerAsOrganizer; it keeps its default value when the name
     * cannot be created.
     */
    private String ownerCanonical = "";
    static final String crlf = System.getProperty("line.separator");
    /**
     * Created only by the TSSEvent init. Most of the getters below fall back to null, false or a
     * fixed default when it is missing, but canBeWrittenToDomino and getUserErrorMessage call it
     * directly and therefore need that init first.
     */
    private IncomingEventAdjuster adjuster = null;
    /**
     * Set only by the Entry init, and only when there is more than one child event.
     * createRecurring reads its rule, cancels, reschedules and hits, so toTSSEvent relies on it
     * for repeating events.
     */
    protected TSSRecurringGenerator recgen = null;
    /**
     * Zone used to rebuild the recurrence rule. It starts as the parent event's zone and is
     * replaced by the entry's preferred zone when that string converts to a zone.
     */
    TimeZone timezone = null;

    /**
     * Attendee fields that are copied from prior to new child documents, copied up to the master
     * when a non-meeting gains attendees, merged across prior children for some devices, and
     * checked by hasAttendees(Document, ContentStore).
     */
    static final String [] copyFields = {"RequiredAttendees", "OptionalAttendees", "FYIAttendees", "AltRequiredNames", "AltFYINames", "AltOptionalNames"};
    /**
     * Invitee status keyed by normalized invitee name. The null key holds a marker entry that
     * processExistingResponses sets for status 20; the Entry init reads it to decide whether
     * counters are resynced.
     */
    private Map<String, InviteeStatus> inviteeStatus = new HashMap<String, InviteeStatus> ();
    public Map <Date, Integer> instanceSeqNums = new HashMap <Date, Integer>();
    public UnprocessedDates myAttendingStatus = null;
    /**
     * Public and never assigned in this class. When it is non-null it turns on instance date map
     * maintenance in the Entry init, and findBestFitParent uses its entries to mark instances as
     * not accepted or canceled.
     */
    public Map<Date, GhostingInstances> ghostingDates = null;

    // indexes into rruleUpdatedAdded
    public static final int RRULE_UPDATED = 0;
    public static final int RRULE_ADDED = 1;
    /**
     * Two flags indexed by RRULE_UPDATED and RRULE_ADDED. The Entry init sets both for a single
     * repeating document, or replaces the whole array with the result of
     * createOrUpdateInstanceDateMapping when there are several children.
     */
    public boolean[] rruleUpdatedAdded = {false, false};
    public boolean isMailOwnerChair = false;
    private boolean EAS16_or_HTMO_allInstance = false;
    /**
     * Result of EventUtil.anyUpdateChanges against the stored child compared in the TSSEvent init;
     * it is passed on to buildEAS16AllInstanceNotices.
     */
    private boolean EAS16_anyUpdates = false;
    /**
     * Main event start date of the incoming TSSEvent. It is kept only when the stored entry has
     * more than one child document.
     */
    private TSSDateFormat HTMO_mainStartDate = null;
    /** Instance dates whose exception from the device deletes them (no child is made for them). */
    private final List<Date> deletedInstanceDates = new ArrayList<Date>();
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). It is used for the once-a-day resync stamp
     * and for the invitee status purge buffer.
     */
    static final long dayMilliseconds = 86400000L;


    /**
     * Reads the entry without loading invitee status.
     */
    public void init(Entry entry) throws CAException, ComponentStoppedException {
        init(entry, false);
    }

    /**
     * Builds the list from stored documents. A parent Event is made from the master document and
     * asked for its children. With no children the entry is rejected unless the parent may stand
     * in as its own child. With one child, that child becomes the main event. With several, the
     * recurrence is rebuilt from their start dates and the main event is picked by best-fit parent
     * or by the document holding the most rule hits. The main event is added first and every child
     * after it, so the main event can appear twice.
     */
    public void init(Entry entry, boolean getInviteeStatus) throws CAException, ComponentStoppedException {
        source = SOURCE_DOMINO;
        ContentStore cs = entry.getContentStoreContext();
        Document masterDoc = entry.getMasterDoc();

        String mailOwner = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
        // Decides from the Chair field and the mail owner's common name whether the owner chairs
        // this event. Later branches for invitee status and for resync notices depend on this
        // flag.
        isMailOwnerChair = EventUtil.isChairCompare(cs.getFieldAsString(masterDoc, "Chair"), mailOwner);

        try{
        	// A failure to build the name is only logged, and ownerCanonical keeps its default
        	// value.
        	Name owner = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(mailOwner);
        	ownerCanonical = owner.getCanonical();
            ContentStore.recycleDominoObject(owner);
        }catch(Exception e){
        	if( XLog.isLoggable(XLog.SEVERE))
        		XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "init", 178, 0, e);
        }
        // create parent
        String docFormName = entry.getDocFormName();
        // The form name chooses which Event subclass is created. Its init reads the master
        // document, and its zone becomes the default zone for the recurrence.
        Event parentEvent = Event.createEvent(docFormName);
        parentEvent.init(this, entry, masterDoc, cs);
        timezone = parentEvent.getTimeZone();
        // The preferred zone replaces the default only when the string converts to a zone; a
        // string that does not convert leaves the parent's zone in place.
        if (null != entry.getPreferredTimezoneStr()) {
        	TimeZone preferredTimezone = TimeZoneUtil.timeZoneString2TimeZone(entry.getPreferredTimezoneStr());
        	if (null != preferredTimezone) {
        		timezone = preferredTimezone;
        		if (XLog.isLoggable(XLog.FINEST))
        			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 210, 0, "using preferredTimezoneStr " + entry.getPreferredTimezoneStr());
        	}
        }

        // get children
        SortedSet<Event> childEvents = parentEvent.getChildren(entry);
        if (childEvents.size() == 0){
        	// The parent may stand in as its own child only when the owner is not the chair, the
        	// entry type is '3' and the session is a prime sync. Every other childless entry
        	// throws once the notices below have been stamped.
        	if (isMailOwnerChair || !"3".equals(parentEvent.getEntryType()) || !cs.getCafSession().getTSSSession().isPrimeSync()) {
        		// mark update notices of an event without instances for resync, at most once a day
        		List<Document> otherDoc = entry.getOtherSlaveDocs();
        		if (null != otherDoc) {
        			// Walks the other documents from the end. Each notice of type U, E or N
        			// without ILNT_OODNotice gets ILNT_ResyncNoInstances set to the current time,
        			// but only once a full day has passed since the stored stamp. For example, a
        			// stamp made at 09:00 is left alone at 20:00 the same day and is renewed from
        			// 09:00 the next day.
        			for (int i = otherDoc.size() - 1; i >= 0; i--) {
        				Document docToCheck = otherDoc.get(i);
        				String noticeType = cs.getFieldAsString(docToCheck, "NoticeType");
        				if( cs.hasField(docToCheck,  "ILNT_OODNotice"))
        					continue;
        				else if ("U".equals(noticeType) || "E".equals(noticeType) || "N".equals(noticeType)) {
        					try {
        						long now = new Date().getTime();
        						// The stamp is stored as milliseconds in a number item and read
        						// back as a double. A failure to read or save it is only logged,
        						// and the exception below is still thrown.
        						if( now - dayMilliseconds >= docToCheck.getItemValueDouble("ILNT_ResyncNoInstances")){
        							docToCheck.replaceItemValue("ILNT_ResyncNoInstances", now);
        							cs.updateDocument(docToCheck);
        						}
        					}
        					catch (NotesException exTime) {
        						if (XLog.isLoggable(XLog.FINEST))
        							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 270, 0, "Unable to check / set resync notice time", exTime);
        					}
        				}
        			}
        		}
        		// Both throws carry the same message; the ILNT_Appointment form is reported with
        		// reason code 38 instead of 10.
        		if("ILNT_Appointment".equalsIgnoreCase(cs.getFieldAsString(masterDoc, "Form"))) {
        			throw new CAException((short) 312, (short) 38, "Error initializing EventContainer from Entry", "entry = " + entry );
        		}
        		throw new CAException((short) 312, (short) 10, "Error initializing EventContainer from Entry", "entry = " + entry );
        	}
        	// The set now holds the parent alone, so the single-event branch below takes it as the
        	// main event.
        	childEvents.add(parentEvent);
        	if (XLog.isLoggable(XLog.FINEST))
            	XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 229, 0, "No children found, using parent as child on this PS.");
        }
        Event mainEvent = null;
        Document mainEventDoc = null;
        CAFSession cafSession = cs.getCafSession();


        // single event (not recurring)
        if ( childEvents.size() == 1 ) {
            // With one child, that child is the main event, but the master document is still the
            // one read for BookFreeTime and for the repeat check.
            mainEvent = childEvents.iterator().next();
            mainEventDoc = masterDoc;
            // BookFreeTime '1' maps to a TENTATIVE status; any other value leaves status unset.
            String s = cs.getFieldAsString(masterDoc, "BookFreeTime");
            if ((s!=null) && (s.equals("1"))){
                status = "TENTATIVE";
            }
            // A single stored document that still repeats marks the rule as both updated and
            // added.
            if (EventUtil.isRepeating(mainEventDoc, cs) ){
            	rruleUpdatedAdded[RRULE_UPDATED] = true;
            	rruleUpdatedAdded[RRULE_ADDED] = true;
            }
        }
        // recurring event
        else if ( childEvents.size() > 1) {

        	// Parallel lists in the SortedSet's order: dates holds each child's actual start and
        	// instdates its original instance date, so index i in both lists refers to the same
        	// child.
        	List<Date> dates = new ArrayList<Date>();
        	List<Date> instdates = new ArrayList<Date>();
            // re-create the recurrence rule
            for (Iterator<Event> i = childEvents.iterator(); i.hasNext(); ) {
                Event childEvent = i.next();
                Date actualEventDate = childEvent.getStartDateTime();
                dates.add(actualEventDate);
                Date eventInstanceDate = childEvent.getInstDateTime();
                instdates.add(eventInstanceDate);
            }
            String repeatUnit = cs.getFieldAsString(masterDoc, "RepeatUnit");
            // Fits a recurrence rule to the actual start dates. Hits are the dates that fall on
            // the rule, and each reschedule pairs an original recurrence id with the date it moved
            // to.
            recgen = TSSRecurringGenerator.generate(timezone, dates, repeatUnit, cafSession.getTssDeviceType());

            Set<Date> hits = recgen.getHits();
            // The instance date map is maintained only for the device types tested here or when
            // ghostingDates has been set, and within that only for the two appointment forms.
            if(cafSession.getTssDeviceType().isOutlookDevice() || ghostingDates !=null || cafSession.isAppleEAS16xDevice()){
               // instance date mapping maintenance, only for appointment forms
            	if("Appointment".equalsIgnoreCase(entry.getDocFormName())||"ILNT_Appointment".equalsIgnoreCase(entry.getDocFormName())){
            	   	List<Date> instDatesOnNewRule = new ArrayList<Date>();
            	   	List<Date> startDatesOnNewRule = new ArrayList<Date>();
            	   	// These lists form the new rule's mapping: each hit is both instance and start
            	   	// date, and each reschedule adds its recurrence id as the instance and its new
            	   	// date as the start. For weekly hits on the 1st and 8th and a 15th moved to
            	   	// the 16th, the instances are 1, 8, 15 and the starts are 1, 8, 16.
            	   	instDatesOnNewRule.addAll(hits); //not-rescheduled dates

               	   	startDatesOnNewRule.addAll(hits);	//start date of non-rescheduled are same as instance date

                   	for (Iterator<RecurrenceSolver.Reschedule> rescheduleIter = recgen.getReschedules().iterator(); rescheduleIter.hasNext();) {
                  		RecurrenceSolver.Reschedule resched = rescheduleIter.next();
                  		instDatesOnNewRule.add(resched.getRecurrenceId()); //original
                  		startDatesOnNewRule.add(resched.getNewDate()); // rescheduled
                   	}
                   	if (XLog.isLoggable(XLog.FINEST))
                   		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 354, 0, "INSTMAP createOrUpdateInstanceDateMapping from init, NOTEID:"+entry.getNoteID());
               		String apptType = cs.getFieldAsString(masterDoc, "AppointmentType");
               		boolean isAllDay = false;
               		// AppointmentType '1' or '2' is converted as an all-day rule; every other
               		// value is converted as a timed rule.
               		if("2".equals(apptType) || "1".equals(apptType)) {
               			isAllDay = true;
               		}
               		String rrule = ConvertTSSICal.toIRecurringFromTSSRecurring (true, recgen.getTSSRecurring(), isAllDay, timezone );
	           		// The mapping call returns the updated and added flags, which replace the
	           		// array set earlier.
	           		rruleUpdatedAdded = CalInstanceDateMap.createOrUpdateInstanceDateMapping(cs, cafSession.getAccountID(),
	            			cafSession.getTssDeviceId(), masterDoc, dates, instdates, startDatesOnNewRule, instDatesOnNewRule,rrule );
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 376, 0,"rruleUpdate: "+ rruleUpdatedAdded[0] +", rruleAdded: "+ rruleUpdatedAdded[1]);
            	}else{
            		if (XLog.isLoggable(XLog.FINEST))
            			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 381, 0, "INSTMAP-NOT calling createOrUpdateInstanceDateMapping for form "+entry.getDocFormName()+", NOTEID:"+entry.getNoteID());
            	}
            }
            // see if we can use the parent
            if (parentEvent instanceof CalendarEvent && Gatekeeper.CALENDAR_BEST_FIT_PARENT.isFeatureEnabled()) {
                // find the best fit parent
                mainEvent = findBestFitParent(childEvents);

                // if we found the best fit parent, set the main event doc to it
                List<String> relatedDocs = (mainEvent != null) ? ((CalendarEvent) mainEvent).getRelatedUNIDs() : null;
                
                // The last of the best-fit child's related UNIDs names the document used as the
                // main event document. Only a non-empty list changes mainEventDoc here.
                if (relatedDocs != null && !relatedDocs.isEmpty()) {
                    String lastUNID = relatedDocs.get(relatedDocs.size()-1);
                    mainEventDoc = cs.getDocumentByGUID(lastUNID);
                }
            }
            // Reached when best fit is off, when the parent is not a CalendarEvent, or when no
            // best-fit child was found. The document matching the most rule hits is used, or the
            // master document when none matches.
            if (mainEvent == null) {
                // get doc with most hits
                mainEventDoc = getDocWithMostHits(entry, cs, hits);
                if (mainEventDoc == null )
                    mainEventDoc = masterDoc;

                // if parent is a child, recreate it
                if (mainEventDoc == masterDoc){
                	// When the master holds the most hits, the parent event already read from it
                	// is reused; otherwise a new child event is read from the chosen document.
                	mainEvent = parentEvent;
                } else  {
                    mainEvent = parentEvent.createChild();
                    mainEvent.init(this, entry, mainEventDoc, cs);
                }
            }
            // For a series, BookFreeTime is read from the chosen main document rather than from
            // the master.
            String s = cs.getFieldAsString(mainEventDoc, "BookFreeTime");
            if ((s!=null) && (s.equals("1"))){
                status = "TENTATIVE";
            }

        }


        // Invitee status is loaded only when the owner chairs an entry of type '3', the caller
        // asked for it, and the sync origin is not 'ps'.
        if (isMailOwnerChair && "3".equals(mainEvent.getEntryType()) ){
        	String actionOrigin = cafSession.getSyncOriginAction();
        	if (getInviteeStatus && !"ps".equals(actionOrigin)){
        		String apptUNID = cs.getFieldAsString(mainEventDoc, "ApptUNID");
        		if (XLog.isLoggable(XLog.FINEST))
        			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 438, 0, "Invitee status: Populating map for event " + apptUNID);

        		populateInviteeStatus(cs, entry, apptUNID);

        		// Counters are resynced only for the device type tested, when the status map holds
        		// a non-null entry under the null key, and when the sync origin is 'sp' or 'dm'.
        		if (cafSession.getTssDeviceType().isOutlookEASDevice() && !inviteeStatus.isEmpty() && (null != inviteeStatus.get(null)) && ("sp".equals(actionOrigin) || "dm".equals(actionOrigin)) ){
        			if (XLog.isLoggable(XLog.FINEST))
        				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 448, 0, "Invitee status: Detected a counter that needs resynced. Calling resyncCounters.");
        			List<Document> otherDocs = entry.getOtherSlaveDocs();
        			resyncCounters(cs, otherDocs, inviteeStatus, mailOwner, apptUNID);
        		}
        	}
        }
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "init", 454, 0, "Adding event "+(mainEvent==null?"null": "with "+mainEvent.getEventAttachments().size()+" attachments ")+"to event list.");
        // add main event to list, and then all children
        eventList.add(mainEvent);
        eventList.addAll(childEvents);
    }
    
    /**
     * Given a SortedSet of CalendarEvents, find the event that the related UNIDs
     * are linked to most frequently. An event of the largest group of
     * related UNIDs is the best-fit parent.
     * 
     * @param childEvents the set of calendar events to compare
     * @return a CalendarEvent representing the best fit parent
     */
    private Event findBestFitParent(SortedSet<Event> childEvents) {
        // An empty or null set yields null, which sends the Entry init to the most-hits fallback.
        if (childEvents == null || childEvents.isEmpty()) {
            if (XLog.isLoggable(XLog.FINER))
                XLog.zIMPLfiner("com.pelrara.sync.dca.events", "EventContainer", "findBestFitParent",
                        482, 0, "No child events found, cannot determine parent of event");
            return null;
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "findBestFitParent",
                    487, 0, "Finding best-fit parent for event with " + childEvents.size() + " instances");

        // create map to keep track of unids and dates related to the unids
        Map<List<String>, List<Date>> groupMap = new Hashtable<List<String>, List<Date>>();

        // largest grouping of dates
        int max = 0;

        // Holds the best child so far and its UNID list. max is the size of the largest group
        // reached by a child that is not canceled.
        Event bestParent = null;
        List<String> bestFitUNIDs = null;
        
        // go through each child event and add its date to the relatedUNIDs group
        for (Event currentChild : childEvents) {
            try {
                // Children are grouped by their whole related UNID list, compared by list
                // equality. Hashtable rejects a null key, so a child with no related UNIDs throws
                // a NullPointerException here and the catch below skips it.
                List<String> unids = ((CalendarEvent)currentChild).getRelatedUNIDs();
                List<Date> dateList;
                if (groupMap.containsKey(unids)) {
                    dateList = groupMap.get(unids);
                } else {
                    dateList = new ArrayList<Date>();
                }
                Date childDate = currentChild.getInstDateTime();
                
                boolean isNotAccepted = false;
                boolean isCanceled = false;
                // The date joins its group before the ghosting check, so canceled and not-accepted
                // instances still count toward their group's size.
                dateList.add(childDate);
                groupMap.put(unids, dateList);
                // Any ghosting entry marks the instance as not accepted; an event status of 3 or 6
                // also marks it canceled.
                if (ghostingDates != null && ghostingDates.containsKey(childDate)) {
                    GhostingInstances ghost = ghostingDates.get(childDate);
                    if (ghost != null) {
                        isNotAccepted = true;
                        isCanceled = ghost.getEventStatus() == 3 || ghost.getEventStatus() == 6;
                    }
                }
                // A canceled child is taken only while max is still 0. The result is therefore a
                // canceled instance only when every grouped child is canceled, and the last of
                // them wins.
                if (isCanceled) {
                    // a canceled instance is only picked if nothing better has been found yet
                    if (max == 0) {
                        bestParent = currentChild;
                        bestFitUNIDs = unids;
                    }
                } else if (dateList.size() > max) {
                    // we have a new best fit parent and unid set
                    max = dateList.size();
                    // A larger group always wins. For example, with groups [u1] holding A and B
                    // and [u2] holding C, visited in the order A, B, C: A sets max to 1, B raises
                    // it to 2, and C's group of 1 changes nothing, so B is returned.
                    bestParent = currentChild;
                    bestFitUNIDs = unids;
                } else if (dateList.size() == max && !isNotAccepted) {
                    // last instance to have the same number of dates related to the UNID wins
                    bestParent = currentChild;
                    // On a tie, only an instance absent from ghostingDates takes over, so a
                    // not-accepted instance never replaces an equal-sized earlier pick.
                    bestFitUNIDs = unids;
                }
            } catch (NullPointerException npe) {
                if (XLog.isLoggable(XLog.FINER))
                    XLog.zIMPLfiner("com.pelrara.sync.dca.events", "EventContainer", "findBestFitParent",
                            558, 0, "Child event has no related UNIDs, skipping. APPTUNID = " + currentChild.getEntryUNID() + " CurrentChild = " + (currentChild.getStartDateTime()), npe);
            }
        }
        // Only logging follows. A max of 0 here means that every grouped child was canceled.
        if (bestParent != null && bestFitUNIDs != null) {
            if (max == 0) {
                if (XLog.isLoggable(XLog.FINER))
                    XLog.zIMPLfiner("com.pelrara.sync.dca.events", "EventContainer", "findBestFitParent",
                            567, 0, "All instances have been canceled. Master event will be set to canceled instance on " + bestParent.getStartDateTime());
            } else if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "findBestFitParent",
                        572, 0, "Largest grouping of instance dates contained " + max + " instances, related to UNIDs " + bestFitUNIDs.toString() + ". Master event will be set to instance on " + bestParent.getStartDateTime());
        }
        return bestParent;
    }

    /**
     * Scores the child documents, then the master, by how many of their calendar dates are rule
     * hits, reading ILNT_CalendarDateTime in preference to CalendarDateTime. A document wins only
     * with a strictly higher count, so the first of several equally scored documents is kept. Null
     * comes back when no document has a hit or when an error occurs, and the caller then uses the
     * master.
     */
    private final Document getDocWithMostHits(Entry entry, ContentStore cs, Set<Date> hits) {
        Document docWithMostHits = null;
        try {
            // Without child documents, the master is returned directly.
            if (entry.getSlaveDocs() == null || entry.getSlaveDocs().size() == 0)
                return entry.getMasterDoc();
            List<Document> allDocs = new ArrayList<Document>(entry.getSlaveDocs());
            allDocs.add(entry.getMasterDoc());

            int max = 0;
            for (Iterator<Document> i = allDocs.iterator(); i.hasNext(); ) {
                Document doc = i.next();

                // get the calendar date times
                Value startDateTimesValue = null;
                if (cs.hasField(doc, "ILNT_CalendarDateTime"))
                    startDateTimesValue = cs.getField(doc, "ILNT_CalendarDateTime");
                else
                    startDateTimesValue = cs.getField(doc, "CalendarDateTime");

                if (startDateTimesValue != null) {
                    List<Date> datesInThisDoc = (List<Date>) startDateTimesValue.getValues();
                    // Only dates that are also rule hits count: dates 1, 8 and 22 against hits 1,
                    // 8 and 15 score 2.
                    datesInThisDoc.retainAll(hits);
                    int x = datesInThisDoc.size();
                    if (x > max) {
                        max = x;
                        docWithMostHits = doc;
                    }
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "getDocWithMostHits",
                        634, 0, e);
        }
        return docWithMostHits;
    }

    public void init(int infoType, TSSEvent tssEvent, String newCategory, Value username, String eventUNID, String newStatus, Entry entry)
            throws CAException, ComponentStoppedException {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventContainer", "init", 665, 0, eventUNID);

        EAS16_or_HTMO_allInstance =  tssEvent.getAllInstanceChange();

        // A resync request from the device is passed on to the entry before anything else is
        // built.
        if (tssEvent.getResyncEvent()) {
            entry.setResync();
        }
        // The adjuster must exist before the events are built, because calculateActualEvents reads
        // participant sequence values through it.
        adjuster = new IncomingEventAdjuster(tssEvent, entry);
        adjuster.adjust();
        
        source = SOURCE_TSS;
        category = newCategory;
        
        // Transparency 128 forces TENTATIVE; otherwise the caller's status is used.
        if (tssEvent.getTransparency() == 128) {
           status = "TENTATIVE";
        } else {
           status = newStatus;
        }

        // create main event and add
        Event mainEvent = Event.createEvent(infoType); 
        mainEvent.init(this, tssEvent, newCategory, username, eventUNID);
        // The main event takes index 0 before the instances are appended.
        addEvent(mainEvent);

        // fill in list of all events (mainEvent + children)
        List<Event> actualEvents = calculateActualEvents(mainEvent, tssEvent.getExceptionList(), entry);
        eventList.addAll(actualEvents);
        // Task attachments are adjusted across the whole list, main event included.
        if( mainEvent instanceof TaskEvent )
        	adjuster.adjustAttachments(eventList);
        
        if(EAS16_or_HTMO_allInstance) {
        	List<Document> childDocs = entry.getSlaveDocs();
        	// With one stored child, that child is compared directly. With several, the one whose
        	// CalendarDateTime contains the main start date taken in UTC is used, and null is
        	// passed when no child contains it.
        	if(null != childDocs && childDocs.size() == 1) {
        		EAS16_anyUpdates = EventUtil.anyUpdateChanges(tssEvent, childDocs.get(0), entry.getContentStoreContext());
        	}else if (null != childDocs && childDocs.size() > 1) {
        		HTMO_mainStartDate = tssEvent.getMainEventStartDateTime();
        		if (null != HTMO_mainStartDate) {
        			ContentStore cs =  entry.getContentStoreContext();
        			Document childDoc = null;
        			for (final Document tempChild : childDocs) {
        				List<Date> listCalendarDates = null;
        				final Value existingDates = cs.getField(tempChild, "CalendarDateTime");
        				if (existingDates != null) {
        					listCalendarDates = ((List<Date>) existingDates.getValues());
        				} else {
        					listCalendarDates = new ArrayList<Date>();
        				}
        				if (listCalendarDates.contains(HTMO_mainStartDate.getDate(TimeZone.getTimeZone("UTC"))) ) {
        					childDoc =  tempChild;
        					break;
        				}
        			}

        			// check for changed fields between the incoming event and the child doc holding the main start date
        			EAS16_anyUpdates = EventUtil.anyUpdateChanges(tssEvent, childDoc, cs);
        		}
        	}
        }
    }

    /**
     * Valid only after the TSSEvent init, because the adjuster is used here without a null check.
     */
    public boolean canBeWrittenToDomino() {
        return adjuster.canEventBeWrittenToDomino();
    }

    /**
     * Has the same precondition as canBeWrittenToDomino.
     */
    public String getUserErrorMessage() {
    	return adjuster.getUserErrorMessage();
    }

    /**
     * These adjuster-backed getters answer false, null or a fixed default when the container was
     * read from Domino.
     */
    public boolean wasAdjusted() {
        return adjuster != null && adjuster.wasEventAdjusted();
    }

    public boolean deleteFromOwner() {
        return adjuster != null && adjuster.deleteFromOwner();
    }
    
    public Value getSeqList() {
        return adjuster == null ? null : adjuster.getSeqList();
    }

    public ParticipantSeqValues getParticipantSeqValues() {
        return adjuster == null ? null : adjuster.getParticipantSeqValues();
    }

    public Value getSeqNumber() {
        return adjuster == null ? null : adjuster.getSeqNumber();
    }

    public Value getUpdateSeq() {
        return adjuster == null ? null : adjuster.getUpdateSeq();
    }
    
    public Value getOrigPrincipal() {
        return adjuster == null ? null : adjuster.getOrigPrincipal();
    }

    public Value getOrigChair() {
        return adjuster == null ? null : adjuster.getOrigChair();
    }

    public boolean newEventFromClient() {
        return adjuster != null && adjuster.isNewEntry();
    }

    public String existingEventBroadcast() {
        // Without an adjuster, the broadcast value is '2'.
        return adjuster == null ? "2" : adjuster.wasBroadcast();
    }

    /**
     * Copies the main event's alarm into the given document, or sets Alarms to '0' and $Alarm to 0
     * when the main event has no alarm.
     */
    public void getAlarmFromDevice(Document originalInvite, ContentStore cs) throws CAException {
    	List<Event> elist = getEventList();
    	if( elist != null ){
    		Event eventElement = elist.get(0);
    		if( eventElement != null ){
    			AlarmInfo alarmInfo = eventElement.getAlarmInfo();
    			if( alarmInfo != null ) {
    				alarmInfo.toDocument(originalInvite, cs);
    			}else{
        			cs.setField(originalInvite, "Alarms", "0");
    				cs.setField(originalInvite, "$Alarm", 0);
    			}
    		}
    	}
    }

	// fill in list of all events (mainEvent + children)
	private List<Event> calculateActualEvents(Event mainEvent,
			List<TSSEvent> tssExceptions, Entry entry) throws ComponentStoppedException {
		// Walks the rule's calculated instance dates and the exceptions together, both taken as
		// ascending, in the manner of a merge. A date without an exception becomes a clone of the
		// main event moved to that date. A matching exception becomes a child built from the
		// exception, and a matching exception without a valid time drops the date. An exception
		// whose date is not in the series is skipped with a warning.
		List<Event> actualEvents = new ArrayList<Event>();
		RepeatInfo repeatInfo = mainEvent.getRepeatInfo();
		// Without repeat info, the only instance is the main event itself.
		if (repeatInfo == null) {
			actualEvents.add(mainEvent);
			return actualEvents;
		}
		List<Date> calculatedDates = repeatInfo.calculateInstanceDates();

		// make sure the start date is included in the calculated dates
		if(entry.getContentStoreContext().getCafSession().getTssDeviceType().isAppleActiveSyncDevice() ){
			Date startD = mainEvent.getStartDateTime();
			if( (null != startD) && !calculatedDates.contains(startD) ) {
				calculatedDates.add(0, startD );
				if( XLog.isLoggable(XLog.FINE) )
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "calculateActualEvents", 924, 0, "Added startdate "+startD+" to calculated dates.");
			}
		}

		Iterator<Date> calculatedDatesIterator = calculatedDates.iterator();
		Date calculatedDate = null;
		if (tssExceptions != null && !tssExceptions.isEmpty()) {
			Iterator<TSSEvent> tssExceptionsIterator = tssExceptions.iterator();
			// each iterator is only advanced once its current value has been consumed
			boolean popCalculated = true;
			boolean popException = true;
			TSSEvent tssException = null;
			Date exceptionOriginalDate = null;
			// The loop runs while each side has either an unconsumed current value or a next one.
			// For dates 1, 8, 15 with one exception for 8: 1 < 8 gives a clone at 1, 8 = 8 gives
			// the exception child, the exceptions are then exhausted, and the loop after this one
			// adds 15.
			while ((!popCalculated || calculatedDatesIterator.hasNext())
					&& (!popException || tssExceptionsIterator.hasNext())) {
				if (popCalculated) {
					calculatedDate = calculatedDatesIterator.next();
					popCalculated = false;
				}
				if (popException) {
					tssException = tssExceptionsIterator.next();
					exceptionOriginalDate = EventUtil.tssDate2JavaDate(tssException.getStartDateTime());
					popException = false;
				}
				if (null != calculatedDate) {
					int compareResult = calculatedDate.compareTo(exceptionOriginalDate);

					// calculated date and exception are identical
					if (compareResult == 0) {
						// The exception's start is temporarily replaced by its exception time so
						// that the child starts there. It is restored afterwards, even when child
						// creation fails with a CAException.
						if(tssException != null && tssException.isValidExceptionTime()) {
							// the exception's own date is used as start date while the child is created
							TSSDateFormat savedStartDateTime = tssException.getStartDateTime();
							tssException.setStartDateTime(tssException.getExceptionDateTime());
							try {
								// The clone is taken before the child is built so that
								// overwriteFieldsWith can fill the child from an unchanged copy of
								// the main event.
								Event mainEventClone = (Event) mainEvent.clone();
								Event exceptionEvent = mainEvent.createChild();
								exceptionEvent.init(this, tssException, tssException.getCategory(), 
										mainEvent.getPrincipal(), mainEvent.getEntryUNID());
								// Overwrite only those fields which were originally present in the TSSEvent.
								exceptionEvent.overwriteFieldsWith(mainEventClone, tssException);
								// Participant sequence values are looked up by the instance date.
								// The list holds seqList, updateSeq and seqNumber at indexes 0, 1
								// and 2, the same order calculateSeqValues uses when it builds its
								// lists.
								if (null != getParticipantSeqValues()) {
									List<Value> seqValue = getParticipantSeqValues().get(calculatedDate);
									
									if (null != seqValue && !seqValue.isEmpty()) {
										((CalendarEvent) exceptionEvent).setSeqNumber(seqValue.get(2));
										((CalendarEvent) exceptionEvent).setUpdateSeq(seqValue.get(1));
										((CalendarEvent) exceptionEvent).setSeqList(seqValue.get(0));
									}
								}
								actualEvents.add(exceptionEvent);
							} catch (CAException e) {
								if (XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "calculateActualEvents",
											1007, 0, e);
							}
							// Reset the start date after creating the child
							tssException.setStartDateTime(savedStartDateTime);
						} else {
							deletedInstanceDates.add(calculatedDate);
						}
						// On a match, both sides are consumed together.
						popCalculated = true;
						popException = true;
					}
					// calculated date is ahead; no exception to this event
					else if (compareResult < 0) {
						// No exception falls on this date, so only the date advances, and the same
						// exception is compared with the next date.
						Event calculatedEvent = (Event) mainEvent.clone();
						calculatedEvent.adjustStartDateTime(calculatedDate);
						if (null != getParticipantSeqValues()) {
							List<Value> seqValue = getParticipantSeqValues().get(calculatedDate);
						
							if (null != seqValue && !seqValue.isEmpty()) {
								((CalendarEvent) calculatedEvent).setSeqNumber(seqValue.get(2));
								((CalendarEvent) calculatedEvent).setUpdateSeq(seqValue.get(1));
								((CalendarEvent) calculatedEvent).setSeqList(seqValue.get(0));
							}
						}
						actualEvents.add(calculatedEvent);
						popCalculated = true;
					}
					// exception reference is out of sync
					else if (compareResult > 0 ) {
						// The exception's date is earlier than the current date, so it matches no
						// calculated date. Only the exception is consumed. The current date is
						// added here only when no exception is left, because the loop then ends
						// before the date could be revisited. Dates 1, 8, 15 with one exception at
						// 10 give clones at 1 and 8; then 15 > 10 logs the warning and, with no
						// exception left, adds the clone at 15.
						RuntimeException runEx = new RuntimeException(
								"exception references date that is not in original series: calculatedDate = " + calculatedDate + "\nAND exception = " + tssException);
						if (XLog.isLoggable(XLog.WARNING))
							XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "calculateActualEvents", 1043, 0, "Invalid exception reference", runEx);

						// skip the invalid exception and try to sync up with the next one
						popException = true;
						if (!tssExceptionsIterator.hasNext()) {
							Event calculatedEvent = (Event) mainEvent.clone();
							calculatedEvent.adjustStartDateTime(calculatedDate);
							if (null != getParticipantSeqValues()) {
								List<Value> seqValue = getParticipantSeqValues().get(calculatedDate);
							
								if (null != seqValue && !seqValue.isEmpty()) {
									((CalendarEvent) calculatedEvent).setSeqNumber(seqValue.get(2));
									((CalendarEvent) calculatedEvent).setUpdateSeq(seqValue.get(1));
									((CalendarEvent) calculatedEvent).setSeqList(seqValue.get(0));
								}
							}
							actualEvents.add(calculatedEvent);
						}
						// For this device type, the entry is marked for a resync after a
						// mismatched exception.
						if(entry.getContentStoreContext().getCafSession().getTssDeviceType().isAppleActiveSyncDevice()){
							// request a resync of the event from the device
							entry.setResync();
						}
					}
				}
			}
			// Add the remaining dates since we've exhausted the exceptions
			while (calculatedDatesIterator.hasNext()) {
				// Dates beyond the last exception become plain clones.
				calculatedDate = calculatedDatesIterator.next();
				Event calculatedEvent = (Event) mainEvent.clone();
				calculatedEvent.adjustStartDateTime(calculatedDate);
				if (null != getParticipantSeqValues()) {
					List<Value> seqValue = getParticipantSeqValues().get(calculatedDate);
					
					if (null != seqValue && !seqValue.isEmpty()) {
						((CalendarEvent) calculatedEvent).setSeqNumber(seqValue.get(2));
						((CalendarEvent) calculatedEvent).setUpdateSeq(seqValue.get(1));
						((CalendarEvent) calculatedEvent).setSeqList(seqValue.get(0));
					}
				}
				actualEvents.add(calculatedEvent);
			}
			return actualEvents;
		}
		// no exceptions
		while (calculatedDatesIterator.hasNext()) {
			// Without exceptions, every calculated date becomes a clone. Here the sequence lookup
			// uses the clone's start date after the move.
			calculatedDate = calculatedDatesIterator.next();
			Event calculatedEvent = (Event) mainEvent.clone();
			calculatedEvent.adjustStartDateTime(calculatedDate);
			if (null != getParticipantSeqValues()) {
				List<Value> seqValue = getParticipantSeqValues().get(calculatedEvent.getStartDateTime());

				if (null != seqValue && !seqValue.isEmpty()) {
					((CalendarEvent) calculatedEvent).setSeqNumber(seqValue.get(2));
					((CalendarEvent) calculatedEvent).setUpdateSeq(seqValue.get(1));
					((CalendarEvent) calculatedEvent).setSeqList(seqValue.get(0));
				}
			}
			actualEvents.add(calculatedEvent);
		}
		return actualEvents;
	}

    /**
     * Writes the container without merging.
     */
    public void toDomino(Entry entry) throws CAException, PersistenceException, ComponentStoppedException {
        toDomino(entry, false);
    }

	/**
	 * Writes the container into the entry's documents. A non-repeating event goes to the master
	 * document alone, and a merge writes only the main event to the master. A series writes one
	 * new child document per group of instances, restores per-child data from the prior children,
	 * handles chair cancellations and rebuilds the master's repeat date lists.
	 */
	public void toDomino(Entry entry, boolean needsMerge) throws CAException, PersistenceException, ComponentStoppedException {
		String trackingMsg = "Update event";

		Document masterDoc = entry.getMasterDoc();
		ContentStore cs = entry.getContentStoreContext();
		// The main event is always at index 0, so one of the init methods must have filled the
		// list before this call.
		Event mainEvent = eventList.get(0);

		List<Date> originalCalendarDateTimes = null;
		// The original sorted CalendarDateTime values are needed only for a stored, non-merged,
		// repeating, non-notice entry. They must be read before the children are removed below.
		if (repeats() && !needsMerge && !entry.isNewEntry() && !(mainEvent instanceof NoticeEvent)){
			originalCalendarDateTimes = getCalendarDateTimes(entry);
		}

		// From here on, the former children are read through getObsoleteDocs() as prior children,
		// and new ones are made with addNewSlaveDoc().
		entry.removeAllSlaveDocs();

		// preserve the alternative event id
		if (mainEvent.getAltEventID() != null) {
			// Maps the alternative event id to the main event's UNID in the session info.
			entry.getSessionInfo().putUnid(mainEvent.getAltEventID(),
					mainEvent.getEntryUNID());
		}

		String wasType = cs.getFieldAsString(masterDoc, "AppointmentType");
		// The stored entry counts as a meeting when the main event is a CalendarEvent and the
		// stored AppointmentType is '3' or missing. This decides whether attendee, room and online
		// meeting fields are carried over.
		boolean bWasMeeting = mainEvent instanceof CalendarEvent && (wasType==null || "3".equals(wasType));
		if (XLog.isLoggable(XLog.FINER))
			XLog.zIMPLfiner("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1150, 0, "Event updates:  bWasMeeting="+bWasMeeting+", wasType="+wasType);

		boolean excludeFromAllDocs = false;
		boolean preventRepliesFromInbox = false;
		ProfileAccessor profileAccessor = new ProfileAccessor(cs.getServerName(), cs.getDatabaseName());
		Document calendarProfile = profileAccessor.getProfileDocument("calendarprofile", null, false);
		String chair = cs.getFieldAsString(masterDoc, "Chair");
		String mailOwner = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
		isMailOwnerChair = EventUtil.isChairCompare(chair, mailOwner);
		if(null != calendarProfile) {
			// ExcludeFromAll '1' excludes the event. PreventRepliesFromInbox prevents replies
			// unless it is exactly '0', so a missing value prevents them too, and that flag is
			// applied only to new entries or when the owner chairs.
			excludeFromAllDocs = "1".equals(cs.getFieldAsString(calendarProfile, "ExcludeFromAll"));
			entry.setExcludeEventFromAll(excludeFromAllDocs);
			preventRepliesFromInbox = !"0".equals(cs.getFieldAsString(calendarProfile, "PreventRepliesFromInbox"));
			if(preventRepliesFromInbox && (entry.isNewEntry()||isMailOwnerChair) )
				entry.setPreventReplies(preventRepliesFromInbox);
		}
		ContentStore.recycleDominoObject(calendarProfile);

		// Non-repeating path: leftover cancel-tracking fields are cleared, then the main event
		// writes the master.
		if (!repeats()) {
			// not recurring
			mainEvent.removeFromInbox(entry);
			cs.removeField(masterDoc, "ILNT_CTAF_START");
			cs.removeField(masterDoc, "ILNT_CTAF_END");
			cs.removeField(masterDoc, "ILNT_CTAF_INSTANCE");
			cs.removeField(masterDoc, "ILNT_CTAF_SENT");

			if (entry.isNewEntry())
				trackingMsg = "Create event";
			EventUtil.trackEventChanges(masterDoc, trackingMsg, cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
			try{
				String strUNID = cs.getGUID(masterDoc);
				mainEvent.toDomino(entry, masterDoc, cs, needsMerge, true);
				// reload the master doc if it was replaced
				if( strUNID != null && masterDoc.isDeleted()){
					masterDoc = cs.getDocumentByGUID(strUNID);
					entry.setMasterDoc(masterDoc);
				}
			}catch(NotesException e){
				if( XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1203, 0, e.toString());
			}
			// Alarm folder assignment uses the master as it stands after the possible reload.
			if (mainEvent.getAlarmInfo() != null) {
				entry.assignFolderToDoc(masterDoc, EventContainer.ALARM_FOLDER);
			}
		}
		else if( needsMerge ){
			// recurring, merged
			mainEvent.toDomino(entry, masterDoc, cs, needsMerge, false);
		}
		else {
			// recurring
			List<Date> repeatInstanceDates = null;
			// Filled by getPriorRepeatInstanceDates on the first group. priorRepeatInstances and
			// priorStartDateTimes are parallel and shrink as dates are matched;
			// copyPriorStartDateTimes keeps every prior start for the cancel and fill-in steps.
			List<Date> priorRepeatInstances = new ArrayList<Date>();
			List<Date> priorStartDateTimes = new ArrayList<Date>();
			List<Date> copyPriorStartDateTimes = new ArrayList<Date>();
			List<Date> priorEndDateTimes = new ArrayList<Date>();
			// A new entry writes the main event to the master and takes its instance dates from
			// the rule. A stored entry takes them from RepeatInstanceDates, then from RepeatDates,
			// then from the rule, and last from the start dates of the listed instances.
			if (entry.isNewEntry()) {
				mainEvent.toDomino(entry, masterDoc, cs, needsMerge, false);
				repeatInstanceDates = mainEvent.getRepeatInfo().calculateInstanceDates();
				trackingMsg = "Create event";
			} else {
				mainEvent.removeFromInbox(entry);
				Value repinst = cs.getField(masterDoc, "RepeatInstanceDates");
				if (repinst == null) // older documents keep the repeat instance dates in RepeatDates
				    repinst = cs.getField(masterDoc, "RepeatDates");
				if (repinst != null) {
                    repeatInstanceDates = repinst.getValues();
				} else if (mainEvent.getRepeatInfo() != null) {
				    repeatInstanceDates = mainEvent.getRepeatInfo().calculateInstanceDates();
				} else {
				    repeatInstanceDates = new ArrayList<Date>();
				    Iterator<Event> i = eventList.iterator();
				    // Skips the main event at index 0.
				    i.next();
				    while (i.hasNext()) {
				        Event event = i.next();
				        repeatInstanceDates.add(event.getStartDateTime());
				    }
				}
			}
            EventUtil.trackEventChanges(masterDoc, trackingMsg, cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);

			// setup the accumulators for all dates
			Value allStartDateTimeValue = new Value(3);
			Value allEndDateTimeValue = new Value(3);

			boolean isAppleEASDevice = cs.getCafSession().getTssDeviceType().isAppleActiveSyncDevice();
			// Set when server attendees were pushed onto every instance, so each new child takes
			// its attendees from its first event instead of from the prior document.
			boolean specialCaseMaintainAttendees = false;
			// keep the server side attendees if neither the series nor the update carries any
			if( !entry.isNewEntry() && isAppleEASDevice && bWasMeeting && !hasAttendees(masterDoc, cs) && !hasAttendees() ){
				try{
					updateEventAttendees(entry, cs, true);
					specialCaseMaintainAttendees = true;
				}catch( Exception ignore ){
					if( XLog.isLoggable(XLog.WARNING))
		    			XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1309, 0, "problem maintaining server side attendees.", ignore);
				}
			}

			// for EAS devices take the exceptions' attendees from the server
			if(!entry.isNewEntry() && isAppleEASDevice && repeats() && bWasMeeting){
				// Instance exceptions whose attendee list is not valid take their attendees from
				// the matching prior child.
				updateEventAttendees(entry, cs, false);
			}

			// Consecutive instances that differ only in time share one child document.
			List<List<Event>> eventGroups = groupEventsForDomino();

			// With no instance left, the whole event is deleted. For a meeting, the prior children
			// are put back on the entry before the delete.
			if (eventGroups.isEmpty()) {
				if (bWasMeeting) {
					entry.restoreAllSlaveDocs();
				}

				EventUtil.deleteEvent(cs, entry);
				return;
			}
			Iterator<List<Event>> eventGroupsIterator = eventGroups.iterator();

			// Advances by each group's size, so each child's OriginalStartDate is the original
			// date at the position of its first instance: groups of 3 and 2 read positions 0 and
			// 3.
			int originalCalendarDateTimesIndex = 0;
			// Per new child, these maps record its repeat instance dates (still holding
			// placeholders), its zone and its first event, all used after every child is written.
			Map<Document, Value> docToRepeatInstanceDates = new HashMap<Document, Value>();
			Map<Document, TimeZone> docToTimeZone = new HashMap<Document, TimeZone>();
			Map<Document, Event> childToEvent = new HashMap<Document, Event>();
			// placeholder for instance dates that are filled in later
			String marker = new String();
			int newCalendarDateTimeCount = 0;
			int priorCalendarDateTimeCount = 0;
			
			// Stays true only if no new start date matches any prior start date; dates are then
			// paired by sorted position instead.
			boolean noStartDateMatchesFound = true;
			// Latest end date over all children, written to the master's $NoPurge.
			Date latestDateTime = null;
			while (eventGroupsIterator.hasNext()) {
				List<Event> eventGroup = eventGroupsIterator.next();
				Iterator<Event> eventGroupIterator = eventGroup.iterator();
				// Each group holds at least one event.
				Event firstEventInGroup = eventGroupIterator.next();

				Document newSlaveDoc = entry.addNewSlaveDoc();
				childToEvent.put(newSlaveDoc, firstEventInGroup);
				EventUtil.trackEventChanges(newSlaveDoc, trackingMsg, cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);

				Document priorDoc = null;
				// a meeting keeps the attendee, room and online meeting fields of the prior document
				if ( bWasMeeting ) {
					// The prior document is the child holding this group's first start date, or
					// the child holding the start at the same instance position, or the master
					// when neither exists.
					List<Document> originalSlaveDocs= entry.getObsoleteDocs();
					if (originalSlaveDocs == null) {
						priorDoc = masterDoc;
					} else {
						priorDoc = findPriorSlave(cs, firstEventInGroup, originalSlaveDocs);
						if(null == priorDoc){
							priorDoc =  masterDoc;
							if( XLog.isLoggable(XLog.FINE) )
								XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1392, 0, "Unable to find priorDoc, so using masterDoc");
						}
					}
					// Non-empty attendee fields of the prior document are copied, unless the
					// server attendees were already set on the events. In that case the three
					// attendee lists come from the first event.
					if (!specialCaseMaintainAttendees){
						if (priorDoc != null) {
							for (String field : EventContainer.copyFields) {
								Value value = cs.getField(priorDoc, field);
								if ((value != null) && (value.size() > 0)) {
									cs.setField(newSlaveDoc, field, value);
								}
							}
						}
					}
					else {
						cs.setField(newSlaveDoc, "RequiredAttendees", ((CalendarEvent) firstEventInGroup).getInvite());
						cs.setField(newSlaveDoc, "OptionalAttendees", ((CalendarEvent) firstEventInGroup).getOptInvite());
						cs.setField(newSlaveDoc, "FYIAttendees", ((CalendarEvent) firstEventInGroup).getFyiInvite());
					}

					Value priorDocRooms = cs.getField(priorDoc, "ROOM");
					if ((priorDocRooms != null) && (priorDocRooms.size() > 0)) {
						cs.setField(newSlaveDoc, "ROOM", priorDocRooms);
					}

					Value priorDocResources = cs.getField(priorDoc, "RequiredResources");
					if ((priorDocResources != null) && (priorDocResources.size() > 0)) {
						cs.setField(newSlaveDoc, "RequiredResources", priorDocResources);
					}
					String priorDocLocation = cs.getFieldAsString(priorDoc, "Location");
					// Location is copied when the prior document has both a location and rooms,
					// and always for device type 435.
					if(((priorDocLocation != null) && (priorDocLocation.length() > 0) 
							&& (priorDocRooms != null) && (priorDocRooms.size() > 0))
							|| 435 ==  cs.getCafSession().getTssDeviceType().getSpecificDeviceType() ){
						cs.setField(newSlaveDoc, "Location", priorDocLocation);
					}

					for (String fieldName : NoticeEvent.onlineMeetingFields) {
						cs.copyField(priorDoc, newSlaveDoc, fieldName, fieldName);
					}
					cs.copyField(priorDoc, newSlaveDoc, "$CSFlags2", "$CSFlags2");
					cs.copyField(priorDoc, newSlaveDoc, "IgnoreBroadcast", "IgnoreBroadcast");
					
				}

				// store the chair in canonical format
				if (firstEventInGroup.isCalendar()) {
					Value temp = ((CalendarEvent) firstEventInGroup).getChair();
					if ((null != temp) && (temp.size() > 0)) {
						String abbreviatedChair = (String) temp.getFirstValue();
						String canonicalChair = cs.getCanonicalName(abbreviatedChair);
						cs.setField(newSlaveDoc, "Chair", canonicalChair);
					}
				}

				// The first event writes its own fields over whatever was copied from the prior
				// document.
				firstEventInGroup.toDomino(entry, newSlaveDoc, cs, needsMerge, false);

				// if it was not a meeting but now has attendees, copy them to the master
				if(!bWasMeeting && (cs.hasField(newSlaveDoc, "RequiredAttendees") || cs.hasField(newSlaveDoc, "OptionalAttendees") )){
					for (String field : EventContainer.copyFields) {
						Value value = cs.getField(newSlaveDoc, field);
						if ((value != null) && (value.size() > 0))
							cs.setField(masterDoc, field, value);
					}
				}

				if (firstEventInGroup.getAlarmInfo() != null) {
					entry.assignFolderToDoc(newSlaveDoc, EventContainer.ALARM_FOLDER);
				}

				Value startDateTimeValue = new Value(3);
				Value endDateTimeValue = new Value(3);

				// Start and end lists of the group. They are sorted before use, so the first
				// values give StartDate, StartTime and EndDate or DueDate.
				startDateTimeValue.appendValue(firstEventInGroup.getStartDateTime());
				endDateTimeValue.appendValue(firstEventInGroup.getOtherDateTime());

				while(eventGroupIterator.hasNext()){
					Event otherEventInGroup = eventGroupIterator.next();
					startDateTimeValue.appendValue(otherEventInGroup.getStartDateTime());
					endDateTimeValue.appendValue(otherEventInGroup.getOtherDateTime());
				}

				// slave of recurring object
				cs.setField(newSlaveDoc, "$CSFlags", "i");
				cs.setField(newSlaveDoc, "$RefOptions", "1");

				// dates should be sorted for domino
				Collections.sort(startDateTimeValue.getValues());
				Collections.sort(endDateTimeValue.getValues());
				Date firstStartDateTime = (Date) startDateTimeValue.getFirstValue();
				Date firstEndDateTime = (Date) endDateTimeValue.getFirstValue();

				cs.setField(newSlaveDoc, "CalendarDateTime", startDateTimeValue,
						firstEventInGroup.getTimeZone(), false, entry.isNewEntry() );
				// Counts every new instance date for comparison with the prior count in the cancel
				// check.
				newCalendarDateTimeCount += startDateTimeValue.size();

				cs.setField(newSlaveDoc, "StartDate", firstStartDateTime, firstEventInGroup.getTimeZone());
				cs.setField(newSlaveDoc, "StartTime", firstStartDateTime, firstEventInGroup.getTimeZone());
				cs.setField(newSlaveDoc, "STARTDATETIME", startDateTimeValue, firstEventInGroup.getTimeZone(), false, entry.isNewEntry());

				// OriginalStartDate is set only while the original list still has an entry at this
				// position.
				if( originalCalendarDateTimes != null && originalCalendarDateTimes.size() > originalCalendarDateTimesIndex ){
					cs.setField(newSlaveDoc, "OriginalStartDate", originalCalendarDateTimes.get(originalCalendarDateTimesIndex),
							firstEventInGroup.getTimeZone());
					originalCalendarDateTimesIndex += eventGroup.size();
				}

				// After sorting, the group's last end date becomes the child's $NoPurge.
				Date noPurgeDate = (Date)endDateTimeValue.getValueAt(endDateTimeValue.size() - 1);
           		if( noPurgeDate != null ){
           			if( latestDateTime == null || latestDateTime.before(noPurgeDate) ){
           				latestDateTime = noPurgeDate;
           			}
           			cs.setField(newSlaveDoc, "$NoPurge", noPurgeDate, firstEventInGroup.getTimeZone());
           		}

				// Calendar events write end fields; tasks write due fields and their category.
				if (mainEvent instanceof CalendarEvent) {
					cs.setField(newSlaveDoc, "EndDate", firstEndDateTime, firstEventInGroup.getTimeZone());
					cs.setField(newSlaveDoc, "EndTime", firstEndDateTime, firstEventInGroup.getTimeZone());

					cs.setField(newSlaveDoc, "EndDateTime", endDateTimeValue, firstEventInGroup.getTimeZone(), false, entry.isNewEntry());
				} else if (mainEvent instanceof TaskEvent) {
					cs.setField(newSlaveDoc, "DueDate", firstEndDateTime, firstEventInGroup.getTimeZone());
					cs.setField(newSlaveDoc, "DueTime", firstEndDateTime, firstEventInGroup.getTimeZone());

					cs.setField(newSlaveDoc, "DueDateTime", endDateTimeValue, firstEventInGroup.getTimeZone(), false, entry.isNewEntry());

					if ((firstEventInGroup != null) && (firstEventInGroup.getCategory() != null))
						cs.setField(newSlaveDoc, "Categories", firstEventInGroup.getCategory());

				}
				// Runs on the first group, and runs again only while nothing has been found.
				if (priorRepeatInstances.isEmpty()) {
					priorCalendarDateTimeCount = getPriorRepeatInstanceDates(entry, cs, priorRepeatInstances, priorStartDateTimes, repeatInstanceDates, priorEndDateTimes);
					copyPriorStartDateTimes.addAll(priorStartDateTimes);
				}
				Value childRepeatInstanceDatesValue = new Value(3);

                // A new start date equal to a prior start takes the prior instance date at the
                // same index, and both are removed so that a prior date is used only once; all
                // other dates get the marker. With prior starts Mon 9:00 and Tue 9:00 (instances
                // Mon and Tue) and new starts Mon 9:00 and Tue 10:00, the child gets Mon and a
                // marker, and Tue is left over to fill it.
                for (Iterator<Date> i = startDateTimeValue.getValues().iterator(); i.hasNext(); ) {
                    Date childStartDate = i.next();
                    int startDateTimeMatch = priorStartDateTimes.indexOf(childStartDate);
                    if (startDateTimeMatch != -1){
                    	noStartDateMatchesFound = false;
                    	childRepeatInstanceDatesValue.appendValue(priorRepeatInstances.get(startDateTimeMatch));
                    	priorRepeatInstances.remove(startDateTimeMatch);
                    	priorStartDateTimes.remove(startDateTimeMatch);
                    }
                    else
                    	childRepeatInstanceDatesValue.appendValue(marker);
                }
				docToRepeatInstanceDates.put(newSlaveDoc, childRepeatInstanceDatesValue);
				docToTimeZone.put(newSlaveDoc, firstEventInGroup.getTimeZone());
				String entryType = mainEvent.getEntryType();
				// Entries of type '3' mark each child with NoticeType 'A'.
				if (entryType != null && entryType.equals("3")) {
					cs.setField(newSlaveDoc, "NoticeType", new Character('A').toString());
				}
				allStartDateTimeValue.appendValueList(startDateTimeValue);
				allEndDateTimeValue.appendValueList(endDateTimeValue);
			}

			List<Date> sortedPriorStartDateTimes = null;
			List<Date> sortedStartDateTimes = null;
			// Positional pairing is used only when the current list is not longer than the prior
			// list.
			if (noStartDateMatchesFound) {
				// no start date was kept, so match prior and current dates by their position
				sortedPriorStartDateTimes = new ArrayList<Date>(priorStartDateTimes);
				sortedStartDateTimes = new ArrayList<Date>(allStartDateTimeValue.getValues());
				Collections.sort(sortedPriorStartDateTimes);
				Collections.sort(sortedStartDateTimes);
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1643, 0, "sortedPriorStartDateTimes: " + sortedPriorStartDateTimes);
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1644, 0, "sortedStartDateTimes: " + sortedStartDateTimes);
				int sizeSortedCurrent = sortedStartDateTimes.size();
				int sizeSortedPrior = sortedPriorStartDateTimes.size();
				if (sizeSortedCurrent > sizeSortedPrior) {
					noStartDateMatchesFound = false;
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1652, 0, "Current list larger (" + sizeSortedCurrent + ") than prior list (" + sizeSortedPrior + ")");
				}
			}
			// Stops before the children's instance dates are finished when a quit has been
			// requested.
			if (Dispatch.isQuitRequested()) {
				throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
						Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by EventContainer.toDomino.");
			}
			// a deleted instance's date is no placeholder's date
			List<Date> placeholderDates = new ArrayList<Date>(priorRepeatInstances);
			placeholderDates.removeAll(deletedInstanceDates);
			Iterator<Date> repeatInstanceDatesIterator = placeholderDates.iterator();
			Iterator<Map.Entry<Document, Value>> docIterator = docToRepeatInstanceDates.entrySet().iterator();
			while (docIterator.hasNext()) {
				Map.Entry<Document, Value> mapEntry = docIterator.next();
				Document slaveDoc = mapEntry.getKey();
				Value childRepeatInstanceDatesValue = mapEntry.getValue();
				List<Date> datesList = childRepeatInstanceDatesValue.getValues();
				// Positional pairing: a child start date's index in the sorted current list
				// selects the prior start at the same sorted index, and that date's position in
				// priorStartDateTimes gives the prior instance date. For current 10:00 Mon and
				// 10:00 Tue against prior 9:00 Mon and 9:00 Tue, 10:00 Tue maps to index 1, then
				// to 9:00 Tue, then to its instance date. A failed lookup leaves the last date
				// reached.
				if (noStartDateMatchesFound && null != sortedPriorStartDateTimes && null != sortedStartDateTimes) {
					Value thisChildStartDateTimes = cs.getField(slaveDoc, "STARTDATETIME");
					List<Date> dateListStartDateTimes = thisChildStartDateTimes.getValues();
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1675, 0, "dateListStartDateTimes: " + dateListStartDateTimes);
					for (int j = 0; j < dateListStartDateTimes.size(); j++) {
						Date d = dateListStartDateTimes.get(j);
						int dateIndex = sortedStartDateTimes.indexOf(d);
						if (dateIndex != -1) {
							d = sortedPriorStartDateTimes.get(dateIndex);
							dateIndex = priorStartDateTimes.indexOf(d);
							if (dateIndex != -1) {
								d = priorRepeatInstances.get(dateIndex);
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1692, 0, "date from priorRepeatInstances: " + d);
							} else if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1697, 0, d + "not found in priorStartDateTimes: " + priorStartDateTimes);
							}
						} else if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1703, 0, d + "not found in sortedStartDateTimes: " + priorStartDateTimes);
						}
						datesList.set(j, d);
					}
				} else {
					// replace the placeholders with the remaining prior instance dates
					for (int j = 0; j < datesList.size(); j++) {
						Object o = datesList.get(j);
						if (o == marker) {
							// The iterator runs over what remains of priorRepeatInstances after
							// the matched entries and the deleted instances' dates were removed.
							// It must hold at least as many dates as there are placeholders, or
							// next() throws.
							datesList.set(j, repeatInstanceDatesIterator.next());
						}
					}
				}
				// The finished instance dates are written in the child's own zone.
				cs.setField(slaveDoc, "RepeatInstanceDates", childRepeatInstanceDatesValue, docToTimeZone.get(slaveDoc), false, entry.isNewEntry());

				// Prior children associated with this new child feed the attendee, online meeting,
				// body and sequence steps below.
				List<Document> priorChildren = EventUtil.priorAssociatedChildren(entry.getObsoleteDocs() , slaveDoc, cs);
				boolean isSyncMLDeviceAndroidOrApple = cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple();
				// For these device types, a stored meeting takes, for each attendee field, the
				// union of values across all associated prior children, or an empty string when
				// none has any. The first event then stores its attendees.
				if(!entry.isNewEntry() && isSyncMLDeviceAndroidOrApple && bWasMeeting) {
					if( !priorChildren.isEmpty() ){
						for( String field : EventContainer.copyFields){
							Collection<Object> attendeeSet  = new HashSet<Object>();
							for( Document child : priorChildren ){
								Value value = cs.getField(child, field);
								if ((value != null) && (value.size() > 0))
									attendeeSet.addAll(value.getValues());
							}
							if ( !attendeeSet.isEmpty() ) {
								cs.setField(slaveDoc, field, new ArrayList<Object> (attendeeSet));
							}
							else {
								cs.setField(slaveDoc, field, "");
							}
						}
					}
					childToEvent.get(slaveDoc).storeAttendees(entry, slaveDoc, cs, isMailOwnerChair, true, false);
				}

				// Online meeting fields come from the first associated prior child, and only when
				// the entry reports an obsolete online meeting.
				if (entry.anyObsoleteOnlineMeeting()) {
					addOnlineMeetingInfo( priorChildren, slaveDoc,  cs );
				}

				// Only task events pass their event, which carries the attachments.
				if(mainEvent instanceof TaskEvent)
					maintainRichTextBody(priorChildren, slaveDoc, cs, entry, childToEvent.get(slaveDoc));
				else
					maintainRichTextBody(priorChildren, slaveDoc, cs, entry, null);

				// With several children on these device types, the maximum sequence values of the
				// prior children are used; when that sets nothing, maintainSeqNumbers restores
				// per-instance values instead.
				boolean androidMeetingProcessed = false;
				if(isSyncMLDeviceAndroidOrApple && docToRepeatInstanceDates.size() > 1)
					androidMeetingProcessed = addSequenceNumInfo(priorChildren, slaveDoc, cs);

				if(!androidMeetingProcessed)
					maintainSeqNumbers(priorChildren, slaveDoc, cs, entry);
			}

			// only the first cancel notice for this event does the CTAF processing
			boolean appleCTAFalreadyDone = false;
			// A master UNID found in the shared static list is taken out of it on this first
			// sight, so it suppresses the CTAF processing for this write only.
			if(NoticeEvent.iosCancelFirstList.contains(cs.getGUID(masterDoc)) ){
				appleCTAFalreadyDone = true;
				NoticeEvent.iosCancelFirstList.remove(cs.getGUID(masterDoc));
			}

			boolean tookCancelPath = false;
			// Positive when the write dropped instance dates: 5 prior dates against 4 new ones
			// give 1.
			int diffCount =  priorCalendarDateTimeCount -  newCalendarDateTimeCount;
			boolean cancelHandlingGK = false;
			if(bWasMeeting && isMailOwnerChair ){
				cancelHandlingGK = Gatekeeper.CALENDAR_CANCEL_HANDLING.isFeatureEnabled( cs.getActingUserName());
				// The cancel path needs a chaired meeting that lost dates, and either the
				// cancel-handling feature or this device type with CTAF not already done.
				if((newCalendarDateTimeCount < priorCalendarDateTimeCount) &&
					   ( cancelHandlingGK || (isAppleEASDevice && !appleCTAFalreadyDone) ) ){
					tookCancelPath = true;
					Date singleCancel = null;
					// A single cancel is recognized when exactly one date was dropped and exactly
					// one prior start is missing from the new starts: prior 1, 8, 15 and new 1, 15
					// give 8.
					if(diffCount == 1){
						List<Date>  copy2PriorStartDateTimes = new ArrayList<Date>(copyPriorStartDateTimes);
						copy2PriorStartDateTimes.removeAll(allStartDateTimeValue.getValues());
						if( copy2PriorStartDateTimes.size() ==1){
							singleCancel = copy2PriorStartDateTimes.get(0);
							if( XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1816, 0, "Chair cancel processing of single instance: "+singleCancel);
						}
					}

					if(null == sortedStartDateTimes ){
						sortedStartDateTimes = new ArrayList<Date> (allStartDateTimeValue.getValues());
						Collections.sort(sortedStartDateTimes);
					}
					// Indexes 0, 1 and 2 of rescheduleDates hold the start, end and instance
					// dates.
					Date lastCurrentStartDateTime = sortedStartDateTimes.get( sortedStartDateTimes.size() -1);
					List<List<Object>> rescheduleDates = NoticeEvent.determineRescheduleDates(masterDoc, entry.getObsoleteDocs(), cs);
					Value reschduledStartDateTime = new Value(3, rescheduleDates.get(0));
				 	Value rescheduleEndDateTime = new Value(3, rescheduleDates.get(1));
					Value rescheduleInstanceDate = new Value(3, rescheduleDates.get(2));

					List<Date> listDates  = reschduledStartDateTime.getValues();
					int d = NoticeEvent.findDateMatch(lastCurrentStartDateTime, listDates);
					// When the last remaining start is found before the end of the list, the dates
					// up to and including it are dropped, leaving only those after it. For starts
					// 1, 8, 15, 22 with 8 as the last remaining start, d is 1, so two entries go
					// and 15 and 22 are kept.
					if (d != -1 && d < (reschduledStartDateTime.size() - 1)) {
						// the dates beyond the last current start date were canceled
						for (int i = 0; i <= d; i++) {
							reschduledStartDateTime.removeValueAt(0);
							rescheduleEndDateTime.removeValueAt(0);
							rescheduleInstanceDate.removeValueAt(0);
						}

						if (!appleCTAFalreadyDone && isAppleEASDevice) {
							cs.setField(masterDoc, "ILNT_CTAF_START", reschduledStartDateTime);
							cs.setField(masterDoc, "ILNT_CTAF_END", rescheduleEndDateTime);
							cs.setField(masterDoc, "ILNT_CTAF_INSTANCE", rescheduleInstanceDate);
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1851, 0, "ILNT_CTAF_START: " + reschduledStartDateTime);
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1852, 0, "ILNT_CTAF_END: " + rescheduleEndDateTime);
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1853, 0, "ILNT_CTAF_INSTANCE: " + rescheduleInstanceDate);
							}
						}
					}
					// single instance cancel
					else if ( d != -1 && null != singleCancel ) {
						// The single canceled date is looked up again to index its matching start,
						// end and instance entries.
						d = NoticeEvent.findDateMatch(singleCancel, listDates);
						if (d != -1) {
							if( !appleCTAFalreadyDone && isAppleEASDevice ){
								cs.setField(masterDoc, "ILNT_CTAF_START", (Date)reschduledStartDateTime.getValueAt(d));
								cs.setField(masterDoc, "ILNT_CTAF_END", (Date)rescheduleEndDateTime.getValueAt(d));
								cs.setField(masterDoc, "ILNT_CTAF_INSTANCE", (Date)rescheduleInstanceDate.getValueAt(d));
							}
							if( cancelHandlingGK ){
								// create a cancel child document for the canceled instance from the prior child holding it
								try
								{
									// Each prior child holding the canceled start yields a cancel
									// notice: a copy of all its items with CalendarDateTime
									// removed, NoticeType 'C', and only the canceled entry of each
									// date field.
									for (Document origChildDoc : entry.getObsoleteDocs()) {
										Value startDateTime = cs.getField(origChildDoc, "STARTDATETIME");
										List<Date> origChildStartDates = startDateTime.getValues();
										int[] match = NoticeEvent.findDateMatches(singleCancel, origChildStartDates);
										d = match[0];
										if( d != -1){
											Document cancelChildDoc = cs.createDocument();
											origChildDoc.copyAllItems(cancelChildDoc, true);
											cs.removeField(cancelChildDoc, "CalendarDateTime");
											cs.setField(cancelChildDoc, "NoticeType", "C");
											NoticeEvent.copyItemsSubsetFromField(cs, d, 1, origChildDoc, cancelChildDoc, "STARTDATETIME", "STARTDATETIME");
											NoticeEvent.copyItemsSubsetFromField(cs, d, 1, origChildDoc, cancelChildDoc, "STARTDATETIME", "StartDate");
											NoticeEvent.copyItemsSubsetFromField(cs, d, 1, origChildDoc, cancelChildDoc, "RepeatInstanceDates", "RepeatInstanceDates");
											NoticeEvent.copyItemsSubsetFromField(cs, d, 1, origChildDoc, cancelChildDoc, "EndDateTime", "EndDateTime");
											NoticeEvent.copyItemsSubsetFromField(cs, d, 1, origChildDoc, cancelChildDoc, "EndDateTime", "EndDate");
											entry.addSlaveDoc(cancelChildDoc);
										}
									}
								} catch ( Exception err) {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1914, 0,"Unable to create cancel child document", err);
									}
								}

							}
						}
						else {
							if( XLog.isLoggable(XLog.FINE) )
								XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1920, 0, "Could not process as single cancel: " + "d=" + d + ", singleCancel=" + singleCancel + ", rescheduleStartDateTimes=" + reschduledStartDateTime);
						}
					}
					else {
						if( XLog.isLoggable(XLog.FINE) )
							XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 1926, 0, "Could not process as cancel: " + "d=" + d + ", lastCurrent=" + lastCurrentStartDateTime+ ", rescheduleStartDateTimes=" + reschduledStartDateTime);
					}
				}
			}
			// ILNT_CTAF_SENT is removed on every series write; the other three fields are removed
			// only in the cases tested here.
			if( !isAppleEASDevice || appleCTAFalreadyDone || ( !tookCancelPath &&  cs.hasField(masterDoc, "ILNT_CTAF_START") )
					|| cs.hasField(masterDoc, "ILNT_CTAF_INSTANCE") ){
				cs.removeField(masterDoc, "ILNT_CTAF_START");
				cs.removeField(masterDoc, "ILNT_CTAF_END");
				cs.removeField(masterDoc, "ILNT_CTAF_INSTANCE");
			}
			cs.removeField(masterDoc, "ILNT_CTAF_SENT");

			// The master keeps the latest end date over all children.
			if(null != latestDateTime)
				cs.setField(masterDoc, "$NoPurge", latestDateTime, mainEvent.getTimeZone());

			// keep prior cancel notices with the event
			if( cancelHandlingGK &&  bWasMeeting && isMailOwnerChair ){
				List<Document> priorDocs = entry.getObsoleteDocs();
				if(null != priorDocs){
					// Prior cancel notices move from the obsolete list back onto the entry.
					// Walking from the end keeps each removal from shifting entries not yet
					// visited.
					for( int i =priorDocs.size()-1;i>=0; i--){
						Document cancelDoc = priorDocs.get(i);
						if( "C".equalsIgnoreCase(cs.getFieldAsString(cancelDoc, "NoticeType")) ){
							entry.addSlaveDoc(cancelDoc);
							priorDocs.remove(cancelDoc);
						}
					}
				}
			}
			// Sort the date lists
			Collections.sort(allStartDateTimeValue.getValues());
			Collections.sort(allEndDateTimeValue.getValues());

			// A new entry also gets the master's single start and end fields from the main event;
			// a stored entry keeps its own.
			if (entry.isNewEntry()) {
				// All date fields of the master doc must be updated for NewEntry case
				Date firstStartDateTime = mainEvent.getStartDateTime();
				Date firstEndDateTime = mainEvent.getOtherDateTime();

				cs.setField(masterDoc, "StartDate", firstStartDateTime, mainEvent.getTimeZone());
				cs.setField(masterDoc, "StartTime", firstStartDateTime, mainEvent.getTimeZone());
				cs.setField(masterDoc, "STARTDATETIME", firstStartDateTime, mainEvent.getTimeZone());

				if (mainEvent instanceof CalendarEvent) {
					cs.setField(masterDoc, "EndDate", firstEndDateTime, mainEvent.getTimeZone());
					cs.setField(masterDoc, "EndTime", firstEndDateTime, mainEvent.getTimeZone());
					cs.setField(masterDoc, "EndDateTime", firstEndDateTime, mainEvent.getTimeZone());
				} else if (mainEvent instanceof TaskEvent) {
					cs.setField(masterDoc, "DueDate", firstEndDateTime, mainEvent.getTimeZone());
					cs.setField(masterDoc, "DueTime", firstEndDateTime, mainEvent.getTimeZone());
					cs.setField(masterDoc, "DueDateTime", firstEndDateTime, mainEvent.getTimeZone());
				}
			}

			// try to keep the positions of the master doc repeat dates by matching the instance dates
			Value originalRepeatDatesValue = cs.getField(masterDoc, "RepeatDates");
			Value originalRepeatEndDatesValue = cs.getField(masterDoc, "RepeatEndDates");
			boolean maintainPositionWorked = false;
			// Position-preserving update: the children's start, end and instance dates are
			// concatenated in the same order, and newMasterDocDateList writes each start and end
			// into the slot where the master's RepeatInstanceDates holds that instance date. The
			// lists are written back only when every instance date was found.
			if (null != originalRepeatDatesValue && null != originalRepeatEndDatesValue) {
				Value originalRepeatInstanceDatesValue = cs.getField(masterDoc, "RepeatInstanceDates");

				Value newStartDateTimes = null;
				Value newEndDateTimes = null;
				Value newRepeatInstanceDateTimes = null;
				boolean firstTime = true;
				List<Document> updatedChildren = entry.getSlaveDocs();
				for (final Document tempChild : updatedChildren) {
					Value tempChildStartDateTimes = cs.getField(tempChild, "STARTDATETIME");
					Value tempChildEndDateTimes = cs.getField(tempChild, "EndDateTime");
					Value tempChildRepeatInstanceDateTimes = cs.getField(tempChild, "RepeatInstanceDates");
					if (null != tempChildStartDateTimes && null != tempChildRepeatInstanceDateTimes && null != tempChildEndDateTimes) {
						if (firstTime) {
							newStartDateTimes = tempChildStartDateTimes;
							newEndDateTimes = tempChildEndDateTimes;
							newRepeatInstanceDateTimes = tempChildRepeatInstanceDateTimes;
							firstTime = false;
						}
						else {
							newStartDateTimes.appendValueList(tempChildStartDateTimes);
							newEndDateTimes.appendValueList(tempChildEndDateTimes);
							newRepeatInstanceDateTimes.appendValueList(tempChildRepeatInstanceDateTimes);
						}

					}
				}
				if (!firstTime && originalRepeatInstanceDatesValue != null) {
					maintainPositionWorked = newMasterDocDateList(newStartDateTimes.getValues(), newEndDateTimes.getValues(), newRepeatInstanceDateTimes.getValues(),
							originalRepeatInstanceDatesValue.getValues(), originalRepeatDatesValue.getValues(), originalRepeatEndDatesValue.getValues());
				}
				if(maintainPositionWorked) {
					cs.setField(masterDoc, "RepeatDates", originalRepeatDatesValue, mainEvent.getTimeZone(), false, entry.isNewEntry());
					cs.setField(masterDoc, "RepeatEndDates", originalRepeatEndDatesValue, mainEvent.getTimeZone(), false, entry.isNewEntry());
				}
			}
			// Fallback: when the master had more repeat dates than the children now hold,
			// fillInDates pads the new lists to the old length before they replace RepeatDates and
			// RepeatEndDates.
			if( !maintainPositionWorked ) {
				originalRepeatDatesValue = cs.getField(masterDoc, "RepeatDates");
				if (originalRepeatDatesValue != null && originalRepeatDatesValue.size() > allStartDateTimeValue.size())
					fillInDates(new TreeSet<Date>(originalRepeatDatesValue.getValues()), allStartDateTimeValue.getValues(), copyPriorStartDateTimes);
				cs.setField(masterDoc, "RepeatDates", allStartDateTimeValue, mainEvent.getTimeZone(), false, entry.isNewEntry());

				originalRepeatEndDatesValue = cs.getField(masterDoc, "RepeatEndDates");
				if(originalRepeatEndDatesValue != null && originalRepeatEndDatesValue.size() > allEndDateTimeValue.size() )
					fillInDates(new TreeSet<Date>(originalRepeatEndDatesValue.getValues()), allEndDateTimeValue.getValues(), priorEndDateTimes);
				cs.setField(masterDoc, "RepeatEndDates", allEndDateTimeValue, mainEvent.getTimeZone(), false, entry.isNewEntry());
			}

			// reuse the prior child documents (and their UNIDs) for the new children
			if (Configuration.NTS_REMAP_REPEAT_EVENT_UNIDS.getBoolean() && mainEvent instanceof CalendarEvent  ){
				List<Document> newChildDocs = entry.getSlaveDocs();
				if( null != newChildDocs && !newChildDocs.isEmpty()){
					for( int i=0; i<newChildDocs.size(); i++ ){
						try {
							Document newChildDoc = newChildDocs.get(i);
							// skip cancel notices
							if( ! "C".equalsIgnoreCase(cs.getFieldAsString(newChildDoc, "NoticeType")) ){
								List<Document> priorChildren = EventUtil.priorAssociatedChildren(entry.getObsoleteDocs() , newChildDoc, cs);
								if( null != priorChildren && !priorChildren.isEmpty() ){
									// The first associated prior child is emptied of all its
									// items, receives every item of the new child, takes the new
									// child's place in the list and leaves the obsolete list.
									Document priorChildMatch = priorChildren.get(0);
									Vector<Item> allitems = priorChildMatch.getItems();
									for(int x=0; x<allitems.size(); x++) {
										try{
											Item tempItem = allitems.get(x);
											tempItem.remove();
											tempItem.recycle();
										} catch( Exception notesEx ){
											if( XLog.isLoggable(XLog.FINEST))
												XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 2134, 0, "unable to remove an item, or already removed");
										}
									}
									newChildDoc.copyAllItems(priorChildMatch, true);
									newChildDocs.set(i, priorChildMatch);
									ContentStore.recycleDominoObject(newChildDoc);
									// the prior child is no longer obsolete
									List<Document> obsoleteDocs =  entry.getObsoleteDocs();
									obsoleteDocs.remove(priorChildMatch);
								}
							}
						} catch( NotesException nt ){
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 2147, 0, "Error finding child document to reuse.", nt);
						}
					}
				}
			}

			// The all-instance notices are built last, once the children and the master are final.
			if(EAS16_or_HTMO_allInstance) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "toDomino", 2157, 0, "EAS16 or HTMO allinstance");
				NoticeEvent.buildEAS16AllInstanceNotices(entry, cs, mainEvent, EAS16_anyUpdates,HTMO_mainStartDate);
			}
		}
	}

    /**
     * Adds dates to newDates until it has as many dates as origDates, taking first the
     * original dates that are not in priorChildDates, then the prior child dates that are not in newDates,
     * and finally repeating the last date.
     * @param origDates original dates of the master doc
     * @param newDates new dates, extended and sorted in place
     * @param priorChildDates dates of the prior child documents
     */
    private void fillInDates(SortedSet<Date> origDates, List<Date> newDates, List<Date> priorChildDates)
    {
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "fillInDates", 2169, 0, "origDates: "+origDates);

    	final List<Date> newDatesCopy = new ArrayList<Date> (newDates);

    	// Example: originals 1, 8, 15, 22, new dates 1, 15 and prior child dates 1, 8, 15. Two
    	// dates are missing. Removing the prior dates from the originals leaves 22; the prior
    	// dates not among the new ones give 8; the sorted result is 1, 8, 15, 22.
    	int numberToFill = origDates.size() - newDates.size();

    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "fillInDates", 2172, 0,"numberToFill="+numberToFill);

    	// Both origDates and priorChildDates are reduced in place, so the caller's prior list
    	// changes too.
    	origDates.removeAll(priorChildDates);
    	int numberOfOldDeletes  = origDates.size() < numberToFill ? origDates.size() : numberToFill;
    	Iterator<Date> dateIterator = origDates.iterator();
    	for(int i = 0 ; i< numberOfOldDeletes;i++){
    		newDates.add(dateIterator.next());
    	}
    	int numberNewDeletes = numberToFill -numberOfOldDeletes;
    	if(numberNewDeletes > 0){
    		priorChildDates.removeAll(newDatesCopy);
    		dateIterator = priorChildDates.iterator();
    		numberNewDeletes = priorChildDates.size() < numberNewDeletes? priorChildDates.size() : numberNewDeletes;
    		for(int i = 0 ; i< numberNewDeletes;i++){
    			newDates.add(dateIterator.next());
    		}
    	}

    	numberToFill = (numberToFill -numberOfOldDeletes - numberNewDeletes) ;
    	if( numberToFill > 0 ){
    		if (XLog.isLoggable(XLog.FINE))
    			XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "fillInDates", 2197, 0, "Not enough deleted dates found.");
    		for(int i=0;i< numberToFill ;i++){
    			// The last date is repeated only when both sources run short.
    			newDates.add (newDates.get(newDates.size() - 1));
    		}
    	}

    	Collections.sort(newDates);
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "fillInDates", 2204, 0, "newDates: "+newDates);
	}


	// writes the new start and end dates into the repeat date lists at the positions of their instance dates
	private static boolean newMasterDocDateList(List<Date> newStartDates, List<Date> newEndDates, List<Date> newRepeatInstanceDates, List<Date> origRepeatInstanceDates,
			List<Date> newRepeatStartDates , List<Date> newRepeatEndDates	) {
		// Returns true only when every new instance date is found in the original instance list.
		// For example, original instances 1, 8, 15 and one child with instance 8, start 9 and end
		// 10 set position 1 of the start and end lists. A missing date or any exception returns
		// false, but writes already made stay in the lists.
		boolean rc = true;
		try {
			List<Integer> datesNotFound	= new ArrayList<Integer>();
			for (int i =0; i  < newRepeatInstanceDates.size() ; i++) {
				int index = origRepeatInstanceDates.indexOf( newRepeatInstanceDates.get(i));
				if( index != -1 ){
					newRepeatStartDates.set(index, newStartDates.get(i));
					newRepeatEndDates.set(index, newEndDates.get(i));
				}
				else{
					datesNotFound.add(i);
					rc=false;
				}
			}
			if( !datesNotFound.isEmpty() )
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "newMasterDocDateList", 2261, 0, "mismatch in repeatinstancedates. " + "datesNotFound: "+datesNotFound+", original list: "+origRepeatInstanceDates);
		} catch( Exception any ){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "newMasterDocDateList", 2267, 0, ("Unable to process repeatinstanceDates." +  any));
			rc = false;
		}
		return rc;
	}

	/**
	 * Collects the CalendarDateTime values of the master and every current child into one
	 * ascending list; duplicates are kept.
	 */
	private List<Date> getCalendarDateTimes( Entry entry)
	throws CAException {

		ContentStore cs = entry.getContentStoreContext();
		List<Date> calendarDateTimes = new ArrayList<Date>();

		Document doc = entry.getMasterDoc();
		Value value = cs.getField(doc, "CalendarDateTime");
		if (value != null)
			calendarDateTimes.addAll(value.getValues());

		List<Document> allSlaveDocs = entry.getSlaveDocs();
		if (allSlaveDocs != null) {
			Iterator<Document> i = allSlaveDocs.iterator();
			while (i.hasNext()) {
				doc = i.next();
				value = cs.getField(doc, "CalendarDateTime");
				if (value != null )
					calendarDateTimes.addAll(value.getValues());
			}
		}

		Collections.sort(calendarDateTimes);

		return calendarDateTimes;
	}

	// groups consecutive instances that differ only in time, at most 384 per group
	private List<List<Event>> groupEventsForDomino() {
		// Skips the main event. An instance joins the current group when equalsIgnoreTime holds
		// against the group's first event and the group has fewer than 384 entries; otherwise it
		// opens a new group. Instances A, A', B, A'', where A' and A'' equal A except for time,
		// give the groups [A, A'], [B] and [A''], because only consecutive instances are grouped.
		List<List<Event>> groups = new ArrayList<List<Event>>();
		Iterator<Event> eventIterator = eventList.iterator();
		eventIterator.next();
		List<Event> currentGroup = null;
		while( eventIterator.hasNext() ){
			Event event = eventIterator.next();
			if( currentGroup == null ){
				currentGroup = new ArrayList<Event>();
				currentGroup.add(event);
			 	groups.add(currentGroup);
			 	continue;
			}
			Event eventInGroup = currentGroup.get(0);
			if( event.equalsIgnoreTime(eventInGroup) && currentGroup.size() < 384 ) {
				currentGroup.add(event);
			} else {
				currentGroup = new ArrayList<Event>();
				currentGroup.add(event);
				groups.add(currentGroup);
			}
		}

		return groups;
	}

	/**
	 * True only when the main event's class is exactly CalendarEvent, its entry type is '3', and
	 * the first chair value's canonical name without domain equals ownerCanonical. Any exception
	 * gives false.
	 */
	public boolean isMeetingWithOwnerAsOrganizer() {

		try {
			Event mainEvent = (Event) eventList.iterator().next();
			if (!mainEvent.getClass().equals(CalendarEvent.class))
				return false;
			if (!((CalendarEvent) mainEvent).getEntryType().equals("3"))
				return false;

			CalendarEvent event = (CalendarEvent) mainEvent;
			if (!(event.getEntryType()).equals("3"))
				return false;
			if ((event.getChair() != null) && (event.getChair().getFirstValue() != null)) {
				Name organizer = Dispatch.getDispatchThreadData().getNotesSessionEither()
					.createName((String) event.getChair().getFirstValue());
				if (null == organizer) return false;
				String organizerCN = EventUtil.getNameWithoutDomain(organizer.getCanonical(), false);
				ContentStore.recycleDominoObject(organizer);
				return ownerCanonical.equals(organizerCN);
			}
		} catch (Exception e) {
			if( XLog.isLoggable(XLog.SEVERE))
    			XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "isMeetingWithOwnerAsOrganizer", 2390, 0, e);
		}
		return false;
	}

	/**
	 * More than two entries means several instances, because a single event holds only the main
	 * event plus one instance; a main event with repeat info also counts as repeating.
	 */
	public final boolean repeats() {
		Event mainEvent = (Event) eventList.iterator().next();
		return eventList.size() > 2 || mainEvent.getRepeatInfo() != null;
	}

	public TSSEvent toTSSEvent() {
		return toTSSEvent(false);
	}

	/**
	 * Converts the main event and, for a series, every instance. The instances are sorted by start
	 * date and handed to EventSolver together with the generator's cancels, reschedules and hits.
	 * The generator's rule then replaces the main event's recurrence, and the rule's start becomes
	 * the main start. This path reads recgen, which only the Entry init with several children
	 * sets.
	 */
	public TSSEvent toTSSEvent(boolean eas16Event) {

		TSSEvent tssMainEvent = new TSSEvent();
		Iterator<Event> eventListIterator = getEventList().iterator();
		// main event
		Event mainEvent = eventListIterator.next();
		mainEvent.toTSSEvent(tssMainEvent);

		tssMainEvent.setEAS16EventHasChanged(eas16Event);
		tssMainEvent.setCategory(mainEvent.getCategory());

		if (repeats()) {
			// The main event's own start is saved as the main start date before the recurrence
			// start replaces it below.
			tssMainEvent.setMainEventStartDateTime(tssMainEvent.getStartDateTime());
			List<TSSEvent> actualEvents = new ArrayList<TSSEvent>();
			while (eventListIterator.hasNext()) {
				Event currentEvent = eventListIterator.next();
				TSSEvent actualEvent = new TSSEvent();
				currentEvent.toTSSEvent(actualEvent);
				actualEvent.setCategory(currentEvent.getCategory());
				actualEvents.add(actualEvent);
			}
			Collections.sort(actualEvents, EventUtil.tssEventStartDateComparator);
			TSSRecurring recurring = createRecurring(tssMainEvent, actualEvents);
			tssMainEvent.clearRecurring();
			tssMainEvent.addRecurring(recurring);
			TSSDateFormat recurringStartDate = recurring.getStartFormat();
			tssMainEvent.setStartDateTime(recurringStartDate);
		}
		return tssMainEvent;
	}

	/**
	 * The first matching check decides, in this order; 0 is returned when the main event is none
	 * of the three types.
	 */
	public int getInfoType() {
		Event mainEvent = (Event) getEventList().get(0);
		if( mainEvent instanceof NoticeEvent )
			return ActionConstants.FIELD_TYPE_EMAIL_ID;
		else if( mainEvent instanceof CalendarEvent )
			return ActionConstants.FIELD_TYPE_EVENT_ID;
		else if( mainEvent instanceof TaskEvent )
			return ActionConstants.FIELD_TYPE_TASK_ID;
		return 0;
	}

	@Override
	public String toString() {
		return toString(XLogManager.getInstance().getPrivacyInfo());
	}

	@Override
    public String toString(SessionPrivacyInfo privacySettings) {
		// The size check runs before each event is appended, so the text can exceed four times the
		// maximum trace record size by up to one event before the truncation marker is added.
		StringBuilder buffer = new StringBuilder(300);
		buffer.append(">>> EventContainer <<<:"+crlf);
		if(getEventList() != null){
			for( Event event : getEventList() ) {
				if (event != null){
					// limit the size of the trace entry
					if( buffer.length() > XLogManager.getInstance().getMaxTraceRecordSize()*4 ){
						buffer.append ( ActionDataObj.TRACE_BUFFER_TRUNCATION_MSG) ;
						break;
					}
					buffer.append(event.toString(privacySettings));
				}
			}
		}
		buffer.append(">>> EventContainer (End) <<<:"+crlf);
		return buffer.toString();
	}

	public void setCategory(String newCat )
	{
		category = newCat;
	}

	/**
	 * A TSS-built container returns the category it was given, even null. A Domino-built one
	 * prefers a category that has been set and otherwise asks the main event.
	 */
	public String getCategory()
	{
		if( source == SOURCE_TSS )
			return category;
		if( source == SOURCE_DOMINO ){
			if( category != null )
				return category;
			Event mainEvent = eventList.get(0);
			if( mainEvent != null )
				return mainEvent.getCategory();
			return null;
		}
		RuntimeException runEx = new RuntimeException( "getCategory called, but source not set" );
		if (XLog.isLoggable(XLog.SEVERE))
			XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "getCategory", 2573, 0, runEx);
		return null;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public List<Event> getEventList()
	{
		return eventList;
	}


	private TSSRecurring createRecurring(TSSEvent tssMainEvent, List<TSSEvent> actualEvents) {
		// Returns the generator's rule object. The solver's updateEvent works on the TSSEvents
		// passed to it.
		TSSRecurring recurring = recgen.getTSSRecurring();
		EventSolver solver = new EventSolver( tssMainEvent, actualEvents, recgen.getCancels(), recgen.getReschedules(), recgen.getHits() );
		solver.updateEvent();
		return recurring;
	}

	private void addEvent(Event newEvent)
	{
		// Null events are ignored.
		if( newEvent != null )
			eventList.add(newEvent);
	}

	/**
	 * Builds per-instance sequence values from the current child documents. It returns null unless
	 * the main event is exactly a CalendarEvent of type '3'. When the owner organizes, each event
	 * first takes the maximum of its own values and the meeting values.
	 */
	public ParticipantSeqValues calculateSeqValues(Value meetingSeqList, Value meetingSeqNumber, Value meetingUpdateSeq, Entry entry) {
		ParticipantSeqValues participantSeqValues = null;
		Event mainEvent = (Event) eventList.iterator().next();
		if (!mainEvent.getClass().equals(CalendarEvent.class) || !((CalendarEvent) mainEvent).getEntryType().equals("3"))
			return participantSeqValues;
		if( isMeetingWithOwnerAsOrganizer() ){
			List<Event> events = getEventList();
			if(null != events){
				for (Iterator<Event> it = events.iterator(); it.hasNext();) {
					CalendarEvent event = (CalendarEvent) it.next();
					if (event != null)
						event.getMaxSeqValues(meetingSeqList, meetingSeqNumber, meetingUpdateSeq);
				}
			}
		}
		// build a list of repeat instances and their seqlist, updateseq and seqnumber
		participantSeqValues = new ParticipantSeqValues();
		List<Document> slaveDocs = entry.getSlaveDocs();
		if (null != slaveDocs) {
			ContentStore cs = entry.getContentStoreContext();
			try {
				for( Document slaveDoc : slaveDocs ) {
					Value repinst = null;
					Value cswsl = null;
					Value seqNum = null;
					Value updateSeqNum = null;
					// Instance dates come from the child's STARTDATETIME, else from the master's
					// RepeatDates, else from the master's RepeatInstanceDates.
					repinst = cs.getField(slaveDoc, "STARTDATETIME");
					if (repinst == null)
						repinst = cs.getField(entry.getMasterDoc(), "RepeatDates");
					if(repinst == null)
						repinst = cs.getField(entry.getMasterDoc(), "RepeatInstanceDates");

					if(null != repinst){
						cswsl = cs.getField(slaveDoc, "$CSWISL");
						updateSeqNum = cs.getField(slaveDoc, "UpdateSeq");
						seqNum =  cs.getField(slaveDoc, "SequenceNum");
						// Only children with all three sequence fields contribute. Each date maps
						// to freshly cloned $CSWISL, UpdateSeq and SequenceNum values at indexes
						// 0, 1 and 2.
						if ((null != cswsl) && (null != seqNum) && (updateSeqNum != null)) {
							for( int i = 0; i < repinst.size(); i++){
								List<Value> seqList = new ArrayList<Value> ();
								seqList.add(0, (Value)cswsl.clone());
								seqList.add(1, (Value)updateSeqNum.clone());
								seqList.add(2, (Value)seqNum.clone());
								if( XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "calculateSeqValues", 2713, 0, "seqList: "+cswsl+", "+updateSeqNum +", "+seqNum );
								Date repeatInstance = (Date) repinst.getValueAt(i);
								participantSeqValues.put(repeatInstance, seqList);
								if( XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "calculateSeqValues", 2716, 0, "partseqvalue date "+repeatInstance);
							}
						}
					}
				}
				// A single child that produced values is flagged as the only source document.
				if (slaveDocs.size() == 1) {
					if (!participantSeqValues.isEmpty()) {
						participantSeqValues.setSingleChildDoc(true);
					}
				}
			} catch(Exception e) {
				// Errors are only logged, and the map keeps whatever was built before the failure.
				if( XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "calculateSeqValues", 2728, 0, "Exception occurred: "+e);
			}
		}
		return participantSeqValues;
	}
	
	/**
	 * Copies a fixed set of online meeting fields from the first prior child onto the new child;
	 * errors are only logged.
	 */
	private void addOnlineMeetingInfo(List<Document> priorSlaves, Document document, ContentStore cs   ){
		try{
			if( null != priorSlaves && !priorSlaves.isEmpty() ){
				Document childDoc = priorSlaves.get(0);

				cs.copyField(childDoc, document, "ApptUNIDURL", "ApptUNIDURL");
				cs.copyField(childDoc, document, "AudioVideoFlags", "AudioVideoFlags");
				cs.copyField(childDoc, document, "ConferenceDatabase", "ConferenceDatabase");
				cs.copyField(childDoc, document, "OnlineMeeting", "OnlineMeeting");
				cs.copyField(childDoc, document, "OnlinePlace", "OnlinePlace");
				cs.copyField(childDoc, document, "OnlinePlacetoReserve", "OnlinePlacetoReserve");
				cs.copyField(childDoc, document, "MeetingPassword", "MeetingPassword");
				cs.copyField(childDoc, document, "MeetingType", "MeetingType");
				cs.copyField(childDoc, document, "Moderator", "Moderator");
				cs.copyField(childDoc, document, "Presenters", "Presenters");
				cs.copyField(childDoc, document, "RestrictAttendance", "RestrictAttendance");
				cs.copyField(childDoc, document, "RestrictToInviteList", "RestrictToInviteList");
				cs.copyField(childDoc, document, "SametimeServer", "SametimeServer");
				cs.copyField(childDoc, document, "SendAttachments", "SendAttachments");
				cs.copyField(childDoc, document, "WhiteBoardContent", "WhiteBoardContent");
				cs.copyField(childDoc, document, "SametimeType", "SametimeType");
				cs.copyField(childDoc, document, "STUnyteConferenceID", "STUnyteConferenceID");
				cs.copyField(childDoc, document, "STUnyteConferenceURL", "STUnyteConferenceURL");
				cs.copyField(childDoc, document, "STRoomName", "STRoomName");
				cs.copyField(childDoc, document, "STRecordMeeting", "STRecordMeeting");
				cs.copyField(childDoc, document, "STConfPhone", "STConfPhone");

	        }
		}catch(Exception myex){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "addOnlineMeetingInfo", 2786, 0, "Error processing online meeting data.", myex);
		}

	}

	// currentEvent is only passed for task events, for attachment handling
	void maintainRichTextBody(List<Document> priorSlaves, Document document, ContentStore cs, Entry entry, Event currentEvent ){
		// Keeps a new child's description in step with its prior child. When prior children exist,
		// an encrypted child or one without RepeatInstanceDates is left alone; otherwise the prior
		// child holding the new child's first instance date supplies the tracking fields, and
		// copyDescriptionParts compares the bodies. With no prior children, a task event with
		// attachments gets a fresh body built with them.
		try{
			if( XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventContainer", "maintainRichTextBody", 2804, 0, "taskEvent="+( currentEvent != null ? "true" : "false"));
			String encrypted = cs.isEncrypted(document) ? "1" : "0";

			Value newDocDates = cs.getField(document, "RepeatInstanceDates");
        	if( null != priorSlaves && !priorSlaves.isEmpty() && !"1".equals(encrypted) && null != newDocDates ){
        		Date firstDocDate = (Date)newDocDates.getValueAt(0);
        		for( Document childDoc : priorSlaves ){
        			Value childDates = cs.getField(childDoc, "RepeatInstanceDates");
        			if( null != childDates ){
        				List<Date> childDateList = childDates.getValues();
        				if( childDateList.contains(firstDocDate) ){
        					if( XLog.isLoggable(XLog.FINEST))
        						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "maintainRichTextBody", 2824, 0, "found matching prior child.");

							cs.copyField(childDoc, document, "$CSTrack", "$CSTrack");
							cs.copyField(childDoc, document, "$UpdatedBy", "$UpdatedBy");
							cs.copyField(childDoc, document, "$Revisions", "$Revisions");
							cs.copyField(childDoc, document, "$NTTrack", "$NTTrack");


							EventUtil.trackEventChanges(document, "Update event", cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
							// Outlook devices use formatted plain text
							ContentStore.RichTextRetrieve retrieveAs =  cs.getCafSession().getTssDeviceType().isOutlookDevice() ? ContentStore.RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT : ContentStore.RichTextRetrieve.AS_PLAIN_TEXT;
                            String docBody = cs.getRichTextCalendarFieldAsString(document, "Body", retrieveAs, entry.getInfoType() );
                            String childBody = cs.getRichTextCalendarFieldAsString(childDoc, "Body", retrieveAs, entry.getInfoType() );

                            // Missing bodies compare as empty text.
                            if (docBody == null) docBody = "";
                            if (childBody == null) childBody = "";
                            copyDescriptionParts(cs, childDoc, docBody, childBody, document, entry, currentEvent);
                            // Only the first matching prior child is used.
                            return;
        				}
        			}
        		}
        		// When no prior child matches, the new body is left untouched.
        		return;
        	}
        	if( (null == priorSlaves || priorSlaves.isEmpty()) && currentEvent != null && currentEvent.getEventAttachments() != null && !currentEvent.getEventAttachments().isEmpty() ) {
		        if (XLog.isLoggable(XLog.FINEST))
		    		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "maintainRichTextBody", 2869, 0,"New recurring taskEvent with attachments.");
        		List<AttachmentObj> attachList = currentEvent.getEventAttachments();
				// A scratch document registered with the entry is emptied, given the body and
				// attachments, and re-registered before its items are copied into the child.
				Document tempDocument = cs.createDocument();
				if (tempDocument != null) {
					entry.addRichTextCopyDoc(tempDocument);
					Vector<Item> allitems = tempDocument.getItems();
					if (allitems != null) {
						for (int i = 0; i < allitems.size(); i++) {
							Item tempItem = allitems.get(i);
							tempDocument.removeItem(tempItem.getName());
							tempItem.recycle();
						}
					}
					// build the body with the attachments in the temporary document and copy it over
					String docBody = cs.getRichTextCalendarFieldAsString(document, "Body", ContentStore.RichTextRetrieve.AS_PLAIN_TEXT, entry.getInfoType() );
					tempDocument = cs.setMIMEPartAttachments(tempDocument, docBody, attachList);
					tempDocument.copyAllItems(document, false);
					entry.replaceLastRichTextCopyDoc(tempDocument);
                    // Body and $File are cleared before the second copy so that the scratch
                    // document's versions are the ones left on the child.
                    cs.removeField(document, "$File");
                    cs.removeField(document, "Body");
					tempDocument.copyAllItems(document, false);

				}

        	}
		}catch(Exception myex){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "maintainRichTextBody", 2903, 0, "Error processing rich text event data.", myex);
		}

	}

	/**
	 * When the new and prior bodies match ignoring whitespace, the prior child's rich text is
	 * kept: a copy of the prior child is stripped to its rich text items and copied into the new
	 * child after the new child's own rich text fields are removed. When the bodies differ and a
	 * task carries attachments, the body is rebuilt from the new text and the attachments. In
	 * every other case the new child is left as it is.
	 */
	public void copyDescriptionParts(ContentStore cs, Document childDoc, String docBody, String childBody, Document document, Entry entry, Event currentEvent) throws CAFException, NotesException {
		Document tempChildDocument = null;
		if( StringUtil.equalsIgnoreWhite(docBody, childBody) ) {
			// description unchanged, keep the rich text of the prior child
			if( XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 2915, 0, "Using server value.");
			
			List<String> alternateMethodItemToRemove = new ArrayList<String> ();
			
			// By default the copy is stripped and saved. When saving fails, or when the
			// alternate-copy setting is on, a fresh copy is filled by copyExistingBody instead.
			if(!Configuration.NTS_EVENT_ALTERNATE_COPY.getBoolean() ) {
				tempChildDocument = cs.copyDocument(childDoc);
				entry.addRichTextCopyDoc(tempChildDocument); 

				Vector<Item> allitems = tempChildDocument.getItems();
				
				for (int i = 0; i < allitems.size(); i++) {
					Item tempItem = allitems.get(i);
					String tempName = tempItem.getName();
					if( !checkRichTextField(tempName, tempItem) ){
						tempItem.remove();
					}
					tempItem.recycle();
				}

				try {
					cs.updateDocument(tempChildDocument);
				} catch (Exception err2) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 2945, 0, "Trying alternative method to copy body data.");
					tempChildDocument = cs.copyDocument(childDoc);		//Copy document again as we may have updated the previous
					entry.addRichTextCopyDoc(tempChildDocument);
					copyExistingBody(tempChildDocument, cs, document, alternateMethodItemToRemove);
				}
			}
			else {
				if( XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 2955, 0, "Using NTS_EVENT_ALTERNATE_COPY=true to copy body data.");
				tempChildDocument = cs.copyDocument(childDoc);
				entry.addRichTextCopyDoc(tempChildDocument);
				copyExistingBody(tempChildDocument, cs, document, alternateMethodItemToRemove);
			}

			// The new child's rich text fields, both fixed and configured, are removed so that
			// only the prior child's versions arrive with the copy.
			cs.removeField(document, "Body");
			cs.removeField(document, "$File");
			cs.removeField(document, "WhiteBoardContent");
			cs.removeField(document, "MIME_Version");
			cs.removeField(document, "$NoteHasNativeMIME");
			cs.removeField(document, "$Fonts");
			cs.removeField(document, "$Links");
			cs.removeField(document, "$TextProperties");
			
			String s = Configuration.NTS_EVENT_RICHTEXT_FIELDS.getString();
			if( null != s && !s.isEmpty() ){
				StringTokenizer st = new StringTokenizer(s, "," );
				while( st.hasMoreTokens() ){
					String configField = st.nextToken().trim();
					cs.removeField(document, configField);
				}
			}

			// Attachments are replaced only when every attachment has a non-zero size and
			// non-empty data; the first attachment without content means the prior attachments are
			// kept. With an empty attachment list, the prior attachments are removed and none are
			// added.
			if( currentEvent != null ) {
				// check for attachments and/or changes in attachments
				boolean updateAttachmentIntempChildDoc = true;
				List<AttachmentObj> attachList = new ArrayList<AttachmentObj>();
				if( !currentEvent.getEventAttachments().isEmpty() ){
					attachList = currentEvent.getEventAttachments();
					for( AttachmentObj attach : attachList  ){
						if( attach.getSize() != 0 && attach.getData() != null
								&& (attach.getData() == null || attach.getData().length != 0) ){
							continue;
						}
						// an attachment without content means no attachment update
						updateAttachmentIntempChildDoc = false;
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 3005, 0, "No attachment update for this task event.");
						break;
					}
				}
				if( updateAttachmentIntempChildDoc) {
					// remove what's existing - these will be replaced via setMIMEPartAttachments
					if( tempChildDocument.hasItem("$File"))
					{
						cs.removeAttachments(tempChildDocument,  ContentStore.isFieldMime(childDoc, "Body"));
						tempChildDocument.removeItem("$File");
					}
					if( currentEvent.getEventAttachments() != null && !currentEvent.getEventAttachments().isEmpty()) {
						tempChildDocument = cs.setMIMEPartAttachments(tempChildDocument, childBody, attachList);
						entry.replaceLastRichTextCopyDoc(tempChildDocument);
					}
				}
			}
			// Items that copyExistingBody copied in from the new child are dropped again so that
			// only rich text travels back; only the first removal error is logged.
			if(!alternateMethodItemToRemove.isEmpty() ){
				Vector<Item> existingItems = tempChildDocument.getItems();
				int errorCount = 0;
				for(int i=0; i<existingItems.size(); i++ ){
					Item tempItem = existingItems.get(i);
					String tempName = tempItem.getName();
					if( alternateMethodItemToRemove.contains(tempName) ){
						try{
							tempChildDocument.removeItem(tempName);
							tempItem.recycle();
						} catch (Exception errx){
							if( errorCount==0 ){
								errorCount++;
								if( XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 3058, 0, "error on removal of non-description field "+tempName+", errx");
							}
						}
					}
				}
			}

			tempChildDocument.copyAllItems(document, false);
		}
		else if( currentEvent != null && !currentEvent.getEventAttachments().isEmpty() ) {
			if( XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "copyDescriptionParts", 3068, 0, "Event description has changed and there is attachment.");
			// A changed body with attachments: if any attachment lacks content, the attachments
			// are taken from the prior child instead, when the prior child has any.
			List<AttachmentObj> attachList = currentEvent.getEventAttachments();
			for( AttachmentObj attach : attachList ){
				if( attach.getSize() != 0 && null != attach.getData()
						&& (null == attach.getData() || attach.getData().length != 0) ){
					continue;
				}
				// an attachment without content, take the attachments from the prior child
				DCADocument dcaDocument = Event.getDCADocumentWithAttachments(entry, childDoc, cs);
				if( null != dcaDocument && null != dcaDocument.getAttachments() && !dcaDocument.getAttachments().isEmpty() ){
					attachList = dcaDocument.getAttachments();
					currentEvent.setEventAttachments(attachList);
				}
				break;
			}
			// The scratch copy is emptied and saved, then rebuilt from the new body and the
			// attachment list before it replaces the child's Body and $File.
			tempChildDocument = cs.copyDocument(childDoc);
			entry.addRichTextCopyDoc(tempChildDocument);
			Vector<Item> allitems = tempChildDocument.getItems();
			for (int i = 0; i < allitems.size(); i++) {
				Item tempItem = allitems.get(i);
				tempItem.remove();
				tempItem.recycle();
			}
			cs.updateDocument(tempChildDocument);
			tempChildDocument = cs.setMIMEPartAttachments(tempChildDocument, docBody, attachList);
			cs.removeField(document, "$File");
			cs.removeField(document, "Body");
			tempChildDocument.copyAllItems(document, false);
			entry.replaceLastRichTextCopyDoc(tempChildDocument);
		}
	}

	/**
	 * For a meeting child, takes the highest SequenceNum and UpdateSeq across all prior children,
	 * never below 1, and merges their $CSWISL values. Prior SequenceNum values 2 and 5 with
	 * UpdateSeq values 1 and 3 give 5 and 3. Returns true only when at least one prior child was
	 * read; otherwise the caller falls back to maintainSeqNumbers.
	 */
	private boolean addSequenceNumInfo(List<Document> priorSlaves, Document document, ContentStore cs   ){
		String newDocUNID = null;
		String obsoleteDocUNID = null;
		boolean infoUpdated = false;
		try{

			String eventType = cs.getFieldAsString(document, "AppointmentType");
			if( "3".equals(eventType ) ){ // only applies to meetings
				newDocUNID = cs.getGUID(document);
				if( XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventContainer", "addSequenceNumInfo", 3141, 0, "New neeting child doc unid ="+newDocUNID);
				int maxMatchSeqNum = 1;
				int maxMatchUpdateNum = 1;
				Value mergedCSWSL=null;
				for( int i=0; i < priorSlaves.size(); i++ ){
					Document tempDoc = priorSlaves.get(i);
					obsoleteDocUNID = cs.getGUID(tempDoc);
					int matchSeqNum = cs.getFieldAsInteger(tempDoc, "SequenceNum");
					int matchUpdateNum  = cs.getFieldAsInteger(tempDoc, "UpdateSeq");
					Value matchCSWSL = cs.getField(tempDoc, "$CSWISL");
					if( matchSeqNum > maxMatchSeqNum)
						maxMatchSeqNum = matchSeqNum;
					if( matchUpdateNum > maxMatchUpdateNum )
						maxMatchUpdateNum = matchUpdateNum;
					// The first $CSWISL found becomes the merge target, and later ones are merged
					// into it.
					if( null == mergedCSWSL )
						mergedCSWSL = matchCSWSL;
					else if( null != matchCSWSL )
						CalendarEvent.mergeCSWSL(mergedCSWSL, matchCSWSL);
					infoUpdated = true;
				}
				if( infoUpdated ){
					cs.setField(document, "SequenceNum", maxMatchSeqNum);
					cs.setField(document, "UpdateSeq", maxMatchUpdateNum);
					if( null != mergedCSWSL )
						cs.setField(document, "$CSWISL", mergedCSWSL);
				}else if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "addSequenceNumInfo", 3185, 0, "No prior children found");

			}
        }catch(Exception myex){
        	if (XLog.isLoggable(XLog.SEVERE))
        		XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "addSequenceNumInfo", 3191, 0, "Error processing meeting sequence number fields. New child doc UNID: "+newDocUNID+", old child doc UNID: "+obsoleteDocUNID+".", myex);
        }
		return infoUpdated;

	}

	/**
	 * Restores a meeting child's sequence fields from the participant values supplied by the
	 * adjuster, which are keyed by instance start. It finds the prior child holding the new
	 * child's first instance date and looks up the start date at that position. When no values
	 * exist for a stored entry, or when the lookup fails, the adjuster's maximum values are
	 * written instead, if present.
	 */
	void maintainSeqNumbers(List<Document> priorSlaves, Document slaveDoc, ContentStore cs, Entry entry ){
		try{

			String eventType = cs.getFieldAsString(slaveDoc, "AppointmentType");
			if( !"3".equals(eventType) )
				return;

			ParticipantSeqValues partSeqList = getParticipantSeqValues();
			if ( null != partSeqList && !partSeqList.isEmpty() ) {
				Value newDocDates = cs.getField(slaveDoc, "RepeatInstanceDates");

				if( null != priorSlaves && !priorSlaves.isEmpty() && null != newDocDates ){
	        		Date firstDocDate = (Date)newDocDates.getValueAt(0);

	        		for( Document childDoc : priorSlaves ){
	        			Value childDates = cs.getField(childDoc, "RepeatInstanceDates");
	        			if( null != childDates ){
	        				List<Date> childDateList = childDates.getValues();
	        				if( childDateList.contains(firstDocDate) ){
	        					// if found, set the sequence values of the matching instance
	        					int index = childDateList.indexOf(firstDocDate);
	        					if ( XLog.isLoggable(XLog.FINEST))
	        						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3238, 0, "found matching prior child. index="+index);
	        					// The key is the prior child's start date at the instance's index,
	        					// matching the STARTDATETIME keys that calculateSeqValues builds.
	        					Value priorStartDates = cs.getField(childDoc, "STARTDATETIME");
	        					if ( XLog.isLoggable(XLog.FINEST))
	        						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3240, 0, "priorChildStartDateTime value "+priorStartDates.getValueAt(index));
	        					try {
		        					// Any failure of the lookup or the writes is handled by the
		        					// fallback below.
		        					List<Value> partSeqValues = partSeqList.get(priorStartDates.getValueAt(index));
		        					cs.setField(slaveDoc, "$CSWISL", partSeqValues.get(0));
		        					cs.setField(slaveDoc, "UpdateSeq", partSeqValues.get(1));
		        					cs.setField(slaveDoc, "SequenceNum", partSeqValues.get(2));
		        					if( XLog.isLoggable(XLog.FINEST))
		        						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3247, 0, "seqnumber "+partSeqValues.get(2) );
	        					} catch ( Exception exA ){
	        						// fall back to the max sequence values
	        						if( XLog.isLoggable(XLog.FINE))
	        							XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3251, 0, "Unable to save participant seq values. repeatInstancedate="+priorStartDates.getValueAt(index)+" ,partSeqList keys are "+partSeqList.getKeySet().toString() );
	        						if( null != getSeqList() && getSeqList().size()>0){
			        					cs.setField(slaveDoc, "$CSWISL", getSeqList());
			        					cs.setField(slaveDoc, "UpdateSeq", getUpdateSeq());
			        					cs.setField(slaveDoc, "SequenceNum", getSeqNumber());
			        					if( XLog.isLoggable(XLog.FINE))
			        						XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3260, 0, "Using backup max seq number values");
	        						}else if( XLog.isLoggable(XLog.INFO))
	        							XLog.zIMPLinfo("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3264, 0, "No seq number values available");
	        					}
	        				}

	        			}

	        		}
				}
			}
			else if( !entry.isNewEntry()){
					// Without participant values, only a stored entry falls back to the maximum
					// values; a new entry keeps what its event wrote.
					if( null != getSeqList() && getSeqList().size()>0){
						cs.setField(slaveDoc, "$CSWISL", getSeqList());
    					cs.setField(slaveDoc, "UpdateSeq", getUpdateSeq());
    					cs.setField(slaveDoc, "SequenceNum", getSeqNumber());
    					if( XLog.isLoggable(XLog.WARNING))
    						XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3280, 0, "Using backup max seq number values");
					}else if( XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3284, 0, "No seq number values available");
			}
		}catch(Exception myex){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "maintainSeqNumbers", 3290, 0, "Error processing rich text event data.", myex);
		}

	}

    /**
     * Collects the repeat instance, start and end dates of the prior child documents.
     * @return the number of CalendarDateTime values of the prior child documents
     */
	int getPriorRepeatInstanceDates(Entry entry, ContentStore cs, List<Date> priorRepeatInstances, List<Date> priorStartDateTimes, List<Date> existingRepeatInstances, List<Date> priorEndDateTimes) {
		// Only prior children with CalendarDateTime values are counted, and only those that also
		// have RepeatInstanceDates and STARTDATETIME add to the two parallel lists, so index i in
		// both lists refers to the same instance. End dates are collected on their own.
		int priorCalenderDateTimeCount = 0;
		try {
			List<Document> priorSlaves = entry.getObsoleteDocs();
			if (null != priorSlaves) {
				Value repeatInstanceDates = null;
				for (Document priorchild : priorSlaves) {
					Value calDates = cs.getField(priorchild, "CalendarDateTime");
					if (null != calDates && calDates.size() > 0) {
						priorCalenderDateTimeCount += calDates.size();

						repeatInstanceDates = cs.getField(priorchild, "RepeatInstanceDates");
						if (null != repeatInstanceDates && repeatInstanceDates.size() > 0) {
							List<Date> repeatInstanceDatesValues = (List<Date>) repeatInstanceDates.getValues();
							Value startDateTimes = cs.getField(priorchild, "STARTDATETIME");
							Value endDateTimes = cs.getField(priorchild, "EndDateTime");
							if( null != startDateTimes && startDateTimes.size() > 0 ){

								List<Date> startDateTimesValues = (List<Date>) startDateTimes.getValues() ;
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "getPriorRepeatInstanceDates", 3338, 0, "StartDateTimes="+startDateTimesValues);

								priorRepeatInstances.addAll(repeatInstanceDatesValues);
								priorStartDateTimes.addAll(startDateTimesValues);
							}
							if( null != endDateTimes && endDateTimes.size() > 0 ){
								List<Date> endDateTimesValues = (List<Date>) endDateTimes.getValues() ;
								priorEndDateTimes.addAll(endDateTimesValues);
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "getPriorRepeatInstanceDates", 3347, 0, "endDateTimes="+endDateTimesValues);
							}
						}
					}
				}
			}
			// When no prior instance is found, the existing instance dates serve as both the
			// instance and the start dates. Otherwise, existing dates not yet present are appended
			// to the instance list only, so it can be longer than the start list; the extra dates
			// are reached only as placeholders.
			if( priorRepeatInstances.isEmpty() ){
				priorRepeatInstances.addAll( existingRepeatInstances);
				priorStartDateTimes.addAll( existingRepeatInstances);
			}else{
				List<Date> tempExistingRepeatInstances = new ArrayList<Date>( existingRepeatInstances );
				tempExistingRepeatInstances.removeAll(priorRepeatInstances);
				if ( !tempExistingRepeatInstances.isEmpty() ){
					priorRepeatInstances.addAll(tempExistingRepeatInstances);
				}
			}
		} catch (Exception myex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "getPriorRepeatInstanceDates", 3376, 0, "Error processing prior repeat instances.", myex);
			// On error, the existing dates are appended to both lists after whatever had already
			// been added.
			priorRepeatInstances.addAll( existingRepeatInstances );
			priorStartDateTimes.addAll( existingRepeatInstances );
		}
		if (XLog.isLoggable(XLog.FINE))
			XLog.zIMPLfine("com.pelrara.sync.dca.events","EventContainer", "getPriorRepeatInstanceDates", 3380, 0, "Prior CalendarDateTime count = " + priorCalenderDateTimeCount);

		if (XLog.isLoggable(XLog.FINE))
			XLog.zIMPLfine("com.pelrara.sync.dca.events","EventContainer", "getPriorRepeatInstanceDates", 3381, 0, "Prior endDateTimes = " + priorEndDateTimes);

		return priorCalenderDateTimeCount;
	}

	// Returns if a doc has any attendees
	private boolean hasAttendees(Document doc, ContentStore cs) throws CAException {
		// Returns true as soon as any attendee field in copyFields has a value.
		for ( String field : EventContainer.copyFields ) {				  
			Value value = cs.getField(doc, field);
			if ((value != null) && (value.size() > 0))
				return true;
		}			
		return false;
	}
	
	// Returns false if any of the instance CalendarEvents has no attendees
	public boolean hasAttendees() {
		// The main event is skipped. With a non-calendar main event, or with no instances, the
		// answer is true.
		Iterator<Event> eventIterator = eventList.iterator();
		Event parentEvent = eventIterator.next();
		if ( parentEvent instanceof CalendarEvent ) {
			while( eventIterator.hasNext() ){
				CalendarEvent event = (CalendarEvent)eventIterator.next();
				if ( (event.getInvite() == null || event.getInvite().size() == 0) && 
					 (event.getFyiInvite() == null || event.getFyiInvite().size() == 0) && 
					 (event.getOptInvite() == null || event.getOptInvite().size() == 0))
					return false;
			}
		}
		return true;
	}
	
	// sets the attendees of the instances from the matching prior child documents
	private void updateEventAttendees(Entry entry, ContentStore cs, boolean allEvents) throws CAException {
		// Does nothing without prior children. Every instance is cast to CalendarEvent, and a
		// field missing on the prior child is passed on as null.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.events","EventContainer", "updateEventAttendees", 3445, 0);

		List<Document> priorChildren = entry.getObsoleteDocs();
		if( null == priorChildren || priorChildren.isEmpty() )
			return;

		Iterator<Event> eventIterator = eventList.iterator();
		eventIterator.next(); //skip master, instances only.
		while( eventIterator.hasNext() ){
			CalendarEvent event = (CalendarEvent)eventIterator.next();

			// unless allEvents, only exceptions whose attendee list is not valid are updated
			if (!allEvents && (!event.isException() || event.isExceptionAttendeeListValid()))
				continue;

			Document slave = findPriorSlave(cs, event, priorChildren);
			if( slave != null ){
				Value required = cs.getField(slave, "RequiredAttendees");
				event.setInvite(required);

				Value optional = cs.getField(slave, "OptionalAttendees");
				event.setOptInvite(optional);

				Value fyi = cs.getField(slave, "FYIAttendees");
				event.setFyiInvite(fyi);
				if( XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "updateEventAttendees", 3472, 0, "Updated event on "+event.getStartDateTime()+ " with server attendees="+required);
			}
		}
	}

	// finds the prior child holding the event's start date, or else the start date at the event's position
	private Document findPriorSlave(ContentStore cs, Event event, List<Document> priorChildren ) throws CAException {
		// instanceNumber becomes the event's zero-based position among the instances; when the
		// event is not in the list, it ends at the last position. For example, for the third
		// instance with sorted prior starts 1, 8, 15, the position date is 15. A child containing
		// the event's own start is returned at once; otherwise the first child containing 15 is
		// returned.
		if( XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventContainer", "findPriorSlave", 3491, 0, event, priorChildren );
		Document priorSlave = null;
    	int instanceNumber = -1;
    	Iterator<Event> eventIterator = eventList.iterator();
		eventIterator.next();
		while( eventIterator.hasNext() ){
			instanceNumber++;
			CalendarEvent anEvent = (CalendarEvent)eventIterator.next();
			if( anEvent.equals(event) )
				break;
		}

		// All prior start dates, sorted, supply the date at the event's position.
		List<Date> sortedPriorStartDateTimes = new ArrayList<Date>();
		for (final Document slave : priorChildren ) {
			final Value datesValue = cs.getField(slave, "STARTDATETIME");
			sortedPriorStartDateTimes.addAll(datesValue.getValues());
		}
		Collections.sort(sortedPriorStartDateTimes);
		// If the prior children hold no start date at instanceNumber, no child is matched by
		// position.
		Date priorStartDateByInstanceNumber = instanceNumber < sortedPriorStartDateTimes.size() ? sortedPriorStartDateTimes.get(instanceNumber) : null;

		Date newStartDateTime = event.getStartDateTime();
		for (final Document slave : priorChildren ) {
			final Value datesValue = cs.getField(slave, "STARTDATETIME");
			List<Date> listDates = datesValue.getValues();
			if( listDates.contains(newStartDateTime) ){
				if (XLog.isLoggable(XLog.FINEST))
                	XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventContainer", "findPriorSlave", 3533, 0, slave);
				return slave;
			}else if( priorSlave == null && listDates.contains(priorStartDateByInstanceNumber) ){
				priorSlave = slave;
			}
		}
		if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventContainer", "findPriorSlave", 3547, 0, "Child found by index: "+priorSlave);
		return priorSlave;
	}

	public Map<String, InviteeStatus> getInviteeStatusMap() {
		return inviteeStatus;
	}

	public void setInviteeStatusMap(Map<String, InviteeStatus> inviteeStatusMap) {
		this.inviteeStatus = inviteeStatusMap;
	}

	public boolean isAppointment() {
		// True only for a main event whose class is exactly CalendarEvent and whose entry type is
		// not '3'; other classes and errors give false.
		try {
			Event mainEvent = (Event) eventList.iterator().next();
			if (!mainEvent.getClass().equals(CalendarEvent.class))
				return false;
			if (!((CalendarEvent) mainEvent).getEntryType().equals("3"))
				return true;
		} catch (Exception e) {
			if( XLog.isLoggable(XLog.SEVERE))
    			XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "isAppointment", 3577, 0, e);

		}
		return false;
	}

	// keeps only the rich text items of tempChildDocument and copies the other items of document into it
	private void copyExistingBody(Document tempChildDocument, ContentStore cs, Document document, List<String> itemsToRemoveLater) throws NotesException, CAException {
		// First strips the copy down to its rich text items, then copies every non-rich-text item
		// of the new child into it, recording each name so that copyDescriptionParts can remove
		// them again afterwards.
		Vector<Item> allitems = tempChildDocument.getItems();
		for (int i = 0; i < allitems.size(); i++) {
			Item tempItem = allitems.get(i);
			String tempName = tempItem.getName();
			if( !checkRichTextField(tempName, tempItem) ){
				tempItem.remove();
			}
			tempItem.recycle();
		}
		allitems = document.getItems();
		for (int i = 0; i < allitems.size(); i++) {
			Item tempItem = allitems.get(i);
			String tempName = tempItem.getName();
			if( !checkRichTextField(tempName, tempItem) ){
				try{
					tempChildDocument.replaceItemValue(tempName, tempItem);
					itemsToRemoveLater.add(tempName);
				} catch( Exception notesEx ){
			    	if( XLog.isLoggable(XLog.WARNING))
			    		XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "copyExistingBody", 3630, 0, "Unable to copy field "+tempName+" with type "+tempItem.getType(), notesEx );
				}
			}
			tempItem.recycle();
		}
   	    cs.updateDocument(tempChildDocument);
	}

	private boolean checkRichTextField(String fieldName, Item fieldItem){
		// Fixed body-related names count first, then names from the comma-separated
		// NTS_EVENT_RICHTEXT_FIELDS setting (trimmed and compared ignoring case), and last any
		// item of type RICHTEXT. An error while reading the setting or the item type counts as not
		// rich text.
		if ( "$File".equalsIgnoreCase(fieldName) || "Body" .equalsIgnoreCase(fieldName) || "WhiteBoardContent".equalsIgnoreCase(fieldName)
			|| "$NoteHasNativeMIME".equalsIgnoreCase(fieldName) || "MIME_Version".equalsIgnoreCase(fieldName)
			|| "$Fonts".equalsIgnoreCase(fieldName) || "$Links".equalsIgnoreCase(fieldName) || "$TextProperties".equalsIgnoreCase(fieldName)) {
			return true;
		}
		try {
			String s = Configuration.NTS_EVENT_RICHTEXT_FIELDS.getString();
			if ((null != s) && !s.isEmpty()) {
				// configured additional rich text fields
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					String configField = st.nextToken().trim();
					if (configField.equalsIgnoreCase(fieldName)) {
						return true;
					}
				}
			}
			if (fieldItem.getType() != Item.RICHTEXT) {
				return false;
			}
			return true;
		} catch (final Exception errWarn) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events","EventContainer", "checkRichTextField", 3668, 0, ("Unable to check field "+fieldName), errWarn);
			}
		}
		return false;
	}

	// Populates the invitee status map from the database, or from the existing responses if the event is not stored yet.
	private void populateInviteeStatus(ContentStore cs, Entry entry, String apptunid) {
		// Runs only when the invitee status feature is on for the acting user. A stored row is
		// read back and replaces the map. Otherwise the map is built from existing responses, but
		// only while the event's purge time plus the buffer is still ahead of the database clock.
		if( Gatekeeper.INVITEE_STATUS.isFeatureEnabled(cs.getActingUserName()) ){
			try{
				int rowCount = EventExists.getOneRow(apptunid).eventCount;
				if ( rowCount == 0 ) {
					Date purgeDate = cs.getFieldAsDate(entry.getMasterDoc(), "$NoPurge");
					// Do not try to obtain the invitee status information if the event
					// has already met its purge date, plus a buffer period.
					long bufferTime = dayMilliseconds * Configuration.NTS_INVITEE_STATUS_PURGE_BUFFER_DAYS.getInt();
					// The purge time comes from $NoPurge, else from the last RepeatInstanceDates
					// value, else from EndDateTime, else from the current time.
					long purgeTime = 0;
					if ( null != purgeDate ){
						purgeTime = purgeDate.getTime();
					}else{
						Value repeatDates = cs.getField(entry.getMasterDoc(), "RepeatInstanceDates");
						if( null != repeatDates && repeatDates.size() > 0 ){
							List<Date> dateList = repeatDates.getValues();
							if( dateList != null && !dateList.isEmpty()){
							   	if( XLog.isLoggable(XLog.FINEST) )
							   		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "populateInviteeStatus", 3705, 0, "$NoPurge was not found, using RepeatInstanceDates as invitee status purge date.");
								purgeTime =  dateList.get( dateList.size() -1 ).getTime();
							}
						}
						if( purgeTime == 0 ){
							Date endDate = cs.getFieldAsDate(entry.getMasterDoc(), "EndDateTime" );
							if( endDate != null ){
							   	if( XLog.isLoggable(XLog.FINEST) )
							   		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "populateInviteeStatus", 3715, 0, "$NoPurge was not found, using EndDateTime as invitee status purge date.");
								purgeTime = endDate.getTime();
							}else{
							   	if( XLog.isLoggable(XLog.FINEST) )
							   		XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "populateInviteeStatus", 3721, 0, "$NoPurge and EndDateTime were not found, using current date for invitee status purge date.");
								purgeTime = new Date().getTime();
							}
						}
					}

					// With a 7-day buffer of 604,800,000 ms, an event whose purge time was 3 days
					// ago still qualifies, while one purged 8 days ago does not.
					if ( ((purgeTime + bufferTime) > Heartbeat.getInstance().databaseTimeMillis())  ){
						inviteeStatus = processExistingResponses(entry.getOtherSlaveDocs(), cs, apptunid, purgeTime);
					}
					else {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "populateInviteeStatus", 3735, 0, "Skipping invitee status check for event " + apptunid + " because purge date is not found or is more than " +
									Configuration.NTS_INVITEE_STATUS_PURGE_BUFFER_DAYS.getInt() + " days past");
					}
				}
				else inviteeStatus = InviteeStatus.getJavaObject(GetInviteeStatus.getOneRow(apptunid).statusMap);
			} catch (Exception e) {
				// Failures are only logged, and the previous map stays in place.
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "populateInviteeStatus",3748, 0, "Failed to obtain invitee status for event " + apptunid + " ", e);
			}
		}
	}

	/**
	 * Builds invitee status from response notices. Only Notice forms with NoticeType A, D, P, R or
	 * T count, keyed by the normalized Principal. A non-empty map is inserted into the invitee
	 * status table with the purge time and returned; an empty or failed result returns a new empty
	 * map.
	 */
	private static Map<String, InviteeStatus> processExistingResponses(List<Document> responses, ContentStore cs, String apptunid, long noPurgeTime) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3757, 0, apptunid);

		Map<String, InviteeStatus> inviteeMap = new HashMap<String, InviteeStatus>();
		if (null != responses && !responses.isEmpty()) {
			try {
				for (Document response : responses) {
					boolean isNotice = "Notice".equalsIgnoreCase(cs.getFieldAsString(response, "Form"));
					String noticeType = cs.getFieldAsString(response, "NoticeType");
					if (isNotice && ("A".equalsIgnoreCase(noticeType) ||"D".equalsIgnoreCase(noticeType) || "P".equalsIgnoreCase(noticeType)
							|| "R".equalsIgnoreCase(noticeType) || "T".equalsIgnoreCase(noticeType))) {
						String principal = cs.hasField(response, "Principal") ? cs.getFieldAsString(response, "Principal") : "";
						String normalizedName = StringUtil.normalizeAddressForComparisons(principal);
						InviteeStatus statusObj = inviteeMap.containsKey(normalizedName) ? inviteeMap.get(normalizedName) : new InviteeStatus();
						StringBuilder logSB = new StringBuilder(300);
						logSB.append("Processing response for invitee status: User ").append(normalizedName);
						// The status byte comes from the first letter of the notice type.
						byte status = InviteeStatus.getStatus(noticeType.charAt(0));

						Integer seqNum = cs.getFieldAsInteger(response, "SequenceNum");
						String rescheduleWhich = cs.getFieldAsString(response, "RescheduleWhich");
						// RescheduleWhich '1' applies to all instances, '0' to one, and any other
						// non-empty value to some. A '0' with more than one date listed is treated
						// as all instances.
						boolean isForAllInstances = "1".equals(rescheduleWhich);
						if (null != rescheduleWhich && !rescheduleWhich.isEmpty()) {
							if("0".equals(rescheduleWhich)) { //single instance to be processed
							    Value tempDates = cs.getField(response, "RescheduleStartDateTimes");
							    int size = (null != tempDates) ? tempDates.getValueCount() : 0 ;
							    if(size > 1) {
							        if (XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3813, 0, "Invitee status: Processing single instance notice as all instances since there are more than one dates listed");
							        isForAllInstances = true;
							    }
							    else {
							        logSB.append(" marked a single instance of meeting ");
		                            if(20 == status) {
		                                if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3824, 0, "Invitee status: Counter detected, setting null key status.");
		                                // Status 20 on a single-instance response puts a marker
		                                // under the null key, which the log text calls a counter;
		                                // the Entry init checks this marker before resyncing
		                                // counters.
		                                inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
		                            }
							    }
							}
							else if(!isForAllInstances) { //Partial
							    logSB.append(" marked some instances of meeting ");
							}

							if (isForAllInstances) {
								logSB.append(" marked all instances of meeting ");
								statusObj.updateInviteeStatus(status, seqNum);
							} else {
								// Partial responses record their status per instance, pairing the
								// new start dates with their original instance dates.
								Value temp = cs.getField(response, "RescheduleStartDateTimes");
								List<Date> instanceDates = (null != temp) ? (List<Date>) temp.getValues() : null;
								temp = cs.getField(response, "RescheduleInstanceDates");
								List<Date> originalDates = (null != temp) ? (List<Date>) temp.getValues() : null;

								statusObj.updateInviteeStatusExceptions(status, seqNum, instanceDates, originalDates);
							}
						} else {
							// A response without RescheduleWhich covers the only instance.
							logSB.append(" marked the only instance of meeting ");
							statusObj.updateInviteeStatus(status, seqNum);
							if (20 == status) {
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3800, 0, "Found a new counter, setting null key status");
								inviteeMap.put(null, new InviteeStatus(status, Integer.valueOf(0)));
							}
						}
						logSB.append(apptunid).append(" as ").append(InviteeStatus.getStatusString(status)).append(" (seq# ").append(seqNum).append(')');
						inviteeMap.put(normalizedName, statusObj);
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3854, 0, logSB.toString());
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3860, 0, "Problem processing invitee status responses for event " + apptunid + " ", e);
				// Any failure discards everything collected so far.
				inviteeMap.clear();
			}
			if (!inviteeMap.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3866, 0, "Adding event " + apptunid + " to the invitee status table");
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3867, 0, inviteeMap.toString());

				try {
					// A failed insert is only logged, and the map is still returned.
					InviteeStatusInsert.execute(apptunid, InviteeStatus.getByteArray(inviteeMap), noPurgeTime);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "processExistingResponses", 3874, 0, "InviteeStatusInsert failed for apptunid = " + apptunid, e);
				}
				return inviteeMap;
			}
		}
		return new HashMap<String, InviteeStatus>();
	}

	/**
	 * Marks counter notices from invitees for resync while they are still current. A Notice of
	 * type T that covers one instance or has no RescheduleWhich is looked up by the principal's
	 * abbreviated name without domain. It is current when its status is 20 and its SequenceNum is
	 * at least the stored one: per instance when the instance date has an exception entry,
	 * otherwise against the base status. When none qualify, the stored map's null key is reset.
	 */
	public static void resyncCounters(ContentStore cs, List<Document> responseNotices, Map<String,InviteeStatus> inviteeMap, String chairName, String apptunid) {
		int resyncCount = 0;
		if (null != responseNotices && !responseNotices.isEmpty()) {
			try {
				for( Document notice : responseNotices ) {
					StringBuffer sb = new StringBuffer(200);
					String rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
					if( "Notice".equalsIgnoreCase(cs.getFieldAsString(notice, "Form")) &&
						"T".equalsIgnoreCase(cs.getFieldAsString(notice, "NoticeType")) &&
						((null == rescheduleWhich) || rescheduleWhich.isEmpty() || "0".equals(rescheduleWhich))	) {
						String userName = EventUtil.getNameWithoutDomain(cs.getAbbreviatedName(cs.getFieldAsString(notice, "Principal")), true);
						sb.append("Found a counter notice for user ").append(userName);
						if (inviteeMap.containsKey(userName)) {
							InviteeStatus statusObj = inviteeMap.get(userName);
							Date instanceDate = cs.getFieldAsDate(notice, "RescheduleStartDateTimes");
							Integer seqNum = cs.getFieldAsInteger(notice, "SequenceNum");
							if ( null != instanceDate ){
								Map<Date, InviteeStatusException> exceptionMap = statusObj.getExceptionMap();
								// An instance with its own exception entry is decided by that
								// entry alone; the base status is not checked for it.
								if( exceptionMap.containsKey(instanceDate) ){
									InviteeStatusException exception = exceptionMap.get(instanceDate);
									if ((20 == exception.getStatus()) &&
										(seqNum.intValue() >= exception.getSeqNum().intValue()) ){
										// Passes the notice's UNID to CoreDB.setItemOOD for the
										// chair and counts it.
										CoreDB.setItemOOD(chairName, notice.getUniversalID(), ActionConstants.FIELD_TYPE_EMAIL_ID);
										++resyncCount;
										sb.append(" and resynced it. UNID: ").append(notice.getUniversalID());
										if (XLog.isLoggable(XLog.FINEST))
											XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3929, 0, sb.toString());
									}
									continue;
								}
							}
							if( (20 == statusObj.getBaseStatus()) &&
								(seqNum.intValue() >= statusObj.getSeqNum().intValue()) ){
								CoreDB.setItemOOD(chairName, notice.getUniversalID(), ActionConstants.FIELD_TYPE_EMAIL_ID);
								++resyncCount;
								sb.append(" and resynced it. UNID: ").append(notice.getUniversalID());
							}
						}
						else {
							sb.append(" but was unable to find a corresponding invitee status for the user. UNID: ").append(notice.getUniversalID());
						}
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3951, 0, sb.toString());
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3957, 0, "Problem resyncing potentially current counters to Outlook.", e);
			}
		}
		// With no current counter, the null key in the stored row is set to null and saved,
		// provided the row exists.
		if (resyncCount == 0) {
			if( XLog.isLoggable(XLog.FINEST) )
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3965, 0, "No current counters found, resetting null key");
			try {
				int rowCount = EventExists.getOneRow(apptunid).eventCount;
				if (rowCount > 0) {
					Map<String,InviteeStatus> newInviteeMap = InviteeStatus.getJavaObject(GetInviteeStatus.getOneRow(apptunid).statusMap);
					newInviteeMap.put(null, null);
					InviteeStatusUpdateStatus.execute(InviteeStatus.getByteArray(newInviteeMap), apptunid);
				}
				else {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3980, 0, "Cannot find invitee status entry for apptunid " + apptunid + " in db.");
				}
			} catch (DBConnectionsAllUsedException e) {
				// Running out of connections is logged only at info level; persistence errors are
				// logged as severe.
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3985, 0, e);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventContainer", "resyncCounters", 3989, 0, e);
			}
		}
	}

}
