package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InviteeStatusPurge;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The response status of one invitee to a meeting the mail owner chairs: the status given for
 * all instances, and the statuses given for single instances (the exceptions), each with the
 * sequence number of the response notice. The statuses of all invitees of a meeting are kept
 * together in the invitee_status table as one serialized map keyed by the normalized invitee
 * address.
 */
public class InviteeStatus implements Serializable {

	/**
	 * The statuses are stored serialized in the invitee_status table. A change to this value or to
	 * the fields makes stored maps unreadable, and getJavaObject then returns an empty map for
	 * them.
	 */
	private static final long serialVersionUID = 1L;

	private static final String ALARM_NAME = "InviteeStatusPurge";

	/**
	 * The status for all instances; 16 (needs action) until a response is recorded.
	 */
	private byte baseStatus = (byte) 16;
	/**
	 * A null sequence number is read as 0 everywhere in this class.
	 */
	private Integer seqNum = Integer.valueOf(0);
	/**
	 * Keyed by instance date. Date equality is to the millisecond, so a date off by any amount
	 * misses its entry.
	 */
	private final Map<Date, InviteeStatusException> exceptionMap = new HashMap<Date, InviteeStatusException>();

	public InviteeStatus() {
	}

	public InviteeStatus(byte status, Integer seqNum) {
		this.baseStatus = status;
		this.seqNum = seqNum;
	}

	/**
	 * Maps the NoticeType of a response notice to the attendee status: A (accepted) is 1, P
	 * (pencilled in) 0, R (declined) 4, D (delegated) 19 and T (counter proposal) 20. Any other
	 * notice type gives 16 (needs action).
	 */
	public static byte getStatus(char noticeType) {
		// Upper-casing lets lower-case notice types map the same way.
		switch (Character.toUpperCase(noticeType)) {
			case 'A':
				return (byte) 1;
			case 'P':
				return (byte) 0;
			case 'R':
				return (byte) 4;
			case 'D':
				return (byte) 19;
			case 'T':
				return (byte) 20;
			default:
				return (byte) 16;
		}
	}

	public static String getStatusString(byte status) {
		switch (status) {
			case 0:
				return "Tentative";
			case 1:
				return "Accepted";
			case 4:
				return "Declined";
			case 19:
				return "Delegated";
			case 20:
				return "Counter proposed";
			default:
				return "Needs action";
		}
	}

	public byte getBaseStatus() {
		return baseStatus;
	}

	public Integer getSeqNum() {
		return seqNum;
	}

	public Map<Date, InviteeStatusException> getExceptionMap() {
		return exceptionMap;
	}

