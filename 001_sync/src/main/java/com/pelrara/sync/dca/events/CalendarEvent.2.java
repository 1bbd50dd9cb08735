package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Fills an Event from a Notes calendar document, mapping Notes fields onto event properties; the
 * master document of the entry is the fallback source for some fields.
 */
public class CalendarEvent extends Event implements Cloneable {
    /** Delegee of a delegated appointment.
     */
    private Value delegee = null;

    /** Timestamp of the last modification.
     */
    private Date dtstamp = null;

    /** Online meeting object.
     */
    private OnlineMeeting olm = null;

    private InviteeStatus myResponseStatus = null;

    /**
     * List of UNIDs (when dispatching an instance, this will include the UNID of the instance's SlaveDoc,
     * when dispatching a master, slave UNIDs will be stored for each slave of the master)
     */
    protected List<String> relatedUNIDs = new ArrayList<String>();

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
        // The document's own GUID always comes first in relatedUNIDs, whatever else init goes on
        // to add.
        relatedUNIDs.add(cs.getGUID(document));

        // An empty or missing AppointmentType on this document falls back to the master document's
        // value, so instances inherit the type of their series.
        String entryType = cs.getFieldAsString(document, "AppointmentType");
        if (entryType == null || entryType.equals("")) {
            entryType = cs.getFieldAsString(entry.getMasterDoc(), "AppointmentType");
        }
        setEntryType(entryType);
        // Types "1" and "2" are date-only; every other non-null type has times. A null type leaves
        // the date-only flag untouched.
        if (getEntryType() != null) {
            if (!getEntryType().equals("2") && !getEntryType().equals("1")) {
                setDateOnly(false);
            } else {
                setDateOnly(true);
            }
        }

        Date endtime = null;
        // A Notice form carries a rescheduled end in NewEndTime; when that is absent the regular
        // EndDateTime is used instead.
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
        
        // Advanced location fields are read only when the display name field exists, so a document
        // without it keeps no advanced location.
        String advLocDisplayName = cs.getFieldAsString(document, "NT_Loc_DisplayName");
        if(null != advLocDisplayName) {
           // Set advanced location properties
            AdvancedLocation advLoc = AdvancedLocation.getFieldsFromDocument(cs, document);
            setAdvancedLocation(advLoc);
        }
        
        String bImportance = cs.getFieldAsString(document, "Importance");
        // Only an Importance of exactly "1" maps to priority "1"; null or any other value gives
        // "0".
        if ("1".equals(bImportance))
            setPriority("1");
        else
            setPriority("0");

        // change the chair's full name to short name
        String chairStr = cs.getFieldAsString(document, "Chair");
        // A missing Chair field leaves the chair unset rather than set to an empty value.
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
        // Offset 0 selects the plain attendee field names and offset 1 the ILNT_ names. Only the
        // required attendees field is tested, so one choice of column applies to all three lists.
        int attendeeKeyOffset = 0;

        if (cs.hasField(document, attendeeKeys[0][1])) {
            // use the ILNT_xxxAttendees fields when the document has them
            attendeeKeyOffset = 1;
        }
        Value inviteEvent = cs.getField(document, attendeeKeys[0][attendeeKeyOffset]);
        // An attendee list counts as present only when its first value is non-null and not empty;
        // otherwise the mail-style field (SendTo, CopyTo, BlindCopyTo) is tried.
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
        
        // Delegees are added to the required invite list. If that list is empty, or both attendee
        // fields are missing, the delegees become the whole invite list.
        if (delegeeInviteEvent != null && delegeeInviteEvent.getFirstValue() != null
                && !delegeeInviteEvent.getFirstValue().equals("")) {
            cs.changeToAbbreviatedNames(delegeeInviteEvent);
            delegeeInviteEvent.convertData(9);
            if (null != inviteEvent && inviteEvent.size() > 0) {
                // inviteEvent may hold the SendTo fallback here, so delegees are appended to
                // whichever list actually won.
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
                // Only a supported Sametime type gets full conference details. Otherwise an
                // OnlineMeeting is built only when ApptUNIDURL exists, and then it carries just
                // the URL.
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

        // IgnoreBroadcast "1" forces broadcast to "0" no matter what the Broadcast field holds.
        boolean ignoreBroadcast = "1".equals(cs.getFieldAsString(document, "IgnoreBroadcast"));
        setBroadcast(ignoreBroadcast ? "0" : cs.getFieldAsString(document, "Broadcast"));

        // We will generate the document for the item ONLY if it is not encrypted.
        DCADocument dcaDocument = null;
        // Attachments are read only from documents that are not encrypted and only when the
        // session supports calendar attachments; otherwise dcaDocument stays null and the HTML
        // fixup below is skipped.
        if (!cs.isEncrypted(document) && cs.getCafSession().supportsCalendarAttachments()) {
            dcaDocument = Event.getDCADocumentWithAttachments(entry, document, cs);

            if (null != dcaDocument) {
                if (null != dcaDocument.getAttachments() && !dcaDocument.getAttachments().isEmpty()) {
                    setEventAttachments(dcaDocument.getAttachments());
                }
            }
        }

        // super.init runs after the attachment lookup so the HTML body it sets can then be fixed
        // up, and before the entry type checks that read state it leaves in place.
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
            // A missing dispatch thread, DB info or owner shows up as a NullPointerException. It
            // leaves actingUser null, which turns off the response status branch below.
            String actingUser;
            try {
                actingUser = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
            } catch (NullPointerException ex) {
                actingUser = null;
            }

            String apptUnid = cs.getFieldAsString(document, "ApptUNID");

            // ILNT_ApptUNID is used only when ApptUNID is missing.
            if (null == apptUnid && cs.hasField(document, "ILNT_ApptUNID"))
                apptUnid = cs.getFieldAsString(document, "ILNT_ApptUNID");

            boolean isMasterDocOfRepeatingEvent = false;
            // A document counts as the repeating master when its own UNID equals ApptUNID and at
            // least one of the form, CalendarDateTime, slave document or $BusyPriority tests marks
            // it as not a plain appointment.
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

            String actionOrigin = Dispatch.getDispatchThreadData().getCAFSession().getSyncOriginAction();

            if (!isMasterDocOfRepeatingEvent) {
                // Record the sequence number for each instance date of the chair's item.
                if (_eventContainer.isMailOwnerChair && !isNotice && !"ps".equals(actionOrigin)) {
                    Integer seqNum = cs.getFieldAsInteger(document, "SequenceNum");

                    Value temp = cs.getField(document, "STARTDATETIME");
                    // A missing STARTDATETIME records nothing.
                    List<Date> instanceDates = null != temp ? temp.getValues() : new ArrayList<Date>();

                    for (Date instance : instanceDates) {
                        _eventContainer.instanceSeqNums.put(instance, seqNum);
                    }
                } else {
                    if (!_eventContainer.isMailOwnerChair && actingUser != null) {
                        //try to get my response status for this non-delegated instance
                        if (cs.hasField(document, "$BusyName")) {
                            // $BusyPriority "1" maps to status 1 and "2" to status 0. Any other
                            // value, or a missing $BusyName, gives 16.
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


                        // Outside prime sync, ghost dates are computed now, and a canceled sync
                        // there is only logged so init still finishes. Under prime sync, attending
                        // status is reset to an empty UnprocessedDates.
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

}
