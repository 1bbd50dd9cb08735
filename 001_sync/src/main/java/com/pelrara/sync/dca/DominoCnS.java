/*
 * Applies calendar changes from a device to a Domino mail file through the lotus.domino
 * NotesCalendar API and returns a sync Status for each one. processCnSChangeFromDevice routes by
 * parent folder: Events items carry a TSSEvent that becomes iCalendar and is applied as a meeting
 * or a plain appointment, while Outbox items with text/calendar content are parsed with iCal4J and
 * dispatched by METHOD to request, reply, counter or cancel handling. Per-item state lives in
 * m_vcal, m_vevents, m_uid and m_notescal. init must run first, initNotesCal must come before any
 * apptunid or entry lookup, and close recycles the calendar at the end. Device meeting updates are
 * compared field by field with the server notes, and the result is reported as status type 3 with
 * code 102 or 103, as a ForceDeleteStatus, or as a success carrying the database modified time.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParser;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.caf.AllowDuplicateStatus;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.NoticeIcal;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.RepeatInfo;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.dca.template.MailFinalize;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesCalendarNotice;
import lotus.domino.NotesException;
import lotus.domino.Session;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RecurrenceId;

/**
 * Base handler for device calendar changes. It holds per-item state and offers protected hooks
 * that subclasses can override, such as unSupportedMethod, defaultUpdateFlags,
 * tryToProcessNoticesOnUpdate and processOutstandingNoticeIfWeShould.
 */
public class DominoCnS {
	/**
	 * Attendee parameter that, with the value TRUE, puts an attendee on the removed list in
	 * proccessAddedAndRemoved.
	 */
	private static final String X_IBM_REMOVE = "X-IBM-REMOVE";
	private static final String REMOVED_TRUE = "TRUE";

	/**
	 * iCalendar METHOD values, compared case-insensitively by processIcalNotice.
	 */
	protected static final String ICALMETHOD_REQUEST = "REQUEST";
	protected static final String ICALMETHOD_REPLY = "REPLY";
	protected static final String ICALMETHOD_CANCEL = "CANCEL";
	protected static final String ICALMETHOD_COUNTER = "COUNTER";
	protected static final String ICALMETHOD_DECLINECOUNTER = "DECLINECOUNTER";
	/**
	 * Values tested against TRANSP, PARTSTAT and ROLE. The TRANSP and PARTSTAT comparisons ignore
	 * case, but the CHAIR check in getPartStatFromIcal uses equals.
	 */
	protected static final String TRANSP_TRANSPARENT = "TRANSPARENT";
	protected static final String PARTSTAT_TENTATIVE = "TENTATIVE";
	protected static final String PARTSTAT_ACCEPTED = "ACCEPTED";
	protected static final String PARTSTAT_DECLINED = "DECLINED";
	protected static final String ROLE_CHAIR = "CHAIR";
	protected static final String PARAM_ROLE = "ROLE";

	/**
	 * PRODID that ensureIcalFromTssEvent adds to device-built calendars that have none. The
	 * meeting variant below replaces any PRODID on outgoing notices in processIcalNotice.
	 */
	protected static final String thisprodid = "-//Lotus Development Corporation//NONSGML Notes IMSA apt//9.0.1//EN";
	protected static final String thisprodidmeeting = "-//Lotus Development Corporation//NONSGML Notes IMSA mtg//9.0.1//EN";

	/**
	 * SimpleDateFormat pattern that turns a device exception start time into a UTC RECURRENCE-ID
	 * string in handleRecurringMeetingUpdate.
	 */
	protected static final String ICALDATEFORMATUTC = "yyyyMMdd'T'HHmmss'Z'";
	/**
	 * Placeholder attendee values. processIfNoticeIsOnlyAddedUsers matches them case-insensitively
	 * to spot an add-users-only request, and proccessAddedAndRemoved skips them.
	 */
	protected static final String INVALID_NOMAIL = "invalid:nomail";
	protected static final String INVALID_NOMAIL2 = "mailto::nomail";

	/**
	 * Matched as substrings of the outgoing content type. Either one makes
	 * createNoticeProcessSuccessStatus return a ForceDeleteStatus.
	 */
	protected static final String METHOD_REPLY = "method=REPLY";
	protected static final String METHOD_COUNTER = "method=COUNTER";

	protected static final String TEXT_CALENDAR = "text/calendar";
	protected static final String OUTBOX_FOLDER = "Outbox";
	protected static final String EVENTS_FOLDER = "Events";

	protected static final String MAILTO_STR = "mailto:";
	/**
	 * Length of MAILTO_STR, so substring(mailtolen) strips the scheme; for example, mailto:x
	 * yields x.
	 */
	protected static final int mailtolen = 7;

	/**
	 * Always true, so createOrUpdateMeetingFromVEVENT tries createEntry first for undefined and
	 * create action types.
	 */
	protected static final boolean bDoChairMeetingUpdates = true;

	/*
	 * used in getApptunid() when looking up by GUID
	 */
	protected enum ApptunidMethod {
		/**
		 * STANDARD calls getApptunidFromUID(uid); OLD_METHOD passes false as the second argument
		 * and VALIDATE passes true.
		 */
		STANDARD, OLD_METHOD, VALIDATE
	}

	/**
	 * Thrown by changeDocFromEventIfNeeded when the device start time matches none of the note's
	 * STARTDATETIME values. Callers turn it into error code 102 or into the missing-instance flag.
	 */
	protected static final class ResyncNeededException extends Exception {
		private static final long serialVersionUID = 1319431684849894234L;

	}

	/**
	 * Set once by init and read by every processing method, so they must be non-null before
	 * processCnSChangeFromDevice runs.
	 */
	protected SyncObj syncObj;
	protected ContentStore cs;
	protected CAFSession cafSession;

	/**
	 * When true, the language of an outgoing Outbox item is detected and stored before its
	 * iCalendar part is handled.
	 */
	protected boolean detectAndStoreLang = true; // default: we try to
													// determine and store
													// language info

	// The following members are initialized only when needed
	protected Calendar m_vcal = null;
	/**
	 * UID of the event being processed. getApptunid resolves it to a note UNID, so it must be set
	 * before any apptunid lookup.
	 */
	protected String m_uid = null;
	/**
	 * VEVENT components of m_vcal. deleteAndRecreateEvent strips UID and SEQUENCE from each of
	 * them before recreating the entry.
	 */
	protected ComponentList m_vevents = null;

	/**
	 * Opened lazily by initNotesCal and recycled by close at the end of
	 * processCnSChangeFromDevice.
	 */
	protected NotesCalendar m_notescal = null;

	/**
	 * Must be called before processCnSChangeFromDevice. The three objects are stored as given and
	 * used by every later method.
	 */
	public void init(SyncObj _syncObj, ContentStore _cs, CAFSession _cafSession) {
		syncObj = _syncObj;
		cs = _cs;
		cafSession = _cafSession;
	}

