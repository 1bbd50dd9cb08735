package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;

public class WorkManager
{
    protected class WorkerRunnable implements Runnable
    {
        /** The actual request/response pair to use. */
        final NTSServletRequestSerializable sReq;

        /**
         * Logs the request (regardless of what type of request it is),
         * logging any failure instead of rethrowing it.
         */
        @SuppressWarnings("null")
        private void logActiveSyncRequest()
        {
            try {
                // A request counts as empty only when there are no raw bytes and no
                // already-decoded document; a zero-length body with a bodyDoc set still goes down
                // the decode/log path below.
                if (   (   null==sReq.body
                        || 1>sReq.body.length
                        )
                    && null==sReq.bodyDoc
                    ) {
                    // It's really empty, so log it.
                    SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, 1, (org.w3c.dom.Document)null, sReq, null, true);
                }
                else if (   (   "SendMail".equals(sReq.command)
                             || "SmartForward".equals(sReq.command)
                             || "SmartReply".equals(sReq.command)
                             )
                         && (   null==sReq.contentType
                             || !sReq.contentType.toLowerCase(java.util.Locale.ENGLISH).contains("application/vnd.ms-sync")
                             )
                         ) {
                    // The request was byte array data that is simply the
                    // RFC822 content of the mail message.  So we need to
                    // make a document out of that.
                    org.w3c.dom.Document reqDoc = ActiveSyncDTD.DTD.newDocument("Email:", "MessageClass");
                    // Header elements are added before the Body element, so in the logged document
                    // the parsed From/To/Subject entries come ahead of the raw message text.
                    addRfc822FieldsSeparately(reqDoc.getDocumentElement(), sReq.body);
                    // The whole RFC822 text is also kept verbatim as Body, so any header that
                    // could not be parsed into its own element is still visible in the log.
                    ActiveSyncDTD.DTD.makeSubelement(reqDoc.getDocumentElement(), "Body", "Email:", new String(sReq.body));

                    SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, 1, reqDoc, sReq, null, true);
                }
                else {
                    if (null==sReq.bodyDoc) {
                        // The decoded document is stored back on the request, so a later reader of
                        // sReq sees the decoded form and decoding happens at most once here.
                        sReq.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sReq.body);
                    }
                    // Decoding can yield null, for example on an empty or undecodable body; such a
                    // request falls back to the plain log entry rather than failing.
                    if (null==sReq.bodyDoc) {
                        // There isn't a body document decodable from the body,
                        // so just log it as another request.
                        logOtherRequest();
                    }
                    else {
                        /* It may be the sendmail command, so we might
                         * need to add the RFC822 fields to the document.
                         */
                        if (   "SendMail".equals(sReq.command)
                            || "SmartForward".equals(sReq.command)
                            || "SmartReply".equals(sReq.command)
                            ) {
                            // Search the document for the MIME element.
                            org.w3c.dom.NodeList list = sReq.bodyDoc.getDocumentElement().getChildNodes();
                            // Only direct children of the root are checked, so a MIME element
                            // nested deeper is not found.
                            int llen = list.getLength();
                            for (int i=0;i<llen;i++) {
                                org.w3c.dom.Node node = list.item(i);
                                if ("MIME".equals(node.getNodeName())) {
                                    // A failure decoding or parsing the MIME text is caught here
                                    // so the document itself is still logged on the next step.
                                    try {
                                        // Just assume it must be base 64.
                                        addRfc822FieldsSeparately(sReq.bodyDoc.getDocumentElement(), com.pelrara.sync.util.Base64.decode(node.getTextContent()));
                                    }
                                    catch (Exception ee) {
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logActiveSyncRequest", 6665, 0, "Exception trying to get the bytes for the MIME data", ee);
                                        }
                                    }
                                    // Only the first MIME element is used; stopping here also
                                    // keeps a second one from adding a duplicate set of header
                                    // elements.
                                    break;  // no matter what happened, get out of the loop
                                }
                            }
                        }
                        SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, 1, sReq.bodyDoc, sReq, null, true);
                    }
                }
            }
            catch (Exception e) {
                // The capacity is sized for the message text plus the hex dump of the body, so the
                // builder need not grow while appending a large dump.
                StringBuilder sb = new StringBuilder(256+(null==sReq.body?0:StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
                sb.append("Error logging inbound Exchange ActiveSync message for command ");
                sb.append(sReq.command);
                if (null==sReq.body) {
                    sb.append(".  No data.");
                }
                else {
                    sb.append(".  Input data (");
                    sb.append(sReq.body.length);
                    sb.append(" bytes):");
                    StringUtil.bytesToHexDump(sReq.body, sb);
                }
                sb.append('\n');
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logActiveSyncRequest", 6698, 0, sb.toString(), e);
                }
                // After a failure the request is still logged in the plain form, so a bad body
                // never leaves the request unlogged.
                logOtherRequest();
            }
        }

        /**
         * Logs what we have and goes on, logging any failure instead of
         * rethrowing it.
         */
        private void logOtherRequest()
        {
            try {
                // Unlike the other log calls this passes 0 instead of 1 and no document, marking
                // an entry without parsed content.
                SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, 0, (org.w3c.dom.Document)null, sReq, null, true);
            }
            catch (Exception e) {
                StringBuilder sb = new StringBuilder(256+(null==sReq.body?0:StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
                sb.append("Error logging inbound message");
                if (null==sReq.body) {
                    sb.append(".  No data.");
                }
                else {
                    sb.append(".  Input data (");
                    sb.append(sReq.body.length);
                    sb.append(" bytes):");
                    StringUtil.bytesToHexDump(sReq.body, sb);
                }
                sb.append('\n');
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logOtherRequest", 6731, 0, sb.toString(), e);
                }
            }
        }

        /**
         * This turns the byte array of RFC822 data into a MIME message and then
         * populates the DOM with elements based on the RFC822 headers.
         * 
         * @param msgRoot element to add the header elements to
         * @param rfc822Bytes the RFC822 message data
         */
        private void addRfc822FieldsSeparately(org.w3c.dom.Element msgRoot, byte [] rfc822Bytes)
        {
            // Empty or absent input is a silent no-op; callers rely on this and pass sReq.body
            // without checking it.
            if (null==msgRoot || null==rfc822Bytes || 1>rfc822Bytes.length)
            {
                // no root or no data, so bail out
                return;
            }

            try {
                // A fresh Properties object is passed, but getDefaultInstance returns the shared
                // default Session once one exists, so these properties may be ignored.
                javax.mail.internet.MimeMessage mime = new javax.mail.internet.MimeMessage(javax.mail.Session.getDefaultInstance(new java.util.Properties(), null), new java.io.ByteArrayInputStream(rfc822Bytes));
                @SuppressWarnings("unchecked")
                java.util.Enumeration<javax.mail.Header> headers = mime.getAllHeaders();
                while (headers.hasMoreElements()) { // for each header
                    String name = null;
                    String value = null;
                    // Each header is handled in its own try so that one bad header is skipped and
                    // the rest are still added.
                    try {
                        javax.mail.Header header = headers.nextElement();
                        name = header.getName();
                        value = header.getValue();
                        if ("From".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "From", "Email:", value);
                        }
                        else if ("To".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "To", "Email:", value);
                        }
                        else if ("Cc".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Cc", "Email:", value);
                        }
                        else if ("Bcc".equalsIgnoreCase(name)) {
                            // Bcc is placed in the Email2: namespace, unlike the other address
                            // fields, which use Email:.
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Bcc", "Email2:", value);
                        }
                        else if ("Subject".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Subject", "Email:", value);
                        }
                        else if ("Date".equalsIgnoreCase(name)) {
                            // The value is prefixed with its header name, as in the catch-all
                            // branch, so a Date of "Mon, 1 Jan" is stored as "Date: Mon, 1 Jan".
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "DateReceived", "Email:", name + ": " + value);
                        }
                        else {
                            // any other header type that we don't specifically recognize
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Flag", "Email:", name + ": " + value);
                        }
                    }
                    catch (Exception e) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "addRfc822FieldsSeparately", 6815, 0, "Exception trying parse header with name " + name + " and value " + value + ", so it will be skipped and logged only in the body", e);
                        }
                    }
                }
            }
            catch (Exception e) {
                // If the whole message cannot be parsed, no header elements are added at all and
                // the caller still logs the body unchanged.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "addRfc822FieldsSeparately", 6822, 0, "Exception trying to create the MimeMessage from the request body, so just log the body as-is below.", e);
                }
            }
        }
    } // end of class WorkerRunnable
}
