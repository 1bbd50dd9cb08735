/*
 * Sends an HTML mail notice for each problem report, or for a bare error message when no report
 * file is given, by writing a Memo document into the outgoing mail database found for the
 * submitting user. Each call first re-checks the NTS_TPR_* settings through init, then parses the
 * report file, drops reports the filter rejects, and suppresses repeats using two static maps of
 * send times. Then it builds the subject, body and recipient lists and saves the mail. Last, it
 * copies the report file into the web-site file root and deletes the original. The maps are shared
 * by all instances and each is guarded by synchronizing on itself.
 */
package com.pelrara.sync.tprm;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.PropertyFileUtility;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.Stream;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements the TPRHandlerExit interface to send a mail notice each time a TPR is submitted.
 */
public class TPRMailer implements TPRHandlerExit {

    /**
     * Canonical, normalized name of the local server, set by init on every call and used as the
     * prefix of every mail subject.
     */
    private String mLocalServerName;

    // keep track of recently sent mails so we do not needlessly send the same email twice in a row
    private static final Map<String, Long> mapMailsSentFileNames = new HashMap<String, Long>();
    /**
     * Maps a submitter name concatenated with the full stack contents of an automated report to
     * the time in milliseconds its mail was last sent. Entries older than the repeat time are
     * pruned each time an automated report arrives.
     */
    private static final Map<String, Long> mapMailsSentAutoStacks = new HashMap<String, Long>();

    // JUNit test settings so we do not have to use file moves or actually send mail during tests
    public static boolean JUnit_SkipSMTP = false;
    /**
     * When true the report file is neither copied nor deleted, though it is still parsed and
     * mailed; SkipSMTP likewise skips building and saving the mail document while everything else
     * still runs.
     */
    public static boolean JUnit_SkipFileMove = false;

    /**
     * This setups the class by validating the common NTS_TPR* notes.ini settings. If validation of
     * all notes.ini settings succeeds, the class is ready to use, but if not, the TPRMailer should
     * not be used.
     */
    private boolean init() {
        // Every check below runs even after an earlier one fails, so one call logs all
        // misconfigured settings at once; the flag only ever moves from true to false.
        boolean initialized = true;
        try {
            // A disabled feature alone is enough to stop the mail, even when every other setting
            // is present.
            if (!Configuration.NTS_TPR_ENABLED.getBoolean()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 106, 0, Configuration.NTS_TPR_ENABLED.getNotesIniName()
                            + " is false.");
                }
                initialized = false;
            }

