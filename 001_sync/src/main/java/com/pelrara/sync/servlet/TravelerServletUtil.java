/*
 * Holds the servlet's shared request-parameter names, HTTP header names and values, content types
 * and static helpers used while serving requests. Parameter and header lookups try the exact name
 * first, then scan all names case-insensitively, and return the first non-null value, trimmed and
 * optionally HTML-escaped. The same lookup runs on a live HttpServletRequest or on the maps inside
 * a serializable request copy, and the locale helpers build on it by reading Accept-Language as a
 * header and then as a parameter. The logging helpers turn a request or response into a one-line
 * summary for the console and the fine log. The ACL helpers open LotusTraveler.nsf through the
 * Notes session attached to the current dispatch thread and check the effective user's access, and
 * the remaining helpers rename the thread, start the persistent store, and add a failover header.
 */
package com.pelrara.sync.servlet;

import com.ibm.domino.das.service.RestService;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSServerRoles;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.ThreadNamer;
import com.pelrara.sync.util.Version;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility holder: every member is static, and the private constructor below stops anyone from
 * creating an instance.
 */
public final class TravelerServletUtil {
	public static final String SERVLET_NAME = "Traveler";
	public static final String INIT_PARAM_NAME_INIT_LOGGING = "initlogging";

	/**
	 * The reference is final, but the list is an ordinary ArrayList that callers can still change;
	 * the static block seeds it with its only entry, the logging init parameter name.
	 */
	public static final List<String> listServletValidInitParamNames = new ArrayList<String>();
	static {
		listServletValidInitParamNames.add(INIT_PARAM_NAME_INIT_LOGGING);
	}

	/**
	 * Request parameter names. Some use mixed case, such as "AttachmentName" and "User", so
	 * callers usually read them through getParameterIgnoreCase, which also matches a differently
	 * cased name sent by a client.
	 */
	public static final String SERVLET_PARAM_NAME_ACTION = "action";
	public static final String SERVLET_PARAM_NAME_ADDRESS = "address";
	public static final String SERVLET_PARAM_NAME_APP_NAME = "appName";
	public static final String SERVLET_PARAM_NAME_ATTACHMENT_NAME = "AttachmentName";
	public static final String SERVLET_PARAM_NAME_BUSY_SIGNAL_TIMEOUT = "busySignalTimeout";
	public static final String SERVLET_PARAM_NAME_CMD = "cmd";
	public static final String SERVLET_PARAM_NAME_CONFIG = "config";
	public static final String SERVLET_PARAM_NAME_DELAY = "delay";
	public static final String SERVLET_PARAM_NAME_DEVICEID = "deviceId";
	public static final String SERVLET_PARAM_NAME_DEVICE_TYPE = "deviceType";
	public static final String SERVLET_PARAM_NAME_END = "end";
	public static final String SERVLET_PARAM_NAME_ENDTIME = "endtime";
	public static final String SERVLET_PARAM_NAME_FILENAME = "filename";
	public static final String SERVLET_PARAM_NAME_FLAGS = "flags";
	public static final String SERVLET_PARAM_NAME_FORM_SUBMIT_CANCEL = "formSubmitCancel";
	public static final String SERVLET_PARAM_NAME_FORM_SUBMIT_OK = "formSubmitOK";
	public static final String SERVLET_PARAM_NAME_FORMAT = "format";
	public static final String SERVLET_PARAM_NAME_NAME_LOOKUP_QUERY = "nameLookupQuery";
	public static final String SERVLET_PARAM_NAME_NAME_LOOKUP_FORMAT = "nameLookupFormat";
	public static final String SERVLET_PARAM_NAME_NEWDEVICEID = "newDeviceId";
	public static final String SERVLET_PARAM_NAME_NONCE = "nonce";
	public static final String SERVLET_PARAM_NAME_OLDDEVICEID = "oldDeviceId";
	public static final String SERVLET_PARAM_NAME_PARAMETERS = "parameters";
	public static final String SERVLET_PARAM_NAME_PASSWORD = "password";
	public static final String SERVLET_PARAM_NAME_PASSWORD_NEW1 = "passwordNew1";
	public static final String SERVLET_PARAM_NAME_PASSWORD_NEW2 = "passwordNew2";
	public static final String SERVLET_PARAM_NAME_PASSWORD_OLD = "passwordOld";
	public static final String SERVLET_PARAM_NAME_PASSWORD_ENCODED = "penc";
	public static final String SERVLET_PARAM_NAME_PROBLEM_TEXT = "problemText";
	public static final String SERVLET_PARAM_NAME_RECIPIENTS = "recipients";
	public static final String SERVLET_PARAM_NAME_REDIRECT_COUNT = "redirectCount";
	public static final String SERVLET_PARAM_NAME_REDIRECT_URL = "redirectURL";
	public static final String SERVLET_PARAM_NAME_STARTBYTE = "startbyte";
	public static final String SERVLET_PARAM_NAME_STARTTIME = "starttime";
	public static final String SERVLET_PARAM_NAME_SYNC_ORIGINATOR = "orig";
	public static final String SERVLET_PARAM_NAME_SYNC_SESSION = "s";
	public static final String SERVLET_PARAM_NAME_USER = "User";
	public static final String SERVLET_PARAM_NAME_USERID = "userId";
	public static final String SERVLET_PARAM_NAME_USERID_DELEGATE = "userIdDelegate";
	public static final String SERVLET_PARAM_NAME_VERSION = "version";

	/**
	 * The two accepted values of the format parameter.
	 */
	public static final String SERVLET_PARAM_VALUE_FORMAT_TEXT = "text";
	public static final String SERVLET_PARAM_VALUE_FORMAT_XML = "xml";

	/**
	 * Charset names for encoding and decoding; ENC_ISO_8859_1 uses Java's historical name
	 * "ISO8859_1", which the standard library resolves to the same charset as "ISO-8859-1".
	 */
	public static final String ENC_UTF_8 = "UTF-8";
	public static final String ENC_ISO_8859_1 = "ISO8859_1";

	public static final String URI_DELEGATE = "/delegate";

	/**
	 * Standard HTTP header names; read them through getHeaderIgnoreCase so that a lookup still
	 * succeeds when the client's casing differs.
	 */
	public static final String HTTP_HEADER_ACCEPT = "Accept";
	public static final String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	public static final String HTTP_HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_HEADER_COOKIE = "Cookie";
	public static final String HTTP_HEADER_LOCATION = "Location";
	public static final String HTTP_HEADER_REFERER = "Referer";
	public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
	public static final String HTTP_HEADER_SET_COOKIE_FAILOVER = "Set-Cookie-Failover";
	public static final String HTTP_HEADER_SET_COOKIE_TRAVELER = "Set-Cookie-Traveler";
	public static final String HTTP_HEADER_STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
	public static final String HTTP_HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

