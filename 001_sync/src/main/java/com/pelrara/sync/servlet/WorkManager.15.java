package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Version;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class is responsible for managing the various units of work handled by the servlet.
 */
public class WorkManager {
	
	protected	static			long							lastSuccessfulDS	= 0;
	
	protected 	static	final		Map<String, Long>		mapProvisionTimes	= new HashMap<String, Long>();
	
	/**
	 * Attempts to return a non-null response (body/bytes) in a null-safe manner.
	 * 
	 * @param sResponse				{@link NTSServletResponseSerializable} response into which the bytes are put
	 * @param inputString			{@link String} object from which we'll retrieve bytes and put into the specified response
	 * @param contentTypeSuccess	{@link String} HTTP function response content type to use as appropriate on success
	 * @param contentTypeFailure	{@link String} HTTP function response content type to use as appropriate on failure to get the bytes
	 * @return true if the UTF-8 bytes were set, false otherwise
	 */
	public static boolean getBytesSafe(NTSServletResponseSerializable sResponse, String inputString, String contentTypeSuccess, String contentTypeFailure) {
		boolean						retVal	= false;
		
		// A null response or null input leaves the response untouched and returns false.
		if ((null != sResponse) && (null != inputString)) {
			try {
				sResponse.body			= inputString.getBytes("UTF-8");
				sResponse.contentType	= contentTypeSuccess;
				retVal					= true;

			} catch (UnsupportedEncodingException uee) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "getBytesSafe", 11556, 0, uee);
				}
				// Falls back to the platform default encoding and the failure content type. This
				// path still sets a body but returns false.
				sResponse.body = inputString.getBytes();
				sResponse.contentType = contentTypeFailure;
			}
		}
		return retVal;
	}
	
	/**
	 * Gets the appropriate user name to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME}.
	 * 
	 * @param sReq							{@link NTSServletRequestSerializable} from which we're pulling information
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the logon name, never null
	 */
	public static String getLogonNameForClientConfig(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		return getLogonNameForClientConfig(sReq.cmdUserId, sReq.user, dbInfo, bUnescapeEscapedUserInput);
	}

	/**
	 * Gets the appropriate user name to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME}.
	 * 
	 * @param cmdUserId						{@link String} CGI command user ID
	 * @param user							{@link String} user name from the request (Note, if the cmdUserId is specified, this is not used)
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the logon name, never null
	 */
	public static String getLogonNameForClientConfig(String cmdUserId, String user, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		String				retVal	= null;
		
		// Order of preference is the command user ID, then the request user, then the configured
		// value from dbInfo. Only request-supplied values are HTML-unescaped.
		if (null != cmdUserId) {
			retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(cmdUserId) : cmdUserId;
		} else {
			if (null != user) {
				retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(user) : user;
			} else {
				// Starts as the empty string so the method never returns null, even without dbInfo
				// or with an unrecognized configuration value.
				retVal = "";
				if (null == dbInfo) {
					// Nothing we can do.
				} else {
					// Any configuration value other than the two compared here leaves the logon
					// name empty.
					if ("ILNT_Address_Canonical".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME.getString())) {
						retVal = dbInfo.getTravelerUser();
					} else if ("ILNT_Address_Internet".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME.getString())) {
						retVal = dbInfo.getMailOwnerInternetAddress();
					}
					if (null == retVal) {
						retVal = "";
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Gets the appropriate mail address to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS}.
	 * 
	 * @param sReq							{@link NTSServletRequestSerializable} from which we're pulling information
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the mail address, never null
	 */
	public static String getMailAddressForClientConfig(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		String				retVal	= null;
		
		// The request address wins over the configured dbInfo value. As with the logon name, the
		// result is never null and is empty when nothing applies.
		if (null != sReq.address) {
			retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(sReq.address) : sReq.address;
		} else {
			retVal = "";
			if (null == dbInfo) {
				// Nothing we can do.
			} else {
				if ("ILNT_Address_Canonical".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS.getString())) {
					retVal = dbInfo.getTravelerUser();
				} else if ("ILNT_Address_Internet".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS.getString())) {
					retVal = dbInfo.getMailOwnerInternetAddress();
				}
				if (null == retVal) {
					retVal = "";
				}
			}
		}

		return retVal;
	}

	/**
	 * Determines if the incoming client's version (based on the specified information) is OLDER than the specified comparison client version.
	 * 
	 * @param userId					{@link String} user ID in question
	 * @param deviceId					{@link String} device ID to check for any in place device preferences
	 * @param userAgent					{@link String} USER-AGENT request header value that is used (potentially) to help determine the version
	 * @param defaultClientVersion		{@link String} optional default version to use.  This is used if we cannot otherwise make the version determination
	 * @param comparisonClientVersion	{@link String} version that we're comparing against, the caller is requesting to know if the request client version is OLDER than this
	 * @return true if the client version is older than the comparison version
	 */
	public static boolean clientVersionIsOlder(String userId, String deviceId, String userAgent, String defaultClientVersion, String comparisonClientVersion) {
		String			version	= null;

		// We may have a device specific ID, so that we can check the device preferences.
		// We don't necessarily get the deviceId passed in, so we need to check it here.
		if (NTSServletRequestSerializable.isDeviceIdSpecific(deviceId, false)) {
			try {
				UserCacheManager ucm = UserCacheManager.getInstance();
				long accountId = ucm.getAccountId(userId);
				if (-1L != accountId) {
					NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(userId, true);
					if (null != prefs) {
						Map<String, Object> devicePrefs = prefs.getDevicePreference(deviceId);
						if (null != devicePrefs) {
							Object	devPinfo = devicePrefs.get("devPinfo");
							if ((null != devPinfo) && (devPinfo instanceof String)) {
								String[] devPinfoParts = UpdateTravelerDB.getInstance().devDescriptionParts((String)devPinfo);
								// The version comes from the third part of the device description,
								// up to its first space.
								if ((null != devPinfoParts) && (3 <= devPinfoParts.length)) {
									version = (devPinfoParts[2].split(" "))[0];
								}
							}
						}
					}
				}
				
			} catch (DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					// Database failures are only logged. The method then falls through to the
					// user-agent and default fallbacks.
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager", "clientVersionIsOlder", 11747, 0, "Exception preventing the preferences from being loaded to check the device description for a version",e);
				}
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "clientVersionIsOlder", 11753, 0, "Exception preventing the preferences from being loaded to check the device description for a version",e);
				}
			}
		}
		
		// If the device description was unavailable, just use the user agent, if we have it and it's relevant.
		if (null == version) {
			if ((null != userAgent) && (!userAgent.isEmpty()) && 
					(userAgent.startsWith("Lotus Traveler Android") || userAgent.startsWith("Lotus Traveler Nokia") || userAgent.startsWith("Lotus Traveler WM"))) {
				// For the listed client families, the version is the last space-separated token of
				// the user agent.
				version = userAgent.substring(userAgent.lastIndexOf(' ')).trim();
			}

			if (null == version) {
				// The last fallbacks are the caller's default and then this server's own version
				// without build. With that last fallback, a comparison version equal to the
				// server's version yields false.
				version = defaultClientVersion;
				if (null == version) {
					version = Version.getVersionWithoutBuild();
				}
			}
		}

		return (0 > Version.versionCompare(version, comparisonClientVersion));
	}

	/**
	 * Set the last successful data sync timestamp
	 *
	 * @param newSuccessfulDS - long last successful data sync timestamp
	 */
	public static void setLastSuccessfulDS(long newSuccessfulDS) {
		lastSuccessfulDS = newSuccessfulDS;
	}

	/**
	 * Get the last successful data sync timestamp
	 *
	 * @return - long last successful data sync timestamp
	 */
	public static long getLastSuccessfulDS() {
		return lastSuccessfulDS;
	}

	public static void updateProvisionTime(NTSServletRequestSerializable sReq) {
		// The shared map is not thread-safe, so writes are serialized on the map itself. The key
		// is userId and deviceId concatenated with no separator.
		synchronized(mapProvisionTimes) {
			mapProvisionTimes.put(sReq.userId + sReq.deviceId, System.currentTimeMillis());
		}
	}
	
	/**
	 * This method does a controlled wait, based on the length of the request (comparing the current time to when the
	 * request initially started).  The upper limit is configurable {@link Configuration#NTS_TIMED_WAIT_503_MAX_TIME}, and
	 * also a percentage of the client timeout.
	 * 
	 * @param sRequest			{@link NTSServletRequestSerializable} object for this request.
	 */
	public static void performControlledWait(NTSServletRequestSerializable sRequest) {
		// Upper bound is the smaller of the fixed maximum and a percentage of what is left of this
		// request's timeout. With a 60000 ms maximum and 12000 ms remaining at 50%, the wait is
		// 6000 ms.
		long timeWaitRemaining = Math.min(Configuration.NTS_TIMED_WAIT_503_MAX_TIME.getLong(), getTimeRemaining(sRequest, Configuration.NTS_TIMED_WAIT_503_REQUEST_TIME_PCT.getInt()));
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager", "performControlledWait", 11838, 0, "Waiting for " + timeWaitRemaining + "ms.");
		}
		
		try {
			// Rechecks the shutdown flag before every step, so a quit request ends the wait within
			// at most one 5 second step. Any exception, including an interrupt, ends the wait
			// silently.
			while ((0 < timeWaitRemaining) && (!Dispatch.isQuitRequested())) {
				if (5000L < timeWaitRemaining) {
					Thread.sleep(5000);	// Sleep in 5 second steps so a shutdown request is noticed.
					timeWaitRemaining -= 5000;
				}
				else {
					Thread.sleep(timeWaitRemaining);
					// Brings the remaining time to exactly zero, so the loop ends after this final
					// partial sleep.
					timeWaitRemaining -= timeWaitRemaining;
				}
			}
		} catch (Exception e) {
			// Interrupted, stop waiting.
		}
	}

	/**
	 * This method determines the amount of time remaining for the request, as a percentage of the request's
	 * timeout less the time that has already elapsed.
	 * 
	 * @param sRequest		{@link NTSServletRequestSerializable} object from which to determine the request's timeout.
	 * @param percentage	int percentage of the remaining time to this request that we should calculate
	 * @return the remaining time in milliseconds, never negative
	 */
	protected static long getTimeRemaining(NTSServletRequestSerializable sRequest, int percentage) {
		long	timeWaitRemaining;

		// A zero percentage skips all timeout lookups and means no wait at all.
		if (0 == percentage) {
			return 0;
		}
		
		// An explicit busy-signal timeout from the request takes precedence over both the device
		// limit and the server default.
		if (0 < sRequest.busySignalTimeout) {
			timeWaitRemaining = sRequest.busySignalTimeout;
		} else if ((0L != sRequest.requestAction)
				&& (1L != sRequest.requestAction)
				&& (2L != sRequest.requestAction)
				&& (4L != sRequest.requestAction)
				&& (16L != sRequest.requestAction)
				&& (8192L != sRequest.requestAction)
				&& (16384L != sRequest.requestAction)
				&& (262144L != sRequest.requestAction)
				&& (524288L != sRequest.requestAction)
				&& (1048576L != sRequest.requestAction)
				&& (2097152L != sRequest.requestAction)
				&& (4194304L != sRequest.requestAction)
				&& (33554432L != sRequest.requestAction)
				&& (1073741824L != sRequest.requestAction)
				&& (2147483648L != sRequest.requestAction)
				&& (4294967296L != sRequest.requestAction)
				&& (8589934592L != sRequest.requestAction)
				&& (68719476736L != sRequest.requestAction)) {
			
			// Note, if the syncWait value isn't specified, getDeviceTimeOutLimit will take care of that.
			timeWaitRemaining = Math.max(DeviceType.getDeviceTimeOutLimit(sRequest.deviceType, 32L == sRequest.requestAction ? ActionConstants.SyncProtocol.SYNCML : ActionConstants.SyncProtocol.ACTIVESYNC),
				(sRequest.syncWait * 1000L));
		} else {
			// For these commands, use our configuration timeout setting.
			timeWaitRemaining = Configuration.NTS_SERVLET_DEFAULT_SERVER_TIMEOUT.getLong() * 1000L;
		}
				
		// Adjust that for the time that has elapsed in the current request.
		timeWaitRemaining -= (System.currentTimeMillis() - sRequest.time);
		
		// Only take the requested percentage of it.
		timeWaitRemaining = (long)((double)timeWaitRemaining * ((double)percentage / (double)100));
		
		// A negative percentage, or a request already past its timeout, ends up here and is
		// returned as zero, so callers never get a negative wait.
		if (0 > timeWaitRemaining) {
			timeWaitRemaining = 0;
		}

		return timeWaitRemaining;
	}

	/**
	 * Builds up an invalid user response, handling multiple actions that have different potential values
	 * for signifying any kind of user validation failure, as well as other actions that are able to still do their work.
	 * 
	 * @param sReq				{@link NTSServletRequestSerializable} object providing any request specific information
	 * @param sRes				{@link NTSServletResponseSerializable} object that will be returned to the client
	 * @param dbInfo			{@link DominoDBInfo} object related to the desired work to perform
	 * @param isValidUser		boolean value for whether the current user is a valid user or not (typically "false")
	 * @throws PersistenceException
	 */
	protected void buildInvalidUserResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, 
			DominoDBInfo dbInfo, boolean isValidUser) throws PersistenceException {

		// During shutdown the user lookup is assumed unreliable, so the request gets 503 and no
		// per-action handling runs.
		if (Dispatch.isQuitRequested()) {
			sRes.status				= 503;
			sRes.errorMessage		= MsgResource.getDeviceMessage("ESM_WEB_017_SHUTTING_DOWN", sReq.userLocale, sReq.requestAction, Actions.getActionsString(sReq.requestAction));

			String msg = "The user is invalid, but the server is shutting down which probably caused the lookup to fail.";
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "buildInvalidUserResponse", 11963, 0, "The user is invalid, but the server is shutting down which probably caused the lookup to fail.");
			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "The user is invalid, but the server is shutting down which probably caused the lookup to fail.");
			return;
		}
		
		// Add the HTTP response body message
		if (!isValidUser) {
			int statusCode = 400;
			String errorMsg = "Invalid user";

			InvalidUserException invalidUserEx = dbInfo.getValidationException();
			if (null != invalidUserEx) {
				int type = invalidUserEx.getErrorType();

				// Error types 102 and 108 are reported as 503 "Can't open database" instead of 400
				// "Invalid user".
				if ((102 == type) || (108 == type)) {
					errorMsg = "Can't open database";
					statusCode = 503;
				}
			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errorMsg);
			sRes.status				= statusCode;

			StringBuilder failureMsg	= new StringBuilder();
			NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, sReq.userLocale);
			String message = failureMsg.toString();
			// The body carries the failure message in the user's locale, encoded as UTF-8 when
			// available.
			getBytesSafe(sRes, message, "text/plain; charset=UTF-8", "text/plain");
			
			// If we're not in English, put the message in the header in English
			if (!Locale.ENGLISH.equals(sReq.userLocale))
			{
				// For non-English locales the message is rebuilt in English for the header, while
				// the body keeps the localized text.
				failureMsg	= new StringBuilder();
				NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, Locale.ENGLISH);
				message = failureMsg.toString();

			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", message);
			
			// The short status text goes out under a separate header name, after the full message
			// header.
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE" + "_Stat_Only_Value", errorMsg);
		}
		// The actions below still do their work for an invalid user and replace the status set
		// above with 200. Action 4 gets 503 instead only on a LotusLive install when the
		// validation error type is 102. Any other action keeps the 400 or 503 status set above.
		if (4L == sReq.requestAction)
		{
			int statusCode = 200;

			InvalidUserException invalidUserEx = dbInfo.getValidationException();
			if (Configuration.isInstallLotusLive() && (null != invalidUserEx) && (102 == invalidUserEx.getErrorType())) {
				statusCode = 503;
			}

			sRes.status				= statusCode;

			WorkManager_WebPages.getInstance().handleGet(sReq, sRes, dbInfo, isValidUser);
		}
		else if (8192L == sReq.requestAction)
		{
			sRes.status = 200;
			
			WorkManager_WebPages.getInstance().handleGetCommand(sReq, sRes, dbInfo);
		}
		else if (16384L == sReq.requestAction)
		{
			sRes.status = 200;
			
			WorkManager_WebPages.getInstance().handleCommand(sReq, sRes, dbInfo);
		}
		else if (33554432L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetClientConfigFile(sReq, sRes, dbInfo);
			if (null != sRes.body) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager", "buildInvalidUserResponse", 12043, 0, "getClientConfigFile" + ISyncConstants.CRLF + new String(sRes.body));
				}
			}
		}
		else if (262144L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetManageId(sReq, sRes, dbInfo, isValidUser);
		}
		else if (2147483648L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetManageSecurity(sReq, sRes, dbInfo);
		}
	}
}
