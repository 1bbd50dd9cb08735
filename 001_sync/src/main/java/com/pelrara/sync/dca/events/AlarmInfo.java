package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;

import java.util.Date;

import lotus.domino.Document;

/**
 * DCA implementation of an alarm (reminder) of a calendar entry or to do.
 * <p/>
 * The alarm is kept as in a TSSAlarm: a number of seconds before the start of the entry (a
 * positive value fires before the start). In the Domino document it is kept as $AlarmOffset, a
 * number of $AlarmUnit (minutes, hours or days) relative to the start, negative before it; $Alarm
 * and Alarms mark it on and $AlarmDisabled off.
 * <p/>
 * A to do without a start date has no date to count from; its TSS alarm time is then the
 * negated alarm instant in seconds since 1970, and the alarm is kept here as that instant
 * ($AlarmTime in the document).
 */
public class AlarmInfo implements Cloneable {

	private static final String DOM_ALARM = "$Alarm";
	private static final String DOM_ALARMS = "Alarms";
	private static final String DOM_ALARM_DISABLED = "$AlarmDisabled";
	private static final String DOM_ALARM_OFFSET = "$AlarmOffset";
	private static final String DOM_ALARM_UNIT = "$AlarmUnit";
	private static final String DOM_ALARM_TIME = "$AlarmTime";
	private static final String DOM_ALARM_DESCRIPTION = "$AlarmDescription";

	/** Seconds before the start; used when alarmTime is null. */
	private int secondsBeforeStart = 0;
	/** The alarm instant of a to do without a start date, else null. */
	private Date alarmTime = null;
	/** The TSSAlarm type (display, audio, email ...). */
	private byte type = TSSAlarm.ALARM_DISPLAY;
	private String description = null;

	/**
	 * Instances come only from fromTSSAlarm, fromDocument and clone.
	 */
	private AlarmInfo() {
	}

	/**
	 * Builds the alarm from a device alarm.
	 * @param tssAlarm the alarm of the device, may be null
	 * @param startDateTime the start of the entry, null when unknown
	 * @param otherDateTime the end of an event or the due date of a to do, null when unknown
	 * @param isTask true for a to do
	 * @return the alarm, or null when there is none
	 */
	static AlarmInfo fromTSSAlarm(final TSSAlarm tssAlarm, final Date startDateTime, final Date otherDateTime,
			final boolean isTask) {
		if (null == tssAlarm) {
			return null;
		}
		final AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.type = tssAlarm.getType();
		alarmInfo.description = tssAlarm.getData();
		// Only a to do without a start takes the absolute form; an event always counts from its
		// start, even when the start is null. For example, a device time of -1700000000 gives the
		// instant 1700000000 seconds after 1970.
		if (isTask && null == startDateTime) {
			// Without a start the device time is the negated alarm instant.
			alarmInfo.alarmTime = new Date(-1000L * tssAlarm.getTime());
		} else {
			alarmInfo.secondsBeforeStart = tssAlarm.getTime();
		}
		return alarmInfo;
	}

	/**
	 * Reads the alarm of a calendar entry or to do document.
	 * @param document the document
	 * @param cs the content store of the document
	 * @param startDateTime the start of the entry, null when unknown
	 * @param otherDateTime the end of an event or the due date of a to do, null when unknown
	 * @param isTask true for a to do
	 * @param isAnniversary true for an anniversary, whose offset counts from the start of its day
	 * @return the alarm, or null when the document has no enabled alarm
	 * @throws CAException
	 */
	static AlarmInfo fromDocument(final Document document, final ContentStore cs, final Date startDateTime,
			final Date otherDateTime, final boolean isTask, final boolean isAnniversary) throws CAException {
		// The alarm is off when there is no $Alarm item or $AlarmDisabled is "1". Any other value
		// of $AlarmDisabled leaves it on.
		if (!cs.hasField(document, DOM_ALARM) || "1".equals(cs.getFieldAsString(document, DOM_ALARM_DISABLED))) {
			return null;
		}
		final AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.description = cs.getFieldAsString(document, DOM_ALARM_DESCRIPTION);
		if (cs.hasField(document, DOM_ALARM_OFFSET)) {
			final int offset = cs.getFieldAsInteger(document, DOM_ALARM_OFFSET);
			final String unit = cs.getFieldAsString(document, DOM_ALARM_UNIT);
			// Units other than H or D, and a missing unit, are read as minutes.
			int minutes = offset;
			if ("H".equalsIgnoreCase(unit)) {
				minutes = offset * 60;
			} else if ("D".equalsIgnoreCase(unit)) {
				// For example, an offset of -1 day gives -1440 minutes.
				minutes = offset * 24 * 60;
			}
			// The document keeps "before" as negative and TSS as positive, so -15 minutes gives
			// 900 seconds.
			alarmInfo.secondsBeforeStart = -minutes * 60;
		} else {
			final Date time = cs.getFieldAsDate(document, DOM_ALARM_TIME, isAnniversary);
			if (null == time) {
				return null;
			}
			// A to do counts only from its start. An event falls back to its end when the start is
			// unknown. With neither, the alarm stays an absolute instant.
			final Date reference = (null != startDateTime) ? startDateTime : (isTask ? null : otherDateTime);
			if (null != reference) {
				// This gives seconds from the alarm to the reference, positive when the alarm is
				// earlier: an alarm at 9:45 with a start at 10:00 gives 900. The int cast limits
				// the gap to about 68 years.
				alarmInfo.secondsBeforeStart = (int) ((reference.getTime() - time.getTime()) / 1000L);
			} else {
				alarmInfo.alarmTime = time;
			}
		}
		return alarmInfo;
	}

