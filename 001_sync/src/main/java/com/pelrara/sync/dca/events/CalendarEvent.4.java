package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.SyncObjWithDate;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Gatekeeper;
import java.util.Date;

import lotus.domino.Document;

/**
 * The base class for representing the fields of a Calendar entry
 * (appointment, meeting, event, reminder or anniversary).
 */
public class CalendarEvent extends Event implements Cloneable {

    /**
     * the location of where the event will take place
     */
    private String location = null;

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

    /**
     * The delegee field contains a list of people to whom invitees can delegate
     * the meeting.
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

    private Value seqList = null;

    private Value preventCounter = null;

    private Value seqNumber = null;

    private Value updateSeq = null;

    /** DTSTAMP for this entry, if any. */
    private Date dtstamp = null;

    /** Whether this event is an exception. */
    private boolean isException = false;

    /** Whether or not the exception has a valid attendee list? */
    private boolean exceptionHasAttendee = false;

    /** Online meeting field */
    private OnlineMeeting olm = null;

    /** Returns true indicating that this object represents a calendar event. */
    @Override
    boolean isCalendar() {
        return true;
    }

    /** Tells whether or not the event is an exception or not */
    @Override
    protected boolean isException() {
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
        CalendarEvent child = new CalendarEvent();
        return child;
    }

    /** Returns the name of the Domino form for the event. */
    @Override
    public String getFormName() {
        return "Appointment"; //$NON-NLS-1$
    }

