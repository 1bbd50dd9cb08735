/*
 * Parses an iCalendar attachment once, in the constructor, and caches what callers read back
 * through the getters: the converted event, UID, METHOD, recurrence, start and end instants,
 * notice fields and, for replies, the attendee status and RELATED-TO. All parsing happens in
 * setFromAttachment. Most values come from the first VEVENT only, while reply status and
 * RELATED-TO are searched across every VEVENT. Any exception during parsing is logged and
 * swallowed, so fields set before the failure keep their values and the rest stay at their
 * defaults. The no-argument constructor leaves every field unset.
 */
package com.pelrara.sync.caf.util;

import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICal;
import com.pelrara.sync.TSS.SyncMLServer.imc.IEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITimezone;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ICalConversion {
	String _iCal = null;
	TSSEvent _event = null;
	String _method = null;
	/**
	 * Starts as ACCEPT (1) and is changed only when the METHOD is REPLY.
	 */
	int _replyType = 1;
	String _uid = null;
	String _relatedto = null;
	String _recurrenceid = null;
	String _endDateID = null;
	String _startDateID = null;
	String _noticeType = null;
	String _noticeUpdates = null;

	/**
	 * Each stays null when its property is absent or when parsing stops before reaching it.
	 */
	private Date _recurrenceDate, _dtstart, _dtend;

	/**
	 * setReplyType(int) stores only values from DECLINE through NEEDS_ACTION, so passing COUNTER
	 * (4) stores ACCEPT instead.
	 */
	public static final int DECLINE = -1;
	public static final int TENTATIVE = 0;
	public static final int ACCEPT = 1;
	public static final int REMOVE = 2;
	public static final int NEEDS_ACTION = 3;
	public static final int COUNTER = 4;

	/**
	 * Attendee PARTSTAT values, compared case-insensitively by setReplyType(String, DeviceType).
	 */
	public static final String DECLINE_STRING = "DECLINED";
	public static final String TENTATIVE_STRING = "TENTATIVE";
	public static final String ACCEPT_STRING = "ACCEPTED";
	public static final String REMOVE_STRING = "REMOVE";
	public static final String COUNTER_STRING = "COUNTER";
	public static final String NEEDS_ACTION_STRING = "NEEDS-ACTION";

	public ICalConversion(AttachmentObj attachment, TimeZone prefTimeZone) {
		this.setFromAttachment(attachment, prefTimeZone);
	}

	public ICalConversion() {
	}

	public TSSEvent getEvent() {
		return this._event;
	}

	public String getICal() {
		return this._iCal;
	}

	public String getMethod() {
		return this._method;
	}

	public Date getRecurrenceidDate() {
		return this._recurrenceDate;
	}

	public Date getDTStart() {
		return this._dtstart;
	}

	public Date getDTEnd() {
		return this._dtend;
	}

	public int getReplyType() {
		return this._replyType;
	}

	private void setFromAttachment(AttachmentObj att, TimeZone prefTimeZone) {
		// A null attachment, or one with null data, leaves every field at its default.
		if (att == null)
			return;

		// Decoded with the platform default charset; the getBytes calls below re-encode with that
		// same charset.
		this._iCal = att.getData() != null ? new String(att.getData()) : null;
		if (this._iCal == null)
			return;

		try {
			// The text is parsed twice: once here into cal, and again as a fresh stream handed to
			// the converter.
			ICal cal = IParser.parseICal(new ByteArrayInputStream(
					this._iCal.getBytes()));
			// Only the first event is converted; an empty event array makes this index throw, and
			// the catch below only logs it.
			UpdateEvent ue = ConvertTSSICal.fromIEvent(cal.getEvents()[0],
					null, new TSSDate(), "", prefTimeZone, null, new DeviceType(
							0), new ByteArrayInputStream(
							this._iCal.getBytes()));
			this._event = ue.getEventData(Calendar.getInstance());
			CAFSession cafSession = Dispatch.getDispatchThreadData()
					.getCAFSession();
			// The device type comes from the current dispatch thread's CAF session when one is
			// present, otherwise a default type 0; it decides the UID encoding and how
			// NEEDS-ACTION is treated.
			DeviceType devType = (null != cafSession && null != cafSession
					.getTssDeviceType()) ? cafSession.getTssDeviceType()
					: new DeviceType(0);
			RawValue rv = ue.findFieldValue(-265);
			if (rv != null) {
				// A byte-array value becomes single-line Base64; any other value uses its string
				// form.
				if (rv.isByteArray()) {
					this._uid = encodeByteArray(rv.imageByteValue());
				} else {
					this._uid = rv.toString();
				}

				// For these devices, a UID that does not already look like Base64 is encoded, so
				// every such UID ends up Base64-shaped.
				if (devType.isSyncMLDeviceNotWMAndNotSymbian()) {
					if (!Base64.isBase64Guess(this._uid)) {
						this._uid = Base64.encode(this._uid.getBytes());
					}
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf.util", "ICalConversion",
							"setFromAttachment", 200, 0, "_uid=" + this._uid);
				}
			}
			this._method = cal.getSimpleProperty("METHOD");

			// A calendar with no METHOD property is treated as REQUEST.
			if (this._method == null) {
				this._method = "REQUEST";
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.util", "ICalConversion",
						"setFromAttachment", 209, 0, "method="
								+ this._method);
			}

			// find recurrenceid
			IEvent[] evs = cal.getEvents();
			Property prop = evs[0].getSingleProperty("RECURRENCE-ID");
			if (prop == null) {
				this._recurrenceid = null;
			} else {
				this._recurrenceid = prop.getValue();
				String tzid = prop.getSimpleParameter("TZID");
				ITimezone itz = cal.getTimezone(tzid);

				// Without a VTIMEZONE matching the TZID, the value must end in a literal Z and is
				// read as GMT; a local value without Z throws ParseException, which ends
				// processing and leaves all later fields unset.
				if (itz == null) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					this._recurrenceDate = formatter.parse(this._recurrenceid);
				} else {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
					formatter.setTimeZone(itz.getTimeZone());
					this._recurrenceDate = formatter.parse(this._recurrenceid);
				}
			}

			// The internal time zone is the calendar time zone of the sender.
			// When present, the start and end of the VEVENT are read in the
			// internal time zone.
			TimeZone zvtz = null;
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
			// sender zone silently becomes GMT.
			Property propXVTIMEZONE = evs[0]
					.getSingleProperty("X-IBM-VTIMEZONE");
			if (null != propXVTIMEZONE) {
				String xvtzStr = propXVTIMEZONE.getValue();
				zvtz = TimeZone.getTimeZone(xvtzStr);
			}

			// find DTSTART
			Property propStart = evs[0].getSingleProperty("DTSTART");
			if (propStart == null) {
				this._startDateID = null;
			} else {
				this._startDateID = propStart.getValue();
				String tzid = propStart.getSimpleParameter("TZID");
				ITimezone itz = cal.getTimezone(tzid);

				// The sender's zone takes precedence over TZID; because parse(String) ignores
				// trailing text, a UTC value ending in Z still parses, but it is read as local
				// time in the sender's zone.
				if (null != zvtz) {
					// If there's an internal time zone, use it to
					// determine the date
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
					formatter.setTimeZone(zvtz);
					this._dtstart = formatter.parse(this._startDateID);
				} else if (itz == null) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					this._dtstart = formatter.parse(this._startDateID);
				} else {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
					formatter.setTimeZone(itz.getTimeZone());
					this._dtstart = formatter.parse(this._startDateID);
				}
			}
			// find DTEND
			Property propEnd = evs[0].getSingleProperty("DTEND");
			if (propEnd == null) {
				this._endDateID = null;
			} else {
				this._endDateID = propEnd.getValue();
				String tzid = propEnd.getSimpleParameter("TZID");
				ITimezone itz = cal.getTimezone(tzid);

				if (null != zvtz) {
					// If there's an internal time zone, use it to
					// determine the date
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
					formatter.setTimeZone(zvtz);
					this._dtend = formatter.parse(this._endDateID);
				} else if (itz == null) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					this._dtend = formatter.parse(this._endDateID);
				} else {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
					formatter.setTimeZone(itz.getTimeZone());
					this._dtend = formatter.parse(this._endDateID);
				}
			}

			// Notice fields hold the raw property values and are null when the property is absent.
			Property propNoticeType = evs[0]
					.getSingleProperty("X-IBM-NOTICETYPE");
			if (propNoticeType == null) {
				this._noticeType = null;
			} else {
				this._noticeType = propNoticeType.getValue();
			}

			Property propNoticeUpdates = evs[0]
					.getSingleProperty("X-IBM-CHANGETYPE");
			if (propNoticeUpdates == null) {
				this._noticeUpdates = null;
			} else {
				this._noticeUpdates = propNoticeUpdates.getValue();
			}

			// Only a REPLY sets the reply type: the first PARTSTAT found on any ATTENDEE of any
			// event is used, and a reply with no PARTSTAT falls through to ACCEPT.
			if ("REPLY".equalsIgnoreCase(this._method)) {
				String reply = null;
				for (IEvent e : evs) {
					Property[] attendees = e.getProperties("ATTENDEE");
					if (attendees != null) {
						for (Property a : attendees) {
							reply = a.getSimpleParameter("PARTSTAT");
							if (reply != null)
								break;
						}
					}
					if (reply != null)
						break;
				}
				this.setReplyType(reply, devType);

				this._relatedto = null;
				// Taken from the first event that has RELATED-TO; for any method other than REPLY
				// it stays null.
				for (IEvent e : evs) {
					this._relatedto = e.getSimpleProperty("RELATED-TO");
					if (this._relatedto != null)
						break;
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.util", "ICalConversion",
						"setFromAttachment", 380, 0, e);
			}
		}
	}

	/**
	 * Joins the lines of the Base64 output so the UID is one line; if reading fails, it falls back
	 * to the raw bytes decoded as a string.
	 */
	protected String encodeByteArray(byte[] arraVal) {
		try {
			BufferedReader reader = new BufferedReader(new StringReader(
					Base64.encode(arraVal)));
			StringBuilder buffer = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			return buffer.toString();
		} catch (IOException e) {
			return new String(arraVal);
		}
	}

	public String getUID() {
		return this._uid;
	}

	public String getRELATEDTO() {
		return this._relatedto;
	}

	/**
	 * Codes outside DECLINE..NEEDS_ACTION are stored as ACCEPT.
	 */
	private void setReplyType(int i) {
		if (i < DECLINE || i > NEEDS_ACTION)
			this._replyType = ACCEPT;
		else
			this._replyType = i;
	}

	public String getNoticeType() {
		return this._noticeType;
	}

	/**
	 * Replaces a null value with an empty string and stores it, so this getter never returns null.
	 */
	public String getNoticeUpdates() {
		if (null == this._noticeUpdates)
			this._noticeUpdates = "";

		return this._noticeUpdates;
	}

	/**
	 * Removes every occurrence of DESC but leaves separators in place; for example, "DESC,LOC"
	 * becomes ",LOC".
	 */
	public void removeDescriptionUpdateKey() {
		if (null != this._noticeUpdates
				&& this._noticeUpdates.contains("DESC"))
			this._noticeUpdates = this._noticeUpdates.replace("DESC", "");
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("METHOD:");
		buffer.append(this.getMethod());
		buffer.append("\nICAL:");
		buffer.append(this.getICal());
		buffer.append("\nEvent:");
		buffer.append(this.getEvent());
		buffer.append("\nUID:");
		buffer.append(this.getUID());
		return buffer.toString();
	}

	/**
	 * Maps a PARTSTAT string to a reply code. NEEDS-ACTION is kept only for Apple ActiveSync
	 * devices when the configuration flag is on. Any other value, including null, becomes ACCEPT.
	 */
	public void setReplyType(String reply, DeviceType devType) {
		if (ACCEPT_STRING.equalsIgnoreCase(reply))
			this.setReplyType(ACCEPT);
		else if (DECLINE_STRING.equalsIgnoreCase(reply))
			this.setReplyType(DECLINE);
		else if (TENTATIVE_STRING.equalsIgnoreCase(reply))
			this.setReplyType(TENTATIVE);
		else if (COUNTER_STRING.equalsIgnoreCase(reply))
			this.setReplyType(COUNTER);
		else if (REMOVE_STRING.equalsIgnoreCase(reply))
			this.setReplyType(REMOVE);
		else if (null != devType
				&& devType.isAppleActiveSyncDevice()
				&& NEEDS_ACTION_STRING.equalsIgnoreCase(reply)
				&& Configuration.NTS_CALENDAR_IGNORE_NEEDSACTION_ACTION
						.getBoolean()) {
			this.setReplyType(NEEDS_ACTION);
		} else
			this.setReplyType(ACCEPT);

	}

}
