package com.pelrara.sync.dca.events;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.ComponentStoppedException;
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

/**
 * A single calendar event: an appointment, an all-day or multi-day event, or a meeting.
 */

public class CalendarEvent extends Event implements Cloneable {
	public static final long MILLISECONDS_PER_DAY = 86400000L;
	public static final String[] OLM_FIELDS_TO_MODIFY = {"OnlineMeeting", "ApptUNIDURL", "MeetingPassword",
			"STUnyteConferenceID", "STUnyteConferenceURL", "STRoomName", "STConfPhone", "SametimeType"};
	private String location = null;
	private AdvancedLocation advLocation = null;
	private String broadcast = null;
	private Value chair = null;
	private Value invite = null;
	private Value optInvite = null;
	private Value fyiInvite = null;
	private Value delegee = null;
	private Value rooms = null;
	private Value resources = null;
	private Value newInvite = null;
	private Value newOptInvite = null;
	private Value newFyiInvite = null;
	private Value newRooms = null;
	private Value seqList = null;
	private Value seqNumber = null;
	private Value updateSeq = null;
	private Value preventCounter = null;
	private Date dtstamp = null;
	private boolean isException = false;
	private boolean exceptionHasAttendee = false;
	private OnlineMeeting olm = null;
	protected List<String> relatedUNIDs = new ArrayList<String>();
	private InviteeStatus myResponseStatus = null;
	
	private Map<String, Map<Date, GhostingInstances>> cacheOfGhostingInstancesByNotice = null;
	
	
	protected CalendarEvent() {
	}