            if (Configuration.NTS_TPR_MAIL_SMTP_SERVER.getString().isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 112, 0, Configuration.NTS_TPR_MAIL_SMTP_SERVER.getNotesIniName()
                            + " is empty and must be non-empty.");
                }
                initialized = false;
            }

            if (Configuration.NTS_TPR_WEB_SITE_URL_ROOT.getString().isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 118, 0, Configuration.NTS_TPR_WEB_SITE_URL_ROOT.getNotesIniName()
                            + " is empty and must be non-empty.");
                }
                initialized = false;
            }

            if (Configuration.NTS_TPR_WEB_SITE_FILE_ROOT.getString().isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 124, 0, Configuration.NTS_TPR_WEB_SITE_FILE_ROOT.getNotesIniName()
                            + " is empty and must be non-empty.");
                }
                initialized = false;
            }

            if (Configuration.NTS_TPR_MAIL_FROM.getString().isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 130, 0, Configuration.NTS_TPR_MAIL_FROM.getNotesIniName()
                            + " is empty and must be non-empty.");
                }
                initialized = false;
            }

            // Fails only when all three lists are empty; for example an empty To with a non-empty
            // CC passes.
            if (Configuration.NTS_TPR_MAIL_TO.getString().isEmpty() && Configuration.NTS_TPR_MAIL_CC.getString().isEmpty()
                    && Configuration.NTS_TPR_MAIL_BCC.getString().isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 137, 0, Configuration.NTS_TPR_MAIL_TO.getNotesIniName() + ", "
                            + Configuration.NTS_TPR_MAIL_CC.getNotesIniName() + " and " + Configuration.NTS_TPR_MAIL_BCC.getNotesIniName()
                            + " are all empty and at least one must be non-empty.");
                }
                initialized = false;
            }

            // The server name is looked up again on every call; a null or empty result stops the
            // mail because the subject depends on it.
            this.mLocalServerName = StringUtil.normalizeCanonicalAddress(TravelerServerInfo.getLocalServerInfo().getName());
            if (null == this.mLocalServerName || this.mLocalServerName.isEmpty()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 147, 0, "Local server name could not be determined.");
                }
                initialized = false;
            }
        } catch (Exception ex) {
            // Any exception from reading the configuration or from the server lookup makes init
            // return false rather than reach the caller.
            initialized = false;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "init", 154, 0, "Failed to initialize", ex);
            }
        }

        return initialized;
    }

    /**
     * Remove a specified address from a list of email addresses. Every entry containing the address
     * (case-insensitive) is removed.
     * 
     * @param addressList The list of mail addresses separated by commas.
     * @param removeMe The single mail address to remove from the list.
     */
    private String removeAddressfromList(String addressList, String removeMe) {
        // A null or empty address to remove returns the list unchanged.
        if (null == removeMe || removeMe.isEmpty()) {
            return addressList;
        }
        StringBuilder returnList = new StringBuilder();
        // StringTokenizer skips empty tokens between consecutive commas, and tokens are kept
        // untrimmed; addAddressToList trims them later.
        StringTokenizer st = new StringTokenizer(addressList, ",");
        String removeMeLC = removeMe.toLowerCase(Locale.ENGLISH);

        // keep all the other addresses that dont contain the removeMe address
        while (st.hasMoreTokens()) {
            String addr = st.nextToken();
            if (!addr.toLowerCase(Locale.ENGLISH).contains(removeMeLC)) {
                if (returnList.length() > 0) {
                    returnList.append(", "); // no trailing comma
                }
                returnList.append(addr);
            }
        }

        return returnList.toString();
    }

    private void addAddressToList(List<String> list, String addressList) {
        if (null == list || null == addressList || addressList.isEmpty()) {
            return;
        }
        String[] strArr = addressList.split(",");

        // add each addresses individually and remove empty entries
        for (String str : strArr) {
            String strTrimmed = str.trim();
            if (!strTrimmed.isEmpty()) {
                list.add(strTrimmed);
            }

        }
    }

    /**
     * Sends email to recipients configured in TPRHandler when a problem report is received.
     * 
     * @see com.pelrara.sync.tprm.TPRHandlerExit#problemReportReceived(java.lang.String,
     *      java.lang.String, java.lang.String, int, java.lang.String, java.lang.String,
     *      java.io.File, java.lang.String)
     */
    @Override
    public void problemReportReceived(String userId, String smtpEmailAddress, String deviceId, int deviceTypeSpecific, String clientVersionDevice,
            String clientVersionServer, File tprFile, String message) {
        // Entry trace of every argument except the two client version strings.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 252, 0, "userId=" + userId, "smtpEmailAddress="
                    + smtpEmailAddress, "deviceId=" + deviceId, "deviceTypeSpecific=" + deviceTypeSpecific, "tprFile=" + tprFile, "message="
                    + message);
        }

        // Settings are re-validated for each report, and nothing is mailed or moved when any check
        // fails.
        if (!init()) {
            // see init method for what will appear in the error log
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 258, 0,
                        "TPRMMailer could not be initialized because of errors.  " + "Problem report for " + userId + " was not delivered to any email recipients.");
            }
            return;
        }

        // This try catches any Exception, so a failure in parsing, mailing or moving is logged and
        // never thrown to the caller.
        try {
            // repeat time setting is in minutes, convert it to milliseconds
            long timeMailSentRepeatTime = Configuration.NTS_TPR_MAIL_REPEAT_TIME.getLong() * 60L * 1000L;

            // build up the email subject and body from the TPR
            TPR tpr = null;
            // With no report file only the message is mailed: there is no filtering and no
            // duplicate suppression, and the subject becomes "Traveler Error Message".
            if (null != tprFile) {
                DeviceType deviceType = new DeviceType(deviceTypeSpecific);
                // A Windows mail device whose device ID is missing or not device-specific has its
                // report parsed with a null device type; every other case passes the device type
                // built from deviceTypeSpecific.
                if (deviceType.isWindowsMailDevice() && (null == deviceId || deviceId.isEmpty() || !NTSServletRequestSerializable.isDeviceIdSpecific(deviceId, false))) {
                    tpr = new TPR(tprFile, null);
                } else {
                    tpr = new TPR(tprFile, deviceType);
                }

                // check various settings so we know if the TPR should be filtered out and not
                // generate a mail notice
                if (tpr.isFilteredOut()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 285, 0, "TPR " + tprFile.getName() + " for "
                                +tpr.getSubmitter() +" was filtered out based on the appropriate NTS_TPR_REPORT_FILTER_* value, so no email notice will be sent.");
                    }
                    return;
                }



                // If the mail for this same file name was sent within the configured repeat time,
                // we will not send it again. First remove old entries from the map so that we do
                // not keep a bunch of obsolete entries around forever repeatedly scanning through
                // them.
                synchronized (TPRMailer.mapMailsSentFileNames) {

                    // Pruning runs before the lookup, so an old entry can never block a new mail.
                    // With a repeat time of 30 minutes (1,800,000 ms), a file mailed 31 minutes
                    // ago is removed and mailed again, while one mailed 10 minutes ago is
                    // suppressed.
                    Iterator<Map.Entry<String, Long>> iter = TPRMailer.mapMailsSentFileNames.entrySet()
                            .iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();

                        if (System.currentTimeMillis() - entry.getValue() > timeMailSentRepeatTime) {
                            iter.remove();
                        }
                    }

                    // now check if the mail has been sent for this specific file name already
                    Long timeLong = TPRMailer.mapMailsSentFileNames.get(tprFile.getName());
                    if (null != timeLong) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 309, 0, "Email notice for TPR "
                                    + tprFile.getName() + " for " + tpr.getSubmitter() + " was already sent (at " + new Date(timeLong.longValue())
                                    + "), so this repeated TPR notice will be ignored for at least " + (timeMailSentRepeatTime / 60000L)
                                    + " minutes.");
                        }
                        return;
                    }
                    // The send time is recorded here, before the mail is built. A later failure to
                    // send still suppresses the same file name for the whole window, and the key
                    // is the file name alone, regardless of user.
                    TPRMailer.mapMailsSentFileNames.put(tprFile.getName(), System.currentTimeMillis());
                }



                // if it was an automated TPR, apply another protection against the same stack
                // trace generating a TPR report repeatedly
                if (tpr.isAuto()) {
                    // The file-name check has already run and recorded this file, so an automated
                    // report suppressed here still blocks its own file name for the window.
                    synchronized (TPRMailer.mapMailsSentAutoStacks) {
                        Iterator<Map.Entry<String, Long>> iter = TPRMailer.mapMailsSentAutoStacks.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, Long> entry = iter.next();
                            if (System.currentTimeMillis() - entry.getValue() > timeMailSentRepeatTime) {
                                iter.remove();
                            }
                        }

                        // check if this stack is already in the map.
                        String submitter = tpr.getSubmitter();
                        String stack = tpr.getContents();
                        // When either the submitter or the contents is empty, no key is built and
                        // the automated report is always mailed.
                        if (null != submitter && !submitter.isEmpty() && null != stack && !stack.isEmpty()) {

                            // The key joins submitter and contents with no separator. For example,
                            // "jdoe" plus a stack text gives "jdoe" followed directly by that
                            // text, so the same stack from two users gives two keys.
                            String key = submitter + stack; // show uniqueness for a user/stack trace combination
                            Long timeLong = TPRMailer.mapMailsSentAutoStacks.get(key);
                            if (null != timeLong) {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 342, 0, "Email notice for TPR "
                                            + tprFile.getName() + " with the automated stack for " + tpr.getSubmitter()
                                            + " was already sent (at " + new Date(timeLong.longValue())
                                            + "), so this repeated TPR notice will be ignored for at least "
                                            + (timeMailSentRepeatTime / 60000L) + " minutes.");
                                }
                                return;
                            }
                            TPRMailer.mapMailsSentAutoStacks.put(key, System.currentTimeMillis());
                        }
                    }
                }
            }

            // All four settings are comma-separated address strings; the recipient logic below
            // adjusts the three lists before they are split.
            String fromAddress = Configuration.NTS_TPR_MAIL_FROM.getString();
            String toAddress = Configuration.NTS_TPR_MAIL_TO.getString();
            String ccAddress = Configuration.NTS_TPR_MAIL_CC.getString();
            String bccAddress = Configuration.NTS_TPR_MAIL_BCC.getString();

            StringBuilder emailBody = new StringBuilder(128);
            // The link is the URL root followed directly by the file name, so the root must end
            // with its own path separator. A file "tpr 1.txt" becomes "tpr%201.txt" in the href
            // but stays unchanged in the link text.
            if (null != tpr) {
                // link to the complete TPR on the web site. Spaces in the file name must be
                // converted to %20 in the URL attribute value.
                emailBody.append("Traveler Problem report available <a href=\"").append(Configuration.NTS_TPR_WEB_SITE_URL_ROOT.getString()).append(
                        tpr.getFileName().replaceAll(" ", "%20")).append("\">").append(tpr.getFileName()).append("</a><br/><br/>");
            }
            // The message is HTML-escaped so any markup in it shows as text inside the red bold
            // span.
            if (null != message) {
                emailBody.append("Traveler is reporting a problem.<br/><br/>The message is:<br/><b><span style=\"color:#FF0000\">");
                emailBody.append(StringEscapeUtils.escapeHtml(message));
                emailBody.append("</span></b><br/><br/>");
            }

            // if the user is to be included, remove any existing entries for the user from the
            // configured lists and add the user to the To list. If the user is listed in the
            // user-only setting, the mail goes to the user alone.
            if (null != smtpEmailAddress && !smtpEmailAddress.isEmpty()) {
                // With the include-user flag, every entry containing the user's address is
                // stripped from all three lists first, so the user is not listed twice once added
                // to To below.
                if (Configuration.NTS_TPR_MAIL_INCLUDE_USER.getBoolean()) {
                    toAddress = removeAddressfromList(toAddress, smtpEmailAddress);
                    ccAddress = removeAddressfromList(ccAddress, smtpEmailAddress);
                    bccAddress = removeAddressfromList(bccAddress, smtpEmailAddress);
                }
                String userOnly = Configuration.NTS_TPR_MAIL_USER_ONLY_EXT.getString();
                if (!userOnly.isEmpty()
                        && userOnly.toLowerCase(Locale.ENGLISH).contains(smtpEmailAddress.toLowerCase(Locale.ENGLISH))) {
                    toAddress = smtpEmailAddress;
                    ccAddress = "";
                    bccAddress = "";
                } else {
                    // Otherwise the user is appended to To only when the include-user flag is set;
                    // CC and BCC keep their configured entries minus the user.
                    if (Configuration.NTS_TPR_MAIL_INCLUDE_USER.getBoolean()) {
                        if (toAddress.isEmpty()) {
                            toAddress = smtpEmailAddress;
                        } else {
                            toAddress = toAddress + ", " + smtpEmailAddress;
                        }
                    }
                }
            }

            // The subject takes one of three forms: an error form for a corrupted report, the
            // normal device form, or the plain error-message form when there is no report.
            String emailSubject;
            if (null != tpr) {
                // A corrupted report gets only the notice line appended to the body; its contents
                // and the client version check are skipped.
                if (tpr.isCorrupted()) {
                    emailSubject = this.mLocalServerName + ": TPR " + tpr.getDate() + " for " + tpr.getSubmitter() + " -ERROR";
                    emailBody.append("TPR file is corrupted.");
                } else {
                    // For example "srv/Org: Traveler <device name> AUTO TPR <date> for
                    // <submitter>", where " AUTO" appears only for automated reports.
                    emailSubject = this.mLocalServerName + ": Traveler " + tpr.getDeviceName() + (tpr.isAuto() ? " AUTO" : "") + " TPR " + tpr.getDate()
                            + " for " + tpr.getSubmitter();

                    // A client version recorded in the report wins over the one passed by the
                    // caller; the argument is used only when the report has none.
                    String _clientVersionDevice = tpr.getClientVersion();
                    if (null == _clientVersionDevice) {
                        _clientVersionDevice = clientVersionDevice;
                    }

                    // Versions are compared only when both are non-empty, the server version is
                    // available and the two strings differ; otherwise the subject gets no update
                    // note.
                    if (null != _clientVersionDevice && !_clientVersionDevice.isEmpty()
                            && null != clientVersionServer && !clientVersionServer.isEmpty() && !Listener.VERSION_NOT_AVAILABLE.equals(clientVersionServer)
                            && !_clientVersionDevice.equals(clientVersionServer)) {

                        boolean isClientVersionAssigned = ClientManager.getInstance().isClientVersionAssigned(new DeviceType(deviceTypeSpecific),
                                "Lotus Traveler", userId, Locale.ENGLISH);

                        // Both versions are converted to the server version format before
                        // comparing; a positive result is treated as the device being newer and a
                        // negative one as older.
                        int compareResult = ClientManager.getInstance().compareVersions(ClientManager.convertClientVersionToServerVersion(_clientVersionDevice),
                                ClientManager.convertClientVersionToServerVersion(clientVersionServer));
                        boolean bClientNewerAndAllowed = !isClientVersionAssigned && Configuration.NTS_CLIENT_INSTALL_ALLOW_NEWER.getBoolean()
                                && (compareResult > 0);
                        boolean bClientOlderAndAllowed = !isClientVersionAssigned && Configuration.NTS_CLIENT_INSTALL_ALLOW_OLDER.getBoolean()
                                && (compareResult < 0);

                        // The update note is appended unless no version is assigned to the user
                        // and configuration allows this direction. For example, a device older
                        // than the server with no assignment and ALLOW_OLDER on gets no note, but
                        // the same case with an assigned version does.
                        if (!bClientNewerAndAllowed && !bClientOlderAndAllowed) {
                            //either a client version is assigned or config does not allow the installed version
                            //AND versions are different (whatever is the cause)
                            emailSubject = emailSubject + ".  Client needs to be updated (from " + _clientVersionDevice + " to "
                                    + clientVersionServer + ").";
                        }
                    }

                    // The contents are first parsed as XML only as a validity check, with &nbsp;
                    // replaced by &#160; because XML defines no nbsp entity. The parse result is
                    // discarded, and the body part is then taken from the unmodified text.
                    if (tpr.isContentHTML()) {
                        try {
                            String originalHTMLText = tpr.getContents();
                            XML.decode(new ByteArrayInputStream(originalHTMLText.replaceAll(StringUtil.literalizeRegEx("&nbsp;"), StringUtil
                                    .literalizeRegEx("&#160;")).getBytes("UTF-8")));
                            emailBody.append(new String(MIMEUtil.getHTMLBody(originalHTMLText.getBytes("UTF-8"), "UTF-8"), "UTF-8"));
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 488, 0, "Error parsing the TPR contents from "
                                        + tpr.getFileName() + " for " + tpr.getSubmitter(), e);
                            }
                            emailBody
                                    .append(StringEscapeUtils
                                            .escapeHtml("There was an error ("
                                                    + e
                                                    + ") parsing the TPR contents from the device, so the raw, HTML escaped data will be shown below instead."));
                            emailBody.append("<br/><br/>");
                            emailBody.append(StringEscapeUtils.escapeHtml(tpr.getContents()));
                        }
                    } else {
                        // Plain-text contents are HTML-escaped so they display literally inside
                        // the HTML body.
                        emailBody.append(StringEscapeUtils.escapeHtml(tpr.getContents()));
                    }
                }
            } else {
                emailSubject = this.mLocalServerName + ": Traveler Error Message";
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 513, 0, "TPR processed and ready to be addressed,"
                        + " so calculating the recipients of the mail.");
            }

            // Each list is built as a Vector and stored below as a multi-value item.
            List<String> toAddressVector = new Vector<String>();
            addAddressToList(toAddressVector, toAddress);

            List<String> ccAddressVector = new Vector<String>();
            addAddressToList(ccAddressVector, ccAddress);

            List<String> bccAddressVector = new Vector<String>();
            addAddressToList(bccAddressVector, bccAddress);

            // Recipients combines To, CC and BCC in that order without removing duplicates, and is
            // set even when every list is empty.
            List<String> recipientsVector = new Vector<String>();
            recipientsVector.addAll(toAddressVector);
            recipientsVector.addAll(ccAddressVector);
            recipientsVector.addAll(bccAddressVector);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 526, 0, "TPR processed and ready to be sent by "
                        + fromAddress + " to " + recipientsVector.size() + " recipients: (To=" + toAddress + ", CC=" + ccAddress + ", BCC="
                        + bccAddress + ") using SMTP server " + Configuration.NTS_TPR_MAIL_SMTP_SERVER.getString() + ".");
            }

            if (!TPRMailer.JUnit_SkipSMTP) {
                // now build the actual mail and send it
                lotus.domino.Document alertMail = null;
                Database db = null;
                try {
                    DominoDBInfo dbInfo = new DominoDBInfo();
                    // Fills dbInfo with the user's database location, from which the outgoing mail
                    // database is then resolved.
                    Dispatch.getNativeAccess().lookupUser(userId, true, dbInfo, true, false, true, "TPR");
                    db = ContentStore.getMailDotBox(dbInfo);

                    // Returning here leaves the method, so the report file is neither copied nor
                    // deleted, and its file name stays in the repeat map.
                    if (null == db) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 545, 0,
                                    "Database for outgoing mail could not be found on server " + dbInfo.getPrimaryServer() + " or any replicas, so cannot send the message");
                        }
                        return;
                    }

                    alertMail = db.createDocument();
                    // The new document is registered with ContentStore; the finally block below
                    // recycles it whether or not the save succeeds.
                    ContentStore.addDominoObject(alertMail);
                    alertMail.replaceItemValue("Form", "Memo");
                    alertMail.replaceItemValue("Subject", emailSubject);

                    // Empty lists leave their item unset rather than storing an empty value.
                    if (!toAddressVector.isEmpty()) {
                        alertMail.replaceItemValue("SendTo", toAddressVector);
                    }
                    if (!ccAddressVector.isEmpty()) {
                        alertMail.replaceItemValue("CopyTo", ccAddressVector);
                    }
                    if (!bccAddressVector.isEmpty()) {
                        alertMail.replaceItemValue("BlindCopyTo", bccAddressVector);
                    }
                    alertMail.replaceItemValue("Recipients", recipientsVector);

                    // ReplyTo uses the configured reply-to address when set, otherwise the from
                    // address; with both empty no ReplyTo item is written.
                    if (!Configuration.NTS_TPR_MAIL_REPLY_TO.getString().isEmpty()) {
                        alertMail.replaceItemValue("ReplyTo", Configuration.NTS_TPR_MAIL_REPLY_TO.getString());
                    } else if (!fromAddress.isEmpty()) {
                        alertMail.replaceItemValue("ReplyTo", fromAddress);
                    }

                    if (!fromAddress.isEmpty()) {
                        alertMail.replaceItemValue("From", fromAddress);
                    }

                    // PostedDate is stored as a one-element list holding the current time from the
                    // thread's Notes session, and the DateTime object is recycled right after it
                    // is stored.
                    List<DateTime> postedDate = new Vector<DateTime>();
                    DateTime dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(new Date());
                    postedDate.add(dateTime);
                    alertMail.replaceItemValue("PostedDate", postedDate);
                    ContentStore.recycleDominoObject(dateTime);

                    alertMail.replaceItemValue("$Disclaimed", "1");

                    // now set the body as an HTML mime entity
                    List<Base> mimeEntities = new ArrayList<Base>();
                    // Streams and MIME entities are collected in lists so the finally block
                    // recycles them even when writing the body throws.
                    List<Base> streams = new ArrayList<Base>();
                    try {
                        Stream stream = Dispatch.getDispatchThreadData().getNotesSessionEither().createStream();
                        streams.add(stream);
                        MIMEEntity mimeBody = alertMail.createMIMEEntity();
                        mimeEntities.add(mimeBody);

                        // wrap in a <p dir=rtl> so that the text is displayed right to left for
                        // right-to-left locales
                        if (SyncLocale.isLocaleRightToLeft(Locale.getDefault())) {
                            // Direction is chosen from the JVM default locale, not from the user's
                            // locale.
                            stream.writeText("<p dir=\"rtl\">");
                            stream.writeText(emailBody.toString());
                            stream.writeText("</p>");
                        } else {
                            stream.writeText(emailBody.toString());
                        }

                        // The stream content becomes the HTML body part; the stream is then closed
                        // and the MIME entities are closed into the Body item before the document
                        // is saved.
                        mimeBody.setContentFromText(stream, "text/html; charset=UTF-8", 1729);
                        stream.close();
                        alertMail.closeMIMEEntities(true, "Body");
                    } finally {
                        ContentStore.recycleDominoObjects(streams);
                        ContentStore.recycleDominoObjects(mimeEntities);
                    }

                    // Saving is the last step, so an exception anywhere above leaves the document
                    // unsaved.
                    alertMail.save();
                } catch (NotesException ne) {
                    // A NotesException is logged here and not rethrown, so processing continues to
                    // the file move below.
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        if (null != db) {
                            XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 649, 0,
                                    "Exception encountered trying to use database " + db.getFilePath() + " on " + db.getServer() + " to send message", ne);
                        } else {
                            XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 649, 0,
                                    "Exception encountered trying to use database " + db + " on " + db + " to send message", ne);
                        }
                    }
                } finally {
                    // Only the mail document is recycled here; the MIME parts and streams were
                    // already recycled in the inner finally.
                    if (null != alertMail) {
                        ContentStore.recycleDominoObject(alertMail);
                    }
                }
            }

            // move the file to the directory under the NTS_TPR_WEB_SITE_FILE_ROOT for the web site
            // to display the TPR files
            if (!TPRMailer.JUnit_SkipFileMove && null != tpr && null != tprFile) {
                // Backslashes in the configured root become forward slashes. For example, a root
                // of "C:\tpr\web" and a file "a.tpr" give "C:/tpr/web/a.tpr".
                File newFile = new File(Configuration.NTS_TPR_WEB_SITE_FILE_ROOT.getString().replaceAll("\\\\", "/") + "/" + tpr.getFileName());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 668, 0, "TPR being copied from "
                            + tprFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + ".");
                }
                // The source is deleted only when the copy exists at the destination; otherwise
                // the source stays where it is and an error is logged.
                PropertyFileUtility.copyFile(tprFile, newFile);
                if (newFile.exists()) {
                    tprFile.delete();
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 678, 0, "Failed to copy TPR "
                                + tprFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                    }
                }
            }
            // The completion log names the report file when there was one, and the message text
            // otherwise.
            if (null != tpr && null != tprFile) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 684, 0, "Email notice for TPR "
                            + tpr.getFileName() + " has been sent.");
                }
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 688, 0, "Email notice for message \"" + message
                            + "\" has been sent.");
                }
            }
        } catch (Exception e) {
            // Any exception escaping the steps above ends processing of this report and is only
            // logged with the user ID.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.tprm", "TPRMailer", "problemReportReceived", 693, 0, "TPRMMailer failed to process a problem report for user "
                        + userId, e);
            }
        }
    }
}
