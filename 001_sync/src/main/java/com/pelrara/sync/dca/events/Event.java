package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSMember;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.CalInstanceDateMap;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncLogUserData;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesException;

/**
 * Base class for all calendar events which takes care of the standard event
 * functionality. Note that it will always be abstract as it is a place holder
 * for needed functionality.
 *
 */
public abstract class Event implements Cloneable, ISyncLogUserData, IDominoConstants {
    private String subject = null;
    private String topic = null;
    private String description = null;
    private String htmlDescription = null;
    private boolean bHtml = false;
    private String entryType = null;
    private boolean markPrivate = false;
    private String busyStatus = null;
    private String priority = "99";
    private String category = null;
    private String entryUNID = null;
    private String deviceUNID = null;
    private Date startDateTime = null;
    private Date instDateTime = null;
    protected Date otherDateTime = null;
    private Date created = null;
    private Date modified = null;
    private Value principal = null;
    private String mailOption = null;
    private String sign = null;
    private String encrypt = null;
    private List<AttachmentObj> eventAttachmentList = new ArrayList<AttachmentObj>();
    private boolean dateOnly = false;

    protected TimeZone timezone = null;
    protected EventContainer eventContainer = null;

    private Date maxDate = null;
    private Date minDate = null;
    private boolean subjectChanged = false;
    private boolean bodyChanged = false;
    private boolean inviteesChanged = false;

    private AlarmInfo alarmInfo = null;
    private RepeatInfo repeatInfo = null;
    private String alternativeEventID; // DeviceApptUNID - whatever is received from UI

    static final String crlf = System.getProperty("line.separator");
    private static final byte[] PPCUID =  {0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xE0, 0x00, 0x74, (byte) 0xC5, (byte) 0xB7, 0x10,
        0x1A, (byte) 0x82, (byte) 0xE0, 0x08, 0x00, 0x00, 0x00, 0x00, 0x64, 0x6c, 0x6f, 0x74, 0x75, 0x73, (byte) 0xC3, 0x01, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, (byte) 0xFB, (byte) 0xFA, (byte) 0xF9, (byte) 0xF8, (byte) 0xF7, (byte) 0xF6, (byte) 0xF5, (byte) 0xF4, (byte) 0xF3, (byte) 0xF2, (byte) 0xF1, (byte) 0xF0};
    public static final byte[] dlotus = { 100, 108, 111, 116, 117, 115 };
    public static final String UidEmbeededBinary = "646C6F747573";
    /**
     * This is the hex length of a full UID, at two characters per byte of PPCUID.
     */
    public static final int ASuidLength = PPCUID.length * 2;
    public static final int ASuidUNIDoffset = 80;
    private static final String EncryptMsg_LNTID = "LNTID:";

    private  String uid_16_1 = null;
        /**
     * basic constructor do nothing.
     */
    Event() {
    }

    public abstract String getFormName();

    /**
     * Adjust dates because the start date has been changed. Includes changing
     * the end date to the same offset as before.
     * @param newStartDateTime - must not be null
     */
    void adjustStartDateTime(Date newStartDateTime) {
        // When either start is null, diff stays 0, so the start is unchanged and the other date is
        // copied as it is.
        long diff = 0;
        if (null != newStartDateTime && null != startDateTime) {
            diff = newStartDateTime.getTime() - startDateTime.getTime();
            startDateTime = newStartDateTime;
        }
        if (null != otherDateTime) {
            otherDateTime = new Date(otherDateTime.getTime() + diff);
        }
    }

