package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.ICalConversion;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A calendar notice (Domino form "Notice"): an invitation, a reschedule, a cancellation, a reply
 * or another message about a meeting. As an event it is read like a calendar entry. The static
 * helpers build and send the notices the server sends for meetings changed on a device, put
 * notices into the sync objects of mail, and work on the instance dates of calendar documents.
 */
public class NoticeEvent extends CalendarEvent implements Cloneable {

	/** The items that describe the online meeting of a calendar entry. */
	public static final String[] onlineMeetingFields = OLM_FIELDS_TO_MODIFY;

	/**
	 * The UNIDs of repeating meetings whose cancel for an iOS device was already worked out when
	 * the cancel notice was built; the next write of the meeting skips that work once.
	 */
	public static final List<String> iosCancelFirstList = Collections.synchronizedList(new ArrayList<String>());

	/** iTIP methods a notice stands for (RFC 5546 order). */
	static final int METHOD_REQUEST = 2;
	static final int METHOD_REPLY = 3;
	static final int METHOD_CANCEL = 5;
	static final int METHOD_COUNTER = 7;
	static final int METHOD_DECLINECOUNTER = 8;

	/** The answer a reply notice gives (the actions of NoticeAction; 10 for a delegation). */
	static final int STATUS_ACCEPTED = 9;
	static final int STATUS_DELEGATED = 10;
	static final int STATUS_TENTATIVE = 11;
	static final int STATUS_DECLINED = 12;

	/** SyncObj fields of a mail. */
	private static final int FIELD_EVENT = -61;
	private static final int FIELD_EMAIL_TEXT = -243;
	private static final int FIELD_EMAIL_HTML_TEXT = -276;
	private static final int FIELD_EMAIL_COMMENT = -299;

	/** The items of a repeating calendar document that hold one value per instance. */
	private static final String[] INSTANCE_FIELDS = { "CalendarDateTime", "STARTDATETIME", "StartDate", "StartTime",
			"EndDateTime", "EndDate", "EndTime", "RepeatInstanceDates", "ILNT_CalendarDateTime" };

	/** Items of a calendar entry that a notice made from it must not carry. */
	private static final String[] CALENDAR_ONLY_FIELDS = { "CalendarDateTime", "ILNT_CalendarDateTime", "$BusyName",
			"$BusyPriority", "$Alarm", "$AlarmOffset", "$AlarmUnit", "$AlarmTime", "$AlarmDescription", "Alarms",
			"ILNT_GhostUNID", "ILNT_NoticeUNID", "$CSFlags" };

	protected NoticeEvent() {
	}

	@Override
	public Event createChild() {
		return new NoticeEvent();
	}

	/** Returns the name of the Domino form for the notice. */
	@Override
	public String getFormName() {
		return "Notice"; //$NON-NLS-1$
	}

	// ------------------------------------------------------------------------------------------
	// Notice types

	/**
	 * The iTIP method a notice of the type stands for: invitations, reschedules, confirmations
	 * and information updates are requests (2); acceptances, pencil-ins, declines and delegations
	 * replies (3); cancellations and removals cancels (5); counter proposals counters (7); declined
	 * counters 8. The case of the letter does not matter.
	 */
	public static int getMethodType(char noticeType) {
		// Any letter not listed here, invitations included, counts as a request.
		switch (Character.toUpperCase(noticeType)) {
			case 'A':
			case 'P':
			case 'R':
			case 'D':
				return METHOD_REPLY;
			case 'C':
			case 'S':
				return METHOD_CANCEL;
			case 'T':
				return METHOD_COUNTER;
			case 'J':
				return METHOD_DECLINECOUNTER;
			default:
				return METHOD_REQUEST;
		}
	}