	public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	public static final String HTTP_HEADER_USER_AGENT_OS = "UA-OS";
	public static final String HTTP_HEADER_USER_AGENT_CPU = "UA-CPU";
	public static final String HTTP_HEADER_VIA = "Via";

	/**
	 * A prefix rather than a whole header name; it ends with a hyphen so that a suffix can be
	 * appended to form the full name.
	 */
	public static final String HTTP_HEADER_X_HCL_TRAVELER_TS_PREFIX = "X-HCL-TRAVELER-TS-";

	public static final String HTTP_HEADER_X_IBM_BUSY_SIGNAL = "X-IBM-BusySignal";
	public static final String HTTP_HEADER_X_IBM_CHANGEDEVICEID = "X-IBM-CHANGEDEVICEID";
	public static final String HTTP_HEADER_X_IBM_ESS_RESPONSETIME = "X-IBM-ESS-RESPONSETIME";
	public static final String HTTP_HEADER_X_IBM_GETSTATUS = "X-IBM-GETSTATUS";
	public static final String HTTP_HEADER_X_IBM_GENERATEDEVICECONFIG = "X-IBM-GENERATEDEVICECONFIG";
	public static final String HTTP_HEADER_X_IBM_PW_EXPIRATION = "X-IBM-PW-EXPIRATION";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_AFS_CALENDAR = "X-IBM-TRAVELER-AFS-CALENDAR";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_AFS_MAIL = "X-IBM-TRAVELER-AFS-MAIL";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_COMMANDS = "X-IBM-TRAVELER-COMMANDS";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_ERROR_MESSAGE = "X-IBM-TRAVELER-ERROR-MESSAGE";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_HOST = "X-IBM-TRAVELER-HOST";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_HTTP_TIME = "X-IBM-TRAVELER-HTTP-TIME";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_MONITOR_LID = "X-IBM-TRAVELER-MONITOR-LID";
	public static final String HTTP_HEADER_X_IBM_TRAVELER_PING = "X-IBM-TRAVELER-PING";

	public static final String HTTP_HEADER_X_IGNORE_FAILOVER = "X-IgnoreFailover";
	public static final String HTTP_HEADER_X_SET_FAILOVER_COOKIE = "X-SetFailoverCookie";
	public static final String HTTP_HEADER_X_SET_FAILOVER_COOKIE_DOMAIN = "X-SetFailoverCookieDomain";
	public static final String HTTP_HEADER_X_SET_FAILOVER_COOKIE_NAME = "X-SetFailoverCookieName";
	public static final String HTTP_HEADER_X_SET_TRAVELER_COOKIE = "X-SetTravelerCookie";
	public static final String HTTP_HEADER_X_SET_TRAVELER_COOKIE_DOMAIN = "X-SetTravelerCookieDomain";
	public static final String HTTP_HEADER_X_SET_TRAVELER_COOKIE_NAME = "X-SetTravelerCookieName";
	public static final String HTTP_HEADER_X_SUPPORTS_MONITOR_NOT_ME = "X-SupportsMonitorNotMe";
	public static final String HTTP_HEADER_X_TRAVELER_PREFERRED_SITE = "X-TravelerPreferredSite";
	public static final String HTTP_HEADER_X_TRAVELER_REQUIRED_SITE = "X-TravelerRequiredSite";
	public static final String HTTP_HEADER_X_TRAVELER_TAKE_MONITOR = "X-TravelerTakeMonitor";

	/**
	 * Token values for the Transfer-Encoding and Content-Encoding headers.
	 */
	public static final String HTTP_HEADER_VALUE_CHUNKED = "chunked";
	public static final String HTTP_HEADER_VALUE_DEFLATE = "deflate";
	public static final String HTTP_HEADER_VALUE_GZIP = "gzip";

	/**
	 * Content-Type values, each in a bare form and a form with an explicit UTF-8 charset
	 * parameter.
	 */
	public static final String HTTP_HEADER_VALUE_TEXT_PLAIN = "text/plain";
	public static final String HTTP_HEADER_VALUE_TEXT_PLAIN_CHARSET_UTF8 = "text/plain; charset=UTF-8";
	public static final String HTTP_HEADER_VALUE_TEXT_HTML = "text/html";
	public static final String HTTP_HEADER_VALUE_TEXT_HTML_CHARSET_UTF8 = "text/html; charset=UTF-8";
	public static final String HTTP_HEADER_VALUE_TEXT_VCARD = "text/x-vcard";
	public static final String HTTP_HEADER_VALUE_TEXT_VCARD_CHARSET_UTF8 = "text/x-vcard; charset=UTF-8";
	public static final String HTTP_HEADER_VALUE_TEXT_XML = "text/xml";
	public static final String HTTP_HEADER_VALUE_TEXT_XML_CHARSET_UTF8 = "text/xml; charset=UTF-8";
	public static final String HTTP_HEADER_VALUE_APPLICATION_JSON = "application/json";
	public static final String HTTP_HEADER_VALUE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String HTTP_HEADER_VALUE_APPLICATION_X_APPLE_ASPEN_CONFIG = "application/x-apple-aspen-config";
	public static final String HTTP_HEADER_VALUE_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String HTTP_HEADER_VALUE_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String HTTP_HEADER_VALUE_MS_SERVER_ACTIVESYNC = "8.1";
	/**
	 * The status headers carry their codes as strings, so the values are compared and set as text
	 * and not as ints.
	 */
	public static final String HTTP_HEADER_VALUE_X_IBM_GETSTATUS_AVAILABLE = "0";
	public static final String HTTP_HEADER_VALUE_X_IBM_GETSTATUS_NOT_AVAILABLE = "1";
	public static final String HTTP_HEADER_VALUE_X_IBM_GENERATEDEVICECONFIG_NOERROR = "0";
	public static final String HTTP_HEADER_VALUE_X_IBM_GENERATEDEVICECONFIG_ERROR = "1";
	public static final String HTTP_HEADER_VALUE_X_IBM_TRAVELER_PING_NOERROR = "0";
	public static final String HTTP_HEADER_VALUE_X_IBM_TRAVELER_PING_ERROR_SHUTDOWN = "1";
	public static final String HTTP_HEADER_VALUE_X_IBM_TRAVELER_PING_ERROR_ACTION_DISABLED = "2";
	public static final String HTTP_HEADER_VALUE_LLN2_FAILOVER  = "LLN2Failover";
	public static final String HTTP_HEADER_VALUE_LLN2_TRAVELER_COOKIE = "LLN2TravelerCookie";
	public static final String HTTP_HEADER_VALUE_BSS_IDS_COOKIE = "ids";
	public static final String HTTP_HEADER_VALUE_X_IGNORE_FAILOVER  = "true";
	public static final String HTTP_HEADER_VALUE_X_SUPPORTS_MONITOR_NOT_ME_TRUE = "1";
	public static final String HTTP_HEADER_VALUE_X_TRAVELER_TAKE_MONITOR_TRUE = "1";

