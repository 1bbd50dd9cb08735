package com.pelrara.sync.dca.events;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.dca.BackEndManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import lotus.domino.Document;
import lotus.domino.NotesException;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.util.Gatekeeper;
import java.util.HashMap;
import java.util.Hashtable;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.SyncObjWithDate;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import lotus.domino.Name;
import com.pelrara.sync.TSS.Util.StringUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import java.util.LinkedHashMap;

/**
 * A single calendar event: an appointment, an all-day or multi-day event, or a meeting.
 */

public class CalendarEvent extends Event implements Cloneable {
	public static final long MILLISECONDS_PER_DAY = 86400000L;
	public static final String[] OLM_FIELDS_TO_MODIFY = {"OnlineMeeting", "ApptUNIDURL", "MeetingPassword",
			"STUnyteConferenceID", "STUnyteConferenceURL", "STRoomName", "STConfPhone", "SametimeType"};
	/**
     * the location of where the event will take place
     */
	private String location = null;
	/**
	 * Structured location read from the NT_Loc_ fields; clone copies it only when location is
	 * non-null, and passes the same object to the copy rather than a duplicate.
	 */
	private AdvancedLocation advLocation = null;
	/**
     * whether or not the meeting should be broadcasted.
     */
	private String broadcast = null;
	/**
     * The chair holds the chair of the meeting, if there is one.
     */
	private Value chair = null;
	/**
     * The invite field contains a list of the people who will or have been
     * invited to attend the meeting.
     */
	private Value invite = null;
	/**
     * The optInvite field contains a list of the people who will or have been
     * optionally invited to the meeting.
     */
	private Value optInvite = null;
	/**
     * The fyiInvite field contains a list of people who will or have been
     * invited to the meeting but are NOT required to attend.
     */
	private Value fyiInvite = null;
	/** Delegee of a delegated appointment.
     */
	private Value delegee = null;
	/**
     * The list of rooms allocated for the meeting, if there are any.
     */
	private Value rooms = null;
	/**
     * The list of resources to be allocated for the meeting, if there are any.
     */
	private Value resources = null;
	/**
     * The list of people who will have been invited to the meeting.
     */
	private Value newInvite = null;
	/**
     * The list of people who will be optionally invited to the meeting.
     */
	private Value newOptInvite = null;
	/**
     * The list of people who will have been copied on the invitation.
     */
	private Value newFyiInvite = null;
	/**
     * The list of rooms that will be allocated for the meeting.
     */
	private Value newRooms = null;
	/**
	 * Raw $CSWISL value from the document, a list of "name:number" strings; getMaxSeqValues merges
	 * it into a caller's accumulator through getMaxSeqList.
	 */
	private Value seqList = null;
	/**
	 * Raw SequenceNum value; toTSSEvent forwards it only when it holds exactly one value of type
	 * 5, which it reads as a Double.
	 */
	private Value seqNumber = null;
	/**
	 * Raw UpdateSeq value; getMaxSeqValues keeps the larger of this and the caller's value,
	 * comparing both as Double.
	 */
	private Value updateSeq = null;
	/**
	 * Raw PreventCounter value; toTSSEvent reports true only when its first value equals "1", so
	 * null or any other text gives false.
	 */
	private Value preventCounter = null;
	/** Timestamp of the last modification.
     */
	private Date dtstamp = null;
	/** Whether this event is an exception. */
	private boolean isException = false;
	/** Whether or not the exception has a valid attendee list? */
	private boolean exceptionHasAttendee = false;
	/** Online meeting object.
     */
	private OnlineMeeting olm = null;
	/**
     * List of UNIDs (when dispatching an instance, this will include the UNID of the instance's SlaveDoc,
     * when dispatching a master, slave UNIDs will be stored for each slave of the master)
     */
	protected List<String> relatedUNIDs = new ArrayList<String>();
	// Response status of the current user; when null the container's attending status is used.
	private InviteeStatus myResponseStatus = null;
	
	/**
	 * Filled on the first applyAllPriorNoticesToGhost call and then only read for the life of this
	 * object. Each key is a notice GUID and each value maps instance dates to the ghosts built
	 * from the notices seen before it; the LinkedHashMap keeps insertion order, which
	 * getGhostingInstanceFromCache relies on when it scans.
	 */
	private Map<String, Map<Date, GhostingInstances>> cacheOfGhostingInstancesByNotice = null;
	
	
	/**
	 * Used by createChild, which clone relies on; the new object is empty until init or clone
	 * fills it.
	 */
	protected CalendarEvent() {
	}

	/**
	 * Each later comparison runs only while all earlier ones matched, so the check stops at the
	 * first difference; base-class fields are compared first. The argument must be a
	 * CalendarEvent, otherwise the cast throws ClassCastException.
	 */
	@Override
	boolean equalsIgnoreTime(Event thatEvent) {
		CalendarEvent that = (CalendarEvent) thatEvent;
		boolean same = true;
		if (same)
			same = super.equalsIgnoreTime(that);
		if (same)
			same = EventUtil.equals(getLocation(), that.getLocation());
		if (same)
			same = EventUtil.equals(getChair(), that.getChair());
		if (same)
			same = EventUtil.equals(getInvite(), that.getInvite());
		if (same)
			same = EventUtil.equals(getOptInvite(), that.getOptInvite());
		if (same)
			same = EventUtil.equals(getFyiInvite(), that.getFyiInvite());
		if (same)
			same = EventUtil.equals(getRooms(), that.getRooms());
		if (same)
			same = EventUtil.equals(getResources(), that.getResources());
		if (same)
			same = EventUtil.equals(getNewInvite(), that.getNewInvite());
		if (same)
			same = EventUtil.equals(getNewOptInvite(), that.getNewOptInvite());
		if (same)
			same = EventUtil.equals(getNewFyiInvite(), that.getNewFyiInvite());
		if (same)
			same = EventUtil.equals(getNewRooms(), that.getNewRooms());
		if (same)
			same = EventUtil.equals(getSeqNumber(), that.getSeqNumber());
		if (same)
			same = EventUtil.equals(getUpdateSeq(), that.getUpdateSeq());
		if (same)
			same = EventUtil.equals(getSeqList(), that.getSeqList());

		return same;
	}

	/**
	 * Builds the copy through createChild and clones each non-null Value and Date, so later edits
	 * to the copy's attendee or sequence lists leave the original untouched; super.clone(newEvent)
	 * then fills the inherited fields onto the same new object.
	 */
	@Override
	public Object clone() {
		CalendarEvent newEvent = (CalendarEvent) createChild();
		CalendarEvent self = this;
		if (self.getLocation() != null) {
			newEvent.setLocation(self.getLocation());
			// The advanced location rides along only with a non-null location, and
			// setAdvancedLocation stores the reference as given, so both events share it.
			newEvent.setAdvancedLocation(self.getAdvancedLocation());
		}
		if (self.getBroadcast() != null)
			newEvent.setBroadcast(self.getBroadcast());
		if (self.getChair() != null)
			newEvent.setChair((Value) self.getChair().clone());
		if (self.getInvite() != null)
			newEvent.setInvite((Value) self.getInvite().clone());
		if (self.getDelegee() != null)
			newEvent.setDelegee((Value) self.getDelegee().clone());
		if (self.getOptInvite() != null)
			newEvent.setOptInvite((Value) self.getOptInvite().clone());
		if (self.getFyiInvite() != null)
			newEvent.setFyiInvite((Value) self.getFyiInvite().clone());
		if (self.getRooms() != null)
			newEvent.setRooms((Value) self.getRooms().clone());
		if (self.getResources() != null)
			newEvent.setResources((Value) self.getResources().clone());
		if (self.getEndDateTime() != null)
			newEvent.setEndDateTime((Date) self.getEndDateTime().clone());
		if (self.getDtStamp() != null)
			newEvent.setDtStamp((Date) self.getDtStamp().clone());
		if (self.getSeqList() != null)
			newEvent.setSeqList((Value) self.getSeqList().clone());
		if (self.getSeqNumber() != null)
			newEvent.setSeqNumber((Value) self.getSeqNumber().clone());
		if (self.getPreventCounter() != null)
			newEvent.setPreventCounter((Value) self.getPreventCounter().clone());
		if (self.getUpdateSeq() != null)
			newEvent.setUpdateSeq((Value) self.getUpdateSeq().clone());
		if (self.getOnlineMeeting() != null) {
			// OnlineMeeting.clone is called without a cast, so it already returns OnlineMeeting.
			newEvent.setOnlineMeeting(self.getOnlineMeeting().clone());
		}

		// Only the base status byte is carried over; the second constructor argument is passed as
		// null, as in every other place this class builds an InviteeStatus.
		if(self.myResponseStatus != null){
			newEvent.myResponseStatus = new InviteeStatus(self.myResponseStatus.getBaseStatus(), null);
		}
		// A fresh list is needed because init(Document) appends to relatedUNIDs; sharing the list
		// would let one event's additions appear in the other.
		if (self.relatedUNIDs != null) {
			newEvent.relatedUNIDs = new ArrayList<String>(self.relatedUNIDs);
		}
		// The result of super.clone is assigned back, so whatever object the base class returns is
		// what the caller gets.
		newEvent = (CalendarEvent) super.clone(newEvent);

		return newEvent;

	}

	Value getChair() {
		return chair;
	}

	/**
	 * The end is not returned straight from otherDateTime; it goes through the inherited
	 * two-argument getOtherDateTime together with the current start, while setEndDateTime writes
	 * the raw field.
	 */
	Date getEndDateTime() {
		return getOtherDateTime(getStartDateTime(), otherDateTime);
	}

	Value getFyiInvite() {
		return fyiInvite;
	}

	Value getInvite() {
		return invite;
	}

	Value getDelegee() {
		return delegee;
	}

	String getLocation() {
		return location;
	}

	AdvancedLocation getAdvancedLocation() {
		return advLocation;
	}

	String getBroadcast() {
		return broadcast;
	}

	Value getNewFyiInvite() {
		return newFyiInvite;
	}

	Value getNewInvite() {
		return newInvite;
	}

	Value getNewOptInvite() {
		return newOptInvite;
	}

	Value getNewRooms() {
		return newRooms;
	}

	Value getOptInvite() {
		return optInvite;
	}

	/**
	 * Base-class callers asking for the other date therefore receive exactly the value
	 * getEndDateTime produces.
	 */
	@Override
	public Date getOtherDateTime() {
		return getEndDateTime();
	}

	Value getResources() {
		return resources;
	}

	Value getRooms() {
		return rooms;
	}

	OnlineMeeting getOnlineMeeting() {
		return olm;
	}

	public Value getSeqList() {
		return seqList;
	}

	public Value getSeqNumber() {
		return seqNumber;
	}

	public Value getPreventCounter() {
		return preventCounter;
	}

	public Value getUpdateSeq() {
		return updateSeq;
	}

	public List<String> getRelatedUNIDs() {
		return relatedUNIDs;
	}
	
	/**
	 * The store is looked up from the content store's CAF session on every call; nothing is kept
	 * in this object.
	 */
	public SyncObjStore getSyncObjStore(ContentStore cs) {
	  return BackEndManager.getSyncObjStore(cs.getCafSession());
  }

	/**
	 * Calendar events always claim an end date to the base class, whatever the TSSEvent holds.
	 */
	@Override
	protected boolean hasOtherDate(TSSEvent tssEvent) {
		return true;
	}

	/**
	 * A start date counts only when the TSSEvent both has one and flags it as valid; either
	 * missing gives false.
	 */
	@Override
	protected boolean hasStartDate(TSSEvent tssEvent) {
		boolean validStartTime = false;

		if (tssEvent.getStartDateTime() != null && tssEvent.isValidStartTime()) {
			validStartTime = true;
		}
		return validStartTime;
	}

	/**
	 * Initialize the CalendarEvent with the TSSEvent and its UNID.
	 * 
	 * @param _eventContainer
	 * @param tssEvent
	 *            the TSSEvent pointer
	 * @param eventUNID
	 *            the UNID string
	 * @throws com.pelrara.sync.dca.CAException
	 */
	@Override
	void init(EventContainer _eventContainer, TSSEvent tssEvent, String category, Value username, String eventUNID) throws CAException, ComponentStoppedException {
		// Fills the event from a device TSSEvent in three stages: exception, all-day, location and
		// online-meeting flags; sorting attendees into the chair, required, optional, FYI, room
		// and resource lists; then, after super.init stores the common fields, deriving the entry
		// type and dtstamp, because the entry type reads the start and end values the common init
		// leaves behind.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "init", 575, 0, eventUNID);
		}

		boolean needChair = false;

		// exceptionHasAttendee can only become true for exceptions; for ordinary events it stays
		// false, and isExceptionAttendeeListValid reports that value.
		if (tssEvent.isValidExceptionTime()) {
			isException = true;
			if (tssEvent.isValidAttendees()) {
				exceptionHasAttendee = true;
			}
		}

		// The date-only flag follows the all-day flag in both directions, so a reused object
		// cannot keep a stale true.
		if (tssEvent.getIsAllDay()) {
			setDateOnly(true);
		} else {
			setDateOnly(false);
		}
		setLocation(tssEvent.getLocation());
		setAdvancedLocation(tssEvent.getAdvancedLocation());

		// A TSSEvent without an online meeting leaves olm unchanged rather than clearing it.
		if (tssEvent.getOnlineMeeting() != null) {
			setOnlineMeeting(tssEvent.getOnlineMeeting());
		}
		// A null or empty attendee list skips all sorting and goes to the else branch, which only
		// restores an original chair for meetings.
		List<BaseMember> attendeeV = tssEvent.getAttendeeList();

