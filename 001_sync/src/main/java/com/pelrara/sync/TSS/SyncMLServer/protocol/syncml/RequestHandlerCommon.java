/*
 * Turns one parsed SyncML request into a SyncML response document, with subclasses supplying the
 * protocol-version checks, body command handling and command generation. handleRequest runs in a
 * fixed order: it builds the response header, obtains a session from the server and authenticates
 * the client. If that succeeds, it processes the request body, adds the server's credential and
 * outgoing commands, and writes the RespURI. After encoding, the servlet can shrink the response
 * with didResponseNeedToBeResized, then call finalizeResponse and responseSent; responseSent drops
 * every document reference, so nothing that reads them may follow it. When the session is busy
 * with another request, a separate busy reply is built in requestInfo under its responseLock. A
 * response saved through the session after such a reply is merged into a later response. Command
 * IDs in the response come from one per-handler counter shared by every method that adds a status
 * or command.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SyncMLServlet talks to this class to handle one request.
 * This interface does just enough to handle:
 *              1) getting the response document
 *              2) exceptions
 *              3) notification that the response has been sent
 */
public abstract class RequestHandlerCommon {

        /**
         * Per-request data shared with the servlet. Its responseLock guards the building of
         * busyResponse and the reading of busyResponseSent in this class. responseSent sets it to
         * null, so no method that reads it may run afterwards.
         */
        protected RequestInfo requestInfo;

        //
	//	instance data
	//
	protected Document requestDocument;
	/**
	 * Starts as an empty SyncML document so getResponse has something to return even if handling
	 * stops early. handleHeaderAndGetSession may replace it with requestInfo.busyResponse when the
	 * session is busy.
	 */
	protected Document responseDocument = null;
	/**
	 * Root elements of the request and response documents, taken in the constructor; the header
	 * and body elements below hang under them.
	 */
	protected Element request = null;
	protected Element response = null;
	/**
	 * SyncHdr and SyncBody of the request and of the response. handleHeader fills all four, so
	 * every method that uses them depends on handleHeader having run first. addBusiedOutResponse
	 * may later point respHdr at the header of a decoded cached response.
	 */
	protected Element reqHdr = null;
	protected Element reqBody = null;
	protected Element respHdr = null;
	protected Element respBody = null;
	/**
	 * The servlet brackets header handling around handleHeaderAndGetSession, and the server hands
	 * out, saves and ends sessions.
	 */
	protected final SyncServletCommon servlet;
	protected final SyncServer server;
	/**
	 * Session for this request. It is null when none was obtained, after abortSession, or after
	 * handleErrorMarkedSession; most steps check for null before using it.
	 */
	public SyncSessionCommon session = null;
	protected boolean sessionAborted = false;		// does the request signal that the session is aborted
	/**
	 * Also set when the credential user check fails. Together with sessionAborted it makes
	 * finalizeRespURI remove the RespURI and makes responseSent pass true to endRequest.
	 */
	protected boolean sessionEnding = false;		// has the session been completed
	/**
	 * Message ID of the request; every status built by addStatus uses it as its message reference.
	 */
	protected String reqMsgID = null;
	/**
	 * Copied from reqMsgID in handleHeaderAndGetSession and used as the message reference when
	 * looking up commands of this response during resizing.
	 */
	protected String respMsgID = null;
	/**
	 * Credential the server presents to the client, taken from the session by
	 * authenticateToClientIfNeeded. When its type is syncml:auth-MAC it is not written into the
	 * header; instead it feeds the three getResponseHMAC methods.
	 */
	protected SyncAuth credToClient = null;
	/**
	 * Counter behind nextCmdID. It starts at 0, so the first ID handed out is 1;
	 * addBusiedOutResponse moves it past any IDs copied from a cached response.
	 */
	private int cmdID = 0;
	/**
	 * True once the busy reply has replaced the response; handleBody then does not count an empty
	 * client message.
	 */
	private boolean isBusy = false;
        /**
         * Set when header handling ends in a 500 error body; handleRequest then stops after the
         * header.
         */
        private boolean isErrorMessage = false;

	/**
	 * True when a cached response was merged into this one; handleRequest then skips body
	 * processing, so nothing is added after the cached commands.
	 */
	protected boolean haveCachedResponse = false;

	//
	//	interface methods
	//
	/**
	 * Create a handler for the <code>Document</code> of the SyncML request.
	 * @param doc the SyncML <code>Document</code> of the request
	 * @param servlet the servlet instance that created this handler instance
	 * @param server the server instance that created the servlet instance
	 * @param reqInfo the information about the request
	 */
	public RequestHandlerCommon(Document doc,
									   SyncServletCommon servlet,
									   SyncServer server,
									   RequestInfo reqInfo) {
                requestInfo = reqInfo;
		requestDocument = doc;
		responseDocument = SyncMLDTD.DTD.newDocument();			// the default response if no response gets generated below
		// The response root comes from the fresh document, so the SyncHdr and SyncBody created in
		// handleHeader hang under it.
		request = requestDocument.getDocumentElement();
		response = responseDocument.getDocumentElement();
		this.servlet = servlet;
		this.server = server;
	}

