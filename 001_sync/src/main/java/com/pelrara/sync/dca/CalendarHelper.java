package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.events.NoticeIcal;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.logging.XLog;

import java.util.Date;
import java.util.Vector;

import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesCalendarNotice;
import lotus.domino.NotesException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.RecurrenceId;

public final class CalendarHelper {
    private CalendarHelper() {}

    /**
     * Returns a DominoCnS handler appropriate to the TSSDeviceType
     * @param tssDeviceType The TSSDeviceType of the device
     * @return A handler to process the calendar events from this device, or null if none fits
     */
    public static DominoCnS getHandler(DeviceType tssDeviceType) {
        // Device checks run in this order, so a device matching more than one check gets the first
        // handler that fits; a null result means no handler applies and the caller must allow for
        // it.
        if (tssDeviceType.isOutlookEASDevice())
            return new Outlook2013CalHandler();
        else if (tssDeviceType.isOutlookSyncMLDevice())
            return new HawthornCalHandler();
        if (tssDeviceType.isAppleActiveSyncDevice())
            return new EAS16_CalHandler();
        return null;
    }

    /**
     * Look through the notices of the entry, screening out notices that have a SequenceNum item greater than the
     * specified iSeqReply (none are screened if iSeqReply == -1) and, for a recurring instance, notices that don't
     * match its RECURRENCE-ID, then respond to the remaining notices with the given PARTSTAT.
     * Cancellation notices are removed.
     * @param cs The ContentStore for the subject device
     * @param notesEntry The NC entry whose notices are to be processed
     * @param vevent The outgoing event reply for which the accompanying notice is to be found
     * @param PartStat The PARTSTAT for the reply
     * @param comments the COMMENTS for the reply
     * @param iSeqReply the sequence number of this reply
     * @param onlyCountReschedules when true, only reschedule (type "U") notices are counted as processed
     * @return true if at least one counted notice was processed
     */
    public static boolean findAndProcessNotice(ContentStore cs, NotesCalendarEntry notesEntry, Component vevent,
                                               String PartStat, String comments, int iSeqReply, boolean onlyCountReschedules) throws NotesException, Exception, CAException {
        boolean bHasRecurid = false;
        int numNoticesProcessed = 0;

        @SuppressWarnings("unchecked")
        Vector<NotesCalendarNotice> vtns = notesEntry.getNotices();
        // A null vevent leaves bHasRecurid false, so no recurrence screening is done.
        if (null != vevent)
            bHasRecurid = vevent.getProperty("RECURRENCE-ID") != null;

        for (int i = 0; i < vtns.size(); i++) {
            NotesCalendarNotice tn = vtns.get(i);
            lotus.domino.Document doc = null;
            try {
                doc = tn.getAsDocument();

                int iSeqNotice = doc.getItemValueInteger("SequenceNum");
                String reschWhich = doc.getItemValueString("RescheduleWhich");
                String noticeType = doc.getItemValueString("NoticeType");
                // Notice types "S" and "C" are removed before any sequence or recurrence check, so
                // they are never answered and never counted.
                if (noticeType != null && (noticeType.equalsIgnoreCase("S") || noticeType.equalsIgnoreCase("C"))) {
                    // silently remove cancellations
                    tn.removeCancelled();
                    continue;
                }
                // A value of -1 turns off sequence screening, so notices of any sequence number
                // are answered.
                if (iSeqReply != -1 && iSeqNotice > iSeqReply) {
                    continue; // We're not expecting a response to this notice yet
                }
                if (bHasRecurid && vevent != null) {
                    // A reschedule that applies to all instances is not answered from the reply of
                    // a single recurring instance.
                    if (reschWhich.equals("1")) // ALL instances are being rescheduled
                        continue;
                    Date notices_rec = cs.getFieldAsDate(doc, "RescheduleInstanceDates");
                    RecurrenceId pNoticeRecur = (RecurrenceId)vevent.getProperty("RECURRENCE-ID");
                    DateTime dtNotice = new DateTime(notices_rec);
                    // The instance date of the notice must equal the reply's RECURRENCE-ID; when
                    // it does not, a reschedule-all notice ("2") can still match on its repeat
                    // instance date.
                    if (!pNoticeRecur.getDate().equals(dtNotice)) {
                        // check reschedule-all case
                        if (!reschWhich.equals("2") ||
                            !pNoticeRecur.getDate().equals(new DateTime(cs.getFieldAsDate(doc, "RepeatInstanceDates"))))
                            continue;
                    }
                }
                // only pass the comments on if this notice matches up with the sync reply
                boolean bUseComments = (iSeqNotice == iSeqReply);
                // A NotesException from any response or from the correlator step is logged and the
                // notice is skipped; other exceptions, including an unexpected PartStat, escape
                // the loop.
                try {
                    if ("ACCEPTED".equalsIgnoreCase(PartStat))
                        tn.accept(bUseComments?comments:null);
                    else if ("TENTATIVE".equalsIgnoreCase(PartStat)) {
                        // fall back to a plain accept if a tentative accept is refused
                        try {
                            // If the tentative response throws a NotesException, a plain accept is
                            // sent with the same comments instead.
                            tn.tentativelyAccept(bUseComments?comments:null);
                        } catch(lotus.domino.NotesException ne) {
                            tn.accept(bUseComments?comments:null);
                        }
                    } else if ("DECLINED".equalsIgnoreCase(PartStat))
                        tn.decline(bUseComments?comments:null, true);
                    else
                        throw new Exception("Unexpected action " + PartStat + ".");

                    // register a correlator so the response can be matched to the calendar event
                    String unid = doc.getUniversalID();
                    String calEventUnid = doc.getItemValueString("ApptUNID");

                    NoticeObject meetingCorrelator = new NoticeObject(cs.getCafSession().getUserId(), NoticeObject.NoticeType.meetingResponseCorrelator, calEventUnid);
                    // The correlator is registered only when a long GUID exists for the notice
                    // UNID under this account; otherwise the notice still counts as processed.
                    SelectLGUIDFromGUID.ResultRow rr = SyncDataStore.getInstance().getLongFromGUID(unid, cs.getCafSession().getAccountID(), ActionConstants.FIELD_TYPE_EMAIL_ID);
                    if ( rr != null) {
                        meetingCorrelator.setNoticeCorrelationLGUID(rr.lguid);
                        NoticeManager.getInstance().addNotice(meetingCorrelator, false);
                    }

                    // Optionally count only reschedule notices
                    if (!onlyCountReschedules || "U".equalsIgnoreCase(noticeType)) {
                        numNoticesProcessed++;
                    }
                }
                catch(lotus.domino.NotesException ne) {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.dca", "CalendarHelper", "findAndProcessNotice", 244, 0, "Skipping the processing of notice " + tn.getUNID(), ne);
                }
            }
            finally {
                // The notice document is recycled after every iteration, including skipped ones,
                // to free the Domino backend object.
                if (doc != null) {
                    doc.recycle();
                    doc = null;
                }
            }
        }
        // The notices vector is recycled once all of its notices are handled, whether or not any
        // matched.
        notesEntry.recycle(vtns);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca", "CalendarHelper", "findAndProcessNotice", 259, 0, "Processed " + numNoticesProcessed + " notices that appeared to match the outgoing reply.");
        }
        return (numNoticesProcessed > 0);
    }

    /**
     * Returns the DESCRIPTION of the first VEVENT in the iCalendar text, "" when it has no
     * description, or a fixed error text when parsing fails.
     */
    public static String getIcalDescription(String ical) {
        Component c = null;
        Calendar calendar = null;
        try {
            calendar = NoticeIcal.getICal4JCalFromIcal(ical);
            c = calendar.getComponent("VEVENT");
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca", "CalendarHelper", "getIcalDescription", 282, 0, "Error procssing iCalendar with iCal4J.)",e);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca", "CalendarHelper", "getIcalDescription", 283, 0, "iCalendar content was: " + ical);
            return "Error extracting meeting details";
        }

        // This throws a NullPointerException when the calendar parses but holds no VEVENT, because
        // that path is outside the try block.
        Description desc = (Description) c.getProperty("DESCRIPTION");
        if (desc == null) return "";
        return desc.getValue();
    }

    /**
     * Sends the same response with the same comments to every outstanding invitation of the
     * notice, and returns false when there are none.
     */
    @SuppressWarnings("unchecked")
    public static boolean processMultipleInvitations(NotesCalendar Nc, String unid, String comments, String PartStat) throws NotesException {
        // Respond to every outstanding invitation of the notice with the given PARTSTAT
        NotesCalendarNotice notice = Nc.getNoticeByUNID(unid);
        Vector<NotesCalendarNotice> Invitations = null;
        try {
            Invitations = notice.getOutstandingInvitations();
            for (int i = 0; i < Invitations.size(); i++) {
                // An unrecognised PartStat makes the loop send no response, yet the method still
                // returns true when invitations exist.
                if ("declined".equalsIgnoreCase(PartStat)) {
                    Invitations.get(i).decline(comments, true);
                }
                else if ("accepted".equalsIgnoreCase(PartStat)) {
                    Invitations.get(i).accept(comments);
                }
                else if ("tentative".equalsIgnoreCase(PartStat)) {
                    Invitations.get(i).tentativelyAccept(comments);
                }
            }

            if (Invitations.isEmpty()) return false;

            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca", "CalendarHelper", "processMultipleInvitations", 331, 0, "findAndProcessNoticeOnInvite processed a " + PartStat + " for notice with UNID " + unid);

            return true;
        }
        finally {
            // The invitations vector is recycled even when a response throws, so the Domino
            // objects are freed on every path.
            if (Invitations != null)
                notice.recycle(Invitations);
        }
    }

}