	/**
	 * main logic for PIM calendar TF. Here we process a modification
	 * 
	 * @return Status object that might contain additional status objects inside
	 *         it for additional (non calendar) changes that we processed
	 *         incidentally
	 */
	public Status processCnSChangeFromDevice() {
		Status returnStatus = null;

		try {
			// A null folder name throws here, and the catch below reports that as success.
			String folderName = syncObj.getParentFolderName();

			// Case-insensitive match, so EVENTS also takes the device-update path.
			if (folderName.equalsIgnoreCase(EVENTS_FOLDER))
			{
				returnStatus = updateCalendarEventFromSyncObj();
			} else if (folderName.equalsIgnoreCase(OUTBOX_FOLDER)) {
				if (this.detectAndStoreLang) {
					MailFinalize.detectAndStoreLanguage(cs, syncObj);
				}

				returnStatus = ProcessNeededOutgoingIcal();
			} else if (-3 == syncObj.getInformationType() && "DELETE".equals(syncObj.getActionTypeString())) {
				returnStatus = deleteCalendarEventFromSyncObj(); // TODO
																	// implement
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processCnSChangeFromDevice", 232, 0, e);
			returnStatus = createNoticeProcessSuccessStatus(null); // return 'success'
																	// so as to
																	// not cause
																	// retries in the
																	// sync
		} finally {
			// Runs on both success and failure, recycling the NotesCalendar that may have been
			// opened during this call.
			close();
		}
		return returnStatus;
	}

	/**
	 * Returns null, so the delete branch of processCnSChangeFromDevice yields a null status unless
	 * a subclass overrides this.
	 */
	protected Status deleteCalendarEventFromSyncObj() {
		return null;
	}

	/**
	 * Recycles and forgets the calendar, so the next initNotesCal call opens a fresh one.
	 */
	private void close() {
		if (m_notescal != null) {
			ContentStore.recycleDominoObject(m_notescal);
			m_notescal = null;
		}
	}

	/*
	 * Lazily gets the NotesCalendar and registers it for recycling. A
	 * NoSuchMethodError from an older Notes.jar is logged and ignored.
	 */
	protected void initNotesCal() throws NotesException {
		// Only the first call in a processing pass opens the calendar. Later calls reuse
		// m_notescal until close clears it.
		if (m_notescal == null) {
			m_notescal = cs.getNotesCal();
			// Registered for tracked recycling as soon as it is obtained, before any setting is
			// changed on it.
			ContentStore.addDominoObject(m_notescal);
			try {
				m_notescal.setAutoRemoveProcessedNotices(true);
			} catch (NoSuchMethodError m) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "initNotesCal", 292, 0, "cant set setAutoRemoveProcessedNotices due to old Notes.jar");
			}
		}
	}

	/*
	 * Returns the status of processing an outgoing iCalendar notice, or null
	 * if the outgoing mail does not carry iCalendar content.
	 */
	private Status ProcessNeededOutgoingIcal() throws Exception {
		Status status = null;

		// Field names and values are parallel lists: the value for a tag sits at the same index as
		// the tag.
		List<Object> syncProperties = syncObj.getData().getFieldNamesList(); // these are tags
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

		// Tags -255 and -243 locate the content type and the body text. indexOf returns -1 when a
		// tag is absent.
		int propertyIndexContentType = syncProperties.indexOf(-255);
		int propertyIndexText = syncProperties.indexOf(-243);

		// Both indexes must be valid positions in the value list; otherwise null is returned and
		// the item is not treated as a notice.
		if (propertyIndexContentType >= 0 && propertyIndexContentType < syncPropertyValues.size() && propertyIndexText >= 0
				&& propertyIndexText < syncPropertyValues.size()) {

			RawValue rvContentType = (RawValue) syncPropertyValues.get(propertyIndexContentType);
			String sContentType = rvContentType.toString();
			// Only a content type that begins with text/calendar is processed. For example,
			// text/calendar; method=REPLY qualifies and text/plain does not.
			if (sContentType.startsWith(TEXT_CALENDAR)) {

				RawValue rvIcal = (RawValue) syncPropertyValues.get(propertyIndexText);
				String sIcal = rvIcal.toString();

				// The value list and both indexes are passed on so processIcalNotice can rewrite
				// the item as plain text when a method is unsupported.
				return processIcalNotice(sIcal, sContentType, syncPropertyValues, propertyIndexContentType, propertyIndexText);
			}
		}

		return status;
	}

	/**
	 * Builds a type 1 code 1 status keyed to the sync object. A null content type, as used by the
	 * error path of processCnSChangeFromDevice, always yields a plain Status.
	 */
	protected Status createNoticeProcessSuccessStatus(String sContentType) {
		String unid = syncObj.getGUID();
		Status status;

		if (sContentType != null && (sContentType.contains(METHOD_REPLY) || sContentType.contains(METHOD_COUNTER))) {
			/*
			 * Replies and counters are force-deleted from the device outbox.
			 */
			status = new ForceDeleteStatus((short) 1, (short) 1);
			// A ForceDeleteStatus needs a GUID, so a random integer string stands in when the sync
			// object has none.
			if (unid == null)
				unid = Integer.toString((new Random()).nextInt());
		} else
			status = new Status((short) 1, (short) 1);

		// GUID, LGUID and action type are copied from the incoming sync object so the status
		// matches that item.
		status.setGUID(unid, syncObj.getDatabaseURI());
		status.setLGUID(syncObj.getLGUID());
		status.setActionType(syncObj.getActionType());

		return status;
	}

	/**
	 * This does not support responses to businessCard objects, only mail
	 * invites.
	 * 
	 * @param comments
	 * @param recurid
	 * @param entry
	 * @param vevent
	 * @throws Exception
	 * @throws NotesException
	 * @throws CAException
	 */
	@SuppressWarnings("unchecked")
	protected void processMeetingReply(String comments, String recurid, NotesCalendarEntry entry, Component vevent)
			throws Exception, NotesException, CAException {

		// Attempts come in this order: delayed-queue notices, then notices on the meeting entry,
		// then a direct response on the entry. The invitation notice is the fallback when the
		// entry cannot be read or answered.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply", 407, 0, "Processing an iCalendar reply.");

		// Uses the VALIDATE lookup. The same UNID serves the delay queue and the invitation-notice
		// fallback.
		String unid = getApptunid(ApptunidMethod.VALIDATE);
		boolean alreadyProcessedNotice = false;
		/*
		 * Sometimes we find a meeting with no notices.
		 * In that case we will try to process it as if we are finding in on an
		 * invitation.
		 */
		boolean alreadyAttemptedToProcessAsInvite = false;
		// Derived once from the reply VEVENT and passed to every later step, so all paths send the
		// same response.
		String partstat = getPartStatFromIcal(vevent);

		// If delayed notices for this meeting were sent, nothing else is done.
		alreadyProcessedNotice = processResponseInDelayQueue(comments, recurid, unid, partstat);

		if (alreadyProcessedNotice)
			return;

		// Scope 1 answers every instance. A RECURRENCE-ID switches to scope 0, which answers only
		// that instance.
		int scope = 1; // default assumes we are handling a single response for
						// all instances of the mtg
		if (recurid != null)
			scope = 0; // If we have a recurid, accept the specific instance
						// instead
		Document entryDoc = null;
		int domSeq;

		Property seqProp = (Property) vevent.getProperty(Property.SEQUENCE);
		// The reply's SEQUENCE plus one is compared with the server note's SequenceNum. For
		// example, SEQUENCE 2 gives domSeq 3. A missing SEQUENCE gives -1, which turns the
		// comparison off.
		domSeq = seqProp != null ? Integer.parseInt(seqProp.getValue()) + 1 : -1;
		try {
			try {
				// Reading the entry as a document can fail when the meeting is not in the
				// calendar. The catch then answers the invitation notice instead.
				entryDoc = entry.getAsDocument(5, recurid);
			} catch (NotesException e) {
				/*
				 * Unable to read the meeting.
				 * Try to process the response on the invitation notice instead.
				 */
				alreadyProcessedNotice = findAndProcessNoticeOnInvite(unid, comments, partstat, vevent, domSeq, scope, recurid);
				alreadyAttemptedToProcessAsInvite = true;
				if (!alreadyProcessedNotice) {
					// Could not find any notices to process.
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
								473,
								0,
								"Unable to process this accept notice. It is likely that this meeting has since been canceled.");
					// Marked as handled so nothing more is attempted when neither the entry nor
					// the notice could be used.
					alreadyProcessedNotice = true;
				}
			}
			// Reached only when the entry document was read and no response has been sent yet.
			if (!alreadyProcessedNotice && entryDoc != null) {
				boolean bProcessedNotices = false;
				int iSeqEntry = getDomSeqNum(entryDoc);

				// Both checks only log. With entry SequenceNum 4 and domSeq 3 the reply is older;
				// with 3 and 3 it does not advance the sequence.
				if (domSeq != -1 && iSeqEntry > domSeq) {
					// The reply is older than the entry on the server.
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
								491,
								0,
								"Processing an outdated reply notice - unexpected");

				} else if (iSeqEntry == domSeq) {
					// The reply does not increment the sequence - only logged.
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
								495,
								0,
								"Reply being processed that does not increment sequence - unexpected");
				}
				// Notices on the entry are tried when the server sequence is lower, when the reply
				// had no SEQUENCE, or for a whole-series reply to a note whose OrgRepeat is 1.
				// Otherwise bProcessedNotices stays false and the entry is answered directly.
				if (iSeqEntry < domSeq || domSeq == -1 || 
						((recurid == null && entryDoc.hasItem("OrgRepeat") && entryDoc.getItemValueString("OrgRepeat").equals("1")))) {
					bProcessedNotices = CalendarHelper.findAndProcessNotice(cs, entry, vevent, partstat, comments, domSeq, false);
				}

				// The entry is answered with the same scope and RECURRENCE-ID as the reply, and
				// the partstat picks accept, decline or tentative.
				if (!bProcessedNotices) { // we didn't find any notices to process
					try {
						if (PARTSTAT_ACCEPTED.equalsIgnoreCase(partstat)) {
							entry.accept(comments, scope, recurid);
						} else if (PARTSTAT_DECLINED.equalsIgnoreCase(partstat)) {
							try {
								// A decline failure is swallowed because the instance may already
								// be declined.
								entry.decline(comments, true, scope, recurid);
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
											527,
											0,
											"Instance has already been declined, so not sending a second decline notice.");
							}
						} else if (PARTSTAT_TENTATIVE.equalsIgnoreCase(partstat)) {
							entry.tentativelyAccept(comments, scope, recurid);
						} else {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
										537,
										0,
										"Unhandled response type " + partstat + ".");
							// Any other partstat aborts the reply, and processIcalNotice turns
							// that into its error status.
							throw new Exception("Unhandled response type " + partstat + ".");
						}
					} catch (NotesException e) {
						// A NotesException from the entry response falls back to the invitation
						// notice, but only if that fallback was not already tried above.
						if (!alreadyAttemptedToProcessAsInvite) { // If we tried
																	// to
																	// process it
																	// as an
																	// invite
																	// above,
																	// don't
																	// retry here
							alreadyProcessedNotice = findAndProcessNoticeOnInvite(unid, comments, partstat, vevent, domSeq, scope,
									recurid);
							if (!alreadyProcessedNotice) { // We were unable to
															// process an
															// invitiation
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
											555,
											0,
											"Unable to process this accept notice. It is likely that this meeting has since been canceled.");
								alreadyProcessedNotice = true;
							}
						} else {
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingReply",
										563,
										0,
										"Unable to process this accept notice, even as an invite.");
						}
					}
				}
			}
		} finally {
			// The entry document is recycled whether or not a response was sent.
			if (entryDoc != null) {
				entryDoc.recycle();
				entryDoc = null;
			}
		}
	}

	/**
	 * Returns the native note's sequence number value
	 * 
	 * @param entryDoc
	 * @return
	 * @throws NotesException
	 */
	protected int getDomSeqNum(Document entryDoc) throws NotesException {
		// Reads SequenceNum as an integer. The reply and invitation paths compare it with the
		// iCalendar SEQUENCE plus one.
		return entryDoc.getItemValueInteger("SequenceNum");
	}

	/**
	 * This code will check if we have an existing document for this same guid -
	 * if so, it will check the ILNT_NoticeUNID field and send responses for all
	 * those notices.
	 * 
	 * @param comments
	 * @param recurid
	 * @param unid
	 * @param partstat
	 * @return
	 */
	protected boolean processResponseInDelayQueue(String comments, String recurid, String unid, String partstat) {
		// Returns true only when delayed reply notices were sent. Any exception, including a
		// failed document lookup, is logged at FINEST and yields false.
		boolean alreadyProcessedNotice = false;
		Document eventDoc = null;
		try {
			eventDoc = cs.getDocumentByGUID(unid);
			String userid = Dispatch.getDispatchThreadData().getDbInfo().getLoginUserCN();
			// Called before the saved notice list is read, whether or not that list holds any
			// UNIDs.
			NoticeManager.getInstance().handleASSendMailInviteResponse(cs.getCafSession(), unid);

			// ILNT_NoticeUNID holds UNIDs of notices saved for this meeting. An absent field or an
			// empty list means there is nothing to send.
			Value savedNoticeUNIDs = cs.getField(eventDoc, "ILNT_NoticeUNID");
			if (savedNoticeUNIDs != null) {
				List<String> noticesToSend = savedNoticeUNIDs.getValues();
				if (noticesToSend != null && !noticesToSend.isEmpty()) {
					String iNetAddress;
					DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
					// A missing internet address becomes an empty string, so the delayed notices
					// are still sent.
					if (null != dbinfo.getLoginUserInternetAddress()) {
						iNetAddress = dbinfo.getLoginUserInternetAddress();
					} else {
						iNetAddress = "";
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.dca", "DominoCnS", "processResponseInDelayQueue",
									624,
									0,
									"Unexpected null dbInfo or IneternetAddress for user " + userid);
					}
					alreadyProcessedNotice = EventUtil.sendDelayedReplyNotice(cs, iNetAddress, userid,
							dbinfo.getMailOwnerCN(), noticesToSend,
							comments, false, true, partstat, recurid);
					// The field is cleared and the document saved so the same notices are not sent
					// again on a later reply.
					cs.removeField(eventDoc, "ILNT_NoticeUNID");
					eventDoc.save();
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processResponseInDelayQueue",
						640,
						0,
						"Unable to find response document in delay queue.", e);
		} finally {
			// Releases the event document on every path, including the exception path.
			ContentStore.recycleDominoObject(eventDoc);
		}
		return alreadyProcessedNotice;
	}

	@SuppressWarnings("unchecked")
	private String getPartStatFromIcal(Component vevent) throws Exception {
		/*
		 * if there is more than one ATTENDEE, ignore
		 * the chair since he will always be accepting
		 * the meeting
		 */
		PropertyList attendees = vevent
				.getProperties(Property.ATTENDEE);
		// With several attendees, the first one whose ROLE equals CHAIR is dropped from the
		// fetched list. For example, a CHAIR attendee plus one DECLINED attendee leaves one
		// attendee and yields DECLINED.
		if (attendees.size() > 1) {
			for (int i = 0; i < attendees.size(); i++) {
				Attendee att = (Attendee) attendees.get(i);
				Parameter role = att.getParameter(PARAM_ROLE);
				if (role != null
						&& role.getValue().equals(ROLE_CHAIR)) {
					attendees.remove(att);
					break;
				}
			}
		}
		// Exactly one remaining attendee with a PARTSTAT decides the answer. Two or more non-chair
		// attendees, none at all, or no PARTSTAT fall through to the TRANSP check.
		if (attendees.size() == 1) {
			Attendee att = (Attendee) attendees.get(0);
			Parameter partstatParam = att.getParameter(Parameter.PARTSTAT);
			if (partstatParam != null)
				return (partstatParam.getValue());
		}

		Property transp = vevent
				.getProperty(Property.TRANSP);
		// A transparent event is read as tentative, and every other case as accepted.
		if (transp != null
				&& transp.getValue().equalsIgnoreCase(
						TRANSP_TRANSPARENT)) {
			return PARTSTAT_TENTATIVE;
		}

		return PARTSTAT_ACCEPTED;
	}

	private Status processIcalNotice(String sIcal, String sContentType, List<Object> syncPropertyValues,
			int propertyIndexContentType, int propertyIndexText) throws Exception {

		// The success status is built first so the cancel path can attach extra statuses to it and
		// so that it is returned when processing works.
		Status status = createNoticeProcessSuccessStatus(sContentType);
		String method = null;
		Component c = null;
		NotesCalendarEntry calEntry = null;

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processIcalNotice", 736, 0, "iCalendar content was: " + sIcal);

		try {
			// Parse failures are logged and rethrown. processCnSChangeFromDevice then reports
			// success, so a malformed notice is not retried.
			m_vcal = NoticeIcal.getICal4JCalFromIcal(sIcal);
			m_vevents = m_vcal.getComponents(Component.VEVENT);
			// Only the first VEVENT is processed below; m_vevents keeps all of them for
			// deleteAndRecreateEvent.
			c = m_vcal.getComponent(Component.VEVENT);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processIcalNotice", 746, 0, "Error procssing iCalendar with iCal4J.)", e);
			
			throw e;
		}

		if (m_vcal.getMethod() != null) {
			method = m_vcal.getMethod().getValue();
			// ignore unsupported method and send plain text only
			if (unSupportedMethod(method) && syncPropertyValues != null) {
				Property pDesc = c.getProperty(Property.DESCRIPTION);
				syncPropertyValues.set(propertyIndexContentType, new RawValue("text/plain; charset=UTF-8"));
				syncPropertyValues.set(propertyIndexText, new RawValue(pDesc == null ? "" : pDesc.getValue()));
				return null;
			}
			// The notice is relabelled with the meeting PRODID, replacing any value set by the
			// device.
			if (m_vcal.getProductId() != null) {
				m_vcal.getProductId().setValue(thisprodidmeeting);
			} else {
				m_vcal.getProperties().add(new ProdId(thisprodidmeeting));
			}

			// The UID drives every later lookup through m_uid, so a VEVENT without one is rejected
			// before the calendar is touched.
			if (c.getProperty(Property.UID) != null) {
				m_uid = c.getProperty(Property.UID).getValue();
			} else {
				throw new Exception("iCalendar VEVENT does not have a UID!");
			}

			// Comments, room and resource tagging, and address decoding are applied to the VEVENT
			// before any method handler reads it.
			String comments = fixupComments(c);
			processIcalForRnR(c);
			replaceEncodedAddresses(c);
			try {
				initNotesCal();
				// Auto-send is turned on so the Notes calendar calls below send the resulting
				// notices themselves.
				m_notescal.setAutoSendNotices(true);
				// Looked up by the iCalendar UID. The request path may replace it with a newly
				// created entry.
				calEntry = m_notescal.getEntry(m_uid);
				// Rewrites any RECURRENCE-ID on the VEVENT to its Domino instance form before
				// dispatch.
				String recurid = normalizeRecurIdForDomino(c);
				// METHOD values compare case-insensitively. DECLINECOUNTER and unknown methods
				// throw and end in the error status below.
				if (method.equalsIgnoreCase(DominoCnS.ICALMETHOD_COUNTER)) {
					processMeetingCounter(recurid, comments, c, calEntry);
				} else if (method.equalsIgnoreCase(DominoCnS.ICALMETHOD_REQUEST)) {
					calEntry = processMeetingRequest(c, calEntry);
				} else if (method.equalsIgnoreCase(DominoCnS.ICALMETHOD_REPLY)) {
					processMeetingReply(comments, recurid, calEntry, c);
				} else if (method.equalsIgnoreCase(DominoCnS.ICALMETHOD_CANCEL)) {
					processMeetingCancel(status, c, calEntry, recurid, comments);
				} else if (method.equalsIgnoreCase(DominoCnS.ICALMETHOD_DECLINECOUNTER)) {
					// ONLY ORGANIZERS CAN SEND.
					throw new Exception("TODO: We don't have the code to get the correct notice/entry yet.  Not sure if we need this.");
				} else {
					throw new Exception("Processing an unhandled iCalendar method: " + method);
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.dca", "DominoCnS", "processIcalNotice", 842, 0, "Error processing iCalendar string", e);
				// Any handler failure returns type 2 code 5, marked as already logged, instead of
				// the success status.
				Status rtStatus = new Status((short) 2, (short) 5);
				rtStatus.setAlreadyLogged(true); // already logged.
				return rtStatus;

			} finally {
				try {
					// Recycles the entry, including one returned by processMeetingRequest, without
					// removing it from recycle tracking.
					if (calEntry != null) {
						calEntry.recycle(); // recycle this object but
											// don't toss it from the
											// recycle-tracking
						calEntry = null;
					}
				} catch (NotesException d) {
				}
			}			
		} else {
			// A notice without a METHOD throws, and the caller's catch then reports success.
			throw new Exception("iCalendar notice does not have a method!");
		}
		return status;
	}

	/**
	 * @param c
	 * @return
	 */
	protected String fixupComments(Component c) {
		// Returns the COMMENT value, or null when it is absent, empty or only whitespace, so Notes
		// calls never receive a blank comment.
		String comments = null;

		if (c.getProperty(Property.COMMENT) != null) {
			comments = c.getProperty(Property.COMMENT).getValue();
			if (comments.isEmpty() || comments.trim().isEmpty()) {
				comments = null;
			}
		}
		return comments;
	}

	/**
	 * @param c
	 * @throws URISyntaxException
	 */
	@SuppressWarnings("unchecked")
	protected void replaceEncodedAddresses(Component c)
			throws URISyntaxException {
		// Every attendee value of at least eight characters has its first seven characters
		// replaced by mailto:, with the rest passed through decodeILNTMailSubstitution. Shorter
		// values are left as they are.
		PropertyList attendees = c.getProperties(Property.ATTENDEE);
		if (attendees != null) {
			for (Object attendee : attendees) {
				Attendee myAttendee = (Attendee) attendee;
				String emailAddress = myAttendee.getValue();
				if (emailAddress != null && emailAddress.length() >= 8) {
					myAttendee.setValue(MAILTO_STR
							+ AddressCacheManager
									.decodeILNTMailSubstitution(emailAddress
											.substring(mailtolen)));
				}
			}
		}
	}

	/**
	 * @param c
	 * @return
	 * @throws ParseException
	 */
	protected String normalizeRecurIdForDomino(Component c)
			throws ParseException {
		// Returns null when there is no RECURRENCE-ID. Otherwise it returns the Domino form, which
		// is also written back into the property so later serialisation uses it.
		String recurid = null;
		if (c.getProperty(Property.RECURRENCE_ID) != null) {
			RecurrenceId pRecur = (RecurrenceId) c
					.getProperty(Property.RECURRENCE_ID);
			recurid = getDominoRecurId(pRecur);
			pRecur.setValue(recurid);
		}
		return recurid;
	}

	/**
	 * @param method
	 * @return
	 */
	protected boolean unSupportedMethod(String method) {
		// The base version never reports a method as unsupported, so processIcalNotice always goes
		// on to the Notes handlers.
		return false;
	}

	/**
	 * Removes the attendees of a cancel notice from the meeting.
	 * 
	 * @param statusObj
	 * @param c
	 * @param calEntry
	 * @param recurid
	 * @param comments
	 */
	private void processMeetingCancel(Status statusObj, Component c,
			NotesCalendarEntry calEntry, String recurid, String comments) {
		// Every failure is logged at SEVERE and swallowed, so the status passed in still reports
		// success.
		try {
			try {
				// If the instance named by recurid, or the whole entry when recurid is null,
				// cannot be read, the meeting is taken as already cancelled and nothing is
				// removed.
				calEntry.read(recurid);
			} catch (NotesException d) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.dca", "DominoCnS",
							"processMeetingCancel",
							989,
							0,
							"meeting already cancelled",
							statusObj);
				return;
			}
			@SuppressWarnings("unchecked")
			PropertyList attendees = c.getProperties(Property.ATTENDEE);
			// users becomes non-null at the first attendee even if no value starts with mailto:,
			// in which case an empty list is passed on.
			Vector<String> users = null;
			for (int i = 0; i < attendees.size(); i++) {
				Attendee att = (Attendee) attendees.get(i);
				String sAtt = att.getValue();
				if (users == null) {
					users = new Vector<String>();
				}
				// Only mailto: attendees are collected, with the scheme stripped. The prefix match
				// here is case-sensitive.
				if (sAtt.startsWith(MAILTO_STR)) {
					users.add(sAtt.substring(mailtolen));
				}
			}

			if (users != null) {
				try {
					// Removal uses scope 1 for the whole series when there is no RECURRENCE-ID,
					// and scope 0 for that one instance otherwise.
					calEntry.removeInvitees(users, comments, 0,
							recurid == null ? 1 : 0, recurid);

					// we removed users
					String unid = getApptunid(ApptunidMethod.STANDARD);

					// The database's last-modified time is attached to an extra event status so
					// the meeting change is reported alongside the notice.
					Timestamp lastModifiedTime = new Timestamp(cs.getDatabase()
							.getLastModified().toJavaDate().getTime());
					addExtraStatus(statusObj, unid, ActionConstants.FIELD_TYPE_EVENT_ID,
							lastModifiedTime);
				} catch (NotesException eIgnore) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingCancel",
								1029, 0, "Ignorining error in removeInvitees - this is expected when we encounter a cancel");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"processMeetingCancel", 1036, 0, e);
			}
		}
	}

	/**
	 * Builds a type 1 code 1 status keyed by unid under an empty URI tagged with infoType, stamps
	 * the given time and nests it inside statusObj.
	 */
	void addExtraStatus(Status statusObj, String unid, int infoType, Timestamp lastModifiedTime) {
		Status xtraStatus = new Status((short) 1, (short) 1);
		MappedURI muri = new MappedURI(new URI());
		muri.setInformationType(infoType);
		xtraStatus.setGUID(unid, muri);

		xtraStatus.setLastModifiedTime(lastModifiedTime);

		statusObj.addExtraStatus(xtraStatus);
	}

	/**
	 * Looks up attendees that carry a CUTYPE in the directory and marks those
	 * that are not resources as ROOM.
	 * 
	 * @param c
	 */
	@SuppressWarnings("unchecked")
	protected void processIcalForRnR(Component c) {
		// Only attendees with a CUTYPE are examined. A value other than RequiredResources triggers
		// a directory lookup, and unless that lookup proves a resource, the CUTYPE is replaced by
		// ROOM.
		try {
			PropertyList attendees = c.getProperties(Property.ATTENDEE);
			if (attendees != null) {
				for (Object attendeeObj : attendees) {
					Attendee attendee = (Attendee) attendeeObj;
					ParameterList attendeeParams = attendee.getParameters();
					Parameter cutype = attendeeParams
							.getParameter(Parameter.CUTYPE);
					if (cutype != null) {
						String cutype_val = cutype.getValue();
						Parameter nameParam = attendeeParams
								.getParameter(Parameter.CN);
						String name = null;
						boolean isResource = false;
						// The lookup name is the CN parameter, or else the attendee value with a
						// leading mailto: removed, checked case-insensitively.
						if (nameParam == null) {
							name = attendee.getValue();
							if (name.toLowerCase(Locale.ENGLISH).startsWith(MAILTO_STR)) {
								name = name.substring(mailtolen);
							}
						} else {
							name = nameParam.getValue();
						}
						if (!cutype_val
								.equals("RequiredResources")) {
							// The lookup searches only the ($Users) namespace and asks for the
							// FullName and ResourceType items.
							List<String> namespaceList = new ArrayList<String>();
							namespaceList.add("($Users)");// change this to
															// accommodate
															// multiple
															// namespace
							String[] lookupNamespaces = namespaceList
									.toArray(new String[0]);

							// Lookup flags and unique-item names come from configuration. The
							// unique list is comma-separated, and each entry is trimmed.
							char lookupFlags = (char) (int) Configuration.NTS_TELL_COMMAND_LOOKUP_FLAGS
									.getInt();
							Set<String> itemsListSearch = new HashSet<String>();
							itemsListSearch.add("FullName");
							itemsListSearch.add("ResourceType");
							String[] lookupItems = itemsListSearch
									.toArray(new String[0]);

							StringTokenizer st = new StringTokenizer(
									Configuration.NTS_TELL_COMMAND_LOOKUP_UNIQUEITEMS
											.getString(), ",");
							Set<String> itemsListUnique = new HashSet<String>();
							while (st.hasMoreTokens()) {
								String field = st.nextToken();
								itemsListUnique.add(field.trim());
							}
							String[] lookupItemsUnique = itemsListUnique
									.toArray(new String[0]);
							String[] names;
							// For names containing both '/' and '@', only the
							// part before '@' is looked up.
							if (name.contains("/") && name.contains("@")) {
								String[] parts = name.split("@");
								names = new String[] { parts[0] };
							} else
								names = new String[] { name };
							Map<String, List<Map<String, List<String>>>> results = new HashMap<String, List<Map<String, List<String>>>>();
							// Matches are written into the results map passed in, and rCode 0 is
							// treated as success below.
							int rCode = Dispatch
									.getNativeAccess()
									.nameLookup(
											null,
											false,
											lookupFlags,
											lookupNamespaces,
											names,
											lookupItems,
											lookupItemsUnique,
											0,
											250,
											results, "ICalRnR");
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processIcalForRnR", 1153, 0,
										"Searched for " + name + " and got return code=" + rCode + " (0x"
												+ Integer.toHexString(rCode) + ") with results("
												+ results.size() + ")=" + results);

							// Counts as a resource only with one result key holding exactly one
							// match whose first ResourceType value, lower-cased, is "2". A
							// non-zero code, zero or several matches, or any other value leave
							// isResource false.
							if (rCode == 0 && results.size() == 1) {
								String valResourceType = null;
								Iterator<String> iterResults = results.keySet()
										.iterator();
								if (iterResults.hasNext()) {
									String keyIter = iterResults.next();
									List<Map<String, List<String>>> matchFields = results
											.get(keyIter);

									if (1 == matchFields.size()) {
										Iterator<Map<String, List<String>>> fieldIterator = matchFields
												.iterator();
										if (fieldIterator.hasNext()) {
											Map<String, List<String>> resultsMap = fieldIterator
													.next();
											if (null != resultsMap) {
												List<String> resultList = resultsMap
														.get("ResourceType");
												if (null != resultList
														&& !resultList
																.isEmpty()) {
													valResourceType = resultList
															.get(0)
															.toLowerCase(
																	Locale.ENGLISH);
												}
												if (valResourceType != null
														&& valResourceType
																.equals("2")) {
													isResource = true;
												}

											}
										}

									}
								}

							}
							// Every CUTYPE parameter is removed before ROOM is added, so the
							// attendee ends up with a single one.
							if (!isResource) {
								attendeeParams.removeAll(Parameter.CUTYPE);
								attendeeParams.add(new CuType("ROOM"));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure stops tagging for the remaining attendees but does not fail the notice.
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS", "processIcalForRnR",
						1222,
						0,
						"Exception differentiating room from resource in processIcalForRnR.", e);
		}
	}

	/**
	 * Processes an outgoing counter proposal.
	 * 
	 * @param recurid
	 * @param comments
	 * @param c
	 * @param calEntry
	 * @throws NotesException
	 */
	private void processMeetingCounter(String recurid, String comments,
			Component c, NotesCalendarEntry calEntry) throws NotesException {
		// Proposes the VEVENT's DTSTART and DTEND as the new times. The Notes DateTime objects
		// made from them are recycled in the finally block.
		DateTime nstart = null;
		DateTime nend = null;
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
					1243,
					0,
					"Processing an iCalendar counter.");
		boolean placeHolder = true;
		try {

			DtStart dtstart = (DtStart) c.getProperty(Property.DTSTART);
			DtEnd dtend = (DtEnd) c.getProperty(Property.DTEND);
			Database db = cs.getDatabase();
			Session sess = db.getParent();
			// A VEVENT without DTSTART or DTEND fails here, and the runtime exception reaches
			// processIcalNotice's error status.
			nstart = sess.createDateTime(dtstart.getDate());
			nend = sess.createDateTime(dtend.getDate());
			// Resolved before the inner try so the 4814 handler below can use it to fetch the
			// notice.
			String unid = getApptunid(ApptunidMethod.STANDARD);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
						1264,
						0,
						"Handling counter for event=" + unid);
			try {

				Document eventDoc = cs.getDocumentByGUID(unid);
				// When the standard lookup finds no document, the OLD_METHOD lookup is tried, and
				// unid is replaced by its result.
				if (eventDoc == null) {
					// try old method of finding the notice - an ilnt mail file
					unid = getApptunid(ApptunidMethod.OLD_METHOD);
					eventDoc = cs.getDocumentByGUID(unid);
				}
				NoticeManager.getInstance()
						.handleASSendMailInviteResponse(cs.getCafSession(),
								unid);

				// Notices saved on the event are deleted rather than sent. The field is removed
				// and the document saved before the deletions, so they are not picked up again.
				Value savedNoticeUNIDs = cs.getField(eventDoc, "ILNT_NoticeUNID");
				if (savedNoticeUNIDs != null) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
								1285,
								0,
								"Cleaning up notices created by the native code="
										+ savedNoticeUNIDs.getValues()
												.toString());
					cs.removeField(eventDoc, "ILNT_NoticeUNID");
					eventDoc.save();
					for (Object noticeUNID : savedNoticeUNIDs.getValues()) {
						Document noticeToDelete = cs
								.getDocumentByGUID((String) noticeUNID);
						if (noticeToDelete != null) {
							cs.deleteDocument(noticeToDelete, true, false);
						}
						ContentStore.recycleDominoObject(noticeToDelete);
					}
				}
				ContentStore.recycleDominoObject(eventDoc);
			} catch (CAException cae) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
							1306,
							0,
							cae);
			}
			try {
				String partstat = getPartStatFromIcal(c);
				// The placeholder is kept unless the counter's partstat is DECLINED.
				placeHolder = !PARTSTAT_DECLINED.equalsIgnoreCase(partstat);
				calEntry.counter(comments, nstart, nend, placeHolder, 0, recurid);
			} catch (NotesException ne) {
				// For Notes error 4814, the invitation notice is tentatively accepted first, or
				// each outstanding invitation on a second 4814. The counter is then sent again.
				if (ne.id == 4814) {
					NotesCalendarNotice notice = m_notescal.getNoticeByUNID(unid);
					try {
						notice.tentativelyAccept(comments);
					} catch (NotesException ne2) {
						if (ne2.id == 4814) {
							// Try the outstanding invitations of the notice instead.
							Vector<NotesCalendarNotice> toBeProcessed = null;
							try {
								toBeProcessed = notice.getOutstandingInvitations();
								for (int i = 0; i < toBeProcessed.size(); i++) {
									toBeProcessed.get(i).tentativelyAccept(comments);
								}
							} finally {
								if (toBeProcessed != null) {
									// The invitation vector is released through the notice that
									// returned it.
									notice.recycle(toBeProcessed);
								}
							}
							
						} else {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
										1365,
										0,
										ne2);
						}
					}
					// The retried counter runs inside the catch block, so a second NotesException
					// here propagates to processIcalNotice.
					calEntry.counter(comments, nstart, nend, placeHolder, 0, recurid);
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
								1376,
								0,
								ne);
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "processMeetingCounter",
							1382,
							0,
							e);
			}
		} finally {
			if (nstart != null) {
				nstart.recycle();
				nstart = null;
			}
			if (nend != null) {
				nend.recycle();
				nend = null;
			}
		}
	}

	private NotesCalendarEntry processMeetingRequest(Component c,
			NotesCalendarEntry calEntry) throws Exception {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingRequest",
					1412,
					0,
					"Processing an iCalendar request: " + m_vcal);

		// METHOD is removed from m_vcal so the calendar passed to createEntry or update carries
		// none.
		m_vcal.getProperties().remove(m_vcal.getMethod());
		// If any attendee is a nomail placeholder, only the added users are applied, and the full
		// create-or-update is skipped.
		if (!processIfNoticeIsOnlyAddedUsers(c, calEntry)) {
			// Action type UNDEFINED makes createOrUpdateMeetingFromVEVENT try a create first and
			// fall back to an update.
			calEntry = createOrUpdateMeetingFromVEVENT(c, calEntry,
					IActionTypes.ACTIONTYPE_UNDEFINED, m_vcal, true, null, null);
		} else {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "processMeetingRequest",
						1422,
						0,
						"The desired users have been added to this meeting.");
		}

		// m_uid is null here only after the RRULE fallback in createOrUpdateMeetingFromVEVENT
		// cleared it. Otherwise the event's LGUID mapping is created now.
		if (m_uid != null) {
			// create an lguid now and save it for later
			getLGUIDFromGUID(getApptunid(ApptunidMethod.STANDARD), cafSession.getAccountID(), true, cafSession.getTssDeviceId());
		}
		
		return calEntry;
	}

	/**
	 * @param c
	 * @param calEntry
	 * @param actionType
	 *            0 or 1 to attempt a create first
	 * @param vcal
	 *            vCal to use for the create
	 * @param bFallBackToUpdateIfNeeded
	 *            true if we want to attempt to 'update' if 'create' fails
	 * @param newModTime
	 *            - adjusted by the actual time of this update
	 * @param tssEvent
	 *            - can be null - used for some immediate meeting updates
	 * @return
	 */
	protected NotesCalendarEntry createOrUpdateMeetingFromVEVENT(Component c,
			NotesCalendarEntry calEntry, short actionType, Calendar vcal,
			boolean bFallBackToUpdateIfNeeded, Timestamp newModTime, TSSEvent tssEvent) {

		// Returns null for a non-VEVENT, for a failed create without update fallback, or for a
		// failed update that is not retried. Otherwise it returns the created or updated entry.
		if (!(c instanceof VEvent)) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT", 1473, 0, "Component is not a VEVENT, cannot process");
			return null;
		}

		if (DominoCnS.bDoChairMeetingUpdates && (actionType == IActionTypes.ACTIONTYPE_UNDEFINED || actionType == IActionTypes.ACTIONTYPE_CREATE)) {
			try {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
							1482,
							0,
							"Attempting to create a calendar entry (might fail if this is an update)");

				// Creating from the whole calendar works for a new meeting. The passed entry is
				// then recycled, and the new one goes back to the caller.
				NotesCalendarEntry calEntry2 = m_notescal.createEntry(NoticeIcal.
						getStringForCalendar(vcal));

				calEntry.recycle();

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
							1487,
							0,
							"Create of calendar entry succeeded");

				return calEntry2;
			} catch (NotesException e) {
				// assume this is a request to update an existing invitation

				if (!bFallBackToUpdateIfNeeded) {
					// Without fallback, a failed create ends here with null. With fallback, the
					// error is logged and the update below runs.
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS",
								"createOrUpdateMeetingFromVEVENT", 1502, 0,
								"Create calendar entry failed!");
					return null;
				}

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(
							"com.pelrara.sync.dca",
							"DominoCnS",
							"createOrUpdateMeetingFromVEVENT",
							1498,
							0,
							"Error " + e.id + ": " + e.getMessage()
									+ " from createEntry.  We will update instead.");
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
					1509,
					0,
					"Processing the calendar update.");

		// Reads VEVENTs from m_vcal rather than from the vcal argument; on the request path the
		// two are the same object.
		ComponentList vevents = m_vcal.getComponents(Component.VEVENT);
		// Default flags are 192. A definite series update ORs in 0x100, giving 448.
		int flags = defaultUpdateFlags();

		/*
		 * Check whether this update changes the series of a meeting with an
		 * RRULE; if so, allow a major change.
		 */
		boolean bDefiniteSeriesUpdate = checkIfDefiniteSeriesUpdate(vcal,
				vevents, c);
		if (bDefiniteSeriesUpdate)
			flags |= 0x100;

		/*
		 * strip delimited text out of the description
		 */
		Property descProp = (Property) c.getProperty(Property.DESCRIPTION);
		if (descProp != null) {
			try {
				// if there are no delimiters, this will
				// return the same String sent in
				descProp.setValue(EventUtil.removeDelimitedText(descProp.getValue(), false));
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
							1531,
							0,
							e);
			}
			c.getProperties().remove(descProp);
			if (tssEvent == null || !tssEvent.getBodyExcluded())
				c.getProperties().add(descProp);
		}

		try {
			String icalData = NoticeIcal.getStringForCalendar(vcal);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
						1545,
						0,
						"ical data: " + icalData);
			// Updates the entry in place from the serialised calendar with no recurrence ID, so
			// the flags decide how instances are affected.
			calEntry.update(icalData, null, flags);
			// newModTime is a caller-owned Timestamp that is set in place to the database's
			// last-modified time.
			if (newModTime != null)
				newModTime.setTime(cs.getDatabase().getLastModified()
						.toJavaDate().getTime());
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
						1551,
						0,
						"Calendar update succeeded.");
		} catch (Exception e2) {
			// A failed update of a definite series change, or of an event without an RRULE, is
			// given up with null. A failed update of any other RRULE event deletes and recreates
			// the meeting.
			if (bDefiniteSeriesUpdate || c.getProperty(Property.RRULE) == null) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "createOrUpdateMeetingFromVEVENT",
							1557,
							0,
							"Error processing update - will skip this",
							e2);
				return null;
			} else {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(
							"com.pelrara.sync.dca",
							"DominoCnS",
							"createOrUpdateMeetingFromVEVENT",
							1562,
							0,
							"Error processing RRULE update - we will delete and recreate the meeting assuming series reschedule.",
							e2);
				try {
					calEntry.recycle();// recycle this object but don't
										// toss it from the recycle-tracking
					calEntry = null;
					
					// put the description back for the recreate
					if (descProp != null && tssEvent != null && tssEvent.getBodyExcluded()) // otherwise it's already there
						c.getProperties().add(descProp);
					
					// A failed recreate yields null. Either way, m_uid is cleared afterwards.
					calEntry = deleteAndRecreateEvent();
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
								"createOrUpdateMeetingFromVEVENT", 1579, 0, e);
					calEntry = null;
				}
				// Clearing m_uid makes processMeetingRequest skip its LGUID creation for the
				// recreated meeting.
				m_uid = null;
			}
		}
		return calEntry;
	}

	/**
	 * Check if there is a RRULE and we are providing an RRULE to actually
	 * remove/add RDATEs and/or EXDATEs or to delete from the series. Extra
	 * VEVENTs, RDATEs and EXDATEs are removed from the iCal; otherwise the
	 * RRULE is compared with the one stored in the instance map.
	 * 
	 * @param vcal
	 * @param vevents
	 * @param c
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected boolean checkIfDefiniteSeriesUpdate(Calendar vcal,
			ComponentList vevents, Component c) {
		// Returns false at once when the event has no RRULE.
		boolean bDefiniteSeriesUpdate = false;
		String rruleFromC = null;

		if (c.getProperty(Property.RRULE) != null) {
			rruleFromC = ((Property) c.getProperty(Property.RRULE)).getValue();
		}
		if (rruleFromC != null) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "checkIfDefiniteSeriesUpdate",
						1620,
						0,
						"RRULE detected, along with " + vevents.size()
								+ "events.");

			// Several VEVENTs mean exceptions came with the series. All but the first are removed
			// from vcal, counting down so indexes stay valid; three VEVENTs remove index 2 and
			// then 1.
			if (vevents.size() > 1) {
				bDefiniteSeriesUpdate = true;
				for (int i = vevents.size() - 1; i > 0; i--)
					vcal.getComponents().remove(vevents.get(i));
			}

			// Any RDATE or EXDATE also marks a definite series update and is stripped from the
			// event.
			PropertyList removeprops = c.getProperties(Property.RDATE);
			if (removeprops != null && removeprops.size() > 0) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "checkIfDefiniteSeriesUpdate",
							1643,
							0,
							"Removing " + removeprops.size() + " RDATEs.");
				bDefiniteSeriesUpdate = true;
				c.getProperties().removeAll(removeprops);
			}

			removeprops = c.getProperties(Property.EXDATE);
			if (removeprops != null && removeprops.size() > 0) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "checkIfDefiniteSeriesUpdate",
							1656,
							0,
							"Removing " + removeprops.size() + " EXDATEs.");
				bDefiniteSeriesUpdate = true;
				c.getProperties().removeAll(removeprops);
			}
			// With no extra VEVENTs, RDATEs or EXDATEs, the RRULE and DTSTART are compared with
			// those stored in the instance map for this apptunid. Any lookup or compare failure
			// leaves the result false.
			if (!bDefiniteSeriesUpdate) {
				// compare the RRULEs - if any differences, assume this is a
				// definite series update
				try {
					DtStart rruleStartDateFromC = (DtStart) c
							.getProperty(Property.DTSTART);
					TimeZone tz = cafSession.getTimeZone();
					String apptunid = getApptunid(ApptunidMethod.STANDARD);
					CalInstanceDateMap.InstMappingData RRuleMap = CalInstanceDateMap
							.getRRuleInfo(cafSession.getAccountID(), cafSession.getTssDeviceId(), apptunid);
					String rruleFromInstanceMap = RRuleMap.rrule;
					Date dateFromInstanceMap = RRuleMap.startDate;
					bDefiniteSeriesUpdate = ConvertTSSICal
							.compareRRules(rruleFromC,
									rruleStartDateFromC.getDate(), tz,
									rruleFromInstanceMap, dateFromInstanceMap);
				} catch (Exception eRRule) {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.dca", "DominoCnS",
								"checkIfDefiniteSeriesUpdate", 1691, 0,
								eRRule);
				}

			}
		}
		return bDefiniteSeriesUpdate;
	}

	/*
	 * flags passed to NotesCalendarEntry.update()
	 */
	protected int defaultUpdateFlags() {
		// createOrUpdateMeetingFromVEVENT may OR 0x100 into this value before calling update.
		return 192;
	}

	private NotesCalendarEntry deleteAndRecreateEvent() throws NotesException{
		// Removes the existing entry for m_uid and creates a new one from m_vcal. Returns null if
		// the create fails.
		NotesCalendarEntry calEntryNew = null;

		// UID and SEQUENCE are stripped from every VEVENT before the create.
		for (int i = 0; i < m_vevents.size(); i++) {
			Component event = (Component) m_vevents.get(i);
			Property uidProp = (Property) event.getProperty(Property.UID);
			event.getProperties().remove(uidProp);
			Property seq = (Property) event.getProperty(Property.SEQUENCE);
			if (seq != null)
				event.getProperties().remove(seq);
		}
		// The old entry is still found through m_uid, which the stripping above does not change.
		NotesCalendarEntry calEntryOld = m_notescal.getEntry(m_uid);
		try {
			// A failed removal is only logged, and the create is still attempted.
			calEntryOld.remove(1, null);
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS",
						"deleteAndRecreateEvent",
						1751,
						0,
						"Error when removing existing entries.  Will attempt to recreate but this may cause duplicate entries to be displayed.",
						ex);
		}

		try {
			String icalStr = NoticeIcal.getStringForCalendar(m_vcal);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
						"deleteAndRecreateEvent",
						1761,
						0,
						"icalStr: " + icalStr);
			calEntryNew = m_notescal.createEntry(icalStr);
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS",
						"deleteAndRecreateEvent",
						1768,
						0,
						"Error creating calendar entry, no fallbacks remain so calendar may not make it to server copy: "
								+ m_vcal.toString(), ex);
		}
		// The old entry is recycled after the create, whether or not either step worked.
		calEntryOld.recycle();
		return calEntryNew;
	}

	private String getApptunid(ApptunidMethod method) throws NotesException {
		// Relies on m_notescal and m_uid being set by the caller beforehand.
		try {
			switch (method) {
			case OLD_METHOD:
				return m_notescal.getApptunidFromUID(m_uid, false);
			case VALIDATE:
				return m_notescal.getApptunidFromUID(m_uid, true);
			case STANDARD:
			default:
				return m_notescal.getApptunidFromUID(m_uid);
			}
		} catch (LinkageError ex) { // doesn't look like signature exists
			// A runtime without the two-argument getApptunidFromUID throws a LinkageError, so the
			// one-argument form is used instead.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS", "getApptunid",
						1811,
						0,
						"Domino server is most likely not up to date, getApptunidFromUID (string bool) not found",
						ex);
			return m_notescal.getApptunidFromUID(m_uid);
		} catch (NotesException ex) {
			// A NotesException also falls back to the one-argument lookup. If that fails too, its
			// exception propagates to the caller.
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "getApptunid",
						1817,
						0,
						"Document is not in the database... perhaps because it has not yet been created due to SendMail delay",
						ex);
			return m_notescal.getApptunidFromUID(m_uid);
		}
	}

	protected String getDominoRecurId(RecurrenceId pRecur) {
		// If the instance map has no Domino date for this RECURRENCE-ID, the property's own value
		// is returned unchanged.
		Date domDate = getDominoDate(pRecur);
		if (domDate != null)
			return getRecurIdFromDate(domDate);
		else
			return pRecur.getValue(); // send it back as best we can
	}

	protected Date getDominoDate(RecurrenceId pRecur) {
		java.util.Calendar cal = new GregorianCalendar();
		// Makes two attempts: the first resolves the apptunid with VALIDATE, the second with
		// STANDARD. Only a NotesException moves on to the second attempt; a null from the map on
		// the first is returned at once.
		for (int i = 0; i < 2; i++) {
			// try both methods of getting the appt unid
			boolean retryWithValidate = (i == 1);
			try {
				return CalInstanceDateMap.getDominoInstDate(
						cafSession.getAccountID(), cafSession.getTssDeviceId(),
						getApptunid(retryWithValidate ? ApptunidMethod.STANDARD
								: ApptunidMethod.VALIDATE), cal,
						pRecur.getDate());
			} catch (NotesException e) {
				if (retryWithValidate) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
								"getDominoDate", 1871, 0, e);
				} else {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.dca", "DominoCnS",
								"getDominoDate", 1875, 0,
								"Retrying with other getApptunid method", e);
				}
			}
		}
		// Reached only when both attempts threw.
		return null;
	}

	@SuppressWarnings("unchecked")
	private boolean processIfNoticeIsOnlyAddedUsers(Component c,
			NotesCalendarEntry calEntry) {
		// Returns true as soon as one attendee is a nomail placeholder, even if adding the users
		// then fails. Returns false when none is, or when reading the attendees fails.
		try {
			PropertyList attendees = c.getProperties(Property.ATTENDEE);
			for (int i = 0; i < attendees.size(); i++) {
				Attendee att = (Attendee) attendees.get(i);
				String sAtt = att.getValue();
				if (sAtt.equalsIgnoreCase(INVALID_NOMAIL)
						|| sAtt.equalsIgnoreCase(INVALID_NOMAIL2)) {
					try {
						// bSkipRemove is true, so X-IBM-REMOVE attendees are not removed on this
						// path.
						proccessAddedAndRemoved(c, calEntry, attendees, true,
								null); // TODO - support removed here?
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
									"processIfNoticeIsOnlyAddedUsers", 1919,
									0, e);
					}
					return true;
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"processIfNoticeIsOnlyAddedUsers", 1928, 0, e);
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	protected void proccessAddedAndRemoved(Component c,
			NotesCalendarEntry calEntry, PropertyList attendees,
			boolean bSkipRemove, Timestamp newModTime) throws NotesException,
			ParseException {
		// Sorts mailto attendees into required, optional and removed lists. For example,
		// invalid:nomail, mailto:x with ROLE OPT-PARTICIPANT, and mailto:y give opt [x] and req
		// [y].
		Vector<String> req = null, opt = null, removed = null;
		for (int i = 0; i < attendees.size(); i++) {
			Attendee att = (Attendee) attendees.get(i);
			String sAtt = att.getValue();
			// Placeholders and attendees without a mailto: scheme are skipped entirely.
			if (sAtt.equalsIgnoreCase(INVALID_NOMAIL)
					|| sAtt.equalsIgnoreCase(INVALID_NOMAIL2)
					|| !sAtt.toLowerCase(Locale.ENGLISH).startsWith(MAILTO_STR)) {
				continue;
			}
			Parameter xibmremove = att.getParameter(X_IBM_REMOVE);
			if (!bSkipRemove && xibmremove != null
					&& xibmremove.getValue().equals(REMOVED_TRUE)) {
				if (removed == null)
					removed = new Vector<String>();

				removed.add(sAtt.substring(mailtolen));
			} else if (att.getParameter(Parameter.CUTYPE) == null) {
				Parameter role = att.getParameter(Parameter.ROLE);
				if (role != Role.CHAIR) {
					if (role == Role.OPT_PARTICIPANT) {
						if (opt == null)
							opt = new Vector<String>();
						opt.add(sAtt.substring(mailtolen));
					} else {
						if (req == null)
							req = new Vector<String>();
						req.add(sAtt.substring(mailtolen));
					}
				}
			}
		}

		// With nothing to change, no calendar call is made, and newModTime is left untouched.
		if (req == null && opt == null && removed == null)
			return;

		int scope = 1; // default assumes we are handling a single response for
						// all instances of the mtg
		String recurid = normalizeRecurIdForDomino(c);
		if (recurid != null)
			scope = 0; // If we have a recurid, accept the specific instance
						// instead

		String comments = null;

		// Comments are always null here, so invitees are changed without a message.
		calEntry.modifyInvitees(req, opt, null, removed, comments, 0, scope,
				recurid);
		if (newModTime != null)
			newModTime.setTime(cs.getDatabase().getLastModified().toJavaDate()
					.getTime());

	}

	/*
	 * Maps a calendar change from the device to the server and returns its
	 * status.
	 */
	protected Status updateCalendarEventFromSyncObj() {

		// Tag -61 carries the device's TSSEvent; without it, null is returned.
		List<Object> syncProperties = syncObj.getData().getFieldNamesList(); // these are tags
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

		int propertyIndexEvent = syncProperties.indexOf(-61);
		TSSEvent tssEvent = null;
		boolean bIsMeeting = false;
		if (propertyIndexEvent >= 0) {
			RawValue rvEvent = (RawValue) syncPropertyValues.get(propertyIndexEvent);
			// m_uid comes from the device event and may be null, in which case it is filled from
			// the first VEVENT below.
			tssEvent = rvEvent.getTSSEvent(null);
			m_uid = tssEvent.getUID();
			/*
			 * The event is a meeting if it or any of its exceptions has
			 * attendees.
			 */
			if (tssEvent.isValidAttendees()) {
				bIsMeeting = true;
			} else {
				TSSEvent excEvent;
				for (int i = 0; i < tssEvent.getExceptionCount(); i++) {
					excEvent = tssEvent.getException(i);
					if (excEvent.isValidAttendees())
						bIsMeeting = true;
				}
			}
			
			try {
				initNotesCal(); // TODO - this could throw
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
							"updateCalendarEventFromSyncObj", 2087, 0, e);
				// Failure to open the calendar returns type 2 code 0 before any change is made.
				return new Status((short) 2, (short) 0);
			}

			// Delete actions skip building iCalendar, so m_vcal can stay null on that path.
			if (syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE || syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE) {
				ensureIcalFromTssEvent(tssEvent, cafSession.getTssDeviceType());
				/*
				 * if there is no uid take the one from the first VEVENT
				 */
				if (m_uid == null && m_vevents.size() >= 1) {
					VEvent firstevent = (VEvent) m_vevents.get(0);
					m_uid = firstevent.getProperty("UID").getValue();
				}
			}
			
			//EARLY EXIT - AllInstanceChange check must be done before processing tssEvent inside the CS.
			if (Configuration.NTS_CALENDAR_HTMO_ALT_PATH_ALL_INSTANCES.getBoolean() &&
					this instanceof HawthornCalHandler && 
							tssEvent.getAllInstanceChange() && // not always sync'ed from device
									(tssEvent.getMeetingStatus() != 5) //Cancel all instances should be processed by the server calendar handler, not the Hawthorn handler
									){
				// Reached for HawthornCalHandler instances when the alternate all-instances path
				// is configured, the device reports an all-instance change and the meeting status
				// is not 5. Null is returned without touching the calendar.
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "updateCalendarEventFromSyncObj", 2119, 0,
							"All instance meeting change from HTMO - use alternate (old) path.");
				return null;
			}			
			
			// Meetings go through notice checks and field comparison; other events are written
			// from the iCalendar directly.
			if (bIsMeeting)
				return handleMeetingMod(tssEvent);
			else
				return processNonMeetingModFromDevice(tssEvent);
		} else {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.dca", "DominoCnS",
						"updateCalendarEventFromSyncObj", 2059, 0,
						"No tss event!  Not sure if this can actually happen.");
		}
		return null;
	}

	/*
	 * This can only handle non-meetings.
	 */

	protected Status processNonMeetingModFromDevice(TSSEvent tssEvent) {
		// The switch relies on fall-through: a create whose createEntry throws continues into the
		// update case for the same UID.
		Status status = null;
		NotesCalendarEntry entry = null;
		try {
			switch (syncObj.getActionType()) {
			case IActionTypes.ACTIONTYPE_CREATE:
				try {
					// With m_vcal null, the create breaks with no entry, and the check after the
					// switch turns that into an error status.
					if (m_vcal != null)
						entry = m_notescal.createEntry(m_vcal.toString());
					break;
				} catch (NotesException e) {
					// We probably already have this entry - if so, we will fall
					// through to the update below
				}
			case IActionTypes.ACTIONTYPE_UPDATE:
				// The update rewrites the entry from the serialised m_vcal. With no m_vcal, the
				// entry is fetched but not changed and still counts as success.
				entry = m_notescal.getEntry(m_uid);
				if (m_vcal != null) {
					for (int i = 0; i < m_vevents.size(); i++) {
						VEvent thisevent = (VEvent) m_vevents.get(i);
						if (thisevent != null) {
							Property descProp = thisevent.getProperty(Property.DESCRIPTION);
							if (descProp != null) {
								// An excluded body drops DESCRIPTION from each VEVENT; otherwise
								// delimited text is stripped from it.
								if (tssEvent.getBodyExcluded()) {
									if (XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
												"processNonMeetingModFromDevice",
												2193,
												0,
												"remvoing description");
									thisevent.getProperties().remove(descProp);
								} else 											
									descProp.setValue(EventUtil.removeDelimitedText(descProp.getValue(), false));
							}
						}
					}
					try {
						// Any update failure deletes and recreates the entry from m_vcal.
						entry.update(m_vcal.toString());
					} catch (NotesException e) { // not sure exactly what was
													// changed that caused the
													// update to not work
						entry.recycle(); // recycle this object but don't
											// toss it from the
											// recycle-tracking
						entry = null;
						entry = deleteAndRecreateEvent();
					}
				}
				break;
			case IActionTypes.ACTIONTYPE_DELETE:
				entry = m_notescal.getEntry(m_uid);
				// Scope 1 with no recurrence ID removes the whole entry.
				entry.remove(1, null);
				break;
			default:
				throw new Exception("Unexpected action type: "
						+ syncObj.getActionTypeString());
			}
			if (entry != null) {
				status = new Status((short) 1, (short) 1);
				// The GUID is the note UNID for m_uid, and the LGUID is looked up without creating
				// a mapping.
				status.setGUID(getApptunid(ApptunidMethod.STANDARD), syncObj
						.getDatabaseURI());
				status.setLastModifiedTime(new Timestamp(cs.getDatabase()
						.getLastModified().toJavaDate().getTime()));
				status.setLGUID(getLGUIDFromGUID(status.getGUID(), cafSession.getAccountID(), false, cafSession.getTssDeviceId()));
			} else {
				throw new Exception(
						"Not expected to have a null entry at this point!");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"processNonMeetingModFromDevice", 2261, 0, e);
			// Every failure, including an unexpected action type, returns type 2 code 0.
			status = new Status((short) 2, (short) 0);
		} finally {
			try {
				if (entry != null) {
					entry.recycle(); // recycle this object but don't toss
										// it from the recycle-tracking
					entry = null;
				}
			} catch (NotesException d) {
			}
		}

		// The LGUID from the incoming sync object is set last, replacing any value looked up
		// above.
		status.setLGUID(syncObj.getLGUID());
		status.setActionType(syncObj.getActionType());

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca", "DominoCnS",
					"processNonMeetingModFromDevice", 2285, 0, status);

		return status;
	}

	/*
	 * TODO - I think this should throw an exception and not return a status
	 * That'll make it clearer to handlePartialMeeting updates that the modify
	 * failed.
	 */
	protected Status handleMeetingMod(TSSEvent tssEvent) {
		Status status = null;
		NotesCalendarEntry entry = null;

		try {
			// The entry is registered for tracking and recycled in the finally block. A failed
			// lookup skips to the NotesException handler.
			entry = m_notescal.getEntry(m_uid);
			ContentStore.addDominoObject(entry);
			switch (syncObj.getActionType()) {
			case IActionTypes.ACTIONTYPE_CREATE:
			case IActionTypes.ACTIONTYPE_UPDATE:
				status = handleMeetingCreateOrUpdate(tssEvent, entry);
				break;
			case IActionTypes.ACTIONTYPE_DELETE:
				try {
					// Deleting removes the whole entry. A failure leaves status null, which
					// becomes a plain success below.
					entry.remove(1, null);
					status = new Status((short) 1, (short) 1);
					status.setLastModifiedTime(new Timestamp(cs.getDatabase()
							.getLastModified().toJavaDate().getTime()));
				} catch (NotesException e) {
					// TODO - return an error status?
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
								"handleMeetingMod", 2330, 0, e);
				}
				break;
			default:
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
							"handleMeetingMod",
							2344,
							0,
							"Not processing meeting action "
									+ syncObj.getActionTypeString());
			}
			if (status == null) {
				// not considered an error condition
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS",
							"handleMeetingMod",
							2352,
							0,
							"We didnt get a status from handleMeetingMod when it was expected");
				// A missing status is not an error, and every path from here on gets a GUID and an
				// LGUID.
				status = new Status((short) 1, (short) 1);
			}

			// add the UID
			String unid = getApptunid(ApptunidMethod.VALIDATE);
			status.setGUID(unid, syncObj.getDatabaseURI());
			long lguid = getLGUIDFromGUID(status.getGUID(), cafSession.getAccountID(), false, cafSession.getTssDeviceId());
			status.setLGUID(lguid);
		} catch (NotesException d) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
						"handleMeetingMod", 2370, 0, "NotesException in handleMeetingMod", d);
		} catch (ParseException e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
						"handleMeetingMod", 2374, 0,
						"ParseException in handleMeetingMod", e);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.dca", "DominoCnS", "handleMeetingMod", 2378, 0, e);
		} finally {
			ContentStore.recycleDominoObject(entry);
		}

		// Exceptions above can leave status null; success is reported anyway.
		if (status == null) {
			status = new Status((short) 1, (short) 1);
		}

		status.setActionType(syncObj.getActionType());

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca", "DominoCnS", "handleMeetingMod", 2390, 0, status);

		return status;
	}

	/**
	 * Cancels the meeting if it was cancelled on the device, otherwise
	 * applies a partial update.
	 * 
	 * @param tssEvent
	 * @param entry
	 * @return
	 * @throws NotesException
	 * @throws ParseException
	 */
	protected Status handleMeetingCreateOrUpdate(TSSEvent tssEvent,
			NotesCalendarEntry entry) throws NotesException, ParseException {
		Status status = null;
		// Meeting status 5 cancels the whole meeting with no comments. A cancel failure is logged,
		// and success is still returned, without a modified time.
		if (tssEvent.getMeetingStatus() == 5) {
			String cancelcomments = null;
			status = new Status((short) 1, (short) 1);
			try {
				entry.cancel((cancelcomments == null || cancelcomments
						.isEmpty()) ? null : cancelcomments, 1, null);
				status.setLastModifiedTime(new Timestamp(cs.getDatabase()
						.getLastModified().toJavaDate().getTime()));
			} catch (NotesException e) {
				// TODO - return an error status?
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
							"handleMeetingCreateOrUpdate",
							2430,
							0,
							e);
			}
		} else {
			status = handlePartialMeetingUpdate(tssEvent, entry);
		}
		return status;
	}

	/**
	 * 
	 * This code will attempt to update the exiting meeting on the server
	 * without changing repeat instances
	 * 
	 * NOTE: If this is changed, handleRecurringMeetingUpdate also needs to be
	 * changed
	 * 
	 * @param tssEvent
	 * @param entry
	 * @return
	 * @throws NotesException
	 */
	protected Status handlePartialMeetingUpdate(TSSEvent tssEvent,
			NotesCalendarEntry entry) throws NotesException {
		Status status = null;
		boolean bDidChanges = false;
		
		// Events without recurrence compare a single note; recurring ones go through
		// handleRecurringMeetingUpdate.
		if (tssEvent.getRecurringCount() == 0) {
			// The default result is an AllowDuplicateStatus of type 1 code 1.
			status = createSuccessMeetingStatusObj();

			// For meeting status 3, notices are checked first. Code 102 is kept and processing
			// continues with bDidChanges set, while any other non-null status is returned at once.
			if (tssEvent.getMeetingStatus() == 3) {
				Status statusRet = checkNotices(tssEvent, entry, null, null);
				if (statusRet != null) {
					if (statusRet.getErrorCode() != 102)
						return statusRet; // this is a resync or error
											// response - fail fast here
					status = statusRet;
					bDidChanges = true;
				}
			}
			Document mtgDoc = null;
			try {
				mtgDoc = entry.getAsDocument();
				ContentStore.addDominoObject(mtgDoc);

				try {
					// checkStartTime is on only for status 3, where a start time unknown to the
					// server throws ResyncNeededException.
					if (changeDocFromEventIfNeeded(mtgDoc, tssEvent, null,
							null, tssEvent.getMeetingStatus() == 3)
							|| bDidChanges) {
						// A change stamps the database's last-modified time; no change gives type
						// 3 code 103.
						status.setLastModifiedTime(new Timestamp(cs
								.getDatabase().getLastModified().toJavaDate()
								.getTime()));
					} else {
						status.setType((short) 3);
						status
								.setErrorCode((short) 103);
					}
				} catch (ResyncNeededException e) {
					// A start-time mismatch gives type 3 code 102.
					status.setType((short) 3);
					status.setErrorCode((short) 102);
				}
			} catch (NotesException d) {
				// Error 4814 becomes a ForceDeleteStatus for status 3, and otherwise a success
				// with the current modified time. Error 4805 is logged at FINE and anything else
				// at SEVERE; both keep the current status.
				if (4814 == d.id) {
					if (tssEvent.getMeetingStatus() == 3) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(
									"com.pelrara.sync.dca",
									"DominoCnS",
									"handlePartialMeetingUpdate",
									2524,
									0,
									"Meeting has been removed from this meeting ("
											+ m_uid
											+ ") - delete it from the device");
						status = new ForceDeleteStatus((short) 1, (short) 1);
					} else {
						status.setLastModifiedTime(new Timestamp(cs.getDatabase()
								.getLastModified().toJavaDate().getTime()));
					}
				} else if (4805 == d.id) {
					// Not Fatal: Probably just cannot update hidden fields
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine(
								"com.pelrara.sync.dca",
								"DominoCnS",
								"handlePartialMeetingUpdate",
								2541,
								0,
								"Potential changes to a meeting not being mapped to the server.  Likely a one-instance repeater.",
								d);
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror(
								"com.pelrara.sync.dca",
								"DominoCnS",
								"handlePartialMeetingUpdate",
								2548,
								0,
								"Potential changes to a meeting not being mapped to the server.",
								d);
				}
			} finally {
				ContentStore.recycleDominoObject(mtgDoc);
			}
		} else { // recurring meeting - deal with every note
			status = handleRecurringMeetingUpdate(tssEvent, entry, false);
		}
		return status;
	}

	/**
	 * NOTE: before changing this code, make sure handlePartialMeetingUpdate is
	 * also suitably changed
	 * 
	 * @param tssEvent
	 * @param entry
	 * @param bDontDoUpdates
	 * @return
	 */

	protected Status handleRecurringMeetingUpdate(TSSEvent tssEvent,
			NotesCalendarEntry entry, boolean bDontDoUpdates) {
		// Works in three passes: map each device repeat date to a Domino recurrence ID, apply each
		// device exception to its instance, then update every server instance still unprocessed,
		// one child note at a time.
		boolean bDidChanges = false;
		Document childDoc = null;
		java.util.Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// List of recurrence IDs on the SERVER
		List<String> unprocessedRecurrenceIDs = new ArrayList<String>();
		// Holds instances with outstanding notices that the exception pass must not change.
		List<String> skipRecurIDs = new ArrayList<String>();
		boolean bDoUpdatesHere = !bDontDoUpdates;
		Vector<Date> skipDates = new Vector<Date>();
		boolean bInstancesExistsInDomino = false;
		// Passed to checkNotices as a non-null marker. The flag tested at the end is set by the
		// passes below.
		Boolean bInstancesMissingOnDomino = false;
		Status status = createSuccessMeetingStatusObj();
		
		if (tssEvent.getMeetingStatus() == 3) {
			Status statusRet = checkNotices(tssEvent, entry, skipDates,
					bInstancesMissingOnDomino);
			if (statusRet != null) {
				if (statusRet.getErrorCode() != 102)
					return statusRet; // this is a resync or error response -
										// fail fast here
				status = statusRet;
				bDidChanges = true;
			}
		}
		// Expands the device's first recurrence rule into instance dates, in the event's time
		// zone.
		RepeatInfo repeatInfo = RepeatInfo.fromTSSRecurring(tssEvent
				.getRecurring(0), tssEvent.isAllDay(), new GregorianCalendar(
				EventUtil.getTimeZone(tssEvent)));
		for (Date date : repeatInfo.calculateInstanceDates()) {
			RecurrenceId pRecur = new RecurrenceId();
			pRecur.setDate(new net.fortuna.ical4j.model.DateTime(date));
			// Every date must map to a Domino instance. One failure stops processing and returns
			// the status, with type 3 code 103 unless a change or a force delete was already
			// recorded.
			Date domDate = getDominoDate(pRecur);
			if (domDate != null) {
				unprocessedRecurrenceIDs.add(getRecurIdFromDate(domDate));
				// Dates with outstanding notices, as collected by checkNotices, are recorded as
				// recurrence IDs to skip.
				if (skipDates.contains(domDate)) {
					skipRecurIDs.add(getRecurIdFromDate(domDate));
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
							"handleRecurringMeetingUpdate",
							2637,
							0,
							new Exception(
									"Unable to get a domino date - not attempting to map this change"));
				if (!bDidChanges
						&& !(status instanceof ForceDeleteStatus)) {
					status.setType((short) 3);
					status.setErrorCode((short) 103);
				}
				return status;
			}
		}

		/*
		 * Process the exceptions from the device first, then the remaining
		 * server instances.
		 */

		List<String> uncanceledInstances = new ArrayList<String>(
				unprocessedRecurrenceIDs);

		// uncanceledInstances starts as a copy of all mapped IDs. The loop removes deleted
		// exceptions from it, while unprocessedRecurrenceIDs loses every exception handled here.
		for (int i = 0; i < tssEvent.getExceptionCount(); i++) {
			try {
				TSSEvent exc = tssEvent.getException(i);

				TSSDateFormat rid = exc.getStartDateTime();

				SimpleDateFormat ridFormat = new SimpleDateFormat(ICALDATEFORMATUTC,
						Locale.ENGLISH);
				ridFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The exception start, formatted with ICALDATEFORMATUTC, is converted to its
				// Domino recurrence ID through the instance map.
				String strrid = ridFormat.format(rid.getDate(cal));
				RecurrenceId pRecur = new RecurrenceId(strrid);
				String recurid = getDominoRecurId(pRecur);
				unprocessedRecurrenceIDs.remove(recurid);
				// A deleted exception, or one without a valid time, is removed from
				// uncanceledInstances and handled only when no copy of its ID remains there.
				if (exc.getDeleted() || !exc.isValidExceptionTime()) {
					uncanceledInstances.remove(recurid);
					if (!uncanceledInstances.contains(recurid)) {
						if (ensureMtgInstanceDeleted(tssEvent,
								entry, recurid)) {
							bDidChanges = true;
						}
					}
				} else if (bDoUpdatesHere) {
					try {
						// Exceptions with outstanding notices are not changed but still count as
						// existing on the server.
						if (skipRecurIDs.isEmpty()
								|| !skipRecurIDs.contains(recurid)) {
							try {

								// Passing entry and recurid makes changeDocFromEventIfNeeded fetch
								// the instance note itself.
								if (changeDocFromEventIfNeeded(null, exc, entry,
										recurid, (tssEvent.getMeetingStatus() == 3))) {
									bDidChanges = true;
								}
							} catch (ResyncNeededException e) {
								bInstancesMissingOnDomino = true;
							}
							bInstancesExistsInDomino = true;
						} else {
							bInstancesExistsInDomino = true;
						}
					} catch (NotesException e) {
						// A missing instance note marks instances as missing on the server.
						bInstancesMissingOnDomino = true;
					} finally {
						if (childDoc != null) {
							childDoc.recycle();
							childDoc = null;
						}
					}
				}
			} catch (Exception e) {
				// An error in one exception is logged, and the loop goes on with the next.
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
							"handleRecurringMeetingUpdate", 2732, 0, e);
			}
		}

		if (bDoUpdatesHere) { // update the remaining instances through their
			// child notes
			while (!unprocessedRecurrenceIDs.isEmpty()) {
				// Takes the first remaining ID and updates its child note, then drops every other
				// ID held on the same note, so a note that covers several instances is written
				// once.
				String recurid = unprocessedRecurrenceIDs.get(0);
				unprocessedRecurrenceIDs.remove(recurid);
				try {
					childDoc = entry.getAsDocument(
							1,
							recurid);
					ContentStore.addDominoObject(childDoc);
					// A child note without CalendarDateTime is treated as missing through the
					// NotesException handler.
					if (childDoc == null
							|| !childDoc.hasItem("CalendarDateTime")) {
						throw (new NotesException());
					} else {
						bInstancesExistsInDomino = true;
						try {
							// Server instances are compared with the master event, without a
							// start-time check.
							if (changeDocFromEventIfNeeded(childDoc, tssEvent,
									null, null, false)) {
								bDidChanges = true;
							}
						} catch (ResyncNeededException e1) {
							bInstancesMissingOnDomino = true;
						}
						// RepeatInstanceDates lists every instance on this note, and each one's
						// recurrence ID is removed from the work list.
						List<Date> instDates = cs.getField(childDoc,
								"RepeatInstanceDates")
								.getValues();
						int numDates = instDates.size();
						for (int j = 0; j < numDates; j++) {
							try {
								String recuridtoskip = getRecurIdFromDate(instDates
										.get(j));
								unprocessedRecurrenceIDs.remove(recuridtoskip);
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest(
											"com.pelrara.sync.dca",
											"DominoCnS",
											"handleRecurringMeetingUpdate",
											2785,
											0,
											"Skipping instance "
													+ recuridtoskip
													+ " since its on the same note.");
							} catch (UnsupportedOperationException d) {
								// ignored - the instance is skipped
							}
						}
					}
				} catch (NotesException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest(
								"com.pelrara.sync.dca",
								"DominoCnS",
								"handleRecurringMeetingUpdate",
								2797,
								0,
								"Unable to find an instance note corresponding to "
										+ recurid, e1);
					bInstancesMissingOnDomino = true;
				} catch (CAException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
								"handleRecurringMeetingUpdate", 2805, 0, e);
				} finally {
					ContentStore.recycleDominoObject(childDoc);
				}
			}
		}

		// For status 3, missing instances give type 3 code 102 when some instance still exists, or
		// a ForceDeleteStatus when none was found.
		if (bInstancesMissingOnDomino
				&& tssEvent.getMeetingStatus() == 3) {
			if (bInstancesExistsInDomino) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog
							.zIMPLfinest(
									"com.pelrara.sync.dca",
									"DominoCnS",
									"handleRecurringMeetingUpdate",
									2820,
									0,
									"Instances have been removed from this meeting ("
											+ m_uid
											+ ") - re-sync it back to the device");
				status.setType((short) 3);
				status
						.setErrorCode((short) 102);

			} else {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(
							"com.pelrara.sync.dca",
							"DominoCnS",
							"handleRecurringMeetingUpdate",
							2828,
							0,
							"All instances have been removed from this meeting ("
									+ m_uid
									+ ") - delete it from the device");
				status = new ForceDeleteStatus((short) 1, (short) 1);
			}
		}
		try {
			// Changes stamp the modified time. Otherwise the result is type 3 code 103 unless it
			// is a force delete, and a failure reading the time is ignored.
			if (bDidChanges) {
				status.setLastModifiedTime(new Timestamp(cs.getDatabase()
						.getLastModified().toJavaDate().getTime()));
			} else if (!(status instanceof ForceDeleteStatus)) {
				status.setType((short) 3);
				status.setErrorCode((short) 103);
			}
		} catch (NotesException e) {

		}
		return status;
	}

	protected Status createSuccessMeetingStatusObj() {
		// Type 1 code 1 result used for meeting updates; subclasses can override it.
		return new AllowDuplicateStatus((short) 1, (short) 1);
	}

	/**
	 * check for reschedule and cancel notices on the entry and return the
	 * status to use for this change, or null if nothing needs reporting.
	 * 
	 * @param tssEvent
	 *            mostly used to see the dates
	 * @param entry
	 * @param skipDates
	 * @param bInstancesMissingOnDomino
	 * @return
	 */
	private Status checkNotices(TSSEvent tssEvent, NotesCalendarEntry entry,
			Vector<Date> skipDates, Boolean bInstancesMissingOnDomino) {

		// Returns null unless the meeting status is 3. It also returns null when notices are not
		// processed on updates and neither skipDates nor the flag was supplied, which with the
		// base hook is always the case for handlePartialMeetingUpdate.
		if  ( ( !tryToProcessNoticesOnUpdate() && (skipDates == null) && (bInstancesMissingOnDomino == null) ) || (tssEvent.getMeetingStatus() != 3) )
			return null;

		Document noticeDoc = null;
		Status status = null;

		Vector<NotesCalendarNotice> notices = null;
		try {
			notices = entry.getNotices();
			// Notices are read in order, and the ones that decide the result stop the loop with
			// break.
			for (int n = 0; n < notices.size(); n++) {
				NotesCalendarNotice notice = (NotesCalendarNotice) notices
						.get(n);
				noticeDoc = notice.getAsDocument();
				ContentStore.addDominoObject(noticeDoc);
				String noticeType = cs.getFieldAsString(noticeDoc,
						"NoticeType");
				String reschWhich = noticeDoc
						.getItemValueString("RescheduleWhich");
				// NoticeType S or C calls removeCancelled. A C notice with RescheduleWhich 1
				// yields a ForceDeleteStatus and ends the loop.
				if (noticeType.equalsIgnoreCase("S")
						|| noticeType.equalsIgnoreCase("C")) {
					// cancellation notice - let's get rid of it now
					notice.removeCancelled();
					if (bInstancesMissingOnDomino != null) {
						bInstancesMissingOnDomino = true;
					}
					if (reschWhich.equals("1")
							&& noticeType.equalsIgnoreCase("C")) {
						// cancel all instances!
						status = new ForceDeleteStatus((short) 1, (short) 1);

						break;
					}
				} else if (reschWhich.equals("1")) { // single date reschedule
					status = createSuccessMeetingStatusObj();
					status.setType((short) 3);
					if (processOutstandingNoticeIfWeShould(notice, tssEvent,
							null)) {
						status.setErrorCode((short) 102);
					} else {
						status.setErrorCode((short) 103);
					}
					break;
				} else {
					Date recurIdFromNote = null;
					// RescheduleWhich 2 takes the instance date from RepeatInstanceDates; any
					// other value takes it from RescheduleInstanceDates.
					if (reschWhich.equals("2"))
						recurIdFromNote = cs.getFieldAsDate(noticeDoc, "RepeatInstanceDates");
					else
						recurIdFromNote = cs.getFieldAsDate(noticeDoc, "RescheduleInstanceDates");

					/*
					 * Skip the instance if the notice is not processed here,
					 * otherwise report a resync.
					 */
					if (!processOutstandingNoticeIfWeShould(notice, tssEvent,
							recurIdFromNote) && skipDates != null) {
						// An unprocessed notice with a skip list only adds its date. Without a
						// skip list, or when the notice was processed, the result is type 3 code
						// 102, and the loop goes on.
						skipDates.add(recurIdFromNote);
					} else {
						status = createSuccessMeetingStatusObj();
						status.setType((short) 3);
						status.setErrorCode((short) 102);
					}
				}
			}

		} catch (Exception e) {
			// error creating status - make sure we force a resync
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "checkNotices",
						3005, 0,
						"Error trying to determine if this meeting change is appropriate to copy to Domino", e);
			// Any failure returns type 3 code 103.
			status = createSuccessMeetingStatusObj();
			status.setType((short) 3);
			status.setErrorCode((short) 103);
		} finally {
			if (notices != null) {
				try {
					// The notice vector is released through the entry that returned it.
					entry.recycle(notices);
				} catch (NotesException d) {
				}
			}
			ContentStore.recycleDominoObject(noticeDoc);
		}
		return status;
	}

	/**
	 * The base version handles no notice, so checkNotices treats every reschedule notice as
	 * unprocessed.
	 */
	protected boolean processOutstandingNoticeIfWeShould(
			NotesCalendarNotice notice, TSSEvent tssEvent, Date recurIdFromNote) {
		// The derived and test class can override this
		return false;
	}

	/**
	 * By default notices are not processed on updates.
	 * @return
	 */
	protected boolean tryToProcessNoticesOnUpdate() {
		// With false, checkNotices runs only when its caller supplies skipDates or the
		// missing-instance flag.
		return false;
	}

	/**
	 * @param tssEvent
	 * @param entry
	 * @param recurid
	 * @return
	 * @throws NotesException
	 */
	private boolean ensureMtgInstanceDeleted(TSSEvent tssEvent,
			NotesCalendarEntry entry, String recurid) throws NotesException {
		// Returns true only when the server note was changed. Meeting status 1 cancels the
		// instance, status 3 frees its time, and other statuses do nothing.
		boolean bDidChanges = false;
		if (tssEvent.getMeetingStatus() == 1) {
			try {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "ensureMtgInstanceDeleted",
							3079,
							0,
							"Attempting to cancel instance " + recurid);
				// Scope 0 cancels only this recurrence ID. A failure is taken to mean the instance
				// is already cancelled.
				entry.cancel(null, 0, recurid);
				bDidChanges = true;
			} catch (NotesException d) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "ensureMtgInstanceDeleted",
							3097,
							0,
							"Not canceling " + recurid + " since this is already canceled.");
			}
		} else if (tssEvent.getMeetingStatus() == 3) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "ensureMtgInstanceDeleted",
						3109,
						0,
						"Not declining "
								+ recurid
								+ " but instead waiting for the outgoing decline notice.");
			Document instDoc = null;
			try {
				// try update the exception in place if we can.
				instDoc = entry
						.getAsDocument(
								0,
								recurid);
				// The instance note is fetched with getAsDocument(0, recurid) and edited in place;
				// any failure is logged and returns false.
				boolean bUpdateInstDoc = false;

				if (cs.hasField(instDoc, "CalendarDateTime")) { // Remove
																	// CalendarDateTime
																	// so
																	// the
																	// Busy
																	// Time
																	// doesn't
																	// display
					cs.removeField(instDoc, "CalendarDateTime");
					bUpdateInstDoc = true;
					if (XLog.isLoggable(XLog.FINEST))
						XLog
								.zIMPLfinest(
										"com.pelrara.sync.dca",
										"DominoCnS",
										"ensureMtgInstanceDeleted",
										3121,
										0,
										"Removing CalendarDateTime from instance "
												+ recurid);
				}

				// A busy priority of 1 becomes 2 with BookFreeTime 1, the same pair that
				// changeDocFromEventIfNeeded writes for device transparency 128.
				if (cs.hasField(instDoc, "$BusyPriority")
						&& cs.getFieldAsString(instDoc,
								"$BusyPriority").equals(
								"1")) { // remove the busy state

					cs.setField(instDoc, "$BusyPriority", "2");
					cs.setField(instDoc, "BookFreeTime", "1");

					bUpdateInstDoc = true;
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS",
								"ensureMtgInstanceDeleted",
								3129,
								0,
								"Removing busy status for instance " + recurid);
				}

				if (bUpdateInstDoc) {
					String trackingMsg = "Decline instance";
					// The change is recorded with the device name and ID before the note is saved.
					EventUtil.trackEventChanges(instDoc, trackingMsg, cs
							.getCafSession().getTssDeviceType()
							.getDeviceNameFromId(), cs.getCafSession()
							.getDeviceId(), false, true, true, cs);
					cs.updateDocument(instDoc);
					bDidChanges = true;
				}
			} catch (Exception e) { // TODO - declining exception?
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoCnS", "ensureMtgInstanceDeleted",
							3143,
							0,
							"Not deleting an instance that we could not get as a document",
							e);
			} finally {
				if (instDoc != null) {
					instDoc.recycle();
				}
			}
		}
		return bDidChanges;
	}

	/**
	 * A 15-character value has the form yyyyMMdd'T'HHmmss with no zone suffix. setUtc appends Z,
	 * so the ID ends in Z like the UTC strings built from exception start times.
	 */
	protected String getRecurIdFromDate(Date domDate) {
		RecurrenceId pRecur = new RecurrenceId();
		pRecur.setDate(new net.fortuna.ical4j.model.DateTime(domDate));
		if (pRecur.getValue().length() == 15)
			pRecur.setUtc(true); //Domino Dates are not tracked with timezones.
		return pRecur.getValue();
	}

	/**
	 * @param mtgDoc
	 * @param tssEvent
	 * @param entry
	 * @param recurid
	 * @param checkStartTime
	 * @return
	 * @throws NotesException
	 * @throws ResyncNeededException
	 */
	private boolean changeDocFromEventIfNeeded(Document mtgDoc,
			TSSEvent tssEvent, NotesCalendarEntry entry, String recurid,
			boolean checkStartTime) throws NotesException,
			ResyncNeededException {

		// Copies busy state, privacy, categories and alarm from the device event onto the note
		// only where they differ, and returns true when it saved the note.
		boolean bMadeChanges = false;
		boolean devicealarmon = false;
		boolean dominoalarmon = false;
		int deviceoffset = 0;
		int dominooffset = 0;
		boolean bFullChild = false;
		boolean bFreeDoc = false;
		// Without a note, the instance note for recurid is fetched. A note lacking
		// CalendarDateTime throws a NotesException to the caller.
		if ((mtgDoc == null) && (entry != null) && (recurid != null)) {
			mtgDoc = entry
					.getAsDocument(
							1,
							recurid);
			if (!mtgDoc.hasItem("CalendarDateTime")) {
				throw (new NotesException());
			} else {
				try {
					// bFullChild marks a note carrying more than one instance date. Before any
					// write, the code swaps it for getAsDocument(0, recurid) so that only this
					// instance is changed.
					ContentStore.addDominoObject(mtgDoc); // add to usage
															// tracking list
					bFreeDoc = true;
					// the child note holds more than one instance
					if (mtgDoc.getFirstItem(
							"RepeatInstanceDates")
							.getValueDateTimeArray().size() > 1)
						bFullChild = true;
				} catch (NotesException e) {
					if (XLog.isLoggable(XLog.FINE))
						XLog
								.zIMPLfine(
										"com.pelrara.sync.dca",
										"DominoCnS",
										"changeDocFromEventIfNeeded",
										3241,
										0,
										"Unexpected error getting child document",
										e);
					return false;
				}
			}
		}
		try {
			// Device transparency 128 expects $BusyPriority 2 with BookFreeTime 1, and any other
			// value expects 1 with 0. A note without $BusyPriority is left alone.
			int devicestatus = tssEvent.getTransparency();
			// change book free time info
			String domstatus = cs.getFieldAsString(mtgDoc,
					"$BusyPriority");
			if (domstatus != null) {
				if (devicestatus == 128) {
					if (!domstatus.equals("2")) {
						if (bFullChild) {
							mtgDoc.recycle();
							mtgDoc = entry
									.getAsDocument(
											0,
											recurid);
							bFullChild = false;
						}
						cs.setField(mtgDoc, "$BusyPriority", "2");
						cs.setField(mtgDoc, "BookFreeTime", "1");
						bMadeChanges = true;
					}
				} else {
					if (!domstatus.equals("1")) {
						if (bFullChild) {
							mtgDoc.recycle();
							mtgDoc = entry
									.getAsDocument(
											0,
											recurid);
							bFullChild = false;
						}
						cs.setField(mtgDoc, "$BusyPriority", "1");
						cs.setField(mtgDoc, "BookFreeTime", "0");
						bMadeChanges = true;
					}
				}
			}

			// security
			boolean bPrivate = (tssEvent.isValidSecurityLevel() && ((tssEvent
					.getSecurityLevel() == 2) || (tssEvent
					.getSecurityLevel() == 3)));
			// Security levels 2 and 3 require OrgConfidential 1 and no $PublicAccess. Other levels
			// require $PublicAccess 1 and an empty OrgConfidential.
			if (bPrivate) {
				if ((cs.hasField(mtgDoc, "$PublicAccess") 
						|| !cs.hasField(mtgDoc, "OrgConfidential"))
						|| (!cs.getFieldAsString(
								mtgDoc, "OrgConfidential").equals("1"))
						) {
					if (bFullChild) {
						mtgDoc.recycle();
						mtgDoc = entry
								.getAsDocument(
										0,
										recurid);
						bFullChild = false;
					}
					cs.setField(mtgDoc, "OrgConfidential", "1");
					cs.removeField(mtgDoc, "$PublicAccess");
					bMadeChanges = true;
				}
			} else {
				if ((!cs.hasField(mtgDoc, "$PublicAccess") 
						|| (cs.hasField(mtgDoc, "OrgConfidential") && (!cs.getFieldAsString(
								mtgDoc, "OrgConfidential").equals(""))))
						) {
					if (bFullChild) {
						mtgDoc.recycle();
						mtgDoc = entry
								.getAsDocument(
										0,
										recurid);
						bFullChild = false;
					}
					cs.setField(mtgDoc, "OrgConfidential", "");
					cs.setField(mtgDoc, "$PublicAccess", "1");
					bMadeChanges = true;
				}
			}

			// categories
			String deviceCat = tssEvent.getCategory();
			// Blank entries are dropped from both lists before comparing. For example, device A,,B
			// becomes [A, B] and matches a note holding B and A, so nothing is written.
			List<String> domCategories = mtgDoc.getItemValue("Categories");
			List<String> deviceCats = (deviceCat != null ? new LinkedList<String>(
					Arrays.asList(deviceCat.split(","))) : new LinkedList<String>());
			for (int c = domCategories.size() - 1; c >= 0; c--) {
				if (domCategories.get(c).equals("")) {
					domCategories.remove(c);
				}
			}
			for (int c = deviceCats.size() - 1; c >= 0; c--) {
				if (deviceCats.get(c).equals("")) {
					deviceCats.remove(c);
				}
			}
			// A different size, or a note category missing from the device list, rewrites
			// Categories from the raw device string. An empty device list clears a non-empty note
			// value.
			if (!deviceCats.isEmpty()) {
				if ((deviceCats.size() != domCategories.size())
						|| !deviceCats.containsAll(domCategories)) {
					if (bFullChild) {
						mtgDoc.recycle();
						mtgDoc = entry
								.getAsDocument(
										0,
										recurid);
						bFullChild = false;
					}
					cs.setFieldList(mtgDoc, "Categories",
							deviceCat, ",");
					bMadeChanges = true;
				}
			} else if (!domCategories.isEmpty()) {
				if (bFullChild) {
					mtgDoc.recycle();
					mtgDoc = entry
							.getAsDocument(
									0,
									recurid);
					bFullChild = false;
				}
				cs.setField(mtgDoc, "Categories", "");
				bMadeChanges = true;
			}
			// The first device alarm's time is negated and divided by 60; for example, -900 gives
			// an offset of 15.
			if (tssEvent.getAlarmCount() > 0) {
				devicealarmon = true;
				deviceoffset = tssEvent.getAlarm(0).getTime() * -1 / 60;
			}
			// The server alarm counts as on when $Alarm is present without $AlarmDisabled, and its
			// offset comes from $AlarmOffset.
			if (cs.hasField(mtgDoc, "$Alarm") 
					&& !cs.hasField(mtgDoc, "$AlarmDisabled")
					) {
				dominoalarmon = true;
				dominooffset = cs.getFieldAsInteger(mtgDoc,
						"$AlarmOffset");
			}

			// On a multi-instance note, an alarm toggle alone does not split the note unless
			// another change was made or configuration allows it.
			if (devicealarmon != dominoalarmon) {
				/*
				 * If we have been given a child entry, allow the alarm to get
				 * changed here if we got some other change - otherwise do not
				 * split a repeater just to change the alarm.
				 */
				if (!bFullChild
						|| bMadeChanges
						|| Configuration.NTS_IMSMO_ALLOW_ALARMS_TO_SPLIT
								.getBoolean()) {
					if (bFullChild) {
						mtgDoc.recycle();
						mtgDoc = entry
								.getAsDocument(
										0,
										recurid);
						bFullChild = false;
					}
					if (devicealarmon) {
						cs.setField(mtgDoc, "$Alarm", 1);
						cs.removeField(mtgDoc, "$AlarmDisabled");
						cs.setFolder(mtgDoc, "$Alarms");
					} else {
						cs.setField(mtgDoc, "$AlarmDisabled", "1");
						cs.removeField(mtgDoc, "$Alarm");
						cs.removeDocumentFromFolder(mtgDoc, "$Alarms");
					}
					bMadeChanges = true;
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog
								.zIMPLinfo(
										"com.pelrara.sync.dca",
										"DominoCnS",
										"changeDocFromEventIfNeeded",
										3433,
										0,
										"Not splitting a child to change the alarm on an instance.  Outlook enabled: "
												+ devicealarmon
												+ ", Server enabled: "
												+ dominoalarmon);
				}
			}
			// The offset is written only when the device alarm is on and either the server alarm
			// was on or another change was made; for example, 15 against 30 writes 15 with unit M.
			if (deviceoffset != dominooffset) {
				if (devicealarmon== true &&
						(dominoalarmon == true || bMadeChanges == true)) {
						if (bFullChild) {
							mtgDoc.recycle();
							mtgDoc = entry
								.getAsDocument(
										0,
										recurid);
							bFullChild = false;
						}
						cs.setField(mtgDoc, "$AlarmOffset", deviceoffset);
						cs.setField(mtgDoc, "$AlarmUnit", "M");
						bMadeChanges = true;
				}
			}			
			// Tracking and saving happen once, after all comparisons.
			if (bMadeChanges) {
				String trackingMsg = "Update event";
				EventUtil.trackEventChanges(mtgDoc, trackingMsg, cs
						.getCafSession().getTssDeviceType()
						.getDeviceNameFromId(), cs.getCafSession()
						.getDeviceId(), false, true, true, cs);
				cs.updateDocument(mtgDoc);
				return true;
			} else if (checkStartTime) {
				/*
				 * Check that the device start time matches one of the start
				 * times on the server
				 */
				boolean bDateFound = false;
				// Runs only when nothing changed. The device start in UTC must equal one
				// STARTDATETIME value to the millisecond, or ResyncNeededException is thrown. An
				// error reading the dates leaves bDateFound false and so also throws.
				try {
					java.util.Date deviceStart = tssEvent.getStartDateTime()
							.getDate(TimeZone.getTimeZone("UTC"));

					@SuppressWarnings("unchecked")
					Vector<DateTime> sdts = (Vector<DateTime>) mtgDoc
							.getItemValueDateTimeArray("STARTDATETIME");
					Iterator<DateTime> iDatetime = sdts.iterator();
					while (iDatetime.hasNext()) {
						DateTime dt = iDatetime.next();

						if (dt.toJavaDate().getTime() == deviceStart.getTime()) {
							bDateFound = true;
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog
								.zIMPLerror(
										"com.pelrara.sync.dca",
										"DominoCnS",
										"changeDocFromEventIfNeeded",
										3545,
										0,
										"Error checking dates - possible that a calendar item is unecessarily resynced",
										e);
				}
				if (!bDateFound) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog
								.zIMPLfinest(
										"com.pelrara.sync.dca",
										"DominoCnS",
										"changeDocFromEventIfNeeded",
										3550,
										0,
										"The start time on this calendar sync does not match - likely that device copy is out of date.  Resync from server to device.");
					throw new ResyncNeededException();
				}
			}
		} catch (CAException e) {
			// Content-store and Notes errors are logged, and the method returns false, so no
			// change is reported.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"changeDocFromEventIfNeeded", 3558, 0, e);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"changeDocFromEventIfNeeded", 3563, 0, e);
		} finally {
			// Only a note fetched inside this method is recycled; a note passed in belongs to the
			// caller.
			if (bFreeDoc) {
				// recycle doc that was added to recycle-usage-tracking
				ContentStore.recycleDominoObject(mtgDoc);
				mtgDoc = null;
			}
		}
		return false;
	}

	/**
	 * Returns the mapped LGUID if one above zero exists. Otherwise, with createIfNew, it allocates
	 * a new one and writes both mapping rows; without createIfNew it returns 0.
	 */
	private long getLGUIDFromGUID(String guid, long accountid, boolean createIfNew, DeviceID deviceId) throws PersistenceException {
		long lguid = 0;
		SelectLGUIDFromGUID.ResultRow rrlguid = null;
		
		rrlguid = SyncDataStore.getInstance().getLongFromGUID(guid, accountid, ActionConstants.FIELD_TYPE_EVENT_ID);

		if (rrlguid != null && rrlguid.lguid > 0) {
			lguid = rrlguid.lguid;
		} else if (createIfNew) {
			lguid = ServerUIDManager.getUID();
			SyncDataStore.getInstance().insertMappingData(guid, ActionConstants.FIELD_TYPE_EVENT_ID, accountid, "Events", lguid);
			// Time in seconds from the heartbeat database clock, used for both time columns.
			long now = Heartbeat.getInstance().databaseTimeMillis() / 1000;
			InsertRecordMapping.execute(accountid, lguid, deviceId.getValue(), null, now, now, null, 0, CoreDB.getFieldID("Event").getValue(), 0L);
		} else
			lguid = 0;
		
		return lguid;
	}
	
	/**
	 * Builds m_vcal and m_vevents from the tssEvent, unless they are already
	 * set. SyncML devices use the iCal stream directly; otherwise (or if that
	 * fails) the event is converted to an iCal.
	 * 
	 * @param tssEvent
	 * @param deviceType
	 */
	protected void ensureIcalFromTssEvent(TSSEvent tssEvent, DeviceType deviceType) {

		// Does nothing once m_vcal and m_vevents are both set.
		if (m_vcal != null && m_vevents != null)
			return;

		TimeZone prefTimezone = null;
		boolean forceVTimezone = true;
		DeviceRecordID devRecID = new DeviceRecordID();
		TSSDate recordModTime = new TSSDate();
		try {
			// the iCals from an SyncML client are not modified so we can build
			// a Calendar object straight from the iCalStream
			if (deviceType.isSyncMLDevice()) {
				// SyncML devices parse the raw stream. Only a null result falls through to
				// conversion; a thrown parse error goes to the catch blocks.
				m_vcal = NoticeIcal.getICal4JCalFromIcalStream(tssEvent.getIcalStream());
			}
			
			// The else clause will also be used if the Icals from the SyncML Client is not correct
			if (m_vcal == null) {
				StringWriter sw = new StringWriter();
				// The device event is wrapped in an UpdateEvent with an empty record ID and time,
				// converted, written out as text and parsed back into m_vcal.
				UpdateEvent uo = new UpdateEvent(devRecID, recordModTime, tssEvent);
				IParser.unparseICal(ConvertTSSICal.toIEvent(uo, prefTimezone, null, deviceType, forceVTimezone, tssEvent), sw);
				String sIcal = sw.toString();

				m_vcal = NoticeIcal.getICal4JCalFromIcal(sIcal);
				if (deviceType.isSyncMLDevice()) {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.dca", "DominoCnS",
								"ensureIcalFromTssEvent", 3673, 0,
								"fallback used for tssEvent iCals: "
										+ sIcal);
				}
				}
			
			m_vevents = m_vcal.getComponents(Component.VEVENT);
			if (m_vcal.getProductId() == null)
				m_vcal.getProperties().add(new ProdId(thisprodid));
			for (int i = 0; i < m_vevents.size(); i++) {
				VEvent thisevent = (VEvent) m_vevents.get(i);
				// The UID from the device event overrides the UID in every VEVENT, so master and
				// exceptions match.
				if (m_uid != null) {
					thisevent.getProperty("UID").setValue(m_uid);
				}
				// Later VEVENTs take from the first one any properties they lack.
				if (i != 0) {
					// should be a recurring event, and the other objects
					// should have stripped off some of these types of props
					copyMissingProps(thisevent, (VEvent) m_vevents.get(0));
				}
			}
		} catch (IOException e) {
			// Each listed failure is only logged, leaving m_vcal and m_vevents as far as they got.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"ensureIcalFromTssEvent", 3705, 0, e);
		} catch (ParserException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"ensureIcalFromTssEvent", 3709, 0, e);
		} catch (java.text.ParseException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"ensureIcalFromTssEvent", 3713, 0, e);
		} catch (URISyntaxException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca", "DominoCnS",
						"ensureIcalFromTssEvent", 3717, 0, e);
		}
	}

	/**
	 * copies the props from source over to destination - ONLY if they are not
	 * already in destination
	 * 
	 * @param destination
	 * @param source
	 */
	@SuppressWarnings("unchecked")
	protected void copyMissingProps(VEvent destination, VEvent source) {
		// Existing destination values win. For example, an exception with its own SUMMARY keeps it
		// but gains the master's LOCATION if it has none.
		PropertyList props = destination.getProperties();

		// Note - we expect the exceptions to not support everything the master
		// supports so we just check the most important things below

		if (source.getSummary() != null && destination.getSummary() == null)
			props.add(source.getSummary());
		if (source.getLocation() != null && destination.getLocation() == null)
			props.add(source.getLocation());
		if (source.getClassification() != null && destination.getClassification() == null)
			props.add(source.getClassification());
		if (source.getPriority() != null && destination.getPriority() == null)
			props.add(source.getPriority());
		if (source.getTransparency() != null && destination.getTransparency() == null)
			props.add(source.getTransparency());
		if (source.getProperty("CATEGORIES") != null && destination.getProperty("CATEGORIES") == null)
			props.add(source.getProperty("CATEGORIES"));
		if (source.getOrganizer() != null && destination.getOrganizer() == null)
			props.add(source.getOrganizer());

		PropertyList attendees = destination.getProperties(Property.ATTENDEE);
		// Attendees and alarms are copied as whole lists, and only when the destination has none.
		if (attendees == null || attendees.isEmpty()) {
			attendees = source.getProperties(Property.ATTENDEE);
			if (attendees != null && !attendees.isEmpty())
				props.addAll(attendees);
		}

		if (!source.getAlarms().isEmpty() && destination.getAlarms().isEmpty()) {
			ComponentList<VAlarm> list = source.getAlarms();
			for (int j = 0; j < list.size(); j++)
				destination.getAlarms().add(list.get(j));
		}
	}
	
	/**
	 * Processes the response directly on the invitation notice with the given
	 * UNID. If the notice's sequence is older than the reply, the response is
	 * made as a silent tentative accept.
	 */
	protected boolean findAndProcessNoticeOnInvite(String unid, String comments, String partstat, Component vevent,
			int seqNum, int scope, String recurid) throws NotesException {
		// Returns true when a response went out on the notice or through
		// processMultipleInvitations, and false otherwise. The auto-send setting is restored after
		// a silent tentative.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca", "DominoCnS", "findAndProcessNoticeOnInvite",
					3822,
					0,
					unid);
		
		NotesCalendarNotice notice = null;
		m_notescal.setReadXLotusPropsOutputLevel(1);
		// unid is used as the notice UNID, and a failed fetch here propagates to the caller.
		notice = m_notescal.getNoticeByUNID(unid);
		Document noticeDoc = null;
		boolean bDoSilentTentative = false;
		boolean bRestoreAutoSendNotices = m_notescal.getAutoSendNotices();

		try {
			noticeDoc = notice.getAsDocument();
			ContentStore.addDominoObject(noticeDoc);
			// A reply whose SEQUENCE plus one exceeds the notice's SequenceNum is answered
			// tentatively with auto-send off; for example, domSeq 4 against notice sequence 3.
			if (seqNum > getDomSeqNum(noticeDoc)) {
				bDoSilentTentative = true;
				m_notescal.setAutoSendNotices(false); // Disable auto send notices before processing
			}
			// After a silent tentative, the real partstat is applied later by
			// processApplicableReschedules if no reschedule notice takes it.
			if (bDoSilentTentative || PARTSTAT_TENTATIVE.equalsIgnoreCase(partstat)) {
				notice.tentativelyAccept(comments);
				m_notescal.setAutoSendNotices(bRestoreAutoSendNotices);
			} else if (PARTSTAT_DECLINED.equalsIgnoreCase(partstat)) {
				notice.decline(comments, true);
			} else if (PARTSTAT_ACCEPTED.equalsIgnoreCase(partstat)) {
				notice.accept(comments);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest(
						"com.pelrara.sync.dca",
						"DominoCnS",
						"findAndProcessNoticeOnInvite",
						3863,
						0,
						"findAndProcessNoticeOnInvite processed a " + partstat + " for notice with UNID "
								+ unid);
			processApplicableReschedules(unid, comments, partstat, vevent, seqNum, bDoSilentTentative, scope, recurid);
			return true;
		} catch (NotesException e) {
			// The setting is restored on failure too, then the multiple-invitation fallback is
			// tried.
			if (bDoSilentTentative) {
				m_notescal.setAutoSendNotices(bRestoreAutoSendNotices);	
			}
			/*
			 * Fall back to processing multiple invitations for this UNID.
			 */
			if (CalendarHelper.processMultipleInvitations(m_notescal, unid, comments, partstat)) {
				processApplicableReschedules(unid, comments, partstat, vevent, seqNum, false, scope, recurid);
				return true;
			}
		} finally {
			ContentStore.recycleDominoObject(noticeDoc);
		}
		return false;
	}

	/**
	 * Processes notices on the entry for this UNID, with the final flag of findAndProcessNotice
	 * set to true. All failures are logged only.
	 */
	private void processApplicableReschedules(String unid, String comments,
			String partstat, Component vevent, int seqNum, boolean bDidSilentTentative, int scope, String recurid) {

		try {
			NotesCalendarEntry entry = m_notescal.getEntryByUNID(unid);
			boolean bReschedulesProcessed = CalendarHelper
					.findAndProcessNotice(cs, entry, vevent, partstat,
							comments, seqNum, true);
			// After a silent tentative with no reschedule handled, the reply's partstat is applied
			// to the entry with the reply's scope and RECURRENCE-ID.
			if (bDidSilentTentative && (!bReschedulesProcessed)) {
				if (PARTSTAT_TENTATIVE.equalsIgnoreCase(partstat)) {
					entry.tentativelyAccept(comments, scope, recurid);
				} else if (PARTSTAT_DECLINED.equalsIgnoreCase(partstat)) {
					entry.decline(comments, true, scope, recurid);
				} else if (PARTSTAT_ACCEPTED.equalsIgnoreCase(partstat)) {
					entry.accept(comments, scope, recurid);
				} 
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca",	"DominoCnS",
								"processApplicableReschedules",
								3952,
								0,
								e);			
		}

	}
}