	/**
	 * The answer of a reply notice: accepted (9), delegated (10), tentative (11) or declined (12);
	 * 0 for notices that are not replies.
	 */
	public static int getStatusType(char noticeType) {
		// 'D' counts as delegated here, while getMethodType treats it as a reply.
		switch (Character.toUpperCase(noticeType)) {
			case 'A':
				return STATUS_ACCEPTED;
			case 'D':
				return STATUS_DELEGATED;
			case 'P':
				return STATUS_TENTATIVE;
			case 'R':
				return STATUS_DECLINED;
			default:
				return 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Instance dates

	/**
	 * The index of the date in the list (compared to the second), -1 when it is not there.
	 */
	public static int findDateMatch(Date date, List<Date> dates) {
		return findDateMatches(date, dates)[0];
	}

	/**
	 * Where the date is in the list (compared to the second): element 0 is the index of its first
	 * occurrence (-1 when it is not there), element 1 how often it occurs.
	 */
	public static int[] findDateMatches(Date date, List<Date> dates) {
		int[] result = { -1, 0 };
		if (null == date || null == dates) {
			return result;
		}
		// Integer division drops the milliseconds, so 12:00:00.250 and 12:00:00.900 match while
		// 12:00:00.999 and 12:00:01.000 do not.
		long second = date.getTime() / 1000L;
		for (int i = 0; i < dates.size(); i++) {
			Date d = dates.get(i);
			// Null entries in the list are skipped and never match.
			if (null != d && d.getTime() / 1000L == second) {
				if (-1 == result[0]) {
					result[0] = i;
				}
				result[1]++;
			}
		}
		return result;
	}

	/**
	 * Writes count values of an item of one document, from the index on, into an item of another.
	 * Date values keep the time zone of the source document.
	 */
	@SuppressWarnings("unchecked")
	public static void copyItemsSubsetFromField(ContentStore cs, int fromIndex, int count, Document fromDoc, Document toDoc,
			String fromField, String toField) throws CAException {
		Value source = cs.getField(fromDoc, fromField);
		if (null == source || fromIndex < 0 || fromIndex >= source.size()) {
			return;
		}
		// The values are read before anything is written, so the source and target may be the same
		// item of the same document, as keepInstances uses it.
		List<Object> values = source.getValues();
		// The range is clamped to the values there are: fromIndex 2 and count 5 on four values
		// copy indexes 2 and 3.
		int end = Math.min(values.size(), fromIndex + count);
		Value subset = new Value(source.getType());
		for (int i = fromIndex; i < end; i++) {
			subset.appendValue(values.get(i));
		}
		cs.setField(toDoc, toField, subset, documentTimeZone(cs, fromDoc), false, false);
	}

	private static TimeZone documentTimeZone(ContentStore cs, Document doc) throws CAException {
		String tzString = cs.getFieldAsString(doc, "StartTimeZone");
		TimeZone tz = (null == tzString) ? null : TimeZoneUtil.timeZoneString2TimeZone(tzString);
		// Without a StartTimeZone item, or with one that cannot be read, dates are written in the
		// time zone of the JVM.
		return (null == tz) ? TimeZone.getDefault() : tz;
	}

	/**
	 * Splits a child document of a repeating meeting that holds several instances: the
	 * document keeps the count instances from results[0] on, and the instances before and after
	 * them go to new child documents.
	 * @param slave the child document
	 * @param cs the mail file
	 * @param results element 0 the first instance to keep; on return element 1 and 2 give the
	 *            positions in the returned list of the documents with the instances before and
	 *            after (-1 when there are none)
	 * @param listSize the number of instances the document holds
	 * @param count the number of instances to keep
	 * @return the new child documents, saved
	 */
	public static List<Document> splitChildDocument(Document slave, ContentStore cs, int[] results, int listSize, int count)
			throws CAException, NotesException {
		List<Document> newDocs = new ArrayList<Document>();
		int start = results[0];
		// Example: listSize 5, results[0] 1 and count 2 keep instances 1 and 2; a new document
		// gets instance 0 (results[1] = 0) and another gets 3 and 4 (results[2] = 1).
		int end = start + count;
		results[1] = -1;
		results[2] = -1;
		// An empty range or one past the end leaves the document as it is and returns no
		// documents, with results[1] and results[2] at -1.
		if (start < 0 || count < 1 || end > listSize) {
			return newDocs;
		}
		// The copies are made before the document is cut, because each copy starts from all items
		// of the document; cutting it first would lose the instances the copies need.
		if (start > 0) {
			newDocs.add(copyInstances(slave, cs, 0, start, listSize));
			results[1] = newDocs.size() - 1;
		}
		if (end < listSize) {
			newDocs.add(copyInstances(slave, cs, end, listSize - end, listSize));
			results[2] = newDocs.size() - 1;
		}
		// When the kept range already covers every instance (start 0, count equal to listSize),
		// nothing is cut or saved.
		if (!newDocs.isEmpty()) {
			keepInstances(slave, cs, start, count, listSize);
			cs.updateDocument(slave);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeEvent", "splitChildDocument", 276, 0,
					"Split " + listSize + " instances, kept " + start + "-" + (end - 1) + ", new documents " + newDocs.size());
		}
		return newDocs;
	}

	/** A copy of the document that holds the count instances from the index on. */
	private static Document copyInstances(Document slave, ContentStore cs, int fromIndex, int count, int listSize)
			throws CAException, NotesException {
		Document copy = cs.createDocument();
		slave.copyAllItems(copy, true);
		keepInstances(copy, cs, fromIndex, count, listSize);
		cs.updateDocument(copy);
		return copy;
	}

	/** Cuts the per-instance items of the document to the count values from the index on. */
	private static void keepInstances(Document doc, ContentStore cs, int fromIndex, int count, int listSize) throws CAException {
		for (String field : INSTANCE_FIELDS) {
			Value value = cs.getField(doc, field);
			// Only items with one value per instance are cut; an item with a different number of
			// values is left whole, since its indexes do not line up with the instances.
			if (null != value && value.size() == listSize) {
				copyItemsSubsetFromField(cs, fromIndex, count, doc, doc, field, field);
			}
		}
	}

	/**
	 * The instances of a repeating meeting as they were before the change being written: from its
	 * prior child documents, or from the master when there are none. Element 0 holds the start
	 * dates, 1 the end dates and 2 the instance dates, in the same order, sorted by start.
	 */
	@SuppressWarnings("unchecked")
	public static List<List<Object>> determineRescheduleDates(Document masterDoc, List<Document> priorChildren, ContentStore cs)
			throws CAException {
		List<Date[]> rows = new ArrayList<Date[]>();
		// Prior child documents win over the master; the master is read only when there are none.
		if (null != priorChildren && !priorChildren.isEmpty()) {
			for (Document child : priorChildren) {
				addRows(rows, cs.getField(child, "STARTDATETIME"), cs.getField(child, "EndDateTime"),
						cs.getField(child, "RepeatInstanceDates"));
			}
		} else if (null != masterDoc) {
			addRows(rows, cs.getField(masterDoc, "RepeatDates"), cs.getField(masterDoc, "RepeatEndDates"),
					cs.getField(masterDoc, "RepeatInstanceDates"));
		}
		// Sorting whole rows keeps each start, end and instance date together, so the three lists
		// returned stay aligned by index.
		Collections.sort(rows, new java.util.Comparator<Date[]>() {
			public int compare(Date[] r1, Date[] r2) {
				return r1[0].compareTo(r2[0]);
			}
		});
		List<List<Object>> result = new ArrayList<List<Object>>(3);
		for (int i = 0; i < 3; i++) {
			result.add(new ArrayList<Object>());
		}
		for (Date[] row : rows) {
			for (int i = 0; i < 3; i++) {
				result.get(i).add(row[i]);
			}
		}
		return result;
	}

	private static void addRows(List<Date[]> rows, Value starts, Value ends, Value instances) {
		if (null == starts) {
			return;
		}
		for (int i = 0; i < starts.size(); i++) {
			// The values are cast to Date, so these items must hold date values.
			Date start = (Date) starts.getValueAt(i);
			// A missing end or instance date falls back to the start, so every row has three
			// dates.
			Date end = (null != ends && i < ends.size()) ? (Date) ends.getValueAt(i) : start;
			Date instance = (null != instances && i < instances.size()) ? (Date) instances.getValueAt(i) : start;
			// Rows without a start are left out, so the sort never compares a null.
			if (null != start) {
				rows.add(new Date[] { start, end, instance });
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Notices the server sends for a chair's device

	/**
	 * Builds the notices for a meeting the mail owner chairs and changed on an ActiveSync 16
	 * device, and sends them when asked to. With a notice type, one notice of that type goes to all
	 * invitees. Without one, the attendee lists decide: invitees added get an invitation, invitees
	 * removed a removal notice, and the others a reschedule when the time, place or subject
	 * changed, else an information update when nobody was added or removed.
	 * @param parentDoc the calendar entry (the master of a repeating meeting)
	 * @param childDoc the child document of the instance, or null
	 * @param cs the mail file
	 * @param noticeType the notice type, or null to decide it from the attendees
	 * @param isInstance the notice is for the one instance of childDoc
	 * @param send send the notices now
	 * @param tssEvent the change from the device, or null
	 * @param attendeesFromDevice the attendees after the change (required, optional, FYI), or null
	 * @param existingAttendees the attendees before the change, or null
	 * @param updateChanges the time, place or subject changed
	 * @return the notices built
	 */
	public static List<Document> buildEAS16NoticeForAPI(Document parentDoc, Document childDoc, ContentStore cs, String noticeType,
			boolean isInstance, boolean send, TSSEvent tssEvent, List<List<String>> attendeesFromDevice,
			List<List<String>> existingAttendees, boolean updateChanges) throws CAException, NotesException {
		List<Document> notices = new ArrayList<Document>();
		if (null == parentDoc) {
			return notices;
		}
		Document source = (null != childDoc) ? childDoc : parentDoc;
		String owner = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();

		if (null != noticeType) {
			// With a fixed notice type the recipients come from the calendar document, not from
			// the attendees of the device.
			List<List<String>> everyone = attendeesOf(cs, source);
			notices.add(buildNotice(cs, parentDoc, source, noticeType, null, isInstance, everyone, owner));
		} else {
			List<List<String>> now = (null != attendeesFromDevice) ? attendeesFromDevice : attendeesOf(cs, source);
			List<String> added = new ArrayList<String>();
			List<String> removed = new ArrayList<String>();
			// Without both attendee lists nobody counts as added or removed.
			if (null != attendeesFromDevice && null != existingAttendees) {
				added = difference(flatten(attendeesFromDevice), flatten(existingAttendees));
				removed = difference(flatten(existingAttendees), flatten(attendeesFromDevice));
			}
			if (!added.isEmpty()) {
				notices.add(buildNotice(cs, parentDoc, source, "I", "2", isInstance, onlyThese(now, added), owner));
			}
			if (!removed.isEmpty()) {
				List<List<String>> removedLists = new ArrayList<List<String>>();
				removedLists.add(removed);
				// All removed invitees go into the first list, so the removal notice has them in
				// SendTo.
				notices.add(buildNotice(cs, parentDoc, source, "S", "5", isInstance, removedLists, owner));
			}
			// Invitees who were just added already get an invitation, so they are left out of the
			// reschedule or update.
			List<List<String>> others = without(now, added);
			if (updateChanges) {
				notices.add(buildNotice(cs, parentDoc, source, "U", null, isInstance, others, owner));
			} else if (added.isEmpty() && removed.isEmpty()) {
				notices.add(buildNotice(cs, parentDoc, source, "E", null, isInstance, others, owner));
			}
		}

		// a notice without anybody to send it to is dropped
		for (int i = notices.size() - 1; i >= 0; i--) {
			Document notice = notices.get(i);
			Value sendTo = cs.getField(notice, "SendTo");
			Value copyTo = cs.getField(notice, "CopyTo");
			Value blindCopyTo = cs.getField(notice, "BlindCopyTo");
			if ((null == sendTo || sendTo.size() == 0) && (null == copyTo || copyTo.size() == 0)
					&& (null == blindCopyTo || blindCopyTo.size() == 0)) {
				notices.remove(i);
				// A dropped notice is recycled here because the caller never gets it back.
				ContentStore.recycleDominoObject(notice);
			}
		}

		// The comparison is case-sensitive, so only an upper-case "C" marks the cancel; the UNID
		// is recorded even when send is false.
		if ("C".equals(noticeType) && isInstance && cs.getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
			iosCancelFirstList.add(cs.getGUID(parentDoc));
		}
		if (send) {
			for (Document notice : notices) {
				sendNotice(notice, cs);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeEvent", "buildEAS16NoticeForAPI", 405, 0,
					noticeType, isInstance, send, notices.size(), (null != tssEvent) ? tssEvent.getEventID() : null);
		}
		return notices;
	}

	/**
	 * Builds and sends the notices of a change a device made to all instances of a meeting the mail
	 * owner chairs: a reschedule when anything that matters to the invitees changed, else an
	 * information update.
	 * @param entry the meeting
	 * @param cs the mail file
	 * @param mainEvent the event written
	 * @param anyUpdates the time, place or subject changed
	 * @param mainStartDate the start of the instance the device changed (Outlook), or null
	 */
	@SuppressWarnings("unchecked")
	public static void buildEAS16AllInstanceNotices(Entry entry, ContentStore cs, Event mainEvent, boolean anyUpdates,
			TSSDateFormat mainStartDate) throws CAException {
		// Only events whose entry type is "3" get these notices, and only when the mail owner is
		// the chair.
		if (!(mainEvent instanceof CalendarEvent) || !"3".equals(mainEvent.getEntryType())) {
			return;
		}
		Document masterDoc = entry.getMasterDoc();
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		if (!EventUtil.isChairCompare(cs.getFieldAsString(masterDoc, "Chair"), dbInfo.getMailOwnerCN())) {
			return;
		}
		Document childDoc = null;
		List<Document> children = entry.getSlaveDocs();
		if (null != children && !children.isEmpty()) {
			// The first child document is used unless one of them has the start of the changed
			// instance among its CalendarDateTime values.
			childDoc = children.get(0);
			if (null != mainStartDate) {
				Date start = mainStartDate.getDate(TimeZone.getTimeZone("GMT"));
				for (Document child : children) {
					Value dates = cs.getField(child, "CalendarDateTime");
					if (null != dates && -1 != findDateMatch(start, dates.getValues())) {
						childDoc = child;
						break;
					}
				}
			}
		}
		try {
			// The notices are always for all instances and are sent at once.
			buildEAS16NoticeForAPI(masterDoc, childDoc, cs, anyUpdates ? "U" : "E", false, true, null, null, null, anyUpdates);
		} catch (NotesException ne) {
			throw new CAException((short) 155, (short) 23, ne.text, "Unable to send the notices of " + entry, ne);
		}
	}

	/**
	 * Sends a notice to its recipients through the mail router.
	 */
	public static void sendNotice(Document notice, ContentStore cs) throws CAException, NotesException {
		cs.sendNotice(notice);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeEvent", "sendNotice", 460, 0,
					"Sent " + cs.getFieldAsString(notice, "NoticeType") + " notice " + cs.getGUID(notice));
		}
	}

	/**
	 * A notice made from the calendar document: its items, as a notice of the type, to the
	 * invitees given (required, optional, FYI), without the mail owner.
	 */
	private static Document buildNotice(ContentStore cs, Document parentDoc, Document source, String noticeType, String orgStatus,
			boolean isInstance, List<List<String>> recipients, String owner) throws CAException, NotesException {
		Document notice = cs.createDocument();
		// Everything of the calendar document is copied first, then the items a notice must not
		// carry are removed.
		source.copyAllItems(notice, true);
		for (String field : CALENDAR_ONLY_FIELDS) {
			cs.checkAndRemoveField(notice, field);
		}
		cs.setField(notice, "Form", "Notice");
		cs.setField(notice, "NoticeType", noticeType);
		cs.setField(notice, "ApptUNID", cs.getGUID(parentDoc));
		cs.setField(notice, "PostedDate", new Date());
		if (null != orgStatus) {
			cs.setField(notice, "ORGStatus", orgStatus);
		}
		// RescheduleWhich "0" marks a notice for the one instance, with its dates copied; "1"
		// marks one for all instances of a repeating meeting.
		if (isInstance) {
			cs.setField(notice, "RescheduleWhich", "0");
			cs.copyField(source, notice, "RepeatInstanceDates", "RescheduleInstanceDates");
			cs.copyField(source, notice, "STARTDATETIME", "RescheduleStartDateTimes");
			cs.copyField(source, notice, "EndDateTime", "RescheduleEndDateTimes");
		} else if (EventUtil.isRepeating(parentDoc, cs)) {
			cs.setField(notice, "RescheduleWhich", "1");
		}
		String[] recipientFields = { "SendTo", "CopyTo", "BlindCopyTo" };
		for (int i = 0; i < recipientFields.length; i++) {
			List<String> list = (null != recipients && i < recipients.size()) ? withoutOwner(recipients.get(i), owner) : null;
			if (null != list && !list.isEmpty()) {
				cs.setField(notice, recipientFields[i], new ArrayList<Object>(list));
			} else {
				cs.checkAndRemoveField(notice, recipientFields[i]);
			}
		}
		return notice;
	}

	/** The invitees of the calendar document: required, optional and FYI. */
	@SuppressWarnings("unchecked")
	private static List<List<String>> attendeesOf(ContentStore cs, Document doc) throws CAException {
		List<List<String>> lists = new ArrayList<List<String>>(3);
		for (String field : new String[] { "RequiredAttendees", "OptionalAttendees", "FYIAttendees" }) {
			Value value = cs.getField(doc, field);
			List<String> list = new ArrayList<String>();
			if (null != value) {
				for (Object o : value.getValues()) {
					if (null != o && !o.toString().isEmpty()) {
						list.add(o.toString());
					}
				}
			}
			lists.add(list);
		}
		return lists;
	}

	private static List<String> flatten(List<List<String>> lists) {
		List<String> all = new ArrayList<String>();
		for (List<String> list : lists) {
			if (null != list) {
				all.addAll(list);
			}
		}
		return all;
	}

	/** The names of the first list not in the second (compared as normalized addresses). */
	private static List<String> difference(List<String> names, List<String> minus) {
		List<String> normalizedMinus = new ArrayList<String>();
		for (String name : minus) {
			normalizedMinus.add(StringUtil.normalizeAddressForComparisons(name));
		}
		List<String> result = new ArrayList<String>();
		for (String name : names) {
			if (null != name && !name.isEmpty() && !normalizedMinus.contains(StringUtil.normalizeAddressForComparisons(name))) {
				result.add(name);
			}
		}
		return result;
	}

	/** The lists with only the names given. */
	private static List<List<String>> onlyThese(List<List<String>> lists, List<String> names) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (List<String> list : lists) {
			List<String> kept = new ArrayList<String>();
			if (null != list) {
				for (String name : list) {
					if (names.contains(name)) {
						kept.add(name);
					}
				}
			}
			result.add(kept);
		}
		return result;
	}

	/** The lists without the names given. */
	private static List<List<String>> without(List<List<String>> lists, List<String> names) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (List<String> list : lists) {
			List<String> kept = new ArrayList<String>();
			if (null != list) {
				for (String name : list) {
					if (!names.contains(name)) {
						kept.add(name);
					}
				}
			}
			result.add(kept);
		}
		return result;
	}

