package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.MIBEnum;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.SyncMLLogRecord;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.w3c.dom.Document;

/**
 * Captures the per-request state from the servlet request: content type, charset, WBXML version
 * and response format. It also holds mutable response state that is shared under responseLock.
 */
public class RequestInfo
{
	// ------------------------------------------------------------------------
	// Request info
	// ------------------------------------------------------------------------

	private final long															busySignalTimeout;
	private final String														cmdUserId;
	private final String														collectionId;
	private final String														command;
	private final DeviceType											deviceType;
	private final String														externalURL;
	private final String														operationKey;
	private final String														remoteAddr;
	private final String														syncKey;
	private final String														syncOriginator;
	private final String														syncSessionId;
	private final String														user;
	private final String														userAgent;
	private final String														userAgentOS;
	private final String														userID;
	private final Locale														userLocale;
	private final byte															wbxmlVersion;
	/**
	 * This is not final because the public ID may be set after construction, once the message body
	 * has been read.
	 */
	private int															wbxmlPublicID;

	private final String														queryString;
	private final boolean														responseIsWbxml;

	private final Object														implementationSpecific;



	private String													requestContentType;
	private String													responseContentType;
	private String													requestCharset;
	private int														requestMIBenum;

	private RequestHandlerCommon							requestHandler = null;
	private String														verDTD = null;
	private String														verProto = null;
 	private String														sessionID;

	/**
	 * Callers synchronize on this object when they touch response, busyResponseSent and
	 * busyResponse.
	 */
	public Object															responseLock = new Object();
	public final long													requestStartTime = System.currentTimeMillis();
	public byte[]															response = null;
	public boolean														busyResponseSent = false;
	Document															busyResponse = null;
	
	private SyncMLLogRecord													responseLog = null;	
	private SyncMLLogRecord													busyResponseLog = null;

	private String syncmlSessionID = "unknown";
	private String deviceID = "unknown";
	/**
	 * Sets the session ID.
	 * @param _sessionID
	 */
	public void setSessionID( String _sessionID )
	{
		this.sessionID = _sessionID;
	}
	
