package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A task item view of a TSSEvent task, supporting dueDate, categories, priority on top
 * summary, description and, complete status.
 */
public final class TaskView {
	/**
	 * Category values.
	 */
	public static final int CATEGORY_PERSONAL = 1;
	public static final int CATEGORY_BUSINESS = 2;
	public static final int CATEGORY_OTHER = 3;


	/**
	 * Task priorities.
	 */
	public static final int PRIORITY_LOW = 3;
	public static final int PRIORITY_MEDIUM = 2;
	public static final int PRIORITY_HIGH = 1;
	/**
	 * No priority specified
	 */
	public static final int PRIORITY_NONE = 99;


	/**
	 * Completion status filter values.
	 */
	public static final int STATUS_ALL = 0;
	public static final int STATUS_INCOMPLETE = 1;
	public static final int STATUS_COMPLETE = 2;

	private final TSSEvent m_event;

	/**
	 * Create a <code>TaskView</code> over a new, empty <code>TSSEvent</code>.
	 */
	public TaskView() {
		m_event = new TSSEvent();
	}

	/**
	 * Create a <code>TaskView</code> from the specified <code>TSSEvent</code>.
	 *
	 * @param calentry              the task.
	 */
	public TaskView(TSSEvent calentry) {
		// The wrapped event must be non-null, because every accessor dereferences it.
		Assertion.isNotNull(calentry);
		m_event = calentry;
	}


	/**
	 * Returns <code>true</code> if the task has a due date, <code>false</code>
	 * otherwise.
	 *
	 * @return <code>true</code> if the task has a due date, <code>false</code>
	 *         otherwise.
	 */
	public boolean getHasDueDate() {
		return m_event.hasDueDate();
	}
	/**
	 * Returns the number of seconds after midnight January 1, 1970
	 * GMT of the due date; or Integer.MAX_VALUE if this
	 * entry has no due date.
	 */
	public long getDueDateInSeconds() {
		// Milliseconds from the GMT start are converted to seconds and then the duration is added.
		// For example, a start of 1,000,000 ms plus a duration of 3600 gives 1000 + 3600 = 4600.
		if (m_event.hasDueDate()) {
			// seconds to GMT is obtained by looking at the
			// start date in GMT
			// and adding the duration, which is in seconds.
			return m_event.getStartDateTime().getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT"))).getTime() / 1000 + m_event.getDuration();

		}
		// Integer.MAX_VALUE is the sentinel meaning no due date, returned as a long.
		return 2147483647L;
	}
	/**
	 * @return Truncated subject of this task if one is set, null otherwise
	 */
	public String getSubject() {
		if (m_event.getSummary() == null) {
			return null;
		}
		// Subjects are limited to 250 characters. Longer ones are cut, not rejected.
		if (m_event.getSummary().length() > 250) {
			return (m_event.getSummary().substring(0, 250));
		} else {
			return m_event.getSummary();
		}
	}
	/**
	 * @return Truncated description of this task if one is set, null otherwise
	 */
	public String getDescriptionTruncated() {
		if (m_event.getDescription() == null) {
			return null;
		}

		// Descriptions are limited to 50000 characters and cut beyond that.
		if (m_event.getDescription().length() > 50000) {
			return (m_event.getDescription().substring(0, 50000));
		} else {
			return m_event.getDescription();
		}
	}

	/**
	 * Return the status of this task, one of STATUS_INCOMPLETE or
	 * STATUS_COMPLETE.
	 * @return one of the two possible status values
	 * @see #STATUS_INCOMPLETE
	 * @see #STATUS_COMPLETE
	 */
	public int getStatus() {
		// event status 2 means completed
		if (2 == m_event.getStatus()) {
			// Only event status 2 counts as complete. Every other value, including unknown ones,
			// maps to incomplete.
			return STATUS_COMPLETE;
		} else {
			return STATUS_INCOMPLETE;
		}
	}

	/**
	 * Return the category string of this task.
	 *
	 * @return category string or null
	 */
	public String getCategory() {
		return m_event.getCategory();
	}

	/**
	 * Return the priority level set of this task: PRIORITY_LOW,
	 * PRIORITY_MEDIUM, or PRIORITY_HIGH. Any other event priority
	 * is returned as PRIORITY_MEDIUM.
	 */
	public int getPriority() {
		final int retval;
		// Event priority 1 maps to high and 3 maps to low. Every other value maps to medium, so
		// PRIORITY_NONE is never returned.
		switch (m_event.getPriority()) {
			case 1:
				retval = PRIORITY_HIGH;
				break;
			case 3:
				retval = PRIORITY_LOW;
				break;
			default:
				retval = PRIORITY_MEDIUM;
		}
		return retval;
	}

	/**
	 * Get the alarm count for this task
	 */
	public int getAlarmCount() {
		return m_event.getAlarmCount();
	}
}
