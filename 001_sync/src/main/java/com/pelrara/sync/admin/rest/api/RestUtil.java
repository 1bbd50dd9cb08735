/*
 * Turns the admin DTOs into the JSON wrappers the REST API returns and checks the requests behind
 * them. Each DTO builder puts code, message and href first, converts items as raw beans for xpage
 * callers or through their *API wrappers, strips class metadata keys and sets data; list builders
 * then call addNavigationLinks, which reads that href. The login and action checks return null to
 * proceed or a finished error Response, and on success store the org id, mostly with the headers,
 * in the RestRequestThreadLocal context read later. Paging flows from getStartLimit, which writes
 * start and limit into the query map, to limitedList.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.exceptions.ApprovedAppsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dto.Application;
import com.pelrara.sync.admin.dto.ApplicationAPI;
import com.pelrara.sync.admin.dto.ClientVersions;
import com.pelrara.sync.admin.dto.ClientVersionsAPI;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DefaultSettingsAPI;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceAPI;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.dto.DeviceAccessAPI;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityAPI;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;
import com.pelrara.sync.admin.dto.DeviceSecurityDetailAPI;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.admin.dto.Server;
import com.pelrara.sync.admin.dto.ServerAPI;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.admin.dto.UserAPI;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.TravelerServletUtil;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Utility class used by the REST API Service to process REST related information
 * 
 */
final public class RestUtil {

	/**
	 * JSON keys, status codes and header values shared by the builders below. Status codes go into
	 * the JSON as strings, so a client reads "code":"200" rather than a number; totalRecords is
	 * likewise written as a string by addNavigationLinks.
	 */
	final static String TOTAL_RECORDS = "totalRecords";
	final static String REST_RESPONSE_MESSAGE_FILTER_CLASS = "class";
	final static String REST_RESPONSE_MESSAGE_FILTER_TYPE = "_type";
	final static String REST_RESPONSE_MESSAGE_FILTER_CLASSNAME = "_classname";
	final static String REST_RESPONSE_URL = "href";
	final static String REST_PREVIOUS_URL = "previous";
	final static String REST_NEXT_URL = "next";
	final static String REST_RESPONSE_DATA = "data";
	final static String REST_RESPONSE_LINKS = "links";
	final static String REST_RESPONSE_MESSAGE_OK = "OK";
	final static String REST_RESPONSE_MESSAGE_PARTIAL = "Data in response may be partial";
	final static int REST_RESPONSE_CODE_404 = 404;
	final static int REST_RESPONSE_CODE_400 = 400;
	final static int REST_RESPONSE_CODE_200 = 200;
	final static int REST_RESPONSE_CODE_206 = 206;
	final static int REST_RESPONSE_CODE_0 = 0;
	final static String REST_RESPONSE_MESSAGE = "message";
	final static String REST_RESPONSE_CODE = "code";
	/**
	 * Prefix of the HTTP Range header value; getStartLimit strips it and hands the rest, such as
	 * 2-3 from items=2-3, to Range.
	 */
	final static String RANGE_PREFIX = "items=";
	final static String CONTENT_RANGE_HEADER = "Content-Range";
	final static String CACHE_CONTROL_HEADER = "Cache-Control";
	/**
	 * Sent by addResponseHeaders on every non-null builder together with Expires 0, so the
	 * response asks not to be cached or reused.
	 */
	final static String CACHE_CONTROL_HEADER_VALUE = "max-age=0,no-cache,no-store,post-check=0,pre-check=0";
	final static String EXPIRES_HEADER = "Expires";
	final static String EXPIRES_HEADER_VALUE = "0";
	final static String ACCEPT_JSON = "Accept=application/json";
	/**
	 * Internal key of the assignment list in xpage output; createClientVersionsJsonArray swaps it
	 * for assignment_list when it builds external API output.
	 */
	final static String ASSIGNMENT_LIST = "assignmentlist";

	/**
	 * One static object shared by all requests and threads; addTravelerResourcesToJsonArray writes
	 * its links key and getTravelerResources returns it directly.
	 */
	private static final JSONObject travelerResourceJSONObj = new JSONObject();
	/**
	 * Backing array for the links key; nothing clears it, so each call to
	 * addTravelerResourcesToJsonArray appends to the entries of earlier calls.
	 */
	private static final JSONArray travelerResourceJSONArray = new JSONArray();

	// List of query param which may be used for filtering at the application
	private static final List<String> filterQueyParmList = Arrays.asList("page", "pm");

	/**
	 * Query names accepted by validateQueryNames for non-xpage callers; any other key makes that
	 * method throw a DaoException with error code 102.
	 */
	private static final List<String> externalValidGETQueryParams = Arrays.asList("page", "pm", "sortFields",
			"sortOrder", "search", "searchField", "exact", "format", "client", "scnproxy", "start", "todate", "fromdate", "decoded", "limit");
	
	/**
	 * Lower-case SaaS admin roles; isCustomerAdminRole lower-cases each header role with the
	 * English locale before the lookup, so CSR or Support also match.
	 */
	private static final Set<String> SAASROLES = new HashSet<String>(Arrays.asList(
			"useradministrator", "customeradministrator", "csr", "csrmanager", "support")); 
	
	/**
	 * Exact, case-sensitive role set for isGreenZoneRoles: the header must name these two roles
	 * and no others, in any order.
	 */
	private static final Set<String> GZSAASROLES = new HashSet<String>(Arrays.asList("CustomerAdministrator", "SCNServer")); 
	
	/**
	 * Shorter whitelist for validateLimitedQueryNames; search and searchField are not in it, so
	 * those names are rejected with code 102 where this list applies.
	 */
	private static final List<String> externalLimitedValidGETQueryParams = Arrays.asList("page", "pm", "sortFields",
	"sortOrder", "format", "client", "start", "limit");
	
	/**
	 * Whitelist for validatePushStatusQueryNames, which applies it to every caller, xpage
	 * included.
	 */
	private static final List<String> externalPushLimitedValidGETQueryParams = Arrays.asList("page", "pm", "decoded");

	/**
	 * private constructor for REST Utility Library
	 */
	private RestUtil() {

	}

	/**
	 * Create and return a JSONObject holding the response code and message:
	 * "code": "200" "message":"OK", or "code": "206" with a partial data message.
	 * 
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject putCodeAndMessage() throws JSONException {
		JSONObject wrapperObj = new JSONObject();
		// The partial flag is read from the per-thread REST context, so whatever code set it
		// earlier on the same request thread turns this wrapper into code 206 with the
		// partial-data message instead of 200 and OK.
		if(RestRequestThreadLocal.getTravelerRestContext().isPartial()){
			wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_206));
			wrapperObj.put(REST_RESPONSE_MESSAGE,REST_RESPONSE_MESSAGE_PARTIAL);
		}else{
			wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
			wrapperObj.put(REST_RESPONSE_MESSAGE,REST_RESPONSE_MESSAGE_OK);
		}
		return wrapperObj;
	}

	/**
	 * A method to create a collection of JSON objects. Create this JSON object for creating request response in the manner below: 
	 * (a) Request URI: /traveler/users/abc/devices/xyz/security (b) Response 
	 * {"code":"200", "message":"OK", "href":"/traveler/users/abc/devices/xyz/security", 
	 * 		"data":[{"dev_password":[[0],[0],[0]],"pwd_type": ...} ...] }
	 * (c) In case of an empty or null list of devices "data":[] will be returned.
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject createDeviceJsonArray(Collection<? extends Device> devices, UriInfo uriInfo, boolean isForPolicyCompliance, boolean xpageAgent,
			long count) throws JSONException {
		// Builds the device list response: wrapper from putCodeAndMessage, href from the request
		// path, paging fields from addNavigationLinks, then one JSON object per device under data.
		// count is the total number of matching records, not the size of this page, because
		// addNavigationLinks uses it for totalRecords and to find the last page.
		XLog.entering(XLog.FINEST, "RestUtil", "createDeviceJsonArray");
		JSONObject wrapperObj = putCodeAndMessage();
		// The href starts as the request path without its query; addNavigationLinks reads it back
		// and replaces it with a version carrying page, pm and the other query parameters.
		StringBuilder devicePath = new StringBuilder(getAbsoluteLink(uriInfo, uriInfo.getPath(false)));

		wrapperObj.put(REST_RESPONSE_URL, devicePath.toString());
		// With addPage true the href always gains page and pm, so a request that sent neither
		// still reports page=1&pm=1.
		addNavigationLinks(wrapperObj, uriInfo, count, true);
		JSONArray array = new JSONArray();
		if (null != devices && !devices.isEmpty()) {
			Iterator<? extends Device> iterator = devices.iterator();

			while (iterator.hasNext()) {
				Device device = iterator.next();
				
				JSONObject obj = null;
				// Three conversions: a DeviceSecurityDetail is mapped field by field through
				// createJSONObject, other devices go through bean conversion. xpage callers get
				// the internal bean names; API callers get the external names of DeviceSecurityAPI
				// or DeviceAPI.
				if (!(device instanceof DeviceSecurityDetail)) {
					if (xpageAgent)
						obj = new JSONObject(device);
					else {
						if(device instanceof DeviceSecurity)
							obj = new JSONObject(new DeviceSecurityAPI((DeviceSecurity)device));
						else
							obj = new JSONObject(new DeviceAPI(device));
					}	
				} else {
					if(xpageAgent)						
						obj = createJSONObject((DeviceSecurityDetail) device);
					else
						obj = createJSONObject(new DeviceSecurityDetailAPI((DeviceSecurityDetail)device));
				}
					
					
				// Each item gets its own href from processDevicesURL, whose shape depends on the
				// device type and on whether the request path is under users.
				obj.put(RestUtil.REST_RESPONSE_URL, processDevicesURL(uriInfo, device));
				// Drops the class, _type and _classname keys plus accountID and autoAppWipe, so
				// none of them appear in device output whichever conversion ran.
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);
				obj.remove("accountID");
				obj.remove("autoAppWipe");
				// Compliance output keeps only identity and policy fields. Both the camelCase bean
				// names and the DeviceAPI names are removed because obj may come from either
				// conversion; removing a key that is absent leaves obj unchanged.
				if(isForPolicyCompliance) {
					obj.remove("device_level");
					obj.remove("device_type");
					obj.remove("lastSyncTime");
					obj.remove("notificationType");
					obj.remove("approvalDate");
					obj.remove("approverID");
					obj.remove(DeviceAPI.DESCRIPTION_LEVEL);
					obj.remove(DeviceAPI.DESCRIPTION_TYPE);
					obj.remove(DeviceAPI.DEVICE_LAST_SYNCTIME);
					obj.remove(DeviceAPI.NOTIFICATION_TYPE);
					obj.remove("approval_date");
					obj.remove("approver_id");
				}
										
				array.put(obj);
			}
			
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "createDeviceJsonArray");
			}
			return wrapperObj;
		}
		// A null or empty collection still yields href, paging fields and totalRecords, with data
		// set to an empty array.
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
		return wrapperObj;
	}

	/**
	 * 
	 * @param device
	 * @param uriInfo
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject createDeviceJson(Device device, UriInfo uriInfo, boolean isForPolicyCompliance, boolean xpageAgent) throws JSONException {
		// Single-device variant of createDeviceJsonArray: the same conversion and key removal, no
		// paging links, and the email field taken from the REST context.
		XLog.entering(XLog.FINEST, "RestUtil", "createDeviceJson");
		JSONObject wrapperObj = putCodeAndMessage();
		StringBuilder devicePath = new StringBuilder(getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		// When the request used decoded=true the flag is echoed into href, so the link keeps plain
		// rather than Base64 identifiers, as processDevicesURL does for the item href.
		if ("true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded"))) {
			devicePath.append("?decoded=true");
		}
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, devicePath.toString());

		// A missing device gives data as an empty object, not an array, which is the
		// single-resource shape createJSONFault also uses.
		if (null == device) {
			XLog.finest("RestUtil", "createDeviceJson", "No device was found to be converted to JSON object");
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, new JSONObject());
			return wrapperObj;//device might be null
		}

		JSONObject obj = null;
		if (!(device instanceof DeviceSecurityDetail)) {
			if (xpageAgent)
				obj = new JSONObject(device);
			else {
				if(device instanceof DeviceSecurity)
					obj = new JSONObject(new DeviceSecurityAPI((DeviceSecurity)device));
				else
					obj = new JSONObject(new DeviceAPI(device));
			}	
		} else {
			if(xpageAgent)						
				obj = createJSONObject((DeviceSecurityDetail) device);
			else
				obj = createJSONObject(new DeviceSecurityDetailAPI((DeviceSecurityDetail)device));
		}

		obj.put(RestUtil.REST_RESPONSE_URL, processDevicesURL(uriInfo, device));
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);
		obj.remove("accountID");
		obj.remove("autoAppWipe");

		if(isForPolicyCompliance) {
			obj.remove("device_level");
			obj.remove("device_type");
			obj.remove("lastSyncTime");
			obj.remove("notificationType");
			obj.remove("approvalDate");
			obj.remove("approverID");
			obj.remove(DeviceAPI.DESCRIPTION_LEVEL);
			obj.remove(DeviceAPI.DESCRIPTION_TYPE);
			obj.remove(DeviceAPI.DEVICE_LAST_SYNCTIME);
			obj.remove(DeviceAPI.NOTIFICATION_TYPE);
			obj.remove("approval_date");
			obj.remove("approver_id");
		}
		
	    // Outside compliance output the converted email key is removed first; in both cases
	    // putOnce then adds the email address held in the REST context of this request thread.
	    if (!isForPolicyCompliance) 
	    	obj.remove (DeviceAPI.EMAIL);
	    obj.putOnce (DeviceAPI.EMAIL, RestRequestThreadLocal.getTravelerRestContext().getEmailAddress());
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, obj);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "createDeviceJson");
		}
		return wrapperObj;
	}

	/**
	 * Builds the item href for one device. A DeviceSecurityDetail links to the request path
	 * itself. A DeviceSecurity links to its security resource, rebuilt from user and device id
	 * when the request already ends in /security, else the request path plus /security. A plain
	 * device under a users path gets the request path plus its id; elsewhere it gets the full
	 * users and devices path. Ids are URL-encoded and then Base64-encoded unless decoded=true.
	 */
	private static String processDevicesURL(UriInfo uriInfo, Device device) {

		StringBuilder userRestURL = new StringBuilder();
		String path = uriInfo.getAbsolutePath().getPath();
		String usersPath = "";
		if (!(device instanceof DeviceSecurityDetail)) {
			if(device instanceof DeviceSecurity){
				// Example with decoded=true: user a b and device d1 give
				// /traveler/users/a%20b/devices/d1/security, which getAbsoluteLink then joins to
				// the API base.
				if (path.endsWith("/security") || path.endsWith("/security/")) {
					StringBuilder deviceURL = new StringBuilder();
					deviceURL.append("/traveler/users/").append(getBase64Encoded(uriInfo, getEncodedUserName(device.getUsername())));
					deviceURL.append("/devices/").append(getBase64Encoded(uriInfo, getEncodedUserName(device.getDeviceid())));
					deviceURL.append("/security");
					usersPath = deviceURL.toString();
					userRestURL.append(getAbsoluteLink(uriInfo, usersPath));
				} else {
					usersPath = uriInfo.getPath(false) + "/security";
					userRestURL.append(getAbsoluteLink(uriInfo, usersPath));
				}			
			}else{
				// contains("users") tests the whole absolute path, so any occurrence of the text
				// users in it, not only a /users segment, selects this branch.
				if (path.contains("users")) {
					usersPath = uriInfo.getPath(false) + "/" + getBase64Encoded(uriInfo, getEncodedUserName(device.getDeviceid()));
					userRestURL.append(getAbsoluteLink(uriInfo, usersPath));
				} else {
					StringBuilder deviceURL = new StringBuilder();
					deviceURL.append("/traveler/users/").append(getBase64Encoded(uriInfo, getEncodedUserName(device.getUsername())));
					deviceURL.append("/devices/").append(getBase64Encoded(uriInfo, getEncodedUserName(device.getDeviceid())));
					usersPath = deviceURL.toString();
					userRestURL.append(getAbsoluteLink(uriInfo, usersPath));
				}
			}
		} else {
			userRestURL.append(getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		}

		// decoded=true is echoed so a client following the link keeps sending plain ids;
		// getBase64Encoded above already skipped encoding for the same flag.
		if ("true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded"))) {
			userRestURL.append("?decoded=true");
		}
		
