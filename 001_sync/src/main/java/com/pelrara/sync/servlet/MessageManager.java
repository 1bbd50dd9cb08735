/*
 * Routes outgoing device responses through one shared instance. sendMessage drops responses whose
 * operation key is blocked, whose time is zero, or which are older than the newest request time
 * recorded for their key. It sends some push-typed messages to SMS or a manufacturer notification
 * sender. Everything else goes over a waiting connection from ConnectionManager, or is queued per
 * user and device, with FCM or SMS fallbacks. When a device connects again, newConnection sends at
 * most one queued response with the request's operation key and records the request time. block,
 * unblock, clearMessages and reap maintain the three synchronized structures, and streamBody
 * writes chunked bodies with streamed items spliced in.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.access.AttachmentStreamConnector;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.SyncMLLogRecord;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;

/**
 * This class provides a central location for saving and sending
 * messages.
 */
public class MessageManager {

    /**
     * Messages that are to be sent as soon as a connection is received.
     * <P>
     * Structure is key1=userId, key2=deviceId,
     * value=set of responses to be sent to device
     */
    private final Map<String,Map<String,Set<NTSServletResponseSerializable>>>
        mapMessages = new HashMap<String,Map<String,Set<NTSServletResponseSerializable>>>();

    /**
     * Times of the last requests for each operation key.  Messages
     * older than these times are skipped instead of being sent or queued.
     * <P>
     * Structure is key1=userId, key2=operationKey, value=time
     */
    private final Map<String,Map<String,Long>> mapMessageTimes = new HashMap<String,Map<String,Long>>();

    /**
     * Operation keys whose messages are not to be sent.
     * <P>
     * Structure is key=operationKey
     */
    private final Set<String> setMessagesBlocked = new HashSet<String>();  //key=operationKey
    
    /**
     * Singleton instance of this class
     */
    static MessageManager  instance = new MessageManager();

    /**
     * Protected constructor to prevent unwarranted instantiation
     */
    protected MessageManager() {
    }

    /**
     * Return singleton instance.
     * @return  MessageManager that is singleton instance.
     */
    public static MessageManager getInstance() {
        // Every caller gets the same eagerly created instance, so the queue, the request times and
        // the blocked keys are shared across all threads; that is why each access to them below is
        // wrapped in a synchronized block.
        return instance;
    } 

    /**
     * Attempts to send a message and optionally queues it if no
     * active connection exists.  This signature does not allow
     * for use of HTTP backup connections.
     * @param   sRes    Serialized message to be sent
     * @param   bQueue  boolean, true if the message should be queued
     *                  if there is no available connection.
     * @return  boolean, true if message was sent now or queued
     */
    public boolean sendMessage (NTSServletResponseSerializable sRes, boolean bQueue) {
        // Delegates with bCanUseHttpBackups false, so when no connection is waiting neither the
        // FCM nor the SMS fallback of the three-argument form can run; only queueing, if bQueue is
        // set, remains.
        return sendMessage(sRes, bQueue, false);
    }

