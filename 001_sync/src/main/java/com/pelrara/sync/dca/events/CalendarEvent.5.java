package com.pelrara.sync.dca.events;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import lotus.domino.Name;
import lotus.domino.NotesException;

public class CalendarEvent extends Event implements Cloneable {
	private Value			seqNumber 			= null;
	private Value 		updateSeq 			= null;
	private Value			preventCounter		= null;
	private Date			dtstamp 			= null;
	private OnlineMeeting	olm					= null;
	// The last entry is sent to TSS as the related-to id
	protected List<String> 	relatedUNIDs		= new ArrayList<String>();

	@Override
	void  toTSSEvent(TSSEvent tssEvent)
	{
		// Only the last entry becomes the related-to id, and only when the list holds at least
		// two, so a single entry is never sent.
		if (relatedUNIDs.size() > 1)
			tssEvent.setRelatedTo(relatedUNIDs.get(relatedUNIDs.size()-1));

		String type = getEntryType();

            boolean isOutlook = Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice();

		String tssRooms = (null != getRooms() ? getRooms().toString() : null);
		// On non-Outlook devices the rooms are folded into the location text; for example,
		// location "HQ" with rooms "R1" gives "HQ, R1", and the plain location is kept as the
		// original location. Outlook gets rooms and resources as attendees further down.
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

		// One GMT calendar is reused for every date conversion in this method, so each converted
		// value does not depend on the server's default time zone.
		Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		if (getStartDateTime() != null)
		{
			tssEvent.setStartDateTime
			    (EventUtil.javaDate2TssDate(getStartDateTime(), reUse));
			tssEvent.setHasStartDate(true);
			// Entry type "1" gets a fixed 57600-second duration (16 h × 3600 s) instead of an end
			// time, even when an end date exists.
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

		// Member, status and meeting-status data are set only for entry types other than "1" and
		// "2"; a null type skips this block and the flag checks below.
		if (type != null && ! type.equals("2") && ! type.equals("1"))
		{
			boolean isSyncMLNotWMAndNotSymbian =
                        Dispatch.getDispatchThreadData().getCAFSession().
                            getTssDeviceType().
                                isSyncMLDeviceNotWMAndNotSymbian();
			// The RSVP flag is cleared for every invitee when the broadcast field is "1". FYI
			// invitees always get 0, whatever the broadcast value.
			byte rsvp = (byte)1;
			if ("1".equals(getBroadcast()))
				rsvp =(byte)0;
			else
				rsvp = (byte)1;

			// The chair is added twice, with two different role values, and only for types other
			// than "0" and "4".
			if (getChair() != null && ! type.equals("0") && ! type.equals("4"))
			{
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
					addMemberInfo
		    			(tssEvent, aAttendee,
			     		(byte)32,
			     		(byte)1,
			     		toTSSStatus(aAttendee, getStartDateTime()),
			     		(byte)0, isSyncMLNotWMAndNotSymbian);
				}
			}

			if (eventContainer.myAttendingStatus != null)
			{
				byte eventStatus = eventContainer.myAttendingStatus.getEventStatus(getStartDateTime(), (byte)0);
				// Only status values 3, 4 and 8 are copied to the event. Any other value leaves
				// the event status as it was, which the meeting-status choice below then reads.
				if (3 == eventStatus ||
					4 == eventStatus ||
					8 == eventStatus)
				tssEvent.setStatus(eventStatus);
			}
			// The attending-status entry is dumped whether or not its status was applied.
			if (eventContainer.myAttendingStatus != null)
				eventContainer.myAttendingStatus.dumpEntry(getStartDateTime());

			// The meeting status depends on both chair ownership and whether the status set above
			// is 3, so this step has to run after that status is set.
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

		// The sequence number is sent only when it holds exactly one value of type 5. That value
		// is stored as a Double and truncated to an int.
		if (seqNumber != null && seqNumber.size() == 1 &&
			seqNumber.getType() == 5)
			tssEvent.setSeqNum(((Double)seqNumber.getFirstValue()).intValue());

		if (preventCounter != null) {
			tssEvent.setPreventCounter("1".equals(preventCounter.getFirstValue()));
		}

		// The base class fills its fields last, after all calendar-specific fields are set.
		super.toTSSEvent( tssEvent);
	}

	@Override
	void overwriteFieldsWith (Event event, TSSEvent tssEvent)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering
	    	    ("com.pelrara.sync.dca.events", "CalendarEvent", "overwriteFieldsWith", 2947, 0,  tssEvent.getValidFields());
		}
		// The base fields are copied first. Location and attendee fields are then taken from the
		// other event only where the TSS event did not carry valid values. The other event must be
		// a CalendarEvent, or the casts fail.
		super.overwriteFieldsWith(event, tssEvent);

		setDateOnly(event.isDateOnly());
		setEntryType(((CalendarEvent)event).getEntryType());
		if (!tssEvent.isValidLocation())
			setLocation(((CalendarEvent)event).getLocation());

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
		// Nothing is merged unless all three accumulators are non-null. The accumulators are
		// changed in place.
		if(null == inputSeqList || null == inputSeqNumber || null == inputUpdateSeq)
		{
			return;
		}
		// Get seqList
		Value eventSeqList = getSeqList();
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
				// An empty accumulated list takes this event's whole seqList. Otherwise each entry
				// is merged by key.
				inputSeqList.appendValueList(eventSeqList);
			}
		}
		// Get update seq
		Value updateNum = getUpdateSeq();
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
		// Entries have the form "key:number". An entry that does not split into exactly two parts
		// is ignored.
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
						// The match is a prefix match on the key, so key "ab" also matches a
						// stored "abc:…". Only the first match is considered.
						if(meetingSeqValue.startsWith(seqParts[0]))
						{
							String meetingSeqParts[] = meetingSeqValue.split(":");
							if(meetingSeqParts.length == 2)
							{
								// The stored entry is replaced only by a strictly greater number;
								// for example, "k:3" replaces "k:2" but not "k:3". A malformed
								// stored entry is always replaced.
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
					// A key that is not found yet is appended as a new value of type 7.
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
		// The check for a quit request happens before any directory lookup, so a stopping
		// component does not start new lookups.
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
			// The domain is stripped for the lookup only when it has text after '@' and no '.';
			// for example, "jdoe@Dom" is looked up as "jdoe". Internet-style addresses are looked
			// up in full.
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
		// When the lookup finds nothing, the original input, including any domain, is returned and
		// the found flag stays FALSE.
		if (abbrevDominoName == null || abbrevDominoName.isEmpty())
			abbrevDominoName = attendee;
		else
		{
            		try // name abbreviation and domain handling
            		{
				if (!returnCN)
				{
                    			// Abbreviate CN to AN
					Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(abbrevDominoName);
					abbrevDominoName = name.getAbbreviated();
					ContentStore.recycleDominoObject(name);
				}

                		// The lookup counts as found even when the name is returned as a canonical
                		// name. If abbreviation throws, the flag stays FALSE and the canonical
                		// name is returned.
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
		boolean rc = false;
		if (null != clientAttendees) 
		{
			// The attendee is added to the server list only when it appears in this client
			// category, and it is added in its abbreviated looked-up form.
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
		boolean rc = false;

		// Returns false and changes nothing when the attendee is not in the server list.
		int index = serverEventAttendees.findValueIndex(deletedAttendee);
		if (index != -1) 
		{
			serverEventAttendees.removeValue(deletedAttendee);
			rc = true;
		}

		return rc;
	}
}
