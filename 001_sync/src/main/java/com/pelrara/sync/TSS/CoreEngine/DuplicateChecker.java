/*
 * Decides whether two sync records of one type are duplicates, and merges an incoming record with
 * its stored counterpart. The static makeHashcode turns a record's raw-value map into an int built
 * from the trimmed, upper-cased text of one identifying value, so that candidates can be grouped.
 * compare then runs the type-specific field checks, but only when isDuplicateCheckerEnabled allows
 * that type. merge sends events and tasks through the TSSEvent merge chain (mergeEvents,
 * mergeEventsRecursive, the static mergeFields, mergeInstance and updateOldException), and sends
 * contacts, folders and device preferences through the field-level mergeFields, which copies
 * stored values the new record lacks. Event merging changes both the incoming and the stored
 * TSSEvent in place. Several of its paths depend on session state such as the device type and the
 * CAF session.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.TSSDataTypes.TaskView;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.DeviceConflictResolutions;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.CalInstanceDateMap;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Determine if two records are duplicates, merge them if they are and if
 * required.
 */
public class DuplicateChecker {

	/**
	 * Thrown only by makeHashcode when no hash rule exists for the requested type; it carries no
	 * message or cause.
	 */
	public static final class NoDuplicateMergingException extends Exception {
		private static final long serialVersionUID = -4349347196436063055L;
	}

	/**
	 * Creates an integer hash code for the object type specified. The map
	 * values are always raw values from the encoder. For instance, String
	 * keys such as "Last Name" address the values of contacts. In the cases
	 * of events and tasks, the subject of the event read from "!Event" or
	 * "!Task" is used.
	 * 
	 * @param type key type for this object - same key used to encode object.
	 * @param map map of raw values indexed by field name.
	 * @return an integer hash code of the values in this map
	 * @throws NoDuplicateMergingException if the type is not supported
	 */
	public static int makeHashcode(
		int type,
		final Map<String, RawValue> map
	) throws NoDuplicateMergingException {
		// Each supported type maps to exactly one helper that reads a single identifying value
		// from the map; any other type code falls to default and throws, so unknown types are
		// never hashed.
		switch (type) {
            case ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID:
                return makeDevicepreferenceHashcode(map);
			case ActionConstants.FIELD_TYPE_CONTACT_ID:
				return makeContactHashcode(map);
			case ActionConstants.FIELD_TYPE_EVENT_ID:
				return makeEventHashcode(map);
			case ActionConstants.FIELD_TYPE_TASK_ID:
				return makeTaskHashcode(map);
			case ActionConstants.FIELD_TYPE_NOTE_ID:
				return makeNoteHashcode(map);
			case ActionConstants.FIELD_TYPE_EMAIL_ID:
				return makeEmailHashcode(map);
			case ActionConstants.FIELD_TYPE_FOLDER_ID: 
			    return makeFolderHashcode(map);
			default:
				throw new NoDuplicateMergingException();
		}
	}

	/**
	 * Gets the upper case trimmed string hash.
	 */
	protected static int makeStringHashcode(
		final Object o
	) {
		// getString turns null into an empty string before the trim and upper-casing, so a missing
		// value never throws; for example " smith " and "SMITH" both hash as "SMITH".
		return getString(o).trim().toUpperCase().hashCode();
	}

	protected static int makeOneFieldHashcode(
		final Map<String, RawValue> map,
		final String field
	) {
		// A key that is absent from the map reads as an empty string, so every record lacking the
		// field lands on the same hash.
		return makeStringHashcode(map.get(field));
	}

	public static int makeContactHashcode(
		final Map<String, RawValue> map
	) {
		// Organization is preferred and Company is used only when Organization is empty;
		// compareContact applies the same fallback, so the hash and the comparison agree on the
		// organization source.
		final String ln = getString(map.get("Last Name"));
		final String fn = getString(map.get("First Name"));
		String org = getString(map.get("Organization"));
		if (org.length() == 0)
			org = getString(map.get("Company"));
		// The name is assembled with UpdateContact.getDisplayName, passing two empty strings and
		// the character 'L', and the result is hashed case-insensitively after trimming.
		return makeStringHashcode(UpdateContact.getDisplayName(
			fn,
			ln,
			org,
			"",
			"",
			'L'));
	}

	protected static int makeNoteHashcode(
		final Map<String, RawValue> map
	) {
		// Only !Description feeds the hash, while compareNote also requires !Summary to match, so
		// an equal hash only selects candidates and does not prove a duplicate.
		return makeOneFieldHashcode(map, "!Description");
	}

	protected static int makeEventHashcode(
		final Map<String, RawValue> map
	) {
		final RawValue rv = map.get("!Event");
		// A record with no !Event value is logged at SEVERE and hashed to 0 instead of throwing,
		// so all such records share one hash value.
		if (rv == null) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(
					"com.pelrara.sync.TSS.CoreEngine",
					"DuplicateChecker",
					"makeEventHashcode",
					166,
					0,
					"Got an event with no event.");
			return 0;
		}

		// Only the subject of the decoded event is read, so no calendar is supplied for decoding.
		final TSSEvent e = rv.getTSSEvent(null);

