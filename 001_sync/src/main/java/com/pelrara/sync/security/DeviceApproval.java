/*
 * Decides whether a mobile device may sync and records that decision, stored as a byte approval
 * flag on a SecurityRecord that SecurityRecordStore keeps per user and device ID. setApprovalState
 * runs when no flag has been set yet. It tries the MAM-required policy first, then the user's
 * approval settings and device limit, and saves the result. When it sets PENDING it calls
 * sendApprovalNotice, which writes a rich-text memo into mail.box for the user and any extra
 * notify addresses. isApproved is checked on each request: it reads the flag and re-applies the
 * MAM-required block for devices where isVerseDevice() is true. The other static helpers turn
 * flags into localized text or parse the external string flags.
 */
package com.pelrara.sync.security;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectCountSecurityRecordsAll;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DOMParserDevProfile;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.RichTextNavigator;
import lotus.domino.RichTextParagraphStyle;
import lotus.domino.RichTextStyle;

import org.w3c.dom.Document;

/**
 * This is class is used to implement approval request for mobile devices that
 * access the Traveler server
 */
public final class DeviceApproval {
    // Approval flag states
    public static final byte APPROVAL_NONE = 0;
    /**
     * Each state is its own power of two, so isApproved(byte) can test the PENDING and DENIED bits
     * with masks. The switch statements below match exact values only, so a combined value such as
     * 3 falls through to their default branches.
     */
    public static final byte APPROVAL_PENDING = 1;
    public static final byte APPROVAL_APPROVED = 2;
    public static final byte APPROVAL_AUTO_APPROVED = 4;
    public static final byte APPROVAL_DENIED = 8;
    public static final byte APPROVAL_NOT_REQUIRED = 16;

    // Externally, we use string flags to represent approval states
    public static final String APPROVE_FLAG_STRING = "APPROVE";
    /**
     * getFlagFromString matches these case-insensitively, and any other text maps to
     * APPROVAL_NONE.
     */
    public static final String DENY_FLAG_STRING = "DENY";
    public static final String PENDING_FLAG_STRING = "PENDING";
    public static final String AUTO_APPROVE_FLAG_STRING = "AUTO";
    public static final String NOT_REQUIRED_FLAG_STRING = "NOT_REQUIRED";

    // Default approver for devices approved through the admin console
    public static final String DEFAULT_APPROVER = "Domino Console";

    // Default approver for devices approved as a result of device
    // synchronization
    public static final String DEFAULT_AUTO_APPROVER = "Traveler Server";

    /**
     * Used as the default path of the admin link in admin copies of the notice when
     * NTS_DEVICE_APPROVAL_ADMIN_URL_PATH is left at its default value.
     */
    public static final String DEVICE_SECURITY_VIEW = "/LotusTraveler.nsf/xDevicesSecurity.xsp";

    /**
     * Resource keys for the approval text that getShowApprovalState and
     * getHumanReadableApprovalState produce. They are looked up through
     * MsgResource.getDeviceMessage with a locale.
     */
    public static final String MSG_APPROVAL_STATE = "NTS_APPROVAL_001";
    public static final String MSG_APPROVAL_NOT_REQUIRED = "NTS_APPROVAL_002";
    public static final String MSG_APPROVAL_PENDING = "NTS_APPROVAL_003";
    public static final String MSG_APPROVAL_APPROVED = "NTS_APPROVAL_004";
    public static final String MSG_APPROVAL_DENIED = "NTS_APPROVAL_005";
    public static final String MSG_APPROVAL_AUTO_APPROVED = "NTS_APPROVAL_006";

    /**
     * Short labels for single flag values, returned by getHumanReadableApprovalState.
     */
    public static final String MSG_FLAG_APPROVED = "NTS_APPROVAL_007";
    public static final String MSG_FLAG_AUTO_APPROVED = "NTS_APPROVAL_008";
    public static final String MSG_FLAG_APPROVAL_PENDING = "NTS_APPROVAL_009";
    public static final String MSG_FLAG_APPROVAL_DENIED = "NTS_APPROVAL_010";

    /**
     * Subject and opening paragraphs of the first notice that sendApprovalNotice writes when a
     * device becomes pending.
     */
    public static final String MSG_NOTICE_SUBJECT = "NTS_APPROVAL_011";
    public static final String MSG_NOTICE_STATEMENT_1 = "NTS_APPROVAL_012";
    public static final String MSG_NOTICE_STATEMENT_2 = "NTS_APPROVAL_013";

    /**
     * The admin line is added only when adminCopy is true. MSG_NOTICE_DOC_URL is read with
     * MsgResource.getMessage, without a locale.
     */
    public static final String MSG_NOTICE_ADMIN_STATEMENT_1 = "NTS_APPROVAL_014";
    public static final String MSG_NOTICE_DOCUMENTATION = "NTS_APPROVAL_015";
    public static final String MSG_NOTICE_DOC_URL = "NTS_DOC_001";
    public static final String MSG_NOTICE_AUTO_SEND = "NTS_APPROVAL_016";

    /**
     * Labels for the device-detail table in the notice body.
     */
    public static final String MSG_NOTICE_SERVER = "NTS_APPROVAL_017";
    public static final String MSG_NOTICE_USER = "NTS_APPROVAL_018";
    public static final String MSG_NOTICE_DEVICE_ID = "NTS_APPROVAL_019";
    public static final String MSG_NOTICE_DEVICE_TYPE = "NTS_APPROVAL_020";
    public static final String MSG_NOTICE_DEVICE_NAME = "NTS_APPROVAL_021";
    public static final String MSG_NOTICE_DEVICE_BUILD = "NTS_APPROVAL_022";

    /**
     * Subject and paragraphs for a follow-up notice. DENIED picks the denied set, and every other
     * newFlag value picks the approved set.
     */
    public static final String MSG_NOTICE_APPROVED_SUBJECT = "NTS_APPROVAL_023";
    public static final String MSG_NOTICE_DENIED_SUBJECT = "NTS_APPROVAL_024";

