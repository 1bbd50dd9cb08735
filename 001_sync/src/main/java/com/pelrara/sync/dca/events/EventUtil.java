package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

/**
 * Helpers shared by the calendar code: conversions between Java and TSS dates, date arithmetic in
 * a time zone, comparison of names and events, reading the calendar documents of an event (its
 * children and notices), notice processing, the text the server inserts into event descriptions,
 * free/busy look-ups and the expansion of a repeating event into its instances.
 */
public final class EventUtil {

	/**
	 * Only static helpers; the class is not instantiated.
	 */
	private EventUtil() {
	}

	/** One day in milliseconds. */
	private static final long DAY_MILLIS = 86400000L;

	/**
	 * The lines the server puts around the text it inserts at the top of an event description
	 * (rooms, online meeting). Device text is compared against these, so they do not depend on the
	 * language of the device; only the title between the brackets does.
	 */
	private static final String DELIMITER_START_PREFIX = "----( ";
	private static final String DELIMITER_START_SUFFIX = " )----";
	/**
	 * removeDelimitedText finds a block by the trimmed prefix "----(" and this end line, so the
	 * localized title between the brackets does not matter.
	 */
	private static final String DELIMITER_END = "---===---";

	/**
	 * The block that carries the online meeting link of a video call (read back by the ActiveSync
	 * conversion of events from the device).
	 */
	private static final String VIDEO_CALL_START = "----( Video Conference )----\r\n";
	/**
	 * The video call block uses the same start and end line forms as the inserted-text block, so
	 * removeDelimitedText strips it as well.
	 */
	private static final String VIDEO_CALL_END = "\r\n---===---";

	/** The $CSTrack item keeps the history of changes made by devices. */
	private static final String CSTRACK_ITEM = "$CSTrack";
	/** The $CSTrack history is cut to this many characters, dropping its oldest lines. */
	private static final int CSTRACK_MAX_CHARS = 16000;

	/** Item of the Notes calendar profile with the owner's time zone, in Notes form ("Z=5$DO=1..."). */
	private static final String CALENDAR_PROFILE_TIMEZONE = "TimeZone";

	/** Prefix of the keys under which the UNIDs of ghost documents are kept in the sync object store. */
	private static final String GHOST_DOC_DB_KEY_PREFIX = "ILNT_GhostUNID:";

	/**
	 * Conflict e-mails sent to users, keyed by event UID and device id, with the time they were
	 * sent; an entry counts for NTS_CALENDAR_CONFLICT_CACHE_SECONDS.
	 */
	private static final Map<String, Long> conflictCache = new ConcurrentHashMap<String, Long>();

	/**
	 * Orders calendar documents by their SequenceNum, highest (most recent) first; equal numbers keep
	 * their order. A document that cannot be read makes the sort fail.
	 */
	static final Comparator<Document> documentSequenceNumberComparator = new Comparator<Document>() {
		public int compare(Document d1, Document d2) {
			try {
				int s1 = d1.getItemValueInteger("SequenceNum");
				int s2 = d2.getItemValueInteger("SequenceNum");
				return (s1 > s2) ? -1 : ((s1 < s2) ? 1 : 0);
			} catch (NotesException e) {
				// Comparator.compare cannot throw the checked NotesException, so it is wrapped and
				// surfaces from the sort call.
				throw new IllegalStateException("Unable to read SequenceNum: " + e.text, e);
			}
		}
	};

	/**
	 * Orders events by start date, events without a start first; two events with the same start
	 * are the same instance.
	 */
	static final Comparator<Event> eventStartDateComparator = new Comparator<Event>() {
		public int compare(Event e1, Event e2) {
			Date d1 = e1.getStartDateTime();
			Date d2 = e2.getStartDateTime();
			if (null == d1) {
				return (null == d2) ? 0 : -1;
			}
			return (null == d2) ? 1 : d1.compareTo(d2);
		}
	};

	/**
	 * Orders TSS events by start date, events without a start first.
	 */
	static final Comparator<TSSEvent> tssEventStartDateComparator = new Comparator<TSSEvent>() {
		public int compare(TSSEvent e1, TSSEvent e2) {
			TSSDateFormat d1 = e1.getStartDateTime();
			TSSDateFormat d2 = e2.getStartDateTime();
			if (null == d1) {
				return (null == d2) ? 0 : -1;
			}
			return (null == d2) ? 1 : d1.compareTo(d2);
		}
	};

	// ------------------------------------------------------------------------------------------
	// Dates

	/**
	 * The Java date as a TSS date; the calendar (normally GMT) gives the fields the TSS date keeps.
	 * @return null for a null date
	 */
	public static TSSDateFormat javaDate2TssDate(Date date, Calendar cal) {
		if (null == date) {
			return null;
		}
		return new TSSDateFormat(date, cal);
	}

	/**
	 * The TSS date (held in GMT) as a Java date.
	 * @return null for a null date
	 */
	public static Date tssDate2JavaDate(TSSDateFormat tssDate) {
		if (null == tssDate) {
			return null;
		}
		// A new GMT calendar is built on each call, since a Calendar is mutable.
		return tssDate.getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
	}

	/**
	 * The number of calendar days from the day of d1 to the day of d2 in the time zone of the
	 * calendar; negative when d2 lies on an earlier day. For example 23:00 on one day and 01:00 on
	 * the next are one day apart.
	 */
	public static int daysBetween(Calendar cal, Date d1, Date d2) {
		return (int) (localDay(cal.getTimeZone(), d2) - localDay(cal.getTimeZone(), d1));
	}

	/** The number of the day of the date in the time zone, counted from 1 January 1970. */
	private static long localDay(TimeZone tz, Date date) {
		// Shifting to local wall-clock time makes division by one day count local days. The offset
		// includes daylight saving at that instant.
		long local = date.getTime() + tz.getOffset(date.getTime());
		// floorDiv keeps times before 1970 on the right day: -1 ms gives day -1, not 0.
		return Math.floorDiv(local, DAY_MILLIS);
	}

	/**
	 * The number of calendar months from the month of d1 to the month of d2 in the time zone of
	 * the calendar. The calendar is changed.
	 */
	public static int monthsBetween(Calendar cal, Date d1, Date d2) {
		cal.setTime(d1);
		// Months are counted as year * 12 + month, so December to the following January gives 1.
		int months1 = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
		cal.setTime(d2);
		int months2 = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
		return months2 - months1;
	}