    /** Queues a delete of the matching Notice from the inbox */
    @Override
    public boolean removeFromInbox(Entry entry) {
        // Notices and new entries never have an inbox copy to delete.
        if (this instanceof NoticeEvent || entry.isNewEntry())
            return false;

        ContentStore cs = entry.getContentStoreContext();
        Document document = entry.getMasterDoc();

        try {
            String formName = cs.getFieldAsString(document, "Form"); //$NON-NLS-1$
            // Only an existing document whose Form is Notice queues a delete; any error while
            // reading or queuing is swallowed and reported as false.
            if (!"Notice".equalsIgnoreCase(formName)) //$NON-NLS-1$
                return false;

            SyncObj delsyncobj = new SyncObj();
            delsyncobj.setGUID(entry.getGUID());
            delsyncobj.setActionType((short) 4);
            delsyncobj.setParentFolderName("Inbox"); //$NON-NLS-1$
            delsyncobj.setInformationType(-26);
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
        if (null != tssEvent) {
            Date d = getStartDateTime();
            if (null != d) {
                // Duration is in seconds and is scaled to milliseconds, e.g. 3600 gives an end one
                // hour after the start. With no start, the end is cleared as well.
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
        // A new entry is always treated as organized by the mail owner, since no existing Chair
        // field can name anyone else.
        boolean ownerIsOrganizer = entry.isNewEntry() || eventContainer.isMailOwnerChair; // no Chair field and/or mail owner is organizer
        // True only when $CSFlags2 holds exactly "l", the marker this method writes for events
        // longer than 24 hours; it reflects the stored document before any change below.
        boolean gt24HourEvent = "l".equals(cs.getFieldAsString(document, "$CSFlags2")) ? true : false;
        
        cs.setField(document, "Form", entry.getDocFormName()); //$NON-NLS-1$

        // Each entry type sets its own OrgTable, AppointmentType and _ViewIcon. For types 0 and 3,
        // OrgTable follows the stored 24-hour flag. An unknown type leaves all three as they were.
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
        if(getLocation() != null) {
            String originalLocation = cs.getFieldAsString(document, "Location");
            Value originalRooms = cs.getField(document, "ROOM");
            if (originalRooms != null && originalRooms.size() > 0) {
                if (originalLocation != null && originalLocation.length() > 0) {
                    // When the document already has rooms, Location is never written. The incoming
                    // text is compared with the stored form "location, rooms" (or just the rooms
                    // when no location is stored), and any mismatch asks for a resync instead of
                    // an overwrite.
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
                // locationChanged feeds the $CSWISL update further down.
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
        if(null != onlineMeeting && cs.getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
           String originalURL = cs.getFieldAsString(document, "ApptUNIDURL");
            // Falls back to STUnyteConferenceURL when ApptUNIDURL is missing or empty; null
            // becomes "" so the comparison below cannot throw.
            if(originalURL == null || originalURL.isEmpty()) {
               originalURL = cs.getFieldAsString(document, "STUnyteConferenceURL");
                originalURL = (originalURL == null) ? "" : originalURL;
            }

            String conferenceURL = (onlineMeeting.getConfURL() != null)? onlineMeeting.getConfURL() : "";
            if(!conferenceURL.equals(originalURL)) {
                // The obsolete-meeting flag is cleared before the fields are written, so the new
                // online meeting is not later removed as stale.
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
        // Only a non-repeating event with an end time is compared and written here.
        // getStartDateTime is assumed non-null at this point; a null start would throw.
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

        // An existing Chair is never overwritten. The first chair value is stored in canonical
        // form, and with no chair given the mail owner becomes chair.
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
            
            setInviteesChanged(storeAttendees(entry, document, cs, ownerIsOrganizer, getEntryType().equals("3"), entry.isNewEntry()));
        }
        
        if (getRooms() != null) { // Rooms
            cs.setField(document, "ROOM", getRooms());
        }

        if (getResources() != null) { // Resources
            cs.setField(document, "RequiredResources", getResources());
        }

        // PostedDate is set once, only when some invite list is present. It comes from the event's
        // DTSTAMP, then from the master document's PostedDate, and only then from the current
        // time. When there is no master document, nothing is written.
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

        if (isSingleEvent && getEndDateTime() != null) {
            // The end time is stored in $NoPurge to stop the single event from being purged.
            cs.setField(document, "$NoPurge", getEndDateTime()); // Prevent from being purged
        }

        // The base class writes its fields after the calendar fields above and before the sequence
        // handling below, which reads the counters it may have set.
        super.toDomino(entry, document, cs, needsMerge, isSingleEvent);
        
        // A single appointment or meeting lasting more than 24 hours
        boolean GT24hours = false;
        // More than 24 hours means the end is strictly later than start plus 86400000 ms; exactly
        // 24 hours does not count. A merge or a repeating entry is never treated this way.
        if (!needsMerge && isSingleEvent && (getEntryType().equals("3") || getEntryType().equals("0")) &&
            getStartDateTime() != null && getOtherDateTime() != null && (getOtherDateTime().getTime() - getStartDateTime().getTime() > 86400000L)) {  
            GT24hours = true;
        }
        
        // Sequence numbers are only maintained for meetings organized by the mail owner.
        if (getEntryType().equals("3") && ownerIsOrganizer) { //$NON-NLS-1$
            int seqNum = cs.getFieldAsInteger(document, "SequenceNum");
            int updateSeq = cs.getFieldAsInteger(document, "UpdateSeq");
            if(entry.isNewEntry() || !cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple()) {

                if(entry.isNewEntry()) {
                    // A new meeting starts one above the values already read from the document; a
                    // missing field yields whatever getFieldAsInteger returns for it, so the first
                    // write is that value plus one.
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
                    if(isSingleEvent) {
                        // For an existing single meeting only one counter moves: a start or end
                        // change bumps SequenceNum, any other change bumps UpdateSeq. Either way
                        // the new value is one above the larger of the two, e.g. SequenceNum 3 and
                        // UpdateSeq 5 give 6, so the counters never fall behind each other.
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
                        // A repeating meeting, or one this call does not treat as single, bumps
                        // both counters by one, with no max taken between them.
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
                // New entries start with the fixed DOM_WATCHED_VAL and DOM_CSWSL_INIT lists.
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
                // The counters are read again here because the steps above may have just written
                // them.
                seqNum = cs.getFieldAsInteger(document, "SequenceNum");
                updateSeq = cs.getFieldAsInteger(document, "UpdateSeq");
                Value _seqList = cs.getField(document, "$CSWISL");
                boolean eventEncrypted = "1".equals(getEncrypt()) && Gatekeeper.CALENDAR_ENCRYPTED_NOTICES.isFeatureEnabled();
                // The order of these flags is what updateCSWSL receives; keep it as is. A body
                // change on an encrypted event does not count when the encrypted-notices feature
                // is on.
                boolean[] changedFields = { locationChanged, isSubjectChanged(), (isBodyChanged() && !eventEncrypted), isInviteesChanged(), olmChanged };
                // The larger of the two counters is used, so the list is stamped with whichever
                // counter moved last.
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
        // The location is masked and only its length shown when the privacy settings mark it
        // private.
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
}
