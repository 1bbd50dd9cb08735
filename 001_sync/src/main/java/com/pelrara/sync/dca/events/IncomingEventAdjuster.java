/*
 * Checks and corrects a calendar event or task that a device sent, before it is written to the
 * Domino store, and compares it with the stored version when there is one. The constructor decides
 * whether a stored version exists, meaning an existing entry with a master document. adjust() then
 * loads that version through EventContainer, keeps its sequence values and original principal and
 * chair, and runs the all-day, repeat and repeating-task start-date checks in that order, each
 * later check only while the event is still writable. Callers read the outcome through flags and
 * getters. adjustAttachments relies on the existing event list that adjust() loads, so it belongs
 * after adjust().
 */
package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.Document;

/** Change incoming TSSEvent in various ways.
*/
public class IncomingEventAdjuster {
    /**
     * The incoming event; the checks change it in place by forcing all-day flags, removing
     * exceptions, adding a repeat rule or setting a start date.
     */
    private final TSSEvent tssEvent;
    private final Entry entry;
    /**
     * The stored version as a TSSEvent; it is set only inside adjust() when compareToServerVersion
     * is true and stays null otherwise, so every use of it is guarded by that flag or a null
     * check.
     */
    private TSSEvent existingTSSEvent;
    /**
     * Events of the stored entry with the master at index 0, which is why the exception loop in
     * adjustAttachments starts at 1; an empty list makes adjustAttachments treat the event as new.
     */
    private List<Event> existingEventList = new ArrayList<Event>();
    /**
     * Starts true and is cleared by any failed check or by an exception in adjust(); after it is
     * cleared, the later checks in adjust() are skipped.
     */
    private boolean eventCanBeWrittenToDomino = true;
    /**
     * Each check overwrites this, so only the last message set survives; the exception-removal
     * path in checkAllDayFlag sets a message but leaves the event writable.
     */
    private String userErrorMessage = null;
    private boolean eventWasAdjusted = false;
    /**
     * Set only in checkRepeats when the repeat rule or the instance dates vanished on an owned
     * appointment or meeting from a SyncML Android or Apple device; reported through
     * deleteFromOwner().
     */
    private boolean repeatEventDeleted = false;
    /**
     * True only for an existing entry that has a master document; every comparison with the stored
     * event depends on this flag.
     */
    private final boolean compareToServerVersion;

    /**
     * These three Values are filled by calculateSeqValues in adjust() and may be raised in
     * checkRepeats; the getters return these same objects, so callers see any in-place changes.
     */
    private final Value meetingSeqList = new Value(7);
    private final Value meetingSeqNumber = new Value(5);
    private final Value meetingUpdateSeq = new Value(5);
    /**
     * Per-instance sequence data keyed by instance date, where each list holds the change list at
     * index 0, the update sequence at 1 and the sequence number at 2; it stays null for new
     * entries.
     */
    private ParticipantSeqValues participantSeqValues = null;
    private Value origPrincipal = null;
    private Value origChair = null;

    /**
    @param tssEvent TSSEvent created from device send.
    @param entry Notes document.
    */
    public IncomingEventAdjuster(TSSEvent tssEvent, Entry entry) {
        this.tssEvent = tssEvent;
        this.entry = entry;
        // Equivalent to !(isNewEntry() || masterDoc == null): a stored version is compared only
        // when the entry exists and has a master document.
        compareToServerVersion = entry.isNewEntry() || entry.getMasterDoc() == null ? false: true;
    }

    public boolean canEventBeWrittenToDomino() {
        return eventCanBeWrittenToDomino;
    }

    /**
     * Reports the deletion decision made in checkRepeats; it is only meaningful after adjust() has
     * run.
     */
    public boolean deleteFromOwner() {
        return repeatEventDeleted;
    }

    public String getUserErrorMessage() {
        return userErrorMessage;
    }

    public boolean wasEventAdjusted() {
        return eventWasAdjusted;
    }

    /**
     * Returns the field itself, not a copy, so it reflects changes made during checkRepeats.
     */
    public Value getSeqList() {
        return meetingSeqList;
    }

    public ParticipantSeqValues getParticipantSeqValues() {
        return participantSeqValues;
    }

    public Value getSeqNumber() {
        return meetingSeqNumber;
    }

    public Value getUpdateSeq() {
        return meetingUpdateSeq;
    }

    public Value getOrigPrincipal() {
        return origPrincipal;
    }

    public Value getOrigChair() {
        return origChair;
    }

    /**
     * Also returns true for an existing entry without a master document, because it is derived
     * from compareToServerVersion rather than from entry.isNewEntry().
     */
    public boolean isNewEntry() {
        return compareToServerVersion == false;
    }

