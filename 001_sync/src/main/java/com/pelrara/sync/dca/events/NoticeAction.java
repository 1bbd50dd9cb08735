package com.pelrara.sync.dca.events;

import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lotus.domino.Document;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;

/**
 * Acts on a calendar notice for the mail owner: answers an invitation (accept, tentatively
 * accept, decline) for a device, or applies a notice (a cancellation, a removal, a reschedule)
 * to the calendar. A notice is handed to the mail file's notice processing; an answer for a
 * calendar entry or for one instance of it goes through the calendar.
 */
public class NoticeAction {

	/** Accept the invitation. */
	static final int ACTION_ACCEPT = 9;
	/** Tentatively accept (pencil in) the invitation. */
	static final int ACTION_TENTATIVE = 11;
	/** Decline the invitation. */
	static final int ACTION_DECLINE = 12;
	/** Apply the notice to the calendar. */
	static final int ACTION_PROCESS = 13;

	/** What applying a notice (ACTION_PROCESS) returns when it worked. */
	static final String STATUS_PROCESSED = "1000";

	/** Scopes of an answer through the calendar. */
	private static final int SCOPE_INSTANCE = 0;
	/**
	 * With no recurId, the answer applies to every instance of the entry.
	 */
	private static final int SCOPE_ALL = 1;

	/**
	 * The server acts on its own (no reply goes to the chair), rather than for a device's
	 * answer.
	 */
	private final boolean autoProcess;

	/** Mark the notice read once it is acted on. */
	private boolean updateReadFlag = true;

	/**
	 * @param autoProcess true when the server acts on the notice on its own, so no reply is sent
	 */
	public NoticeAction(boolean autoProcess) {
		this.autoProcess = autoProcess;
	}

	public void setUpdateReadFlag(boolean updateReadFlag) {
		this.updateReadFlag = updateReadFlag;
	}

