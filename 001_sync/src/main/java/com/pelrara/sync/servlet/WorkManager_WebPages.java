package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Commands for dealing with displaying WebPages from the /traveler servlet
 *
 */
public class WorkManager_WebPages {
	


	/**
	 * The DateFOrmat that we can use to get the timestamp for the user's report 
	 * when using the Reprt A Problem feature
	 */
	protected final static DateFormat dateFormatTPR = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());	
	
	/** Status color for green */
	protected final static String COLOR_STATUS_OK = "color-green";
	/** Status color for red */
	protected final static String COLOR_STATUS_ERROR = "color-red";
	/** Status color for black */
	protected final static String COLOR_STATUS_BLACK = "color-black";

	/** Base height used for banners */
	protected final static String TRAVELER_BANNER_HEIGHT = "46";
	/** Base width used for banners */
	protected final static String TRAVELER_BANNER_WIDTH = "240";
	
	/** Apple Base height used for banners */
	protected final static String TRAVELER_BANNER_HEIGHT_APPLE = "69";
	/** Apple Base width used for banners */
	protected final static String TRAVELER_BANNER_WIDTH_APPLE = "360";	
	

	/** Replacement value for Address */
	protected static final String CLIENT_CONFIG_REPLACE_ADDRESS = "ILNT_Address";
	/** Replacement value for HostName */
	protected static final String CLIENT_CONFIG_REPLACE_HOST_NAME = "ILNT_HostName";
	/** Replacement value for HostPath (example: "notes") */
	protected static final String CLIENT_CONFIG_REPLACE_HOST_PATH = "ILNT_HostPath";
	/** Replacement value for HostPortHttp (example: "80") */
	protected static final String CLIENT_CONFIG_REPLACE_HOST_PORT_HTTP = "ILNT_HostPortHTTP";
	/** Replacement value for HostPortHttps (example: "443") */
	protected static final String CLIENT_CONFIG_REPLACE_HOST_PORT_HTTPS = "ILNT_HostPortHTTPS";
	/** Replacement value for HostProtocol (example: "https") */
	protected static final String CLIENT_CONFIG_REPLACE_HOST_PROTOCOL = "ILNT_HostProtocol";
	/** Replacement value for User */
	protected static final String CLIENT_CONFIG_REPLACE_USER = "ILNT_User";
	
	/** File name where we will read/write the text of a user's problem report */
	protected static final String FILE_NAME_REPORT_PROBLEM_TEXT = "tpr.txt";

	/**
	 * Names of the configuration keys for the Mobile Installer data
	 */
	private static final String MOBILE_INSTALLER_KEY_APP_NAME = "AppName";
	/**
	 * Keys read from the Mobile Installer configuration data.
	 */
	private static final String MOBILE_INSTALLER_KEY_DOWNLOAD_LINK = "DownloadLink";
	private static final String MOBILE_INSTALLER_KEY_VERSION = "Version";
	private static final String MOBILE_INSTALLER_KEY_LMI_APP_CONFIG_FILE = "LMIAppConfigFile";	

	/** Possible app name values used in Mobile Installer */
	public static final String MOBILE_INSTALLER_VALUE_APP_NAME_LMI = "Lotus Installer";
	/**
	 * Used as the app name when looking up the Android client version on the server.
	 */
	public static final String MOBILE_INSTALLER_VALUE_APP_NAME_LNT = "Lotus Traveler";
	
	/** Config file name used in the Mobile Installer */
	private static final String MOBILE_INSTALLER_VALUE_LMI_APP_CONFIG_FILE = "traveler.properties";
	
	/** Handle Domino Set command */
	private static final String ADMIN_COMMAND_DOMINO_SET = "DominoSet";
	/** Handle Domino Show command */
	private static final String ADMIN_COMMAND_DOMINO_SHOW = "DominoShow";
	
	/** The CSS class for a button which is formatted like a hyperlink */
	private static final String FORM_BUTTON_CLASS_NORMAL = "btn-link-normal";
	/** The CSS class for a button which is formatted like a hyperlink (bold) */
	private static final String FORM_BUTTON_CLASS_BOLD = "btn-link-bold";
	
	/** An HTML tag for a break (<br />) */
	private static final String HTML_TAG_BR = "<br role=\"presentation\"/>";
	
	/** 8 stars for disabling names if NTS_SERVLET_ALLOW_USER_NAMES=false */
	private static final String NAME_MASK = "********";
		
	/**
	 * Element IDs for the client install markup on the page.
	 */
	private static final String ANDROID_SERVER_ID = "AndroidServerFormButton";
	private static final String ANDROID_APPSTORE_ID = "AndroidAppStore";
	private static final String ANDROID_DEVICE_IDENTIFIED = "AndroidId";
	private static final String APPLE_PROFILE_ID = "AppleEASFormButton";
	private static final String APPLE_APPSTORE_ID = "AppleAppLink";
	private static final String APPLE_DEVICE_IDENTIFIED = "AppleId";
	private static final String UNKNOWN_DEVICE_ID = "UnknownClientInstall";
	private static final String UNKNOWN_DEVICE_IDENTIFIED = "UnknownId";
	
	/**
	 * Added to the footer only when the install links request client-side script.
	 */
	private static final String SCRIPT_LNT_CLIENTS = "<script src=\"/travelerclients/lnt_clients.js\"></script>";
	
	/**
	 * Singleton instance of the WorkManager_WebPages class
	 */
	private static final WorkManager_WebPages instance = new WorkManager_WebPages();
	
	/**
	 * Protected constructor for singleton instance
	 */
	protected WorkManager_WebPages() {
	}
	
	/**
	 * Get the singleton instance of the WorkManager_WebPages
	 * @return the instance of the WorkManager_WebPages
	 */
	public static WorkManager_WebPages getInstance() {
		// Created eagerly in a static field, so every caller shares one instance and no locking is
		// needed.
		return instance;
	}	

	