    public static final String MSG_NOTICE_DENIED_MSG_1 = "NTS_APPROVAL_025";
    public static final String MSG_NOTICE_DENIED_MSG_2 = "NTS_APPROVAL_026";

    public static final String MSG_NOTICE_APPROVED_MSG_1 = "NTS_APPROVAL_027";
    public static final String MSG_NOTICE_APPROVED_MSG_2 = "NTS_APPROVAL_028";

    /**
     * This method is used to ascertain if access has been approved for the
     * device.
     * @param secRecord - The device security record.
     * @param sReq - Representation of the incoming request.
     * @return true if approved or no security set, false otherwise
     */
    public static boolean isApproved(final SecurityRecord secRecord, final NTSServletRequestSerializable sReq) {
        // Starts as true, so a missing record or request means the device is allowed.
        boolean retval = true;

        // Real quick a not null check, return true if the rec is null
        // as we have no security record for this user
        if (null == secRecord || null == sReq) {
            return retval;
        }
        // Base decision from the flag alone. The MAM-required check below can only turn a true
        // into a false, never the reverse.
        retval = DeviceApproval.isApproved(secRecord.getApprovalFlag());
        // The extra check runs only for approved, unlocked devices with isVerseDevice() true whose
        // user has the MAM_POLICIES feature enabled. Every other device keeps the flag-based
        // result.
        if (retval && !SecurityRecordStore.getInstance().isLocked(secRecord) && sReq.deviceType.isVerseDevice()
                && Gatekeeper.MAM_POLICIES.isFeatureEnabled(sReq.userId)) {
            // Reuses the user lookup already held by the dispatch thread when it is set, and does
            // a native lookup only otherwise.
            DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
            if (dbInfo == null || !dbInfo.isSet()) {
                dbInfo = new DominoDBInfo();
                int rc =
                        Dispatch.getNativeAccess()
                                .lookupUser(sReq.userId, false, dbInfo, true, false, true, "DeviceApproval");
                // A nonzero return code from the lookup means the user could not be resolved. The
                // device is then treated as not approved, not as approved.
                if (0 != rc) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.security", "DeviceApproval", "isApproved", 157, 0,
                                "Failed to lookup '" + sReq.userId + "', rc=" + rc);
                    }
                    return false;
                }
            }
            // Records whether this call created the push listener, so that only a listener made
            // here is removed again if the device ends up blocked.
            boolean isListenerCreatedOnThisRequest = false;
            // Only requests that carry a specific device ID, and for which ListenerStore has no
            // record yet, get a listener created.
            if (sReq.isDeviceIdSpecific && !ListenerStore.getInstance().hasRecordFor(sReq.userId, sReq.deviceId)) {
                isListenerCreatedOnThisRequest = true;

                // make sure a listener exists for this device
                PushServer.getInstance().ensureListenerExists(sReq, isListenerCreatedOnThisRequest);
            }
            // The device preferences come from the cached preferences of the resolved user, which
            // is why dbInfo must be filled in first.
            NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(dbInfo.getTravelerUser(), true);
            // Order matters here: validateMamRequired sets the record's blocked-by-MAM-required
            // flag as a side effect, and isBlockedByMamRequired reads it right after. Swapping the
            // two would read a stale value.
            if (null != prefs
                    && DeviceApproval.validateMamRequired(sReq.deviceType,
                            prefs.getDevicePreference(sReq.deviceId), secRecord)
                    && secRecord.isBlockedByMamRequired()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(
                            "com.pelrara.sync.security",
                            "DeviceApproval",
                            "isApproved",
                            178,
                            0,
                            "Verse device " + sReq.deviceId + " for user " + sReq.userId
                                    + " is downlevel and does not support the MAMRequired policy.  Device is blocked until it can be upgraded.");
                }
                // Undoes the listener created above so that a blocked device leaves no listener
                // behind. A listener that existed before this call is kept.
                if (isListenerCreatedOnThisRequest) {
                    WorkManager.cleanUpListener(sReq);
                }
                retval = false;
            }

        }
        // good to go
        return retval;
    }

    /**
     * This method converts a byte approval state to a boolean value indicating
     * if approval has been granted
     * @param approvalFlag - If you have receive a byte directly from a
     *        SecurityRecord
     * @return true for approval granted, false if denied or approval is pending
     */
    public static boolean isApproved(final byte approvalFlag) {
        // Starts as false and becomes true only when neither the PENDING bit nor the DENIED bit is
        // set. So NONE (0), APPROVED (2), AUTO_APPROVED (4) and NOT_REQUIRED (16) all count as
        // approved.
        boolean result = false;
        // check for approval, we are only not approved if we have a one of the
        // specific denied or pending state.
        if (0 == (approvalFlag & APPROVAL_PENDING) && 0 == (approvalFlag & APPROVAL_DENIED)) {
            result = true;
        }

        // The readable state is worked out only when FINEST logging is on, so the message lookup
        // costs nothing otherwise.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.security", "DeviceApproval", "isApproved", 201, 0, result,
                    getHumanReadableApprovalState(approvalFlag));
        }

        return result;
    }

    /**
     * This method converts a byte approval state to a human readable string
     * @param approvalFlag - If you have receive a byte directly from a
     *        SecurityRecord
     * @return String holding human readable Approval State
     */
    public static String getHumanReadableApprovalState(final byte approvalFlag) {
        // English is the fixed locale for this overload, as used in log lines.
        return getHumanReadableApprovalState(approvalFlag, Locale.ENGLISH);
    }

    /**
     * This method converts a byte approval state to a human readable string
     * @param approvalFlag - If you have receive a byte directly from a
     *        SecurityRecord
     * @param locale to use for generating string
     * @return String holding human readable Approval State
     */
    public static String getHumanReadableApprovalState(final byte approvalFlag, final Locale locale) {
        // Stays empty for any value that is not one of the single known states, for example a
        // combined mask.
        String msg = "";
        switch (approvalFlag) {
            case APPROVAL_AUTO_APPROVED: {

                msg = MsgResource.getDeviceMessage(MSG_FLAG_AUTO_APPROVED, locale);
                break;
            }
            case APPROVAL_APPROVED: {

                msg = MsgResource.getDeviceMessage(MSG_FLAG_APPROVED, locale);
                break;
            }
            case APPROVAL_PENDING: {

                msg = MsgResource.getDeviceMessage(MSG_FLAG_APPROVAL_PENDING, locale);
                break;
            }
            case APPROVAL_DENIED: {

                msg = MsgResource.getDeviceMessage(MSG_FLAG_APPROVAL_DENIED, locale);
                break;
            }
            // NONE and NOT_REQUIRED share one message, because neither state asks for approval.
            case APPROVAL_NONE:
            case APPROVAL_NOT_REQUIRED: {

                msg = MsgResource.getDeviceMessage(MSG_APPROVAL_NOT_REQUIRED, locale);
                break;
            }
            default: {

                break;
            }
        }

        return msg;
    }

    /**
     * This method is used to generate approval state we present to people.
     * @param secRecord - The device security record.
     * @param locale - The locale we want this in.
     * @return a String holding Approval State Information
     */
    public static String getShowApprovalState(final SecurityRecord secRecord, final Locale locale) {
        // Builds "<state label> <state detail>", where the detail carries the approval time
        // formatted in the FULL date and time style of the given locale.
        final StringBuilder msg = new StringBuilder("");

        msg.append(MsgResource.getDeviceMessage(MSG_APPROVAL_STATE, locale)).append(' ');

        // Unlike the byte helper, secRecord must be non-null here. Calling getApprovalFlag on a
        // null reference throws NullPointerException.
        switch (secRecord.getApprovalFlag()) {
            case APPROVAL_AUTO_APPROVED: {

                msg.append(MsgResource.getDeviceMessage(MSG_APPROVAL_AUTO_APPROVED, locale, DateFormat
                        .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).format(
                                new Date(secRecord.getApprovalTime()))));

                break;
            }
            case APPROVAL_APPROVED: {

                // An approver equal to DEFAULT_APPROVER is shown as the localized administrator
                // string. Any other approver ID is shown as stored.
                msg.append(MsgResource.getDeviceMessage(
                        MSG_APPROVAL_APPROVED,
                        locale,
                        DEFAULT_APPROVER.equals(secRecord.getApproverID()) ? MsgResource.getDeviceMessage(
                                "ESM_WEB_STR_ADMINISTRATOR", locale) : secRecord.getApproverID(),
                        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).format(
                                new Date(secRecord.getApprovalTime()))));

                break;
            }
            case APPROVAL_PENDING: {

                msg.append(MsgResource.getDeviceMessage(
                        MSG_APPROVAL_PENDING,
                        locale,
                        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).format(
                                new Date(secRecord.getApprovalTime()))));

                break;
            }
            case APPROVAL_DENIED: {

                msg.append(MsgResource.getDeviceMessage(
                        MSG_APPROVAL_DENIED,
                        locale,
                        DEFAULT_APPROVER.equals(secRecord.getApproverID()) ? MsgResource.getDeviceMessage(
                                "ESM_WEB_STR_ADMINISTRATOR", locale) : secRecord.getApproverID(),
                        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).format(
                                new Date(secRecord.getApprovalTime()))));

                break;
            }
            case APPROVAL_NONE:
            case APPROVAL_NOT_REQUIRED: {

                msg.append(MsgResource.getDeviceMessage(MSG_APPROVAL_NOT_REQUIRED, locale));
                break;
            }
            // Unknown or combined flag values add nothing after the label, so the result is just
            // the label and a space.
            default: {

                break;
            }
        }
        return msg.toString();
    }

    /**
     * This method is used to get the byte value for the external String
     * flag.
     * @param flag - String flag holding the external state version
     * @return appoval state byte
     */
    public static byte getFlagFromString(final String flag) {
        // A value that matches none of the flag strings keeps 0, which is APPROVAL_NONE. A null
        // flag throws NullPointerException at the first equalsIgnoreCase call.
        byte rc = 0;
        if (flag.equalsIgnoreCase(APPROVE_FLAG_STRING)) {
            rc = DeviceApproval.APPROVAL_APPROVED;
        } else if (flag.equalsIgnoreCase(DENY_FLAG_STRING)) {
            rc = DeviceApproval.APPROVAL_DENIED;
        } else if (flag.equalsIgnoreCase(PENDING_FLAG_STRING)) {
            rc = DeviceApproval.APPROVAL_PENDING;
        } else if (flag.equalsIgnoreCase(AUTO_APPROVE_FLAG_STRING)) {
            rc = DeviceApproval.APPROVAL_AUTO_APPROVED;
        } else if (flag.equalsIgnoreCase(NOT_REQUIRED_FLAG_STRING)) {
            rc = DeviceApproval.APPROVAL_NOT_REQUIRED;
        }
        // else treat as APPROVAL_NONE

        return rc;
    }

    /**
     * This method is called to compute the approval flag and approver.
     * @param dbInfo - Valid DominoDBInfo object holding state data about the
     *        account mail DB
     * @param sReq - HTTP request from device
     * @param xmlData - The device properties encoded in xml.
     * @return 0 if we complete successfully
     */
    public static int setApprovalState(final DominoDBInfo dbInfo, final NTSServletRequestSerializable sReq,
            final String xmlData) {
        // Looks the record up by the resolved user name and the request's device ID.
        SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), sReq.deviceId);

        // nothing to do if an approval state is already set
        if (null != secRecord && secRecord.getApprovalFlag() != APPROVAL_NONE) {
            // An approval state that is already stored is never recomputed here. Changing it is
            // left to other callers.
            return 0;
        }

        DOMParserDevProfile parser = new DOMParserDevProfile();
        // If parsing fails, or the result is not a document node, devProps stays null. The notice
        // then goes out with blank device details and the request's locale.
        Document domdoc = parser.parseXMLdata(xmlData);

        Map<String, String[]> devProps = null;

        if (null != domdoc && domdoc.getNodeType() == Document.DOCUMENT_NODE) {
            // this is a summary of the device properties we might need to send
            // email about to the user.
            devProps = parser.getDeviceProfileProperties(domdoc);
        }

        // Hands off to the Map overload. That overload repeats the record lookup and the early
        // return, so it is also safe to call directly.
        return setApprovalState(dbInfo, sReq, devProps);
    }

    /**
     * This method is called to compute the approval flag and approver.
     * @param dbInfo - Valid DominoDBInfo object holding state data about the
     *        account mail DB
     * @param sReq - HTTP request from device
     * @param devProps - The device properties as Map.
     * @return 0 if we complete successfully, -1 if preferences are unavailable
     */
    public static int setApprovalState(final DominoDBInfo dbInfo, final NTSServletRequestSerializable sReq,
            final Map<String, String[]> devProps) {
        // Same early exit as the XML overload. Only records that are missing, or whose flag is
        // still APPROVAL_NONE, get a state computed.
        SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), sReq.deviceId);

        // nothing to do if an approval state is already set
        if (null != secRecord && secRecord.getApprovalFlag() != APPROVAL_NONE) {
            return 0;
        }

        // Missing preferences or user preferences return -1 before anything is saved, so the
        // device keeps having no approval state.
        NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(dbInfo.getTravelerUser(), true);
        if (prefs == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 402, 0,
                        "Unable to retrieve preferences for user " + dbInfo.getTravelerUser());
            }
            return -1;
        }
        Map<String, Object> userPref = prefs.getUserPreference();
        if (userPref == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 409, 0,
                        "Unable to retrieve user preferences for user " + dbInfo.getTravelerUser());
            }
            return -1;
        }
        // Three policy values read as strings: approvalEnabled is compared with "1",
        // approvalNumber is parsed as the device limit, and approvalNotify lists extra recipients
        // for the notice.
        final String approvalEnabled = (String) userPref.get(DevProfileConstants.APPROVALENABLED[0]);
        final String approvalNumber = (String) userPref.get(DevProfileConstants.APPROVALNUMBER[0]);
        final String approvalNotify = (String) userPref.get(DevProfileConstants.APPROVALNOTIFY[0]);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 417, 0, "Approval settings for "
                    + dbInfo.getTravelerUser() + " DeviceID=" + sReq.deviceId + " approvalEnabled="
                    + approvalEnabled + " approvalNumber=" + approvalNumber + " approvalNotify="
                    + approvalNotify + " locale=" + sReq.userLocale);
        }

        // if we have a security record we use this
        // Else we startup an new security record.
        boolean secRecordExists = false;
        // The secRecordExists flag matters later: the count query includes an existing record, so
        // it must be subtracted before the count is compared with the limit.
        if (null != secRecord) {
            secRecordExists = true;
        } else {
            secRecord = new SecurityRecord(dbInfo.getTravelerUser(), sReq.deviceId, null, null);
        }

        // set defaults
        int numDevices = 0;

        // The MAM required policy may already decide the approval state
        boolean approvalAlreadySet = false;
        // The MAM-required policy is checked first. If it settles the state, approvalAlreadySet
        // skips the device-limit logic entirely.
        if (DeviceApproval.validateMamRequired(sReq.deviceType, prefs.getDevicePreference(sReq.deviceId), secRecord)) {
            // A blocked device gets app flags set and its approval flag left as it was, then is
            // saved at the end of the method.
            if (secRecord.isBlockedByMamRequired()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(
                            "com.pelrara.sync.security",
                            "DeviceApproval",
                            "setApprovalState",
                            445,
                            0,
                            "Verse device " + secRecord.getDeviceName() + " for user " + secRecord.getUserID()
                                    + " is downlevel and does not support the MAMRequired policy.  Device is banned until it can be upgraded.");
                }
                secRecord.setAppFlags((byte) 32);
                approvalAlreadySet = true;
            } else if (Configuration.NTS_MAM_POLICY_AUTO_APPROVE.getBoolean()) {
                if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 452, 0,
                            "Verse device " + secRecord.getDeviceName()
                                    + " supports MAMRequired policy, so device is automatically approved.");
                }
                // If the device is MAM capable and NTS_MAM_POLICY_AUTO_APPROVE is on, it is
                // auto-approved at once. With that setting off, it falls through to the normal
                // approval rules.
                secRecord.setApprovalFlag(APPROVAL_AUTO_APPROVED);
                secRecord.setApproverID(DEFAULT_AUTO_APPROVER);
                secRecord.setApprovalTime(System.currentTimeMillis());
                approvalAlreadySet = true;
            }
        }
        if (!approvalAlreadySet) {
            // Any value other than "1", including null, skips approval and stores NOT_REQUIRED in
            // the else branch.
            if ("1".equals(approvalEnabled)) {
                try {
                    // Counts the user's stored security records. A null row leaves numDevices at
                    // 0.
                    SelectCountSecurityRecordsAll.ResultRow rr =
                            SelectCountSecurityRecordsAll.getOneRow(dbInfo.getTravelerUser());
                    if (rr != null) {
                        numDevices = rr.count;
                        if (secRecordExists) {
                            // Example: approvalNumber "3", a count of 3 and an existing record
                            // give 2 other devices, and 2 < 3 auto-approves. With no existing
                            // record the count of 3 stays 3, and the reconciliation path below
                            // runs.
                            numDevices--;          // need to exclude the device being approved/denied
                        }
                    }

                    // approvalNumber must parse as an integer. Integer.valueOf throws
                    // NumberFormatException otherwise, and neither catch block below handles it.
                    // With a limit of 0 or less this test is never true, the inspection block is
                    // skipped, and the list stays empty. Then 0 >= limit holds, so every new
                    // device goes to PENDING.
                    if (numDevices < Integer.valueOf(approvalNumber).intValue()) {
                        secRecord.setApprovalFlag(APPROVAL_AUTO_APPROVED);
                        secRecord.setApproverID(DEFAULT_AUTO_APPROVER);
                        secRecord.setApprovalTime(System.currentTimeMillis());
                    } else {
                        // Device cache
                        List<String> deviceIDList = new ArrayList<String>();

                        // Only inspect the existing devices and security records
                        // when a positive device limit is set
                        if (0 < Integer.valueOf(approvalNumber).intValue()) {

                            // Security Record cache
                            Set<SecurityRecord> records =
                                    SecurityRecordStore.getInstance().getRecords(dbInfo.getTravelerUser());
                            // remove exists recode
                            records.remove(secRecord);
                            // The device-table names gathered below become the count of the user's
                            // other devices. The security records are then used to drop denied
                            // devices from that count, and to reset stored approvals of devices
                            // that no longer have a device-table entry.
                            long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
                            // query devices table
                            List<SelectDevicesByAccountID.ResultRow> devices =
                                    SelectDevicesByAccountID.getArrayList(accountId);
                            // device name string
                            String devDeviceID = null;
                            // check result list whether is empty or not
                            if (devices != null && !devices.isEmpty()) {
                                // add device name to array list
                                for (SelectDevicesByAccountID.ResultRow device : devices) {
                                    // current device's name in iteration
                                    devDeviceID = device.deviceName;
                                    // Device-table entries whose name equals either of these two
                                    // values are left out of the count of devices.
                                    if (!("Intera".equals(devDeviceID) || "primesync".equals(devDeviceID))) {
                                        deviceIDList.add(devDeviceID);
                                    }
                                }
                                //remove current device
                                deviceIDList.remove(sReq.deviceId);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 520, 0,
                                            "security record count" + records.size() + ", device record count "
                                                    + deviceIDList.size());
                                }
                            }
                            // records for iteration
                            String recDeviceID = null;
                            // current security record
                            for (SecurityRecord rec : records) {
                                // Each remaining security record is matched to the device list by
                                // its device name.
                                recDeviceID = rec.getDeviceName();
                                // if security record's device name does not exist in device profile table,
                                // reset security record's fields
                                if (!deviceIDList.contains(recDeviceID)) {
                                    // Reached only when the name is absent from the list. A record
                                    // with no device-table entry either keeps a DENIED or PENDING
                                    // flag, or has its approval cleared to NONE and is saved.
                                    deviceIDList.remove(recDeviceID);
                                    // if record is pending/denied, do not need to reset the record
                                    if (rec.getApprovalFlag() == APPROVAL_DENIED || rec.getApprovalFlag() == APPROVAL_PENDING) {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 543, 0,
                                                    "Approval flag for device " + recDeviceID + " " + DeviceApproval.getHumanReadableApprovalState(rec.getApprovalFlag()));
                                        }
                                        continue;
                                    }
                                    // reset security record
                                    rec.setApprovalFlag(APPROVAL_NONE);
                                    // Clearing the approver and the time together with the flag
                                    // leaves no stale approval details on the record. It will get
                                    // a fresh decision the next time setApprovalState runs for
                                    // that device.
                                    rec.setApproverID(null);
                                    rec.setApprovalTime(0L);
                                    SecurityRecordStore.getInstance().saveRecord(rec);
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 539, 0,
                                                "Approval flag reset for device " + recDeviceID);
                                    }
                                    continue;
                                }
                                // A denied device that is still in the device table does not count
                                // toward the limit. Example: limit 2 and devices A and B, with B
                                // denied, leave a count of 1, so the new device is auto-approved.
                                if (rec.getApprovalFlag() == APPROVAL_DENIED) {
                                    deviceIDList.remove(recDeviceID);
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 553, 0,
                                                recDeviceID + " not counted, in approval denied state.");
                                    }
                                }
                            }
                        }
                        // if deviceidList still >= maximum allowed, then set device to pending and send request.
                        if (deviceIDList.size() >= Integer.valueOf(approvalNumber).intValue()) {
                            // The record is saved before the notice is sent and the method returns
                            // right away. This path does not reach the save at the end of the
                            // method.
                            secRecord.setApprovalFlag(APPROVAL_PENDING);
                            secRecord.setApprovalTime(System.currentTimeMillis());
                            SecurityRecordStore.getInstance().saveRecord(secRecord);
                            // The result of the notice is ignored, so a failed email still leaves
                            // the device PENDING.
                            sendApprovalNotice(dbInfo, sReq, devProps, approvalNotify);
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLexiting("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 576, 0,
                                        "Number of devices=" + numDevices, "Security record exists=" + secRecordExists,
                                        "Security record=" + secRecord.toString(true));
                            }
                            return 0;
                        } else {
                            // auto approved for case: number of devices < Max allowed.
                            secRecord.setApprovalFlag(APPROVAL_AUTO_APPROVED);
                            // Reached when denied devices and devices without table entries bring
                            // the count below the limit.
                            secRecord.setApproverID(DEFAULT_AUTO_APPROVER);
                            secRecord.setApprovalTime(System.currentTimeMillis());
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 567, 0,
                                        "Device approved after processing device/security record combinations");
                            }
                        }
                    }
                    // do nothing if exception
                } catch (final DBConnectionsAllUsedException e) {
                    // If the exception came from the count query, the flag is still APPROVAL_NONE.
                    // It is saved that way below, and a later request that calls this method again
                    // gets another try.
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 584, 0, e);
                    }
                } catch (final PersistenceException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 588, 0, e);
                    }
                }
            } else {
                // Approval is switched off for this user, so the device is marked as needing none.
                secRecord.setApprovalFlag(APPROVAL_NOT_REQUIRED);
            }
        }
        // One save for every path that did not return early: MAM-blocked, MAM auto-approved,
        // under-limit auto-approved, NOT_REQUIRED, or after a caught database exception.
        SecurityRecordStore.getInstance().saveRecord(secRecord);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.security", "DeviceApproval", "setApprovalState", 596, 0,
                    "Number of devices=" + numDevices, "Security record exists=" + secRecordExists,
                    "Security record=" + secRecord.toString(true));
        }
        return 0;
    }

    /*
     * Returns true when the MAM required policy applies to the given Verse
     * device and the MAM policies feature is enabled for the user. In that case
     * the security record is marked as blocked when the device does not report
     * itself as MAM capable.
     */
    private static boolean validateMamRequired(
            final DeviceType deviceType,
            final Map<String, Object> devicePreference,
            final SecurityRecord secRecord) {
        // All five conditions must hold: a record exists, isVerseDevice() is true, the device
        // preference has MamRequired set to "1", and MAM_POLICIES is enabled for the record's
        // user. Otherwise nothing is changed and false is returned.
        if (null != secRecord && deviceType.isVerseDevice() && devicePreference != null
                && devicePreference.containsKey(DevProfileConstants.MamRequired[0])
                && "1".equals(devicePreference.get(DevProfileConstants.MamRequired[0]))
                && Gatekeeper.MAM_POLICIES.isFeatureEnabled(secRecord.getUserID())) {
            // The device is blocked unless its MamCapable preference is exactly "1". A missing
            // value therefore counts as not capable.
            secRecord.setBlockedByMamRequired(!"1".equals(devicePreference
                    .get(DevProfileConstants.MamCapable[0])));
            return true;
        }
        return false;
    }

    /**
     * This method is called to send email notices about initial device access.
     * @param dbInfo - Valid DominoDBInfo object holding state data about the
     *        account mail DB
     * @param sReq - HTTP request from device
     * @param devProps - The device properties as Map.
     * @param approvalNotify - String holding address for notification mail.
     * @return 0 if the notice to the additional recipients was sent or not needed, -1 otherwise
     */
    private static int sendApprovalNotice(final DominoDBInfo dbInfo, final NTSServletRequestSerializable sReq,
            final Map<String, String[]> devProps, final String approvalNotify) {
        // The first notice always goes to the user. The same Vector is cleared and refilled later
        // for the admin copy.
        Vector<String> recipients = new Vector<String>();
        recipients.add(dbInfo.getTravelerUser());

        String[] devDescription = null;

        // The "devPinfo" entry is split into name, type and build. Without it, three empty strings
        // keep the public method's three-element access valid, and it drops those table rows.
        if (null != devProps && devProps.containsKey("devPinfo")) {
            // 0:DeviceName,1:DeviceType,2:DeviceBuild
            devDescription =
                    UpdateTravelerDB.getInstance().devDescriptionParts(new String(devProps.get("devPinfo")[0]));
        } else {
            devDescription = new String[] {
                "",
                "",
                ""
            };
        }

        // assume this is in the request
        Locale userLocale = sReq.userLocale;
        // if the locale was defaulted and the device profile holds a language,
        // use that one instead.
        if (sReq.isLocaleDefaulted && null != devProps
                && devProps.containsKey(DevProfileConstants.DeviceLanguage[0])) {
            // The device profile's language wins only when the request's locale was a default. An
            // explicit request locale is always kept.
            userLocale = SyncLocale.getLocaleFromString(devProps.get(DevProfileConstants.DeviceLanguage[0])[0]);
        }

        // The user notice has no admin link, and its return code is not checked. rc below reflects
        // only the admin copy.
        sendApprovalNotice(dbInfo, sReq.deviceId, recipients, devDescription, userLocale, false, false, (byte) 0);
        // send additional copy to backup admins
        int rc = 0; // return code.
        // With no notify list, rc stays 0 and only the user is mailed.
        if (null != approvalNotify && !approvalNotify.isEmpty()) {

            recipients.clear();

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 674, 0, "approvalNotify=" + approvalNotify);
            }

            // create strings to send to
            StringTokenizer tok = null;

            // A single separator is chosen in order of precedence: newline, then comma, then
            // colon. Example: "a@x, b@y" has no newline but has a comma, so it splits into "a@x"
            // and " b@y", and the space is trimmed below.
            if (approvalNotify.contains("\n")) {
                tok = new StringTokenizer(approvalNotify, "\n");
            } else if (approvalNotify.contains(",")) {
                tok = new StringTokenizer(approvalNotify, ",");
            } else {
                tok = new StringTokenizer(approvalNotify, ":");
            }

            while (tok.hasMoreElements()) {
                String recipient = tok.nextToken().trim();
                // Empty tokens left by doubled separators or whitespace-only parts are skipped.
                if (!recipient.isEmpty()) {
                    recipients.add(recipient);
                }
            }
            // To get server language.
            rc =
                    sendApprovalNotice(dbInfo, sReq.deviceId, recipients, devDescription, DominoConfig.getServerLanguage(),
                            false, true, (byte) 0);
            // A failed admin notice is logged at WARNING level and returned as -1.
            if (0 != rc) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 705, 0,
                            "Unable to send notification: User " + dbInfo.getTravelerUser() + " is requesting access for device "
                                    + sReq.deviceId);
                }
            }
        }
        return rc;
    }

    /**
     * This method is called to send email notices about initial device access
     * and approval or denials.
     * @param dbInfo - Valid DominoDBInfo object holding state data about the
     *        account mail DB
     * @param deviceID - The device id of the device requesting approval
     * @param recipients - Email address to send notice to
     * @param devDescription - A string array holding these device properties
     *        Name, Type, OSVersion
     * @param locale for html.
     * @param isFollowUp - Is this the first notice or second notice (approved or
     *        denied)
     * @param adminCopy - Is this for admin should we offer link to admin mgmt
     * @param newFlag - The new approval state, APPROVED or DENIED are the
     *        expected values
     * @return 0 if the notice was saved, -1 otherwise
     */
    public static int sendApprovalNotice(final DominoDBInfo dbInfo, final String deviceID,
            final List<String> recipients, final String[] devDescription, final Locale locale,
            final boolean isFollowUp, final boolean adminCopy, final byte newFlag) {
        int rc = 0;
        try {
            // Builds the notice as a Memo document inside mail.box, and saving it is the only
            // delivery step. No send method is called, and without that database the method
            // returns -1.
            final Database mailBox = ContentStore.getMailDotBox(dbInfo);

            if (null == mailBox) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 742, 0,
                            "Unable to open mail.box using " + dbInfo);
                }
                return -1;
            }

            final DispatchThreadData dtData = Dispatch.getDispatchThreadData();

            final String userID = dbInfo.getTravelerUser();
            // The user and server names shown in the subject and body are normalized forms of the
            // canonical names.
            String shortName = StringUtil.normalizeCanonicalAddress(userID);
            String shortServerName = StringUtil.normalizeCanonicalAddress(DominoConfig.getFullServerUserName());

            // Right-to-left locales swap the two table columns and change the paragraph styles
            // below.
            boolean isRTL = SyncLocale.isLocaleRightToLeft(locale);

            final lotus.domino.Document userNotice = mailBox.createDocument();
            if (null == userNotice) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 755, 0,
                            "Unable to create document in " + mailBox.getFileName() + " on server "
                                    + mailBox.getServer());
                }
                return -1; // short circuit exit
            }

            // Three rows (user, server, device ID) are always present, and each non-empty part of
            // devDescription adds one. Example: a name and type but an empty build give 5 rows.
            // devDescription must have at least three elements.
            int rows = 6;
            // Check Device properties one at a time so if present we can remove
            // row and not alter the format of the message.
            for (int i = 0; i < 3; i++) {
                if (null == devDescription[i] || devDescription[i].isEmpty()) {
                    rows--;
                }
            }

            userNotice.replaceItemValue("Form", "Memo");
            userNotice.replaceItemValue("MIMEMailCharset", "text/html");
            userNotice.replaceItemValue("Importance", "2");
            userNotice.replaceItemValue("From", userID);
            userNotice.replaceItemValue("Principal", userID);
            // SendTo and Recipients get the same list.
            userNotice.replaceItemValue("SendTo", recipients);
            userNotice.replaceItemValue("Recipients", recipients);
            if (isFollowUp) {
                if (newFlag == DeviceApproval.APPROVAL_DENIED) {
                    userNotice.replaceItemValue("Subject", MsgResource.getDeviceMessage(MSG_NOTICE_DENIED_SUBJECT, locale, shortName,
                            shortServerName));
                } else {
                    userNotice.replaceItemValue("Subject", MsgResource.getDeviceMessage(MSG_NOTICE_APPROVED_SUBJECT, locale, shortName,
                            shortServerName));
                }
            } else {
                userNotice
                        .replaceItemValue("Subject", MsgResource.getDeviceMessage(MSG_NOTICE_SUBJECT, locale, shortName, shortServerName));
            }
            // The styles below come from the dispatch thread's Notes session, so this must run on
            // a thread that has one.
            final lotus.domino.RichTextItem rtfBody = userNotice.createRichTextItem("Body");

            final RichTextParagraphStyle pStyle1 = dtData.getNotesSessionEither().createRichTextParagraphStyle();
            final RichTextParagraphStyle pStyle2 = dtData.getNotesSessionEither().createRichTextParagraphStyle();
            final RichTextParagraphStyle pStyle3 = dtData.getNotesSessionEither().createRichTextParagraphStyle();
            final RichTextParagraphStyle pStyle4 = dtData.getNotesSessionEither().createRichTextParagraphStyle();
            final RichTextStyle style1 = dtData.getNotesSessionEither().createRichTextStyle();
            final RichTextStyle style2 = dtData.getNotesSessionEither().createRichTextStyle();

            String user1;
            String user2;
            String server1;
            String server2;
            String deviceID1;
            String deviceID2;
            String deviceName1;
            String deviceName2;
            String deviceType1;
            String deviceType2;
            String deviceBuild1;
            String deviceBuild2;

            // In RTL, the value is placed in the first column and the label in the second. style1
            // (first cell) is not bold and style2 is bold, so labels stay bold in both layouts.
            if (isRTL) {
                style1.setBold(0);
                style2.setBold(1);

                pStyle1.setAlignment(1);
                pStyle1.setLeftMargin(0);
                pStyle1.setRightMargin(0);

                pStyle2.setLeftMargin(0);
                pStyle2.setRightMargin(7200);
                pStyle2.setAlignment(1);

                pStyle3.setLeftMargin(0);
                pStyle3.setRightMargin(2160);
                pStyle3.setAlignment(1);

                pStyle4.setAlignment(1);
                pStyle4.setLeftMargin(0);
                pStyle4.setFirstLineLeftMargin(0);
                pStyle4.setRightMargin(0);

                user1 = shortName;
                user2 = MsgResource.getDeviceMessage(MSG_NOTICE_USER, locale);
                server1 = shortServerName;
                server2 = MsgResource.getDeviceMessage(MSG_NOTICE_SERVER, locale);
                deviceID1 = deviceID;
                deviceID2 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_ID, locale);
                deviceName1 = devDescription[0];
                deviceName2 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_NAME, locale);
                deviceType1 = devDescription[1];
                deviceType2 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_TYPE, locale);
                deviceBuild1 = devDescription[2];
                deviceBuild2 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_BUILD, locale);

                rtfBody.appendParagraphStyle(pStyle1);

            } else {
                // In left-to-right layouts the label comes first and is bold, and the value
                // follows in plain style.
                style1.setBold(1);
                style2.setBold(0);

                pStyle2.setLeftMargin(0);
                pStyle2.setFirstLineLeftMargin(0);
                pStyle2.setRightMargin(2160);

                pStyle3.setLeftMargin(0);
                pStyle3.setFirstLineLeftMargin(0);
                pStyle3.setRightMargin(7200);

                user1 = MsgResource.getDeviceMessage(MSG_NOTICE_USER, locale);
                user2 = shortName;
                server1 = MsgResource.getDeviceMessage(MSG_NOTICE_SERVER, locale);
                server2 = shortServerName;
                deviceID1 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_ID, locale);
                deviceID2 = deviceID;
                deviceName1 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_NAME, locale);
                deviceName2 = devDescription[0];
                deviceType1 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_TYPE, locale);
                deviceType2 = devDescription[1];
                deviceBuild1 = MsgResource.getDeviceMessage(MSG_NOTICE_DEVICE_BUILD, locale);
                deviceBuild2 = devDescription[2];

            }

            // The opening paragraphs depend on the notice kind: a first request, or a follow-up
            // for approval or denial.
            if (isFollowUp) {
                if (newFlag == DeviceApproval.APPROVAL_DENIED) {
                    rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_DENIED_MSG_1, locale));
                    rtfBody.addNewLine(2);
                    rtfBody.appendText(MsgResource
                            .getDeviceMessage(MSG_NOTICE_DENIED_MSG_2, locale, shortServerName));
                    rtfBody.addNewLine(2);
                } else {
                    rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_APPROVED_MSG_1, locale));
                    rtfBody.addNewLine(2);
                    rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_APPROVED_MSG_2, locale,
                            shortServerName));
                    rtfBody.addNewLine(2);
                }
            } else {
                rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_STATEMENT_1, locale, shortName,
                        shortServerName));
                rtfBody.addNewLine(2);
                rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_STATEMENT_2, locale));
                rtfBody.addNewLine(2);
            }

            // Admin copies get a link. The base is the configured one or else the server's
            // external URL base, and the path is the configured one or else DEVICE_SECURITY_VIEW.
            if (adminCopy) {
                rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_ADMIN_STATEMENT_1, locale));
                rtfBody.appendText(" ");
                StringBuilder adminURL = new StringBuilder();
                if (Configuration.NTS_DEVICE_APPROVAL_ADMIN_URL_BASE.isDefaultValue()) {
                    adminURL.append(DominoConfig.getExternalURLBaseOnly(null));
                }
                else {
                    adminURL.append(Configuration.NTS_DEVICE_APPROVAL_ADMIN_URL_BASE.getString());
                }
                if (Configuration.NTS_DEVICE_APPROVAL_ADMIN_URL_PATH.isDefaultValue()) {
                    adminURL.append(DEVICE_SECURITY_VIEW);
                }
                else {
                    adminURL.append(Configuration.NTS_DEVICE_APPROVAL_ADMIN_URL_PATH.getString());
                }
                rtfBody.appendText(adminURL.toString());
            }
            rtfBody.addNewLine();

            final Vector<RichTextParagraphStyle> tableStyle = new Vector<RichTextParagraphStyle>();
            tableStyle.add(pStyle2);
            tableStyle.add(pStyle3);

            // Two columns with tableStyle's two paragraph styles. The row count must match the
            // number of cell pairs filled below, or later values land in the wrong cells.
            rtfBody.appendTable(rows, 2, null, 2160, tableStyle);

            // The navigator visits the table cells in order. Each beginInsert/endInsert pair
            // writes one cell, so the calls must stay in label/value order.
            final RichTextNavigator rtnav = rtfBody.createNavigator();

            // 7 selects table cells
            rtnav.findFirstElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style1);
            rtfBody.appendText(user1);
            rtfBody.endInsert();

            rtnav.findNextElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style2);
            rtfBody.appendText(user2);
            rtfBody.endInsert();

            rtnav.findNextElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style1);
            rtfBody.appendText(server1);
            rtfBody.endInsert();

            rtnav.findNextElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style2);
            rtfBody.appendText(server2);
            rtfBody.endInsert();

            rtnav.findNextElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style1);
            rtfBody.appendText(deviceID1);
            rtfBody.endInsert();

            rtnav.findNextElement(7);
            rtfBody.beginInsert(rtnav);
            rtfBody.appendStyle(style2);
            rtfBody.appendText(deviceID2);
            rtfBody.endInsert();

            // Optional rows are filled only when the matching description part is non-empty, which
            // follows the same rule used to work out rows.
            if (null != devDescription[0] && !devDescription[0].isEmpty()) {
                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style1);
                rtfBody.appendText(deviceName1);
                rtfBody.endInsert();

                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style2);
                rtfBody.appendText(deviceName2);
                rtfBody.endInsert();
            }
            if (null != devDescription[1] && !devDescription[1].isEmpty()) {
                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style1);
                rtfBody.appendText(deviceType1);
                rtfBody.endInsert();

                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style2);
                rtfBody.appendText(deviceType2);
                rtfBody.endInsert();
            }

            if (null != devDescription[2] && !devDescription[2].isEmpty()) {
                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style1);
                rtfBody.appendText(deviceBuild1);
                rtfBody.endInsert();

                rtnav.findNextElement(7);
                rtfBody.beginInsert(rtnav);
                rtfBody.appendStyle(style2);
                rtfBody.appendText(deviceBuild2);
                rtfBody.endInsert();
            }

            // In RTL, a fresh paragraph style and style1 are applied again after the table for the
            // closing text.
            if (isRTL) {

                rtfBody.appendParagraphStyle(pStyle4);
                rtfBody.appendStyle(style1);
            }
            rtfBody.addNewLine(2);
            rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_DOCUMENTATION, locale));
            rtfBody.addNewLine();
            rtfBody.appendText(MsgResource.getMessage(MSG_NOTICE_DOC_URL));
            rtfBody.addNewLine(2); // blank line
            rtfBody.appendText(MsgResource.getDeviceMessage(MSG_NOTICE_AUTO_SEND, locale, shortServerName));

            // PostedDate is set as a one-element list holding the current time.
            final List<DateTime> postDate = new Vector<DateTime>();
            final DateTime dateTime = dtData.getNotesSessionEither().createDateTime(new Date());
            postDate.add(dateTime);
            userNotice.replaceItemValue("PostedDate", postDate);

            // The DateTime is recycled only after replaceItemValue has copied its value onto the
            // document.
            ContentStore.recycleDominoObject(dateTime);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 1050, 0, "locale=" + locale + ", isFollowUp=" + isFollowUp
                        + ", adminCopy=" + adminCopy + ", newFlag=" + newFlag + ", document="
                        + DominoConfig.dumpDocumentToString(userNotice));
            }
            // Saving into mail.box is the point at which the notice is handed off. The document is
            // then recycled, and it is not used after this line.
            userNotice.save();
            ContentStore.recycleDominoObject(userNotice);
        } catch (final NotesException ne) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.security", "DeviceApproval", "sendApprovalNotice", 1061, 0, "Unable to send notice.", ne);
            }
            // Any Notes failure after mail.box was opened turns into -1 and is logged only at
            // FINEST level.
            rc = -1;
        }

        return rc;
    }

    // No one constructs the class
    private DeviceApproval() {
        // nothing to do
    }
}