	/**
	 * Writes the alarm into the document and turns it on.
	 */
	void toDocument(final Document document, final ContentStore cs) throws CAException {
		// Both on-markers are set and $AlarmDisabled is removed, so no leftover flag keeps the
		// alarm off.
		cs.setField(document, DOM_ALARMS, "1");
		cs.setField(document, DOM_ALARM, 1);
		if (cs.hasField(document, DOM_ALARM_DISABLED)) {
			cs.removeField(document, DOM_ALARM_DISABLED);
		}
		if (null != alarmTime) {
			cs.setField(document, DOM_ALARM_TIME, alarmTime);
			// The offset must go because fromDocument reads $AlarmOffset before $AlarmTime; left
			// in place, it would hide the instant.
			if (cs.hasField(document, DOM_ALARM_OFFSET)) {
				cs.removeField(document, DOM_ALARM_OFFSET);
			}
		} else {
			// Negative minutes before the start, for example 900 seconds before gives -15.
			cs.setField(document, DOM_ALARM_OFFSET, -secondsBeforeStart / 60);
			// The unit is always minutes. Integer division truncates toward zero, so 90 seconds
			// before is written as -1. A leftover $AlarmTime is not read back, since fromDocument
			// prefers $AlarmOffset.
			cs.setField(document, DOM_ALARM_UNIT, "M");
		}
		// An empty description leaves any existing $AlarmDescription unchanged.
		if (null != description && !description.isEmpty()) {
			cs.setField(document, DOM_ALARM_DESCRIPTION, description);
		}
	}

	/**
	 * The alarm as the device sees it.
	 */
	TSSAlarm toTSSAlarm() {
		final TSSAlarm tssAlarm = new TSSAlarm();
		tssAlarm.setType(type);
		if (null != alarmTime) {
			// This reverses fromTSSAlarm: the instant in seconds since 1970, negated.
			tssAlarm.setTime((int) (-alarmTime.getTime() / 1000L));
		} else {
			tssAlarm.setTime(secondsBeforeStart);
		}
		if (null != description) {
			tssAlarm.setData(description);
		}
		return tssAlarm;
	}

	@Override
	public Object clone() {
		final AlarmInfo copy = new AlarmInfo();
		copy.secondsBeforeStart = secondsBeforeStart;
		// The Date is cloned so the copy and the original do not share one mutable Date.
		copy.alarmTime = (null == alarmTime) ? null : (Date) alarmTime.clone();
		copy.type = type;
		copy.description = description;
		return copy;
	}

	/**
	 * Two alarms are equal when they fire at the same time; the type and text, which a Domino
	 * document does not keep the way a device does, are not compared.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof AlarmInfo)) {
			return false;
		}
		final AlarmInfo that = (AlarmInfo) o;
		// An absolute alarm never equals a relative one, even one that fires at the same moment.
		if (null != alarmTime || null != that.alarmTime) {
			return (null != alarmTime) && alarmTime.equals(that.alarmTime);
		}
		return secondsBeforeStart == that.secondsBeforeStart;
	}

	@Override
	public int hashCode() {
		// Only the firing time goes into the hash, matching equals.
		return (null != alarmTime) ? alarmTime.hashCode() : secondsBeforeStart;
	}

	@Override
	public String toString() {
		return "AlarmInfo: " + ((null != alarmTime) ? "at " + alarmTime : secondsBeforeStart + " seconds before start")
				+ ", type " + type + Event.crlf;
	}
}