    /**
     * Utility method to add an attendee / optionalAttendee / fyi / resource
     * to the given TSSEvent object.
     * @param tssEvent - must not be null
     * @param attendee - must not be null
     * @param role
     * @param type
     * @param status
     * @param rsvp
     * @param useInternetAddress - whether we should convert a full name to an
     *          internet address
     */
    public static void addMemberInfo(final TSSEvent tssEvent, String attendee, final byte role, final byte type,
                final byte status, final byte rsvp, final boolean useInternetAddress) {
        if (attendee != null) {
            final TSSMember aMember = new com.pelrara.sync.TSS.TSSDataTypes.TSSMember();
            aMember.setName(attendee);
            aMember.setRole(role);
            aMember.setRSVP(rsvp);
            aMember.setStatus(status);
            aMember.setType(type);
            // When the cache has no internet address, the canonical name is converted natively. If
            // both fail, the original name is used.
            if (useInternetAddress && !AddressCacheManager.isInternetAddress(attendee)) { //convert the name to an internet addr
                String internetAddress = AddressCacheManager.getInstance().getInternetAddress(
                            attendee, false, false, true, true, "AttendeeOrRoomInternet");
                if ((null != internetAddress) && !(internetAddress.isEmpty())) { //from cache
                    attendee = internetAddress;
                } else { //not from cache - need to perform a full-name-to-internet conversion
                    final String fullName = AddressCacheManager.getInstance().getCanonicalName(
                        attendee, true, "AttendeeOrRoomCanonical");
                    if ((null != fullName) && !(fullName.isEmpty())) {
                        final StringBuilder iNetAddress = new StringBuilder();
                        Dispatch.getNativeAccess().convertFullNameToInternetAddress(fullName, iNetAddress);
                        if (iNetAddress.length() > 0) {
                            internetAddress = iNetAddress.toString();
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "addMemberInfo", 282, 0,
                                        "Replacing " + attendee + " with " + internetAddress +
                                        " converted from full name " + fullName);
                            }
                            attendee = internetAddress;
                        }
                    }
                }
            }
            aMember.setAttendee("MAILTO:" + attendee);
            tssEvent.addAttendee(aMember);
        }
    }

    /**
     * Factory method to create a child event. <b>Subclasses must implement
     * this method to return a Event of their type.</b> <p> Note that this is
     * not the static factory method for creating all kinds of events, this
     * is a single instance factory method. The return type should be of the
     * same type as the subclass. The implementation should be like this:
     * <pre>
     * public Event createChild() {
     *     return new <i>class</i>();
     * }
     * </pre>
     * where <i>class</i> is the class name.
     * @return a new instance of the same class as the class implementing the method
     */
    public abstract Event createChild();

    public static Event createEvent(int infoType) throws CAException {
        Event newEvent = null;
        // The info types -3, -4 and -26 map to calendar, task and notice. Anything else throws
        // error 312.
        if (infoType == ActionConstants.FIELD_TYPE_EVENT_ID) {
            newEvent = new CalendarEvent();
        } else if (infoType == ActionConstants.FIELD_TYPE_TASK_ID) {
            newEvent = new TaskEvent();
        } else if (infoType == ActionConstants.FIELD_TYPE_EMAIL_ID) {
            newEvent = new NoticeEvent();
        } else {
            String debugInfo = "Invalid Info Type=" + infoType;
            throw new CAException((short) 312, (short) 0, "", debugInfo);
        }
        return newEvent;
    }

    public static Event createEvent(String formName) throws CAException {
        Event newEvent = null;
        if ("Appointment".equalsIgnoreCase(formName)) {
            newEvent = new CalendarEvent();
        } else if ("Task".equalsIgnoreCase(formName)) {
            newEvent = new TaskEvent();
        } else if ("Notice".equalsIgnoreCase(formName)) {
            newEvent = new NoticeEvent();
        } else {
            String debugInfo = "Invalid Form Type=" + formName;
            throw new CAException((short) 312, (short) 0, "", debugInfo);
        }
        return newEvent;
    }

    /**
     * Subclasses implement this to return a copy of themselves, typically by
     * creating a new instance and passing it to {@link #clone(Event)}.
     * @see java.lang.Object#clone()
     * @return a new instance of the same class as the class implementing the method
     */
    @Override
    protected abstract Object clone();

    /**
     * Copies the common event fields of this event into the given event.
     * @param newEvent
     * @return the given event with the copied fields
     */
    Object clone(final Event newEvent) {
        // The container and the attachment list are shared with the copy, not duplicated. The
        // principal, start date and alarm are cloned.
        newEvent.eventContainer = eventContainer;
        if (this.getSubject() != null) {
            newEvent.setSubject(this.getSubject());
        }
        if (this.getTopic() != null) {
            newEvent.setTopic(this.getTopic());
        }
        if (this.getDescription() != null) {
            newEvent.setDescription(this.getDescription(), this.isHtml());
        }
        if (this.getHtmlDescription() != null) {
            newEvent.setHtmlDescription(this.getHtmlDescription());
        }
        if (this.getEntryType() != null) {
            newEvent.setEntryType(this.getEntryType());
        }
        if (this.getCategory() != null) {
            newEvent.setCategory(this.getCategory());
        }
        if (this.getPrincipal() != null) {
            newEvent.setPrincipal((Value) this.getPrincipal().clone());
        }
        if (this.getEntryUNID() != null) {
            newEvent.setEntryUNID(this.getEntryUNID());
        }
        if (this.getStartDateTime() != null) {
            newEvent.setStartDateTime((Date) this.getStartDateTime().clone());
        }
        if (this.getAlarmInfo() != null) {
            newEvent.setAlarmInfo((AlarmInfo) this.getAlarmInfo().clone());
        }
        if (this.getMailOption() != null) {
            newEvent.setMailOption(this.getMailOption());
        }
        if (this.getSign() != null) {
            newEvent.setSign(this.getSign());
        }
        if (this.getEncrypt() != null) {
            newEvent.setEncrypt(this.getEncrypt());
        }
        if (this.getBusyStatus() != null) {
            newEvent.setBusyStatus(this.getBusyStatus());
        }
        if (this.getPriority() != null) {
            newEvent.setPriority(this.getPriority());
        }
        newEvent.setEventAttachments(this.getEventAttachments());
        newEvent.setMarkPrivate(this.isMarkPrivate());
        newEvent.setDateOnly(this.isDateOnly());
        newEvent.created = this.created;
        newEvent.modified = this.modified;
        newEvent.timezone = this.timezone;
        newEvent.uid_16_1 = this.uid_16_1;
        return newEvent;
    }

    /**
     * This is a field mapping copy for all of the fields common between TASK
     * and CALENDAR events. Not all fields are common to the different kinds of
     * objects.
     * @param event
     * @param tssEvent
     */
    void overwriteFieldsWith(final Event event, final TSSEvent tssEvent) {
        if (!tssEvent.isValidSummary()) {
            setSubject(event.getSubject());
        }
        if (!tssEvent.isValidDescription()) {
            setDescription(event.getDescription(), event.isHtml());
        }
        if (!this.hasStartDate(tssEvent) && (event.getStartDateTime() != null)) {
            setStartDateTime((Date) event.getStartDateTime().clone());
        }
        if (!this.hasOtherDate(tssEvent) && (event.getOtherDateTime() != null)) {
            setOtherDateTime((Date) event.getOtherDateTime().clone());
        }
        // Alarms from the existing event are carried over only for WM devices.
        if (!tssEvent.isValidAlarms() && (event.getAlarmInfo() != null)) {
            final CAFSession session = Dispatch.getDispatchThreadData().getCAFSession();
            if (null != session && session.getTssDeviceType().isWMDevice()) {
                setAlarmInfo((AlarmInfo) event.getAlarmInfo().clone());
            }
        }
        if (!tssEvent.isValidSecurityLevel()) {
            setMarkPrivate(event.isMarkPrivate());
        }
        setDateOnly(event.isDateOnly());
    }

    /**
     * Return the AlarmInfo for the object.
     * @return information about the alarm
     */
    AlarmInfo getAlarmInfo() {
        return this.alarmInfo;
    }

    /**
     * Return the busy status of the event which is either null for any event that
     * has busy status or a value which indicates the status.
     * @return the string status flag or null if the object does busy/free in a
     *         normal manner
     */
    String getBusyStatus() {
        return this.busyStatus;
    }

    /**
     * Return the string category for the event.
     * @return the category string
     */
    String getCategory() {
        return this.category;
    }

    /**
     * Builds the child events of the entry, one for each distinct start date found
     * in the master and slave documents.
     * @param entry
     * @return the child events sorted by start date
     * @throws CAException
     */
    public SortedSet<Event> getChildren(Entry entry) throws CAException {
        final Document masterDoc = entry.getMasterDoc();
        final List<Document> allSlaveDocs = entry.getSlaveDocs();
        final ContentStore cs = entry.getContentStoreContext();
        // make an ordered list of all the docs, the ordering allows search of most
        // recent document first trying to use our original order as much as possible
        final List<Document> allDocs = new ArrayList<Document>();

        // For tasks that have slave documents, the master is left out.
        if (!(this instanceof TaskEvent) || (allSlaveDocs == null) || allSlaveDocs.isEmpty()) {
            // always include the master doc for apps except Tasks with valid allSlaveDocs
            allDocs.add(masterDoc);
        }
        if (allSlaveDocs != null) {
            allDocs.addAll(allSlaveDocs);
        }
        try {
            Collections.sort(allDocs, EventUtil.documentSequenceNumberComparator);
        } catch (Exception ignore) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "getChildren", 588, 0,
                        "Exception sorting documents, so the documents will be left unsorted", ignore);
            }
        }

        final Set<Date> datesAccountedFor = new HashSet<Date>();
        // for each start time in the object create a separate event for that object
        final Iterator<Document> iterator = allDocs.iterator();
        SortedSet<Event> childEvents = new TreeSet<Event>(EventUtil.eventStartDateComparator);
        String noticeType = null;
        try {
            boolean hasLoggedInvalidStartDate = false;
            Map<Date, GhostingInstances> ghostingDatesCopy = null;
            while (iterator.hasNext()) {
                boolean hasEndDates = true;
                Document currentSlaveDoc = iterator.next();
                try {
                    noticeType = currentSlaveDoc.getItemValueString("NoticeType");
                    if (currentSlaveDoc.hasItem("$Conflict")) {
                            // skip the doc if it's a conflict
                            continue;
                    }
                } catch (NotesException ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.events", "Event", "getChildren", 616, 0, ex);
                    }
                }

                Value startDateTimesValue = null;
                Value endDateTimesValue = null;
                Value instDateTimesValue = null;
                if (this instanceof CalendarEvent) {
                    // anniversaries keep their start dates differently
                    if (!("1".equals(this.getEntryType()))) {
                        startDateTimesValue = cs.getField(currentSlaveDoc, "CalendarDateTime");
                        if (null == startDateTimesValue || startDateTimesValue.size() == 0) {
                            if (cs.hasField(currentSlaveDoc, "ILNT_CalendarDateTime")
                                    && Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName())) {
                                startDateTimesValue = cs.getField(currentSlaveDoc, "ILNT_CalendarDateTime");
                            }
                        }
                        endDateTimesValue = cs.getField(currentSlaveDoc, "EndDateTime");
                        // meetings also carry the instance dates
                        if ("3".equals(this.getEntryType())) {
                            instDateTimesValue = cs.getField(currentSlaveDoc, "RepeatInstanceDates");
                            if (null != instDateTimesValue) {
                                if (!(4 == instDateTimesValue.getType() ||
                                            3 == instDateTimesValue.getType())) {
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "getChildren", 644, 0,
                                            "setting instDateTimesValue=null since not date or time value: " +
                                                instDateTimesValue.getType());
                                    }
                                    instDateTimesValue = null;
                                }
                            }
                        } 
                    } else { 
                        startDateTimesValue = cs.getField(currentSlaveDoc, "CalendarDateTime",
                                    !cs.getCafSession().isAppleEAS16xDevice());
                        endDateTimesValue = cs.getField(currentSlaveDoc, "EndDateTime");
                    } // anniversary event
                } else if (this instanceof TaskEvent) {
                    startDateTimesValue = cs.getField(currentSlaveDoc, "STARTDATETIME");
                    endDateTimesValue = cs.getField(currentSlaveDoc, "DueDateTime");
                }

                List<Object> startDateTimes = null;
                List<Object> instDateTimes = null;
                if ((null != startDateTimesValue) && (null != startDateTimesValue.getValues()) &&
                        (startDateTimesValue.getValues().size() != 0)) {
                    startDateTimes = startDateTimesValue.getValues();
                    if (null != instDateTimesValue) {
                        instDateTimes = instDateTimesValue.getValues();
                    }                          
                } else { //if there is no current date => the set has no dates
                    if (this instanceof CalendarEvent) {
                        continue; //we only create an event if there are dates
                    } else if (this instanceof TaskEvent) { //there can be an event without a date
                        // A task with no dates yields exactly one child built from the first
                        // dated-less document, and the method returns immediately.
                        if (childEvents.isEmpty()) {
                            Event childEvent = this.createChild();
                            childEvent.init(this.eventContainer, entry, currentSlaveDoc, cs);
                            childEvents.add(childEvent);
                            return childEvents;  //task's only have one time value
                        }
                        continue;
                    }
                }

                List<Object> endDateTimes = null;
                if ((null != endDateTimesValue) && (null != endDateTimesValue.getValues()) &&
                        (endDateTimesValue.getValues().size() != 0)){
                    endDateTimes = endDateTimesValue.getValues();
                    if (null != startDateTimes) {
                        // a single end date for several start dates means only the first
                        // start date is used

                        if (endDateTimes.size() == 1 && endDateTimes.size() < startDateTimes.size()) {
                            Object first = startDateTimes.get(0);
                            startDateTimes = new ArrayList<Object>();
                            startDateTimes.add(first);
                        }
                        else if (endDateTimes.size() != startDateTimes.size()) {
                            hasEndDates = false;
                        }
                    } else {
                        hasEndDates = false;
                    }
                } else {
                    hasEndDates = false;
                }

                if (null != startDateTimes) {
                    final Iterator<Object> startDateTimesIterator = startDateTimes.iterator();
                    Iterator<Object> instDateTimesIterator = null;
                    Iterator<Object> endDateTimesIterator = null;
                    if (null != instDateTimes) {
                        instDateTimesIterator = instDateTimes.iterator();
                    }
                    if (hasEndDates && (null != endDateTimes)) {
                        endDateTimesIterator = endDateTimes.iterator();
                    }
                    Event childEvent;
                    // use optimized clone method if the master doc, else create
                    if (cs.getGUID(masterDoc).equals(cs.getGUID(currentSlaveDoc))) {
                        childEvent = (Event) this.clone();
                    } else {
                       // use create child, which may have a special version
                       childEvent = this.createChild();  // create a new one for the base time of the object
                       childEvent.init(this.eventContainer, entry, currentSlaveDoc, cs);
                    }
                    // A copy of the ghosting map is taken once per call. Instances that are
                    // consumed are removed from it, so that only ghosts without a matching
                    // document date remain for the loop after the documents.
                    if (null == ghostingDatesCopy && null != eventContainer.ghostingDates) {
                        ghostingDatesCopy = new HashMap<Date, GhostingInstances>(eventContainer.ghostingDates);
                    }
                    boolean hasOneValidStartDate = false;
                    while (startDateTimesIterator.hasNext()) {
                        Date _startDateTime = (Date)startDateTimesIterator.next();
                        // Instance dates are advanced in step with start dates. Fewer instance
                        // dates than start dates throws NoSuchElementException, which is logged
                        // and rethrown at the end of the method.
                        Date _instDateTime = (null != instDateTimesIterator) ? (Date)instDateTimesIterator.next() : null;
                        GhostingInstances ghostIOS = null;
                        if (null != ghostingDatesCopy) {
                            if (null != _instDateTime) {
                                ghostIOS = ghostingDatesCopy.get(_instDateTime);
                                ghostingDatesCopy.remove(_instDateTime);
                            } else if ((startDateTimes.size() == 1)) {
                                ghostIOS = eventContainer.ghostingDates.get(_startDateTime);
                                ghostingDatesCopy.remove(_startDateTime);
                            }
                            if (null != ghostIOS) {
                                _startDateTime = ghostIOS.getStartDate();
                            }
                        }
                        Date _dateOnly = EventUtil.getDateOnly(timezone, _startDateTime);
                        // Children are keyed by calendar day in the event's zone, so a second
                        // start on the same day is dropped. Declined, delegated or cancelled
                        // ghosts are dropped as well.
                        if (!datesAccountedFor.contains(_dateOnly) &&
                                (null == ghostIOS || (!ghostIOS.isDeclinedDelegatedOrCanceled()))) {
                            datesAccountedFor.add(_dateOnly);
                            Date endDateTime = null;
                            if (hasEndDates && (null != endDateTimesIterator)) {
                                endDateTime =(Date)endDateTimesIterator.next();
                                if (null != ghostIOS) {
                                    endDateTime = ghostIOS.getEndDate();
                                }
                            }

                            /*
                             * Start dates outside the supported range are skipped
                             * and only logged.
                             */

                            if (!supportedDate(_startDateTime)) {
                                if  (!hasLoggedInvalidStartDate &&
                                       !cs.getCafSession().getTSSSession().isPrimeSync()) {
                                    hasLoggedInvalidStartDate = true;
                                    final StringBuilder logMsg = new StringBuilder(200);
                                    logMsg.append("calendar entry ").append(this.getEntryUNID()).append(" [");
                                    logMsg.append(this.getSubject()).append(" on ").append(_startDateTime);
                                    logMsg.append("] has an unsupported start date, so skipping");
                                    if (!hasOneValidStartDate) {
                                        if (XLog.isLoggable(XLog.WARNING)) {
                                            XLog.zIMPLwarning("com.pelrara.sync.dca.events", "Event", "getChildren", 829, 0,
                                                logMsg.toString());
                                        }
                                    } else {
                                        if (XLog.isLoggable(XLog.INFO)) {
                                            XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "getChildren", 833, 0,
                                                logMsg.toString());
                                        }
                                    }
                                }
                                continue;
                            } else {
                                hasOneValidStartDate = true;
                           }
                            final Event childEventInstance = (Event) childEvent.clone();
                            childEventInstance.setStartDateTime(_startDateTime);
                            if (_instDateTime != null) {
                                childEventInstance.setInstDateTime(_instDateTime);
                            }
                            if (childEventInstance instanceof CalendarEvent) {
                                setGhostFields((CalendarEvent)childEventInstance, ghostIOS, false);
                            }

                            if (hasEndDates) {
                                // A missing, out-of-range or earlier end date is replaced by the
                                // start plus one hour in the child's time zone. An end equal to
                                // the start is kept.
                                if ((null == endDateTime) || !supportedDate(endDateTime) ||
                                        (!endDateTime.equals(_startDateTime) && !endDateTime.after(_startDateTime))) {
                                    if (XLog.isLoggable(XLog.FINE)) {
                                        XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "getChildren", 867, 0,
                                            "calendar entry " + this.getEntryUNID() + " [" +
                                            this.getSubject() + " on " + _startDateTime + "] has an invalid end date of "
                                            + endDateTime);
                                    }
                                    final Calendar cal = new GregorianCalendar(childEventInstance.timezone);
                                    cal.setTime(_startDateTime);
                                    cal.add(Calendar.HOUR, 1);
                                    endDateTime = cal.getTime();
                                    childEventInstance.setOtherDateTime(endDateTime);
                                } else {
                                    childEventInstance.setOtherDateTime(endDateTime);
                                }
                            }
                            childEvents.add(childEventInstance);
                        } else if (hasEndDates && (null != endDateTimesIterator)) { //date repeated - let go of end date
                            endDateTimesIterator.next();
                        }
                    }
                } // repeat documents for all times given
            }
            if ((null != ghostingDatesCopy) && !ghostingDatesCopy.isEmpty()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "getChildren", 885, 0,
                            "There were " + ghostingDatesCopy.size() +
                            " dates left in the ghosting list, so creating events for these dates");
                }
                for (final Date ghostDate : ghostingDatesCopy.keySet()) {
                    try {
                        final GhostingInstances ghost = ghostingDatesCopy.get(ghostDate);
                        // Ghosts with event status 3 or a declined, delegated or cancelled state
                        // are not turned into events.
                        if (!ghost.isDeclinedDelegatedOrCanceled() && 3 != ghost.getEventStatus()) {
                            // The ghost is cloned from the latest child. If there are no children,
                            // last() throws and the ghost is skipped by the catch below.
                            final Event ghostEvent = (Event) ((CalendarEvent) childEvents.last()).clone();
                            ghostEvent.setStartDateTime(ghost.getStartDate());
                            setGhostFields((CalendarEvent) ghostEvent, ghost, true);
                            ghostEvent.setInstDateTime(ghostDate);
                            ghostEvent.setOtherDateTime(ghost.getEndDate());
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "getChildren", 907, 0,
                                    "Finished creating event from ghost, adding child event to the list");
                            }
                            childEvents.add(ghostEvent);
                        }
                    } catch (Exception anyException) {
                        if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "getChildren", 916, 0,
                                        "Exception encountered while trying to build an event from a ghost. Skipping " +
                                        "instance " + ghostDate + " of event " + entry.getGUID(), anyException);
                        }
                    }
                }
            }
        } catch (NoSuchElementException nse) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "getChildren", 924, 0,
                        "Calendar entry " + this.getEntryUNID() +
                        " has more entries in CalendarDateTimes than in RepeatInstanceDates. NoticeType is " +
                        noticeType + "\n", nse);
            }
            throw nse;
        }
        return childEvents;
    } // end getChildren

    /**
     * Cheking if event is within acceptable date range.
     *
     * @param date of event start.
     *
     * @return true if the date is acceptable; false otherwise.
     */
    public final boolean supportedDate(final Date date) {
        // The bounds are computed once per instance, in the zone current at the first call. Both
        // ends are exclusive.
        if (maxDate == null) {
            maxDate = DateUtil.getLastDayEnd(new GregorianCalendar(timezone));
        }

        if (minDate == null) {
            minDate = DateUtil.getFirstDayStart(new GregorianCalendar(timezone));
        }

        return date.after(minDate) && date.before(maxDate);
    }

    private static void setGhostFields(final CalendarEvent childEventInstance, final GhostingInstances ghostInstance,
            final boolean alwaysUseGhostInfo) {
        if (null != ghostInstance) {
            if (null != ghostInstance.getSubject(childEventInstance.getTopic(), alwaysUseGhostInfo)) {
                childEventInstance.setSubject(ghostInstance.getSubject(childEventInstance.getTopic(), alwaysUseGhostInfo));
            }
            if (null != ghostInstance.getLocation(alwaysUseGhostInfo)) {
                childEventInstance.setLocation(ghostInstance.getLocation(alwaysUseGhostInfo));
            }
            if (null != ghostInstance.getDescription(alwaysUseGhostInfo)) {
                childEventInstance.setDescription(ghostInstance.getDescription(alwaysUseGhostInfo),
                        (null != ghostInstance.getHtmlDescription(alwaysUseGhostInfo)));
            }
            if (null != ghostInstance.getHtmlDescription(alwaysUseGhostInfo)) {
                childEventInstance.setHtmlDescription(ghostInstance.getHtmlDescription(alwaysUseGhostInfo));
            }
            if (null != ghostInstance.getRooms(alwaysUseGhostInfo)) {
                childEventInstance.setRooms(ghostInstance.getRooms(alwaysUseGhostInfo));
            }
            if (null != ghostInstance.getOnlineMeeting(alwaysUseGhostInfo)) {
                childEventInstance.setOnlineMeeting(ghostInstance.getOnlineMeeting(alwaysUseGhostInfo));
            }
            if (null != ghostInstance.getAttachments()) {
                childEventInstance.setEventAttachments(ghostInstance.getAttachments());
            }
            if (null != ghostInstance.getInvite()) {
                final Value delegee = childEventInstance.getDelegee();
                if (null != delegee && delegee.size() > 0) {
                    final Value ghostInvite = ghostInstance.getInvite();
                    // When a delegee exists, the delegee is added to the ghost invite list only if
                    // it is not already there.
                    if ((null == ghostInvite) || (ghostInvite.size() == 0)) {
                        childEventInstance.setInvite(delegee);
                    } else {
                        if (ghostInvite.findValueIndex(delegee) == -1) {
                            ghostInvite.appendValueList(delegee);
                            childEventInstance.setInvite(ghostInvite);
                        }
                    }
                } else {
                    childEventInstance.setInvite(ghostInstance.getInvite());
                }
            }
            if (null != ghostInstance.getOptInvite()) {
                childEventInstance.setOptInvite(ghostInstance.getOptInvite());
            }
            if (null != ghostInstance.getFyiInvite()) {
                childEventInstance.setFyiInvite(ghostInstance.getFyiInvite());
            }
            if (null != ghostInstance.getRelatedUNIDs()) {
                childEventInstance.getRelatedUNIDs().addAll(ghostInstance.getRelatedUNIDs());
            }
        }
    }
    /**
     * Return the description of the event in the form of a string.
     * @return the description string
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Return the HTML representation of the description of the object, if known.
     * @return the HTML description, or null
     */
    public String getHtmlDescription() {
        return this.htmlDescription;
    }

    /**
     * Return the device's unique identifier for the event.
     * @return string of the device unique event identifier
     */
    private String getDeviceUNID() {
        return this.deviceUNID;
    }

    /**
     * Return the entry type of the object.
     * @return the entry type string - 0 appointment, 1 anniversary, 2 all day, 3 meeting, 4 reminder
     */
    String getEntryType() {
        return this.entryType;
    }

    /**
     * Return the string which describes the type of the object.
     * @return the string type name of the object
     */
    public String getEventType() {
        String eventType = "";

        if (("0").equals(this.getEntryType()))
            eventType = "APPOINTMENT";
        if (("3").equals(this.getEntryType()))
            eventType = "MEETING";
        if (("1").equals(this.getEntryType()))
            eventType = "ANNIVERSARY";
        // "0", "3" and "1" are tested independently, and "4" and "2" form one chain. Any other
        // entry type returns "".
        if (("4").equals(this.getEntryType()))
            eventType = "REMINDER";
        else if (("2").equals(this.getEntryType()))
            eventType = "ALLDAY";

        return eventType;
    }

    /**
     * Return the UNID of the object referenced by the event, if known.
     * @return the entry unique identifier string
     */
    public String getEntryUNID() {
        return this.entryUNID;
    }

    /**
     * This method performs checks on the values of start and other dates to insure that
     * they are logical.  It adds one day to the other date if it is less than the start
     * date.
     * @param start - may be null
     * @param other - may be null
     * @return adjusted other date
     */
    static Date getOtherDateTime(final Date start, final Date other) {
        // must have both start & are other set
        if (start != null && other != null) {
            // end before start => just change by a day
            if (other.before(start)) {
                // For example, with a start of 10:00 and an end of 09:00, the end moves 86 400 000
                // ms (24 hours) ahead to 09:00 the next day. An end equal to the start is kept.
                return new Date(other.getTime() + 86400000);
            }
        }
        return other;
    }

    /**
     * Return the other time for the event which is concrete for each kind.
     * Tasks have due times and calendar have end times.
     * @return the due / end base date time for the object
     */
    public abstract Date getOtherDateTime();

    /**
     * Return the name of the object user that is accessing the event.
     * @return the name string for the user information
     */
    public Value getPrincipal() {
        return this.principal;
    }

    /**
     * Return the data about how this entry repeats, if known.
     * @return the repeat information, null if not known
     */
    RepeatInfo getRepeatInfo() {
        return this.repeatInfo;
    }

    /**
     * Return the date that indicates the event's primary date time.
     * @return the primary date time for the event
     */
    public Date getStartDateTime() {
        return this.startDateTime;
    }

    /**
     * Return the date that indicates the event's instance date time.
     * @return the instance date time for the event
     */
    public Date getInstDateTime() {
        return instDateTime;
    }

    /**
     * Return the string which is the subject of the object.
     * @return the string subject of the object
     */
    protected String getSubject() {
        return this.subject;
    }

    protected String getTopic() {
        return this.topic;
    }

    /*
     * Return sign if available
     */
    private String getSign() {
        return sign;
    }

    protected String getEncrypt() {
        return encrypt;
    }

    private String getMailOption() {
        return mailOption;
    }

    /**
     * Whether the TSS event carries a start date for this kind of event.
     * @param tssEvent
     * @return true if a start date is present
     */
    abstract boolean hasStartDate(final TSSEvent tssEvent);

    /**
     * This method is to initialize all generic fields in the event object.
     */
    void init(final EventContainer _eventContainer, final TSSEvent tssEvent, final String theCategory,
                final Value username, final String eventUNID) throws CAException, ComponentStoppedException {
        if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.dca.events", "Event", "init", 1248, 0, eventUNID);
        }
        if (Dispatch.isQuitRequested()) {
            throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
                        Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by Event.init.");
        }
        this.eventContainer = _eventContainer;
        timezone = EventUtil.getTimeZone(tssEvent);
        this.setEntryUNID(eventUNID);
        if (tssEvent.isValidSummary()) {
            this.setSubject(tssEvent.getSubject());
        }
        if (tssEvent.isValidDescription()) {
            this.setDescription(tssEvent.getDescription(), tssEvent.isHtml());
        }
        if (tssEvent.getAlternateEventID() != null) {
        	this.setAltEventID(tssEvent.getAlternateEventID());
        }

        this.setCategory(theCategory);

        // calendar entries with a chair keep the container's original principal
        if ((this instanceof CalendarEvent) &&
                (null != ((CalendarEvent)this).getChair()) &&
                (null != _eventContainer.getOrigPrincipal())) {
            this.setPrincipal(_eventContainer.getOrigPrincipal());
        } else {
            this.setPrincipal(username);
        }
        // Levels 2 and 3 mark the event private. Any other valid level leaves the current flag
        // untouched, while an invalid level clears it.
        if (tssEvent.isValidSecurityLevel()) {
            if ((tssEvent.getSecurityLevel() == 2) ||
                    (tssEvent.getSecurityLevel() == 3)) {
                this.setMarkPrivate(true);
            }
        } else {
            this.setMarkPrivate(false);
        }
        if (this.hasStartDate(tssEvent)) {
            this.setStartDateTime(EventUtil.tssDate2JavaDate(tssEvent.getStartDateTime()));
        }
        if (this.hasOtherDate(tssEvent)) {
            this.setOtherDateTime(tssEvent);
        }
        boolean isTask = false;
        if (this instanceof CalendarEvent) {
            isTask = false;
        } else {
            isTask = true;
        }
        if (tssEvent.isValidAlarms() && (tssEvent.getAlarmCount() > 0)) {
            final Iterator<TSSAlarm> iterator = tssEvent.getAlarmList().iterator();
            // When several alarms are present, the last non-null one wins.
            while (iterator.hasNext()) {
                final TSSAlarm tssAlarm = iterator.next();
                final AlarmInfo anAlarmInfo = AlarmInfo.fromTSSAlarm(tssAlarm, this.getStartDateTime(),
                                                                this.getOtherDateTime(), isTask);
                if (anAlarmInfo != null) {
                    this.setAlarmInfo(anAlarmInfo);
                }
            }
        }
        if (this instanceof CalendarEvent) {
            if (128 == tssEvent.getTransparency()) { // tentative
                this.setBusyStatus("TENTATIVE");
            }
        }
        if (tssEvent.getRecurringCount() > 0) {
            try {
                // Only the first recurring rule is used. A failure to parse it is logged and
                // leaves repeatInfo unset.
                final RepeatInfo aRepeatInfo = RepeatInfo.fromTSSRecurring(tssEvent.getRecurring(0), tssEvent.isAllDay(),
                                                    new GregorianCalendar(timezone));
                if (aRepeatInfo != null) {
                    this.setRepeatInfo(aRepeatInfo);
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "init", 1374, 0,
                        "No repeat info found for event " + tssEvent.getRecurring(0));
                }
            }
        }
    }

    private void setAltEventID(String altEventID) {
		this.alternativeEventID = altEventID;
	}

	public String getAltEventID() {
		return this.alternativeEventID;
	}

    private static void addNewlineIfNeeded(final StringBuilder _description) {
        if (_description.length() > 0) {
            _description.append('\n');
        }
    }
    private static void addHtmlNewlineIfNeeded(final StringBuilder _description) {
        if (_description.length() > 0) {
            _description.append("<br />");
        }
    }

    /**
     * This method is to initialize all generic fields in the event object.
     */
    void init(final EventContainer _eventContainer, final Entry entry, final Document document, final ContentStore cs )
            throws CAException {
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLentering("com.pelrara.sync.dca.events", "Event", "init", 1425, 0, entry.getGUID(),
                        document.getUniversalID());
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLentering("com.pelrara.sync.dca.events", "Event", "init", 1429, 0, entry.getGUID(),
                        ex.getMessage());
            }
        }

        eventContainer = _eventContainer;
        // The time zone comes from the container first, then from the document's StartTimeZone.
        // Otherwise calendar events use the session zone and tasks use GMT.
        if (eventContainer.timezone!= null){
            timezone = eventContainer.timezone;
        }else{
            String tzString = cs.getFieldAsString(document, "StartTimeZone");
            if (null != tzString) {
                timezone = TimeZoneUtil.timeZoneString2TimeZone(TimeZoneUtil.checkForDeviceTimzoneTZID(document, cs, tzString));
            }
            if (timezone == null) {
                if (this instanceof CalendarEvent) {
                    final CAFSession session = Dispatch.getDispatchThreadData().getCAFSession();
                    timezone = session.getTimeZone();
                } else {
                    timezone = TimeZone.getTimeZone("GMT");
                }
            }
        }

        String apptunid = cs.getFieldAsString(document, "ApptUNID");
        if (null == apptunid && cs.hasField(document, "ILNT_ApptUNID")) {
            apptunid = cs.getFieldAsString(document, "ILNT_ApptUNID");
        }
        final String eventid = entry.getGUID();
        if (null != apptunid && !apptunid.equals(eventid) && !(this instanceof NoticeEvent)) {
            if (cs.hasField(document, "ILNT_GhostInviteUNID") ) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "init", 1473, 0,
                            "Ghost invite: ApptUNID=" + apptunid + ", eventid=" + eventid );
                }
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "init", 1477, 0,
                        "Broken event: ApptUNID=" + apptunid + ", eventid=" + eventid );
                }
            }
        }
        final DeviceType deviceType = cs.getCafSession().getTssDeviceType();
        // Notices normally take ApptUNID as their id. The exception is iOS invitations without
        // ghosting support when the gatekeeper feature is on, which keep the entry GUID.
        if ((this instanceof NoticeEvent)  && (null != apptunid)) {
            if (deviceType.isAppleDevice() && "I".equalsIgnoreCase(cs.getFieldAsString(document, "NoticeType"))
                        && !cs.getCafSession().supportsCalendarGhosting(true)
                        && Gatekeeper.CALENDAR_IOS_GHOSTING.isFeatureEnabled(cs.getActingUserName())) {
                this.setEntryUNID(eventid);
            } else {
                this.setEntryUNID(apptunid);
            }
        } else {
            this.setEntryUNID(eventid);
        }

        final String devunid = cs.getFieldAsString(document, "DeviceApptUNID");
        if (devunid != null) {
            this.setDeviceUNID(devunid);
        }

        // if the client device uses UID / SUID, we need to get the UID
        if ((null != apptunid) && (cs.getCafSession().isAppleEAS16xDevice())) {
            NotesCalendar m_notescal = null;
            try {
                m_notescal = cs.getNotesCal();
                final NotesCalendarEntry notesEntry = m_notescal.getEntryByUNID(apptunid);
                uid_16_1 = notesEntry.getUID();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "init", 1531, 0,
                            "Event UID: " + uid_16_1 + ", unid: " + apptunid);
                }
            } catch (Exception notesCalex) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "init", 1535, 0,
                        "Exception on getEntryByUNID(" + apptunid + ")", notesCalex);
                }
            } finally {
                ContentStore.recycleDominoObject(m_notescal);
            }
        }

        try {
            this.created = cs.getCreated(document);
        } catch (CAException caEx) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.dca.events", "Event", "init", 1553, 0, caEx.getShortSummary(), caEx);
            }
        }
        this.modified = cs.getLastModified(document);
        // notices use the Topic as subject
        if (this instanceof NoticeEvent) {
            this.setSubject(cs.getFieldAsString(document, "Topic"));
        } else {
            this.setSubject(cs.getFieldAsString(document, "Subject"));
        }
        this.setTopic(cs.getFieldAsString(document, "Topic"));

        this.setDescriptionProperties(cs, document, entry);

        //Translation Tables are stored for n languages - Categories has to to picked up in
        //the language of the locale
        StringBuilder lang = new StringBuilder(cs.getCafSession().getLocale().getLanguage());
        // Chinese keeps the country so that the regional translation table is used, e.g. "zh_TW".
        // An empty language falls back to "en".
        if ("zh".equalsIgnoreCase(lang.toString())) {
            lang.append('_').append(cs.getCafSession().getLocale().getCountry());
        }
        if (lang.length() < 1) {
            lang = new StringBuilder("en");
        }
        final Value categoriesValue = cs.getField(document, "Categories");
        if (null != categoriesValue) {
            final StringBuilder mcategories = new StringBuilder();
            final Iterator<Object> i = categoriesValue.getValues().iterator();
            while (i.hasNext()) {
                String aCategory = (String) i.next();
                // Empty category values are skipped. The others are translated and joined with
                // commas, with no trailing separator.
                if (!"".equals(aCategory)) {
                    aCategory = entry.getConverterInfo().getSyncValue("Categories",
                                lang.toString(), aCategory);
                    if (mcategories.length() > 0) {
                        mcategories.append(',');
                    }
                    mcategories.append(aCategory);
                }
            }
            this.setCategory(mcategories.toString());
        }
        this.setPrincipal(cs.getField(document,"Principal"));

        // very important, must be set accurately
        final String orgConfidential = cs.getFieldAsString(document, "OrgConfidential");
        if ((orgConfidential != null) && (orgConfidential.equals("1"))) {
            this.setMarkPrivate(true);
        } else {
            this.setMarkPrivate(false);
        }

        // special case
        Date starttime = null;
        String formName =  cs.getFieldAsString(document, "Form");
        if ("Notice".equalsIgnoreCase(formName)) {
            starttime = cs.getFieldAsDate(document, "NewStartTime");
        }

        // otherwise fall back to the document's STARTDATETIME
        boolean isAnniversary = false;
        if (starttime == null) {
            //If The appointment is an anniversary or Birthday, only startdate needs to be returned
            if (this instanceof CalendarEvent && "1".equals(this.getEntryType()) &&
                        !cs.getCafSession().isAppleEAS16xDevice()) {
                starttime = cs.getFieldAsDate(document, "STARTDATETIME", true); //allow multiple
                isAnniversary = true; // set doc flag for alarm
            } else {
                starttime = cs.getFieldAsDate(document, "STARTDATETIME");
            }
        }
        this.setStartDateTime(starttime);

        Date _otherDateTime = null;
        boolean isTask = false;

        if (this instanceof CalendarEvent) {
            isTask = false;
            _otherDateTime = ((CalendarEvent) this).getEndDateTime();
        } else {
            isTask = true;
            _otherDateTime = ((TaskEvent) this).getDueDateTime();
        }

        final String _mailOption = cs.getFieldAsString(document, "MailOptions");
        this.setMailOption(_mailOption);
        final String _sign = cs.getFieldAsString(document, "Sign"); //if this appt should be signed
        this.setSign(_sign);
        // encrypted documents are flagged with "1"
        final String _encrypt = (cs.isEncrypted(document)) ? "1" : "0";
        this.setEncrypt(_encrypt);

        final AlarmInfo anAlarmInfo = AlarmInfo.fromDocument(document, cs, this.getStartDateTime(), _otherDateTime, isTask, isAnniversary);
        if (anAlarmInfo != null) {
            this.setAlarmInfo(anAlarmInfo);
        }
         //only do busy/free status in calendars
        if (this instanceof CalendarEvent) {
            // mark as tentative unless the entry books busy time
            final String busyPriority = cs.getFieldAsString(document, "$BusyPriority");
            final String busyName = cs.getFieldAsString(document, "$BusyName");
            final String bookFreeTime = cs.getFieldAsString(document, "BookFreeTime");
            // The entry is tentative when the priority is "2", when free time is booked without
            // the priority being "1", when all three busy fields are absent, or when it is a
            // reminder.
            if ("2".equals(busyPriority) ||
                    (!("1".equals(busyPriority)) && ("1".equals(bookFreeTime))) ||
                    ((null == busyPriority) && (null == busyName) && (null == bookFreeTime)) ||
                    ("4".equals(this.getEntryType()))) {
                this.setBusyStatus("TENTATIVE");
            }
        }
    }

    /** Description Properties wrapped in a class */
    public static class DescriptionProps {
        String description = null;
        String htmlDescription = null;
        String body = null;
        String htmlBody = null;
        DescriptionProps() {}
    }

    private void setDescriptionProperties(final ContentStore cs, final Document document, final Entry entry)
            throws CAException {
      final boolean shouldPrependOnlineMeetingInfo = (this instanceof CalendarEvent) && !(cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple());
      final Value rooms = (shouldPrependOnlineMeetingInfo) ? ((CalendarEvent) this).getRooms() : null;
      final OnlineMeeting olm = (shouldPrependOnlineMeetingInfo) ? ((CalendarEvent) this).getOnlineMeeting() : null;
      final String loc = (shouldPrependOnlineMeetingInfo) ? ((CalendarEvent) this).getLocation() : null;
      final boolean shouldReplaceInlinesWithText = cs.getCafSession().getTssDeviceType().isOutlookDevice() &&
                "Notice".equalsIgnoreCase(cs.getFieldAsString(document, "Form")); // outlook specific
      final DescriptionProps desc = createDescriptionProps(cs, document, entry, shouldPrependOnlineMeetingInfo,
            rooms, olm, loc, null, null, shouldReplaceInlinesWithText, this instanceof TaskEvent);
      this.setDescription(desc.description, (null != desc.htmlDescription));
      this.setHtmlDescription(desc.htmlDescription);
    }
    
    public static DescriptionProps createDescriptionProps(final ContentStore cs, final Document document, final Entry entry,
            final boolean shouldPrependOnlineMeetingInfo, final Value rooms, final OnlineMeeting olm, final String loc,
            final String bodyOverride, final String htmlBodyOverride, final boolean shouldReplaceInlinesWithText,
            final boolean isTask) throws CAException {
        final DescriptionProps ret = new DescriptionProps();
        if (cs.isEncrypted(document)) {
            final boolean isRepeating = EventUtil.isRepeating(document, cs);
            String lntid = "";
            if (isRepeating) {
                lntid = "\n\n\n" + EncryptMsg_LNTID + cs.getGUID(document);
            }
            StringBuilder newPlainTextMailBody = new StringBuilder();
            final CAFSession cafSession = cs.getCafSession();
            CafMailTransforms.generateReplacementMessage(cafSession.getTssDeviceType(), entry.getInfoType(),
                        "ESM_DEVICE_100", null, 0L, cafSession.getLocale(), null, newPlainTextMailBody);
            ret.description = newPlainTextMailBody.toString() + lntid;
        } else {
            final String inlinesAreRemovedString = MsgResource.getDeviceMessage("NTS_INLINES_ARE_REMOVED", cs.getCafSession().getLocale());
            // The body is skipped only when thread type 1 runs with the no-body feature enabled.
            if (ThreadPool.THREAD_TYPE_PS != ThreadPool.getInstance().getCurrentType() ||
                    !Gatekeeper.PRIME_SYNC_EVENT_NO_BODY.isFeatureEnabled(cs.getActingUserName())) {
                final StringBuilder _description = new StringBuilder();
                final StringBuilder _htmlDescription = new StringBuilder();
                final DeviceType devType = cs.getCafSession().getTssDeviceType();
                final boolean isOutlookDevice = devType.isOutlookDevice();
                final String chairInExistingDoc = cs.getFieldAsString(document, "Chair");
                final boolean ownerIsOrganizer = entry.isNewEntry() ||
                            EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
                final boolean bUseVideoCallField = cs.getCafSession().isAppleEAS16xDevice() &&
                        devType.getSpecificDeviceType() >= 470 &&
                        Configuration.NTS_CALENDAR_VIDEO_CALL_SUPPORT.getBoolean();
                String insertText = null;
                if (shouldPrependOnlineMeetingInfo) {
                    // NOTE: outlook organizers do not want the room inlined - it's a resource
                    boolean skipPhysicalRooms = isOutlookDevice && ownerIsOrganizer;
                    insertText = EventUtil.getMeetingInsertText((null != rooms && !skipPhysicalRooms) ? rooms.toString() : null, 
                                olm, true, cs.getCafSession().getLocale(), devType, loc, bUseVideoCallField);
                }
                // NOTE: outlook attendees do not get the delimiters
                final boolean skipStartEndTags = isOutlookDevice && !ownerIsOrganizer;
                final boolean getHtmlBody = !isTask && shouldGetHtml(cs, document, devType);
                if (null != insertText) {
                    _description.append(insertText);
                    if (getHtmlBody) {
                        _htmlDescription.append(insertText.replaceAll("\r\n", "<br />"));
                    }
                }
                if (isOutlookDevice) {
                    if (EventUtil.hasEmbeddedImages(cs, entry)) {
                        addNewlineIfNeeded(_description);
                        _description.append(inlinesAreRemovedString);
                        _description.append('\n');
                    }
                    if (cs.getCafSession().getAttachmentMaxSize() != 0) {
                        final String attachmentLinksPlain = EventUtil.extractFileAttachmentsAsUrls(document, entry, "\n", false);
                        if (null != attachmentLinksPlain) {
                            addNewlineIfNeeded(_description);
                            _description.append(attachmentLinksPlain);
                            if (getHtmlBody) {
                                final String attachmentLinksHTML = EventUtil.extractFileAttachmentsAsUrls(document, entry, "\n", true);
                                if (null != attachmentLinksHTML) {
                                    addHtmlNewlineIfNeeded(_htmlDescription);
                                    _htmlDescription.append(attachmentLinksHTML);
                                }
                            }
                        }
                    
                    }

                    String subject = cs.getFieldAsString(document, "Topic");
                    if (null == subject) {
                        subject = cs.getFieldAsString(document, "Subject");
                    }
                    // Subjects and locations longer than 255 characters are repeated in the body.
                    if (null != subject && subject.length() > 255) {
                        addNewlineIfNeeded(_description);
                        _description.append(MsgResource.getDeviceMessage("NTS_SUBJECTINBODY", cs.getCafSession().getLocale(), subject));
                        if (getHtmlBody) {
                            addHtmlNewlineIfNeeded(_htmlDescription);
                            _htmlDescription.append(MsgResource.getDeviceMessage("NTS_SUBJECTINBODY", cs.getCafSession().getLocale(), subject));
                        }
                    }
                    final String location = cs.getFieldAsString(document, "Location");
                    if (null != location && location.length() > 255) {
                        addNewlineIfNeeded(_description);
                        _description.append(MsgResource.getDeviceMessage("NTS_LOCATIONINBODY", cs.getCafSession().getLocale(), location));
                        if (getHtmlBody) {
                            addHtmlNewlineIfNeeded(_htmlDescription);
                            _htmlDescription.append(MsgResource.getDeviceMessage("NTS_LOCATIONINBODY", cs.getCafSession().getLocale(), location));
                        }
                    }
                }
                // Delimiters are added only around non-empty inserted text, and never for Outlook
                // attendees.
                if (_description.length() > 0 && !skipStartEndTags) {  // no delimiters around an empty description
                    EventUtil.wrapWithDelimiters(_description, cs.getCafSession().getLocale());
                    if (getHtmlBody) {
                        EventUtil.wrapWithDelimitersHtml(_htmlDescription, cs.getCafSession().getLocale());
                    }
                }
                // outlook gets formatted plain text
                final ContentStore.RichTextRetrieve retrieveAs = isOutlookDevice ? ContentStore.RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT : ContentStore.RichTextRetrieve.AS_PLAIN_TEXT;
                ret.body = (null != bodyOverride) ? bodyOverride : cs.getRichTextCalendarFieldAsString(document, "Body", retrieveAs, entry.getInfoType());
                if (ret.body != null) {
                    _description.append(ret.body);
                }
                ret.description = _description.toString();
                if (getHtmlBody) {
                    ret.htmlBody = (null != htmlBodyOverride) ? htmlBodyOverride : cs.getRichTextCalendarFieldAsString(document, "Body", ContentStore.RichTextRetrieve.AS_HTML, entry.getInfoType());
                    if (null != ret.htmlBody && !(ret.htmlBody.isEmpty())) {
                            ret.htmlDescription = JSoupUtil.addTextToHTMLBody(ret.htmlBody, _htmlDescription.toString());
                    } else { //no body - just html (inline rooms, etc.)
                            ret.htmlDescription = JSoupUtil.checkAndAddHTMLToBody(_htmlDescription.toString());
                    }
                    if (!cs.getCafSession().supportsVerseCalendarRichText()) {
                        final String inlineReplacementString = (!shouldReplaceInlinesWithText) ? null :
                                MsgResource.getDeviceMessage("NTS_REMOVED_IMAGE_REPLACEMENT", cs.getCafSession().getLocale());
                        // Inline images are removed when the session lacks rich-text calendar
                        // support. For Outlook notices they are replaced with a text marker.
                        ret.htmlDescription = JSoupUtil.removeInlineImagesFromHTMLBody(ret.htmlDescription, inlinesAreRemovedString, inlineReplacementString); // strip inline images
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Used to indicate whether the object should be exported to notes as a Calendar object.
     * @return true if the object should be exported as a Calendar entry
     */
    abstract boolean isCalendar();

    /**
     * Return the date only flag value.
     * @return true if the date only flag is on
     */
    protected boolean isDateOnly() {
        return this.dateOnly;
    }

    /**
     * Return the mark private flag value.
     * @return the mark private flag value.
     */
    private boolean isMarkPrivate() {
        return markPrivate;
    }

    /**
     * Return the priority of the event object.
     * @return the priority level
     */
    String getPriority() {
        return this.priority;
    }

    /**
     * Return the flag which indicates whether the object is HTML or not.
     * @return true if the object is HTML
     */
    protected boolean isHtml() {
        return bHtml;
    }

    protected boolean isBodyChanged() {
        return bodyChanged;
    }

    protected boolean isInviteesChanged() {
        return inviteesChanged;
    }

    protected void setInviteesChanged(final boolean changed) {
        inviteesChanged = changed;
    }

    protected boolean isSubjectChanged() {
        return subjectChanged;
    }

    /**
     * Use this to determine whether the object should be exported to notes as a Task object.
     * @return true if the object should be exported as a Task entry
     */
    abstract boolean isTask();

    protected boolean isException() {
        return false;
    }

    protected boolean isExceptionAttendeeListValid() {
        return false;
    }

    /**
     * Set the information about how to alarm the object.
     * @param newAlarmInfo
     */
    private void setAlarmInfo(final AlarmInfo newAlarmInfo) {
        this.alarmInfo = newAlarmInfo;
    }

    /**
     * Set the information about the busy/free status of the object.
     * @param newBusyStatus
     */
    private void setBusyStatus(final String newBusyStatus) {
        this.busyStatus = newBusyStatus;
    }

    /**
     * Set the priority of the object, saved only for convenience.
     */
    void setPriority(final String newPriority) {
        this.priority  = newPriority;
    }

    /**
     * Set the string category of the object.
     * @param newCategory
     */
    private void setCategory(final String newCategory) {
        this.category  = newCategory;
    }

    /**
     * Set the flag to indicate whether the date has a time zone.
     * @param newDateOnly
     */
    void setDateOnly(final boolean newDateOnly) {
        this.dateOnly = newDateOnly;
    }

    /**
     * Set the new description <b>AND</b> the HTML flag for the data structure.
     * @param newDescription
     * @param bIsHtml true if the description is HTML
     */
    public void setDescription(final String newDescription, final boolean bIsHtml) {
        this.description = newDescription;
        this.bHtml = bIsHtml;
    }

    /**
     * Set the HTML version of the desription.
     * @param newDescription
     */
    public void setHtmlDescription(final String newDescription) {
        this.htmlDescription = newDescription;
    }

    /**
     * Set the device's unique identifier for the event.
     * @param newEntryUNID
     */
    public void setDeviceUNID(final String newEntryUNID) {
        this.deviceUNID = newEntryUNID;
    }

    /**
     * Set the entry type of the event.
     * @param newEntryType 0-appt, 1-anniversary, 2-all day, 3-meeting, 4-reminder
     */
    public void setEntryType(final String newEntryType) {
        this.entryType = newEntryType;
    }

    /**
     * Set the unique identifier of the object for the event.
     * @param newEntryUNID the new unique id for the object of the event
     */
    public void setEntryUNID(final String newEntryUNID) {
        this.entryUNID = newEntryUNID;
    }

    /**
     * Whether the entry should be removed from the inbox; false for the base event.
     * @param entry
     * @return false
     */
    public boolean removeFromInbox(final Entry entry) {
        return false;
    }

    /**
     * Set the mark private flag for the object.
     * @param newMarkPrivate the assigned mark private flag
     */
    private void setMarkPrivate(final boolean newMarkPrivate) {
        this.markPrivate = newMarkPrivate;
    }

    /**
     * Set the other time for the event which is concrete for each kind.
     * Note that tasks must set due date / other datetime of the task.
     * @param tssEvent
     */
    abstract void setOtherDateTime(TSSEvent tssEvent);

    /**
     * Set the other time for the event which is concrete for each kind.
     * Note that tasks must set due date / other datetime of the task.
     * @param newOtherDateTime
     */
    abstract void setOtherDateTime(Date newOtherDateTime);

    private void setPrincipal(Value newPrinciple) {
        this.principal = newPrinciple;
    }

    private void setMailOption(String newMailOption) {
        this.mailOption = newMailOption;
    }

    private void setSign(String newSign) {
        this.sign = newSign;
    }

    private void setEncrypt(String newEncrypt) {
        this.encrypt=newEncrypt;
    }

    /**
     * Set the data about how this entry repeats.
     * @param newRepeatInfo the TSS recurring data object
     */
     private void setRepeatInfo(final RepeatInfo newRepeatInfo) {
        this.repeatInfo = newRepeatInfo;
    }

     /**
      * Set the start date time of the entry.
      * @param newStartDateTime
      */
     void setStartDateTime(final Date newStartDateTime) {    
         this.startDateTime = newStartDateTime;
    }

     /**
      * Set the start date time of the instance.
      * @param newInstDateTime
      */
     void setInstDateTime(final Date newInstDateTime) {
          this.instDateTime = newInstDateTime;
     }

     /**
      * Set the string subject for the object.
      * @param newSubject subject for the object
      */
     protected void setSubject(final String newSubject) {
         this.subject = newSubject;
     }

    protected void setTopic(final String newTopic) {
        this.topic = newTopic;
    }

    /**
     * Set the date and recurring information in the document.  Note that this assumes that all
     * of the recurring ability has already been set. This function can be overridden
     * by child classes that have fields they set.
     * @param entry
     * @param document
     * @param cs
     * @param needsMerge normally false, but if sending an assistant, this might be true
     *                   in which case we must copy fields that might be in the slave
     * @param isSingleEvent true if the event has only one time
     * @throws CAException
     * @throws ComponentStoppedException
     */
    void toDomino(final Entry entry, Document document, final ContentStore cs, final boolean needsMerge,
                final boolean isSingleEvent) throws CAException, ComponentStoppedException {
        if (Dispatch.isQuitRequested()) {
            throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
                        Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by Event.toDomino.");
        }

        final String currentStartTimeZone = cs.getFieldAsString(document, "StartTimeZone");

        final String parentCurrentStartTimeZone = cs.getFieldAsString(entry.getMasterDoc(), "StartTimeZone");
        final String newTimeZone = TimeZoneUtil.timeZone2TimeZoneString(timezone, parentCurrentStartTimeZone, entry.isNewEntry());

        // for new repeating entries remember the device's timezone id
        if (!isSingleEvent && !needsMerge && entry.isNewEntry() && (null == parentCurrentStartTimeZone) &&
                        (null != newTimeZone) && (Configuration.NTS_CALENDAR_TIMEZONE_MATCHING.getBoolean())) {
            final String tzid = timezone.getID();
            if (null != tzid && !(tzid.isEmpty())) {
                final int tzidOffset = newTimeZone.indexOf("$ZN=");
                if (tzidOffset != -1) {
                    // This keeps everything up to and including "$ZN=" and replaces the rest with
                    // the device zone id. For example, "...$ZN=X" with the id "Europe/Paris"
                    // becomes "...$ZN=Europe/Paris".
                    final String tzFromDevice = newTimeZone.substring(0, (tzidOffset + 4)) + tzid;
                    cs.setField(document, "ILNT_DeviceTZ", tzFromDevice);
                }
            }
        }
        // The zone fields are rewritten only when they are missing or their rules differ, so an
        // equivalent zone string from the device does not churn the document.
        if ((null == currentStartTimeZone) ||
                (!TimeZoneUtil.timeZoneStringsHaveSameRules(currentStartTimeZone, newTimeZone))) {
            cs.setField(document, "StartTimeZone", newTimeZone);
            cs.setField(document, "EndTimeZone", newTimeZone);
        }

        // set the ApptUNID if not already set
        if (null == cs.getFieldAsString(document, "ApptUNID")) {
            String unid = cs.getFieldAsString(entry.getMasterDoc(), "ApptUNID");
            // fall back to the master document's UNID
            if (null == unid || unid.length() < 32) {
                try {
                    unid = entry.getMasterDoc().getUniversalID();
                } catch (NotesException ex) {
                    unid = null;
                }
            }
            if (null != unid) {
                cs.setField(document, "ApptUNID", unid);
            }
        }

        // DeviceApptUNID comes from the alternate event id, else from the device UNID
        if (null != getAltEventID()) {
            cs.setField(document, "DeviceApptUNID", getAltEventID());
        } else if (null == cs.getFieldAsString(document, "DeviceApptUNID")) {
            final String devunid = getDeviceUNID();
            if (null != devunid) {
                cs.setField(document, "DeviceApptUNID", devunid);
            }
        }

        // true when this document is the parent of a repeating calendar entry
        boolean repeatCalendarParent = false;

        if (!isSingleEvent && (this instanceof CalendarEvent)) {
            final String docUnid = cs.getGUID(document);
            // A document whose own UNID equals its ApptUNID is the parent of a repeating calendar
            // entry. Its $BusyName and $BusyPriority are removed further down.
            if ((null != docUnid) && (docUnid.equals(cs.getFieldAsString(document, "ApptUNID")))) {
                repeatCalendarParent = true;
            }
        }

        if (!(needsMerge)) {
            if (null != this.getSubject()) {
                String originalSubject = cs.getFieldAsString(document, "Subject");
                cs.setField(document, "Subject", this.getSubject());
                if (!this.getSubject().equals(originalSubject)) {
                    subjectChanged = true;
                }
            }

            final boolean isEncrypted = cs.isEncrypted(entry.getMasterDoc());
            final boolean anyPreviousSlaveEncrypted = entry.anyObsoleteSlaveEncrypted();

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2400, 0, "isEncrypted : " + isEncrypted
                    + ", anyChildrenEncrypted : " + anyPreviousSlaveEncrypted + ", isSingleEvent : " + isSingleEvent);
            }
            String bodyDescription = EventUtil.removeDelimitedText(this.getDescription(), false);
            Value aDescription;
            // obsolete slave documents were encrypted: try to restore the encrypted body
            if (!(isSingleEvent) && anyPreviousSlaveEncrypted && (null != bodyDescription)) {
                boolean encryptedDescriptionCopied = false;
                // Resync is requested before searching the obsolete documents, so that all
                // documents are present.
                entry.setResync(); // ensures that we have all docs

                // find the correct slave document if it exists.
                final int lntidKeyIndex = bodyDescription.indexOf(EncryptMsg_LNTID);

                if (lntidKeyIndex != -1) {
                    // The marker is written by createDescriptionProps as "LNTID:" followed by the
                    // document GUID. Only the first 32 characters after it are compared with the
                    // obsolete slaves.
                    String unidString = bodyDescription.substring(lntidKeyIndex + EncryptMsg_LNTID.length());
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2503, 0, "unid substring is " + unidString);
                    }
                    if (unidString.length() >= 32) {
                        unidString = unidString.substring(0, 32);
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2507, 0, "unidString=" + unidString);
                        }

                        final List<Document> priorSlaves = entry.getObsoleteDocs();
                        if (null != priorSlaves) {
                            for (int i = 0; i < priorSlaves.size(); i++) {
                                final Document tempDoc = priorSlaves.get(i);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2514, 0, "priorSlave doc unid =" 
                                            + cs.getGUID(tempDoc));
                                    }
                                if (unidString.equals(cs.getGUID(tempDoc))) {
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2517, 0, "Found matching priorSlave");
                                    }
                                    this.setEncrypt("1");
                                    encryptedDescriptionCopied = copyEncryptedData(tempDoc, document, entry, cs, false, false);
                                    break;
                                }
                            }
                        }  else {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2527, 0, "No obsolete (prior) slave documents found.");
                            }
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2532, 0, "Unid substring for LNTID: key is too short : " + unidString);
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2537, 0, "no LNTID: key found in description.");
                    }
                }
                if (!encryptedDescriptionCopied) {
                    // store the description unless it is only the encryption placeholder text
                    final String warningStr = MsgResource.getDeviceMessage("ESM_DEVICE_100", cs.getCafSession().getLocale());
                    final int warningStrLen = warningStr.length();
                    // The description is stored only when it is not just the encrypted-document
                    // placeholder. Otherwise the device would write the placeholder over the real
                    // body.
                    if (warningStrLen > bodyDescription.length() || !bodyDescription.startsWith(warningStr)) {
                        aDescription = new Value(6);
                        aDescription.appendValue(bodyDescription);
                        cs.setField(document, "Body", aDescription);
                    }
                }
            } else if (null != bodyDescription && (!(isEncrypted))) {
                aDescription = new Value(6);
                if (isSingleEvent) {
                    String origDocBody = cs.getRichTextCalendarFieldAsString(document, "Body",
                                                ContentStore.RichTextRetrieve.AS_PLAIN_TEXT, entry.getInfoType());
                    if (null == origDocBody) {
                        origDocBody = "";
                    }
                    // Single events are compared ignoring whitespace. When the body is unchanged,
                    // the stored text is written back and bodyChanged stays false, so the Body
                    // field is not rewritten below.
                    if (!(StringUtil.equalsIgnoreWhite(bodyDescription, origDocBody))) {
                        bodyChanged = true;
                        aDescription.appendValue(bodyDescription);
                    } else { // this will reapply unchanged value when slave modified but body is the same
                        aDescription.appendValue(origDocBody);
                    }
                } else {
                    // for all slaves of a repeat or all master docs
                    aDescription.appendValue(bodyDescription);
                }
                aDescription.setHtmlBody(this.isHtml());
                if (this.isHtml()) {
                    final String contentType = cs.getFieldAsString(document, "!Content Type");
                    if (null != contentType) {
                        aDescription.setContentType(contentType);
                    } else {
                        aDescription.setContentType("text/html; charset=UTF-8");
                    }
                }
                try {
                    // Tasks that carry files are rebuilt as MIME with their attachments, so the
                    // body is not set directly and the files are kept.
                    if (this instanceof TaskEvent && document.hasItem("$FILE")) {
                        if (!isSingleEvent || bodyChanged) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2461, 0, "Set TaskEvent description and attachments.");
                            }
                            final DCADocument dcaDocument = new DCADocument(cs.getServerName(), cs.getDatabaseName(),
                                        cs.getGUID(document), entry.hasHtmlBody() , false, true,
                                        cs.getCafSession(), entry.getInfoType());
                            dcaDocument.setItemName("Task");
                            cs.getAttachment(dcaDocument);
                            final List<AttachmentObj> attachList = dcaDocument.getAttachments();
                            cs.removeAttachments(document, ContentStore.isFieldMime(document, "Body"));
                            document = cs.setMIMEPartAttachments(document, bodyDescription, attachList);
                        }
                    } else if (!isSingleEvent || bodyChanged) {
                        cs.setField(document, "Body", aDescription);
                    }
                } catch (NotesException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.events", "Event", "toDomino", 2488, 0, e);
                    }
                }
            }
        }

        if (this.getCategory() != null) {
            cs.setFieldList(document, "Categories", this.getCategory(), ",");
        } else { // covers the case where no categories but merging slave
            // An empty value is written so that categories from a merged slave do not survive.
            cs.setField(document, "Categories", "");
        }
        final boolean isAvailable = ("TENTATIVE".equals(this.getBusyStatus())) || ("FREE".equals(this.getBusyStatus())) ||
                    ("4".equals(this.getEntryType()));
        if (this instanceof CalendarEvent) {
            if (isAvailable) {
                cs.setField(document, "BookFreeTime", "1");
            } else {
                final String s = cs.getFieldAsString(document, "BookFreeTime");
                if (s != null) {
                    cs.setField(document, "BookFreeTime", "");
                }
            }
        }
        if (this.isMarkPrivate()) {
            cs.setField(document, "OrgConfidential", "1");
            cs.removeField(document, "$PublicAccess");
        } else {
            cs.setField(document, "OrgConfidential", "");
            cs.setField(document, "$PublicAccess", "1");
        }

        /*
         * Insert ALARM fields
         */
        if (this.getAlarmInfo() != null) {
            this.getAlarmInfo().toDocument(document, cs);
        } else {
            cs.setField(document, "Alarms", "");
            cs.setField(document, "$AlarmDisabled", "1");
            if (cs.hasField(document, "$Alarm")) {
                cs.removeField(document, "$Alarm");
            }
        }

        /*
         * Insert "From" field for calendar items
         */
        if (null != this.getPrincipal()) {
            if (!(cs.hasField(document, "Principal"))) {
                cs.setField(document, "Principal", this.getPrincipal());
                cs.setField(document, "$AltPrincipal", this.getPrincipal());
            }
            if (!(cs.hasField(document, "From"))) {
                cs.setField(document, "From", this.getPrincipal());
            }
        }

        /*
         * Insert BusyName, BusyPriority
         */
        if ((this instanceof CalendarEvent) && (this.getPrincipal() != null)) {
            if (repeatCalendarParent) {
                cs.removeField(document, "$BusyName");
                cs.removeField(document, "$BusyPriority");
            } else {
                cs.setField(document, "$BusyName", Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
                if (isAvailable) {
                    cs.setField(document, "$BusyPriority", "2");
                } else {
                    final String busyPriority = cs.getFieldAsString(document, "$BusyPriority");
                    // When the entry is busy, only a missing priority or the free value "2" is
                    // replaced. Any other stored priority is kept.
                    if ((busyPriority == null) || ("2".equals(busyPriority))) {
                        cs.setField(document, "$BusyPriority", "1");
                    }
                }
            }
        }
        String _mailOption = this.getMailOption();
        String _sign = this.getSign();
        String _encrypt= this.getEncrypt();
        //overwrite in the document
        cs.setField(document, "Encrypt", _encrypt);
        Value excludeCodes = new Value(7);
        excludeCodes.appendValue("S");               // Exclude from Status bar
        excludeCodes.appendValue("D");               // Exclude from DA
        if (entry.getExcludeEventFromAll()) {            
            excludeCodes.appendValue("A");   // Exclude from All views
        }
        if ((entry.getPreventRepliesFromInbox()) || (entry.anyPreventReplies())) {
            cs.setField(document, "$PreventReplies", "1");
        }
        cs.setField(document, "ExcludeFromView", excludeCodes);
        cs.setField(document, "Logo", "stdNotesLtr0");
        cs.setField(document, "MailOptions", _mailOption);    // calendar items
        cs.setField(document, "SaveOptions", "");    // calendar items
        cs.setField(document, "Sign", _sign);        // calendar items
        cs.setField(document, "WebDateTimeInit", "1");
        cs.setField(document, "$CSVersion", "2");
        cs.setField(document, "$ExpandGroups", "3");
        cs.setField(document, "$SMTPKeepNotesItems", "1");
        // repeat information is only written for new entries
        if (this.getRepeatInfo() != null && entry.isNewEntry()) {
            this.getRepeatInfo().toDomino(entry, document, cs);
        }

        if (!isSingleEvent) {
            cs.setField(document, "OrgRepeat", "1");      // repeating calendar entry
            cs.setField(document, "Repeats", "1");        // only used for slave calendar entries
        } else {
            // remove the slave doc repeating fields
            cs.setField(document, "Repeats", "");        // only used for slave calendar entries
            if (null != this.getStartDateTime()) {
                    cs.setField(document, "STARTDATETIME", this.getStartDateTime(), this.timezone);
                    cs.setField(document, "StartDate", this.getStartDateTime(), this.timezone);
                    cs.setField(document, "StartTime", this.getStartDateTime(), this.timezone);
                    if (!("Notice".equalsIgnoreCase(entry.getDocFormName()))) {
                        Date endDate = null;
                        if ((this instanceof CalendarEvent) && ("2".equals(this.entryType) || "3".equals(this.entryType) ||
                                "0".equals(this.entryType)) && (null != (endDate = ((CalendarEvent) this).getEndDateTime()))) {
                            final long duration = endDate.getTime() - this.getStartDateTime().getTime();
                            // For example, a 50-hour event gives numDays = 2, so three daily start
                            // dates are written: the start day and the next two days. Events of 24
                            // hours or less get a single date.
                            if (duration <= 86400000L) {   //24 hours
                                // set the single entry date
                                cs.setField(document, "CalendarDateTime", this.getStartDateTime(), this.timezone);         //used for slave Notice entries
                            } else {
                                // multiday event must list all days in the event based upon the end time also
                                final int numDays = (int) (duration / 86400000L);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDomino", 2754, 0,
                                        "> 24 hour event number of full days: " + numDays);
                                }
                                // create the domino multi-date calendar list
                                final GregorianCalendar startCalendar = new GregorianCalendar(this.timezone);
                                startCalendar.setTime(this.getStartDateTime());
                                final Value allStartDates = new Value(4);
                                for (int i = 0; i <= numDays; i++) {
                                    allStartDates.appendValue(startCalendar.getTime());
                                    startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                }
                                cs.setField(document, "CalendarDateTime", allStartDates, this.timezone, false, entry.isNewEntry()); // Notice entries
                            }
                        } else {
                            cs.setField(document, "CalendarDateTime", this.getStartDateTime(), this.timezone);         //used for slave Notice entries
                        }
                    }
            } else if ((this.getStartDateTime() == null) && (this instanceof TaskEvent)) {
                // A task without a start date still needs a CalendarDateTime, so the current time
                // is used.
                cs.setField(document, "CalendarDateTime", new Date(), this.timezone);         //used for slave Notice entries
                // In case of notice doc for task, remove this fields so that the document is treated as ordinary notice doc
                cs.setField(document, "StartDate", "");
                cs.removeField(document, "STARTDATETIME");
            }
        }
    }

    /**
     * Return the full String of the event object that is being synchronized.
     * @return the string of the event object rather than just the reference, note that
     *          this will be modified to protect privacy and security concerns
     */
    @Override
    public String toString() {
        return toString(XLogManager.getInstance().getPrivacyInfo());
    }
    @Override
    public String toString(final SessionPrivacyInfo privacySettings) {
        final StringBuilder buffer = new StringBuilder(200);
        buffer.append("EntryID: " + displayString(this.getEntryUNID()) + crlf);
        buffer.append("timezone: " + timezone + crlf);
        buffer.append("isDateOnly: ");
        if (isDateOnly()) {
            buffer.append("true" + crlf);
        } else {
            buffer.append("false" + crlf);
        }
        // Subject and description are masked under their privacy settings; category and principal
        // are masked only when all fields are hidden. The masked output still shows the length.
        if (subject != null && privacySettings.isPrivate(-256)) {
            buffer.append("Subject: @@@ Sensitive Data Removed @@@ Length: " + subject.length() + crlf);
        } else {
            buffer.append("Subject: " + subject + crlf);
        }
        if (description != null && privacySettings.isPrivate(-260)) {
            buffer.append("Description: @@@ Sensitive Data Removed @@@ Length: " + description.length() + crlf);
        } else {
            buffer.append("Description: " + description + crlf);
        }
        if (eventAttachmentList != null && privacySettings.isPrivate(-260)) {
            buffer.append("Attachments(" + (null == eventAttachmentList ? "null" : eventAttachmentList.size()) + "): "
                    + "@@@ Sensitive Data Removed @@@ Length: " + eventAttachmentList.toString().length() + crlf);
        } else {
            buffer.append("Attachments(" + (null == eventAttachmentList ? "null" : eventAttachmentList.size()) +
                    "): " + eventAttachmentList + crlf);
        }
        if (category != null && privacySettings.hideAllFields()) {
            buffer.append("Category: @@@ Sensitive Data Removed @@@ Length: " + category.length() + crlf);
        } else {
            buffer.append("Category: " + category + crlf);
        }
        if (principal != null && privacySettings.hideAllFields()) {
            buffer.append("Principal: @@@ Sensitive Data Removed @@@ Length: " +
                            principal.toString().length() + crlf);
        } else {
            buffer.append("Principal: " + principal + crlf);
        }
        buffer.append("MarkPrivate: ");
        if (this.isMarkPrivate()) {
            buffer.append("true" + crlf);
        } else {
            buffer.append("false" + crlf);
        }
        buffer.append("StartDateTime: " + this.getStartDateTime() + crlf);
        if (this.getRepeatInfo() != null) {
            buffer.append(this.getRepeatInfo());
        } else {
            buffer.append("No RepeatInfo" + crlf);
        }
        if (this.getAlarmInfo() != null) {
            buffer.append(this.getAlarmInfo());
        } else {
            buffer.append("No AlarmInfo" + crlf);
        }
        return buffer.toString();
    }

    /**
     * If the string contains anything other than hex digits, a hex
     * representation of its bytes is returned.
     * Use only for info that isn't sensitive
     *
     * @param str The contents of the text field.
     *
     * @return a printable string representation of str.
     */
    public static String displayString(String str) {
        String retStr = null;

        if (str != null) {
            boolean isDisplayable = true;

            for (int i=0; i<str.length(); i++) {
                char ch = str.charAt(i);
                // Only the hex digits 0-9, a-f and A-F count as displayable. An empty string
                // passes and is returned as "".
                if (((ch < '0') || (ch > '9')) && ((ch < 'a') || (ch > 'f')) && ((ch < 'A') || (ch > 'F'))) {
                    isDisplayable = false;
                    break;
                }
            }

            if (!isDisplayable) {
                // A string with any other character is shown as the uppercase hex of its bytes in
                // the platform default charset; for example, "ab-" gives "61622D".
                retStr = displayString(str.getBytes());
            } else {
                retStr = str;
            }
        }

        return retStr;
    }

    /**
     * Returns the bytes as a string of upper case hex digits.
     * Use only for info that isn't sensitive
     *
     * @param rawStr bytes to be converted.
     *
     * @return the hex representation of the bytes.
     */
    public static String displayString(byte[] rawStr) {
        String retStr = null;

        if (rawStr != null) {
            char hexStr[] = new char[rawStr.length*2];

            // j is incremented once inside the body and once by the loop, so each byte fills two
            // slots of the output.
            for (int i=0, j=0; i<rawStr.length; i++, j++) {
                // each byte is represented by two hex characters
                final byte b = rawStr[i];
                byte bh = (byte)((b&0xf0)>>4);
                byte bl = (byte)(b&0xf);

                if (bh > 9) {
                    hexStr[j++] = (char) ((bh-10)+'A');
                } else {
                    hexStr[j++] = (char) (bh+'0');
                }
                if (bl > 9) {
                    hexStr[j] = (char) ((bl-10)+'A');
                } else {
                    hexStr[j] = (char) (bl+'0');
                }
            }
            retStr = new String(hexStr);
        }
        return retStr;
    }

    /**
     * Convert this calendar object to a TSS event.
     * @param tssEvent
     */
    void toTSSEvent(final TSSEvent tssEvent) {
        tssEvent.setIsAllDay(this.isDateOnly());
        tssEvent.setEventID(UidEncode(this.getEntryUNID()));

        tssEvent.setEAS16_UID(this.uid_16_1);

        final String _subject = this.getSubject();
        tssEvent.setSummary(_subject);
        tssEvent.setDescription(this.getDescription());
        tssEvent.setHtmlDescription(this.getHtmlDescription());
        tssEvent.setEncrypted("1".equals(this.getEncrypt()));
        tssEvent.setHtml(bHtml);
        final Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (this.created != null) {
            tssEvent.setCreatedTime(EventUtil.javaDate2TssDate(this.created, reUse));
        }
        if (this.modified != null) {
            tssEvent.setLastModTime(EventUtil.javaDate2TssDate(this.modified, reUse));
        }
        if (this.markPrivate) {
            tssEvent.setSecurityLevel(2);
        } else {
            tssEvent.setSecurityLevel(1);
        }
        if (this.getAlarmInfo() != null) {
            final TSSAlarm tssAlarm = this.getAlarmInfo().toTSSAlarm();
            if (tssAlarm != null) {
                tssEvent.addAlarm(tssAlarm);
            }
        }
        if (this.getRepeatInfo() != null) {
            tssEvent.addRecurring(this.getRepeatInfo().toTSSRecurring());
        }

        if (this instanceof CalendarEvent) {
            final String status = getBusyStatus();
            // Beyond an explicit tentative status, the attendee's tentative state is honoured only
            // for device type 425.
            if (("TENTATIVE".equals(status)) || ((null != eventContainer.myAttendingStatus) && 
                eventContainer.myAttendingStatus.isTentativeBusyStatus(this.getStartDateTime()) &&
                425 == Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().getSpecificDeviceType())) {
                tssEvent.setTransparency(128);   // tentative
            }
        }

        // we have to set the time zone object save so the semantics of the repeat date methods will work
        tssEvent.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(timezone));
    }

    /**
     * Return whether or not the two objects are equal or not. It doesn't test
     * date information. This is only meant to compare two objects of the same
     * type.
     * @param that
     * @return true if the objects are equal
     */
    boolean equalsIgnoreTime(final Event that) {
        boolean same = true;

        if (same) {
            same = EventUtil.equals(this.getSubject(), that.getSubject());
        }
        if (same) {
            same = EventUtil.equals(this.getDescription(), that.getDescription());
        }
        if (same) {
            same = EventUtil.equals(this.getHtmlDescription(), that.getHtmlDescription());
        }
        if (same) {
            same = EventUtil.equals(this.getEntryType(), that.getEntryType());
        }
        if (same) {
            same = EventUtil.equals(this.getCategory(), that.getCategory());
        }
        if (same) {
            same = EventUtil.equals(this.getEntryUNID(), that.getEntryUNID());
        }
        if (same) {
            same = EventUtil.equals(this.getDeviceUNID(), that.getDeviceUNID());
        }
        if (same) {
            same = EventUtil.equals(this.getPrincipal(), that.getPrincipal());
        }
        if (same) {
            same = EventUtil.equals(this.getEncrypt(), that.getEncrypt());
        }
        if (same) {
            same = EventUtil.equals(this.getSign(), that.getSign());
        }
        if (same) {
            same = EventUtil.equals(this.getMailOption(), that.getMailOption());
        }
        if (same) {
            same = EventUtil.equals(this.getAlarmInfo(), that.getAlarmInfo());
        }
        if (same) {
            same = (this.isMarkPrivate() == that.isMarkPrivate());
        }
        if (same) {
            same = (this.isDateOnly() == that.isDateOnly());
        }
        if (same) {
            same = EventUtil.equals(this.getBusyStatus(), that.getBusyStatus());
        }

        return same;
    }
    /**
     * Whether the TSS event carries an other date (end or due date) for this kind of event.
     * @param tssEvent
     * @return true if entry has end date fields
     */
    abstract boolean hasOtherDate(TSSEvent tssEvent);
    /**
     * Decodes a base64 UID. If it carries the embedded marker, the last 16 bytes
     * are returned as 32 hex digits, otherwise a hex display of the input.
     * @param encoded - base64
     * @return last 16 bytes in hex
     */
    public static String UidDecode (String encoded) {
        try {
            byte[] uiddecode = Base64.decode(encoded);
            String ret = "";
            // Only input carrying the dlotus byte sequence is treated as a template-wrapped UID.
            // Any other input falls back to the hex display of the encoded string itself.
            if (containsKey(uiddecode, dlotus)) {
                char cUID[] = new char[32];
                // This reads the last 16 bytes of the decoded value, at the same offsets UidEncode
                // writes, and yields 32 hex characters. If the decoded array is shorter than
                // PPCUID, indexing fails and the catch returns the input unchanged.
                for (int i= PPCUID.length - 16, j= 0; i<PPCUID.length; i++, j++) {
                    // each byte is represented by two hex characters
                    final byte b = uiddecode[i];
                    byte bh = (byte)((b&0xf0)>>4);
                    byte bl = (byte)(b&0xf);

                    if (bh > 9) {
                        cUID[j++] = (char) ((bh-10)+65);    //A = 65 , skip the numbers and letters between 9-A
                    } else {
                        cUID[j++] = (char) (bh+48);         // 0 = 48
                    }
                    if (bl > 9) {
                        cUID[j] = (char) ((bl-10)+65);
                    } else {
                        cUID[j] = (char) (bl+48);
                    }
                }
                ret = new String(cUID);
            } else {
                ret = Event.displayString(encoded);
                if (XLog.isLoggable(XLog.FINEST)) { 
                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "UidDecode", 3225, 0,
                        "uiddecode as displayString: " + Event.displayString(uiddecode));
                }
            }
            return ret;
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) { 
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "UidDecode", 3234, 0, "Error decoding value: " + encoded, ex);
            }
            return encoded;
        }
    }
        
    public static boolean containsKey(byte[] inputData, byte[] key) {
        if (null != inputData && null != key) {
            int uiddecodeLen = inputData.length;
            int keyLen = key.length;
            // This is a plain sliding-window search. An input shorter than the key never enters
            // the loop, and an empty key never reaches the inner return, so both return false.
            for (int i = 0; i <= uiddecodeLen - keyLen; i++) {
                for (int y = 0; y < keyLen; y++) {
                    if (inputData[i + y] != key[y]) {
                        break;
                    }
                    if (y == key.length - 1) {
                        return true;
                    }
                }

            }
        } else {
            return false;
        }
        return false;
    }
        
    /**
     * Decodes a base64 UID. If it carries the embedded marker, the whole
     * prefixed UID is returned as hex digits, otherwise a hex display of the input.
     * @param encoded - base64
     * @return the UID in hex
     */
    public static String UidDecodeAS (String encoded) {
        try {
            byte[] uiddecode = Base64.decode(encoded);
            String ret = "";
            if (containsKey(uiddecode, dlotus)) {
                // This produces two hex characters per template byte. PPCUID has 56 bytes, so the
                // output is 112 characters, which equals ASuidLength.
                char cUID[] = new char[2 * PPCUID.length];
                for (int i= 0, j= 0; i<PPCUID.length; i++, j++) {
                    // each byte is represented by two hex characters
                    final byte b = uiddecode[i];
                    byte bh = (byte)((b&0xf0)>>4);
                    byte bl = (byte)(b&0xf);

                    if (bh > 9) {
                        cUID[j++] = (char) ((bh-10)+65);    //A = 65 , skip the numbers and letters between 9-A
                    } else {
                        cUID[j++] = (char) (bh+48);         // 0 = 48
                    }
                    if (bl > 9) {
                        cUID[j] = (char) ((bl-10)+65);
                    } else {
                        cUID[j] = (char) (bl+48);
                    }
                }
                ret = new String(cUID);
            } else {
                ret = Event.displayString(encoded);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "UidDecodeAS", 3316, 0,
                        "uiddecode as displayString: " + Event.displayString(uiddecode));
                }
            }
            return ret;
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "UidDecodeAS", 3325, 0, "Error decoding value: " + encoded, ex);
            }           
            return encoded;
        }
    }

    /**
     * Encodes a 32 digit hex UNID into the prefixed binary UID as base64;
     * longer values are base64 encoded as they are.
     * @param toencode
     * @return base64
     */
    public static String UidEncode (String toencode) {
        try {
            String ret;
            // A value of 32 characters or fewer is treated as a hex UNID and wrapped in the binary
            // template. Anything longer is base64-encoded from its raw bytes.
            if (toencode.length() <= 32) {
                // encode
                byte[] newtoencode = new byte[PPCUID.length];
                // Only the leading PPCUID.length - 16 bytes of the template are copied. The final
                // 16 bytes are then overwritten by the decoded UNID.
                System.arraycopy(PPCUID, 0, newtoencode, 0, PPCUID.length - 16);
                char[] ctoencode = toencode.toCharArray();
                int i, j;
                byte b = 0;
                // Each pass packs two hex characters into one byte, so j advances twice per byte
                // and the 16 bytes consume exactly 32 characters. For example, "0A" gives (0 << 4)
                // + 10 = 10. An input shorter than 32 characters runs off the end of the char
                // array; the exception is caught and the input is returned unchanged.
                for (i= PPCUID.length - 16, j= 0; i<PPCUID.length; i++, j++) {
                    char ch = ctoencode[j++];
                    char cl = ctoencode[j];
                    if (ch >= 65) { b= (byte)(((ch - 65) + 10) << 4); }
                    else b= (byte)((ch - 48) << 4);

                    if (cl >= 65) { b += (byte)((cl - 65) + 10); }
                    else b += (byte)((cl - 48));
                    newtoencode[i] = b;
                }
                ret = Base64.encode(newtoencode);
            }
            else {
                ret = Base64.encode(toencode.getBytes());
            }

            return ret;
        } catch (Exception e) {
            return toencode;
        }
    }

    public TimeZone getTimeZone() {
        return this.timezone;
    }
    /**
     * Converts a hex UID carrying the embedded marker back into the base64
     * encoded form of its UNID part; other values are returned unchanged.
     * @param s
     * @return base64
     */

    public static String UidEncodeAS (String s) {
        // Only a string of exactly ASuidLength (112) hex characters that contains
        // UidEmbeededBinary is re-encoded; everything else passes through. ASuidUNIDoffset 80 is
        // 40 bytes in, which is 56 - 16, so the substring is the trailing 32-hex-digit UNID.
        if (s.length() != ASuidLength || s.indexOf(UidEmbeededBinary) == -1) {
            return s;
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "UidEncodeAS", 3405, 0, "uid=" + s);
            }
            String LastKey = s.substring(ASuidUNIDoffset);
            return UidEncode(LastKey);
        }
     }

    public static String ASUidToUNID(String s) {
        // Re-encoding and then decoding yields the 32-digit UNID for a template UID. Any other
        // string reaches UidDecode unchanged and is handled by its base64 fallback.
        String s1 = UidEncodeAS(s);
        return UidDecode(s1);
    }
    /**
     * This method performs all of the attendee processing necessary to run the
     * calendar itemization task.
     * @param document - the primary document
     * @param cs - the content store for updating the document
     * @param eContainer - the event container that knows all about GUIDs
     * @param tssEvent - the event to provide source data
     * @param newChildren - the list of children to add to
     * @param unid - the UNID of the entry
     * @return true if the object was updated
     * @throws CAException - in case of internal exception during conversion routine
     * @throws ComponentStoppedException -- if the sync is aborted during the process
     */
    public boolean toDominoAttendeeAS(final Document document, final ContentStore cs, final EventContainer eContainer,
            final TSSEvent tssEvent, final List<Document> newChildren, final String unid) throws CAException,
            ComponentStoppedException {
        boolean updated = false;
        boolean found = false;
        String form = cs.getFieldAsString(document, "Form");
        // Documents with this form are left alone and reported as not updated.
        if ("ILNT_Appointment".equalsIgnoreCase(form)) { //meeting has priority - sent from group calendar
            return false;
        }
        final AlarmInfo defaultAlarmInfo = getTssAlarmInfo(tssEvent); // default alarm including that of master
        boolean defaultMarkPrivate = false;
        if (tssEvent.isValidSecurityLevel() && (tssEvent.getSecurityLevel() == 2) ||
                tssEvent.getSecurityLevel() == 3) {
            defaultMarkPrivate = true;
        }
        final String defaultStatus = (null == eContainer.getStatus()) ? "" : eContainer.getStatus(); // and status
        String bPriority = cs.getFieldAsString(document, "$BusyPriority");  // busy priority
        final String c_Status = cs.getFieldAsString(document, "BookFreeTime");//free/busy/ooo/etc.
        final String orgConfidential = cs.getFieldAsString(document, "OrgConfidential"); // private field
        final boolean docMarkPrivate = ("1".equals(orgConfidential)); // if marked private or not
        final AlarmInfo c_AlarmInfo = AlarmInfo.fromDocument(document, cs, null, null, false, false);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3468, 0, "defaultAlarm = " +
                        ((null != defaultAlarmInfo && (null != defaultAlarmInfo.toTSSAlarm())) ?
                        defaultAlarmInfo.toTSSAlarm().getTime() : "no alarm") + ", defaultStatus: " +
                        defaultStatus + ", bPriority: " + bPriority + ", c_Status: " + c_Status + " c_AlarmInfo= " +
                        ((null != c_AlarmInfo && (null != c_AlarmInfo.toTSSAlarm())) ?
                        c_AlarmInfo.toTSSAlarm().getTime() : "no alarm"));
        }
        final int tssExceptCount = tssEvent.getExceptionCount();      // count of exeptions if set
        final Map<AttendeeChangesAS, List<Date>> changedInstances = new Hashtable<AttendeeChangesAS, List<Date>>();
        Iterator<TSSEvent> iterator = null;
        TSSEvent ex_tssEvent;
         // following fields for ghosting
        final Value  startDateTimesValue = cs.getField(document, "CalendarDateTime");
        final Value intstanceDateTimesValue = cs.getField(document, "RepeatInstanceDates");
        final Value repeatStartDateTimesValue = cs.getField(document, "STARTDATETIME");
        if (null != startDateTimesValue) {
            List<Date> datesInThisDoc = startDateTimesValue.getValues();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3486, 0, "startDateTimes of child: " + datesInThisDoc);
            }
            // loop through the start dates in the doc
            Date instanceDate;
            AlarmInfo alarmValue;
            String statusValue;
            boolean markPrivateValue;
            for (int i = 0; i < datesInThisDoc.size(); i++) {
                if (Dispatch.isQuitRequested(false)) {
                    throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
                                Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by Event.toDominoAttendeeAS.");
                }
                instanceDate = datesInThisDoc.get(i);
                alarmValue = null;
                statusValue = "";
                markPrivateValue = false;
                // try to match up with exception by date otherwise revert to master values
                if (tssExceptCount > 0) { // if exceptions
                    final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    found = false;
                    iterator = tssEvent.getExceptionList().iterator();
                    while (iterator.hasNext()) {
                        if (Dispatch.isQuitRequested(false)) {
                            throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
                                        Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by Event.toDominoAttendeeAS.");
                        }
                        ex_tssEvent = iterator.next();
                        if (hasStartDate(ex_tssEvent) && (null != ex_tssEvent.getExceptionDateTime()) &&
                                    ex_tssEvent.isValidExceptionTime()) {
                            Date tssStartDate = ex_tssEvent.getExceptionDateTime().getDate(cal);
                            Date dominoInstDate = null;
                            // get ghosting instance date if possible
                            if (cs.getCafSession().supportsCalendarGhosting(false)) {
                                Date tssOrigDate = ex_tssEvent.getStartDateTime().getDate(cal);
                                // get domino instance date to search for                                
                                dominoInstDate =  CalInstanceDateMap.getDominoInstDate(cs.getCafSession().getAccountID(),
                                                        cs.getCafSession().getTssDeviceId(), unid, cal, tssOrigDate);
                                if (null != dominoInstDate) {
                                    int index = intstanceDateTimesValue.findValueIndex(dominoInstDate);
                                    if (index >= 0 && null != repeatStartDateTimesValue && repeatStartDateTimesValue.size() > index) {
                                        tssStartDate = (Date)repeatStartDateTimesValue.getValueAt(index);
                                    }
                                }
                            }
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3542, 0, "TSS exception date: " + tssStartDate +
                                    " processing instance " + instanceDate + " dominoInstDate " + dominoInstDate);
                            }
                            // An exception matches an instance only when the dates are exactly
                            // equal. When ghosting is supported, the device's original start is
                            // first mapped through the Domino instance date to the repeat's start.
                            if (null != tssStartDate && instanceDate.equals(tssStartDate)) {
                                alarmValue = getTssAlarmInfo(ex_tssEvent);
                                if (ex_tssEvent.isValidSecurityLevel()) {
                                    if ((ex_tssEvent.getSecurityLevel() == 2) ||
                                            (ex_tssEvent.getSecurityLevel() == 3)) {
                                        markPrivateValue = true;
                                    }
                                } else {
                                    markPrivateValue = docMarkPrivate;  // if markprivate not provided in an exception then just use what we already have
                                }
                                if (128 == ex_tssEvent.getTransparency()) { // tentative
                                    statusValue = "TENTATIVE";
                                }
                                // A zero duration on an exception is read as a declined instance.
                                if (0 == ex_tssEvent.getDuration()) {      //declined appointment?
                                    statusValue = "declined";
                                }
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3570, 0, "Exception alarm = " +
                                            ((null != alarmValue && (null != alarmValue.toTSSAlarm())) ?
                                                alarmValue.toTSSAlarm().getTime() : "no alarm") +
                                                ", Exception status: " + statusValue + ", Exception private: " + markPrivateValue);
                                }
                                found = true;
                                break;
                            }
                        }
                    }
                    // end of exception loop
                } // exception(s) exist
                // An instance with no matching exception takes the master's alarm, the container
                // status and the master privacy flag.
                if (!found) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3585, 0, "No event instance startdatetime match, base event instance " + instanceDate);
                    }
                    statusValue = defaultStatus;
                    alarmValue = defaultAlarmInfo; // note that this includes the master event's alarm
                    markPrivateValue = defaultMarkPrivate;
                }
                if (null == statusValue) {
                    statusValue = "";
                }
                // need to do this separately for each instance
                boolean tentativeOrFreeStatus = "TENTATIVE".equals(statusValue) || "FREE".equals(statusValue);
                // An instance needs an update when the desired status disagrees with the stored
                // BookFreeTime/$BusyPriority pair (tentative/free means "1"/"2", busy means
                // ""/"1"), or when the alarm or the private flag differs.
                if (("declined".equals(statusValue) && "Appointment".equalsIgnoreCase(form)) ||
                        (tentativeOrFreeStatus && (!"1".equals(c_Status) || !("2".equals(bPriority)))) ||
                        (!tentativeOrFreeStatus && ((!"".equals(c_Status) && c_Status != null) || !("1".equals(bPriority)))) ||
                        (alarmValue != null && !alarmValue.equals(c_AlarmInfo)) || (alarmValue == null && c_AlarmInfo != null) ||
                        ((tssEvent.isValidSecurityLevel()) && ((markPrivateValue) != docMarkPrivate))) {
                    updated = true;
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3610, 0, "Status, alarm, or private changed, processing instance " + instanceDate);
                    }
                    final AttendeeChangesAS changedValues = new AttendeeChangesAS(alarmValue, statusValue, markPrivateValue);
                    List<Date> changedDates = changedInstances.get(changedValues);
                    if (null != changedDates) {
                        changedDates.add(instanceDate);
                    } else {
                        changedDates = new ArrayList<Date>();
                        changedDates.add(instanceDate);
                        changedInstances.put(changedValues, changedDates);
                    }
                }
            } // end of document instance dates for loop
            // all changes need to be made to the document at this point
            if (!(changedInstances.isEmpty())) {
                AttendeeChangesAS firstKey = changedInstances.keySet().iterator().next();
                // If a single change set covers every instance, or the document has only one date,
                // the document is modified in place without splitting.
                if ((datesInThisDoc.size() == 1) || ((changedInstances.size() == 1) &&
                        (changedInstances.get(firstKey).size() == datesInThisDoc.size()))) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3635, 0, "all instances updated");
                    }
                    firstKey.modifyDocument(document, cs);
                } else {
                    final List<Document> unprocessedDocuments = new ArrayList<Document>();
                    unprocessedDocuments.add(document);
                    final List<Date> datesLeft = startDateTimesValue.getValues();

                    for (Iterator iterator2 = changedInstances.keySet().iterator(); iterator2.hasNext();) {
                        AttendeeChangesAS key = (AttendeeChangesAS) iterator2.next();
                        List<Date> datesToProcess = changedInstances.get(key);
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3654, 0, "datestoprocess: " + datesToProcess + ", datesLeft: " + datesLeft);
                        }
                        // Once one change set covers all remaining dates, it is applied to every
                        // remaining document and no further keys are processed.
                        if ((null != datesLeft) && (datesToProcess.size() >= datesLeft.size())) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3657, 0, "process all remaining documents");
                            }
                            for (Iterator iterator3 = unprocessedDocuments.iterator(); iterator3.hasNext();) {
                                Document docToProcess = (Document) iterator3.next();
                                key.modifyDocument(docToProcess, cs);
                            }
                            datesLeft.removeAll(datesToProcess);
                            break;
                        }
                        if (null != (datesLeft)) {
                            datesLeft.removeAll(datesToProcess);
                        }
                        List<Document> skippedDocs = new ArrayList<Document>();
                        Document docToProcess;
                        // The loop ends when the documents run out or when createMultipleChildren
                        // has removed every date to process. Documents whose dates do not
                        // intersect are set aside and re-queued for the next key.
                        while (!(unprocessedDocuments.isEmpty()) && !(datesToProcess.isEmpty())) {
                            docToProcess = unprocessedDocuments.remove(0);
                            // get a list of all the dates this document covers; for non-repeat, there is only one
                            final Value tempDates = cs.getField(docToProcess, "CalendarDateTime");
                            final List<Date> datesInDocToProcess = (null != tempDates) ? tempDates.getValues() : null;
                            if ((null != datesInDocToProcess) && !(datesInDocToProcess.isEmpty())) {
                                if (!(Collections.disjoint(datesInDocToProcess, datesToProcess))) {        //intersecting sets of dates
                                    List<Document> newDocs = createMultipleChildren(docToProcess, datesToProcess, cs);
                                    if ((null != newDocs) && !(newDocs.isEmpty())) {
                                        newChildren.addAll(newDocs);
                                        unprocessedDocuments.addAll(newDocs);
                                        key.modifyDocument(docToProcess, cs);
                                        if (newDocs.size() > 2) {
                                            if (XLog.isLoggable(XLog.SEVERE)) {
                                                XLog.zIMPLerror("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3700, 0, "Unexpected number of new children created = " + newDocs.size());
                                            }
                                        }
                                    } else {
                                        key.modifyDocument(docToProcess, cs);
                                        if (XLog.isLoggable(XLog.INFO)) {
                                            XLog.zIMPLinfo("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3709, 0,
                                                "No new children created. DatesToProcess(" + datesToProcess + "), datesLeft(" + datesLeft + ")");
                                        }
                                    }
                                } else {
                                    skippedDocs.add(docToProcess);
                                }
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3718, 0, "dates to process "+datesToProcess);
                                }
                            }
                        }
                        // add the skipped documents back to be processed
                        unprocessedDocuments.addAll(skippedDocs);
                    } // for
                }
            }

        } // stardate!=null
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.events", "Event", "toDominoAttendeeAS", 3729, 0, updated);
        }
        return updated;
    }

    /**
     * special item processing for non-repeating entries for those clients that exhibit an invite / accept split ability
     * @param document
     * @param cs
     * @param eContainer
     * @param tssEvent
     * @param unid
     * @return true if the document was updated
     * @throws CAException
     */
    public boolean toDominoInviteNonRepeat(Document document, ContentStore cs, EventContainer eContainer,
                    final TSSEvent tssEvent, final String unid) throws CAException {
        boolean updated = false;
        final String form = cs.getFieldAsString(document, "Form");
        if ("ILNT_Appointment".equalsIgnoreCase(form)) { //meeting has priority - sent from group calendar
            return false;
        }
        // default from tss event and fields
        final AlarmInfo defaultAlarmInfo =   getTssAlarmInfo(tssEvent); // default alarm including that of master
        boolean defaultMarkPrivate = false;
        if ((tssEvent.isValidSecurityLevel()) && (tssEvent.getSecurityLevel() == 2) ||
                (tssEvent.getSecurityLevel() == 3)) {
            defaultMarkPrivate = true;
        }
        final String orgConfidential = cs.getFieldAsString(document, "OrgConfidential");  // private field
        final boolean docMarkPrivate = ("1".equals(orgConfidential));

        final String defaultStatus = (null == eContainer.getStatus()) ? "" : eContainer.getStatus(); // and status
        final String bPriority = cs.getFieldAsString(document, "$BusyPriority");
        final String c_Status = cs.getFieldAsString(document, "BookFreeTime");
        final AlarmInfo c_AlarmInfo = AlarmInfo.fromDocument(document, cs, null, null, false, false);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoInviteNonRepeat", 3772, 0, "defaultAlarm = " +
                        ((null != defaultAlarmInfo && (null != defaultAlarmInfo.toTSSAlarm())) ?
                        defaultAlarmInfo.toTSSAlarm().getTime() : "no alarm") + ", defaultStatus: " + defaultStatus +
                        ", bPriority: " + bPriority + ", c_Status: " + c_Status + " c_AlarmInfo= " +
                        ((null != c_AlarmInfo && (null != c_AlarmInfo.toTSSAlarm())) ?
                        c_AlarmInfo.toTSSAlarm().getTime() : "no alarm") + ", defaultMarkPrivate: " +
                        ((tssEvent.isValidSecurityLevel()) ? defaultMarkPrivate : "not set") + ", existingMarkPrivate: " + docMarkPrivate);
        }
        final AlarmInfo alarmValue;
        String statusValue = "";
        alarmValue = getTssAlarmInfo(tssEvent); // default alarm including that of master
        if (128 == tssEvent.getTransparency()) { // tentative
            statusValue = "TENTATIVE";
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoInviteNonRepeat", 3792, 0, "alarm = " +
                        ((null != alarmValue && (null != alarmValue.toTSSAlarm())) ?
                        alarmValue.toTSSAlarm().getTime() : "no alarm") + ", status: " + statusValue);
        }
        // Privacy comes from the device only when it sent a valid security level; otherwise the
        // stored value is kept, so it never counts as a change.
        final boolean privateValue = ((tssEvent.isValidSecurityLevel())) ? defaultMarkPrivate : docMarkPrivate;

        final boolean tentativeOrFreeStatus = "TENTATIVE".equals(statusValue) || "FREE".equals(statusValue);
        if (("declined".equals(statusValue) && "Appointment".equalsIgnoreCase(form)) ||
                (tentativeOrFreeStatus && (!"1".equals(c_Status) || !("2".equals(bPriority)))) ||
                (!tentativeOrFreeStatus && ((!"".equals(c_Status) && c_Status != null) || !("1".equals(bPriority)))) ||
                (alarmValue != null && !alarmValue.equals(c_AlarmInfo)) || privateValue != docMarkPrivate) {
            updated = true;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "toDominoInviteNonRepeat", 3812, 0, "Status, alarm, or private changed");
            }
            if (statusValue.equals("TENTATIVE") || statusValue.equals("FREE")) {
                cs.setField(document, "BookFreeTime", "1");
                cs.setField(document, "$BusyPriority", "2");
            } else {
                cs.setField(document, "BookFreeTime", "");
                cs.setField(document, "$BusyPriority", "1");
            }

            if (null != alarmValue) {
                alarmValue.toDocument(document, cs);
            } else {
                cs.setField(document, "Alarms", "");
                cs.setField(document, "$AlarmDisabled", "1");
                if (cs.hasField(document, "$Alarm")) {
                    cs.removeField(document, "$Alarm");
                }
            }

            if (privateValue) {
                cs.setField(document, "OrgConfidential", "1");
                cs.removeField(document, "$PublicAccess");
            } else {
                cs.setField(document, "OrgConfidential", "");
                cs.setField(document, "$PublicAccess", "1");
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.events", "Event", "toDominoInviteNonRepeat", 3852, 0, updated);
        }
        return updated;
    }
    /**
     * Pulled this common TSS alarm processing into a method in order to avoid having to have
     * cut & pasted functionality.
     * @param tssEvent
     * @return information about the alarm which is null if no valid alarm exists
     */
    private AlarmInfo getTssAlarmInfo(final TSSEvent tssEvent) {
        AlarmInfo rc = null;
        if ((null != tssEvent) && tssEvent.isValidAlarms() && (tssEvent.getAlarmCount() > 0)) {
            final Iterator<TSSAlarm> iterator = tssEvent.getAlarmList().iterator();
            while (iterator.hasNext()) {
                final TSSAlarm tssAlarm = iterator.next();
                // When several alarms are present, the last one wins. No start or end date is
                // passed, so the alarm is built without them.
                rc = AlarmInfo.fromTSSAlarm(tssAlarm, null, null, false);
            }
        }
        return rc;
    }
    /**
     * This method copies the encrypted data from a source document to a target document.
     * @param sourceDoc
     * @param targetDoc
     * @param entry
     * @param cs
     * @param noAttachments
     * @param ignoreClientDescChangesEncrypted
     * @return true if the data was copied
     */
    protected boolean copyEncryptedData(Document sourceDoc, Document targetDoc, Entry entry, ContentStore cs,
                boolean noAttachments, boolean ignoreClientDescChangesEncrypted) {
        boolean updated = false;
        String tempName = null;
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.dca.events", "Event", "copyEncryptedData", 3906, 0,
                    sourceDoc.isEncrypted(), sourceDoc.hasItem("$Seal"));
            }
            if (sourceDoc.isEncrypted() && sourceDoc.hasItem("$Seal")) {
                final Document tempChildDocument = cs.copyDocument(sourceDoc);
                entry.addRichTextCopyDoc(tempChildDocument);
                // These identity and date fields are removed from the copy so that copyAllItems
                // does not overwrite the target's own values.
                cs.removeField(tempChildDocument, "CalendarDateTime");
                cs.removeField(tempChildDocument, "ApptUNID");
                cs.removeField(tempChildDocument, "ORIG");
                cs.removeField(tempChildDocument, "REF");
                cs.updateDocument(tempChildDocument);
                final Vector<Item> allitems = tempChildDocument.getItems();
                Item tempItem;
                for (int i = 0; i < allitems.size(); i++) {
                    tempItem = allitems.get(i);
                    tempName = tempItem.getName();
                    // keep only the seal items, and $File unless both flags are set
                    if (!("$File".equalsIgnoreCase(tempName)) ||
                                (noAttachments && ignoreClientDescChangesEncrypted)) {
                        if (!("$Seal".equalsIgnoreCase(tempName)) && !("$SealData".equalsIgnoreCase(tempName))) {
                            tempItem.remove();
                        }
                    }
                    tempItem.recycle();
                }
                cs.updateDocument(tempChildDocument);
                tempChildDocument.copyAllItems(targetDoc, false);
                updated = true;
                this.setEncrypt("1");
            }
        } catch (Exception errEncrypt) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "Event", "copyEncryptedData", 3945, 0,
                    "Unable to copy encrypted description." + tempName, errEncrypt);
            }
        }
        return updated;
    }
    /**
     * This is a hook that gets called by update event containers to store the organizer's and attendee's
     * data in the meeting appointments that have been modified.
     * @param entry
     * @param document
     * @param cs
     * @param isOwner
     * @param isMeeting
     * @param isNewEntry - true if the object represents a brand new entry
     * @return true if the object was updated
     * @throws CAException
     * @throws ComponentStoppedException
     */
    protected boolean storeAttendees(final Entry entry, final Document document, final ContentStore cs,
                final boolean isOwner, final boolean isMeeting, final boolean isNewEntry)
                throws CAException, ComponentStoppedException {
        return false;
    }

	/**
	 * createMultipleChildren
	 *
	 * @param slave -- the child document whose CalendarDateTime dates are split
	 * @param dates -- a list of start dates that point to corresponding start dates in the CalendarDateTime field of slave;
	 *                 dates that were handled are removed
	 * @param cs
	 * @return newDocs -- a list of new child documents split off from slave
	 */
	private List<Document> createMultipleChildren(final Document slave,  final List<Date> dates,
	                                              final ContentStore cs) {
		List<Document> newDocs = new ArrayList<Document>();
		try {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 3985, 0, dates);
			}
			// get the list of dates from the document
			List<Date> listCalendarDates = null; //child doc dates to process
			List<Integer> indexes = new ArrayList<Integer>();
			if (null != slave && null != dates && !(dates.isEmpty())) {
				final Value calendarDates = cs.getField(slave, "CalendarDateTime");
				listCalendarDates = (calendarDates != null) ? calendarDates.getValues() : new ArrayList<Date>();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 3994, 0, "child document dates: " + listCalendarDates);
				}
				final int listSize = listCalendarDates.size();
				int results[] = {-1, -1, -1};
				if (listSize > 1) {    // if only one date, we don't need to split

					if (dates.size() == 1) {  // if only one instance given then split only that instance from the doc
						for (int i = 0; i < listSize; i++) {
							final Date date =  listCalendarDates.get(i);
							if (dates.contains(date)) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 4009, 0, "date found = " + date);
								}
								indexes.add(i);
								results[0] = i;
								newDocs = NoticeEvent.splitChildDocument(slave, cs, results, listSize, 1); // always 1 here
								dates.remove(date);
								return newDocs;
							}
						}
						// not found so return the newDocs empty list since there is nothing to process
						return newDocs;
					} else {
						// split off the first run of contiguous dates that are in the given list
						int firstDateInRunIndex = -1;
						int lastDateInRunIndex = -1;
						for (int i = 0; i < listSize; i++) {
							final Date date = listCalendarDates.get(i);
							if (dates.contains(date)) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 4029, 0, "date found = " + date);
								}
								if (-1 == firstDateInRunIndex) {
									firstDateInRunIndex = i;
									lastDateInRunIndex = i;
									dates.remove(date);
								} else {  		//already have a start date
									if (i == (lastDateInRunIndex + 1)) {
										lastDateInRunIndex = i;
										dates.remove(date);
									} else {			// date not contiguous, so break
										// Only the first contiguous run is handled per call. Dates
										// left in the list are picked up when the caller loops
										// again over the new documents.
										break;
									}
								}
							} else {            // date not found
								if (-1 != firstDateInRunIndex) {
									break;
								}
							}
						}
						// If the contiguous run covers every date in the document, no split is
						// needed and the empty list is returned. For example, with 5 dates and
						// requested indexes 1 and 2, the split starts at index 1 with a count of
						// 2, and any later requested date stays in the dates list.
						if ((-1 != (firstDateInRunIndex)) && (listSize != ((lastDateInRunIndex - firstDateInRunIndex) + 1))) {
							results[0] = firstDateInRunIndex;
							newDocs = NoticeEvent.splitChildDocument(slave, cs, results, listSize, ((lastDateInRunIndex - firstDateInRunIndex) + 1));
						}
					}
					return newDocs;
				} // if listsize>1
				// A document with one date needs no split, so its date is simply marked as
				// handled.
				if (!listCalendarDates.isEmpty()) {
					// only one date in the document, so it is handled as is
					dates.remove(listCalendarDates.get(0));
				}
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 4069, 0, "Null input child document or no dates to process.");
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "Event", "createMultipleChildren", 4074, 0,
					"Exception processing calendar action from device. " + ex.toString());
			}
		}
		return newDocs;
	}
	private class AttendeeChangesAS {
		AlarmInfo _alarm = null;
		String _status = "";
		String _mPrivate = "";
		public AttendeeChangesAS(AlarmInfo alarm, String status, boolean mPrivate) {
			if ((null != alarm) && (null != alarm.toTSSAlarm())) {
				_alarm = alarm;
			}
			// FREE is folded into TENTATIVE, so both map to the same key and are written
			// identically by modifyDocument.
			if (((null != status) && "FREE".equals(status)) || ("TENTATIVE".equals(status))) {
				_status = "TENTATIVE";
			}
			if ("declined".equals(status)) {
				_status = "declined";
			}
			if (mPrivate) {
				_mPrivate = "1";
			}
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AttendeeChangesAS)) {
				return false;
			}
			final AttendeeChangesAS oa = (AttendeeChangesAS) o;
			// This must stay consistent with hashCode, because instances are grouped as keys of
			// the changedInstances map.
			return (_status.equals(oa._status)) && ((((null != _alarm) && _alarm.equals(oa._alarm)) || ((null == _alarm) && (null == oa._alarm))) && _mPrivate.equals(oa._mPrivate));
		}
		@Override
		public int hashCode() {
			if (null != _alarm) {
				// _alarm is only kept when toTSSAlarm() was non-null in the constructor, so these
				// calls cannot see a null alarm.
				return (_alarm.toTSSAlarm().getTime() + _alarm.toTSSAlarm().getType() + _status + _mPrivate).hashCode();
			}
			return (_status + _mPrivate).hashCode();
		}
		public void modifyDocument(final Document doc, final ContentStore cs) {
			try {
				// A declined instance is turned into a Notice with NoticeType "R" and loses its
				// CalendarDateTime, so it drops out of the calendar dates.
				if ("declined".equals(_status)) {
                    final Locale userLocale = cs.getCafSession().getLocale();
					cs.removeField(doc, "CalendarDateTime");
					cs.setField(doc, "_ViewIcon", 38);
					cs.setField(doc, "Form", "Notice");
					cs.setField(doc, "Subject", MsgResource.getDeviceMessage("ESM_DEVICE_120", userLocale,
                                cs.getFieldAsString(doc, "Topic")));
					cs.setField(doc, "NoticeType", Character.valueOf('R').toString());
				} else if (_status.equals("TENTATIVE")) {
					cs.setField(doc, "BookFreeTime", "1");
					cs.setField(doc, "$BusyPriority", "2");
				} else  if (_status.equals("FREE")) {
					cs.setField(doc, "BookFreeTime", "1");
					cs.setField(doc, "$BusyPriority", "2");
				} else {
					cs.setField(doc, "BookFreeTime", "");
					cs.setField(doc, "$BusyPriority", "1");
				}
				if (null != _alarm){
					_alarm.toDocument(doc, cs);
				} else {
					cs.setField(doc, "Alarms", "");
					cs.setField(doc, "$AlarmDisabled", "1");
					if (cs.hasField(doc, "$Alarm")) {
						cs.removeField(doc, "$Alarm");
					}
				}
				if (_mPrivate.equals("1")) {
					cs.setField(doc, "OrgConfidential", "1");
					cs.removeField(doc, "$PublicAccess");
				} else {
					cs.setField(doc, "OrgConfidential", "");
					cs.setField(doc, "$PublicAccess", "1");
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "Event$AttendeeChangesAS", "modifyDocument", 4200, 0, "Error updating document", ex);
				}
			}
		}
	}

    /**
     * getDCADocumentWithAttachments
     * @param entry the TSS entry
     * @param document the domino document
     * @param cs
     * @return DCADocument object containing info about attachments
     * @throws CAException
     */
    public static DCADocument getDCADocumentWithAttachments(final Entry entry, final Document document, final ContentStore cs)
            throws CAException {
        // $BODY is used unless the document has a Body item.
        String bodyItemName = "$BODY";
        if (cs.hasField(document, "Body")) {
            bodyItemName = "Body";
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "getDCADocumentWithAttachments", 4218, 0,
                    "Getting attachments from document's " + bodyItemName + " for UNID " + entry.getGUID());
        }
        final DCADocument dcaDocument =
                new DCADocument(cs.getServerName(), cs.getDatabaseName(),
                        cs.getGUID(document), cs.getCafSession().supportsVerseCalendarRichText(),
                        !cs.getCafSession().supportsVerseCalendarRichText(), false, cs.getCafSession(), entry.getInfoType());
        dcaDocument.setItemName(bodyItemName);
        dcaDocument.setWantsAttachments(true);
        /*
         * Get the size of the document so the CA can know how much it's affecting the heap
         */
        dcaDocument.setDocSize(cs.getDocumentSize(document));
        /*
         * Get the body in HTML. This will populate the attachments of dcaDocument.
         */
        Dispatch.getNativeAccess().convertBodyToHtml(dcaDocument);
        // Fill attachments to dcadocument
        cs.getAttachment(dcaDocument);

        if (null != dcaDocument.getAttachments() && !(dcaDocument.getAttachments().isEmpty())) {
            if (XLog.isLoggable(XLog.FINEST)) {
                final List<AttachmentObj> attachList = dcaDocument.getAttachments();
                if (attachList != null && !attachList.isEmpty()) {
                    final StringBuilder buffer = new StringBuilder(256);
                    buffer.append("Found ");
                    buffer.append(attachList.size());
                    buffer.append(" attachments:");
                    for (AttachmentObj attach : attachList) {
                        buffer.append(" [name=");
                        buffer.append(attach.getName());
                        buffer.append(", size=");
                        buffer.append(attach.getSize());
                        buffer.append(']');
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "Event", "getDCADocumentWithAttachments", 4247, 0, buffer.toString());
                    }
                }
            }
        }
        return dcaDocument;
    }

    public void setEventAttachments(final List<AttachmentObj> newAttachmentList) {
        // A null list is ignored, so the field never becomes null through this setter.
        if (newAttachmentList != null) {
            this.eventAttachmentList = newAttachmentList;
        }
    }

    public List<AttachmentObj> getEventAttachments() {
        return this.eventAttachmentList;
    }
    
    /**
     * Check if the client wants all the events retrieved with the bodies in html
     */
    private static boolean shouldGetHtml(final ContentStore cs, final Document document, final DeviceType devType) throws CAException {
        if (devType != null) {
            // Outlook SyncML gets HTML only for appointments with the gatekeeper feature on, and
            // other Outlook clients get HTML only for notices. All other clients depend on
            // rich-text support.
            if (devType.isOutlookSyncMLDevice()) {
                return "Appointment".equalsIgnoreCase(cs.getFieldAsString(document, "Form")) &&
                            Gatekeeper.IMSMO_X_ALT_DESC.isFeatureEnabled();
            } else if (devType.isOutlookDevice()) {
                return "Notice".equalsIgnoreCase(cs.getFieldAsString(document, "Form"));
            } else {
                return cs.getCafSession().supportsVerseCalendarRichText();         
            }
        }
        return false;
    }
}
