/*
 * Applies the outcome of recurrence analysis to a recurring master event, which is changed in
 * place. updateEvent runs three passes in a fixed order: cancelled dates become cancelled
 * instances, instances that differ from the master become exceptions, and reschedules become
 * exceptions. The later passes look up instances in a map keyed by start time that the second pass
 * builds, so reschedules must be handled after it. The private equals compares an instance with
 * the master field by field.
 */
package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Contains logic to figure out whether event instance that is coming from
 * notes is an exception, rescheduled in future or nothing special.
 */
final class EventSolver {
    private final TSSEvent mainEvent;
    private final List<TSSEvent> actualEvents;
    /**
     * Dates in cancels and hits are instance start times. Each hit date and each reschedule's new
     * date must match the start of one event in actualEvents, because they are looked up in a map
     * built from those starts.
     */
    private final Set<Date> cancels;
    private final Set<RecurrenceSolver.Reschedule> reschedules;
    private final Set<Date> hits;

    EventSolver(TSSEvent mainEvent, List<TSSEvent> actualEvents, Set<Date> cancels,
            Set<RecurrenceSolver.Reschedule> reschedules, Set<Date> hits) {
        this.mainEvent = mainEvent;
        this.actualEvents = actualEvents;
        this.cancels = cancels;
        this.reschedules = reschedules;
        this.hits = hits;
    }

    /**
     * Must be called at most once per master: each call adds cancels and exceptions to mainEvent
     * again, and it changes the actual events it promotes.
     */
    @SuppressWarnings("Unused")
    void updateEvent() {
        // cancels
        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        TSSEvent cancelledEvent = null;
        // Each cancelled date becomes a stub that carries only the all-day flag, the start and the
        // master's time zone. The single GMT calendar reUse is shared by every date conversion in
        // this method, including those in the reschedule pass.
        for (Date canceledDate : cancels) {
            cancelledEvent = new TSSEvent();
            cancelledEvent.setIsAllDay(mainEvent.getIsAllDay());
            // Set the instances startDateTime and timezone object.
            cancelledEvent.setStartDateTime(EventUtil.javaDate2TssDate(canceledDate, reUse));
            cancelledEvent.setTZObject(mainEvent.getTZObject());
            mainEvent.cancelSingleEvent(cancelledEvent);
        }

        // In a HashMap, a later instance with the same start replaces an earlier one, so the last
        // event in actualEvents wins.
        Map<Date, TSSEvent> actualEventMap = new HashMap<Date, TSSEvent>();
        List<BaseMember> commonAttendees = mainEvent.getAttendees();
        CAFSession cafSession = Dispatch.getDispatchThreadData().getCAFSession();
        // With no CAF session the attendee pruning below is skipped, and so is the EAS16 behaviour
        // further down.
        boolean isOutlook = cafSession != null && cafSession.getTssDeviceType().isOutlookDevice();
        for (TSSEvent actualEvent : actualEvents) {
            Date startDateTime = EventUtil.tssDate2JavaDate(actualEvent.getStartDateTime());
            actualEventMap.put(startDateTime, actualEvent);

            // For Outlook clients below version 14040, drop from the master's
            // attendee list every attendee that is missing from this instance
            // (attendee names are compared without their domain).
            if (isOutlook &&
                    null != commonAttendees &&
                    Configuration.NTS_MIN_OUTLOOK_VERSION.getInt() < 14040) {
                List<BaseMember> eventAttendees = actualEvent.getAttendees();
                // Walking from the end means remove(i) only shifts entries already checked. For
                // example, with three attendees, removing index 2 leaves indices 1 and 0 untouched
                // for the next steps.
                for (int i=commonAttendees.size()-1; i >= 0; i--) {
                    BaseMember baseMember = commonAttendees.get(i);
                    String attendeeName = baseMember.getName();
                    // Names are compared after stripping the domain, so an attendee matches an
                    // instance attendee with the same local name under a different domain.
                    String a1_name = EventUtil.getNameWithoutDomain(attendeeName, false);

                    boolean found = false;
                    for (BaseMember member : eventAttendees) {
                        String a2_name = EventUtil.getNameWithoutDomain(member.getName(), false);
                        if (a2_name.equals(a1_name)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (XLog.isLoggable(XLog.FINEST))
                        	XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventSolver", "updateEvent",
                        		102, 0,
                        		attendeeName + " not found on instance " + startDateTime);
                        commonAttendees.remove(i);
                    }
                }
            }
        }

        /*
         * For Apple EAS16 devices with meeting status 0 or 1, all instances are added as
         * exceptions when there are reschedules or cancels, the event is all day, or the
         * event has changed; otherwise the first differing instance adds all of them.
         * Other devices add each differing instance as a single exception.
         */

        boolean firstExceptionAddsAll = cafSession != null && cafSession.isAppleEAS16xDevice() &&
                (mainEvent.getMeetingStatus() == 0 ||
                 mainEvent.getMeetingStatus() == 1);

        // Here the whole map and hit set go to addAllExceptions without comparing any instance.
        if (firstExceptionAddsAll &&
            (!reschedules.isEmpty() || !cancels.isEmpty() || mainEvent.isAllDay() ||
            mainEvent.getEAS16EventHasChanged()) ){
        	mainEvent.addAllExceptions(actualEventMap, hits);

        } else {
            // Only hit dates are compared with the master; instances in actualEvents that are not
            // hits are used only by the reschedule pass or addAllExceptions.
            for (Date hitDate : hits) {
                TSSEvent event = actualEventMap.get(hitDate);
                // Calls the private field-by-field comparison below, not Object.equals.
                if (!equals(mainEvent, event)) {
                	// On EAS16 devices, the first hit that differs adds every instance as an
                	// exception and stops the loop.
                	if (firstExceptionAddsAll) {
                		mainEvent.addAllExceptions(actualEventMap, hits);
                		break;
                	} else {
                		// The exception time is the instance's own start, so the exception
                		// replaces the occurrence at that time.
                		event.setExceptionDateTime(event.getStartDateTime());
                		mainEvent.addException(event);
                	}
                }
            }
        }
        // reschedules
        for (final RecurrenceSolver.Reschedule reschedule : reschedules) {
            Date rescheduled = reschedule.getRecurrenceId();
            Date target = reschedule.getNewDate();

            // The twin is the instance found at the new date. For example, with a recurrence id on
            // Monday 10:00 and a new date on Tuesday 10:00, the twin keyed at Tuesday gets
            // exception time Tuesday 10:00 and start Monday 10:00.
            TSSEvent twin = actualEventMap.get(target);
            twin.setExceptionDateTime(twin.getStartDateTime());
            twin.setStartDateTime(EventUtil.javaDate2TssDate(rescheduled, reUse));
            mainEvent.addException(twin);
        }
    }