/**
 * Handle GET commands (usually calls from a web browser)
 * 
 * @param sReq - the request object
 * @param sRes - the result object (to be populated)
 * @param dbInfo - the DominoDBInfo of the user's mail server doc 
 * (this will be null if the user was not found)
 * @param bIsValidUser - was the user found?  
 */
	protected void handleGet(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo, boolean bIsValidUser) {
		// Used as the method name in the log entries below.
		final String METHOD = "handleGet";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 202, 0,
				"DeviceType="+sReq.deviceType+", CmdDeviceType="+sReq.cmdDeviceType+", Locale="+sReq.userLocale);
		}

		// Read once per request and applied to every place the user name is shown on this page.
		boolean bMaskUserName = !Configuration.NTS_SERVLET_ALLOW_USER_NAMES.getBoolean();
		
		// make sure that someone can't use an XFS attack to access the server
		protectAgainstXFSAttacks(sRes);
		
		// Admin rights are checked separately from bIsValidUser, so the command link can still
		// appear for admins.
		boolean hasAdminRights = verifyAdminRights(dbInfo);

		// fall back to the request's device type when the command gives no specific one
		DeviceType devType = (0==sReq.cmdDeviceType.getSpecificDeviceType()) ? sReq.deviceType : sReq.cmdDeviceType;
		
		// Every form link on this page uses this URI rather than the raw request URI.
		String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
		// --------------------------------------------------------------------
		// build up user information page
		// --------------------------------------------------------------------
		StringBuilder sb = new StringBuilder(1024);

		// Mobile Installer - don't re-direct unauthed users
		// Also, for Android check that the use agent is valid for Android
		if( bIsValidUser
			&& Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean()
			&& Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID.getBoolean()
			&& Configuration.NTS_USER_AGENT_ALLOWED_ANDROID.getBoolean()
			&& devType.isAndroidSyncMLDevice()
			&& (null != sReq.redirectURL)
			&& !sReq.redirectURL.isEmpty() )
		{
			// Use the app store link only when it is configured (non-empty), when the requested
			// redirect points at it, and when the feature is enabled for this user. The empty
			// check matters because contains("") is always true, so an unset link would otherwise
			// match every redirect.
			if ( !"".equals(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString())
					&& sReq.redirectURL.contains(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString()) 
					&& Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_APP_STORE.isFeatureEnabled(sReq.userId)) {
				appendGenericPre(sb, sReq, 
					MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
					"<meta http-equiv=\"Refresh\" CONTENT=\"0; URL=" + Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString() + "\">");		
			} else {
				// Otherwise the redirect is rebuilt from the Android client version the
				// ClientManager reports. A null version means no such client is available, and the
				// page is served without any redirect.
				String strClientVersionInstalledOnServerAndroid = ClientManager.getInstance().getClientVersion(new DeviceType(700), MOBILE_INSTALLER_VALUE_APP_NAME_LNT, sReq.userId, sReq.userLocale, false);
				if (null == strClientVersionInstalledOnServerAndroid) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 248, 0,
							"Redirect URL " + sReq.redirectURL + " is no longer available and will be ignored.");
					}
					appendGenericPre(sb, sReq, 
						MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
						"");		
				} else {
					// The redirect target is always rebuilt on the server from the HTML root, the
					// version and a mapped file name. The client-supplied redirectURL only decides
					// whether a redirect happens; its value is never written into the refresh tag.
					String androidRedirectURLValue = getSafeHTMLRoot()+"/travelerclients"+"/Traveler"+"/android"+"/" + strClientVersionInstalledOnServerAndroid + "/"+ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(200));
					
					// A mismatch is only logged. The rebuilt URL is used either way.
					if (!sReq.redirectURL.equals(androidRedirectURLValue)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 266, 0,
								"Redirect URL " + sReq.redirectURL + " is being replaced with " + androidRedirectURLValue);
						}
					}				
				
					// A zero-second meta refresh sends the browser to the installer as soon as the
					// page loads.
					appendGenericPre(sb, sReq, 
						MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
						"<meta http-equiv=\"Refresh\" CONTENT=\"0; URL=" + androidRedirectURLValue + "\">");		
				}

			}
		} else {
			// No redirect applies, so the home page gets no extra header content.
			appendGenericPre(sb, sReq, 
					MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
					"");
		}

		// Prevent Apple OS 3 and OS 2 devices from installing
		
		// Check to see whether an if/then block is hit in order to prevent an install... 
		boolean bIsInstallAllowed = true;
		// Stays null unless bIsInstallAllowed is set to false, so it is only read in the blocked
		// branch.
		String installProhibitedMessage = null;
		// An install can only be blocked when client install and Apple user agents are both
		// allowed, isInstallLotusLive() is true, the device is Apple ActiveSync, a user agent is
		// present, and the profile-install feature is enabled for the user. In every other case
		// bIsInstallAllowed stays true.
		if (Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean() 
				&& Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean() 
				&& Configuration.isInstallLotusLive() 
				&& devType.isAppleActiveSyncDevice() 
				&& (null != sReq.userAgent)
				// check that the user is allowed to install the traveler profile from us
				&& Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId) ) {
			// The specific device types checked here are the ones logged as Apple OS 3 and OS 2.
			// Only the first match sets the message.
			if ( devType.isDeviceSpecific(410)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 292, 0,
						"Apple OS 3 device detected (" + sReq.userAgent +") which is not allowed in LotusLive, so preventing the install.");
				}					
				// Clearing this flag replaces the status text below with installProhibitedMessage
				// and suppresses the install links.
				bIsInstallAllowed = false;
				installProhibitedMessage = 	"<b class=\"" + COLOR_STATUS_ERROR + "\">" + 
				MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_PROHIBITED_FOR_OS_LEVEL", sReq.userLocale,MsgResource.getDeviceMessage("ESM_WEB_STR_APPLE_OS_3", sReq.userLocale))+
				"</b>" + HTML_TAG_BR + HTML_TAG_BR;
				
			} else if ( devType.isDeviceSpecific(405)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 302, 0,
						"Apple OS 2 device detected (" + sReq.userAgent +") which is not allowed in LotusLive, so preventing the install.");
				}	
				bIsInstallAllowed = false;
				installProhibitedMessage = 	"<b class=\"" + COLOR_STATUS_ERROR +"\">"+
				MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_PROHIBITED_FOR_OS_LEVEL", sReq.userLocale,
						MsgResource.getDeviceMessage("ESM_WEB_STR_APPLE_OS_2", sReq.userLocale))+
				"</b>" + HTML_TAG_BR + HTML_TAG_BR;
			}
		}

		// Page Header Text
		if (bIsInstallAllowed) {
			// The user name is replaced by NAME_MASK whenever the server does not allow user names
			// to be shown.
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					MsgResource.getDeviceMessage("ESM_WEB_STR_USER_STATUS_FOR_USER", sReq.userLocale, bMaskUserName ? NAME_MASK : StringUtil.normalizeCanonicalAddress(sReq.userId)),
				getStatusMessageFriendly(sReq, sRes)));
				
		} else {
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					MsgResource.getDeviceMessage("ESM_WEB_STR_USER_STATUS_FOR_USER", sReq.userLocale, bMaskUserName ? NAME_MASK : StringUtil.normalizeCanonicalAddress(sReq.userId)),
				installProhibitedMessage));			
		}
		
		// Stays false unless the install links ask for the client script, which controls whether
		// SCRIPT_LNT_CLIENTS goes into the footer.
		boolean bUseJSForClientInstallLinks = false;
		// buildClientInstallLinks can't run if we don't have a dbInfo
        if( bIsValidUser && bIsInstallAllowed && Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean() )
        {
            // Guarded by bIsValidUser because buildClientInstallLinks needs the dbInfo, which is
            // null when the user was not found.
            bUseJSForClientInstallLinks = buildClientInstallLinks(sReq, dbInfo, devType, safeRequestURI, sb);
        }
		
        // don't let users manage their security if they don't have a device that's included in the PushServer devices list
		if( bIsValidUser && Configuration.NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY.getBoolean() && !PushServer.getInstance().getDevices(dbInfo.getTravelerUser()).isEmpty()  )
		{
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getManageSecurity", 
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY_DESCRIPTION", sReq.userLocale)));	
		}

		// Each optional entry needs both a valid user and its own configuration switch.
		if( bIsValidUser && Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean() )
		{
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getManageId",
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_THE_NOTES_ID", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_THE_NOTES_ID_DESCRIPTION", sReq.userLocale)));	
		}
		
		// admin users can execute commands even if user commands are not allowed
		if( (bIsValidUser 
				&& Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean())
				|| hasAdminRights )
		{
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getCommand",
				MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMANDS", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMANDS_DESCRIPTION", sReq.userLocale)));	
		}

		if( bIsValidUser && Configuration.NTS_SERVLET_ALLOW_REPORT_PROBLEM.getBoolean() )
		{
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getReportProblem",
				MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM_DESCRIPTION", sReq.userLocale)));	
		}

		// --------------------------------------------------------------------
		// add footer and return output
		// --------------------------------------------------------------------
		sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_POST",
			MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL, sReq.userLocale).format(new Date())),
			getFooterServerInfo(true, sReq, true, true, true),
            safeRequestURI,
			MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH", sReq.userLocale),
			(bUseJSForClientInstallLinks) ? SCRIPT_LNT_CLIENTS : ""));	
	    
		// The page is always sent as UTF-8 HTML.
		WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
		
		// Runs after the body has been set, since it checks the populated response.
		checkForMissingBody( sReq, sRes );
	}
	
}