    /**
     * Attempts to send a message and optionally queues it if no
     * active connection exists.  This signature allows for use of
     * HTTP backup connections.
     * @param   sRes                    Serialized message to be sent
     * @param   bQueue                  boolean, true if the message should be queued
     *                                  if there is no available connection.
     * @param   bCanUseHttpBackups      boolean, true if FCM/SMS messages may be
     *                                  sent when there is no connection.
     * @return  boolean, true if message was sent now or queued
     */
    public boolean sendMessage (NTSServletResponseSerializable sRes, boolean bQueue,
                                boolean bCanUseHttpBackups) {
        // The early checks run in a fixed order before any connection is looked up: null input,
        // blocked operation key, zero time, then a newer recorded request time. Each returns false
        // with nothing sent or queued. After them come the push-type routes, the status rewrite,
        // the connection lookup, and then either queueing and fallbacks or a write over the
        // connection.
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                    134,
                    0, null == sRes ? null : sRes.userId,
                                          null == sRes ? null : sRes.deviceId,
                                          null == sRes ? null : null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                          null == sRes ? null : Actions.getActionsString(sRes.action),
                                          null == sRes ? null : sRes.operationKey, "bQueue="+bQueue,
                                          "bCanUseHttpBackups="+bCanUseHttpBackups);
        }
        // A null response returns before the try block, so no usage record is written for it by
        // the finally block below.
        if (null == sRes) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                141, 0,
                                "Required parameter was null");
            }
            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                        142,
                        0, null,
                        null,
                        null,
                        null,
                        null, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                        "Queued or Sent? false", null, "Sent over connection? false");
            }
            return false;
        }

        // Records whether bytes really went out over a connection, as opposed to being queued or
        // diverted; it gates the push and byte statistics and appears in the exit trace, but the
        // final return value does not depend on it.
        boolean            bMessageSentOverConnection = false;
        Connection         connection = null;

        // Everything after the null check sits inside this try so that the finally block writes
        // the thread's usage record on every later exit, including each early return of false.
        try {
            boolean            bIsMessageBlocked = false;

            // The blocked set is consulted only for device-specific responses; block also ignores
            // requests that are not device-specific, so only those requests can put a key into the
            // set.
            if (sRes.isDeviceIdSpecific) {
                synchronized(setMessagesBlocked){
                    bIsMessageBlocked = setMessagesBlocked.contains(sRes.operationKey);
                }
            }
            // A blocked key drops the message instead of queueing it, whatever bQueue says; the
            // key stays blocked until unblock, clearMessages or reap removes it.
            if (bIsMessageBlocked){
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                     163,
                                         0,
                                         "Message is being blocked, so it is being ignored for action " + Actions.getActionsString(sRes.action)
                                             + " and operation key " + sRes.operationKey);
                }
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                            165,
                            0, sRes.userId,
                                          sRes.deviceId,
                                          null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                          Actions.getActionsString(sRes.action),
                                          sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                          "Queued or Sent? false", null, "Sent over connection? false");
                }
                return false;
            }

            // A time of zero is rejected before the staleness comparison, so such a message is
            // neither sent nor queued regardless of bQueue.
            if (0 == sRes.time) {
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                     175,
                                         0,
                                         "Message has time 0, so it is being ignored for action " + Actions.getActionsString(sRes.action)
                                             + " and operation key " + sRes.operationKey);
                }
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                            177,
                            0, sRes.userId,
                                          sRes.deviceId,
                                          null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                          Actions.getActionsString(sRes.action),
                                          sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                          "Queued or Sent? false", null, "Sent over connection? false");
                }
                return false;
            }

            // mapMessageTimes holds, per user and operation key, the newest request time written
            // by updateMessageTimes. The outer lock is released before the per-user lock is taken,
            // the same pattern used throughout this class, so no synchronized block here holds
            // both locks at once.
            if (sRes.isDeviceIdSpecific) {
                //determine if there is already a newer message for the same operation key
                Map<String,Long> mapMessageTimesUser = null;
                synchronized(mapMessageTimes) {
                    mapMessageTimesUser = mapMessageTimes.get(sRes.userId);
                }
                Long      time = null;
                if(null != mapMessageTimesUser){
                    synchronized(mapMessageTimesUser){
                        time = mapMessageTimesUser.get(sRes.operationKey);
                    }
                }
                // Only strictly older messages are dropped: with a recorded time of 1000, a
                // message stamped 999 returns false while one stamped 1000 continues; with no
                // recorded time every message passes.
                if ((null != time) && sRes.time < time) {
                    if(XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                         204, 0,
                                             "Message from "+sRes.time+" ("+new Date(sRes.time)+") is "+(time.longValue()-sRes.time)+"ms older than "+time+" ("+new Date(time.longValue())+")" +
                                             ", so it is being ignored for action " + Actions.getActionsString(sRes.action)
                                             + " and operation key " + sRes.operationKey);
                    }
                    if(XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                207,
                                0, sRes.userId,
                                              sRes.deviceId,
                                              null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                              Actions.getActionsString(sRes.action),
                                              sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                              "Queued or Sent? false", null,
                                              "Sent over connection? false");
                    }
                    return false;
                }
            }// end if device id specific

            // If this is an SMS push tickle, send it with SMS rather than
            // going through the other connections.
            if ((PushConstants.TYPE_TCP == sRes.pushMsgType) || (PushConstants.TYPE_SMS == sRes.pushMsgType)) {
                // Only action 2048 with a non-empty body whose first byte is 20 or 26 is handed to
                // the SMS sender here; any other TCP- or SMS-typed message falls through to the
                // status rewrite and the normal connection lookup.
                if ((2048L == sRes.action)
                    && (null != sRes.body) && (0 < sRes.body.length)
                    && ((20 == sRes.body[0])
                    ||  (26 == sRes.body[0]))){
                    // With SMS disabled in configuration the message is dropped with false and is
                    // not queued, even when bQueue is true.
                    if (!Configuration.NTS_PUSH_ENABLE_SMS.getBoolean() ) {
                        if(XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                           224, 0,
                                               "SMS is not enabled on this server, so the message can't be sent: " +
                                               Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body));
                        }
                        if(XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                 226,
                                 0, sRes.userId,
                                               sRes.deviceId,
                                               null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                               Actions.getActionsString(sRes.action),
                                               sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                               "Queued or Sent? false", null, "Sent over connection? false");
                        }
                        return false;
                    } else {
                        // The SMS sender's result only reaches the trace; true is returned either
                        // way, so callers cannot tell whether the SMS sender accepted the message.
                        boolean msgQueuedWithSMS = ConnectionSMSSender.getInstance().sendMessage(sRes);
                        if(XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                 234,
                                 0, sRes.userId,
                                               sRes.deviceId,
                                               null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                               Actions.getActionsString(sRes.action),
                                               sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                               "Queued or Sent? true", "SMS", "Queued with SMS? "+msgQueuedWithSMS);
                        }
                        return true;
                    }
                }
            } else if ((PushConstants.TYPE_MANUFACTURER == sRes.pushMsgType)
                       && (2048L == sRes.action)) {
                // Manufacturer-typed messages with action 2048 bypass connections entirely; the
                // notification sender gets 0L as its first argument, and as with SMS its boolean
                // result is only traced while true is returned.
                boolean msgQueuedWithNotification = ConnectionNotificationSenderAPNS.getInstance().sendMessage(0L, sRes);
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                         246,
                         0, sRes.userId,
                                       sRes.deviceId,
                                       null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                       Actions.getActionsString(sRes.action),
                                       sRes.operationKey,
                                       "Queued or Sent? true", "Notification",
                                       "Queued with Notification? "+msgQueuedWithNotification);
                }
                return true;
            }

            // Check to see whether we need to return a 503 error at this point
            if ((500 <= sRes.status) && (sRes.status < 600) && (503 != sRes.status)
                && (null != sRes.deviceType) && (sRes.deviceType.isActiveSyncDevice())
                && ((64L       == sRes.action)
                ||  (4096L     == sRes.action)
                ||  (256L      == sRes.action)
                ||  (65536L    == sRes.action)
                ||  (16777216L == sRes.action))) {
                // The rewrite applies only when the status lies in 500 to 599 but is not already
                // 503, the device type is set and passes the device-type test, and the action is
                // one of the five listed values: a 500 for action 64 becomes 503, while a 500 for
                // action 32 stays 500.
                String msg = "Request for command " + sRes.command
                           + " needs to return a status code of " + sRes.status
                           + ", but some devices will revert to sync key zero"
                           + " (refresh sync) if multiple errors other than 503s"
                           + " are received, so status code "+sRes.status
                           + " is being changed to 503 to avoid the refresh syncs.";
                if(XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                   282, 0,
                                       msg);
                }
                // The reason is appended as the error-message header before the status changes, so
                // it travels with the rewritten response on both the queued and the sent paths.
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",msg);
                sRes.status = 503;
                // The ignore-failover marker is added only when isAllowedXIgnoreFailover is set;
                // otherwise the rewritten 503 goes out without it.
                if (sRes.isAllowedXIgnoreFailover) {
                    TravelerServletUtil.addXIgnoreFailover(sRes, true);
                }
            }

            // Both site-header calls run before the connection lookup, so whatever they add to the
            // response is present whether it is later queued, sent over a connection or dropped.
            CloudHeaderUtilities.getInstance().setXTravelerPreferredSiteIfNotSet(sRes.userId, sRes);

            CloudHeaderUtilities.getInstance().setXTravelerRequiredSiteIfNotSet(sRes.userId, sRes);

            // A non-null, non-empty connectionKey on the response is used as is; otherwise the key
            // is computed from user, device, device type, action, command, collection id and
            // client id.
            connection = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId,
                                                                       null != sRes.connectionKey && !sRes.connectionKey.isEmpty() ?
                                                                       sRes.connectionKey :
                                                                       ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId,
                                                                                                                sRes.deviceType, sRes.action,
                                                                                                                sRes.command, sRes.collectionId,
                                                                                                                sRes.clientId));
            // With no waiting connection the message may be queued, and for HTTP-typed messages
            // with action 2048 the FCM and then the SMS fallback may also run; queueing does not
            // stop the fallbacks, so one message can be both queued and sent through a fallback.
            if (null == connection) {
                if (bQueue) {
                    //can't get connection, so queue message for when connection is done
                    Map<String,Set<NTSServletResponseSerializable>>  mapMessagesUser = null;
                    // The per-user map is looked up and, if missing, created under the outer lock,
                    // so two threads cannot each create and store a separate map for the same
                    // user.
                    synchronized(mapMessages) {
                        mapMessagesUser = mapMessages.get(sRes.userId);
                        if(null == mapMessagesUser){
                            mapMessagesUser = new HashMap<String,Set<NTSServletResponseSerializable>>();
                            mapMessages.put( sRes.userId, mapMessagesUser);
                        }
                    }
                    // Queued responses live in a HashSet per device, so adding the same response
                    // object again leaves one entry; newConnection later sends at most one of them
                    // per connection.
                    synchronized(mapMessagesUser){
                        Set<NTSServletResponseSerializable>  msgs = mapMessagesUser.get(sRes.deviceId);
                        if(null == msgs){
                            msgs = new HashSet<NTSServletResponseSerializable>();
                            mapMessagesUser.put(sRes.deviceId, msgs);
                        }
                        msgs.add( sRes );
                    }

                    if (2048L == sRes.action) {
                        if(XLog.isLoggable(XLog.FINEST)) {
                             XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                 331, 0,
                                 "no connection available for trying to send message "+
                                 Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body));
                        }
                    } else {
                        if(XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                336, 0,
                                "no connection available for trying to send message "+(null == sRes.body ? "0" : sRes.body.length)+" bytes for action " + Actions.getActionsString(sRes.action) + " and operation key " + sRes.operationKey);
                        }
                    }
                }

                // If this messaging server is allowed to use HTTP backup connections for
                // push messaging, and this is a tickle for an Android HTTP push device
                // with an FCM address, then send an FCM message instead
                boolean sentFCM = false;
                // The FCM fallback needs every condition listed: backups allowed, action 2048,
                // HTTP push type, the device-type test, a non-empty manufacturer address, the FCM
                // provider id, and the FCM feature enabled for this user.
                if (bCanUseHttpBackups
                    && (2048L == sRes.action)
                    && (PushConstants.TYPE_HTTP == sRes.pushMsgType)
                    && (sRes.deviceType.isAndroidSyncMLDevice())
                    && (null != sRes.manufacturerAddress)
                    && (! sRes.manufacturerAddress.isEmpty())
                    && (AlertConstants.PROVIDER_ID_FCM == sRes.manufacturerProviderId)
                    && Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(sRes.userId)) {
                    if(XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                       349, 0,
                                       "Device " + sRes.deviceId + " is not connected to HTTP for "
                                       + "HTTP push, but an FCM address ("+sRes.manufacturerAddress
                                       + ") has been provided, so send the FCM message");
                    }

                    //check for Listener/SecurityRecord with needed information
                    ChangeFlags   flags      = null;
                    // Change flags come from the listener record if there is one; only when the
                    // listener is missing or yields no flags is the security record read and its
                    // app flags wrapped in a new ChangeFlags, so secRecord stays null whenever the
                    // listener supplied the flags.
                    Listener      listener   = ListenerStore.getInstance().getRecord(sRes.userId,
                                                                                     sRes.deviceId);
                    if (null != listener) {
                        flags = listener.getChangeFlags();
                    }
                    SecurityRecord  secRecord = null;
                    if (null == flags) {
                        secRecord = SecurityRecordStore.getInstance().getRecord(sRes.userId,
                                                                                sRes.deviceId);
                        if (null != secRecord) {
                            flags = new ChangeFlags();
                            flags.security = secRecord.getAppFlags();
                        }
                    }

                    // With neither record nothing goes to FCM and sentFCM stays false, which lets
                    // the SMS fallback below try the same message.
                    if (null == flags) {
                        if(XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                              374, 0,
                                              "Listener and Security Record are both missing for "
                                              + "device " + sRes.deviceId + ", so the FCM message "
                                              + "cannot be sent: "
                                              + Message.getLoggingStringFromMessageBytes(sRes.pushMsgType,
                                                                                         sRes.body));
                        }
                    } else {
                        // The FCM message goes out only when correctInformationProvided ends up
                        // true: at once when the security flags are zero, or after a non-empty
                        // nonce has been appended to the body.
                        boolean correctInformationProvided = false;
                        // Non-zero security flags mean the body must carry the security record's
                        // nonce; when the flags came from the listener the record has not been
                        // read yet, so it is fetched here.
                        if (0 != flags.security) {
                            //password information has been provided to the phone
                            if (null == secRecord) {
                                secRecord = SecurityRecordStore.getInstance().getRecord(sRes.userId,
                                                                                        sRes.deviceId);
                            }
                            if (null == secRecord) {
                                if(XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                      390, 0,
                                                      "Security Record is missing for device "
                                                      + sRes.deviceId + ", so the FCM message with security "
                                                      + "information cannot be sent: "
                                                      + Message.getLoggingStringFromMessageBytes(sRes.pushMsgType,
                                                                                                 sRes.body));
                                }
                            } else {
                                // The nonce is converted with UTF-8; a null or empty result leaves
                                // correctInformationProvided false, and unlike the SMS branch
                                // below no warning is logged for it.
                                byte[]        nonceBytes = StringUtil.safeGetBytes(secRecord.getNonce(),
                                                                                   "UTF-8");
                                if ((null != nonceBytes) && (0 < nonceBytes.length)) {
                                    // The body grows by a field tagged 7 followed by a two-byte
                                    // big-endian length and the nonce: a 10-byte body with a
                                    // 5-byte nonce gives 18 bytes, with positions 10 to 12 holding
                                    // 7, 0 and 5 and the nonce at 13 to 17.
                                    byte[]  newBody = new byte[sRes.body.length + 3 + nonceBytes.length];
                                    System.arraycopy(sRes.body, 0, newBody, 0, sRes.body.length);
                                    newBody[sRes.body.length] = 7;
                                    newBody[sRes.body.length+1] = (byte) (nonceBytes.length>>8);//2 byte length
                                    newBody[sRes.body.length+2] = (byte) nonceBytes.length;
                                    System.arraycopy(nonceBytes, 0, newBody, sRes.body.length+3, nonceBytes.length);
                                    // The enlarged array replaces sRes.body on the response object
                                    // itself, so the FCM sender, the queued copy of the same
                                    // object and the exit trace all see it from now on.
                                    sRes.body = newBody;
                                    correctInformationProvided = true;
                                }
                            }
                        } else {
                            correctInformationProvided = true;
                        }

                        if (correctInformationProvided) {
                            //security check passed
                            ConnectionNotificationSenderFCM.getInstance().sendMessage(sRes);
                            // sentFCM is set right after the message is handed to the FCM sender,
                            // which keeps the SMS fallback below from sending the same message a
                            // second time.
                            sentFCM = true;
                        }
                    }
                }

                // If this messaging server is allowed to use HTTP backup connections for
                // push messaging, and this is a tickle for an HTTP push device
                // with an SMS address, then send an SMS message instead
                if (bCanUseHttpBackups
                    && (! sentFCM)
                    && (2048L == sRes.action)
                    && (PushConstants.TYPE_HTTP == sRes.pushMsgType)
                    && (Configuration.NTS_PUSH_ENABLE_SMS.getBoolean())
                    && (null != sRes.smsAddress)
                    && (! sRes.smsAddress.isEmpty())) {
                    // Reached only when FCM was not used, the action is 2048, the push type is
                    // HTTP, SMS is enabled in configuration and a non-empty SMS address is
                    // present.
                    if(XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                       432, 0,
                                       "Device " + sRes.deviceId + " is not connected to HTTP for "
                                       + "HTTP push, but an SMS address ("+sRes.smsAddress
                                       + ") has been provided, so send the SMS message");
                    }

                    //check for Listener/SecurityRecord with needed information
                    ChangeFlags   flags      = null;
                    // The same record lookup as in the FCM branch, held in separate local
                    // variables, so nothing read there is reused here: listener flags first, then
                    // the security record's app flags.
                    Listener      listener   = ListenerStore.getInstance().getRecord(sRes.userId,
                                                                                     sRes.deviceId);
                    if (null != listener) {
                        flags = listener.getChangeFlags();
                    }
                    SecurityRecord  secRecord = null;
                    if (null == flags) {
                        secRecord = SecurityRecordStore.getInstance().getRecord(sRes.userId,
                                                                                sRes.deviceId);
                        if (null != secRecord) {
                            flags = new ChangeFlags();
                            flags.security = secRecord.getAppFlags();
                        }
                    }

                    if (null == flags) {
                        if(XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                              457, 0,
                                              "Listener and Security Record are both missing for "
                                              + "device " + sRes.deviceId + ", so the SMS message "
                                              + "cannot be sent: "
                                              + Message.getLoggingStringFromMessageBytes(sRes.pushMsgType,
                                                                                         sRes.body));
                        }
                    } else {
                        boolean correctInformationProvided = false;
                        // Non-zero security flags again require the nonce, reading the security
                        // record now if the flags came from the listener.
                        if (0 != flags.security) {
                            //password information has been provided to the phone
                            if (null == secRecord) {
                                secRecord = SecurityRecordStore.getInstance().getRecord(sRes.userId,
                                                                                        sRes.deviceId);
                            }
                            if (null == secRecord) {
                                if(XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                      475, 0,
                                                      "Security Record is missing for device "
                                                      + sRes.deviceId + ", so the SMS message with security "
                                                      + "information cannot be sent: "
                                                      + Message.getLoggingStringFromMessageBytes(sRes.pushMsgType,
                                                                                                 sRes.body));
                                }
                            } else {
                                byte[]        nonceBytes = StringUtil.safeGetBytes(secRecord.getNonce(),
                                                                                   "UTF-8");
                                // The appended field has the same layout as for FCM, tag 7 then a
                                // two-byte length; unlike the FCM branch, a null or empty nonce
                                // here logs a warning before the SMS is abandoned.
                                if ((null != nonceBytes) && (1 <= nonceBytes.length)) {
                                    byte[]  newBody = new byte[sRes.body.length + 3 + nonceBytes.length];
                                    System.arraycopy(sRes.body, 0, newBody, 0, sRes.body.length);
                                    newBody[sRes.body.length] = 7;
                                    newBody[sRes.body.length+1] = (byte) (nonceBytes.length>>8);//2 byte length
                                    newBody[sRes.body.length+2] = (byte) nonceBytes.length;
                                    System.arraycopy(nonceBytes, 0, newBody, sRes.body.length+3, nonceBytes.length);
                                    sRes.body = newBody;
                                    correctInformationProvided = true;
                                } else if(XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                      485, 0,
                                                      "Security Record Nonce is missing for device "
                                                      + sRes.deviceId + ", so the SMS message with security "
                                                      + "information cannot be sent: "
                                                      + Message.getLoggingStringFromMessageBytes(sRes.pushMsgType,
                                                                                                 sRes.body));
                                }
                            }
                        } else {
                            correctInformationProvided = true;
                        }

                        if (correctInformationProvided) {
                            //security check passed
                            int       smsEncodedLength = (2*sRes.body.length) + 11;
                            // The encoded length is estimated as two characters per body byte plus
                            // 11 and compared with 160: a 74-byte body gives 159 and passes
                            // unchanged, a 75-byte body gives 161 and leads to the attempt to drop
                            // the Message property.
                            if (160 < smsEncodedLength) {
                                // The body is parsed into a Message so a property can be removed;
                                // sRes.body itself stays unchanged unless the shortened bytes fit.
                                Message       msg = new Message(sRes.pushMsgType, sRes.body);
                                if(XLog.isLoggable(XLog.FINEST) && XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                     522, 0,
                                                         "The encoded SMS message for device " + sRes.deviceId
                                                           + " would be "+smsEncodedLength+" bytes long"
                                                           + " which exceeds the SMS limit of 160"
                                                           + ", so trying to remove the Message field"
                                                           + " to shorten the message: "
                                                           + Message.getLoggingStringFromMessage(msg));
                                }
                                // A failed removal, or a shortened message still over the limit,
                                // clears correctInformationProvided, so the SMS is not sent at all
                                // rather than sent too long.
                                if (msg.removeProperty("Message", (byte) 2)) {
                                    //successfully removed the Message field
                                    byte[]    newBody = msg.getDataBytes();
                                    int       newSMSEncodedLength = (2*newBody.length) + 11;
                                    // The same two-per-byte-plus-11 estimate is applied to the
                                    // shortened bytes: shrinking from 80 to 70 bytes moves the
                                    // estimate from 171 to 151, which fits.
                                    if (160 >= newSMSEncodedLength) {
                                        if(XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                             535, 0,
                                                                 "The encoded SMS message for device " + sRes.deviceId
                                                                   + " would have been "+smsEncodedLength+" bytes long"
                                                                   + " which exceeded the SMS limit of 160"
                                                                   + ", but after removing the Message field,"
                                                                   + " the encoded SMS message would be "+newSMSEncodedLength+" bytes long"
                                                                   + " which is within the SMS limit of 160"
                                                                   + ", so sending the messsage without the Message field: "
                                                                   + Message.getLoggingStringFromMessage(msg));
                                        }
                                        sRes.body = newBody;
                                    } else {
                                        correctInformationProvided = false;
                                        if(XLog.isLoggable(XLog.WARNING)) {
                                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                              546, 0,
                                                                  "Even with the Message field removed, the encoded SMS message for device " + sRes.deviceId
                                                                    + " would exceed the SMS limit of 160 bytes, so the SMS message"
                                                                    + " cannot be sent: "
                                                                    + Message.getLoggingStringFromMessage(msg));
                                        }
                                    }
                                } else {
                                    //failed to remove the Message field
                                    correctInformationProvided = false;
                                    if(XLog.isLoggable(XLog.WARNING)) {
                                        XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                          555, 0,
                                                              "The encoded SMS message for device " + sRes.deviceId
                                                                + " would exceed the SMS limit of 160 bytes, so the SMS message"
                                                                + " cannot be sent: "
                                                                + Message.getLoggingStringFromMessage(msg));
                                    }
                                }
                            }

                            // Unlike the SMS push-type route above, this sender's result is
                            // ignored and execution continues to the final return of true.
                            if (correctInformationProvided) {
                                ConnectionSMSSender.getInstance().sendMessage(sRes);
                            }
                        }
                    }
                }
            } else {
                //connection is available, so it can be used to send the message now
                sRes.operationKey = connection.operationKey;
                // Together with the operation key just copied from the connection, the
                // manufacturer provider id is reset to 0 before prepareMessage runs.
                sRes.manufacturerProviderId = 0;
                // prepareMessage may fill body from bodyDoc or turn status 200 into 500, so it
                // must run before any HTTP response object is built from sRes; it leaves chunked
                // responses untouched.
                prepareMessage(sRes);

                // HTTP connections take one of three routes: a chunkId other than -1 means the
                // caller drives chunking over several calls; otherwise streamed data goes chunked
                // through streamBody; anything else is sent whole.
                if (connection instanceof ConnectionHTTP) {
                    if (-1 != sRes.chunkId) {
                        //(re) use the existing chunked streams
                        try {
                            // Chunk 0 opens the response: it sends headers only, with no body,
                            // contentLength -1 and chunked transfer encoding, and stores the
                            // output streams on sRes so the calls for later chunks of the same
                            // response can keep writing to them.
                            if (0 == sRes.chunkId) {
                                //first chunk, so send HTTP headers and set up the stream
                                NTSServletHttpResponseSerializable ntssHttpResHeaders
                                    = new NTSServletHttpResponseSerializable(sRes, connection.httpKey);
                                ntssHttpResHeaders.isBodyChunked = true;
                                ntssHttpResHeaders.isChunk = false;
                                ntssHttpResHeaders.isLastChunk = false;
                                ntssHttpResHeaders.chunkId = sRes.chunkId;
                                ntssHttpResHeaders.body = null;
                                ntssHttpResHeaders.contentLength = -1;

                                // From the outside in, the stack is the optional gzip or deflate
                                // stream, ChunkedOutputStream, then
                                // ServletHttpResponseOutputStream, whose byte count later becomes
                                // altBodySize.
                                sRes.chunkedSHROS = new ServletHttpResponseOutputStream(
                                                      new ByteArrayOutputStream(), connection, sRes);
                                sRes.chunkedOutputStream = new ChunkedOutputStream(sRes.chunkedSHROS);
                                // gzip is tested first, so an Accept-Encoding of "deflate, gzip"
                                // selects gzip; a null value or one naming neither leaves the body
                                // uncompressed and sets no Content-Encoding header.
                                if (sRes.useCompression){
                                    // Use the agreed-upon compression scheme.
                                    if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*gzip.*")) {
                                        ntssHttpResHeaders.mapHeaders.put("Content-Encoding", "gzip");
                                        // The gzip stream gets a 64 KB buffer; both compressors
                                        // wrap the chunked stream, so it is compressed bytes that
                                        // get chunked.
                                        sRes.chunkedOutputStream = new GZIPOutputStream(sRes.chunkedOutputStream,
                                                                                        65536);
                                    } else if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*deflate.*")) {
                                        ntssHttpResHeaders.mapHeaders.put("Content-Encoding", "deflate");
                                        sRes.chunkedOutputStream = new DeflaterOutputStream(sRes.chunkedOutputStream);
                                    }
                                }
                                ntssHttpResHeaders.mapHeaders.put("Transfer-Encoding", "chunked");
                                    // The header send result is ORed into
                                    // bMessageSentOverConnection, so a successful header send
                                    // alone counts as sent for a first chunk that is not also the
                                    // last.
                                    bMessageSentOverConnection |= connection.sendMessage(ntssHttpResHeaders);
                            } else if ((null == sRes.chunkedOutputStream)
                                       || (null == sRes.chunkedSHROS)) {
                                //not chunk zero, but the streams are gone
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                         642,
                                                         0,
                                                         "This is not the 0th chunk (it is chunk "
                                                         + sRes.chunkId
                                                         + ") but the streams are null, so something is wrong and this request will be aborted");
                                }
                                // A later chunk with no stored streams cannot continue the
                                // response, so false is returned with nothing written; the finally
                                // block still writes the usage record.
                                return false;
                            }

                            // The body is flushed after each chunk so its bytes reach the
                            // connection now instead of waiting in the compressor or chunk buffer
                            // until the next call.
                            if(null != sRes.body && 0 < sRes.body.length){
                                sRes.chunkedOutputStream.write(sRes.body);
                                sRes.chunkedOutputStream.flush();
                            }

                            // Closing the stored stack on the last chunk ends the chunked
                            // response, and the message then counts as sent over the connection.
                            if (sRes.lastMessage) {
                                sRes.chunkedOutputStream.close();
                                bMessageSentOverConnection = true;
                            } else {
                                //we need to re-register the connection so there is a
                                //context for the next chunk (if any)
                                if (ConnectionManager.getInstance().registerConnection(connection)){
                                    //message was queued or sent over connection
                                    return true;
                                } else {
                                    //connection could not be re-registered, so end
                                    //the response with the last chunk
                                    String msg = "This is not the last chunk but we could not re-register the connection, so we'll just abort here by sending the last chunk";
                                    // A successful re-registration returns true at once, skipping
                                    // altBodySize, logging and statistics for intermediate chunks.
                                    // If it fails, the response is ended early: a status still at
                                    // 200 becomes 500 with the error header, and the stream is
                                    // closed just as for a real last chunk.
                                    if (XLog.isLoggable(XLog.FINE)) {
                                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                668,
                                                0,
                                                "This is not the last chunk but we could not re-register the connection, so we'll just abort here by sending the last chunk");
                                    }
                                    if(200 == sRes.status) {
                                        sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "This is not the last chunk but we could not re-register the connection, so we'll just abort here by sending the last chunk");
                                        sRes.status = 500;
                                    }
                                    sRes.chunkedOutputStream.close();
                                }
                            }

                            // The bottom stream's count covers everything written through the
                            // stored stack, and replaces the body length in the byte statistics
                            // below.
                            sRes.altBodySize = sRes.chunkedSHROS.getNumBytesWritten();
                        } catch (Exception e) {
                            if(XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                 685, 0,
                                                     "Caught exception while sending some chunked content", e);
                            }

                            // After a failure mid-response, a type 1 message marked as the last
                            // chunk with chunkId -1 is sent so the client sees the response end; a
                            // status still at 200 becomes 500, and false is returned whether or
                            // not that send works.
                            try {
                                //send the client a last chunk so it knows the session is over
                                NTSServletHttpResponseSerializable ntssHttpRes
                                    = new NTSServletHttpResponseSerializable(sRes, connection.httpKey);
                                ntssHttpRes.type = 1;
                                ntssHttpRes.body = null;
                                ntssHttpRes.isBodyChunked = true;
                                ntssHttpRes.isChunk = true;
                                ntssHttpRes.isLastChunk = true;
                                ntssHttpRes.chunkId = -1;
                                connection.sendMessage(ntssHttpRes);
                                if(200 == sRes.status) {
                                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
                                                      "Caught exception while sending some chunked content: "+e);
                                    sRes.status = 500;
                                }

                                return false;
                            } catch (Exception e2) {
                                if(XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                                     709, 0,
                                                         "Caught exception while trying to send a last chunk"
                                                         + " message after having caught an exception while"
                                                         + " sending some chunked content", e2);
                                }

                                return false;
                            }
                        }
                    } else {
                        //if there are any streaming operations, the message is
                        //sent chunked with the streamed data
                        if ((null == sRes.bodyStreamedDataInfo)
                            || (sRes.bodyStreamedDataInfo.isEmpty())) {
                            //not streaming content, so send the whole (compressed) message
                            NTSServletHttpResponseSerializable ntssHttpRes
                                 = new NTSServletHttpResponseSerializable(sRes, connection.httpKey);
                                 // compressData is given the HTTP response, the source response
                                 // and true, and the result is sent as one message; a failed send
                                 // with status still 200 marks the response 500 for logging and
                                 // the usage record.
                                 NTSServletHttpResponseSerializable.compressData(ntssHttpRes, sRes, true);
                                 bMessageSentOverConnection = connection.sendMessage(ntssHttpRes);
                            if ((! bMessageSentOverConnection)
                                && (200 == sRes.status)) {
                                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE","Response could not be sent");
                                sRes.status = 500;
                            }
                        } else {
                            // The headers for a streamed response announce chunked transfer and
                            // use the same gzip-before-deflate choice that streamBody makes for
                            // its own stream, so Content-Encoding matches the bytes it writes.
                            NTSServletHttpResponseSerializable ntssHttpResHeaders
                                 = new NTSServletHttpResponseSerializable(sRes, connection.httpKey);
                            ntssHttpResHeaders.isBodyChunked = true;
                            ntssHttpResHeaders.isChunk = false;
                            ntssHttpResHeaders.body = null;
                            if (sRes.useCompression){
                                if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*gzip.*")) {
                                    ntssHttpResHeaders.mapHeaders.put("Content-Encoding", "gzip");
                                } else if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*deflate.*")) {
                                    ntssHttpResHeaders.mapHeaders.put("Content-Encoding", "deflate");
                                }
                            }
                            ntssHttpResHeaders.mapHeaders.put("Transfer-Encoding", "chunked");

                            // streamBody returns true unless it catches an exception, so streaming
                            // failures reported only through connector status codes still count as
                            // sent here.
                            bMessageSentOverConnection |= streamBody(connection, sRes, ntssHttpResHeaders);
                        }
                    }
                } else {
                    //non-HTTP connection: send without the DOM document and log record
                    Document    bodyDocSaved = sRes.bodyDoc;
                    // Non-HTTP connections get the response without its DOM document and prepared
                    // log record; both are restored right after the send because logMessage below
                    // uses logRecord and may read or decode bodyDoc.
                    SyncMLLogRecord logRecordSaved = sRes.logRecord;
                    sRes.bodyDoc = null;
                    sRes.logRecord = null;

                    bMessageSentOverConnection = connection.sendMessage(sRes);
                    if ((! bMessageSentOverConnection)
                        && (200 == sRes.status)) {
                        sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE","Response could not be sent");
                        sRes.status = 500;
                    }
                    sRes.bodyDoc = bodyDocSaved;
                    sRes.logRecord = logRecordSaved;
                }

                //log the response to syncLog
                if (-1 == sRes.chunkId) {
                    // Unchunked responses are always logged; for chunked ones only the call with
                    // lastMessage set logs, so intermediate chunks leave no log entry.
                    logMessage(sRes);
                } else if (sRes.lastMessage) {
                    //only the last chunk is logged
                    if (0 != sRes.chunkId) {
                        //temporarily set the X-IBM-BusySignal and chunked encoding
                        //headers, and then log the message
                        sRes.setHeader("X-IBM-BusySignal", Integer.toString(sRes.chunkId));
                        // For a response spanning several chunks, the headers went out on chunk
                        // 0's separate header object, so they are set temporarily on sRes for the
                        // log: the busy-signal header carries the final chunk id and the encoding
                        // headers repeat the gzip-before-deflate choice.
                        if (sRes.useCompression) {
                            if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*gzip.*")) {
                                sRes.setHeader("Content-Encoding", "gzip");
                            } else if ((sRes.acceptEncoding != null) && sRes.acceptEncoding.matches(".*deflate.*")) {
                                sRes.setHeader("Content-Encoding", "deflate");
                            }
                        }
                        sRes.setHeader("Transfer-Encoding", "chunked");
                        logMessage(sRes);
                        // All three headers are cleared afterwards, Content-Encoding included even
                        // when none was set, so sRes leaves logging without any of them.
                        sRes.clearHeader("X-IBM-BusySignal");
                        sRes.clearHeader("Content-Encoding");
                        sRes.clearHeader("Transfer-Encoding");
                    } else {
                        // A chunk 0 that is also the last chunk is logged without the temporary
                        // headers.
                        logMessage(sRes);
                    }
                }
                
                // printResponse runs for every response that reached a connection, including one
                // whose send failed.
                TravelerServletUtil.printResponse(null,sRes);

                // Statistics count only messages that actually went out: action 2048 is counted
                // per connection class and reported to MessageSender, action 4096 is counted and
                // reported too, and actions 32 and 64 add their output bytes.
                if (bMessageSentOverConnection) {
                    if (2048L == sRes.action) {
                        if (connection instanceof ConnectionTCP) {
                            Stats.inc("Push.Sent.TCP");
                        } else if (connection instanceof ConnectionHTTP) {
                            Stats.inc("Push.Sent.HTTP");
                        }
                        if(XLog.isLoggable(XLog.FINER)) {
                            XLog.zIMPLfiner("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                                            857, 0,
                                                "message sent: "+ Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body));
                        }
                        MessageSender.getInstance().messageSent(sRes);
                    } else if (4096L == sRes.action) {
                        Stats.inc("Push.Sent.ActiveSync");
                        MessageSender.getInstance().messageSent(sRes);
                    } else if ((32L == sRes.action)
                        || (64L == sRes.action)) {
                        if (null != sRes.body) {
                            // Bytes default to the body length but use altBodySize when a chunked
                            // or streamed send recorded one: a 5,000-byte body whose stream
                            // counted 1,200 bytes adds 1,200; a null body adds nothing even if
                            // streamed data went out.
                            int lengthWritten = sRes.body.length;
                            if (0 != sRes.altBodySize) {
                                lengthWritten = (int) sRes.altBodySize;
                            }
                            Stats.addToStat("DeviceSync.Bytes.Out.B", lengthWritten);
                            // Per-user byte counters are kept only when the configured regex is
                            // non-empty and is found in the user id; the counter name appends the
                            // user's display name and the device id.
                            if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                if ((null != statsPerUserPattern) && statsPerUserPattern.matcher(sRes.userId).find()) {
                                    Stats.addToStat("DeviceSync.Bytes.Out.B."
                                                        + StringUtil.getDisplayNameFromCanonicalAddress(sRes.userId, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean())
                                                        + "."
                                                        + sRes.deviceId,
                                                    lengthWritten);
                                }
                            }
                        }
                    }
               }
            }// end else sending message over connection
        } finally {
            // Write out any usage record pending for this thread.
            Object usageRecordObj = ThreadPool.getInstance().getCurrentThreadData("usageRecord");
            // The usage record is removed from thread data before it is written, so it is emitted
            // once; its status attribute changes only when it still reads 200 and the response
            // ended with another status, such as a 503 rewrite.
            if ((null != usageRecordObj) && (usageRecordObj instanceof XLogUsageRecord)) {
                ThreadPool.getInstance().setCurrentThreadData("usageRecord", null);

                XLogUsageRecord xlr = (XLogUsageRecord) usageRecordObj;
                // The record is stamped with the current time at the moment the send completes,
                // not when the request arrived.
                xlr.setMillis(System.currentTimeMillis());
                if ((200 != sRes.status) && ("200".equals(xlr.getAttribute("sc_status")))){
                    xlr.setAttribute("sc_status", String.valueOf(sRes.status));
                }
                XLog.usage(xlr);
            }
        }

        if(XLog.isLoggable(XLog.FINEST)) {
           XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "sendMessage",
                   920,
                   0, sRes.userId,
                                 sRes.deviceId,
                                 null == sRes.body ? "0 bytes" : sRes.body.length+" bytes",
                                 Actions.getActionsString(sRes.action),
                                 sRes.operationKey, "bQueue="+bQueue, "bCanUseHttpBackups="+bCanUseHttpBackups,
                                 "Queued or Sent? true", connection, "Sent over connection? "+bMessageSentOverConnection);
        }
        // Every path that did not return early ends here with true, including the case where no
        // connection existed, bQueue was false and no fallback sent anything.
        return true;// message was sent or queued
    }//end method

    /**
     * Streams the response body together with its streamed data
     * (mail bodies, attachments) as chunked content over the connection.
     * The headers are sent before any body data.
     * @param   connection          Connection over which data is returned
     * @param   sResponse           Response to send
     * @param   ntssHttpResHeaders  Response headers
     * @return  true if streaming did not throw an exception
     */
    public boolean streamBody(Connection connection, NTSServletResponseSerializable sResponse,
            NTSServletHttpResponseSerializable ntssHttpResHeaders) {
        // Writes the response body plus each StreamedDataInfo item through one chunked, optionally
        // compressed stream. In multipart mode the parts follow an offset table; otherwise each
        // item replaces its key bytes inside the body, or is written directly if it has no key.
        // This method sends the headers at most once, just before its first body bytes. Streaming
        // failures surface as status codes and error replies; only an exception yields false.
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                933,
                0, sResponse.bodyStreamedDataInfo);
        }

        long    timeStart = System.currentTimeMillis();
        // status holds the latest connector result; any non-zero value stops the remaining items
        // and, outside multipart mode, selects an error reply afterwards.
        int     status    = 0;//assume success if used

        try {
            // The stream stack is built fresh on every call, unlike the caller-driven chunk path
            // in sendMessage, which keeps its stack on the response.
            ServletHttpResponseOutputStream shros
                = new ServletHttpResponseOutputStream(
                                  new ByteArrayOutputStream(), connection, sResponse);
            OutputStream    os = shros;
            os = new ChunkedOutputStream(os);
            if (sResponse.useCompression) {
                String    compressionMethod = null;
                // If creating the compressor throws, os remains the uncompressed chunked stream
                // and writing continues on it.
                try {
                    if ((sResponse.acceptEncoding != null) && sResponse.acceptEncoding.matches(".*gzip.*")) {
                        compressionMethod = "gzip";
                        os = new GZIPOutputStream(os,
                                 65536);
                    } else if ((sResponse.acceptEncoding != null) && sResponse.acceptEncoding.matches(".*deflate.*")) {
                        compressionMethod = "deflate";
                        os = new DeflaterOutputStream(os);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.servlet","MessageManager", "streamBody",
                                982, 0,
                                "Error configuring outputstream compression using " + compressionMethod + ", so compression will not take place", e);
                    }
                }
            }
            boolean bHeadersSent = false;
            if (sResponse.acceptMultiPart) {
                // The part count is the main body plus one part per streamed item; with two items
                // partCount is 3.
                int partCount = sResponse.bodyStreamedDataInfo.size() + 1;
                // After a 4-byte part count, each part takes a 4-byte start and a 4-byte length,
                // so the first part begins at 4 + 8 * partCount: 28 for three parts. With a
                // 100-byte body the first streamed part then starts at 128, and each later start
                // adds the previous item's getDataSize.
                int indexBody = 4 + (8 * partCount);
                List<byte[]> listStartIndexes = new ArrayList<byte[]>();
                List<byte[]> listLengths = new ArrayList<byte[]>();
                listStartIndexes.add(ActiveSyncConstants.getMultipart4ByteFromInt(indexBody));
                listLengths.add(ActiveSyncConstants.getMultipart4ByteFromInt(sResponse.body.length));
                indexBody += sResponse.body.length;
                Iterator<StreamedDataInfo> iterSDI = sResponse.bodyStreamedDataInfo.iterator();
                while (iterSDI.hasNext()) {
                    StreamedDataInfo  sdi = iterSDI.next();
                    listStartIndexes.add(ActiveSyncConstants.getMultipart4ByteFromInt(indexBody));
                    listLengths.add(ActiveSyncConstants.getMultipart4ByteFromInt(sdi.getDataSize()));
                    indexBody += sdi.getDataSize();
                }

                // The headers go out immediately before the part count, the first bytes written to
                // os.
                bHeadersSent = true;
                connection.sendMessage(ntssHttpResHeaders);

                os.write(ActiveSyncConstants.getMultipart4ByteFromInt(partCount));
                for (int i=0; i < listStartIndexes.size(); i++) {
                    os.write(listStartIndexes.get(i));
                    os.write(listLengths.get(i));
                }
                os.write(sResponse.body);
                os.flush();

                iterSDI = sResponse.bodyStreamedDataInfo.iterator();
                // The same collection is iterated again, so items are written in the order their
                // offsets were computed; a non-zero status stops the loop and leaves later items
                // unmarked.
                while ((0 == status) && iterSDI.hasNext()) {
                    StreamedDataInfo  sdi = iterSDI.next();
                    OutputStream    o = os;
                    // BASE64 items use Integer.MAX_VALUE as the line length, so the encoded data
                    // has no line breaks; the wrapper is flushed rather than closed after the
                    // item, leaving os open for the next part.
                    if (StreamedDataInfo.eEncoding.BASE64 == sdi.getDataEncoding()) {
                        // Convert the MIME encoded bodies to BASE64
                        // Deliver the data in very long lines so the client is
                        // responsible for line splitting the data.
                        o = new BASE64EncoderStream(os, Integer.MAX_VALUE);
                    }
                    String id = "";
                    // The id used in any streaming-error usage comment is the reference id for
                    // attachments and the unid otherwise; BodyStreamConnector gets Long.MAX_VALUE
                    // as its limit argument, and in this branch both connectors receive null for
                    // connection and headers.
                    if (sdi.isAttachment()) {
                        id = sdi.getRefId();
                        AttachmentStreamConnector  accessor
                            = new AttachmentStreamConnector(o, sResponse, sdi, null, null);
                        status = accessor.streamAttachment();
                    } else {
                        id = sdi.getUnid();
                        BodyStreamConnector  accessor
                            = new BodyStreamConnector(o, Long.MAX_VALUE, sdi, null, null);
                        status = accessor.streamAttachment();
                    }
                    // Failures are added to the usage record as StreamingError=(0x<status in
                    // hex>,<id>); a status of 1028 for id "A1" gives StreamingError=(0x404,A1).
                    if (0 != status) {
                        updateUsageComment("StreamingError=(0x"+Integer.toHexString(status)+","+id+")");
                    }
                    o.flush();//flush unencoded stream out since body is followed by other bodies in a multipart response
                    // The item is marked complete even when its status is non-zero; the final
                    // check for unstreamed items only runs when status is 0 anyway.
                    sdi.setStreamingCompleted(true);
                }
            } else {
                // indexBody is the body offset just past the last key replaced; bytes before it
                // have already been written, and the rest are written after the loop if no error
                // occurred.
                int indexBody=0;//start index of body past last streamed item
                Iterator<StreamedDataInfo> iterSDI = sResponse.bodyStreamedDataInfo.iterator();
                while ((0 == status) && iterSDI.hasNext()) {
                    StreamedDataInfo  sdi = iterSDI.next();
                    // Items already marked complete are skipped, so streamed data is never written
                    // twice within one response.
                    if (sdi.isStreamingCompleted()) {
                        //skip this one since it has already been streamed
                        continue;
                    }
                    byte[] keyBytes = sdi.getKey();
                    // Keyed items go where their key bytes appear, searching forward from
                    // indexBody only, so keys must appear in the body in the same order as the
                    // items; an item whose key is never found stays incomplete and is reported
                    // after the loop.
                    if ((null != keyBytes) && (1 <= keyBytes.length)) {
                        //search the response body for the key, which marks the
                        //point where the streamed data belongs
                        int  keyBytesLen = keyBytes.length;
                        // Each start offset from indexBody is tried while it stays below the body
                        // length minus the key length, and the scan stops early once status is
                        // non-zero.
                        for (int indexKeyStart = indexBody; (indexKeyStart < sResponse.body.length - sdi.getKey().length) && (0 == status); indexKeyStart++) {
                            boolean  isKeyMatches = true;
                            int      foldingCharCount = 0;
                            for (int j=0; (j < keyBytesLen) && (indexKeyStart + j + foldingCharCount < sResponse.body.length) && isKeyMatches; j++) {
                                // Example: key "a\nb" against body "a\r\nb". At j = 1 the body
                                // holds a carriage return followed by a line feed, so
                                // foldingCharCount becomes 1 and the comparison uses the line
                                // feed; the match spans 4 body bytes for a 3-byte key.
                                if ((10 == keyBytes[j])
                                    && (13 == sResponse.body[indexKeyStart + j + foldingCharCount])
                                    && (indexKeyStart + j + foldingCharCount + 1 < sResponse.body.length)
                                    && (10 == sResponse.body[indexKeyStart + j + foldingCharCount + 1])) {
                                    //a line feed in the key may appear as a carriage
                                    //return and line feed in the body, so skip the
                                    //carriage return while matching
                                    foldingCharCount++;
                                }
                                isKeyMatches = (sResponse.body[indexKeyStart + j + foldingCharCount] == keyBytes[j]);
                            }
                            if (isKeyMatches) {
                                // Headers are sent lazily at the first match, so a response whose
                                // keys are never found sends them only when the remaining body is
                                // written after the loop.
                                if (! bHeadersSent) {
                                    bHeadersSent = true;
                                    connection.sendMessage(ntssHttpResHeaders);
                                }

                                //write the current part of the body leading up to the key
                                os.write(sResponse.body, indexBody, indexKeyStart - indexBody);
                                // The body bytes between the previous key and this one were just
                                // written; the streamed data now goes where the key was, and the
                                // key bytes themselves are never written.
                                OutputStream    o = os;
                                if (StreamedDataInfo.eEncoding.BASE64 == sdi.getDataEncoding()) {
                                    //body needs to use base 64 encoding, so put
                                    //streaming data through base 64 encoding stream
                                    o = new BASE64EncoderStream(os, Integer.MAX_VALUE);
                                }
                                //now copy the streamed data to the message
                                String id = "";
                                if (sdi.isAttachment()) {
                                    id = sdi.getRefId();
                                    AttachmentStreamConnector  accessor
                                        = new AttachmentStreamConnector(o, sResponse, sdi, null, null);
                                    status = accessor.streamAttachment();
                                } else {
                                    id = sdi.getUnid();
                                    BodyStreamConnector  accessor
                                        = new BodyStreamConnector(o, Long.MAX_VALUE, sdi, null, null);
                                    status = accessor.streamAttachment();
                                }
                                if (0 != status) {
                                    updateUsageComment("StreamingError=(0x"+Integer.toHexString(status)+","+id+")");
                                }
                                o.flush();//flush encoded stream out since the rest of the body follows
                                // indexBody moves past the key and any carriage returns skipped
                                // while matching: a 3-byte key matched at offset 40 with one
                                // folded character puts the next write at 44.
                                indexBody = indexKeyStart + keyBytesLen + foldingCharCount;
                                sdi.setStreamingCompleted(true);
                                // Only the first occurrence of a key is replaced; the break moves
                                // to the next item, whose search starts at the new indexBody.
                                break;
                            }
                        }
                    } else {
                        //no key, so the streamed data is written directly
                        OutputStream    o = os;
                        if (StreamedDataInfo.eEncoding.BASE64 == sdi.getDataEncoding()) {
                            // The device-type test alone chooses the line length here: devices
                            // passing it get the encoder's default line length, all others a
                            // single unbounded line.
                            if (sResponse.deviceType.isOutlookDevice()) {
                                //Outlook gets the default line length
                                o = new BASE64EncoderStream(os);
                            } else {
                                // Convert the MIME encoded bodies to BASE64
                                // Deliver the data in very long lines so the client is
                                // responsible for line splitting the data.
                                o = new BASE64EncoderStream(os, Integer.MAX_VALUE);
                            }
                        }
                        // Keyless items receive the connection and headers, and bHeadersSent is
                        // set first so this method never sends them itself afterwards; no body
                        // bytes are written before the item, so keyless data precedes any body not
                        // yet written.
                        bHeadersSent = true;
                        String id = "";
                        if (sdi.isAttachment()) {
                            id = sdi.getRefId();
                            AttachmentStreamConnector  accessor
                                = new AttachmentStreamConnector(o, sResponse, sdi, connection, ntssHttpResHeaders);
                            status = accessor.streamAttachment();
                        } else {
                            id = sdi.getUnid();
                            BodyStreamConnector  accessor
                                = new BodyStreamConnector(o, Long.MAX_VALUE, sdi, connection, ntssHttpResHeaders);
                            // The body connector is stored in thread data under
                            // BodyStreamConnector.THREAD_DATA_KEY before it streams, so code
                            // running on this thread can reach it meanwhile; the attachment
                            // connector is not stored.
                            ThreadPool.getInstance().setCurrentThreadData(BodyStreamConnector.THREAD_DATA_KEY, accessor);
                            status = accessor.streamAttachment();
                        }
                        if (0 != status) {
                            updateUsageComment("StreamingError=(0x"+Integer.toHexString(status)+","+id+")");
                        }
                        sdi.setStreamingCompleted(true);
                    }
                }
    
                // This error handling lies in the non-multipart branch only; a multipart failure
                // leaves just the usage comment. The status is reduced with NativeAccess.RAWBLK
                // before the specific codes are compared, while the messages still show the full
                // status.
                int  rawblkStatus = NativeAccess.RAWBLK(status);
    
                // For device types passing this test, three raw codes give 404 and one gives 412;
                // any other non-zero status gives 500, or 503 for devices passing the second
                // device-type test.
                if ((null != sResponse.deviceType) && sResponse.deviceType.isSyncMLDeviceNotWMAndNotSymbian()
                    && ((1028 == rawblkStatus)
                    ||  (546 == rawblkStatus)
                    ||  (549 == rawblkStatus))) {
                    //body was not found, so replace body with a 404
                    sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Streamed response could not be sent because the item was not found or has been deleted as indicated by status 0x"+Integer.toHexString(status)+" ("+Dispatch.getNativeAccess().getAPIErrorString(status)+")");
                    // Each error reply is one bodiless, unchunked message marked last with chunkId
                    // -1, carrying its code in errorCode.
                    NTSServletHttpResponseSerializable ntssHttpRes
                        = new NTSServletHttpResponseSerializable(sResponse, connection.httpKey);
                    ntssHttpRes.body = null;
                    ntssHttpRes.isBodyChunked = false;
                    ntssHttpRes.isChunk = false;
                    ntssHttpRes.isLastChunk = true;
                    ntssHttpRes.chunkId = -1;
                    ntssHttpRes.errorCode = HttpURLConnection.HTTP_NOT_FOUND;
                    connection.sendMessage(ntssHttpRes);
                    // A status of 200 on the response becomes 500 for logging and the usage
                    // record, although the client receives 404 here.
                    if(200 == sResponse.status) {
                        sResponse.status = 500;
                    }
                } else if ((null != sResponse.deviceType) && sResponse.deviceType.isSyncMLDeviceNotWMAndNotSymbian()
                           && (6408 == rawblkStatus)) {
                    //password was not correct, so set error code to a 412
                    sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Streamed response could not be sent because the password was bad as indicated by status 0x"+Integer.toHexString(status)+" ("+Dispatch.getNativeAccess().getAPIErrorString(status)+")");
                    NTSServletHttpResponseSerializable ntssHttpRes
                        = new NTSServletHttpResponseSerializable(sResponse, connection.httpKey);
                    ntssHttpRes.body = null;
                    ntssHttpRes.isBodyChunked = false;
                    ntssHttpRes.isChunk = false;
                    ntssHttpRes.isLastChunk = true;
                    ntssHttpRes.chunkId = -1;
                    ntssHttpRes.errorCode = HttpURLConnection.HTTP_PRECON_FAILED;
                    connection.sendMessage(ntssHttpRes);
                    if(200 == sResponse.status) {
                        sResponse.status = 500;
                    }
                } else if (0 != status) {
                    //streaming failed, so send a 500 error (503 for ActiveSync)
                    sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Streamed response could not be sent because of status 0x"+Integer.toHexString(status)+" ("+Dispatch.getNativeAccess().getAPIErrorString(status)+")");
                    NTSServletHttpResponseSerializable ntssHttpRes
                        = new NTSServletHttpResponseSerializable(sResponse, connection.httpKey);
                    ntssHttpRes.body = null;
                    ntssHttpRes.isBodyChunked = false;
                    ntssHttpRes.isChunk = false;
                    ntssHttpRes.isLastChunk = true;
                    ntssHttpRes.chunkId = -1;
                    ntssHttpRes.errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    if ((null != sResponse.deviceType)
                        && sResponse.deviceType.isActiveSyncDevice()) {
                        String msg = "Request for command " + sResponse.command
                                   + " needs to return a status code of " + sResponse.status
                                   + ", but some devices will revert to sync key zero"
                                   + " (refresh sync) if multiple errors other than 503s"
                                   + " are received, so status code "+sResponse.status
                                   + " is being changed to 503 to avoid the refresh syncs.";
                        if(XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                                           1297, 0,
                                               msg);
                        }

                        // Only errorCode becomes 503; the response's own status still becomes 500
                        // below when it was 200.
                        ntssHttpRes.errorCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    }
                    connection.sendMessage(ntssHttpRes);
                    if(200 == sResponse.status) {
                        sResponse.status = 500;
                    }
                } else if ((null != sResponse.body) && indexBody < sResponse.body.length) {
                    // With no error, the body after the last replaced key is written: a 200-byte
                    // body whose only key ended at offset 120 writes bytes 120 to 199.
                    if (! bHeadersSent) {
                        bHeadersSent = true;
                        connection.sendMessage(ntssHttpResHeaders);
                    }
    
                    os.write(sResponse.body, indexBody, sResponse.body.length - indexBody);
                }
            }

            // Closing the outermost stream also closes the compressor, if one is present; this
            // runs in the error cases too, after the error reply has been sent.
            os.flush();
            os.close();
            // Only a run with status 0 looks for items never streamed: each one logs a warning,
            // and the first found while status is still 200 adds two error headers and sets 500;
            // later ones only log.
            if (0 == status) {
                // Flag any streamed data that was never written
                int       countNotStreamed = 0;
                Iterator<StreamedDataInfo> iterSDI = sResponse.bodyStreamedDataInfo.iterator();
                while (iterSDI.hasNext()) {
                    StreamedDataInfo  sdi = iterSDI.next();
                    if (! sdi.isStreamingCompleted()) {
                        String msg = "Could not find the " + sdi + ", so the data was not streamed";
                        if(XLog.isLoggable(XLog.WARNING)){
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                                              1346, 0,
                                                  msg);
                        }
                        countNotStreamed++;
                        if(200 == sResponse.status) {
                            sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                            sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Could not find the StreamedDataInfo, so the data was not streamed");
                            sResponse.status = 500;
                        }
                    }
                }

                if ((0 == countNotStreamed)
                    && XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                                     1365, 0,
                                         "Done with successful streaming (" + shros.getNextChunkId() + " chunks)");
                }
            }

            // altBodySize takes the byte count seen by the bottom stream, which sendMessage
            // prefers over the body length in its byte statistics.
            sResponse.altBodySize = shros.getNumBytesWritten();
        } catch (Exception e) {
            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                                 1374, 0,
                                     "Caught exception while streaming some content", e);
            }

            // An exception anywhere, including in header sending or connector setup, leads to a
            // type 1 last-chunk message so the client sees the response end; failures of that
            // message are only traced, and false is returned.
            try {
                //send the client a last chunk so it knows the session is over
                NTSServletHttpResponseSerializable ntssHttpRes
                    = new NTSServletHttpResponseSerializable(sResponse, connection.httpKey);
                ntssHttpRes.type = 1;
                ntssHttpRes.body = null;
                ntssHttpRes.isBodyChunked = true;
                ntssHttpRes.isChunk = true;
                ntssHttpRes.isLastChunk = true;
                ntssHttpRes.chunkId = -1;
                connection.sendMessage(ntssHttpRes);
                if(200 == sResponse.status) {
                    sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
                                           "Caught exception while streaming some content: "+e);
                    sResponse.status = 500;
                }
            } catch (Exception e2) {
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                                     1398, 0,
                                         "Caught exception while trying to send a last chunk"
                                         + " message after having caught an exception while"
                                         + " streaming some content", e2);
                }
            }

            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                        1403,
                        0,
                                sResponse.bodyStreamedDataInfo, "status=0x"+Integer.toHexString(status),
                                "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms", false);
            }
            return false;
        }

        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "MessageManager", "streamBody",
                    1408,
                    0, sResponse.bodyStreamedDataInfo, "status=0x"+Integer.toHexString(status),
                    "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms", true);
        }

        // true means no exception escaped; a non-zero streaming status or unstreamed items still
        // end here with true.
        return true;
    }//end method streamBody

    /**
     * Adjusts the message (if needed) just before the message is sent.
     * @param   sRes    reponse that is being prepared for sending
     */
    private void prepareMessage(NTSServletResponseSerializable sRes) {
        // Chunked responses skip every adjustment, since their body arrives piece by piece over
        // several sendMessage calls.
        if(-1 != sRes.chunkId){
            //chunked responses are not adjusted
            return;
        }

        // If we don't have a body yet, see if we have the data in a DOM Document
        if (   (null == sRes.body) 
            && (null != sRes.bodyDoc)
            && ((64L == sRes.action)
                || (256L   == sRes.action)
                || (65536L == sRes.action)
                || (4096L  == sRes.action))) {
            // For actions 64, 256, 65536 and 4096 a response with no body bytes but a DOM document
            // is encoded to WBXML with its wbxmlVersion; on failure body stays null, and a 200
            // status becomes 500 with the error header and the ignore-failover marker.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ActiveSyncDTD.WBXMLAS.encode(sRes.bodyDoc, baos, sRes.wbxmlVersion);
                sRes.body = baos.toByteArray();
            } catch (Exception e) {
                String msg = "Error encoding the message from bodyDoc to store in body"
                           + " (WBXML version is " + sRes.wbxmlVersion + ")";
                if(XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "MessageManager", "prepareMessage",
                       1445,
                       0, msg, e);
                }

                //prevent success status from being returned
                if (200 == sRes.status) {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                    sRes.status = 500;
                    TravelerServletUtil.addXIgnoreFailover(sRes, true);
                }
            }
        }

        // A response with no body and no streamed data, status 200, not aborted and not
        // redirecting becomes 500 unless its action is one of the eight excluded values. Action 64
        // qualifies only for protocol version 2.5 or 12.0 and a command other than SendMail,
        // SmartForward and SmartReply: an empty version 2.5 response for any other command becomes
        // 500, an empty version 14.0 one does not.
        if ((null == sRes.body)
            && ((null == sRes.bodyStreamedDataInfo) || sRes.bodyStreamedDataInfo.isEmpty())
            && (200 == sRes.status) && (! sRes.isAborted)
            && (null == sRes.redirectURL) && (8L != sRes.action)
            && (512L != sRes.action)
            && (131072L != sRes.action)
            && (1024L != sRes.action)
            && (8589934592L != sRes.action)
            && (536870912L != sRes.action)
            && (34359738368L != sRes.action)
            && (68719476736L != sRes.action)
            && ( (64L != sRes.action)
                 || ("2.5".equalsIgnoreCase(sRes.protocolVersion))
                 || ("12.0".equalsIgnoreCase(sRes.protocolVersion)) )
            && ((64L != sRes.action)
                || (! "SendMail".equals(sRes.command))
                && (! "SmartForward".equals(sRes.command))
                && (! "SmartReply".equals(sRes.command)))) {
            // The new Exception is passed to the error log only for its stack trace, which shows
            // the caller that produced the empty response.
            String msg = "Body is null and there are no streaming replacements"
                + " for action " + Actions.getActionsString(sRes.action)
                + " and status code " + 200
                + " does not indicate an error, so returning status code " + 500;
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "MessageManager", "prepareMessage",
                   1478,
                   0,
                   msg, new Exception("check the caller") );
            }
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sRes.status = 500;
            TravelerServletUtil.addXIgnoreFailover(sRes, true);
        }
    }//end method prepareMessage


    /**
     * Logs the message to syncLog.  Some of the members of the
     * sRes are combined and set at this point, so this method
     * should be called after significant sending of a message.
     * @param   sRes    Response to be logged
     */
    private void logMessage(NTSServletResponseSerializable sRes) {
        // Log the contents of the response if requested.
        if (   (! sRes.isDeviceIdSpecific)
            || (! SyncMLLogger.isLogging(sRes.userId)) 
            || "Anonymous".equalsIgnoreCase(sRes.userId)) {
            //bad params or not logging user
        } else if (-1 != sRes.chunkId) {
            //chunked response
            sRes.calculateValues();
            // Nothing is logged for responses that are not device-specific, users SyncMLLogger is
            // not logging, or the Anonymous user. Chunked responses are logged as SyncML documents
            // built from sRes after calculateValues, without any DOM document.
            SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey,
                 "", false, SyncMLLogger.DOCUMENT_TYPE_SYNCML, null,
                 null, sRes,
                 true
                 );
        } else if (null != sRes.logRecord) {
            //use the already prepared log record
            SyncMLLogger.prependHeaders(sRes.logRecord, null, sRes, true);
            // A log record prepared earlier only gets the response headers prepended before being
            // logged; this branch depends on sendMessage having restored logRecord after a
            // non-HTTP send.
            SyncMLLogger.log(sRes.logRecord);
        } else if ((64L != sRes.action)
                   && (256L   != sRes.action)
                   && (65536L != sRes.action)
                   && (4096L  != sRes.action)) {
            // Actions other than 64, 256, 65536 and 4096 are logged as SyncML without a DOM
            // document; those four reach the last branch and are logged as the other document type
            // together with a DOM document.
            sRes.calculateValues();
            SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey,
                 "", false, SyncMLLogger.DOCUMENT_TYPE_SYNCML, null,
                 null, sRes,
                 true
                 );
        } else {
            // A DOM document is decoded from the WBXML body only when none exists, a body is
            // present, the status is 200 and the content type is one of the three listed; the
            // decoded document stays on sRes.
            if ((null == sRes.bodyDoc) && (null != sRes.body) && (200 == sRes.status) && ("application/vnd.ms-sync".equals(sRes.contentType) || "application/vnd.ms-sync.wbxml".equals(sRes.contentType) || "application/vnd.ms-sync.multipart".equals(sRes.contentType))) {
                try {
                    sRes.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sRes.body);
                } catch(Exception e) {
                    // The builder is sized for a 256-character prefix plus the estimated hex dump
                    // length, so dumping a large body does not keep regrowing it.
                    StringBuilder sb = new StringBuilder(256 + ((null == sRes.body) ? 0 : StringUtil.bytesToHexDumpOutputSizeEstimate(sRes.body.length)));
                    sb.append("Error decoding outbound Exchange ActiveSync message for command ");
                    sb.append(sRes.command);
                    sb.append(" and action ");
                    sb.append(Actions.getActionsString(sRes.action));
                    if (null == sRes.body) {
                        sb.append(" for logging.  No data.");
                    } else {
                        sb.append(" for logging.  Input data (");
                        sb.append(sRes.body.length);
                        sb.append(" bytes):");
                        StringUtil.bytesToHexDump(sRes.body, sb);
                    }
                    sb.append('\n');
                    if(XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "MessageManager", "logMessage",
                                        1552,
                                        0, sb.toString(), e);
                    }
                    // A body that cannot be decoded for logging still fails the response
                    // afterwards: a 200 becomes 500, which the finally block of sendMessage then
                    // copies into the usage record.
                    if(200 == sRes.status) {
                        sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
                                              "Error decoding outbound Exchange ActiveSync message");
                        sRes.status = 500;
                        TravelerServletUtil.addXIgnoreFailover(sRes, true);
                    }
                            
                }
            }
            
            // calculateValues runs right before the log call, so the log reflects the final body
            // and status; bodyDoc may still be null if it was neither present nor decodable.
            sRes.calculateValues();
            SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey,
                "", false, SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC, sRes.bodyDoc,
                null, sRes,
                true
                );
        }
    }//end method logMessage


    /**
     * Adds a comment to the usage record of the current thread.
     * @param   comment new comment to add to other comments
     */
    private void updateUsageComment(String comment) {
        // When thread data holds a usage record, the comment is appended to its cs_uri_stem
        // attribute after "&": "/sync" with comment C becomes "/sync&C", and a missing or empty
        // attribute becomes just C.
        Object usageRecordObj = ThreadPool.getInstance().getCurrentThreadData(
                "usageRecord");
        if ((null != usageRecordObj)
            && (usageRecordObj instanceof XLogUsageRecord)){
            XLogUsageRecord xlr = (XLogUsageRecord) usageRecordObj;
            Object syncDb = xlr.getAttribute("cs_uri_stem");
            if(null != syncDb && !syncDb.toString().isEmpty()) {
                xlr.setAttribute("cs_uri_stem", syncDb.toString() + "&" + comment);
            } else {
                xlr.setAttribute("cs_uri_stem", comment);
            }
        } else {
            try {
                // Without a usage record the comment is URL-encoded and appended to the dispatch
                // thread data's usage text; the raw comment is used if UTF-8 were unsupported.
                Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(comment,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Dispatch.getDispatchThreadData().appendAdditionalUsageText(comment);
            }
        }
    }


    /**
     * Checks for any queued messages for the request's device and
     * sends the first one found with the same operation key.
     * @param   sReq    Request responded to with new connection
     * @return  true if a message was sent over the connection
     */

    public boolean newConnection( NTSServletRequestSerializable sReq ){
        // Queued messages for the device are obtained, and if the operation
        // key matches, the message is sent.  Only one message is sent.
        if (! sReq.isDeviceIdSpecific) {
            // Requests that are not device-specific neither pick up queued messages nor record a
            // time.
            return false;
        }
        
        // The device's queued set is copied under the user lock, so the sends below happen with no
        // lock held; each matching message is cleared from the shared queue before it is sent, so
        // another connection cannot send it too.
        boolean messagesSent = false;
        Set<NTSServletResponseSerializable>  msgs = null;
        HashSet<NTSServletResponseSerializable> msgsCopy = null;
        Map<String,Set<NTSServletResponseSerializable>>  mapMessagesUser = null;
        synchronized(mapMessages){
            mapMessagesUser = mapMessages.get(sReq.userId);
        }

            boolean isMapUserEmpty = false;
            if (null != mapMessagesUser) {
                synchronized(mapMessagesUser){
                    msgs = mapMessagesUser.get(sReq.deviceId);
                    // Remove an empty message set, otherwise copy the messages
                    if (null != msgs) {
                        // An empty device set is removed here instead of being copied.
                        if (msgs.isEmpty()) {
                            mapMessagesUser.remove(sReq.deviceId);
                        } else {
                            msgsCopy = new HashSet<NTSServletResponseSerializable>();
                            msgsCopy.addAll(msgs);
                        }
                    }
                    // Emptiness is read under the user lock, but the user entry is removed later
                    // under the outer lock; a message queued in between makes the map non-empty
                    // again.
                    isMapUserEmpty = mapMessagesUser.isEmpty();
                }
                if (isMapUserEmpty) {
                    synchronized(mapMessages) {
                        mapMessagesUser = mapMessages.remove(sReq.userId);
                        if ((null != mapMessagesUser) && !mapMessagesUser.isEmpty()) {
                            //we lost a race, so put the map back in for someone else to use
                            mapMessages.put(sReq.userId, mapMessagesUser);
                        }
                    }
                }
            }

            if ((null != msgsCopy) && (! msgsCopy.isEmpty())) {
                Iterator<NTSServletResponseSerializable> iter = msgsCopy.iterator();
                while (iter.hasNext()) {
                    NTSServletResponseSerializable sRes = iter.next();
                    //remove the message from the message queue so we can't process it twice
                    if (sReq.operationKey.equals(sRes.operationKey)) {
                        // Only messages with the request's operation key are considered; the
                        // iterator removal changes just the local copy, while clearMapMessages
                        // removes every queued message with that key for the device from the
                        // shared queue.
                        iter.remove();
                        clearMapMessages(sReq.userId, sReq.deviceId,sReq.operationKey);
                        //a sync request with a differing body hash is only answered
                        //with the pending message if the request has sync key 0 or 1
                        //and the pending response has sync key 2
                        if ((64L == sReq.requestAction)
                            && (sReq.bodyHash != sRes.requestBodyHash)
                            && (!("0".equals(sReq.syncKey) || "1".equals(sReq.syncKey)) || !("2".equals(sRes.syncKey)))) {
                            //discard the pending message
                            if(XLog.isLoggable(XLog.FINEST)) {
                                // When requestAction is 64 and the body hashes differ, request
                                // sync key 0 with pending key 2 still sends, while request key 0
                                // with pending key 3, or request key 5 with any pending key,
                                // discards; equal hashes or another action always send. A
                                // discarded message has already left the queue.
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "newConnection",
                                                 1731, 0,
                                                 "Pending message for action " + sRes.action
                                                 + " (" + Actions.getActionsString(sRes.action)
                                                 + ") has a different request body hash ("+(sReq.bodyHash != sRes.requestBodyHash)+") and sync key ("+sReq.syncKey+", "+sRes.syncKey+") is not 0-1 and 2, so the pending message has been discarded.");
                            }
                        } else {
                            if(XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "MessageManager", "newConnection",
                                                 1738, 0,
                                                 "Pending message for action " + sRes.action
                                                 + " (" + Actions.getActionsString(sRes.action) + ") being sent");
                            }
                            // The pending message takes the request's time, so the staleness check
                            // in sendMessage compares the current request rather than the moment
                            // the message was built.
                            sRes.time = sReq.time;//update to time when request was being responded to
                            sRes.calculateValues();
    
                            // Sent with bQueue false and no HTTP backups, so a message finding no
                            // connection is dropped instead of requeued; a false result from
                            // blocking, a zero time or staleness moves on to the next matching
                            // message.
                            if (sendMessage(sRes, false, false)) {
                                //only one message is sent
                                messagesSent = true;
                                break;
                            }
                        }//end if due to action/hash/sync_key mismatch
                    }// end if same operation
                }// end while msgsCopy
            }

        // The request time is recorded even when nothing was queued, so responses stamped earlier
        // than this request for the same operation key are dropped by sendMessage from now on.
        updateMessageTimes(sReq);

        return messagesSent;
    }//end method newConnection


    /**
     * Unblocks the request's operation, records the request time, and
     * clears any queued messages for the operation.
     * @param   sReq    Request to act on
     */
    public void clearMessages(NTSServletRequestSerializable sReq) {
        //clear out the block so the same messages can be build for this request
        if (sReq.isDeviceIdSpecific) {
            // Removing the key from the blocked set lets responses for this operation be sent
            // again; the request time is recorded next, and then queued messages with the same
            // operation key are discarded.
            synchronized(setMessagesBlocked){
                setMessagesBlocked.remove(sReq.operationKey);
            }
        }

        updateMessageTimes(sReq);
        
        clearMapMessages(sReq.userId, sReq.deviceId, sReq.operationKey);
    }//end method clearMessages


    /**
     * Records the request's time for its operation key if it is newer
     * than the time already recorded.
     * @param   sReq    Request whose time should be recorded
     */
    private void updateMessageTimes(NTSServletRequestSerializable sReq) {
        // Only device-specific requests record times, matching the staleness check in sendMessage,
        // which also applies only to them.
        if (! sReq.isDeviceIdSpecific) {
            return;
        }

        Map<String,Long> mapMessageTimesUser = null;
        // The user's map is created under the outer lock and then updated under its own lock, the
        // same two-step pattern used for the queue.
        synchronized(mapMessageTimes) {
            mapMessageTimesUser = mapMessageTimes.get(sReq.userId);
            if(null == mapMessageTimesUser){
                mapMessageTimesUser = new HashMap<String,Long>();
                mapMessageTimes.put( sReq.userId, mapMessageTimesUser);
            }
        }
        synchronized(mapMessageTimesUser){
            Long      time = mapMessageTimesUser.get(sReq.operationKey);
            // Times only move forward: a recorded 2000 stays when a request stamped 1500 arrives,
            // and becomes 2500 for a request stamped 2500.
            if ((null == time) || (sReq.time > time)) {
                mapMessageTimesUser.put(sReq.operationKey, sReq.time);
            }
        }
    }//end method updateMessageTimes



    /**
     * Blocks any message from being sent for the request's operation key.
     * @param   sReq     contains user, device, and operationKey for blocking
     */
    public void block(NTSServletRequestSerializable sReq) {

        // Blocked keys are plain operation keys, not grouped by user, so any device-specific
        // response carrying this key is dropped until unblock, clearMessages or reap removes it.
        if(!sReq.isDeviceIdSpecific)
        {
            return;
        }

        synchronized(setMessagesBlocked){
            setMessagesBlocked.add(sReq.operationKey);
        }
    }//end method block


    /**
     * Unblocks sending of messages for the request's operation key.
     * @param   sReq     contains user, device, and operationKey for unblocking
     */
    public void unblock(NTSServletRequestSerializable sReq) {

        // Requests that are not device-specific are ignored, as in block.
        if (! sReq.isDeviceIdSpecific) {
            return;
        }
        
        synchronized(setMessagesBlocked){
            setMessagesBlocked.remove(sReq.operationKey);
        }
    }//end method unblock


    /**
     * Remove any obsolete data related to inactive user or device.
     * @param   userID      canonical user name of user whose data should be removed
     * @param   deviceID    (optional) device ID of device whose data should be removed
     */
    public void reap(String userID, String deviceID) {
        // A null user returns at once; a null device widens every cleanup below to the whole user.
        if (null == userID) {
            //missing parameters 
            return;
        }

        // Figure out what key value to use when checking the blocked operations
        String keyToMatch;
        // Blocked keys are matched by prefix: with a device id the prefix is the user id followed
        // directly by the device id, so user "u1" with device "d" removes every key beginning
        // "u1d"; without a device id, every key beginning "u1".
        if (null == deviceID) {
            keyToMatch = userID;
        } else {
            keyToMatch = userID + deviceID;
        }

        synchronized(setMessagesBlocked) {
            Iterator<String>  keys = setMessagesBlocked.iterator();
            
            while(keys.hasNext()){
                String  key = keys.next();
                if (key.startsWith(keyToMatch)) {
                    keys.remove();
                }
            }
        }

        //for both message times and queued messages, if deviceID is null, remove mapUser entry
        //otherwise remove the entries for the device

        clearMapMessageTimes(userID, deviceID);

        // Passing null as the operation key removes the device's whole queued set, or the user's
        // whole entry when deviceID is null.
        clearMapMessages(userID, deviceID, null);
    }//end method reap


    /**
     * Removes the user's map of message times
     * @param   userID          canonical user name/user id
     * @param   deviceID        device ID to clear all times, null to clear all times for user
     */
    private void clearMapMessageTimes(String userID, String deviceID) {
        // A null user returns at once; a null device drops the user's whole time map.
        if (null == userID) {
            //bad param
            return;
        }

        if (null == deviceID) {
            //just removing all entries for user from mapMessageTimes
            synchronized(mapMessageTimes) {
                mapMessageTimes.remove(userID);
            }
            return;
        }

        // Only remove entries related to the given device ID, so
        // make sure the map exists first.
        Map<String,Long> mapUser;
        synchronized(mapMessageTimes) {
            mapUser = mapMessageTimes.get(userID);
        }
        if (null == mapUser) {
            return;
        }

        // Now remove any entries whose key starts with the given device ID
        boolean isUserMapEmpty = false;
        boolean isKeyRemoved = false;
        synchronized(mapUser) {
            Iterator<String>  iterKeys = mapUser.keySet().iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                // Keys in the user's time map are removed when they start with deviceID; device
                // "d1" removes a key such as "d1sync".
                if (key.startsWith(deviceID)) {
                    iterKeys.remove();
                    isKeyRemoved = true;
                }
            }
            isUserMapEmpty = mapUser.isEmpty();
        }

        // Remove the user's map if it became empty, checking again under
        // synchronization since other threads may have added entries.
        if (isKeyRemoved && isUserMapEmpty) {
            synchronized (mapMessageTimes) {
                mapUser = mapMessageTimes.get(userID);
                if ((null != mapUser) && mapUser.isEmpty()) {
                    mapMessageTimes.remove(userID);
                }
            }
            return;
        }
    }//end method clearMapMessageTimes


    /**
     * Removes the user's queued messages
     * @param   userID          canonical user name/user id
     * @param   deviceID        device ID to clear all messages, null to clear all messages for user
     * @param   operationKey    optional operation key to clear, null to clear all
     */
    private void clearMapMessages(String userID, String deviceID, String operationKey) {
        // Take care of easy cases first
        if (null == userID) {
            //bad params
            return;
        }
        // A null deviceID drops every queued message for the user at once, under the outer lock
        // alone.
        if (null == deviceID) {
            //just removing all entries for user from mapMessages
            synchronized(mapMessages) {
                mapMessages.remove(userID);
            }
            return;
        }

        // Only remove entries related to the given device ID and
        // optionally operation key, so make sure the map exists first.
        Map<String,Set<NTSServletResponseSerializable>> mapUser;
        synchronized(mapMessages) {
            mapUser = mapMessages.get(userID);
        }
        if (null == mapUser) {
            //nothing for given user
            return;
        }

        // Now remove any entries related to the given device ID and operationKey
        boolean isUserMapEmpty = false;
        boolean isResponseRemoved = false;
        synchronized(mapUser) {
            // Without an operation key the device's whole set goes; with one, only messages whose
            // operationKey equals it are removed, and the device entry is dropped once its set is
            // empty.
            if (null == operationKey) {
                //remove all responses for all operations for device from user's map
                mapUser.remove(deviceID);
            } else {
                //operation was given, so remove just that one
                Set<NTSServletResponseSerializable>  setDevice = mapUser.get(deviceID);
                if (null != setDevice) {
                    for (Iterator<NTSServletResponseSerializable> iterResponses = setDevice.iterator(); iterResponses.hasNext();) {
                        NTSServletResponseSerializable ntssrs = iterResponses.next();
                        if (operationKey.equals(ntssrs.operationKey)) {
                            iterResponses.remove();
                            isResponseRemoved = true;
                        }
                    }
                    if (setDevice.isEmpty()) {
                        //removed last message for device
                        mapUser.remove(deviceID);
                    }
                }
            }

            isUserMapEmpty = mapUser.isEmpty();
        }

        // Remove the user's map if it became empty, checking again under
        // synchronization since other threads may have added entries.
        if (isResponseRemoved && isUserMapEmpty) {
            synchronized (mapMessages) {
                mapUser = mapMessages.get(userID);
                if ((null != mapUser) && mapUser.isEmpty()) {
                    mapMessages.remove(userID);
                }
            }
            return;
        }
    }//end method clearMapMessages


    /**
     * Prints the status of data and structures that are held in the singleton.
     * @param   tellCmd   AbstractAddinCommand for printing data and sending out HTTP responses
     */
    public void printStatus(AbstractAddinCommand tellCmd){
        // Each section holds its structure's lock while printing, so queueing, time updates and
        // blocking for all users wait until that section ends; output is flushed between sections.
        tellCmd.printMessage("########## Message Manager ("+new Date()+") ##########");
        tellCmd.printMessage("Description: Details on messages that are pending to be sent, message times, and operations blocked from sending messages.");
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();

        synchronized(mapMessages){
            tellCmd.printMessage("-- Messages Pending ("+new Date()+") ("+mapMessages.size()+" entries) --");
            tellCmd.printMessage("Description: Details on messages that are pending for a connection from a user's device.");
            tellCmd.flushOutputStream();
            if(false == mapMessages.isEmpty()){
                List<String> keys = new ArrayList<String>();
                keys.addAll(mapMessages.keySet());
                // If sorting throws, the failure is printed and the keys are listed in map order
                // instead.
                try {
                    Collections.sort(keys);
                } catch (Exception e) {
                    String msg = "Exception sorting the keys, so the output will be unsorted";
                    if(XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "printStatus",
                                       2085, 0,
                                       "Exception sorting the keys, so the output will be unsorted",e);
                    }
                    tellCmd.printMessage("Exception sorting the keys, so the output will be unsorted");
                }
                // Each user's inner map is printed through its toString, showing its device or
                // operation-key entries.
                for(String key : keys){
                    Map<String,Set<NTSServletResponseSerializable>>  mapMessagesUser = mapMessages.get(key);
                    if(null == mapMessagesUser){
                        continue;
                    }
                    tellCmd.printMessage("   "+key+": "+mapMessagesUser);
                }
            }
        }//end synchronized

        tellCmd.printMessage("");
        tellCmd.flushOutputStream();

        // Times are printed as the raw long values stored by updateMessageTimes.
        synchronized(mapMessageTimes){
            tellCmd.printMessage("-- Message Times ("+new Date()+") ("+mapMessageTimes.size()+" entries) --");
            tellCmd.printMessage("Description: Details on message times used to prevent old responses from being sent to newer requests.");
            tellCmd.flushOutputStream();
            if(false == mapMessageTimes.isEmpty()){
                List<String> keys = new ArrayList<String>();
                keys.addAll(mapMessageTimes.keySet());
                try {
                    Collections.sort(keys);
                } catch (Exception e) {
                    String msg = "Exception sorting the keys, so the output will be unsorted";
                    if(XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "printStatus",
                                       2120, 0,
                                       "Exception sorting the keys, so the output will be unsorted", e);
                    }
                    tellCmd.printMessage("Exception sorting the keys, so the output will be unsorted");
                }
                for(String key : keys){
                    Map<String,Long>  mapMessageTimesUser = mapMessageTimes.get(key);
                    if(null == mapMessageTimesUser){
                        continue;
                    }
                    tellCmd.printMessage("   "+key+": "+mapMessageTimesUser);
                }
            }
        }//end synchronized

        tellCmd.printMessage("");
        tellCmd.flushOutputStream();

        // Blocked keys are copied into a list and sorted before printing, just like the map keys
        // in the sections above.
        synchronized(setMessagesBlocked){
            tellCmd.printMessage("-- Messages Blocked ("+new Date()+") ("+setMessagesBlocked.size()+" entries) --");
            tellCmd.printMessage("Description: Operation keys that are blocked from sending messages.  This can be used to keep a partial response from being sent before a better, more complete response is built.");
            tellCmd.flushOutputStream();
            if(false == setMessagesBlocked.isEmpty()){
                List<String> keys = new ArrayList<String>();
                keys.addAll(setMessagesBlocked);
                try {
                    Collections.sort(keys);
                } catch (Exception e) {
                    String msg = "Exception sorting the keys, so the output will be unsorted";
                    if(XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "MessageManager", "printStatus",
                                       2156, 0,
                                       "Exception sorting the keys, so the output will be unsorted", e);
                    }
                    tellCmd.printMessage("Exception sorting the keys, so the output will be unsorted");
                }
                for(String key : keys){
                    tellCmd.printMessage("   "+key);
                }
            }
        }//end synchronized

        tellCmd.printMessage("");

    }//end method printStatus

}// end class MessageManager