	/**
	 * Records a response for all instances. A response older than the recorded one (lower
	 * sequence number) is ignored. The single-instance responses it supersedes, those with a
	 * sequence number not above it, are dropped.
	 * @return true when anything changed
	 */
	public boolean updateInviteeStatus(byte status, Integer newSeqNum) {
		// A missing sequence number counts as 0. Such a response is ignored once any numbered
		// response is recorded.
		final int newSeq = (null == newSeqNum) ? 0 : newSeqNum.intValue();
		final int oldSeq = (null == seqNum) ? 0 : seqNum.intValue();
		// An equal sequence number is accepted, so a repeat of the same notice can still change
		// the status.
		if (newSeq < oldSeq) {
			return false;
		}
		// A new sequence number alone counts as a change, even when the status stays the same.
		boolean changed = (status != baseStatus) || (newSeq != oldSeq);
		baseStatus = status;
		seqNum = Integer.valueOf(newSeq);
		// The iterator's remove is needed here; removing from the map inside the loop would throw
		// ConcurrentModificationException.
		for (Iterator<InviteeStatusException> it = exceptionMap.values().iterator(); it.hasNext();) {
			final InviteeStatusException exception = it.next();
			final int exceptionSeq = (null == exception.getSeqNum()) ? 0 : exception.getSeqNum().intValue();
			// Equal numbers are dropped too. For example, an all-instances response with sequence
			// 3 drops a single-instance response with sequence 3 but keeps one with sequence 4.
			if (exceptionSeq <= newSeq) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Records a response for some instances. The instances are keyed by their start dates
	 * (RescheduleStartDateTimes); when those are missing the original instance dates
	 * (RescheduleInstanceDates) are used. A response older than the one recorded for an instance
	 * is ignored for that instance.
	 * @return true when anything changed
	 */
	public boolean updateInviteeStatusExceptions(byte status, Integer newSeqNum, List<Date> instanceDates, List<Date> originalDates) {
		// An empty start-date list falls back to the original dates. When both lists are null,
		// nothing changes and the method returns false.
		final List<Date> dates = (null != instanceDates && !instanceDates.isEmpty()) ? instanceDates : originalDates;
		boolean changed = false;
		if (null != dates) {
			for (Date date : dates) {
				final InviteeStatusException existing = exceptionMap.get(date);
				// The response is skipped only when both sequence numbers are present. A null
				// newSeqNum never skips an instance.
				if (null != existing && null != existing.getSeqNum() && null != newSeqNum
						&& newSeqNum.intValue() < existing.getSeqNum().intValue()) {
					continue;
				}
				// With a null newSeqNum, the entry is replaced only when the status differs, and
				// the replacement stores a null sequence number.
				if (null == existing || existing.getStatus() != status
						|| (null != newSeqNum && !newSeqNum.equals(existing.getSeqNum()))) {
					exceptionMap.put(date, new InviteeStatusException(status, newSeqNum));
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * The status of the invitee for one instance: the single-instance response when there is one,
	 * else the response for all instances. A response older than the instance's current sequence
	 * number was given before the last change of the instance, so it counts as 16 (needs action).
	 */
	public byte getInviteeStatusForDate(Date instance, Integer instanceSeqNum) {
		// Example: an exception with sequence 2 for an instance now at sequence 3 is passed over.
		// The base status is then used if its sequence is 3 or more; with base sequence 1 the
		// result is 16.
		final int instanceSeq = (null == instanceSeqNum) ? 0 : instanceSeqNum.intValue();
		final InviteeStatusException exception = (null == instance) ? null : exceptionMap.get(instance);
		if (null != exception) {
			final int exceptionSeq = (null == exception.getSeqNum()) ? 0 : exception.getSeqNum().intValue();
			if (exceptionSeq >= instanceSeq) {
				return exception.getStatus();
			}
		}
		final int baseSeq = (null == seqNum) ? 0 : seqNum.intValue();
		return (baseSeq >= instanceSeq) ? baseStatus : (byte) 16;
	}

	/**
	 * The mail owner's own response for one instance: a status still waiting in an unprocessed
	 * notice for the date wins over the status of the calendar entry.
	 */
	public byte getMyResponseStatusForDate(Date instance, UnprocessedDates myAttendingStatus) {
		if (null == myAttendingStatus) {
			return baseStatus;
		}
		return myAttendingStatus.getTransparency(instance, Byte.valueOf(baseStatus)).byteValue();
	}

	/**
	 * Reads the map of invitee statuses stored in the invitee_status table. Missing or unreadable
	 * data gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, InviteeStatus> getJavaObject(byte[] statusMap) {
		// An empty array gives an empty map here, as does a stream that fails to read below.
		if (null != statusMap && statusMap.length > 0) {
			try {
				final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(statusMap));
				try {
					return (Map<String, InviteeStatus>) in.readObject();
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "InviteeStatus", "getJavaObject", 210, 0, ex);
			} catch (ClassNotFoundException ex) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "InviteeStatus", "getJavaObject", 213, 0, ex);
			}
		}
		return new HashMap<String, InviteeStatus>();
	}

	/**
	 * Serializes the map of invitee statuses for the invitee_status table.
	 */
	public static byte[] getByteArray(Map<String, InviteeStatus> inviteeMap) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			final ObjectOutputStream out = new ObjectOutputStream(bos);
			// The map is copied so that the stored object is always a HashMap, whatever map class
			// the caller passes in.
			out.writeObject(new HashMap<String, InviteeStatus>(inviteeMap));
			out.close();
		} catch (IOException ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "InviteeStatus", "getByteArray", 230, 0, ex);
		}
		return bos.toByteArray();
	}

	/**
	 * Purges the invitee statuses of events whose purge date lies more than
	 * NTS_INVITEE_STATUS_PURGE_BUFFER_DAYS in the past; reschedules itself every
	 * NTS_INVITEE_STATUS_PURGE_INTERVAL_HOURS.
	 */
	private static WallClock.Alarmable alarmable = new WallClock.Alarmable() {
		public void alarmCallback() {
			// This returns before the try block, so no new alarm is set and the purge cycle ends
			// on quit.
			if (Dispatch.isQuitRequested()) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "InviteeStatus", "alarmCallback", 246, 0, "Quit has been requested, so this alarm is being aborted");
				return;
			}
			try {
				// The 24L keeps the product in long arithmetic. Example: 30 days is 2,592,000,000
				// ms. In int, any value from 25 days up would overflow past 2,147,483,647.
				final long purgeTime = Heartbeat.getInstance().databaseTimeMillis()
						- (Configuration.NTS_INVITEE_STATUS_PURGE_BUFFER_DAYS.getInt() * 24L * 60 * 60 * 1000);
				final int count = InviteeStatusPurge.execute(purgeTime);
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "InviteeStatus", "alarmCallback", 255, 0, "Purged " + count + " invitee status entries");
			} catch (DBConnectionsAllUsedException e) {
				// With all connections busy the run is skipped quietly, and the next alarm tries
				// again.
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.dca.events", "InviteeStatus", "alarmCallback", 258, 0, e);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "InviteeStatus", "alarmCallback", 261, 0, e);
			} finally {
				// The alarm is set in finally, so a failed purge still schedules the next one. The
				// delay is in seconds: 24 hours gives 86,400.
				WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_INVITEE_STATUS_PURGE_INTERVAL_HOURS.getLong() * 60 * 60, this);
			}
		}

		public void alarmShutdown() { /* Take no action */ }
	};

	public static void startPurgeCycle() {
		// The first purge runs 60 seconds after start; later ones use the configured interval.
		WallClock.getInstance().addAlarm(ALARM_NAME, 60, alarmable);
	}

	@Override
	public String toString() {
		return getStatusString(baseStatus) + " (seq# " + seqNum + ")" + (exceptionMap.isEmpty() ? "" : " exceptions " + exceptionMap);
	}
}
