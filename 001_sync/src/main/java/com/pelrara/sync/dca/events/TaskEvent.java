package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import lotus.domino.Document;

/**
 * A to do (Domino form "Task"): an event whose other date is the due date. The start and the
 * due date are both optional.
 */
public class TaskEvent extends Event implements Cloneable {

    TaskEvent() {
    }

    /**
     * The due date, a day later when it lies before the start.
     */
    Date getDueDateTime() {
        // The due date is not stored shifted: it is worked out from the start on every call, so a
        // later change of the start changes the due date returned.
        return getOtherDateTime(getStartDateTime(), otherDateTime);
    }

    @Override
    public Date getOtherDateTime() {
        return getDueDateTime();
    }

    @Override
    void setOtherDateTime(TSSEvent tssEvent) {
        if (null != tssEvent && tssEvent.hasDueDate()) {
            // The TSS date is read through a GMT calendar, so the conversion does not depend on
            // the server's default time zone.
            setOtherDateTime(EventUtil.tssDate2JavaDate(tssEvent.getDueDateTime(new GregorianCalendar(TimeZone.getTimeZone("GMT")))));
        } else {
            // The cast picks the Date overload. A bare null would match both setOtherDateTime
            // overloads and not compile.
            setOtherDateTime((Date) null);
        }
    }

    @Override
    void setOtherDateTime(Date newOtherDateTime) {
        otherDateTime = newOtherDateTime;
    }

    @Override
    boolean hasStartDate(TSSEvent tssEvent) {
        // A start flag without a start value counts as no start date.
        return tssEvent.hasStartDate() && (null != tssEvent.getStartDateTime());
    }

    @Override
    boolean hasOtherDate(TSSEvent tssEvent) {
        return tssEvent.hasDueDate();
    }

    @Override
    boolean isCalendar() {
        return false;
    }

    @Override
    boolean isTask() {
        return true;
    }

    @Override
    public Event createChild() {
        return new TaskEvent();
    }

    /** Returns the name of the Domino form for the to do. */
    @Override
    public String getFormName() {
        return "Task"; //$NON-NLS-1$
    }

    @Override
    protected Object clone() {
        // createChild always returns a TaskEvent, so the cast holds. The due date is cloned so the
        // copy and this event never share one mutable Date.
        TaskEvent newEvent = (TaskEvent) createChild();
        if (null != otherDateTime) {
            newEvent.setOtherDateTime((Date) otherDateTime.clone());
        }
        return super.clone(newEvent);
    }

    /**
     * Reads the due date of the document (DueDateTime), then the fields common to all events.
     */
    @Override
    void init(EventContainer _eventContainer, Entry entry, Document document, ContentStore cs) throws CAException {
        setOtherDateTime(cs.getFieldAsDate(document, "DueDateTime"));
        super.init(_eventContainer, entry, document, cs);
    }

    /**
     * Writes the form of the entry, the due date of a single to do (the dates of a repeating one
     * are written per child by the event container), then the fields common to all events.
     */
    @Override
    void toDomino(Entry entry, Document document, ContentStore cs, boolean needsMerge, boolean isSingleEvent)
            throws CAException, ComponentStoppedException {
        cs.setField(document, "Form", entry.getDocFormName()); //$NON-NLS-1$
        // A merged document or a repeating to do keeps its due fields as they are here.
        if (isSingleEvent && !needsMerge) {
            Date due = getDueDateTime();
            if (null != due) {
                cs.setField(document, "DueDateTime", due, timezone);
                cs.setField(document, "DueDate", due, timezone);
                cs.setField(document, "DueTime", due, timezone);
            } else {
                // With no due date all three fields are removed, so a due date cleared on the
                // device does not stay in the document.
                cs.checkAndRemoveField(document, "DueDateTime");
                cs.checkAndRemoveField(document, "DueDate");
                cs.checkAndRemoveField(document, "DueTime");
            }
        }
        super.toDomino(entry, document, cs, needsMerge, isSingleEvent);
    }

    /**
     * Fills the TSS to do: its start and due dates (each only when it has one), then the fields
     * common to all events.
     */
    @Override
    void toTSSEvent(TSSEvent tssEvent) {
        // One GMT calendar serves both conversions.
        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (null != getStartDateTime()) {
            tssEvent.setStartDateTime(EventUtil.javaDate2TssDate(getStartDateTime(), reUse));
            tssEvent.setHasStartDate(true);
        } else {
            // Each flag is set either way, so the TSS event never keeps a flag from before this
            // call.
            tssEvent.setHasStartDate(false);
        }
        Date due = getDueDateTime();
        if (null != due) {
            tssEvent.setDueDateTime(EventUtil.javaDate2TssDate(due, reUse));
            tssEvent.setHasDueDate(true);
        } else {
            tssEvent.setHasDueDate(false);
        }
        super.toTSSEvent(tssEvent);
    }

    @Override
    public String toString(SessionPrivacyInfo privacySettings) {
        // crlf ends the line like the other lines of the event's text.
        return super.toString(privacySettings) + "DueDateTime: " + getDueDateTime() + crlf;
    }
}
