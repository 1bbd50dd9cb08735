/*
 * Applies incoming iCalendar meeting data to a Domino calendar by overriding hooks of DominoCnS.
 * The main path, handleMeetingCreateOrUpdate, walks the parsed VEVENTs in m_vevents in order and
 * treats index 0 as the parent. Cancelled events are cancelled in Domino. Every other event is
 * routed by its X-IBM-SENDNOTICES value to one of three paths: a partial update after the loop, an
 * added/removed-attendee pass, or a full create or update with or without notices. The shared
 * m_notescal auto-send setting is switched around these calls and around the reply overrides, and
 * the results are folded into one Status stamped with a last-modified time.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import lotus.domino.Document;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesCalendarNotice;
import lotus.domino.NotesException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;

public class HawthornCalHandler extends DominoCnS {
	/**
	 * Values of the X-IBM-SENDNOTICES property on a VEVENT; any value other than "1", "2" or "3",
	 * or a missing property, is treated as dontSend.
	 */
	protected static final String X_IBM_SENDNOTICES = "X-IBM-SENDNOTICES"; //$NON-NLS-1$
	protected static final String DO_NOT_SEND = "0"; //$NON-NLS-1$
	protected static final String DO_SEND = "1"; //$NON-NLS-1$
	protected static final String SEND_TO_CHANGED_ONLY = "2"; //$NON-NLS-1$
	protected static final String VEVENT_IS_PLACEHOLDER = "3"; //$NON-NLS-1$
	
	/**
	 * Send mode chosen per VEVENT from X-IBM-SENDNOTICES; the placeholder value "3" is handled by
	 * skipping that VEVENT rather than by setting this enum.
	 */
	enum eSendNotices {
		dontSend,
		doSend,
		addedRemovedOnly,
		parentPlaceholder,
	}

	@Override
	public void init(SyncObj _syncObj, ContentStore _cs, CAFSession _cafSession) {
		super.init(_syncObj, _cs, _cafSession);
	}
	
	@Override
	protected boolean unSupportedMethod(String method) {
		// REQUEST and CANCEL, in any letter case, are reported as unsupported; every other method
		// is not.
		return method.equalsIgnoreCase("REQUEST") || method.equalsIgnoreCase("CANCEL");
	}
	
	@Override
	protected int defaultUpdateFlags() {
		return 64;
	}

	@Override
	protected Status handleMeetingCreateOrUpdate(TSSEvent tssEvent, NotesCalendarEntry entry) throws NotesException, ParseException {
		boolean bDoPartialDataUpdate = false;
		boolean bSkipPartialDataUpdate = false;
		boolean bForceSyncBack = false;
		boolean bFailureEncountered = false;
		// Stays at zero unless a cancel or one of the helpers it is passed to records a time; zero
		// at the end means the database's last-modified time is used instead.
		Timestamp newModTime = new Timestamp(0L);
		// Index 0 is the parent; several exits below break only for the parent, so its failure or
		// cancel skips all later VEVENTs.
		for (int i = 0; i < m_vevents.size(); i++) {
			VEvent thisevent = (VEvent) m_vevents.get(i);
			if (thisevent != null) {
				net.fortuna.ical4j.model.property.Status mtgStatus = thisevent.getStatus();
				if (mtgStatus != null && mtgStatus.getValue().equalsIgnoreCase("CANCELLED")) {
					try {
						String recurid = normalizeRecurIdForDomino(thisevent);
						int scope = recurid == null ? 1 : 0;
						Description desc = thisevent.getDescription();
						String cancelcomments = null;
						if (desc != null) {
							cancelcomments = desc.getValue();
							cancelcomments = cancelcomments.trim();
							// A blank or whitespace-only description becomes null, so no empty
							// comment is passed to cancel.
							if (cancelcomments.isEmpty())
								cancelcomments = null;
						}
						entry.cancel(cancelcomments, scope, recurid);
						// Records the database's last-modified time so the final Status carries
						// the time of this cancel.
						newModTime.setTime(cs.getDatabase().getLastModified().toJavaDate().getTime());
					} catch (NotesException e) {
						if (XLog.isLoggable(XLog.INFO))
	    					XLog.zIMPLinfo("com.pelrara.sync.dca", "HawthornCalHandler", "handleMeetingCreateOrUpdate", 176, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					// A cancelled parent ends the loop; a cancelled later VEVENT lets the loop go
					// on to the next one.
					if (i == 0)
						break;
				}
				else {
					Property sendNotices = thisevent.getProperty(X_IBM_SENDNOTICES);
					eSendNotices send = eSendNotices.dontSend;
					if (sendNotices != null) {
						if (sendNotices.getValue().equals(DO_SEND)) {
							send = eSendNotices.doSend;
						} else if (sendNotices.getValue().equals(SEND_TO_CHANGED_ONLY)) {
							send = eSendNotices.addedRemovedOnly;
						} else if (sendNotices.getValue().equals(VEVENT_IS_PLACEHOLDER)) {
							// A placeholder is only expected as the parent, and then the final
							// status comes from handleRecurringMeetingUpdate instead of a partial
							// update; on a later VEVENT it is only logged. Either way this VEVENT
							// itself is not applied.
							if (i == 0)
								bSkipPartialDataUpdate = true;
							else if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca", "HawthornCalHandler", "handleMeetingCreateOrUpdate", 204, 0, "X-IBM-SENDNOTICES=3 (parentPlaceholder) found on a VEVENT that was not first"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							continue;
						}
					}
	
					short actionTypeToUse = syncObj.getActionType();
					boolean goSendPathDontSend = false;
					// On a create in dontSend mode, checks whether the entry for m_uid exists as a
					// document; any lookup failure is swallowed and leaves calDoc null.
					if (send == eSendNotices.dontSend && m_vcal != null && actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE) {

						// For a "dont send" action we should see if there is an attendee
						// copy of the event
						Document calDoc = null;
						try {
							NotesCalendarEntry calEntry = m_notescal.getEntry(m_uid);
							calDoc = calEntry.getAsDocument(4);
							ContentStore.addDominoObject(calDoc);
						} catch (Exception e) {
						}
						// With no such document and meeting status 1, the parent takes the full
						// create path with notices off and only CHAIR attendees kept; a later
						// VEVENT ends the loop instead.
						if (calDoc == null && tssEvent.getMeetingStatus() == 1) {
							if (i == 0) {
								// if the event is not on my calendar and I'm not a participant, then do this.
								removeAllAttendees(thisevent);
								goSendPathDontSend = true;
							} else
								break;
						}
						// calDoc is released whether or not it was found.
						ContentStore.recycleDominoObject(calDoc);
						calDoc = null;
					}

					if (send == eSendNotices.dontSend && !goSendPathDontSend) {
						// dontSend normally means only a partial data update after the loop.
						bDoPartialDataUpdate = true;
						// In Hawthorn, if iCalendar property X-IBM-SENDNOTICES = 0, then manager cannot change attendees during an update.
						if (tssEvent.getMeetingStatus() == 3
								&& m_vcal != null 
								&& actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE) {
							// participant changed participation status
							String recurid = normalizeRecurIdForDomino(thisevent);
							// For a status-3 create, the reply is applied to the entry re-read by
							// m_uid with auto-send off, and the final status is later forced to a
							// sync back.
							entry = m_notescal.getEntry(m_uid);
							try {
								m_notescal.setAutoSendNotices(false);
								processMeetingReply(null, recurid, entry, thisevent);
								// we should force sync back to update place holder as there could be differences
								// because RSVP is disabled in the destination.
								bForceSyncBack = true;
							} catch (Exception e) {
								// If the reply fails, the partial update is dropped and the VEVENT
								// falls through to the full path below with notices off.
								bDoPartialDataUpdate = false;
								goSendPathDontSend = true;
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca", "HawthornCalHandler",
												"handleMeetingCreateOrUpdate", 290, 0, "Unable to process 'do not send response' participant create action - possible that there is no invite for this?", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								}
							}
						}
					} else if (send == eSendNotices.addedRemovedOnly) {
						PropertyList attendees = thisevent.getProperties("ATTENDEE"); //$NON-NLS-1$
						// Only attendee additions and removals are applied here, and the helper is
						// given newModTime.
						proccessAddedAndRemoved(thisevent, entry, attendees, false, newModTime);
					}

					if (send == eSendNotices.doSend || goSendPathDontSend) {
						// Notices are sent only for doSend; the fallback path from dontSend writes
						// the meeting without them.
						m_notescal.setAutoSendNotices(!goSendPathDontSend);
						try {
							normalizeRecurIdForDomino(thisevent);
							fixupComments(thisevent);
							processIcalForRnR(thisevent);
							replaceEncodedAddresses(thisevent);
							// A single VEVENT is written with the full calendar m_vcal; when there
							// are several, each gets its own copy of the calendar.
							if (m_vevents.size() == 1)
								entry = createOrUpdateMeetingFromVEVENT(thisevent, entry, actionTypeToUse, m_vcal, !goSendPathDontSend, newModTime, tssEvent);
							else {
								Calendar m_thisEventVcal = new Calendar(m_vcal);
								// In the copy, every VEVENT except index i is removed, unless this
								// is an update of the parent, which keeps them all. Example: with
								// three VEVENTs and i = 1, j = 2 and then j = 0 are removed.
								if (i != 0 || actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE) {
									ComponentList vevents = m_thisEventVcal.getComponents("VEVENT");
									for (int j = vevents.size() - 1; j >= 0; j--) {
										if (j != i)
											m_thisEventVcal.getComponents().remove(vevents.get(j));
									}
									// After the parent's create, later VEVENTs are written with
									// the update action type.
									if (i != 0 && actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE)
										actionTypeToUse = IActionTypes.ACTIONTYPE_UPDATE;
								}
								entry = createOrUpdateMeetingFromVEVENT(thisevent, entry, actionTypeToUse, m_thisEventVcal, !goSendPathDontSend, newModTime, tssEvent);
							}
							if (m_uid == null && m_vevents.size() > 1 && XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca", "HawthornCalHandler", "handleMeetingCreateOrUpdate", 375, 0, "Unexpexted clearing of UID (event recreated) when there are multiple VEVENTs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							// A null entry marks a failure; the loop stops when the failed VEVENT
							// is the first one actually written, which is index 0, or index 1
							// after a placeholder parent.
							if (entry == null) {
								bFailureEncountered = true;
								if (i == 0 || (bSkipPartialDataUpdate && i == 1))
									break; // whole operation has failed
							}
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.dca", "HawthornCalHandler","handleMeetingCreateOrUpdate", 393, 0, "Unexpected error in createOrUpdateMeetingFromVEVENT", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							bFailureEncountered = true;
						}
					}
				}
			}
		}
		// Any failure overrides all other results and returns Status(2, 5).
		if (bFailureEncountered) {
			if (XLog.isLoggable(XLog.WARNING))
	            XLog.zIMPLwarning("com.pelrara.sync.dca", "HawthornCalHandler","handleMeetingCreateOrUpdate", 401, 0, "Error processing iCalendar create or update"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return new Status((short) 2, (short) 5);
		}
		Status status = null;
		// A placeholder parent takes priority over a partial update.
		if (bSkipPartialDataUpdate) {
			if (bDoPartialDataUpdate && XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.dca", "HawthornCalHandler", "handleMeetingCreateOrUpdate", 415, 0, "Child VEVENTs needed partial update, but parent was a placeholder (not expected)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			status = handleRecurringMeetingUpdate(tssEvent, entry, true); // placeholder case
		} else if (bDoPartialDataUpdate) {
			status = handlePartialMeetingUpdate(tssEvent, entry);
		}
		// A missing follow-up status, or error code 103 from it, is reported as Status(1, 1).
		if (status == null || status.getErrorCode() == 103) {
			status = new Status((short) 1, (short) 1);
			if (!newModTime.after(new Timestamp(0L)) && XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.dca", "HawthornCalHandler", "handleMeetingCreateOrUpdate", 438, 0, "Returning OK even though we didnt make changes (and not sure we should have to record the sync)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// A forced sync back replaces the status with type 3 and error code 102, unless it is
		// already a ForceDeleteStatus or already has code 102.
		if (bForceSyncBack && !(status instanceof ForceDeleteStatus) && status.getErrorCode() != 102) {
			status = new Status((short) 1, (short) 1);
			status.setType((short) 3);
			status.setErrorCode((short) 102);
		} else if (status.getErrorCode() == 1 && status.getLastModifiedTime() == null) {
			if (newModTime.after(new Timestamp(0L)))
				status.setLastModifiedTime(newModTime);
			else
				status.setLastModifiedTime(new Timestamp(cs.getDatabase().getLastModified().toJavaDate().getTime()));
		}
		return status;
	}
	
	/**
	 * Keeps only attendees whose ROLE is CHAIR, so attendees with no ROLE are removed too;
	 * removals go through the full property list while the loop walks the ATTENDEE list that
	 * getProperties returns separately.
	 */
	protected void removeAllAttendees(VEvent thisevent) {
		PropertyList props = thisevent.getProperties();
		PropertyList attendeeprops = thisevent.getProperties(Property.ATTENDEE);
		if (attendeeprops != null) {
			for (int iatt=0; iatt<attendeeprops.size(); iatt++) {
				Attendee att = (Attendee)attendeeprops.get(iatt);
				Parameter role = att.getParameter(Parameter.ROLE);
				if (role == null || !role.getValue().equals("CHAIR"))
					props.remove(att);
			}
		}
	}

	/**
	 * Left empty, so no properties are copied from source to destination.
	 */
	@Override
	protected void copyMissingProps(VEvent destination, VEvent source) {
	}

	/**
	 * Returns false for every response.
	 */
	@Override
	protected boolean processResponseInDelayQueue(String comments, String recurid, String unid, String partstat) {
		return false;
	}

	@Override
	protected boolean tryToProcessNoticesOnUpdate() {
		// Required for invited meetings
		return true;
	}

	/**
	 * Answers the notice with auto-send off, accepting when transparency is 0 and tentatively
	 * accepting otherwise, then restores the earlier auto-send value; failures are logged, and the
	 * method returns true either way.
	 */
	@Override
	protected boolean processOutstandingNoticeIfWeShould(NotesCalendarNotice notice, TSSEvent tssEvent, Date recurIdFromNote) {
		// Required for invited meetings
		// While HC allows participant to update the calendar, see if there is an outstanding response for this user 
		// that does not appear to be resolved on the participant page.  If not, send it.  This is needed in case 
		// the earlier reply from the participant did not go to the manager.
		try {
			boolean restore = m_notescal.getAutoSendNotices();
			m_notescal.setAutoSendNotices(false); // no user of notice.respond
	        if (tssEvent.getTransparency() == 0)
	        	notice.accept(null);
	        else
	        	notice.tentativelyAccept(null);
			m_notescal.setAutoSendNotices(restore);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.WARNING))
		          XLog.zIMPLwarning("com.pelrara.sync.dca", "HawthornCalHandler", "processOutstandingNoticeIfWeShould", 591, 0, "Unable to process outstanding notice on device update", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return true;
	}

	/**
	 * Turns auto-send off only when X-IBM-SENDNOTICES is "0"; after the base reply it sets
	 * auto-send to true rather than back to its earlier value.
	 */
	@Override
	protected void processMeetingReply(String comments, String recurid, NotesCalendarEntry entry, Component vevent)
		throws Exception, NotesException, CAException {
		Property sendNotices = vevent.getProperty(X_IBM_SENDNOTICES);
		if (sendNotices != null && sendNotices.getValue().equals(DO_NOT_SEND))
			m_notescal.setAutoSendNotices(false);
		super.processMeetingReply(comments, recurid, entry, vevent);
		m_notescal.setAutoSendNotices(true);
	}
	
	@Override
	protected int getDomSeqNum(Document entryDoc) throws NotesException {
		// if a console user changes a participant's response, we can reflect that back before processing the update that user made.
		// so must store the max of two fields -- but the correct way to store this is sequence number
		int seq = entryDoc.getItemValueInteger("SequenceNum"); //$NON-NLS-1$
		int updateSeq = entryDoc.getItemValueInteger("UpdateSeq"); //$NON-NLS-1$
		// Example: SequenceNum 4 and UpdateSeq 6 give 6, and equal values give that value.
		return seq > updateSeq ? seq : updateSeq;
	}

	/**
	 * Returns the same Status(1, 1) value that handleMeetingCreateOrUpdate reports as success.
	 */
	@Override
	protected Status createSuccessMeetingStatusObj() {
		return new Status((short) 1, (short) 1);
	}

}