	/**
	 * The day of date with the time of day of time, both read in the time zone of the calendar.
	 * The calendar is changed.
	 */
	public static Date setTimeOfDate(Calendar cal, Date date, Date time) {
		// The time is read before the date is set because both use the same calendar.
		cal.setTime(time);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, millisecond);
		return cal.getTime();
	}

	/**
	 * Whether the two dates have the same time of day (hours, minutes and seconds) in the time zone
	 * of the calendar. The calendar is changed.
	 */
	public static boolean timeIsEqual(Calendar cal, Date d1, Date d2) {
		cal.setTime(d1);
		int h1 = cal.get(Calendar.HOUR_OF_DAY);
		int m1 = cal.get(Calendar.MINUTE);
		int s1 = cal.get(Calendar.SECOND);
		cal.setTime(d2);
		// Milliseconds are not compared.
		return h1 == cal.get(Calendar.HOUR_OF_DAY) && m1 == cal.get(Calendar.MINUTE) && s1 == cal.get(Calendar.SECOND);
	}

	/**
	 * The start (midnight) of the day of the date in the time zone.
	 */
	public static Date getDateOnly(TimeZone timezone, Date date) {
		// A null zone means the zone of this server.
		Calendar cal = new GregorianCalendar(null == timezone ? TimeZone.getDefault() : timezone);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The time zone of a TSS event: its own, else the preferred time zone of its user, else the
	 * time zone of this server.
	 */
	public static TimeZone getTimeZone(TSSEvent tssEvent) {
		if (tssEvent.isValidTimeZone()) {
			return tssEvent.getTimeZone();
		}
		if (null != tssEvent.getPrefTimeZone()) {
			return tssEvent.getPrefTimeZone();
		}
		return TimeZone.getDefault();
	}

	/**
	 * The time zone the user set in the calendar profile of the mail file.
	 * @return null when the profile has none or cannot be read
	 */
	public static TimeZone getTimeZone(String user, String server, String path) {
		String tzStr = getTimeZoneStr(user, server, path);
		// An empty value in the profile counts as none.
		if (null == tzStr || tzStr.isEmpty()) {
			return null;
		}
		return TimeZoneUtil.timeZoneString2TimeZone(tzStr);
	}

	/**
	 * The time zone of the calendar profile of the mail file, as a Notes time zone string.
	 * @return null when the profile has none or cannot be read
	 */
	public static String getTimeZoneStr(String user, String server, String path) {
		String tzStr = null;
		Document calendarProfile = null;
		try {
			ProfileAccessor profileAccessor = new ProfileAccessor(server, path);
			calendarProfile = profileAccessor.getProfileDocument("calendarprofile", null, false);
			if (null != calendarProfile) {
				String value = calendarProfile.getItemValueString(CALENDAR_PROFILE_TIMEZONE);
				if (null != value && !value.isEmpty()) {
					tzStr = value;
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "getTimeZoneStr", 268, 0,
						"Unable to read the calendar profile time zone of " + user + " in " + server + "!!" + path, e);
			}
		} finally {
			// The profile document is recycled in every case, also after an exception.
			ContentStore.recycleDominoObject(calendarProfile);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventUtil", "getTimeZoneStr", 274, 0, user, tzStr);
		}
		return tzStr;
	}

	/**
	 * Whether the event, as iOS shows it, is an all-day event: it starts at midnight in its time
	 * zone and lasts a whole number of days.
	 */
	public static boolean handleAsAllDayiOS(TSSEvent tssEvent) {
		if (tssEvent.isAllDay()) {
			return true;
		}
		long duration = tssEvent.getDuration();
		// The event stays timed unless its duration is a positive whole number of days of 86400
		// seconds. For example, 172800 seconds starting at midnight counts as a two-day all-day
		// event.
		if (null == tssEvent.getStartDateTime() || duration <= 0 || 0 != duration % 86400L) {
			return false;
		}
		// Midnight is checked in the event's own zone (or its fallback), not in GMT.
		Calendar cal = new GregorianCalendar(getTimeZone(tssEvent));
		cal.setTime(tssDate2JavaDate(tssEvent.getStartDateTime()));
		return 0 == cal.get(Calendar.HOUR_OF_DAY) && 0 == cal.get(Calendar.MINUTE) && 0 == cal.get(Calendar.SECOND);
	}

	// ------------------------------------------------------------------------------------------
	// Comparisons

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object o1, Object o2) {
		if (null == o1) {
			return null == o2;
		}
		return o1.equals(o2);
	}

	/**
	 * Whether two attachment lists hold the same files (name and size), in any order. A null list
	 * and an empty one are equal.
	 */
	public static boolean equalsAttachmentObj(List<AttachmentObj> list1, List<AttachmentObj> list2) {
		int size1 = (null == list1) ? 0 : list1.size();
		int size2 = (null == list2) ? 0 : list2.size();
		if (size1 != size2) {
			return false;
		}
		if (0 == size1) {
			return true;
		}
		// Files are matched by "name/size" keys. Each match removes one key, so two copies of a
		// file must pair with two copies on the other side.
		List<String> keys = new ArrayList<String>(size1);
		for (AttachmentObj a : list1) {
			keys.add(a.getName() + "/" + a.getSize());
		}
		for (AttachmentObj a : list2) {
			if (!keys.remove(a.getName() + "/" + a.getSize())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A name without its Notes domain: "CN=Jane Doe/O=Acme@AcmeDom" gives "CN=Jane Doe/O=Acme".
	 * Internet addresses are kept whole.
	 * @param toLowerCase also lower-case the result (for comparisons)
	 * @return "" for a null name
	 */
	public static String getNameWithoutDomain(String name, boolean toLowerCase) {
		if (null == name) {
			return "";
		}
		String result = name.trim();
		if (!AddressCacheManager.isInternetAddress(result)) {
			int indexOfAt = result.indexOf('@');
			// A name that starts with @ is kept whole.
			if (indexOfAt > 0) {
				result = result.substring(0, indexOfAt);
			}
		}
		// Locale.ENGLISH makes lower-casing independent of the server locale, such as the Turkish
		// dotless i.
		return toLowerCase ? result.toLowerCase(Locale.ENGLISH) : result;
	}

	/**
	 * Whether the chair of a meeting is the mail owner; names are compared without their Notes
	 * domain and regardless of canonical or abbreviated form and case.
	 */
	public static boolean isChairCompare(String chair, String mailOwnerCN) {
		// A null or empty name never matches, not even another empty one.
		if (null == chair || null == mailOwnerCN || chair.isEmpty() || mailOwnerCN.isEmpty()) {
			return false;
		}
		String c = StringUtil.normalizeAddressForComparisons(getNameWithoutDomain(chair, false));
		String o = StringUtil.normalizeAddressForComparisons(getNameWithoutDomain(mailOwnerCN, false));
		return null != c && c.equals(o);
	}

	/**
	 * Removes from the first collection every element that the comparator finds equal to an
	 * element of the second.
	 */
	@SuppressWarnings("rawtypes")
	public static void removeWithComparator(Collection removeFrom, Collection<? extends Object> compareWith,
			Comparator<String> comparator) {
		if (null == removeFrom || null == compareWith || compareWith.isEmpty()) {
			return;
		}
		for (Iterator it = removeFrom.iterator(); it.hasNext();) {
			Object o = it.next();
			// Elements are compared by their toString. A null element is passed to the comparator
			// as null.
			String s = (null == o) ? null : o.toString();
			for (Object other : compareWith) {
				if (0 == comparator.compare(s, (null == other) ? null : other.toString())) {
					// Removing through the iterator avoids a ConcurrentModificationException.
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Whether a meeting has an organizer: an attendee in the organizer or chair role with an
	 * address or a name.
	 */
	public static boolean hasOrganizer(TSSEvent tssEvent) {
		for (BaseMember member : tssEvent.getAttendees()) {
			if (member.isChairRole()) {
				String address = member.getEmailAddress();
				if (null != address && !address.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Calendar documents

	/**
	 * Whether the calendar document or notice belongs to a repeating event.
	 */
	public static boolean isRepeating(Document doc, ContentStore cs) throws CAException {
		if (null == doc) {
			return false;
		}
		// Either Repeats or OrgRepeat set to "1" marks a repeating event.
		return "1".equals(cs.getFieldAsString(doc, "Repeats")) || "1".equals(cs.getFieldAsString(doc, "OrgRepeat"));
	}

	/**
	 * Whether the notice cancels the whole event: a cancel notice ("C") or, when asked for, a
	 * notice removing the owner from the meeting ("S"), for all instances (RescheduleWhich "1",
	 * or none for a single event).
	 * @param includeRemove count remove notices as well
	 */
	public static boolean isCancelAll(Document notice, ContentStore cs, boolean includeRemove) throws CAException {
		if (null == notice) {
			return false;
		}
		String noticeType = cs.getFieldAsString(notice, "NoticeType");
		boolean isCancel = "C".equalsIgnoreCase(noticeType);
		// A remove notice counts only when ORGStatus is missing or "5".
		if (!isCancel && includeRemove && "S".equalsIgnoreCase(noticeType)) {
			String orgStatus = cs.getFieldAsString(notice, "ORGStatus");
			isCancel = (null == orgStatus) || "5".equals(orgStatus);
		}
		if (!isCancel) {
			return false;
		}
		String rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
		// A missing or empty RescheduleWhich (a single event) or "1" (all instances) covers the
		// whole event. Any other value names only some instances.
		return null == rescheduleWhich || rescheduleWhich.isEmpty() || "1".equals(rescheduleWhich);
	}

	/**
	 * Sorts the responses of the parent calendar document: calendar entries go to childDocs, notices
	 * to noticeDocs (when given). Conflicts, deleted and invalid documents are left out.
	 * @return the highest sequence number (SequenceNum or UpdateSeq) of the notices, 0 when none
	 */
	public static int getEventLists(ContentStore cs, Document parentDoc, List<Document> childDocs, List<Document> noticeDocs)
			throws CAException {
		int maxSeqNum = 0;
		if (null == parentDoc) {
			return maxSeqNum;
		}
		DocumentCollection coll;
		try {
			coll = parentDoc.getResponses();
		} catch (NotesException ne) {
			throw new CAException((short) 312, (short) 23, ne.text, "Unable to read the responses of " + parentDoc, ne);
		}
		if (null == coll) {
			return maxSeqNum;
		}
		for (Document doc = cs.getFirstDocument(coll); doc != null; doc = cs.getNextDocument(coll)) {
			boolean keep = false;
			try {
				if (doc.isValid() && !cs.isDeleted(doc) && !doc.hasItem("$Conflict")) {
					String form = cs.getFieldAsString(doc, "Form");
					if ("Notice".equalsIgnoreCase(form)) {
						// The number of a notice is the larger of its SequenceNum and UpdateSeq.
						int seq = Math.max(cs.getFieldAsInteger(doc, "SequenceNum"), cs.getFieldAsInteger(doc, "UpdateSeq"));
						maxSeqNum = Math.max(maxSeqNum, seq);
						if (null != noticeDocs) {
							noticeDocs.add(doc);
							keep = true;
						}
					} else if (null != childDocs) {
						childDocs.add(doc);
						keep = true;
					}
				}
			} catch (NotesException ne) {
				// An unreadable response is skipped rather than failing the whole list.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "getEventLists", 447, 0, "Skipping unreadable response", ne);
				}
			}
			// Every document that is not handed to a list is closed here. Those in the lists
			// belong to the caller, who must close them.
			if (!keep) {
				cs.closeDocument(doc);
			}
		}
		return maxSeqNum;
	}

	/**
	 * The notices of the event that are not processed yet, as the mail file reports them.
	 * @param apptunid the ApptUNID of the event
	 * @return the notice documents, empty when there are none
	 */
	public static List<Document> getNotices(String apptunid, ContentStore cs) throws NotesException, CAException {
		List<Document> notices = new ArrayList<Document>();
		if (null == apptunid || apptunid.isEmpty()) {
			return notices;
		}
		Document parent = cs.getDocumentByGUID(apptunid);
		if (null == parent) {
			return notices;
		}
		// Only the note id of the parent is needed, so it is closed before the native call.
		int noteId = ContentStore.getIntNoteId(parent);
		cs.closeDocument(parent);
		Collection<String> unids = Dispatch.getNativeAccess().getNotices(cs.getServerName(), cs.getDatabaseName(), noteId);
		if (null != unids) {
			for (String unid : unids) {
				Document notice = cs.getDocumentByGUID(unid);
				// UNIDs that no longer resolve to a document are left out.
				if (null != notice) {
					notices.add(notice);
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventUtil", "getNotices", 483, 0, apptunid, notices.size());
		}
		// The caller owns the returned documents and must close them.
		return notices;
	}

	/**
	 * The highest sequence number in the $CSWISL (sequence by item) list of the document, 0 when
	 * it has none.
	 */
	public static int getHighestCSWSL(Document doc, ContentStore cs) throws CAException {
		int highest = 0;
		Value cswsl = cs.getField(doc, "$CSWISL");
		if (null != cswsl) {
			for (int i = 0; i < cswsl.getValueCount(); i++) {
				Object value = cswsl.getValueAt(i);
				// Entries that parseCSWSL cannot read give null and are skipped. Element 1 of a
				// parsed entry is the sequence number compared here.
				Object[] parsed = CalendarEvent.parseCSWSL(null == value ? null : value.toString());
				if (null != parsed) {
					highest = Math.max(highest, ((Integer) parsed[1]).intValue());
				}
			}
		}
		return highest;
	}

	/**
	 * The prior child documents of a repeating event that held any of the instances the new child
	 * holds (by RepeatInstanceDates).
	 * @return the matching prior children, empty when none
	 */
	@SuppressWarnings("unchecked")
	public static List<Document> priorAssociatedChildren(List<Document> priorChildren, Document newChild, ContentStore cs)
			throws CAException {
		List<Document> associated = new ArrayList<Document>();
		if (null == priorChildren || priorChildren.isEmpty() || null == newChild) {
			return associated;
		}
		Value newDates = cs.getField(newChild, "RepeatInstanceDates");
		if (null == newDates || newDates.size() == 0) {
			return associated;
		}
		List<Object> newDateList = newDates.getValues();
		for (Document prior : priorChildren) {
			Value priorDates = cs.getField(prior, "RepeatInstanceDates");
			// A prior child counts once it shares at least one instance date with the new child.
			if (null != priorDates && priorDates.size() > 0 && !Collections.disjoint(newDateList, priorDates.getValues())) {
				associated.add(prior);
			}
		}
		return associated;
	}

	/**
	 * The key under which the UNID of the ghost document of an event is kept in the sync object
	 * store until the event links to it.
	 */
	public static String getGhostDocDBKey(String apptunid) {
		return GHOST_DOC_DB_KEY_PREFIX + apptunid;
	}

	/**
	 * Whether the invitation was converted from an iCalendar invitation that the mail server itself
	 * generated: it has an iCalendar UID, and that UID is built from the event's ApptUNID.
	 */
	public static boolean isInvitationICSGeneratedByNotes(ContentStore cs, Document doc) throws CAException {
		String icalUid = cs.getFieldAsString(doc, "$ICAL_UID");
		String apptunid = cs.getFieldAsString(doc, "ApptUNID");
		// An empty ApptUNID is excluded, since it would match any UID. Case is ignored on both
		// sides.
		return null != icalUid && null != apptunid && !apptunid.isEmpty()
				&& icalUid.toUpperCase(Locale.ENGLISH).startsWith(apptunid.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Records a change made for a device in the $CSTrack history of the document, for example
	 * "Update event by CN=Jane Doe/O=Acme from iPhone (Appl...DA8) at 01/02/2024 10:00:00". The
	 * document is not saved.
	 * @param document the calendar document
	 * @param trackingMsg what was done
	 * @param deviceName the kind of device
	 * @param deviceId the device id; shortened unless NTS_CALENDAR_TRACK_FULL_DEVICEID is set
	 * @param replaceHistory start a new history instead of adding to it
	 * @param includeDevice name the device in the line
	 * @param allowTruncation drop the oldest lines when the history grows too long (and
	 *            NTS_CALENDAR_ALLOW_CSTRACK_TRUNCATION is set)
	 */
	@SuppressWarnings("unchecked")
	public static void trackEventChanges(Document document, String trackingMsg, String deviceName, String deviceId,
			boolean replaceHistory, boolean includeDevice, boolean allowTruncation, ContentStore cs) throws CAException {
		if (null == document) {
			return;
		}
		StringBuilder line = new StringBuilder(200);
		line.append(trackingMsg);
		// The login user comes from the data of the current dispatch thread.
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		if (null != dbInfo && null != dbInfo.getLoginUserCN()) {
			line.append(" by ").append(dbInfo.getLoginUserCN());
		}
		if (includeDevice) {
			line.append(" from ").append(deviceName);
			if (null != deviceId) {
				line.append(" (")
					.append(Configuration.NTS_CALENDAR_TRACK_FULL_DEVICEID.getBoolean() ? deviceId : StringUtil.removeMiddle(deviceId))
					.append(')');
			}
		}
		line.append(" at ").append(StringUtil.getCurrentTimeString(true));

		List<Object> history = new ArrayList<Object>();
		// With replaceHistory the old lines are dropped and only the new one is written.
		if (!replaceHistory) {
			Value existing = cs.getField(document, CSTRACK_ITEM);
			if (null != existing) {
				history.addAll(existing.getValues());
			}
		}
		history.add(line.toString());

		if (allowTruncation && Configuration.NTS_CALENDAR_ALLOW_CSTRACK_TRUNCATION.getBoolean()) {
			int length = 0;
			for (Object o : history) {
				length += String.valueOf(o).length();
			}
			// The oldest lines go first, and the newest line always stays, even if it alone is
			// over the limit. For example, lines of 9000 and 8000 characters plus a new 100 make
			// 17100, so the 9000 line is dropped, leaving 8100.
			while (history.size() > 1 && length > CSTRACK_MAX_CHARS) {
				length -= String.valueOf(history.remove(0)).length();
			}
		}
		cs.setField(document, CSTRACK_ITEM, history);
	}

	/**
	 * Whether the incoming event changes what the invitees of the meeting must know about: its
	 * start, end, location or subject differ from the document.
	 * @param doc the calendar document of the event (or instance); null counts as changed
	 */
	public static boolean anyUpdateChanges(TSSEvent tssEvent, Document doc, ContentStore cs) throws CAException {
		if (null == doc || null == tssEvent) {
			return true;
		}
		Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Start and end are compared only when the device sent a valid start.
		if (tssEvent.isValidStartTime() && null != tssEvent.getStartDateTime()) {
			Date start = cs.getFieldAsDate(doc, "STARTDATETIME");
			// For a moved instance, the new start is its exception date, not its slot.
			Date newStart = null != tssEvent.getExceptionDateTime() && tssEvent.isValidExceptionTime()
					? tssDate2JavaDate(tssEvent.getExceptionDateTime()) : tssDate2JavaDate(tssEvent.getStartDateTime());
			// Compared to the second, so milliseconds that one side drops do not count as a
			// change.
			if (null == start || !sameSecond(start, newStart)) {
				return true;
			}
			TSSDateFormat end = tssEvent.getEndDateTime(gmt);
			Date docEnd = cs.getFieldAsDate(doc, "EndDateTime");
			// A missing end on the device side is not a change, but a missing end in the document
			// is.
			if (null != end && (null == docEnd || !sameSecond(docEnd, end.getDate(gmt)))) {
				return true;
			}
		}
		if (tssEvent.isValidLocation()) {
			String location = cs.getFieldAsString(doc, "Location");
			String newLocation = (null != tssEvent.getOriginalLocation()) ? tssEvent.getOriginalLocation() : tssEvent.getLocation();
			// For both location and subject, null and empty compare equal.
			if (!equals(emptyToNull(location), emptyToNull(newLocation))) {
				return true;
			}
		}
		if (tssEvent.isValidSummary()) {
			String subject = cs.getFieldAsString(doc, "Subject");
			if (!equals(emptyToNull(subject), emptyToNull(tssEvent.getSubject()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameSecond(Date d1, Date d2) {
		return null != d1 && null != d2 && d1.getTime() / 1000L == d2.getTime() / 1000L;
	}

	private static String emptyToNull(String s) {
		return (null == s || s.isEmpty()) ? null : s;
	}

	/**
	 * Whether some instances of the repeating event were changed apart from the others, so their
	 * calendar entries are held in more than one child document.
	 */
	public static boolean eventHasChanges(Entry entry, ContentStore cs) throws CAException {
		List<Document> slaves = entry.getSlaveDocs();
		// A single child holds every instance, so it cannot show instances changed apart.
		if (null == slaves || slaves.size() < 2) {
			return false;
		}
		int documentsWithDates = 0;
		for (Document slave : slaves) {
			Value dates = cs.getField(slave, "CalendarDateTime");
			if (null != dates && dates.size() > 0) {
				documentsWithDates++;
			}
		}
		return documentsWithDates > 1;
	}

	/**
	 * Deletes the calendar documents of the event: the entry's master and child documents.
	 */
	public static void deleteEvent(ContentStore cs, Entry entry) throws CAException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventUtil", "deleteEvent", 660, 0, entry);
		}
		entry.delete(false);
	}

	/**
	 * Whether a notice has already been applied to the calendar. The mail file is asked when
	 * checkNative is set; when it cannot tell, the calendar entries decide: a cancel or removal is
	 * applied once none of them shows the dates it names, any other notice once one of them
	 * carries its sequence number.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isNoticeProcessed(ContentStore cs, Document notice, List<Document> childDocs, boolean checkNative)
			throws CAException {
		// A notice with RespActTaken counts as processed without any other check.
		if (cs.hasField(notice, "RespActTaken")) {
			return true;
		}
		String parentUNID = cs.getFieldAsString(notice, "ApptUNID");
		if (checkNative) {
			int status = Dispatch.getNativeAccess().isNoticeApplied(cs.getServerName(), cs.getDatabaseName(),
					ContentStore.getIntNoteId(notice), parentUNID);
			// Status 1 means processed and 0 means not. Any other value means the mail file cannot
			// tell, so the calendar entries decide.
			if (1 == status) {
				return true;
			} else if (0 == status) {
				return false;
			}
		}
		// Without calendar entries, nothing can show that the notice was applied.
		if (null == childDocs || childDocs.isEmpty()) {
			return false;
		}
		String noticeType = cs.getFieldAsString(notice, "NoticeType");
		if ("C".equalsIgnoreCase(noticeType) || "S".equalsIgnoreCase(noticeType)) {
			Value dates = cs.getField(notice, "RepeatInstanceDates");
			// When RepeatInstanceDates is empty, the start date is taken as the one cancelled
			// date.
			if (null == dates || dates.size() == 0) {
				dates = cs.getField(notice, "STARTDATETIME");
			}
			if (null == dates || dates.size() == 0) {
				return false;
			}
			List<Object> cancelled = dates.getValues();
			for (Document child : childDocs) {
				Value onCalendar = cs.getField(child, "CalendarDateTime");
				Value instanceDates = cs.getField(child, "RepeatInstanceDates");
				// A child still shows a cancelled date when its CalendarDateTime holds that date.
				// It also does when it has any calendar dates and its RepeatInstanceDates holds
				// that date.
				if ((null != onCalendar && !Collections.disjoint(cancelled, onCalendar.getValues()))
						|| (null != onCalendar && onCalendar.size() > 0 && null != instanceDates
								&& !Collections.disjoint(cancelled, instanceDates.getValues()))) {
					return false;
				}
			}
			return true;
		}
		int noticeSeq = cs.getFieldAsInteger(notice, "SequenceNum");
		for (Document child : childDocs) {
			// Any child with a sequence number at or above the notice's has taken the notice in.
			if (cs.getFieldAsInteger(child, "SequenceNum") >= noticeSeq) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After a notice cancelled the whole event, marks the other notices of the event out of date
	 * (those with a sequence number not above the cancel's), so they are not shown any more.
	 */
	public static void markCancelledEventNoticesOOD(Document parentDoc, Document cancelNotice, ContentStore cs)
			throws CAException, NotesException {
		List<Document> notices = new ArrayList<Document>();
		getEventLists(cs, parentDoc, null, notices);
		String cancelUNID = cs.getGUID(cancelNotice);
		int cancelSeq = cs.getFieldAsInteger(cancelNotice, "SequenceNum");
		try {
			for (Document notice : notices) {
				// The cancel itself and notices already marked out of date are skipped.
				if (cancelUNID.equals(cs.getGUID(notice)) || cs.hasField(notice, "ILNT_OODNotice")) {
					continue;
				}
				// Notices with a higher number than the cancel came after it and are kept.
				if (cs.getFieldAsInteger(notice, "SequenceNum") <= cancelSeq) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventUtil", "markCancelledEventNoticesOOD", 743, 0,
								"Marking notice " + cs.getGUID(notice) + " out of date, event cancelled by " + cancelUNID);
					}
					CalendarEvent.markNoticeOOD(cs, notice, false, null, null, true, true);
				}
			}
		} finally {
			// The notices are closed even when marking one of them fails.
			cs.closeDocuments(notices);
		}
	}

	/**
	 * Applies the unprocessed cancel notices of the event before an attendee's change from the
	 * device is written, so that instances the chair cancelled are removed rather than changed.
	 */
	public static void processCancels(ContentStore cs, Entry entry) throws CAException {
		List<Document> others = entry.getOtherSlaveDocs();
		if (null == others || others.isEmpty()) {
			return;
		}
		List<Document> childDocs = entry.getAllChildDocs();
		for (Document notice : others) {
			// Only cancel notices that are neither processed nor marked out of date are applied.
			if (!"Notice".equalsIgnoreCase(cs.getFieldAsString(notice, "Form"))
					|| !"C".equalsIgnoreCase(cs.getFieldAsString(notice, "NoticeType"))
					|| cs.hasField(notice, "ILNT_OODNotice")
					|| isNoticeProcessed(cs, notice, childDocs, true)) {
				continue;
			}
			String noticeGUID = cs.getGUID(notice);
			try {
				NoticeAction processAction = new NoticeAction(true);
				// The read flag of the notice is left as it was.
				processAction.setUpdateReadFlag(false);
				String rc = processAction.processNoticeAction(13, cs, noticeGUID, "", new Status(), null);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventUtil", "processCancels", 787, 0,
							"Processed cancel notice " + noticeGUID + ", status " + rc);
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventUtil", "processCancels", 792, 0,
							"Error processing cancel notice " + noticeGUID, e);
				}
			}
		}
	}

	/**
	 * Sends reply notices that were held back for an ActiveSync device: the server answered the
	 * invitation when the device sent a MeetingResponse, and the reply waits for the device's own
	 * reply mail (with the comments the user typed) or for the time-out.
	 * @param cs the mail file
	 * @param iNetAddress the internet address of the replying user, for the trace
	 * @param user the replying user
	 * @param mailOwnerCN the owner of the mail file, null when it is the user
	 * @param noticesToSend the UNIDs of the held reply notices
	 * @param comments the comments of the reply from the device, may be null
	 * @param onTimeout sent because the device's reply did not come in time
	 * @param fromDevice sent because the device's reply came; its comments go into the notices
	 * @param partstat the answer in the device's reply (ACCEPTED, TENTATIVE, DECLINED), for the trace
	 * @param recurid the instance the device's reply is for, for the trace
	 * @return true when at least one notice was sent
	 */
	public static boolean sendDelayedReplyNotice(ContentStore cs, String iNetAddress, String user, String mailOwnerCN,
			List<String> noticesToSend, String comments, boolean onTimeout, boolean fromDevice, String partstat, String recurid) {
		boolean sent = false;
		if (null == noticesToSend) {
			return sent;
		}
		for (String unid : noticesToSend) {
			Document notice = null;
			try {
				notice = cs.getDocumentByGUID(unid);
				// A notice removed in the meantime is skipped, and the loop goes on.
				if (null == notice || !notice.isValid() || cs.isDeleted(notice)) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "sendDelayedReplyNotice", 829, 0,
								"Held reply notice " + unid + " of " + user + " no longer exists");
					}
					continue;
				}
				// Only comments from the device's own reply go into the Body; blank comments leave
				// it unchanged.
				if (fromDevice && null != comments && !comments.trim().isEmpty()) {
					cs.setField(notice, "Body", comments);
				}
				cs.sendNotice(notice);
				sent = true;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventUtil", "sendDelayedReplyNotice", 839, 0,
							"Sent held reply notice " + unid + " for " + user + " <" + iNetAddress + ">"
							+ (null != mailOwnerCN ? " on behalf of " + mailOwnerCN : "")
							+ (onTimeout ? " after the time-out" : "") + (fromDevice ? " with the device's reply " + partstat
							+ (null != recurid ? " for instance " + recurid : "") : ""));
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventUtil", "sendDelayedReplyNotice", 846, 0,
							"Unable to send held reply notice " + unid + " for " + user, e);
				}
			} finally {
				ContentStore.recycleDominoObject(notice);
			}
		}
		return sent;
	}

	// ------------------------------------------------------------------------------------------
	// Descriptions

	/**
	 * The text the server puts at the top of an event description: the rooms (unless the location
	 * already names them) and the online meeting. For devices that show video calls, the meeting
	 * link goes in the video call block instead. Lines end with CR LF.
	 * @param rooms the rooms of the meeting, or null
	 * @param olm the online meeting, or null
	 * @param withOnlineMeeting include the online meeting
	 * @param locale the language of the device
	 * @param devType the device
	 * @param location the location of the meeting, or null
	 * @param useVideoCallField put the meeting link in the video call block
	 * @return the text, or null when there is nothing to insert
	 */
	public static String getMeetingInsertText(String rooms, OnlineMeeting olm, boolean withOnlineMeeting, Locale locale,
			DeviceType devType, String location, boolean useVideoCallField) {
		StringBuilder sb = new StringBuilder();
		// The check is a case-sensitive substring match against the location.
		if (null != rooms && !rooms.isEmpty() && (null == location || !location.contains(rooms))) {
			sb.append(MsgResource.getDeviceMessage("NTS_MEETING_INSERT_ROOMS", locale, rooms)).append("\r\n");
		}
		if (withOnlineMeeting && null != olm && null != olm.getConfURL() && !olm.getConfURL().isEmpty()) {
			if (useVideoCallField) {
				// In the video call form only the link is written; password and phone are left
				// out.
				sb.append(VIDEO_CALL_START).append(olm.getConfURL()).append(VIDEO_CALL_END).append("\r\n");
			} else {
				sb.append(MsgResource.getDeviceMessage("NTS_MEETING_INSERT_ONLINE", locale, olm.getConfURL())).append("\r\n");
				if (null != olm.getMeetingPW() && !olm.getMeetingPW().isEmpty()) {
					sb.append(MsgResource.getDeviceMessage("NTS_MEETING_INSERT_PASSWORD", locale, olm.getMeetingPW())).append("\r\n");
				}
				if (null != olm.getConfPhone() && !olm.getConfPhone().isEmpty()) {
					sb.append(MsgResource.getDeviceMessage("NTS_MEETING_INSERT_PHONE", locale, olm.getConfPhone())).append("\r\n");
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventUtil", "getMeetingInsertText", 895, 0,
					(null == devType) ? null : devType.getSpecificDeviceType(), sb.length());
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	/**
	 * Puts the delimiter lines around the text the server inserted into a plain text description.
	 */
	public static void wrapWithDelimiters(StringBuilder description, Locale locale) {
		description.insert(0, DELIMITER_START_PREFIX + MsgResource.getDeviceMessage("NTS_MEETING_INSERT_TITLE", locale)
				+ DELIMITER_START_SUFFIX + "\r\n");
		// The description is never empty here, because the start line was just inserted. The break
		// is added only when the text does not already end in one, so the end line starts on its
		// own line.
		if (description.length() > 0 && '\n' != description.charAt(description.length() - 1)) {
			description.append("\r\n");
		}
		description.append(DELIMITER_END).append("\r\n");
	}

	/**
	 * Puts the delimiter lines around the text the server inserted into an HTML description.
	 */
	public static void wrapWithDelimitersHtml(StringBuilder description, Locale locale) {
		description.insert(0, DELIMITER_START_PREFIX + MsgResource.getDeviceMessage("NTS_MEETING_INSERT_TITLE", locale)
				+ DELIMITER_START_SUFFIX + "<br />");
		description.append("<br />").append(DELIMITER_END).append("<br />");
	}

	/**
	 * Removes the text the server inserted (between its delimiter lines, the lines included) from a
	 * description the device sent back. Blocks nested inside the inserted text are removed with it.
	 * @return the description without the inserted text; null stays null
	 */
	public static String removeDelimitedText(String description, boolean isHtml) {
		if (null == description) {
			return null;
		}
		// The search uses the trimmed prefix "----(", so the localized title and the spacing do
		// not matter.
		int start = description.indexOf(DELIMITER_START_PREFIX.trim());
		if (start < 0) {
			return description;
		}
		int depth = 0;
		int pos = start;
		int end = -1;
		// Start and end lines are counted to find the end line that closes the first start. For
		// example, start, start, end, end gives depths 1, 2, 1, 0, and the block ends after the
		// second end.
		while (pos < description.length()) {
			int nextStart = description.indexOf(DELIMITER_START_PREFIX.trim(), pos);
			int nextEnd = description.indexOf(DELIMITER_END, pos);
			// Without a closing end line, the description is returned unchanged.
			if (nextEnd < 0) {
				break;
			}
			if (nextStart >= 0 && nextStart < nextEnd) {
				depth++;
				pos = nextStart + DELIMITER_START_PREFIX.trim().length();
			} else {
				depth--;
				pos = nextEnd + DELIMITER_END.length();
				if (0 == depth) {
					end = pos;
					break;
				}
			}
		}
		if (end < 0) {
			return description;
		}
		// the line break after the end line goes with it
		if (isHtml) {
			Pattern br = Pattern.compile("^\\s*<br\\s*/?>", Pattern.CASE_INSENSITIVE);
			java.util.regex.Matcher m = br.matcher(description.substring(end));
			if (m.find()) {
				end += m.end();
			}
		} else if (description.startsWith("\r\n", end)) {
			end += 2;
		} else if (description.startsWith("\n", end)) {
			end += 1;
		}
		// Each call removes one block. The recursion stops when no start line is left or a block
		// is not closed.
		String result = description.substring(0, start) + description.substring(end);
		// a description holds one inserted block, but one sent back twice is cleaned as well
		return removeDelimitedText(result, isHtml);
	}

	/**
	 * Whether the body of the event holds inline images.
	 */
	public static boolean hasEmbeddedImages(ContentStore cs, Entry entry) {
		try {
			Document doc = entry.getProcessedDoc();
			if (null == doc || !cs.hasField(doc, "Body")) {
				return false;
			}
			String html = cs.getRichTextCalendarFieldAsString(doc, "Body", ContentStore.RichTextRetrieve.AS_HTML, entry.getInfoType());
			// Any "<img" tag counts as an inline image, regardless of case.
			return null != html && html.toLowerCase(Locale.ENGLISH).contains("<img");
		} catch (Exception e) {
			// an unreadable body counts as one without images
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "hasEmbeddedImages", 1046, 0, "Body not read", e);
			}
			return false;
		}
	}

	/**
	 * Links from which the file attachments of the document can be fetched through this server,
	 * for devices that do not receive calendar attachments.
	 * @param doc the calendar document
	 * @param entry the entry of the document
	 * @param separator put between the links
	 * @param html make HTML links
	 * @return the links, or null when the document has no file attachments
	 */
	@SuppressWarnings("unchecked")
	public static String extractFileAttachmentsAsUrls(Document doc, Entry entry, String separator, boolean html) {
		List<String> fileNames = new ArrayList<String>();
		String unid = null;
		try {
			unid = doc.getUniversalID();
			Item body = doc.getFirstItem("Body");
			// Only a rich text Body can hold embedded objects.
			if (body instanceof RichTextItem) {
				Vector<Object> objects = ((RichTextItem) body).getEmbeddedObjects();
				addAttachmentNames(objects, fileNames);
			}
			ContentStore.recycleDominoObject(body);
			// Attachments of the Body and of the document are both collected; a name already found
			// is not added twice.
			addAttachmentNames(doc.getEmbeddedObjects(), fileNames);
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "extractFileAttachmentsAsUrls", 1004, 0,
						"Unable to read the attachments of " + entry, ne);
			}
		}
		// Without a UNID, no link can be built.
		if (fileNames.isEmpty() || null == unid) {
			return null;
		}
		String baseUrl = DominoConfig.getExternalURL(null) + "?action=getAttachment&AttachmentName=";
		StringBuilder sb = new StringBuilder();
		for (String fileName : fileNames) {
			String refId = AttachmentObj.generateRefId(fileName, 0, unid);
			if (null == refId) {
				continue;
			}
			String url;
			try {
				url = baseUrl + URLEncoder.encode(refId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support.
				url = baseUrl + refId;
			}
			if (sb.length() > 0) {
				// In HTML, a line break goes before the separator.
				if (html) {
					sb.append("<br />");
				}
				sb.append(separator);
			}
			if (html) {
				// The file name is HTML-escaped for the link text; the URL is already URL-encoded.
				sb.append("<a href=\"").append(url).append("\">").append(org.apache.commons.lang.StringEscapeUtils.escapeHtml(fileName)).append("</a>");
			} else {
				sb.append(fileName).append(": ").append(url);
			}
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	private static void addAttachmentNames(Vector<?> objects, List<String> fileNames) throws NotesException {
		if (null == objects) {
			return;
		}
		for (Object o : objects) {
			EmbeddedObject object = (EmbeddedObject) o;
			// Only file attachments are collected, but every object is recycled.
			if (EmbeddedObject.EMBED_ATTACHMENT == object.getType()) {
				String name = object.getName();
				if (null != name && !name.isEmpty() && !fileNames.contains(name)) {
					fileNames.add(name);
				}
			}
			ContentStore.recycleDominoObject(object);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Conflict e-mails

	/**
	 * Whether a conflict e-mail for the event and device was sent within the last
	 * NTS_CALENDAR_CONFLICT_CACHE_SECONDS.
	 */
	public static boolean isConflictMatch(String uid, String deviceId) {
		Long sent = conflictCache.get(uid + "|" + deviceId);
		if (null == sent) {
			return false;
		}
		// An expired entry is removed when read. For example, with a setting of 3600, a mail sent
		// 61 minutes ago no longer matches.
		if (System.currentTimeMillis() - sent.longValue() > Configuration.NTS_CALENDAR_CONFLICT_CACHE_SECONDS.getInt() * 1000L) {
			conflictCache.remove(uid + "|" + deviceId);
			return false;
		}
		return true;
	}

	/**
	 * Remembers that a conflict e-mail for the event and device was sent to the user; expired
	 * entries are dropped at the same time.
	 */
	public static void addConflictCacheEntry(String uid, String deviceId, DominoDBInfo dbinfo) {
		long now = System.currentTimeMillis();
		long maxAge = Configuration.NTS_CALENDAR_CONFLICT_CACHE_SECONDS.getInt() * 1000L;
		// Expired entries of every event are swept on each add, which keeps the map from growing
		// without bound.
		for (Iterator<Map.Entry<String, Long>> it = conflictCache.entrySet().iterator(); it.hasNext();) {
			if (now - it.next().getValue().longValue() > maxAge) {
				it.remove();
			}
		}
		conflictCache.put(uid + "|" + deviceId, Long.valueOf(now));
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "EventUtil", "addConflictCacheEntry", 1086, 0,
					"Conflict mail sent to " + (null == dbinfo ? null : dbinfo.getMailOwnerCN()) + " for event " + uid);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Free/busy

	/**
	 * Reads a date range given as two ActiveSync date strings, in the form 2024-01-02T03:04:05.000Z
	 * or 20240102T030405Z (GMT). The range is cut to NTS_FREE_BUSY_MAX_RANGE_HOURS after its start.
	 * @return the range, or null when a date is missing or cannot be read, or the end is not after
	 *         the start
	 */
	public static DateRange getDateRangeFromASDateString(Session session, String startTime, String endTime) {
		Date start = parseASDate(startTime);
		Date end = parseASDate(endTime);
		// An end equal to the start is rejected as well.
		if (null == start || null == end || !end.after(start)) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "EventUtil", "getDateRangeFromASDateString", 1104, 0,
						"Invalid date range: " + startTime + " - " + endTime);
			}
			return null;
		}
		long maxRange = Configuration.NTS_FREE_BUSY_MAX_RANGE_HOURS.getInt() * 3600000L;
		// For example, with 24 hours allowed, a request of three days ends 24 hours after its
		// start.
		if (end.getTime() - start.getTime() > maxRange) {
			end = new Date(start.getTime() + maxRange);
		}
		try {
			DateTime startDateTime = session.createDateTime(start);
			DateTime endDateTime = session.createDateTime(end);
			return session.createDateRange(startDateTime, endDateTime);
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventUtil", "getDateRangeFromASDateString", 1118, 0, ne);
			}
			return null;
		}
	}

	/**
	 * An ActiveSync date string as a date: 2024-01-02T03:04:05.000Z or 20240102T030405Z, in GMT.
	 * @return null when missing or not in one of those forms
	 */
	static Date parseASDate(String s) {
		if (null == s) {
			return null;
		}
		String trimmed = s.trim();
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Strict parsing rejects values such as month 13.
			format.setLenient(false);
			try {
				java.text.ParsePosition position = new java.text.ParsePosition(0);
				Date date = format.parse(trimmed, position);
				// The whole string must be consumed; trailing text makes this form fail.
				if (null != date && position.getIndex() == trimmed.length()) {
					return date;
				}
			} catch (RuntimeException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * The free/busy times of a user in the range, one digit per slot of the given number of
	 * minutes: 0 free, 2 busy (the ActiveSync MergedFreeBusy form).
	 * @return the digits, or "" when the range is missing or the times cannot be read
	 */
	@SuppressWarnings("unchecked")
	public static String getFreeBusyTimes(Session session, String recipient, DateRange range, int slotMinutes) {
		if (null == range || null == recipient || recipient.isEmpty() || slotMinutes < 1) {
			return "";
		}
		try {
			Date start = range.getStartDateTime().toJavaDate();
			Date end = range.getEndDateTime().toJavaDate();
			Vector<String> names = new Vector<String>();
			names.add(recipient);
			// With firstfit false, all free ranges in the window are asked for, not only the
			// first.
			Vector<DateRange> freeRanges = session.freeTimeSearch(range, slotMinutes, names, false);
			List<long[]> free = new ArrayList<long[]>();
			if (null != freeRanges) {
				for (DateRange freeRange : freeRanges) {
					free.add(new long[] { freeRange.getStartDateTime().toJavaDate().getTime(),
							freeRange.getEndDateTime().toJavaDate().getTime() });
					ContentStore.recycleDominoObject(freeRange);
				}
			}
			// The long literal keeps the multiplication in long arithmetic.
			long slot = slotMinutes * 60000L;
			StringBuilder sb = new StringBuilder();
			for (long t = start.getTime(); t < end.getTime(); t += slot) {
				// The last slot is shorter when the range is not a whole number of slots.
				long slotEnd = Math.min(t + slot, end.getTime());
				boolean isFree = false;
				for (long[] f : free) {
					// A slot is free only when one free range covers it entirely. For example,
					// 9:00-10:00 in 30-minute slots with 9:00-9:45 free gives "02".
					if (f[0] <= t && slotEnd <= f[1]) {
						isFree = true;
						break;
					}
				}
				sb.append(isFree ? '0' : '2');
			}
			return sb.toString();
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.dca.events", "EventUtil", "getFreeBusyTimes", 1188, 0,
						"Unable to get the free time of " + recipient, ne);
			}
			return "";
		}
	}

	// ------------------------------------------------------------------------------------------
	// Instances

	/**
	 * The instances of a TSS event: element 0 holds the start dates, element 1 the end dates, in
	 * the same order. A repeating event is expanded by its first rule in its time zone; its
	 * exceptions then move instances (to their exception date) or, when deleted, remove them. An
	 * event without a start (a to do) has no instances.
	 */
	public static List<List<Date>> calculateInstanceDates(TSSEvent tssEvent) {
		List<Date> starts = new ArrayList<Date>();
		List<Date> ends = new ArrayList<Date>();
		List<List<Date>> result = new ArrayList<List<Date>>(2);
		result.add(starts);
		result.add(ends);

		// An event with no start, or with neither a start date nor a valid start time, gets no
		// instances.
		if (null == tssEvent.getStartDateTime() || (!tssEvent.hasStartDate() && !tssEvent.isValidStartTime())) {
			return result;
		}
		Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Date start = tssDate2JavaDate(tssEvent.getStartDateTime());
		TSSDateFormat endFormat = tssEvent.getEndDateTime(gmt);
		// The length comes from the end when there is one, else from the duration in seconds.
		long duration = (null != endFormat) ? endFormat.getDate(gmt).getTime() - start.getTime() : tssEvent.getDuration() * 1000L;

		// A single event has exactly one instance.
		if (tssEvent.getRecurringCount() == 0) {
			starts.add(start);
			ends.add(new Date(start.getTime() + duration));
			return result;
		}

		// Only the first rule is used.
		RepeatInfo repeatInfo = RepeatInfo.fromTSSRecurring(tssEvent.getRecurring(0), tssEvent.isAllDay(),
				new GregorianCalendar(getTimeZone(tssEvent)));
		List<Date> instances = repeatInfo.calculateInstanceDates();
		// Ends are kept by start date, so each stays with its start through the moves and the
		// sort.
		Map<Date, Date> instanceToEnd = new HashMap<Date, Date>();
		List<Date> sorted = new ArrayList<Date>();
		if (null != instances) {
			for (Date instance : instances) {
				sorted.add(instance);
				instanceToEnd.put(instance, new Date(instance.getTime() + duration));
			}
		}
		for (int i = 0; i < tssEvent.getExceptionCount(); i++) {
			TSSEvent exception = tssEvent.getException(i);
			Date slot = tssDate2JavaDate(exception.getStartDateTime());
			if (null == slot) {
				continue;
			}
			// the slot of the instance may differ in seconds from the instance itself
			Date instance = findSameSecond(sorted, slot);
			if (null != instance) {
				sorted.remove(instance);
				instanceToEnd.remove(instance);
			}
			if (!exception.getDeleted()) {
				Date moved = (null != exception.getExceptionDateTime()) ? tssDate2JavaDate(exception.getExceptionDateTime()) : slot;
				TSSDateFormat exceptionEnd = exception.getEndDateTime(gmt);
				// The exception's own length is used only when it has an end and a valid duration.
				// Otherwise the series length applies.
				long exceptionDuration = (null != exceptionEnd && exception.isValidDuration())
						? exceptionEnd.getDate(gmt).getTime() - moved.getTime() : duration;
				sorted.add(moved);
				instanceToEnd.put(moved, new Date(moved.getTime() + exceptionDuration));
			}
		}
		// Sorting after all moves puts the starts in time order; the ends follow through the map.
		Collections.sort(sorted);
		for (Date d : sorted) {
			starts.add(d);
			ends.add(instanceToEnd.get(d));
		}
		return result;
	}

	private static Date findSameSecond(List<Date> dates, Date date) {
		for (Date d : dates) {
			// The match is to the second, so an instance whose milliseconds differ is still found.
			if (d.getTime() / 1000L == date.getTime() / 1000L) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Merges two changes a device sent for what the server holds as one event: the update of the
	 * event (ue) and a new event (ie) the device made from part of it. A single event the device
	 * turned into a series is replaced by the series, keeping the event's ids. A series the device
	 * split ("this and following") is given back as one series: the rule of the update runs on to
	 * the end of the new series, and the instances of the new series that differ from the update
	 * (time, length, subject, location) become exceptions.
	 * @return the merged event, or null when the two do not continue each other
	 */
	public static TSSEvent mergeEvents(TSSEvent ue, TSSEvent ie, DeviceType devType) throws ComponentStoppedException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "EventUtil", "mergeEvents", 1290, 0,
					ue.getSubject(), null == devType ? null : devType.getSpecificDeviceType());
		}
		// Merging is off unless NTS_INTERNAL_MERGE_EVENTS is set.
		if (!Configuration.NTS_INTERNAL_MERGE_EVENTS.getBoolean()) {
			return null;
		}
		Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		TSSEvent merged;
		if (ue.getRecurringCount() == 0) {
			if (ie.getRecurringCount() == 0) {
				return null;
			}
			// The series replaces the single event. The event id, and the UID when set, come from
			// the update.
			merged = copyEvent(ie, gmt);
			if (null == merged) {
				return null;
			}
			merged.setEventID(ue.getEventID());
			if (null != ue.getUID()) {
				merged.setUID(ue.getUID());
			}
			return merged;
		}
		if (ie.getRecurringCount() == 0) {
			return null;
		}
		List<Date> ueDates = calculateInstanceDates(ue).get(0);
		List<List<Date>> ieInstances = calculateInstanceDates(ie);
		List<Date> ieDates = ieInstances.get(0);
		// The update must end before the new series begins; otherwise they do not continue each
		// other.
		if (ueDates.isEmpty() || ieDates.isEmpty() || !ueDates.get(ueDates.size() - 1).before(ieDates.get(0))) {
			return null;
		}

		TSSRecurring ur = ue.getRecurring(0);
		TSSRecurring ir = ie.getRecurring(0);
		TSSRecurring rule = new TSSRecurring();
		rule.setFrequency(ur.getFrequency());
		rule.setInterval(ur.getInterval());
		rule.setDaysOfWeek(ur.getDaysOfWeek());
		rule.setDaysOfMonth(ur.getDaysOfMonth());
		rule.setWeeksOfMonth(ur.getWeeksOfMonth());
		rule.setMonthsOfYear(ur.getMonthsOfYear());
		rule.setStartDateTime(ur.getStartFormat());
		// The merged rule ends where the new series ends: at its until date, else after the
		// instances of both.
		if (ir.hasUntilDate()) {
			rule.setEndDateTime(ir.getUntilFormat());
		} else {
			// deleted instances of the update still take their place in the rule
			List<Date> ueSlots = RepeatInfo.fromTSSRecurring(ur, ue.isAllDay(), new GregorianCalendar(getTimeZone(ue)))
					.calculateInstanceDates();
			int ueCount = (null != ueSlots) ? ueSlots.size() : ueDates.size();
			// For example, 5 slots in the update plus a new series with count 3 give count 8.
			rule.setCount(ueCount + ((0 != ir.getCount()) ? ir.getCount() : ieDates.size()));
		}

		// every instance of the new series must fall on a day of the continued rule
		TimeZone tz = getTimeZone(ue);
		Calendar local = new GregorianCalendar(tz);
		RepeatInfo repeatInfo = RepeatInfo.fromTSSRecurring(rule, ue.isAllDay(), new GregorianCalendar(tz));
		List<Date> slots = repeatInfo.calculateInstanceDates();
		if (null == slots) {
			return null;
		}
		Map<Long, Date> slotByDay = new HashMap<Long, Date>();
		for (Date slot : slots) {
			// One slot is kept per local day. The day decides the match, and the slot gives the
			// rule's time.
			slotByDay.put(Long.valueOf(localDay(tz, slot)), slot);
		}
		Map<Date, Date> ieSlots = new HashMap<Date, Date>();
		for (Date d : ieDates) {
			// The check runs on every instance, so a long series can be stopped on shutdown.
			if (Dispatch.isQuitRequested()) {
				throw new ComponentStoppedException("Quit requested while merging events " + ue.getSubject());
			}
			Date slot = slotByDay.get(Long.valueOf(localDay(tz, d)));
			// An instance on a day the rule never reaches means the two series do not continue
			// each other.
			if (null == slot) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.events", "EventUtil", "mergeEvents", 1356, 0, "no slot for " + d);
				}
				return null;
			}
			ieSlots.put(d, slot);
		}

		merged = copyEvent(ue, gmt);
		if (null == merged) {
			return null;
		}
		// The update's own rules are replaced by the one merged rule.
		merged.clearRecurring();
		merged.addRecurring(rule);

		TSSDateFormat ueEnd = ue.getEndDateTime(gmt);
		long ueDuration = (null != ueEnd) ? ueEnd.getDate(gmt).getTime() - tssDate2JavaDate(ue.getStartDateTime()).getTime()
				: ue.getDuration() * 1000L;
		// Subject and location are compared once; when they differ, every instance of the new
		// series becomes an exception.
		boolean sameDetails = equals(ue.getSubject(), ie.getSubject()) && equals(ue.getLocation(), ie.getLocation());
		List<Date> ieEnds = ieInstances.get(1);
		for (int i = 0; i < ieDates.size(); i++) {
			Date actual = ieDates.get(i);
			Date slot = ieSlots.get(actual);
			long actualDuration = ieEnds.get(i).getTime() - actual.getTime();
			// An instance that matches the rule's time, length, subject and location needs no
			// exception.
			if (sameDetails && timeIsEqual(local, actual, slot) && actualDuration == ueDuration) {
				continue;
			}
			// The exception is keyed by its slot on the rule and moved to the actual start.
			TSSEvent exception = ie.getBaseEventClone(javaDate2TssDate(slot, gmt), ie.getAttendees());
			exception.setExceptionDateTime(javaDate2TssDate(actual, gmt));
			exception.setEndDateTime(javaDate2TssDate(new Date(actual.getTime() + actualDuration), gmt));
			// The duration is in seconds: 5400000 ms gives 5400.
			exception.setDuration(actualDuration / 1000L);
			merged.addException(exception);
		}
		return merged;
	}

	/**
	 * A copy of the event made through its serialized form.
	 * @return null when the event cannot be copied
	 */
	private static TSSEvent copyEvent(TSSEvent event, Calendar gmt) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			event.serialize(out);
			out.flush();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return new TSSEvent(in, gmt);
		} catch (IOException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "EventUtil", "copyEvent", 1411, 0, e);
			}
			return null;
		}
	}
}
