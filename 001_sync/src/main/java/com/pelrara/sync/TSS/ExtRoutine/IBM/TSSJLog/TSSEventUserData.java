/*
 * Renders a TSSEvent as a multi-line text record for the sync log, applying the session's privacy
 * settings. toString first passes subject, location and description through a ViewManager. Using
 * the default CAF checker, it either prints each value or replaces it with a marker and the
 * value's length. That view is appended to a buffer constructed with the logger's maximum trace
 * record size. buildRepresentation then appends timestamps, dates, scheduling fields, alarms,
 * recurrences and attendees into the same buffer, and renders each exception event by recursion.
 */
package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ConstrainedStringBuilder;
import com.pelrara.sync.util.ISyncLogUserData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public class TSSEventUserData implements ISyncLogUserData {

    /**
     * Held for the object's lifetime; each toString call reads the event's values at that moment,
     * not at construction.
     */
    private final TSSEvent tssEvent;
    /**
     * Constructor for TSSEventUserData class.
     *
     * @param _tssEvent TSSEvent to be represented as a string.
     */
    public TSSEventUserData(TSSEvent _tssEvent) {
        tssEvent = _tssEvent;
    }

    /**
     * Returns a string representation of a TSSEvent.
     * Uses the privacy settings to marshall the data.
     * Uses the view record to marshall the data.
     *
     * @param privacyInfo     privacy settings to use in this view
     * @return String a string representation of this TSSEvent
     * @see com.pelrara.sync.util.ISyncLogUserData#toString(com.pelrara.sync.caf.SessionPrivacyInfo)
     */
    @Override
    public String toString(SessionPrivacyInfo privacyInfo) {

        // field types: -256 subject, -261 location, -260 description
        ViewManager view = new ViewManager(privacyInfo,
                                          ViewManager.getDefaultView());
        // Each label ends in " : " and the default view adds " = ". A private 12-character subject
        // therefore appears as "SUBJECT :  = @@@ Sensitive Data Removed @@@ Length: 12", and a
        // public one as "SUBJECT :  = " followed by the value.
        view.processView(-256   , "SUBJECT : "  , tssEvent.getSubject());
        view.processView(-261  , "LOCATION : " , tssEvent.getLocation());
        // When the description is null, the summary is shown under the DESCRIPTION label instead,
        // and a private view then reports the summary's length.
        view.processView(-260      , "DESCRIPTION : ", (tssEvent.getDescription() == null ? 
                                                                                tssEvent.getSummary() : tssEvent.getDescription()));

        // The ViewManager keeps its own buffer; its text is copied in first, so the
        // privacy-checked fields lead the record.
        ConstrainedStringBuilder strBuf = 
            new ConstrainedStringBuilder(XLogManager.getInstance().
                                         getMaxTraceRecordSize());
        strBuf.append(view.getString());
        buildRepresentation("", tssEvent, strBuf, privacyInfo);
        return strBuf.toString();
    }

    /**
     * <p>Builds a string representation of a TSSEvent.</p>
     *
     * <p>Uses the optional params to build the string representation.</p>
     *
     * @param indent optional indentation settings.
     * @param _tssEvent TSSEvent object to be represented.
     * @param strBuf buffer to store the representation.
     * @param privacy privacy settings to use.
     */
    private void buildRepresentation(String indent, TSSEvent _tssEvent,
                                     ConstrainedStringBuilder strBuf,
                                     SessionPrivacyInfo privacy) {
        // Written with an empty prefix whatever indent is passed in.
        _tssEvent.dumpValidFields("", strBuf);
        
        // This one GMT calendar is handed to whichever of the due-date or end-date getters runs
        // below.
        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        strBuf.
            append(indent).
            append("CREATED TIME : " + _tssEvent.getCreatedTime().toString()).
            append("\n");

        strBuf.
            append(indent).
            append("LAST-MOD TIME : " + _tssEvent.getLastModTime().toString()).
            append("\n");

        // Start, completed and due dates are printed only when present, while the exception date
        // time is printed unconditionally.
        if (_tssEvent.hasStartDate()) {
            strBuf.
                append(indent).
                append("START-DATE : " + _tssEvent.getStartDateTime().toString()).
                append("\n");
        }

        strBuf.
            append(indent).
            append("EXCEPTION DATE TIME : " + _tssEvent.getExceptionDateTime().
                   toString()).
            append("\n");

        // Exactly one of DUE-DATE or END-DATE is written: events with a due date print it, and all
        // others print the end date.
        if (_tssEvent.hasDueDate()) {
            strBuf.
                append(indent).
                append("DUE-DATE : " + _tssEvent.getDueDateTime(reUse).
                       toString()).
                append("\n");
        } else {
            strBuf.
                append(indent).
                append("END-DATE : " + _tssEvent.getEndDateTime(reUse).
                       toString()).
                append("\n");
        }

        strBuf.
            append(indent).
            append("DURATION : " + _tssEvent.getDuration()).
            append("\n");

        strBuf.
            append(indent).
            append("CATEGORY : " + _tssEvent.getCategory().toString()).
            append("\n");

        strBuf.
            append(indent).
            append("PRIORITY : " + _tssEvent.getPriority()).
            append("\n");

        strBuf.
            append(indent).
            append("STATUS : " + _tssEvent.getStatus()).
            append("\n");

        strBuf.
            append(indent).
            append("NOTICETYPE : " + _tssEvent.getNoticeType()).
            append("\n");

        strBuf.
            append(indent).
            append("SECURITY LEVEL : " + _tssEvent.getSecurityLevel()).
            append("\n");

        strBuf.
            append(indent).
            append("EVENTID : " + _tssEvent.getEventID()).
            append("\n");

        strBuf.
            append(indent).
            append("ALTEVENTID : " + _tssEvent.getAlternateEventID()).
            append("\n");

        strBuf.
            append(indent).
            append("TIMEZONE : " + _tssEvent.getTimeZone());
        strBuf.append("\n");

        if (_tssEvent.hasCompletedDate()) {
            strBuf.
                append(indent).
                append("COMPLETED : " + _tssEvent.getCompletedDateTime()).
                append("\n");
        }

        strBuf.
            append(indent).
            append("ALARM COUNT : " + _tssEvent.getAlarmCount()).
            append("\n");
        Iterator<TSSAlarm> iterAlarms = _tssEvent.getAlarmList().iterator();
        while (iterAlarms.hasNext()) {
            String reminderString = null;
            // reminderString stays null only when the session has privacy turned off; otherwise
            // each alarm dump is passed the removal marker.
            if (privacy.isNoPrivacyEnabled() == false)
                reminderString = "@@@ Sensitive Data Removed @@@";
            iterAlarms.next().getDebuggingDump("\t", strBuf, reminderString);
        }

        // The three list headers below are appended without indent, so even inside an exception
        // they start at column zero, while their entries are dumped with a tab.
        strBuf.
            append("RECURRENCE SIZE : " + _tssEvent.getRecurringCount()).
            append("\n");
        Iterator<TSSRecurring> iterRecurring = _tssEvent.getRecurringList().iterator();
        while (iterRecurring.hasNext()) {
            iterRecurring.next().getDebuggingDump("\t", strBuf);
        }

        strBuf.
            append("EXCEPTIONS SIZE : " + _tssEvent.getExceptionCount()).
            append("\n");
        // Each exception is rendered by recursion with a fixed one-tab indent, so nested
        // exceptions are indented no deeper than their parent; the same privacy settings carry
        // through to their alarms.
        Iterator<TSSEvent> iterExc = _tssEvent.getExceptionList().iterator();
        while (iterExc.hasNext()) {
            buildRepresentation("\t", iterExc.next(), strBuf, privacy);
        }

        strBuf.
            append("ATTENDEES SIZE : " + _tssEvent.getAttendeesCount()).
            append("\n");
        // Attendees, like recurrences above, are dumped without the privacy settings being passed
        // to them.
        Iterator<BaseMember> iterAttendees = _tssEvent.getAttendeeList().iterator();
        while (iterAttendees.hasNext()) {
            iterAttendees.next().getDebuggingDump("\t", strBuf);
        }
    }
}
