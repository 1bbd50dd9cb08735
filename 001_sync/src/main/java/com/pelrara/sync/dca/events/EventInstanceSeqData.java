package com.pelrara.sync.dca.events;

import java.util.Date;

/**
 * The sequence data of one instance of an event, read from the calendar document or notice
 * that holds the instance: its sequence and update sequence numbers, when it was posted, its
 * notice type and whether it is on the calendar.
 */
public class EventInstanceSeqData {

	final int seqNum;
	final int updateSeqNum;
	final Date postedDate;
	/**
	 * The NoticeType of the document holding the instance; null or empty for an appointment.
	 */
	final String noticeType;
	final boolean onCalendar;
	/**
	 * The KeepPosted item of the document ("1" when the owner asked to stay informed).
	 */
	final String keepPosted;

	/**
	 * All fields are final, so the data does not change after construction.
	 */
	public EventInstanceSeqData(int _seqNum, int _updateSeqNum, Date _postedDate, String _noticeType,
			boolean _onCalendar, String _keepPosted) {
		seqNum = _seqNum;
		updateSeqNum = _updateSeqNum;
		postedDate = _postedDate;
		noticeType = _noticeType;
		onCalendar = _onCalendar;
		keepPosted = _keepPosted;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public int getUpdateSeqNum() {
		return updateSeqNum;
	}

	public Date getPostedDate() {
		return postedDate;
	}

	/**
	 * True when the instance is held by an appointment that is on the calendar.
	 */
	public boolean isChildOnCalendar() {
		return onCalendar;
	}

	/**
	 * True when the document holding the instance is a decline ("R"), a delegation ("D") or a
	 * cancel ("C") notice.
	 */
	public boolean isDeclinedDelegatedOrCanceled() {
		// The match ignores case. A null or empty notice type (an appointment) gives false.
		return "R".equalsIgnoreCase(noticeType) || "D".equalsIgnoreCase(noticeType)
				|| "C".equalsIgnoreCase(noticeType);
	}

	@Override
	public String toString() {
		return "seqNum=" + seqNum + ", updateSeqNum=" + updateSeqNum + ", postedDate=" + postedDate
				+ ", noticeType=" + noticeType + ", onCalendar=" + onCalendar + ", keepPosted=" + keepPosted;
	}
}