	private static List<String> withoutOwner(List<String> names, String owner) {
		List<String> result = new ArrayList<String>();
		if (null != names) {
			for (String name : names) {
				if (!EventUtil.isChairCompare(name, owner)) {
					result.add(name);
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// Counter proposals

	/**
	 * Proposes a new time for a meeting the mail owner is invited to, as an ActiveSync
	 * MeetingResponse with a proposed start and end asks.
	 * @param cs the mail file
	 * @param guid the invitation or calendar entry of the meeting
	 * @param instanceID the instance (an ActiveSync date string), null or empty for all
	 * @param comments the comments of the proposal
	 * @param propStart the proposed start, an ActiveSync date string
	 * @param propEnd the proposed end, an ActiveSync date string
	 * @return the GUID of the calendar entry, or null when the proposal could not be made
	 */
	public static String handleCounter(ContentStore cs, String guid, String instanceID, String comments, String propStart,
			String propEnd) {
		Date start = EventUtil.parseASDate(propStart);
		Date end = EventUtil.parseASDate(propEnd);
		if (null == start || null == end) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeEvent", "handleCounter", 602, 0,
						"Invalid proposed time " + propStart + " - " + propEnd);
			}
			return null;
		}
		String recurId = null;
		if (null != instanceID && !instanceID.isEmpty()) {
			Date instance = EventUtil.parseASDate(instanceID);
			if (null == instance) {
				return null;
			}
			// The instance is written in GMT as yyyyMMdd'T'HHmmss'Z' and passed to counter as its
			// recurrence id.
			SimpleDateFormat recurIdFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
			recurIdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			recurId = recurIdFormat.format(instance);
		}
		Document doc = null;
		NotesCalendar calendar = null;
		NotesCalendarEntry entry = null;
		DateTime startDateTime = null;
		DateTime endDateTime = null;
		try {
			doc = cs.getDocumentByGUID(guid);
			// An invitation points at its calendar entry through ApptUNID; without one the GUID is
			// taken as the calendar entry itself.
			String apptunid = (null != doc) ? cs.getFieldAsString(doc, "ApptUNID") : null;
			if (null == apptunid || apptunid.isEmpty()) {
				apptunid = guid;
			}
			calendar = cs.getNotesCal();
			entry = calendar.getEntryByUNID(apptunid);
			if (null == entry) {
				return null;
			}
			Session session = Dispatch.getDispatchThreadData().getNotesSessionEither();
			startDateTime = session.createDateTime(start);
			endDateTime = session.createDateTime(end);
			entry.counter((null == comments) ? "" : comments, startDateTime, endDateTime, true, (null == recurId) ? 1 : 0, recurId);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeEvent", "handleCounter", 637, 0,
						"Proposed " + start + " - " + end + " for " + apptunid + (null != recurId ? " instance " + recurId : ""));
			}
			return apptunid;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeEvent", "handleCounter", 643, 0,
						"Unable to propose a new time for " + guid, e);
			}
			return null;
		} finally {
			ContentStore.recycleDominoObject(startDateTime);
			ContentStore.recycleDominoObject(endDateTime);
			ContentStore.recycleDominoObject(entry);
			ContentStore.recycleDominoObject(calendar);
			ContentStore.recycleDominoObject(doc);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Notices in mail sync objects

	/**
	 * The iCalendar attachment of the mail (a text/calendar part or an .ics file), read in the
	 * time zone given.
	 * @return the iCalendar, or null when the mail has none
	 */
	public static ICalConversion lookForICal(SyncObj so, Entry entry, TimeZone zone) {
		List<AttachmentObj> attachments = so.getAttachmentList();
		if (null == attachments) {
			return null;
		}
		for (AttachmentObj attachment : attachments) {
			String mimeType = attachment.getMimeType();
			String name = attachment.getName();
			// Locale.ENGLISH keeps the lower-casing independent of the default locale; the first
			// calendar attachment that parses wins.
			boolean isCalendar = (null != mimeType && mimeType.toLowerCase(Locale.ENGLISH).startsWith("text/calendar"))
					|| (null != name && name.toLowerCase(Locale.ENGLISH).endsWith(".ics"));
			if (isCalendar && attachment.hasData()) {
				ICalConversion ical = new ICalConversion(attachment, zone);
				if (null != ical.getICal()) {
					return ical;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the event of the iCalendar attachment into the sync object, as the event of the mail.
	 * @return whether the attachment held an event
	 */
	public static boolean getEventFromICalAttachment(ICalConversion ical, SyncObj so, Entry entry) throws CAException {
		TSSEvent event = ical.getEvent();
		if (null == event) {
			return false;
		}
		event.setIcal(ical.getICal());
		if (null != ical.getNoticeType() && !ical.getNoticeType().isEmpty()) {
			event.setNoticeType(ical.getNoticeType().charAt(0));
		}
		setEvent(so, event);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeEvent", "getEventFromICalAttachment", 696, 0,
					"Event " + event.getEventID() + " taken from the iCalendar of " + entry);
		}
		return true;
	}

	private static void setEvent(SyncObj so, TSSEvent event) {
		// The field is added when the sync object does not have it yet and replaced when it does.
		if (null == so.getData().getFieldValue(FIELD_EVENT)) {
			so.getData().addFieldValue(FIELD_EVENT, new RawValue(event));
		} else {
			so.getData().setFieldValue(FIELD_EVENT, new RawValue(event));
		}
	}

	/**
	 * Puts the notice into the mail's sync object as its event: the event read from the notice,
	 * with the notice type as the device sees it (lower case for the chair), and, for Outlook, the
	 * iCalendar attachment of the notice made fit for Outlook.
	 * @param record the notice
	 * @param so the sync object of the mail
	 * @param nt the notice type as the device sees it
	 */
	public static void toICal(Entry record, SyncObj so, char nt) throws CAException, ComponentStoppedException {
		ContentStore cs = record.getContentStoreContext();
		Document notice = record.getProcessedDoc();
		EventContainer eventContainer = new EventContainer();
		eventContainer.init(record);
		TSSEvent tssEvent = eventContainer.toTSSEvent();
		// The notice type from the caller replaces whatever type the event was read with.
		tssEvent.setNoticeType(nt);
		tssEvent.setOODNotice(cs.hasField(notice, "ILNT_OODNotice"));

		if (cs.getCafSession().getTssDeviceType().isOutlookDevice()) {
			ICalConversion ical = lookForICal(so, record, tssEvent.getTimeZone());
			if (null != ical) {
				try {
					String cleansed = NoticeIcal.cleanseNoticeForOutlook(ical.getICal(), cs, record, tssEvent, false);
					tssEvent.setIcal(cleansed);
					for (AttachmentObj attachment : so.getAttachmentList()) {
						String mimeType = attachment.getMimeType();
						String name = attachment.getName();
						if ((null != mimeType && mimeType.toLowerCase(Locale.ENGLISH).startsWith("text/calendar"))
								|| (null != name && name.toLowerCase(Locale.ENGLISH).endsWith(".ics"))) {
							attachment.setDataAsString(cleansed);
							// Only the first calendar attachment gets the prepared iCalendar.
							break;
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeEvent", "toICal", 740, 0,
								"Unable to prepare the iCalendar of notice " + record.getGUID(), e);
					}
				}
			}
		}
		setEvent(so, tssEvent);
	}

	/**
	 * Puts text in front of the body of the mail (its plain text and, when there is one, its HTML
	 * part), with an empty line after it.
	 * @param rightToLeft the text is in a right-to-left language
	 */
	public static void prependBodyMail(SyncObj so, String text, boolean rightToLeft) {
		prependBodyMail(so, text, true, rightToLeft, false);
	}

	/**
	 * Puts text in front of the body of the mail (its plain text and, when there is one, its HTML
	 * part).
	 * @param so the sync object of the mail
	 * @param text the text
	 * @param blankLine leave an empty line between the text and the body
	 * @param rightToLeft the text is in a right-to-left language
	 * @param textIsHtml the text is HTML already (it is put into the plain body as it is)
	 */
	public static void prependBodyMail(SyncObj so, String text, boolean blankLine, boolean rightToLeft, boolean textIsHtml) {
		if (null == text || text.isEmpty()) {
			return;
		}
		String plain = so.getData().getFieldValueAsString(FIELD_EMAIL_TEXT);
		// With an empty plain body the text is stored alone, without line breaks after it.
		String newPlain = (null == plain || plain.isEmpty()) ? text : text + (blankLine ? "\r\n\r\n" : "\r\n") + plain;
		setField(so, FIELD_EMAIL_TEXT, newPlain);

		String html = so.getData().getFieldValueAsString(FIELD_EMAIL_HTML_TEXT);
		if (null != html && !html.isEmpty()) {
			// Plain text is HTML-escaped and its line breaks turned into <br> before it goes in
			// front of the HTML body.
			String htmlText = textIsHtml ? text : StringEscapeUtils.escapeHtml(text).replaceAll("\r?\n", "<br>");
			if (rightToLeft) {
				// The right-to-left mark is used only in the HTML part; the plain text has no way
				// to carry it.
				htmlText = "<div dir=\"rtl\">" + htmlText + "</div>";
			}
			setField(so, FIELD_EMAIL_HTML_TEXT, htmlText + (blankLine ? "<br><br>" : "<br>") + html);
		}
	}

	/**
	 * Puts text in front of the description of the mail's event; a mail without an event gets it in
	 * front of its body.
	 */
	public static void prependBody(SyncObj so, String text) {
		RawValue eventValue = so.getData().getFieldValue(FIELD_EVENT);
		TSSEvent event = (null == eventValue) ? null : eventValue.getTSSEvent(null);
		if (null == event) {
			// A mail without an event gets the text in front of its body, with an empty line after
			// it and left to right.
			prependBodyMail(so, text, false);
			return;
		}
		String description = event.getDescription();
		event.setDescription((null == description || description.isEmpty()) ? text : text + "\r\n\r\n" + description);
		// The changed event is stored back, so the sync object holds the new description.
		so.getData().setFieldValue(FIELD_EVENT, new RawValue(event));
	}

	/**
	 * Puts text in front of the comment of the mail (the status update of a notice).
	 * @param textIsHtml the text is HTML (it is stored as text without its tags)
	 */
	public static void prependComments(SyncObj so, String text, boolean textIsHtml) {
		if (null == text || text.isEmpty()) {
			return;
		}
		// Tags are removed with a simple pattern; entities stay as they are.
		String comment = textIsHtml ? text.replaceAll("<[^>]*>", "") : text;
		String existing = so.getData().getFieldValueAsString(FIELD_EMAIL_COMMENT);
		// The new text comes first, one line above the earlier comment.
		setField(so, FIELD_EMAIL_COMMENT, (null == existing || existing.isEmpty()) ? comment : comment + "\r\n" + existing);
	}

	private static void setField(SyncObj so, int field, String value) {
		// The field is added when the sync object does not have it yet and replaced when it does.
		if (null == so.getData().getFieldValue(field)) {
			so.getData().addFieldValue(field, new RawValue(value));
		} else {
			so.getData().setFieldValue(field, new RawValue(value));
		}
	}
}