	/**
	 * Acts on the notice or calendar entry with the GUID.
	 * @param action ACTION_ACCEPT, ACTION_TENTATIVE, ACTION_DECLINE or ACTION_PROCESS
	 * @param cs the mail file
	 * @param guid the notice, or the calendar entry to answer for
	 * @param comments the comments of the answer
	 * @param rc takes the error when the action fails
	 * @param recurId the instance to answer for (yyyyMMdd'T'HHmmss'Z'), null for the whole entry
	 * @return the GUID of the calendar entry that was answered; for ACTION_PROCESS, STATUS_PROCESSED;
	 *         null when the action failed
	 */
	public String processNoticeAction(int action, ContentStore cs, String guid, String comments, Status rc, String recurId) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "NoticeAction", "processNoticeAction", 84, 0, action, guid, recurId, autoProcess);
		}
		Document notice = null;
		String result = null;
		try {
			// The notice is recycled in finally on every path, including the early returns.
			notice = cs.getDocumentByGUID(guid);
			if (null == notice) {
				fail(rc, Status.ERR_ITEM_NOT_FOUND, "Notice " + guid + " not found");
				return null;
			}
			String apptunid = cs.getFieldAsString(notice, "ApptUNID");
			// A document without ApptUNID is taken to be the calendar entry itself.
			if (null == apptunid || apptunid.isEmpty()) {
				apptunid = guid;
			}
			boolean isNotice = "Notice".equalsIgnoreCase(cs.getFieldAsString(notice, "Form"));
			// An instance answer, or any non-Notice document, goes through the calendar.
			// ACTION_PROCESS on that path fails there as an invalid parameter.
			if (null != recurId || !isNotice) {
				// an answer for a calendar entry, or one instance of it
				return respondThroughCalendar(action, cs, apptunid, comments, rc, recurId);
			}

			int noteId = ContentStore.getIntNoteId(notice);
			CAFSession cafSession = cs.getCafSession();
			// The language of this locale is passed to notice processing.
			Locale locale = (null != cafSession) ? cafSession.getLocale() : Locale.getDefault();
			String trackingText = "Notice action " + action
					+ ((null != cafSession && null != cafSession.getTssDeviceType())
						? " from " + cafSession.getTssDeviceType().getDeviceNameFromId() : "");
			NativeAccess nativeAccess = Dispatch.getNativeAccess();
			// A reply to the chair is asked for only when this is a device's answer, not the
			// server acting on its own.
			int status = nativeAccess.processNotice(cs.getServerName(), cs.getDatabaseName(), noteId, apptunid, action,
					(null == comments) ? "" : comments, true, !autoProcess, locale.getLanguage(), trackingText);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeAction", "processNoticeAction", 115, 0,
						"Processed notice " + guid + " of " + apptunid + " for " + cs.getActingUserName() + ": status " + status);
			}
			// Any nonzero status is a failure, and its error code is derived from that status.
			if (0 != status) {
				fail(rc, Status.getErrorCodeBasedOffDominoStatus(status), "Processing notice " + guid + " failed with status " + status);
				return null;
			}
			// The notice is marked read only after processing succeeded.
			if (updateReadFlag) {
				nativeAccess.setDocRead(cs.getServerName(), cs.getDatabaseName(), cs.getActingUserName(), noteId, true);
			}
			result = (ACTION_PROCESS == action) ? STATUS_PROCESSED : apptunid;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeAction", "processNoticeAction", 128, 0,
						"Error acting on notice " + guid, e);
			}
			// Any exception, including one from the calendar path, is reported with this code, and
			// null is returned.
			fail(rc, Status.ERR_ITEM_REFUSED_BY_BACKEND, e.toString());
		} finally {
			ContentStore.recycleDominoObject(notice);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.events", "NoticeAction", "processNoticeAction", 135, 0, result);
		}
		return result;
	}

	/**
	 * Answers for one instance of a meeting, as an ActiveSync MeetingResponse with an InstanceId
	 * asks.
	 * @param icalAction 1 accept, 0 tentatively accept, -1 decline
	 * @param cs the mail file
	 * @param guid the notice or calendar entry of the meeting
	 * @param instanceID the instance, as an ActiveSync date string
	 * @param rc takes the error when the answer fails
	 * @param comments the comments of the answer
	 * @return the GUID of the calendar entry, or null when the answer failed
	 */
	public String processASInstanceID(int icalAction, ContentStore cs, String guid, String instanceID, Status rc, String comments) {
		Date instance = EventUtil.parseASDate(instanceID);
		if (null == instance) {
			fail(rc, Status.ERR_INVALID_PARAMETER, "Invalid instance id " + instanceID);
			return null;
		}
		// A new format is made on each call, since SimpleDateFormat is not thread-safe. GMT keeps
		// the literal Z suffix true.
		SimpleDateFormat recurIdFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
		recurIdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		int action;
		// Any value other than 1 or -1 is taken as a tentative acceptance.
		if (1 == icalAction) {
			action = ACTION_ACCEPT;
		} else if (-1 == icalAction) {
			action = ACTION_DECLINE;
		} else {
			action = ACTION_TENTATIVE;
		}
		return processNoticeAction(action, cs, guid, comments, rc, recurIdFormat.format(instance));
	}

	/**
	 * Answers through the calendar entry: for all instances, or for the one given.
	 */
	private String respondThroughCalendar(int action, ContentStore cs, String apptunid, String comments, Status rc, String recurId)
			throws Exception {
		NotesCalendar calendar = cs.getNotesCal();
		NotesCalendarEntry entry = null;
		try {
			entry = calendar.getEntryByUNID(apptunid);
			if (null == entry) {
				fail(rc, Status.ERR_ITEM_NOT_FOUND, "Calendar entry " + apptunid + " not found");
				return null;
			}
			int scope = (null == recurId) ? SCOPE_ALL : SCOPE_INSTANCE;
			String text = (null == comments) ? "" : comments;
			switch (action) {
				case ACTION_ACCEPT:
					entry.accept(text, scope, recurId);
					break;
				case ACTION_TENTATIVE:
					entry.tentativelyAccept(text, scope, recurId);
					break;
				case ACTION_DECLINE:
					entry.decline(text, false, scope, recurId);
					break;
				// ACTION_PROCESS and any unknown action end here.
				default:
					fail(rc, Status.ERR_INVALID_PARAMETER, "Action " + action + " does not apply to calendar entry " + apptunid);
					return null;
			}
			return apptunid;
		} finally {
			// The entry is recycled before the calendar it came from, on success and on failure.
			ContentStore.recycleDominoObject(entry);
			ContentStore.recycleDominoObject(calendar);
		}
	}

	private static void fail(Status rc, short errorCode, String description) {
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.dca.events", "NoticeAction", "fail", 222, 0, description);
		}
		// With a null rc, a failure shows only in the null return value and the log.
		if (null != rc) {
			rc.setType((short) 2);
			rc.setErrorCode(errorCode);
			rc.setErrorDesc(description);
		}
	}
}