    /**
     * Must run before the getters are read; it is final, so subclasses cannot reorder the checks.
     */
    public final void adjust() {
        try {
            boolean isMeetingAsOrganizer = false;
            boolean isAppointment = false;
            if (compareToServerVersion) {
                // The stored entry is loaded only when there is something to compare against; for
                // new entries the organizer and appointment flags stay false, which later stops
                // checkRepeats from choosing deletion.
                EventContainer existingEventContainer = new EventContainer();
                existingEventContainer.init(entry);
                isMeetingAsOrganizer = existingEventContainer.isMeetingWithOwnerAsOrganizer();
                isAppointment = existingEventContainer.isAppointment();
                existingTSSEvent = existingEventContainer.toTSSEvent();
                // calculateSeqValues fills the three passed Values with the entry's overall
                // sequence data and returns the per-instance map used in checkRepeats.
                participantSeqValues = existingEventContainer.calculateSeqValues(meetingSeqList, meetingSeqNumber, meetingUpdateSeq, entry);
                List<Event> eventList = existingEventContainer.getEventList();
                existingEventList = eventList;
                if (!eventList.isEmpty()) {
                    // The first event is taken as the master, so the original principal, and the
                    // chair when it is a CalendarEvent, come from it.
                    Event event = eventList.get(0);
                    origPrincipal = event.getPrincipal();
                    if (event instanceof CalendarEvent) {
                        origChair =((CalendarEvent)event).getChair();
                    }
                }
            }
            // The all-day check runs unconditionally because the writable flag starts true; it may
            // remove exceptions before checkRepeats computes instance dates.
            checkAllDayFlag();
            if (eventCanBeWrittenToDomino) checkRepeats(participantSeqValues, isMeetingAsOrganizer, isAppointment);
            // One GMT calendar is created here and reused for every date conversion in the task
            // start-date check.
            if (eventCanBeWrittenToDomino) checkForStartDateOnRepeatingTasks(new GregorianCalendar(TimeZone.getTimeZone("GMT")));

            // mark the entry as having attachments if the existing event or any of its exceptions has one
            if (entry != null && entry.getInfoType() != ActionConstants.FIELD_TYPE_TASK_ID && existingTSSEvent != null){
                // If the master has no attachments, the first exception that has any is enough to
                // flag the entry.
                List<AttachmentObj> attachments = existingTSSEvent.getAttachments();
                if (attachments != null && !attachments.isEmpty()){
                    entry.setHasAttachments(true);
                }
                else{
                    List<TSSEvent> tssExceptions = existingTSSEvent.getExceptionList();
                    for (TSSEvent exception : tssExceptions) {
                        attachments = exception.getAttachments();
                        if (attachments != null && !attachments.isEmpty()){
                            entry.setHasAttachments(true);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from loading or from a check ends up here: the user gets a localized
            // message naming the subject, the log uses the default locale, and the event is
            // blocked from being written.
            userErrorMessage = MsgResource.getDeviceMessage("ESM_DCA_309", entry.getContentStoreContext().getCafSession().getLocale(), tssEvent.getSubject());
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjust",
                        203, 0,
                        MsgResource.getDeviceMessage("ESM_DCA_309", SyncLocale.getDefault(), tssEvent.getSubject()),
                        ex);
            }
            eventCanBeWrittenToDomino = false;
        }
    }

    private final void checkAllDayFlag() {
        //if InfoType == -4 then
        // if events.isAllDay == true then skip
        // else events.isAllDay == false -- set it to true.
        // The same is done for every exception.
        if (entry.getInfoType() == ActionConstants.FIELD_TYPE_TASK_ID ) {
            if(tssEvent.getIsAllDay() == false) {
                tssEvent.setIsAllDay(true);
                eventWasAdjusted = true;
            }
            if (tssEvent.getExceptionCount() > 0) {
                Iterator<TSSEvent> i = tssEvent.getExceptionList().iterator();
                while (i.hasNext()) {
                    TSSEvent exception = i.next();
                    if (exception.getIsAllDay() == false) {
                        exception.setIsAllDay(true);
                        eventWasAdjusted = true;
                    }
                }
            }
        }

        // After a task has been forced to all-day, this comparison uses the forced value; a
        // mismatch with the stored event rejects the whole event instead of removing exceptions,
        // and the method stops here.
        if (compareToServerVersion && existingTSSEvent.getIsAllDay() != tssEvent.getIsAllDay()) {
            userErrorMessage = MsgResource.getDeviceMessage("ESM_DCA_310", entry.getContentStoreContext().getCafSession().getLocale(), tssEvent.getSubject());
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkAllDayFlag",
                        245, 0,
                        MsgResource.getDeviceMessage("ESM_DCA_310", SyncLocale.getDefault(), tssEvent.getSubject()) +
                        "\n TSSEvent=" + tssEvent + "\n existingTSSEvent=" + existingTSSEvent);
            }
            eventCanBeWrittenToDomino = false;
            return;
        } else if (tssEvent.getExceptionCount() > 0) {

            // Exceptions are collected first and removed after the loop, because removing from the
            // list while iterating it would break the iterator.
            List<TSSEvent> exceptionsToRemove = new ArrayList<TSSEvent>();
            Iterator<TSSEvent> i = tssEvent.getExceptionList().iterator();
            while (i.hasNext()) {
                TSSEvent exception = i.next();
                // Example: with an all-day master, an exception with no valid time is turned
                // all-day and kept, while a timed exception with a valid time falls through to the
                // mismatch test and is dropped.
                if (tssEvent.getIsAllDay() && !exception.getIsAllDay()) {
                    //An exception without a valid time follows the all day master.
                    if (!exception.isValidExceptionTime()) {
                        exception.setIsAllDay(true);
                    }
                }
                // This also catches an all-day exception under a timed master; each mismatch
                // replaces the message but leaves the event writable.
                if (tssEvent.getIsAllDay() != exception.getIsAllDay()) {
                    // don't stop processing. Just remove the entire exception.
                    exceptionsToRemove.add(exception);
                    userErrorMessage = MsgResource.getDeviceMessage("ESM_DCA_311", entry.getContentStoreContext().getCafSession().getLocale(), tssEvent.getSubject());
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkAllDayFlag",
                                270, 0,
                                MsgResource.getDeviceMessage("ESM_DCA_311", SyncLocale.getDefault(), tssEvent.getSubject()) + " Exception Event=" + exception +  " \n tssEvent=" + tssEvent);
                    }

                    eventWasAdjusted = true;
                }
            }
            // Only the mismatched exceptions are removed; the master and the matching exceptions
            // are sent on.
            tssEvent.getExceptionList().removeAll(exceptionsToRemove);
        }
    }

    /**
     * Rejects or deletes events whose repeat structure no longer fits the stored one, and for a
     * single-rule meeting the owner chairs it raises sequence values according to how many
     * instance dates moved: none, one, or several.
     */
    private final void checkRepeats(ParticipantSeqValues meetingSeqValues, boolean isMeetingAsOrganizer, boolean isAppointment){
        ContentStore cs = entry.getContentStoreContext();
        // The device-type flags steer three decisions below: adding a one-occurrence rule,
        // deletion versus rejection, and whether change fields come from the actual differences.
        boolean asDevice = cs.getCafSession().getTssDeviceType().isActiveSyncDevice();
        boolean isSyncMLDeviceAndroidOrApple = cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple();
        boolean isHTMOClient = cs.getCafSession().getTssDeviceType().isOutlookSyncMLDevice();

        // The server event repeats but the ActiveSync device sent a single instance,
        // so add a repeat rule with one occurrence.
        if (compareToServerVersion && asDevice && tssEvent.getRecurringCount() == 0 && existingTSSEvent.getRecurringCount() > 0) {
            // A rule starting at the instance's own start with a count of one makes the incoming
            // repeat count equal the stored one, so the mismatch test below does not reject the
            // event.
            TSSRecurring tssRecurring = new TSSRecurring();
            tssRecurring.setStartDateTime( new TSSDateFormat( tssEvent.getStartDateTime() ));
            tssRecurring.setFrequency((byte) 1);
            tssRecurring.setCount(1);
            tssRecurring.setInterval(1);
            tssEvent.addRecurring(tssRecurring);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                        302, 0,
                        "Add recurring to single instance since server event is recurring.");
            }
        }

        // The first list holds instance start dates; the second is used as the matching end dates,
        // in the same order.
        List<List<Date>> newDates = EventUtil.calculateInstanceDates(tssEvent);
        List<Date> newInstanceDates = newDates.get(0);
        // Because && binds tighter than ||, this rejects when the repeat counts differ from the
        // stored ones, or when a non-task yields no instance dates at all, even for new entries.
        if (compareToServerVersion && tssEvent.getRecurringCount() != existingTSSEvent.getRecurringCount() ||
            entry.getInfoType() != ActionConstants.FIELD_TYPE_TASK_ID && newInstanceDates.isEmpty()) {

            eventCanBeWrittenToDomino = false;
            // Deletion is chosen only when the event has no repeat rule or no instance dates, is
            // an appointment or an organizer meeting, and comes from a SyncML Android or Apple
            // device; all other cases get an error message.
            if ((0 != tssEvent.getRecurringCount() && !newInstanceDates.isEmpty()) || (!isAppointment && !isMeetingAsOrganizer) || !isSyncMLDeviceAndroidOrApple) {
                userErrorMessage = MsgResource.getDeviceMessage("ESM_DCA_312", entry.getContentStoreContext().getCafSession().getLocale(), tssEvent.getSubject());
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                            327, 0,
                            MsgResource.getDeviceMessage("ESM_DCA_312", SyncLocale.getDefault(), tssEvent.getSubject()));
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                            318, 0,
                            "Event has been deleted by client.");
                }
                // The event stays unwritable; the caller learns of the deletion through
                // deleteFromOwner().
                repeatEventDeleted = true;
            }
            return;

        } else if (compareToServerVersion && tssEvent.getRecurringCount() == 1 && existingTSSEvent.getRecurringCount() == 1) {

            Value repinst = null;
	        try {
				// Reads the master's repeat instance dates and falls back to the repeat dates; a
				// read failure is only logged and leaves repinst null, which skips the rest of the
				// method.
				repinst = cs.getField(entry.getMasterDoc(), "RepeatInstanceDates");
                if(repinst == null) repinst = cs.getField(entry.getMasterDoc(), "RepeatDates");
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
	                XLog.zIMPLerror("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
	                        347, 0, e);
	            }
			}

            if(repinst != null) {

                int numberOfSlots = repinst.getValues().size();
                List<Date> newEndInstanceDates = newDates.get(1);
                int numberOfActualEvents = newInstanceDates.size();
                // Example: 5 stored slots and 6 incoming instances leads to rejection, since the
                // store has no slot for the extra instance.
                if (numberOfActualEvents > numberOfSlots) {
                    userErrorMessage = MsgResource.getDeviceMessage("ESM_DCA_313", entry.getContentStoreContext().getCafSession().getLocale(), tssEvent.getSubject());
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                359, 0,
                                MsgResource.getDeviceMessage("ESM_DCA_313", SyncLocale.getDefault(), tssEvent.getSubject()) + " numberOfSlots= " + numberOfSlots + ", numberOfActualEvents = " + numberOfActualEvents
                                + "\nIncoming TSSEvent = " + tssEvent
                                + "\nexisting entry = " + entry);
                    }
                    eventCanBeWrittenToDomino = false;
                    return;
                }

                List<List<Date>> existingDates = EventUtil.calculateInstanceDates(existingTSSEvent);
                List<Date> existingInstanceDates = existingDates.get(0);

                // An ActiveSync appointment that lost more than one instance is marked as adjusted.
                if (asDevice && isAppointment &&
                    (existingInstanceDates.size() - newInstanceDates.size()) > 1) {
                    // Example: 10 stored instances against 8 incoming gives a difference of 2, so
                    // the event is marked adjusted; a difference of exactly 1 is not.
                    eventWasAdjusted = true;
                }

                // Sequence numbers are only updated for meetings owned by the chair.
                if(compareToServerVersion && null != meetingSeqValues && isMeetingAsOrganizer && !isSyncMLDeviceAndroidOrApple)
                {
                    List<Date> existingEndInstanceDates = existingDates.get(1);
                    // When the stored event is encrypted and the encrypted-notices feature is on,
                    // the third change flag passed to updateCSWSL becomes false.
                    boolean processingEncryptedEvent =  existingTSSEvent.isEncrypted() && Gatekeeper.CALENDAR_ENCRYPTED_NOTICES.isFeatureEnabled();
                    //Online meeting data counts as a changed field for Apple EAS 16.x devices when
                    //video call support is configured.
                    boolean olmUpdated = Configuration.NTS_CALENDAR_VIDEO_CALL_SUPPORT.getBoolean() && cs.getCafSession().isAppleEAS16xDevice() && (existingTSSEvent.isValidOnlineMeeting() || tssEvent.isValidOnlineMeeting());
                    // The number of cancelled instances is only logged; it does not affect the
                    // sequence handling.
                    int numberOfCancels = existingInstanceDates.size() - newInstanceDates.size();
                    if (numberOfCancels > 0) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                382, 0,
                                "chair cancelled " + numberOfCancels + " instances");
                        }
                    }
                    // Copies keep the full incoming order, because removeAll below cuts
                    // newInstanceDates and newEndInstanceDates down to the dates that are not in
                    // the stored series.
                    List<Date> copyNewInstanceDates = new ArrayList<Date>(newInstanceDates);
                    List<Date> copyNewEndInstanceDates = new ArrayList<Date>(newEndInstanceDates);
                    newInstanceDates.removeAll(existingInstanceDates);
                    newEndInstanceDates.removeAll(existingEndInstanceDates);
                    // No new start or end dates means the times stayed put and only content
                    // changed, so every instance gets the same new update sequence.
                    if (newInstanceDates.isEmpty() && newEndInstanceDates.isEmpty()) {
                        // processing as update all
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                593, 0,
                                "processing as update all");
                        }
                        Value maxUpdateSeqNum =  getUpdateSeq();
                        Value maxSeqNum =  getSeqNumber();
                        Value updateSeqNum = (Value)maxUpdateSeqNum.clone();
                        // The new value is one above the larger of the update sequence and the
                        // sequence number. For example, update 3 and sequence 2 give 4; update 2
                        // and sequence 2 give 3.
                        if ((Double)maxUpdateSeqNum.getFirstValue() > (Double)maxSeqNum.getFirstValue()) {
                            updateSeqNum.setValueAt( (Double)maxUpdateSeqNum.getFirstValue() + 1, 0);
                        } else {
                            updateSeqNum.setValueAt( (Double)maxSeqNum.getFirstValue() + 1, 0);
                        }
                        boolean changedFields[] = {true, true, !processingEncryptedEvent, false, olmUpdated};
                        // For this client the first three change flags come from actual
                        // differences: location changed, summary changed ignoring whitespace, and
                        // body included while not encrypted.
                        if (isHTMOClient) {
                            boolean subjectChanged = !StringUtil.equalsIgnoreWhite(tssEvent.getSummary(),existingTSSEvent.getSummary());
                            changedFields[0] = tssEvent.getLocationChanged();
                            changedFields[1] = subjectChanged;
                            changedFields[2] = !processingEncryptedEvent && !tssEvent.getBodyExcluded();
                        }
                        Value cswslList = getSeqList();
                        // The same change-list object is passed to updateCSWSL with the new number
                        // and then stored for every instance.
                        CalendarEvent.updateCSWSL(cswslList, changedFields,
                            ((Double)updateSeqNum.getFirstValue()).intValue());
                        // Only slots 0 and 1 are replaced; each instance keeps its own sequence
                        // number in slot 2.
                        Iterator<Date> index = meetingSeqValues.getKeySet().iterator();
                        while(index.hasNext()) {
                            List<Value> seqValue = meetingSeqValues.get(index.next());
                            seqValue.set(1, updateSeqNum);
                            seqValue.set(0, cswslList);
                        }
                    } else {
                        // More than one moved start or end date means a reschedule of the whole
                        // series.
                        if (newInstanceDates.size() > 1 || newEndInstanceDates.size() > 1) {
                            // processing as reschedule all
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                    400, 0,
                                    "processing as reschedule all");
                            }
                            // seqNum is the meetingSeqNumber field itself, so raising it also
                            // changes what getSeqNumber() returns. For example, update 4 and
                            // sequence 6 give 7.
                            Value updateSeqNum =  getUpdateSeq();
                            Value seqNum =  getSeqNumber();
                            if ((Double)updateSeqNum.getFirstValue() > (Double)seqNum.getFirstValue()) {
                                seqNum.setValueAt( (Double)updateSeqNum.getFirstValue() + 1, 0);
                            } else {
                                seqNum.setValueAt( (Double)seqNum.getFirstValue() + 1, 0);
                            }
                            Value cswslList = getSeqList();
                            boolean changedFields[] = {true, true, !processingEncryptedEvent, false, olmUpdated};
                            CalendarEvent.updateCSWSL(cswslList, changedFields, ((Double)seqNum.getFirstValue()).intValue());
                            Iterator<Date> index = meetingSeqValues.getKeySet().iterator();
                            // Every instance receives the same sequence number, update sequence
                            // and change-list objects.
                            while(index.hasNext()) {
                                List<Value> seqValue = meetingSeqValues.get(index.next());
                                seqValue.set(2, seqNum);
                                seqValue.set(1, updateSeqNum);
                                seqValue.set(0, cswslList);
                            }
                        } else if (newInstanceDates.size() == 1 || newEndInstanceDates.size() == 1) {
                            // processing as reschedule instance
                            Date rescheduleInstance;
                            // When only an end date moved, its position in the full end list gives
                            // the start at the same position. For example, end dates [E1,E2,E3]
                            // with E2 moved select start S2.
                            if (newInstanceDates.size() != 1) {
                               int index = copyNewEndInstanceDates.indexOf(newEndInstanceDates.get(0));
                               rescheduleInstance = copyNewInstanceDates.get(index);
                            } else {
                                rescheduleInstance = newInstanceDates.get(0);
                            }
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                    437, 0,
                                    "rescheduling instance " + rescheduleInstance);
                            }
                            // The date is copied before a matching exception can replace it, so
                            // the nearest-match search can try the original date first.
                            Date rescheduleOrigInstance = (Date)rescheduleInstance.clone();
                            // When the device sent an exception whose exception date equals the
                            // moved date, that exception's start is used as the key instead;
                            // exceptions without a valid start are skipped, since reading their
                            // date would fail.
                            if (tssEvent.getExceptionCount() > 0) {
                                Iterator<TSSEvent> iterator = tssEvent.getExceptionList().iterator();
                                while(iterator.hasNext()) {
                                    TSSEvent ex_tssEvent = iterator.next();

                                    // initialization of Date from TSSDateFormat will throw NPE if
                                    // startDateTime is not set.

                                    if (hasStartDate(ex_tssEvent)) {   //Only should execute if start time is good and the event is generally good!
                                        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                                        Date tssStartDate = ex_tssEvent.getExceptionDateTime().getDate(cal);
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                                447, 0,
                                                "TSS exception date: " + tssStartDate + " processing instance " + rescheduleInstance);
                                        }
                                        if (null != tssStartDate &&
                                            rescheduleInstance.equals(tssStartDate)) {
                                            rescheduleInstance = ex_tssEvent.getStartDateTime().getDate(cal);
                                            if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                                    452, 0,
                                                    "found exception. changed startDate from " + rescheduleInstance + " to " +rescheduleOrigInstance);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // still need to look in map even if there is an exception to get the right position
                            List<Value> reschedSeqValue = meetingSeqValues.get(rescheduleInstance);
                            // Fallback: stored dates missing from the incoming series. For
                            // example, stored [D1,D2,D3] against incoming [D1,D2',D3] leaves just
                            // D2, which is then taken as the instance being moved.
                            if (null == reschedSeqValue) {
                                List<Date> meetingSeqValuesPossible = new ArrayList<Date>(existingInstanceDates);
                                meetingSeqValuesPossible.removeAll(copyNewInstanceDates);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                        475, 0,
                                        "List of existing possible date matches(s) - should be only 1: " + meetingSeqValuesPossible);
                                }
                                if (meetingSeqValuesPossible.size() == 1) {
                                    reschedSeqValue = meetingSeqValues.get(meetingSeqValuesPossible.get(0));
                                } else if (copyNewInstanceDates.size() > 1 && XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                        483, 0,
                                        "Unable to find exact match for date being resheduled: " + rescheduleInstance + " for event " + existingTSSEvent.getEventID());
                                }
                                if (null == reschedSeqValue) {
                                    // now try to find the nearest match
                                    if (meetingSeqValuesPossible.isEmpty()) {
                                        meetingSeqValuesPossible = new ArrayList<Date>(meetingSeqValues.getKeySet());
                                    }
                                    Collections.sort(meetingSeqValuesPossible);
                                    int foundIndex = -1;
                                    // The original date is tried first when it differs from the
                                    // exception-adjusted one, because the map is keyed by stored
                                    // dates.
                                    if (!rescheduleOrigInstance.equals(rescheduleInstance)) {
                                        // try orig instance first
                                        foundIndex = NoticeEvent.findDateMatch(rescheduleOrigInstance, meetingSeqValuesPossible);
                                        if (foundIndex == -1) {
                                            // if orig instance does not match then try with instance
                                            foundIndex = NoticeEvent.findDateMatch(rescheduleInstance, meetingSeqValuesPossible);
                                        }
                                    } else {
                                        foundIndex = NoticeEvent.findDateMatch(rescheduleInstance, meetingSeqValuesPossible);
                                    }
                                    // if no exact match found then pick next or last one
                                    if (foundIndex < 0) {
                                        int index = 0;
                                        Iterator<Date> iterator = meetingSeqValuesPossible.iterator();
                                        while(iterator.hasNext()) {
                                            Date possibleDate = iterator.next();
                                            int compareResult = possibleDate.compareTo(rescheduleInstance);
                                            if (compareResult == 0) {
                                                reschedSeqValue = meetingSeqValues.get(possibleDate);
                                                if (XLog.isLoggable(XLog.INFO)) {
                                                    XLog.zIMPLinfo("com.pelrara.sync.dca.events", "IncomingEventAdjuster","checkRepeats",
                                                        529, 0,
                                                        "Found match for rescheduleInstance(" + possibleDate + ")");
                                                }
                                                break;
                                            } else if (compareResult > 0) {
                                                if(index > 0) {
                                                    reschedSeqValue = meetingSeqValues.get(meetingSeqValuesPossible.get(index-1));
                                                } else {
                                                    reschedSeqValue = meetingSeqValues.get(possibleDate);
                                                }
                                                if (XLog.isLoggable(XLog.INFO)) {
                                                    XLog.zIMPLinfo("com.pelrara.sync.dca.events", "IncomingEventAdjuster","checkRepeats",
                                                        542, 0,
                                                        "Using next date after rescheduleInstance(" + possibleDate + ").");
                                                }
                                                break;
                                            } else {
                                                if (index == meetingSeqValuesPossible.size() - 1) {
                                                    reschedSeqValue = meetingSeqValues.get(possibleDate);
                                                    if (XLog.isLoggable(XLog.INFO)) {
                                                        XLog.zIMPLinfo("com.pelrara.sync.dca.events", "IncomingEventAdjuster","checkRepeats",
                                                            549, 0,
                                                            "Using latest date for rescheduleInstance(" + possibleDate + ")");
                                                    }
                                                }
                                            }
                                            index ++;
                                        }
                                    } else  {
                                        reschedSeqValue = meetingSeqValues.get(meetingSeqValuesPossible.get(foundIndex));
                                    }
                                }
                            }

                            // Only this instance's values change: its sequence number goes one
                            // above the larger of its update sequence and its current number. For
                            // example, update 2 and sequence 5 give 6.
                            if (null != reschedSeqValue) {
                                Value updateSeqNum =  reschedSeqValue.get(1);
                                Value seqNum =  reschedSeqValue.get(2);
                                if ((Double)updateSeqNum.getFirstValue() > (Double)seqNum.getFirstValue()) {
                                    seqNum.setValueAt( (Double)updateSeqNum.getFirstValue() + 1, 0);
                                } else {
                                    seqNum.setValueAt( (Double)seqNum.getFirstValue() + 1, 0);
                                }
                                // don't really need to update this since the sequence number is changing
                                reschedSeqValue.set(2, seqNum);
                                Value cswslList = reschedSeqValue.get(0);
                                boolean[] changedFields = {true, true, !processingEncryptedEvent, false, olmUpdated};
                                // The change list is stored back only when updateCSWSL reports a
                                // change.
                                if (CalendarEvent.updateCSWSL(cswslList, changedFields, ((Double)reschedSeqValue.get(2).getFirstValue()).intValue())) {
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                            577, 0,
                                            "seqList changed");
                                    }
                                    reschedSeqValue.set(0, cswslList);
                                }
                            } else {
                                // No matching instance leaves all sequence values unchanged; the
                                // event stays writable and the miss is only logged.
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkRepeats",
                                        583, 0,
                                        "Unable to find reschedule instance " + rescheduleInstance + " seq number data for event " + existingTSSEvent.getEventID());
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /** If the client sends a repeating task with a due date, but no start date, since the server needs a
     *  start date for recurring tasks, set it to the start date of the recurrence rule and
     *  shift the first alarm accordingly.
     */
    private final void checkForStartDateOnRepeatingTasks(Calendar reUse) {
        // Only repeating tasks with a due date but no start date are changed; every other entry
        // returns untouched.
        if(entry.getInfoType() != ActionConstants.FIELD_TYPE_TASK_ID) return;
        if(tssEvent.getRecurringCount() == 0) return;
        if(tssEvent.hasStartDate()) return;
        if(!tssEvent.hasDueDate()) return;

        if(XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "checkForStartDateOnRepeatingTasks",
                           641, 0,
                           "A repeating task coming from the device has a due date, but not a start date.  This is not a " +
                           "valid task in the Lotus Notes world.  The start date of the task is being set to the start date of the " +
                           "recurrence rule, which is normally the due date.\nIncoming TSSEvent = " + tssEvent);
        }

        // The start date comes from the first repeat rule.
        TSSRecurring recurring = tssEvent.getRecurring(0);
        TSSDateFormat startDate = recurring.getStartFormat();

        // The due date is read before the start is set and written back afterwards, so the value
        // read before the change is what remains.
        TSSDateFormat dueDate = tssEvent.getDueDateTime(reUse);


        tssEvent.setStartDateTime(startDate);
        tssEvent.setHasStartDate(true);

        tssEvent.setDueDateTime(dueDate);

        if(tssEvent.getAlarmCount() > 0) {
            TSSAlarm alarm = tssEvent.getAlarm(0);
            long newStartDate = startDate.getDate(reUse).getTime();
            // Example: a new start of 1,000,000,000,000 ms and an alarm of -900 s give
            // 999,999,100,000 ms, which is stored as 999,999,100 s. Only the first alarm is moved.
            long originalAlarmOffset = 1000L * alarm.getTime();   //the alarm time is originally measured in a number of seconds relative to the task's start date
            long newAlarmOffset = newStartDate + originalAlarmOffset;
            alarm.setTime( (int)(newAlarmOffset / 1000) );
        }
        // Set even when there is no alarm, because the start date itself was changed.
        eventWasAdjusted = true;

    }

    // Removes empty attachments sent by the device for new events; for existing events
    // restores attachment data from the existing event where the device sent none.
    public void adjustAttachments(List<Event> newEventList) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjustAttachments",
                671, 0);
        }

        // Special case for new event
        if (existingEventList.isEmpty()) {
            for (Event newEvent : newEventList) {
                List<AttachmentObj> attachList = newEvent.getEventAttachments();
                List<AttachmentObj> removeList = new ArrayList<AttachmentObj>();
                if (attachList != null && !attachList.isEmpty()) {
                    for (AttachmentObj attach : attachList) {
                        if (attach.getSize() == 0 || attach.getData() == null || attach.getData().length == 0) {
                            if (XLog.isLoggable(XLog.WARNING)) {
                                XLog.zIMPLwarning("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjustAttachments",
                                    685, 0,
                                    "Invalid attachment file is sent by device name=" + attach.getName(), ", size=" + attach.getSize());
                            }
                            removeList.add(attach);
                        }
                    }
                    // The list is written back only when something was removed.
                    if (!removeList.isEmpty()) {
                        attachList.removeAll(removeList);
                        newEvent.setEventAttachments(attachList);
                    }
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjustAttachments",
                    700, 0, "New event");
            }
            return;
        }

        // Without a repeat rule, only the master events are compared; this assumes both lists have
        // at least one entry.
        if (tssEvent.getRecurringCount() == 0) {
            compareEventAttachments(existingEventList.get(0), newEventList.get(0));
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjustAttachments",
                    708, 0, "Single event");
            }
            return;
        }

        // for exceptions
        Event newEvent;
        Date newDate;
        Event existEvent;
        Date existDate;
        // Exceptions are paired by equal start dates, using the first stored match; masters of
        // repeating events are not reconciled here.
        for (int i = 1; i < newEventList.size(); i++) { // master is skipped
            newEvent = newEventList.get(i);
            newDate = newEvent.getStartDateTime();
            List<AttachmentObj> newEventAttachments = newEvent.getEventAttachments();
            // Incoming exceptions without attachments are left as sent.
            if (newEventAttachments == null || newEventAttachments.isEmpty()) {
                continue;
            }

            for (int j = 1; j < existingEventList.size(); j++) { // master is skipped
                existEvent = existingEventList.get(j);
                existDate = existEvent.getStartDateTime();
                if (newDate != null &&
                        existDate != null &&
                        existDate.equals(newDate )) {
                    compareEventAttachments(existEvent, newEvent);
                    break;
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "adjustAttachments",
                730, 0);
        }
    }

    /**
     * Rebuilds the new event's attachment list so that entries the device sent without content are
     * replaced by the stored attachment with the same name; nothing changes when the stored event
     * has no attachment list.
     */
    private void compareEventAttachments(Event oldEvent, Event newEvent) {

        List<AttachmentObj> newEventAttachments = newEvent.getEventAttachments();
        if (newEventAttachments == null || newEventAttachments.isEmpty()) {
            return;
        }


        List<AttachmentObj> oldEventAttachments = oldEvent.getEventAttachments();
        boolean deviceHasFileUpdate = false;
        if (oldEventAttachments != null) {
            if (!newEventAttachments.isEmpty()) {
                // check client has update on file (adding or deleting file)
                for (AttachmentObj attachObject : newEventAttachments) {
                    // The device counts as having sent file content when any attachment has a
                    // nonzero size or non-empty data.
                    if (attachObject.getSize() != 0 || (attachObject.getData() != null && attachObject.getData().length != 0)) {
                        deviceHasFileUpdate = true;
                        break;
                    }
                }
            }

            // check client has update on file OR the attachment lists are not syncronized then compare attachments
            if (deviceHasFileUpdate || newEventAttachments.size() != oldEventAttachments.size()) {

                List<AttachmentObj> tmpArrayList = new ArrayList<AttachmentObj>();
                for (AttachmentObj newAttachment : newEventAttachments) {

                    // Attachments with a size and data are kept as sent. The others are matched
                    // against stored names after MIME decoding, ignoring case. For example, [a.pdf
                    // empty, b.txt with data] against stored [A.PDF, c.doc] gives [stored A.PDF,
                    // b.txt]; unmatched empty entries are dropped.
                    if (newAttachment.getSize() != 0 && newAttachment.getData() != null) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "compareEventAttachments",
                                802, 0,
    			                "Attachment file sent by device. Name=" + newAttachment.getName() + ", size=" + newAttachment.getSize());
                    	}
                        tmpArrayList.add(newAttachment);
                        continue;
                    }

                    // Need to get attachment data from existing event
                    for (AttachmentObj existingAttachment : oldEventAttachments) {

                        String newAttachmentName = MIMEUtil.decodeText(newAttachment.getName());
                        if (newAttachmentName.equalsIgnoreCase(existingAttachment.getName())) {
                            tmpArrayList.add(existingAttachment);
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "compareEventAttachments",
                                    795, 0,
                                    "Get attachment data from existing event. Name=" + existingAttachment.getName() + ", size=" + existingAttachment.getSize());
                            }
                            break;
                        }
                    }
                }
                newEvent.setEventAttachments(tmpArrayList);
            }
        }
    }

    /** Returns true if tEvent is valid for setting a startDateTime.
     @param tEvent The TSSEvent to test.  May be a recurrence or exception.
     @return True if tEvent is valid for set a start date on a recurring event instance.
     */
    protected boolean hasStartDate(TSSEvent tEvent) {

        boolean validStartTime = false;
        // Guards the exception-date matching in checkRepeats: a start must both exist and be a
        // valid start time.
        if (tEvent.getStartDateTime() != null && tEvent.isValidStartTime()) {
            validStartTime = true;
        }

        return validStartTime;
    }

    /**
        Determines if the entry or current entry was "broadcasted"
        @return "1" for broadcasted, "0" for not, "2" for Outlook or a new ActiveSync entry.
    */
    protected String wasBroadcast() {

        // Defaults to "2"; Outlook devices return it at once, without reading any document.
        String rc = "2";
        try{
            ContentStore cs = entry.getContentStoreContext();
            if (cs.getCafSession().getTssDeviceType().isOutlookDevice()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "wasBroadcast",
                        839, 0, "(2)Outlook");
                }
                return rc;
            }
            boolean ASDevice = false;
            if(ActionConstants.SyncProtocol.ACTIVESYNC == cs.getCafSession().getProtocolType()){
                ASDevice = true;
            }
            if( entry.isNewEntry() == false ) {//its not a new event, so go look
                boolean broadcast = false;
                // The first child document's flags are used when there are children; otherwise the
                // master's are used. Broadcast needs Broadcast "1" and IgnoreBroadcast not "1".
                List<Document> children = entry.getSlaveDocs();
                if (null == children) {
                    // An existing entry with neither children nor a master gives "0".
                    if(null != entry.getMasterDoc()){
                        broadcast = "1".equals(cs.getFieldAsString(entry.getMasterDoc(), "Broadcast")) && !"1".equals(cs.getFieldAsString(entry.getMasterDoc(), "IgnoreBroadcast"));
                    }
                 } else {
                    broadcast = "1".equals(cs.getFieldAsString(children.get(0), "Broadcast")) && !"1".equals(cs.getFieldAsString(children.get(0), "IgnoreBroadcast"));
                }
                if( broadcast ) rc = "1";
                else rc = "0";
            } else {
                // New entries keep "2" only under the ActiveSync protocol; all others give "0".
                if (!ASDevice) {
                    rc="0";  //only AS keeps "2" for new entries
                }
            }
        } catch (Exception ex){
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "wasBroadcast",
                    886, 0,
                    "unable to determine broadcast state", ex);
            }
            // Any failure while reading the documents is logged and reported as "0", not
            // broadcast.
            rc = "0";
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.events", "IncomingEventAdjuster", "wasBroadcast",
                889, 0, rc);
        }

        return rc;
    }
}