	/**
	 * Compares in a fixed order and stops at the first difference; delegee, broadcast, dtstamp,
	 * rooms' resources aside, online meeting and prevent counter are not compared.
	 */
	@Override
	boolean equalsIgnoreTime(Event thatEvent) {
		// Throws ClassCastException when thatEvent is not a CalendarEvent.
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

	@Override
	public Object clone() {
		// createChild makes the copy; super.clone(newEvent) at the end then copies the base Event
		// fields into it.
		CalendarEvent newEvent = (CalendarEvent) createChild();
		CalendarEvent self = this;
		// The advanced location is copied only when a plain location exists, so a copy of an event
		// with only an advanced location loses it.
		if (self.getLocation() != null) {
			newEvent.setLocation(self.getLocation());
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
		// The end date/time is computed from the start and the stored other date/time, so its
		// setter takes a derived value.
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
			newEvent.setOnlineMeeting(self.getOnlineMeeting().clone());
		}

		// Only the base status of the response is kept; its second argument is passed as null.
		if(self.myResponseStatus != null){
			newEvent.myResponseStatus = new InviteeStatus(self.myResponseStatus.getBaseStatus(), null);
		}
		// A new list, so adding UNIDs to the copy leaves the original's list unchanged.
		if (self.relatedUNIDs != null) {
			newEvent.relatedUNIDs = new ArrayList<String>(self.relatedUNIDs);
		}
		newEvent = (CalendarEvent) super.clone(newEvent);

		return newEvent;

	}

	Value getChair() {
		return chair;
	}

	/**
	 * Derived from the start, so it follows any change of start date/time.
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

	/**
	 * Returns the live list, so callers' changes alter this event.
	 */
	public List<String> getRelatedUNIDs() {
		return relatedUNIDs;
	}
	
	public SyncObjStore getSyncObjStore(ContentStore cs) {
	  return BackEndManager.getSyncObjStore(cs.getCafSession());
  }

	@Override
	protected boolean hasOtherDate(TSSEvent tssEvent) {
		return true;
	}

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
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "init", 575, 0, eventUNID);
		}

		boolean needChair = false;

		// Attendees count for an exception only when its exception time is valid.
		if (tssEvent.isValidExceptionTime()) {
			isException = true;
			if (tssEvent.isValidAttendees()) {
				exceptionHasAttendee = true;
			}
		}

		if (tssEvent.getIsAllDay()) {
			setDateOnly(true);
		} else {
			setDateOnly(false);
		}
		setLocation(tssEvent.getLocation());
		setAdvancedLocation(tssEvent.getAdvancedLocation());

		if (tssEvent.getOnlineMeeting() != null) {
			setOnlineMeeting(tssEvent.getOnlineMeeting());
		}
		List<BaseMember> attendeeV = tssEvent.getAttendeeList();

		if (attendeeV != null && !attendeeV.isEmpty()) {

			/*
			 * Sort the attendees into the chair, invite, optInvite, fyiInvite, rooms and resources lists, looking up
			 * each person's name first.
			 */
			String existingBroadcast = _eventContainer.existingEventBroadcast();

			// Only the value "2" is recomputed; any other broadcast value from the existing event
			// is kept as is.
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

			Value chairEvent = new Value(9);
			Value reqInviteEvent = new Value(9);
			Value optInviteEvent = new Value(9);
			Value fyiInviteEvent = new Value(9);
			Value roomsEvent = new Value(7);
			Value resourcesEvent = new Value(7);

			Iterator<BaseMember> attendeeE = attendeeV.iterator();
			while (attendeeE.hasNext()) {
				BaseMember aMember = (BaseMember) attendeeE.next();
				// Members of any type other than 8, 4, 1 or 2 go into no list.
				if (aMember.getType() == 8) {
					roomsEvent.appendValue(aMember.getName());
				} else if (aMember.getType() == 4) {
					resourcesEvent.appendValue(aMember.getName());
				} else if (aMember.getType() == 1 || aMember.getType() == 2) {
					String email = aMember.getEmailAddress();
					Boolean lookupFoundResults = Boolean.FALSE;

					if (null != email && email.length() > 0) {

						// The lookup returns the resolved address first and whether it found
						// results second.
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
						switch (aMember.getRole()) {
						case 5:
						case 64:
							// When the container knows the original chair, it is added once and
							// the attendee's own address is ignored; later chair-role attendees
							// add nothing.
							if (null != _eventContainer.getOrigChair()) {
								if (chairEvent.size() == 0) {
									chairEvent.appendValue(_eventContainer.getOrigChair().toString());
								}
							} else {
								if (chairEvent.findValueIndex(email) == -1) {
									// An attendee's address is used as chair unless this is a new
									// event from the client whose lookup found nothing; then the
									// syncing user stands in.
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

						// Roles 1 and 16 and any unlisted role count as required invitees.
						case 1:
						case 16:
						default:
							reqInviteEvent.appendValue(email);
							break;
						}
					}
				}
			} // Done with for-each attendee

			// needChair is true when any invite list is filled, and a chair found among the
			// attendees then settles it from the device type.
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

			// Rooms and resources are stored without the convertData step applied to the person
			// lists.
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

		if (tssEvent.getIsAllDay()) {
			if (getEndDateTime() != null)
				setEntryType("2");
			else
				setEntryType("1");
		} else {
			// Events with attendees become meetings; others are appointments or, without a duration, one-time entries.
			if (getEndDateTime() != null) {
				// An event with exactly one attendee stays an appointment unless a chair is needed
				// or the change covers all instances.
				if (tssEvent.isValidAttendees() && ((tssEvent.getAttendeesCount() != 1) || needChair || tssEvent.getAllInstanceChange())) {
					setEntryType("3");
				} else {
					// An end equal to the start means no duration, so it is stored like an entry
					// without an end.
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

		// Anniversary wins over every earlier entry type, all-day included.
		if (tssEvent.isAnniversary()) {
			setEntryType("1");
		}

		// Only events carrying an online meeting have their delimited text stripped from the
		// description, keeping its HTML or plain form.
		if (getOnlineMeeting() != null) {
			boolean isHtml = tssEvent.isHtml();
			setDescription(EventUtil.removeDelimitedText(getDescription(), isHtml), isHtml);
		} // Description is updated.

		TSSEvent.TimeStamp timestamp;
		TSSDateFormat tssDate;
		// dtstamp is set only when the event carries both a time stamp and its dtstamp; otherwise
		// any earlier value stays.
		if ((timestamp = tssEvent.getTimeStamp()) != null && (tssDate = timestamp.getDtstamp()) != null) {
			this.dtstamp = EventUtil.tssDate2JavaDate(tssDate);
		}
	}
}