	/**
	 * 256 * 1024 = 262144 bytes.
	 */
	public static final int MAX_BUFFER_SIZE = 256 * 1024; // 256K

	public static final String WORKSPACE_TITLE = "IBM Traveler REST Service";

	public static final String LINK_REL_SELF = "self";
	public static final String LINK_REL_ALTERNATE = "alternate";

	public static final String URL_PARAM_FORMAT = "alt";
	/**
	 * Built by concatenation, so it evaluates to "alt=atom", a ready-made query-string fragment.
	 */
	public static final String URL_PARAM_FORMAT_ATOM = URL_PARAM_FORMAT + "=atom";

	/**
	 * Non-final and shared by every caller of the class, so all code that uses it sees the same
	 * list instance.
	 */
	public static List<String> listServerConfigsReceivedFromTraveler = new ArrayList<String>();

	private TravelerServletUtil() {
		// no instances
	}

	/**
	 * Returns the trimmed value of the named request parameter, HTML-escaped when bHTMLEscapeData
	 * is true, or null when the request or name is null or nothing matches. Example: for parmName
	 * "deviceId" and a request carrying "DeviceID= abc ", the exact lookup yields null, the scan
	 * then finds "DeviceID", and the method returns "abc".
	 */
	public static final String getParameterIgnoreCase(final HttpServletRequest req, final String parmName, final boolean bHTMLEscapeData) {
		if (null == req || null == parmName) {
			return null;
		}

		// first look for an exact match
		try {
			// getParameter gives only the first value of a multi-valued parameter, so any later
			// values are ignored here and in the scan below.
			String s = req.getParameter(parmName);
			if (null != s) {
				// Trimming happens before escaping, so " <a> " comes back as "&lt;a&gt;" without
				// surrounding spaces.
				s = s.trim();
				return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(s) : s;
			}
		} catch (Exception e) {
			// A failure in the exact lookup is only logged, and control falls through to the
			// case-insensitive scan and does not return.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getParameterIgnoreCase",
					294,
					0,
					"Exception trying to get parameter " + parmName + " from " + req,
					e
				);
			}
		}

		// then look for a case insensitive match
		try {
			// The scan runs only when the exact lookup found no value or threw an exception.
			final Enumeration<String> names = req.getParameterNames();
			if (null == names) {
				return null;
			}

			while (names.hasMoreElements()) {
				final String name = names.nextElement();
				// The first matching name in the container's enumeration order wins. A matching
				// name whose value is null does not end the loop, so a later name that differs
				// only in case can still supply the value.
				if (parmName.equalsIgnoreCase(name)) {
					String s = req.getParameter(name);
					if (null != s) {
						s = s.trim();
						return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(s) : s;
					}
				}
			}
		} catch (Exception e) {
			// A failure during the scan is logged, and the method then returns null.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getParameterIgnoreCase",
					327,
					0,
					"Exception trying to get parameter " + parmName + " from the parameter names from " + req,
					e
				);
			}
		}

		// if we're here we didn't find anything
		return null;
	}

	/**
	 * Same two-phase lookup as getParameterIgnoreCase, applied to request headers; getHeader
	 * returns only the first value of a repeated header.
	 */
	public static final String getHeaderIgnoreCase(final HttpServletRequest req, final String headerName, final boolean bHTMLEscapeData) {
		if (null == req || null == headerName) {
			return null;
		}

		// first look for an exact match
		try {
			String s = req.getHeader(headerName);
			if (null != s) {
				s = s.trim();
				return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(s) : s;
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getHeaderIgnoreCase",
					378,
					0,
					"Exception trying to get header " + headerName + " from " + req,
					e
				);
			}
		}

		// then look for a case insensitive match
		try {
			// The Servlet API allows getHeaderNames to return null when the container does not
			// permit access to headers, and this check covers that case.
			final Enumeration<String> names = req.getHeaderNames();
			if (null == names) {
				return null;
			}

			while (names.hasMoreElements()) {
				final String name = names.nextElement();
				if (headerName.equalsIgnoreCase(name)) {
					String s = req.getHeader(name);
					if (null != s) {
						s = s.trim();
						return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(s) : s;
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getHeaderIgnoreCase",
					411,
					0,
					"Exception trying to get header " + headerName + " from the header names from " + req,
					e
				);
			}
		}

		// if we're here we didn't find anything
		return null;
	}

	/**
	 * Overload for the serializable request copy. It delegates to getValueIgnoreCase on the copy's
	 * parameter map, so the lookup rules match the live-request version.
	 */
	public static final String getParameterIgnoreCase(final NTSServletHttpRequestSerializable ntsHttpReq, final String parmName, final boolean bHTMLEscapeData) {
		if (null == ntsHttpReq || null == parmName) {
			return null;
		}

		return getValueIgnoreCase(ntsHttpReq.mapParameters, parmName, bHTMLEscapeData);
	}

	/**
	 * Unlike the HttpServletRequest overload, this header lookup takes no escape flag and always
	 * passes false, so header values come back trimmed but unescaped.
	 */
	public static final String getHeaderIgnoreCase(final NTSServletHttpRequestSerializable ntsHttpReq, final String parmName) {
		if (null == ntsHttpReq || null == parmName) {
			return null;
		}

		return getValueIgnoreCase(ntsHttpReq.mapHeaders, parmName, false);
	}

	/**
	 * Map-based version of the two-phase lookup. An empty map returns null at once, an exact get
	 * comes first, and then the key set is scanned with equalsIgnoreCase. With several keys that
	 * differ only in case, the map's iteration order decides which value wins.
	 */
	private static final String getValueIgnoreCase(final Map<String, String> map, final String parmName, final boolean bHTMLEscapeData) {
		if (null == map || null == parmName || map.isEmpty()) {
			return null;
		}

		// first look for an exact match
		try {
			String s = map.get(parmName);
			if (null != s) {
				s = s.trim();
				return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(s) : s;
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getValueIgnoreCase",
					466,
					0,
					"Exception trying to get parameter " + parmName + " from " + map,
					e
				);
			}
		}

		// then look for a case insensitive match
		try {
			// Only the scan below needs the key set, and a null key set is treated as no match.
			final Set<String> setKeys = map.keySet();
			if (null == setKeys) {
				return null;
			}

			// The first key that matches and has a non-null value is returned, trimmed and escaped
			// the same way as an exact match.
			for (String key : setKeys) {
				if (parmName.equalsIgnoreCase(key)) {
					final String s = map.get(key);
					if (null != s) {
						final String sT = s.trim();
						return bHTMLEscapeData ? StringEscapeUtils.escapeHtml(sT) : sT;
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"getValueIgnoreCase",
					498,
					0,
					"Exception trying to get parameter " + parmName + " from the parameter names from " + map,
					e
				);
			}
		}

		// if we're here we didn't find anything
		return null;
	}

	/**
	 * Return the Locale of the request header Accept-Language if present
	 * or null if request is null
	 *
	 * @param req HTTP Servlet request object
	 * @return Locale of the request header Accept-Language if present
	 *         or null if request is null
	 * 
	 */
	public static Locale getRequestLocale(HttpServletRequest req) {
		// Stays null when the request is null or when neither a header nor a parameter named
		// Accept-Language is present.
		Locale userLoc = null;
		if (null == req) {
			return userLoc;
		}

		// The header value is read unescaped, but the fallback parameter below is read with HTML
		// escaping on, so the two sources can give SyncLocale different text for the same input.
		String acceptLang = getHeaderIgnoreCase(req, HTTP_HEADER_ACCEPT_LANGUAGE, false);
		if (null == acceptLang) {
			// fall back to looking for parameters
			acceptLang = getParameterIgnoreCase(req, HTTP_HEADER_ACCEPT_LANGUAGE, true);
		}

		if (null != acceptLang) {
			// The parse result is returned as is, including null if SyncLocale produces no locale.
			userLoc = SyncLocale.getLocaleFromString(acceptLang);
		}

		// At FINEST, the raw Accept-Language text and the resulting locale are logged together,
		// which shows how a given string was parsed.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting(
				"com.pelrara.sync.servlet",
				TravelerServletUtil.class.getSimpleName(),
				"getRequestLocale",
				537,
				0,
				HTTP_HEADER_ACCEPT_LANGUAGE + ": " + acceptLang,
				"Calculated User Locale: " + userLoc
			);
		}
		return userLoc;
	}

	/**
	 * Return the Locale of the request header Accept-Language if present
	 * or null if request is null
	 *
	 * @param ntssHttpReq NTS Servlet serialisable object containing an HTTP Servlet request
	 * @return Locale of the request header Accept-Language if present
	 *         or null if request is null
	 * 
	 */
	public static Locale getRequestLocale(NTSServletHttpRequestSerializable ntssHttpReq) {
		// Same flow as the HttpServletRequest version, but it reads the copy's header and
		// parameter maps through getValueIgnoreCase.
		Locale userLoc = null;
		if (null == ntssHttpReq) {
			return userLoc;
		}

		// On this path the header lookup never escapes, while the parameter fallback escapes, the
		// same split as in the live-request version.
		String acceptLang = getHeaderIgnoreCase(ntssHttpReq, HTTP_HEADER_ACCEPT_LANGUAGE);
		if (null == acceptLang) {
			// fall back to looking for parameters
			acceptLang = getParameterIgnoreCase(ntssHttpReq, HTTP_HEADER_ACCEPT_LANGUAGE, true);
		}

		if (null != acceptLang) {
			userLoc = SyncLocale.getLocaleFromString(acceptLang);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting(
				"com.pelrara.sync.servlet",
				TravelerServletUtil.class.getSimpleName(),
				"getRequestLocale",
				565,
				0,
				HTTP_HEADER_ACCEPT_LANGUAGE + ": " + acceptLang,
				"Calculated User Locale: " + userLoc
			);
		}
		return userLoc;
	}

	/**
	 * Logs a one-line summary of an incoming request at most once. After output,
	 * isRequestLoggedAlready is set, and later calls for the same request return at once.
	 */
	protected static void printRequest(NTSServletRequestSerializable sRequest, boolean isIncludeDetails) {
		if (null == sRequest || sRequest.isRequestLoggedAlready) {
			return;
		}

		// Runs only when FINE logging or the console request/response option is on. Otherwise
		// nothing is built and the flag stays false, so a later call can still log this request.
		if (XLog.isLoggable(XLog.FINE) || Configuration.NTS_CONSOLE_REQUEST_RESPONSE.getBoolean()) {
			// Produces a line such as "(Name, dev1) <actions> D->S Start (512b, 30ms, server,
			// detail)": the user, an optional device, the action names, the direction, an optional
			// Start marker, and then the body size, elapsed time and details in brackets.
			final StringBuilder sb = new StringBuilder(128);
			sb.append('(');
			sb.append(StringUtil.getDisplayNameFromCanonicalAddress(sRequest.userId, true, true));
			// The device id is added only when isDeviceIdSpecific accepts it; otherwise the
			// brackets hold only the display name.
			if (NTSServletRequestSerializable.isDeviceIdSpecific(sRequest.deviceId, true)) {
				sb.append(", ");
				sb.append(sRequest.deviceId);
			}
			sb.append(')');
			sb.append(' ');
			sb.append(Actions.getActionsString(sRequest.requestAction));
			sb.append(' ');
			sb.append("D->S");
			sb.append(' ');
			// getStartString adds "Start " only for the first message of action 32 or 1024, and an
			// empty string in every other case.
			sb.append(TravelerServletUtil.getStartString(sRequest));
			sb.append('(');
			// A null body is logged as 0 bytes and not skipped.
			if (null == sRequest.body) {
				sb.append('0');
			} else {
				sb.append(sRequest.body.length);
			}
			sb.append("b, ");
			// Elapsed time is the difference between now and sRequest.time in milliseconds.
			sb.append(System.currentTimeMillis() - sRequest.time);
			sb.append("ms");
			// The server name is added only when HADRUtil.isHADR() is true and the name is
			// non-empty.
			if (HADRUtil.isHADR() && null != sRequest.serverName && !sRequest.serverName.isEmpty()) {
				sb.append(", ");
				sb.append(sRequest.serverName);
			}
			// These else-if branches add at most one action-specific detail. Action 2048 needs a
			// non-empty body, but 4096 always reaches the message helpers, even with a null body.
			if ((2048L == sRequest.requestAction && null != sRequest.body && 0 < sRequest.body.length)
				|| (4096L == sRequest.requestAction)) {
				sb.append(", ");
				sb.append(Message.getMessageTypeString(sRequest.pushMsgType, sRequest.body, null));
				String msgDetails = Message.getMessageDetailsString(sRequest.pushMsgType, sRequest.body, null, Locale.ENGLISH);
				if (null != msgDetails && 0 < msgDetails.length()) {
					sb.append(" (");
					sb.append(msgDetails);
					sb.append(')');
				}
			} else if (((8192L == sRequest.requestAction) || (16384L == sRequest.requestAction))
				&& (null != sRequest.command && 0 < sRequest.command.length())) {
				// For actions 8192 and 16384, the command text is shown only when it is non-empty.
				sb.append(", ");
				sb.append(sRequest.command);
			} else if ((32768L == sRequest.requestAction) && null != sRequest.nameLookupQuery && 0 < sRequest.nameLookupQuery.length()) {
				sb.append(", ");
				// For action 32768 the query passes through unescapeHtml, while the 65536 branch
				// below appends it unchanged.
				sb.append(StringEscapeUtils.unescapeHtml(sRequest.nameLookupQuery));
			} else if ((65536L == sRequest.requestAction) && null != sRequest.nameLookupQuery && 0 < sRequest.nameLookupQuery.length()) {
				sb.append(", ");
				sb.append(sRequest.nameLookupQuery);
			} else if (1073741824L == sRequest.requestAction) {
				sb.append(", ");
				// For action 1073741824, cmdDeviceType is used unless its specific type is 0, in
				// which case deviceType is shown; cmdDeviceType is dereferenced here, so it must
				// be set for this action.
				sb.append(0 == sRequest.cmdDeviceType.getSpecificDeviceType() ? sRequest.deviceType : sRequest.cmdDeviceType);
				sb.append(", ");
				// When appName is null, a fixed default name appears in its place.
				sb.append(null == sRequest.appName ? "Lotus Traveler" : sRequest.appName);
				if (null != sRequest.version) {
					sb.append(", ");
					sb.append(sRequest.version);
				}
			} else if (32L == sRequest.requestAction) {
				sb.append(", ");
				// Action 32 shows only the sync originator.
				sb.append(sRequest.syncOriginator);
			} else if (64L == sRequest.requestAction) {
				sb.append(", ");
				// Action 64 shows the originator, then the optional command, collection and sync
				// key, in that order.
				sb.append(sRequest.syncOriginator);
				if (null != sRequest.command && 0 < sRequest.command.length()) {
					sb.append(", ");
					sb.append(sRequest.command);
				}
				// collection id, marked as partial for a partial sync
				if (sRequest.syncPartial) {
					// A partial sync shows "Partial", prefixed with the shortened collection id
					// and "_" when one exists. Example: collectionId "4-7" with syncPartial true
					// gives ", 4-7_Partial", and an empty id gives ", Partial".
					sb.append(", ");
					if (null != sRequest.collectionId && !sRequest.collectionId.isEmpty()) {
						// getMoreString shortens long hyphen-joined id lists, so many collections
						// do not flood the log line.
						sb.append(TravelerServletUtil.getMoreString(sRequest.collectionId));
						sb.append('_');
					}
					sb.append("Partial");
				} else if (null != sRequest.collectionId && !sRequest.collectionId.isEmpty()) {
					sb.append(", ");
					sb.append(TravelerServletUtil.getMoreString(sRequest.collectionId));
				}
				if (null != sRequest.syncKey && !sRequest.syncKey.isEmpty()) {
					sb.append(", ");
					sb.append(TravelerServletUtil.getMoreString(sRequest.syncKey));
				}
			} else if (34359738368L == sRequest.requestAction) {
				// Action 34359738368 logs the device id change as "old=..." and "new=..." pairs.
				sb.append(", ").append("old=").append(sRequest.oldDeviceId);
				sb.append(", ").append("new=").append(sRequest.newDeviceId);
			}
			sb.append(')');
			// The console gets the summary before the detail bracket is appended below, so console
			// output never includes the full request dump.
			if (Configuration.NTS_CONSOLE_REQUEST_RESPONSE.getBoolean()) {
				MainTask.getInstance().consoleMessage(sb.toString(), false);
			}

			// The details dump is added only when the caller asks for it and the user is not the
			// configured monitor id. Because equalsIgnoreCase is called on the configured string,
			// a null userId just counts as a different user.
			if (isIncludeDetails && (!Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sRequest.userId))) {
				sb.append(" [");
				sRequest.appendToString(sb);
				sb.append(']');
			}
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"printRequest",
					722,
					0,
					sb.toString()
				);
			}
			// The flag is set only after logging, inside the enabled branch, which gives the
			// log-once behaviour.
			sRequest.isRequestLoggedAlready = true;
		}
	}

	/**
	 * Logs a one-line summary of an outgoing response, in the same layout as printRequest but
	 * marked "D<-S". sResponse is dereferenced at once, so it must be non-null, while sRequest may
	 * be null. This method keeps no log-once flag.
	 */
	protected static void printResponse(NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse) {
		if (!XLog.isLoggable(XLog.FINE) && !Configuration.NTS_CONSOLE_REQUEST_RESPONSE.getBoolean()) {
			return;
		}

		final StringBuilder sb = new StringBuilder(128);

		sb.append('(');
		// The user and device come from the response object, not from the request.
		sb.append(StringUtil.getDisplayNameFromCanonicalAddress(sResponse.userId, true, true));
		if (NTSServletRequestSerializable.isDeviceIdSpecific(sResponse.deviceId, true)) {
			sb.append(", ");
			sb.append(sResponse.deviceId);
		}
		sb.append(')');
		sb.append(' ');
		sb.append(Actions.getActionsString(sResponse.action));
		sb.append(' ');
		sb.append("D<-S");
		sb.append(' ');
		// getFinishString adds "Finish " only for the last message of action 32 or 1024.
		sb.append(TravelerServletUtil.getFinishString(sResponse));
		sb.append('(');
		// A non-zero altBodySize overrides the real body length, so the logged size can differ
		// from body.length.
		if (0 != sResponse.altBodySize) {
			sb.append(sResponse.altBodySize);
		} else if (null == sResponse.body) {
			sb.append('0');
		} else {
			sb.append(sResponse.body.length);
		}
		sb.append("b, ");
		// When the request is available, the elapsed time runs from the request's time; otherwise
		// it runs from the response's own time.
		if (null != sRequest) {
			sb.append(System.currentTimeMillis() - sRequest.time);
		} else {
			sb.append(System.currentTimeMillis() - sResponse.time);
		}
		sb.append("ms, ");
		// The HTTP status is followed by "rc", for example "200rc".
		sb.append(sResponse.status);
		sb.append("rc");
		// For actions 2048 and 4096, a 409 status gets a fixed reconnect note. A 200 status with a
		// non-empty body gets the message type and details, but only for the three vnd.ms-sync
		// content types.
		if ((2048L == sResponse.action) || (4096L == sResponse.action)) {
			if (HttpServletResponse.SC_CONFLICT == sResponse.status) {
				sb.append(", ");
				sb.append("Device Disconnected to Reconnect");
			} else if ((HttpServletResponse.SC_OK == sResponse.status) && (null != sResponse.body) && (0 < sResponse.body.length)) {
				if (("application/vnd.ms-sync".equals(sResponse.contentType))
					|| ("application/vnd.ms-sync.wbxml".equals(sResponse.contentType))
					|| ("application/vnd.ms-sync.multipart".equals(sResponse.contentType))) {
					sb.append(", ");
					sb.append(Message.getMessageTypeString(sResponse.pushMsgType, sResponse.body, null));
					String msgDetails = Message.getMessageDetailsString(sResponse.pushMsgType, sResponse.body, null, Locale.ENGLISH);
					if (null != msgDetails && 0 < msgDetails.length()) {
						sb.append(" (");
						sb.append(msgDetails);
						sb.append(')');
					}
				}
			}
		} else if (((8192L == sResponse.action) || (16384L == sResponse.action))
			&& (null != sResponse.command && 0 < sResponse.command.length())) {
			sb.append(", ");
			sb.append(sResponse.command);
		} else if (((32768L == sResponse.action) || (65536L == sResponse.action))
			&& (null != sResponse.nameLookupQuery && 0 < sResponse.nameLookupQuery.length())) {
			sb.append(", ");
			sb.append(StringEscapeUtils.unescapeHtml(sResponse.nameLookupQuery));
		} else if (1073741824L == sResponse.action) {
			sb.append(", ");
			sb.append(null == sResponse.appName ? "Lotus Traveler" : sResponse.appName);
			sb.append(", ");
			// Unlike printRequest, the version has no null check here; StringBuilder appends the
			// text "null" when the version is null.
			sb.append(sResponse.version);
		} else if (64L == sResponse.action) {
			if (null != sResponse.command && 0 < sResponse.command.length()) {
				sb.append(", ");
				sb.append(sResponse.command);
			}
			if (null != sResponse.collectionId && !sResponse.collectionId.isEmpty()) {
				sb.append(", ");
				sb.append(TravelerServletUtil.getMoreString(sResponse.collectionId));
			}
			if (null != sResponse.syncKey && !sResponse.syncKey.isEmpty()) {
				sb.append(", ");
				sb.append(TravelerServletUtil.getMoreString(sResponse.syncKey));
			}
		} else if (sResponse.busyResponse) {
			sb.append(", ");
			sb.append("BUSY");
		}
		sb.append(')');
		if (Configuration.NTS_CONSOLE_REQUEST_RESPONSE.getBoolean()) {
			MainTask.getInstance().consoleMessage(sb.toString(), false);
		}

		// No caller flag controls the details here, so every response except the monitor user's
		// gets the full dump appended after the console output.
		if (!Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sResponse.userId)) {
			sb.append(" [");
			sResponse.appendToString(sb);
			sb.append(']');
		}
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine(
				"com.pelrara.sync.servlet",
				TravelerServletUtil.class.getSimpleName(),
				"printResponse",
				867,
				0,
				sb.toString());
		}
	}

	/**
	 * Shortens a hyphen-separated list to its first NTS_LOG_SUMMARY_MAX_COUNT elements plus a
	 * count of the rest. Example: with count 3, "a-b-c-d-e" becomes "a-b-c-2more". Null or empty
	 * input, a count below 1, or a list with no more than count elements is returned unchanged.
	 */
	public static String getMoreString(String input) {
		if (null == input || input.isEmpty()) {
			return input;
		}
		final int count = Configuration.NTS_LOG_SUMMARY_MAX_COUNT.getInt();
		if (1 > count) {
			return input;
		}

		// check if too many elements to log
		final String[] arr = input.split("-");
		// String.split drops trailing empty strings, so "a-b-" counts as two elements; empty
		// elements in the middle still count.
		if (arr.length > count) {
			// need to reduce to "<element0>-<element1>-<elementn>-<#remaining>more"
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; ++i) {
				if (0 < sb.length()) {
					sb.append("-");
				}
				sb.append(arr[i]);
			}
			sb.append("-");
			// The suffix is the number of dropped elements followed by "more", so 5 elements with
			// count 3 give "-2more".
			sb.append(arr.length - count);
			sb.append("more");
			return sb.toString();
		} else {
			// not more than count elements, so return the entire String
			return input;
		}
	}

	/**
	 * Marks the first message of action 32 or 1024 with "Start "; a null request or any other case
	 * gives an empty string, so the caller can append the result unconditionally.
	 */
	protected static String getStartString(NTSServletRequestSerializable sRequest) {
		if (null != sRequest && (((32L == sRequest.requestAction) || (1024L == sRequest.requestAction)) && sRequest.firstMessage)) {
			return "Start ";
		} else {
			return "";
		}
	}

	/**
	 * Counterpart of getStartString for responses; it marks the last message of action 32 or 1024
	 * with "Finish ".
	 */
	protected static String getFinishString(NTSServletResponseSerializable sResponse) {
		if (null != sResponse && (((32L == sResponse.action) || (1024L == sResponse.action)) && sResponse.lastMessage)) {
			return "Finish ";
		} else {
			return "";
		}
	}

	/**
	 * Update the current thread's name with a new thread ID
	 *
	 * @param threadNameBase thread name base
	 */
	public static void updateThreadName(String threadNameBase) {
		// The builder is seeded with the base and then passed to ThreadNamer.generateThreadName,
		// and the builder's final content becomes the current thread's name.
		StringBuilder sbThreadName = new StringBuilder(threadNameBase);
		ThreadNamer.generateThreadName(sbThreadName, 0);
		Thread.currentThread().setName(sbThreadName.toString());
	}

    /**
     * ACL Check: Checks user has the 'read public documents' privilege for the LotusTraveler.nsf file
     * for System Admin areas
     * @return boolean true if user has designated access
     */
    public static boolean canReadTravelerAdminNsf(){
    	// The session comes from the current dispatch thread and is dereferenced without a check,
    	// so this method must run on a thread whose dispatch context holds a Notes session.
    	lotus.domino.Session  notesSession = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo();
    	Database db = null;
        try {
        	db = notesSession.getDatabase("", "LotusTraveler.nsf");
        	// A missing or closed database denies access; a non-null handle is still released by
        	// the finally block.
        	if (null == db || ! db.isOpen()) {
        		if (XLog.isLoggable(XLog.INFO)) {
            		XLog.zIMPLinfo(
            			"com.pelrara.sync.servlet",
            			TravelerServletUtil.class.getSimpleName(),
            			"canReadTravelerAdminNsf",
            			984,
            			0,
            			"LotusTraveler.nsf does not exist on this server. Database=" + db
            		);
        		}
        		return false;
        	}
        	String ln = notesSession.getEffectiveUserName();
        	if (XLog.isLoggable(XLog.FINEST)){
        		XLog.zIMPLfinest(
        				"com.pelrara.sync.servlet",
        				TravelerServletUtil.class.getSimpleName(),
        				"canReadTravelerAdminNsf",
        				989,
        				0,
        			"Logged in user is: " +  ln
        		);
        	}
        	// Tests one bit of the privilege mask. Example: a mask of 0x48 ANDed with 0x40 gives
        	// 0x40 and returns true, while 0x08 gives 0 and returns false.
        	int accPriv = db.queryAccessPrivileges(ln);
        	// 0x40: read public documents privilege
        	if((accPriv & 0x40) > 0){
        		return true;
            } else {
            	return false;
            }
        	
        } catch(NotesException e){
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo(
        			"com.pelrara.sync.servlet",
        			TravelerServletUtil.class.getSimpleName(),
        			"canReadTravelerAdminNsf",
        			1000,
        			0,
        			e.text
        		);
        	}
        	// Any Notes error while opening the database or querying it denies access; it is never
        	// treated as allowed.
        	return false;
        } finally {
        	// The finally block recycles the database handle on every path, whether the check
        	// passed, failed or threw, so the native handle is freed.
        	if (db != null) {
        		try {
        			db.recycle();
        		} catch (NotesException e) {
        			if (XLog.isLoggable(XLog.SEVERE)) {
        				XLog.zIMPLerror("com.pelrara.sync.servlet",TravelerServletUtil.class.getSimpleName(),"canReadTravelerAdminNsf",1013,0,e);
        			}
        		}
        	}
        }
    }

    /**
     * ACL Check: Checks that the user has 'Administrator' role to the  LotusTraveler.nsf file
     * for System Admin areas
     * @return boolean true if user has Administrator Role 
     */
    public static boolean hasAdminRoleForTravelerAdminNsf(){
    	lotus.domino.Session  notesSession = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo();
		Database db = null;
        try {
			db = notesSession.getDatabase("", "LotusTraveler.nsf");
			if (null == db || ! db.isOpen()) {
        		if (XLog.isLoggable(XLog.INFO)) {
            		XLog.zIMPLinfo(
            			"com.pelrara.sync.servlet",
            			TravelerServletUtil.class.getSimpleName(),
            			"hasAdminRoleForTravelerAdminNsf",
            			1038,
            			0,
            			"LotusTraveler.nsf does not exist on this server. Database=" + db
            		);
        		}
    			return false;
        	}
        	String ln = notesSession.getEffectiveUserName();
        	if (XLog.isLoggable(XLog.FINEST)){
        		XLog.zIMPLfinest(
        				"com.pelrara.sync.servlet",
        				TravelerServletUtil.class.getSimpleName(),
        				"hasAdminRoleForTravelerAdminNsf",
        				1043,
        				0,
        			"Logged in user is: " +  ln
        		);
        	}
        	// queryAccessRoles returns the user's role names in square brackets, and the test
        	// needs an exact, case-sensitive match of "[Administrator]".
        	Vector vect =  db.queryAccessRoles(ln);
            if(vect.contains("[Administrator]")){
            	db.recycle();
				return true;  // user has the role
		    }
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
					"com.pelrara.sync.servlet",
					TravelerServletUtil.class.getSimpleName(),
					"hasAdminRoleForTravelerAdminNsf",
					1050,
					0,
					"User " + ln + " has not been assigned to the Administrator Role defined for LotusTraveler.nsf."
				);
			}
        } catch(NotesException e){
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo(
        			"com.pelrara.sync.servlet",
        			TravelerServletUtil.class.getSimpleName(),
        			"hasAdminRoleForTravelerAdminNsf",
        			1060,
        			0,
        			e.text
        		);
        	}
        	return false;
        } finally {
        	if (db != null) {
        		try {
        			db.recycle();
        		} catch (NotesException e) {
        			if (XLog.isLoggable(XLog.SEVERE)) {
        				XLog.zIMPLerror("com.pelrara.sync.servlet", TravelerServletUtil.class.getSimpleName(),
        						"hasAdminRoleForTravelerAdminNsf", 1073, 0, e);
        			}
        		}
        	}	
        }
        // Reached when the role is absent; the finally block recycles the database before this
        // false is returned.
        return false;
    }
    
    /**
     * ACL Check: Checks user has at least 'editor' access to the LotusTraveler.nsf file
     * for System Admin areas
     */
    public static boolean canEditTravelerAdminNsf(){
    	lotus.domino.Session  notesSession = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo();
		Database db = null;
        try {
			db = notesSession.getDatabase("", "LotusTraveler.nsf");
			if (null == db || ! db.isOpen()) {
        		if (XLog.isLoggable(XLog.INFO)) {
            		XLog.zIMPLinfo(
            			"com.pelrara.sync.servlet",
            			TravelerServletUtil.class.getSimpleName(),
            			"canEditTravelerAdminNsf",
            			1092,
            			0,
            			"LotusTraveler.nsf does not exist on this server. Database=" + db
            		);
        		}
    			return false;
        	}
        	String ln = notesSession.getEffectiveUserName();
        	if (XLog.isLoggable(XLog.FINEST)){
        		XLog.zIMPLfinest(
        				"com.pelrara.sync.servlet",
        				TravelerServletUtil.class.getSimpleName(),
        				"canEditTravelerAdminNsf",
        				1097,
        				0,
        			"Logged in user is: " +  ln
        		);
        	}
        	// queryAccess returns a numeric ACL level that is compared against 4. Example: level 3
        	// gives false, while 4 or 6 gives true.
        	int level = db.queryAccess(ln);
        	if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest(
        				"com.pelrara.sync.servlet",
        				TravelerServletUtil.class.getSimpleName(),
        				"canEditTravelerAdminNsf",
        				1100,
        				0,
        			"Access Level for the user is: " + level
        		);
        	}
        	// 4: editor access level
        	if(level < 4){
            	return false;
            } else {
            	return true;
            }
        	
        } catch(NotesException e){
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo(
        			"com.pelrara.sync.servlet",
        			TravelerServletUtil.class.getSimpleName(),
        			"canEditTravelerAdminNsf",
        			1108,
        			0,
        			e.text
        		);
        	}
        	return false;
        } finally {
        	if (db != null) {
        		try {
        			db.recycle();
        		} catch (NotesException e) {
        			if (XLog.isLoggable(XLog.SEVERE)) {
        				XLog.zIMPLerror("com.pelrara.sync.servlet", TravelerServletUtil.class.getSimpleName(),
        						"canEditTravelerAdminNsf", 1121, 0, e);
        			}
        		}
        	}
        }
    }
    
    /**
     * Check for anonymous user trying to access Traveler REST API
     * @return boolean true if the user is anonymous 
     */
    public static boolean isAnonymousUser(){
    	// Starts as not anonymous. When Configuration.isInstallLotusLive() is true, no check runs
    	// and false is returned.
    	boolean isAnonymous = false;
    	String user = "";
    	// only checked for non-SmartCloud installs
        if (!Configuration.isInstallLotusLive()) {
        	// The Domino version decides the path. Versions that compare as -1 against "9.0.1"
        	// read the user from the session directly, and all others call
        	// RestService.verifyUserContext first.
        	final String dominoVersion = Version.parseDominoVersionString(Version.getDominoVersion(), false);
        	final boolean isPreDomino901 = (Version.versionCompare(dominoVersion, "9.0.1") == (-1));
        	if (isPreDomino901) {
        		lotus.domino.Session  notesSession = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo();
        		// On the older path, a missing session, a user named "anonymous" in any case, or a
        		// Notes error each make the request count as anonymous.
        		if (null != notesSession) {
        			try{
        				user = notesSession.getEffectiveUserName();
        				if("anonymous".equalsIgnoreCase(user)){
        					if (XLog.isLoggable(XLog.INFO)) {
        						XLog.zIMPLinfo(
        							"com.pelrara.sync.servlet",
        							TravelerServletUtil.class.getSimpleName(),
        							"isAnonymousUser",
        							1160,
        							0,
        							"Anonymous user trying to access Traveler Administration API"
        						);
        					}
        					isAnonymous = true;
        				}
        			}  catch(NotesException ne){
    					isAnonymous = true;
        				if (XLog.isLoggable(XLog.INFO)) {
                    		XLog.zIMPLinfo(
                    			"com.pelrara.sync.servlet",
                    			TravelerServletUtil.class.getSimpleName(),
                    			"isAnonymousUser",
                    			1167,
                    			0,
                    			ne.text
                    		);
                    	}
        			}
        		} else {
        			// Session is null, treat as anonymous
            		if (XLog.isLoggable(XLog.WARNING)) {
            			XLog.zIMPLwarning(
            				"com.pelrara.sync.servlet",
            				TravelerServletUtil.class.getSimpleName(),
            				"isAnonymousUser",
            				1173,
            				0,
            				"Unable to get a Session from Domino OSGi Context. Treating as anonymous request"
            			);
            		}
            		isAnonymous = true;
        		}
        	} else {
        		// On the newer path, only a NotesException while reading the user sets the
        		// anonymous flag; the user name is not compared with "anonymous" here.
        		RestService.verifyUserContext();
        		try {
        			final Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo();
        			user = notesSession.getEffectiveUserName();
        		} catch (NotesException ne) {
        			if (XLog.isLoggable(XLog.WARNING)) {
        				XLog.zIMPLwarning(
        					"com.pelrara.sync.servlet",
        					TravelerServletUtil.class.getSimpleName(),
        					"isAnonymousUser",
        					1194,
        					0,
        					"Unable to get a user from notes session. Treating as anonymous request",
        					ne
        				);
        			}
        			isAnonymous = true;
        		}
        	}
        }
        
        // The FINEST exit log records the user name and the decision; the name stays empty when no
        // session was read.
        if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLexiting(
        		"com.pelrara.sync.servlet",
        		TravelerServletUtil.class.getSimpleName(),
        		"isAnonymousUser",
        		1200,
        		0,
        		"User "+ user + " ;isAnonymous = " + isAnonymous
        	);
        }
    	return isAnonymous;
    }
    
    /**
     * Only acts when Configuration.isInstallLotusLive() is true and the persistent store is not
     * running. It then looks up this server's deployed context, which must exist because it is
     * dereferenced, and tries a start only when the server role is MAILSERVER.
     */
    public static void checkPeristentStore() {
    	if (Configuration.isInstallLotusLive() && ! PersistentStore.isRunning()) {
    		SaaSServerContext ctx = SaaSTravelerServersMap.getInstance().getDeployedTravelerServerCtx(DominoConfig.getServerCanonicalName());
    		if (ctx.getServerRole() == SaaSServerRoles.MAILSERVER) {
	    		if (XLog.isLoggable(XLog.INFO)) {
	    			XLog.zIMPLinfo(
	    				"com.pelrara.sync.servlet",
	    				TravelerServletUtil.class.getSimpleName(),
	    				"checkPeristentStore",
	    				1216,
	    				0,
	    				"Persistent store appears not to be running. Trying to start..."
	    			);
	    		}
		    	try {
		    		// A failed start is logged at SEVERE and not rethrown, so the caller continues
		    		// whether or not the store came up.
		    		PersistentStore.startup(true, true, true, true);
		    	} catch (ComponentNotStartedException e) {
		    		if (XLog.isLoggable(XLog.SEVERE)) {
		    			XLog.zIMPLerror(
		    				"com.pelrara.sync.servlet",
		    				TravelerServletUtil.class.getSimpleName(),
		    				"checkPeristentStore",
		    				1223,
		    				0,
		    				"Persistent store cannot be started",
		    				e
		    			);
		    		}
		    	}
    		}
	    }
    }
    
	/**
	 * Does nothing when the response is null or Configuration.isInstallLotusLive() is false. With
	 * isCheckDispatchQuitRequested false the header is always added; with true it is added only
	 * while no dispatch quit has been requested.
	 */
	public static void addXIgnoreFailover(final NTSServletResponseSerializable sRes, final boolean isCheckDispatchQuitRequested) {
		if(null == sRes || (!Configuration.isInstallLotusLive())) {
    		return;
    	} 

		if (!isCheckDispatchQuitRequested || !Dispatch.isQuitRequested()) {
    		sRes.setHeader(TravelerServletUtil.HTTP_HEADER_X_IGNORE_FAILOVER, TravelerServletUtil.HTTP_HEADER_VALUE_X_IGNORE_FAILOVER);
			// The header name is also recorded in the dispatch thread's usage text, so the usage
			// record shows that the header was sent.
			Dispatch.getDispatchThreadData().appendAdditionalUsageText(TravelerServletUtil.HTTP_HEADER_X_IGNORE_FAILOVER);
    	}
    }
}
