package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ActiveSync sync session. Handles the SendMail, SmartForward and SmartReply commands: it checks for duplicate
 * sends, builds and dispatches the mail action, and writes the response.
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

    protected HTTPActionMgr amgr = null;

    protected NTSServletRequestSerializable req = null;
    protected NTSServletResponseSerializable res = null;

    int activeSyncVersion = 0;

    /**
     * Sends the mail of the current SendMail, SmartForward or SmartReply request and writes the response.
     *
     * @throws IOException
     * @throws MessagingException
     * @throws PersistenceException
     */
    protected void handleActiveSyncSendMail() throws MessagingException, IOException, PersistenceException {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
            "handleActiveSyncSendMail", 1100, 0);

        boolean isSuccess = true;
        String clientId = null;

        //  The request and response are WBXML only for protocol 14.0 and later with an ms-sync content type.
        final boolean isWBXMLRequest = 140 <= activeSyncVersion &&
            null != req.contentType && req.contentType.toLowerCase(Locale.ENGLISH).contains("application/vnd.ms-sync");

        final SessionInfo session = amgr.getSession();

        //  Get a latch on the userName + devicename so that two mails of the same device are not sent at the same time.
        final String latchKey = this.getUserName() + "_" + this.getDeviceName() + "_SendMail";
        final long timeLatchStart = System.currentTimeMillis();
        // The latch serialises sends per user and device, waiting up to 600000 ms (10 minutes). A
        // null result means no latch was obtained. The request is then aborted only when the
        // server is quitting; otherwise it goes ahead unserialised, and a duplicate check could
        // race with a concurrent send.
        final Object latchObject = OrderedLatchManager.getInstance().start("ActiveSync-SendMail", latchKey,
            600000L);
        if (null == latchObject) {
            if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                    "com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1118, 0,
                    "Failed to get the Latch with key " + latchKey + " after waiting for "
                        + (System.currentTimeMillis() - timeLatchStart) + "ms.  Quit has been requested, so this call is "
                        + "being aborted");

                //  Return a failure.
                isSuccess = false;
            } else {
                //  Quit has not been requested, so log that and proceed without the latch.
                if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning(
                    "com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1125, 0,
                    "Failed to get the Latch with key " + latchKey + " after waiting for "
                        + (System.currentTimeMillis() - timeLatchStart) + "ms.  Quit has not been requested, so "
                        + "proceeding but potentially sending a duplicate mail");
            }
        }

        // isSuccess is false here only when the latch failed during a quit. In that case nothing
        // is sent, and the failure response below is written.
        if (isSuccess) {
            try {

                // A rejected user gets the failure response below, status 111 for WBXML or HTTP
                // 500 otherwise, and no mail is sent.
                if (isIgnoreDB("EMail", "All")) {
                    if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                        "handleActiveSyncSendMail", 1137, 0, "User attempt to " + req.command + " was rejected.  "
                            + "Most likely, this application is not allowed to sync.");
                    isSuccess = false;
                } else {

                    //  This request may have a ClientId element.  If it does, then check to make sure that this is not an
                    //  attempt to send the same mail again.  If it is, then consult the NTS_SENDMAIL_DUPLICATE_ACTION value
                    //  and either reject it as already sent (DISCARD), or proceed and send the mail anyway (DELIVER).

                    boolean duplicateSend = false;
                    String folderId = null;
                    // Only WBXML requests are parsed here for ClientId, ReplaceMime, Source and
                    // MIME. For other requests folderId stays null and clientId is never set, so
                    // the folder checks and clientId storage never apply to them.
                    if (isWBXMLRequest) {
                        final NodeList childNodes = req.bodyDoc.getDocumentElement().getChildNodes();
                        final int childNodesLength = childNodes.getLength();

                        //  But also get the folderId out of the Source element.
                        boolean isReplaceMime = false;
                        for (int i = 0; i < childNodesLength; i++) {
                            final Node childSend = childNodes.item(i);

                            if ("ClientId".equals(childSend.getNodeName())) {
                                clientId = childSend.getTextContent();

                                try {
                                    if (null != clientId && !clientId.isEmpty() &&
                                        SendMailCacheManager.getInstance().exists(session.getAccountIDLong(),
                                            session.getDeviceID().getValue(), clientId)) {
                                        Stats.inc("SendMail.DuplicateClientID." +
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
                                        if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                            final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().
                                                getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                            if (null != statsPerUserPattern && statsPerUserPattern.
                                                matcher(session.getLoginName()).find()) {
                                                Stats.inc("SendMail.DuplicateClientID." +
                                                    Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." +
                                                    StringUtil.getDisplayNameFromCanonicalAddress(session.getLoginName(),
                                                        true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                            }
                                        }

                                        // Only DISCARD marks the request as a duplicate. DELIVER
                                        // and any other value let the mail be sent again; the
                                        // statistics above are still counted under the configured
                                        // value.
                                        if (Configuration.SendMailDuplicateAction.DISCARD.equals(
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                                                "com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                "handleActiveSyncSendMail", 1183, 0, "This request for "
                                                    + "command " + req.command + " has the same client ID (" + clientId + ") "
                                                    + "as a previous request which completed successfully, so this request "
                                                    + "is being rejected as already sent based on the value of "
                                                    + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
                                            duplicateSend = true;
                                            // Stopping the scan here leaves later children unread,
                                            // including Source, ReplaceMime and MIME. None of them
                                            // are needed, because the request is answered as
                                            // already sent.
                                            break;
                                        } else if (Configuration.SendMailDuplicateAction.DELIVER.equals(
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                                                "com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                "handleActiveSyncSendMail", 1193, 0, "This request for "
                                                    + "command " + req.command + " has the same client ID (" + clientId + ") "
                                                    + "as a previous request which completed successfully, but this "
                                                    + "request is being allowed anyway based on the value of  "
                                                    + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
                                        }
                                    }
                                } catch (final DBConnectionsAllUsedException ex) {
                                    //  Rethrow it.
                                    throw ex;
                                }
                            } else if ("ReplaceMime".equals(childSend.getNodeName())) {
                                //  If ReplaceMime is specified, then the message is sent as-is.
                                isReplaceMime = true;
                            } else if ("Source".equals(childSend.getNodeName())) {
                                //  Get the ItemId and the FolderId within the Source element.
                                final NodeList childSourceNodes = childSend.getChildNodes();
                                final int childSourceNodesLength = childSourceNodes.getLength();
                                for (int j = 0; j < childSourceNodesLength; j++) {
                                    final Node childSource = childSourceNodes.item(j);
                                    if ("ItemId".equals(childSource.getNodeName())) {
                                        // ItemId is written straight into the request. The
                                        // conversion below receives req, and this is the item
                                        // ReplaceMime refers to.
                                        req.itemId = childSource.getTextContent();
                                    } else if ("FolderId".equals(childSource.getNodeName())) {
                                        folderId = childSource.getTextContent();
                                    }
                                }
                            } else if ("MIME".equals(childSend.getNodeName())) {
                                try {
                                    // If decoding fails, the error is logged and req.body keeps
                                    // its earlier value; the send is still attempted.
                                    req.body = Base64.decode(childSend.getTextContent());
                                } catch (final Exception ex) {
                                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet",
                                        "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1249, 0,
                                        "Exception trying to get the bytes for the MIME data", ex);
                                }
                            }
                        }
                        if (isReplaceMime) {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                "handleActiveSyncSendMail", 1257, 0,
                                "ReplaceMime was specified, so the message will be sent as-is even though it references ItemId " +
                                    req.itemId);
                        }
                        // This is set after the loop so that a ReplaceMime element appearing
                        // anywhere among the children is honoured.
                        req.replaceMime = isReplaceMime;
                    }

                    try {
                        //  Check to see if SendMailCacheManager has recently sent a send request with this exact same hash.
                        if (!duplicateSend && 0 != req.bodyHashRFC822 && SendMailCacheManager.getInstance().exists(
                            session.getAccountIDLong(), session.getDeviceID().getValue(), Integer.toString(req.bodyHashRFC822))) {
                            Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
                            if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().
                                    getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                if (null != statsPerUserPattern && statsPerUserPattern.
                                    matcher(session.getLoginName()).find()) {
                                    Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." +
                                        StringUtil.getDisplayNameFromCanonicalAddress(session.getLoginName(), true,
                                            Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                }
                            }

                            if (Configuration.SendMailDuplicateAction.DISCARD.equals(
                                Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                duplicateSend = true;
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1292, 0, "This request for command " + req.command + " "
                                        + "has the same body hash RFC822 (" + req.bodyHashRFC822 + ") as a previous request "
                                        + "which completed successfully, so this request is being rejected as already sent "
                                        + "based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName()
                                        + ".");
                            } else if (Configuration.SendMailDuplicateAction.DELIVER.equals(
                                Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1300, 0, "This request for command " + req.command + " "
                                        + "has the same body hash RFC822 (" + req.bodyHashRFC822 + ") as a previous request "
                                        + "which completed successfully, but this request is being allowed anyway "
                                        + "based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName()
                                        + ".");
                            }
                        }
                    } catch (final DBConnectionsAllUsedException ex) {
                        if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1309, 0, ex);
                    }

                    //  Forwarding an item of the calendar ("3") or contacts ("2") folder may be disallowed by configuration.
                    //  Log this attempt, but tell the device that it was sent.
                    boolean isSFSRForFolderIdNotAllowed = false;
                    // At most one of the folder rules applies, because a folderId cannot be both
                    // "3" and "2". A null folderId never matches either rule.
                    if (!Configuration.NTS_AS_ALLOW_SFSR_CALENDAR.getBoolean() &&
                        "3".equals(folderId)) {
                        isSFSRForFolderIdNotAllowed = true;
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1324, 0, "This request for command " + req.command + " "
                                + "has " + "FolderId" + " " + folderId + " which is not allowed based on the value of "
                                + Configuration.NTS_AS_ALLOW_SFSR_CALENDAR.getNotesIniName() + ", so this request is not "
                                + "being sent although the response to the device will indicate that it was sent.");
                    } else if (!Configuration.NTS_AS_ALLOW_SFSR_CONTACTS.getBoolean() && "2".equals(folderId)) {
                        isSFSRForFolderIdNotAllowed = true;
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1333, 0, "This request for command " + req.command + " "
                                + "has " + "FolderId" + " " + folderId + " which is not allowed based on the value of "
                                + Configuration.NTS_AS_ALLOW_SFSR_CONTACTS.getNotesIniName() + ", so this request is not "
                                + "being sent although the response to the device will indicate that it was sent.");
                    }

                    // Duplicates and disallowed folders get a success answer without sending
                    // anything. Status 118 is the WBXML reply; plain requests get HTTP 200 with no
                    // body. The early return skips the failure handling below, and the finally
                    // block still releases any latch.
                    if (duplicateSend || isSFSRForFolderIdNotAllowed) {
                        //  For all WBXML commands (SendMail, SmartForward, SmartReply), we need to send back the proper element
                        //  based on the command sent in.
                        if (isWBXMLRequest) {
                            if ("SendMail".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SendMail");
                            } else if ("SmartForward".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartForward");
                            } else if ("SmartReply".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartReply");
                            }
                            ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "ComposeMail:",
                                "118");
                        } else {
                            res.status = 200;
                        }
                        return;
                    }

                    UpdateEMail ue = ConvertTSSActiveSyncEmail.fromActiveSyncSendMail(req, amgr.getSession());
                    // The action type -32 is set on the converted mail before it is sent. The
                    // last-record-sent action must follow it so that the acknowledgement below is
                    // returned.
                    ue.getActionObject().setActionType(-32);
                    amgr.sendAction(ue.getActionObject());
                    amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());

                    ActionObject ao = receiveAction();
                    // Only the last-record-sent acknowledgement (action type -36) counts as an
                    // answer to the two actions above; any other action type is treated as a
                    // failed send.
                    if (ao.getActionType() == -36) {
                        ActionAckLastRecordSent aalrs = new ActionAckLastRecordSent(ao);

                        for (int i = 0; i < aalrs.getRecordIDCount(); i++) {
                            String ackFlag = aalrs.getAckFlag(i);
                            // An empty ack flag or "U" counts as accepted for a record. Any other
                            // flag fails the whole send, and the loop stops at the first such
                            // record.
                            if (!"".equals(ackFlag) && !"U".equals(ackFlag)) {
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1390, 0, "Unable to send mail.  Ack flag: " + ackFlag +
                                        ".  Message: " + aalrs.getMessage(i));
                                isSuccess = false;
                                break;
                            }
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1378, 0, "Unable to send mail.  Action type: " + ao.getActionType());
                        isSuccess = false;
                    }
                }

                //  If the message was successfully sent, then if the request contained a clientId, store that clientId so that
                //  a resend of the same mail can be recognized.  Also store the body hash so that a resend of that same mail
                //  by any client can be recognized.
                if (isSuccess) {
                    if (isWBXMLRequest && null != clientId && !clientId.isEmpty()) {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1416, 0, "Storing clientId " + clientId +
                            " for this mail sent by device " + req.deviceId + " using the " + req.command + " command.");
                        // The clientId is recorded only after a confirmed send. A request that
                        // failed can therefore be retried with the same clientId without being
                        // treated as a duplicate.
                        SendMailCacheManager.getInstance().add(session.getAccountIDLong(),
                            session.getDeviceID().getValue(), clientId);
                    }
                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                        "handleActiveSyncSendMail", 1422, 0, "Storing bodyHash " + req.bodyHash +
                        " for this mail sent by device " + req.deviceId + " using the " + req.command + " command.");
                    // The body hash is stored after every successful send, not only WBXML sends
                    // with a clientId. A later resend of the same body from the same account and
                    // device is then caught by the hash check, whatever clientId it carries.
                    SendMailCacheManager.getInstance().add(session.getAccountIDLong(),
                        session.getDeviceID().getValue(), Integer.toString(req.bodyHashRFC822));
                }
            } finally {
                //  Free the Latch that we might have obtained.
                if (null != latchObject) {
                    OrderedLatchManager.getInstance().finish("ActiveSync-SendMail", latchKey, latchObject, true);
                }
            }
        }

        // A failed WBXML request still gets a ComposeMail document with Status 111. A failed plain
        // request gets HTTP 500 with an explanatory header, and failover is disallowed for that
        // response.
        if (!isSuccess) {
            //  If this was a WBXML request, then write a WBXML document based on the command received (either SendMail,
            //  SmartForward, or SmartReply).  Otherwise, return an HTTP 500.
            if (isWBXMLRequest) {
                if ("SendMail".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SendMail");
                } else if ("SmartForward".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartForward");
                } else if ("SmartReply".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartReply");
                }
                ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "ComposeMail:",
                    "111");
            } else {
                res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Returning 500 because " + req.command + " failed");
                res.status = 500;
                res.isAllowedXIgnoreFailover = false;
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
            "handleActiveSyncSendMail", 1474, 0, "command=" + req.command, "itemId=" + req.itemId,
            "isWBXMLRequest=" + isWBXMLRequest,
            "isSuccess=" + isSuccess, "HTTP status=" + res.status, "replaceMime=" + req.replaceMime);
    }

}
