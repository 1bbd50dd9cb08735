/*
 * Captures the values later processing needs from one HTTP request into public fields of a
 * serializable object. There are three constructors: one reads a live HttpServletRequest, one
 * copies another instance and changes only the reply-to address, and one converts an
 * NTSServletHttpRequestSerializable. The reading constructors take headers first and parameters
 * second, and they try a header before its parameter fallback where both exist. Parameter values
 * pass through helpers that parse, HTML-escape or Base64-decode them, and any rejected name is
 * recorded in invalidParameters. calculateValues reads what the constructors and setParam filled,
 * so it belongs after them. It derives the device type, body hashes, first-message flag, sync
 * originator and the log, operation and HTTP keys, and appendToString renders everything for
 * logging.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.DeviceTypeConstants;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;

/**
 NTSServletRequestSerializable -- holds the values from an HttpServletRequest, which is not serializable
 */
public class NTSServletRequestSerializable extends NTSServletSerializableBase {

	/** serial version ID in case NTSServletRequestSerializable class changes later */
	private static final long serialVersionUID = 4535153570187300980L;

	/** constant used for prefix of a random device id */
	public static final String RANDOM_DEVICE_ID_PREFIX = "RaNd";

	/** class name prefix used by toString */
	private static final String TO_STRING_CLASS_NAME = "NTSServletRequestSerializable ";

	/** time in milliseconds of the request, in currentTimeMillis */
	public long time = System.currentTimeMillis();

	/** time in milliseconds when the request was created, in currentTimeMillis */
	public long timeCreated = time;

	/** time in milliseconds when the request creation was finished, in currentTimeMillis */
	public long timeCreationFinished = time;

	/** elapsed time of the request */
	public long elapsedTime = 0;

	/** client's IP address and port number */
	public String replyToIpAddress;
	public int replyToPortNumber;

	/** request action (see Actions) */
	public long requestAction;

	/** response action (see Actions) */
	public long responseAction;

	/** locale supported by the user and request message */
	public Locale userLocale;

	/** true if the locale could not be determined from the client request message, so the default locale is used instead */
	public boolean isLocaleDefaulted;

	/** byte array of request body */
	public byte[] body;

	/** dom document of the body, if it was valid XML */
	public Document bodyDoc = null;

	/** request info generated from bodyDoc */
	public RequestInfo bodyReqInfo = null;

	/** connection that is registered for the request */
	public Connection connectionRegistered = null;

	/** HTTP header and parameter values */
	public String accept;
	public String acceptEncoding;
	/**
	 * Set from its header, where only "T" in any case gives true. The encoded query string or
	 * setParam may override it.
	 */
	public boolean acceptMultiPart = false;
	public String address;
	public String app;
	public String appName;
	public String attachmentName;
	/**
	 * This is String.hashCode of the body decoded with the platform charset. calculateValues fills
	 * it when it is still 0 and the body is non-empty, so 0 means not yet computed.
	 */
	public int bodyHash;
	/**
	 * Taken from the parsed body details when they are valid, and otherwise a copy of bodyHash.
	 * For some send commands on older protocol versions it comes from getBodyHashRFC822, where 0
	 * marks the body invalid. It feeds the log and operation keys.
	 */
	public int bodyHashRFC822;
	public boolean bodyIsDecompressed = false;

	/**
	 * maximum number of milliseconds in which the server will respond back to the
	 * device with its processing an operation, or -1 if not specified
	 */
	public long busySignalTimeout;

	/** true if the cache for a userId should be cleared (invalidated) after processing the request */
	public boolean clearUserCache = false;

	/** device type and user id from the URL for commands that specify them as parameters in the URL */
	public DeviceType cmdDeviceType;
	public String cmdUserId;

	/**
	 * Holds "" until calculateValues copies it from the body details. For request action
	 * 268435456, a filename parameter replaces it.
	 */
	public String clientId;
	public String collectionId;
	public String collectionName = null;
	/**
	 * The cmd parameter, which the encoded query string may replace. The constructors turn a
	 * missing value into "", so comparisons need no null test.
	 */
	public String command;

	/** true if a commands element was detected in the request body */
	public boolean commands = false;

	public String contentEncoding;
	/**
	 * From HttpServletRequest.getContentLength, which returns -1 when the length is unknown, or
	 * copied from the converted request. toString prints any non-zero value.
	 */
	public int contentLength;
	public String contentType;
	/**
	 * Milliseconds: the delay parameter in seconds times 1000, or -1 if it fails to parse. It
	 * stays 0 when the parameter is absent.
	 */
	public long delay;
	/**
	 * Commas and semicolons are replaced by underscores on entry. calculateValues substitutes a
	 * RaNd-prefixed random id if it is still null.
	 */
	public String deviceId;
	public DeviceType deviceType;
	public String end;
	public String endTime;
	public String fileName;

	/** true if this is the first message of the request */
	public boolean firstMessage = true;

	/** flags to help calculate changes to send to the device */
	public ChangeFlags flags = null;

	/** form submit values */
	public String formSubmitCancel = null;
	public String formSubmitOK = null;

	/** format=xml or format=text if specified */
	public String format = "";

	/** true if the request was forwarded */
	public boolean forwarded = false;

	/** all HTTP header values map and string form if any of them are not null */
	public Map<String,String> headers = new HashMap<String,String>();
	/**
	 * toString form of the headers that addHeader did not exclude, with long values shortened. It
	 * stays null when no header remains.
	 */
	public String headersStr = null;

	public String hostName;
	public String hostPath;
	/**
	 * Port that received the request; 80 when no HttpServletRequest was given.
	 */
	public int hostPort;

	/** unique key for a particular http request */
	public String httpKey = null;

	/** list of request parameters (query string and body parameters) that were determined to be invalid */
	public List<String> invalidParameters = null;

	/** true if the request body was determined to be invalid */
	public boolean isBodyInvalid = false;

	/** true if the connection was registered */
	public boolean isConnectionRegistered = false;

	/** true if the device id is a specific one (not random, wildcard or "null") */
	public boolean isDeviceIdSpecific = false;

	/** true if the request was logged already */
	public boolean isRequestLoggedAlready = false;

	/** true if the request was made over https */
	public final boolean isSecure;

	/** true if the request was waited on already */
	public boolean isWaitedAlready = false;

	/** true if the XML was logged already */
	public boolean isXMLLoggedAlready = false;

	/** true if the user id was normalized */
	public boolean isUserIdNormalized = false;

	/**
	 * itemId, longId, parentId and occurrence are set only by handleEncodedQueryString, and only
	 * when the decoded data says they were specified.
	 */
	public String itemId = null;

	/** the lid of the server that used to own the user, or -1 */
	public long loadBalanceOldServerLid = -1;

	/** list of server lids already tried for load balancing */
	public final List<Long> loadBalanceTriedLIDs = new ArrayList<Long>();

	public String longId = null;
	public String method;
	public String nameLookupQuery;
	public String nameLookupFormat;

	/** true if a new connection object was created to process this request */
	public boolean newConnection = true;
	public String newDeviceId;
	public String nonce;

	/** optional log key built from other values about the request, used to identify and correlate a user/collection with log messages */
	public String logKey = "";

	/** optional operation key built from other values about the request, used to identify a series of related messages */
	public String operationKey = "";

	public String occurrence = null;
	public String oldDeviceId;
	public String parameters = null;
	public String parentId = null;
	public String password;
	public String passwordNew1;
	public String passwordNew2;
	public String passwordOld;
	/**
	 * The penc parameter. When it Base64-decodes as UTF-8, the result replaces password.
	 */
	public String passwordEnc;
	public String policyKey;
	public String problemText;
	/**
	 * Filled from the header first, then the parameter, then possibly the encoded query string.
	 * calculateValues compares it as text against "2.5", "12.0" and "12.1".
	 */
	public String protocolVersion;

	/** if non-zero, push message type for the notification message */
	public byte pushMsgType = PushConstants.TYPE_NONE;

	public String queryString;
	public String recipients;
	/**
	 * Parsed from redirectCount. An unparsable value leaves it at 0 and is not added to
	 * invalidParameters.
	 */
	public int redirectCount;
	/**
	 * checkRedirectURL sets this to null when it rejects the value, so later readers see no
	 * redirect at all.
	 */
	public String redirectURL;
	public String referer;
	public String remoteAddr;
	public boolean replaceMime = true;
	public String requestActionStr;
	public String requestURI;

	/** optional round trip id for logging */
	public String roundTripId = null;

	/** server name, set when HA/DR is enabled */
	public String serverName = null;

	/** the start byte for partial reads for get attachment request, or null if not specified */
	public String startByte;

	public String startTime;
	/**
	 * Empty until calculateValues copies it from valid body details.
	 */
	public String syncKey;

	/** true if the sync request is partial */
	public boolean syncPartial;

	/** if non-zero, the sync wait in seconds */
	public int syncWait = 0;

	/** divisor to convert syncWait back to the requested units (60 for minutes, 1 for seconds) */
	public int syncWaitDivisor = 1;

	/** true if the sync wait has been queued */
	public boolean syncWaitQueued = false;

	/**
	 * The orig parameter if given. Otherwise calculateSyncWait sets it to "sp", or calculateValues
	 * defaults it to "dp" or "dm".
	 */
	public String syncOriginator;
	/**
	 * The s parameter. For request action 32, its absence makes the request the first message.
	 */
	public String syncSessionId;
	/**
	 * User name from a Basic Authorization header: the text before the first colon of the decoded
	 * credentials, trimmed and HTML-escaped. It is null when the header is not Basic or cannot be
	 * parsed.
	 */
	public String user = null;
	public String userAgent;
	public String userAgentCPU;
	public String userAgentOS;
	/**
	 * Container-authenticated name from getRemoteUser, separate from cmdUserId and user.
	 */
	public String userId;
	/**
	 * Base64-decoded from the userIdDelegate parameter, or from the path segment after /delegate
	 * when the parameter gives nothing usable.
	 */
	public String userIdDelegate;
	public String version;
	public String xSupportsMonitorNotMe;
	public String xTravelerTakeMonitor;