		// getAbsoluteLink already ran convertToRelativeURL, so for its usual relative result this
		// call returns the string unchanged, query included; only an absolute http URL would be
		// cut to its path here and lose the decoded flag.
		return RestUtil.convertToRelativeURL(userRestURL.toString());
	}

	public static String getEncodedUserName(String username) {
		try {
			// URLEncoder writes a space as +, which a path segment keeps literally, so + is turned
			// into %20: a b becomes a%20b. A literal plus in the name is already %2B at this point
			// and is unaffected.
			return URLEncoder.encode(username, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			// On any failure, including a null username reaching URLEncoder, the input is logged
			// and returned as it came.
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.warning("RestUtil", "getEncodedUserName", "Encoding of username  " + username + " failed. ", e);
			}
		}
		return username;
	}

	public static String getDecodedUserName(String username) {
		try {
			// Null passes straight through. URLDecoder turns + into a space and %xx escapes into
			// characters, so a%20b and a+b both become a b; a malformed escape such as %zz throws,
			// is logged, and the input comes back unchanged.
			if (null == username) return username;
			return URLDecoder.decode(username, "UTF-8");
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.warning("RestUtil", "getDecodedUserName", "WARNING: Decoding of " + username + " failed. ", e);
			}
		}
		return username;
	}
	
	public static String getDecodedValue(String value) {
		// Alias of getDecodedUserName for values that are not user names; the decoding is
		// identical.
		return RestUtil.getDecodedUserName(value);
	}
	
	/**
	 * Internal-name mapping for xpage callers. Each getter supplies one row as built by
	 * convertToDeviceSecurityDetail, typically setting, compliance and a third value or -, and the
	 * row becomes a JSON array under the bean's field name.
	 */
	private static JSONObject createJSONObject( DeviceSecurityDetail secDetail) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put( "dev_password", new JSONArray(secDetail.getDev_password()));
		obj.put( "pwd_type", new JSONArray(secDetail.getPwd_type()));
		obj.put( "pwd_min_length", new JSONArray(secDetail.getPwd_min_length()));
		obj.put( "req_alphanumeric", new JSONArray(secDetail.getReq_alphanumeric()));
		obj.put( "max_repeatedchar", new JSONArray(secDetail.getMax_repeatedchar()));
		obj.put( "no_adjacent_nums", new JSONArray(secDetail.getNo_adjacent_nums()));
		obj.put( "pwd_upper_lower", new JSONArray(secDetail.getPwd_upper_lower()));
		obj.put( "min_complex_num", new JSONArray(secDetail.getMin_complex_num()));
		obj.put( "prohibit_sequences", new JSONArray(secDetail.getProhibit_sequences()));
		obj.put( "pwd_expiration", new JSONArray(secDetail.getPwd_expiration()));
		obj.put( "pwd_history_count", new JSONArray(secDetail.getPwd_history_count()));
		obj.put( "prohibit_unencrypted_devices", new JSONArray(secDetail.getProhibit_unencrypted_devices()));
		obj.put( "prohibit_unencrypted_devices_other", new JSONArray(secDetail.getProhibit_unencrypted_devices_other()));
		obj.put( "auto_lock_period", new JSONArray(secDetail.getAuto_lock_period()));
		obj.put( "max_inactivity_timeout", new JSONArray(secDetail.getMax_inactivity_timeout()));
		obj.put( "disable_camera", new JSONArray(secDetail.getDisable_camera()));
		obj.put( "storage_card_encryption", new JSONArray(secDetail.getStorage_card_encryption()));
		obj.put( "ban_device", new JSONArray(secDetail.getBan_device()));
		obj.put( "wipe_enable", new JSONArray(secDetail.getWipe_enable()));
		obj.put( "external_domain_mail", new JSONArray(secDetail.getExternal_domain_mail()));
		
		//Application Level Policies:
		obj.put( "appl_level_pw", new JSONArray(secDetail.getAppl_level_pw()));
		obj.put( "appl_level_wipe", new JSONArray(secDetail.getAppl_level_wipe()));
		obj.put( "appl_level_inactivity", new JSONArray(secDetail.getAppl_level_inactivity()));
		obj.put( "appl_level_pwd_type", new JSONArray(secDetail.getAppl_level_pw_type()));
		obj.put( "appl_level_pwd_min_length", new JSONArray(secDetail.getAppl_level_pwd_min_length()));
		obj.put( "appl_level_pwd_expiration", new JSONArray(secDetail.getAppl_level_pwd_expiration()));
		obj.put( "appl_level_pwd_history_count", new JSONArray(secDetail.getAppl_level_pwd_history_count()));
		obj.put( "disable_local_pw_storage", new JSONArray(secDetail.getDisable_local_pw_storage()));
		obj.put( "disable_clipboard", new JSONArray(secDetail.getDisable_clipboard()));
		obj.put( "disable_export_attach", new JSONArray(secDetail.getDisable_export_attach()));

		return obj;
	}

	/**
	 * External-name counterpart of the internal mapping above, fed by DeviceSecurityDetailAPI. Its
	 * keys follow the internal mapping position for position, so a row added to one mapping needs
	 * its counterpart in the other.
	 */
	private static JSONObject createJSONObject( DeviceSecurityDetailAPI secDetail) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put( "device_password_policy", new JSONArray(secDetail.getDevice_Password_policy()));
		obj.put( "password_type", new JSONArray(secDetail.getPassword_type()));
		obj.put( "password_length", new JSONArray(secDetail.getPassword_length()));
		obj.put( "password_alphanumeric", new JSONArray(secDetail.getPassword_alphanumeric()));
		obj.put( "password_repeat_char", new JSONArray(secDetail.getPassword_repeat_char()));
		obj.put( "password_adjacent_num", new JSONArray(secDetail.getPassword_adjacent_num()));
		obj.put( "password_mixed_case", new JSONArray(secDetail.getPassword_mixed_case()));
		obj.put( "password_complex_num", new JSONArray(secDetail.getPassword_complex_num()));
		obj.put( "password_repeat_sequence", new JSONArray(secDetail.getPassword_repeat_sequence()));
		obj.put( "password_expiration", new JSONArray(secDetail.getPassword_expiration()));
		obj.put( "password_history", new JSONArray(secDetail.getPassword_history()));
		obj.put( "unencrypted_device_policy", new JSONArray(secDetail.getUnencrypted_device_policy()));
		obj.put( "unencrypted_device_other_policy", new JSONArray(secDetail.getUnencrypted_device_other_policy()));
		obj.put( "device_auto_lock_period", new JSONArray(secDetail.getDevice_Auto_lock_period()));
		obj.put( "device_inactivity_period", new JSONArray(secDetail.getDevice_Inactivity_period()));
		obj.put( "prohibit_camera_policy", new JSONArray(secDetail.getProhibit_camera_policy()));
		obj.put( "storage_card_encrypt_policy", new JSONArray(secDetail.getStorage_card_encrypt_policy()));
		obj.put( "ban_unsecure_device_policy", new JSONArray(secDetail.getban_unsecure_device_policy()));
		obj.put( "device_wrong_password_policy", new JSONArray(secDetail.getDevice_Wrong_password_policy()));
		obj.put( "external_mail_policy", new JSONArray(secDetail.getExternal_mail_policy()));
		
		//Application Level Policies:
		obj.put( "application_password_policy", new JSONArray(secDetail.getApplication_Password_policy()));
		obj.put( "application_wrong_password_policy", new JSONArray(secDetail.getApplication_Wrong_password_policy()));
		obj.put( "application_auto_lock_period", new JSONArray(secDetail.getApplication_Auto_lock_period()));
		obj.put( "application_password_type", new JSONArray(secDetail.getApplication_Password_type()));
		obj.put( "application_password_length", new JSONArray(secDetail.getApplication_Password_length()));
		obj.put( "application_password_expiration", new JSONArray(secDetail.getApplication_Password_expiration()));
		obj.put( "application_password_history", new JSONArray(secDetail.getApplication_Password_history()));
		obj.put( "disable_local_password_storage", new JSONArray(secDetail.getDisable_local_password_storage()));
		obj.put( "disable_clipboard", new JSONArray(secDetail.getDisable_clipboard()));
		obj.put( "disable_export_attachment", new JSONArray(secDetail.getDisable_export_attachment()));

		return obj;
	}
		

	/**
	 * Create and return JSONArray for users.
	 * 
	 * @param users
	 * @param uriInfo
	 * @param ibmXpage
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static JSONObject createUserJsonArray(Collection<? extends User> users, UriInfo uriInfo, boolean ibmXpage, boolean isForUsers, long count)
			throws JSONException {
		// User list builder shaped like createDeviceJsonArray. xpage items keep the bean names;
		// API items use UserAPI names and, on a SaaS install, lose mailfile and mailserver.
		XLog.entering(XLog.FINEST, "RestUtil", "createUserJsonArray");
		JSONObject wrapperObj = putCodeAndMessage();
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		addNavigationLinks(wrapperObj, uriInfo, count, true);
		JSONArray array = new JSONArray();

		if (null != users && !users.isEmpty()) {
			Iterator<? extends User> iterator = users.iterator();
			while (iterator.hasNext()) {
				User user = iterator.next();
				JSONObject obj = null;
				if (ibmXpage)
					obj = new JSONObject(user);
				else
					obj = new JSONObject(new UserAPI(user));
					
				// With isForUsers the item links to the user resource itself; otherwise it links
				// to the request path plus /devices/, as built by processUsersURL.
				obj.put(RestUtil.REST_RESPONSE_URL, processUsersURL(uriInfo, user, isForUsers));
				// filtering _classname, _type, and class
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);
				if (!ibmXpage && Configuration.isInstallLotusLive()) {
					obj.remove("mailfile");
					obj.remove("mailserver");
				}
				
				array.put(obj);
			}
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "createUserJsonArray");
			}
			return wrapperObj;
		}
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
		return wrapperObj;
	}

	/**
	 * Create and return JSON for a user.
	 * 
	 * @param user
	 * @param uriInfo
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings({})
	protected static JSONObject createUserJson(User user, UriInfo uriInfo, boolean ibmXpage) throws JSONException {
		// Single-user variant: no paging links, href echoes decoded=true, a null user yields an
		// empty data object, and the email field is set from the REST context with putOnce.
		XLog.entering(XLog.FINEST, "RestUtil", "createUserJson");
		JSONObject wrapperObj = putCodeAndMessage();
		StringBuilder userPath = new StringBuilder(getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		if ("true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded"))) {
			userPath.append("?decoded=true");
		}		wrapperObj.put(RestUtil.REST_RESPONSE_URL, userPath.toString());

		if (null == user) {
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, new JSONObject());
			return wrapperObj;//user might be empty
		}

		JSONObject obj = null;
		if (ibmXpage)
			obj = new JSONObject(user);
		else
			obj = new JSONObject(new UserAPI(user));
			
		// isForUsers is false here, so the href points one level down, to this user's devices.
		obj.put(RestUtil.REST_RESPONSE_URL, processUsersURL(uriInfo, user, false));
		// filtering _classname, _type, and class
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
		obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);
		if (!ibmXpage && Configuration.isInstallLotusLive()) {
			obj.remove("mailfile");
			obj.remove("mailserver");
		}
		obj.putOnce ("email", RestRequestThreadLocal.getTravelerRestContext().getEmailAddress());

		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, obj);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "createUserJson");
		}
		return wrapperObj;
	}

	/**
	 * Two link shapes: the current path plus /devices/ for a single user, or the users root plus
	 * the encoded name when listing users. Example for user a b with decoded=true:
	 * /traveler/users//a%20b, whose double slash getAbsoluteLink collapses when it joins the path
	 * to a base URL.
	 */
	private static String processUsersURL(UriInfo uriInfo, User user, boolean isForUsers){
		StringBuilder userRestURL = new StringBuilder();
		String devicesPath = "";
		if (!isForUsers) {
			devicesPath = uriInfo.getPath(false) + "/devices/";
			userRestURL.append(getAbsoluteLink(uriInfo, devicesPath));
		} else {
			devicesPath = "/traveler/users//" + getBase64Encoded(uriInfo, getEncodedUserName(user.getUsername()));
			userRestURL.append(getAbsoluteLink(uriInfo, devicesPath));
		}
		
		if ("true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded"))) {
			userRestURL.append("?decoded=true");
		}
		
		
		return RestUtil.convertToRelativeURL(userRestURL.toString());
	}
	
	/**
	 * Creates and returns a list of clientVersionsJsonArray.
	 * 
	 * @param clientVersions
	 * @param uriInfo
	 * @param isForClientType
	 * @param xpageAgent
	 * @return
	 * @throws JSONException
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject createClientVersionsJsonArray(Collection<? extends ClientVersions> clientVersions,
			UriInfo uriInfo, boolean isForClientType, boolean xpageAgent, long count) throws JSONException, NotesException {
		// Client version list builder. Unlike putCodeAndMessage it writes a fixed 200 and OK, so
		// the partial flag of the REST context is not consulted here.
		XLog.entering(XLog.FINEST, "RestUtil", "createClientVersionsJsonArray");
		JSONObject wrapperObj = new JSONObject();
		
		wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
		wrapperObj.put(REST_RESPONSE_MESSAGE, REST_RESPONSE_MESSAGE_OK);
		
		
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		addNavigationLinks(wrapperObj, uriInfo, count, true);
		JSONArray array = new JSONArray();

		if (null != clientVersions && !clientVersions.isEmpty()) {
			Iterator<? extends ClientVersions> iterator = clientVersions.iterator();
			// The assignment list key is chosen per item: assignmentlist for xpage output,
			// assignment_list once an API item is built; xpageAgent does not change within a call,
			// so every item uses the same key.
			String ASSIGNMENT_LIST_API = ASSIGNMENT_LIST;
			while (iterator.hasNext()) {
				ClientVersions clientVersion = iterator.next();
				JSONObject clientVersionsobj;
				if (xpageAgent )
					clientVersionsobj = new JSONObject(clientVersion);
				else{
					clientVersionsobj = new JSONObject(new ClientVersionsAPI (clientVersion));
					ASSIGNMENT_LIST_API = "assignment_list";
				}

				// Filtering...
				clientVersionsobj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				clientVersionsobj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				clientVersionsobj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);

				// The converted list is removed and rebuilt from the raw names, each shortened by
				// DominoUtil.getAbbreviatedUserName, so output holds abbreviated names in a JSON
				// array. getassignmentlist must return a non-null array, since its length is read
				// directly.
				String[] names = clientVersion.getassignmentlist();
				JSONArray assignmentList = new JSONArray();
				clientVersionsobj.remove(ASSIGNMENT_LIST_API);
				for (int i = 0; i < names.length; i++) {
					String abbname = DominoUtil.getAbbreviatedUserName(names[i]);
					assignmentList.add(abbname);
				}
				clientVersionsobj.put(ASSIGNMENT_LIST_API, assignmentList);

				// Unless the request already targets one client type, the item href is the request
				// path plus the type number, adding a slash only when the path lacks one:
				// clientversions and clientversions/ both lead to clientversions/3 for type 3.
				String url = uriInfo.getPath(false);
				if (!isForClientType) {
					if (url.endsWith("/"))
						url = url.concat(Integer.toString(clientVersion.getclienttype()));
					else
						url = url.concat("/").concat(Integer.toString(clientVersion.getclienttype()));
				}
				clientVersionsobj.put(REST_RESPONSE_URL, getAbsoluteLink(uriInfo, url));
				array.put(clientVersionsobj);
			}
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "createClientVersionsJsonArray");
			}
			return wrapperObj;
		}
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
		return wrapperObj;
	}

	/**
	 * Creates and returns a JSONObject of Default Settings.
	 * 
	 * @param settings
	 * @param uriInfo
	 * @param ibmXpage
	 * @return
	 * @throws JSONException
	 * @throws NotesException
	 */
	protected static JSONObject createDefaultSettingsJson(DefaultSettings settings,
			UriInfo uriInfo, boolean ibmXpage) throws JSONException, NotesException {
		// Builds the single default-settings object. The four multi-value fields are replaced by
		// JSON arrays under mode-specific keys; names in the first three are abbreviated, while
		// the external-domain list is copied as it is. settings and each of its four arrays must
		// be non-null.
		XLog.entering(XLog.FINEST, "RestUtil", "createDefaultSettingsJson", ibmXpage);
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
		wrapperObj.put(REST_RESPONSE_MESSAGE, REST_RESPONSE_MESSAGE_OK);
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));

		JSONObject defaultSettingsObj; 
		String INCLUDE_NAMES;
		String EXCLUDE_NAMES;
		String APPROVAL_NOTIFY_ADDR;
		String EXTERNAL_INTERNAL_DOMAINS;
		// xpage callers get the bean's own keys, API callers the DefaultSettingsAPI keys. The key
		// variables set here are removed and re-added below, so they must match the names each
		// conversion produces or the old key stays next to the new array.
		if (ibmXpage) {
			defaultSettingsObj = new JSONObject(settings);
			INCLUDE_NAMES = "includeNames";
			EXCLUDE_NAMES = "excludeNames";
			APPROVAL_NOTIFY_ADDR = "devpnotifyaddress";
			EXTERNAL_INTERNAL_DOMAINS = "devpandroidextdomainexclude";
		}
		else {
			defaultSettingsObj = new JSONObject(new DefaultSettingsAPI(settings));
			INCLUDE_NAMES = "include_names";
			EXCLUDE_NAMES = "exclude_names";
			APPROVAL_NOTIFY_ADDR = "approval_notify_addresses";
			EXTERNAL_INTERNAL_DOMAINS = "android_external_mail_domains";
		}

		// Filtering...
		defaultSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
		defaultSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
		defaultSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);
		
		String[] inames = settings.getIncludeNames(); //This is multivalue field
		JSONArray includeNames = new JSONArray();
		String INCLUDE_NAMES_API = INCLUDE_NAMES;
		defaultSettingsObj.remove(INCLUDE_NAMES_API);
		for (int i = 0; i < inames.length; i++) {
			includeNames.add(DominoUtil.getAbbreviatedUserName(inames[i]));
		}
		defaultSettingsObj.put(INCLUDE_NAMES_API, includeNames);

		JSONArray excludeNames = new JSONArray();
		String[] enames = settings.getExcludeNames();
		String EXCLUDE_NAMES_API = EXCLUDE_NAMES;
		defaultSettingsObj.remove(EXCLUDE_NAMES_API);
		for (int i = 0; i < enames.length; i++) {
			excludeNames.add(DominoUtil.getAbbreviatedUserName(enames[i]));
		}
		defaultSettingsObj.put(EXCLUDE_NAMES_API, excludeNames);
		
		JSONArray approvalNames = new JSONArray();
		String[] notifyAddress = settings.getDevpnotifyaddress();
		String APPROVAL_NOTIFY_ADDR_API = APPROVAL_NOTIFY_ADDR;
		defaultSettingsObj.remove(APPROVAL_NOTIFY_ADDR_API);
		for (int i = 0; i < notifyAddress.length; i++) {
			approvalNames.add(DominoUtil.getAbbreviatedUserName(notifyAddress[i]));
		}
		defaultSettingsObj.put(APPROVAL_NOTIFY_ADDR_API, approvalNames);
		
		JSONArray excludeDomainNames = new JSONArray();
		String[] domainNames = settings.getDevpandroidextdomainexclude();
		String EXTERNAL_INTERNAL_DOMAINS_API = EXTERNAL_INTERNAL_DOMAINS;
		defaultSettingsObj.remove(EXTERNAL_INTERNAL_DOMAINS_API);
		for (int i = 0; i < domainNames.length; i++) {
			excludeDomainNames.add(domainNames[i]);
		}
		defaultSettingsObj.put(EXTERNAL_INTERNAL_DOMAINS_API, excludeDomainNames);

		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, defaultSettingsObj);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "createDefaultSettingsJson");
		}
		return wrapperObj;
	}
	
	/**
	 * Creates and returns a JSONObject of Device Access Settings.
	 * 
	 * @param settings
	 * @param uriInfo
	 * @param ibmXpage
	 * @return
	 * @throws JSONException
	 * @throws NotesException
	 */
	protected static JSONObject createDeviceAccessSettingsJson(DeviceAccess settings,
			UriInfo uriInfo, boolean ibmXpage) throws JSONException, NotesException {
		// Device access settings builder with a fixed 200; only the notification address list is
		// rebuilt, as an array of abbreviated names.
		XLog.entering(XLog.FINEST, "RestUtil", "createDeviceAccessSettingsJson", ibmXpage);
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
		wrapperObj.put(REST_RESPONSE_MESSAGE, REST_RESPONSE_MESSAGE_OK);
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		
		// The array key is approval_notify_addresses in both modes, so in xpage output the rebuilt
		// array goes under that API key while the rest of the object keeps bean names.
		String APPROVAL_NOTIFY_ADDR = "approval_notify_addresses";
		JSONObject deviceAccessSettingsObj;
		if (ibmXpage) {
			deviceAccessSettingsObj = new JSONObject(settings);
		}
		else {
			deviceAccessSettingsObj = new JSONObject(new DeviceAccessAPI(settings));
		}
		
		JSONArray approvalNames = new JSONArray();
		String[] notifyAddress = settings.getDevpnotifyaddress();
		String APPROVAL_NOTIFY_ADDR_API = APPROVAL_NOTIFY_ADDR;
		deviceAccessSettingsObj.remove(APPROVAL_NOTIFY_ADDR_API);
		for (int i = 0; i < notifyAddress.length; i++) {
			approvalNames.add(DominoUtil.getAbbreviatedUserName(notifyAddress[i]));
		}
		deviceAccessSettingsObj.put(APPROVAL_NOTIFY_ADDR_API, approvalNames);
		deviceAccessSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
		deviceAccessSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
		deviceAccessSettingsObj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);

		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, deviceAccessSettingsObj);
		return wrapperObj;
	}

	/**
	 * Creates and returns List of Servers.
	 * 
	 * @param servers
	 * @param uriInfo
	 * @param ibmXpage
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked" )
	protected static JSONObject createServerJsonArray(Collection<? extends Server> servers,
			UriInfo uriInfo, boolean ibmXpage, long count) throws JSONException {
		// Server list builder with a fixed 200. The liveness fields of each server are adjusted
		// after conversion, under xpage or ServerAPI key names.
		XLog.entering(XLog.FINEST, "RestUtil", "createServerJsonArray");
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
		wrapperObj.put(REST_RESPONSE_MESSAGE, REST_RESPONSE_MESSAGE_OK);
		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
		addNavigationLinks(wrapperObj, uriInfo, count, true);
		JSONArray array = new JSONArray();

		if (null != servers && !servers.isEmpty()) {
			Iterator<? extends Server> iterator = servers.iterator();

			while (iterator.hasNext()) {
				Server server = iterator.next();
				JSONObject obj;
				if (ibmXpage) {
					obj = new JSONObject(server);
					// _heart_beat is removed only from xpage output.
					obj.remove("_heart_beat");
					// A server that is not alive (0) shows blank heartbeat, availability and user
					// count; one reported alive (1) with a negative availability index is written
					// as not alive (0). Other alive values are left as converted.
					if (server.getAlive() == 0 ){
						obj.put("heart_beat", "");
						obj.put("ai", "");
						obj.put("num_users", "");
					}	
					else if (server.getAlive() == 1 && server.getAi() < 0)
						obj.put("alive", 0);
				} 
				else {
					obj = new JSONObject(new ServerAPI(server));
					// Same rules as the xpage branch, written under the ServerAPI names
					// availability_index, number_of_users and server_status.
					if (server.getAlive() == 0 ){
						obj.put("heart_beat", "");
						obj.put("availability_index", "");
						obj.put("number_of_users", "");
					}	
					else if (server.getAlive() == 1 && server.getAi() < 0)
						obj.put("server_status", 0);					
				}
				// Filtering...
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);

				array.put(obj);

			}
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "createServerJsonArray");
			}
			return wrapperObj;
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "createServerJsonArray", "No servers available!");
		}
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);

		return wrapperObj;
	}

	/**
	 * Create a JSONObject with one:many Approved Application data.
	 * 
	 * @param applications Single or one:many
	 * @param uriInfo
	 * @param ibmXpage
	 * @param isForApprovedAppsHref
	 * @return
	 * @throws JSONException
	 */
	protected static JSONObject createApprovedAppsJsonArray(Collection<? extends Application> applications,
			UriInfo uriInfo, boolean ibmXpage, long count, boolean isForApprovedAppsHref ) throws JSONException {
		// Approved applications builder with a fixed 200 and paging links. Item hrefs are added
		// only when isForApprovedAppsHref is set, and the app state key is removed from every
		// item.
		XLog.entering(XLog.FINEST, "RestUtil", "createApprovedAppsJsonArray");
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(REST_RESPONSE_CODE_200));
		wrapperObj.put(REST_RESPONSE_MESSAGE, REST_RESPONSE_MESSAGE_OK);

		wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));

		addNavigationLinks(wrapperObj, uriInfo, count, true);

		JSONArray array = new JSONArray();

		if (null != applications && !applications.isEmpty()) {
			Iterator<? extends Application> iterator = applications.iterator();

			while (iterator.hasNext()) {
				Application application = iterator.next();
				JSONObject obj = null;
				if (ibmXpage) {
					obj = new JSONObject(application);
				}else{
					obj = new JSONObject(new ApplicationAPI (application));
				}
				if(isForApprovedAppsHref){
					// Item href example: a request path ending in approvedapps gets a slash, the
					// item's OS type and a slash, then the app id, giving
					// approvedapps/{os}/{appId}; a path already ending in approvedapps/{os}/ just
					// gets the app id appended.
					StringBuilder temp = new StringBuilder(getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
					if(!temp.toString().endsWith("/"))temp.append('/');
					if(temp.toString().endsWith("approvedapps/")){
						temp.append(application.getOsType());
						temp.append('/');
					}
					temp.append(application.getAppId());
					obj.put(REST_RESPONSE_URL, temp.toString());
					// required_version_checking is dropped only from API items that received an
					// href.
					if(!ibmXpage){
						obj.remove("required_version_checking");
					}
				}
				// The app state is removed under the key each conversion uses: appState for beans,
				// app_state for ApplicationAPI.
				if (ibmXpage) {
					obj.remove("appState");
				} else {
					obj.remove("app_state");
				}

				// Filtering...
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);

				array.put(obj);
			}
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "createApprovedAppsJsonArray");
			}
			return wrapperObj;
		}
		wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
		return wrapperObj;
	}

	/**
	 * Create a JSONArray of the Traveler Application Resources list.
	 * 
	 * @param resources
	 *            Collection<? extends ResourceInfo>
	 * @throws JSONException
	 */
	protected static void addTravelerResourcesToJsonArray(Collection<? extends ResourceInfo> resources)
			throws JSONException {
		// Appends one JSON object per resource to the static links array and stores that array
		// under links in the shared resource object. A null or empty collection only stores the
		// array again, leaving earlier entries in place.
		XLog.entering(XLog.FINEST, "RestUtil", "addTravelerResourcesToJsonArray");
		if (null != resources && !resources.isEmpty()) {
			Iterator<? extends ResourceInfo> iterator = resources.iterator();

			while (iterator.hasNext()) {
				ResourceInfo resource = iterator.next();
				JSONObject obj = new JSONObject(resource);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASSNAME);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_TYPE);
				obj.remove(REST_RESPONSE_MESSAGE_FILTER_CLASS);

				travelerResourceJSONArray.put(obj);
			}
			travelerResourceJSONObj.put(REST_RESPONSE_LINKS, travelerResourceJSONArray);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "addTravelerResourcesToJsonArray");
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.finest("RestUtil", "addTravelerResourcesToJsonArray", "No resource available!");
			}
			travelerResourceJSONObj.put(REST_RESPONSE_LINKS, travelerResourceJSONArray);
		}
	}

	/**
	 * Get the Traveler Application Resources list as a JSONObject.
	 * 
	 * @return
	 */
	public static JSONObject getTravelerResources() {
		// Returns the shared static object itself, so a caller that modifies it changes what every
		// later request receives.
		return travelerResourceJSONObj;
	}

	/**
	 * Create and return a JSONObject containing JSON fault...
	 * 
	 * @param t
	 * @param codeType
	 * @return
	 */
	protected static JSONObject createJSONFault(Throwable t, int codeType, UriInfo uriInfo) {
		// Builds an error body: the given code as a string, the throwable's message, which may be
		// null, the href, and an empty data value whose type follows the resource kind.
		XLog.entering(XLog.FINEST, "RestUtil", "createJSONFault");
		JSONObject wrapperObj = new JSONObject();
		try {
			wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(codeType));
			wrapperObj.put(REST_RESPONSE_MESSAGE, t.getMessage());

			wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
			// uriInfo.getPath() is the decoded path and serves only the suffix tests. Examples:
			// users/abc/devices gives data [], users/abc gives {}, devices/security gives [], and
			// users/abc/devices/x/security gives {} because it contains /users and does not end in
			// /devices/security.
			String path = uriInfo.getPath();
			// Collection resources get an empty array, single resources an empty object
			if (path.endsWith("/users") || path.endsWith("/users/") ||
					path.endsWith("/devices") || path.endsWith("/devices/")	||
					((path.endsWith("/security")|| path.endsWith("/security/")) && !path.contains("/users"))||
					path.endsWith("/devices/security")|| path.endsWith("/devices/security/")) {
				JSONArray array = new JSONArray();
				wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			} else {
				JSONObject array = new JSONObject();
				wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
			}

		} catch (JSONException e) {
			// A JSONException is only logged at FINEST; the caller still gets whatever keys were
			// put before the failure.
			XLog.finest("RestUtil", "createJSONFault", "Error creating JSON Fault", e);
		}
		XLog.exiting(XLog.FINEST, "RestUtil", "createJSONFault");
		return wrapperObj;
	}

	/**
	 * Create and return a JSONObject containing JSON Action Response with an empty "data" array.
	 * 
	 * @param message
	 * @param codeType
	 * @return
	 */
	protected static JSONObject createJSONActionResponse(String message, int codeType, UriInfo uriInfo) {
		// Like createJSONFault, but with a caller-given message and always an empty data array,
		// for results that carry no resource.
		XLog.entering(XLog.FINEST, "RestUtil", "createJSONActionResponse");
		JSONObject wrapperObj = new JSONObject();
		try {
			wrapperObj.put(REST_RESPONSE_CODE, Integer.toString(codeType));
			wrapperObj.put(REST_RESPONSE_MESSAGE, message);
			wrapperObj.put(RestUtil.REST_RESPONSE_URL, getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
			JSONArray array = new JSONArray();
			wrapperObj.put(RestUtil.REST_RESPONSE_DATA, array);
		} catch (JSONException e) {
			XLog.finest("RestUtil", "createJSONActionResponse", "Error creating JSONActioResponse", e);
		}
		XLog.exiting(XLog.FINEST, "RestUtil", "createJSONActionResponse");
		return wrapperObj;
	}

	/**
	 * setup the client with reponse headers header
	 * 
	 * @param builder
	 */
	protected static void addResponseHeaders(Response.ResponseBuilder builder) {
		// A null builder is ignored. Otherwise the no-cache headers are always added, and a host
		// header is added only when HADRUtil.isHADR() is true.
		if (null == builder) {
			return;
		}
		builder.header(CACHE_CONTROL_HEADER, CACHE_CONTROL_HEADER_VALUE);
		builder.header(EXPIRES_HEADER, EXPIRES_HEADER_VALUE);

		if (HADRUtil.isHADR()) {
			String travelerHostConfig = Configuration.NTS_HTTP_HEADERS_RESPONSE_X_IBM_TRAVELER_HOST.getString();
			// The configured mode, compared ignoring case, picks the header value: IP sends the
			// configured host IP if non-empty, Host sends the local server's host name, LID sends
			// the local server's lid as a decimal number. Any other mode, or missing local server
			// info, adds no header.
			if ("IP".equalsIgnoreCase(travelerHostConfig)) {
				String ipAddr = Configuration.NTS_HOST_IP_ADDR.getString();
				if (null != ipAddr && !ipAddr.isEmpty()) {
					builder.header("X-IBM-TRAVELER-HOST", ipAddr);
				}
			} else if ("Host".equalsIgnoreCase(travelerHostConfig)) {
				TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
				if (null != tsi) {
					String hostName = tsi.getHostname();
					if (null != hostName && !hostName.isEmpty()) {
						builder.header("X-IBM-TRAVELER-HOST", hostName);
					}
				}
			} else if ("LID".equalsIgnoreCase(travelerHostConfig)) {
				TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
				if (null != tsi) {
					builder.header("X-IBM-TRAVELER-HOST", Long.toString(tsi.getLid()));
				}
			}
		}
	}

	/**
	 * This method will return string value for 'Content-Range' header in REST API response.
	 * 
	 * @param firstResult
	 * @param resultCount
	 * @param totalCount
	 * @return
	 */
	protected static String getContentRangeValue(Integer firstResult, Integer resultCount, Long totalCount) {
		// Formats items first-last/total, with last capped at the total. Examples: first 11,
		// resultCount 20, total 15 gives items 11-15/15; first 21 with total 15 gives items
		// 0-0/15. resultCount is written as the last index, not as a number of items.
		StringBuilder value = new StringBuilder("items ");
		if (firstResult.intValue() > totalCount) {
			value.append("0-0");
		} else {
			value.append(firstResult).append('-');
			value.append((totalCount < resultCount ? totalCount : resultCount));
		}
		value.append('/').append(totalCount);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "getContentRangeValue", "Content-Range = " + value.toString());
		}
		return value.toString();
	}

	/**
	 * This method will parse and convert DeviceDBDetails into DeviceDetail.
	 * 
	 * @param rawDetails
	 * @throws NotesException 
	 */
	public static DeviceDetail convertToDeviceDetail(DeviceDBDetails rawDetails, boolean isForSecurityView, boolean calculateSecurityFields) throws NotesException {
		// Copies a raw device record into a DeviceDetail. A null record gives an empty
		// DeviceDetail rather than null. The computed access, wipe and compliance fields are
		// filled only when calculateSecurityFields is set.
		XLog.entering(XLog.FINEST, "RestUtil", "convertToDeviceDetail");

		DeviceDetail detail = new DeviceDetail();
		if (null != rawDetails) {
			detail.setUsername(rawDetails.getUsername());
			
			// A missing email becomes an empty string, so the result never carries a null email.
			if(null != rawDetails.getEmail())
				detail.setEmail(rawDetails.getEmail());
			else
				detail.setEmail("");

			detail.setDeviceid(rawDetails.getDeviceid());
			detail.setAccount_id(rawDetails.getAccount_id());
			detail.setDevice_level(rawDetails.getDevice_level());
			detail.setDevice_provider(rawDetails.getDevice_provider());
			detail.setDevice_type(rawDetails.getDevice_type());
			detail.setlastSyncTime(rawDetails.getlastSyncTime());
			detail.setRegistration_time(rawDetails.getRegistration_time());
			detail.setMod_time(rawDetails.getMod_time());
			detail.setnotificationType(rawDetails.getnotificationType());

			// A confirmed deletion (2) is reported as the normal state (0)
			if (rawDetails.getDeletion_state() == 2) {
				detail.setDeletion_state(0);
			} else
				detail.setDeletion_state(rawDetails.getDeletion_state());
			detail.setWipeRequested(rawDetails.getWiperequested());
			detail.setSmsAddress(rawDetails.getSmsaddress());
			detail.setApprovalDate(rawDetails.getApprovalDate());
			// An empty approver stays empty without calling getAbbreviatedUserName; any other
			// value is shortened to its abbreviated form.
			String approverID = rawDetails.getApproverID();
			if("".equals(approverID))
				detail.setApproverID("");
			else
				detail.setApproverID(DominoUtil.getAbbreviatedUserName(approverID));
			detail.setApprovalFlag(rawDetails.getApprovalFlag());
			
			if (calculateSecurityFields) {
				detail.setAccess_status(DominoUtil.getAccessStatus(rawDetails));
				detail.setDevice_wipe_options(DominoUtil.getWipeOptions(rawDetails));
				// isForSecurityView picks between two wipe status computations: getWipeStatus for
				// the security view and getWipeStatusForDetails otherwise.
				if (isForSecurityView)
					detail.setWipe_request_status(DominoUtil.getWipeStatus(rawDetails));
				else
					detail.setWipe_request_status(DominoUtil.getWipeStatusForDetails(rawDetails));
				detail.setPolicy_compliance(DominoUtil.getSecurityPolicy(rawDetails));
			}

			detail.setWipeSupported(rawDetails.getWipesupported());
			detail.setAutoAppWipe(rawDetails.getAutoAppWipe());
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.finest("RestUtil", "convertToDeviceDetail", "There is nothing to convert to DeviceDetail! DeviceDBDetail object may be null.");
			}
		}
		if (XLog.isLoggable(XLog.FINEST) && XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "convertToDeviceDetail", "Device Detail after formula processing : \n" + detail.toString());
		}
		return detail;
	}

	/**
	 * * This method will parse and convert DeviceDBDetails into SecurityDevice.
	 * 
	 * @param rawDetails
	 * @throws NotesException 
	 */
	public static DeviceSecurityDetail convertToDeviceSecurityDetail(DeviceDBDetails rawDetails) throws NotesException {
		// rawDetails must be non-null; unlike convertToDeviceDetail this method reads it without a
		// check. Each policy row it sets is a three-element array, usually the configured value, a
		// compliance value from DominoUtil, and a third value or - as a placeholder; rows whose
		// hide test is true stay unset.
		DeviceSecurityDetail securityDetail = new DeviceSecurityDetail();
		securityDetail.setUsername(rawDetails.getUsername());
		securityDetail.setDeviceid(rawDetails.getDeviceid());
		// The device password row is the only password row outside the enable check below, so it
		// is reported even when the enable value is 0.
		if(!DominoUtil.hideDevicePassword(rawDetails)){
			securityDetail.setDev_password(new String[] { rawDetails.getDevppwenable(), DominoUtil.getpw_compliance(rawDetails), DominoUtil.getdev_pw(rawDetails) });
		}
		// Device password settings only apply when a device password is enabled
		if (! "0".equals(rawDetails.getDevppwenable())) { 
			if(!DominoUtil.hidePasswordType(rawDetails)){
				securityDetail.setPwd_type(new String[] { DominoUtil.getdevPpwTypeDisplay(rawDetails), DominoUtil.getpwType_compliance(rawDetails), DominoUtil.getdevStrength(rawDetails) });
			}
			if(!DominoUtil.hideMinimumLength(rawDetails)){
				securityDetail.setPwd_min_length(new String[] { rawDetails.getDevppwlen(), DominoUtil.getminlength_compliance(rawDetails), "-" });
			}
			if(!DominoUtil.hideRequireAlphaNumeric(rawDetails)){
				// Flag rows like this one put a constant 1 in the first slot; only the compliance
				// slot varies.
				securityDetail.setReq_alphanumeric(new String[] { "1", DominoUtil.getalphnum_compliance(rawDetails), "-" });
			}
			if(!DominoUtil.hideMaxCharRepeats(rawDetails)){
				securityDetail.setMax_repeatedchar( new String[] { rawDetails.getDevppwmaxrepeatedchar(), DominoUtil.getrepeats_compliance(rawDetails), "-" });
			}
			if(!DominoUtil.hideNoAdjacentNum(rawDetails)){
				securityDetail.setNo_adjacent_nums( new String[] { "1", DominoUtil.getadjacent_compliance(rawDetails), "-" });
			}
			if(!DominoUtil.hideUpperLower(rawDetails)){
				securityDetail.setPwd_upper_lower(new String[] { "1", DominoUtil.getcase_compliance(rawDetails), "-" });
			}
			if(!DominoUtil.hideMinComplexChar(rawDetails)){
				securityDetail.setMin_complex_num( new String[] { rawDetails.getDevPpwComplexNum(), DominoUtil.getcomplexcout_limited120(rawDetails), "-" });
			}
			if(!DominoUtil.hideProhibitSequences(rawDetails)){
				securityDetail.setProhibit_sequences( new String[] { "1", DominoUtil.getcomplexcout_limited25(rawDetails), "-" });
			}
			if(!DominoUtil.hidePasswordExpiration(rawDetails)){
				securityDetail.setPwd_expiration( new String[] { rawDetails.getDevppwexpiration(), DominoUtil.getpwexpire_limited25(rawDetails), "-" });
			}
			if(!DominoUtil.hidePasswordHistory(rawDetails)){
				securityDetail.setPwd_history_count( new String[] { rawDetails.getDevppwhistory(),	DominoUtil.getpwhistory_limited25(rawDetails), "-" });
			}
			if(!DominoUtil.hideProhibitUnencrypted(rawDetails)){
				securityDetail.setProhibit_unencrypted_devices (new String[] { "1", DominoUtil.getunencrypt_limited120(rawDetails), "-" });
			}
			if(!DominoUtil.hideProhibitUnencryptedOther(rawDetails)){
				securityDetail.setProhibit_unencrypted_devices_other (new String[] { "1", DominoUtil.getother_unencrypt(rawDetails), "-" });
			} 
			if(!DominoUtil.hideAutoLockPeriod(rawDetails)){
				securityDetail.setAuto_lock_period (new String[] { rawDetails.getDevpinactivity(), DominoUtil.getinactivity_compliance_1(rawDetails), "-" });
			}
			if(!DominoUtil.hideInactivityTimeout(rawDetails)){
				securityDetail.setMax_inactivity_timeout (new String[] { rawDetails.getDevpinactivity(), DominoUtil.getinactivity_compliance(rawDetails), DominoUtil.getdev_inactivity(rawDetails) });
			}
			// The wipe row has a different layout: enable value, local wipe value, then compliance
			// last. It has no hide test, so it is present whenever the enable value is not 0.
			securityDetail.setWipe_enable (new String[] { rawDetails.getDevpwipeenable(), rawDetails.getDevpwipelocal(), DominoUtil.getwipe_compliance(rawDetails) });
		}
		// Application-level rows nest: the base row needs hideApplLevelPw false; inactivity and
		// wipe also need hideApplLevelPw_children false; type, length, expiration and history also
		// need hideApplLevelPw_children2 false.
		if(!DominoUtil.hideApplLevelPw(rawDetails)){
			securityDetail.setAppl_level_pw ( new String[] { "1", DominoUtil.getApplLevelPwCompliance(rawDetails), "-" } );
			if(!DominoUtil.hideApplLevelPw_children(rawDetails)){
				if(!DominoUtil.hideApplLevelPw_children2(rawDetails)){
					securityDetail.setAppl_level_pw_type(new String[] { DominoUtil.getdevPApplicationPwTypeDisplay(rawDetails), DominoUtil.getApplicationpwType_compliance(rawDetails), "-" });
					securityDetail.setAppl_level_pwd_min_length(new String[] { rawDetails.getDevPAppLevelPwLen(), "-", "-" });
					securityDetail.setAppl_level_pwd_expiration(new String[] { rawDetails.getDevPAppLevelPwExpiration(), "-", "-" });
					securityDetail.setAppl_level_pwd_history_count(new String[] { rawDetails.getDevPAppLevelPwHistory(), "-", "-" });
				}
				// The application-level wipe row is laid out as enable, count, compliance, like
				// the device wipe row.
				securityDetail.setAppl_level_inactivity(new String[] { rawDetails.getDevPAppLevelPwTimeout(), DominoUtil.getApplLevelPwCompliance(rawDetails), "-" });
				securityDetail.setAppl_level_wipe (new String[] { rawDetails.getDevPappLevelPwWipeEnable(), rawDetails.getDevPappLevelPwWipeCount(), DominoUtil.getApplLevelPwCompliance(rawDetails)});
			} 
		}
		if (!DominoUtil.hideDisableClipboard(rawDetails)) 
			securityDetail.setDisable_clipboard (new String[] { "1", DominoUtil.getApplLevelPwCompliance(rawDetails), "-" });
		if (!DominoUtil.hideDisableExportAttach(rawDetails)) 
			securityDetail.setDisable_export_attach (new String[] { "1", DominoUtil.getApplLevelPwCompliance(rawDetails), "-" });
		if (!DominoUtil.hideLocalPWStoragePw(rawDetails)) 
			securityDetail.setDisable_local_pw_storage (new String[] { "1", DominoUtil.getApplLevelPwCompliance(rawDetails), "-" });
		if(!DominoUtil.hideDisableCamera(rawDetails)){
			securityDetail.setDisable_camera(new String[] { "1", DominoUtil.getcamera_limited120(rawDetails), "-" });
		}
		if(!DominoUtil.hideStorageCardEncryption(rawDetails)){
			securityDetail.setStorage_card_encryption(new String[] { rawDetails.getDevpscencrypt(), DominoUtil.getsce_compliance(rawDetails), "-" });
		}
		if(!DominoUtil.hideBanDevice(rawDetails)){
			securityDetail.setBan_device(new String[] { "1", DominoUtil.getdevbanned_compliance(rawDetails), "-" });
		}
		// The external domain row appears only when the raw value is exactly 1; any other value
		// leaves it unset.
		if ("1".equals(rawDetails.getDevPExternalDomain())) { 
			securityDetail.setExternal_domain_mail(new String[] { rawDetails.getDevPExternalDomain(), DominoUtil.getexternalDomain_compliance(rawDetails), "-" });
		}				
		return securityDetail;
	}

	/**
	 * Sort helper method with null handling.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static int compareNullStrings(String a, String b) {
		// if 'a' and 'b' are both null, they are equal
		if (a == null && b == null) {
			return 0;
		}
		// neither one is null, compare the real strings
		if ((a != null) && (b != null)) {
			// compareToIgnoreCase makes Bob and bob equal, so case never decides the order; when
			// only one side is null, that side sorts first in ascending order.
			return a.compareToIgnoreCase(b);
		}
		// one is null, the other is not, the null is less than the non-null
		return (a == null) ? -1 : 1;
	}

	/**
	 * Prepare limited list from Sorted list
	 * 
	 * @param start
	 * @param limit
	 * @param sortedList
	 * @return
	 */
	public static List limitedList(int start, int limit, List sortedList) {
		// Copies a window of a sorted list. start is 1-based and limit is the last row number, as
		// getStartLimit writes them. Example: start 11 and limit 20 on a 15-element list copy
		// indexes 10 to 14, five items. A start of 0 is treated like 1.
		List limitedList = new ArrayList();
		int listSize = sortedList.size();
		// start value passed is 1-based
		if (start != 0) {
			start--;
		}
		// limit doubles as the exclusive end index, so it is capped at the list size to stay in
		// bounds.
		if (listSize < limit) {
			limit = listSize;
		}

		// Holding the list's monitor makes the copy wait for any other code that synchronizes on
		// the same list object.
		synchronized (sortedList) {
			for (int i = start; i < limit; i++) {
				limitedList.add(sortedList.get(i));
			}
		}
		return limitedList;
	}

	/**
	 * Translates the state of a server command tracker into a response code and message.
	 * 
	 * @param tracker
	 * @param cmd
	 * @return code and message
	 */
	public static String[] getResponseCode(ServerCommandTracker tracker, String cmd) {
		// Maps the state of a tracked server command to a code and message pair. Checks run in
		// order: no tracker (500), quitting, notified but no ack and no response (timeout), acked
		// but no response (still running), a response (its own code and text), and otherwise 500.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.entering(XLog.FINEST, "RestUtil", "getResponseCode", "cmd="+cmd, "tracker="+tracker);
		}
		if (null == tracker) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", "cmd="+cmd, "unexpected exception, tracker is null");
			}
			return new String[] { Integer.toString(500), "Internal Server Error" };
		}

		if (tracker.isQuitting()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", "cmd="+tracker.getCommand(), "Service Unavailable");
			}
			return new String[] { Integer.toString(AdminConstants.ERROR_SERVICE_UNAVAILABLE), "Service Unavailable" };
		}
		
		// Example: notified 3, acked 1, responded 0 gives still running; notified 3, acked 0,
		// responded 0 gives timed out; notified 0 falls through to 500.
		int acks = tracker.getAckedServers().size();
		int resp = tracker.getRespondedServers().size();
		int ntfd = tracker.getNotifiedServers().size();
		if (acks == 0 && resp == 0 && ntfd > 0) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", tracker.getCommand() + " has timed out");
			}
			return new String[] { Integer.toString(AdminConstants.ERROR_CMD_TIMEOUT), "Command timed out" };
		}
		if (resp == 0 && acks > 0) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", tracker.getCommand() + " is still running");
			}
			return new String[] { Integer.toString(AdminConstants.ERROR_CMD_RUNNING), "Command still running on server" };
		}
		if (resp > 0) {
			// Only the first server the responded collection yields is used; with several
			// responders the others' results are not reported.
			TravelerServerInfo server = tracker.getRespondedServers().iterator().next();
			NTSRemoteTellCommand response = (NTSRemoteTellCommand) tracker.getServerResponse(server);
			String[] codeAndMessage = new String[2];
			int code = response.getRc();
			String message = "";
			if(AbstractAddinCommand.MESSAGE_BYTE_ARRAY_STRING == code){//Response text is passed through unchanged for return code 13
				message = (response.getResponseText()!=null)?response.getResponseText():"";
			} else {
				// For every other return code the text loses its carriage returns, so CRLF line
				// ends become LF.
				message = (response.getResponseText()!=null)?response.getResponseText().replaceAll("(\r)",""):"";//Strip carriage returns
			}
			codeAndMessage[0] = Integer.toString(code);
			codeAndMessage[1] = message;

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", "cmd="+cmd,
						"code="+response.getRc(), "message="+response.getResponseText());
			}
			return codeAndMessage;
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "getResponseCode", "cmd="+cmd,
					"unexpected exception");
		}
		return new String[] { Integer.toString(500), "Internal Server Error" };
	}

	/**
	 * Plain-text response with the given status and the message as the body.
	 */
	public static javax.ws.rs.core.Response createFault(String message, Response.Status status) {
		Response.ResponseBuilder builder = Response.status(status);
		builder.type(MediaType.TEXT_PLAIN);
		builder.entity(message);
		return builder.build();
	}

	/**
	 * Sends the full stack trace of e as a plain-text 500 body; the exception message is used only
	 * if writing the trace fails.
	 */
	public static javax.ws.rs.core.Response createFault(Exception e) {
		String message = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(os, true));
			os.flush();
			message = os.toString();
		} catch (IOException ioe) {
			message = e.getMessage();
		}
		return createFault(message, Response.Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Compute start and limit for paginated response.
	 * 
	 * When 'page' query param is provided then 'start' and 'limit' query
	 * params computed as follows:
	 * 
	 * If page !=0 then start = ((pn-1) * (pm*10)) + 1; limit = (pn * (pm*10));
	 * 
	 * @param queryParams
	 *            Query parameters from 'http' request
	 * @throws DaoException
	 */
	public static void getStartLimit(MultivaluedMap<String, String> queryParams, String range)
			throws DaoException {
		// Turns page and pm, or else the Range header, into the start and limit query parameters,
		// written back into queryParams with putSingle. Both are 1-based row numbers and limit is
		// inclusive. Invalid page or pm text raises a DaoException with error code 102.
		XLog.entering(XLog.FINEST, "RestUtil", "getStartLimit");
		if (null != queryParams) {
			// max_pm comes from getMaxPM and depends on the install type and on whether the
			// request is marked as coming from an aggregator.
			int max_pm = RestUtil.getMaxPM(queryParams);
			String pageNum = queryParams.getFirst("page");
			String pageMltplr = queryParams.getFirst("pm");
			int pn = 1;
			int pm = 1;
			try {
				if (null != pageMltplr && !pageMltplr.isEmpty()) {
					
					// Only digit strings pass, so values such as -1 or 1.5 are rejected before
					// parsing.
					if(!pageMltplr.matches("^[\\d]+$")) {
						String msg = "Invalid query param: pm=" + pageMltplr + 
							" Valid value is between 1 - " + max_pm;
						DaoException daoE = new DaoException(msg);
						daoE.setErrCode(102);
						if(XLog.isLoggable(XLog.FINEST)){
							XLog.finest("RestUtil","getStartLimit", "Invalid value provided for page multiplier. Valid value is between 1 - " + max_pm);
						}
						throw daoE;
					}else{
						try {
							pm = Integer.parseInt(pageMltplr);
							// pm 0 is read as 1 and values above max_pm are clamped; a digit
							// string too long for an int also ends at max_pm instead of failing.
							pm = (pm == 0) ? 1 : pm;
							pm = (pm > max_pm) ? max_pm : pm;
						}catch(NumberFormatException nfe){
							pm = max_pm;
						}
					}
				}
				if(null != pageNum  && !pageNum.isEmpty()){
					if(!pageNum.matches("^[\\d]+$")) {
						// maxPage is the largest page whose limit, page times pm times 10, still
						// fits in an int; here it only feeds the error text.
						int maxPage = (int) Math.floor(Integer.MAX_VALUE / (pm * 10));
						String msg = "Invalid query param: page=" + pageNum + 
							" Valid value can be a positive number between 1 - " + maxPage;
						DaoException daoE = new DaoException(msg);
						daoE.setErrCode(102);
						if(XLog.isLoggable(XLog.FINEST)){
							XLog.finest("RestUtil","getStartLimit", "Invalid value provided for page number. Valid value can be a positive number " +
								"between 1 - " + maxPage);
						}
						throw daoE;
					}
					// The value is digits only, but one past the int range still throws
					// NumberFormatException here, which the outer catch turns into a code 102
					// error.
					pn = Integer.parseInt(pageNum);
					pn = (pn == 0) ? 1 : pn;
					// Pages above maxPage are clamped, so the start and limit arithmetic below
					// cannot overflow an int.
					pn = (pn > Math.floor(Integer.MAX_VALUE / (pm * 10))) ? 
							(int) Math.floor(Integer.MAX_VALUE / (pm * 10)) : pn;
				}
				
				// Example: page 3 with pm 2 gives a page size of 20, start 41 and limit 60; with
				// neither parameter, start 1 and limit 10.
				queryParams.putSingle("start", Integer.toString(((pn - 1) * (pm * 10)) + 1));
				queryParams.putSingle("limit", Integer.toString((pn * (pm * 10))));
			} catch (NumberFormatException nfe) {
				int maxPage = (int) Math.floor(Integer.MAX_VALUE / (pm * 10));
				String msg = "Invalid query params: page=" + pageNum + 
					" Valid value can be a positive number between 1 - " + maxPage;
				DaoException daoE = new DaoException(msg, nfe);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","getStartLimit", "Invalid values provided for one or both of the parameters. Valid values are 0 - " + maxPage, nfe);
				}
				throw daoE;
			}
			// The Range header is used only when neither page nor pm was given. When it is used,
			// it overwrites the start and limit computed above for page 1. RANGE_PREFIX is passed
			// to replaceAll as a regex, which is harmless here because it has no special
			// characters. Range gives a count, so "limit" gets the last row number as above:
			// items=2-3 gives start 2 and limit 3.
			if(null != range && pageNum == null && pageMltplr==null) {
				Range parsedRange = new Range(range.replaceAll(RestUtil.RANGE_PREFIX, ""));
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.finest("RestUtil", "getStartLimit", parsedRange.getStart().toString());
				}
				queryParams.putSingle("start", parsedRange.getStart().toString());
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.finest("RestUtil", "getStartLimit", parsedRange.getLimit().toString());
				}
				queryParams.putSingle("limit", Integer.toString(parsedRange.getStart() + parsedRange.getLimit() - 1));
			}
		}
		XLog.exiting(XLog.FINEST, "RestUtil", "getStartLimit");
	}

	/**
	 * Parse comma separated String and return first element.
	 * 
	 * If input string is null then return null.
	 * 
	 * @param commaSeparatedString
	 * @return
	 */
	public static String parseString(String commaSeparatedString) {
		// Returns the first comma-separated token, or null. Example: a,,b gives a; ,a gives null
		// because the first token is empty; null gives null.
		if (commaSeparatedString != null) {
			String[] tokens = commaSeparatedString.split("[,]+");

			if (null != tokens && tokens.length > 0 && !tokens[0].isEmpty())
				return tokens[0];
		}
		return null;
	}

	/**
	 * Appends each non-null, non-empty string followed by the separator, then cuts the last
	 * character off. Example: [a, null, b] with a comma gives a,b; a null separator means a comma,
	 * and no usable strings give an empty string.
	 */
	public static String getListAsString(List<String> list, String separator) {
		StringBuilder result = new StringBuilder();
		String l_sep = (null == separator) ? "," : separator;
		for (String string : list) {
			if (string != null && !string.isEmpty()) {
				result.append(string);
				result.append(l_sep);
			}
		}
		return (result.length() > 0) ? result.substring(0, result.length() - 1) : "";
	}

	/**
	 * Utility function to take a comma separated string of names and return a comma separated list of abbreviated names 
	 * @param canonicalizedlist
	 * @return
	 * @throws NotesException 
	 */
	public static String getAbbreviatedList(String canonicalizedlist) throws NotesException {
		// Splits on commas, abbreviates each name with DominoUtil.getAbbreviatedUserName and joins
		// them with commas. A null input gives an empty string.
		StringBuilder bldr = new StringBuilder();
		if (null != canonicalizedlist) {
			String[] app_ids = canonicalizedlist.split(",");
			for (int i = 0 ; i < app_ids.length; i++) {
				bldr.append(DominoUtil.getAbbreviatedUserName(app_ids[i]));
				// A comma goes only between items, so two names get one comma and a single name
				// gets none.
				if (app_ids.length > 1 && (i+1) < app_ids.length)
					bldr.append(',');
			}
		}
		return bldr.toString();
	}

	/**
	 * Normalizes sortOrder in place to ASC or DESC and always returns true. ascending, ASC or 0
	 * mean ASC; descending, DESC or 1 mean DESC; any other value, or a missing parameter, becomes
	 * ASC. Only the first comma token is examined.
	 */
	public static boolean valiateSortOrder(MultivaluedMap<String, String> queryParams) throws DaoException {
		
		if (queryParams.containsKey("sortOrder")) {
			String s = RestUtil.parseString(queryParams.getFirst("sortOrder"));
			if ("ASC".equalsIgnoreCase(s) || "ascending".equalsIgnoreCase(s) || "0".equals(s))
				queryParams.putSingle("sortOrder", "ASC");				
			else if ("DESC".equalsIgnoreCase(s) || "descending".equalsIgnoreCase(s) || "1".equals(s))
				queryParams.putSingle("sortOrder", "DESC");
			else {
				queryParams.putSingle("sortOrder", "ASC");
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","valiateSortOrder", "Invalid value provided for sortOrder: '" + s +
						"'. Valid value is 'ascending' or 'descending'. Default value 'descending' will be used.");
				}
			}
			return true;
		}
		queryParams.putSingle("sortOrder", "ASC");
		return true;
	}

	/**
	 * Rejects any query name outside externalValidGETQueryParams with a code 102 DaoException; a
	 * request whose client parameter is xpage, in any case, skips the check.
	 */
	public static void validateQueryNames(MultivaluedMap<String, String> queryParams) throws DaoException {
		// xpage clients are not validated
		if("xpage".equalsIgnoreCase(queryParams.getFirst("client")))
			return;
		for(String key:queryParams.keySet()){
			if(!externalValidGETQueryParams.contains(key)){
				String msg = "Invalid query param: '" + key + 
					"'. Valid query names are: page, pm, sortFields, sortOrder, search, searchField, " +
						"exact, decoded and format." ;
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateQueryNames",
							"Invalid query param provided. Valid query names are page, pm, sortFields, sortorder, search," +
							" searchfield, exact, decoded and format.");
				}
				throw daoE;			
			}
		}
	}

	/**
	 * Same check against the shorter externalLimitedValidGETQueryParams list, also skipped for
	 * xpage clients.
	 */
	public static void validateLimitedQueryNames(MultivaluedMap<String, String> queryParams) throws DaoException {
		
		// xpage clients are not validated
		if("xpage".equalsIgnoreCase(queryParams.getFirst("client")))
			return;
		for(String key:queryParams.keySet()){
			if(!externalLimitedValidGETQueryParams.contains(key)){
				String msg = "Invalid query param: '" + key + 
					"'. Valid query names are: page, pm, sortFields, sortOrder and " +
					"format." ;
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateLimitedQueryNames",
							"Invalid query param provided. Valid query names are " +
							"page, pm, sortFields, sortorder and format.");
				}
				throw daoE;			
			}
		}
	}
	
	/**
	 * Whitelist check for push status requests; unlike the two above it has no xpage exemption, so
	 * client=xpage is itself rejected.
	 */
	public static void validatePushStatusQueryNames(MultivaluedMap<String, String> queryParams) throws DaoException{

		for(String key:queryParams.keySet()){
			if(!externalPushLimitedValidGETQueryParams.contains(key)){
				String msg = "Invalid query param: '" + key + 
					"'. Valid query names are: page, pm and " +
					"decoded." ;
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validatePushStatusQueryNames",
						"Invalid query param provided. Valid query names are: page, pm and decoded.");
				}
				throw daoE;			
			}
		}
	}
	
	/**
	 * Create absolute HTTP link of a resource for OnPrem.
	 * 
	 * @param resourcePath
	 * @return
	 */
	public static String getAbsoluteLinkForOnPrem(String resourcePath){
		// On-premises link builder. When the configured external admin root URL ends in
		// /api/traveler, a leading traveler segment is cut from resourcePath and the rest
		// appended; otherwise the root URL is kept as it is. Either way the result goes through
		// convertToRelativeURL.
		XLog.entering(XLog.FINEST, "RestUtil", "getAbsoluteLinkForOnPrem", resourcePath);

		String url = DominoConfig.getExternalAdminRootURL();

		if((url.endsWith("/api/traveler") || url.endsWith("/api/traveler/")) && resourcePath != null){
			String mod_resourcePath = resourcePath;
			// The root already ends in the same segment, so it is removed from resourcePath to
			// avoid repeating it: root .../api/traveler plus /traveler/users/x becomes
			// .../api/traveler/users/x.
			if(mod_resourcePath.startsWith("/traveler")){
				mod_resourcePath = mod_resourcePath.substring("/traveler".length());
			} else if (mod_resourcePath.startsWith("traveler")){
				mod_resourcePath = mod_resourcePath.substring("traveler".length());
			}
			
			if (mod_resourcePath.charAt(0) == '/') {
				// The lookbehind collapses every double slash that does not follow a colon, which
				// keeps the one after http: or https:.
				url = (url + mod_resourcePath).replaceAll("(?<!:)//", "/");
			} else {
				url = (url + "/" + mod_resourcePath).replaceAll("(?<!:)//", "/");
			}
		}
		
		// An absolute URL becomes only its path, so the href in the example above ends as
		// /api/traveler/users/x.
		url=convertToRelativeURL(url);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "getAbsoluteLinkForOnPrem", "ResourceLink: " + url);
		}
		return url;
	}

	
	/**
	 * Create absolute HTTP link of a resource.
	 * 
	 * @param uriInfo
	 * @param resourcePath
	 * @return
	 */
	public static String getAbsoluteLink(UriInfo uriInfo, String resourcePath) {
		// Builds the href for resourcePath. On-premises installs use getAbsoluteLinkForOnPrem; on
		// SaaS, or when that result is null or starts with the text null, the request's base URI
		// is joined to the path when it ends in /api. Both routes end with a relative link from
		// convertToRelativeURL.
		XLog.entering(XLog.FINEST, "RestUtil", "getAbsoluteLink", resourcePath);
		String url = resourcePath;

		if(!Configuration.isInstallLotusLive()){
			String onprem_url=getAbsoluteLinkForOnPrem(resourcePath);
			if(null!=onprem_url && !onprem_url.startsWith("null")){
				return onprem_url;
			}
		}
		String baseUrl = (uriInfo!=null) ? uriInfo.getBaseUri().toASCIIString() : "";
		//Ensure that traveler server is configured at the correct location
		if((baseUrl.endsWith("/api") || baseUrl.endsWith("/api/")) && resourcePath != null){
			// resourcePath must be non-empty here, as its first character is read. Example: base
			// .../api/ plus /traveler/users gives .../api//traveler/users, which the replaceAll
			// collapses to .../api/traveler/users.
			if (resourcePath.charAt(0) == '/') {

				url = (baseUrl + resourcePath).replaceAll("(?<!:)//", "/");
			} else {
				url = (baseUrl + "/" + resourcePath).replaceAll("(?<!:)//", "/");
			}
		}
		url=convertToRelativeURL(url);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "getAbsoluteLink", "ResourceLink: " + url);
		}
		return url;
	}

	/**
	 * Convert an absolute URL into relative URL.
	 * 
	 * @param urlString
	 * @return
	 */
	protected static String convertToRelativeURL(String urlString) {
		// Only strings starting with http are parsed; URL.getPath keeps the path and drops scheme,
		// host, port and any query string. Relative strings, and strings that fail to parse, are
		// returned unchanged.
		if (null != urlString && urlString.startsWith("http")) {
			try {
				URL url = new URL(urlString);
				return url.getPath();
			} catch (MalformedURLException e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.finest("RestUtil", "convertToRelativeURL", "Cannot convert to relative URL. "
							+ "Incorrect urlString format=" + urlString);
				}
			}
		}
		return urlString;
	}

	/**
	 * Add navigation next/previous links to the response.
	 * 
	 * @param wrapperObj
	 * @param uriInfo
	 */
	public static void addNavigationLinks(JSONObject wrapperObj, UriInfo uriInfo, long count, boolean addPage) {
		// Adds paging to a list wrapper: rewrites href with page, pm and the remaining query
		// parameters, sets totalRecords from count, and adds previous and next links when those
		// pages exist. The wrapper must already hold href. JSON errors are logged at FINEST and
		// leave the wrapper as far as it got.
		try {
			String currentPageHref = (String) wrapperObj.get(REST_RESPONSE_URL);
			String pageNum = uriInfo.getQueryParameters().getFirst("page");
			String pageMltplr = uriInfo.getQueryParameters().getFirst("pm");
			int max_pm = RestUtil.getMaxPM(uriInfo.getQueryParameters());
			// The raw query keeps values percent-encoded, so they are copied into the links
			// exactly as the client sent them.
			Map<String, String> m = getQueryMap(uriInfo.getRequestUri().getRawQuery());
			StringBuilder builder = new StringBuilder();
			if (null != m && !m.isEmpty()) {
				for (String key : m.keySet()) {
					// page and pm are left out here because they are written anew below. When
					// addPage is true page and pm come first, so every other parameter is joined
					// with &.
					if (!filterQueyParmList.contains(key)) 
						builder.append(((-1 == builder.indexOf("?") && -1 == currentPageHref.indexOf("?") && !addPage) ? "?" : "&") + key + "=" + m.get(key));
				}
			}
			String query = builder.toString();
			int pn = 1;
			int pm = 1;
			// Same parsing and clamping of pm and page as getStartLimit, but invalid text falls
			// back to 1 here instead of raising an error.
			if (null != pageMltplr && !pageMltplr.isEmpty() && pageMltplr.matches("^[\\d]+$")) {
				try {
					pm = Integer.parseInt(pageMltplr);
					pm = (pm == 0) ? 1 : pm;
					pm = (pm > max_pm) ? max_pm : pm;
				} catch (NumberFormatException nfe) {
					pm = max_pm;
				}
			}
			if (null != pageNum && !pageNum.isEmpty() && pageNum.matches("^[\\d]+$")) {
				pn = Integer.parseInt(pageNum);
				pn = (pn == 0) ? 1 : pn;
				pn = (pn > Math.floor(Integer.MAX_VALUE / (pm * 10))) ? (int) Math.floor(Integer.MAX_VALUE
						/ (pm * 10)) : pn;
			}
			// With addPage false the href gets only the other query parameters and no page or pm.
			String currentUrl = (addPage ? (currentPageHref.contains("?") ? currentPageHref
					+ "&page=" + pn + "&pm=" + pm + query : currentPageHref
					+ "?page=" + pn + "&pm=" + pm + query) : (currentPageHref + query));
			wrapperObj.put(REST_RESPONSE_URL, RestUtil.convertToRelativeURL(currentUrl));

			wrapperObj.put(TOTAL_RECORDS, Long.toString(count));

			// Example: count 45 with pm 1 gives 5 pages; on page 5 previous is 4 and next is 0, so
			// only a previous link is written. count 0 gives 0 pages, so page 1 gets neither link.
			int totalPages = (int) Math.ceil(count / (double) (pm * 10));
			int previous = pn - 1;
			int next = (((pn + 1) > totalPages) ? 0 : pn + 1);

			if (previous > 0) {
				String previousUrl = (currentPageHref.contains("?") ? currentPageHref
						+ "&page=" + previous + "&pm=" + pm + query : currentPageHref
						+ "?page=" + previous + "&pm=" + pm + query);

				wrapperObj.put(REST_PREVIOUS_URL, RestUtil.convertToRelativeURL(previousUrl));
			}
			if (next > 0) {
				String nextUrl = (currentPageHref.contains("?") ? currentPageHref
						+ "&page=" + next + "&pm=" + pm + query : currentPageHref
						+ "?page=" + next + "&pm=" + pm + query);

				wrapperObj.put(REST_NEXT_URL, RestUtil.convertToRelativeURL(nextUrl));
			}
		} catch (JSONException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.finest("RestUtil", "addNavigationLinks", "Unable to create navigation links.", e);
			}
		}
	}

	/**
	 * This method will take a URI query string as an input then evaluate and return a map<String,String> of string records.
	 * @param query
	 * @return
	 */
	public static Map<String, String> getQueryMap(String query) {
		// Splits a raw query on & and each pair on =, keeping insertion order. A pair without =,
		// or with more than one =, maps to an empty string, and a repeated name keeps its last
		// value. Example: a=1&b&c=x=y gives a=1, b= and c=.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null) {
			String[] params = query.split("&");
			for (String param : params) {
				String name = param.split("=")[0];
				String value = (param.split("=").length == 2 ? param.split("=")[1] : "");
				map.put(name, value);
			}
		}
		return map;
	}

	/**
	 * True when any comma-separated role in any X-DominoRole header value is one of SAASROLES
	 * after lower-casing. Missing headers give false.
	 */
	public static boolean isCustomerAdminRole(HttpHeaders httpHeaders) {
		boolean isAdmin = false;
		if(null != httpHeaders) {
			List<String> roles = httpHeaders.getRequestHeader("X-DominoRole");
			if(null != roles) {
				for (String role : roles) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.finest("RestUtil", "isCustomerAdminRole", "X-DominoRole: " + role);
					}
					// The break only leaves the inner loop; once isAdmin is true nothing sets it
					// back, so the result is unaffected.
					for(String r : StringUtil.convertStringsToStringList(role, ',')) {
						if (SAASROLES.contains(r.toLowerCase(Locale.ENGLISH))) {
							isAdmin = true;
							break;
						}
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "isCustomerAdminRole", "isCustomerAdminRole=" + isAdmin);
		}
		return isAdmin;
	}
	
	/**
	 * Requires exactly one X-DominoRole header value whose comma-separated roles form exactly
	 * GZSAASROLES. Example: SCNServer,CustomerAdministrator passes; a third role, a second header
	 * value, or a different letter case fails.
	 */
	public static boolean isGreenZoneRoles(HttpHeaders httpHeaders) {
		boolean isGZRoles = false;
		if(null != httpHeaders) {
			List<String> roles = httpHeaders.getRequestHeader("X-DominoRole");
			if(null != roles && roles.size() == 1 ) {
				Set<String> role = new HashSet<String>(StringUtil.convertStringsToStringList(roles.get(0), ','));
				isGZRoles = GZSAASROLES.equals(role);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "isGreenZoneRoles", "isGZRoles=" + isGZRoles);
		}
		return isGZRoles;
	}
	
	/**
	 * Returns the first non-empty X-DominoCustomerID header value, or the string 0 when there is
	 * none.
	 */
	public static String getOrgId(HttpHeaders httpHeaders) {
		if(null != httpHeaders) {
			List<String> orgIds = httpHeaders.getRequestHeader("X-DominoCustomerID");
			if(null != orgIds) {
				for (String orgId : orgIds) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.finest("RestUtil", "getOrgId", "X-DominoCustomerID: " + orgId);
					}
					if(null != orgId && !orgId.isEmpty()) {
						return orgId;
					}
				}
			}
		}
		return "0";
	}
	
	/**
	 * Entry check for read requests. Returns null when the caller may proceed, after storing orgId
	 * and the headers in the REST context of this thread; otherwise returns an empty JSON-typed
	 * error response. checkPeristentStore runs first on both install types.
	 */
	public static Response validateLoginAndOrganization(HttpHeaders httpHeaders, String orgId) {
	
		TravelerServletUtil.checkPeristentStore();
		
		// SaaS checks run in order: an admin role (else 403), a non-empty org id (else 400), an
		// org id other than 0 (else 403), and for requests with the LLN2TravelerAPI cookie a
		// Gatekeeper MDMAPI check for the org and the X-DominoUserID person (else 403). Each
		// denial increments the per-org denied counter.
		if(Configuration.isInstallLotusLive()){
			
			// check roles
			if(!isCustomerAdminRole(httpHeaders)) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			// check organization id
			if(null == orgId || orgId.isEmpty()) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				XLog.info("RestUtil", "validateLoginAndOrganization", "X-DominoCustomerID header is missing in the request.");
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).build();
			} else if (orgId.trim().equals("0")) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				XLog.info("RestUtil", "validateLoginAndOrganization", "Organization ID is 0, returning a 403 Forbidden response.");
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			// check mdm api enabled in gatekeeper
			Map<String, Cookie> cookies = httpHeaders.getCookies();
			if(cookies != null && cookies.containsKey("LLN2TravelerAPI")) { // only check if the client is a traveler
				String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);
				if(!Gatekeeper.MDMAPI.isFeatureEnabled(orgId, personId, true)) {
					XLog.info("RestUtil", "validateLoginAndOrganization", "Customer is blocked from using management API by Gatekeeper, returning a 403 Forbidden response.  Org Id=" + orgId + ", Person Id=" + personId);
					Stats.inc("API.Total.Denied.Org." + orgId);
					return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			}
		} else {
			//Request sent by Anonymous should be terminated right here.
			if(TravelerServletUtil.isAnonymousUser()) {
				// On-premises: an anonymous caller gets 401, and a caller for whom
				// canReadTravelerAdminNsf is false gets 403.
				return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).build();
			} else if (!TravelerServletUtil.canReadTravelerAdminNsf()) {
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
		}
		
		RestRequestThreadLocal.getTravelerRestContext().setOrganizationId(orgId);
		RestRequestThreadLocal.getTravelerRestContext().setHttpHeaders(httpHeaders);
		return null; /* return NULL when all is good */
	}
	
	/**
	 * On-premises installs always get 404 here. On SaaS the roles must match GZSAASROLES exactly
	 * (else 403), the org id must be non-empty (else 400), and X-DominoMail must hold exactly one
	 * value (else 400) equal, ignoring case, to one fixed address (else 403).
	 */
	public static Response validateGreenZoneHeaders(HttpHeaders httpHeaders, String orgId) {
		
		if(Configuration.isInstallLotusLive()){
			
			// check roles
			if(!isGreenZoneRoles(httpHeaders)) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				XLog.info("RestUtil", "validateGreenZoneHeaders", "X-DominoRole header does not have the correct Green Zone roles.");
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			// check organization id
			if(null == orgId || orgId.isEmpty()) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				XLog.info("RestUtil", "validateGreenZoneHeaders", "X-DominoCustomerID header is missing in the request.");
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			// check Green Zone mail address
			List<String> dominoMail = httpHeaders.getRequestHeader("X-DominoMail");
			if(null == dominoMail || dominoMail.isEmpty() || dominoMail.size() != 1) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			if(!dominoMail.get(0).equalsIgnoreCase("gz-admin@service.example")) {
				Stats.inc("API.Total.Denied.Org." + orgId);
				XLog.info("RestUtil", "validateGreenZoneHeaders", "X-DominoMail header does not have the correct Green Zone mail address.");
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
		}else {
			return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).build();
		}
		
		// As in the login check, success stores org id and headers in the REST context and returns
		// null.
		RestRequestThreadLocal.getTravelerRestContext().setOrganizationId(orgId);
		RestRequestThreadLocal.getTravelerRestContext().setHttpHeaders(httpHeaders);
		return null; /* return NULL when all is good */
	}
	
	
	
	
	/**
	 * Validate headers including 'X-DominoCustomerID' for
	 * SaaS (Cloud) environment; on-premises installations only
	 * check the administrator role.
	 * 
	 * @param httpHeaders
	 * @param adminOrgId
	 * @param username == FQDN (full qualified domain name) of the user
	 * @return return NULL when all is good
	 */
	public static Response validateActionsRequest(HttpHeaders httpHeaders, String adminOrgId, String username) throws UsersDaoException {

		// SaaS checks for actions on a user: admin role (403), org id present (400), the user's
		// org from DominoUtil.getSAASCustomerId equal to the admin's org, and the Gatekeeper check
		// for cookie-bearing clients (403). A user in another org raises UsersDaoException code 2
		// with a not-found message instead of returning a response.
		if(Configuration.isInstallLotusLive()){
			
			if(!isCustomerAdminRole(httpHeaders)) {
				Stats.inc("API.Total.Denied.Org." + adminOrgId);
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			// check organization id
			if(null == adminOrgId || adminOrgId.isEmpty()) {
				Stats.inc("API.Total.Denied.Org." + adminOrgId);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateActionsRequest", "X-DominoCustomerID header is missing in the request.");
				}
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			//check if user organization matches admin organization
			String userOrgId = DominoUtil.getSAASCustomerId(username, adminOrgId);
			if (!userOrgId.equals(adminOrgId)) {
				Stats.inc("API.Total.Denied.Org." + adminOrgId);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateActionsRequest", "user " + username + " doesn't belong to same organization as the administrator");
				}
				UsersDaoException ude = new UsersDaoException("Lookup failed. user " + username + " not found");
				ude.setErrCode(2);
				throw ude;
			}
			
			Map<String, Cookie> cookies = httpHeaders.getCookies();
			if(cookies != null && cookies.containsKey("LLN2TravelerAPI")) { // only check gatekeeper if the client is a traveler
				// check mdm api enabled in gatekeeper
				String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);
				if(!Gatekeeper.MDMAPI.isFeatureEnabled(adminOrgId, personId, true)) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.info("RestUtil", "validateActionsRequest", "Customer is blocked from using management API by Gatekeeper, returning a 403 Forbidden response.  Org Id=" + adminOrgId + ", Person Id=" + personId);
					}
					Stats.inc("API.Total.Denied.Org." + adminOrgId);
					return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			}
			
		}else {
			// On-premises only the admin role is checked; orgId and headers are then stored as on
			// SaaS.
			if(!TravelerServletUtil.hasAdminRoleForTravelerAdminNsf()) {
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			}
		}
		
		
		RestRequestThreadLocal.getTravelerRestContext().setOrganizationId(adminOrgId);
		RestRequestThreadLocal.getTravelerRestContext().setHttpHeaders(httpHeaders);
		return null; /* return NULL when all is good */
	
	}
	
	/**
	 * Requires both the admin role and edit rights. Success stores only the org id, not the
	 * headers; failure increments the overall denied counter and returns 403.
	 */
	public static Response validateOnPremActionsRequest(String adminOrgId) {
		
		boolean hasAdminRole = TravelerServletUtil.hasAdminRoleForTravelerAdminNsf();
		boolean hasEditRights = TravelerServletUtil.canEditTravelerAdminNsf();
		
		if(hasAdminRole && hasEditRights) {
			RestRequestThreadLocal.getTravelerRestContext().setOrganizationId(adminOrgId);
			return null; /* return NULL when all is good */
		} else {
			Stats.inc("API.Total.Denied");
			return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
		}
		
	}
	
	/**
	 * Parses an org id header value. null gives 0, and so does an empty string on-premises; on
	 * SaaS an empty string, like any non-numeric text, makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static long getOrgId(String orgId) {
		
		long organizationId = 0;
		
		if(null == orgId || (orgId.isEmpty() && !Configuration.isInstallLotusLive()))
		{
			XLog.finest("RestUtil","getOrgId", "domino customer id was not found in the header. returning 0");
			return organizationId;
		}
		
		organizationId = Long.parseLong(orgId);
		
		return organizationId;
	}
	
	/**
	 * Decode the Base64 encoded string unless the request has decoded=true.
	 */
	public static String getBase64Decoded(UriInfo uriInfo, String encoded) {
		// With decoded=true, a null value or no uriInfo, only URL decoding is applied. Otherwise
		// the value is Base64-decoded, turned into a String in the platform default charset, then
		// URL-decoded, reversing getBase64Encoded over getEncodedUserName.
		if (encoded == null || uriInfo == null || "true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded")))
			return RestUtil.getDecodedUserName(encoded);
		byte[] dec = Base64.decode(encoded);
		String base = new String(dec);
		return RestUtil.getDecodedUserName(base);
	}

	/**
	 * Base64 encode the string unless the request has decoded=true.
	 */
	public static String getBase64Encoded(UriInfo uriInfo, String decoded) {
		// Counterpart of getBase64Decoded: null, no uriInfo or decoded=true return the value
		// untouched; otherwise its bytes in the platform default charset are Base64-encoded.
		if (decoded == null || uriInfo == null || "true".equalsIgnoreCase(uriInfo.getQueryParameters().getFirst("decoded")))
			return decoded;
		return Base64.encode(decoded.getBytes());
	}
	
	/**
	 * validates the email id provided by user.
	 * 
	 * @param email
	 * @return true if valid false otherwise.
	 */
	public static boolean validateEmail(String email) {
		Pattern p = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b");
		Matcher m = p.matcher(email);
		if (m.find()) {
			try {
				InternetAddress.parse(email, true);
				return true;
			} catch (AddressException e) {
			}
		}
		return false;
	}

	/**
	 * Returns the first value of the header whose name equals headerKey exactly, case included; a
	 * missing header or null headers give an empty string.
	 */
	public static String getSAASAdmin(HttpHeaders httpHeaders, String headerKey) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "getSAASAdmin", headerKey);
		}
		if(null != httpHeaders){
			@SuppressWarnings("unchecked")
			MultivaluedMap<String, String> headers = httpHeaders.getRequestHeaders();
			if (null != headers) {
				for (Iterator<?> it = headers.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					if (headerKey.equals(key)) {
						String value = headers.getFirst(key);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.finest("RestUtil", "getSAASAdmin", headerKey + " = " + value);
						}
						return value;
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "getSAASAdmin", headerKey + " header not found");
		}
		return "";
	}
	
	/**
	 * On SaaS the effective user is the X-DominoMail header from the headers stored in the REST
	 * context, so it depends on a validation call having stored them earlier on this thread; null
	 * headers yield an empty string.
	 */
	public static String getEffectiveUserName() throws NotesException {
		if (Configuration.isInstallLotusLive()) {
			HttpHeaders httpHeaders = RestRequestThreadLocal.getTravelerRestContext().getHttpHeaders();
			return getSAASAdmin(httpHeaders, "X-DominoMail");
		}
		// On-premises it is the effective user of the session held by the dispatch thread data.
		return Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo().getEffectiveUserName();
	}
	
	public static Locale getLocaleFromHttpHeader() {
		// Always US English regardless of the request headers, so messages built from MsgResource
		// use that locale.
		return Locale.US;
	}	

	/**
	 * Flattens the map to name=value pairs joined by semicolons, one pair per value. Example: a
	 * with [1,2] and b with [3] gives a=1;a=2;b=3. An empty map gives null rather than an empty
	 * string.
	 */
	public static String getQueryMapAsString(MultivaluedMap<String , String>  queryParams){
		StringBuilder builder = new StringBuilder();
		Iterator<Map.Entry<String, List<String>>> iterator = queryParams.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, List<String>> entry =  iterator.next();
			
			Iterator<String> inner_it = entry.getValue().iterator();
			while(inner_it.hasNext()){
				String val = inner_it.next();
				builder.append(entry.getKey()).append('=').append(val);
				if(inner_it.hasNext() || iterator.hasNext())
					builder.append(';');
			}
		}
		    
		return (builder.length()>0)?builder.toString():null;
	}
	
	/**
	 * Take signature string of the application and validate the signature count if it is more than 5 
	 * the throw exception
	 * 
	 * @param newSig
	 * @param appId
	 * @param osType
	 * @throws ApprovedAppsDaoException
	 */
	public static void validateSignatureCount(String newSig, String appId, String osType) throws ApprovedAppsDaoException{
		
		// Counts newline-separated signatures and throws ApprovedAppsDaoException with
		// ERR_MAX_LIMIT_SIGNATURE when there are more than five. StringTokenizer skips empty
		// lines, so six non-empty lines fail while five signatures with blank lines between them
		// pass.
		StringTokenizer tokens = new StringTokenizer(newSig,"\n");
		String[] signatures = new String[tokens.countTokens()];
		int i=0;
		while (tokens.hasMoreElements()) {
			signatures[i] = tokens.nextToken();
			i++;
		}
		
		if(signatures.length > 5){
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException("Maximum signature limit reached" +
			"for application id "+appId+" and ostype "+osType);
			aade.setErrCode(AdminConstants.ERR_MAX_LIMIT_SIGNATURE);
			throw aade; 
		}
	}
	
	/**
	 * Merge two newline separated lists removing duplicates.
	 * 
	 * @return
	 */
	public static String mergeCommaSeparatedListRemovingDup(String list1, String list2) {
		// Merges two newline-separated lists through a HashSet, so duplicates vanish and the
		// output order follows the set, not the inputs; getListAsString then drops any empty entry
		// while joining with newlines.
		List<String> ls1 = StringUtil.convertStringsToStringList(list1, '\n');
		List<String> ls2 = StringUtil.convertStringsToStringList(list2, '\n');
		Set<String> combinedSet = new HashSet<String>(ls1);
		combinedSet.addAll(ls2);
		ls1.clear();
		ls1.addAll(combinedSet);
		return getListAsString(ls1, "\n");
	}
	
	/**
	 * URL-decodes every form value in place. For API callers each external key is translated with
	 * DefaultSettingsAPI.findMappedKey and the value moved to the internal key; xpage callers keep
	 * their keys. Only the first value of each key survives, since putSingle replaces the list.
	 */
	public static void processDefaultSettingsFormData(UriInfo uriInfo, MultivaluedMap<String, String> formData) throws UnsupportedEncodingException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.entering(XLog.FINEST, "RestUtil", "processDefaultSettingsFormData", formData.toString());
		}
		boolean isXPage = false;
		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		if (null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))){
			isXPage=true;
		}
		
		// Iterates over a copy of the key set because the loop adds and removes keys in formData.
		for (String key : new ArrayList<String>(formData.keySet())) {
			String value = URLDecoder.decode(formData.getFirst(key), "UTF-8");
			if(!isXPage) { //Invoked by the API directly
				String internalKey = DefaultSettingsAPI.findMappedKey(key); //Convert the external API name to internal name
				formData.putSingle(internalKey, value);
				// The external key is removed only when it differs from the internal one ignoring
				// case, so a key that maps to itself keeps its decoded value.
				if (!internalKey.equalsIgnoreCase(key)) {
					formData.remove(key);
				}
			}
			else {
				formData.putSingle(key, value); //Invoked by the XPAGE
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.finest("RestUtil", "processDefaultSettingsFormData", formData.toString());
		}
	}

	/**
	 * Returns a string representation of column names associated with Device, DeviceDBDetails and DeviceSecurity classes.
	 * 
	 * @param isSec
	 * @return
	 */
	public static String getDevicesColumnNamesAsString(boolean isSec, boolean isForSortRequest, boolean isForUserDevices) {
		// Builds the list of column names used in messages, with the last name joined by and.
		// username appears for top-level device requests and for any sort; the security columns
		// only for security requests, and the three date columns only for security sort requests.
		StringBuilder msg = new StringBuilder(1024);
		if(!isForUserDevices || isForSortRequest)
			msg.append("username").append(", ");
		msg.append(DeviceAPI.DESCRIPTION_PROVIDER).append(", ");
		msg.append(DeviceAPI.DESCRIPTION_LEVEL).append(", ");
		msg.append(DeviceAPI.DESCRIPTION_TYPE).append(", ");
		if(isSec){
			msg.append("access_status").append(", ");
			msg.append("approval_policy").append(", ");
			msg.append("approver_id").append(", ");
			msg.append("policy_compliance").append(", ");
			msg.append("requested_wipe_options").append(", ");
			msg.append("sms_address").append(", ");
			msg.append("wipe_request_status").append(", ");
			msg.append("wipe_types_supported").append(", ");
			if(isForSortRequest){
				msg.append("approval_date").append(", ");
				msg.append("wipe_action_date").append(", ");
				msg.append("action_date").append(", ");
			}
		}
		msg.append(DeviceAPI.DEVICE_ID).append(", "); 
		msg.append(DeviceAPI.NOTIFICATION_TYPE).append(", "); 
		msg.append(DeviceAPI.DEVICE_LAST_SYNCTIME).append(", "); 
		msg.append(DeviceAPI.REGISTRATION_TIME).append(", "); 
		msg.append(DeviceAPI.DELETION_STATE).append(", "); 
		msg.append(DeviceAPI.MOD_TIME).append(" and "); 
		msg.append(DeviceAPI.EMAIL);
		return msg.toString();
	}
	
	/**
	 * Checks whether input field is a valid one to search the database for devices.
	 * For user devices the 'username' field is only allowed for sorting.
	 * 
	 * @param field
	 * @param isSecurity
	 * @param sortRequest
	 * @param isForUserDevices
	 * @return
	 */
	public static boolean isValidDeviceSearchField(String field, boolean isSecurity, boolean sortRequest, boolean isForUserDevices){
		// Any DeviceAPI key is valid except username when searching a user's own devices; sorting
		// allows it. Security keys count only with isSecurity, and approvalDate and wipeRequested
		// are then allowed only for sorting. Anything else is invalid.
		if(DeviceAPI.isInternalKey(field)){
			return (sortRequest || !isForUserDevices ||  !"username".equalsIgnoreCase(field));
		}else if(isSecurity && DeviceSecurityAPI.isInternalKey(field)){
			return (sortRequest || !("approvalDate".equalsIgnoreCase(field) || "wipeRequested".equalsIgnoreCase(field) ));
		}else
			return false;
	}
	
	/**
	 * This method will validate fromdate or toDate when request for devices with query parameter .
	 * Query string can be of format 12d, 30h or 30m
	 * 
	 * @param field
	 * @param query
	 * @param fromDate
	 * @param toDate
	 * @throws DaoException
	 */
	public static void  validateDateTimeParameters(String field, String query, String fromDate, String toDate) throws DaoException{
		
		// Validates the relative query and the absolute fromdate and todate values, throwing a
		// code 102 DaoException with a MsgResource message at the first problem. Dates are epoch
		// values read by getTimeinMillis.
		if(null !=query && !query.isEmpty()){
			// The whole query must be digits followed by one unit letter, for example 12d, 30h or
			// 30m; 12 or d12 fail.
			Pattern p = Pattern.compile("\\d+[d|h|m|D|H|M]");
			Matcher m = p.matcher(query);
			if(!m.matches()){
				String msg  = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_PARAMETER_VALUE, getLocaleFromHttpHeader(), query, field);
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateDateTimeParameters", msg);
				}
				throw daoE;
			}
		}
		if(null != fromDate && !fromDate.isEmpty()){
			// A leading minus is rejected before parsing, so a value starting with - never reaches
			// getTimeinMillis here.
			if(fromDate.charAt(0) == '-'){
				String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_DATE_FORMAT, getLocaleFromHttpHeader(), fromDate, "fromdate");
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateDateTimeParameters", msg);
				}
				throw daoE;
			}
			
			Date from,to;
			try{
				from = new Date(RestUtil.getTimeinMillis(fromDate));
			}catch(NumberFormatException ne){
				String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_DATE_FORMAT, getLocaleFromHttpHeader(), fromDate, "fromdate");
				DaoException daoE = new DaoException(msg, ne);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateDateTimeParameters", msg, ne);
				}
				throw daoE;
			}
			
			//If current date is less than fromdate throw an error
			if((null == query || query.isEmpty()) && (null == toDate || toDate.isEmpty())){
				// Only when fromdate is the sole condition is it compared with the current
				// database time from Heartbeat, in seconds times 1000; a fromdate after that time
				// is an error.
				long currentTime = Heartbeat.getInstance().databaseTimeSecs() * 1000L;
				to = new Date(currentTime);
				if(from.after(to)){
					String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_FROMDATE, getLocaleFromHttpHeader(), fromDate);
					DaoException daoE = new DaoException(msg);
					daoE.setErrCode(102);
					if(XLog.isLoggable(XLog.FINEST)){
						XLog.finest("RestUtil","validateDateTimeParameters", msg);
					}
					throw daoE;
				}
			}
		}
		if(null != toDate && !toDate.isEmpty()){
			if(toDate.charAt(0) == '-'){
				String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_DATE_FORMAT, getLocaleFromHttpHeader(), toDate, "todate");
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateDateTimeParameters", msg);
				}
				throw daoE;
			}
			
			Date from,to;
			try{
				// When given, fromDate is parsed again here, so a todate is checked against it.
				from = (null != fromDate && !fromDate.isEmpty()) ? new Date(RestUtil.getTimeinMillis(fromDate)) : null;
				to = new Date(RestUtil.getTimeinMillis(toDate));
				//If toDate is before fromDate throw an error
				if(null != from && from.after(to)){
					String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_DATE_SYNTAX, getLocaleFromHttpHeader(), toDate, fromDate);
					DaoException daoE = new DaoException(msg);
					daoE.setErrCode(102);
					if(XLog.isLoggable(XLog.FINEST)){
						XLog.finest("RestUtil","validateDateTimeParameters", msg);
					}
					throw daoE;
				}
			}catch(NumberFormatException ne){
				String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_DATE_FORMAT, getLocaleFromHttpHeader(), toDate, "todate");
				DaoException daoE = new DaoException(msg, ne);
				daoE.setErrCode(102);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.finest("RestUtil","validateDateTimeParameters", msg, ne);
				}
				throw daoE;
			}
		}
	}

	/**
	 * Check for given search field is a valid field which is of a datetime type ?
	 * 
	 * @param field
	 * @return
	 */
	public static boolean isDateTimeSearchField(String field){
		// Datetime fields accepted in searches, in snake_case plus the camelCase lastSyncTime,
		// compared ignoring case.
		return ("registration_time".equalsIgnoreCase(field) ||
				"mod_time".equalsIgnoreCase(field) ||
				"last_sync_time".equalsIgnoreCase(field) ||
				"lastSyncTime".equalsIgnoreCase(field));
	}

	/**
	 * 
	 * @param field
	 * @return
	 */
	public static boolean isTimeStampField(String field) {
		// True only when ConfigEngine reports an HA configuration and the field is
		// registration_time or mod_time.
		return ConfigEngine.getCurrentInstance().isHA() && ("registration_time".equalsIgnoreCase(field) || "mod_time".equalsIgnoreCase(field));
	}
		
	/**
	 * This method will validate deletion state.
	 * @param deletion_state
	 * @throws DaoException
	 */
	public static void validateDeletionState(String deletion_state) throws DaoException {
		// Accepts only 0 or 1; any other integer, such as 2, or non-numeric text raises a code 102
		// DaoException with the same invalid-input message.
		int delState = 2;
		try{
			delState = Integer.parseInt(deletion_state);
		}catch(NumberFormatException ne){
			String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_INPUT, getLocaleFromHttpHeader(), deletion_state, "deletion_state");
			DaoException daoE = new DaoException(msg, ne);
			daoE.setErrCode(102);
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.finest("RestUtil","validateDeletionState", msg, ne);
			}
			throw daoE;
		}
		
		if(!(delState == 0 || delState == 1)){
			String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_INPUT, getLocaleFromHttpHeader(), deletion_state, "deletion_state");
			DaoException daoE = new DaoException(msg);
			daoE.setErrCode(102);
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.finest("RestUtil","validateDeletionState", msg);
			}
			throw daoE;			
		}
	}
	
	/**
	 * check whether give field name represents a number.
	 * 
	 * @param field
	 * @return
	 */
	public static boolean isNumberSearchField(String field){
		// Fields whose values are numeric codes, compared ignoring case; a caller can pair this
		// with isValidNumber.
		boolean isNumberField = false;
		if("deletion_state".equalsIgnoreCase(field) ||
		   "approval_policy".equalsIgnoreCase(field) ||
		   "access_status".equalsIgnoreCase(field) ||
		   "wipe_request_status".equalsIgnoreCase(field) ||
		   "wipe_status".equalsIgnoreCase(field) ||
		   "approvalFlag".equalsIgnoreCase(field) ){
			isNumberField = true;
		}
		return isNumberField;
	}
	
	/**
	 * Check whether the string passed is a number or not.
	 * @param value
	 * @return
	 * @throws DaoException 
	 */
	public static boolean isValidNumber(String field, String value) throws DaoException{
		// Returns true or throws; it never returns false. Values outside the int range, decimals
		// and empty text all raise a code 102 DaoException.
		try{
			Integer.parseInt(value);
			return true;
		}catch(NumberFormatException ne){
			String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_INPUT, getLocaleFromHttpHeader(), value,field);
			DaoException daoE = new DaoException(msg, ne);
			daoE.setErrCode(102);
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.finest("RestUtil","isValidNumber", msg, ne);
			}
			throw daoE;
		}			
	}
	
	public static long getTimeinMillis(String dateTime){
		
		// Values no longer than the current time in seconds are treated as seconds
		String currentTimeInSecs = Long.toString(System.currentTimeMillis()/1000L);
		// Example: 42 has fewer digits than the current epoch seconds and becomes 42000 ms; a
		// value with more digits is taken as milliseconds. Non-numeric text throws
		// NumberFormatException, which validateDateTimeParameters turns into a code 102
		// DaoException.
		if(dateTime.length() <= currentTimeInSecs.length() ){
			return Long.parseLong(dateTime)*1000L;
		}else{
			return Long.parseLong(dateTime);
		}
	}
	
	/**
	 * Increments usage counters for one API call. On SaaS a scnproxy=true request counts under
	 * API.Proxy. plus the name; otherwise only requests with the LLN2TravelerAPI cookie count,
	 * under API. plus the name and the per-org allowed counter. On-premises every call counts
	 * under API. plus the name and the overall allowed counter.
	 */
	public static void incrementApiStat(String statBaseName, UriInfo uriInfo, String orgId, HttpHeaders httpHeaders ) 
	{
		String statName = null;
		
		// A null or empty name counts nothing, so the null that getStatNameFromAction returns for
		// an unknown action is harmless here.
		if (statBaseName == null || statBaseName.isEmpty()) {
			return;
		}
		
		if (Configuration.isInstallLotusLive()) {
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
			boolean scnProxy = queryParams != null && "true".equalsIgnoreCase(queryParams.getFirst("scnproxy"));
			if (scnProxy) {
				statName = "API.Proxy." + statBaseName;
			}
			else {
				Map<String, Cookie> cookies = httpHeaders.getCookies();
				if(cookies != null && cookies.containsKey("LLN2TravelerAPI")) { // only check if the client is a traveler
					statName = "API." + statBaseName;
					if (orgId != null && !orgId.isEmpty()) {
						Stats.inc("API.Total.Allowed.Org." + orgId);
					}
				}
			}
		} else {
			statName = "API." + statBaseName;
			Stats.inc("API.Total.Allowed");
		}
		
		if (statName != null) {
			Stats.inc(statName);
		}
	}
	
	/**
	 * Maps the action query parameter, ignoring case, to a stat name; clearWipe and allowAccess
	 * share one name, and a missing or unknown action gives null.
	 */
	public static String getStatNameFromAction(UriInfo uriInfo) {
		
		String statName = null;
		
		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		if (queryParams != null) {
			String action = queryParams.getFirst("action");
			if ("resetDevice".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceReset";
			}
			else if ("updateSMS".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceUpdateSMS";
			}
			else if ("wipe".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceWipe";
			}
			else if ("clearWipe".equalsIgnoreCase(action) || "allowAccess".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceClearWipe";
			}
			else if ("changeApproval".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceChangeApproval";
			}
			else if ("denyAccess".equalsIgnoreCase(action)) {
				statName = "Put.Users.DeviceDenyAccess";
			}
			else if ("preApproval".equalsIgnoreCase(action)) {
				statName = "Put.Users.DevicePreapprove";
			}
			else if ("dumpUser".equalsIgnoreCase(action)) {
				statName = "Put.Users.UserDump";
			}
			else if ("resetUser".equalsIgnoreCase(action)) {
				statName = "Put.Users.UserReset";
			}
		}
		
		return statName;
	}
	/**
	 * Get the maximum page multiplier allowed for the request.
	 * 
	 * @param queryParams
	 * @return
	 */
	public static int getMaxPM(MultivaluedMap<String, String> queryParams)
	{
		int max_pm = AdminConstants.MAX_PM;
		// In SaaS, requests not coming from an aggregator use the proxy limit
		if (Configuration.isInstallLotusLive() && !RestRequestThreadLocal.getTravelerRestContext().isAggregator()) {
				max_pm = AdminConstants.MAX_PROXY_PM;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.exiting(XLog.FINEST, "RestUtil", "getMaxPM", "max pm=" + max_pm);
		}
		return max_pm;
	}
	
	public static String[] getNames(String namesList){
    	if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.entering(XLog.FINEST, "RestUtil", "getNames", namesList);
    	}
    	// Splits on commas, newlines and carriage returns, skipping empty tokens: a,b then CRLF
    	// then c gives three names a, b and c. namesList must be non-null.
    	StringTokenizer tokens = new StringTokenizer(namesList,",\n\r");
      	String[] names = new String[tokens.countTokens()];
    	int i=0;
    	while (tokens.hasMoreElements()) {
    		names[i] = tokens.nextToken();
    		i++;
    	}
    	return names;
	}
	
	/**
	 * Only SaaS requests that are not proxied are checked; all others pass with null.
	 */
	public static Response validateEnoughFreeMemory(MultivaluedMap<String , String>  queryParams, String orgId) {
		if( Configuration.isInstallLotusLive() && !ScnDaoImplUtil.isProxyServer(queryParams)) {
			// memory per record times the maximum number of records, plus 20 MB
			long freeMemRequired = Configuration.NTS_MDM_API_MEM_PER_RECORD.getLong() * Configuration.NTS_MDM_API_MAX_RECORDS.getLong() + 20971520L;
			long maxFree = MemoryUsage.getJavaAvailableMemory();
	        // Example: 10000 bytes per record and 5000 records require 50000000 plus 20971520,
	        // that is 70971520 bytes available; with less, the request is denied with 503 and
	        // counted against the org.
	        if (maxFree < freeMemRequired) {
	        	if(XLog.isLoggable(XLog.SEVERE)){
					XLog.error("RestUtil", "validateEnoughFreeMemory", "Denying API request from org " + orgId + " as there is not enough memory (Max free=" + maxFree + " bytes)");
	        	}
	        	Stats.inc("API.Total.Denied.Org." + orgId);
	        	return Response.status(Response.Status.SERVICE_UNAVAILABLE).type(MediaType.APPLICATION_JSON_TYPE).build();
	        }
		}
		
		// Null means enough memory, matching the null-means-proceed convention of the other
		// request checks.
		return null;
	}

}
