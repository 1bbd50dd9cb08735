/*
 * Runs subscriber move operations for the admin REST API by resolving a subscriber id to a
 * directory user through TDSUtil and then sending remote tell commands with InterServerTransport.
 * getMoveInfoForUser runs the lookup on the thread pool and polls for the result within a
 * configured time budget. It then checks whether an account row exists for the user's DN.
 * executeMove and executeAction send commands whose replies are serialized MoveInfo objects, which
 * responseToMoveInfo decodes. On "moveSucceeded", executeAction first PUTs a loadsubscriber
 * request to the user's mail server and only then sends CompleteServer. loadSubscriber sends
 * Refresh and then Move, and only logs the result codes.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.Bind;
import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.dao.MoveDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.MoveDaoException;
import com.pelrara.sync.admin.dto.MoveInfo;
import com.pelrara.sync.admin.rest.api.InternalRequestSender;
import com.pelrara.sync.admin.rest.api.RestAPIException;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * The {@code Db2MoveDaoImpl} class implements the {@code MoveDao Interface} to perform operations for subscriber move
 * related tasks.
 */
public class Db2MoveDaoImpl implements MoveDao {

    /**
     * @throws Exception
     * 
     */
    @Override
    public MoveInfo getMoveInfoForUser(String subscriberId) throws Exception {
        // Only MoveDaoException reaches the caller. Any other exception, including a
        // NullPointerException when the lookup produced no user, is logged and the method returns
        // null.
        try {
            TDSUser moveSub;
            // Under JUnit a fixed user replaces the directory lookup, so no thread-pool work or
            // waiting happens.
            if (MainTaskUtil.runningJunit) {
                moveSub = new TDSUser(true, true, false, false, "ACTIVE", "CN=test user1/O=exampleorg", "20000062",
                        "20000100", "testuser1@mail.example", "CN=mailserver02/O=sandboxorg",
                        "mailserver02/sandboxorg", "Mail1", "", "4", "");
            } else {
                // The lookup runs on a pool thread and publishes its result in the runnable's
                // moveSub field, which this thread polls.
                TdsLookupRunnable tlr = new TdsLookupRunnable(subscriberId);
                ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, subscriberId, null, "TDSLookUp", null, false, tlr, null, null);
                // The budget is in milliseconds, matching the Thread.sleep arguments. With 5000:
                // after the first 250 ms, 4750 remain, and checks happen at 0.25, 1.25, 2.25, 3.25
                // and 4.25 s. The last sleep drives the budget to -250, ending the loop without a
                // check, so the timeout is logged.
                long timeWait = Configuration.NTS_TELL_COMMAND_WAIT_TIME.getLong();
                // wait for the lookup; the timeout is logged only if no result arrived in time
                waitForLookup: {
                    try {
                        Thread.sleep(250L);// sleep for a bit at first
                        timeWait -= 250L;
                        do {
                            if (null != tlr.moveSub) {
                                break waitForLookup;
                            }
                            Thread.sleep(1000L);// sleep for 1 second
                            timeWait -= 1000L;
                        } while (timeWait > 0L);
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "getMoveInfoForUser", 82,
                                    0, "TDS Lookup has timed out for subscriber " + subscriberId);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Read again after the wait block, so a result that arrived during the final
                // sleep, or before an interrupt, is still used. If none arrived, this is null.
                moveSub = tlr.moveSub;
            }
            // A user found without a DN becomes a MoveDaoException, which is rethrown to the
            // caller rather than turned into null.
            if (null == moveSub.getDNName()) {
                throw new MoveDaoException("Error looking up subscriber using subscriber id of " + subscriberId);
            }
            String userDN = moveSub.getDNName();

            SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userDN);
            // The account-row query has already run by this point. An empty DN still yields null
            // instead of a MoveInfo.
            if (moveSub.getDNName().isEmpty()) {
                return null;
            } else {
                MoveInfo mi;
                // The "true" or "false" text records only whether an account row exists for the
                // DN.
                if (rr != null) {
                    mi = new MoveInfo(subscriberId, "true", userDN);
                } else {
                    mi = new MoveInfo(subscriberId, "false", userDN);
                }
                return mi;
            }
        } catch (MoveDaoException mde) {
            throw mde;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "getMoveInfoForUser", 125, 0, e);
            }
        }
        return null;
    }

    /**
     * Succeeds only with a user that has a non-empty DN. A null user or an empty DN gives a
     * MoveDaoException with HTTP 404.
     */
    public TDSUser tdsLookup(String subscriberId) throws MoveDaoException {
        TDSUser tdsUser;
        tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
        if (null != tdsUser && !tdsUser.getDNName().isEmpty()) {
            return tdsUser;
        }
        throw new MoveDaoException("TDS lookup failed for subscriber id " + subscriberId,
                HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    public MoveInfo executeMove(String subscriberId, String destination) throws Exception {

        TDSUser tdsUser = tdsLookup(subscriberId);

        // The command carries the destination and DN separated by spaces, for example "ExecuteAPI
        // dest CN=a/O=b". Failures from the lookup or the remote call propagate unwrapped.
        String moveCMD = "ExecuteAPI " + destination + " " + tdsUser.getDNName();
        // send remote tell command
        return responseToMoveInfo(InterServerTransport.sendRemoteTCFromServlet(moveCMD, tdsUser.getDNName(), new MoveUser()));
    }

    @Override
    public MoveInfo executeAction(String subscriberId, String action, String orgId) throws Exception {
        try {
            MoveInfo mi = null;

            TDSUser tdsUser = tdsLookup(subscriberId);

            String moveCMD;
            // The comparison ignores case. Any other action value, including null, takes the Fail
            // branch.
            if ("moveSucceeded".equalsIgnoreCase(action)) {
                // This must precede CompleteServer. sendRequest logs its own REST and JSON errors
                // and never throws them, so CompleteServer is still sent when the PUT fails.
                sendRequest(tdsUser.getMailServer(), subscriberId ,orgId);
                moveCMD = "CompleteServer " + tdsUser.getSubscriberID();
                // send remote tell command
                mi = responseToMoveInfo(InterServerTransport.sendRemoteTCFromServlet(moveCMD, tdsUser.getDNName(), new MoveUser()));

            } else {
                moveCMD = "Fail " + tdsUser.getSubscriberID();
                // send remote tell command
                mi = responseToMoveInfo(InterServerTransport.sendRemoteTCFromServlet(moveCMD, tdsUser.getDNName(), new MoveUser()));
            }
            return mi;
        } catch (MoveDaoException MoveE) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "executeAction", 183, 0, MoveE);
            }
            throw MoveE;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "executeAction", 188, 0,
                        e.getMessage());
            }
            throw new MoveDaoException("Exception in Action processing.");
        }
    }

    /**
     * Convert the response array from the remote tell command to a MoveInfo object
     * 
     * @param codeAndMessage
     *            non-null array containing remote tell response code and message
     * @return a MoveInfo object encoded in the 'message' part of the response array
     * @throws MoveDaoException
     *             if there are internal errors decoding the MoveInfo object
     */
    public static MoveInfo responseToMoveInfo(String[] codeAndMessage) throws MoveDaoException {
        MoveInfo moveInfo = null;
        try {
            // ISO-8859-1 maps each char in the message to one byte, so the Java-serialized
            // MoveInfo bytes carried in the string are recovered. A response with no second
            // element fails here and ends in the outer 400 "Failed to encode" path.
            ByteArrayInputStream bis = new ByteArrayInputStream(codeAndMessage[1].getBytes("ISO8859_1")); //$NON-NLS-1$
            ObjectInput in = null;
            try {
                in = new ObjectInputStream(bis);
                // A stream that is not a serialized object, or an object of another class, fails
                // here and becomes a 400 MoveDaoException.
                moveInfo = (MoveInfo) in.readObject();
                return moveInfo;
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "responseToMoveInfo", 207, 0, e);
                }
                throw new MoveDaoException("Failed to create MoveInfo object from Traveler process response",
                        HttpServletResponse.SC_BAD_REQUEST);
            } finally {
                // Close failures are ignored so they cannot replace the decoded result or the
                // exception already thrown.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
            }
        } catch (MoveDaoException moveException) {
            // Lets the inner 400 pass through unchanged instead of being re-wrapped by the generic
            // catch below.
            throw moveException;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "responseToMoveInfo", 232, 0, e);
            }
            throw new MoveDaoException("Failed to encode server response", HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    public static void sendRequest(String primaryServer, String subscriberId, String customerId) {
        InternalRequestSender sender = new InternalRequestSender();
        // build up the full uri string
        StringBuilder fullUri = new StringBuilder(128);
        // The host comes from the primary server's server-document SMTPFullHostDomain field. When
        // it is missing, this is only logged, and the request is still built and attempted.
        String primaryHostName = ConfigurationBackendDomino.getServerDocumentField(primaryServer, "SMTPFullHostDomain");
        if (null == primaryHostName && XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "sendRequest", 247, 0,
                    new RestAPIException("Can not obtain hostname from primary server " + primaryServer));
        }
        fullUri.append("http://");
        fullUri.append(primaryHostName);
        // Api url for loadsubscriber
        fullUri.append("/api/traveler/loadsubscriber?subscriber=");
        fullUri.append(subscriberId);
        try {
            // try and do the internal put
            sender.doInternalPut(customerId, fullUri.toString(), getSubscriberJSON(subscriberId).toString(4)).toString();
        } catch (RestAPIException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "sendRequest", 258, 0, e);
            }
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "sendRequest", 262, 0, e);
            }
        }
    }

    /**
     * Builds a one-key JSON object holding the subscriber id under "Subscriber".
     */
    public static JSONObject getSubscriberJSON(String user) throws JSONException {
        JSONObject subJson = new JSONObject();

        subJson.put("Subscriber", user);

        return subJson;

    }

    /**
     * Refresh and load a subscriber using remote tell commands.
     * 
     * @param subscriberId
     *            non-null subscriber id
     * @throws DaoException
     *             if there are any internal errors
     */
    public static void loadSubscriber(String subscriberId) throws DaoException {
        // The lookup result is used without a null check, and both commands are addressed by its
        // DN.
        TDSUser tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
        // send the Log refresh remote tell command
        String logCmd = "Refresh " + tdsUser.getDNName();
        String[] codeAndMessageLog = InterServerTransport.sendRemoteTCFromServlet(logCmd, tdsUser.getDNName(),
                new Log());
        // The first element must be a decimal code, or NumberFormatException propagates. A missing
        // message becomes "".
        int codeLog = Integer.parseInt(codeAndMessageLog[0]);
        String messageLog = (codeAndMessageLog.length > 1) ? codeAndMessageLog[1] : "";
        // send the Bind move remote tell command
        String bindCmd = "Move " + tdsUser.getDNName();
        String[] codeAndMessageBind = InterServerTransport.sendRemoteTCFromServlet(bindCmd, tdsUser.getDNName(),
                new Bind());
        int codeBind = Integer.parseInt(codeAndMessageBind[0]);
        String messageBind = (codeAndMessageBind.length > 1) ? codeAndMessageBind[1] : "";
        if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl", "loadSubscriber", 303, 0,
                    "Log Refresh Remote Command code=" + codeLog + " message=" + messageLog
                    + ", Bind Move Remote Command code=" + codeBind + " message=" + messageBind);
        }
    }

    /**
     * Inner, non-static runnable that carries one lookup from the pool thread back to the polling
     * thread in getMoveInfoForUser through the moveSub field.
     */
    final class TdsLookupRunnable implements Runnable {
        final String subscriberId;
        TDSUser moveSub;

        public TdsLookupRunnable(String subscriberId) {
            this.subscriberId = subscriberId;
        }

        @Override
        public void run() {
            try {
                // On an exception moveSub stays null, so the poller waits out its full budget and
                // then gets null.
                moveSub = TDSUtil.lookupUserBySubscriberID(subscriberId);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2MoveDaoImpl$TdsLookupRunnable", "run", 329, 0,
                            e);
                }
            }
        }
    }

}
