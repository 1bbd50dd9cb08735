package com.pelrara.sync.dca;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteInvInfo;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.fieldmap.Converter;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.dca.template.MailFinalize;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import lotus.domino.Document;

public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {

    private boolean deleteButPending = false;

    /**
     * Returns the UNID of the event's existing or newly created ghost, or null when there is no
     * event, no ghost was needed, or creation failed. Every exception is logged and swallowed, so
     * the caller only sees the return value.
     */
    private String createGhostDocIfNeeded(Document notice, ContentStore cs, String apptunid, int onDevice, SyncObjStore syncObjStore,
            Document parentDoc) {

        Document event = null;
        String createdGhostUNID = null;
        String inputNoticeType = "";
        String rescheduleWhich = "";
        String ghostPendingUNID = null;

        try {

            /*
             * Creates a ghost doc for the event if it doesn't already exist and the
             * event is not on the calendar. An invalid or deleted existing ghost has
             * its linkage removed from the event first.
             */
            boolean onCalendar = true;

            // grab the event we're processing, will either be the notice input, or
            // the parent document
            if (!apptunid.equals(cs.getGUID(notice))) {
                event = parentDoc;
                // if processing a child, get the notice type of the child document for
                // further comparison..
                inputNoticeType = cs.getFieldAsString(notice, "NoticeType");
                rescheduleWhich = cs.getFieldAsString(notice, "RescheduleWhich");
            } else {
                event = notice;
            }

            // A missing or deleted event ends processing, and no ghost UNID is returned.
            if (null == event || cs.isDeleted(event)) {
                {
                    if (XLog.isLoggable(XLog.FINEST)) {

                        XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4285,
                                0, "No parent document found.", apptunid);
                    }
                }
                return null;
            }

            ghostPendingUNID = syncObjStore.getUnid(EventUtil.getGhostDocDBKey(apptunid));

            createdGhostUNID = cs.getFieldAsString(event, "ILNT_GhostUNID");

            // fall back to the ghost UNID recorded in the store so another ghost doc
            // is not created
            if (null == createdGhostUNID && null != ghostPendingUNID) {
                createdGhostUNID = ghostPendingUNID;
            }

            if (null != createdGhostUNID) {
                // if ghost is null, invalid, or deleted, need to remove it from
                // deleted item registry and from the parent doc
                Document existingGhost = cs.getDocumentByGUID(createdGhostUNID);
                // A "D" (deleted) notice on the event also forces removal of an otherwise valid
                // ghost.
                if (null == existingGhost || !existingGhost.isValid() || cs.isDeleted(existingGhost)
                        || !cs.hasField(existingGhost, "ILNT_GhostInviteUNID")
                        || "D".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))) {
                    try {
                        // wipe out the reference to ghost doc from the existing
                        // document
                        if (cs.hasField(event, "ILNT_GhostUNID")) {
                            cs.removeField(event, "ILNT_GhostUNID");
                            deleteButPending = true;
                            cs.updateDocument(event);
                        }
                        
                        // remove the item from the deleted-item-registry
                        if (null!=ghostPendingUNID){
                            try {
                                DeleteInvInfo.execute(cs.getCafSession().getAccountID(), EventUtil.getGhostDocDBKey(apptunid));
                            }
                            catch (DBConnectionsAllUsedException e) {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4209, 0, e);
                                }
                            }
                            catch (PersistenceException e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4213, 0, e);
                                }
                            }
                        }

                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4217,
                                    0, "Removing linkage from parent for ghost document " + createdGhostUNID);
                        }

                        // Cleared before the delete is attempted, so a failed delete, which the
                        // empty catch swallows, still leaves this call treating the event as
                        // having no ghost.
                        createdGhostUNID = null;
                        // delete the ghost because it is invalid or null
                        cs.deleteDocument(existingGhost, true, false);

                    } catch (Exception e) {
                    }
                }
                // Runs whether or not the ghost was deleted above, and also when the lookup
                // returned null.
                cs.closeDocument(existingGhost);
            }
            // If this is a local ics invitation generated by notes, don't create an
            // initial ghost/location note.
            if (!Configuration.NTS_CALENDAR_INITIAL_GHOST_NOTES_ICS.getBoolean() 
                    && EventUtil.isInvitationICSGeneratedByNotes(cs, event)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4235, 0, "Skipping initial ghosting for ICS Invitation created by Notes");
                }
            // if at this point there is no ghost and it's not a deleted notice then
            // determine if it's a candidate for ghosting
            } else if (null == createdGhostUNID && !"D".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))) {
                Date purgeDate = cs.getFieldAsDate(event, "$NoPurge");
                // only events not purged within the last two days
                if (null == purgeDate || purgeDate.getTime() > System.currentTimeMillis()
                        - 172800000L) {
                    boolean isRepeating = EventUtil.isRepeating(event, cs);

                    // Ghosting is only considered for repeating events when onDevice is 0. A
                    // repeating event with a nonzero onDevice stays on the calendar.
                    if (isRepeating && 0 == onDevice) {
                        // No ghost for repeating meetings when the notice is an S
                        // notice with rescheduleWhich 1, when ILNT_Action is Cancel,
                        // or when it is an Appointment with a busy priority that is
                        // not an I or L notice.

                        if ("S".equalsIgnoreCase(inputNoticeType) && "1".equals(rescheduleWhich)
                                || "CANCEL".equalsIgnoreCase(cs.getFieldAsString(event, "ILNT_Action"))) {
                            onCalendar = true;
                        } else if ("Appointment".equalsIgnoreCase(cs.getFieldAsString(event, "Form"))) {
                            if ("I".equalsIgnoreCase(inputNoticeType) || "L".equalsIgnoreCase(inputNoticeType)
                                    || null == cs.getFieldAsString(event, "$BusyPriority")) {
                                onCalendar = false;

                            }
                        } else {
                            onCalendar = false;
                        }
                    } else if (!isRepeating) {

                        if (("Appointment".equalsIgnoreCase(cs.getFieldAsString(event, "Form")))
                                && (cs.hasField(event, "CalendarDateTime"))) {
                            // already on the calendar
                        } else if ("R".equalsIgnoreCase(cs.getFieldAsString(event, "NoticeType"))
                                && !("U".equalsIgnoreCase(inputNoticeType)
                                        && cs.getFieldAsInteger(notice, "SequenceNum") > cs
                                        .getFieldAsInteger(event, "SequenceNum")
                                        || "I".equalsIgnoreCase(inputNoticeType) || "L"
                                        .equalsIgnoreCase(inputNoticeType))) {
                            // an R notice that is neither a newer update nor an invite
                        } else {
                            onCalendar = false;
                        }

                    }
                }
            }

            // A ghost is created only when the event is judged off the calendar and no ghost UNID
            // is pending in the store, or when linkage to a stale ghost was removed earlier.
            // deleteButPending is an instance field rather than a local, and nothing shown resets
            // it to false once it is set.
            if (!onCalendar && (null == ghostPendingUNID || deleteButPending)) {

                // create ghost doc
                Document ghostDoc = cs.createDocument();
                event.copyAllItems(ghostDoc, true);

                // this needs to be the ghost form
                cs.setField(ghostDoc, "Form", "ILNT_Appointment");

                // remove fields that are only valid on synclog 
                cs.removeField(ghostDoc, "$Orig");
                cs.removeField(ghostDoc, "$Ref");

                // Both ghost links are read from the event before ApptUNID is dropped from the
                // ghost's copy. The ghost keeps the link under ILNT_ names instead of ApptUNID.
                cs.setField(ghostDoc, "ILNT_GhostInviteUNID", cs.getField(event, "ApptUNID"));
                cs.setField(ghostDoc, "ILNT_ApptUNID", cs.getField(event, "ApptUNID"));
                cs.removeField(ghostDoc, "ApptUNID");

                // use end date of event and compute new end dates
                if (EventUtil.isRepeating(event, cs)) {
                    // use repeatdates for instances & start dates

                    if (!cs.hasField(ghostDoc, "RepeatInstanceDates"))
                        cs.copyField(event, ghostDoc, "RepeatDates", "RepeatInstanceDates");

                    cs.copyField(event, ghostDoc, "RepeatDates", "ILNT_CalendarDateTime");

                    // shift the end dates by the event's duration
                    Date endDateTime = cs.getFieldAsDate(ghostDoc, "EndDateTime");
                    Date startDateTime = cs.getFieldAsDate(ghostDoc, "STARTDATETIME");
                    // Duration of the first occurrence, applied to every repeat start. For
                    // example, a start at 10:00 and an end at 11:30 give 5400000 ms, so each
                    // repeat date gets an end 90 minutes later.
                    long timeDiff = endDateTime.getTime() - startDateTime.getTime();

                    Value newEndDates = cs.getField(ghostDoc, "ILNT_CalendarDateTime");

                    Date tempDate = null;
                    // Each value is assumed to be a Date. The list is changed in place and then
                    // written back as EndDateTime.
                    for (int i = 0; i < newEndDates.size(); i++) {
                        tempDate = (Date) newEndDates.getValueAt(i);
                        tempDate = new Date(tempDate.getTime() + timeDiff);
                        newEndDates.setValueAt(tempDate, i);
                    }

                    // write the new end dates into the end datetime
                    cs.setField(ghostDoc, "EndDateTime", newEndDates);
                    // overwrite the existing starting date
                    cs.removeField(ghostDoc, "STARTDATETIME");
                    // STARTDATETIME is replaced only after the duration above has been computed
                    // from its old value. Swapping these steps would make the duration come from
                    // the repeat dates instead.
                    cs.copyField(event, ghostDoc, "RepeatDates", "STARTDATETIME");
                } else {
                    cs.copyField(event, ghostDoc, "STARTDATETIME", "ILNT_CalendarDateTime");
                }
                // Change the notice type, to A so we won't mix it up with the place
                // holder note type R
                cs.setField(ghostDoc, "NoticeType", "A");
                cs.removeField(ghostDoc, "CalendarDateTime");
                // ExcludeFromView is set to A, D and S on the ghost.
                cs.setField(ghostDoc, "ExcludeFromView", new ArrayList(Arrays.asList("A", "D", "S")));

                // wipe out selected view column icons
                cs.removeField(ghostDoc, "_ViewIcon");
                cs.removeField(ghostDoc, "_ViewIcon2");

                cs.updateDocument(ghostDoc);
                createdGhostUNID = cs.getGUID(ghostDoc);
                // Records the new ghost under the event's key, so later calls see it as pending
                // through the fallback above even before the event is linked.
                syncObjStore.putUnid(EventUtil.getGhostDocDBKey(apptunid), createdGhostUNID);

                // as we're handling everything by using the unids, remove the doc
                // from the ($Inbox)
                cs.removeDocumentFromFolder(ghostDoc, "($Inbox)");
                // mark as read
                Dispatch
                        .getNativeAccess()
                        .setDocRead(cs.getServerName(), cs.getDatabaseName(), cs.getActingUserName(),
                                ContentStore.getIntNoteId(ghostDoc), true);

                cs.closeDocument(ghostDoc);

            }
        } catch (Exception errBuild) {

            if (XLog.isLoggable(XLog.FINE)) {

                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4351, 0,
                        "unable to create ghostdocument.", errBuild);
            }

        }
        
        if (XLog.isLoggable(XLog.FINEST)) {

            XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "createGhostDocIfNeeded", 4354, 0,
                    createdGhostUNID, apptunid);
        }
        return createdGhostUNID;

    }

    /**
     * Returns true for a deletion of a meeting the mail owner does not chair, or for any action on
     * a ghost doc. Only SyncML Android or Apple devices and AppointmentType "3" are considered.
     * Any exception is logged and gives false.
     */
    private boolean checkSyncMLInviteeUpdate(Entry currentEntry, SyncObj syncObj, ContentStore cs){

        if (XLog.isLoggable(XLog.FINEST)) {

            XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "checkSyncMLInviteeUpdate", 4376, 0, "ActionType=" + syncObj.getActionTypeString());
        }
        // Scenarios:
        //  1.  Chair updating a ghost doc 
        //  2.  Invitee accepting or declining an invitation.
        //  3.  Chair cancels the meeting.
        boolean rc = false;
        try {
            // SyncML indicated by device type being android or apple
            if (cs.getCafSession().getTssDeviceType().isSyncMLDeviceAndroidOrApple()){
                // Must be a meeting
                if ("3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))){
                    // See if we have a ghost doc, first scenario is chair updating the ghost doc properties
                    if (!cs.hasField(currentEntry.getMasterDoc(), "ILNT_GhostInviteUNID")){
                        // Compare the chair field with mail owner here...
                        // They will be different if the invitee is responding OR the chair cancels an existing meeting
                        String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
                        boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc,
                                            Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());

                        // when the owner is not the chair, a change is flagged as an attendee change
                        // and a deletion with a chair is processed
                        if (!ownerIsOrganizer){
                            // An action type of 2 on a meeting the owner does not chair only flags
                            // the entry as an attendee change and leaves rc false.
                            if (2 == syncObj.getActionType()){
                                currentEntry.setASAttendeeChange(true);
                            } else if (4 == syncObj.getActionType() && null != chairInExistingDoc){
                                rc = true;
                            }
                        }
                        
                    } else {                   
                        // Scenario is Ghost doc being updated
                        // Remove the location field if this is a deletion
                        if (4 == syncObj.getActionType()){
                            // For a deletion of a ghost, the ghost's ILNT_CalendarDateTime field
                            // is dropped from the master document.
                            cs.removeField(currentEntry.getMasterDoc(), "ILNT_CalendarDateTime");
                        }
                        rc = true;
                    }
                }
            }
        } catch (Exception meetEx){
            // log the error and return false
            if (XLog.isLoggable(XLog.WARNING)) {

                XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "checkSyncMLInviteeUpdate", 4416, 0, "Error checking type of scenario.", meetEx);
            }
        }
        return rc;

    }

    private static ConverterInfo emailConverterInfo = null;
    
    /**
     * Creates a summary sync object for mail and retrieves the summary data fields.
     * 
     * @param itemGUID The {@link String} GUID of the item to create the summary sync object for
     * @param cs The {@link ContentStore} of the device for loading mail summary fields from
     * @return New summary sync object {@link SyncObj} with fields loaded, or {@code null} if
     *      the document could not be exported
     * @throws CAException 
     */
    private SyncObj createMailSummarySyncObj(final String itemGUID, ContentStore cs)
            throws CAException {

        SyncObj syncObj = new SyncObj();
        ActionDataObj actionData = new ActionDataObj();
        
        syncObj.setInformationType(-26);
        syncObj.setGUID(itemGUID);
        syncObj.setData(actionData);

        // Summary sync objects are always adds
        syncObj.setActionType((short) 2);

        // This static field is filled once from the first store's design template. Every later
        // call on any instance reuses it, whatever template that store has.
        if (null == emailConverterInfo) {
            emailConverterInfo = ConverterRegistry.getConverterInfo(cs.getDesignTemplateName(), "Memo");
        }

        // The Converter loads the field data for the summary
        Converter converter = new Converter(emailConverterInfo);
        
        // On a failed export, the native note is released and null is returned instead of a sync
        // object.
        if (converter.exportDocGeneric(syncObj, null, itemGUID, cs)) {

            try {
                // Load the common mail properties for the item
                MailFinalize.exportCommonMailProperties(syncObj, null, itemGUID, null, cs);

                actionData.setFieldValue(-292, new RawValue(itemGUID));
                Stats.inc("DeviceSync.Document.ToDevice.Summary.Mail", cs.getCafSession().getTssDeviceType());
                
                boolean isDraft = syncObj.isSummarySyncedDraft();                
                // Drafts release the native note here, while non-drafts leave it open on the
                // success path.
                if (isDraft) {
                    // Release the native note
                    NativeAccess nAccess = Dispatch.getNativeAccess();
                    if (null != nAccess) {
                        nAccess.closeNote(cs.getServerName(), cs.getDatabaseName());
                    }
                }
                return syncObj;
            } catch (CAException ex) {
                // A CAException keeps its type and gets catch info 304 plus the sync object's
                // text. Any other exception is wrapped into a new CAException with the same code.
                ex.appendCatchInfo((short) 304, null /*src*/);
                StringBuilder debugInfo = new StringBuilder(100);
                debugInfo.append(" syncOBj:").append(syncObj);
                ex.appendDebugInfo(debugInfo.toString());
                throw ex;              
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    
                    XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "createMailSummarySyncObj", 4497, 0, ex.toString() + " syncOBj:" + syncObj, ex);
                }                
                throw new CAException((short) 304, (short) 0, ex.toString(), ex);               
            }
        } else {
            NativeAccess nAccess = Dispatch.getNativeAccess();
            if (null != nAccess) {
                nAccess.closeNote(cs.getServerName(), cs.getDatabaseName());
            }
        }
        return null;
    }

    /**
     * Checks whether only the summary of an item should be synced. A debug override can enable
     * summary sync; otherwise the feature and the device preference must be enabled. Then the
     * item's date must lie at or before the configured number of days back from now.
     * 
     * @param cs The {@link ContentStore} for processing the notice
     * @param receivedDate The date of the document in seconds, or -1 for all documents
     * 
     * @return Whether to sync only the summary for the item
     *  
     * @throws CAException
     */
    private boolean shouldSyncSummaryOnly(ContentStore cs, long receivedDate) throws CAException {
        // Any failure, including a non-numeric limit or max, is logged and treated as "sync in
        // full".
        try {
            // Read debug config. override features if on
            String strSummarySyncEnabled = Configuration.NTS_DEBUG_SUMMARY_SYNC_ENABLE.getString();
            // A non-empty debug value overrides both the gatekeeper feature check and the device
            // preference.
            boolean isDebugSummarySyncEnabledSet = null != strSummarySyncEnabled 
                    && !strSummarySyncEnabled.isEmpty();
            
            // If no debug override of summary sync then check the feature
            if (!isDebugSummarySyncEnabledSet && !Gatekeeper.SUMMARY_SYNC.
                    isFeatureEnabled(cs.getActingUserName())) {
                return false;
            }  
            CAFSession cafSession = cs.getCafSession();
            
            if (null == cafSession) {
                return false;
            }
    
            // If no debug override of summary sync then look up enabled device pref
           if ((isDebugSummarySyncEnabledSet && !"1".equals(strSummarySyncEnabled))
                    || (!isDebugSummarySyncEnabledSet && !"1".
                            equals(cafSession.getDevicePreference(DevProfileConstants.SummarySyncEnable[0])))) {
                return false;
            } 
            
            // If date of document is 'all' then sync the summary for all documents
            if (-1 == receivedDate) {
                return true;
            }
            
            // Read debug config. limit for summary sync days
            String strSummarySyncLimit = Configuration.NTS_SUMMARY_SYNC_LIMIT_OVERRIDE.getString();
            String strSummarySyncMax = "";
            
            // If limit is not debug override then read the possible max and limit
            if (null == strSummarySyncLimit || strSummarySyncLimit.isEmpty()) {
                strSummarySyncLimit = cafSession.getDevicePreference(DevProfileConstants.SummarySyncLimit[0]);    
                strSummarySyncMax = Configuration.NTS_SUMMARY_SYNC_MAX_OVERRIDE.getString();
            }
            
            // No limit configured
            if (null == strSummarySyncLimit || strSummarySyncLimit.isEmpty()) {
                return false;
            }     

            Calendar cal = Calendar.getInstance();
            // A missing or empty max becomes 0, which means no cap.
            int summaryMax = null != strSummarySyncMax && !strSummarySyncMax.isEmpty() ? Integer.parseInt(strSummarySyncMax): 0;
            int limitToUse = Integer.parseInt(strSummarySyncLimit);
            
            // Cap the limit of days at the possible max            
            if (summaryMax > 0 && limitToUse > summaryMax) {
                limitToUse = summaryMax;
            }
            
            cal.add(Calendar.DATE, -limitToUse);
            // receivedDate is in seconds while Calendar yields milliseconds, hence the division by
            // 1000. For example, with a limit of 30 days, only items received at or before the
            // moment 30 days ago get summary-only sync; newer items sync in full.
            return receivedDate <= cal.getTime().getTime() / 1000L;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "shouldSyncSummaryOnly", 4581, 0, e);
            }
            
            return false;
        }
    }
    
}