	/**
	 * Constructor for the servlet request that uses
	 * the user's locale, the body bytes, and the request action.
	 *
	 * @param 	_ipAddress	the string representation of the client's IP address to which the reply should be sent when finished
	 * @param 	_portNumber	the integer port number of the client's IP address
	 * @param 	req			the HttpServletRequest passed to the servlet
	 * @param 	_requestAction	the request action (see Actions)
	 * @param 	_userLocale	the Locale for the user
	 * @param 	_isLocaleDefaulted	true if the locale was defaulted (i.e. not specified in the request)
	 * @param 	_body		the byte array of data from the body of the HTTP request
	 *
	 */
	public NTSServletRequestSerializable(
			String _ipAddress,
			int _portNumber,
			HttpServletRequest req,
			long _requestAction,
			Locale _userLocale,
			boolean _isLocaleDefaulted,
			byte[] _body
			) {
		// Body-derived values start as empty strings or zero, and calculateValues fills them once
		// the body can be examined.
		super();
		replyToIpAddress = _ipAddress;
		replyToPortNumber = _portNumber;
		requestAction = _requestAction;
		userLocale = _userLocale;
		isLocaleDefaulted = _isLocaleDefaulted;
		body = _body;
		bodyDoc = null;
		bodyHash = 0;
		bodyHashRFC822 = 0;
		app = "";
		clientId = "";
		collectionId = "";
		syncKey = "";
		// Starts at type 0. calculateValues replaces it from the user agent and device id when
		// isUnrecognizedDevice reports true.
		deviceType = new DeviceType(0);

		// serverName stays null unless HADRUtil.isHADR() is true.
		if (HADRUtil.isHADR()) {
			serverName = DominoConfig.getServerName();
		}

		// With no servlet request, the else branch gives every field an explicit default. That
		// includes the final isSecure, which must be assigned on both paths.
		if (null != req) {

			// Read first because calculateCmdDeviceType and checkUserIdDelegate, called further
			// down, test requestURI.
			requestURI = req.getRequestURI();

			// Calculate headers for servlet request
			Enumeration<?> enumHeaderNames = req.getHeaderNames();
			// Every header passes through addHeader, which may also set user from a Basic
			// Authorization value. Stats are counted only once the whole map is filled, because
			// updateHeaderStats looks up companion entries by name.
			if (null != enumHeaderNames) {
				Map<String,String> headersForToString = new HashMap<String,String>();
				String headerName;
				while (enumHeaderNames.hasMoreElements()) {
					headerName = (String)enumHeaderNames.nextElement();
					addHeader(headerName, req.getHeader(headerName), headersForToString);
				}
				updateHeaderStats();
				if (!headersForToString.isEmpty()) {
					headersStr = headersForToString.toString();
				}
			}

			// Calculate fields from servlet request

			accept = req.getHeader("Accept");
			acceptEncoding = req.getHeader("Accept-Encoding");
			// Only the value "T", in any case, turns multipart on; absent or other values give
			// false.
			acceptMultiPart = "T".equalsIgnoreCase(req.getHeader("MS-ASAcceptMultiPart"));
			address = TravelerServletUtil.getParameterIgnoreCase(req, "address", true);
			appName = TravelerServletUtil.getParameterIgnoreCase(req, "appName", true);
			attachmentName = TravelerServletUtil.getParameterIgnoreCase(req, "AttachmentName", true);
			// These helpers parse or look up their value. When it is malformed they record the
			// parameter in invalidParameters rather than throw.
			calculateBusySignalTimeout(TravelerServletUtil.getParameterIgnoreCase(req, "busySignalTimeout", true));
			calculateCmdDeviceType(TravelerServletUtil.getParameterIgnoreCase(req, "deviceType", true));
			cmdUserId = TravelerServletUtil.getParameterIgnoreCase(req, "userId", true);
			// userId wins; User is read only when userId is absent.
			if (null == cmdUserId) {
				cmdUserId = TravelerServletUtil.getParameterIgnoreCase(req, "User", true);
			}
			command = TravelerServletUtil.getParameterIgnoreCase(req, "cmd", true);
			connectionRegistered = null;
			contentEncoding = req.getHeader("Content-Encoding");
			// getContentLength returns -1 when the container does not know the length.
			contentLength = req.getContentLength();
			contentType = req.getContentType();
			calculateDelay(TravelerServletUtil.getParameterIgnoreCase(req, "delay", true));
			deviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(req, "deviceId", true), "deviceId");
			end = TravelerServletUtil.getParameterIgnoreCase(req, "end", true);
			endTime = TravelerServletUtil.getParameterIgnoreCase(req, "endtime", true);
			fileName = TravelerServletUtil.getParameterIgnoreCase(req, "filename", true);
			calculateFlags(TravelerServletUtil.getParameterIgnoreCase(req, "flags", true));
			formSubmitCancel = TravelerServletUtil.getParameterIgnoreCase(req, "formSubmitCancel", true);
			formSubmitOK = TravelerServletUtil.getParameterIgnoreCase(req, "formSubmitOK", true);
			format = TravelerServletUtil.getParameterIgnoreCase(req, "format", true);
			// Processing flags start at their fresh values here. Only the copy constructor carries
			// such state over from an earlier instance.
			forwarded = false;
			hostName = req.getServerName();
			hostPath = req.getServletPath();
			hostPort = req.getServerPort();
			isBodyInvalid = false;
			isConnectionRegistered = false;
			isDeviceIdSpecific = false;
			isRequestLoggedAlready = false;
			// Only the https scheme, compared ignoring case, marks the request secure.
			isSecure = "https".equalsIgnoreCase(req.getScheme());
			isUserIdNormalized = false;
			isWaitedAlready = false;
			isXMLLoggedAlready = false;
			method = req.getMethod();
			nameLookupQuery = TravelerServletUtil.getParameterIgnoreCase(req, "nameLookupQuery", true);
			nameLookupFormat = TravelerServletUtil.getParameterIgnoreCase(req, "nameLookupFormat", true);
			newConnection = true;
			newDeviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(req, "newDeviceId", true), "newDeviceId");
			nonce = TravelerServletUtil.getParameterIgnoreCase(req, "nonce", true);
			oldDeviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(req, "oldDeviceId", true), "oldDeviceId");
			parameters = TravelerServletUtil.getParameterIgnoreCase(req, "parameters", true);
			// Password values, problemText, redirectCount, redirectURL and userIdDelegate are
			// fetched with false as the last argument, unlike the other parameters. setParam
			// likewise stores the password values, problemText and userIdDelegate without HTML
			// escaping.
			password = TravelerServletUtil.getParameterIgnoreCase(req, "password", false);
			passwordNew1 = TravelerServletUtil.getParameterIgnoreCase(req, "passwordNew1", false);
			passwordNew2 = TravelerServletUtil.getParameterIgnoreCase(req, "passwordNew2", false);
			passwordOld = TravelerServletUtil.getParameterIgnoreCase(req, "passwordOld", false);
			passwordEnc = TravelerServletUtil.getParameterIgnoreCase(req, "penc", false);
			// Runs after password is read, so a decodable penc value replaces it.
			calculatePasswordFromPasswordEncoded();
			// The header value is preferred, with the same name as a query parameter as the
			// fallback. protocolVersion and userAgent follow the same pattern below.
			policyKey = req.getHeader("X-MS-PolicyKey");
			if (null == policyKey) {
				policyKey = TravelerServletUtil.getParameterIgnoreCase(req, "X-MS-PolicyKey", true);
			}
			problemText = TravelerServletUtil.getParameterIgnoreCase(req, "problemText", false);
			protocolVersion = req.getHeader("MS-ASProtocolVersion");
			if (null == protocolVersion) {
				protocolVersion = TravelerServletUtil.getParameterIgnoreCase(req, "MS-ASProtocolVersion", true);
			}
			recipients = TravelerServletUtil.getParameterIgnoreCase(req, "recipients", true);
			remoteAddr = req.getRemoteAddr();
			// A non-numeric redirectCount is swallowed and the count stays 0. It is not added to
			// invalidParameters.
			try {
				String redirectCountStr = TravelerServletUtil.getParameterIgnoreCase(req, "redirectCount", false);
				if (null != redirectCountStr && !redirectCountStr.isEmpty()) {
					this.redirectCount = Integer.parseInt(redirectCountStr);
				}
			} catch (Exception exc) {
				// an invalid value is ignored
			}
			redirectURL = TravelerServletUtil.getParameterIgnoreCase(req, "redirectURL", false);
			// Validated right after reading, so a rejected URL is already null before any later
			// step uses it.
			checkRedirectURL();
			referer = req.getHeader("Referer");
			startByte = TravelerServletUtil.getParameterIgnoreCase(req, "startbyte", true);
			startTime = TravelerServletUtil.getParameterIgnoreCase(req, "starttime", true);
			syncOriginator = TravelerServletUtil.getParameterIgnoreCase(req, "orig", true);
			syncSessionId = TravelerServletUtil.getParameterIgnoreCase(req, "s", true);
			// addHeader may already have derived user while masking the Authorization header. The
			// header is read again only when it did not.
			if (null == user) {
				user = req.getHeader("Authorization");
				calculateUser();
			}
			userAgent = req.getHeader("User-Agent");
			if (null == userAgent) {
				// Check to see if the user agent was provided in the query parameters instead
				userAgent = TravelerServletUtil.getParameterIgnoreCase(req, "User-Agent", true);
			}
			userAgentCPU = req.getHeader("UA-CPU");
			userAgentOS = req.getHeader("UA-OS");
			// The container's authenticated name, separate from cmdUserId, which comes from
			// parameters.
			userId = req.getRemoteUser();
			userIdDelegate = TravelerServletUtil.getParameterIgnoreCase(req, "userIdDelegate", false);
			// requestURI is already set here, which checkUserIdDelegate needs for its /delegate
			// path fallback.
			checkUserIdDelegate();
			version = TravelerServletUtil.getParameterIgnoreCase(req, "version", true);
			xSupportsMonitorNotMe = req.getHeader("X-SupportsMonitorNotMe");
			xTravelerTakeMonitor = req.getHeader("X-TravelerTakeMonitor");
			queryString = req.getQueryString();

			// alternate location for multi-part variables
			if (null == command && "POST".equalsIgnoreCase(method) && null != requestURI && requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)) {
				// Only a POST with no cmd parameter, to a URI containing
				// ActiveSyncConstants.URI_LC, is examined here. The call reads the raw
				// queryString, so it must run before the rewrite below. userAgentCPU must also be
				// set already, because the device type choice depends on it.
				handleEncodedQueryString(queryString);
			}

			// obfuscation of sensitive values is done last
			queryString = obfuscateQueryString(queryString);
			// default missing values to empty strings
			if (null == command) { command = ""; }
			// On this path command and nameLookupQuery are never left null.
			if (null == nameLookupQuery) { nameLookupQuery = ""; }

		}	// end if HttpServletRequest not null
		else {
			// No request means header and parameter fields are null. command, format and
			// nameLookupQuery get "", busySignalTimeout gets -1 and hostPort gets 80, while delay
			// is not assigned and stays 0.
			accept								= null;
			acceptEncoding 						= null;
			address 							= null;
			appName								= null;
			busySignalTimeout 					= -1;
			deviceType 							= new DeviceType(0);
			cmdDeviceType						= new DeviceType(0);
			cmdUserId							= null;
			command								= "";
			connectionRegistered 				= null;
			contentEncoding 					= null;
			contentLength 						= 0;
			contentType							= null;
			deviceId							= null;
			end									= null;
			endTime								= null;
			fileName 							= null;
			formSubmitCancel					= null;
			formSubmitOK						= null;
			format								= "";
			forwarded							= false;
			headersStr							= null;
			hostName							= null;
			hostPath							= null;
			hostPort							= 80;
			isBodyInvalid	 					= false;
			isConnectionRegistered 				= false;
			isDeviceIdSpecific 					= false;
			isRequestLoggedAlready 				= false;
			isSecure 							= false;
			isUserIdNormalized 					= false;
			isWaitedAlready						= false;
			isXMLLoggedAlready					= false;
			method 								= null;
			nameLookupQuery						= "";
			nameLookupFormat					= null;
			newConnection 						= true;
			newDeviceId 						= null;
			nonce 								= null;
			oldDeviceId 						= null;
			parameters 							= null;
			password 							= null;
			passwordNew1 						= null;
			passwordNew2 						= null;
			passwordOld 						= null;
			passwordEnc 						= null;
			policyKey 							= null;
			problemText 						= null;
			protocolVersion 					= null;
			queryString 						= null;
			recipients 							= null;
			redirectCount 						= 0;
			redirectURL 						= null;
			referer 							= null;
			remoteAddr 							= null;
			requestActionStr 					= null;
			requestURI							= null;
			startByte 							= null;
			startTime 							= null;
			syncOriginator 						= null;
			syncSessionId 						= null;
			user								= null;
			userAgent 							= null;
			userId 								= null;
			userIdDelegate 						= null;
			version 							= null;
			xSupportsMonitorNotMe 				= null;
			xTravelerTakeMonitor 				= null;
		}

	} // end Servlet Request constructor with parameters


	/**
	 * Constructor for the servlet request that changes the reply to address from the one originally used.
	 *
	 * @param 	_ipAddress	the string representation of the client's IP address to which the reply should be sent when finished
	 * @param 	_portNumber	the integer port number of the client's IP address
	 * @param	sReq		the previous servlet request
	 *
	 */
	public NTSServletRequestSerializable(
			String _ipAddress,
			int _portNumber,
			NTSServletRequestSerializable sReq
			) {
		// Copies every captured and derived value of sReq except the reply-to address and
		// serverName, which is re-read here. invalidParameters, bodyReqInfo, elapsedTime and the
		// load balancing fields are not carried over and keep their initial values.
		super();
		replyToIpAddress = _ipAddress;
		replyToPortNumber = _portNumber;

		if (HADRUtil.isHADR()) {
			serverName = DominoConfig.getServerName();
		}

		accept = sReq.accept;
		acceptEncoding = sReq.acceptEncoding;
		acceptMultiPart = sReq.acceptMultiPart;
		address = sReq.address;
		app = sReq.app;
		appName = sReq.appName;
		attachmentName = sReq.attachmentName;
		// body, bodyDoc, headers and the other object fields are shared with sReq, not duplicated,
		// so changing the contents of one is visible through both.
		body = sReq.body;
		bodyDoc = sReq.bodyDoc;
		bodyHash = sReq.bodyHash;
		bodyHashRFC822 = sReq.bodyHashRFC822;
		bodyIsDecompressed = sReq.bodyIsDecompressed;
		busySignalTimeout = sReq.busySignalTimeout;
		clearUserCache = sReq.clearUserCache;
		clientId = sReq.clientId;
		collectionId = sReq.collectionId;
		collectionName = sReq.collectionName;
		cmdDeviceType = sReq.cmdDeviceType;
		cmdUserId = sReq.cmdUserId;
		command = sReq.command;
		commands = sReq.commands;
		connectionRegistered = sReq.connectionRegistered;
		contentEncoding = sReq.contentEncoding;
		contentLength = sReq.contentLength;
		contentType = sReq.contentType;
		delay = sReq.delay;
		deviceId = sReq.deviceId;
		deviceType = sReq.deviceType;
		end = sReq.end;
		endTime = sReq.endTime;
		fileName = sReq.fileName;
		firstMessage = sReq.firstMessage;
		// flags is handled differently: a new ChangeFlags object is built and filled with add,
		// rather than sharing sReq's instance.
		if (null == sReq.flags) {
			flags = null;
		}
		else {
			flags = new ChangeFlags();
			flags.add(sReq.flags);
		}
		formSubmitCancel = sReq.formSubmitCancel;
		formSubmitOK = sReq.formSubmitOK;
		format = sReq.format;
		forwarded = sReq.forwarded;
		headers = sReq.headers;
		headersStr = sReq.headersStr;
		hostName = sReq.hostName;
		hostPath = sReq.hostPath;
		hostPort = sReq.hostPort;
		httpKey = sReq.httpKey;
		isBodyInvalid = sReq.isBodyInvalid;
		isConnectionRegistered = sReq.isConnectionRegistered;
		isDeviceIdSpecific = sReq.isDeviceIdSpecific;
		isLocaleDefaulted = sReq.isLocaleDefaulted;
		isRequestLoggedAlready = sReq.isRequestLoggedAlready;
		// The final isSecure has to be set in the constructor, so it is copied here with the rest.
		isSecure = sReq.isSecure;
		isUserIdNormalized = sReq.isUserIdNormalized;
		isWaitedAlready = sReq.isWaitedAlready;
		isXMLLoggedAlready = sReq.isXMLLoggedAlready;
		itemId = sReq.itemId;
		logKey = sReq.logKey;
		longId = sReq.longId;
		method = sReq.method;
		nameLookupQuery = sReq.nameLookupQuery;
		nameLookupFormat = sReq.nameLookupFormat;
		newConnection = sReq.newConnection;
		newDeviceId = sReq.newDeviceId;
		nonce = sReq.nonce;
		occurrence = sReq.occurrence;
		oldDeviceId = sReq.oldDeviceId;
		operationKey = sReq.operationKey;
		parameters = sReq.parameters;
		parentId = sReq.parentId;
		password = sReq.password;
		passwordNew1 = sReq.passwordNew1;
		passwordNew2 = sReq.passwordNew2;
		passwordOld = sReq.passwordOld;
		passwordEnc = sReq.passwordEnc;
		policyKey = sReq.policyKey;
		problemText = sReq.problemText;
		protocolVersion = sReq.protocolVersion;
		pushMsgType = sReq.pushMsgType;
		queryString = sReq.queryString;
		recipients = sReq.recipients;
		redirectCount = sReq.redirectCount;
		redirectURL = sReq.redirectURL;
		referer = sReq.referer;
		remoteAddr = sReq.remoteAddr;
		requestAction = sReq.requestAction;
		requestActionStr = sReq.requestActionStr;
		requestURI = sReq.requestURI;
		responseAction = sReq.responseAction;
		roundTripId = sReq.roundTripId;
		startByte = sReq.startByte;
		startTime = sReq.startTime;
		syncKey = sReq.syncKey;
		syncPartial = sReq.syncPartial;
		syncWait = sReq.syncWait;
		syncWaitDivisor = sReq.syncWaitDivisor;
		syncWaitQueued = sReq.syncWaitQueued;
		syncOriginator = sReq.syncOriginator;
		syncSessionId = sReq.syncSessionId;
		// Timestamps are copied, so the elapsed times printed by appendToString still count from
		// the original arrival.
		time = sReq.time;
		timeCreated = sReq.timeCreated;
		timeCreationFinished = sReq.timeCreationFinished;
		timeSocketReceived = sReq.timeSocketReceived;
		timeWorkStartedWDelQ = sReq.timeWorkStartedWDelQ;
		timeWorkStartedWS = sReq.timeWorkStartedWS;
		timeWorkStartedWD = sReq.timeWorkStartedWD;
		user = sReq.user;
		userAgent = sReq.userAgent;
		userAgentCPU = sReq.userAgentCPU;
		userAgentOS = sReq.userAgentOS;
		userId = sReq.userId;
		userIdDelegate = sReq.userIdDelegate;
		userLocale = sReq.userLocale;
		version = sReq.version;
		xSupportsMonitorNotMe = sReq.xSupportsMonitorNotMe;
		xTravelerTakeMonitor = sReq.xTravelerTakeMonitor;
	}

	/**
	 * Constructor from another servlet request object.
	 *
	 * @param ntssHttpReq HTTP servlet request to do the conversion from
	 */
	public NTSServletRequestSerializable(
			NTSServletHttpRequestSerializable ntssHttpReq
			) {
		// Does the same field extraction as the HttpServletRequest constructor, but reads the
		// captured maps and fields of ntssHttpReq. It also derives the locale itself rather than
		// taking it as an argument.
		super();
		replyToIpAddress = ntssHttpReq.replyToIpAddress;
		replyToPortNumber = ntssHttpReq.replyToPortNumber;
		// Body and timing fields come straight from the source object.
		body = ntssHttpReq.body;
		time = ntssHttpReq.time;
		timeCreated = ntssHttpReq.timeCreated;
		timeCreationFinished = ntssHttpReq.timeCreationFinished;
		timeSocketReceived = ntssHttpReq.timeSocketReceived;
		timeWorkStartedWDelQ = ntssHttpReq.timeWorkStartedWDelQ;
		timeWorkStartedWS = ntssHttpReq.timeWorkStartedWS;
		timeWorkStartedWD = ntssHttpReq.timeWorkStartedWD;

		bodyDoc = null;
		bodyHash = 0;
		bodyHashRFC822 = 0;
		app = "";
		clientId = "";
		collectionId = "";
		syncKey = "";
		deviceType = new DeviceType(0);

		// Set before the helper calls below, which read requestURI.
		requestURI = ntssHttpReq.requestURI;

		if (HADRUtil.isHADR()) {
			serverName = DominoConfig.getServerName();
		}

		// Calculate headers for servlet request
		Set<String> setKeys = ntssHttpReq.mapHeaders.keySet();
		// Headers follow the servlet path: each name goes through addHeader, then stats are
		// updated and the string form is built.
		if (null != setKeys) {
			Map<String,String> headersForToString = new HashMap<String,String>();
			for (String headerName : setKeys) {
				addHeader(headerName, ntssHttpReq.mapHeaders.get(headerName), headersForToString);
			}
			updateHeaderStats();
			if (!headersForToString.isEmpty()) {
				headersStr = headersForToString.toString();
			}
		}

		// Calculate fields from servlet request

		accept = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "Accept");
		// Headers are looked up by name with getHeaderIgnoreCase, so case differences between the
		// map keys and these names do not matter.
		acceptEncoding = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "Accept-Encoding");
		acceptMultiPart = "T".equalsIgnoreCase(TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "MS-ASAcceptMultiPart"));
		address = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "address", true);
		appName = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "appName", true);
		attachmentName = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "AttachmentName", true);
		calculateBusySignalTimeout(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "busySignalTimeout", true));
		calculateCmdDeviceType(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "deviceType", true));
		cmdUserId = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "userId", true);
		if (null == cmdUserId) {
			cmdUserId = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "User", true);
		}
		command = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "cmd", true);
		contentEncoding = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "Content-Encoding");
		contentLength = ntssHttpReq.contentLength;
		contentType = ntssHttpReq.contentType;
		calculateDelay(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "delay", true));
		deviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "deviceId", true), "deviceId");
		end = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "end", true);
		endTime = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "endtime", true);
		fileName = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "filename", true);
		calculateFlags(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "flags", true));
		formSubmitCancel = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "formSubmitCancel", true);
		formSubmitOK = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "formSubmitOK", true);
		format = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "format", true);
		forwarded = false;
		hostName = ntssHttpReq.serverName;
		hostPath = ntssHttpReq.servletPath;
		hostPort = ntssHttpReq.serverPort;
		// httpKey comes from the source's key, so calculateValues keeps it rather than copying the
		// operation key.
		httpKey = ntssHttpReq.key;
		isBodyInvalid = false;
		isConnectionRegistered = false;
		isDeviceIdSpecific = false;
		isRequestLoggedAlready = false;
		isSecure = "https".equalsIgnoreCase(ntssHttpReq.scheme);
		isUserIdNormalized = false;
		isWaitedAlready = false;
		isXMLLoggedAlready = false;
		method = ntssHttpReq.method;
		nameLookupQuery = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "nameLookupQuery", true);
		nameLookupFormat = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "nameLookupFormat", true);
		newConnection = true;
		newDeviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "newDeviceId", true), "newDeviceId");
		nonce = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "nonce", true);
		oldDeviceId = calculateSafeDeviceId(TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "oldDeviceId", true), "oldDeviceId");
		parameters = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "parameters", true);
		password = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "password", false);
		passwordNew1 = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "passwordNew1", false);
		passwordNew2 = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "passwordNew2", false);
		passwordOld = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "passwordOld", false);
		passwordEnc = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "penc", false);
		calculatePasswordFromPasswordEncoded();
		policyKey = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "X-MS-PolicyKey");
		if (null == policyKey) {
			policyKey = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "X-MS-PolicyKey", true);
		}
		problemText = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "problemText", false);
		protocolVersion = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "MS-ASProtocolVersion");
		if (null == protocolVersion) {
			protocolVersion = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "MS-ASProtocolVersion", true);
		}
		recipients = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "recipients", true);
		try {
			String redirectCountStr = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "redirectCount", false);
			if (null != redirectCountStr && !redirectCountStr.isEmpty()) {
				this.redirectCount = Integer.parseInt(redirectCountStr);
			}
		} catch (Exception exc) {
			// an invalid value is ignored
		}
		redirectURL = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "redirectURL", false);
		checkRedirectURL();
		referer = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "Referer");
		remoteAddr = ntssHttpReq.remoteAddr;
		startByte = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "startbyte", true);
		startTime = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "starttime", true);
		syncOriginator = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "orig", true);
		syncSessionId = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "s", true);
		if (null == user) {
			user = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "Authorization");
			calculateUser();
		}
		userAgent = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "User-Agent");
		if (null == userAgent) {
			// Check to see if the user agent was provided in the query parameters instead
			userAgent = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "User-Agent", true);
		}
		userAgentCPU = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "UA-CPU");
		userAgentOS = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "UA-OS");
		// When the request yields no locale, SyncLocale.getDefault() is used and isLocaleDefaulted
		// becomes true.
		userLocale = TravelerServletUtil.getRequestLocale(ntssHttpReq);
		isLocaleDefaulted = (null == userLocale);
		if (isLocaleDefaulted) {
			userLocale = SyncLocale.getDefault();
		}
		userId = ntssHttpReq.remoteUser;
		userIdDelegate = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "userIdDelegate", false);
		checkUserIdDelegate();
		version = TravelerServletUtil.getParameterIgnoreCase(ntssHttpReq, "version", true);
		xSupportsMonitorNotMe = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "X-SupportsMonitorNotMe");
		xTravelerTakeMonitor = TravelerServletUtil.getHeaderIgnoreCase(ntssHttpReq, "X-TravelerTakeMonitor");
		queryString = ntssHttpReq.queryString;

		// alternate location for multi-part variables
		if (null == command && "POST".equalsIgnoreCase(method) && null != requestURI && requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)) {
			// Uses the same conditions as the servlet constructor. The encoded form may supply
			// command, device id, locale and device type.
			handleEncodedQueryString(queryString);
		}

		// obfuscation of sensitive values is done last
		queryString = obfuscateQueryString(queryString);
		// default missing values to empty strings
		if (null == command) { command = ""; }
		if (null == nameLookupQuery) { nameLookupQuery = ""; }

	}	// end ntssHttpReq constructor with parameters


	/**
	 * Records one header. An Authorization value may be masked, and the result is stored in
	 * headers. Headers outside the fixed list below also go, shortened, into headersForToString
	 * for the log string.
	 */
	private void addHeader(String headerName, String headerValue, Map<String, String> headersForToString) {

		// mask the value if it is a password
		String headerVal = headerValue;
		// Masking applies unless NTS_DEBUG_PASSWORDS_MASKED is false and NTS_BVT is true. For
		// Basic credentials this also fills user as a side effect, which the constructors then
		// reuse.
		if ("Authorization".equalsIgnoreCase(headerName) != false &&
			null != headerVal &&
			(Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean() ||
			 !Configuration.NTS_BVT.getBoolean())) {
			// For Basic credentials the stored value becomes, for example, "Basic user1:********"
			// once calculateUser extracts user1. An unparsable value, or any other scheme, becomes
			// just asterisks.
			if (headerVal.startsWith("Basic ")) {
				user = headerVal;
				calculateUser();
				if (null == user) {
					headerVal = "********";
				}
				else {
					// mask the password in the value
					headerVal = "Basic " + user + ":********";
				}
			}
			else {
				headerVal = "********";
			}
		}

		// headers keeps the value after masking, so when masking applies the raw Authorization
		// text is not stored in the map.
		headers.put(headerName, headerVal);

		// These headers are left out of the log string; each is represented by a field of its own
		// that appendToString prints.
		if (( ("Authorization").equalsIgnoreCase(headerName) == false) &&
			(("Accept").equalsIgnoreCase(headerName) == false) &&
			(("Accept-Encoding").equalsIgnoreCase(headerName)  == false) &&
			(("Content-Encoding").equalsIgnoreCase(headerName)  == false) &&
			(("Content-Length").equalsIgnoreCase(headerName)  == false) &&
			(("Content-Type").equalsIgnoreCase(headerName)  == false) &&
			(("Referer").equalsIgnoreCase(headerName)  == false) &&
			(("User-Agent").equalsIgnoreCase(headerName)  == false) &&
			(("UA-OS").equalsIgnoreCase(headerName)  == false) &&
			(("X-SupportsMonitorNotMe").equalsIgnoreCase(headerName)  == false) &&
			(("X-TravelerTakeMonitor").equalsIgnoreCase(headerName)  == false) &&
			(("X-MS-PolicyKey").equalsIgnoreCase(headerName)  == false) &&
			(("MS-ASProtocolVersion").equalsIgnoreCase(headerName)  == false)) {

			headersForToString.put(headerName, getShortenedHeaderValue(headerName, headerVal));
		}
	}


	/**
	 * Cuts a long header value for logging. Values within NTS_LOG_HTTP_HEADER_VALUE_MAX_LENGTH
	 * come back unchanged, as do all values when that limit is under 12.
	 */
	protected String getShortenedHeaderValue(String headerName, String headerVal) {

		if (null == headerVal) {
			return headerVal;
		}
		int headerValLength = headerVal.length();
		int limit = Configuration.NTS_LOG_HTTP_HEADER_VALUE_MAX_LENGTH.getInt();
		// The minimum of 12 keeps midpoint-5 at 1 or more, so both substring calls stay in range;
		// with limit 12, one character is kept at each end.
		if (headerValLength > limit && (12 <= limit)) {
			if ("Cookie".equalsIgnoreCase(headerName)) {
				// special case for cookie, which can have multiple name=value pairs
				String[] parts = headerVal.split(";");
				// A cookie with several pairs is rebuilt pair by pair and joined with "; ". Only
				// values over the limit are cut, so the names stay readable. A single-pair cookie
				// falls through to the plain cut below.
				if (1 < parts.length) {
					StringBuilder sb = new StringBuilder(headerValLength);
					for (String part : parts) {
						if (0 < sb.length()) {
							sb.append("; ");
						}
						String _part = part.trim();
						int indexEquals = _part.indexOf('=');
						if (-1 == indexEquals) {
							// equal sign not found
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo(
										"com.pelrara.sync.servlet",
										"NTSServletRequestSerializable",
										"getShortenedHeaderValue",
										970,
										0,
										"The value for HTTP header " + headerName + " does not contain the expected equals character: " + _part);
							}
							// A fragment without '=' is cut as a whole. Passing null as the name
							// keeps the recursive call from entering the cookie handling again.
							sb.append(getShortenedHeaderValue(null, _part));
						}
						else {
							// shorten only the value (recursively), keeping the name
							String name = _part.substring(0,indexEquals).trim();
							String value = _part.substring(indexEquals+1).trim();
							// The length test uses the trimmed value; a short value keeps its
							// whole trimmed pair.
							if (value.length() <= limit) {
								// no need to shorten the value
								sb.append(_part);
							}
							else {
								sb.append(name);
								sb.append('=');
								sb.append(getShortenedHeaderValue(null, value));
							}
						}
					}
					return sb.toString();
				}
			}
			// Keeps midpoint-5 characters from each end around a number. Example: limit 20 and a
			// 50-character value give midpoint 10, and the first 5 and last 5 characters are kept.
			// The middle shows as ...40..., where 40 = 50-20+10 is the count of omitted characters
			// when the limit is even.
			int midpoint = limit/2;
			return headerVal.substring(0, midpoint-5) + "..." + (headerValLength-limit+10)
					+ "..." + headerVal.substring(headerValLength-midpoint+5);
		}
		return headerVal;

	}


	/** update counter stats for a request header based on the header name and possibly value */
	private void updateHeaderStats() {

		// Counts request headers whose names match the NTS_STATS_HEADERS_REQUEST_REGEX_EXT
		// pattern. Nothing is counted when there are no headers or the setting is empty.
		if (null == headers || headers.isEmpty() || "".equals(Configuration.NTS_STATS_HEADERS_REQUEST_REGEX_EXT.getString())) {
			return;
		}

		// look at request headers against the stats request headers pattern
		Pattern patt = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_HEADERS_REQUEST_REGEX_EXT, true);
		// The pattern comes from ConfigurationPatternCache, and a null pattern skips counting.
		if (null == patt) {
			return;
		}

		String headerName, headerVal;
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			headerName = entry.getKey();
			// Entries named <header>_Stat_Only_Value serve only as alternate values for their base
			// header and are not counted themselves.
			if (headerName.endsWith("_Stat_Only_Value")) {
				// header is handled in its original form
				continue;
			}
			if (patt.matcher(headerName).find()) {
				// A non-empty companion value wins over the header's own stored value, which for
				// Authorization may be the masked text.
				headerVal = headers.get(entry.getKey() + "_Stat_Only_Value");
				if ((null == headerVal) || (headerVal.isEmpty())) {
					headerVal = entry.getValue();
				}
				if ((null != headerVal) && !headerVal.isEmpty()) {
					// Counter names embed the value, so header X-Foo with value bar increments
					// HTTP.Headers.Request.X-Foo.bar. A null or empty value counts under the
					// header name alone.
					Stats.inc("HTTP.Headers.Request." + headerName + "." + headerVal);
				}
				else {
					Stats.inc("HTTP.Headers.Request." + headerName);
				}
			}
		}

	}


	/**
	 * add a parameter name to the list of invalid parameters for the request
	 */
	public final void addInvalidParameter(String parameterName) {
		// The list is created on first use, so a request with no rejected values keeps it null. A
		// name added twice appears twice.
		if (null == invalidParameters) {
			invalidParameters = new ArrayList<String>();
		}
		invalidParameters.add(parameterName);
	}


	/**
	 * check the query string to see if it is a base64 encoded query parameters, and if so,
	 * then extract the parameters from it and set them into this servlet request
	 */
	private final void handleEncodedQueryString(String _queryString) {
		// parseEncodedURI returns null, or a result with isValid false, when the query string is
		// not in the encoded form. In that case only a finest-level trace is written.
		ActiveSyncConstants.EncodedURIData eurid = ActiveSyncConstants.parseEncodedURI(_queryString);
		if ((null != eurid) && eurid.isValid) {
			// protocolVersion, command, deviceId and policyKey are replaced unconditionally. The
			// locale and the optional fields below change only when the decoded data supplies
			// them.
			protocolVersion = eurid.protocolVersion;
			command = eurid.command;
			if (null != eurid.userLocale) {
				userLocale = eurid.userLocale;
				isLocaleDefaulted = false;
			}
			// The decoded device id gets the same comma and semicolon replacement, and is reported
			// as EncodedURIDeviceId if changed.
			deviceId = calculateSafeDeviceId(eurid.deviceId, "EncodedURIDeviceId");
			policyKey = eurid.policyKey;
			// derive the device type and user agent from the encoded device type
			String devTypeStr = eurid.deviceType;
			// Substring tests run in a fixed order, and the first match sets deviceType, plus
			// userAgent in every branch except the second. A type matching none keeps the current
			// values and is logged at fine level.
			if (devTypeStr.contains("Android") || devTypeStr.startsWith("Moto")) {
				deviceType = new DeviceType(600);
				userAgent = "Android/0.3" ;
			}
			else if (devTypeStr.contains("Apple") || devTypeStr.contains("iPhone") || devTypeStr.contains("iPod") || devTypeStr.contains("iPad")) {
				deviceType = new DeviceType(415);
			}
			else if (devTypeStr.contains("WindowsPhone") || devTypeStr.contains("WP")) {
				// Within this branch WP10 is tested before WP8, and anything else gets type 810.
				if(devTypeStr.contains("WP10")){
					deviceType = new DeviceType(830);
					userAgent = "WinPhone/10";
				} else if (devTypeStr.contains("WP8")) {
					deviceType = new DeviceType(820);
					userAgent = "WinPhone/8";
				} else {
					deviceType = new DeviceType(810);
					userAgent = "WinPhone/7";
				}
			}
			else if (devTypeStr.contains("WindowsOutlook15")) {
				deviceType = new DeviceType(910);
				userAgent = "MicrosoftOutlook/15" ;
			}
			else if (devTypeStr.contains("WindowsMail")) {
				// The choice depends on userAgentCPU, taken earlier from the UA-CPU header: ARM in
				// any case gives 1210, anything else 1120.
				if ("ARM".equalsIgnoreCase(userAgentCPU)) {
					deviceType = new DeviceType(1210);
					userAgent = "WinTabletRT/8" ;
				}
				else {
					deviceType = new DeviceType(1120);
					userAgent = "WinPC/10" ;
				}
			}
			else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleEncodedQueryString",
							1155,
							0,
							"Unknown device type: " + devTypeStr);
				}
			}
			// Each optional value is applied only when its wasSpecified flag is set. Otherwise
			// values already parsed from parameters survive.
			if (eurid.wasSpecifiedAttachmentName)    { attachmentName = eurid.attachmentName; }
			if (eurid.wasSpecifiedCollectionId)      { collectionId = eurid.collectionId; }
			if (eurid.wasSpecifiedCollectionName)    { collectionName = eurid.collectionName; }
			if (eurid.wasSpecifiedItemId)            { itemId = eurid.itemId; }
			if (eurid.wasSpecifiedLongId)            { longId = eurid.longId; }
			if (eurid.wasSpecifiedParentId)          { parentId = eurid.parentId; }
			if (eurid.wasSpecifiedOccurrence)        { occurrence = eurid.occurrence; }
			if (eurid.wasSpecifiedAcceptMultiPart)   { acceptMultiPart = eurid.acceptMultiPart; }
			if (eurid.wasSpecifiedRoundTripId)   	{ roundTripId = eurid.roundTripId; }
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"handleEncodedQueryString",
						1196,
						0,
						"_queryString=" + _queryString,
						"protocolVersion=" + protocolVersion,
						"command=" + command,
						"userLocale=" + userLocale,
						"deviceId=" + deviceId,
						"deviceType=" + deviceType,
						"policyKey=" + policyKey,
						"userAgent=" + userAgent,
						"attachmentName=" + attachmentName,
						"collectionId=" + collectionId,
						"collectionName=" + collectionName,
						"itemId=" + itemId,
						"longId=" + longId,
						"parentId=" + parentId,
						"occurrence=" + occurrence,
						"options(acceptMultiPart)=" + acceptMultiPart,
						"roundTripId=" + roundTripId
						);
			}
		}	// end if encoded query string is valid
		else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"handleEncodedQueryString",
						1072,
						0,
						"_queryString=" + _queryString,
						"not Base64 encoded");
			}
		}

	}	// end handleEncodedQueryString


	/** check the request URI to see if it is a Traveler delegate request (in the path), and if so get the delegate user from it */
	private final String handleDelegateRequestURI(String _requestURI) {

		// Any exception during parsing is logged and turns into a null result, so callers only
		// need a null check.
		try {

			if ((null == _requestURI) || _requestURI.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1209,
							0,
							"_requestURI=" + _requestURI,
							"requestURI is null or empty",
							"null");
				}
				return null;
			}

			// The search runs on a lower-cased copy, so /Delegate and /DELEGATE match too.
			int indexDelegate = _requestURI.toLowerCase(Locale.ENGLISH).indexOf("/delegate");
			if (-1 == indexDelegate) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1216,
							0,
							"_requestURI=" + _requestURI,
							"/delegate could not be found",
							"null");
				}
				return null;
			}
			// Skips /delegate and one more character, the expected slash. Example: in
			// /app/delegate/abc?x, /delegate starts at 4, so the id starts at 4+9+1 = 14.
			int indexEndDelegate = indexDelegate + ("/delegate".length()) + 1;
			// A URI that ends at or right after /delegate has no id and returns null.
			if (indexEndDelegate >= _requestURI.length()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1224,
							0,
							"_requestURI=" + _requestURI,
							"no content after /delegate could not be found",
							"null");
				}
				return null;
			}

			// The slash search starts at the id itself. The question mark search starts one
			// character earlier, so a query string right after /delegate is also found.
			int indexSlash = _requestURI.toLowerCase(Locale.ENGLISH).indexOf('/', indexEndDelegate);
			int indexQM = _requestURI.toLowerCase(Locale.ENGLISH).indexOf('?', (indexEndDelegate - 1));
			String _userIdDelegate = null;
			// The id ends at the first slash or question mark after it, or at the end of the URI.
			// In the example /app/delegate/abc?x the slash index is -1 and ? is at 17, so the id
			// is substring(14, 17), which is abc.
			if ((-1 == indexSlash) && (-1 == indexQM)) {
				// just take the rest of the characters in the URL
				_userIdDelegate = _requestURI.substring(indexEndDelegate);
			}
			else if (-1 == indexQM) {
				// take only up to the next slash
				_userIdDelegate = _requestURI.substring(indexEndDelegate, indexSlash);
			}
			else if (-1 == indexSlash) {
				// take only up to the beginning of the query string
				if (indexQM > indexEndDelegate) {
					_userIdDelegate = _requestURI.substring(indexEndDelegate, indexQM);
				}
				else {
					// query string directly after /delegate
					_userIdDelegate = _requestURI.substring(indexEndDelegate-1, indexQM);
				}
			}
			else {
				int endIndex = Math.min(indexSlash, indexQM);
				_userIdDelegate = _requestURI.substring(indexEndDelegate, endIndex);
			}

			// When the question mark sits directly after /delegate, the branch above yields "" or
			// "/", and this check turns both into null.
			if ((null == _userIdDelegate) || _userIdDelegate.isEmpty() || "/".equals(_userIdDelegate)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1259,
							0,
							"_requestURI=" + _requestURI,
							"_userIdDelegate=" + _userIdDelegate + " is null, empty or just slash",
							"null");
				}
				return null;
			}

			String rv;
			try {
				// The id is Base64 text decoded as UTF-8. A decoding failure is logged at severe
				// level and yields null.
				rv = new String(Base64.decode(_userIdDelegate), "UTF-8");
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1267,
							0,
							"_requestURI=" + _requestURI,
							"_userIdDelegate=" + _userIdDelegate,
							rv);
				}
				return rv;
			} catch (Exception exc) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1272,
							0,
							"Error trying to Base64 decode _userIdDelegate " + _userIdDelegate,
							exc);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"handleDelegateRequestURI",
							1275,
							0,
							"_requestURI=" + _requestURI,
							"_userIdDelegate=" + _userIdDelegate + " could not be Base64 decoded",
							"null");
				}
				return null;
			}

		} catch (Exception exc) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"handleDelegateRequestURI",
						1281,
						0,
						"Error trying to check _requestURI " + _requestURI + " for a userIdDelegate",
						exc);
			}
			return null;
		}

	}	// end handleDelegateRequestURI


	/**
	 * calculate additional values from the request fields
	 */
	public final void calculateValues() {

		// The device type is rebuilt from userAgent, userAgentOS and deviceId only while the
		// current type is unrecognized. The last argument is 2 for request actions 64, 4096, 256,
		// 65536 and 16777216, and 1 for all others.
		if (deviceType.isUnrecognizedDevice() && ((null != userAgent) || (null != deviceId))) {
			// determine the device type from the user agent and/or device id
			if ((64L == requestAction) || (4096L == requestAction) || (256L == requestAction) ||
				(65536L == requestAction) || (16777216L == requestAction)) {
				deviceType = new DeviceType(null, userAgent, userAgentOS, deviceId, null, 2);
			}
			else {
				deviceType = new DeviceType(null, userAgent, userAgentOS, deviceId, null, 1);
			}
		}
		if (null == deviceId) {
			// A missing id becomes RaNd followed by a random long, for example RaNd903 or
			// RaNd-4711. isDeviceIdSpecific and hasValidDeviceId recognise that prefix.
			deviceId = RANDOM_DEVICE_ID_PREFIX + Long.toString(new Random().nextLong());
		}
		// Computed after the random fallback, so a generated id gives false here.
		isDeviceIdSpecific = isDeviceIdSpecific(deviceId, false);

		// The response action starts out equal to the request action.
		responseAction = requestAction;
		// bodyHash is computed only when still 0, so a value already set, for example one copied
		// from another instance, is kept.
		if ((0 == bodyHash) && (null != body) && (0 < body.length)) {
			bodyHash = (new String(body)).hashCode();
		}
		// Request action 4096 forces the ACTIVE_SYNC push type. Action 2048 gets HTTP unless it
		// was already set to TCP.
		if (4096L == requestAction) {
			pushMsgType = PushConstants.TYPE_ACTIVE_SYNC;
		}
		else if ((2048L == requestAction) && (PushConstants.TYPE_TCP != pushMsgType)) {
			pushMsgType = PushConstants.TYPE_HTTP;
		}

		// calculate whether this is the first message in the request
		if (32L == requestAction) {
			// For action 32, the request is the first message when no session id (the s parameter)
			// was given.
			firstMessage = (null == syncSessionId);
		}
		else if (1024L == requestAction) {
			// For action 1024, the request is the first message when startbyte is absent or "0"
			// and the body is empty. With no body, startbyte=0 gives true and startbyte=4096 gives
			// false.
			firstMessage = (null == startByte || "0".equals(startByte)) && (body == null || body.length == 0);
		}
		else if (2048L == requestAction) {
			// For TCP push, the lead byte must be 1, 13, 7 or 23 with enough bytes behind it: 13
			// needs at least 10 bytes and 7 at least 6. For 23, body[3] is read as unsigned, so
			// body[3]=2 needs more than 6+2*2 = 10 bytes and body[3]=-1 (255) needs more than 516.
			if (PushConstants.TYPE_TCP == pushMsgType) {
				// the first message starts with 1, 13, 7 or 23 and has enough bytes for that type
				firstMessage = ((null != body) && (0 < body.length) &&
							   ((1 == body[0]) || ((13 == body[0]) && (9 < body.length)) || ((7 == body[0]) && (5 < body.length)) ||
 							   ((23 == body[0]) && (6 < body.length) && ((6+(2*(body[3] & 0xFF))) < body.length))));
			}
			else {
				firstMessage = true;
			}
		}
		else {
			firstMessage = true;
		}

		// calculate the following fields from the request body
		boolean getChanges;
		// Body details are parsed only when isGetRequestBodyDetailsApplicable accepts the body,
		// protocol version and command; otherwise rbd stays null.
		boolean isGetRequestBodyDetailsApplicable = ActiveSyncConstants.isGetRequestBodyDetailsApplicable(body, protocolVersion, command);
		ActiveSyncConstants.RequestBodyDetails rbd = isGetRequestBodyDetailsApplicable ?
				ActiveSyncConstants.getRequestBodyDetails(body, protocolVersion, contentEncoding, command) : null;
		if ((null != rbd) && rbd.isValid) {
			app = rbd.app;
			clientId = rbd.clientId;
			collectionId = rbd.collectionId;
			syncKey = rbd.syncKey;
			syncPartial = rbd.syncPartial;
			// Deriving the sync wait here may set syncOriginator to "sp" before its default is
			// chosen below.
			calculateSyncWait(rbd.syncWait, rbd.syncHeartbeatInterval);
			nameLookupQuery = rbd.searchQuery;
			getChanges = rbd.getChanges;
			commands = rbd.commands;
			bodyHashRFC822 = rbd.bodyHashRFC822;
		}
		else {
			// Without valid details, the derived fields are reset and bodyHashRFC822 falls back to
			// bodyHash.
			app = "";
			clientId = "";
			collectionId = "";
			syncKey = "";
			getChanges = false;
			commands = false;
			bodyHashRFC822 = bodyHash;
			// flag an invalid body for ActiveSync requests
			if ((null != requestURI) && requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)) {
				// This applies on URIs containing ActiveSyncConstants.URI_LC. For SendMail,
				// SmartForward and SmartReply at protocol 2.5, 12.0 or 12.1 the hash is computed
				// separately, and 0 marks the body invalid. In other cases the body is invalid
				// only if details were expected but did not parse.
				if (("SendMail".equals(command) ||
					 "SmartForward".equals(command) ||
					 "SmartReply".equals(command)) &&
					(("2.5".equalsIgnoreCase(protocolVersion)) ||
					 ("12.0".equalsIgnoreCase(protocolVersion)) || ("12.1".equalsIgnoreCase(protocolVersion)))) {
					// for protocol versions 2.5, 12.0 and 12.1 the body hash is calculated from the RFC822 body
					bodyHashRFC822 = ActiveSyncConstants.getBodyHashRFC822(body, contentEncoding);
					isBodyInvalid = (0 == bodyHashRFC822);
				}
				else if (isGetRequestBodyDetailsApplicable) {
					// if it was expected to be valid here, but was deemed to be invalid above
					isBodyInvalid = true;
				}
			}
		}
		// For request action 268435456, a filename parameter overrides clientId after the
		// body-derived value above.
		if (268435456L == requestAction && null != fileName) {
			clientId = fileName;
		}
		// An explicit orig parameter, or an "sp" set by calculateSyncWait, is kept. Otherwise "dp"
		// goes to action 64 with Fetch, ItemOperations, SendMail, SmartForward, SmartReply or a
		// Sync without getChanges, and to actions 268435456 and 536870912. Everything else gets
		// "dm".
		if (null == syncOriginator) {
			if ((64L == requestAction) &&
				 (("Fetch".equals(command)) ||
				  ("ItemOperations".equals(command)) ||
				  ("SendMail".equals(command)) ||
				  ("SmartForward".equals(command)) ||
				  ("SmartReply".equals(command)) ||
				  ("Sync".equals(command) && !getChanges))) {
				syncOriginator = "dp";
			}
			else if ((268435456L == requestAction) || (536870912L == requestAction)) {
				syncOriginator = "dp";
			}
			else {
				syncOriginator = "dm";
			}
		}
		// logKey is recomputed unless it is already set and the request was already logged, so a
		// logged key is not changed afterwards. The command device type is used when its specific
		// type is non-zero.
		if ( (null == logKey)  || logKey.isEmpty() || (!isRequestLoggedAlready) ) {
			logKey = super.calculateLogKey(requestAction, syncSessionId, command, collectionId,
										   ((0 == cmdDeviceType.getSpecificDeviceType()) ? deviceType : cmdDeviceType),
										   bodyHashRFC822, clientId, syncKey, nameLookupQuery, attachmentName);
		}
		// operationKey is computed only once; later calls keep the first value.
		if ((null == operationKey) || operationKey.isEmpty()) {
			operationKey = super.calculateOperationKey(userId, userIdDelegate, deviceId,
					((0 == cmdDeviceType.getSpecificDeviceType()) ? deviceType : cmdDeviceType),
					requestAction, command, collectionId, bodyHashRFC822, clientId, attachmentName);
		}
		// httpKey falls back to operationKey only when no key came with the request.
		if (null == httpKey) {
			// default the http key to the operation key
			httpKey = operationKey;
		}

	}	// end calculateValues()


	/** calculate the client operation key without the collection id */
	final public String calculateOperationKeyWithoutCollectionId(String _command) {
		// Takes the same inputs as the operation key in calculateValues, but with a
		// caller-supplied command and null in place of collectionId.
		return super.calculateOperationKey(userId, userIdDelegate, deviceId,
				((0 == cmdDeviceType.getSpecificDeviceType()) ? deviceType : cmdDeviceType),
				requestAction, _command, null, bodyHashRFC822, clientId, attachmentName);
	}


	/** calculate the sync wait and its divisor from the wait (minutes) or heartbeat interval (seconds) */
	final public void calculateSyncWait(String _syncWait, String _syncHeartbeatInterval) {
		// A wait value is in minutes and wins over the heartbeat, which is in seconds. Whenever
		// either is given, syncWait ends in seconds and syncWait/syncWaitDivisor gives back the
		// client's unit: "15" gives 900 with divisor 60, and heartbeat "480" gives 480 with
		// divisor 1.
		if ((null != _syncWait) && (!_syncWait.isEmpty())) {
			syncWaitDivisor = 60;
			// A non-numeric value makes Integer.parseInt throw NumberFormatException to the
			// caller. With both inputs empty, the fields keep their values.
			syncWait = Integer.parseInt(_syncWait) * 60;
			syncOriginator = "sp";
		}
		else if ((null != _syncHeartbeatInterval) && (!_syncHeartbeatInterval.isEmpty())) {
			syncWaitDivisor = 1;
			syncWait = Integer.parseInt(_syncHeartbeatInterval);
			syncOriginator = "sp";
		}
	}


	/** decompress deflate or gzip data; returns null for other encodings */
	public static byte[] decompressData(byte[] inputBytes, int length, String encoding) throws IOException {

		// Returns null rather than throwing when the input or encoding is null, or when the
		// encoding is neither deflate nor gzip (compared ignoring case). Read errors from the
		// stream propagate as IOException.
		byte[] rv = null;
		if ((null == inputBytes) || (null == encoding)) {
			return rv;
		}
		if ( (! ("deflate".equalsIgnoreCase(encoding) || "gzip".equalsIgnoreCase(encoding))) ) {
			return rv;
		}

		InputStream in;
		// deflate uses InflaterInputStream with its default zlib-wrapped format; gzip uses
		// GZIPInputStream.
		if ("deflate".equalsIgnoreCase(encoding)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"decompressData",
						1553,
						0,
						"input (" + inputBytes.length + " bytes) is compressed using deflate");
			}
			in = new InflaterInputStream(new ByteArrayInputStream(inputBytes));
		}
		else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"decompressData",
						1558,
						0,
						"input (" + inputBytes.length + " bytes) is compressed using gzip");
			}
			in = new GZIPInputStream(new ByteArrayInputStream(inputBytes));
		}

		// create byte array output stream starting with a buffer size based on the content length, if provided
		ByteArrayOutputStream baos = null;
		// length is only a size hint: the starting buffer is twice the given length, or 8196 bytes
		// when the length is not positive, and it grows as needed.
		if (length > 0) {
			baos = new ByteArrayOutputStream(length*2);
		} else {
			baos = new ByteArrayOutputStream(8196);
		}

		byte[] buf = new byte[8196]; // read a chunk at a time
		// Reads in 8196-byte chunks until read returns -1, then returns everything collected.
		while (true) {
			int count = in.read(buf);
			if (count < 0) {
				baos.close();
				rv = baos.toByteArray();
				break;
			}
			baos.write(buf, 0, count);
		}

		return rv;

	}	// end decompressData


	/**
	 * Applies one name/value pair, matched case-sensitively, using the same parsing and checks as
	 * the constructors. Most values are HTML-escaped, while password values, problemText and
	 * userIdDelegate are stored as given. Unknown names are checked against
	 * NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX.
	 */
	public final void setParam(String key, String value) {
		String outValue = value;
		if ("address".equals(key)) {
			address = StringEscapeUtils.escapeHtml(value);
		}
		else if ("appName".equals(key)) {
			appName = StringEscapeUtils.escapeHtml(value);
		}
		else if ("deviceType".equals(key)) {
			calculateCmdDeviceType(value);
		}
		else if ("userId".equals(key)) {
			cmdUserId = StringEscapeUtils.escapeHtml(value);
		}
		else if ("userIdDelegate".equals(key)) {
			// The raw value is stored first, then checkUserIdDelegate Base64-decodes it in place.
			userIdDelegate = value;
			checkUserIdDelegate();
		}
		else if ("cmd".equals(key)) {
			command = StringEscapeUtils.escapeHtml(value);
		}
		else if ("deviceId".equals(key)) {
			deviceId = calculateSafeDeviceId(StringEscapeUtils.escapeHtml(value), "deviceId");
		}
		else if ("end".equals(key)) {
			end = StringEscapeUtils.escapeHtml(value);
		}
		else if ("endtime".equals(key)) {
			endTime = StringEscapeUtils.escapeHtml(value);
		}
		else if ("filename".equals(key)) {
			fileName = StringEscapeUtils.escapeHtml(value);
		}
		else if ("flags".equals(key)) {
			calculateFlags(value);
		}
		else if ("formSubmitCancel".equals(key)) {
			formSubmitCancel = StringEscapeUtils.escapeHtml(value);
		}
		else if ("formSubmitOK".equals(key)) {
			formSubmitOK = StringEscapeUtils.escapeHtml(value);
		}
		else if ("nameLookupQuery".equals(key)) {
			nameLookupQuery = StringEscapeUtils.escapeHtml(value);
		}
		else if ("nameLookupFormat".equals(key)) {
			nameLookupFormat = StringEscapeUtils.escapeHtml(value);
		}
		else if ("newDeviceId".equals(key)) {
			newDeviceId = calculateSafeDeviceId(StringEscapeUtils.escapeHtml(value), "newDeviceId");
		}
		else if ("nonce".equals(key)) {
			nonce = StringEscapeUtils.escapeHtml(value);
		}
		else if ("oldDeviceId".equals(key)) {
			oldDeviceId = calculateSafeDeviceId(StringEscapeUtils.escapeHtml(value), "oldDeviceId");
		}
		else if ("password".equals(key)) {
			password = value;
			outValue = obfuscateString(password);
		}
		else if ("passwordNew1".equals(key)) {
			passwordNew1 = value;
			outValue = obfuscateString(passwordNew1);
		}
		else if ("passwordNew2".equals(key)) {
			passwordNew2 = value;
			outValue = obfuscateString(passwordNew2);
		}
		else if ("passwordOld".equals(key)) {
			passwordOld = value;
			outValue = obfuscateString(passwordOld);
		}
		else if ("penc".equals(key)) {
			// penc is decoded immediately and replaces password when the decode succeeds.
			passwordEnc = value;
			calculatePasswordFromPasswordEncoded();
			outValue = obfuscateString(passwordEnc);
		}
		else if ("problemText".equals(key)) {
			problemText = value;
		}
		else if ("recipients".equals(key)) {
			recipients = StringEscapeUtils.escapeHtml(value);
		}
		else if ("redirectCount".equals(key)) {
			// As in the constructors, an unparsable count is ignored and not flagged.
			try {
				if ((null != value) && !value.isEmpty()) {
					redirectCount = Integer.parseInt(value);
				}
			} catch (Exception exc) {}
		}
		else if ("redirectURL".equals(key)) {
			redirectURL = StringEscapeUtils.escapeHtml(value);
			checkRedirectURL();
		}
		else if ("startbyte".equals(key)) {
			startByte = StringEscapeUtils.escapeHtml(value);
		}
		else if ("starttime".equals(key)) {
			startTime = StringEscapeUtils.escapeHtml(value);
		}
		else if ("orig".equals(key)) {
			syncOriginator = StringEscapeUtils.escapeHtml(value);
		}
		else if ("s".equals(key)) {
			syncSessionId = StringEscapeUtils.escapeHtml(value);
		}
		else if ("version".equals(key)) {
			version = StringEscapeUtils.escapeHtml(value);
		}
		else if ("".equals(Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX.getString())) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"setParam",
						1754,
						0,
						"Parameter name " + key + " is unknown and not allowed per the " + Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX.getNotesIniName() + " regular expression value.");
			}
			addInvalidParameter(key);
		}
		else {
			// A null or empty cached pattern counts as no match, so the name is flagged.
			Pattern requestAllowedUnknownParametersPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX, true);
			if ((null != requestAllowedUnknownParametersPattern) &&
					!"".equals(requestAllowedUnknownParametersPattern.pattern()) &&
					requestAllowedUnknownParametersPattern.matcher(key).find()) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"setParam",
							1774,
							0,
							"Parameter name " + key + " is unknown but allowed per the " + Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX.getNotesIniName() + " regular expression value.");
				}
			}
			else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"setParam",
							1767,
							0,
							"Parameter name " + key + " is unknown and not allowed per the " + Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX.getNotesIniName() + " regular expression value.");
				}
				addInvalidParameter(key);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting(
					"com.pelrara.sync.servlet",
					"NTSServletRequestSerializable",
					"setParam",
					1781,
					0,
					key,
					outValue);
		}
	}


	/**
	 * Turns seconds into milliseconds as a long, so "30" gives 30000. Missing and unparsable
	 * values give -1, and an unparsable one is also flagged.
	 * NTS_DEBUG_SERVLET_PARAM_IGNORE_BUSY_SIGNAL_TIMEOUT forces -1 regardless.
	 */
	private void calculateBusySignalTimeout(String busySignalTimeoutStr) {
		// value is in seconds; an invalid value is flagged and results in -1
		if ((null != busySignalTimeoutStr) && !busySignalTimeoutStr.isEmpty()) {
			try {
				this.busySignalTimeout = 1000 * Long.parseLong(busySignalTimeoutStr);
			} catch (Exception exc) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"calculateBusySignalTimeout",
							1800,
							0,
							"Value for parameter busySignalTimeout is invalid: " + busySignalTimeoutStr,
							exc);
				}
				addInvalidParameter("busySignalTimeout");
				this.busySignalTimeout = -1;
			}
		}
		else {
			this.busySignalTimeout = -1;
		}
		if ((-1 != busySignalTimeout) &&
			Configuration.NTS_DEBUG_SERVLET_PARAM_IGNORE_BUSY_SIGNAL_TIMEOUT.getBoolean()) {
			this.busySignalTimeout = -1; // debug setting to ignore the busy signal timeout
		}
	}


	/** calculate the command device type from a number or a device name */
	private void calculateCmdDeviceType(String cmdDeviceTypeStr) {
		// A number is used directly as the type id. Other text is looked up as a name with
		// DeviceTypeConstants.li_deviceNameToId, where -1 gives type 0. Empty or missing input
		// also gives type 0.
		if ((null != cmdDeviceTypeStr) && !cmdDeviceTypeStr.isEmpty()) {
			try {
				this.cmdDeviceType = new DeviceType(Integer.parseInt(cmdDeviceTypeStr));
			} catch (Exception exc) {
				// could be a name, so try to look it up in the table
				int devIdFromName = DeviceTypeConstants.li_deviceNameToId(cmdDeviceTypeStr);
				// An unknown name is flagged only when requestURI is set and lacks
				// ActiveSyncConstants.URI_LC. With requestURI null, as on an instance built
				// without a request, nothing is flagged.
				if (-1 == devIdFromName) {
					// not flagged for ActiveSync URIs
					if ((null != requestURI) && !requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning(
									"com.pelrara.sync.servlet",
									"NTSServletRequestSerializable",
									"calculateCmdDeviceType",
									1850,
									0,
									"Value for parameter deviceType is invalid: " + cmdDeviceTypeStr,
									exc);
						}
						addInvalidParameter("deviceType");
					}
					this.cmdDeviceType = new DeviceType(0);
				}
				else {
					this.cmdDeviceType = new DeviceType(devIdFromName);
				}
			}
		}
		else {
			this.cmdDeviceType = new DeviceType(0);
		}
	}


	/**
	 * Works like the busy-signal timeout, except that a missing value leaves delay as it was. A
	 * present value is seconds times 1000, so "5" gives 5000; an unparsable one gives -1 and is
	 * flagged.
	 */
	private void calculateDelay(String delayStr) {
		// value is in seconds; an invalid value is flagged and results in -1
		if ((null != delayStr) && !delayStr.isEmpty()) {
			try {
				this.delay = 1000 * Integer.parseInt(delayStr);
			} catch (Exception exc) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"calculateDelay",
							1883,
							0,
							"Value for parameter delay is invalid: " + delayStr,
							exc);
				}
				addInvalidParameter("delay");
				this.delay = -1;
			}
		}
	}


	/**
	 * Replaces every comma and semicolon with an underscore, so ab,c;d becomes ab_c_d, and flags
	 * parameterName when anything changed. A null id passes through as null.
	 */
	private String calculateSafeDeviceId(String devId, String parameterName) {
		if (null == devId) {
			return null;
		}
		String deviceIdSafe = devId.replaceAll(",", "_").replaceAll(";", "_");
		if (!devId.equals(deviceIdSafe)) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning(
						"com.pelrara.sync.servlet",
						"NTSServletRequestSerializable",
						"calculateSafeDeviceId",
						1911,
						0,
						"Value for parameter " + parameterName + " is invalid: " + devId);
			}
			addInvalidParameter(parameterName);
			return deviceIdSafe; // the id with , and ; replaced
		}
		return devId; // the original id is safe
	}


	/** decode the change flags from the flags parameter and save them into the flags field of this request object */
	private void calculateFlags(String flagsStr) {
		// Missing or empty text leaves flags unchanged. Text that convert2CharStringsToBytes
		// cannot turn into at least one byte is flagged, and flags again stays as it was.
		if ((null != flagsStr) && !flagsStr.isEmpty()) {
			byte[] flagBytes = Utilities.convert2CharStringsToBytes(flagsStr);
			if ((null != flagBytes) && (0 < flagBytes.length)) {
				flags = ChangeFlags.fromByteArray(flagBytes);
			}
			else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"calculateFlags",
							1935,
							0,
							"Value for parameter flags is invalid: " + flagsStr);
				}
				addInvalidParameter("flags");
			}
		}
	}


	private void calculatePasswordFromPasswordEncoded() {
		if ((null != passwordEnc) && !passwordEnc.isEmpty()) {
			try {
				password = new String(Base64.decode(passwordEnc), "UTF-8");
				if (null == password || password.isEmpty()) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning(
								"com.pelrara.sync.servlet",
								"NTSServletRequestSerializable",
								"calculatePasswordFromPasswordEncoded",
								1960,
								0,
								"Value for parameter penc is invalid: " + obfuscateString(passwordEnc));
					}
					addInvalidParameter("penc");
				}
			} catch (Exception exc) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"calculatePasswordFromPasswordEncoded",
							1967,
							0,
							"Value for parameter penc is invalid: " + obfuscateString(passwordEnc),
							exc);
				}
				addInvalidParameter("penc");
			}
		}
	}


	/**
	 * Rejects redirectURL in two steps: first if getSafeURLValue returns anything different from
	 * it, then if isSafeRedirectURL refuses it. In either case the parameter is flagged and the
	 * field set to null.
	 */
	private void checkRedirectURL() {
		if ((null != redirectURL) && !redirectURL.isEmpty()) {
			String redirectURLSafe = DominoConfig.getSafeURLValue(redirectURL);
			if (!redirectURL.equals(redirectURLSafe)) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"checkRedirectURL",
							1986,
							0,
							"Value for parameter redirectURL will be ignored because it was determined to contain unsafe characters and may indicate an XSS attack: " + redirectURL);
				}
				addInvalidParameter("redirectURL");
				redirectURL = null; // prevent use of this value going forward
			}
			else if (!DominoConfig.isSafeRedirectURL(redirectURL)) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"checkRedirectURL",
							1994,
							0,
							"Value for parameter redirectURL will be ignored because it was determined to have an unsafe destination and may indicate an XSS attack: " + redirectURL);
				}
				addInvalidParameter("redirectURL");
				redirectURL = null; // prevent use of this value going forward
			}
		}
	}


	/** extract the user name from a Basic Authorization header value */
	private void calculateUser() {
		// Expects "Basic " followed by Base64 credentials, decoded with the platform charset. The
		// part before the first colon becomes user, so user1:pw gives user1. No colon, a colon at
		// position 0, a decoding exception or any other scheme sets user to null.
		if (null != user) {
			if (user.startsWith("Basic ")) {
				try {
					user = user.substring(6);
					user = new String(Base64.decode(user));
					int indexColon = user.indexOf(':');
					if (indexColon < 1) {
						user = null;
					}
					else {
						user = user.substring(0, indexColon);
						user = user.trim(); // get rid of extra whitespace before and after the value
						// HTML escaping turns characters such as < and & into entities before the
						// name is stored and later logged.
						user = StringEscapeUtils.escapeHtml(user);
					}
				} catch (Exception exc) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.servlet",
								"NTSServletRequestSerializable",
								"calculateUser",
								2029,
								0,
								"Exception trying to get the user from the Authorization header",
								exc);
					}
					user = null;
				}
			}
			else {
				user = null;
			}
		}
	}


	/**
	 * Decodes a non-empty userIdDelegate parameter from Base64 as UTF-8; an undecodable value is
	 * flagged and cleared, and an empty result is flagged but kept. If nothing usable remains and
	 * requestURI contains /delegate in any case, the id is taken from the path. A path that yields
	 * none is flagged as RequestURIForDelegation.
	 */
	private void checkUserIdDelegate() {
		if ((null != userIdDelegate) && !userIdDelegate.isEmpty()) {
			try {
				userIdDelegate = new String(Base64.decode(userIdDelegate), "UTF-8");
				if (null == userIdDelegate || userIdDelegate.isEmpty()) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning(
								"com.pelrara.sync.servlet",
								"NTSServletRequestSerializable",
								"checkUserIdDelegate",
								2052,
								0,
								"Value for parameter userIdDelegate is invalid: " + userIdDelegate);
					}
					addInvalidParameter("userIdDelegate");
				}
			} catch (Exception exc) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"checkUserIdDelegate",
							2059,
							0,
							"Value for parameter userIdDelegate is invalid: " + userIdDelegate,
							exc);
				}
				addInvalidParameter("userIdDelegate");
				userIdDelegate = null;
			}
		}
		if (((null == userIdDelegate) || userIdDelegate.isEmpty()) && ((null != requestURI) && requestURI.toLowerCase(Locale.ENGLISH).contains("/delegate")) ) {
			// no userIdDelegate was specified as a parameter, so check
			// for a user after /delegate in the request URI
			userIdDelegate = handleDelegateRequestURI(requestURI);
			if (null == userIdDelegate) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							"NTSServletRequestSerializable",
							"checkUserIdDelegate",
							2072,
							0,
							"The request URI " + requestURI + " for delegation is invalid: " + requestURI);
				}
				addInvalidParameter("RequestURIForDelegation");
			}
		}
	}

	/** return false for null, empty, random, "null" and (unless isStarSpecific) "*" device ids */
	public static boolean isDeviceIdSpecific(String deviceId, boolean isStarSpecific) {
		// Examples: null, "", "RaNd123" and "null" give false, "*" gives the value of
		// isStarSpecific, and "abc" gives true.
		return ((null != deviceId) &&
		   !deviceId.isEmpty() &&
		   !deviceId.startsWith(RANDOM_DEVICE_ID_PREFIX) &&
		   (isStarSpecific || !("*").equals(deviceId)) &&
		   !("null").equals(deviceId));
	}

	public boolean isFormatXML() {
		return ("xml".equalsIgnoreCase(format));
	}

	/**
	 * Text is the default: null, empty or "text" in any case. "xml" makes isFormatXML true
	 * instead, and any other value makes both false.
	 */
	public boolean isFormatText() {
		return ((null == format) || format.isEmpty() || ("text".equalsIgnoreCase(format)));
	}

	/** return true if the device id is not null or empty and does not start with 'RaNd' */
	public boolean hasValidDeviceId() {
		// Looser than isDeviceIdSpecific: "*" and "null" count as valid here, and only null, empty
		// and RaNd-prefixed ids do not.
		return ((deviceId != null) && !deviceId.isEmpty() && !deviceId.startsWith(RANDOM_DEVICE_ID_PREFIX));
	}


	/** clear fields that cannot be serialized */
	public void clearNonSerializables() {
		// Only these three reference fields are dropped; headers, flags and body are left in
		// place.
		bodyDoc = null;
		bodyReqInfo = null;
		connectionRegistered = null;
	}


	/**
	 * return the contents as a string
	 */
	@Override
	public String toString() {
		// 2048 is only the starting capacity of the builder.
		StringBuilder sb = new StringBuilder(2048);
		appendToString(sb);
		return sb.toString();
	}


	/**
	 * append the contents as a string
	 */
	public void appendToString(StringBuilder sb) {
		// Booleans appear only when true, and most numbers only when non-zero, or positive for
		// busySignalTimeout and delay. Type fields appear only when their specific type is
		// non-zero.
		sb.append(TO_STRING_CLASS_NAME);
		baseLength = sb.length(); // save to be able to test later for if any fields were appended (by adding the separator before the fields)
		addToStringField(sb, "accept", accept, false);
		addToStringField(sb, "acceptEncoding", acceptEncoding, false);
		if (this.acceptMultiPart) {
			addToStringField(sb, "acceptMultiPart", acceptMultiPart, false);
		}
		addToStringField(sb, "address", address, false);
		addToStringField(sb, "app", TravelerServletUtil.getMoreString(this.app), false);
		addToStringField(sb, "appName", appName, false);
		addToStringField(sb, "attachmentName", attachmentName, false);
		// The body entry is written directly, so the separator is added by hand, and only when a
		// field already follows the class name.
		if (baseLength < sb.length()) {
			sb.append(", ");
		}
		// Only the body's length is shown, never its bytes.
		if (null == body) {
			sb.append("body=null");
		}
		else {
			sb.append("body=").append(body.length).append(" bytes");
		}
		if (0 != bodyHash) {
			addToStringField(sb, "bodyHash", bodyHash, false);
		}
		if (0 != bodyHashRFC822) {
			addToStringField(sb, "bodyHashRFC822", bodyHashRFC822, false);
		}
		if (this.bodyIsDecompressed) {
			addToStringField(sb, "bodyIsDecompressed", bodyIsDecompressed, false);
		}
		if (0 < busySignalTimeout) {
			addToStringField(sb, "busySignalTimeout", busySignalTimeout, false);
		}
		if (this.clearUserCache) {
			addToStringField(sb, "clearUserCache", clearUserCache, false);
		}
		addToStringField(sb, "clientId", clientId, false);
		addToStringField(sb, "collectionId", TravelerServletUtil.getMoreString(this.collectionId), false);
		addToStringField(sb, "collectionName", TravelerServletUtil.getMoreString(this.collectionName), false);
		if ((null != cmdDeviceType) && (0 != cmdDeviceType.getSpecificDeviceType())) {
			addToStringField(sb, "cmdDeviceType", cmdDeviceType, false);
		}
		addToStringField(sb, "cmdUserId", cmdUserId, false);
		addToStringField(sb, "command", command, false);
		if (this.commands) {
			addToStringField(sb, "commands", commands, false);
		}
		addToStringField(sb, "connectionRegistered", connectionRegistered, false);
		addToStringField(sb, "contentEncoding", contentEncoding, false);
		if (0 != contentLength) {
			addToStringField(sb, "contentLength", contentLength, false);
		}
		addToStringField(sb, "contentType", contentType, false);
		if (0 < delay) {
			addToStringField(sb, "delay", delay, false);
		}
		addToStringField(sb, "deviceId", deviceId, false);
		if ((null != deviceType) && (0 != deviceType.getSpecificDeviceType())) {
			addToStringField(sb, "deviceType", deviceType, false);
		}
		addToStringField(sb, "end", end, false);
		addToStringField(sb, "endTime", endTime, false);
		addToStringField(sb, "fileName", fileName, false);
		if (this.firstMessage) {
			addToStringField(sb, "firstMessage", firstMessage, false);
		}
		addToStringField(sb, "flags", flags, false);
		addToStringField(sb, "formSubmitCancel", formSubmitCancel, false);
		addToStringField(sb, "formSubmitOK", formSubmitOK, false);
		addToStringField(sb, "format", format, false);
		if (this.forwarded) {
			addToStringField(sb, "forwarded", forwarded, false);
		}
		addToStringField(sb, "headers", headersStr, false);
		addToStringField(sb, "hostName", hostName, false);
		addToStringField(sb, "hostPath", hostPath, false);
		addToStringField(sb, "hostPort", hostPort, false);
		addToStringField(sb, "httpKey", httpKey, false);
		if ((null != invalidParameters) && !invalidParameters.isEmpty()) {
			addToStringField(sb, "invalidParameters", invalidParameters, false);
		}
		if (isBodyInvalid) {
			addToStringField(sb, "isBodyInvalid", isBodyInvalid, false);
		}
		if (isConnectionRegistered) {
			addToStringField(sb, "isConnectionRegistered", isConnectionRegistered, false);
		}
		if (isDeviceIdSpecific) {
			addToStringField(sb, "isDeviceIdSpecific", isDeviceIdSpecific, false);
		}
		if (isLocaleDefaulted) {
			addToStringField(sb, "isLocaleDefaulted", isLocaleDefaulted, false);
		}
		if (isRequestLoggedAlready) {
			addToStringField(sb, "isRequestLoggedAlready", isRequestLoggedAlready, false);
		}
		if (isSecure) {
			addToStringField(sb, "isSecure", isSecure, false);
		}
		if (isUserIdNormalized) {
			addToStringField(sb, "isUserIdNormalized", isUserIdNormalized, false);
		}
		if (isWaitedAlready) {
			addToStringField(sb, "isWaitedAlready", isWaitedAlready, false);
		}
		if (isXMLLoggedAlready) {
			addToStringField(sb, "isXMLLoggedAlready", isXMLLoggedAlready, false);
		}
		addToStringField(sb, "itemId", itemId, false);
		addToStringField(sb, "logKey", logKey, false);
		if (-1 != loadBalanceOldServerLid) {
			addToStringField(sb, "loadBalanceOldServerLid", loadBalanceOldServerLid, false);
		}
		if (null != loadBalanceTriedLIDs && !loadBalanceTriedLIDs.isEmpty()) {
			addToStringField(sb, "loadBalanceTriedLIDs", loadBalanceTriedLIDs, false);
		}
		addToStringField(sb, "longId", longId, false);
		addToStringField(sb, "method", method, false);
		addToStringField(sb, "nameLookupQuery", nameLookupQuery, false);
		addToStringField(sb, "nameLookupFormat", nameLookupFormat, false);
		if (newConnection) {
			addToStringField(sb, "newConnection", newConnection, false);
		}
		addToStringField(sb, "newDeviceId", newDeviceId, false);
		addToStringField(sb, "nonce", nonce, false);
		addToStringField(sb, "occurrence", occurrence, false);
		addToStringField(sb, "oldDeviceId", oldDeviceId, false);
		addToStringField(sb, "operationKey", operationKey, false);
		addToStringField(sb, "parameters", parameters, false);
		addToStringField(sb, "parentId", parentId, false);
		// The five password fields are the only ones passed true as the last argument.
		addToStringField(sb, "password", password, true);
		addToStringField(sb, "passwordNew1", passwordNew1, true);
		addToStringField(sb, "passwordNew2", passwordNew2, true);
		addToStringField(sb, "passwordOld", passwordOld, true);
		addToStringField(sb, "passwordEnc", passwordEnc, true);
		addToStringField(sb, "policyKey", policyKey, false);
		addToStringField(sb, "problemText", problemText, false);
		addToStringField(sb, "protocolVersion", protocolVersion, false);
		if (PushConstants.TYPE_NONE != pushMsgType) {
			addToStringField(sb, "pushMsgType", pushMsgType, false);
		}
		addToStringField(sb, "queryString", queryString, false);
		addToStringField(sb, "recipients", recipients, false);
		if (0 != redirectCount) {
			addToStringField(sb, "redirectCount", redirectCount, false);
		}
		addToStringField(sb, "redirectURL", redirectURL, false);
		addToStringField(sb, "referer", referer, false);
		addToStringField(sb, "refId_RecipientOfSender", refId_RecipientOfSender, false);
		addToStringField(sb, "refId_SenderOfRecipient", refId_SenderOfRecipient, false);
		addToStringField(sb, "remoteAddr", remoteAddr, false);
		addToStringField(sb, "replaceMime", replaceMime, false);
		addToStringField(sb, "replyToIpAddress", replyToIpAddress, false);
		addToStringField(sb, "replyToPortNumber", replyToPortNumber, false);
		// Actions are printed through Actions.getActionsString rather than as raw numbers.
		addToStringField(sb, "requestAction", Actions.getActionsString(requestAction), false);
		addToStringField(sb, "requestActionStr", requestActionStr, false);
		addToStringField(sb, "requestURI", requestURI, false);
		addToStringField(sb, "responseAction", Actions.getActionsString(responseAction), false);
		addToStringField(sb, "roundTripId", roundTripId, false);
		addToStringField(sb, "serverName", serverName, false);
		addToStringField(sb, "startByte", startByte, false);
		addToStringField(sb, "startTime", startTime, false);
		addToStringField(sb, "syncKey", TravelerServletUtil.getMoreString(this.syncKey), false);
		if (this.syncPartial) {
			addToStringField(sb, "syncPartial", syncPartial, false);
		}
		if (0 != this.syncWait) {
			addToStringField(sb, "syncWait", syncWait, false);
			if (1 != this.syncWaitDivisor) {
				addToStringField(sb, "syncWaitDivisor", syncWaitDivisor, false);
			}
		}
		if (this.syncWaitQueued) {
			addToStringField(sb, "syncWaitQueued", syncWaitQueued, false);
		}
		addToStringField(sb, "syncOriginator", syncOriginator, false);
		addToStringField(sb, "syncSessionId", syncSessionId, false);
		// append the elapsed times of the timestamps below relative to the current time
		long currentTime = System.currentTimeMillis();
		// time is printed as milliseconds elapsed until now, followed by getTimeString of the
		// timestamp. The later timestamps are printed as elapsed milliseconds only.
		sb.append(", time=").append(currentTime-this.time).append(' ').append(getTimeString(this.time));
		// Each later timestamp is skipped when it is zero or equals now. Most are also skipped
		// when equal to a related stage's timestamp, so the same number is not repeated.
		if ((0L != this.timeCreated) &&
			(0L != currentTime-this.timeCreated) &&
			(this.timeCreated != this.timeCreationFinished)) {
			sb.append(", timeCreated=").append(currentTime-this.timeCreated);
		}
		if ((0L != this.timeCreationFinished) &&
			(0L != currentTime-this.timeCreationFinished)) {
			sb.append(", timeCreationFinished=").append(currentTime-this.timeCreationFinished);
		}
		if ((0L != this.timeSocketReceived) &&
			(0L != currentTime-this.timeSocketReceived) &&
			(this.timeSocketReceived != this.timeWorkStartedWDelQ)) {
			sb.append(", timeSocketReceived=").append(currentTime-this.timeSocketReceived);
		}
		if ((0L != this.timeWorkStartedWDelQ) &&
			(0L != currentTime-this.timeWorkStartedWDelQ)) {
			sb.append(", timeWorkStartedWDelQ=").append(currentTime-this.timeWorkStartedWDelQ);
		}
		if ((0L != this.timeWorkStartedWS) &&
			(0L != currentTime-this.timeWorkStartedWS) &&
			(this.timeWorkStartedWS != this.timeWorkStartedWDelQ)) {
			sb.append(", timeWorkStartedWS=").append(currentTime-this.timeWorkStartedWS);
		}
		if ((0L != this.timeWorkStartedWD) &&
			(0L != currentTime-this.timeWorkStartedWD) &&
			(this.timeWorkStartedWD != this.timeWorkStartedWS)) {
			sb.append(", timeWorkStartedWD=").append(currentTime-this.timeWorkStartedWD);
		}
		// The value from ThreadPool's getCurrentTimeRunningSinceLastRunnable is appended only when
		// non-zero.
		long timeCurrentThread = ThreadPool.getInstance().getCurrentTimeRunningSinceLastRunnable();
		if (0 != timeCurrentThread) {
			sb.append(", timeCurrentThread=").append(timeCurrentThread);
		}
		addToStringField(sb, "user", user, false);
		addToStringField(sb, "userAgent", userAgent, false);
		addToStringField(sb, "userAgentCPU", userAgentCPU, false);
		addToStringField(sb, "userAgentOS", userAgentOS, false);
		addToStringField(sb, "userLocale", userLocale, false);
		addToStringField(sb, "userId", userId, false);
		addToStringField(sb, "userIdDelegate", userIdDelegate, false);
		addToStringField(sb, "version", version, false);
		addToStringField(sb, "xSupportsMonitorNotMe", xSupportsMonitorNotMe, false);
		addToStringField(sb, "xTravelerTakeMonitor", xTravelerTakeMonitor, false);
	}

}	// end class NTSServletRequestSerializable