		return makeStringHashcode(e.getSubject());
	}

	protected static int makeTaskHashcode(
		final Map<String, RawValue> map
	) {
		// Tasks are stored under !Task but decoded with the same getTSSEvent call as events; a
		// missing value is logged and hashed to 0, as for events.
		final RawValue rv = map.get("!Task");
		if (rv == null) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(
					"com.pelrara.sync.TSS.CoreEngine",
					"DuplicateChecker",
					"makeTaskHashcode",
					184,
					0,
					"Got a task with no task.");
			return 0;
		}

		final TSSEvent e = rv.getTSSEvent(null);

		return makeStringHashcode(e.getSubject());
	}

	protected static int makeEmailHashcode(
		final Map<String, RawValue> map
	) {
		// Whitespace runs in the subject are collapsed before hashing, which is the same
		// normalization compareEMailSubjects applies, so "Re:\t\tLunch" and "Re: Lunch" hash
		// alike.
		return makeStringHashcode(
			normalizeEMailSubject(getString(map.get("EMail Subject"))));
	}
	
	protected static int makeDevicepreferenceHashcode(
	    final Map<String, RawValue> map
	) {
	    // Device preferences are keyed on !DEVNAME, the only field compareDevicepreference checks.
	    return makeStringHashcode(getString(map.get("!DEVNAME")));
	}

	protected static int makeFolderHashcode(
	    final Map<String, RawValue> map
	)
	{
	    // Folders are keyed on !Folder_Name alone.
	    return makeStringHashcode(getString(map.get("!Folder_Name")));
	}
	
	/**
	 * Compares two records from a a map of string object to find duplicates.
	 * In general this assumes that one of the two records is a new record
	 * while the other is an old record or record from the device.
	 * 
	 * @param type key type for the two object - same key used to encode object
	 * @param a first record
	 * @param b second record
	 * @return true if they are equal
	 */
	public boolean compare(
		final DeviceConflictResolutions aDCR,
		final int type,
		final Map<String, RawValue> a,
		final Map<String, RawValue> b,
        final boolean isSlowSyncOrResume
	) {
		// The result stays false when the checker is disabled for the type or the type is not
		// listed, so such records are never reported as duplicates.
		boolean compareResult = false;

        // The gate is evaluated before any field is read, so a disabled type costs no comparison
        // work.
        if (isDuplicateCheckerEnabled(type, aDCR, isSlowSyncOrResume)) {
            switch (type) {
                case ActionConstants.FIELD_TYPE_CONTACT_ID:
                    compareResult = compareContact(a, b);
                    break;
                case ActionConstants.FIELD_TYPE_EVENT_ID:
                    compareResult = compareEvent(a, b);
                    break;
                case ActionConstants.FIELD_TYPE_TASK_ID:
                    compareResult = compareTask(a, b);
                    break;
                case ActionConstants.FIELD_TYPE_NOTE_ID:
                    compareResult = compareNote(a, b);
                    break;
                case ActionConstants.FIELD_TYPE_EMAIL_ID:
                    compareResult = compareEmail(a, b);
                    break;
                case ActionConstants.FIELD_TYPE_FOLDER_ID:
                    // Folders are never reported as duplicates; isDuplicateCheckerEnabled also
                    // returns false for them.
                    compareResult = false;
                    break;
                // The literal -253 is the type code that isDuplicateCheckerEnabled and merge both
                // treat as device preferences.
                case -253:
                    compareResult = compareDevicepreference(a, b);
                    break;
                default:
                    break;
            }
        }

        // The final decision is logged at FINEST on every call, whether or not a comparison ran.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                              "com.pelrara.sync.TSS.CoreEngine",
                              "DuplicateChecker",
                              "compare",
                              269,
                              0,
                              compareResult);
        }
		return compareResult;
	}

    public static boolean isDuplicateCheckerEnabled(
        int type,
        final DeviceConflictResolutions aDCR,
        final boolean isSlowSyncOrResume
    ) {
        // Starts disabled, so any type missing from the switch below stays disabled.
        boolean dupCheckerEnabled = false;

        // enabled by the nts settings or by the override conflict resolution
        // settings of the device
        switch (type) {

            case ActionConstants.FIELD_TYPE_EVENT_ID:
                // A type is enabled when both the global checker flag and its own per-type flag
                // are on, or when the device conflict resolutions ask for override resolution for
                // that type name; with a null aDCR only the configuration counts.
                if ((Configuration.NTS_TSS_DUPLICATE_CHECKER_EVENT.getBoolean() && Configuration.NTS_TSS_DUPLICATE_CHECKER
                    .getBoolean())
                    || ((aDCR != null && aDCR.useOverrideConflictResolution("Event")))) {
                    dupCheckerEnabled = true;
                }
                break;
            case ActionConstants.FIELD_TYPE_TASK_ID:
                if ((Configuration.NTS_TSS_DUPLICATE_CHECKER_TASK
                    .getBoolean() && Configuration.NTS_TSS_DUPLICATE_CHECKER
                    .getBoolean()) ||
                        ((aDCR != null && aDCR.useOverrideConflictResolution("Task")))) {
                    dupCheckerEnabled = true;
                }
                break;
            case ActionConstants.FIELD_TYPE_NOTE_ID:
                if ((Configuration.NTS_TSS_DUPLICATE_CHECKER_NOTE
                    .getBoolean() && Configuration.NTS_TSS_DUPLICATE_CHECKER
                    .getBoolean()) ||
                        ((aDCR != null && aDCR.useOverrideConflictResolution("Note")))) {
                    dupCheckerEnabled = true;
                }
                break;
            case ActionConstants.FIELD_TYPE_CONTACT_ID:
                // For contacts the override path also needs isSlowSyncOrResume, so during an
                // ordinary sync only the two configuration flags can turn contact checking on.
                if ((Configuration.NTS_TSS_DUPLICATE_CHECKER_CONTACT
                    .getBoolean() && Configuration.NTS_TSS_DUPLICATE_CHECKER
                    .getBoolean()) ||
                        ((aDCR != null && aDCR.useOverrideConflictResolution("Contact") && isSlowSyncOrResume))) {
                    dupCheckerEnabled = true;
                }
                break;
            case ActionConstants.FIELD_TYPE_EMAIL_ID:
                if ((Configuration.NTS_TSS_DUPLICATE_CHECKER_EMAIL
                    .getBoolean() && Configuration.NTS_TSS_DUPLICATE_CHECKER
                    .getBoolean()) ||
                        ((aDCR != null && aDCR.useOverrideConflictResolution("EMail")))) {
                    dupCheckerEnabled = true;
                }
                break;
            case ActionConstants.FIELD_TYPE_FOLDER_ID:
                // folder dupe checker is always disabled
                break;
            case -253: // Device Preference
                // always enable device preference dupe checker
                dupCheckerEnabled = true;
                break;
        }

        // The logged type is first converted with ActionConversion.newToOldType.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                              "com.pelrara.sync.TSS.CoreEngine",
                              "DuplicateChecker",
                              "isDuplicateCheckerEnabled",
                              331,
                              0,
                              "type=" + ActionConversion.newToOldType(type),
                              "dupCheckerEnabled=" + dupCheckerEnabled);
        }

        return dupCheckerEnabled;
    }

	/**
	 * Values are read by key through getString, so a key absent from either map compares as an
	 * empty string; with emptyMatches true that empty side matches anything.
	 */
	protected boolean compareField(
		final String s,
		final Map<String, RawValue> a,
		final Map<String, RawValue> b,
		final boolean emptyMatches
	) {
		return compareField(
			getString(a.get(s)),
			getString(b.get(s)),
			emptyMatches);
	}

	/**
	 * Only keys present in both maps are compared; keys found only in a, or only in b, are
	 * ignored, so {Last Name:"Smith"} and {Last Name:" smith ", Phone:"1"} match; a null map
	 * returns false.
	 */
	protected boolean exactMatch(
		Map<String, RawValue> a,
		Map<String, RawValue> b,
		Boolean emptyMatches
	) {		
		if (a == null || b == null)
			return false;

        String key = "";
		// The loop stops at the first shared key whose values differ after trimming, ignoring
		// case.
		for (Iterator<String> i = a.keySet().iterator(); i.hasNext();) {
			key = i.next();
			if (b.containsKey(key)) {
			    if (!compareField(key, a, b, emptyMatches)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting(
							"com.pelrara.sync.TSS.CoreEngine",
							"DuplicateChecker",
							"exactMatch",
							365,
							0,
							"a=" + a.toString(),
							"b=" + b.toString(),
							"key=" + key,
							false);
					}
					// On a mismatch both maps and the failing key are logged at FINEST before
					// returning.
					return false;
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting(
				"com.pelrara.sync.TSS.CoreEngine",
				"DuplicateChecker",
				"exactMatch",
				370,
				0,
				true);
		}
		return true;
	}

	/**
	 * The array alternates a field name and its Boolean emptyMatches flag and must have even
	 * length, or fields[i + 1] throws; an empty array, as with emailFields, always returns true.
	 */
	protected boolean compareFields(
		final Object fields[],
		final Map<String, RawValue> a,
		final Map<String, RawValue> b
	) {
		// The index steps by two so that each name is paired with the flag that follows it.
		for (int i = 0; i < fields.length; i += 2)
			if (!compareField((String) fields[i], a, b, ((Boolean) fields[i + 1])
					.booleanValue())) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
						"com.pelrara.sync.TSS.CoreEngine",
						"DuplicateChecker",
						"compareFields",
						389,
						0,
						"......... field " + (String) fields[i] + " failed ");
				}
				return false;
			}
		return true;
	}

	/** Fields that are used for duplicate testing for contacts */
	protected final Object contactFields[] = {
		"Suffix",
		Boolean.TRUE,
		"Last Name",
		Boolean.TRUE,
		"First Name",
		Boolean.TRUE,
		"Middle Name",
		Boolean.TRUE,
		"Title",
		Boolean.TRUE,
		"Spouse",
		Boolean.TRUE,
		"Work Address",
		Boolean.TRUE,
		"Work City",
		Boolean.TRUE,
		"Work State",
		Boolean.TRUE,
		"Work Country",
		Boolean.TRUE,
		"Work Zip Code",
		Boolean.TRUE,
		"Home Address",
		Boolean.TRUE,
		"Home City",
		Boolean.TRUE,
		"Home State",
		Boolean.TRUE,
		"Home Country",
		Boolean.TRUE,
		"Work Zip Code",

		Boolean.TRUE };

	/** If both records exactly match, return true */
	public boolean compareContact(final Map<String, RawValue> a, final Map<String, RawValue> b) {
		// Passing FALSE means every shared field must be equal, even when one side is blank; if
		// they all are, the records count as duplicates without any required-field test.
		if (exactMatch(a, b, Boolean.FALSE))
			return true;

		// Fail fast
		if (!compareFields(contactFields, a, b))
			return false;

		/*
		 * Organizations are optional, but if both records have an
		 * organization/company, it must match.
		 */
		boolean requiredFieldMatch = false;

		// Normalize comparison on organization and company.
		String orgA = getString(a.get("Organization"));
		// The same Organization-then-Company fallback as makeContactHashcode is applied to each
		// record on its own.
		if (orgA.length() == 0)
			orgA = getString(a.get("Company"));
		String orgB = getString(b.get("Organization"));
		if (orgB.length() == 0)
			orgB = getString(b.get("Company"));

		// If the organization/company exists in both, they must match
		if (orgA.length() > 0 && orgB.length() > 0) {
			// Both sides are non-empty here, so the emptyMatches argument has no effect; the
			// organizations must be equal after trimming, ignoring case.
			if (!compareField(orgA, orgB, true)) {
				return false;
			}

			// A matching organization satisfies the rule that at least one identifying field was
			// present in both records and agreed.
			requiredFieldMatch = true;
		}

		// Test each configurable field
		String dataA, dataB;
		// The phone field names come from configuration; a field that is blank in either record is
		// skipped and neither rejects the pair nor counts toward requiredFieldMatch.
		for (String element: Configuration.NTS_TSS_CONTACT_DUPLICATE_PHONE_FIELD_LIST
				.getStringArray()) {
			// Only need to compare fields if these fields are not blank in both records.
			dataA = getString(a.get(element));
			dataB = getString(b.get(element));

			if (dataA.length() > 0 && dataB.length() > 0) {
				// comparePhoneField keeps digits, maps letters to keypad digits and drops
				// punctuation, so "(555) 123-4567" and "555.123.4567" both reduce to "5551234567"
				// and match.
				if (!comparePhoneField(
					getString(a.get(element)),
					getString(b.get(element)))) {
					return false;
				}

				// A phone match counts as a required field, so two contacts sharing names and one
				// phone number are duplicates even without an organization.
				requiredFieldMatch = true;
			}
		}

		// Test each configurable field
		for (String element: Configuration.NTS_TSS_CONTACT_DUPLICATE_EMAIL_FIELD_LIST
				.getStringArray()) {
			// Only need to compare fields if these fields are not blank in both records.
			dataA = getString(a.get(element));
			dataB = getString(b.get(element));

			if (dataA.length() > 0 && dataB.length() > 0) {
				// E-mail fields are compared trimmed and ignoring case, so " X@Y " matches "x@y".
				if (!compareEMailField(
					getString(a.get(element)),
					getString(b.get(element)))) {
					return false;
				}

				requiredFieldMatch = true;
			}
		}

		// Only a duplicate if at least one required field was present in
		// both records and matched.
		return requiredFieldMatch;
	}

	/** Fields that are used for duplicate testing for notes */
	protected final Object noteFields[] = {
		"!Summary", Boolean.FALSE, "!Description", Boolean.FALSE, };

	/**
	 * Compares two raw values for duplicate notes. Two notes are the same if
	 * their content is equal.
	 */
	protected boolean compareNote(final Map<String, RawValue> a, final Map<String, RawValue> b) {
		// Both !Summary and !Description must be equal after trimming, ignoring case; with
		// emptyMatches FALSE a blank field matches only another blank field.
		return compareFields(noteFields, a , b);
	}

	/** Fields that are used for duplicate testing for bookmarks */
	protected final Object bookmarkFields[] = {
		"Bookmark WML URL", Boolean.FALSE, "Bookmark Subject", Boolean.FALSE, };

	/**
	 * Compares two raw values for duplicate events by subject, all-day flag,
	 * recurrence and start/end times.
	 */
	protected boolean compareEvent(final Map<String, RawValue> a, final Map<String, RawValue> b) {
		// A record missing its !Event value on either side is never a duplicate.
		final RawValue rvA = a.get("!Event");
		final RawValue rvB = b.get("!Event");

		if (rvA == null || rvB == null)
			return false;

		// Each side decodes with its own fresh GregorianCalendar.
		final TSSEvent eventA = rvA.getTSSEvent(new GregorianCalendar());
		final TSSEvent eventB = rvB.getTSSEvent(new GregorianCalendar());

		// Subjects use emptyMatches false, so an empty subject matches only another empty subject.
		if (!compareField(eventA.getSubject(), eventB.getSubject(), false))
			return false;
		if (eventA.isAllDay() != eventB.isAllDay())
			return false;

		// a recurring and a non-recurring event are never duplicates
		boolean eventARecurrence = (eventA.getRecurringCount() == 0) ? false : true;
		// The recurring test looks only at whether getRecurringCount is zero, not at the
		// recurrence rules themselves.
		boolean eventBRecurrence = (eventB.getRecurringCount() == 0) ? false : true;
		if(eventARecurrence != eventBRecurrence)
		    return false;	    

		// compare all-day events by date only
		if (eventA.isAllDay()) {
			// For all-day events only year, month and day are compared, so two all-day events on
			// the same day match even if their stored start hours differ.
			final TSSDateFormat startA = eventA.getStartDateTime();
			final TSSDateFormat startB = eventB.getStartDateTime();
			if (startA.getYear() != startB.getYear()
					|| startA.getMonth() != startB.getMonth()
					|| startA.getMonthDay() != startB.getMonthDay())
				return false;

			// Both end values are computed with one GMT calendar, so the two ends are read on the
			// same basis before their calendar fields are compared.
			final Calendar reUse = new GregorianCalendar(TimeZone
					.getTimeZone("GMT"));
			final TSSDateFormat endA = eventA.getEndDateTime(reUse);
			final TSSDateFormat endB = eventB.getEndDateTime(reUse);
			if (endA.getYear() != endB.getYear()
					|| endA.getMonth() != endB.getMonth()
					|| endA.getMonthDay() != endB.getMonthDay())
				return false;
		} else {
			// Timed events must agree exactly on start and on end through compareTo.
			if (eventA.getStartDateTime().compareTo(eventB.getStartDateTime()) != 0)
				return false;

			final Calendar reUse = new GregorianCalendar(TimeZone
					.getTimeZone("GMT"));
			if (eventA.getEndDateTime(reUse).compareTo(
					eventB.getEndDateTime(reUse)) != 0)
				return false;
		}

		return true;
	}

	/**
	 * Tasks are decoded as TSSEvent, wrapped in TaskView, and compared by subject and due date
	 * only.
	 */
	protected boolean compareTask(final Map<String, RawValue> a, final Map<String, RawValue> b) {
		final RawValue rvA = a.get("!Task");
		final RawValue rvB = b.get("!Task");

		if (rvA == null || rvB == null)
			return false;

		final TaskView taskA = new TaskView(rvA.getTSSEvent(new GregorianCalendar()));
		final TaskView taskB = new TaskView(rvB.getTSSEvent(new GregorianCalendar()));

		if (!compareField(taskA.getSubject(), taskB.getSubject(), false))
			return false;

        // Due date must also match when present
		if (taskA.getHasDueDate() != taskB.getHasDueDate())
			return false;
		// Seconds are compared only when both have a due date, because the line above already
		// rejects a pair where just one has a due date.
		if (taskA.getHasDueDate()
				&& taskA.getDueDateInSeconds() != taskB.getDueDateInSeconds())
			return false;

		return true;
	}

	/**
	 * Fields that are used for duplicate testing on e-mails. Currently,
	 * these are empty as they are implemented specially in
	 * {@link #compareEmail}.
	 */
	protected final Object emailFields[] = new Object[0];

	/**
	 * Compares two dates from Long.parseLong on the string values of the
	 * objects. If either date is divisible by 60, the dates are compared
	 * divided by 60.
	 */
	protected boolean compareDates(
		final Map<String, RawValue> mapA,
		final Map<String, RawValue> mapB,
		final String s
	) {
		// Values are the raw objects in the maps; a value missing on either side counts as a
		// match.
		final Object a = mapA.get(s);
		final Object b = mapB.get(s);

		if (a == null || b == null) {
			// a missing date on either side counts as a match
			return true;
		}

		long timeA;
		long timeB;
		try {
			timeA = Long.parseLong(a.toString());
			timeB = Long.parseLong(b.toString());

			// When either value is a whole number of minutes, both are divided by 60 using integer
			// division, so 1200 and 1230 both become 20 and match, while 1230 and 1250 stay
			// unequal because neither is divisible by 60.
			if (timeA % 60 == 0 || timeB % 60 == 0) {
				// One of them is a divisable by 60, compare as minutes
				timeA /= 60;
				timeB /= 60;
			}
		} catch (final NumberFormatException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.TSS.CoreEngine",
					"DuplicateChecker",
					"compareDates",
					689,
					0,
					e);
			}
			// A value that is not a parseable long is logged at SEVERE and treated as equal, so a
			// corrupt date never blocks a duplicate match.
			return true; // assume equal
		}

		return timeA == timeB;
	}

	/** Returns the sorted, lower case e-mail address tokens of the object */
	protected String[] tokenizeEmail(final Object a) {
		// Splits on comma, semicolon, colon, newline, tab, '>' and space, so "Ann <x@y>" yields
		// the tokens "Ann" and "<x@y"; a leading '<' is stripped and only tokens containing '@'
		// are kept.
		final StringTokenizer st = new StringTokenizer(getString(a), ",;:\n\t> ");
		final List<String> l = new ArrayList<String>();
		String s;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			if (s.charAt(0) == '<')
				s = s.substring(1);
			if (s.indexOf('@') != -1) {
				// Lower-casing before sorting makes the comparison ignore both case and recipient
				// order; for example "B@y; a@y" becomes [a@y, b@y].
				l.add(s.trim().toLowerCase().intern());
			}

		}

		try {
			// If sorting fails, the error is logged at FINE and the list keeps its insertion
			// order.
			Collections.sort(l);
		} catch (final Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(
					"com.pelrara.sync.TSS.CoreEngine",
					"DuplicateChecker",
					"tokenizeEmail",
					723,
					0,
					"Exception sorting the tokens, so the tokens will be unsorted",
					e);
			}
		}

		// The joined token list is built only when FINEST logging is on, so normal runs skip the
		// StringBuilder work.
		if (XLog.isLoggable(XLog.FINEST)) {
			final StringBuilder buf = new StringBuilder();
			for (final Iterator<String> i = l.iterator(); i.hasNext();) {
				s = i.next();
				buf.append(s);
				buf.append(';');
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
					"com.pelrara.sync.TSS.CoreEngine",
					"DuplicateChecker",
					"tokenizeEmail",
					734,
					0,
					"tokenized email=" + buf);
			}
		}
		// The result is an array so that compareEmail can use Arrays.equals, which checks both
		// length and element order.
		return l.toArray(new String[l.size()]);
	}

	/**
	 * Two e-mails are duplicates if their subjects match and either both
	 * message-ids are present and match, or, without message-ids, the
	 * received date, orig date and the addresses of the to header match.
	 */
	protected boolean compareEmail(final Map<String, RawValue> a, final Map<String, RawValue> b) {
		// Missing subjects read as empty strings, so two messages with no subject pass the subject
		// test.
		final String subja = getString(a.get("EMail Subject"));
		final String subjb = getString(b.get("EMail Subject"));

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest(
				"com.pelrara.sync.TSS.CoreEngine",
				"DuplicateChecker",
				"compareEmail",
				751,
				0,
				"subja=" + "EMail Subject" + "=" + subja + " and subjb="
						+ "EMail Subject" + "=" + subjb);
		}

		// Subjects are trimmed and whitespace-collapsed, then compared ignoring case.
		if (!compareEMailSubjects(subja, subjb))
			return false;

        // emailFields is empty, so this step always passes and only keeps the generic field hook
        // in place.
        if (!compareFields(emailFields, a, b))
			return false;

		final String midA = getString(a.get("EMail Message-ID"));
		final String midB = getString(b.get("EMail Message-ID"));

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest(
				"com.pelrara.sync.TSS.CoreEngine",
				"DuplicateChecker",
				"compareEmail",
				763,
				0,
				"midA=" + midA + " and midB=" + midB);
		}

		// When both messages carry a Message-ID, it alone decides the outcome, and dates and
		// recipients are not examined.
		if (midA.length() > 0 && midB.length() > 0) {
			return compareField(midA, midB, false);
		}

		// Without two Message-IDs, the received date and original date must agree under
		// compareDates' minute tolerance, where a missing date matches, and the sorted To
		// addresses must be identical.
		if (!compareDates(a, b, "EMail Received Date"))
			return false;
		if (!compareDates(a, b, "EMail Orig Date"))
			return false;
		return Arrays.equals(tokenizeEmail(a.get("EMail To")), tokenizeEmail(b
				.get("EMail To")));

	}

	/**
	 * The folder role is compared first, then the folder name; both use emptyMatches false, so a
	 * blank value matches only another blank value.
	 */
	protected boolean compareFolder(
		final Map<String, RawValue> a,
		final Map<String, RawValue> b
	) {
		final String rolea = getString(a.get("!Folder_Role"));
		final String roleb = getString(b.get("!Folder_Role"));

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest(
				"com.pelrara.sync.TSS.CoreEngine",
				"DuplicateChecker",
				"compareFolder",
				792,
				0,
				"rolea=" + "!Folder_Role" + "=" + rolea + ", and roleb="
						+ "!Folder_Role" + "=" + roleb);
		}

		if (!compareField(rolea, roleb, false))
			return false;

		final String folderNameA = getString(a.get("!Folder_Name"));
		final String folderNameB = getString(b.get("!Folder_Name"));

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest(
				"com.pelrara.sync.TSS.CoreEngine",
				"DuplicateChecker",
				"compareFolder",
				800,
				0,
				"folderNameA=" + "!Folder_Name" + "=" + folderNameA + " and folderNameB="
						+ "!Folder_Name" + "=" + folderNameB);
		}

		return compareField(folderNameA, folderNameB, false);
	}
	
    /**
    * Fields that are used for duplicate testing on devicepreferences.
    */
    protected final Object devicepreferenceFields[] = new Object[] {
        "!DEVNAME", Boolean.FALSE,
    };

    /**
     * Device preferences are duplicates when !DEVNAME is equal after trimming, ignoring case; two
     * blank names also match.
     */
    protected boolean compareDevicepreference(
        final Map<String, RawValue> a,
        final Map<String, RawValue> b
    )
    {
        return (compareFields(devicepreferenceFields, a, b));
    }
	
	
	/**
	 * Compares two fields, trimmed and ignoring case, to determine if they
	 * are the same field.
	 * 
	 * @param emptyMatches if true, and one or both records is empty, then
	 *        assume a match.
	 */
	protected boolean compareField(
		String s1,
		String s2,
		final boolean emptyMatches
	) {
		// A null input is treated as empty, and both sides are trimmed before any test.
		s1 = (s1 == null) ? "" : s1.trim();
		s2 = (s2 == null) ? "" : s2.trim();

		// If one of them is empty, assume that they match
		if (emptyMatches && (s1.length() == 0 || s2.length() == 0)) {
			return true;
		}

		// For example " Smith" and "SMITH" are equal; with emptyMatches false, "" and "" are also
		// equal, while "" and "x" are not.
		return s1.equalsIgnoreCase(s2);
	}

	/** Returns a number string for a phone number */
	protected String normalizePhoneField(final String s) {
		// Expects a non-null string, which comparePhoneField guarantees; each digit is kept, each
		// letter becomes its telephone keypad digit, and every other character is dropped, so
		// "1-800-FLOWERS" becomes "18003569377".
		final StringBuilder buf = new StringBuilder();

		for (int i = 0; i < s.length(); i++) {
			switch (s.charAt(i)) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					buf.append(s.charAt(i));
					break;

				case 'a':
				case 'b':
				case 'c':
				case 'A':
				case 'B':
				case 'C':
					buf.append('2');
					break;

				case 'd':
				case 'e':
				case 'f':
				case 'D':
				case 'E':
				case 'F':
					buf.append('3');
					break;

				case 'g':
				case 'h':
				case 'i':
				case 'G':
				case 'H':
				case 'I':
					buf.append('4');
					break;

				case 'j':
				case 'k':
				case 'l':
				case 'J':
				case 'K':
				case 'L':
					buf.append('5');
					break;

				case 'm':
				case 'n':
				case 'o':
				case 'M':
				case 'N':
				case 'O':
					buf.append('6');
					break;

				case 'p':
				case 'q':
				case 'r':
				case 's':
				case 'P':
				case 'Q':
				case 'R':
			 case 'S':
					buf.append('7');
					break;

				case 't':
				case 'u':
				case 'v':
				case 'T':
				case 'U':
				case 'V':
					buf.append('8');
					break;

				case 'w':
				case 'x':
				case 'y':
				case 'z':
				case 'W':
				case 'X':
				case 'Y':
				case 'Z':
					buf.append('9');
					break;

				// Characters such as '+', '(', ')', '-', '.' and spaces produce no output.
				default:
			}
		} // foreach character
		return buf.toString();
	}

	/** Returns the trimmed e-mail field */
	protected String normalizeEMailField(final String s) {
		// Only surrounding whitespace is removed; internal spacing and case are left for the
		// caller's case-insensitive comparison.
		return s.trim();
	}

	/**
	 * Expects a non-null string; each run of whitespace after the first character becomes one
	 * space, while a character at index 0 is always copied unchanged, so " \tA" becomes " A" and
	 * "Re:\t\tLunch" becomes "Re: Lunch".
	 */
	protected static String normalizeEMailSubject(final String email) {
		final StringBuilder sb = new StringBuilder();
		char lastchar = 0;
		for (int i = 0; i < email.length(); ++i) {
			final char c = email.charAt(i);
			// Whitespace following a non-whitespace character is replaced by a single space;
			// further whitespace in the same run is dropped because lastchar is still whitespace.
			if (i != 0 && Character.isWhitespace(c)) {
				if (!Character.isWhitespace(lastchar)) {
					sb.append(' ');
				}
			} else {
				sb.append(c);
			}
			lastchar = c;
		}
		return sb.toString();
	}

	/** Returns true if the two fields have the same phone number */
	protected boolean comparePhoneField(
		String s1,
		String s2
	) {
		// Trimming happens before normalization; after normalizePhoneField only digits remain, so
		// the case-insensitive check is effectively an exact comparison of digit strings.
		s1 = (s1 == null) ? "" : s1.trim();
		s2 = (s2 == null) ? "" : s2.trim();

		return normalizePhoneField(s1).equalsIgnoreCase(
			normalizePhoneField(s2));
	}

	/** Returns true if the two fields have the same e-mail address */
	protected boolean compareEMailField(
		String s1,
		String s2
	) {
		// Null values become empty strings, so two missing addresses compare equal.
		s1 = (s1 == null) ? "" : s1.trim();
		s2 = (s2 == null) ? "" : s2.trim();

		return normalizeEMailField(s1).equalsIgnoreCase(
			normalizeEMailField(s2));
	}

	protected boolean compareEMailSubjects(
		String s1,
		String s2
	) {
		// Trimming first removes leading whitespace, which normalizeEMailSubject would otherwise
		// keep at index 0.
		s1 = (s1 == null) ? "" : s1.trim();
		s2 = (s2 == null) ? "" : s2.trim();
		return normalizeEMailSubject(s1).equalsIgnoreCase(
			normalizeEMailSubject(s2));
	}

	
	/**
	 * Every field read in the comparisons goes through this method, so a missing key and a null
	 * value both behave as an empty string.
	 */
	protected static String getString(final Object o) {
		return (o == null) ? "" : o.toString();
	}

	/**
	 * Merges the old values into the new ones for the given type.
	 */
	public boolean merge(
		final int type,
		final Iterator<ValuePair> oldFields,
		final Map<FieldID, ValuePair> fieldsSeen,
		final Collection<ValuePair> addValues,
		final SessionInfo sessionInfo
	) {
		// Events and tasks go through TSSEvent merging, while contacts, folders and the -253
		// device preference type use the field-level mergeFields; any other type returns false
		// without touching the collections.
		switch (type) {
			case ActionConstants.FIELD_TYPE_EVENT_ID:
			    return mergeEvents(oldFields, fieldsSeen, addValues, sessionInfo);
			case ActionConstants.FIELD_TYPE_TASK_ID:
			    return mergeTasks(oldFields, fieldsSeen, addValues, sessionInfo);
			case ActionConstants.FIELD_TYPE_CONTACT_ID:
            case ActionConstants.FIELD_TYPE_FOLDER_ID:
            case -253: // device preferences 
	            return mergeFields(oldFields, fieldsSeen, addValues);
		}

		return false;
	}
	
    /**
     * Merges the old task into the new one.
     */
    protected boolean mergeTasks(
        final Iterator<ValuePair> oldFields,
        final Map<FieldID, ValuePair> fieldsSeen,
        final Collection<ValuePair> addValues,
        final SessionInfo sessionInfo 
    ) {

        // Every old field is visited, but only the one whose id matches the field id from
        // scaIDtoFieldIDforField(-62) is merged; the other old fields are skipped.
        while (oldFields.hasNext()) {
            ValuePair oldVp;
            FieldID fid;

            oldVp = oldFields.next();
            fid = oldVp.getGUDFieldID();

            if (fid == ValuePair.scaIDtoFieldIDforField(-62)) {
                // The incoming record must already hold this field in fieldsSeen, because newVp is
                // dereferenced without a null check.
                final ValuePair newVp = fieldsSeen.get(fid);

                TSSEvent tssEvent = newVp.getValue().getTSSEvent(sessionInfo.getCalendar());
                TSSEvent oldEvent = oldVp.getValue().getTSSEvent(
                    sessionInfo.getCalendar());

                // The server copy is merged into the incoming copy by the static mergeEvents,
                // which returns the event to store.
                TSSEvent newEvent = mergeEvents(oldEvent, tssEvent, sessionInfo);
                // The merged value keeps the old value's modification time, field id and device
                // id.
                ValuePair new_value = new ValuePair(new RawValue(newEvent), oldVp
                        .getModTimeInDevice(), oldVp.getGUDFieldID(), oldVp
                        .getDeviceID(), (byte) 0);
                // addValues is emptied so that it holds only the merged value, and fieldsSeen is
                // updated so that later lookups see the merged value rather than the raw incoming
                // one.
                addValues.clear();
                addValues.add(new_value);
                fieldsSeen.put(fid, new_value);
            }
        }

        // Returns false whether or not a task field was merged.
        return false; 
    }
	
    /**
     * Merges the old event into the new one.
     */
    protected boolean mergeEvents(
            final Iterator<ValuePair> oldFields,
            final Map<FieldID, ValuePair> fieldsSeen,
            final Collection<ValuePair> addValues, 
            final SessionInfo sessionInfo
        ) {

            // Same flow as mergeTasks, but it targets the field id from
            // scaIDtoFieldIDforField(-61).
            while (oldFields.hasNext()) {
                ValuePair oldVp;
                FieldID fid;

                oldVp = oldFields.next();
                fid = oldVp.getGUDFieldID();

                if (fid == ValuePair.scaIDtoFieldIDforField(-61)) {
                    // The incoming record must already hold this field in fieldsSeen, because
                    // newVp is dereferenced without a null check.
                    final ValuePair newVp = fieldsSeen.get(fid);
                    
                    TSSEvent tssEvent = newVp.getValue().getTSSEvent(sessionInfo.getCalendar());
                    TSSEvent oldEvent = oldVp.getValue().getTSSEvent(
                            sessionInfo.getCalendar());

                    TSSEvent newEvent = mergeEvents(oldEvent, tssEvent, sessionInfo);
                    ValuePair new_value = new ValuePair(new RawValue(newEvent), oldVp
                            .getModTimeInDevice(), oldVp.getGUDFieldID(), oldVp
                            .getDeviceID(), (byte) 0);
                    // addValues is emptied so that it holds only the merged value, and fieldsSeen
                    // is updated so that later lookups see the merged value rather than the raw
                    // incoming one.
                    addValues.clear();
                    addValues.add(new_value);
                    fieldsSeen.put(fid, new_value);
                }
            }

            // Returns false whether or not an event field was merged.
            return false; 
        }
	
    /**
     * Merges the event from the server into the updated event from the
     * client. For Apple ActiveSync devices with a specific device type of
     * 440 or above, exceptions lacking location or description take them
     * from the matching server exception or the server event.
     * 
     * @param newEvent the updated event from the client
     * @param oldEvent the event from the server
     */
    public static TSSEvent mergeEvents(
        TSSEvent oldEvent,
        TSSEvent newEvent, 
        final SessionInfo sessionInfo
    ) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine",
            "DuplicateChecker", "mergeEvents", 1145,
            0);
        }
        TSSEvent mergedEvent = null;
        
        // With no server copy there is nothing to merge, and the incoming event is returned
        // unchanged.
        if (oldEvent == null) {
        	return newEvent;
        }

        // mergeEventsRecursive does the main merge; the block below adds a pass only for Apple
        // ActiveSync devices whose specific device type is at least 440.
        mergedEvent = mergeEventsRecursive(oldEvent, newEvent, sessionInfo);

        DeviceType devType = sessionInfo.getDeviceType();
        if (devType.isAppleActiveSyncDevice() &&
            440 <= devType.getSpecificDeviceType() ) {

            try {
                // Server exceptions are indexed twice, by exception date-time and by start
                // date-time; when two exceptions share a key, the later one replaces the earlier.
                HashMap<TSSDateFormat, TSSEvent> oldExceptionByDateTime = new HashMap<TSSDateFormat, TSSEvent>(10);
                HashMap<TSSDateFormat, TSSEvent> oldExceptionByOrigDateTime = new HashMap<TSSDateFormat, TSSEvent>(10);

                final int nServerExceptions = oldEvent.getExceptionCount();
                for (int i = 0; i < nServerExceptions; i++) {
                    TSSEvent exc = oldEvent.getException(i);
                    if (exc.isValidExceptionTime()) {
                        oldExceptionByDateTime.put(exc.getExceptionDateTime(), exc);
                    }
                    if (exc.isValidStartTime()) {
                        oldExceptionByOrigDateTime.put(exc.getStartDateTime(), exc);
                    }
                }
                
                // The pass walks the exceptions of the merged result, which is the server copy
                // itself when the instance-only branch of mergeEventsRecursive returned it.
                final int nClientExceptions = mergedEvent.getExceptionCount();
                for (int i = 0; i < nClientExceptions; i++) {
                    try {
                        TSSEvent newException = mergedEvent.getException(i); 
                        
                        // Only exceptions with both a valid exception time and a valid start time
                        // are considered, and those already having both location and description
                        // are left alone.
                        if (!newException.isValidExceptionTime() || !newException.isValidStartTime()) 
                            continue;
                        
                        if (newException.isValidLocation() && newException.isValidDescription())
                            continue;
                        
                        // Sources are tried in a fixed order: the server exception with the same
                        // exception time, then the one with the same start time, then the server
                        // parent event.
                        TSSEvent oldException = oldExceptionByDateTime.get(newException.getExceptionDateTime() ); 
                        TSSEvent oldOrigException = oldExceptionByOrigDateTime.get(newException.getStartDateTime() ); 
                        if (!newException.isValidLocation()) {
                        	if (oldException != null && oldException.isValidLocation()) {
	                            newException.setLocation(oldException.getLocation());
	                            newException.setAdvancedLocation(oldException.getAdvancedLocation());
                                if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1206, 0, 
		                                  "Merged location from server exception datetime "+newException.getExceptionDateTime());    	                        	
                                }
                        	} else if (oldOrigException != null && oldOrigException.isValidLocation()) {
	                            newException.setLocation(oldOrigException.getLocation());
	                            newException.setAdvancedLocation(oldOrigException.getAdvancedLocation());
                                if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1215, 0, 
		                                  "Merged location from server exception startdate "+newException.getStartDateTime());    	                        	
                                }
                            } else if (oldEvent.isValidLocation()) {
	                            newException.setLocation(oldEvent.getLocation());
	                            newException.setAdvancedLocation(oldEvent.getAdvancedLocation());
                                if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1225, 0, "Merged location from server parent");    	                        	
                                }
                            }
                        	// When none of the three sources had a location, an empty location is
                        	// set explicitly.
                        	if (!newException.isValidLocation()) {
                            	newException.setLocation("");
                            }
                        }
                        // Descriptions are filled in the same three-step order as locations,
                        // ending with an explicit empty value.
                        if (!newException.isValidDescription() ) {
                        	if (oldException != null  && oldException.isValidDescription()) {
                        		newException.setDescription(oldException.getDescription());
	                            if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1240, 0, 
		                                  "Merged description from server exception datetime "+newException.getExceptionDateTime());    	                        	
		                        }
                        	} else if (oldOrigException != null && oldOrigException.isValidDescription()) {
	                            newException.setDescription(oldOrigException.getDescription());
                                if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1248, 0, 
		                                  "Merged description from server exception startdate "+newException.getStartDateTime());    	                        	
                                }
                            } else if (oldEvent.isValidDescription()) {
	                            newException.setDescription(oldEvent.getDescription());
                                if (XLog.isLoggable(XLog.FINEST)) {
		                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1257, 0, "Merged description from server parent");
                                }
                            }
                        	if (!newException.isValidDescription()) {
                            	newException.setDescription("");
                            }
                        }                        
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1266, 0, 
                                "Merged with server for instance "+newException.getExceptionDateTime());
                        }
                    } catch (Exception exloop) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1271, 0, 
                                "Error looping thru exceptions", exloop);                       
                        } 
                    }
                }
            } catch (Exception ex) {
                // A failure while building the indexes ends this pass, but the event from
                // mergeEventsRecursive is still returned.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEvents", 1277, 0, 
                        "Error checking to merge info for devType "+devType.getSpecificDeviceType(), ex);                       
                } 
            }
        }
        return mergedEvent;

    }

    /**
     * Has two outcomes: for an EAS16 instance-only change it folds the instance into the server
     * copy and returns that server copy; otherwise it fills gaps in the incoming event, may
     * recurse into matching exceptions, and returns the incoming event.
     */
    protected static TSSEvent mergeEventsRecursive(
        TSSEvent oldEvent,
        TSSEvent newEvent, 
        final SessionInfo sessionInfo
    ) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine",
            "DuplicateChecker", "mergeEventsRecursive", 1297,
            0);
        }
        TSSEvent mergedEvent = null;

        // A null server copy leaves the incoming event as the result.
        if (oldEvent == null) {
            return newEvent;
        }

        // The main start date-time and EAS16 UID always come from the server copy, whichever
        // branch follows.
        newEvent.setMainEventStartDateTime(oldEvent.getMainEventStartDateTime());
        newEvent.setEAS16_UID(oldEvent.getEAS16_UID());
        // Instance-only branch: the device sent a change to one occurrence of a recurring event.
        if (newEvent.getEAS16InstanceOnly()) {
    		if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
                        "DuplicateChecker", "mergeEventsRecursive", 1316,
                        0,"Merging EAS16x repeating instance only change with server copy: " + newEvent.toString());
            }

            // take over meeting flag, organizer and meeting status from the server copy
            if (oldEvent.isMeeting()) {
                newEvent.setMeeting(true);
                
                // 5 = organizer
                if (newEvent.getAttendeesCount() == 0 ||
                        newEvent.getAttendees().get(newEvent.getAttendeesCount()-1).getRole() != 5) {

	                // The organizer is added only when the incoming attendee list is empty or its
	                // last attendee does not have role 5; the first server attendee with role 5 is
	                // copied.
	                for (BaseMember tssAttendee : oldEvent.getAttendees() ) {
	                    if (tssAttendee.getRole() == 5) {
	                        String organizerEmail = tssAttendee.getAttendee();                     
	                        // A value longer than seven characters that starts with "MAILTO:",
	                        // ignoring case, has that prefix stripped before the address lookup;
	                        // for example "MAILTO:x@y" becomes "x@y", and any other form is logged
	                        // and looked up as is.
	                        if (organizerEmail != null && organizerEmail.length() > 7 && 
	                        	"MAILTO:".equalsIgnoreCase(organizerEmail.substring(0,7))) { 
	                        	organizerEmail = organizerEmail.substring(7);
	                        } else {
	                        	if (XLog.isLoggable(XLog.FINE)) {
		                            XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEventsRecursive", 1346,
		                            		0, "Unexpected organizer email value from oldEvent" + organizerEmail);
		                        }
	                        }
	                        //get the internet address from the id table for organizer
	                        String internetAddress = AddressCacheManager.getInstance().getInternetAddress(organizerEmail, false, false, 
	                        		true, true, "AddressConversionCalendarS2D");
	                        
	                        // When the address cache returns a non-empty internet address, the
	                        // attendee object itself is rewritten to "MAILTO:" plus that address;
	                        // otherwise it keeps its original value.
	                        if(null !=internetAddress && !internetAddress.isEmpty())
	                        {
		                        //organizer mail should has prefix: MAILTO:
		                        internetAddress = "MAILTO:"+internetAddress;
		                        tssAttendee.setAttendee(internetAddress);
	                        }
	                        
	                        newEvent.addAttendee(tssAttendee);
	
	                        if (XLog.isLoggable(XLog.FINEST)) {
	                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
	                                    "DuplicateChecker", "mergeEventsRecursive", 1355,
	                                    0,"Organizer set via merge(instanceID path): " + tssAttendee.toString());
	                        }
	                        // Only the first organizer found is added.
	                        break;
	                    }
	                }                    	
                
	                // The meeting status is copied only inside this organizer-missing branch, so
	                // an instance that already ends with an organizer keeps its own status.
	                newEvent.setMeetingStatus(oldEvent.getMeetingStatus());
                }
            }
            
            // All-day conversion runs when the instance is all-day, when it deletes an occurrence
            // of an all-day server event, or when EventUtil.handleAsAllDayiOS treats a server
            // event with a duration as all-day.
            if (newEvent.isAllDay() || ((newEvent.getDeleted() && oldEvent.isAllDay())) || (oldEvent.isValidDuration() && EventUtil.handleAsAllDayiOS(oldEvent)) ) {
            	convertAllDayToExistingTimeZone(newEvent, oldEvent, true, sessionInfo);
            }
             
            // InstanceId
            TSSDateFormat newEventInstanceOrigStartDate = newEvent.getStartDateTime(); 
                
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
                        "DuplicateChecker", "mergeEventsRecursive",1374,
                        0, "instanceId: "+newEventInstanceOrigStartDate);
            }

            // The instance's start, which the conversion above may have moved, becomes the
            // recurrence ID of the server copy.
            oldEvent.setEAS16RecurrenceID(newEventInstanceOrigStartDate);

            boolean exceptionMatch = false;
            // A server exception whose start equals the instance's start is the existing exception
            // for this occurrence.
            if (oldEvent.isValidExceptions() && newEvent.isValidStartTime()) {
                    
                int nServerExceptions = oldEvent.getExceptionCount();
                for (int i = 0; i < nServerExceptions; i++) {
                    final TSSEvent exc = oldEvent.getException(i);  
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
                                "DuplicateChecker", "mergeEventsRecursive", 1385,
                                0,"oldEvent exception startdate: "+exc.getStartDateTime());
                    }
                    if (exc.isValidStartTime() && newEventInstanceOrigStartDate.equals(exc.getStartDateTime())) {
    		    		if (XLog.isLoggable(XLog.FINEST)) {
    		                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
    		                        "DuplicateChecker", "mergeEventsRecursive", 1388,
    		                        0, "Found existing exception "+newEventInstanceOrigStartDate+", new startdate is "+newEvent.getStartDateTime());
    		    		}
    	                // i is incremented before use, so setEAS16ExceptionIndex(i-1) receives the
    	                // index of the matched exception; the loop breaks right after, so the
    	                // increment skips nothing.
    	                exceptionMatch = true;i++;
                        // A deletion takes the summary of the existing exception and appends a
                        // base-event clone at the instance's start to the server exceptions.
                        if (newEvent.getDeleted()) {
                            if (exc.isValidSummary()) {
                                newEvent.setSummary(exc.getSummary());
                            }
                            TSSEvent deletingException = newEvent.getBaseEventClone(newEvent.getStartDateTime(), newEvent.getAttendeeList() );
                            oldEvent.addException(deletingException, true);
                        } else {
	                    	// For an update, a meeting instance first fills its own gaps from the
	                    	// matching exception, then updateOldException writes the instance's
	                    	// values onto that server exception.
	                    	if (newEvent.isMeeting()) {
	                    		mergeInstance(newEvent, exc); 
	                    	}
	                    	updateOldException(newEvent, exc);                    	
	                    	oldEvent.setEAS16ExceptionIndex(i-1);
                        }
                        break;
                    }
                }
            }
            // With no matching exception, the instance fills gaps from the parent, adopts the
            // parent's all-day flag, and is appended to the server copy as a new exception.
            if (!exceptionMatch) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine",
                        "DuplicateChecker", "mergeEventsRecursive", 1424,0, "No existing matching server exception found:"+newEvent.getStartDateTime());
                }
            	mergeInstance(newEvent, oldEvent);
                newEvent.setIsAllDay(oldEvent.isAllDay());
                TSSEvent newException = newEvent.getBaseEventClone(newEvent.getStartDateTime(), newEvent.getAttendeeList());
                oldEvent.addException(newException, true);
            }
            // A server copy that is not a meeting is flagged for resync, keeping its current
            // ignore-update setting.
            if (!oldEvent.isMeeting()) {
            	oldEvent.setResyncEvent(true, oldEvent.getResyncEventIgnoreUpdate());
            }

            // The old event is returned; its master recurring info must persist.
            if (oldEvent.getRecurringCount() > 0) { 
                // The server recurrence rule and all its exceptions are copied onto the incoming
                // event, but only when the server copy is recurring.
                newEvent.addRecurring(oldEvent.getRecurring(0));
                if (oldEvent.getExceptionCount() > 0) {
                    for (int i = 0; i < oldEvent.getExceptionCount(); i++ ) {
                    	newEvent.addException(oldEvent.getException(i));
                    } 
                }
            }
        	// The server copy is returned instead of newEvent, so callers store the master event
        	// with the changed occurrence folded in.
        	return oldEvent;
        }

        // This block runs only for Apple EAS16x devices with a CAF session and only on the
        // non-instance path.
        CAFSession cafSession = sessionInfo.getCAFSession();
	  	if(null != cafSession && cafSession.isAppleEAS16xDevice()) {
	        // Recreate the event when an appointment becomes a meeting or the recurrence changes
            if ((!oldEvent.isMeeting() && newEvent.isMeeting()) || ((oldEvent.getRecurringCount() > 0 ? true:false) != (newEvent.getRecurringCount() > 0 ? true:false)) ) {
            	// For example, a server event without recurrence and an incoming event with one
            	// recurrence give false versus true, so the event is marked to be recreated.
            	newEvent.setRecreateEvent(true);
            }
            
            // For a meeting with no exception time, a recurring server event without exceptions
            // makes the change apply to all instances; the organizer is added when the first
            // attendee, rather than the last as in the instance branch, does not have role 5.
            if (newEvent.isMeeting() && !newEvent.isValidExceptionTime()) {

            	// a recurring meeting without exceptions is changed for all instances
            	if ((!oldEvent.isValidExceptions()) && oldEvent.getRecurringCount() > 0){
            		newEvent.setAllInstanceChange(true);
            	}
            	
            	// 5 = organizer
            	if (newEvent.getAttendeesCount() == 0 || newEvent.getAttendees().get(0).getRole() != 5) {
                    for (BaseMember tssAttendee : oldEvent.getAttendees() ) {
                        if (tssAttendee.getRole() == 5 ) {
                            newEvent.addAttendee(tssAttendee);
                            
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
                                        "DuplicateChecker", "mergeEventsRecursive", 1493,
                                        0, "Organizer set via merge: " + tssAttendee.toString());
                            }
                            break;
                        }
                    }
            	}
            }

            // All-day events are converted with instanceId false, which rewrites start, time zone
            // and recurrence dates rather than an instance ID.
            if (newEvent.isAllDay()) {
            	convertAllDayToExistingTimeZone(newEvent, oldEvent, false, sessionInfo);
            }
        }

		// For Outlook SyncML devices, an update with attendees but no HTMO recurrence ID against a
		// recurring server event, or one with an exception time, is treated as an all-instance
		// change, and the attendee lists are reconciled.
		if (sessionInfo.getDeviceType().isOutlookSyncMLDevice()) {
			if( newEvent.getHTMORecurrenceID() == null && newEvent.isValidAttendees() ) {
	    		if (oldEvent.getRecurringCount() > 0 || oldEvent.isValidExceptionTime()) {
	    			newEvent.setAllInstanceChange(true);
	    			updateAttendeeListAllInstanceChange(
	    					newEvent, oldEvent);
	    		}
			}
		}
          
		// If client didn't have a recurrence id, don't overwrite recurrence data
        if (cafSession != null && null != newEvent.getHTMORecurrenceID()) {
    		// A client recurrence ID is read in UTC and mapped through
    		// CalInstanceDateMap.getDominoInstDate, using the account, device and server UID,
    		// before it is matched against server exception starts.
    		boolean foundMatch = false;
    		if (oldEvent.getRecurringCount() > 0 && oldEvent.isValidExceptions() ) {
    			
				Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				Date recurrenceIdDate = newEvent.getHTMORecurrenceID().getDate(TimeZone
						.getTimeZone("UTC"));
				recurrenceIdDate = CalInstanceDateMap.getDominoInstDate(
						cafSession.getAccountID(), cafSession.getTssDeviceId(),
						oldEvent.getUID(), reUse, recurrenceIdDate);

                if (XLog.isLoggable(XLog.FINEST)) {
    		        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEventsRecursive", 1531, 0, "Mapped recurrence date: "+recurrenceIdDate);
                }
    			
    	        // The first server exception whose start equals the mapped date supplies the
    	        // missing fields; when none matches, the parent server event supplies them.
    	        for (int i=0; i < oldEvent.getExceptionCount(); i++) {
    	        	final TSSEvent oldException = oldEvent.getException(i);
    	        	if (oldException.isValidStartTime() && oldException.getStartDateTime().equals(
    	        		new TSSDateFormat(recurrenceIdDate, reUse)) ) {
    		    		if (XLog.isLoggable(XLog.FINEST)) {
    		                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeEventsRecursive", 1539, 0, "match found");
    		    		}
    	        		mergeFields(newEvent, oldException, sessionInfo);
    	        		foundMatch = true;
    	        		break;
    	        	}
    	        }
    		}
    		if (!foundMatch) {
                mergeFields(newEvent, oldEvent, sessionInfo);
    		}
		} else {
            // Without a client recurrence ID, gaps are filled from the parent, and then exceptions
            // are reconciled.
            mergeFields(newEvent, oldEvent, sessionInfo);
            boolean sameRecurringPattern = false;
            
			// The recurring patterns count as the same only when both events have a non-null first
			// rule and compareTo on those rules returns true.
			if( (newEvent.getRecurringCount() > 0) && (oldEvent.getRecurringCount() > 0) && (newEvent.getRecurring(0) != null) && (oldEvent.getRecurring(0) != null) ) {
				sameRecurringPattern = newEvent.getRecurring(0).compareTo(oldEvent.getRecurring(0));
			}
			
            // Merge exceptions
            
            if (!newEvent.isValidExceptions() && oldEvent.isValidExceptions() ) {
                // With the same recurring pattern, take over the server exceptions.

                if (sameRecurringPattern) {
                   // When the client sent no exceptions but the server has some and the pattern is
                   // unchanged, the server exceptions are copied over, take the client's security
                   // level when that level is valid, and the body is marked as excluded.
                   for (int i = 0; i < oldEvent.getExceptionCount(); i++ ) {
                       int privacy = newEvent.getSecurityLevel();
                       if (newEvent.isValidSecurityLevel()) {
                           oldEvent.getException(i).setSecurityLevel(privacy);
                       }
                       newEvent.addException(oldEvent.getException(i));
                       newEvent.setBodyExcluded(true);
                    } 
                }

            } else if (newEvent.isValidExceptions() && oldEvent.isValidExceptions() ) {

            	// With the same recurring pattern, merge each client exception
            	// with the server exception of the same start date.

            	if (sameRecurringPattern) {
	                // When both sides have exceptions and the pattern is unchanged, server
	                // exceptions are indexed by start, and each client exception with a match is
	                // merged recursively; that call changes the exceptions in place and its return
	                // value is unused.
	                Map<TSSDateFormat, TSSEvent> oldExceptionByDateTime = new HashMap<TSSDateFormat, TSSEvent>(10);
	
	                for (int i = 0; i < oldEvent.getExceptionCount(); i++) {
	                    final TSSEvent exc = oldEvent.getException(i);
	                    if (exc.isValidStartTime()) {
	                        oldExceptionByDateTime.put(exc.getStartDateTime(), exc);
	                    }
	                }
	
	                for (int i = 0; i < newEvent.getExceptionCount(); i++) {
	                    final TSSEvent newException = newEvent.getException(i); 
	                    if (!newException.isValidStartTime() ) 
	                        continue;
	                        
	                    final TSSEvent oldException = oldExceptionByDateTime.get(newException.getStartDateTime() ); 
	                    
	                    if (oldException != null) {
	                        
	                    	if (XLog.isLoggable(XLog.FINEST)) {
	                            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
	                            "DuplicateChecker", "mergeEventsRecursive", 1605,
	                            0,"sameRecurringPattern merge for exception "+newException.getStartDateTime()+", new startdate is "+newException.getExceptionDateTime());
	                    	}
	                            
	                        mergeEventsRecursive(oldException, newException, sessionInfo);
	                    } else {
	                		if (XLog.isLoggable(XLog.FINE)) {
	                            XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine",
		                                "DuplicateChecker", "mergeEventsRecursive", 1611,
		                                0,"no corresponding exception:"+newException.getStartDateTime());
	                		}
	                    }
	                }
            	}
            }
            
        }
        // newEvent is returned with the server data merged into it.
        mergedEvent = newEvent;                
        return mergedEvent;

	}

	/**
	 * Updates the attendee list for an all instance change by mail address
	 * search through both server and device attendee list.
	 * 
	 * @param newEvent Event received from device for an all instance change.
	 * @param oldEvent Event on the server.
	 */
	private static void updateAttendeeListAllInstanceChange(TSSEvent newEvent, TSSEvent oldEvent) {
		// The whole reconciliation sits in one try block; any exception is logged only at FINEST
		// and can leave newEvent partly updated.
		try {
        	/*
        	 *  The sendnotices property tells the attendee change notification option
        	 *  when the event is modified. Only the values 1 and 2 are handled.
        	 */
        	String sendNotices = newEvent.getHTMOSendNoticesType();
            
        	if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
                    "updateAttendeeListAllInstanceChange", 1641,
                    0, "sendnotices property: " + sendNotices);
        	}
			
        	// get the attendee list for this event from the client and the removed attendees
			List<BaseMember> attendeesFromClient = newEvent.getAttendees();
            // Removals go through these iterators, so the client list and the removed list are
            // changed in place.
            ListIterator<BaseMember> attendeesFromClientIterator = attendeesFromClient.listIterator();
            
	        List<BaseMember> removedAttendees = newEvent.getHTMORemovedAttendees();
	        ListIterator<BaseMember> removedAttendeesIterator = removedAttendees.listIterator();
            
            // For sendNotices "2", the server attendee list is the base, and the client's removals
            // and additions are applied to it; values other than "1" and "2" change nothing.
            if( "2".equals(sendNotices) )
        	{
            	/*
            	 * Start from the server attendee list and apply the client's
            	 * removals and additions to it.
            	 */
            	List<BaseMember> attendeesFromServer = oldEvent.getAttendees();
	            // The incoming attendees are replaced by the server list before that list is
	            // changed through its iterator.
	            newEvent.clearAttendees();
	            newEvent.addAttendees(attendeesFromServer);
            	
	            // loop through the attendee list that client sent to server
            	while ( attendeesFromClientIterator.hasNext() )
            	{
            		BaseMember attendeeChanged = attendeesFromClientIterator.next();
            		if (XLog.isLoggable(XLog.FINEST)) {
	                	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
	                          "updateAttendeeListAllInstanceChange", 1659,
	                          0, "attendee: " + attendeeChanged.getAttendee());
            		}
            		
            		// get attendee list of the server to search an attendee
            		ListIterator<BaseMember> attendeesFromServerIterator = attendeesFromServer.listIterator();
            		boolean remove = false;
            		boolean foundRemoved;
            		
            		// 5 = organizer
            		// 64 = no role
            		byte role = attendeeChanged.getRole();
            		// Organizers (role 5) and attendees without a role (role 64) are never added
            		// or removed here.
            		if( (5 == role) || (64 == role) )
            			continue;

            		// is the attendee removed?
            		removedAttendeesIterator = removedAttendees.listIterator();
            		// The removed list is searched by e-mail address, ignoring case, and the
            		// search stops at the first match.
            		while( removedAttendeesIterator.hasNext() && !remove )
            		{
            			BaseMember removedAttendee = removedAttendeesIterator.next();
            			String removedEmail = removedAttendee.getEmailAddress();
            			if( (null != removedEmail) && removedEmail.equalsIgnoreCase(attendeeChanged.getEmailAddress()) )
            			{
            				// Attendee removed, remove the attendee from client send list and removed list
            				remove = true;
            				if (XLog.isLoggable(XLog.FINEST)) {
	        	                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
	        	                      "updateAttendeeListAllInstanceChange", 1676,
	        	                      0, "removed attendee: " + attendeeChanged);
            				}
            				// A removed attendee is dropped from both the removed list and the
            				// client list, so it is neither removed again nor re-added.
            				removedAttendeesIterator.remove();
            				attendeesFromClientIterator.remove();

	            			// remove also from the server attendees
	            			foundRemoved = false;
	            			// The first server attendee with the same address, ignoring case, is
	            			// removed; if none exists, only a warning is logged.
	            			while(attendeesFromServerIterator.hasNext() && !foundRemoved)
	            			{
	            				BaseMember currentAttendee = attendeesFromServerIterator.next();
	            				if( removedEmail.equalsIgnoreCase(currentAttendee.getEmailAddress()) )
	            				{
	            					attendeesFromServerIterator.remove();
	            					foundRemoved = true;
	            				}
	            			}
	            			// check if getting the target
	            			if ( !foundRemoved ) {
	            				if (XLog.isLoggable(XLog.WARNING)) {
		        	                XLog.zIMPLwarning("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
		        	                      "updateAttendeeListAllInstanceChange", 1695,
		        	                      0, "removed attendee not found in server attendee list: " + attendeeChanged);
	            				}
	            			}
            			}
            		}
            		// attendee tag changed
            		if( !remove )
            		{
            			if (XLog.isLoggable(XLog.FINEST)) {
	        	            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
	        	                      "updateAttendeeListAllInstanceChange", 1702,
	        	                      0, "adding attendee: " + attendeeChanged);
            			}
            			// A client attendee that was not removed is inserted at the front of the
            			// server list, since this fresh iterator was never advanced; it is
            			// inserted even if the server list already holds that attendee.
            			attendeesFromServerIterator.add(attendeeChanged);
            		}
            	}
        	}
            else if( "1".equals(sendNotices) )
			{
            	/*
            	 * Drop the removed attendees from the client attendee list.
            	 */
            	
				// is the attendee removed?
				while (attendeesFromClientIterator.hasNext()
						&& !removedAttendees.isEmpty()) {
					// Each client attendee is checked against the whole removed list.
					BaseMember attendee = attendeesFromClientIterator.next();

					// 5 = organizer
					// 64 = no role
					byte role = attendee.getRole();
					// Organizers and role-less attendees are kept without checking them against
					// the removed list.
					if ((5 == role) || (64 == role))
						continue;

					// Each client attendee is compared with the whole removed list; the outer loop
					// ends early once the removed list is empty.
					removedAttendeesIterator = removedAttendees.listIterator();
					while (removedAttendeesIterator.hasNext()) {
						BaseMember removedAttendee = removedAttendeesIterator
								.next();
						String removedEmail = removedAttendee.getEmailAddress();
						if ((null != removedEmail)
								&& removedEmail.equalsIgnoreCase(attendee
										.getEmailAddress())) {
							// Attendee removed, remove the attendee from client send list and removed list
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest(
										"com.pelrara.sync.TSS.CoreEngine",
										"DuplicateChecker",
										"updateAttendeeListAllInstanceChange",
										1726, 0, "removed attendee: "
												+ attendee);
							}

							// A matched attendee is dropped from the client list and from the
							// removed list, so one removal entry drops at most one attendee.
							attendeesFromClientIterator.remove();
							removedAttendeesIterator.remove();
							break;
						}
					}
				}
				
				// update attendees from client to server attendee list
				newEvent.clearAttendees();
				// For sendNotices "1", the incoming event's attendees become the filtered client
				// list.
				newEvent.addAttendees(attendeesFromClient);
			}
        }catch(Exception ioError)
        {
        	if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker",
                              "updateAttendeeListAllInstanceChange", 1740,
                              0, "unable to read ical stream",ioError);
        	}
        }
	}
	
	/**
     * Merges the fields from the old event into the new one where the new
     * one doesn't have that property.
     */
	private static void mergeFields(TSSEvent newEvent, final TSSEvent oldEvent, final SessionInfo sessionInfo) {
        // When the server has attendees but the incoming event has none, the attendee list is set
        // to empty explicitly instead of taking the server's.
        if (!newEvent.isValidAttendees() && oldEvent.isValidAttendees()) {
        	newEvent.setAttendeesEmpty();
        }
        // Server start, end, time zone and recurrence start are used only when the incoming event
        // has no valid start, duration or status.
        if (!newEvent.isValidStartTime() && !newEvent.isValidDuration()&& !newEvent.isValidStatus()) {
            newEvent.setStartDateTime(oldEvent.getStartDateTime());
            newEvent.setEndDateTime(oldEvent.getEndDateTime(new GregorianCalendar(TimeZone.getTimeZone("GMT"))));
            newEvent.setTZObject(oldEvent.getTZObject());
            if (oldEvent.getRecurringCount() > 0 && newEvent.getRecurringCount() > 0) {
        		newEvent.getRecurring(0).setStartDateTime(oldEvent.getRecurring(0).getStartFormat()); 
            }
            	
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
                        "DuplicateChecker", "mergeFields", 1775, 0, 
                            "Using based start/end times from server event.");
            }
        }
        
        // The anniversary flag can only be switched on from the server copy, never cleared.
        if (oldEvent.isAnniversary()) {
            newEvent.setAnniversary(true);
        }
        
        // A location equal to the server one, ignoring white space, is not a change.
        newEvent.setLocationChanged(newEvent.isValidLocation());
        // A missing location takes the server's; a location equal to the server's, ignoring white
        // space, takes the server's spelling and is marked unchanged.
        if (oldEvent.isValidLocation()) {
        	if (!newEvent.isValidLocation()) {
	            newEvent.setLocation(oldEvent.getLocation());
	            newEvent.setAdvancedLocation(oldEvent.getAdvancedLocation());
        	} else if (StringUtil.equalsIgnoreWhite(oldEvent.getLocation(), newEvent.getLocation())) {
	            newEvent.setLocation(oldEvent.getLocation());
        		newEvent.setLocationChanged(false);
        	}
        }
        // Room and original location are taken together, only when the incoming event has no room.
        if (!newEvent.isValidRoom() && oldEvent.isValidRoom()) {
            newEvent.setRoom(oldEvent.getRoom());
            newEvent.setOriginalLocation(oldEvent.getOriginalLocation());
        }        
        if (!newEvent.isValidOnlineMeeting() && oldEvent.isValidOnlineMeeting()) {
            newEvent.setOnlineMeeting(oldEvent.getOnlineMeeting());
        }
        
        // Resources are always taken over from the server event.
        newEvent.setResourceList(oldEvent.getResourceList());
        
        // A missing description takes the server's and marks the body excluded; for Outlook SyncML
        // devices, a description whose text after EventUtil.removeDelimitedText equals the
        // server's, ignoring white space, is also marked excluded.
        if (oldEvent.isValidDescription()) {
        	if (!newEvent.isValidDescription()) {
	            newEvent.setDescription(oldEvent.getDescription());
	            newEvent.setBodyExcluded(true);
        	} else if (!newEvent.getBodyExcluded() && sessionInfo.getDeviceType().isOutlookSyncMLDevice()) {
        		String newBodyDescription = EventUtil.removeDelimitedText(newEvent.getDescription(), false);
        		String oldBodyDescription = EventUtil.removeDelimitedText(oldEvent.getDescription(), false);
        		if(StringUtil.equalsIgnoreWhite(newBodyDescription, oldBodyDescription)) {
	            	newEvent.setBodyExcluded(true);
        		} else {
	                if (XLog.isLoggable(XLog.FINEST)) {
		            	XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", "mergeFields", 1838, 0, "HTMO updated description for event.");
	                }
      			}
        	}
        }  
        // The remaining fields are copied from the server only when the incoming event lacks them.
        if (!newEvent.isValidSummary() && oldEvent.isValidSummary()) {
            newEvent.setSummary(oldEvent.getSummary());
        }
        if (!newEvent.isValidSecurityLevel() && oldEvent.isValidSecurityLevel()) {
            newEvent.setSecurityLevel(oldEvent.getSecurityLevel());
        }
        if (!newEvent.isValidSeqNum() && oldEvent.isValidSeqNum()) {
            newEvent.setSeqNum(oldEvent.getSeqNum());
        }
        if (!newEvent.isValidPreventCounter() && oldEvent.isValidPreventCounter()) {
            newEvent.setPreventCounter(oldEvent.getPreventCounter());
        }
	}

	/**
     * Merges the fields from the parent event into the instance
     * passed through
     * @param newEvent instance read from device
     * @param parentEvent event or exception from server
     */
    private static void mergeInstance(TSSEvent newEvent, TSSEvent parentEvent) {
            
        // Values flow from parent to instance and fill only gaps, except that a valid parent room
        // and the parent's resource list always overwrite the instance's.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine",
                "DuplicateChecker", "mergeInstance", 1872,
                0);
        }
            
            // Attendee gap filling applies only to meetings, and it empties the instance list
            // explicitly instead of copying the parent's attendees.
            if (newEvent.isMeeting()) {
                if (!newEvent.isValidAttendees() && parentEvent.isValidAttendees()) {
                	newEvent.setAttendeesEmpty();
                }
            }
            if (!newEvent.isValidTimeZone()) {
                newEvent.setTZObject( parentEvent.getTZObject() );
            }
            if (parentEvent.isAnniversary()) {
                newEvent.setAnniversary(true);
            }
            if (!newEvent.isValidLocation() && parentEvent.isValidLocation()) {
                newEvent.setLocation(parentEvent.getLocation());
                newEvent.setAdvancedLocation(parentEvent.getAdvancedLocation());
            } else if (newEvent.isValidLocation() && parentEvent.isValidLocation() &&
            		StringUtil.equalsIgnoreWhite(parentEvent.getLocation(), newEvent.getLocation())) {
	            newEvent.setLocation(parentEvent.getLocation());
	        }
            if (!newEvent.isValidDescription() && parentEvent.isValidDescription()) {
                newEvent.setDescription(parentEvent.getDescription());
            }
            if (!newEvent.isValidSummary() && parentEvent.isValidSummary()) {
                newEvent.setSummary(parentEvent.getSummary());
            }
            if (!newEvent.isValidSecurityLevel() && parentEvent.isValidSecurityLevel()) {
                newEvent.setSecurityLevel(parentEvent.getSecurityLevel());
            }
            if (!newEvent.isValidTransparency() && parentEvent.isValidTransparency()) {
                newEvent.setTransparency( parentEvent.getTransparency() );
            }

            if (!newEvent.isValidCategories() && parentEvent.isValidCategories()) {
                newEvent.setCategory( parentEvent.getCategory() );
            }
            // Only the parent's first alarm is copied.
            if (!newEvent.isValidAlarms() && parentEvent.getAlarmCount() > 0) {
                newEvent.addAlarm( parentEvent.getAlarm(0) );
            }
            if (!newEvent.isValidSeqNum() && parentEvent.isValidSeqNum()) {
                newEvent.setSeqNum(parentEvent.getSeqNum());
            }

            if (parentEvent.isValidRoom()) {
                newEvent.setRoom(parentEvent.getRoom());
                newEvent.setOriginalLocation(parentEvent.getOriginalLocation());
            }
            
            if (!newEvent.isValidOnlineMeeting() && parentEvent.isValidOnlineMeeting()) {
                newEvent.setOnlineMeeting(parentEvent.getOnlineMeeting());
            }
            newEvent.setResourceList(parentEvent.getResourceList());
   }
    
    /**
     * Writes the incoming instance's values onto the matched server exception, which is the
     * opposite direction from mergeInstance.
     */
    private static void updateOldException(TSSEvent newEvent, TSSEvent oldException)
    {
        // For meetings, no valid incoming attendees empties the exception's list, while valid
        // incoming attendees replace it completely.
        if (newEvent.isMeeting()) {
            if ( !newEvent.isValidAttendees() && oldException.isValidAttendees()) {
            	oldException.setAttendeesEmpty();
            } else if (newEvent.isValidAttendees()){                    
            	oldException.cleanupAttendees();
                oldException.addAttendees(newEvent.getAttendees());
            }
        }
            // instanceId update in event
        if (newEvent.isValidExceptionTime()) {
        	// The exception time and the GMT end time move together, so the exception takes the
        	// instance's new timing.
        	oldException.setExceptionDateTime(newEvent.getExceptionDateTime());
            oldException.setEndDateTime(newEvent.getEndDateTime(new GregorianCalendar(TimeZone.getTimeZone("GMT")) ) );
        }
        // The location is replaced only when it differs, ignoring white space, which keeps the
        // server's spelling for equivalent text; the advanced location is copied whenever the
        // incoming location is valid.
        if (newEvent.isValidLocation() && (!oldException.isValidLocation() || 
        		!StringUtil.equalsIgnoreWhite(oldException.getLocation(), newEvent.getLocation()))) {
        	oldException.setLocation(newEvent.getLocation());
        }
        if (newEvent.isValidLocation() ) {
            oldException.setAdvancedLocation(newEvent.getAdvancedLocation());
        }
            if (newEvent.isValidDescription()) {
                oldException.setDescription(newEvent.getDescription());
            }
            // The body-excluded flag is copied whatever its value.
            oldException.setBodyExcluded(newEvent.getBodyExcluded());
            if (newEvent.isValidSummary()) {
                oldException.setSummary(newEvent.getSummary());
            }
            if (newEvent.isValidSecurityLevel()) {
                oldException.setSecurityLevel(newEvent.getSecurityLevel());
            }
            if (newEvent.isValidTransparency()) {
                oldException.setTransparency(newEvent.getTransparency() );
            }

            // Any incoming alarm replaces all of the exception's alarms with the incoming first
            // alarm.
            if (newEvent.getAlarmCount() > 0) {
                oldException.clearAlarms();
                oldException.addAlarm(newEvent.getAlarm(0));
            }
            if (newEvent.isValidCategories()) {
                oldException.setCategory(newEvent.getCategory() );
            }
    }
    
	/**
	 * Merges the fields from the old event into the new one where the new
	 * one doesn't have that property.
	 */
	protected boolean mergeFields(
		final Iterator<ValuePair> oldFields,
		final Map<FieldID, ValuePair> fieldsSeen,
		final Collection<ValuePair> addValues
	) {
		// Returns true when at least one stored field had to be restored, meaning the incoming
		// record was out of date.
		boolean outOfDate = false;

		while (oldFields.hasNext()) {
			final ValuePair oldVp = oldFields.next();
			final FieldID fid = oldVp.getGUDFieldID();

			// If the field wasn't sent or was sent empty, but the old record
			// has a value, the record is out of date and the old value is kept
			ValuePair newVp = fieldsSeen.get(fid);
			// A stored value is restored only when the incoming value is missing or has zero
			// length and the stored one is non-empty; for example, a stored phone "123" with no
			// incoming phone is added back, while a non-empty incoming value is never replaced.
			if ((newVp == null || newVp.getValue().getLength() == 0)
					&& oldVp.getValue().getLength() > 0) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
						"com.pelrara.sync.TSS.CoreEngine",
						"DuplicateChecker",
						"mergeFields",
						2092,
						0,
						"record out of date because fid="
								+ fid
								+ ","
								+ OreDB.fieldIDToFieldName(fid));
				}
				outOfDate = true;
				addValues.add(oldVp);
				// Updating fieldsSeen as well as addValues keeps both consistent for later steps.
				fieldsSeen.put(fid, oldVp);
			}
		}

		return outOfDate;
	}
	
	/**
     * This is a helper method to determine what the instanceIDs should be when merging
     * all day events with the server.
     * 
     * The day of the instanceId is taken at 4 am in the time zone of the old
     * event; an instanceId hour after 11 moves it to the next day.
     * This method must only be called for allday events.
     */
    public static TSSDateFormat determineAllDayInstanceIDs(TSSEvent newEvent, TSSEvent oldEvent, TSSDateFormat newInstanceID, final SessionInfo sessionInfo) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine","DuplicateChecker", "determineAllDayInstanceIDs", 2124, 0, newInstanceID);
        }
        
        TSSDateFormat rcDate = null;
        
        // Only the hour of the incoming instance ID decides the day; minutes and seconds are
        // ignored.
        int hour = newInstanceID.getHour();
        
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		// The anchor is built in the server event's time zone and expressed through a GMT
		// calendar.
		Calendar localCalendar = new GregorianCalendar(oldEvent.getTimeZone());
		Calendar gmtCalendar = new GregorianCalendar(gmtTimeZone);
        // The instance's year, month and day are set at 04:00 local time; adding one day gives the
        // alternative anchor.
        localCalendar.set(newInstanceID.getYear(), newInstanceID.getMonth(), newInstanceID.getMonthDay(), 4, 0, 0);
        TSSDateFormat inputDayInstanceId = new TSSDateFormat(localCalendar.getTime(), gmtCalendar);
        localCalendar.add(Calendar.DATE, 1);
        TSSDateFormat plusOneInstanceId = new TSSDateFormat(localCalendar.getTime(), gmtCalendar);
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine","DuplicateChecker", "determineAllDayInstanceIDs", 2138, 0, 
            		"inputDayInstanceId: "+inputDayInstanceId+", plusOneInstanceId: "+plusOneInstanceId);
        }
        
        // An hour up to 11 keeps the same day; for example an instance ID at hour 9 on day D gives
        // D at 04:00 local, while hour 15 gives D+1 at 04:00 local.
        if (hour <= 11) {
        	rcDate = inputDayInstanceId;
        } else {
            rcDate = plusOneInstanceId;
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.CoreEngine","DuplicateChecker","determineAllDayInstanceIDs", 2152, 0, rcDate);
        }
        return rcDate;
    }

    /**
     * Convert event dates from a provided time zone to the time zone of an existing event.
     * @param newEvent event from device
     * @param oldEvent event from server database
     * @param instanceId allday instance processing
     */
	public static boolean convertAllDayToExistingTimeZone(final TSSEvent newEvent,
			final TSSEvent oldEvent, boolean instanceId, final SessionInfo sessionInfo) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine","DuplicateChecker", "convertAllDayToExistingTimeZone", 2316, 0, instanceId);
        }
        
        // localCalendar uses the server event's zone and newEventCalendar the device event's zone;
        // each conversion reads calendar fields in the device zone and sets them again in the
        // server zone.
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		Calendar localCalendar = new GregorianCalendar(oldEvent.getTimeZone());
		Calendar gmtCalendar = new GregorianCalendar(gmtTimeZone);
		Calendar newEventCalendar = new GregorianCalendar(newEvent.getTimeZone());
		
		try {
			TSSDateFormat startDate = null;
			TSSRecurring recurring = null;
			TSSDateFormat untilDateFormat = null;
			TSSDateFormat instanceIdDate = null;
			
			if (instanceId) {
				// instance id processing
				if (!newEvent.getIsEAS16MidnightInstanceId() ) {
		    		if (XLog.isLoggable(XLog.FINEST)) {
		                XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine", "DuplicateChecker", 
		                		"convertAllDayToExistingTimeZone", 2336, 0, "Non-midnight instance before conversion: "+newEvent.getStartDateTime());
		            }
		    		
		    		// A non-midnight all-day instance ID is moved to 04:00 local time on the day
		    		// chosen by determineAllDayInstanceIDs.
		    		instanceIdDate = determineAllDayInstanceIDs(newEvent, oldEvent, newEvent.getStartDateTime(), sessionInfo); 

		            // A null result flags the server event for resync with ignore-update true and
		            // stops with false.
		            if (instanceIdDate == null ) {
		            	oldEvent.setResyncEvent(true, true);
		                if (XLog.isLoggable(XLog.FINE)) {
		                    XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine",
		                        "DuplicateChecker", "convertAllDayToExistingTimeZone", 2343, 0, 
		                        	"Unable to process - null instanceId");
		                }
		                return false;
		            }
		    		newEvent.setStartDateTime(instanceIdDate);
				} else {
					// A deleted midnight instance is moved to hour 4 in GMT, keeping its GMT date.
					if (newEvent.getDeleted()){
						instanceIdDate = newEvent.getStartDateTime();
						gmtCalendar.setTime(instanceIdDate.getDate(gmtCalendar));
	                	gmtCalendar.set(Calendar.HOUR_OF_DAY, 4);
	                	instanceIdDate = new TSSDateFormat(gmtCalendar.getTime(), gmtCalendar);
					} else {
					    // An updated midnight instance is reread in the device's time zone.
					    instanceIdDate = new TSSDateFormat(newEvent.getStartDateTime().getDate(gmtCalendar), newEventCalendar);
					}
				    
					if (XLog.isLoggable(XLog.FINEST)) {
				        XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
				            "DuplicateChecker", "convertAllDayToExistingTimeZone", 2367, 0, "InstanceId update/delete w/midnight from device: "+instanceIdDate
				            		+ ", isDeleted: " + newEvent.getDeleted());
					}
					// The same year, month, day and hour are set again in the server zone with
					// minutes and seconds zeroed, so a midnight instance in the device zone
					// becomes midnight in the server zone.
					localCalendar.set(instanceIdDate.getYear(), instanceIdDate.getMonth(), instanceIdDate.getMonthDay(), 
				    		instanceIdDate.getHour(), 0, 0);
					newEvent.setStartDateTime(new TSSDateFormat(localCalendar.getTime(), gmtCalendar));			  
				}	    		

				if (XLog.isLoggable(XLog.FINEST)) {
				    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine","DuplicateChecker", "convertAllDayToExistingTimeZone", 2374, 0, 
				    		"InstanceId after conversion: "+newEvent.getStartDateTime());
				}
			
				// For updates, when localCalendar and newEventCalendar are not equal, the
				// exception date-time is converted the same way as the instance ID.
				if (!newEvent.getDeleted() && !localCalendar.equals(newEventCalendar)) {
					startDate = new TSSDateFormat(newEvent.getExceptionDateTime().getDate(gmtCalendar), newEventCalendar);
					localCalendar.set(startDate.getYear(), startDate.getMonth(), startDate.getMonthDay(), 
						    		startDate.getHour(), 0, 0);			  
					newEvent.setExceptionDateTime(new TSSDateFormat(localCalendar.getTime(), gmtCalendar));
					if (XLog.isLoggable(XLog.FINEST)) {
					    XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
					            "DuplicateChecker", "convertAllDayToExistingTimeZone", 2384, 0, 
					            "ExceptionStateDate converted: "+new TSSDateFormat(newEvent.getExceptionDateTime().getDate(gmtCalendar), localCalendar)
					            +", instanceId: "+new TSSDateFormat(newEvent.getStartDateTime().getDate(gmtCalendar), localCalendar) );
					}
				}
			} else if (!localCalendar.equals(newEventCalendar)) { // non instanceId processing
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
						"DuplicateChecker", "convertAllDayToExistingTimeZone", 2395, 0, 
						    "Convert allinstance all day event update dates to existing event time zone.");
				}	  
					
				// For an all-instance update, the start is converted, the server time zone object
				// replaces the device one, and the recurrence start and until date are converted
				// with the same field-copy rule.
				startDate = new TSSDateFormat(newEvent.getStartDateTime().getDate(gmtCalendar), newEventCalendar);
				localCalendar.set(startDate.getYear(), startDate.getMonth(), startDate.getMonthDay(), 
						    		startDate.getHour(), 0, 0);			  
				newEvent.setStartDateTime(new TSSDateFormat(localCalendar.getTime(), gmtCalendar));
				newEvent.setTZObject( oldEvent.getTZObject() );
						
				if ( newEvent.getRecurringCount() > 0) {
					recurring = newEvent.getRecurring(0);
					if (null != recurring) {
						recurring.setStartDateTime(new TSSDateFormat(localCalendar.getTime(), gmtCalendar));
						if (recurring.hasUntilDate()) {
							untilDateFormat = new TSSDateFormat(recurring.getUntilFormat().getDate(gmtCalendar), newEventCalendar);
							if (untilDateFormat != null) {
								localCalendar.set(untilDateFormat.getYear(), untilDateFormat.getMonth(), 
									untilDateFormat.getMonthDay(), untilDateFormat.getHour(), 0, 0);
								// The until value is stored as a TSSDate built from the converted
								// local time.
								recurring.setUntil(new TSSDate(localCalendar.getTime()));
				
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.TSS.CoreEngine",
											"DuplicateChecker", "convertAllDayToExistingTimeZone", 2418, 0, 
											     "Converted dates. StartDateTime: "+newEvent.getStartDateTime()+", UntilDate: "+recurring.getUntilFormat());
								}	  
							}
						}
					}
				}
			}
            // Returns true when no conversion was needed as well as when it succeeded.
            return true;
		} catch (Exception error) {
			// Any error is logged at SEVERE, flags the server event for resync with ignore-update
			// true, and returns false, the same outcome as a null instance ID.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine",
						"DuplicateChecker", "convertAllDayToExistingTimeZone",2428, 0,
						    "Unable to process "+(instanceId ? "instanceId" : "all instance update")+" from device.",error);
			}
			oldEvent.setResyncEvent(true, true);
			return false;
		}
	}
	    
	}