	public String getSessionID()
	{
		return this.sessionID;
	}	
	
	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String _deviceID)
	{
		this.deviceID = _deviceID;
	}

	public long getBusySignalTimeout()
	{
		return busySignalTimeout;
	}

	public String getCmdUserId()
	{
		return cmdUserId;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public String getCommand()
	{
		return command;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public String getExternalURL()
	{
		return externalURL;
	}

	public String getOperationKey()
	{
		return operationKey;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public String getSyncKey()
	{
		return syncKey;
	}

	public String getSyncOriginator()
	{
		return syncOriginator;
	}

	public String getSyncSessionId()
	{
		return syncSessionId;
	}

	public String getUser()
	{
		return user;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getUserAgentOS()
	{
		return userAgentOS;
	}

	public String getUserID()
	{
		return userID;
	}

	public Locale getUserLocale()
	{
		return userLocale;
	}

	public String getRequestContentType()
	{
		return requestContentType;
	}

	public String getResponseContentType()
	{
		return responseContentType;
	}

	public byte getWbxmlVersion()
	{
		return wbxmlVersion;
	}

	void setWbxmlPublicID(int id)
	{
		this.wbxmlPublicID = id;
	}

	public int getWbxmlPublicID()
	{
		return wbxmlPublicID;
	}

	public boolean responseIsWbxml()
	{
		return responseIsWbxml;
	}

	public String getRequestCharset()
	{
		return requestCharset;
	}

	public int getRequestMIBenum()
	{
		return requestMIBenum;
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * These HMAC accessors always return empty values, with a zero-length digest rather than null.
	 */
	public String getHMACAlgorithm()
	{
		return "";
	}

	public String getHMACUsername()
	{
		return "";
	}

	public byte[] getHMACDigest()
	{
		byte[] hmacDigest = new byte[0];
		return hmacDigest;			
	}

	public Object getImplementationSpecific()
	{
		return implementationSpecific;
	}

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	public RequestInfo(NTSServletRequestSerializable req,
						byte[] reqData,
						Object _implementationSpecific)
	{
		busySignalTimeout	= req.busySignalTimeout;
		cmdUserId			= req.cmdUserId;
		collectionId		= req.collectionId;
		command				= req.command;
		setDeviceID(req.deviceId);
		this.deviceType		= req.deviceType;
		this.externalURL	= DominoConfig.getExternalURL(req);
		operationKey		= req.operationKey;
		remoteAddr			= req.remoteAddr;
		syncKey				= req.syncKey;
		syncOriginator		= req.syncOriginator;
		syncSessionId		= req.syncSessionId;
		user				= req.user;
		userAgent			= req.userAgent;
		userAgentOS			= req.userAgentOS;
		userID				= req.userId;
		// A locale that was only defaulted is stored as null, so callers can tell it apart from
		// one the client actually sent.
		userLocale			= req.isLocaleDefaulted ? null : req.userLocale;
		
		try
		{
			// The checks after req are redundant, because req has already been dereferenced above.
			// A null req fails earlier.
			if( null != req					&&
				null != req.contentType		&&
				!req.contentType.isEmpty()  )
			{
				MimeType mtype = new MimeType(req.contentType);
				// Just use the content type, not the parameters
				requestContentType	= mtype.getBaseType(); 
				requestCharset		= mtype.getParameter("charset");
			}
			else
			{
				requestContentType	= null;
				requestCharset		= null;
			}
		}
		catch (MimeTypeParseException e)
		{
				requestContentType	= null;
				requestCharset		= null;
		}

		// default to UTF-8 when no charset is given
		if( null == requestCharset )
		    requestCharset = "UTF-8";

		requestMIBenum			= MIBEnum.enumeration(requestCharset);
		// Only a first byte of 2 or 3 is taken as a WBXML version. Any other body, including XML
		// text or an empty body, falls back to 2.
		if (null == reqData || 0 == reqData.length || (reqData[0] != 2 && reqData[0] != 3))
			wbxmlVersion		= 2; // default to WBXML 1.2
		else
			wbxmlVersion 		= reqData[0];

		queryString			= null == req ? null : req.queryString;
		implementationSpecific = _implementationSpecific;

		// With no body, the response is XML.
		if (null == reqData || 0 == reqData.length)
		{
			responseIsWbxml = false;
			responseContentType = "application/vnd.syncml+xml";
		}
		else
		{
			if (null != requestContentType)
			{
				// With a content type present, the response format follows its "+wbxml" suffix.
				// The response type itself is set from the request type below.
				responseIsWbxml = requestContentType.endsWith("+wbxml");
			}
			else
			{
				// With no content type, the response is WBXML only if the first byte was 2 or 3,
				// because only then does wbxmlVersion equal reqData[0].
				responseIsWbxml = wbxmlVersion == reqData[0];
				responseContentType = responseIsWbxml
										? "application/vnd.syncml+wbxml"
										: "application/vnd.syncml+xml";
			}
		}

		// A parsed request content type always overrides the response content type, so the
		// response echoes the request's base type.
		if (null != requestContentType)
			responseContentType = requestContentType;
	}

	// ------------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------------

	/**
	 * Gets the value of the query string parameter with the specified name.
	 * The variable url specifies whether to unescape chars or not.
	 *
	 * @param parameter	the name of the parameter
	 * @param queryString	the query string to parse
	 * @param urlUnquote	whether to unescape chars or not.
	 * @return the value of the query string parameter
	 * or null if there is no parameter with
	 * the specified name
	 */
	public static String getQueryParameter(String parameter,
		String queryString, boolean urlUnquote)
	{
		if (queryString == null)
			return null;
		StringTokenizer st = new StringTokenizer(queryString, "&");
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			int eq = tok.indexOf('=');
			// Checking that '=' sits at the name's length first avoids a substring on most tokens.
			// A token without '=' gives -1, which never matches. Only the first matching parameter
			// is returned.
			if (eq == parameter.length() &&
				parameter.equals(tok.substring(0, eq)))
			{
				if (!urlUnquote)
					return tok.substring(eq + 1);
				StringBuilder sb = new StringBuilder();
				for (int i = eq + 1; i < tok.length(); i++)
				{
					switch (tok.charAt(i))
					{
						default :
							sb.append(tok.charAt(i));
							break;
						case '+' :
							sb.append(' ');
							break;
						// "%41" decodes to 'A' and skips the two hex digits. A truncated or
						// non-hex escape keeps the '%' as it is and goes on with the next
						// character.
						case '%' :
						try
						{
							sb.append((char) Integer.parseInt(
								tok.substring(i + 1, i + 3), 16));
							i += 2;
						}
						catch (Exception e)
						{
							sb.append(tok.charAt(i));
						}
					}
				}
				return sb.toString();
			}
		}
		return null;
	}


	/**
	 * Gets the value of the query string parameter with the specified name.
	 *
	 * @param parameter the name of the parameter
	 * @return the value of the query string parameter
	 * or null if there is no parameter with
	 * the specified name
	 */

	public String getQueryParameter(String parameter, boolean urlUnquote)
	{
		return getQueryParameter(parameter, queryString, urlUnquote);
	}

	/**
	 * Gets the value of the query string parameter with the specified name.
	 *
	 * @param parameter the name of the parameter
	 * @return the value of the query string parameter
	 * or null if there is no parameter with
	 * the specified name
	 */

	public String getQueryParameter(String parameter)
	{
		return getQueryParameter(parameter, queryString, true);
	}

	/**
	 * Sets the request character set to the specified character set.
	 *
	 * @param requestMIBenum the mime character set value
	 */

	void setRequestCharset(int requestMIBenum)
	{
		// This keeps the charset name and the MIB number in step. Both must change together.
		requestCharset = MIBEnum.name(requestMIBenum);
		this.requestMIBenum = requestMIBenum;
	}

	/**
	 * Sets the reference to the request handler handling the specific Mime-types
	 * @param requestHandler
	 */

	void setRequestHandler( RequestHandlerCommon requestHandler )
	{
		this.requestHandler = requestHandler;
	}

	public RequestHandlerCommon getRequestHandler()
	{
		return requestHandler;
	}

	/**
	 * Sets/gets the version of the content DTD.
	 */
	void setVerDTD( String verDTD )
	{
		this.verDTD = verDTD;
	}
	
	public String getVerDTD()
	{
		return verDTD;
	}

	/**
	 * Sets/gets the version of the SyncML protocol.
	 */
	void setVerProto( String verProto )
	{
		this.verProto = verProto;
	}
	
	public String getVerProto()
	{
		return verProto;
	}

	public String toString()
	{
		return "RequestInfo{" + 
			"SessionID="          + sessionID                             				+
			", QueryString="      + queryString                           				+ 
			", Response="         + (null == response ? 0 : response.length) + " bytes" +
			", BusyResponseSent=" + busyResponseSent                        				+
			"}";
	}

	public String getSyncMLSessionID()
	{
		return syncmlSessionID;
	}

	public void setSyncMLSessionID(String syncmlSessionID)
	{
		this.syncmlSessionID = syncmlSessionID;
	}

	/**
	 * Once a busy response has been sent, the log record is routed to a separate slot, so the busy
	 * reply's log does not replace the main response's log.
	 */
	public SyncMLLogRecord getResponseLog()
	{
		return busyResponseSent ? busyResponseLog : responseLog;
	}

	public void setResponseLog(SyncMLLogRecord smlLog)
	{
		if (busyResponseSent)
		{
			busyResponseLog = smlLog;
		}
		else
		{
			responseLog = smlLog;
		}
	}
}