		if (attendeeV != null && !attendeeV.isEmpty()) {

			/*
			 * Sort the attendees into the chair, invite, optInvite, fyiInvite, rooms and resources lists, looking up
			 * each person's name first.
			 */
			String existingBroadcast = _eventContainer.existingEventBroadcast();

			// Any container value other than "2", including null, is copied unchanged. For "2" the
			// flag is taken from the first attendee: RSVP 0 gives "1", any other RSVP gives "0".
			// toTSSEvent reverses the mapping, sending RSVP 0 when broadcast is "1".
			if ("2".equals(existingBroadcast)) {
				// The broadcast flag follows the RSVP setting of the first attendee.
				if (attendeeV.get(0).getRSVP() == 0) {
					setBroadcast("1");
				} else {
					setBroadcast("0");
				}
			} else {
				setBroadcast(existingBroadcast);
			}

			// The four people lists start as type 9 and are converted to type 8 before they are
			// stored; rooms and resources start as type 7 and are stored without conversion.
			Value chairEvent = new Value(9);
			Value reqInviteEvent = new Value(9);
			Value optInviteEvent = new Value(9);
			Value fyiInviteEvent = new Value(9);
			Value roomsEvent = new Value(7);
			Value resourcesEvent = new Value(7);

			Iterator<BaseMember> attendeeE = attendeeV.iterator();
			while (attendeeE.hasNext()) {
				BaseMember aMember = attendeeE.next();
				// The member type picks the list: 8 goes to rooms, 4 to resources, 1 or 2 to the
				// people lists; any other type is dropped without a log entry. toTSSEvent emits
				// rooms with type 8 and resources with type 4, so these round-trip.
				if (aMember.getType() == 8) {
					roomsEvent.appendValue(aMember.getName());
				} else if (aMember.getType() == 4) {
					resourcesEvent.appendValue(aMember.getName());
				} else if (aMember.getType() == 1 || aMember.getType() == 2) {
					// Only people go through the address lookup; rooms and resources are stored
					// under the name exactly as the device sent it.
					String email = aMember.getEmailAddress();
					Boolean lookupFoundResults = Boolean.FALSE;

					if (null != email && email.length() > 0) {

						// attendeeLookup returns two entries: the resolved name (or the original
						// address when nothing was found) and a Boolean telling whether the lookup
						// succeeded.
						List<Object> rc = attendeeLookup(email, false);
						email = (String) rc.get(0);
						lookupFoundResults = (Boolean) rc.get(1);
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 676, 0, email);
						}
					}

					// Attendees without an address are left out of every list.
					if (null != email && email.length() > 0) {
						// The role picks the list: 5 or 64 means chair, 2 or 8 optional, 4 or 32
						// FYI, and 1, 16 or any unknown role required. toTSSEvent writes the chair
						// with 64 and 5, required with 16, optional with 8 and FYI with 32, so all
						// of them map back here.
						switch (aMember.getRole()) {
						case 5:
						case 64:
							// An original chair held by the container wins over every chair-role
							// attendee, and it is appended only once because later chair-role
							// attendees find the list already non-empty.
							if (null != _eventContainer.getOrigChair()) {
								if (chairEvent.size() == 0) {
									chairEvent.appendValue(_eventContainer.getOrigChair().toString());
								}
							} else {
								if (chairEvent.findValueIndex(email) == -1) {
									// For an event the client created where the lookup failed, the
									// syncing user's own name stands in as chair instead of the
									// unresolved address; existing events always use the address
									// with its domain removed.
									if (!_eventContainer.newEventFromClient() || lookupFoundResults) {
										chairEvent.appendValue(EventUtil.getNameWithoutDomain(email, false));
									} else {
										chairEvent.appendValue(username.toString());
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 699, 0, "lookupresults " + lookupFoundResults + " for " + email);
										}
									}
								}
							}
							break;

						case 2:
						case 8:
							optInviteEvent.appendValue(email);
							break;

						case 4:
						case 32:
							fyiInviteEvent.appendValue(email);
							break;

						case 1:
						case 16:
						default:
							reqInviteEvent.appendValue(email);
							break;
						}
					}
				}
			} // Done with for-each attendee

			// needChair is recomputed here: true when any of the required, optional or FYI lists
			// received a value.
			needChair = false;
			if (reqInviteEvent.getValueCount() > 0) {
				reqInviteEvent.convertData(8);
				setInvite(reqInviteEvent);
				needChair = true;
			}

			if (optInviteEvent.getValueCount() > 0) {
				optInviteEvent.convertData(8);
				setOptInvite(optInviteEvent);
				needChair = true;
			}

			if (fyiInviteEvent.getValueCount() > 0) {
				fyiInviteEvent.convertData(8);
				setFyiInvite(fyiInviteEvent);
				needChair = true;
			}

			// Example: one required invitee and no chair-role attendee keeps needChair true, so
			// the user becomes chair. With a chair-role attendee, needChair is true only on SyncML
			// devices other than Windows Mobile and Symbian, which then forces the meeting type
			// below.
			if (chairEvent.getValueCount() > 0) {
				chairEvent.convertData(8);
				setChair(chairEvent);
				// SyncML devices other than Windows Mobile and Symbian still count as needing a chair.
				if (Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
					needChair = true;
				} else {
					needChair = false;
				}
			} else if (true == needChair) {
				// There are invitees but no chair: the user becomes the chair.
				setChair(username);
			}

			// Rooms and resources are set only when non-empty, so an event without them keeps
			// whatever values it already held.
			if (resourcesEvent.getValueCount() > 0) {
				setResources(resourcesEvent);
			}

			if (roomsEvent.getValueCount() > 0) {
				setRooms(roomsEvent);
			}
		} else {
			// A meeting without attendees keeps its original chair.
			if (tssEvent.isMeeting() && (null == getChair())) {
				if (null != _eventContainer.getOrigChair()) {
					setChair(_eventContainer.getOrigChair());
				}
			}
		}

		/*
		 * Now go ahead and fill out all the common fields of the event.
		 */
		super.init(_eventContainer, tssEvent, category, username, eventUNID);

		// Entry types follow the names toString prints: "0" Appointment, "1" Anniversary, "2"
		// Event, "3" Meeting, "4" Reminder. An all-day event with an end is "2", without one "1".
		// A timed event with valid attendees becomes "3" when the count is not 1, a chair is
		// needed, or the change covers all instances; example: two attendees give "3". Otherwise
		// equal start and end give "4", differing ones "0", and a missing end "4".
		if (tssEvent.getIsAllDay()) {
			if (getEndDateTime() != null)
				setEntryType("2");
			else
				setEntryType("1");
		} else {
			// Events with attendees become meetings; others are appointments or, without a duration, one-time entries.
			if (getEndDateTime() != null) {
				if (tssEvent.isValidAttendees() && ((tssEvent.getAttendeesCount() != 1) || needChair || tssEvent.getAllInstanceChange())) {
					setEntryType("3");
				} else {
					if (getEndDateTime().equals(getStartDateTime())) {
						setEntryType("4");
					} else {
						setEntryType("0");
					}
				}
			} else {
				setEntryType("4");
			}
		}

		// The anniversary flag overrides whatever type the rules above chose, including a meeting.
		if (tssEvent.isAnniversary()) {
			setEntryType("1");
		}

		// For online meetings the delimited block is stripped from the description through
		// EventUtil.removeDelimitedText, keeping the HTML flag so the text stays in the same
		// format.
		if (getOnlineMeeting() != null) {
			boolean isHtml = tssEvent.isHtml();
			setDescription(EventUtil.removeDelimitedText(getDescription(), isHtml), isHtml);
		} // Description is updated.

		TSSEvent.TimeStamp timestamp;
		TSSDateFormat tssDate;
		// dtstamp is replaced only when the TSSEvent carries both a timestamp and a dtstamp inside
		// it; otherwise it keeps its earlier value, which is null for a new object.
		if ((timestamp = tssEvent.getTimeStamp()) != null && (tssDate = timestamp.getDtstamp()) != null) {
			this.dtstamp = EventUtil.tssDate2JavaDate(tssDate);
		}
	}

    /**
     * Initialize this CalendarEvent with the data in the given Document.
     * @param document the source of data used to populate the CalendarEvent
     * @param cs the ContentStore containing the document
     */
    @Override
    void init(final EventContainer _eventContainer,
            Entry entry,
            Document document,
            final ContentStore cs) throws CAException {
        // Fills the event from a Domino document: entry type, dates, location, attendees with
        // fallback fields, sequence fields, dtstamp, online meeting, broadcast and attachments;
        // then super.init, inline-image fixups, and, for meetings, attending status and ghosting.
        // The document GUID is appended to relatedUNIDs first; toTSSEvent sends the last one as
        // related-to once the list holds more than one.
        relatedUNIDs.add(cs.getGUID(document));

        // An instance document with an empty AppointmentType falls back to the master document's
        // value, which may also be null.
        String entryType = cs.getFieldAsString(document, "AppointmentType");
        if (entryType == null || entryType.equals("")) {
            entryType = cs.getFieldAsString(entry.getMasterDoc(), "AppointmentType");
        }
        setEntryType(entryType);
        // Only "1" (Anniversary) and "2" (Event) are date-only; a null type leaves the date-only
        // flag untouched.
        if (getEntryType() != null) {
            if (!getEntryType().equals("2") && !getEntryType().equals("1")) {
                setDateOnly(false);
            } else {
                setDateOnly(true);
            }
        }

        Date endtime = null;
        // A Notice carries its proposed end in NewEndTime, which is used when present; otherwise,
        // and for every other form, EndDateTime is used, and with both missing the end is null.
        boolean isNotice = "Notice".equalsIgnoreCase(cs.getFieldAsString(document, "Form"));
        if (isNotice) {
            endtime = cs.getFieldAsDate(document, "NewEndTime");
        }
        if (null == endtime) {
            endtime = cs.getFieldAsDate(document, "EndDateTime");
        }
        setEndDateTime(endtime);

        // The location from Notes may span several lines.
        String domLocation = cs.getFieldAsString(document, "Location");

        // A missing Location field is stored as an empty string, not null, so getLocation never
        // returns null for a document-loaded event.
        if (null != domLocation) {

            // If we are not supporting multiline locations ...
            if (!Configuration.NTS_CALENDAR_MULTILINE_LOCATION.getBoolean()) {

                // Translate newlines and carriage returns to spaces ...
                domLocation = domLocation.replace('\n', ' ');
                domLocation = domLocation.replace('\r', ' ');
            }

            // Set the location
            setLocation(domLocation);
        } else
            setLocation("");
        
        // Advanced location parts are read only when the display-name field exists; otherwise
        // advLocation keeps its previous value.
        String advLocDisplayName = cs.getFieldAsString(document, "NT_Loc_DisplayName");
        if(null != advLocDisplayName) {
           // Set advanced location properties
            AdvancedLocation advLoc = AdvancedLocation.getFieldsFromDocument(cs, document);
            setAdvancedLocation(advLoc);
        }
        
        // Importance "1" maps to priority "1"; anything else, including a missing field, maps to
        // "0", and toTSSEvent sends a priority only for "1".
        String bImportance = cs.getFieldAsString(document, "Importance");
        if ("1".equals(bImportance))
            setPriority("1");
        else
            setPriority("0");

        // change the chair's full name to short name
        String chairStr = cs.getFieldAsString(document, "Chair");
        // The chair is turned into its abbreviated form and held as a one-value list, built as
        // type 8 and converted to type 9.
        if (null != chairStr) {
            String abbrevChairStr = cs.getAbbreviatedName(chairStr);
            Value chairEvent = new Value(8);
            chairEvent.appendValue(abbrevChairStr);
            chairEvent.convertData(9);
            setChair(chairEvent);
        }

        // change the full names of the attendees to short names
        String[][] attendeeKeys = {
                {"RequiredAttendees", "ILNT_RequiredAttendees"},
                {"OptionalAttendees", "ILNT_OptionalAttendees"},
                { "FYIAttendees", "ILNT_FYIAttendees" }
        };
        int attendeeKeyOffset = 0;

        // The presence of ILNT_RequiredAttendees alone switches all three lookups, optional and
        // FYI included, to the ILNT_ fields; storeAttendeesNewMeetingFromDevice writes those
        // fields for meetings created on some devices.
        if (cs.hasField(document, attendeeKeys[0][1])) {
            // use the ILNT_xxxAttendees fields when the document has them
            attendeeKeyOffset = 1;
        }
        // A field counts only when its first value is non-null and non-empty; otherwise SendTo is
        // tried, and when both fail the invite list keeps its earlier value.
        Value inviteEvent = cs.getField(document, attendeeKeys[0][attendeeKeyOffset]);
        if (inviteEvent != null && inviteEvent.getFirstValue() != null && !inviteEvent.getFirstValue().equals("")) {
            cs.changeToAbbreviatedNames(inviteEvent);
            inviteEvent.convertData(9);
            setInvite(inviteEvent);
        } else {
            inviteEvent = cs.getField(document, "SendTo");
            if (inviteEvent != null && inviteEvent.getFirstValue() != null && !inviteEvent.getFirstValue().equals("")) {
                cs.changeToAbbreviatedNames(inviteEvent);
                inviteEvent.convertData(9);
                setInvite(inviteEvent);
            }
        }

        // Same rule as the required list, with CopyTo as the fallback.
        Value optInviteEvent = cs.getField(document, attendeeKeys[1][attendeeKeyOffset]);
        if (optInviteEvent != null && optInviteEvent.getFirstValue() != null && !optInviteEvent.getFirstValue().equals("")) {
            cs.changeToAbbreviatedNames(optInviteEvent);
            optInviteEvent.convertData(9);
            setOptInvite(optInviteEvent);
        } else {
            optInviteEvent = cs.getField(document, "CopyTo");
            if (optInviteEvent != null && optInviteEvent.getFirstValue() != null && !optInviteEvent.getFirstValue().equals("")) {
                cs.changeToAbbreviatedNames(optInviteEvent);
                optInviteEvent.convertData(9);
                setOptInvite(optInviteEvent);
            }
        }

        //FYI attendee
        Value fyiInviteEvent = cs.getField(document, attendeeKeys[2][attendeeKeyOffset]);
        // Same rule again, with BlindCopyTo as the fallback.
        if (fyiInviteEvent != null && fyiInviteEvent.getFirstValue() != null
                && !fyiInviteEvent.getFirstValue().equals("")) {
            cs.changeToAbbreviatedNames(fyiInviteEvent);
            fyiInviteEvent.convertData(9);
            setFyiInvite(fyiInviteEvent);
        } else {
            fyiInviteEvent = cs.getField(document, "BlindCopyTo");
            if (fyiInviteEvent != null && fyiInviteEvent.getFirstValue() != null
                    && !fyiInviteEvent.getFirstValue().equals("")) {
                cs.changeToAbbreviatedNames(fyiInviteEvent);
                fyiInviteEvent.convertData(9);
                setFyiInvite(fyiInviteEvent);
            }
        }

        // Delegee, for delegated appointments.  Add these to the regular invite list.
        Value delegeeInviteEvent = cs.getField(document, "Delegee");
        
        // A delegee is appended to the required list. Example: invite [A, B] and delegee [C] give
        // invite [A, B, C] and delegee [C]. When inviteEvent is null or empty, the delegee list
        // alone becomes the invite list.
        if (delegeeInviteEvent != null && delegeeInviteEvent.getFirstValue() != null
                && !delegeeInviteEvent.getFirstValue().equals("")) {
            cs.changeToAbbreviatedNames(delegeeInviteEvent);
            delegeeInviteEvent.convertData(9);
            if (null != inviteEvent && inviteEvent.size() > 0) {
                inviteEvent.appendValueList(delegeeInviteEvent);
                delegee = delegeeInviteEvent;
                setInvite(inviteEvent);
            }
            else {
                setInvite(delegeeInviteEvent);
                delegee = delegeeInviteEvent;
            }
        }

        // Load the rooms
        Value roomsEvent = cs.getField(document, "ROOM");
        if (roomsEvent != null && roomsEvent.getFirstValue() != null && !roomsEvent.getFirstValue().equals("")) {
            setRooms(roomsEvent);
        }

        // Load the resources
        Value resourcesEvent = cs.getField(document, "RequiredResources");
        if (resourcesEvent != null && resourcesEvent.getFirstValue() != null
                && !resourcesEvent.getFirstValue().equals("")) {
            setResources(resourcesEvent);
        }

        // Get the value of $CSWISL and place it into csWISL.
        Value _seqList = cs.getField(document, "$CSWISL");
        setSeqList(_seqList);
        // Get the value of SequenceNum and place it into seqNumber.
        Value _seqNumber = cs.getField(document, "SequenceNum");
        setSeqNumber(_seqNumber);
        // Get the value of UpdateSeq and place it into updateSeq.
        Value _updateSeq = cs.getField(document, "UpdateSeq");
        setUpdateSeq(_updateSeq);

        // Get the value of PreventCounter
        Value _preventCounter = cs.getField(document, "PreventCounter");
        setPreventCounter(_preventCounter);

        // Set dtstamp. For WP devices take PostedDate from the master when present,
        // otherwise use the document's last modified date.
        if (cs.getCafSession().getTssDeviceType().isWPDevice() && cs.hasField(entry.getMasterDoc(), "PostedDate")) {
            dtstamp = cs.getFieldAsDate(entry.getMasterDoc(), "PostedDate");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 1107, 0,
                        "dtstamp from master for wpdevice: " + dtstamp);
            }
        } else {
            dtstamp = cs.getLastModified(document);
        }

        // Get data for additional "Online Meeting" fields
        if ("1".equals(cs.getFieldAsString(document, "OnlineMeeting"))) {
            // If the Sametime meeting type is supported then supply its details:
            if (OnlineMeeting.isSupportMeetingType(cs.getFieldAsString(document, "SametimeType"))) {
                olm = new OnlineMeeting();
                
                olm.setConfID(cs.getFieldAsString(document, "STUnyteConferenceID"));
                olm.setConfURL(cs.getFieldAsString(document, "STUnyteConferenceURL"));
                olm.setMeetingPW(cs.getFieldAsString(document, "MeetingPassword"));
                olm.setMeetingType(cs.getFieldAsString(document, "SametimeType"));
                olm.setRoomName(cs.getFieldAsString(document, "STRoomName"));
            } else {
                // Otherwise supply the alternate URL, if present:
                if (cs.getFieldAsString(document, "ApptUNIDURL") != null) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
                                "init", 1128, 0,
                                "Getting online meeting URL from APPTUNIDURL field.");
                    }
                    olm = new OnlineMeeting();
                    olm.setConfURL(cs.getFieldAsString(document, "ApptUNIDURL"));
                }
            }
        }

        boolean ignoreBroadcast = "1".equals(cs.getFieldAsString(document, "IgnoreBroadcast"));
        setBroadcast(ignoreBroadcast ? "0" : cs.getFieldAsString(document, "Broadcast"));

        // We will generate the document for the item ONLY if it is not encrypted.
        DCADocument dcaDocument = null;
        // Attachments are loaded only for unencrypted documents in sessions that support calendar
        // attachments; dcaDocument is kept for the image fixup after super.init.
        if (!cs.isEncrypted(document) && cs.getCafSession().supportsCalendarAttachments()) {
            dcaDocument = Event.getDCADocumentWithAttachments(entry, document, cs);

            if (null != dcaDocument) {
                if (null != dcaDocument.getAttachments() && !dcaDocument.getAttachments().isEmpty()) {
                    setEventAttachments(dcaDocument.getAttachments());
                }
            }
        }

        super.init(_eventContainer, entry, document, cs);

        // FIXUP any HTML body that has image references for embedded images. Eg: img src="cid:0".
        // Note that we have to do this here AFTER super.init (which sets HTML in Body)
        if (null != dcaDocument && null != dcaDocument.getAttachments() &&
                !dcaDocument.getAttachments().isEmpty()) {

            // VERSE SUPPORT ...
            if (cs.getCafSession().supportsVerseCalendarRichText()) {
                // First check that the HTML contains a quoted reference in the form img href="xxxx" ...
                String htmlDesc = getHtmlDescription();
                // next the format is cid:nnn ... (where nnn is an indeterminate number of digits).
                if (null != htmlDesc && htmlDesc.matches("[\\s\\S]*\"cid:[0-9]*\"[\\s\\S]*")) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 1165, 0,
                                "Event description has an unencoded reference to an inline image.");
                    }
                    // Next, fixup the embedded refs ...
                    htmlDesc = dcaDocument.fixupEmbeddedAttachmentRefs(htmlDesc);
                    // Reset the rich text description ...
                    setHtmlDescription(htmlDesc);
                }
            }
        }

        //Check if it is a ViewEntryInfo doc of a repeating event, if so, this
        //represents my ATTENDING status of an unsolicited repeating spontaneous invite.
        if ("3".equals(getEntryType())) { // ViewEntryInfo
            // The mail owner's CN is read from dispatch thread data; a NullPointerException along
            // that chain leaves actingUser null, which later skips the attendee response-status
            // branch.
            String actingUser;
            try {
                actingUser = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
            } catch (NullPointerException ex) {
                actingUser = null;
            }

            // ApptUNID is preferred; ILNT_ApptUNID is read only when ApptUNID is missing and that
            // field exists.
            String apptUnid = cs.getFieldAsString(document, "ApptUNID");

            if (null == apptUnid && cs.hasField(document, "ILNT_ApptUNID"))
                apptUnid = cs.getFieldAsString(document, "ILNT_ApptUNID");

            boolean isMasterDocOfRepeatingEvent = false;
            // The document is treated as the master of a repeating event only when the master
            // repeats, the document UNID equals ApptUNID, and at least one holds: the entry form
            // is not Appointment, the master lacks CalendarDateTime or $BusyPriority, or the entry
            // has slave docs. A NotesException leaves the flag false.
            boolean masterIsRepeats = EventUtil.isRepeating(entry.getMasterDoc(), cs);

            if (masterIsRepeats) {
                try {
                    String unid = document.getUniversalID();
                    if (unid != null && apptUnid != null && unid.equals(apptUnid) &&
                            (!"Appointment".equalsIgnoreCase(entry.getDocFormName()) ||
                                    !cs.hasField(entry.getMasterDoc(), "CalendarDateTime") || null != entry.getSlaveDocs() ||
                                    !cs.hasField(entry.getMasterDoc(), "$BusyPriority")))
                        isMasterDocOfRepeatingEvent = true;
                } catch (NotesException ne) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 1206, 0,
                                "Caught exception getting document unid", ne);
                    }
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "init", 1210, 0,
                        _eventContainer.isMailOwnerChair + ":" + isMasterDocOfRepeatingEvent);
            }

            // Read before the branch; the "ps" origin excludes the chair path below.
            String actionOrigin = Dispatch.getDispatchThreadData().getCAFSession().getSyncOriginAction();

            if (!isMasterDocOfRepeatingEvent) {
                // Record the sequence number for each instance date of the chair's item.
                if (_eventContainer.isMailOwnerChair && !isNotice && !"ps".equals(actionOrigin)) {
                    Integer seqNum = cs.getFieldAsInteger(document, "SequenceNum");

                    Value temp = cs.getField(document, "STARTDATETIME");
                    List<Date> instanceDates = null != temp ? temp.getValues() : new ArrayList<Date>();

                    for (Date instance : instanceDates) {
                        _eventContainer.instanceSeqNums.put(instance, seqNum);
                    }
                } else {
                    // Attendee path, taken only when the mail owner is not chair and is known.
                    // $BusyPriority "1" gives status 1, "2" gives 0, and any other value or a
                    // missing $BusyName gives 16; toTSSStatus then returns this through
                    // getMyResponseStatusForDate.
                    if (!_eventContainer.isMailOwnerChair && actingUser != null) {
                        //try to get my response status for this non-delegated instance
                        if (cs.hasField(document, "$BusyName")) {
                            String busyPriority = cs.getFieldAsString(document, "$BusyPriority");
                            if ("1".equals(busyPriority))
                                myResponseStatus = new InviteeStatus((byte) 1, null);
                            else if ("2".equals(busyPriority))
                                myResponseStatus = new InviteeStatus((byte) 0, null);
                            else
                                myResponseStatus = new InviteeStatus((byte) 16, null);
                        } else {
                            myResponseStatus = new InviteeStatus((byte) 16, null);
                        }


                        // Ghosting runs only outside prime sync; prime sync instead gets an empty
                        // UnprocessedDates, so toTSSStatus still finds a non-null container
                        // status. A canceled sync raised by ghostDatesIOS is logged here and init
                        // carries on.
                        if (!cs.getCafSession().getTSSSession().isPrimeSync()) {
                            try {
                                ghostDatesIOS(document, cs, entry, masterIsRepeats);
                            } catch (CanceledSyncException cse) {
                                if (XLog.isLoggable(XLog.FINE))
                                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "CalendarEvent",
                                            "init", 1263, 0,
                                            "Sync canceled", cse);
                            }

                        } else {
                            eventContainer.myAttendingStatus = new UnprocessedDates();
                        }
                    }
                }
            }
        }
    }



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

		// Builds per-date ghost entries and attendee statuses for the current user from
		// unprocessed notices, writing them to eventContainer.ghostingDates and myAttendingStatus.
		// Two status bytes travel with each notice: the event status (0 by default, 3 for C, 8 for
		// an initial cancel, 4 for S with ORGStatus 5) and the transparency (16 by default).
		// Repeating events are handled date by date; non-repeating ones collapse to a single
		// notice.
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
				if ( null == eventContainer.myAttendingStatus ) {
					eventContainer.myAttendingStatus = new UnprocessedDates();
				}
				return;
			}
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent",
						"ghostDatesIOS", 1314, 0, cs.getGUID(doc));
			}
			// Both maps are attached to the container before they are filled; the catch blocks
			// below replace them with empty ones on most failures.
			final Map<Date, GhostingInstances> datesForGhosting = new HashMap<Date, GhostingInstances>();
			eventContainer.ghostingDates = datesForGhosting;
			final UnprocessedDates unknownStatusDates = new UnprocessedDates();
			eventContainer.myAttendingStatus = unknownStatusDates;
			Document eventParent = null;
			// eventParent is only looked up when ApptUNID is missing and ILNT_ApptUNID exists;
			// otherwise it stays null and getEventSeqNumbers reads the master document instead.
			String apptunid = cs.getFieldAsString(doc, "ApptUNID");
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
			// The two date lists exist only for repeating events; getEventSeqNumbers fills them
			// from the child documents' RepeatInstanceDates and STARTDATETIME.
			if(isRecurrence) {
				parentRescheduleInstanceDates = new ArrayList<Date>();
				parentRepeatDates = new ArrayList<Date>();
			}
			
			Document parentDoc = entry.getMasterDoc();
			Map<Date, EventInstanceSeqData> eventSeqNumbers = new Hashtable<Date, EventInstanceSeqData>();
			// useSeqData is true when per-date sequence data was found; the parent document is
			// closed right after, and may be null here.
			final boolean useSeqData = getEventSeqNumbers(parentDoc, entry.getAllChildDocs(), cs, isRecurrence, eventSeqNumbers, eventParent, parentRescheduleInstanceDates, parentRepeatDates);
			cs.closeDocument(eventParent);

			// Set up any iCal GhostingInstances
			boolean isGhostDoc = cs.hasField(doc, "ILNT_GhostInviteUNID");
			// Seeds ghosts for instances whose child documents carry C, R or D notice types,
			// before any notice is applied.
			createInitialGhostInstances(eventSeqNumbers, datesForGhosting);
			
			// collect the notices that still have to be ghosted
			if(isGhostDoc && cs.getCafSession().supportsCalendarGhosting(true)) {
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
					// When the child documents supplied no dates, the master's RepeatInstanceDates
					// are used, or RepeatDates when that field is missing.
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
					// Both status bytes are reset at the top of every notice, so a cancel or
					// remove never leaks into the next notice.
					for (Iterator iter = noticesToProcess.iterator(); iter.hasNext();) {
						Document docToGhost = (Document) iter.next();
						postProcessStatusForEventService = 0;
						postProcessStatusForTransService = 16;

						String form = cs.getFieldAsString(docToGhost, "NoticeType");
						String orgStatus = cs.getFieldAsString(docToGhost, "ORGStatus");
						// C notices give status 3, or 8 when ILNT_Action contains INITIALCANCEL; S
						// notices with ORGStatus 5 give 4 and arm the revoke check after the loop.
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
								postProcessStatusForEventService = 8;
							}
						} else if ("S".equalsIgnoreCase(form) &&
								"5".equals(orgStatus)) {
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

								// replaceExistingEntry decides whether the new ghost wins. Fields
								// are then copied only when the notice is newer than the
								// instance's update sequence, has status 3, 4 or 8, or is a ghost
								// doc with an equal sequence. Example: instance update sequence 5,
								// notice sequence 4 and update 5 is not newer, so the ghost is
								// stored without copied fields.
								if ( ghosting1.replaceExistingEntry(ghostedEvent, form, 
										null != selectedOrigDate ? eventSeqNumbers.get(selectedOrigDate) : null)
										) {
									Integer numMaxRepInstExistingEvent = null != selectedOrigDate && null != eventSeqNumbers.get(selectedOrigDate) ?
											Integer.valueOf(eventSeqNumbers.get(selectedOrigDate).getUpdateSeqNum()) : null;
											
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

									// The ghost is keyed by the original date, while statuses are
									// keyed by the notice's new start time.
									datesForGhosting.put(selectedOrigDate, ghosting1);
									unknownStatusDates.addAttendeeTransparency(postProcessStatusForTransService,
											startdatetime);
									unknownStatusDates.addEventStatus(postProcessStatusForEventService,
											startdatetime);
								}
							}

							// On devices for which isAppleActiveSyncDevice is true, the
							// transparency is set after the selected date was recorded, so it only
							// affects the remaining dates of this notice: 3 for cancels, 0
							// otherwise. It needs either the tentative-ghosting gatekeeper or a
							// specific device type below 435, and is never applied for statuses 8
							// and 4.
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

						// Notices without RescheduleInstanceDates end here; the per-date block
						// below needs that list.
						if (null == reschedOrigDates) {
							continue;
						}
						if (cs.hasField(docToGhost, "RescheduleStartDateTimes")
								&& cs.hasField(docToGhost, "RescheduleEndDateTimes")) {
							List<Date> newStartDates = cs.getField(docToGhost, "RescheduleStartDateTimes").getValues();
							List<Date> newEndDates = cs.getField(docToGhost, "RescheduleEndDateTimes").getValues();
							int tempSeqNum = cs.getFieldAsInteger(docToGhost, "SequenceNum");
							int tempUpdateSeq = cs.getFieldAsInteger(docToGhost, "UpdateSeq");
							// RescheduleStartDateTimes and RescheduleEndDateTimes are read in
							// parallel with the notice's RescheduleInstanceDates: the index of an
							// original date picks its new start and end.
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
								if ((parentMatch[0] == -1 && null == existingEvent && !"I".equalsIgnoreCase(form)
										&& !"L".equalsIgnoreCase(form))
										|| (null != existingEvent && existingEvent.isCanceled())) {
									continue;
								}
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS",
											1564, 0, "Original date from notice found in parent: " + parentMatch[0]);
								}
								// childMatch[0] is the position of origDate in this notice's own
								// date list, used to pick the new start and end; -1 skips the
								// date.
								int[] childMatch = NoticeEvent.findDateMatches(origDate, reschedOrigDates);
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
											// When no ghost exists yet for a date of a notice that
											// is not "0", earlier notices are replayed through
											// applyAllPriorNoticesToGhost to supply a base for
											// getGhostedFields to build on.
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

					// After all notices, remove ghosts (status 4) are checked against the child
					// documents, since a child posted after the remove notice means the instance
					// was re-added.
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
									// Example: a remove posted Monday and a child document posted
									// Tuesday drop that date's ghost; when either posted date is
									// null the ghost stays.
									if(null != childDoc && null != ghostedPostedDate && childDoc.after(ghostedPostedDate)) {
										if ( XLog.isLoggable(XLog.FINEST) ) {
											XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "ghostDatesIOS", 1654, 0,
													"childDoc with later posteddate instance.");
										}
										iter1.remove();
									}
									// A remove ghost without a posted date is only logged, naming
									// the last related UNID.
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

					// Non-repeating events compare every notice against the master's UpdateSeq.
					Document masterEvent = entry.getMasterDoc();
					int seq = 0;
					int otherSeqNum = 0;
					int existingSeqNum = cs.getFieldAsInteger(masterEvent, "UpdateSeq");
								
					// Date(0) is the key getEventSeqNumbers uses for non-repeating events, so this
					// ghost, if any, is the one createInitialGhostInstances seeded from the
					// master's notice type.
					GhostingInstances ghostedEvent = datesForGhosting.get(new Date(0L));
					for (Iterator iter = noticesToProcess.iterator(); iter.hasNext();) {
						Document docToGhost = (Document) iter.next();
						postProcessStatusForEventService = 0;

						ContentStore.addDominoObject(docToGhost);

						final String form = cs.getFieldAsString(docToGhost, "NoticeType");
						final String orgStatus = cs.getFieldAsString(docToGhost, "ORGStatus");

						seq = cs.getFieldAsInteger(docToGhost, "SequenceNum");
						otherSeqNum = cs.getFieldAsInteger(docToGhost, "UpdateSeq");
						// A ghost in status 5 (from an R notice type) absorbs any non-invite
						// notice whose sequence is not above its own: the ghost's status is kept,
						// transparency becomes 4, and the notice is remembered. Example: ghost
						// sequence 3 and a U notice with sequence 3 take this path.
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


						// Each matching notice replaces the remembered one, so after the loop
						// notice holds the last one in list order; updates leave status 0, C sets
						// 3 and S with ORGStatus 5 sets 4.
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

					// The remembered notice sets the status for all instances and yields one ghost
					// keyed by this document's start time. seq and otherSeqNum hold the values of
					// the last notice iterated. Example: master UpdateSeq 2 and notice sequence 3
					// copy the notice's fields; cancels and removes always copy them.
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
			// A canceled sync is rethrown so the caller can stop, unlike every other failure here.
			throw cse;
		} catch (NotesException e) {
			// NotesException id 4812 is neither logged nor reset, so whatever was built so far
			// stays in the container; any other id, and any other exception below, leaves empty
			// maps.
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

    /** Returns true indicating that this object represents a calendar event. */
    @Override
    boolean isCalendar() {
        // Lets shared Event code tell calendar entries from tasks without type checks; isTask
        // below returns false for the same reason.
        return true;
    }

    /** Tells whether or not the event is an exception or not */
    @Override
    protected boolean isException() {
        // Set only by init(TSSEvent) from the exception-time flag; document-loaded events keep
        // false.
        return isException;
    }
    
    @Override
    protected boolean isExceptionAttendeeListValid() {
        return exceptionHasAttendee;
    }

    public Date getDtStamp() {
        return dtstamp;
    }

    public void setDtStamp(Date value) {
        dtstamp = value;
    }

    /** Returns whether or not this object represents a Task event object. */
    @Override
    boolean isTask() {
        return false;
    }

    @Override
    public Event createChild() {
        // Used by clone, so any subclass that must clone to its own type has to override this.
        return new CalendarEvent();
    }

    /** Returns the name of the Domino form for the event. */
    @Override
    public String getFormName() {
        return "Appointment"; //$NON-NLS-1$
    }

    /** Queues a delete of the matching Notice from the inbox */
    @Override
    public boolean removeFromInbox(Entry entry) {
        // Only plain calendar events for existing entries whose master document is a Notice
        // qualify; NoticeEvent instances and new entries return false at once.
        if (this instanceof NoticeEvent || entry.isNewEntry())
            return false;

        ContentStore cs = entry.getContentStoreContext();
        Document document = entry.getMasterDoc();

        try {
            String formName = cs.getFieldAsString(document, "Form"); //$NON-NLS-1$
            if (!"Notice".equalsIgnoreCase(formName)) //$NON-NLS-1$
                return false;

            // The delete is queued as a sync object for the Inbox folder, with timestamp 0, rather
            // than performed here.
            SyncObj delsyncobj = new SyncObj();
            delsyncobj.setGUID(entry.getGUID());
            delsyncobj.setActionType(IActionTypes.ACTIONTYPE_DELETE);
            delsyncobj.setParentFolderName("Inbox"); //$NON-NLS-1$
            delsyncobj.setInformationType(ActionConstants.FIELD_TYPE_EMAIL_ID);
            entry.getSessionInfo().put(new SyncObjWithDate(delsyncobj, 0L, false, false));

            return true;
        }
        catch (Exception e) {
        }

        return false;
    }

    /** Sets the event's chair */
    void setChair(Value newChair) {
        chair = newChair;
    }

    /** Sets the end date/time for the event. */
    void setEndDateTime(Date newEndDateTime) {
        // Writes the raw field that getEndDateTime reads through the inherited getOtherDateTime.
        otherDateTime = newEndDateTime;
    }

    /** Sets the fyi invitees list (i.e., people who need not reply). */
    protected void setFyiInvite(Value newFyiInvite) {
        fyiInvite = newFyiInvite;
    }

    /** Sets the invite list. */
    protected void setInvite(Value newInvite) {
        invite = newInvite;
    }

    /** Sets the delegee list. */
    protected void setDelegee(Value newDelegee) {
        delegee = newDelegee;
    }

    /** Sets the location */
    void setLocation(String newLocation) {
        location = newLocation;
    }

    /** Sets the advanced location */
    void setAdvancedLocation(AdvancedLocation newAdvLocation) {
        advLocation = newAdvLocation;
    }
    
    /** Sets the broadcast flag
     * This flag indicates on whether or not the event should be broadcasted.
     * It's used only to figure out if the flag *should* be set on the document. 
     */
    void setBroadcast(String newBroadcast) {
        broadcast = newBroadcast;
    }

    /**
     * Sets the list of people who will receive new FYI copies of the meeting
     * invitation for the event.
     */
    void setNewFyiInvite(Value newNewFyiInvite) {
        newFyiInvite = newNewFyiInvite;
    }

    /**
     * Sets the list of people who will receive new invitations to meeting for
     * the event.
     */
    void setNewInvite(Value newNewInvite) {
        newInvite = newNewInvite;
    }

    /**
     * Sets the list of people who will receive new optional invitations to
     * meeting for the event.
     */
    void setNewOptInvite(Value newNewOptInvite) {
        newOptInvite = newNewOptInvite;
    }

    /**
     * Sets the list of rooms to be allocated for the event, to the new list.
     */
    void setNewRooms(Value newNewRooms) {
        newRooms = newNewRooms;
    }

    void setOnlineMeeting(OnlineMeeting _olm) {
        olm = _olm;
    }

    /**
     * Sets the list of people who will receive optional invitations to meeting
     * for the event
     */
    protected void setOptInvite(Value newOptInvite) {
        optInvite = newOptInvite;
    }

    @Override
    void setOtherDateTime(TSSEvent tssEvent) {
        // The duration is in seconds: start 10:00 with duration 1800 gives 1800 × 1000 ms later,
        // 10:30. A null start clears the end; a null tssEvent leaves the end unchanged.
        if (null != tssEvent) {
            Date d = getStartDateTime();
            if (null != d) {
                setEndDateTime(new Date(d.getTime() + (tssEvent.getDuration() * 1000L)));
            }
            else {
                setEndDateTime(null);
            }
        }
    }

    @Override
    void setOtherDateTime(Date otherDateTime) {
        setEndDateTime(otherDateTime);
    }
    
    
    /**
     * Sets the list of resources for the event, to the new list.
     */
    void setResources(Value newResources) {
        resources = newResources;
    }

    /**
     * Sets the list of rooms for the event to the new list.
     */
    void setRooms(Value newRooms) {
        rooms = newRooms;
    }

    protected void setSeqList(Value newSeqList) {
        seqList = newSeqList;
    }

    protected void setPreventCounter(Value newPreventCounter) {
        preventCounter = newPreventCounter;
    }

    protected void setSeqNumber(Value newSeqNumber) {
        seqNumber = newSeqNumber;
    }

    protected void setUpdateSeq(Value newUpdateSeq) {
        updateSeq = newUpdateSeq;
    }
    
    /**
     * Copies the calendar-specific fields, from this object into the Lotus Notes document passed in.
     */
    @Override
    void toDomino(Entry entry, Document document, ContentStore cs, boolean needsMerge, boolean isSingleEvent) throws CAException, ComponentStoppedException {
        boolean finest = XLog.isLoggable(XLog.FINEST);
        if (finest) {
            XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "toDomino", 2128, 0, getEntryType()); //$NON-NLS-1$
        }

        String chairInExistingDoc = cs.getFieldAsString(document, "Chair");
        if (finest) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "toDomino", 2131, 0, "ChairFromDoc:" + chairInExistingDoc + " mailOwner:" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
        }
        boolean ownerIsOrganizer = entry.isNewEntry() || eventContainer.isMailOwnerChair; // no Chair field and/or mail owner is organizer
        boolean gt24HourEvent = "l".equals(cs.getFieldAsString(document, "$CSFlags2")) ? true : false;
        
        // The form name comes from the entry, not from getFormName.
        cs.setField(document, "Form", entry.getDocFormName()); //$NON-NLS-1$

        // Each entry type sets OrgTable, AppointmentType and _ViewIcon together; appointments and
        // meetings already flagged over 24 hours get "P0" instead of "C0", all-day events always
        // "P0", anniversaries "A0".
        if (getEntryType().equals("0")) { //$NON-NLS-1$
            // While there's an AppointmentType field already,
            // OrgTable is used to sort on.
            if (gt24HourEvent) {
                cs.setField(document, "OrgTable", "P0");
            } else {
                cs.setField(document, "OrgTable", "C0"); //$NON-NLS-1$
            }
            cs.setField(document, "AppointmentType", "0"); //$NON-NLS-1$
            cs.setField(document, "_ViewIcon", 160);
        } else if (getEntryType().equals("3")) { //$NON-NLS-1$
            if (gt24HourEvent) {
                cs.setField(document, "OrgTable", "P0");
            } else {
                cs.setField(document, "OrgTable", "C0"); //$NON-NLS-1$
            }
            cs.setField(document, "AppointmentType", "3"); //$NON-NLS-1$
            cs.setField(document, "_ViewIcon", 158);
        } else if (getEntryType().equals("2")) { //$NON-NLS-1$
            cs.setField(document, "OrgTable", "P0"); //$NON-NLS-1$
            cs.setField(document, "AppointmentType", "2"); //$NON-NLS-1$
            cs.setField(document, "_ViewIcon", 9);
        } else if (getEntryType().equals("4")) { //$NON-NLS-1$
            cs.setField(document, "OrgTable", "C0"); //$NON-NLS-1$
            cs.setField(document, "AppointmentType", "4"); //$NON-NLS-1$
            cs.setField(document, "_ViewIcon", 10);
        } else if (getEntryType().equals("1")) { //$NON-NLS-1$
            cs.setField(document, "OrgTable", "A0"); //$NON-NLS-1$
            cs.setField(document, "AppointmentType", "1"); //$NON-NLS-1$
            cs.setField(document, "_ViewIcon", 63);
        }
        
        // For a meeting the user doesn't organize, keep the existing subject/body over ActiveSync
        if(getEntryType().equals("3") && !ownerIsOrganizer && //$NON-NLS-1$
                ActionConstants.SyncProtocol.ACTIVESYNC == cs.getCafSession().getProtocolType()) {
            if(null != cs.getFieldAsString(document, "Body")) {
                setDescription(null, false);
            }
            
            if(null != cs.getFieldAsString(document, "Subject")) {
                setSubject(null);
            }
        }
        
        // Location: only written when no rooms are set; otherwise a mismatch forces a resync.
        boolean locationChanged = false;
        // With rooms stored, the device is expected to send back "location, rooms" as toTSSEvent
        // built it. Example: Location "Lobby" and ROOM "R1" expect "Lobby, R1"; anything else
        // marks the entry for resync and Location is not written. Without rooms the location is
        // written and a change sets locationChanged for the $L entry of $CSWISL.
        if(getLocation() != null) {
            String originalLocation = cs.getFieldAsString(document, "Location");
            Value originalRooms = cs.getField(document, "ROOM");
            if (originalRooms != null && originalRooms.size() > 0) {
                if (originalLocation != null && originalLocation.length() > 0) {
                    String combinedlocation = originalLocation + ", " + originalRooms.toString(); //$NON-NLS-1$
                    if (!getLocation().equals(combinedlocation)) {
                        entry.setResync();
                    }
                } else {
                    if (!originalRooms.toString().equals(getLocation())) {
                        entry.setResync();
                    }
                }
            } else {
                if(!getLocation().equals(originalLocation)) {
                    locationChanged = true;
                }
                cs.setField(document, "Location", getLocation());
            }
        }
        
        // Advanced location parts
        if (null != advLocation) {
            advLocation.setDocumentFields(cs, document);
        }

        // Online meeting
        boolean olmChanged = false;
        OnlineMeeting onlineMeeting = getOnlineMeeting();
        // Online-meeting details are written only for devices where isAppleActiveSyncDevice is
        // true, and only when the conference URL differs from the stored ApptUNIDURL, or
        // STUnyteConferenceURL when that is empty; a change also forces a resync and marks
        // olmChanged for $CSWISL.
        if(null != onlineMeeting && cs.getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
           String originalURL = cs.getFieldAsString(document, "ApptUNIDURL");
            if(originalURL == null || originalURL.isEmpty()) {
               originalURL = cs.getFieldAsString(document, "STUnyteConferenceURL");
                originalURL = (originalURL == null) ? "" : originalURL;
            }

            String conferenceURL = (onlineMeeting.getConfURL() != null)? onlineMeeting.getConfURL() : "";
            if(!conferenceURL.equals(originalURL)) {
                entry.setAnyObsoleteOnlineMeeting(false); // set flag to prevent removal
                onlineMeeting.setDocumentFields(cs, document);
                olmChanged = true; // set boolean to mark it really changed
                entry.setResync();
            }
        }

        // Set the broadcast flag when requested, or for a meeting over 24 hours.
        if ("1".equals(getBroadcast()) || (gt24HourEvent && getEntryType().equals("3"))) {
            cs.setField(document, "Broadcast", "1");
        }
        
        boolean singleDatetimeChange = false;
        // Only non-repeating events with an end write the end fields. The start and end are
        // compared with the stored values before the overwrite, and that comparison later decides
        // whether SequenceNum or UpdateSeq is raised.
        if (getRepeatInfo() == null && getEndDateTime() != null) {
            Date sdt = cs.getFieldAsDate(document, "STARTDATETIME");
            Date edt = cs.getFieldAsDate(document, "EndDateTime");
            if (!getStartDateTime().equals(sdt) || !getEndDateTime().equals(edt)) {
                singleDatetimeChange = true;
            }
            
            cs.setField(document, "EndDateTime", getEndDateTime(), timezone);
            cs.setField(document, "EndDate", getEndDateTime(),  timezone);
            cs.setField(document, "EndTime", getEndDateTime(), timezone);
        }

        // A chair is written only into documents that have none: the first chair value in
        // canonical form, or the mail owner when the event has no chair.
        if (cs.getFieldAsString(document, "Chair") == null) {
        	if (getChair() != null && getChair().size()>0) {
        		String abbreviatedChair = (String) getChair().getFirstValue();
        		String canonicalChair = cs.getCanonicalName(abbreviatedChair);
        		cs.setField(document, "Chair", canonicalChair);
        	} else {
        		cs.setField(document, "Chair", Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
        	}
        }

        // Attendees are not stored for an existing repeating meeting from an Android/Apple SyncML device.
        if (!cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple() || // not Android/Apple SyncML client OR
            entry.isNewEntry() || // new entry OR
            isSingleEvent || // single event OR
            !getEntryType().equals("3") || // not a Meeting OR
            needsMerge) { // merge needed
            
            // The result of storeAttendees is recorded through setInviteesChanged, and
            // isInviteesChanged later feeds index 3 of the $CSWISL update.
            setInviteesChanged(storeAttendees(entry, document, cs, ownerIsOrganizer, getEntryType().equals("3"), entry.isNewEntry()));
        }
        
        if (getRooms() != null) { // Rooms
            cs.setField(document, "ROOM", getRooms());
        }

        if (getResources() != null) { // Resources
            cs.setField(document, "RequiredResources", getResources());
        }

        // PostedDate is written once, for documents with attendees that lack it: dtstamp first,
        // then the master's PostedDate, then the current time; with no master document it stays
        // unset.
        if ((getInvite() != null || getOptInvite() != null || getFyiInvite() != null) &&
            !cs.hasField(document, "PostedDate")) {

            if (dtstamp != null) {
                cs.setField(document, "PostedDate", dtstamp);
            } else {
                Document ms_doc = entry.getMasterDoc();

                if (ms_doc != null) {
                    Date ms_dtstamp = cs.getFieldAsDate(ms_doc, "PostedDate");
                    if (ms_dtstamp != null) {
                        cs.setField(document, "PostedDate", ms_dtstamp);
                    } else {
                        cs.setField(document, "PostedDate", new Date());
                    }

                }
            }
        }

        // Single events are stamped with their end in $NoPurge.
        if (isSingleEvent && getEndDateTime() != null) {
            cs.setField(document, "$NoPurge", getEndDateTime()); // Prevent from being purged
        }

        // The base class runs after the calendar fields, so the sequence and flag handling below
        // sees the final start and end.
        super.toDomino(entry, document, cs, needsMerge, isSingleEvent);
        
        // A single appointment or meeting lasting more than 24 hours
        boolean GT24hours = false;
        // Example: start Monday 09:00 and end Tuesday 09:30 differ by 24.5 hours, above 86,400,000
        // ms, so GT24hours is true; exactly 24 hours is not. Merges and repeating events never
        // qualify.
        if (!needsMerge && isSingleEvent && (getEntryType().equals("3") || getEntryType().equals("0")) &&
            getStartDateTime() != null && getOtherDateTime() != null && (getOtherDateTime().getTime() - getStartDateTime().getTime() > 86400000L)) {  
            GT24hours = true;
        }
        
        // Sequence numbers are only maintained for meetings organized by the mail owner.
        if (getEntryType().equals("3") && ownerIsOrganizer) { //$NON-NLS-1$
            // Sequence numbers are raised for new entries and for devices other than Android or
            // Apple SyncML; existing meetings from those devices keep their numbers.
            int seqNum = cs.getFieldAsInteger(document, "SequenceNum");
            int updateSeq = cs.getFieldAsInteger(document, "UpdateSeq");
            if(entry.isNewEntry() || !cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple()) {

                // A new meeting raises both numbers by one. If it lasts over 24 hours it becomes a
                // conference: "l" flag, OrgTable "P0" and Broadcast "1", plus IgnoreBroadcast "1"
                // when broadcast was not requested, which init(Document) later reads as "0".
                if(entry.isNewEntry()) {
                    cs.setField(document, "SequenceNum", seqNum+1);
                    cs.setField(document, "UpdateSeq", updateSeq+1);

                    // if it's >24 hour, make it a conference
                    if (GT24hours) {
                        cs.setField(document, "$CSFlags2", "l");
                        cs.setField(document, "OrgTable", "P0");
                        cs.setField(document, "Broadcast", "1");
                        // Mark the broadcast flag as forced when it was not requested.
                        if(!"1".equals(getBroadcast())) {
                            cs.setField(document, "IgnoreBroadcast", "1");
                        }
                    }
                } else {
                    // Single events raise one number to one above the larger of the two. Example:
                    // SequenceNum 3 and UpdateSeq 5 give SequenceNum 6 after a time change,
                    // otherwise UpdateSeq 6. Repeating meetings raise both by one.
                    if(isSingleEvent) {
                        if (singleDatetimeChange) {
                            // a change of time increases the sequence number
                            cs.setField(document, "SequenceNum", 
                                    seqNum >= updateSeq ? 
                                            seqNum+1 : updateSeq+1);    // +1 to max value between the two
                        } else {
                            cs.setField(document, "UpdateSeq", 
                                    seqNum >= updateSeq ? 
                                            seqNum+1 : updateSeq+1);    // +1 to max value between the two
                        }
                    } else {
                        cs.setField(document, "SequenceNum", seqNum+1);
                        cs.setField(document, "UpdateSeq", updateSeq+1);

                        if (finest) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "toDomino", 2435, 0, "updated seq numbers"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }

                    // reverse from C to P or vice versa, when applicable
                    if(gt24HourEvent && !GT24hours) {
                        cs.removeField(document, "$CSFlags2");
                        cs.setField(document, "OrgTable", "C0");
                        if("1".equals(cs.getFieldAsString(document, "IgnoreBroadcast")))
                            cs.removeField(document, "Broadcast");
                        cs.removeField(document, "IgnoreBroadcast");
                    } else if(!gt24HourEvent && GT24hours) {
                        cs.setField(document, "$CSFlags2", "l");
                        cs.setField(document, "OrgTable", "P0");
                        if(!"1".equals(cs.getFieldAsString(document, "Broadcast"))) {
                            cs.setField(document, "Broadcast", "1");
                            cs.setField(document, "IgnoreBroadcast", "1");
                        }
                    }
                }
            }

            // if it's a new entry, set the $WatchedItems and $CSWISL to the initial set
            if(entry.isNewEntry()) {
                Value w = new Value(7);
                for (int i=0; i<DOM_WATCHED_VAL.length; i++) {
                    w.appendValue(DOM_WATCHED_VAL[i]);
                }
                cs.setField(document, "$WatchedItems", w);
                w = new Value(7);
                for (int i=0; i<DOM_CSWSL_INIT.length; i++) {
                    w.appendValue(DOM_CSWSL_INIT[i]);
                }
                cs.setField(document, "$CSWISL", w);
            } else if(!cs.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
                seqNum = cs.getFieldAsInteger(document, "SequenceNum");
                updateSeq = cs.getFieldAsInteger(document, "UpdateSeq");
                Value _seqList = cs.getField(document, "$CSWISL");
                boolean eventEncrypted = "1".equals(getEncrypt()) && Gatekeeper.CALENDAR_ENCRYPTED_NOTICES.isFeatureEnabled();
                // The array order matches updateCSWSL's whatChanged indexes: 0 location ($L), 1
                // subject ($S), 2 body ($B), 3 invitees, 4 online meeting. Body changes are
                // ignored for encrypted events when the encrypted-notices gatekeeper is on.
                // Example: subject changed, SequenceNum 4 and UpdateSeq 6 turn "$S:3" into "$S:6".
                boolean[] changedFields = { locationChanged, isSubjectChanged(), (isBodyChanged() && !eventEncrypted), isInviteesChanged(), olmChanged };
                if(updateCSWSL(_seqList,changedFields,(Math.max(seqNum, updateSeq))) == true) {
                    if (finest) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "toDomino", 2500, 0, "seqList changed - should only happen for non-repeating I would think"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    cs.setField(document, "$CSWISL", _seqList);
                }
            }
        }
        
        else if (getEntryType().equals("0") && isSingleEvent) {
            // make it P0 only when GT24hours
            if(GT24hours) {
                cs.setField(document, "$CSFlags2", "l");
                cs.setField(document, "OrgTable", "P0");
            } else if(gt24HourEvent) {
                cs.removeField(document, "$CSFlags2");
                cs.setField(document, "OrgTable", "C0");
            }
        }
    }


    /**
     * Get a string representation of the object.
     * 
     */
    @Override
    public String toString() {
        // Uses the privacy settings from the log manager, so entries written through toString hide
        // what the session marks private.
        return toString(XLogManager.getInstance().getPrivacyInfo());
    }


    /**
     * Get a string representation of the object. 
     * 
     */
    @Override
    public String toString(SessionPrivacyInfo privacySettings) {
        StringBuilder buffer = new StringBuilder(300);
        buffer.append("--- CalendarEvent ---:"); //$NON-NLS-1$
        buffer.append(crlf);
        buffer.append(super.toString(privacySettings));
        
        if (getEntryType() == null) {
            buffer.append("EntryType: null"); //$NON-NLS-1$
            buffer.append(crlf);
        }
        else if (getEntryType().equals("1")) { //$NON-NLS-1$
            buffer.append("EntryType: Anniversary (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }
        else if (getEntryType().equals("0")) { //$NON-NLS-1$
            buffer.append("EntryType: Appointment (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }
        else if (getEntryType().equals("2")) { //$NON-NLS-1$
            buffer.append("EntryType: Event (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }
        else if (getEntryType().equals("3")) { //$NON-NLS-1$
            buffer.append("EntryType: Meeting (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }
        else if (getEntryType().equals("4")) { //$NON-NLS-1$
            buffer.append("EntryType: Reminder (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }
        else {
            buffer.append("EntryType: undefined (" + getEntryType() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(crlf);
        }

        buffer.append("EndDateTime: ");
        buffer.append(getEndDateTime());
        buffer.append(crlf);

        buffer.append("Location: "); //$NON-NLS-1$
        // When the settings mark item -261 private, only the location's length is written, never
        // its text.
        if(null != getLocation() && privacySettings.isPrivate(-261)) {
            buffer.append("@@@ Sensitive Data Removed @@@ Length: ");
            buffer.append(getLocation().length());
        } else {
            buffer.append(getLocation());
        }
        buffer.append(crlf);

        if (getChair() != null) {
            buffer.append("Chair: "); //$NON-NLS-1$
            buffer.append(getChair());
            buffer.append(crlf);
        }

        if (getInvite() != null) {
            buffer.append("Invite: "); //$NON-NLS-1$
            buffer.append(getInvite());
            buffer.append(crlf);
        }

        if (getNewInvite() != null) {
            buffer.append("New Invite: "); //$NON-NLS-1$
            buffer.append(getNewInvite());
            buffer.append(crlf);
        }

        if (getOptInvite() != null) {
            buffer.append("OptInvite: "); //$NON-NLS-1$
            buffer.append(getOptInvite());
            buffer.append(crlf);
        }

        if (getNewOptInvite() != null) {
            buffer.append("New OptInvite: "); //$NON-NLS-1$
            buffer.append(getNewOptInvite());
            buffer.append(crlf);
        }

        if (getFyiInvite() != null) {
            buffer.append("FyiInvite: "); //$NON-NLS-1$
            buffer.append(getFyiInvite());
            buffer.append(crlf);
        }

        if (getNewFyiInvite() != null) {
            buffer.append("New FyiInvite: "); //$NON-NLS-1$
            buffer.append(getNewFyiInvite());
            buffer.append(crlf);
        }

        if (getRooms() != null) {
            buffer.append("Rooms: "); //$NON-NLS-1$
            buffer.append(getRooms());
            buffer.append(crlf);
        }

        if (getNewRooms() != null) {
            buffer.append("New Rooms: "); //$NON-NLS-1$
            buffer.append(getNewRooms());
            buffer.append(crlf);
        }

        if (getResources() != null) {
            buffer.append("Resources: "); //$NON-NLS-1$
            buffer.append(getResources());
            buffer.append(crlf);
        }

        return (buffer.toString());
    }

	@Override
	void  toTSSEvent(TSSEvent tssEvent)
	{
		// Set only when more than one UNID was collected; the last one added, by init(Document),
		// is sent as the related-to value.
		if (relatedUNIDs.size() > 1)
			tssEvent.setRelatedTo(relatedUNIDs.get(relatedUNIDs.size()-1));

		String type = getEntryType();

            // Computed once and used for both the location and the room and resource attendees
            // below.
            boolean isOutlook = Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice();

		String tssRooms = (null != getRooms() ? getRooms().toString() : null);
		if ((null != tssRooms && tssRooms.length() > 0) && !isOutlook)
		{
			if (getLocation() != null && getLocation().length() > 0) {
					tssEvent.setLocation(getLocation() + ", " + tssRooms);
				tssEvent.setOriginalLocation(getLocation());
			}
			else
				tssEvent.setLocation(tssRooms);
			tssEvent.setRoom(tssRooms);
		}
		else {
			tssEvent.setLocation(getLocation());
		}

	        tssEvent.setAdvancedLocation(getAdvancedLocation());

		if (getResources() != null)
		{
			List tssResources = getResources().getValues();
			if (tssResources != null && (! tssResources.isEmpty()))
				tssEvent.setResourceList(tssResources);
		}

		// One GMT calendar is reused for every date converted in this method.
		Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		if (getStartDateTime() != null)
		{
			tssEvent.setStartDateTime
			    (EventUtil.javaDate2TssDate(getStartDateTime(), reUse));
			tssEvent.setHasStartDate(true);
			// Anniversaries send the fixed duration instead of their end; other types send the end
			// when there is one.
			if (getEndDateTime() != null)
				if (!"1".equals(type))
					tssEvent.setEndDateTime
					    (EventUtil.javaDate2TssDate(getEndDateTime(), reUse));
				else {
					// Anniversary: fixed duration of 16 hours
					tssEvent.setDuration(57600L);
				}
		}
		else
			tssEvent.setHasStartDate(false);

		// Attendees are sent only for types other than Event ("2") and Anniversary ("1"); a null
		// type skips this block entirely. Appointments ("0") and reminders ("4") send invitees but
		// no chair.
		if (type != null && ! type.equals("2") && ! type.equals("1"))
		{
			boolean isSyncMLNotWMAndNotSymbian =
                        Dispatch.getDispatchThreadData().getCAFSession().
                            getTssDeviceType().
                                isSyncMLDeviceNotWMAndNotSymbian();
			// RSVP is the inverse of the broadcast flag: "1" sends 0, anything else 1, matching
			// the mapping init(TSSEvent) applies in reverse.
			byte rsvp = (byte)1;
			if ("1".equals(getBroadcast()))
				rsvp =(byte)0;
			else
				rsvp = (byte)1;

			if (getChair() != null && ! type.equals("0") && ! type.equals("4"))
			{
				// The chair is sent twice, with roles 64 and 5, the two roles init(TSSEvent)
				// accepts as chair.
				addMemberInfo
				     (tssEvent, (String)(getChair().getFirstValue()),
			              (byte)64, (byte)1,
				      (byte)1, rsvp, isSyncMLNotWMAndNotSymbian);
				addMemberInfo
				     (tssEvent, (String)(getChair().getFirstValue()),
			              (byte)5, (byte)1,
				      (byte)1, rsvp, isSyncMLNotWMAndNotSymbian);
			}
			if (getInvite() != null)
			{
				List<Object> inviteList = getInvite().getValues();
				for (int i = 0; i < inviteList.size(); i++)
				{
					String aAttendee = (String)inviteList.get(i);

					// Each attendee's status comes from toTSSStatus for the event's start date.
					addMemberInfo
					    (tssEvent, aAttendee,
					     (byte)16, (byte)1,
					     toTSSStatus(aAttendee, getStartDateTime()),
					     rsvp, isSyncMLNotWMAndNotSymbian);
				}
			}
			if (getOptInvite() != null)
			{
				List<Object> optInviteList = getOptInvite().getValues();
				for (int i = 0; i < optInviteList.size(); i++)
				{
					String aAttendee = (String)optInviteList.get(i);
					addMemberInfo
				    	(tssEvent, aAttendee,
					     (byte)8, (byte)1,
					     toTSSStatus(aAttendee, getStartDateTime()),
					     rsvp, isSyncMLNotWMAndNotSymbian);
				}
			}
			if (getFyiInvite() != null)
			{
				List<Object> fyiInviteList = getFyiInvite().getValues();
				for (int i = 0; i < fyiInviteList.size(); i++)
				{
					String aAttendee = (String)fyiInviteList.get(i);
					// FYI attendees always get RSVP 0, whatever the broadcast flag.
					addMemberInfo
		    			(tssEvent, aAttendee,
			     		(byte)32,
			     		(byte)1,
			     		toTSSStatus(aAttendee, getStartDateTime()),
			     		(byte)0, isSyncMLNotWMAndNotSymbian);
				}
			}

			// Only event statuses 3, 4 and 8 are copied onto the TSS event; the default 0,
			// returned when the start date has no entry, leaves the status alone.
			if (eventContainer.myAttendingStatus != null)
			{
				byte eventStatus = eventContainer.myAttendingStatus.getEventStatus(getStartDateTime(), (byte)0);
				if (3 == eventStatus ||
					4 == eventStatus ||
					8 == eventStatus)
				tssEvent.setStatus(eventStatus);
			}
			if (eventContainer.myAttendingStatus != null)
				eventContainer.myAttendingStatus.dumpEntry(getStartDateTime());

			// The meeting status depends on who chairs and whether the status is 3: the chair gets
			// 5 or 1, others 7 or 3; every non-meeting type gets 0.
			if ("3".equals(type))
			{
				// set Meeting Status
				if (eventContainer.isMailOwnerChair)
				{
					if (tssEvent.getStatus() == 3)
					 tssEvent.setMeetingStatus((byte)5);
					else
					 tssEvent.setMeetingStatus((byte)1);
				}
				else {
					if (tssEvent.getStatus() == 3)
					 tssEvent.setMeetingStatus((byte)7);
					else
					 tssEvent.setMeetingStatus((byte)3);
				}
			}
			else
				tssEvent.setMeetingStatus((byte)0);

			// Devices where isOutlookDevice is true receive rooms as attendees of type 8 and
			// resources of type 4, the types init(TSSEvent) sorts back into rooms and resources.
			if (isOutlook)
			{
				// For Outlook, rooms and resources are sent as attendees
				if (getRooms() != null)
				{
					for (int i = 0; i < getRooms().size(); i++)
					{
						String aRoom = (String)getRooms().getValueAt(i);
			
						addMemberInfo
			       		  		(tssEvent, aRoom,
			     		   		(byte)4, (byte)8,
			     		   		toTSSStatus(aRoom, getStartDateTime()),
			     		   		(byte)0, isSyncMLNotWMAndNotSymbian || isOutlook);
					}
				}
				// Resources
				if (getResources() != null)
				{
					for (int i = 0; i < getResources().size(); i++)
					{
						String aResource = (String)getResources().getValueAt(i);
						addMemberInfo
			       		  		(tssEvent, aResource,
			     		   		(byte)4, (byte)4,
			     		   		toTSSStatus(aResource, getStartDateTime()),
			     		   		(byte)0, isSyncMLNotWMAndNotSymbian || isOutlook);
					}
				}
			}
		}
		if (type != null && type.equals("1"))
		{
			tssEvent.setAnniversary(true);
		}
		if (type != null && type.equals("3"))
		{
			tssEvent.setMeeting(true);
		}
		if (dtstamp != null)
		{
			TSSEvent.TimeStamp timestamp = new TSSEvent.TimeStamp();
			timestamp.setDtstamp(EventUtil.javaDate2TssDate(dtstamp, reUse));
			tssEvent.setTimeStamp(timestamp);
		}
		tssEvent.setOnlineMeeting(olm);

		if ("1".equals(getPriority()))
		{
			tssEvent.setPriority((byte)1);
		}

		List<AttachmentObj> attchList = getEventAttachments();
		if ((null != attchList) && (! attchList.isEmpty()))
		{
			for (AttachmentObj obj : attchList) {
				tssEvent.addAttachment(obj);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "toTSSEvent", 2910, 0,
							"Set to TSSEvent: name=" + obj.getName() + ", refId=" + obj.getReferenceId());
				}
			}
		}

		// The sequence number is sent only for a single value of type 5, converted from Double to
		// int.
		if (seqNumber != null && seqNumber.size() == 1 &&
			seqNumber.getType() == 5)
			tssEvent.setSeqNum(((Double)seqNumber.getFirstValue()).intValue());

		if (preventCounter != null) {
			tssEvent.setPreventCounter("1".equals(preventCounter.getFirstValue()));
		}

		// The base class runs last, after every calendar field has been set on the TSS event.
		super.toTSSEvent( tssEvent);
	}

	@Override
	void overwriteFieldsWith (Event event, TSSEvent tssEvent)
	{
		// Merges an existing event into this one: fields the TSSEvent marks as valid keep this
		// object's values, the rest come from event, which must be a CalendarEvent or the casts
		// throw.
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering
	    	    ("com.pelrara.sync.dca.events", "CalendarEvent", "overwriteFieldsWith", 2947, 0,  tssEvent.getValidFields());
		}
		super.overwriteFieldsWith(event, tssEvent);

		// Date-only flag and entry type always come from the other event, whatever the TSSEvent
		// says.
		setDateOnly(event.isDateOnly());
		setEntryType(((CalendarEvent)event).getEntryType());
		if (!tssEvent.isValidLocation())
			setLocation(((CalendarEvent)event).getLocation());

		// Without valid attendees, every people, room and resource list is taken from the other
		// event; with valid attendees only a missing chair is filled from it.
		if (!tssEvent.isValidAttendees())
		{
			setChair(((CalendarEvent)event).getChair());
			setInvite(((CalendarEvent)event).getInvite());
			setOptInvite(((CalendarEvent)event).getOptInvite());
			setFyiInvite(((CalendarEvent)event).getFyiInvite());
			setRooms(((CalendarEvent)event).getRooms());
			setResources(((CalendarEvent)event).getResources());
		}
		else
			if (null == getChair())
				setChair(((CalendarEvent)event).getChair());
	}

	/**
	 * Update max seqNumber ,seqList and updateSeq for meetings
	 *
	 * @param     inputSeqList      : Input seqList
	 * @param     inputSeqNumber    : Input seqNumber
	 * @param     inputUpdateSeq    : Input updateSeq
	 */
	public void getMaxSeqValues(Value inputSeqList,Value inputSeqNumber,Value inputUpdateSeq)
	{
		// Folds this event's sequence data into the three caller-owned accumulators, which are
		// changed in place; any null input makes the call do nothing.
		if(null == inputSeqList || null == inputSeqNumber || null == inputUpdateSeq)
		{
			return;
		}
		// Get seqList
		Value eventSeqList = getSeqList();
		// An empty accumulator receives this event's whole list; otherwise each entry goes through
		// getMaxSeqList, which keeps the larger number per name.
		if(null != eventSeqList && eventSeqList.size() > 0)
		{
			if(inputSeqList.size() > 0)
			{
				for(int i = 0; i < eventSeqList.size(); i++)
				{
					//check if same entry exist
					getMaxSeqList((String)eventSeqList.getValueAt(i),inputSeqList);
				}
			}
			else
			{
				inputSeqList.appendValueList(eventSeqList);
			}
		}
		// Get update seq
		Value updateNum = getUpdateSeq();
		// Example: accumulator UpdateSeq 3 and this event's 5 leave 5 in place of 3; an empty
		// accumulator simply receives 5. Values of any type other than 5 are ignored.
		if(updateNum != null && updateNum.size() == 1 &&
				updateNum.getType() == 5)
		{
			if(inputUpdateSeq.size() == 0)
			{
				inputUpdateSeq.appendValueList(updateNum);
			}
			else if((Double)updateNum.getFirstValue()>
					(Double)inputUpdateSeq.getFirstValue())
			{
				inputUpdateSeq.setValueAt(updateSeq.getFirstValue(),0);
			}
		}
		// Get getseq number
		Value _seqNumber = getSeqNumber();
		// Same rule for SequenceNum: the larger Double wins and an empty accumulator receives the
		// value.
		if(_seqNumber != null && _seqNumber.size() == 1 &&
				_seqNumber.getType() == 5)
		{
			if(inputSeqNumber.size() == 0)
			{
				inputSeqNumber.appendValueList(_seqNumber);
			}
			else if((Double)_seqNumber.getFirstValue()>
				(Double)inputSeqNumber.getFirstValue())
			{
				inputSeqNumber.setValueAt(_seqNumber.getFirstValue(),0);
			}
		}
	}
	/**
	 * Compare max seqList value and replace with current seqList if current seqvalue
	 * is more than existing seqvalue
	 *
	 * @param seqValue : Current seqList value
	 * @param meetingSeqList : Current maximum seqValue
	 */
	private void getMaxSeqList(String seqValue,Value meetingSeqList)
	{
		// Example: for "$S:5" against an existing "$S:3" the existing entry becomes "$S:5"; "$S:2"
		// leaves it alone. An existing entry starting with the name but not in two parts is
		// overwritten, and a name not found is appended as a new type-7 value. Entries of this
		// list not in two parts are skipped, and unparsable numbers are only logged.
		String seqParts[] = seqValue.split(":");
		try
		{
			if(null != seqParts && seqParts.length == 2)
			{
				boolean found = false;
				for(int i = 0 ; i < meetingSeqList.size(); i++)
				{
					String meetingSeqValue = (String)meetingSeqList.getValueAt(i);
					//check same entry exists in meetingSeqList
					if(null != meetingSeqValue)
					{
						if(meetingSeqValue.startsWith(seqParts[0]))
						{
							String meetingSeqParts[] = meetingSeqValue.split(":");
							if(meetingSeqParts.length == 2)
							{
								if(Integer.parseInt(seqParts[1])>
										Integer.parseInt(meetingSeqParts[1]))
								{
									meetingSeqList.setValueAt(seqValue,i);
								}
							}
							else
							{
								meetingSeqList.setValueAt(seqValue,i);
							}
							found = true;
							break;
						}
					}
				}
				if(!found)
				{
					meetingSeqList.appendValueList(new Value(seqValue,7));
				}
			}
		}
		catch(Exception err)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "getMaxSeqList", 3096, 0, err);
			}
		}
	}

	/**
	 * Performs TSS-style lookup to find user on server along with his properly
	 * formatted name.
	 * @param attendee User to lookup
	 * @param returnCN True: return user's CN instead of their AN
	 * @return List with two entries set:
	 * 	Object - attendee's name
	 * 	Boolean - True if lookup to locate user passes,
	 * 		 False if it failed (e.g., user not found)
	 * @throws ComponentStoppedException
	 */
	public static List<Object> attendeeLookup(String attendee, boolean returnCN) throws ComponentStoppedException
	{
		// A pending quit aborts the lookup with ComponentStoppedException before any directory
		// access.
		if (Dispatch.isQuitRequested())
        {
            throw new ComponentStoppedException(
            MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) +
                    " detected by CalendarEvent.attendeeLookup.");
        }

		String tempAttendee = attendee;
		String domain = "";
		Boolean foundByLookup = Boolean.FALSE;
		List<Object> rc = new ArrayList<Object>();

		int index = attendee.indexOf('@');
		if (index > 0)
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
					"attendeeLookup", 3128, 0,
					"Attendee before domain modification=" + attendee);
			}
			// Keep the domain part so it can be appended back after a successful lookup
			domain = attendee.substring(index);

			// Only a domain without '.' is stripped for the lookup
			int dotIndex = domain.indexOf ('.');
			if (domain.length() > 1 && dotIndex == -1)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "attendeeLookup", 3133, 0, "Domain is " + domain);
				}
				tempAttendee = attendee.substring(0, index);
			}
			else
				domain = "";
		}
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
				"attendeeLookup", 3142, 0,
				"Attendee before lookup=" + tempAttendee +
				", returnCN: " + returnCN);
		}

		// Look up the user's canonical name
        	String abbrevDominoName = AddressCacheManager.getInstance().getCanonicalName(tempAttendee, true, "Attendee");
		// An empty or null lookup result returns the original attendee text with the found flag
		// false.
		if (abbrevDominoName == null || abbrevDominoName.isEmpty())
			abbrevDominoName = attendee;
		else
		{
            		// The found flag is set only after abbreviation succeeds; a NotesException
            		// leaves it false and keeps the unabbreviated canonical name as the result.
            		try // name abbreviation and domain handling
            		{
				if (!returnCN)
				{
                    			// Abbreviate CN to AN
					Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(abbrevDominoName);
					abbrevDominoName = name.getAbbreviated();
					ContentStore.recycleDominoObject(name);
				}

                		foundByLookup = Boolean.TRUE;
				// Add the domain back if the name came back unchanged
				if (tempAttendee.equals(abbrevDominoName))
					abbrevDominoName += domain;

			} catch (NotesException notesEx) {
                		if (XLog.isLoggable(XLog.FINE))
                		{
                    			XLog.zIMPLfine("com.pelrara.sync.dca.events", "CalendarEvent",
                        		"attendeeLookup", 3168, 0,
                        		"Getting abbreviated name for " + abbrevDominoName + " failed", notesEx);
                		}
            		}
		}
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent",
				"attendeeLookup", 3172, 0,
				"Attendee after lookup=" + abbrevDominoName);
		}

		// Add modified (ie abbreviated, and possibly w/ domain) name to response
		rc.add(abbrevDominoName);
		rc.add(foundByLookup);

		return rc;
	}

	private boolean updateAttendeeByCategory (Value clientAttendees, String addAttendee, Value serverEventAttendees)
		throws ComponentStoppedException
	{
		// Adds the looked-up form of addAttendee to the server list only when the client's list
		// for that category contains it, and reports whether it did; a null client list gives
		// false.
		boolean rc = false;
		if (null != clientAttendees) 
		{
			int index = clientAttendees.findValueIndex(addAttendee);
			if (index != -1) 
			{
				serverEventAttendees.appendValue(CalendarEvent.attendeeLookup(addAttendee, false).get(0));
				rc = true;
			}
		}

		return rc;
	}

	private boolean removeAttendee (String deletedAttendee, Value serverEventAttendees)
	{
		// Removes the value and reports true only when the server list holds it exactly as given.
		boolean rc = false;

		int index = serverEventAttendees.findValueIndex(deletedAttendee);
		if (index != -1) 
		{
			serverEventAttendees.removeValue(deletedAttendee);
			rc = true;
		}

		return rc;
	}

	@Override
	protected boolean storeAttendees( Entry derEntryObj, Document ndoDoc,
			ContentStore ioCS, boolean ibIsChairPerson,
			boolean ibIsMeeting, boolean ibIsNewEntry ) throws CAException, ComponentStoppedException{
		// Reconciles the document's attendee fields with the device's lists and returns true only
		// when the chair path added or removed a person. For meetings it diffs the server and
		// client lists; for appointments, or when the server has no attendees, the device lists
		// are written as they are.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3251,
					0,
					ibIsChairPerson, ibIsMeeting, ibIsNewEntry);
		}
		boolean attendeesChanged = false;

		if (ibIsMeeting) {
			// A new meeting may first get its ILNT_ fields from
			// storeAttendeesNewMeetingFromDevice; when they were written, the master check below
			// finds them and returns false without touching the attendee fields.
			if (ibIsNewEntry) {
				storeAttendeesNewMeetingFromDevice(derEntryObj, ioCS, ndoDoc);
			}
			if (ioCS.hasField(derEntryObj.getMasterDoc(), "ILNT_RequiredAttendees")
				 || ioCS.hasField(derEntryObj.getMasterDoc(), "ILNT_OptionalAttendees")) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3262,
							0,
							"Not processed, master has ILNT_ attendee field.");
				}
				return false;
			}
		}
		boolean ibAttendeeTypeChange = false;

		Value voPerInvite = null;
		Value voOPTInvite = null;

		// Required Invite...
		voPerInvite  = ioCS.getField(ndoDoc, "RequiredAttendees");
		if ( XLog.isLoggable( XLog.FINEST ) )  {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3272,
					0,
					voPerInvite+")" );
		}
		if ( null == voPerInvite ||  null == voPerInvite.getFirstValue())
		{
			voPerInvite  = ioCS.getField(ndoDoc, "SendTo");
			if ( XLog.isLoggable( XLog.FINEST ) )  {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events",
						"CalendarEvent",
						"storeAttendees",
						3276,
						0,
						voPerInvite+")" );
			}
		}

		if (voPerInvite!=null && voPerInvite.getFirstValue()!=null) {
			voPerInvite.convertData(9);
		}
		if (null == voPerInvite) {
			voPerInvite = new Value(8);
		}

		// Optional Invite...
		voOPTInvite = ioCS.getField( ndoDoc, "OptionalAttendees" );
		// Check if Opt attendees is missing or empty.
		if ( null == voOPTInvite ||  null == voOPTInvite.getFirstValue() ) {
			voOPTInvite = ioCS.getField( ndoDoc, "CopyTo" );
		}
		if (voOPTInvite!=null && voOPTInvite.getFirstValue()!=null) {
			voOPTInvite.convertData(9);
		}
		if (null == voOPTInvite) {
			voOPTInvite = new Value(8);
		}

		// FYI Invite...
		Value voFyiInvite = ioCS.getField( ndoDoc, "FYIAttendees" );
		if ( null == voFyiInvite ||  null == voFyiInvite.getFirstValue() ) {
			voFyiInvite = ioCS.getField( ndoDoc, "BlindCopyTo" );
		}
		if (voFyiInvite!=null && voFyiInvite.getFirstValue()!=null) {
			voFyiInvite.convertData(9);
		}
		if (null == voFyiInvite) {
			voFyiInvite = new Value(8);
		}

		// All client invitees, required, optional and FYI, are pooled into one list, so moving a
		// person between categories is not seen as an add or a delete.
		Collection<String> sc_ListAcrossClients = new ArrayList<String>();

		Value voInviteeTmp = this.getInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		voInviteeTmp = this.getOptInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		voInviteeTmp = this.getFyiInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		if( XLog.isLoggable( XLog.FINEST )) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3329,
					0,
					"FromClient:" + sc_ListAcrossClients );
		}

		java.util.List<String> scv_Collection = new ArrayList<String>();
		if (voPerInvite.size() > 0)
			scv_Collection.addAll( voPerInvite.getValues() );
		if (voOPTInvite.size() > 0)
			scv_Collection.addAll( voOPTInvite.getValues() );
		if (voFyiInvite.size() > 0)
			scv_Collection.addAll( voFyiInvite.getValues() );

		if (XLog.isLoggable(XLog.FINEST )) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3345,
					0,
					"Original:" + scv_Collection );
		}

		// scv_Collection2 starts as a copy of the client pool; after the chair diff it holds the
		// additions, while scv_Collection holds the deletions.
		java.util.List<String> scv_Collection2 = new ArrayList<String>( sc_ListAcrossClients );

		if ( !scv_Collection.isEmpty() && ibIsMeeting ) {
			// Changed addded from client?
			if ( ibIsChairPerson ) {
				// Each difference is narrowed in three passes: exact text, then Internet-address
				// comparison, then canonical-name comparison. Example: server [A, B] and client
				// [B, C] leave deletions [A] and additions [C].
				scv_Collection2.removeAll( scv_Collection );
				if (!scv_Collection2.isEmpty()) {
					EventUtil.removeWithComparator( scv_Collection2, scv_Collection,
							new InternetAddressCompare() );
				}

				if (!scv_Collection2.isEmpty()) {
					EventUtil.removeWithComparator( scv_Collection2, scv_Collection,
							new CanonicalNameCompare() );
				}

				scv_Collection.removeAll( sc_ListAcrossClients );
				if ( !scv_Collection.isEmpty() ) {
					EventUtil.removeWithComparator( scv_Collection, sc_ListAcrossClients,
							new InternetAddressCompare() );
				}
				if ( !scv_Collection.isEmpty() ) {
					EventUtil.removeWithComparator(scv_Collection, sc_ListAcrossClients,
							new CanonicalNameCompare() );
				}

				if ( !scv_Collection.isEmpty() ) {
					if (XLog.isLoggable(XLog.FINEST )) {
						XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3379,
								0,
								"Attendees deleted from device are " + scv_Collection );
					}

					// Each deleted person is removed from the first server list that holds them;
					// attendeesChanged becomes true only when some list actually held the person.
					boolean ibFound = false;
					for (String invitee : scv_Collection) {
						ibFound = removeAttendee( invitee, voPerInvite );
						if (!ibFound ) {
							ibFound = removeAttendee( invitee, voOPTInvite );
						}
						if (!ibFound ) {
							ibFound = removeAttendee( invitee, voFyiInvite );
						}
						if (!ibFound && XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendees", 3398,
									0,
									"Deleted attendee "
									+ invitee + " not found in server event document" );
						}
						attendeesChanged |= ibFound;
						ibFound = false;
					}

					// All deletions, found or not, are recorded in ILNT_DeletedAtt and appended to
					// Uninvited, creating a type-7 list when the field is missing.
					if ( !scv_Collection.isEmpty() ) {
						ioCS.setField(ndoDoc,
								"ILNT_DeletedAtt", scv_Collection);
						Value scv_ItemAfterDel =
								ioCS.getField(ndoDoc, "Uninvited");
						if ( null == scv_ItemAfterDel ) {
							scv_ItemAfterDel = new Value(7);
						}
						for (String deletedAttendee : scv_Collection) {
							scv_ItemAfterDel.appendValue(deletedAttendee);
						}

						if (XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendees",
									3419,
									0,
									scv_ItemAfterDel.toString());
						}

						ioCS.setField(ndoDoc, "Uninvited", scv_ItemAfterDel );
					}
				}

				if (!scv_Collection2.isEmpty()) {
					if (XLog.isLoggable(XLog.FINEST )) {
						XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3427,
								0,
								"Attendees added from device are " + scv_Collection2 );
					}

					Value scv_ItemAfterDel = null;
					boolean sbFound = false;

					// Each added person goes into the server list of the category where the client
					// holds them, in looked-up form; attendeesChanged turns true for each one
					// placed.
					for (String sItem: scv_Collection2) {
						sbFound = updateAttendeeByCategory( this.getInvite(), sItem, voPerInvite );
						if (!sbFound) {
							sbFound = updateAttendeeByCategory(this.getOptInvite(), sItem, voOPTInvite);
						}
						if (!sbFound) {
							sbFound = updateAttendeeByCategory(this.getFyiInvite(), sItem, voFyiInvite);
						}
						attendeesChanged |= sbFound;
						sbFound = false;
					}

					if (!scv_Collection2.isEmpty()) {
						ioCS.setField(ndoDoc, "ILNT_AddedAtt", scv_Collection2 );

						// Re-added people are taken out of Uninvited by canonical-name comparison,
						// and the field is removed once it is empty.
						scv_ItemAfterDel = ioCS.getField(ndoDoc, "Uninvited");
						if ( null != scv_ItemAfterDel && scv_ItemAfterDel.size() > 0 ) {
							EventUtil.removeWithComparator(scv_ItemAfterDel.getValues(), scv_Collection2,
									new CanonicalNameCompare() );
							if (XLog.isLoggable(XLog.FINEST )) {
								XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
										3455,
										0,
										scv_ItemAfterDel.toString());
							}

							if (scv_ItemAfterDel.size() == 0) {
								ioCS.removeField(ndoDoc, "Uninvited");
							} else {
								ioCS.setField(ndoDoc, "Uninvited", scv_ItemAfterDel);
							}
						}
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3469,
							0,
							"No attendees added from device.");
				}
				// A different attendee count in a field means an attendee type was changed on the device.
				if ( ioCS.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
					ibAttendeeTypeChange = differentValueSize( voPerInvite, this.getInvite() );
					if ( ibAttendeeTypeChange == false ) {
						ibAttendeeTypeChange = differentValueSize( voOPTInvite, this.getOptInvite() );
					}
					if( ibAttendeeTypeChange == false ) {
						ibAttendeeTypeChange = differentValueSize( voFyiInvite, this.getFyiInvite() );
					}
					if ( ibAttendeeTypeChange ) {
						if (XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
									3487,
									0,
									"Using attendees from device since an"
									+ " attendee type changed.");
						}

						voPerInvite = new Value(8);
						if ( null != this.getInvite() ) {
							voPerInvite = this.getInvite();
						}

						voOPTInvite = new Value(8);
						if ( null != this.getOptInvite() ) {
							voOPTInvite = this.getOptInvite();
						}

						voFyiInvite = new Value(8);
						if ( null != this.getFyiInvite() ) {
							voFyiInvite = this.getFyiInvite();
						}
					}
				}
			} else {
				// When the user does not chair, the server lists stay as read and are written back
				// unchanged below.
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
						3509,
						0,
						"Skiping attendee add/delete processing, user is not chair.");
			}
		} else /* Reached for an appointment or when the server document has no attendees. */ {
			if (XLog.isLoggable(XLog.FINEST )) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
						3516,
						0,
						"using attendees from device,  required attendees are " + getInvite());
			}

			// Any device list that is set replaces the server list; unset ones keep the server
			// values.
			if ( null != this.getInvite() ) {
				voPerInvite = this.getInvite();
			}

			if ( null != this.getOptInvite() ) {
				voOPTInvite = this.getOptInvite();
			}

			if ( null != this.getFyiInvite() ) {
				voFyiInvite = this.getFyiInvite();
			}

			// This is an appointment that was updated to a meeting. So I need to send invites.
			if ( !ibIsNewEntry && !scv_Collection2.isEmpty() ) {
				if (XLog.isLoggable(XLog.FINEST )) {
					XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3532,
							0,
							"Meeting was changed from an appointment."
							+ "  Therefore we'll need to send Invitations (not reschedules)" );
				}
				Document ndo_MasterDoc = derEntryObj.getMasterDoc();
				if ( null != ndo_MasterDoc ) {
					ioCS.setField(ndoDoc, "ILNT_AddedAtt", scv_Collection2 );
					if (null != voPerInvite)
						ioCS.setField(ndo_MasterDoc, "RequiredAttendees", voPerInvite );
					if (null != voOPTInvite)
						ioCS.setField(ndo_MasterDoc,"OptionalAttendees", voOPTInvite);
					if (null != voFyiInvite)
						ioCS.setField(ndo_MasterDoc,"FYIAttendees", voFyiInvite);
					ioCS.setField(ndo_MasterDoc, "AppointmentType", "3" );
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3554,
								0,
								"Master doc is null");
					}
				}
			}
		}

		// After any add, delete or type change, the derived Storage, INet and Recipients fields
		// are removed so they cannot disagree with the new lists. Outside the chair path the two
		// lists hold the full client pool and the server list, so any non-empty side counts.
		if ( !scv_Collection2.isEmpty() || !scv_Collection.isEmpty() || ibAttendeeTypeChange ) {
			ioCS.removeField(ndoDoc, "StorageRequiredNames");
			ioCS.removeField(ndoDoc, "StorageOptionalNames");
			ioCS.removeField(ndoDoc, "StorageFYINames");

			ioCS.removeField(ndoDoc, "INetRequiredNames");
			ioCS.removeField(ndoDoc, "INetOptionalNames");
			ioCS.removeField(ndoDoc, "INetFYINames");

			ioCS.removeField(ndoDoc, "Recipients");
		}

		// Each category writes the attendee field and its Alt copy when non-empty, and removes
		// both otherwise.
		if (null != voPerInvite && voPerInvite.size() > 0) {
			ioCS.setField(ndoDoc, "RequiredAttendees", voPerInvite);
			ioCS.setField(ndoDoc, "AltRequiredNames", voPerInvite);
		} else {
			ioCS.removeField(ndoDoc, "RequiredAttendees" );
			ioCS.removeField(ndoDoc, "AltRequiredNames" );
		}
		if (null != voOPTInvite && voOPTInvite.size() > 0) {
			ioCS.setField(ndoDoc, "OptionalAttendees", voOPTInvite);
			ioCS.setField(ndoDoc, "AltOptionalNames", voOPTInvite);
		} else {
			ioCS.removeField(ndoDoc, "OptionalAttendees");
			ioCS.removeField(ndoDoc, "AltOptionalNames");
		}
		if (null != voFyiInvite && voFyiInvite.size() > 0) {
			ioCS.setField(ndoDoc,	"FYIAttendees", voFyiInvite);
			ioCS.setField(ndoDoc, "AltFYINames", voFyiInvite);
		} else {
			ioCS.removeField(ndoDoc, "FYIAttendees");
			ioCS.removeField(ndoDoc, "AltFYINames");
		}
		return attendeesChanged;
	}

	/**
	 * Only for devices where isAppleActiveSyncDevice is true with NTS_AS_VERIFY_MEETING_CREATE on:
	 * the device's three lists are copied into the master's ILNT_ fields, and into the given
	 * document when its GUID differs from the entry's. Every failure is logged as a warning and
	 * ignored.
	 */
	private void storeAttendeesNewMeetingFromDevice(Entry derEntryObj, ContentStore ioCS, Document doc) throws CAException {
		try {
			if (ioCS.getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
				if ( Configuration.NTS_AS_VERIFY_MEETING_CREATE.getBoolean() ) {
					Document ndo_MasterDoc = derEntryObj.getMasterDoc();
					if ( null != ndo_MasterDoc ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo(
									"com.pelrara.sync.dca.events",
									"CalendarEvent",
									"storeAttendeesNewMeetingFromDevice",
									3638,
									0,
									"Meeting created from Apple device." );
						}

						Value voPerInvite = this.getInvite();
						Value voOPTInvite = this.getOptInvite();
						Value voFyiInvite = this.getFyiInvite();

						ioCS.setField(ndo_MasterDoc, "ILNT_RequiredAttendees", voPerInvite);
						ioCS.setField(ndo_MasterDoc, "ILNT_OptionalAttendees", voOPTInvite);
						ioCS.setField(ndo_MasterDoc, "ILNT_FYIAttendees", voFyiInvite);

						// Also set on the given document when it is not the entry's own document.
						if (!derEntryObj.getGUID().equals(ioCS.getGUID(doc))) {
							ioCS.setField(doc, "ILNT_RequiredAttendees", voPerInvite);
							ioCS.setField(doc, "ILNT_OptionalAttendees", voOPTInvite);
							ioCS.setField(doc, "ILNT_FYIAttendees", voFyiInvite);
						}
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendeesNewMeetingFromDevice",
									3655,
									0,
									"Master doc is null");
						}
					}
				}
			}
		} catch (Exception err) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning( "com.pelrara.sync.dca.events","CalendarEvent",
						"storeAttendeesNewMeetingFromDevice",
						3661,
						0,
						"Error processing Apple meeting create ignored.", err);
			}
		}
	}

	@Override
	public boolean toDominoAttendeeAS(Document ndoDoc, ContentStore ioCS, EventContainer eContainer, TSSEvent nmiTSSEvent,
			 List<Document> detachedEvents, String zsPostPolicyOption) throws CAException, ComponentStoppedException{
		// Adds nothing of its own; the base implementation handles the attendee update.
		return super.toDominoAttendeeAS(ndoDoc, ioCS, eContainer, nmiTSSEvent, detachedEvents, zsPostPolicyOption);
	}

	/**
	 * Updates the sequence numbers in a CSWSL list. Without whatChanged the subject, location
	 * and body entries are incremented by one; otherwise the entries of the changed fields are
	 * raised to updateSeqNum.
	 *
	 * @param inoCSWSLField sequence list to update
	 * @param whatChanged flags of the changed fields, or null
	 * @param updateSeqNum sequence number to raise entries to
	 * @return true if any entry was changed
	 */
	public static boolean updateCSWSL(final Value	inoCSWSLField,
			final boolean[] whatChanged,
			int updateSeqNum){
		// With whatChanged null, entries $S, $L and $B are raised by one; otherwise the entries of
		// changed fields are raised to updateSeqNum when that is larger. Example: "$B:2" with null
		// gives "$B:3"; "$L:9" with location changed and updateSeqNum 7 stays "$L:9". Items of
		// three characters or fewer are skipped, and unparsable numbers are logged. The list is
		// changed in place; the return tells whether any entry changed.
		boolean lbUpdated = false;
		if ( null != inoCSWSLField ) {
			int seqListCount = inoCSWSLField.getValueCount();

			boolean ibUpdated = false;
			// Now update all sequence numbers.
			for ( int index = 0; index < seqListCount; ++index ) {
				String sItem = (String)inoCSWSLField.getValueAt( index );

				if ( null != sItem && sItem.length() > 3 ) {
					String sItemSplit[] = sItem.split(":");

					if ( ( "$S".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[1]) )
							|| ( "$L".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[0]) )
							|| ( "$B".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[2]) )
							|| ( "RequiredAttendees".equalsIgnoreCase(sItemSplit[0]) && null != whatChanged && whatChanged[3] )
							|| ( "OptionalAttendees".equalsIgnoreCase(sItemSplit[0]) && null != whatChanged && whatChanged[3] )
							|| ( Arrays.asList(OLM_FIELDS_TO_MODIFY).contains(sItemSplit[0]) && null != whatChanged && whatChanged[4] ) && 2 == sItemSplit.length
					) {
						try {
							int lint_CswslVal = Integer.parseInt( sItemSplit[1] ) ;
							if( null == whatChanged ) {
								sItem = sItemSplit[0] + ":" + (lint_CswslVal + 1);
								inoCSWSLField.setValueAt( sItem, index );
								ibUpdated = true;
							}
							else {
								if ( updateSeqNum > lint_CswslVal ) {
									sItem = sItemSplit[0] + ":" + updateSeqNum;
									inoCSWSLField.setValueAt( sItem, index );
									ibUpdated = true;
								}
							}
						} catch ( Exception excp ) {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine( "com.pelrara.sync.dca.events", "CalendarEvent", "updateCSWSL",
										3744,
										0,
										"Error getting seqlist value from string=" + sItem );
							}
						}
					}
				}
			}
			lbUpdated = ibUpdated;
		}
		return lbUpdated;
	}

	/*
	 * Compares a base sequence list with a more recent list. If any items exist in the latter that are
	 * found to be later, we update the base list. If any items exist in the latter that dont exist in the base they
	 * are copied to the base list. Invalid items of the base list are removed. The base list is updated but not
	 * written to storage (domino db)
	 *
	 * @param baseSeqList
	 * @param newSeqList
	 *
	 * @return boolean if any changes were applied to base list,
	 *
	 */
	public static boolean mergeCSWSL(Value baseSeqList, Value newSeqList){
		// Merges newSeqList into baseSeqList in place. Example: base ["$S:3", "bad", "$L:1"] and
		// new ["$S:5", "$B:2"] leave base ["$S:5", "$L:1", "$B:2"]: the newer number wins, the
		// invalid entry is removed, and the name only the new list has is appended.
		boolean updated = false;
		if ( null == newSeqList ) {
			return updated;
		}
		Object[] baseValues = null; // Will consist of 2 items<field-name(string),field-value(int)>
		// Indexes are added to the front, so removal runs from the highest index down and each
		// removal leaves the lower indexes still valid.
		LinkedList<Integer> removeBadList = new LinkedList<Integer>();
		List<String> newSeqValues = newSeqList.getValues();
		int seqListCount = baseSeqList.getValueCount();

		// walk our base list checking against new list
		for( int baseIndex=0; baseIndex<seqListCount; baseIndex++) {
			String baseSeqItem = (String)baseSeqList.getValueAt(baseIndex);
			baseValues = parseCSWSL(baseSeqItem);
			if(null != baseValues) {
				// now compare it with each refrence in new list seeing if there is a change
				String removeItem = null;
				for(String newSeqItem : newSeqValues) {
					Object[] newValues = parseCSWSL(newSeqItem);
					if(null != newValues) {
						if( baseValues[0].equals( newValues[0] ) ) { // if fieldnames match
							// check newer value
							if( (Integer)newValues[1] > (Integer)baseValues[1] ) {
								baseSeqList.setValueAt( (String)baseValues[0] +":"+ newValues[1], baseIndex );
								updated = true;
							}
							removeItem = newSeqItem;
							break;
						}
					}
				}
				if( null != removeItem ) {
					// Matched items are removed from the working list, so only names the base list
					// lacks are left to append below.
					newSeqValues.remove( removeItem );
				}
			}
			else {
				// indexes are prepended so they are removed from the highest down
				removeBadList.addFirst( baseIndex );
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine( "com.pelrara.sync.dca.events", "CalendarEvent", "mergeCSWSL",
						3811,
						0,
						"Removing CSWL item:"+baseSeqItem);
				}
			}
		}
		// now remove anything that was invalid
		if ( !removeBadList.isEmpty() ) {
			for(Integer badIndex : removeBadList) {
				baseSeqList.removeValueAt(badIndex);
				updated = true;
			}
		}

		if( !newSeqValues.isEmpty() ) {
			// should have removed eveything in newSeqList that was found locally in baseSeqList
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "mergeCSWSL",
					3826,
					0,
					"Add missing entries "+newSeqValues);
			}

			for(String newSeqItem : newSeqValues) {
				Object[] newValues = parseCSWSL(newSeqItem);
				if(null != newValues) {
					baseSeqList.appendValue( newSeqItem );
					updated = true;
				}
			}
		}

		return updated;
	}

	/**
	 * Example: "$B:12" gives ["$B", 12]. Text of three characters or fewer, anything not split
	 * into exactly two parts, or a non-numeric number gives null, which the callers treat as
	 * invalid.
	 */
	public static Object[] parseCSWSL(String cswlValue){
		Object[] result = null;
		try {
			if(null != cswlValue && cswlValue.length() > 3) {
				String _tmpArr[] = cswlValue.split( ":" );
				if ( 2 == _tmpArr.length ) {
					Integer lInt = Integer.valueOf( _tmpArr[1] );
					result = new Object[2];
					result[0] = _tmpArr[0];
					result[1] = lInt;
				}
			}
			if (null == result && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "parseCSWSL",
					3866,
					0,
					"Invalid CSWSL value " + cswlValue );
			}
		} catch ( NumberFormatException numerr ) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "parseCSWSL",
						3871,
						0, "Number exception parsing " +cswlValue);
			}
		}
		return result;
	}

	/**
	 * Null counts as size 0. Example: [A, B] against [A, B, C] differ; null against an empty list
	 * do not. Only counts are compared, so a swap between lists of equal size goes unnoticed.
	 */
	public static boolean differentValueSize(Value val1, Value val2){
		boolean differentTypes = false;

		int valOneCount = 0;
		int valTwoCount = 0;
		if ( null != val1 ) {
			valOneCount = val1.size();
		}

		if ( null != val2 ) {
			valTwoCount = val2.size();
		}

		if ( valOneCount != valTwoCount ) {
			differentTypes = true;
		}

		return differentTypes;
	}

	/**
	 * With container ghosting data, the status comes from myResponseStatus when init set one,
	 * otherwise from the transparency for that date, 16 when none. Without it, the normalized
	 * address is looked up in the invitee status map, with the sequence number recorded for that
	 * date; unknown invitees get 16.
	 */
	public byte toTSSStatus(String client, Date instance) {
		if (this.eventContainer.myAttendingStatus != null) {
			if (myResponseStatus == null) {
				Byte myStatusTemp = eventContainer.myAttendingStatus.getTransparency(instance, null);
				if (null == myStatusTemp)
					return (byte) 16;
				else
					return myStatusTemp.byteValue();
			} else
				return myResponseStatus.getMyResponseStatusForDate(instance, this.eventContainer.myAttendingStatus);
		}
		else {
			Map<String, InviteeStatus> inviteeStatus = eventContainer.getInviteeStatusMap();
			client = StringUtil.normalizeAddressForComparisons(client);
			InviteeStatus iStatus = null == inviteeStatus ? null : inviteeStatus.containsKey(client) ? inviteeStatus.get(client) : null;
			return null == iStatus ? (byte) 16 : iStatus.getInviteeStatusForDate(instance, this.eventContainer.instanceSeqNums.get(instance));
		}
	}

    /**
     * Given a list of calendar notice documents, this function will determine which should be
     * marked out-of-date.  An out-of-date (OOD) notice is a notice that should be ignored for whatever
     * reason. The reason and the list of possible reasons can be complex.
     * @param noticeDocs the list of calendar notice documents to check for OOD.
     * @param remove to remove invites.
     * @param seqData the sequence data of the event per instance date.
     * @param repeats if processing repeating instances.
     * @return the list of notices that are still current.
     *
     */
    public static List<Document> removeOODNotices(ContentStore cs, List<Document> noticeDocs, boolean remove, List<String> oodUNIDs, Map<Date, EventInstanceSeqData> seqData, boolean repeats, boolean markOOD) {
        // Walks the notices in list order and keeps only those still current, marking the rest
        // out-of-date through markNoticeOOD. Notices are grouped by reach: "0" single dates per
        // instance date, "1" all instances, "2" and "3" subsets, and no reschedule dates as single
        // events. Per-notice failures are logged and the walk continues; the returned list holds
        // the surviving notices.
        List<Document> latestNotices = new ArrayList<>();

        try {
            if (null != noticeDocs && !noticeDocs.isEmpty()) {
                int maxAllInstanceSeqNumber = 0;
                int maxAllUpdateSeqNumber = 0;

                // List keeping track of each instance date and the corresponding SeqPair
                Map<Date, SeqPair> noticeList = new HashMap<Date, SeqPair>();
                SeqPair allInstances = null; // Track instance that update all notices.

                // utility lists for handling subset WHENs
                List<Document> thisAnd = new ArrayList<Document>();
                Date allUninviteFound = null; // a date that indicates uninvites were found for all instance dates
                Set<Date> accumulateInviteRepeatDates = repeats ? new HashSet<Date>() : null;

                // lastNoticeSeq comes from the final notice in the list and is used only in the
                // single-event branch to decide whether a displaced notice is older.
                Document lastDoc = noticeDocs.get(noticeDocs.size() - 1);
                int lastNoticeSeq = (lastDoc != null ? cs.getFieldAsInteger(lastDoc, "SequenceNum") : 0);

                Iterator<Document> noticeItr = noticeDocs.iterator();
                while (noticeItr.hasNext()) {
                    try {
                        Document noticeDoc = noticeItr.next();
                        int seqValue = cs.getFieldAsInteger(noticeDoc, "SequenceNum");
                        int updateSeqValue = cs.getFieldAsInteger(noticeDoc, "UpdateSeq");
                        if(XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 3981, 0, "NoticeToProcess unid: "+noticeDoc.getUniversalID()+", seqnumbers: " + seqValue
                                              +", "+updateSeqValue);
                        }
                        String noticeType = cs.getFieldAsString(noticeDoc, "NoticeType");
                        boolean isRemove = "S".equalsIgnoreCase(noticeType);
                        boolean isInvite = "I".equalsIgnoreCase(noticeType);
                        boolean isCancel = "C".equalsIgnoreCase(noticeType);
                        boolean hasCalendarDateTime = cs.hasField(noticeDoc, "CalendarDateTime");

                        String orgStatus = cs.getFieldAsString(noticeDoc, "ORGStatus");
                        // filter by CSFlags
                        String csFlags = cs.getFieldAsString(noticeDoc, "$CSFlags");
                        // A notice is examined when $CSFlags is missing or contains w or m, and it
                        // is either a U, E, N or S-with-ORGStatus-2 notice not yet stamped
                        // ILNT_OODNotice, or a cancel, an invite, or an S with ORGStatus 5.
                        // Cancels, invites and revokes are examined even when already stamped.
                        if ((null == csFlags || StringUtils.containsAny(csFlags, "wm")) && //
                            ((// process
                              "U".equalsIgnoreCase(noticeType) ||
                              "E".equalsIgnoreCase(noticeType) ||
                              "N".equalsIgnoreCase(noticeType) ||
                              (isRemove && "2".equals(orgStatus))
                             ) &&
                             !cs.hasField(noticeDoc, "ILNT_OODNotice")
                            ||
                            isCancel || // process cancel
                            isInvite || // process invites for out-of-date detection
                            (isRemove && "5".equals(orgStatus)))) {

                            String typeChange = cs.getFieldAsString(noticeDoc, "RescheduleWhich");
                            List<Date> noticeReschedInstanceDates = null;

                            // Without RescheduleInstanceDates the change type is cleared and the
                            // notice falls to the single-event branch.
                            if (!cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                // no instances or see allinstances option.
                                typeChange = null;
                            } else {
                                noticeReschedInstanceDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                // an "all instances" invite that only partly overlaps the dates of earlier invites
                                // is handled as a change to a subset of the instances.
                                // NOTE: this is a best effort, since notices may arrive out of order.
                                if (isInvite &&
                                    "1".equals(typeChange) &&
                                    null != accumulateInviteRepeatDates && // only set when processing repeats
                                    !noticeReschedInstanceDates.containsAll(accumulateInviteRepeatDates) &&
                                    !Collections.disjoint(noticeReschedInstanceDates, accumulateInviteRepeatDates)) {
                                    typeChange = "3";
                                }
                            }

                            // A confirmation is out-of-date when its note id is 0 or the native
                            // check reports the invite as already applied (any non-zero status).
                            if ("N".equalsIgnoreCase(noticeType)) {//Confirmation notice
                                //check if invite is applied, if yes then set confirmation out of date 
                                int noteId = ContentStore.getIntNoteId(noticeDoc);
                                if (0 == noteId) {
                                    //unable to get note id to determine if invite is applied, therefore set out of date
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4044, 0, "Unable to get noteID.  Marking confirmation out of date");
                                    }
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                    continue;
                                } else {
                                    int status = Dispatch.getNativeAccess().isNoticeApplied(cs.getServerName(), cs.getDatabaseName(), ContentStore.getIntNoteId(noticeDoc),
                                            cs.getFieldAsString(noticeDoc, "ApptUNID"));
                                    if (0 != status) {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4053, 0, "Marking confirmation as out of date to prevent ghosting");
                                        }
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        continue;
                                    }
                                }
                            }

                            // Compare the notice against the sequence data of the event
                            if (null != seqData && !isCancel) {
                                EventInstanceSeqData childSeqData = null;
                                EventInstanceSeqData maxSeqData = null;

                                // For a repeating event, the selected original date picks its
                                // instance data. When that is missing, or declined, delegated or
                                // canceled while the notice is neither a remove nor an invite, the
                                // highest-sequence instance among the notice's reschedule dates
                                // becomes maxSeqData and the per-date data is dropped.
                                if (repeats) {
                                    Date selectedDateOrigDate = cs.getFieldAsDate(noticeDoc, "RepeatInstanceDates");
                                    if (null != selectedDateOrigDate) {
                                        childSeqData = seqData.get(selectedDateOrigDate);
                                        if (null == childSeqData || (childSeqData.isDeclinedDelegatedOrCanceled() && !isRemove && !isInvite)) {
                                            if (cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                                List<Date> noticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                                int maxSeqValue = ((null == childSeqData) ? 0 : childSeqData.getSeqNum());
                                                for (Date dateToCheck : noticeDates) {
                                                    EventInstanceSeqData currentSeqData = seqData.get(dateToCheck);
                                                    if (null != currentSeqData) {
                                                        int currentMaxSeqValue = currentSeqData.getSeqNum();
                                                        if (currentMaxSeqValue > maxSeqValue) {
                                                            maxSeqValue = currentMaxSeqValue;
                                                            maxSeqData = currentSeqData;
                                                        }
                                                    }
                                                }
                                                if (null != maxSeqData) {
                                                    childSeqData = null;
                                                }
                                            }
                                        }
                                    }
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4111, 0, "repeating instance for seqData: " + selectedDateOrigDate);
                                    }
                                } else {
                                    // Non-repeating events use the Date(0) entry that
                                    // getEventSeqNumbers stores for them.
                                    childSeqData = seqData.get(new Date(0L));
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4117, 0, "non-repeat seqData");
                                    }
                                }

                                if (null != childSeqData) {
                                    boolean noticeOOD[] = {false,false}; // out-of-date unknown

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4122, 0, "Seq data for instance: " + childSeqData.toString());
                                    }

                                    // A remove or invite whose sequence and update sequence equal
                                    // the instance's gets special handling; any other notice goes
                                    // through seqOODCheck.
                                    if ((isRemove || isInvite) &&
                                        (seqValue == childSeqData.getSeqNum() && updateSeqValue == childSeqData.getUpdateSeqNum())) {
                                        if (isInvite && !repeats) { // repeating handled below
                                            if (cs.hasField(noticeDoc, "RespActTaken") ||
                                                (cs.hasField(noticeDoc, "ILNT_Action") && !"ERROR".equals(cs.getFieldAsString(noticeDoc, "ILNT_Action")))) {
                                                // an action was already taken on this invite
                                                markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                                // also mark the other current notices, in reverse order
                                                if (null != latestNotices) {
                                                    // markNoticeOOD may remove entries from
                                                    // latestNotices, so the list is walked from the end
                                                    // and each removal leaves the unvisited indexes
                                                    // unchanged.
                                                    for (int i = latestNotices.size() - 1; i >= 0; i--) {
                                                        markNoticeOOD(cs, latestNotices.get(i), remove, latestNotices, oodUNIDs, true, markOOD);
                                                    }
                                                }
                                                continue;
                                            }
                                        } else if (isRemove && repeats) {
                                            // A repeating remove posted before any of its dates'
                                            // child documents is out-of-date, since a child
                                            // created later supersedes it.
                                            Date noticePostedDate = cs.getFieldAsDate(noticeDoc, "PostedDate");
                                            if (cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                                List<Date> noticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                                boolean removeMarkedOOD = false;
                                                for (Date noticeDate : noticeDates) {
                                                    EventInstanceSeqData childThisDate = seqData.get(noticeDate);
                                                    if (null != childThisDate && null != noticePostedDate && null != childThisDate.getPostedDate() && noticePostedDate.before(childThisDate.getPostedDate())) {
                                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                                        removeMarkedOOD = true;
                                                        break;
                                                    }
                                                }
                                                if (removeMarkedOOD) {
                                                    continue;
                                                }
                                            }
                                        }
                                    } else {
                                        noticeOOD = seqOODCheck(seqValue, updateSeqValue, noticeType, latestNotices,
                                                                 noticeReschedInstanceDates, cs, childSeqData, hasCalendarDateTime, seqData, repeats);
                                        // Non-repeating events need only the first flag; repeating
                                        // events also need every known reschedule date to pass.
                                        if (noticeOOD[0] && (!repeats || noticeOOD[1])) {
                                            if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4194, 0, "mark has no calendardatetime based on seq numbers");
                                            }
                                            markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                            continue;
                                        }
                                    }
                                } else {
                                    // With only maxSeqData available, a notice lacking
                                    // CalendarDateTime is out-of-date when that instance's
                                    // sequence and update sequence both reach the notice's values.
                                    if (!hasCalendarDateTime && null != maxSeqData &&
                                        maxSeqData.getSeqNum() >= seqValue && maxSeqData.getUpdateSeqNum() >= updateSeqValue) {
                                        if (XLog.isLoggable(XLog.FINE)) {
                                            XLog.zIMPLfine("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4206, 0, "Use maxSeqData: " + maxSeqData.toString());
                                        }
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        continue;
                                    }
                                }
                            }

                            // Handle the notice by the instances the change applies to
                            if ("0".equals(typeChange)) {
                                if (null!=allInstances && seqValue < allInstances.getSeqNum()) { // all instance supersedes this one.
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);

                                } else {// make sure this one has a higher seqnumber than the previously created doc

                                    List<Date> datesNotice = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                    // if there is only one date instance, only want to compare that one, not the sub-set list
                                    Date dateInstance = datesNotice.get(0); 

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4227, 0, "Dateinstance: " + dateInstance);
                                    }

                                    // Example for one date: a kept notice with sequence 2 and a
                                    // new one with sequence 3 mark the old one out-of-date and
                                    // keep the new one; an equal sequence keeps both (rescheduled
                                    // to several instances, with cancels and removes displacing
                                    // the old ones); a lower sequence marks the new one.
                                    if (noticeList.containsKey(dateInstance)) {
                                        SeqPair instanceData = noticeList.get(dateInstance);
                                        if (seqValue > instanceData.getSeqNum()) {
                                            // Mark older documents as out of date
                                            for( Document oodDoc : instanceData.getDoc() ) {
                                                markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, isRemove, markOOD);
                                            }

                                            // Replace the SeqPair for this instance date with the latest notice
                                            noticeList.put(dateInstance, new SeqPair(seqValue, noticeDoc));
                                            latestNotices.add(noticeDoc);

                                        } else if (seqValue == instanceData.getSeqNum()) {
                                            if (isCancel || isRemove) {
                                                for( Document oodDoc : instanceData.getDoc() ) {
                                                    markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                                }
                                            }
                                            // Multiple documents with same instance date and seq number implies rescheduled to multiple
                                            // instances.  Add the document to the seqNum pair
                                            instanceData.addDoc(noticeDoc);
                                            latestNotices.add(noticeDoc);

                                        } else {
                                            // Otherwise mark this one as out of date
                                            markNoticeOOD(cs, noticeDoc, remove, latestNotices,  oodUNIDs, false, markOOD);
                                        }

                                    } else {
                                        // Instance date not present, add to the list with the associated SeqPair
                                        noticeList.put(dateInstance, new SeqPair(seqValue, noticeDoc));
                                        latestNotices.add(noticeDoc);
                                    }
                                }
                            } else if ("1".equals(typeChange)) {
                                // maxAllInstanceSeqNumber from instances subsets
                                maxAllInstanceSeqNumber = seqValue > maxAllInstanceSeqNumber ? seqValue : maxAllInstanceSeqNumber;
                                boolean removeOlderSeqPairs = false;
                                // a sequence number not above the update sequence number indicates an update
                                boolean isUpdate = seqValue <= updateSeqValue;

                                // clear the possible earlier subsets of all instances
                                // or a new invite for wholes series
                                if (isCancel || isRemove) {
                                    removeOlderSeqPairs = true;
                                    allUninviteFound = null; // reset all uninvite found logic since we found a cancel or uninvite

                                    if (isRemove) {
                                        allUninviteFound =  cs.getFieldAsDate(noticeDoc, "PostedDate");
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4282, 0, "all uninvitefound " + allUninviteFound);
                                        }
                                    }
                                    if (null != allInstances) {
                                        for (Document oodDoc: allInstances.getDoc()) {
                                            markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        }
                                    }
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);

                                // Need to check if this is the first all instances we have seen
                                } else if (allInstances == null) {
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);
                                    removeOlderSeqPairs = true;
                                } else if (allUninviteFound != null && isInvite && allUninviteFound.before(cs.getFieldAsDate(noticeDoc, "PostedDate"))) {
                                    allUninviteFound = null;
                                    for (Document oodDoc: allInstances.getDoc()) {
                                        markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                    }
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);
                                    removeOlderSeqPairs = true;

                                } else if ( !isUpdate ) {

                                    if (seqValue > allInstances.getSeqNum()) {
                                        // Mark older documents as out of date
                                        for( Document oodDoc : allInstances.getDoc() ) {
                                            markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                        }

                                        allInstances = new SeqPair(seqValue, noticeDoc);
                                        latestNotices.add(noticeDoc);
                                        removeOlderSeqPairs = true;
                                    } else if (seqValue == allInstances.getSeqNum()) {
                                        // Multiple documents with same instance date and seq number implies rescheduled to multiple
                                        // instances.  Add the document to the seqNum pair
                                        allInstances.addDoc(noticeDoc);
                                        latestNotices.add(noticeDoc);
                                    } else {
                                        // Otherwise mark this one as out of date
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices,  oodUNIDs, false, markOOD);
                                    }
                                } else {
                                    // isUpdate case
                                    allInstances.addDoc(noticeDoc);
                                    latestNotices.add(noticeDoc);
                                }

                                // A new all-instances group discards single-date groups: all of
                                // them after a cancel or remove, otherwise only those with a lower
                                // sequence.
                                if (removeOlderSeqPairs) {
                                    Iterator<Map.Entry<Date, SeqPair>> iterator = noticeList.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<Date, SeqPair> entry = iterator.next();
                                        SeqPair pair = entry.getValue();
                                        if (isCancel || isRemove || seqValue > pair.getSeqNum()) {
                                            for ( Document oodDoc : pair.getDoc() ) {
                                                markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, isCancel || isRemove, markOOD);
                                            }
                                            iterator.remove();
                                        }
                                    }
                                }

                            } else if ("2".equals(typeChange) || "3".equals(typeChange) ) {
                                // A subset older than the newest all-instances notice is
                                // out-of-date at once.
                                if( maxAllInstanceSeqNumber > seqValue ) {
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                } else {
                                    boolean add = true;

                                    if( !thisAnd.isEmpty() ) {
                                        Iterator<Document> iterator = thisAnd.iterator();
                                        while( iterator.hasNext() ) {
                                            Document docThis = iterator.next();
                                            int existingSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                                            List<Date> currentNoticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                            List<Date> existingNoticeDates = cs.getField(docThis, "RescheduleInstanceDates").getValues();

                                            // Between subset notices, a higher-sequence notice
                                            // covering all of an older one's dates replaces it; a
                                            // lower-sequence notice whose dates an older one
                                            // covers is itself out-of-date. Example: sequence 4 on
                                            // {1, 2} displaces sequence 3 on {1}.
                                            if( seqValue > existingSeqNum && currentNoticeDates.containsAll(existingNoticeDates)) {
                                                markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                                                iterator.remove();

                                            } else if( seqValue < existingSeqNum && existingNoticeDates.containsAll(currentNoticeDates)) {
                                                markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                                add = false;
                                                break;
                                            }
                                        }
                                    }

                                    if( add ){
                                        thisAnd.add(noticeDoc);
                                        latestNotices.add(noticeDoc);
                                    }
                                }
                            } else {
                                if(XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4422, 0, "Single seqnumbers: " + seqValue+", "+updateSeqValue);
                                }

                                // Example: after an all-instances notice with sequence 3, a single
                                // notice with sequence 4 and update 2 passes while the update
                                // maximum is still 0; it displaces the oldest kept notice, which
                                // is marked only when older than the final notice or an uninvite.
                                if (seqValue >= maxAllInstanceSeqNumber && updateSeqValue >= maxAllUpdateSeqNumber) {
                                    maxAllInstanceSeqNumber = seqValue;
                                    maxAllUpdateSeqNumber = updateSeqValue;

                                    if (!latestNotices.isEmpty()) {
                                        if(XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4431, 0, "New notice is more current");
                                        }
                                        Document oodNotice = latestNotices.remove(0);
                                        // mark the displaced notice out of date if it is older than the last notice or an uninvite
                                        if ( lastNoticeSeq > cs.getFieldAsInteger(oodNotice, "SequenceNum") ||
                                             "S".equalsIgnoreCase(cs.getFieldAsString(oodNotice, "NoticeType")) ) {
                                            markNoticeOOD(cs, oodNotice, remove, latestNotices, oodUNIDs, false, markOOD);
                                        }
                                    }
                                    latestNotices.add(noticeDoc);
                                } else {
                                    if(XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4452, 0, "Current notice is older");
                                    }
                                    // Null lists are passed, so this older notice is stamped but
                                    // not added to the caller's out-of-date UNID list.
                                    markNoticeOOD(cs, noticeDoc, remove, null, null, false, markOOD);
                                }
                            }

                            // Remember the instance dates covered by the invites seen so far.
                            if ( isInvite && null != accumulateInviteRepeatDates && null != noticeReschedInstanceDates) {
                                accumulateInviteRepeatDates.addAll(noticeReschedInstanceDates);
                            }
                        }

                    } catch (Exception e) {
                        if(XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4468, 0, "Error getting notice, will try to continue", e);
                        }
                    }
                }

                // After the walk, subsets older than the newest all-instances notice are marked.
                if(!thisAnd.isEmpty() && maxAllInstanceSeqNumber > 0) {
                    Iterator<Document> itr = thisAnd.iterator();
                    while(itr.hasNext()) {
                        Document docThis = itr.next();
                        int thisSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                        if( maxAllInstanceSeqNumber > thisSeqNum ) {
                            markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                            itr.remove();
                        }
                    }
                }

                // Each remaining subset is checked against the single-date groups: higher-sequence
                // subsets displace those groups; a subset none of whose dates it newly claims, nor
                // matches, is marked out-of-date.
                if( !thisAnd.isEmpty() && !noticeList.isEmpty()) {
                    for (Document docThis : thisAnd) {
                        int thisSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                        List<Date> thisDates = cs.getField(docThis, "RescheduleInstanceDates").getValues();

                        boolean overrideOfAllInstances = true;
                        for (Date thisDate : thisDates) {
                            SeqPair pair = noticeList.get(thisDate);
                            if (null != pair) {
                                if ( thisSeqNum > pair.getSeqNum() ) {
                                    overrideOfAllInstances = false;
                                    for( Document oodDoc : pair.getDoc() ) {
                                        markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                    }
                                    noticeList.remove(thisDate);
                                     if (noticeList.isEmpty()) {
                                        break;
                                    }
                                } else if( thisSeqNum == pair.getSeqNum() ) {
                                    overrideOfAllInstances = false;
                                }
                            } else {
                                overrideOfAllInstances = false;
                            }
                        }

                        // if all instances is somehow still active but it's not the latest all instances
                        if( overrideOfAllInstances ) {
                            markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                        }
                        if( noticeList.isEmpty() ) {
                            break;
                        }
                    }
                }
            } else if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 3954, 0, "No notices returned");
            }
        } catch (Exception err) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4536, 0, "Error processing unprocessed notices", err);
            }
        }
        return latestNotices;
    }
	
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
		// Both flags start false and are set only for notices without CalendarDateTime. Example:
		// instance sequence 5 and update 5 against a notice with sequence 4 and update 5 satisfy 5
		// ≥ 4 and 5 ≥ 5, so both flags turn true; the second turns false again if any known
		// reschedule date has data that fails the same test.
		boolean[] oodStatus = new boolean[2];
		
		oodStatus[0] = false;
		oodStatus[1] = false;
		
		if (!hasCalDateTime) {
			boolean disjoint = false;
			
			// For repeating E notices with kept notices, disjointness decides whether the
			// E-specific rule may apply while the notice's sequence and update sequence differ.
			if (isRepeating && "E".equalsIgnoreCase(childNoticeType) && !noticesToMarkOOD.isEmpty()) {
				disjoint = disjointRescheduleDates(childOfEventNoticesToMarkOOD, noticesToMarkOOD, cs);
			}
			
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
		// True when no document in the list shares a reschedule date with reschedDates; a null
		// list, or documents without that field, count as disjoint, while any failure returns
		// false.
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
		// Replays all notices in list order to build ghosts per instance date, store them in the
		// cache and return the ghost for the requested date. Only the first call builds; later
		// calls read the cache, so notices added afterwards are not replayed for this object.
		Map<Date, GhostingInstances> instancesBeingGhosted = new HashMap<>();
		
		try {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4699, 0, parentUNID, childOfEventInstanceDate);
			
			if (null != cacheOfGhostingInstancesByNotice) {
				return this.getGhostingInstanceFromCache(childOfEventInstanceDate, parentUNID);
			}
			
			cacheOfGhostingInstancesByNotice = new LinkedHashMap<>();
			
			if (null != recurNotices && !recurNotices.isEmpty()) {
				
				for (Document currentNotice : recurNotices)
				{
					String rescheduleType = cs.getFieldAsString(currentNotice, "RescheduleWhich");
					// When a notice that is not "0" and belongs to skipRemaining is reached, the
					// ghosts built so far are stored under that notice's GUID and a new map is
					// started, so each key holds the state from before its notice.
					if (!"0".equals(rescheduleType) && null != skipRemaining && skipRemaining.contains(currentNotice)) {
						cacheOfGhostingInstancesByNotice.put(cs.getGUID(currentNotice), instancesBeingGhosted);
						instancesBeingGhosted = new HashMap<>();
					}
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4729, 0, "NoticeToProcess unid: " + cs.getGUID(currentNotice) );
					
					String noticeType = cs.getFieldAsString(currentNotice, "NoticeType");
					byte statusType = 0;
					
					// C gives status 3, S gives 4; other notice types keep 0, and types outside I,
					// U, E, N, S and C are skipped.
					if ("C".equalsIgnoreCase(noticeType)) {
						statusType = 3;
					} else if ("S".equalsIgnoreCase(noticeType)) {
						statusType = 4;
					}
					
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
								
								// For notices that are not "0", dates other than the notice's own
								// RepeatInstanceDates are non-selected and carry the notice's
								// $CSWISL.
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

								// The prior ghost comes from the map being built, else from the
								// cache across all notices; replaceExistingEntry decides whether
								// the new one takes its place.
								GhostingInstances currentGhost = instancesBeingGhosted.get(rescheduleInstanceDate);
								if (null == currentGhost) {
									currentGhost = getGhostingInstanceFromCache(rescheduleInstanceDate, null);
								}
								
								boolean replaceOldWithNew = newGhost.replaceExistingEntry(
									currentGhost, noticeType, null);
								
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
			// A canceled sync is rethrown; other failures are logged, and the cache as built so
			// far is still consulted.
			throw cancelErr;
		} catch (Exception exerr) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "applyAllPriorNoticesToGhost", 4810, 0, "Error processing notices", exerr);
		}
		return this.getGhostingInstanceFromCache(childOfEventInstanceDate, parentUNID);
	}
	
	private GhostingInstances getGhostingInstanceFromCache(Date instanceDate, String parentUNID)
	{
		// With a parent GUID, that notice's map is tried first, and a GUID absent from the cache
		// returns null. If nothing is found, maps are scanned in notice order, the last match
		// winning, stopping after the parent's own map; without a parent every map is scanned.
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
		// Runs removeOODNotices over the given notices without sequence data and reports whether
		// this notice's UNID was recorded. Notices kept by markNoticeOOD's rule (cancels, and
		// invites or removes when not removed as invites) are never recorded, so those return
		// false.
		boolean returnVal = false;
		List<String> oodNotices = new ArrayList<>();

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
		
		if (removeUpdates && !cs.hasField(currentChildNotice, "ILNT_OODNotice")) {
			
			cs.setField(currentChildNotice, "ILNT_OODNotice", new Date());
			cs.updateDocument(currentChildNotice);
		}
		
		String noticeType = cs.getFieldAsString(currentChildNotice, "NoticeType");
		
		if (!("C".equalsIgnoreCase(noticeType) || (!removeInvite && 
			("S".equalsIgnoreCase(noticeType) || "I".equalsIgnoreCase(noticeType))))) 
		{
			if (null != childOfAllNotices)
				childOfAllNotices.remove(currentChildNotice);
			
			if (null != removedNoticesByUNID)
				removedNoticesByUNID.add(currentChildNotice.getUniversalID());
		}
	}
	
	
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
		// For repeating events, each child with RepeatInstanceDates records its sequence data for
		// every one of those dates, raising the update sequence to its highest $CSWISL number.
		// Example: UpdateSeq 3 with a highest entry "$S:5" stores 5. Non-repeating events store
		// one entry under Date(0). Returns true when data was stored; failures are logged and
		// leave whatever was added.
		boolean successfullyParsedSeqData = false;
		try {
			
			Document checkForInstances = null;

			if (isRepeating) {
				if (null != childOfEvents) {
					for (Document childOfEvent : childOfEvents) {
						if (cs.hasField(childOfEvent, "RepeatInstanceDates" )) {
							List<Date> childEventRepeatInstanceDates = cs.getField(childOfEvent, "RepeatInstanceDates").getValues();
							// The two caller lists are filled in parallel from each child:
							// instance dates and STARTDATETIME values.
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
							
							if (childEventUpdateSeqNum < testMaxCSWSL)
								childEventUpdateSeqNum = testMaxCSWSL;
							
							String form = cs.getFieldAsString( childOfEvent, "Form" );
							boolean onCalendar = cs.hasField(childOfEvent, "CalendarDateTime" ) && "Appointment".equals(form);
							for (Date childEventDate : childEventRepeatInstanceDates) {
								eventSeqData.put(childEventDate, new EventInstanceSeqData(childEventSeqNum, childEventUpdateSeqNum, childPostedDate, noticeType, onCalendar, keepPosted));
							}
						}
					}
					if (!eventSeqData.isEmpty()) {
						successfullyParsedSeqData = true;

						// When the lists line up and the master's RepeatDates has more entries
						// than the children supplied, both lists are replaced by the master's
						// dates, RepeatInstanceDates falling back to RepeatDates.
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
									masterDatesRepeatDates = masterDatesRepeatInstances;
								}
									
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
					// Without child documents, the master's own instance dates are used, only when
					// it has both RepeatInstanceDates and ILNT_CalendarDateTime; its notice type
					// comes from the incoming notice when one is given. This path alone never sets
					// the success flag.
					if (cs.hasField(calendarEventMasterDoc, "RepeatInstanceDates" ) && cs.hasField(calendarEventMasterDoc, "ILNT_CalendarDateTime")) {
						List<Date> eventRescheduleInstanceDates = cs.getField(calendarEventMasterDoc, "RepeatInstanceDates" ).getValues();
						Integer childEventUpdateSeqNum = cs.getFieldAsInteger(calendarEventMasterDoc, "UpdateSeq");
						Integer childEventSeqNum = cs.getFieldAsInteger(calendarEventMasterDoc, "SequenceNum");
						String noticeType = "";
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
				
				// The incoming notice, when given, stands in for the master as the source of the
				// single entry.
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

		// Only instances whose child notice type is C, R or D get an initial ghost, with status 6,
		// 5 and 7, using the date as both start and end; other types get none. ghostDatesIOS later
		// tests status 5 on the Date(0) ghost to skip notices for a declined event.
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

			if (statusType > 0) {

				GhostingInstances newGhost = new GhostingInstances(
					currentDate, currentDate, currentSeqData.getSeqNum(), currentSeqData.getUpdateSeqNum(),
					null, null, statusType, currentSeqData.getPostedDate());
				
				datesForGhosting.put(currentDate, newGhost);
			}
		}
	}
}