	/**
	 * Handle a one--request exchange with the mobile device connected to the servlet.
	 * This involves getting a <code>SyncSession</code> instance from the server,
	 * attaching it to
	 * the servlet's request, and generating status information and commands
	 * to be returned in the response.
	 */
	public void handleRequest() {
		// Header handling sets session, isErrorMessage and haveCachedResponse, and these decide
		// whether anything else runs.
		handleHeader();
                // Stop when there is no session, when a cached response was merged, or when an
                // error body was written; in each case header handling has already built the whole
                // response.
                if (session == null || haveCachedResponse || isErrorMessage) return;
                try {
                    // While the server is still sending its package, the response is marked Final;
                    // delayFinal below or resizing may remove the Final element again.
                    if (session.serverSendingPackage())
                        setResponseFinal(true);
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleRequest",
                                        114,
                                        0,
                                        e
                                       );
                }
                try {
                    // Authentication status 0 leaves the response holding only the header status
                    // with its challenge, as set in handleHeaderAndGetSession. Only the RespURI is
                    // added and the body is not processed.
                    if (session.authenticationStatus() == 0) {
                        setRespURI(response);
                        return;
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleRequest",
                                        127,
                                        0,
                                        e
                                       );
                }
		// Statuses pushed back to the session by an earlier resize are written first, so they take
		// the lowest command IDs after the header status.
		addPendingStatuses();
		handleBody();
		// This runs after handleBody so the credential reflects any state the commands changed; it
		// can abort the session, which leaves session null, and then the steps that follow are skipped.
		authenticateToClientIfNeeded();
		if (session == null) return;
                try {
                    // Display alerts follow the statuses for the body commands; a SyncException
                    // here is logged and generation continues.
                    makeDisplayAlert(session.getDisplayAlertItems());
                } catch (SyncException se) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                         "RequestHandlerCommon",
                                         "handleRequest",
                                         140,
                                         0,
                                         se
                                       );                    
                }
		// Outgoing commands go after all statuses, between the session's start and end of command
		// generation.
		sendSyncBodyCommands();
                // A Final response loses its Final element again when the session reports
                // delayFinal; an exception from that call leaves Final in place.
                if (responseFinal())
                    try {
                        if (session.delayFinal())
                            setResponseFinal(false);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                            "RequestHandlerCommon",
                                            "handleRequest",
                                            155,
                                            0,
                                            e
                                           );
                    }
		// The RespURI is written last, so it reflects any change the session made while commands
		// were processed and generated.
		setRespURI(response);
	}

	/**
	 * Get the response generated as the result of handling the request.
	 */
	public Document getResponse() {
		// Returns whichever document is current: the one built here, or the busy reply if that
		// replaced it. After responseSent this is null.
		return responseDocument;
	}

	/**
	 * Get the HMAC algorithm for the HMAC to be included in the HTTP response to the client.
	 * @see #getResponseHMACUsername
	 * @see #getResponseHMACDigest
	 * @see RequestInfo#getHMACDigest
	 */
	public String getResponseHMACAlgorithm() {
		// Only a syncml:auth-MAC credential yields an algorithm; any other type, or no credential,
		// gives null.
		return (credToClient != null && "syncml:auth-MAC".equals(credToClient.type))
			? credToClient.algorithm
			: null;
	}

	/**
	 * Get the SyncML protocol username for the HMAC included in the HTTP response to the client.
	 * The protocol username is not necessarily equal to the HTTP username used
         * in the HMAC included in the HTTP request from the client.
	 * @see #getResponseHMACAlgorithm
	 * @see #getResponseHMACDigest
	 * @see RequestInfo#getHMACDigest
	 */
	public String getResponseHMACUsername() {
		// Same rule as the algorithm: the user is returned only for a syncml:auth-MAC credential,
		// otherwise null.
		return (credToClient != null && "syncml:auth-MAC".equals(credToClient.type))
			? credToClient.user
			: null;
	}

	/**
	 * Get the value for the HMAC to be included in the HTTP response to the client.
	 * @param body the HTTP body to which the HMAC is to be applied
	 * @see #getResponseHMACAlgorithm
	 * @see #getResponseHMACUsername
	 * @see RequestInfo#getHMACDigest
	 */
	public byte[] getResponseHMACDigest(byte[] body) {
		// The digest is computed over exactly the bytes passed in, so it must be given the final
		// encoded body, after any resizing or RespURI change.
		return (credToClient != null && "syncml:auth-MAC".equals(credToClient.type))
			? credToClient.computeHMAC(body)
			: null;
	}

	/**
	 * Given the size
	 * of the response (as it will be seen by the client, not as
	 * the <code>Document</code> appears in the servlet's space),
	 * adjust as much as possible to bring the size to within the limits
	 * that the client has set.
	 */
	public boolean didResponseNeedToBeResized(int responseSize) {
                // Works from the end of the body towards the start. It first drops Final, then
                // removes trailing statuses (pushed back to the session for the next message),
                // then shrinks or removes commands, until the estimated savings reach the
                // overshoot. Example: a 10500-byte XML response with a limit of 10000 needs 500;
                // dropping Final saves 8, and a trailing 120-byte status brings the estimate to
                // 128 before any command is tried.
                int estimatedSavings;
                try {
                    // Without a session there is no size limit to apply, and nothing is changed.
                    if(session==null){
                        return false;
                    }
                    int maxMsgSize = session.getMaxMsgSize();
                    // A limit of zero or below is treated as no limit, and a response within the
                    // limit is left alone.
                    if (maxMsgSize <= 0 || responseSize <= maxMsgSize) return false;

                    int neededSavings = responseSize - maxMsgSize;
                    estimatedSavings = 0;

                    // adjust header
                    if (responseFinal()) {
                            // the "Final" element of a sync body takes 1 byte in WBXML and 8 bytes in XML
                            estimatedSavings += requestInfo.responseIsWbxml() ? 1 : 8;
                            // Final is removed before any status or command is touched, and its
                            // saving counts towards the target.
                            setResponseFinal(false);
                    }

                    // adjust body
                    int nonStatusCmds = 0;
                    Node prev;
                    // prev is read before any removal, because a removed node no longer has a
                    // previous sibling to continue from.
                    for (Node n = respBody.getLastChild(); n != null; n = prev) {
                            prev = n.getPreviousSibling();
                            if (n.getNodeType() != Node.ELEMENT_NODE)
                                    continue;
                            Element elt = (Element)n;
                            // Only elements with a CmdID are statuses or commands; others, such as
                            // Final, are skipped.
                            if (XML.getXMLElement(elt,"CmdID") == null)
                                    continue;
                            // Size is measured before any change, so the saving from a shrink or a
                            // removal can be computed from it.
                            int originalSize = session.estimatedSerializedSize(elt, true);
                            // nonStatusCmds counts the commands later in the body that are still
                            // in place, so a status can go only once every command after it has
                            // been removed, and the SyncHdr status never goes.
                            if (elt.getLocalName().equals("Status")) {
                                    if ("SyncHdr".equals(XML.getXMLContents(elt,"Cmd")) ||
                                            nonStatusCmds>0) // don't remove this status before removing commands that need the status
                                            continue;
                                    // The removed status is pushed to the session, so
                                    // addPendingStatuses writes it at the start of a later
                                    // response.
                                    session.pushStatus(new SyncStatus(elt));
                                    estimatedSavings += originalSize;
                                    respBody.removeChild(elt);
                                    if (estimatedSavings >= neededSavings)
                                            break;
                                    continue;
                            }
                            nonStatusCmds++;
                            // Each command gets up to five shrink attempts. The target passed to
                            // shrinkCommand is the remaining need plus a margin that starts at 200
                            // bytes and grows by the shortfall on each retry.
                            int retryCount = 1;
                            boolean isRemove = true;
                            int moreNeededSavings = 200;
                            // Example: with 500 needed and 8 already saved, the first target is
                            // 500+200-8 = 692. If the shrink saves only 300, the estimate becomes
                            // 308 and the margin grows by 192 to 392. After a successful reset the
                            // estimate falls back to 8, and the next target is 500+392-8 = 884.
                            for (; 5 >= retryCount && shrinkCommand(elt,neededSavings+moreNeededSavings-estimatedSavings); retryCount++) {
                                    int shrunkSize = session.estimatedSerializedSize(elt, true);
                                    estimatedSavings += originalSize-shrunkSize;
                                    // Shrinking alone met the need, so the command stays and the
                                    // whole walk stops.
                                    if (estimatedSavings >= neededSavings) {
                                            isRemove = false;
                                            break;
                                    }
                                    if(XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                        "RequestHandlerCommon",
                                                        "didResponseNeedToBeResized",
                                                        259,
                                                        0,
                                                        "Chunk was able to shrink to satisfy the total needed savings of "
                                                        +(neededSavings+moreNeededSavings)
                                                        +" (neededSavings="+neededSavings+", moreNeededSavings="
                                                        +moreNeededSavings+"), but the shrunk size savings estimate of "
                                                        +(originalSize-shrunkSize)+" was smaller than the "
                                                        +"needed savings of "+neededSavings+", so we need to retry to "
                                                        +"get at least "+(neededSavings-estimatedSavings)+" more savings.  "
                                                        +"retryCount="+retryCount
                                                        );
                                    moreNeededSavings += neededSavings-estimatedSavings;
                                    // If the command cannot be reset, its shrunk form stays and
                                    // its saving remains counted. originalSize becomes the shrunk
                                    // size, so a removal below adds only what is left.
                                    if(!resetChunkForRetry(elt)) {
                                            originalSize = shrunkSize;
                                            break;
                                    }
                                    // the chunk was reset, so its savings no longer count
                                    estimatedSavings -= originalSize-shrunkSize;
                            }

                            // isRemove is false only after a shrink met the target; in every other
                            // case the command is offered for removal.
                            if (!isRemove)
                                break;

                            // A command that agrees to leave the response is removed, and its
                            // whole current size counts as saved. If it refuses, the walk stops
                            // when anything was already saved; otherwise it moves on to the
                            // previous element.
                            if (removeCommand(elt)) {
                                    if(XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                        "RequestHandlerCommon",
                                                        "didResponseNeedToBeResized",
                                                        288,
                                                        0,
                                                        "Remove element because it is too large");
                                    // This command no longer blocks the removal of statuses that
                                    // come before it.
                                    nonStatusCmds--;
                                    respBody.removeChild(elt);
                                    estimatedSavings += originalSize;
                                    if (estimatedSavings >= neededSavings)
                                        break;
                            }
                            else if (estimatedSavings>0)
                                break;
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "didResponseNeedToBeResized",
                                        306,
                                        0,
                                        e
                                       );
                    // An exception ends the walk and reports false.
                    return false;
                }
                // True only when the estimate is positive, that is when Final was dropped or a
                // status or command was shrunk or removed.
                return estimatedSavings > 0;
	}

	// Returns false if the command can not be shrunk to achieve the desired size
	// reduction (which also indicates that the caller should not try to make any
	// more size reductions).
	// Returns true if it was able to shrink the command to save any amount of 
        // space (does not indicate whether the desired size reduction could be 
        // achieved).
	protected boolean shrinkCommand(Element elt, int neededSavings) {
            try {
                // The command is found by this response's message ID and the element's CmdID. An
                // element with no matching command, or an exception, gives false, which also ends
                // the retries in the resize loop.
                String cmdRefId = XML.getXMLContents(elt,"CmdID");
                SyncCmdCommon cmd = session.getCmdByRefs(respMsgID, cmdRefId);
                if (cmd == null)
                        return false;
                else
                        return cmd.shrinkCmd(respMsgID, cmdRefId, elt, neededSavings);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "shrinkCommand",
                                    325,
                                    0,
                                    e
                                   );
                return false;
            }
	}

	/**
	 * Returns true only when the command agreed to leave the response. Its CmdID is then released
	 * in the session; a failure there is logged, but the command still counts as removed.
	 */
	protected boolean removeCommand(Element elt) {
                String cmdRefId = XML.getXMLContents(elt,"CmdID");
                try {
                    SyncCmdCommon cmd = session.getCmdByRefs(respMsgID, cmdRefId);
                    if (cmd == null || !cmd.removeFromResponse(respMsgID, cmdRefId))
                            return false;
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "removeCommand",
                                        347,
                                        0,
                                        e
                                       );
                    return false;
                }
                try {
                    session.doneWithCmdID(respMsgID, cmdRefId);
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "removeCommand",
                                        356,
                                        0,
                                        e
                                       );
                }
                return true;
	}
	/**
	 * Undoes a shrink so it can be retried with a larger target. An unknown command, a refusal or
	 * an exception gives false, and the caller then keeps the shrunk element as it stands.
	 */
	protected boolean resetChunkForRetry(Element elt) {
		String cmdRefId = XML.getXMLContents(elt,"CmdID");
                try {
                    SyncCmdCommon cmd = session.getCmdByRefs(respMsgID, cmdRefId);
                    if (cmd == null)
                            return false;
                    else if (cmd.resetChunkForRetry())
                            return true;
                    else
                            return false;
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "resetChunkForRetry",
                                        378,
                                        0,
                                        e
                                       );
                    return false;
                }
	}

	/**
	 * Close the <code>SyncSession</code> because of a failure during request handling.
	 * The commands are removed from the response and the status of the
	 * SyncHdr is set to 500.
	 */
	public void abortSession() {
                // Ends the request and then the session, both with the abort flag, each in its own
                // try so a failure in one does not skip the other. The session is then dropped so
                // later steps see null.
                if (null != session) {
                    try {
                        session.endRequest(true);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                            "RequestHandlerCommon",
                                            "abortSession",
                                            395,
                                            0,
                                            e
                                           );
                    }
                    try {
                        server.endSession(session,true);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                            "RequestHandlerCommon",
                                            "abortSession",
                                            403,
                                            0,
                                            e
                                           );
                    }
                    session = null;
                }
                // Strips the body: every command with a CmdID other than a Status is removed,
                // statuses for request commands stay, and the SyncHdr status gets Data 500, added
                // or overwritten.
                if (null != respBody) {
                    Node n = respBody.getFirstChild(), p = null;
                    while (n != null) {
                            // The next sibling is read before n may be removed.
                            p = n.getNextSibling();
                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                    Element elt = (Element)n;
                                    if (XML.getXMLElement(elt,"CmdID") == null) {
                                            // ignore
                                    }
                                    else if (!elt.getLocalName().equals("Status"))
                                            respBody.removeChild(elt);
                                    else if ("SyncHdr".equals(XML.getXMLContents(elt,"Cmd"))) {
                                            Element data = XML.getXMLElement(elt,"Data");
                                            if (data == null)
                                                    SyncMLDTD.DTD.makeSubelement(elt,"Data","syncml:syncml","500");
                                            else
                                                    SyncMLDTD.DTD.setContents(data,"500");
                                    }
                            }
                            n = p;
                    }
                }
	}

	/**
	 * Clean up a prepared response.
	 * This method both prepares
	 * the response for transmission and maintains this object's internal state
	 * so that the server can recover this object's <code>SyncSession</code>
	 * after the response has been transmitted.
	 * @param resp the encoded response whose contents have not yet been transmitted
	 * @return the unchanged response, or <code>null</code> if the response document was modified
	 */
	public byte[] finalizeResponse(byte[] resp) {
            // Without a session there is nothing to update, and the bytes are returned unchanged.
            if (session == null) {
                return resp;
            }
            try {
                // A Final response ends the server's package, so the flag set from requestFinal in
                // handleHeaderAndGetSession is cleared.
                if (responseFinal())
                    session.setServerSendingPackage(false);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "finalizeResponse",
                                    464,
                                    0,
                                    e
                                   );
            }
            // A null from finalizeRespURI means the document changed after encoding, so resp no
            // longer matches it.
            return finalizeRespURI(resp);
	}

	/**
	 * Tell this object that the response was successfully sent so it can finish
	 * with its <code>SyncSession</code>.
	 */
	public void responseSent() {
            if (session == null) {
                return;
            }
            // busyResponseSent is read under responseLock. When it is true, an ending session is
            // saved below instead of ended.
            boolean busyResponseSent = false;
            synchronized(requestInfo.responseLock) {
                busyResponseSent = requestInfo.busyResponseSent;
            }
            // Subclass state is updated before the session's request is ended.
            responseSentUpdateSessionState();
            try {
                session.endRequest(sessionAborted || sessionEnding);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "responseSent",
                                    489,
                                    0,
                                    e
                                   );

            }
            try {
                if(XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                    "RequestHandlerCommon",
                                    "responseSent",
                                    494,
                                    0,
                                    "Session aborted="+sessionAborted+", ending="
                                    +(sessionEnding && !busyResponseSent)+" (based on sessionEnding="
                                    +sessionEnding+" and busyResponseSent "+busyResponseSent+")"
                                   );
                // An aborted session is ended with the abort flag. An ending session is ended
                // normally unless a busy reply was already sent; in every other case the session
                // is saved.
                if (sessionAborted)
                    server.endSession(session, true);
                else if (sessionEnding && !busyResponseSent)
                    server.endSession(session, false);
                else
                    server.saveSession(session);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "responseSent",
                                    511,
                                    0,
                                    e
                                   );
            }
            try {
                // References are dropped; after this getResponse returns null, and any method that
                // reads requestInfo or the elements must not be called.
                requestInfo = null;
                requestDocument = null;
                responseDocument = null;
                request = null;
                response = null;
                reqHdr = null;
                reqBody = null;
                respHdr = null;
                respBody = null;
                credToClient = null;
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "responseSent",
                                    538,
                                    0,
                                    e
                                   );
            }
	}

	/**
	 * Encodes the current response as WBXML 1.1 and hands the bytes to the session.
	 * addBusiedOutResponse later reads a saved response back through the session and merges it
	 * into a new response. Without a session nothing is stored, and an encoding failure is only
	 * logged.
	 */
	protected void saveResponseBecauseBusyResponseWasSent() {
                if (session == null) return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
                    SyncMLDTD.WBXML11.encode(responseDocument, bytes);
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                        "RequestHandlerCommon",
                                        "saveResponseBecauseBusyResponseWasSent",
                                        552,
                                        0,
                                        "Caching response of "+bytes.size()+" bytes"
                                        );
                    session.saveResponseAfterTimedOutAndSentBusyStatus(bytes.toByteArray());
                } catch(Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "saveResponseBecauseBusyResponseWasSent",
                                        557,
                                        0,
                                        e
                                       );
                }
	}

	/**
	 * Called by responseSent while the session is still attached, before endRequest.
	 */
	protected abstract void responseSentUpdateSessionState();

	//
	//	the handler methods
	//
	protected void handleHeader() {
            // endHandleHeader runs in finally, so it is paired with startHandleHeader even when
            // header handling throws.
            servlet.startHandleHeader(requestInfo);
            try {
                reqHdr = XML.getXMLElement(request,"SyncHdr");
                reqBody = XML.getXMLElement(request,"SyncBody");
                // SyncHdr is created before SyncBody, so the header comes first in the response.
                respHdr = SyncMLDTD.DTD.makeSubelement(response,"SyncHdr","syncml:syncml");
                respBody = SyncMLDTD.DTD.makeSubelement(response,"SyncBody","syncml:syncml");
                handleHeaderAndGetSession();
            } finally {
                servlet.endHandleHeader(requestInfo);
            }
	}

	/**
	 * Reads the request header, builds the response header and the header status, and prepares the
	 * busy reply. For recognized versions it then obtains the session, retrying while the session
	 * is busy, checks the credential user, authenticates, and sets the header status from the
	 * result. It ends in one of five outcomes: an error-marked session is answered and ended; a
	 * successful session gets its meta limits and any cached response; a 407 gets an error body;
	 * the busy reply replaces the response; or a 500 error body is written.
	 */
	protected void handleHeaderAndGetSession() {
		// pick up the parts of the request header that we care about
		reqMsgID = XML.getXMLContents(reqHdr,"MsgID");
		String reqSource = XML.getXMLContents(reqHdr,"Source","LocURI");
		String reqTarget = XML.getXMLContents(reqHdr,"Target","LocURI");
		String reqRespURI = XML.getXMLContents(reqHdr,"RespURI");
		// Without a RespURI in the request, replies go to the request's Source LocURI.
		if (reqRespURI == null)
			reqRespURI = reqSource;
		String reqSessionID = XML.getXMLContents(reqHdr,"SessionID");
		String reqVerDTD = XML.getXMLContents(reqHdr,"VerDTD");
		String reqVerProto = XML.getXMLContents(reqHdr,"VerProto");
                requestInfo.setVerDTD(reqVerDTD);
                requestInfo.setVerProto(reqVerProto);

		// prepare the basics of the response header
		Element respVerDTD = SyncMLDTD.DTD.makeSubelement(respHdr,"VerDTD","syncml:syncml",reqVerDTD);
		Element respVerProto = SyncMLDTD.DTD.makeSubelement(respHdr,"VerProto","syncml:syncml",reqVerProto);
		SyncMLDTD.DTD.makeSubelement(respHdr,"SessionID","syncml:syncml",reqSessionID);
		// the response msg id is a copy of the request msg id
		respMsgID = reqMsgID;
		Element respMsgIDElt = SyncMLDTD.DTD.makeSubelement(respHdr,"MsgID","syncml:syncml",respMsgID);
		Element respTarget = SyncMLDTD.DTD.makeSubelement(respHdr,"Target","syncml:syncml");
		// The response Target is where the client asked to be answered, and the response Source is
		// the request's Target, so the two swap roles.
		SyncMLDTD.DTD.makeSubelement(respTarget,"LocURI","syncml:syncml",reqRespURI);
		Element respSourceURI = SyncMLDTD.DTD.makeSubelement(respHdr,"Source","syncml:syncml");
		respSourceURI = SyncMLDTD.DTD.makeSubelement(respSourceURI,"LocURI","syncml:syncml",reqTarget);

		// this status refers to the request header, even if we send it in the response header
		SyncStatus syncHdrStatus = new SyncStatus();
		syncHdrStatus.msgRef = reqMsgID;
		syncHdrStatus.cmdRef = "0";
		syncHdrStatus.cmd = "SyncHdr";
		syncHdrStatus.targetRefs = new String[]{reqTarget};
		syncHdrStatus.sourceRefs = new String[]{reqSource};

		// this is used to report non-empty DisplayAlert items if the session can't be successfully established
		SyncItem[] displayAlerts = null;

		// Reset here because each call decides afresh whether this response is busy or cached.
		isBusy = false;
		haveCachedResponse = false;
		Element busyDocSyncML = null;
		Element busyDocSyncBody = null;
		// authState stays -1 unless authentication returns 3, 4 or 5 or an exception occurs; only
		// -1 lets the meta-processing and busy-reply paths run.
		int authState = -1;

		// The busy reply is built under responseLock because its document and busyResponseSent are
		// shared through requestInfo. importNode deep-copies respHdr as it is now, so later
		// changes to respHdr, such as a default VerDTD, do not reach the busy reply.
		synchronized(requestInfo.responseLock) {
			requestInfo.busyResponse = SyncMLDTD.DTD.newDocument();
			busyDocSyncML = requestInfo.busyResponse.getDocumentElement();
			busyDocSyncML.appendChild(requestInfo.busyResponse.importNode(respHdr,true));
			busyDocSyncBody = SyncMLDTD.DTD.makeSubelement(busyDocSyncML,"SyncBody","syncml:syncml");
			
			SyncStatus busyStatus;
			// The servlet chooses between a 200 and a 101 header status for the busy reply; either
			// one gets command ID 1 in the busy body.
			if (servlet.fakeServerBusyWithEmptyMsg())
				busyStatus = new SyncStatus("200");
			else
				busyStatus = new SyncStatus("101"); // hardcoded because this is SyncML envelope level
			busyStatus.msgRef = reqMsgID;
			busyStatus.cmdRef = "0";
			busyStatus.cmd = "SyncHdr";
			busyStatus.targetRefs = new String[]{reqTarget};
			busyStatus.sourceRefs = new String[]{reqSource};
			busyStatus.makeStatus(busyDocSyncBody,"1");
		}

		// For an unknown DTD version, the response advertises the default versions, the header
		// status is 505, and its single item carries the supported DTD version as string data.
		if (!recognizeVerDTD(reqVerDTD)) {
			SyncMLDTD.DTD.setContents(respVerDTD,defaultVerDTD());
			SyncMLDTD.DTD.setContents(respVerProto,defaultVerProto());
			syncHdrStatus.statusCode = "505";
			syncHdrStatus.items = new SyncItem[]{new SyncItem()};
			syncHdrStatus.items[0].setStringData(defaultVerDTD());
		}
		// if the request looks good so far, get the session
		else if (recognizeVerProto(reqVerProto)) {
			// Retries are bounded by configuration. A zero or negative value skips the loop, which
			// leaves session and result null and the header status 404.
			int MAX_RETRIES_WITH_BUSY_SESSIONS = Configuration.NTS_SYNCML_MAX_RETRIES_WITH_BUSY_SESSIONS.getInt();
				
			SyncSessionResult result = null;
			for (int i=0; i<MAX_RETRIES_WITH_BUSY_SESSIONS; i++) {
			    try {
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
										 "RequestHandlerCommon", 
										 "handleHeaderAndGetSession",
										 684,
										 0,
										 "reqSessionID "+reqSessionID
										);
					// getSession may return a session that is busy with another request;
					// result.status tells the two cases apart.
					result = server.getSession(reqSessionID, reqSource, reqTarget, reqMsgID, requestInfo);
					session = (SyncSessionCommon)result.session;
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
										 "RequestHandlerCommon", 
										 "handleHeaderAndGetSession",
										 688,
										 0,
										 "got session "+session
										);					    
			    
					Element busyRequest = requestInfo.busyResponse.getDocumentElement();
					Element hdr = XML.getXMLElement(busyRequest,"SyncHdr");
					// For a session that is not busy, the busy reply gets a RespURI and the loop
					// ends. A target with a query string is used as it is; otherwise the session
					// id is URL-encoded and appended as parameter s, so target /sync with id a b
					// gives /sync?s=a+b.
					if (result.status != SyncSessionResult.STATUS_SESSION_BUSY) {	
                                            if (reqTarget.indexOf('?') > -1) {
                                                // logical URI with parameters
                                                SyncMLDTD.DTD.makeSubelement(hdr,"RespURI","syncml:syncml",reqTarget);
                                            }
                                            else {
                                                // plain URI; add the session id as a parameter
                                                String sessionId = result.id;
                                                try {
                                                    // If encoding fails, the id is used unencoded.
                                                    sessionId = URLEncoder.encode(sessionId, "UTF-8");
                                                } catch (Exception e) {
                                                    if (XLog.isLoggable(XLog.SEVERE))
                                                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                        "RequestHandlerCommon",
                                                                        "handleHeaderAndGetSession",
                                                                        747,
                                                                        0,
                                                                        e
                                                                       );
                                                }
                                                SyncMLDTD.DTD.makeSubelement(hdr,"RespURI","syncml:syncml",reqTarget+"?"+"s"+"=" + sessionId);
                                            }
                                            break;
					}
					else {
                                            if (XLog.isLoggable(XLog.FINEST))
                                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                                "RequestHandlerCommon", 
                                                                "handleHeaderAndGetSession",
                                                                754,
                                                                0,
                                                                "Session is in progress"
                                                               );
                                            // Busy session: the busy reply points back at the
                                            // target. If a busy reply has already gone out, the
                                            // header status is set and this response carries only
                                            // that status; otherwise the loop asks the server
                                            // again.
                                            SyncMLDTD.DTD.makeSubelement(hdr,"RespURI","syncml:syncml",reqTarget);
                                            // need to signal busy, as the sync session is in progress.  
                                            synchronized(requestInfo.responseLock) {
                                                if (requestInfo.busyResponseSent) {
                                                    if (result.status == SyncSessionResult.STATUS_SESSION_BUSY)
                                                        syncHdrStatus.statusCode = "200";				     
                                                    else
                                                        syncHdrStatus.statusCode = "404";

                                                    addStatus(syncHdrStatus);
                                                    return;
                                                }
                                            }
	                                }
                            } catch (Exception e) {
                                // An exception during one attempt is logged, and the loop tries
                                // again up to the limit.
                                if (XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                    "RequestHandlerCommon",
                                                    "handleHeaderAndGetSession",
                                                    778,
                                                    0,
                                                    e
                                                   );
                            }
                        } // for (int i=0; i<MAX_RETRIES_WITH_BUSY_SESSIONS; i++)
                        // No session after the loop: a busy result gives header status 200 and
                        // anything else 404. These codes drive the choice between busy reply and
                        // error body at the end.
                        if (session == null) {
                            //GetSession returned null
                            if(XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                "RequestHandlerCommon",
                                                "handleHeaderAndGetSession",
                                                784,
                                                0,
                                                "null session"
                                                );
                            if (result != null) {
                                if (result.status == SyncSessionResult.STATUS_SESSION_BUSY)
                                    syncHdrStatus.statusCode = "200";					   
                                else
                                    syncHdrStatus.statusCode = "404";
                            } else {
                                syncHdrStatus.statusCode = "404";					    
                            }
			}
			else {
                            try {
                                if(XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                    "RequestHandlerCommon",
                                                    "handleHeaderAndGetSession",
                                                    799,
                                                    0,
                                                    "start request"
                                                    );
                                // The request is attached to the session first, so the RespURI,
                                // server URI and credential checks below come from this session.
                                session.startRequest(requestInfo,reqTarget,reqSource,reqSessionID);
                                //
                                // got the session, setup the RespURI
                                //
                                setRespURI(requestInfo.busyResponse.getDocumentElement());

                                SyncMLDTD.DTD.setContents(respMsgIDElt,respMsgID);

                                // A server URI from the session replaces the Source LocURI copied
                                // from the request Target.
                                String serverURI = session.serverURI();
                                if (serverURI != null)
                                    SyncMLDTD.DTD.setContents(respSourceURI,serverURI);

                                SyncAuth cred = null;
                                // With the HTTP-server auth type configured, a credential always
                                // exists, built from the Cred element or empty, and it takes the
                                // HTTP user ID. Otherwise a credential is built only from a Cred
                                // element, with its user taken from Source LocName, and an HMAC
                                // digest in the HTTP request adds a credential or overrides its
                                // algorithm and user.
                                if ("syncml:auth-httpServer".equals(Configuration.NTS_SYNCML_DEFAULT_AUTH_TYPE.getString())) {
                                    Element credElt = XML.getXMLElement(reqHdr, "Cred");
                                    if (null == credElt) {
                                        cred = new SyncAuth();
                                    } else {
                                        cred = new SyncAuth(credElt);
                                    }

                                    // The user and type are forced after parsing, so any user or
                                    // type inside the Cred element is replaced.
                                    cred.user = requestInfo.getUserID();
                                    cred.type = "syncml:auth-httpServer";
                                }
                                else {
                                    Element credElt = XML.getXMLElement(reqHdr, "Cred");
                                    if (credElt != null) {
                                        cred = new SyncAuth(credElt);
					cred.user = XML.getXMLContents(reqHdr,"Source","LocName");
                                    }
				    // An HMAC digest creates an empty credential when the request had no Cred
				    // element, so authentication still receives the HMAC user and algorithm.
				    byte[] hmacDigest = requestInfo.getHMACDigest();
				    if (hmacDigest != null) { // mobile device authenticates with HMAC
					if(cred == null)
                                            cred = new SyncAuth();
					cred.algorithm = requestInfo.getHMACAlgorithm();
					cred.user = requestInfo.getHMACUsername();
				    }
                                }

                                // Optional check that the user inside the credential data matches
                                // the mailbox owner's internet address. It runs only when the
                                // credential has non-empty data and the user can be resolved.
                                if (Configuration.NTS_CMP_USER.getBoolean()) {
                                    if (null != cred && null != cred.data &&
                                        !cred.data.isEmpty()) {
                                        // There's a data block in the credential.  See if it matches the mail owner's internet address.
                                        String credDataUser = null;
                                        // Uses the directory data the dispatch thread already
                                        // holds, or looks the user up. A non-zero return from
                                        // lookupUser leaves dbInfo null, and the check is then
                                        // skipped.
                                        DominoDBInfo dbInfo = (Dispatch.getDispatchThreadData()).getDbInfo();
                                        if (null == dbInfo) {
                                            dbInfo = new DominoDBInfo();
					    if (0 != Dispatch.getNativeAccess().lookupUser(cred.user, true, dbInfo, true, false, true, "CompareUser")) 
						dbInfo = null;
                                        }
                                        if (null != dbInfo) {
                                            // The credential data is decoded from Base64 in the
                                            // request charset, and the text before the first colon
                                            // is taken as the user. Data without a colon, or an
                                            // unsupported charset, leaves credDataUser null, so
                                            // the check passes.
                                            try {
						// Decode the base64-encoded string with the username in it.
                                                String data = new String(Base64.decode(cred.data), requestInfo.getRequestCharset());
						// Pull the username out.  If we can't find the
						// delimiter, get along without it.
						int colon = data.indexOf(':');
						if (-1 != colon) {
                                                    credDataUser = data.substring(0, colon);
						}
                                            } catch(UnsupportedEncodingException e) {
                                                if (XLog.isLoggable(XLog.SEVERE))
                                                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                    "RequestHandlerCommon",
                                                                    "handleHeaderAndGetSession",
                                                                    886,
                                                                    0,
                                                                    requestInfo.getRequestCharset()+" is not supported",
                                                                    e
                                                                   );
                                            }
                                            // A case-insensitive match passes. Otherwise two
                                            // exceptions are tried: the owner address lowercased
                                            // with one mail domain swapped for another, and the
                                            // configured exemption list.
                                            if (null != credDataUser && !credDataUser.isEmpty()) {
                                                if (!credDataUser.equalsIgnoreCase(dbInfo.getMailOwnerInternetAddress())) {
                                                    // The user in the credential differs from the mail owner's
                                                    // internet address; check the known exceptions.
						    boolean bMatch = false;
						    String addr = dbInfo.getMailOwnerInternetAddress();
						    if (null != addr && 0 < addr.length()) {
							// Special case for addresses in an alternate mail domain.
                                                        addr = addr.toLowerCase(Locale.ENGLISH);
							// The comparison stays case-insensitive after the lowercasing, so only
							// the domain swap matters here.
							if (credDataUser.equalsIgnoreCase(addr.replaceAll("@devmail.example","@corp.example"))) {
							    if(XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
										 "RequestHandlerCommon", 
										 "handleHeaderAndGetSession",
										 899, 0,
										 "SyncML user parameter ("+credDataUser+") does not match the user's internet address ("+dbInfo.getMailOwnerInternetAddress()+"), but replacing @devmail.example with @corp.example does make it match, so this request will be allowed."
										 );
							    bMatch = true;
							}
							if (!bMatch) {
							    addr = dbInfo.getMailOwnerInternetAddress();
							    // mismatchedUsersExempt is read as pairs at even indices, and a
							    // pair matches in either order. Example: with entries a, b, c the
							    // loop checks only the pair (a, b); c has no partner and is
							    // ignored.
							    if (null != mismatchedUsersExempt &&
								0 < mismatchedUsersExempt.length) {
								// See if the user is on our list of hand-disambiguated mismatched users.
								for (int i = 0; i < mismatchedUsersExempt.length-1; i += 2) {
								    if ((credDataUser.equalsIgnoreCase(mismatchedUsersExempt[i+0]) &&
									 addr.equalsIgnoreCase(mismatchedUsersExempt[i+1])) ||
									(credDataUser.equalsIgnoreCase(mismatchedUsersExempt[i+1]) &&
									 addr.equalsIgnoreCase(mismatchedUsersExempt[i+0]))) {
									if (XLog.isLoggable(XLog.FINEST))
									    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
											     "RequestHandlerCommon", 
											     "handleHeaderAndGetSession",
											     919, 0,
											     "SyncML user parameter ("+credDataUser+") does not match the user's internet address ("+addr+"), but "
											     +mismatchedUsersExempt[i+0]+" is known to also map to "
											     +mismatchedUsersExempt[i+1]+", so this request will be allowed.");
						   
									bMatch = true;
									break;
								    }
								}
							    }
							}
						    }
						    // No exception matched: the request is refused with 401 and a
						    // challenge, the session is marked to send 401, and sessionEnding is
						    // set.
						    if (!bMatch) {
                                                        String msgUserMismatch = "SyncML user parameter ("+credDataUser+") does not match the user's internet address ("+dbInfo.getMailOwnerInternetAddress()+").  Perhaps the HTTP Directory Assistance source is corrupted or a proxy's cookies are being mismanaged.  This request is being aborted.  "+(new Date());
                                                        if (XLog.isLoggable(XLog.SEVERE)) {
							    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
									"RequestHandlerCommon", 
									"handleHeaderAndGetSession",
									938, 0,
									msgUserMismatch
									);
                                                        }
							// Each mismatching credential user is recorded once in the shared
							// static list under its lock, so the tpr event is written only the
							// first time that user mismatches while the class is loaded.
							synchronized(mismatchedUsers) {
							    if (!mismatchedUsers.contains(credDataUser)) {
								mismatchedUsers.add(credDataUser);
                                                                XLog.tpr(requestInfo.getUserID(),
                                                                        credDataUser,
                                                                        requestInfo.getDeviceID(),
                                                                        requestInfo.getDeviceType(),
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        msgUserMismatch
                                                                        );
                                                            }
                                                        }
							// Set things to shut down this session and make the client go through HTTP re-authentication
							syncHdrStatus.statusCode = "401";
							// The challenge is taken before the session is marked, so the client
							// can re-authenticate from this reply.
							syncHdrStatus.chal = session.getChal();
							session.setNeedToSendErrorCode("401");
                                                        sessionEnding = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A session already marked with an error code, whether by the
                                // check above or earlier, is answered with that code and ended
                                // here, before authenticate runs.
                                if (session.needToSendErrorCode() != null) {
                                    handleErrorMarkedSession(syncHdrStatus, displayAlerts);
                                    return;
                                }
				// The session's authentication status picks the header status. 0 gives 407 without
				// a credential and 401 with one; 1 gives 200 or 212; 2 gives 200 with a challenge.
				// 3, 4 and 5 give 417, 401 and 500, set authState and mark the session with that
				// code. Any other value only logs a warning and leaves the status as built.
				session.authenticate(cred);
				int authStatus = session.authenticationStatus();
				switch (authStatus) {
                                    default :
                                        if(XLog.isLoggable(XLog.WARNING))
                                            XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                            "RequestHandlerCommon",
                                                            "handleHeaderAndGetSession",
                                                            1037,
                                                            0,
                                                            "Unknown authentiaction status: "+authStatus);
                                        break;
				    case 0:
					syncHdrStatus.statusCode = ((cred == null) ? "407" : "401");
					syncHdrStatus.chal = session.getChal();
					// On message 1, a challenge carrying a next nonce turns the status into 407
					// even when a credential was sent.
					if (syncHdrStatus.chal.nextNonce != null && "1".equals(reqMsgID))
						syncHdrStatus.statusCode = "407";
                                        try {
                                            displayAlerts = session.getDisplayAlertItems();
                                        } catch (Exception e) {
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                "RequestHandlerCommon",
                                                                "handleHeaderAndGetSession",
                                                                984,
                                                                0,
                                                                e
                                                               );
                                        }
					break;
							
				    case 3:
					syncHdrStatus.statusCode = "417"; 
                                        try {
                                            displayAlerts = session.getDisplayAlertItems();
                                        } catch (Exception e) {
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                "RequestHandlerCommon",
                                                                "handleHeaderAndGetSession",
                                                                1002,
                                                                0,
                                                                e
                                                               );
                                        }
                                        authState=3;
                                        session.setNeedToSendErrorCode("417"); 
                                        break;
				    case 4 :
					syncHdrStatus.statusCode = "401";
					syncHdrStatus.chal = session.getChal();
                                        try {
                                            displayAlerts = session.getDisplayAlertItems();
                                        } catch (Exception e) {
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                "RequestHandlerCommon",
                                                                "handleHeaderAndGetSession",
                                                                1016,
                                                                0,
                                                                e
                                                               );
                                        }
                                        authState=4;
                                        session.setNeedToSendErrorCode("401"); 
                                        break;
				    case 5 :
					syncHdrStatus.statusCode = "500";
					syncHdrStatus.chal = session.getChal();
                                        try {
                                            displayAlerts = session.getDisplayAlertItems();
                                        } catch (Exception e) {
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                "RequestHandlerCommon",
                                                                "handleHeaderAndGetSession",
                                                                1030,
                                                                0,
                                                                e
                                                               );
                                        }
                                        authState=5;
                                        session.setNeedToSendErrorCode("500"); 
                                        break;
                                    case 1 :
                                        // 212 is given only when a credential was present; a
                                        // session that needed none gets 200.
                                        syncHdrStatus.statusCode = ((cred == null) ? "200" : "212");
                                        break;
				    case 2 :
					syncHdrStatus.statusCode = "200";
					syncHdrStatus.chal = session.getChal();
                                        break;
				}
			    
			    }
			    catch (SyncException se) {
				// SyncException code 10 is not logged, but every SyncException marks the session
				// with 500 and sets authState to 4, so it is then handled as an error-marked
				// session.
				if (se.getExcCode() != 10 && XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                    "RequestHandlerCommon",
                                                    "handleHeaderAndGetSession",
                                                    1045,
                                                    0,
                                                    se
                                                   );
				}
				syncHdrStatus.statusCode = "500";
                                session.setNeedToSendErrorCode("500"); 

                                authState=4;
			    }
			    catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                    "RequestHandlerCommon",
                                                    "handleHeaderAndGetSession",
                                                    1053,
                                                    0,
                                                    e
                                                   );
				syncHdrStatus.statusCode = "500";
                                session.setNeedToSendErrorCode("500"); 
                                authState=4;
			    }
			}
		}
		else {
                    // An unknown protocol version gets the default versions and a 513 header
                    // status whose item carries the default protocol version.
                    SyncMLDTD.DTD.setContents(respVerDTD,defaultVerDTD());
                    SyncMLDTD.DTD.setContents(respVerProto,defaultVerProto());
			syncHdrStatus.statusCode = "513";
			syncHdrStatus.items = new SyncItem[]{new SyncItem()};
			syncHdrStatus.items[0].setStringData(defaultVerProto());
		}

                // a session marked with an error code gets an error response and is ended
                if(session != null && session.needToSendErrorCode() != null) {
                    handleErrorMarkedSession(syncHdrStatus, displayAlerts);
                    return;
                }

		// prepare the response header
		addStatus(syncHdrStatus);
		// The header status is added first and takes the first command ID, before any display
		// alert.
		makeDisplayAlert(displayAlerts);				

		//
		//	Process meta information
		//
                if (session != null && syncHdrStatus.isSuccess() &&
                    authState == -1) {

                    // Meta limits from the request header are handed to the session. A bad
                    // MaxMsgSize number also skips MaxObjSize, because both steps share one try.
                    try {
                        String maxMsgSize = XML.getXMLContents(reqHdr, "Meta", "MaxMsgSize");
                        if (maxMsgSize != null) {
                            // Integer.parseInt rejects a non-numeric value with
                            // NumberFormatException, which is logged here and leaves the session's
                            // limits unchanged.
                            int iMaxMsgSize = Integer.parseInt(maxMsgSize);
                            session.setMaxMsgSize(iMaxMsgSize);
                        }
                        String maxObjSize = XML.getXMLContents(reqHdr, "Meta", "MaxObjSize");
                        if (maxObjSize != null) {
                            int iMaxObjSize = Integer.parseInt(maxObjSize);
                            session.setMaxObjSize(iMaxObjSize);
                        }
                    } catch(Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                            "RequestHandlerCommon",
                                            "handleHeaderAndGetSession",
                                            1115,
                                            0,
                                            e
                                           );
                    }
                    //If this message is not final, we are still waiting 
                    //for the next package from the client.
                    try {
                        if (requestFinal())
                            session.setServerSendingPackage(true);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                            "RequestHandlerCommon",
                                            "handleHeaderAndGetSession",
                                            1127,
                                            0,
                                            e
                                           );
                    }
                    //We might already have some response cached from a previous
                    //request. Drain the cached response and send it back.                                                              
                    try {
                        // A merged cached response sets haveCachedResponse, so handleRequest stops
                        // after the header.
                        addBusiedOutResponse();
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE))
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                            "RequestHandlerCommon",
                                            "handleHeaderAndGetSession",
                                            1139,
                                            0,
                                            e
                                           );
                    }
                    // The successful path ends here; the code below handles a missing session, a
                    // failed status or a non-default authState.
                    return;			
		}
		// A 407 header status gets an error body of 407 statuses for the request commands, and the
		// response is marked Final.
		if (syncHdrStatus.is("407")) {		
			errorBody("407");
			setResponseFinal(true);
		}
                // Without an authentication failure and with a session found, send the busy response;
		// otherwise send an error body.
		else if (authState == -1 &&
			  syncHdrStatus.statusCode != "404") { 
			// The busy reply built earlier becomes the response, and isBusy is recorded for
			// handleBody's empty-message counting.
			isBusy = true;
			responseDocument = requestInfo.busyResponse;

		}
		else {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                    "RequestHandlerCommon", 
                                                    "handleHeaderAndGetSession",
                                                    1091,
                                                    0,
                                                    "Set SyncML error body");
                                // Every other outcome answers each request command with 500 and
                                // marks the message as an error, which stops handleRequest after
                                // the header.
                                errorBody("500");
                                isErrorMessage = true;
                                setResponseFinal(true);
                }
        }
        
        /**
         * The header status takes the session's marked code, request commands each get 500, and
         * Final is set. session becomes null in finally, so handleRequest stops even if endSession
         * throws; that exception is logged only at the finest level.
         */
        private void handleErrorMarkedSession(SyncStatus syncHdrStatus, SyncItem[] displayAlerts) {
            //Respond with the error code the session was marked with, then end the session.
            String status = session.needToSendErrorCode();
            syncHdrStatus.statusCode = status;
            addStatus(syncHdrStatus);
            makeDisplayAlert(displayAlerts);				
            
            errorBody("500");
            setResponseFinal(true);
            try {
                server.endSession(session,false);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                    "RequestHandlerCommon", 
                                    "handleErrorMarkedSession",
                                    1163,
                                    0,
                                    "Endsession exception, might be normal if the session has already closed.",
                                    e
                                    );
            } finally {
                session = null;
            }
        }
        /**
         * Returns false when the session holds no saved response. Otherwise it decodes the WBXML
         * bytes, has the session renumber cached message IDs to the current MsgID, and copies
         * every body element except the old SyncHdr status into respBody. Exceptions propagate to
         * the caller, which logs them.
         */
        public boolean addBusiedOutResponse() throws Exception{
            byte[] busiedOutResponseBytes = session.retrieveResponseSavedAfterTimedOutAndSentBusyStatus();
            if (busiedOutResponseBytes == null) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                    "RequestHandlerCommon", 
                                    "addBusiedOutResponse",
                                    1182,
                                    0,
                                    "No cached response");
                return false;
            }
            haveCachedResponse = true;
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                "RequestHandlerCommon", 
                                "addBusiedOutResponse",
                                1187,
                                0,
                                "Got cached response");
            // Decoded with the WBXML codec, matching the WBXML 1.1 encoding used in
            // saveResponseBecauseBusyResponseWasSent.
            Document busiedOutDoc = SyncMLDTD.WBXML.decode(new ByteArrayInputStream(busiedOutResponseBytes));
            Element busiedOut = busiedOutDoc.getDocumentElement();
            Element oldMsgID = XML.getXMLElement(XML.getXMLElement(busiedOut,"SyncHdr"),"MsgID");
            Element msgID = XML.getXMLElement(respHdr,"MsgID");
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                "RequestHandlerCommon", 
                                "addBusiedOutResponse",
                                1194,
                                0,
                                "Normalize "+oldMsgID+" -> "+XML.getXMLContents(msgID));
            //we must normalize the msgId before putting this last response back in 
            //the incoming response. this will keep the state machine in sync...                                
            session.normalizeCachedMsgIds(XML.getXMLContents(oldMsgID),XML.getXMLContents(msgID));                                

            // From here respHdr refers to the header of the decoded cached document, not the
            // header in responseDocument.
            respHdr = XML.getXMLElement(busiedOut,"SyncHdr");
            Element respMsgIdElt = XML.getXMLElement(respHdr,"MsgID");
            SyncMLDTD.DTD.setContents(respMsgIdElt,XML.getXMLContents(respHdr,"MsgID"));
            // Only 0 or 1 is accepted, meaning at most the header status has been numbered so far;
            // any other value throws.
            if (cmdID != 1 && cmdID != 0)
                throw new Exception("unexpected cmdID=" + cmdID);
            Element busiedBody = XML.getXMLElement(busiedOut,"SyncBody");
            //Drain the cached response
            if(XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                 "RequestHandlerCommon", 
                                 "addBusiedOutResponse",
                                 1231,
                                 0,
                                 "Body "+XML.encode(respBody));
            // Elements are imported into responseDocument before being appended, because DOM nodes
            // cannot move between documents directly.
            for (Node n = busiedBody.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element elt = (Element)n;
                    String tag = elt.getLocalName();
                    if (tag.equals("Status") && // add all statuses except for the old, invalidated SyncHdr status
                        "SyncHdr".equals(XML.getXMLContents(elt,"Cmd")))
                        continue;									

                    // add the contents of the old chunk to the respBody, skipping the 
                    // last chunk's SyncHdr status.
                    respBody.appendChild(responseDocument.importNode(elt, true));
                    // The copied element keeps its CmdIDs, so the counter is moved past them.
                    skipCmdIDsFromBusiedCmd(elt);
                }
            }
            return true;                  
        }

	/**
	 * Walks the element tree, descending into nested commands, and raises cmdID to one more than
	 * the largest CmdID found. Example: CmdIDs 3 and 7 leave cmdID at 8, so nextCmdID then hands
	 * out 9. A non-numeric CmdID is logged and skipped.
	 */
	private void skipCmdIDsFromBusiedCmd(Element cmd) {
		for (Node n = cmd.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element elt = (Element)n;
				String tag = elt.getLocalName();
				if (!tag.equals("CmdID"))
					skipCmdIDsFromBusiedCmd(elt);
				else {
					try {
						int cmdid = Integer.parseInt(XML.getXMLContents(elt));
						if (cmdID < cmdid + 1)
							cmdID = cmdid + 1;
					}
					catch (Exception e) {
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                                "RequestHandlerCommon",
                                                                "skipCmdIDsFromBusiedCmd",
                                                                1278,
                                                                0,
                                                                e
                                                               );
					}
				}
			}
		}
	}

	/**
	 * Only the exact strings 1.0, 1.1 and 1.2 are accepted; null or any other text leads to a 505
	 * header status.
	 */
	protected boolean recognizeVerDTD(String verDTD) {
		return "1.0".equals(verDTD) || "1.1".equals(verDTD) || "1.2".equals(verDTD);
	}
	/**
	 * Version advertised in the response header and the 505 status item when the request's DTD
	 * version is not recognized.
	 */
	protected String defaultVerDTD() {
		return "1.1";
	}

	/**
	 * Subclasses decide which protocol versions are accepted; false leads to a 513 header status
	 * carrying defaultVerProto.
	 */
	protected abstract boolean recognizeVerProto(String verProto);
	protected abstract String defaultVerProto();

	/**
	 * Called with null when no display alert items were gathered during header handling.
	 */
	protected abstract Element makeDisplayAlert(SyncItem[] items);

	/**
	 * Writes the statuses that resizing pushed back to the session, each with the next command ID,
	 * until the session's stack is empty; the order is whatever popStatus returns. Exceptions are
	 * logged and stop the draining.
	 */
	protected void addPendingStatuses() {
                try {
                    if (session.statusStackEmpty())
                            return;
                    while (!session.statusStackEmpty())
                            session.popStatus().makeStatus(respBody,nextCmdID());
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "addPendingStatuses",
                                        1315,
                                        0,
                                        e
                                       );
                }
	}

	/**
	 * Answers every command in the request body with the given status code.
	 */
	protected void errorBody(String statusCode) {
		errorBody(statusCode, reqBody);
	}
	/**
	 * Recurses into each command, so nested commands get their own status. Status elements and
	 * elements without a CmdID get none, and addStatus skips commands marked NoResp.
	 */
	protected void errorBody(String statusCode, Element container) {
		for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element elt = (Element)n;
				String tag = elt.getLocalName();
				if (tag.equals("Status"))
					continue;
				if (XML.getXMLContents(elt,"CmdID") != null) {
					addStatus(elt,new SyncStatus(statusCode));
					errorBody(statusCode, elt);
				}
			}
		}
	}

	/**
	 * Processes the request body between the session's start and end of command processing.
	 * preprocessBody sees the whole body first, then each child is dispatched by kind; an
	 * exception on one element is logged and the loop continues with the next. After the loop the
	 * session post-processes, and the subclass learns whether the request was Final.
	 */
	protected void handleBody() {
                try {
                    session.startProcessingCmds();
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleBody",
                                        1361,
                                        0,
                                        e
                                       );
                }
                try {
                    preprocessBody(reqBody);
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleBody",
                                        1369,
                                        0,
                                        e
                                       );
                }
                
                // The counters feed the finest-level log line and the empty-message rule below.
                int countStatusSyncHdr = 0;
                int countStatusOther = 0;
                int countResults = 0;
                int countAlert222 = 0;
                int countCommands = 0;
                int countIgnored = 0;
                
                try {
                    for (Node n = reqBody.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                        Element elt = (Element)n;
                        String tag = elt.getLocalName();
                        try {
                                if (tag.equals("Status")) {
                                        // A non-success status on the SyncHdr marks the session
                                        // aborted, which responseSent and finalizeRespURI act on;
                                        // the status is also reported to the session.
                                        if (XML.getXMLContents(elt,"Cmd").equals("SyncHdr")) {
                                                countStatusSyncHdr++;
                                                SyncStatus status = new SyncStatus(elt);
                                                if (!status.isSuccess())
                                                        sessionAborted = true;
                                                session.reportSyncHdrStatus(status);
                                        }
                                        else {
                                                countStatusOther++;
                                                handleStatus(elt);
                                        }
                                }
                                else if (tag.equals("Results")) {
                                        countResults++;
                                        handleResults(elt);
                                }
                                else if (XML.getXMLElement(elt,"CmdID") == null) {
                                        countIgnored++;
                                }
                                else {
                                        // Alerts whose Data is 222 are counted apart from other
                                        // commands, so on their own they still leave the message
                                        // counted as empty.
                                        if (tag.equals("Alert") && "222".equals(XML.getXMLContents(elt,"Data")))
                                                countAlert222++;
                                        else
                                                countCommands++;
                                        handleBodyCmd(elt);
                                }
                        }
                        catch (Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                                "RequestHandlerCommon",
                                                "handleBody",
                                                1434,
                                                0,
                                                e
                                               );
                        }
                    }
                    session.postProcess();
                    handleRequestFinal(requestFinal());
                }
                catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleBody",
                                        1442,
                                        0,
                                        e
                                       );
                }
                if(XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                    "RequestHandlerCommon",
                                    "handleBody",
                                    1444,
                                    0,
                                    "countStatusSyncHdr="+countStatusSyncHdr+", "
                                    +"countStatusOther="+countStatusOther+", "
                                    +"countResults="+countResults+", "
                                    +"countAlert222="+countAlert222+", "
                                    +"countCommands="+countCommands+", and "
                                    +"countIgnored="+countIgnored);
                
                // A message with only SyncHdr statuses, 222 alerts or ignored elements counts as
                // empty. The session's counter goes up by one unless this is a busy response, and
                // any real content resets it to 0.
                if (0 == countStatusOther && 0 == countResults && 0 == countCommands) {
                    // The client has no real commands to send.  Let the session count such messages.
                    if (isBusy) {
                        if(XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                "RequestHandlerCommon",
                                                "handleBody",
                                                1451,
                                                0,
                                                "client message has no real contents but the server is busy, "
                                                +"so the no real contents in the client message is expected"
                                                );
                    }
                    else {
                        if(XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
                                                "RequestHandlerCommon",
                                                "handleBody",
                                                1456,
                                                0,
                                                "client message has no real contents and the server is not busy"
                                                );
                        session.setClientMessageEmptyCount(session.getClientMessageEmptyCount() + 1);
                    }
                }
                else
                    session.setClientMessageEmptyCount(0);
                try {
                    session.endProcessingCmds();
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "handleBody",
                                        1471,
                                        0,
                                        e
                                       );
                }
	}
	protected abstract void preprocessBody(Element body);

	/**
	 * Routes a client status to the command it refers to; a status for an unknown command is
	 * dropped without reply. A status returned by receiveStatus is sent back, and the command ID
	 * is released once the command expects neither more statuses nor results.
	 */
	protected void handleStatus(Element elt) throws SyncException {
		SyncStatus status = new SyncStatus(elt);
		SyncCmdCommon cmd = session.getCmdByRefs(status.msgRef,status.cmdRef);
		if (cmd == null)
			return;

		// receiveStatus gets its own freshly parsed copy of the status, separate from the one used
		// for the lookups.
		SyncStatus statusStatus = cmd.receiveStatus(new SyncStatus(elt));
		if (statusStatus != null)
			addStatus(elt,statusStatus);

		if (!cmd.expectingStatus(status.msgRef,status.cmdRef) && !cmd.expectingResults(status.msgRef,status.cmdRef)) {
			session.doneWithCmdID(status.msgRef,status.cmdRef);
		}
	}

	/**
	 * Routes Results to the command they answer and replies with statuses: 404 for an unknown
	 * command, 200 when there are no items, 500 when the command returns no statuses, and
	 * otherwise the command's statuses, merged where possible. A missing MsgRef is taken as
	 * message 1.
	 */
	protected void handleResults(Element elt) throws SyncException {
		String msgRef = XML.getXMLContents(elt,"MsgRef");
		if (msgRef == null)
			msgRef = "1";
		String cmdRef = XML.getXMLContents(elt,"CmdRef");
		SyncItem[] items = SyncItem.getItems(elt);
		String mimeType = XML.getXMLContents(elt,"Meta","Type");

		SyncCmdCommon cmd = session.getCmdByRefs(msgRef,cmdRef);
		if (cmd == null) {
			addStatus(elt,new SyncStatus("404"));
			return;
		}

		if (items == null || items.length == 0) {
			addStatus(elt,new SyncStatus("200"));
			return;
		}

		SyncStatus[] resultsStatus = cmd.receiveResults(msgRef,cmdRef,mimeType,items);
		// The command ID is released as soon as no more results are expected, before the returned
		// statuses are checked.
		if (!cmd.expectingResults(msgRef,cmdRef)) {
			session.doneWithCmdID(msgRef,cmdRef);
		}
		if (resultsStatus == null) {
			addStatus(elt,new SyncStatus("500"));
			return;
		}

		// Several statuses that agree collapse to one, so the client gets a single reply for the
		// Results element.
		resultsStatus = mergeStatuses(resultsStatus);
		for (int i=0; i<resultsStatus.length; i++) {
			addStatus(elt,resultsStatus[i]);
		}
	}

	protected abstract void handleBodyCmd(Element cmd) throws Exception;

	protected abstract void handleRequestFinal(boolean isFinal) throws Exception;

	/**
	 * Adds the server's credential to the response header until the session counts the server as
	 * authenticated to the client. A credential of type error aborts the whole session. A MAC
	 * credential stays out of the header and is kept in credToClient for the HMAC getters; any
	 * other type goes into the SyncHdr, with its user added as Source LocName.
	 */
	protected void authenticateToClientIfNeeded() {
                try {
                    if (session.isAuthenticatedToClient())
                            return;

                    credToClient = session.getCred();
                    if (credToClient == null)
                            return;

                    if ("error".equals(credToClient.type)) {
                            abortSession();
                            return;
                    }

                    if (!"syncml:auth-MAC".equals(credToClient.type)) { // do not add a cred if we already have an HMAC
                            Element synchdr = XML.getXMLElement(response,"SyncHdr");
                            credToClient.makeCred(synchdr);
                            if (credToClient.user != null) {
                                    Element src = XML.getXMLElement(synchdr,"Source");
                                    SyncMLDTD.DTD.makeSubelement(src,"LocName","syncml:syncml",credToClient.user);
                            }
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "authenticateToClientIfNeeded",
                                        1580,
                                        0,
                                        e
                                       );
                }
	}

	/**
	 * Brackets the subclass's sendCommands with the session's start and end of command generation.
	 * A failure in either session call is logged and does not stop the other steps.
	 */
	private void sendSyncBodyCommands() {
                try {
                    session.startGeneratingCmds();
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "sendSyncBodyCommands",
                                        1592,
                                        0,
                                        e
                                       );
                }
		sendCommands();
                try {
                    session.endGeneratingCmds();
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "sendSyncBodyCommands",
                                        1601,
                                        0,
                                        e
                                       );
                }
	}

	/**
	 * Subclasses append outgoing commands to respBody here, after all statuses.
	 */
	protected abstract void sendCommands();

	/** Set the RespURI in the provided Element. */
	protected void setRespURI(Element responseDoc) {
                // Uses the session's current RespURI, overwriting an existing RespURI element or
                // adding one; with no RespURI from the session the header is left as it is. It is
                // applied to both the busy reply and the response.
                try {
                    String respURI = session.getRespURI();
                    if (respURI == null)
                            return;
                    Element hdr = XML.getXMLElement(responseDoc,"SyncHdr");
                    Element respURIElt = XML.getXMLElement(hdr,"RespURI");
                    if (respURIElt != null)
                            SyncMLDTD.DTD.setContents(respURIElt,respURI);
                    else
                            SyncMLDTD.DTD.makeSubelement(XML.getXMLElement(responseDoc,"SyncHdr"),"RespURI","syncml:syncml",respURI);
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "setRespURI",
                                        1640,
                                        0,
                                        e
                                       );
                }
	}

	/**
	 * Checks the encoded response against the session's RespURI after handling. With no RespURI
	 * element the bytes are returned unchanged; for an aborted or ending session the element is
	 * removed; a RespURI that differs from the session's current one is rewritten. A null return
	 * tells the caller the document now differs from resp, and an exception is logged with resp
	 * returned.
	 */
	protected byte[] finalizeRespURI(byte[] resp) { // null --> response document changed
                try {
                    Element hdr = XML.getXMLElement(response,"SyncHdr");
                    Element respURIElt = XML.getXMLElement(hdr,"RespURI");
                    if (respURIElt == null)
                            return resp;
					
                    if (sessionAborted || sessionEnding) {
                            hdr.removeChild(respURIElt);
                            return null;
                    }

                    // Comparing the encoded value with the session's current one catches a RespURI
                    // change made after setRespURI ran.
                    String oldRespURI = XML.getXMLContents(respURIElt);
                    String respURI = session.getRespURI();
                    if (oldRespURI.equals(respURI))
                            return resp;

                    SyncMLDTD.DTD.setContents(respURIElt,respURI);
                    return null;
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", 
                                        "RequestHandlerCommon",
                                        "finalizeRespURI",
                                        1676,
                                        0,
                                        e
                                       );
                    return resp;
                }
	}


	//
	//	utilities
	//
	protected String nextCmdID() {
		// Pre-increment, so IDs start at 1 and each call uses up one.
		return String.valueOf(++cmdID);
	}

	/**
	 * Builds a status for a request command unless that command carries NoResp. The message and
	 * command references come from the request. When the status has no target or source refs and
	 * the command has exactly one item, that item's target and source are used.
	 */
	protected Element addStatus(Element cmdNeedingStatus, SyncStatus status) {
		if (noResp(cmdNeedingStatus))
			return null;

		status.msgRef = reqMsgID;
		status.cmdRef = XML.getXMLContents(cmdNeedingStatus,"CmdID");
		status.cmd = cmdNeedingStatus.getLocalName();
		SyncItem[] items = null;
		if (status.targetRefs == null && status.sourceRefs == null) {
			items = SyncItem.getItems(cmdNeedingStatus);
			if (items != null && items.length == 1) {
				if (items[0].target != null)
					status.targetRefs = new String[]{items[0].target};
				if (items[0].source != null)
					status.sourceRefs = new String[]{items[0].source};
			}
		}
                
                
		Element statusElt = addStatus(status);

		// A new Alert status without items of its own echoes each request item's next anchor as
		// Item/Data/Anchor/Next, one Item for each request item that has one.
		if (statusElt != null && status.items == null &&
		    status.cmd.equals("Alert")) {
			if (null == items)
				items = SyncItem.getItems(cmdNeedingStatus);
			if (null != items) {
				Element statusItem, statusData, statusAnchor;
				int itemCount = items.length;
				for (int i = 0; i < itemCount; i++)
				    if (items[i].anchorNext != null) {
					statusItem = 
					    SyncMLDTD.DTD.makeSubelement
					    (statusElt,"Item","syncml:syncml");
					statusData = 
					    SyncMLDTD.DTD.makeSubelement
					    (statusItem, "Data", "syncml:syncml");
					statusAnchor = 
					    SyncMLDTD.DTD.makeSubelement
					    (statusData, "Anchor", "syncml:syncml");
					SyncMLDTD.DTD.makeSubelement
					    (statusAnchor, "Next","syncml:syncml",
					     items[i].anchorNext);
				    }
			}
		}
		return statusElt;
	}

	/**
	 * NoResp in the request header suppresses every status, including the SyncHdr status;
	 * otherwise each status takes the next command ID.
	 */
	protected Element addStatus(SyncStatus status) {
		if (noResp(reqHdr))
			return null;

		return status.makeStatus(respBody,nextCmdID());
	}

	/**
	 * Collapses a list into one bare status only when all share the first status's code and none
	 * has items. Example: three 200 statuses without items become one 200; if one is 201 or
	 * carries an item, the list is returned as it is. Null, empty and single-element lists pass
	 * through unchanged.
	 */
	protected static SyncStatus[] mergeStatuses(SyncStatus[] statuses) {
		if (statuses == null || statuses.length <= 1)
			return statuses;

		String statusCode = statuses[0].statusCode;
		for (int i=0; i<statuses.length; i++)
			if ((statuses[i].items != null && statuses[i].items.length > 0) || !statuses[i].statusCode.equals(statusCode))
				return statuses;
		return new SyncStatus[]{new SyncStatus(statusCode)};
	}

	protected boolean noResp(Element elt) {
		return hasElement(elt,"NoResp");
	}
	protected boolean requestFinal() {
		return hasElement(reqBody,"Final");
	}
	protected boolean responseFinal() {
		return hasElement(respBody,"Final");
	}
	protected boolean hasElement(Element e, String flag) {
		return XML.getXMLElement(e,flag) != null;
	}
	protected boolean hasElement(Element e, String subelement, String flag) {
		return XML.getXMLElement(e,subelement,flag) != null;
	}
	/**
	 * Adds Final only if it is missing and removes it only if present, so repeated calls leave one
	 * Final element or none.
	 */
	protected void setResponseFinal(boolean isFinal) {
		Element finalElt = XML.getXMLElement(respBody,"Final");
		if (isFinal) {
			if (finalElt == null)
				SyncMLDTD.DTD.makeSubelement(respBody,"Final","syncml:syncml");
		}
		else {
			if (finalElt != null)
				respBody.removeChild(finalElt);
		}
	}

	/**
	 * True when the busy reply replaced the response during header handling.
	 */
	public boolean isBusy() {
		return isBusy;
	}

        public boolean isErrorMessage(){
            return isErrorMessage;
        }

        //
        //static data
        //
        private static String[] mismatchedUsersExempt = null;
        /**
         * Credential users already reported as mismatched, shared by all handlers and guarded by
         * the list's own monitor; the shown code only ever adds to it.
         */
        private static final List<String> mismatchedUsers = new ArrayList<String>();

        static {
            // The exemption pairs are read once at class initialization and only when the user
            // check is enabled; otherwise the field stays null and the pair search is skipped.
            if (Configuration.NTS_CMP_USER.getBoolean())
                mismatchedUsersExempt = Configuration.NTS_CMP_USER_EXEMPT_EXT.getStringArray();
        }
}
