package com.pelrara.sync.caf.transforms;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.devcap.DevCapCollection;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class handles truncating PIM data types, and handles
 * returning the data to its original state once the objects have merged.
 */
public final class TruncatorMailSize {

    /**
     * Constructor. 
     * @param session the SessionInfo for this object.
     */
    public TruncatorMailSize(SessionInfo session) {
        m_session = session;
        userLocale = getSession().getLocale();
    }

    public byte[] truncateContact(Map<String, RawValue> fields, int maxObjSize,
            DevCapCollection devCaps) {
        int contactNoteLimit = devCaps.getDeviceMaxSize(
                "Contacts", "Note");

        String truncatedNoteString = TRUNCATION_DELIMINATOR
                + MsgResource.getDeviceMessage(ESS_AUTH_020, userLocale) + "*";
        TransformRememberObject tro = 
                new TransformRememberObject(truncatedNoteString);
        RawValue rValue = fields.get("Notes");
        
        if (rValue != null) {
            String bodyString = rValue.toString();

            // The note is truncated only if the limit can hold the marker. Otherwise the check
            // after subtracting would go negative and substring would throw.
            if (bodyString.length() > contactNoteLimit
                    && contactNoteLimit - truncatedNoteString.length() >= 0) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "truncateContact", 133, 0,
                    "Truncating contact note");
                }
                tro.setFieldTruncated(-45);
                // Example: a limit of 200 with a 20 char marker keeps 180 chars of the note, and
                // 180 is stored as the index for reconstruction.
                contactNoteLimit = contactNoteLimit - truncatedNoteString.length();
                String strTruncPart = bodyString.substring(0, contactNoteLimit);
                fields.put("Notes", new RawValue(strTruncPart
                        + tro.getTruncationString()));
                // The hash of the full server note lets untruncate detect whether the server copy
                // changed since it was sent.
                tro.setOtherTruncationInfo(-45,
                        bodyString.hashCode(), contactNoteLimit);
            }
        }
        
        if (tro.isAnyFieldTruncated()) {
            return tro.getRememberByteArray();
        }
        return null;
    }

    /**
     * Truncate tasks, and return the truncated byte array.
     * @param fields the fields for the Action Data.
     * @param maxObjSize the maximum object size.
     * @param devCaps the device capabilities collection.
     * @return the remember byte array. Null is returned if nothing was
     * truncated.
     */
    public byte[] truncateTask(Map<String, RawValue> fields, int maxObjSize,
            DevCapCollection devCaps) {
        try {
            int taskDescriptionTruncateLimit = devCaps.getDeviceMaxSize(
                    "Task", "Description");
            int taskSummaryLimit = devCaps.getDeviceMaxSize("Task", "Summary");

            String truncatedString = TRUNCATION_DELIMINATOR
                    + MsgResource.getDeviceMessage(ESS_AUTH_020, userLocale)
                    + "*";
            RawValue rawTask = fields.get("!Task");
            
            if (rawTask == null) {
                return null;
            }
            TSSEvent task = rawTask.getTSSEvent(getSession().getCalendar());
            TransformRememberObject tro = 
                    new TransformRememberObject(truncatedString);
            
            if (maxObjSize > 0) {
                // The object budget is split evenly across the master task and each exception.
                // Example: 3000 with 2 exceptions gives 1000 each.
                int maxObjPerException = maxObjSize
                        / (task.getExceptionCount() + 1);
                
                if (maxObjPerException < taskDescriptionTruncateLimit
                        + taskSummaryLimit) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateTask", 188, 0,
                        "Using a reduced limit, since max obj requires "
                        + "smaller description");
                    }
                    taskDescriptionTruncateLimit = maxObjPerException
                            - taskSummaryLimit;
                    
                    // If the summary alone exceeds the per-exception budget, the shortfall is
                    // taken from the summary. Both limits are clamped to 0 or more.
                    if (taskDescriptionTruncateLimit < 0) {
                        taskSummaryLimit = taskSummaryLimit
                                + taskDescriptionTruncateLimit;
                        taskDescriptionTruncateLimit = 0;
                        taskSummaryLimit = taskSummaryLimit > 0 ? 
                                taskSummaryLimit : 0;
                                
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "truncateTask", 196, 0,
                            "Limits readjusted: Summary:"
                                    + taskSummaryLimit + " <> Desr:"
                                    + taskDescriptionTruncateLimit);
                        }
                    }
                }
            }
            // A needed truncation of 0 makes chopString apply only the field limits. The same
            // limits are used for every exception.
            truncateEventIfNeccesary(task, tro, 0, taskDescriptionTruncateLimit,
                    -1, taskSummaryLimit, -1);
            
            for (int i = 0; i < task.getExceptionCount(); i++) {
                truncateEventIfNeccesary(task.getException(i), tro, 0,
                        taskDescriptionTruncateLimit, -1, taskSummaryLimit,
                        -1);
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateTask", 210, 0,
                        "Remember:" + tro);
            }
            if (!tro.isAnyFieldTruncated()) {
                return null;
            }
            // The task is rewritten only when a field was truncated, so the returned null and the
            // untouched map stay consistent.
            fields.put("!Task", new RawValue(task));

            return tro.getRememberByteArray();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateTask", 221, 0,
                "Task Truncation Exception:" + e.toString(), e);
            }
            return null;
        }
    }

    /**
     * Truncate email object if necessary, and return the resulting remember
     * storage object.
     * @param fields the fields to truncate.
     * @param maxObjSize the maximum object size.
     * @param fullRetrieve is this a full retrieval? If it is then don't use
     * any of the user preference size limitation fields.
     * @param devCaps the device capabilities collection.
     * @return the resulting remember storage object.
     */
    public byte[] truncateEmail(Map<String, RawValue> fields, long maxObjSize,
            boolean fullRetrieve, DevCapCollection devCaps) {
        long maxObjectSize = maxObjSize;
        TransformRememberObject tro = new TransformRememberObject();
        StringBuilder sbFinest = XLog.isLoggable(Level.FINEST) ? 
                new StringBuilder(256) : null;
        UpdateDevicePreference updateDevicePreference =  
                getSession().getUpdateDevicePreference();
        int emailToTruncateAddress = devCaps.getDeviceMaxSize(
                "message/rfc822", "TO");
        int emailCCTruncateAddress = devCaps.getDeviceMaxSize(
                "message/rfc822", "cc");
        int emailBCCTruncateAddress = devCaps.getDeviceMaxSize(
                "message/rfc822", "Bcc");
        int emailSubjectTruncate = devCaps.getDeviceMaxSize(
                "message/rfc822", "Subject");
        int truncateLength = -1;
        int deviceBodyLimitation = devCaps.getDeviceMaxSize(
                "message/rfc822", "Body");

        if (null != sbFinest) {
            sbFinest.append("ToTrunc:").append(emailToTruncateAddress);
            sbFinest.append(" CCTrunc:").append(emailCCTruncateAddress);
            sbFinest.append(" BCCTrunc:").append(emailBCCTruncateAddress);
            sbFinest.append(" SubjectTrunc:").append(emailSubjectTruncate);
        }

        // Get the user preference value of max pex message value. If value
        // exists, then convert it to an integer. The truncate length is the
        // smaller of this value and the value that represents the device's
        // endpoint truncation setting.
        String truncateEmailStr = null;
        try {
            truncateEmailStr = updateDevicePreference
                    .getFieldValue("!sync_SyncTruncateEMail");
            // The user preference is ignored for full retrieval. A non-numeric value is logged and
            // leaves the length at -1, meaning unset.
            if ((null != truncateEmailStr) && (!truncateEmailStr.isEmpty())
                    && (!fullRetrieve)) {
                truncateLength = Integer.parseInt(truncateEmailStr);
            }
        } catch (NumberFormatException e) {
            // Report that the user preference value must be an integer.
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateEmail", 277, 0,
                "FIELD_DEVICE_TRUNCATE_EMAIL value must be an integer: "
                + truncateEmailStr);
            }
        }

        // If the device capabilities report a size limitation, and the
        // devices limitation is less than the truncation length of the preference
        // value, then use it.
        if (deviceBodyLimitation > 0) {
            // The device body limit wins when it is smaller than the preference, or when no
            // preference is set.
            if ((deviceBodyLimitation < truncateLength) || (truncateLength == -1)) {
                truncateLength = deviceBodyLimitation;
            }
        }

        String truncatedEmailString = TRUNCATION_DELIMINATOR
                + MsgResource.getDeviceMessage(ESS_AUTH_020, userLocale) + "*";
        tro.setTruncationString(truncatedEmailString);


        if (null != sbFinest) {
            sbFinest.append(" maxobjsize:").append(maxObjectSize);
        }

        if (maxObjectSize == 0) {
            maxObjectSize = 0xFFFFFFF;
        }

        // For each field, evaluate the maximum length of the field
        // and then evaluate the truncation criteria.
        int totalFieldsLength = 0;
        Iterator<Map.Entry<String, RawValue>> i = fields.entrySet().iterator();
        
        for (; i.hasNext();) {
            Map.Entry<String, RawValue> me = i.next();
            String fieldName = me.getKey();

            switch (toSca(fieldName)) {
            case -237:
                RawValue value = me.getValue();

                if (value == null) {
                    continue;
                }

                String text = value.toString();

                // An address list longer than the device allows is replaced by a placeholder
                // address. It is not chopped, since a partial address list would be invalid.
                // Untruncate always restores the server copy.
                if (text.length() > emailToTruncateAddress
                        && emailToTruncateAddress >= 0) {
                    text = "\"" + truncatedEmailString
                            + "\" <truncated@truncated>";
                    me.setValue(new RawValue(text));
                    tro.setFieldTruncated(-237);

                    if (null != sbFinest) {
                        sbFinest.append(" To Truncated.");
                    }
                }
                // The length after truncation is added, so a placeholder counts instead of the
                // original text.
                totalFieldsLength = totalFieldsLength + text.length();
                break;

            case -238:
                RawValue ccvalue = me.getValue();

                if (ccvalue == null) {
                    continue;
                }

                String cctext = ccvalue.toString();

                if (cctext.length() > emailCCTruncateAddress
                        && emailCCTruncateAddress >= 0) {
                    cctext = "\"" + truncatedEmailString
                            + "\" <truncated@truncated>";
                    me.setValue(new RawValue(cctext));
                    tro.setFieldTruncated(-238);

                    if (null != sbFinest) {
                        sbFinest.append(" CC Truncated.");
                    }
                }
                totalFieldsLength = totalFieldsLength + cctext.length();
                break;

            case -239:

                RawValue bccvalue = me.getValue();

                if (bccvalue == null) {
                    continue;
                }

                String bcctext = bccvalue.toString();

                if (bcctext.length() > emailBCCTruncateAddress
                        && emailBCCTruncateAddress >= 0) {
                    bcctext = "\"" + truncatedEmailString
                                + "\" <truncated@truncated>";
                    me.setValue(new RawValue(bcctext));
                    tro.setFieldTruncated(-239);

                    if (null != sbFinest) {
                        sbFinest.append(" BCC Truncated.");
                    }
                }
                totalFieldsLength = totalFieldsLength + bcctext.length();
                break;

            default:
                break;
            }
        } // for: i

        // A 2000 char allowance is reserved for headers beyond the address fields. The body budget
        // is what is left, never below 0.
        if ((totalFieldsLength + 2000) > maxObjectSize) {
            maxObjectSize = 0;
        } else {
            maxObjectSize = maxObjectSize - (totalFieldsLength + 2000);
        }

        if (null != sbFinest) {
            sbFinest.append(" totalFieldsLength:").append(totalFieldsLength);
            sbFinest.append(" adjusted maxObjectSize:").append(maxObjectSize);
            sbFinest.append(" maxLength:").append(truncateLength);
        }

        // Now determine the maximum size of the body.
        // Set the truncate length to objsize, if objsize is less than the
        // truncate length.
        if (truncateLength < 0) {
            // With no preference or device limit, the body is capped only by the remaining object
            // budget.
            truncateLength = (int) maxObjectSize;
        } else {
            if (maxObjectSize < truncateLength) {
                truncateLength = (int) maxObjectSize;
            }
        }

        if (null != sbFinest) {
            sbFinest.append(" adjusted maxLength:").append(truncateLength);
        }

        int truncatedBody = -1;
        int htmlBodySize = -1;
        Iterator<Map.Entry<String, RawValue>> i1 = fields.entrySet().iterator();

        for (; i1.hasNext();) {
            Map.Entry<String, RawValue> me = i1.next();
            String fieldName = me.getKey();
            int fieldId = toSca(fieldName);

            // A null value for the body, html body or subject stops the scan.
            if (-243 == fieldId) {
                RawValue value = me.getValue();

                if (value == null) {
                    // A null body, HTML body or subject ends the whole scan. Fields after it in
                    // map order are not checked.
                    break;
                }

                // Truncate the body if it is too large.
                if (value.getLength() > truncateLength) {
                    String text = value.toString();

                    if (ActionConstants.SyncProtocol.SYNCML.equals(m_session
                            .getProtocolType())) {

                        // create truncation string for syncml
                        String truncateString = "\r\n\r\n-"
                                + MsgResource.getDeviceMessage("ESM_AUTH_010",
                                userLocale) + "\r\n";
                        // SyncML gets a visible trailer after the cut body. Other protocols get a
                        // plain cut with no marker.
                        me.setValue(new RawValue(text.substring(0,
                                truncateLength) + truncateString));
                    } else {
                        me.setValue(new RawValue(text.substring(0,
                                truncateLength)));
                    }

                    tro.setFieldTruncated(-243);

                    if (null != sbFinest) {
                        sbFinest.append(" Email Text truncated with UserLocale:")
                                .append(userLocale);
                    }

                    // If the body was truncated due to user preferences
                    // then indicate that with a truncated header unless
                    // this is a flagged to be fully retrieved.
                    if ((deviceBodyLimitation >= 0)
                            && (deviceBodyLimitation <= truncateLength)) {
                        continue;
                    }
                    if (fullRetrieve) {
                        continue;
                    }

                    if (null != sbFinest) {
                        sbFinest.append(" Body truncated due to User "
                                + "Preferences, so setting Truncation Header.");
                    }
                    // The header carries the full body length, which the device can show as the
                    // original size.
                    truncatedBody = text.length();
                }
            } else if (fieldId == -276) {
                RawValue value = me.getValue();
                if (value != null) {
                    htmlBodySize = value.getLength();
                } else {
                    break;
                }
            } else if (fieldId == -242) {
                RawValue subjectvalue = me.getValue();

                if (subjectvalue == null) {
                    break;
                }

                String subjecttext = subjectvalue.toString();

                if (null != sbFinest) {
                    sbFinest.append(" fieldName:").append(fieldName);
                    sbFinest.append(" subjectTextLen:").append(
                            subjecttext.length());
                }

                // The subject is truncated only when its limit can hold the marker, which mirrors
                // the contact note rule.
                if (subjecttext.length() > emailSubjectTruncate
                        && (emailSubjectTruncate - truncatedEmailString
                        .length()) >= 0) {
                    emailSubjectTruncate = emailSubjectTruncate
                            - truncatedEmailString.length();
                    me.setValue(new RawValue(subjecttext.substring(0,
                            emailSubjectTruncate) + truncatedEmailString));
                    tro.setFieldTruncated(-242);
                    // The cut index excludes the marker. The subject hash lets untruncate check
                    // whether the server subject changed.
                    tro.setOtherTruncationInfo(-242,
                            subjecttext.hashCode(), emailSubjectTruncate);

                    if (null != sbFinest) {
                        sbFinest.append(" Subject truncated.");
                    }
                }
            }
        }

        // If body is truncated, but the X-IBM-TruncBody field is not already
        // set, then go ahead and set it.
        if ((truncatedBody > 0)
                && (!fields.containsKey("X-IBM-TruncBody"))) {
            // if the protocol type is AirSync, we need the html size to
            // make the truncation header correct.
            if ((htmlBodySize > 0)
                    && ActionConstants.SyncProtocol.ACTIVESYNC
                        .equals(m_session.getProtocolType())) {
                truncatedBody = htmlBodySize;
            }
            fields.put("X-IBM-TruncBody", new RawValue(Integer
                    .toString(truncatedBody)));
        }

        if (null != sbFinest) {
            sbFinest.append(" tro:").append(tro);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "truncateEmail", 513, 0,
                    sbFinest.toString());
            }
        }

        // Unlike the other truncate methods, this returns remember bytes even when nothing was
        // truncated.
        return tro.getRememberByteArray();
    } // truncateEmail

    public byte[] truncateNote(Map<String, RawValue> fields, int maxObjSize,
            DevCapCollection devCaps) {
        try {
            int noteTruncateLimit = devCaps.getDeviceMaxSize("note", "Body");
            
            String truncatedString = TRUNCATION_DELIMINATOR
                    + MsgResource.getDeviceMessage(ESS_AUTH_020, userLocale)
                    + "*";

            if (maxObjSize > 0) {
                // The smaller of the object size and the device limit is used. A negative device
                // limit counts as unlimited, so the object size applies.
                noteTruncateLimit = maxObjSize >= noteTruncateLimit
                        && noteTruncateLimit >= 0 ? noteTruncateLimit
                        : maxObjSize;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateNote", 544, 0,
                        "Note Truncate Size:" + noteTruncateLimit);
            }
            TransformRememberObject tro = new TransformRememberObject();
            tro.setTruncationString(truncatedString);
            RawValue rvalue = fields.get("!Description");
            
            // The three conditions are ordered so that a null description and a limit too small
            // for the marker are both skipped before substring runs.
            if (rvalue != null                
                    && rvalue.toString().length() > noteTruncateLimit
                    && (noteTruncateLimit - truncatedString.length()) >= 0) {
                noteTruncateLimit = noteTruncateLimit - truncatedString.length();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateNote", 560, 0,
                        "Truncating note body");
                }
                tro.setFieldTruncated(-64);
                String strTruncPart = rvalue.toString().substring(0,
                        noteTruncateLimit);
                fields.put("!Description", new RawValue(strTruncPart
                        + tro.getTruncationString()));
                
                tro.setOtherTruncationInfo(
                        -64,
                        rvalue.toString().hashCode(), noteTruncateLimit);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateNote", 570, 0,
                        "Remember:" + tro);
            }
            if (!tro.isAnyFieldTruncated()) {
                return null;
            }

            return tro.getRememberByteArray();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateNote", 580, 0,
                "Note Truncation Exception:" + e.toString(), e);
            }
        }
        return null;

    }
    
    /**
     * Truncate the event object if necessary, and return the resulting remember
     * storage object.
     * @param fields the fields to truncate.
     * @param maxObjSize the maximum object size.
     * @param devCaps the device capabilities collection.
     * @return the resulting remember storage object.
     */
    public byte[] truncateEvent(Map<String, RawValue> fields, int maxObjSize,
            DevCapCollection devCaps) {
        try {
            TransformRememberObject tro = new TransformRememberObject();
            // Before we retrieve events, subtracted a configurable offset from
            // the max_obj_size.
            int maxObjFudgeFactor = Configuration
                    .NTS_DEVICECAPABILITIESWRAPPER_EVENT_TRUNCATE_MAX_OBJ_OFFSET_FACTOR
                    .getInt();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateEvent", 598, 0,
                maxObjSize, maxObjFudgeFactor);
            }
            // When disabled by configuration, nothing is truncated and no remember data is
            // returned, so untruncate sees no record for the item.
            if (Configuration
                    .NTS_DEVICECAPABILITIESWRAPPER_DISABLE_EVENT_TRUNCATION
                    .getBoolean()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateEvent", 605, 0,
                        "Event Truncation is disabled.");
                }
                return null;
            }
            
            String eventFieldTruncateMessage = "*"
                    + MsgResource.getDeviceMessage(ESS_AUTH_020,
                            userLocale) + "*";
            tro.setTruncationString(eventFieldTruncateMessage);

            // The configurable offset is reserved from the maximum object size. A zero or negative
            // result disables size-based truncation, because neededTruncation stays -1 below.
            int eventTruncateLimit = maxObjSize - maxObjFudgeFactor;

            RawValue value = fields.get("!Event");
            
            if (value == null) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "truncateEvent", 623, 0,
                    "Event object does not contain event rawvalue");
                }
                return null;
            }
            
            // The event is parsed without a calendar here, unlike the untruncate path.
            TSSEvent event = value
                    .getTSSEvent(null);
            
            // Guard against negative values for eventTruncateLimit.
            int neededTruncation = -1;
            // Example: a maximum of 4000 with an offset of 500 and an event length of 4200 gives a
            // needed truncation of 700.
            if (eventTruncateLimit > 0) {
                neededTruncation = value.getLength() - eventTruncateLimit;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateEvent", 638, 0,
                        "We need to truncate by:" + neededTruncation);
            }
            // Device field limits are applied first and always. The size-driven pass below only
            // handles what they did not free.
            neededTruncation = truncateEventDueToDeviceLimitations(event,
                    devCaps, tro, neededTruncation);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateEvent", 644, 0,
                        "Still need to truncate by after "
                        + "device limitations:" + neededTruncation);
            }

            // Orders are compared against 0 through 9 only. A configured order outside that range
            // means that field is never truncated. Each pass runs only while truncation is still
            // needed, so later orders may never be reached.
            for (int order = 0; order < 10 && neededTruncation > 0; order++) {
                /*
                 * This code allows us to set varying orders and priorities so
                 * that we can change which fields are truncated first. Note,
                 * each of the truncation lines will ignore actions they
                 * shouldn't take.
                 */
                if (m_descriptionOrder == order) {
                    neededTruncation = truncateEventTruncateDescription(
                            neededTruncation, tro, event,
                            eventFieldTruncateMessage);
                }
                if (m_attendeeOrder == order) {
                    neededTruncation = truncateEventTruncateAttendee(
                            neededTruncation, tro, event, m_sizeOfAttendee);
                }
                if (m_alarmOrder == order) {
                    neededTruncation = truncateEventTruncateAlarm(
                            neededTruncation, tro, event, m_sizeOfAlarm);
                }
                if (m_locationOrder == order) {
                    neededTruncation = truncateEventTruncateLocation(
                            neededTruncation, tro, event,
                            eventFieldTruncateMessage);
                }
                if (m_summaryOrder == order) {
                    neededTruncation = truncateEventTruncateSummary(
                            neededTruncation, tro, event,
                            eventFieldTruncateMessage);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateEvent", 689, 0,
                tro.toString());
            }
            if (tro.isAnyFieldTruncated()) {
                // The event is reserialized into the map only when something changed. Otherwise
                // the original raw value stays untouched.
                fields.put("!Event", new RawValue(event));

                return tro.getRememberByteArray();
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateEvent", 700, 0,
                        "No fields were truncated, therefore we don't "
                        + "need to readd the event back to the fields");
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "truncateEvent", 706, 0, e);
            }
        }
        return null;
    }

    /**
     * Truncate the summary, and modify the truncation indicator in the remember
     * obj.
     */
    private int truncateEventTruncateSummary(int neededTruncation,
            TransformRememberObject tro, TSSEvent event,
            String eventFieldTruncateMessage) {
        // Truncate Summary.
        int needTruncation = neededTruncation;
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateSummary", 723, 0,
            "Truncating Summary");
        }
        for (int j = 0; j < event.getExceptionCount(); j++) {
            TSSEvent except = event.getException(j);
            if (except.getSummary() != null) {
                needTruncation = needTruncation - except.getSummary().length();
                except.setSummary(eventFieldTruncateMessage);
            }
        }
        if (event.getSummary() != null) {
            needTruncation = needTruncation - event.getSummary().length();
            event.setSummary(eventFieldTruncateMessage);
        }
        // The summary flag is set even when no summary was present, which makes untruncate treat
        // summaries as truncated.
        tro.setSummaryTruncated();
        return needTruncation;
    }

    /**
     * Truncate the descriptions. If that is not enough, also remove the HTML
     * descriptions as a last ditch effort to fit the tss object down on the
     * device.
     */
    private int truncateEventTruncateDescription(int neededTruncation,
            TransformRememberObject tro, TSSEvent event,
            String eventFieldTruncateMessage) {
        int needTruncation = neededTruncation;
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateDescription", 760, 0,
            "Truncating Description");
        }
        for (int j = 0; j < event.getExceptionCount(); j++) {
            TSSEvent except = event.getException(j);
            if (except.getDescription() != null) {
                needTruncation = needTruncation
                        - except.getDescription().length();
                except.setDescription(eventFieldTruncateMessage);
            }
        }

        // Truncate Description
        if (event.getDescription() != null) {
            needTruncation = needTruncation - event.getDescription().length();
            event.setDescription(eventFieldTruncateMessage);
        }
        tro.setDescriptionsTruncated();

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateDescription", 784, 0,
            "Truncation needed after plain text description truncation: "
                            + needTruncation);
        }

        // If truncating the description is not enough,
        // then try removing the html description.
        if (needTruncation > 0) {
            needTruncation = removeEventHtmlDescription(event, 
                    needTruncation);
        }
        return needTruncation;
    }

    /**
     * Truncate the Location field. Modify the truncation indicator in the
     * remember object. The amount of the truncated field does not have to be
     * the remainder of the needed truncation, because the truncated field takes
     * place of the long location field (TRUNCATED TOO LARGE).
     */
    private int truncateEventTruncateLocation(int neededTruncation,
            TransformRememberObject tro, TSSEvent event,
            String eventFieldTruncateMessage) {

        int needTruncation = neededTruncation;

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateLocation", 808, 0,
            "Truncating Location");
        }
        // Only the length saved beyond the marker counts, because the marker replaces the
        // location. The summary and description passes subtract the full length instead.
        if (event.getLocation() != null) {
            needTruncation = needTruncation
                    - (event.getLocation().length() - eventFieldTruncateMessage
                    .length());
            event.setLocation(eventFieldTruncateMessage);
        }
        for (int j = 0; j < event.getExceptionCount(); j++) {
            TSSEvent except = event.getException(j);
            if (except.getLocation() != null) {
                needTruncation = needTruncation
                        - (except.getLocation().length() 
                        - eventFieldTruncateMessage.length());
                except.setLocation(eventFieldTruncateMessage);
            }
        }
        tro.setLocationsTruncated();
        return needTruncation;
    }

    /**
     * Truncate the alarms. Modify the truncation indicator in the remember
     * array.
     */
    private int truncateEventTruncateAlarm(int neededTruncation,
            TransformRememberObject tro, TSSEvent event, int sizeOfAlarm) {

        int needTruncation = neededTruncation;

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateAlarm", 846, 0,
            "Truncating All Alarms");
        }
        // The alarm size comes from the configured rough size, so the freed amount is an estimate.
        needTruncation = needTruncation - event.getAlarmCount() * sizeOfAlarm;
        event.clearAlarms();
        for (int j = 0; j < event.getExceptionCount(); j++) {
            TSSEvent except = event.getException(j);
            needTruncation = needTruncation - except.getAlarmCount()
                    * sizeOfAlarm;
            except.clearAlarms();
        }
        tro.setAlarmsTruncated();
        return needTruncation;
    }

    /**
     * Truncate the attendees. Modify the truncation indicator in the remember
     * object.
     */
    private int truncateEventTruncateAttendee(int neededTruncation,
            TransformRememberObject tro, TSSEvent event, int sizeOfAttendee) {

        int needTruncation = neededTruncation;
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventTruncateAttendee", 874, 0,
            "Truncating All Attendees");
        }

        // NOT Completely correct, but at this point!. we are over the device
        // limitation.
        needTruncation = needTruncation
                - event.getAttendeesCount() * sizeOfAttendee;
        event.clearAttendees();
        for (int j = 0; j < event.getExceptionCount(); j++) {
            TSSEvent except = event.getException(j);
            needTruncation = needTruncation 
                    - except.getAttendeesCount() * sizeOfAttendee;
            except.clearAttendees();
        }
        tro.setAttendeesTruncated();
        return needTruncation;
    }

    /**
     * Truncate the event and each of its exceptions down to the device's
     * field limits, returning the truncation still needed.
     */
    private int truncateEventDueToDeviceLimitations(TSSEvent event,
            DevCapCollection devCaps,
            TransformRememberObject tro,
            int neededTruncation) {

        int descriptionLimit = devCaps.getDeviceMaxSize(FIELD_EVENT,
                "Description");
        int locationLimit = devCaps.getDeviceMaxSize(FIELD_EVENT,
                "Location");
        int summaryLimit = devCaps.getDeviceMaxSize(FIELD_EVENT,
                "Summary");
        int attendeeCountLimit = devCaps.getDeviceMaxCount(FIELD_EVENT,
                "Attendee");

        int needTruncation = neededTruncation;
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "truncateEventDueToDeviceLimitations", 913, 0,
            "descriptionLimit=" + descriptionLimit + ", locationLimit="
                    + locationLimit + ", summaryLimit=" + summaryLimit
                    + ", and attendeeCountLimit=" + attendeeCountLimit);
        }

        needTruncation = truncateEventIfNeccesary(event, tro, needTruncation,
                descriptionLimit, locationLimit, summaryLimit,
                attendeeCountLimit);
        
        List<TSSEvent> eVector = event.getExceptionList();
        for (int i = 0; i < eVector.size(); i++) {
            TSSEvent exEvent = eVector.get(i);
            needTruncation = truncateEventIfNeccesary(exEvent, tro,
                    needTruncation, descriptionLimit, locationLimit,
                    summaryLimit, attendeeCountLimit);
        }
        return needTruncation;
    }

    /**
     * The best way to truncate down the size of an event, is to remove the HTML
     * description. This is usually not needed, however sometimes it is usually
     * the last ditch effort should the size of the object still be larger than
     * the max_obj_size
     */
    private int removeEventHtmlDescription(TSSEvent event, 
            int neededTruncation) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "removeEventHtmlDescription", 941, 0,
                    neededTruncation);
        }
        int needTruncation = neededTruncation;

        String htmlDescription = event.getHtmlDescription();
        if (htmlDescription != null) {
            needTruncation = needTruncation - htmlDescription.length();
            // Null == removed.

            event.setHtmlDescription(null);
        }

        List<TSSEvent> eVector = event.getExceptionList();
        // Exception HTML descriptions are removed one at a time and stop once enough is freed. The
        // parent's is always removed first.
        for (int i = 0; i < eVector.size() && needTruncation > 0; i++) {
            TSSEvent exEvent = eVector.get(i);
            htmlDescription = exEvent.getHtmlDescription();
            if (htmlDescription != null) {
                needTruncation = needTruncation - htmlDescription.length();
                exEvent.setHtmlDescription(null);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "removeEventHtmlDescription", 969, 0,
                    needTruncation);
        }
        return needTruncation;
    }

    /**
     * If an event should be truncated, than iterate through all of the fields
     * and make sure to call chopstring on each event line.
     */
    private int truncateEventIfNeccesary(TSSEvent event,
            TransformRememberObject tro, int neededTruncation,
            int descriptionLimit, int locationLimit, int summaryLimit,
            int attendeeCountLimit) {
        
        int needTruncation = neededTruncation;
        String location = event.getLocation();
        
        // A negative device limit means no limit for that field. Every check below requires the
        // limit to be 0 or more before truncating.
        if (location != null && location.length() > locationLimit
                && locationLimit >= 0) {
            TruncatorHelperObject tho = chopString(location, needTruncation,
                    locationLimit, tro.getTruncationString());
            event.setLocation(tho.truncatedString);
            needTruncation = tho.remainder;
            // The original hash and the cut index are stored per exception date. At untruncate
            // time this lets the server copy be verified as unchanged and the client text be
            // rejoined with the server tail.
            tro.setEventHashCode(event.getExceptionDateTime(),
                    TransformRememberObject.eventLocation, location.hashCode(),
                    tho.truncationIndex);
            
        }
        
        if (event.getAttendeesCount() > attendeeCountLimit
                && attendeeCountLimit >= 0) {
            // Each attendee is counted as roughly 50 characters.
            needTruncation = needTruncation - (event.getAttendeesCount() * 50);
            event.clearAttendees();
            // A hash of 1 and index -1 only flag the attendees as dropped. They are restored
            // wholesale from the server and never reconstructed.
            tro.setEventHashCode(event.getExceptionDateTime(),
                    TransformRememberObject.eventAttendees, 1, -1);
        }
        String description = event.getDescription();
        
        if (description != null && description.length() > descriptionLimit
                && descriptionLimit >= 0) {
            TruncatorHelperObject tho = chopString(description, needTruncation,
                    descriptionLimit, tro.getTruncationString());
            event.setDescription(tho.truncatedString);
            needTruncation = tho.remainder;
            tro.setEventHashCode(event.getExceptionDateTime(),
                    TransformRememberObject.eventDescription, 
                    description.hashCode(),
                    tho.truncationIndex);
        }
        // Truncate the html description if it is too large because it should
        // never be returned since it will make the event too large.  From 
        // truncateEventDueToDeviceLimitations, descriptionLimit is the maximum 
        // size for a description.  So if the html description is over that
        // size, remove it.
        //
        String htmlDescription = event.getHtmlDescription();
        if (htmlDescription != null && htmlDescription.length() > descriptionLimit
                && descriptionLimit >= 0) {
        	
        	// The HTML description is removed outright rather than chopped, because it cannot
        	// carry the truncation marker. Untruncate does not restore it.
        	event.setHtmlDescription(null);
        	needTruncation = needTruncation - htmlDescription.length();
        	
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "truncateEventIfNeccesary", 1029, 0,
                        "Removed html description of length: " + htmlDescription.length());
            }
        }
        
        String summary = event.getSummary();
        if (summary != null 
            && summary.length() > summaryLimit && summaryLimit >= 0) {
            TruncatorHelperObject tho = chopString(summary, needTruncation,
                    summaryLimit, tro.getTruncationString());
            event.setSummary(tho.truncatedString);
            needTruncation = tho.remainder;
            tro.setEventHashCode(event.getExceptionDateTime(),
                    TransformRememberObject.eventSummary, summary.hashCode(),
                    tho.truncationIndex);
        }
        // The returned amount can go negative, which means the object is already under its target.
        return needTruncation;
    }

    /**
     * This method actually truncates data, and also appends the truncation
     * string for the plugin to look for later on. The returned helper object
     * holds the truncated string, the index where the truncation string
     * begins, and the truncation still needed.
     */
    private TruncatorHelperObject chopString(String toTruncate,
            int truncateAmount, int fieldLimit, String truncateString) {
        // A null marker returns null. Callers dereference the result, so they must always pass a
        // non-null truncation string.
        if (truncateString == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "chopString", 1068, 0,
                    "TruncateString is null.");
            }
            return null;
        }
        // If the marker itself is longer than the field limit, the limit is raised to the marker
        // length so the substring below never gets a negative end index. The result can then
        // exceed the device limit.
        if (truncateString.length() > fieldLimit) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "chopString", 1075, 0,
                    "TruncateString is larger than the field "
                        + "Limit.  Error:" + truncateString.length()
                        + " limit:" + fieldLimit);
            }
            fieldLimit = truncateString.length();
        }
        TruncatorHelperObject tho = new TruncatorHelperObject();

        // With no size pressure (amount 0 or below) only the device field limit applies. The
        // remainder passes through unchanged.
        if (truncateAmount <= 0) // Simple device limitation truncation
        // case.
        {
            if (toTruncate.length() > fieldLimit) {
                tho.truncatedString = toTruncate.substring(0, fieldLimit
                        - truncateString.length())
                        + truncateString;
                tho.truncationIndex = fieldLimit - truncateString.length();
                tho.remainder = truncateAmount;
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "chopString", 1092, 0,
                    "Truncated:" + tho);
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "chopString", 1097, 0,
                    "No Truncation Neccesary");
                }
                tho.truncatedString = toTruncate;
                tho.truncationIndex = toTruncate.length();
                tho.remainder = truncateAmount;
            }
            return tho;
        } else {
            // When the amount is positive and the string fits within the field limit but is longer
            // than the amount, only the needed tail is cut.
            if (toTruncate.length() > truncateAmount) {
                if (toTruncate.length() > fieldLimit) // truncate because
                // device limitation
                {
                    tho.truncatedString = toTruncate.substring(0, fieldLimit
                            - truncateString.length())
                            + truncateString;
                    tho.truncationIndex = fieldLimit - truncateString.length();
                    // The remainder subtracts the characters actually removed. Example: a 1000
                    // char string with limit 100 and amount 500 leaves -400, nothing more needed.
                    tho.remainder = truncateAmount
                            - (toTruncate.length() - fieldLimit);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "chopString", 1115, 0,
                        "Truncated due to device field limitation:" + tho);
                    }
                } else // Truncate because we are out of room
                {
                    // The string is cut by exactly the remaining amount and the marker is
                    // appended. The string grows back by the marker length, but the remainder is
                    // reported as 0.
                    tho.truncatedString = toTruncate.substring(0, toTruncate
                            .length()
                            - truncateAmount)
                            + truncateString;
                    tho.remainder = 0;
                    tho.truncationIndex = toTruncate.length() - truncateAmount;
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "chopString", 1123, 0,
                        "Truncated Partial due to room left."
                                + tho);
                    }
                }
            } else // Completely Truncate
            {
                // Replacing the whole string with the marker frees the string length less the
                // marker length. Example: amount 100, string 40, marker 10 gives a remainder of
                // 70.
                tho.remainder = truncateAmount - toTruncate.length()
                        + truncateString.length();
                tho.truncatedString = truncateString;
                tho.truncationIndex = 0;
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "chopString", 1132, 0,
                    "Truncated completely:" + tho);
                }
            }
            return tho;
        }
    }

    /**
     * Helper inner class to help assist the truncation of the remember object
     * as well as actually truncating an Action Data. This allows us to return
     * the up-to-date data, truncated if necessary.
     */
    private final class TruncatorHelperObject {
        /** The index where the truncation string begins. */
        public int truncationIndex;

        /** The string that is truncated and contains the truncation header. */
        public String truncatedString;

        /** The amount of truncation NOT processed. */
        public int remainder;

        /**
         * Constructor.
         */
        public TruncatorHelperObject() {
        }

        /**
         * return the string representation of this object.
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "index:{" + truncationIndex + "} Remainder:{" + remainder
                    + "} String length:"
                    + (truncatedString == null ? 0 : truncatedString.length());
        }
    } // end: TruncatorHelperObject

    /**
     * Unpack the remember object to modify the contact object if necessary.
     * @param newFields the fields for the new item.
     * @param originalFields the server's version of the item.
     * @param sendBackToClient the resulting value (return value) of whether
     * we should send an update back to the client.
     * @param tro the transform remember object for retrieving the truncation
     * indicators for the contact object.
     */
    public void untruncateContact(Map<String, RawValue> newFields,
            Map<String, RawValue> originalFields,
            boolean[] sendBackToClient,
            TransformRememberObject tro) {
        // The flag is reset first, so it is false unless the note is resolved to send.
        sendBackToClient[0] = false;
        if (tro.isFieldTruncated(-55)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateContact", 1179, 0,
                "Contact reconstructed to use the server's "
                + "version of the image");
            }
            // A truncated image is always restored from the server copy and never merged.
            newFields.put(ActionConversion.newToOldFieldID(-55),
                    originalFields.get(ActionConversion.newToOldFieldID(-55)));
        }
        if (tro.isFieldTruncated(-45)) {
            sendBackToClient[0] = resolveTruncationMod(
                    -45, "Notes", newFields, originalFields, tro);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateContact", 1189, 0,
                "Contact's note field was constructed and sendBackToClient:"
                        + sendBackToClient[0]);
            }
        }
    }

    /**
     * Unpack the remember object to modify the task object if necessary.
     * @param clientFields the fields from the client.
     * @param serverFields the fields for the server's version of the item.
     * @param sendBackToClient the flag to send the client object back to the
     * client.
     * @param tro the transform remember object for retrieving the truncation
     * indicators for the task object.
     */
    public void untruncateTask(Map<String, RawValue> clientFields,
            Map<String, RawValue> serverFields,
            boolean[] sendBackToClient,
            TransformRememberObject tro) {
        if (!tro.isAnyFieldTruncated()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1206, 0,
                "No fields were truncated, therefore NOOP.");
            }
            return;
        }
        boolean serverWinsTruncation = Configuration
                .NTS_DEVICECAPABILITIESWRAPPER_SERVER_WINS_TRUNCATION
                .getBoolean();

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateTask", 1211, 0,
            "Untruncate Event:" + tro);
        }
        if (!tro.isValid()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1217, 0,
                "Remember string is invalid, no untruncation to do.");
            }
            return;
        }
        TSSEvent serverTask = null;
        TSSEvent clientTask = null;
        // The server and client tasks are assumed present. A missing raw value throws here.
        RawValue originalValue = serverFields.
                get("!Task");
        serverTask = originalValue.getTSSEvent(getSession().getCalendar());
        RawValue clientValue = clientFields.get("!Task");

        clientTask = clientValue.getTSSEvent(getSession().getCalendar());
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateTask", 1230, 0,
            "clientFields:" + clientFields.toString()
                    + ", clientTask=" + clientTask
                    + ", and serverTask=" + serverTask);
        }
        int clientFieldsModified = resolveEventTruncation(clientTask,
                serverTask, tro, clientTask.getExceptionDateTime(),
                serverWinsTruncation);
        
        Iterator<TSSEvent> clientIt = clientTask.getExceptionList().iterator();
        for (int i = 0; clientIt.hasNext(); i++) {
            TSSEvent except = clientIt.next();
            // The loop index is only a starting hint. Exceptions are matched by exception date,
            // and an unmatched one is compared against the master task.
            TSSEvent correspServer = findException(except, serverTask, i);

            clientFieldsModified = clientFieldsModified
                    | resolveEventTruncation(
                    except,
                    correspServer == null ? serverTask : correspServer,
                    tro,
                    correspServer == null ? clientTask.getExceptionDateTime()
                            : except.getExceptionDateTime(),
                    serverWinsTruncation);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateTask", 1253, 0,
            "Untruncated Task=" + clientTask + ", "
                    + "clientFields:" + clientFields.toString()
                    + ", and SendbacktoClient=" + sendBackToClient[0]);
        }

        // Bit 1 means the client event changed and must be reserialized. Bit 2 means the result
        // differs from what the client holds and must be sent back.
        if ((clientFieldsModified & MAP_MODIFIED) == 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1258, 0,
                "Client Fields weren't modified, therefore "
                + "no need to replace into clientFields");
            }
        } else {// Client Fields were modified, therefore re-add fields
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1262, 0,
                "Client fields were modified, therefore re-serilize"
                + " the event back into the map");
            }
            clientFields.put("!Task", new RawValue(
                    clientTask));
        }

        if ((clientFieldsModified & MAP_MERGED) == 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1268, 0,
                "Either no mods to Truncated fields were performed, "
                + "or mods resulting in the server version winning.");
            }
            sendBackToClient[0] = false;
        } else // modified version was either the client version or a
        // merged client version.
        {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateTask", 1274, 0,
                "Modified version was either the client version or a "
                + "merged client version. Therefore sending back to the client.");
            }
            sendBackToClient[0] = true;
        }
    }

    /**
     * This could be in the case of the following:
     * 1) mail was truncated (fullRetrieve = false) but was never read on device.
     * or	2) mail was not truncated (fullRetrieve = false) but has been modified on device.
     * or 3) mail was not truncated (fullRetrieve = false) but never read on device.
     * or 4) mail was not truncated (fullRetrieve = false) but has been read on device.
     * newFields was set as read on device.  
     * update to server hasn't occurred yet.
     *
     */
    public void untruncateEmail(Map<String, RawValue> newFields,
            Map<String, RawValue> originalFields,
            boolean[] sendBackToClient,
            TransformRememberObject tro) {
		RawValue newValue = newFields
		        .get("EMail Read");
		RawValue oldValue = originalFields
		        .get("EMail Read");
		
		if (XLog.isLoggable(XLog.FINEST)) {
		    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		    "TruncatorMailSize", "untruncateEmail", 1294, 0,
		    "newValue=" + newValue + " and oldValue=" + oldValue);
		}
		if(newValue != null && oldValue != null) {
		    if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		        "TruncatorMailSize", "untruncateEmail", 1300, 0,
		        "newFields.size=" + newFields.size());
		    }
		    // A map holding only the read flag is a read-state update, so no field restore is
		    // needed.
		    if(newFields.size() == 1) {
		        return;
		    }
		    
		    // email never read on device i.e. case 3 in comment above
		    if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		        "TruncatorMailSize", "untruncateEmail", 1305, 0,
		        "(newValue.toString().equals(oldValue.toString()))="
		                    + newValue.toString().equals(oldValue.toString()));
		    }
		    // Any change to the read value is normalised to "1", marking it read.
		    if(!newValue.toString().equals(oldValue.toString())) {
		        newFields.put("EMail Read", new RawValue("1"));
		    }
		}
		//only untruncate if valid and 1 or more fields are truncated
		if(tro.isValid() && !tro.isAllTruncated()) {
		    if(tro.isFieldTruncated(-242)) {
		        sendBackToClient[0] = resolveTruncationMod(
		                -242, "EMail Subject", 
		                newFields, originalFields, tro); 
		    }
		    else {
		        if (XLog.isLoggable(XLog.FINEST)) {
		            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		            "TruncatorMailSize", "untruncateEmail", 1341, 0,
		            "Subject not truncated");
		        }
		    }
		    if (tro.isFieldTruncated(-237)) {
		        useServerVersion("EMail To", newFields, originalFields);
		    }
		    if (tro.isFieldTruncated(-238)) {
		        useServerVersion("EMail CC", newFields, originalFields);
		    }
		    if (tro.isFieldTruncated(-239)) {
		        useServerVersion("EMail BCC", newFields, originalFields);
		    }
		    if (tro.isFieldTruncated(-243)) {
		        useServerVersion("EMail Text", newFields, originalFields);
		        // A truncated body is always replaced by the server text and resent.
		        sendBackToClient[0] = true;
		    }
		} else {
		    if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		        "TruncatorMailSize", "untruncateEmail", 1321, 0,
		        "Valid:(" + tro.isValid()
		        + " Truncated:" + tro.isAllTruncated()
		        + " therefore use " + "server's version");
		    }
		    useServerVersion("EMail To", newFields, originalFields);
		    useServerVersion("EMail CC", newFields, originalFields);
		    useServerVersion("EMail BCC", newFields, originalFields);
		    useServerVersion("EMail Subject", newFields, originalFields);
		    useServerVersion("EMail Text", newFields, originalFields);
		    sendBackToClient[0] = true;
		}
    }

    /**
     * Helper method for untruncateEmail.
     * Pull the server's version in.
     */
    private void useServerVersion(String fieldName,
            Map<String, RawValue> newFields,
            Map<String, RawValue> originalFields) {
		RawValue newValue = originalFields.get(fieldName);
		if (newValue != null) {
		    if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		        "TruncatorMailSize", "useServerVersion", 1380, 0,
		        "Using Server version for:" 
		                + fieldName);
		    }
		    newFields.put(fieldName, newValue);
		} else {
		    if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", 
		        "TruncatorMailSize", "useServerVersion", 1385, 0,
		        "Server version is null for:"
		                    + fieldName);
		    }
		}    	
    }

    /**
     * Helper method for untruncateEmail.
     */
    private boolean resolveTruncationMod(int fieldType,
            String fieldName,
            Map<String, RawValue> newFields,
            Map<String, RawValue> originalFields,
            TransformRememberObject tro) {
        RawValue newValue = newFields.get(fieldName);
        RawValue oldValue = originalFields.get(fieldName);
        
        if (newValue == null || oldValue == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveTruncationMod", 1407, 0,
                        "newValue:" + newValue + " oldValue:" + oldValue);
            }
            return false;
        }
        String newString = newValue.toString();
        String oldString = oldValue.toString();

        // If the client text no longer ends with the marker, the client edited past the cut and
        // its copy wins.
        int clientTruncationIndex = stringEndsWithIgnoreSpecialChars(newString,
                tro.getTruncationString());
        if (clientTruncationIndex == -1) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveTruncationMod", 1417, 0,
                        "Client version doesn't end with truncation "
                                + "string.  Using client copy.");
            }
            return true;
        }
        // If the hash matches, the server text is unchanged, so the client prefix plus the server
        // tail rebuilds the field. Otherwise the server wins.
        if (oldString.hashCode() == tro.getOtherHashCode(fieldType)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveTruncationMod", 1423, 0,
                        "Server version has not been modified, "
                                + "therefore peform reconstruction");
            }
            return reconstructField(fieldName, newFields,
                    clientTruncationIndex,
                    tro.getOtherTruncationIndex(fieldType), newString,
                    oldString, oldValue);
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "resolveTruncationMod", 1428, 0,
                    "Server copy modified, therefore Server wins.");
        }
        newFields.put(fieldName, new RawValue(oldString));
        return false;
        // XXX: NOTE: we may want to do localized filetering if the field is
        // mailto etc... or inline tags, but that is for a different day.
    }

    /**
     * Rebuild the field from the client's text before its truncation string
     * and the server's text after the truncation index. If either string is
     * too short, the server's version is used instead and false is returned.
     */
    private boolean reconstructField(String fieldName,
            Map<String, RawValue> newFields,
            int clientTruncationIndex,
            int otherTruncationIndex,
            String newString,
            String oldString,
            RawValue oldValue) {
        // Both indexes must lie inside their strings, or the substrings would throw. If not, the
        // server value is used.
        if (newString.length() > clientTruncationIndex
                && oldString.length() > otherTruncationIndex) {
            String reconstructedString = newString.substring(0, 
                    clientTruncationIndex)
                    + oldString.substring(otherTruncationIndex);
            newFields.put(fieldName, new RawValue(reconstructedString));
            
            // A rebuild equal to the server text means the client made no real edit, so nothing is
            // resent.
            if (reconstructedString.equals(oldString)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "reconstructField", 1457, 0,
                            "Item was reconstructed it itself, therefore "
                                    + "no need to bounce back to client.");
                }
                return false;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "reconstructField", 1461, 0,
                        "Item was reconstructed to new item.");
            }
            return true;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "reconstructField", 1465, 0,
                    "Unable to reconstruct Field:" + fieldName
                            + ".  Using Server version:" + oldString);
        }
        newFields.put(fieldName, oldValue);
        return false;
    }

    /**
     * Returns the index of checkString in newValue if only whitespace follows
     * it, -1 otherwise.
     */
    private int stringEndsWithIgnoreSpecialChars(String newValue, 
            String checkString) {
        int indexOfString = -1;
        if(newValue == null || checkString == null) {
            return -1;
        }
        // The first occurrence is used. A marker that also appears earlier in the text makes this
        // return -1 unless only whitespace follows it.
        indexOfString = newValue.indexOf(checkString);
        if(indexOfString == -1) {
            return -1;
        }
        
        // If the truncatiion string is at the end of the string, return true.
        if(indexOfString + checkString.length() >= newValue.length()) {
            return indexOfString;
        }
        
        // Only check for whiteSpace because we really don't care what
        // comes after the truncation text.  All we care about is the truncation text.
        for(int i = indexOfString + checkString.length(); i < newValue.length(); i++) {
            if(!Character.isWhitespace(newValue.charAt(i))) {
                return -1;
            }
        }
        return indexOfString;
    }

    /**
     * Unpack the truncation remember object back into a plain note if
     * necessary.
     * @param newFields the fields to a new item.
     * @param originalFields the server's version of this item.
     * @param sendBackToClient the flag of whether to send this back to the
     * client.
     * @param tro the TRO object for retrieving the truncation indicators.
     */
    public void untruncateNote(Map<String, RawValue> newFields,
            Map<String, RawValue> originalFields, boolean[] sendBackToClient,
            TransformRememberObject tro) {
        if (!tro.isAnyFieldTruncated()) {
            return;
        }
        RawValue newValue = newFields.get("!Description");
        RawValue oldValue = originalFields.get("!Description");

        if (!tro.isValid() || !tro.isFieldTruncated(-64)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "untruncateNote", 1529, 0,
                        "No reason to untruncate:" + tro);
            }
            return;
        }
        if (newValue != null && oldValue != null) {
            String newString = newValue.toString();
            String oldString = oldValue.toString();
            int clientTruncationIndex = stringEndsWithIgnoreSpecialChars
                (newString, tro.getTruncationString());
            if (clientTruncationIndex == -1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "untruncateNote", 1544, 0,
                            "Client version doesn't end with truncation "
                                    + "string.  Using client copy.");
                }
                sendBackToClient[0] = true;
                return;
            }
            if (oldString.hashCode() == tro.getOtherHashCode(-64)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "untruncateNote", 1551, 0,
                            "Server version has not been modified, therefore "
                                    + "peform reconstruction");
                }
                sendBackToClient[0] = reconstructField("!Description", newFields,
                        clientTruncationIndex, tro.getOtherTruncationIndex(-64),
                        newString, oldString, oldValue);
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "untruncateNote", 1557, 0,
                            "Server copy modified, therefore Server wins.");
                }
                // When the server note changed, it wins and is pushed to the client.
                newFields.put("!Description", oldValue);
                sendBackToClient[0] = true;
            }
        } else if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "untruncateNote", 1535, 0,
                    "No body for note to untruncate.");
        }
        // XXX: NOTE: we may want to do localized filetering if the field is
        // mailto etc... or inline tags, but that is for a different day.
    }

    /**
     * Merge the truncated event object data back into the data that came in
     * from the client. Additionally, set the sendBackToClient value to true if
     * the resulting fields changed from the client version. This will prevent
     * extra traffic on the network.
     * @param clientFields the fields from the client.
     * @param serverFields the server's version of the object.
     * @param sendBackToClient set the flag of whether or not to send this info
     * back to the client.
     * @param tro the transform remember object for retrieving the truncation
     * indicators for events.
     */
    public void untruncateEvent(Map<String, RawValue> clientFields,
            Map<String, RawValue> serverFields,
            boolean[] sendBackToClient,
            TransformRememberObject tro) {
        // A valid record with nothing truncated is a no-op. An invalid record is treated as all
        // truncated below, so the server copy is used.
        if (tro.isValid() && !tro.isAnyFieldTruncated()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1578, 0,
                "No fields were truncated, therefore NOOP.");
            }
            return;
        }
        boolean serverWinsTruncation = Configuration
                .NTS_DEVICECAPABILITIESWRAPPER_SERVER_WINS_TRUNCATION
                .getBoolean();

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateEvent", 1583, 0,
            "Untruncate Event:" + tro);
        }
        if (!tro.isValid()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1589, 0,
                "Remember string is invalid, therefore use all "
                + "of the server's items.");
            }
            tro.setAllTruncated();
        }
        TSSEvent serverEvent = null;
        TSSEvent clientEvent = null;
        RawValue originalValue = serverFields
                .get("!Event");
        serverEvent = originalValue
                .getTSSEvent(getSession().getCalendar());
        RawValue clientValue = clientFields
                .get("!Event");

        clientEvent = clientValue.getTSSEvent(getSession().getCalendar());
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateEvent", 1602, 0,
            "clientFields:" + clientFields.toString()
                    + ", clientEvent=" + clientEvent
                    + ", and serverEvent=" + serverEvent);
        }
        int clientFieldsModified = resolveEventTruncation(clientEvent,
                serverEvent, tro, clientEvent.getExceptionDateTime(),
                serverWinsTruncation);

        Iterator<TSSEvent> clientIt = clientEvent.getExceptionList().iterator();
        
        for (int i = 0; clientIt.hasNext(); i++) {
            TSSEvent except = clientIt.next();
            TSSEvent correspServer = findException(except, serverEvent, i);

            clientFieldsModified = clientFieldsModified
                    | resolveEventTruncation(
                    except,
                    correspServer != null ? correspServer : serverEvent,
                    tro,
                    correspServer != null ? except.getExceptionDateTime()
                            : clientEvent.getExceptionDateTime(),
                    serverWinsTruncation);

            // Note: that we can't compare the events here, because the preference items
            // will usually be different.
            if (correspServer == null) {
                // A client exception with no server match is always sent back.
                clientFieldsModified = clientFieldsModified | MAP_MERGED;
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
            "TruncatorMailSize", "untruncateEvent", 1635, 0,
            "Untruncated Event=" + clientEvent + ", "
                    + "clientFields:" + clientFields.toString()
                    + ", and SendbacktoClient=" + sendBackToClient[0]);
        }

        if ((clientFieldsModified & MAP_MODIFIED) != 0) {// Client Fields were modified,
            // re-add fields
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1641, 0,
                "Client fields were modified, therefore re-serilize "
                + "the event back into the map");
            }
            clientFields.put("!Event",
                    new RawValue(clientEvent));
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1646, 0,
                "Client Fields weren't modified, therefore no need to "
                + "replace into clientFields");
            }
        }

        if ((clientFieldsModified & MAP_MERGED) != 0) {// modified version was either
            // the client version or a merged client version.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1652, 0,
                "Modified version was either the client version or a merged "
                + "client version. Therefore sending back to the client.");
            }
            sendBackToClient[0] = true;
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "untruncateEvent", 1658, 0,
                "Either no mods to Truncated fields were performed, or mods "
                + "resulting in the server version winning.");
            }
            sendBackToClient[0] = false;
        }
    }

    /**
     * Returns bit0 = 1 if modified stream was was new stream, bit1 = 1 if
     * modified stream was old stream bit0 & bit1 = 1 if modified stream was a
     * merged copy
     */
    private int resolveEventTruncation(TSSEvent clientEvent,
            TSSEvent serverEvent,
            TransformRememberObject tro,
            TSSDateFormat troDate,
            boolean serverWinsTruncation) {
        // When everything is truncated, the server's location, description, summary, alarms and
        // attendees are copied. Return value 3 forces both reserialize and resend.
        if (tro.isAllTruncated()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "resolveEventTruncation", 1680, 0,
                "Everything is truncated, therefore we must use the "
                        + "server copy.");
            }
            // Alarms and attendees replace the client's existing lists.
            clientEvent.setLocation(serverEvent.getLocation());
            clientEvent.setDescription(serverEvent.getDescription());
            clientEvent.setSummary(serverEvent.getSummary());
            dumpAlarms(clientEvent, serverEvent.getAlarmList());
            dumpAttendees(clientEvent, serverEvent.getAttendeeList());
            return MAP_MODED_MERGED;
        }
        int retVal = useServerFieldIfTruncated(clientEvent, serverEvent, tro,
                serverWinsTruncation, TransformRememberObject.eventAlarm);
        retVal = retVal
                | useServerFieldIfTruncated(clientEvent, serverEvent, tro,
                        serverWinsTruncation,
                        TransformRememberObject.eventAttendees);
        retVal = retVal
                | resolveEventTruncationField(clientEvent, serverEvent, tro,
                        troDate, serverWinsTruncation,
                        TransformRememberObject.eventLocation);
        retVal = retVal
                | resolveEventTruncationField(clientEvent, serverEvent, tro,
                        troDate,
                        serverWinsTruncation,
                        TransformRememberObject.eventDescription);
        retVal = retVal
                | resolveEventTruncationField(clientEvent, serverEvent, tro,
                        troDate,
                        serverWinsTruncation,
                        TransformRememberObject.eventSummary);
        return retVal;
    }

    private int useServerFieldIfTruncated(TSSEvent clientEvent,
            TSSEvent serverEvent,
            TransformRememberObject tro,
            boolean serverWinsTruncation,
            Integer fieldType) {
        // Alarms and attendees cannot be merged, so the server copy is used whenever they were
        // truncated for this exception or server-wins is set.
        if (serverWinsTruncation || tro.isAllTruncated()
                || tro.isEventTruncated(clientEvent.getExceptionDateTime(),
                        fieldType)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "useServerFieldIfTruncated", 1726, 0,
                "Using server version because field was truncated:"
                + fieldType);
            }
            useServerEventField(clientEvent, serverEvent, fieldType);
            return MAP_MODIFIED;
        }
        return MAP_UNMOD_UNMERGED;
    }

    private int resolveEventTruncationField(TSSEvent clientEvent,
            TSSEvent serverEvent,
            TransformRememberObject tro,
            TSSDateFormat troDate,
            boolean serverWinsTruncation,
            Integer fieldType) {
        // A field is handled if it was flagged globally or flagged for this exception date.
        // Otherwise it is untouched.
        if (!(tro.isFieldTruncated(fieldType) || tro.isEventFieldTruncated(
                troDate, fieldType))) {
            return MAP_UNMOD_UNMERGED;
        }
        if (serverWinsTruncation) {
            // servercopy.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                "TruncatorMailSize", "resolveEventTruncationField", 1756, 0,
                "Using server version of event field");
            }
            useServerEventField(clientEvent, serverEvent, fieldType);
            return MAP_MODIFIED;
        }
        return resolveEventStringTruncationMod(clientEvent, serverEvent,
                fieldType, tro, troDate);
    }

    /**
     * Assist the truncation modification of fields in the event data type.
     * @param clientEvent the supplied client's event.
     * @param serverEvent the supplied server's event.
     * @param fieldType the field to merge down the types.
     * @param tro the remember object.
     * @param troDate date to use to assist in finding the proper string for
     * modification. (This is needed to get the proper exception)
     * @return modified enum values
     */
    private int resolveEventStringTruncationMod(TSSEvent clientEvent,
            TSSEvent serverEvent, Integer fieldType,
            TransformRememberObject tro, 
            TSSDateFormat troDate) {
        String newString;
        String oldString;
        if (fieldType.equals(TransformRememberObject.eventDescription)) {
            newString = clientEvent.getDescription();
            oldString = serverEvent.getDescription();
        } else if (fieldType.equals(TransformRememberObject.eventLocation)) {
            newString = clientEvent.getLocation();
            oldString = serverEvent.getLocation();
        } else {
            newString = clientEvent.getSummary();
            oldString = serverEvent.getSummary();
        }
        int clientTruncationIndex = stringEndsWithIgnoreSpecialChars(newString,
                tro.getTruncationString());
        if (clientTruncationIndex == -1) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveEventStringTruncationMod", 1802, 0,
                        "Client version doesn't end with truncation "
                                + "string.  Using client copy.");
            }
            return MAP_MODED_MERGED;
        }
        // The event hash recorded for this exception date is compared. A mismatch means the server
        // changed, and the server copy wins.
        if (oldString != null && oldString.hashCode() == tro.getEventHashCode(troDate,
                fieldType)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveEventStringTruncationMod", 
                        1808, 0, 
                        "Server version has not been modified, "
                                + "therefore peform reconstruction");
            }
            if (reconstructEventField(clientEvent, newString, oldString,
                    fieldType, clientTruncationIndex, tro
                            .getEventTruncationIndex(troDate, fieldType))) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "resolveEventStringTruncationMod", 1813, 0, 
                             "Reconstruction Successful.");
                }
                
                // If the client prefix matches the server text case-insensitively, the rebuild is
                // treated as unchanged and not resent.
                if(oldString.regionMatches(true, 0, newString, 0, clientTruncationIndex)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                                "TruncatorMailSize", "resolveEventStringTruncationMod", 
                                1816, 0, 
                                 "Reconstructed to same item");
                    }
                    return MAP_MODIFIED;
                }
                
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                            "TruncatorMailSize", "resolveEventStringTruncationMod", 
                            1820, 0, 
                             "Client modified and reconstructed");
                }
                return MAP_MODED_MERGED;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "resolveEventStringTruncationMod", 1824, 0, 
                        "Unable to reconstruct, using Server Version");
            }
            useServerEventField(clientEvent, serverEvent, fieldType);
            return MAP_MODIFIED;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "resolveEventStringTruncationMod", 1829, 0, 
                    "Server copy modified, therefore Server wins.");
        }
        useServerEventField(clientEvent, serverEvent, fieldType);
        return MAP_MODIFIED;
    }

    /**
     * Assist the reconstruction event fields.
     * @param clientEvent the supplied event.
     * @param newString the new string to append the field to.
     * @param oldString the old string to construct from.
     * @param fieldType the field type to construct.
     * @param lastIndex the index of where to start the new string.
     * @param truncationIndex the index of where to get the old string to append
     * to the new string.
     * @return true if it was able to reconstruct the field into the event. 
     */
    private boolean reconstructEventField(TSSEvent clientEvent,
            String newString,
            String oldString,
            Integer fieldType,
            int lastIndex,
            int truncationIndex) {
        if (newString.length() > lastIndex 
                && oldString.length() > truncationIndex) {
            String reconstructedString = 
                    newString.substring(0, lastIndex)
                    + oldString.substring(truncationIndex);
            setEventField(clientEvent, fieldType, reconstructedString);
            return true;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "reconstructEventField", 1857, 0, 
                    "Unable to reconstruct Field:" + fieldType
                            + ".  Using Server version:" + oldString);
        }
        return false;
    }

    /**
     * Set the event string field in the event.
     */
    private void setEventField(TSSEvent clientEvent, Integer fieldType,
            String reconstructedString) {
        if (fieldType.equals(TransformRememberObject.eventDescription)) {
            clientEvent.setDescription(reconstructedString);
        } else if (fieldType.equals(TransformRememberObject.eventLocation)) {
            clientEvent.setLocation(reconstructedString);
        } else if (fieldType.equals(TransformRememberObject.eventSummary)) {
            clientEvent.setSummary(reconstructedString);
        }
    }

    /**
     * Dump the server's version of the field into the client event. This method
     * should be used when nothing can salvage the field besides server wins.
     */
    private void useServerEventField(TSSEvent clientEvent,
            TSSEvent serverEvent,
            Integer property) {
        if (property.equals(TransformRememberObject.eventAlarm)) {
            dumpAlarms(clientEvent, serverEvent.getAlarmList());
        } else if (property.equals(TransformRememberObject.eventAttendees)) {
            dumpAttendees(clientEvent, serverEvent.getAttendeeList());
        } else if (property.equals(TransformRememberObject.eventDescription)) {
            clientEvent.setDescription(serverEvent.getDescription());
        } else if (property.equals(TransformRememberObject.eventLocation)) {
            clientEvent.setLocation(serverEvent.getLocation());
        } else if (property.equals(TransformRememberObject.eventSummary)) {
            clientEvent.setSummary(serverEvent.getSummary());
        }
    }

    /**
     *  Replace the alarms of the targetEvent with the list of alarms.
     */
    private void dumpAlarms(TSSEvent targetEvent, List<TSSAlarm> alarmList) {
        targetEvent.clearAlarms();
        if(alarmList == null) {
            return;
        }
        Iterator<TSSAlarm> ait = alarmList.iterator();
        while (ait.hasNext()) {
            targetEvent.addAlarm(ait.next());            
        }
    }

    /**
     *  Replace the attendees of the targetEvent with the list of attendees.
     */
    private void dumpAttendees(TSSEvent targetEvent,
            List<BaseMember> attendeeList) {
        targetEvent.clearAttendees();
        if(attendeeList == null) {
            return;
        }
        Iterator<BaseMember> ait = attendeeList.iterator();
        while (ait.hasNext()) {
            targetEvent.addAttendee(ait.next());            
        }
    }

    /**
     * Find an exception this 'exception' from the other Action's items 
     * exclusionDateTimes. This finds the exception closest to the suggested
     * startPointer index.
     *
     * Sometimes it is possible for the RecurrenceID change. We need to 
     * match up the exceptions correctly. So we need to find the correct one.
     */
    private TSSEvent findException(TSSEvent targetException,
            TSSEvent compareEvent,
            int startIndex) {
        if (compareEvent == null 
                || compareEvent.getExceptionCount() == 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                        "TruncatorMailSize", "findException", 1973, 0,
                        "No exceptions to look through");
            }
            return null;
        }
        int endIndex;
        // The search starts at the hint index and wraps around the list once. endIndex is the slot
        // just before the start, so the start is checked first and the loop stops on reaching it.
        if (startIndex == 0) {
            endIndex = compareEvent.getExceptionCount() - 1;
        } else if (startIndex >= compareEvent.getExceptionCount()) {
            // A hint past the end is clamped to the last exception.
            startIndex = compareEvent.getExceptionCount() - 1;
            // With a single exception the start and end coincide, so only that exception is
            // compared.
            endIndex = (startIndex == 0) ? 0 : startIndex - 1;
        } else {
            endIndex = startIndex - 1;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms",
                    "TruncatorMailSize", "findException", 1995, 0,
                    "findException:" + startIndex + " to "
                            + endIndex);
        }

        if (isExceptionsEqual(targetException, 
                compareEvent.getException(startIndex))) {
            return compareEvent.getException(startIndex);
        }
        startIndex++;
        if (startIndex >= compareEvent.getExceptionCount()) {
            startIndex = 0;
        }
        while (startIndex != endIndex) {
            if (isExceptionsEqual(targetException, 
                    compareEvent.getException(startIndex))) {
                return compareEvent.getException(startIndex);
            }
            startIndex++;
            if (startIndex >= compareEvent.getExceptionCount()) {
                startIndex = 0;
            }
        }
        if (isExceptionsEqual(targetException, 
                compareEvent.getException(endIndex))) {
            return compareEvent.getException(endIndex);
        }
        return null;
    }

    /**
     * Determine whether two exceptions have the same exception date/time.
     */
    private boolean isExceptionsEqual(TSSEvent excpt1, TSSEvent excpt2) {
        // Exceptions match on exception date and time alone.
        return excpt1.getExceptionDateTime().equals(
                excpt2.getExceptionDateTime());
    }

    /**
     * @return the m_session
     */
    public SessionInfo getSession() {
        return m_session;
    }
	
    /**
     * Convert the old id into the new_field_id version.
     * @param fieldName the old field_name.
     * @return the new_field_id value for fieldName.
     */
    public static int toSca(String fieldName) {
        return ActionConversion.oldToNewFieldID(fieldName);
    }

    /**
     * Convert the new_field_id into an old field_name.
     * @param fieldSCAValue the new_field_id to retrieve the old field name
     * from.
     * @return the old field_name from field_id.
     */
    public static String fromSca(int fieldSCAValue) {
        return ActionConversion.newToOldFieldID(fieldSCAValue);
    }

    /** The current session info. */
    private final SessionInfo m_session;

    /** The field type of events. */
    private static final String FIELD_EVENT = "vcalendar";
    
    /** The field type of email. */
    private static final String FIELD_EMAIL = "message/rfc822";

    /** A field_name value for tell the plugin which values are 
     * located in the client fields map. */
    private static final String CLIENT_FIELDS = "clientFields:";

    /** The ESS_AUTH_020 constant. */
    private static final String ESS_AUTH_020 = "ESM_AUTH_020";

    /** Delimiter placed around the truncation message. */
    private static final String TRUNCATION_DELIMINATOR   = "*";

    /** The constants for keeping track of events truncation. */
    private static final int MAP_UNMOD_UNMERGED = 0;  //unmodified, unmerged
    /**
     * These are the bit values returned by the resolve methods: 1 means the client changed, 2
     * means send back, and 3 means both.
     */
    private static final int MAP_MODIFIED = 1;
    private static final int MAP_MERGED = 2;
    private static final int MAP_MODED_MERGED = 3;
    
    /** The user's locale. */
    private final Locale userLocale;
    
    /** The order in which these fields are truncated. */
    final int m_locationOrder = Configuration.NTS_DEVICECAPABILITIESWRAPPER_LOCATION_ORDER
            .getInt();

    final int m_descriptionOrder = Configuration.NTS_DEVICECAPABILITIESWRAPPER_DESCRIPTION_ORDER
            .getInt();

    final int m_attendeeOrder = Configuration.NTS_DEVICECAPABILITIESWRAPPER_ATTENDEE_ORDER
            .getInt();

    final int m_summaryOrder = Configuration.NTS_DEVICECAPABILITIESWRAPPER_SUMMARY_ORDER
            .getInt();

    final int m_alarmOrder = Configuration.NTS_DEVICECAPABILITIESWRAPPER_ALARM_ORDER
            .getInt();

    final int m_sizeOfAlarm = Configuration.NTS_DEVICECAPABILITIESWRAPPER_ALARM_ROUGH_SIZE
            .getInt();

    final int m_sizeOfAttendee = Configuration.NTS_DEVICECAPABILITIESWRAPPER_ATTENDEE_ROUGH_SIZE
            .getInt();

}
