/*
 * Handles SyncML requests on top of the shared servlet base. startup turns the configured server
 * URLs into a static array, registers this servlet with WorkManager and starts SIServer. For each
 * request, getImplementationSpecificRequestInfo creates a ReqInfo, and every later hook casts the
 * request's implementation-specific object back to that type. handleRequest answers a "busy" query
 * with a hand-built status response and passes all other requests to the base. The overridden
 * hooks record timing in the ReqInfo, log outgoing documents when logging is on for the user, and
 * can add a timestamp header to the HTTP response.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestHandlerCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncServer;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncServletBase;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.Actions;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.InvalidArgumentException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TSSServlet extends SyncServletBase
{
    /**
     * Static, so every instance and every ReqInfo sees the same array; it stays null until startup
     * runs.
     */
    private static URL[] serverPath;

    /**
     * Do "one-time" startup code
     *
     * @exception InvalidArgumentException if there is a bad configuration parameter
     */

    public void startup() throws InvalidArgumentException {
        super.init();                           // do default init stuff first
        String servers[] = Configuration.NTS_SYNCML_SERVER_PATH.getStringArray();
        // Has one slot per configured entry, filled in the same order as the configuration lists
        // them.
        serverPath = new URL[servers.length];
        for (int i = 0; i < servers.length; i++)
        {
            try
            {
                // A malformed entry stops startup at once, so the slots after it stay null and
                // nothing below this loop runs.
                serverPath[i] = new URL(servers[i]);
            }
            catch (MalformedURLException e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSServlet", "startup", 59, 0, "Bad SYNCML_SERVER_PATH: " + e.getMessage(), e);
                // The cause is wrapped so the caller gets the original MalformedURLException along
                // with the message.
                throw new InvalidArgumentException("Bad SYNCML_SERVER_PATH: " + e.getMessage(), e);
            }
        }
        
        // save a reference to the servlet to the WorkManger
        WorkManager.getInstance().tssServlet = this;
                                                // Handle server specific startup here
        if (XLog.isLoggable(XLog.FINEST))
        	XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSServlet", "startup", 66, 0, "Starting SIServer....");
		// Runs only after every URL parsed and the WorkManager reference was set.
		SIServer.start();
    } // end public void startup

    /**
     * Get the Sync Server instance for this servlet.
     *
     * The same instance is used for the life of the servlet.
     *
     * @returns server   the Sync Server instance
     */
	public SyncServer getSyncServer()
	{

        // Created on first use and reused after that; if construction throws, the error is logged
        // and null is returned, so the next call tries again.
        if (null == server)
        {
            try
            {
                server = new TSSServer();
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSServlet", "getSyncServer", 86, 0, e);
                return null;
            }
        }

        return server;
    }

    /**
     * Should we fake returning a server busy error.
     *
     * @return                     true if we should fake the server busy message
     */
    protected boolean fakeServerBusyWithEmptyMsg()
    {
        // Read from configuration on each call rather than cached.
        return Configuration.NTS_SYNCML_FAKE_SERVER_BUSY_SIGNALLING_WITH_EMPTY_MSG.getBoolean();
    }

	/**
	 * Entry point for SyncML requests.
	 * 
	 * @param reqDoc input request document; can be null if parsing failed
	 * @param reqInfo object used to store information about a single request
	 * 
	 * @return serialized response document; can be null if parsing failed
	 */
	public byte[] handleRequest(Document reqDoc, RequestInfo reqInfo) {
		// Expects the ReqInfo that getImplementationSpecificRequestInfo created for this request.
		ReqInfo rInfo = (ReqInfo) reqInfo.getImplementationSpecific();
		rInfo.handleRequestStart = System.currentTimeMillis();
		try
		{
			// Calling equals on the literal makes a null query string give false, and the match is
			// exact and case-sensitive.
			if ("busy".equals(reqInfo.getQueryString()))
			{
				try
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSServlet", "handleRequest",
								128, 0, "busy request");
					// If doBusy throws and Assertion.except returns, control leaves this block and
					// the request falls through to normal handling below.
					return doBusy(reqDoc, reqInfo);
				}
				catch (Exception e)
				{
					Assertion.except(e);
				}
				finally
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSServlet", "handleRequest",
								137, 0, "end time:" + new Date());
				}
			}
			return super.handleRequest(reqDoc, reqInfo);
		}
		finally
		{
			// Set on every exit path, whether busy, normal or exceptional, so writeResponse always
			// finds an end time.
			rInfo.handleRequestEnd = System.currentTimeMillis();
		}
	}

    protected void handleRequestBody(RequestInfo reqInfo, RequestHandlerCommon reqHandler)
    {
        long startTime = System.currentTimeMillis();
        try
        {
            super.handleRequestBody(reqInfo, reqHandler);
        }
        finally
        {
            ReqInfo ri = (ReqInfo) reqInfo.getImplementationSpecific();
            // Added with += in a finally block, so repeated calls add up and a call that throws is
            // still counted.
            ri.handleBodyTime += System.currentTimeMillis() - startTime;
        }
    }
                
    protected byte[] getFinalizedResponse(RequestInfo reqInfo, RequestHandlerCommon reqHandler)
    {
        long startTime = System.currentTimeMillis();
        try
        {
            return super.getFinalizedResponse(reqInfo, reqHandler);
        }
        finally
        {
            ReqInfo ri = (ReqInfo) reqInfo.getImplementationSpecific();
            // Counts serialization time the same way handleBodyTime counts body time: summed and
            // recorded even on exceptions.
            ri.serializeTime += System.currentTimeMillis() - startTime;
        }
    }

    protected byte[] serializeFinalizedResponse(RequestInfo reqInfo, Document response, byte[] resp)
    {
        // The log record needs the parsed document, so a null response or a user without logging
        // skips it.
        if ((response != null) && SyncMLLogger.isLogging(reqInfo.getUserID()))
        {
            // If we're logging, get the response message ID.
            Element reqHdr = XML.getXMLElement(response.getDocumentElement(), "SyncHdr");
            // The record name joins a MMdd-HHmm-ssSSS timestamp, the actions string and the SyncML
            // session ID with underscores, and the message ID comes from the response header.
            reqInfo.setResponseLog(SyncMLLogger.createLogRecord(reqInfo.getUserID(), reqInfo.getDeviceID(), 
                    (new SimpleDateFormat("MMdd'-'HHmm'-'ssSSS", Locale.ENGLISH)).format(new Date()) + "_" + Actions.getActionsString(32L) + "_" + reqInfo.getSyncMLSessionID(),
                        XML.getXMLContents(reqHdr, "MsgID"), false, 0, response, null, null, false));
        }
        
        return super.serializeFinalizedResponse(reqInfo, response, resp);
    }
    
    public byte[] writeResponse(RequestInfo reqInfo, byte[] response, NTSServletResponseSerializable res)
    {
        // The value is "start:end (startDate endDate)", with start and end in epoch milliseconds,
        // from the times handleRequest recorded.
        if (Configuration.NTS_SYNCML_TIMESTAMPS_IN_HTTP.getBoolean())
        {
            ReqInfo rInfo = (ReqInfo) reqInfo.getImplementationSpecific();
            res.setHeader("X-Handle-Request-Timestamps",
            		rInfo.handleRequestStart + ":" + rInfo.handleRequestEnd + " (" + new Date(rInfo.handleRequestStart) + " " + new Date(rInfo.handleRequestEnd) + ")");
        }
        return super.writeResponse(reqInfo, response, res);
    }

    protected void startHandleHeader(RequestInfo requestInfo)
    {
        ReqInfo reqInfo = (ReqInfo) requestInfo.getImplementationSpecific();
        // Marks when header handling begins for this message.
        reqInfo.handleHeaderStart = System.currentTimeMillis();
        // Copies the current send-action totals into the last* fields, as finishUp also does, so
        // at both points they match the totals of that moment.
        reqInfo.lastSendActionTime = reqInfo.sendActionTime;
        reqInfo.lastSendActionCount = reqInfo.sendActionCount;
    }

    public void finishUp(RequestInfo requestInfo)
    {
        ReqInfo reqInfo = (ReqInfo) requestInfo.getImplementationSpecific();
        reqInfo.lastSendActionTime = reqInfo.sendActionTime;
        reqInfo.lastSendActionCount = reqInfo.sendActionCount;
        // Set before the base finishUp runs, so its post-response work falls after this mark.
        reqInfo.postResponseStart = System.currentTimeMillis();
        super.finishUp(requestInfo);
    }
    
    // Builds a minimal response whose header status tells the client the request is still in progress
    private byte[] doBusy(Document reqDoc, RequestInfo reqInfo) {
        // A request that failed to parse gets no reply, in line with handleRequest's null result.
        if (reqDoc == null)
            return null;
        Element request = reqDoc.getDocumentElement();
        Element reqHdr = XML.getXMLElement(request, "SyncHdr");
        Document respDoc = SyncMLDTD.DTD.newDocument();
        Element response = respDoc.getDocumentElement();
        Element respHdr = SyncMLDTD.DTD.makeSubelement(response, "SyncHdr", "syncml:syncml");
        // VerDTD, VerProto, SessionID and MsgID are copied unchanged from the request header.
        SyncMLDTD.DTD.makeSubelement(respHdr, "VerDTD", "syncml:syncml", XML.getXMLContents(reqHdr, "VerDTD"));
        SyncMLDTD.DTD.makeSubelement(respHdr, "VerProto", "syncml:syncml", XML.getXMLContents(reqHdr, "VerProto"));
        SyncMLDTD.DTD.makeSubelement(respHdr, "SessionID", "syncml:syncml", XML.getXMLContents(reqHdr, "SessionID"));
        SyncMLDTD.DTD.makeSubelement(respHdr, "MsgID", "syncml:syncml", XML.getXMLContents(reqHdr, "MsgID"));
        // Target and Source are swapped: the response targets the request's Source LocURI and
        // names the request's Target as its source.
        Element respTarget = SyncMLDTD.DTD.makeSubelement(respHdr, "Target", "syncml:syncml");
        SyncMLDTD.DTD.makeSubelement(respTarget, "LocURI", "syncml:syncml", XML.getXMLContents(reqHdr, "Source", "LocURI"));
        Element respSource = SyncMLDTD.DTD.makeSubelement(respHdr, "Source", "syncml:syncml");
        SyncMLDTD.DTD.makeSubelement(respSource, "LocURI", "syncml:syncml", XML.getXMLContents(reqHdr, "Target", "LocURI"));
        Element respBody = SyncMLDTD.DTD.makeSubelement(response, "SyncBody", "syncml:syncml");
        // Status 101 with cmdRef 0 and cmd SyncHdr refers to the request header itself, not to any
        // body command.
        SyncStatus status = new SyncStatus("101");
        status.msgRef = XML.getXMLContents(reqHdr, "MsgID");
        status.cmdRef = "0";
        status.cmd = "SyncHdr";
        String locURI = XML.getXMLContents(reqHdr, "Target", "LocURI");
        // Reference lists are set only when the request gave that LocURI, so an absent one leaves
        // the field unset.
        if (locURI != null)
            status.targetRefs = new String[]{locURI};
        locURI = XML.getXMLContents(reqHdr, "Source", "LocURI");
        if (locURI != null)
            status.sourceRefs = new String[]{locURI};
        // The status is added before Final, so Final closes the body.
        status.makeStatus(respBody, "1");
        SyncMLDTD.DTD.makeSubelement(respBody, "Final", "syncml:syncml");
        // Goes through this class's override, so busy replies are logged like normal ones; null is
        // passed as the byte argument.
        return serializeFinalizedResponse(reqInfo, respDoc, null);
    }

    public Object getImplementationSpecificRequestInfo(NTSServletRequestSerializable req)
    {
        // A new object is made per request; serverPath is shared as a reference to the static
        // array, not copied.
        ReqInfo reqInfo = new ReqInfo();
        reqInfo.remoteAddr = req.remoteAddr;
        reqInfo.serverPath = serverPath;
        // Taken when the ReqInfo is created, before handleRequest records handleRequestStart.
        reqInfo.requestStart = System.currentTimeMillis();
        return reqInfo;
    }

} // end public class TSSServlet