    /**
     * Returns true only if every checked field matches; the first difference ends the comparison.
     */
    private boolean equals(TSSEvent event1, TSSEvent event2) {
        // Equal alarm counts guarantee that event2 has a first alarm whenever the final check
        // reads event1's.
        if (event1.getAlarmCount() != event2.getAlarmCount()) {
            return false;
        }

        // Because both attendee counts are equal, the loop below checks matches from event1's side
        // only.
        if (event1.getAttendeesCount() != event2.getAttendeesCount()) {
            return false;
        }

        // Attendees with role 64 or 5 are not compared.
        List<BaseMember> event1Attendees = event1.getAttendees();
        List<BaseMember> event2Attendees = event2.getAttendees();

        for (BaseMember attendee1 : event1Attendees) {
            String attendee = attendee1.getName();
            byte role = attendee1.getRole(), status = attendee1.getStatus();

            // Skipped attendees need no counterpart in event2, though they still count toward the
            // attendee count checked above.
            if (64 == role || 5 == role) {
                continue;
            }

            boolean found = false;
            for (int x = 0; x < event2Attendees.size(); x++) {
                BaseMember attendee2 = event2Attendees.get(x);
                String a1_name = EventUtil.getNameWithoutDomain(attendee, false);
                String a2_name = EventUtil.getNameWithoutDomain(attendee2.getName(), false);
                // A match needs the same domain-stripped name, the same role and the same status,
                // so a changed reply status alone makes the instance differ.
                if (a1_name.equals(a2_name) &&
                        role == attendee2.getRole() &&
                        status == attendee2.getStatus()) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }

        // EventUtil.equals is used for values that may be null, here and for the string fields
        // below.
        if (!EventUtil.equals(event1.getCategory(), event2.getCategory())) {
            return false;
        }

        if (event1.getDeleted() != event2.getDeleted()) {
            return false;
        }

        if (event1.getDuration() != event2.getDuration()) {
            return false;
        }

        if (event1.getIsAllDay() != event2.getIsAllDay()) {
            return false;
        }

        if (event1.getPriority() != event2.getPriority()) {
            return false;
        }

        if (event1.getSecurityLevel() != event2.getSecurityLevel()) {
            return false;
        }

        // instances with status 4 or 8 never count as equal
        if (event1.getStatus() != event2.getStatus() || 4 == event2.getStatus() || 8 == event2.getStatus()) {
            return false;
        }

        if (event1.getTransparency() != event2.getTransparency()) {
            return false;
        }

        if (event1.hasDueDate() != event2.hasDueDate()) {
            return false;
        }

        if (event1.isAllDay() != event2.isAllDay()) {
            return false;
        }

        // Trimming means leading or trailing whitespace in a description does not make an instance
        // an exception; a null description stays null.
        String e1_desc = null == event1.getDescription() ? null : event1.getDescription().trim();
        String e2_desc = null == event2.getDescription() ? null : event2.getDescription().trim();

        if (!EventUtil.equals(e1_desc, e2_desc)) {
            return false;
        }

        if (!EventUtil.equals(event1.getLocation(), event2.getLocation())) {
            return false;
        }

        if (!EventUtil.equals(event1.getRelatedTo(), event2.getRelatedTo())) {
            return false;
        }

        if (!EventUtil.equals(event1.getSubject(), event2.getSubject())) {
            return false;
        }

        if (!EventUtil.equals(event1.getSummary(), event2.getSummary())) {
            return false;
        }

        // Attachments are compared through EventUtil.equalsAttachmentObj, not list equality.
        if (!EventUtil.equalsAttachmentObj(event1.getAttachments(), event2.getAttachments())) {
            return false;
        }

        // now compare only the first alarm
        return !(event1.getAlarmCount() > 0) || event1.getAlarm(0).compareTo(event2.getAlarm(0));
    }
}
