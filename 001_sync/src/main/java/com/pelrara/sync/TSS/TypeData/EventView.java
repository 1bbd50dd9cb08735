/*
 * Wraps one TSSEvent and answers common questions about it by delegating each getter to the
 * wrapped event, choosing the effective start time along the way. The two-argument constructor can
 * also repair the wrapped event's attendees from an older copy of the event before any getter is
 * called.
 */
package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.Iterator;
import java.util.List;

/**
 * Utility view of the {@link TSSEvent} object. Simplifies some common uses, like getting the effective date and time of
 * the event.
 */
public final class EventView {
	public static final int TRANSPARENCY_TRANSPARENT = 128;

	public static final int TRANSPARENCY_OPAQUE = 0;

	public static final byte PRIORITY_HIGH = 1;

	private final TSSEvent m_baseEvent;

	public EventView(final TSSEvent baseEvent) {
		Assertion.isNotNull(baseEvent);
		m_baseEvent = baseEvent;
	}

	public EventView(final TSSEvent baseEvent, final TSSEvent oldBaseEvent) {
		Assertion.isNotNull(baseEvent);
		Assertion.isNotNull(oldBaseEvent);
		m_baseEvent = baseEvent;

		// When the new event's attendees are not valid, they are cleaned up and then each attendee
		// of the old event is added, in the old list's order.
		if (!m_baseEvent.isValidAttendees()) {
			m_baseEvent.cleanupAttendees();

			List<BaseMember> attendees = oldBaseEvent.getAttendees();
			for (Iterator<BaseMember> enumeration = attendees.iterator(); enumeration.hasNext();) {
				BaseMember mem = enumeration.next();
				m_baseEvent.addAttendee(mem);
			}
		}
	}

	/**
	 * @return Returns the appropriate start datetime of the event.
	 */
	public TSSDateFormat getStartDateTime() {
		// A valid exception time takes precedence over the regular start.
		if (m_baseEvent.isValidExceptionTime()) {
			return m_baseEvent.getExceptionDateTime();
		} else {
			return m_baseEvent.getStartDateTime();
		}
	}

	public List<BaseMember> getAttendees() {
		return m_baseEvent.getAttendees();
	}

	public long getDuration() {
		return m_baseEvent.getDuration();
	}

	public String getSummary() {
		return m_baseEvent.getSummary();
	}

	public String getLocation() {
		return m_baseEvent.getLocation();
	}
}
