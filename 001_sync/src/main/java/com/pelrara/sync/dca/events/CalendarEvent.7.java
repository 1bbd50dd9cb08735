package com.pelrara.sync.dca.events;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lotus.domino.Document;

import org.apache.commons.lang.StringUtils;

/**
 * Filters calendar notice documents down to the ones still current; the rest go through
 * markNoticeOOD, which is also given latestNotices and oodUNIDs for every call except the
 * older-single-notice case.
 */
public class CalendarEvent extends Event implements Cloneable {

    /**
     * Given a list of calendar notice documents, this function will determine which should be
     * marked out-of-date.  An out-of-date (OOD) notice is a notice that should be ignored for whatever
     * reason. The reason and the list of possible reasons can be complex.
     * @param noticeDocs the list of calendar notice documents to check for OOD.
     * @param remove to remove invites.
     * @param seqData the sequence data of the event per instance date.
     * @param repeats if processing repeating instances.
     * @return the list of notices that are still current.
     *
     */
    public static List<Document> removeOODNotices(ContentStore cs, List<Document> noticeDocs, boolean remove, List<String> oodUNIDs, Map<Date, EventInstanceSeqData> seqData, boolean repeats, boolean markOOD) {
        // Returned even when an exception aborts processing, so a failure partway yields whatever
        // notices were accepted up to that point rather than an error.
        List<Document> latestNotices = new ArrayList<>();

        try {
            // A null or empty notice list falls through to the log-only branch and an empty result
            // is returned.
            if (null != noticeDocs && !noticeDocs.isEmpty()) {
                // Highest sequence number seen on an "all instances" change, or on a single
                // notice; used to discard subset and single notices that an all-instances change
                // has since superseded.
                int maxAllInstanceSeqNumber = 0;
                int maxAllUpdateSeqNumber = 0;

                // List keeping track of each instance date and the corresponding SeqPair
                Map<Date, SeqPair> noticeList = new HashMap<Date, SeqPair>();
                // Holds the current all-instances notices that share one sequence number; replaced
                // whenever a cancel, uninvite or higher-sequence all-instances notice arrives.
                SeqPair allInstances = null; // Track instance that update all notices.

                // utility lists for handling subset WHENs
                List<Document> thisAnd = new ArrayList<Document>();
                // PostedDate of the latest all-instances uninvite; a later all-instances invite
                // posted after it restarts the series, while any cancel or uninvite resets it
                // first.
                Date allUninviteFound = null; // a date that indicates uninvites were found for all instance dates
                // Only built when repeats is true; elsewhere a null here disables both the
                // invite-date accumulation and the partial-overlap reclassification.
                Set<Date> accumulateInviteRepeatDates = repeats ? new HashSet<Date>() : null;

                // The last notice in the list serves as the reference sequence when deciding
                // whether a displaced single notice is older; a null last element counts as
                // sequence 0.
                Document lastDoc = noticeDocs.get(noticeDocs.size() - 1);
                int lastNoticeSeq = (lastDoc != null ? cs.getFieldAsInteger(lastDoc, "SequenceNum") : 0);

                Iterator<Document> noticeItr = noticeDocs.iterator();
                // Each notice is handled inside its own try, so a failure on one document is
                // logged and the loop moves on to the next.
                while (noticeItr.hasNext()) {
                    try {
                        Document noticeDoc = noticeItr.next();
                        int seqValue = cs.getFieldAsInteger(noticeDoc, "SequenceNum");
                        int updateSeqValue = cs.getFieldAsInteger(noticeDoc, "UpdateSeq");
                        if(XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 3981, 0, "NoticeToProcess unid: "+noticeDoc.getUniversalID()+", seqnumbers: " + seqValue
                                              +", "+updateSeqValue);
                        }
                        String noticeType = cs.getFieldAsString(noticeDoc, "NoticeType");
                        // Notice types are matched case-insensitively: "S" uninvite/remove, "I"
                        // invite, "C" cancel; "U", "E" and "N" are the other processed types.
                        boolean isRemove = "S".equalsIgnoreCase(noticeType);
                        boolean isInvite = "I".equalsIgnoreCase(noticeType);
                        boolean isCancel = "C".equalsIgnoreCase(noticeType);
                        boolean hasCalendarDateTime = cs.hasField(noticeDoc, "CalendarDateTime");

                        String orgStatus = cs.getFieldAsString(noticeDoc, "ORGStatus");
                        // filter by CSFlags
                        String csFlags = cs.getFieldAsString(noticeDoc, "$CSFlags");
                        // A notice is considered only if $CSFlags is absent or contains 'w' or
                        // 'm'. Update-like notices and uninvites with ORGStatus "2" must also lack
                        // ILNT_OODNotice, whereas cancels, invites and uninvites with ORGStatus
                        // "5" are always examined.
                        if ((null == csFlags || StringUtils.containsAny(csFlags, "wm")) && //
                            ((// process
                              "U".equalsIgnoreCase(noticeType) ||
                              "E".equalsIgnoreCase(noticeType) ||
                              "N".equalsIgnoreCase(noticeType) ||
                              (isRemove && "2".equals(orgStatus))
                             ) &&
                             !cs.hasField(noticeDoc, "ILNT_OODNotice")
                            ||
                            isCancel || // process cancel
                            isInvite || // process invites for out-of-date detection
                            (isRemove && "5".equals(orgStatus)))) {

                            String typeChange = cs.getFieldAsString(noticeDoc, "RescheduleWhich");
                            List<Date> noticeReschedInstanceDates = null;

                            // Without RescheduleInstanceDates the notice falls to the
                            // single-notice branch at the end, because typeChange is cleared to
                            // null.
                            if (!cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                // no instances or see allinstances option.
                                typeChange = null;
                            } else {
                                noticeReschedInstanceDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                // an "all instances" invite that only partly overlaps the dates of earlier invites
                                // is handled as a change to a subset of the instances.
                                // NOTE: this is a best effort, since notices may arrive out of order.
                                if (isInvite &&
                                    "1".equals(typeChange) &&
                                    null != accumulateInviteRepeatDates && // only set when processing repeats
                                    !noticeReschedInstanceDates.containsAll(accumulateInviteRepeatDates) &&
                                    !Collections.disjoint(noticeReschedInstanceDates, accumulateInviteRepeatDates)) {
                                    typeChange = "3";
                                }
                            }

                            // Confirmation notices are checked against the native layer first; a
                            // confirmation whose invite is already applied is marked out of date.
                            if ("N".equalsIgnoreCase(noticeType)) {//Confirmation notice
                                //check if invite is applied, if yes then set confirmation out of date 
                                int noteId = ContentStore.getIntNoteId(noticeDoc);
                                // A note id of 0 means the applied state cannot be checked, so the
                                // confirmation is marked out of date rather than kept.
                                if (0 == noteId) {
                                    //unable to get note id to determine if invite is applied, therefore set out of date
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4044, 0, "Unable to get noteID.  Marking confirmation out of date");
                                    }
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                    continue;
                                } else {
                                    int status = Dispatch.getNativeAccess().isNoticeApplied(cs.getServerName(), cs.getDatabaseName(), ContentStore.getIntNoteId(noticeDoc),
                                            cs.getFieldAsString(noticeDoc, "ApptUNID"));
                                    // Any non-zero status from isNoticeApplied marks the
                                    // confirmation out of date.
                                    if (0 != status) {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4053, 0, "Marking confirmation as out of date to prevent ghosting");
                                        }
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        continue;
                                    }
                                }
                            }

                            // Compare the notice against the sequence data of the event
                            if (null != seqData && !isCancel) {
                                EventInstanceSeqData childSeqData = null;
                                EventInstanceSeqData maxSeqData = null;

                                if (repeats) {
                                    // For repeating events the notice is looked up by its
                                    // RepeatInstanceDates value; a notice without that field gets
                                    // no child data and is compared only through maxSeqData.
                                    Date selectedDateOrigDate = cs.getFieldAsDate(noticeDoc, "RepeatInstanceDates");
                                    if (null != selectedDateOrigDate) {
                                        childSeqData = seqData.get(selectedDateOrigDate);
                                        // When the instance is unknown, or is
                                        // declined/delegated/canceled and the notice is neither an
                                        // uninvite nor an invite, the highest-sequence instance
                                        // among the rescheduled dates is used instead.
                                        if (null == childSeqData || (childSeqData.isDeclinedDelegatedOrCanceled() && !isRemove && !isInvite)) {
                                            if (cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                                List<Date> noticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                                int maxSeqValue = ((null == childSeqData) ? 0 : childSeqData.getSeqNum());
                                                for (Date dateToCheck : noticeDates) {
                                                    EventInstanceSeqData currentSeqData = seqData.get(dateToCheck);
                                                    if (null != currentSeqData) {
                                                        int currentMaxSeqValue = currentSeqData.getSeqNum();
                                                        if (currentMaxSeqValue > maxSeqValue) {
                                                            maxSeqValue = currentMaxSeqValue;
                                                            maxSeqData = currentSeqData;
                                                        }
                                                    }
                                                }
                                                // Once a higher instance is found, childSeqData is
                                                // cleared so the maxSeqData comparison in the else
                                                // branch is applied.
                                                if (null != maxSeqData) {
                                                    childSeqData = null;
                                                }
                                            }
                                        }
                                    }
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4111, 0, "repeating instance for seqData: " + selectedDateOrigDate);
                                    }
                                } else {
                                    // Non-repeating events keep their sequence data under the
                                    // epoch date key.
                                    childSeqData = seqData.get(new Date(0L));
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4117, 0, "non-repeat seqData");
                                    }
                                }

                                if (null != childSeqData) {
                                    boolean noticeOOD[] = {false,false}; // out-of-date unknown

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4122, 0, "Seq data for instance: " + childSeqData.toString());
                                    }

                                    // A notice whose sequence and update sequence both match the
                                    // instance exactly is an uninvite or invite for the current
                                    // state; it is dropped only when an action was already taken,
                                    // or for repeats when it was posted before the instance.
                                    if ((isRemove || isInvite) &&
                                        (seqValue == childSeqData.getSeqNum() && updateSeqValue == childSeqData.getUpdateSeqNum())) {
                                        if (isInvite && !repeats) { // repeating handled below
                                            if (cs.hasField(noticeDoc, "RespActTaken") ||
                                                (cs.hasField(noticeDoc, "ILNT_Action") && !"ERROR".equals(cs.getFieldAsString(noticeDoc, "ILNT_Action")))) {
                                                // an action was already taken on this invite
                                                markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                                // also mark the other current notices, in reverse order
                                                if (null != latestNotices) {
                                                    // Iterates from the end because markNoticeOOD
                                                    // receives latestNotices and may remove entries from
                                                    // it.
                                                    for (int i = latestNotices.size() - 1; i >= 0; i--) {
                                                        markNoticeOOD(cs, latestNotices.get(i), remove, latestNotices, oodUNIDs, true, markOOD);
                                                    }
                                                }
                                                continue;
                                            }
                                        } else if (isRemove && repeats) {
                                            Date noticePostedDate = cs.getFieldAsDate(noticeDoc, "PostedDate");
                                            if (cs.hasField(noticeDoc, "RescheduleInstanceDates")) {
                                                List<Date> noticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                                boolean removeMarkedOOD = false;
                                                for (Date noticeDate : noticeDates) {
                                                    EventInstanceSeqData childThisDate = seqData.get(noticeDate);
                                                    // Any rescheduled date whose instance was posted
                                                    // after this uninvite makes the uninvite out of
                                                    // date; missing posted dates never trigger this.
                                                    if (null != childThisDate && null != noticePostedDate && null != childThisDate.getPostedDate() && noticePostedDate.before(childThisDate.getPostedDate())) {
                                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                                        removeMarkedOOD = true;
                                                        break;
                                                    }
                                                }
                                                if (removeMarkedOOD) {
                                                    continue;
                                                }
                                            }
                                        }
                                    } else {
                                        noticeOOD = seqOODCheck(seqValue, updateSeqValue, noticeType, latestNotices,
                                                                 noticeReschedInstanceDates, cs, childSeqData, hasCalendarDateTime, seqData, repeats);
                                        // seqOODCheck returns two flags; non-repeating events need
                                        // only the first, repeating events need both.
                                        if (noticeOOD[0] && (!repeats || noticeOOD[1])) {
                                            if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4194, 0, "mark has no calendardatetime based on seq numbers");
                                            }
                                            markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                            continue;
                                        }
                                    }
                                } else {
                                    // Applies only to notices without CalendarDateTime, when the
                                    // highest instance found has both sequence numbers at or above
                                    // the notice's.
                                    if (!hasCalendarDateTime && null != maxSeqData &&
                                        maxSeqData.getSeqNum() >= seqValue && maxSeqData.getUpdateSeqNum() >= updateSeqValue) {
                                        if (XLog.isLoggable(XLog.FINE)) {
                                            XLog.zIMPLfine("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4206, 0, "Use maxSeqData: " + maxSeqData.toString());
                                        }
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        continue;
                                    }
                                }
                            }

                            // Handle the notice by the instances the change applies to
                            if ("0".equals(typeChange)) {
                                // An individual-instance notice older than the current
                                // all-instances notice is superseded.
                                if (null!=allInstances && seqValue < allInstances.getSeqNum()) { // all instance supersedes this one.
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);

                                } else {// make sure this one has a higher seqnumber than the previously created doc

                                    // Only the first rescheduled date keys noticeList, so a notice
                                    // spanning several dates is tracked under its first one.
                                    List<Date> datesNotice = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                    // if there is only one date instance, only want to compare that one, not the sub-set list
                                    Date dateInstance = datesNotice.get(0); 

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4227, 0, "Dateinstance: " + dateInstance);
                                    }

                                    if (noticeList.containsKey(dateInstance)) {
                                        SeqPair instanceData = noticeList.get(dateInstance);
                                        // A higher sequence for the same date replaces every
                                        // document held for it; the displaced ones are reported
                                        // with the flag set only when this notice is an uninvite.
                                        if (seqValue > instanceData.getSeqNum()) {
                                            // Mark older documents as out of date
                                            for( Document oodDoc : instanceData.getDoc() ) {
                                                markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, isRemove, markOOD);
                                            }

                                            // Replace the SeqPair for this instance date with the latest notice
                                            noticeList.put(dateInstance, new SeqPair(seqValue, noticeDoc));
                                            latestNotices.add(noticeDoc);

                                        } else if (seqValue == instanceData.getSeqNum()) {
                                            // With equal sequence, a cancel or uninvite marks the
                                            // earlier documents for that date out of date, but the
                                            // new notice still joins the group.
                                            if (isCancel || isRemove) {
                                                for( Document oodDoc : instanceData.getDoc() ) {
                                                    markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                                }
                                            }
                                            // Multiple documents with same instance date and seq number implies rescheduled to multiple
                                            // instances.  Add the document to the seqNum pair
                                            instanceData.addDoc(noticeDoc);
                                            latestNotices.add(noticeDoc);

                                        } else {
                                            // Otherwise mark this one as out of date
                                            markNoticeOOD(cs, noticeDoc, remove, latestNotices,  oodUNIDs, false, markOOD);
                                        }

                                    } else {
                                        // Instance date not present, add to the list with the associated SeqPair
                                        noticeList.put(dateInstance, new SeqPair(seqValue, noticeDoc));
                                        latestNotices.add(noticeDoc);
                                    }
                                }
                            } else if ("1".equals(typeChange)) {
                                // maxAllInstanceSeqNumber from instances subsets
                                maxAllInstanceSeqNumber = seqValue > maxAllInstanceSeqNumber ? seqValue : maxAllInstanceSeqNumber;
                                boolean removeOlderSeqPairs = false;
                                // a sequence number not above the update sequence number indicates an update
                                boolean isUpdate = seqValue <= updateSeqValue;

                                // clear the possible earlier subsets of all instances
                                // or a new invite for wholes series
                                if (isCancel || isRemove) {
                                    removeOlderSeqPairs = true;
                                    allUninviteFound = null; // reset all uninvite found logic since we found a cancel or uninvite

                                    if (isRemove) {
                                        allUninviteFound =  cs.getFieldAsDate(noticeDoc, "PostedDate");
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4282, 0, "all uninvitefound " + allUninviteFound);
                                        }
                                    }
                                    if (null != allInstances) {
                                        for (Document oodDoc: allInstances.getDoc()) {
                                            markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                        }
                                    }
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);

                                // Need to check if this is the first all instances we have seen
                                } else if (allInstances == null) {
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);
                                    removeOlderSeqPairs = true;
                                } else if (allUninviteFound != null && isInvite && allUninviteFound.before(cs.getFieldAsDate(noticeDoc, "PostedDate"))) {
                                    allUninviteFound = null;
                                    for (Document oodDoc: allInstances.getDoc()) {
                                        markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, true, markOOD);
                                    }
                                    allInstances = new SeqPair(seqValue, noticeDoc);
                                    latestNotices.add(noticeDoc);
                                    removeOlderSeqPairs = true;

                                } else if ( !isUpdate ) {

                                    if (seqValue > allInstances.getSeqNum()) {
                                        // Mark older documents as out of date
                                        for( Document oodDoc : allInstances.getDoc() ) {
                                            markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                        }

                                        allInstances = new SeqPair(seqValue, noticeDoc);
                                        latestNotices.add(noticeDoc);
                                        removeOlderSeqPairs = true;
                                    } else if (seqValue == allInstances.getSeqNum()) {
                                        // Multiple documents with same instance date and seq number implies rescheduled to multiple
                                        // instances.  Add the document to the seqNum pair
                                        allInstances.addDoc(noticeDoc);
                                        latestNotices.add(noticeDoc);
                                    } else {
                                        // Otherwise mark this one as out of date
                                        markNoticeOOD(cs, noticeDoc, remove, latestNotices,  oodUNIDs, false, markOOD);
                                    }
                                } else {
                                    // isUpdate case
                                    allInstances.addDoc(noticeDoc);
                                    latestNotices.add(noticeDoc);
                                }

                                // An all-instances change clears earlier per-date notices: a
                                // cancel or uninvite clears all of them, otherwise only those with
                                // a lower sequence.
                                if (removeOlderSeqPairs) {
                                    Iterator<Map.Entry<Date, SeqPair>> iterator = noticeList.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<Date, SeqPair> entry = iterator.next();
                                        SeqPair pair = entry.getValue();
                                        if (isCancel || isRemove || seqValue > pair.getSeqNum()) {
                                            for ( Document oodDoc : pair.getDoc() ) {
                                                markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, isCancel || isRemove, markOOD);
                                            }
                                            // Removing through the iterator avoids a
                                            // ConcurrentModificationException while the map is
                                            // being walked.
                                            iterator.remove();
                                        }
                                    }
                                }

                            } else if ("2".equals(typeChange) || "3".equals(typeChange) ) {
                                // Subset changes older than the latest all-instances sequence are
                                // out of date; equal sequences are kept.
                                if( maxAllInstanceSeqNumber > seqValue ) {
                                    markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                } else {
                                    boolean add = true;

                                    if( !thisAnd.isEmpty() ) {
                                        Iterator<Document> iterator = thisAnd.iterator();
                                        while( iterator.hasNext() ) {
                                            Document docThis = iterator.next();
                                            int existingSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                                            List<Date> currentNoticeDates = cs.getField(noticeDoc, "RescheduleInstanceDates").getValues();
                                            List<Date> existingNoticeDates = cs.getField(docThis, "RescheduleInstanceDates").getValues();

                                            // A newer subset covering all dates of an existing one
                                            // replaces it; an older subset fully covered by an
                                            // existing one is dropped. Partial overlaps keep both.
                                            if( seqValue > existingSeqNum && currentNoticeDates.containsAll(existingNoticeDates)) {
                                                markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                                                iterator.remove();

                                            } else if( seqValue < existingSeqNum && existingNoticeDates.containsAll(currentNoticeDates)) {
                                                markNoticeOOD(cs, noticeDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                                add = false;
                                                break;
                                            }
                                        }
                                    }

                                    if( add ){
                                        thisAnd.add(noticeDoc);
                                        latestNotices.add(noticeDoc);
                                    }
                                }
                            } else {
                                if(XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4422, 0, "Single seqnumbers: " + seqValue+", "+updateSeqValue);
                                }

                                // A single notice is newer only when both sequence numbers are at
                                // least the running maxima; a tie counts as newer.
                                if (seqValue >= maxAllInstanceSeqNumber && updateSeqValue >= maxAllUpdateSeqNumber) {
                                    maxAllInstanceSeqNumber = seqValue;
                                    maxAllUpdateSeqNumber = updateSeqValue;

                                    if (!latestNotices.isEmpty()) {
                                        if(XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4431, 0, "New notice is more current");
                                        }
                                        // The oldest accepted notice is displaced but only marked
                                        // out of date when its sequence is below the last notice's
                                        // or it is an uninvite; otherwise it just leaves the
                                        // result.
                                        Document oodNotice = latestNotices.remove(0);
                                        // mark the displaced notice out of date if it is older than the last notice or an uninvite
                                        if ( lastNoticeSeq > cs.getFieldAsInteger(oodNotice, "SequenceNum") ||
                                             "S".equalsIgnoreCase(cs.getFieldAsString(oodNotice, "NoticeType")) ) {
                                            markNoticeOOD(cs, oodNotice, remove, latestNotices, oodUNIDs, false, markOOD);
                                        }
                                    }
                                    latestNotices.add(noticeDoc);
                                } else {
                                    if(XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4452, 0, "Current notice is older");
                                    }
                                    // Passes null lists, so an older single notice is neither
                                    // taken out of latestNotices nor recorded in oodUNIDs.
                                    markNoticeOOD(cs, noticeDoc, remove, null, null, false, markOOD);
                                }
                            }

                            // Remember the instance dates covered by the invites seen so far.
                            if ( isInvite && null != accumulateInviteRepeatDates && null != noticeReschedInstanceDates) {
                                // Accumulated after handling, so the overlap test at the top only
                                // sees invites that came before the current one.
                                accumulateInviteRepeatDates.addAll(noticeReschedInstanceDates);
                            }
                        }

                    } catch (Exception e) {
                        if(XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4468, 0, "Error getting notice, will try to continue", e);
                        }
                    }
                }

                // Final pass: subsets seen before a later all-instances notice raised the maximum
                // are now out of date.
                if(!thisAnd.isEmpty() && maxAllInstanceSeqNumber > 0) {
                    Iterator<Document> itr = thisAnd.iterator();
                    while(itr.hasNext()) {
                        Document docThis = itr.next();
                        int thisSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                        if( maxAllInstanceSeqNumber > thisSeqNum ) {
                            markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                            itr.remove();
                        }
                    }
                }

                // Subsets still standing are compared with per-date notices; a per-date notice
                // with a lower sequence on any covered date is out of date.
                if( !thisAnd.isEmpty() && !noticeList.isEmpty()) {
                    for (Document docThis : thisAnd) {
                        int thisSeqNum = cs.getFieldAsInteger(docThis, "SequenceNum");

                        List<Date> thisDates = cs.getField(docThis, "RescheduleInstanceDates").getValues();

                        // A subset stays marked as an override only if every date has a
                        // higher-sequence per-date notice; any missing date, equal sequence or
                        // replaced entry clears it.
                        boolean overrideOfAllInstances = true;
                        for (Date thisDate : thisDates) {
                            SeqPair pair = noticeList.get(thisDate);
                            if (null != pair) {
                                if ( thisSeqNum > pair.getSeqNum() ) {
                                    overrideOfAllInstances = false;
                                    for( Document oodDoc : pair.getDoc() ) {
                                        markNoticeOOD(cs, oodDoc, remove, latestNotices, oodUNIDs, false, markOOD);
                                    }
                                    // Removing during the for-each over thisDates is safe since
                                    // the loop walks the subset's dates, not the map.
                                    noticeList.remove(thisDate);
                                     if (noticeList.isEmpty()) {
                                        break;
                                    }
                                } else if( thisSeqNum == pair.getSeqNum() ) {
                                    overrideOfAllInstances = false;
                                }
                            } else {
                                overrideOfAllInstances = false;
                            }
                        }

                        // if all instances is somehow still active but it's not the latest all instances
                        if( overrideOfAllInstances ) {
                            markNoticeOOD(cs, docThis, remove, latestNotices, oodUNIDs, false, markOOD);
                        }
                        // Once every per-date notice is consumed there is nothing left to compare,
                        // so remaining subsets are kept unexamined.
                        if( noticeList.isEmpty() ) {
                            break;
                        }
                    }
                }
            } else if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 3954, 0, "No notices returned");
            }
        } catch (Exception err) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "removeOODNotices", 4536, 0, "Error processing unprocessed notices", err);
            }
        }
        return latestNotices;
    }

}
